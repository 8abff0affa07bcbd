/*
 * Drives the service list through the running app. One helper logs in and walks to Service
 * management at a chosen SDK level. Another paints a QR code into a camera frame for the scanner
 * and returns the scan result to Services. Each test sets up its cloud fixtures in the AppHost
 * (accounts, devices, SIP accounts, sharing tokens) before opening a screen, then checks the
 * dialogs, tiles and cloud state that follow. Dialogs are always reached as the latest one shown,
 * so each step must act on its dialog before the next one opens.
 */
package it.norbero.callforwarding_app.settings.servicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * Services and QR scanning, from Main through Settings → Service management → Services.
 * The channel list exists only where UCFCustoms.areTwoVoiceCloudDevicesSupported() holds (SDK
 * below 26), so those tests run with SDK_INT 25.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The level in force when this test instance is built, kept so the teardown can hand it back
     * after a test has changed it.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    /**
     * JUnit builds a fresh instance for each test method, so every test gets its own host and
     * cloud fixtures.
     */
    private final AppHost host = new AppHost().withCloud();

    @After
    public void stop() {
        host.stop();
        // Restores the recorded SDK level after stopping, so a level set by openServiceManagement
        // does not reach the next test.
        host.sdkLevel(sdk);
    }

    /** Logs Ann in and opens Settings → Service management, on this SDK level. */
    private Activity openServiceManagement(int sdkLevel) {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity main = host.loginAs("ann@example.com", "Secret123");
        // The level is changed only after logging in and before Settings opens, so login runs at
        // the default level while the Service management screen is built under the chosen one.
        host.sdkLevel(sdkLevel);
        // The click goes to the inner button view of the settings item, not to the item itself.
        main.findViewById(R.id.settings).findViewById(R.id.button).performClick();
        Activity settings = host.next(main, 2000);
        settings.findViewById(R.id.service_management).performClick();
        return host.next(settings, 2000);
    }

    /** Settings → Service management → Services, on SDK 25. */
    private Activity openServices() {
        Activity management = openServiceManagement(25);
        // The channel list only appears below SDK 26, hence the fixed level 25 in this helper.
        management.findViewById(R.id.device_channels).performClick();
        return host.next(management, 2000);
    }

    /** Add → info → the camera of the scanner sees the QR code; its result goes back to Services. */
    private void scan(Activity services, String qrText) throws Exception {
        // Add first shows an info dialog, and its positive button is what opens the scanner.
        services.findViewById(R.id.add_button).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        UCFQRCodeScannerActivity scanner = (UCFQRCodeScannerActivity) host.next(services, 2000);
        int size = 400;
        // The QR matrix is drawn at the frame's own size, so module (x, y) maps one to one onto
        // pixel (x, y).
        BitMatrix code = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, size, size);
        // NV21 is a full-size luminance plane followed by interleaved chroma at half resolution:
        // 400 * 400 * 3 / 2 = 240000 bytes, with the chroma left at zero.
        byte[] nv21 = new byte[size * size * 3 / 2];
        // Only the first 160000 bytes are written, row by row: a dark module becomes luminance 0
        // and a light one becomes 255, which the cast stores as the byte -1.
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                nv21[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
        // Feeding the frame straight in replaces the camera; a readable code must make the scanner
        // finish by itself, which the next line checks.
        scanner.decodeFrame(nv21, size, size);
        assertTrue(scanner.isFinishing());
        host.back(services, 600, scanner);
        // Advances the main looper by 200 ms so delayed posts that handle the result run before
        // the caller reads dialogs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    private void clickDialog(int button) {
        // Acts on the most recently shown dialog, then idles the main looper so the click's
        // effects run before the caller looks at anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // Reads whatever dialog came last, so a caller must already know that the dialog it wants
        // is the one on screen.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The "par" of a QR code that expires at this time (seconds): the inverse of UCFQRCode's decoding. */
    private static long par(long expiresAt) {
        // 2^32 = 4294967296; all the arithmetic below is modulo this, as for 32-bit unsigned
        // values.
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        // The multiplier is odd, so it has an inverse modulo 2^32, and multiplying by that inverse
        // undoes a multiplication by the constant.
        long inverse = BigInteger.valueOf(0xc0affcfdL).modInverse(two32).longValue();
        // The time is multiplied by the inverse and reduced modulo 2^32 in BigInteger, which keeps
        // the product exact, then XORed with the second constant. A decoder that XORs first and
        // then multiplies by the first constant gets expiresAt back, as long as expiresAt is below
        // 2^32.
        return BigInteger.valueOf(expiresAt).multiply(BigInteger.valueOf(inverse)).mod(two32).longValue() ^ 0x6b88c4f1L;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void onSdk25UserActivatesAServiceFromItsQrCodeRenamesSharesRemovesTheSharingUserAndRemovesIt() throws Exception {
        // A second account, which joins the sharing later in this test.
        host.cloud.addAccount("bob@example.com", "Secret456", "Bob", "Bianchi");
        // The QR code below carries this device's m, u and M values, so the scan resolves to it.
        host.cloud.addDevice("URM1760A01", "1760/16", "001EE0AABBCC", "Working", 1);
        host.cloud.createDeviceSipAccounts("URM1760A01");
        Activity services = openServices();
        // No service exists yet, so the first tile is hidden.
        assertEquals(View.GONE, services.findViewById(R.id.tv_channel1).getVisibility());

        // A code with d 3, lpe true and no par field; the app answers with the add-from-admin
        // question.
        scan(services, "{\"d\":3,\"m\":\"1760/16\",\"u\":\"URM1760A01\",\"M\":\"001EE0AABBCC\",\"ch\":1,\"lpe\":true}");
        assertEquals(services.getString(R.string.settings_services_add_from_admin), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        TextView tile = services.findViewById(R.id.tv_channel1);
        // Activation runs against the cloud in the background, so the tile is polled for up to 10
        // s instead of being checked at once.
        host.runUntil(() -> tile.getVisibility() == View.VISIBLE, 10000);
        // The code carries no n field, so this name comes from the cloud's data for the channel.
        assertEquals("Apt-1", tile.getText().toString());
        String serviceId = host.cloud.channelId("URM1760A01", 1);
        // The service is found by the id the cloud gave channel 1. Channel flag 1 is the same
        // check the column-code test uses for its low-power flag, and it is awaited separately
        // from the tile.
        host.runUntil(() -> UCFServiceManager.getInstance().getServiceById(serviceId).hasChannelFlag(1), 5000);

        tile.performClick();
        Activity service = host.next(services, 2000);
        ((TextView) service.findViewById(R.id.channel_name_edit)).setText("Front door");
        service.findViewById(R.id.rename_button).performClick();
        // The toast signals that the cloud accepted the rename.
        host.runUntil(() -> "Changes applied".equals(ShadowToast.getTextOfLatestToast()), 5000);
        host.runUntil(() -> !UCFCloudManager.getInstance(host.app).isBusy(), 5000); // the list it refreshes

        service.findViewById(R.id.sharing_button).performClick();
        Activity sharing = host.next(service, 2000);
        // The sharing screen shows the new name, which proves the rename reached the data that
        // screen reads.
        host.runUntil(() -> text(sharing, R.id.content).contains("Front door"), 5000);
        // Nobody shares the service yet.
        assertEquals(View.GONE, sharing.findViewById(R.id.tv_shared1).getVisibility());
        sharing.findViewById(R.id.add_button).performClick();
        Activity token = host.next(sharing, 2000);
        ImageView image = token.findViewById(R.id.image_sharing_token);
        // The token image is built asynchronously; until it is ready, the drawable is not a
        // BitmapDrawable.
        host.runUntil(() -> image.getDrawable() instanceof BitmapDrawable, 5000);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads the bitmap back as ARGB ints so ZXing can turn them into luminance, binarize and
        // decode them. This checks the picture actually shown, not just the token the app holds.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String shown = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text is JSON, and its from field must hold the sharer's full name.
        JSONObject qr = (JSONObject) JSONValue.parse(shown);
        assertEquals("Ann Rossi", qr.get("from"));
        // The second account joins through the cloud with the token taken from the picture, as if
        // it had scanned it.
        assertTrue(host.cloud.joinSharing("bob@example.com", (String) qr.get("token")));
        token.finish();
        host.back(sharing, 668, token);

        TextView shared = sharing.findViewById(R.id.tv_shared1);
        // The new member appears in the first sharing slot once the sharing list refreshes.
        host.runUntil(() -> shared.getVisibility() == View.VISIBLE, 5000);
        assertEquals("Bob Bianchi", shared.getText().toString());
        shared.performClick();
        Activity remove = host.next(sharing, 2000);
        remove.findViewById(R.id.remove_button).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The removal goes through the cloud, and the screen closes by itself when it is done.
        host.runUntil(remove::isFinishing, 5000);
        host.back(sharing, 668, remove);
        // The slot is hidden again once the member is gone.
        host.runUntil(() -> shared.getVisibility() == View.GONE, 5000);

        sharing.finish();
        host.back(service, 668, sharing);
        // With the sharing screen closed, the service itself is removed from its own screen after
        // confirming.
        service.findViewById(R.id.remove_button).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        host.runUntil(service::isFinishing, 5000);
        host.back(services, 668, service);
        // The tile is hidden again, so the list is back to its starting state.
        host.runUntil(() -> tile.getVisibility() == View.GONE, 2000);
    }

    @Test
    public void onSdk25InvalidExpiredAndConfigurationQrCodesShowTheAppsMessages() throws Exception {
        // Only the device is added, with no SIP accounts; none of these codes should activate
        // anything.
        host.cloud.addDevice("GRO108383A", "1083/83", "001EE0AABBDD", "Working", 1);
        Activity services = openServices();
        // Seconds since the epoch, the unit that par encodes.
        long now = System.currentTimeMillis() / 1000;

        // Plain text that is not JSON at all.
        scan(services, "not a device code");
        assertEquals(services.getString(R.string.wizard_error_qrcode_not_valid), dialogMessage());

        // A par made for one hour ago, so the code counts as expired.
        scan(services, "{\"d\":3,\"m\":\"1083/83\",\"u\":\"GRO108383A\",\"M\":\"001EE0AABBDD\",\"n\":\"Gate\",\"ch\":1,\"par\":" + par(now - 3600) + "}");
        assertEquals(services.getString(R.string.wizard_error_qrcode_expired), dialogMessage());

        // A code with d 2 and no ch is refused with the message that it cannot activate a service.
        scan(services, "{\"d\":2,\"m\":\"1083/83\",\"u\":\"GRO108383A\",\"M\":\"001EE0AABBDD\"}");
        assertEquals(services.getString(R.string.wizard_error_qrcode_cannot_be_used_to_activate_service), dialogMessage());
        // None of the three scans left a service behind.
        assertEquals(View.GONE, services.findViewById(R.id.tv_channel1).getVisibility());
    }

    @Test
    public void onSdk25AColumnCallForwardersCodeCreatesItsServiceOnTheCloudAndSetsItsLowPowerFlag() throws Exception {
        host.cloud.addDevice("GRO108383A", "1083/83", "001EE0AABBDD", "Working", 1);
        // Here the SIP accounts exist, so the service can be created on the cloud and activated.
        host.cloud.createDeviceSipAccounts("GRO108383A");
        Activity services = openServices();
        long now = System.currentTimeMillis() / 1000;

        // A par for one hour from now keeps the code valid; the positive click confirms the
        // activation question.
        scan(services, "{\"d\":3,\"m\":\"1083/83\",\"u\":\"GRO108383A\",\"M\":\"001EE0AABBDD\",\"n\":\"Gate\",\"ch\":1,\"par\":" + par(now + 3600) + "}");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Creation on the cloud ends with a success dialog, which must also be confirmed.
        host.runUntil(() -> services.getString(R.string.settings_service_create_and_activate_success).equals(dialogMessage()), 10000);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        TextView tile = services.findViewById(R.id.tv_channel1);
        host.runUntil(() -> tile.getVisibility() == View.VISIBLE, 5000);
        // The tile takes its name from the code's n field.
        assertEquals("Gate", tile.getText().toString());
        String serviceId = host.cloud.channelId("GRO108383A", 1);
        host.runUntil(() -> UCFServiceManager.getInstance().getServiceById(serviceId).hasChannelFlag(1), 5000);
    }

    @Test
    public void onSdk26AndLaterServiceManagementOffersTheOtherAppInsteadOfTheChannelList() {
        Activity management = openServiceManagement(26);
        // At level 26 the channel list is hidden and a link to another app is offered instead.
        assertEquals(View.GONE, management.findViewById(R.id.device_channels).getVisibility());
        assertEquals(View.VISIBLE, management.findViewById(R.id.launch_callme_five).getVisibility());

        management.findViewById(R.id.launch_callme_five).performClick();
        // The click starts a market intent, which the activity shadow records instead of
        // launching.
        assertEquals("market://details?id=com.norbero.callmefive",
                shadowOf(management).getNextStartedActivity().getDataString());
    }

    @Test
    public void onSdk25AnInviteeActivatesTheServiceSharedWithHimFromTheSharingQrCodeButCannotShareIt() throws Exception {
        host.cloud.addAccount("carl@example.com", "Secret789", "Carl", "Verdi");
        host.cloud.addDevice("URM1760A02", "1760/16", "001EE0AABBEE", "Working", 2);
        host.cloud.createDeviceSipAccounts("URM1760A02");
        // Another account owns channel 2 of this device as "Back door" and hands out a sharing
        // token for it.
        String token = host.cloud.masterService("carl@example.com", "URM1760A02", 2, "Back door");
        Activity services = openServices();

        // A d 1 code carrying the token, the sharer's name and role user.
        scan(services, "{\"d\":1,\"m\":\"1760/16\",\"token\":\"" + token + "\",\"from\":\"Carl Verdi\",\"role\":\"user\"}");
        // The question names the sharer, formatted into the app's string.
        assertEquals(String.format(services.getString(R.string.settings_services_add_from_master), "Carl Verdi"), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The first tile is used even though the service sits on device channel 2, because tiles
        // follow the order of the list.
        TextView tile = services.findViewById(R.id.tv_channel1);
        host.runUntil(() -> tile.getVisibility() == View.VISIBLE, 10000);
        assertEquals("Back door", tile.getText().toString());
        assertEquals(services.getString(R.string.to_service_activated), ShadowToast.getTextOfLatestToast());

        tile.performClick();
        TextView sharing = host.next(services, 2000).findViewById(R.id.sharing_button);
        // With role user, the sharing button is disabled and its text says why.
        assertFalse(sharing.isEnabled());
        assertEquals(services.getString(R.string.settings_service_not_authorized_to_share), sharing.getText().toString());
    }
}
