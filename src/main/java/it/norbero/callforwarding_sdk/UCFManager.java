/*
 * Owns a single Linphone core and acts as its listener, wiring SIP calls, registration and chat
 * messaging into the SDK's listeners and audio handling. Startup copies bundled config and sound
 * assets, creates the core, drives it with a 20 ms iterate timer posted through
 * UIThreadDispatcher, and configures ports, DNS, codecs and the NAT policy. Registration callbacks
 * fill a per-user status map that is folded into one global status and delivered after a short
 * timer, which also sends the first introduction requests. Call-state callbacks drive ringing,
 * ringback, audio focus, audio mode and routing to speaker, earpiece or Bluetooth. Either
 * createAndStart or getInstance must run before other members are used, and destroy tears
 * everything down.
 */
package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.core.CallStatus;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.core.RegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.interfaces.IConnectivityListener;
import it.norbero.callforwarding_sdk.interfaces.IListenerBase;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFPersonalSipData;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.models.UCFSipData;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneBuffer;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneNatPolicy;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PresenceBasicStatus;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;
import org.linphone.mediastream.Factory;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

/**
 * Implements every LinphoneCoreListener callback, but only registration, call state, global state
 * and received messages do real work. The rest log or are left empty. Access is through static
 * methods that lock on the class.
 */
public final class UCFManager implements LinphoneCoreListener {
    /**
     * The one live manager. It is set by createAndStart or getInstance and cleared in the finally
     * block of doDestroy.
     */
    private static UCFManager instance;

    /**
     * Set to true by destroy and reset to false by the constructor. While it is true and no
     * instance exists, getInstance throws and getLcIfManagerNotDestroyedOrNull returns null.
     */
    private static boolean sExited;

    /**
     * Delay in milliseconds (3000, set in the constructor) before a global registration status
     * other than Ok or IncomingDisabled is pushed to the registration listeners.
     */
    private final int mRegistrationChangedListenerTimerTimeout;


    /**
     * These plain ArrayLists are walked directly by their update methods, apart from the copy made
     * in registrationState. A listener that adds or removes listeners from inside its callback
     * would therefore break the iteration.
     */
    private final List<IConnectivityListener> connectivityListeners = new ArrayList<>();

    private final List<IRegistrationChangedListener> registrationChangedListeners =  new ArrayList<>();

    private final List<IAudioOutputChangedListener> audioOutputChangedListeners = new ArrayList<>();

    private final List<IAudioDeviceCommandListener> audioDeviceCommandListeners = new ArrayList<>();

    /**
     * Context handed to the constructor. It supplies the files directory, the system services and
     * the context given to the core.
     */
    private final Context mServiceContext;
    /**
     * The core. startLibLinphone creates it, initLiblinphone reassigns it from the GlobalOn
     * callback, and doDestroy sets it to null, so most uses check it for null first.
     */
    private LinphoneCore mLc;
    /**
     * Holds the app-instance, personal and service SIP credentials. The credential setters below
     * store into it and then call loginWithAccounts.
     */
    private UCFSipData sipData;

    /**
     * Static because loginNow is static. Each loginNow call cancels it and creates a new one, so
     * only the latest pending login attempt runs.
     */
    private static Timer mLoginNowTimer;
    /**
     * Runs the periodic core iterate task created in startLibLinphone. doDestroy cancels it.
     */
    private Timer mTimer;
    /**
     * Stream used both for volume changes and for audio-focus requests.
     */
    private static final int LINPHONE_VOLUME_STREAM = AudioManager.STREAM_VOICE_CALL;

    /**
     * Absolute path of the app's internal files directory. Every asset path below lives here, and
     * it matches where openFileOutput writes in copyFromPackage.
     */
    private final String basePath;
    private final String mLPConfigXsd;
    private final String mLinphoneFactoryConfigFile;
    /**
     * Writable user configuration file for the core. It is package-visible and, unlike the factory
     * file, is only copied when it is missing.
     */
    final String mLinphoneConfigFile;
    private final String mLinphoneRootCaFile;
    private final String mRingSoundFile;
    private final String mEmptyFile;
    private final String mRingbackSoundFile;

    private final AudioManager mAudioManager;
    private Vibrator mVibrator;

    private PowerManager mPowerManager;
    /**
     * Resources of the constructor's context. They are used for string lookups and for opening raw
     * assets.
     */
    private final Resources mR;
    /**
     * Non-null only while the incoming ringtone is playing. startRinging creates it and
     * stopRinging releases it and sets it back to null.
     */
    private MediaPlayer mRingerPlayer;
    /**
     * Non-null only while ringback plays for an outgoing request. The audio routing methods check
     * it to decide whether to switch the speakerphone during a requested call.
     */
    private MediaPlayer mRingerBackPlayer;
    /**
     * True only after a focus request was granted. It stops requestAudioFocus from asking twice
     * and lets the call-release path abandon focus only when it is held.
     */
    private boolean mAudioFocused;

    /**
     * Session that receives headset media-button presses. The constructor makes it active through
     * setupMediaSession.
     */
    private final MediaSession mMediaSession;

    /**
     * Set by startRinging, even when starting playback fails, and cleared by stopRinging.
     * callState reads it to decide whether ringing must stop.
     */
    private boolean isRinging;
    /**
     * Last state passed to updateBluetoothAudioState.
     */
    private UCFBluetoothManager.EBluetoothAudioState mCurrentBluetoothAudioState;
    /**
     * Last output announced through updateAudioOutputChangedListeners. It stays null until the
     * first routing, which autoRouteAudio(Activity) and updateOnActivityResume treat like a
     * non-Bluetooth, non-speaker, non-earpiece value.
     */
    private IAudioOutputChangedListener.EAudioOutput mCurrentAudioOutput;
    /**
     * Set by mantainAudioOutput and consumed once by autoRouteAudio(Activity), which then
     * re-applies mCurrentAudioOutput instead of choosing a new route.
     */
    private boolean mAudioOutputMantained;

    /**
     * Assigned DISCONNECTED once in the constructor and compared in updateNetworkReachability.
     */
    private final NetworkInfo.State mOldNetworkState;
    /**
     * Latest registration status per username. registrationState records only names known to
     * sipData, and loginWithAccounts clears the map.
     */
    private final Map<String, ERegistrationStatus> mLastRegistrationStatus;
    /**
     * Status folded from mLastRegistrationStatus by extractLastGlobalRegistrationStatus. It is
     * returned by getRegistrationStatus and delivered by the registration timer task.
     */
    private ERegistrationStatus mLastGlobalRegistrationStatus;
    /**
     * Replaced on every registrationState call, so a newer status cancels delivery of a pending
     * older one.
     */
    private Timer mRegistrationChangedListenerTimer;
    /**
     * Starts true. The first delivery of Ok or IncomingDisabled sends the introduction,
     * missed-calls and start requests and clears it. setIntroductionRequested re-arms it.
     */
    private boolean mIntroductionRequested;
    /**
     * Only cancelled and purged in doDestroy.
     */
    private final Timer mLockTimer;

    /**
     * Maximum number of resends for the types in SEND_MESSAGE_RETRY_TYPES. With the first attempt,
     * a message is sent at most 11 times.
     */
    private static final int MAX_SEND_MESSAGE_RETRY_COUNTER = 10;

    /**
     * Milliseconds between a NotDelivered report and the resend posted to the main looper.
     */
    private static final int SEND_MESSAGE_RETRY_DELAY = 500;

    /**
     * Maps a "type_to" key to the number of resends already made. It is cleared for that key on
     * delivery or on final failure.
     */
    public final Map<String, Integer> sendMessageRetryCounter;

    /**
     * Message types that are resent on NotDelivered. Their listener is told of failure only after
     * the retry limit is passed.
     */
    private static final List<String> SEND_MESSAGE_RETRY_TYPES = Arrays.asList(
            "get_gateway_sip_address_req",
            "get_missed_calls_req",
            "get_alarms_req",
            "get_available_devices_resp",
            "leave_maintenance_mode_resp"
    );

    /**
     * Delivery listeners keyed by "type_to". A later send of the same type to the same recipient
     * replaces the earlier listener.
     */
    private final Map<String, UCFSendMessageListener> sendMessageListeners;
    /**
     * Messages sent through sendMessage(UCFMessageBase, String), keyed by message id.
     * InternalMessageListener looks up the original object here to forward state changes to it.
     */
    private final Map<Long, UCFMessageBase> sentMessageList;

    /**
     * Builds paths, system services, the media session and empty state, but does not create the
     * core. Both factory methods call startLibLinphone right after construction.
     */
    private UCFManager(Context c) {
        sExited = false;

        mServiceContext = c;

        sipData = new UCFSipData();

        basePath = mServiceContext.getFilesDir().getAbsolutePath();
        mLPConfigXsd = basePath + "/lpconfig.xsd";
        mLinphoneFactoryConfigFile = basePath + "/ulinphonerc";
        mLinphoneConfigFile = basePath + "/.ulinphonerc";
        mLinphoneRootCaFile = basePath + "/rootca.pem";
        mRingSoundFile = basePath + "/oldphone_mono.wav";
        mEmptyFile = basePath + "/empty.wav";
        mRingbackSoundFile = basePath + "/ringback.wav";

        mAudioManager = (AudioManager) mServiceContext.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) mServiceContext.getSystemService(Context.VIBRATOR_SERVICE);
        mPowerManager = (PowerManager) mServiceContext.getSystemService(Context.POWER_SERVICE);
        mR = c.getResources();
        mMediaSession = new MediaSession(c, "UCFManager");
        // Must come after mMediaSession is assigned, because setupMediaSession installs its
        // callback on that session.
        setupMediaSession();

        mAudioOutputMantained = false;

