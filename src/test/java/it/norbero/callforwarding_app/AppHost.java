/*
 * Drives the app inside Robolectric for the tests, doing only what Android would do around it. The
 * constructor and cloudServer write the SIP and cloud server addresses into the default shared
 * preferences. launch builds Launcher, runs the UCFAppService it asked for and follows the chain
 * of started intents, while next, startedBy and show turn each started Intent into a built,
 * resumed activity. runUntil is the one waiting loop: it advances the main looper in small steps
 * while real background threads run, and every helper that waits relies on it. stop clears the
 * static state the app and its SDK keep, so it must run after every test that used a host.
 */
package it.norbero.callforwarding_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import it.norbero.callforwarding_sdk.DataCacheManager;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFKeepAliveHandler;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFPhoneCallManager;
import it.norbero.callforwarding_sdk.UCFProximitySensorHandler;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import standin.cloud.CloudServer;
import standin.device.DeviceChannel;
import standin.device.IntercomDevice;
import standin.sip.SipNetwork;

/**
 * Does the host's part for the start example and the tests, as Android would and no more: points
 * the app's settings at the stand-ins on this machine, creates the services and activities that
 * the app starts, and runs the main looper.
 */
public final class AppHost {

    /**
     * Loopback address used both as the SIP server preference and as the host given to
     * CloudServer, IntercomDevice and the SipNetwork accounts, so the app and the devices meet on
     * one address.
     */
    public static final String SIP_SERVER = "127.0.0.1";

    /**
     * The running test's application; the preferences, granted permissions and queues of started
     * services and activities used below all belong to it.
     */
    public final Application app = RuntimeEnvironment.getApplication();

    public AppHost() {
        // commit writes synchronously, unlike apply, so the value is stored before any activity is
        // built right after construction.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("norbero_sip_server", SIP_SERVER)
                .commit();
    }

    /** The cloud server stand-in on this machine, once {@link #withCloud()} started it. */
    public CloudServer cloud;

