/*
 * Startup activity that hands the app's strings, icons, sounds, certificate and screen classes to
 * the SDK customization before the base launcher's onCreate runs. The outcome comes back through
 * onSucceeded, which only logs, or onError, which logs the error name and closes the activity.
 */
package it.norbero.callme;

import android.os.Bundle;
import android.util.Log;

import it.norbero.callforwarding_sdk.ECustomizationError;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFLauncherActivity;
import it.norbero.callme.CF_View.CFAlarmHistory;

/**
 * Entry activity that customizes the call
 * forwarding SDK before starting up.
 * 
 */
public class Launcher extends UCFLauncherActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the customization is in place before the base class's
		// onCreate executes; passing this routes the outcome to onSucceeded or onError.
		UCFCustoms.customize(this,
				R.string.app_name,
				R.string.cf_alarm_received,
				R.drawable.alarm_icon,
				R.drawable.ic_launcher,
				R.drawable.status_level,
				R.string.notification_started,
				R.string.notification_registered,
				R.string.notification_register_failed,
				R.string.incoming_disabled,
				IncomingCall.class,
				Home.class,
				CFAlarmHistory.class,
				R.raw.empty,
				R.raw.oldphone_mono,
				R.raw.ringback,
				R.raw.rootca,
				R.string.cf_loading,
				R.string.cf_wait,
				this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
	}

	@Override
	public void onSucceeded() {
		Log.d(getString(R.string.app_name), "Customization completed");
	}

	@Override
	public void onError(ECustomizationError error) {
		Log.e(getString(R.string.app_name), "Customization error: " + error.name());

		// A failed customization ends startup here.
		finish();
	}
}
