/*
 * Shows the device-specific text for checking the device's configuration status. On Next, it opens
 * the page for the step the device names after this one, and a RESULT_OK from that page closes
 * this one with RESULT_OK.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;

public class CFWizardStep4 extends CDeviceConfigurationWizardBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step4);

        setPageInfo(EDviceConfigurationStep.check_device_configuration_status, this.getClass().getName());

        // The button is wired first; the content text then comes from UCFDeviceManager for the
        // device held by InstallationMaintenance.
        init();

        ((TextView)findViewById(R.id.content)).setText(UCFDeviceManager.getCheckDeviceConfigurationStatusMessage(this, InstallationMaintenance.getDevice()));
    }

    private void init() {
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent();

                try {
                    // The next step is asked of the current device for this page. A class that
                    // cannot be loaded prints its stack trace and leaves the page open.
                    intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                    startActivityForResult(intent, 669);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Passes a RESULT_OK from the following page up and closes, whatever the request code.
        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
