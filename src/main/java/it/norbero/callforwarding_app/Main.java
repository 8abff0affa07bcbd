/*
 * Home screen of the call-forwarding app. On each resume it sends the user to the login,
 * registration or permission screens, or else shows the SIP registration status, the service
 * buttons and the test-mode and firmware-upgrade banners. It adds itself as a listener to the
 * message, device-test and firmware-upgrade managers in onResume and removes itself in onPause.
 * While isPaused is set, most callbacks return early. Every call to showProgressDialog starts a
 * 10-second timer; if registration is still not OK when it fires, the screen is forced into the
 * Failed state.
 */
package it.norbero.callforwarding_app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.settings.Settings;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgradeExecution;
import it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest.PostInstallationTest;
import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_app.settings.useraccount.Register;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFFirebaseMessagingService;
import it.norbero.callforwarding_sdk.UCFKeepAliveHandler;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFMessageManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.IDeviceFwUpgradeManagerListener;
import it.norbero.callforwarding_sdk.service.IDeviceTestManagerListener;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneChatMessage;

public class Main extends UCFGenericActivity
        implements View.OnClickListener,
        View.OnTouchListener,
        IRegistrationChangedListener,
        ISipMessageReceivedListener, IDeviceTestManagerListener, IDeviceFwUpgradeManagerListener {

    /**
     * Request code passed with startActivityForResult when opening Settings; CALL and CCTV below
     * play the same role for the call screens opened in checkForIncomingCallAndDisplayActivity.
     */
    private static final int SETTINGS = 1;
    private static final int CALL = 1638;
    private static final int CCTV = 1911;
    private static final int IMMEDIATE_APP_UPDATE_REQ_CODE = 124;
    /**
     * Counts 200 ms timer ticks while the settings button stays pressed after a long click; it is
     * reset to zero on release or when it reaches a multiple of 60.
     */
    private int settingsLongClickCounter;

    /**
     * Public static, so it can be set from outside this class; when true, the next onResume runs
     * exit() instead of the normal setup, and exit() clears it again.
     */
    public static boolean isExiting = false;
    /**
     * Picks the exit path in exit(): true stops the service and finishes at once, false logs out
     * first.
     */
    public static boolean isExitingImmediately = false;
    /**
     * Set in onPause and cleared in onResume; the test-status and message callbacks ignore events
     * while it is true.
     */
    public static boolean isPaused = false;
    /**
     * True when the last known registration status is Ok or IncomingDisabled; the dismiss-dialog
     * timer task reads it to decide whether to force the Failed state.
     */
    public static boolean isRegistrationOk = false;
    public static final int RESULT_HIDE_HOME = 57;
    /**
     * Created in onCreate on the main thread; callbacks post view changes and manager calls
     * through it so they run on the UI thread.
     */
    private Handler mHandler;

    /**
     * Created lazily by showProgressDialog and reused afterwards, so at most one instance is held
     * at a time.
     */
    private ProgressDialog pd;
    private ImageView status;
    private ImageView icon;
    /**
     * Replaced on every showProgressDialog call; any pending dismiss task is cancelled together
     * with the old timer.
     */
    private Timer mDismissDialogTimer;
    /**
     * Static so onPause can dismiss it and drop the reference even though a later instance of this
     * activity shows a new one.
     */
    private static AlertDialog callMeFiveServiceFoundAlertDialog = null;
    /**
     * Drives updateStatusIconAndButtons and the CCTV button rule in updateCFButtons; it starts as
     * None until onResume reads the real status.
     */
    private ERegistrationStatus mLastRegistrationState = ERegistrationStatus.None;

    /**
     * Keeps evaluateFwUpgradeStatus from stacking a new completed or error alert on every repeated
     * callback; the alert's OK button clears it.
     */
    private boolean fwUpgradeAlertShown = false;
    /**
     * All the visibility setters synchronize on this object, so their posted view updates never
     * interleave.
     */
    private final Object mUILock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the layout, the background and the click handlers; all four service buttons
        // start hidden until updateCFButtons decides otherwise.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mHandler = new Handler();

        // The background is chosen only when UCFManager reports it is instantiated, by an exact
        // string match on the cloud server; any other value keeps the layout's default background.
        if (UCFManager.isInstanciated()) {
            String url = UCFCustoms.getInstance().getCloudServer();
            switch (url) {
                case "https://cloud.vendor-a.example/" -> findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_default);
                case "https://cloud-dev.vendor-a.example/" -> findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_dev);
                case "https://cloud-preprod.vendor-a.example/" -> findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_preprod);
                case "https://cloud-dev.vendor-b.example/" -> findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_dev);
                case "https://cloud-preprod.vendor-b.example/" -> findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_preprod);
                case "https://cloud.vendor-b.example/" -> findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_prod);
            }
        }


        status = (ImageView) findViewById(R.id.registration_status);
        icon = (ImageView) findViewById(R.id.registration_icon);

        mDismissDialogTimer = new Timer();

        findViewById(R.id.button_info).setOnClickListener(this);
        findViewById(R.id.button_info).setOnTouchListener(this);
        findViewById(R.id.button_complete_test).setOnClickListener(this);
        findViewById(R.id.button_fw_upgrade_active).setOnClickListener(this);
        findViewById(R.id.status).setOnClickListener(this);
        findViewById(R.id.cctv).setOnClickListener(this);
        findViewById(R.id.missedcalls).setOnClickListener(this);
        findViewById(R.id.alarmlog).setOnClickListener(this);
        findViewById(R.id.intercom).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);

        // These setters post to mHandler, so the views are actually hidden just after onCreate
        // returns, not during it.
        setCctvVisibility(false);
        setMissedCallsVisibility(false);
        setAlarmLogVisibility(false);
        setIntercomVisibility(false);
        initCommand();
    }

    @Override
    protected void onResume() {
        // Applies the login state on every return to the foreground: it exits, redirects, or
        // refreshes status, calls, test mode, firmware upgrade, notifications and dialogs.
        super.onResume();
        isPaused = false;

        // Without an instantiated manager no listener is added and no routing happens; the screen
        // keeps its current views.
        if (!UCFManager.isInstanciated()) return;

        UCFMessageManager.getInstance().addListener(this);
        UCFDeviceTestManager.getInstance().addListener(this);
        UCFDeviceFwUpgradeManager.getInstance().addListener(this);

        // In Java && binds tighter than ||, so this branch runs either when auto-login is on and
        // the user is logged in, or whenever isExiting is set, whatever the login state.
        if (UCFCustoms.getAutoLogin(this) && UCFCloudManager.isLoggedIn() || isExiting) {
            if (isExiting) {
                exit();
            }
            else {
                UCFCustoms.setExit(UCFManager.getInstance().getContext(), false);

                // The permission screen is opened when a request is still needed; otherwise, if
                // some permission was refused, a dialog offers to exit or to open the app
                // settings.
                if (Permissions.isRequestNeeded(this)) startActivity(new Intent(this, Permissions.class));
                else if (!Permissions.allPermissionsGranted(this)) displayPermissionMessage();

                // finish() runs before the Register screen starts, and the return skips the rest
                // of the setup for this resume.
                if (!UCFCloudManager.getInstance(this).getCurrentUser().isNameDefined()) {
                    // The user has no name yet: go to the registration screen
                    finish();
                    Intent intent = new Intent(getApplicationContext(), Register.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }

                ERegistrationStatus st = UCFManager.getInstance().getRegistrationStatus();
                // Reads the current status directly, because changes reported while the screen was
                // off were not applied by registrationChanged.
                isRegistrationOk = st == ERegistrationStatus.Ok || st == ERegistrationStatus.IncomingDisabled;
                mLastRegistrationState = st;
                updateStatusIconAndButtons();

                // A pending or active call opens the matching call screen; only when there is no
                // call is a login triggered.
                if (UCFCallManager.getInstance().isCallRequested() || UCFCallManager.getInstance().isCallActive())
                    checkForIncomingCallAndDisplayActivity();
                else UCFManager.loginNow();

                // If an upgrade is running, the manager is reactivated and the whole device-test
                // branch below is skipped for this resume.
                evaluateFwUpgradeStatus(); // First evaluate then call onTestStatusChanged
                if (UCFDeviceFwUpgradeManager.getInstance().isRunning())
                    UCFDeviceFwUpgradeManager.getInstance().activate();
                else {
                    // Replays the current test status, because status changes reported while
                    // paused were ignored by onTestStatusChanged.
                    onTestStatusChanged(UCFDeviceTestManager.getInstance().getStatus());

                    if (UCFDeviceTestManager.getInstance().isDeviceConfigured() && !UCFDeviceTestManager.getInstance().isActivated()) {
                        // Reactivation after a previous activation: the boolean is false only when
                        // the device is known and not managed by NORBERO_CLOUD. With no device,
                        // activate(true) is used.
                        if (UCFDeviceTestManager.getInstance().hasBeenPreviouslyActivated() && InstallationMaintenance.getDevice() != null && InstallationMaintenance.getDevice().deviceStatusManagementType() != UCFDevice.EManagementType.NORBERO_CLOUD)
                            UCFDeviceTestManager.getInstance().activate(false);
                        else if (UCFDeviceTestManager.getInstance().hasBeenPreviouslyActivated())
                            UCFDeviceTestManager.getInstance().activate(true);
                        else {
                            // First activation: a known device that is not a column call forwarder
                            // is activated on its own test channel and Main is restarted; with no
                            // device, or a column call forwarder, the post-installation test
                            // screen opens instead.
                            Intent intent;
                            if (InstallationMaintenance.getDevice() != null && !InstallationMaintenance.getDevice().isColumnCallForwarder()) {
                                UCFDeviceTestManager.getInstance().activate(InstallationMaintenance.getDevice().getCallTestChannel(), InstallationMaintenance.getDevice().deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD);
                                intent = new Intent(getApplicationContext(), Main.class);
                            }
                            else intent = new Intent(getApplicationContext(), PostInstallationTest.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                    else if (UCFDeviceTestManager.getInstance().isDeviceConfigured() && InstallationMaintenance.getDevice() != null && !InstallationMaintenance.getDevice().extendedConfigurationEnabled()) {
                        // A configured test that is already active, on a device without extended
                        // configuration, is completed right away; both the success and the failure
                        // callbacks call complete() on the main thread.
                        showProgressDialog();
                        new UCFDeviceManager().manageTestCompleteAction(this, InstallationMaintenance.getDevice(), new ICloudDeviceActionListener() {
                            @Override
                            public void onActionComplete(int errorCode) {
                                mHandler.post(() -> UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice()));

                            }

                            @Override
                            public void onActionRequested(Bundle token) {
                            }

                            @Override
                            public void onActionFailed(int errorCode) {
                                mHandler.post(() -> UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice()));
                            }
                        });
                    }
                }

                // Manage notifications and app updates
                checkNotificationMessage(getIntent());
                // Runs on every successful resume, after the test and firmware handling.
                checkAppUpdate();

                // Manage CallMeFive service dialog
                if (UCFCustoms.getInstance().getCallMeFiveServiceFound() && UCFCustoms.getInstance().getCallMeFiveServiceFoundAlertRemind())
                    showCallMeFiveServiceFoundDialog();
            }
        }
        else {
            // Not logged in, or auto-login is off: pending unaccepted GDPR statements lead to
            // Register, otherwise to Login, and this activity finishes in both cases.
            UCFCustoms.setExit(UCFManager.getInstance().getContext(), false);
            if (UCFCloudManager.getInstance(this).getCurrentUser() != null && UCFCloudManager.getInstance(this).getNotAcceptedGdprStms().size() > 0) {
                Intent intent = new Intent(getApplicationContext(), Register.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else {
                Intent intent = new Intent(getApplicationContext(), Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles notification extras delivered while the activity is already running, through the
        // same path onResume uses for the launch intent.
        super.onNewIntent(intent);
        checkNotificationMessage(intent);
    }

    /**
     * Hidden command screen: a long press on settings starts a timer whose first tick comes after
     * 100 ms and then every 200 ms. Each tick while the button is still pressed adds one on the
     * main looper, and the 60th tick, at 100 + 59 × 200 = 11 900 ms, opens Command. Releasing
     * earlier cancels the timer and resets the counter.
     */
    private void initCommand() {
        settingsLongClickCounter = 0;
        findViewById(R.id.settings).setOnLongClickListener(view -> {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if (findViewById(R.id.settings).isPressed()) {
                        new Handler(Looper.getMainLooper()).post(() ->
                        {
                            settingsLongClickCounter++;
                            if ((settingsLongClickCounter % 60) == 0) {
                                timer.cancel();
                                settingsLongClickCounter = 0;
                                startActivity(new Intent().setClass(Main.this, Command.class));
                            }
                        });
                    } else {
                        timer.cancel();
                        settingsLongClickCounter = 0;
                    }
                }
            }, 100, 200);
            // Returning true consumes the long click, so the normal click that opens Settings does
            // not also fire.
            return true;
        });
    }

    /**
     * Handles two independent extras: a cloud notification id, whose stored message is shown once,
     * and a list of unreachable devices, with an offer to refresh the services.
     */
    private void checkNotificationMessage(Intent intent) {

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                if (bundle.containsKey("notificationid")) {
                    int notificationId = bundle.getInt("notificationid");
                    // The message is removed right after it is read; if no message is stored for
                    // the id, no dialog appears.
                    String msg = UCFFirebaseMessagingService.getCloudNotificationAppMessage(notificationId);
                    UCFFirebaseMessagingService.removeCloudNotificationAppMessage(notificationId);
                    if (msg != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(msg)
                                .setCancelable(true)
                                .setTitle(R.string.cf_info)
                                .setPositiveButton(R.string.button_ok, (dialog, id) -> {
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }

            // Each name becomes one line, for example ["Door", "Gate"] gives "  - Door\n  -
            // Gate\n", which is inserted into the localized message.
            if (intent.getStringArrayListExtra("unreachable_devices") != null) {
                ArrayList<String> unreachableDevicesList = intent.getStringArrayListExtra("unreachable_devices");
                StringBuilder unreachableDevicesStr = new StringBuilder();
                for (String deviceName : unreachableDevicesList) {
                    unreachableDevicesStr
                            .append("  - ")
                            .append(deviceName)
                            .append("\n");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(String
                                .format(getString(R.string.dg_unreachable_devices_message), unreachableDevicesStr))
                        .setCancelable(true)
                        .setTitle(R.string.dg_unreachable_devices_title)
                        .setPositiveButton(R.string.button_yes, (dialog, id) -> UCFCloudManager.getInstance(this).getServices(null))
                        .setNegativeButton(R.string.button_no, (dialog, id) -> {
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void showCallMeFiveServiceFoundDialog() {

        // Non-cancelable dialog: a ticked checkbox means "don't remind", so !isChecked is passed
        // on as alertRemind.
        View dialogContentView = LayoutInflater.from(this).inflate(R.layout.ipercom_service_found_dialog, null);
        CheckBox checkBox = (CheckBox) dialogContentView.findViewById(R.id.checkBox);

        callMeFiveServiceFoundAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.cf_warning_callme_five_services_found)
                .setView(dialogContentView)
                .setCancelable(false)
                .setPositiveButton(R.string.cf_launch, (dialog, which) -> onCallMeFiveServiceFoundDialogChoice(!checkBox.isChecked(), true))
                .setNegativeButton(R.string.cf_continue, (dialog, which) -> onCallMeFiveServiceFoundDialogChoice(!checkBox.isChecked(), false))
                .create();
        callMeFiveServiceFoundAlertDialog.show();
    }

    /**
     * Both buttons store the reminder choice, refresh the services and mark the alert as shown;
     * only the launch button also starts the other app by its package name.
     */
    private void onCallMeFiveServiceFoundDialogChoice(boolean alertRemind, boolean launchApp) {

        UCFCustoms.getInstance().setCallMeFiveServiceFoundAlertRemind(alertRemind);
        UCFCloudManager.getInstance(this).getServices(null);
        UCFCustoms.getInstance().setCallMeFiveServiceFoundAlertShown(true);

        if (launchApp) UCFUtils.launchApp(this, "com.norbero.callmefive");
    }

    private void exit() {

        // The flags are cleared first, so a later onResume neither runs exit() again nor treats
        // the user as registered.
        isExiting = false;
        isRegistrationOk = false;
        if (isExitingImmediately) {
            isExitingImmediately = false;
            exitNow();
        }
        else {
            // The logout path shows the dialog, then logs out after 1000 ms. The second
            // showProgressDialog call restarts the 10-second timer, so it fires at about 11 000
            // ms, and since isRegistrationOk is false, a slow logout shows the Failed state.
            showProgressDialog();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                showProgressDialog();
                UCFCloudManager.getInstance(this).logoutAndSetExit(new ICloudManagerListener() {
                    @Override
                    public void onLogoutResult(int result) {
                        exitNow();
                    }
                });
            }, 1000);
        }
    }

    /**
     * Stops the background app service and then closes this activity.
     */
    private void exitNow() {
        // Stop AppService
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, UCFAppService.class));
        finish();
    }

    /*
    ==================================================
    Interface implementation
    ==================================================
     */

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the firmware-upgrade screen is opened for a result with its own
        // request code.
        int id = v.getId();
        if (id == R.id.button_info) {
            startActivity(new Intent().setClass(this, About.class));
        }
        else if (id == R.id.button_complete_test) {
            displayTestCompleteMessage();
        }
        else if (id == R.id.button_fw_upgrade_active) {
            Intent intent = new Intent();
            intent.setClass(this, FirmwareUpgradeExecution.class);
            startActivityForResult(intent, 668);
        }
        else if (id == R.id.cctv) {
            // The CCTV screen opens only when there are services for auto-insertion; otherwise a
            // short toast appears.
            if (UCFServiceManager.getInstance().getServicesForAutoinsertion().isEmpty())
                Toast.makeText(this, "No devices to call!", Toast.LENGTH_SHORT).show();
            else startActivity(new Intent().setClass(this, AutoInsertions.class));
        }
        else if (id == R.id.missedcalls) {
            startActivity(new Intent().setClass(this, MissedCalls.class));
        }
        else if (id == R.id.alarmlog) {
            startActivity(new Intent().setClass(this, Alarms.class));
        }
        else if (id == R.id.intercom) {
            // The intercom screen is blocked while a phone call is active.
            if (UCFCallManager.getInstance().isPhoneCallActive())
                Toast.makeText(getApplicationContext(), getString(R.string.cf_intercom_alert_phonecall), Toast.LENGTH_SHORT).show();
            else startActivity(new Intent().setClass(this, Intercoms.class));
        }
        else if (id == R.id.settings) {
            startActivityForResult(new Intent().setClass(this, Settings.class), SETTINGS);
        }
        else if (id == R.id.status) {
            // Tapping the status icon refreshes the services behind a progress dialog, which is
            // closed by a later status update or by the 10-second timer.
            showProgressDialog();
            UCFCloudManager.getInstance(this).getServices(null);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        // Copies the pressed state onto the inner info view so it looks pressed together with its
        // container.
        if (v.getId() == R.id.button_info) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.findViewById(R.id.info).setPressed(true);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.findViewById(R.id.info).setPressed(false);
                    break;
            }
        }

        // Returning false leaves the event unconsumed, so onClick still fires for the info button.
        return false;
    }

    /**
     * Each visibility setter posts to mHandler, so it can be called from any thread; the view is
     * changed later on the UI thread under mUILock.
     */
    private void setCctvVisibility(final boolean visible) {
        mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(R.id.cctv).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setAlarmLogVisibility(final boolean visible) {
        mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(R.id.alarmlog).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setMissedCallsVisibility(final boolean visible) {
        mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(R.id.missedcalls).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setIntercomVisibility(final boolean visible) {
        mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(R.id.intercom).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setSettingsVisibility(final boolean visible) {
        mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(R.id.settings).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void updateStatusIconAndButtons() {
        // Touches views directly, so it must run on the main thread; onResume, registrationChanged
        // and the timer task, through UIThreadDispatcher, all call it there.
        switch (mLastRegistrationState) {
            case None -> {
                isRegistrationOk = false;
                status.setImageResource(R.drawable.status_red);
                icon.setImageResource(R.drawable.connection_off);
                setIntercomVisibility(false);
                updateCFButtons();
                status.clearAnimation();
                hideProgressDialog();
            }
            // Progress only shows the dialog; if no Ok or IncomingDisabled arrives within 10
            // seconds, the timer task switches the state to Failed.
            case Progress -> showProgressDialog();
            case Ok -> {
                hideProgressDialog();
                isRegistrationOk = true;
                status.setImageResource(R.drawable.status_green);
                icon.setImageResource(R.drawable.connection_on);
                setIntercomVisibility(true);
                updateCFButtons();
                status.clearAnimation();
            }
            case Failed -> {
                isRegistrationOk = false;
                status.setImageResource(R.drawable.status_red);
                icon.setImageResource(R.drawable.connection_off);
                setIntercomVisibility(false);
                updateCFButtons();
                status.clearAnimation();
                hideProgressDialog();
            }
            case IncomingDisabled -> {
                // Incoming calls are disabled but registration still counts as working, so the
                // intercom and CCTV buttons stay available while the orange icon blinks.
                isRegistrationOk = true;
                status.setImageResource(R.drawable.status_orange_blink);
                icon.setImageResource(R.drawable.connection_on);

                // Blinking status icon
                Animation anim = new AlphaAnimation(1.0f, 0.0f);   // Fade out
                anim.setDuration(1000);                            // One second per fade
                anim.setInterpolator(new LinearInterpolator());    // Do not alter animation rate
                anim.setRepeatCount(Animation.INFINITE);            // Repeat animation infinitely
                anim.setRepeatMode(Animation.REVERSE);             // Reverse animation at the end so the button will fade back in

                setIntercomVisibility(true);
                updateCFButtons();
                status
                        .startAnimation(anim);
                hideProgressDialog();
            }
        }
    }

    @Override
    public void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status status) {
        // Both firmware callbacks ignore their argument and re-read the device status from the
        // manager.
        evaluateFwUpgradeStatus();
    }

    @Override
    public void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus deviceStatus) {
        evaluateFwUpgradeStatus();
    }

    private void evaluateFwUpgradeStatus() {
        // Maps the manager's device firmware status to the banner, the button and the alerts; any
        // progress dialog is hidden first.
        hideProgressDialog();
        switch (UCFDeviceFwUpgradeManager.getInstance().getDeviceFwStatus()) {
            // Every in-progress state shows the same banner with the device installation name and
            // the upgrade button, and hides the info button.
            case PRESTARTING:
            case STARTING:
            case DOWNLOADING:
            case DOWNLOADED:
            case UPDATING:
            case STOPPING:
            case STOPPED:
                // Show fw upgrade in session message
                updateStatusBar();
                findViewById(R.id.tv_fw_upgrade_mode)
                        .setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_fw_upgrade_mode))
                        .setText(String
                                .format(getString(R.string.home_fw_upgrade_mode), UCFDeviceTestManager
                                        .getInstance()
                                        .getDeviceInstallationName()));
                findViewById(R.id.button_fw_upgrade_active)
                        .setVisibility(View.VISIBLE);
                findViewById(R.id.button_info)
                        .setVisibility(View.GONE);
                break;
            case COMPLETED:
                // Show fw update completed message
                if (!fwUpgradeAlertShown) {
                    fwUpgradeAlertShown = true;
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.dg_device_updated_successfully)
                            .setTitle(getString(R.string.cf_info))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                // The manager is reset only when the user confirms, so the
                                // completed state stays until then.
                                UCFDeviceFwUpgradeManager.getInstance().reset();
                                fwUpgradeAlertShown = false;
                            })
                            .create()
                            .show();
                }
                break;
            case IDLE:
            case NONE:
                // Hide fw update message
                updateStatusBar();
                findViewById(R.id.button_info)
                        .setVisibility(View.VISIBLE);
                findViewById(R.id.tv_fw_upgrade_mode)
                        .setVisibility(View.GONE);
                findViewById(R.id.button_fw_upgrade_active)
                        .setVisibility(View.GONE);
                break;
            case ERROR:
                // Show fw update error message
                if (!fwUpgradeAlertShown) {
                    fwUpgradeAlertShown = true;
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.dg_fw_ugrade_error)
                            .setTitle(getString(R.string.error))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                UCFDeviceFwUpgradeManager.getInstance().reset();
                                fwUpgradeAlertShown = false;
                            })
                            .create()
                            .show();
                }
                break;
        }
    }

    /**
     * Sends the configured name as channel info to the current maintenance device, with an empty
     * second string; all results are ignored, and nothing happens when there is no device.
     */
    public void updateChannelInfo() {
        if (InstallationMaintenance.getDevice() != null)
            InstallationMaintenance.getDevice().setChannelInfo(
                    this, UCFConfiguration.getInstance().getName(), "",
                    new ICloudDeviceActionListener() {
                        @Override
                        public void onPermissionDenied() {

                        }

                        @Override
                        public void onActionComplete(int errorCode) {

                        }

                        @Override
                        public void onActionRequested(Bundle token) {

                        }

                        @Override
                        public void onActionFailed(int errorCode) {

                        }
                    });
    }


    @Override
    public void onTestStatusChanged(UCFDeviceTestManager.Status status) {

        // Events while paused are dropped; onResume replays the current status when the screen
        // returns.
        if (isPaused) return;

        switch (status) {
            case ACTIVATED:
                // Show test mode activated message
                if (InstallationMaintenance.getDevice() == null || InstallationMaintenance.getDevice().extendedConfigurationEnabled()) {
                    updateStatusBar();
                    findViewById(R.id.tv_test_mode)
                            .setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_test_mode))
                            .setText(String
                                    .format(getString(R.string.home_test_mode), UCFDeviceTestManager
                                            .getInstance()
                                            .getDeviceInstallationName(), String
                                            .valueOf(UCFDeviceTestManager
                                                    .getInstance()
                                                    .getSelectedChannelNumber())));
                    findViewById(R.id.button_complete_test)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.button_info)
                            .setVisibility(View.GONE);
                    updateChannelInfo();
                }
                else {
                    hideProgressDialog();
                    updateStatusBar();
                    findViewById(R.id.button_info)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_test_mode)
                            .setVisibility(View.GONE);
                    findViewById(R.id.button_complete_test)
                            .setVisibility(View.GONE);
                }
                break;
            case COMPLETED:
                // Show share device installation info message
                if (InstallationMaintenance.getDevice() != null && !InstallationMaintenance.getDevice().shareDeviceInstallationInfo())
                    UCFDeviceTestManager.getInstance().reset();
                else mHandler.postDelayed(this::shareDeviceInstallationInfo, 100);
                break;
            case COMPLETING:
                // Show test completing message message
                showProgressDialog();
                break;
            case IDLE:
            case NONE:
                // Hide test mode message
                hideProgressDialog();
                updateStatusBar();
                findViewById(R.id.button_info)
                        .setVisibility(View.VISIBLE);
                findViewById(R.id.tv_test_mode)
                        .setVisibility(View.GONE);
                findViewById(R.id.button_complete_test)
                        .setVisibility(View.GONE);
                break;
            case ERROR:
                // Show error message
                hideProgressDialog();
                displayError(R.string.wizard_error_server_not_reachable);
                break;
            // A suspended test shows an error and resets the manager at once, without waiting for
            // the user.
            case SUSPENDED:
                displayError(R.string.settings_post_installation_test_suspended);
                UCFDeviceTestManager.getInstance().reset();
                break;
            default:
                hideProgressDialog();
                break;
        }
    }

    @Override
    public void updateStatusBar() {
        // Sets the notification bar color to black.
        UCFUtils.setNotificationBarColor(this, R.color.black);
    }

    private void showProgressDialog() {

        // Every call restarts the 10000 ms dismiss timer, even when the dialog is already visible;
        // for example, calls at 0 s and 4 s make it fire at 14 s.
        if (mDismissDialogTimer != null) {
            mDismissDialogTimer.cancel();
            mDismissDialogTimer.purge();
        }

        mDismissDialogTimer = new Timer();
        mDismissDialogTimer.schedule(createDismissDialogTimerTask(), 10000);

        if (pd == null) pd = new ProgressDialog(this);
        if (pd.isShowing()) return;

        pd.setMessage(getString(R.string.cf_loading));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        // A RuntimeException from show() is only logged; the dismiss timer stays scheduled.
        try {
            pd.show();
        }
        catch (RuntimeException re) {
            Log.d("Unable to show the progress dialog!");
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing; the dismiss timer is left running.
     */
    private void hideProgressDialog() {
        if (pd != null && pd.isShowing()) pd.dismiss();
    }

    private TimerTask createDismissDialogTimerTask() {
        // Runs on the Timer thread, so all its work is sent to the UI thread; it also cancels its
        // own timer after it runs once.
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    if (!isRegistrationOk) {
                        // Still not registered after the timeout: show the failed state
                        mLastRegistrationState = ERegistrationStatus.Failed;
                        updateStatusIconAndButtons();
                    }
                    hideProgressDialog();
                    if (mDismissDialogTimer != null) {
                        mDismissDialogTimer.cancel();
                        mDismissDialogTimer.purge();
                    }
                });
            }
        };
    }

    private void checkForIncomingCallAndDisplayActivity() {
        Log.d("[Main] Checking for incoming call...");

        // Does nothing when incoming calls are disabled in the settings.
        if (!UCFCustoms.getInstance().isIncomingEnabled()) return;

        // Checked in priority order: auto-insertion, then intercom or any active call, then
        // ringing. The first two forward the launch intent's data URI and use their own request
        // codes.
        if (UCFCallManager.getInstance().isRequestedOrActiveCallAutoinsertion())
            startActivityForResult(new Intent().setClass(this, AutoInsertion.class).setData(getIntent()
                                                                                                    .getData()), CCTV);
        else if (UCFCallManager.getInstance().isRequestedOrActiveCallIntercom() ||
                 UCFCallManager.getInstance().isCallActive())
            startActivityForResult(new Intent().setClass(this, InCall.class).setData(getIntent()
                                                                                             .getData()), CALL);
        else if (UCFCallManager.getInstance().isCallRinging()) startActivity(new Intent(this, IncomingCall.class));
    }

    @Override
    public void registrationChanged(ERegistrationStatus status) {
        // Applied only while the screen is on; otherwise mLastRegistrationState keeps its old
        // value until onResume reads the current status.
        if (UCFKeepAliveHandler.isScreenOn()) {
            mLastRegistrationState = status;
            updateStatusIconAndButtons();
            // Also passes the new status on to the current maintenance device, when there is one.
            if (InstallationMaintenance.getDevice() != null)
                InstallationMaintenance.getDevice().onRegistrationChanged(status);
        }
    }

    @Override
    public void onMissedCallsReceived() {
        // All three message callbacks just refresh the buttons, unless the screen is paused.
        if (isPaused) return;
        updateCFButtons();
    }

    @Override
    public void onAlarmsReceived() {
        if (isPaused) return;
        updateCFButtons();
    }

    @Override
    public void onAvailableServiceContactsReceived(String sipBoxId, List<UCFServiceContact> contacts) {
        if (isPaused) return;
        updateCFButtons();
    }

    private void updateCFButtons() {
        Log.d("[Main] Updating buttons...");
        // CCTV needs both auto-insertion services and a working registration (Ok or
        // IncomingDisabled); missed calls and alarms only need non-empty lists.
        setCctvVisibility(!UCFServiceManager.getInstance().getServicesForAutoinsertion().isEmpty() && (mLastRegistrationState == ERegistrationStatus.Ok || mLastRegistrationState == ERegistrationStatus.IncomingDisabled));
        setMissedCallsVisibility(!UCFServiceManager.getInstance().getAllMissedCalls().isEmpty());
        setAlarmLogVisibility(!UCFServiceManager.getInstance().getAllAlarms().isEmpty());
    }

    /**
     * Error dialog: shows the message under the standard error title.
     */
    private void displayError(int resId) {
        displayMessage(R.string.error, resId);
    }

    /**
     * Shows the message under the app name as title.
     */
    private void displayMessage(int resId) {
        displayMessage(R.string.app_name, resId);
    }

    /**
     * Builds a non-cancelable dialog whose OK button only closes it.
     */
    private void displayMessage(int titleResId, int messageResId) {
        new AlertDialog.Builder(this)
                .setMessage(messageResId)
                .setTitle(getString(titleResId))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

    /**
     * OK runs exit(); the other button opens the system details page for this package, built from
     * a "package:" URI.
     */
    private void displayPermissionMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.user_permissions_not_accepted)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, id) -> exit())
                .setNegativeButton(R.string.go_to_app_permissions_settings, (dialog, id) ->
                {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void displayAddDeviceQueryMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.settings_post_installation_add_device)
                .setCancelable(true)
                .setTitle(R.string.settings_post_installation_test_mode)
                .setPositiveButton(R.string.button_yes, (dialog, id) -> {
                })
                .setNegativeButton(R.string.button_no, (dialog, id) -> {
                })
                .setNeutralButton(R.string.button_cancel, (dialog, id) -> {
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void displayTestCompleteMessage() {
        // activity is captured because, inside the anonymous listeners below, this refers to the
        // listener and not to Main.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Main activity = this;
        builder.setMessage(R.string.settings_post_installation_test_question_complete)
                .setCancelable(true)
                .setTitle(R.string.settings_post_installation_test_mode)
                .setPositiveButton(R.string.button_yes, (dialog, id) -> {
                    // Yes completes the test behind a progress dialog; both the success and the
                    // failure callbacks call complete() on the main thread.
                    showProgressDialog();
                    new UCFDeviceManager().manageTestCompleteAction(activity, InstallationMaintenance.getDevice(), new ICloudDeviceActionListener() {

                        @Override
                        public void onActionComplete(int errorCode) {
                            mHandler.post(() -> UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice()));

                        }

                        @Override
                        public void onActionRequested(Bundle token) {
                        }

                        @Override
                        public void onActionFailed(int errorCode) {
                            mHandler.post(() -> UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice()));

                        }
                    });
                })
                .setNegativeButton(R.string.button_no, (dialog, id) -> {
                    // No warns the user, then asks the device to leave maintenance mode.
                    displayMessage(R.string.warning, R.string.settings_post_installation_test_not_complete);
                    UCFDevice device = InstallationMaintenance.getDevice();
                    if (device != null) {
                        device
                                .leaveMaintenanceMode(new UCFMessageBase.UCFMessageBaseListener() {
                                    @Override
                                    public void onReceivedResponse(UCFMessageBase messageBase, String senderId, String recipientId, String localDate, Date remoteDate) {
                                        // A response from the device resets the test manager.
                                        UCFDeviceTestManager.getInstance().reset();
                                    }

                                    @Override
                                    public void onResult(UCFMessageBase messageBase, UCFMessageBase.UCFMessageBaseListener.ResultType type, Bundle args) {

                                        // A TIMEOUT shows an alert whose OK button resets the
                                        // manager; UNMANAGED resets it right away; other result
                                        // types leave the test state as it is.
                                        if (type == UCFMessageBase.UCFMessageBaseListener.ResultType.TIMEOUT)
                                            new AlertDialog.Builder(activity)
                                                    .setMessage(R.string.settings_post_installation_cannot_contact_remote_device)
                                                    .setCancelable(false)
                                                    .setTitle(R.string.warning)
                                                    .setPositiveButton(R.string.button_ok, (dialog, id) -> UCFDeviceTestManager.getInstance().reset())
                                                    .create()
                                                    .show();
                                        else if (type == UCFMessageBase.UCFMessageBaseListener.ResultType.UNMANAGED)
                                            mHandler.post(() -> UCFDeviceTestManager.getInstance().reset());
                                    }

                                    @Override
                                    public void onLinphoneChatMessageStateChanged(UCFMessageBase messageBase, LinphoneChatMessage.State state) {
                                    }
                                });
                    }
                })

                .setNeutralButton(R.string.button_cancel, (dialog, id) -> {
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void shareDeviceInstallationInfo() {
        // Yes opens the share chooser with the installation info as text/html, or an empty string
        // when there is no device. Either answer resets the test manager.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.settings_post_installation_test_question_share)
                .setCancelable(true)
                .setTitle(R.string.settings_post_installation_test_completed)
                .setPositiveButton(R.string.button_yes, (dialog, id) -> {

                    String subject =
                            InstallationMaintenance.getDevice() != null ? UCFDeviceManager.getShareDeviceInstallationInfoMessage(this, InstallationMaintenance.getDevice()) : "";

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    sendIntent.setType("text/html");
                    Intent shareIntent = Intent.createChooser(sendIntent, null);
                    startActivity(shareIntent);
                    UCFDeviceTestManager.getInstance().reset();
                })
                .setNegativeButton(R.string.button_no, (dialog, id) -> UCFDeviceTestManager.getInstance().reset());
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPause() {
        // The static service-found dialog is dismissed and its reference cleared before the
        // activity pauses.
        isPaused = true;

        if (callMeFiveServiceFoundAlertDialog != null) {
            callMeFiveServiceFoundAlertDialog.dismiss();
            callMeFiveServiceFoundAlertDialog = null;
        }

        super.onPause();

        // Listeners are removed only when the manager is instantiated, matching the check in
        // onResume.
        if (UCFManager.isInstanciated()) {
            UCFManager.getInstance().removeListener(this);
            UCFMessageManager.getInstance().removeListener(this);
            UCFDeviceTestManager.getInstance().removeListener(this);
            UCFDeviceFwUpgradeManager.getInstance().removeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog and cancels the timer, so no dismiss task runs against this
        // activity after it is destroyed.
        if (pd != null && pd.isShowing()) pd.dismiss();
        if (mDismissDialogTimer != null) {
            mDismissDialogTimer.cancel();
            mDismissDialogTimer.purge();
        }

        super.onDestroy();
    }

}
