/*
 * Validates account requests on the calling thread and runs the accepted ones against a remote
 * service on a background AsyncTask. Each public request method checks its inputs in a fixed order
 * and reports the first failing check to the callback as an error string without any network call.
 * If all checks pass, the method copies its inputs into instance fields, sets pendingCall, and
 * starts a WebAPITask. The task reads those same fields in doInBackground and delivers the reply
 * to the listener in onPostExecute. setOrigin must receive a non-null value before any request,
 * and requests on one manager should not overlap, because every request shares the same fields.
 */
package it.norbero.callforwarding_sdk.xmlrpc;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Patterns;

import it.norbero.callforwarding_sdk.UCFCustoms;

import java.util.ArrayList;
import java.util.Collections;

public final class UCFAccountManager {

    /**
     * Client-side validation codes, passed straight to the callback before any task is started.
     */
    public final static String ERROR_FILL_FIELDS = "ERROR_FILL_FIELDS";
    public final static String ERROR_INVALID_EMAIL = "ERROR_INVALID_EMAIL";
    public final static String ERROR_USER_TOO_SHORT = "ERROR_USER_TOO_SHORT";
    public final static String ERROR_PASSWORD_TOO_SHORT = "ERROR_PASSWORD_TOO_SHORT";
    public final static String ERROR_PASSWORD_RULES = "ERROR_PASSWORD_RULES";
    public final static String ERROR_INVALID_COUNTRY = "ERROR_INVALID_COUNTRY_CODE";
    public final static String ERROR_USER_CONTAINS_SPACES = "ERROR_USER_CONTAINS_SPACES";
    public final static String ERROR_INVALID_CHARS_IN_USERNAME = "ERROR_INVALID_CHARS_IN_USERNAME";

    /**
     * Returned by every request method while the static origin is still null.
     */
    public final static String MISSING_ORIGIN = "MISSING_ORIGIN";

    /**
     * Within this class only SERVER_OK and SERVER_ERROR_USERNAME_ALREADY_IN_USE are produced
     * locally; any other reply text reaches the listener exactly as received.
     */
    public final static String SERVER_OK = "OK";
    public final static String SERVER_ERROR_UNKNOWN_ACCOUNT = "ERROR_ACCOUNT_DOESNT_EXIST";
    public final static String SERVER_ERROR_ACCOUNT_NOT_ACTIVATED = "ERROR_ACCOUNT_NOT_ACTIVATED";
    public final static String SERVER_ERROR_USERNAME_ALREADY_IN_USE = "ERROR_USERNAME_ALREADY_IN_USE";
    public final static String SERVER_ERROR_INCORRECT_PASSWORD = "ERROR_PASSWORD_DOESNT_MATCH";
    public final static String SERVER_ERROR_EMAIL_ALREADY_USED = "ERROR_EMAIL_ALREADY_IN_USE";
    public final static String SERVER_ERROR_UNKNOWN_EMAIL = "ERROR_EMAIL_DOESNT_EXIST";
    public final static String SERVER_ERROR_NOT_NEW_EMAIL = "ERROR_EMAIL_NEW_SAME_AS_OLD";
    public final static String SERVER_ERROR_INVALID_ACCOUNT = "ERROR_INVALID_ACCOUNT";
    public final static String SERVER_ERROR_DIFFERENT_ORIGIN = "ERROR_DIFFERENT_ORIGIN";

    /**
     * Selects the branch that both doInBackground and onPostExecute take; NONE matches no case, so
     * a task started with NONE does nothing except show and hide progress.
     */
    enum ECalls { NONE, LOGIN, CREATE_ACCOUNT, IS_ACCOUNT_ACTIVATED, CHANGE_PASSWORD, CHANGE_EMAIL, FORGOT_PASSWORD, FORGOT_USERNAME, CUSTOM }

    /**
     * Set by each request method just before execute and read by the task on both threads.
     */
    ECalls pendingCall;

    /**
     * When non-null, this handler shows and hides progress in place of progressDialog.
     */
    ICustomProgressHandler progressHandler;
    final ProgressDialog progressDialog;
    IAccountManagerListener listener;
    IAccountManagerCustomListener customListener;

    /**
     * Overwritten on every getInstance call; the request methods never read it.
     */
    static UCFAccountManager instance;

    String username;
    String password;
    String newPassword;
    String email;
    String countryCode;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask guarantees that fields set in
     * the background step are visible in the post-execute step.
     */
    String result;
    Object customResult;
    String customMethod;
    String[] customParams;

    /**
     * Shared by all managers; the code only tests it for null as a precondition for requests.
     */
    static String origin = null;

