/*
 * Shows the current SIP username and offers two buttons, which open the automatic or the existing
 * SIP ID screen for a result. The username is read again in onResume, so it reflects any change a
 * child screen made once this screen is back in the foreground. When a child finishes with
 * RESULT_OK or RESULT_FIRST_USER, this screen finishes with RESULT_OK and so passes success one
 * level further up.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.sipid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

public class SipId extends UCFGenericActivity implements View.OnClickListener{

    TextView currentSipId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sip_id);

        currentSipId = (TextView) findViewById(R.id.current_sip_id);

        findViewById(R.id.auto_sip_id).setOnClickListener(this);
        findViewById(R.id.existing_sip_id).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getting credentials
        currentSipId.setText(UCFManager.getInstance().getPersonalSipData().getCurrentSipCredentials().getUsername());
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        final int id = v.getId();

        if (id == R.id.auto_sip_id) {
            intent.setClass(this, SetAutoSipId.class);
            // Both children use the same request code, so onActivityResult decides by the result
            // code alone, not by which button was pressed.
            startActivityForResult(intent, 668);
        } else if (id == R.id.existing_sip_id) {
            intent.setClass(this, SetExistingSipId.class);
            startActivityForResult(intent, 668);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // if this activity is started with startActivityForResult, we need to propagate back through the stack the RESULT_OK
        if ((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_FIRST_USER)){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
