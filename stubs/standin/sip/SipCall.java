// Stand-in for the SIP network: one INVITE dialog between two SipPeers on the in-memory SipNetwork.
package standin.sip;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One call (INVITE dialog) between a caller and a callee, shared by both sides. It starts ringing,
 * may be accepted once, and ends once. Each action returns false, and tells nobody, when the call is
 * no longer in a state that allows it. Media does not exist on this network.
 */
public final class SipCall {

    /** End reason: the caller cancelled before the answer. */
    public static final String CANCEL = "Cancel";
    /** End reason: one side hung up after the answer. */
    public static final String BYE = "Bye";
    /** Refusal phrase (603) of a callee that terminates a ringing call. */
    public static final String DECLINE = "Decline";
    /** Refusal phrase (486): callee busy, or a core with all its calls in use. */
    public static final String BUSY_HERE = "Busy Here";
    /** Refusal phrase (488). */
    public static final String NOT_ACCEPTABLE_HERE = "Not Acceptable Here";

    private final SipPeer caller;
    private final SipPeer callee;
    private final String from;
    private final String to;
    private final boolean video;
    private final Map<String, String> headers;
    private boolean accepted;
    private boolean ended;

    SipCall(SipPeer caller, SipPeer callee, String from, String to, Map<String, String> headers,
            boolean video) {
        this.caller = caller;
        this.callee = callee;
        this.from = from;
        this.to = to;
        this.video = video;
        Map<String, String> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            all.putAll(headers);
        }
        if (!all.containsKey("Call-ID")) {
            all.put("Call-ID", UUID.randomUUID().toString());
        }
        all.put("From", from);
        all.put("To", to);
        this.headers = Collections.unmodifiableMap(all);
    }

    public String getCallId() {
        return headers.get("Call-ID");
    }

    /** The INVITE's From address, display name included when the caller gave one. */
    public String getFrom() {
        return from;
    }

    /** The INVITE's To address. */
    public String getTo() {
        return to;
    }

    /** The value of an INVITE header, or null. From, To and Call-ID are always there. */
    public String getHeader(String name) {
        return headers.get(name);
    }

    /** All INVITE headers (read-only, case-insensitive names). */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Whether the caller offered video. */
    public boolean isVideoOffered() {
        return video;
    }

    public synchronized boolean isAccepted() {
        return accepted;
    }

    public synchronized boolean isEnded() {
        return ended;
    }

    /** Callee answers a ringing call: the caller gets {@link SipPeer#onCallAccepted}. */
    public boolean accept() {
        synchronized (this) {
            if (accepted || ended) return false;
            accepted = true;
        }
        caller.onCallAccepted(this);
        return true;
    }

    /**
     * Callee refuses a ringing call with a SIP reason phrase ({@link #DECLINE}, {@link #BUSY_HERE},
     * ...): the caller gets {@link SipPeer#onCallEnded} with that phrase.
     */
    public boolean decline(String reason) {
        synchronized (this) {
            if (accepted || ended) return false;
            ended = true;
        }
        caller.onCallEnded(this, reason);
        return true;
    }

    /**
     * Ends the call on behalf of by (the caller, or else the callee). The other side gets
     * {@link SipPeer#onCallEnded} with {@link #BYE} after the answer; before it, the callee gets
     * {@link #CANCEL} when the caller ends, and the caller gets {@link #DECLINE} when the callee ends.
     */
    public boolean terminate(SipPeer by) {
        boolean wasAccepted;
        synchronized (this) {
            if (ended) return false;
            ended = true;
            wasAccepted = accepted;
        }
        if (by == caller) {
            callee.onCallEnded(this, wasAccepted ? BYE : CANCEL);
        } else {
            caller.onCallEnded(this, wasAccepted ? BYE : DECLINE);
        }
        return true;
    }

    /**
     * Sends a DTMF digit from by (the caller, or else the callee) to the other side of an answered,
     * not ended call.
     */
    public boolean sendDtmf(SipPeer by, char digit) {
        synchronized (this) {
            if (!accepted || ended) return false;
        }
        (by == caller ? callee : caller).onDtmf(this, digit);
        return true;
    }
}
