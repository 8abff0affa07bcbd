package it.norbero.callforwarding_sdk;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

/**
 * Singleton that applies the bandwidth profile to call parameters. This app keeps no bandwidth
 * profile settings, so the parameters are left as the core created them; the callers then set
 * video and low-bandwidth mode themselves.
 */
public final class BandwidthManager {

    private static BandwidthManager instance;

    public static synchronized BandwidthManager getInstance() {
        if (instance == null) {
            instance = new BandwidthManager();
        }
        return instance;
    }

    private BandwidthManager() {
    }

    public void updateWithProfileSettings(LinphoneCore lc, LinphoneCallParams callParams) {
    }
}
