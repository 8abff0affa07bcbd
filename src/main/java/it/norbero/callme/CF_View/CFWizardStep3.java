/*
 * Wizard step that edits the device name held in UCFConfiguration, prefilled with its current
 * value. The next button rejects an empty name, stores the new one and opens the step numbered one
 * above this class's trailing digit. A RESULT_OK from the following steps closes this one and
 * passes RESULT_OK up.
 */
package it.norbero.callme.CF_View;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callme.R;

public class CFWizardStep3 extends UCFBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step3);
		init();
		((EditText) findViewById(R.id.devicename_edit)).setText(UCFConfiguration.getInstance().getName());
	}
	
	private void init(){
		String className = getClass().getName();
		// "CFWizardStep3" ends in 3, so the class opened next is CFWizardStep4.
		final int stepNumber = Integer.parseInt(className.substring(className.length() - 1));
		
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() { 	
			@Override
			public void onClick(View v) {
				String deviceName = ((EditText) findViewById(R.id.devicename_edit)).getText().toString();
				// Only an exactly empty string is rejected; a name made of spaces is stored as
				// typed.
				if(deviceName.equals("")){
					Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_devicename), Toast.LENGTH_LONG).show();
					return;
				}
				UCFConfiguration.getInstance().setName(deviceName);
				
				Intent intent = new Intent();
				try {
					Class<?> className = Class.forName("it.norbero.callme.CF_View.CFWizardStep" + (stepNumber+1));
					intent.setClass(getApplicationContext(), className);
					startActivityForResult(intent, 677);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
				
		if(resultCode == RESULT_OK){
			this.setResult(RESULT_OK);
			finish();
		}
	}
	
}
