/*
 * Robolectric tests that drive the app's installation wizard for a 1760/16 against a simulated
 * cloud and intercom device, then check the post-installation test mode that follows.
 * configureA1760 walks the wizard to its final page, and restartedOnTheTestScreen builds on it by
 * dropping the in-memory state and relaunching the app. The host and device fields are shared by
 * every test, and tearDown stops both and restores the SDK level set in oldSdk. Assertions read
 * the UCFDeviceTestManager singleton's status, selected channel and configured flag, and the
 * latest dialog.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest.PostInstallationTest;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import standin.device.DeviceChannel;
import standin.device.IntercomDevice;

/**
 * The post-installation test of a 1760/16 (a 2Voice device, which the code offers only below
 * SDK 26: these tests run with SDK_INT 25).
 */
@RunWith(RobolectricTestRunner.class)
public class PostInstallationTestModeTest {

    private final AppHost host = new AppHost().withCloud();
    /**
     * Holds what host.sdkLevel(25) returned, so that tearDown can pass it back and later tests run
     * on that level.
     */
    private int sdk;
    /**
     * Assigned only in configureA1760, so it stays null for a test that fails before then.
     */
    private IntercomDevice device;

    @Before
    public void oldSdk() {
        sdk = host.sdkLevel(25);
    }

    @After
    public void tearDown() {
        // The null check keeps tearDown from failing when no device was created.
        if (device != null)
            device.stop();
        host.stop();
        host.sdkLevel(sdk);
    }

    @Test
    public void aConfigured1760IsSetInTestModeAndTheTestCompletedOnTheDevice() throws Exception {
        Activity done = configureA1760();
        // Two accounts for the same serial, differing only in the second argument; elements 0 and
        // 1 of each go into the DeviceChannel in that order.
        String[] deviceAccount = host.cloud.deviceSipAccount("URM1760B01", -1);
        String[] maintenanceAccount = host.cloud.deviceSipAccount("URM1760B01", 0);
        device.channel(new DeviceChannel(0, deviceAccount[0], deviceAccount[1], maintenanceAccount[0], maintenanceAccount[1]));
        // The device starts only once its channel is set, and before the app comes back online and
        // finishes the wizard.
        device.start();
        Installer.backOnline(host);
        AppHost.tap(done, R.id.next_button);
        Activity main = host.next(done, 5000);
        // The final page leads to Main, and Main leads to a further screen, which is given the
        // longer 10-second wait.
        Activity restarted = host.next(main, 10000);

        // Waiting for IDLE lets the test exchange with the device finish before the message count
        // and maintenance flag are read.
        host.runUntil(() -> UCFDeviceTestManager.getInstance().getStatus() == UCFDeviceTestManager.Status.IDLE, 10000);
        assertEquals(1, device.getMessagesReceived("leave_maintenance_mode_req").size());
        assertFalse(device.isInMaintenanceMode());
        // Channel 1's flags on the cloud side must read exactly 1 once the test is done.
        assertEquals(1, host.cloud.channelFlags("URM1760B01", 1));
        assertEquals(View.GONE, restarted.findViewById(R.id.tv_test_mode).getVisibility());
    }

    @Test
    public void afterARestartTheConfiguredDeviceIsSetOnTheChosenChannelAndTheTestCompletedFromMain() throws Exception {
        Activity test = restartedOnTheTestScreen();
        ((Spinner) test.findViewById(R.id.spn_channel_number)).setSelection(7);
        // Set is tapped after selecting spinner position 7, which the assertion below expects as
        // channel number 7.
        test.findViewById(R.id.tv_set).performClick();
        Activity main = host.next(test, 5000);

        assertEquals(7, UCFDeviceTestManager.getInstance().getSelectedChannelNumber());
        assertTrue(((TextView) main.findViewById(R.id.tv_test_mode)).getText().toString().contains("7"));
        main.findViewById(R.id.button_complete_test).performClick();
        // Confirms the completion dialog, which starts the completion toward COMPLETED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> UCFDeviceTestManager.getInstance().getStatus() == UCFDeviceTestManager.Status.COMPLETED, 5000);
        // After completion a second dialog, with the share question as its message, replaces the
        // confirmation.
        host.runUntil(() -> main.getString(R.string.settings_post_installation_test_question_share).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000);
        // Declining to share still returns the manager to IDLE and clears the configured device.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.runUntil(() -> UCFDeviceTestManager.getInstance().getStatus() == UCFDeviceTestManager.Status.IDLE, 5000);
        assertFalse(UCFDeviceTestManager.getInstance().isDeviceConfigured());
    }

