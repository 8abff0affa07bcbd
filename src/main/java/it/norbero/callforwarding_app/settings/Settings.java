/*
 * Shows the settings menu and opens the sub-screen the user picks. onCreate wires every entry to
 * this activity's click handler; the installation and maintenance entry is shown and wired only
 * when Compatibility.isDeviceMax() is false. onResume re-checks whether service management may be
 * opened, based on the test and firmware-upgrade managers. Exit sets Main.isExiting and finishes.
 * When a sub-screen returns RESULT_OK or RESULT_FIRST_USER, this screen also finishes with
 * RESULT_OK, so a close travels up the chain of screens.
 */
package it.norbero.callforwarding_app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.appconfiguration.AppConfiguration;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.servicemanagement.ServiceManagement;
import it.norbero.callforwarding_app.settings.useraccount.UserAccount;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class Settings extends UCFGenericActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        findViewById(R.id.user_account).setOnClickListener(this);

        // The entry is made visible and given a listener only on this branch; otherwise it keeps
        // the layout's visibility and has no click handler.
        if(!Compatibility.isDeviceMax()) {

            findViewById(R.id.installation_maintenance).setVisibility(View.VISIBLE);
            findViewById(R.id.installation_maintenance).setOnClickListener(this);

        }

        findViewById(R.id.service_management).setOnClickListener(this);
        findViewById(R.id.app_configuration).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // This runs in onResume rather than onCreate, so the state is re-read each time the screen
        // returns to the foreground. The entry is enabled only when no test is activated and no
        // firmware upgrade is running.
        View v = findViewById(R.id.service_management);
        v.setEnabled(!UCFDeviceTestManager.getInstance().isActivated() && !UCFDeviceFwUpgradeManager.getInstance().isRunning());
    }

    @Override
    public void onClick(View v) {
        // Each registered id sets a target class below. Exit returns before
        // startActivityForResult, so it never starts an intent.
        Intent i = new Intent();

        switch (v.getId()) {
            case R.id.user_account:
                i.setClass(this, UserAccount.class);
                break;

            case R.id.installation_maintenance:
                i.setClass(this, InstallationMaintenance.class);
                break;

            case R.id.service_management:
                i.setClass(this, ServiceManagement.class);
                break;

            case R.id.app_configuration:
                i.setClass(this, AppConfiguration.class);
                break;

            case R.id.exit:
                // The flag is a static on Main, so it stays set after this activity is gone.
                Main.isExiting = true;
                finish();
                return;
        }

        // Every child uses the same request code, and onActivityResult does not look at it, so all
        // children's results are handled alike.
        startActivityForResult(i, 668);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child (RESULT_CANCELED, as from Back) leaves this menu open. OK or
        // FIRST_USER closes it and reports OK to its own caller.
        if (resultCode == RESULT_FIRST_USER || resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
