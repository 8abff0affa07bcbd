// Stand-in for Play Core in-app updates: creates the update manager for an app.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        // Ignores the context, unlike Play Core.
        return new AppUpdateManager();
    }
}
