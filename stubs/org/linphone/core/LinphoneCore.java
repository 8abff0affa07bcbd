// Stand-in for the SIP engine: the core (accounts, registration, calls, chat) on the in-memory SipNetwork.
package org.linphone.core;

import org.linphone.mediastream.Factory;
import org.linphone.mediastream.MediastreamerAndroidContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.sip.SipCall;
import standin.sip.SipMessage;
import standin.sip.SipNetwork;
import standin.sip.SipPeer;

/**
 * Every listener callback and message state change is queued and delivered only from inside
 * iterate(), on the thread calling it. What the core decides itself (accept, decline, terminate,
 * invite) changes the objects' state at once; what comes from the network (registrar answers,
 * INVITEs, MESSAGEs, the other side's answer or hang-up) is handled inside iterate(). Media, video
 * and audio settings are kept or ignored: this engine carries no media.
 */
public class LinphoneCore {

    /**
     * Only GlobalOn exists and is reported here; liblinphone also reports the startup and
     * configuring states before it and the shutdown and off states on destroy.
     */
    public enum GlobalState {
        GlobalOn
    }

    public enum RegistrationState {
        RegistrationNone,
        RegistrationProgress,
        RegistrationOk,
        RegistrationCleared,
        RegistrationFailed
    }

    /**
     * No SendOnly value here, unlike liblinphone's media directions.
     */
    public enum MediaDirection {
        Inactive,
        RecvOnly,
        SendRecv
    }

    public enum TunnelMode {
        disable,
        enable,
        auto
    }

    /** Only a parameter type of listener callbacks; this engine never produces one. */
    public enum EcCalibratorStatus {
    }

    /** Only a parameter type of listener callbacks; this engine never produces one. */
    public enum RemoteProvisioningState {
    }

    /** Only a parameter type of listener callbacks; this engine never produces one. */
    public enum AuthMethod {
    }

    /** Only a parameter type of listener callbacks; this engine never produces one. */
    public enum LogCollectionUploadState {
    }

    private final List<LinphoneCoreListener> listeners = new ArrayList<>();
    /** Work for the next iterate(); the only state touched by other threads. */
    private final List<Runnable> pending = new ArrayList<>();
    private final Endpoint endpoint = new Endpoint();
    private final LpConfig config;
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final Map<String, LinphoneChatRoom> chatRooms = new HashMap<>();
    private final PresenceModel presenceModel = new PresenceModel();
    private final Factory msFactory = new Factory();
    private LinphoneNatPolicy natPolicy = new LinphoneNatPolicy();
    private LinphoneProxyConfig defaultProxyConfig;
    /** The call placed or answered last, while it lasts. */
    private LinphoneCall currentCall;
    private boolean networkReachable = true;
    private boolean keepAliveEnabled = true;
    private int maxCalls;
    private boolean videoCapture;
    private boolean videoDisplay;
    private boolean micMuted;
    private boolean echoCancellation = true;
    private String userAgent;
    private volatile boolean destroyed;

    LinphoneCore(LinphoneCoreListener listener, LpConfig config) {
        this.config = config;
        if (listener != null) listeners.add(listener);
        maxCalls = config.getInt("sip", "max_calls", 5);
        fire(l -> l.globalState(this, GlobalState.GlobalOn, "Ready"));
    }

    // ---- event pump -------------------------------------------------------------------------

    /**
     * Runs the work queued before this call; work it queues waits for the next call. A listener's
     * exception propagates; the work after it stays queued.
     */
    public void iterate() {
        List<Runnable> batch;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        int next = 0;
        try {
            while (next < batch.size() && !destroyed) {
                batch.get(next++).run();
            }
        } finally {
            if (next < batch.size() && !destroyed) {
                synchronized (pending) {
                    pending.addAll(0, batch.subList(next, batch.size()));
                }
            }
        }
    }

    private void post(Runnable work) {
        if (destroyed) return;
        synchronized (pending) {
            pending.add(work);
        }
    }

    /** Queues a callback to every listener registered when it is delivered. */
    private void fire(Consumer<LinphoneCoreListener> callback) {
        post(() -> {
            for (LinphoneCoreListener l : new ArrayList<>(listeners)) {
                callback.accept(l);
            }
        });
    }

    public void addListener(LinphoneCoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListener listener) {
        listeners.remove(listener);
    }

