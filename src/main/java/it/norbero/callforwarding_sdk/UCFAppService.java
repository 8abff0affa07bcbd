/*
 * Runs the SDK's Android foreground service, which hosts the SIP core and the cloud session and
 * posts and cancels the SDK's notifications. onCreate first compares the saved SDK version with a
 * breaking-change version; if an update is needed it shows a tap-to-launch notification and stops
 * itself, otherwise it starts UCFManager, logs in to the cloud, adds a core listener and
 * initializes the helper singletons. The static fields instance and mCreated, with
 * mTestDelayElapsed, drive isReady and getInstance, so callers must wait until onCreate has
 * completed. Incoming-call, alarm and missed-call notifications come from java.util.Timer tasks
 * that hop to the UI thread through UIThreadDispatcher and check isReady again before posting.
 * onDestroy tears the helpers down and, unless the app is exiting or updating, asks
 * UCFJobIntentService to start the service again.
 */
package it.norbero.callforwarding_sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.activities.UCFTransparentActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.Version;

public final class UCFAppService extends Service {

    /**
     * Logged just before the device and app-version dumps, so each fresh service creation is easy
     * to find in the collected logs.
     */
    private static final String START_LINPHONE_LOGS = " ==== Phone information dump ====";
    /**
     * Saved SDK versions older than this, compared by major and then by the minor part before the
     * dash, send onCreate down the update path.
     */
    final String BREAKING_CHANGE_SDK_VERSION = "1.9-10";

    /**
     * Fetched in onCreate and used by every notify and cancel call, so those methods need onCreate
     * to have run first.
     */
    private NotificationManager mNM;
    /**
     * Static, set at the end of a normal onCreate and cleared in onDestroy; while false, isReady
     * is false and onDestroy skips teardown.
     */
    private static boolean mCreated = false;
    /**
     * The current status notification; sendNotification replaces it and reposts it under NOTIF_ID
     * as the foreground notification.
     */
    private Notification mNotif;

    /**
     * Set once in onCreate and reused as the title by every later sendNotification call.
     */
    private String mNotificationTitle;
    /**
     * Built in onCreate and reused by sendNotification, so status notifications built after
     * creation open the same activity when tapped.
     */
    private PendingIntent mNotifContentIntent;
    /**
     * Passed to every Compatibility.createNotification call; both branches of the condition give
     * 0.
     */
    private static int notificationPriority = Version.sdkAboveOrEqual(Version.API16_JELLY_BEAN_41) ? 0 : 0;

    /**
     * Kept so onDestroy can remove the same listener object from the core.
     */
    private LinphoneCoreListenerBase mListener;

    /**
     * Reflective handles looked up in onCreate for the compat foreground wrappers; each stays null
     * when its lookup fails, and the wrappers then take their fallback branch.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Flipped on every tick of the incoming-call timer: a tick that finds it true posts the
     * notification, one that finds it false cancels it, so the notification blinks while a call
     * rings.
     */
    boolean mIncomingCallNotificationDismissed;
    /**
     * When false, startIncomingCallManagement returns at once and a running incoming-call timer
     * task stops itself on its next tick.
     */
    boolean mIncomingCallNotificationEnabled = true;
    /**
     * A cancelled java.util.Timer cannot schedule again, so each request method cancels the old
     * timer and creates a new one.
     */
    private Timer mIncomingCallNotificationTimer;
    private Timer mAlarmNotificationTimer;
    private Timer mMissedCallNotificationTimer;
    /**
     * One-shot suppression: when false, the next displayUnreachableServicesNotification posts
     * nothing and sets this back to true.
     */
    private boolean unreachableDevicesNotificationEnabled = true;


    /**
     * Each notification kind has its own id so it can be replaced or cancelled without touching
     * the others; cloud notifications use ids supplied by UCFFirebaseMessagingService in the same
     * NotificationManager.
     */
    private static final int NOTIF_ID = 1;
    private static final int INCALL_NOTIF_ID = 2;
    private static final int MESSAGE_NOTIF_ID = 3;
    private static final int LAUNCHAPP_NOTIF_ID = 4;
    private static final int INCOMINGCALL_NOTIFICATION_ID = 32;
    private static final int WAKEUP_NOTIFICATION_ID = 30;
    private static final int ALARM_NOTIFICATION_ID = 42;
    private static final int UNREACHABLE_SERVICES_NOTIFICATION_ID = 40;
    private static final int SERVICE_STATE_NOTIFICATION_ID = 44;
    private static final int MISSEDCALL_NOTIFICATION_ID = 52;


    /**
     * Created with the service, so it posts to the looper of the thread that builds the service,
     * which Android runs on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Part of isReady; when false, onCreate posts a 5-second delay before the service reports
     * ready.
     */
    private boolean mTestDelayElapsed = true;


    /**
     * Extra keys put on intents started from notifications; the launched activity reads the
     * notification id or the unreachable device list under these names.
     */
    public static class NOTIFICATION_KEY {
        public static final String ID = "notificationid";
        public static final String UNREACHABLE_SERVICES = "unreachable_devices";
    }

    /**
     * Parameter list for the reflective lookup of setForeground(boolean).
     */
    private static final Class<?>[] mSetFgSign = new Class[] {
            boolean.class
    };

    // starting with APIv5
    private static final Class<?>[] mStartFgSign = new Class[] {
            int.class, Notification.class
    };

    /**
     * Parameter list for the reflective lookup of stopForeground(boolean).
     */
    private static final Class<?>[] mStopFgSign = new Class[] {
            boolean.class
    };

    /**
     * Argument arrays reused across reflective calls; mStartForegroundArgs[1] keeps its previous
     * value, or null, when startForegroundCompat skips setting it.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Set in onCreate only after UCFManager has started and cleared in onDestroy; getInstance
     * hands it out only while isReady holds.
     */
    private static UCFAppService instance;
    /**
     * Package-visible flag; when onCreate finds it true it clears it and calls wakeUp one second
     * later, so only the next creation is affected.
     */
    static boolean isStartedFromFirebase = false;


