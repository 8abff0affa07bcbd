// Stand-in for the intercom device: the device on the far side of the SIP network, as tests create and drive it.
package standin.device;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import standin.sip.SipCall;
import standin.sip.SipMessage;
import standin.sip.SipNetwork;
import standin.sip.SipPeer;

/**
 * An intercom (door panel gateway) on the in-memory {@link SipNetwork}. It has a model, a UID, a
 * MAC address ("AA:BB:CC:DD:EE:FF"), a name, a firmware version and one or more
 * {@link DeviceChannel}s, each with the device's SIP account and the app's account for that channel,
 * all on one SIP domain (the app's SIP server). After {@link #start()} it is registered on the
 * network and:
 * <ul>
 * <li>answers the app's SIP MESSAGE requests ({@code X_req} with {@code X_resp}, same id, token
 * checked against the channel's app password) from its own state: alarms, missed calls with
 * snapshots, contacts, maintenance mode; after a {@code call_device_req} it calls back
 * the account the request names;</li>
 * <li>answers the app's calls (auto-insertion, JSON subject, plain) and acts on their DTMF:
 * '1' door, '2' gate, '3' next camera, '4' open audio;</li>
 * <li>on request of the test: rings a channel, raises alarms, records and pushes missed calls,
 * pushes its service state or a legacy "ALRM_" alarm, hangs up.</li>
 * </ul>
 * Its configuration socket is {@link #configServer()}, started separately. Everything the device
 * saw can be read back. Network callbacks arrive on the thread of the party that acted (the app's
 * main thread); the device answers at once, on that thread.
 */
public final class IntercomDevice implements SipPeer {

    private final String model;
    private final String uid;
    private final String mac;
    private final String name;
    private final String domain;
    private final List<DeviceChannel> channels = new ArrayList<>();
    private final List<Contact> contacts = new ArrayList<>();
    private final String firmwareVersion;
    private final DeviceCalls calls = new DeviceCalls(this);
    private final DeviceMessages messages = new DeviceMessages(this);
    private final DeviceConfigServer configServer;
    private boolean snapshotEnabled = true;
    private boolean maintenanceMode = true;

    /**
     * @param model e.g. "1760/31"
     * @param mac "AA:BB:CC:DD:EE:FF", as the app's services hold it
     * @param domain the SIP domain of all accounts: the app's SIP server, e.g. "127.0.0.1"
     */
    public IntercomDevice(String model, String uid, String mac, String name, String firmwareVersion,
                          String domain) {
        this.model = model;
        this.uid = uid;
        this.mac = mac;
        this.name = name;
        this.domain = domain;
        this.firmwareVersion = firmwareVersion;
        this.configServer = new DeviceConfigServer(this);
    }

    // ---- set-up ---------------------------------------------------------------------------------

    /** Adds a channel (before {@link #start()}); returns this. */
    public synchronized IntercomDevice channel(DeviceChannel channel) {
        channels.add(channel);
        return this;
    }

    /** Adds a device of the installation (door panel, camera, intercom); returns this. */
    public synchronized IntercomDevice contact(Contact contact) {
        contacts.add(contact);
        return this;
    }

    /**
     * Registers every account of every channel. Returns false when the registrar refused one
     * (wrong password for a known account); the others stay registered.
     */
    public synchronized boolean start() {
        boolean all = true;
        for (DeviceChannel channel : channels) {
            all &= SipNetwork.get().register(channel.getDeviceUser(), domain, channel.getDevicePassword(), this);
            if (channel.getControlUser() != null) {
                all &= SipNetwork.get().register(channel.getControlUser(), domain, channel.getControlPassword(), this);
            }
        }
        return all;
    }

    /** Ends its calls, stops the configuration socket, unregisters. */
    public synchronized void stop() {
        calls.hangUpAll();
        configServer.stop();
        for (DeviceChannel channel : channels) {
            SipNetwork.get().unregister(channel.getDeviceUser(), domain, this);
            if (channel.getControlUser() != null) {
                SipNetwork.get().unregister(channel.getControlUser(), domain, this);
            }
        }
    }

    // ---- actions --------------------------------------------------------------------------------

    /**
     * Someone rings at the door panel: the device calls the channel's app account, From
     * {@code "callerName" <sip:deviceUser@domain>}, To {@code sip:appUser@domain}, with video.
     * If the call ends unanswered it becomes a missed call of the channel (with a snapshot).
     * Returns null when the app account is not registered.
     */
    public synchronized DeviceCall ring(int channel, String callerName) {
        return calls.ring(requireChannel(channel), callerName);
    }

    /**
     * Raises an alarm on a channel: stamps it with the current time unless it has one, keeps it,
     * and pushes all the channel's alarms to the app ({@code get_alarms_resp}, fresh id).
     */
    public synchronized Alarm pushAlarm(int channel, Alarm alarm) {
        DeviceChannel ch = requireChannel(channel);
        if (alarm.getTs() == 0) alarm.ts(System.currentTimeMillis() / 1000L);
        ch.alarms.add(alarm);
        messages.pushAlarms(ch);
        return alarm;
    }

    /**
     * Records a missed call now (with a snapshot when snapshots are on) and pushes all the
     * channel's missed calls to the app ({@code get_missed_calls_resp}, fresh id).
     *
     * @param callType e.g. "calling_station" or "intercom"
     */
    public synchronized MissedCall pushMissedCall(int channel, String caller, String callType) {
        long ts = System.currentTimeMillis() / 1000L;
        return pushMissedCall(channel, new MissedCall(ts, caller, callType,
                snapshotEnabled ? MissedCall.snapshot(ts) : null));
    }

