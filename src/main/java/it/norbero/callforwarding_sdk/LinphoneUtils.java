package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Static helpers around SIP addresses, calls and the current network.
 */
public final class LinphoneUtils {

    private LinphoneUtils() {
    }

    /**
     * Drops the "sip:" scheme and everything from the "@" on. A display name, its quotes and the
     * "<" stay in front: "\"Gate\" <sip:gate01@host>" gives "\"Gate\" <gate01", and callers split
     * on "<" themselves. "sip:user@host" gives "user", and a bare "user" is returned unchanged.
     */
    public static String getUsernameFromAddress(String address) {
        String username = address;
        int schemeIndex = username.indexOf("sip:");
        if (schemeIndex >= 0) {
            username = username.substring(0, schemeIndex) + username.substring(schemeIndex + "sip:".length());
        }
        int atIndex = username.indexOf("@");
        if (atIndex >= 0) {
            username = username.substring(0, atIndex);
        }
        return username;
    }

    /**
     * The calls of the core whose state is one of the given states. A null core has no calls.
     */
    public static List<LinphoneCall> getCallsInState(LinphoneCore lc, Collection<LinphoneCall.State> states) {
        List<LinphoneCall> foundCalls = new ArrayList<>();
        if (lc == null) {
            return foundCalls;
        }
        for (LinphoneCall call : lc.getCalls()) {
            if (states.contains(call.getState())) {
                foundCalls.add(call);
            }
        }
        return foundCalls;
    }

    /**
     * True when the active network is connected and is not a 2G mobile link (GPRS, EDGE, CDMA,
     * 1xRTT, iDEN or an unknown mobile type). No active network counts as low bandwidth.
     */
    public static boolean isHighBandwidthConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }
}
