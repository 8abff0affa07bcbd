/*
 * Edits the alarm text held in the configuration singleton, prefilling the field with the stored
 * value. On Next, an empty text and a text rejected by UCFConfiguration.isAlarmNameValid each show
 * their own toast and keep the user here. A valid text is stored, and the next step is started by
 * reflection from the class-name digit. A RESULT_OK coming back from later steps finishes this
 * activity with RESULT_OK.
 */
package it.norbero.callme.CF_View;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callme.R;

public class CFWizardStep8 extends UCFBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step8);
		
		init();
		
		((EditText) findViewById(R.id.alarm_textname_edit)).setText(UCFConfiguration.getInstance().getAlarm());
	}
	
	private void init()
	{
		// the step number is the last digit of the class name
		String step_now = this.getClass().getName();
		// For CFWizardStep8, n = 8, so the next activity is CFWizardStep9.
		final int n = Integer.parseInt(step_now.substring(step_now.length()-1));
		
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.alarm_textname_edit)).getText().toString(); 
				
				// Emptiness is tested before validity so the user gets the specific missing-text
				// message.
				if( name.equals("") )
				{
					Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_alarmtext), Toast.LENGTH_LONG).show();
				}
				else
				{
					if( !UCFConfiguration.isAlarmNameValid(name) )
						Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_alarmtext), Toast.LENGTH_LONG).show();
					else
					{
						// The singleton is changed only after both checks pass.
						UCFConfiguration.getInstance().setAlarm(name);
						
						Intent i = new Intent();
						
						try 
						{
							Class c = Class.forName("it.norbero.callme.CF_View.CFWizardStep"+(n+1));
							i.setClass(getApplicationContext(), c);
							startActivityForResult(i, 682);
						}
						catch (ClassNotFoundException e) 
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes success back up the chain, as the other steps do.
		if( resultCode == Activity.RESULT_OK )
		{
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
	}
	
}
