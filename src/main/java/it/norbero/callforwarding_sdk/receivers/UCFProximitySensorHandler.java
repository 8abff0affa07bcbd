/*
 * Holds one proximity screen-off wake lock, built from the first Activity passed to getInstance,
 * and acquires or releases it around calls. The static active flag stops repeated activate or
 * deactivate calls from acquiring or releasing twice. deactivate does nothing until getInstance
 * has created the lock.
 */
package it.norbero.callforwarding_sdk.receivers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Singleton that uses the proximity sensor to turn the screen off during the call.
 *
 */
public final class UCFProximitySensorHandler {

    private static PowerManager.WakeLock wakeLock;
    private static UCFProximitySensorHandler instance;

    private static boolean active = false;

    @TargetApi(21)
    private UCFProximitySensorHandler(Activity activity)
    {
        wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, activity.getLocalClassName());
    }

    public static void deactivate()
    {
        // On API levels below 19, deactivate returns without releasing the lock or clearing the
        // flag.
        if(!active || wakeLock==null || Build.VERSION.SDK_INT<19) return;

        active = false;
        if(wakeLock.isHeld())
            wakeLock.release();
    }

    public final void activate()
    {
        if(active) return;

        active = true;
        if(!wakeLock.isHeld())
            wakeLock.acquire();
    }

    public static UCFProximitySensorHandler getInstance(Activity activity)
    {
        if(instance==null)
            instance = new UCFProximitySensorHandler(activity);

        return instance;
    }
}
