/*
 * Second step of device replacement: receives the broken device UID and scans the replacement
 * device. It checks with the cloud that the new device can take the broken one's place, then asks
 * the cloud to swap them. brokenDeviceUID comes from the launching intent in onCreate, and
 * newDeviceUID is set on each valid scan. replaceDevice uses both, so it only runs after a
 * successful status check. On the success path the progress dialog is not dismissed after the
 * status check; replaceDevice shows it again and its own callback dismisses it.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class DeviceReplacementFinalization extends UCFQRCodeScanActivity {

    /**
     * Read once from the intent extras. It stays null if the screen was opened without extras, and
     * is passed unchanged to replaceDevice.
     */
    private String brokenDeviceUID;
    /**
     * Overwritten on every valid scan, before the status check, so it always holds the most
     * recently scanned valid device.
     */
    private String newDeviceUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_replacement_finalization);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            brokenDeviceUID = extras.getString("broken_device_uid");
        }

        findViewById(R.id.scan_button).setOnClickListener((v) -> scanQRCode());
    }

    @Override
    protected void onQRCodeScanned() {

        super.onQRCodeScanned();

        Log.d("[DeviceReplacementFinalization] Scanned QR code ", scannedQRCode);

        parseScannedQRCode();
    }

    void parseScannedQRCode() {

        final UCFDevice device = UCFDeviceManager.convertToDevice(scannedQRCode);
        // Unlike the first step, this only requires isValid. It does not check extended
        // configuration or management type.
        if (device != null && device.isValid()) {

            newDeviceUID = device.getDeviceUID();

            UCFProgressDialog.getInstance().show(this);

            UCFCloudManager.getInstance(this).getDeviceStatusByQRCode(device.getDeviceType(), device.getScannedQRCode(), new ICloudManagerListener() {

                @Override
                public void onGetDeviceStatusResult(int errorCode, EDeviceStatus deviceStatus, String installerFirstName, boolean deviceHasOwner) {

                    Log.d("[DeviceReplacementFinalization] Get device status result ", errorCode);

                    // On success the progress dialog is left open. Every failure branch below
                    // dismisses it before showing its alert.
                    if (errorCode == 0) {

                        // The new device must report WORKING unless it is locally managed, in
                        // which case the reported status is ignored.
                        if (deviceStatus == EDeviceStatus.WORKING || device.deviceStatusManagementType() == UCFDevice.EManagementType.LOCAL) {

                            // The replacement must not already belong to someone. An owned device
                            // gets the owned-by-another-user alert.
                            if (!deviceHasOwner) {

                                // The replace call is posted to the main looper, so replaceDevice,
                                // which shows dialogs, runs on the UI thread whatever thread
                                // delivers this callback. It runs 100 ms later.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> replaceDevice(), 100);
                            }
                            else {
                                UCFProgressDialog.getInstance().dismiss();
                                displayError(R.string.dg_error_device_owned_by_another_user);
                            }
                        }
                        else {
                            UCFProgressDialog.getInstance().dismiss();
                            // FACTORY has its own message. Every other status that is not WORKING
                            // is reported as being in maintenance.
                            if (deviceStatus == EDeviceStatus.FACTORY)
                                displayError(R.string.dg_error_device_in_factory);
                            else
                                displayError(R.string.dg_error_device_in_maintenance);
                        }

                    } else {

                        UCFProgressDialog.getInstance().dismiss();

                        // Error codes map the same way as in the first step: 22 and 1014 have
                        // their own messages, and any other nonzero code is shown as server not
                        // reachable.
                        if (errorCode == 22) {
                            displayError(getResources().getString(R.string.error) + " (" + getResources().getString(R.string.error_001) + ")");
                        } else if (errorCode == 1014) {
                            displayError(R.string.wizard_error_qrcode_not_valid);
                        } else
                            displayError(R.string.wizard_error_server_not_reachable);
                    }
                }
            });
        }
        else
            displayError(R.string.wizard_error_qrcode_not_valid);

    }

    void replaceDevice() {

        UCFProgressDialog.getInstance().show(this);

        // Pairs the UID handed over by the first step with the UID from the latest valid scan
        // here.
        UCFCloudManager.getInstance(this).replaceDevice(brokenDeviceUID, newDeviceUID, new ICloudManagerListener() {

            @Override
            public void onReplaceDeviceResult(int errorCode) {

                Log.d("[DeviceReplacementFinalization] Replace device result ", errorCode);

                UCFProgressDialog.getInstance().dismiss();

                if (errorCode == 0) {

                    Toast.makeText(getApplicationContext(), getString(R.string.to_operation_succeeded), Toast.LENGTH_LONG).show();
                    // Starting an activity from the application context needs
                    // FLAG_ACTIVITY_NEW_TASK. This screen is not finished, so it stays in its
                    // task.
                    Intent intent = new Intent(getApplicationContext(), Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else
                    displayError(R.string.wizard_error_server_not_reachable);
            }
        });
    }

    /**
     * Shows an error alert for a string resource id. OK only dismisses it.
     */
    private void displayError(int msg) {

        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

    /**
     * String overload, used for the composite error message.
     */
    private void displayError(String msg) {

        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

}
