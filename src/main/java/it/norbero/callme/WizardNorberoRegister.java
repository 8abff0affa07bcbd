/*
 * Registers a new account in two steps. onClick first checks locally that both passwords match and
 * then asks UCFAccountManager to create the account, and onResult handles that reply. On "OK" it
 * locks the form and swaps the register button for the finish button. It then logs in at once if
 * the "origin_aut" preference is true, or otherwise tells the user to wait. The finish button asks
 * isAccountActivated and logs in through saveInformations only on "OK". Every dialog here is
 * non-cancelable, and its OK button only closes it.
 */
package it.norbero.callme;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.xmlrpc.IAccountManagerListener;
import it.norbero.callforwarding_sdk.xmlrpc.UCFAccountManager;

import java.util.Locale;

/**
 * Register screen.
 */
public class WizardNorberoRegister extends it.norbero.callforwarding_sdk.UCFBaseActivity implements View.OnClickListener, IAccountManagerListener {

    /**
     * Read on each click. After a successful create these fields are disabled, so saveInformations
     * logs in with exactly the submitted values.
     */
    private EditText etUsername, etPassword, etPassword2, etEmail;
    private Spinner countrySpinner;
    private TextView etRegister;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_norbero_register);

        etRegister = (TextView)findViewById(R.id.register);
        etRegister.setOnClickListener(this);

        etUsername = (EditText)findViewById(R.id.username);
        etPassword = (EditText)findViewById(R.id.password);
        etPassword2 = (EditText)findViewById(R.id.password2);
        etEmail = (EditText)findViewById(R.id.email);

        // Preselects the country entry that starts with the device's upper-cased country code.
        final String locale = Locale.getDefault().getCountry().toUpperCase();
        final String[] countries = getResources().getStringArray(R.array.countries);
        int count;
        // Scans from the last entry down and breaks at the first match, so with several matches
        // the highest index wins; if nothing matches, count ends at -1.
        for (count = countries.length -1; count >= 0; count--){
            String country = countries[count].toUpperCase();
            if (country.startsWith(locale))
                break;
        }

        countrySpinner = (Spinner) findViewById(R.id.countries_spinner);
        countrySpinner.setSelection(count);
    }

    public void onClick(View v) {

        String email = etEmail.getText().toString();
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        String password2 = etPassword2.getText().toString();

        switch (v.getId()) {
            case R.id.register:
                // A password mismatch is reported locally and no request is sent.
                if ( password.equals(password2) ) {
                    // Takes the first two characters of the selected entry as the country code,
                    // the same prefix the preselection compares against, so every entry needs at
                    // least two characters.
                    String country = ((String)countrySpinner.getSelectedItem()).substring(0,2);
                    UCFAccountManager.getInstance(this).createAccount(username, password, email, country, this);
                }
                else
                    displayError(R.string.wizard_error_passwords_mismatch);
                break;

            case R.id.finish:
                // This listener is attached to the finish button only after a successful create.
                UCFAccountManager.getInstance(this).isAccountActivated(etUsername.getText().toString(), new IAccountManagerListener() {
                    @Override
                    public void onResult(String result) {
                        // Comparing from the literal keeps a null result from throwing; such a
                        // result counts as not activated.
                        boolean isActivated = "OK".equals(result);
                        if (isActivated)
                            saveInformations();
                        else
                            displayMessage(R.string.wizard_norbero_register_error_account_not_activated);
                    }
                });
                break;
        }
    }

    @Override
    public void onResult(String result) {

        switch (result) {

            case "OK":
                // Locks every input and the register button so the created account cannot be
                // edited or submitted twice.
                etRegister.setEnabled(false);
                etUsername.setEnabled(false);
                etPassword.setEnabled(false);
                etPassword2.setEnabled(false);
                etEmail.setEnabled(false);
                countrySpinner.setEnabled(false);

                findViewById(R.id.finish).setVisibility(View.VISIBLE);
                findViewById(R.id.register).setVisibility(View.GONE );
                findViewById(R.id.finish).setOnClickListener(this);

                // When "origin_aut" is true the activation check is skipped and the user is logged
                // in immediately.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("origin_aut", false))
                    saveInformations();
                else
                    displayMessage(R.string.wizard_norbero_register_finish_wait_message);
                break;


            case "ERROR_FILL_FIELDS":
                displayError(R.string.wizard_error_all_fields_must_be_filled);
                break;

            case "ERROR_INVALID_CHARS_IN_USERNAME":
                displayError(R.string.cf_alert_invalid_char_in_username);
                break;

            case "ERROR_USER_CONTAINS_SPACES":
                displayError(R.string.cf_alert_spacecharacter);
                break;

            case "ERROR_USER_TOO_SHORT":
                displayError(R.string.wizard_error_username_too_short);
                break;

            case "ERROR_PASSWORD_TOO_SHORT":
                displayError(R.string.wizard_error_password_too_short);
                break;

            case "ERROR_INVALID_EMAIL":
                displayError(R.string.wizard_error_email_invalid);
                break;

            case "ERROR_PASSWORD_RULES":
                displayError(R.string.wizard_norbero_change_password_error_new_password_not_allowed);
                break;

            case "ERROR_USERNAME_ALREADY_IN_USE":
                displayError(R.string.wizard_error_username_already_in_use);
                break;

            case "ERROR_EMAIL_ALREADY_IN_USE":
                displayError(R.string.wizard_error_email_already_in_use);
                break;

            // Any unrecognised code is reported as the server being unreachable.
            default:
                displayError(R.string.wizard_error_server_not_reachable);
                break;
        }
    }

    /**
     * Stores the credentials through UCFCustoms.loginWithAccount and returns result 1, the success
     * code the launcher checks.
     */
    private void saveInformations(){
        UCFCustoms.getInstance().loginWithAccount(etUsername.getText().toString(), etPassword.getText().toString());
        setResult(1);
        finish();
    }

    private void displayError(int message){
        displayMessage(R.string.error, message);
    }

    private void displayMessage(int message){
        displayMessage(R.string.app_name, message);
    }

    /**
     * setCancelable(false) means the dialog closes only through OK; neither path finishes the
     * activity.
     */
    private void displayMessage(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setTitle(getString(title)).setCancelable(false).setPositiveButton(R.string.button_ok, null).create().show();
    }
}
