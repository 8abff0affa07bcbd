/*
 * Common base for the SDK's screens. On creation and on every resume it checks that UCFAppService
 * is ready; if not, the screen closes itself and reopens the configured launcher activity. While
 * one of these screens is in the foreground, incoming-call notifications and incoming-call
 * management are switched off, and onPause switches the notifications back on. Each resume also
 * recolours the notification bar to show firmware-upgrade or test state.
 */
package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public abstract class UCFBaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("[UCFBaseActivity] onCreate ", getClass().getSimpleName());

        if (!UCFAppService.isReady()) {
            // Fatal situation: we tried to open the activity while the service was not ready! Let's go back to the launcher
            Log.d("[UCFBaseActivity] Tried to open an activity with not yet ready UCFAppService. Starting Launcher....");
            // finish comes before starting the launcher so this screen is not left in the back
            // stack; the return skips all setup that needs the service.
            finish();
            startLauncherActivity();
            return;
        }

        // Only touched when UCFManager exists. This is repeated in onResume because onPause turns
        // notifications back on each time the screen leaves the foreground.
        if (UCFManager.isInstanciated()) {
            UCFAppService.getInstance().enableIncomingCallNotifications(false);
            UCFAppService.getInstance().stopIncomingCallManagement();
        }

        if (Compatibility.isDeviceMax()) {
            Log.d("[UCFBaseActivity] Setting orientation to landscape...");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("[UCFBaseActivity] onResume ", getClass().getSimpleName());

        if (!UCFAppService.isReady()) {
            // Fatal situation: we tried to open the activity while the service was not ready! Let's go back to the launcher
            Log.d("[UCFBaseActivity] Tried to open an activity with not yet ready UCFAppService. Starting Launcher....");
            finish();
            startLauncherActivity();
            return;
        }

        if (UCFManager.isInstanciated()) {
            UCFAppService.getInstance().enableIncomingCallNotifications(false);
            UCFAppService.getInstance().stopIncomingCallManagement();
        }

        updateStatusBar();
    }

    void startLauncherActivity() {
        Intent intent = new Intent(this, UCFCustoms.getLauncherActivity(this));
        // FLAG_ACTIVITY_CLEAR_TOP removes the screens stacked above an existing launcher in the
        // task rather than piling a new launcher on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void updateStatusBar() {
        // Checked in order: a running firmware upgrade wins (lilac), then an active device test
        // (dark blue), otherwise black.
        if (UCFDeviceFwUpgradeManager.getInstance().isRunning()) {
            UCFUtils.setNotificationBarColor(this, R.color.lilac);
        } else if (UCFDeviceTestManager.getInstance().isActivated()) {
            UCFUtils.setNotificationBarColor(this, R.color.blueDark);
        } else {
            UCFUtils.setNotificationBarColor(this, R.color.black);
        }
    }

    @Override
    protected void onPause() {
        Log.d("[UCFBaseActivity] onPause ", getClass().getSimpleName());

        // Counterpart of the disabling in onCreate and onResume, so incoming calls notify again
        // once this screen is no longer in the foreground.
        if (UCFManager.isInstanciated())
            UCFAppService.getInstance().enableIncomingCallNotifications(true);

        Log.refresh();

        super.onPause();
    }
}
