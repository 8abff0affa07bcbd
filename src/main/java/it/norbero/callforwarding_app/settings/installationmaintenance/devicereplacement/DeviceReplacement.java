/*
 * Lets the user pick a broken device by scanning its QR code, then confirms through the cloud that
 * the device may be replaced before moving on to the second step. The scan button calls the
 * inherited scanQRCode, which leads to onQRCodeScanned, then parseScannedQRCode, then an
 * asynchronous getDeviceStatusByQRCode call. That call's listener either starts
 * DeviceReplacementFinalization with the broken device UID under "broken_device_uid", or shows an
 * alert. Both displayError overloads build the same alert with an OK button that only closes it;
 * one takes a string resource and the other a ready-made string.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class DeviceReplacement extends UCFQRCodeScanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_replacement);

        findViewById(R.id.scan_button).setOnClickListener((v) -> scanQRCode());
    }

    @Override
    protected void onQRCodeScanned() {

        super.onQRCodeScanned();

        Log.d("[DeviceReplacement] Scanned QR code ", scannedQRCode);

        parseScannedQRCode();
    }

    void parseScannedQRCode() {

        final UCFDevice device = UCFDeviceManager.convertToDevice(scannedQRCode);
        // A null device skips this check, fails the next one and gets the same invalid-QR alert. A
        // parsed device without extended configuration is turned away here.
        if (device != null && !device.extendedConfigurationEnabled()) {
            displayError(R.string.wizard_error_qrcode_not_valid);
            return;
        }

        // Only devices whose status is managed by the cloud type or LOCAL reach the server. Any
        // other management type, or a QR code that did not parse, falls to the final else.
        if (device != null && (device.deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD ||
                device.deviceStatusManagementType() == UCFDevice.EManagementType.LOCAL)) {

            // The progress dialog stays up while the request is pending. The callback dismisses it
            // first, on every result.
            UCFProgressDialog.getInstance().show(this);

            UCFCloudManager.getInstance(this).getDeviceStatusByQRCode(device.getDeviceType(), device.getScannedQRCode(), new ICloudManagerListener() {

                @Override
                public void onGetDeviceStatusResult(int errorCode, EDeviceStatus deviceStatus, String installerFirstName, boolean deviceHasOwner) {

                    Log.d("[DeviceReplacement] Get device status result ", errorCode);

                    UCFProgressDialog.getInstance().dismiss();

                    if (errorCode == 0) {

                        // Locally managed devices skip the status requirement. Cloud-managed ones
                        // must report MAINTENANCE, or they get the not-in-maintenance alert.
                        if (deviceStatus == EDeviceStatus.MAINTENANCE || device.deviceStatusManagementType() == UCFDevice.EManagementType.LOCAL) {

                            // The broken device must have an owner, or the flow stops with an
                            // error.
                            if (deviceHasOwner) {

                                Bundle bundle = new Bundle();
                                // This key must match the one DeviceReplacementFinalization reads
                                // in onCreate. Otherwise that screen's brokenDeviceUID stays null.
                                bundle.putString("broken_device_uid", device.getDeviceUID());
                                Intent intent = new Intent();
                                intent.setClass(DeviceReplacement.this, DeviceReplacementFinalization.class);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 668);
                            }
                            else
                                displayError(R.string.dg_error_device_has_no_owner);
                        }
                        else
                            displayError(R.string.dg_error_device_not_in_maintenance);

                    } else if (errorCode == 22) {
                        // The message is composed as the generic error text followed by the
                        // specific text in parentheses. For that reason the String overload of
                        // displayError is used here.
                        displayError(getResources().getString(R.string.error) + " (" + getResources().getString(R.string.error_001) + ")");
                    }
                    else if (errorCode == 1014) {
                        displayError(R.string.wizard_error_qrcode_not_valid);
                    }
                    else
                        displayError(R.string.wizard_error_server_not_reachable);
                }
            });
        }
        else
            displayError(R.string.wizard_error_qrcode_not_valid);
    }

    /**
     * Shows an error alert whose message is a string resource id. The null positive-button
     * listener means OK only dismisses the alert.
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
     * Same as the resource overload, but for messages already assembled at runtime.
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
