/*
 * Shows the video quality page. Three radio buttons are preselected from the stored configuration
 * value, and the next button writes the chosen quality back. It then asks the current device for
 * the next step, passing alarm detection data along, and starts that page. A RESULT_OK from the
 * later pages is forwarded and closes this page.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.RadioButton;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.EVideoQuality;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;

public class CFWizardStep10 extends CDeviceConfigurationWizardBase {
	private RadioButton radioLow;
	private RadioButton radioMedium;
	private RadioButton radioHigh;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cf_wizard_step10);
		setPageInfo(EDviceConfigurationStep.select_video_quality, this.getClass().getName());
		init();
		((TextView)findViewById(R.id.content)).setText(Html.fromHtml(String.format(getString(R.string.cf_select_video_quality), "<i>", "</i>")));

		radioLow = (RadioButton)findViewById(R.id.radio_low);
		radioMedium = (RadioButton)findViewById(R.id.radio_medium);
		radioHigh = (RadioButton)findViewById(R.id.radio_high);
		
		// HIGH and MEDIUM select their own buttons, while LOW and any other value select the low
		// button.
		switch(UCFConfiguration.getInstance().getVideoquality()) {
		case HIGH:
			radioHigh.setChecked(true);
			break;
		case MEDIUM:
			radioMedium.setChecked(true);
			break;
		case LOW:
		default:
			radioLow.setChecked(true);
			break;		
		}
	}
	
	private void init() {
		findViewById(R.id.next_button).setOnClickListener(v -> {
			if(radioLow.isChecked())
				UCFConfiguration.getInstance().setVideoquality(EVideoQuality.LOW);
			else if(radioMedium.isChecked())
				UCFConfiguration.getInstance().setVideoquality(EVideoQuality.MEDIUM);
			else if(radioHigh.isChecked())
				UCFConfiguration.getInstance().setVideoquality(EVideoQuality.HIGH);
			Intent intent = new Intent();

			try {
				// When the device reports the text alarm message as unused, the alarm text is set
				// to the fixed value "unused" before moving on.
				if(InstallationMaintenance.getDevice().unusedTextAlarmMessage()) {
					UCFConfiguration.getInstance().setAlarm("unused");
				}
				// Unlike the other pages, this one passes data to getnextWizardStep: the
				// configuration's alarm detection flag, under the key isAlarmDetectionAvailable.
				Bundle nextWizardStepData = new Bundle();
				nextWizardStepData.putBoolean("isAlarmDetectionAvailable",UCFConfiguration.getInstance().isAlarmDetectionAvailable());
				intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, nextWizardStepData))));
				startActivityForResult(intent,681);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes success back to the page that started this one, so a completed wizard closes
		// every page in turn.
		if(resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
