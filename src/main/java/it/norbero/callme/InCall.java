/*
 * Full-screen call UI that keeps the screen on and appears over the lock screen. It relays the
 * user's button taps (mute, speaker, hang up, door, gate) to the call SDK. It listens for call and
 * speaker changes, and closes itself whenever the manager reports that no call is active. The
 * video window is given to UCFManager while the activity is resumed and taken back in onPause. A
 * QualityHandler polls the call quality once per second from onCreate until onDestroy, updating
 * the quality icon and the toast colour.
 */
package it.norbero.callme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.opengl.GLSurfaceView;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.ICallChangedListener;
import it.norbero.callforwarding_sdk.ISpeakerChangedListener;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ECallQuality;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.receivers.UCFProximitySensorHandler;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.VideoWindowListener;

public class InCall extends Activity implements View.OnClickListener, ICallChangedListener, ISpeakerChangedListener,VideoWindowListener {
	private ImageButton speaker, quality;
	private RelativeLayout mute;
	/**
	 * Local copy of the mute state. It is read from UCFManager in onCreate and applied again in
	 * onResume, so the chosen state survives a pause.
	 */
	private boolean isMuted;
	/**
	 * Created and started by runQualityHandler. Its pending poll is removed in onDestroy.
	 */
	QualityHandler handler;
	private TextView toast;
	
    /**
     * Cast to GLSurfaceView in onResume and onPause, so the layout's videoSurface must be a
     * GLSurfaceView.
     */
    private SurfaceView mVideoView;
	private AndroidVideoWindowImpl androidVideoWindowImpl;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake during the call and shows the call over the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		setContentView(R.layout.call);
		
		findViewById(R.id.hangUp).setOnClickListener(this);
		findViewById(R.id.door).setOnClickListener(this);
		findViewById(R.id.gate).setOnClickListener(this);
		
		toast = (TextView) findViewById(R.id.quality_toast);
		mute = (RelativeLayout) findViewById(R.id.mute);
		mute.setOnClickListener(this);
		speaker = (ImageButton) findViewById(R.id.speaker_toggle);
		speaker.setOnClickListener(this);
		quality = (ImageButton) findViewById(R.id.quality);
		quality.setOnClickListener(this);
		
		String displayName = UCFCallManager.getInstance().getActiveCallerName();
		
		TextView callerName = (TextView) findViewById(R.id.callerName);
		callerName.setText(displayName);

		isMuted= UCFManager.getInstance().isMuted();
		mute.setSelected(isMuted);
		
		//If intercom hide the video (no video black)
		if(UCFCallManager.getInstance().isActiveCallIntercom()) {
			// INVISIBLE hides the video frame but keeps its space in the layout, so the other
			// controls do not move.
			findViewById(R.id.video_frame).setVisibility(View.INVISIBLE);
		}
		
