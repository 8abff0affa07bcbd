/*
 * Drives a device firmware upgrade as a process-wide singleton. Commands go out through
 * UCFMessageManager, and the device's replies come back as JSON strings to parseUpgradeSipMessage,
 * which turns them into two state machines: an overall Status and a device-reported
 * DeviceFwStatus. Firmware info and installer data are loaded from UCFCustoms at construction and
 * written back on each change, so state carries over to a new instance. activate must succeed
 * before replies are acted on, and suspend and reset wipe the stored data. State changes are
 * pushed synchronously to registered listeners.
 */
package it.norbero.callforwarding_sdk.service;

import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageFwUpgradeCommandResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetFwUpgradeStatusResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageStartDownloadResponse;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFMessageManager;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAvailableFwInfo;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.List;

public class UCFDeviceFwUpgradeManager {

    /**
     * Overall upgrade lifecycle; only ACTIVATED lets incoming replies be parsed, and ERROR is set
     * when the device is unreachable or refuses a command.
     */
    public enum Status {
        NONE,
        IDLE,
        ACTIVATED,
        COMPLETED,
        SUSPENDED,
        ERROR
    }

    /**
     * Device-side phase, mostly driven by status replies; PRESTARTING is set when start is sent,
     * and STARTING, STOPPING and REBOOTING when a command is acknowledged.
     */
    public enum DeviceFwStatus {
        NONE,
        IDLE,
        PRESTARTING,
        STARTING,
        DOWNLOADING,
        DOWNLOADED,
        UPDATING,
        STOPPING,
        STOPPED,
        COMPLETED,
        REBOOTING,
        ERROR
    }

    private final List<IDeviceFwUpgradeManagerListener> deviceFwUpgradeManagerListeners = new ArrayList<>();

    private Status status;
    private DeviceFwStatus deviceFwStatus;
    private UCFAvailableFwInfo availableFwInfo;
    private UCFDeviceInstallerData deviceInstallerData;
    private UCFDevice device;
    /**
     * Download percentage as reported by the device, 100 once downloaded, and -1 in phases where
     * progress does not apply.
     */
    private double downloadProgress;
    /**
     * Set by rebootDevice so the next command response is read as a reboot acknowledgement rather
     * than a stop; cleared when that response arrives.
     */
    private boolean rebootRequested;
    /**
     * Stamped on each outgoing command and exposed through getLastCommandMillis, so callers can
     * measure the time since the last request.
     */
    private long lastCommandMillis;
    private static UCFDeviceFwUpgradeManager instance = null;

    public static UCFDeviceFwUpgradeManager getInstance() {
        if (instance == null) instance = new UCFDeviceFwUpgradeManager();
        return instance;
    }

    private UCFDeviceFwUpgradeManager() {
        status = Status.NONE;
        deviceFwStatus = DeviceFwStatus.NONE;
        availableFwInfo = UCFCustoms.getInstance().getAvailableFwInfo();
        deviceInstallerData = UCFCustoms.getInstance().getDeviceInstallerData();

        // With nothing stored, an empty installer data object is created so the setters have an
        // object to write into.
        if (deviceInstallerData == null) {
            deviceInstallerData = new UCFDeviceInstallerData();
        }
        else {
            // The phase is stored by name, so valueOf restores it; a stored string matching no
            // constant throws IllegalArgumentException here.
            deviceFwStatus = DeviceFwStatus.valueOf(deviceInstallerData.getDeviceFwStatus());
            downloadProgress = deviceInstallerData.getDeviceFwDownloadProgress();
        }
        rebootRequested = false;
        downloadProgress = 0;
        lastCommandMillis = System.currentTimeMillis();
    }

    public void addListener(IDeviceFwUpgradeManagerListener listener) {
        if (!deviceFwUpgradeManagerListeners.contains(listener))
            deviceFwUpgradeManagerListeners.add(listener);
    }

    public void removeListener(IDeviceFwUpgradeManagerListener listener) {
        deviceFwUpgradeManagerListeners.remove(listener);
    }

    public UCFAvailableFwInfo getAvailableFwInfo(){ return availableFwInfo; }

    public void setAvailableFwInfo(UCFAvailableFwInfo availableFwInfo){
        this.availableFwInfo = availableFwInfo;
        UCFCustoms.getInstance().setAvailableFwInfo(this.availableFwInfo);
    }

