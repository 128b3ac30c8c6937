/*
 * Opens the back camera once the camera permission is held, shows its preview behind a hint line,
 * and feeds preview frames to a ZXing MultiFormatReader. Each frame is decoded on a new background
 * thread, first as delivered and then turned 90 degrees. A hit sets the result and finishes the
 * screen; a miss lets the next frame be tried. The camera and surface view are created in onResume
 * and torn down in onPause, so they are rebuilt each time the screen returns.
 */
package com.cymeto.gps_dispatch.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.gps_dispatch.camera.CameraManager;
import com.cymeto.gps_dispatch.camera.CameraSurfaceView;
import com.cymeto.gps_dispatch.utils.C;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;

/**
 * Code scanner: shows the back camera's preview and decodes its frames (QR and bar codes) until
 * one reads, then returns RESULT_OK with the text in the extra C.RESULT. Back cancels.
 */
public class MipcaActivityCapture extends Activity implements Camera.PreviewCallback {

    private static final int REQUEST_CAMERA = 1;

    private FrameLayout mPreview;
    private CameraManager mCameraManager;
    private CameraSurfaceView mSurfaceView;
    /**
     * Shared by every decode thread; mDecoding lets only one thread use it at a time.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    /** Set while a frame is being decoded; frames arriving meanwhile are skipped. */
    private volatile boolean mDecoding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TRY_HARDER makes the reader spend more time per frame to find codes it would otherwise
        // miss.
        mReader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        mPreview = new FrameLayout(this);
        mPreview.setBackgroundColor(Color.BLACK);
        TextView hint = new TextView(this);
        hint.setText("将二维码/条码放入取景框内，即可自动扫描");
        hint.setTextColor(Color.WHITE);
        hint.setPadding(0, 0, 0, 48);
        mPreview.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(mPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission, the request is made and onResume stops here. This leaves
        // mCameraManager null, so onPause and onPreviewFrame skip the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        mCameraManager = new CameraManager(this);
        try {
            mCameraManager.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mSurfaceView = new CameraSurfaceView(this, mCameraManager);
        // Index 0 places the preview below the hint text added in onCreate, so the hint stays
        // visible on top.
        mPreview.addView(mSurfaceView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mSurfaceView.onResume();
        mCameraManager.getCamera().setPreviewCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted: the camera opens in the onResume that follows the permission dialog.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Teardown order is: stop the preview, remove the view, then close the camera. Nulling
        // both fields makes a late frame callback return early.
        if (mSurfaceView != null) {
            mSurfaceView.onPause();
            mPreview.removeView(mSurfaceView);
            mSurfaceView = null;
        }
        if (mCameraManager != null) {
            mCameraManager.closeCamera();
            mCameraManager = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The frame size comes from the configuration; a null manager after onPause, or an unknown
        // size, drops the frame.
        final Point size = mCameraManager == null ? null : mCameraManager.getConfigurationManager().getCameraResolution();
        if (mDecoding || data == null || size == null) return;
        // Set before the worker starts, so frames that arrive meanwhile return at the check above.
        mDecoding = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Frames are landscape; a bar code held upright in portrait reads only when turned.
                String text = decode(data, size.x, size.y);
                // The rotated buffer is height pixels wide and width pixels tall, so the
                // dimensions are passed swapped; for a 640x480 frame the second try decodes a
                // 480x640 image.
                if (text == null) text = decode(rotate(data, size.x, size.y), size.y, size.x);
                final String result = text;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            // Only a miss clears the flag; after a hit it stays set, so no more
                            // frames are decoded while the screen finishes.
                            mDecoding = false;
                        } else if (!isFinishing()) {
                            setResult(RESULT_OK, new Intent().putExtra(C.RESULT, result));
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    /** Decodes the luminance (Y) plane at the start of an NV21 frame; null when nothing reads. */
    private String decode(byte[] y, int width, int height) {
        try {
            // The crop covers the whole frame (left 0, top 0, full width and height), and false
            // means no horizontal flip.
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false)))).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            // IllegalArgumentException covers a buffer smaller than width*height, so a bad frame
            // counts as a miss.
            return null;
        } finally {
            // decodeWithState keeps state between calls, so resetting after each attempt stops one
            // frame from affecting the next.
            mReader.reset();
        }
    }

    /** The Y plane turned 90 degrees clockwise. */
    private static byte[] rotate(byte[] y, int width, int height) {
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Pixel (row, col) moves to row col, column height-1-row of an image that is
                // height pixels wide; in a 640x480 frame, pixel (0,0) lands at index 479, the
                // top-right corner.
                out[col * height + height - 1 - row] = y[row * width + col];
            }
        }
        return out;
    }
}
