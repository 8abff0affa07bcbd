package it.norbero.callforwarding_sdk.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receiver activated when a GCM message arrives; it hands the message to GCMService.
 */
public class GCMReceiver extends WakefulBroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Explicitly specify that GCMService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        // Reports success to an ordered broadcast sender. The wake lock taken by
        // startWakefulService stays held until GCMService calls completeWakefulIntent.
        setResultCode(Activity.RESULT_OK);
    }
}
