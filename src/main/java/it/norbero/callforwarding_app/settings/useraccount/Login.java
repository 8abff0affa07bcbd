/*
 * Shows the cloud account sign-in screen. It prefills the fields from stored cloud or SIP
 * credentials, sends them to the cloud manager when login is tapped, and maps a non-zero numeric
 * result to a dialog. On success it only saves the remember-me choice. Moving on to Main happens
 * separately, when the cloud manager reports a logged-in state through the login listener that
 * onCreate registers and onDestroy removes. onResume requests a login and checks permissions.
 * Holding the login or register button for about twelve seconds shares a log archive or opens the
 * command screen.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.norbero.callforwarding_app.Command;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.Permissions;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.LogCallBack;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerLoginListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for the login, password-recovery and register buttons, and as the
 * cloud login listener. Through the registrationChanged override it also keeps
 * Main.isRegistrationOk in step with the registration status.
 */
public class Login extends UCFGenericActivity implements View.OnClickListener, ICloudManagerLoginListener {

    private EditText etUsername, etPassword;
    private android.widget.CheckBox cbShowPassword;

    /**
     * Static, so it is shared by every Login instance and by Profile. onResume shows the
     * disclaimer only while this is true, and the disclaimer's OK button and Profile's logout both
     * set it to false.
     */
    public static boolean shallConsiderMaxDisclaimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // A background is picked only when the SDK manager exists. The server string must match
        // one of the cases exactly, including the trailing slash. Any other value keeps the
        // layout's own background.
        if (UCFManager.isInstanciated()) {
            switch (UCFCustoms.getInstance().getCloudServer()) {
                case "https://vendor-a-main.example/":
                    ((RelativeLayout)findViewById(R.id.mainLayout)).setBackgroundResource(R.drawable.wallpaper_norbero_login_default);
                    break;
                case "https://vendor-a-test.example/":
                    ((RelativeLayout)findViewById(R.id.mainLayout)).setBackgroundResource(R.drawable.wallpaper_norbero_dev);
                    break;
                case "https://vendor-b-test.example/":
                    ((RelativeLayout)findViewById(R.id.mainLayout)).setBackgroundResource(R.drawable.wallpaper_golmar_dev);
                    break;
                case "https://vendor-a-stage.example/":
                    ((RelativeLayout)findViewById(R.id.mainLayout)).setBackgroundResource(R.drawable.wallpaper_norbero_preprod);
                    break;
                case "https://vendor-b-stage.example/":
                    ((RelativeLayout)findViewById(R.id.mainLayout)).setBackgroundResource(R.drawable.wallpaper_golmar_preprod);
                    break;
                case "https://vendor-b-main.example/":
                    ((RelativeLayout)findViewById(R.id.mainLayout)).setBackgroundResource(R.drawable.wallpaper_golmar_prod);
                    break;
            }
        }
        // Sets Main.isRegistrationOk from the current status once at creation; later changes
        // arrive through registrationChanged.
        updateRegistrationStatus();

        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.password_recovery).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);

        etUsername = findViewById(R.id.name);
        etPassword = findViewById(R.id.password);
        cbShowPassword = findViewById(R.id.cb_show_password);
        cbShowPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows the password as plain text, and unchecking puts the
                // masking back.
                etPassword.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            }
        });

        String username = UCFCustoms.getInstance().getCloudUsername();
        String password = UCFCustoms.getInstance().getCloudPassword();

        // Stored cloud credentials win, but only if both are non-null; otherwise the stored SIP
        // credentials are tried.
        if ((username != null) && (password != null)) {
            etUsername.setText(username);
            etPassword.setText(password);
        } else {

            String usernameSip = UCFCustoms.getInstance().getExistingStoredSipUsername();
            String passwordSip = UCFCustoms.getInstance().getExistingStoredSipPassword();

            // The SIP username must be non-empty. The SIP password only has to be non-null, so an
            // empty password is still filled in.
            if (usernameSip != null && !usernameSip.equals("") &&
                passwordSip != null) {
                // Only the part before the first "@" is kept: for example "user1@host" becomes
                // "user1", and "user1" with no "@" stays "user1".
                etUsername.setText(usernameSip.split("@")[0]);
                etPassword.setText(passwordSip);
            }
        }

        CheckBox rememberMe = findViewById(R.id.cb_remember_me);
        // The checkbox only shows the stored value here; it is written back only after a
        // successful login.
        rememberMe.setChecked(UCFCustoms.getRememberMe(this));

        initSendLogFile();
        initCommand();

        // Paired with removeLoginListener in onDestroy. The callback that moves to Main is
        // onCloudLoginStatusChanged.
        UCFCloudManager.getInstance(this).addLoginListener(this);
    }

    /**
     * Counts the 200 ms timer ticks during which the login button is still held. It goes back to
     * zero when the button is released or the threshold is reached.
     */
    private int loginLongClickCounter;
    /**
     * A long press starts a Timer whose first tick comes after 100 ms and then every 200 ms. The
     * 60th tick lands 100 + 59 × 200 = 11,900 ms after the long click fires. At that point the SDK
     * logger builds a zip file, and it is offered through an ACTION_SEND share chooser.
     */
    private void initSendLogFile() {
        loginLongClickCounter = 0;
        findViewById(R.id.login).setOnLongClickListener(
                v -> {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Releasing the button at any tick cancels the timer and resets the
                            // count, so the hold must be unbroken to reach 60.
                            if (findViewById(R.id.login).isPressed()) {
                                // TimerTask runs on the Timer's own thread. The counter update and
                                // the activity start are therefore posted to the main looper,
                                // which also keeps every counter change on one thread.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    loginLongClickCounter++;
                                    // Because the counter is reset to zero right after reaching
                                    // 60, the modulo test fires exactly once per continuous hold.
                                    if (loginLongClickCounter % 60 == 0) {
                                        timer.cancel();
                                        loginLongClickCounter = 0;
                                        it.norbero.callforwarding_sdk.logger.Log.getLogZipFile(new LogCallBack() {
                                            @Override
                                            public void onLogZipFileGot(Uri logUri) {
                                                Intent shareIntent = new Intent();
                                                shareIntent.setAction(Intent.ACTION_SEND);
                                                shareIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                                                // Grants the receiving app read access to the zip's
                                                // URI. Without it, the share target may be unable to
                                                // open the attachment.
                                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                shareIntent.setType("application/zip");
                                                startActivity(shareIntent);
                                            }
                                        });
                                    }
                                });
                            } else {
                                timer.cancel();
                                loginLongClickCounter = 0;
                            }
                        }
                    }, 100, 200);
                    // Returning true consumes the long click, so releasing the button does not
                    // also run the login click.
                    return true;
                }
        );
    }

    private int registerLongClickCounter;
    /**
     * Uses the same tick timing as initSendLogFile, about 11.9 seconds of holding, but on the
     * register button, and it opens Command instead of sharing logs. The two handlers keep
     * separate counters.
     */
    private void initCommand() {
        registerLongClickCounter = 0;
        findViewById(R.id.register).setOnLongClickListener(
                v -> {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (findViewById(R.id.register).isPressed()) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    registerLongClickCounter++;
                                    if (registerLongClickCounter % 60 == 0) {
                                        timer.cancel();
                                        registerLongClickCounter = 0;
                                        startActivity(new Intent().setClass(Login.this, Command.class));
                                    }
                                });
                            } else {
                                timer.cancel();
                                registerLongClickCounter = 0;
                            }
                        }
                    }, 100, 200);
                    // Consuming the long click keeps the normal register click, with its GDPR
                    // fetch, from also running.
                    return true;
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A login is requested on every resume. If it leads to a logged-in state, navigation
        // happens in onCloudLoginStatusChanged.
        UCFManager.loginNow();

        // Only one of three branches runs, checked in this order: open the permission screen if a
        // request is needed; otherwise block with a dialog if any permission is missing; otherwise
        // maybe show the disclaimer. checkAppUpdate runs after whichever branch ran.
        if(Permissions.isRequestNeeded(this))
            startActivity(new Intent(this, Permissions.class));
        else if(!Permissions.allPermissionsGranted(this)) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.user_permissions_not_accepted)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Main.isExiting is set before Main is started, with request code 780,
                            // and this screen finishes.
                            Main.isExiting = true;
                            Login.this.finish();
                            Intent intent = new Intent();
                            intent.setClass(Login.this, Main.class);
                            Login.this.startActivityForResult(intent, 780);
                        }
                    })
                    .setNegativeButton(R.string.go_to_app_permissions_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package URI points the system settings at this app's own details
                            // page. Returning from settings calls onResume again, which checks the
                            // permissions once more.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        } else if (Compatibility.isDeviceMax() && shallConsiderMaxDisclaimer && !UCFCustoms.getInstance().isAccountConfigured()) {
            // Shown only when Compatibility reports that kind of device, the static flag is true,
            // and no account is configured yet. Once OK clears the flag, later resumes skip the
            // dialog until something sets it again.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.app_for_max_monitor_usage_disclaimer);
            alertDialogBuilder.setTitle(R.string.warning);
            alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shallConsiderMaxDisclaimer = false;
                }
            });
            // Not cancelable, so the flag is cleared only when OK is pressed.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.create().show();
        }
        checkAppUpdate();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.password_recovery) {
            Intent intent = new Intent(this, RecoverPassword.class);
            // Register uses the same request code 667. onActivityResult ignores the request code
            // and looks only at the result code.
            startActivityForResult(intent, 667);
        } else if (id == R.id.login) {
            UCFProgressDialog.getInstance().show(this);
            // The username is trimmed but the password is sent exactly as typed, so leading or
            // trailing spaces in it are kept.
            UCFCloudManager.getInstance(this).login(etUsername.getText().toString().trim(), etPassword.getText().toString(), new ICloudManagerListener() {
                @Override
                public void onLoginResult(int result, String username) {
                    it.norbero.callforwarding_sdk.logger.Log.d("[Login] Login result ", result);
                    // Dismissed before anything else so that no result leaves the progress dialog
                    // showing over the error dialogs.
                    UCFProgressDialog.getInstance().dismiss();
                    if (result != 0) {
                        // 7 and 1013 share the invalid-credentials message. Any code not listed
                        // falls to default, which shares case 1's body.
                        switch (result) {
                            case 2:
                                displayError(R.string.wizard_error_server_not_reachable);
                                break;

                            case 7:
                            case 1013:
                                displayError(R.string.cf_wizard_error_invalid_username_or_pwd);
                                break;

                            case 8:
                                displayActivationError();
                                break;

                            case 1003:
                                displayError(R.string.cf_alert_spacecharacter);
                                break;

                            case 1004:
                                displayError(R.string.wizard_error_username_too_short);
                                break;

                            case 1005:
                                displayError(R.string.wizard_error_username_invalid);
                                break;

                            case 5:
                                displayError(R.string.cf_wizard_error_invalid_user);
                                break;

                            case 33:
                                displayError(R.string.wizard_norbero_register_error_account_pending_deletion);
                                break;

                            // On 9, a non-empty username from the server replaces the typed
                            // username and an info dialog is shown. An empty one is treated as the
                            // service being unavailable.
                            case 9:
                                if (!username.isEmpty()) {
                                    etUsername.setText(username);
                                    displayInfo(R.string.wizard_login_with_norbero_cloud);
                                } else {
                                    displayError(R.string.wizard_error_service_not_available);
                                }
                                break;

                            // 1018 sends the user to registration as a new task and closes this
                            // screen.
                            case 1018:
                                Intent intent = new Intent(getApplicationContext(), Register.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                                break;

                            case 1020:
                                displayError(R.string.wizard_error_missing_password);
                                break;

                            default:
                            // The default label sits on the same body as 1, so unknown codes show
                            // the invalid username-or-password message.
                            case 1:
                                displayError(R.string.cf_wizard_error_invalid_username_or_pwd);
                                break;
                        }
                        // Returning here means a failed login never saves remember-me or sets the
                        // result.
                        return;
                    }
                    // Reads the checkbox when the result arrives, not when the button was pressed.
                    UCFCustoms.setRememberMe(getApplicationContext(), ((CheckBox) findViewById(R.id.cb_remember_me)).isChecked());

                    // The result is set, but this screen does not finish here; closing is left to
                    // onCloudLoginStatusChanged.
                    setResult(Activity.RESULT_FIRST_USER);
                }
            });
        } else if (id == R.id.register) {
            UCFProgressDialog.getInstance().show(this);
            // The GDPR statements are fetched first, and the Register screen is opened only when
            // that fetch returns 0. Any other result shows the server-not-reachable error.
            UCFCloudManager.getInstance(this).getGdprStms(new ICloudManagerListener() {
                @Override
                public void onGetGdprStmsResult(int result) {
                    UCFProgressDialog.getInstance().dismiss();
                    it.norbero.callforwarding_sdk.logger.Log.d("[Login] Get Gdpr Statements result ", result);
                    if (result == 0) {
                        Intent intent = new Intent(Login.this, Register.class);
                        startActivityForResult(intent, 667);
                    } else {
                        displayError(R.string.wizard_error_server_not_reachable);
                    }
                }
            });
        }
    }

    @Override
    public void onCloudLoginStatusChanged() {
        // Acts only on a logged-in state. A change to logged out leaves this screen open.
        if (UCFCloudManager.isLoggedIn()) {
            Intent intent = new Intent(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            finish();
        }
    }

    private void updateRegistrationStatus() {
        updateRegistrationStatus(UCFManager.getInstance().getRegistrationStatus());
    }

    private void updateRegistrationStatus(ERegistrationStatus status) {
        // Ok and IncomingDisabled count as registered, and None and Failed do not. Any other
        // status leaves Main.isRegistrationOk unchanged.
        switch (status) {
            case Ok :
            case IncomingDisabled:
                Main.isRegistrationOk = true;
                break;
            case None :
            case Failed:
                Main.isRegistrationOk = false;
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen returning RESULT_FIRST_USER, such as a confirmed password recovery,
        // closes this screen and passes the same code up to its caller, whatever the request code
        // was.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    public void registrationChanged(final ERegistrationStatus status) {
        // The update is posted to the UI thread, the same thread that runs the initial update in
        // onCreate.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        it.norbero.callforwarding_sdk.logger.Log.i("Internet connection: Executing updateRegistrationStatus");
                        Login.this.updateRegistrationStatus(status);
                    }
                });
    }

    /**
     * displayInfo and displayError differ only in their title. A null listener on OK just
     * dismisses the dialog.
     */
    private void displayInfo(int infoId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(infoId)
                .setTitle(getString(R.string.cf_info))
                .setPositiveButton(R.string.button_ok, null);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private void displayError(int errorId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(errorId)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Used for result 8. The positive button sends a new activation link, and Cancel only
     * dismisses.
     */
    private void displayActivationError() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.wizard_norbero_register_error_account_not_activated)
                .setTitle(getString(R.string.error))
                .setNegativeButton(R.string.cf_cancel, null)
                .setPositiveButton(R.string.wizard_norbero_register_send_activation_link, (dialog, which) -> sendActivationEmail());
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Sends whatever the username field holds at that moment, trimmed, which may differ from the
     * name that was just tried.
     */
    private void sendActivationEmail() {
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).sendActivationEmail(etUsername.getText().toString().trim(), new ICloudManagerListener() {
            @Override
            public void onSendActivationEmailResult(int result) {
                it.norbero.callforwarding_sdk.logger.Log.d("[Login] Send activation email result ", result);
                UCFProgressDialog.getInstance().dismiss();
                // Any non-zero result shows the same server-not-reachable error; 0 shows a long
                // toast.
                if (result != 0) {
                    displayError(R.string.wizard_error_server_not_reachable);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.wizard_norbero_activation_link_sent, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Without auto-login, Back logs out and restarts Main with both exit flags set. With
        // auto-login, Back behaves normally.
        if (!UCFCustoms.getAutoLogin(this)) {
            UCFCloudManager.getInstance(this).logoutAndSetExit(new ICloudManagerListener() {
                @Override
                public void onLogoutResult(int result) {
                    // Runs whatever result the logout reports.
                    Main.isExiting = true;
                    Main.isExitingImmediately = true;
                    Intent i = new Intent(getApplicationContext(), Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the cloud manager from calling back into this destroyed activity. It also
        // dismisses the shared progress dialog in case a request was still pending.
        UCFCloudManager.getInstance(this).removeLoginListener(this);
        UCFProgressDialog.getInstance().dismiss();
    }
}
