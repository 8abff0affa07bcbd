/*
 * On each broadcast it receives, starts UCFAppService unless UCFCustoms reports the exit flag, and
 * only when the "pref_boot" preference is on.
 */
package it.norbero.callforwarding_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import it.norbero.callforwarding_sdk.logger.Log;

public final class UCFBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean exit = UCFCustoms.getExit(context);
        Log.d("[UCFBootReceiver] Exit " + exit );
        if (exit)
        {
            return;
        }

        // Defaults to false, so autostart happens only after the preference has been set.
        boolean autostart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_boot", false);
        Log.d("[UCFBootReceiver] Autostart " + autostart );

        if (autostart)
        {
            // The context is stored in UCFCustoms before the service is started.
            UCFCustoms.getInstance().mContext = context;

            Intent background = new Intent(Intent.ACTION_MAIN);
            background.setClass(context, UCFAppService.class);

            Log.i("[UCFBootReceiver onReceive] Service is not active! Starting it...");
            // From Android O a background start needs startForegroundService, after which the
            // service must call startForeground within a short time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(background);
            }
            else
            {
                context.startService(background);
            }
        }
    }
}
