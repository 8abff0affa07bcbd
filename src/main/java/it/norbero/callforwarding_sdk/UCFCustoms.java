/*
 * Keeps the SDK's process-wide settings in one lazily created singleton, stored mostly in the
 * default SharedPreferences and partly in the Linphone LpConfig, and manages the core's SIP proxy
 * accounts. customize checks the resource IDs and Activity classes a host app passes in and saves
 * each resource as its type and entry name, so the getters look it up again by name with
 * getIdentifier instead of using a stored number. The login methods first remove all proxy
 * configs, then build new ones through AccountBuilder, pick the default account, turn network
 * reachability off and on, and call UCFManager.loginNow. Cloud credentials and JSON blobs pass
 * through Crypt before they are stored, and config command codes switch the stored cloud server,
 * SIP server, origin and DNS. Most instance methods need a context, which comes from setContext,
 * from the last step of customize, or lazily from UCFManager.
 */
package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.interfaces.ICustomisationListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAvailableFwInfo;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.LpConfig;

public final class UCFCustoms {

    /**
     * Fixed firmware manifest location with a concrete device segment and the release level,
     * unlike the GENERIC_* templates below, which hold a placeholder segment instead.
     */
    public static final String FW_UPGRADE_MANIFEST_PATH = "https://updates.vendor.example/OTATools/1083-83/getManifest.php?level=release";

    /**
     * Package.toString() returns the word "package" followed by the package name, plus version
     * details when the manifest has them, so this holds more than the bare name.
     */
    public static final String PACKAGE_NAME = BuildConfig.class.getPackage().toString();
    public static final String GCALL_ORIGIN = "GCALL";
    public static final String CALLME_ORIGIN = "CALLME";
    /**
     * Not final, so getOrigin falls back to whatever this holds at the moment of the call when no
     * origin is stored. The default cloud server in getCloudServer follows from that origin.
     */
    public static String DEFAULT_ORIGIN = CALLME_ORIGIN;

    public static final String DEFAULT_NORBERO_CLOUD_DOMAIN = "https://www.cloud.vendor.example/";
    public static final String DEFAULT_NORBERO_SIP_DOMAIN = "sip.vendor.example";
    public static final String DEFAULT_GOLMAR_CLOUD_DOMAIN = "https://cloud.partner.example/";
    public static final String DEFAULT_GOLMAR_SIP_DOMAIN = "sip.vendor.example"; // Same as DEFAULT_NORBERO_SIP_DOMAIN

    public static final int DEFAULT_OUT_CHANNEL_NUMBER = -1;

    public static final String NORBERO_DEVICE_UID_PREFIX = "URM";
    public static final String GROTHE_DEVICE_UID_PREFIX = "GRO";
    public static final String GOLMAR_DEVICE_UID_PREFIX = "GLM";

    /**
     * The *_PROD constants are the same strings as the defaults. So when nothing is stored and the
     * origin picks that default, parseConfigCommand reports the matching PROD command as
     * ALREADY_DONE and GET reports PROD.
     */
    public static final String NORBERO_CLOUD_DOMAIN_PROD = DEFAULT_NORBERO_CLOUD_DOMAIN;
    public static final String NORBERO_CLOUD_DOMAIN_DEV = "https://cloud-dev.vendor.example/";
    public static final String NORBERO_CLOUD_DOMAIN_PREPROD = "https://cloud-preprod.vendor.example/";
    public static final String GOLMAR_CLOUD_DOMAIN_PROD = DEFAULT_GOLMAR_CLOUD_DOMAIN;
    public static final String GOLMAR_CLOUD_DOMAIN_DEV = "https://cloud-dev.partner.example/";
    public static final String GOLMAR_CLOUD_DOMAIN_PREPROD = "https://cloud-preprod.partner.example/";

    public static final String NORBERO_SIP_DOMAIN_PROD = DEFAULT_NORBERO_SIP_DOMAIN;
    public static final String NORBERO_SIP_DOMAIN_DEV = "sip-dev.vendor.example";
    public static final String NORBERO_SIP_DOMAIN_PREPROD = "sip-preprod.vendor.example";

    /**
     * The two templates differ only in the level query parameter. Nothing in this class replaces
     * the placeholder segment.
     */
    public static final String GENERIC_FW_UPGRADE_MANIFEST_PATH_RELEASE = "https://updates.vendor.example/OTATools/[DEVICE]]/getManifest.php?level=release";
    public static final String GENERIC_FW_UPGRADE_MANIFEST_PATH_DEBUG = "https://updates.vendor.example/OTATools/[DEVICE]]/getManifest.php?level=debug";

    /**
     * Also the value of PREFERENCE_DEFAULTS.SIP_DNS, so usesEmptyDns and a parse of
     * SET_SIP_DNS_EMPTY report this as the current setting until another value is stored.
     */
    public static final String SIP_DNS_EMPTY = "";
    /**
     * Stored and compared as one whole string by usesGoogleDns, so any stored value that differs
     * by even one character does not count as this setting.
     */
    public static final String SIP_DNS_GOOGLE = "8.8.8.8_8.8.4.4";

    public static final String SIP_PORT = "6060";

    public static final String CALLME_FIVE_PACKAGE_NAME = "com.norbero.callmefive";

    public static final int MAX_ACTIVATED_SERVICES = 4;
    public static final int MAX_SHARED_IN_SERVICES = 3;

    /**
     * getMaxDisplayNameLabelLength returns this for devices where Compatibility.isDeviceMax() is
     * false, and 60 for the others.
     */
    private static final int MAX_DISPLAY_NAME_LABEL_LENGTH = 30;

    private static final int LINPHONE_CORE_RANDOM_PORT = -1;
    /**
     * Created on first use by getInstance under the class lock. The private constructor means this
     * is the only instance, so the getInstance() != null checks below always pass.
     */
    private static UCFCustoms instance;
    /**
     * Set by setContext, by the last step of customize, or lazily by getContext from UCFManager. A
     * few methods read this field directly instead of calling getContext, so they see null until
     * one of those has run.
     */
    public Context mContext;
    /**
     * Set only by setContext. getConfig builds the .linphonerc path from it when no manager
     * exists, so setContext must run before that branch is reached.
     */
    private String basePath;
    /**
     * Both visibility flags live only in memory. They start false in each process and are never
     * written to preferences.
     */
    private boolean missedCallActivityVisible = false;
    private boolean alarmsActivityVisible = false;

    private UCFCustoms() {
        // Singleton
    }

    public synchronized static UCFCustoms getInstance() {
        if (instance == null) {
            instance = new UCFCustoms();
        }
        return instance;
    }

    /**
     * Fills the context from UCFManager only when none is set and the manager reports itself
     * instantiated, then caches it. It can still return null, and the static getters below treat a
     * null context as "return the default".
     */
    private Context getContext() {
        if (mContext == null && UCFManager.isInstanciated()) {
            mContext = UCFManager.getInstance().getContext();
        }
        return mContext;
    }

