// Stand-in for the SIP engine's media library: a video window over the app's SurfaceViews (nothing is drawn).
package org.linphone.mediastream.video;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Installs a renderer that draws nothing on a GLSurfaceView rendering view (so its onResume() and
 * onPause() work), and reports the views' surfaces to the listener: ready when a surface is
 * created or changes, destroyed when it goes away, until release().
 */
public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {

        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView renderingView;
    private final SurfaceView previewView;
    private final SurfaceHolder.Callback renderingCallback;
    private final SurfaceHolder.Callback previewCallback;
    private VideoWindowListener listener;

    /** previewSurface may be null. */
    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface,
                                  VideoWindowListener listener) {
        this.renderingView = renderingSurface;
        this.previewView = previewSurface;
        this.listener = listener;
        if (renderingSurface instanceof GLSurfaceView) {
            GLSurfaceView glView = (GLSurfaceView) renderingSurface;
            glView.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                }
            });
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        renderingCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (AndroidVideoWindowImpl.this.listener != null) {
                    AndroidVideoWindowImpl.this.listener.onVideoRenderingSurfaceReady(
                            AndroidVideoWindowImpl.this, renderingView);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (AndroidVideoWindowImpl.this.listener != null) {
                    AndroidVideoWindowImpl.this.listener.onVideoRenderingSurfaceDestroyed(
                            AndroidVideoWindowImpl.this);
                }
            }
        };
        renderingSurface.getHolder().addCallback(renderingCallback);
        if (previewSurface != null) {
            previewCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (AndroidVideoWindowImpl.this.listener != null) {
                        AndroidVideoWindowImpl.this.listener.onVideoPreviewSurfaceReady(
                                AndroidVideoWindowImpl.this, previewView);
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (AndroidVideoWindowImpl.this.listener != null) {
                        AndroidVideoWindowImpl.this.listener.onVideoPreviewSurfaceDestroyed(
                                AndroidVideoWindowImpl.this);
                    }
                }
            };
            previewSurface.getHolder().addCallback(previewCallback);
        } else {
            previewCallback = null;
        }
    }

    /** Stops reporting surface changes. */
    public void release() {
        renderingView.getHolder().removeCallback(renderingCallback);
        if (previewView != null) previewView.getHolder().removeCallback(previewCallback);
        listener = null;
    }
}
