/*
 * Models a call-forwarding device as a base class whose defaults each model subclass overrides.
 * setScannedQRCode fills the identity fields (MAC, UID, token, channel, service name) from a
 * scanned QR code, and convertToDevice picks the subclass from that code's device type. A
 * per-channel service state lives in one ServiceState instance, accepts only newer timestamps, and
 * is mirrored to the default shared preferences under keys built from the UID (or the MAC when the
 * UID is empty) and the channel. Cloud actions go through UCFCloudManager and report back through
 * cloudDeviceActionListener, which each action overwrites before it starts. createGSONObject
 * serializes devices polymorphically, using a device_type label in the JSON.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import it.norbero.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.IOException;
import java.net.URL;

public class UCFDevice {
    /**
     * Parsed form of scannedQRCode. It stays null until setScannedQRCode runs, and isQrCodeExpired
     * treats null as expired.
     */
    protected UCFQRCode qrCode = null;

    public enum UCFDeviceRetValue
    {
        NO_ERROR,
        ERROR_UNKNOWN_DEVICE_TYPE
    }

    public enum EDevConfigurationProtocol
    {
        NONE,
        CFWA,
        CFWBC
    }

    public enum CloudType
    {
        None,
        IPerCom,
        _2Voice
    }

    /**
     * Key prefixes only: each stored key is prefix + "_" + UID-or-MAC + "_" + channel. For
     * example, UID ABC on channel 2 gives PREF_CF_STATE_VALUE_ABC_2, so the channels of one device
     * never share a value.
     */
    private static class PREFERENCE_KEYS {
        static final String PREF_CF_STATE_VALUE = "PREF_CF_STATE_VALUE";
        static final String PREF_CF_STATE_TIMESTAMP = "PREF_CF_STATE_TIMESTAMP";
        static final String PREF_CF_WIFIOFF_TIMESTAMP = "PREF_CF_WIFIOFF_TIMESTAMP";
    }

    public enum EFWUpgradeMode
    {
        AVAILABLE,
        UNAVAILABLE,
        UNAVAILABLE_LOW_POWER_MODE
    }

    public enum EAlarmManagementMode
    {
        NO_ALARM,
        PUSH_ALARMS,
        PULL_ALARMS
    }

    public enum EManagementType
    {
        NONE,
        NORBERO_CLOUD,
        LOCAL
    }

    private String macAddress = "";
    private String deviceUID = "";
    private String deviceToken = "";
    private String scannedQRCode = "";
    private String deviceInstallationName = "";
    private String serviceName = "";

    // Features
    private Integer channel = 0;

    /**
     * Bit set tested and edited with the channel-flag helpers below, and replaced wholesale by the
     * cloud result in getChannelFlags(Activity, ...).
     */
    private Integer channel_flags = 0;
    /**
     * Capability bits are distinct powers of two, so they can be OR-ed into deviceCapabilities.
     * For example, 1 | 8 = 9 marks both the missed-call image and the alarms requests as
     * supported.
     */
    public static final int CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED       = 1;
    public static final int CAP_GET_GATEWAYSIPADDRESS_MSG_SUPPORTED     = 2;
    public static final int CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED        = 4;
    public static final int CAP_GET_ALARMS_REQ_MSG_SUPPORTED            = 8;
    public static final int CAP_GET_AVAILABLE_CONTACTS_REQ_MSG_SUPPORTED= 16;

    private Integer deviceCapabilities = 0;

    private EAlarmManagementMode alarmManagementMode = EAlarmManagementMode.NO_ALARM;


    // Temp vars
    protected ICloudDeviceActionListener cloudDeviceActionListener = null;


    private ERegistrationStatus registrationStatus = ERegistrationStatus.None;

    // model members
    protected transient EDeviceType device_type = EDeviceType.UNDEFINED;

    /**
     * Final, so loadPersistentData, saveServiceStatus and setServiceState all work on this one
     * instance and only its fields change.
     */
    private final ServiceState serviceState = new ServiceState();

    /**
     * State value with its timestamp and the end time of a Wi-Fi-off period. state starts at 1 and
     * both times start at 0, the same values loadPersistentData falls back to when nothing is
     * stored.
     */
    public static class ServiceState {
        private int state = 1;
        private long ts = 0;
        private long wifi_off_ts = 0;

        ServiceState(){
        }
        /**
         * Applies the update only when timestamp is strictly greater than the stored one, and then
         * replaces all three fields together. Example: stored ts 100 with incoming 100 changes
         * nothing, while incoming 101 replaces state, ts and the Wi-Fi-off end.
         */
        public void setState(int state, Long timestamp, Long wifi_off_timestamp) {
            if (timestamp > ts) {
                this.ts = timestamp != null ? timestamp : 0;
                this.state = state;
                // A null Wi-Fi-off end is stored as 0, the same value loadPersistentData writes
                // once a Wi-Fi-off period has ended.
                this.wifi_off_ts = wifi_off_timestamp != null ? wifi_off_timestamp : 0;
            }
        }
        public int getState() {
            return state;
        }
        public Long getWiFiOffTs() {
            return wifi_off_ts;
        }
    };

    /**
     * Leaves device_type UNDEFINED, so isValid returns false. convertToDevice returns such an
     * object for types it does not list.
     */
    public UCFDevice ()
    {
        super();
    }

    /**
     * Subclass constructors pass their model type here, which makes isValid return true.
     */
    protected UCFDevice(EDeviceType device_type) {
        this.device_type = device_type;
    }

    /*
        Loads the persisted service state for this device and channel.
        An expired Wi-Fi off period (state 2) is turned back into the active state (1).
     */
    public boolean loadPersistentData(Context context)
    {
        // Uses the UID when it is non-empty and otherwise the MAC address as the key part. If both
        // are empty nothing can be keyed, so it returns false and leaves the in-memory state
        // untouched.
        String deviceUID = (this.deviceUID != null && !this.deviceUID.equals("") ? this.deviceUID : this.macAddress);
        if (deviceUID == null || deviceUID.equals("")) {
            return false;
        }

        // Keys that were never written fall back to state 1 and timestamps 0, matching a fresh
        // ServiceState.
        serviceState.state = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREFERENCE_KEYS.PREF_CF_STATE_VALUE + "_" + deviceUID + "_" + this.channel, 1);
        serviceState.ts = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(PREFERENCE_KEYS.PREF_CF_STATE_TIMESTAMP + "_" + deviceUID + "_" + this.channel, 0);
        serviceState.wifi_off_ts = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(PREFERENCE_KEYS.PREF_CF_WIFIOFF_TIMESTAMP + "_" + deviceUID + "_" + this.channel, 0);
        Log.d("[UCFDevice] loadPersistentData: service state=" + serviceState.state + " timestamp=" + serviceState.ts + " wify off timestamp=" + serviceState.wifi_off_ts);
        // Example: stored state 2 with Wi-Fi-off end 1000 and a current time of 1200 gives state
        // 1, ts 1200 and end 0. At a current time of 900, state 2 is kept. The reset stays in
        // memory only until saveServiceStatus runs.
        if (serviceState.state == 2) {
            // Seconds, the same unit the Wi-Fi-off end is compared in.
            long ts = System.currentTimeMillis() / 1000;
            if (ts >= serviceState.wifi_off_ts) {
                Log.d("[UCFDevice] loadPersistentData: wifi off expired set new wifi on status!");
                serviceState.state = 1;
                serviceState.ts = ts;
                serviceState.wifi_off_ts = 0;
            }
        }

        return true;
    }

    /**
     * Uses the same key scheme as loadPersistentData and silently does nothing when there is no
     * UID or MAC. Each value goes through its own edit and apply, and apply commits
     * asynchronously.
     */
    public void saveServiceStatus(Context context) {
        String deviceUID = (this.deviceUID != null && !this.deviceUID.equals("") ? this.deviceUID : this.macAddress);
        if (deviceUID == null || deviceUID.equals("")) {
            return;
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREFERENCE_KEYS.PREF_CF_STATE_VALUE + "_" + deviceUID + "_" + this.channel, serviceState.state).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREFERENCE_KEYS.PREF_CF_STATE_TIMESTAMP + "_" + deviceUID + "_" + this.channel, serviceState.ts).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREFERENCE_KEYS.PREF_CF_WIFIOFF_TIMESTAMP + "_" + deviceUID + "_" + this.channel, serviceState.wifi_off_ts).apply();
    }

    /**
     * False for a plain UCFDevice built with the public constructor, which is what convertToDevice
     * returns for unlisted types.
     */
    public boolean isValid()
    {
        return device_type != EDeviceType.UNDEFINED;
    }

    /**
     * Builds a Gson that reads and writes UCFDevice polymorphically. Each subclass is registered
     * under a label, and that label is written to the JSON as device_type and used on reading to
     * pick which subclass to instantiate.
     */
    public static Gson createGSONObject()
    {
        RuntimeTypeAdapterFactory<UCFDevice> runtimeTypeAdapterFactory = RuntimeTypeAdapterFactory
                .of(UCFDevice.class, "device_type")
                .registerSubtype(UCFDevice1XXX_58A.class, "CFW_1XXX_58A")
                .registerSubtype(UCFDevice1060.class, "CFW_1060")
                .registerSubtype(UCFDevice1083_83.class, "CFW_1083_83")
                .registerSubtype(UCFDevice1723_98.class, "CFW_1723_98")
                .registerSubtype(UCFDevice1760_15.class, "CFW_1760_15")
                .registerSubtype(UCFDevice1760_16.class, "CFW_1760_16")
                .registerSubtype(UCFDevice1760_18.class, "CFW_1760_18")
                .registerSubtype(UCFDevice1760_19.class, "CFW_1760_19")
                .registerSubtype(UCFDevice1760_15U.class, "CFW_1760_15U")
                .registerSubtype(UCFDevice1760_16U.class, "CFW_1760_16U")
                .registerSubtype(UCFDevice1760_941.class, "CFW_1760_941")
                .registerSubtype(UCFDevice1760_31U.class, "CFW_1760_31U")
                .registerSubtype(UCFDevice1760_33U.class, "CFW_1760_33U")
                .registerSubtype(UCFDevice1760_31.class, "CFW_1760_31")
                .registerSubtype(UCFDevice1760_32.class, "CFW_1760_32")
                .registerSubtype(UCFDevice1760_33.class, "CFW_1760_33")
                .registerSubtype(UCFDevice12050250.class, "CFW_12050250")
                .registerSubtype(UCFDevice7540X.class, "CFW_7540X")
                .registerSubtype(UCFDevice75401.class, "CFW_75401")
                .registerSubtype(UCFDevice75402.class, "CFW_75402")
                .registerSubtype(UCFDevice75403.class, "CFW_75403")
                .registerSubtype(UCFDevice75404.class, "CFW_75404")
                .registerSubtype(UCFDevice75405.class, "CFW_75405")
                .registerSubtype(UCFDevice75406.class, "CFW_75406")
                .registerSubtype(UCFDevice1720_1.class, "CFW_1720_1")
                .registerSubtype(UCFDeviceXXXX_58.class, "CFW_XXXX_58")
                ;

        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(runtimeTypeAdapterFactory)
                .create();
        return gson;
    }

    // Setters
    public void setMacAddress(String address)
    {
        this.macAddress = address;
    }
    public void setToken(String token)
    {
        this.deviceToken = token;
    }
    public void setDeviceUID(String deviceUID)
    {
        this.deviceUID = deviceUID;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
    public void setRegistrationStatus(ERegistrationStatus status) {
        registrationStatus = status;
    }
    public void setDeviceInstallationName(String devName)
    {
        this.deviceInstallationName = devName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    /**
     * Parses the code and overwrites MAC, UID, channel, service name and token from it, so values
     * set earlier through the individual setters are replaced. A null service name becomes an
     * empty string, and the method always returns NO_ERROR.
     */
    public UCFDeviceRetValue setScannedQRCode(String scannedQRCode)
    {
        this.scannedQRCode = scannedQRCode;

        this.qrCode = new UCFQRCode(this.scannedQRCode);

        macAddress = qrCode.getDeviceMACAddress();
        deviceUID =  qrCode.getDeviceUID();
        channel =  qrCode.getChannelNumber();
        serviceName = qrCode.getServiceName() != null ? qrCode.getServiceName() : "";
        setToken(qrCode.getToken());
        return UCFDeviceRetValue.NO_ERROR;
    }

    // Getters
    public EDeviceType  getDeviceType()
    {
        return device_type;
    }

    public String getScannedQRCode()
    {
        return this.scannedQRCode;
    }

    public UCFQRCode getUCFQRCode()
    {
        return this.qrCode;
    }

    public String getMacAddress() {return macAddress;}

    public String getDeviceUID() {return deviceUID;}
    public String getToken() {
        return deviceToken;
    }
    public String getDeviceInstallationName() {return deviceInstallationName;}

    public String getServiceName() {return serviceName;}

    public Integer getChannel() {
        return channel;
    }

    public Integer getChannelFlags() { return channel_flags; }

    public void setChannelFlags(Integer flags) { channel_flags = flags; }

    public Integer getCapabilities() { return deviceCapabilities; }

    public void setCapabilities(Integer capabilities) { deviceCapabilities = capabilities; }


    /**
     * Base-class defaults from here on are overridden per model where needed; UCFDevice1060, for
     * example, overrides the wizard, cloud type and QR-code answers.
     */
    public  EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.NONE;
    }

    /**
     * True only when every bit of flag is set. Example: flags 5 with flag 4 gives true, but with
     * flag 6 gives false because bit 2 is clear. A flag of 0 always gives true.
     */
    public boolean hasChannelFlag(int flag)
    {
        return (channel_flags & flag) == flag ? true : false;
    }

    /**
     * Sets the bits with OR, so adding a flag that is already present changes nothing, and returns
     * the new value.
     */
    public int addChannelFlag(int flag)
    {
        channel_flags |=flag;
        return channel_flags;
    }

    /**
     * Clears the bits by AND-ing with the complement, for example 7 & ~2 = 5, and returns the new
     * value.
     */
    public int removeChannelFlag(int flag)
    {
        int notflag = ~flag;
        channel_flags &= notflag;
        return channel_flags;
    }

    /**
     * Same all-bits test as hasChannelFlag, applied to deviceCapabilities.
     */
    public boolean hasCapability(int capability)
    {
        return (deviceCapabilities & capability) == capability ? true : false;
    }

    public int addCapability(int capability)
    {
        deviceCapabilities |= capability;
        return deviceCapabilities;
    }

    public int removeCapability(int capability)
    {
        int notcapability = ~capability;
        deviceCapabilities &= notcapability;
        return deviceCapabilities;
    }

    public ERegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    /**
     * Base default of -1; getFwUpgradeInChannelNumber below defaults to 0.
     */
    public Integer getDefaultOutChannelNumber()
    {
        return -1;
    }

    public Integer getFwUpgradeInChannelNumber()
    {
        return 0;
    }

    // Virtual Methods
    public void onRegistrationChanged(ERegistrationStatus newStatus)
    {

    }

    /**
     * Base version stores the listener and reports failure code 1014 synchronously, before
     * returning, without contacting the cloud.
     */
    public void createSipAccounts(Context context, String account, ICloudDeviceActionListener listener)
    {
        cloudDeviceActionListener = listener;

        if (listener != null) {
            listener.onActionFailed(1014);
        }
    }

    /**
     * Base version reports success code 0 synchronously and uses none of the arguments except the
     * listener.
     */
    public void setChannelInfo(Context context, String name, String number, ICloudDeviceActionListener listener)
    {
        cloudDeviceActionListener = listener;

        if (listener != null) {
            listener.onActionComplete(0);
        }
    }

    /**
     * Feeds the update through ServiceState's newer-timestamp rule, then persists through the
     * application context held by UCFCustoms. The save runs even when the update was rejected,
     * rewriting the unchanged values.
     */
    public void setServiceState(int state, long timestamp, Long wify_off_timestamp)
    {
        this.serviceState.setState(state, timestamp, wify_off_timestamp);
        this.saveServiceStatus(it.norbero.callforwarding_sdk.UCFCustoms.getInstance().mContext.getApplicationContext());
    }

    public int getServiceState() {
        return serviceState.getState();
    }

    /**
     * Base class has no wizard, so every step leads to unknown.
     */
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep current, Bundle bundle)
    {
        return EDviceConfigurationStep.unknown;
    }

    /**
     * Builds the firmware manifest URL for a model. It starts from the release-level template,
     * switches to the debug level when the configured cloud server equals either of the two
     * development servers, and substitutes the device name with each '/' turned into '-'. It
     * returns null if no placeholder is found or the URL is malformed, because
     * MalformedURLException is an IOException and is caught.
     */
    protected URL makeManifestUrl(EDeviceType device) {
        URL url = null;

        try {

            String deviceStr = device.toString();

            String manifestUrl = "https://ota.vendor.example/OTATools/[DEVICE]]/getManifest.php?level=release";

            if (UCFCustoms.getInstance().getCloudServer().equals("https://cloud-dev.vendor.example/") ||
                    UCFCustoms.getInstance().getCloudServer().equals("https://voice-dev.host.example/")) {
                manifestUrl = "https://ota.vendor.example/OTATools/[DEVICE]]/getManifest.php?level=debug";
            }

            deviceStr = deviceStr.replace("/", "-");

            // the placeholder in the template is followed by an extra ']'
            final String DEVICE_TAG = "[DEVICE]]";

            int pos = manifestUrl.indexOf("[DEVICE]");
            if (pos >= 0) {
                // Removes the full DEVICE_TAG length after the match, so the stray ']' goes too.
                // For example, a device string A/B becomes A-B and leaves a single '/' before
                // getManifest.php.
                String deviceUrl = manifestUrl.substring(0, pos) + deviceStr + manifestUrl.substring(pos + DEVICE_TAG.length());

                if (!manifestUrl.equals(deviceUrl)) {
                    url = new URL(deviceUrl);
                }
            }

        } catch (IOException e) {
        }

        return url;
    }

    public boolean deviceConfiguredFlagRequested()
    {
        return false;
    }

    public boolean shareDeviceInstallationInfo()
    {
        return true;
    }

    public boolean unusedTextAlarmMessage() { return true; }

    public URL getRequestedManifestUrl()
    {
        return null;
    }

    public CloudType getCloudType()
    {
        return CloudType.None;
    }

    /**
     * A device with no parsed QR code counts as expired.
     */
    public boolean isQrCodeExpired()
    {
        if (qrCode != null) {
            return qrCode.isExpired();
        } else {
            return true;
        }
    }

    public boolean hasQRCode()
    {
        return true;
    }

    public boolean closeQrCodeBeforeContinue()
    {
        return false;
    }

    /**
     * Firmware upgrade checks are allowed in every status except FACTORY.
     */
    public boolean fwUpgradeCheckStatus(EDeviceStatus deviceStatus)
    {
        return deviceStatus == EDeviceStatus.FACTORY ? false : true;
    }

    public EFWUpgradeMode fwUpgradeAvailable()
    {
        return EFWUpgradeMode.UNAVAILABLE;
    }

    public EAlarmManagementMode getAlarmManagementMode() {
        return alarmManagementMode;
    }

    protected void setAlarmManagementMode(EAlarmManagementMode mode)
    {
        alarmManagementMode = mode;
    }

    public boolean extendedConfigurationEnabled()
    {
        return true;
    }

    public int getCallTestChannel()
    {
        return 0;
    }

    public boolean isColumnCallForwarder()
    {
        return false;
    }

    public boolean isIpercom()
    {
        return false;
    }

    /**
     * Base version answers UNMANAGED at once, with a null first argument and an empty Bundle.
     */
    public void leaveMaintenanceMode(UCFMessageBase.UCFMessageBaseListener resultListener)
    {
        if (resultListener != null) {
            resultListener.onResult(null, UCFMessageBase.UCFMessageBaseListener.ResultType.UNMANAGED, new Bundle());
        }
    }

    public EManagementType deviceStatusManagementType() {
        return EManagementType.NONE;
    }

    public boolean isWifiOnly(String environment_url) {
        return false;
    }

    /**
     * Asks the cloud for this device's flags on its channel. On status 0 the returned flags
     * replace channel_flags; on any other status the flags are reset to 0 before the failure is
     * reported to the stored listener.
     */
    public void getChannelFlags(Activity activity, ICloudDeviceActionListener listener)
    {
        cloudDeviceActionListener = listener;

        UCFCloudManager.getInstance(activity).getChannelFlags(getDeviceUID(), getChannel(), new ICloudManagerListener() {
            @Override
            public void onGetChannelFlagsResult(int status, String message, int channel, int flags) {
                if (status == 0) {
                    channel_flags = flags;
                    cloudDeviceActionListener.onActionComplete(status);
                } else {
                    channel_flags = 0;
                    cloudDeviceActionListener.onActionFailed(status);
                }
            }
        });
    }

    /**
     * Routes either to the legacy path, which activates by the scanned QR string, or to the path
     * that hands this whole device to the cloud manager to create and activate the service. Both
     * report through the stored listener: on 0, completion and then an ACTION Bundle naming what
     * happened; otherwise, failure with the result code.
     */
    public void activateService(Activity activity, boolean isLegacy, ICloudDeviceActionListener listener) {
        cloudDeviceActionListener = listener;
        if (isLegacy) {
            activateService(activity);
        } else {
            createAndActivateService(activity);
        }
    }

    void activateService(Activity activity) {
        UCFCloudManager.getInstance(activity).activateService(getScannedQRCode(), new ICloudManagerListener() {
            @Override
            public void onActivateServiceResult(int result) {
                Log.d("[Services] Activate service result ", result);
                // With no listener the result is only logged.
                if (cloudDeviceActionListener != null) {
                    if (result == 0) {
                        cloudDeviceActionListener.onActionComplete(result);
                        Bundle args = new Bundle();
                        args.putString("ACTION", "SERVICE_ACTIVATED");
                        cloudDeviceActionListener.onActionRequested(args);
                    } else {
                        cloudDeviceActionListener.onActionFailed(result);
                    }
                }
            }
        });
    }

    void createAndActivateService(Activity activity) {
        UCFCloudManager.getInstance(activity).createAndActivateService(this, new ICloudManagerListener() {
            @Override
            public void onCreateAndActivateServiceResult(int result) {
                Log.d("[UCFDeviceBase] Create and activate service result ", result);
                if (cloudDeviceActionListener != null) {
                    if (result == 0) {
                        cloudDeviceActionListener.onActionComplete(result);
                        Bundle args = new Bundle();
                        args.putString("ACTION", "SERVICE_CREATED_AND_ACTIVATED");
                        cloudDeviceActionListener.onActionRequested(args);
                    } else {
                        cloudDeviceActionListener.onActionFailed(result);
                    }
                }
            }
        });
    }

    /**
     * Creates the model from the QR code's device type and applies the scanned string only to a
     * valid device. For an unlisted type, a plain UCFDevice comes back with empty identity fields
     * and isValid false.
     */
    public static UCFDevice convertToDevice(String scannedQRCode)
    {
        UCFQRCode qrcode = new UCFQRCode(scannedQRCode);

        EDeviceType device_type =  qrcode.getDeviceType();

        UCFDevice device = convertToDevice(device_type);

        if (device != null && device.isValid()) {
            device.setScannedQRCode(scannedQRCode);
        }

        return device;
    }

    /**
     * Maps each listed type to its subclass. Any other value, including UNDEFINED, falls to the
     * default branch and yields an invalid base UCFDevice, so the result is never null.
     */
    public static UCFDevice convertToDevice(EDeviceType device_type)
    {
        UCFDevice device = null;

        switch (device_type) {
            case CFW_75401:
                device = new UCFDevice75401();
                break;

            case CFW_75402:
                device = new UCFDevice75402();
                break;

            case CFW_75403:
                device = new UCFDevice75403();
                break;

            case CFW_75404:
                device = new UCFDevice75404();
                break;

            case CFW_75405:
                device = new UCFDevice75405();
                break;

            case CFW_75406:
                device = new UCFDevice75406();
                break;

            case CFW_1720_1:
                device = new UCFDevice1720_1();
                break;

            case CFW_1723_98:
                device = new UCFDevice1723_98();
                break;

            case CFW_1060:
                device = new UCFDevice1060();
                break;

            case CFW_1083_83:
                device = new UCFDevice1083_83();
                break;

            case CFW_1760_15:
                device = new UCFDevice1760_15();
                break;

            case CFW_1760_16:
                device = new UCFDevice1760_16();
                break;

            case CFW_1760_18:
                device = new UCFDevice1760_18();
                break;

            case CFW_1760_19:
                device = new UCFDevice1760_19();
                break;

            case CFW_1760_15U:
                device = new UCFDevice1760_15U();
                break;

            case CFW_1760_16U:
                device = new UCFDevice1760_16U();
                break;

            case CFW_1760_941:
                device = new UCFDevice1760_941();
                break;

            case CFW_1XXX_58A:
                device = new UCFDevice1XXX_58A();
                break;

            case CFW_XXXX_58:
                device = new UCFDeviceXXXX_58();
                break;

            case CFW_12050250:
                device = new UCFDevice12050250();
                break;

            case CFW_1760_31:
                device = new UCFDevice1760_31();
                break;

            case CFW_1760_32:
                device = new UCFDevice1760_32();
                break;

            case CFW_1760_33:
                device = new UCFDevice1760_33();
                break;

            case CFW_1760_31U:
                device = new UCFDevice1760_31U();
                break;

            case CFW_1760_33U:
                device = new UCFDevice1760_33U();
                break;

            default:
                device =  new UCFDevice();
        }

        return device;
    }
}
