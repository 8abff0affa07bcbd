// Stand-in for the intercom device: its firmware and the download/upgrade it runs when the app asks.
package standin.device;

import com.google.gson.JsonObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The device's firmware state: {@code IDLE} on a version; after {@code start_download_req}
 * {@code DOWNLOADING/RUNNING} with a progress that grows by a step (default 25%) each time it
 * advances, then {@code DOWNLOADING/COMPLETED}, then {@code UPDATING/UPGRADE IN PROGRESS}, then
 * {@code IDLE} on the downloaded version. When the app set {@code auto_refresh} it advances on its
 * own every step period (default 200 ms) and each new state is pushed to the app; otherwise each
 * status request advances it. {@code cancel_download} leaves {@code DOWNLOADING/INTERRUPTED}; {@code reboot}
 * finishes a running update and drops a download.
 */
public final class DeviceFirmware {

    static final String IDLE = "IDLE";
    static final String DOWNLOADING = "DOWNLOADING";
    static final String UPDATING = "UPDATING";
    static final String RUNNING = "RUNNING";
    static final String COMPLETED = "COMPLETED";
    static final String INTERRUPTED = "INTERRUPTED";
    static final String UPGRADE_IN_PROGRESS = "UPGRADE IN PROGRESS";

    private String version;
    private String state = IDLE;
    private String substate = "";
    private int progress;
    private String downloadVersion;
    private String downloadUrl;
    private boolean autoRefresh;
    private int stepPercent = 25;
    private long stepMillis = 200;
    private int reboots;
    private ScheduledExecutorService timer;
    private Runnable pusher;

    DeviceFirmware(String version) {
        this.version = version;
    }

    /** The version the device runs. */
    public synchronized String getVersion() {
        return version;
    }

    /** IDLE, DOWNLOADING or UPDATING. */
    public synchronized String getState() {
        return state;
    }

    /** "", RUNNING, COMPLETED, INTERRUPTED or UPGRADE IN PROGRESS. */
    public synchronized String getSubstate() {
        return substate;
    }

    /** Download progress in percent. */
    public synchronized int getProgress() {
        return progress;
    }

    /** The URL of the last download the app started, or null. */
    public synchronized String getDownloadUrl() {
        return downloadUrl;
    }

    /** How many times the app rebooted the device. */
    public synchronized int getReboots() {
        return reboots;
    }

    /**
     * How the download advances: by percent per step, and, when the app asked for auto refresh, a
     * step every millis (0: no timer; then status requests and
     * {@link IntercomDevice#stepFirmware()} move it on).
     */
    public synchronized void setSteps(int percent, long millis) {
        this.stepPercent = percent;
        this.stepMillis = millis;
    }

    /** Advances the download or update by one step; nothing when idle or interrupted. */
    synchronized void step() {
        if (DOWNLOADING.equals(state) && RUNNING.equals(substate)) {
            progress = Math.min(100, progress + stepPercent);
            if (progress == 100) substate = COMPLETED;
        } else if (DOWNLOADING.equals(state) && COMPLETED.equals(substate)) {
            state = UPDATING;
            substate = UPGRADE_IN_PROGRESS;
        } else if (UPDATING.equals(state)) {
            finishUpdate();
        }
    }

    /** The fields of get_fw_upgrade_status_resp. */
    synchronized void putStatus(JsonObject response) {
        response.addProperty("state", state);
        response.addProperty("substate", substate);
        response.addProperty("fw_version", version);
        response.addProperty("description", RUNNING.equals(substate) ? String.valueOf(progress) : "");
    }

    /** get_fw_upgrade_status_req: unless a timer moves the work on, each request does. */
    synchronized void statusRequested() {
        if (timer == null) step();
    }

    /**
     * start_download_req: 0 and DOWNLOADING/RUNNING at 0%, or 4 (busy) while a download runs or
     * an update is in progress. With autoRefresh each later step is pushed through pusher.
     */
    synchronized int startDownload(String newVersion, String url, boolean autoRefresh, Runnable pusher) {
        if ((DOWNLOADING.equals(state) && !INTERRUPTED.equals(substate)) || UPDATING.equals(state)) {
            return 4;
        }
        state = DOWNLOADING;
        substate = RUNNING;
        progress = 0;
        downloadVersion = newVersion;
        downloadUrl = url;
        this.autoRefresh = autoRefresh;
        this.pusher = pusher;
        if (autoRefresh && stepMillis > 0) startTimer();
        return 0;
    }

    /**
     * fw_upgrade_command_req: "cancel_download" (0 while downloading, else 10), "start_update"
     * (0 once downloaded, else 10), "reboot" (0), anything else 11 (unsupported).
     */
    synchronized int command(String command) {
        if ("cancel_download".equals(command)) {
            if (!DOWNLOADING.equals(state) || !RUNNING.equals(substate)) return 10;
            substate = INTERRUPTED;
            stopTimer();
            return 0;
        }
        if ("start_update".equals(command)) {
            if (!DOWNLOADING.equals(state) || !COMPLETED.equals(substate)) return 10;
            state = UPDATING;
            substate = UPGRADE_IN_PROGRESS;
            return 0;
        }
        if ("reboot".equals(command)) {
            reboots++;
            if (UPDATING.equals(state)) {
                finishUpdate();
            } else {
                state = IDLE;
                substate = "";
                stopTimer();
            }
            return 0;
        }
        return 11;
    }

    /** Whether later state changes are pushed to the app on their own. */
    synchronized boolean isAutoRefresh() {
        return autoRefresh;
    }

    /** What pushes the state to the app when auto refresh is on, else null. */
    synchronized Runnable pusher() {
        return autoRefresh ? pusher : null;
    }

    synchronized void stopTimer() {
        if (timer != null) {
            timer.shutdown();
            timer = null;
        }
    }

    private void finishUpdate() {
        if (downloadVersion != null) version = downloadVersion;
        state = IDLE;
        substate = "";
        stopTimer();
    }

    private void startTimer() {
        stopTimer();
        final Runnable push = pusher;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "device-firmware");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleWithFixedDelay(() -> {
            step();
            push.run();
        }, stepMillis, stepMillis, TimeUnit.MILLISECONDS);
    }
}
