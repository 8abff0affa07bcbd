/*
 * Drives the wizard page that asks the user to join the device hotspot and then exchanges
 * configuration with it. The hotspot instructions for the selected device are rendered as HTML.
 * Pressing next builds a UCFConfigurationManager with this activity as its
 * IConfigurationSentListener, and OnConfigurationSent decides whether to move on. On success it
 * may store a default device name in the shared UCFConfiguration and opens the activity for the
 * device's next step; an OK result from that chain closes this page too.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.IConfigurationSentListener;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class CFWizardStep5 extends CDeviceConfigurationWizardBase  implements IConfigurationSentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step5);

        setPageInfo(EDviceConfigurationStep.connect_to_device_hotspot,getClass().getName());

        init();

        // Without a selected device the content view keeps the text from its layout.
        if(InstallationMaintenance.getDevice()!= null) {
            ((TextView)findViewById(R.id.content)).setText(Html.fromHtml(UCFDeviceManager.getConnectToDeviceHotspotMessage(this, InstallationMaintenance.getDevice())));
        }
    }

    private void init() {

        findViewById(R.id.next_button).setOnClickListener((View v) -> {
            // The manager is not kept in a field; the activity passes itself as the listener, so
            // the outcome arrives through OnConfigurationSent.
            new UCFConfigurationManager(this,InstallationMaintenance.deviceType,true);
        });
    }



    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code counts: an OK from a later step is passed back and this page finishes,
        // so a completed wizard unwinds every step; other results leave the user here to retry.
        if((resultCode == RESULT_OK)){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void OnConfigurationSent(UCFConfigurationManager configurationManager) {

        // A failed connection and an absent or invalid received configuration both show the same
        // not-connected message and keep the user on this step.
        if(!configurationManager.connectionSucceeded()) {

            Toast.makeText(getApplicationContext(), R.string.cf_wizard_error_not_connected_to_device, Toast.LENGTH_LONG).show();
            return;
        }

        if(configurationManager.getReceivedConfiguration() != null && configurationManager.getReceivedConfiguration().isValidOnReceive()) {

            Intent i= new Intent();

            try {

                // When the device's next step is not name entry, the name is filled from the test
                // manager so later steps still have one; otherwise the name-entry step asks for
                // it.
                if(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page,null)
                        != EDviceConfigurationStep.enter_device_name)
                {
                    // Default name if server doesn't ask for it
                    UCFConfiguration.getInstance().setName(UCFDeviceTestManager.getInstance().getDeviceInstallationName());
                }
                i.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page,null))));
                startActivityForResult(i, 670);

            } catch (ClassNotFoundException e) {
                // If the step's class cannot be loaded, only the trace is printed, so the page
                // stays open and nothing is started.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.cf_wizard_error_not_connected_to_device, Toast.LENGTH_LONG).show();
        }
    }
}
