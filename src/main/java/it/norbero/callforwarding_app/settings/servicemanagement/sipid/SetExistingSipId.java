/*
 * Lets the user enter a SIP username and password and submit them through the cloud manager, with
 * the fields prefilled from any stored existing credentials. onCreate wires the two fields, the
 * show-password checkbox and the submit button. onClick first checks the minimum lengths locally,
 * then shows a progress dialog and sends the values. The asynchronous callback dismisses the
 * dialog and either closes the screen or shows an error dialog. A RESULT_FIRST_USER coming back
 * from a child activity is passed up the stack by finishing with the same code.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.sipid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class SetExistingSipId extends UCFGenericActivity implements View.OnClickListener, IRegistrationChangedListener {
    private EditText etUsername;
    private EditText etPassword;
    private CheckBox cbShowPassword;

    /**
     * Last trimmed values read by onClick; they are package-visible and stay unset until the first
     * click on the submit button.
     */
    String sipUsername;
    String sipPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_existing_sip_id);

        // getting the EditText holding the username or email
        etUsername = (EditText) findViewById(R.id.name);

        // The stored existing credentials may be absent, so both prefills are guarded; with none,
        // both fields start empty.
        if (UCFManager.getInstance().getPersonalSipData().getExistingSipCredentials() != null) {
            etUsername.setText(UCFManager.getInstance().getPersonalSipData().getExistingSipCredentials().getUsername());
        }

        // getting the EditText holding the password
        etPassword = (EditText) findViewById(R.id.password);

        if (UCFManager.getInstance().getPersonalSipData().getExistingSipCredentials() != null) {
            etPassword.setText(UCFManager.getInstance().getPersonalSipData().getExistingSipCredentials().getPassword());
        }

        // getting show password checkbox
        cbShowPassword = (CheckBox) findViewById(R.id.cb_show_password);

        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows the text as typed, and unchecking installs a fresh
                // masking transformation again.
                etPassword.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            }
        });

        findViewById(R.id.set_sip_id).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.set_sip_id) {

            sipUsername = etUsername.getText().toString().trim();
            sipPassword = etPassword.getText().toString().trim();

            // Both values are trimmed before the length checks, so surrounding spaces do not
            // count: if the minimum were 4, " ab " would measure 2 and be rejected. Only the first
            // failing check is reported, and nothing is sent when either fails.
            if (sipUsername.length() < UCFCustoms.getInstance().getUsernameMinLength()) {
                displayError(R.string.wizard_error_username_too_short);
            } else if (sipPassword.length() < UCFCustoms.getInstance().getPasswordMinLength()) {
                displayError(R.string.wizard_error_password_too_short);
            } else {

                // The dialog is shown before the request and dismissed at the start of the
                // callback, whatever the status.
                UCFProgressDialog.getInstance().show(this);

                UCFCloudManager.getInstance(this).setExistingSipId(sipUsername, sipPassword,
                        new ICloudManagerListener() {
                            @Override
                            public void onSetExistingSipId(int status) {
                                Log.d("[SetExistingSipId] Set existing SIP ID result ", status);
                                UCFProgressDialog.getInstance().dismiss();

                                // Status 0 shows a toast and finishes; 1013 shows the invalid
                                // username or password message; any other value is reported as the
                                // server being unreachable.
                                if (status == 0) {
                                    // only in this case edit result is successful

                                    Toast.makeText(getApplicationContext(), getString(R.string.to_changes_applied), Toast.LENGTH_LONG).show();
                                    finish();
                                } else if (status == 1013) {
                                    displayError(R.string.cf_wizard_error_invalid_username_or_pwd);
                                } else {
                                    displayError(R.string.wizard_error_server_not_reachable);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER is acted on; other codes such as RESULT_OK or RESULT_CANCELED
        // leave this screen open.
        super.onActivityResult(requestCode, resultCode, data);

        // if this activity is started with startActivityForResult, we need to propagate back through the stack the RESULT_FIRST_USER
        if (resultCode == Activity.RESULT_FIRST_USER) {
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }
    }

    /**
     * Error dialog with a single OK button; its null listener means a tap simply dismisses the
     * dialog.
     */
    private void displayError(int messageId) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null)
                .create();
        alertDialog.show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        UCFManager.getInstance().removeListener(this);
    }
}
