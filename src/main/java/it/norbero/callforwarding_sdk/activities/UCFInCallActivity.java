/*
 * Base screen for an ongoing call. It exists only while the call manager reports a call as
 * requested or active; otherwise it closes and reopens the launcher, both on creation and on each
 * resume. From creation to destruction it listens for call changes, audio output changes and audio
 * device commands, and it tells UCFManager when it resumes and pauses. The listener callbacks are
 * empty so that subclasses can fill them in.
 */
package it.norbero.callforwarding_sdk.activities;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.interfaces.ICallChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;

public class UCFInCallActivity extends UCFBaseActivity implements ICallChangedListener, IAudioOutputChangedListener, IAudioDeviceCommandListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UCFManager.isInstanciated()) {
            if (!UCFCallManager.getInstance().isCallRequested() && !UCFCallManager.getInstance().isCallActive()) {
                Log.d("[UCFInCallActivity] Call is not active");
                finish();
                startLauncherActivity();
                return;
            }

            UCFCallManager.getInstance().addListener(this);
            // The casts pick which addListener overload runs, since this class implements both
            // audio listener interfaces.
            UCFManager.getInstance().addListener((IAudioOutputChangedListener) this);
            UCFManager.getInstance().addListener((IAudioDeviceCommandListener) this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UCFManager.isInstanciated()) {
            // Paired with updateOnActivityPaused in onPause.
            UCFManager.getInstance().updateOnActivityResume(this);

            // Re-checked on resume because the call may have ended while the screen was in the
            // background.
            if (!UCFCallManager.getInstance().isCallRequested() && !UCFCallManager.getInstance().isCallActive()) {
                Log.d("[UCFInCallActivity] Call is not active");
                finish();
                startLauncherActivity();
            }
        }
    }

    @Override
    public void onPause() {
        if (UCFManager.isInstanciated())
            UCFManager.getInstance().updateOnActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Here listeners live from onCreate to onDestroy, unlike the onResume/onPause pairing in
        // UCFGenericActivity.
        if (UCFManager.isInstanciated()) {
            UCFManager.getInstance().removeListener(this);
            UCFCallManager.getInstance().removeListener(this);
        }
    }

    @Override
    public void onCallRequestAccepted() {

    }

    @Override
    public void onCallTerminated() {

    }

    @Override
    public void onAudioOutputChanged(IAudioOutputChangedListener.EAudioOutput acctStatus) {

    }

    @Override
    public void onAudioDeviceCommandChanged(IAudioDeviceCommandListener.EAudioDeviceCommand command) {

    }
}
