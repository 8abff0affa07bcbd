/*
 * Final wizard page reporting success; it lets the user leave only once the registration status
 * delivered to registrationChanged is Ok or IncomingDisabled. The shared Main.isRegistrationOk
 * flag is cleared on creation and then set by each status update. Both the Next button and the
 * back key go through onBackPressed, which either opens Main or shows a warning.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

public class CFWizardStep14 extends CDeviceConfigurationWizardBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step14);
        setPageInfo(EDviceConfigurationStep.configuration_successful, getClass().getName());

        init();
    }

    private void init() {
        // Cleared here so that a status from an earlier session cannot let the user through before
        // a new update arrives.
        Main.isRegistrationOk = false;
        // For UCFDevice1760_1X the text adds a note asking the user to wait for the registration
        // state.
        if (InstallationMaintenance.getDevice() != null && InstallationMaintenance.getDevice() instanceof UCFDevice1760_1X) {
            String content = getString(R.string.cf_content_step14) + "\n\n";
            content += getString(R.string.settings_services_wait_for_state);
            TextView text = findViewById(R.id.content);
            text.setText(content);
        }
        findViewById(R.id.next_button).setOnClickListener(view -> onBackPressed());
    }

    private void updateRegistrationStatus(ERegistrationStatus status) {
        if (status == null)
            return;
        switch (status) {
            // Ok and IncomingDisabled both count as registered; Failed and None clear the flag,
            // and any other status leaves it as it was.
            case Ok:
            case IncomingDisabled:
                Main.isRegistrationOk = true;
                break;
            case Failed:
            case None:
                Main.isRegistrationOk = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void registrationChanged(ERegistrationStatus status) {
        updateRegistrationStatus(status);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes this page; the user stays here until
        // registration succeeds, and then Main is started.
        if(Main.isRegistrationOk) {
            Intent intent = new Intent(this, Main.class);
            startActivity(intent);
        } else {
            // Non-cancelable warning whose OK button has no listener and only dismisses the
            // dialog.
            new
                    AlertDialog.Builder(this)
                    .setMessage(R.string.cf_content_no_internet_connection)
                    .setTitle(getString(R.string.warning))
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok,
                            null)
                    .create()
                    .show();
        }
    }
}
