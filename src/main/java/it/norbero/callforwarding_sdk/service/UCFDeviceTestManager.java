/*
 * Drives the installer test of one device as a process-wide singleton. activate registers a
 * maintenance service built from the installer data and moves the status to ACTIVATED, complete
 * ends the test as COMPLETED, and suspend or reset drop the data and move to SUSPENDED or IDLE.
 * The installer data is loaded from UCFCustoms at construction and written back there by the
 * setters and by activate. Status changes reach registered listeners only when the value actually
 * changes. An optional hourly timer asks the cloud for the device status and suspends the test
 * once the device has left factory or maintenance state.
 */
package it.norbero.callforwarding_sdk.service;

import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UCFDeviceTestManager {
    /**
     * Lifecycle values; only setStatus changes the current one, which starts at NONE.
     */
    public enum Status{
        NONE,
        IDLE,
        ACTIVATED,
        COMPLETING,
        COMPLETED,
        SUSPENDED,
        ERROR
    }

    /**
     * 3,600,000 ms, so the cloud status check repeats once an hour after an immediate first run.
     */
    private static final int CHECKDEVICESTATUSINTERVAL = 3600000; //time in ms

    private static UCFDeviceTestManager instance;
    private final List<IDeviceTestManagerListener> deviceTestManagerListeners = new ArrayList<>();

    private Status status = Status.NONE;
    private UCFDeviceInstallerData deviceInstallerData;

    private Timer checkDeviceStatusTimer;

    /**
     * Created lazily on first call; after destroy() the next call builds a fresh instance that
     * reloads the installer data from UCFCustoms.
     */
    public static UCFDeviceTestManager getInstance() {
        if (instance == null) {
            instance = new UCFDeviceTestManager();
        }
        return instance;
    }

    private UCFDeviceTestManager() {
        UCFDeviceInstallerData customsDeviceInstallerData = UCFCustoms.getInstance().getDeviceInstallerData();
        // Falls back to an empty record when nothing is stored, so deviceInstallerData is non-null
        // after construction.
        this.deviceInstallerData = customsDeviceInstallerData != null ? customsDeviceInstallerData : new UCFDeviceInstallerData();
    }

    /**
     * A listener already registered is ignored, so each listener is notified once per change.
     */
    public void addListener(IDeviceTestManagerListener listener) {
        if(!deviceTestManagerListeners.contains(listener))
            deviceTestManagerListeners.add(listener);
    }

    public void removeListener(IDeviceTestManagerListener listener) {
        if(deviceTestManagerListeners.contains(listener))
            deviceTestManagerListeners.remove(listener);
    }

    public boolean isDeviceConfigured(){
        return (deviceInstallerData != null && deviceInstallerData.isDeviceConfigured());
    }

    public boolean isActivated() {
        return this.status == Status.ACTIVATED;
    }

    public boolean isSuspended() {
        return this.status == Status.SUSPENDED;
    }

    public Status getStatus(){
        return this.status;
    }

    /**
     * Listeners run synchronously on whatever thread calls this; setting the current value again
     * notifies nobody.
     */
    public void setStatus(Status status){
        if(this.status != status) {
            Log.i("[UCFDeviceTestManager] Test status changed to ", status);

            this.status = status;
            for (IDeviceTestManagerListener l : deviceTestManagerListeners)
                l.onTestStatusChanged(status);
        }
    }

    /**
     * Replaces the in-memory record and persists it in UCFCustoms in one step.
     */
    public void setDeviceInstallerData(UCFDeviceInstallerData data) {
        this.deviceInstallerData = data;
        UCFCustoms.getInstance().setDeviceInstallerData(this.deviceInstallerData);
    }

    public boolean hasBeenPreviouslyActivated() {
        return deviceInstallerData.hasBeenTestPreviouslyActivated();
    }

    public String getDeviceUID() {
        return deviceInstallerData.getDeviceUID();
    }

    public void setDeviceInstallationName(String installationName) {
        deviceInstallerData.setDeviceInstallationName(installationName);
        UCFCustoms.getInstance().setDeviceInstallerData(this.deviceInstallerData);
    }

    public String getDeviceInstallationName() {
        return deviceInstallerData.getDeviceInstallationName();
    }

    public void setDeviceConfigured(boolean deviceConfigured) {
        deviceInstallerData.setDeviceConfigured(deviceConfigured);
        UCFCustoms.getInstance().setDeviceInstallerData(this.deviceInstallerData);
    }

    public boolean getDeviceConfigured() {
        return deviceInstallerData.isDeviceConfigured();
    }

    public int getSelectedChannelNumber() {
        return deviceInstallerData.getSelectedChannelNumber();
    }

    public void activate(boolean startCheckDeviceStatusTimer) {
        // The activated flag is persisted before the service is built; extractService then needs
        // deviceType set on the record.
        deviceInstallerData.setHasBeenTestPreviouslyActivated(true);
        UCFCustoms.getInstance().setDeviceInstallerData(this.deviceInstallerData);

        UCFServiceManager.getInstance().addOrReplaceService(deviceInstallerData.extractService());
        setStatus(Status.ACTIVATED);

        if (startCheckDeviceStatusTimer)startCheckDeviceStatusTimer();
    }

    private void startCheckDeviceStatusTimer() {
        // Any earlier timer is cancelled first, so repeated activations leave at most one periodic
        // check running.
        if (checkDeviceStatusTimer != null) {
            checkDeviceStatusTimer.cancel();
            checkDeviceStatusTimer.purge();
        }
        checkDeviceStatusTimer = new Timer();

        checkDeviceStatusTimer.schedule(new TimerTask() {
            public void run() {
                // The TimerTask runs on the Timer's own thread; the cloud request is dispatched to
                // the UI thread.
                UIThreadDispatcher.dispatch(() -> {
                    UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getDeviceStatus(deviceInstallerData.getDeviceUID(), new ICloudManagerListener() {
                        @Override
                        public void onGetDeviceStatusResult(int error, EDeviceStatus deviceStatus, String uartConfig, boolean spiHeaderConnected) {
                            // Failed checks are ignored. Any successful status other than FACTORY
                            // or MAINTENANCE ends a test that is not completed yet.
                            if (error == 0 && status != Status.COMPLETED && deviceStatus != EDeviceStatus.FACTORY && deviceStatus != EDeviceStatus.MAINTENANCE)
                                UCFDeviceTestManager.this.suspend();
                        }
                    });
                });
            }
        }, 0, CHECKDEVICESTATUSINTERVAL);
    }

    /**
     * When not configured, reset() replaces the installer data with an empty record and sets IDLE,
     * and nothing is activated.
     */
    public void activate(int selectedChannel, boolean startCheckDeviceStatusTimer) {
        if(!isDeviceConfigured()) {
            Log.e("[UCFDeviceTestManager] Error device not installed");
            reset();
            return;
        }

        // Stored before activate(boolean) so extractService picks this channel's credentials as
        // the selected ones.
        deviceInstallerData.setSelectedChannelNumber(selectedChannel);
        activate(startCheckDeviceStatusTimer);
    }

    public void suspend() {
        suspend(true);
    }

    /**
     * Unlike reset, this does not cancel the status timer.
     */
    public void suspend(boolean retrieveServices) {
        removeData(retrieveServices);
        setStatus(Status.SUSPENDED);
    }

    public void complete(UCFDevice device) {
        // Only an ACTIVATED test can be completed; from any other status, including COMPLETING
        // while a cloud call is pending, the call is logged and ignored.
        if(this.status != Status.ACTIVATED) {
            Log.w("[UCFDeviceTestManager] Cannot complete a not active test" );
            return;
        }
        setStatus(Status.COMPLETING);

        // Only devices managed through the cloud get the WORKING status pushed first; all others
        // complete at once.
        if (device != null && device.deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD) {
            UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).setDeviceStatus(deviceInstallerData.getDeviceUID(), EDeviceStatus.WORKING.toString(), new ICloudManagerListener() {
                @Override
                public void onSetDeviceStatusResult(int error) {
                    // An error of 0 is success, the same convention the periodic status check
                    // uses.
                    if (error == 0) {
                        UCFServiceManager.getInstance().removeService(deviceInstallerData.getDeviceMacAddress());
                        setStatus(Status.COMPLETED);
                    }else{
                        // A failed update shows ERROR for one second, then returns to ACTIVATED so
                        // complete can be called again.
                        setStatus(Status.ERROR);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            setStatus(Status.ACTIVATED);
                        }, 1000);
                    }
                }
            });

        }else {
            UCFServiceManager.getInstance().removeService(deviceInstallerData.getDeviceMacAddress());
            // The status timer keeps running, but its callback does nothing once the status is
            // COMPLETED.
            setStatus(Status.COMPLETED);
        }
    }

    public void reset() {
        reset(true);
    }

    public void reset(boolean retrieveServices) {
        // The periodic check is cancelled before the data is cleared, so no further check is
        // scheduled.
        if(checkDeviceStatusTimer != null) {
            checkDeviceStatusTimer.cancel();
            checkDeviceStatusTimer.purge();
        }
        removeData(retrieveServices);
        setStatus(Status.IDLE);
    }

    private void removeData(boolean retrieveServices) {
        // The service is removed by the old record's MAC address, so this step must run before the
        // record is replaced below.
        if (deviceInstallerData != null)
            UCFServiceManager.getInstance().removeService(deviceInstallerData.getDeviceMacAddress());

        // Both the in-memory and the persisted record become empty, so isDeviceConfigured returns
        // false afterwards.
        deviceInstallerData = new UCFDeviceInstallerData();
        UCFCustoms.getInstance().resetDeviceInstallerData();

        // Requests the service list from the cloud again, passing null as the listener.
        if (retrieveServices)
            UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getServices(null);
    }

    /**
     * Only drops the static reference; it cancels no timer and clears no listeners.
     */
    public void destroy() {
        instance = null;
    }
}
