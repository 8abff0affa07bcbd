/*
 * Runs the screen of an active call. It wakes and unlocks the display, shows the caller name,
 * wires up the hang-up, door, gate, mute, speaker, Bluetooth and quality controls, and hosts the
 * remote video surface. A tap on speaker or Bluetooth only changes which button is selected. A 100
 * ms timer then reads those states and asks UCFManager to route the audio, so the buttons hold the
 * chosen route. Output changes reported by the SDK come back through onAudioOutputChanged to
 * re-sync the buttons. A QualityHandler on the main looper polls call quality every second, and
 * the video window is attached to UCFManager in onResume and detached in onPause.
 */
package it.norbero.callforwarding_app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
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
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class InCall extends UCFInCallActivity implements View.OnClickListener {
    /**
     * Holds this same activity so the anonymous runnables in createTimerTask can pass it to the
     * UCFManager routing calls.
     */
    private Activity inCallActivity;
    /**
     * Starts as the layout surface and is replaced by the surface given in
     * onVideoRenderingSurfaceReady; onResume and onPause treat it as a GLSurfaceView.
     */
    private SurfaceView mVideoView;
    private AndroidVideoWindowImpl androidVideoWindowImpl;
    private ConstraintLayout mute;
    private ImageButton speaker;
    private ImageButton bluetooth;
    private ImageButton quality;
    private TextView callerName;
    /**
     * Created on first use by runQualityHandler; its polling is stopped in onDestroy.
     */
    private QualityHandler handler;
    /**
     * Label that the quality button fades in and out; its text colour follows the polled quality.
     */
    private TextView toast;
    /**
     * Static, so it is shared by every InCall instance, including one relaunched by
     * onConfigurationChanged; onCreate reloads it from UCFManager and onResume pushes it back.
     */
    private static boolean isMuted;

    public InCall() {
        inCallActivity = this;
    }

    /**
     * Timer that delays audio routing; each speaker or Bluetooth tap cancels it and schedules a
     * fresh one.
     */
    Timer audioButtonsTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("InCall onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // From API 27 the activity methods and a keyguard dismiss request are used; older releases
        // get the same effect through window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        findViewById(R.id.hangUp).setOnClickListener(this);
        findViewById(R.id.door).setOnClickListener(this);
        findViewById(R.id.gate).setOnClickListener(this);
        toast = findViewById(R.id.quality_toast);
        mute = findViewById(R.id.mute);
        mute.setOnClickListener(this);
        speaker = findViewById(R.id.speaker_toggle);
        // Speaker starts out shown as selected until onAudioOutputChanged reports the real output.
        speaker.setSelected(true);
        speaker.setOnClickListener(this);
        bluetooth = findViewById(R.id.bluetooth_toggle);
        bluetooth.setOnClickListener(this);
        // The Bluetooth button is shown only when a headset is available, and then it also starts
        // selected alongside speaker.
        if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            bluetooth.setVisibility(View.VISIBLE);
            bluetooth.setSelected(true);
        } else {
            bluetooth.setVisibility(View.GONE);
        }
        quality = findViewById(R.id.quality);
        quality.setOnClickListener(this);
        String tGiveNameActiveCall = UCFCallManager.getInstance().getActiveCallerName();
        // Cuts the name to the configured maximum length. With a 20-character name and a limit of
        // 12, only the first 12 characters are shown; shorter names are kept whole.
        String nameDisplayed = tGiveNameActiveCall
                .substring(0, Math.min(tGiveNameActiveCall.length(),
                                       UCFCustoms.getMaxDisplayNameLabelLength()));
        callerName = (TextView) findViewById(R.id.callerName);
        callerName.setText(nameDisplayed);

        UCFManager.getInstance().autoRouteAudio(this);

        // Mute state is read from UCFManager rather than kept from the static field, so a
        // relaunched screen matches the engine.
        isMuted = UCFManager.getInstance().isMuted();
        mute.setSelected(isMuted);

        // Intercom calls start with the video frame hidden; onCallRequestAccepted makes it visible
        // again.
        if (UCFCallManager.getInstance().isRequestedOrActiveCallIntercom()) {
            findViewById(R.id.video_frame).setVisibility(View.INVISIBLE);
        }

        mVideoView = (SurfaceView) findViewById(R.id.videoSurface);
        // No preview surface is passed, so only the rendering callbacks act. They hand the window
        // to UCFManager when its surface is ready and clear it when the surface is destroyed.
        androidVideoWindowImpl =
                new AndroidVideoWindowImpl(mVideoView, null,
                                           new AndroidVideoWindowImpl.VideoWindowListener() {
                                               @Override
                                               public void onVideoRenderingSurfaceReady(
                                                       AndroidVideoWindowImpl vw,
                                                       SurfaceView surface) {
                                                   UCFManager.getInstance().setVideoView(vw);
                                                   mVideoView = surface;
                                               }

                                               @Override
                                               public void onVideoRenderingSurfaceDestroyed(
                                                       AndroidVideoWindowImpl vw) {
                                                   UCFManager.getInstance().resetVideoView();
                                               }

                                               @Override
                                               public void onVideoPreviewSurfaceReady(
                                                       AndroidVideoWindowImpl vw,
                                                       SurfaceView surface) {}

                                               @Override
                                               public void onVideoPreviewSurfaceDestroyed(
                                                       AndroidVideoWindowImpl vw) {}
                                           });

        // Quality polling starts once the views it updates have been found.
        runQualityHandler();
    }

    @Override
    protected void onResume() {
        Log.d("InCall onResume");
        super.onResume();

        // Resumes the GL rendering that onPause paused.
        if (mVideoView != null) {
            ((GLSurfaceView) mVideoView).onResume();
        }

        if (androidVideoWindowImpl != null) {
            // Locks the window object so this attach and the detach in onPause, which takes the
            // same lock, do not interleave.
            synchronized (androidVideoWindowImpl) {
                UCFManager.getInstance().setVideoView(androidVideoWindowImpl);
            }
        }
        // Applies the stored mute state to the engine each time the screen comes back to the
        // foreground.
        UCFManager.getInstance().setMuted(isMuted);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity does not adapt its layout. It keeps the current audio output, finishes, and
        // starts itself again with the same intent, so onCreate rebuilds every view for the new
        // configuration.
        UCFManager.getInstance().mantainAudioOutput();
        finish();
        startActivity(getIntent());
    }

    private void runQualityHandler() {
        // Reuses an existing handler; start posts the polling runnable at once.
        if (handler == null) {
            handler = new QualityHandler();
        }
        handler.start();
    }

    @Override
    public void onCallRequestAccepted() {
        super.onCallRequested();
        // Shows the video frame that onCreate hid for intercom calls.
        findViewById(R.id.video_frame).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallTerminated() {
        super.onCallTerminated();
        // Closes the screen once the SDK reports that the call has ended.
        finish();
    }

    @Override
    public void onAudioOutputChanged(final IAudioOutputChangedListener.EAudioOutput audioOutput) {
        Log.d("Audio output changed to ", audioOutput);
        // Mirrors the reported output onto the buttons. Only Speaker selects the speaker button
        // and only Bluetooth selects the Bluetooth button. For every other output, Bluetooth stays
        // visible but unselected while a headset is available, and is hidden otherwise.
        switch (audioOutput) {
            case EarSpeaker:
            case Headset:
                speaker.setSelected(false);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;
            case Bluetooth:
                speaker.setSelected(false);
                bluetooth.setVisibility(View.VISIBLE);
                bluetooth.setSelected(true);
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
    public void onAudioDeviceCommandChanged(final IAudioDeviceCommandListener.EAudioDeviceCommand audioDeviceCommand) {
        // Only TERMINATE_CALL is handled and other device commands are ignored. The call is ended
        // only if it is still active, but the activity finishes with result 57 either way.
        if (audioDeviceCommand == IAudioDeviceCommandListener.EAudioDeviceCommand.TERMINATE_CALL) {
            if (UCFCallManager.getInstance().isCallActive()) {
                UCFCallManager.getInstance().terminateActiveCall();
            }
            setResult(57);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.speaker_toggle:
                // Toggles speaker and clears Bluetooth so that at most one route button is
                // selected. The actual routing waits 100 ms, so quick taps collapse into one route
                // change based on the final state.
                speaker.setSelected(!speaker.isSelected());
                bluetooth.setSelected(false);
                // A cancelled Timer cannot schedule again, so a new one is created after
                // cancelling.
                if (audioButtonsTimer != null) {
                    audioButtonsTimer.cancel();
                    audioButtonsTimer.purge();
                }
                audioButtonsTimer = new Timer();
                audioButtonsTimer.schedule(createTimerTask(), 100);
                break;

            case R.id.bluetooth_toggle:
                // Same delayed routing as speaker; when both buttons end up unselected, the task
                // routes audio to the receiver.
                bluetooth.setSelected(!bluetooth.isSelected());
                speaker.setSelected(false);
                if (audioButtonsTimer != null) {
                    audioButtonsTimer.cancel();
                    audioButtonsTimer.purge();
                }
                audioButtonsTimer = new Timer();
                audioButtonsTimer.schedule(createTimerTask(), 100);
                break;

            case R.id.hangUp:
                Log.d("HangUp button pressed");
                UCFCallManager.getInstance().terminateActiveCall();
                // Result 57 goes back to the caller, the same code used for a device terminate
                // command.
                setResult(57);
                // When UCFCustoms reports the service as found but its alert not yet shown,
                // Launcher is brought to the top and the activities above it are cleared before
                // this one finishes.
                if (UCFCustoms.getInstance().getCallMeFiveServiceFound() &&
                    !UCFCustoms.getInstance().getCallMeFiveServiceFoundAlertShown()) {
                    Intent intent = new Intent(this, Launcher.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                break;

            case R.id.quality:
                // The label fades in over 0–500 ms and stays fully opaque until 3000 ms, when the
                // fade-out starts. It reaches zero opacity at 3500 ms; both animations run
                // together inside one set.
                final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(500);
                fadeIn.setInterpolator(new LinearInterpolator());
                final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(500);
                fadeOut.setStartOffset(3000);
                fadeOut.setInterpolator(new LinearInterpolator());
                final AnimationSet animationSet = new AnimationSet(this, null);
                animationSet.addAnimation(fadeIn);
                animationSet.addAnimation(fadeOut);
                toast.startAnimation(animationSet);
                break;

            case R.id.door:
                Log.d("Open door button pressed");
                // The command is sent before the check. For intercom calls the toast reports the
                // command as not valid; otherwise it confirms that the command was sent.
                UCFCallManager.getInstance().openDoor();
                if (UCFCallManager.getInstance().isRequestedOrActiveCallIntercom()) {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.incall_command_not_valid),
                                   Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.incall_open_door_command_sent),
                                   Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case R.id.gate:
                Log.d("Open gate button pressed");
                // Same send-then-report pattern as the door button.
                UCFCallManager.getInstance().openGate();
                if (UCFCallManager.getInstance().isRequestedOrActiveCallIntercom()) {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.incall_command_not_valid),
                                   Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.incall_open_gate_command_sent),
                                   Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case R.id.mute:
                Log.d("Mute button pressed");
                // Flips the shared static flag, then applies it to the engine and to the button.
                isMuted = !isMuted;
                UCFManager.getInstance().setMuted(isMuted);
                mute.setSelected(isMuted);
                break;
        }
    }

    /**
     * Builds the task for the routing timer. Timer runs it on its own thread, so the work is
     * dispatched to the UI thread before the button states are read.
     */
    private TimerTask createTimerTask() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        // Speaker wins if both buttons are selected; if neither is selected, audio
                        // goes to the receiver.
                        if (speaker.isSelected()) {
                            UCFManager.getInstance().routeAudioToSpeaker(inCallActivity);
                        } else if (bluetooth.isSelected()) {
                            UCFManager.getInstance().routeAudioToBluetooth(inCallActivity);
                        } else {
                            UCFManager.getInstance().routeAudioToReceiver(inCallActivity);
                        }
                        // Cancels the current routing timer once routing is done so that its
                        // thread ends.
                        if (audioButtonsTimer != null) {
                            audioButtonsTimer.cancel();
                            audioButtonsTimer.purge();
                        }
                    }
                });
            }
        };
        return timerTask;
    }

    @Override
    public void onPause() {
        // Detaches the video window from UCFManager under the same lock onResume uses, then pauses
        // GL rendering.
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
        Log.d("InCall onDestroy");
        // Drops any pending routing task so it cannot run against a destroyed screen.
        if (audioButtonsTimer != null) {
            audioButtonsTimer.cancel();
            audioButtonsTimer.purge();
        }
        // The call-state check runs only while UCFManager is instantiated; it keeps the audio
        // output for a call that is still active.
        if (UCFManager.isInstanciated() && UCFCallManager.getInstance().isCallActive()) {
            UCFManager.getInstance().mantainAudioOutput();
        }
        if (handler != null) {
            // Removes the pending poll; otherwise the runnable would keep re-posting itself every
            // second after the activity is gone.
            handler.destroy();
        }
        if (mVideoView != null) {
            mVideoView = null;
        }
        // Releases the video window and clears the field so that later lifecycle calls skip the
        // video work.
        if (androidVideoWindowImpl != null) {
            androidVideoWindowImpl.release();
            androidVideoWindowImpl = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // forced not possible leaving InCall Activity from button or swipe gesture
    }

    /**
     * Handler on the main looper whose runnable reads the active call quality, sets the icon and
     * label colour, and re-posts itself every 1000 ms until destroy removes it.
     */
    private class QualityHandler extends Handler {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ECallQuality callQuality = UCFCallManager.getInstance().getActiveCallCurrentQuality();
                // A quality value other than Low, Medium or High leaves the icon and colour
                // unchanged but is still rescheduled.
                switch (callQuality) {
                    case Low:
                        toast.setTextColor(getResources().getColor(R.color.quality_red));
                        quality.setImageResource(R.drawable.call_quality_low);
                        break;
                    case Medium:
                        toast.setTextColor(getResources().getColor(R.color.quality_yellow));
                        quality.setImageResource(R.drawable.call_quality_medium);
                        break;
                    case High:
                        toast.setTextColor(getResources().getColor(R.color.quality_green));
                        quality.setImageResource(R.drawable.call_quality_high);
                        break;
                }
                QualityHandler.this.postDelayed(this, 1000);
            }
        };

        void start() {
            // Posts at once, so the first poll runs on the next loop pass; calling start again
            // while polling would add a second self-posting chain.
            QualityHandler.this.post(runnable);
        }

        void destroy() {
            QualityHandler.this.removeCallbacks(runnable);
        }
    }
}
