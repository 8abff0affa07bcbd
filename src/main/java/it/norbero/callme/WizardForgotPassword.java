/*
 * Lets the user ask the account service to recover either a password or a username, using one text
 * field, and reports the outcome in a dialog. onCreate binds the field and two buttons to onClick.
 * Each button sends the field text to a different UCFAccountManager request, and that request's
 * listener maps the returned string code to a message resource and an error flag. Success dialogs
 * go through displayMessage, whose OK button sets result 1 and finishes. Error dialogs only close.
 */
package it.norbero.callme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.norbero.callforwarding_sdk.xmlrpc.UCFAccountManager;

public class WizardForgotPassword extends it.norbero.callforwarding_sdk.UCFBaseActivity implements View.OnClickListener{

    /**
     * The single input field; its text is sent unchanged to both recovery requests, whether it
     * holds a username or an email.
     */
    private EditText usernameOrEmail;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_forgot_password);


        usernameOrEmail = (EditText)findViewById(R.id.usernameOrEmail);
        findViewById(R.id.getNewPassword).setOnClickListener(this);
        findViewById(R.id.getUsername).setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        // Only the two recovery buttons are registered with this listener, so these are the only
        // ids handled.
        switch (v.getId()){
            case R.id.getNewPassword:
                UCFAccountManager.getInstance(this).RecoverPasswordByUsernameOrEmail(usernameOrEmail.getText().toString(), new it.norbero.callforwarding_sdk.xmlrpc.IAccountManagerListener() {
                    @Override
                    public void onResult(String result) {

                        // Starts as the server-unreachable error, so any result code not matched
                        // below falls through to that message.
                        int message = R.string.wizard_error_server_not_reachable;
                        boolean isError = true;

                        switch (result) {
                            case "OK":
                                message = R.string.wizard_norbero_forgot_password_confirmation;
                                isError = false;
                                break;

                            // For password recovery an empty-field code shows the no-username
                            // message, while the same code in the username branch shows the
                            // no-email message.
                            case "ERROR_FILL_FIELDS":
                                message = R.string.wizard_norbero_forgot_password_error_no_username;
                                break;

                            case "ERROR_INVALID_EMAIL":
                                message = R.string.wizard_norbero_forgot_password_error_no_email;
                                break;

                            // Both not-found codes fall through to one shared message.
                            case "ERROR_ACCOUNT_DOESNT_EXIST":
                            case "ERROR_EMAIL_DOESNT_EXIST":
                                message = R.string.wizard_norbero_forgot_password_error_username_not_found;
                                break;
                        }

                        // Only "OK" clears isError, so only success takes the dialog path that
                        // closes this screen.
                        if (isError)
                            displayError(message);
                        else
                            displayMessage(message);
                    }
                });
                break;

            case R.id.getUsername:
                UCFAccountManager.getInstance(this).recoverUsername(usernameOrEmail.getText().toString(), new it.norbero.callforwarding_sdk.xmlrpc.IAccountManagerListener() {
                    @Override
                    public void onResult(String result) {
                        int message = R.string.wizard_error_server_not_reachable;
                        boolean isError = true;

                        switch (result) {
                            case "OK":
                                message = R.string.wizard_norbero_forgot_username_confirmation;
                                isError = false;
                                break;

                            // For username recovery, both an empty field and an invalid email show
                            // the same no-email message.
                            case "ERROR_FILL_FIELDS":
                                message = R.string.wizard_norbero_forgot_password_error_no_email;
                                break;

                            case "ERROR_INVALID_EMAIL":
                                message = R.string.wizard_norbero_forgot_password_error_no_email;
                                break;

                            case "ERROR_ACCOUNT_DOESNT_EXIST":
                            case "ERROR_EMAIL_DOESNT_EXIST":
                                message = R.string.wizard_norbero_forgot_password_error_username_not_found;
                                break;
                        }

                        if (isError)
                            displayError(message);
                        else
                            displayMessage(message);
                    }
                });
                break;
        }
    }

    /**
     * Success dialog titled with the app name; its OK button ends the screen.
     */
    private void displayMessage(int message){
        displayMessage(R.string.app_name, message, true);
    }

    /**
     * Error dialog titled with the error string; its OK button only dismisses, so the user can
     * edit the field and retry.
     */
    private void displayError(int message){
        displayMessage(R.string.error, message, false);
    }

    /**
     * When returnOnOk is true, the OK button sets result code 1 and finishes. WizardManageAccount,
     * which starts this screen, treats result 1 as a signal to finish itself as well.
     */
    private void displayMessage(int title, int message, final boolean returnOnOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(getString(title)).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (returnOnOk) {
                    setResult(1);
                    finish();
                }
            }
        }).create().show();
    }
}
