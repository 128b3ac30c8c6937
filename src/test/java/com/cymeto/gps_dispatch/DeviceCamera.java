/*
 * A Robolectric shadow for android.hardware.Camera. takePicture hands the JPEG callback real JPEG
 * bytes, encoded on the spot from a blank 400 by 300 image. install registers a back camera at id
 * 0 and a front camera at id 1 through ShadowCamera, so it needs to run before the app queries
 * camera info if the app is to see both.
 */
package com.cymeto.gps_dispatch;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The device's camera: a picture taken is a small JPEG, as a real camera hands it over. */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * The Camera this shadow stands in for, passed back as the camera argument of onPictureTaken.
     */
    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Only the JPEG callback is called; shutter and raw are ignored, and a null jpeg callback
        // makes the call do nothing.
        if (jpeg != null) jpeg.onPictureTaken(jpeg(), camera);
    }

    public static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            // Writing to an in-memory stream; the checked IOException is rethrown unchecked so
            // callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** Both cameras a phone has. */
    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }
}
