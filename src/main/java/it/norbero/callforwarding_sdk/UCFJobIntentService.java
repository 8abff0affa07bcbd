package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import it.norbero.callforwarding_sdk.logger.Log;

/**
 * A JobIntentService that restarts the UCFAppService.
 */
public class UCFJobIntentService extends JobIntentService {
    /**
     * JobIntentService needs the same job id for all work enqueued to this service.
     */
    final static int JOB_ID = 1000;

    /**
     * Convenience method for enqueuing work into this service.
     *
     * @param context the application context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, UCFJobIntentService.class);
        enqueueWork(context, intent);
    }

    /**
     * Convenience method for enqueuing work into this service.
     *
     * @param context the application context.
     * @param intent the intent to put in a job.
     */
    private static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, UCFJobIntentService.class, JOB_ID, intent);
    }

    /**
     * This method is called when the job is executed.
     * @param intent the intent to handle.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.i("[UCFJobIntentService] Restarting UCFAppService...!");
        Context context = getApplicationContext();
        // No restart while the exit or updating flag is set.
        if(UCFCustoms.getExit(context)) {
            Log.d("[UCFJobIntentService] Exit is true");
            return;
        }
        if(UCFCustoms.getUpdating(context)) {
            Log.d("[UCFJobIntentService] Updating is true");
            return;
        }

        // The context is stored before the service is started.
        UCFCustoms.getInstance().mContext = context;
        Intent service = new Intent(Intent.ACTION_MAIN);
        service.setClass(context, UCFAppService.class);
        // From Android O, a service started from the background has to be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
