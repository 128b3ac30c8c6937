/*
 * Lets a user sign in by photographing their face with the front camera and uploading the picture
 * to the chosen platform's server. onCreate and onRestart gate the camera on storage and camera
 * runtime permissions, falling back to a dialog that opens this app's settings page, and
 * openCameraAndStartPreview then builds a round preview and clears earlier captures through reset.
 * The take-photo button captures, rotates and mirrors a frame and saves it into the app's external
 * files directory. The login button uploads that file, with progress passed through MyHandler onto
 * a wave view. A match stores the returned user and session ids on the app user and opens
 * StudyOnlineActivity, while the platform list reaches the same handler from RequestServerTask.
 */
package com.cymeto.gps_dispatch.activity;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.Server;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.camera.CameraManager;
import com.cymeto.gps_dispatch.camera.CameraSurfaceView;
import com.cymeto.gps_dispatch.camera.CameraUtils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.QueryHelper;
import com.cymeto.gps_dispatch.utils.RequestServerTask;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.RoundLayout;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 刷脸登录
 */
public class FaceLoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "FaceLoginActivity";

    /**
     * Single handler that the upload listener and RequestServerTask both reach; its cases drive
     * the wave view, the platform list and the network hint.
     */
    private final MyHandler ctrlHandler = new MyHandler(this);
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; being a
     * non-final static, it is shared by every instance.
     */
    public static int REQUEST_PERMISSION = 10000;
    /**
     * App-specific external directory set in initView; saveBitmap empties it before writing each
     * capture, and reset empties it too.
     */
    private File SAVE_DIR;
    private Context mContext;
    private TextView tv_nethint;
    private Button btn_back;
    private Button btn_platform;
    private Button btn_takePhoto;
    private RoundLayout camera_preview;
    private Button btn_login;
    private CameraSurfaceView cameraSurfaceView;
    private CameraManager mCameraManager;
    /**
     * Latest captured, rotated and mirrored frame; together with imageFilePath it gates the login
     * upload, and reset recycles it.
     */
    private Bitmap bmp;
    private WaveLoadingView wvw;
    /**
     * Upload percentage written by the listener and read by the handler's UI runnable; reaching
     * 100 opens the matching dialog and sets it back to 0.
     */
    private int progress;
    private ProgressDialog progressDialog;
    /**
     * True while the network hint is visible; testAddHeader flips it only when the state actually
     * changes.
     */
    private boolean hasheader;
    private App app;
    /**
     * Platform name to Server map delivered by message 101; its keys fill the popup list and are
     * used to look up the chosen platform.
     */
    private Map<String, Server> serverMap;
    /**
     * Set to null on dismiss so the next popServerList call creates a new popup around its freshly
     * inflated view.
     */
    private PopupWindow pw_server;

    /**
     * Filled from the login response and copied onto the app user on a match, where user_id is
     * parsed as an int.
     */
    private String user_id, session_id;
    private String imageFilePath;
    /**
     * Starts as app.getUser_2(), which may be null; replaced by a new User when no platform has
     * been chosen or none exists yet.
     */
    private User user;
    /**
     * ISP string found on a worker thread in onResume; StudyOnlineActivity receives an empty
     * string if the lookup never filled it.
     */
    private String ip;
    /**
     * Settings prompt, built once and reused on later denials; dismissed once permissions are
     * granted.
     */
    private EditableDialog dialog;

    public MyHandler getHandler() {
        return ctrlHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_login);
        L.e(TAG, "onCreate: ");
        // initView must come first: it sets mContext, SAVE_DIR, app and the preview container,
        // which the permission dialog, the camera code and reset all read.
        initView();
        if (checkPermission()) {
            openCameraAndStartPreview();
        } else {
            // The camera is not opened here; it opens from onRequestPermissionsResult once every
            // requested permission is granted.
            checkPermission();
        }
    }

    /**
     * Starts true and is recomputed on each permission result.
     */
    boolean isAllAllowed = true;
    /**
     * Both permissions are requested together; onRequestPermissionsResult expects exactly one
     * result per entry of this array.
     */
    public String[] requestPermission = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    /**
     * 运行时权限
     */
    private boolean checkPermission() {
        // Below Android 6.0 permissions are granted at install time, so the method returns true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean need = false;
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                need = true;
            }

            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                need = true;
            }
            // Returning false after requesting tells the caller to wait for
            // onRequestPermissionsResult before touching the camera.
            if (need) {
                requestPermissions(requestPermission, REQUEST_PERMISSION);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // A result array whose length differs from the request, such as an empty one when the
            // request is interrupted, is ignored and the camera stays closed.
            if (grantResults.length == requestPermission.length) {
                isAllAllowed = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAllAllowed = false;
                    }
                }
                if (!isAllAllowed) {
                    // Any single denial, e.g. camera granted but storage denied, shows the
                    // settings prompt instead of opening the camera.
                    showSettingDialog();
                } else {
                    // Closes the settings prompt when the grant arrives after the user went
                    // through it.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    openCameraAndStartPreview();
                }
            }
        }
    }

    /**
     * 显示手动设置应用权限dialog
     */
    public void showSettingDialog() {
        // 用来添加受限的提示信息
        LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(Color.RED);
        textView.setTextSize(17);
        textView.setText(R.string.notifyMsg);
        layout.addView(textView);

        // A builder is made on every call, but it is only used while no dialog exists yet, so the
        // first dialog is the one shown each time.
        EditableDialog.Builder builder = new EditableDialog.Builder();

        if (dialog == null) {
            dialog = builder.setTitle("提示").setContentView(layout)
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Targets this app's details page, pinned to the settings component
                            // named below, with the package URI identifying this app.
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            String pkg = "com.android.settings";
                            String cls = "com.android.settings.applications.InstalledAppDetails";
                            i.setComponent(new ComponentName(pkg, cls));
                            i.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(i);
                        }
                    })
                    .setCanTouchOutside(false)
                    .setCancellable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissal re-runs checkPermission, which requests any permission
                            // that is still missing.
                            if (checkPermission()) {
                                dialog.dismiss();
                            }
                        }
                    })
                    .create(mContext);
        }

        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The IP and ISP lookups run on a worker thread so onResume returns at once; ip is
        // overwritten only by a non-empty result, so an earlier value survives a failed lookup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String temp = H.getNetIp();
                String tempIp = QueryHelper.queryIP(temp);
                if (!TextUtils.isEmpty(tempIp)) {
                    ip = tempIp;
                }
                L.e(TAG, "onResume: " + temp + "/对应ISP:" + tempIp);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: ");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart: ");
        // Coming back from the Settings page passes through onRestart; if the permissions are now
        // held, the prompt closes and the camera is rebuilt, because openCamera releases any
        // previous manager first.
        if (checkPermission()) {
            if (dialog != null) dialog.dismiss();
            openCameraAndStartPreview();
        } else {
            checkPermission();
        }
    }

    private void initView() {
        mContext = this;
        tv_nethint = findViewById(R.id.tv_nethint);

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btn_platform = findViewById(R.id.btn_platform);
        btn_platform.setOnClickListener(this);

        btn_takePhoto = findViewById(R.id.btn_takePhoto);
        btn_takePhoto.setOnClickListener(this);

        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        camera_preview = findViewById(R.id.camera_preview);
        // The container is half the screen width by half its height, centred; e.g. a 1080x1920
        // screen gives 540x960, and relayout sizes the surface the same way.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels * 0.5),
                (int) (getResources().getDisplayMetrics().heightPixels * 0.5));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        camera_preview.setLayoutParams(lp);

        // getExternalFilesDir returns null when external storage is unavailable, a case
        // deleteAllFiles tolerates.
        SAVE_DIR = getExternalFilesDir(null);

        app = App.get();
        user = app.getUser_2();
    }

    @TargetApi(23)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_login:
                // Login needs both the frame and its saved file; if saveBitmap failed,
                // imageFilePath is null and the user is told no picture is selected.
                if (bmp != null && imageFilePath != null) {
                    // With no user, or while the platform button still shows its default label, a
                    // fresh User is put on the app and the server list is fetched again so a
                    // platform can be picked before retrying.
                    if (user == null || btn_platform.getText().toString().equals("平台选择")) {
                        user = new User();
                        app.setUser(user);
                        app.popNotify(app, "请选择平台!", App.NOTIFY);
                        new RequestServerTask<>(ctrlHandler).execute(true);
                        return;
                    }
                    Map<String, String> map = new HashMap<>();
                    // The upload key is the file name without its directory or extension; e.g.
                    // /dir/abc.jpg gives abc.
                    map.put("pic_upload", imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1, imageFilePath.lastIndexOf(".")));
                    map.put("server", app.getUser_2().getServer_ip());
                    // The endpoint replaces the last path segment of the user's http address, so
                    // an address ending in /app/x becomes /app/page/LoginByFace.aspx.
                    new UploadImgUtil(app.getUser_2().getHttp_address().substring(0,
                            app.getUser_2().getHttp_address().lastIndexOf("/"))
                            + "/page/LoginByFace.aspx", map, new File(imageFilePath), new ProgressUploadHttpClient.ProgressListener() {

                        @Override
                        public void onUpdate(long len, long transferedBytes) {
                            // Percent of bytes sent, e.g. 512 of 2048 gives 25, so len must be
                            // nonzero; the handler is called directly rather than posted, and it
                            // hops to the UI thread itself.
                            progress = (int) (100 * transferedBytes / len);
                            ctrlHandler.handleMessage(ctrlHandler.obtainMessage(1));
                        }

                        @Override
                        public void onPrepare() {
                            // Every button stays unclickable until the retake action in the
                            // failure dialog; on a match the activity finishes instead.
                            setClickable(false);
                        }

                        @Override
                        public void onSuccess(String result, String response) {
                            // A parse error, a missing key, or a response without '<' (where
                            // substring gets -1) all land in the catch, which reports a picture
                            // mismatch.
                            String infoShow;
                            int flag;
                            boolean isSucceed = false;
                            try {
                                // 截取响应中 '<' 之前的json部分再转成json对象
                                JSONObject jsonObject = new JSONObject(response.substring(0, response.indexOf("<")));
                                infoShow = jsonObject.getString(C.ITEMS);
                                user_id = jsonObject.getString("user_id");
                                session_id = jsonObject.getString("session_id");
                                flag = jsonObject.getInt(C.RESULT);
                                // Only a result equal to C.SUCCESS counts as a match; any other
                                // value shows the server's items text as the dialog title.
                                if (flag == C.SUCCESS) {
                                    isSucceed = true;
                                } else {
                                    isSucceed = false;
                                }
                            } catch (Exception e1) {
                                infoShow = "打卡失败,图片不匹配！";
                            }
                            // UI work is skipped if the activity has gone away while the upload
                            // ran.
                            if (getWindow() != null && !isFinishing()) {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();

                                if (isSucceed) {
                                    // On a match, the session from the response is stored on the
                                    // app user, and the face-login flags are saved before the study
                                    // screen opens with the ISP found in onResume.
                                    getSharedPreferences(getPackageName(), 0).edit().putInt("login_flag", 0).apply();
                                    app.getUser_2().setUser_id(Integer.parseInt(user_id));
                                    app.getUser_2().setSession_id(session_id);
                                    getSharedPreferences(getPackageName(), 0).edit().putBoolean("isFaceLogin", true).apply();
                                    startActivity(new Intent(mContext, StudyOnlineActivity.class).putExtra("ip", ip == null ? "" : ip));
                                    finish();
                                } else {
                                    // Retake restarts the preview, unlocks the buttons and hides
                                    // login, returning the screen to its capture state.
                                    new AlertDialog.Builder(mContext).setTitle(infoShow).setCancelable(false).setPositiveButton("重 拍", (dialog, which) -> {
                                        dialog.dismiss();
                                        reset();
                                        setClickable(true);
                                        btn_login.setVisibility(View.GONE);
                                        btn_takePhoto.setText("拍照");
                                    }).create().show();
                                }
                            }
                        }

                    }).execute();
                } else {
                    app.popNotify(app, "尚未选中图片!", App.NOTIFY);
                }

                break;
            case R.id.btn_platform:
                new RequestServerTask<>(ctrlHandler).execute(true);
                break;
            case R.id.btn_takePhoto:
                String tp_message = btn_takePhoto.getText().toString();
                // The button label holds the mode: 拍照 captures a frame, while any other label
                // discards the frame and reopens the camera.
                if ("拍照".equals(tp_message)) {
                    btn_takePhoto.setText("重拍");
                    btn_login.setVisibility(View.VISIBLE);
                    // Stays disabled until the picture callback or the catch re-enables it, so no
                    // second takePicture starts while one is pending.
                    btn_takePhoto.setEnabled(false);
                    H.addAnimation(btn_takePhoto);
                    if (mCameraManager.getCamera() == null) {
                        app.popNotify(app, "获取摄像头失败!", App.ALARM);
                        btn_takePhoto.setEnabled(true);
                        return;
                    }
                    try {
                        mCameraManager.getCamera().takePicture(null, null, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] bytes, Camera camera) {
                                btn_takePhoto.setEnabled(true);
                                mCameraManager.stopPreview();
                                // 获得图片
                                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                Bitmap.Config bitmapConfig = bmp.getConfig();
                                if (bitmapConfig == null) {
                                    bitmapConfig = Bitmap.Config.ARGB_8888;
                                }
                                bmp = bmp.copy(bitmapConfig, true);
                                // 图片旋转回正
                                int orientation = mCameraManager.getConfigurationManager().getmCameraOritation();
                                Matrix m = new Matrix();
                                // Rotates by the camera orientation so the photo is upright;
                                // createBitmap fits the transformed result into a new bitmap's
                                // bounds, so the pivot does not shift the content.
                                m.setRotate(orientation, bmp.getWidth(), bmp.getHeight());
                                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                                //图片镜像
                                Matrix m_mirror = new Matrix();
                                // Mirrors horizontally to match the front camera's mirrored
                                // preview; the translate by the width moves the flipped pixels
                                // back into positive x.
                                m_mirror.setScale(-1, 1);//镜像反转
                                m_mirror.postTranslate(bmp.getWidth(), 0);//将图片的区域移动
                                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m_mirror, true);
                                // The frozen frame becomes the container background while the
                                // preview is stopped.
                                camera_preview.setBackground(new BitmapDrawable(getResources(), bmp));
                                // Named from the current time in C.TIME_FORMAT; saveBitmap empties
                                // the folder first, so this capture is the only file left in it.
                                imageFilePath = saveBitmap(bmp, SAVE_DIR, new SimpleDateFormat(C.TIME_FORMAT).format(new Date()) + ".jpg");
                            }
                        });
                    } catch (Exception e) {
                        // If takePicture throws, the label stays 重拍, so the next tap takes the
                        // else branch and reopens the camera.
                        btn_takePhoto.setEnabled(true);
                        app.popToast(mContext, "获取图像失败,请重拍");
                        btn_takePhoto.setText("重拍");
                        if (btn_login.getVisibility() == View.VISIBLE)
                            btn_login.setVisibility(View.GONE);

                    }
                } else {
                    btn_takePhoto.setText("拍照");
                    btn_login.setVisibility(View.GONE);
                    // Rebuilds the camera and surface; reset inside it deletes the previous photo
                    // and clears the frozen background.
                    openCameraAndStartPreview();
                }

                break;
            default:
                break;
        }
    }


    /**
     * Locks or unlocks all four action buttons together around an upload.
     */
    public void setClickable(boolean flag) {
        btn_takePhoto.setClickable(flag);
        btn_login.setClickable(flag);
        btn_back.setClickable(flag);
        btn_platform.setClickable(flag);
    }


    /**
     * Shows the hint when the network is down and hides it when it returns, acting only when
     * hasheader disagrees with the new state.
     */
    private synchronized void testAddHeader(boolean netValid) {
        if (netValid) {
            if (hasheader) {
                tv_nethint.setVisibility(View.GONE);
                hasheader = false;
            }

        } else {
            if (!hasheader) {
                tv_nethint.setVisibility(View.VISIBLE);
                hasheader = true;
            }
        }
    }

    private void popServerList() {
        // A new content view is inflated on each call, and the list adapter below is attached to
        // this view.
        View customView = getLayoutInflater().inflate(R.layout.activity_login_server, null, false);
        if (pw_server == null) {
            pw_server = new PopupWindow(customView, 300, 500, true);
        }
        // 设置PopupWindow的焦点
        pw_server.setFocusable(true);
        // 设置PopupWindow可退出
        pw_server.setOutsideTouchable(true);
        // 设置PopupWindow背景颜色
        ColorDrawable dw = new ColorDrawable(Color.LTGRAY);
        pw_server.setBackgroundDrawable(dw);
        pw_server.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        pw_server.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //消失事件
        pw_server.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The button text, either a picked platform name or the default label, is applied;
                // a name not found in serverMap changes nothing.
                String text = btn_platform.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    updateUserServerConfig(text);
                }
                pw_server = null;
            }
        });
        //显示PopupWindow
        if (serverMap != null && serverMap.size() != 0) {
            // Names come from the key set's toString split on commas, which leaves a leading space
            // on every name after the first; e.g. keys B, A, C give "B", " A", " C", which sort to
            // " A", " C", "B", and trim removes the space on selection.
            String name_str = serverMap.keySet().toString();
            final String[] servers_name = name_str.substring(1, name_str.length() - 1).split(",");
            Arrays.sort(servers_name);
            ListView listView = customView.findViewById(R.id.server_item);
            ArrayAdapter adapter = new ArrayAdapter<>(mContext, R.layout.item, R.id.i_info, servers_name);
            listView.setAdapter(adapter);
            // The popup is shown only when the map has entries; with an empty or missing map
            // nothing appears.
            pw_server.showAsDropDown(btn_platform, 0, 0);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    btn_platform.setText(servers_name[position].trim());
                    pw_server.dismiss();
                }
            });
        }
    }

    /**
     * 更新用户平台配置
     */
    private void updateUserServerConfig(String text) {
        // With no map yet, or an unknown name, the user is left unchanged.
        if (serverMap != null && serverMap.get(text) != null) {
            Server server = serverMap.get(text);
            if (user == null) {
                user = new User();
            }
            applyServer(server, user);
            app.setUser(user);
        }
    }

    /** The platform's addresses, and its group's texts for the user's group, into the user. */
    static void applyServer(Server server, User user) {
        // Copies the platform's name and HTTP and TCP addresses onto the user, overwriting earlier
        // values.
        user.setServer_name(server.getServer_name());
        user.setServer_ip(server.getServer_ip());
        user.setHttp_address(server.getHttp_address());
        user.setTcp_ip(server.getTcp_ip());
        user.setTcp_port(server.getTcp_port());
        // The group-specific value is a ';'-separated triple of unusual info, welcome URL and help
        // text, and must hold at least three parts for the indexing below.
        if (server.getUnusual_info(user.getVehgroupid()) != null) {
            String[] infos = server.getUnusual_info(user.getVehgroupid()).split(";");
            user.setUnusual_info(infos[0]);
            user.setWelcome_url(infos[1]);
            user.setUse_help(infos[2]);
        }
    }

    /**
     * 打开相机并开始预览
     */
    private void openCameraAndStartPreview() {
        // Without camera hardware only a toast is shown, and no camera, surface or reset happens.
        if (CameraUtils.checkCameraHardware(this)) {
            openCamera();
            // relayout needs the opened camera's preview size, so it comes after openCamera; reset
            // then starts the preview on the new manager.
            relayout();
            if (cameraSurfaceView != null)
                cameraSurfaceView.onResume();
            reset();
        } else {
            app.popToast(app, "该手机不支持摄像头");
        }
    }

    private void openCamera() {
        // Any previous manager is stopped and closed before a new one is built, so the camera is
        // released before it is opened again.
        if (mCameraManager != null) {
            mCameraManager.stopPreview();
            mCameraManager.closeCamera();
        }
        mCameraManager = new CameraManager(this);
        if (mCameraManager.isOpen()) {
            L.i("FaceLoginActivity", "surfaceCreated: 相机已经被打开了");
        } else {
            try {
                // An IOException while opening the front camera is only logged.
                mCameraManager.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 自适应
     */
    private void relayout() {
        Point previewSizeOnScreen = mCameraManager.getConfigurationManager().getPreviewSizeOnScreen();
        // A null preview size leaves the old surface in place and shows a notice; a new surface is
        // added only when a size is known.
        if (previewSizeOnScreen == null) {
            app.popNotify(app, "打开相机出现未知错误,请重试!", App.NOTIFY);
        } else {
            cameraSurfaceView = new CameraSurfaceView(this, mCameraManager);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.5),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.5));
            layoutParams.gravity = Gravity.CENTER;
            cameraSurfaceView.setLayoutParams(layoutParams);
            //先清空再add
            camera_preview.removeAllViews();
            // The surface is always child 0, so the wave view the handler adds later sits at index
            // 1.
            camera_preview.addView(cameraSurfaceView);
            // Clips the container, and the surface inside it, to a circle.
            camera_preview.setRoundAsCircle(true);
        }
    }

    /**
     * 重置
     */
    private void reset() {
        //清空本地缓存
        deleteAllFiles(SAVE_DIR);
        // The path is cleared and the bitmap recycled only when a frame exists; the file itself
        // was already removed by deleteAllFiles above.
        if (bmp != null) {
            imageFilePath = null;
            bmp.recycle();
            bmp = null;
            System.gc();
        }
        camera_preview.setBackground(null);
        // Removes the upload wave view at index 1, so the next upload's first progress message
        // creates a new one.
        if (camera_preview.getChildCount() > 1) {
            camera_preview.removeViewAt(1);
        }
        // Restarts the preview that the picture callback stopped.
        mCameraManager.startPreview();
    }

    /**
     * 删除文件
     */
    private void deleteAllFiles(File dir) {
        // Deletes only the direct children; a subdirectory that is not empty fails to delete and
        // remains.
        if (dir != null && dir.exists() && dir.listFiles().length > 0) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
    }

    /**
     * 保存拍摄的帧
     *
     * @return 返回path
     */
    public String saveBitmap(Bitmap bitmap, File dir, String fileName) {
        //清空本地缓存
        deleteAllFiles(dir);
        String path = null;
        File file = new File(dir, fileName);
        try {
            // The stream is closed in finally even if compress throws; flush runs only when
            // compress reports success.
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 100.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
            //发广播通知系统相册刷新
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            sendBroadcast(intent);
            // Writes the file name into the EXIF FileSource tag once the JPEG is on disk; an
            // IOException here also makes the method return null, even though the file was
            // written.
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            exifInterface.setAttribute(ExifInterface.TAG_FILE_SOURCE, file.getName());
            exifInterface.saveAttributes();
            path = file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;

    }

    /**
     * Dispatches by message code: 1 is upload progress, 101 carries the server map, 102 carries a
     * text to show, and 1001 carries the network state.
     */
    private static class MyHandler extends NoLeakHandler<FaceLoginActivity> {

        MyHandler(FaceLoginActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(final FaceLoginActivity ref, Message msg) {
            switch (msg.what) {
                case 1:
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Adds a 100dp wave view at index 1 once per upload; later updates
                            // reuse it through wvw.
                            if (ref.camera_preview.getChildCount() == 1) {
                                ref.wvw = new WaveLoadingView(ref.mContext);
                                ref.camera_preview.addView(ref.wvw, 1, new FrameLayout.LayoutParams(
                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, ref.getResources().getDisplayMetrics()),
                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, ref.getResources().getDisplayMetrics()),
                                        Gravity.CENTER));
                            }
                            // Shows 0 at 0 and at 100 percent, e.g. 45 shows 45 but 100 shows 0,
                            // because the matching dialog takes over at that point.
                            ref.wvw.setPercent(ref.progress > 0 && ref.progress < 100 ? ref.progress : 0);
                            // Exactly 100 opens the non-cancellable matching dialog, which
                            // onSuccess dismisses; progress is reset so the next update does not
                            // open a second one.
                            if (ref.progress == 100) {
                                ref.progress = 0;
                                ref.progressDialog = new ProgressDialog(ref.mContext);
                                ref.progressDialog.setTitle("请稍侯...");
                                ref.progressDialog.setMessage("图片已上传,匹配识别中...");
                                ref.progressDialog.setIndeterminate(true);
                                ref.progressDialog.setCancelable(false);
                                ref.progressDialog.show();
                            }
                        }
                    });
                    break;
                case 101:
                    if (ref.btn_platform != null)
                        ref.btn_platform.setEnabled(true);
                    // Re-enables the platform button and stores the delivered map, which the popup
                    // and later platform lookups read.
                    ref.serverMap = (Map<String, Server>) msg.obj;
                    // With arg1 equal to 1 on an active activity the popup opens; otherwise the
                    // user's saved platform name, if any, is re-applied from the new map.
                    if (H.checkActivityActive(ref) && msg.arg1 == 1)
                        ref.popServerList();
                    else {
                        if (!TextUtils.isEmpty(ref.user.getServer_name()))
                            ref.updateUserServerConfig(ref.user.getServer_name());
                    }
                    break;
                case 102:
                    // Re-enables the platform button; the text is shown only for arg1 equal to 1
                    // on an active activity.
                    ref.btn_platform.setEnabled(true);
                    if (H.checkActivityActive(ref) && msg.arg1 == 1)
                        ref.app.popNotify(ref.app, (String) msg.obj, App.TIPS);
                    break;
                case 1001:
                    // obj must be a Boolean; the checks here and in testAddHeader both avoid
                    // redundant changes to the hint.
                    boolean netValid = (boolean) msg.obj;
                    if (netValid) {
                        if (ref.hasheader)
                            ref.testAddHeader(true);

                    } else {
                        if (!ref.hasheader)
                            ref.testAddHeader(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
