package com.cymeto.gps_dispatch.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.jpush.TagAliasOperatorHelper;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.LoadingDialog;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.AdminMainFragment;
import com.cymeto.gps_dispatch.activity.fragment.VehMainFragment;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.keepalivestrategy.ForeService;
import com.cymeto.gps_dispatch.service.GpsAcceptService;
import com.cymeto.gps_dispatch.util.Amap2WGS;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.util.CarNodeUtil;
import com.cymeto.gps_dispatch.util.DBManager;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.CacheDataUtil;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.SlipCheckedButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Created together with the activity and targeting it; onDestroy clears every pending message
     * and callback on it, which is what stops the self-rescheduling 1000 tree refresh and the
     * delayed work posted by onResume.
     */
    private final MainHandler mCtrHandler = new MainHandler(this);
    /**
     * Comes from the saved-state bundle under "APP" when one is present, otherwise from App.get();
     * almost every method reads the logged-in user through app.getUser_2() and dereferences it
     * without a null check.
     */
    private App app;
    /**
     * Thread for the current version check; the panel's check button starts a new one only while
     * this is null or reports isRunning() false, so parallel checks are not stacked.
     */
    private CheckVersionThread mVersionThread;
    private boolean mIsManager;
    /**
     * Guards that keep a second permission prompt or a second side panel from being created while
     * one is up; each is cleared in the matching popup's onDismiss listener.
     */
    private transient boolean mIsPermissionPopShow, mIsPersonalPopShow;
    /**
     * 点击更新以及活动收到轨迹通知会设置最后轨迹,非侧边栏车辆列表固定更新该车详情
     */
    private CarNode mLastCarNode;
    /**
     * Holds whichever popup was built last, the permission prompt or the side panel, so back-key
     * handling, onDestroy and the refresh callbacks act on the most recent one.
     */
    private PopupWindow preview_popu;

    @BindView(R.id.main_container)
    FrameLayout container;
    @BindView(R.id.tv_nethint)
    TextView tv_nethint;            // 状态栏头部信息提示: 无网络连接
    @BindView(R.id.main_tv_inform)
    TextView tv_inform;             // 未读消息数量
    /**
     * Whether tv_nethint is currently visible; testAddHeader and message 1001 compare against it
     * so the header is only shown or hidden on a real change of connectivity.
     */
    private boolean hasheader;
    /**
     * Id returned by DownloadManager.enqueue; the receiver ignores completion broadcasts carrying
     * any other id, and onActivityResult uses it to find the finished file.
     */
    private long download_id;
    private AMapLocationClientOption mLocationOption;
    private FragmentManager mFm;

    /**
     * 系统定位模式, 0为关闭, 3为高精度模式
     */
    private int APP_LOCATION_MODE = H.getLocationMode(App.get());

    /**
     * Set by message 2 when the server version is newer; the side panel reads it to decide whether
     * flag_forupdate is visible.
     */
    private boolean mHasHigherVersion;
    /**
     * Number of permissions asked for in the last checkPermissions call;
     * onRequestPermissionsResult only inspects result arrays whose length equals it.
     */
    private int mDeniedPermissionSize;
    private String appName;                                     // 安装包文件名
    /**
     * Target file of the downloaded package in the app's external files dir; set by
     * downloadAppUnderWifi and read by DownAPK and by the notification built in onResume.
     */
    private File apkFile;
    private DownloadManager downloadManager;
    /**
     * Non-null means the install flow has begun; onResume uses it to decide between retrying the
     * install and falling back to the notification.
     */
    private EditableDialog installDialog;
    private EditableDialog.Builder installBuilder;
    /**
     * Path of the package to install, set after DownAPK finishes or resolved from DownloadManager
     * in onActivityResult; tryInstallAPK shows nothing unless it names an existing file.
     */
    private String installPath;
    /**
     * Incremented by each press of the install dialog's button; a press while it equals 3 sets
     * isCancelInstall, so the next onResume resets it to 1 and posts a notification instead of
     * retrying. Example: presses at 1 and 2 lead to retries on resume, the press at 3 sets
     * isCancelInstall and leaves the counter at 4.
     */
    private int installTimes = 1;                    //安装尝试次数,超过3次弹框
    private boolean isCancelInstall;                 //是否取消安装

    /**
     * Runtime permissions checked 200 ms after every resume; all missing ones are requested
     * together in this order, and getTips maps the denied ones to user-facing labels.
     */
    private String[] PERMISSIONS_APP_REQUESTED = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO};

    private ServiceConnection mConnection;
    private GpsUpdateListener listener;
    /**
     * Keeps at most one tree request in flight: message 1000 starts a new task only when this is
     * null or FINISHED.
     */
    private RequestCarNodeTask requestCarNodeTask;
    /**
     * Expanded state of the driver-login section; like the driver-info and password flags below it
     * is a field, so the state survives the panel being rebuilt, unlike the push-setting toggle
     * which is local to each panel.
     */
    private boolean isdrloginExpand;
    private Map<String, String> driverloginMap;
    private SharedPreferences shpref;
    private Map<String, String> update_driverinfoMap;
    private Map<String, String> update_userpswMap;
    private boolean isupdatedrinfoExpand;
    private boolean isupdateUserpswExpand;
    private String onlineVersion;
    /**
     * Push type name mapped to its "flag" and "id" values, rebuilt from the server each time the
     * push section is expanded and read by the switch listeners at toggle time.
     */
    private Map<String, Map<String, String>> pushSettingMap;
    /**
     * One instance is registered both with the system and with App.getmLBCM(), and onDestroy
     * unregisters it from both.
     */
    private GpsBroadcastReceiver gpsBroadcastReceiver;
    private LoadingDialog loadingDialog;

    /**
     * province + city + district from the most recent successful reverse geocode; empty until then
     * and not reset when the selected vehicle changes.
     */
    private String mSimpleAddress;
    private GeocodeSearch geocodeSearch;
    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; initReceiver and the
     * connection callback both call setRead(true) on it because binding completes asynchronously.
     */
    private GpsAcceptService gpsAcceptService;
    private MainActivity mContext;
    private AMapLocationClient mlocationClient;                         // 高德定位
    private AMapLocationListener aMapLocationListener;                  //定位监听
    private LocationManager lm;
    private LocationListener locationListener;

    /**
     * 获取permission tips
     *
     * @return
     */
    private String getTips(List<String> deniedPermissions) {
        // Each denied permission appends a comma and its label, and the leading comma is cut off
        // at the end; both location permissions share one label, so the contains check skips the
        // repeat. Example: denied WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION and
        // ACCESS_COARSE_LOCATION give ",storage,location", returned as "storage,location"; an
        // empty list returns "".
        StringBuilder tip = new StringBuilder();
        for (String permission : deniedPermissions) {
            if (permission.contains("WRITE_EXTERNAL_STORAGE") || permission.contains("READ_EXTERNAL_STORAGE")) {
                tip.append(",").append("存储");
            } else if (permission.contains("RECORD_AUDIO")) {
                tip.append(",").append("录音");
            } else if (permission.contains("CAMERA")) {
                tip.append(",").append("拍照");
            } else if (permission.contains("ACCESS_COARSE_LOCATION") || permission.contains("ACCESS_FINE_LOCATION")) {
                if (!tip.toString().contains("定位")) {
                    tip.append(",").append("定位");
                }
            } else if (permission.contains("READ_PHONE_STATE")) {
                tip.append(",").append("获取手机状态");
            } else if (permission.contains("CALL_PHONE")) {
                tip.append(",").append("拨打电话");
            }
        }
        return !TextUtils.isEmpty(tip.toString()) ? tip.toString().substring(1) : "";
    }

    /**
     * Exposed so fragments can post to or schedule on the same handler whose messages onDestroy
     * clears.
     */
    public MainHandler getHandler() {
        return mCtrHandler;
    }

    /**
     * 设置activity给fragment地图刷新的监听器
     *
     * @param listener
     */
    public void setListener(GpsUpdateListener listener) {
        // Single slot: a later call replaces the earlier listener, which then receives onGpsUpdate
        // from the tree refresh, the track broadcast, VEHTOTAL_GET, onResume and each geocode
        // result.
        this.listener = listener;
    }

    @OnClick({R.id.main2personal_info, R.id.main2message_info})
    void doClick(View v) {
        // The personal panel opens only while mIsPersonalPopShow is false, and the panel's
        // onDismiss resets it, so repeated taps do not stack panels.
        switch (v.getId()) {
            case R.id.main2personal_info:
                if (!mIsPersonalPopShow) {
                    mIsPersonalPopShow = true;
                    popWindowPersonalInfo(false);
                }
                break;
            case R.id.main2message_info:
                startActivity(new Intent(this, NewsActivity.class));
                break;
        }
    }

    public String getSimpleAddress() {
        return mSimpleAddress;
    }

    public GeocodeSearch getGeocodeSearch() {
        return geocodeSearch;
    }

    /**
     * 初始化根据经纬度获取对应地址的接口
     */
    private void initGeoCodeSearch() {
        //初始化地址查询对象
        geocodeSearch = new GeocodeSearch(this);
        //设置查询结果监听，主要处理根据经纬度查询地址信息的结果
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int eCode) {
                // Only eCode 1000 is treated as success; any other code is just logged and
                // mSimpleAddress keeps its previous value, so the last good address stays in use.
                if (eCode == 1000) {
                    //解析result获取地址描述信息
                    if (result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress().getFormatAddress() != null) {
                        // Although the null check is on the formatted address, the stored text is
                        // rebuilt from province, city and district only, giving a short place name
                        // rather than a street address.
                        RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                        String province = regeocodeAddress.getProvince();// 省
                        String city = regeocodeAddress.getCity();// 市
                        String district = regeocodeAddress.getDistrict();// 区
                        String formatAddress = province + city + district;
                        mSimpleAddress = formatAddress;
                        // Re-sends mLastCarNode so the listener runs again once the new text is in
                        // mSimpleAddress; nothing is sent while no vehicle is selected.
                        if (listener != null && mLastCarNode != null) {
                            listener.onGpsUpdate(mLastCarNode);
                        }
                        L.i("经纬度对应的地址：", mSimpleAddress);
                    } else {
                        L.i("对不起", "没有查询到相关数据...");
                    }
                } else {
                    L.i("根据经纬度查询地址失败,eCode: " + eCode, "请检查网络...");
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                // Forward geocoding is never requested in this activity; this callback only logs.
                L.i("经纬度对应的地址：\n" + mSimpleAddress, "");
            }
        });
    }

    @Override
    protected void onDestroy() {
        L.i("时间,MainActivity", "onDestory()");
        // Cleared first so no delayed Runnable or 1000 refresh runs against the activity while it
        // is torn down.
        mCtrHandler.removeCallbacksAndMessages(null);
        mIsPermissionPopShow = false;
        // The AMap client is stopped and its listener detached before super.onDestroy, so no
        // further fix reaches app after destruction.
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.unRegisterLocationListener(aMapLocationListener);
            mlocationClient = null;
        }
        super.onDestroy();

        // onCreate registers the receivers and binds the service before its early finish() for
        // logged-out users, so these undo calls have a counterpart even on that path.
        unregisterReceiver(gpsBroadcastReceiver);
        App.getmLBCM().unregisterReceiver(gpsBroadcastReceiver);
        if (mConnection != null) {
            gpsAcceptService = null;
            unbindService(mConnection);
        }
        // lm is only created by initGps, so this removal happens only when that listener was
        // registered.
        if (lm != null) {
            lm.removeUpdates(locationListener);
        }
        // A dismiss that throws while the window goes away is swallowed; the popup is dropped
        // either way.
        try {
            if (preview_popu != null) {
                preview_popu.dismiss();
                preview_popu = null;
            }
        } catch (Exception e) {
        }
        // app.stopCheckLogin pairs with the app.checkLoginTime call that onResume schedules.
        app.stopCheckLogin();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCtrHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDeniedPermissionSize = checkPermissions();
                app.checkLoginTime();
                if (mLastCarNode != null) {
                    getAddressByLatlng(mLastCarNode.getLatLng_abc(), geocodeSearch);
                }
            }
        }, 200l);
        // The only assignment of shpref; onNewIntent, logout, switch-user and the driver forms all
        // write through it and so rely on onResume having run before them.
        shpref = getSharedPreferences(getString(R.string.USER_INFO), MODE_PRIVATE);
        // A new count task on each resume, so the badge reflects messages that arrived while the
        // screen was hidden.
        new RequestPushRecordCountTask().execute();

        if (null != installDialog) {
            // Retry path: up to the third button press, returning to this screen re-opens the
            // install dialog through tryInstallAPK.
            if (installTimes <= 3 && !isCancelInstall) {
                tryInstallAPK();
            } else {
                // Fallback once retries are used up or cancelled: the counter restarts at 1, a
                // tap-to-install notification is posted and a blocking dialog points the user to
                // it.
                installTimes = 1;
                Intent intent;
                PendingIntent mainPendingIntent;
                Notification.Builder builder;
                NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int notificationId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a channel must exist before posting; channel "1" is created
                    // with high importance on each pass, and creating a channel that already
                    // exists does not reset its settings.
                    NotificationChannel mNotificationChannel = new NotificationChannel("1", getPackageName(), NotificationManager.IMPORTANCE_HIGH);
                    //配置通知渠道的属性
                    mNotificationChannel.enableLights(true);                   //闪光
                    //设置通知出现时的闪光（如果 android 设备支持的话）
                    mNotificationChannel.setLightColor(Color.GREEN);
                    mNotificationChannel.setShowBadge(true);
                    notifyManager.createNotificationChannel(mNotificationChannel);
                    notificationId = 0x1234;
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The package is attached only when apkFile is set and passes
                    // hasSameSignature; otherwise the notification's intent carries no data.
                    if (apkFile != null && hasSameSignature(apkFile, mContext)) {
                        Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", apkFile);
                        intent.setDataAndType(uriForFile, mContext.getContentResolver().getType(uriForFile));
                    }
                    // FLAG_UPDATE_CURRENT lets a repeat of this notification replace the data of
                    // the earlier PendingIntent with request code 0.
                    mainPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder = new Notification.Builder(getApplicationContext(), "1");
                    builder.setSmallIcon(R.drawable.logo)
                            .setAutoCancel(true)
                            .setContentTitle("点击安装")
                            .setContentText(appName)
                            .setContentIntent(mainPendingIntent).setOnlyAlertOnce(true);
                } else {
                    // Before O there are no channels; from API 24 a FileProvider content Uri with
                    // a read grant is used because file Uris cannot be passed to other apps, and
                    // below that a plain file Uri with the MIME type from getMIMEType.
                    notificationId = 1;
                    intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uriForFile;
                    if (apkFile != null && hasSameSignature(apkFile, mContext)) {
                        if (Build.VERSION.SDK_INT >= 24) {
                            //getUriForFile(Context context, String authority, File file)
                            uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", apkFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uriForFile, mContext.getContentResolver().getType(uriForFile));
                        } else {
                            intent.setDataAndType(Uri.fromFile(apkFile), getMIMEType(apkFile));
                        }
                    }
                    mainPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder = new Notification.Builder(mContext)
                            .setSmallIcon(R.drawable.logo)
                            .setAutoCancel(true)
                            .setContentTitle("点击安装")
                            .setContentText(appName)
                            .setContentIntent(mainPendingIntent);
                }
                // A failing notify call is reported in a toast, and the dialog below is still
                // shown.
                try {
                    notifyManager.notify(notificationId, builder.build());
                } catch (Exception e) {
                    app.popToast(mContext, "通知生成失败" + e.getMessage());
                }
                // The dialog cannot be cancelled or closed by touch; its button also clears
                // installDialog, so the next onResume skips the whole install branch.
                installBuilder = new EditableDialog.Builder();
                installBuilder.setTitle("提示").setTitleGravity(Gravity.CENTER_HORIZONTAL)
                        .setTitleTextColor(Color.RED)
                        .setContentView(null)
                        .setCanTouchOutside(false)
                        .setCancellable(false)
                        .setPositiveButton("打开通知栏进行安装", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                installDialog = null;
                            }
                        });
                installDialog = installBuilder.create(mContext);
                installDialog.show();
            }
        }
        // The field is overwritten with app's stored node even when that is null; the listener is
        // only called when both a node and a listener exist.
        if ((mLastCarNode = app.getLastCarNode()) != null && listener != null) {
            listener.onGpsUpdate(mLastCarNode);
        }
    }

    /**
     * With toCreate true a new, unstarted task replaces the field; with false the current one,
     * possibly null or finished, is returned.
     */
    public RequestCarNodeTask getRequestCarNodeTask(boolean toCreate) {
        if (toCreate) {
            requestCarNodeTask = new RequestCarNodeTask();
        }
        return requestCarNodeTask;
    }

    public void setRequestCarNodeTask(RequestCarNodeTask pRequestCarNodeTask) {
        requestCarNodeTask = pRequestCarNodeTask;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);
        SharedPreferences sp;
        sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // 从保存中剔除冗余 SITE_PICK_HIS
        if (sp.getAll().containsKey(getString(R.string.SITE_PICK_HIS))) {
            sp.edit().remove(getString(R.string.SITE_PICK_HIS)).apply();
        }
        // 从保存中剔除冗余 VEHCODE_PCI_HIS
        if (sp.getAll().containsKey(getString(R.string.VEHCODE_PCI_HIS))) {
            sp.edit().remove(getString(R.string.VEHCODE_PCI_HIS)).apply();
        }
        L.i("MainActivity-" + hashCode(), "onCreate on线程" + Thread.currentThread().getId());
        // A saved "APP" parcelable takes priority; App.get() is used only when the bundle lacks
        // it.
        if (null != savedInstanceState && savedInstanceState.getParcelable("APP") != null) {
            app = savedInstanceState.getParcelable("APP");
        }
        if (null == app) {
            app = App.get();
        }
        // The version check runs only with mounted external storage, where getExternalFilesDir
        // later receives the package; otherwise a toast is shown and no check starts.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mVersionThread = new CheckVersionThread(false, mCtrHandler);
            mVersionThread.start();
        } else {
            app.popToast(app, "未检测到内存卡!");
        }
        if (app.getLastCarNode() != null) {
            mLastCarNode = app.getLastCarNode();
        }
        mFm = this.getSupportFragmentManager();
        ButterKnife.bind(this);
        mContext = this;
        mConnection = new MyServiceConnection();
        // getUser_2() must be non-null here: it is dereferenced without a check, as it is again in
        // addOrUpdateUserAndSetJpush just below.
        mIsManager = app.getUser_2().isManager();
        Intent intent = new Intent(this, GpsAcceptService.class);
        // Binding is asynchronous; gpsAcceptService stays null until
        // MyServiceConnection.onServiceConnected runs.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        mIsPermissionPopShow = false;
        addOrUpdateUserAndSetJpush(true);
        initReceiver();
        // Runs before the login check, so a launch from a push notification opens its target
        // screen even when this activity then redirects to login.
        ifAppOpenedByJpush();
        // 初始化定位
        initAMapLocationClient();
        mSimpleAddress = "";
        //初始化地址查询对象
        initGeoCodeSearch();
        // Without a successful login the task is cleared, the login screen starts and onCreate
        // returns before any fragment or refresh loop is set up.
        if (!app.isHasLoginSucceed()) {
            startActivity(new Intent(this, UserPwdLoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        } else {
            if (mIsManager) {
                // commitAllowingStateLoss lets the add proceed even if state was already saved;
                // managers get AdminMainFragment, everyone else VehMainFragment.
                mFm.beginTransaction().add(R.id.main_container, AdminMainFragment.newInstance(null)).commitAllowingStateLoss();
            } else {
                mFm.beginTransaction().add(R.id.main_container, VehMainFragment.newInstance(null)).commitAllowingStateLoss();
            }
        }
        User user = app.getUser_2();
        if (user != null) {
            boolean valid = false;
            // The refresh loop starts for non-manager accounts whose user id begins with
            // C.CAR_FLAG, or when the cached tree is absent or has under 500 entries. Example: a
            // manager whose tree holds 800 nodes gets no loop, one with 300 nodes does; message
            // 1000 then runs at once and every two minutes after.
            if (!user.isManager() && ("" + user.getUser_id()).startsWith(C.CAR_FLAG)) {
                valid = true;
            } else if (app.getTreeMap() == null || app.getTreeMap().size() < 500) {
                valid = true;
            }
            if (valid) {
                mCtrHandler.sendEmptyMessage(1000);
            }
        }
    }

    private void initKeepAliveStrategy(Context context) {
        try {
            ForeService.go(context);
        } catch (Exception e) {
        }
    }

    /**
     * 初始化定位
     */
    private void initAMapLocationClient() {
        // 初始化定位
        mlocationClient = new AMapLocationClient(getApplicationContext());
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Starts at a 2 s high-accuracy interval for a quick first fix; the listener below drops
        // to 30 s battery-saving once a fix with a city arrives.
        mLocationOption.setInterval(2000);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        // 此方法为每隔固定时间(发起一次定位请求)，为连续定位。
        mlocationClient.startLocation();

        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        //设置定位请求超时时间
        mLocationOption.setHttpTimeOut(90000);
        // Fixes with a non-zero error code are logged; fixes without a city are ignored entirely
        // and do not update app.
        aMapLocationListener = aMapLocation -> {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    if (!TextUtils.isEmpty(aMapLocation.getCity())) {
                        app.setLocation(aMapLocation);
                        // The < 30000 test makes the switch to the slower battery-saving mode
                        // happen once, on the first usable fix.
                        if (mLocationOption.getInterval() < 30000) {
                            mLocationOption.setInterval(30000);
                            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                            mlocationClient.setLocationOption(mLocationOption);
                        }
                        L.i("MainActivity" + Thread.currentThread().getId(), "高德定位设置: " + mLocationOption.toString());
                        // Fallback GPS feed, used only for non-bus vehicle accounts while
                        // GpsAcceptService.FLAG_GPS_UPLOAD is set.
                        if (GpsAcceptService.FLAG_GPS_UPLOAD && checkVeh() && !app.getUser_2().isbus()) {
                            // 超过3分钟未取得GPS定位时,以高德定位代替
                            if (app.getGpsLocation() == null || System.currentTimeMillis() - app.getGpsLocation().getTime() > 180000) {
                                Location location = new Location("gps");
                                // 转换由高德经纬度转换为对应的WGS84 经纬度
                                LatLonPoint point = Amap2WGS.toWGS84Point(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                                location.setTime(System.currentTimeMillis());
                                location.setLatitude(point.getLatitude());
                                location.setLongitude(point.getLongitude());
                                location.setAltitude(aMapLocation.getAltitude());
                                location.setBearing(aMapLocation.getBearing());
                                location.setSpeed(aMapLocation.getSpeed());
                                // Any failure, including a missing last car node, skips the store
                                // and leaves app's GPS location unchanged, so the fallback is
                                // tried again on the next AMap fix.
                                try {
                                    // 完成GPS数据存储
                                    DBManager.addGpsData("" + app.getLastCarNode().getTerminal_code(), location);
                                    L.i("MainActivity", "高德定位2GPS: " + location.toString());
                                    app.setGpsLocation(location);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } else {
                    L.e("AmapError", "定位错误..., ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo() + "\n" + aMapLocation.toString());
                }
            }
        };
        //设置定位监听
        mlocationClient.setLocationListener(aMapLocationListener);
    }

    /**
     * Returns how many runtime permissions are missing and, if any, requests them all at once;
     * only when none are missing does it check GPS mode for vehicle accounts and then notification
     * permission, each failure opening popPermissionSetting. Below Android M nothing is checked
     * and 0 is returned.
     */
    private int checkPermissions() {
        int permissionAsked = 0;
        String requestedList = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permissionRequested : PERMISSIONS_APP_REQUESTED) {
                if (app.checkSelfPermission(permissionRequested) != PackageManager.PERMISSION_GRANTED) {
                    permissionAsked++;
                    // Missing names are joined with "/" and split back into an array for
                    // requestPermissions. Example: CAMERA and RECORD_AUDIO missing give
                    // "…CAMERA/…RECORD_AUDIO", two array elements, and the method returns 2.
                    if ("".equals(requestedList)) {
                        requestedList = permissionRequested;
                    } else {
                        requestedList += "/" + permissionRequested;
                    }
                }
            }
            if (permissionAsked > 0) {
                requestPermissions(requestedList.split("/"), C.REQUEST_CODE_PERMISSION_MUST);
            } else {
                //二次校验相关权限,通知,定位
                boolean isDriver = checkVeh();
                // GPS is checked first and notifications only when GPS passes, so at most one
                // prompt is requested per call.
                if (isDriver && !checkGps()) {
                    // The prompt text depends on whether location is off entirely or only not in
                    // high-accuracy mode, using the mode checkGps has just refreshed.
                    popPermissionSetting(APP_LOCATION_MODE == Settings.Secure.LOCATION_MODE_OFF
                            ? "请打开GPS" : "请选择高精度模式", 0);
                } else if (!H.isNotificationEnabled(mContext)) {
                    popPermissionSetting(": 通知", 1);
                } else {
                    if (!app.getUser_2().isbus() && !app.getUser_2().isManager() && ("" + app.getUser_2().getUser_id()).startsWith(C.CAR_FLAG)) {
                        try {
                            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // With every check passing, a popup still referenced by preview_popu is
                    // dismissed.
                    if (preview_popu != null) {
                        preview_popu.dismiss();
                    }
                }
            }
        }
        return permissionAsked;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String now = new SimpleDateFormat(C.TIME_FORMAT).format(new Date());
        L.i("进入onNewIntent", now);
        shpref.edit().putString("rec time", now).apply();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("cn.jpush.android.NOTIFICATION_TYPE")) {
                String extras = bundle.getString("cn.jpush.android.EXTRA");
                if (!TextUtils.isEmpty(extras)) {
                    JSONObject jo;
                    try {
                        jo = new JSONObject(extras);
                        // A missing or non-integer type throws JSONException, which is caught, so
                        // such a push opens nothing.
                        int pageFlag = jo.getInt(C.TYPE);
                        switch (pageFlag) {
                            // Types 6 and 7 open the same screen with the same extras; every other
                            // type forwards the whole notification bundle to AlterActivity.
                            case 6: //加班申请回调
                                startActivity(new Intent(this, OvertimeApplyActivity.class)
                                        .putExtra(getString(R.string.SIMPLE_FLAG), false)
                                        .putExtra(C.PUSH_OTHERID, jo.getString(C.PUSH_OTHERID)));
                                break;
                            case 7://加班申请取消
                                startActivity(new Intent(this, OvertimeApplyActivity.class)
                                        .putExtra(getString(R.string.SIMPLE_FLAG), false)
                                        .putExtra(C.PUSH_OTHERID, jo.getString(C.PUSH_OTHERID)));
                                break;
                            default: //其他推送进入AlterActivity
                                startActivity(new Intent(this, AlterActivity.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putParcelable("APP", app);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved app replaces the current one only when the current has no user, keeping a live
        // session over a stale copy.
        if (app.getUser_2() == null && savedInstanceState.getParcelable("APP") != null) {
            app = savedInstanceState.getParcelable("APP");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == C.REQUEST_CODE_PERMISSION_MUST) {
            List<String> deniedPermissions = new ArrayList<>();
            // Results are only evaluated when their count matches the number just requested, so a
            // result set of another size is ignored.
            if (grantResults.length == mDeniedPermissionSize) {
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    // Duplicate names are skipped; any denial opens the flag-2 prompt, whose
                    // button leads to the app's settings page.
                    if (grantResult != PackageManager.PERMISSION_GRANTED && !deniedPermissions.contains(permission)) {
                        deniedPermissions.add(permission);
                    }
                }
                if (!deniedPermissions.isEmpty()) {
                    popPermissionSetting(getString(R.string.notifyMsg, ": " + getTips(deniedPermissions)), 2);
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void initGps() {
        L.e("MainActivity", lm == null ? "初始化" : "已开启");
        if (lm == null) {
            lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    L.d(TAG, "onStatusChanged");
                }

                @Override
                public void onProviderEnabled(String provider) {
                    L.d(TAG, "onStatusChanged");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    L.d(TAG, "onStatusChanged");
                }

                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        new JSONArray();
                        if (location == null) {
                            location = checkLastLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        }
                        if (location == null) {
                            location = new Location(LocationManager.GPS_PROVIDER);
                            location.setLatitude(0.0);
                            location.setLatitude(0.0);
                        }
                        location.setTime(System.currentTimeMillis());
                        boolean isVeh = checkVeh();
                        if (isVeh
                                && getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean(C.GPS_UPLOAD_OPEN, false)) {
                        }
                        L.i("MainActivity", "获取到gps: " + location.toString());
                    }
                }
            };
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, locationListener);
        }
    }

    /**
     * 检查是否为车辆
     *
     * @return
     */
    private boolean checkVeh() {
        // A vehicle account is a non-manager whose user id, as text, starts with C.CAR_FLAG;
        // app.getUser_2() must be non-null.
        return !app.getUser_2().isManager() && ("" + app.getUser_2().getUser_id()).startsWith(C.CAR_FLAG);
    }

    private Location checkLastLocation(Location lastKnownLocation) {
        Location location = lastKnownLocation;
        if (location != null && System.currentTimeMillis() - location.getTime() > 5 * 60 * 1000) {
            location = null;
        }
        return location;
    }

    /**
     * True only when the GPS provider is enabled and the system mode is high accuracy; as a side
     * effect it refreshes APP_LOCATION_MODE, which the caller reads right after. Example: GPS on
     * but battery-saving mode returns false and leads to the high-accuracy prompt.
     */
    private boolean checkGps() {
        // 获取定位管理器
        // get LocationManager instance
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Check Gps state
        boolean gps = (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        // 获取定位模式
        // Get location mode from global setting
        APP_LOCATION_MODE = H.getLocationMode(this);
        return gps && (APP_LOCATION_MODE == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /**
     * 权限、定位与通知设置提示框
     */
    private void popPermissionSetting(String tips, int flag) {
        // Flag 0 is the location prompt, 1 the notification prompt (its text is replaced here) and
        // 2 the denied-permission prompt.
        boolean isNotification = flag == 1;
        if (isNotification) {
            tips = "您的系统禁用了本APP的通知功能，您将无法收到平台发来的通知信息，建议您打开通知功能，打开方法如下: \n" +
                    "请点击\"去开启\"-->\"通知管理\"-->勾选打开通知";
        }
        // Creating only when no prompt is flagged keeps a single prompt; the new one is focusable,
        // and only the notification prompt closes on an outside touch.
        if (!mIsPermissionPopShow) {
            mIsPermissionPopShow = true;
            View customView = getLayoutInflater().inflate(R.layout.pop_main_permission, null);
            ((TextView) customView.findViewById(R.id.tv_tips)).setText(tips);
            preview_popu = new PopupWindow(customView, RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            preview_popu.setBackgroundDrawable(new BitmapDrawable());
            preview_popu.setFocusable(true);
            preview_popu.setOutsideTouchable(flag == 1);
            preview_popu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            boolean notification = isNotification;
            // Closing any non-notification prompt re-runs checkPermissions, so the location or
            // permission prompt returns until its condition is met; the notification prompt can be
            // closed for good with its cancel button.
            preview_popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundAlpha(1f);
                    mIsPermissionPopShow = false;
                    // 非通知提示关闭后重新校验权限
                    if (!notification) {
                        mDeniedPermissionSize = checkPermissions();
                    }
                }
            });
            // The prompt is shown, dimmed and wired only when H.checkActivityActive(mContext)
            // returns true; mIsPermissionPopShow has already been set either way, so the next call
            // takes the else branch.
            if (H.checkActivityActive(mContext)) {
                preview_popu.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                backgroundAlpha(0.6f);
                Button bt_sure = customView.findViewById(R.id.bt_sure);
                bt_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flag 2 and the notification prompt open the app's settings page; flag 0
                        // opens the system location settings.
                        if (flag == 2) {                        //权限被拒
                            openAPPSettingView();
                        }// 定位提示框
                        else if (flag == 0) {                   //开启定位
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        } else { // 通知
                            try {
                                openAPPSettingView();
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                // Only the notification prompt gets a visible cancel button and the alternative
                // button background; the others can only be left through their action.
                if (isNotification) {
                    bt_sure.setBackground(ContextCompat.getDrawable(mContext, R.drawable.buttonlogin_selector));
                    Button bt_cancel = customView.findViewById(R.id.bt_cancel);
                    bt_cancel.setVisibility(View.VISIBLE);
                    bt_cancel.setOnClickListener(v -> preview_popu.dismiss());
                } else {
                    customView.findViewById(R.id.bt_cancel).setVisibility(View.GONE);
                }
            }
        } else {
            // With a prompt already up, a new denial result just replaces its text; any other
            // request dismisses it, and its onDismiss may then re-check and prompt again.
            if (flag == 2) {
                ((TextView) preview_popu.getContentView().findViewById(R.id.tv_tips)).setText(tips);
            } else {
                mIsPermissionPopShow = false;
                if (preview_popu != null) {
                    preview_popu.dismiss();
                }
            }
        }
    }

    //直接调用可以打开GPS的系统界面
    public static final void openGPS(Context context) {
        Intent GPSIntent = new Intent();
        GPSIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
        GPSIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    private void interceptOutsideTouch(PopupWindow popu, final View v) {
        v.setFocusable(true); // 这个很重要
        v.setFocusableInTouchMode(true);

        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    preview_popu.dismiss();
                    return true;
                }
                return false;
            }
        });
        popu.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && ((x < 0) || (x >= v.getWidth()) || (y < 0) || (y >= v
                        .getHeight()))) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    L.e("拦截", "pop外部的触摸事件");
                    return true;
                }

                return false;
            }
        });
    }


    /**
     * 设置窗口背景透明度
     *
     * @param bgAlpha
     */
    private void backgroundAlpha(float bgAlpha) {
        // Dims or restores the whole activity window; popups set 0.6 when shown and 1 on dismiss.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * 打开应用程序的详细配置界面
     */
    private void openAPPSettingView() {
        // The explicit settings component is tried first; if the device lacks it, the generic
        // application-details action for this package is used.
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            String pkg = "com.android.settings";
            String cls = "com.android.settings.applications.InstalledAppDetails";
            i.setComponent(new ComponentName(pkg, cls));
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(intent);
        }
    }

    /**
     * 判定App是否由推送启动,若由通知消息启动,进入对应activity
     */
    private void ifAppOpenedByJpush() {
        int pageFlag;
        Bundle bundle;
        JSONObject jo;
        String extras;
        // Only launches carrying the notification-type key and a non-empty extra JSON are
        // redirected; a plain launch does nothing here.
        if ((bundle = getIntent().getExtras()) != null) {
            if (bundle.containsKey("cn.jpush.android.NOTIFICATION_TYPE")) {
                if (!TextUtils.isEmpty(extras = bundle.getString("cn.jpush.android.EXTRA"))) {
                    try {
                        jo = new JSONObject(extras);
                        pageFlag = jo.getInt(C.TYPE);
                        switch (pageFlag) {
                            case 6: //加班申请回调
                                startActivity(new Intent(this, OvertimeApplyActivity.class)
                                        .putExtra(getString(R.string.SIMPLE_FLAG), false)
                                        .putExtra(C.PUSH_OTHERID, jo.getString(C.PUSH_OTHERID)));
                                break;
                            case 7://加班申请取消
                                startActivity(new Intent(this, OvertimeApplyActivity.class)
                                        .putExtra(getString(R.string.SIMPLE_FLAG), false)
                                        .putExtra(C.PUSH_OTHERID, jo.getString(C.PUSH_OTHERID)));
                                break;
                            default: //构造跳转参数,进入AlterActivity
                                Intent intent = new Intent(this, AlterActivity.class);
                                intent.putExtras(getIntent().getExtras());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                L.i("主程序get------", "launchParam exists, redirect to AlterActivity");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 设置推送标签并保存或清除本地登陆用户记录
     */
    private void addOrUpdateUserAndSetJpush(boolean isRegister) {
        // 检测是否需要新增记录
        boolean isExsited;
        //推送标签设置相关
        Set<String> tagSet = new LinkedHashSet<>();
        // Upper-casing makes the user tag independent of the case the username was typed in.
        tagSet.add(app.getUser_2().getUsername().toUpperCase());//忽略用户大小写
        tagSet.add("19.11.20");
        // Register sets the tags and inserts or updates the user row keyed by user id; unregister
        // clears tags, deletes user history, drops the in-memory user and the saved login history.
        // 10001, 10002 and 10003 are the sequence numbers passed to the JPush tag calls.
        if (isRegister) {
            JPushInterface.setTags(MainActivity.this, 10001, tagSet);
            isExsited = DBManager.isHaveUser("" + app.getUser_2().getUser_id());
            if (isExsited) {
                DBManager.updateUser(app.getUser_2());
            } else {
                DBManager.addUser(app.getUser_2());
            }
        } else {
            JPushInterface.cleanTags(MainActivity.this, 10002);
            DBManager.deleteUserHistory();
            app.setUser(null);
            // Needs shpref, so the logout path relies on onResume having run.
            shpref.edit().remove(getString(R.string.login_history)).apply();
        }
    }

    /**
     * 下载安装包
     *
     * @param isForceDown 是否强制下载
     */
    private void downloadAppUnderWifi(boolean isForceDown) {
        // File name is the app name with the server version in brackets, e.g. version 2.1.0 gives
        // "<app_name>(2.1.0).apk".
        appName = getString(R.string.app_name) + "(" + onlineVersion + ")" + ".apk";
        apkFile = new File(getExternalFilesDir(null), appName);
        // Forced updates download in-app behind a blocking progress dialog; otherwise
        // DownloadManager downloads in the background and the completion broadcast triggers
        // installation.
        if (isForceDown) {
            new DownAPK(mContext).execute(C.DOWNLOAD_URL);
        } else {
            app.popToast(this, "下载安装包,请稍候...");
            // Removes any earlier copy of this version before the new download is enqueued to the
            // same name.
            if (apkFile.exists()) {
                apkFile.delete();
            }

            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(C.DOWNLOAD_URL);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalFilesDir(getBaseContext(), null, appName);
            // 通知栏中(无法使用appName替代)
            request.setTitle(appName);
            request.setVisibleInDownloadsUi(true);
            request.setAllowedOverRoaming(false);
            // Despite the method's name, both mobile and Wi-Fi networks are allowed; only roaming
            // is excluded.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            download_id = downloadManager.enqueue(request);
        }
    }

    /**
     * 监测权限未通过,尝试安装
     */
    private void tryInstallAPK() {
        // From Android O installing needs the unknown-sources grant; without it the settings
        // screen opens and onActivityResult with REQUEST_CODE_APP_SOURCES calls this method again.
        // An exception while checking counts as no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = false;
            try {
                haveInstallPermission = getPackageManager().canRequestPackageInstalls();
            } catch (Exception e) {
                L.e(TAG, e.toString());
                app.popNotify(app, "tryInstallAPK  申请权限异常" + e.toString(), App.NOTIFY);
            }
            if (!haveInstallPermission) {
                Uri packageUri = Uri.parse("package:" + getPackageName());
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri), C.REQUEST_CODE_APP_SOURCES);
                return;
            }
        }
        // 安装包存在时弹框尝试安装
        if (!TextUtils.isEmpty(installPath) && new File(installPath).exists()) {
            installBuilder = new EditableDialog.Builder();
            installBuilder.setTitle("安装软件").setTitleGravity(Gravity.CENTER_HORIZONTAL)
                    .setContentView(null)
                    .setCanTouchOutside(false)
                    .setCancellable(false)
                    .setPositiveButton("正在尝试第" + installTimes + "次安装(" + 3 + "次)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The third press marks the install as given up; onResume then posts
                            // the notification instead of reopening this dialog.
                            if (installTimes == 3) {
                                isCancelInstall = true;
                            }
                            installTimes++;
                            installAPK(mContext, installPath);
                            dialog.dismiss();
                        }
                    });
            installDialog = installBuilder.create(mContext);
            installDialog.show();
        }
    }

    /**
     * 网络状态波动处理(屏蔽重复头部顶部添加)
     *
     * @param isConnected
     */
    private synchronized void testAddHeader(boolean isConnected) {
        // Shows tv_nethint when offline and hides it when back online, acting only when the state
        // actually changes.
        if (isConnected) {
            if (hasheader) {
                tv_nethint.setVisibility(View.GONE);
                hasheader = false;
            }
        } else if (!hasheader) {
            tv_nethint.setVisibility(View.VISIBLE);
            hasheader = true;
        }
    }

    /**
     * 弹出个人信息侧边栏
     */
    public void popWindowPersonalInfo(boolean animate) {
        //设置contentView
        View customView = getLayoutInflater().inflate(R.layout.pop_main_personalinfo, null);
        // Panel width is two thirds of the screen and height fills it, e.g. 720 px on a 1080 px
        // wide display; the new popup replaces preview_popu.
        preview_popu = new PopupWindow(customView, getResources().getDisplayMetrics().widthPixels * 2 / 3,
                RelativeLayout.LayoutParams.MATCH_PARENT, true);
        preview_popu.setOutsideTouchable(true);      // 设置可触外键
        preview_popu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        preview_popu.setBackgroundDrawable(new BitmapDrawable());
        preview_popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
                mIsPersonalPopShow = false;
            }
        });
        preview_popu.setAnimationStyle(R.style.PopPersonalInfo);
        // Shown from the top-left corner with the PopPersonalInfo animation and the window dimmed
        // behind it.
        preview_popu.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 0);
        backgroundAlpha(0.6f);         // 阴影

        TextView tv_user = customView.findViewById(R.id.pm_tv_user),
                tv_driver = customView.findViewById(R.id.pm_tv_driver),
                tv_version = customView.findViewById(R.id.pm_tv_version),
                flag_forupdate = customView.findViewById(R.id.flag_forupdate);
        Button driverLoginButton = customView.findViewById(R.id.am_bt_driverlogin),
                bt_driverinfoupdate = customView.findViewById(R.id.am_bt_driverinfoupdate),
                bt_passwordmodify = customView.findViewById(R.id.am_bt_passwordmodify),
                bt_share = customView.findViewById(R.id.pm_bt_share),
                bt_cutuser = customView.findViewById(R.id.cutuser),
                bt_chkversion = customView.findViewById(R.id.am_bt_checkappversion),
                bt_chkpermission = customView.findViewById(R.id.am_bt_apppermission),
                bt_clearcache = customView.findViewById(R.id.pm_bt_clearcache),
                bt_use_help = customView.findViewById(R.id.pm_bt_usehelp),
                bt_logout = customView.findViewById(R.id.pm_bt_logout),
                bt_battery = customView.findViewById(R.id.pm_bt_batterysetting);
        LinearLayout pm_ll_pswupdate = customView.findViewById(R.id.pm_ll_usehelp);
        // animate only adds an animation to the permission button.
        if (animate) {
            H.addAnimation(bt_chkpermission);
        }
        bt_logout.setOnClickListener(this);
        bt_share.setOnClickListener(this);
        // The help row is shown only when the user carries a help URL, which onClick later passes
        // to AlterActivity.
        if (!TextUtils.isEmpty(app.getUser_2().getUse_help())) {
            pm_ll_pswupdate.setVisibility(View.VISIBLE);
        } else {
            pm_ll_pswupdate.setVisibility(View.GONE);
        }
        customView.findViewById(R.id.pm_ll_cache).setVisibility(View.VISIBLE);
        try {
            String cacheTotalSize = CacheDataUtil.getTotalCacheSize(this);
            // A size text starting with "0" counts as empty, and the clear action is only attached
            // when there is something to clear.
            if (cacheTotalSize.startsWith("0")) {
                bt_clearcache.setText(" 暂无缓存");
            } else {
                bt_clearcache.setText(" 清除缓存?共" + cacheTotalSize);
                bt_clearcache.setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bt_cutuser.setOnClickListener(this);
        bt_chkpermission.setOnClickListener(this);
        bt_use_help.setOnClickListener(this);
        Button bt_drlogin, bt_drlogin_cancel, bt_modifydriver, bt_modifydriver_cancel, bt_modifyuserpsw,
                bt_modifyuserpsw_cancel;
        bt_drlogin = customView.findViewById(R.id.bt_drlogin);
        bt_drlogin_cancel = customView.findViewById(R.id.bt_drlogin_cancel);
        bt_modifydriver = customView.findViewById(R.id.bt_modifydriver);
        bt_modifydriver_cancel = customView.findViewById(R.id.bt_modifydriver_cancel);
        bt_modifyuserpsw = customView.findViewById(R.id.bt_modifyuserpsw);
        bt_modifyuserpsw_cancel = customView.findViewById(R.id.bt_modifyuserpsw_cancel);
        LinearLayout ll_repair_service = customView.findViewById(R.id.ll_repair_service);
        // 车载用户设置电池白名单
        if (!app.getUser_2().isbus() && !app.getUser_2().isManager() && ("" + app.getUser_2().getUser_id()).startsWith(C.CAR_FLAG)) {
            Button btn_service = customView.findViewById(R.id.btn_service);
            btn_service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, RepairServiceActivity.class));
                }
            });
            bt_battery.setOnClickListener(v -> {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // When the app is already exempt the general optimization list opens; otherwise a
                // direct exemption request for this package is sent, and only if some activity
                // resolves it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    if (resolveInfo != null) {
                        startActivity(intent);
                    }
                }
            });
        } else {
            ll_repair_service.setVisibility(View.GONE);
            customView.findViewById(R.id.pm_ll_batterysetting).setVisibility(View.GONE);
        }
        LinearLayout ll_drlogin_onoff, ll_drlogin, ll_updatedrinfo_onoff, ll_updatedrinfo,
                ll_pswupdate_onoff, ll_pswupdate, ll_pushsetting, ll_push,ll_identify;
        ll_drlogin_onoff = customView.findViewById(R.id.pm_ll_driverlogin);
        ll_drlogin = customView.findViewById(R.id.pm_ll_drlogin);
        ll_updatedrinfo_onoff = customView.findViewById(R.id.pm_ll_updatedrinfo);
        ll_updatedrinfo = customView.findViewById(R.id.pm_ll_modifydrinfo);
        ll_pswupdate_onoff = customView.findViewById(R.id.pm_ll_pswupdate);
        // One-element array so the anonymous listener can flip it; being local, every newly built
        // panel starts with the push section collapsed.
        final boolean[] isPushSettingExpand = {false};
        ll_pswupdate = customView.findViewById(R.id.pm_ll_pswmodify);
        ll_pushsetting = customView.findViewById(R.id.pm_ll_pushsetting);
        ll_push = customView.findViewById(R.id.pm_ll_push);
        ll_identify = customView.findViewById(R.id.pm_ll_identify);
        ll_identify.setVisibility(View.VISIBLE);
        ll_identify.findViewById(R.id.pm_bt_identify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, IdentifyActivity1.class));
            }
        });
        // Vehicle accounts never see push settings; for others each expansion clears the row list
        // and asks the server again, so rows are not duplicated.
        if (checkVeh()) {
            ll_pushsetting.setVisibility(View.GONE);
        } else {
            ll_pushsetting.setVisibility(View.VISIBLE);
            customView.findViewById(R.id.pm_bt_pushsetting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPushSettingExpand[0]) {
                        isPushSettingExpand[0] = false;
                        ll_push.setVisibility(View.GONE);
                    } else {
                        isPushSettingExpand[0] = true;
                        ll_push.setVisibility(View.VISIBLE);
                        ll_push.removeAllViews();
                        new RequestPushedQueryAll(ll_push).execute();
                    }
                }
            });
        }
        // 版本更新流程初始化
        tv_version.setText("当前版本:" + H.getVersionName(app));
        tv_user.setText("当前账户:" + app.getUser_2().getUsername());
        if (mHasHigherVersion) {
            flag_forupdate.setVisibility(View.VISIBLE);
        } else {
            flag_forupdate.setVisibility(View.GONE);
        }
        tv_driver.setVisibility(View.GONE);
        // The check button closes the panel, clears isCancelInstall so a new download gets fresh
        // install retries, and starts a user-initiated check so "no new version" is also reported.
        bt_chkversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preview_popu != null) {
                    preview_popu.dismiss();
                }
                isCancelInstall = false;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (mVersionThread == null || !mVersionThread.isRunning()) {
                        mVersionThread = new CheckVersionThread(true, mCtrHandler);
                        mVersionThread.start();
                    }
                } else {
                    app.popToast(app, "未检测到内存卡!");
                }
            }
        });
        // Managers only get the password form; non-managers get either driver login (no driver id
        // yet) or driver-info editing (driver id present).
        if (mIsManager) {                        //账号
            ll_repair_service.setVisibility(View.GONE);
            ll_drlogin_onoff.setVisibility(View.GONE);
            ll_identify.setVisibility(View.GONE);
            ll_updatedrinfo_onoff.setVisibility(View.GONE);
            bt_passwordmodify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isupdateUserpswExpand) {
                        isupdateUserpswExpand = false;
                        ll_pswupdate.setVisibility(View.GONE);
                    } else {
                        isupdateUserpswExpand = true;
                        ll_pswupdate.setVisibility(View.VISIBLE);
                        TextView tv_modify_username = customView.findViewById(R.id.tv_modify_username);
                        tv_modify_username.setText(app.getUser_2().getUsername());
                        // Listeners are re-attached each time the section expands; a later one
                        // replaces the earlier on the same button.
                        bt_modifyuserpsw.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EditText et_modify_userpsw1 = customView.findViewById(R.id.et_modify_userpsw1),
                                        et_modify_userpsw2 = customView.findViewById(R.id.et_modify_userpsw2);
                                String et1 = et_modify_userpsw1.getText().toString().trim() + "";
                                String et2 = et_modify_userpsw2.getText().toString().trim() + "";
                                if ("".equals(et1) || "".equals(et2) || et1 == null || et2 == null) {
                                    app.popToast(app, "请输入密码");
                                } else {
                                    // Both fields must be non-empty and equal; the request carries
                                    // the old password from the user object alongside the new one.
                                    if (!et1.equals(et2)) {
                                        app.popToast(app, "两次输入密码不一致");
                                    } else {
                                        update_userpswMap = new HashMap<String, String>();
                                        update_userpswMap.put("new_pass_word", et1);
                                        update_userpswMap.put("user_id", "" + app.getUser_2().getUser_id());
                                        update_userpswMap.put("old_pass_word", app.getUser_2().getPassword());
                                        updateUserPswTask(update_userpswMap);
                                    }
                                }
                            }
                        });
                        bt_modifyuserpsw_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isupdateUserpswExpand = false;
                                ll_pswupdate.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        } else {
            ll_pswupdate_onoff.setVisibility(View.GONE);
            if (app.getUser_2().getDriver_id() == null || app.getUser_2().getDriver_id().equals("")) {
                ll_updatedrinfo_onoff.setVisibility(View.GONE);

                // Driver login section for accounts without a driver id; a successful login
                // rebuilds the panel, which then shows the driver-info section instead.
                driverLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isdrloginExpand) {
                            isdrloginExpand = false;
                            ll_drlogin.setVisibility(View.GONE);
                        } else {
                            isdrloginExpand = true;
                            ll_drlogin.setVisibility(View.VISIBLE);
                            bt_drlogin.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EditText et_drname = customView.findViewById(R.id.et_drname),
                                            et_drpsw = customView.findViewById(R.id.et_drpsw);
                                    driverloginMap = new HashMap<String, String>();
                                    driverloginMap.put(getString(R.string.DRIVER_NAME), "" + et_drname.getText().toString().trim());
                                    driverloginMap.put(getString(R.string.DRIVER_PSW), "" + et_drpsw.getText().toString().trim());
                                    driverloginTask(driverloginMap);
                                }
                            });
                            bt_drlogin_cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    isdrloginExpand = false;
                                    ll_drlogin.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            } else {
                // With a driver id the driver name is shown and the edit form is prefilled from
                // the stored driver password and the user's phone.
                tv_driver.setVisibility(View.VISIBLE);
                tv_driver.setText("司机:" + app.getUser_2().getDriver_name());
                EditText et_modify_driverpsw = customView.findViewById(R.id.et_modify_driverpsw),
                        et_modify_driverphone = customView.findViewById(R.id.et_modify_driverphone);
                if (!TextUtils.isEmpty(shpref.getString(getString(R.string.DRIVER_PSW), ""))) {
                    et_modify_driverpsw.setText(" " + shpref.getString(getString(R.string.DRIVER_PSW), ""));
                }
                if (!TextUtils.isEmpty(" " + app.getUser_2().getC_phone())) {
                    et_modify_driverphone.setText(app.getUser_2().getC_phone());
                }
                ll_drlogin_onoff.setVisibility(View.GONE);
                bt_driverinfoupdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isupdatedrinfoExpand) {
                            isupdatedrinfoExpand = false;
                            ll_updatedrinfo.setVisibility(View.GONE);
                        } else {
                            isupdatedrinfoExpand = true;
                            ll_updatedrinfo.setVisibility(View.VISIBLE);
                            TextView tv_modify_drivername = customView.findViewById(R.id.tv_modify_drivername);
                            tv_modify_drivername.setText("" + app.getUser_2().getDriver_name());
                            bt_modifydriver.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    update_driverinfoMap = new HashMap<String, String>();
                                    String pNum = et_modify_driverphone.getText().toString().trim();
                                    update_driverinfoMap.put("telephone", pNum);
                                    update_driverinfoMap.put("driverid", app.getUser_2().getDriver_id() + "");
                                    update_driverinfoMap.put("drivername", app.getUser_2().getDriver_name());
                                    update_driverinfoMap.put("pass_word", et_modify_driverpsw.getText().toString().trim());
                                    // The phone must be exactly 11 characters and pass
                                    // H.isNumeric. Example: "12345678901" is sent, while the
                                    // 10-digit "1234567890" shows the 11-digit toast.
                                    if ((et_modify_driverphone.getText().toString().trim().length() == 11) && H.isNumeric(pNum)) {
                                        updateDriverInfo(update_driverinfoMap);
                                    } else {
                                        app.popToast(app, "请确认11位手机号!");
                                    }
                                }
                            });
                            bt_modifydriver_cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    isupdatedrinfoExpand = false;
                                    ll_updatedrinfo.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the request on the calling thread, then sends it, BZip2-decompresses the reply and
     * reads content on a new thread; the outcome text is posted to app.msgHandler in every case.
     * On success only the in-memory user's password changes.
     */
    private void updateUserPswTask(Map<String, String> update_userpswMap) {
        String msg;
        try {
            msg = HttpRequestUtils.updateUserPsw(app.getUser_2(), update_userpswMap);
            new Thread() {
                @Override
                public void run() {
                    try {
                        Message errMsg = app.msgHandler.obtainMessage();
                        byte[] result = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                        byte[] object = BZip2Utils.decompress(result);
                        JSONObject jb = new JSONObject(new String(object));
                        JSONObject content = jb.getJSONObject(C.CONTENT);
                        if (content.getInt(C.RESULT) == C.SUCCESS) {
                            // Keeping the stored password in step matters because the next change
                            // sends it as old_pass_word.
                            app.getUser_2().setPassword(update_userpswMap.get("new_pass_word"));
                            errMsg.obj = "更新成功!";
                            app.msgHandler.sendMessage(errMsg);
                        } else {
                            errMsg.obj = "更新失败!" + content.optString(C.DESCRIBE);
                            L.i("TAG", "" + content.getInt(C.RESULT));
                            app.msgHandler.sendMessage(errMsg);
                        }
                    } catch (Exception e) {
                        Message message = app.msgHandler.obtainMessage();
                        message.obj = "更新请求发生错误!" + e.getMessage();
                        app.msgHandler.sendMessage(message);
                    }
                }
            }.start();
        } catch (Exception e) {
            Message message = app.msgHandler.obtainMessage();
            message.obj = "更新请求发生错误!" + e.getMessage();
            app.msgHandler.sendMessage(message);
        }
    }

    /**
     * 司机登陆任务
     *
     * @param driverloginMap
     */
    private void driverloginTask(Map<String, String> driverloginMap) {
        String msg;
        try {
            msg = HttpRequestUtils.driverloginMsg(app.getUser_2(), driverloginMap.get(getString(R.string.DRIVER_NAME)),
                    driverloginMap.get(getString(R.string.DRIVER_PSW)), app.getUser_2().getUser_id() + "");
            new Thread() {
                @Override
                public void run() {
                    try {
                        Message errMsg = app.msgHandler.obtainMessage();
                        byte[] result = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                        JSONObject jb = new JSONObject(new String(result));
                        JSONObject content = jb.getJSONObject(C.CONTENT);
                        if (content.getInt(C.RESULT) == C.SUCCESS) {

                            app.getUser_2().setDriver_id(jb.getJSONObject(C.HEAD)
                                    .getString(getString(R.string.DRIVER_ID)));
                            errMsg.obj = "登陆成功!";
                            app.msgHandler.sendMessage(errMsg);
                            shpref.edit()
                                    .putString(getString(R.string.DRIVER_NAME), driverloginMap.get("driver_name"))
                                    .putString(getString(R.string.DRIVER_PSW), driverloginMap.get("pass_word"))
                                    .putString(getString(R.string.DRIVER_ID), jb.getJSONObject(C.HEAD)
                                            .getString(getString(R.string.DRIVER_ID)))
                                    .apply();
                            app.getUser_2().setDriver_name(driverloginMap.get("driver_name"));
                            app.getUser_2().setDriver_pass_word(driverloginMap.get("pass_word"));
                            // The rebuild is posted only when H.checkActivityActive(mContext)
                            // returns true, since it touches preview_popu and creates a new popup.
                            if (H.checkActivityActive(mContext)) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        preview_popu.dismiss();
                                        popWindowPersonalInfo(false);
                                    }
                                });
                            }

                        } else {
                            errMsg.obj = "登陆失败!";
                            L.i("TAG", "" + content.getInt("result"));
                            app.msgHandler.sendMessage(errMsg);
                        }
                    } catch (Exception e) {
                        Message message = app.msgHandler.obtainMessage();
                        message.obj = "登陆错误!" + e.getMessage();
                        app.msgHandler.sendMessage(message);
                    }
                }
            }.start();
        } catch (Exception e) {
            Message message = app.msgHandler.obtainMessage();
            message.obj = "司机登陆错误!" + e.getMessage();
            app.msgHandler.sendMessage(message);
        }
    }

    /**
     * 司机信息更改任务
     *
     * @param update_driverinfoMap
     */
    private void updateDriverInfo(Map<String, String> update_driverinfoMap) {
        String msg;

        try {
            msg = HttpRequestUtils.updateDriverInfoMsg(app.getUser_2(), update_driverinfoMap);
            new Thread() {
                @Override
                public void run() {
                    try {
                        Message errMsg = app.msgHandler.obtainMessage();
                        byte[] result = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                        byte[] object = BZip2Utils.decompress(result);
                        JSONObject jb = new JSONObject(new String(object));
                        JSONObject content = jb.getJSONObject(C.CONTENT);
                        if (content.getInt(C.RESULT) == C.SUCCESS) {
                            errMsg.obj = "司机信息更改成功!";
                            app.msgHandler.sendMessage(errMsg);
                            shpref.edit().putString(getString(R.string.DRIVER_PSW), update_driverinfoMap.get("pass_word"))
                                    .apply();
                        } else {
                            errMsg.obj = "司机信息更改失败!" + content.optString(C.DESCRIBE);
                            L.i("TAG", "" + content.getInt("result"));
                            app.msgHandler.sendMessage(errMsg);
                        }
                    } catch (Exception e) {
                        Message message = app.msgHandler.obtainMessage();
                        message.obj = "请求更改司机信息时发生错误!" + e.getMessage();
                        app.msgHandler.sendMessage(message);
                    }
                }
            }.start();
        } catch (Exception e) {
            Message message = app.msgHandler.obtainMessage();
            message.obj = "请求更改司机信息时发生错误!" + e.getMessage();
            app.msgHandler.sendMessage(message);
        }
    }


    /**
     * 个人信息侧边栏中各按钮的点击处理
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Shared click handler for every view registered with setOnClickListener(this).
        switch (view.getId()) {
            case R.id.main_shortcut_appealpunish:
                startActivity(new Intent(this, Appeal1Activity.class));
                break;
            case R.id.am_bt_apppermission: //跳转至APP管理界面手动打开
                openAPPSettingView();
                break;
            case R.id.pm_bt_clearcache:
                // Cache clearing runs off the UI thread, waits 2 s, and only when the size then
                // starts with "0" shows a toast and rebuilds the panel to show the new size;
                // otherwise nothing is reported.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CacheDataUtil.clearAllCache(mContext);
                            Thread.sleep(2 * 1000);
                            if (CacheDataUtil.getTotalCacheSize(mContext).startsWith("0")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        app.popToast(app, "APP缓存已清空!");
                                        if (preview_popu != null) {
                                            preview_popu.dismiss();
                                            popWindowPersonalInfo(false);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            // Switching user clears push tags but keeps the local user history, unlike logout,
            // which asks first and then removes the stored account.
            case R.id.cutuser: //切换用户,不删除登陆历史
                JPushInterface.cleanTags(this, 10003);
                back2loginActivity();
                break;
            case R.id.pm_bt_logout: //取消登陆,并删除当前登陆以及历史推送标签
                new EditableDialog.Builder().setTitleTextColor(ContextCompat.getColor(mContext, R.color.colorRedPrimary)).setTitle("注意!将清空登陆账户记录")
                        .setPositiveButton("确定", (dialog, which) -> {
                            dialog.dismiss();
                            addOrUpdateUserAndSetJpush(false);
                            back2loginActivity();
                        })
                        .setNegativeButton("取消", (dialog, which) -> dialog.dismiss()).create(mContext).show();
                break;
            case R.id.pm_bt_usehelp:
                if (!TextUtils.isEmpty(app.getUser_2().getUse_help())) {
                    Intent intent0 = new Intent();
                    intent0.putExtra(getString(R.string.URL_FROM_MAIN), app.getUser_2().getUse_help());
                    intent0.setClass(this, AlterActivity.class);
                    startActivity(intent0);
                }
                break;
            case R.id.pm_bt_share:
                H.share(mContext,C.DOWNLOAD_URL1);
                break;
        }
    }

    /**
     * 返回登陆页
     */
    private void back2loginActivity() {
        // app.clear and the "cut_user" marker come before the login screen starts with a cleared
        // task, and finish ends this instance.
        app.clear();
        if (preview_popu != null) {
            preview_popu.dismiss();
        }
        shpref.edit().putString("cut_user", "1").apply();
        Intent intent = new Intent(mContext, UserPwdLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    /**
     * 本地地图播报单车信息
     */
    public void popVehsDetailDialoge() {
        // Requests storage permission with code 0 if missing but continues without waiting; the
        // dialog is then built from mLastCarNode, and nothing happens when no vehicle is selected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        if (mLastCarNode != null) {
            CarNode carNode = mLastCarNode;
            View customView = LayoutInflater.from(this).inflate(R.layout.realtime_infowindow, null, false);
            Dialog infoDialog = new Dialog(this, R.style.CustomDialog);
            infoDialog.setContentView(customView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            infoDialog.setCanceledOnTouchOutside(true);
            infoDialog.getWindow().getAttributes().alpha = 0.8f;

            TextView selfcode, num, group, speed, state, direction, station, oil, telphone, sim, terminal, time, address;
            Button location, track;
            selfcode = customView.findViewById(R.id.iwi_tv_selfcode);
            num = customView.findViewById(R.id.iwi_tv_num);
            group = customView.findViewById(R.id.iwi_tv_group);
            speed = customView.findViewById(R.id.iwi_tv_speed);
            state = customView.findViewById(R.id.iwi_tv_state);
            direction = customView.findViewById(R.id.iwi_tv_direction);
            station = customView.findViewById(R.id.iwi_tv_station);
            oil = customView.findViewById(R.id.iwi_tv_oil);
            telphone = customView.findViewById(R.id.iwi_tv_telphone);
            sim = customView.findViewById(R.id.iwi_tv_sim);
            terminal = customView.findViewById(R.id.iwi_tv_terminal);
            time = customView.findViewById(R.id.iwi_tv_time);
            address = customView.findViewById(R.id.iwi_tv_address);

            location = customView.findViewById(R.id.rl_bt_location);
            track = customView.findViewById(R.id.rl_bt_history);
            // Location and track buttons are hidden in this dialog.
            location.setVisibility(View.GONE);
            track.setVisibility(View.GONE);

            selfcode.setText("自编号：" + carNode.getSelf_code());
            num.setText("车牌号：" + carNode.getVehicle_code());
            group.setText("车辆组：" + carNode.getGroup_name());
            speed.setText("时速：" + carNode.getSpeed() + " km/h");
            state.setText("状态：" + BeanUtil.getStateText(carNode.getState()));
            direction.setText("方向：" + BeanUtil.direction(carNode.getAngle()));
            station.setText("经过站点：");
            oil.setText("油量：" + carNode.getOil_quantity() + " L");
            telphone.setText("司机电话：" + carNode.getTelephone());
            sim.setText("SIM卡号：" + carNode.getSim_code());
            terminal.setText("终端：" + carNode.getTerminal_code());
            time.setText("定位时间：" + carNode.getTime());

            address.setText("地址: 定位中...");
            // The lookup is asynchronous, so the dialog shows whatever mSimpleAddress holds now,
            // or the placeholder when it is empty; the new result only reaches the listener.
            getAddressByLatlng(mLastCarNode.getLatLng_abc(), geocodeSearch);
            if (!TextUtils.isEmpty(mSimpleAddress)) {
                address.setText("地址: " + mSimpleAddress + "附近");
            }
            infoDialog.show();
        }
    }

    /**
     * 显示到地址
     *
     * @param latLng 经纬度
     */
    public void getAddressByLatlng(LatLng latLng, GeocodeSearch geocodeSearch) {
        // A null position is ignored; otherwise the query uses AMap coordinates with a 300 m
        // radius and the answer arrives in onRegeocodeSearched.
        if (latLng != null) {
            //逆地理编码查询条件：逆地理编码查询的地理坐标点、查询范围、地理编码查询结果的语言类型
            //基于高德地图的坐标体系
            LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, (float) (300), GeocodeSearch.AMAP);
            //异步查询地址信息
            geocodeSearch.getFromLocationAsyn(query);
        }
    }

    /**
     * 返回键关闭弹窗,无弹窗时回到桌面
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the visible popup first; with none, it goes to the home screen instead of
        // finishing, so the activity, its service binding and refresh loop stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (preview_popu != null && preview_popu.isShowing()) {
                preview_popu.dismiss();
            } else {
                Intent locationIntent = new Intent(Intent.ACTION_MAIN);
                locationIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(locationIntent);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 初始化广播接收器
     */
    private void initReceiver() {
        // Usually null at this point because binding finishes later; onServiceConnected makes the
        // same setRead(true) call.
        if (gpsAcceptService != null) {
            gpsAcceptService.setRead(true);
        }
        IntentFilter filter = new IntentFilter();
        // System broadcasts and "VEHTOTAL_GET" come through registerReceiver, while COMMAND_NOTIFY
        // track data comes only through App.getmLBCM().
        filter.addAction(C.COMMAND_UPLOAD_GPS);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        filter.addAction("VEHTOTAL_GET");      //更新主菜单车辆信息
        gpsBroadcastReceiver = new GpsBroadcastReceiver();
        registerReceiver(gpsBroadcastReceiver, filter);
        App.getmLBCM().registerReceiver(gpsBroadcastReceiver, new IntentFilter(C.COMMAND_NOTIFY));
    }

    private void installAPK(Context context, String installPath) {
        File file = new File(installPath);
        // A missing file is reported as a failed download.
        if (file.exists()) {
            openFile(file, context);
        } else {
            app.popToast(app, "下载失败");
        }
    }

    /**
     * 安装应用文件。。
     */
    public void openFile(File file, Context context) {
        // Installation is refused unless the package is this app signed with the same
        // certificates.
        if (!hasSameSignature(file, context)) {
            app.popToast(context, "下载失败");
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uriForFile;
        // From API 24 a FileProvider Uri under "<package>.provider" with a read grant is required;
        // below that a file Uri with a MIME type from the extension is used.
        if (Build.VERSION.SDK_INT >= 24) {
            //getUriForFile(Context context, String authority, File file)
            uriForFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            L.e("类型", context.getContentResolver().getType(uriForFile));
            //设置intent的data和Type属性。
            intent.setDataAndType(uriForFile, context.getContentResolver().getType(uriForFile));
        } else {
            intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
        }
        //跳转
        try {
            // When no installer handles the Uri, a toast is shown instead of letting the exception
            // escape.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            app.popToast(context, "没有找到打开此类文件的程序");
        }
    }

    private boolean hasSameSignature(File file, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // The archive must parse, list signatures and carry this app's package name; then the
            // full signature arrays of the installed app and the archive must be equal. Any
            // exception, such as an unreadable file, returns false.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    public String getMIMEType(File file) {
        // Takes the text after the last dot, lowercased: "X(2.1.0).apk" yields "apk", and a name
        // without a dot yields the whole name. MimeTypeMap returns null for an unknown extension.
        String fName = file.getName();
        /* 获取文件的后缀名*/
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        //在MIME和文件类型的匹配表中找到对应的MIME类型。
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        return type;
    }

    /**
     * Compares dot-separated versions segment by segment as numbers, treating missing segments as
     * 0 and returning 1, -1 or 0. Example: "1.10" vs "1.9" gives 1 because 10 > 9; "2.0" vs "2"
     * gives 0.
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = versionPart(x, i), q = versionPart(y, i);
            if (p != q) {
                return p > q ? 1 : -1;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        // Non-digits are stripped before parsing, so "3-beta" counts as 3 and "rc" as 0; digits
        // beyond the long range make Long.parseLong throw NumberFormatException.
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * 页面返回处理,安装来源授权后继续安装
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tree data returned by another screen is only logged here.
        if (requestCode == C.REQUEST_CODE_DATA && resultCode == RESULT_OK) {
            List<CarNode> rtCarNodes = data.getParcelableArrayListExtra(C.DATAS);
            L.i("MainActivity车辆数:" + rtCarNodes.size(), "RequestCode" + requestCode);
        } else if (requestCode == C.REQUEST_CODE_APP_SOURCES || requestCode == C.APP_SOURCES_ADMINISTRATORS) {
            // After the grant requested from the download-complete broadcast, the file path is
            // first resolved from DownloadManager; installation then resumes only if the grant was
            // actually given.
            if (requestCode == C.APP_SOURCES_ADMINISTRATORS) {
                installPath = H.getRealFilePath(mContext, downloadManager.getUriForDownloadedFile(download_id));
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
                tryInstallAPK();
            }
        }
    }

    //转菊花
    public void startLoading(String msg) {
        // A second call while a dialog exists is ignored, so only the first message is shown;
        // stopLoading, also called by RequestCarNodeTask, clears it.
        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(this, R.layout.view_tips_loading, msg);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            if (H.checkActivityActive(this)) {
                loadingDialog.show();
            }
        }
    }

    public void stopLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 静态类,避免内存泄漏
     */
    public static class MainHandler extends NoLeakHandler<MainActivity> {
        MainHandler(MainActivity target) {
            super(target);
        }

        @Override
        protected void handleMsg(MainActivity fragment, Message msg) {
            switch (msg.what) {
                //版本检测
                case 2:
                    // The result is comma-separated: version, notes with ";" as line break, and an
                    // optional third field. Example: "2.1.0,Fix A;Fix B,yes" gives onlineVersion
                    // 2.1.0, notes on two lines and a forced update for non-bus users. A null
                    // result from a failed check gets the failure toast.
                    String result = (String) msg.obj;
                    String localVersion;
                    View v;
                    TextView tv;
                    if (H.checkActivityActive(fragment)) {
                        if (TextUtils.isEmpty(result) || result.split(",").length < 2) {
                            fragment.app.popToast(fragment.app, "获取服务器版本失败!!!");
                        } else {
                            fragment.onlineVersion = result.split(",")[0];
                            String updateAccount = result.split(",").length > 2 ? result.split(",")[2] : "";
                            localVersion = H.getVersionName(fragment.app);
                            // An update is offered only when the local version name is known and
                            // compareVersion ranks the server version higher.
                            if (!TextUtils.isEmpty(localVersion) && compareVersion(fragment.onlineVersion, localVersion) > 0) {
                                //当前版本过低则提示升级
                                fragment.mHasHigherVersion = true;
                                v = fragment.getLayoutInflater().inflate(R.layout.item, null);
                                tv = v.findViewById(R.id.i_info);
                                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                                v.setPadding(5, 5, 5, 5);
                                //支持换行符的展示
                                tv.setText(result.split(",")[1].replace(";", "\r\n"));
                                // forceUpdate makes the dialog non-cancellable and sends the
                                // download through DownAPK instead of DownloadManager.
                                final boolean forceUpdate = !TextUtils.isEmpty(updateAccount) && updateAccount.contains("yes") && !fragment.app.getUser_2().isbus();
                                new EditableDialog.Builder().setContentView(v)
                                        .setTitle("发现新版本" + result.split(",")[0] + ",建议立即更新！").setCancellable(!forceUpdate).setCanTouchOutside(!forceUpdate)
                                        .setPositiveButton("更新", (dialog, which) -> {
                                            fragment.downloadAppUnderWifi(forceUpdate);
                                            dialog.dismiss();
                                        }).setNegativeButton("取消", (dialog, which) -> dialog.dismiss()).create(fragment).show();
                            } else {
                                fragment.mHasHigherVersion = false;
                                // arg1 is 1 only for checks started from the panel, so the
                                // automatic check at start stays silent.
                                if (msg.arg1 == 1) {
                                    fragment.app.popToast(fragment.app, "未发现新版本...");
                                }
                            }
                        }
                        // 释放线程
                        if (fragment.mVersionThread != null && fragment.mVersionThread.isAlive()) {
                            if (fragment.mVersionThread.isInterrupted()) {
                                fragment.mVersionThread.interrupt();
                                fragment.mVersionThread = null;
                            }
                        }
                    }
                    break;
                case 1000: // 定时刷新车辆树
                    // Removing pending 1000s first keeps a single loop even if the message was
                    // sent twice; the next run is scheduled 120000 ms ahead even when the network
                    // is down or a task is still running.
                    removeMessages(1000);
                    // 网络可用限制
                    if (H.isNetworkConnected(fragment.app)) {
                        if (fragment.requestCarNodeTask == null || fragment.requestCarNodeTask.getStatus() == AsyncTask.Status.FINISHED) {
                            fragment.requestCarNodeTask = fragment.new RequestCarNodeTask();
                            fragment.requestCarNodeTask.execute();
                        }
                    }
                    sendEmptyMessageDelayed(1000, 2 * 60 * 1000);
                    break;
                case 1001:// 网络状态变化
                    // obj must be a Boolean; the header changes only on a transition relative to
                    // hasheader.
                    boolean isConnected = (Boolean) msg.obj;
                    if (isConnected && fragment.hasheader) {
                        fragment.testAddHeader(isConnected);
                    } else if (!isConnected && !fragment.hasheader) {
                        fragment.testAddHeader(isConnected);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * May be called with a null node from the VEHTOTAL_GET broadcast.
     */
    public interface GpsUpdateListener {
        void onGpsUpdate(CarNode carNode);
    }

    /**
     * Fetches the whole vehicle tree in doInBackground and parses it in onPostExecute, then
     * updates the selected node, geocodes it, notifies the listener and stops the loading dialog.
     */
    public class RequestCarNodeTask extends AsyncTask<String, Integer, String> {
        private byte[] result;

        /**
         * 后台任务开始执行之前的准备工作
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.requestMsg(app.getUser_2(), C.REQUEST_TREE),
                        app.getUser_2().getHttp_address());
            } catch (Exception e) {
                // Any exception becomes FAIL_MSG; on success the raw reply stays in result for
                // onPostExecute.
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String param) {
            super.onPostExecute(param);
            // The login-success flag is cleared first and set again only after a successful parse,
            // so it reflects the latest refresh.
            app.setHasLoginSucceed(false);
            if (C.SUCCESS_MSG.equals(param)) {
                try {
                    byte[] object = BZip2Utils.decompress(result);
                    JSONObject jsonObj = new JSONObject(new String(object));
                    JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                    if (context.getInt(C.RESULT) == C.SUCCESS) { //解析树状结构
                        CarNodeUtil.treeParse(app, context);
                        // Accounts for which isVeh() is true take the first root; others look up
                        // the previously selected id in the new tree, which yields null when the
                        // vehicle is no longer there.
                        if (app.getUser_2().isVeh()) {
                            mLastCarNode = app.getRoots().get(0);
                        } else if (mLastCarNode != null) {
                            mLastCarNode = app.getTreeMap().get(mLastCarNode.getId());
                        }
                        app.setHasLoginSucceed(true);
                    }
                } catch (Exception e) {
                    L.i(C.FAIL_MSG, e.getMessage());
                }
            }
            // Runs even after a failed request, so the fragment is re-notified with the last known
            // node.
            if (mLastCarNode != null) {
                app.setLastCarNode(mLastCarNode);
                getAddressByLatlng(mLastCarNode.getLatLng_abc(), geocodeSearch);
                if (listener != null) {
                    listener.onGpsUpdate(mLastCarNode);
                }
            }
            stopLoading();
        }
    }

    /**
     * JPush callback receiver; only tag failures and alias results get handling beyond the
     * superclass.
     */
    public static class MyJPushMessageReceiver extends JPushMessageReceiver {
        @Override
        public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
            // A non-zero error code from a tag operation asks the user to log in again.
            if (jPushMessage.getErrorCode() != 0) {
                Toast.makeText(context, "初始化失败,请重新登录!", Toast.LENGTH_LONG).show();
            }
            super.onTagOperatorResult(context, jPushMessage);
        }

        @Override
        public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
            super.onCheckTagOperatorResult(context, jPushMessage);
        }

        @Override
        public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
            TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, jPushMessage);
            super.onAliasOperatorResult(context, jPushMessage);
        }

        @Override
        public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
            super.onMobileNumberOperatorResult(context, jPushMessage);
        }
    }

    /**
     * Sends one on/off change for a push type; on any failure the switch is set back to its
     * previous state so it matches the server.
     */
    private class RequestPushedSetup extends AsyncTask<Void, Integer, String> {
        byte[] result;
        String type;
        boolean flag;
        SlipCheckedButton slipCheckedButton;
        String tag;

        public RequestPushedSetup(String info, String id, boolean b, SlipCheckedButton sp) {
            type = id;
            flag = b;
            slipCheckedButton = sp;
            tag = info;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String status;
            try {
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.requestPushSetUp(app.getUser_2(), type, flag ? "1" : "0"),
                        app.getUser_2().getHttp_address());
                status = C.SUCCESS_MSG;
            } catch (IOException e) {
                e.printStackTrace();
                status = C.FAIL_MSG;
            }

            return status;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equals(C.SUCCESS_MSG)) {
                try {
                    // The reply is read as plain JSON without decompression; a JSON error falls
                    // through to the failure path.
                    JSONObject jsonObject = new JSONObject(new String(result));
                    if (jsonObject.getJSONObject(C.CONTENT).getInt(C.RESULT) == C.SUCCESS) {
                        app.popToast(app, flag ? tag + "推送已开启!" : tag + "推送已关闭!");
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            slipCheckedButton.setChecked(!flag);
            app.popToast(app, flag ? tag + "推送开启失败!" : tag + "推送关闭失败!");
        }
    }

    /**
     * Loads all push types and builds one row with a switch per type into ll_push.
     */
    private class RequestPushedQueryAll extends AsyncTask<Void, Integer, String> {
        byte[] result;
        LinearLayout ll_push;

        public RequestPushedQueryAll(LinearLayout ll_push) {
            this.ll_push = ll_push;
        }

        @Override
        protected String doInBackground(Void... params) {
            String status;
            try {
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.requtPushSettings(app.getUser_2()),
                        app.getUser_2().getHttp_address());
                status = C.SUCCESS_MSG;
            } catch (IOException e) {
                e.printStackTrace();
                status = C.FAIL_MSG;
            }

            return status;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equals(C.SUCCESS_MSG)) {
                try {
                    String re = new String(result);
                    // This exact plain-text reply means the platform has the feature disabled, and
                    // it is handled before JSON parsing.
                    if (re.equals("处理错误！")) {
                        app.popToast(app, "当前平台暂未启用该功能!");
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(re);
                    JSONObject content = jsonObject.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        JSONArray jsonArray = content.getJSONArray(C.ITEMS);
                        pushSettingMap = new ArrayMap<>();
                        JSONObject item;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            item = jsonArray.getJSONObject(i);
                            Map<String, String> map1 = new ArrayMap<>();
                            map1.put("flag", item.getString("flag"));
                            map1.put("id", item.getString("id"));
                            pushSettingMap.put(item.getString("name"), map1);
                        }
                        if (pushSettingMap == null || pushSettingMap.size() <= 0) {
                            app.popToast(app, "尚未设置推送状态!");
                            return;
                        } else if (preview_popu == null || !preview_popu.isShowing()) {
                            return;
                        }
                        LinearLayout ll;
                        LinearLayout.LayoutParams lp;
                        TextView textView;
                        LinearLayout.LayoutParams lpTv;
                        SlipCheckedButton slipCheckedButton;
                        LinearLayout.LayoutParams lpScb;
                        for (Map.Entry<String, Map<String, String>> entry : pushSettingMap.entrySet()) {
                            ll = new LinearLayout(mContext);
                            ll.setOrientation(LinearLayout.HORIZONTAL);
                            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                                            getResources().getDisplayMetrics()));
                            lp.gravity = Gravity.CENTER_VERTICAL;
                            ll.setLayoutParams(lp);
                            textView = new TextView(mContext);
                            lpTv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            textView.setTextSize(14);
                            textView.setLayoutParams(lpTv);

                            slipCheckedButton = new SlipCheckedButton(mContext);
                            lpScb = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                                    getResources().getDisplayMetrics()),
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                                            getResources().getDisplayMetrics())
                            );
                            lpScb.leftMargin = 10;
                            slipCheckedButton.setLayoutParams(lpScb);
                            String type = entry.getKey();
                            textView.setText(type + ": ");
                            slipCheckedButton.setTag(type);
                            // A "flag" of "1" means enabled.
                            slipCheckedButton.setChecked(pushSettingMap.get(type).get("flag").equals("1"));
                            SlipCheckedButton checkedButton = slipCheckedButton;
                            slipCheckedButton.setOnChangedListener(type, new SlipCheckedButton.OnChangedListener() {
                                @Override
                                public void onChanged(String tag, boolean checkState) {
                                    // The id is looked up in pushSettingMap at toggle time, so the
                                    // most recently loaded map is used.
                                    new RequestPushedSetup(type, pushSettingMap.get(type).get("id"), checkState, checkedButton).execute();
                                }

                                @Override
                                public void onChanged(int id, boolean checkState) {

                                }
                            });
                            ll.addView(textView);
                            ll.addView(slipCheckedButton);
                            ll_push.addView(ll);
                        }
                    } else {
                        app.popToast(app, "获取推送状态出错!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                app.popToast(app, "获取推送状态失败!");
            }
        }
    }

    /**
     * 消息未读数量通过该接口返回
     */
    public class RequestPushRecordCountTask extends AsyncTask<Integer, Integer, String> {
        byte[] result;
        Map<String, String> parameters;
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeend, timestart;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            timeend = formater.format(new Date());
            Calendar calendar = Calendar.getInstance();
            // The window starts exactly 90 days before the current moment, at the same time of
            // day.
            calendar.add(Calendar.DATE, -90);//调整天数查询范围
            Date date = calendar.getTime();
            timestart = formater.format(date);
            parameters = new ArrayMap<String, String>();
            parameters.put(C.PUSH_PARAMS_START, timestart);
            parameters.put(C.PUSH_PARAMS_END, timeend);
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.pushRecordCount(app.getUser_2(), parameters),
                        app.getUser_2().getHttp_address());
            } catch (Exception e) {
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String param) {
            super.onPostExecute(param);
            if (C.SUCCESS_MSG.equals(param)) {
                try {
                    byte[] object = BZip2Utils.decompress(result);
                    new String(result, "utf-8");
                    JSONObject jsonObj = new JSONObject(new String(object));
                    JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                    if (context.getInt(C.RESULT) == C.SUCCESS) {
                        String count = context.getJSONArray(C.ITEMS).getJSONObject(0)
                                .getString(C.PUSH_RECORDS_COUNT);
                        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                                .putInt(getString(R.string.BADGE_COUNT), Integer.parseInt(count)).apply();
                        if (tv_inform != null) {
                            // Zero hides the badge and clears its text; a non-numeric count throws
                            // inside the try and is only logged.
                            if (Integer.parseInt(count) > 0) {
                                tv_inform.setVisibility(View.VISIBLE);
                                tv_inform.setText(count);
                            } else {
                                tv_inform.setText("");
                                tv_inform.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        L.i(C.LOG_FLAG, "获取未读历史计数失败");
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                }
            } else {
                L.i(C.LOG_FLAG, "获取未读历史计数失败");
            }
        }
    }

    /**
     * Runs the version request off the UI thread and ends by sending message 2, with a null result
     * when the request failed or the status was not 200.
     */
    private class CheckVersionThread extends Thread {
        private boolean isUserAsk, running;
        private Handler mHandler;

        public CheckVersionThread(boolean isUserAsk, MainHandler pMainHandler) {
            this.isUserAsk = isUserAsk;
            mHandler = pMainHandler;
        }

        @Override
        public void run() {
            running = true;
            String result = null;
            try {
                HttpURLConnection connection = HttpRequestUtils.openConnection(C.GET, getResources().getString(R.string.server_url));
                if (connection.getResponseCode() == 200) {
                    InputStream is = connection.getInputStream();
                    result = HttpRequestUtils.getVersion(is);
                }
            } catch (Exception e) {
                L.i(C.LOG_FLAG, "获取APP最新版本号失败！");
            }
            // arg1 carries whether the user asked, which the handler uses to decide on the "no new
            // version" toast.
            mHandler.sendMessage(mHandler.obtainMessage(2, isUserAsk ? 1 : 0, 0, result));
            running = false;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Handles track notifications for the selected vehicle, download completion, location-mode
     * changes and VEHTOTAL_GET re-notifications.
     */
    private class GpsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // 收到轨迹通知时刷新当前车辆信息
                if (mLastCarNode != null && C.COMMAND_NOTIFY.equals(action)) {
                    byte[] datas = intent.getByteArrayExtra(C.DATAS);
                    try {
                        JSONObject response = new JSONObject(new String(datas));
                        JSONArray vehicles = response.getJSONArray(C.CONTENT);
                        for (int i = 0; i < vehicles.length(); i++) {
                            // Each entry is an array: 0 id, 1 and 2 latitude and longitude, 5
                            // speed, 6 angle, 7 time, 8 oil, 11 state code, 12 alarm code; only
                            // the first entry matching the selected id is applied.
                            JSONArray items = vehicles.getJSONArray(i);
                            if (mLastCarNode.getId() == items.getInt(0)) {
                                // Fields set before a parse failure keep their new values; the
                                // failure is passed to L.send2Email and the node is still saved,
                                // geocoded and re-notified.
                                try {
                                    LatLng ll = new LatLng(items.getDouble(1), items.getDouble(2));
                                    mLastCarNode.setLatLng_abc(ll);
                                    mLastCarNode.setSpeed(Float.parseFloat(items.getString(5)));
                                    mLastCarNode.setAngle(items.getInt(6));
                                    mLastCarNode.setTime(items.getString(7));
                                    mLastCarNode.setOil_quantity(Float.parseFloat(items.getString(8)));
                                    mLastCarNode.setState(BeanUtil.getState(items.getInt(11)));
                                    mLastCarNode.setAlarm(BeanUtil.getAlarmFlag(items.getInt(12)));
                                } catch (Exception e) {
                                    L.send2Email(L.get().collectDeviceInfo(mContext) + "\r\n" + e.toString());
                                }
                                app.setLastCarNode(mLastCarNode);
                                getAddressByLatlng(mLastCarNode.getLatLng_abc(), geocodeSearch);
                                // 刷新fragment中的车辆图标
                                if (listener != null) {
                                    listener.onGpsUpdate(mLastCarNode);
                                }
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        L.i(C.LOG_FLAG, e.toString());
                    }
                } else if (action.equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Broadcasts for other downloads are ignored.
                    if (download_id == downloadId) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean haveInstallPermission = getPackageManager().canRequestPackageInstalls();
                            // Without the install grant on O and later, the settings screen opens
                            // with APP_SOURCES_ADMINISTRATORS, and onActivityResult resolves the
                            // file and continues.
                            if (!haveInstallPermission) {
                                //没有权限的话，要跳转授权
                                Uri packageUri = Uri.parse("package:" + getPackageName());
                                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri), C.APP_SOURCES_ADMINISTRATORS);
                                return;
                            }
                        }
                        installAPK(context, H.getRealFilePath(context,
                                downloadManager.getUriForDownloadedFile(download_id)));
                    }
                } else if (action.equals(LocationManager.MODE_CHANGED_ACTION)) {
                    // Keeps the stored mode current so the next GPS prompt picks the right
                    // wording.
                    APP_LOCATION_MODE = H.getLocationMode(context);
                    L.i("定位模式改变为: ", APP_LOCATION_MODE + "");
                } else if (action.equals("VEHTOTAL_GET") ) {
                    if (listener != null) {
                        listener.onGpsUpdate(mLastCarNode);
                    }
                }
            }
        }
    }

    /**
     * In-app download used for forced updates; a blocking horizontal progress dialog follows the
     * bytes read, and the result hands the file to tryInstallAPK.
     */
    class DownAPK extends AsyncTask<String, Integer, String> {
        private ProgressDialog down_dialog;
        private final static String FILE_EXISTS = "文件已存在,且大小一致";
        private Context context;

        DownAPK(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            down_dialog = new ProgressDialog(context);
            down_dialog.setIcon(R.drawable.logo);
            down_dialog.setTitle(appName);
            down_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            down_dialog.setCancelable(false);//不触发back
            down_dialog.setCanceledOnTouchOutside(false);
            if (H.checkActivityActive(mContext)) {
                down_dialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection httpUrlConn = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                URL url = new URL(params[0]);
                httpUrlConn = (HttpURLConnection) url.openConnection();
                httpUrlConn.setDoOutput(false);
                httpUrlConn.setDoInput(true);
                httpUrlConn.setUseCaches(false);
                httpUrlConn.setRequestMethod("GET");
                Log.e("访问URL", params[0]);
                httpUrlConn.connect();
                if (httpUrlConn.getResponseCode() == 200) {
                    long totalLength = httpUrlConn.getContentLength();
                    // A file whose length equals Content-Length is reused instead of downloaded
                    // again; a differing one is deleted first.
                    if (apkFile.exists()) {
                        if (apkFile.length() == totalLength) {
                            return FILE_EXISTS;
                        } else {
                            apkFile.delete();
                        }
                    }
                    try (InputStream inputStream = httpUrlConn.getInputStream();
                         FileOutputStream fos = new FileOutputStream(apkFile)) {
                        int temp;
                        byte[] data = new byte[1024];
                        int curLength = 0;
                        while ((temp = inputStream.read(data)) != -1) {
                            curLength += temp;
                            // Progress is the percentage of bytes read so far. Example: 524288 of
                            // 2097152 bytes gives 25.
                            int progress = (int) (((float) curLength / totalLength) * 100);
                            publishProgress(progress);
                            outputStream.write(data, 0, temp);
                            fos.write(data, 0, temp);
                            fos.flush();
                            outputStream.flush();
                        }
                    }
                    outputStream.close();
                    return C.SUCCESS_MSG;
                } else {
                    return C.FAIL_MSG;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpUrlConn.disconnect();
            }
            // null means an IOException; onPostExecute gives it its own message but deletes the
            // partial file just as for FAIL_MSG.
            return null;
        }

        /**
         * 这里的Intege参数对应AsyncTask中的第二个参数
         * 在doInBackground方法当中，，每次调用publishProgress方法都会触发onProgressUpdate执行
         * onProgressUpdate是在UI线程中执行，所有可以直接操作UI
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            down_dialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            down_dialog.dismiss();
            down_dialog.cancel();
            if (null != s) {
                // Both a finished download and an already complete file set installPath and go on
                // to tryInstallAPK.
                if (s.equals(C.SUCCESS_MSG) || s.equals(FILE_EXISTS)) {
                    installPath = apkFile.getPath();
                    tryInstallAPK();
                } else {
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    app.popToast(context, "下载失败");
                }
            } else {
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                app.popToast(context, "文件下载出错...");
            }
        }
    }

    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to GpsAcceptService.MyBinder, so this connection only works with
            // that service's binder.
            GpsAcceptService.MyBinder mBinder = (GpsAcceptService.MyBinder) binder;
            gpsAcceptService = mBinder.getService();
            gpsAcceptService.setRead(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (gpsAcceptService != null) {
                gpsAcceptService = null;
            }
        }
    }

}
