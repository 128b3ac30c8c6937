/*
 * Plays a course video in a clock-in mode where, for an unfinished course, the learner must pass a
 * front-camera photo check before playback starts and again at intervals. Progress and duration
 * broadcasts fill the shared fields play_position, play_duration and distance, all in
 * milliseconds. Two one-second Timers read these fields on the UI thread: one opens the photo
 * dialog once playback has moved pic_verify_time minutes past distance, and the other sends
 * progress to the server about once a minute. A taken picture is rotated, mirrored and saved, then
 * uploaded through MyHandler message 2, with upload progress drawn through message 1. A match
 * starts or resumes playback and both timers; a countdown timeout, cancel or back press goes
 * through upload() to send a study record or return to the list.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jia.jsplayer.listener.OnVideoControlListener;
import com.jia.jsplayer.utils.DisplayUtils;
import com.jia.jsplayer.video.JsPlayer;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.Manifest;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.adapter.MyExpanExpandableAdapter;
import com.cymeto.gps_dispatch.bean.VideoInfo;
import com.cymeto.gps_dispatch.camera.CameraManager;
import com.cymeto.gps_dispatch.camera.CameraSurfaceView;
import com.cymeto.gps_dispatch.camera.CameraUtils;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.CountTextView;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.RoundLayout;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学生打卡模式：学习过程中定时拍照验证
 * <p>
 * 1.到达验证间隔时停止播放，页面上显示拍照倒计时
 * 2.拍照上传验证通过后，再续播
 */
public class JsVideoActivity1 extends Activity {
    private static final String TAG = "JsVideoActivity1";
    /**
     * Set to this in initView and used wherever a Context or the player owner is needed, including
     * from listeners and MyHandler.
     */
    private JsVideoActivity1 mContext;
    private String group_id;
    private String i_id;
    private App app;

    private RoundLayout camera_preview; // 相机预览布局
    private Button btn_takePhoto;
    private CountTextView tv_count; // 拍照倒计时计数
    private LinearLayout ll_takePhoto; // 拍照相关

    private CameraManager mCameraManager;
    private Bitmap bmp; //拍照获取的原始图片
    private File SAVE_DIR;
    private String imageFilePath; //拍照图片路径
    private EditableDialog editableDialog;
    private JsPlayer player;
    private CameraSurfaceView cameraSurfaceView;

    private BroadcastReceiver bcr;
    /**
     * When true, the next play_progress broadcast copies play_position into distance and clears
     * this flag. That broadcast becomes the start of the next verification interval.
     */
    private boolean isCompare = true; //是否需要记录对比起点
    private String i_play_kind; // 学习类型 已完成、未完成
    private String path;
    private boolean playerState = false; //用于判断播放完成状态
    /**
     * Read from SharedPreferences in initView, defaulting to 0. UploadStudyRecord sends it when no
     * progress broadcast has arrived, and as the lower bound for the second == -1 upload.
     */
    private int set_position = -1; //本地保存的进度
    // 总时长、播放进度、上传进度、上传方式标识、对比起点
    private int play_duration = 0, play_position = -1, progress, second = -1, distance = -1;
    private boolean isOver; // 播放完成状态
    private TextView tv_i_play_time; //用于显示已学时长

    private LinearLayout ll_player;
    /**
     * Overwritten by the server value in RequestParams. It is compared after conversion to
     * milliseconds, so 5 becomes 300000.
     */
    private int pic_verify_time = 5; // 打卡模式，照片验证倒计时间隔(单位分钟);默认5分钟
    private String verify_handle_way = "0"; // 打卡规则 0：未验证时按已学进度上传， 1：未验证时上传0
    private SharedPreferences sp;
    /**
     * Cleared the first time end of playback opens the dialog, so the final check is shown only
     * once.
     */
    private boolean alreadyDialog = true; // 播放结束Dialog出现标识
    private boolean isFaceLogin; // 判断是人脸识别登陆还是普通登陆
    /**
     * Stays true until the first successful photo check or the first resume of a completed course.
     * It tells the success handler whether the player still has to be created.
     */
    private boolean isFirstCreate = true; // 用于识别是activity 实例化
    private Timer timer;
    private TimerTask timerTask;

    private Timer oneMinuteTimer;
    private TimerTask oneMinuteTimerTask;
    /**
     * Alternates the one-minute timer between recording a start time and checking whether 60
     * seconds have passed since it.
     */
    private boolean isRecordTime = true; // 用于记录系统时间，上传1分钟的进度
    private long uploadTime; // 用于记录系统时间
    /**
     * Milliseconds of progress captured for the minute upload. It is also shown in tv_i_play_time
     * after a non-finishing upload.
     */
    private int oneMinuteUpload = 0; // 保存1分钟后的一个进度值

    private ProgressDialog progressDialog;

