/*
 * Shows the page for the alarm trigger text, filled in with the stored alarm value. The next
 * button accepts only non-empty text that passes UCFConfiguration.isAlarmNameValid. It stores that
 * text and starts the page the device names after alarm_trigger_message. A RESULT_OK from there is
 * passed back and closes this page.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;

public class CFWizardStep11 extends CDeviceConfigurationWizardBase {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cf_wizard_step11);
		setPageInfo(EDviceConfigurationStep.alarm_trigger_message, this.getClass().getName());

		init();

		((EditText)findViewById(R.id.alarm_textname_edit)).setText(UCFConfiguration.getInstance().getAlarm());
	}

	private void init() {
		findViewById(R.id.next_button).setOnClickListener(v -> {
			String alarm = ((EditText)findViewById(R.id.alarm_textname_edit)).getText().toString();
			// An empty field or an invalid text shows a short toast and keeps the user on this
			// page without storing anything.
			if(alarm.equals("")) {
				Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_alarmtext), Toast.LENGTH_SHORT).show();
				return;
			} else if(!UCFConfiguration.isAlarmNameValid(alarm)) {
				Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_alarmtext), Toast.LENGTH_SHORT).show();
				return;
			} else {
				UCFConfiguration.getInstance().setAlarm(alarm);
				Intent intent = new Intent();

				try {
					// No extra data is passed to the device here, unlike the video quality page.
					intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
					startActivityForResult(intent, 682);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Forwards success up the chain of wizard pages; any other result leaves this page open
		// for editing.
		if(resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