    public String getAvailableFwVersion() { return availableFwInfo.getVersion(); }

    public boolean isDeviceConfigured() {
        return (deviceInstallerData != null && deviceInstallerData.isDeviceConfigured());
    }

    public boolean isActivated() { return (status == Status.ACTIVATED); }

    /**
     * True only when activated, the phase is no longer NONE, firmware info is present and a
     * non-empty installed version is recorded; right after activate with phase NONE it stays false
     * until a status reply sets the phase.
     */
    public boolean isReady() { return (isActivated() && deviceFwStatus != DeviceFwStatus.NONE  && availableFwInfo != null && deviceInstallerData.getDeviceFwVersion() != null && !deviceInstallerData.getDeviceFwVersion().isEmpty())    ; }

    public boolean isRunning() {
       // True for each in-flight phase; NONE, IDLE, STOPPED, COMPLETED and ERROR count as not
       // running.
       return deviceFwStatus == DeviceFwStatus.PRESTARTING || deviceFwStatus == DeviceFwStatus.STARTING || deviceFwStatus == DeviceFwStatus.DOWNLOADING || deviceFwStatus == DeviceFwStatus.DOWNLOADED || deviceFwStatus == DeviceFwStatus.UPDATING || deviceFwStatus == DeviceFwStatus.STOPPING || deviceFwStatus == DeviceFwStatus.REBOOTING ;

    }
    public boolean isSuspended() { return (status == Status.SUSPENDED); }

    public Status getStatus() { return status; }

    public DeviceFwStatus getDeviceFwStatus() { return deviceFwStatus; }

    public long getLastCommandMillis() { return lastCommandMillis; }

    /**
     * A call with the current status is ignored, so listeners hear each transition once.
     */
    public void setStatus(Status status) {
        if(this.status != status) {
            Log.i("[UCFDeviceFwUpgradeManager] FW upgrade status changed to ", status);
            this.status = status;

            for (IDeviceFwUpgradeManagerListener listener : deviceFwUpgradeManagerListeners) {
                listener.onFwUpgradeStatusChanged(status);
            }
        }
    }

    public void setDevice(UCFDevice device) { this.device = device; }

    public UCFDevice getDevice() { return this.device; }

    public EDeviceType getDeviceType() { return (device != null) ? device.getDeviceType() : EDeviceType.UNDEFINED; }

    /**
     * A call counts as a change when the phase differs, when the recorded version is non-null and
     * differs from version, or when the progress differs; e.g. DOWNLOADING at 42.0 followed by
     * DOWNLOADING at 43.0 persists and notifies again, while an identical repeat does nothing. On
     * change, phase, version and progress are written into the installer data, saved to
     * UCFCustoms, and only then are listeners told the phase.
     */
    public void setDeviceFwStatus(DeviceFwStatus deviceFwStatus, String version, double downloadProgress) {
        if((this.deviceFwStatus != deviceFwStatus) || (deviceInstallerData != null && deviceInstallerData.getDeviceFwVersion() != null && !deviceInstallerData.getDeviceFwVersion().equals(version)) || (this.downloadProgress != downloadProgress)) {
            if (deviceFwStatus != DeviceFwStatus.DOWNLOADING)
                Log.i("[UCFDeviceFwUpgradeManager] FW upgrade device status changed to ", deviceFwStatus, " Version ", version);
            else
                Log.i("[UCFDeviceFwUpgradeManager] FW upgrade device status changed to ", deviceFwStatus, ". Version ", version, ". Download progress ", downloadProgress);
            this.deviceFwStatus = deviceFwStatus;
            this.downloadProgress = downloadProgress;
            deviceInstallerData.setDeviceFwVersion(version);
            deviceInstallerData.setDeviceFwStatus(deviceFwStatus.name());
            deviceInstallerData.setDeviceFwDownloadProgress(downloadProgress);
            UCFCustoms.getInstance().setDeviceInstallerData(deviceInstallerData);

            for (IDeviceFwUpgradeManagerListener listener : deviceFwUpgradeManagerListeners) {
                listener.onFwUpgradeDeviceStatusChanged(deviceFwStatus);
            }
        }
    }

    /**
     * Replaces and persists the whole installer data; later getters and setDeviceFwStatus work on
     * this object.
     */
    public void setDeviceInstallerData(UCFDeviceInstallerData deviceInstallerData){
        this.deviceInstallerData = deviceInstallerData;
        UCFCustoms.getInstance().setDeviceInstallerData(this.deviceInstallerData);
    }