    /**
     * The ordinal is what reaches Compatibility.createNotification as the level (LOGGED_IN 0,
     * INCOMINGDISABLED 1, NOT_LOGGED_IN 2), so reordering these constants changes the values
     * passed.
     */
    enum IC_LEVEL {
        LOGGED_IN, INCOMINGDISABLED, NOT_LOGGED_IN;
    }

    /**
     * Ready means onCreate set instance and mCreated and any test delay has elapsed; the update
     * path and a missing core factory leave this false.
     */
    public static boolean isReady() {
        return instance != null && instance.mTestDelayElapsed && mCreated;
    }

    /**
     * Throws instead of returning null, which is why the timer tasks check isReady before touching
     * the service.
     */
    public static UCFAppService getInstance() {
        if (!isReady())
            throw new RuntimeException("UCFAppService not instantiated yet");

        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only logs whether the start came from a push; setup happens in onCreate, which Android
        // runs once per service instance before the first onStartCommand.
        super.onStartCommand(intent, flags, startId);
        if (intent.getBooleanExtra("PushNotification", false)) {
            Log.i("[Push Notification] UCFAppService started because of a push");
        } else {
            Log.i("[Push Notification] UCFAppService started");
        }

        // If the service is killed, restart it and redeliver the last intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * Static flag set by setLaunchedFromApp before the app starts the service; onCreate reads it
     * and resets it, so only the next creation counts as app-launched.
     */
    private static boolean mLaunchedFromApp = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The same version string is saved to preferences below when the app launches the service,
        // and later creations compare the saved value with BREAKING_CHANGE_SDK_VERSION.
        Log.i("[UCFAppService] Creating service " + "(" + "4.5.1-01" + ")");

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears in-call and launch-app notifications that a previous service instance may have
        // left posted.
        mNM.cancel(INCALL_NOTIF_ID);
        mNM.cancel(LAUNCHAPP_NOTIF_ID);


        boolean needToUpdate = false;
        String sdkVersionSaved;
        // An app launch never needs an update and records the current version; otherwise a missing
        // saved version, or one older than the breaking-change version, selects the update path.
        if (!mLaunchedFromApp) {
            if (!UCFCustoms.isSdkVersionSaved(this)) {
                // The service has been started for the first time or after clearing data
                Log.d("[UCFAppService] Service has been started for the first time or after clearing data");
                needToUpdate = true;
            } else {
                sdkVersionSaved = UCFCustoms.loadSdkVersionFromPreferences(this);
                // The sdk version has been found: check it against the breaking change version
                if (checkForBreakingChanges(sdkVersionSaved)) {
                    // The service has been started normally
                    needToUpdate = false;
                } else {
                    // Breaking changes have been found!!
                    needToUpdate = true;
                    Log.d("[UCFAppService] Found breaking changes!");
                }
            }
        } else {
            // The service has been started by the app
            needToUpdate = false;
            Log.d("[UCFAppService] Service has been started from app");
            // Saving here is what lets later creations by the system or by a push pass the version
            // check without the app being opened.
            UCFCustoms.saveSdkVersionIntoPreferences(this, "4.5.1-01");
        }
        // Cleared after use so a restart by the system is not mistaken for an app launch.
        mLaunchedFromApp = false;

        if (needToUpdate) {
            Log.d("[UCFAppService] Service shall show notification to the user in order to launch the app");
        } else {
            Log.d("[UCFAppService] Service can be started normally");
        }

        // The service will be declared as in foreground mode
        // and it will show the mNotif to the user.
        // When an update is needed, the mNotif asks the user to launch the app
        if (needToUpdate) {
            mNotificationTitle = this.getResources().getString(R.string.cf_info);
        } else {
            // getAppName returns a string resource id; 0 or below means none is configured and the
            // fixed fallback title is used.
            mNotificationTitle = (getAppName() > 0) ? getResources().getString(getAppName()) : "Norbero";
        }

        // Dedicated intent to launch the main view
        Intent mainIntent = null;
        // The update path opens the package's own launch activity, while a normal start opens the
        // launcher activity configured in UCFCustoms; both carry the Notification extra.
        if (needToUpdate) {
            // Launch intent of this package
            mainIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        } else {
            Class<?> clazz = null;


            clazz = UCFCustoms.getLauncherActivity(this);


            mainIntent = new Intent(UCFAppService.this, clazz);
        }

        mainIntent.putExtra("Notification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent has its
        // extras replaced rather than a new one being created.
        mNotifContentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bm = null;
        // A decoding failure only loses the large icon; bm stays null and the notification is
        // still built.
        try {
            if (needToUpdate) {
                bm = BitmapFactory.decodeResource(getResources(), R.drawable.exclamationpoint);
            } else {
                bm = BitmapFactory.decodeResource(getResources(), getNotificationIcon());
            }

        } catch (Exception e) {
            Log.i("UCFAppService: unable to get the notification icon");
            e.printStackTrace();
        }

        int smallIcon = -1;
        // -1 means no icon: on the update path contentTitleIcon is forced to -1, so the small icon
        // falls back to ucf_status_temp, and a normal start uses the configured incoming-call icon
        // unless that is also -1.
        int contentTitleIcon = needToUpdate ? -1 : getIncomingCallIcon();

        smallIcon = (contentTitleIcon == -1) ? R.drawable.ucf_status_temp : contentTitleIcon;


        // In this case build the mNotif that shall warn the user about the breaking changes
        // and set it as the foreground one
        if (needToUpdate) {
            Log.i("UCFAppService: create notification with message: " + getString(R.string.cf_tap_to_update));
            // mNotif becomes the foreground notification under NOTIF_ID, and an identical copy is
            // posted under LAUNCHAPP_NOTIF_ID; the next onCreate cancels that copy.
            mNotif = Compatibility.createNotification(this, mNotificationTitle, getString(R.string.cf_tap_to_update),
                    R.drawable.exclamationpoint, IC_LEVEL.NOT_LOGGED_IN.ordinal(), bm, mNotifContentIntent, true, notificationPriority);

            // Separate notification shown with the launch-app id
            Notification notification = Compatibility.createNotification(this, mNotificationTitle, getString(R.string.cf_tap_to_update),
                    R.drawable.exclamationpoint, IC_LEVEL.NOT_LOGGED_IN.ordinal(), bm, mNotifContentIntent, true, notificationPriority);
            mNM.notify(LAUNCHAPP_NOTIF_ID, notification);
        } else {
            mNotif = Compatibility.createNotification(this, mNotificationTitle, "", smallIcon,
                    IC_LEVEL.NOT_LOGGED_IN.ordinal(), bm, mNotifContentIntent, true, notificationPriority);
        }

        // API 34 and above require a foreground service type, 26 to 33 use the two-argument
        // startForeground, and older releases only post the notification.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, mNotif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else if (Build.VERSION.SDK_INT >= 26) {
            startForeground(NOTIF_ID, mNotif);
        } else {
            mNM.notify(NOTIF_ID, mNotif);
        }

        // The updating flag is set before stopping so that onDestroy's restartServiceOnRemoved
        // does not start the service again; posting to the main looper runs the stop after
        // onCreate has returned.
        if (needToUpdate) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UCFCustoms.setUpdating(getApplicationContext(), true);
                    stopService(new Intent(Intent.ACTION_MAIN).setClass(getApplicationContext(), UCFAppService.class));
                }
            }, 100);
            // Returning here leaves instance null and mCreated false, so isReady stays false and
            // onDestroy skips the teardown.
            return;
        } else {
            // Cleared on a normal start so later destroys may restart the service.
            UCFCustoms.setUpdating(getApplicationContext(), false);
        }

        mIncomingCallNotificationDismissed = false;
        // Placeholder timers; each request method cancels and replaces its timer before
        // scheduling.
        mIncomingCallNotificationTimer = new Timer();
        mAlarmNotificationTimer = new Timer();
        mMissedCallNotificationTimer = new Timer();

        // Without a core factory the service stays created but never ready, because instance and
        // mCreated are not set.
        if (LinphoneCoreFactory.instance() == null) {
            Toast.makeText(this, "ERROR COREFACTORY", Toast.LENGTH_LONG).show();
            return;
        }

        LinphoneCoreFactory.instance().setLogCollectionPath(getFilesDir().getAbsolutePath());
        // Log collection writes into the app's files directory and is switched on or off by the
        // configured log flag.
        LinphoneCoreFactory.instance().enableLogCollection(getEnableLog());

        Log.i(START_LINPHONE_LOGS);
        dumpDeviceInformation();
        dumpInstalledLinphoneInformation();
        // Configuration is loaded before UCFManager.createAndStart runs.
        UCFCustoms.getInstance().getConfig();

        // instance and mCreated are set before performCloudLogin because its login callback calls
        // getInstance, which throws unless isReady already holds.
        UCFManager.createAndStart(UCFAppService.this);
        instance = this;

        mCreated = true;
        UCFCustoms.getInstance().setContext(this);
        performCloudLogin();


        // A null core returns before the listener, the foreground lookups and the helper
        // initialization.
        LinphoneCore lc = UCFManager.getCore();
        if (lc == null) {
            return;
        }
        // Stored in mListener so onDestroy can remove exactly this listener.
        lc.addListener(mListener = new LinphoneCoreListenerBase() {

            Timer registrationTimer = new Timer();
            LinphoneCore.RegistrationState lastState = LinphoneCore.RegistrationState.RegistrationNone;

            @Override
            public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
                // On GlobalOn the started status is posted only if status notifications are
                // enabled and a started string resource (id above 0) is configured.
                if (state == LinphoneCore.GlobalState.GlobalOn) {
                    if (getEnableStatusNotification() && getNotificationStatusStartedString() > 0x0) {
                        sendNotification(IC_LEVEL.NOT_LOGGED_IN.ordinal(), getNotificationStatusStartedString(), getIncomingCallIcon(), getNotificationIcon());
                    }
                }
            }

            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            }
        });


        /*
         * Look up the foreground methods by reflection:
         * setForeground below API 5, startForeground/stopForeground otherwise
         */
        if (Version.sdkStrictlyBelow(Version.API05_ECLAIR_20)) {
            // Below API 5 only setForeground is looked up, from API 5 on startForeground and
            // stopForeground; a failed lookup is logged and leaves the handle null.
            try {
                mSetForeground = getClass().getMethod("setForeground",	mSetFgSign);
            } catch (NoSuchMethodException e) {
                Log.e(e, "Couldn't find foreground method");
            }
        } else {
            try {
                mStartForeground =	getClass().getMethod("startForeground",	mStartFgSign);
                mStopForeground =	getClass().getMethod("stopForeground",	mStopFgSign);
            } catch (NoSuchMethodException e) {
                Log.e(e, "Couldn't find startForeground or stopForeground");
            }
        }

        // Only when the flag starts false does readiness wait 5000 ms after creation.
        if (!mTestDelayElapsed) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTestDelayElapsed = true;
                }
            }, 5000);
        }

        // The helpers are initialized only after the core exists and instance is set.
        UCFFirebaseMessagingService.init();
        UCFKeepAliveHandler.getInstance().init();
        UCFBluetoothManager.getInstance().init();
        UCFHeadsetPlugManager.getInstance().init();
        UCFNetworkManager.getInstance().init();
        UCFPhoneCallManager.getInstance().init();
        UCFGdprCheckHandler.getInstance().init();

        // Posts the first status notification that matches the current login and incoming-call
        // state.
        updateNotificationStatus();

        // Waits one second after a push-triggered creation before calling wakeUp to force
        // keep-alive, reachability and login.
        if (isStartedFromFirebase) {
            isStartedFromFirebase = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UCFAppService.wakeUp();
                }
            }, 1000);
        }
    }

    /**
     * With auto-login on, logs in with the stored cloud credentials and refreshes the status
     * notification whatever the login result; with it off, the cloud account is reset unless
     * remember-me is set.
     */
    public void performCloudLogin() {
        if (UCFCustoms.getAutoLogin(this)) {
            String username = UCFCustoms.getInstance().getCloudUsername();
            String clearPassword = UCFCustoms.getInstance().getCloudPassword();

            Log.d("[UCFAppService] No credentials stored!");
            // When cloud credentials are missing, stored SIP credentials stand in: for a SIP
            // username "alice@host" the cloud username becomes "alice" and the SIP password is
            // reused; a SIP username without '@' gives no login.
            if ((username == null || clearPassword == null)
                    && (UCFCustoms.getInstance().getExistingStoredSipUsername() != null) && (UCFCustoms.getInstance().getExistingStoredSipPassword() != null) && UCFCustoms.getInstance().getExistingStoredSipUsername().contains("@")) {
                username = UCFCustoms.getInstance().getExistingStoredSipUsername().split("@")[0];
                clearPassword = UCFCustoms.getInstance().getExistingStoredSipPassword();
            }

            if (username != null && clearPassword != null) {
                UCFCloudManager.getInstance(getApplicationContext()).login(username, clearPassword, new ICloudManagerListener() {
                    @Override
                    public void onLoginResult(int result, String error) {
                        UCFAppService.getInstance().updateNotificationStatus();
                    }
                });
            }

        } else {

            if (!UCFCustoms.getRememberMe(this)) {
                UCFCustoms.getInstance().resetCloudAccount();
            }

        }
    }

