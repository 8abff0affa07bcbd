/*
 * Callbacks reporting when an AndroidVideoWindowImpl's rendering or preview surface becomes ready,
 * passing its SurfaceView, or is destroyed.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceView;

public interface VideoWindowListener {

	public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
	public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
	public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

}
