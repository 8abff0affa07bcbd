/*
 * Singleton that sends request messages to device services over SIP and turns their replies into
 * service state, notifications and listener callbacks. Incoming text enters handleReceivedMessage.
 * A reply whose id matches a sent message with a listener goes to that listener. Other replies are
 * either handled at once or buffered by channel key and flushed on the UI thread 2500 ms after the
 * last arrival. Each send that expects a reply adds an entry to expectedResponses and restarts a
 * 10000 ms timer. If entries still remain when that timer fires, cached replies are applied and
 * the listed services are reported unreachable.
 */
package it.norbero.callforwarding_sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageCallDeviceRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageCallDeviceResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageCallMeServiceStateResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageCancelCallRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageFwUpgradeCommandRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageFwUpgradeCommandResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetAlarmsRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetAlarmsResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetAvailableDevicesRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetAvailableDevicesResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetFwUpgradeStatusRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetFwUpgradeStatusResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetGatewaySipAddressRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetGatewaySipAddressResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetMissedCallImageRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetMissedCallImageResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetMissedCallsRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetMissedCallsResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageIntroductionRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageIntroductionResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageOldAlarmsResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageServiceVerificationResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageStartDownloadRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageStartDownloadResponse;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneChatMessage;

/**
 * Holds the per-channel reply buffers, the two timers and the request-to-service maps. All of them
 * are instance state shared by the send methods, the parse methods and the timer tasks.
 */
final public class UCFMessageManager {

    /**
     * Created lazily by getInstance and set back to null by destroy, so the next getInstance
     * builds a fresh manager with empty maps.
     */
    static private UCFMessageManager instance = null;
    /**
     * Debounce delay in milliseconds. Each buffered reply restarts the timer, so a burst of
     * replies is flushed together 2500 ms after the last one arrives.
     */
    static private final int RECEIVED_MESSAGE_TIMER_TIMEOUT = 2500;
    /**
     * Delay in milliseconds after the latest request or buffered reply before any replies still
     * pending in expectedResponses are treated as never received.
     */
    static private final int UNRECEIVED_MESSAGE_TIMER_TIMEOUT = 10000;

    private int messageCounter = 0;
    /**
     * Listeners told about missed calls, alarms, contacts, images and call results. addListener
     * keeps each instance at most once, so no listener is called twice per event.
     */
    private List<ISipMessageReceivedListener> sipMessageReceivedListeners = new ArrayList<>();
    /**
     * Buffered alarm replies keyed by channel SIP username, or by the underscored call id for the
     * plain-text format. A newer reply with the same key replaces the older one, so only the
     * latest per channel is parsed at flush.
     */
    private Map<String, UCFMessageResponse> mLastAlarmMessages = new HashMap<>();
    /**
     * Buffered introduction and missed-call replies. Introductions are keyed by their MAC address
     * with ':' turned into '_'; missed-call replies are keyed by channel SIP username.
     */
    private Map<String, UCFMessageResponse> mLastMissedCallsMessages = new HashMap<>();
    /**
     * Buffered available-devices replies keyed by channel SIP username. They are flushed to
     * parseAvailableContactsResponse and are not written to DataCacheManager.
     */
    private Map<String, UCFMessageResponse> mLastAvailableContactsMessages = new HashMap<>();
    /**
     * When non-null, the received-message timer hands this text to the firmware upgrade manager at
     * every flush. reset sets it back to null.
     */
    private String mLastFwUpgradeMessageText;
    /**
     * Replaced on every restart, because a java.util.Timer that has been cancelled rejects any new
     * schedule call.
     */
    private Timer mReceivedMessageTimer = new Timer();
    /**
     * Stays null until the first request or buffered reply starts it.
     */
    private Timer mUnreceivedMessageTimer;
    /**
     * Maps an outgoing request id to its service, so a reply carrying the same id finds the
     * service without a lookup. Parse methods remove the entry once they handle the reply.
     */
    private Map<Long, UCFService> messageIdServices = new HashMap<>();
    /**
     * Replies still awaited. Each key is a reply name followed by the service id, for example
     * "get_alarms_resp" + "42" gives "get_alarms_resp42". Parse methods remove the entry using
     * response.getType() plus the id, so it clears only when getType() yields the same prefix that
     * was used at send time.
     */
    private Map<String, UCFService> expectedResponses = new HashMap<>();

    /**
     * Creates the instance on first call and returns the same object on every later call until
     * destroy runs.
     */
    static public UCFMessageManager getInstance() {
        if (instance == null)
            instance = new UCFMessageManager();

        return instance;
    }

    /**
     * Lets callers check whether the manager exists without creating one as a side effect.
     */
    static public boolean isInstantiated() {
        return instance != null;
    }

    private UCFMessageManager() {}

    /**
     * The contains check keeps repeated registration from producing duplicate callbacks.
     */
    public void addListener(ISipMessageReceivedListener listener) {
        if (!sipMessageReceivedListeners.contains(listener))
            sipMessageReceivedListeners.add(listener);
    }

    public void removeListener(ISipMessageReceivedListener listener) {
        if (sipMessageReceivedListeners.contains(listener))
            sipMessageReceivedListeners.remove(listener);
    }

    /**
     * Entry point for every incoming text. It routes the text by format, then by reply id, then by
     * reply class. Unrecognised JSON classes and unparseable text are dropped without effect.
     */
    public void handleReceivedMessage(String from, String to, String message, Date receivedDate) {
        // When incoming handling is disabled, every message is discarded, including replies that a
        // sent message's listener is waiting for.
        if (!UCFCustoms.getInstance().isIncomingEnabled())
            return;

        // Plain-text alarm format: a header line, then two data lines, then one alarm per line.
        if (isOldAlarmMessage(message)) {
            if (!UCFCustoms.getInstance().getFirstAlarmReceived())
                UCFCustoms.getInstance().setFirstAlarmReceived(true);

            // A trailing newline adds no extra element, because String.split drops trailing empty
            // strings.
            String[] alarmLines = message.split("\n");

            final List<UCFAlarm> alarms = new ArrayList<>();
            for (int a = alarmLines.length - 1; a > 2; a--) {
                String alarmLine = alarmLines[a];
                UCFAlarm alarm = new UCFAlarm(alarmLine);
                alarms.add(alarm);
            }

            // ':' is replaced with '_', so "AA:BB" becomes the key "AA_BB". This same value is
            // what parseAlarmsResponse later stores as the push alarm date's call id.
            String callId = alarmLines[1].replace(":", "_");
            UCFMessageOldAlarmsResponse response = new UCFMessageOldAlarmsResponse(from, alarmLines[1], alarmLines[2], callId, alarms);
            mLastAlarmMessages.put(callId, response);
            // Restarts the debounce, so this alarm is parsed together with any other replies that
            // arrive within 2500 ms.
            restartReceivedMessageTimer();
        } else {
            // Returns null for text it cannot parse; the null check below then ends handling.
            UCFMessageBase msgBase = UCFMessageBase.fromJson(message);
            if (msgBase != null) {
                // Reply ids are matched against messages sent through UCFManager. A match that has
                // a listener is handled entirely by that listener and is never buffered or
                // dispatched by class.
                UCFMessageBase sentMessage = UCFManager.getInstance().getSentMessageById(msgBase.getId());
                if (sentMessage != null && sentMessage.getListener() != null) {
                    // Stops the sent message's response wait timer before the reply is handed on.
                    sentMessage.stopWaitResponseTimer();
                    sentMessage.getListener().onReceivedResponse(sentMessage, from, to, message, receivedDate);
                    return;
                }
            }

            if (msgBase == null) {
                return;
            }

            // Service state replies are applied right away. The service is found by the receiving
            // SIP username `to`, and the reply is dropped when no service has that username.
            if (msgBase.getClass() == UCFMessageCallMeServiceStateResponse.class) {
                UCFService service = UCFServiceManager.getInstance().getServiceBySipUsername(to);
                if (service != null) {
                    UCFMessageCallMeServiceStateResponse response = (UCFMessageCallMeServiceStateResponse)msgBase;
                    int state = response.getState();
                    service.setServiceState(response.getState(), response.getTs(), response.getWifyOnTs());
                    UCFAppService.getInstance().displayServiceStateNotification(service.getName(), state, response.getFormattedWifiOnTs());
                }
            } else if (msgBase.getClass() == UCFMessageGetGatewaySipAddressResponse.class ||
                    msgBase.getClass() == UCFMessageServiceVerificationResponse.class) {
                Log.d("[UCFMessageManager] Get gateway sip address resp got!!!");
                UCFMessageResponse response = (UCFMessageResponse)msgBase;
                if (!response.isResultSuccess()) {
                    Log.d("[UCFMessageManager] Get gateway sip address resp not successful");
                    return;
                }

                parseGatewaySipAddressResponse(response);
            } else if (msgBase.getClass() == UCFMessageIntroductionResponse.class ||
                        msgBase.getClass() == UCFMessageGetMissedCallsResponse.class) {
                // Introductions and missed-call replies share one buffer. Only the key differs:
                // the MAC address for introductions, the resolved channel SIP username for missed
                // calls.
                String key;
                if (msgBase.getClass() == UCFMessageIntroductionResponse.class) {
                    Log.d("[UCFMessageManager] Introduction resp got!!!");
                    key = ((UCFMessageIntroductionResponse)msgBase).getMacAddress().replace(":", "_");
                } else {
                    Log.d("[UCFMessageManager] Get missed calls resp got!!!");
                    UCFMessageResponse response = (UCFMessageResponse)msgBase;
                    if (!response.isResultSuccess()) {
                        Log.d("[UCFMessageManager] Get missed call image resp not successful");
                        return;
                    }

                    UCFMessageGetMissedCallsResponse getMissedCallsResponse = (UCFMessageGetMissedCallsResponse)msgBase;
                    // The service is looked up by MAC address and channel number. When none is
                    // found, the key falls back to the receiving SIP username `to`.
                    key = getCloudChannelSipUsername(response, to, getMissedCallsResponse.getChannelNumber(), getMissedCallsResponse.getMacAddress(), null);
                }

                // Stored on the message so that parseMissedCallsResponse can find the service
                // again through getServiceBySipUsername.
                msgBase.setChannelSipUsername(key);
                mLastMissedCallsMessages.put(key, (UCFMessageResponse)msgBase);
                restartReceivedMessageTimer();
            } else if (msgBase.getClass() == UCFMessageGetFwUpgradeStatusResponse.class ||
                    msgBase.getClass() == UCFMessageStartDownloadResponse.class ||
                    msgBase.getClass() == UCFMessageFwUpgradeCommandResponse.class) {
                // Only messages newer than the last fw upgrade command are considered
                if (receivedDate.getTime() > UCFDeviceFwUpgradeManager.getInstance().getLastCommandMillis()) {
                    // Firmware upgrade replies bypass the buffer. The comparison is strict, so a
                    // reply timestamped in the same millisecond as the last command is discarded.
                    Log.d("[UCFMessageManager] Fw upgrade message will be considered. Command time: ", UCFDeviceFwUpgradeManager.getInstance().getLastCommandMillis(), ", Message time:", receivedDate.getTime());
                    UCFDeviceFwUpgradeManager.getInstance().parseUpgradeSipMessage(message);
                } else {
                    Log.d("[UCFMessageManager] Fw upgrade message will not be considered! Command time: ", UCFDeviceFwUpgradeManager.getInstance().getLastCommandMillis(), ", Message time:", receivedDate.getTime());
                }
            } else if (msgBase.getClass() == UCFMessageGetAlarmsResponse.class) {
                Log.d("[UCFMessageManager] Get alarms resp got!!!");
                UCFMessageResponse response = (UCFMessageResponse)msgBase;
                if (!response.isResultSuccess()) {
                    Log.d("[UCFMessageManager] Get alarms resp is not successful");
                    return;
                }

                // Try to adapt old alarms version to the new one if necessary
                UCFMessageGetAlarmsResponse alarmsMsg = (UCFMessageGetAlarmsResponse)adaptOldAlarmMessageToNewOne(response);
                // The cast back is safe because adaptOldAlarmMessageToNewOne returns its argument
                // for this class.
                response = (UCFMessageResponse)alarmsMsg;

                // The uid is passed as the module id and no MAC address is passed, so the lookup
                // relies on uid and channel number.
                String key = getCloudChannelSipUsername(response, to, alarmsMsg.getChannelNumber(), null, alarmsMsg.getUid());
                alarmsMsg.setChannelSipUsername(key);
                mLastAlarmMessages.put(key, alarmsMsg);
                restartReceivedMessageTimer();
            } else if (msgBase.getClass() == UCFMessageGetAvailableDevicesResponse.class) {
                Log.d("[UCFMessageManager] Get available contacts resp got!!!");
                UCFMessageResponse response = (UCFMessageResponse)msgBase;
                if (!response.isResultSuccess()) {
                    Log.d("[UCFMessageManager] Get available contacts resp is not successful");
                    return;
                }

                // Lookup uses channel 0 with no MAC address or uid. The key falls back to `to`
                // when the service manager finds nothing.
                String key = getCloudChannelSipUsername(response, to, 0, null, null);
                msgBase.setChannelSipUsername(key);
                mLastAvailableContactsMessages.put(key, response);
                restartReceivedMessageTimer();
            } else if (msgBase.getClass() == UCFMessageCallDeviceResponse.class) {
                Log.d("[UCFMessageManager] Call device resp got!!!");
                UCFMessageResponse response = (UCFMessageResponse)msgBase;
                // Unlike the other branches, a failed call-device reply is still parsed, so
                // listeners receive onCallRequestResult(false).
                if (!response.isResultSuccess()) {
                    Log.d("[UCFMessageManager] Call device resp is not successful");
                }

                parseCallDeviceResponse(response);
            }
        }
    }

