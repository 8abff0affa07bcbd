/*
 * Exercises the app configuration screen and its advanced page from a logged-in Main. Effects are
 * observed in three places: the settings stored in UCFCustoms, the text of the notification with
 * id 1, and the registration icon on Main. The first test turns incoming calls off and on and then
 * turns on wifi-only, expecting the notification and Main's icon to follow the registration
 * status. The second changes power management and STUN, each with a confirmation dialog, and
 * expects the STUN change to return to Main and exit. main and settings are fields so that login
 * happens once and backToMain can return through the same instances.
 */
package it.norbero.callforwarding_app.settings.appconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

/** App configuration and its advanced page, from a logged-in Main's settings button. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

    private final AppHost host = new AppHost().withCloud();
    private Activity main;
    private Activity settings;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void incomingCallsOffAndWifiOnlyWithoutWifiTurnTheNotificationAndMainOrange() {
        Activity conf = openAppConfiguration();
        SwitchCompat incoming = conf.findViewById(R.id.switch_off);
        SwitchCompat wifiOnly = conf.findViewById(R.id.switch_wifionly);
        // Initial state: incoming calls are on, and wifi-only is enabled but unchecked.
        assertTrue(incoming.isChecked() && wifiOnly.isEnabled() && !wifiOnly.isChecked());
        host.runUntil(() -> "Logged in".equals(statusNotification()), 5000); // on Main's re-registration

        incoming.performClick();
        // The incoming setting is saved as soon as the switch is clicked.
        assertTrue(UCFCustoms.getInstance().getIncomingDisable());
        // Turning incoming calls off disables the wifi-only switch immediately.
        assertFalse(wifiOnly.isEnabled());
        assertEquals("Incoming calls disabled", statusNotification());
        backToMain(conf);
        // Main updates its icon asynchronously, so the test waits for the blinking orange drawable
        // before reading the status.
        host.runUntil(() -> statusIcon() == R.drawable.status_orange_blink, 5000);
        assertEquals(ERegistrationStatus.IncomingDisabled, status());

        // The second pass goes through a new Settings instance, and the switches must show the
        // saved state: incoming off and wifi-only disabled.
        conf = openAppConfiguration();
        incoming = conf.findViewById(R.id.switch_off);
        wifiOnly = conf.findViewById(R.id.switch_wifionly);
        assertFalse(incoming.isChecked() || wifiOnly.isEnabled());
        incoming.performClick();
        // Turning incoming calls back on re-registers; the logged-in text is expected only once
        // the status is Ok.
        host.runUntil(() -> status() == ERegistrationStatus.Ok, 5000);
        assertEquals("Logged in", statusNotification());

        wifiOnly.performClick(); // the phone is on mobile data
        assertTrue(UCFCustoms.getInstance().getWifiOnly());
        // With wifi-only on and the phone on mobile data, the notification shows the same text as
        // when incoming calls are turned off.
        assertEquals("Incoming calls disabled", statusNotification());
    }

    @Test
    public void advancedChangesAreSavedWithTheirWarningAndAStunChangeClosesTheApp() {
        Activity conf = openAppConfiguration();
        Activity advanced = open(conf, R.id.advanced_button);
        SwitchCompat power = advanced.findViewById(R.id.switch_powermanagement);
        SwitchCompat stun = advanced.findViewById(R.id.switch_stun);
        assertTrue(power.isChecked() && !stun.isChecked());

        power.performClick();
        // The power setting is saved on the click itself, before its warning dialog is confirmed.
        assertFalse(UCFCustoms.getInstance().getSuspensionPreventionEnabled());
        pressOk(R.string.cf_app_config_advanced_1_dialog);
        // Confirming the power warning leaves the advanced page open, unlike the STUN confirmation
        // below.
        assertFalse(advanced.isFinishing());

        stun.performClick();
        // STUN is read through the app context, unlike the instance getters used for the other
        // settings.
        assertTrue(UCFCustoms.getStunEnabled(host.app));
        pressOk(R.string.cf_app_config_advanced_2_dialog);
        // Confirming the STUN warning brings Main back, and Main finishes with the exit flag set
        // and the SDK service stopped.
        Activity main = host.next(advanced, 5000);
        assertEquals(Main.class, main.getClass());
        assertTrue(UCFCustoms.getExit(host.app));
        assertTrue(main.isFinishing());
        assertEquals(UCFAppService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    /** Main (logged in the first time) → Settings → App configuration. */
    private Activity openAppConfiguration() {
        // Login happens only on the first call; later calls start again from the Main already
        // logged in.
        if (main == null) {
            host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
            main = host.loginAs("ann@example.com", "Secret123");
        }
        main.findViewById(R.id.settings).findViewById(R.id.button).performClick();
        // Kept so that backToMain can return through this Settings instance.
        settings = host.startedBy(main);
        return open(settings, R.id.app_configuration);
    }

    /** Back, and back again to Main. */
    private void backToMain(Activity conf) {
        // Each onBackPressed finishes one screen. backTo shows Settings again, and back delivers
        // request code 668 to Main as the menu's result.
        conf.onBackPressed();
        host.backTo(settings);
        settings.onBackPressed();
        host.back(main, 668, settings);
    }

    private String statusNotification() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text of the notification posted with id 1, through its Notification shadow.
        return shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString();
    }

    private int statusIcon() {
        // Reads the resource id the status drawable was created from, as StartTest does.
        return shadowOf(((ImageView) main.findViewById(R.id.registration_status)).getDrawable()).getCreatedFromResId();
    }

    private Activity open(Activity screen, int button) {
        screen.findViewById(button).performClick();
        return host.startedBy(screen);
    }

    private void pressOk(int message) {
        // The latest dialog is the one shown most recently, so pressOk must directly follow the
        // click that opened it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(host.app.getString(message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ERegistrationStatus status() {
        // Reads the current registration status from the SDK manager singleton.
        return UCFManager.getInstance().getRegistrationStatus();
    }
}
