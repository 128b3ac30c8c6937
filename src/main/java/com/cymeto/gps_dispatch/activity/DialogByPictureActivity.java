/*
 * Shows a half-screen dialog that opens the front camera, runs a countdown, and takes one photo.
 * The photo is rotated, flipped left to right, saved as a JPEG in the app's external files
 * directory and uploaded with user and session parameters. The click handler drives the flow:
 * picture callback, saveBitmap, handler message 2 (upload), message 1 for each progress update,
 * and finally a result dialog. The caller gets result 200 only after a successful match, and 400
 * on cancel, back press or countdown expiry. The fields bmp, imageFilePath and progress are shared
 * across these callbacks, and reset() clears them so the user can retake.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.camera.CameraManager;
import com.cymeto.gps_dispatch.camera.CameraSurfaceView;
import com.cymeto.gps_dispatch.camera.CameraUtils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.CountTextView;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 拍照 Dialog
 */
public class DialogByPictureActivity extends Activity {
    private static final String TAG = "DialogByPictureActivity";
    private Context mContext;
    private App app;
    private FrameLayout camera_preview;
    private CameraSurfaceView cameraSurfaceView;
    private CameraManager mCameraManager;
    private Bitmap bmp;
    private Button btn_takePhoto, btn_cancel;
    private CountTextView tv_time;
    /**
     * Wave progress view, added on top of the preview during upload; it is always the preview
     * frame's child at index 1.
     */
    private WaveLoadingView wvw;// 上传文件进度
    /**
     * Upload percentage written by the upload listener and read by handler case 1, which also sets
     * it back to 0 once it reaches 100.
     */
    private int progress;
    private ProgressDialog progressDialog;