    /**
     * Accepts text starting with "ALRM_" that contains a newline and splits into at least 3 lines.
     * "ALRM_x\na\nb" passes, while "ALRM_x\na\n" gives only 2 lines after split and fails. The
     * message must not be null, because startsWith is called on it directly.
     */
    static public boolean isOldAlarmMessage(String message) {
        if (!message.startsWith("ALRM_"))
            return false;

        if (!message.contains("\n"))
            return false;

        String[] alarmLines = message.split("\n");
        if (alarmLines.length < 3)
            return false;

        return true;
    }

    /**
     * Fills in the display time of alarms that carry only a timestamp, and returns the same object
     * it was given. getTs() is in seconds, so ts 60 becomes 60000 ms. The result is formatted in
     * the default time zone using the same "dd-MM-yyyy HH:mm:ss" pattern that parseAlarmsResponse
     * parses.
     */
    private UCFMessageResponse adaptOldAlarmMessageToNewOne(UCFMessageResponse message) {
        if (message.getClass() != UCFMessageGetAlarmsResponse.class) {
            return message;
        }

        UCFMessageGetAlarmsResponse alarmsMessage = (UCFMessageGetAlarmsResponse)message;
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        for (UCFAlarm alarm : alarmsMessage.getAlarms()) {
            if (alarm.getTime() == null) {
                if (alarm.getTs() != null)
                    alarm.setTime(format.format(new Date(alarm.getTs().longValue() * 1000L)));
            }
        }

        return alarmsMessage;
    }

    /**
     * Returns the inbound SIP username of the service matched by uid, MAC address and channel, or
     * defaultSipUsername when none matches. The result becomes the buffer key and later the lookup
     * key for parse methods.
     */
    private String getCloudChannelSipUsername(UCFMessageResponse message, String defaultSipUsername, int channelNumber, String gatewayMacAddress, String moduleId) {
        UCFService service = UCFServiceManager.getInstance().getServiceByMacAddressOrUid(moduleId, gatewayMacAddress, channelNumber);
        if (service != null) {
            return service.getInSipCredentials().getUsername();
        }

        return defaultSipUsername;
    }

    /**
     * Pushes the flush back to 2500 ms after the latest buffered reply, so replies arriving close
     * together are parsed in one pass on the UI thread.
     */
    private void restartReceivedMessageTimer() {
        Log.d("[UCFMessageManager] Restarting received message timer...");

        // Cancel the timer if already exists
        if (mReceivedMessageTimer != null) {
            // Cancelling discards the pending flush; purge removes the cancelled task from the
            // timer's queue.
            mReceivedMessageTimer.cancel();
            mReceivedMessageTimer.purge();
        }

        mReceivedMessageTimer = new Timer();
        mReceivedMessageTimer.schedule(createReceivedMessageTimerTask(),
                RECEIVED_MESSAGE_TIMER_TIMEOUT);

        // Also pushes back the unanswered-reply check, so it cannot fire while replies are still
        // arriving.
        restartUnreceivedMessageTimer();
    }

