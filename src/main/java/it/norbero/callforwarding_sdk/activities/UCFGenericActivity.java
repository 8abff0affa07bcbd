/*
 * Extends the base screen with call routing and in-app updates. Between onResume and onPause it is
 * registered as a listener on UCFManager and UCFCallManager. On resume it jumps to the in-call or
 * incoming-call screen configured in UCFCustoms when a call is pending. Subclasses may call
 * checkAppUpdate once onCreate has built the AppUpdateManager; an immediate Play update flow is
 * then started, and its outcome arrives in onActivityResult under IMMEDIATE_APP_UPDATE_REQ_CODE.
 */
package it.norbero.callforwarding_sdk.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.ICallChangedListener;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public abstract class UCFGenericActivity extends UCFBaseActivity implements IRegistrationChangedListener, ICallChangedListener {

    /**
     * Request code that ties the update flow to its result in onActivityResult; other
     * startActivityForResult calls in subclasses need different codes so their results are not
     * routed here.
     */
    private static final int IMMEDIATE_APP_UPDATE_REQ_CODE = 124;
    private AppUpdateManager appUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with the application context rather than the activity; checkAppUpdate and
        // startAppUpdateFlow rely on this field being set.
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners added here are removed in onPause, so callbacks reach only the screen in the
        // foreground.
        if (UCFManager.isInstanciated()) {
            UCFManager.getInstance().addListener(this);
            UCFCallManager.getInstance().addListener(this);

            // A requested or active call takes the user to the call screen; an active incoming
            // call opens the incoming-call screen.
            if (UCFCallManager.getInstance().isCallRequested() || UCFCallManager.getInstance().isCallActive()) {
                Log.d("[UCFGenericActivity] Call active");
                Intent intent = new Intent(this, UCFCustoms.getActivityToLaunchOnNotificationTapped(this));
                startActivity(intent);

            }

            if (UCFCallManager.getInstance().isIncomingCallActive()) {
                startActivity(new Intent(this, UCFCustoms.getActivityToLaunchOnIncomingReceived(this)));
            }
        }
    }

    /**
     * No-op by default; subclasses override it to react to account registration changes.
     */
    @Override
    public void registrationChanged(ERegistrationStatus acctStatus) {

    }

    /**
     * An incoming call reported while this screen is registered opens the incoming-call screen.
     */
    @Override
    public void onIncomingCall() {
        startActivity(new Intent(this, UCFCustoms.getActivityToLaunchOnIncomingReceived(this)));
    }

////////////////////// APP UPDATE ///////////////////////////////

    protected void checkAppUpdate() {
        // Asynchronous: the listener runs once Play returns the update info, and nothing is
        // started when no update is available. An update already started by the app
        // (DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) is resumed rather than left half-done.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    // For a flexible update, use AppUpdateType.FLEXIBLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // Request the update.
                startAppUpdateFlow(appUpdateInfo);
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // If an in-app update is already running, resume the update.
                startAppUpdateFlow(appUpdateInfo);
            }
        });
    }

    private void startAppUpdateFlow(AppUpdateInfo appUpdateInfo) {
        try {
            // Play shows its full-screen update UI and reports back through onActivityResult with
            // the given request code.
            appUpdateManager.startUpdateFlowForResult(
                        // The info returned by 'getAppUpdateInfo()'.
                        appUpdateInfo,
                        // Or 'AppUpdateType.FLEXIBLE' for flexible updates.
                        AppUpdateType.IMMEDIATE,
                        // The current activity making the update request.
                        this,
                        // Include a request code to later monitor this update request.
                        IMMEDIATE_APP_UPDATE_REQ_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IMMEDIATE_APP_UPDATE_REQ_CODE) {
            // RESULT_CANCELED means the user declined, so it is only logged. Any other non-OK code
            // calls checkAppUpdate again, which restarts the flow if the update is still offered.
            if (resultCode != RESULT_OK) {
                if (resultCode == RESULT_CANCELED)
                    Log.w("App update canceled by user (result code: " + resultCode + ")");
                else {
                    Log.e("App update failed (result code: " + resultCode + ")");
                    checkAppUpdate();
                }
            } else
                Log.i("App update succeeded (result code: " + resultCode + ")");

        }
    }

    @Override
    protected void onPause() {
        if (UCFManager.isInstanciated()) {
            // Mirrors the registration in onResume; the cloud manager's listener is also cleared
            // here.
            UCFCloudManager.getInstance(this).removeListener();

            UCFCallManager.getInstance().removeListener(this);
            UCFManager.getInstance().removeListener(this);
        }
        super.onPause();
    }
}
