/*
 * Checks the runtime permissions the app needs, reports to UCFManager whether they are all
 * granted, asks the system for the missing ones, and finally asks to ignore battery optimizations.
 * The permission set depends on API level: notifications on API 33+ or external storage below it,
 * plus record audio, camera, phone state, and Bluetooth scan and connect on API 31+. Control runs
 * from onCreate through checkAndRequest and isRequestNeeded to request, then to
 * onRequestPermissionsResult, which either retries after a delay, finishes, or moves on to the
 * battery step. The same API-dependent set is repeated in five helpers, so adding a permission
 * means changing all of them; whether each one has been asked before is stored in UCFCustoms by
 * permission name.
 */
package it.norbero.callforwarding_app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.ArrayList;
import java.util.List;

public class Permissions extends Activity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
     * results from any other request code are ignored; the two places only need to share this
     * constant.
     */
    private static final int UCF_PERMISSIONS = 204;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("[Permissions] onCreate");

        // When UCFManager has no instance, no check or request runs and finish is not called here.
        if (UCFManager.isInstanciated()) {
            checkAndRequest();
        }
    }

    @Override
    protected void onResume() {
        Log.i("[Permissions] onResume");
        super.onResume();
    }

    /**
     * Works out whether a request is needed before reporting state, then either shows the system
     * dialog or closes the activity. It is called from onCreate and again, after a delay, from
     * onRequestPermissionsResult.
     */
    void checkAndRequest() {
        Log.d("[Permissions] Checking and requesting...");
        boolean requestNeeded = isRequestNeeded(this);

        // The grant state is reported on every pass, so UCFManager is updated even when no request
        // follows and the activity just finishes.
        UCFManager.getInstance().permissionsUpdate(allPermissionsGranted(this));

        if (requestNeeded) {
            Log.d("[Permissions] Request is needed, so performing request...");
            request();
        } else {
            Log.d("[Permissions] Request is not needed, finishing...");
            finish();
        }
    }

    /**
     * Check if a request is needed based on permissions we want that are granted and
     * if it is the first time we are asking for permissions and if the OS says a rationale should be shown.
     */
    public static boolean isRequestNeeded(Activity activity) {
        boolean allPermissionsGranted, firstTimeAskingForPermissions, shouldShowRequestPermissionRationale;
        allPermissionsGranted = allPermissionsGranted(activity);
        firstTimeAskingForPermissions = firstTimeAskingForPermissions();
        shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(activity);

        // A request is needed when something is missing and has never been asked, or when the OS
        // says a rationale applies. Example: camera missing on first launch gives (true && true)
        // || false = true; camera denied, already asked and no rationale gives (true && false) ||
        // false = false, so the activity finishes without asking again.
        boolean needed =
                (!allPermissionsGranted && firstTimeAskingForPermissions)
                        || shouldShowRequestPermissionRationale;

        Log.d("[Permissions] isRequestNeeded ",
                needed,
                " with: allPermissionsGranted ",
                allPermissionsGranted,
                " firstTimeAskingForPermissions ",
                firstTimeAskingForPermissions,
                " shouldShowRequestPermissionRationale ",
                shouldShowRequestPermissionRationale);

        return needed;
    }


    /**
     * Check if all permissions are granted.
     */
    public static boolean allPermissionsGranted(Activity activity) {
        // Version >= Tiramisu
        boolean allPermissions = true;
        // This branch assigns allPermissions rather than combining it, so it sets the starting
        // value; every later check can only clear it to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
            int permissionNotification = activity.getPackageManager()
                    .checkPermission(Manifest.permission.POST_NOTIFICATIONS, activity.getPackageName());
            Log.i("[Permissions] Notifications permission is " + (permissionNotification == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            allPermissions = permissionNotification == PackageManager.PERMISSION_GRANTED;
        } else {
            int permissionStorage = activity.getPackageManager()
                    .checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity.getPackageName());
            Log.i("[Permissions] Write external storage permission is " + (permissionStorage == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            allPermissions = permissionStorage == PackageManager.PERMISSION_GRANTED;
        }

        int permissionAudio = activity.getPackageManager()
                .checkPermission(Manifest.permission.RECORD_AUDIO, activity.getPackageName());
        Log.i("[Permissions] Record audio permission is " + (permissionAudio == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        if (permissionAudio != PackageManager.PERMISSION_GRANTED) {
            allPermissions = false;
        }

        int permissionCamera = activity.getPackageManager()
                .checkPermission(Manifest.permission.CAMERA, activity.getPackageName());
        Log.i("[Permissions] Camera permission is " + (permissionCamera == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            allPermissions = false;
        }

        int permissionPhoneState = activity.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, activity.getPackageName());
        Log.i("[Permissions] Phone state permission is " + (permissionPhoneState == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        if (permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
            allPermissions = false;
        }

        // Bluetooth scan and connect are runtime permissions only from API 31, so below that they
        // are skipped and cannot make the result false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
            int permissionBluetoothScan = activity.getPackageManager()
                    .checkPermission(Manifest.permission.BLUETOOTH_SCAN, activity.getPackageName());
            Log.i("[Permissions] Bluetooth scan permission is " + (permissionBluetoothScan == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            if (permissionBluetoothScan != PackageManager.PERMISSION_GRANTED) {
                allPermissions = false;
            }

            int permissionBluetoothConnect = activity.getPackageManager()
                    .checkPermission(Manifest.permission.BLUETOOTH_CONNECT, activity.getPackageName());
            Log.i("[Permissions] Bluetooth connect permission is " + (permissionBluetoothConnect == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            if (permissionBluetoothConnect != PackageManager.PERMISSION_GRANTED) {
                allPermissions = false;
            }
        }

        return allPermissions;
    }


    /**
     * Check if it is the first time we ask for those permissions.
     */
    static boolean firstTimeAskingForPermissions() {
        // The flags start false so a branch not taken for this API level does not count as a
        // first-time permission.
        boolean firstTimeStorage = false, firstTimeNotification = false, firstTimeBluetooth = false;

        // Version >= Tiramisu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
            firstTimeNotification = UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            firstTimeStorage = UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
            firstTimeBluetooth = UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.BLUETOOTH_SCAN)
                    || UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.BLUETOOTH_CONNECT);
        }

        // True as soon as any permission in the set has not yet been marked as asked;
        // short-circuiting skips the remaining UCFCustoms lookups once one is true.
        return firstTimeNotification
                || firstTimeStorage
                || UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.RECORD_AUDIO)
                || UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.CAMERA)
                || UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.READ_PHONE_STATE)
                || firstTimeBluetooth;
    }


    /**
     * Check if the OS says I should show rationale for these permissions.
     */
    static boolean shouldShowRequestPermissionRationale(Activity activity) {
        // Mirrors firstTimeAskingForPermissions over the same set; ActivityCompat reports true for
        // a permission the app asked for before and the user denied without blocking further
        // prompts.
        boolean shouldShowStorage = false, shouldShowNotification = false, shouldShowBluetooth = false;

        // Version >= Tiramisu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
            shouldShowNotification = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
        } else {
            shouldShowStorage = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
            shouldShowBluetooth = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT);
        }

        return shouldShowNotification
                || shouldShowStorage
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)
                || shouldShowBluetooth;
    }


    /**
     * Report that the request has been done.
     */
    void permissionsHaveBeenAsked() {
        // Version >= Tiramisu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
            // Marks each permission of the API-dependent set as asked in UCFCustoms, so
            // firstTimeAskingForPermissions returns false afterwards; this is only called from
            // onRequestPermissionsResult.
            UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.RECORD_AUDIO);
        UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.CAMERA);
        UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.READ_PHONE_STATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
            UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.BLUETOOTH_SCAN);
            UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.BLUETOOTH_CONNECT);
        }
    }


    /**
     * Actively asks permissions to the operating system.
     */
    void request() {
        Log.d("[Permissions] Requesting permissions...");
        // Collects only permissions that are not granted yet, so the system dialog never lists one
        // the app already holds.
        List<String> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPackageManager().checkPermission(Manifest.permission.POST_NOTIFICATIONS, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            if (getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_SCAN, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }

            if (getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_CONNECT, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        // With an empty list no system dialog is shown and nothing here leads to
        // onRequestPermissionsResult.
        if (permissions.size() > 0) {
            String[] permissionsArrayToAsk = permissions.toArray(new String[permissions.size()]);
            ActivityCompat.requestPermissions(this, permissionsArrayToAsk, UCF_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i("[Permissions] On request permissions result!");
        // permissions and grantResults are parallel arrays, so index i pairs a name with its
        // result.
        for (int i = 0; i < permissions.length; ++i) {
            Log.i("[Permissions] " + permissions[i] + " is " + ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
        }

        // Re-reports the grant state after the user's choice, then decides again with the same
        // rule used before the request.
        if (requestCode == UCF_PERMISSIONS) {
            UCFManager.getInstance().permissionsUpdate(allPermissionsGranted(this));
            if (isRequestNeeded(this)) {
                Log.i("[Permissions] Request needed!");
                // Marking happens only while still first time, so after the first dialog
                // isRequestNeeded depends on the rationale flag alone.
                if (firstTimeAskingForPermissions()) {
                    permissionsHaveBeenAsked();
                }

                // When a rationale still applies, checkAndRequest runs again after 500 ms and can
                // show the dialog once more; otherwise the user has declined for good and the
                // activity closes. The no-argument Handler posts to the looper of the calling
                // thread.
                if (shouldShowRequestPermissionRationale(this)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkAndRequest();
                        }
                    }, 500);
                } else {
                    finish();
                }
            } else {
                Log.i("[Permissions] Request not needed!");
                // With nothing left to request, control moves to the battery step, which closes
                // the activity.
                checkAndRequestIgnoreBatteryOptimization();
            }
        }
    }


    // -------------------------------------------------------------------------------------------------------------
    //
    //      Ignore battery optimizations
    //
    // -------------------------------------------------------------------------------------------------------------

    public void checkAndRequestIgnoreBatteryOptimization() {
        // Battery optimization exemption exists from API 23; below it nothing runs here and finish
        // is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
            if (!isIgnoringBatteryOptimizations) {
                // Opens the system prompt to exempt this app from battery optimizations; the
                // package URI tells the prompt which app it concerns.
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }

            // Finish the activity in any case.
            finish();
        }
    }

}