    /** Ends the calls and registrations on the network, saves the config, and stops for good. */
    public void destroy() {
        if (destroyed) return;
        for (LinphoneCall call : calls) {
            if (call.sipCall != null) call.sipCall.terminate(endpoint);
        }
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            SipNetwork.get().unregister(cfg.getAddress().getUserName(), cfg.getAddress().getDomain(),
                    endpoint);
        }
        destroyed = true;
        synchronized (pending) {
            pending.clear();
        }
        config.sync();
    }

    public LpConfig getConfig() {
        return config;
    }

    // ---- accounts and registration ----------------------------------------------------------

    /** identity e.g. sip:user@domain; proxy and route name the server, which the network does not need. */
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route,
                                                 boolean enableRegister) throws LinphoneCoreException {
        return new LinphoneProxyConfig(LinphoneCoreFactory.instance().createLinphoneAddress(identity),
                enableRegister);
    }

    /** Appends cfg to the list and registers it when it has register enabled. */
    public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (proxyConfigs.contains(cfg)) return;
        proxyConfigs.add(cfg);
        cfg.core = this;
        cfg.clearChanges();
        if (cfg.registerEnabled()) register(cfg);
    }

    /** Replaces an auth info with the same username, realm and domain. */
    public void addAuthInfo(LinphoneAuthInfo info) {
        for (LinphoneAuthInfo old : new ArrayList<>(authInfos)) {
            if (old.username.equals(info.username) && same(old.realm, info.realm)
                    && same(old.domain, info.domain)) {
                authInfos.remove(old);
            }
        }
        authInfos.add(info);
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /** null is accepted: no default. */
    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    /** A registered config is unregistered (RegistrationCleared); the default is reset if it was cfg. */
    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        if (!proxyConfigs.remove(cfg)) return;
        unregister(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
        cfg.core = null;
        if (defaultProxyConfig == cfg) defaultProxyConfig = null;
    }

    public void clearProxyConfigs() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            removeProxyConfig(cfg);
        }
    }

    public void clearAuthInfos() {
        authInfos.clear();
    }

    /** REGISTERs again every config that has register enabled. */
    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            if (cfg.registerEnabled()) register(cfg);
        }
    }

    /** null realm or domain, here or in an auth info, matches any. */
    public LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
        for (LinphoneAuthInfo info : authInfos) {
            if (info.username.equals(username) && matches(info.realm, realm)
                    && matches(info.domain, domain)) {
                return info;
            }
        }
        return null;
    }

    /** Called by LinphoneProxyConfig.done() after a change. */
    void proxyConfigChanged(LinphoneProxyConfig cfg) {
        if (cfg.registerEnabled()) {
            register(cfg);
        } else {
            unregister(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
        }
    }

    /**
     * RegistrationProgress now; the registrar's answer is handled in the next iterate():
     * RegistrationOk ("OK") with a matching auth info the network accepts, else RegistrationFailed
     * ("Forbidden" for a refused password, "Unauthorized" without credentials). Nothing while the
     * network is unreachable.
     */
    private void register(final LinphoneProxyConfig cfg) {
        if (!networkReachable) return;
        final int attempt = ++cfg.registerAttempt;
        setRegistrationState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
        post(() -> {
            if (cfg.registerAttempt != attempt || cfg.core != this) return;
            String user = cfg.getAddress().getUserName();
            String domain = cfg.getAddress().getDomain();
            // No credentials are asked of the listeners here before failing, unlike liblinphone;
            // the binding also never expires, so no refresh REGISTER is ever sent.
            LinphoneAuthInfo auth = findAuthInfo(user, domain, domain);
            if (auth == null) {
                setRegistrationState(cfg, RegistrationState.RegistrationFailed, "Unauthorized");
            } else if (!SipNetwork.get().register(user, domain, auth.password, endpoint)) {
                setRegistrationState(cfg, RegistrationState.RegistrationFailed, "Forbidden");
            } else {
                setRegistrationState(cfg, RegistrationState.RegistrationOk, "OK");
            }
        });
    }

    /** Drops the binding and any pending answer; reports state unless the config was idle. */
    private void unregister(LinphoneProxyConfig cfg, RegistrationState state, String reason) {
        cfg.registerAttempt++;
        if (cfg.state == RegistrationState.RegistrationOk) {
            SipNetwork.get().unregister(cfg.getAddress().getUserName(), cfg.getAddress().getDomain(),
                    endpoint);
        }
        if (cfg.state != RegistrationState.RegistrationNone && cfg.state != state) {
            setRegistrationState(cfg, state, reason);
        }
    }

    private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state,
                                      String reason) {
        cfg.state = state;
        LinphoneCoreFactory.instance().log(4, "Registration of " + cfg.getIdentity() + ": " + state
                + " (" + reason + ")");
        fire(l -> l.registrationState(this, cfg, state, reason));
    }

    // ---- network and keep-alive ---------------------------------------------------------------

    /**
     * false drops every registration (RegistrationNone); true registers the enabled configs again.
     * Setting the current value does nothing.
     */
    public void setNetworkReachable(boolean reachable) {
        if (reachable == networkReachable) return;
        networkReachable = reachable;
        fire(l -> l.networkReachableChanged(this, reachable));
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            if (!cfg.registerEnabled()) continue;
            if (reachable) {
                register(cfg);
            } else {
                unregister(cfg, RegistrationState.RegistrationNone,
                        "Registration impossible (network down)");
            }
        }
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /**
     * Only stored; nothing sends keep-alive packets here, unlike liblinphone.
     */
    public void enableKeepAlive(boolean enable) {
        keepAliveEnabled = enable;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    // ---- addresses and chat ---------------------------------------------------------------------

    /** A bare user name gets the default proxy config's domain. */
    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        String user = url != null ? SipNetwork.userOf(url) : null;
        String domain = url != null ? SipNetwork.domainOf(url) : null;
        if (domain == null && defaultProxyConfig != null) {
            domain = defaultProxyConfig.getAddress().getDomain();
        }
        if (user == null || domain == null) {
            throw new LinphoneCoreException("Cannot interpret " + url);
        }
        return new LinphoneAddress(SipNetwork.displayNameOf(url), user, domain);
    }

    /** The room of the address interpretUrl gives, or null when it cannot be interpreted. */
    public LinphoneChatRoom getOrCreateChatRoom(String to) {
        try {
            return chatRoom(interpretUrl(to));
        } catch (LinphoneCoreException e) {
            return null;
        }
    }

    private LinphoneChatRoom chatRoom(LinphoneAddress peer) {
        String key = peer.asStringUriOnly();
        LinphoneChatRoom room = chatRooms.get(key);
        if (room == null) {
            room = new LinphoneChatRoom(this, new LinphoneAddress(null, peer.getUserName(),
                    peer.getDomain()));
            chatRooms.put(key, room);
        }
        return room;
    }

    /**
     * InProgress now; in the next iterate() the MESSAGE goes out from the default proxy config's
     * identity: Delivered when someone is registered at the room's address, else NotDelivered.
     */
    void sendChatMessage(LinphoneChatMessage message) {
        final LinphoneProxyConfig from = defaultProxyConfig;
        setMessageState(message, LinphoneChatMessage.State.InProgress);
        post(() -> {
            boolean delivered = false;
            // Without a default proxy config the message fails here; liblinphone would still send
            // it from the primary contact.
            if (networkReachable && from != null) {
                message.from = from.getAddress();
                SipMessage sipMessage = new SipMessage(message.from.asString(),
                        message.getTo().asStringUriOnly(), message.getText(), null);
                message.headers = sipMessage.getHeaders();
                delivered = SipNetwork.get().sendMessage(endpoint, sipMessage);
            }
            setMessageState(message, delivered ? LinphoneChatMessage.State.Delivered
                    : LinphoneChatMessage.State.NotDelivered);
        });
    }

    private void setMessageState(LinphoneChatMessage message, LinphoneChatMessage.State state) {
        message.state = state;
        post(() -> {
            if (message.listener != null) {
                message.listener.onLinphoneChatMessageStateChanged(message, state);
            }
        });
    }

    private void messageArrived(SipMessage sipMessage, long time) {
        LinphoneAddress from = LinphoneAddress.parse(sipMessage.getFrom());
        LinphoneAddress to = LinphoneAddress.parse(sipMessage.getTo());
        if (from == null) return;
        LinphoneChatRoom room = chatRoom(from);
        LinphoneChatMessage message = new LinphoneChatMessage(sipMessage.getText(), from, to,
                sipMessage.getHeaders(), time);
        fire(l -> l.messageReceived(this, room, message));
    }

    // ---- calls ----------------------------------------------------------------------------------

    /** Fresh params, or a copy of call's current params. */
    public LinphoneCallParams createCallParams(LinphoneCall call) {
        return call != null ? call.getCurrentParamsCopy() : new LinphoneCallParams();
    }

    /**
     * OutgoingInit and OutgoingProgress now. In the next iterate() the INVITE goes out from the
     * default proxy config's identity with params' custom headers and the User-Agent: OutgoingRinging
     * when someone is registered at to, else Error ("Not Found") and CallReleased. The answer then
     * gives Connected and StreamsRunning.
     */
    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params)
            throws LinphoneCoreException {
        if (calls.size() >= maxCalls) {
            throw new LinphoneCoreException("Maximum amount of simultaneous calls reached");
        }
        final LinphoneCall call = new LinphoneCall(false, to.copy(), params.copy(),
                new LinphoneCallParams(), null, null);
        final LinphoneProxyConfig from = defaultProxyConfig;
        calls.add(call);
        currentCall = call;
        setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        setCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
        post(() -> {
            if (!calls.contains(call)) return;
            SipCall sipCall = null;
            // Without a default proxy config the call fails here; liblinphone would send the
            // INVITE directly to the callee's domain.
            if (networkReachable && from != null) {
                Map<String, String> headers = new HashMap<>(call.currentParams.getCustomHeaders());
                if (userAgent != null) headers.put("User-Agent", userAgent);
                sipCall = SipNetwork.get().invite(endpoint, from.getAddress().asString(),
                        call.getRemoteAddress().asStringUriOnly(), headers,
                        call.currentParams.getVideoEnabled());
            }
            if (sipCall == null) {
                endCall(call, LinphoneCall.State.Error, "Not Found");
                return;
            }
            call.sipCall = sipCall;
            if (call.state == LinphoneCall.State.OutgoingProgress) {
                setCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
            }
        });
        return call;
    }

    /** An INVITE beyond max calls is refused with 486 Busy Here and never reported. */
    private void inviteArrived(SipCall sipCall) {
        if (calls.size() >= maxCalls) {
            sipCall.decline(SipCall.BUSY_HERE);
            return;
        }
        LinphoneAddress from = LinphoneAddress.parse(sipCall.getFrom());
        LinphoneCallParams remote = new LinphoneCallParams();
        for (Map.Entry<String, String> header : sipCall.getHeaders().entrySet()) {
            remote.addCustomHeader(header.getKey(), header.getValue());
        }
        remote.setVideoEnabled(sipCall.isVideoOffered());
        LinphoneCallParams current = new LinphoneCallParams();
        current.setVideoEnabled(sipCall.isVideoOffered());
        current.setVideoDirection(!sipCall.isVideoOffered() ? MediaDirection.Inactive
                : videoCapture ? MediaDirection.SendRecv : MediaDirection.RecvOnly);
        LinphoneCall call = new LinphoneCall(true, from, current, remote,
                sipCall.getHeader("User-Agent"), sipCall);
        calls.add(call);
        setCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        acceptCallWithParams(call, null);
    }

    /** Answers a ringing incoming call: Connected, StreamsRunning; params (may be null) become current. */
    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params)
            throws LinphoneCoreException {
        if (!isRinging(call) || call.sipCall.isEnded()) {
            throw new LinphoneCoreException("No ringing call to accept");
        }
        if (params != null) call.currentParams = params.copy();
        currentCall = call;
        setCallState(call, LinphoneCall.State.Connected, "Connected");
        setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
        call.sipCall.accept();
    }

    /** Early media for a ringing incoming call: CallIncomingEarlyMedia. */
    public boolean acceptEarlyMedia(LinphoneCall call) {
        if (call == null || !calls.contains(call)
                || call.state != LinphoneCall.State.IncomingReceived) {
            return false;
        }
        setCallState(call, LinphoneCall.State.CallIncomingEarlyMedia, "Incoming call early media");
        return true;
    }

    /** Refuses a ringing incoming call with reason's SIP phrase: CallEnd, CallReleased. */
    public void declineCall(LinphoneCall call, Reason reason) {
        if (!isRinging(call)) return;
        call.sipCall.decline(reason.phrase);
        endCall(call, LinphoneCall.State.CallEnd, "Call declined");
    }

    /**
     * Ends every call (a ringing incoming one is declined, an unanswered outgoing one cancelled, an
     * answered one hung up): CallEnd, CallReleased.
     */
    public void terminateAllCalls() {
        for (LinphoneCall call : getCalls()) {
            if (isRinging(call)) {
                call.sipCall.decline(SipCall.DECLINE);
            } else if (call.sipCall != null) {
                call.sipCall.terminate(endpoint);
            }
            endCall(call, LinphoneCall.State.CallEnd, "Call terminated");
        }
    }

    /** Re-INVITE of a running call, with params (null: the current ones): CallUpdating, StreamsRunning. */
    public int updateCall(LinphoneCall call, LinphoneCallParams params) {
        if (call == null || !calls.contains(call) || call.state != LinphoneCall.State.StreamsRunning) {
            return -1;
        }
        // Only local states change here: no re-INVITE reaches the other side, unlike liblinphone,
        // which renegotiates with the remote.
        if (params != null) call.currentParams = params.copy();
        setCallState(call, LinphoneCall.State.CallUpdating, "Updating call");
        setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
        return 0;
    }

    /** Only allowed in CallUpdatedByRemote, a state this engine's network never causes. */
    public void deferCallUpdate(LinphoneCall call) throws LinphoneCoreException {
        // Even in CallUpdatedByRemote nothing is deferred here; liblinphone would hold its answer
        // to the remote update until the application responds.
        if (call == null || call.state != LinphoneCall.State.CallUpdatedByRemote) {
            throw new LinphoneCoreException("Call update can only be deferred in CallUpdatedByRemote");
        }
    }

    /** The call placed or answered last while it lasts, else the only call, else null. */
    public LinphoneCall getCurrentCall() {
        if (currentCall != null) return currentCall;
        return calls.size() == 1 ? calls.get(0) : null;
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** To the other side of the current call, once answered. */
    public void sendDtmf(char number) {
        LinphoneCall call = getCurrentCall();
        if (call != null && call.sipCall != null) {
            call.sipCall.sendDtmf(endpoint, number);
        }
    }

    /** Calls beyond this number are refused: INVITEs with 486, invites with an exception. */
    public void setMaxCalls(int max) {
        maxCalls = max;
    }

    /**
     * Always false: no conferences exist here, unlike liblinphone.
     */
    public boolean isInConference() {
        return false;
    }

    private boolean isRinging(LinphoneCall call) {
        return call != null && calls.contains(call) && call.incoming
                && (call.state == LinphoneCall.State.IncomingReceived
                || call.state == LinphoneCall.State.CallIncomingEarlyMedia);
    }

    private void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        LinphoneCoreFactory.instance().log(4, "Call to/from " + call.getRemoteAddress().asString()
                + ": " + state + " (" + message + ")");
        fire(l -> l.callState(this, call, state, message));
    }

    /** Removes the call, then reports state (CallEnd or Error) and CallReleased. */
    private void endCall(LinphoneCall call, LinphoneCall.State state, String message) {
        calls.remove(call);
        if (currentCall == call) currentCall = null;
        setCallState(call, state, message);
        setCallState(call, LinphoneCall.State.CallReleased, "Call released");
    }

    private LinphoneCall findCall(SipCall sipCall) {
        for (LinphoneCall call : calls) {
            if (call.sipCall == sipCall) return call;
        }
        return null;
    }

    // ---- media and other settings (no media in this engine) ----------------------------------------

    public LinphoneNatPolicy getNatPolicy() {
        return natPolicy;
    }

    public void setNatPolicy(LinphoneNatPolicy policy) {
        natPolicy = policy;
    }

    public String getStunServer() {
        return natPolicy.getStunServer();
    }

    public PresenceModel getPresenceModel() {
        return presenceModel;
    }

    /** capture: send video (incoming video offers are answered SendRecv, else RecvOnly). */
    public void enableVideo(boolean capture, boolean display) {
        videoCapture = capture;
        videoDisplay = display;
    }

    /**
     * Fixed true here; liblinphone reports whether it was built with video support.
     */
    public boolean isVideoSupported() {
        return true;
    }

    public boolean isVideoEnabled() {
        return videoCapture || videoDisplay;
    }

    public boolean getVideoAutoInitiatePolicy() {
        return config.getBool("video", "automatically_initiate", false);
    }

    public boolean getVideoAutoAcceptPolicy() {
        return config.getBool("video", "automatically_accept", false);
    }

    /**
     * Ignored here; liblinphone draws remote video in this window.
     */
    public void setVideoWindow(Object window) {
    }

    /**
     * Ignored here; liblinphone switches to the camera with this index.
     */
    public void setVideoDevice(int id) {
    }

    /**
     * Ignored here; liblinphone routes call audio to the loudspeaker.
     */
    public void enableSpeaker(boolean enable) {
    }

    /**
     * Only stored: no audio is sent here, unlike liblinphone, which silences the sent audio.
     */
    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    /**
     * Only stored; no echo canceller runs here, unlike liblinphone.
     */
    public void enableEchoCancellation(boolean enable) {
        echoCancellation = enable;
    }

    public boolean isEchoCancellationEnabled() {
        return echoCancellation;
    }

    /** No audio to calibrate: the listener gets nothing. */
    public void startEchoCalibration(LinphoneCoreListener listener) throws LinphoneCoreException {
    }

    public void setContext(Object context) {
        MediastreamerAndroidContext.setContext(context);
    }

    /** Sent as "name/version" in the User-Agent header of INVITEs. */
    public void setUserAgent(String name, String version) {
        // REGISTER and MESSAGE requests here carry no User-Agent, unlike liblinphone, which sends
        // it on all its requests.
        userAgent = name + "/" + version;
    }

    /**
     * Ignored here; liblinphone plays this sound file for incoming calls.
     */
    public void setRing(String path) {
    }

    /**
     * Ignored here; liblinphone checks TLS server certificates against this file.
     */
    public void setRootCA(String path) {
    }

    public void setCpuCount(int count) {
    }

    /**
     * Ignored here; liblinphone stores ZRTP shared secrets in this file.
     */
    public void setZrtpSecretsCache(String file) {
    }

    /**
     * Ignored here; liblinphone binds audio RTP to this port.
     */
    public void setAudioPort(int port) {
    }

    /**
     * Ignored here; liblinphone binds video RTP to this port.
     */
    public void setVideoPort(int port) {
    }

    /**
     * Ignored here; liblinphone uploads file transfers to this server.
     */
    public void setFileTransferServer(String serverUrl) {
    }

    /** The in-memory network resolves no names. */
    public void setDnsServers(String[] servers) {
    }

    /** Nothing to migrate: 0. */
    public int migrateToMultiTransport() {
        return 0;
    }

    public Factory getMSFactory() {
        return msFactory;
    }

    /**
     * Always false here; liblinphone reports whether tunnel support was built in.
     */
    public boolean isTunnelAvailable() {
        return false;
    }

    /**
     * Ignored here, with no tunnel to configure, unlike liblinphone.
     */
    public void tunnelSetMode(TunnelMode mode) {
    }

    private static boolean matches(String a, String b) {
        return a == null || b == null || a.equalsIgnoreCase(b);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** This core on the network; network events are queued for iterate(). */
    private class Endpoint implements SipPeer {

        @Override
        public void onInvite(SipCall call) {
            post(() -> inviteArrived(call));
        }

        @Override
        public void onCallAccepted(SipCall sipCall) {
            post(() -> {
                LinphoneCall call = findCall(sipCall);
                if (call == null) return;
                setCallState(call, LinphoneCall.State.Connected, "Connected");
                setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
            });
        }

        @Override
        public void onCallEnded(SipCall sipCall, String reason) {
            post(() -> {
                LinphoneCall call = findCall(sipCall);
                if (call == null) return;
                if (call.incoming || sipCall.isAccepted()) {
                    endCall(call, LinphoneCall.State.CallEnd, "Call terminated");
                } else if (SipCall.DECLINE.equals(reason)) {
                    endCall(call, LinphoneCall.State.CallEnd, "Call declined");
                } else {
                    endCall(call, LinphoneCall.State.Error, reason);
                }
            });
        }

        @Override
        public void onDtmf(SipCall sipCall, char digit) {
            post(() -> {
                LinphoneCall call = findCall(sipCall);
                if (call != null) fire(l -> l.dtmfReceived(LinphoneCore.this, call, digit));
            });
        }

        @Override
        public void onMessage(SipMessage message) {
            long time = System.currentTimeMillis();
            post(() -> messageArrived(message, time));
        }
    }
}