/**
 * @param sdkVersionSaved the sdk version code saved
 * @return: <b>true</b> if the saved version is compatible, <b>false</b> if there are breaking changes
 */
    boolean checkForBreakingChanges(String sdkVersionSaved)
    {
        // Traces: saved "1.8-3" gives major 1, minor 8 < 9, so false; saved "4.5.1-01" splits into
        // "4", "5", "1-01" and gives major 4 > 1, so true; text that is not numeric or has no '.'
        // throws from parseInt or the array index.
        boolean ret = true;
        Log.w("[UCFAppService] Versions: [saved] "+ sdkVersionSaved , " [breaking] ", BREAKING_CHANGE_SDK_VERSION);

        // an empty saved version counts as the current one, which is compatible
        if (sdkVersionSaved.isEmpty()) {
            return true;
        }
        // I get the breaking change sdk version
        int majorBc = Integer.parseInt(BREAKING_CHANGE_SDK_VERSION.split("[.]")[0]);
        int minorBc = Integer.parseInt(BREAKING_CHANGE_SDK_VERSION.split("[.]")[1].split("[-]")[0]);

        // I get the last sdk version (loaded from preferences)
        int majorLast = Integer.parseInt(sdkVersionSaved.split("[.]")[0]);
        int minorLast = Integer.parseInt(sdkVersionSaved.split("[.]")[1].split("[-]")[0]);

        // there are breaking changes if the saved version is older than the breaking change one:
        // compare the major as the first step
        if (majorLast < majorBc) {
            ret = false;
        }
        // then I'll compare the minor
        else if (majorLast == majorBc ) {
            if (minorLast < minorBc) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * The cloud id is both the notification id and the PendingIntent request code, so each cloud
     * notification gets its own PendingIntent and a repeated id replaces the earlier notification.
     */
    public synchronized void displayCloudNotification(int id) {
        Log.i("[UCFAppService] display cloud notification!");
        String title = getString(getAppName());
        String message = UCFFirebaseMessagingService.getCloudNotificationContentMessage(id);


        Intent intent = new Intent(this, UCFCustoms.getActivityToLaunchOnNotificationTapped(this));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();
        b.putInt(NOTIFICATION_KEY.ID, id);

        intent.putExtras(b);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Log.i("[UCFAppService] create notification with title: '" + title + "' and message: '" + message + "'");
        Notification notification = Compatibility.createCloudNotification(getApplicationContext(), title, message, getNotificationIcon(), null, pendingIntent);
        mNM.notify(id, notification);
    }

    /**
     * Cancels each id that UCFFirebaseMessagingService reports as a cloud notification.
     */
    synchronized void dismissCloudNotifications() {
        for (int id : UCFFirebaseMessagingService.getCloudNotificationIds()) {
            mNM.cancel(id);
        }

    }

    /**
     * Static entry point used by onCreate after a push; it calls getInstance only when suspension
     * prevention is on and registration is not Ok, and that throws if the service is not ready.
     */
    static void wakeUp() {
        Log.i("[UCFAppService] Waking up (suspension prevention ", UCFCustoms.getInstance().isSuspensionPreventionEnabled() ? "enabled" : "disabled", ")...");
        if (UCFManager.isInstanciated()) {
            if (UCFCustoms.getInstance().isSuspensionPreventionEnabled())
                if (UCFManager.getInstance().getRegistrationStatus() != ERegistrationStatus.Ok)
                    getInstance().startTransparentActivity();

            UCFManager.getCore().enableKeepAlive(true);
            UCFManager.getCore().setNetworkReachable(true);
            UCFManager.loginNow();
        }
    }

    /**
     * Three status states: logged in with incoming enabled, logged in with incoming disabled, and
     * not logged in, where auto-login with unaccepted GDPR statements shows the action-required
     * text with exclamation icons.
     */
    public void updateNotificationStatus() {
        if (UCFCloudManager.isLoggedIn()) {
            if (UCFCustoms.getInstance().isIncomingEnabled()) {
                sendNotification(IC_LEVEL.LOGGED_IN.ordinal(), getNotificationStatusLoggedInString(), getIncomingCallIcon(), getNotificationIcon());
            } else {
                sendNotification(IC_LEVEL.INCOMINGDISABLED.ordinal(), getNotificationStatusIncomingDisabledString(), getIncomingCallIcon(), getNotificationIcon());
            }
        } else {
            if (UCFCustoms.getAutoLogin(this) && UCFCloudManager.getInstance(this).getNotAcceptedGdprStms().size() > 0) {
                sendNotification(IC_LEVEL.NOT_LOGGED_IN.ordinal(), R.string.cf_action_required, R.drawable.exclamationpoint, R.drawable.exclamationpoint);
            } else {
                sendNotification(IC_LEVEL.NOT_LOGGED_IN.ordinal(), getNotificationStatusNotLoggedInString(), getIncomingCallIcon(), getNotificationIcon());
            }
        }
    }

    /**
     * Setting false suppresses only the next unreachable-devices notification;
     * displayUnreachableServicesNotification sets it back to true.
     */
    public void setUnreachableDevicesNotificationEnabled(boolean enabled) {
        unreachableDevicesNotificationEnabled = enabled;
    }

    public boolean isUnreachableDevicesNotificationEnabled() {
        return unreachableDevicesNotificationEnabled;
    }

    /**
     * The list is cast to ArrayList for the intent extra, so callers must pass an ArrayList or the
     * cast throws ClassCastException.
     */
    synchronized void displayUnreachableServicesNotification(List<String> unreachableDevices) {
        Log.i("[UCFAppService] display unreachable services notification!");

        if (!unreachableDevicesNotificationEnabled) {
            Log.d("[UCFService] Unreachable devices notification shall not be shown!");
            unreachableDevicesNotificationEnabled = true;
            return;
        }

        String title = getString(getAppName());

        Intent intent = new Intent(this, UCFCustoms.getActivityToLaunchOnNotificationTapped(this));
        intent.putStringArrayListExtra(NOTIFICATION_KEY.UNREACHABLE_SERVICES, (ArrayList<String>) unreachableDevices);
        // The fixed request code with FLAG_UPDATE_CURRENT means a new display replaces the extras
        // of the previous unreachable-devices PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, UNREACHABLE_SERVICES_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String message = getString(R.string.cf_send_message_failed_notification_message);

        Notification notification = Compatibility.createAlarmNotification(getApplicationContext(), title, message, getNotificationIcon(), null, pendingIntent);
        mNM.notify(UNREACHABLE_SERVICES_NOTIFICATION_ID, notification);
    }

    synchronized void displayServiceStateNotification(String devName, int devState, String durationString) {
        Log.i("[UCFAppService] display service state notification!");
        String title = getString(getAppName());

        Intent intent = new Intent(this, UCFCustoms.getActivityToLaunchOnNotificationTapped(this));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String message = "";
        // States 0 and 2 use the unregistered text and 2 also appends the Wi-Fi-off interval, e.g.
        // "<name> unregistered. <interval text>"; any other state leaves the message empty.
        switch (devState) {
            case 0:
                message = String.format(getString(R.string.send_message_status_unregistered), devName);
                break;
            case 1:
                message = String.format(getString(R.string.send_message_status_registered), devName);
                break;
            case 2:
                message = String.format(getString(R.string.send_message_status_unregistered), devName);
                message += ". ";
                message += String.format(getString(R.string.send_message_status_wifi_off_interval), durationString);
                break;
        }

        Log.i("[UCFAppService] create notification for devState " + devState + " with message: '" + message + "'");
        Notification notification = Compatibility.createServiceStateNotification(getApplicationContext(), title, message, getNotificationIcon(), null, pendingIntent);
        mNM.notify(SERVICE_STATE_NOTIFICATION_ID, notification);
    }


    synchronized void dismissUnreachableServicesNotification() {
        mNM.cancel(UNREACHABLE_SERVICES_NOTIFICATION_ID);

    }

    synchronized void dismissServiceStateNotification() {
        mNM.cancel(SERVICE_STATE_NOTIFICATION_ID);
    }

    void requestMissedCallNotification() {
        Log.i("[UCFAppService] requestMissedCallNotification!");
        // Debounce: each request cancels a pending task and schedules a new one 500 ms out, so
        // several requests within 500 ms produce one missed-call notification.
        if (mMissedCallNotificationTimer != null) {
            mMissedCallNotificationTimer.cancel();
            mMissedCallNotificationTimer.purge();
        }

        mMissedCallNotificationTimer = new Timer();
        mMissedCallNotificationTimer.schedule(createMissedCallNotificationTask(), 500);
    }

    private TimerTask createMissedCallNotificationTask() {
        Log.i("[UCFAppService] create MissedCallNotificationTask!");

        return new TimerTask() {
            @Override
            public void run() {

                // The TimerTask runs on the timer's thread, so posting moves to the UI thread,
                // where isReady is checked because the service may have been destroyed during the
                // delay.
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReady())
                            return;

                        String titleAlarm = getString(getAppName());
                        String messageString = getString(getMissedCallReceivedString());

                        displayMissedCallNotification(titleAlarm, messageString , getMissedCallIcon());

                    }
                });
            }
        };
    }


    synchronized void displayMissedCallNotification(String titleString, String messageString, int icon) {
        Log.i("[UCFAppService] display missed call notification!");

        // Tapping opens the activity configured for missed calls.
        Intent intent = new Intent(UCFAppService.this, UCFCustoms.getActivityToLaunchOnMissedCallReceived(this));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Log.i("[UCFAppService] create notification with title '" + titleString + "' and message '" + messageString + "'");
        Notification notif = Compatibility.createAlarmNotification(getApplicationContext(), titleString, messageString, icon, null, pendingIntent);
        mNM.notify(MISSEDCALL_NOTIFICATION_ID, notif);
    }

    synchronized void dismissMissedCallNotification() {
        // Cancels a pending delayed post as well as the notification already shown.
        if (mMissedCallNotificationTimer != null) {
            mMissedCallNotificationTimer.cancel();
            mMissedCallNotificationTimer.purge();
        }
        mNM.cancel(MISSEDCALL_NOTIFICATION_ID);
    }


    void requestAlarmNotification() {

        // Same 500 ms debounce as the missed-call request, on its own timer.
        if (mAlarmNotificationTimer != null) {
            mAlarmNotificationTimer.cancel();
            mAlarmNotificationTimer.purge();
        }

        mAlarmNotificationTimer = new Timer();
        mAlarmNotificationTimer.schedule(createAlarmNotificationTask(), 500);
    }

    private TimerTask createAlarmNotificationTask() {

        return new TimerTask() {
            @Override
            public void run() {

                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked on the UI thread because the service may have been destroyed
                        // during the 500 ms delay.
                        if (!isReady())
                            return;

                        String titleAlarm = getString(getAppName());
                        String messageString = getString(getAlarmReceivedString());

                        displayAlarmNotification(titleAlarm, messageString, getAlarmIcon());
                    }
                });

            }
        };

    }


    synchronized void displayAlarmNotification(String titleString, String messageString, int icon) {

        Log.i("[UCFAppService] display alarm notification!");

        // Tapping opens the activity configured for alarms.
        Intent intent = new Intent(UCFAppService.this, UCFCustoms.getActivityToLaunchOnAlarmReceived(this));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Log.i("[UCFAppService] create notification with title '" + titleString + "' and message '" + messageString + "'");
        Notification notif = Compatibility.createAlarmNotification(getApplicationContext(), titleString, messageString, icon, null, pendingIntent);
        mNM.notify(ALARM_NOTIFICATION_ID, notif);

    }

    synchronized void dismissAlarmNotification() {

        // Cancels a pending delayed post as well as the notification already shown.
        if (mAlarmNotificationTimer != null) {
            mAlarmNotificationTimer.cancel();
            mAlarmNotificationTimer.purge();
        }

        mNM.cancel(ALARM_NOTIFICATION_ID);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }


    private void invokeMethod(Method method, Object[] args) {
        try {
            // Reflection failures are logged with their stack trace and not rethrown, so a failed
            // foreground call does not stop the caller.
            method.invoke(this, args);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.w("Unable to invoke method\n" + sw.toString());
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    private void startForegroundCompat(int id, Notification notification) {
        Log.i("[UCFAppService] start foreground compat!");

        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            // When status notifications are disabled, slot 1 is not set and the call passes
            // whatever notification that slot held before, or null.
            mStartForegroundArgs[0] = Integer.valueOf(id);

            if (getEnableStatusNotification()) {
                mStartForegroundArgs[1] = notification;
            }

            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        if (mSetForeground != null) {
            // Fallback: set the foreground flag with the old API, then post the notification
            // through notifyWrapper.
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
        notifyWrapper(id, notification);
    }


    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    private void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // stopForeground(true) also removes the foreground notification, so no separate cancel
            // is needed on this branch.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API: cancel before changing the foreground state.
        mNM.cancel(id);
        if (mSetForeground != null) {
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    private void dumpDeviceInformation() {
        StringBuilder sb = new StringBuilder();
        // Device model, SDK level and the first CPU ABI are written to the log for support.
        sb.append("DEVICE=").append(Build.DEVICE).append("\n");
        sb.append("MODEL=").append(Build.MODEL).append("\n");
        sb.append("SDK=").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("EABI=").append(Version.getCpuAbis().get(0)).append("\n");
        Log.i(sb.toString());
    }

    private void dumpInstalledLinphoneInformation() {
        PackageInfo info = null;

        try {
            // A NameNotFoundException leaves info null and the log states the version as unknown.
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nfe) {
            nfe.printStackTrace();
        }

        if (info != null) {
            Log.i("App version is ", info.versionName + " (" + info.versionCode + ")");
        } else {
            Log.i("App version is unknown");
        }
    }

    synchronized void sendNotification(int level, int contentText, int smallIcon, int icon) {
        Log.i("[UCFAppService] send notification!");
        // With status notifications disabled nothing is built or posted.
        if (!getEnableStatusNotification()) return;

        String contentTitle = mNotificationTitle;
        CharSequence contentText1 = getString(contentText);

        // A "%s" in the text is filled with the cloud user's name, e.g. "Logged in as %s" becomes
        // "Logged in as alice"; this needs the core to exist.
        if (contentText1.toString().contains("%s") && UCFManager.getCore() != null) {
            String tmp = contentText1.toString();
            tmp = String.format(tmp, UCFCloudManager.getInstance(this).getCurrentUser().getUsername());
            contentText1 = tmp.subSequence(0, tmp.length());
        }
        Log.i("[UCFAppService] notification text = " + contentText1.toString());

        Bitmap bm = null;

        try {
            bm = BitmapFactory.decodeResource(getResources(), icon);
        } catch (Exception e) {
            Log.i("UCFAppService: unable to get the notification icon");
            e.printStackTrace();
        }

        // The rebuilt notification replaces mNotif and reuses the title and tap intent from
        // onCreate.
        mNotif = Compatibility.createNotification(this, contentTitle, contentText1.toString(), smallIcon, level, bm,
                mNotifContentIntent, true, notificationPriority);

        notifyWrapper(NOTIF_ID, mNotif);
    }


    private synchronized void notifyWrapper(int id, Notification notification) {
        Log.i("[UCFAppService] notify wrapper!");
        if (!getEnableStatusNotification()) return;

        // Notifications requested before onCreate has set instance are dropped; on API 26 and
        // above calling startForeground again with the same id updates the shown foreground
        // notification.
        if (instance != null && notification != null) {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else if (Build.VERSION.SDK_INT >= 26) {
                startForeground(id, notification);
            } else {
                mNM.notify(id, notification);
            }
        } else {
            Log.i("Service not ready, discarding notification");
        }

    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When configured to be killed from the task manager, the core is marked unreachable and
        // the service stops itself; in both cases a restart is then requested.
        if (UCFCustoms.getInstance().getKillFromManager()) {
            Log.d("[UCFAppService] Task removed, stop service");
            UCFManager.getCore().setNetworkReachable(false);
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
        // restartServiceOnRemoved starts the service again unless the exit or updating flag is
        // set.
        restartServiceOnRemoved();
    }

    @Override
    public synchronized void onDestroy() {
        Log.d("[UCFAppService] onDestroy called!");
        // The teardown runs only after a completed onCreate; the update path and a missing core
        // factory skip it.
        if (mCreated) {
            dismissAllNotifications();

            // The listener is removed before UCFManager.destroy, which runs after the helpers that
            // were started with it are destroyed.
            LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.removeListener(mListener);
            }
            instance = null;

            UCFMessageManager.getInstance().destroy();
            UCFGdprCheckHandler.getInstance().destroy();
            UCFKeepAliveHandler.getInstance().destroy();
            UCFCloudManager.getInstance(this).destroy();
            UCFCallManager.getInstance().destroy();
            UCFBluetoothManager.getInstance().destroy();
            UCFHeadsetPlugManager.getInstance().destroy();
            UCFNetworkManager.getInstance().destroy();
            UCFServiceManager.getInstance().destroy();
            UCFDeviceTestManager.getInstance().destroy();
            UCFDeviceFwUpgradeManager.getInstance().destroy();
            UCFPhoneCallManager.getInstance().destroy();

            UCFManager.destroy();
            // Removes the foreground notification after the managers are gone, then clears the
            // in-call and message notifications.
            stopForegroundCompat(NOTIF_ID);
            mNM.cancel(INCALL_NOTIF_ID);
            mNM.cancel(MESSAGE_NOTIF_ID);
        }

        super.onDestroy();
        // The static flags are reset in every case, so the next creation starts from a clean
        // launch state.
        mLaunchedFromApp = false;
        mCreated = false;
        // Even a destroy after stopSelf or stopService leads to a restart unless the exit or
        // updating flag is set.
        restartServiceOnRemoved();
    }

    void restart() {
        Log.d("[UCFAppService] Restarting...");
        // Only stops the service; the new start comes from onDestroy's restartServiceOnRemoved,
        // provided neither the exit nor the updating flag is set.
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, UCFAppService.class));
    }

    void restartServiceOnRemoved() {
        // Restart the service unless the app is exiting or updating
        if (!(UCFCustoms.getExit(getApplicationContext())) && !UCFCustoms.getUpdating(getApplicationContext())) {
            Log.d("[UCFAppService] Exit and updating are false so we need to restart the service");
            UCFJobIntentService.start(getApplicationContext());
        }
    }

    void resetStatusNotification() {
        // Removes the status notification through the foreground wrapper and also cancels its id
        // directly.
        stopForegroundCompat(NOTIF_ID);
        mNM.cancel(NOTIF_ID);
    }

    public void enableIncomingCallNotifications(boolean enabled) {
        // Read by startIncomingCallManagement and by each incoming-call timer tick.
        mIncomingCallNotificationEnabled = enabled;
    }


    void startTransparentActivity() {
        Log.i("[UCFAppService] startTransparentActivity()");

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service, not
        // from an activity.
        Intent i = new Intent(this, UCFTransparentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        // From Android 10 the activity is not started directly: with the screen off a wake-up
        // notification carrying it is posted and cancelled after one second, and with the screen
        // on nothing is done.
        if (Version.sdkAboveOrEqual(Version.API29_ANDROID_10)) {
            PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
            try {
                if (!powerManager.isInteractive()) {
                    PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    Log.i("[UCFAppService] display notification with  title '" + getString(getAppName()) + "'; message '" + "..." + "' callerName '");
                    Notification notif = Compatibility.createWakeUpNotification(getApplicationContext(), getString(getAppName()), "...", getNotificationIcon(), null, pi);
                    mNM.notify(WAKEUP_NOTIFICATION_ID, notif);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mNM.cancel(WAKEUP_NOTIFICATION_ID);
                        }
                    }, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startActivity(i);
        }
    }


    public void startIncomingCallManagement() {
        Log.d("[UCFAppService] Incoming received!");
        // Checks run in order: notifications disabled, then an active phone call, which declines
        // the SIP call, then the incoming-enabled setting.
        if (!mIncomingCallNotificationEnabled) {
            Log.d("[UCFAppService] Incoming call notification not enabled!");
            return;
        }

        if (UCFCallManager.getInstance().isPhoneCallActive()) {
            Log.d("[UCFAppService] Incoming call when a phone call is active");
            UCFCallManager.getInstance().declineCall();
            return;
        }

        if (UCFCustoms.getInstance().isIncomingEnabled()) {
            // Android 10 and above show a blinking notification through the timer; older releases
            // open the incoming-call activity directly.
            if (Version.sdkAboveOrEqual(Version.API29_ANDROID_10)) {
                startIncomingCallTimer();
            } else {
                Intent intent = new Intent().setClass(getInstance(), UCFCustoms.getActivityToLaunchOnIncomingReceived(getInstance()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    public void stopIncomingCallManagement() {
        // Only Android 10 and above started a timer, so only they need it stopped and the
        // notification cancelled.
        if (Version.sdkAboveOrEqual(Version.API29_ANDROID_10)) {
            stopIncomingCallTimer();
        }
    }

    private void startIncomingCallTimer() {
        Log.d("startIncomingCallTimer");
        // Set true so the first tick, which runs immediately with delay 0, posts the notification;
        // ticks then alternate every 1500 ms: post at 0 ms, cancel at 1500 ms, post at 3000 ms.
        mIncomingCallNotificationDismissed = true;
        if (mIncomingCallNotificationTimer != null) {
            mIncomingCallNotificationTimer.cancel();
            mIncomingCallNotificationTimer.purge();
        }
        mIncomingCallNotificationTimer = new Timer();

        mIncomingCallNotificationTimer.schedule(createIncomingCallNotificationTask(), 0, 1500);
    }

    private void stopIncomingCallTimer() {
        Log.d("stopIncomingCallTimer");
        if (mIncomingCallNotificationTimer != null) {
            mIncomingCallNotificationTimer.cancel();
            mIncomingCallNotificationTimer.purge();
        }
        dismissIncomingCallNotification();
    }

    private TimerTask createIncomingCallNotificationTask() {

        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReady())
                            return;

                        // With no ringing caller name the tick does nothing and leaves the toggle
                        // unchanged; the timer keeps running.
                        if (UCFCallManager.getInstance().getRingingCallerName() == null) return;

                        // If notifications were disabled while ringing, the task stops its own
                        // timer and cancels the notification.
                        if (mIncomingCallNotificationEnabled) {
                            if (mIncomingCallNotificationDismissed) {
                                String titleIncomingCall = getString(getAppName());
                                String messageString = getString(getIncomingCallReceivedString());

                                displayIncomingCallNotification(titleIncomingCall, messageString, getIncomingCallIcon(), UCFCallManager.getInstance().getRingingCallerName());
                            } else {
                                dismissIncomingCallNotification();
                            }
                            mIncomingCallNotificationDismissed = !mIncomingCallNotificationDismissed;
                        } else {
                            stopIncomingCallTimer();
                        }
                    }
                });
            }
        };
    }

    synchronized void displayIncomingCallNotification(String title, String message, int icon, String callerName) {
        Log.i("[UCFAppService] displayIncomingCallNotification title '" + title + "'; message '" + message + "' callerName '" + callerName + "'");

        // Only Android 10 and above post this notification; on older releases the call does
        // nothing.
        if (Version.sdkAboveOrEqual(Version.API29_ANDROID_10)) {
            Intent intent = new Intent(UCFAppService.this, UCFCustoms.getActivityToLaunchOnIncomingReceived(this));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                Log.i("[UCFAppService] create notification with title '" + title + "' and message '" + message + "'");
                // Exceptions from building or posting are printed, and the next timer tick tries
                // again.
                Notification notif = Compatibility.createIncomingCallNotification(getApplicationContext(), title, message, icon, null, callerName, pendingIntent);
                mNM.notify(INCOMINGCALL_NOTIFICATION_ID, notif);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    synchronized void dismissIncomingCallNotification() {
        mNM.cancel(INCOMINGCALL_NOTIFICATION_ID);
    }

    synchronized void dismissAllNotifications() {
        // SIP-side notifications are cleared first, then every cloud notification id.
        dismissAllSipNotifications();
        dismissCloudNotifications();
    }

    synchronized void dismissAllSipNotifications() {
        dismissIncomingCallNotification();
        dismissMissedCallNotification();
        dismissAlarmNotification();
        dismissUnreachableServicesNotification();
        dismissServiceStateNotification();
    }

    public void removeMissedCallNotification() {
        dismissMissedCallNotification();
    }

    public void removeAlarmNotification() {
        dismissAlarmNotification();
    }

    /**
     * Must be called before the service is created to take effect; onCreate consumes and resets
     * it.
     */
    public static void setLaunchedFromApp() {
        mLaunchedFromApp = true;
    }

    /**
     * Each getter below delegates to UCFCustoms and returns a resource id or flag from the app's
     * configuration.
     */
    int getAppName() {
        return UCFCustoms.getAppName(this);
    }

    boolean getEnableLog() {
        return UCFCustoms.getLogEnabled(this);
    }

    int getNotificationIcon() {
        return UCFCustoms.getNOTIFICATION_ICON(this);
    }

    int getIncomingCallReceivedString() {
        return UCFCustoms.getINCOMINGCALL_RECEIVED(this);
    }

    int getIncomingCallIcon() {
        return UCFCustoms.getINCOMINGCALL_ICON(this);
    }

    int getAlarmIcon() {
        return UCFCustoms.getALARM_ICON(this);
    }

    int getAlarmReceivedString() {
        return UCFCustoms.getALARM_RECEIVED(this);
    }

    int getMissedCallIcon() {
        return UCFCustoms.getMISSEDCALL_ICON(this);
    }

    int getMissedCallReceivedString() {
        return UCFCustoms.getMISSEDCALL_RECEIVED(this);
    }

    int getStatusLevelIcon() {
        return UCFCustoms.getSTATUS_LEVEL_ICON(this);
    }

    /**
     * When this is false, sendNotification and notifyWrapper return without posting.
     */
    boolean getEnableStatusNotification() {
        return UCFCustoms.getENABLE_STATUS_NOTIFICATION(this);
    }

    /**
     * Checked against 0 in the core listener; 0 means no started text is configured.
     */
    int getNotificationStatusStartedString() {
        return UCFCustoms.getNOTIFICATION_STATUS_STARTED_STRING(this);
    }

    int getNotificationStatusLoggedInString() {
        return UCFCustoms.getNOTIFICATION_STATUS_LOGGED_IN_STRING(this);
    }

    int getNotificationStatusNotLoggedInString() {
        return UCFCustoms.getNOTIFICATION_STATUS_NOT_LOGGED_IN_STRING(this);
    }

    int getNotificationStatusIncomingDisabledString() {
        return UCFCustoms.getNOTIFICATION_STATUS_INCOMING_DISABLED_STRING(this);
    }


}
