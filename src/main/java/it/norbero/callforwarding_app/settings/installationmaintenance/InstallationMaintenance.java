/*
 * Shows the installation and maintenance menu, which has four entries: device configuration,
 * device replacement, post-installation test and firmware upgrade. It also holds the currently
 * selected device as static state. onResume enables entries based on the test and firmware-upgrade
 * managers. It shows or hides three entries depending on whether extended configuration is
 * enabled, and resets an upgrade manager that is activated but not running. The static device and
 * deviceType are changed only by methods that lock lockDevice. A child that returns OK or
 * FIRST_USER makes this screen finish with OK too.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep1;
import it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement.DeviceReplacement;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgrade;
import it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest.PostInstallationTest;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1083_83;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_16;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class InstallationMaintenance extends UCFGenericActivity implements View.OnClickListener {

    public static String CF_ACTIVTY_PREFIX;

    /**
     * This default applies only until setDevice runs; setDevice(null) sets UNDEFINED, not this
     * value.
     */
    public static EDeviceType deviceType = EDeviceType.CFW_XXXX_58;

    /**
     * Writes go through lockDevice; getDevice reads the field directly.
     */
    private static UCFDevice device = null;

    /**
     * Static, so the setDevice and setScannedQRCode methods share one monitor across all
     * instances.
     */
    static final Object lockDevice = new Object();



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.installation_maintenance);

        findViewById(R.id.device_configuration).setOnClickListener(this);
        findViewById(R.id.device_replacement).setOnClickListener(this);
        findViewById(R.id.post_installation_test).setOnClickListener(this);
        findViewById(R.id.firmware_upgrade).setOnClickListener(this);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Configuration and replacement are disabled while a test is activated or an upgrade is
        // running.
        View v = findViewById(R.id.device_configuration);

        v.setEnabled(!UCFDeviceTestManager.getInstance().isActivated() && !UCFDeviceFwUpgradeManager.getInstance().isRunning());

        v = findViewById(R.id.device_replacement);

        v.setEnabled(!UCFDeviceTestManager.getInstance().isActivated() && !UCFDeviceFwUpgradeManager.getInstance().isRunning());

        v = findViewById(R.id.post_installation_test);

        // Unlike the two entries above, the post-installation test depends only on whether an
        // upgrade is running.
        v.setEnabled( !UCFDeviceFwUpgradeManager.getInstance().isRunning());

        // Firmware upgrade's enabled state is updated only when extended configuration is on;
        // otherwise the entry is hidden and its enabled state is left as it was.
        if (updateExtendedConfigControlVisibility()) {

            v = findViewById(R.id.firmware_upgrade);
            v.setEnabled(!UCFDeviceTestManager.getInstance().isActivated());
        }

        // Example: activated true and running false leads to reset(). With running true, the
        // manager is left alone, and with activated false nothing happens.
        if (UCFDeviceFwUpgradeManager.getInstance().isActivated() && !UCFDeviceFwUpgradeManager.getInstance().isRunning()) {

            UCFDeviceFwUpgradeManager.getInstance().reset();
        }
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();

        switch (v.getId()) {
            case R.id.device_configuration:
                i.setClass(this, CFWizardStep1.class);
                break;

            case R.id.device_replacement:
                i.setClass(this, DeviceReplacement.class);
                break;

            case R.id.post_installation_test:
                // The button stays enabled, and the check happens on click. An unconfigured device
                // gets a warning, and the method returns without starting an activity.
                if (!UCFDeviceTestManager.getInstance().isDeviceConfigured()) {

                    displayMessage(R.string.warning, R.string.settings_post_installation_test_not_available);
                    return;

                }
                i.setClass(this, PostInstallationTest.class);
                break;

            case R.id.firmware_upgrade:
                i.setClass(this, FirmwareUpgrade.class);
                break;
        }

        startActivityForResult(i, 668);
    }

    /**
     * Creates throwaway device objects only to ask whether extended configuration is enabled. If
     * either one says yes, three entries are shown and the method returns true; otherwise they are
     * hidden and it returns false. It runs on every onResume.
     */
    private boolean updateExtendedConfigControlVisibility() {

        boolean ret = false;

        if(!(new UCFDevice1083_83().extendedConfigurationEnabled() ||
                new UCFDevice1760_16().extendedConfigurationEnabled()))
        {

            findViewById(R.id.firmware_upgrade).setVisibility(View.GONE);

            findViewById(R.id.post_installation_test).setVisibility(View.GONE);

            findViewById(R.id.device_replacement).setVisibility(View.GONE);
        }
        else
        {

            findViewById(R.id.firmware_upgrade).setVisibility(View.VISIBLE);

            findViewById(R.id.post_installation_test).setVisibility(View.VISIBLE);

            findViewById(R.id.device_replacement).setVisibility(View.VISIBLE);

            ret = true;
        }

        return ret;
    }

    private void displayMessage(final int title, final int message) {

        // The positive button has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(this)

                .setMessage(message)
                .setTitle(getString(title))
                .setCancelable(false)

                .setPositiveButton(R.string.button_ok, null)

                .create()
                .show();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // This matches Settings, so a child's OK or FIRST_USER closes this screen and then
        // Settings as well.
        if (resultCode == RESULT_FIRST_USER || resultCode == RESULT_OK) {

            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * deviceType is updated together with device under the same lock; a null device gives
     * UNDEFINED.
     */
    public static void setDevice(UCFDevice device) {
        synchronized (lockDevice)
        {
            InstallationMaintenance.device = device;
            InstallationMaintenance.deviceType = (device != null) ? device.getDeviceType() : EDeviceType.UNDEFINED;
        }
    }

    /**
     * With no device set, this returns ERROR_UNKNOWN_DEVICE_TYPE and leaves deviceType untouched.
     * Otherwise deviceType is re-read after the scan, so the static matches whatever type the
     * device reports afterwards.
     */
    public static UCFDevice.UCFDeviceRetValue setScannedQRCode(String qrCode) {
        synchronized (lockDevice)
        {
            UCFDevice.UCFDeviceRetValue ret = UCFDevice.UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE;
            if (device != null) {
                ret = device.setScannedQRCode(qrCode);
                InstallationMaintenance.deviceType = device.getDeviceType();
            }
            return ret;
        }
    }

    /**
     * The nested setDevice call locks lockDevice again. Java monitors are reentrant, so this does
     * not deadlock. The device returned is the one just stored, or null if convertToDevice gave
     * null.
     */
    public static UCFDevice setDevice(final EDeviceType deviceType) {
        synchronized (lockDevice)
        {
            setDevice(UCFDevice.convertToDevice(deviceType));
            return device;
        }
    }

    /**
     * Returns the static field without taking lockDevice.
     */
    public static UCFDevice getDevice() {
        return device;
    }

}
