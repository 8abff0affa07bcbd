// Stand-in for the intercom device: its side of the calls (rings, call-backs, answers, DTMF commands).
package standin.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.sip.SipCall;
import standin.sip.SipNetwork;

/**
 * The calls of one device, and what their DTMF commands did: '1' opens the door, '2' the gate,
 * '3' switches to the next camera, '4' opens the audio of the call. Runs under the device's lock.
 */
final class DeviceCalls {

    private final IntercomDevice device;
    private final List<DeviceCall> calls = new ArrayList<>();
    private int doorOpenings;
    private int gateOpenings;
    private int camera;

    DeviceCalls(IntercomDevice device) {
        this.device = device;
    }

    List<DeviceCall> all() {
        return new ArrayList<>(calls);
    }

    int doorOpenings() {
        return doorOpenings;
    }

    int gateOpenings() {
        return gateOpenings;
    }

    int camera() {
        return camera;
    }

    /**
     * Someone rings at the door panel: INVITE from {@code "callerName" <device account>} to the
     * channel's app account, with video. Null when nobody is registered there.
     */
    DeviceCall ring(DeviceChannel channel, String callerName) {
        return place(channel, DeviceCall.Kind.RING, callerName, device.address(channel.getAppUser()),
                null, null, true);
    }

    /**
     * The call the app asked for with call_device_req: INVITE to uri_to_call (no display name),
     * from the requested contact's name; video for cameras (calling_station,
     * emergency_auto_insertion).
     */
    DeviceCall callBack(DeviceChannel channel, String callerName, String uriToCall,
                        String topologicalCode, String callType) {
        boolean camera = "calling_station".equals(callType) || "emergency_auto_insertion".equals(callType);
        return place(channel, DeviceCall.Kind.CALL_BACK, callerName, device.address(uriToCall),
                topologicalCode, callType, camera);
    }

    /** cancel_call_req: ends the channel's call-backs that are still ringing; false if none. */
    boolean cancelCallBacks(DeviceChannel channel) {
        boolean cancelled = false;
        for (DeviceCall call : all()) {
            if (call.getKind() == DeviceCall.Kind.CALL_BACK && call.channel() == channel
                    && call.isRinging()) {
                cancelled |= hangUp(call);
            }
        }
        return cancelled;
    }

    private DeviceCall place(DeviceChannel channel, DeviceCall.Kind kind, String callerName,
                             String to, String topologicalCode, String callType, boolean video) {
        String from = "\"" + callerName + "\" <" + device.address(channel.getDeviceUser()) + ">";
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", device.getModel() + "/" + device.getFirmwareVersion());
        SipCall sip = SipNetwork.get().invite(device, from, to, headers, video);
        if (sip == null) return null;
        DeviceCall call = new DeviceCall(device, sip, kind, channel, topologicalCode, callType);
        calls.add(call);
        return call;
    }

    /**
     * An INVITE from the app. A {@code mac} header naming another device is refused (488);
     * otherwise the call is answered at once.
     */
    void onInvite(SipCall sip) {
        DeviceChannel channel = device.channelOf(SipNetwork.userOf(sip.getTo()));
        String mac = sip.getHeader("mac");
        String subject = sip.getHeader("subject");
        DeviceCall.Kind kind = DeviceCall.Kind.PLAIN;
        String subjectCode = null;
        if ("true".equals(sip.getHeader("auto_insertion")) || mac != null) {
            kind = DeviceCall.Kind.AUTO_INSERTION;
        } else if (subject != null) {
            kind = DeviceCall.Kind.SUBJECT;
            JsonObject json = JsonParser.parseString(subject).getAsJsonObject();
            if (json.has("to") && json.get("to").isJsonObject()) {
                subjectCode = text(json.getAsJsonObject("to"), "code");
            }
        }
        DeviceCall call = new DeviceCall(device, sip, kind, channel, subjectCode, null);
        calls.add(call);
        if (mac != null && !mac.equalsIgnoreCase(device.getMac())) {
            sip.decline(SipCall.NOT_ACCEPTABLE_HERE);
            call.ended(SipCall.NOT_ACCEPTABLE_HERE);
        } else {
            sip.accept();
        }
    }

    boolean answer(DeviceCall call) {
        return !call.isOutgoing() && call.sip.accept();
    }

    boolean decline(DeviceCall call) {
        if (call.isOutgoing() || !call.sip.decline(SipCall.DECLINE)) return false;
        call.ended(SipCall.DECLINE);
        return true;
    }

    boolean hangUp(DeviceCall call) {
        boolean answered = call.isAnswered();
        boolean ended = call.isOutgoing() || answered ? call.sip.terminate(device)
                : call.sip.decline(SipCall.DECLINE);
        if (!ended) return false;
        call.ended(answered ? SipCall.BYE : call.isOutgoing() ? SipCall.CANCEL : SipCall.DECLINE);
        missedIfUnanswered(call);
        return true;
    }

    /** Ends every call still going on. */
    void hangUpAll() {
        for (DeviceCall call : all()) {
            if (!call.isEnded()) hangUp(call);
        }
    }

    void onCallEnded(SipCall sip, String reason) {
        DeviceCall call = find(sip);
        if (call == null) return;
        call.ended(reason);
        missedIfUnanswered(call);
    }

    void onDtmf(SipCall sip, char digit) {
        DeviceCall call = find(sip);
        if (call == null) return;
        call.addDtmf(digit);
        if (digit == '1') {
            doorOpenings++;
        } else if (digit == '2') {
            gateOpenings++;
        } else if (digit == '3') {
            camera = (camera + 1) % Math.max(1, device.cameraCount());
        }
    }

    /** A doorbell ring nobody answered is kept as a missed call, with a snapshot. */
    private void missedIfUnanswered(DeviceCall call) {
        if (call.getKind() != DeviceCall.Kind.RING || call.isAnswered()) return;
        long ts = System.currentTimeMillis() / 1000L;
        String caller = SipNetwork.displayNameOf(call.getFrom());
        call.channel().missedCalls.add(new MissedCall(ts, caller, "calling_station",
                device.isSnapshotEnabled() ? MissedCall.snapshot(ts) : null));
    }

    private DeviceCall find(SipCall sip) {
        for (DeviceCall call : calls) {
            if (call.sip == sip) return call;
        }
        return null;
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }
}
