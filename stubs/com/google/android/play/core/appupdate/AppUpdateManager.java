// Stand-in for Play Core in-app updates: reports whether an app update is available and starts its flow.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.HashSet;
import java.util.Set;

/**
 * The update state is shared by all managers. No update is available until setUpdate is called;
 * starting a flow marks the update as in progress.
 */
public class AppUpdateManager {

    private static int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private static final Set<Integer> allowedUpdateTypes = new HashSet<>();

    AppUpdateManager() {
    }

    /**
     * Sets the state every later getAppUpdateInfo reports.
     */
    public static synchronized void setUpdate(int availability, int... allowedTypes) {
        updateAvailability = availability;
        allowedUpdateTypes.clear();
        for (int type : allowedTypes) {
            allowedUpdateTypes.add(type);
        }
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        synchronized (AppUpdateManager.class) {
            return CompletedTask.withResult(new AppUpdateInfo(updateAvailability, allowedUpdateTypes));
        }
    }

    /**
     * Starts nothing and returns false unless the info has an update (new or in progress) and
     * allows the requested type.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if ((appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                || !appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        synchronized (AppUpdateManager.class) {
            // Unlike Play Core, no update screen is launched and no activity result follows.
            updateAvailability = UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
        }
        return true;
    }
}
