package com.cymeto.gps_dispatch.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Chooses the preview size for the screen and the display rotation for one camera, and applies
 * them. Sizes are null until initFromCamera has run.
 */
public class CameraConfigurationManager {

    private final Context mContext;
    private int mCameraOritation;
    private int mDisplayOrientation;
    private Point mScreenResolution;
    private Point mCameraResolution;
    private Point mPreviewSizeOnScreen;

    public CameraConfigurationManager(Context context) {
        mContext = context;
    }

    /**
     * cameraType is the facing (Camera.CameraInfo.CAMERA_FACING_*), orientation the sensor's
     * clockwise rotation from CameraInfo.
     */
    public void initFromCamera(Camera camera, int cameraType, int orientation, Camera.Parameters parameters) {
        mCameraOritation = orientation;
        int degrees = 0;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // The front camera's preview is mirrored, so its rotation is counted the other way.
        mDisplayOrientation = cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (orientation + degrees) % 360) % 360
                : (orientation - degrees + 360) % 360;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mScreenResolution = new Point(dm.widthPixels, dm.heightPixels);
        boolean rotated = mDisplayOrientation % 180 != 0;
        // Camera sizes are landscape; compare them with the screen in the camera's orientation.
        Point screen = rotated ? new Point(dm.heightPixels, dm.widthPixels) : mScreenResolution;
        mCameraResolution = findBestPreviewSize(parameters, screen);
        mPreviewSizeOnScreen = mCameraResolution == null || !rotated ? mCameraResolution : new Point(mCameraResolution.y, mCameraResolution.x);
    }

    /**
     * The supported size closest in aspect ratio to the screen, the larger one on a tie; null when
     * the camera reports no size.
     */
    private static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && screen.y > 0) {
            double screenRatio = (double) screen.x / screen.y, bestDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double diff = Math.abs((double) size.width / size.height - screenRatio);
                if (diff < bestDiff - 1e-3 || (best != null && Math.abs(diff - bestDiff) <= 1e-3 && size.width * size.height > best.width * best.height)) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        return best == null ? null : new Point(best.width, best.height);
    }

    public void setCameraParameters(Camera camera) {
        if (mCameraResolution == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(mCameraResolution.x, mCameraResolution.y);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(mDisplayOrientation);
    }

    /** Preview size in the camera's own (landscape) orientation. */
    public Point getCameraResolution() {
        return mCameraResolution;
    }

    /** Preview size as it appears on screen after the display rotation. */
    public Point getPreviewSizeOnScreen() {
        return mPreviewSizeOnScreen;
    }

    public Point getScreenResolution() {
        return mScreenResolution;
    }

    /** The sensor's rotation; a taken picture is turned by it to stand upright. */
    public int getmCameraOritation() {
        return mCameraOritation;
    }
}
