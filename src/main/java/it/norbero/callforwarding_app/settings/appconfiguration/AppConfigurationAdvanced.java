/*
 * Lets the user change four low-level options stored through UCFCustoms: suspension prevention,
 * STUN, random port and DNS. Each switch is loaded from storage before its listener is attached,
 * so the initial state neither writes back nor opens a dialog. A change is saved at once. Turning
 * suspension prevention off shows a warning that only dismisses. A STUN, random-port or DNS change
 * shows a non-cancellable warning whose OK button calls closeApp. closeApp logs out and restarts
 * Main in a fresh task.
 */
package it.norbero.callforwarding_app.settings.appconfiguration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class AppConfigurationAdvanced extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_configuration_advanced);

        SwitchCompat switchPowermanagement = findViewById(R.id.switch_powermanagement);
        SwitchCompat switchStun            = findViewById(R.id.switch_stun);
        SwitchCompat switchRandPort        = findViewById(R.id.switch_rand_port);
        SwitchCompat switchGoogleDns       = findViewById(R.id.switch_google_dns);

        // The order matters. Setting the checked state before the listeners are attached keeps
        // this load from saving values or showing dialogs.
        switchPowermanagement.setChecked(UCFCustoms.getInstance().getSuspensionPreventionEnabled());
        // STUN and random port are read and written through static methods that take a Context.
        // The other two options go through the singleton instance.
        switchStun.setChecked(UCFCustoms.getStunEnabled(getApplicationContext()));
        switchRandPort.setChecked(UCFCustoms.getRandPortEnabled(getApplicationContext()));
        switchGoogleDns.setChecked(UCFCustoms.getInstance().usesGoogleDns());

        switchPowermanagement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                UCFCustoms.getInstance().setSuspensionPreventionEnabled(isChecked);

                // Only switching off warns; switching on is saved silently.
                if (!isChecked)
                    showPowerManagementMessageDialog();
            }
        });

        switchStun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The new value is saved before the dialog appears, so it is already stored when
                // OK triggers the restart.
                UCFCustoms.setStunEnabled(getApplicationContext(), isChecked);

                showChangingStunMessageDialog();

            }
        });

        switchRandPort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                UCFCustoms.setRandPortEnabled(getApplicationContext(), isChecked);

                // Reuses the STUN dialog, so a random-port change also ends in closeApp.
                showChangingStunMessageDialog();
            }
        });

        switchGoogleDns.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Unchecking does not store another server: it calls setEmptyDns to clear the DNS
                // setting.
                if (isChecked)
                    UCFCustoms.getInstance().setGoogleDns();
                else
                    UCFCustoms.getInstance().setEmptyDns();

                // Uses the same message string as the STUN dialog, and its OK button also calls
                // closeApp.
                showChangingDnsMessageDialog();
            }
        });
    }

    /**
     * The OK listener does nothing; the dialog closes because AlertDialog buttons dismiss it by
     * default.
     */
    private void showPowerManagementMessageDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.cf_app_config_advanced_1_dialog);
        alertDialogBuilder.setTitle(getResources().getString(R.string.warning));

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int arg1) {
                // OK
            }
        });
        // Back and taps outside the dialog do not close it, so OK is the only way out.
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Because the dialog can't be cancelled, the only way past it is OK, which calls closeApp. The
     * user cannot stay on this screen after the change.
     */
    private void showChangingStunMessageDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.cf_app_config_advanced_2_dialog);
        alertDialogBuilder.setTitle(getResources().getString(R.string.warning));

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int arg1) {
                // OK
                closeApp();
            }
        });
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Its behaviour matches showChangingStunMessageDialog.
     */
    private void showChangingDnsMessageDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.cf_app_config_advanced_2_dialog);
        alertDialogBuilder.setTitle(getResources().getString(R.string.warning));

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int arg1) {
                // OK
                closeApp();
            }
        });
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows a progress dialog and logs out of the cloud. The callback then sets both exit flags
     * and starts Main in a cleared task.
     */
    private void closeApp() {

        // Shown before the asynchronous logout and dismissed in its callback.
        UCFProgressDialog.getInstance().show(this);

        UCFCloudManager.getInstance(this).logoutAndSetExit(new ICloudManagerListener() {

            @Override
            public void onLogoutResult(int result) {

                // The logout result code is not inspected, so the app exits whether or not the
                // logout succeeded.
                UCFProgressDialog.getInstance().dismiss();

                // Both static flags are set before startActivity, so they are already in place
                // when Main is created.
                Main.isExiting = true;
                Main.isExitingImmediately = true;
                final Intent intent = new Intent(AppConfigurationAdvanced.this, Main.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the existing task,
                // including the settings screens beneath this one, and Main becomes the new root.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

            }
        });
    }

}
