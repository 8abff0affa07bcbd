/*
 * Manages SIP calls through the Linphone core as a single shared instance. It places outgoing
 * calls in two ways: as direct invites (performCall, then inviteAddress), or as request messages
 * sent through UCFMessageManager, after which the remote device is expected to call back. It
 * answers, declines and ends calls, and derives caller names and call kinds from SIP headers and
 * the configured services. It also reacts to core call states, request results and regular
 * phone-call events. The request, camera-cycling and open-audio flags are shared by all of these
 * paths, and listeners learn of each change through ICallChangedListener.
 */
package it.norbero.callforwarding_sdk;

import android.content.Context;

import it.norbero.callforwarding_sdk.core.CallQuality;
import it.norbero.callforwarding_sdk.core.CallStatus;
import it.norbero.callforwarding_sdk.core.ECallQuality;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.interfaces.ICallChangedListener;
import it.norbero.callforwarding_sdk.interfaces.IListenerBase;
import it.norbero.callforwarding_sdk.interfaces.IPhoneCallChangedListener;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFPersonalSipData;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.sipsubject.UCFSipSubjectContact;
import it.norbero.callforwarding_sdk.sipsubject.UCFSipSubjectEmergencyCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.Reason;
import org.linphone.mediastream.Version;

/**
 * Receives device request results from UCFMessageManager and regular phone-call events from
 * UCFPhoneCallManager; the constructor registers it with both.
 */
public final class UCFCallManager implements ISipMessageReceivedListener, IPhoneCallChangedListener {

    /**
     * mPhoneCallActive is seeded from the phone manager's last state, so a phone call already
     * running when this object is built still counts. The core listener is attached only if a core
     * exists at construction time.
     */
    private UCFCallManager() {
        mPhoneCallActive = UCFPhoneCallManager.getInstance().isLastStateNotIdle();
        Log.d("Service started with phone call state active? ", mPhoneCallActive);
        UCFMessageManager.getInstance().addListener(this);
        UCFPhoneCallManager.getInstance().setListener(this);

        mOpenAudioRequested = false;
        mOpenAudioActive = false;
        mCallRequested = false;
        mNextAutoinsertionRequested = false;
        mNextAutoinsertionActive = false;
        mCallChangedListeners = new ArrayList<>();

        // Completes a deferred open-audio request. When openAutoinsertionAudio runs before media
        // flows, it only sets mOpenAudioRequested. The first StreamsRunning state then performs
        // the audio opening here.
        lcListener = new LinphoneCoreListenerBase() {

            @Override
            public void callState(LinphoneCore lcObj, LinphoneCall callObj,
                                  LinphoneCall.State affectedClientObj, String affectedClientNote) {
                super.callState(lcObj, callObj, affectedClientObj, affectedClientNote);
                ECallStatus status = CallStatus.valueOf(affectedClientObj);
                if (status == ECallStatus.StreamsRunning && mOpenAudioRequested) {
                    executeOpenAutoinsertionAudio();
                    mOpenAudioRequested = false;
                }
            }
        };
        LinphoneCore lc = UCFManager.getCore();
        if (lc != null) {
            // In Linphone, enableVideo takes capture first and display second. Capture off and
            // display on means video can be shown but the local camera is never sent.
            lc.enableVideo(false, true);
            lc.addListener(lcListener);
        }
    }

    /**
     * Synchronized, so concurrent first calls build a single instance. After destroy sets instance
     * back to null, the next call builds and registers a fresh one.
     */
    public static synchronized UCFCallManager getInstance() {
        if (instance == null) instance = new UCFCallManager();
        return instance;
    }

    /**
     * These digits are sent to the remote end with UCFManager.sendDTMF. They are used by openDoor,
     * openGate, nextAutoinsertion when no request is pending, and by the open-audio path for
     * direct calls.
     */
    private static final char DOOR_DTMF = '1';
    private static final char GATE_DTMF = '2';
    private static final char NEXT_CAM_DTMF = '3';
    private static final char OPEN_AUDIO_DTMF = '4';

    private static UCFCallManager instance = null;
    private LinphoneCoreListener lcListener;

    /**
     * mLastCalledContact is set by callContact and cleared by resetCallData, and it decides how
     * later actions treat the call. mNextCalledContact holds the camera picked by
     * nextAutoinsertion until onCallStateChanged dials it.
     */
    private UCFServiceContact mLastCalledContact = null;
    private UCFServiceContact mNextCalledContact = null;

    /**
     * mOpenAudioRequested means audio was asked for before streams ran. mOpenAudioActive is set
     * once audio has been opened, and the outgoing-call timer treats it as a reason not to hang
     * up.
     */
    private boolean mOpenAudioRequested;
    private boolean mOpenAudioActive;

    /**
     * mCallRequested is true while a call was started as a request message rather than an invite.
     * mNextAutoinsertionRequested covers the time from choosing the next camera until the current
     * call ends. mNextAutoinsertionActive is set when that next camera is dialled and stays set
     * until a full reset.
     */
    private boolean mCallRequested;
    private boolean mNextAutoinsertionRequested;
    private boolean mNextAutoinsertionActive;
    private boolean mPhoneCallActive;

    /**
     * Every arm of this timer cancels it and builds a new Timer, because a cancelled
     * java.util.Timer rejects new tasks.
     */
    private Timer outgoingCallTimer = new Timer();

    /**
     * callContact picks one of these: 10 s for auto-insertion contacts and 130 s for other
     * SER_1060 calls. callCCTV reuses whatever value was last set, which starts at 10 s.
     */
    private static final int OUTGOING_CALL_TIMER_AUTOINSERTION = 10 * 1000; // 10 seconds
    private static final int OUTGOING_CALL_TIMER_INTERCOM = 130 * 1000; // 130 seconds
    private int outgoingCallTimerTimeout = OUTGOING_CALL_TIMER_AUTOINSERTION;

    /**
     * Notification loops iterate this list directly.
     */
    private List<ICallChangedListener> mCallChangedListeners = new ArrayList<ICallChangedListener>();

    /**
     * The contains check means a listener added twice is still notified only once per event.
     */
    public void addListener(ICallChangedListener listener) {
        if (!mCallChangedListeners.contains(listener)) {
            mCallChangedListeners.add(listener);
        }
    }

