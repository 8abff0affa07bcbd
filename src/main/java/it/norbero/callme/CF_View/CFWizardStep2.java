/*
 * Wizard step that fetches the configuration from the device before moving on. The next button
 * creates a UCFConfigurationManager with this activity, which implements
 * IConfigurationSentListener. OnConfigurationSent checks the outcome and opens the next step,
 * whose class name is built from this class's trailing digit. A RESULT_OK from a later step is
 * passed back up and closes this one.
 */
package it.norbero.callme.CF_View;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.configuration.IConfigurationSentListener;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callme.R;

public class CFWizardStep2 extends UCFBaseActivity implements IConfigurationSentListener {
	private int stepNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step2);
		init();
		((TextView) findViewById(R.id.content)).setText(Html.fromHtml(getString(R.string.cf_content_step2)));
	}
	
	private void init(){
		String className = getClass().getName();
		// The step number is the last character of the class name: "CFWizardStep2" gives 2, so the
		// next class is CFWizardStep3. Only a single-digit suffix parses this way.
		stepNumber = Integer.parseInt(className.substring(className.length() - 1));
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                new UCFConfigurationManager(CFWizardStep2.this, true);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK){
            setResult(RESULT_OK);
			finish();
		}
	}

    @Override
    public void OnConfigurationSent(UCFConfigurationManager cm) {
        // A failed connection and a missing or invalid received configuration both show the same
        // not-connected toast and keep the user on this step.
        if (!cm.connectionSucceeded()) {
            Toast.makeText(getApplicationContext(), R.string.cf_wizard_error_not_connected_to_device, Toast.LENGTH_LONG).show();
            return;
        }

        if (cm.getReceivedConfiguration() == null || !cm.getReceivedConfiguration().isValidOnReceive()) {
            Toast.makeText(getApplicationContext(), R.string.cf_wizard_error_not_connected_to_device, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        try {
            Class<?> className = Class.forName(CFWizardConfig.CF_ACTIVTY_PREFIX + (stepNumber + 1));
            intent.setClass(getApplicationContext(), className);
            startActivityForResult(intent, 670);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
