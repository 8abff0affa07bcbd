/*
 * Shows a ringing call. It wakes and unlocks the display, shows the shortened caller name, and
 * offers accept and reject sliders with animated arrows. For calls that are not intercom calls it
 * builds a remote video window and a camera button that accepts early media on demand; intercom
 * calls hide the video frame instead. Accepting, by slider or device command, unmutes the call,
 * answers it and, if that succeeds, swaps this screen for InCall; rejecting declines the call and
 * finishes. The video window is attached to UCFManager in onResume and detached in onPause.
 */
package it.norbero.callforwarding_app;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.norbero.callforwarding_app.views.Slider;
import it.norbero.callforwarding_app.views.SliderTriggered;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.activities.UCFIncomingCallActivity;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.logger.Log;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class IncomingCall extends UCFIncomingCallActivity {
    /**
     * This field, mVideoView and androidVideoWindowImpl are set only for calls that are not
     * intercom calls; otherwise they stay null and the lifecycle methods skip the video work.
     */
    private LinearLayout mViewCamera;
    private SurfaceView mVideoView;
    private AndroidVideoWindowImpl androidVideoWindowImpl;

    public IncomingCall() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Creating IncomingCall activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        // Same lock-screen handling as InCall: the activity methods from API 27, window flags on
        // older releases.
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
        String tGiveNameRingingCall = UCFCallManager.getInstance().getRingingCallerName();
        // Cuts the name to the configured maximum length. With a limit of 12, a 20-character name
        // shows its first 12 characters, and a 5-character name is kept whole.
        String nameDisplayed = tGiveNameRingingCall
                .substring(0, Math.min(tGiveNameRingingCall.length(),
                            UCFCustoms.getMaxDisplayNameLabelLength()));
        ((TextView) findViewById(R.id.callerName)).setText(nameDisplayed);
        ((Slider) findViewById(R.id.accept)).setOnTriggerListener(new SliderTriggered() {
            @Override
            public void onHandleTriggered() {
                acceptCall();
            }
        });
        ((Slider) findViewById(R.id.reject)).setOnTriggerListener(new SliderTriggered() {
            @Override
            public void onHandleTriggered() {
                rejectCall();
            }
        });
        // Starts both arrow frame animations as soon as the layout is built.
        ImageView imageView1 = (ImageView) findViewById(R.id.greenarrows);
        imageView1.setBackgroundResource(R.drawable.greenarrows_animation);
        AnimationDrawable greenAnimation = (AnimationDrawable) imageView1.getBackground();
        ImageView imageView2 = (ImageView) findViewById(R.id.redarrows);
        imageView2.setBackgroundResource(R.drawable.redarrows_animation);
        AnimationDrawable redAnimation = (AnimationDrawable) imageView2.getBackground();
        greenAnimation.start();
        redAnimation.start();
        if (UCFCallManager.getInstance().isRingingCallIntercom()) {
            findViewById(R.id.video_frame).setVisibility(View.INVISIBLE);
        } else {
            mVideoView = (SurfaceView) findViewById(R.id.videoSurface);
            // The listener acts only when the rendering surface becomes ready; its destroy
            // callbacks are empty, so detaching from UCFManager happens only in onPause.
            androidVideoWindowImpl =
                    new AndroidVideoWindowImpl(mVideoView, null,
                                               new AndroidVideoWindowImpl.VideoWindowListener() {
                @Override
                public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw,
                                                         SurfaceView surface) {
                    UCFManager.getInstance().setVideoView(vw);
                    mVideoView = surface;
                }

                @Override
                public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw,
                                                       SurfaceView surface) {}

                @Override
                public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {}

                @Override
                public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {}
            });
            mViewCamera = (LinearLayout) findViewById(R.id.viewCamera);
            // Tapping the camera button accepts early media and swaps the button for the video
            // surface.
            mViewCamera.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UCFCallManager.getInstance().acceptEarlyMediaOnRingingCall();
                    mViewCamera.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.VISIBLE);
                }
            });
            // If the call is already in early media, the video shows at once; otherwise the camera
            // button appears only when early media is allowed.
            if (UCFCallManager.getInstance().getRingingCallStatus() == ECallStatus.IncomingEarlyMedia) {
                mViewCamera.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
            } else {
                if (UCFCallManager.getInstance().isEarlyMediaAllowed()) {
                    mViewCamera.setVisibility(View.VISIBLE);
                } else {
                    mViewCamera.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d("Resuming IncomingCall activity");
        super.onResume();

        // Both fields must be set, so intercom calls skip this. The GL view resumes and the window
        // is attached under the same lock that onPause takes.
        if (mVideoView != null && androidVideoWindowImpl != null) {
            ((GLSurfaceView) mVideoView).onResume();
            synchronized (androidVideoWindowImpl) {
                UCFManager.getInstance().setVideoView(androidVideoWindowImpl);
            }
        }
    }

    void acceptCall() {
        Log.d("Accepting call...");
        // Clears mute before answering so the call starts unmuted. If answerRingingCall returns
        // false, the screen stays open; finish only schedules the close, so InCall still starts
        // after it.
        UCFManager.getInstance().setMuted(false);
        if (UCFCallManager.getInstance().answerRingingCall()) {
            finish();
            Intent inCallIntent = new Intent().setClass(this, InCall.class);
            startActivity(inCallIntent);
        }
    }

    void rejectCall() {
        Log.d("Rejecting call...");
        UCFCallManager.getInstance().declineCall();
        // Returns -1, the value of Activity.RESULT_OK, to the caller.
        setResult(-1);
        // Same rule as the InCall hang-up: when UCFCustoms reports the service as found but its
        // alert not yet shown, Launcher is brought to the top with the activities above it
        // cleared.
        if (UCFCustoms.getInstance().getCallMeFiveServiceFound() &&
            !UCFCustoms.getInstance().getCallMeFiveServiceFoundAlertShown()) {
            Intent intent = new Intent(this, Launcher.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onCallTerminated() {
        super.onCallTerminated();
        finish();
    }

    @Override
    public void onAudioDeviceCommandChanged(final IAudioDeviceCommandListener.EAudioDeviceCommand audioDeviceCommand) {
        // Device accept and reject commands act only while a call is still ringing; any other
        // command is ignored.
        if (audioDeviceCommand == IAudioDeviceCommandListener.EAudioDeviceCommand.ACCEPT_CALL) {
            if (UCFCallManager.getInstance().isCallRinging()) {
                acceptCall();
            }
        } else if (audioDeviceCommand == IAudioDeviceCommandListener.EAudioDeviceCommand.REJECT_CALL) {
            if (UCFCallManager.getInstance().isCallRinging()) {
                rejectCall();
            }
        }
    }

    @Override
    public void onPause() {
        Log.d("Pausing IncomingCall activity");
        // Detaches the video window under the lock that onResume also takes, then pauses GL
        // rendering.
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
        // Releases the video window and clears both fields; for intercom calls they are already
        // null, so nothing is released.
        if (mVideoView != null) {
            mVideoView = null;
        }
        if (androidVideoWindowImpl != null) {
            androidVideoWindowImpl.release();
            androidVideoWindowImpl = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // forced not possible leaving IncomingCall Activity from button or swipe gesture
    }
}
