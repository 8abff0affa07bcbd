/*
 * Drives the QR-code scan page of the device configuration wizard. The scan button opens the
 * scanner, and onActivityResult sorts the scanned code by its purpose. Only a local-configuration
 * code goes on to SIP account creation on the device held by InstallationMaintenance. Creation
 * runs asynchronously through ICloudDeviceActionListener: success opens the next wizard page,
 * while failures either retry on a timer or end in an error dialog. Static flags and the retry
 * counter record which dialog is up and how far retrying got, so a recreated instance can reopen
 * the dialog or resume creation in onCreate.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;

public class CFWizardStep2 extends CDeviceConfigurationWizardBase {

    /**
     * Set by showMessageDialog and cleared only by that dialog's OK button. It is static so that a
     * recreated instance can reopen the dialog in onCreate.
     */
    public static boolean showingMessageDialog = false;
    /**
     * Set by showProgressDialog and cleared by hideProgressDialog. If it is still true when
     * onCreate runs, account creation is started again.
     */
    public static boolean showingProgressDialog = false;

    public enum EDeviceAccountCreationError {
        NO_ERROR,
        ERROR_QRCODE_NOT_VALID,
        ERROR_QRCODE_FOR_INSTALLER,
        ERROR_QRCODE_FOR_ACTIVATION,
        ERROR_DEVICE_NOT_FOUND,
        ERROR_PERMISSION_DENIED,
        ERROR_ACCOUNT_CREATION_FAILED
        }

    /**
     * Selects the text shown by showMessageDialog. It is reset to NO_ERROR each time the scan
     * button is pressed.
     */
    private static EDeviceAccountCreationError deviceAccountCreationError = EDeviceAccountCreationError.NO_ERROR;
    /**
     * Counts the failures so far in the current creation round and is reset on success and when
     * retries run out. Being static, the count carries over a recreation of the activity.
     */
    private static int accountCreationRetryCounter = 0;

    /**
     * Number of retries allowed after a failed creation: none for CFW_1083_83, otherwise five, so
     * up to six attempts in all. The value is read from InstallationMaintenance.deviceType when
     * the instance is built.
     */
    private final int accountCreationRetryCount = InstallationMaintenance.deviceType == EDeviceType.CFW_1083_83 ? 0 : 5;
    /**
     * Delay in milliseconds between a failure and the next attempt. The retry log prints counter
     * times this divided by 1000, so the third retry logs 3*2000/1000 = 6 s.
     */
    private final int deviceAccountCreationInterval = 2000;
    /**
     * Filled when the creation listener's onActionRequested bundle carries the name, and it may
     * stay null. It is forwarded only when the next page is enter_device_installation_name.
     */
    private String deviceInstallationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step2);

        setPageInfo(EDviceConfigurationStep.scan_qr_code, this.getClass().getName());

        init();

        // With no device yet, the generic scan text is shown; otherwise the device supplies its
        // own QR page message.
        if(InstallationMaintenance.getDevice() == null)
            ((TextView)findViewById(R.id.content)).setText(getString(R.string.cf_content_step2));
        else
            ((TextView)findViewById(R.id.content)).setText(UCFDeviceManager.getQrCodePageMessage(this, InstallationMaintenance.getDevice()));

        // Restores state left by a previous instance, where an open error dialog takes precedence
        // over an unfinished account creation.
        if(showingMessageDialog)
            showMessageDialog();
        else if (showingProgressDialog) {
            // Creation is posted 100 ms later, so the progress dialog shown just below is already
            // up when it starts.
            new Handler().postDelayed(() -> {
                Log.d("Creating device account after ", (accountCreationRetryCounter * deviceAccountCreationInterval/1000), "s");
                createDeviceSipAccounts(null);
            }, 100);
            showProgressDialog();
        }
    }


    private void init() {
        // Clears the previous error before opening the scanner. Request code 600 routes the scan
        // result back through onActivityResult.
        findViewById(R.id.scan_button).setOnClickListener(view -> {
            deviceAccountCreationError = EDeviceAccountCreationError.NO_ERROR;
            Intent qrCodeScanner = new Intent(this, UCFQRCodeScannerActivity.class);
            startActivityForResult(qrCodeScanner, 600);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAppUpdate();
    }

    /**
     * A null argument falls back to the device in InstallationMaintenance, and with no device at
     * all the flow reports an invalid QR code. The listener maps every outcome to one of the
     * handlers below.
     */
    private void createDeviceSipAccounts(UCFDevice device) {

        if(device == null) device = InstallationMaintenance.getDevice();

        if(device != null) {
            InstallationMaintenance.getDevice().createSipAccounts(this, device.getScannedQRCode(), new ICloudDeviceActionListener() {
                @Override
                public void onActionRequested(Bundle bundle) {
                    if (bundle != null && bundle.containsKey("device_installation_name")) {
                        deviceInstallationName = bundle.getString("device_installation_name");
                    }
                }

                @Override
                public void onActionComplete(int reqId) {
                    onSipAccountsCreationCompleted();
                }

                @Override
                public void onActionFailed(int result) {
                    switch (result) {
                        case 22: // Device not found
                            onDeviceNotFound();
                            break;
                        case 1014: // QR Code not valid
                            onQRCodeNotValid();
                            break;

                        // Any other failure code counts as a creation failure and goes through the
                        // retry logic.
                        default:
                            onSipAccountCreationFailed();
                    }
                }

                @Override
                public void onPermissionDenied() {
                    CFWizardStep2.this.onPermissionDenied();
                }
            });
        } else onQRCodeNotValid();
    }

    /**
     * Resets the retry count so a later scan starts fresh, then opens the page for the next step
     * returned by the device.
     */
    void onSipAccountsCreationCompleted() {
        hideProgressDialog();
        accountCreationRetryCounter = 0;

        Intent intent = new Intent();

        try {
            // Only the installation-name page receives the name captured in onActionRequested;
            // CFWizardStep3 fills its edit field from this extra.
            if(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null) == EDviceConfigurationStep.enter_device_installation_name){
                Bundle b = new Bundle();
                b.putString("device_installation_name", deviceInstallationName);
                intent.putExtras(b);
            }

            // getClassNameByStep maps the step to an activity class name. Request code 669 lets
            // onActivityResult finish this page when that page returns RESULT_OK. If the class
            // cannot be loaded, the stack trace is printed and the wizard stays on this page.
            intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
            startActivityForResult(intent, 669);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This handler and the next four each record their own error, close the progress dialog and
     * show the matching message; they differ only in the error stored.
     */
    void onQRCodeNotValid() {
        Log.d("Scanned QR code is not valid");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_QRCODE_NOT_VALID;
        hideProgressDialog();
        showMessageDialog();
    }

    void onQRCodeForInstaller() {
        Log.d("Scanned QR code is for installer");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_QRCODE_FOR_INSTALLER;
        hideProgressDialog();
        showMessageDialog();
    }

    void onQRCodeForActivation() {
        Log.d("Scanned QR code is for activation");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_QRCODE_FOR_ACTIVATION;
        hideProgressDialog();
        showMessageDialog();
    }

    void onDeviceNotFound() {
        Log.d("Device creation failed: not found!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_DEVICE_NOT_FOUND;
        hideProgressDialog();
        showMessageDialog();
    }

    void onPermissionDenied() {
        Log.d("Device creation failed: permission denied!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_PERMISSION_DENIED;
        hideProgressDialog();
        showMessageDialog();
    }

    void onSipAccountCreationFailed() {
        Log.d("Device SIP account creation failed!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_ACCOUNT_CREATION_FAILED;

        // The pre-increment counts this failure. With a limit of 5, failures 1 to 5 each schedule
        // another attempt and the sixth shows the dialog; with a limit of 0, the first failure
        // does. The progress dialog stays up during retries.
        if (++accountCreationRetryCounter <= accountCreationRetryCount) {
            new Handler().postDelayed(() -> {
                Log.d("Creating device account after ", (accountCreationRetryCounter * deviceAccountCreationInterval/1000), "s");
                createDeviceSipAccounts(null);
            }, deviceAccountCreationInterval);
        }
        else {
            accountCreationRetryCounter = 0;
            hideProgressDialog();
            showMessageDialog();
        }
    }

    /**
     * The message is chosen from deviceAccountCreationError. Because setCancelable(false) is set,
     * OK is the only way to close the dialog and clear showingMessageDialog.
     */
    private void showMessageDialog () {

        showingMessageDialog = true;

        AlertDialog.Builder tmpBuilder = new AlertDialog.Builder(this);
        if (deviceAccountCreationError == EDeviceAccountCreationError.ERROR_ACCOUNT_CREATION_FAILED) tmpBuilder.setMessage(R.string.wizard_error_server_not_reachable);
        else if(deviceAccountCreationError == EDeviceAccountCreationError.ERROR_QRCODE_NOT_VALID) tmpBuilder.setMessage(R.string.wizard_error_qrcode_not_valid);
        else if(deviceAccountCreationError == EDeviceAccountCreationError.ERROR_QRCODE_FOR_INSTALLER) tmpBuilder.setMessage(R.string.cf_error_config_device_not_config);
        else if(deviceAccountCreationError == EDeviceAccountCreationError.ERROR_QRCODE_FOR_ACTIVATION) tmpBuilder.setMessage(R.string.cf_error_config_device_for_association);

        else if(deviceAccountCreationError == EDeviceAccountCreationError.ERROR_DEVICE_NOT_FOUND) {
            // Device-not-found builds its text from two strings, giving the form "<error>
            // (<error_001>)".
            tmpBuilder.setMessage(getResources().getString(R.string.error) + " (" + getResources().getString(R.string.error_001) + ")");
        }
        else if(deviceAccountCreationError == EDeviceAccountCreationError.ERROR_PERMISSION_DENIED) tmpBuilder.setMessage(R.string.wizard_error_device_permission_denied);
        tmpBuilder.setTitle(R.string.error);
        tmpBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            showingMessageDialog = false;
        });
        tmpBuilder.setCancelable(false);
        tmpBuilder.create().show();

    }


    /**
     * Kept between calls so that showing it again while it is visible does nothing.
     */
    private ProgressDialog pd;

    private void showProgressDialog() {

        showingProgressDialog = true;

        if (pd == null) {
            pd = new ProgressDialog(this);
        }
        // An already visible dialog is left as is; only the flag above has been raised.
        if (pd.isShowing()) return;
        pd.setMessage(getString(R.string.cf_loading));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        // A failed show is logged and swallowed. The flag stays true, so a recreated instance
        // still resumes creation.
        try {
            pd.show();
        } catch (RuntimeException e) {
            Log.d("Unable to show the progress dialog!");
        }
    }

    private void hideProgressDialog() {

        showingProgressDialog = false;

        if (pd != null) {
            pd.dismiss();
        }
        // Dropping the reference makes the next showProgressDialog build a fresh dialog on the
        // current activity.
        pd = null;
    }


    /**
     * Entry point for a local-configuration code: it shows progress now and starts creation with
     * the stored device 100 ms later.
     */
    protected void startDelayedCreationSipAccount() {
        new Handler().postDelayed(() -> {
            Log.d("Creating device account");
            createDeviceSipAccounts(null);
        }, 100);
        showProgressDialog();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 600 is the scanner request set in init; any other request code comes from a later page.
        if(requestCode == 600) {
            if(resultCode == Activity.RESULT_OK) {
                String result = intent.getStringExtra("SCAN_RESULT");

                // With no device yet, one is built from the scanned text, and the result may be
                // null. With an existing device, the code is attached to it, and an unknown device
                // type ends the flow here.
                if(InstallationMaintenance.getDevice() == null) {
                    InstallationMaintenance.setDevice(UCFDeviceManager.convertToDevice(result));
                }
                else if(InstallationMaintenance.setScannedQRCode(result) == UCFDevice.UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE) {
                    onQRCodeNotValid();
                    return;
                }

                // Routes on what the QR code is for. Only local configuration proceeds to account
                // creation; installer, activation and unrecognised codes each end in an error
                // dialog.
                if(InstallationMaintenance.getDevice() == null) {
                    onQRCodeNotValid();
                } else if (InstallationMaintenance.getDevice().getUCFQRCode().isForLocalConfiguration()) {
                    startDelayedCreationSipAccount();
                } else if (InstallationMaintenance.getDevice().getUCFQRCode().isForLocalCompleteConfiguration() ||
                                InstallationMaintenance.getDevice().getUCFQRCode().isForRemoteConfiguration()) {
                    onQRCodeForInstaller();
                } else if (InstallationMaintenance.getDevice().getUCFQRCode().isForServiceCreationAndActivation()) {
                    onQRCodeForActivation();
                } else {
                    // Unknown QR code type
                    onQRCodeNotValid();
                }

            }
        } else if(resultCode == Activity.RESULT_OK) {
            // A later page finished with RESULT_OK, so this page passes RESULT_OK up and closes,
            // unwinding the wizard.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
