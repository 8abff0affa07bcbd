/*
 * Entry screen for firmware upgrades: one button per supported device model, each visible only if
 * that model reports extended configuration enabled. A tap stores a fresh device instance in the
 * UCFDeviceFwUpgradeManager singleton and opens FirmwareUpgradeScan. On creation, a running
 * upgrade sends the user straight to FirmwareUpgradeExecution. A manager that is activated but not
 * running is reset so a new choice starts clean.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1083_83;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_16;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;

public class FirmwareUpgrade extends UCFGenericActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.firmware_upgrade);

        findViewById(R.id.cfw_108383_button).setOnClickListener((v) -> ScanForDevice(new UCFDevice1083_83()));
        findViewById(R.id.cfw_176016_button).setOnClickListener((v) -> ScanForDevice(new UCFDevice1760_16()));

        findViewById(R.id.cfw_108383_button).setVisibility(new UCFDevice1083_83().extendedConfigurationEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.cfw_176016_button).setVisibility(new UCFDevice1760_16().extendedConfigurationEnabled() ? View.VISIBLE : View.GONE);

        // isRunning is checked before isActivated, so a running upgrade is never reset here. This
        // screen finishes so that going back skips it.
        if (UCFDeviceFwUpgradeManager.getInstance().isRunning()) {
            Intent intent = new Intent();
            intent.setClass(FirmwareUpgrade.this, FirmwareUpgradeExecution.class);
            startActivityForResult(intent, 668);
            finish();
        } else if (UCFDeviceFwUpgradeManager.getInstance().isActivated()) {
            UCFDeviceFwUpgradeManager.getInstance().reset();
        }
    }

    protected void ScanForDevice(UCFDevice device) {

        // The chosen model is stored in the shared manager before FirmwareUpgradeScan is started,
        // so the manager already holds it when that screen opens.
        UCFDeviceFwUpgradeManager.getInstance().setDevice(device);
        Intent intent = new Intent();
        intent.setClass(FirmwareUpgrade.this, FirmwareUpgradeScan.class);
        startActivityForResult(intent, 668);
    }
}
