/*
 * Starts the camera preview only once the surface exists and onResume has been called; whichever
 * of the two happens second does the start, and losing either one stops the preview. The owner
 * must forward its own onResume and onPause.
 */
package com.cymeto.gps_dispatch.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the preview of a CameraManager's open camera. The preview runs while the surface exists
 * and the view is resumed.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final CameraManager mCameraManager;
    /**
     * Tracked separately from mResumed because the surface may be created before or after
     * onResume.
     */
    private boolean mSurfaceReady;
    private boolean mResumed;

    public CameraSurfaceView(Context context, CameraManager cameraManager) {
        super(context);
        mCameraManager = cameraManager;
        getHolder().addCallback(this);
    }

    public void onResume() {
        mResumed = true;
        if (mSurfaceReady) {
            mCameraManager.setPreviewDisplay(getHolder());
            mCameraManager.startPreview();
        }
    }

    public void onPause() {
        mResumed = false;
        mCameraManager.stopPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mResumed) {
            mCameraManager.setPreviewDisplay(holder);
            mCameraManager.startPreview();
        }
    }

    /**
     * Nothing is done on a size change; the preview keeps running on the same holder.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        mCameraManager.stopPreview();
    }
}
