/*
 * Routes call audio through a Bluetooth headset over SCO and follows headset and SCO state. init
 * registers this receiver for SCO audio updates, adapter connection changes and vendor headset
 * events, then opens a headset profile proxy whose callback sets mBluetoothHeadset and
 * isBluetoothConnected. onReceive keeps isScoConnected in step with SCO broadcasts, which the
 * retry loops in routeAudioToBluetooth and disableBluetoothSCO poll. It also starts or stops
 * Bluetooth as the adapter connects or disconnects. The context-dependent methods need ensureInit
 * to have found a ready UCFAppService, and destroy tears everything down and clears the singleton.
 */
package it.norbero.callforwarding_sdk;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import it.norbero.callforwarding_sdk.logger.Log;

import java.util.List;

public final class UCFBluetoothManager extends BroadcastReceiver {
    /**
     * Values passed to UCFManager.updateBluetoothAudioState from onReceive, one per SCO broadcast
     * state.
     */
    enum EBluetoothAudioState
    {
        CONNECTED,
        DISCONNECTED,
        CONNECTING
    }
    private static UCFBluetoothManager instance;

    /**
     * Set true only by the profile proxy's connect callback; startBluetooth returns early while it
     * is true.
     */
    private boolean isBluetoothConnected = false;
    /**
     * Volatile because broadcasts write it while the sleep loops, which can run on a thread other
     * than the main one, read it; CONNECTING also sets it true.
     */
    private volatile boolean isScoConnected;

    private BluetoothProfile.ServiceListener mProfileListener;
    private AudioManager mAudioManager;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * Chosen by isBluetoothHeadsetAvailable and read by isUsingBluetoothAudioRoute, so the route
     * check depends on an earlier availability check.
     */
    private BluetoothDevice mBluetoothDevice;

    /**
     * The constructor also assigns instance, so building a manager directly replaces the shared
     * one.
     */
    public static synchronized UCFBluetoothManager getInstance()
    {
        if (null == instance) {
            instance = new UCFBluetoothManager();
        }
        return instance;
    }

    /**
     * If UCFAppService is not ready, mContext stays null and later ensureInit calls try again.
     */
    public UCFBluetoothManager() {
        if (!ensureInit()) {
            Log.w("UCFBluetoothManager tried to init but UCFAppService not ready yet...");

        }
         instance = this;
    }

    public void init() {

        if (!ensureInit()) {
            Log.w("UCFBluetoothManager tried to init bluetooth but UCFAppService not ready yet...");
            return;
        }
        // Each of these three actions is handled in onReceive; the receiver must be registered for
        // isScoConnected to ever change.
        IntentFilter filter = new IntentFilter();
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        mContext.registerReceiver(this, filter);
        Log.d("[UCFBluetoothManager] Bluetooth receiver started");
        startBluetooth();
    }

    private void startBluetooth() {
        Log.d("Starting bluetooth...");
        if (isBluetoothConnected) {
            Log.e("[UCFBluetoothManager] Bluetooth already started");
            return;
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // An existing listener means a proxy may still be open, so it is closed before a new
            // one is requested.
            if (mProfileListener != null) {
                Log.w("[UCFBluetoothManager] Bluetooth headset profile was already opened, let's close it");
                mBluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, mBluetoothHeadset);
            }

            mProfileListener =
                    new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            // The proxy arrives asynchronously, so isBluetoothConnected stays
                            // false until this runs, and a second startBluetooth before then
                            // closes and reopens the proxy.
                            if (profile == BluetoothProfile.HEADSET) {
                                Log.d("[UCFBluetoothManager] Bluetooth headset connected");
                                mBluetoothHeadset = (BluetoothHeadset) proxy;
                                isBluetoothConnected = true;

                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                            if (profile == BluetoothProfile.HEADSET) {
                                mBluetoothHeadset = null;
                                isBluetoothConnected = false;
                                Log.d("[UCFBluetoothManager] Bluetooth headset disconnected");
                                // Losing the headset profile sends audio back to the speaker, but
                                // only if UCFManager exists.
                                if (UCFManager.isInstanciated())
                                    UCFManager.getInstance().routeAudioToSpeaker();
                            }
                        }
                    };

