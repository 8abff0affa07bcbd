/*
 * Application subclass that runs when the process starts. It hands the SDK every app-specific
 * string, drawable, raw resource and activity class in one UCFCustoms.customize call. It registers
 * itself as the customization listener, and both of its callbacks only log the outcome.
 */
package it.norbero.callforwarding_app;

import it.norbero.callforwarding_sdk.ECustomizationError;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.application.UCFBaseApplication;
import it.norbero.callforwarding_sdk.interfaces.ICustomisationListener;

public class ExtendedApplication extends UCFBaseApplication implements ICustomisationListener
{
    @Override
    public void onCreate()
    {
        // The base application is initialized before customize is called.
        super.onCreate();
        
        android.util.Log.d(getString(R.string.app_name), "[UCFAppService] Extended application onCreate");
		
        // All resource ids are plain ints passed by position, so swapping two of them still
        // compiles but gives the SDK the wrong resource. The final argument is this object as the
        // listener that receives onSucceeded or onError.
        UCFCustoms.customize
		(
		    this, 
		    R.string.app_name,
		    R.string.origin,
		    R.string.cf_incomingcall_received,
		    R.drawable.ic_smallnotificationicon,
		    R.string.cf_alarm_received,
		    R.drawable.alarm_icon,
            R.string.cf_missedcall_received,
            R.drawable.missedcall_icon,
		    R.drawable.ic_launcher, 
		    R.drawable.status_level,
			R.string.notification_started,
			R.string.notification_logged_in, 
			R.string.notification_not_logged_in,
			R.string.notification_incoming_disabled,
		    Launcher.class, 
		    IncomingCall.class,
		    Main.class,
		    Alarms.class,
            MissedCalls.class,
		    R.raw.empty, 
		    R.raw.oldphone_mono,
		    R.raw.ringback,
		    R.raw.rootca,
		    R.string.cf_loading, 
		    R.string.cf_wait,
		    R.string.push_sender_id,
		    this
    	);
    }

	@Override
	public void onSucceeded() 
	{
		android.util.Log.d(getString(R.string.app_name), "Customization completed");
	}

	@Override
	public void onError(ECustomizationError error) 
	{
		// Logs the name of the enum constant describing which customization step failed.
		android.util.Log.e(getString(R.string.app_name), "Customization error: " + error.name());
	}

}
