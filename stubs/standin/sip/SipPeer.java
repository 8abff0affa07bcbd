// Stand-in for the SIP network: a party that can be reached on the in-memory SipNetwork.
package standin.sip;

/**
 * A party on the in-memory {@link SipNetwork}: an app core or a device stand-in. It becomes
 * reachable at {@code user@domain} once {@link SipNetwork#register} succeeded for it.
 *
 * <p>Every callback is made synchronously, on the thread of the party that acted (for an app core,
 * the thread calling a core method or {@code iterate()}, i.e. the main thread). A callback must not
 * block. It may act on the call or the network at once, from inside the callback, or later from any
 * thread.
 */
public interface SipPeer {

    /**
     * An INVITE for one of this peer's registered addresses ({@link SipCall#getTo()}). This peer is
     * the callee: answer with {@link SipCall#accept()}, refuse with {@link SipCall#decline(String)},
     * or leave it ringing until the caller cancels ({@link #onCallEnded} with {@link SipCall#CANCEL}).
     */
    void onInvite(SipCall call);

    /** The callee answered (200 OK) an INVITE that this peer sent with {@link SipNetwork#invite}. */
    void onCallAccepted(SipCall call);

    /**
     * The other side ended the call. reason is {@link SipCall#CANCEL} (caller gave up before the
     * answer), {@link SipCall#BYE} (hang-up after the answer), or, for an INVITE this peer sent, the
     * callee's refusal phrase, e.g. {@link SipCall#DECLINE} or {@link SipCall#BUSY_HERE}.
     */
    void onCallEnded(SipCall call, String reason);

    /** A DTMF digit ('0'-'9', '*', '#', 'A'-'D') sent by the other side of an answered call. */
    void onDtmf(SipCall call, char digit);

    /** A SIP MESSAGE for one of this peer's registered addresses ({@link SipMessage#getTo()}). */
    void onMessage(SipMessage message);
}
