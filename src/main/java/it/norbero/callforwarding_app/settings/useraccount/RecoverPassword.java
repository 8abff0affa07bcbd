/*
 * Sends a password recovery request for the typed email and reports the outcome in a dialog. Known
 * error codes get their own messages, and any other non-zero code gets a server error. Error
 * dialogs just close on OK. The success dialog's OK sets RESULT_FIRST_USER, starts Login and
 * finishes this screen.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class RecoverPassword extends UCFGenericActivity implements View.OnClickListener {

    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recover_password);

        email = (EditText)findViewById(R.id.email);

        findViewById(R.id.getNewPassword).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.getNewPassword) {
            UCFProgressDialog.getInstance().show(this);
            // The email is trimmed before sending, so surrounding spaces never reach the server.
            UCFCloudManager.getInstance(this).recoverPassword(email.getText().toString().trim(), new ICloudManagerListener() {
                @Override
                public void onRecoverPasswordResult(int result) {
                    Log.d("[RecoverPassword] Recover password result ", result);
                    UCFProgressDialog.getInstance().dismiss();
                    int messageId;
                    boolean shallDisplayError = false;
                    // 19, 1002 and 1005 have specific messages; any other non-zero code, for
                    // example 7, falls to default and shows server-not-reachable. messageId is
                    // assigned on every path, including success.
                    if (result != 0) {
                        shallDisplayError = true;
                        switch (result) {
                            case 19:
                                messageId = R.string.wizard_norbero_forgot_password_error_username_not_found;
                                break;

                            case 1002:
                                messageId = R.string.wizard_norbero_forgot_password_error_no_username;
                                break;

                            case 1005:
                                messageId = R.string.wizard_norbero_forgot_password_error_wrong_email;
                                break;

                            default:
                                messageId = R.string.wizard_error_server_not_reachable;
                                break;
                        }
                    } else {
                        messageId = R.string.wizard_norbero_forgot_password_confirmation;
                    }

                    // The flag is set only for non-zero results, so it alone picks the title and
                    // the behaviour of OK.
                    if (shallDisplayError) {
                        displayError(messageId);
                    } else {
                        displayMessage(messageId);
                    }
                }
            });
        }
    }

    /**
     * On success the title is the app name, and OK leads back to Login.
     */
    private void displayMessage(int messageId) {
        displayMessage(R.string.app_name, messageId, true);
    }

    /**
     * On error OK only dismisses, so the user stays here to correct the email.
     */
    private void displayError(int errorMessageId) {
        displayMessage(R.string.error, errorMessageId, false);
    }

    /**
     * The dialog is not cancelable, so returnAndBackOnOk is acted on only through the OK button.
     */
    private void displayMessage(int titleId, int messageId, boolean returnAndBackOnOk) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(messageId)
                .setTitle(getString(titleId))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (returnAndBackOnOk) {
                            // Set before finish so the calling Login gets RESULT_FIRST_USER in
                            // onActivityResult and closes with it, while a new Login is started as
                            // well.
                            RecoverPassword.this.setResult(Activity.RESULT_FIRST_USER);
                            Intent intent = new Intent(getApplicationContext(), Login.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                })
                .setCancelable(false);

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

}