    /**
     * Besides keeping the context, this fixes basePath to the app's files directory, which is
     * where getConfig looks for .linphonerc when no manager exists.
     */
    public void setContext(Context context) {
        this.mContext = context;
        this.basePath = context.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns null when UCFManager is not instantiated, and otherwise whatever
     * getLcIfManagerNotDestroyedOrNull returns, which may also be null. The account and media
     * methods below test this first and do nothing, or return a neutral value, when there is no
     * core.
     */
    private LinphoneCore getLc() {
        if (!UCFManager.isInstanciated()) {
            return null;
        }
        return UCFManager.getLcIfManagerNotDestroyedOrNull();
    }

    /**
     * Tries sources in order: the live core's config; when no manager exists, the .linphonerc file
     * under basePath, then the bundled linphonerc_default raw resource, then null if no context is
     * set; when a manager exists but gives no core, a new LpConfig built from the manager's config
     * file path. Callers such as firstTimeAskingForPermission use requireNonNull because of the
     * null case.
     */
    LpConfig getConfig() {
        LinphoneCore lc = getLc();
        if (lc != null) {
            return lc.getConfig();
        }
        if (!UCFManager.isInstanciated()) {
            File linphonerc = new File(basePath + "/.linphonerc");
            if (linphonerc.exists()) {
                return LinphoneCoreFactory.instance()
                        .createLpConfig(linphonerc.getAbsolutePath());
            } else if (mContext != null) {
                InputStream inputStream = mContext.getResources()
                        .openRawResource(R.raw.linphonerc_default);
                InputStreamReader inputreader = new InputStreamReader(inputStream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                StringBuilder text = new StringBuilder();
                try {
                    // readLine strips line terminators, so each line gets '\n' back to keep the
                    // key=value and [section] lines apart in the parsed config.
                    while ((line = buffreader.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                } catch (IOException e) {
                    // On a read error the text collected so far is still parsed into a config. The
                    // result can hold only part of the default settings.
                    Log.e(e);
                }
                return LinphoneCoreFactory.instance()
                        .createLpConfigFromString(text.toString());
            } else {
                return null;
            }
        } else {
            // Each call in this branch builds a separate LpConfig from the manager's file path. It
            // is not the object a running core holds.
            return LinphoneCoreFactory.instance()
                    .createLpConfig(UCFManager.getInstance().mLinphoneConfigFile);
        }
    }

    /**
     * Parses the identity of proxy n into an address and looks up auth info by its user name and
     * domain, with no realm. Returns null when there is no such proxy or the identity cannot be
     * parsed.
     */
    private LinphoneAuthInfo getAuthInfo(int n) {
        LinphoneProxyConfig lpc = getProxyConfig(n);
        if (lpc == null) {
            return null;
        }
        try {
            LinphoneAddress address = LinphoneCoreFactory.instance()
                    .createLinphoneAddress(lpc.getIdentity());
            return getLc().findAuthInfo(address.getUserName(), null, address.getDomain());
        } catch (LinphoneCoreException e) {
            Log.e(e);
        }
        return null;
    }

    /**
     * Reads the LpConfig key app/ringtone. A stored empty string is treated like a missing key and
     * gives defaultRingtone. The no-argument getRingtone below reads a separate SharedPreferences
     * key.
     */
    String getRingtone(String defaultRingtone) {
        String ringtone = getConfig().getString("app", "ringtone", defaultRingtone);
        if (ringtone == null || ringtone.length() == 0) {
            ringtone = defaultRingtone;
        }
        return ringtone;
    }

    /**
     * Returns null instead of throwing for a missing core or for an index outside 0..length-1.
     * setAccountEnabled and deleteAccount rely on this to ignore bad indexes.
     */
    public LinphoneProxyConfig getProxyConfig(int n) {
        if (getLc() == null) {
            return null;
        }
        LinphoneProxyConfig[] prxCfgs = getLc().getProxyConfigList();
        if (n < 0 || n >= prxCfgs.length) {
            return null;
        }
        return prxCfgs[n];
    }

    /**
     * Compares the user name part of each proxy's address with number using exact, case-sensitive
     * equality. With duplicates, the first match in list order wins. Returns null when nothing
     * matches.
     */
    public LinphoneProxyConfig getProxyConfig(String number) {
        if (getLc() == null) {
            return null;
        }
        LinphoneProxyConfig[] prxCfgs = getLc().getProxyConfigList();

        for (int i = 0; i < prxCfgs.length; i++) {
            String username = LinphoneUtils
                    .getUsernameFromAddress(prxCfgs[i].getAddress().asString());
            if (username.equals(number)) {
                return prxCfgs[i];
            }
        }
        return null;
    }

    /**
     * Uses UCFManager.getCore() for the core but getProxyConfig, and so getLc, for the lookup, and
     * repeats the lookup by number for the check, the log and the assignment.
     */
    public void setDefaultProxyConfig(String number) {
        LinphoneCore lc = UCFManager.getCore();
        if (lc == null || getProxyConfig(number) == null) {
            return;
        }
        Log.d("[UCFCustoms] Set default proxy config to ", getProxyConfig(number).getAddress());
        lc.setDefaultProxyConfig(getProxyConfig(number));
    }

    private void setDefaultAccount(int index) {
        if (getLc() == null) {
            return;
        }
        LinphoneProxyConfig[] prxCfgs = getLc().getProxyConfigList();
        if (index < 0 || index >= prxCfgs.length) {
            return;
        }
        getLc().setDefaultProxyConfig(prxCfgs[index]);
    }

    int getAccountCount() {
        if (getLc() == null || getLc().getProxyConfigList() == null) {
            return 0;
        }
        return getLc().getProxyConfigList().length;
    }

    /**
     * The edit() and done() calls around enableRegister are the Linphone proxy config's way of
     * applying a change. Without done() the new register setting is not applied.
     */
    void setAccountEnabled(int n, boolean enable) {
        if (getLc() == null) {
            return;
        }
        LinphoneProxyConfig proxyConfig = getProxyConfig(n);
        if (proxyConfig == null) {
            return;
        }
        Log.d("[UCFCustoms] Setting account ", proxyConfig.getAddress().getUserName(), " enabled ",
                enable);
        proxyConfig.edit();
        proxyConfig.enableRegister(enable);
        proxyConfig.done();
    }

    private boolean isAccountEnabled(int n) {
        LinphoneProxyConfig proxyConfig = getProxyConfig(n);

        return proxyConfig != null && proxyConfig.registerEnabled();
    }

    /**
     * Makes the first proxy whose registration is enabled the default. Example: with [A disabled,
     * B enabled, C enabled] the default becomes B.
     */
    private void resetDefaultProxyConfig() {
        if (getLc() == null) {
            return;
        }
        int nb = getLc().getProxyConfigList().length;

        for (int i = 0; i < nb; ++i) {
            if (isAccountEnabled(i)) {
                getLc().setDefaultProxyConfig(getProxyConfig(i));
                break;
            }
        }
        // Index 0 is used only when nothing is default after the loop. If every account is
        // disabled but a default was already set, that default stays.
        if (getLc().getDefaultProxyConfig() == null) {
            getLc().setDefaultProxyConfig(getProxyConfig(0));
        }
    }

    /**
     * Removes the proxy at n, then picks a new default among what is left, or clears the default
     * when the list is now empty. A bad index removes nothing but still runs the default
     * selection.
     */
    void deleteAccount(int n) {
        if (getLc() == null) {
            return;
        }
        LinphoneProxyConfig proxyConfig = getProxyConfig(n);
        if (proxyConfig != null) {
            getLc().removeProxyConfig(proxyConfig);
        }
        // Reads the list length again after removal, so deleting the last remaining account takes
        // the branch that sets the default to null.
        if (getLc().getProxyConfigList().length != 0) {
            resetDefaultProxyConfig();
        } else {
            getLc().setDefaultProxyConfig(null);
        }
    }

    void setEchoCancellation(boolean enabled) {
        if (getLc() == null) {
            return;
        }
        getLc().enableEchoCancellation(enabled);
    }

    boolean isEchoCancellationEnabled() {
        if (getLc() == null) {
            return false;
        }
        return getLc().isEchoCancellationEnabled();
    }

    /*
     * Returns username minimum length if set into linphonerc file
     * Returns 6 (default) otherwise
     */
    public int getUsernameMinLength() {
        return getConfig().getInt("wizard", "username_length", 6);
    }

    /*
     * Returns password minimum length if set into linphonerc file
     * Returns 6 (default) otherwise
     */
    public int getPasswordMinLength() {
        return getConfig().getInt("wizard", "password_length", 6);
    }

    /**
     * ec_updated reads false until echoConfigurationUpdated stores true. No method here clears it
     * again.
     */
    boolean isEchoConfigurationUpdated() {
        return getConfig().getBool("app", "ec_updated", false);
    }

    void echoConfigurationUpdated() {
        getConfig().setBool("app", "ec_updated", true);
    }

    boolean useFrontCam() {
        return getConfig().getBool("app", "front_camera_default", true);
    }

    void setFrontCamAsDefault(boolean value) {
        getConfig().setBool("app", "front_camera_default", value);
    }

    /**
     * True only when a core exists, supports video and has video enabled. Any one missing gives
     * false.
     */
    boolean isVideoEnabled() {
        return (getLc() != null && getLc().isVideoSupported() && getLc().isVideoEnabled());
    }

    boolean shouldInitiateVideoCall() {
        return getLc() != null && getLc().getVideoAutoInitiatePolicy();
    }

    boolean shouldAutomaticallyAcceptVideoRequests() {
        return getLc() != null && getLc().getVideoAutoAcceptPolicy();
    }

    /**
     * Passes -1 for the six notification personalization IDs. In the full overload this makes
     * isPersonalizationForNotificationResourceValid false, so no notification resources are
     * stored, and ENABLE_STATUS_NOTIFICATION, if never stored before, is saved as false.
     */
    public static void customize(
            Context context,
            int string_APPNAME,
            int string_ORIGIN,
            int string_INCOMINGCALL_RECEIVED,
            int drawable_INCOMINGCALL_ICON,
            int string_ALARM_RECEIVED,
            int drawable_ALARM_ICON,
            int string_MISSEDCALL_RECEIVED,
            int drawable_MISSEDCALL_ICON,
            Class<? extends Activity> class_LAUNCHER_ACTIVITY,
            Class<? extends Activity> class_INCOMING_ACTIVITY,
            Class<? extends Activity> class_HOME_ACTIVITY,
            Class<? extends Activity> class_ALARM_ACTIVITY,
            Class<? extends Activity> class_MISSEDCALL_ACTIVITY,
            int raw_RAW_ID_EMPTY,
            int raw_RAW_ID_OLDPHONE,
            int raw_RAW_ID_RINGBACK,
            int raw_RAW_ID_ROOTCA,
            int string_LOADING,
            int string_WAIT,
            int int_PUSH_SENDERID,
            ICustomisationListener callback) {

        customize(
                context,
                string_APPNAME,
                string_ORIGIN,
                string_INCOMINGCALL_RECEIVED,
                drawable_INCOMINGCALL_ICON,
                string_ALARM_RECEIVED,
                drawable_ALARM_ICON,
                string_MISSEDCALL_RECEIVED,
                drawable_MISSEDCALL_ICON, -1, -1, -1, -1, -1, -1,
                class_LAUNCHER_ACTIVITY,
                class_INCOMING_ACTIVITY,
                class_HOME_ACTIVITY,
                class_ALARM_ACTIVITY,
                class_MISSEDCALL_ACTIVITY,
                raw_RAW_ID_EMPTY,
                raw_RAW_ID_OLDPHONE,
                raw_RAW_ID_RINGBACK,
                raw_RAW_ID_ROOTCA,
                string_LOADING,
                string_WAIT,
                int_PUSH_SENDERID,
                callback);
    }

    /**
     * Runs the checks in a fixed order and saves each value as soon as it passes. A failing
     * resource check calls onError and returns, so the settings saved by earlier steps stay in
     * place and the later ones are not written. onSucceeded is called only when every resource
     * check passes, and the instance context is set after that.
     */
    public static void customize(
            Context context,
            int string_APPNAME,
            int string_ORIGIN,
            int string_INCOMINGCALL_RECEIVED,
            int drawable_INCOMINGCALL_ICON,
            int string_ALARM_RECEIVED,
            int drawable_ALARM_ICON,
            int string_MISSEDCALL_RECEIVED,
            int drawable_MISSEDCALL_ICON,
            int drawable_NOTIFICATION,
            int drawable_STATUS_LEVEL,
            int string_NOTIFICATION_STATUS_STARTED,
            int string_NOTIFICATION_STATUS_LOGGED_IN,
            int string_NOTIFICATION_STATUS_NOT_LOGGED_IN,
            int string_NOTIFICATION_STATUS_INCOMING_DISABLED,
            Class<? extends Activity> class_LAUNCHER_ACTIVITY,
            Class<? extends Activity> class_INCOMING_ACTIVITY,
            Class<? extends Activity> class_HOME_ACTIVITY,
            Class<? extends Activity> class_ALARM_ACTIVITY,
            Class<? extends Activity> class_MISSEDCALL_ACTIVITY,
            int raw_RAW_ID_EMPTY,
            int raw_RAW_ID_OLDPHONE,
            int raw_RAW_ID_RINGBACK,
            int raw_RAW_ID_ROOTCA,
            int string_LOADING,
            int string_WAIT,
            int int_PUSH_SENDERID,
            ICustomisationListener callback) {

        // All six notification IDs must be positive. Example: drawable_NOTIFICATION = 0x7f080001
        // with the others -1 gives false, and all six are then skipped below.
        boolean isPersonalizationForNotificationResourceValid =
                drawable_NOTIFICATION > 0 && drawable_STATUS_LEVEL > 0 &&
                        string_NOTIFICATION_STATUS_STARTED > 0 &&
                        string_NOTIFICATION_STATUS_LOGGED_IN > 0 &&
                        string_NOTIFICATION_STATUS_INCOMING_DISABLED > 0 &&
                        string_NOTIFICATION_STATUS_NOT_LOGGED_IN > 0;

        // Runs before any check, so even a call that fails on its first resource ID has already
        // stored BOOT = true.
        setStartOnBoot(context, true);

        // Checks
        if (string_APPNAME < 1) {
            // Resource IDs below 1 are rejected. Each such check reports its own error code and
            // ends the method.
            callback.onError(ECustomizationError.APPNAME_INVALID_RESOURCE_ID);
            return;
        } else setAppName(context, string_APPNAME);

        if (string_ORIGIN < 1) {
            callback.onError(ECustomizationError.APPNAME_INVALID_RESOURCE_ID);
            return;
        } else {
            // The origin is resolved to its text now, and it is stored only when no origin is
            // stored yet. So an origin set earlier, for example by executeConfigCommand, survives
            // later customize calls.
            String origin =
                    context.getString(string_ORIGIN);
            if (!UCFCustoms.isOriginSet(context)) {
                setOrigin(context, origin);
            }
        }

        if (string_INCOMINGCALL_RECEIVED < 1) {
            callback.onError(ECustomizationError.INCOMINGCALL_RECEIVED_INVALID_RESOURCE_ID);
            return;
        } else setINCOMINGCALL_RECEIVED(context, string_INCOMINGCALL_RECEIVED);

        if (string_ALARM_RECEIVED < 1) {
            callback.onError(ECustomizationError.ALARM_RECEIVED_INVALID_RESOURCE_ID);
            return;
        } else setALARM_RECEIVED(context, string_ALARM_RECEIVED);

        if (string_MISSEDCALL_RECEIVED < 1) {
            callback.onError(ECustomizationError.MISSEDCALL_RECEIVED_INVALID_RESOURCE_ID);
            return;
        } else {
            setMISSEDCALL_RECEIVED(context, string_MISSEDCALL_RECEIVED);
        }

        // Only when all six IDs are valid are they stored. Otherwise any values stored by an
        // earlier call remain, and when none exist the getters return -1.
        if (isPersonalizationForNotificationResourceValid) {
            setNOTIFICATION_ICON(context, drawable_NOTIFICATION);
            setSTATUS_LEVEL_ICON(context, drawable_STATUS_LEVEL);
            setNOTIFICATION_STATUS_STARTED_STRING(context, string_NOTIFICATION_STATUS_STARTED);
            setNOTIFICATION_STATUS_LOGGED_IN_STRING(context, string_NOTIFICATION_STATUS_LOGGED_IN);
            setNOTIFICATION_STATUS_INCOMING_DISABLED_STRING(context, string_NOTIFICATION_STATUS_INCOMING_DISABLED);
            setNOTIFICATION_STATUS_NOT_LOGGED_IN_STRING(context, string_NOTIFICATION_STATUS_NOT_LOGGED_IN);
        }

        if (drawable_INCOMINGCALL_ICON < 1) {
            callback.onError(ECustomizationError.INCOMINGCALL_ICON_INVALID_RESOURCE_ID);
            return;
        } else setINCOMINGCALL_ICON(context, drawable_INCOMINGCALL_ICON);

        if (drawable_ALARM_ICON < 1) {
            callback.onError(ECustomizationError.ALARM_ICON_INVALID_RESOURCE_ID);
            return;
        } else setALARM_ICON(context, drawable_ALARM_ICON);

        if (drawable_MISSEDCALL_ICON < 1) {
            callback.onError(ECustomizationError.MISSEDCALL_ICON_INVALID_RESOURCE_ID);
            return;
        } else setMISSEDCALL_ICON(context, drawable_MISSEDCALL_ICON);


        // Each Activity class is looked up again by name and checked to extend Activity. A
        // failure, including a null class whose getName throws, is reported through onError but,
        // unlike the resource checks, does not end the method.
        try {
            Class<?> klass = Class.forName(class_LAUNCHER_ACTIVITY.getName());
            Class<? extends Activity> castedClass = klass.asSubclass(Activity.class);
            setLauncherActivity(context, class_LAUNCHER_ACTIVITY);
        } catch (Exception e) {
            callback.onError(ECustomizationError.LAUNCHER_INVALID_ACTIVITY);
        }

        try {
            Class<?> klass = Class.forName(class_HOME_ACTIVITY.getName());
            Class<? extends Activity> castedClass = klass.asSubclass(Activity.class);
            setActivityToLaunchOnNotificationTapped(context, class_HOME_ACTIVITY);
        } catch (Exception e) {
            callback.onError(ECustomizationError.HOME_INVALID_ACTIVITY);
        }

        try {
            Class<?> klass = Class.forName(class_INCOMING_ACTIVITY.getName());
            Class<? extends Activity> castedClass = klass.asSubclass(Activity.class);
            setActivityToLaunchOnIncomingReceived(context, class_INCOMING_ACTIVITY);
        } catch (Exception e) {
            callback.onError(ECustomizationError.INCOMING_INVALID_ACTIVITY);
        }

        try {
            Class<?> klass = Class.forName(class_ALARM_ACTIVITY.getName());
            Class<? extends Activity> castedClass = klass.asSubclass(Activity.class);
            setActivityToLaunchOnAlarmReceived(context, class_ALARM_ACTIVITY);
        } catch (Exception e) {
            callback.onError(ECustomizationError.ALARM_INVALID_ACTIVITY);
        }

        try {
            Class<?> klass = Class.forName(class_MISSEDCALL_ACTIVITY.getName());
            Class<? extends Activity> castedClass = klass.asSubclass(Activity.class);
            setActivityToLaunchOnMissedCallReceived(context, class_MISSEDCALL_ACTIVITY);
        } catch (Exception e) {
            callback.onError(ECustomizationError.MISSEDCALL_INVALID_ACTIVITY);
        }

        // Logging is switched on again by every customize call, whatever value was stored before.
        setENABLE_LOG(context, true);

        // Seeded only when the key is absent, so a value stored earlier is kept. The seed follows
        // the notification resources: valid gives true, otherwise false. Storing it also refreshes
        // the status notification and calls loginNow.
        if (!PreferenceManager.getDefaultSharedPreferences(context)
                .contains(PREFERENCE_KEYS.ENABLE_STATUS_NOTIFICATION)) {
            setENABLE_STATUS_NOTIFICATION(context, isPersonalizationForNotificationResourceValid);
        }

        if (raw_RAW_ID_EMPTY < 1) {
            callback.onError(ECustomizationError.RAW_INVALID_EMPTY);
            return;
        } else setRawEmpty(context, raw_RAW_ID_EMPTY);

        if (raw_RAW_ID_OLDPHONE < 1) {
            callback.onError(ECustomizationError.RAW_INVALID_OLDPHONE);
            return;
        } else setRawOldphone(context, raw_RAW_ID_OLDPHONE);

        if (raw_RAW_ID_RINGBACK < 1) {
            callback.onError(ECustomizationError.RAW_INVALID_RINGBACK);
            return;
        } else setRawRingback(context, raw_RAW_ID_RINGBACK);

        if (raw_RAW_ID_ROOTCA < 1) {
            callback.onError(ECustomizationError.RAW_INVALID_ROOTCA);
            return;
        } else setRawRootCA(context, raw_RAW_ID_ROOTCA);

        if (string_LOADING < 1) {
            callback.onError(ECustomizationError.LOADING_INVALID_RESOURCE_ID);
            return;
        } else setStringLoading(context, string_LOADING);

        if (string_WAIT < 1) {
            callback.onError(ECustomizationError.WAIT_INVALID_RESOURCE_ID);
            return;
        } else setStringWait(context, string_WAIT);

        // The push sender ID is stored as a plain int, not in the type-entry form.
        // getPushNotificationSenderID later passes it to getString, so it must be a string
        // resource ID.
        if (int_PUSH_SENDERID < 1) {
            callback.onError(ECustomizationError.PUSH_SENDER_ID_INVALID_RESOURCE_ID);
            return;
        } else setPushSenderID(context, int_PUSH_SENDERID);

        // The instance context is assigned only after this callback returns. Code in onSucceeded
        // that goes through getInstance().getContext() sees the previous context or the manager's.
        callback.onSucceeded();

        getInstance().mContext = context;
    }

    /**
     * Returns the ID resolved by name, or -1 when customize has not stored an app name.
     */
    public static int getAppName(Context context) {
        return loadResourceFromPreferences(context, PREFERENCE_KEYS.APPNAME, PREFERENCE_DEFAULTS.APPNAME);
    }

    private static void setAppName(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.APPNAME, resId);
    }

    static int getINCOMINGCALL_RECEIVED(Context context) {
        return loadResourceFromPreferences(context, PREFERENCE_KEYS.INCOMINGCALL_RECEIVED, PREFERENCE_DEFAULTS.INCOMINGCALL_RECEIVED);
    }

    private static void setINCOMINGCALL_RECEIVED(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.INCOMINGCALL_RECEIVED, resId);
    }

    static int getALARM_RECEIVED(Context context) {
        return loadResourceFromPreferences(context, PREFERENCE_KEYS.ALARM_RECEIVED, PREFERENCE_DEFAULTS.ALARM_RECEIVED);
    }

    private static void setALARM_RECEIVED(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.ALARM_RECEIVED, resId);
    }

    static int getMISSEDCALL_RECEIVED(Context context) {
        return loadResourceFromPreferences(context, PREFERENCE_KEYS.MISSEDCALL_RECEIVED, PREFERENCE_DEFAULTS.MISSEDCALL_RECEIVED);
    }

    private static void setMISSEDCALL_RECEIVED(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.MISSEDCALL_RECEIVED, resId);
    }

