package it.norbero.callforwarding_sdk.urmetcloud;
import android.content.Context;

import com.google.gson.Gson;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFPersonalSipData;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import java.util.ArrayList;
import java.util.List;

public final class UCFCloudManager implements IRegistrationChangedListener {
    private String channelDescription;
    private int channelFlags;
    private String channelId;
    private String channelName;
    private int channelNumber;
    private ICloudManagerListener cloudManagerListener;
    private String deviceInstallationName;
    private String deviceMacAddress;
    private String deviceStatus;
    private String deviceUID;
    private String sharingToken;
    private UCFSipCredentials sipCredentials;
    private String userDataAppId;
    private String userDataKey;
    private String userDataValue;
    List<String> jsonListResponse = new ArrayList<>();
    private List<Integer> channelsListToRequest = new ArrayList<>();
    private int nextChannelToRequest = 0;
    private Context mContext;
    private EStatus status;
    private ECloudAction currentAction;
    private ECreate2VoiceSipAccountsStatus create2VoiceSipAccountsStatus;
    private ECreate108383SipAccountsStatus create108383SipAccountsStatus;
    private UCFDevice currentDevice;
    private UCFPersonalSipData tempSipDataToBeSet;
    private ESetExistingSipIdStatus setExistingSipIdStatus;

    enum ECreate108383SipAccountsStatus {
        NONE,
        CREATE_108383_SIP_ACCOUNTS_REQUESTED,
        GET_108383_SIP_ACCOUNTS_REQUESTED
    }

    enum ECreate2VoiceSipAccountsStatus {
        NONE,
        CREATE_2VOICE_SIP_ACCOUNTS_REQUESTED,
        GET_2VOICE_SIP_ACCOUNTS_REQUESTED
    }

    enum ESetExistingSipIdStatus {
        NONE,
        SIP_LOGIN_REQUESTED,
        SET_SIP_DATA_REQUESTED
    }

    enum EStatus {
        NONE,
        IDLE,
        ACTION_REQUESTED
    }

    public synchronized void setExistingSipId(String sipUsername, String sipPassword, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling setExistingSipId...");
        if (isBusy()) {
            if (listener != null) {
                listener.onSetExistingSipId(1001);
            }
            return;
        }
        this.currentAction = ECloudAction.SET_EXISTING_SIP_ID;
        this.setExistingSipIdStatus = ESetExistingSipIdStatus.SIP_LOGIN_REQUESTED;
        this.cloudManagerListener = listener;
        UCFManager.getInstance().addListener(getInstance(this.mContext));
        this.sipCredentials = new UCFSipCredentials("TYPE_EXISTING", UCFCustoms.getInstance().getSipServer(), sipUsername, sipPassword);
        startSipLoginTimer();
        UCFCustoms.getInstance().loginWithAccount(this.sipCredentials);
    }

    public synchronized void setPersonalSipData(UCFPersonalSipData personalSipData, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling setPersonalSipData...");
        if (isBusy()) {
            if (listener != null) {
                listener.onSetPersonalSipDataResult(1001);
            }
            return;
        }
        this.tempSipDataToBeSet = personalSipData;
        setUserAppData(ECloudAction.SET_PERSONAL_SIP_DATA, "callme-sdk", "sipdata", new Gson().toJson(this.tempSipDataToBeSet), listener);
    }

    private synchronized void setPersonalSipData(UCFPersonalSipData personalSipData) {
        new Gson().toJson(personalSipData);
        setPersonalSipData(ECloudAction.SET_PERSONAL_SIP_DATA, personalSipData);
    }

    private synchronized void setPersonalSipData(ECloudAction ecloudAction, UCFPersonalSipData personalSipData) {
        setUserAppData(ecloudAction, "callme-sdk", "sipdata", new Gson().toJson(personalSipData));
    }

    public synchronized void getPersonalSipData(ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling getPersonalSipData...");
        if (isBusy()) {
            if (listener != null) {
                listener.onGetPersonalSipDataResult(1001, null);
            }
            return;
        }
        getUserAppData(ECloudAction.GET_PERSONAL_SIP_DATA, "callme-sdk", "sipdata", listener);
    }

    private synchronized void getPersonalSipData() {
        getPersonalSipData(ECloudAction.GET_PERSONAL_SIP_DATA);
    }

