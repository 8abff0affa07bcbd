/*
 * Collects the installation name for the configured device. The field is prefilled from the name
 * passed by the QR scan page, and the Next button checks the entry locally before sending it to
 * the cloud under the UID held by UCFDeviceTestManager. Only a zero result stores the name in
 * UCFDeviceTestManager and in the current device, then opens the next wizard page. Any other
 * result shows a server-unreachable error and leaves the user on this page. A RESULT_OK from later
 * pages closes this one with RESULT_OK.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class CFWizardStep3 extends CDeviceConfigurationWizardBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step3);

        setPageInfo(EDviceConfigurationStep.enter_device_installation_name, this.getClass().getName());

        // The extra is present only when the scan page opened this one and captured a name;
        // otherwise the field keeps its layout content.
        Bundle b = getIntent().getExtras();
        if(b != null) {
            String deviceInstallationName = b.getString("device_installation_name");
            if (deviceInstallationName != null) {
                EditText deviceInstallationNameEditText = ((EditText) findViewById(R.id.deviceinstallationname_edit));
                deviceInstallationNameEditText.setText(deviceInstallationName);
            }
        }

        init();
    }

    private void init() {
        findViewById(R.id.next_button).setOnClickListener(view -> {
            // The text is trimmed first, so a name made only of spaces counts as missing.
            String deviceinstallationname = ((EditText)findViewById(R.id.deviceinstallationname_edit)).getText().toString().trim();

            if(deviceinstallationname.equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_devicename), Toast.LENGTH_LONG).show();
                return;
            }

            // The format rules live in UCFConfiguration; a rejected name shows a short toast and
            // nothing is sent.
            if(!UCFConfiguration.isDeviceNameValid(deviceinstallationname)) {
                Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_devicename), Toast.LENGTH_SHORT).show();
                return;
            }

            // Progress stays up until the cloud result arrives and is dismissed before either
            // outcome is handled.
            UCFProgressDialog.getInstance().show(CFWizardStep3.this);
            UCFCloudManager.getInstance(getApplicationContext()).setDeviceInstallationName(UCFDeviceTestManager.getInstance().getDeviceUID(), deviceinstallationname, new ICloudManagerListener() {
                @Override
                public void onSetDeviceInstallationNameResult(final int retCode) {
                    Log.d("[CFWizardStep3] Set device installation name result ", retCode);
                    UCFProgressDialog.getInstance().dismiss();
                    if (retCode == 0) {
                        UCFDeviceTestManager.getInstance().setDeviceInstallationName(deviceinstallationname);

                        // Without a current device, the name is saved only in UCFDeviceTestManager
                        // and the page does not advance.
                        if (InstallationMaintenance.getDevice() != null) {
                            InstallationMaintenance.getDevice().setDeviceInstallationName(deviceinstallationname);
                        } else {
                            return;
                        }

                        Intent intent = new Intent();
                        try {
                            intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                            // Uses request code 677. onActivityResult ignores the code and reacts
                            // only to RESULT_OK.
                            startActivityForResult(intent, 677);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        displayError(R.string.wizard_error_server_not_reachable);
                    }
                }
            });
        });
    }

    private void displayError(int resId) {
        displayMessage(R.string.error, resId);
    }

    /**
     * Uses the app name as the dialog title.
     */
    private void displayMessage(int resId) {
        displayMessage(R.string.app_name, resId);
    }

    /**
     * Builds a non-cancelable dialog whose OK button only closes it.
     */
    private void displayMessage(int titleResId, int resId) {
        new AlertDialog.Builder(this)
                .setMessage(resId)
                .setTitle(getString(titleResId))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
