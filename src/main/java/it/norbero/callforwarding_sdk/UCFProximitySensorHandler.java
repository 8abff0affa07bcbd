package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import it.norbero.callforwarding_sdk.logger.Log;

/**
 * Class to handle proximity sensor.
 */
public final class UCFProximitySensorHandler {

    //region Private properties

    private static PowerManager.WakeLock wakeLock;

    /**
     * Static and shared by the static deactivate, so repeated activate or deactivate calls do
     * nothing.
     */
    private static boolean enabled;

    private static UCFProximitySensorHandler proximitySensorHandler;

    //endregion

    //region Static initialization

    /**
     * Private constructor.
     * @param activity the activity.
     */
    private UCFProximitySensorHandler(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

        // This wake lock turns the screen off while the proximity sensor is covered; the activity
        // class name is its tag.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, activity.getLocalClassName());
    }

    /**
     * It allows to obtain the singleton instance of this class.
     * @param activity the activity.
     */
    public static UCFProximitySensorHandler getInstance(Activity activity) {
        // The activity is used only on the first call; later calls ignore it.
        if (proximitySensorHandler == null) {
            proximitySensorHandler = new UCFProximitySensorHandler(activity);
        }
        return proximitySensorHandler;
    }

    //endregion

    //region Public methods

    /**
     * Activate the wake lock for the proximity sensor.
     */
    public void activate() {
        Log.d("proximity activate");
        if (enabled) return;
        enabled = true;
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    /**
     * Deactivate the wake lock for the proximity sensor.
     */
    public static void deactivate() {
        Log.d("proximity deactivate");
        // Can be called before any instance exists, in which case wakeLock is still null.
        if (!enabled || wakeLock == null) return;
        enabled = false;
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    //endregion
}