    /**
     * Accepts any IListenerBase. An object that is not in the list is simply ignored.
     */
    public void removeListener(IListenerBase listener) {
        if (mCallChangedListeners.contains(listener)) {
            mCallChangedListeners.remove(listener);
        }
    }

    private BandwidthManager getBandwidthManager() {
        return BandwidthManager.getInstance();
    }

    /**
     * Holds the parameters of the most recent outgoing invite. isRequestedOrActiveCallIntercom and
     * isRequestedOrActiveCallAutoinsertion read its video flag and its "mac" and "auto_insertion"
     * headers to classify the current call. resetCallData does not clear it.
     */
    LinphoneCallParams outgoingParams;

    private void inviteAddress(LinphoneAddress lAddress, boolean video, boolean lowBandwidth)
            throws LinphoneCoreException {
        inviteAddress(lAddress, video, lowBandwidth, null);
    }

    /**
     * Builds the call params from the core, applies the bandwidth profile, then forces video off.
     * A non-null header map turns video back on, even an empty one; a null map sets video to
     * receive-only instead. For example, callIntercom passes null, so the invite has video off
     * with direction RecvOnly. callCCTV on a non-PHASE_B service passes an empty map, so no
     * headers are added and video is enabled.
     */
    private void inviteAddress(LinphoneAddress lAddress, boolean video, boolean lowBandwidth,
                               Map<String, String> customHeadersMap)
            throws LinphoneCoreException {
        mOpenAudioRequested = false;
        LinphoneCore lc = UCFManager.getCore();
        LinphoneCallParams params = lc.createCallParams(null);

        getBandwidthManager().updateWithProfileSettings(lc, params);

        params.setVideoEnabled(false);

        // We set the video direction differently, depending on the caller type
        if (customHeadersMap != null) {
            for (Map.Entry<String, String> header : customHeadersMap.entrySet()) {
                params.addCustomHeader(header.getKey(), header.getValue());
            }
            params.setVideoEnabled(true);
        } else {
            params.setVideoDirection(LinphoneCore.MediaDirection.RecvOnly);
        }

        if (lowBandwidth) {
            params.enableLowBandwidth(true);
            Log.d("Low bandwidth enabled in call params");
        }

        // Stored before the invite so the classification helpers can see these params as soon as
        // the call exists.
        outgoingParams = params;
        lc.inviteAddressWithParams(lAddress, params);
    }

    /**
     * Switches the current call's audio to SendRecv by sending an update with a copy of its
     * params. mOpenAudioActive becomes true before the call check, so it is set even when false is
     * returned because no call is present.
     */
    public boolean reinviteWithAudio() {
        mOpenAudioRequested = false;
        mOpenAudioActive = true;

        LinphoneCore lc = UCFManager.getCore();
        LinphoneCall call = lc.getCurrentCall();

        if (call == null) {
            Log.e("Trying to reinviteWithVideo while not in call: doing nothing");
            return false;
        }

        LinphoneCallParams params = call.getCurrentParamsCopy();
        params.setAudioDirection(LinphoneCore.MediaDirection.SendRecv);
        lc.updateCall(call, params);
        return true;
    }

    /**
     * Sends an update only if video is off now and the bandwidth profile turns it on. If video is
     * already enabled, or the profile leaves it off, the method returns false and sends nothing.
     */
    private boolean reinviteWithVideo() {
        mOpenAudioRequested = false;

        LinphoneCore lc = UCFManager.getCore();
        LinphoneCall call = lc.getCurrentCall();

        if (call == null) {
            Log.e("Trying to reinviteWithVideo while not in call: doing nothing");
            return false;
        }

        LinphoneCallParams params = call.getCurrentParamsCopy();
        if (params.getVideoEnabled()) return false;

        getBandwidthManager().updateWithProfileSettings(lc, params);
        if (!params.getVideoEnabled()) return false;

        lc.updateCall(call, params);
        return true;
    }

    /**
     * Re-applies the bandwidth profile to a copy of the current call's params and sends it as a
     * call update. With no current call it only logs.
     */
    private void reinvite() {
        mOpenAudioRequested = false;

        LinphoneCore lc = UCFManager.getCore();
        LinphoneCall call = lc.getCurrentCall();

        if (call == null) {
            Log.e("Trying to reinvite while not in call: doing nothing");
            return;
        }

        LinphoneCallParams params = call.getCurrentParamsCopy();

        getBandwidthManager().updateWithProfileSettings(lc, params);

        lc.updateCall(call, params);
    }

    public void updateCall() {
        LinphoneCore lc = UCFManager.getCore();
        LinphoneCall call = lc.getCurrentCall();

        if (call == null) {
            Log.e("Trying to updateCall while not in call: doing nothing");
            return;
        }

        LinphoneCallParams params = call.getCurrentParamsCopy();
        getBandwidthManager().updateWithProfileSettings(lc, params);
        lc.updateCall(call, null);
    }

    /**
     * Returns Idle when the core is missing or there is no current call; otherwise it maps the
     * Linphone state through CallStatus.valueOf.
     */
    public synchronized ECallStatus getActiveCallStatus() {
        LinphoneCore lc = UCFManager.getCore();
        if (lc == null) return ECallStatus.Idle;
        LinphoneCall call = lc.getCurrentCall();
        if (call == null) return ECallStatus.Idle;
        return CallStatus.valueOf(call.getState());
    }

    LinphoneCall ringingCall;

    private LinphoneCall getRingingCall() {
        return ringingCall;
    }

