package it.norbero.callforwarding_sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.Calendar;

import org.linphone.mediastream.MediastreamerAndroidContext;

/**
 * When the application stops, the application is detached from all callbacks. Therefore, if the
 * application is not open all callbacks are lost and events cannot be intercepted. This class
 * defines a class that inherits from BroadcastReceiver to intercept events even if the application
 * is not open.
 */
public final class UCFGdprCheckHandler extends BroadcastReceiver {

    //region Private properties

    private Context mContext;

    private static UCFGdprCheckHandler instance;

    //endregion

    //region Static initialization

    /**
     * It allows to obtain the singleton instance of this class.
     */
    public static UCFGdprCheckHandler getInstance() {
        if (instance == null) {
            instance = new UCFGdprCheckHandler();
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
        createRepeatedAlarm(mContext);
    }

    //endregion

    //region Private methods

    /**
     * Create a repeatable alarm.
     *
     * @param context the application context.
     */
    private void createRepeatedAlarm(Context context) {
        // Picks a random second within the first six hours of the day (6 * 3600 = 21600), for
        // example 7384 gives 02:03:04.
        int random = UCFUtils.getRandomNumber(0, 6 * 3600);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, random / 3600);
        calendar.set(Calendar.MINUTE, (random / 60) % 60);
        calendar.set(Calendar.SECOND, random % 60);
        calendar.set(Calendar.MILLISECOND, 0);

        // If that time has already passed today, the first trigger moves to tomorrow so it is not
        // in the past.
        if (calendar.getTimeInMillis() - System.currentTimeMillis() < 0)
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        if(Log.isEncryptionEnabled()) Log.d("[UCFGdprCheckHandler] First GDPR check at ", calendar.getTimeInMillis(), " ms from epoch");

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // The intent has no action, which is how onReceive tells this alarm apart from other
        // broadcasts.
        Intent intent = new Intent(context, UCFGdprCheckHandler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Clears any alarm scheduled by an earlier init before the daily one is set again.
        alarmManager.cancel(pendingIntent);

        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    //endregion

    //region Override methods

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("[UCFGdprCheckHandler] onReceive called...");
        // A null action marks the daily alarm; the check also needs a manager instance and a cloud
        // login.
        if (UCFManager.isInstanciated() && intent.getAction() == null && UCFCloudManager.isLoggedIn()) {
            Log.d("[UCFGdprCheckHandler] Check started...");
            UCFCloudManager.getInstance(mContext).getGdprStms(new ICloudManagerListener() {
                @Override
                public void onGetGdprStmsResult(int id) {
                    // The GDPR status is fetched only when the statements request returns id 0.
                    if(id == 0)
                        UCFCloudManager.getInstance(mContext).getGdprStatus(new ICloudManagerListener() {});
                }
            });
        }
    }

    //endregion

    //region Destructor

    /**
     * It finalizes the object.
     */
    public void destroy() {
        instance = null;
    }

    //endregion
}
