// Stand-in for the intercom device: its side of the SIP MESSAGE protocol (JSON requests, responses, pushes).
package standin.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.sip.SipMessage;
import standin.sip.SipNetwork;

/**
 * Answers the app's requests from the device's state and pushes what the device has to tell.
 * A request {@code X_req} is answered with {@code X_resp} carrying the same {@code id},
 * {@code version} 2 and a {@code result} (0 success, 1 bad token, 2 wrong channel, 4 busy,
 * 6 no such call, 10 error, 11 unsupported, 12 unknown topological code), sent from the account the
 * request reached to its {@code response_uri}, else to its From. Every request but
 * {@code introduction_req} must carry {@code token} = SHA-1 hex of {@code ts + "$" + password} of
 * the channel's app account. Pushes go from the channel's device account to its app account.
 * Runs under the device's lock.
 */
final class DeviceMessages {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final IntercomDevice device;
    private final List<JsonObject> received = new ArrayList<>();
    private final List<String> legacyAlarmTimes = new ArrayList<>();

    DeviceMessages(IntercomDevice device) {
        this.device = device;
    }

    List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    void onMessage(SipMessage message) {
        JsonObject request = parse(message.getText());
        if (request == null) return;
        received.add(request);
        String type = text(request, "type");
        if (type == null || !type.endsWith("_req")) return;

        String account = SipNetwork.userOf(message.getTo());
        DeviceChannel channel = device.channelOf(account);
        if (channel == null && request.has("channel")) channel = device.channel(request.get("channel").getAsInt());
        if (channel == null) channel = device.firstChannel();
        String from = device.address(account);
        String responseUri = text(request, "response_uri");
        String replyTo = device.address(responseUri != null && !responseUri.isEmpty() ? responseUri
                : SipNetwork.userOf(message.getFrom()) + "@" + SipNetwork.domainOf(message.getFrom()));

        JsonObject response = new JsonObject();
        response.addProperty("type", type.substring(0, type.length() - "_req".length()) + "_resp");
        response.addProperty("version", 2);
        response.addProperty("id", request.get("id").getAsLong());
        int result = "introduction_req".equals(type) ? 0 : authorize(request, channel);
        if (result == 0) result = answer(type, request, channel, response);
        response.addProperty("result", result);
        send(from, replyTo, response);

        if (result == 0 && "call_device_req".equals(type)) {
            Contact contact = device.contactByCode(text(request, "topological_code"));
            device.calls().callBack(channel, contact != null ? contact.getName() : device.getName(),
                    text(request, "uri_to_call"), text(request, "topological_code"),
                    text(request, "call_type"));
        }
    }

    /** 0 when the token matches the channel's password and the channel number is the channel's. */
    private static int authorize(JsonObject request, DeviceChannel channel) {
        String token = text(request, "token");
        if (token == null || !request.has("ts")
                || !token.equals(sha1(request.get("ts").getAsLong() + "$" + channel.getAppPassword()))) {
            return 1;
        }
        return request.has("channel") && request.get("channel").getAsInt() == channel.getNumber() ? 0 : 2;
    }

    /** Fills the response to an authorised request and returns its result. */
    private int answer(String type, JsonObject request, DeviceChannel channel, JsonObject response) {
        switch (type) {
            case "introduction_req":
                response.addProperty("mac", device.getMac());
                response.addProperty("name", device.getName());
                response.add("missed_calls", missedCalls(channel));
                return 0;
            case "get_missed_calls_req":
                putMissedCalls(response, channel);
                return 0;
            case "get_missed_call_image_req":
                for (MissedCall call : channel.missedCalls) {
                    if (request.has("missed_call_ts") && call.getImage() != null
                            && call.getTs() == request.get("missed_call_ts").getAsLong()) {
                        response.addProperty("image", call.getImageBase64());
                        return 0;
                    }
                }
                return 6;
            case "get_alarms_req":
                putAlarms(response, channel);
                return 0;
            case "get_available_devices_req":
                JsonArray devices = new JsonArray();
                for (Contact contact : device.getContacts()) devices.add(contact.toJson());
                response.add("devices", devices);
                return 0;
            case "get_gateway_sip_address_req":
            case "service_verification_req":
                if (type.startsWith("get_gateway")) response.addProperty("alive", true);
                response.addProperty("sip_address", channel.getDeviceUser());
                response.addProperty("uid", device.getUid());
                response.addProperty("channel", channel.getNumber());
                return 0;
            case "call_device_req":
                String code = text(request, "topological_code");
                return code == null || code.isEmpty() || device.contactByCode(code) != null ? 0 : 12;
            case "cancel_call_req":
                return device.calls().cancelCallBacks(channel) ? 0 : 6;
            case "leave_maintenance_mode_req":
                device.leftMaintenanceMode();
                return 0;
            default:
                return 11;
        }
    }

