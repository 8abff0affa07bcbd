/*
 * Runs whole call scenarios between the app and an IntercomDevice over the local CloudServer and
 * SipNetwork. Each test adds a device through intercom or ipercom, starts it, logs in through
 * AppHost.loginAs, then rings or calls and checks both sides: the screens the app opened and the
 * DeviceCall the device recorded. setUp lowers the SDK level and adds the account; tearDown stops
 * the device and the host and restores the level, so nothing leaks into the next test. Screens are
 * pulled from the application's queue of started activities by opened and incomingCallScreen, and
 * every wait for the other side goes through runUntil.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import standin.device.Alarm;
import standin.device.Contact;
import standin.device.DeviceCall;
import standin.device.DeviceChannel;
import standin.device.IntercomDevice;

/**
 * Calls between a logged-in user and an intercom, from the program's start: the intercom rings,
 * the call screens, calling the intercom's contacts, the camera view, and what phone calls and
 * audio devices do to a call. The user's services come from the cloud, which lists them on SDK
 * levels below 26 only, so these tests run at SDK 25 (where IncomingCall opens directly) except
 * the full-screen notification of Android 10+, rung on the user's personal SIP id at SDK 35.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "Secret123";
    /**
     * UID and MAC are written both into the cloud and into the IntercomDevice, so both sides name
     * the same device.
     */
    private static final String UID = "URM0001";
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * JUnit creates one instance per test method, so each test gets a new host with its own
     * started CloudServer.
     */
    private final AppHost host = new AppHost().withCloud();
    /**
     * The SDK level in force before setUp, given back to sdkLevel in tearDown.
     */
    private int sdk;
    /**
     * Set by intercom or ipercom, or directly in the Android 10 test; stays null when a test made
     * none, which tearDown checks.
     */
    private IntercomDevice device;

    @Before
    public void setUp() {
        // Level 25 is set before any login so the cloud lists the user's services.
        sdk = host.sdkLevel(25);
        host.cloud.addAccount(EMAIL, PASSWORD, "Ann", "Rossi");
    }

    @After
    public void tearDown() {
        if (device != null)
            device.stop();
        host.stop();
        host.sdkLevel(sdk);
    }

    /** The user previews the camera, answers, opens the door, hangs up, declines the next ring. */
    @Test
    public void theUserAnswersTheIntercomOpensTheDoorHangsUpAndDeclinesTheNextRing() {
        intercom("1760/31").start();
        host.loginAs(EMAIL, PASSWORD);

        // Ringing channel 1 of the service's device shows the service name "Home", while the
        // Android 10 test, ringing the personal SIP id, shows the caller's own name "Entrance".
        DeviceCall call = device.ring(1, "Entrance");
        Activity incoming = incomingCallScreen();
        assertEquals("Home", text(incoming, R.id.callerName)); // the service's name
        // Previewing the camera before answering must show the video surface while the call is
        // still ringing.
        incoming.findViewById(R.id.viewCamera).performClick();
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.videoSurface).getVisibility());
        // The accept control takes a drag, not a click, so slide moves its handle across.
        slide(incoming.findViewById(R.id.accept));
        Activity inCall = opened(InCall.class);
        // InCall may start before the answer reaches the device, so the answer is awaited on the
        // device's side.
        host.runUntil(call::isAnswered, 5000);
        assertEquals("Home", text(inCall, R.id.callerName));

        inCall.findViewById(R.id.door).performClick();
        assertEquals(1, device.getDoorOpenings());
        assertEquals(inCall.getString(R.string.incall_open_door_command_sent), ShadowToast.getTextOfLatestToast());
        inCall.findViewById(R.id.hangUp).performClick();
        // The screen finishes at once on the click, before the device has seen the call end, which
        // is awaited next.
        assertTrue(inCall.isFinishing());
        host.runUntil(call::isEnded, 5000);
        // A hang-up from the app ends the call with "Bye"; a declined ring ends with "Busy Here"
        // and is never answered.
        assertEquals("Bye", call.getEndReason());

        DeviceCall second = device.ring(1, "Entrance");
        incoming = incomingCallScreen();
        slide(incoming.findViewById(R.id.reject));
        assertTrue(incoming.isFinishing());
        host.runUntil(second::isEnded, 5000);
        assertEquals("Busy Here", second.getEndReason());
        assertFalse(second.isAnswered());
    }

    /** Gate, mute and the quality icon during a call; the intercom's hang-up closes the call screen. */
    @Test
    public void inTheCallTheGateMuteAndQualityWorkAndTheIntercomCanEndTheCall() {
        intercom("1760/31").start();
        host.loginAs(EMAIL, PASSWORD);
        DeviceCall call = device.ring(1, "Entrance");
        Activity inCall = answer(incomingCallScreen(), call);

        inCall.findViewById(R.id.gate).performClick();
        assertEquals(1, device.getGateOpenings());
        // The gate must not also count as a door opening.
        assertEquals(0, device.getDoorOpenings());
        inCall.findViewById(R.id.mute).performClick();
        // Mute must show both on the button and in the SDK.
        assertTrue(inCall.findViewById(R.id.mute).isSelected() && UCFManager.getInstance().isMuted());
        ImageButton quality = inCall.findViewById(R.id.quality);
        // The icon is judged by the resource its drawable was created from; the wait allows up to
        // 3 s for it to become call_quality_high.
        host.runUntil(() -> shadowOf(quality.getDrawable()).getCreatedFromResId() == R.drawable.call_quality_high, 3000);

        call.hangUp();
        // A hang-up from the device side must close the call screen by itself.
        host.runUntil(inCall::isFinishing, 5000);
    }

    /** On Android 10+ the ring is a full-screen notification whose tap opens the call screen. */
    @Test
    public void onAndroid10TheRingIsAFullScreenNotificationThatOpensTheCallScreen() {
        // The returned level is dropped, so tearDown still restores the level saved in setUp.
        host.sdkLevel(35);
        Activity main = host.loginAs(EMAIL, PASSWORD);
        // a door panel set to call the user's personal SIP id
        UCFSipCredentials personal = UCFManager.getInstance().getCurrentPersonalSipCredentials();
        // The channel's own account is door01/pw01, and the user's personal SIP credentials take
        // the places cloudIntercom fills with the cloud channel id and credentials, so the device
        // calls the personal id.
        device = new IntercomDevice("1760/31", UID, MAC, "Entrance", "1.0.0", AppHost.SIP_SERVER)
                .channel(new DeviceChannel(1, "door01", "pw01", personal.getUsername(), personal.getPassword()));
        device.start();
        new Instrumentation().callActivityOnPause(main); // the user locked the phone
        // With Main paused and the keyguard locked, the ring is expected as a full-screen
        // notification rather than a started screen.
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        DeviceCall call = device.ring(1, "Entrance");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] ringing = new Notification[1];
        host.runUntil(() -> (ringing[0] = callNotification(notifications)) != null, 5000);
        assertEquals(host.app.getString(R.string.cf_incomingcall_received) + " Entrance",
                ringing[0].extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ringing[0].fullScreenIntent != null);

        // The notification's PendingIntent is not fired; the Intent it saved is built directly, as
        // the system would launch it.
        Activity incoming = host.show(shadowOf(ringing[0].fullScreenIntent).getSavedIntent());
        assertEquals("Entrance", text(incoming, R.id.callerName)); // the caller's own name
        slide(incoming.findViewById(R.id.accept));
        host.runUntil(call::isAnswered, 5000);
        // Answering must also take away the ringing notification, found by its full-screen intent.
        host.runUntil(() -> callNotification(notifications) == null, 5000);
    }

    /** With incoming calls off, or Wi-Fi only on mobile data, the app refuses the ring. */
    @Test
    public void incomingCallsOffOrWifiOnlyWithoutWifiRefuseTheRing() {
        intercom("1760/31").start();
        Activity main = host.loginAs(EMAIL, PASSWORD);
        AppHost.tap(main, R.id.settings);
        // Each screen opens the next at once, so startedBy with its single idle is enough to
        // follow Main, settings and configuration.
        Activity settings = host.startedBy(main);
        settings.findViewById(R.id.app_configuration).performClick();
        Activity configuration = host.startedBy(settings);

        // The first click turns incoming calls off; the next one turns them on again, so the Wi-Fi
        // only case is checked on its own.
        configuration.findViewById(R.id.switch_off).performClick();
        assertRingRefused();

        configuration.findViewById(R.id.switch_off).performClick();
        configuration.findViewById(R.id.switch_wifionly).performClick(); // the phone is on mobile data
        assertRingRefused();
    }

    /**
     * The intercom's contacts under its service, found by search; calling one sends
     * call_device_req, the intercom calls back and the app answers by itself; door commands are
     * refused in an intercom call.
     */
    @Test
    public void callingAnIntercomContactTheIntercomCallsBackAndTheAppAnswersByItself() {
        ipercom().start();
        Activity main = host.loginAs(EMAIL, PASSWORD);
        // The intercom entry shows only once the services are loaded, so the tap waits for it.
        host.runUntil(() -> main.findViewById(R.id.intercom).getVisibility() == View.VISIBLE, 10000);
        AppHost.tap(main, R.id.intercom);
        Activity intercoms = host.startedBy(main);
        host.runUntil(() -> AppHost.visibleTexts(intercoms).contains("Porter"), 15000);
        // The visible texts are compared in exact order; the Gate contact, a calling_station, is
        // absent from this list.
        assertEquals(Arrays.asList("Smartphones", "My account", "Home", "Home", "Caretaker", "Porter"),
                AppHost.visibleTexts(intercoms));

        intercoms.findViewById(R.id.img_search).performClick();
        ((TextView) intercoms.findViewById(R.id.search_edit)).setText("port");
        // The search field is a TextView, so the typed "port" comes first, then the matching
        // service and contact.
        host.runUntil(() -> AppHost.visibleTexts(intercoms).equals(Arrays.asList("port", "Home", "Porter")), 5000);
        // Row 1 follows the Home row and is taken as Porter, which the caller name asserted below
        // confirms.
        row(intercoms, 1).performClick();
        Activity inCall = host.startedBy(intercoms);
        assertEquals(InCall.class, inCall.getClass());
        // The app does not dial the contact: the device calls back after call_device_req and the
        // app answers on its own, so the test only waits for the device's call to be answered.
        host.runUntil(() -> device.getLastCall() != null && device.getLastCall().isAnswered(), 10000);
        DeviceCall call = device.getLastCall();
        assertEquals(DeviceCall.Kind.CALL_BACK, call.getKind());
        // 0103 is the topological code ipercom gives Porter.
        assertEquals("0103", call.getTopologicalCode());
        // display_name comes from the first and last name the account got in setUp.
        assertEquals("Ann Rossi", device.getMessagesReceived("call_device_req").get(0).get("display_name").getAsString());
        assertEquals("Porter", text(inCall, R.id.callerName));

        inCall.findViewById(R.id.door).performClick();
        assertEquals(inCall.getString(R.string.incall_command_not_valid), ShadowToast.getTextOfLatestToast());
        // No DTMF reached the device: the door command is refused by the app itself.
        assertEquals("", call.getDtmf());
        inCall.findViewById(R.id.hangUp).performClick();
        host.runUntil(call::isEnded, 5000);
    }

    /** An emergency contact of a 1760/1x intercom is called with the JSON subject header. */
    @Test
    public void anEmergencyContactOfA1760_1xIntercomIsCalledWithTheJsonSubject() {
        intercom("1760/16").contact(new Contact("Caretaker", "emergency_call", "0102", null)).start();
        // The pushed alarm gives the alarm log a row whose call targets the emergency_call contact
        // 0102.
        device.pushAlarm(1, new Alarm("panic_alarm", "active").sender("Caretaker")
                .callType("emergency_call").topologicalCode("0102"));
        Activity main = host.loginAs(EMAIL, PASSWORD);
        host.runUntil(() -> main.findViewById(R.id.alarmlog).getVisibility() == View.VISIBLE, 10000);
        AppHost.tap(main, R.id.alarmlog);
        Activity alarms = host.startedBy(main);
        row(alarms, 1).performClick();
        Activity inCall = host.startedBy(alarms);
        assertEquals(InCall.class, inCall.getClass());

        host.runUntil(() -> device.getLastCall() != null && device.getLastCall().isAnswered(), 10000);
        DeviceCall call = device.getLastCall();
        assertEquals(DeviceCall.Kind.SUBJECT, call.getKind());
        // The subject is compared as an exact string, so key order and the empty from code both
        // matter.
        assertEquals("{\"type\":\"emergency\",\"from\":{\"code\":\"\",\"type\":\"mobile\"},"
                + "\"to\":{\"code\":\"0102\",\"type\":\"doorphone\"}}", call.getHeader("subject"));
        assertEquals(host.cloud.channelId(UID, 1), call.getFrom().replaceAll(".*sip:|@.*", ""));
    }

    /** The camera view of a door panel, the next camera, open audio, door and gate. */
    @Test
    public void theCameraViewShowsTheDoorCameraSwitchesCameraAndOpensAudio() {
        intercom("1760/31").contact(new Contact("Gate", "calling_station", "0001", null))
                .contact(new Contact("Garden", "calling_station", "0002", null)).start();
        Activity main = host.loginAs(EMAIL, PASSWORD);
        host.runUntil(() -> main.findViewById(R.id.cctv).getVisibility() == View.VISIBLE, 10000);
        AppHost.tap(main, R.id.cctv);
        Activity cameras = host.startedBy(main);
        // Only the service "Home" is listed, not its calling stations.
        assertEquals(Arrays.asList("Home"), AppHost.visibleTexts(cameras));
        row(cameras, 0).performClick();
        Activity view = host.startedBy(cameras);
        assertEquals(AutoInsertion.class, view.getClass());
        host.runUntil(() -> device.getLastCall() != null && device.getLastCall().isAnswered(), 10000);
        DeviceCall call = device.getLastCall();
        assertEquals(DeviceCall.Kind.AUTO_INSERTION, call.getKind());
        // A camera view is a call the device marks as auto insertion, with video offered.
        assertEquals("true", call.getHeader("auto_insertion"));
        assertTrue(call.isVideoOffered());

        view.findViewById(R.id.nextcam).performClick();
        // One click moves the device from camera 0 to camera 1.
        assertEquals(1, device.getCurrentCamera());
        // The open audio toggle appears only once the view is running, hence the wait.
        host.runUntil(() -> view.findViewById(R.id.openaudio_toggle).getVisibility() == View.VISIBLE, 5000);
        view.findViewById(R.id.openaudio_toggle).performClick();
        assertTrue(call.isAudioOpened());
        // Opening audio swaps the controls: mute appears and the next camera button goes.
        assertEquals(View.VISIBLE, view.findViewById(R.id.mute).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.nextcam).getVisibility());
        view.findViewById(R.id.door).performClick();
        view.findViewById(R.id.gate).performClick();
        // The device sees the door and gate commands as one DTMF string, in click order.
        assertEquals("3412", call.getDtmf());
        view.findViewById(R.id.hangUp).performClick();
        host.runUntil(call::isEnded, 5000);
    }

    /**
     * Answering a phone call ends the intercom call; a phone call answered while the
     * intercom rings declines it, and the intercom is refused while the phone call lasts.
     */
    @Test
    public void aPhoneCallEndsTheIntercomCallAndRefusesItsRingsWhileItLasts() {
        intercom("1760/31").start();
        host.loginAs(EMAIL, PASSWORD);
        DeviceCall call = device.ring(1, "Entrance");
        Activity inCall = answer(incomingCallScreen(), call);

        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // A phone that is only ringing leaves the intercom call up; going off hook ends it.
        assertFalse(call.isEnded());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        host.runUntil(call::isEnded, 5000);
        assertEquals("Bye", call.getEndReason());
        host.runUntil(inCall::isFinishing, 5000);
        // Back to idle, so the phone call is over before the next ring.
        phone(TelephonyManager.EXTRA_STATE_IDLE);

        DeviceCall ringing = device.ring(1, "Entrance");
        Activity incoming = incomingCallScreen();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        host.runUntil(ringing::isEnded, 5000);
        // Answering a phone call while the intercom rings declines the ring with "Busy Here".
        assertEquals("Busy Here", ringing.getEndReason());
        host.runUntil(incoming::isFinishing, 5000);

        // No idle state has been sent yet, so the phone call still lasts and this ring must be
        // refused too.
        assertRingRefused();
        phone(TelephonyManager.EXTRA_STATE_IDLE);
    }

    /**
     * The Bluetooth headset's audio link answers the ring and takes the call audio; a wired
     * headset takes it from there and gives it back; on the receiver the proximity sensor turns
     * the screen off until the call ends.
     */
    @Test
    public void headsetsMoveTheCallAudioAndTheReceiverUsesTheProximitySensor() {
        // One connected headset on an enabled adapter, with SCO available off call, is set up
        // before login and before the ring.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        intercom("1760/31").start();
        host.loginAs(EMAIL, PASSWORD);

        DeviceCall call = device.ring(1, "Entrance");
        incomingCallScreen();
        // The SCO state CONNECTED broadcast, sent while ringing, is what answers the call; nothing
        // is clicked.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        Activity inCall = opened(InCall.class);
        host.runUntil(call::isAnswered, 5000);
        View speaker = inCall.findViewById(R.id.speaker_toggle);
        View bluetooth = inCall.findViewById(R.id.bluetooth_toggle);
        assertTrue(bluetooth.isSelected() && !speaker.isSelected() && audio.isBluetoothScoOn());

        // state 1 is a wired headset plugged in: it takes the audio from Bluetooth and the
        // speaker; state 0 unplugs it and the audio goes back to Bluetooth.
        headsetPlug(1);
        assertFalse(bluetooth.isSelected() || speaker.isSelected() || audio.isBluetoothScoOn());
        headsetPlug(0);
        assertTrue(bluetooth.isSelected() && audio.isBluetoothScoOn());

        bluetooth.performClick(); // off: the receiver
        host.runUntil(() -> !audio.isBluetoothScoOn(), 5000);
        // The latest wake lock is taken as the proximity lock, confirmed by its tag, InCall's
        // class name, and must be released when the call ends.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());
        assertEquals(InCall.class.getName(), shadowOf(proximity).getTag());
        call.hangUp();
        host.runUntil(inCall::isFinishing, 5000);
        assertFalse(proximity.isHeld());
    }

    /** The intercom rings; the app refuses the call without showing a call screen. */
    private void assertRingRefused() {
        // The idle records every pending start, then the loop empties the queue, so the final
        // check sees only what the refused ring started.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(host.app).getNextStartedActivity() != null) ; // the screens opened so far
        DeviceCall call = device.ring(1, "Entrance");
        host.runUntil(call::isEnded, 5000);
        assertEquals("Busy Here", call.getEndReason());
        shadowOf(Looper.getMainLooper()).idle();
        // null means the refused ring started no screen at all.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    /** The call screen that the ring opens, once the app has taken the call in. */
    private Activity incomingCallScreen() {
        // The caller name turns non-empty once the SDK has taken the ring in; opened then finds
        // IncomingCall in the queue.
        host.runUntil(() -> !UCFCallManager.getInstance().getRingingCallerName().isEmpty(), 5000);
        return opened(IncomingCall.class);
    }

    /**
     * The screen of this class that the app has opened by now (the last one, when the service and
     * the screen in front both opened it), shown; the other openings are passed over.
     */
    private Activity opened(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        host.runUntil(() -> {
            // Each round empties the whole queue and keeps the last match, so when the service and
            // the front screen both started the screen only one is built; other screens are
            // dropped from the queue.
            for (Intent next; (next = shadowOf(host.app).getNextStartedActivity()) != null; )
                if (next.getComponent().getClassName().equals(screen.getName()))
                    found[0] = next;
            return found[0] != null;
        }, 5000);
        return host.show(found[0]);
    }

    private Activity answer(Activity incoming, DeviceCall call) {
        // The same steps as the first test: slide accept, find InCall, wait until the device sees
        // the answer.
        slide(incoming.findViewById(R.id.accept));
        Activity inCall = opened(InCall.class);
        host.runUntil(call::isAnswered, 5000);
        return inCall;
    }

    /** The 2Voice intercom "Entrance" whose channel 1 is the user's service "Home". */
    private IntercomDevice intercom(String model) {
        // Also kept in the field, so tearDown stops the device.
        device = host.cloudIntercom(EMAIL, UID, model, MAC);
        return device;
    }

    /**
     * A 1060 gateway: the cloud names its control account, which tells the app the channel's own
     * account; it lists two intercoms and a camera.
     */
    private IntercomDevice ipercom() {
        host.cloud.addDevice(UID, "1060", MAC, "Working", 1);
        host.cloud.createDeviceSipAccounts(UID);
        host.cloud.masterService(EMAIL, UID, 1, "Home");
        String[] control = host.cloud.deviceSipAccount(UID, -1);
        // Unlike intercom, channel 1 gets the account asked for with 1, and the -1 account becomes
        // the channel's control account.
        String[] channel = host.cloud.deviceSipAccount(UID, 1);
        device = new IntercomDevice("1060", UID, MAC, "Entrance", "1.0.0", AppHost.SIP_SERVER)
                .channel(new DeviceChannel(1, channel[0], channel[1], host.cloud.channelId(UID, 1),
                        host.cloud.channelCredentials(UID, 1)).control(control[0], control[1]))
                .contact(new Contact("Caretaker", "intercom", "0102", null))
                .contact(new Contact("Porter", "intercom", "0103", null))
                .contact(new Contact("Gate", "calling_station", "0001", null));
        return device;
    }

    private static Notification callNotification(NotificationManager notifications) {
        // The first active notification with a full-screen intent is the call notification; null
        // when none, which is how the end of ringing is seen.
        for (StatusBarNotification shown : shadowOf(notifications).getActiveNotifications())
            if (shown.getNotification().fullScreenIntent != null)
                return shown.getNotification();
        return null;
    }

    /** The phone's call state changes, as Android broadcasts it. */
    private void phone(String state) {
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+390000000"));
        // The idle runs the app's receivers for the broadcast before the test's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void headsetPlug(int state) {
        // state is the extra of the headset plug broadcast: 1 plugged, 0 unplugged.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A person drags the slider's handle across it, from its start side to the other. */
    private static void slide(View slider) {
        // The slider must be laid out: with a width or height of 0, createBitmap below throws.
        int w = slider.getWidth();
        int h = slider.getHeight();
        // Accept drags from x 1 to the right, any other slider from w - 1 to the left: with w 200,
        // accept goes 1 to 199 and reject 199 to 1, in ten moves of 19.8 px, 10 ms apart, at y h -
        // 1.
        float from = slider.getId() == R.id.accept ? 1 : w - 1;
        float to = w - from;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, h - 1, 0));
        for (int i = 1; i <= 10; i++)
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10, h - 1, 0));
        slider.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))); // the next frame
        // The release comes at t + 110, 10 ms after the last move, at the far end.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, h - 1, 0));
    }

    private static View row(Activity list, int position) {
        RecyclerView rows = list.findViewById(R.id.rv_service);
        // The holder exists only for a row already laid out, otherwise this throws
        // NullPointerException; AppHost.answer scrolls first for that reason.
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ly_main);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
