/*
 * Starts UCFService after boot when the default shared preferences hold "pref_boot" as true and
 * "EXIT" is not true; EXIT is checked first, so an explicit exit suppresses autostart.
 */
package it.norbero.callforwarding_sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFService;

import org.linphone.mediastream.Log;

/**
 * Listener to detect when the mobile has completed the boot to load the service
 *
 */
public final class UCFBootReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context mContext, Intent inIntent) {
		boolean exit = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("EXIT", false);
		Log.d("UCFBootReceiver exit " + exit);
		
		if(exit)
			return;
		
		// Both flags default to false when never written, so autostart stays off unless enabled.
		boolean autostart = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_boot", false);
		Log.d("UCFBootReceiver autostart " + autostart);
		
        if(autostart)
        {
        	// The context is stored in the UCFCustoms singleton before startService is called.
        	UCFCustoms.getInstance().mContext = mContext;
        	
        	Intent uFService = new Intent(Intent.ACTION_MAIN);
            uFService.setClass(mContext, UCFService.class);
            mContext.startService(uFService);
        }
	}
}
