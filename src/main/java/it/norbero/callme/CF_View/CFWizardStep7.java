/*
 * Lets the user pick a video quality with three radio buttons, preselected from the shared
 * configuration singleton. When Next is pressed, the choice is written back to the singleton and
 * the next wizard step is started. That step is found by reflection from the digit at the end of
 * this class name. The step after it is opened instead when alarm detection is unavailable. A
 * RESULT_OK from any later step makes this activity finish with RESULT_OK as well, so success
 * unwinds the whole wizard chain.
 */
package it.norbero.callme.CF_View;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.configuration.EVideoQuality;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callme.R;

public class CFWizardStep7 extends UCFBaseActivity {

	/**
	 * Assigned in onCreate after init() has already set the listener; this works because the
	 * listener reads them only when clicked.
	 */
	private RadioButton radioLow, radioMedium, radioHigh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step7);
		
		init();

		((TextView) findViewById(R.id.content)).setText(Html.fromHtml(String.format(getString(R.string.cf_select_video_quality), "<i>", "</i>")));
		
		radioLow = (RadioButton) findViewById(R.id.radio_low);
		radioMedium = (RadioButton) findViewById(R.id.radio_medium);
		radioHigh = (RadioButton) findViewById(R.id.radio_high);
		// LOW and any value without its own case fall to the default branch, which checks
		// radioLow.
		switch(UCFConfiguration.getInstance().getVideoquality())
		{
		default:
			radioLow.setChecked(true);
			break;
		case MEDIUM:
			radioMedium.setChecked(true);
			break;
		case HIGH:
			radioHigh.setChecked(true);
			break;
		}
	}
	
	private void init()
	{
		// the step number is the last digit of the class name
		String step_now = this.getClass().getName();
		// For "...CFWizardStep7" this gives n = 7, so Next opens CFWizardStep8, or CFWizardStep9
		// (n + 2) when the alarm step is skipped.
		final int n = Integer.parseInt(step_now.substring(step_now.length()-1));
		
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If no button is checked, the stored quality stays as it was and the wizard still
				// advances.
				if( radioLow.isChecked() )
					UCFConfiguration.getInstance().setVideoquality(EVideoQuality.LOW);
				else if( radioMedium.isChecked() )
					UCFConfiguration.getInstance().setVideoquality(EVideoQuality.MEDIUM);
				else if( radioHigh.isChecked() )
					UCFConfiguration.getInstance().setVideoquality(EVideoQuality.HIGH);
				
				Intent i = new Intent();
				
				try 
				{
					Class c = Class.forName("it.norbero.callme.CF_View.CFWizardStep"+(n+1));

					// skip the alarm step when alarm detection is not available
					if( !UCFConfiguration.getInstance().isAlarmDetectionAvailable() )
						c = Class.forName("it.norbero.callme.CF_View.CFWizardStep"+(n+2));
					
					i.setClass(getApplicationContext(), c);
					startActivityForResult(i, 681);
				}
				catch (ClassNotFoundException e) 
				{
					// A missing class is only logged, so the user stays on this step with the
					// quality already saved.
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as RESULT_CANCELED from a back press, leaves this step open so
		// the user returns to it.
		if( resultCode == Activity.RESULT_OK )
		{
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
	}

}