    private String imageFilePath;
    /**
     * Only one photo is kept: saveBitmap and reset both delete every file in this directory first.
     */
    private File SAVE_DIR;// 存放临时图片的文件夹  每次打开Activity时清空  释放磁盘空间
    /**
     * Handler whose case 2 starts the upload and case 1 updates the progress UI.
     */
    private MyHandler ctrHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is sized to half the display in each dimension, e.g. a 1080x1920 display
        // gives a 540x960 dialog, matching the preview size relayout() uses.
        WindowManager wm = this.getWindowManager();
        Display d = wm.getDefaultDisplay(); // 获取屏幕宽、高
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.height = (int) (d.getHeight() * 0.5);
        params.width = (int) (d.getWidth() * 0.5);
        this.getWindow().setAttributes(params);
        this.getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.activity_dialog_by_picture);

        // initView must run before the listeners are attached, because it assigns the views and
        // opens the camera they rely on.
        initView();

        tv_time.setListener(new CountTextView.CompleteListener() {
            @Override
            public void onComplete() {
                // A countdown expiry is reported to the caller the same way as a cancel, with
                // result code 400.
                setResult(400);
                finish();
            }
        });
        btn_takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the countdown keeps it from finishing the activity while the photo is
                // processed and uploaded; it is restarted whenever the user is allowed to retake.
                if (tv_time.isRun()) {
                    tv_time.stopRun();
                }
                // Disabled to block a second capture while one is in progress; re-enabled only on
                // a failed save or when the user chooses to retake.
                btn_takePhoto.setEnabled(false);
                if (mCameraManager == null || mCameraManager.getCamera() == null) {
                    app.popNotify(app, "获取摄像头失败!", App.ALARM);
                } else {
                    if (tv_time.isRun()) {
                        tv_time.stopRun();
                    }
                    mCameraManager.getCamera().takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            mCameraManager.stopPreview();// 停止预览
                            // The decoded JPEG may be immutable, so it is copied below with a
                            // mutable config, falling back to ARGB_8888 when getConfig returns
                            // null because copy needs a concrete config.
                            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            Bitmap.Config rgb = bmp.getConfig();
                            if (rgb == null) {
                                rgb = Bitmap.Config.ARGB_8888;
                            }

                            bmp = bmp.copy(rgb, true);
                            // 调整拍摄的照片方向（角度）
                            int cameraOritation = mCameraManager.getConfigurationManager().getmCameraOritation();

                            Matrix matrix0 = new Matrix();
                            // createBitmap places the rotated result at the origin of its new
                            // bounds, so the pivot does not shift the output, and width and height
                            // swap for 90 or 270 degrees.
                            matrix0.setRotate(cameraOritation, bmp.getWidth(), bmp.getHeight());

                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix0, true);

                            Matrix m = new Matrix();
                            // Scaling x by -1 mirrors the image and translating by its width moves
                            // it back into positive coordinates, flipping it left to right.
                            m.setScale(-1, 1);// 镜像水平翻转
                            m.postTranslate(bmp.getWidth(), 0);
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);

                            BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bmp);
                            // The frozen photo is shown behind the surface view while the upload
                            // runs; reset() clears it.
                            camera_preview.setBackground(bgDrawable);
                            String time = new SimpleDateFormat(C.TIME_FORMAT).format(new Date());
                            // The timestamp becomes the file name, and handler case 2 later
                            // extracts it again as the txt_time parameter.
                            imageFilePath = saveBitmap(bmp, SAVE_DIR, time + ".jpg");
                            // A failed save starts the countdown again, re-enables capture and
                            // restarts the preview so the user can try again.
                            if (imageFilePath == null) {
                                if (!tv_time.isRun()) {
                                    tv_time.beginRun();
                                }
                                btn_takePhoto.setEnabled(true);
                                reset();
                                return;
                            }
                            // Calling handleMessage directly, rather than sending the message,
                            // starts the upload synchronously inside the picture callback instead
                            // of going through the message queue.
                            ctrHandler.handleMessage(ctrHandler.obtainMessage(2));
                        }
                    });
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(400);
                finish();
            }
        });
    }

    private void initView() {
        mContext = this;
        app = App.get();
        camera_preview = (FrameLayout) findViewById(R.id.camera_preview);
        btn_takePhoto = (Button) findViewById(R.id.btn_takePhoto);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        // getExternalFilesDir can return null, in which case deleteAllFiles does nothing.
        SAVE_DIR = getExternalFilesDir(null);
        tv_time = (CountTextView) findViewById(R.id.tv_time);
        tv_time.setGravity(Gravity.CENTER_HORIZONTAL);
        tv_time.setTextColor(Color.RED);
        tv_time.setTextSize(20);
        tv_time.setContent("倒计时:");
        tv_time.setTime(60);
        if (!tv_time.isRun()) {
            tv_time.beginRun();
        }

        // Opening the camera here also calls reset(), which deletes any photo left from an earlier
        // session.
        openCameraAndStartPreview();
    }

    private class MyHandler extends NoLeakHandler<DialogByPictureActivity> {

        MyHandler(DialogByPictureActivity ctx) {
            super(ctx);
        }

        @Override
        protected void handleMsg(final DialogByPictureActivity ref, Message msg) {
            switch (msg.what) {
                case 1:
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A child count of 1 means only the camera surface view is present, so
                            // the wave view is created once per upload and stacked above it at
                            // index 1.
                            if (ref.camera_preview.getChildCount() == 1) {
                                ref.wvw = new WaveLoadingView(mContext);
                                ref.camera_preview.addView(ref.wvw, 1,
                                        new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, ref.getResources().getDisplayMetrics()),
                                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, ref.getResources().getDisplayMetrics()),
                                                Gravity.CENTER));
                            }
                            // Only values from 1 to 99 are drawn; 0 and 100 both show 0.
                            ref.wvw.setPercent(ref.progress > 0 && ref.progress < 100 ? ref.progress : 0);
                            // At 100 percent the upload is done and the server is matching the
                            // photo, so an indeterminate dialog that cannot be cancelled covers
                            // the wait until onSuccess dismisses it.
                            if (ref.progress == 100) {
                                ref.progress = 0;
                                ref.progressDialog = new ProgressDialog(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
                                ref.progressDialog.setTitle("请稍侯...");
                                ref.progressDialog.setMessage("图片已上传,匹配识别中...");
                                ref.progressDialog.setIndeterminate(true);
                                ref.progressDialog.setCancelable(false);
                                ref.progressDialog.show();
                            }
                        }
                    });
                    break;
                case 2:// 执行上传请求
                    Map<String, String> params = new HashMap<>();
                    // The value is the file name without its extension, e.g. "/dir/abc.jpg" gives
                    // "abc".
                    params.put("txt_time", imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1, imageFilePath.lastIndexOf(".")));
                    params.put("userid", "" + app.getUser_2().getUser_id());
                    params.put("server", app.getUser_2().getServer_ip());
                    // When the user has no session id, the value from app.getImie() is sent as the
                    // session instead.
                    if (!TextUtils.isEmpty(app.getUser_2().getSession_id())) {
                        params.put("session", app.getUser_2().getSession_id());
                    } else {
                        params.put("session", app.getImie());
                    }
                    params.put("lat", "0");
                    params.put("lon", "0");

                    // The upload URL is everything in the user's HTTP address up to its last
                    // slash, followed by "/page/ProgramCheckUpload.aspx".
                    new UploadImgUtil(
                            app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/")) + "/page/ProgramCheckUpload.aspx",
                            params,
                            new File(imageFilePath),
                            new ProgressUploadHttpClient.ProgressListener() {
                                @Override
                                public void onPrepare() {

                                }

                                @Override
                                public void onUpdate(long total, long uploaded) {
                                    // Multiplying as long before dividing keeps precision, e.g.
                                    // 500000 of 2000000 bytes gives 25.
                                    progress = (int) (100 * uploaded / total);
                                    ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
                                }

                                @Override
                                public void onSuccess(String url, String json) {
                                    String info;
                                    boolean isSucceed;
                                    try {
                                        // 只解析响应中 "<" 之前的 JSON 部分
                                        JSONObject jsonObject = new JSONObject(json.substring(0, json.indexOf("<")));
                                        info = jsonObject.getString(C.ITEMS);
                                        isSucceed = jsonObject.getInt(C.RESULT) == C.SUCCESS;
                                    } catch (Exception e) {
                                        info = "打卡失败,图片不匹配！";
                                        isSucceed = false;
                                    }
                                    // The result dialog is only built if the activity is still
                                    // alive, since showing it after finish would target a
                                    // destroyed window.
                                    if (getWindow() != null && !isFinishing()) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        final boolean finalIsSucceed = isSucceed;
                                        // 提示拍照结果
                                        new EditableDialog.Builder()
                                                .setTitle(info)
                                                .setCancellable(false)
                                                .setCanTouchOutside(false)
                                                .setPositiveButton(isSucceed ? "确 定" : "重 拍", (dialog, which) -> {
                                                    dialog.dismiss();
                                                    if (finalIsSucceed) {
                                                        setResult(200);
                                                        finish();
                                                    } else {
                                                        if (!tv_time.isRun()) {
                                                            tv_time.beginRun();
                                                        }
                                                        btn_takePhoto.setEnabled(true);
                                                        reset();
                                                    }
                                                })
                                                .create(mContext)
                                                .show();
                                    }
                                }
                            }).execute();
                    break;
            }
        }
    }

    // 返回键按取消处理
    @Override
    public void onBackPressed() {
        // Back is treated the same as the cancel button, with result 400.
        setResult(400);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the camera here frees it for other apps once the dialog is gone.
        if (mCameraManager != null && mCameraManager.isOpen()) {
            mCameraManager.closeCamera();// 关闭摄像头释放资源
        }
    }

    private void openCameraAndStartPreview() {
        // 检查摄像头是否存在
        if (CameraUtils.checkCameraHardware(this)) {
            openCamera();
            relayout();// 内容布局
            if (cameraSurfaceView != null) {
                cameraSurfaceView.onResume();// 预览
            }
            reset();// 复位
        } else {
            app.popToast(app, "该手机不支持摄像头");
        }
    }

    /**
     * 创建相机管理器并打开前置摄像头
     */
    private void openCamera() {
        mCameraManager = new CameraManager(this);
        if (mCameraManager.isOpen()) {
            L.i(TAG, "surfaceCreated: 相机已经被打开了");
        } else {
            try {
                // An IOException while opening is only logged; the manager is kept, and its
                // getCamera() null check at capture time handles the failure.
                mCameraManager.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重新调整预览布局
     */
    private void relayout() {
        // 获取图片预览尺寸
        Point realPreviewSizeOnScreen = mCameraManager.getConfigurationManager().getPreviewSizeOnScreen();
        // A null preview size means the camera configuration failed; no surface view is added in
        // that case.
        if (realPreviewSizeOnScreen == null) {
            app.popNotify(app, "打开相机出现未知错误,请重试!", App.NOTIFY);
        } else {
            cameraSurfaceView = new CameraSurfaceView(this, mCameraManager);
            //布局居中展示
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.5),
                    (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.5));
            flp.gravity = Gravity.CENTER;
            cameraSurfaceView.setLayoutParams(flp);
            // Clearing first ensures the surface view is the frame's only child, which the
            // child-count checks in handler case 1 and reset() rely on.
            camera_preview.removeAllViews();
            camera_preview.addView(cameraSurfaceView);
        }
    }

    private void reset() {
        // Runs before the Bitmap check so that files are deleted even when no photo is held in
        // memory.
        deleteAllFiles(SAVE_DIR);// 删除文件
        // 回收Bitmap
        if (bmp != null) {
            // imageFilePath is cleared only together with a held Bitmap, which always exists when
            // a photo path has been set.
            imageFilePath = null;
            bmp.recycle();
            bmp = null;
            System.gc();
        }
        camera_preview.setBackground(null);
        // Index 1 is the wave progress view added during upload; index 0, the surface view, is
        // kept.
        if (camera_preview.getChildCount() > 1) {
            camera_preview.removeViewAt(1);
        }
        // Dereferences mCameraManager, so reset() must only run after openCamera() has created it.
        mCameraManager.startPreview();// 重新预览
    }

    // 删除数据文件夹下所有文件
    private void deleteAllFiles(File root) {
        // A null, missing or empty directory is a no-op; only direct children are deleted.
        if (root != null && root.exists() && root.listFiles().length > 0) {
            File files[] = root.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * 保存方法
     */
    public String saveBitmap(Bitmap bmp, File saveDir, String name) {
        //删除前一张
        deleteAllFiles(saveDir);
        // The file name is expected to be unique per capture, since it comes from the current time
        // formatted with C.TIME_FORMAT.
        File file = new File(saveDir, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 100 is the maximum JPEG quality; the stream is closed in the finally
                // block even if compress or flush fails.
                if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
            //通知相册更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);

            // EXIF is edited after the JPEG is written, because ExifInterface rewrites the
            // existing file on saveAttributes.
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            // 将文件名写入图片的 FileSource 属性
            exifInterface.setAttribute(ExifInterface.TAG_FILE_SOURCE, file.getName());
            exifInterface.saveAttributes();

            // On success the path is returned; any IOException, from writing or from EXIF, returns
            // null and sends the caller into its retry branch.
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
