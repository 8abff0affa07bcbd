package it.norbero.callforwarding_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import it.norbero.callforwarding_sdk.logger.Log;

import org.linphone.mediastream.MediastreamerAndroidContext;

/**
 * Class to handle internet connection events.
 */
public final class UCFNetworkManager {

    //region Private properties

    private static UCFNetworkManager instance;

    private Context mContext;

    private NetworkBroadcastReceiver mNetworkBroadcastReceiver;

    //endregion

    //region Static initialization

    /**
     * Private constructor.
     * @param context the application context.
     */
    private UCFNetworkManager(Context context) {
        // One receiver object per instance, so init and destroy register and unregister the same
        // object.
        mContext = context;
        mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
    }

    /**
     * It allows to obtain the singleton instance of this class.
     */
    public static synchronized UCFNetworkManager getInstance() {
        if (instance == null) {
            // Built on the UCFAppService instance; the fallback in init is used only when that is
            // null.
            instance = new UCFNetworkManager(UCFAppService.getInstance());
        }
        return instance;
    }

    //endregion

    //region Public methods

    /**
     * Register the listener.
     */
    public void init() {
        if(mContext == null)
            if(UCFAppService.isReady()) mContext = UCFAppService.getInstance().getApplicationContext();
            else mContext = MediastreamerAndroidContext.getContext();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkBroadcastReceiver, intentFilter);
    }

    //endregion

    //region Destructor

    /**
     * Unregister the listener and reset the singleton.
     */
    public void destroy() {
        // init must have registered the receiver first, because unregistering an unknown receiver
        // throws.
        this.mContext.unregisterReceiver(mNetworkBroadcastReceiver);
        instance = null;
    }

    //endregion

    //region Private class

    /**
     * Class to handle internet connection changed events.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any broadcast that is not a connectivity change.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            Log.d("Internet connection: Connectivity changed!");
            // Connectivity changes are passed on only while keep-alive is enabled.
            if (UCFManager.getCore().isKeepAliveEnabled())
                UCFManager.getInstance().connectivityChanged();
        }
    }

    //endregion
}
