/*
 * Shows a live video call from a calling station over the lock screen. The user can hang up, send
 * door and gate commands, switch camera, open two-way audio, mute, pick the audio output and see
 * call quality. onCreate wires every button to onClick, attaches the video surface to UCFManager
 * and starts a handler that polls call quality every second. Call events from UCFCallManager drive
 * the UI: running streams reveal the open-audio button, and termination closes the screen. The
 * static isAudioOpen flag keeps the audio-opened layout across the restart done on configuration
 * changes, and speaker and bluetooth taps are applied through a short timer.
 */
package it.norbero.callforwarding_app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.norbero.callforwarding_sdk.UCFBluetoothManager;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFInCallActivity;
import it.norbero.callforwarding_sdk.core.ECallQuality;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class AutoInsertion extends UCFInCallActivity implements View.OnClickListener {

    /**
     * Static so it outlives a single instance: onConfigurationChanged finishes and restarts the
     * activity, and onCreate reads this flag to choose between the audio-opened layout and the
     * video-only layout. It is reset to false on hang-up and on call termination.
     */
    private static boolean isAudioOpen = false;

    /**
     * Outer activity reference for the anonymous TimerTask and Runnable in createTimerTask, where
     * this refers to the inner object.
     */
    private Activity inCCTVActivity = this;

    /**
     * Cast to GLSurfaceView in onResume and onPause, and replaced by the surface handed back once
     * rendering is ready.
     */
    private SurfaceView mVideoView;
    private AndroidVideoWindowImpl androidVideoWindowImpl;

    /**
     * Static like isAudioOpen, but onCreate overwrites it from UCFManager, and onResume pushes it
     * back to UCFManager each time the activity resumes.
     */
    private static boolean isMuted;

    private ImageButton speaker;
    private ImageButton bluetooth;
    private ImageButton openaudio;
    private ImageButton quality;

    private TextView toast;
    private QualityHandler handler;

    private TextView calleeDeviceName;

    /**
     * Makes onCallStreamsRunning reveal the open-audio button at most once per activity instance.
     */
    private boolean openAudioFirstTimeVisible = false;
    /**
     * Replaced on each speaker or bluetooth tap, and cancelled by its own task and in onDestroy.
     */
    Timer audioButtonsTimer = new Timer();
    private ConstraintLayout nextCam;
    private ConstraintLayout mute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("AutoInsertion onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auto_insertion);

        // API 27 and above use the activity methods and ask the keyguard to dismiss itself; older
        // releases get the same effect through window flags. In both branches the screen is kept
        // on for the whole call.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        findViewById(R.id.hangUp).setOnClickListener(this);

        findViewById(R.id.door).setOnClickListener(this);
        findViewById(R.id.gate).setOnClickListener(this);

        toast = findViewById(R.id.quality_toast);

        nextCam = findViewById(R.id.nextcam);
        nextCam.setOnClickListener(this);

        mute = findViewById(R.id.mute);
        mute.setOnClickListener(this);

        speaker = findViewById(R.id.speaker_toggle);
        speaker.setOnClickListener(this);

        bluetooth = findViewById(R.id.bluetooth_toggle);
        bluetooth.setOnClickListener(this);

        // The layout block below hides this button again in both branches; onAudioOutputChanged
        // shows it again once audio has been opened.
        if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            bluetooth.setVisibility(View.VISIBLE);
            bluetooth.setSelected(true);
        } else {
            bluetooth.setVisibility(View.GONE);
        }

        quality = findViewById(R.id.quality);
        quality.setOnClickListener(this);

        openaudio = findViewById(R.id.openaudio_toggle);
        openaudio.setOnClickListener(this);
        openaudio.setSelected(true);

        // Audio opened: speaker and mute are offered and camera switching is hidden. Not opened:
        // only the camera switch is offered, and the open-audio button waits for
        // onCallStreamsRunning.
        if (isAudioOpen) {
            speaker.setVisibility(View.VISIBLE);
            bluetooth.setVisibility(View.GONE);
            openaudio.setVisibility(View.GONE);
            nextCam.setVisibility(View.GONE);
            mute.setVisibility(View.VISIBLE);
        } else {
            speaker.setVisibility(View.GONE);
            bluetooth.setVisibility(View.GONE);
            openaudio.setVisibility(View.GONE);
            nextCam.setVisibility(View.VISIBLE);
            mute.setVisibility(View.GONE);
        }
        // Covers a call whose streams were already running when this instance was created, so the
        // open-audio button can still appear.
        if (UCFCallManager.getInstance().getActiveCallStatus() == ECallStatus.StreamsRunning) {
            onCallStreamsRunning();
        }

        calleeDeviceName = findViewById(R.id.calleeDeviceName);
        String calleeName = UCFCallManager.getInstance().getActiveCalleeDeviceName();
        // Truncates the name to the configured maximum, and Math.min keeps short names whole. With
        // a limit of 10, "Front door camera" becomes "Front door" and "Gate" stays as it is. The
        // name must be non-null because length() is called on it.
        calleeName = calleeName.substring(0, Math.min(calleeName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        calleeDeviceName.setText(calleeName);

        UCFManager.getInstance().autoRouteAudio(this);

        // Lets call events such as running streams, termination and output changes reach this
        // activity; the listener is removed in onDestroy.
        UCFCallManager.getInstance().addListener(this);
        isMuted = UCFManager.getInstance().isMuted();
        mute.setSelected(isMuted);

        mVideoView = findViewById(R.id.videoSurface);
        // The rendering callbacks attach the surface to UCFManager when it is ready and detach it
        // when it is destroyed; preview surfaces are ignored.
        androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, null, new AndroidVideoWindowImpl.VideoWindowListener() {
            @Override
            public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl androidVideoWindow, SurfaceView surfaceView) {
                UCFManager.getInstance().setVideoView(androidVideoWindow);
                mVideoView = surfaceView;
            }

            @Override
            public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindow) {
                UCFManager.getInstance().resetVideoView();
            }

            @Override
            public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl androidVideoWindow, SurfaceView surfaceView) {
            }

            @Override
            public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindow) {
            }
        });

        // Starts the one-second quality poll, which onDestroy stops.
        runQualityHandler();
    }

    @Override
    protected void onResume() {
        Log.d("AutoInsertion onResume");
        super.onResume();
        // Resumes the GL surface and reattaches the video window, undoing what onPause does to
        // both.
        if (mVideoView != null) {
            ((GLSurfaceView) mVideoView).onResume();
        }

        if (androidVideoWindowImpl != null) {
            synchronized (androidVideoWindowImpl) {
                UCFManager.getInstance().setVideoView(androidVideoWindowImpl);
            }
        }

        // Re-applies the mute state held in the static field.
        UCFManager.getInstance().setMuted(isMuted);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks UCFManager to keep the current audio output across the restart below; the static
        // isAudioOpen restores the button layout in the new instance.
        UCFManager.getInstance().mantainAudioOutput();
        // Restart the activity so the video surface is laid out again
        finish();
        startActivity(getIntent());
    }

    /**
     * Creates the handler lazily, then posts the first quality poll.
     */
    private void runQualityHandler() {
        if (handler == null) {
            handler = new QualityHandler();
        }
        handler.start();
    }

    @Override
    public void onCallRequestAccepted() {
        super.onCallRequested();
        String calleeName = UCFCallManager.getInstance().getActiveCalleeDeviceName();
        calleeName = calleeName.substring(0, Math.min(calleeName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        calleeDeviceName.setText(calleeName);
    }

    @Override
    public void onCallStreamsRunning() {
        // Shows the open-audio button the first time streams run, and only while audio is not yet
        // open. After a restart with isAudioOpen true, for example, the button stays hidden.
        if (!openAudioFirstTimeVisible && !isAudioOpen) {
            openAudioFirstTimeVisible = true;
            openaudio.setVisibility(View.VISIBLE);
        }

        UCFCallManager.getInstance().setTheDeviceAsReachableIfContacted();
    }

    @Override
    public void onCallTerminated() {
        super.onCallTerminated();
        // Clears the static flag so the screen for the next call starts with audio closed.
        isAudioOpen = false;
        finish();
    }

    @Override
    public void onAudioOutputChanged(IAudioOutputChangedListener.EAudioOutput outputType) {
        Log.d("Audio output changed to ", outputType);

        if (openaudio.getVisibility() == View.VISIBLE) {
            // Audio has not been opened yet
            return;
        }

        // Mirrors the new output in the toggles. Bluetooth selects the bluetooth button and
        // deselects speaker; Speaker selects speaker; headset, earpiece and any other output
        // deselect both. Outside the Bluetooth case, the bluetooth button is shown only while a
        // headset is available.
        switch (outputType) {
            case Bluetooth:
                speaker.setSelected(false);
                bluetooth.setVisibility(View.VISIBLE);
                bluetooth.setSelected(true);
                break;

            case Headset:
            case EarSpeaker:
                speaker.setSelected(false);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;

            case Speaker:
                speaker.setSelected(true);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;

            default:
                speaker.setSelected(false);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onAudioDeviceCommandChanged(IAudioDeviceCommandListener.EAudioDeviceCommand commandType) {
        // Only the terminate command is handled: the call is ended if it is still active, and the
        // screen closes with the same result code as the hang-up button.
        if (commandType == IAudioDeviceCommandListener.EAudioDeviceCommand.TERMINATE_CALL) {
            if (UCFCallManager.getInstance().isCallActive()) {
                UCFCallManager.getInstance().terminateActiveCall();
            }
            setResult(57);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; any id not listed falls through with no effect.
        switch (v.getId()) {
            case R.id.hangUp:
                Log.d("HangUp button pressed");
                isAudioOpen = false;
                UCFCallManager.getInstance().terminateActiveCall();

                setResult(57);
                finish();
                break;
            case R.id.door:
                Log.d("Open door button pressed");
                UCFCallManager.getInstance().openDoor();
                Toast.makeText(getApplicationContext(), getString(R.string.incall_open_door_command_sent), Toast.LENGTH_SHORT).show();

                break;
            case R.id.gate:
                Log.d("Open gate button pressed");
                UCFCallManager.getInstance().openGate();
                Toast.makeText(getApplicationContext(), getString(R.string.incall_open_gate_command_sent), Toast.LENGTH_SHORT).show();
                break;

            case R.id.mute:
                Log.d("Mute button pressed");
                // Flips the local state first, then applies it to UCFManager and the button so all
                // three agree.
                isMuted = !isMuted;
                UCFManager.getInstance().setMuted(isMuted);
                mute.setSelected(isMuted);
                break;

            case R.id.nextcam:
                Log.d("Nextcam button pressed");
                UCFCallManager.getInstance().nextAutoinsertion();
                break;

            case R.id.openaudio_toggle:
                // Switches to the audio layout, with speaker and mute shown and the camera switch
                // and open-audio button hidden. It then routes audio automatically and asks the
                // call manager to open the station's audio. The static flag keeps this layout
                // after a restart.
                isAudioOpen = true;
                speaker.setVisibility(View.VISIBLE);
                bluetooth.setVisibility(View.GONE);
                openaudio.setVisibility(View.GONE);
                nextCam.setVisibility(View.GONE);
                mute.setVisibility(View.VISIBLE);
                UCFManager.getInstance().autoRouteAudio(this);
                UCFCallManager.getInstance().openAutoinsertionAudio();
                break;

            case R.id.speaker_toggle:
                speaker.setSelected(!speaker.isSelected());
                // Speaker and bluetooth selection are mutually exclusive
                bluetooth.setSelected(false);

                // Debounce: the pending timer is cancelled and a fresh 100 ms task is scheduled,
                // so quick successive taps route audio once, using the final selection. A
                // cancelled Timer cannot schedule again, hence the new instance.
                if (audioButtonsTimer != null) {
                    audioButtonsTimer.cancel();
                    audioButtonsTimer.purge();
                }
                audioButtonsTimer = new Timer();
                audioButtonsTimer.schedule(createTimerTask(), 100);
                break;

            case R.id.bluetooth_toggle:
                bluetooth.setSelected(!bluetooth.isSelected());
                // Speaker and bluetooth selection are mutually exclusive
                speaker.setSelected(false);

                // Same 100 ms debounce as the speaker toggle.
                if (audioButtonsTimer != null) {
                    audioButtonsTimer.cancel();
                    audioButtonsTimer.purge();
                }
                audioButtonsTimer = new Timer();
                audioButtonsTimer.schedule(createTimerTask(), 100);
                break;

            case R.id.quality:
                // Fades the quality label in over 500 ms. The second animation, offset by 3000 ms,
                // fades it out over another 500 ms, so the label stays readable for about three
                // seconds.
                Animation fade_in = new AlphaAnimation(0.0f, 1.0f);
                fade_in.setDuration(500);
                fade_in.setInterpolator(new LinearInterpolator());

                Animation fade_out = new AlphaAnimation(1.0f, 0.0f);
                fade_out.setDuration(500);
                fade_out.setStartOffset(3000);
                fade_out.setInterpolator(new LinearInterpolator());

                AnimationSet animation = new AnimationSet(this, null);
                animation.addAnimation(fade_in);
                animation.addAnimation(fade_out);

                toast.startAnimation(animation);
                break;

        }
    }

    // Routes audio on the UI thread according to the selected buttons
    private TimerTask createTimerTask() {
        // The TimerTask runs on the Timer's background thread, so the view reads and the routing
        // are posted to the UI thread. Speaker takes precedence over bluetooth, and with neither
        // selected audio goes to the receiver.
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (speaker.isSelected()) {
                            UCFManager.getInstance().routeAudioToSpeaker(inCCTVActivity);
                        } else if (bluetooth.isSelected()) {
                            UCFManager.getInstance().routeAudioToBluetooth(inCCTVActivity);
                        } else {
                            UCFManager.getInstance().routeAudioToReceiver(inCCTVActivity);
                        }
                        // Stops the timer's thread once this one-shot task has run.
                        if(audioButtonsTimer != null) {
                            audioButtonsTimer.cancel();
                            audioButtonsTimer.purge();
                        }
                    }
                });
            }
        };
    }

    @Override
    public void onPause() {
        // Detaches the video window under the same lock used in onResume, then pauses the GL
        // surface before the activity itself pauses.
        if (androidVideoWindowImpl != null) {
            synchronized (androidVideoWindowImpl) {
                UCFManager.getInstance().resetVideoView();
            }
        }

        if (mVideoView != null) {
            ((GLSurfaceView) mVideoView).onPause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("AutoInsertion onDestroy");
        // Cancelling first keeps a pending routing task from running against this activity after
        // it is destroyed.
        if (audioButtonsTimer != null) {
            audioButtonsTimer.cancel();
            audioButtonsTimer.purge();
        }
        UCFCallManager.getInstance().removeListener(this);

        // If the call continues after this screen closes, the current audio output is kept.
        if (UCFManager.isInstanciated()) {
            if (UCFCallManager.getInstance().isCallActive()) {
                UCFManager.getInstance().mantainAudioOutput();
            }
        }

        if (handler != null) {
            handler.destroy();
        }

        if (mVideoView != null) {
            mVideoView = null;
        }
        if (androidVideoWindowImpl != null) {
            androidVideoWindowImpl.release();
            androidVideoWindowImpl = null;
        }

        super.onDestroy();
    }

    /**
     * Empty body, so the back key is swallowed; the screen closes itself through hang-up, a
     * terminate command or call termination.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Created on the UI thread in onCreate, so the posted runnable runs there and may update
     * views.
     */
    private class QualityHandler extends Handler {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ECallQuality quality = UCFCallManager.getInstance().getActiveCallCurrentQuality();
                // Colours the label text and swaps the quality icon; any value other than High,
                // Medium or Low leaves both unchanged. The runnable re-posts itself every 1000 ms
                // until destroy removes it.
                switch (quality) {
                    case High:
                        toast.setTextColor(getResources().getColor(R.color.quality_green));
                        AutoInsertion.this.quality.setImageResource(R.drawable.call_quality_high);
                        break;
                    case Medium:
                        toast.setTextColor(getResources().getColor(R.color.quality_yellow));
                        AutoInsertion.this.quality.setImageResource(R.drawable.call_quality_medium);
                        break;
                    case Low:
                        toast.setTextColor(getResources().getColor(R.color.quality_red));
                        AutoInsertion.this.quality.setImageResource(R.drawable.call_quality_low);
                        break;
                }
                QualityHandler.this.postDelayed(this, 1000);
            }
        };

        void start() {
            post(runnable);
        }

        void destroy() {
            removeCallbacks(runnable);
        }
    }
}
