/*
 * Shows the ringing-call screen over the lock screen, or closes at once when no call is ringing.
 * When a call is ringing, it fills in the caller's name and, for calls that are not intercom, an
 * early-media video area the user can open by tapping. Two sliders answer or decline through the
 * call manager singleton, and a successful answer opens InCall. After setup it registers as a call
 * listener, unregisters in onDestroy, and closes when the call ends, is released or fails. The
 * video window is handed to the manager on resume and from the surface callbacks, withdrawn on
 * pause, and released on destroy.
 */
package it.norbero.callme;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.ICallChangedListener;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ECallStatus;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.VideoWindowListener;

/**
 * Incoming call menu
 * 
 */
public class IncomingCall extends Activity implements ICallChangedListener,
		VideoWindowListener {
	/**
	 * Built only for calls that are not intercom, and stays null for intercom calls or when
	 * onCreate returns early. The null checks in onResume, onPause and onDestroy therefore skip
	 * all video work in those cases.
	 */
	private AndroidVideoWindowImpl androidVideoWindowImpl;
	private SurfaceView mVideoView;
	private LinearLayout mViewCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.incoming);

		// Together these flags turn the screen on and show the activity above the keyguard, so a
		// call arriving on a locked device is visible.
		int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		getWindow().addFlags(flags);

		// If the call already stopped ringing, the screen leaves with RESULT_OK before any view or
		// listener setup is done.
		if (!UCFCallManager.getInstance().isCallRinging()) {
			setResult(Activity.RESULT_OK);
			finish();
			return;
		}

		String displayName = UCFCallManager.getInstance().getRingingCallerName();

		TextView callerName = (TextView) findViewById(R.id.callerName);
		callerName.setText(displayName);

		// Intercom calls hide the whole video frame and never create the video window.
		if (UCFCallManager.getInstance().isRingingCallIntercom()) {
			findViewById(R.id.video_frame).setVisibility(View.INVISIBLE);
		} else {

			mVideoView = (SurfaceView) findViewById(R.id.videoSurface);
			androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView,
					null, this);

			mViewCamera = (LinearLayout) findViewById(R.id.viewCamera);
			// A tap asks the manager to accept early media on the ringing call, then swaps the
			// camera placeholder for the video surface.
			mViewCamera.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UCFCallManager.getInstance().acceptEarlyMediaOnRingingCall();
					mViewCamera.setVisibility(View.GONE);
					mVideoView.setVisibility(View.VISIBLE);
				}
			});

			// When early media is already flowing as the screen is created, the video surface is
			// shown without waiting for a tap.
			if (UCFCallManager.getInstance().getRingingCallStatus() == ECallStatus.IncomingEarlyMedia) {
				mViewCamera.setVisibility(View.GONE);
				mVideoView.setVisibility(View.VISIBLE);
			}
		}

		Slider accept = (Slider) findViewById(R.id.accept);
		accept.setOnTriggerListener(new SliderTriggered() {

			public void onHandleTriggered() {
				// InCall opens only when answering returns true, but finish runs either way, so
				// this screen closes even if the answer fails.
				if (UCFCallManager.getInstance().answerRingingCall()) {
					startActivity(new Intent().setClass(IncomingCall.this,
							InCall.class));
				}
				finish();
			}
		});

		Slider reject = (Slider) findViewById(R.id.reject);
		reject.setOnTriggerListener(new SliderTriggered() {

			public void onHandleTriggered() {
				// Only the decline path sets RESULT_OK; the accept path sets no result.
				UCFCallManager.getInstance().declineCall();
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		UCFManager.getInstance().addListener(this);
	}

	@Override
	public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw,
			SurfaceView surface) {
		// The rendering and preview callbacks behave the same: they give the window to the manager
		// and keep the surface it reports.
		UCFManager.getInstance().setVideoView(vw);
		mVideoView = surface;
	}

	@Override
	public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
	}

	@Override
	public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw,
			SurfaceView surface) {
		UCFManager.getInstance().setVideoView(vw);
		mVideoView = surface;
	}

	@Override
	public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The call may have ended while the screen was paused, so this check runs again on every
		// resume.
		if (!UCFCallManager.getInstance().isCallRinging()) {
			finish();
		} else if (mVideoView != null && androidVideoWindowImpl != null) {
			((GLSurfaceView) mVideoView).onResume();

			// Uses the same lock as the reset in onPause, so setting and clearing the manager's
			// video view cannot overlap.
			synchronized (androidVideoWindowImpl) {
				UCFManager.getInstance().setVideoView(androidVideoWindowImpl);
			}
		}
	}

	@Override
	public void onPause() {
		// The window is withdrawn from the manager before the GL surface is paused.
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
		UCFManager.getInstance().removeListener(this);
		if (mVideoView != null) {
			mVideoView = null;
		}
		if (androidVideoWindowImpl != null) {
			// The window is released after the listener is removed, and the field is cleared so it
			// cannot be used again.
			androidVideoWindowImpl.release();
			androidVideoWindowImpl = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Do nothing: back is disabled on the incoming call screen
	}

	@Override
	public void callChanged(ECallStatus state) {
		// Any of these three terminal states closes the screen; other states fall through to the
		// speaker check.
		if (ECallStatus.CallEnd == state || ECallStatus.Released == state
				|| ECallStatus.Error == state) {
			finish();
		}
		
		// Once media streams run, the speaker follows the mode set in the SDK customization.
		if (state == ECallStatus.StreamsRunning) {
			// Apply the configured speaker mode
			UCFManager.getInstance().setSpeakerEnabled(this, UCFCustoms.getInstance().getSpeakerMode());
		}
	}
}
