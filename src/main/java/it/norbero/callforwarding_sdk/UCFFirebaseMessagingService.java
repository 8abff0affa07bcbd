/*
 * Receives Firebase Cloud Messaging tokens and data messages and routes them into the SDK. Tokens
 * are kept in a static field backed by UCFCustoms. Once the app service is ready, a new token
 * triggers account login and a cloud registration call on the main thread. Data messages pass a
 * chain of gates and then go down one of two paths. The cloud path validates fields, stores a
 * UCFCloudPushNotification under a generated id and asks UCFAppService to display it. The SIP path
 * wakes or starts UCFAppService, and it records send times per call id and per device so that
 * recurring alarm pushes spaced in ten-minute steps can be filtered out.
 */
package it.norbero.callforwarding_sdk;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1083_83;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_3X;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudPushNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Subclass of FirebaseMessagingService to handle FCM Push Notifications
 */
public class UCFFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Cached FCM token; null until set by a token callback or lazily loaded from UCFCustoms by
     * getLatestToken.
     */
    private static String refreshedToken;
    /**
     * Main-thread handler used to run token follow-up work on the UI looper, whatever thread the
     * Firebase callback arrives on.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set at the end of init; retrieveRefreshedToken does nothing until it is true.
     */
    private static boolean initialized;
    /**
     * Send times of recent SIP pushes used by the filter; shallFilterCurrentMessage trims it to
     * entries at most 5 s older than the newest push.
     */
    private static List<Date> pushNotificationDates;
    /**
     * Per-device alarm reference time, keyed by the device string passed to
     * insertPushNotificationAlarmDate; entries older than 24 h are dropped during filtering.
     */
    private static Map<String, Date> pushNotificationAlarmDates;
    /**
     * Send time of each SIP push keyed by its call-id, so a later alarm can look up when its push
     * was sent.
     */
    private static Map<String, Date> pushNotificationCallIdDates;
    /**
     * Pending cloud notifications keyed by the id handed to
     * UCFAppService.displayCloudNotification; entries stay until removeCloudNotificationAppMessage
     * is called.
     */
    private static Map<Integer, UCFCloudPushNotification> cloudPushNotifications;

    public UCFFirebaseMessagingService() {
        super();
        // The collections are static and may not exist yet if init was never called, so the
        // system-created service makes sure they exist before any message arrives.
        construct();
        Log.i("[Push Notification] Push Service created!");
    }

    /**
     * Prepares the shared state and, when no token is known yet, schedules a check 60 s later. It
     * clears every collection, so all pending cloud notifications and filter history are lost.
     */
    public static void init() {
        Log.d("[Push Notification] init");
        construct();

        pushNotificationDates.clear();
        pushNotificationAlarmDates.clear();
        pushNotificationCallIdDates.clear();
        cloudPushNotifications.clear();

        // getLatestToken also falls back to the persisted value, so the delayed retrieval is
        // scheduled only when neither memory nor UCFCustoms has a token.
        if (getLatestToken() == null) {
            Log.d("[UCFFirebaseMessagingService] Latest token is null. If we do not receive a new token in one minute, try to retrieve it.");
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // The delayed check runs only when the app service is ready. By then initialized
                // is already true, because it is set below before the 60 s delay can elapse.
                if (UCFAppService.isReady()) {
                    if (getLatestToken() == null) {
                        Log.d("[UCFFirebaseMessagingService] Latest token is still null. We shall retrieve it");
                        retrieveRefreshedToken();
                    } else {
                        Log.d("[UCFFirebaseMessagingService] Latest token is not null. No need to retrieve it");
                    }
                }
            }, 60000);
        }
        initialized = true;
    }

    /**
     * Lazily creates each collection only if null, so calling it repeatedly keeps existing
     * contents.
     */
    private static void construct() {
        Log.d("[Push Notification] construct");
        if (pushNotificationDates == null) pushNotificationDates = new ArrayList<>();
        if (pushNotificationAlarmDates == null) pushNotificationAlarmDates = new HashMap<>();
        if (pushNotificationCallIdDates == null) pushNotificationCallIdDates = new HashMap<>();
        if (cloudPushNotifications == null) cloudPushNotifications = new HashMap<>();
    }

    /**
     * Clears only the SIP filter history, each collection guarded against null. Unlike init, it
     * leaves pending cloud notifications untouched.
     */
    public static void resetSipMessageFilter() {
        Log.d("[Push Notification] resetSipMessageFilter");
        if (pushNotificationDates != null) {
            pushNotificationDates.clear();
        }
        if (pushNotificationAlarmDates != null) {
            pushNotificationAlarmDates.clear();
        }
        if (pushNotificationCallIdDates != null) {
            pushNotificationCallIdDates.clear();
        }
    }

    @Override
    public void onNewToken(String token) {
        // Called when a new token for the default Firebase project is generated.
        Log.w("[UCFFirebaseMessagingService] New token received...");
        Log.i("[Push Notification] Previous refreshed token: " + refreshedToken);
        Log.i("[Push Notification] Current refreshed token: " + token);
        // The same path is used as for an explicitly requested token, so a rotated token is stored
        // and re-registered.
        onTokenRetrieved(token);
    }

    /**
     * Asks Firebase for the current token asynchronously; the result is handled in the completion
     * listener, and a failed task is logged and dropped without changing the stored token.
     */
    public static void retrieveRefreshedToken() {
        Log.v("[UCFFirebaseMessagingService] Getting refreshed token...");
        if (!initialized) {
            Log.w("[UCFFirebaseMessagingService] Unable to get refreshed token, service not yet initialized...");
            return;
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w("[UCFFirebaseMessagingService] Getting refreshed token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.v("[UCFFirebaseMessagingService] Refreshed token got", token);
                    onTokenRetrieved(token);
                });
    }

    /**
     * Persists the token immediately, but defers login to the main thread. There it runs only when
     * the app service is ready, the manager exists and the enable_push_id resource flag is true.
     * requireNonNull throws if the manager's context is null.
     */
    private static void onTokenRetrieved(String token) {
        setLatestToken(token);
        mHandler.post(() -> {
            if (UCFAppService.isReady() && UCFManager.isInstanciated() && Objects.requireNonNull(UCFManager.getInstance().getContext()).getResources().getBoolean(R.bool.enable_push_id)) {
                UCFManager.getInstance().loginWithAccounts();
                if (UCFCloudManager.isLoggedIn()) {
                    // When a cloud session exists, setPushNotificationRegistrationID is called
                    // with null.
                    UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).setPushNotificationRegistrationID(null);
                }
            }
        });
    }

    /**
     * Keeps the in-memory cache and the UCFCustoms copy in step; getLatestToken reads the
     * persisted value back when the cache is empty.
     */
    private static void setLatestToken(String token) {
        refreshedToken = token;
        UCFCustoms.getInstance().setPushNotificationRegistrationID(refreshedToken);
    }

    /**
     * Returns the cached token, loading it from UCFCustoms the first time it is null; may still
     * return null if nothing was ever stored.
     */
    public static String getLatestToken() {
        if (refreshedToken == null) {
            refreshedToken = UCFCustoms.getInstance().getPushNotificationRegistrationID();
        }
        return refreshedToken;
    }

    protected void startLinphoneService() {
        Log.i("[Push Notification] Service is not active! Starting it...");
        // Set before the start request so that UCFAppService can tell it was launched by a push.
        UCFAppService.isStartedFromFirebase = true;

        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, UCFAppService.class);
        // From Android O on, a service started from the background must be started as a foreground
        // service, so the API level picks the start call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Gates run in a fixed order: user exit, pending update, service start (which does not stop
     * processing), manager instance, then auto-login. Only messages with a non-empty data payload
     * are dispatched.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i("[Push Notification] Push received!");

        if (UCFCustoms.getExit(this)) {
            Log.i("[Push Notification] Push notification ignored: user exited the app!");
            return;
        }

        if (UCFCustoms.getUpdating(this)) {
            Log.i("[Push Notification] Push notification ignored: app requires action from the user to complete the update!");
            return;
        }

        Log.i("[Push Notification] Passo3!");
        // If the service is not ready it is started here, but processing still continues only when
        // UCFManager already exists.
        if (!UCFAppService.isReady()) startLinphoneService();
        if (!UCFManager.isInstanciated()) {
            Log.i("[Push Notification] Push notification ignored: UCF Manager is not instanciated!");
            return;
        }

        if (!UCFCustoms.getAutoLogin(this)) {
            Log.i("[Push Notification] Push notification ignored: no valid account set!");
            return;
        }

        // Check if the message contains data
        if (message.getData().size() > 0) {
            Map<String, String> data = message.getData();
            // The full payload is logged only when log encryption is enabled.
            if (Log.isEncryptionEnabled()) Log.i("[Push Notification] Message data " + data);
            // The b64-msg field is handed to DataCacheManager before routing, for both cloud and
            // SIP messages.
            if (data.containsKey("b64-msg")) DataCacheManager.getInstance().evaluateData(data.get("b64-msg"));

            // Only the exact source value norbero_cloud takes the cloud path; a missing or
            // different source falls through to SIP processing.
            if (data.containsKey("source") && Objects.requireNonNull(data.get("source")).equals("norbero_cloud")) {
                // Cloud notifications are dropped entirely while a device test or firmware upgrade
                // is active.
                if (UCFDeviceTestManager.getInstance().isActivated() || UCFDeviceFwUpgradeManager.getInstance().isActivated()) {
                    return;
                }
                processNorberoCloudNotification(data);
            } else {
                processSipNotification(data);
            }
        }
    }

    /**
     * Deletes the Firebase token on a background thread, and ignores its result, only when the
     * in-memory token is non-null. The persisted copy is not consulted, so a token that was never
     * loaded into memory is not revoked.
     */
    static void revokeToken() {
        // Revoke FCM Token
        if (refreshedToken != null) {
            Log.i("[Push Notification] Revoking token...");
            new Thread(new Runnable() {
                @Override
                @SuppressWarnings("ResultOfMethodCallIgnored")
                public void run() {
                    FirebaseMessaging.getInstance().deleteToken();
                }
            }).start();
        } else Log.i("[Push Notification] No need to revoke token");
    }

    /**
     * Validates a cloud payload field by field and returns at the first failed check. Order
     * matters: the device model is converted first, then the support flag, the device type, the
     * user match, and the device_uid and action fields are checked.
     */
    private void processNorberoCloudNotification(Map<String, String> data) {
        Log.d("[Push Notification] processNorberoCloudNotification");
        UCFDevice receivedDevice = null;
        if (data.containsKey("device_model")) {
            receivedDevice = UCFDevice.convertToDevice(EDeviceType.fromString(data.get("device_model")));
        }

        if (!UCFCustoms.areTwoVoiceCloudDevicesSupported()) {
            Log.w("[UCFFirebaseMessagingService] Two voice cloud devices are not supported!");
            return;
        }

        // Only the three listed device classes are accepted; a missing model or any other
        // conversion result ends processing.
        if (receivedDevice == null || (!(receivedDevice instanceof UCFDevice1083_83) && !(receivedDevice instanceof UCFDevice1760_1X) && !(receivedDevice instanceof UCFDevice1760_3X))) {
            Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification does not contain a valid device model");
            return;
        }

        if (!data.containsKey("user_id")) {
            Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification does not contain user!");
            return;
        }

        // The payload's user_id must equal the id of the currently logged-in cloud user; a message
        // for another account is ignored.
        if (!UCFCloudManager.getInstance(this).getCurrentUser().getId().equals(data.get("user_id"))) {
            Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification is for another user!");
            return;
        }

        if (!data.containsKey("device_uid")) {
            Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification does not contain device uid!");
            return;
        }

        if (!data.containsKey("action")) {
            Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification does not contain action!");
            return;
        }

        // Services are requested again with a null argument before the notification is stored and
        // shown.
        UCFCloudManager.getInstance(this).getServices(null);

        UCFCloudPushNotification cloudPushNotification = UCFCloudPushNotification.createFromMap(data);
        String timestamp = String.valueOf(System.currentTimeMillis());
        // Uses the last nine digits of the current milliseconds so the id always fits in an int.
        // For example 1234567890123 gives "567890123", i.e. 567890123. Shorter strings are used
        // whole.
        int notificationId = Integer.parseInt(timestamp.length() > 9 ? timestamp.substring(timestamp.length() - 9) : timestamp);
        cloudPushNotifications.put(notificationId, cloudPushNotification);
        // The notification is stored before display so that UCFAppService can look up its text by
        // id through the static getters.
        UCFAppService.getInstance().displayCloudNotification(notificationId);
    }

    /**
     * Builds the system-notification text for a stored cloud notification. It returns null if the
     * id is unknown, and the generic changes-applied string for an action not matched below.
     */
    public static String getCloudNotificationContentMessage(int notificationId) {
        Log.d("[Push Notification] getCloudNotificationContentMessage");
        // requireNonNull throws if the manager has no context; this happens before the id lookup,
        // so even an unknown id needs a context.
        String content = Objects.requireNonNull(UCFManager.getInstance().getContext()).getString(R.string.nf_generic_changes_applied);
        UCFCloudPushNotification cloudNotification = cloudPushNotifications.get(notificationId);
        if (cloudNotification == null) return null;
        switch (cloudNotification.getAction()) {
            case "remove_master_user":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_remove_master_user_notification_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "replace_device":
                content = UCFManager.getInstance().getContext().getString(R.string.nf_replace_device_notification_message);
                break;
            case "remove_sharing":
            case "remove_my_relation":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_remove_sharing_notification_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "set_new_sharing":
                // A non-empty sharing sender means someone else shared the channel; shareability
                // then picks the text naming the receiver or the sender. An empty sender uses the
                // self-master text naming the channel.
                if (!cloudNotification.getSharingSender().isEmpty()) {
                    if (cloudNotification.isDeviceChannelShareable()) {
                        content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_new_sharing_master_notification_message), cloudNotification.getSharingReceiver());
                    } else {
                        content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_new_sharing_non_master_notification_message), cloudNotification.getSharingSender());
                    }
                } else {
                    content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_new_sharing_self_master_notification_message), cloudNotification.getDeviceChannelRelationName());
                }
                break;
            case "restore_sharing":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_restore_sharing_notification_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "set_master_user":
                // For set_master_user, shareability chooses between the message variants with new
                // and ex in their resource names.
                if (cloudNotification.isDeviceChannelShareable()) {
                    content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_master_user_new_notification_message), cloudNotification.getDeviceChannelRelationName());
                } else {
                    content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_master_user_ex_notification_message), cloudNotification.getDeviceChannelRelationName());
                }
                break;
            case "restore_channel":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_restore_channel_notification_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "suspend_channel":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_suspend_channel_notification_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "suspend_sharing":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_suspend_sharing_notification_message), cloudNotification.getDeviceChannelRelationName());
                break;
        }
        return content;
    }

    /**
     * Mirrors getCloudNotificationContentMessage but formats the in-app dialog strings. It has the
     * same null result for an unknown id and the same generic default for unmatched actions.
     */
    public static String getCloudNotificationAppMessage(int notificationId) {
        Log.d("[Push Notification] getCloudNotificationAppMessage");
        String content = Objects.requireNonNull(UCFManager.getInstance().getContext()).getString(R.string.nf_generic_changes_applied);
        UCFCloudPushNotification cloudNotification = cloudPushNotifications.get(notificationId);
        if (cloudNotification == null) return null;
        switch (cloudNotification.getAction()) {
            case "remove_master_user":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_remove_master_user_app_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "replace_device":
                content = UCFManager.getInstance().getContext().getString(R.string.dg_replace_device_app_message);
                break;
            case "remove_sharing":
            case "remove_my_relation":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_remove_sharing_app_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "set_new_sharing":
                if (!cloudNotification.getSharingSender().isEmpty()) {
                    if (cloudNotification.isDeviceChannelShareable()) {
                        // The new-sharing dialog strings take two arguments, whose order differs
                        // by branch: channel then receiver, or sender then channel.
                        content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_set_new_sharing_master_app_message), cloudNotification.getDeviceChannelRelationName(), cloudNotification.getSharingReceiver());
                    } else {
                        content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_set_new_sharing_non_master_app_message), cloudNotification.getSharingSender(), cloudNotification.getDeviceChannelRelationName());
                    }
                } else {
                    content = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_new_sharing_self_master_notification_message), cloudNotification.getDeviceChannelRelationName());
                }
                break;
            case "restore_sharing":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_restore_sharing_app_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "set_master_user":
                if (cloudNotification.isDeviceChannelShareable()) {
                    content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_set_master_user_new_app_message), cloudNotification.getDeviceChannelRelationName());
                } else {
                    content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_set_master_user_ex_app_message), cloudNotification.getDeviceChannelRelationName());
                }
                break;
            case "restore_channel":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_restore_channel_app_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "suspend_channel":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_suspend_channel_app_message), cloudNotification.getDeviceChannelRelationName());
                break;
            case "suspend_sharing":
                content = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_suspend_sharing_app_message), cloudNotification.getDeviceChannelRelationName());
        }
        return content;
    }

    /**
     * Removes a stored cloud notification; an id that is not present leaves the map unchanged.
     */
    public static void removeCloudNotificationAppMessage(int notificationId) {
        Log.d("[Push Notification] removeCloudNotificationAppMessage");
        if (cloudPushNotifications.containsKey(notificationId)) {
            cloudPushNotifications.remove(notificationId);
        }
    }

    /**
     * Returns a new list of the current ids, so callers can remove entries while iterating over
     * the result. Map order is not defined.
     */
    public static List<Integer> getCloudNotificationIds() {
        Log.d("[Push Notification] getCloudNotificationIds");
        List<Integer> ids = new ArrayList<>();
        for (int id : cloudPushNotifications.keySet()) {
            ids.add(id);
        }
        return ids;
    }

    /**
     * Records the push send time when alarms are active, holds a 15 s partial wake lock, then
     * either wakes the running service or starts it. When the service is ready, the push may still
     * be dropped by the gates below.
     */
    private void processSipNotification(Map<String, String> data) {
        Log.d("[Push Notification] processSipNotification");
        Date date = null;
        if (UCFCustoms.getInstance().getFirstAlarmReceived()) {
            Log.i("[Push Notification] First Alarm Received!");

            // Send times are tracked only when send-time, uuid and call-id are all present;
            // otherwise date stays null and the filter below never suppresses the push.
            if (data.containsKey("send-time") && data.containsKey("uuid") && data.containsKey("call-id")) {
                if (Log.isEncryptionEnabled()) Log.i("[Push Notification] Message data " + data);
                else Log.i("[Push Notification] Send time " + data.get("send-time"));
                SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = new Date();
                try {
                    // The text is parsed as yyyy-MM-dd HH:mm:ss in the default time zone. On a
                    // parse error the receipt time from new Date() is kept, and the finally block
                    // records it under the call-id either way.
                    date = parserSDF.parse(data.get("send-time"));
                } catch (ParseException e) {
                    Log.d("Exception" + e.getLocalizedMessage());
                } finally {
                    pushNotificationCallIdDates.put(data.get("call-id"), date);
                }
            }
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UCF:PushWakeLock");
        if (wl.isHeld())
            wl.release();
        // The timeout releases the lock after 15 s even if nothing else does.
        wl.acquire(15000); // 15 seconds

        if (UCFAppService.isReady()) {
            if (!UCFManager.isInstanciated() || !UCFCustoms.getInstance().isIncomingEnabled()) {
                return;
            }

            // While any call is not Idle the push is ignored, so the filter history is not updated
            // either.
            if (UCFCallManager.getInstance().getActiveCallStatus() != ECallStatus.Idle) {
                return; // don't process push messages if there are calls
            }

            if (UCFCustoms.getInstance().getFirstAlarmReceived()) {
                if (shallFilterCurrentMessage(date)) {
                    return;
                }
            }
            // The keep-alive handler is told a push arrived before the service is woken.
            UCFKeepAliveHandler.getInstance().setPushReceived();
            Log.i("[Push Notification] Service is already started. Wake up!");
            UCFAppService.wakeUp();
        } else {
            startLinphoneService();
        }
    }

    /**
     * Copies the send time recorded for this call-id into the per-device alarm map, which is the
     * reference point for the ten-minute recurrence filter. A call-id without a recorded push is
     * only logged.
     */
    static void insertPushNotificationAlarmDate(String deviceMAC, String callId) {
        Log.d("[Push Notification] insertPushNotificationAlarmDate deviceMAC=" + deviceMAC + " callId=" + callId);

        if (pushNotificationAlarmDates == null) return;
        if (pushNotificationCallIdDates.containsKey(callId)) {
            pushNotificationAlarmDates.put(deviceMAC, pushNotificationCallIdDates.get(callId));
            Log.i("[Push Notification] Inserted push notification alarm date for device ", deviceMAC, ": ", pushNotificationCallIdDates.get(callId));
        } else {
            Log.i("[Push Notification] No push notification received for the Call-ID " + callId);
        }
    }

    /**
     * Reports whether a reference alarm time exists for the device; it expects the map to have
     * been created by construct or init.
     */
    static boolean pushNotificationAlarmDatesContain(String deviceMAC) {
        Log.d("[Push Notification] pushNotificationAlarmDatesContain");
        return pushNotificationAlarmDates.containsKey(deviceMAC);
    }

    /**
     * Returns true when every push in the last 5 s falls within 5 s of a ten-minute multiple after
     * some stored alarm time. A null date or an uninitialized collection never filters.
     */
    private boolean shallFilterCurrentMessage(Date currentDate) {
        Log.d("[Push Notification] shallFilterCurrentMessage");
        if (currentDate == null || pushNotificationDates == null || pushNotificationAlarmDates == null)
            return false;

        Iterator<Date> it = pushNotificationDates.iterator();
        while (it.hasNext()) {
            Date date = it.next();
            // Drops pushes more than 5 s older than the current one, then adds the current push,
            // so the list is never empty when counting starts.
            if (currentDate.getTime() - date.getTime() > 5000) {
                it.remove();
            }
        }
        pushNotificationDates.add(currentDate);

        Iterator<Map.Entry<String, Date>> alarmIt = pushNotificationAlarmDates.entrySet().iterator();
        while (alarmIt.hasNext()) {
            Date alarmDate = alarmIt.next().getValue();
            // Alarm references older than 24 h are discarded and no longer match.
            if (currentDate.getTime() - alarmDate.getTime() > 24 * 60 * 60 * 1000) {
                alarmIt.remove();
            }
        }

        // counter is incremented once per (push, alarm) match, so with several alarms it can
        // exceed the number of pushes; the check below needs only at least as many matches as
        // pushes.
        int counter = 0;
        for (int i = 0; i < pushNotificationDates.size(); i++) {
            Date date = pushNotificationDates.get(i);
            long timeToCompare = date.getTime();
            for (Map.Entry<String, Date> entry : pushNotificationAlarmDates.entrySet()) {
                Date alarmDate = entry.getValue();
                long diff = timeToCompare - alarmDate.getTime();
                if (diff > 0) {

                    // Snaps the push to the nearest ten-minute step after the alarm. With the
                    // alarm at 0 ms and the push at 1198000, rounds is 1 and the base is 600000.
                    // The remainder of 598000 exceeds 595000, so the base moves to 1200000. The
                    // window (1195000, 1205000) then contains the push.
                    int rounds = (int) (diff / (10 * 60 * 1000)); // 10 min.
                    long newDateTimeToCompare = alarmDate.getTime() + rounds * 10 * 60 * 1000;
                    // Without moving to the next step, a push a few seconds early would be
                    // compared against the previous step and miss the window.
                    if (timeToCompare - newDateTimeToCompare > 10 * 60 * 1000 - 5000) {
                        newDateTimeToCompare = alarmDate.getTime() + (rounds + 1) * 10 * 60 * 1000;
                    }
                    Date newDate = new Date(newDateTimeToCompare - 5000);
                    Date newDate2 = new Date(newDateTimeToCompare + 5000);
                    // Both bounds are strict, so a push exactly 5 s from the step does not match;
                    // pushes at or before the alarm time (diff of zero or less) are never counted.
                    if (date.after(newDate) && date.before(newDate2)) {
                        counter++;
                    }
                }
            }
        }
        // Example: the alarm is at 0 and the only recent push is at 1202000, giving 1 match
        // against a list size of 1, so the push is filtered. With no stored alarms the counter
        // stays 0 and nothing is filtered.
        if (pushNotificationDates.size() <= counter) {
            Log.i("[Push Notification] Recurring push notification: it shall be filtered!");
            return true;
        }
        Log.i("[Push Notification] Not recurring push notification. No need to filter it.");
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d("[Push Notification] Destroyed");
        super.onDestroy();
    }
}
