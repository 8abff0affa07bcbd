// Stand-in for Play Core in-app updates: the update state of the app at the time it was asked for.
package com.google.android.play.core.appupdate;

import java.util.HashSet;
import java.util.Set;

public class AppUpdateInfo {

    private final int updateAvailability;
    private final Set<Integer> allowedUpdateTypes;

    AppUpdateInfo(int updateAvailability, Set<Integer> allowedUpdateTypes) {
        this.updateAvailability = updateAvailability;
        this.allowedUpdateTypes = new HashSet<>(allowedUpdateTypes);
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return allowedUpdateTypes.contains(appUpdateType);
    }
}
