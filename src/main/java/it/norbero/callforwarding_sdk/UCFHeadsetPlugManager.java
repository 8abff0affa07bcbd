package it.norbero.callforwarding_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import it.norbero.callforwarding_sdk.logger.Log;

import org.linphone.mediastream.MediastreamerAndroidContext;

/**
 * When the application stops, the application is detached from all callbacks. Therefore, if the
 * application is not open all callbacks are lost and events cannot be intercepted. This class
 * defines a class that inherits from BroadcastReceiver to intercept events even if the application
 * is not open.
 */
public final class UCFHeadsetPlugManager extends BroadcastReceiver {

    //region Private properties

    private Context mContext;

    private static UCFHeadsetPlugManager instance;

    private boolean plugged = false;

    private static final String EXTRA_STATE = "state";

    //endregion

    //region Static initialization

    /**
     * It allows to obtain the singleton instance of this class.
     */
    public static UCFHeadsetPlugManager getInstance() {
        if (instance == null) {
            instance = new UCFHeadsetPlugManager();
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
        IntentFilter intent = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registers the static instance, so init must run on the object from getInstance for
        // destroy's unregisterReceiver(this) to match.
        mContext.registerReceiver(instance, intent);
    }

    /**
     * It returns if the headset is plugged or not.
     * @return true if it is plugged, false otherwise.
     */
    public boolean isHeadsetPlugged() { return this.plugged; }

    //endregion

    //region Override methods

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state extra is read as an EPlugState ordinal, so the enum must keep UNPLUGGED first
        // and PLUGGED second; a missing extra counts as unplugged.
        switch (EPlugState.values()[intent.getIntExtra(EXTRA_STATE, EPlugState.UNPLUGGED.ordinal())]) {
            case PLUGGED:
                Log.d("[UCFHeadsetPlugManager] Headset plugged!");
                plugged = true;
                if (UCFManager.isInstanciated()) {
                    // Audio is sent to the receiver only when a manager exists; the plugged flag
                    // is updated either way.
                    UCFManager.getInstance().routeAudioToReceiver();
                }
                break;
            case UNPLUGGED:
            default:
                Log.d("[UCFHeadsetPlugManager] Headset not plugged!");
                plugged = false;
                if (UCFManager.isInstanciated()) {
                    // Any state other than PLUGGED turns audio routing back to automatic.
                    UCFManager.getInstance().autoRouteAudio();
                }
        }
    }

    //endregion

    //region Destructor

    /**
     * It finalizes the object.
     */
    public void destroy() {
        // Unregistering a receiver that was never registered throws; the singleton is cleared in
        // every case.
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

    //region Public enumerator

    /**
     * Plug states.
     */
    public enum EPlugState {
        /**
         * Headset unplugged.
         */
        UNPLUGGED,

        /**
         * Headset plugged.
         */
        PLUGGED
    }

    //endregion
}