    public String getDeviceUID() {
        return deviceInstallerData.getDeviceUID();
    }

    public void setDeviceInstallationName(String deviceInstallationName) {
        deviceInstallerData.setDeviceInstallationName(deviceInstallationName);
        UCFCustoms.getInstance().setDeviceInstallerData(deviceInstallerData);
    }

    public String getDeviceInstallationName(){
        return deviceInstallerData.getDeviceInstallationName();
    }

    public void setDeviceConfigured(boolean configured){
        deviceInstallerData.setDeviceConfigured(configured);
        UCFCustoms.getInstance().setDeviceInstallerData(deviceInstallerData);
    }

    public boolean getDeviceConfigured() { return deviceInstallerData.isDeviceConfigured(); }

    public String getDeviceFwVersion() {
        return deviceInstallerData.getDeviceFwVersion();
    }

    public String getAvailableFwUrl() {
        return availableFwInfo.getUrl();
    }

    public int getAvailableFwSize() {
        return availableFwInfo.getSize();
    }

    public String getAvailableFwReleaseNotes() {
        return availableFwInfo.getReleaseNotes();
    }

    /**
     * Compares version strings exactly: no upgrade is needed when the available version is unknown
     * or equals the installed one, e.g. installed "1.2" against available "1.3" returns true.
     */
    public boolean isUpgradeNeeded(){
        if(availableFwInfo.getVersion() == null || deviceInstallerData.getDeviceFwVersion().equals(availableFwInfo.getVersion())){
           return false;
        }
        return true;
    }

    public boolean activate(){
        // Without firmware info nothing changes and false is returned.
        if(availableFwInfo == null){
            Log.d("[UCFDeviceFwUpgradeManager] Fw upgrade cannot be activated, since there is not an available fw version");
            return false;
        }
        deviceInstallerData.setHasBeenFwUpgradePreviouslyActivated(true);
        // The upgrade channel comes from the attached device, or 0 when setDevice has not been
        // called.
        deviceInstallerData.setSelectedChannelNumber((device != null) ? device.getFwUpgradeInChannelNumber() : 0);
        // Listeners hear ACTIVATED before the installer data is saved and the service built from
        // it is registered.
        setStatus(Status.ACTIVATED);
        UCFCustoms.getInstance().setDeviceInstallerData(deviceInstallerData);
        // The extracted service is added to UCFServiceManager or replaces an existing one;
        // removeData later removes a service by the installer data's MAC address.
        UCFServiceManager.getInstance().addOrReplaceService(deviceInstallerData.extractService());

        // ask the device for its current fw upgrade status after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(this::requestFwUpgradeStatus, 1000);

        return true;
    }

    public double getDownloadProgress() { return  downloadProgress; }

    public void suspend() { suspend(true); }

    /**
     * Wipes stored data first, so the NONE phase written next lands in the fresh, empty installer
     * data.
     */
    public void suspend(boolean resetSipClient) {
        removeData(resetSipClient);
        setStatus(Status.SUSPENDED);
        setDeviceFwStatus(DeviceFwStatus.NONE, "", -1);
    }

    public void reset() {
        reset(true);
    }

    /**
     * Same wipe as suspend, but leaves the overall status at NONE instead of SUSPENDED.
     */
    public void reset(boolean resetSipClient) {
        removeData(resetSipClient);
        setStatus(Status.NONE);
        setDeviceFwStatus(DeviceFwStatus.NONE, "", -1);
   }

    /**
     * Unregisters the service by MAC address from the old installer data before it is replaced,
     * then clears firmware info and installer data both in memory and in UCFCustoms; with
     * resetSipClient, getServices(null) is also called on the cloud manager.
     */
    private void removeData(boolean resetSipClient) {
        if(deviceInstallerData != null) {
            UCFServiceManager.getInstance().removeService(deviceInstallerData.getDeviceMacAddress());
        }
        UCFCustoms.getInstance().resetAvailableFwInfo();
        availableFwInfo = null;
        deviceInstallerData = new UCFDeviceInstallerData();
        UCFCustoms.getInstance().resetDeviceInstallerData();
        if(resetSipClient) {
            UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getServices(null);
        }
    }

