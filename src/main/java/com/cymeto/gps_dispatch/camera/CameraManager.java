/*
 * Opens an android.hardware.Camera by facing direction, configures it through
 * CameraConfigurationManager, controls the preview, and hands preview frames to a Handler.
 * openCamera opens a camera only when none is held, runs initFromCamera once per manager and
 * applies the parameters on every call. mIsPreviewing makes repeated start or stop calls do
 * nothing. requestPreviewFrame installs a PreviewCallback that posts the next frame with the
 * configured resolution and then drops its handler. If the media server dies, the camera is
 * closed, reopened facing front, and the onCameraError listener is told.
 */
package com.cymeto.gps_dispatch.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.cymeto.gps_dispatch.L;

import java.io.IOException;

public class CameraManager {

    private Camera mCamera;
    /**
     * Recorded by open() from the camera it picked, including the back camera chosen by the
     * fallback, and passed to initFromCamera.
     */
    private int mCameraOritation;
    private boolean mIsPreviewing;
    private CameraConfigurationManager mConfigurationManager;
    public CameraManager(Context context) {
        mConfigurationManager = new CameraConfigurationManager(context);
    }

    /**
     * Once set, later openCamera calls skip initFromCamera, even after the camera is reopened with
     * a different facing.
     */
    private boolean mInitialized;

    /**
     * Throws IOException when open() returns null, that is when no matching camera exists or
     * Camera.open failed.
     */
    public synchronized void openCamera(int cameraType) throws IOException {
        if (mCamera == null) {
            mCamera = open(cameraType);
            if (mCamera == null) {
                throw new IOException("相机无法打开");
            }
        }

        Camera.Parameters parameters = mCamera.getParameters();
        if (!mInitialized) {
            mInitialized = true;
            mConfigurationManager.initFromCamera(mCamera, cameraType, mCameraOritation, parameters);
        }

        mConfigurationManager.setCameraParameters(mCamera);

    }

    /**
     * cameraType is compared with CameraInfo.facing, and the first match is opened. A
     * RuntimeException from Camera.open returns null without trying other cameras. With no match,
     * a non-zero type retries with 0, so a request for 1 on a device with only a back camera opens
     * the back camera; a request for 0 with no match returns null.
     */
    public Camera open(int cameraType) {
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount != 0) {
            for (int i = 0; i < cameraCount; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == cameraType) {
                    mCameraOritation = cameraInfo.orientation;
                    try {
                        return Camera.open(i);
                    } catch (RuntimeException e) {
                        return null;
                    }
                }
            }
            // 没有找到所需朝向的相机时退回到后置相机
            return cameraType == 0 ? null : open(0);
        }
        return null;
    }

    public synchronized boolean isOpen() {
        return mCamera != null;
    }

    /**
     * Clears the preview callback before release so no frame reaches a released camera, and resets
     * mIsPreviewing so a later startPreview works.
     */
    public synchronized void closeCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            mIsPreviewing = false;
        }
    }

    /**
     * An IOException is printed and not rethrown, so the caller cannot tell that the display was
     * not attached.
     */
    public synchronized void setPreviewDisplay(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void startPreview() {
        if (mCamera != null && !mIsPreviewing) {
            mCamera.startPreview();
            mIsPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null && mIsPreviewing) {
            mCamera.stopPreview();
            mIsPreviewing = false;
        }
    }

    //相机错误回调
    onCameraError mError;
    /**
     * Stores the listener that the PreviewCallback calls after it reopens the camera.
     */
    public void setError(onCameraError pError) {
        mError = pError;
    }
    /**
     * Ignored unless a camera is open and previewing. Each call installs a new callback whose
     * message carries the resolution x as arg1, y as arg2 and the frame bytes as obj.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (mCamera != null && mIsPreviewing) {
            PreviewCallback callback = new PreviewCallback(mConfigurationManager);
            callback.mPreviewHandler = handler;
            callback.mPreviewMessage = message;
            mCamera.setPreviewCallback(callback);
            mCamera.setErrorCallback(callback);
        }
    }

    public CameraConfigurationManager getConfigurationManager() {
        return mConfigurationManager;
    }


    public Camera getCamera() {
        return mCamera;
    }

    public class PreviewCallback implements Camera.PreviewCallback, Camera.ErrorCallback {

        private static final String TAG = "PreviewCallback";
        private final CameraConfigurationManager mConfigurationManager;
        private Handler mPreviewHandler;
        private int mPreviewMessage;
        public PreviewCallback(CameraConfigurationManager cameraConfigurationManager) {
            this.mConfigurationManager = cameraConfigurationManager;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            L.e(TAG, "有数据输出");
            Point cameraResolution = mConfigurationManager.getCameraResolution();
            if (cameraResolution != null && mPreviewHandler != null) {
                Message message = mPreviewHandler.obtainMessage(mPreviewMessage, cameraResolution.x,
                        cameraResolution.y, data);
                message.sendToTarget();
                mPreviewHandler = null;
            } else {
                L.d(TAG, "onPreviewFrame: 获取到相机预览数据，但是没有Handler来处理");
            }
        }

        @Override
        public void onError(int error, Camera camera) {
            // Only media-server death is handled. The camera is reopened facing front whatever was
            // open before, preview is not restarted, and the listener is called even when
            // reopening failed.
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {//媒体服务器意外终止，重新打开相机
                CameraManager.this.closeCamera();
                try {
                    CameraManager.this.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (mError != null) {
                    mError.onErr();
                }
            }
        }
    }

    public interface onCameraError {
        void onErr();
    }
}
