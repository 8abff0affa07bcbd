/*
 * Wizard page that shows device-specific instructions and, on Next, validates and transmits the
 * shared UCFConfiguration to the device. It advances only if the device reports back the same
 * configuration. The Next handler starts the send through UCFConfigurationManager, and
 * OnConfigurationSent receives the outcome and either opens the next step or shows a failure
 * message. A RESULT_OK from a later page is passed back and this page finishes.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.configuration.IConfigurationSentListener;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class CFWizardStep13 extends CDeviceConfigurationWizardBase implements IConfigurationSentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step13);
        setPageInfo(EDviceConfigurationStep.send_config_to_device, getClass().getName());

        // The instruction text is HTML built for the current device; without a device the layout's
        // own text remains.
        if (InstallationMaintenance.getDevice() != null) {
            TextView text = findViewById(R.id.content);
            String message = UCFDeviceManager.getStoreConfigurationMessage(this, InstallationMaintenance.getDevice());
            text.setText(Html.fromHtml(message));
        }

        init();
    }

    private void init() {
        findViewById(R.id.next_button).setOnClickListener(view -> {
            // The same flag drives both validation and sending, so a device that needs no login
            // and password is neither checked for them nor sent them.
            boolean doesDeviceNeedloginAndPwd = doesDeviceNeedloginAndPwd(InstallationMaintenance.getDevice());
            if (!UCFConfiguration.getInstance().isValidOnSend(doesDeviceNeedloginAndPwd)) {
                Toast.makeText(getApplicationContext(), R.string.cf_not_valid, Toast.LENGTH_LONG).show();
                return;
            }

            // The activity passes itself to the manager; as an IConfigurationSentListener it
            // receives the outcome in OnConfigurationSent.
            new UCFConfigurationManager(this, InstallationMaintenance.deviceType, false).sendConfiguration(UCFConfiguration.getInstance(), doesDeviceNeedloginAndPwd);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void OnConfigurationSent(UCFConfigurationManager manager) {
        // Success needs a connection and a read-back configuration equal to the local one; a null
        // or differing read-back counts as a failure.
        if (manager.connectionSucceeded() && manager.getReceivedConfiguration() != null && manager.getReceivedConfiguration().equals(UCFConfiguration.getInstance())) {
            // Marks the device as configured in the test manager only when the device asks for
            // that flag.
            if (InstallationMaintenance.getDevice() != null && InstallationMaintenance.getDevice().deviceConfiguredFlagRequested())
                UCFDeviceTestManager.getInstance().setDeviceConfigured(true);

            Intent intent = new Intent();
            try {
                // The device chooses the next step, which is launched with request code 683; a
                // missing class only prints the trace and the page stays.
                intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                startActivityForResult(intent, 683);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.cf_sending_failed, Toast.LENGTH_LONG).show();
        }
    }

    private boolean doesDeviceNeedloginAndPwd(UCFDevice device) {
        // Returns true for every device except UCFDevice1760_1X, including null, since instanceof
        // is false for null.
        return !(device instanceof UCFDevice1760_1X);
    }
}