    /** get_alarms_resp with the channel's alarms, unasked. */
    void pushAlarms(DeviceChannel channel) {
        JsonObject push = unsolicited("get_alarms_resp");
        putAlarms(push, channel);
        push(channel, push);
    }

    /** get_missed_calls_resp with the channel's missed calls, unasked. */
    void pushMissedCalls(DeviceChannel channel) {
        JsonObject push = unsolicited("get_missed_calls_resp");
        putMissedCalls(push, channel);
        push(channel, push);
    }

    /** call_me_service_state_resp: state 0, 1 or 2 (Wi-Fi off until wifiOnTs, epoch seconds). */
    void pushServiceState(DeviceChannel channel, int state, Long wifiOnTs) {
        JsonObject push = unsolicited("call_me_service_state_resp");
        push.addProperty("state", state);
        push.addProperty("ts", System.currentTimeMillis() / 1000L);
        push.addProperty("wifi_on_ts", wifiOnTs);
        push(channel, push);
    }

    /**
     * The legacy alarm text: "ALRM_name", the MAC, the device name, then one line per alarm time
     * (dd-MM-yyyy HH:mm:ss) of all the legacy alarms raised so far, this one included.
     */
    void pushLegacyAlarm(DeviceChannel channel, String alarmName) {
        legacyAlarmTimes.add(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
        StringBuilder text = new StringBuilder(alarmName.startsWith("ALRM_") ? alarmName : "ALRM_" + alarmName);
        text.append('\n').append(device.getMac()).append('\n').append(device.getName());
        for (String time : legacyAlarmTimes) text.append('\n').append(time);
        SipNetwork.get().sendMessage(new SipMessage(device.address(channel.getDeviceUser()),
                device.address(channel.getAppUser()), text.toString(), null));
    }

    private void putAlarms(JsonObject response, DeviceChannel channel) {
        response.addProperty("channel", channel.getNumber());
        response.addProperty("uid", device.getUid());
        JsonArray alarms = new JsonArray();
        for (Alarm alarm : channel.alarms) alarms.add(alarm.toJson());
        response.add("alarms", alarms);
    }

    private void putMissedCalls(JsonObject response, DeviceChannel channel) {
        response.addProperty("mac", device.getMac());
        response.addProperty("uid", device.getUid());
        response.addProperty("channel", channel.getNumber());
        response.addProperty("fw_version", device.getFirmwareVersion());
        response.add("missed_calls", missedCalls(channel));
        response.addProperty("snapshot_enabled", device.isSnapshotEnabled());
        MissedCall newest = null;
        for (MissedCall call : channel.missedCalls) {
            if (newest == null || call.getTs() >= newest.getTs()) newest = call;
        }
        if (device.isSnapshotEnabled() && newest != null && newest.getImage() != null) {
            response.addProperty("latest_image", newest.getImageBase64());
        }
    }

    private static JsonArray missedCalls(DeviceChannel channel) {
        JsonArray calls = new JsonArray();
        for (MissedCall call : channel.missedCalls) calls.add(call.toJson());
        return calls;
    }

    private static JsonObject unsolicited(String type) {
        JsonObject push = new JsonObject();
        push.addProperty("type", type);
        push.addProperty("version", 2);
        push.addProperty("id", System.currentTimeMillis());
        push.addProperty("result", 0);
        return push;
    }

    private void push(DeviceChannel channel, JsonObject message) {
        send(device.address(channel.getDeviceUser()), device.address(channel.getAppUser()), message);
    }

    /** Nulls are left out, as the app's own JSON does. False when nobody is registered at to. */
    private static boolean send(String from, String to, JsonObject message) {
        return SipNetwork.get().sendMessage(new SipMessage(from, to, GSON.toJson(message), null));
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
