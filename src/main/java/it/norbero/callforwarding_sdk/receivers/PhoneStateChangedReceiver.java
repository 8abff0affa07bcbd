/*
 * Reacts to phone state broadcasts by reading the "state" extra, passing it to the listener set on
 * the shared instance and, unless auto-close is switched off, recording in UCFManager whether GSM
 * telephony is idle and ending the active SDK call when it is not. The listener is looked up on
 * the static instance, not on the receiver object the broadcast arrived at, so setListener only
 * has effect when called on getInstance().
 */
package it.norbero.callforwarding_sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFManager;

import org.linphone.mediastream.Log;

/**
 * Listener to detect if via GSM the communication was performed.
 *
 */
public final class PhoneStateChangedReceiver extends BroadcastReceiver {

    private static PhoneStateChangedReceiver instance;
    private static boolean autoCloseCallsWhenGSMOccurs = true;

    private IPhoneStateChanged listener;

    interface IPhoneStateChanged
    {
        public void onPhoneStateChanged(String state);
    }

    public static PhoneStateChangedReceiver getInstance()
    {
        if(instance==null)
        {
            instance = new PhoneStateChangedReceiver();
        }

        return instance;
    }

    public static void setAutoCloseCallsWhenGSMOccurs(boolean autoCloseCallsWhenGSMOccurs)
    {
        PhoneStateChangedReceiver.autoCloseCallsWhenGSMOccurs = autoCloseCallsWhenGSMOccurs;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra("state");

        if(instance!=null && instance.listener!=null)
            instance.listener.onPhoneStateChanged(state);

        if(autoCloseCallsWhenGSMOccurs) {
            boolean stateIdle = TelephonyManager.EXTRA_STATE_IDLE.equals(state);

            // Without a manager the idle flag and call termination are skipped, although the
            // listener above has already been told.
            if (!UCFManager.isInstanciated()) {
                Log.i("GSM call state changed but manager not instantiated");
                return;
            }

            UCFManager.setGsmIdle(stateIdle);

            // Any non-idle state, including a missing extra, ends the active call.
            if (!stateIdle)
                UCFCallManager.getInstance().terminateActiveCall();
        }
    }

    public final void setListener(IPhoneStateChanged listener)
    {
        this.listener = listener;
    }
}
