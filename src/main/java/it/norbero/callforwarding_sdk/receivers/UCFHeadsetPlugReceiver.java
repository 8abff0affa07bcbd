/*
 * Registers a receiver for headset plug broadcasts at runtime and turns each broadcast's integer
 * "state" extra into an EPlugState for a single static listener. activate must run before
 * deactivate, and broadcasts that arrive while no listener is set are dropped.
 */
package it.norbero.callforwarding_sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

/**
 * Listener that is called when the headsets are plugged in or unplugged.
 *
 */
public final class UCFHeadsetPlugReceiver extends BroadcastReceiver {

    private static UCFHeadsetPlugReceiver receiver;
    private static IHeadsetPluggedListener listener;

    public static void activate(Context context)
    {
        // Each activate replaces the stored receiver, so deactivate unregisters only the latest
        // one.
        receiver = new UCFHeadsetPlugReceiver();
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public static void deactivate(Context context)
    {
        try
        {
            // Unregister errors, such as for a receiver never registered, are printed and
            // swallowed.
            context.unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setListener(@NonNull IHeadsetPluggedListener listener)
    {
        UCFHeadsetPlugReceiver.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // The extra is used as an ordinal: 0 maps to UNPLUGGED and 1 to PLUGGED, and a missing
        // extra counts as UNPLUGGED.
        EPlugState state = EPlugState.values()[intent.getIntExtra("state", EPlugState.UNPLUGGED.ordinal())];

        if(listener!=null)
            listener.onHeadsetPlugged(state);
    }
}
