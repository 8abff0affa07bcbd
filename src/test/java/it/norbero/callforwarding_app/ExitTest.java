/*
 * Checks the two ways the app ends: the exit entry in Settings, and the command screen opened by
 * holding the Settings button. Both log in through the host, then assert that UCFAppService was
 * stopped and the cloud login dropped. Where relevant they also check the exit flag read through
 * UCFCustoms. confirm drives the command screen's text field and returns the dialog each code
 * produces.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/** Leaving the app: exit from Settings, and the hidden command screen that switches servers and exits. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    private final AppHost host = new AppHost().withCloud();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void exitFromSettingsLogsOutStopsTheServiceAndTheNextStartLogsInAgain() {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity main = host.loginAs("ann@example.com", "Secret123");
        // The click goes to the inner button view of the settings entry, not the entry itself.
        main.findViewById(R.id.settings).findViewById(R.id.button).performClick();
        Activity settings = host.next(main, 5000);

        settings.findViewById(R.id.exit).performClick();
        host.backTo(main);
        host.runUntil(main::isFinishing, 5000);

        // Robolectric only records the service stop, so onDestroy is called by hand below before
        // relaunching.
        assertEquals(UCFAppService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(UCFCloudManager.isLoggedIn());
        assertTrue(UCFCustoms.getExit(host.app));
        UCFAppService.getInstance().onDestroy();
        // The relaunch must log in again on its own, start no further screen and clear the exit
        // flag.
        Activity again = host.launch();
        assertTrue(UCFCloudManager.isLoggedIn());
        assertNull(host.startedBy(again));
        assertFalse(UCFCustoms.getExit(host.app));
    }

    @Test
    public void holdingSettingsOpensTheCommandScreenWhoseCodeSwitchesTheCloudServerAndExits() {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity main = host.loginAs("ann@example.com", "Secret123");
        View settingsButton = main.findViewById(R.id.settings).findViewById(R.id.button); // the round button's face
        // The button is held pressed through the long click and released once Command has opened.
        settingsButton.setPressed(true);
        settingsButton.performLongClick();
        Activity command = host.next(main, 15000);
        settingsButton.setPressed(false);
        assertEquals(Command.class, command.getClass());

        // The first code is rejected as not valid; after dismissing that dialog the second is
        // accepted and announces the development server.
        assertEquals(command.getString(R.string.cf_command_not_valid), confirm(command, "24111099"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(command.getString(R.string.cf_command_set_norbero_cloud_dev), confirm(command, "24111091"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming that dialog leads to the exit, checked by the server switch, the logout, the
        // finishing screen and the stopped service.
        Activity exiting = host.next(command, 10000);

        assertEquals(UCFCustoms.NORBERO_CLOUD_DOMAIN_DEV, UCFCustoms.getInstance().getCloudServer());
        assertFalse(UCFCloudManager.isLoggedIn());
        assertTrue(exiting.isFinishing());
        assertEquals(UCFAppService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    /** Types the code, confirms it and returns the message of the dialog the app shows. */
    private String confirm(Activity command, String code) {
        // Reset first so getLatestAlertDialog returns the dialog this code raised, not one left
        // from an earlier code.
        ShadowAlertDialog.reset();
        ((TextView) command.findViewById(R.id.command_edit)).setText(code);
        command.findViewById(R.id.confirm).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