            // A false return means no callback will come, yet mProfileListener stays set, so the
            // next start closes a proxy first.
            if (!mBluetoothAdapter.getProfileProxy(
                    mContext, mProfileListener, BluetoothProfile.HEADSET)) {
                Log.e("[UCFBluetoothManager] Bluetooth getProfileProxy failed !");
            }
        } else {
            Log.w("[UCFBluetoothManager] Bluetooth interface disabled on device");
        }
    }

    /**
     * Returns false only while mContext is still null and UCFAppService is not ready; once the
     * context is stored every later call returns true, and the AudioManager is fetched only once.
     */
    private boolean ensureInit() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mContext == null) {
            if (!UCFAppService.isReady()) {
                return false;
            }

            mContext = UCFAppService.getInstance().getApplicationContext();
        }
        if (mContext != null && mAudioManager == null)
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return true;
    }


    /**
     * Needs an enabled adapter, SCO usable off call and a connected headset, otherwise returns
     * false without changing audio. It blocks the caller for up to 5 retries of 200 ms, about 1 s,
     * while it waits for isScoConnected and the headset audio link.
     */
    boolean routeAudioToBluetooth() {
        ensureInit();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null
                && mBluetoothAdapter.isEnabled()) {
            if ((mAudioManager != null) && (mAudioManager.isBluetoothScoAvailableOffCall())){
                if (isBluetoothHeadsetAvailable()) {
                    if (mAudioManager != null && !mAudioManager.isBluetoothScoOn()) {
                        Log.d("[UCFBluetoothManager] Bluetooth sco off, let's start it");
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mAudioManager.setBluetoothScoOn(true);
                        mAudioManager.startBluetoothSco();
                        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    }

                    // For example, if the SCO broadcast lands during the second sleep, the loop
                    // ends with retry 2 and logs "after 2 retries".
                    boolean isUsingBluetoothAudioRoute = isUsingBluetoothAudioRoute();
                    int retry = 0;
                    while (!isUsingBluetoothAudioRoute && retry < 5) {
                        retry++;
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(null != mAudioManager) {
                            mAudioManager.setMode(AudioManager.MODE_NORMAL);
                            mAudioManager.setBluetoothScoOn(true);
                            mAudioManager.startBluetoothSco();
                            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                        }
                        isUsingBluetoothAudioRoute = isUsingBluetoothAudioRoute();
                    }
                    if (isUsingBluetoothAudioRoute) {
                        if (retry > 0) Log.d("[UCFBluetoothManager] Bluetooth route ok after " + retry + " retries");
                        else Log.d("[UCFBluetoothManager] Bluetooth route ok");
                    } else {
                        Log.d("[UCFBluetoothManager] Bluetooth still not ok...");
                    }
                    return isUsingBluetoothAudioRoute;
                }
            }
        }
        return false;
    }

    /**
     * True only with BLUETOOTH_CONNECT granted, a headset proxy, audio connected for the device
     * last picked by isBluetoothHeadsetAvailable, and isScoConnected set.
     */
    public boolean isUsingBluetoothAudioRoute() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return ( (mBluetoothHeadset != null) &&
                 (mBluetoothHeadset.isAudioConnected(mBluetoothDevice)) &&
                 (isScoConnected));
    }

    /**
     * Resets mBluetoothDevice and takes the first device in STATE_CONNECTED. It returns false
     * before the proxy has connected, and also when the permission is missing, in which case the
     * earlier device is kept.
     */
    public synchronized boolean isBluetoothHeadsetAvailable() {
        Log.d("[UCFBluetoothManager] Calling isBluetoothHeadsetAvailable...");
        ensureInit();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null
                && mBluetoothAdapter.isEnabled()
                && mAudioManager != null
                && mAudioManager.isBluetoothScoAvailableOffCall()) {
            boolean headsetAvailable = false;
            if (mBluetoothHeadset != null) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                    return false;
                }
                List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
                Log.d("[UCFBluetoothManager] Bluetooth devices ",list);
                mBluetoothDevice = null;
                for (BluetoothDevice device : list) {
                    if (mBluetoothHeadset.getConnectionState(device)
                            == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothDevice = device;
                        headsetAvailable = true;
                        break;
                    }
                }
            }
            Log.d(headsetAvailable
                    ? "Headset found, bluetooth audio route available"
                    : "No headset found, bluetooth audio route unavailable");
            return headsetAvailable;
        }
        return false;
    }

    public void disableBluetoothSCO() {
        Log.d("[UCFBluetoothManager] Disabling bluetooth sco... ");
        // When AudioManager already reports SCO off, nothing is done and isScoConnected is not
        // waited on.
        if (mAudioManager != null && mAudioManager.isBluetoothScoOn()) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.stopBluetoothSco();
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);


            // Retry for up to 2s while SCO is still connected; on the main thread the SCO
            // broadcast cannot arrive while waiting, so no retry is made there.
            int nbTry = 0;
            while (isScoConnected && nbTry < 10 && Looper.myLooper() != Looper.getMainLooper()) {
                nbTry++;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.stopBluetoothSco();
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            Log.w("[UCFBluetoothManager] Bluetooth sco disconnected!");
        }
    }


     /**
      * The flag is cleared first so a later startBluetooth is not skipped. The proxy is closed
      * only when both listener and headset exist. Afterwards audio goes to the receiver if a wired
      * headset is plugged in, else to the speaker.
      */
     private void stopBluetooth() {
            Log.w("[UCFBluetoothManager] Stopping bluetooth...");
            isBluetoothConnected = false;
            disableBluetoothSCO();
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && mProfileListener != null && mBluetoothHeadset != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                mProfileListener = null;
            }
            mBluetoothDevice = null;
            Log.w("[UCFBluetoothManager] Bluetooth stopped!");
            if(UCFManager.isInstanciated())
            {
                if(UCFHeadsetPlugManager.getInstance().isHeadsetPlugged())
                    UCFManager.getInstance().routeAudioToReceiver();
                else
                    UCFManager.getInstance().routeAudioToSpeaker();
            }
    }



    /**
     * Each step is guarded, and instance is cleared in finally so getInstance builds a fresh
     * manager even if teardown throws; unregisterReceiver throws if the receiver was never
     * registered.
     */
    public void destroy() {
        try {
            stopBluetooth();
            try {
                mContext.unregisterReceiver(this);
                Log.d("[UCFBluetoothManager] Bluetooth receiver stopped");
            }  catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            instance = null;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // Every broadcast, SCO updates included, is dropped until UCFManager exists, so
        // isScoConnected can lag behind the real state.
        if (!UCFManager.isInstanciated()) return;
        String action = intent.getAction();

        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            // A missing extra counts as disconnected.
            int state =
                    intent.getIntExtra(
                            AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                Log.d("[UCFBluetoothManager] Bluetooth sco state => connected");
                if(UCFManager.isInstanciated()) UCFManager.getInstance().updateBluetoothAudioState(EBluetoothAudioState.CONNECTED);
                isScoConnected = true;

            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                Log.d("[UCFBluetoothManager] Bluetooth sco state => disconnected");
                if(UCFManager.isInstanciated()) UCFManager.getInstance().updateBluetoothAudioState(EBluetoothAudioState.DISCONNECTED);
                isScoConnected = false;
            } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                Log.d("[UCFBluetoothManager] Bluetooth SCO state => connecting");
                if(UCFManager.isInstanciated()) UCFManager.getInstance().updateBluetoothAudioState(EBluetoothAudioState.CONNECTING);
                isScoConnected = true;
            } else {
                Log.d("[UCFBluetoothManager] Bluetooth sco state => " + state );
            }
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A disconnect stops Bluetooth fully; a connect reopens the proxy and schedules the
            // Bluetooth alarm.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
            if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                Log.d("[UCFBluetoothManager] Bluetooth state => disconnected");
                stopBluetooth();
            } else if (state == BluetoothAdapter.STATE_CONNECTED) {
                Log.d("[UCFBluetoothManager] Bluetooth state => connected");
                startBluetooth();
                createAlarm();
            } else {
                Log.d("[UCFBluetoothManager] Bluetooth state => " + state);
            }
        } else if (intent.getAction().equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) {
            String command = intent.getExtras().getString(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
            Object[] args = (Object[]) intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
            // Vendor events are only logged: no args gives a bare log, and BUTTON with at least
            // three args also logs the second and third.
            if(args == null) return;
            if (args.length <= 0) {
                Log.d("[UCFBluetoothManager] Event: " + command + ", no args");
                return;
            }
            String firstArg = args[0].toString();
            if (firstArg.equals("BUTTON") && args.length >= 3) {
                Log.d("[UCFBluetoothManager] Event: " + command + " : " + firstArg + ", id = " + args[1].toString() + " (" + args[2].toString() + ")");
                return;
            }
            Log.d("[UCFBluetoothManager] Event: " + command + " : " + firstArg);
        }
    }

    /**
     * Schedules a single wake-up broadcast to BluetoothAlarmReceiver about 100 ms later on the
     * elapsed-realtime clock. Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
     * a new call replaces an alarm still pending.
     */
    void createAlarm(){
        long ALARM_DELAY_IN_MILLISECONDS = 100;
        long delayInMilliseconds = (ALARM_DELAY_IN_MILLISECONDS);
        long timeInMilliseconds = SystemClock.elapsedRealtime() + delayInMilliseconds;

        AlarmManager service = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, BluetoothAlarmReceiver.class);
        intent.setAction("bluetoothalarm");
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setAndAllowWhileIdle exists from API 23 and lets the alarm fire while the device is
        // idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            service.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeInMilliseconds, pending);
        } else {
            service.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeInMilliseconds, pending);
        }
    }
}
