/*
 * Static one-call helpers that pass straight through to platform APIs: building a
 * Notification.Builder bound to a channel id, creating a NotificationChannel, starting a
 * foreground service with a type, asking for a foreground-service start, and setting the
 * show-when-locked and turn-screen-on behaviour on given activities. Each method makes exactly its
 * one call and returns the platform result, if any, unchanged. Overloads named m set
 * show-when-locked, and those named m$1 set turn-screen-on, for the same four activity types.
 */
package it.norbero.callforwarding_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFFirebaseMessagingService;
import it.norbero.callforwarding_sdk.activities.UCFLauncherActivity;
import it.norbero.callforwarding_sdk.activities.UCFTransparentActivity;

public final /* synthetic */ class InCall$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder m(Context context, String channelId) {
        // The two-argument constructor ties every notification built from it to the given channel
        // id, so that channel must exist for the notification to be shown.
        return new Notification.Builder(context, channelId);
    }

    public static /* synthetic */ NotificationChannel m(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * Uses the three-argument startForeground, which also passes the foreground service type; the
     * platform offers this form only from API 29.
     */
    public static /* synthetic */ void m(UCFAppService appService, int id, Notification notification, int foregroundServiceType) {
        appService.startForeground(id, notification, foregroundServiceType);
    }

    public static /* synthetic */ void m(AutoInsertion autoInsertion, boolean enabled) {
        autoInsertion.setShowWhenLocked(enabled);
    }

    public static /* synthetic */ void m(InCall inCall, boolean enabled) {
        inCall.setShowWhenLocked(enabled);
    }

    public static /* synthetic */ void m(IncomingCall incomingCall, boolean enabled) {
        incomingCall.setShowWhenLocked(enabled);
    }

    public static /* synthetic */ void m(UCFTransparentActivity transparentActivity, boolean enabled) {
        transparentActivity.setShowWhenLocked(enabled);
    }

    public static /* synthetic */ void m$1(AutoInsertion autoInsertion, boolean enabled) {
        autoInsertion.setTurnScreenOn(enabled);
    }

    public static /* synthetic */ void m$1(InCall inCall, boolean enabled) {
        inCall.setTurnScreenOn(enabled);
    }

    public static /* synthetic */ void m$1(IncomingCall incomingCall, boolean enabled) {
        incomingCall.setTurnScreenOn(enabled);
    }

    public static /* synthetic */ void m$1(UCFTransparentActivity transparentActivity, boolean enabled) {
        transparentActivity.setTurnScreenOn(enabled);
    }

    /**
     * Returns the ComponentName the platform reports for the started service, or null if there is
     * none, without looking at it.
     */
    public static /* synthetic */ ComponentName m(UCFFirebaseMessagingService messagingService, Intent intent) {
        return messagingService.startForegroundService(intent);
    }

    public static /* synthetic */ ComponentName m(UCFLauncherActivity launcherActivity, Intent intent) {
        return launcherActivity.startForegroundService(intent);
    }
}
