/*
 * Account menu that opens the profile screen, opens the change-password screen only when
 * Main.isRegistrationOk is set, and logs out. Both child screens start with request code 668. If
 * either returns RESULT_OK or RESULT_FIRST_USER, this screen closes with RESULT_OK and passes the
 * outcome up. Logout forgets the stored session and restarts Main in a new task.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class UserAccount extends UCFGenericActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account);
        findViewById(R.id.profile).setOnClickListener(this);
        findViewById(R.id.change_password).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.profile:
                intent = new Intent(this, Profile.class);
                startActivityForResult(intent, 668);
                break;
            case R.id.change_password:
                // The click is silently ignored while registration is not marked OK in Main.
                if(!Main.isRegistrationOk)
                    break;
                intent = new Intent(this, ChangePassword.class);
                startActivityForResult(intent, 668);
                break;
            case R.id.logout:
                UCFProgressDialog.getInstance().show(UserAccount.this);
                // The progress dialog stays up until the logout callback dismisses it and leaves
                // for Main.
                UCFCloudManager.getInstance(this).logoutAndForget(new ICloudManagerListener() {
                    @Override
                    public void onLogoutResult(int errorCode) {
                        UCFProgressDialog.getInstance().dismiss();
                        Login.shallConsiderMaxDisclaimer = false;
                        Intent intent = new Intent(getApplicationContext(), Main.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                break;
        }
    }

    private void displayError(int id) {
        new AlertDialog.Builder(this).setMessage(id).setTitle(getString(R.string.error)).setPositiveButton(R.string.button_ok, null).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so a success from any child screen closes this menu.
        if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The progress dialog is a shared singleton, so it is dismissed here in case this screen
        // is destroyed while a logout is still pending.
        UCFProgressDialog.getInstance().dismiss();
    }
}