    /**
     * Handles messages 1 and 2 and also runs the delayed auto-start posted by startPlayer.
     * onDestroy removes its pending callbacks.
     */
    private MyHandler ctrHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_js_video1);
        L.e(TAG, "onCreate: ");

        initView();
        // Sets a 16:9 player box from the screen width; for example, a width of 1080 gives
        // 1080*9/16 = 607 by integer division.
        changePlayerSize(
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().widthPixels * 9 / 16);

        //注册广播（只收本应用签名的发送者，即播放器发出的进度）
        IntentFilter filter = new IntentFilter();
        filter.addAction("play_progress");
        filter.addAction("play_duration");
        bcr = new GpsBroadcastReceiver();
        // The receiver is unregistered in onDestroy. It runs on the main thread, so it shares the
        // fields with the Timer tasks, which also post to the UI thread.
        registerReceiver(bcr, filter, Manifest.permission.PLAY_PROGRESS, null);

        //非未完成状态，直接播放
        if (!("未完成").equals(i_play_kind)) {
            // Any value other than exactly "未完成", including a null extra, is treated as completed
            // and skips photo checks.
            playerState = true;
        }

        // Created here but only attached to ll_player when relayout runs after the camera opens.
        camera_preview = new RoundLayout(mContext);
        //播放完成与未完成状态,拍照按钮处理
        if (playerState) {
            btn_takePhoto.setVisibility(View.GONE);
            startPlayer();
        } else {
            // 访问网络获取照片验证时间间隔
            new RequestParams().execute();
            showTakePictureDialog();
        }

        // 点击拍照
        btn_takePhoto.setOnClickListener(v -> {
            if (mCameraManager.getCamera() == null) {
                app.popNotify(app, "获取摄像头失败!", App.ALARM);
                return;
            }
            // Stops the countdown so it cannot expire and trigger an upload or exit while the
            // photo is being processed.
            if (tv_count.isRun()) {
                tv_count.stopRun();
            }
            btn_takePhoto.setEnabled(false); // 防止重复点击
            mCameraManager.getCamera().takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes, Camera camera) {
                    // Stops the preview so the captured frame stays still while it is processed
                    // and uploaded.
                    mCameraManager.stopPreview();
                    //1.获取bitmap
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    //2.让截图变成可编辑
                    Bitmap.Config config = bmp.getConfig();
                    // Bitmap.copy needs a non-null config; ARGB_8888 is used when the decoded
                    // bitmap reports none.
                    if (config == null) {
                        config = Bitmap.Config.ARGB_8888;
                    }
                    // A mutable copy is made before the photo is transformed.
                    bmp = bmp.copy(config, true);

                    //3.对图片进行旋转
                    int degress = mCameraManager.getConfigurationManager().getmCameraOritation();
                    Matrix m = new Matrix();
                    // Rotates by the orientation reported by the camera configuration.
                    // createBitmap with a matrix sizes the result to the rotated bounds.
                    m.setRotate(degress, bmp.getWidth(), bmp.getHeight());
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);

                    //4.前置摄像头的图片需要水平翻转
                    Matrix m1 = new Matrix();
                    // Scaling x by -1 mirrors the image, and translating by the width moves it
                    // back on screen. With width 480, x=0 maps to 480 and x=480 maps to 0.
                    m1.setScale(-1, 1);
                    m1.postTranslate(bmp.getWidth(), 0);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m1, true);

                    //5.将图片显示到画面上
                    camera_preview.setBackground(new BitmapDrawable(getResources(), bmp));
                    //6.将图片保存到硬盘
                    imageFilePath = saveBitmap(bmp, SAVE_DIR, new SimpleDateFormat(C.TIME_FORMAT, Locale.getDefault()).format(new Date()) + ".jpg");
                    // A null path means saving failed. The button is re-enabled, the countdown
                    // restarted and reset() clears the photo and restarts the preview, so the user
                    // can shoot again.
                    if (imageFilePath == null) {
                        btn_takePhoto.setEnabled(true);
                        if (!tv_count.isRun()) {
                            tv_count.beginRun();
                        }
                        reset();
                        return;
                    }
                    // Calls handleMessage directly instead of sending the message, so the upload
                    // is set up right away on the current thread rather than queued.
                    ctrHandler.handleMessage(ctrHandler.obtainMessage(2));
                }
            });
        });

        // 倒计时结束仍未拍照，上传记录或返回列表
        tv_count.setListener(() -> {
            // Countdown ran out without a passing photo. If upload() holds, the record is sent
            // using the mode from verify_handle_way; otherwise the user just returns to the course
            // list.
            if (upload()) {
                uploadStudyMode();
            } else {
                startActivity(new Intent(this, StudyOnlineActivity.class).putExtra("i_id", i_id).putExtra("group_id", group_id));
                finish();
            }
        });
    }

    private void uploadStudyMode() {
        // verify_handle_way "0" gives second -1, which sends the larger of the local and minute
        // progress. "1" gives second -3, which sends 0. Any other value leaves second unchanged.
        if (verify_handle_way.equals("0")) {
            second = -1;
        } else if (verify_handle_way.equals("1")) {
            second = -3;
        }
        // isFinish is true, so after the request the activity opens StudyOnlineActivity and
        // finishes, whether or not the request succeeded.
        new UploadStudyRecord(false, true).execute();
    }

    private void initView() {
        mContext = this;
        app = App.get();
        sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Default 0 means "no saved progress" for later fallbacks.
        set_position = sp.getInt("set_position", 0);

        TextView tv_c_name = findViewById(R.id.tv_c_name);
        TextView tv_d_end_time = findViewById(R.id.tv_d_end_time);
        tv_i_play_time = findViewById(R.id.tv_i_play_time);
        TextView tv_i_play_kind = findViewById(R.id.tv_i_play_kind);
        ll_takePhoto = findViewById(R.id.ll_takePhoto);
        btn_takePhoto = findViewById(R.id.btn_takePhoto);
        tv_count = findViewById(R.id.tv_count);

        Intent intent = getIntent();
        if (intent != null) {
            i_id = intent.getStringExtra("i_id");
            group_id = intent.getStringExtra("group_id");

            tv_c_name.setText("视频名称: " + intent.getStringExtra("c_name"));
            tv_d_end_time.setText(intent.getStringExtra("d_end_time"));
            // Appending "000" turns the seconds string into milliseconds; "125" becomes 125000. A
            // missing extra becomes "null000", and parseInt throws.
            tv_i_play_time.setText(MyExpanExpandableAdapter.formatTime(Integer.parseInt(intent.getStringExtra("i_play_time") + "000")));
            i_play_kind = intent.getStringExtra("i_play_kind");
            // The comparison point starts at the already-studied time, so the first interval
            // counts from there.
            distance = Integer.parseInt(intent.getStringExtra("i_play_time") + "000");
            // Keeps the first progress broadcast from replacing the distance just set from the
            // intent.
            isCompare = false;//无需比较
            tv_i_play_kind.setText(i_play_kind);

            if (intent.getData() != null) {
                // The video URL string used by startPlayer. It is only set when the intent carries
                // data.
                path = intent.getData().toString();
            }
        }

        ll_player = findViewById(R.id.ll_player);
        // App-private external directory that holds the single captured photo. The framework can
        // return null here, and deleteAllFiles tolerates a null root.
        SAVE_DIR = getExternalFilesDir(null); //获取私有存储路径
        SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        isFaceLogin = sp.getBoolean("isFaceLogin", false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        L.e(TAG, "触发切换屏幕方向");
        // Portrait restores the 16:9 box from the new width and leaves fullscreen. Landscape keeps
        // the size set in onFullScreen and only adds the fullscreen flag.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            changePlayerSize(
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().widthPixels * 9 / 16);
            L.e(TAG, "触发切换屏幕方向：竖屏");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            L.e(TAG, "触发切换屏幕方向：横屏");
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only rotates to portrait, unless the player is locked.
        if (!DisplayUtils.isPortrait(this)) {
            if (!player.isLock()) {
                DisplayUtils.toggleScreenOrientation(this);
            }
        } else {
            // Completed courses always upload with isFinish. Unfinished ones upload only when
            // upload() holds; otherwise they go straight back to the list.
            if (playerState) {
                new UploadStudyRecord(false, true).execute();
            } else {
                if (upload()) {
                    // With the camera panel showing, the mode from verify_handle_way decides what
                    // is sent. During normal playback, second -1 sends the larger saved progress.
                    if (ll_takePhoto.getVisibility() == View.VISIBLE) {
                        uploadStudyMode();
                    } else {
                        second = -1;
                        new UploadStudyRecord(false, true).execute();
                    }
                } else {
                    startActivity(new Intent(this, StudyOnlineActivity.class).putExtra("i_id", i_id).putExtra("group_id", group_id));
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //是播放完成状态
        if (playerState) {
            // The first resume after onCreate is skipped, because startPlayer already posts a
            // delayed auto-start.
            if (isFirstCreate) {
                isFirstCreate = false;
            } else {
                player.onStart();
            }
        } else {
            //拍照模式
            if (ll_takePhoto.getVisibility() == View.VISIBLE) {
                if (!tv_count.isRun()) {
                    tv_count.beginRun();
                }
            } else {
                if (!player.isPlaying()) {
                    player.onStart();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the countdown is paused here; the player is stopped in onStop.
        if (ll_takePhoto.getVisibility() == View.VISIBLE) {
            if (tv_count.isRun()) {
                tv_count.stopRun();
            }
        }
        L.e(TAG, "onPause: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        L.e(TAG, "onStop: ");
        if (player != null) {
            player.onStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        L.e(TAG, "onRestart: ");
    }

    @Override
    protected void onDestroy() {
        L.e(TAG, "onDestroy: ");
        super.onDestroy();
        // Drops the 200 ms delayed start and any queued handler work, so nothing touches the
        // player after it is destroyed.
        ctrHandler.removeCallbacksAndMessages(null);

        if (player != null) {
            player.onStop();
            player.onDestroy();
        }
        if (mCameraManager != null && mCameraManager.isOpen()) {
            mCameraManager.closeCamera();
        }
        if (editableDialog != null && editableDialog.isShowing()) {
            editableDialog.dismiss();
            editableDialog = null;
        }
        unregisterReceiver(bcr);

        stopOneMinuteTimerTask();
        stopPictureTimerTask();
        // 保存视频总时长
        sp.edit().putInt("progress_all", play_duration).apply();
    }

    /**
     * 每秒检查一次，播放超过验证间隔时弹出拍照验证
     */
    public void startPictureTimerTask() {
        L.e(TAG, "开启定时拍照...");
        // The null check keeps a second Timer from being created when this is called again while
        // one is running.
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Posted to the UI thread so it reads the fields on the same thread as the
                    // receiver, and can show a dialog.
                    runOnUiThread(() -> {
                        //当前进度大于上一次进度--实时进行比较
                        if (play_position > distance && !isCompare) {
                            // With pic_verify_time 5 the threshold is 300000 ms. For example,
                            // distance 125000 and play_position 425000 trigger the check.
                            if (play_position - distance >= pic_verify_time * 60 * 1000) {
                                // Prevents stacking dialogs while one is already open. Showing the
                                // dialog also stops this timer.
                                if (editableDialog == null)
                                    showTakePictureDialog();
                            }
                        }
                    });
                }
            };
            timer.schedule(timerTask, 0, 1000);
        }
    }

    public void stopPictureTimerTask() {
        L.e(TAG, "关闭定时拍照...");
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so both references are cleared to let
            // the start methods create new ones.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 开启每隔一分钟向服务器上传一次学习进度
     */
    public void startOneMinuteTimerTask() {
        if (oneMinuteTimer == null) {
            oneMinuteTimer = new Timer();
            oneMinuteTimerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        //当前进度大于上一次进度--实时进行比较
                        if (play_position > distance) {
                            // The first tick with fresh progress records the wall-clock time. A
                            // later tick at least 60000 ms after it uploads and switches back, so
                            // uploads happen roughly every 61 seconds while playback is ahead of
                            // distance.
                            if (isRecordTime) {
                                uploadTime = System.currentTimeMillis();
                                isRecordTime = false;
                            } else {
                                if (System.currentTimeMillis() - uploadTime >= 60 * 1000) {
                                    isRecordTime = true;
                                    oneMinuteUpload = play_position;
                                    L.e("1分钟上传进度:", oneMinuteUpload + "");
                                    // Not finishing: afterwards only the played-time label is
                                    // refreshed. The constructor still increments
                                    // uploadRecordTimes.
                                    new UploadStudyRecord(true, false).execute();
                                }
                            }
                        }
                    });
                }
            };
            oneMinuteTimer.schedule(oneMinuteTimerTask, 0, 1000);
        }
    }

    public void stopOneMinuteTimerTask() {
        if (oneMinuteTimer != null) {
            oneMinuteTimer.cancel();
            oneMinuteTimer = null;
        }
        if (oneMinuteTimerTask != null) {
            oneMinuteTimerTask.cancel();
            oneMinuteTimerTask = null;
        }
    }

    private int takePictureTimes = 0; // 记录拍照次数
    private int uploadRecordTimes = 0; // 记录上传学习记录次数

    // 拍照2次及以上，或已上传过学习记录时，退出需上传学习记录
    private boolean upload() {
        // takePictureTimes counts dialogs shown, including the first one before playback. Example:
        // cancelling the first check gives 1 and 0, so nothing is uploaded and the user just
        // returns to the list.
        return takePictureTimes >= 2 || uploadRecordTimes >= 1;
    }

    private void showTakePictureDialog() {
        // Counted each time the dialog is shown, not each time a photo is taken.
        takePictureTimes++; // 记录拍照次数

        //暂停播放
        if (player != null) {
            if (player.isPlaying()) {
                player.onStop();
            }
        }
        //停止定时拍照和定时上传进度
        stopPictureTimerTask();
        stopOneMinuteTimerTask();

        //设置手机为竖屏
        if (!DisplayUtils.isPortrait(mContext)) {
            DisplayUtils.toggleScreenOrientation(mContext);
        }

        //设置内容
        TextView hintMsg = new TextView(mContext);
        hintMsg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hintMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        hintMsg.setText("请拍照进行验证");
        hintMsg.setTextColor(Color.RED);
        hintMsg.setTextSize(17);

        //设置拍照局部view
        ll_takePhoto.setVisibility(View.VISIBLE);
        btn_takePhoto.setVisibility(View.VISIBLE);
        // Re-enabled because the previous capture disabled it to block double taps.
        btn_takePhoto.setEnabled(true); // 重新允许拍照
        tv_count.setContent("拍照倒计时:");
        tv_count.setTextColor(Color.RED);
        tv_count.setTime(60);
        tv_count.beginRun();

        // 设置对话框
        editableDialog =
                new EditableDialog.Builder()
                        .setContentView(hintMsg)
                        .setTitle("温馨提示")
                        .setTitleGravity(Gravity.CENTER)
                        .setCancellable(false)
                        .setCanTouchOutside(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the camera, lays out the preview and restarts it. Clearing
                                // editableDialog lets the timer show a later check.
                                openCameraAndStartPreview();
                                dialog.dismiss();
                                editableDialog = null;
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                editableDialog = null;
                                // Cancelling takes the same path as a countdown timeout.
                                btn_takePhoto.setVisibility(View.GONE);
                                if (upload()) {
                                    uploadStudyMode();
                                } else {
                                    startActivity(new Intent(JsVideoActivity1.this, StudyOnlineActivity.class).putExtra("i_id", i_id).putExtra("group_id", group_id));
                                    finish();
                                }
                            }
                        })
                        .create(mContext);
        editableDialog.show();
    }

    /**
     * 开启播放
     */
    public void startPlayer() {
        // The player is created only once verification passes or the course is completed, and is
        // added to ll_player at full size.
        player = new JsPlayer(mContext);
        // -1 is MATCH_PARENT for both dimensions.
        player.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        ll_player.addView(player);

        player.setOnVideoControlListener(new OnVideoControlListener() {
            @Override
            public void onStartPlay() {
                // Only the minute upload timer starts here. The picture timer is started by
                // whoever created the player after a successful check.
                mContext.player.startPlay();
                //完成状态不用定时发送进度
                if (!playerState)
                    startOneMinuteTimerTask();
            }

            @Override
            public void onBack() {
                // Unlike the back key, the player's back always uses second -1 when upload()
                // holds, regardless of verify_handle_way.
                if (playerState) {
                    new UploadStudyRecord(false, true).execute();
                } else {
                    if (upload()) {
                        second = -1;
                        new UploadStudyRecord(false, true).execute();
                    } else {
                        startActivity(new Intent(JsVideoActivity1.this, StudyOnlineActivity.class).putExtra("i_id", i_id).putExtra("group_id", group_id));
                        finish();
                    }
                }
            }

            @Override
            public void onFullScreen() {
                // Swaps the arguments so the player box takes the landscape size before the
                // orientation flips.
                changePlayerSize(getResources().getDisplayMetrics().heightPixels,
                        getResources().getDisplayMetrics().widthPixels);
                DisplayUtils.toggleScreenOrientation(mContext);
            }

            @Override
            public void onRetry(int errorStatus) {
                app.popToast(mContext, "加载错误");
            }
        });
        // The title is the last path segment without ".mp4", URL-decoded; for example, a path
        // ending in intro%20one.mp4 gives "intro one".
        player.setPath(new VideoInfo(URLDecoder.decode(path.substring(path.lastIndexOf("/") + 1).replace(".mp4", "")), path));
        // The 200 ms delay gives the newly added player time before auto-start. onDestroy removes
        // it if it is still pending.
        ctrHandler.postDelayed(() -> player.getMediaController().checkListenerAndStartPlay(), 200);
    }

    private void changePlayerSize(int widthPixels, int heightPixels) {
        // 给LinearLayout重新设置宽高
        ll_player.setLayoutParams(new LinearLayout.LayoutParams(widthPixels, heightPixels));
    }

    /**
     * Order matters: the camera must be open before relayout reads its preview size, and reset()
     * ends by starting the preview on that camera.
     */
    private void openCameraAndStartPreview() {
        //检查设备是否有摄像头
        if (CameraUtils.checkCameraHardware(this)) {
            openCamera();
            relayout();
            if (cameraSurfaceView != null) {
                cameraSurfaceView.onResume();
            }
            reset();
        } else {
            app.popToast(app, "该手机不支持摄像头");
        }
    }

    private void openCamera() {
        //打开相机，使用前置摄像头拍照
        if (mCameraManager != null) {
            mCameraManager.stopPreview();
            mCameraManager.closeCamera();
        }
        mCameraManager = new CameraManager(this);
        if (mCameraManager.isOpen()) {
            L.i(TAG, "surfaceCreated: 相机已经被打开了");
        } else {
            try {
                // An IOException is only printed, which leaves the manager closed.
                mCameraManager.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void relayout() {
        //缩小播放器，显示相机预览
        if (player != null) {
            // The player is shrunk to 1x1 instead of removed, so it stays attached and can be
            // restored to full size after the check.
            player.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
        }
        Point bestPreviewSize = mCameraManager.getConfigurationManager().getPreviewSizeOnScreen();
        // A null preview size means the camera configuration failed. Only a notice is shown, and
        // no preview view is added.
        if (bestPreviewSize == null) {
            app.popNotify(app, "打开相机出现未知错误,请重试!", App.NOTIFY);
        } else {
            cameraSurfaceView = new CameraSurfaceView(this, mCameraManager);
            // The preview box is half the screen in each direction; on 1080x1920 it is 540x960,
            // centered.
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int) (getResources().getDisplayMetrics().widthPixels * 0.5),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.5));
            params1.gravity = Gravity.CENTER;
            cameraSurfaceView.setLayoutParams(params1);
            //将SurfaceView添加到布局中
            camera_preview.setLayoutParams(new LinearLayout.LayoutParams((int) (getResources().getDisplayMetrics().widthPixels * 0.5),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.5)));
            camera_preview.removeAllViews();
            camera_preview.addView(cameraSurfaceView);
            // Inserted at index 0 of ll_player. The success handler later removes index 0 to take
            // it away again.
            ll_player.addView(camera_preview, 0);

            camera_preview.setRoundAsCircle(true);
        }
    }

    private void reset() {
        // Clears the old photo from disk and memory before the next capture.
        deleteAllFiles(SAVE_DIR);
        if (bmp != null) {
            imageFilePath = null;
            bmp.recycle();
            bmp = null;
            System.gc();
        }
        camera_preview.setBackground(null);
        // Index 1 is the upload progress view added by message 1. Removing it lets the next upload
        // add a fresh one.
        if (camera_preview.getChildCount() > 1) {
            camera_preview.removeViewAt(1);
        }
        // Restarts the preview that the picture callback stopped.
        mCameraManager.startPreview();
    }

    /**
     * 删除文件夹下的文件
     */
    private void deleteAllFiles(File root) {
        if (root != null && root.exists()) {
            // Only direct children are deleted; a non-empty subfolder would not be removed by
            // File.delete.
            if (root.listFiles().length > 0) {
                File files[] = root.listFiles();
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 保存拍照信息
     */
    public String saveBitmap(Bitmap bitmap, File parentFile, String name) {
        // Clearing the folder first keeps at most one photo on disk at a time.
        deleteAllFiles(parentFile);
        String imagePath = null;
        File file = new File(parentFile, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 100. flush only runs if compression succeeded, and the stream is
                // closed in either case.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
            // Asks the media scanner to index the new file.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);

            ExifInterface exifInterface;
            exifInterface = new ExifInterface(file.getAbsolutePath());
            // Writes the file name into the FileSource EXIF attribute of the saved JPEG.
            exifInterface.setAttribute("FileSource", file.getName());
            exifInterface.saveAttributes();

            // Reached only if every step succeeded. Any IOException leaves imagePath null, and the
            // caller treats that as a failed save.
            imagePath = file.getPath();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return imagePath;
    }

    class RequestParams extends AsyncTask<String, Void, String> {
        private String http;
        private String msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The request body is built on the UI thread from the current user before the network
            // call.
            http = app.getUser_2().getHttp_address();
            msg = HttpRequestUtils.requestParamsController(app.getUser_2(), isFaceLogin);
        }

        @Override
        protected String doInBackground(String... strings) {
            String s = null;

            try {
                byte[] result = HttpRequestUtils.httpRequest(msg, http);
                // This response is BZip2-compressed and is decompressed before JSON parsing.
                JSONObject jsonObj = new JSONObject(new String(BZip2Utils.decompress(result)));
                JSONObject context = jsonObj.getJSONObject(C.CONTENT);

                if (context.getInt(C.RESULT) == C.SUCCESS) {
                    JSONArray array = context.getJSONArray(C.ITEMS);

                    // Each item overwrites both settings, so the last item in the array wins. An
                    // empty array keeps the defaults.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject js = array.getJSONObject(i);
                        // A non-numeric value throws, which is caught below, and leaves s null.
                        pic_verify_time = Integer.parseInt(js.getString("pic_verify_time"));
                        verify_handle_way = js.getString("verify_handle_way");
                    }
                    s = C.SUCCESS_MSG;
                } else {
                    s = C.FAIL_MSG;
                }
            } catch (Exception ignored) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only an exception gives null and a toast. A non-success result returns FAIL_MSG
            // silently, and the defaults stay in use.
            if (s == null) {
                app.popToast(mContext, "获取验证时间出错!!!");
            }
        }
    }

    private class UploadStudyRecord extends AsyncTask<Integer, Integer, String> {
        private String http;
        private String msg;
        private boolean isOneMinute; // 用于标识是否是上传1分钟的学习记录
        private boolean isFinish; // 用于标识上传后是否结束页面
        private String temp_play_kind = ""; // 1完成,0未完成

        UploadStudyRecord(boolean isOneMinute, boolean isFinish) {
            this.isOneMinute = isOneMinute;
            this.isFinish = isFinish;
            // Counting in the constructor means every upload, including minute uploads, makes
            // upload() true from then on.
            uploadRecordTimes++; // 记录上传学习记录次数
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            http = app.getUser_2().getHttp_address();

            // 结束页面前先暂停播放
            if (isFinish) {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.onStop();
                    }
                }
            }

            // Minute upload sends whole seconds with kind "0"; for example, 425000 ms becomes
            // "425".
            if (isOneMinute) {
                temp_play_kind = "0";
                msg = HttpRequestUtils.uploadStudyRecord(app.getUser_2(), group_id, i_id, String.valueOf(oneMinuteUpload / 1000), temp_play_kind, isFaceLogin);
            } else {
                if (playerState) {
                    temp_play_kind = "1";
                    // Completed courses send the full duration once playback has ended, otherwise
                    // the live position. They fall back to the saved position when no broadcast
                    // has arrived (-1).
                    if (isOver) {
                        msg = HttpRequestUtils.uploadStudyRecord(app.getUser_2(), group_id, i_id, String.valueOf(play_duration / 1000), temp_play_kind, isFaceLogin);
                    } else {
                        if (play_position == -1) {
                            msg = HttpRequestUtils.uploadStudyRecord(app.getUser_2(), group_id, i_id, String.valueOf(set_position / 1000), temp_play_kind, isFaceLogin);
                        } else {
                            msg = HttpRequestUtils.uploadStudyRecord(app.getUser_2(), group_id, i_id, String.valueOf(play_position / 1000), temp_play_kind, isFaceLogin);
                        }
                    }
                } else {
                    // Sends the larger of saved and minute progress; for example, set_position
                    // 90000 and oneMinuteUpload 60000 send "90".
                    if (second == -1) {
                        temp_play_kind = "0";
                        msg = HttpRequestUtils.uploadStudyRecord(app.getUser_2(), group_id, i_id,
                                String.valueOf((oneMinuteUpload <= set_position ? set_position : oneMinuteUpload) / 1000),//取本地进度与上传进度中较大者
                                temp_play_kind, isFaceLogin);
                    } else if (second == -2) {
                        temp_play_kind = "1";
                        msg = HttpRequestUtils.uploadStudyRecord(app.getUser_2(), group_id, i_id, String.valueOf(play_duration / 1000), temp_play_kind, isFaceLogin);
                    } else if (second == -3) {
                        temp_play_kind = "0";
                        msg = HttpRequestUtils.uploadStudyRecord(app.getUser_2(), group_id, i_id, String.valueOf(0), temp_play_kind, isFaceLogin);
                    }
                }
            }
        }

        @Override
        protected String doInBackground(Integer... integers) {
            Message m = app.msgHandler.obtainMessage();
            String s;
            try {
                byte[] result = HttpRequestUtils.httpRequest(msg, http);
                // Unlike RequestParams, this response is parsed as plain text without
                // decompression.
                JSONObject jsonObj = new JSONObject(new String(result));
                JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                if (context.getInt(C.RESULT) == C.SUCCESS) {
                    s = C.SUCCESS_MSG;
                } else {
                    // The server's failure description is shown through the app-wide handler.
                    m.obj = context.getString(C.DESCRIBE);
                    app.msgHandler.sendMessage(m);
                    s = C.FAIL_MSG;
                }
            } catch (Exception e) {
                m.obj = "服务器请求出错……" + e.getMessage();
                app.msgHandler.sendMessage(m);
                L.i(C.LOG_FLAG, e.getMessage());
                s = null;
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A finishing upload leaves for the list whatever the outcome. Otherwise only the
            // played-time label is refreshed.
            if (isFinish) {
                startActivity(new Intent(JsVideoActivity1.this, StudyOnlineActivity.class).putExtra("i_id", i_id).putExtra("group_id", group_id));
                finish();
            } else {
                // oneMinuteUpload is in milliseconds, the same unit initView passes to formatTime.
                tv_i_play_time.setText(MyExpanExpandableAdapter.formatTime(oneMinuteUpload));
            }
        }
    }

    private class GpsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                //播放进度
                if (intent.getAction().equals("play_progress")) {
                    // Position in milliseconds. It defaults to 0 when the extra is missing.
                    play_position = intent.getIntExtra("PROGRESS", 0);
                    // 判断当前广播状态，是否需要比较
                    if (isCompare) {
                        isCompare = false;
                        distance = play_position;
                    }
                    //视频时长
                } else if (intent.getAction().equals("play_duration")) {
                    play_duration = intent.getIntExtra("duration", 0);
                }
                // Checked on every broadcast of either kind. The player must already exist,
                // because only startPlayer starts these broadcasts.
                isOver = player.isPlayOver();
                //播放完成,弹出对话框
                if (isOver && alreadyDialog && !playerState) {
                    if (editableDialog == null) {
                        alreadyDialog = false;
                        showTakePictureDialog();
                    }
                }
                L.i("播放进度:", play_position + "---对比进度：" + distance + "----总时长:" + play_duration);
            }
        }
    }

    /**
     * Runs two steps of the photo upload on the owner: message 1 draws upload progress and message
     * 2 sends the photo and handles the match result.
     */
    private static class MyHandler extends NoLeakHandler<JsVideoActivity1> {

        MyHandler(JsVideoActivity1 owner) {
            super(owner);
        }

        @Override
        protected void handleMsg(JsVideoActivity1 owner, Message msg) {
            switch (msg.what) {
                case 1:
                    owner.runOnUiThread(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void run() {
                            // The first progress update finds only the camera view and adds a
                            // 100dp centered progress view at index 1. Later updates reuse it.
                            if (owner.camera_preview.getChildCount() == 1) {
                                WaveLoadingView wvw = new WaveLoadingView(owner.mContext);
                                owner.camera_preview.addView(
                                        wvw,
                                        1,
                                        new FrameLayout.LayoutParams(
                                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, owner.getResources().getDisplayMetrics()),
                                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, owner.getResources().getDisplayMetrics()),
                                                Gravity.CENTER));
                            }
                            ((WaveLoadingView) owner.camera_preview.getChildAt(1)).setPercent(owner.progress > 0 && owner.progress < 100 ? owner.progress : 0);
                            //上传结束
                            if (owner.progress == 100) {
                                owner.progress = 0;
                                owner.progressDialog = new ProgressDialog(owner.mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
                                owner.progressDialog.setTitle("请稍侯...");
                                owner.progressDialog.setMessage("图片已上传,匹配识别中...");
                                owner.progressDialog.setIndeterminate(true);
                                owner.progressDialog.setCancelable(false);
                                owner.progressDialog.show();
                            }
                        }
                    });
                    break;
                case 2:
                    Map<String, String> map = new HashMap<>();

                    //拍照时间
                    map.put("txt_time", owner.imageFilePath.substring(owner.imageFilePath.lastIndexOf("/") + 1, owner.imageFilePath.lastIndexOf(".")));
                    // 存储user_id,server_ip,session_id
                    map.put("userid", "" + owner.app.getUser_2().getUser_id());
                    map.put("server", owner.app.getUser_2().getServer_ip());
                    // Falls back to the device identifier from the app when the user has no
                    // session id.
                    if (!TextUtils.isEmpty(owner.app.getUser_2().getSession_id())) {
                        map.put("session", owner.app.getUser_2().getSession_id());
                    } else {
                        map.put("session", owner.app.getImie());
                    }

                    map.put("lat", "0");
                    map.put("lon", "0");

                    // 验证照片真伪
                    UploadImgUtil test = new UploadImgUtil(
                            owner.app.getUser_2().getHttp_address().substring(0, owner.app.getUser_2().getHttp_address().lastIndexOf("/")) + "/page/ProgramCheckUpload.aspx",
                            map,
                            new File(owner.imageFilePath),
                            new ProgressUploadHttpClient.ProgressListener() {
                                //上传文件时回调方法
                                @Override
                                public void onUpdate(long len, long transferedBytes) {
                                    // Multiplying before dividing keeps the percentage from
                                    // truncating to 0; for example, 50000 of 200000 bytes gives
                                    // 25.
                                    owner.progress = (int) ((100 * transferedBytes) / len);
                                    // Message 1 posts its work to the UI thread itself, so this
                                    // direct call is safe from the upload callback's thread.
                                    owner.ctrHandler.handleMessage(owner.ctrHandler.obtainMessage(1));
                                }

                                @Override
                                public void onPrepare() {
                                }

                                //图片上传成功的回调方法
                                @Override
                                public void onSuccess(String url, String result) {
                                    boolean isSucceed;
                                    String infoShow;
                                    try {
                                        // Only the text before the first "<" is parsed as JSON. A
                                        // reply with no "<" makes substring throw and is reported
                                        // as a mismatch.
                                        String str = result.substring(0, result.indexOf("<"));

                                        JSONObject todayClass = new JSONObject(str);
                                        infoShow = todayClass.getString(C.ITEMS);
                                        isSucceed = todayClass.getInt(C.RESULT) == C.SUCCESS;
                                    } catch (Exception e) {
                                        isSucceed = false;
                                        infoShow = "打卡失败,图片不匹配！";
                                    }

                                    // Result handling is skipped if the activity is already
                                    // finishing or has no window.
                                    if (owner.getWindow() != null && !owner.isFinishing()) {
                                        if (owner.progressDialog != null && owner.progressDialog.isShowing()) {
                                            owner.progressDialog.dismiss();
                                        }

                                        if (isSucceed) {
                                            // On a match, the photo panel is hidden, the frozen
                                            // photo cleared, the camera view removed and the
                                            // player restored to full size.
                                            owner.ll_takePhoto.setVisibility(View.GONE);
                                            owner.camera_preview.setBackground(null);
                                            if (owner.camera_preview.getChildCount() > 0) { //相机预览视图移除
                                                owner.camera_preview.removeViewAt(0);
                                                if (owner.player != null) {
                                                    owner.player.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                                                }
                                            }

                                            // First check: ll_player index 0 is the preview added
                                            // by relayout, which is removed before the player is
                                            // created. onStartPlay then starts the minute timer.
                                            if (owner.isFirstCreate) {
                                                owner.ll_player.removeViewAt(0);
                                                owner.isFirstCreate = false;
                                                owner.startPlayer();
                                                owner.startPictureTimerTask();
                                            } else {
                                                //播放已完成则上传记录并返回，否则继续播放
                                                if (owner.isOver) {
                                                    owner.second = -2;
                                                    owner.new UploadStudyRecord(false, true).execute();
                                                } else {
                                                    // Resuming moves the minute baseline to the current
                                                    // position, restarts both timers and sets isCompare,
                                                    // so the next broadcast sets a new comparison point.
                                                    owner.oneMinuteUpload = owner.play_position;
                                                    owner.player.onStart();
                                                    owner.startPictureTimerTask();
                                                    owner.startOneMinuteTimerTask();
                                                    owner.isCompare = true;
                                                    owner.ll_player.removeViewAt(0);
                                                }
                                            }
                                        } else {
                                            //图片验证失败，提示重拍
                                            new EditableDialog.Builder()
                                                    .setTitle(infoShow)
                                                    .setCancellable(false)
                                                    .setCanTouchOutside(false)
                                                    .setPositiveButton("重 拍", (dialog, which) -> {
                                                        dialog.dismiss();
                                                        if (!owner.tv_count.isRun()) {
                                                            owner.tv_count.beginRun();
                                                        }
                                                        owner.reset();
                                                    })
                                                    .create(owner.mContext)
                                                    .show();
                                        }
                                        // Re-enabled in both outcomes, so a retake or a later
                                        // check can shoot again.
                                        owner.btn_takePhoto.setEnabled(true); // 重新允许拍照
                                    }
                                }
                            }
                    );
                    test.execute();
                    break;
            }
        }
    }
}
