/*
 * Drives the permission screen that Login or Main starts when runtime permissions are missing,
 * feeding it results by hand through onRequestPermissionsResult. Granting leads on to the
 * battery-optimisation request. A final denial finishes the permission screen and leaves a dialog
 * on the screen beneath, whose buttons open the app settings or end the app. host.setPermissions
 * sets what the system reports before and after each answer, and tearDown puts SDK 35 back.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;

/** Runtime permissions and the battery-optimisation request, as Login (SDK 35) and Main (SDK 30) ask for them. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * Order matters: the recorded request is compared element by element with assertArrayEquals.
     */
    private static final String[] ASKED = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.sdkLevel(35);
        host.stop();
    }

    @Test
    public void grantingThePermissionsLeadsToTheBatteryOptimisationRequest() {
        // With all six revoked, the first launch goes Launcher, Login, then the permission screen.
        host.setPermissions(false, ASKED);
        Activity login = host.startedBy(host.launch());
        Activity permissions = host.startedBy(login);

        // The permission screen first fires the system request intent, and its recorded request
        // must list exactly ASKED.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(permissions).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(ASKED, request.requestedPermissions);
        // The granted state is set before the result is delivered, so any check the screen makes
        // agrees with the answers.
        host.setPermissions(true, ASKED);
        permissions.onRequestPermissionsResult(request.requestCode, ASKED, answers(PackageManager.PERMISSION_GRANTED));

        Intent battery = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The request names the app's own package as package: data.
        assertEquals("package:it.norbero.callme", battery.getDataString());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void permissionsDeniedForGoodLeaveLoginWithTheDialogToTheAppSettings() {
        host.setPermissions(false, ASKED);
        Activity login = host.startedBy(host.launch());
        Activity permissions = host.startedBy(login);
        // Consumes the system request intent so later getNextStartedActivity calls see only what
        // follows.
        shadowOf(permissions).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        permissions.onRequestPermissionsResult(request.requestCode, ASKED, answers(PackageManager.PERMISSION_DENIED));
        assertTrue(permissions.isFinishing());

        // The dialog appears once Login is back in front.
        host.backTo(login);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(login.getString(R.string.user_permissions_not_accepted), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The settings screen starts on a later loop turn, so the main looper is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:it.norbero.callme", settings.getDataString());
        // The negative button must start exactly one screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void onSdk30AStoragePermissionTakenBackIsAskedFromMainAndDeniedForGoodItsDialogEndsTheApp() {
        // On SDK 30 WRITE_EXTERNAL_STORAGE is checked; it is revoked only after login, so Main
        // rather than Login asks for it.
        host.sdkLevel(30);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        host.withCloud().cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity main = host.loginAs("ann@example.com", "Secret123");
        host.setPermissions(false, storage); // taken back in the system settings
        host.backTo(main);

        Activity permissions = host.startedBy(main);
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(storage, request.requestedPermissions);
        // A one-element answer array because only storage was asked; answers sizes its array to
        // ASKED.
        permissions.onRequestPermissionsResult(request.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(permissions.isFinishing());
        host.backTo(main);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.user_permissions_not_accepted), shadowOf(dialog).getMessage());
        // Here the positive button ends the app: Main finishes, the exit flag is set and
        // UCFAppService is stopped.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(main::isFinishing, 5000);
        assertTrue(UCFCustoms.getExit(host.app));
        assertEquals(UCFAppService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    private static int[] answers(int answer) {
        // One entry per permission in ASKED, giving six copies of the chosen result.
        int[] answers = new int[ASKED.length];
        java.util.Arrays.fill(answers, answer);
        return answers;
    }
}