    /**
     * Runs on the Timer thread and moves all work to the UI thread. It flushes missed calls, then
     * alarms, then contacts, then any stored firmware text. When the app service or UCFManager is
     * not ready, nothing is cleared, so the buffers wait for the next flush.
     */
    private TimerTask createReceivedMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    if (UCFAppService.isReady() && UCFManager.isInstanciated()) {
                        for (UCFMessageResponse messageResponse : mLastMissedCallsMessages.values()) {
                            // Stores the reply in DataCacheManager before parsing;
                            // applyDataCacheManagerMessage later reads these stored replies back
                            // when a live reply does not come.
                            DataCacheManager.getInstance().updateStoredMessage(messageResponse);
                            parseMissedCallsResponse(messageResponse);
                        }

                        // Cleared only after the loop, so the map is not changed while its values
                        // are being iterated.
                        mLastMissedCallsMessages.clear();

                        for (UCFMessageResponse messageResponse : mLastAlarmMessages.values()) {
                            DataCacheManager.getInstance().updateStoredMessage(messageResponse);
                            parseAlarmsResponse(messageResponse, null);
                        }

                        mLastAlarmMessages.clear();

                        for (UCFMessageResponse messageResponse : mLastAvailableContactsMessages.values()) {
                            parseAvailableContactsResponse(messageResponse);
                        }

                        mLastAvailableContactsMessages.clear();

                        // This text is not cleared here, so it is parsed again at every later
                        // flush until reset runs.
                        if (mLastFwUpgradeMessageText != null) {
                            UCFDeviceFwUpgradeManager.getInstance().parseUpgradeSipMessage(mLastFwUpgradeMessageText);
                        }
                    }
                });
            }
        };
    }

    /**
     * Restarted by each request that expects a reply and by each buffered reply, so it fires 10000
     * ms after the most recent of them.
     */
    private void restartUnreceivedMessageTimer() {
        Log.d("[UCFMessageManager] Restarting unreceived message timer...");

        // Cancel the timer if already exists
        if (mUnreceivedMessageTimer != null) {
            mUnreceivedMessageTimer.cancel();
            mUnreceivedMessageTimer.purge();
        }

        mUnreceivedMessageTimer = new Timer();
        mUnreceivedMessageTimer.schedule(createUnreceivedMessageTimerTask(),
                UNRECEIVED_MESSAGE_TIMER_TIMEOUT);
    }

    /**
     * On expiry with replies still pending, applies cached replies first, then names the services
     * that are still pending. Every pending entry is cleared whether or not it produced a name, so
     * each request is reported at most once.
     */
    private TimerTask createUnreceivedMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    if (!UCFAppService.isReady() || !UCFManager.isInstanciated() || expectedResponses.isEmpty())
                        return;

                    // Cached parses can remove entries from expectedResponses, so services
                    // answered from cache may drop out of the loop below.
                    applyDataCacheManagerMessage();

                    Log.d("[UCFMessageManager] There are some unreceived messages...");
                    List<String> unreachableServices = new ArrayList<>();
                    for (UCFService service : expectedResponses.values()) {
                        // The stored outbound SIP address is reset for every pending service, even
                        // one the service manager no longer holds. This makes the next start
                        // sequence ask for the gateway address again.
                        UCFCustoms.getInstance().resetOutSipAddress(service.getId());
                        if (UCFServiceManager.getInstance().getServiceById(service.getId()) != null) {
                            // Deduplicated by name, so a service that missed several replies
                            // appears once in the notification.
                            if (!unreachableServices.contains(service.getName()))
                                unreachableServices.add(service.getName());
                        }
                    }

                    // Clear all the expected responses
                    expectedResponses.clear();

                    // Show a notification
                    if (!unreachableServices.isEmpty()) {
                        // Skipped when every pending service has since been removed from the
                        // service manager.
                        Log.d("[UCFMessageManager] Showing unreachable service notification...");
                        Log.d("[UCFMessageManager] Unreachable services ", unreachableServices);
                        UCFAppService.getInstance().displayUnreachableServicesNotification(unreachableServices);
                    }
                });
            }
        };
    }

    /**
     * For each pending service still known to the service manager, replays the last cached alarm
     * and missed-call replies stored under its device MAC. The MAC list is built first because the
     * parse calls below remove entries from expectedResponses, and removing them while iterating
     * its values would fail.
     */
    public void applyDataCacheManagerMessage() {
        if (!expectedResponses.isEmpty()) {
            List<String> macList = new ArrayList<>();
            Log.d("[UCFMessageManager] There are some unreceived messages...");

            // Get the cached messages
            for (UCFService service : expectedResponses.values()) {
                if (UCFServiceManager.getInstance().getServiceById(service.getId()) != null) {
                    macList.add(service.getDeviceMacAddress());
                }
            }

            for (String mac : macList) {
                // Cache keys are a prefix plus the MAC address, for example "get_alarms_resp_" +
                // "AA" gives "get_alarms_resp_AA".
                UCFMessageBase message = DataCacheManager.getInstance().getLastMessageByKey("get_alarms_resp_" + mac);
                if (message != null) {
                    // The service found by MAC may be null; parseAlarmsResponse then falls back to
                    // the reply's channel SIP username.
                    parseAlarmsResponse((UCFMessageResponse) message, UCFServiceManager.getInstance().getServiceByMacAddress(mac));
                }

                message = DataCacheManager.getInstance().getLastMessageByKey("get_missed_calls_resp_" + mac);
                if (message != null) {
                    UCFService service = UCFServiceManager.getInstance().getServiceByMacAddress(mac);
                    // Missed calls are replayed only when a service owns this MAC, because
                    // manageGetMissedCallsResponse needs a service id.
                    if (service != null)
                        manageGetMissedCallsResponse((UCFMessageGetMissedCallsResponse) message, service.getId());
                }
            }
        }
    }

    /**
     * With a null id every SER_1060 service is considered.
     */
    public void send1060GatewaySipAddressRequest() {
        send1060GatewaySipAddressRequest(null);
    }

    /**
     * Returns false only when the service's device is a UCFDevice1760_1X with channel flag 1 set.
     * It returns true for a null service or a null device. Requests for false cases are not added
     * to expectedResponses, so those devices never trigger the unreachable notification.
     */
    public boolean waitExpectedResponses(UCFService service) {
        return service == null || service.getDevice() == null || (!(service.getDevice() instanceof UCFDevice1760_1X)
                || !service.getDevice().hasChannelFlag(1));
    }

    /**
     * Two-stage start for one service. Without outbound credentials but with control credentials,
     * it asks for the gateway SIP address over the control channel, and on success requests the
     * service data 2000 ms later. Otherwise it requests the service data at once.
     */
    public void requestGatewaySipAddressData(UCFService service) {
        Log.i("[UCFMessageManager] Request Available Service Data");
        if (service != null) {
            if (!service.areOutSipCredentialsAvailable() && service.areControlSipCredentialsAvailable()) {
                UCFMessageGetGatewaySipAddressRequest request =
                        new UCFMessageGetGatewaySipAddressRequest(service, UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(), new UCFMessageBase.UCFMessageBaseListener() {
                            @Override
                            public void onLinphoneChatMessageStateChanged(UCFMessageBase message, LinphoneChatMessage.State state) {

                            }

                            @Override
                            public void onReceivedResponse(UCFMessageBase message, String from, String to, String text, Date receivedDate) {
                                // The reply is parsed again from text. Success is checked before
                                // class, so an unsuccessful reply of any class just returns.
                                UCFMessageResponse response = (UCFMessageResponse)UCFMessageBase.fromJson(text);
                                Log.d("[UCFMessageManager] Get gateway sip address resp got!!!");
                                if (!response.isResultSuccess()) {
                                    Log.d("[UCFMessageManager] Get gateway sip address resp not successful");
                                    return;
                                }

                                if (response.getClass() != UCFMessageGetGatewaySipAddressResponse.class) {
                                    return;
                                }

                                Log.d("[UCFMessageManager] Parsing gateway sip address response...");

                                // When the service id from the sent message no longer resolves,
                                // the service is looked up by uid and channel number among
                                // SER_1060 services.
                                UCFService iService = UCFServiceManager.getInstance().getServiceById(message.getServiceId());
                                if (iService == null) {
                                    iService = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_1060, ((UCFMessageGetGatewaySipAddressResponse)response).getUid(),((UCFMessageGetGatewaySipAddressResponse) response).getChannelNumber());
                                }

                                if (iService != null) {
                                    // Clears the pending entry added when the request was sent,
                                    // provided getType() equals "get_gateway_sip_address_resp".
                                    expectedResponses.remove(response.getType() + iService.getId());

                                    String sipAddress = ((UCFMessageGetGatewaySipAddressResponse) response).getSip_address();
                                    // Outbound credentials are built from the reported SIP address
                                    // and the configured SIP server. The address is also persisted
                                    // per service id so it survives restarts.
                                    iService.setOutSipCredentials(new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), sipAddress, ""));
                                    UCFCustoms.getInstance().setOutSipAddress(iService.getId(), sipAddress);

                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    // Runs on the main looper after 2000 ms and re-fetches the
                                    // service by id, so it uses whatever instance the manager
                                    // holds then. requestServiceData only logs if the service is
                                    // gone.
                                    handler.postDelayed(() -> {
                                        // Delayed request for getting data
                                        UCFService delayedService = UCFServiceManager.getInstance().getServiceById(message.getServiceId());
                                        requestServiceData(delayedService);
                                    }, 2000);
                                } else {
                                    Log.d("[UCFMessageManager] Parsing gateway sip address response failed: service not found!");
                                }
                            }

                            @Override
                            public void onResult(UCFMessageBase message, ResultType result, Bundle info) {
                                if (message != null && result != ResultType.OK) {
                                    Log.w("[UCFMessageManager] Get Gateway Sip Address Request error!");
                                    if (result == ResultType.TIMEOUT) {
                                        Log.w("TIMEOUT");
                                    }
                                }
                            }
                        });

                UCFManager.getInstance().sendMessage(request, service.getControlSipCredentials().getUsername());
                // Registered even when waitExpectedResponses would return false, so every gateway
                // address request can lead to the unreachable notification.
                expectedResponses.put("get_gateway_sip_address_resp" + service.getId(), service);

                restartUnreceivedMessageTimer();
            } else {
                // The service already has outbound credentials or has no control credentials, so
                // the gateway step is skipped.
                Log.i("[UCFMessageManager] Sending 1060 Gateway SipAddress request ignored for service id = " + service.getId());

                requestServiceData(service);
            }
        } else {
            Log.w("[UCFMessageManager] requestGatewaySipAddressData ignored: service is null!");
        }
    }

    /**
     * Membership uses List.contains, so duplicates are judged by UCFService.equals. A null target
     * or source, or an empty source, leaves target unchanged.
     */
    private void addServiceNoDuplicate(List<UCFService> target, List<UCFService> source) { // Add to target the services of source which aren't already in target.
        if (target != null && source != null && source.size() > 0) {
            for (UCFService sourceService : source) {
                if (!target.contains(sourceService)) {
                    target.add(sourceService);
                }
            }
        }
    }

    /**
     * Collects services whose devices have capability 2, 4, 8 or 16, with no service repeated, and
     * optionally filters them to one id. Services with capability 2 go through the gateway address
     * step, which then requests data. All others go straight to requestServiceData. For example, a
     * device with capabilities 4 and 8 is added once via 4 and ends with missed-call and alarm
     * requests.
     */
    public void requestGatewaySipAddressData(String serviceId) {
        Log.i("[UCFMessageManager] Request gateway sip address");
        List<UCFService> services = UCFServiceManager.getInstance().getServicesByDeviceCapability(2);
        addServiceNoDuplicate(services, UCFServiceManager.getInstance().getServicesByDeviceCapability(4));
        addServiceNoDuplicate(services, UCFServiceManager.getInstance().getServicesByDeviceCapability(8));
        addServiceNoDuplicate(services, UCFServiceManager.getInstance().getServicesByDeviceCapability(16));

        if (services.size() > 0) {
            for (UCFService service : services) {
                if (serviceId != null && !serviceId.equals(service.getId()))
                    continue;

                // Assumes every collected service has a device, since the device was matched by
                // capability.
                if (service.getDevice().hasCapability(2)) {
                    requestGatewaySipAddressData(service);
                } else {
                    requestServiceData(service);
                }
            }
        } else {
            Log.w("[UCFMessageManager] Sending 1060 Gateway SipAddress request: no service for type SER_1060!");
        }
    }

    /**
     * Each capability is checked on its own, so one service can receive up to three requests. The
     * alarm and contact senders apply their own filters again: PULL_ALARMS mode for alarms,
     * SER_1060 type for contacts, and outbound credentials for both.
     */
    public void requestServiceData(UCFService service) {
        if (service != null) {
            if (service.getDevice().hasCapability(4)) {
                getMissedCallsRequest(service);
            }

            if (service.getDevice().hasCapability(8)) {
                send1060AlarmsRequest(service.getId());
            }

            if (service.getDevice().hasCapability(16)) {
                send1060AvailableContactsRequest(service.getId());
            }
        } else {
            Log.w("[UCFMessageManager] requestServiceData ignored: service is null!");
        }
    }

    /**
     * Gateway address request without a listener. The request id is recorded so that the reply,
     * dispatched by class in handleReceivedMessage, reaches parseGatewaySipAddressResponse and
     * finds this service. A service is skipped when it already has outbound credentials or lacks
     * control credentials.
     */
    public void send1060GatewaySipAddressRequest(String serviceId) {
        Log.i("[UCFMessageManager] Request gateway sip address");
        List<UCFService> services = UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_1060);
        if (services.size() > 0) {
            for (UCFService service : services) {
                if ((serviceId == null || serviceId.equals(service.getId())) &&
                        !service.areOutSipCredentialsAvailable() &&
                        service.areControlSipCredentialsAvailable()) {
                    UCFMessageGetGatewaySipAddressRequest request = new UCFMessageGetGatewaySipAddressRequest(service);
                    messageIdServices.put(request.getId(), service);
                    // Registered before sending, so a reply can never arrive before its pending
                    // entry exists.
                    expectedResponses.put("get_gateway_sip_address_resp" + service.getId(), service);
                    UCFManager.getInstance().sendMessage(request.toJson(), service.getControlSipCredentials().getUsername());

                    restartUnreceivedMessageTimer();
                } else {
                    Log.i("[UCFMessageManager] Sending 1060 Gateway SipAddress request ignored for service id = " + service.getId());
                }
            }
        } else {
            Log.w("[UCFMessageManager] Sending 1060 Gateway SipAddress request: no service for type SER_1060!");
        }
    }

    /**
     * Needs personal SIP credentials, and sets the default proxy configuration to them before
     * sending. The IntroductionResponse comes back through handleReceivedMessage, is buffered
     * under its MAC address and is parsed by parseMissedCallsResponse.
     */
    public void sendIntroductionRequest() {
        Log.i("[UCFMessageManager] Sending introduction request");

        if (UCFManager.getInstance().getCurrentPersonalSipCredentials() == null) {
            Log.e("[UCFMessageManager] Unable to send introduction, no valid personal SIP credentials found");
            return;
        }

        // Update the default proxy config
        UCFCustoms.getInstance().setDefaultProxyConfig(UCFManager.getInstance().getCurrentPersonalSipCredentials().getUsername());

        UCFMessageIntroductionRequest request = new UCFMessageIntroductionRequest();
        UCFManager.getInstance().sendMessage(request.toJson(), UCFManager.getInstance().getCurrentPersonalSipCredentials().getUsername());
    }

    public void send2VoiceCloudMissedCallsRequest() {
        send2VoiceCloudMissedCallsRequest(null);
    }

    /**
     * Sends to every active cloud service, or only to the one whose id matches. No pending entry
     * is added and no timer restarts, so a missing reply is never reported as unreachable.
     */
    public void send2VoiceCloudMissedCallsRequest(String serviceId) {
        Log.i("[UCFMessageManager] Sending 2Voice Cloud missed call request for service id = " + serviceId);

        List<UCFService> services = UCFServiceManager.getInstance().get2VoiceActiveCloudServices();
        if (services.size() > 0) {
            for (UCFService service : services) {
                if (serviceId == null || serviceId.equals(service.getId())) {
                    UCFMessageGetMissedCallsRequest request = new UCFMessageGetMissedCallsRequest(service);
                    UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());
                } else {
                    Log.i("[UCFMessageManager] Sending 2Voice Cloud missed call request ignored for service id = " + service.getId());
                }
            }
        } else {
            Log.w("[UCFMessageManager] Sending 2Voice Cloud missed call request: no 2Voice Cloud service found!");
        }
    }

    /**
     * Records the request id so that parseCallDeviceResponse can match the reply and notify
     * listeners. The caller name is sent as an empty string, unlike the SER_1060 variant.
     */
    public void send2VoiceCloudCallDeviceRequest(String contactId) {
        Log.i("[UCFMessageManager] Sending 2Voice call device request");
        UCFServiceContact contact = UCFServiceManager.getInstance().getContactById(contactId);
        if (contact == null) {
            Log.w("[UCFMessageManager] Sending 2Voice call device request failed: contact does not exist");
            return;
        }

        UCFService service = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
        if (service == null) {
            Log.w("[UCFMessageManager] Sending 2Voice call device request failed: service does not exist");
            return;
        }

        UCFMessageCallDeviceRequest request = new UCFMessageCallDeviceRequest(service, contact, "");
        messageIdServices.put(request.getId(), service);

        UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());
    }

    public void send1060StartRequests() {
        send1060StartRequests(null);
    }

    /**
     * Also runs after a gateway address is stored. By then the service has outbound credentials,
     * so the loop sends it straight to requestServiceData.
     */
    public void send1060StartRequests(String serviceId) {
        requestGatewaySipAddressData(serviceId);
    }

    /**
     * Sends a missed-calls request with a listener, so the reply bypasses the buffer and goes to
     * manageGetMissedCallsResponse with the sending message's service id. Nothing is sent without
     * outbound credentials.
     */
    public void getMissedCallsRequest(UCFService service) {
        if (service == null) {
            Log.w("[UCFMessageManager] getMissedCallsRequest ignored: service is null!");
            return;
        }

        Log.i("[UCFMessageManager] Sending 1060 missed call request for service id = " + service.getId());
        if (service.areOutSipCredentialsAvailable()) {
            UCFMessageGetMissedCallsRequest request = new UCFMessageGetMissedCallsRequest(service, UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(), new UCFMessageBase.UCFMessageBaseListener() {
                @Override
                public void onLinphoneChatMessageStateChanged(UCFMessageBase message, LinphoneChatMessage.State state) {

                }

                @Override
                public void onReceivedResponse(UCFMessageBase message, String from, String to, String text, Date receivedDate) {
                    Log.d("[UCFMessageManager] Parsing missed calls response...");
                    // Success is checked before class, so an unsuccessful reply of any class
                    // returns here.
                    UCFMessageResponse response = (UCFMessageResponse)UCFMessageBase.fromJson(text);
                    Log.d("[UCFMessageManager] Get Missed Call resp got!!!");
                    if (!response.isResultSuccess()) {
                        Log.d("[UCFMessageManager] Get Missed Call resp not successful");
                        return;
                    }

                    if (response.getClass() != UCFMessageGetMissedCallsResponse.class) {
                        return;
                    }

                    manageGetMissedCallsResponse((UCFMessageGetMissedCallsResponse)response, message.getServiceId());
                }

                @Override
                public void onResult(UCFMessageBase message, ResultType result, Bundle info) {
                    if (message != null && result != ResultType.OK) {
                        Log.w("[UCFMessageManager] Get MissedCalls Request error!");
                        if (result == ResultType.TIMEOUT) {
                            Log.w("TIMEOUT");
                        }
                    }
                }
            });

            UCFManager.getInstance().sendMessage(request, service.getOutSipCredentials().getUsername());
            // The timer below restarts even when no pending entry is added, which only postpones
            // the check.
            if (waitExpectedResponses(service)) {
                expectedResponses.put("get_missed_calls_resp" + service.getId(), service);
            }

            restartUnreceivedMessageTimer();
        } else {
            Log.i("[UCFMessageManager] Sending 1060 missed call request ignored for service id = " + service.getId());
        }
    }

    /**
     * Applies a missed-calls reply to the service with serviceId. It replaces an UNDEFINED service
     * with a SER_PHASE_B one, clears the pending entry, and stores the calls newest first. It
     * requests a notification only when the newest call is later than the last one recorded, then
     * notifies listeners.
     */
    public void manageGetMissedCallsResponse(UCFMessageGetMissedCallsResponse message, String serviceId) {
        List<UCFMissedCall> missedCalls;

        UCFService service;

        String deviceMacAddress = message.getMacAddress();

        missedCalls = message.getMissedCalls();

        EDeviceType deviceType = UCFServiceManager.getInstance().getServiceDeviceTypeByMacAddress(deviceMacAddress);

        // Sorted descending by date time, so index 0 is the newest call; 10:00 and 11:00 become
        // [11:00, 10:00]. The image and the notification check below both rely on this order.
        Collections.sort(missedCalls, (missedCall1, missedCall2) -> missedCall2.getDateTime().compareTo(missedCall1.getDateTime()));

        service = UCFServiceManager.getInstance().getServiceById(serviceId);

        // Without a service for serviceId the reply is dropped and its pending entry is left for
        // the unreachable timer.
        if (service == null) {
            Log.d("[UCFMessageManager] Unable to process missed calls, because service is null and the message is coming from non Norbero Cloud device");
            return;
        } else if (service.getType() == UCFService.Type.UNDEFINED) {
            // Alarms are taken from the old service before it is replaced, and restored onto the
            // replacement.
            List<UCFAlarm> oldAlarms = service.getAlarms();

            service = new UCFService(deviceType.toString(), UCFService.Type.SER_PHASE_B, "", deviceMacAddress, null);
            UCFServiceManager.getInstance().addOrReplaceService(service);
            Log.d("[UCFMessageManager] processMissedCalls added service SER_CFWB ", deviceMacAddress, " ", "");

            // The replacement is looked up by the channel SIP username set on the message. If that
            // lookup fails, handling stops and the missed calls are not stored.
            service = UCFServiceManager.getInstance().getServiceBySipUsername(message.getChannelSipUsername());
            if (service == null) {
                Log.d("[UCFMessageManager] processMissedCalls service is again null");
                return;
            }

            service.setAlarms(oldAlarms);

            // Call the listeners to tell them that the service contacts have been retrieved
            for (ISipMessageReceivedListener currentListener : sipMessageReceivedListeners) {
                currentListener.onAvailableServiceContactsReceived(service.getId(), service.getContacts());
            }
        } else {
            Log.d("[UCFMessageManager] processMissedCalls service data ", service.getId() != null ? service.getId() : "null", " ", service.getName() != null ? service.getName() : "null");
        }

        // The key uses the serviceId argument, not the id of any replacement service.
        expectedResponses.remove(message.getType() + serviceId);

        if (missedCalls.size() == 0) {
            // An empty list clears the stored calls without a notification or any listener
            // callback.
            service.clearMissedCalls();
        } else {
            // The last known call time comes from the service, or else from the value persisted
            // per service id.
            String lastMissedCallTime = null;
            if (service.getLastMissedCall() != null)
                lastMissedCallTime = service.getLastMissedCall().getTime();
            else if (service.getId() != null)
                lastMissedCallTime = UCFCustoms.getInstance().getLastMissedCall(serviceId);

            boolean showNotification = true;

            // With no previous time, a notification is always wanted. A parse failure leaves the
            // current time in place: an unparsable stored time, for example, turns into "now", so
            // a newest call earlier than now gives no notification.
            if (lastMissedCallTime != null) {
                Date last_date = new Date();

                SimpleDateFormat sdfo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    last_date = sdfo.parse(lastMissedCallTime);
                } catch (ParseException e) {
                    Log.d("Exception" + e.getLocalizedMessage());
                }

                Date date = new Date();
                try {
                    date = sdfo.parse(missedCalls.get(0).getTime());
                } catch (ParseException e) {
                    Log.d("Exception" + e.getLocalizedMessage());
                }

                // Equal times give false, so a resend of the same newest call does not notify
                // again.
                if (date.after(last_date))
                    showNotification = true;
                else
                    showNotification = false;
            }

            // Don't show notification if the user is in MissedCallActivity
            if (showNotification && UCFCustoms.getInstance().isMissedCallActivityVisible()) {
                showNotification = false;
            }

            // Set the service id
            for (UCFMissedCall missedCall : missedCalls) {
                missedCall.setServiceId(service.getId());
                missedCall.setServiceName(service.getName());
                // A snapshot is offered only when the reply enables snapshots, the call is not
                // "intercom", and the service lacks channel flag 1.
                boolean isSnapshotEnabled = message.isSnapshotEnabled();
                boolean isIntercomCall = missedCall.getCallType() != null && missedCall.getCallType().equals("intercom");
                boolean isAudioSettings1760 = service.hasChannelFlag(1);
                if (isAudioSettings1760) {
                    isSnapshotEnabled = false;
                }

                missedCall.setSnapshotAvailable(isSnapshotEnabled && !isIntercomCall);
            }

            // The latest image belongs to the newest call, index 0 after the sort, and is
            // persisted under that call's id.
            if (message.getLatestImage() != null && !message.getLatestImage().isEmpty()) {
                String base64Snapshot = message.getLatestImage();
                UCFCustoms.getInstance().setMissedCallSnapshot(missedCalls.get(0).getId(), base64Snapshot);
                missedCalls.get(0).setBase64Snapshot(base64Snapshot);
            }

            service.setMissedCalls(missedCalls);

            // Read after setMissedCalls, so the persisted value is the time of the newest stored
            // call, which the next comparison reads.
            UCFCustoms.getInstance().setLastMissedCall(service.getId(), service.getLastMissedCall().getTime());

            if (showNotification) {
                UCFAppService.getInstance().requestMissedCallNotification();
            }

            // Call the listeners to tell them that new missed calls have been received
            for (ISipMessageReceivedListener currentListener : sipMessageReceivedListeners)
                currentListener.onMissedCallsReceived();
        }
    }
    
    /**
     * Returns the first service with device capability 1 whose id equals serviceId and that has
     * outbound credentials. Returns null when serviceId is null or nothing matches.
     */
    public UCFService getServiceByIdAndCapability(String serviceId, int capability) {
        List<UCFService> services = UCFServiceManager.getInstance().getServicesByDeviceCapability(1);
        if (services.size() > 0) {
            for (UCFService service : services) {
                if (serviceId != null && serviceId.equals(service.getId()) && service.areOutSipCredentialsAvailable()) {
                    return service;
                }
            }
        }

        return null;
    }

    /**
     * Requests the image of one missed call, identified by its timestamp, from a service with
     * device capability 1. Listeners receive the service id, the timestamp taken back from the
     * sent request, and the image.
     */
    public void send1060MissedCallImageRequest(String serviceId, Long missedCallTs) {
        Log.i("[UCFMessageManager] Sending 1060 missed call image request");
        List<UCFService> services = UCFServiceManager.getInstance().getServicesByDeviceCapability(1);
        if (services.size() > 0) {
            for (UCFService service : services) {
                if (serviceId != null && serviceId.equals(service.getId()) && service.areOutSipCredentialsAvailable()) {
                    if (waitExpectedResponses(service)) {
                        // Registered and the timer restarted before the request is even built, so
                        // the timeout counts from this point.
                        expectedResponses.put("get_missed_call_image_resp" + service.getId(), service);
                    }

                    restartUnreceivedMessageTimer();

                    UCFMessageGetMissedCallImageRequest request =
                            new UCFMessageGetMissedCallImageRequest(service,
                                    UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(),
                                    missedCallTs,
                                    new UCFMessageBase.UCFMessageBaseListener() {
                        @Override
                        public void onLinphoneChatMessageStateChanged(UCFMessageBase message, LinphoneChatMessage.State state) {

                        }

                        @Override
                        public void onReceivedResponse(UCFMessageBase message, String from, String to, String text, Date receivedDate) {
                            if (message != null && text != null) {
                                Log.d("[UCFMessageManager] Get MissedCall Image Request response received!");

                                // Parse the response
                                UCFMessageResponse response = (UCFMessageResponse)UCFMessageBase.fromJson(text);

                                // Here the class is checked before success, so a reply of another
                                // class is logged as such and dropped.
                                if (response.getClass() != UCFMessageGetMissedCallImageResponse.class) {
                                    Log.w("[UCFMessageManager] Get MissedCall Image Request response is not UCFMessageGetMissedCallImageResponse class!");
                                    return;
                                }

                                if (!response.isResultSuccess()) {
                                    Log.w("[UCFMessageManager] Get missed call image resp not successful");
                                    return;
                                }

                                Log.d("[UCFMessageManager] Parsing missed call image response...");

                                UCFService service = UCFServiceManager.getInstance().getServiceById(message.getServiceId());
                                if (service != null) {
                                    // Clears the pending entry only when a service with the sent
                                    // message's id still exists.
                                    expectedResponses.remove(response.getType() + service.getId());
                                    for (ISipMessageReceivedListener currentListener : sipMessageReceivedListeners) {
                                        currentListener.onMissedCallImageReceived(service.getId(), ((UCFMessageGetMissedCallImageRequest) message).getMissedCallTs(), ((UCFMessageGetMissedCallImageResponse)response).getImage());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onResult(UCFMessageBase message, ResultType result, Bundle info) {
                            if (message != null && result != ResultType.OK) {
                                Log.w("[UCFMessageManager] Get missed call image error!");
                                if (result == ResultType.TIMEOUT) {
                                    Log.w("TIMEOUT");
                                }
                            }
                        }
                    });

                    UCFManager.getInstance().sendMessage(request, service.getOutSipCredentials().getUsername());
                } else {
                    Log.i("[UCFMessageManager] Sending 1060 missed call Image request ignored for service id = " + service.getId());
                }
            }
        } else {
            Log.w("[UCFMessageManager] Sending 1060 missed call Image request: no service for type 1060!");
        }
    }

    public void send1060AlarmsRequest() {
        send1060AlarmsRequest(null);
    }
    
    public void send1060AlarmsRequest(String serviceId) {
        Log.i("[UCFMessageManager] Sending 1060 alarm request");
        // Only services whose alarm management mode is PULL_ALARMS are asked. The request has no
        // listener and no id record, so the reply is buffered by handleReceivedMessage and matched
        // to its service through the channel SIP username.
        List<UCFService> services = UCFServiceManager.getInstance().getServicesByAlarmManagementMode(UCFDevice.EAlarmManagementMode.PULL_ALARMS);
        if (services.size() > 0) {
            for (UCFService service : services) {
                if ((serviceId == null || serviceId.equals(service.getId())) && service.areOutSipCredentialsAvailable()) {
                    UCFMessageGetAlarmsRequest request = new UCFMessageGetAlarmsRequest(service);
                    if (waitExpectedResponses(service)) {
                        expectedResponses.put("get_alarms_resp" + service.getId(), service);
                    }

                    UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());

                    restartUnreceivedMessageTimer();
                } else {
                    Log.i("[UCFMessageManager] Sending 1060 alarms request ignored for service id = " + service.getId());
                }
            }
        } else {
            Log.w("[UCFMessageManager] Sending 1060 alarms request: no service for type 1060!");
        }
    }

    public void send1060AvailableContactsRequest(String serviceId) {
        Log.i("[UCFMessageManager] Sending 1060 available device request");
        List<UCFService> services = UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_1060);
        if (services.size() > 0) {
            for (UCFService service : services) {
                if ((serviceId == null || serviceId.equals(service.getId())) && service.areOutSipCredentialsAvailable()) {
                    // The request id is recorded so parseAvailableContactsResponse can resolve the
                    // service even when the channel username lookup would fail.
                    UCFMessageGetAvailableDevicesRequest request = new UCFMessageGetAvailableDevicesRequest(service);
                    messageIdServices.put(request.getId(), service);

                    if (waitExpectedResponses(service)) {
                        expectedResponses.put("get_available_devices_resp" + service.getId(), service);
                    }

                    UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());

                    restartUnreceivedMessageTimer();
                } else {
                    Log.i("[UCFMessageManager] Sending 1060 Available Contacts request ignored for service id = " + service.getId());
                }
            }
        } else {
            Log.w("[UCFMessageManager] Sending 1060 Available Contacts request: no service for type 1060!");
        }
    }

    public void send1060CallDeviceRequest(String contactId) {
        Log.i("[UCFMessageManager] Sending 1060 call device request");
        UCFServiceContact contact = UCFServiceManager.getInstance().getContactById(contactId);
        if (contact == null) {
            Log.w("[UCFMessageManager] Sending 1060 call device request failed: contact does not exist");
            return;
        }

        UCFService service = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
        if (service == null) {
            Log.w("[UCFMessageManager] Sending 1060 call device request failed: service does not exist");
            return;
        }

        // The current cloud user's full name goes into the request, or null when no user is signed
        // in.
        UCFCloudUser user = UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getCurrentUser();

        UCFMessageCallDeviceRequest request = new UCFMessageCallDeviceRequest(service, contact, user != null ? user.getFullName() : null);
        messageIdServices.put(request.getId(), service);

        UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());
    }

    public void send1060CancelCallRequest(String contactId) {
        Log.i("[UCFMessageManager] Sending 1060 cancel call request");
        UCFServiceContact contact = UCFServiceManager.getInstance().getContactById(contactId);
        if (contact == null) {
            Log.w("[UCFMessageManager] Sending 1060 cancel call request failed: contact does not exist");
            return;
        }

        UCFService service = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
        if (service == null) {
            Log.w("[UCFMessageManager] Sending 1060 cancel call request failed: service does not exist");
            return;
        }

        // Unlike the call request, the cancel carries no caller name.
        UCFMessageCancelCallRequest request = new UCFMessageCancelCallRequest(service, contact, null);
        messageIdServices.put(request.getId(), service);

        UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());
    }

    /**
     * Asks the first SER_MAINTENANCE service for firmware upgrade status. The reply is handled by
     * UCFDeviceFwUpgradeManager only if it is newer than the last command.
     */
    public void sendFwUpgradeStatusRequest() {
        UCFService service = UCFServiceManager.getInstance().getFirstServiceByType(UCFService.Type.SER_MAINTENANCE);

        if (service == null) {
            Log.i("[UCFMessageManager] Fw upgrade status request failed, because there is no valid service.");
            return;
        }

        UCFMessageGetFwUpgradeStatusRequest request = new UCFMessageGetFwUpgradeStatusRequest(service);
        // The full JSON is logged only when Log.isEncryptionEnabled() returns true.
        if (Log.isEncryptionEnabled())
            Log.d("[UCFMessageManager] Sending fw upgrade status request message ", request.toJson());

        if (service.areOutSipCredentialsAvailable()) {
            UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());
        }
    }

    /**
     * Builds a start-download request from the version, URL and size held by
     * UCFDeviceFwUpgradeManager, with "https" and true as fixed arguments.
     */
    public void sendStartFwUpgradeRequest() {
        String fwVer = UCFDeviceFwUpgradeManager.getInstance().getAvailableFwVersion();
        String downloadUrl = UCFDeviceFwUpgradeManager.getInstance().getAvailableFwUrl();
        long fwSize = UCFDeviceFwUpgradeManager.getInstance().getAvailableFwSize();
        UCFService service = UCFServiceManager.getInstance().getFirstServiceByType(UCFService.Type.SER_MAINTENANCE);

        if (service == null) {
            Log.i("[UCFMessageManager] Starting fw upgrade failed, because there is no valid service.");
            return;
        }

        UCFMessageStartDownloadRequest request = new UCFMessageStartDownloadRequest(service, fwVer, downloadUrl, "https", fwSize, true);
        if (Log.isEncryptionEnabled())
            Log.d("[UCFMessageManager] Sending start fw upgrade message ", request.toJson());

        UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());
    }

    public void sendStopFwUpgradeRequest() {
        UCFService service = UCFServiceManager.getInstance().getFirstServiceByType(UCFService.Type.SER_MAINTENANCE);

        if (service == null) {
            Log.i("[UCFMessageManager] Stopping fw upgrade failed, because there is no valid service.");
            return;
        }

        // Sends the "cancel_download" command; the reply class UCFMessageFwUpgradeCommandResponse
        // is routed to the upgrade manager.
        UCFMessageFwUpgradeCommandRequest request = new UCFMessageFwUpgradeCommandRequest(service, "cancel_download");
        if (Log.isEncryptionEnabled())
            Log.d("[UCFMessageManager] Sending stop fw upgrade message ", request.toJson());

        UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());
    }

    public void sendRebootDeviceRequest() {
        UCFService service = UCFServiceManager.getInstance().getFirstServiceByType(UCFService.Type.SER_MAINTENANCE);
        if (service == null) {
            Log.i("[UCFMessageManager] Rebooting device failed, because there is no valid service.");
            return;
        }

        // Same command message as the stop request, carrying "reboot" instead.
        UCFMessageFwUpgradeCommandRequest request = new UCFMessageFwUpgradeCommandRequest(service, "reboot");
        if (Log.isEncryptionEnabled())
            Log.d("[UCFMessageManager] Sending reboot device message ", request.toJson());

        UCFManager.getInstance().sendMessage(request.toJson(), service.getOutSipCredentials().getUsername());
    }

    /**
     * Handles a gateway address reply that arrived without a listener. It resolves the service by
     * request id, or by uid and channel among SER_1060 services, then stores the outbound
     * credentials and persisted address. After that it starts the data requests through
     * send1060StartRequests.
     */
    synchronized void parseGatewaySipAddressResponse(UCFMessageResponse response) {
        if (response.getClass() != UCFMessageGetGatewaySipAddressResponse.class) {
            return;
        }

        Log.d("[UCFMessageManager] Parsing gateway sip address response...");

        UCFService service = messageIdServices.get(response.getId());
        if (service == null) {
            service = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_1060, ((UCFMessageGetGatewaySipAddressResponse)response).getUid(),((UCFMessageGetGatewaySipAddressResponse) response).getChannelNumber());
        }

        if (service != null) {
            // Dropping the id and pending entry first means a repeated reply with the same id
            // falls back to the uid and channel lookup.
            messageIdServices.remove(response.getId());
            expectedResponses.remove(response.getType() + service.getId());

            String sipAddress = ((UCFMessageGetGatewaySipAddressResponse) response).getSip_address();
            service.setOutSipCredentials(new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), sipAddress, ""));
            UCFCustoms.getInstance().setOutSipAddress(service.getId(), sipAddress);

            // Start following 1060 requests
            send1060StartRequests(service.getId());
        } else {
            Log.d("[UCFMessageManager] Parsing gateway sip address response failed: service not found!");
        }
    }

    /**
     * Parses a buffered missed-call or introduction reply, and returns for any other class. An
     * introduction from an unknown device creates a SER_PHASE_B service named after it. Apart from
     * that, storing, notification and listener steps match manageGetMissedCallsResponse, but the
     * service is found from the reply instead of from a sent message.
     */
    synchronized void parseMissedCallsResponse(UCFMessageResponse response) {
        List<UCFMissedCall> missedCalls;

        Log.d("[UCFMessageManager] parseMissedCallsResponse: Parsing missed calls response...");

        if (response == null) {
            Log.w("[UCFMessageManager] parseMissedCallsResponse: Ignored message is null!");
            return;
        }

        UCFService service = null;

        String deviceMacAddress;
        String serviceName = "";
        if (response.getClass() == UCFMessageGetMissedCallsResponse.class) {
            deviceMacAddress = ((UCFMessageGetMissedCallsResponse)response).getMacAddress();

            missedCalls = ((UCFMessageGetMissedCallsResponse) response).getMissedCalls();

            // Tries uid, MAC address and channel first, then the MAC address alone.
            service = UCFServiceManager.getInstance().getServiceByMacAddressOrUid(((UCFMessageGetMissedCallsResponse) response).getUid(), ((UCFMessageGetMissedCallsResponse) response).getMacAddress(), ((UCFMessageGetMissedCallsResponse) response).getChannelNumber());
            if (service == null) {
                service = UCFServiceManager.getInstance().getServiceByMacAddress(((UCFMessageGetMissedCallsResponse) response).getMacAddress());
            }
        } else if (response.getClass() == UCFMessageIntroductionResponse.class) {
            deviceMacAddress = ((UCFMessageIntroductionResponse) response).getMacAddress();

            serviceName = ((UCFMessageIntroductionResponse) response).getName();

            missedCalls = ((UCFMessageIntroductionResponse) response).getMissedCalls();

            // Introductions are resolved by the MAC-based key that handleReceivedMessage stored as
            // their channel SIP username.
            service = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
        } else {
            return;
        }

        EDeviceType deviceType = UCFServiceManager.getInstance().getServiceDeviceTypeByMacAddress(deviceMacAddress);

        // compareDateTime with the arguments swapped sorts newest first, the order the index 0
        // uses below rely on.
        Collections.sort(missedCalls, (missedCall1, missedCall2) -> missedCall2.compareDateTime(missedCall1.getDateTime()));

        Log.d("[UCFMessageManager] processMissedCalls service is null ", service == null);
        // Three outcomes. A missed-call reply with no service is dropped. An introduction with no
        // service, or any UNDEFINED service, is replaced by a new SER_PHASE_B service. A known
        // typed service is used as it is.
        if (service == null && response.getClass() != UCFMessageIntroductionResponse.class) {
            Log.d("[UCFMessageManager] Unable to process missed calls, because service is null and the message is coming from non Norbero Cloud device");
            return;
        } else if ((service == null && response.getClass() == UCFMessageIntroductionResponse.class) || (service != null && service.getType() == UCFService.Type.UNDEFINED)) {
            // Alarms of an UNDEFINED service are kept across the replacement; a brand-new service
            // starts with none.
            List<UCFAlarm> oldAlarms = service == null ? new ArrayList<>() : service.getAlarms();

            service = new UCFService(deviceType.toString(), UCFService.Type.SER_PHASE_B, serviceName, deviceMacAddress, null);
            UCFServiceManager.getInstance().addOrReplaceService(service);
            Log.d("[UCFMessageManager] processMissedCalls added service SER_CFWB ", deviceMacAddress, " ", serviceName);

            // The new service must be reachable by the reply's channel SIP username; otherwise
            // nothing is stored.
            service = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
            if (service == null) {
                Log.d("[UCFMessageManager] processMissedCalls service is again null");
                return;
            }

            service.setAlarms(oldAlarms);

            // Call the listeners to tell them that the service contacts have been retrieved
            for (ISipMessageReceivedListener currentListener : sipMessageReceivedListeners) {
                currentListener.onAvailableServiceContactsReceived(service.getId(), service.getContacts());
            }
        } else if (service != null) {
            Log.d("[UCFMessageManager] processMissedCalls service data ", service.getId() != null ? service.getId() : "null", " ", service.getName() != null ? service.getName() : "null");
        } else {
            Log.d("[UCFMessageManager] processMissedCalls: unable to parse, because service is still null");
            return;
        }

        // Removes the request id if one was recorded, so later lookups by that id no longer match.
        messageIdServices.remove(response.getId());
        expectedResponses.remove(response.getType() + service.getId());

        // A null or empty list clears the stored calls without notifying listeners.
        if (missedCalls == null || missedCalls.size() == 0) {
            service.clearMissedCalls();
        } else {
            String lastMissedCallTime = null;
            if (service.getLastMissedCall() != null)
                lastMissedCallTime = service.getLastMissedCall().getTime();
            else if (service.getId() != null)
                lastMissedCallTime = UCFCustoms.getInstance().getLastMissedCall(service.getId());

            boolean showNotification = true;

            if (lastMissedCallTime != null) {
                Date last_date = new Date();

                SimpleDateFormat sdfo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    last_date = sdfo.parse(lastMissedCallTime);
                } catch (ParseException e) {
                    Log.d("Exception" + e.getLocalizedMessage());
                }

                Date date = new Date();
                try {
                    date = sdfo.parse(missedCalls.get(0).getTime());
                } catch (ParseException e) {
                    Log.d("Exception" + e.getLocalizedMessage());
                }

                if (date.after(last_date))
                    showNotification = true;
                else
                    showNotification = false;
            }

            // Don't show notification if the user is in MissedCallActivity
            if (showNotification && UCFCustoms.getInstance().isMissedCallActivityVisible()) {
                showNotification = false;
            }

            // Set the service id
            for (UCFMissedCall missedCall : missedCalls) {
                missedCall.setServiceId(service.getId());
                missedCall.setServiceName(service.getName());
                // Introductions carry no snapshot setting, so their calls are never marked as
                // having a snapshot.
                boolean isSnapshotEnabled = false;
                if (response.getClass() == UCFMessageGetMissedCallsResponse.class)
                    isSnapshotEnabled = ((UCFMessageGetMissedCallsResponse) response).isSnapshotEnabled();
                boolean isIntercomCall = missedCall.getCallType() != null && missedCall.getCallType().equals("intercom");
                boolean isAudioSettings1760 = service.hasChannelFlag(1);
                if (isAudioSettings1760) {
                    isSnapshotEnabled = false;
                }

                missedCall.setSnapshotAvailable(isSnapshotEnabled && !isIntercomCall);
            }

            // Only missed-call replies carry a latest image, and it is attached to the newest
            // call.
            if (response.getClass() == UCFMessageGetMissedCallsResponse.class && ((UCFMessageGetMissedCallsResponse) response).getLatestImage() != null && !((UCFMessageGetMissedCallsResponse) response).getLatestImage().isEmpty()) {
                String base64Snapshot = ((UCFMessageGetMissedCallsResponse) response).getLatestImage();
                UCFCustoms.getInstance().setMissedCallSnapshot(missedCalls.get(0).getId(), base64Snapshot);
                missedCalls.get(0).setBase64Snapshot(base64Snapshot);
            }

            service.setMissedCalls(missedCalls);

            // Persists the newest time so that the next reply, even after a restart, is compared
            // against it.
            UCFCustoms.getInstance().setLastMissedCall(service.getId(), service.getLastMissedCall().getTime());

            if (showNotification) {
                UCFAppService.getInstance().requestMissedCallNotification();
            }

            // Call the listeners to tell them that new missed calls have been received
            for (ISipMessageReceivedListener currentListener : sipMessageReceivedListeners) {
                currentListener.onMissedCallsReceived();
            }
        }
    }

    /**
     * Applies new-format or plain-text alarm replies to a service, using the given one or
     * resolving it from the reply. It stores alarms newest first and rebuilds the service's
     * emergency contacts from active alarms. A notification is requested when the newest alarm is
     * later than the last stored one. Finally it updates the push alarm date for plain-text
     * replies.
     */
    synchronized void parseAlarmsResponse(UCFMessageResponse response, UCFService service) {
        List<UCFAlarm> alarms;
        if (response.getClass() != UCFMessageGetAlarmsResponse.class && response.getClass() != UCFMessageOldAlarmsResponse.class) {
            Log.w("[UCFMessageManager] Ignore parse alarm! message is not UCFMessageResponse");
            return;
        }

        Log.d("[UCFMessageManager] Parsing alarms response...");

        // Only plain-text replies carry a MAC address; new-format replies keep "" for the device
        // type lookup and the push date check.
        String deviceMacAddress = "";
        if (response.getClass() == UCFMessageOldAlarmsResponse.class) {
            deviceMacAddress = ((UCFMessageOldAlarmsResponse) response).getMacAddress();
            alarms = ((UCFMessageOldAlarmsResponse) response).getAlarms();
        } else {
            alarms = ((UCFMessageGetAlarmsResponse) response).getAlarms();
        }

        EDeviceType deviceType = UCFServiceManager.getInstance().getServiceDeviceTypeByMacAddress(deviceMacAddress);

        // Sorted newest first, so alarms.get(0) is the latest and, per sender, the newest event is
        // met first in the loop below.
        Collections.sort(alarms, (alarm1, alarm2) -> alarm2.getDateTime().compareTo(alarm1.getDateTime()));

        // A caller-supplied service, as from applyDataCacheManagerMessage, takes priority over the
        // channel username lookup.
        if (service == null)
            service = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());

        Log.d("[UCFMessageManager] processAlarms service is null ", service == null);
        if (service == null && response.getClass() == UCFMessageOldAlarmsResponse.class) {
            // An unknown plain-text sender becomes an UNDEFINED service. parseMissedCallsResponse
            // later replaces such a service with a SER_PHASE_B one while keeping its alarms.
            service = new UCFService(deviceType.toString(), UCFService.Type.UNDEFINED, ((UCFMessageOldAlarmsResponse) response).getName(), ((UCFMessageOldAlarmsResponse) response).getMacAddress(), null);
            UCFServiceManager.getInstance().addService(service);
            Log.d("[UCFMessageManager] processAlarms added service SER_UNDEFINED ", ((UCFMessageOldAlarmsResponse) response).getMacAddress(), " ", ((UCFMessageOldAlarmsResponse) response).getName());

            service = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
            if (service == null) {
                Log.d("[UCFMessageManager] processAlarms service is null after getServiceBySipUsername. Trying to retrieve it using its MAC address..");

                // Falls back to treating the MAC address as the service id.
                service = UCFServiceManager.getInstance().getServiceById(((UCFMessageOldAlarmsResponse) response).getMacAddress());
                if (service == null) {
                   Log.d("[UCFMessageManager] processAlarms service is again null, so it hasn't been retrieved. Exit..");
                    return;
                }
            }
        } else if (service != null) {
            Log.d("[UCFMessageManager] processMissedCalls service data ", service.getId(), " ", service.getName());
        } else {
            Log.d("[UCFMessageManager] processMissedCalls: unable to parse, because service is still null. Exit..");
            return;
        }

        messageIdServices.remove(response.getId());
        expectedResponses.remove(response.getType() + service.getId());

        // Set when the newest alarm is not later than the last stored one; it decides the push
        // date update at the end.
        boolean retransmitted = false;
        if (alarms == null || alarms.size() == 0) {
            // An empty list clears the alarms but still reaches the push date update below.
            service.clearAlarms();
        } else {
            String lastAlarmTime = null;
            if (service.getLastAlarm() != null)
                lastAlarmTime = service.getLastAlarm().getTime();
            else if (service.getId() != null)
                lastAlarmTime = UCFCustoms.getInstance().getLastAlarm(service.getId());

            boolean notificationNeeded = true;

            if (lastAlarmTime != null) {
                Date last_date = new Date();

                // This pattern differs from the missed-call one, matching the time format written
                // by adaptOldAlarmMessageToNewOne. A parse failure leaves the current time in that
                // variable.
                SimpleDateFormat sdfo = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                try {
                    last_date = sdfo.parse(lastAlarmTime);
                } catch (ParseException e) {
                    Log.d("Exception" + e.getLocalizedMessage());
                }

                Date date = new Date();
                try {
                    date = sdfo.parse(alarms.get(0).getTime());
                } catch (ParseException e) {
                    Log.d("Exception" + e.getLocalizedMessage());
                }

                if (date.after(last_date)) {
                    notificationNeeded = true;
                } else {
                    notificationNeeded = false;
                    // Equal or older means a resend: no notification, and the push date may be
                    // left alone.
                    retransmitted = true;
                }
            }

            // Keyed by sender, these record the first active and the first reset alarm met in
            // newest-first order.
            Map activeAlarmIds = new HashMap<>();
            Map resetAlarmIds = new HashMap<>();

            // Emergency contacts are rebuilt from scratch by the loop, so alarms no longer active
            // stop producing contacts.
            service.clearContactsForCallTypes(Collections.singletonList("emergency_call"));
            service.clearContactsForCallTypes(Collections.singletonList("emergency_auto_insertion"));

            for (UCFAlarm alarm : alarms) {
                alarm.setServiceId(service.getId());
                alarm.setServiceName(service.getName());

                // A reset counts only for a known alarm type and only once per sender.
                boolean isReset = alarm.getType() != null && alarm.getType() != UCFAlarm.Type.ALARM_UNKNOWN &&
                        alarm.getState() != null && alarm.getState().equals("reset") &&
                        !resetAlarmIds.containsKey(alarm.getSpecificSender());
                if (isReset)
                    resetAlarmIds.put(alarm.getSpecificSender(), alarm.getId());
                // An active alarm adds a contact only if no newer active or reset alarm from the
                // same sender came before it. With [reset, active] for sender S, the reset is met
                // first and blocks the active. With [active, reset], the active adds a contact.
                boolean shouldNotify = alarm.getType() != null && alarm.getType() != UCFAlarm.Type.ALARM_UNKNOWN &&
                        alarm.getState() != null && alarm.getState().equals("active") &&
                        !activeAlarmIds.containsKey(alarm.getSpecificSender()) &&
                        !resetAlarmIds.containsKey(alarm.getSpecificSender());

                // An emergency call alarm whose uptk reports the emergency call as disabled is not notified
                if (alarm.getCallType() != null && alarm.getCallType().equals("emergency_call")
                        && alarm.getUptkTypes() != null && alarm.getUptkTypes().equals("EC_DISABLED"))
                    shouldNotify = false;

                // A sender recorded here blocks its older active alarms in the rest of the list.
                if (shouldNotify) {
                    activeAlarmIds.put(alarm.getSpecificSender(), alarm.getId());

                    // For active cloud 2Voice services, a non-empty topological code enables
                    // emergency calling. Otherwise the call type must be "emergency_call", or a
                    // missing call type must come with both a topological code and uptk types.
                    boolean emergencyEnabled = service.is2VoiceActiveCloud() ?
                            (alarm.getTopologicalCode() != null && !alarm.getTopologicalCode().isEmpty()) :
                            ((alarm.getCallType() != null && alarm.getCallType().equals("emergency_call")) ||
                                    (alarm.getCallType() == null && alarm.getTopologicalCode() != null && alarm.getUptkTypes() != null));
                    boolean emergencyAutoInsertionEnabled = alarm.getCallType() != null && alarm.getCallType().equals("emergency_auto_insertion");
                    alarm.setEmergencyCallEnabled(emergencyEnabled);
                    alarm.setEmergencyAutoInsertionEnabled(emergencyAutoInsertionEnabled);

                    // Add contact
                    UCFServiceContact contact = new UCFServiceContact();
                    // One contact per notified sender, named after the alarm's shown sender; a
                    // missing call type defaults to "emergency_call".
                    contact.setServiceId(service.getId());
                    contact.setName(alarm.getShownSender());
                    contact.setCallType(alarm.getCallType() != null ? alarm.getCallType() : "emergency_call");
                    contact.setTopologicalCode(alarm.getTopologicalCode());
                    contact.setUptkTypes(alarm.getUptkTypes());
                    service.addContact(contact);
                }
            }

            service.setAlarms(alarms);

            // Persists the newest alarm time, which later replies are compared against.
            UCFCustoms.getInstance().setLastAlarm(service.getId(), service.getLastAlarm().getTime());

            // Even when a notification is suppressed, listeners are still told below.
            if (notificationNeeded && !UCFCustoms.getInstance().isAlarmsActivityVisible()) {
                UCFAppService.getInstance().requestAlarmNotification();
            }

            // Inform the listeners
            for (ISipMessageReceivedListener currentListener : sipMessageReceivedListeners)
                currentListener.onAlarmsReceived();
        }

        // Alarms that are not newer than the last stored one don't update the push notification alarm date,
        // unless the screen was turned on after a push
        if (retransmitted && UCFFirebaseMessagingService.pushNotificationAlarmDatesContain(deviceMacAddress) && !UCFKeepAliveHandler.getInstance().isScreenOnAfterPush()) {
            // A resend for a device that already has a push date, with the screen not turned on
            // after a push, leaves that date unchanged.
            Log.i("[Push Notification] Unnecessary update of push notification alarm date for device ", deviceMacAddress);
        } else {
            if (response.getClass() == UCFMessageOldAlarmsResponse.class) {
                Log.i("[Push Notification] Updating push notification alarm date for device ", deviceMacAddress);
                // Only plain-text replies update the push date, using the call id built from their
                // second line.
                UCFFirebaseMessagingService.insertPushNotificationAlarmDate(deviceMacAddress, ((UCFMessageOldAlarmsResponse) response).getCallId());
            } else {
                Log.i("[Push Notification] Ignored update of push notification alarm date for device " + deviceMacAddress + " because the message != UCFMessageOldAlarmsResponse");
            }
        }
    }

    synchronized void parseAvailableContactsResponse(UCFMessageResponse response) {
        if (response.getClass() != UCFMessageGetAvailableDevicesResponse.class) {
            Log.w("[UCFMessageManager] Ignore parse contacts! message is not UCFMessageGetAvailableDevicesResponse");
            return;
        }

        Log.d("[UCFMessageManager] Parsing available contacts response...");
        // Resolves the service by request id first, then by the channel SIP username that
        // handleReceivedMessage set. When neither finds one, the reply is dropped and its pending
        // entry remains.
        UCFService service = messageIdServices.get(response.getId());
        if (service == null) {
            service = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
        }

        if (service != null) {
            messageIdServices.remove(response.getId());
            expectedResponses.remove(response.getType() + service.getId());

            for (UCFServiceContact contact : ((UCFMessageGetAvailableDevicesResponse) response).getContacts())
                contact.setServiceId(service.getId());

            // Remove the smartphone, calling station and intercom contacts previously stored for the service
            service.clearContactsForCallTypes(Arrays.asList("smartphone", "calling_station", "intercom"));

            // The rebuilt list holds a synthetic "smartphone" contact named after the service,
            // followed by the received contacts. Listeners get only the received contacts, without
            // the synthetic one.
            List<UCFServiceContact> contacts = new ArrayList<>();

            // Add fake smartphone contact
            UCFServiceContact smartphoneContact = new UCFServiceContact();
            smartphoneContact.setServiceId(service.getId());
            smartphoneContact.setName(service.getName());
            smartphoneContact.setCallType("smartphone");
            contacts.add(smartphoneContact);

            // Add the available contacts
            contacts.addAll(((UCFMessageGetAvailableDevicesResponse)response).getContacts());

            // Add the contacts to the service
            service.addContacts(contacts);

            // Call the listeners to tell them that the service contacts have been retrieved
            for (ISipMessageReceivedListener currentListener : sipMessageReceivedListeners) {
                // Listeners are called even when the reply holds no contacts.
                currentListener.onAvailableServiceContactsReceived(service.getId(), ((UCFMessageGetAvailableDevicesResponse)response).getContacts());
            }
        }
    }

    synchronized void parseCallDeviceResponse(UCFMessageResponse response) {
        // Only replies to requests sent through send1060CallDeviceRequest,
        // send2VoiceCloudCallDeviceRequest or send1060CancelCallRequest are matched; unknown ids
        // are ignored without any callback.
        UCFService service = messageIdServices.get(response.getId());
        if (service != null) {
            messageIdServices.remove(response.getId());
            expectedResponses.remove(response.getType() + service.getId());

            for (ISipMessageReceivedListener currentListener : sipMessageReceivedListeners)
                currentListener.onCallRequestResult(response.isResultSuccess());
        }
    }

    public void reset() {
        if (mReceivedMessageTimer != null) {
            mReceivedMessageTimer.cancel();
            mReceivedMessageTimer.purge();
        }

        if (mUnreceivedMessageTimer != null) {
            mUnreceivedMessageTimer.cancel();
            mUnreceivedMessageTimer.purge();
        }

        // Cancels both timers and forgets pending requests and buffered alarm and missed-call
        // replies. The next send or buffered reply starts fresh timers, because the restart
        // methods create new Timer objects.
        messageIdServices.clear();
        expectedResponses.clear();

        mLastAlarmMessages.clear();
        mLastMissedCallsMessages.clear();
        // Stops the firmware text from being flushed again.
        mLastFwUpgradeMessageText = null;
    }

    public void destroy() {
        reset();
        // Unlike reset, also drops all listeners and the shared instance.
        sipMessageReceivedListeners.clear();
        instance = null;
    }
}
