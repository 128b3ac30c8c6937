/*
 * Shows a front-camera preview, takes one photo, mirrors and saves it as a JPEG, and uploads it
 * with the user, session and location fields, then shows the server's result in a dialog. onResume
 * opens the camera, builds and sizes a CameraSurfaceView, and calls reset to start the preview;
 * onClick then drives the capture, upload and cancel steps. Shared state ties these together: bmp
 * and imageFilePath mark a photo as ready to upload, and progress is written by the upload
 * listener and read by MyHandler to draw a wave indicator and then a waiting dialog. reset is the
 * common return point: it deletes the saved files, releases the bitmap, removes the overlay and
 * restarts the preview.
 */
package com.cymeto.gps_dispatch.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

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
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class VerifaceActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "VerifaceActivity";
    private FrameLayout camera_preview;
    private CameraSurfaceView cameraSurfaceView;
    private App app;
    private CameraManager mCameraManager;
    private ImageView takePhoto;
    private ImageView uploadPhoto;
    private ImageView cancel;
    /**
     * The captured photo after rotation and mirroring; non-null together with imageFilePath means
     * the upload button has something to send.
     */
    private Bitmap bmp;
    /**
     * App-specific external files directory; saveBitmap and reset empty it, so it only ever holds
     * the latest capture.
     */
    private File SAVE_DIR;
    private String imageFilePath;
    /**
     * Upload percentage (0 to 100) written by the progress listeners and read in MyHandler; reset
     * to 0 once 100 is seen.
     */
    private int progress;
    private ProgressDialog progressDialog;
    private WaveLoadingView waveLoadingView;
    private Context mContext;
    /**
     * Built with this activity, which is handed back as the first argument of handleMsg.
     */
    private final MyHandler ctrHandler = new MyHandler(this);

    /**
     * Turns progress updates (what == 1) into UI changes: the first update adds a wave view over
     * the preview, later ones move its level, and reaching 100 swaps to an indeterminate dialog
     * while the server works.
     */
    private static class MyHandler extends NoLeakHandler<VerifaceActivity> {
        public MyHandler(VerifaceActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(final VerifaceActivity activity, Message msg) {
            switch (msg.what) {
                case 1:
                    // The listeners call handleMessage directly, so this may run on the upload's
                    // thread; runOnUiThread moves the view changes to the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Child 0 is the camera surface view added by relayout, so a count of
                            // 1 means no overlay yet; reset removes the overlay at index 1 so the
                            // next upload adds a fresh one.
                            if (activity.camera_preview.getChildCount() == 1) {
                                activity.waveLoadingView = new WaveLoadingView(activity);
                                activity.camera_preview.addView(activity.waveLoadingView
                                        , 1
                                        , new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, activity.getResources().getDisplayMetrics()), Gravity.CENTER));
                            }
                            // Values outside 1..99 show as 0, so at 100 the wave empties while the
                            // dialog below takes over; for example 512 of 1024 bytes sent gives
                            // progress 50 and a half-filled wave.
                            activity.waveLoadingView.setPercent(activity.progress > 0 && activity.progress < 100 ? activity.progress : 0);
                            // Setting progress back to 0 means a second 100 is needed to open
                            // another dialog; the dialog is dismissed in the upload's onSuccess.
                            if (activity.progress == 100) {
                                activity.progress = 0;
                                activity.progressDialog = new ProgressDialog(activity);
                                activity.progressDialog.setTitle("请稍侯...");
                                activity.progressDialog.setMessage("图片已上传,匹配识别中...");
                                activity.progressDialog.setIndeterminate(true);
                                activity.progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
                                activity.progressDialog.show();
                            }
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veriface);
        app = App.get();
        mContext = this;
        // Files here need no storage permission and are removed with the app.
        SAVE_DIR = getExternalFilesDir(null);
        camera_preview = (FrameLayout) findViewById(R.id.av_sfv_preview);
        takePhoto = (ImageView) findViewById(R.id.av_iv_takephoto);
        uploadPhoto = (ImageView) findViewById(R.id.av_iv_uploadphoto);
        cancel = (ImageView) findViewById(R.id.av_iv_cancel);
        cancel.setOnClickListener(this);
        uploadPhoto.setOnClickListener(this);
        takePhoto.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.e(TAG, "onResume...");
        // Order matters: relayout reads preview and screen sizes from the CameraManager that
        // openCamera creates, and reset ends by starting that manager's preview.
        if (CameraUtils.checkCameraHardware(this)) {
            openCamera();
            relayout();
            cameraSurfaceView.onResume();
            reset();
        } else {
            Toast.makeText(this, "该手机不支持摄像头！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.e(TAG, "onPause...");
        // Null when the device has no camera, since onResume then skips relayout.
        if (cameraSurfaceView != null) {
            cameraSurfaceView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new CameraManager is made on each call, so relayout and reset always use the one opened
     * here; an IOException is only printed, leaving the camera unopened.
     */
    private void openCamera() {
        mCameraManager = new CameraManager(this);
        if (mCameraManager.isOpen()) {
            L.w(TAG, "surfaceCreated: 相机已经被打开了");
        } else {
            try {
                mCameraManager.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any earlier preview with a new surface view sized so the camera frame fills the
     * screen along one side and stays centred along the other.
     */
    private void relayout() {
        cameraSurfaceView = new CameraSurfaceView(this, mCameraManager);
        Point cameraResolution = mCameraManager.getConfigurationManager().getPreviewSizeOnScreen();
        Point screentPoint = mCameraManager.getConfigurationManager().getScreenResolution();
        Point thePoint = CameraUtils.calculateViewSize(cameraResolution, screentPoint);
        FrameLayout.LayoutParams layoutParams = null;
        // Before the first layout pass the container reports 0, so the display size stands in.
        int previewWidth = camera_preview.getWidth() > 0 ? camera_preview.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int previewHeight = camera_preview.getHeight() > 0 ? camera_preview.getHeight() : getResources().getDisplayMetrics().heightPixels;
        // Compares aspect ratios by cross-multiplying, with no division: true when the frame is
        // wider than the container relative to height. For example, frame 1080x1920 in a 1080x1800
        // container gives 1944000 against 2073600, so the else branch sets full screen width and
        // height 1920.
        if (thePoint.x * previewHeight > thePoint.y * previewWidth) {
            layoutParams = new FrameLayout.LayoutParams(thePoint.x, getResources().getDisplayMetrics().heightPixels);
        } else {
            layoutParams = new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, thePoint.y);
        }
        layoutParams.gravity = Gravity.CENTER;
        cameraSurfaceView.setLayoutParams(layoutParams);
        // Clears the old surface view and any overlay, so the new view becomes child 0 as
        // MyHandler and reset expect.
        camera_preview.removeAllViews();
        camera_preview.addView(cameraSurfaceView);
    }

    /**
     * 保存照片到相册
     *
     * @param bitmap
     */
    public String saveBitmap(Bitmap bitmap, File desDir, String name) {
        // Emptying the directory first keeps only this photo on disk.
        deleteAllFiles(desDir);
        File file = new File(desDir, name);
        String currentPhotoPath = null;
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 100 is the highest JPEG setting; flush runs only if compress reports
                // success, and close runs either way.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
            // 通知图库更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // Asks the media scanner to index the new file.
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);
            // Writes the file name into the EXIF file-source tag after the JPEG is closed, since
            // ExifInterface rewrites the file on disk.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_FILE_SOURCE, file.getName());
            exif.saveAttributes();
            // Left null on any IOException, and the upload branch of onClick checks for null
            // before sending.
            currentPhotoPath = file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return currentPhotoPath;
    }

    /**
     * Deletes only the direct children of root; a missing directory is left as is.
     */
    private void deleteAllFiles(File root) {
        if (root.exists()) {
            if (root.listFiles().length > 0) {
                File files[] = root.listFiles();
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Requests at most one missing permission per call and returns false, so a full grant takes
     * repeated calls; onRequestPermissionsResult calls this again to move on to the next one.
     * Below API 23 it returns true without checking.
     */
    private boolean askForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, C.REQUEST_CODE_VERIFACE);
                return false;
            }
            if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, C.REQUEST_CODE_VERIFACE);
                return false;
            }
            if (app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, C.REQUEST_CODE_VERIFACE);
                return false;
            }
            if (app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, C.REQUEST_CODE_VERIFACE);
                return false;
            }
        }
        return true;
    }

    /**
     * Because each request holds one permission, only grantResults[0] is checked; on grant it asks
     * for the next missing permission and opens the camera once none remain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == C.REQUEST_CODE_VERIFACE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (askForPermission()) {
                    openCamera();
                }
            } else {
                new AlertDialog.Builder(mContext)
                        .setCancelable(false)
                        .setTitle("注意,不授权则APP可能无法正常使用!")
                        .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Targets the system Settings app-details screen for this package
                                // by explicit component, so the user can grant the permission by
                                // hand.
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                String pkg = "com.android.settings";
                                String cls = "com.android.settings.applications.InstalledAppDetails";
                                i.setComponent(new ComponentName(pkg, cls));
                                i.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(i);
                            }
                        })
                        .setNegativeButton("我知道", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Three buttons drive the flow: capture stops the preview and shows the photo with the action
     * layout, upload sends it, and cancel returns to the live preview through reset.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.av_iv_takephoto:
                // Disabled until the callback runs, so a second takePicture cannot start while one
                // is pending.
                takePhoto.setEnabled(false);
                mCameraManager.getCamera().takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] bytes, Camera camera) {
                        takePhoto.setEnabled(true);
                        // Freezes the preview; reset restarts it after cancel or after the upload
                        // finishes.
                        mCameraManager.stopPreview();
                        takePhoto.setVisibility(View.GONE);
                        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        // 旋转
                        Bitmap.Config config = bmp.getConfig() == null ? Bitmap.Config.ARGB_8888 : bmp.getConfig();
                        // Copies into a mutable bitmap, falling back to ARGB_8888 when the decoded
                        // config is unknown.
                        bmp = bmp.copy(config, true);
                        // The camera orientation from the configuration manager, in degrees, turns
                        // the sensor image upright.
                        int rotate = mCameraManager.getConfigurationManager().getmCameraOritation();
                        Matrix matrix = new Matrix();
                        matrix.setRotate(rotate, bmp.getWidth(), bmp.getHeight());
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                        // 左右翻转
                        Matrix matrix1 = new Matrix();
                        // Scaling x by -1 and then shifting by the width maps x to width - x, a
                        // horizontal flip so the saved front-camera shot matches the mirrored
                        // preview.
                        matrix1.setScale(-1, 1);
                        matrix1.postTranslate(bmp.getWidth(), 0);
                        // The processed bitmap becomes the container background, then is saved
                        // under a name built from the current time in C.TIME_FORMAT plus ".jpg".
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix1, true);
                        // 动态设置背景
                        camera_preview.setBackground(new BitmapDrawable(bmp));
                        // 存储照片
                        imageFilePath = saveBitmap(bmp, SAVE_DIR, new SimpleDateFormat(C.TIME_FORMAT).format(new Date()) + ".jpg");
                        // 显示操作布局
                        findViewById(R.id.av_ll_apply).setVisibility(View.VISIBLE);
                    }
                });
                break;
            case R.id.av_iv_uploadphoto:
                // Needs both a captured bitmap and a saved path; if saving failed the path is null
                // and the tap does nothing.
                if (bmp != null && imageFilePath != null) {
                    // 先判断是否获取到GPS
                    if (app.getLocation() == null || TextUtils.isEmpty(app.getLocation().getCity())) {
                        // Uploading stops here unless a location with a non-empty city is known,
                        // so the lat/lon check below always passes when reached.
                        app.popNotify(app, "注意!必须获取到定位!", App.ALARM);
                        return;
                    }
                    // 开启后台线程上传照片
                    final Map<String, String> params = new HashMap<>();// 提交的参数Map对象
                    // The text between the last slash and the last dot is the time-based file
                    // name; for example "/dir/abc.jpg" gives "abc".
                    params.put("txt_time", imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1, imageFilePath.lastIndexOf(".")));
                    params.put("userid", "" + app.getUser_2().getUser_id());
                    params.put("server", app.getUser_2().getServer_ip());
                    // An empty session id falls back to the value from getImie in the same field.
                    if (!TextUtils.isEmpty(app.getUser_2().getSession_id()))
                        params.put("session", app.getUser_2().getSession_id());
                    else
                        params.put("session", app.getImie());// 这里的seesion_id 作imie使用
                    if (app.getLocation() != null) {
                        params.put("lat", "" + app.getLocation().getLatitude());
                        params.put("lon", "" + app.getLocation().getLongitude());
                    }
                    // Drives the whole UI round trip: onPrepare blocks repeat taps, onUpdate feeds
                    // MyHandler, and onSuccess maps the server reply to a dialog and resets the
                    // screen.
                    ProgressUploadHttpClient.ProgressListener progressListener = new ProgressUploadHttpClient.ProgressListener() {
                        @Override
                        public void onUpdate(long max, long success) {
                            // Integer percentage of bytes sent; the multiply runs in long, so
                            // large files do not overflow before the division.
                            progress = (int) (success * 100 / max);
                            ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
                        }

                        @Override
                        public void onPrepare() {
                            if (uploadPhoto != null) {
                                uploadPhoto.setClickable(false);
                            }
                        }

                        @Override
                        public void onSuccess(String status,String response) {
                            String hint;
                            boolean isSucceed = false;
                            // Success needs both the success status and a response body containing
                            // C.SUCCESS as text; the fail status or any other status gives a
                            // failure or error title.
                            if (status.equals(C.SUCCESS_MSG)) {
                                if (response.contains(String.valueOf(C.SUCCESS))) {
                                    hint = "打卡成功!";
                                    isSucceed = true;
                                } else {
                                    hint = "打卡失败!";
                                }
                            } else if (status.equals(C.FAIL_MSG)) {
                                hint = "打卡失败!";
                            } else {
                                hint = "打卡发生错误!";
                            }
                            // Skips the dialog when the activity is closing, since showing one
                            // then has no window to attach to.
                            if (getWindow() != null && !isFinishing()) {
                                // 关闭进度条
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // The listener is an inner class and needs an effectively final
                                // copy of the flag.
                                final boolean finalIsSucceed = isSucceed;
                                new AlertDialog.Builder(mContext)
                                        .setTitle(hint)
                                        .setCancelable(false)
                                        .setPositiveButton(isSucceed ? "确 定" : "重 拍", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Only a success closes the screen; on failure the
                                                // button labelled for retake just dismisses, and the
                                                // reset below has already restored the live preview.
                                                if (finalIsSucceed) {
                                                    finish();
                                                }
                                            }
                                        }).create().show();
                            }
                            // Runs on every outcome, so the saved photo is deleted and the capture
                            // button returns whether or not the upload worked.
                            reset();
                        }
                    };
                    // UploadImgUtil receives the target address, the form fields, the image file
                    // and the listener, and execute starts it.
                    UploadImgUtil uploadUtil = new UploadImgUtil("http://dispatch.example/weixin/page/CheckUploadImage.aspx", params, new File(imageFilePath), progressListener);
                    uploadUtil.execute();
                }
                break;
            case R.id.av_iv_cancel:
                reset();
                break;
        }
    }

    /**
     * Sends the same form as the upload branch of onClick by building the multipart request
     * itself, and reports through app.popNotify rather than a dialog.
     */
    class UploadTask extends AsyncTask<Integer, Integer, String> {
        /**
         * The message shown in onPostExecute; set on every path through doInBackground.
         */
        String res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (uploadPhoto != null) {
                uploadPhoto.setClickable(false);
            }
        }

        @Override
        protected String doInBackground(Integer... values) {
            String result;
            // Returns before any network call when no location with a city is known.
            if (app.getLocation() == null || TextUtils.isEmpty(app.getLocation().getCity())) {
                res = "未获取到定位!!";
                return C.FAIL_MSG;
            }
            String url = "http://dispatch.example/weixin/page/CheckUploadImage.aspx";
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // Connection timeout in milliseconds; it bounds only connecting, not the transfer.
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            HttpPost post = new HttpPost(url);
            // Browser-compatible mode with no boundary or charset given, so the library chooses
            // them.
            MultipartEntity mulentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, null);
            try {
                FileBody filebody = new FileBody(new File(imageFilePath));
                mulentity.addPart("pic_upload", filebody);
                // txt_time is the file name with ".jpg" removed, matching the value the onClick
                // path derives from the path.
                mulentity.addPart("txt_time", new StringBody(filebody.getFilename().replace(".jpg", ""), Charset.forName("utf-8")));
                mulentity.addPart("userid", new StringBody("" + app.getUser_2().getUser_id()));
                mulentity.addPart("server", new StringBody(app.getUser_2().getServer_ip()));
                if (!TextUtils.isEmpty(app.getUser_2().getSession_id()))
                    mulentity.addPart("session", new StringBody(app.getUser_2().getSession_id()));
                else
                    mulentity.addPart("session", new StringBody(app.getImie()));// 这里的seesion_id 作imie使用
                if (app.getLocation() != null) {
                    mulentity.addPart("lat", new StringBody("" + app.getLocation().getLatitude()));
                    mulentity.addPart("lon", new StringBody("" + app.getLocation().getLongitude()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mulentity.getContentLength();
            // Only onUpdate does work here: it feeds the same progress field and MyHandler as the
            // onClick path.
            ProgressUploadHttpClient.ProgressListener listener = new ProgressUploadHttpClient.ProgressListener() {
                @Override
                public void onPrepare() {
                }

                @Override
                public void onUpdate(long max, long success) {
                    progress = (int) (success * 100 / max);
                    ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
                }

                @Override
                public void onSuccess(String status, String response) {
                }
            };
            // Wrapping the multipart entity lets the listener see bytes as they are written.
            ProgressUploadHttpClient pmr = new ProgressUploadHttpClient(mulentity, listener);
            post.setEntity(pmr);
            try {
                HttpResponse response = client.execute(post);
                // Only HTTP 200 counts; the whole body is read into one string, and success again
                // means it contains C.SUCCESS.
                if (response.getStatusLine().getStatusCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line;
                    StringBuilder strBuil = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        strBuil.append(line);
                    }
                    if (strBuil.toString().contains(String.valueOf(C.SUCCESS))) {
                        res = "打卡成功!";
                        result = C.SUCCESS_MSG;
                    } else {
                        res = "打卡失败！";
                        result = C.FAIL_MSG;
                    }
                } else {
                    res = "打卡失败！";
                    result = C.FAIL_MSG;
                }
            } catch (IOException e) {
                res = "打卡发生错误！";
                result = C.FAIL_MSG;
            }
            // Any IOException during the request gives C.FAIL_MSG with the error message.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Frees the photo, re-enables upload and removes the overlay before notifying; reset
            // below repeats most of this and restarts the preview.
            if (bmp != null) {
                imageFilePath = null;
                bmp.recycle();
                bmp = null;
                System.gc();
            }
            if (uploadPhoto != null) {
                uploadPhoto.setClickable(true);
            }
            camera_preview.setBackground(null);
            if (camera_preview.getChildCount() > 1) {
                camera_preview.removeViewAt(1);
            }
            // Notification level 1 marks success and 2 any failure.
            app.popNotify(app, res, result.equals(C.SUCCESS_MSG) ? 1 : 2);
            reset();
        }
    }

    /**
     * Returns the screen to the live preview: deletes the saved photo, hides the action layout,
     * recycles the bitmap, re-enables upload, clears the background and overlay, then shows the
     * capture button and restarts the preview.
     */
    private void reset() {
        // 删除存的照片
        deleteAllFiles(SAVE_DIR);
        // 隐藏操作布局
        findViewById(R.id.av_ll_apply).setVisibility(View.GONE);
        // 释放相关资源
        if (bmp != null) {
            imageFilePath = null;
            bmp.recycle();
            bmp = null;
            System.gc();
        }
        if (uploadPhoto != null) {
            uploadPhoto.setClickable(true);
        }
        camera_preview.setBackground(null);
        // Index 1 holds the wave view MyHandler added; the camera view at index 0 stays.
        if (camera_preview.getChildCount() > 1) {
            camera_preview.removeViewAt(1);
        }
        takePhoto.setVisibility(View.VISIBLE);
        // Needs mCameraManager set, which openCamera does in onResume before this first runs.
        mCameraManager.startPreview();
    }
}