    /**
     * Each command stamps lastCommandMillis before sending; the reply arrives later through
     * parseUpgradeSipMessage, not as a return value.
     */
    public void requestFwUpgradeStatus() {
        lastCommandMillis = System.currentTimeMillis();
        UCFMessageManager.getInstance().sendFwUpgradeStatusRequest();
    }

    public void startFwUpgrade() {
        lastCommandMillis = System.currentTimeMillis();
        // PRESTARTING is set before the request goes out; a successful start-download reply then
        // moves it to STARTING, and a refusal moves it to ERROR.
        setDeviceFwStatus(DeviceFwStatus.PRESTARTING, deviceInstallerData.getDeviceFwVersion(), 0);
        UCFMessageManager.getInstance().sendStartFwUpgradeRequest();
    }

    public void stopFwUpgrade() {
        lastCommandMillis = System.currentTimeMillis();
        UCFMessageManager.getInstance().sendStopFwUpgradeRequest();
    }

    public void rebootDevice() {
        lastCommandMillis = System.currentTimeMillis();
        // Set before sending, because reboot and stop acknowledgements share one response type and
        // only this flag tells them apart.
        rebootRequested = true;
        UCFMessageManager.getInstance().sendRebootDeviceRequest();
    }

    public void parseUpgradeSipMessage(String message) {

        Log.d("[UCFDeviceFwUpgradeManager] Message: ", message);

        // Replies are dropped under any status other than ACTIVATED, including ERROR and
        // COMPLETED, so late replies after suspend, reset or failure change nothing.
        if(!isActivated()) {
            Log.d("Fw upgrade not activated, message cannot be parsed");
            return;
        }

        UCFMessageBase messageBase = UCFMessageBase.fromJson(message);

        if(messageBase == null) {
            return;
        }

        // Dispatch uses exact class equality, so a subclass of a response type matches none of the
        // branches.
        if(UCFMessageGetFwUpgradeStatusResponse.class.equals(messageBase.getClass())) {
            UCFMessageGetFwUpgradeStatusResponse fwUpgradeStatusResponse = (UCFMessageGetFwUpgradeStatusResponse) messageBase;
            if (fwUpgradeStatusResponse.isResultSuccess()) {
                String deviceFwVersion = fwUpgradeStatusResponse.getFwVersion();
                // State and substate are device strings matched exactly; unknown values are only
                // logged.
                switch (fwUpgradeStatusResponse.getState()) {
                    case "DOWNLOADING":
                        switch (fwUpgradeStatusResponse.getSubstate()) {
                            case "RUNNING":
                                Log.d("[UCFDeviceFwUpgradeManager] Progress: " + fwUpgradeStatusResponse.getDescription() + "%");
                                // The description carries the percentage as text, e.g. "37.5"
                                // becomes 37.5; a non-numeric description makes parseDouble throw
                                // NumberFormatException out of this method.
                                double progress = Double.parseDouble(fwUpgradeStatusResponse.getDescription());
                                setDeviceFwStatus(DeviceFwStatus.DOWNLOADING, deviceFwVersion, progress);
                                break;
                            case "INTERRUPTED":
                                // An interruption after an acknowledged stop is reported as
                                // STOPPED; otherwise the device is treated as back to IDLE.
                                if ( deviceFwStatus == DeviceFwStatus.STOPPING) {
                                    Log.d("[UCFDeviceFwUpgradeManager] Download stopped");
                                    setDeviceFwStatus(DeviceFwStatus.STOPPED, deviceFwVersion, -1);
                                }
                                else {
                                    setDeviceFwStatus(DeviceFwStatus.IDLE, deviceFwVersion, -1);
                                }
                                break;
                            case "COMPLETED":
                                Log.d("[UCFDeviceFwUpgradeManager] Download completed");
                                setDeviceFwStatus(DeviceFwStatus.DOWNLOADED, deviceFwVersion, 100);
                                break;
                            default:
                                Log.d("[UCFDeviceFwUpgradeManager] Unknown substate " + fwUpgradeStatusResponse.getSubstate());
                                break;
                        }
                        break;
                    case "UPDATING":
                        if (fwUpgradeStatusResponse.getSubstate().equals("UPGRADE IN PROGRESS")) {
                            Log.d("[UCFDeviceFwUpgradeManager] Waiting for upgrade...");
                            setDeviceFwStatus(DeviceFwStatus.UPDATING, deviceFwVersion, 100);
                        } else if (fwUpgradeStatusResponse.getSubstate().equals("UPGRADE FAILED")) {
                            Log.d("[UCFDeviceFwUpgradeManager] Upgrade failed!");
                            // Overall ERROR is set only if an upgrade was under way from this
                            // manager's view; a failure reported while NONE, IDLE, COMPLETED or
                            // ERROR only updates the phase.
                            if (deviceFwStatus != DeviceFwStatus.NONE && deviceFwStatus != DeviceFwStatus.IDLE && deviceFwStatus != DeviceFwStatus.COMPLETED && deviceFwStatus != DeviceFwStatus.ERROR)
                                setStatus(UCFDeviceFwUpgradeManager.Status.ERROR);
                            setDeviceFwStatus(DeviceFwStatus.ERROR, deviceFwVersion, 100);
                        } else
                            Log.d("[UCFDeviceFwUpgradeManager] Unknown substate " + fwUpgradeStatusResponse.getSubstate());
                        break;
                    case "IDLE":
                        Log.d("[UCFDeviceFwUpgradeManager] Current fw version : " + fwUpgradeStatusResponse.getFwVersion());
                        // IDLE after UPDATING means the device finished installing, so both state
                        // machines move to COMPLETED; from then on isActivated is false and
                        // further replies are dropped.
                        if (deviceFwStatus == DeviceFwStatus.UPDATING) {
                            setStatus(Status.COMPLETED);
                            setDeviceFwStatus(DeviceFwStatus.COMPLETED, deviceFwVersion, 100);
                        }
                        else {
                            setDeviceFwStatus(DeviceFwStatus.IDLE, deviceFwVersion, 100);
                        }
                        break;
                    default:
                        Log.d("[UCFDeviceFwUpgradeManager] Unknown status");
                }

            } else {
                // The phase is left as it was, but overall ERROR also stops further replies from
                // being parsed.
                Log.d("[UCFDeviceFwUpgradeManager] the device is not reachable");
                setStatus(Status.ERROR);
            }
        }
        else if (UCFMessageStartDownloadResponse.class.equals(messageBase.getClass())) {
            UCFMessageStartDownloadResponse startDownloadResponse = (UCFMessageStartDownloadResponse) messageBase;
            if (startDownloadResponse.isResultSuccess()) {
                Log.d("[UCFDeviceFwUpgradeManager] Starting download");
                setDeviceFwStatus(DeviceFwStatus.STARTING, deviceInstallerData.getDeviceFwVersion(), 0);
            }
            else {
                Log.d("[UCFDeviceFwUpgradeManager] Unable to start download");
                setStatus(Status.ERROR);
                setDeviceFwStatus(DeviceFwStatus.ERROR, deviceInstallerData.getDeviceFwVersion(), 0);
            }
        }
        else if (UCFMessageFwUpgradeCommandResponse.class.equals(messageBase.getClass())) {
            UCFMessageFwUpgradeCommandResponse upgradeCommandResponse = (UCFMessageFwUpgradeCommandResponse) messageBase;
            if (upgradeCommandResponse.isResultSuccess()) {
                // The flag decides whether this acknowledgement belongs to rebootDevice or
                // stopFwUpgrade; it is cleared on success and on failure, so the next response is
                // read as a stop.
                if (rebootRequested) {
                    Log.d("[UCFDeviceFwUpgradeManager] Rebooting");
                    rebootRequested = false;
                    setDeviceFwStatus(DeviceFwStatus.REBOOTING, deviceInstallerData.getDeviceFwVersion(), -1);
                }
                else {
                    Log.d("[UCFDeviceFwUpgradeManager] Stopping download");
                    setDeviceFwStatus(DeviceFwStatus.STOPPING, deviceInstallerData.getDeviceFwVersion(), -1);
                }
            }
            else {
                if (rebootRequested) {
                    Log.d("[UCFDeviceFwUpgradeManager] Unable to perform rebooting");
                    rebootRequested = false;
                }
                else {
                    Log.d("[UCFDeviceFwUpgradeManager] Unable to stop download");
                }
                setStatus(Status.ERROR);
                setDeviceFwStatus(DeviceFwStatus.ERROR, deviceInstallerData.getDeviceFwVersion(), -1);
            }
        }
    }

    /**
     * Only drops the static reference; the next getInstance builds a new manager with an empty
     * listener list and state reloaded from UCFCustoms.
     */
    public void destroy() {
        instance = null;
    }

}
