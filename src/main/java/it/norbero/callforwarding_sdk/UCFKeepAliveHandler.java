package it.norbero.callforwarding_sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.logger.Log;

import org.linphone.mediastream.MediastreamerAndroidContext;

/**
 * When the application stops, the application is detached from all callbacks. Therefore, if the
 * application is not open all callbacks are lost and events cannot be intercepted. This class
 * defines a class that inherits from BroadcastReceiver to intercept events even if the application
 * is not open.
 */
public final class UCFKeepAliveHandler extends BroadcastReceiver {

    //region Private properties

    private static boolean mScreenOn = true;

    /**
     * Set by setPushReceived and cleared by the next screen on or screen off.
     */
    private boolean mPushReceived = false;

    /**
     * True from a screen on that follows a push until the next screen off.
     */
    private boolean mScreenOnAfterPush = false;

    private Context mContext;

    private static UCFKeepAliveHandler instance;

    //endregion

    //region Static initialization

    /**
     * It allows to obtain the singleton instance of this class.
     */
    public static UCFKeepAliveHandler getInstance() {
        if (instance == null) {
            instance = new UCFKeepAliveHandler();
        }
        return instance;
    }

    //endregion

    //region Public methods

    /**
     * It initializes the object.
     */
    public void init() {
        if(mContext == null)
            if(UCFAppService.isReady()) mContext = UCFAppService.getInstance().getApplicationContext();
            else mContext = MediastreamerAndroidContext.getContext();

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered at run time, not ones
        // declared in the manifest.
        mContext.registerReceiver(instance, screenStateFilter);

        // The periodic keep-alive alarm is scheduled only on devices where isDeviceMax is true.
        if(Compatibility.isDeviceMax()) {
            createAlarm(mContext);
            Log.i("[UCFKeepAliveHandler] Keep alive handler scheduled");
        }
    }

    /**
     * Call this method when the push notification is received.
     */
    void setPushReceived() {
        mPushReceived = true;
    }

    /**
     * It returns if the screen is on after the push notification.
     * @return true if the screen is on after the push notification, false otherwise.
     */
    boolean isScreenOnAfterPush() { return mScreenOnAfterPush; }

    //endregion

    //region Static private methods

    private static void createAlarm(Context context) {
        // 600 seconds, that is 10 minutes.
        createAlarm(context, 600);
    }

    /**
     * Create a linphone alarm.
     * @param context the application context.
     * @param time the alarm time, in seconds from now.
     */
    private static void createAlarm(Context context, int time) {
        // With keep-alive disabled no alarm is set, which also ends the chain that onReceive keeps
        // going.
        if (!UCFManager.getCore().isKeepAliveEnabled()) return;

        // Based on elapsed real time to match ELAPSED_REALTIME_WAKEUP; 600 * 1000 = 600000 ms fits
        // easily in an int.
        long triggerAtTime = (SystemClock.elapsedRealtime() + (time * 1000));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // No action on the intent; onReceive reads a null action as this alarm.
        Intent intent = new Intent(context, UCFKeepAliveHandler.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Replaces any pending keep-alive alarm, so only one is ever scheduled.
        alarmManager.cancel(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Let the alarm fire also while the device is idle
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
        } else {
            // Before Android M the alarm may be held back while the device is idle.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
        }
    }

    //endregion

    //region Override methods

    @Override
    public void onReceive(Context context, Intent intent) {
        if(UCFManager.isInstanciated() && (UCFManager.getLcIfManagerNotDestroyedOrNull() != null)) {
            String action = intent.getAction();
            // A null action means the keep-alive alarm fired.
            if (action == null) {
                if (Compatibility.isDeviceMax()) {
                    Log.i("[UCFKeepAliveHandler] Login now");
                    UCFManager.loginNow();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                        Log.e("Cannot sleep for 2s", ignored);
                    }

                    // The alarm fires only once, so each tick schedules the next one and forms a
                    // 10-minute chain.
                    createAlarm(context);
                }
            } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                mScreenOn = true;

                if (UCFCustoms.getInstance().isSuspensionPreventionEnabled()) {
                    // The push flag is consumed here, so only the first screen on after a push
                    // sets mScreenOnAfterPush.
                    if (mPushReceived) {
                        Log.i("[UCFKeepAliveHandler] Screen is on (after a push notification), enabling reachability...");
                        mScreenOnAfterPush = true;
                        mPushReceived = false;
                    } else {
                        Log.i("[UCFKeepAliveHandler] Screen is on (not after a push notification), enabling reachability...");
                    }

                    UCFManager.getCore().setNetworkReachable(true);
                    UCFManager.getCore().enableKeepAlive(true);
                    UCFManager.loginNow();
                }
            } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                mScreenOn = false;

                if (UCFCustoms.getInstance().isSuspensionPreventionEnabled()) {
                    Log.i("[UCFKeepAliveHandler] Screen is off, disabling reachability...");
                    // Screen off reverses the screen-on order: keep-alive goes off before
                    // reachability.
                    UCFManager.getCore().enableKeepAlive(false);
                    UCFManager.getCore().setNetworkReachable(false);
                    // Push state does not survive a screen off.
                    mPushReceived = false;
                    mScreenOnAfterPush = false;
                }
            }
        }
    }

    //endregion

    //region Getters

    /**
     * It returns if the screen is on.
     * @return true if the screen is on, false otherwise.
     */
    public static boolean isScreenOn() {
        // Stays true until the first SCREEN_OFF is received.
        return mScreenOn;
    }

    //endregion

    //region Destructor

    /**
     * It finalizes the object.
     */
    public void destroy() {
        try {
            mContext.unregisterReceiver(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            instance = null;
        }
    }

    //endregion
}
