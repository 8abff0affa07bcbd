package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;

/**
 * First information page, shown before the other two. Its text depends on the device type. Only
 * 1760_1X and 1760_3X replace the layout text. A current device must already be set.
 */
public class CFWizardStep2InfoSub1 extends CDeviceConfigurationWizardBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step2_info_sub1);

        setPageInfo(EDviceConfigurationStep.info_sub1, this.getClass().getName());

        if(InstallationMaintenance.getDevice().getDeviceType().is1760_1X())
            ((TextView)findViewById(R.id.content)).setText(R.string.cf_content_step2_info_1760_1X_sub1);
        else if(InstallationMaintenance.getDevice().getDeviceType().is1760_3X())
            ((TextView)findViewById(R.id.content)).setText(R.string.cf_content_step2_info_1760_31_sub1);

        init();
    }

    private void init() {
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent();

                try {
                    // The next page comes from the device's step order, not from a fixed class.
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

        // Passes RESULT_OK up so every earlier wizard page also finishes.
        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
