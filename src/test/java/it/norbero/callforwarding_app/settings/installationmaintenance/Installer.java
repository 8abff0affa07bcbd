/*
 * Holds the static helpers the maintenance tests use to act on the app from outside; the class
 * cannot be instantiated. openMaintenance must come first in a test, because it adds the account
 * and logs in. scan must follow a tap on a screen's scan button, because it takes that screen's
 * next started activity as the scanner request. joinHotspot must run before Next on the hotspot
 * page, and backOnline is used after the wizard so that registration is Ok again.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

/** What an installer does around the app: opens the maintenance menu, shows QR codes to the camera, joins the device's hotspot. */
final class Installer {

    /**
     * The installer account that openMaintenance adds to the cloud and logs in with.
     */
    static final String EMAIL = "installer@example.com";
    static final String PASSWORD = "Secret123";

    /** The request code every screen starts the QR scanner with. */
    private static final int SCANNER_REQUEST = 600;

    private Installer() {
    }

    /** From the start: logs in, then Main → Settings → InstallationMaintenance. */
    static Activity openMaintenance(AppHost host) {
        // Adding the same email twice in one host is not guarded against, so call this once per
        // test.
        host.cloud.addAccount(EMAIL, PASSWORD, "Ivo", "Bianchi");
        Activity main = host.loginAs(EMAIL, PASSWORD);
        // AppHost.tap and host.next step from Main to Settings and on to the maintenance screen,
        // each with a limit of 5000.
        AppHost.tap(main, R.id.settings);
        Activity settings = host.next(main, 5000);
        AppHost.tap(settings, R.id.installation_maintenance);
        return host.next(settings, 5000);
    }

    /**
     * The screen asked for the QR scanner: opens it with a back camera, shows it a preview frame
     * (NV21, luminance first) holding the QR code of text, and hands the scanner's result back.
     */
    static void scan(AppHost host, Activity from, String text) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registering camera 0 as back-facing gives the scanner a back camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // Consumes the scanner start recorded by the screen's scan tap; without that tap, there is
        // no request to show.
        Intent request = shadowOf(from).getNextStartedActivity();
        UCFQRCodeScannerActivity scanner = (UCFQRCodeScannerActivity) host.show(request);
        int size = 240;
        // An NV21 frame holds size*size luminance bytes followed by half as many chroma bytes. For
        // 240 that is 57600 + 28800 = 86400. The chroma bytes are left at zero.
        byte[] frame = new byte[size * size * 3 / 2];
        try {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    frame[y * size + x] = (byte) (qr.get(x, y) ? 0 : 255);
        } catch (WriterException e) {
            // Encoding failure is rethrown unchecked, so callers need not declare WriterException.
            throw new IllegalStateException(e);
        }
        // The frame is decoded directly, so no camera preview callback is needed.
        scanner.decodeFrame(frame, size, size);
        // The scanner's result code and intent go back to the calling screen under request 600, as
        // if the scanner had finished.
        shadowOf(from).callOnActivityResult(SCANNER_REQUEST, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Leaves the device's hotspot for the home network: the network drops and comes back. */
    static void backOnline(AppHost host) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting Wi-Fi as disconnected and broadcasting the change makes registration drop to
        // None. Waiting for None first means the later Ok comes from a new registration, not the
        // old one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.None, 10000);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for re-registration, after the connected Wi-Fi state is reported and broadcast,
        // with a limit of 10000.
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);
        // Runs UI work posted by the reconnect before the caller's next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Joins the device's hotspot: the device is the Wi-Fi gateway, here 127.0.0.1. */
    static void joinHotspot(Context context) {
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds IPv4 addresses as little-endian ints, so the first octet, 127, is the low
        // byte.
        dhcp.gateway = 0x0100007F;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The wizard reads the gateway from the app context's WifiManager, so the context passed
        // in may be any screen.
        shadowOf(wifi).setDhcpInfo(dhcp);
    }
}
