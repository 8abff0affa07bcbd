// Stand-in for Play Core in-app updates: the kinds of update flow an app can request.
package com.google.android.play.core.install.model;

public final class AppUpdateType {

    /**
     * No FLEXIBLE type here.
     */
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
