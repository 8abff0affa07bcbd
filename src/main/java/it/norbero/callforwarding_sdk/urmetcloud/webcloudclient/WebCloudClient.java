/*
 * Wraps the cloud server's account, login, device, channel-sharing, user-data, GDPR and
 * push-registration endpoints behind blocking, synchronized methods that each return a
 * WebCloudResponse made of a WebCloudResult code and, where the endpoint supplies one, the
 * response body. Each API method joins the static base URL with one of the path constants,
 * prepares a url-encoded form, JSON, multipart or empty body when the request needs one, and hands
 * the request to one of the execute helpers. The helpers run it on the shared OkHttp client and
 * copy the status code and body text into an HttpResponse. The calling method then maps that
 * status, and for some endpoints fields of the parsed JSON body, onto a result code. Login and a
 * successful logout remove the PREF_COOKIES entry from default shared preferences, and every
 * constructor call rewrites the base URL that all instances share.
 */
package it.norbero.callforwarding_sdk.urmetcloud.webcloudclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * One instance owns one configured OkHttpClient. Every public API method and every execute helper
 * is synchronized on the instance, so at most one request per instance is in flight at a time.
 * Java monitors are reentrant, so nested calls such as login calling checkLoginFailed, or any API
 * method calling an execute helper, do not block on themselves. The network calls use OkHttp's
 * blocking execute and finish on the calling thread.
 */
public class WebCloudClient {
    /**
     * Content type passed to executePost by most POST endpoints. This includes endpoints whose
     * body is the text produced by JSONObject.toJSONString, so the declared type and the body
     * format do not always match.
     */
    private final String MEDIA_TYPE_WWW_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    /**
     * Passed to executePost only by addChannelsToDevice and setMasterSharing.
     */
    private final String MEDIA_TYPE_JSON = "application/json";

    /**
     * Parsed once and used only by executePut, so every PUT request declares a UTF-8 JSON body
     * whatever text the caller passes.
     */
    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Every execute helper sends its request through this client. The constructor replaces the
     * plain client it first creates with the one built with interceptors.
     */
    private OkHttpClient client;

    /**
     * Paths relative to API_BASE_URL and joined to it by plain string concatenation, so none of
     * them starts with a slash. Paths ending in "/" take an identifier appended directly after
     * them. For example, API_URL_GET_DEVICE_STATUS followed by device id "42" gives
     * "tool/callmeapi/private/get_device_status/42" after the base.
     */
    private final static String API_URL_CREATE_ACCOUNT = "tool/multiapi/public/register/";
    private final static String API_URL_USER_DATA = "tool/multiapi/private/userdata/";
    private final static String API_URL_GET_GDPR_STMS = "tool/webapi/public/get_gdpr_stm/";
    private final static String API_URL_CHECK_LOGIN_FAILED = "tool/webapi/public/index.php/check_gdpr_27287";
    private final static String API_URL_RECOVER_PASSWORD = "tool/multiapi/public/recovery/";
    private final static String API_URL_CHANGE_PASSWORD = "tool/multiapi/private/user/password";
    private final static String API_URL_GET_GDPR_STATUS = "tool/multiapi/private/user/getGDPR_status";
    private final static String API_URL_SET_PUSH_NOTIFICATION_REGISTRATION_ID = "tool/webapi/private/index.php/push_androidregister/";
    private final static String API_URL_RESET_PUSH_NOTIFICATION_REGISTRATION_ID = "tool/webapi/private/index.php/push_androidunregister/";
    private final static String API_URL_GET_USER_PROFILE = "tool/multiapi/private/getuserprofile/";
    private final static String API_URL_SET_USER_PROFILE = "tool/multiapi/private/updateuserprofile/";
    private final static String API_URL_DELETE_USER = "tool/multiapi/private/deleteuser";
    private final static String API_URL_LOGIN = "tool/index.php";
    private final static String API_URL_SEND_ACTIVATION_EMAIL = "tool/webapi/public/index.php/check_gdpr_27286";
    private final static String API_URL_IS_ACCOUNT_ACTIVATED = "tool/callmeapi/public/is_account_activated/";
    private final static String API_URL_UPDATE_USER_GDPR = "tool/multiapi/private/updateuserGDPR/";
    private final static String API_URL_LOGOUT = "tool/logout.php";
    private final static String API_URL_CLONE_SIP_TO_UC = "tool/callmeapi/public/clone_SIP2UC_no_mail_confirm";
    private final static String API_URL_CREATE_SIP_ACCOUNT = "tool/callmeapi/private/create_sip_account_no_mail_confirm";
    private final static String API_URL_GET_DEVICE_STATUS = "tool/callmeapi/private/get_device_status/";
    private final static String API_URL_SET_DEVICE_STATUS = "tool/callmeapi/private/set_device_status/";
    private final static String API_URL_SET_CHANNEL_INFO = "tool/callmeapi/private/set_channel_info/";
    private final static String API_URL_CREATE_2VOICE_DOORPHONE_SIP_ACCOUNTS = "tool/callmeapi/private/create_2voice_doorhpone_sip_accounts/";
    private final static String API_URL_CREATE_108383_SIP_ACCOUNTS = "tool/callmeapi/private/create_1083_83_sip_accounts/";
    /**
     * Template rather than a finished path: getRequestedSipAccountUrl swaps the literal "[DEVICE]"
     * for a name derived from an EDeviceType before the identifier is appended.
     */
    private final static String API_URL_GET_GENERIC_SIP_ACCOUNTS = "tool/callmeapi/private/get_[DEVICE]_sip_accounts/";
    private final static String API_URL_GET_2VOICE_DOORPHONE_SIP_ACCOUNTS = "tool/callmeapi/private/get_2voice_doorhpone_sip_account/";
    private final static String API_URL_GET_108383_SIP_ACCOUNTS = "tool/callmeapi/private/get_1083_83_sip_accounts/";
    private final static String API_URL_SET_DEVICE_INSTALLATION_NAME = "tool/callmeapi/private/set_device_installation_name/";
    private final static String API_URL_SET_CHANNEL_FLAGS = "tool/callmeapi/private/set_channel_flags/";
    private final static String API_URL_GET_CHANNEL_FLAGS = "tool/callmeapi/private/get_channel_flags/";
    private final static String API_URL_GET_MY_DEVICES = "tool/callmeapi/private/get_my_devices";
    private final static String API_URL_SET_NEW_SHARING = "tool/callmeapi/private/set_new_sharing";
    private final static String API_URL_SET_MY_RELATION_NAME = "tool/callmeapi/private/set_my_relation_name/";
    private final static String API_URL_GET_SHARING_USERS = "tool/callmeapi/private/get_sharing_users/";
    private final static String API_URL_REMOVE_MY_RELATION = "tool/callmeapi/private/remove_my_relation/";
    private final static String API_URL_REMOVE_SHARING = "tool/callmeapi/private/remove_sharing/";
    private final static String API_URL_GET_SHARING_TOKEN = "tool/callmeapi/private/get_sharing_token/";
    private final static String API_URL_REPLACE_DEVICE = "tool/callmeapi/private/replace_device/";
    private final static String API_URL_ADD_DEVICE_TO_UC = "tool/callmeapi/private/add_device_2UC/";
    private final static String API_URL_ADD_CHANNELS_TO_DEVICE = "tool/callmeapi/private/add_channels_to_device/";
    private final static String API_URL_SET_MASTER_SHARING = "tool/callmeapi/private/set_master_sharing_UID_channel_number/";
    private final static String API_URL_GET_SIP_ACCOUNT_FROM_CHANNEL = "tool/callmeapi/private/get_SIP_account_from_channel/";

