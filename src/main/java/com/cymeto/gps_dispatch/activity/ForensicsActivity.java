/*
 * Hosts a strip of six tab buttons that swap fragments into one container, and runs the capture,
 * preview and upload flow for forensic photos and videos. Picked or captured files arrive through
 * onFragmentInteraction and onActivityResult. Camera shots are decoded at reduced size, stamped
 * with time, place and user name, saved back over the same file and given an EXIF time.
 * initPopuWindow then shows a preview popup where the user writes a remark and starts an
 * UploadTask, which posts a multipart form and drives MyHandler for progress display and for
 * chaining the next file of a multi-file upload. Fields such as listImgPath, currIndex, count,
 * imgsSize, isMultiUpload and preview_popu carry the state between these steps.
 */
package com.cymeto.gps_dispatch.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.forensicsactivity.ForensicHisFragment;
import com.cymeto.gps_dispatch.activity.fragment.forensicsactivity.ImagePickFragment;
import com.cymeto.gps_dispatch.activity.fragment.forensicsactivity.LoadFactorFragment;
import com.cymeto.gps_dispatch.activity.fragment.forensicsactivity.LoadFactorHisFragment;
import com.cymeto.gps_dispatch.activity.fragment.forensicsactivity.RoadStatusFragment;
import com.cymeto.gps_dispatch.adapter.MyArrayAdapter;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

/**
 * 取证模块
 */
public class ForensicsActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, ImagePickFragment.OnFragmentInteractionListener {

