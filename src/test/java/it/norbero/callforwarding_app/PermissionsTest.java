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

/** Runtime permissions and the battery-optimisation request, as Login asks for them on SDK 35. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private static final String[] ASKED = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void grantingThePermissionsLeadsToTheBatteryOptimisationRequest() {
        host.setPermissions(false, ASKED);
        Activity login = host.startedBy(host.launch());
        Activity permissions = host.startedBy(login);

        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(permissions).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(ASKED, request.requestedPermissions);
        host.setPermissions(true, ASKED);
        permissions.onRequestPermissionsResult(request.requestCode, ASKED, answers(PackageManager.PERMISSION_GRANTED));

        Intent battery = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:it.norbero.callme", battery.getDataString());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void permissionsDeniedForGoodLeaveLoginWithTheDialogToTheAppSettings() {
        host.setPermissions(false, ASKED);
        Activity login = host.startedBy(host.launch());
        Activity permissions = host.startedBy(login);
        shadowOf(permissions).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        permissions.onRequestPermissionsResult(request.requestCode, ASKED, answers(PackageManager.PERMISSION_DENIED));
        assertTrue(permissions.isFinishing());

        host.backTo(login);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(login.getString(R.string.user_permissions_not_accepted), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:it.norbero.callme", settings.getDataString());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    private static int[] answers(int answer) {
        int[] answers = new int[ASKED.length];
        java.util.Arrays.fill(answers, answer);
        return answers;
    }
}
