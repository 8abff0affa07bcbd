// Stand-in for the SIP engine: the parameters of a call (custom INVITE headers, media choices).
package org.linphone.core;

import java.util.Map;
import java.util.TreeMap;

public class LinphoneCallParams {

    private final Map<String, String> customHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean videoEnabled;
    private LinphoneCore.MediaDirection videoDirection = LinphoneCore.MediaDirection.SendRecv;
    private LinphoneCore.MediaDirection audioDirection = LinphoneCore.MediaDirection.SendRecv;
    private boolean lowBandwidth;

    LinphoneCallParams() {
    }

    LinphoneCallParams copy() {
        LinphoneCallParams copy = new LinphoneCallParams();
        copy.customHeaders.putAll(customHeaders);
        copy.videoEnabled = videoEnabled;
        copy.videoDirection = videoDirection;
        copy.audioDirection = audioDirection;
        copy.lowBandwidth = lowBandwidth;
        return copy;
    }

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    /** For the remote params of a call: any header of the received INVITE (To, From, ...). */
    public String getCustomHeader(String name) {
        return customHeaders.get(name);
    }

    Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoDirection(LinphoneCore.MediaDirection direction) {
        videoDirection = direction;
    }

    public LinphoneCore.MediaDirection getVideoDirection() {
        return videoDirection;
    }

    public void setAudioDirection(LinphoneCore.MediaDirection direction) {
        audioDirection = direction;
    }

    /**
     * Audio direction and low bandwidth are only stored here, with no getters, unlike liblinphone,
     * which exposes and applies them.
     */
    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }
}
