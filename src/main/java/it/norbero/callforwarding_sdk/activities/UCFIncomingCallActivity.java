/*
 * Base screen for a ringing call. It registers for call changes and audio device commands only if
 * the call manager reports the call as ringing; otherwise it closes and reopens the launcher. Each
 * resume repeats the ringing check, so the screen leaves once ringing stops. Listeners are removed
 * in onDestroy, and the callbacks are empty so that subclasses can fill them in.
 */
package it.norbero.callforwarding_sdk.activities;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.ICallChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;

public class UCFIncomingCallActivity extends UCFBaseActivity implements ICallChangedListener, IAudioDeviceCommandListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When UCFManager does not exist, the screen stays open without registering any listener.
        if(UCFManager.isInstanciated()) {
            if (UCFCallManager.getInstance().isCallRinging()) {
                UCFCallManager.getInstance().addListener(this);
                UCFManager.getInstance().addListener(this);
            }else {
                 Log.d("[UCFIncomingCallActivity]: Call is not ringing");
                 finish();
                 startLauncherActivity();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(UCFManager.isInstanciated()) {
            if (!UCFCallManager.getInstance().isCallRinging()) {
                Log.d("[UCFIncomingCallActivity]: Call is not ringing");
                finish();
                startLauncherActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal runs even when onCreate never registered, for example after the not-ringing
        // exit.
        if(UCFManager.isInstanciated()) {
            UCFManager.getInstance().removeListener(this);
            UCFCallManager.getInstance().removeListener(this);
        }
    }

    @Override
    public void onCallTerminated() {

    }

    @Override
    public void onAudioDeviceCommandChanged(EAudioDeviceCommand command) {
    }
}
