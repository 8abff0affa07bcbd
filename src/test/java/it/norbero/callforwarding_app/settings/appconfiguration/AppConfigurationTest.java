package it.norbero.callforwarding_app.settings.appconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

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

/**
 * App configuration and its advanced page, from Main's settings button. (Without a cloud user Main
 * also sends the user to Login; the status notification stays "not logged in" here.)
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

    private final AppHost host = new AppHost();
    private Activity settings;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void incomingCallsOffAndWifiOnlyWithoutWifiMakeTheRegistrationIncomingDisabled() {
        Activity conf = openAppConfiguration();
        host.registerSip("1001", "pw1001");
        SwitchCompat incoming = conf.findViewById(R.id.switch_off);
        SwitchCompat wifiOnly = conf.findViewById(R.id.switch_wifionly);
        assertTrue(incoming.isChecked() && wifiOnly.isEnabled() && !wifiOnly.isChecked());

        incoming.performClick();
        assertTrue(UCFCustoms.getInstance().getIncomingDisable());
        assertFalse(wifiOnly.isEnabled());
        host.backTo(settings); // the menu comes back and registers again
        host.runUntil(() -> status() == ERegistrationStatus.IncomingDisabled, 5000);

        conf = open(settings, R.id.app_configuration);
        incoming = conf.findViewById(R.id.switch_off);
        wifiOnly = conf.findViewById(R.id.switch_wifionly);
        assertFalse(incoming.isChecked() || wifiOnly.isEnabled());
        incoming.performClick();
        host.runUntil(() -> status() == ERegistrationStatus.Ok, 5000);

        wifiOnly.performClick(); // the phone is on mobile data
        assertTrue(UCFCustoms.getInstance().getWifiOnly());
        host.backTo(settings);
        host.runUntil(() -> status() == ERegistrationStatus.IncomingDisabled, 5000);
    }

    @Test
    public void advancedChangesAreSavedWithTheirWarningAndAStunChangeClosesTheApp() {
        host.cloudServer("http://127.0.0.1:9/"); // no cloud here: the logout call fails at once
        Activity conf = openAppConfiguration();
        Activity advanced = open(conf, R.id.advanced_button);
        SwitchCompat power = advanced.findViewById(R.id.switch_powermanagement);
        SwitchCompat stun = advanced.findViewById(R.id.switch_stun);
        assertTrue(power.isChecked() && !stun.isChecked());

        power.performClick();
        assertFalse(UCFCustoms.getInstance().getSuspensionPreventionEnabled());
        pressOk(R.string.cf_app_config_advanced_1_dialog);
        assertFalse(advanced.isFinishing());

        stun.performClick();
        assertTrue(UCFCustoms.getStunEnabled(host.app));
        pressOk(R.string.cf_app_config_advanced_2_dialog);
        Activity main = host.next(advanced, 5000);
        assertEquals(Main.class, main.getClass());
        assertTrue(UCFCustoms.getExit(host.app));
        assertTrue(main.isFinishing());
        assertEquals(UCFAppService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    private Activity openAppConfiguration() {
        Activity main = host.launch();
        host.startedBy(main); // Login
        main.findViewById(R.id.settings).findViewById(R.id.button).performClick();
        settings = host.startedBy(main);
        return open(settings, R.id.app_configuration);
    }

    private Activity open(Activity screen, int button) {
        screen.findViewById(button).performClick();
        return host.startedBy(screen);
    }

    private void pressOk(int message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(host.app.getString(message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ERegistrationStatus status() {
        return UCFManager.getInstance().getRegistrationStatus();
    }
}
