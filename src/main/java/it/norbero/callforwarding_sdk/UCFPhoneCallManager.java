package it.norbero.callforwarding_sdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import it.norbero.callforwarding_sdk.interfaces.IPhoneCallChangedListener;

import java.util.Date;

import org.linphone.mediastream.MediastreamerAndroidContext;

/**
 * When the application stops, the application is detached from all callbacks. Therefore, if the
 * application is not open all callbacks are lost and events cannot be intercepted. This class
 * defines a class that inherits from BroadcastReceiver to intercept events even if the application
 * is not open.
 */
public class UCFPhoneCallManager extends BroadcastReceiver {

    //region Private properties

    private Context mContext;

    private TelephonyManager mTelephonyManager;

    private static UCFPhoneCallManager instance;

    /**
     * Static and starting at 0, which equals CALL_STATE_IDLE, so it persists across instances.
     */
    private static int lastState;
    private static boolean isIncoming;
    private static Date callStartTime;
    /**
     * Holds the number from ACTION_NEW_OUTGOING_CALL or from the last ringing call; later
     * callbacks reuse it.
     */
    private static String savedNumber;

    private static IPhoneCallChangedListener phoneCallChangedListener;

    //endregion

    //region Static initialization

    /**
     * Nil constructor to override the default.
     */
    private UCFPhoneCallManager() { }

    /**
     * It allows to obtain the singleton instance of this class.
     */
    public static UCFPhoneCallManager getInstance() {
        if (instance == null) {
            instance = new UCFPhoneCallManager();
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

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The outgoing-call broadcast carries the dialled number, which arrives before the
        // off-hook state.
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        mContext.registerReceiver(instance, filter);

        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE, lastState keeps its previous value.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            lastState = mTelephonyManager.getCallState();
            // lastState already equals this state, so the call returns at once and only the
            // current state is recorded, with no callback.
            onCallStateChanged(mContext, lastState, "");
        }
    }

    public boolean isLastStateNotIdle() { return lastState != TelephonyManager.CALL_STATE_IDLE; }

    /**
     * Set the listener for the phone state changed event.
     * @param phoneCallChangedListener the listener to call.
     */
    public static void setListener(IPhoneCallChangedListener phoneCallChangedListener) {
        UCFPhoneCallManager.phoneCallChangedListener = phoneCallChangedListener;
    }

    //endregion

    //region Override methods

    @Override
    public void onReceive(Context context, Intent intent) {
        String stateStr, number;
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // The number is only stored here; it is reported when the off-hook state follows.
            savedNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else {
            stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A state string that matches none of the three values is treated as IDLE (0).
            int state = 0;
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            onCallStateChanged(context, state, number);
        }
    }

    public void onCallStateChanged(Context context, int state, String number) {
        // Repeated states are ignored, so each transition is reported once.
        if(lastState == state) return;

        // Without a listener the method returns before lastState is updated, so transitions are
        // not tracked.
        if(phoneCallChangedListener == null) return;
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                phoneCallChangedListener.onPhoneIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Transition of ringing->offhook are pickups of incoming calls.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) { //Outgoing call
                    isIncoming = false;
                    callStartTime = new Date();
                    phoneCallChangedListener.onPhoneOutgoingCallStarted(context, savedNumber, callStartTime);
                } else { //Incoming call
                    isIncoming = true;
                    callStartTime = new Date();
                    phoneCallChangedListener.onPhoneIncomingCallAnswered(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Went to idle-mode from ringing->missed call
                if (lastState == TelephonyManager.CALL_STATE_RINGING) { //Missed call
                    phoneCallChangedListener.onPhoneMissedCall(context, savedNumber, callStartTime);
                } //End of a incoming call
                else if (isIncoming) {
                    phoneCallChangedListener.onPhoneIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } //End of an outgoing call
                else {
                    phoneCallChangedListener.onPhoneOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Stored last so that the branches above can compare against the previous state.
        lastState = state;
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