        mOldNetworkState = NetworkInfo.State.DISCONNECTED;
        mLastRegistrationStatus = new HashMap<>();
        mLastGlobalRegistrationStatus = ERegistrationStatus.None;
        // Being static, this replaces any login timer left by an earlier instance.
        mLoginNowTimer = new Timer();
        mRegistrationChangedListenerTimer = new Timer();
        mRegistrationChangedListenerTimerTimeout = 3000;
        mIntroductionRequested = true;

        mLockTimer = new Timer();

        sendMessageRetryCounter = new HashMap<>();
        sendMessageListeners = new HashMap<>();
        sentMessageList = new HashMap<>();
    }

    /**
     * Fails if a manager already exists. Otherwise it creates and starts the manager, then applies
     * the NAT policy. It returns null when no core was created, and the instance stays assigned in
     * that case.
     */
    synchronized static UCFManager createAndStart(Context context) {
        if(instance != null) {
            throw new RuntimeException("Linphone Manager is already initialized");
        }

        instance = new UCFManager(context);
        instance.startLibLinphone(context);

        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns the core only while the manager is alive, so a failed core creation ends setup
        // here.
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        if(lc == null) {
            return null;
        }


        // STUN, ICE and UPnP all follow the single STUN setting. The STUN server is the configured
        // SIP server when that setting is on and null otherwise, and TURN is always off.
        LinphoneNatPolicy natPolicy = getCore().getNatPolicy();
        natPolicy.enableStun(UCFCustoms.getStunEnabled(context));
        String stunServer;
        if(UCFCustoms.getStunEnabled(context)){
            stunServer = UCFCustoms.getInstance().getSipServer();
        }else {
            stunServer = null;
        }
        natPolicy.setStunServer(stunServer);

        natPolicy.enableIce(UCFCustoms.getStunEnabled(context));

        natPolicy.enableTurn(false);
        natPolicy.enableUpnp(UCFCustoms.getStunEnabled(context));



        // The policy is written back to the core so the changes apply. The log lines that follow
        // read it back from the core to show what actually took effect.
        getCore().setNatPolicy(natPolicy);

        Log.d("[UCFManager] NatPolicy ice_enabled " + getCore().getNatPolicy().iceEnabled());
        Log.d("[UCFManager] NatPolicy stun_enabled " + getCore().getNatPolicy().stunEnabled());
        Log.d("[UCFManager] NatPolicy get_stun_server " + getCore().getNatPolicy().getStunServer());
        Log.d("[UCFManager] NatPolicy turn_enabled " + getCore().getNatPolicy().turnEnabled());
        Log.d("[UCFManager] NatPolicy upnp_enabled " + getCore().getNatPolicy().upnpEnabled());


        return instance;
    }

    /**
     * Lazily creates the manager with the app service as context when createAndStart was never
     * called. After destroy it throws instead, so it cannot silently recreate a torn-down manager.
     */
    public static synchronized UCFManager getInstance() {
        if(instance != null) {
            return instance;
        }

        if(sExited) {
            throw new RuntimeException("Linphone Manager was already destroyed. "
                    + "Better use getLcIfManagerNotDestroyed and check returned value");
        }

        instance = new UCFManager(UCFAppService.getInstance());
        instance.startLibLinphone(UCFAppService.getInstance());

        return instance;
    }

    /**
     * Installs a callback that turns headset media-button presses into accept or terminate
     * commands for the audio-device-command listeners. The transport callbacks only log.
     */
    void setupMediaSession() {
        MediaSession.Callback callback =
                new MediaSession.Callback() {
                    @Override
                    public void onPlay() {
                        Log.d("[UCFManager] MediaButton onPlay");
                    }

                    @Override
                    public void onPause() {
                        Log.d("[UCFManager] MediaButton onPause");
                    }

                    @Override
                    public void onSkipToNext() {
                        Log.d("[UCFManager] MediaButton onSkipToNext");
                    }

                    @Override
                    public void onSkipToPrevious() {
                        Log.d("[UCFManager] MediaButton onSkipToPrevious");
                    }

                    @Override
                    public void onStop() {
                        Log.d("[UCFManager] MediaButton onStop");
                    }

                    @Override
                    public void onSeekTo(long pos) {
                        Log.d("[UCFManager] MediaButton onSeekTo");
                    }

                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                        Log.d("[UCFManager] MediaButton event!");

                        // Returning false for anything that is not a media-button key-down leaves
                        // the event to default handling. Returning true at the end consumes it.
                        if (!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction()))
                            return false;
                        KeyEvent event = (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event == null)
                            return false;
                        int action = event.getAction();
                        // Only key-down is acted on, so one press with its key-up produces a
                        // single command.
                        if (action != KeyEvent.ACTION_DOWN) {
                            return false;
                        }

                        Log.i("[UCFManager] MediaButton pressed!");
                        // A ringing call is accepted. A requested or active call is terminated,
                        // and with no call at all TERMINATE_CALL is still sent, only without the
                        // log line.
                        if (UCFCallManager.getInstance().isCallRinging()) {
                            updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand.ACCEPT_CALL);
                            Log.i("[UCFManager] Accepting call on media button press event!");
                        } else if (UCFCallManager.getInstance().isCallRequested() || UCFCallManager.getInstance().isCallActive()) {
                            updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand.TERMINATE_CALL);
                            Log.i("[UCFManager] Terminating call on media button press event!");
                        }else {
                            updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand.TERMINATE_CALL);
                        }
                        return true;
                    }
                };
        // Both flags are needed for the session to receive media-button and transport events, and
        // setActive makes it receive them now.
        mMediaSession.setFlags(
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS |
                        MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        mMediaSession.setCallback(callback);
        mMediaSession.setActive(true);
    }

    /**
     * Goes through getInstance, so it creates the manager if none exists and throws after destroy.
     * getLcIfManagerNotDestroyedOrNull is the variant that returns null instead.
     */
    protected static synchronized LinphoneCore getCore() {
        return getInstance().mLc;
    }


    /**
     * Picks the last camera whose facing matches the front-camera preference and falls back to id
     * 0 when none match. For example, with cameras id 0 back and id 1 front and the preference set
     * to front, camId ends as 1.
     */
    private void resetCameraFromPreferences() {
        boolean useFrontCam = UCFCustoms.
                getInstance().useFrontCam();
        int camId = 0;
        AndroidCameraConfiguration.AndroidCamera[] cameras =
                AndroidCameraConfiguration.retrieveCameras();
        for (AndroidCameraConfiguration.AndroidCamera androidCamera : cameras) {
            if (androidCamera.frontFacing == useFrontCam) camId = androidCamera.id;
        }
        getCore().setVideoDevice(camId);
    }


    private String getString(int key) {
        return mR.getString(key);
    }


    /**
     * Returns false with no network. With the "always" mode it returns true, and with the "3G
     * only" mode it returns true on any non-Wi-Fi network. For example, mobile data with "3G only"
     * needs the tunnel, while Wi-Fi with "3G only" does not.
     */
    private boolean isTunnelNeeded(NetworkInfo info) {
        if (info == null) {
            Log.i("No connectivity: tunnel should be disabled");
            return false;
        }

        String pref = UCFCustoms.getInstance().getTunnelMode();

        if (getString(R.string.tunnel_mode_entry_value_always).equals(pref)) {
            return true;
        }

        if (info.getType() != ConnectivityManager.TYPE_WIFI
                && getString(R.string.tunnel_mode_entry_value_3G_only).equals(pref)) {
            Log.i("need tunnel: 'no wifi' connection");
            return true;
        }

        return false;
    }

    /**
     * Does nothing without a core or tunnel support. When no tunnel is needed, it disables the
     * tunnel first and then switches to auto mode if the preference is "auto".
     */
    private void manageTunnelServer(NetworkInfo info) {
        if (mLc == null || !mLc.isTunnelAvailable()) return;
        Log.i("Managing tunnel");
        if (isTunnelNeeded(info)) {
            Log.i("Tunnel needs to be activated");
            mLc.tunnelSetMode(LinphoneCore.TunnelMode.enable);
        } else {
            Log.i("Tunnel should not be used");
            String pref = UCFCustoms.getInstance().getTunnelMode();
            mLc.tunnelSetMode(LinphoneCore.TunnelMode.disable);
            if (getString(R.string.tunnel_mode_entry_value_auto).equals(pref)) {
                mLc.tunnelSetMode(LinphoneCore.TunnelMode.auto);
            }
        }
    }

    /**
     * Deletes every row of the sip_address table in the core's database file. The core argument is
     * only checked for null, and the database is opened by path under basePath.
     */
    public synchronized void clearLinphoneSipAddress(LinphoneCore lc){
        if(lc == null)
            return;
        SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase(basePath + "/linphone.db", null, SQLiteDatabase.OPEN_READWRITE);
        if(sqlDB != null)
            sqlDB.execSQL("delete from sip_address;");
    }

    /**
     * Deletes the core's database so each start begins without it, then copies the assets, sets up
     * logging and creates the core with this object as listener. On any exception it only logs, so
     * mLc and mTimer can stay unset.
     */
    private synchronized void startLibLinphone(Context context) {
        File linphoneDbFile = new File(basePath + "/linphone.db");
        if(linphoneDbFile.exists() && !linphoneDbFile.delete()) {
            Log.w("[UCFManager] failed to delete linphone.db");
        }
        try {
            copyAssetsFromPackage();
            boolean isDebugEnabled = UCFCustoms.getLogEnabled(context);
            int appNameRes = UCFCustoms.getAppName(context);
            // Falls back to a fixed name when no positive app-name resource id is configured.
            String appName = appNameRes > 0 ? getString(appNameRes) : "CallMe";


            LinphoneCoreFactory.instance().setDebugMode(isDebugEnabled, appName);
            LinphoneCoreFactory.instance().enableLogCollection(isDebugEnabled);
            LinphoneCoreFactory.instance().setLogHandler(new UCFLinphoneLogHandler());

            // The writable user config is passed first and the factory config second. The core
            // reports state changes back to this object, including GlobalOn, which runs
            // initLiblinphone.
            mLc = LinphoneCoreFactory.instance().createLinphoneCore(this,
                    mLinphoneConfigFile, mLinphoneFactoryConfigFile, null, context);

            if (mLc != null) {
                // Switches H.264 from the platform MediaCodec filters to the OpenH264 filters.
                Factory msFactory = mLc.getMSFactory();
                if (msFactory != null) {
                    msFactory.enableFilterFromName("MSMediaCodecH264Dec", false);
                    msFactory.enableFilterFromName("MSMediaCodecH264Enc", false);
                    msFactory.enableFilterFromName("MSOpenH264Dec", true);
                    msFactory.enableFilterFromName("MSOpenH264Enc", true);
                }
            }

            // The Timer thread only posts work. The iterate call, and any listener callbacks it
            // triggers, run on the thread UIThreadDispatcher dispatches to.
            TimerTask lTask =
                    new TimerTask() {
                        @Override
                        public void run() {
                            UIThreadDispatcher.dispatch(new Runnable(){
                                    public void run() {
                                        if (mLc != null) {
                                            mLc.iterate();
                                        }
                                    }
                        });
                }
            };
            mTimer = new Timer("Linphone scheduler");
            // Starts immediately and repeats every 20 ms, which is about 50 core iterations per
            // second.
            mTimer.schedule(lTask, 0, 20);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(e, "Cannot start linphone");
        }
    }

    /**
     * Only GlobalOn leads to work, and any failure in initLiblinphone is logged rather than passed
     * back to the core.
     */
    @Override
    public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
        Log.i("New global state [", state, "]");
        if (state == LinphoneCore.GlobalState.GlobalOn) {
            try {
                Log.e("LinphoneManager", " globalState ON");
                initLiblinphone(lc);
            } catch (IllegalArgumentException | LinphoneCoreException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Finishes setting up the core once it is on. If the app-name resource is missing, it returns
     * before migration and before any core settings are applied.
     */
    private synchronized void initLiblinphone(LinphoneCore lc) throws LinphoneCoreException {
        mLc = lc;
        boolean isDebugEnabled = UCFCustoms.getLogEnabled(mServiceContext);
        try {
            LinphoneCoreFactory.instance().setDebugMode(isDebugEnabled, getString(UCFCustoms.getAppName(mServiceContext)));
            LinphoneCoreFactory.instance().enableLogCollection(isDebugEnabled);
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
            return;
        }

        // Preferences are migrated before the core settings below read them, and echo-canceller
        // settings are migrated only when the migrator reports the need.
        PreferencesMigrator prefMigrator = new PreferencesMigrator(mServiceContext);
        prefMigrator.migrateRemoteProvisioningUriIfNeeded();
        prefMigrator.migrateSharingServerUrlIfNeeded();

        if (prefMigrator.isEchoMigratioNeeded()) {
            Log.d("Echo canceller configuration need to be updated");
            prefMigrator.doEchoMigration();
            UCFCustoms.getInstance().echoConfigurationUpdated();
        }

        if (mLc == null) {
            Log.w("initLiblinphone failed linphone core is null!");
            return;
        }

        mLc.setContext(mServiceContext);

        mLc.setZrtpSecretsCache(basePath + "/zrtp_secrets");

        // -1 lets the core choose random ports. Otherwise audio uses 7078 and video uses 9078.
        mLc.setAudioPort(UCFCustoms.getRandPortEnabled(mServiceContext) ? -1 : 7078);
        mLc.setVideoPort(UCFCustoms.getRandPortEnabled(mServiceContext) ? -1 : 9078);

        // The user agent carries the app's versionName, or its versionCode as text when
        // versionName is null. A lookup failure leaves the user agent unset.
        String ua = "NorberoCallForwarding-Android";
        try {
            String versionName = mServiceContext.getPackageManager().getPackageInfo(mServiceContext.getPackageName(), 0).versionName;
            if (versionName == null) {
                versionName = String.valueOf(mServiceContext.getPackageManager().getPackageInfo(mServiceContext.getPackageName(), 0).versionCode);
            }
            mLc.setUserAgent(ua, versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e, "cannot get version name");
        }
        mLc.setRing(null); /* To let the ringing be played by startRinging() */
        mLc.setRootCA(mLinphoneRootCaFile);

        // Tells the media streamer how many processors the device reports.
        int availableCores = Runtime.getRuntime().availableProcessors();
        Log.w("MediaStreamer : " + availableCores + " cores detected and configured");
        mLc.setCpuCount(availableCores);
        Log.d("Migration to multi transport result = "+ getCore().migrateToMultiTransport());

        // Gives UCFCustoms this service context only if it has none yet.
        if (UCFCustoms.getInstance().mContext == null)
            UCFCustoms.getInstance().mContext = mServiceContext;

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // Uses the core set above, through getCore, to select the preferred camera.
        resetCameraFromPreferences();

        mLc.setFileTransferServer(UCFCustoms.getInstance().getSharingPictureServerUrl());

        // DNS setting is "<main>_<backup>"
        String dnsStr = UCFCustoms.getInstance().getSipDns();
        if (dnsStr != null && !dnsStr.isEmpty()) {
           String mainDns = dnsStr.split("_")[0];
           String backupDns = dnsStr.split("_")[1];

           String[] dnsArray = {mainDns , backupDns};

            mLc.setDnsServers(dnsArray);
        }


    }

    /**
     * Most assets are copied only when missing, so an existing user config keeps its changes. The
     * factory config is rewritten on every start so the bundled defaults are always current.
     */
    private void copyAssetsFromPackage() throws IOException {
        copyIfNotExist(UCFCustoms.getRawEmpty(), mEmptyFile);
        copyIfNotExist(UCFCustoms.getRawOldphone(), mRingSoundFile);
        copyIfNotExist(UCFCustoms.getRawRingback(), mRingbackSoundFile);
        copyIfNotExist(UCFCustoms.getRawRootCA(), mLinphoneRootCaFile);
        copyIfNotExist(R.raw.linphonerc_default, mLinphoneConfigFile);
        copyFromPackage(R.raw.linphonerc_factory, new File(mLinphoneFactoryConfigFile).getName());
        copyIfNotExist(R.raw.lpconfig, mLPConfigXsd);
    }

    /**
     * Passes only the file name, because copyFromPackage writes through openFileOutput into the
     * files directory that target paths are built on.
     */
    private void copyIfNotExist(int ressourceId, String target) throws IOException {
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists()) {
            copyFromPackage(ressourceId, lFileToCopy.getName());
        }
    }

    /**
     * Streams the raw resource into a private file in the app's files directory using an 8048-byte
     * buffer. Mode 0 overwrites any existing file.
     */
    private void copyFromPackage(int ressourceId, String target) throws IOException {
        FileOutputStream lOutputStream = mServiceContext.openFileOutput(target, 0);
        InputStream lInputStream = mR.openRawResource(ressourceId);
        int readByte;
        byte[] buff = new byte[8048];
        while ((readByte = lInputStream.read(buff)) != -1) {
            lOutputStream.write(buff, 0, readByte);
        }
        lOutputStream.flush();
        lOutputStream.close();
        lInputStream.close();
    }

    /**
     * With no active network it returns early and notifies no listeners. When disconnected, it
     * marks the core unreachable and also notifies no one. When connected and not already
     * registered, it restarts the core's network and logs in again.
     */
    private void updateNetworkReachability() {
        Log.i("Internet connection: Updating network reachability!");
        ConnectivityManager cm = (ConnectivityManager) mServiceContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null) {
            Log.i("Internet connection: NetworkInfo is null");
            return;
        }

        NetworkInfo.State state = info.getState();

        if (info == null || state == NetworkInfo.State.DISCONNECTED) {
            Log.i("Internet connection: No connectivity, setting network unreachable");
            if (mLc != null) {
                mLc.setNetworkReachable(false);
            }
            return;
        } else if (state == NetworkInfo.State.CONNECTED) {

            if ((mLastGlobalRegistrationStatus == ERegistrationStatus.Ok || mLastGlobalRegistrationStatus == ERegistrationStatus.IncomingDisabled)
                    && mOldNetworkState == NetworkInfo.State.CONNECTED) {
                // already registered and connected: nothing to do
            } else {
                Log.i("Internet connection: Connected!!!");
                manageTunnelServer(info);
                if (mLc != null) {
                    // Toggling reachability off and then on makes the core treat the network as
                    // new, for example after moving from Wi-Fi to mobile data.
                    mLc.setNetworkReachable(false);
                    mLc.setNetworkReachable(true);
                }
                // Refreshes SIP registration directly when a cloud session exists. Otherwise it
                // starts a cloud login first.
                if(UCFCloudManager.isLoggedIn()){
                    loginNow();
                }else{
                    UCFAppService.getInstance().performCloudLogin();
                }
            }
        }

        // Reached for CONNECTED and for intermediate states such as CONNECTING, which skip both
        // branches above.
        for (IConnectivityListener listener : connectivityListeners) {
            listener.connectionChanged();
        }

    }

    /**
     * Folds the per-user statuses by priority Failed, then None, then Progress, then Ok, and any
     * other status leaves the result unchanged. An empty map gives Cleared. For example, {a: Ok,
     * b: Progress} gives Progress in either order, and {a: Ok, b: Failed} gives Failed.
     */
    ERegistrationStatus extractLastGlobalRegistrationStatus() {
        Log.d("[UCFManager] Extracting partial registration status...");
        for (String user : mLastRegistrationStatus.keySet()) {
            Log.d("[UCFManager] Extracting partial registration status ", user.toString() + " " + mLastRegistrationStatus.get(user).toString());
        }

        ERegistrationStatus lastGlobalRegisterStatus = ERegistrationStatus.Cleared;
        for (ERegistrationStatus status : mLastRegistrationStatus.values()) {

            if (status == ERegistrationStatus.Failed) {
                lastGlobalRegisterStatus = ERegistrationStatus.Failed;
                break;
            } else if (status == ERegistrationStatus.None) {
                if (lastGlobalRegisterStatus != ERegistrationStatus.Failed) {
                    lastGlobalRegisterStatus = ERegistrationStatus.None;
                }
            } else if (status == ERegistrationStatus.Progress) {
                if (lastGlobalRegisterStatus != ERegistrationStatus.Failed && lastGlobalRegisterStatus != ERegistrationStatus.None) {
                    lastGlobalRegisterStatus = ERegistrationStatus.Progress;
                }
            } else if (status == ERegistrationStatus.Ok) {
                if (lastGlobalRegisterStatus != ERegistrationStatus.Failed &&
                        lastGlobalRegisterStatus != ERegistrationStatus.None &&
                        lastGlobalRegisterStatus != ERegistrationStatus.Progress) {
                    lastGlobalRegisterStatus = ERegistrationStatus.Ok;
                }
            }
        }

        // An Ok result is reported as IncomingDisabled when incoming calls are turned off, and
        // callers treat both as registered.
        if (lastGlobalRegisterStatus == ERegistrationStatus.Ok && !UCFCustoms.getInstance().isIncomingEnabled()) {
            lastGlobalRegisterStatus = ERegistrationStatus.IncomingDisabled;
        }

        return lastGlobalRegisterStatus;
    }

    /**
     * Replaces all credentials at once without triggering a login, unlike the setters below.
     */
    public void setSipData(UCFSipData sipData) {
        this.sipData = sipData;
    }

    public UCFSipData getSipData() {
        return sipData;
    }

    /**
     * Each credential setter updates sipData and then re-registers every account, not only the one
     * that changed.
     */
    public void setAppInstanceSipCredentials(UCFSipCredentials credentials) {
        sipData.setAppInstanceSipCredentials(credentials);
        loginWithAccounts();
    }

    public UCFSipCredentials getAppInstanceSipCredentials() {
        return sipData.getAppInstanceSipCredentials();
    }

    public void setPersonalSipData(UCFPersonalSipData data) {
        sipData.setPersonalSipData(data);
        loginWithAccounts();
    }

    public UCFPersonalSipData getPersonalSipData() {
        return sipData.getPersonalSipData();
    }

    /**
     * Returns null when no personal SIP data is set.
     */
    public UCFSipCredentials getCurrentPersonalSipCredentials() {
        if (sipData.getPersonalSipData() == null) {
            return null;
        }
        return sipData.getPersonalSipData().getCurrentSipCredentials();
    }

    public List<UCFSipCredentials> getServiceSipCredentials() {
        return sipData.getServiceSipCredentials();
    }

    public void setServiceSipCredentials(List<UCFSipCredentials> list) {
        sipData.setServiceSipCredentials(list);
        loginWithAccounts();
    }

    /**
     * Clears listeners, stops all timers and marks the network unreachable before destroying the
     * core. The finally block always drops the core and the instance, even if a step throws.
     */
    private void doDestroy() {
        try {
            registrationChangedListeners.clear();
            connectivityListeners.clear();
            audioOutputChangedListeners.clear();
            audioDeviceCommandListeners.clear();
            if (mLockTimer != null) {
                mLockTimer.cancel();
                mLockTimer.purge();
            }
            if (mRegistrationChangedListenerTimer != null) {
                mRegistrationChangedListenerTimer.cancel();
                mRegistrationChangedListenerTimer.purge();
            }
            mTimer.cancel();
            mTimer.purge();
            if (mLc != null) {
                Log.i("Destroying LinphoneCore");
                mLc.setNetworkReachable(false);
                mLc.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLc = null;
            instance = null;
        }
    }

    /**
     * Sets presence to offline while the core is still alive, then sets sExited before teardown so
     * getInstance cannot recreate the manager during or after it.
     */
    static synchronized void destroy() {
        if (instance == null) return;
        getInstance().changeStatusToOffline();
        sExited = true;
        instance.doDestroy();
    }

    /**
     * Sends every raw state to the detailed listeners at once, then debounces the folded global
     * status. For example, Progress followed by Ok within three seconds means registration
     * listeners only see Ok.
     */
    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
        Log.i("[UCFManager] New registration state [" + state + "] for "+
                LinphoneUtils.getUsernameFromAddress(cfg.getAddress().asString()));
        ERegistrationStatus status = RegistrationStatus.valueOf(state);
        // Iterates over a copy, so a detailed listener may add or remove listeners during its
        // callback.
        for (IRegistrationChangedListener listener : new ArrayList<>(registrationChangedListeners)) {
            listener.detailedRegistrationChanged(status, LinphoneUtils.getUsernameFromAddress(cfg.getAddress().asString()), smessage);
        }

        String userName = LinphoneUtils.getUsernameFromAddress(cfg.getAddress().asString());

        // Usernames that are not in the SIP credentials are reported to detailed listeners but do
        // not affect the global status.
        if ( sipData.containsSipCredentialsUsername(userName)) {
            mLastRegistrationStatus.put(userName, status);
        }

        mLastGlobalRegistrationStatus = extractLastGlobalRegistrationStatus();
        Log.i("Internet connection: Linphone global registration status changed to " + mLastGlobalRegistrationStatus);
        if (mRegistrationChangedListenerTimer != null) {
            mRegistrationChangedListenerTimer.cancel();
            mRegistrationChangedListenerTimer.purge();
        }
        mRegistrationChangedListenerTimer = new Timer();
        // Non-registered statuses wait the full timeout so short failures during re-registration
        // are not reported. Registered statuses are delivered after 1 ms.
        if (mLastGlobalRegistrationStatus != ERegistrationStatus.Ok && mLastGlobalRegistrationStatus != ERegistrationStatus.IncomingDisabled) {
            mRegistrationChangedListenerTimer.schedule(createRegistrationTimerTask(), mRegistrationChangedListenerTimerTimeout);
        } else {
            // Set the current name configured only when all the configurations are ok
            UCFCustoms.getInstance().setCurrentUsernameConfigured();

            UCFAppService.getInstance().updateNotificationStatus();

            mRegistrationChangedListenerTimer.schedule(createRegistrationTimerTask(), 1l);
        }
    }

    /**
     * Runs on the dispatcher thread and does nothing if the manager has gone. On Failed or None it
     * marks the network unreachable, so the next connectivity update restarts registration through
     * updateNetworkReachability.
     */
    private TimerTask createRegistrationTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable(){
                    public void run() {
                        if(!UCFManager.isInstanciated())
                            return;

                        if ((mLastGlobalRegistrationStatus == ERegistrationStatus.Failed ||
                                mLastGlobalRegistrationStatus == ERegistrationStatus.None)
                                && mLc != null) {
                            mLc.setNetworkReachable(false);
                        }
                        updateRegistrationChangedListeners(mLastGlobalRegistrationStatus);

                        // The introduction, missed-calls and start requests go out only on the
                        // first registered delivery after mIntroductionRequested was set.
                        if ((mLastGlobalRegistrationStatus == ERegistrationStatus.Ok || mLastGlobalRegistrationStatus == ERegistrationStatus.IncomingDisabled)
                                && mIntroductionRequested){
                            UCFMessageManager.getInstance().sendIntroductionRequest();
                            UCFMessageManager.getInstance().send2VoiceCloudMissedCallsRequest();
                            UCFMessageManager.getInstance().send1060StartRequests();

                            mIntroductionRequested = false;
                        }
                    }
                });

            }
        };
    }

    /**
     * Returns the service's application context, or null when the service is not ready or the
     * lookup throws.
     */
    public Context getContext() {
        Context context = null;
        try {
            if(UCFAppService.isReady()) {
                context = UCFAppService.getInstance().getApplicationContext();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return context;
    }


    /**
     * Handles each call-state change: ringing and auto-answer for incoming calls, audio focus and
     * mode, Bluetooth and proximity cleanup, and deferral of remote video upgrades. The state is
     * then forwarded to UCFCallManager, unless an early return skips it.
     */
    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String smessage) {
        Log.d("[UCFManager] Call state: ", cstate);

        // Events that arrive before the service is ready are dropped entirely, so UCFCallManager
        // never sees them.
        if(!UCFAppService.isReady()) {
            Log.i("Service not ready, discarding call state change to ",cstate.toString());
            return;
        }

        // With incoming calls disabled, any state outside outgoing setup and call termination, for
        // example IncomingReceived, makes the current call be declined and stops processing.
        if (cstate != LinphoneCall.State.OutgoingInit
                && cstate != LinphoneCall.State.OutgoingProgress
                && cstate != LinphoneCall.State.OutgoingRinging
                && cstate != LinphoneCall.State.CallReleased
                && cstate != LinphoneCall.State.Error
                && cstate != LinphoneCall.State.CallEnd
                && !UCFCustoms.getInstance().isIncomingEnabled()) {
            UCFCallManager.getInstance().declineCall();
            return;
        }


        Log.i("New call state [", cstate, "]");
        // An incoming call that is not the current one and replaces another call is ignored here.
        if (cstate == LinphoneCall.State.IncomingReceived && !call.equals(lc.getCurrentCall())) {
            if (call.getReplacedCall() != null) {
                // attended transfer
                return;
            }
        }

        if (cstate == LinphoneCall.State.IncomingReceived || cstate == LinphoneCall.State.CallIncomingEarlyMedia) {
            // Only the first call rings, and an incoming SIP call is declined while a cellular
            // call is active.
            if(mLc != null && mLc.getCallsNb() == 1) {
                // First call, should ring
                if (UCFCallManager.getInstance().isPhoneCallActive()) {
                    Log.d("[UCFManager] Incoming call when a phone call is active");
                    UCFCallManager.getInstance().declineCall();
                    return;
                }
                UCFCallManager.getInstance().ringingCall = call;
                if (cstate == LinphoneCall.State.IncomingReceived) {
                    // An incoming call that answers a still-valid request is answered at once and
                    // the ringback stops. Any other incoming call ends the active call, starts
                    // incoming-call handling and rings.
                    if (UCFCallManager.getInstance().isCallRequested() && UCFCallManager.getInstance().isCallRequestedValid()) {
                        Log.d("[UCFManager] Call coming from a request");
                        stopRingingBack();
                        UCFCallManager.getInstance().answerRingingCall();
                        return;
                    }
                    Log.d("[UCFManager] Call is not coming from a request");
                    UCFCallManager.getInstance().terminateActiveCall(true);
                    UCFAppService.getInstance().startIncomingCallManagement();
                    startRinging();
                } else {
                    startRinging();
                }
            }
        } else if ((call == UCFCallManager.getInstance().ringingCall && isRinging) || UCFCallManager.getInstance().isCallRequested()) {
            stopRinging();
        }

        if (cstate != LinphoneCall.State.IncomingReceived) {
            UCFAppService.getInstance().stopIncomingCallManagement();
        }

        // Audio focus and in-call mode are taken only when the first call connects.
        // adjustVolume(0) raises the volume by one step, because only negative values lower it.
        if (cstate == LinphoneCall.State.Connected) {
            if(mLc != null && mLc.getCallsNb() == 1) {
                requestAudioFocus();
                Compatibility.setAudioManagerInCallMode(mAudioManager);
            }
            if (Hacks.needSoftvolume()) {
                Log.w("Using soft volume audio hack");
                adjustVolume(0); // Synchronize
            }
        }

        // In-call mode is set as soon as early media arrives on an outgoing call, before it
        // connects.
        if ( cstate == LinphoneCall.State.OutgoingEarlyMedia) {
            Compatibility.setAudioManagerInCallMode(mAudioManager);
        }


        if (cstate == LinphoneCall.State.CallReleased || cstate == LinphoneCall.State.Error) {
            UCFProximitySensorHandler.deactivate();
            // Once no calls remain, audio focus is released if held. The audio mode goes back to
            // normal only when the cellular phone is idle, so an ongoing cellular call keeps its
            // mode.
            if(mLc != null && mLc.getCallsNb() == 0){
                if(mAudioFocused){
                    int res = mAudioManager.abandonAudioFocus(null);
                    Log.d("Audio focus released a bit later: " + (res==AudioManager.AUDIOFOCUS_REQUEST_GRANTED?"Granted":"Denied"));
                    mAudioFocused=false;
                }
                    Context context = getContext();
                    // Check if we are in a call. If not, set not in communication
                    if (context != null) {
                        TelephonyManager tm =
                                (TelephonyManager)
                                        context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            Log.d("---AudioManager: back to MODE_NORMAL");
                            mAudioManager.setMode(AudioManager.MODE_NORMAL);
                            Log.d("All call terminated, routing back to earpiece");
                        }
                }
            }
        }

        if (cstate == LinphoneCall.State.CallEnd) {
            // Bluetooth SCO is turned off if audio was routed to Bluetooth or SCO is still on by
            // other means.
            if (mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.Bluetooth || mAudioManager.isBluetoothScoOn())
                UCFBluetoothManager.getInstance().disableBluetoothSCO();
            UCFProximitySensorHandler.deactivate();

        }

        if (cstate == LinphoneCall.State.CallUpdatedByRemote) {

            // Only defer if video was not enabled before and is requested now
            boolean videoEnabled = call.getRemoteParams().getVideoEnabled();
            boolean isVideoEnabled = call.getCurrentParamsCopy().getVideoEnabled();
            boolean shouldAutomaticallyAcceptVideoRequests = UCFCustoms.getInstance().shouldAutomaticallyAcceptVideoRequests();
            // Defers the update only when the remote side adds video that is not active yet,
            // automatic acceptance is off and no conference is running, so the core does not
            // answer it on its own.
            if (videoEnabled && !isVideoEnabled && !shouldAutomaticallyAcceptVideoRequests && !getCore().isInConference()) {
                try {
                    getCore().deferCallUpdate(call);
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }
            }
        }

        UCFCallManager.getInstance().onCallStateChanged(CallStatus.valueOf(cstate));
    }

    /**
     * Requests transient focus on the voice-call stream with no change listener. The flag is set
     * only when focus is granted, so a denied request is tried again next time.
     */
    private void requestAudioFocus() {
        if (!mAudioFocused){
            int res = mAudioManager.requestAudioFocus(null, LINPHONE_VOLUME_STREAM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Log.d("Audio focus requested: " + (res==AudioManager.AUDIOFOCUS_REQUEST_GRANTED?"Granted":"Denied"));
            if  (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                mAudioFocused = true;
        }
    }

    /**
     * Vibration runs only in vibrate or normal ringer mode. The pattern {0, 1000, 1000} repeating
     * from index 1 gives one second on and one second off until stopRinging cancels it. A second
     * call while the player exists only logs.
     */
    synchronized void startRinging() {
        if (Hacks.needGalaxySAudioHack()) mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        try {
            if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) {
                if (mVibrator != null)  mVibrator.vibrate(new long[] {0, 1000, 1000}, 1);
            }

            if (mRingerPlayer == null) {
                requestAudioFocus();
                mRingerPlayer = new MediaPlayer();
                mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                String ringtone = UCFCustoms.getInstance().getRingtone();

                try {
                    // Content URIs go through the resolver and anything else is opened as a file
                    // path. If this fails, including for a null ringtone, the bundled ring sound
                    // in the files directory is used.
                    if (ringtone.startsWith("content://")) {
                        mRingerPlayer.setDataSource(mServiceContext, Uri.parse(ringtone));
                    } else {
                        FileInputStream fis = new FileInputStream(ringtone);
                        mRingerPlayer.setDataSource(fis.getFD());
                        fis.close();
                    }
                } catch (Exception e) {
                    Log.e(e, "Cannot set ringtone");

                    FileInputStream fis = new FileInputStream(mRingSoundFile);
                    mRingerPlayer.setDataSource(fis.getFD());
                }

                mRingerPlayer.prepare();
                mRingerPlayer.setLooping(true);
                mRingerPlayer.start();
            } else {
                Log.w("already ringing");
            }
        } catch (Exception e) {
            Log.e(e, "cannot handle incoming call");
        }
        // Set even when playback could not start, so callState still calls stopRinging later.
        isRinging = true;
    }

    /**
     * Releases and drops the player so the next startRinging creates a fresh one, stops vibration,
     * and restores normal mode where the audio hack applies.
     */
    synchronized void stopRinging() {
        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            mRingerPlayer.release();
            mRingerPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }
        if (Hacks.needGalaxySAudioHack())
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        isRinging = false;
    }

    /**
     * Plays the bundled ringback once per request on the voice-call stream, so the speakerphone
     * switches in the routing methods apply to it.
     */
    void startRingingBack(){
        try {
            if (mRingerBackPlayer == null) {
                requestAudioFocus();
                mRingerBackPlayer = new MediaPlayer();
                mRingerBackPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                FileInputStream fis = new FileInputStream(mRingbackSoundFile);
                mRingerBackPlayer.setDataSource(fis.getFD());
                mRingerBackPlayer.prepare();
                mRingerBackPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // After each playback it pauses and restarts one second later, which makes
                        // a tone-then-silence pattern. The null checks skip the restart if
                        // stopRingingBack ran in between.
                        if (mRingerBackPlayer != null) {
                            mRingerBackPlayer.pause();
                            UIThreadDispatcher.dispatchDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mRingerBackPlayer != null) mRingerBackPlayer.start();
                                }
                            }, 1000);

                        }
                    }
                });
                mRingerBackPlayer.start();
            } else {
                Log.w("already ringing back");
            }
        } catch (Exception e) {
            Log.e(e, "cannot reproduce ring back");
        }
    }

    void stopRingingBack() {
        if (mRingerBackPlayer != null) {
            mRingerBackPlayer.stop();
            mRingerBackPlayer.release();
            mRingerBackPlayer = null;
        }
    }

    /**
     * Only the sign matters: negative values lower the voice stream one step, and zero or positive
     * values raise it one step. Either way the system volume panel is shown.
     */
    public void adjustVolume(int i) {
        mAudioManager.adjustStreamVolume(LINPHONE_VOLUME_STREAM,
                i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Returns null instead of creating the manager or throwing. It holds the same class lock as
     * the static synchronized methods.
     */
    static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        synchronized (UCFManager.class) {
            if (sExited || instance == null) {
                Log.w("Trying to get linphone core while UCFManager already destroyed or not created");
                return null;
            }
            return getCore();
        }
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    @Override
    public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {}

    @Override
    public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url) {}

    @Override
    public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {}

    /**
     * Ignored when incoming calls are disabled. Otherwise the Call-ID header, sender username,
     * text and timestamp go to UCFMessageManager, and the text is logged only when
     * Log.isEncryptionEnabled returns true.
     */
    @Override
    public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
        if(!UCFCustoms.getInstance().isIncomingEnabled()) return;

        String callID = message.getCustomHeader("Call-ID");
        String from = LinphoneUtils.getUsernameFromAddress(message.getFrom().asString());
        String text = message.getText();

        Date date = new Date();
        date.setTime(message.getTime());

        if (Log.isEncryptionEnabled()){
            Log.d("[UCFManager] Message received from ", from, " at ", date, " content ", text);
        }
        UCFMessageManager.getInstance().handleReceivedMessage(callID, from, text, date);
    }

    public void textReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneAddress from, String message) {

    }

    /**
     * Returns null for ids that were never sent through sendMessage(UCFMessageBase, String).
     */
    public UCFMessageBase getSentMessageById(long callId){
        if(sentMessageList.containsKey(callId))
            return sentMessageList.get(callId);

        return null;
    }


    /**
     * Records the message by id before sending, so state callbacks can find it. It returns false
     * if the address cannot be interpreted, and true once the message is handed to the chat room,
     * which does not mean it was delivered.
     */
    public boolean sendMessage(UCFMessageBase message, String to){
        if(!isInstanciated())
            return false;

        sentMessageList.put(message.getId(), message);

        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        Log.i("[UCFManager] Sending message to ",to,", content: ",message.toJson());

        try {
            lc.interpretUrl(to);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            return false;
        }
        LinphoneChatRoom room = lc.getOrCreateChatRoom(to);
        LinphoneChatMessage msg = room.createLinphoneChatMessage(message.toJson());
        msg.setListener(new InternalMessageListener());
        room.sendChatMessage(msg);

        // The response timer starts only after the message has been handed to the chat room.
        message.startWaitResponseTimer();

        Log.i("Sent message current status: " +  msg.getStatus());

        return true;
    }

    /**
     * Parses the sent text back into a message to get its id, then passes each state change to the
     * listener of the original message object. Text that does not parse, or ids that are not
     * recorded, are ignored.
     */
    private class InternalMessageListener implements LinphoneChatMessage.LinphoneChatMessageListener {

        @Override
        public void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg,  LinphoneChatMessage.State state) {

            String content = msg.getText();
            String to = LinphoneUtils.getUsernameFromAddress(msg.getTo().asString());

            Log.d("[UCFManager] State "  + state.toString() + " for message sending to ", to," content: ", content);

            UCFMessageBase message = UCFMessageBase.fromJson(content);

            if(null != message) {
                UCFMessageBase callMessage = UCFManager.this.getSentMessageById(message.getId());
                if(null != callMessage && callMessage.getListener() != null) {
                    callMessage.getListener().onLinphoneChatMessageStateChanged(callMessage, state);
                }
            }
        }

        @Override
        public void onLinphoneChatMessageFileTransferReceived(LinphoneChatMessage message, LinphoneContent content, LinphoneBuffer buffer) {}

        @Override
        public void onLinphoneChatMessageFileTransferSent(LinphoneChatMessage message, LinphoneContent content, int offset, int size, LinphoneBuffer bufferToFill) {


        }

        @Override
        public void onLinphoneChatMessageFileTransferProgressChanged(LinphoneChatMessage message, LinphoneContent content, int progress, int total){}
    }

    /**
     * Sends without a delivery listener. The retry logic below still applies to retryable types.
     */
    public void sendMessage(String content, String to){
        sendMessage(content, to, null);
    }

    /**
     * Registers the optional listener under "type_to" before sending. The message state callback
     * then reports delivery, reports failure at once, or resends retryable types up to the limit.
     */
    public void sendMessage(String content, String to, UCFSendMessageListener listener){
        if(!isInstanciated())
            return;

        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        Log.i("[UCFManager] Sending message to ",to,", content: ",content);

        try {
            lc.interpretUrl(to);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            return;
        }

        // The listener is stored only when the content parses into a message, because the key
        // needs its type.
        if(null != listener) {
            UCFMessageBase message = UCFMessageBase.fromJson(content);
            if(null != message){
                sendMessageListeners.put(message.getType() + "_" + to, listener);
            }
        }

        LinphoneChatRoom room = lc.getOrCreateChatRoom(to);
        LinphoneChatMessage msg = room.createLinphoneChatMessage(content);

        msg.setListener(new LinphoneChatMessage.LinphoneChatMessageListener() {
            @Override
            public void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, LinphoneChatMessage.State state) {
                String content = msg.getText();
                String to = LinphoneUtils.getUsernameFromAddress(msg.getTo().asString());

                Log.d("[UCFManager] State "  + state.toString() + " for message sending to ", to," content: ", content);

                UCFMessageBase message = UCFMessageBase.fromJson(content);

                String key = message.getType() + "_" + to;

                UCFSendMessageListener listener = null;
                if(sendMessageListeners.containsKey(key)) {
                    listener = sendMessageListeners.get(key);
                }

                if(null == listener){
                    Log.w("[UCFManager] the listener for the message to ", to ," is null! Content: ", content);
                }

                if(state == LinphoneChatMessage.State.Delivered){
                    Log.d("[UCFManager] the message to ", to ," has been delivered! Content: ", content);
                    // Delivery resets the retry count, and the listener is called once and then
                    // removed.
                    sendMessageRetryCounter.remove(key);
                    if(null != listener){
                        listener.onMessageDelivered();
                        sendMessageListeners.remove(key);
                    }
                }
                else if(state == LinphoneChatMessage.State.NotDelivered
                        && !SEND_MESSAGE_RETRY_TYPES.contains(message.getType())) {
                    Log.d("[UCFManager] the message to ", to ," was not delivered! Content: ", content);
                    if(null != listener){
                        listener.onMessageNotDelivered();
                        sendMessageListeners.remove(key);
                    }
                }

                if(state == LinphoneChatMessage.State.NotDelivered
                        && SEND_MESSAGE_RETRY_TYPES.contains(message.getType())) {

                    // For example, the first NotDelivered gives retry 1 and a resend. The tenth
                    // gives retry 10 and a last resend. The eleventh gives 11, which exceeds the
                    // limit, so the listener gets onMessageNotDelivered.
                    int retry = 1;
                    key = message.getType() + "_" + to;
                    if(sendMessageRetryCounter.containsKey(key)) {
                        retry = sendMessageRetryCounter.get(key) + 1;
                    }

                    if(retry <= MAX_SEND_MESSAGE_RETRY_COUNTER) {
                        Log.w("[UCFManager] Sending message to ", to," shall be retried (",retry,"), content: ", content);

                        sendMessageRetryCounter.put(key, retry);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Resends through the listener-less overload, so the listener registered
                        // under the same key stays in place to receive the final result.
                        handler.postDelayed(() -> sendMessage(content, to), SEND_MESSAGE_RETRY_DELAY);

                    }
                    else{ //MAX retry number reached message definitively failed.
                        Log.w("[UCFManager] Sending message to ", to," definitively failed, content: ", content);

                        sendMessageRetryCounter.remove(key);

                        if(null != listener){
                            listener.onMessageNotDelivered();
                            sendMessageListeners.remove(key);
                        }
                    }
                }
            }

            @Override
            public void onLinphoneChatMessageFileTransferReceived(LinphoneChatMessage message, LinphoneContent content, LinphoneBuffer buffer) {}

            @Override
            public void onLinphoneChatMessageFileTransferSent(LinphoneChatMessage message, LinphoneContent content, int offset, int size, LinphoneBuffer bufferToFill) {}

            @Override
            public void onLinphoneChatMessageFileTransferProgressChanged(LinphoneChatMessage message, LinphoneContent content, int progress, int total){}
        });
        room.sendChatMessage(msg);

        Log.i("Sent message current status: " +  msg.getStatus());
    }

    /**
     * Setting true makes the next registered delivery send the introduction requests again.
     */
    public void setIntroductionRequested(boolean introductionRequested){
        mIntroductionRequested = introductionRequested;
    }

    @Override
    public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
        Log.d("Composing received for chatroom " + cr.getPeerAddress().asStringUriOnly());
    }

    @Override
    public void notifyReceived(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneAddress linphoneAddress, byte[] bytes) {}

    @Override
    public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
        Log.d("DTMF received: " + dtmf);
    }

    @Override
    public void displayStatus(LinphoneCore lc, String message) {Log.i(message);}

    @Override
    public void displayMessage(LinphoneCore lc, String message) {}

    @Override
    public void displayWarning(LinphoneCore lc, final String message) {}

    @Override
    public void fileTransferProgressIndication(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int i) {}

    @Override
    public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] data, int size) {}

    /**
     * Reports 0 bytes supplied, because file sending is not handled here.
     */
    @Override
    public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) {return 0;}

    @Override
    public void show(LinphoneCore lc) {}

    @Override
    public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data) {}

    @Override
    public void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State new_call_state) {}

    @Override
    public void subscriptionStateChanged(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, SubscriptionState subscriptionState) {
        Log.d("Subscription state changed to " + subscriptionState + " event name is " +
                linphoneEvent.getEventName());
    }

    @Override
    public void notifyReceived(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent,
                               String s, LinphoneContent content) {
        Log.d("Notify received for event " + s);
        if (content != null) {
            Log.d("with content " + content.getType() + "/" + content.getSubtype() + " data:" +
                    content.getDataAsString());
        }
    }

    @Override
    public void publishStateChanged(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent,
                                    PublishState publishState) {
        Log.d("Publish state changed to " + publishState + " for event name " +
                linphoneEvent.getEventName());
    }

    @Override
    public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
        Log.d("Remote provisioning status = " + state.toString() + " (" + message + ")");
    }

    @Override
    public void messageReceivedUnableToDecrypted(LinphoneCore linphoneCore, LinphoneChatRoom linphoneChatRoom, LinphoneChatMessage linphoneChatMessage) {}

    @Override
    public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean mediaEncryptionEnabled, String authenticationToken) {}

    @Override
    public void authInfoRequested(LinphoneCore linphoneCore, String s, String s1, String s2) {}

    @Override
    public void friendListRemoved(LinphoneCore linphoneCore, LinphoneFriendList linphoneFriendList) {

    }

    @Override
    public void friendListCreated(LinphoneCore linphoneCore, LinphoneFriendList linphoneFriendList) {

    }

    @Override
    public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage msg) {
        Log.d("Info message received from " + call.getRemoteAddress().asString());
        LinphoneContent c = msg.getContent();
        if (c != null) {
            Log.d("Info received with body with mime type " + c.getType() + "/" +
                    c.getSubtype() + " and data [" + c.getDataAsString() + "]");
        }
    }

    @Override
    public void authenticationRequested(LinphoneCore linphoneCore, LinphoneAuthInfo linphoneAuthInfo,
                                        LinphoneCore.AuthMethod authMethod) {

    }

    @Override
    public void networkReachableChanged(LinphoneCore linphoneCore, boolean b) {

    }

    /**
     * Integer percentage, for example offset 512 of total 2048 gives 25. The total > 0 check
     * avoids dividing by zero.
     */
    @Override
    public void uploadProgressIndication(LinphoneCore linphoneCore, int offset, int total) {

        if (total > 0) {
            int progress = (offset * 100) / total;
            Log.d("Log upload progress: currently uploaded = " + offset + " , total = " + total
                    + ", % = " + String.valueOf(progress));
        }
    }

    @Override
    public void uploadStateChanged(LinphoneCore linphoneCore, LinphoneCore.LogCollectionUploadState state, String info) {
        Log.d("Log upload state: " + state.toString() + ", info = " + info);
    }

    /**
     * Clears the per-user statuses so accounts from an earlier login cannot affect the global
     * status, then hands all current credentials to UCFCustoms to register.
     */
    public void loginWithAccounts()
    {
        //Clear the old logins
        mLastRegistrationStatus.clear();

        UCFCustoms.getInstance().loginWithAccounts(sipData.getAllSipCredentials());
    }

    /**
     * Debounces login attempts. Calls within one second replace the pending task, so only the last
     * one runs, one second after it was made.
     */
    public static void loginNow(){
        if (mLoginNowTimer != null) {
            mLoginNowTimer.cancel();
            mLoginNowTimer.purge();
        }
        mLoginNowTimer = new Timer();
        mLoginNowTimer.schedule(createLoginNowTimerTask(), 1000l);

    }

    /**
     * Moves the work onto the dispatcher thread and skips it if the manager has gone.
     */
    private static TimerTask createLoginNowTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable(){
                    public void run() {
                        if(!UCFManager.isInstanciated())
                            return;

                        performLoginNow();
                    }
                });
            }
        };
    }

    /**
     * Acts only when a core exists, has at least one proxy config and has keep-alive on, and no
     * call is ringing or active. It refreshes registrations when the network is reachable and
     * otherwise re-checks connectivity.
     */
    private static void performLoginNow() {

        if (getLcIfManagerNotDestroyedOrNull() == null) return;
        if (getLcIfManagerNotDestroyedOrNull().getProxyConfigList().length == 0) return;
        if (!getLcIfManagerNotDestroyedOrNull().isKeepAliveEnabled()) return;
        if(UCFCallManager.getInstance().isCallRinging() || UCFCallManager.getInstance().isCallActive()) return;

        Log.d("Internet connection: performing login now");

        if (getLcIfManagerNotDestroyedOrNull().isNetworkReachable()) {
            getLcIfManagerNotDestroyedOrNull().refreshRegisters();
        } else {
            getInstance().connectivityChanged();
        }
        if (mLoginNowTimer != null) {
            mLoginNowTimer.cancel();
            mLoginNowTimer.purge();
        }
    }

    /**
     * Resets user data and notifications, stops pending status delivery and resets messaging. The
     * account logout runs only while the core exists.
     */
    public synchronized void logout() {
        UCFCustoms.getInstance().resetUserData();
        UCFAppService.getInstance().updateNotificationStatus();

        if (mRegistrationChangedListenerTimer != null) {
            mRegistrationChangedListenerTimer.cancel();
            mRegistrationChangedListenerTimer.purge();
        }

        UCFMessageManager.getInstance().reset();

        UCFAppService.getInstance().dismissAllSipNotifications();

        if (getLcIfManagerNotDestroyedOrNull() == null) return;

        UCFCustoms.getInstance().logoutFromAllAccounts();

    }

    /**
     * Returns None without a core or proxy configs. Otherwise it returns the cached folded status
     * rather than asking the core.
     */
    public ERegistrationStatus getRegistrationStatus() {
        if (getLcIfManagerNotDestroyedOrNull() == null) {
            return ERegistrationStatus.None;
        }
        LinphoneProxyConfig[] proxies = getLcIfManagerNotDestroyedOrNull().getProxyConfigList();
        if (proxies == null || proxies.length < 1) {
            return ERegistrationStatus.None;
        }

        return mLastGlobalRegistrationStatus;

    }

    /**
     * Unlike the other overloads, this one does not check for duplicates, so a listener added
     * twice is notified twice.
     */
    public void addListener(IConnectivityListener listener) {
        connectivityListeners.add(listener);
    }

    void connectivityChanged() {
        updateNetworkReachability();
    }

    /**
     * Adding a listener also schedules loginNow. When performLoginNow's conditions hold, this
     * refreshes registrations and leads to a new status delivery.
     */
    public void addListener(IRegistrationChangedListener listener) {
        if (!registrationChangedListeners.contains(listener)) {
            registrationChangedListeners.add(listener);
        }
        loginNow();
    }

    private void updateRegistrationChangedListeners(ERegistrationStatus status) {
        for (IRegistrationChangedListener listener : registrationChangedListeners) {
            listener.registrationChanged(status);
        }
    }

    public void addListener(IAudioOutputChangedListener listener) {
        if (!audioOutputChangedListeners.contains(listener))
            audioOutputChangedListeners.add(listener);
    }


    /**
     * The output is stored before listeners run, so getCurrentAudioOutput already returns the new
     * value inside their callbacks.
     */
    private void updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput output) {
        mCurrentAudioOutput = output;
        for (IAudioOutputChangedListener listener : audioOutputChangedListeners) {
            listener.onAudioOutputChanged(output);
        }
    }

    public void addListener(IAudioDeviceCommandListener listener) {
        if (!audioDeviceCommandListeners.contains(listener))
            audioDeviceCommandListeners.add(listener);
    }

    private void updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand command) {
        for (IAudioDeviceCommandListener listener : audioDeviceCommandListeners) {
            listener.onAudioDeviceCommandChanged(command);
        }
    }

    /**
     * Removes the listener from every list that holds it, so an object that implements several
     * listener interfaces is detached from all of them.
     */
    public void removeListener(IListenerBase listener) {
        if (registrationChangedListeners.contains(listener)) {
            registrationChangedListeners.remove(listener);
        }

        if (connectivityListeners.contains(listener)) {
            connectivityListeners.remove(listener);
        }

        if (audioOutputChangedListeners.contains(listener)) {
            audioOutputChangedListeners.remove(listener);
        }

        if (audioDeviceCommandListeners.contains(listener)) {
            audioDeviceCommandListeners.remove(listener);
        }
    }

    /**
     * Does nothing once the manager is destroyed. resetVideoView's null argument resolves to the
     * more specific AndroidVideoWindowImpl overload, not to this one.
     */
    void setVideoView(Object videoView) {
        if (getLcIfManagerNotDestroyedOrNull() == null) return;
        getLcIfManagerNotDestroyedOrNull().setVideoWindow(videoView);
    }

    public void resetVideoView() {
        setVideoView(null);
    }

    /**
     * Uses getCore, so it throws after destroy instead of returning quietly.
     */
    public void setVideoView(AndroidVideoWindowImpl androidVideoWindowImpl) {
        getCore().setVideoWindow(androidVideoWindowImpl);
    }

    /**
     * A maintained output is restored once and the flag is then cleared. Otherwise Bluetooth wins
     * over a wired headset, which uses the receiver path, and the speaker is the fallback. A null
     * current output takes the receiver path.
     */
    synchronized public void autoRouteAudio(Activity activity) {
        if (mAudioOutputMantained) {
            if (mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.Bluetooth) {
                routeAudioToBluetooth(activity);
            } else if (mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.Speaker) {
                routeAudioToSpeaker(activity);
            } else {
                routeAudioToReceiver(activity);
            }
            mAudioOutputMantained = false;
        } else if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            routeAudioToBluetooth(activity);
        } else if (UCFHeadsetPlugManager.getInstance().isHeadsetPlugged()) {

            routeAudioToReceiver(activity);
        } else {
            routeAudioToSpeaker(activity);
        }
    }

    /**
     * Same priority as the Activity overload, but it ignores the maintained output and leaves the
     * proximity sensor alone.
     */
    synchronized void autoRouteAudio() {
        Log.d("Auto audio routing...");
        if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            routeAudioToBluetooth();
        } else if (UCFHeadsetPlugManager.getInstance().isHeadsetPlugged()) {
            routeAudioToReceiver();
        } else {
            routeAudioToSpeaker();
        }
    }

    /**
     * Turns the proximity sensor on only without a wired headset, so the screen blanks near the
     * ear only for earpiece audio.
     */
    public synchronized void routeAudioToReceiver(Activity activity) {
        if(! UCFHeadsetPlugManager.getInstance().isHeadsetPlugged()){
            UCFProximitySensorHandler.getInstance(activity).activate();
        }else{
            UCFProximitySensorHandler proximityHandler = UCFProximitySensorHandler.getInstance(activity);
            proximityHandler.deactivate();
        }

        routeAudioToReceiver();
    }

    synchronized void routeAudioToReceiver()
    {
        // Outside a ringing or active call, this only turns the speakerphone off for ringback of a
        // pending request. Otherwise it does nothing.
        if (!UCFCallManager.getInstance().isCallRinging() && !UCFCallManager.getInstance().isCallActive()) {
            if (UCFCallManager.getInstance().isCallRequested()) {
                if (mRingerBackPlayer != null) mAudioManager.setSpeakerphoneOn(false);
            }
            return;
        }

        Log.d("Routing audio to receiver...");
        routeAudioToSpeakerHelper(false);
    }


    public void routeAudioToSpeaker(Activity activity) {
        UCFProximitySensorHandler proximityHandler = UCFProximitySensorHandler.getInstance(activity);
        proximityHandler.deactivate();

        routeAudioToSpeaker();
    }


    synchronized void routeAudioToSpeaker()
    {
        // Outside a ringing or active call, this only turns the speakerphone on for ringback of a
        // pending request.
        if (!UCFCallManager.getInstance().isCallRinging() && !UCFCallManager.getInstance().isCallActive()) {
            if (UCFCallManager.getInstance().isCallRequested()) {
                if (mRingerBackPlayer != null) mAudioManager.setSpeakerphoneOn(true);
            }
            return;
        }

        Log.d("Routing audio to speaker...");
        routeAudioToSpeakerHelper(true);
    }

    /**
     * Turns off Bluetooth SCO, switches the core's speaker, and announces Speaker, or else Headset
     * or EarSpeaker depending on whether a wired headset is plugged in.
     */
    private synchronized void routeAudioToSpeakerHelper(boolean speakerOn) {

        if (!UCFCallManager.getInstance().isCallRinging() && !UCFCallManager.getInstance().isCallActive()) {
            if (UCFCallManager.getInstance().isCallRequested()) {
                if (mRingerBackPlayer != null) mAudioManager.setSpeakerphoneOn(speakerOn);
            }
            return;
        }

        Log.d("Routing audio to " + (speakerOn ? "speaker" : "receiver (handset/ear speaker)"));

        UCFBluetoothManager.getInstance().disableBluetoothSCO();

        if (mLc != null) {
            mLc.enableSpeaker(speakerOn);
        }

        if (speakerOn)
            updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput.Speaker);
        else
        if (UCFHeadsetPlugManager.getInstance().isHeadsetPlugged())
            updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput.Headset);
        else
            updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput.EarSpeaker);
    }


    /**
     * Bluetooth routing turns off the proximity sensor, as speaker routing does.
     */
    public synchronized void routeAudioToBluetooth(Activity activity) {
        UCFProximitySensorHandler proximityHandler = UCFProximitySensorHandler.getInstance(activity);
        proximityHandler.deactivate();

        routeAudioToBluetooth();
    }

    synchronized void routeAudioToBluetooth() {

        // Outside a ringing or active call, Bluetooth is routed only for ringback of a pending
        // request, and no output change is announced.
        if (!UCFCallManager.getInstance().isCallRinging() && !UCFCallManager.getInstance().isCallActive()) {
            if (UCFCallManager.getInstance().isCallRequested()) {
                if (mRingerBackPlayer != null) UCFBluetoothManager.getInstance().routeAudioToBluetooth();
            }
            return;
        }

        Log.d("Routing audio to bluetooth...");

        UCFBluetoothManager.getInstance().routeAudioToBluetooth();
        updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput.Bluetooth);
    }

    /**
     * Whenever the state is CONNECTED the first clause is true, so a Bluetooth audio connection
     * while a call is ringing always sends ACCEPT_CALL. The state is recorded in every case.
     */
    void updateBluetoothAudioState(UCFBluetoothManager.EBluetoothAudioState state) {
        if ((mCurrentAudioOutput != IAudioOutputChangedListener.EAudioOutput.Bluetooth || state != UCFBluetoothManager.EBluetoothAudioState.DISCONNECTED) && state == UCFBluetoothManager.EBluetoothAudioState.CONNECTED) {
            Log.i("[UCFManager] Bluetooth connected during incoming call: accept call!");

            if (UCFCallManager.getInstance().isCallRinging())
                updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand.ACCEPT_CALL);
        }

        mCurrentBluetoothAudioState = state;
    }

    /**
     * The proximity sensor is on only when the earpiece is the current output. Any other output,
     * including none yet, turns it off.
     */
    public void updateOnActivityResume(Activity activity){
        if (mCurrentAudioOutput != IAudioOutputChangedListener.EAudioOutput.EarSpeaker) {
            UCFProximitySensorHandler proximityHandler = UCFProximitySensorHandler.getInstance(activity);
            proximityHandler.deactivate();
        }else{
            UCFProximitySensorHandler proximityHandler = UCFProximitySensorHandler.getInstance(activity);
            proximityHandler.activate();
        }

    }

    public void updateOnActivityPaused(Activity activity){
        UCFProximitySensorHandler proximityHandler = UCFProximitySensorHandler.getInstance(activity);
        proximityHandler.deactivate();
    }

    IAudioOutputChangedListener.EAudioOutput getCurrentAudioOutput() {
        return mCurrentAudioOutput;
    }

    /**
     * Makes the next autoRouteAudio(Activity) keep the current output instead of choosing a new
     * one.
     */
    public void mantainAudioOutput() {
        mAudioOutputMantained = true;
    }

    /**
     * True only when the manager and core exist and the presence model has an activity set.
     */
    private boolean isPresenceModelActivitySet() {
        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        return UCFManager.isInstanciated() && (lc != null) && (lc.getPresenceModel() != null) && (lc.getPresenceModel().getActivity() != null);
    }

    /**
     * Sets the presence basic status to Closed on the live core, and does nothing without one.
     */
    private void changeStatusToOffline() {
        LinphoneCore lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (UCFManager.isInstanciated() && lc != null)
            lc.getPresenceModel().setBasicStatus(PresenceBasicStatus.Closed);
    }

    /**
     * Reports not muted when no core exists.
     */
    public boolean isMuted() {
        return getLcIfManagerNotDestroyedOrNull() != null && getLcIfManagerNotDestroyedOrNull().isMicMuted();
    }

    public void setMuted(boolean isMuted) {
        Log.d("[UCFManager] Set muted ", isMuted);
        if (getLcIfManagerNotDestroyedOrNull() == null) return;
        getLcIfManagerNotDestroyedOrNull().muteMic(isMuted);
    }

    void sendDTMF(char number) {
        if (getLcIfManagerNotDestroyedOrNull() == null) return;
        getLcIfManagerNotDestroyedOrNull().sendDtmf(number);
    }

    /**
     * Turns the speakerphone off, sets the voice-call volume to index 1 and then mutes that
     * stream.
     */
    public void setVolumeToZero(){
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
    }


    /**
     * Saves the voice-call volume, raises it to maximum and starts echo calibration, then restores
     * the saved volume after the start call returns. routeAudioToSpeaker only acts during a
     * ringing, active or requested call.
     */
    public void runEchoCanceling(){

        routeAudioToSpeaker();
        int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int maxvol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxvol,0);

        try {
            if(null != mLc) {
                mLc.startEchoCalibration(new LinphoneCoreListenerBase() {
                                             @Override
                                             public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object o) {
                                                 super.ecCalibrationStatus(lc, status, delay_ms, o);
                                             }
                                         }

                );
            }
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol,0);

    }

    /**
     * Limits the core to one simultaneous call when permissions are granted and to zero otherwise.
     */
    public void permissionsUpdate(boolean permissionsGrantend){
        if(getCore() != null)
            getCore().setMaxCalls(permissionsGrantend ? 1 : 0);
    }


    /**
     * Dumps the current logcat buffer, zips it into the app's external files directory and opens a
     * mail chooser with the zip attached. It returns early when external storage is unavailable.
     */
    public void sendLogEMail(Context context){
        String applicationName = context.getString(UCFCustoms.getAppName(context));
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e, "cannot get version name");
        }

        Log.i("Sending logs via email -> App name: "+applicationName,
                " Version: ", version,
                " Device is MAX: ",Compatibility.isDeviceMax());

        File mFile = context.getExternalFilesDir(null);
        if(null == mFile)
            return;

        String path = mFile.getAbsolutePath();
        String filePath= "";

        try {
            long t = System.currentTimeMillis();
            // The -d option makes logcat print the buffered log and exit, so the read loop ends.
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()),
                    2048);
            StringBuilder a = new StringBuilder();

            String line = bufferedReader.readLine();

            while (line != null) {
                a.append(line);
                a.append("\r\n");
                line = bufferedReader.readLine();
            }

            Log.d("[UCFManager] Logcat time ",System.currentTimeMillis() - t);
            Date date = new Date(System.currentTimeMillis());
            DateFormat format = new SimpleDateFormat("yyyyMMddhhmmss");


            // The name joins the app name, version, cloud username and a timestamp. Dots and
            // spaces in the whole string are then replaced by underscores.
            String zipName = applicationName + "_" + version + "_logs_" + UCFCustoms.getInstance().getCloudUsername() + "_" + format.format(date) + ".zip";
            zipName=zipName.replace(".","_");
            zipName=zipName.replace(" ","_");

            String ext = "/";
            filePath = path + ext + zipName;
            if(zipLogs(a, filePath)){

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                Uri fileUri = Uri.fromFile(new File(filePath));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, applicationName + " " + version + " logs");
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                try {
                    context.startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the log text as a single logs.txt entry using the platform default charset. It
     * returns false when any step throws.
     */
    private static boolean zipLogs(StringBuilder a, String filePath) {
        boolean perfect = true;
        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(filePath);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

            zos.putNextEntry(new ZipEntry("logs.txt"));
            zos.write(a.toString().getBytes());

            zos.close();
        }catch (Exception e){
            Log.e("Exception when trying to zip the logs: " + e.getMessage());
            perfect = false;
        }
        return perfect;
    }

}