    /**
     * Static, so it is shared by every instance. Each constructor call overwrites it with the
     * configured cloud server, and the last instance created decides the host for all of them. The
     * value must end with "/" because the path constants do not start with one.
     */
    private static String API_BASE_URL = "https://www.cloud.example/";

    /**
     * Kept for reading default shared preferences in clearCookies and for the package name sent by
     * the push-registration methods.
     */
    private Context mContext;

    /**
     * Builds the HTTP client with a user-agent interceptor, the two cookie interceptors and,
     * optionally, a body-level logging interceptor. It also reads the base URL, app name and
     * version that those pieces need.
     */
    public WebCloudClient(Context context) {
        mContext = context;

        Log.d("[WebCloudClient] Initializing...");

        // Replaces the static default before any request can run, so every path below is resolved
        // against the configured server.
        API_BASE_URL = UCFCustoms.getInstance().getCloudServer();

        // The user agent comes from a string resource whose id UCFCustoms.getAppName returns. An
        // id that does not exist makes getString throw, and construction fails.
        String userAgent = context.getString(UCFCustoms.getAppName(context));
        // Fallback version that the user-agent interceptor receives when the package manager
        // cannot find this package's info. The catch below leaves it unchanged in that case.
        String versionName = "0.00";

        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        // Forwards OkHttp's request and response lines to the project logger. At BODY level it
        // includes headers and full bodies, which means credentials and tokens from the form and
        // JSON bodies below.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("[WebCloudClient] OkHttp: ", message);
            }
        }).setLevel(HttpLoggingInterceptor.Level.BODY);

        //Http Client creation
        client = new OkHttpClient();
        // OkHttp runs application interceptors in the order they are added. The user-agent and
        // cookie interceptors therefore act before the logging interceptor, and the logging
        // interceptor sees the request as they pass it on.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new UserAgentInterceptor(userAgent, versionName));
        // Add interceptor for cookies management
        builder.addInterceptor(new AddCookiesInterceptor(context));
        builder.addInterceptor(new ReceivedCookiesInterceptor(context));

        // Body logging is attached only when Log.isEncryptionEnabled() returns true at
        // construction time. Changing that flag later does not add or remove the interceptor from
        // an existing client.
        if (Log.isEncryptionEnabled()) // if enabled log communications also on console
            builder.addInterceptor(loggingInterceptor);

        // Assigning the built client last means no request can go out without the interceptors.
        client = builder.build();
    }

    /*
     * Inner class
     */

    public static class WebCloudResult {
        /**
         * Result codes carried by WebCloudResponse. Every value from 0 to 34 is used exactly once,
         * though not in declaration order, so a new code needs 35 or above to stay distinct.
         * Callers compare against these constants, so changing an existing value changes the
         * meaning of stored or logged results.
         */
        public static final int SERVER_OK = 0;
        public static final int SERVER_ERROR_NETWORK_PROBLEM = 2;
        /**
         * This and SERVER_ACCOUNT_NOT_ACTIVATED are outcomes rather than failures, and only
         * isAccountActivated returns them.
         */
        public static final int SERVER_ACCOUNT_ACTIVATED = 3;
        public static final int SERVER_ACCOUNT_NOT_ACTIVATED = 4;
        public static final int SERVER_ERROR_CLONE_SIP_TO_UC_FAILED = 9;
        public static final int SERVER_ERROR_CREATE_SIP_ACCOUNT_FAILED = 10;
        public static final int SERVER_ERROR_SET_USER_DATA_FAILED = 11;
        public static final int SERVER_ERROR_GET_USER_DATA_FAILED = 12;
        public static final int SERVER_ERROR_GET_USER_DATA_NOT_FOUND = 13;
        public static final int SERVER_ERROR_SET_USER_APP_DATA_FAILED = 14;
        public static final int SERVER_ERROR_GET_USER_APP_DATA_FAILED = 15;
        public static final int SERVER_ERROR_GET_USER_APP_DATA_NOT_FOUND = 16;
        public static final int SERVER_ERROR_GET_MY_DEVICES_FAILED = 17;
        public static final int SERVER_ERROR_CREATE_SIP_ACCOUNT_NOT_MODIFIED = 20;
        public static final int SERVER_ERROR_DEVICE_PERMISSION_DENIED = 21;
        public static final int SERVER_ERROR_DEVICE_NOT_FOUND = 22;
        public static final int SERVER_ERROR_GET_DEVICE_SIP_ACCOUNTS_FAILED = 23;
        public static final int SERVER_ERROR_GET_DEVICE_STATUS_FAILED = 24;
        public static final int SERVER_ERROR_TOKEN_NOT_VALID = 25;
        public static final int SERVER_ERROR_CHANNEL_NOT_FOUND = 26;
        public static final int SERVER_ERROR_NO_RELATION_WITH_CHANNEL = 27;
        public static final int SERVER_ERROR_GET_CHANNEL_FLAGS_DATA_FAILED = 32;
        /**
         * Generic failure returned by logout, getUserProfile, setUserProfile and deleteAccount
         * when the status is unsuccessful and no specific code applies.
         */
        public static final int SERVER_ERROR_UNKNOWN = 1;
        public static final int SERVER_ERROR_USER_NOT_FOUND = 5;
        public static final int SERVER_ERROR_EMAIL_ALREADY_USED = 6;
        public static final int SERVER_ERROR_UNAUTHORIZED = 7;
        public static final int SERVER_ERROR_ACCOUNT_NOT_ACTIVATED = 8;
        public static final int SERVER_ERROR_INCORRECT_PASSWORD = 18;
        public static final int SERVER_ERROR_UNKNOWN_EMAIL = 19;
        public static final int SERVER_ERROR_ORIGIN_NOT_FOUND = 28;
        public static final int SERVER_ERROR_GET_GDPR_STMS_FAILED = 29;
        public static final int SERVER_ERROR_GET_GDPR_STATUS_FAILED = 30;
        public static final int SERVER_ERROR_ALREADY_ASSIGNED_TO_MASTER = 31;
        public static final int SERVER_ERROR_GET_CHANNEL_FLAGS_DATA_NOT_FOUND = 34;
        public static final int SERVER_ERROR_PENDING_DELETION = 33;
    }

    /*
     * Constants
     */

    static final String PREF_COOKIES = "PREF_COOKIES";

    /*
     * Private methods
     */

    private synchronized void clearCookies() {
        // Uses the default preferences file for the app. The cookie interceptors receive the same
        // context, and the PREF_COOKIES key is package-visible so other classes in this package
        // can use the same entry.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor= pref.edit();

        editor.remove(PREF_COOKIES);

        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // request sent right after this call no longer finds the removed entry.
        editor.apply();
    }

    /*
     * API methods
     */

    public synchronized WebCloudResponse createAccount(String postData) {
        // Registers an account by sending the caller's already-formatted body with PUT. On a 409
        // conflict it reads the top-level "reason" field to tell a taken username or email apart
        // from an account awaiting deletion. Any other failure, including a transport error,
        // becomes SERVER_ERROR_NETWORK_PROBLEM.
        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_CREATE_ACCOUNT;

        /*
         * API call
         */

        try {
            // executePut always labels the body as UTF-8 JSON, so postData must already be a JSON
            // document.
            myResponse = executePut(url, postData);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {

            int code = myResponse.getCode();

            Log.d("[WebCloudClient] createAccount response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                // Only a 409 answer is inspected further. Every other unsuccessful status falls
                // through to the generic network-problem result at the end.
                if (code == HttpsURLConnection.HTTP_CONFLICT) {
                    // createJSONObject returns null for an empty or unparseable body. The catch
                    // below absorbs the NullPointerException from calling get on that null, and
                    // the result then falls back to SERVER_ERROR_NETWORK_PROBLEM.
                    JSONObject bodyObject = createJSONObject(myResponse.getBody());

                    String reason = null;

                    try {
                        reason  = (String)bodyObject.get("reason");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (reason != null) {
                        // Example: a 409 with body {"reason":"email"} yields
                        // SERVER_ERROR_EMAIL_ALREADY_USED, and {"reason":"pending_deletion"}
                        // yields SERVER_ERROR_PENDING_DELETION. Any other reason string falls
                        // through to SERVER_ERROR_NETWORK_PROBLEM.
                        if (reason.equals("username") || reason.equals("email"))
                            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_EMAIL_ALREADY_USED, "");
                        else if (reason.equals("pending_deletion"))
                            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_PENDING_DELETION, "");
                    }
                }
            }
        }

        // Success carries an empty data string; the created account's details are not passed back.
        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Logs in with form fields. When the login request fails or returns an unsuccessful status, it
     * calls checkLoginFailed with the same credentials and maps that endpoint's numeric exit_code
     * to a specific result. On success it returns SERVER_OK with no data, and the session is left
     * to the cookie interceptors.
     */
    public synchronized WebCloudResponse login(String username, String password) {
        // Removes any stored PREF_COOKIES entry first, so the login request starts without an
        // earlier session's stored cookies.
        clearCookies();

        /*
         * Preparing POST body data
         */
        String postData = "";

        try {
            // Both values are percent-encoded so characters such as "&" or "=" cannot break the
            // form. For example, the username "a b@c" becomes "a+b%40c". UTF-8 support is
            // guaranteed by the Java platform, so the catch below leaves postData empty only in
            // theory.
            postData =
                "httpd_username=" + URLEncoder.encode(username, "UTF-8") +
                    "&httpd_password=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_LOGIN;

        try {
            // The form goes to the root login page, not to a JSON API. The outcome is judged only
            // by the status code, and the response body is ignored.
            myResponse = executePost(url, postData, MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] login response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful())
                error = true;
        }

        if (error) {
            // Runs a second request to learn why the login failed. If that request itself fails,
            // the caller gets SERVER_ERROR_NETWORK_PROBLEM and no specific reason.
            WebCloudResponse response = checkLoginFailed(username, password);

            if (response.getResult() != WebCloudResult.SERVER_OK)
                return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");

            // data here is the raw body text that checkLoginFailed returned on success.
            JSONObject bodyObject = createJSONObject(response.getData());

            // exit_code must be present and encoded as a JSON string. A missing field makes
            // requireNonNull throw, a JSON number fails the String cast, and a non-numeric string
            // makes parseInt throw. None of these exceptions is caught here.
            int reason = Integer.parseInt((String)Objects.requireNonNull(bodyObject.get("exit_code")));

            Log.i("[WebCloudClient] Check login failure reason is ", reason);

            // Example: body {"exit_code":"1"} yields SERVER_ERROR_ACCOUNT_NOT_ACTIVATED, "2"
            // yields SERVER_ERROR_PENDING_DELETION and "3" yields SERVER_ERROR_UNAUTHORIZED. "0"
            // or any other number is reported as SERVER_ERROR_NETWORK_PROBLEM.
            if (reason == 1)
                return new WebCloudResponse(WebCloudResult.SERVER_ERROR_ACCOUNT_NOT_ACTIVATED, "");
            else if (reason == 2)
                return new WebCloudResponse(WebCloudResult.SERVER_ERROR_PENDING_DELETION, "");
            else if (reason == 3)
                return new WebCloudResponse(WebCloudResult.SERVER_ERROR_UNAUTHORIZED, "");
            else
                return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        return new WebCloudResponse(WebCloudResult.SERVER_OK, "");
    }

    /**
     * Posts the credentials to a separate public check endpoint as uname and upsw fields. On
     * success it returns the raw body unparsed, so login can read its exit_code. It can also be
     * called on its own.
     */
    public synchronized WebCloudResponse checkLoginFailed(String username, String password) {
        /*
         * Preparing POST body data
         */

        String postData = "";

        try {
            postData =
                "uname=" + URLEncoder.encode(username, "UTF-8") +
                    "&upsw=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_CHECK_LOGIN_FAILED;

        try {
            myResponse = executePost(url, postData, MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] checkLoginFailed response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;
            }
        }

        // The body is returned only on success. On failure the data is empty so callers never
        // parse an error page.
        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Asks whether the user exists and whether the account is active, and reads both answers from
     * the "data" object of the JSON body. A 404 status counts as an answer, not a failure: it
     * always leads to SERVER_ERROR_USER_NOT_FOUND. Only transport errors and other unsuccessful
     * statuses become SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse isAccountActivated(String username) {
        /*
         * Preparing url
         */

        String url = API_BASE_URL + API_URL_IS_ACCOUNT_ACTIVATED;

        try {
            url += "" + URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();

            Log.d("[WebCloudClient] isAccountActivated response code is ", myResponse.getCode());

            // Lets 404 through into the parsing branch, where it is treated as "user not found"
            // rather than as a network error.
            if (!myResponse.isSuccessful() && code != HttpsURLConnection.HTTP_NOT_FOUND) {
                error = true;
            } else {
                boolean found = false;

                // Starts as an empty object so that the 404 path, which skips parsing, still has
                // something to read. Its missing "data" leaves found false.
                JSONObject jsonObject = new JSONObject();

                if (code != HttpsURLConnection.HTTP_NOT_FOUND) {
                    jsonObject = createJSONObject(myResponse.getBody());
                    try {
                        JSONObject dataObject = (JSONObject)jsonObject.get("data");
                        // Unboxing a missing "found" value, or reading from a null object or null
                        // "data", throws NullPointerException. The catch turns any of these into
                        // found == false, and the call returns SERVER_ERROR_USER_NOT_FOUND.
                        found = (boolean)dataObject.get("found");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // Example: {"data":{"found":true,"activated":false}} yields
                // SERVER_ACCOUNT_NOT_ACTIVATED, while {"data":{"found":false}} stops here with
                // SERVER_ERROR_USER_NOT_FOUND. In every case the raw body is passed back as data.
                if (!found)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_USER_NOT_FOUND, myResponse.getBody());

                boolean activated = false;
                try {
                    JSONObject dataObject = (JSONObject)jsonObject.get("data");
                    // "data" is read a second time from the same object. If "activated" is missing
                    // it counts as false.
                    activated = (boolean)dataObject.get("activated");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (!activated)
                    return new WebCloudResponse(WebCloudResult.SERVER_ACCOUNT_NOT_ACTIVATED, myResponse.getBody());

                return new WebCloudResponse(WebCloudResult.SERVER_ACCOUNT_ACTIVATED, myResponse.getBody());
            }
        }

        // Reached only after a transport error or an unsuccessful status other than 404, because
        // every successful or 404 answer returns inside the branch above.
        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Asks the server to send the activation mail to the given address. Success needs both a
     * successful status and an exit_code of "0" in the JSON body.
     */
    public synchronized WebCloudResponse sendActivationEmail(String username) {
        /*
         * Preparing POST body data
         */

        String postData = "";

        try {
            // The address goes out as the single url-encoded form field "mail".
            postData =
                    "mail=" + URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_SEND_ACTIVATION_EMAIL;

        try {
            myResponse = executePost(url, postData, MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] sendActivationEmail response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful())
                error = true;
            else {
                JSONObject jsonObject = createJSONObject(myResponse.getBody());
                // As in login, exit_code must be a string holding a number. A missing or
                // non-numeric value throws instead of producing a result code.
                int exitCode = Integer.parseInt((String) Objects.requireNonNull(jsonObject.get("exit_code")));

                Log.i("[WebCloudClient] Checking sendActivationEmail exit code: ", exitCode);

                // Any nonzero exit code, for example "1", is reported as
                // SERVER_ERROR_NETWORK_PROBLEM, the same as a transport failure.
                if (exitCode != 0)
                    error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Ends the server session with a plain GET and, only if that succeeds, drops the stored
     * cookies. A transport error returns SERVER_ERROR_NETWORK_PROBLEM, while an unsuccessful
     * status returns SERVER_ERROR_UNKNOWN and keeps the cookies.
     */
    public synchronized WebCloudResponse logout() {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_LOGOUT;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] logout response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful())
                error = true;
            else
                clearCookies();
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_UNKNOWN : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Asks the server to clone an existing SIP login into a cloud account. On success it returns
     * the response body. A 409 whose data.reason is "email" and that carries data.email returns
     * SERVER_ERROR_CLONE_SIP_TO_UC_FAILED with that email as data. Every other failure gets the
     * same code with empty data, except a transport error, which returns
     * SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse cloneSipToUc(String username, String password, String realm) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        // The three values travel as a JSON object string, although executePost labels the body as
        // a url-encoded form.
        postData.put("login", username);
        postData.put("psw", password);
        postData.put("realm", realm);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_CLONE_SIP_TO_UC;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] cloneSipToUc response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                // Only a 409 conflict is inspected for a reason. Other failure statuses go
                // straight to the generic failed result.
                if (myResponse.getCode() == HttpsURLConnection.HTTP_CONFLICT) {
                    JSONObject bodyObject = createJSONObject(myResponse.getBody());

                    String reason = null;
                    String email = null;

                    try {
                        // Here the reason lives under "data", unlike createAccount, which reads it
                        // from the top level. A null body or a missing "data" raises
                        // NullPointerException, which the catch turns into reason == null.
                        JSONObject dataObject = (JSONObject)bodyObject.get("data");
                        reason  = (String)dataObject.get("reason");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    // The email is read only for the "email" reason. Example:
                    // {"data":{"reason":"email","email":"x@y"}} returns the failed code with "x@y"
                    // as data.
                    if (reason != null && reason.equals("email")) {
                        try {
                            JSONObject dataObject = (JSONObject)bodyObject.get("data");
                            email = (String)dataObject.get("email");
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                    if (email != null)
                        return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CLONE_SIP_TO_UC_FAILED, email);
                }
            }
        }

        // error is true here only for unsuccessful statuses, because transport errors already
        // returned above.
        if (error)
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CLONE_SIP_TO_UC_FAILED, "");
        else
            return new WebCloudResponse(WebCloudResult.SERVER_OK, myResponse.getBody());
    }

    /**
     * Creates a SIP account from login, password and realm sent as a JSON string. A 304 answer
     * maps to SERVER_ERROR_CREATE_SIP_ACCOUNT_NOT_MODIFIED, any other unsuccessful status to
     * SERVER_ERROR_CREATE_SIP_ACCOUNT_FAILED, and a transport error to
     * SERVER_ERROR_NETWORK_PROBLEM. Success returns empty data.
     */
    public synchronized WebCloudResponse createSipAccount(String username, String password, String realm) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("login", username);
        postData.put("psw", password);
        postData.put("realm", realm);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_CREATE_SIP_ACCOUNT;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] createSipAccount response code is ", code);

            if (!myResponse.isSuccessful()) {
                // 304 is reported apart from other failures only when HttpResponse.isSuccessful
                // does not already count it as success.
                if (code == HttpsURLConnection.HTTP_NOT_MODIFIED)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CREATE_SIP_ACCOUNT_NOT_MODIFIED, "");

                error = true;
            }
        }

        if (error)
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CREATE_SIP_ACCOUNT_FAILED, "");
        else
            return new WebCloudResponse(WebCloudResult.SERVER_OK, "");
    }

    /**
     * Reads a device's status and returns only the "data" part of the JSON body as text. A 404
     * maps to SERVER_ERROR_DEVICE_NOT_FOUND. Other unsuccessful statuses, and a result_code other
     * than "Success", map to SERVER_ERROR_GET_DEVICE_STATUS_FAILED.
     */
    public synchronized WebCloudResponse getDeviceStatus(String deviceID) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        // deviceID is appended without URL encoding, so it must already be a valid path segment. A
        // "/" inside it would add a segment.
        String url = API_BASE_URL + API_URL_GET_DEVICE_STATUS + deviceID;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] getDeviceStatus response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }

            if (!error) {
                String jsonData = myResponse.getBody();

                JSONObject jsonObjectBody = createJSONObject(jsonData);

                // The body must parse to an object with a string result_code. An empty body, or
                // one without that field, throws NullPointerException at the comparison below, and
                // nothing here catches it.
                String resultCode = (String) jsonObjectBody.get("result_code");

                if (!resultCode.equals("Success")) {
                    error = true;
                } else {
                    // Returns the JSON text of the "data" value, not the whole body. For example,
                    // {"result_code":"Success","data":{"online":true}} yields {"online":true}.
                    return new WebCloudResponse(WebCloudResult.SERVER_OK, jsonObjectBody.get("data").toString());
                }
            }
        }

        // Every path that reaches this line has error set, so it yields
        // SERVER_ERROR_GET_DEVICE_STATUS_FAILED.
        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_DEVICE_STATUS_FAILED : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Sets a device's status. The status travels only in the URL path and the POST body is empty.
     * A 404 maps to SERVER_ERROR_DEVICE_NOT_FOUND, and any other failure to
     * SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse setDeviceStatus(String deviceID, String deviceStatus) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("status", deviceStatus);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        // Both values go into the path unencoded. For example, device "42" with status "1" posts
        // to ".../set_device_status/42/1".
        String url = API_BASE_URL + API_URL_SET_DEVICE_STATUS + deviceID + "/" + deviceStatus;

        try {
            myResponse = executePost(url, "", MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setDeviceStatus response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Updates a channel's name and description, sent as a JSON string, for the UID given in the
     * path. A 404 maps to SERVER_ERROR_DEVICE_NOT_FOUND, other failures to
     * SERVER_ERROR_NETWORK_PROBLEM, and success returns empty data.
     */
    public synchronized WebCloudResponse setChannelInfo(String UID, String channelName, String channelDescription) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("channel_name", channelName);
        postData.put("channel_description", channelDescription);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        // Unlike most id-carrying paths here, this one appends a trailing "/" after the UID.
        String url = API_BASE_URL + API_URL_SET_CHANNEL_INFO + UID + "/";

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setChannelInfo response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Asks the server to create SIP accounts for the given device with an empty PUT. A 404 maps to
     * SERVER_ERROR_DEVICE_NOT_FOUND, other statuses to SERVER_ERROR_CREATE_SIP_ACCOUNT_FAILED, and
     * a transport error to SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse create2VoiceSipAccounts(String deviceID) {
        /*
         * Preparing URL
         */

        String url = API_BASE_URL + API_URL_CREATE_2VOICE_DOORPHONE_SIP_ACCOUNTS;

        try {
            // The device id is percent-encoded before it is appended, unlike the ids in the
            // get-status and set-status paths.
            url += "" + URLEncoder.encode(deviceID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        try {
            // The empty string still goes out with the JSON content type that executePut always
            // sets.
            myResponse = executePut(url, "");
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] create108383SipAccounts response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_CREATE_SIP_ACCOUNT_FAILED : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Fetches SIP accounts for an id and intercom type and returns the "data" part of a "Success"
     * body. For example, id "77" with type 2 requests ".../get_2voice_doorhpone_sip_account/77/2".
     * A 404 maps to SERVER_ERROR_DEVICE_NOT_FOUND, and any other failure, including a
     * non-"Success" result_code, maps to SERVER_ERROR_GET_DEVICE_SIP_ACCOUNTS_FAILED.
     */
    public synchronized WebCloudResponse get2VoiceSipAccounts(String uCloudID, int intercomType) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_GET_2VOICE_DOORPHONE_SIP_ACCOUNTS + uCloudID + "/" + intercomType;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {

            int code = myResponse.getCode();

            Log.d("[WebCloudClient] get2VoiceSipAccounts response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }

            if (!error) {
                String jsonData = myResponse.getBody();
                JSONObject jsonObjectBody = createJSONObject(jsonData);

                // As in getDeviceStatus, a body without result_code throws at the comparison below
                // instead of producing a result.
                String resultCode = (String) jsonObjectBody.get("result_code");

                if (resultCode.equals("Success")) {
                    return new WebCloudResponse(WebCloudResult.SERVER_OK, jsonObjectBody.get("data").toString());
                } else {
                    error = true;
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_DEVICE_SIP_ACCOUNTS_FAILED : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Same flow as create2VoiceSipAccounts, but the request is an empty url-encoded POST instead
     * of a PUT. A 404 maps to SERVER_ERROR_DEVICE_NOT_FOUND, other statuses to
     * SERVER_ERROR_CREATE_SIP_ACCOUNT_FAILED.
     */
    public synchronized WebCloudResponse create108383SipAccounts(String uCloudID) {
        /*
         * Preparing URL
         */

        String url = API_BASE_URL + API_URL_CREATE_108383_SIP_ACCOUNTS;

        try {
            url += "" + URLEncoder.encode(uCloudID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        try {
            myResponse = executePost(url, "", MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] create108383SipAccounts response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_CREATE_SIP_ACCOUNT_FAILED : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Same flow as get2VoiceSipAccounts, but the path carries only the percent-encoded id. On
     * "Success" it returns the text of the body's "data" value.
     */
    public synchronized WebCloudResponse get108383SipAccounts(String uCloudID) {
        /*
         * Preparing URL
         */

        String url = API_BASE_URL + API_URL_GET_108383_SIP_ACCOUNTS;

        try {
            url += "" + URLEncoder.encode(uCloudID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] get108383SipAccounts response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }

            if (!error) {
                String jsonData = myResponse.getBody();
                JSONObject jsonObjectBody = createJSONObject(jsonData);

                String resultCode = (String) jsonObjectBody.get("result_code");

                if (resultCode.equals("Success")) {
                    return new WebCloudResponse(WebCloudResult.SERVER_OK, jsonObjectBody.get("data").toString());
                } else {
                    error = true;
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_DEVICE_SIP_ACCOUNTS_FAILED : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Builds the relative path for a device type from the template path. For example, a type whose
     * toString is "A/B" gives "tool/callmeapi/private/get_A-B_sip_accounts/".
     */
    private String getRequestedSipAccountUrl(EDeviceType deviceType) {
        // Turning "/" into "-" keeps the type name inside one path segment. Without it, "A/B"
        // would split the endpoint name across two segments.
        String url = API_URL_GET_GENERIC_SIP_ACCOUNTS.replace("[DEVICE]", deviceType.toString().replace("/", "-"));

        return url;
    }

    /**
     * General form of the two device-specific getters above. The path comes from the device type,
     * and the percent-encoded id is appended after it. On "Success" it returns the "data" text. A
     * 404 maps to SERVER_ERROR_DEVICE_NOT_FOUND, and other failures map to
     * SERVER_ERROR_GET_DEVICE_SIP_ACCOUNTS_FAILED.
     */
    public synchronized WebCloudResponse getSipAccounts(EDeviceType deviceType, String uCloudID) {
        /*
         * Preparing URL
         */

        String url = API_BASE_URL + getRequestedSipAccountUrl(deviceType);

        try {
            url += "" + URLEncoder.encode(uCloudID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] getSipAccounts response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }

            if (!error) {
                String jsonData = myResponse.getBody();
                JSONObject jsonObjectBody = createJSONObject(jsonData);

                String resultCode = (String) jsonObjectBody.get("result_code");

                if (resultCode.equals("Success")) {
                    return new WebCloudResponse(WebCloudResult.SERVER_OK, jsonObjectBody.get("data").toString());
                } else {
                    error = true;
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_DEVICE_SIP_ACCOUNTS_FAILED : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Renames a device installation with a JSON string body. A 404 maps to
     * SERVER_ERROR_DEVICE_NOT_FOUND, other failures to SERVER_ERROR_NETWORK_PROBLEM, and success
     * returns the response body.
     */
    public synchronized WebCloudResponse setDeviceInstallationName(String uCloudID, String installationName) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("installation_name", installationName);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_SET_DEVICE_INSTALLATION_NAME + uCloudID;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setDeviceInstallationName response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Writes a channel's flags entirely through the path, as the decimal ints in
     * ".../set_channel_flags/<id>/<channel>/<flags>", with an empty body. For example, channel 3
     * with flags 5 ends in "/3/5". A 404 maps to SERVER_ERROR_DEVICE_NOT_FOUND.
     */
    public synchronized WebCloudResponse setChannelFlags(String deviceUCID, int channelNumber, int channelFlags) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_SET_CHANNEL_FLAGS + deviceUCID + "/" + channelNumber + "/" + channelFlags;

        try {
            myResponse = executePost(url, "", MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setChannelFlags response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Reads a channel's flags and returns the raw body. A 404 maps to
     * SERVER_ERROR_GET_CHANNEL_FLAGS_DATA_NOT_FOUND, other statuses to
     * SERVER_ERROR_GET_CHANNEL_FLAGS_DATA_FAILED, and a transport error to
     * SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse getChannelFlags(String deviceUCID, int channelNumber) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_GET_CHANNEL_FLAGS + deviceUCID + "/" + channelNumber;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] getChannelFlags response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_GET_CHANNEL_FLAGS_DATA_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_CHANNEL_FLAGS_DATA_FAILED : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Stores caller-supplied text under a tag as a multipart upload. getUserData reads it back
     * from the same path. Failure statuses map to SERVER_ERROR_SET_USER_DATA_FAILED, and success
     * returns empty data.
     */
    public synchronized WebCloudResponse setUserData(String tag, String postData) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_USER_DATA + tag;

        try {
            // The text becomes a single form part named "data" (see executePostMultipart). It is
            // not url-encoded, so it can hold any characters.
            myResponse = executePostMultipart(url, postData);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setUserData response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful())
                error = true;
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_SET_USER_DATA_FAILED : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Reads back the text stored by setUserData for the same tag and returns the body. A 404 maps
     * to SERVER_ERROR_GET_USER_DATA_NOT_FOUND, so a tag that was never written can be told apart
     * from a failed request.
     */
    public synchronized WebCloudResponse getUserData(String tag) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_USER_DATA + tag;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] getUserData response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                // HttpURLConnection and HttpsURLConnection share this inherited constant, so the
                // check is the same 404 test used elsewhere.
                if (code == HttpURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_GET_USER_DATA_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_USER_DATA_FAILED : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Same as setUserData but scoped to one app. The path is "<tag>/<appID>", so
     * setUserAppData("t", "a", ...) and setUserData("t/a", ...) address the same URL.
     */
    public synchronized WebCloudResponse setUserAppData(String tag, String appID, String postData) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_USER_DATA + tag + "/" + appID;

        try {
            myResponse = executePostMultipart(url, postData);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setUserAppData response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful())
                error = true;
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_SET_USER_APP_DATA_FAILED : WebCloudResult.SERVER_OK, "");
    }

    /**
     * Reads back the per-app data written by setUserAppData. A 404 maps to
     * SERVER_ERROR_GET_USER_APP_DATA_NOT_FOUND, and other failures to
     * SERVER_ERROR_GET_USER_APP_DATA_FAILED.
     */
    public synchronized WebCloudResponse getUserAppData(String tag, String appID) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_USER_DATA + tag + "/" + appID;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] getUserAppData response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_GET_USER_APP_DATA_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_USER_APP_DATA_FAILED: WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Lists the devices tied to the current session and returns the raw body. Any failure, whether
     * transport or status, is reported as SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse getMyDevices() {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_GET_MY_DEVICES;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] getMyDevices response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful())
                error = true;
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Redeems a sharing token, sent as a JSON string. A 404 and a 403 both map to
     * SERVER_ERROR_TOKEN_NOT_VALID, other failures to SERVER_ERROR_NETWORK_PROBLEM, and success
     * returns the body.
     */
    public synchronized WebCloudResponse setNewSharing(String sharingToken) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("sharing_token", sharingToken);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_SET_NEW_SHARING;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setNewSharing response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND ||
                        myResponse.getCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_TOKEN_NOT_VALID, "");
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Sets the caller's own name for a channel relation. A 404 maps to
     * SERVER_ERROR_CHANNEL_NOT_FOUND and a 403 to SERVER_ERROR_NO_RELATION_WITH_CHANNEL, so
     * callers can tell a missing channel from one they are not linked to.
     */
    public synchronized WebCloudResponse setChannelRelationName(String channelId, String channelName) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("relation_name", channelName);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_SET_MY_RELATION_NAME + channelId;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setChannelRelationName response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CHANNEL_NOT_FOUND, "");
                }

                if (myResponse.getCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NO_RELATION_WITH_CHANNEL, "");
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Lists the users sharing a channel, addressed by ".../<devID>/<channelID>". It uses the same
     * 404 and 403 mapping as setChannelRelationName and returns the body on success.
     */
    public synchronized WebCloudResponse getChannelSharingUsers(String devID, String channelID) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_GET_SHARING_USERS + devID + "/" + channelID;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] getChannelSharingUsers response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CHANNEL_NOT_FOUND, "");
                }

                if (myResponse.getCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NO_RELATION_WITH_CHANNEL, "");
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Deletes the caller's own relation to a channel with an HTTP DELETE. A 404 maps to
     * SERVER_ERROR_CHANNEL_NOT_FOUND and a 403 to SERVER_ERROR_NO_RELATION_WITH_CHANNEL.
     */
    public synchronized WebCloudResponse removePersonalChannelRelation(String devID, String channelID) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_REMOVE_MY_RELATION + devID + "/" + channelID;

        try {
            myResponse = executeDelete(url);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] removePersonalChannelRelation response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CHANNEL_NOT_FOUND, "");
                }

                if (myResponse.getCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NO_RELATION_WITH_CHANNEL, "");
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Removes the sharing of a channel with a DELETE. Only 404 has its own code here,
     * SERVER_ERROR_CHANNEL_NOT_FOUND. A 403 falls into SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse removeChannelSharing(String devID, String channelID) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_REMOVE_SHARING + devID + "/" + channelID;

        try {
            myResponse = executeDelete(url);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] removeChannelSharing response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CHANNEL_NOT_FOUND, "");
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Fetches a sharing token for a channel; setNewSharing accepts such tokens. It uses the same
     * 404 and 403 mapping as the other channel-relation calls and returns the body on success.
     */
    public synchronized WebCloudResponse getChannelSharingToken(String channelID) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_GET_SHARING_TOKEN + channelID;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] getChannelSharingToken response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CHANNEL_NOT_FOUND, "");
                }

                if (myResponse.getCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NO_RELATION_WITH_CHANNEL, "");
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Moves a device's registration from the original id to the target id, both given in the path,
     * with an empty POST. A 404 maps to SERVER_ERROR_DEVICE_NOT_FOUND.
     */
    public synchronized WebCloudResponse replaceDevice(String originalDeviceID, String targetDeviceID) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_REPLACE_DEVICE + originalDeviceID + "/" + targetDeviceID;

        try {
            myResponse = executePost(url, "", MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] replaceDevice response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_DEVICE_NOT_FOUND, "");
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Adds a device by model and uid through a JSON PUT. A 404 or 403 maps to
     * SERVER_ERROR_TOKEN_NOT_VALID, other failures to SERVER_ERROR_NETWORK_PROBLEM, and success
     * returns the body.
     */
    public synchronized WebCloudResponse addDeviceToUC(String deviceModel, String deviceUID) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("model", deviceModel);
        postData.put("uid", deviceUID);
        // Always sent as the JSON literal false, so this call never asks to set ownership.
        postData.put("set_ownership", false);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_ADD_DEVICE_TO_UC;

        try {
            myResponse = executePut(url, postData.toJSONString());
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] addDeviceToUC response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND ||
                        myResponse.getCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_TOKEN_NOT_VALID, "");
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Adds numbered channels to a device in one JSON request. A 404 or 403 maps to
     * SERVER_ERROR_TOKEN_NOT_VALID, and success returns the body.
     */
    public synchronized WebCloudResponse addChannelsToDevice(int deviceUCID, String deviceModel, List<Integer> channelList) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("device_id", deviceUCID);
        postData.put("model", deviceModel);
        postData.put("set_ownership", false);

        JSONArray jsonChannelList = new JSONArray();

        // Each number becomes an object with empty name and description. For example, [1, 2] gives
        // list_of_channels [{"channel_number":1,...},{"channel_number":2,...}]. An empty list
        // sends an empty array, and a null list throws before any request.
        for (int ch : channelList) {
            JSONObject newChannel = new JSONObject();
            newChannel.put("channel_number", ch);
            newChannel.put("channel_name", "");
            newChannel.put("channel_description", "");
            jsonChannelList.add(newChannel);
        }

        postData.put("list_of_channels", jsonChannelList);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_ADD_CHANNELS_TO_DEVICE;

        try {
            // Sent with the application/json type, unlike the form-typed JSON strings of most
            // other POST calls.
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_JSON);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] addChannelsToDevice response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                error = true;

                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND ||
                        myResponse.getCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_TOKEN_NOT_VALID, "");
                }
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Claims the master sharing of one channel of a device, posting uid, channel number and name
     * as JSON. A 404 maps to SERVER_ERROR_CHANNEL_NOT_FOUND and a 403 to
     * SERVER_ERROR_ALREADY_ASSIGNED_TO_MASTER.
     */
    public synchronized WebCloudResponse setMasterSharing(String uid, int channelNumber, String channelName) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("uid", uid);
        postData.put("channel_number", channelNumber);
        postData.put("channel_name", channelName);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_SET_MASTER_SHARING;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_JSON);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] setMasterSharing response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CHANNEL_NOT_FOUND, "");

                if (myResponse.getCode() == HttpsURLConnection.HTTP_FORBIDDEN)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_ALREADY_ASSIGNED_TO_MASTER, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Reads the SIP account of one channel, addressed as ".../<uid>/<channelNumber>", and returns
     * the raw body. A 404 maps to SERVER_ERROR_CHANNEL_NOT_FOUND, and other failures to
     * SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse getSipAccountFromChannel(String uid, int channelNumber) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_GET_SIP_ACCOUNT_FROM_CHANNEL + uid + "/" + channelNumber;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] getSipAccountFromChannel response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_CHANNEL_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Fetches GDPR statements for an origin value sent as the url-encoded form field "origin". A
     * 404 maps to SERVER_ERROR_ORIGIN_NOT_FOUND, other statuses to
     * SERVER_ERROR_GET_GDPR_STMS_FAILED, and a transport error to SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse getGdprStms(String language) {
        /*
         * Preparing POST body data
         */

        String postData = "";

        try {
            postData =
                "origin=" + URLEncoder.encode(language, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_GET_GDPR_STMS;

        try {
            myResponse = executePost(url, postData, MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] getGdprStms response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_ORIGIN_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_GDPR_STMS_FAILED : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Sends caller-built body text to the GDPR update endpoint as-is. The caller must supply
     * correctly encoded data, because nothing here escapes it.
     */
    public synchronized WebCloudResponse updateUserGdpr(String postData) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_UPDATE_USER_GDPR;

        try {
            myResponse = executePost(url, postData, MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] updateUserGdpr response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_ORIGIN_NOT_FOUND, "");

                error = true;
            }
        }

        // An unsuccessful status is reported with SERVER_ERROR_GET_GDPR_STATUS_FAILED, the same
        // code getGdprStatus uses.
        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_GDPR_STATUS_FAILED : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Reads the user's GDPR status for an origin, which is sent inside a JSON string rather than
     * as a form field as in getGdprStms. A 404 maps to SERVER_ERROR_ORIGIN_NOT_FOUND.
     */
    public synchronized WebCloudResponse getGdprStatus(String language) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("origin", language);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_GET_GDPR_STATUS;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            int code = myResponse.getCode();
            Log.d("[WebCloudClient] getGdprStatus response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (code == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_ORIGIN_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_GET_GDPR_STATUS_FAILED : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Registers the device for push notifications with a url-encoded form of the cloud username,
     * the registration id and this app's package name. All three values are read from UCFCustoms
     * and the context at call time, so they must be set before calling.
     */
    public synchronized WebCloudResponse setPushNotificationRegistrationID() {
        /*
         * Preparing POST body data
         */

        String postData = "";

        try {
            // URLEncoder.encode throws NullPointerException for a null input. A username or
            // registration id that is not set yet therefore fails here, and the catch for the
            // encoding exception does not cover it.
            postData =
                "my_username=" + URLEncoder.encode(UCFCustoms.getInstance().getCloudUsername(), "UTF-8") +
                    "&reg_id=" + URLEncoder.encode(UCFCustoms.getInstance().getPushNotificationRegistrationID(), "UTF-8") +
                    "&appid=" + URLEncoder.encode(mContext.getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_SET_PUSH_NOTIFICATION_REGISTRATION_ID;

        try {
            myResponse = executePost(url, postData, MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setPushNotificationRegistrationID response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful())
                error = true;
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Unregisters push notifications using only the registration id and package name, sent as a
     * JSON string. The username is not part of this request, unlike
     * setPushNotificationRegistrationID.
     */
    public synchronized WebCloudResponse resetPushNotificationRegistrationID() {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("reg_id", UCFCustoms.getInstance().getPushNotificationRegistrationID());
        postData.put("appid", mContext.getPackageName());

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_RESET_PUSH_NOTIFICATION_REGISTRATION_ID;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] resetPushNotificationRegistrationID response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful())
                error = true;
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Reads the current user's profile and returns the raw body. A 404 maps to
     * SERVER_ERROR_USER_NOT_FOUND, other statuses to SERVER_ERROR_UNKNOWN, and a transport error
     * to SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse getUserProfile() {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_GET_USER_PROFILE;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] getUserProfile response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_USER_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_UNKNOWN : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Posts a caller-formatted profile body unchanged, labeled as a url-encoded form. It uses the
     * same result mapping as getUserProfile.
     */
    public synchronized WebCloudResponse setUserProfile(String postData) {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_SET_USER_PROFILE;

        try {
            myResponse = executePost(url, postData, MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] setUserProfile response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_USER_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_UNKNOWN : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Changes the password by sending the old and new values as a JSON string. A 412 maps to
     * SERVER_ERROR_INCORRECT_PASSWORD, and any other failure to SERVER_ERROR_NETWORK_PROBLEM.
     */
    public synchronized WebCloudResponse changePassword(String oldPassword, String newPassword) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("oldpwd", oldPassword);
        postData.put("newpwd", newPassword);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_CHANGE_PASSWORD;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {

            Log.d("[WebCloudClient] changePassword response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (myResponse.getCode() == HttpsURLConnection.HTTP_PRECON_FAILED)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_INCORRECT_PASSWORD, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Starts password recovery for an email address, sent as a JSON string. A 404 maps to
     * SERVER_ERROR_UNKNOWN_EMAIL, so an unregistered address can be told apart from a network
     * failure.
     */
    public synchronized WebCloudResponse recoverPassword(String email) {
        /*
         * Preparing POST body data
         */

        JSONObject postData = new JSONObject();

        postData.put("email", email);

        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_RECOVER_PASSWORD;

        try {
            myResponse = executePost(url, postData.toJSONString(), MEDIA_TYPE_WWW_FORM_URL_ENCODED);
        } catch (IOException e) {
            error = true;
        }

        /*
         * API response processing
         */

        if (!error) {

            Log.d("[WebCloudClient] recoverPassword response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_UNKNOWN_EMAIL, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /**
     * Deletes the logged-in account with a plain GET to the delete endpoint. A 404 maps to
     * SERVER_ERROR_USER_NOT_FOUND, other statuses to SERVER_ERROR_UNKNOWN, and a transport error
     * to SERVER_ERROR_NETWORK_PROBLEM. Stored cookies are left in place.
     */
    public synchronized WebCloudResponse deleteAccount() {
        /*
         * API call
         */

        boolean error = false;
        HttpResponse myResponse = new HttpResponse();

        String url = API_BASE_URL + API_URL_DELETE_USER;

        try {
            myResponse = executeGet(url);
        } catch (IOException e) {
            return new WebCloudResponse(WebCloudResult.SERVER_ERROR_NETWORK_PROBLEM, "");
        }

        /*
         * API response processing
         */

        if (!error) {
            Log.d("[WebCloudClient] deleteUser response code is ", myResponse.getCode());

            if (!myResponse.isSuccessful()) {
                if (myResponse.getCode() == HttpsURLConnection.HTTP_NOT_FOUND)
                    return new WebCloudResponse(WebCloudResult.SERVER_ERROR_USER_NOT_FOUND, "");

                error = true;
            }
        }

        return new WebCloudResponse(error ? WebCloudResult.SERVER_ERROR_UNKNOWN : WebCloudResult.SERVER_OK, error ? "" : myResponse.getBody());
    }

    /*
     * HTTP execution
     */

    private synchronized HttpResponse executePost(String url, String postData, String mediaType) throws IOException {
        // The start time is taken before the body is built, so the logged duration covers request
        // building as well as the network round trip.
        long startTime = System.currentTimeMillis();

        // The caller chooses the declared type. The body text is sent exactly as given, whatever
        // that type says.
        RequestBody body = RequestBody.create(MediaType.get(mediaType), postData);

        Request myOkHTTPRequest = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // execute blocks until the response headers arrive and throws IOException on connection or
        // timeout failure. Every API method turns that exception into a result code.
        // try-with-resources closes the response on every path, including the return below.
        try (Response myOkHTTPResponse = client.newCall(myOkHTTPRequest).execute()) {
            // Copies the whole body, with no size limit, into a separate buffer so it can be read
            // into a String before the response is closed.
            ResponseBody responseBody = myOkHTTPResponse.peekBody(Long.MAX_VALUE);

            if (Log.isEncryptionEnabled()) {
                long endTime = System.currentTimeMillis();
                // Milliseconds are converted to seconds. For example, a start of 1000 ms and an
                // end of 3500 ms logs 2.5.
                double elapsedTime = (double) (endTime - startTime) / 1000.0;
                Log.d("[WebCloudClient] Execution elapsed time (s): ", elapsedTime);
            }

            // Only the status code and body text leave this method. Headers are dropped, so
            // callers can base decisions only on these two values.
            return new HttpResponse(myOkHTTPResponse.code(), responseBody.string());
        }
    }

    /**
     * Sends the text as a multipart form with one part named "data", with filename "data" and type
     * text/plain in UTF-8. setUserData and setUserAppData use it. Timing, closing and the returned
     * values follow executePost.
     */
    private synchronized HttpResponse executePostMultipart(String url, String postData) throws IOException {
        long startTime = System.currentTimeMillis();

        MediaType mediaType = MediaType.get("text/plain; charset=utf-8");

        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data", "data",
                        RequestBody.create(mediaType, postData))
                .build();

        Request myOkHTTPRequest = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();

        try (Response myOkHTTPResponse = client.newCall(myOkHTTPRequest).execute()) {
            ResponseBody responseBody = myOkHTTPResponse.peekBody(Long.MAX_VALUE);

            if (Log.isEncryptionEnabled()) {
                long endTime = System.currentTimeMillis();
                double elapsedTime = (double) (endTime - startTime) / 1000.0;
                Log.d("[WebCloudClient] Execution elapsed time (s): ", elapsedTime);
            }

            return new HttpResponse(myOkHTTPResponse.code(), responseBody.string());
        }
    }

    /**
     * Plain GET with no body. The start time, peeked body and auto-closed response work as in
     * executePost.
     */
    private synchronized HttpResponse executeGet(String url) throws IOException {
        long startTime = System.currentTimeMillis();

        Request myOkHTTPRequest = new Request.Builder()
                .url(url)
                .build();

        try (Response myOkHTTPResponse = client.newCall(myOkHTTPRequest).execute()) {
            ResponseBody responseBody = myOkHTTPResponse.peekBody(Long.MAX_VALUE);

            if (Log.isEncryptionEnabled()) {
                long endTime = System.currentTimeMillis();
                double elapsedTime = (double) (endTime - startTime) / 1000.0;
                Log.d("[WebCloudClient] Execution elapsed time (s): ", elapsedTime);
            }

            return new HttpResponse(myOkHTTPResponse.code(), responseBody.string());
        }
    }

    /**
     * Every PUT is labeled with the shared UTF-8 JSON type, so createAccount, addDeviceToUC and
     * create2VoiceSipAccounts all send JSON-typed bodies, even an empty one.
     */
    private synchronized HttpResponse executePut(String url, String postData) throws IOException {
        long startTime = System.currentTimeMillis();

        RequestBody body = RequestBody.create(JSON, postData);

        Request myOkHTTPRequest = new Request.Builder()
                .url(url)
                .put(body)
                .build();

        try (Response myOkHTTPResponse = client.newCall(myOkHTTPRequest).execute()) {
            ResponseBody responseBody = myOkHTTPResponse.peekBody(Long.MAX_VALUE);

            if (Log.isEncryptionEnabled()) {
                long endTime = System.currentTimeMillis();
                double elapsedTime = (double) (endTime - startTime) / 1000.0;
                Log.d("[WebCloudClient] Execution elapsed time (s): ", elapsedTime);
            }

            return new HttpResponse(myOkHTTPResponse.code(), responseBody.string());
        }
    }

    /**
     * Public, unlike the other helpers, so code outside this class can send a DELETE to any full
     * URL through the same client, interceptors and instance lock.
     */
    public synchronized HttpResponse executeDelete(String url) throws IOException {
        long startTime = System.currentTimeMillis();

        Request myOkHTTPRequest = new Request.Builder()
                .url(url)
                .delete()
                .build();

        try (Response myOkHTTPResponse = client.newCall(myOkHTTPRequest).execute()) {
            ResponseBody responseBody = myOkHTTPResponse.peekBody(Long.MAX_VALUE);

            if (Log.isEncryptionEnabled()) {
                long endTime = System.currentTimeMillis();
                double elapsedTime = (double) (endTime - startTime) / 1000.0;
                Log.d("[WebCloudClient] Execution elapsed time (s): ", elapsedTime);
            }

            return new HttpResponse(myOkHTTPResponse.code(), responseBody.string());
        }
    }

    /**
     * Parses text into a JSON object. It returns null for null or empty input and for text that
     * fails to parse, after printing the stack trace, so callers must expect null. Valid JSON that
     * is not an object, such as "[1]", makes the cast throw ClassCastException.
     */
    public static JSONObject createJSONObject(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }

        JSONParser parser = new JSONParser();

        try {
            return (JSONObject)parser.parse(data);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses text into a JSON array. It never returns null: null, empty or unparseable input gives
     * an empty array. For example, "[1,2]" gives a two-element array. Valid JSON that is not an
     * array makes the cast below throw ClassCastException.
     */
    public static JSONArray createJSONArray(String data) {
        JSONArray jsonArray = new JSONArray();
        JSONParser parser = new JSONParser();

        if (data == null || data.isEmpty()) {
            return jsonArray;
        }

        try {
            // If parsing throws, the assignment never happens, so the empty array created above is
            // what the method returns.
            jsonArray = (JSONArray)parser.parse(data);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }
}
