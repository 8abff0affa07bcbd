/*
 * Shows a login form prefilled from the stored identity. It sends username and password to
 * UCFAccountManager.login with itself as the listener and handles the returned code in onResult.
 * "OK" sets result 1 and finishes. Every other code is mapped to an error message shown in a
 * dialog that leaves the form open for another attempt.
 */
package it.norbero.callme;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.xmlrpc.IAccountManagerListener;
import it.norbero.callforwarding_sdk.xmlrpc.UCFAccountManager;

public class WizardNorberoLogin extends it.norbero.callforwarding_sdk.UCFBaseActivity implements View.OnClickListener, IAccountManagerListener {

    private EditText username;
    private EditText password;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_norbero_login);

        findViewById(R.id.login).setOnClickListener(this);

        username = (EditText)findViewById(R.id.username);
        password = (EditText)findViewById(R.id.password);

        String usr = UCFCustoms.getInstance().getCurrentIdentityName();
        String pwd = UCFCustoms.getInstance().getCurrentPassword();

        // Prefills only when a stored identity name is present. The username field gets only the
        // text before the first "@", so "user@host" becomes "user". The stored password fills the
        // password field.
        if (usr != null && !usr.equals("")) {
            username.setText(usr.split("@")[0]);
            password.setText(pwd);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the login button has this listener, so every click is a login attempt.
        UCFAccountManager.getInstance(this).login(username.getText().toString(), password.getText().toString(), this);
    }

    private void displayError(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(getString(R.string.error)).setPositiveButton(R.string.button_ok, null).create().show();
    }

    @Override
    public void onResult(String result) {

        // Codes not matched below keep this server-unreachable message.
        int message = R.string.wizard_error_server_not_reachable;

        switch (result) {
            case "OK":
                // Result 1 tells the launching screen that login succeeded; the return skips the
                // error dialog.
                setResult(1);
                finish();
                return;

            case "ERROR_INVALID_CHARS_IN_USERNAME":
                message = R.string.cf_alert_invalid_char_in_username;
                break;

            case "ERROR_USER_CONTAINS_SPACES":
                message = R.string.cf_alert_spacecharacter;
                break;

            case "ERROR_USER_TOO_SHORT":
                message = R.string.wizard_error_username_too_short;
                break;

            case "ERROR_PASSWORD_TOO_SHORT":
                message = R.string.wizard_error_password_too_short;
                break;

            // Three different account codes all produce the same invalid-user message.
            case "ERROR_ACCOUNT_DOESNT_EXIST":
            case "ERROR_DIFFERENT_ORIGIN":
            case "ERROR_INVALID_ACCOUNT":
                message = R.string.cf_wizard_error_invalid_user;
                break;

            case "ERROR_PASSWORD_DOESNT_MATCH":
                message = R.string.cf_wizard_error_invalid_pwd;
                break;

            case "ERROR_ACCOUNT_NOT_ACTIVATED":
                message = R.string.wizard_norbero_register_error_account_not_activated;
                break;
        }

        displayError(message);
    }
}
