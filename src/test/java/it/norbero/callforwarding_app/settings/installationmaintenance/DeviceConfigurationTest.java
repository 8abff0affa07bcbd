/*
 * Runs the device configuration wizard end to end for two models against an IntercomDevice whose
 * config server listens on 127.0.0.1. The first model is chosen directly, and the second is
 * identified by scanning its QR code after a rejected one. Each test steps from page to page with
 * AppHost.tap and host.next, edits the values the device reported, and then reads back from the
 * config server what the wizard wrote. Installer provides the login into the maintenance menu, the
 * hotspot join, the QR scan and the return online. tearDown stops the device, when a test created
 * one, before stopping the host.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep14;
import it.norbero.callforwarding_sdk.UCFManager;
import standin.device.IntercomDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigurationTest {

    private final AppHost host = new AppHost().withCloud();
    /**
     * Null until a test creates a device, which is why tearDown checks it before calling stop.
     */
    private IntercomDevice device;

    @After
    public void tearDown() {
        if (device != null)
            device.stop();
        host.stop();
    }

    @Test
    public void cfwaDeviceIsConfiguredOverItsHotspotToTheFinalPage() throws Exception {
        // Door is the name the device reports, and the wizard's name page expects to show it
        // prefilled.
        device = new IntercomDevice("XXXX/58", "UID58", "AA:BB:CC:DD:EE:58", "Door", "1.0", AppHost.SIP_SERVER);
        // This network appears in the device's list, so the connection page selects it.
        device.configServer().addWifiNetwork("Home", "80", "WPA2");
        device.configServer().set("alarm", "ALRM_Bell");
        // The server must be started before the wizard's hotspot step contacts it. This model uses
        // 4759 with -1, while the second test passes -1 and 4760.
        device.configServer().start("127.0.0.1", 4759, -1);
        Activity menu = Installer.openMaintenance(host);

        AppHost.tap(menu, R.id.device_configuration);
        Activity models = host.next(menu, 5000);
        AppHost.tap(models, R.id.cfw_XXXX58_button);
        Activity status = host.next(models, 5000);
        AppHost.tap(status, R.id.next_button);
        Activity hotspot = host.next(status, 5000);
        // joinHotspot must run before Next, so that the app finds the device's gateway at
        // 127.0.0.1.
        Installer.joinHotspot(hotspot);
        AppHost.tap(hotspot, R.id.next_button);
        // Pages that exchange data with the device are given 15000, rather than the 5000 used for
        // plain page changes.
        Activity name = host.next(hotspot, 15000);
        EditText nameEdit = name.findViewById(R.id.devicename_edit);
        assertEquals("Door", nameEdit.getText().toString());
        nameEdit.setText("");
        AppHost.tap(name, R.id.next_button);
        // An empty name is refused with a toast and the same page stays open, so the retry below
        // taps it again.
        assertEquals(name.getString(R.string.cf_missing_devicename), ShadowToast.getTextOfLatestToast());
        nameEdit.setText("Front door");
        AppHost.tap(name, R.id.next_button);
        Activity connection = host.next(name, 5000);
        // The spinner is filled from the device's network list, and Home is preselected.
        assertEquals("Home", ((Spinner) connection.findViewById(R.id.spinner_wifi)).getSelectedItem());
        ((EditText) connection.findViewById(R.id.edit_password)).setText("wifi-pass");
        AppHost.tap(connection, R.id.next_button);
        Activity intervals = host.next(connection, 5000);
        AppHost.tap(intervals, R.id.next_button);
        Activity routing = host.next(intervals, 5000);
        AppHost.tap(routing, R.id.next_button);
        Activity video = host.next(routing, 5000);
        ((RadioButton) video.findViewById(R.id.radio_high)).setChecked(true);
        AppHost.tap(video, R.id.next_button);
        Activity alarm = host.next(video, 5000);
        // The alarm page is prefilled with the alarm value the config server was given before the
        // start.
        assertEquals("ALRM_Bell", ((EditText) alarm.findViewById(R.id.alarm_textname_edit)).getText().toString());
        ((EditText) alarm.findViewById(R.id.alarm_textname_edit)).setText("ALRM_Door");
        AppHost.tap(alarm, R.id.next_button);
        Activity send = host.next(alarm, 5000);
        AppHost.tap(send, R.id.next_button);
        // The send step writes every choice to the device before the final page appears.
        Activity done = host.next(send, 15000);

        assertEquals(CFWizardStep14.class, done.getClass());
        // The config server's stored values show what the wizard actually sent, including the
        // edited name and alarm.
        assertEquals("Front door", device.configServer().get("name"));
        assertEquals("Home", device.configServer().get("wifissid"));
        assertEquals("wifi-pass", device.configServer().get("wifipassword"));
        assertEquals("ALRM_Door", device.configServer().get("alarm"));
        AppHost.tap(done, R.id.next_button);
        // While the phone is still on the device's hotspot, the final Next shows a no-internet
        // dialog instead of leaving the wizard.
        assertEquals(done.getString(R.string.cf_content_no_internet_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // backOnline drops the network, restores it and waits for registration; only then does the
        // final Next reach Main.
        Installer.backOnline(host);
        AppHost.tap(done, R.id.next_button);
        assertEquals(Main.class, host.next(done, 5000).getClass());
    }

    @Test
    public void cfwbcDeviceScannedByQrCodeIsConfiguredOverItsHotspotToTheFinalPage() throws Exception {
        device = new IntercomDevice("1XXX/58A", "UID58A", "00:1E:E0:AA:BB:CC", "Gate", "1.0", AppHost.SIP_SERVER);
        device.configServer().addWifiNetwork("Office", "70", "WPA");
        device.configServer().start("127.0.0.1", -1, 4760);
        Activity menu = Installer.openMaintenance(host);

        AppHost.tap(menu, R.id.device_configuration);
        Activity models = host.next(menu, 5000);
        AppHost.tap(models, R.id.cfw_1XXX58A_button);
        Activity qr = host.next(models, 5000);
        AppHost.tap(qr, R.id.scan_button);
        // This payload is rejected with the invalid QR code dialog, which must be dismissed before
        // the scan button works again.
        Installer.scan(host, qr, "{\"d\":1,\"m\":\"1XXX/58A\"}");
        assertEquals(qr.getString(R.string.wizard_error_qrcode_not_valid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.tap(qr, R.id.scan_button);
        Installer.scan(host, qr, "#001EE0AABBCC#");
        // The accepted code leads to the status page, with a wider limit for the lookup that
        // follows the scan.
        Activity status = host.next(qr, 10000);
        AppHost.tap(status, R.id.next_button);
        Activity hotspot = host.next(status, 5000);
        Installer.joinHotspot(hotspot);
        AppHost.tap(hotspot, R.id.next_button);
        Activity name = host.next(hotspot, 15000);
        // This test keeps the prefilled name and taps Next unchanged.
        assertEquals("Gate", ((EditText) name.findViewById(R.id.devicename_edit)).getText().toString());
        AppHost.tap(name, R.id.next_button);
        Activity connection = host.next(name, 5000);
        // advanced, wired, then Wi-Fi again: the network list is back and can be chosen
        connection.findViewById(R.id.cb_advanced).performClick();
        connection.findViewById(R.id.radio_wired).performClick();
        connection.findViewById(R.id.radio_wifi).performClick();
        // Switching back from wired to Wi-Fi must enable the network spinner again.
        assertTrue(connection.findViewById(R.id.spinner_wifi).isEnabled());
        AppHost.tap(connection, R.id.next_button);
        Activity intervals = host.next(connection, 5000);
        AppHost.tap(intervals, R.id.next_button);
        Activity routing = host.next(intervals, 5000);
        ((RadioButton) routing.findViewById(R.id.radio_static_ip)).setChecked(true);
        ((EditText) routing.findViewById(R.id.edit_ip)).setText("192.168.1.50");
        ((EditText) routing.findViewById(R.id.edit_mask)).setText("255.255.255.0");
        ((EditText) routing.findViewById(R.id.edit_gateway)).setText("192.168.1.1");
        // The static IP choice, with its address, mask and gateway, is sent as dhcp false together
        // with that ip.
        AppHost.tap(routing, R.id.next_button);
        Activity video = host.next(routing, 5000);
        AppHost.tap(video, R.id.next_button);
        Activity send = host.next(video, 5000);
        AppHost.tap(send, R.id.next_button);
        Activity done = host.next(send, 15000);

        assertEquals(CFWizardStep14.class, done.getClass());
        assertEquals("Office", device.configServer().get("wifissid"));
        assertEquals("192.168.1.50", device.configServer().get("ip"));
        assertEquals("false", device.configServer().get("dhcp"));
        // The device login is the SIP username from the personal credentials the app currently
        // holds.
        assertEquals(UCFManager.getInstance().getCurrentPersonalSipCredentials().getUsername(),
                device.configServer().get("login"));
    }
}