    /** Starts the cloud server stand-in and points the app's cloud setting at it. */
    public AppHost withCloud() {
        cloud = new CloudServer(SIP_SERVER);
        try {
            // The checked IOException is rethrown unchecked, so a server that cannot start fails
            // test setup at once and callers can chain withCloud in a field initializer.
            cloud.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Returns this through cloudServer, so new AppHost().withCloud() chains; cloud stays null
        // until this call, and stop checks for that.
        return cloudServer(cloud.baseUrl());
    }

    /**
     * From the start, logs in on the Login screen with an account the cloud stand-in already has,
     * and returns Main once the cloud login and the SIP registration are done.
     */
    public Activity loginAs(String email, String password) {
        // Permissions are granted before launch, as in loginScreen, so the screen reached is the
        // one whose fields are filled in below.
        for (String permission : PERMISSIONS)
            shadowOf(app).grantPermissions(permission);
        // startedBy idles the looper only once and returns null if nothing was started yet, in
        // which case the findViewById below throws NullPointerException.
        Activity login = startedBy(launch());
        ((TextView) login.findViewById(R.id.name)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // The click starts the cloud login; next waits up to 20 s for Login to start Main, which
        // covers the round trip to the CloudServer.
        Activity main = next(login, 20000);
        // Main appearing does not mean SIP is registered, so this waits up to 10 s more for
        // ERegistrationStatus.Ok; callers can ring the app as soon as this returns.
        runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);
        return main;
    }

    /** From the start with every permission granted, the Login screen (Launcher, Main, Login). */
    public Activity loginScreen() {
        for (String permission : PERMISSIONS)
            shadowOf(app).grantPermissions(permission);
        return startedBy(launch());
    }

    /**
     * The 2Voice intercom "Entrance" (not started yet) of a device the cloud stand-in holds, with
     * its own SIP accounts, whose channel 1 the account has as its service "Home".
     */
    public IntercomDevice cloudIntercom(String email, String uid, String model, String mac) {
        // Order matters: the device must exist before its SIP accounts are created and before a
        // master service points at its channel; the channel number 1 passed here, to
        // masterService, channelId and channelCredentials is the same channel.
        cloud.addDevice(uid, model, mac, "Working", 1);
        cloud.createDeviceSipAccounts(uid);
        cloud.masterService(email, uid, 1, "Home");
        // The account asked for with -1 (the one CallsTest treats as a gateway's control account)
        // becomes here the user and password of channel 1, the first two account arguments of
        // DeviceChannel.
        String[] out = cloud.deviceSipAccount(uid, -1);
        return new IntercomDevice(model, uid, mac, "Entrance", "1.0.0", SIP_SERVER)
                .channel(new DeviceChannel(1, out[0], out[1], cloud.channelId(uid, 1),
                        cloud.channelCredentials(uid, 1)));
    }

    /** Taps a button; a round iconed button takes the tap on its inner button. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // inner is searched only inside view, so a button with this id elsewhere is never taken;
        // without such a child the view itself is clicked, and a missing id makes view null and
        // this throw.
        View inner = view.findViewById(R.id.button);
        (inner != null ? inner : view).performClick();
    }

    /** Scrolls the list to an item, as a person would, and taps the view with this id in it. */
    public void answer(RecyclerView list, int position, int viewId) {
        list.scrollToPosition(position);
        // scrollToPosition only requests a layout; the view holder exists once the looper has run
        // that layout, so the click waits for it (up to 5 s) instead of getting null.
        runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    /**
     * Granted by loginAs and loginScreen before launch.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    /**
     * Writes the cloud base URL synchronously and returns this for chaining; withCloud passes it
     * the CloudServer's own URL.
     */
    public AppHost cloudServer(String baseUrl) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("norbero_cloud_server", baseUrl)
                .commit();
        return this;
    }

    /** Builds the launcher activity, creates the service it starts, and returns the next screen. */
    public Activity launch() {
        // setup takes Launcher through create, start and resume; Robolectric records the services
        // and activities it starts instead of running them, so they are pulled from the shadows
        // below.
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        // Only the first queued service is looked at, and only a UCFAppService is run by hand with
        // flags 0 and start id 1; if none was queued, the wait below needs the service to become
        // ready some other way or fails after 15 s.
        if (service != null && service.getComponent().getClassName().equals(UCFAppService.class.getName()))
            Robolectric.buildService(UCFAppService.class, service).create().startCommand(0, 1);
        // Waiting for isReady first means the next screen finds the service running; next then
        // waits up to 15 s for Launcher to start its next activity.
        runUntil(() -> UCFAppService.isReady(), 15000);
        return next(launcher, 15000);
    }

    /** Runs the main looper until the activity starts another one, then builds and shows that one. */
    public Activity next(Activity from, long timeoutMs) {
        // A one-element array lets the lambda keep what it dequeues: getNextStartedActivity
        // removes the Intent from the queue, so it must be stored the moment it is non-null.
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return show(started[0]);
    }

    /** The screen that the activity has started by now, shown, or null. */
    public Activity startedBy(Activity from) {
        // idle runs only the main-looper work already due, without moving the clock as runUntil
        // does, so a start posted with a delay is not seen here.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first queued start is taken; any later one stays queued for the next caller.
        Intent started = shadowOf(from).getNextStartedActivity();
        return started == null ? null : show(started);
    }

    public Activity show(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            // The class comes from the intent's component, so the intent must be explicit; passing
            // the intent lets the screen read its extras through getIntent.
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // setup runs create, start, post-create, resume and makes the window visible before the
        // activity is returned.
        return controller.setup().get();
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    public void runUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time: each round idles the looper 20 ms of its own clock and
        // sleeps 10 ms of real time, so a 5000 ms timeout allows at most about 500 rounds, moving
        // looper time up to about 10 s.
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition already true returns at once, without idling the looper at all.
        while (!condition.getAsBoolean()) {
            // The deadline is checked after the condition, so a condition that becomes true on the
            // last round still passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped with all its children, so texts under an INVISIBLE
        // or GONE parent never count even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            // Only the text is read, never a hint; empty texts are dropped, so a blank label takes
            // no place in the list.
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        // Depth-first pre-order: a view's own text comes before its children's, siblings in child
        // order; an EditText is a TextView, so typed search text such as "port" in CallsTest is
        // listed too.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Creates and starts the UCFAppService the app has asked to start since the last look; false if it has not. */
    public boolean runRequestedService() {
        // The looper is idled first so a start request the app posts is recorded; then one queued
        // service intent is consumed, and one of another class is consumed and dropped, so a
        // second call looks at the next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null || !service.getComponent().getClassName().equals(UCFAppService.class.getName()))
            return false;
        Robolectric.buildService(UCFAppService.class, service).create().startCommand(0, 1);
        return true;
    }

    /** Registers one SIP account on the stand-in network and gives it to the app, as a cloud login would. */
    public void registerSip(String user, String password) {
        // The account is created on the SipNetwork before the credentials reach the app, so it
        // exists when the app registers; the wait afterwards allows up to 10 s for
        // ERegistrationStatus.Ok.
        SipNetwork.get().setAccount(user, SIP_SERVER, password);
        UCFManager.getInstance().setAppInstanceSipCredentials(
                new UCFSipCredentials("TYPE_AUTOGENERATED", SIP_SERVER, user, password));
        runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);
    }

    /**
     * Ends the app as the end of its process would (the next test starts afresh): destroys the
     * running service, stops the logger, and clears the static flags and stand-in states.
     */
    public void stop() {
        if (UCFAppService.isReady())
            UCFAppService.getInstance().onDestroy();
        Log.finish();
        // Main's static flags outlive the activity in the same JVM, so they go back to false
        // before the next test builds Main again.
        Main.isExiting = false;
        Main.isExitingImmediately = false;
        Main.isRegistrationOk = false;
        // Reflection reaches the static loginStatus; null is the value a freshly loaded class
        // holds.
        ReflectionHelpers.setStaticField(UCFCloudManager.class, "loginStatus", null);
        SipNetwork.get().reset();
        // cloud is null when withCloud was never called.
        if (cloud != null)
            cloud.stop();
        UCFCustoms.getInstance().setAlarmsActivityVisible(false);
        UCFCustoms.getInstance().setMissedCallActivityVisible(false);
        // Dropping the DataCacheManager instance makes the next test build a new one, so no cached
        // data crosses tests.
        ReflectionHelpers.setStaticField(DataCacheManager.class, "instance", null);
        // The update state goes back to none, since AppUpdateTest changes it through this same
        // static setter.
        AppUpdateManager.setUpdate(UpdateAvailability.UPDATE_NOT_AVAILABLE);
        try {
            // androidx keeps the job scheduler of the first context it was given for each service
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            // The field is static, so get(null) reads it; the map is cleared in place, and the
            // next enqueue in a new test gets an enqueuer for the current context.
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the phone's call state, the screen state and the proximity sensor's lock belonged to the ended process
        ReflectionHelpers.setStaticField(UCFPhoneCallManager.class, "lastState", 0);
        ReflectionHelpers.setStaticField(UCFKeepAliveHandler.class, "mScreenOn", true);
        ReflectionHelpers.setStaticField(UCFProximitySensorHandler.class, "proximitySensorHandler", null);
    }

    /** The screen comes back to the front (the one it started has closed): paused and resumed as Android would. */
    public void backTo(Activity activity) {
        // Pause then resume without stop, as when a screen on top closes; the idle lets work
        // posted from onResume, such as the update check AppUpdateTest waits for, run before the
        // caller asserts.
        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets whether the user has granted these runtime permissions. (Robolectric counts every
     * permission in the app's manifest as granted; a permission not granted is taken out of the
     * package's requested list, and put back when granted.)
     */
    public void setPermissions(boolean granted, String... permissions) {
        // The package's own PackageInfo is edited, so what the app reads about its requested
        // permissions changes at once.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        // Removing before adding keeps each permission once: starting from [A, B],
        // setPermissions(true, B, C) gives [A, B, C], and setPermissions(false, A) then gives [B,
        // C]; denying one not listed changes nothing.
        requested.removeAll(Arrays.asList(permissions));
        if (granted)
            requested.addAll(Arrays.asList(permissions));
        info.requestedPermissions = requested.toArray(new String[0]);
    }
    /** The screen started for a result has finished: its result goes back to the one that started it, which comes back to the front. */
    public void back(Activity activity, int requestCode, Activity finished) {
        new Instrumentation().callActivityOnPause(activity);
        // The order follows Android: onPause, then onActivityResult with the finished screen's
        // result code and data, then onResume; finished must have set its result, or the shadow's
        // default code is delivered.
        shadowOf(activity).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        new Instrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app as on a device of this SDK level and returns the level it had (give it back
     * here to restore it). Below 33 the storage permission, which the manifest asks for up to
     * SDK 32, is requested and granted as on such a device.
     */
    public int sdkLevel(int level) {
        int previous = Build.VERSION.SDK_INT;
        // SDK_INT is a static field of the JVM, so every later check in the app and the test sees
        // this level until it is set back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        if (level < 33) {
            PackageInfo info = shadowOf(app.getPackageManager())
                    .getInternalMutablePackageInfo(app.getPackageName());
            // Both arrays grow by one so they stay the same length: with 6 requested permissions n
            // is 6, both become 7 long and index 6 holds WRITE_EXTERNAL_STORAGE with
            // REQUESTED_PERMISSION_GRANTED. Each call below 33 appends another copy, and returning
            // to a higher level leaves it listed.
            int n = info.requestedPermissions.length;
            info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, n + 1);
            info.requestedPermissions[n] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            info.requestedPermissionsFlags = Arrays.copyOf(info.requestedPermissionsFlags, n + 1);
            info.requestedPermissionsFlags[n] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
        // Returning the old level lets a test restore it later, as CallsTest does in tearDown.
        return previous;
    }
}
