// Stand-in for the SIP engine: one call of a core; the same object is kept for the call's whole life and shows its live state.
package org.linphone.core;

import standin.sip.SipCall;

public class LinphoneCall {

    public enum State {
        Idle,
        IncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        OutgoingEarlyMedia,
        Connected,
        StreamsRunning,
        Pausing,
        Paused,
        Resuming,
        Refered,
        Error,
        CallEnd,
        PausedByRemote,
        CallUpdatedByRemote,
        CallIncomingEarlyMedia,
        CallUpdating,
        CallReleased
    }

    final boolean incoming;
    private final LinphoneAddress remoteAddress;
    private final LinphoneCallParams remoteParams;
    private final String remoteUserAgent;
    LinphoneCallParams currentParams;
    /** The network dialog; null until an outgoing INVITE went out. */
    SipCall sipCall;
    State state = State.Idle;

    LinphoneCall(boolean incoming, LinphoneAddress remoteAddress, LinphoneCallParams currentParams,
                 LinphoneCallParams remoteParams, String remoteUserAgent, SipCall sipCall) {
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.currentParams = currentParams;
        this.remoteParams = remoteParams;
        this.remoteUserAgent = remoteUserAgent;
        this.sipCall = sipCall;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** Never null; for an incoming call its custom headers are all headers of the INVITE. */
    public LinphoneCallParams getRemoteParams() {
        return remoteParams;
    }

    public LinphoneCallParams getCurrentParams() {
        return currentParams;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return currentParams.copy();
    }

    /** The User-Agent of the received INVITE, or null. */
    public String getRemoteUserAgent() {
        return remoteUserAgent;
    }

    /** Null: this engine has no call transfers. */
    public LinphoneCall getReplacedCall() {
        return null;
    }

    /** 0-5: the in-memory network is lossless, so 5 while streams run, else 0. */
    public float getCurrentQuality() {
        return state == State.StreamsRunning ? 5.0f : 0.0f;
    }

    /**
     * The same as the current quality here, not liblinphone's average over the whole call.
     */
    public float getAverageQuality() {
        return getCurrentQuality();
    }
}
