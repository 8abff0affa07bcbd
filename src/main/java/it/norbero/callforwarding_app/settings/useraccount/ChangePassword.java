/*
 * Changes the cloud account password. onClick checks that the new password matches its
 * confirmation, then sends the old and new passwords to the cloud manager behind a progress
 * dialog. On success it logs out and forgets the account, clears the disclaimer flag on Login, and
 * shows a non-cancelable confirmation. Tapping OK on that confirmation sets RESULT_FIRST_USER,
 * starts Main in a new task and finishes. Failure statuses map to specific error dialogs, and only
 * the old password field has a show-password toggle.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * ChangePassword activity
 */

public class ChangePassword extends UCFGenericActivity implements View.OnClickListener {

    private EditText etOldPassword;
    private CheckBox cbShowOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password);

        etOldPassword = (EditText) findViewById(R.id.oldPassword);
        etNewPassword = (EditText) findViewById(R.id.newPassword);
        etConfirmPassword = (EditText) findViewById(R.id.confirmNewPassword);

        // OLD PASSWORD FIELD
        cbShowOldPassword = (CheckBox) findViewById(R.id.cb_show_old_password);

        cbShowOldPassword.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        etOldPassword.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
                    }
                }
        );

        // CHANGE PASSWORD BUTTON
        findViewById(R.id.changePassword).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All three inputs are trimmed, so passwords that differ only in surrounding spaces count
        // as equal. The mismatch check is the only local validation; empty fields go to the
        // server, whose status 1002 shows the all-fields-mandatory message.
        final String oldPassword = etOldPassword.getText().toString().trim();
        final String newPassword = etNewPassword.getText().toString().trim();
        String confirmationPassword = etConfirmPassword.getText().toString().trim();

        if (!newPassword.equals(confirmationPassword)) {
            displayError(R.string.wizard_norbero_change_password_error_new_confirmation_mismatch);
        } else {

            final Context context = this;

            // Shown before the request and dismissed at the start of the callback for every
            // status; on success performLogout shows it again for the logout step.
            UCFProgressDialog.getInstance().show(this);

            UCFCloudManager.getInstance(this).changePassword(oldPassword, newPassword,
                    new ICloudManagerListener() {
                        @Override
                        public void onChangePasswordResult(int status) {
                            Log.d("[ChangePassword] Change password result ", status);
                            UCFProgressDialog.getInstance().dismiss();

                            // Status 0 leads to logout, while 18, 1006, 1002 and 1007 each show
                            // their own message: old password incorrect, new password not allowed,
                            // all fields mandatory and password too short. Any other value is
                            // reported as the server being unreachable.
                            if (status == 0) {
                                // performing logout
                                performLogout();
                            } else if (status == 18) {
                                displayError(R.string.wizard_norbero_change_password_error_old_password_incorrect);
                            } else if (status == 1006) {
                                displayError(R.string.wizard_norbero_change_password_error_new_password_not_allowed);
                            } else if (status == 1002) {
                                displayError(R.string.wizard_norbero_change_password_error_all_fields_mandatory);
                            } else if (status == 1007) {
                                displayError(R.string.wizard_error_password_too_short);
                            } else {
                                displayError(R.string.wizard_error_server_not_reachable);
                            }

                        }
                    }
            );
        }
    }

    private void performLogout() {
        UCFProgressDialog.getInstance().show(this);

        UCFCloudManager.getInstance(this)
                .logoutAndForget(new ICloudManagerListener() {
                    // The logout status is not inspected: any result dismisses the dialog, resets
                    // the flag and shows the confirmation.
                    @Override
                    public void onLogoutResult(int status) {
                        UCFProgressDialog.getInstance().dismiss();
                        Login.shallConsiderMaxDisclaimer = false;
                        displayMessage();
                    }
                });
    }

    private void displayError(int messageId) {
        displayMessage(R.string.error, messageId, null);
    }

    private void displayMessage() {
        displayMessage(R.string.app_name, R.string.wizard_norbero_change_password_confirmation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInt, int whatString) {
                // The result is set before finishing so that a caller which started this screen
                // for a result receives RESULT_FIRST_USER; Main is started in a new task first.
                setResult(RESULT_FIRST_USER);

                Intent i = new Intent(ChangePassword.this.getApplicationContext(), Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ChangePassword.this.startActivity(i);

                finish();
            }
        });
    }

    /**
     * Shared builder for both the error dialogs and the confirmation. Because it is not
     * cancelable, back or an outside touch does not close it, so OK is the only way out. OK runs
     * the callback, or simply closes the dialog when the callback is null.
     */
    private void displayMessage(int titleId, int messageId, DialogInterface.OnClickListener callback) {
        AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setMessage(messageId)
                .setTitle(getString(titleId))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, callback)
                .create();
        alertDialog.show();
    }

}