    /**
     * Relies on Android's Patterns.EMAIL_ADDRESS matcher and needs a non-null argument.
     */
    private static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The only country codes createAccount accepts. The check is case-sensitive, so "IT" passes
     * and "it" fails.
     */
    private static String[] countryCodes = {
        "AE","AL","DZ","AD","AR","AU","AT","BE","BA","BR","BG","BY","CA","CL","CN","CO","CR","HR",
        "CY","CZ","DK","EC","EG","EE","FI","FR","DE","GB","GR","HK","HU","IS","IN","ID","IE","IL",
        "IT","JM","JP","JO","LB","LI","LU","MK","MT","MX","MD","MC","MA","NL","NZ","NG","NO","PY",
        "PE","PL","PT","QA","RO","RU","SM","SA","SG","SK","SI","ZA","ES","SE","CH","TN","TR","UK",
        "US","UY","VA","VE"
    };

    /**
     * getStringLoading is used as a resource id, so the dialog title and message show the same
     * loading text.
     */
    private UCFAccountManager(Context c) {
        pendingCall = ECalls.NONE;
        progressDialog = new ProgressDialog(c);
        progressDialog.setTitle(UCFCustoms.getStringLoading());
        progressDialog.setMessage(c.getString(UCFCustoms.getStringLoading()));
        progressDialog.setIndeterminate(true);
    }

    /**
     * Takes no parameters and returns null. The inputs come from the manager's fields, and the
     * reply goes back into result or customResult.
     */
    class WebAPITask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            switch (pendingCall) {
                case LOGIN:
                    // The raw reply is kept here and is only interpreted in onPostExecute.
                    result = new XmlRpcHelper().a(username, "sip.provider.example", password);
                    break;
                case CREATE_ACCOUNT:
                    // The pattern below uses *, so an empty non-null reply also becomes
                    // SERVER_ERROR_USERNAME_ALREADY_IN_USE, as does a reply such as "12345".
                    result = new XmlRpcHelper().a(username, "sip.provider.example", email, password, countryCode);
                    // A purely numeric reply is reported as a username already in use
                    if (result != null && result.matches("^[0-9]*$"))
                        result = SERVER_ERROR_USERNAME_ALREADY_IN_USE;
                    break;
                case IS_ACCOUNT_ACTIVATED:
                    result = new XmlRpcHelper().a(username);
                    break;
                case CHANGE_PASSWORD:
                    // The password fields are replaced by what XmlRpcHelper.c returns before the
                    // request, so afterwards they no longer hold the caller's values.
                    password = XmlRpcHelper.c(username, "sip.provider.example", password);
                    newPassword = XmlRpcHelper.c(username, "sip.provider.example", newPassword);
                    result = new XmlRpcHelper().b(username, password, newPassword);
                    break;
                case CHANGE_EMAIL:
                    // Only the current password is replaced here; the email field is sent as the
                    // caller gave it.
                    password = XmlRpcHelper.c(username, "sip.provider.example", password);
                    result = new XmlRpcHelper().changeAccountEmail(username, password, email);
                    break;
                case FORGOT_PASSWORD:
                    // The username field holds whatever RecoverPasswordByUsernameOrEmail received,
                    // which may be an email address.
                    result = new XmlRpcHelper().b(username);
                    break;
                case FORGOT_USERNAME:
                    result = new XmlRpcHelper().c(email);
                    break;
                case CUSTOM:
                    // Custom calls store their reply in customResult and leave result unchanged.
                    customResult = new XmlRpcHelper().a(customMethod, customParams);
                    break;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // A null reply becomes "", so the matches() call below never receives null.
            if (result == null) result = "";
            switch (pendingCall) {
                case LOGIN:
                    // A purely numeric reply means the login succeeded
                    if (result.matches("^[0-9]+$")) {
                        // The stored account is cleared first and then replaced with the username
                        // and password fields, which LOGIN leaves as the caller passed them. For
                        // example, "4821" becomes SERVER_OK, while "" or
                        // "ERROR_PASSWORD_DOESNT_MATCH" is passed through unchanged.
                        UCFCustoms.getInstance().forgetAccountData();
                        UCFCustoms.getInstance().loginWithAccount(username, password);
                        result = SERVER_OK;
                    }
                    listener.onResult(result);
                    break;
                case CREATE_ACCOUNT:
                case IS_ACCOUNT_ACTIVATED:
                case CHANGE_PASSWORD:
                case CHANGE_EMAIL:
                case FORGOT_PASSWORD:
                case FORGOT_USERNAME:
                    listener.onResult(result);
                    break;
                case CUSTOM:
                    // customResult is passed as received and may be null.
                    customListener.onResult(customResult);
                    break;
            }

