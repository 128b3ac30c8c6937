package com.cymeto.gps_dispatch.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;

public class CameraUtils {

    /** True when the device declares any camera or one can be enumerated. */
    public static boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                || Camera.getNumberOfCameras() > 0;
    }

    /**
     * Scales the preview (in screen orientation) to cover the screen with its own aspect ratio: a
     * relatively wider preview takes the screen height, a taller one the screen width. Without a
     * preview size the screen size is returned.
     */
    public static Point calculateViewSize(Point previewSize, Point screenSize) {
        if (previewSize == null || previewSize.x <= 0 || previewSize.y <= 0) {
            return new Point(screenSize);
        }
        if ((long) previewSize.x * screenSize.y > (long) previewSize.y * screenSize.x) {
            return new Point((int) ((long) previewSize.x * screenSize.y / previewSize.y), screenSize.y);
        }
        return new Point(screenSize.x, (int) ((long) previewSize.y * screenSize.x / previewSize.x));
    }
}
