package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.logger.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Camera preview that decodes QR codes from the preview frames. The first decoded text is
 * returned as the "SCAN_RESULT" extra with RESULT_OK; cancel, back or a camera that cannot be
 * opened return RESULT_CANCELED. The camera permission must already be granted.
 */
public class UCFQRCodeScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private int previewWidth;
    private int previewHeight;
    /**
     * Set by the first decoded frame, so later frames queued before finish() are ignored.
     */
    private boolean decoded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);

        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE)));

        SurfaceView preview = findViewById(R.id.qrcode_preview);
        preview.getHolder().addCallback(this);

        findViewById(R.id.qrcode_cancel_button).setOnClickListener(view -> {
            Log.d("[UCFQRCodeScannerActivity] Scan canceled");
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the surface does not exist yet; surfaceCreated starts the camera.
        if (surfaceHolder != null) startCamera();
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        stopCamera();
    }

    /**
     * Opens the first back-facing camera and starts the preview with frame callbacks. Frames
     * arrive on the main thread, since the camera is opened from it.
     */
    private void startCamera() {
        if (camera != null || decoded) return;
        int cameraId = getBackCameraId();
        if (cameraId < 0) {
            Log.e("[UCFQRCodeScannerActivity] No back-facing camera available");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(getDisplayOrientation(cameraId));
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            Log.d("[UCFQRCodeScannerActivity] Camera preview started ", previewWidth, "x", previewHeight);
        } catch (IOException | RuntimeException e) {
            Log.e("[UCFQRCodeScannerActivity] Unable to start the camera: ", e.getMessage());
            stopCamera();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void stopCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private int getBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return id;
        }
        return -1;
    }

    /**
     * Rotation that shows the back camera image upright for the current display rotation.
     */
    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        decodeFrame(data, previewWidth, previewHeight);
    }

    /**
     * Looks for a QR code in one preview frame. The frame is YUV (NV21) with its luminance plane
     * first, width * height bytes. When a code is found, its text is returned to the caller and
     * the activity finishes; otherwise nothing happens.
     */
    public void decodeFrame(byte[] yuv, int width, int height) {
        if (decoded || yuv == null) return;

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            decoded = true;
            Log.d("[UCFQRCodeScannerActivity] QR code decoded");

            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (NotFoundException e) {
            // No QR code in this frame: wait for the next one.
        } finally {
            reader.reset();
        }
    }
}