            // With a custom handler only hideProgressDialog runs. pendingCall and listener are
            // reset only on the built-in dialog path.
            if (progressHandler != null)
                progressHandler.hideProgressDialog();
            else {
                try {
                    // An exception from dismiss is printed and ignored, so the state reset below
                    // still runs.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                pendingCall = ECalls.NONE;

                progressHandler = null;
                listener = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressHandler != null)
                progressHandler.showProgressDialog();
            else {
                try {
                    if (progressDialog != null)
                        progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Whitelist check, one character at a time. An empty string returns true, a space fails (for
     * example "a b" fails at index 1), and "user.name" passes.
     */
    public static boolean isUsernameValid(String username) {
        String validChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" + "-_.!()~*=+$/";

        for (int i = 0; i < username.length(); i++) {
            if (!validChars.contains(String.valueOf(username.charAt(i))))
                return false;
        }

        return true;
    }

    /**
     * Requires at least one lowercase letter, one uppercase letter and one digit, and the password
     * must not contain the username (case-sensitive). With username "bob", "Bob123" passes, while
     * "xbob1A" fails. An empty username is contained in every string, so it always fails.
     */
    private static boolean isPasswordValid(String password, String username) {
        if (password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).+$") && !password.contains(username))
            return true;
        else
            return false;
    }

    public static void setOrigin(String o) { origin = o; }

    /**
     * Delegates to XmlRpcHelper.escapeCharacters; nothing in this class calls it.
     */
    public static String escapePassword(String p) {
        return XmlRpcHelper.escapeCharacters(p);
    }

    /**
     * Always builds a new manager and replaces the static instance. The request methods write
     * their inputs to the manager they are called on.
     */
    public static UCFAccountManager getInstance(Context c) {
        instance = new UCFAccountManager(c);
        return instance;
    }

    /**
     * No input validation is done. Even MISSING_ORIGIN is delivered to the custom callback as an
     * Object.
     */
    public final void performCustomRequest(String methodName, String[] params, final IAccountManagerCustomListener callback) {
        if (origin == null) {
            callback.onResult(MISSING_ORIGIN);
            return;
        }

        pendingCall = ECalls.CUSTOM;
        this.customMethod = methodName;
        this.customParams = params;
        this.customListener = callback;

        new WebAPITask().execute();
    }

    /**
     * An empty username passes isUsernameValid, so only the character whitelist is checked before
     * the task starts.
     */
    public final void isAccountActivated(final String username, final IAccountManagerListener callback) {
        if (origin == null) {
            callback.onResult(MISSING_ORIGIN);
            return;
        }

        if (!isUsernameValid(username)) {
            callback.onResult(ERROR_INVALID_CHARS_IN_USERNAME);
            return;
        }

        this.username = username;
        this.listener = callback;
        pendingCall = ECalls.IS_ACCOUNT_ACTIVATED;

        new WebAPITask().execute();
    }

    /**
     * Spaces are checked before the whitelist, so "a b" yields ERROR_USER_CONTAINS_SPACES rather
     * than ERROR_INVALID_CHARS_IN_USERNAME. Username and password must be non-null.
     */
    public final void login(final String username, final String password, final IAccountManagerListener callback) {
        if (origin == null) {
            callback.onResult(MISSING_ORIGIN);
            return;
        }

        if (username.length() < UCFCustoms.getInstance().getUsernameMinLength()) {
            callback.onResult(ERROR_USER_TOO_SHORT);
            return;
        }

        if (username.contains(" ")) {
            callback.onResult(ERROR_USER_CONTAINS_SPACES);
            return;
        }

        if (!isUsernameValid(username)) {
            callback.onResult(ERROR_INVALID_CHARS_IN_USERNAME);
            return;
        }

        if (password.length() < UCFCustoms.getInstance().getPasswordMinLength()) {
            callback.onResult(ERROR_PASSWORD_TOO_SHORT);
            return;
        }

        this.username = username;
        this.password = password;
        this.listener = callback;
        pendingCall = ECalls.LOGIN;

        new WebAPITask().execute();
    }

    /**
     * The country check comes first, so empty fields combined with an unknown code still report
     * ERROR_INVALID_COUNTRY. Later checks run in the order fill, spaces, characters, lengths,
     * password rules and email.
     */
    public final void createAccount(final String username, final String password, final String email, final String countryCode, final IAccountManagerListener callback) {
        if (origin == null) {
            callback.onResult(MISSING_ORIGIN);
            return;
        }

        // The array is copied into a list on every call only so that contains can be used.
        ArrayList<String> countryCodes = new ArrayList<String>();
        Collections.addAll(countryCodes, UCFAccountManager.countryCodes);
        if (countryCode == null || !countryCodes.contains(countryCode)) {
            callback.onResult(ERROR_INVALID_COUNTRY);
            return;
        }

        if (username == null || password == null || email == null || username.length() == 0 || password.length() == 0 || email.length() == 0) {
            callback.onResult(ERROR_FILL_FIELDS);
            return;
        }

        if (username.contains(" ")) {
            callback.onResult(ERROR_USER_CONTAINS_SPACES);
            return;
        }

        if (!isUsernameValid(username)) {
            callback.onResult(ERROR_INVALID_CHARS_IN_USERNAME);
            return;
        }

        if (username.length() < UCFCustoms.getInstance().getUsernameMinLength()) {
            callback.onResult(ERROR_USER_TOO_SHORT);
            return;
        }

        if (password.length() < UCFCustoms.getInstance().getPasswordMinLength()) {
            callback.onResult(ERROR_PASSWORD_TOO_SHORT);
            return;
        }

        if (!isPasswordValid(password, username)) {
            callback.onResult(ERROR_PASSWORD_RULES);
            return;
        }

        if (!isEmailValid(email)) {
            callback.onResult(ERROR_INVALID_EMAIL);
            return;
        }

        this.username = username;
        this.password = password;
        this.email = email;
        this.countryCode = countryCode;
        this.listener = callback;
        pendingCall = ECalls.CREATE_ACCOUNT;

        new WebAPITask().execute();
    }

    /**
     * The current password is only checked for being non-empty; length and rules apply to
     * newPassword alone. All three strings must be non-null.
     */
    public final void changeAccountPassword(final String username, final String password, final String newPassword, final IAccountManagerListener callback) {
        if (origin == null) {
            callback.onResult(MISSING_ORIGIN);
            return;
        }

        if (!isUsernameValid(username)) {
            callback.onResult(ERROR_INVALID_CHARS_IN_USERNAME);
            return;
        }

        if (password.length() == 0 || newPassword.length() == 0) {
            callback.onResult(ERROR_FILL_FIELDS);
            return;
        }

        if (newPassword.length() < UCFCustoms.getInstance().getPasswordMinLength()) {
            callback.onResult(ERROR_PASSWORD_TOO_SHORT);
            return;
        }

        if (!isPasswordValid(newPassword, username)) {
            callback.onResult(ERROR_PASSWORD_RULES);
            return;
        }

        this.username = username;
        this.password = password;
        this.newPassword = newPassword;
        this.listener = callback;
        pendingCall = ECalls.CHANGE_PASSWORD;

        new WebAPITask().execute();
    }

    /**
     * isUsernameValid runs before the null checks, so callers must pass a non-null username.
     */
    public final void changeAccountEmail(final String username, final String password, final String newEmail, final IAccountManagerListener callback) {
        if (origin == null) {
            callback.onResult(MISSING_ORIGIN);
            return;
        }

        if (!isUsernameValid(username)) {
            callback.onResult(ERROR_INVALID_CHARS_IN_USERNAME);
            return;
        }

        if (username == null || password == null || newEmail == null || username.length() == 0 || password.length() == 0 || newEmail.length() == 0) {
            callback.onResult(ERROR_FILL_FIELDS);
            return;
        }

        if (!isEmailValid(newEmail)) {
            callback.onResult(ERROR_INVALID_EMAIL);
            return;
        }

        this.username = username;
        this.password = password;
        this.email = newEmail;
        this.listener = callback;
        pendingCall = ECalls.CHANGE_EMAIL;

        new WebAPITask().execute();
    }

    /**
     * Only the email is stored; username and password fields keep their earlier values.
     */
    public final void recoverUsername(final String email, final IAccountManagerListener callback) {
        if (origin == null) {
            callback.onResult(MISSING_ORIGIN);
            return;
        }

        if (email == null || email.length() == 0) {
            callback.onResult(ERROR_FILL_FIELDS);
            return;
        }

        if (!isEmailValid(email)) {
            callback.onResult(ERROR_INVALID_EMAIL);
            return;
        }

        this.email = email;
        this.listener = callback;
        pendingCall = ECalls.FORGOT_USERNAME;

        new WebAPITask().execute();
    }

    public final void RecoverPasswordByUsernameOrEmail(final String usernameOrEmail, final IAccountManagerListener callback) {
        if (origin == null) {
            callback.onResult(MISSING_ORIGIN);
            return;
        }

        if (usernameOrEmail == null || usernameOrEmail.length() <= 0) {
            callback.onResult(ERROR_FILL_FIELDS);
            return;
        }

        if (!isEmailValid(usernameOrEmail) && !isUsernameValid(usernameOrEmail)) {
            callback.onResult(ERROR_INVALID_CHARS_IN_USERNAME);
            return;
        }

        this.username = usernameOrEmail;
        this.listener = callback;
        pendingCall = ECalls.FORGOT_PASSWORD;

        new WebAPITask().execute();
    }

    /**
     * The handler stays set for later requests on this manager, because onPostExecute only nulls
     * progressHandler on the path where it is already null.
     */
    public final void useCustomListener(ICustomProgressHandler listener){
        progressHandler = listener;
    }
}