    /**
     * Defaults to true. customize also stores true on every call.
     */
    public static boolean getLogEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PREFERENCE_KEYS.ENABLE_LOG, PREFERENCE_DEFAULTS.ENABLE_LOG);
    }

    private static void setENABLE_LOG(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEYS.ENABLE_LOG, enabled)
                .apply();
    }

    static boolean getENABLE_STATUS_NOTIFICATION(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PREFERENCE_KEYS.ENABLE_STATUS_NOTIFICATION, PREFERENCE_DEFAULTS.ENABLE_STATUS_NOTIFICATION);
    }

    /**
     * Writing the flag is followed by a status notification reset when UCFAppService is ready, and
     * by loginNow in every case.
     */
    private static void setENABLE_STATUS_NOTIFICATION(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEYS.ENABLE_STATUS_NOTIFICATION, enabled)
                .apply();
        if (UCFAppService.isReady()) {
            UCFAppService.getInstance().resetStatusNotification();
        }
        UCFManager.loginNow();
    }

    private static void setRawEmpty(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.RAW_ID_EMPTY, resId);
    }


    /**
     * The raw and string ID getters here and below use the singleton's context and return -1 when
     * there is no context or nothing is stored. A stored name that no longer exists resolves to 0
     * through getIdentifier.
     */
    public static int getRawEmpty() {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.RAW_ID_EMPTY, -1);
        }
        return -1;
    }

    private static void setRawOldphone(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.RAW_ID_OLDPHONE, resId);
    }

    public static int getRawOldphone() {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.RAW_ID_OLDPHONE, -1);
        }
        return -1;
    }

    private static void setRawRingback(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.RAW_ID_RINGBACK, resId);
    }

    static int getRawRingback() {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.RAW_ID_RINGBACK, -1);
        }
        return -1;
    }

    private static void setRawRootCA(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.RAW_ID_ROOTCA, resId);
    }

    static int getRawRootCA() {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.RAW_ID_ROOTCA, -1);
        }
        return -1;
    }

    private static void setStringLoading(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.STRING_ID_LOADING, resId);
    }

    public static int getStringLoading() {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.STRING_ID_LOADING, -1);
        }
        return -1;
    }

    private static void setStringWait(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.STRING_ID_WAIT, resId);
    }

    public static int getStringWait() {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.STRING_ID_WAIT, -1);
        }
        return -1;
    }

    /**
     * Reads KILL_FROM_MANAGER with ALARM_KILL_FROM_MANAGER (false) as default. No method in this
     * class writes this key.
     */
    boolean getKillFromManager() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PREFERENCE_KEYS.KILL_FROM_MANAGER, PREFERENCE_DEFAULTS.ALARM_KILL_FROM_MANAGER);
    }

    /**
     * The context test is on the singleton, but the lookup uses the passed context. So a valid
     * passed context still yields -1 while the singleton has none. The icon and status-string
     * getters below follow the same pattern.
     */
    static int getINCOMINGCALL_ICON(Context context) {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(context, PREFERENCE_KEYS.INCOMINGCALL_ICON, PREFERENCE_DEFAULTS.INCOMINGCALL_ICON);
        }
        return PREFERENCE_DEFAULTS.INCOMINGCALL_ICON;
    }

    private static void setINCOMINGCALL_ICON(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.INCOMINGCALL_ICON, resId);
    }

    static int getALARM_ICON(Context context) {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(context, PREFERENCE_KEYS.ALARM_ICON, PREFERENCE_DEFAULTS.ALARM_ICON);
        }
        return PREFERENCE_DEFAULTS.ALARM_ICON;
    }

    private static void setALARM_ICON(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.ALARM_ICON, resId);
    }

    @SuppressWarnings("unused")
    static int getMISSEDCALL_ICON(Context context) {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(context, PREFERENCE_KEYS.MISSEDCALL_ICON, PREFERENCE_DEFAULTS.MISSEDCALL_ICON);
        }
        return PREFERENCE_DEFAULTS.MISSEDCALL_ICON;
    }

    private static void setMISSEDCALL_ICON(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.MISSEDCALL_ICON, resId);
    }

    static int getNOTIFICATION_ICON(Context context) {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_ICON, PREFERENCE_DEFAULTS.NOTIFICATION_ICON);
        }
        return PREFERENCE_DEFAULTS.NOTIFICATION_ICON;
    }

    private static void setNOTIFICATION_ICON(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_ICON, resId);
    }

    static int getSTATUS_LEVEL_ICON(Context context) {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(context, PREFERENCE_KEYS.STATUS_LEVEL_ICON, PREFERENCE_DEFAULTS.STATUS_LEVEL_ICON);
        }
        return PREFERENCE_DEFAULTS.STATUS_LEVEL_ICON;
    }

    private static void setSTATUS_LEVEL_ICON(Context context, int resId) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.STATUS_LEVEL_ICON, resId);
    }

    static int getNOTIFICATION_STATUS_STARTED_STRING(Context context) {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_STARTED_STRING, PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_STARTED_STRING);
        }
        return PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_STARTED_STRING;
    }

    private static void setNOTIFICATION_STATUS_STARTED_STRING(Context context, int string) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_STARTED_STRING, string);
    }

    static int getNOTIFICATION_STATUS_LOGGED_IN_STRING(Context context) {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_LOGGED_IN_STRING, PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_LOGGED_IN_STRING);
        }
        return PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_LOGGED_IN_STRING;
    }

    private static void setNOTIFICATION_STATUS_LOGGED_IN_STRING(Context context, int string) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_LOGGED_IN_STRING, string);
    }

    static int getNOTIFICATION_STATUS_NOT_LOGGED_IN_STRING(Context context) {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING, PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING);
        }
        return PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING;
    }

    private static void setNOTIFICATION_STATUS_NOT_LOGGED_IN_STRING(Context context, int string) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING, string);
    }

    static int getNOTIFICATION_STATUS_INCOMING_DISABLED_STRING(Context context) {
        if (getInstance() != null && getInstance().getContext() != null) {
            return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_INCOMING_DISABLED_STRING, PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_INCOMING_DISABLED_STRING);
        }
        return PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_INCOMING_DISABLED_STRING;
    }

    private static void setNOTIFICATION_STATUS_INCOMING_DISABLED_STRING(Context context, int string) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_INCOMING_DISABLED_STRING, string);
    }

    // Resources utilities

    private static int loadResourceFromPreferences(Context context, String preferenceName, int defaultValue) {
        // Splits the stored "type-entry" string at '-' and resolves the entry name with
        // getIdentifier in the context's own package. Example: "drawable-ic_call" looks up ic_call
        // of type drawable. A name that is no longer present gives 0.
        String resourceString =
                PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceName, null);
        // Android resource entry names cannot contain '-', so the first '-' separates type from
        // name. A value with no '-', or no value, returns the default.
        if (resourceString != null && resourceString.contains("-")) {
            String resourceName = resourceString.split("-")[0];
            String value = resourceString.split("-")[1];
            return context.getResources().getIdentifier(value, resourceName, context.getPackageName());
        } else {
            return defaultValue;
        }
    }

    /**
     * Turns the numeric ID into its type name and entry name, for example a drawable named ic_call
     * becomes "drawable-ic_call". Resources throws NotFoundException for an ID it does not know,
     * and nothing here catches it.
     */
    private static void saveResourceIntoPreferences(Context context, String preferenceName, int resourceValue) {
        String resourceString =
                context.getResources().getResourceTypeName(resourceValue)
                        + "-"
                        + context.getResources().getResourceEntryName(resourceValue);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(preferenceName, resourceString)
                .apply();
    }

    /**
     * Kept as a raw int. getPushSenderID reads it back with -1 as the "not set" value.
     */
    private static void setPushSenderID(Context context, int resId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREFERENCE_KEYS.PUSH_SENDER_ID, resId)
                .apply();
    }

    public static int getPushSenderID() {
        if (getInstance() != null && getInstance().getContext() != null) {
            return PreferenceManager.getDefaultSharedPreferences(getInstance().getContext()).getInt(PREFERENCE_KEYS.PUSH_SENDER_ID, -1);
        }
        return -1;
    }

    /**
     * Any stored value counts as set, including an empty string. Only a missing key gives false.
     */
    public static boolean isOriginSet(Context context) {
        String origin = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.ORIGIN, null);
        return origin != null;
    }

    /**
     * Without a stored origin, this returns DEFAULT_ORIGIN as it stands when called.
     */
    public static String getOrigin(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(PREFERENCE_KEYS.ORIGIN, DEFAULT_ORIGIN);
    }

    private static void setOrigin(Context context, String origin) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREFERENCE_KEYS.ORIGIN, origin)
                .apply();
    }

    /**
     * Path of a file named restore in the app's files directory. Returns an empty string when no
     * context is available.
     */
    public String getRestoreFile() {
        if (getInstance() != null && getInstance().getContext() != null) {
            return getContext().getFilesDir() + "/restore";
        }
        return "";
    }

    /**
     * Turns a missing core or a null STUN server into an empty string, so callers can use the
     * result without a null check.
     */
    @SuppressWarnings("unused")
    public String getStunServer() {
        if (getLc() == null) {
            return "";
        }
        String stunServer = getLc().getStunServer();
        return stunServer == null ? "" : stunServer;
    }

    /**
     * isSdkVersionSaved checks only that the key exists. loadSdkVersionFromPreferences returns an
     * empty string when it does not.
     */
    static boolean isSdkVersionSaved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(PREFERENCE_KEYS.SDK_VERSION);
    }

    static void saveSdkVersionIntoPreferences(Context context, String sdkVersion) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREFERENCE_KEYS.SDK_VERSION, sdkVersion)
                .apply();
    }

    static String loadSdkVersionFromPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.SDK_VERSION, PREFERENCE_DEFAULTS.SDK_VERSION);
    }

    private static void setLauncherActivity(Context context, Class<? extends Activity> activityToLaunchOnLauncherTapped) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREFERENCE_KEYS.LAUNCHER_ACTIVITY_NAME, activityToLaunchOnLauncherTapped.getName())
                .apply();
    }

    /**
     * Turns the stored class name back into an Activity class. When nothing is stored, the lookup
     * of the default name fails and the result is null. The same holds for the four getters below.
     */
    public static Class<? extends Activity> getLauncherActivity(Context context) {
        String className = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.LAUNCHER_ACTIVITY_NAME, "");
        try {
            Class<?> klass = Class.forName(className);
            return klass.asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void setActivityToLaunchOnNotificationTapped(Context context, Class<? extends Activity> activityToLaunchOnNotificationTapped) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREFERENCE_KEYS.HOME_ACTIVITY_NAME, activityToLaunchOnNotificationTapped.getName())
                .apply();
    }

    public static Class<? extends Activity> getActivityToLaunchOnNotificationTapped(Context context) {
        String className = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.HOME_ACTIVITY_NAME, "");
        try {
            Class<?> klass = Class.forName(className);
            return klass.asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void setActivityToLaunchOnIncomingReceived(Context context, Class<? extends Activity> activityToLaunchOnIncomingReceived) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREFERENCE_KEYS.INCOMING_ACTIVITY_NAME, activityToLaunchOnIncomingReceived.getName())
                .apply();
    }

    public static Class<? extends Activity> getActivityToLaunchOnIncomingReceived(Context context) {
        String className = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.INCOMING_ACTIVITY_NAME, "");
        try {
            Class<?> klass = Class.forName(className);
            return klass.asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void setActivityToLaunchOnAlarmReceived(Context context, Class<? extends Activity> activityToLaunchOnAlarmReceived) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREFERENCE_KEYS.ALARM_ACTIVITY_NAME, activityToLaunchOnAlarmReceived.getName())
                .apply();
    }

    public static Class<? extends Activity> getActivityToLaunchOnAlarmReceived(Context context) {
        String className = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.ALARM_ACTIVITY_NAME, "");
        try {
            Class<?> klass = Class.forName(className);
            return klass.asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void setActivityToLaunchOnMissedCallReceived(Context context, Class<? extends Activity> activityToLaunchOnMissedCallReceived) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREFERENCE_KEYS.MISSEDCALL_ACTIVITY_NAME, activityToLaunchOnMissedCallReceived.getName())
                .apply();
    }

    public static Class<? extends Activity> getActivityToLaunchOnMissedCallReceived(Context context) {
        String className = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.MISSEDCALL_ACTIVITY_NAME, "");
        try {
            Class<?> klass = Class.forName(className);
            return klass.asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setRingtone(String ringtone) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.RINGTONE, ringtone)
                .apply();
    }

    /**
     * Reads the SharedPreferences ringtone, defaulting to the system default ringtone URI as a
     * string. It is a separate store from the LpConfig value read by getRingtone(String).
     */
    String getRingtone() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString());
    }

    /**
     * Disabling only refreshes the status notification, while enabling calls loginNow so
     * registration can resume. Both branches assume UCFAppService and UCFManager are available.
     */
    public void setIncomingDisable(boolean disable) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PREFERENCE_KEYS.INCOMING_DISABLED, disable)
                .apply();

        if (disable) {
            UCFAppService.getInstance().updateNotificationStatus();
        } else {
            UCFManager.loginNow();
        }
    }

    public boolean getIncomingDisable() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(PREFERENCE_KEYS.INCOMING_DISABLED, PREFERENCE_DEFAULTS.INCOMING_DISABLED);
    }

    /**
     * Same pattern as setIncomingDisable. Turning Wi-Fi-only on refreshes the notification, and
     * turning it off calls loginNow.
     */
    public void setWifiOnly(boolean wifiOnly) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PREFERENCE_KEYS.WIFI_ONLY, wifiOnly)
                .apply();

        if (wifiOnly) {
            UCFAppService.getInstance().updateNotificationStatus();
        } else {
            UCFManager.loginNow();
        }
    }

    public boolean getWifiOnly() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(PREFERENCE_KEYS.WIFI_ONLY, PREFERENCE_DEFAULTS.WIFI_ONLY);
    }

    /**
     * Does nothing when no context is available. On devices where Compatibility.isDeviceMax() is
     * true, false is stored whatever is passed. Example: setSuspensionPreventionEnabled(true)
     * there stores false.
     */
    public void setSuspensionPreventionEnabled(boolean enabled) {
        if (UCFCustoms.getInstance() == null || UCFCustoms.getInstance().getContext() == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PREFERENCE_KEYS.SUSPENSION_PREVENTION, Compatibility.isDeviceMax() ? false : enabled)
                .apply();
    }

    /**
     * Defaults to true when nothing is stored, even on devices where the setter would store false.
     */
    public boolean getSuspensionPreventionEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(PREFERENCE_KEYS.SUSPENSION_PREVENTION, true);
    }

    @SuppressWarnings("unused")
    public boolean isSuspensionPreventionEnabled() {
        return getSuspensionPreventionEnabled();
    }

    public void setFirstAlarmReceived(boolean firstAlarmReceived) {
        if (UCFCustoms.getInstance() == null || UCFCustoms.getInstance().getContext() == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PREFERENCE_KEYS.FIRST_ALARM_RECEIVED, firstAlarmReceived)
                .apply();
    }

    public boolean getFirstAlarmReceived() {
        if (UCFCustoms.getInstance() == null || UCFCustoms.getInstance().getContext() == null) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(PREFERENCE_KEYS.FIRST_ALARM_RECEIVED, PREFERENCE_DEFAULTS.FIRST_ALARM_RECEIVED);
    }

    /**
     * The flag is written to the config before the core check, so it is kept even without a core.
     * With a core, enabling requires a stored registration ID and at least one proxy. Each proxy
     * then gets the push parameters, followed by loginNow. Disabling clears the parameters on each
     * proxy, followed by loginNow. With no proxies, nothing else happens.
     */
    void setPushNotificationEnabled(boolean enabled) {
        if (Log.isEncryptionEnabled() && getLc() != null)
            Log.d("PUSH INFO 3 ", getLc().getProxyConfigList().length);
        getConfig().setBool("app", "push_notification", enabled);

        LinphoneCore lc = getLc();
        if (lc == null) {
            return;
        }

        if (enabled) {
            String regId = getPushNotificationRegistrationID();
            String senderID = getPushNotificationSenderID();
            // When the registration ID is null, the proxies are left unchanged and loginNow is not
            // called.
            if (regId != null && lc.getProxyConfigList().length > 0) {
                for (LinphoneProxyConfig lpc : lc.getProxyConfigList()) {
                    // Every proxy gets the same parameters. Example: sender "123" and token "abc"
                    // give app-id=123;pn-type=firebase;pn-tok=abc;pn-silent=1.
                    String contactInfos =
                            "app-id=" + senderID + ";pn-type=firebase;pn-tok=" + regId + ";pn-silent=1";
                    if (Log.isEncryptionEnabled())
                        Log.d("PUSH INFO 2 ", contactInfos, getConfig().getString("app", "push_notification_regid", null));
                    lpc.edit();
                    lpc.setContactUriParameters(contactInfos);
                    lpc.done();
                    Log.d("Push notif infos added to proxy config");
                }
                UCFManager.loginNow();
            }

        } else {
            if (lc.getProxyConfigList().length > 0) {
                for (LinphoneProxyConfig lpc : lc.getProxyConfigList()) {
                    lpc.edit();
                    lpc.setContactUriParameters(null);
                    lpc.done();
                    Log.d("Push notif infos removed from proxy config");
                }
                UCFManager.loginNow();
            }
        }
    }

    boolean isPushNotificationEnabled() {
        return getConfig().getBool("app", "push_notification", true);
    }

    /**
     * Returns an empty string when no sender ID is stored. Otherwise it reads the string resource
     * through the mContext field, so a context must have been set.
     */
    String getPushNotificationSenderID() {
        if (getPushSenderID() == -1) {
            return "";
        }
        return mContext.getString(getPushSenderID());
    }

    /**
     * A null ID is stored as an empty string. Storing it is followed by setPushNotificationEnabled
     * with the current flag, so the proxies get the new token without a separate call.
     */
    void setPushNotificationRegistrationID(String regId) {
        if (getConfig() == null) {
            return;
        }
        getConfig().setString("app", "push_notification_regid", regId != null ? regId : "");
        setPushNotificationEnabled(isPushNotificationEnabled());
    }

    public String getPushNotificationRegistrationID() {
        return getConfig().getString("app", "push_notification_regid", null);
    }

    static void setStartOnBoot(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEYS.BOOT, enable)
                .apply();
    }

    String getSharingPictureServerUrl() {
        return getConfig().getString("app", "sharing_server", null);
    }

    void setSharingPictureServerUrl(String url) {
        getConfig().setString("app", "sharing_server", url);
    }

    /**
     * An empty URL is turned into null before it is stored, and sync() writes the config to its
     * file right away.
     */
    void setRemoteProvisioningUrl(String url) {
        if ((url != null) && (url.length() == 0)) url = null;
        LpConfig config = getConfig();
        config.setString("misc", "config-uri", url);
        config.sync();
    }

    String getRemoteProvisioningUrl() {
        return getConfig().getString("misc", "config-uri", null);
    }

    String getTunnelMode() {
        return getConfig().getString("app", "tunnel", null);
    }

    public String getAccountServerUrl() {
        return getConfig().getString("in-app-purchase", "server_url", null);
    }

    /**
     * The literal keys are the same strings as PREFERENCE_KEYS.INCOMING_DISABLED and WIFI_ONLY, so
     * this reads what setIncomingDisable and setWifiOnly store. Incoming calls that are turned off
     * give false at once. In Wi-Fi-only mode the result is whether Wi-Fi is connected.
     */
    public boolean isIncomingEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (preferences.getBoolean("pref_incoming_disabled", PREFERENCE_DEFAULTS.INCOMING_DISABLED)) {
            return false;
        }
        if (preferences.getBoolean("pref_wifi_only", PREFERENCE_DEFAULTS.WIFI_ONLY)) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Uses the older per-type getNetworkInfo(TYPE_WIFI) call through the mContext field.
            // The result is the connected state of the Wi-Fi network.
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo.isConnected();
        }
        return true;
    }

    /**
     * Clears the stored cloud login and the registered user name, dismisses all notifications and
     * clears the service list. Existing stored SIP credentials and the per-account SIP credential
     * map are left as they are.
     */
    public synchronized void forgetAccountData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.edit()
                .remove(PREFERENCE_KEYS.NORBERO_CLOUD_USERNAME)
                .remove(PREFERENCE_KEYS.NORBERO_CLOUD_PASSWORD)
                .remove(PREFERENCE_KEYS.NORBERO_CLOUD_REGISTERED_USERNAME)
                .apply();

        UCFAppService.getInstance().dismissAllNotifications();

        UCFServiceManager.getInstance().clearCFWABServices();
    }

    /**
     * Replaces every account with a single one built from the credentials. The domain comes from
     * the realm and the transport from the core config. A save error is only printed, and the
     * method still goes on to pick the default and call loginNow.
     */
    public void loginWithAccount(UCFSipCredentials accountSettings) {
        Log.d("Login with account");
        if (accountSettings == null) {
            return;
        }

        LinphoneCore core = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (core == null) {
            return;
        }
        logoutFromAllAccounts();
        // Unlike loginWithAccounts, this uses the credential's realm as the domain, not the stored
        // SIP server.
        String domain = accountSettings.getRealm();
        String username = accountSettings.getUsername().split("@")[0];
        // The password is filtered by escapeCharacters before it is stored in the account, so any
        // character outside its allowed set is dropped.
        String password = UCFCustoms.escapeCharacters(accountSettings.getPassword());
        // The transport defaults to tls and is lowercased, so the proxy becomes, for example,
        // <sip:example.org;transport=tls>.
        String transport = core.getConfig().getString("app", "outdoor_transport", "tls").toLowerCase(Locale.getDefault());
        String proxy = String.format("<sip:%s;transport=%s>", domain, transport);
        AccountBuilder builder = new AccountBuilder(UCFManager.getCore())
                .setUsername(username)
                .setDomain(domain)
                .setPassword(password)
                .setProxy(proxy)
                .setOutboundProxyEnabled(false);
        try {
            builder.saveNewAccount();
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
        // After logoutFromAllAccounts only the new account exists, so index 0 and index count-1
        // are the same proxy when the save succeeded.
        UCFCustoms.getInstance().setDefaultAccount(0);
        UCFCustoms.getInstance().setAccountEnabled(UCFCustoms.getInstance().getAccountCount() - 1, true);

        // Resets the SIP message filter, then turns network reachability off and on so the core
        // goes through an unreachable-to-reachable change before loginNow starts a fresh login.
        UCFManager.getInstance().setIntroductionRequested(true);

        //Reset the callid filter list
        UCFFirebaseMessagingService.resetSipMessageFilter();

        // toggle network on/off
        getLc().setNetworkReachable(false);
        getLc().setNetworkReachable(true);

        UCFManager.loginNow();
    }

    /**
     * Filters rather than escapes: each character is kept only if it is in the allowed set, and
     * all others are dropped. Example: "pa ss&1" becomes "pass1", since space and '&' are not in
     * the set.
     */
    private static String escapeCharacters(String password) {
        String escapedPassword = "";

        for (int i = 0; i < password.length(); i++) {
            String currentCharacter = String.valueOf(password.charAt(i));
            // The set has ASCII letters, digits and listed punctuation only. Quotes, '&', '<',
            // '>', spaces and any non-ASCII character are removed.
            if (
                    ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-=~!@#$%^*()_+,./?;:[]{}\\|").contains(currentCharacter)
            ) {
                escapedPassword = escapedPassword + currentCharacter;
            }
        }
        return escapedPassword;
    }

    /**
     * Replaces every account with one proxy for each credential, in list order. Example: three
     * credentials give accounts 0, 1 and 2, each enabled, with account 0 as the default.
     */
    public void loginWithAccounts(List<UCFSipCredentials> accountsSettings) {
        Log.d("Login with accounts");
        if (accountsSettings == null) {
            return;
        }

        LinphoneCore core = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (core == null) {
            return;
        }

        // Remove current logged accounts
        logoutFromAllAccounts();

        for (UCFSipCredentials accountSettings : accountsSettings) {
            // Every account uses the stored SIP server as its domain, unlike loginWithAccount,
            // which uses the credential's realm.
            String domain = UCFCustoms.getInstance().getSipServer();
            String username = accountSettings.getUsername().split("@")[0];
            String password = UCFCustoms.escapeCharacters(accountSettings.getPassword());
            String transport = core.getConfig().getString("app", "outdoor_transport", "tls").toLowerCase(Locale.getDefault());
            String proxy = String.format("<sip:%s;transport=%s>", domain, transport);
            AccountBuilder builder = new AccountBuilder(UCFManager.getCore())
                    .setUsername(username)
                    .setDomain(domain)
                    .setPassword(password)
                    .setProxy(proxy)
                    .setOutboundProxyEnabled(false);
            try {
                builder.saveNewAccount();
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }
            // Enables the last account in the list. When a save fails and is only printed, this
            // line enables whichever account is last at that point.
            UCFCustoms.getInstance().setAccountEnabled(UCFCustoms.getInstance().getAccountCount() - 1, true);
        }
        // The default is picked only after all accounts exist, so it is always the first one
        // created, as long as that save succeeded.
        UCFCustoms.getInstance().setDefaultAccount(0);

        UCFManager.getInstance().setIntroductionRequested(true);

        //Reset the callid filter list
        UCFFirebaseMessagingService.resetSipMessageFilter();

        // toggle network on/off
        getLc().setNetworkReachable(false);
        getLc().setNetworkReachable(true);

        UCFManager.loginNow();

    }

    /**
     * Shares the instance lock with forgetAccountData. Clears services and SIP notifications
     * first, then disables and deletes account 0 until none are left.
     */
    public synchronized void logoutFromAllAccounts() {
        UCFServiceManager.getInstance().clearCFWABServices();
        UCFAppService.getInstance().dismissAllSipNotifications();
        // getAccountCount returns 0 without a core, so the loop ends at once in that case.
        while (UCFCustoms.getInstance().getAccountCount() != 0) {
            Log.d("[UCFCustoms] Proxy config length ", UCFCustoms.getInstance().getAccountCount());
            UCFCustoms.getInstance().setAccountEnabled(0, false);
            UCFCustoms.getInstance().deleteAccount(0);
        }
        // The registers are refreshed once after the deletions, and then again after
        // clearProxyConfigs and clearAuthInfos, so the cleared state is also registered.
        LinphoneCore core = getLc();
        if (core != null) {
            getLc().refreshRegisters();
        }
        if (core != null) {
            core.clearProxyConfigs();
            core.clearAuthInfos();
            core.refreshRegisters();
        }
    }

    /**
     * Reads the same key as getExistingStoredSipUsername and returns null when none is stored.
     */
    String getCurrentIdentity() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.EXISTING_STORED_SIP_USERNAME, null);
    }

    /**
     * Only reports. It matches the code as an exact string and returns a
     * CONFIG_COMMAND_PARSING_RESULT value without changing anything. A SET code that already
     * matches the current state gives its ALREADY_DONE value, and unknown strings give INVALID. A
     * null argument makes the String switch throw NullPointerException.
     */
    public int parseConfigCommand(String sipIdentity) {
        switch (sipIdentity) {
            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_DEV:
                return getCloudServer().equals(NORBERO_CLOUD_DOMAIN_DEV) ?
                        CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_DEV_ALREADY_DONE : CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_DEV;
            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_PREPROD:
                return getCloudServer().equals(NORBERO_CLOUD_DOMAIN_PREPROD) ?
                        CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PREPROD_ALREADY_DONE : CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PREPROD;
            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_PROD:
                return getCloudServer().equals(NORBERO_CLOUD_DOMAIN_PROD) ?
                        CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PROD_ALREADY_DONE : CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PROD;
            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_DEV:
                return getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_DEV) ?
                        CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_DEV_ALREADY_DONE : CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_DEV;
            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_PREPROD:
                return getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_PREPROD) ?
                        CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PREPROD_ALREADY_DONE : CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PREPROD;
            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_PROD:
                return getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_PROD) ?
                        CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PROD_ALREADY_DONE : CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PROD;
            case CONFIG_COMMANDS.SET_SIP_DNS_EMPTY:
                return usesEmptyDns() ?
                        CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_EMPTY_ALREADY_DONE : CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_EMPTY;
            case CONFIG_COMMANDS.SET_SIP_DNS_GOOGLE:
                return usesGoogleDns() ?
                        CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_GOOGLE_ALREADY_DONE : CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_GOOGLE;
            // Any stored server that matches none of the first five constants, including a custom
            // one, is reported as GET_GOLMAR_CLOUD_SERVER_PROD.
            case CONFIG_COMMANDS.GET_NORBERO_CLOUD_SERVER:
                if (getCloudServer().equals(NORBERO_CLOUD_DOMAIN_DEV)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_NORBERO_CLOUD_SERVER_DEV;
                } else if (getCloudServer().equals(NORBERO_CLOUD_DOMAIN_PREPROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_NORBERO_CLOUD_SERVER_PREPROD;
                } else if (getCloudServer().equals(NORBERO_CLOUD_DOMAIN_PROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_NORBERO_CLOUD_SERVER_PROD;
                } else if (getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_DEV)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_GOLMAR_CLOUD_SERVER_DEV;
                } else if (getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_PREPROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_GOLMAR_CLOUD_SERVER_PREPROD;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_GOLMAR_CLOUD_SERVER_PROD;
                }
            case CONFIG_COMMANDS.GET_SIP_DNS:
                // An empty DNS string gives EMPTY. The Google value gives GOOGLE. Any other stored
                // value falls through to INVALID.
                if (getSipDns().isEmpty()) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_SIP_DNS_EMPTY;
                } else if (usesGoogleDns()) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_SIP_DNS_GOOGLE;
                }
                // any other DNS falls through to INVALID
            default:
                return CONFIG_COMMAND_PARSING_RESULT.INVALID;
        }
    }

    /**
     * Applies a command without checking parseConfigCommand first and without logging in again.
     * Each cloud command writes the cloud server, the SIP server and the origin together. DNS
     * commands change only the DNS, and unknown or GET codes do nothing.
     */
    public void executeConfigCommand(String sipIdentity) {
        switch (sipIdentity) {
            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_DEV:
                setCloudServer(NORBERO_CLOUD_DOMAIN_DEV);
                setSipServer(NORBERO_SIP_DOMAIN_DEV);
                setOrigin(getContext(), CALLME_ORIGIN);
                break;
            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_PREPROD:
                setCloudServer(NORBERO_CLOUD_DOMAIN_PREPROD);
                setSipServer(NORBERO_SIP_DOMAIN_PREPROD);
                setOrigin(getContext(), CALLME_ORIGIN);
                break;
            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_PROD:
                setCloudServer(NORBERO_CLOUD_DOMAIN_PROD); // DEFAULT_NORBERO_CLOUD_DOMAIN
                setSipServer(NORBERO_SIP_DOMAIN_PROD);
                setOrigin(getContext(), CALLME_ORIGIN);
                break;
            // These cloud commands reuse the NORBERO_SIP_DOMAIN_* constant of the matching
            // environment and set the GCALL origin.
            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_DEV:
                setCloudServer(GOLMAR_CLOUD_DOMAIN_DEV);
                setSipServer(NORBERO_SIP_DOMAIN_DEV);
                setOrigin(getContext(), GCALL_ORIGIN);
                break;
            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_PREPROD:
                setCloudServer(GOLMAR_CLOUD_DOMAIN_PREPROD);
                setSipServer(NORBERO_SIP_DOMAIN_PREPROD);
                setOrigin(getContext(), GCALL_ORIGIN);
                break;
            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_PROD:
                setCloudServer(GOLMAR_CLOUD_DOMAIN_PROD); // DEFAULT_GOLMAR_CLOUD_DOMAIN
                setSipServer(NORBERO_SIP_DOMAIN_PROD);
                setOrigin(getContext(), GCALL_ORIGIN);
                break;
            case CONFIG_COMMANDS.SET_SIP_DNS_EMPTY:
                setEmptyDns();
                break;
            // This case falls into default, which only breaks, so nothing more runs after
            // setGoogleDns.
            case CONFIG_COMMANDS.SET_SIP_DNS_GOOGLE:
                setGoogleDns();
            default:
                break;
        }
    }

    /**
     * Once stored, this value replaces the origin-based default in getCloudServer.
     */
    private void setCloudServer(String cloudServer) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.NORBERO_CLOUD_SERVER, cloudServer)
                .apply();
    }

    /**
     * Example: with nothing stored and origin GCALL, this returns DEFAULT_GOLMAR_CLOUD_DOMAIN.
     * After executeConfigCommand has stored a server, the origin no longer matters.
     */
    public String getCloudServer() {
        // The default applies only while no cloud server is stored. It depends on the stored
        // origin: CALLME picks DEFAULT_NORBERO_CLOUD_DOMAIN, and any other origin picks
        // DEFAULT_GOLMAR_CLOUD_DOMAIN.
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.NORBERO_CLOUD_SERVER, getOrigin(getContext()).equals(CALLME_ORIGIN) ?
                        DEFAULT_NORBERO_CLOUD_DOMAIN : DEFAULT_GOLMAR_CLOUD_DOMAIN);
    }

    private void setSipServer(String sipServer) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.NORBERO_SIP_SERVER, sipServer)
                .apply();
    }

    /**
     * Both branches of the default pick DEFAULT_NORBERO_SIP_DOMAIN, so without a stored value the
     * result is the same for any origin.
     */
    public String getSipServer() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.NORBERO_SIP_SERVER, getOrigin(getContext()).equals(CALLME_ORIGIN) ?
                        DEFAULT_NORBERO_SIP_DOMAIN : DEFAULT_NORBERO_SIP_DOMAIN);
    }

    private void setSipDns(String dns) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.SIP_DNS, dns)
                .apply();
    }

    /**
     * Defaults to SIP_DNS_EMPTY. usesEmptyDns and usesGoogleDns compare against this stored
     * string.
     */
    public String getSipDns() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.SIP_DNS, PREFERENCE_DEFAULTS.SIP_DNS);
    }

    public void setEmptyDns() {
        setSipDns(SIP_DNS_EMPTY);
    }

    public void setGoogleDns() {
        setSipDns(SIP_DNS_GOOGLE);
    }

    public boolean usesEmptyDns() {
        return getSipDns().equals(SIP_DNS_EMPTY);
    }

    public boolean usesGoogleDns() {
        return getSipDns().equals(SIP_DNS_GOOGLE);
    }

    /**
     * Clears the registered user name, the existing SIP credentials, the installer data, the
     * firmware info and the missed-call snapshots. The cloud login, the server and DNS choices,
     * the per-account SIP credential map, last alarms and outgoing SIP addresses are left in
     * place.
     */
    public void resetUserData() {
        resetConfiguredUsername();
        resetExistingStoredSipAccount();
        resetDeviceInstallerData();
        resetAvailableFwInfo();
        resetMissedCallSnapshots();
    }

    /**
     * Removes only the cloud user name and password. Unlike forgetAccountData, the registered user
     * name stays, and no notifications or services are touched.
     */
    public void resetCloudAccount() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .remove(PREFERENCE_KEYS.NORBERO_CLOUD_USERNAME)
                .remove(PREFERENCE_KEYS.NORBERO_CLOUD_PASSWORD)
                .apply();
    }

    /**
     * Both values are encrypted separately through Crypt before they are stored.
     */
    public void setCloudAccount(String username, String password) {
        setCloudUsername(username);
        setCloudPassword(password);
    }

    public boolean isCloudAccountStored() {
        return getCloudUsername() != null && getCloudPassword() != null;
    }

    /**
     * Decrypts on every call. The password getter below works the same way, and
     * isAccountConfigured calls this twice.
     */
    public String getCloudUsername() {
        return Crypt.decryptString(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREFERENCE_KEYS.NORBERO_CLOUD_USERNAME, null));
    }

    public void setCloudUsername(String username) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.NORBERO_CLOUD_USERNAME, Crypt.encryptString(username))
                .apply();
    }

    public String getCloudPassword() {
        return Crypt.decryptString(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREFERENCE_KEYS.NORBERO_CLOUD_PASSWORD, null));
    }

    public void setCloudPassword(String password) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.NORBERO_CLOUD_PASSWORD, Crypt.encryptString(password))
                .apply();
    }

    /**
     * True only when a cloud login is stored and its decrypted user name equals the name saved by
     * setCurrentUsernameConfigured. Example: stored user "u1" and registered "u1" give true, and
     * registered "u2" gives false.
     */
    public boolean isAccountConfigured() {
        if (getCloudUsername() == null || getCloudPassword() == null) {
            return false;
        }
        return isIdentityNameConfigured(getCloudUsername());
    }

    /**
     * Copies the current cloud user name under the registered-user-name key, where
     * isIdentityNameConfigured compares against it.
     */
    void setCurrentUsernameConfigured() {
        setConfiguredUsername(getCloudUsername());
    }

    void resetConfiguredUsername() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .remove(PREFERENCE_KEYS.NORBERO_CLOUD_REGISTERED_USERNAME)
                .apply();
    }

    private void setConfiguredUsername(String username) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.NORBERO_CLOUD_REGISTERED_USERNAME, username)
                .apply();
    }

    private String getConfiguredUsername() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREFERENCE_KEYS.NORBERO_CLOUD_REGISTERED_USERNAME, null);
    }

    /**
     * Written and read as given under the outdoor_* keys. getCurrentIdentity reads the same user
     * name key.
     */
    public void setExistingStoredSipUsername(String username) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.EXISTING_STORED_SIP_USERNAME, username)
                .apply();
    }

    public String getExistingStoredSipUsername() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREFERENCE_KEYS.EXISTING_STORED_SIP_USERNAME, null);
    }

    public void setExistingStoredSipPassword(String password) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.EXISTING_STORED_SIP_PASSWORD, password)
                .apply();
    }

    public String getExistingStoredSipPassword() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREFERENCE_KEYS.EXISTING_STORED_SIP_PASSWORD, null);
    }

    public void resetExistingStoredSipAccount() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .remove(PREFERENCE_KEYS.EXISTING_STORED_SIP_USERNAME)
                .remove(PREFERENCE_KEYS.EXISTING_STORED_SIP_PASSWORD)
                .apply();
    }

    /**
     * Returns false when no user name has been registered. Otherwise it uses exact string
     * equality.
     */
    private boolean isIdentityNameConfigured(String identityName) {
        String configuredUsername = getConfiguredUsername();

        if (configuredUsername == null) {
            return false;
        }

        return configuredUsername.equals(identityName);
    }

    /**
     * Reads the whole map, sets the entry whose key is the cloud server text joined directly with
     * the cloud user name, and writes the whole map back as encrypted JSON. Entries for other
     * server and user pairs are kept.
     */
    public void putAppInstanceSipCredentials(UCFSipCredentials credentials) {
        Map<String, UCFSipCredentials> map = getAppInstanceSipCredentialsMap();
        if (map == null) {
            map = new HashMap<>();
        }
        // Example: server "S/" and user "u" give the key "S/u". Changing either value later makes
        // getAppInstanceSipCredentials look under a different key.
        map.put(getCloudServer() + getCloudUsername(), credentials);

        String json = new Gson().toJson(map);
        String encryptedJson = Crypt.encryptString(json);

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.APP_INSTANCE_SIP_ACCOUNT, encryptedJson)
                .apply();
    }

    /**
     * Returns null when no map is stored or when there is no entry for the current server and user
     * pair.
     */
    public UCFSipCredentials getAppInstanceSipCredentials() {
        Map<String, UCFSipCredentials> map = getAppInstanceSipCredentialsMap();
        if (map == null) {
            return null;
        }
        return map.get(getCloudServer() + getCloudUsername());
    }

    /**
     * A missing key reads as an empty string, which returns null before any decryption is tried.
     */
    public Map<String, UCFSipCredentials> getAppInstanceSipCredentialsMap() {
        String encryptedJson = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.APP_INSTANCE_SIP_ACCOUNT, "");
        if (encryptedJson.isEmpty()) {
            return null;
        }

        String json = Crypt.decryptString(encryptedJson);
        // The anonymous TypeToken subclass keeps the generic Map<String, UCFSipCredentials> type
        // at runtime, so Gson builds UCFSipCredentials values instead of plain maps.
        return new Gson().fromJson(json, new TypeToken<Map<String, UCFSipCredentials>>() {
        }.getType());
    }

    /**
     * The found flag and the alert-shown flag default to false, the remind flag to true. The two
     * alert flags are stored under ipercom_* keys.
     */
    public void resetCallMeFiveServiceFound() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .remove(PREFERENCE_KEYS.CALLME_FIVE_SERVICE_FOUND)
                .apply();
    }

    public void setCallMeFiveServiceFound(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PREFERENCE_KEYS.CALLME_FIVE_SERVICE_FOUND, enabled)
                .apply();
    }

    public Boolean getCallMeFiveServiceFound() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(PREFERENCE_KEYS.CALLME_FIVE_SERVICE_FOUND, false);
    }

    public void resetCallMeFiveServiceFoundAlertShown() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .remove(PREFERENCE_KEYS.IPERCOM_SERVICE_FOUND_ALERT_SHOWN)
                .apply();
    }

    public void setCallMeFiveServiceFoundAlertShown(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PREFERENCE_KEYS.IPERCOM_SERVICE_FOUND_ALERT_SHOWN, enabled)
                .apply();
    }

    public Boolean getCallMeFiveServiceFoundAlertShown() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(PREFERENCE_KEYS.IPERCOM_SERVICE_FOUND_ALERT_SHOWN, false);
    }

    public void resetCallMeFiveServiceFoundAlertRemind() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .remove(PREFERENCE_KEYS.IPERCOM_SERVICE_FOUND_ALERT_REMIND)
                .apply();
    }

    public void setCallMeFiveServiceFoundAlertRemind(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PREFERENCE_KEYS.IPERCOM_SERVICE_FOUND_ALERT_REMIND, enabled)
                .apply();
    }

    public Boolean getCallMeFiveServiceFoundAlertRemind() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(PREFERENCE_KEYS.IPERCOM_SERVICE_FOUND_ALERT_REMIND, true);
    }

    public void resetDeviceInstallerData() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .remove(PREFERENCE_KEYS.DEVICE_INSTALLER_DATA)
                .apply();
    }

    /**
     * Must use UCFDevice.createGSONObject, the same Gson setup as setDeviceInstallerData, so the
     * JSON reads back with the same rules it was written with.
     */
    public UCFDeviceInstallerData getDeviceInstallerData() {
        String encryptedJson = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.DEVICE_INSTALLER_DATA, null);
        if (encryptedJson == null) {
            return null;
        }

        String json = Crypt.decryptString(encryptedJson);
        return UCFDevice.createGSONObject().fromJson(json, UCFDeviceInstallerData.class);
    }

    public void setDeviceInstallerData(UCFDeviceInstallerData deviceInstallerData) {
        String json = UCFDevice.createGSONObject().toJson(deviceInstallerData);
        String encryptedJson = Crypt.encryptString(json);

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.DEVICE_INSTALLER_DATA, encryptedJson)
                .apply();
    }

    public void resetAvailableFwInfo() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .remove(PREFERENCE_KEYS.DEVICE_AVAILABLE_FW_INFO)
                .apply();
    }

    /**
     * Uses a plain Gson for both read and write, unlike the installer data, and returns null when
     * nothing is stored.
     */
    public UCFAvailableFwInfo getAvailableFwInfo() {
        String encryptedJson = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.DEVICE_AVAILABLE_FW_INFO, null);
        if (encryptedJson == null) {
            return null;
        }

        String json = Crypt.decryptString(encryptedJson);
        return new Gson().fromJson(json, UCFAvailableFwInfo.class);
    }

    public void setAvailableFwInfo(UCFAvailableFwInfo availableFwInfo) {
        String json = new Gson().toJson(availableFwInfo);
        String encryptedJson = Crypt.encryptString(json);

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.DEVICE_AVAILABLE_FW_INFO, encryptedJson)
                .apply();
    }

    /**
     * Removes every preference whose key starts with LAST_MISSED_CALL_PREFIX, with a separate
     * apply for each key. Keys written by setLastMissedCall all carry that prefix.
     */
    public void resetLastMissedCalls() {
        Map<String, ?> preferencesMap = PreferenceManager.getDefaultSharedPreferences(getContext()).getAll();
        for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
            if ((entry.getKey().startsWith(PREFERENCE_KEYS.LAST_MISSED_CALL_PREFIX))) {
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .remove(entry.getKey())
                        .apply();
            }
        }
    }

    /**
     * The caller's key is added after the prefix. Example: key "dev1" is stored as
     * pref_last_missed_call_dev1, which resetLastMissedCalls later removes.
     */
    public void setLastMissedCall(String key, String date) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.LAST_MISSED_CALL_PREFIX + key, date)
                .apply();
    }

    public String getLastMissedCall(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.LAST_MISSED_CALL_PREFIX + key, null);
    }

    /**
     * Plain field writes with no synchronisation. These flags are not persisted and start false in
     * each process.
     */
    public void setMissedCallActivityVisible(boolean visible) {
        missedCallActivityVisible = visible;
    }

    public boolean isMissedCallActivityVisible() {
        return missedCallActivityVisible;
    }

    public void setAlarmsActivityVisible(boolean visible) {
        alarmsActivityVisible = visible;
    }

    public boolean isAlarmsActivityVisible() {
        return alarmsActivityVisible;
    }

    /**
     * Same prefix sweep as resetLastMissedCalls, using MISSED_CALL_SNAPSHOT_PREFIX. resetUserData
     * calls it.
     */
    public void resetMissedCallSnapshots() {
        Map<String, ?> preferencesMap = PreferenceManager.getDefaultSharedPreferences(getContext()).getAll();
        for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
            if ((entry.getKey().startsWith(PREFERENCE_KEYS.MISSED_CALL_SNAPSHOT_PREFIX))) {
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .remove(entry.getKey())
                        .apply();
            }
        }
    }

    public void setMissedCallSnapshot(String key, String snapshot) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.MISSED_CALL_SNAPSHOT_PREFIX + key, snapshot)
                .apply();
    }

    public String getMissedCallSnapshot(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.MISSED_CALL_SNAPSHOT_PREFIX + key, null);
    }

    /**
     * Keyed by LAST_ALARM_PREFIX plus the caller's key. No reset method here removes these
     * entries.
     */
    public void setLastAlarm(String key, String date) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.LAST_ALARM_PREFIX + key, date)
                .apply();
    }

    public String getLastAlarm(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.LAST_ALARM_PREFIX + key, null);
    }

    /**
     * One value per device ID. resetOutSipAddress removes only that device's entry.
     */
    public void setOutSipAddress(String deviceId, String outSipAddress) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREFERENCE_KEYS.OUT_SIP_ADDRESS_PREFIX + deviceId, outSipAddress)
                .apply();
    }

    public String getOutSipAddress(String deviceId) {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(PREFERENCE_KEYS.OUT_SIP_ADDRESS_PREFIX + deviceId, null);
    }

    public void resetOutSipAddress(String deviceId) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .remove(PREFERENCE_KEYS.OUT_SIP_ADDRESS_PREFIX + deviceId)
                .apply();
    }

    /**
     * The static flag accessors from here on take the context as an argument instead of using the
     * singleton's context.
     */
    public static boolean getExit(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PREFERENCE_KEYS.EXIT, PREFERENCE_DEFAULTS.EXIT);
    }

    public static void setExit(Context context, boolean exit) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEYS.EXIT, exit)
                .apply();
    }

    /**
     * STUN defaults to false and random port to true when nothing is stored.
     */
    public static boolean getStunEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PREFERENCE_KEYS.STUN_ENABLED, PREFERENCE_DEFAULTS.STUN_ENABLED);
    }

    public static boolean getRandPortEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PREFERENCE_KEYS.RAND_PORT_ENABLED, PREFERENCE_DEFAULTS.RAND_PORT_ENABLED);
    }

    public static void setStunEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEYS.STUN_ENABLED, enabled)
                .apply();
    }

    public static void setRandPortEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEYS.RAND_PORT_ENABLED, enabled)
                .apply();
    }

    public static boolean getRememberMe(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PREFERENCE_KEYS.REMEMBER_ME, PREFERENCE_DEFAULTS.REMEMBER_ME);
    }

    public static void setRememberMe(Context context, boolean remember) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEYS.REMEMBER_ME, remember)
                .apply();
    }

    public static boolean getAutoLogin(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PREFERENCE_KEYS.AUTO_LOGIN, PREFERENCE_DEFAULTS.AUTO_LOGIN);
    }

    public static void setAutoLogin(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEYS.AUTO_LOGIN, enabled)
                .apply();
    }

    /**
     * Defaults to false. The setter is package-private, so only this package can change it.
     */
    public static boolean getUpdating(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PREFERENCE_KEYS.UPDATING, PREFERENCE_DEFAULTS.UPDATING);
    }

    static void setUpdating(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEYS.UPDATING, enabled)
                .apply();
    }

    /**
     * True only below API 26 (Android O). The result depends on nothing but the OS version.
     */
    public static boolean areTwoVoiceCloudDevicesSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * The permission string itself is the key in the LpConfig app section. It reads true until
     * permissionHasBeenAsked stores false. requireNonNull throws when getConfig returns null.
     */
    public boolean firstTimeAskingForPermission(String perm) {
        return Objects.requireNonNull(getConfig()).getBool("app", perm, true);
    }

    public void permissionHasBeenAsked(String perm) {
        Objects.requireNonNull(getConfig()).setBool("app", perm, false);
    }

    /**
     * Returns 60 where Compatibility.isDeviceMax() is true, otherwise
     * MAX_DISPLAY_NAME_LABEL_LENGTH (30).
     */
    public static int getMaxDisplayNameLabelLength() {
        return Compatibility.isDeviceMax() ? 60 : MAX_DISPLAY_NAME_LABEL_LENGTH;
    }

    /**
     * Result codes of parseConfigCommand. The values 1 to 25 are distinct, and INVALID is 1. Since
     * they are compile-time constants, a non-static inner class may declare them.
     */
    public class CONFIG_COMMAND_PARSING_RESULT {

        public static final int INVALID = 1;
        public static final int SET_NORBERO_CLOUD_SERVER_DEV = 2;
        public static final int SET_NORBERO_CLOUD_SERVER_PREPROD = 3;
        public static final int SET_NORBERO_CLOUD_SERVER_PROD = 4;
        public static final int SET_GOLMAR_CLOUD_SERVER_DEV = 5;
        public static final int SET_GOLMAR_CLOUD_SERVER_PREPROD = 6;
        public static final int SET_GOLMAR_CLOUD_SERVER_PROD = 7;
        public static final int SET_NORBERO_CLOUD_SERVER_DEV_ALREADY_DONE = 8;
        public static final int SET_NORBERO_CLOUD_SERVER_PREPROD_ALREADY_DONE = 9;
        public static final int SET_NORBERO_CLOUD_SERVER_PROD_ALREADY_DONE = 10;
        public static final int SET_GOLMAR_CLOUD_SERVER_DEV_ALREADY_DONE = 11;
        public static final int SET_GOLMAR_CLOUD_SERVER_PREPROD_ALREADY_DONE = 12;
        public static final int SET_GOLMAR_CLOUD_SERVER_PROD_ALREADY_DONE = 13;
        public static final int GET_NORBERO_CLOUD_SERVER_DEV = 14;
        public static final int GET_NORBERO_CLOUD_SERVER_PREPROD = 15;
        public static final int GET_NORBERO_CLOUD_SERVER_PROD = 16;
        public static final int GET_GOLMAR_CLOUD_SERVER_DEV = 17;
        public static final int GET_GOLMAR_CLOUD_SERVER_PREPROD = 18;
        public static final int GET_GOLMAR_CLOUD_SERVER_PROD = 19;
        public static final int SET_SIP_DNS_EMPTY = 20;
        public static final int SET_SIP_DNS_GOOGLE = 21;
        public static final int SET_SIP_DNS_EMPTY_ALREADY_DONE = 22;
        public static final int SET_SIP_DNS_GOOGLE_ALREADY_DONE = 23;
        public static final int GET_SIP_DNS_EMPTY = 24;
        public static final int GET_SIP_DNS_GOOGLE = 25;


    }

    /**
     * All keys live in the one default SharedPreferences file. A new key must not start with any
     * of the *_PREFIX values, or the prefix sweeps would remove it.
     */
    private class PREFERENCE_KEYS {

        static final String APPNAME = "pref_appname";
        static final String INCOMINGCALL_RECEIVED = "pref_incall_string";
        static final String ALARM_RECEIVED = "pref_alarm_string";
        static final String MISSEDCALL_RECEIVED = "pref_missedcall_string";
        static final String ENABLE_STATUS_NOTIFICATION = "pref_enable_status_notification";
        static final String NOTIFICATION_STATUS_STARTED_STRING = "pref_status_started";
        static final String NOTIFICATION_STATUS_LOGGED_IN_STRING = "pref_status_connected";
        static final String NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING = "pref_status_failed";
        static final String NOTIFICATION_STATUS_INCOMING_DISABLED_STRING = "pref_status_disabled";
        static final String ENABLE_LOG = "pref_log";
        static final String KILL_FROM_MANAGER = "pref_kill_from_manager";
        static final String INCOMINGCALL_ICON = "pref_incomingcall_icon";
        static final String ALARM_ICON = "pref_alarm_icon";
        static final String MISSEDCALL_ICON = "pref_missedcall_icon";
        static final String NOTIFICATION_ICON = "pref_notification";
        static final String STATUS_LEVEL_ICON = "pref_status_level";
        static final String RAW_ID_EMPTY = "pref_raw_empty";
        static final String RAW_ID_OLDPHONE = "pref_raw_oldphone";
        static final String RAW_ID_RINGBACK = "pref_raw_ringback";
        static final String RAW_ID_ROOTCA = "pref_raw_rootca";
        static final String STRING_ID_LOADING = "pref_string_loading";
        static final String STRING_ID_WAIT = "pref_string_wait";
        static final String PUSH_SENDER_ID = "pref_push_senderid";
        static final String ORIGIN = "pref_cloud_origin";

        static final String SDK_VERSION = "sdk_version";

        static final String BOOT = "pref_boot";

        static final String LAUNCHER_ACTIVITY_NAME = "pref_activity_launcher";
        static final String HOME_ACTIVITY_NAME = "pref_activity_home";
        static final String INCOMING_ACTIVITY_NAME = "pref_activity_incoming";
        static final String ALARM_ACTIVITY_NAME = "pref_activity_alarm";
        static final String MISSEDCALL_ACTIVITY_NAME = "pref_activity_missedcall";

        static final String EXIT = "EXIT";
        static final String REMEMBER_ME = "pref_remember_me";
        static final String AUTO_LOGIN = "pref_auto_login";
        static final String STUN_ENABLED = "pref_stun_enabled";
        static final String RAND_PORT_ENABLED = "pref_rand_port_enabled";

        static final String RINGTONE = "pref_ringtone";

        static final String INCOMING_DISABLED = "pref_incoming_disabled";

        static final String WIFI_ONLY = "pref_wifi_only";

        static final String SPEAKER = "pref_enable_speaker";
        static final String LOW_KBPS = "pref_lowkbps";
        static final String MEDIUM_KBPS = "pref_mediumkbps";
        static final String HIGH_KBPS = "pref_highkbps";
        static final String LOW_FRAMERATE = "pref_lowframerate";
        static final String MEDIUM_FRAMERATE = "pref_mediumframerate";
        static final String HIGH_FRAMERATE = "pref_highframerate";
        static final String SUSPENSION_PREVENTION = "pref_suspension_prevention";
        static final String FIRST_ALARM_RECEIVED = "pref_first_alarm_received";
        static final String APP_INSTANCE_SIP_ACCOUNT = "app_instance_sip_account";
        static final String CALLME_FIVE_SERVICE_FOUND = "callme_five_service_found";
        static final String IPERCOM_SERVICE_FOUND_ALERT_SHOWN = "ipercom_service_found_alert_shown";
        static final String IPERCOM_SERVICE_FOUND_ALERT_REMIND = "ipercom_service_found_alert_remind";

        static final String NORBERO_CLOUD_USERNAME = "norbero_cloud_username";
        static final String NORBERO_CLOUD_PASSWORD = "norbero_cloud_password";
        static final String NORBERO_CLOUD_SERVER = "norbero_cloud_server";
        static final String NORBERO_SIP_SERVER = "norbero_sip_server";
        static final String SIP_DNS = "sip_dns";

        static final String NORBERO_CLOUD_REGISTERED_USERNAME = "norbero_cloud_registered_username";

        static final String EXISTING_STORED_SIP_USERNAME = "outdoor_identity_key";
        static final String EXISTING_STORED_SIP_PASSWORD = "outdoor_password_key";
        static final String UPDATING = "UPDATING";

        static final String DEVICE_INSTALLER_DATA = "pref_device_installer_data";
        static final String DEVICE_AVAILABLE_FW_INFO = "pref_available_fw_info";

        /**
         * Prefix keys are completed with a caller-supplied suffix by the matching setters and
         * getters.
         */
        static final String LAST_MISSED_CALL_PREFIX = "pref_last_missed_call_";
        static final String MISSED_CALL_SNAPSHOT_PREFIX = "pref_missed_call_snapshot_";

        static final String LAST_ALARM_PREFIX = "pref_last_alarm_";

        static final String OUT_SIP_ADDRESS_PREFIX = "pref_out_sip_address_";
    }

    /**
     * The loaders use these as fallbacks when nothing is stored. A -1 resource ID means "not
     * customised".
     */
    class PREFERENCE_DEFAULTS {

        /**
         * -1 is below 1, the bound customize uses to reject IDs, so a default can never be
         * mistaken for a stored resource.
         */
        static final int APPNAME = -1;
        static final int INCOMINGCALL_RECEIVED = -1;
        static final int ALARM_RECEIVED = -1;
        static final int MISSEDCALL_RECEIVED = -1;
        static final boolean ENABLE_STATUS_NOTIFICATION = true;
        static final int NOTIFICATION_STATUS_STARTED_STRING = -1;
        static final int NOTIFICATION_STATUS_LOGGED_IN_STRING = -1;
        static final int NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING = -1;
        static final int NOTIFICATION_STATUS_INCOMING_DISABLED_STRING = -1;
        static final boolean ENABLE_LOG = true;
        static final boolean ALARM_KILL_FROM_MANAGER = false;
        static final int INCOMINGCALL_ICON = -1;
        static final int ALARM_ICON = -1;
        static final int MISSEDCALL_ICON = -1;
        static final int NOTIFICATION_ICON = -1;
        static final int STATUS_LEVEL_ICON = -1;

        static final String SDK_VERSION = "";
        public static final boolean BOOT = false;

        static final boolean EXIT = false;
        static final boolean REMEMBER_ME = true;
        static final boolean AUTO_LOGIN = true;
        static final boolean STUN_ENABLED = false;
        static final boolean RAND_PORT_ENABLED = true;
        static final boolean INCOMING_DISABLED = false;
        static final boolean WIFI_ONLY = false;
        static final boolean SPEAKER = true;
        static final int LOW_KBPS = 128;
        static final int MEDIUM_KBPS = 300;
        static final int HIGH_KBPS = 1024;
        static final int LOW_FRAMERATE = 12;
        static final int MEDIUM_FRAMERATE = 12;
        static final int HIGH_FRAMERATE = 30;
        static final boolean FIRST_ALARM_RECEIVED = false;

        static final boolean UPDATING = false;

        static final String SIP_DNS = SIP_DNS_EMPTY;

    }

    /**
     * Each code is compared as an exact whole string with the sipIdentity passed in. The two GET
     * codes are handled only by parseConfigCommand, and executeConfigCommand ignores them.
     */
    private class CONFIG_COMMANDS {

        static final String SET_NORBERO_CLOUD_SERVER_DEV = "24111091";
        static final String SET_NORBERO_CLOUD_SERVER_PREPROD = "24111092";
        static final String SET_NORBERO_CLOUD_SERVER_PROD = "24111093";
        static final String SET_GOLMAR_CLOUD_SERVER_DEV = "24111094";
        static final String SET_GOLMAR_CLOUD_SERVER_PREPROD = "24111095";
        static final String SET_GOLMAR_CLOUD_SERVER_PROD = "24111096";
        static final String GET_NORBERO_CLOUD_SERVER = "24111090";
        static final String SET_SIP_DNS_EMPTY = "241110D1";
        static final String SET_SIP_DNS_GOOGLE = "241110D2";
        static final String GET_SIP_DNS = "241110D0";


    }
}
