/*
 * Runs one screen in two modes: registering a new cloud account, or updating a signed-in user's
 * name and accepted GDPR statements. Three flags set once in onCreate pick the mode, and they
 * decide which views show, what checkData validates and where control goes after each server call.
 * Registration runs register click, checkData, logoutAndForget, performRegister and createAccount;
 * on success the fields lock and a finish button appears, and it runs isAccountActivated and then
 * performLogin. Updates run save, checkData, performUpdate, performUpdateUserGdpr and then
 * performLogin with the stored credentials. Each chain shows the shared progress dialog first and
 * dismisses it in its last callback.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFCloudGdprStm;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.List;
import java.util.Locale;

public class Register extends UCFGenericActivity implements View.OnClickListener {
    /**
     * Intent extra key. When true, the statements keep their current accepted values, logout stays
     * hidden, and a successful login finishes without starting Main.
     */
    public static final String OPEN_FROM_PROFILE = "OPEN_FROM_PROFILE";
    private EditText etName, etSurname, etPassword, etConfirmPassword, etEmail;
    private TextView etRegister, etSave, etLogout;
    private Spinner countrySpinner;
    /**
     * Set once in onCreate. gdprUpdate means a signed-in user has unaccepted statements,
     * infoUpdate means a signed-in user has no defined name, and openFromProfile comes from the
     * extra. All three false means registration mode.
     */
    boolean gdprUpdate, infoUpdate, openFromProfile;
    /**
     * The same list object is given to the adapter and later passed to createAccount or
     * updateUserGdpr.
     */
    private List<UCFCloudGdprStm> cloudGdprStms;
    private RecyclerView rvCloudGdprStms;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // The null check comes first so that the unaccepted statements are only queried when a
        // user is signed in.
        gdprUpdate = UCFCloudManager.getInstance(this).getCurrentUser() != null && UCFCloudManager.getInstance(this).getNotAcceptedGdprStms().size() > 0;
        // Short-circuits on a null user, so isNameDefined is only called on an existing user.
        infoUpdate = UCFCloudManager.getInstance(this).getCurrentUser() != null && !UCFCloudManager.getInstance(this).getCurrentUser().isNameDefined();
        openFromProfile = getIntent().getBooleanExtra(OPEN_FROM_PROFILE, false);

        etRegister = findViewById(R.id.register);
        etRegister.setOnClickListener(this);
        etSave = findViewById(R.id.save);
        etSave.setOnClickListener(this);
        etLogout = findViewById(R.id.logout);
        etLogout.setOnClickListener(this);
        etName = findViewById(R.id.name);
        etSurname = findViewById(R.id.surname);
        etPassword = findViewById(R.id.password);
        etConfirmPassword = findViewById(R.id.password2);
        etEmail = findViewById(R.id.email);
        // Input caps: 30 characters for name, surname and both passwords, 70 for email.
        etName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        etSurname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        etEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
        etPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        etConfirmPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        // Preselect the country that matches the device locale
        String country = Locale.getDefault().getCountry();
        String[] countries = getResources().getStringArray(R.array.countries);
        // Scans from the last entry backwards and stops at the first entry whose upper-cased text
        // starts with the locale's country code. For example, country "IT" stops at an entry
        // beginning "IT". If nothing matches, position ends at -1.
        int position = countries.length -1;
        while (position >= 0 && !countries[position].toUpperCase().startsWith(country.toUpperCase())) {
            position--;
        }
        countrySpinner = findViewById(R.id.countries_spinner);
        countrySpinner.setSelection(position);

        // Any update mode shows only save, plus name and surname when the name is missing. The
        // title and terms text switch to the updated-terms wording for a GDPR update or a profile
        // launch.
        if(gdprUpdate || infoUpdate || openFromProfile){
            if(infoUpdate){
                findViewById(R.id.title).setVisibility(View.VISIBLE);
                etName.setVisibility(View.VISIBLE);
                etSurname.setVisibility(View.VISIBLE);
            }

            if(gdprUpdate || openFromProfile){
                ((TextView) findViewById(R.id.title)).setText(R.string.updated_terms_title);
                ((TextView) findViewById(R.id.accept_terms)).setText(R.string.updated_terms);
            }

            etSave.setVisibility(View.VISIBLE);

            // Logout is offered only when the screen was forced on the user, not when it was
            // opened from the profile.
            if(!openFromProfile)
                etLogout.setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.accept_terms)).setText(R.string.register_terms);
            // Registration mode shows every entry field, the country spinner and the register
            // button.
            etName.setVisibility(View.VISIBLE);
            etSurname.setVisibility(View.VISIBLE);
            etPassword.setVisibility(View.VISIBLE);
            etConfirmPassword.setVisibility(View.VISIBLE);
            etEmail.setVisibility(View.VISIBLE);
            countrySpinner.setVisibility(View.VISIBLE);
            etRegister.setVisibility(View.VISIBLE);
        }

        cloudGdprStms = UCFCloudManager.getInstance(this).getAllGdprStms();
        // Unless opened from the profile, every statement is reset to not accepted (0), so the
        // user must tick each one again. A profile launch shows the current choices.
        if(!openFromProfile)
            for(UCFCloudGdprStm stm : cloudGdprStms){
                stm.setAccepted(0);
            }
        rvCloudGdprStms = findViewById(R.id.rv_cloud_gdpr_stms);
        CloudGdprStmAdapter cloudGdprStmAdapter = new CloudGdprStmAdapter(cloudGdprStms,this);
        rvCloudGdprStms.setAdapter(cloudGdprStmAdapter);
        rvCloudGdprStms.setLayoutManager(new LinearLayoutManager(this));
        rvCloudGdprStms.setHasFixedSize(true);
        // Rows are separated with the app's own divider drawable instead of the default one.
        DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(ContextCompat.getDrawable(this, R.drawable.recyclerview_divider));
        rvCloudGdprStms.addItemDecoration(itemDecor);
    }

    @Override
    public void onClick(View v) {
        // R.id.finish only gets this listener in disableFields, after an account was created.
        switch (v.getId()) {
            case R.id.register:
                if (!checkData()) return;
                UCFProgressDialog.getInstance().show(Register.this);
                // Clears any stored session before creating the account. performRegister runs
                // whatever logout error code comes back, and its callback dismisses the dialog.
                UCFCloudManager.getInstance(Register.this).logoutAndForget(new ICloudManagerListener() {
                    @Override
                    public void onLogoutResult(int errorCode) {
                        performRegister();
                    }
                });
                break;
            case R.id.finish:
                UCFProgressDialog.getInstance().show(Register.this);
                // Checks whether the typed email has been activated. Code 3 logs in with the typed
                // credentials, keeping the dialog until the login callback. Code 4 offers to
                // resend the activation link. Any other code reports the server as unreachable.
                UCFCloudManager.getInstance(Register.this).isAccountActivated(etEmail.getText().toString().trim(), new ICloudManagerListener() {
                    @Override
                    public void onIsAccountActivatedResult(int errorCode) {
                        Log.d("[Register] Is account activated result ", errorCode);
                        if (errorCode == 3) {
                            performLogin(etEmail.getText().toString().trim(), etPassword.getText().toString().trim());
                        } else if (errorCode == 4) {
                            UCFProgressDialog.getInstance().dismiss();
                            displayActivationError();
                        } else {
                            UCFProgressDialog.getInstance().dismiss();
                            displayError(R.string.wizard_error_server_not_reachable);
                        }
                    }
                });
                break;
            case R.id.save:
                if (!checkData()) return;
                performUpdate();
                break;
            case R.id.logout:
                UCFProgressDialog.getInstance().show(Register.this);
                UCFCloudManager.getInstance(this).logoutAndForget(new ICloudManagerListener() {
                    @Override
                    public void onLogoutResult(int errorCode) {
                        UCFProgressDialog.getInstance().dismiss();
                        // Clears the static Login flag before returning to Main in a new task,
                        // then closes this screen.
                        Login.shallConsiderMaxDisclaimer = false;
                        Intent intent = new Intent(getApplicationContext(), Main.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                break;
        }
    }

    /**
     * Called after a successful createAccount. It locks the entries used by finish so the later
     * login uses the same email and password, and it replaces register with finish.
     */
    private void disableFields() {
        etRegister.setEnabled(false);
        etName.setEnabled(false);
        etPassword.setEnabled(false);
        etConfirmPassword.setEnabled(false);
        etEmail.setEnabled(false);
        countrySpinner.setEnabled(false);
        findViewById(R.id.finish).setVisibility(View.VISIBLE);
        findViewById(R.id.register).setVisibility(View.GONE);
        findViewById(R.id.finish).setOnClickListener(this);
    }

    /**
     * Returns false after showing the first failing check. Name and surname are required only in
     * infoUpdate mode. The password match is checked only in registration mode and compares
     * untrimmed text. Other empty fields are not checked here; the createAccount callback maps
     * code 1002 to the all-fields message.
     */
    private boolean checkData() {
        String name = etName.getText().toString().trim();
        String surname = etSurname.getText().toString().trim();
        String password = etPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();

        if (infoUpdate) {
            if (name.isEmpty()) {
                displayError(R.string.cf_alert_empty_user_name);
                return false;
            }
            if (surname.isEmpty()) {
                displayError(R.string.cf_alert_empty_user_surname);
                return false;
            }
        }

        if(!gdprUpdate && !openFromProfile)
            if (!password.equals(confirmPassword)) {
                displayError(R.string.wizard_error_passwords_mismatch);
                return false;
            }

        return true;
    }

    private void performRegister() {
        String name = etName.getText().toString().trim();
        String surname = etSurname.getText().toString().trim();
        String password = etPassword.getText().toString();
        String email = etEmail.getText().toString().trim();
        // The country code is the first two characters of the selected entry; for example, an
        // entry starting "IT" gives "IT". An entry shorter than two characters throws
        // StringIndexOutOfBoundsException.
        String country = ((String) countrySpinner.getSelectedItem()).substring(0, 2);

        UCFCloudUser userToCreate = new UCFCloudUser();
        userToCreate.setName(name);
        userToCreate.setSurname(surname);
        userToCreate.setEmail(email);
        // The email doubles as the username.
        userToCreate.setUsername(email);
        userToCreate.setPassword(password);
        userToCreate.setCountry(country);
        // Sends the device locale as a language tag, such as "it-IT".
        userToCreate.setLanguage(Locale.getDefault().toLanguageTag());

        // Sends the user together with the statements and their acceptance flags. Code 0 means
        // created but not yet usable: the fields lock and a wait message tells the user to finish
        // once the account is activated. Known codes map to specific messages, and any other code
        // reports the server as unreachable.
        UCFCloudManager.getInstance(this).createAccount(userToCreate, cloudGdprStms, new ICloudManagerListener() {
            @Override
            public void onCreateAccountResult(int errorCode) {
                Log.d("[Register] Create account result ", errorCode);
                UCFProgressDialog.getInstance().dismiss();
                if (errorCode == 0) {
                    disableFields();
                    displayMessage(R.string.wizard_norbero_register_finish_wait_message);
                } else
                    switch (errorCode) {
                        case 6:
                            displayError(R.string.wizard_error_email_already_in_use);
                            break;
                        case 1003:
                            displayError(R.string.cf_alert_spacecharacter);
                            break;
                        case 1005:
                            displayError(R.string.wizard_error_email_invalid);
                            break;
                        case 1006:
                            displayError(R.string.wizard_norbero_change_password_error_new_password_not_allowed);
                            break;
                        case 1007:
                            displayError(R.string.wizard_error_password_too_short);
                            break;
                        case 1004:
                            displayError(R.string.wizard_error_username_too_short);
                            break;
                        case 1002:
                            displayError(R.string.wizard_error_all_fields_must_be_filled);
                            break;
                        case 33:
                            displayError(R.string.wizard_error_pending_deletion);
                            break;
                        case 1017:
                            displayError(R.string.wizard_error_terms_waiting);
                            break;
                        case 1018:
                            displayError(R.string.wizard_error_mandatory_terms_not_accepted);
                            break;
                        default:
                            displayError(R.string.wizard_error_server_not_reachable);
                            break;
                    }
            }
        });
    }

    /**
     * With infoUpdate, writes the trimmed name and surname into the current user object and sends
     * it. On success it moves on to the GDPR update if terms are pending or the screen came from
     * the profile; otherwise it starts Main without finishing this screen. Without infoUpdate it
     * goes straight to the GDPR update.
     */
    private void performUpdate() {

        if (infoUpdate) {
            String name = etName.getText().toString().trim();
            String surname = etSurname.getText().toString().trim();
            UCFCloudUser currentUser = UCFCloudManager.getInstance(this).getCurrentUser();
            currentUser.setName(name);
            currentUser.setSurname(surname);
            UCFProgressDialog.getInstance().show(this);
            UCFCloudManager.getInstance(this).setUserProfile(currentUser, new ICloudManagerListener() {
                @Override
                public void onSetUserProfileResult(int errorCode) {
                    Log.d("[Register] Set user profile result ", errorCode);
                    if(errorCode == 0){
                        if(gdprUpdate || openFromProfile)
                            performUpdateUserGdpr();
                        else{
                            UCFProgressDialog.getInstance().dismiss();
                            Intent intent = new Intent(getApplicationContext(), Main.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else {
                        UCFProgressDialog.getInstance().dismiss();
                        displayError(R.string.wizard_error_server_not_reachable);
                    }
                }
            });
        } else {
            performUpdateUserGdpr();
        }
    }

    private void performUpdateUserGdpr(){
        // The dialog may already be up from the profile update in performUpdate, so it is shown
        // only when not already showing.
        if(!UCFProgressDialog.getInstance().isShowing())
            UCFProgressDialog.getInstance().show(this);

        UCFCloudManager.getInstance(Register.this).updateUserGdpr(cloudGdprStms, new ICloudManagerListener() {
            @Override
            public void onUpdateUserGdprResult(int errorCode) {
                Log.d("[Register] Update user GDPR result ", errorCode);
                if(errorCode == 0){
                    // After the statements are stored, logs in again with the credentials kept in
                    // UCFCustoms. If either one is null, the Login screen opens instead.
                    String username = UCFCustoms.getInstance().getCloudUsername();
                    String password = UCFCustoms.getInstance().getCloudPassword();
                    if(username != null && password != null)
                        performLogin(username, password);
                    else {
                        Intent intent = new Intent(getApplicationContext(), Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else
                    switch (errorCode) {
                        case 1017:
                            UCFProgressDialog.getInstance().dismiss();
                            displayError(R.string.wizard_error_terms_waiting);
                            break;
                        case 1018:
                            UCFProgressDialog.getInstance().dismiss();
                            displayError(R.string.wizard_error_mandatory_terms_not_accepted);
                            break;
                        default:
                            UCFProgressDialog.getInstance().dismiss();
                            displayError(R.string.wizard_error_server_not_reachable);
                            break;
                    }
            }
        });
    }

    /**
     * Dismisses the dialog first on every outcome. Success sets RESULT_FIRST_USER, shows a toast
     * only in update modes, starts Main unless the screen came from the profile, and always
     * finishes. Failure shows the unreachable-server error and keeps the screen open.
     */
    private void performLogin(String username, String password) {
        UCFCloudManager.getInstance(Register.this).login(username, password, new ICloudManagerListener() {
            @Override
            public void onLoginResult(int errorCode, String errorMessage) {
                Log.d("[Register] Login result ", errorCode);
                UCFProgressDialog.getInstance().dismiss();
                if (errorCode == 0) {
                    setResult(RESULT_FIRST_USER);
                    if(gdprUpdate || infoUpdate)
                        Toast.makeText(getApplicationContext(), getString(R.string.profile_correctly_updated), Toast.LENGTH_LONG).show();
                    if(!openFromProfile) {
                        Intent intent = new Intent(getApplicationContext(), Main.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    finish();
                } else
                    displayError(R.string.wizard_error_server_not_reachable);
            }
        });
    }

    /**
     * Error alerts use the account-creation error title; displayMessage(int) uses the app name
     * instead. Both build a non-cancelable dialog with only an OK button.
     */
    private void displayError(int id) {
        displayMessage(R.string.account_creation_error, id);
    }

    private void displayMessage(int id) {
        displayMessage(R.string.app_name, id);
    }

    private void displayMessage(int title, int content) {
        new AlertDialog.Builder(this).setMessage(content).setTitle(getString(title)).setCancelable(false).setPositiveButton(R.string.button_ok, null).create().show();
    }

    /**
     * Lets the user dismiss the dialog or resend the activation link to the typed email.
     */
    private void displayActivationError() {
        new AlertDialog.Builder(this).setMessage(R.string.wizard_norbero_register_error_account_not_activated).setTitle(getString(R.string.error)).setNegativeButton(R.string.cf_cancel, null)
                .setPositiveButton(R.string.wizard_norbero_register_send_activation_link, (dialog, which) -> sendActivationEmail()).create().show();
    }

    private void sendActivationEmail() {
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(Register.this).sendActivationEmail(etEmail.getText().toString().trim(), new ICloudManagerListener() {
            @Override
            public void onSendActivationEmailResult(int errorCode) {
                // The log tag reads "[Login]" even though this runs on the registration screen.
                Log.d("[Login] Send activation email result ", errorCode);
                UCFProgressDialog.getInstance().dismiss();
                if (errorCode == 0) {
                    Toast.makeText(getApplicationContext(), R.string.wizard_norbero_activation_link_sent, Toast.LENGTH_LONG).show();
                } else
                    displayError(R.string.wizard_error_server_not_reachable);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In any update mode, back simply closes the screen; registration keeps the default
        // behaviour.
        if(infoUpdate || gdprUpdate || openFromProfile)
            finish();
        else
            super.onBackPressed();
    }
}
