/*
 * Starts each background path of the SDK the way the system would: a broadcast (boot, screen,
 * connectivity), a direct lifecycle call (onTaskRemoved, onDestroy, onMessageReceived), or a job
 * run by hand. It then checks the outcome through Robolectric shadows of notifications,
 * JobScheduler, AlarmManager and activities. host.launch and host.stop bring the app up and take
 * it down. host.runRequestedService is asserted true after a trigger that needs the service, and
 * host.runUntil waits on the static state of UCFAppService, UCFManager and UCFCloudManager.
 * Notifications are looked up by id: 4 for the tap-to-update prompt and 30 for the wake-up.
 */
package it.norbero.callforwarding_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFTransparentActivity;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/** The background jobs, each from the broadcast or system call that starts it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * No cloud here, unlike the other tests; the one test that needs it attaches it through
     * withCloud.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void bootStartsTheServiceOfAnAppThatWasUsed() {
        // Launching and then stopping leaves an app that has been used but whose service is not
        // running when the boot broadcast arrives.
        host.launch();
        host.stop();

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(host.runRequestedService());
        host.runUntil(UCFAppService::isReady, 10000);
        // Id 4 is the tap-to-update notification that the fresh-install test expects. Its absence
        // shows that a used app starts without asking the user to open it.
        assertNull(shadowOf(notifications()).getNotification(4));
    }

    @Test
    public void bootOfAFreshInstallAsksTheUserToOpenTheApp() {
        // With no earlier launch, the boot broadcast meets a fresh install.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runRequestedService());
        // Advances the main looper by 200 ms so that work posted by the service has run before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        Notification tapToUpdate = shadowOf(notifications()).getNotification(4);
        assertEquals(host.app.getString(R.string.cf_tap_to_update), shadowOf(tapToUpdate).getContentText());
        // A fresh install leaves the service not ready and the updating flag set. The user has to
        // open the app first.
        assertFalse(UCFAppService.isReady());
        assertTrue(UCFCustoms.getUpdating(host.app));
    }

    @Test
    public void removingTheTaskEnqueuesTheJobThatRestartsTheService() {
        host.launch();

        // Called directly, as the system does when the app's task is removed.
        UCFAppService.getInstance().onTaskRemoved(new Intent());

        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The restart is a job with id 1000 whose service is UCFJobIntentService. The test then
        // runs that job's work itself through runRestartJob, after stopping the host.
        assertEquals(1000, jobs.getAllPendingJobs().get(0).getId());
        assertEquals(UCFJobIntentService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        host.stop();
        runRestartJob();
        assertTrue(host.runRequestedService());
        host.runUntil(UCFAppService::isReady, 10000);
    }

    @Test
    public void onAMaxMonitorScreenStateAndTheTenMinuteAlarmKeepSipRegistered() {
        // The model is set before launch, so it is already in place when the app starts.
        ShadowBuild.setModel("1717.01");
        host.launch();
        host.registerSip("1001", "pw1001");

        // With the screen off, SIP registration drops to None, keep-alive is disabled, and the
        // core reports the network as unreachable.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.None, 10000);
        assertFalse(UCFKeepAliveHandler.isScreenOn());
        assertFalse(UCFManager.getCore().isKeepAliveEnabled());
        assertFalse(UCFManager.getCore().isNetworkReachable());

        // Screen on reverses this: registration returns to Ok and keep-alive is enabled again.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);
        assertTrue(UCFKeepAliveHandler.isScreenOn());
        assertTrue(UCFManager.getCore().isKeepAliveEnabled());

        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Firing the alarm and then idling the main looper lets its handling run. That handling
        // must schedule a new alarm 600000 ms ahead (ten minutes), give or take 3000 ms.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        // A fresh ScheduledAlarm object shows that a new alarm was scheduled, not that the fired
        // one is still pending.
        assertNotSame(alarm, next);
        assertEquals(600000, next.getTriggerAtMs() - SystemClock.elapsedRealtime(), 3000);
    }

    @Test
    public void aReconnectRegistersAgainAndLogsInToTheCloudAgainAfterTheLoginDroppedOffline() throws Exception {
        // The cloud is attached only here, because this test needs a cloud login that later drops.
        host.withCloud().cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        host.loginAs("ann@example.com", "Secret123");
        // Losing the network drops SIP registration to None and marks the core unreachable.
        network(NetworkInfo.State.DISCONNECTED);
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.None, 10000);
        assertFalse(UCFManager.getCore().isNetworkReachable());

        // Stopping the cloud before the restart means the restarted service's login attempt fails.
        // The wait below ends once that attempt is over, and the assertion then finds no login.
        host.cloud.stop(); // offline, the system ends the service and its restart cannot reach the cloud
        UCFAppService.getInstance().onDestroy();
        runRestartJob();
        assertTrue(host.runRequestedService());
        host.runUntil(() -> UCFAppService.isReady() && !UCFCloudManager.isLoggingIn(), 10000);
        assertFalse(UCFCloudManager.isLoggedIn());

        // The cloud is started before the network comes back. The reconnect must then both log in
        // to the cloud again and re-register SIP within 10000.
        host.cloud.start();
        network(NetworkInfo.State.CONNECTED);
        host.runUntil(() -> UCFCloudManager.isLoggedIn()
                && UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);
    }

    @Test
    public void aPushThatStartsTheServiceWakesTheScreenWhileSipIsNotRegistered() {
        host.launch();
        host.stop();
        // Screen off and keyguard locked. The full-screen wake-up notification is checked under
        // these conditions.
        PowerManager power = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        // buildService(...).create() gives a created service instance, whose onMessageReceived is
        // then called directly with a message holding only a call-id.
        UCFFirebaseMessagingService push = Robolectric.buildService(UCFFirebaseMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("call-id", "1")));
        assertTrue(host.runRequestedService());
        host.runUntil(() -> shadowOf(notifications()).getNotification(30) != null, 5000);

        Notification wakeUp = shadowOf(notifications()).getNotification(30);
        // The full-screen intent must open UCFTransparentActivity. That activity must turn the
        // screen on and show over the lock screen.
        Intent intent = shadowOf(wakeUp.fullScreenIntent).getSavedIntent();
        assertEquals(UCFTransparentActivity.class.getName(), intent.getComponent().getClassName());
        Activity transparent = host.show(intent);
        assertTrue(shadowOf(transparent).getTurnScreenOn());
        assertTrue(shadowOf(transparent).getShowWhenLocked());
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Replaces the active network with a Wi-Fi NetworkInfo in the given state, then sends
     * CONNECTIVITY_ACTION so that the app's receivers react. Any state other than CONNECTED is
     * given the DISCONNECTED detailed state.
     */
    private void network(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void runRestartJob() {
        // Creates the job service and runs its work with an empty Intent.
        Robolectric.buildService(UCFJobIntentService.class).create().get().onHandleWork(new Intent());
    }
}