    @Test
    public void afterARestartTheTestCanBeCancelledInsteadOfSet() throws Exception {
        Activity test = restartedOnTheTestScreen();
        test.findViewById(R.id.tv_cancel).performClick();
        // Cancelling asks for confirmation, and only the positive button ends the test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity main = host.next(test, 5000);

        assertFalse(UCFDeviceTestManager.getInstance().isDeviceConfigured());
        assertEquals(View.GONE, main.findViewById(R.id.tv_test_mode).getVisibility());
        // Main reached this way must report no starter through host.startedBy.
        assertEquals(null, host.startedBy(main));

        // back from Main, the test screen is still there, and Set has no configured device to test
        host.backTo(test);
        test.findViewById(R.id.tv_set).performClick();
        // With no configured device, tapping Set leaves the status at IDLE.
        assertEquals(UCFDeviceTestManager.Status.IDLE, UCFDeviceTestManager.getInstance().getStatus());
    }

    /** The wizard configures a 1760/16, and the app's process ends before Main is back; from the start again, Main opens the test screen. */
    private Activity restartedOnTheTestScreen() throws Exception {
        configureA1760();
        // The relaunch below only shows the test screen if the manager still reports a configured
        // device.
        assertTrue(UCFDeviceTestManager.getInstance().isDeviceConfigured());
        // the device being configured was only in memory, and so were the service starts still pending
        UCFAppService.getInstance().onDestroy();
        // The static field is cleared by reflection so the relaunched app cannot reuse the device
        // being configured.
        ReflectionHelpers.setStaticField(InstallationMaintenance.class, "device", null);
        while (shadowOf(host.app).getNextStartedService() != null) ;
        Activity test = host.next(host.launch(), 10000);
        assertEquals(PostInstallationTest.class, test.getClass());
        // On this path the test screen offers Cancel, which the cancellation test depends on.
        assertEquals(View.VISIBLE, test.findViewById(R.id.tv_cancel).getVisibility());
        return test;
    }

    /** From the start, an installer configures a 1760/16 to the wizard's final page, which is returned. */
    private Activity configureA1760() throws Exception {
        // Serial, model and MAC here match the IntercomDevice below and the fields of the scanned
        // QR code, so the wizard finds the same device on both sides.
        host.cloud.addDevice("URM1760B01", "1760/16", "001EE0AABB16", "Factory", 1);
        host.cloud.setInstallationName("URM1760B01", "Villa Rosa");
        device = new IntercomDevice("1760/16", "URM1760B01", "00:1E:E0:AA:BB:16", "Door", "1.0", AppHost.SIP_SERVER);
        device.configServer().addWifiNetwork("Home", "80", "WPA2");
        device.configServer().start("127.0.0.1", -1, 4760);
        Activity menu = Installer.openMaintenance(host);

        AppHost.tap(menu, R.id.device_configuration);
        Activity models = host.next(menu, 5000);
        assertEquals(View.VISIBLE, models.findViewById(R.id.cfw_1760_15_16_18_19_button).getVisibility());
        AppHost.tap(models, R.id.cfw_1760_15_16_18_19_button);
        // Choosing the model opens a dialog that must be confirmed before the first information
        // page appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity info1 = host.next(models, 5000);
        AppHost.tap(info1, R.id.next_button);
        Activity info2 = host.next(info1, 5000);
        AppHost.tap(info2, R.id.next_button);
        Activity info3 = host.next(info2, 5000);
        AppHost.tap(info3, R.id.next_button);
        Activity qr = host.next(info3, 5000);
        AppHost.tap(qr, R.id.scan_button);
        // The QR payload repeats model 1760/16, serial URM1760B01 and MAC 001EE0AABB16 from the
        // cloud entry.
        Installer.scan(host, qr, "{\"d\":5,\"m\":\"1760/16\",\"u\":\"URM1760B01\",\"M\":\"001EE0AABB16\",\"ch\":1,\"lpe\":true}");
        // Scanning and joining the hotspot involve the device's configuration server, hence the
        // 15-second waits.
        Activity hotspot = host.next(qr, 15000);
        Installer.joinHotspot(hotspot);
        AppHost.tap(hotspot, R.id.next_button);
        Activity connection = host.next(hotspot, 15000);
        AppHost.tap(connection, R.id.next_button);
        Activity intervals = host.next(connection, 5000);
        AppHost.tap(intervals, R.id.next_button);
        Activity routing = host.next(intervals, 5000);
        AppHost.tap(routing, R.id.next_button);
        Activity send = host.next(routing, 5000);
        AppHost.tap(send, R.id.next_button);
        // Sending the configuration leads to the final page, which is returned without being
        // tapped so callers choose the next step.
        return host.next(send, 15000);
    }
}