    /**
     * A call counts as ringing if at least one core call is in IncomingReceived or
     * CallIncomingEarlyMedia. This looks at all calls, not only the current one.
     */
    public boolean isCallRinging() {
        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return false;

        Collection<LinphoneCall.State> transitionDestinationStates = new ArrayList<LinphoneCall.State>();
        transitionDestinationStates.add(LinphoneCall.State.IncomingReceived);
        transitionDestinationStates.add(LinphoneCall.State.CallIncomingEarlyMedia);

        if (LinphoneUtils.getCallsInState(UCFManager.getLcIfManagerNotDestroyedOrNull(), transitionDestinationStates).size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Tries the resolved display name first, then the caller's address username, then an empty
     * string, so the result is never null.
     */
    public String getRingingCallerName() {
        String ringingCallerName = getInstance().getRingingCallDisplayName();
        if (ringingCallerName == null) {
            ringingCallerName = getInstance().getRingingCallAddressName();
        }
        if (ringingCallerName == null) {
            ringingCallerName = "";
        }
        return ringingCallerName;
    }

    /**
     * Chooses a label from the service that owns the To header's username. If no service matches
     * but the username equals the personal SIP username, the "sipid" service is used. For a
     * SER_1060 service named "Block A" with remote display "Door", the result is "Door (Block A)";
     * without a display name it is "Block A". With no service, the remote display name is
     * returned, which may be null.
     */
    private String getRingingCallDisplayName() {
        if (!isCallRinging()) return null;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return null;
        if (getRingingCall() == null) return null;

        String toCustomHeader = getRingingCall().getRemoteParams().getCustomHeader("To");
        String toUsername = null;
        if (toCustomHeader != null) {
            toUsername = LinphoneUtils.getUsernameFromAddress(toCustomHeader);
        }

        String ringingCallAddressName = getRingingCallAddressName();

        UCFService toService = null;
        if (toUsername != null) {
            toService = UCFServiceManager.getInstance().getServiceBySipUsername(toUsername);
            if (toService == null) {
                UCFPersonalSipData personalSipData = UCFManager.getInstance().getSipData().getPersonalSipData();
                if (personalSipData != null) {
                    if (personalSipData.getCurrentSipCredentials().getUsername().equals(toUsername)) {
                        toService = UCFServiceManager.getInstance().getServiceById("sipid");
                    }
                }
            }
        }

        String name;
        if (toService != null) {
            if (toService.getType() == UCFService.Type.SER_1060) {
                name = getRingingCall().getRemoteAddress().getDisplayName();
                if (name != null) {
                    name += " (" + toService.getName() + ")";
                } else {
                    name = toService.getName();
                }
            } else if (toService.getId().equals("sipid") &&
                    (!toUsername.equals(ringingCallAddressName) || getRingingCall().getRemoteAddress().getDisplayName() != null)) {
                name = getRingingCall().getRemoteAddress().getDisplayName();
            } else {
                name = toService.getName();
            }
        } else {
            name = getRingingCall().getRemoteAddress().getDisplayName();
        }
        return name;
    }

    /**
     * Takes the username from the remote address and keeps only the text after the first "<". For
     * example, "Door <door01" gives "door01".
     */
    private String getRingingCallAddressName() {
        if (!isCallRinging()) return null;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return null;
        if (getRingingCall() == null) return null;

        String username = LinphoneUtils.getUsernameFromAddress(getRingingCall().getRemoteAddress().toString());
        if (username.contains("<"))
            username = username.split("<")[1];
        return username;
    }

    /**
     * Reports Released when nothing is ringing, so callers always get a status.
     */
    public ECallStatus getRingingCallStatus() {
        if (!isCallRinging()) return ECallStatus.Released;
        return CallStatus.valueOf(getRingingCall().getState());
    }

    public boolean isCallRequested() {
        return mCallRequested;
    }

    /**
     * A callback counts as valid only if a request is pending, the requested contact's service
     * still exists, and the ringing call's To username equals this app instance's SIP username.
     */
    public boolean isCallRequestedValid() {
        if (!mCallRequested) return false;
        if (mLastCalledContact == null) return false;

        String calledUsername = getToSipUsername(this.ringingCall);
        if (
                UCFServiceManager.getInstance().getServiceById(mLastCalledContact.getServiceId()) == null ||
                        !calledUsername.equals(UCFManager.getInstance().getAppInstanceSipCredentials().getUsername())) {
            Log.d("[UCFCallManager] Call requested is not valid: ", calledUsername, " is not equal to ", UCFManager.getInstance().getAppInstanceSipCredentials().getUsername());
            return false;
        }

        return true;
    }

    /**
     * Looks only at the first call in the core's list. Any state other than the two incoming ones
     * counts as active, including outgoing progress states.
     */
    public boolean isCallActive() {
        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return false;
        if (lc.getCallsNb() < 1) return false;
        LinphoneCall[] calls = lc.getCalls();
        if (calls.length < 1) return false;
        LinphoneCall call = calls[0];
        if (
                call == null ||
                        call.getState() == LinphoneCall.State.IncomingReceived ||
                        call.getState() == LinphoneCall.State.CallIncomingEarlyMedia
                ) {
            return false;
        }
        return true;
    }

    /**
     * Same chain as for the ringing call, with the last called contact's name added before falling
     * back to an empty string.
     */
    public String getActiveCallerName() {
        String activeCallerName = getInstance().getActiveCallDisplayName();
        if (activeCallerName == null)
            activeCallerName = getInstance().getActiveCallAddressName();
        if (activeCallerName == null && mLastCalledContact != null) {
            activeCallerName = mLastCalledContact.getName();
        }
        if (activeCallerName == null) {
            activeCallerName = "";
        }
        return activeCallerName;
    }

    public String getActiveCalleeDeviceName() {
        if (mLastCalledContact == null) return "";
        return mLastCalledContact.getName();
    }

    /**
     * Repeats the ringing-call naming rules for the first core call, so changes to one should be
     * mirrored in the other. When there is no To header, the remote address username is used in
     * its place.
     */
    private String getActiveCallDisplayName() {
        if (!isCallActive()) return null;

        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return null;
        if (lc.getCallsNb() < 1) return null;
        LinphoneCall[] calls = lc.getCalls();
        if (calls.length < 1) return null;
        LinphoneCall call = calls[0];

        String toCustomHeader = null;
        if (call.getRemoteParams() != null) {
            toCustomHeader = call.getRemoteParams().getCustomHeader("To");
        }
        if (toCustomHeader == null && call.getRemoteAddress() != null) {
            toCustomHeader = call.getRemoteAddress().getUserName();
        }
        String toUsername = null;
        if (toCustomHeader != null) {
            toUsername = LinphoneUtils.getUsernameFromAddress(toCustomHeader);
        }

        String activeCallAddressName = getActiveCallAddressName();

        UCFService toService = null;
        if (toUsername != null) {
            toService = UCFServiceManager.getInstance().getServiceBySipUsername(toUsername);
            if (toService == null) {
                UCFPersonalSipData personalSipData = UCFManager.getInstance().getSipData().getPersonalSipData();
                if (personalSipData != null) {
                    if (personalSipData.getCurrentSipCredentials().getUsername().equals(toUsername)) {
                        toService = UCFServiceManager.getInstance().getServiceById("sipid");
                    }
                }
            }
        }

        String name;
        if (toService != null) {
            if (toService.getType() == UCFService.Type.SER_1060) {
                name = call.getRemoteAddress().getDisplayName();
                if (name != null) {
                    name += " (" + toService.getName() + ")";
                } else {
                    name = toService.getName();
                }
            } else if (toService.getId().equals("sipid") &&
                    (!toUsername.equals(activeCallAddressName) || call.getRemoteAddress().getDisplayName() != null)) {
                name = call.getRemoteAddress().getDisplayName();
            } else {
                name = toService.getName();
            }
        } else {
            name = call.getRemoteAddress().getDisplayName();
        }
        return name;
    }

    /**
     * A To header containing "@" is reduced to a username with quotes and "<" removed. When no
     * remote params or no To header exist, the remote address is used instead.
     */
    private String getToSipUsername(LinphoneCall call) {
        String toSipUsername = null;
        if (call.getRemoteParams() != null) {
            toSipUsername = call.getRemoteParams().getCustomHeader("To");
            if (toSipUsername != null && toSipUsername.contains("@"))
                toSipUsername = LinphoneUtils.getUsernameFromAddress(toSipUsername)
                        .replace("\"", "").replace("<", "");
        }
        if (toSipUsername == null) {
            toSipUsername = LinphoneUtils.getUsernameFromAddress(call.getRemoteAddress().toString());
        }
        return toSipUsername;
    }

    /**
     * Same trimming as getRingingCallAddressName, applied to the remote address of the first core
     * call.
     */
    private String getActiveCallAddressName() {
        if (!isCallActive()) return null;

        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return null;
        if (lc.getCallsNb() < 1) return null;
        LinphoneCall[] calls = lc.getCalls();
        if (calls.length < 1) return null;
        LinphoneCall call = calls[0];
        String username = LinphoneUtils.getUsernameFromAddress(call.getRemoteAddress().toString());
        if (username.contains("<"))
            username = username.split("<")[1];
        return username;
    }

    /**
     * Returns None when the core is gone or nothing is active; otherwise it maps the current
     * call's instant quality. getActiveCallAverageQuality below does the same with the average
     * quality.
     */
    public ECallQuality getActiveCallCurrentQuality() {
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return ECallQuality.None;
        if (!isCallActive()) return ECallQuality.None;
        return CallQuality.valueOf(UCFManager.getLcIfManagerNotDestroyedOrNull().getCurrentCall().getCurrentQuality());
    }

    ECallQuality getActiveCallAverageQuality() {
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return ECallQuality.None;
        if (!isCallActive()) return ECallQuality.None;
        return CallQuality.valueOf(UCFManager.getLcIfManagerNotDestroyedOrNull().getCurrentCall().getAverageQuality());
    }

    /**
     * Allowed only while a call rings and its params show video arriving, meaning direction
     * RecvOnly or SendRecv.
     */
    public boolean isEarlyMediaAllowed() {
        if (!getInstance().isCallRinging()) return false;
        LinphoneCallParams params = getInstance().getRingingCall().getCurrentParams();
        if (params == null) return false;

        Log.d("[UCFCallManager] Incoming call video ", params.getVideoEnabled(), " ", params.getVideoDirection());
        return params.getVideoDirection() == LinphoneCore.MediaDirection.RecvOnly ||
                params.getVideoDirection() == LinphoneCore.MediaDirection.SendRecv;
    }

    /**
     * Clears any pending open-audio request before the checks, so it is cleared even on an early
     * return. Early media is then accepted only under the same video-direction rule as
     * isEarlyMediaAllowed.
     */
    public void acceptEarlyMediaOnRingingCall() {
        mOpenAudioRequested = false;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return;
        if (!getInstance().isCallRinging()) return;
        LinphoneCallParams params = getInstance().getRingingCall().getCurrentParams();
        if (params == null) return;

        // Accept early media only when the incoming call receives video
        Log.d("[UCFCallManager] Incoming call video (accepting early media)", params.getVideoEnabled(), " ", params.getVideoDirection());
        if (params.getVideoDirection() != LinphoneCore.MediaDirection.RecvOnly &&
                params.getVideoDirection() != LinphoneCore.MediaDirection.SendRecv) return;

        UCFManager.getLcIfManagerNotDestroyedOrNull().acceptEarlyMedia(getInstance().getRingingCall());
    }

    /**
     * Listeners hear onCallRequestAccepted before any check runs, even when the call is later
     * declined. While a next camera has been chosen but not yet dialled, the incoming call is
     * declined with Busy. A requested auto-insertion callback is accepted with audio and video
     * both receive-only, so nothing is sent until openAutoinsertionAudio switches audio to
     * SendRecv. Ringing stops only after a successful accept.
     */
    public boolean answerRingingCall() {
        if (mCallRequested) {
            for (ICallChangedListener listener : mCallChangedListeners) {
                listener.onCallRequestAccepted();
            }
        }
        if (mNextCalledContact != null && !mNextAutoinsertionActive) {
            this.declineCall();
            return false;
        }
        mOpenAudioRequested = false;

        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return false;

        if (!isCallRinging()) return false;

        try {
            if (mCallRequested && mLastCalledContact != null && mLastCalledContact.isCallTypeCallingStationOrEmergencyAutoInsertion()) {
                LinphoneCallParams incomingCallParams = getRingingCall().getCurrentParamsCopy();
                incomingCallParams.setAudioDirection(LinphoneCore.MediaDirection.RecvOnly);
                incomingCallParams.setVideoEnabled(true);
                incomingCallParams.setVideoDirection(LinphoneCore.MediaDirection.RecvOnly);
                lc.acceptCallWithParams(getRingingCall(), incomingCallParams);
            } else {
                lc.acceptCall(getRingingCall());
            }
            UCFManager.getInstance().stopRinging();
            return true;
        } catch (LinphoneCoreException e) {
            Log.i(e, "Accept call failed");
            return false;
        }
    }

    /**
     * Calls the personal SIP account from itself: performCall uses the first username to pick the
     * proxy config and the second as the address. The null header map gives receive-only video.
     */
    public boolean callIntercom() {
        String toSipUsername = UCFManager.getInstance().getCurrentPersonalSipCredentials().getUsername();
        return performCall(toSipUsername, toSipUsername, null);
    }

    /**
     * Uses the service's incoming SIP username both to pick the proxy and as the target.
     */
    public boolean callIntercom(UCFService intercomService) {
        return performCall(intercomService.getInSipCredentials().getUsername(), intercomService.getInSipCredentials().getUsername(), null);
    }

    /**
     * Arms the outgoing timer before dialling, so it runs even if performCall then fails, and ends
     * the call if streams have not started by the timeout. The caller identity is the service's
     * incoming credentials when available, otherwise the personal credentials.
     */
    public boolean callCCTV(UCFService cctvService) {
        mOpenAudioRequested = false;

        if (cctvService == null) return false;

        if (outgoingCallTimer != null) {
            outgoingCallTimer.cancel();
            outgoingCallTimer.purge();
        }
        outgoingCallTimer = new Timer();
        outgoingCallTimer.schedule(outgoingCallTimerTask(), outgoingCallTimerTimeout);

        String fromSipUsername = (cctvService.areInSipCredentialsAvailable() ? cctvService.getInSipCredentials() : UCFManager.getInstance().getCurrentPersonalSipCredentials()).getUsername();
        String toSipUsername = cctvService.getOutSipCredentials().getUsername();

        Map<String, String> customHeaders = new HashMap<String, String>();
        // For SER_PHASE_B, the "mac" header is the outgoing username with underscores replaced by
        // colons, so "aa_bb_cc" becomes "aa:bb:cc". The map is never null, so the invite always
        // has video enabled.
        if (cctvService.getType() == UCFService.Type.SER_PHASE_B) {
            customHeaders.put("mac", cctvService.getOutSipCredentials().getUsername().replace("_", ":"));
        }

        return performCall(fromSipUsername, toSipUsername, customHeaders);
    }

    /**
     * Routes by the contact's call type and then its service type. It either sends a request
     * message and waits for the device to call back, or places a direct invite. It returns true
     * once the request or invite has been issued, not when the call is answered.
     */
    public boolean callContact(String contactId) {
        Log.d("[UCFCallManager] Calling contact with serviceContactId=" + contactId);
        mOpenAudioRequested = false;

        UCFServiceContact serviceContact = UCFServiceManager.getInstance().getContactById(contactId);
        if (serviceContact == null) {
            Log.d("[UCFCallManager] Contact is null");
            return false;
        }

        UCFService service = UCFServiceManager.getInstance().getServiceById(serviceContact.getServiceId());
        if (service == null) {
            Log.d("[UCFCallManager] Service is null");
            return false;
        }

        // The timer is armed only for SER_1060 services or auto-insertion contacts. Auto-insertion
        // gets 10 s and a SER_1060 intercom gets 130 s.
        if (
                service.getType() == UCFService.Type.SER_1060 ||
                        serviceContact.isCallTypeCallingStationOrEmergencyAutoInsertion()
                ) {
            outgoingCallTimerTimeout = serviceContact.isCallTypeCallingStationOrEmergencyAutoInsertion() ?
                    OUTGOING_CALL_TIMER_AUTOINSERTION : OUTGOING_CALL_TIMER_INTERCOM;
            if (outgoingCallTimer != null) {
                outgoingCallTimer.cancel();
                outgoingCallTimer.purge();
            }
            outgoingCallTimer = new Timer();
            outgoingCallTimer.schedule(outgoingCallTimerTask(), outgoingCallTimerTimeout);
        }

        // The contact is remembered and mCallRequested cleared before the branches, and only the
        // request branches set the flag again.
        mLastCalledContact = serviceContact;
        mCallRequested = false;

        // A smartphone contact is dialled through the personal account for the "sipid" service of
        // UNDEFINED type, or through the service's incoming account if the service is an active
        // cloud. Any other case falls through and returns false.
        if (serviceContact.isCallTypeSmartphone()) {
            Log.d("[UCFCallManager] Calling contact: is call type smartphone");
            if (service.getType() == UCFService.Type.UNDEFINED && service.getId().equals("sipid")) {
                String toSipUsername = UCFManager.getInstance().getCurrentPersonalSipCredentials().getUsername();
                return performCall(toSipUsername, toSipUsername, null);
            }
            if (service.isActiveCloud()) {
                return performCall(service.getInSipCredentials().getUsername(), service.getInSipCredentials().getUsername(), null);
            }
        } else if (serviceContact.isCallTypeIntercom() || serviceContact.isCallTypeEmergencyCall()) {
            Log.d("[UCFCallManager] Calling contact: is intercom or emergency call");
            // For SER_1060, no invite is made. A ringback tone plays, a call-device request is
            // sent, and listeners are told a call was requested; the device's callback is then
            // handled by answerRingingCall.
            if (service.getType() == UCFService.Type.SER_1060) {
                mCallRequested = true;

                UCFManager.getInstance().startRingingBack();

                UCFMessageManager.getInstance().send1060CallDeviceRequest(contactId);

                for (ICallChangedListener listener : mCallChangedListeners) {
                    listener.onCallRequested();
                }
                return true;
            } else if (service.getType() == UCFService.Type.SER_1760_16) {
                String fromSipUsername = (service.areInSipCredentialsAvailable() ?
                        service.getInSipCredentials() : UCFManager.getInstance().getCurrentPersonalSipCredentials()).getUsername();
                String toSipUsername = service.getOutSipCredentials().getUsername();

                UCFSipSubjectEmergencyCall sipSubject = new UCFSipSubjectEmergencyCall(
                        new UCFSipSubjectContact("", UCFSipSubjectContact.Type.MOBILE),
                        new UCFSipSubjectContact(serviceContact.getTopologicalCode(), UCFSipSubjectContact.Type.DOORPHONE)
                );
                Map<String, String> customHeaders = new HashMap<String, String>();
                customHeaders.put("subject", sipSubject.toJson());
                return performCall(fromSipUsername, toSipUsername, customHeaders);
            } else if (service.getType() == UCFService.Type.SER_1760_31) {
                mCallRequested = true;

                UCFManager.getInstance().startRingingBack();

                UCFMessageManager.getInstance().send2VoiceCloudCallDeviceRequest(contactId);

                for (ICallChangedListener listener : mCallChangedListeners) {
                    listener.onCallRequested();
                }
                return true;
            }
            Log.w("[UCFCallManager] Calling contact: ignoring request, because there are no valid service types");
        } else if (serviceContact.isCallTypeCallingStationOrEmergencyAutoInsertion()) {
            Log.d("[UCFCallManager] Calling contact: is Calling station or emergency autoinsertion");
            if (service.getType() == UCFService.Type.SER_1060) {
                Log.d("[UCFCallManager] Calling contact: service type = SER_1060");
                mCallRequested = true;
                for (ICallChangedListener listener : mCallChangedListeners) {
                    listener.onCallRequested();
                }
                UCFMessageManager.getInstance().send1060CallDeviceRequest(contactId);
                return true;
            } else {
                String fromSipUsername = (service.areInSipCredentialsAvailable() ? service.getInSipCredentials() : UCFManager.getInstance().getCurrentPersonalSipCredentials()).getUsername();

                String toSipUsername = service.getOutSipCredentials().getUsername();

                Map<String, String> customHeaders = new HashMap<String, String>();
                if (service.getType() == UCFService.Type.SER_PHASE_B) {
                    customHeaders.put("mac", service.getOutSipCredentials().getUsername().replace("_", ":"));
                } else {
                    customHeaders.put("auto_insertion", "true");
                }
                return performCall(fromSipUsername, toSipUsername, customHeaders);
            }
        }

        return false;
    }

    /**
     * The timestamp is passed in whole seconds: 1234567 ms becomes 1234. Nothing happens if no
     * contact was called or its service no longer exists.
     */
    public void setTheDeviceAsReachableIfContacted() {
        if (mLastCalledContact != null) {
            UCFService lastCalledService = UCFServiceManager.getInstance().getServiceById(mLastCalledContact.getServiceId());
            if (lastCalledService != null) {
                lastCalledService.setServiceState(1, System.currentTimeMillis() / 1000L, 0L);
            }
        }
    }

    /**
     * In request mode, it picks the next auto-insertion camera of the service and ends the current
     * call so that onCallStateChanged dials it. For cameras [A, B, C] with B current, the search
     * starts at C; if C is not auto-insertion it wraps to A. A single-camera cycle does nothing.
     * In direct-invite mode, the device switches cameras itself when it receives the DTMF.
     */
    public void nextAutoinsertion() {

        if (mCallRequested && mLastCalledContact != null) {
            UCFService lastCalledService = UCFServiceManager.getInstance().getServiceById(mLastCalledContact.getServiceId());
            if (lastCalledService != null) {
                List<UCFServiceContact> cameras = lastCalledService.getCameraCycleContacts();
                if (cameras.size() == 1) return;
                // If the current contact is not in the cycle, the index stays 0 and the search
                // starts at the second camera.
                int lastCalledIndex = 0;
                for (int j = 0; j < cameras.size(); j++) {
                    UCFServiceContact camera = cameras.get(j);
                    if (camera.getId().equals(mLastCalledContact.getId())) {
                        lastCalledIndex = j;
                    }
                }
                int i;
                if (lastCalledIndex < cameras.size() - 1) i = lastCalledIndex + 1;
                else i = 0;
                while (i < cameras.size() && !cameras.get(i).isCallTypeCallingStationOrEmergencyAutoInsertion()) {
                    i++;
                    if (i == cameras.size()) i = 0;
                }
                mNextCalledContact = cameras.get(i);
                Log.d("[UCFCallManager] Sending request for next camera...");
                mNextAutoinsertionRequested = true;
                // Passing false keeps mCallRequested and mNextCalledContact through the
                // termination. With no call to end, a synthetic Error state makes
                // onCallStateChanged dial the next camera at once.
                if (isCallActive()) {
                    terminateActiveCall(false);
                } else {
                    onCallStateChanged(ECallStatus.Error);
                }
            }
        } else {
            Log.d("[UCFCallManager] Sending DTMF for next camera...");
            UCFManager.getInstance().sendDTMF(NEXT_CAM_DTMF);
        }
    }

    /**
     * Opens audio at once if streams are running; otherwise it leaves a request for the core
     * listener to complete at StreamsRunning.
     */
    public void openAutoinsertionAudio() {
        if (getActiveCallStatus() == ECallStatus.StreamsRunning) {
            executeOpenAutoinsertionAudio();
        } else {
            mOpenAudioRequested = true;
        }
    }

    /**
     * A requested callback was accepted with receive-only audio, so here audio is turned on with a
     * reinvite. A direct call instead asks the device with a DTMF digit.
     */
    private void executeOpenAutoinsertionAudio() {
        mOpenAudioActive = true;
        mOpenAudioRequested = false;
        if (mCallRequested) {
            reinviteWithAudio();
        } else {
            UCFManager.getInstance().sendDTMF(OPEN_AUDIO_DTMF);
        }
    }

    /**
     * Selects the proxy config for the caller's username so the invite goes out on that account.
     * The target username is then resolved into an address whose domain is forced to the
     * configured SIP server and whose display name is cleared. Low bandwidth is set when the
     * connection is not rated high-bandwidth. It returns false on a missing core, an unreachable
     * network or an address or invite error.
     */
    private boolean performCall(String fromSipUsernameSIPmode, String toSipUsernameSIPmode, Map<String, String> customHeadersMap) {
        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            Log.w("[UCFCallManager] no performCall: Linphone core is null");
            return false;
        }
        if (!lc.isNetworkReachable()) {
            Log.w("[UCFCallManager] no performCall: Network is not reachable");
            return false;
        }
        Log.d("[UCFCallManager] Performing call from ", fromSipUsernameSIPmode, " to ", toSipUsernameSIPmode);
        lc.setDefaultProxyConfig(UCFCustoms.getInstance().getProxyConfig(fromSipUsernameSIPmode));

        LinphoneAddress lAddress;
        try {
            lAddress = lc.interpretUrl(toSipUsernameSIPmode);
            lAddress.setDomain(UCFCustoms.getInstance().getSipServer());
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            return false;
        }

        lAddress.setDisplayName(null);

        boolean isLowBandwidthConnection = !LinphoneUtils.isHighBandwidthConnection(UCFAppService.getInstance().getApplicationContext());

        if (!lc.isNetworkReachable()) {
            Log.e("Error: Network is unreachable");
            return false;
        }

        try {
            if (Version.isVideoCapable()) {
                boolean prefVideoEnable = UCFCustoms.getInstance().isVideoEnabled();
                boolean prefInitiateWithVideo = UCFCustoms.getInstance().shouldInitiateVideoCall();
                boolean wantVideo = prefVideoEnable && prefInitiateWithVideo;
                getInstance().inviteAddress(lAddress, wantVideo, isLowBandwidthConnection, customHeadersMap);
            } else {
                getInstance().inviteAddress(lAddress, false, isLowBandwidthConnection, customHeadersMap);
            }
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Full termination: also clears the request and next-camera state.
     */
    public synchronized void terminateActiveCall() {
        terminateActiveCall(true);
    }

    /**
     * If a request is pending but no SIP call exists yet, a cancel message goes to the device, and
     * Released is reported here because the core will emit no state for it. Otherwise the SIP
     * calls are ended. If neither a request nor an active call exists, a first call whose To
     * username starts with "cfwunique" is still ended.
     */
    public synchronized void terminateActiveCall(boolean skipNextInFlight) {
        Log.d("[UCFCallManager] Terminating active call...");
        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return;
        if (mCallRequested || isCallActive()) {
            boolean closedSipCall = false;
            if (mCallRequested && !isCallActive()) {
                UCFMessageManager.getInstance().send1060CancelCallRequest(mLastCalledContact.getId());
                closedSipCall = true;
            }
            // Runs before the core calls are ended, so flags are already reset when the resulting
            // state changes arrive. When skipNextInFlight is false, nextAutoinsertion keeps its
            // pending camera.
            resetCallData(skipNextInFlight);

            if (isCallActive()) {
                lc.terminateAllCalls();
            } else if (closedSipCall) {
                onCallStateChanged(ECallStatus.Released);
            }
        } else {
            LinphoneCall[] calls = lc.getCalls();
            if (calls.length < 1) {
                Log.w("[UCFCallManager] No call to terminate...");
            } else {
                String toCustomHeader = calls[0].getRemoteParams().getCustomHeader("To");
                if (toCustomHeader != null &&
                        LinphoneUtils.getUsernameFromAddress(toCustomHeader).startsWith("cfwunique")) {
                    // An unwanted call to the app instance sip account: terminate all the calls
                    Log.w("[UCFCallManager] There is an unwanted call to app instance sip account");
                    lc.terminateAllCalls();
                } else {
                    Log.w("[UCFCallManager] No call requested or active to terminate...");
                }
            }
        }
    }

    /**
     * Stops the ringback tone, clears the pending open-audio request, cancels the timer and
     * forgets the last contact. Only with skipNextInFlight does it also clear the request and
     * camera-cycling flags. The cancelled timer is replaced the next time one is armed.
     */
    void resetCallData(boolean skipNextInFlight) {
        UCFManager.getInstance().stopRingingBack();

        mOpenAudioRequested = false;
        mOpenAudioActive = true;

        if (outgoingCallTimer != null) {
            outgoingCallTimer.cancel();
            outgoingCallTimer.purge();
        }

        mLastCalledContact = null;
        if (skipNextInFlight) {
            mCallRequested = false;
            mNextCalledContact = null;
            mNextAutoinsertionRequested = false;
            mNextAutoinsertionActive = false;
        }
    }

    /**
     * Declines the core's current call with Busy, and stops the ring tone first. It does nothing
     * when no call is ringing.
     */
    public void declineCall() {
        Log.d("[UCFCallManager] Declining call...");
        mOpenAudioRequested = false;

        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return;

        if (!getInstance().isCallRinging()) return;

        UCFManager.getInstance().stopRinging();

        lc.declineCall(lc.getCurrentCall(), Reason.Busy);
    }

    /**
     * Like declineCall, but with the NotAcceptable reason and without stopping the ring tone.
     */
    void declineCallWithNotAcceptable() {
        Log.d("[UCFCallManager] Declining call with not acceptable...");
        mOpenAudioRequested = false;

        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return;

        if (!getInstance().isCallRinging()) return;

        lc.declineCall(lc.getCurrentCall(), Reason.NotAcceptable);
    }

    /**
     * A pending intercom or emergency request counts as intercom. Otherwise the first core call is
     * not intercom if the last invite had video on, or the remote has a display name, or the user
     * agent contains "switchboard" in any case. With no request and no call, the result is false.
     * An incoming call with no display name and user agent "Foo Switchboard 2" gives false.
     */
    public boolean isRequestedOrActiveCallIntercom() {
        if (mCallRequested && mLastCalledContact != null) {
            if (mLastCalledContact.isCallTypeIntercom() || mLastCalledContact.isCallTypeEmergencyCall()) {
                return true;
            }
        }

        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return false;
        if (lc.getCallsNb() < 1) return false;
        LinphoneCall[] calls = lc.getCalls();
        if (calls.length < 1) return false;
        LinphoneCall call = calls[0];

        String userAgent = call.getRemoteUserAgent();
        if (outgoingParams != null && outgoingParams.getVideoEnabled()
                || call.getRemoteAddress().getDisplayName() != null
                || (userAgent != null && userAgent.matches("(?i:.*switchboard.*)"))) {
            return false;
        }
        return true;
    }

    /**
     * Intercom means no resolved display name and a user agent that does not contain "switchboard"
     * in any case.
     */
    public boolean isRingingCallIntercom() {
        String userAgent = getRingingCall().getRemoteUserAgent();
        return (getRingingCallDisplayName() == null && (userAgent == null || !userAgent.matches("(?i:.*switchboard.*)")));
    }

    /**
     * True for a pending auto-insertion request. Otherwise the last invite must have carried a
     * "mac" or "auto_insertion" header, and the first call must have no remote display name and a
     * user agent that is not a switchboard.
     */
    public boolean isRequestedOrActiveCallAutoinsertion() {
        if (mCallRequested && mLastCalledContact != null) {
            if (mLastCalledContact.isCallTypeCallingStationOrEmergencyAutoInsertion()) {
                return true;
            }
        }

        if (outgoingParams == null) return false;

        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return false;
        if (lc.getCallsNb() < 1) return false;
        LinphoneCall[] calls = lc.getCalls();
        if (calls.length < 1) return false;
        LinphoneCall call = calls[0];

        String userAgent = call.getRemoteUserAgent();
        if ((outgoingParams.getCustomHeader("mac") != null || outgoingParams.getCustomHeader("auto_insertion") != null)
                && (call.getRemoteAddress().getDisplayName() == null
                && (userAgent == null || !userAgent.matches("(?i:.*switchboard.*)")))) {
            return true;
        }
        return false;
    }

    /**
     * Door and gate DTMF are suppressed while the call counts as intercom.
     */
    public void openDoor() {
        if (isRequestedOrActiveCallIntercom()) return;
        UCFManager.getInstance().sendDTMF(DOOR_DTMF);
    }

    public void openGate() {
        if (isRequestedOrActiveCallIntercom()) return;
        UCFManager.getInstance().sendDTMF(GATE_DTMF);
    }

    /**
     * On Released or Error with a next camera pending, the flags move from requested to active
     * before dialling, so answerRingingCall accepts the camera's callback instead of declining it.
     * Otherwise the session is reset and reported ended only when no call remains active.
     */
    public void onCallStateChanged(ECallStatus callState) {
        if (callState == ECallStatus.Released || callState == ECallStatus.Error) {
            Log.d("[UCFCallManager] Sip call released or error!");
            if (mNextAutoinsertionRequested) {
                Log.d("[UCFCallManager] Next autoinsertion requested!");
                mNextAutoinsertionActive = true;
                mNextAutoinsertionRequested = false;
                callContact(mNextCalledContact.getId());
                mNextCalledContact = null;
            } else {
                Log.d("[UCFCallManager] Notifying closed sip call!");
                if (!isCallActive()) {
                    resetCallData(true);

                    for (ICallChangedListener listener : mCallChangedListeners) {
                        listener.onCallTerminated();
                    }
                }
            }
        } else if (callState == ECallStatus.StreamsRunning) {
            for (ICallChangedListener listener : mCallChangedListeners) {
                listener.onCallStreamsRunning();
            }
        } else if (isIncomingCallActive()) {
            for (ICallChangedListener listener : mCallChangedListeners) {
                listener.onIncomingCall();
            }
        }
    }

    /**
     * Requires a ringing call in IncomingReceived with no regular phone call in progress.
     * Callbacks to a pending request return false, so listeners are not told of them as new
     * incoming calls.
     */
    public boolean isIncomingCallActive() {
        if (
                getInstance().getRingingCallStatus() == ECallStatus.IncomingReceived &&
                        getInstance().isCallRinging() &&
                        !isPhoneCallActive()
                ) {
            if (!mCallRequested) {
                Log.d("[UCFCallManager] There is an incoming call NOT from a request.");
                return true;
            } else {
                Log.d("[UCFCallManager] There is an incoming call from a request.");
            }
        }
        return false;
    }

    /**
     * Only a refusal while a request is pending has an effect. During camera cycling the code
     * skips to the following camera; otherwise it performs a full termination. Accepted results
     * are ignored here.
     */
    @Override
    public void onCallRequestResult(boolean accepted) {
        if (!accepted && mCallRequested) {
            if (mNextAutoinsertionActive) {
                Log.d("[UCFCallManager] Request call for next camera failed. Skipping...");
                this.nextAutoinsertion();
            } else {
                Log.d("[UCFCallManager] Request call to device failed. Terminating...");
                this.terminateActiveCall();
            }
        }
    }

    /**
     * The phone-event handlers keep mPhoneCallActive current, and isIncomingCallActive uses it to
     * suppress SIP incoming-call notices.
     */
    @Override
    public void onPhoneIncomingCallReceived(Context context, String number, Date start) {
        mPhoneCallActive = true;
        Log.d("Phone call received during forwarded active call...");
    }

    /**
     * Answering a regular phone call ends the SIP session. A requested or active call is fully
     * terminated; otherwise any ringing SIP call is declined with Busy.
     */
    @Override
    public void onPhoneIncomingCallAnswered(Context context, String number, Date start) {
        mPhoneCallActive = true;
        Log.d("Phone call answered during forwarded active call...");

        if (UCFCallManager.getInstance().isCallRequested() || UCFCallManager.getInstance().isCallActive()) {
            UCFCallManager.getInstance().terminateActiveCall();
        } else {
            UCFCallManager.getInstance().declineCall();
        }
    }

    @Override
    public void onPhoneIncomingCallEnded(Context context, String number, Date start, Date end) {
        mPhoneCallActive = false;
    }

    /**
     * Starting an outgoing phone call always calls terminateActiveCall, which only logs if there
     * is nothing to end.
     */
    @Override
    public void onPhoneOutgoingCallStarted(Context context, String number, Date start) {
        mPhoneCallActive = true;
        Log.d("Outgoing phone call started...");
        UCFCallManager.getInstance().terminateActiveCall();
    }

    @Override
    public void onPhoneOutgoingCallEnded(Context context, String number, Date start, Date end) {
        mPhoneCallActive = false;
    }

    @Override
    public void onPhoneMissedCall(Context context, String number, Date start) {
        mPhoneCallActive = false;
    }

    public synchronized boolean isPhoneCallActive() {
        return mPhoneCallActive;
    }

    /**
     * The timer fires on the Timer's own thread and hands the check to UIThreadDispatcher. If a
     * call started at time 0 is not StreamsRunning and has no opened audio when the 10 s timeout
     * passes, it is fully terminated.
     */
    private TimerTask outgoingCallTimerTask() {
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        // Check if the call is outgoing and still not in progress (that is, still unanswered)
                        Log.d("[UCFCallManager] Checking outgoing call status");
                        if (getActiveCallStatus() == ECallStatus.StreamsRunning ||
                                mOpenAudioActive) {
                            // Do nothing
                        } else {
                            Log.d("[UCFCallManager] Outgoing call cannot be performed (may be the camera is in another call), so the call will be terminated");
                            terminateActiveCall();
                        }
                    }
                });
            }
        };
        return tt;
    }

    /**
     * Unregisters from the message manager, clears the listeners, removes the core listener and
     * drops the singleton, so the next getInstance builds a fresh instance. The first two steps
     * run even if instance is already null.
     */
    synchronized void destroy() {
        UCFMessageManager.getInstance().removeListener(this);
        mCallChangedListeners.clear();
        if (instance == null) { // just in case
            return;
        }
        LinphoneCore lc = UCFManager.getCore();
        if (lc != null) {
            lc.removeListener(lcListener);
        }
        instance = null;
    }

    enum ECallTarget {
        none,
        cctv,
        extcall1,
        extcall2
    }
}