		// Initializes the Video
		mVideoView = (SurfaceView) findViewById(R.id.videoSurface);
		// The third argument makes this activity receive the onVideo* surface callbacks below.
		androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, null, this);
		
		// The casts pick which addListener overload is used, registering this activity separately
		// for call changes and for speaker changes.
		UCFManager.getInstance().addListener((ICallChangedListener)this);
		UCFManager.getInstance().addListener((ISpeakerChangedListener)this);

		speaker.setSelected(UCFCustoms.getInstance().getSpeakerMode());
		
		runQualityHandler();
	}

	/**
	 * Reuses an existing handler. start posts the first poll at once, and each poll then schedules
	 * the next one.
	 */
	private void runQualityHandler() {
		if(handler == null)
			handler = new QualityHandler();
		handler.start();
	}
	
	@Override
	public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw,
			SurfaceView surface) {
		// Once the rendering surface exists, the window is handed to the manager so video can be
		// drawn into it.
		UCFManager.getInstance().setVideoView(vw);
		mVideoView = surface;
	} 

	@Override
	public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
		UCFManager.getInstance().resetVideoView();
	}

	@Override
	public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw,
			SurfaceView surface) {
	}

	@Override
	public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
	}
	
	@Override
	public void callChanged(ECallStatus status) {
		// Any status change while no call is active closes the screen. When the streams start
		// running, the saved speaker preference is applied to the live call.
		if(!UCFCallManager.getInstance().isCallActive())
			finish();
		else if(status == ECallStatus.StreamsRunning){
			UCFManager.getInstance().setSpeakerEnabled(this, UCFCustoms.getInstance().getSpeakerMode());
		}
	}

	@Override
	public void speakerChanged(boolean enabled) {
		speaker.setSelected(enabled);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The proximity sensor runs only while the screen is in the foreground. onPause
		// deactivates it.
		UCFProximitySensorHandler.getInstance(this).activate();
		
		if(!UCFCallManager.getInstance().isCallActive())
			finish();
		else {
			// Video part
			if(mVideoView != null)
				((GLSurfaceView)mVideoView).onResume();
			
			if (androidVideoWindowImpl != null) {
				// Locks the same window object that onPause locks, so setting and resetting the
				// view do not overlap.
				synchronized (androidVideoWindowImpl) {
					UCFManager.getInstance().setVideoView(androidVideoWindowImpl);
				}
			}
			
			// Applies the local mute state again in case it changed while the activity was paused.
			UCFManager.getInstance().setMuted(isMuted);
		}
	}

	@Override 
	public void onPause() {
		UCFProximitySensorHandler.deactivate();

		if (androidVideoWindowImpl != null) {
			synchronized (androidVideoWindowImpl) {
				UCFManager.getInstance().resetVideoView();
			}
		}
		
		if(mVideoView != null)
			((GLSurfaceView)mVideoView).onPause();

		super.onPause();

	}

	@Override
	public void onDestroy() {
		UCFManager.getInstance().removeListener(this);
		
		// Removes the pending poll so the quality runnable stops calling back into this activity.
		if(handler != null)
			handler.destroy();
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quality:
			// The toast fades in over 0–500 ms, stays fully visible, then fades out from 3000 ms
			// to 3500 ms, because the second animation starts 3000 ms after the set begins.
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
	        anim.setDuration(500);
	        anim.setInterpolator(new LinearInterpolator());
	        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	        fadeOut.setDuration(500);
	        fadeOut.setStartOffset(3000);
	        fadeOut.setInterpolator(new LinearInterpolator());
	        AnimationSet set = new AnimationSet(this, null);
	        set.addAnimation(anim);
	        set.addAnimation(fadeOut);
	        toast.startAnimation(set);
			break;
		case R.id.speaker_toggle:
			// Toggles the stored speaker preference, not the button state. The button is redrawn
			// when speakerChanged fires.
			boolean enabled = !UCFCustoms.getInstance().getSpeakerMode();
			UCFManager.getInstance().setSpeakerEnabled(this, enabled);
			break;
		case R.id.mute:
			isMuted = !isMuted;
			UCFManager.getInstance().setMuted(isMuted);
			mute.setSelected(isMuted);
			break;
		// Ends the call only if one is still active, then returns RESULT_HIDE_HOME to the caller
		// and closes.
		case R.id.hangUp:
			if(UCFCallManager.getInstance().isCallActive())
				UCFCallManager.getInstance().terminateActiveCall();
			setResult(Home.RESULT_HIDE_HOME);
			finish();
			break;
		case R.id.door:
			UCFCallManager.getInstance().openDoor();
			break;
		case R.id.gate:
			UCFCallManager.getInstance().openGate();
			break;
		}
	}
	
    
	/**
	 * Back is ignored, so the screen is left only by hanging up or by the call ending.
	 */
	@Override
	public void onBackPressed() {}

	/**
	 * Created in onCreate with the no-argument constructor, so it uses the main thread's looper
	 * and the runnable may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private class QualityHandler extends Handler{
		
		QualityHandler(){}
		
		void start(){
			post(runnable);
		}
		
		void destroy(){
			removeCallbacks(runnable);
		}
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Quality values other than Low, Medium and High leave the icon and toast colour
				// unchanged.
				ECallQuality qual = UCFCallManager.getInstance().getActiveCallCurrentQuality();
				switch (qual) {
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
				// Reschedules itself every 1000 ms no matter what quality was read. Only destroy
				// stops the loop.
				postDelayed(this, 1000);
			}
		};
	}
}
