/*
 * Lets the user name the device before the wizard continues. The field starts with the name
 * already held in the shared UCFConfiguration. A STUN server that is set but differs from the SIP
 * server only raises a short warning when the page opens. Pressing next rejects an empty or
 * invalid name with a message; otherwise it stores the name in UCFConfiguration and launches the
 * activity for the device's next step. An OK result from there finishes this page as well.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.logger.Log;

public class CFWizardStep6 extends CDeviceConfigurationWizardBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step6);
        setPageInfo(EDviceConfigurationStep.enter_device_name,getClass().getName());

        init();

        ((EditText)findViewById(R.id.devicename_edit)).setText(UCFConfiguration.getInstance().getName());

        //Controllo che lo STUN server sia vuoto oppure sia uguale al SIP server
        if(!UCFCustoms.getInstance().getStunServer().isEmpty() &&
                !UCFCustoms.getInstance().getStunServer().equals(UCFCustoms.getInstance().getSipServer()))
        {
            Log.d("[CFWizardStep6] Linphone STUN server is not equal to sip server");
            // The warning does not block the step: init has already installed the next-button
            // listener, so the page stays usable.
            Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_stun), Toast.LENGTH_SHORT).show();
            return;
        }
    }


    private void init()
    {
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                String deviceName = ((EditText)findViewById(R.id.devicename_edit)).getText().toString();
                // The empty check runs first so that a blank field gets its own message rather
                // than the generic invalid-name one.
                if(deviceName.equals(""))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_devicename), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!UCFConfiguration.isDeviceNameValid(deviceName)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_devicename), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The name is stored only after both checks pass, so a rejected name never
                // overwrites the one in UCFConfiguration.
                UCFConfiguration.getInstance().setName(deviceName);

                Intent i= new Intent();

                try
                {
                    // No bundle is passed, so the next step depends only on the device and the
                    // current page.
                    i.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page,null))));

                    startActivityForResult(i, 677);
                }
                catch (ClassNotFoundException e) {
                    // A class that cannot be loaded only prints the trace; the user stays on this
                    // page with the name already saved.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Propagates an OK from later steps so the whole wizard closes; other results keep this
        // page open for editing.
        if((resultCode == RESULT_OK))
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