    /** Records the given missed call and pushes all the channel's missed calls to the app. */
    public synchronized MissedCall pushMissedCall(int channel, MissedCall call) {
        DeviceChannel ch = requireChannel(channel);
        ch.missedCalls.add(call);
        messages.pushMissedCalls(ch);
        return call;
    }

    /**
     * Pushes {@code call_me_service_state_resp}: state 0 (unregistered), 1 (active) or 2 (Wi-Fi off
     * until wifiOnTs, epoch seconds; null for the other states).
     */
    public synchronized void pushServiceState(int channel, int state, Long wifiOnTs) {
        messages.pushServiceState(requireChannel(channel), state, wifiOnTs);
    }

    /**
     * Sends the legacy alarm text to the channel's app account: "ALRM_" + the configured alarm
     * name (the configuration's "alarm", else the device name), the MAC, the device name, and the
     * times of all legacy alarms so far, this one included.
     */
    public synchronized void pushLegacyAlarm(int channel) {
        String alarm = configServer.get("alarm");
        messages.pushLegacyAlarm(requireChannel(channel), alarm != null ? alarm : name);
    }

    // ---- observations ---------------------------------------------------------------------------

    public String getModel() {
        return model;
    }

    public String getUid() {
        return uid;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** The configuration socket and the configuration it holds. */
    public DeviceConfigServer configServer() {
        return configServer;
    }

    /** Every call, both ways, oldest first. */
    public synchronized List<DeviceCall> getCalls() {
        return calls.all();
    }

    /** The newest call, or null. */
    public synchronized DeviceCall getLastCall() {
        List<DeviceCall> all = calls.all();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** How many times the app opened the door (DTMF '1'). */
    public synchronized int getDoorOpenings() {
        return calls.doorOpenings();
    }

    /** How many times the app opened the gate (DTMF '2'). */
    public synchronized int getGateOpenings() {
        return calls.gateOpenings();
    }

    /** The index of the camera shown, among the calling_station contacts; '3' moves it on. */
    public synchronized int getCurrentCamera() {
        return calls.camera();
    }

    /** The JSON messages received from the app, oldest first. */
    public synchronized List<JsonObject> getMessagesReceived() {
        return messages.received();
    }

    /** The JSON messages of one type ("get_alarms_req", ...) received, oldest first. */
    public synchronized List<JsonObject> getMessagesReceived(String type) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject message : messages.received()) {
            if (message.has("type") && type.equals(message.get("type").getAsString())) found.add(message);
        }
        return found;
    }

    public synchronized boolean isInMaintenanceMode() {
        return maintenanceMode;
    }

    public synchronized boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    /** The channel's alarms, oldest first. */
    public synchronized List<Alarm> getAlarms(int channel) {
        return new ArrayList<>(requireChannel(channel).alarms);
    }

    /** The channel's missed calls, oldest first. */
    public synchronized List<MissedCall> getMissedCalls(int channel) {
        return new ArrayList<>(requireChannel(channel).missedCalls);
    }

    /** The devices of the installation, as added. */
    public synchronized List<Contact> getContacts() {
        return new ArrayList<>(contacts);
    }

    // ---- network --------------------------------------------------------------------------------

    @Override
    public synchronized void onInvite(SipCall call) {
        calls.onInvite(call);
    }

    @Override
    public synchronized void onCallAccepted(SipCall call) {
        // the DeviceCall reads the answer from the SipCall
    }

    @Override
    public synchronized void onCallEnded(SipCall call, String reason) {
        calls.onCallEnded(call, reason);
    }

    @Override
    public synchronized void onDtmf(SipCall call, char digit) {
        calls.onDtmf(call, digit);
    }

    @Override
    public synchronized void onMessage(SipMessage message) {
        messages.onMessage(message);
    }

    // ---- for the device's parts -----------------------------------------------------------------

    DeviceCalls calls() {
        return calls;
    }

    synchronized boolean answer(DeviceCall call) {
        return calls.answer(call);
    }

    synchronized boolean decline(DeviceCall call) {
        return calls.decline(call);
    }

    synchronized boolean hangUp(DeviceCall call) {
        return calls.hangUp(call);
    }

    synchronized void leftMaintenanceMode() {
        maintenanceMode = false;
    }

    /** Number of calling_station contacts, at least the device's own camera. */
    synchronized int cameraCount() {
        int cameras = 0;
        for (Contact contact : contacts) {
            if ("calling_station".equals(contact.getCallType())) cameras++;
        }
        return Math.max(1, cameras);
    }

    synchronized Contact contactByCode(String topologicalCode) {
        for (Contact contact : contacts) {
            if (topologicalCode != null && topologicalCode.equals(contact.getTopologicalCode())) return contact;
        }
        return null;
    }

    synchronized DeviceChannel channel(int number) {
        for (DeviceChannel channel : channels) {
            if (channel.getNumber() == number) return channel;
        }
        return null;
    }

    /** The channel one of whose device accounts is user, or null. */
    synchronized DeviceChannel channelOf(String user) {
        for (DeviceChannel channel : channels) {
            if (channel.owns(user)) return channel;
        }
        return null;
    }

    synchronized DeviceChannel firstChannel() {
        return channels.get(0);
    }

    /**
     * A SIP URI for a bare user (completed with the domain), a user@host, or an address with or
     * without a display name.
     */
    String address(String userOrUri) {
        String user = SipNetwork.userOf(userOrUri);
        String host = SipNetwork.domainOf(userOrUri);
        return "sip:" + user + "@" + (host != null ? host : domain);
    }

    private DeviceChannel requireChannel(int number) {
        DeviceChannel channel = channel(number);
        if (channel == null) throw new IllegalArgumentException("No channel " + number);
        return channel;
    }
}
