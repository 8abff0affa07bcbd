/*
 * Drives the app against a simulated cloud and a simulated intercom, and checks that alarms,
 * missed calls, pushes and registration changes reach the app's services, notifications and
 * screens. Each test builds the home intercom through homeIntercom and logs in through the host.
 * It then polls with runUntil until the result shows up, because the device and cloud answer on
 * later loop turns. The fields host, sdk and device are shared by setUp, the tests and tearDown,
 * which stops whatever device a test stored before stopping the host.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.norbero.callforwarding_sdk.UCFFirebaseMessagingService;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import standin.device.Alarm;
import standin.device.Contact;
import standin.device.DeviceChannel;
import standin.device.IntercomDevice;

/**
 * Device messages from the program's start: a logged-in user whose service is a channel of an
 * intercom (a 2Voice cloud device, listed by the cloud on SDK levels below 26 only, so these run
 * at SDK 25).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMessagesTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "Secret123";
    private static final String UID = "URM0001";
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * A day in seconds (86400), matching timestamps built as currentTimeMillis divided by 1000;
     * now minus DAY dates an entry yesterday, so it falls under a second day header.
     */
    private static final long DAY = 24 * 60 * 60;

    /**
     * One host per test instance; withCloud supplies the simulated cloud reached as host.cloud.
     */
    private final AppHost host = new AppHost().withCloud();
    private int sdk;
    private IntercomDevice device;

    @Before
    public void setUp() {
        // The value sdkLevel returns is kept so tearDown can hand it back; the account must exist
        // before any loginAs.
        sdk = host.sdkLevel(25);
        host.cloud.addAccount(EMAIL, PASSWORD, "Ann", "Rossi");
    }

    @After
    public void tearDown() {
        // Stays null when a test never calls homeIntercom, as in the push-token test.
        if (device != null)
            device.stop();
        host.stop();
        host.sdkLevel(sdk);
    }

    /** After registration the device's answers reach the services and show on Main. */
    @Test
    public void theDevicesAlarmsAndMissedCallsShowOnMainAndInTheirNotifications() {
        homeIntercom("1760/31").start();
        Activity main = host.loginAs(EMAIL, PASSWORD);

        // Waits up to 10000 ms for both Main entries to turn visible; the next line then checks
        // that the alarm request reached the device exactly once.
        host.runUntil(() -> main.findViewById(R.id.alarmlog).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.missedcalls).getVisibility() == View.VISIBLE, 10000);
        assertEquals(1, device.getMessagesReceived("get_alarms_req").size());
        // Both notifications are looked up by id; replaying their content intents through
        // host.show proves 42 opens Alarms and 52 opens MissedCalls.
        host.runUntil(() -> notification(42) != null && notification(52) != null, 5000);
        Activity alarms = host.show(shadowOf(notification(42).contentIntent).getSavedIntent());
        assertEquals(Alarms.class, alarms.getClass());
        Activity missedCalls = host.show(shadowOf(notification(52).contentIntent).getSavedIntent());
        assertEquals(MissedCalls.class, missedCalls.getClass());
    }

    /** The alarm log grouped by day; the emergency alarm calls the device back. */
    @Test
    public void theAlarmLogListsTheAlarmsByDayAndAnEmergencyAlarmCallsBack() {
        homeIntercom("1760/31").start();
        Activity main = host.loginAs(EMAIL, PASSWORD);
        host.runUntil(() -> main.findViewById(R.id.alarmlog).getVisibility() == View.VISIBLE, 10000);

        AppHost.tap(main, R.id.alarmlog);
        Activity alarms = host.startedBy(main);
        List<String> texts = AppHost.visibleTexts(alarms);
        // a day header, then each alarm: time, sender - service, type
        assertEquals(8, texts.size());
        // With two alarms on two days the eight texts are header, time, sender - service, type,
        // twice: indexes 0 and 4 are headers, 2..3 today's panic alarm and 6..7 yesterday's fire
        // alarm.
        assertEquals(alarms.getString(R.string.cf_today), texts.get(0));
        assertEquals(Arrays.asList("Caretaker - Home", "Panic"), texts.subList(2, 4));
        assertNotEquals(texts.get(0), texts.get(4));
        assertEquals(Arrays.asList("Garage - Home", "Fire"), texts.subList(6, 8));
        // Adapter position 0 is the today header, so position 1 is the panic alarm with call type
        // emergency_call and code 0102; the device must see an answered call to that code.
        row(alarms, 1).performClick();
        Activity inCall = host.startedBy(alarms);
        assertEquals(InCall.class, inCall.getClass());
        host.runUntil(() -> device.getLastCall() != null && device.getLastCall().isAnswered(), 10000);
        assertEquals("0102", device.getLastCall().getTopologicalCode());
    }

    /**
     * The missed calls by day; the newest one's snapshot is the cached one, an older one's is
     * asked of the device, after the app's warning when the device reported itself unregistered.
     */
    @Test
    public void missedCallsShowTheCachedSnapshotOrFetchTheirSnapshotFromTheDevice() {
        homeIntercom("1760/31").start();
        Activity main = host.loginAs(EMAIL, PASSWORD);
        host.runUntil(() -> main.findViewById(R.id.missedcalls).getVisibility() == View.VISIBLE, 10000);

        AppHost.tap(main, R.id.missedcalls);
        Activity missedCalls = host.startedBy(main);
        List<String> texts = AppHost.visibleTexts(missedCalls);
        // a day header, then each call: time, service, caller
        assertEquals(missedCalls.getString(R.string.cf_today), texts.get(0));
        // Same layout as the alarm log: adapter position 1 is today's Door call and position 3
        // yesterday's Gate call.
        assertEquals(Arrays.asList("Home", "From: Door"), texts.subList(2, 4));
        assertNotEquals(texts.get(0), texts.get(4));
        assertEquals(Arrays.asList("Home", "From: Gate"), texts.subList(6, 8));
        row(missedCalls, 1).performClick();
        Activity newest = host.startedBy(missedCalls);
        assertEquals(MissedCall.class, newest.getClass());
        assertEquals(16, snapshot(newest).getWidth());
        // The newest call's 16-pixel-wide image must show without any get_missed_call_image_req
        // reaching the device.
        assertTrue(device.getMessagesReceived("get_missed_call_image_req").isEmpty());

        // State (1, 0, null) on channel 1 is the device reporting itself unregistered;
        // notification 44 is awaited so the app has taken it in before the older call is opened.
        device.pushServiceState(1, 0, null);
        host.runUntil(() -> notification(44) != null, 5000);
        row(missedCalls, 3).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(missedCalls.getString(R.string.dlg_the_device_may_not_be_reachable),
                shadowOf(warning).getMessage().toString());
        // No leaves the list as a list: the next missed call only adds its row
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Hall is pushed while the list is open; afterwards the rows are today header, Hall, Door,
        // yesterday header, Gate, so Gate moves from position 3 to 4.
        device.pushMissedCall(1, "Hall", "calling_station");
        host.runUntil(() -> AppHost.visibleTexts(missedCalls).contains("From: Hall"), 10000);
        // The No answer must start no screen, even after the list refreshed.
        assertNull(shadowOf(missedCalls).peekNextStartedActivity());
        row(missedCalls, 4).performClick();
        warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes proceeds despite the warning; the snapshot needs a device round trip, hence the wait
        // for a started activity.
        host.runUntil(() -> shadowOf(missedCalls).peekNextStartedActivity() != null, 10000);
        Activity older = host.startedBy(missedCalls);
        assertEquals(16, snapshot(older).getWidth());
        // The image request must carry the timestamp of channel 1's first stored missed call, Gate
        // at now minus DAY, proving the picture was fetched for the tapped row.
        assertEquals(device.getMissedCalls(1).get(0).getTs(),
                device.getMessagesReceived("get_missed_call_image_req").get(0).get("missed_call_ts").getAsLong());
    }

    /**
     * A new push token reaches the cloud; a cloud push refreshes the services and its
     * notification opens Main's dialog; any other push wakes the service put to sleep.
     */
    @Test
    public void aPushTokenReachesTheCloudACloudPushRefreshesTheServicesAndAPushWakesTheService() {
        Activity main = host.loginAs(EMAIL, PASSWORD);
        // Built directly with Robolectric so onNewToken and onMessageReceived can be called by
        // hand.
        UCFFirebaseMessagingService push = Robolectric.buildService(UCFFirebaseMessagingService.class).create().get();

        push.onNewToken("token-1");
        // Besides the token reaching the cloud, waits for the cloud manager to stop being busy
        // before the next cloud change.
        host.runUntil(() -> host.cloud.pushRegistrationIds(EMAIL).contains("token-1")
                && !UCFCloudManager.getInstance(host.app).isBusy(), 10000);

        // The second device, its SIP accounts and the master service exist on the cloud before the
        // push announces them.
        host.cloud.addDevice("URM0002", "1760/31", "AA:BB:CC:DD:EE:02", "Working", 1);
        host.cloud.createDeviceSipAccounts("URM0002");
        host.cloud.masterService(EMAIL, "URM0002", 1, "Office");
        // Data-only push naming the cloud source, the set_master_user action, the account id and
        // channel 1 of URM0002 named Office.
        Map<String, String> data = new HashMap<>();
        data.put("source", "norbero_cloud");
        data.put("action", "set_master_user");
        data.put("user_id", host.cloud.accountId(EMAIL));
        data.put("device_model", "1760/31");
        data.put("device_uid", "URM0002");
        data.put("channel_number", "1");
        data.put("channel_relation_name", "Office");
        data.put("sharing_permissions", "true");
        push.onMessageReceived(new RemoteMessage(data));
        // The new service is looked up by the cloud's channel id for URM0002 channel 1; it exists
        // only after the app refreshed its services.
        host.runUntil(() -> UCFServiceManager.getInstance().getServiceById(host.cloud.channelId("URM0002", 1)) != null, 10000);
        Notification cloudNotification = null;
        // Keeps the last posted notification whose content intent carries the notificationid
        // extra.
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            if (n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().hasExtra("notificationid"))
                cloudNotification = n;
        // Replaying that intent must open Main with the set-master-user dialog naming Office.
        Activity shown = host.show(shadowOf(cloudNotification.contentIntent).getSavedIntent());
        assertEquals(Main.class, shown.getClass());
        assertEquals(shown.getString(R.string.dg_set_master_user_new_app_message, "Office"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Screen off puts the service to sleep, seen as a registration status other than Ok.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() != ERegistrationStatus.Ok, 10000);
        // A push with only a call-id key must bring registration back to Ok.
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("call-id", "1")));
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);
    }

    /**
     * The introduction goes to the personal SIP account, which a device set up with the
     * user's SIP id shares; its answer becomes a service with the device's missed calls. (The
     * personal account is made at the first login, so the device joins after it, and the status
     * tap that refreshes the services registers the accounts again.)
     */
    @Test
    public void aDeviceSharingThePersonalSipIdAnswersTheIntroductionWithItsMissedCalls() {
        homeIntercom("1760/31").start();
        Activity main = host.loginAs(EMAIL, PASSWORD);
        host.runUntil(() -> main.findViewById(R.id.missedcalls).getVisibility() == View.VISIBLE, 10000);
        UCFSipCredentials personal = UCFManager.getInstance().getCurrentPersonalSipCredentials();
        // Channel 1 uses the personal SIP username and password for both credential pairs, so this
        // device shares the SIP id the introduction goes to.
        IntercomDevice villa = new IntercomDevice("1722/80", "URM0002", "AA:BB:CC:DD:EE:02", "Villa", "1.0.0",
                AppHost.SIP_SERVER).channel(new DeviceChannel(1, personal.getUsername(),
                personal.getPassword(), personal.getUsername(), personal.getPassword()));
        villa.start();
        // Garden is queued before the refresh so it comes back in the device's answer to the
        // introduction.
        villa.pushMissedCall(1, "Garden", "calling_station");

        main.findViewById(R.id.status).performClick();
        // 3 missed calls means Home's 2 plus Garden.
        host.runUntil(() -> UCFServiceManager.getInstance().getAllMissedCalls().size() == 3, 15000);
        villa.pushLegacyAlarm(1);
        // The legacy alarm raises the total from Home's 2 alarms to 3.
        host.runUntil(() -> UCFServiceManager.getInstance().getAllAlarms().size() == 3, 10000);
        // Stopped before the lists open, so they are drawn from what the app already stored.
        villa.stop();
        AppHost.tap(main, R.id.missedcalls);
        List<String> texts = AppHost.visibleTexts(host.startedBy(main));
        // In the missed-call list the service name is followed by the caller text, so the text
        // after Villa must be Garden's.
        assertEquals("From: Garden", texts.get(texts.indexOf("Villa") + 1));
        AppHost.tap(main, R.id.alarmlog);
        texts = AppHost.visibleTexts(host.startedBy(main));
        // Index 2, the first row's sender and service text, must read just Villa.
        assertEquals("Villa", texts.get(2));
    }

    /**
     * A device that stays silent is reported unreachable; the alarms its push
     * carried (b64-msg) are shown instead.
     */
    @Test
    public void aSilentDeviceIsReportedUnreachableAndTheAlarmsItsPushCarriedAreShown() {
        // Created but never started, so the device answers nothing.
        homeIntercom("1760/16");
        Activity main = host.loginAs(EMAIL, PASSWORD);
        // A get_alarms_resp for channel 1 of this UID with one active fire alarm stamped now in
        // seconds; it travels Base64-encoded under the b64-msg key.
        String alarms = "{\"type\":\"get_alarms_resp\",\"version\":2,\"id\":1,\"result\":0,\"uid\":\"" + UID
                + "\",\"channel\":1,\"alarms\":[{\"ts\":" + System.currentTimeMillis() / 1000L
                + ",\"sender\":\"Garage\",\"state\":\"active\",\"type\":\"fire_alarm\"}]}";
        Robolectric.buildService(UCFFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage(Collections.singletonMap("b64-msg",
                        java.util.Base64.getEncoder().encodeToString(alarms.getBytes()))));

        // Up to 15000 ms for notification 40; the alarm log must then be visible from the pushed
        // alarm alone.
        host.runUntil(() -> notification(40) != null, 15000);
        host.runUntil(() -> main.findViewById(R.id.alarmlog).getVisibility() == View.VISIBLE, 1000);
        Activity shown = host.show(shadowOf(notification(40).contentIntent).getSavedIntent());
        // The dialog lists the unreachable service as two spaces, a dash and Home, ending in a
        // newline.
        assertEquals(shown.getString(R.string.dg_unreachable_devices_message, "  - Home\n"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The user's service "Home": channel 1 of an intercom of this model, with two alarms and two
     * missed calls (one today, one yesterday, each with a snapshot) and a caretaker to call back.
     */
    private IntercomDevice homeIntercom(String model) {
        // cloudIntercom registers the device for the account under this UID, model and MAC; the
        // contact is the panic alarm's callback target with code 0102.
        device = host.cloudIntercom(EMAIL, UID, model, MAC)
                .contact(new Contact("Caretaker", "emergency_call", "0102", null));
        long now = System.currentTimeMillis() / 1000L;
        // Fire dated yesterday and panic today, so the lists show two day headers.
        device.pushAlarm(1, new Alarm("fire_alarm", "active").ts(now - DAY).sender("Garage"));
        device.pushAlarm(1, new Alarm("panic_alarm", "active").ts(now).sender("Caretaker")
                .callType("emergency_call").topologicalCode("0102"));
        // Fully qualified because the app package has its own MissedCall screen; Gate is dated
        // yesterday and carries a snapshot made now.
        device.pushMissedCall(1, new standin.device.MissedCall(now - DAY, "Gate", "calling_station",
                standin.device.MissedCall.snapshot(now)));
        device.pushMissedCall(1, "Door", "calling_station");
        return device;
    }

    /**
     * The snapshot view's drawable must be a BitmapDrawable for the cast to succeed.
     */
    private static android.graphics.Bitmap snapshot(Activity missedCall) {
        ImageView image = missedCall.findViewById(R.id.img_missed_call_snapshot_portrait);
        return ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Adapter positions count day headers; the row must already be laid out, as
     * findViewHolderForAdapterPosition returns null otherwise.
     */
    private static View row(Activity list, int position) {
        androidx.recyclerview.widget.RecyclerView rv = list.findViewById(R.id.rv_service);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ly_main);
    }

    /**
     * Null until a notification with that id is posted, which lets runUntil poll it.
     */
    private Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