    /**
     * Compared with the user's vehicle group id when upload is pressed: for this group a
     * single-file upload is refused until a quick-remark item has been chosen.
     */
    private static final String TIANTIAN_GROUPID = "117440745";
    /**
     * Child index in myRadioGroup, matching the fifth title added in initDatas;
     * setCurrentChildView checks that child to show the records tab after an upload.
     */
    public static final int CHILD_FORENSIC_RECORDS = 4;
    /**
     * Child index of the sixth tab, the last title added in initDatas.
     */
    public static final int CHILD_LOADER_RECORDS = 5;
    /**
     * Its tag holds the selected tab position; uploads send "2" as their second parameter when the
     * tag is 2 and "1" for any other tab.
     */
    private RadioGroup myRadioGroup;
    private ForensicsActivity mContext;
    private ArrayList<String> titleList;
    private int screenWidth;
    private HorizontalScrollView as_title_hsv;
    private FragmentManager fm;
    /**
     * Rebuilt on every tab change and committed through MyHandler message 4.
     */
    private FragmentTransaction transaction;
    private ImagePickFragment imagePickFragment;
    private RoadStatusFragment roadStatusFragment;
    private LoadFactorFragment loadFactorFragment;
    private ForensicHisFragment forensicHisFragment;
    private LoadFactorHisFragment loadFactorHisFragment;
    private boolean hasInflatedFragment;
    /**
     * Request code of the latest onFragmentInteraction call; onActivityResult processes a camera
     * result only when this also equals REQUEST_CODE_CAMERA.
     */
    private int flag;
    private Button upload;
    /**
     * Text from the preview's remark field, possibly prefixed with the spinner choice; sent as
     * txt_describe.
     */
    private String remark;
    /**
     * Shared by the preview popup and the permission popup; each dismiss listener sets it back to
     * null, and onResume shows it again if it is still set.
     */
    private PopupWindow preview_popu;
    private App app;
    private User user;
    private ImageView imageView;
    /**
     * URI strings of the picked files; currIndex indexes it while a multi-file upload walks
     * through them.
     */
    private List<String> listImgPath;
    /**
     * imageName is the first picked name, used to build the camera file path and the time stamp;
     * imageFilePath is the file a single, non-video upload sends.
     */
    private String imageName, imageFilePath;
    private int currIndex;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private WaveLoadingView wvw;
    /**
     * progress is the current file's upload percentage, imgsSize the number of files in the run
     * and count the number still to be sent.
     */
    private int progress, imgsSize, count;
    /**
     * isScrollable becomes false once upload is pressed; isMultiUpload selects the multi-file form
     * fields and the chaining in MyHandler message 2.
     */
    private boolean isScrollable, isMultiUpload;
    /**
     * URI strings of saved camera shots handed to the pick fragment; in single mode only the
     * newest is kept.
     */
    private List<String> picSerialCaptured;
    private RadioGroup radioGroup;
    private ImageButton back;
    /**
     * Numeric reply of the server during a multi-file upload, sent with the following files as
     * txt_addidentid; initPopuWindow clears it for each new run.
     */
    private String txt_addidentid;
    private TextView tv_tips;
    private ForensicsActivity activity;
    private LinearLayout ll_radiogroup_container;
    /**
     * Number of permissions the last checkPermissions call asked for; a permission result is only
     * examined when its length equals this.
     */
    private int deniedPermissionSize;
    private boolean isPermissionPopShow;//权限弹窗
    private boolean isPermissionRequested;
    /**
     * Each entry is checked on API 23 and above, and all that are not granted are requested
     * together.
     */
    private String[] PERMISSIONS_APP_REQUESTED = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO};
    private TextView tv_nethint;
    /**
     * True while tv_nethint is visible.
     */
    private boolean hasheader;
    private final MyHandler ctrHandler = new MyHandler(ForensicsActivity.this);

    public MyHandler getHandler() {
        return ctrHandler;
    }

    /**
     * Dispatches on msg.what with the activity passed in as ref: 1001 toggles the network hint, 1
     * shows progress, 2 continues a multi-file upload, 3 restores the upload button and 4 commits
     * the pending tab transaction.
     */
    public static class MyHandler extends NoLeakHandler<ForensicsActivity> {

        MyHandler(ForensicsActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(ForensicsActivity ref, Message msg) {
            switch (msg.what) {
                // msg.obj must be a Boolean; testAddHeader is only reached when the state and the
                // hint disagree, so a repeated state changes nothing.
                case 1001:
                    boolean netValid = (boolean) msg.obj;
                    if (netValid && ref.hasheader) {
                        ref.testAddHeader(true);
                    } else if (!netValid && !ref.hasheader) {
                        ref.testAddHeader(false);
                    }
                    break;
                // Progress is reported from the upload's progress listener, so the view changes
                // are wrapped in runOnUiThread.
                case 1:
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only values from 1 to 99 show as a percentage; 0 and 100 show the
                            // completed text. With progress 45, currIndex 1 and imgsSize 3 the tip
                            // reads "45%  2/3共3个文件".
                            ref.wvw.setPercent(ref.progress > 0 && ref.progress < 100 ? ref.progress : 0);
                            String str_suffix = String.valueOf(ref.currIndex + 1) + "/" + ref.imgsSize + "共" + ref.imgsSize + "个文件";
                            ref.tv_tips.setText(ref.progress > 0 && ref.progress < 100 ? ref.progress + "%  " + str_suffix : "已完成" + str_suffix);

                        }
                    });
                    break;
                // Moves to the next file of a multi-file run. With imgsSize 3: after the first
                // file currIndex becomes 1 and count 2, so file 1 is sent; then 2 and 1; after the
                // third currIndex wraps to 0 and count reaches 0, ending the run.
                case 2:
                    ref.currIndex++;
                    ref.currIndex = ref.currIndex % ref.imgsSize;
                    ref.count--;
                    if (ref.count > 0 && ref.listImgPath.size() > 0) {
                        ref.imageView.post(() -> Glide.with(ref.mContext).load(ref.listImgPath.get(ref.currIndex)).into(ref.imageView));
                        // Shows the next file in the preview and starts its upload with the same
                        // tab flag rule as the first upload.
                        ref.new UploadTask().execute(ref.listImgPath.get(ref.currIndex), ((Integer) ref.myRadioGroup.getTag()) == 2 ? "2" : "1");
                    } else {
                        // The run is finished: a summary text goes to app.msgHandler, the records
                        // tab is selected, the popup is closed and multi mode is reset.
                        L.i("上传完成", ref.imgsSize + "个文件");
                        Message message = ref.app.msgHandler.obtainMessage();
                        message.obj = "上传成功！共" + ref.imgsSize + "个文件";
                        ref.app.msgHandler.sendMessage(message);
                        ref.runOnUiThread(() -> {
                            ref.setCurrentChildView(CHILD_FORENSIC_RECORDS);
                            if (ref.preview_popu != null)
                                ref.preview_popu.dismiss();
                            if (ref.isMultiUpload)
                                ref.isMultiUpload = false;
                        });
                    }
                    break;
                // After an upload ends, returns to the records tab when nothing is left and the
                // run was not multi-file, and makes the upload button clickable again; on success
                // with nothing left the popup is closed.
                case 3:
                    if (ref.count == 0 && !ref.isMultiUpload)
                        ref.setCurrentChildView(CHILD_FORENSIC_RECORDS);
                    ref.upload.setClickable(true);
                    if (ref.count == 0 && ((String) msg.obj).equals(C.SUCCESS_MSG) && ref.preview_popu != null) {
                        ref.preview_popu.dismiss();
                        ref.isMultiUpload = false;
                    }
                    break;
                // Commits the transaction prepared by the tab listener; commitAllowingStateLoss
                // does not throw if the activity state has already been saved.
                case 4:
                    ref.transaction.commitAllowingStateLoss();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are checked on the first resume only, and the count is stored for
        // onRequestPermissionsResult.
        if (!isPermissionRequested) {
            isPermissionRequested = true;
            deniedPermissionSize = checkPermissions();
        }
        // A popup kept across a pause is shown again over the decor view.
        if (preview_popu != null)
            preview_popu.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * 服务器宕机时为true
     */
    private boolean serverStateError;

    /**
     * Set once in onCreate: true when the starting intent's C.FLAG extra equals C.ERROR_MSG.
     */
    public boolean isServerStateError() {
        return serverStateError;
    }

    /**
     * Fields are reset before initDatas and initView run, and initDatas must come first because
     * initView builds one button per title it adds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forensics);
        app = App.get();
        mContext = this;
        user = app.getUser_2();
        activity = this;
        fm = getSupportFragmentManager();
        hasInflatedFragment = false;
        flag = 0;
        listImgPath = new ArrayList<>();
        currIndex = 0;
        progress = 0;
        imgsSize = 0;
        count = 0;
        isScrollable = true;
        isMultiUpload = false;
        picSerialCaptured = new ArrayList<>();
        // A missing intent counts as no server error.
        serverStateError = getIntent() != null ? C.ERROR_MSG.equals(getIntent().getStringExtra(C.FLAG)) : false;
        tv_nethint = (TextView) findViewById(R.id.tv_nethint);
        back = (ImageButton) findViewById(R.id.af_ib_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initDatas();
        initView();
    }

    /**
     * 增加网络异常提示头
     *
     * @param netValid true:有网络, false:无网络
     */
    private synchronized void testAddHeader(boolean netValid) {
        // Only the transitions change anything: a valid network hides a shown hint, a lost network
        // shows a hidden one, and hasheader records the result.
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

    /**
     * Turns the back button, which finishes the activity, on or off.
     */
    public void enableBackClick(boolean flag) {
        back.setEnabled(flag);
    }

    /**
     * Shows ImagePickFragment with flag 0 before any tab is checked; the order of the titles fixes
     * the positions used by the tab switch and by CHILD_FORENSIC_RECORDS and CHILD_LOADER_RECORDS.
     */
    private void initDatas() {
        screenWidth = H.getScreenWidth(activity);
        titleList = new ArrayList<>();
        transaction = fm.beginTransaction();
        imagePickFragment = ImagePickFragment.newInstance(0);
        transaction.replace(R.id.af_fl_content, imagePickFragment).commit();
        titleList.add(" 取证上传 ");
        titleList.add(" 事故上传 ");
        titleList.add(" 路况上传 ");
        titleList.add(" 装载率上传 ");
        titleList.add(" 取证记录 ");
        titleList.add(" 装载率记录 ");

    }

    /**
     * Builds one RadioButton per title at run time; each button's tag is its index, which the
     * change listener reads to pick the fragment.
     */
    private void initView() {
        as_title_hsv = (HorizontalScrollView) findViewById(R.id.af_title_hsv);
        ll_radiogroup_container = (LinearLayout) findViewById(R.id.af_ll_rgcontainer);
        myRadioGroup = new RadioGroup(this);
        myRadioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        myRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
        myRadioGroup.setGravity(Gravity.CENTER_HORIZONTAL);
        myRadioGroup.setTag(0);
        ll_radiogroup_container.addView(myRadioGroup);
        for (int i = 0, size = titleList.size(); i < size; i++) {
            String item = titleList.get(i);
            final RadioButton rb = new RadioButton(this);
            rb.setButtonDrawable(android.R.color.transparent);
            rb.setBackgroundResource(R.drawable.head_tab);
            // Each button asks for 100 dp wide, e.g. 300 px at density 3, with a weight of 17.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams((int) dp2px(100), ViewGroup.LayoutParams.MATCH_PARENT, 17f);
            rb.setLayoutParams(llParams);
            rb.setTextSize(16);
            rb.setGravity(Gravity.CENTER);
            rb.setText(item);
            rb.setTextColor(ContextCompat.getColor(this, R.color.backgroud_primary));
            rb.setTag(i);
            myRadioGroup.addView(rb);
        }
        // Every check change builds a new transaction, replaces the content when the network check
        // passes, stores the position as the group's tag and commits through message 4.
        myRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.getCheckedRadioButtonId();
                RadioButton rb = (RadioButton) findViewById(checkedId);
                int position = (int) rb.getTag();
                rb.setChecked(true);
                // Scrolls the strip relative to the checked button: with a left edge of 900 px,
                // screen width 1080 and density 3, the target is 900 - 540 - 150 = 210.
                as_title_hsv.smoothScrollTo((int) (rb.getLeft() - screenWidth / 2 - dp2px(50)), 0);
                transaction = fm.beginTransaction();
                // Each case changes the content only when H.isNetworkConnected returns true;
                // otherwise the transaction stays empty, yet the tag is still updated and the
                // commit still runs.
                switch (position) {
                    case 0:
                        if (H.isNetworkConnected(activity)) {
                            if (imagePickFragment == null) {
                                imagePickFragment = ImagePickFragment.newInstance(0);
                            } else {
                                // The single pick fragment is reused for both upload tabs: tab 0
                                // sets its flag to 0 and single mode, tab 1 sets flag 1 and multi
                                // mode.
                                imagePickFragment.getArguments().putInt(C.FLAG, 0);
                                imagePickFragment.setMultiUpload(false);
                            }
                            transaction.replace(R.id.af_fl_content, imagePickFragment);
                            findViewById(R.id.fip_ib_multiupload).setVisibility(View.GONE);
                            findViewById(R.id.af_ib_query).setVisibility(View.GONE);
                        }
                        break;
                    case 1:
                        if (H.isNetworkConnected(activity)) {
                            if (imagePickFragment == null) {
                                imagePickFragment = ImagePickFragment.newInstance(1);
                            } else {
                                imagePickFragment.getArguments().putInt(C.FLAG, 1);
                                imagePickFragment.setMultiUpload(true);
                            }
                            transaction.replace(R.id.af_fl_content, imagePickFragment);
                            findViewById(R.id.fip_ib_multiupload).setVisibility(View.VISIBLE);
                            findViewById(R.id.af_ib_query).setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        if (H.isNetworkConnected(activity)) {
                            if (roadStatusFragment == null) {
                                roadStatusFragment = RoadStatusFragment.newInstance();
                            }
                            transaction.replace(R.id.af_fl_content, roadStatusFragment);
                            findViewById(R.id.af_ib_query).setVisibility(View.GONE);
                        }
                        break;
                    case 3:
                        if (H.isNetworkConnected(activity)) {
                            if (loadFactorFragment == null) {
                                loadFactorFragment = LoadFactorFragment.newInstance();
                            }
                            transaction.replace(R.id.af_fl_content, loadFactorFragment);
                            findViewById(R.id.fip_ib_multiupload).setVisibility(View.GONE);
                            findViewById(R.id.af_ib_query).setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        if (H.isNetworkConnected(activity)) {
                            if (forensicHisFragment == null) {
                                forensicHisFragment = ForensicHisFragment.newInstance();
                            }
                            transaction.replace(R.id.af_fl_content, forensicHisFragment);
                            findViewById(R.id.fip_ib_multiupload).setVisibility(View.GONE);
                            findViewById(R.id.af_ib_query).setVisibility(View.GONE);
                        }
                        break;
                    case 5:
                        if (H.isNetworkConnected(activity)) {
                            if (loadFactorHisFragment == null) {
                                loadFactorHisFragment = LoadFactorHisFragment.newInstance(null);
                            }
                            transaction.replace(R.id.af_fl_content, loadFactorHisFragment);
                            findViewById(R.id.fip_ib_multiupload).setVisibility(View.GONE);
                            findViewById(R.id.af_ib_query).setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                myRadioGroup.setTag(position);
                hasInflatedFragment = true;
                // handleMsg is called directly instead of sending the message, so the commit
                // happens inside this callback.
                ctrHandler.handleMsg(mContext, ctrHandler.obtainMessage(4));
            }
        });
    }


    /**
     * Checking the child fires the group's change listener, which swaps the fragment as if the
     * user had tapped the tab.
     */
    public void setCurrentChildView(int position) {
        ((RadioButton) myRadioGroup.getChildAt(position)).setChecked(true);
    }

    /**
     * Converts with the display density; 50 dp at density 3 gives 150 px.
     */
    private float dp2px(float dp) {
        float scale = this.getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

    }

    /**
     * Closes any popup that is still open so it does not outlive the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
        }
        if (preview_popu!=null)
            preview_popu.dismiss();
    }

    @Override
    public void onFragmentInteraction(Uri uri, int flag, List<String> listImgNames) {
        this.flag = flag;
        // Cleared first so files of an earlier run never mix with the new ones.
        listImgPath.clear();
        if (listImgNames != null) {
            listImgPath.addAll(listImgNames);

            imgsSize = listImgPath.size();
            // count starts at the number of files and is counted down by MyHandler message 2.
            count = imgsSize;
            if (flag == C.REQUEST_CODE_IMAGES) {
                isMultiUpload = true;
                if (picSerialCaptured.size() > 0)
                    picSerialCaptured.clear();
                initPopuWindow(Uri.parse(listImgPath.get(0)));
            } else {
                imageName = listImgPath.get(0);
                imageFilePath = getRealFilePath(ForensicsActivity.this, uri);

                // 只从相册选取则预览
                if (flag != C.REQUEST_CODE_CAMERA) {
                    isMultiUpload = false;
                    initPopuWindow(uri);
                }
            }
        } else {
            isMultiUpload = true;
            picSerialCaptured.clear();
        }
    }

    /**
     * A URI with no scheme or the file scheme yields its path; a content URI is resolved through
     * the media DATA column of its first row; any other scheme, or no row or column, yields null.
     * The cursor is closed after reading.
     */
    public String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == C.REQUEST_CODE_CAMERA && flag == C.REQUEST_CODE_CAMERA) {
                // Path of the shot on external storage, built from the IMG_ROUTE resource, the
                // name recorded in onFragmentInteraction and the JPG suffix; the stamped picture
                // is written back to this same file.
                File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE) + imageName + getString(R.string.JPG_SUFFIX));   //默认路径
                Uri uri = Uri.fromFile(f);
                ContentResolver cr = activity.getContentResolver();
                Bitmap bitmap;
                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = false; /** 不进行图片抖动处理 */
                    options.inPreferredConfig = null; /** 设置让解码器以最佳方式解码 */
                    // Decodes at a quarter of the width and height, so a 4000x3000 shot becomes
                    // 1000x750 and uses a sixteenth of the memory.
                    options.inSampleSize = 4;
                    InputStream in = cr.openInputStream(uri);
                    try {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        in.close();
                    }
                    // The decoded bitmap is copied as mutable because Canvas needs a mutable
                    // bitmap; a null config falls back to ARGB_8888.
                    Bitmap.Config bitmapConfig = bitmap.getConfig();
                    if (bitmapConfig == null) {
                        bitmapConfig = Bitmap.Config.ARGB_8888;
                    }
                    bitmap = bitmap.copy(bitmapConfig, true);
                    bitmap = H.checkIfNeedRotato(activity, bitmap, imageName);
                    final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.RED);
                    paint.setTextSize(30);
                    paint.setDither(true);
                    paint.setFilterBitmap(true);
                    final Rect bounds = new Rect();
                    String coordinateStr = null;
                    // The time text drawn on the picture comes from the file name and is reused
                    // below for the EXIF time.
                    String dateStamp = H.getFormatTimeStr(imageName);
                    if (app.getLocation() != null) {
                        coordinateStr = app.getLocation().getCity() + "-" + app.getLocation().getDistrict() + "-" + app.getLocation().getStreet();
                    }
                    // City, district and street joined by dashes, or an empty string when no
                    // location is known.
                    coordinateStr = coordinateStr == null ? "" : coordinateStr;
                    Canvas canvas = new Canvas(bitmap); /** 按顺序排列,不能更改顺序 */
                    // Red 30 px text, time stamp at the top left with its baseline 60 px down.
                    canvas.drawText(dateStamp, 30, 60, paint);
                    Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.address_stamp);
                    srcBmp = Bitmap.createScaledBitmap(srcBmp, 28, 28, true);
                    // A place text shorter than 3 characters is replaced by "未获取". Its measured
                    // width right-aligns it 30 px from the right edge, and the 28 px icon sits 30
                    // px further left: on a 1000 px bitmap with 200 px of text, the text starts at
                    // 770 and the icon at 740.
                    paint.getTextBounds(coordinateStr.length() < 3 ? "未获取" : (" " + coordinateStr), 0, coordinateStr.length() < 3 ? ("未获取").length() : ((" " + coordinateStr).length()), bounds);
                    canvas.drawText(coordinateStr.length() < 3 ? "未获取" : (" " + coordinateStr), bitmap.getWidth() - bounds.width() - 30, bitmap.getHeight() - 30, paint);
                    canvas.drawBitmap(srcBmp, bitmap.getWidth() - 60 - bounds.width(), bitmap.getHeight() - 27 - bounds.height(), paint);

                    srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.head_stamp);
                    srcBmp = Bitmap.createScaledBitmap(srcBmp, 28, 28, true);
                    // The user name line uses the same alignment 50 px above the place line, with
                    // its own icon beside it.
                    paint.getTextBounds((" " + user.getUsername()), 0, (" " + user.getUsername()).length(), bounds);
                    canvas.drawText(" " + user.getUsername(), bitmap.getWidth() - 30 - bounds.width(), bitmap.getHeight() - 80, paint);
                    canvas.drawBitmap(srcBmp, bitmap.getWidth() - 60 - bounds.width(), bitmap.getHeight() - 78 - bounds.height(), paint);
                    canvas.save();
                    canvas.restore();
                    // Overwrites the original file; a null path means the write failed and the
                    // result is dropped.
                    imageFilePath = saveBitmap(bitmap, uri);
                    if (imageFilePath == null)
                        return;
                    Date date = null;
                    // Dashes become colons so the stamp fits the EXIF date form "yyyy:MM:dd
                    // HH:mm:ss"; TAG_DATETIME is set only if that parse succeeds, but the
                    // attributes are saved either way.
                    String time = dateStamp.replaceAll("-", ":");
                    try {
                        date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    ExifInterface exifInterface = new ExifInterface(imageFilePath);
                    if (date != null) {
                        exifInterface.setAttribute(ExifInterface.TAG_DATETIME, time);
                    }
                    exifInterface.saveAttributes();

                    // In multi mode no preview opens here; saveBitmap has already added the shot
                    // to the fragment's list.
                    if (!isMultiUpload) {
                        initPopuWindow(Uri.fromFile(new File(imageFilePath)));
                    }
                } catch (FileNotFoundException e) {
                    L.e("Exception", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == C.REQUEST_CODE_RECORD) {
                // 相册选取的文件地址
                if (data != null) {
                    // Exceptions from H.getDurationByUri are ignored and its return value is not
                    // used.
                    Uri path = data.getData();
                    try {
                        H.getDurationByUri(mContext, path);
                    } catch (IllegalArgumentException e) {

                    } catch (Exception e) {
                    }
                    // The single picked URI is given to the pick fragment and then to
                    // onFragmentInteraction as a one-file pick under REQUEST_CODE_RECORD.
                    List<String> list = new ArrayList<>();
                    list.add(data.getData().toString());
                    imagePickFragment.setPicked(list, false);
                    onFragmentInteraction(data.getData(), C.REQUEST_CODE_RECORD, list);
                }
            }
        }
    }

    /**
     * Maps the Calendar numbering, where 1 is Sunday and 7 Saturday, to Chinese weekday names; any
     * other value gives an empty string.
     */
    public String getWeek(int dayOfWeek) {
        String week;
        switch (dayOfWeek){
            case 1:
                week="星期日";
                break;
            case 2:
                week="星期一";
                break;
            case 3:
                week="星期二";
                break;
            case 4:
                week="星期三";
                break;
            case 5:
                week="星期四";
                break;
            case 6:
                week="星期五";
                break;
            case 7:
                week="星期六";
                break;
            default:
                week="";
                break;
        }
        return week;
    }

    /**
     * 保存带水印的bitmap
     */
    public String saveBitmap(Bitmap bitmap, Uri save) {
        // Writes the bitmap as JPEG at quality 100 to the URI's path, flushing only when compress
        // succeeds and closing the stream in every case; an IOException makes the method return
        // null.
        File file = new File(save.getPath());
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }

            // The media scan broadcast makes the stamped file visible in the gallery.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(save);
            activity.sendBroadcast(mediaScanIntent);
            // A single capture replaces the list; multi mode appends, and the fragment gets the
            // whole list each time.
            if (!isMultiUpload)
                picSerialCaptured.clear();
            picSerialCaptured.add(Uri.fromFile(file).toString());
            imagePickFragment.setPicked(picSerialCaptured, isMultiUpload);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void initPopuWindow(final Uri uri) {
        // Does nothing when the activity is no longer active; otherwise resets currIndex,
        // txt_addidentid and isScrollable so each preview starts a fresh run.
        if (!H.checkActivityActive(activity))
            return;
        currIndex = 0;
        txt_addidentid = null;
        isScrollable = true;
        View customView = activity.getLayoutInflater().inflate(R.layout.preview, null, false);
        preview_popu = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        preview_popu.setFocusable(true);
        preview_popu.setOutsideTouchable(true);
        preview_popu.setBackgroundDrawable(null);

        // Checked again after building the popup; if the activity went inactive the field is reset
        // and nothing is shown.
        if (H.checkActivityActive(mContext)) {
            preview_popu.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            backgroundAlpha(0.6f);
            wvw = (WaveLoadingView) customView.findViewById(R.id.af_preview_waveLoadingView);
            tv_tips = (TextView) customView.findViewById(R.id.preview_img_tips);
            // A single upload always counts as one file, whatever imgsSize held before.
            if (!isMultiUpload)
                imgsSize = 1;
            tv_tips.setText((currIndex + 1) + "/" + imgsSize + "共" + imgsSize + "个文件");
            imageView = (ImageView) customView.findViewById(R.id.preview_img);

            activity.getContentResolver();
            final EditText et = (EditText) customView.findViewById(R.id.preview_remark);
            upload = (Button) customView.findViewById(R.id.uploading);
            final Spinner spinner_forensic_type = (Spinner) customView.findViewById(R.id.spinner_forensic_type);
            boolean[] isSelected = new boolean[]{false};

            // Nulling the field here lets every later check of preview_popu see that the popup is
            // gone.
            preview_popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    preview_popu = null;
                    backgroundAlpha(1f);
                }
            });
            Glide.with(mContext).load(uri).apply(RequestOptions.fitCenterTransform()).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a URI ending with the video suffix opens the player; tapping a picture
                    // does nothing.
                    if (uri.toString().endsWith(getString(R.string.VIDEO_SUFFIX))) {
                        startActivity(new Intent(mContext, JsVideoActivity.class).setData(uri));
                    }
                }
            });
            // Single mode offers the remark spinner; multi mode hides it, cycles the preview
            // through listImgPath from index 0 and blocks outside touches so the popup can only
            // close by the back key or at the end of the run.
            if (!isMultiUpload) {
                initSpinner(spinner_forensic_type, isSelected, et);
            } else {
                spinner_forensic_type.setVisibility(View.GONE);
                if (isScrollable)
                    H.localImgPreviewIterator(mContext, imageView, listImgPath, 0);
                interceptOutsideTouch(preview_popu, customView);
            }
            // The upload action is wired only when a user exists and the network check passes;
            // otherwise the button is made unclickable and greyed.
            if (user != null && H.isNetworkConnected(activity)) {
                upload.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        isScrollable = false;
                        String prefix = null;
                        // The spinner choice is only used as a prefix in single mode.
                        if (!isMultiUpload && spinner_forensic_type.getSelectedItem() != null) {
                            prefix = spinner_forensic_type.getSelectedItem().toString();
                        }
                        remark = et.getText().toString();
                        if (TextUtils.isEmpty(remark)) {
                            app.popToast(app, "备注不能为空!");
                        } else {

                            // The choice is prepended unless the remark already starts with it:
                            // choosing "堵车" and typing "前方" sends "堵车,前方"; picking an item puts
                            // its text in the field, so that remark is left unchanged.
                            if (!isMultiUpload && prefix != null && !remark.startsWith(prefix)) {
                                remark = spinner_forensic_type.getSelectedItem().toString() + "," + remark;
                            }
                            // isSelected becomes true when an item is picked or when initSpinner
                            // hides the spinner.
                            if (user.getVehgroupid().equals(TIANTIAN_GROUPID) && !isMultiUpload && !isSelected[0]) {
                                app.popToast(app, "快捷备注必须选其一!");
                            } else {
                                if (TextUtils.isEmpty(remark))
                                    app.popToast(app, "备注不能为空!");
                                else if (listImgPath.size() != 0) {
                                    // The preview URI is the first parameter; the second follows
                                    // the tab rule used for every upload.
                                    new UploadTask().execute(uri.toString(), ((Integer) myRadioGroup.getTag()) == 2 ? "2" : "1");
                                }
                            }
                        }
                    }
                });
            } else {
                upload.setClickable(false);
                app.popToast(app, "当前网络链接不通，照片已保存到相册……");
                upload.setBackgroundResource(R.drawable.login_button_bg2);
            }

        } else {
            preview_popu = null;
        }
    }

    /**
     * The back key closes the popup. The interceptor consumes an ACTION_DOWN outside the view's
     * bounds and any ACTION_OUTSIDE, so outside touches cannot close it: in a 600 px wide view, x
     * = -5 and x = 600 are both consumed while x = 599 is not.
     */
    private void interceptOutsideTouch(final PopupWindow preview_popu, View customView) {

        // 按返回键关闭弹窗,并拦截弹窗外部的触摸事件
        customView.setFocusable(true);
        customView.setFocusableInTouchMode(true);
        customView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isDismissed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    preview_popu.dismiss();
                    isDismissed = true;
                }
                return isDismissed;
            }
        });

        preview_popu.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean isInterceptOutsideEvent = false;
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                if ((event.getAction() == MotionEvent.ACTION_DOWN) && ((x < 0) || (x >= customView.getWidth()) ||
                        (y < 0) || (y >= customView.getHeight()))) {
                    isInterceptOutsideEvent = true;
                } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    isInterceptOutsideEvent = true;
                    L.e("拦截", "pop外部的触摸事件");
                }
                return isInterceptOutsideEvent;
            }
        });
    }

    /**
     * 备注下拉选择:
     * 有配置时使用配置的选择项,无配置时使用默认选择项;
     * 只有"快捷备注"一个选择时,则不显示下拉菜单.
     */
    private void initSpinner(Spinner spinner_forensic_type, final boolean[] isSelected, final EditText et) {
        // Items come from the user's comma-separated unusual_info, or ten defaults when it is
        // empty, and "快捷备注" is always appended last and preselected. A value of "," splits into no
        // items, leaving only "快捷备注", so the spinner is hidden and counted as chosen.
        spinner_forensic_type.setVisibility(View.VISIBLE);
        List<String> forensic_type = new ArrayList<>();
        if (user != null && !TextUtils.isEmpty(user.getUnusual_info())) {
            String[] unusual_infos = user.getUnusual_info().split(",");
            if (unusual_infos.length > 0) {
                for (String s : unusual_infos) {
                    forensic_type.add(s);
                }
            }
        } else {
            forensic_type.add("堵车");
            forensic_type.add("天气缓行");
            forensic_type.add("天气封道");
            forensic_type.add("事故封道");
            forensic_type.add("施工绕行");
            forensic_type.add("交通管制");
            forensic_type.add("车况异常");
            forensic_type.add("车子事故");
            forensic_type.add("空车");
            forensic_type.add("其他");
        }
        forensic_type.add("快捷备注");
        if (forensic_type.size() < 2) {// 只有快捷备注的情况,不显示下拉菜单
            spinner_forensic_type.setVisibility(View.GONE);
            isSelected[0] = true;
        }
        ArrayAdapter adapter = new MyArrayAdapter(ForensicsActivity.this.mContext,
                android.R.layout.simple_spinner_dropdown_item, forensic_type);

        spinner_forensic_type.setAdapter(adapter);
        spinner_forensic_type.setSelection(forensic_type.size() - 1, true);

        spinner_forensic_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // Picking an item marks the choice, copies the item into the remark field and
                // closes the soft keyboard.
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) parent.getAdapter();
                isSelected[0] = true;
                et.setText(adapter.getItem(position));
                H.closeInputMethod(ForensicsActivity.this.activity, view.getRootView());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Dims the whole window to 0.6 while a popup is open; 1 restores it.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 检查权限
     */
    private int checkPermissions() {
        // On API 23 and above every ungranted permission is counted and joined with "/", then
        // split back for a single request; permission names contain no "/", so the split restores
        // them. Below API 23 nothing is requested and 0 is returned.
        int permissionAsked = 0;
        String permissionList = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permissionRequested : PERMISSIONS_APP_REQUESTED) {
                if (app.checkSelfPermission(permissionRequested)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionAsked++;
                    if (permissionList.equals("")) {
                        permissionList = permissionRequested;
                    } else {
                        permissionList += "/" + permissionRequested;
                    }
                }
            }
            if (permissionAsked > 0)
                requestPermissions(permissionList.split("/"), C.REQUEST_CODE_PERMISSION_MUST);
        }
        return permissionAsked;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == C.REQUEST_CODE_PERMISSION_MUST) {
            List<String> deniedPermissions = new ArrayList<>();
            if (grantResults.length == deniedPermissionSize) {
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        if (!deniedPermissions.contains(permission))
                            deniedPermissions.add(permission);
                    }
                    if (!deniedPermissions.isEmpty())
                        popPermissionSetting();
                }
            }
        }
    }

    /**
     * 提示手动打开权限
     */
    private void popPermissionSetting() {
        // Reuses the preview_popu field. Dismissing it re-runs checkPermissions, so any permission
        // still refused is requested again.
        if (!isPermissionPopShow) {
            isPermissionPopShow = true;
            View customView = getLayoutInflater().inflate(R.layout.pop_main_permission, null);
            preview_popu = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            preview_popu.setFocusable(true);
            preview_popu.setOutsideTouchable(true);
            preview_popu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            preview_popu.setBackgroundDrawable(null);
            preview_popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundAlpha(1f);
                    isPermissionPopShow = false;
                    preview_popu = null;
                    // 检查权限
                    deniedPermissionSize = checkPermissions();
                }
            });
            preview_popu.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            backgroundAlpha(0.6f);
            customView.findViewById(R.id.bt_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAPPSettingView();
                }
            });
        }
    }

    private void openAPPSettingView() {
        // Tries the settings app's app-details screen by explicit component first and falls back
        // to the plain app-details action when that component cannot be found.
        try {
            Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            String pkg = "com.android.settings";
            String cls = "com.android.settings.applications.InstalledAppDetails";
            i.setComponent(new ComponentName(pkg, cls));
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
            startActivity(intent);
        }
    }

    /**
     * params[0] is the file URI string and params[1] the tab flag "1" or "2"; the result is
     * C.SUCCESS_MSG or C.FAIL_MSG, and user-facing texts go through app.msgHandler.
     */
    class UploadTask extends AsyncTask<String, Integer, String> {
        /**
         * The remark field, disabled while the upload runs and enabled again on failure.
         */
        EditText et;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (upload != null)
                upload.setClickable(false);
            if (preview_popu != null) {
                if ((et = (EditText) preview_popu.getContentView().findViewById(R.id.preview_remark)) != null) {
                    et.post(new Runnable() {
                        @Override
                        public void run() {
                            et.setEnabled(false);
                        }
                    });
                    H.closeInputMethod(ForensicsActivity.this.mContext, et);
                    if (preview_popu != null)
                        preview_popu.setOutsideTouchable(false);
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String fileUrl = params[0];
            // The ".mp4" suffix alone decides both the server page and how the time field is
            // built.
            boolean isVideo = fileUrl.endsWith(".mp4");
            Message message = app.msgHandler.obtainMessage();
            String route = isVideo ? "/page/UploadVideo.aspx" : "/page/UploadImage.aspx";
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
            // The server base is the user's HTTP address cut before its last "/": "a/b/c" becomes
            // "a/b" followed by the upload page.
            HttpPost httpPost = new HttpPost(user.getHttp_address().substring(0, user.getHttp_address().lastIndexOf("/")) + route);
            MultipartEntity mulentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, null);

            try {
                // A single video is read from its URI, a single picture from imageFilePath, and a
                // multi-file entry from listImgPath at currIndex.
                FileBody filebody = !isMultiUpload ?
                        new FileBody(isVideo ? new File(URI.create(fileUrl)) : new File(imageFilePath)) :
                        new FileBody(new File(new URI(listImgPath.get(currIndex))));
                // 多文件上传时附带的字段
                if (isMultiUpload) {
                    mulentity.addPart("txt_addidentid", new StringBody(txt_addidentid == null ? "" : txt_addidentid, Charset.forName("utf-8")));
                    mulentity.addPart("txt_wrong", new StringBody(params[1], Charset.forName("utf-8")));
                }
                mulentity.addPart("pic_upload", filebody);
                // If the name without ".jpg" still contains a dot (an offline photo named with its
                // coordinates, or a screenshot), the time field is the yyyyMMddHHmmss part before
                // the first "-", formatted, or else the file's last change. Otherwise the bare name
                // is passed through H.getFormatTimeStr.
                if (!isVideo && filebody.getFilename().replace(".jpg", "").contains(".")) {
                    // A first segment of exactly 14 digits is formatted by H.getFormatTimeStr;
                    // anything else falls back to the file's last-modified time in C.TIME_FORMAT.
                    String stamp = filebody.getFilename().replace(".jpg", "").split("-")[0];
                    mulentity.addPart("txt_time", new StringBody(stamp.matches("[0-9]{14}") ? H.getFormatTimeStr(stamp)
                            : new SimpleDateFormat(C.TIME_FORMAT).format(new Date(filebody.getFile().lastModified())), Charset.forName("utf-8")));
                } else {
                    mulentity.addPart("txt_time", new StringBody(H.getFormatTimeStr(filebody.getFilename().replace(isVideo ? ".mp4" : ".jpg", "")), Charset.forName("utf-8")));
                }

                // A space is always appended to the remark.
                mulentity.addPart("txt_describe", new StringBody(remark + " ", Charset.forName("utf-8")));
                mulentity.addPart("userid", new StringBody("" + user.getUser_id()));
                mulentity.addPart("server", new StringBody(user.getServer_ip()));
                // The session id is sent when present, otherwise app.getImie() is sent in its
                // place.
                if (!TextUtils.isEmpty(user.getSession_id())) {
                    mulentity.addPart("session", new StringBody(user.getSession_id()));
                } else {
                    mulentity.addPart("session", new StringBody(app.getImie()));
                }
                // Coordinates are sent only when the app has a location.
                if (app.getLocation() != null) {
                    mulentity.addPart("lat", new StringBody(app.getLocation().getLatitude() + ""));
                    mulentity.addPart("lon", new StringBody(app.getLocation().getLongitude() + ""));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            ProgressUploadHttpClient uploadHttpClient = new ProgressUploadHttpClient(mulentity, new ProgressUploadHttpClient.ProgressListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onSuccess(String result, String message) {

                }

                @Override
                public void onUpdate(long total, long process) {
                    // Percentage of bytes sent: 300 of 1200 bytes gives 25.
                    progress = (int) (process * 100 / total);
                    ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
                }
            });
            httpPost.setEntity(uploadHttpClient);
            try {
                HttpResponse response = httpClient.execute(httpPost);
                // Only status 200 reads the body; any other status or an IOException reports a
                // failure and returns C.FAIL_MSG.
                if (response.getStatusLine().getStatusCode() == 200) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    // A body containing "上传完成" counts as a success for both modes and sets count
                    // to 0, so no further file is chained.
                    if (sb.toString().contains("上传完成")) {
                        count = 0;
                        message.obj = "上传成功！";
                        app.msgHandler.sendMessage(message);
                        return C.SUCCESS_MSG;
                    } else if (isMultiUpload) {
                        L.e("事故上传返回码:", sb.toString());
                        int code = -1;
                        try {
                            // In multi mode the text before the first "<" must be a number: a body
                            // of "123<..." stores 123 for the next files and chains the next
                            // upload; anything unparsable is a failure.
                            code = Integer.parseInt(sb.toString().split("<")[0].trim());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (code != -1) {
                            txt_addidentid = String.valueOf(code);
                            // 连续上传
                            ctrHandler.handleMessage(ctrHandler.obtainMessage(2));
                            return C.SUCCESS_MSG;
                        } else {
                            return C.FAIL_MSG;
                        }
                    } else {
                        message.obj = "上传失败！！";
                        app.msgHandler.sendMessage(message);
                        return C.FAIL_MSG;
                    }
                } else {
                    message.obj = "上传失败！";
                    L.e("上传失败", response.getEntity().toString());
                    app.msgHandler.sendMessage(message);
                    return C.FAIL_MSG;
                }
            } catch (IOException e) {
                message.obj = "上传发生错误！" + e.getMessage();
                app.msgHandler.sendMessage(message);
                return C.FAIL_MSG;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A single upload that succeeded closes the popup and shows the records tab; a failure
            // re-enables outside touch, the button and the remark so the user can retry. A
            // successful multi-file step is handled by MyHandler message 2 instead.
            if (!isMultiUpload && result.equals(C.SUCCESS_MSG)) {// 单张上传
                if (preview_popu != null)
                    preview_popu.dismiss();
                setCurrentChildView(CHILD_FORENSIC_RECORDS);
            } else if (null != result && result.equals(C.FAIL_MSG)) {
                if (preview_popu != null) {
                    preview_popu.setOutsideTouchable(true);
                }
                if (upload != null)
                    upload.setClickable(true);
                if (et != null)
                    et.setEnabled(true);
            }
        }
    }
}
