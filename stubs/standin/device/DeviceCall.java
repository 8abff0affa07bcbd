// Stand-in for the intercom device: one call between the device and the app, as the device saw it.
package standin.device;

import standin.sip.SipCall;

/**
 * A call the device placed (a doorbell ring, or the call-back after {@code call_device_req}) or
 * received from the app (auto-insertion, a call with a JSON subject, or a plain call), with what
 * happened on it: answer, DTMF digits, audio opened, end. The actions go through the device, so its
 * records (missed calls, door and gate openings) follow.
 */
public final class DeviceCall {

    /** What the call is for. */
    public enum Kind {
        /** Placed by the device: someone rang at the door panel. */
        RING,
        /** Placed by the device after the app's {@code call_device_req}. */
        CALL_BACK,
        /** From the app with an {@code auto_insertion: true} or {@code mac} header: camera view. */
        AUTO_INSERTION,
        /** From the app with a JSON {@code subject} header (intercom or emergency call). */
        SUBJECT,
        /** From the app with none of those headers. */
        PLAIN
    }

    private final IntercomDevice device;
    final SipCall sip;
    private final Kind kind;
    private final DeviceChannel channel;
    private final String topologicalCode;
    private final String callType;
    private final StringBuilder dtmf = new StringBuilder();
    private boolean audioOpened;
    private String endReason;

    DeviceCall(IntercomDevice device, SipCall sip, Kind kind, DeviceChannel channel,
               String topologicalCode, String callType) {
        this.device = device;
        this.sip = sip;
        this.kind = kind;
        this.channel = channel;
        this.topologicalCode = topologicalCode;
        this.callType = callType;
    }

    public Kind getKind() {
        return kind;
    }

    /** True for calls the device placed (RING, CALL_BACK). */
    public boolean isOutgoing() {
        return kind == Kind.RING || kind == Kind.CALL_BACK;
    }

    /** The channel the call belongs to, or -1 when it reached none of the device's channels. */
    public int getChannel() {
        return channel == null ? -1 : channel.getNumber();
    }

    DeviceChannel channel() {
        return channel;
    }

    /** The INVITE's From, display name included. */
    public String getFrom() {
        return sip.getFrom();
    }

    /** The INVITE's To. */
    public String getTo() {
        return sip.getTo();
    }

    /** An INVITE header (e.g. "auto_insertion", "mac", "subject"), or null. */
    public String getHeader(String name) {
        return sip.getHeader(name);
    }

    public boolean isVideoOffered() {
        return sip.isVideoOffered();
    }

    /**
     * The topological code the call is about: the subject's "to" code for SUBJECT calls, the
     * requested code for CALL_BACK calls, else null.
     */
    public String getTopologicalCode() {
        return topologicalCode;
    }

    /** The requested call type of a CALL_BACK call ("intercom", "calling_station", ...), else null. */
    public String getCallType() {
        return callType;
    }

    public boolean isRinging() {
        return !sip.isAccepted() && !sip.isEnded();
    }

    public boolean isAnswered() {
        return sip.isAccepted();
    }

    public boolean isEnded() {
        return sip.isEnded();
    }

    /** The DTMF digits received on this call, in order. */
    public synchronized String getDtmf() {
        return dtmf.toString();
    }

    /** Whether the app opened the audio (DTMF '4') on this call. */
    public synchronized boolean isAudioOpened() {
        return audioOpened;
    }

    /**
     * Why the call ended: the SIP phrase from the app ("Bye", "Cancel", "Decline", "Busy Here",
     * ...), or the device's own ending ("Bye", "Cancel", "Decline"); null while it lasts.
     */
    public synchronized String getEndReason() {
        return endReason;
    }

    /** The device answers this ringing call from the app. */
    public boolean answer() {
        return device.answer(this);
    }

    /** The device refuses this ringing call from the app (603 Decline). */
    public boolean decline() {
        return device.decline(this);
    }

    /** The device ends this call: hangs up, or cancels its own ringing call. */
    public boolean hangUp() {
        return device.hangUp(this);
    }

    synchronized void addDtmf(char digit) {
        dtmf.append(digit);
        if (digit == '4') {
            audioOpened = true;
        }
    }

    synchronized void ended(String reason) {
        endReason = reason;
    }
}