    private synchronized void getPersonalSipData(ECloudAction ecloudAction) {
        getUserAppData(ecloudAction, "callme-sdk", "sipdata");
    }

    public synchronized void setUserData(ECloudAction ecloudAction, String key, String value, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling setUserData...");
        if (isBusy()) {
            if (listener != null) {
                listener.onSetUserDataResult(1001);
            }
            return;
        }
        this.cloudManagerListener = listener;
        setUserData(ecloudAction, key, value);
    }

    private synchronized void setUserData(ECloudAction ecloudAction, String key, String value) {
        this.status = EStatus.ACTION_REQUESTED;
        this.userDataKey = key;
        this.userDataValue = value;
        this.currentAction = ecloudAction;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void getUserData(ECloudAction ecloudAction, String key, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling getUserData...");
        if (isBusy()) {
            if (listener != null) {
                listener.onGetUserDataResult(1001, null);
            }
            return;
        }
        this.cloudManagerListener = listener;
        getUserData(ecloudAction, key);
    }

    private synchronized void getUserData(ECloudAction ecloudAction, String key) {
        this.status = EStatus.ACTION_REQUESTED;
        this.userDataKey = key;
        this.currentAction = ecloudAction;
        new WebAPITask().execute(new Object[0]);
    }

    private synchronized void setUserAppData(ECloudAction ecloudAction, String appId, String key, String value, ICloudManagerListener listener) {
        if (isBusy()) {
            if (listener != null) {
                listener.onLoginResult(1001, "");
            }
            return;
        }
        this.cloudManagerListener = listener;
        setUserAppData(ecloudAction, appId, key, value);
    }

    private synchronized void setUserAppData(ECloudAction ecloudAction, String appId, String key, String value) {
        this.status = EStatus.ACTION_REQUESTED;
        this.userDataAppId = appId;
        this.userDataKey = key;
        this.userDataValue = value;
        this.currentAction = ecloudAction;
        new WebAPITask().execute(new Object[0]);
    }

    private synchronized void getUserAppData(ECloudAction ecloudAction, String appId, String key, ICloudManagerListener listener) {
        if (isBusy()) {
            if (listener != null) {
                listener.onLoginResult(1001, "");
            }
            return;
        }
        this.cloudManagerListener = listener;
        getUserAppData(ecloudAction, appId, key);
    }

    private synchronized void getUserAppData(ECloudAction ecloudAction, String appId, String key) {
        this.status = EStatus.ACTION_REQUESTED;
        this.userDataAppId = appId;
        this.userDataKey = key;
        this.currentAction = ecloudAction;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void getDeviceStatusByQRCode(EDeviceType deviceType, String qrcode, ICloudManagerListener listener) {
        EDeviceType deviceType2;
        Log.d("[UCFCloudManager] Calling getDeviceStatusByQRCode...");
        if (deviceType == EDeviceType.UNDEFINED) {
            deviceType2 = UCFDeviceFwUpgradeManager.getInstance().getDeviceType();
        } else {
            deviceType2 = deviceType;
        }
        String deviceMacAddress = extractMacAddressFromDeviceQRCode(deviceType2, qrcode);
        String deviceUID = extractDeviceUIDFromDeviceQRCode(deviceType2, qrcode);
        if (deviceMacAddress == null || deviceUID == null) {
            if (listener != null) {
                listener.onGetDeviceStatusResult(1014, EDeviceStatus.NONE, null, false);
            }
            return;
        }
        this.deviceMacAddress = deviceMacAddress;
        getDeviceStatus(deviceUID, listener);
    }

    public synchronized void getDeviceStatusByQRCode(EDeviceType deviceType, UCFQRCode qrcode, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling getDeviceStatusByQRCode...");
        if (deviceType == EDeviceType.UNDEFINED) {
            UCFDeviceFwUpgradeManager.getInstance().getDeviceType();
        }
        String deviceMacAddress = qrcode.getDeviceMACAddress();
        String deviceUID = qrcode.getDeviceUID();
        if (deviceMacAddress == null || deviceUID == null) {
            if (listener != null) {
                listener.onGetDeviceStatusResult(1014, EDeviceStatus.NONE, null, false);
            }
            return;
        }
        this.deviceMacAddress = deviceMacAddress;
        getDeviceStatus(deviceUID, listener);
    }

    public synchronized void getDeviceStatus(String deviceUID, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling getDeviceStatus...");
        if (isBusy()) {
            if (listener != null) {
                listener.onGetDeviceStatusResult(1001, EDeviceStatus.NONE, null, false);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceUID = deviceUID;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.GET_DEVICE_STATUS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void setDeviceStatus(String deviceUID, String deviceStatus, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling setDeviceStatus...");
        if (isBusy()) {
            if (listener != null) {
                listener.onSetDeviceStatusResult(1001);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceUID = deviceUID;
        this.deviceStatus = deviceStatus;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.SET_DEVICE_STATUS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void setChannelInfo(String channelId, String channelName, String channelDescription, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling setChannelInfo...");
        if (isBusy()) {
            if (listener != null) {
                listener.onSetChannelInfoResult(1001);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelDescription = channelDescription;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.SET_CHANNEL_INFO;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void create1XXX58ASipAccount(EDeviceType deviceType, String deviceQrcode, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling create1XXX58ASipAccount...");
        String macAddress = extractMacAddressFromDeviceQRCode(deviceType, deviceQrcode);
        if (macAddress == null) {
            if (listener != null) {
                listener.onCreate1XXX58ASipAccountResult(1014);
            }
            return;
        }
        if (!macAddress.contains(":")) {
            macAddress = UCFUtils.extractMacAddressFromCompactString(macAddress);
        }
        // The SIP password is derived from the device MAC address
        String sipPassword = "Cf2" + md5(macAddress + "CFWB").substring(0, 9);
        UCFSipCredentials credentials = new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), macAddress.replace(":", "_"), sipPassword);
        createSipAccount(ECloudAction.CREATE_1XXX58A_SIP_ACCOUNT, credentials, listener);
    }

    public synchronized void create2VoiceSipAccounts(UCFDevice device, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling create2VoiceSipAccounts...");
        if (isBusy()) {
            if (listener != null) {
                listener.onCreate2VoiceSipAccountsResult(1001);
            }
            return;
        }
        this.currentDevice = device;
        if (this.currentDevice == null || this.currentDevice.getMacAddress() == null || this.currentDevice.getDeviceUID() == null) {
            if (listener != null) {
                listener.onCreate2VoiceSipAccountsResult(1014);
                return;
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceMacAddress = this.currentDevice.getMacAddress();
        this.deviceUID = this.currentDevice.getDeviceUID();
        this.jsonListResponse.clear();
        this.channelsListToRequest.clear();
        this.nextChannelToRequest = 0;
        this.channelsListToRequest.add(-1);
        this.channelsListToRequest.add(0);
        this.create2VoiceSipAccountsStatus = ECreate2VoiceSipAccountsStatus.CREATE_2VOICE_SIP_ACCOUNTS_REQUESTED;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.CREATE_2VOICE_SIP_ACCOUNTS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void create108383SipAccounts(String deviceQrcode, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling create108383SipAccounts...");
        if (isBusy()) {
            if (listener != null) {
                listener.onCreate108383SipAccountsResult(1001);
            }
            return;
        }
        String deviceMacAddress = extractMacAddressFromDeviceQRCode(EDeviceType.CFW_1083_83, deviceQrcode);
        String deviceUID = extractDeviceUIDFromDeviceQRCode(EDeviceType.CFW_1083_83, deviceQrcode);
        if (deviceMacAddress == null || deviceUID == null) {
            if (listener != null) {
                listener.onCreate108383SipAccountsResult(1014);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceUID = deviceUID;
        this.create108383SipAccountsStatus = ECreate108383SipAccountsStatus.CREATE_108383_SIP_ACCOUNTS_REQUESTED;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.CREATE_108383_SIP_ACCOUNTS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void get108383SipAccounts(String deviceQrcode, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling get108383SipAccounts...");
        if (isBusy()) {
            if (listener != null) {
                listener.onGet108383SipAccountsResult(1001);
            }
            return;
        }
        String deviceMacAddress = extractMacAddressFromDeviceQRCode(EDeviceType.CFW_1083_83, deviceQrcode);
        String deviceUID = extractDeviceUIDFromDeviceQRCode(EDeviceType.CFW_1083_83, deviceQrcode);
        if (deviceMacAddress == null || deviceUID == null) {
            if (listener != null) {
                listener.onGet108383SipAccountsResult(1014);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceUID = deviceUID;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.GET_108383_SIP_ACCOUNTS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void getSipAccounts(EDeviceType deviceType, int channelNumber, String deviceQrcode, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling getSipAccounts...");
        if (isBusy()) {
            if (listener != null) {
                listener.onGet2VoiceSipAccountsResult(1001, "");
            }
            return;
        }
        String deviceMacAddress = extractMacAddressFromDeviceQRCode(deviceType, deviceQrcode);
        String deviceUID = extractDeviceUIDFromDeviceQRCode(deviceType, deviceQrcode);
        if (deviceMacAddress == null || deviceUID == null) {
            if (listener != null) {
                listener.onGet2VoiceSipAccountsResult(1014, "");
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceUID = deviceUID;
        this.channelNumber = channelNumber;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.GET_2VOICE_SIP_ACCOUNTS;
        new WebAPITask().execute(new Object[0]);
    }

    private synchronized void get2VoiceSipAccounts(String deviceUID, int channelNumber) {
        Log.d("[UCFCloudManager] Calling get108383SipAccounts...");
        this.deviceUID = deviceUID;
        this.channelNumber = channelNumber;
        this.currentAction = ECloudAction.GET_2VOICE_SIP_ACCOUNTS;
        new WebAPITask().execute(new Object[0]);
    }

    private synchronized void get108383SipAccounts() {
        Log.d("[UCFCloudManager] Calling get108383SipAccounts...");
        this.currentAction = ECloudAction.GET_108383_SIP_ACCOUNTS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void setDeviceInstallationName(String deviceUID, String deviceInstallationName, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling setDeviceInstallationName...");
        if (isBusy()) {
            if (listener != null) {
                listener.onSetDeviceInstallationNameResult(1001);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceUID = deviceUID;
        this.deviceInstallationName = deviceInstallationName;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.SET_DEVICE_INSTALLATION_NAME;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void setChannelFlags(String deviceUID, int channelNumber, int channelFlags, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling setChannelFlags...");
        if (isBusy()) {
            if (listener != null) {
                listener.onSetChannelFlagsResult(1001, "", -1, -1);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceUID = deviceUID;
        this.channelNumber = channelNumber;
        this.channelFlags = channelFlags;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.SET_CHANNEL_FLAGS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void getChannelFlags(String qrCode, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling getChannelFlags...");
        if (isBusy()) {
            if (listener != null) {
                listener.onGetChannelFlagsResult(1001, "", -1, -1);
            }
            return;
        }
        UCFQRCode channelQRCode = new UCFQRCode(qrCode);
        if (!channelQRCode.isValid()) {
            if (listener != null) {
                listener.onGetChannelFlagsResult(1014, "", -1, -1);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceUID = channelQRCode.getDeviceUID();
        this.channelNumber = channelQRCode.getChannelNumber();
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.GET_CHANNEL_FLAGS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void getChannelFlags(String deviceUID, int channelNumber, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling getChannelFlags for deviceUID:" + (deviceUID != null ? deviceUID : "null") + " and channelNumber:" + channelNumber);
        if (isBusy()) {
            if (listener != null) {
                listener.onGetChannelFlagsResult(1001, "", -1, -1);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceUID = deviceUID;
        this.channelNumber = channelNumber;
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.GET_CHANNEL_FLAGS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void activateService(String sharingTokenUrl, ICloudManagerListener listener) {
        Log.d("[UCFCloudManager] Calling activateService...");
        if (isBusy()) {
            if (listener != null) {
                listener.onActivateServiceResult(1001);
            }
            return;
        }
        UCFQRCode sharingTokenQRCode = new UCFQRCode(sharingTokenUrl);
        if (!sharingTokenQRCode.isValid()) {
            if (listener != null) {
                listener.onActivateServiceResult(1014);
            }
            return;
        }
        if (UCFServiceManager.getInstance().isMaxActivatedServicesReached()) {
            if (listener != null) {
                listener.onActivateServiceResult(1016);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.sharingToken = sharingTokenQRCode.getToken();
        this.cloudManagerListener = listener;
        this.currentAction = ECloudAction.ACTIVATE_SERVICE;
        new WebAPITask().execute(new Object[0]);
    }
}
