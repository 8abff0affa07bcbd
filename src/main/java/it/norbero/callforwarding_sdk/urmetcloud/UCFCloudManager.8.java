package it.norbero.callforwarding_sdk.urmetcloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAvailableFwInfo;
import it.norbero.callforwarding_sdk.models.UCFCloudGdprStm;
import it.norbero.callforwarding_sdk.models.UCFPersonalSipData;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudClient;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class UCFCloudManager implements IRegistrationChangedListener {
    private static ELoginStatus loginStatus;
    private static UCFCloudManager instance = null;
    private EStatus status;
    private ECloudAction currentAction;
    private List<ICloudManagerLoginListener> cloudManagerLoginListeners = new ArrayList<>();
    private ICloudManagerListener cloudManagerListener;
    private WebCloudClient webCloudClient;
    private WebCloudResponse webCloudResponse;
    private UCFSipCredentials sipCredentials;
    private ESetExistingSipIdStatus setExistingSipIdStatus;
    private UCFPersonalSipData tempSipDataToBeSet;
    private String username, password, name, deviceUID, deviceMacAddress, origin;
    private Context mContext;
    private String lastSipStatusMessage = "";
    private Timer sipLoginTimer, busyTimer;
    private ProgressDialog pd;
    private List<UCFCloudGdprStm> cloudGdprStms;

    /**
     * Result 0 counts as success. Both branches return the manager to IDLE and pass the raw server
     * result to the listener.
     */
    private void parseDeleteAccountResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] DeleteAccount succeeded!");
            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onDeleteAccountResult(webCloudResponse.getResult());
        } else {
            Log.i("[UCFCloudManager] DeleteAccount failed.");
            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onDeleteAccountResult(webCloudResponse.getResult());
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener appears at most once.
     */
    public synchronized void addLoginListener(ICloudManagerLoginListener cloudManagerLoginListener) {
        if (!cloudManagerLoginListeners.contains(cloudManagerLoginListener))
            cloudManagerLoginListeners.add(cloudManagerLoginListener);
    }

    public synchronized void removeLoginListener(ICloudManagerLoginListener cloudManagerLoginListener) {
        if (cloudManagerLoginListeners.contains(cloudManagerLoginListener))
            cloudManagerLoginListeners.remove(cloudManagerLoginListener);
    }

    /**
     * Detaching the listener also dismisses and drops any progress dialog still on screen.
     */
    public synchronized void removeListener() {
        cloudManagerListener = null;
        if (pd != null && pd.isShowing())
            pd.dismiss();
        pd = null;
    }

    /**
     * Precondition: sipCredentials must be set before this listener is registered, because it is
     * dereferenced for every event. Events for any other SIP username are only logged.
     */
    @Override
    public void detailedRegistrationChanged(ERegistrationStatus state, String s, String statusMessage) {
        if (s.equals(sipCredentials.getUsername())) {
            if (state == ERegistrationStatus.Ok || state == ERegistrationStatus.IncomingDisabled) {
                stopSipLoginTimer();
                Log.d("[UCFCloudManager] Sip connection succeeded ", state, " ", statusMessage);
                // Only a cloud login stores the entered username and password as the existing SIP
                // credentials. SET_EXISTING_SIP_ID does not store them.
                if (currentAction == ECloudAction.LOGIN && loginStatus == ELoginStatus.SIP_LOGIN_REQUESTED) {
                    UCFCustoms.getInstance().setExistingStoredSipUsername(username);
                    UCFCustoms.getInstance().setExistingStoredSipPassword(password);
                }
                if (currentAction == ECloudAction.LOGIN && loginStatus == ELoginStatus.SIP_LOGIN_REQUESTED)
                    cloneSip2Uc(sipCredentials);
                else if (currentAction == ECloudAction.SET_EXISTING_SIP_ID && setExistingSipIdStatus == ESetExistingSipIdStatus.SIP_LOGIN_REQUESTED) {
                    // The status moves to SET_SIP_DATA_REQUESTED before setPersonalSipData is
                    // called, so the state already reflects the pending request when that call
                    // runs.
                    tempSipDataToBeSet = UCFManager.getInstance().getPersonalSipData();
                    tempSipDataToBeSet.setCurrentSipCredentialsType("TYPE_EXISTING");
                    tempSipDataToBeSet.setExistingSipCredentials(sipCredentials);
                    setExistingSipIdStatus = ESetExistingSipIdStatus.SET_SIP_DATA_REQUESTED;
                    setPersonalSipData(currentAction, tempSipDataToBeSet);
                }
                // On success the registration is dropped again: the listener is removed and a
                // logout follows, whichever action was pending.
                UCFManager.getInstance().removeListener(UCFCloudManager.getInstance(mContext));
                UCFManager.getInstance().logout();
            } else if (state == ERegistrationStatus.None || state == ERegistrationStatus.Failed || state == ERegistrationStatus.Cleared) {
                Log.d("[UCFCloudManager] Sip connection failed ", state, " ", statusMessage);
                // Only a "Forbidden" reason is remembered. The 10 s timeout uses it to report
                // SERVER_ERROR_SIP_STATUS_FORBIDDEN instead of the generic result 1.
                if (statusMessage.equals("Forbidden"))
                    lastSipStatusMessage = statusMessage;
            }
        } else
            Log.d("[UCFCloudManager] Sip username check failed ", username, " ", s);
    }

    /**
     * Any earlier timer is cancelled first, so only one timeout is pending. A successful
     * registration stops this timer before it fires.
     */
    private void startSipLoginTimer() {
        stopSipLoginTimer();
        sipLoginTimer = new Timer();
        sipLoginTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer runs the task on its own background thread, so the handling is moved to
                // the UI thread.
                UIThreadDispatcher.dispatch(
                        new Runnable() {
                            @Override
                            public void run() {
                                Log.d("[UCFCloudManager] Sip connection failed after SIP_LOGIN_WAITING_TIME");
                                UCFManager.getInstance().removeListener(UCFCloudManager.getInstance(mContext));
                                UCFManager.getInstance().logout();
                                status = EStatus.IDLE;
                                if (lastSipStatusMessage.equals("Forbidden")) {
                                    if (currentAction == ECloudAction.LOGIN && loginStatus == ELoginStatus.SIP_LOGIN_REQUESTED) {
                                        if (cloudManagerListener != null)
                                            cloudManagerListener.onLoginResult(CloudResult.SERVER_ERROR_SIP_STATUS_FORBIDDEN, "");
                                    } else if (currentAction == ECloudAction.SET_EXISTING_SIP_ID && setExistingSipIdStatus == ESetExistingSipIdStatus.SIP_LOGIN_REQUESTED) {
                                        // After the logout above, the accounts are logged in again
                                        // and the existing-SIP-id flow is reset to NONE before the
                                        // listener is told.
                                        UCFManager.getInstance().loginWithAccounts();
                                        setExistingSipIdStatus = ESetExistingSipIdStatus.NONE;
                                        if (cloudManagerListener != null)
                                            cloudManagerListener.onSetExistingSipId(CloudResult.SERVER_ERROR_SIP_STATUS_FORBIDDEN);
                                    }
                                } else {
                                    if (currentAction == ECloudAction.LOGIN && loginStatus == ELoginStatus.SIP_LOGIN_REQUESTED) {
                                        if (cloudManagerListener != null)
                                            cloudManagerListener.onLoginResult(1, "");
                                    } else if (currentAction == ECloudAction.SET_EXISTING_SIP_ID && setExistingSipIdStatus == ESetExistingSipIdStatus.SIP_LOGIN_REQUESTED) {
                                        UCFManager.getInstance().loginWithAccounts();
                                        setExistingSipIdStatus = ESetExistingSipIdStatus.NONE;
                                        if (cloudManagerListener != null)
                                            cloudManagerListener.onSetExistingSipId(1);
                                    }
                                }
                                // Cleared so a stale "Forbidden" cannot change the result of the
                                // next attempt.
                                lastSipStatusMessage = "";
                            }
                        }
                );
            }
        }, 10000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so startSipLoginTimer always creates a new one.
     */
    void stopSipLoginTimer() {
        if (sipLoginTimer != null) {
            sipLoginTimer.cancel();
            sipLoginTimer.purge();
        }
    }

    /**
     * Every character must be in the allowed set. An empty username passes, because the loop never
     * runs.
     */
    private static synchronized boolean isSipUsernameValid(String username) {
        String allowedCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!()~*=+$/";
        boolean success = true;
        for (int i = 0; i < username.length(); i++)
            if (!allowedCharacters.contains(String.valueOf(username.charAt(i)))) {
                success = false;
                break;
            }
        return success;
    }

    /**
     * Returns data.email from the response. Returns null when the text is not a JSON object or has
     * no "data" member.
     */
    private synchronized String parseCloneResponse(String strData) {
        String strUsername = null;
        JSONObject jsonData = WebCloudClient.createJSONObject(strData);
        if (jsonData == null)
            return strUsername;
        JSONObject jsonObject = (JSONObject) jsonData.get("data");
        if (jsonObject != null)
            strUsername = (String) jsonObject.get("email");
        return strUsername;
    }

    /**
     * Returns 32 lowercase hex characters. It returns "" only if MD5 is unavailable.
     */
    private final String md5(final String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            digest.update(string.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -1 gives "ff"
                // instead of "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Single-digit values are padded to keep two characters per byte, e.g. 0x0A gives
                // "a" and then "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null unless the QR code is valid, is for generic configuration or service creation
     * and activation, and matches deviceType.
     */
    private String extractMacAddressFromDeviceQRCode(EDeviceType deviceType, String qrCodeString) {
        UCFQRCode qrCode = new UCFQRCode(qrCodeString);
        if (!qrCode.isValid()) {
            Log.d("[UCFCloudManager] Invalid QR Code!");
            return null;
        }
        if (!qrCode.isForGenericConfiguration() && !qrCode.isForServiceCreationAndActivation()) {
            Log.d("[UCFCloudManager] QR Code is not for generic configuration!");
            return null;
        }
        if (deviceType != qrCode.getDeviceType()) {
            Log.d("[UCFCloudManager] QR Code is not for the provided device type!");
            return null;
        }
        return qrCode.getDeviceMACAddress();
    }

    /**
     * Same checks as extractMacAddressFromDeviceQRCode, but returns the device UID.
     */
    public static String extractDeviceUIDFromDeviceQRCode(EDeviceType deviceType, String qrCodeString) {
        UCFQRCode qrCode = new UCFQRCode(qrCodeString);
        if (!qrCode.isValid()) {
            Log.d("[UCFCloudManager] Invalid QR Code!");
            return null;
        }
        if (!qrCode.isForGenericConfiguration() && !qrCode.isForServiceCreationAndActivation()) {
            Log.d("[UCFCloudManager] QR Code is not for generic configuration!");
            return null;
        }
        if (deviceType != qrCode.getDeviceType()) {
            Log.d("[UCFCloudManager] QR Code is not for the provided device type!");
            return null;
        }
        return qrCode.getDeviceUID();
    }

    /**
     * If several statements share an id, the last match wins. Returns null when none matches.
     */
    private UCFCloudGdprStm getCloudGdprStmById(String id) {
        UCFCloudGdprStm rStm = null;
        for (int i = 0; i < cloudGdprStms.size(); i++)
            if (cloudGdprStms.get(i).getId().equals(id))
                rStm = cloudGdprStms.get(i);
        return rStm;
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this manager.
     */
    public List<UCFCloudGdprStm> getAllGdprStms() {
        return this.cloudGdprStms;
    }

    /**
     * An accepted value of 0 is always reported. A value of -1 is reported only for mandatory
     * statements. Any other value counts as answered.
     */
    public List<UCFCloudGdprStm> getNotAcceptedGdprStms() {
        List<UCFCloudGdprStm> rUafStms = new ArrayList<>();
        for (UCFCloudGdprStm cloudGdprStm : cloudGdprStms)
            if (cloudGdprStm.getAccepted() == 0 || (cloudGdprStm.isMandatory() && cloudGdprStm.getAccepted() == -1))
                rUafStms.add(cloudGdprStm);
        return rUafStms;
    }

    public String getUpdatedAcceptedGdprStmsJson() {
        JSONObject jsonData = new JSONObject();
        jsonData.put("origin", this.origin);
        jsonData.put("stm_list", this.createAcceptedGdprStmsJsonArray());
        return jsonData.toJSONString();
    }

    /**
     * Precondition: strData must parse as a JSON object. An existing "stm_list" is left as is, and
     * the input string is then returned unchanged.
     */
    public String addAcceptedGdprStmsToUserJson(String strData) {
        JSONObject jsonData = WebCloudClient.createJSONObject(strData);
        if (!jsonData.containsKey("stm_list")) {
            jsonData.put("stm_list", this.createAcceptedGdprStmsJsonArray());
            strData = jsonData.toJSONString();
        }
        return strData;
    }

    /**
     * is_applyed is sent as a string, e.g. accepted -1 gives "-1". One entry is added per stored
     * statement, in list order.
     */
    public JSONArray createAcceptedGdprStmsJsonArray() {
        JSONArray rStmsAcceptedArray = new JSONArray();
        for (UCFCloudGdprStm cloudGdprStm : cloudGdprStms) {
            JSONObject stmJsonObj = new JSONObject();
            stmJsonObj.put("STM_ID", cloudGdprStm.getId());
            stmJsonObj.put("is_applyed", String.valueOf(cloudGdprStm.getAccepted()));
            rStmsAcceptedArray.add(stmJsonObj);
        }
        return rStmsAcceptedArray;
    }

    /**
     * If an action is still busy after 60 s, the status is forced back to IDLE so the manager does
     * not stay busy indefinitely.
     */
    private void startBusyTimer() {
        stopBusyTimer();
        busyTimer = new Timer();
        busyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    stopBusyTimer();
                    if (isBusy())
                        status = EStatus.IDLE;
                });
            }
        }, 60000);
    }

    private void stopBusyTimer() {
        if (busyTimer != null) {
            busyTimer.cancel();
            busyTimer.purge();
        }
    }

    /**
     * Waits 3 s, logs out, waits another 3 s after the logout result, then logs in again: at least
     * 6 s in all.
     */
    private void refreshLogin() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                UCFCloudManager.getInstance(mContext).logout(new ICloudManagerListener() {
                    @Override
                    public void onLogoutResult(int result) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UCFAppService.getInstance().performCloudLogin();
                            }
                        }, 3000);
                    }
                });
            }
        }, 3000);
    }

    private URL getRequestedManifestUrl() {
        UCFDevice device = UCFDeviceFwUpgradeManager.getInstance().getDevice();
        return device != null ? device.getRequestedManifestUrl() : null;
    }

    /**
     * Returns false when there is no device or manifest URL, or when reading or parsing fails. The
     * firmware info is stored only after the whole document has been read.
     */
    private boolean retrieveLastDeviceFwVersions() {
        boolean success = false;
        XmlPullParserFactory pullParserFactory;
        XmlPullParser parser;
        try {
            URL url = getRequestedManifestUrl();
            if (url != null) {
                UCFAvailableFwInfo fwInfo = new UCFAvailableFwInfo();

                pullParserFactory = XmlPullParserFactory.newInstance();
                parser = pullParserFactory.newPullParser();

                // openStream does network I/O on the calling thread, so this must run off the
                // Android main thread.
                InputStream in_s = url.openStream();
                parser.setInput(new InputStreamReader(in_s));
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for non-tag events, so it is only compared inside the
                    // START_TAG branch.
                    String name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equals("model"))
                            fwInfo.setModel(parser.nextText());
                        else if (name.equals("version"))
                            fwInfo.setVersion(parser.nextText());
                        else if (name.equals("mandatory"))
                            fwInfo.setMandatory(Boolean.parseBoolean(parser.nextText()));
                        else if (name.equals("url"))
                            fwInfo.setUrl(parser.nextText());
                        else if (name.equals("size"))
                            fwInfo.setSize(Integer.parseInt(parser.nextText()));
                        else if (name.equals("checksum"))
                            fwInfo.setChecksum(parser.nextText());
                        else if (name.equals("minappversion"))
                            fwInfo.setMinAppVersion(parser.nextText());
                        else if (name.equals("releasenotes")) {
                            // release notes are read from a CDATA section
                            int textToken = parser.nextToken();
                            // Tokens before the CDATA section, such as whitespace, are skipped so
                            // that getText returns the notes.
                            while (textToken != XmlPullParser.CDSECT)
                                textToken = parser.nextToken();
                            fwInfo.setReleaseNotes(parser.getText().trim());
                        }
                    }

                    // A tag that appears more than once overwrites the earlier value, so the last
                    // occurrence wins.
                    eventType = parser.next();
                }
                UCFDeviceFwUpgradeManager.getInstance().setAvailableFwInfo(fwInfo);
                success = true;
            }
        } catch (IOException | XmlPullParserException e) {
        }
        return success;
    }

    /**
     * Only drops the client and the static instance reference. Listeners, timers and the dialog
     * are left as they are.
     */
    public void destroy() {
        webCloudClient = null;
        instance = null;
    }

    public void setServer() {
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUID = deviceUid;
    }

    public String getDeviceUid() {
        return deviceUID;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    @Override
    public void registrationChanged(ERegistrationStatus status) {
    }

    /**
     * Local error codes start at 1001, above the web client's results. onLoginResult(1, "") is
     * used as the generic SIP failure.
     */
    public static class CloudResult extends WebCloudClient.WebCloudResult {
        public static final int ERROR_BUSY = 1001;
        public static final int ERROR_FILL_FIELDS = 1002;
        public static final int ERROR_USER_CONTAINS_SPACES = 1003;
        public static final int ERROR_USER_TOO_SHORT = 1004;
        public static final int ERROR_INVALID_USERNAME = 1005;
        public static final int ERROR_PASSWORD_RULES = 1006;
        public static final int ERROR_PASSWORD_TOO_SHORT = 1007;
        public static final int ERROR_INVALID_CHARS_IN_SIP_USERNAME = 1008;
        public static final int ERROR_INVALID_COUNTRY = 1009;
        public static final int ERROR_INVALID_USER_DATA = 1010;
        public static final int ERROR_USER_LOGGED_OUT = 1011;
        public static final int ERROR_SERVER_NOT_REACHABLE = 1012;
        public static final int SERVER_ERROR_SIP_STATUS_FORBIDDEN = 1013;
        public static final int ERROR_QRCODE_NOT_VALID = 1014;
        public static final int ERROR_QRCODE_EXPIRED = 1015;
        public static final int ERROR_MAX_ACTIVATED_SERVICES_REACHED = 1016;
        public static final int ERROR_GDPR_STMS_WAITING = 1017;
        public static final int ERROR_MANDATORY_GDPR_STMS_NOT_ACCEPTED = 1018;
        public static final int ERROR_UNABLE_TO_RETRIEVE_FW_VERSIONS = 1019;
        public static final int ERROR_MISSING_PASSWORD = 1020;
    }

    enum ESetExistingSipIdStatus {
        NONE,
        SIP_LOGIN_REQUESTED,
        SET_SIP_DATA_REQUESTED
    }

    enum ELoginStatus {
        NONE,
        GET_GDPR_STMS_REQUESTED,
        LOGIN_REQUESTED,
        SIP_LOGIN_REQUESTED,
        CLONE_SIP_TO_UC_REQUESTED,
        GET_USER_PROFILE_REQUESTED,
        GET_GDPR_STATUS_REQUESTED,
        CREATE_APP_INSTANCE_SIP_ACCOUNT_REQUESTED,
        GET_PERSONAL_SIP_DATA_REQUESTED,
        SET_SIP_DATA_REQUESTED,
        CREATE_AUTOGENERATED_SIP_ACCOUNT_REQUESTED,
        GET_DEVICES_REQUESTED,
        SET_PUSH_NOTIFICATION_REGISTRATION_ID_REQUESTED,
        LOGGED_IN,
        LOGGED_OUT
    }

    enum EStatus {
        NONE,
        IDLE,
        ACTION_REQUESTED
    }

    enum ECloudAction {
        NONE,
        GET_GDPR_STMS,
        LOGIN,
        CREATE_ACCOUNT,
        CREATE_AUTOGENERATED_SIP_ACCOUNT,
        CREATE_APP_INSTANCE_SIP_ACCOUNT,
        CREATE_SIP_ACCOUNT,
        CLONE_SIP_TO_UC,
        IS_ACCOUNT_ACTIVATED,
        SEND_ACTIVATION_EMAIL,
        GET_GDPR_STATUS,
        UPDATE_USER_GDPR,
        CHANGE_PASSWORD,
        RECOVER_PASSWORD,
        SET_USER_PROFILE,
        GET_USER_PROFILE,
        SET_PUSH_NOTIFICATION_REGISTRATION_ID,
        RESET_PUSH_NOTIFICATION_REGISTRATION_ID,
        LOGOUT,
        SET_AUTO_SIP_ID,
        SET_EXISTING_SIP_ID,
        SET_PERSONAL_SIP_DATA,
        GET_PERSONAL_SIP_DATA,
        GET_SERVICES,
        GET_DEVICE_STATUS,
        SET_DEVICE_STATUS,
        CREATE_1XXX58A_SIP_ACCOUNT,
        CREATE_108383_SIP_ACCOUNTS,
        GET_108383_SIP_ACCOUNTS,
        SET_DEVICE_INSTALLATION_NAME,
        GET_LAST_DEVICE_FW_VERSIONS,
        ACTIVATE_SERVICE,
        CREATE_AND_ACTIVATE_SERVICE,
        SET_SERVICE_NAME,
        GET_SERVICE_SHARING_USERS,
        REMOVE_PERSONAL_SERVICE,
        REMOVE_SERVICE_SHARING,
        GET_SERVICE_SHARING_TOKEN,
        REPLACE_DEVICE,
        ADD_DEVICE_TO_UC,
        ADD_CHANNELS_TO_DEVICE,
        SET_MASTER_SHARING,
        GET_SIP_ACCOUNT_FROM_CHANNEL,
        CREATE_2VOICE_SIP_ACCOUNTS,
        GET_2VOICE_SIP_ACCOUNTS,
        SET_CHANNEL_FLAGS,
        GET_CHANNEL_FLAGS,
        SET_CHANNEL_INFO,
        DELETE_ACCOUNT
    }
}
