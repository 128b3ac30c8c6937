/*
 * Logs into a video server, builds a tree of control units, regions and cameras, picks out the
 * cameras that belong to one vehicle, and plays them in up to eight LiveView tiles. onCreate reads
 * the server and vehicle details from the launching intent. A background task then fetches the
 * line list and logs in with the first line, posting numeric codes to MsgHandler for progress,
 * success and failure. On login, onLoginSuccess either searches the tree cached in App with
 * findCurrent, or builds the tree with requestFirstList, whose recursive requests collect the
 * matching cameras into current as they go. startPlay then sets up one tile per matched camera on
 * the UI thread, and the resulting LiveControls are stopped in onDestroy.
 */
package com;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callback.MsgCallback;
import com.consts.Constants;
import com.data.TempData;
import com.hik.mcrsdk.MCRSDK;
import com.hik.mcrsdk.rtsp.RtspClient;
import com.hikvision.vmsnetsdk.CameraInfo;
import com.hikvision.vmsnetsdk.ControlUnitInfo;
import com.hikvision.vmsnetsdk.LineInfo;
import com.hikvision.vmsnetsdk.RegionInfo;
import com.hikvision.vmsnetsdk.ServInfo;
import com.hikvision.vmsnetsdk.VMSNetSDK;
import com.live.LiveActivity;
import com.live.LiveControl;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.viewwidget.ImmersedStatusBar;
import com.playback.PlayBackActivity;
import com.resource.ResourceControl;
import com.resource.ResourceListActivity;
import com.socks.library.KLog;
import com.util.MultiTask;
import com.util.UIUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements MsgCallback so that callback sources can report numeric message codes through onMsg,
 * which MsgHandler then handles on the main thread.
 */
public class HkCameraActivity extends Activity implements MsgCallback {

    /**
     * Result codes that the background tasks return from doInBackground and that onPostExecute
     * compares against.
     */
    private static final int FAIL = 400;
    private static final int SUCCESS = 200;
    /**
     * root is the whole resource tree, which may be reused from App's cache. current is a made-up
     * node for the vehicle, and its childs list holds the matched camera nodes. Camera i in
     * current.childs is shown in mLiveViews.get(i), and i is passed to that tile as "index".
     */
    private Node root,current;
    /**
     * The launching intent. Its extras supply the server host and port, the credentials and the
     * vehicle codes, and it is also sent as msg.obj with the login result code.
     */
    private Intent loginIntent;
    /**
     * Exactly eight tiles, added in fixed order by initUI. startPlay indexes this list by camera
     * position, which limits playback to eight cameras.
     */
    private List<LiveView> mLiveViews;
    /**
     * Filled only for online cameras whose tile was initialized, so onDestroy stops just those.
     */
    private List<LiveControl> mLiveControls;
    private App app;

    private ProgressDialog loadingDialog;

    private ResourceControl rc;
    private ServInfo servInfo;
    private LineInfo lineInfo;
    private String servAddr;
    /**
     * Created during field initialization, which happens on the main thread, so messages from
     * background threads are handled on the UI thread.
     */
    private MsgHandler handler = new MsgHandler();

    private boolean isFirstResume = true;
    private LinearLayout ll_fialhint;
    private TextView tv_fialhint;
    GridView hk_gridview;
    /**
     * Vehicle name and self code from the veh_code and veh_selfcode extras. They are the only keys
     * used to match camera names to this vehicle, both in findCurrent and in the recursive tree
     * requests.
     */
    String vehName,vehSelfCode,//当前车辆,Self
    deviceId;

    @Override
    public void onMsg(int msgId, Object data) {
        // Can be called from any thread. Wrapping the code and payload in a Message moves the
        // handling onto the handler's thread.
        Message msg = new Message();
        msg.what = msgId;
        msg.obj = data;
        handler.sendMessage(msg);
    }

    /**
     * Dispatches the codes used in this activity: 16 and 20/11 for the line fetch, 12 and 14/15
     * for the login, 13 to close the dialog, and a group of resource-list failure codes.
     */
    @SuppressLint("HandlerLeak")
    private final class MsgHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after the activity is finishing or destroyed, so no toast
            // or dialog is shown on a window that is going away.
            if (HkCameraActivity.this.isDestroyed()||HkCameraActivity.this.isFinishing()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case 11:
                    onGetLineFailed();
                    break;
                case 20:
                    // msg.obj is the List<LineInfo> built by the line-fetch task in onCreate, read
                    // here through an unchecked cast.
                    onGetLineSuccess((List<Object>) msg.obj);
                    break;
                case 16:
                    showGetLineProgress();
                    break;
                case 12:
                    showLoginProgress();
                    break;
                case 13:
                    cancelProgress();
                    break;
                case 14:
                    // msg.obj is loginIntent, which the login task attaches to both the success
                    // and the failure message.
                    Intent in = (Intent) msg.obj;
                    onLoginSuccess(in);
                    break;

                case 15:
                    onLoginFailed();
                    break;

                // Every code in this group gives the same toast, carrying UIUtil's current error
                // description.
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 10:
                    onGetResListFailed();
                    break;
            }
        }
    }

    private void onGetResListFailed() {

        UIUtil.showToast(this,
                getString(R.string.fetch_reslist_failed, UIUtil.getErrorDesc()));
    }

    /**
     * Closes the progress dialog opened for code 16, then shows the failure toast with the error
     * description.
     */
    public void onGetLineFailed() {
        cancelProgress();
        UIUtil.showToast(this,
                getString(R.string.getline_fail_tip, UIUtil.getErrorDesc()));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void onGetLineSuccess(List<Object> lineList) {
        cancelProgress();
        UIUtil.showToast(this, R.string.getline_suc_tip);
        if (lineList != null && lineList.isEmpty()) {

        }
    }

    public void onLoginFailed() {
        cancelProgress();
        UIUtil.showToast(this,
                getString(R.string.login_failed, UIUtil.getErrorDesc()));
    }

    /**
     * Takes one of two paths. If a tree with children is already cached, it searches that tree and
     * plays at once. Otherwise it shows a loading dialog and builds the tree on a background
     * thread.
     */
    public void onLoginSuccess(Intent in) {
        cancelProgress();
        UIUtil.showToast(this, R.string.login_suc_tip);
        // The cached-tree path. findCurrent fills current.childs from root before startPlay reads
        // it.
        if (root!=null&&root.childs.size()>0){
            TempData.getIns().clear();
            findCurrent(root);
            startPlay();
        }else{
            // requestFirstList dismisses this dialog through runOnUiThread when it finishes or
            // fails its top-level request.
            startLoading("获取视频...");
            new MultiTask<Void, Integer, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void[] objects) {
                    requestFirstList();
                    return null;
                }

                @Override
                protected void onPostExecute(Void o) {
                    super.onPostExecute(o);
                }
            }.executeDependSDK();
        }
    }

    private void reqResList(final int pResType, final int pId) {
        rc = new ResourceControl(servAddr);
        rc.setCallback(this);

        new MultiTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                rc.reqResList(params[0], params[1]);
                return null;
            }
        }.executeDependSDK(pResType, pId);
    }

    private void gotoResourceListActivity(Intent in) {
        startActivity(new Intent(this, ResourceListActivity.class)
                .putExtra("video_terminal",
                        in.getStringExtra("video_terminal"))
                .putExtra("video_type",
                        in.getStringExtra("video_type"))
                .putExtra("equip_code",
                        in.getStringExtra("equip_code")));
    }

    private void showGetLineProgress() {
        UIUtil.showProgressDialog(this, R.string.fetchline_process_tip);
    }

    private void showLoginProgress() {
        UIUtil.showProgressDialog(this, R.string.login_process_tip);
    }

    private void cancelProgress() {
        UIUtil.cancelProgressDialog();
    }

    /**
     * Loads the native library and initializes MCRSDK and RtspClient. It runs in onCreate before
     * setContentView, so the libraries are ready before the LiveView tiles are inflated and
     * initialized.
     */
    private void init(){
        System.loadLibrary("SystemTransform");
        MCRSDK.init();
        RtspClient.initLib();
        MCRSDK.setPrint(1, null);
    }

    /**
     * Reads the intent extras, sets up the UI, then starts a background line fetch. When that
     * succeeds, a nested login task runs. Each step posts its progress and result codes to
     * handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app=App.get();
        init();
        setContentView(R.layout.activity_hkcamera);
        loginIntent =getIntent();
        vehName=loginIntent.getStringExtra("veh_code");//当前车辆
        vehSelfCode=loginIntent.getStringExtra("veh_selfcode");
        deviceId=loginIntent.getStringExtra("video_terminal");
        // The vehicle node starts with an empty childs list. Matches are appended to it later,
        // either by findCurrent or by the recursive requests.
        current=new Node();
        current.name=vehName;
        current.id=vehSelfCode;
        // Both lists must exist before initUI, which adds the eight tiles to mLiveViews.
        mLiveViews =new ArrayList<LiveView>();
        mLiveControls =new ArrayList<LiveControl>();
        initUI();

        servInfo=new ServInfo();
        servAddr="http://"+loginIntent.getStringExtra("video_id")
                +":"+loginIntent.getStringExtra("video_port");
        KLog.i("播放地址:"+servAddr+"   账号:"+loginIntent.getStringExtra("video_user"));
        // 获取数据
        if(TextUtils.isEmpty(servAddr)){
        }else {
            current = new Node();
            current.name=vehName;
            current.id=vehSelfCode;
            // This is null or childless on a first visit. requestFirstList then creates root or
            // fills it, and stores it back in App.
            root =app.getCametaRoot();
            // The outer task fetches the line list for servAddr. Its onPostExecute either reports
            // failure with code 11, or posts the list with code 20 and starts the login task.
            new MultiTask<String, String, Integer>(){
                List<LineInfo> lineInfoList;
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    handler.sendEmptyMessage(16);
                    // The list is created on the main thread before doInBackground fills it
                    // through the SDK call.
                    lineInfoList = new ArrayList<LineInfo>();
                }

                @Override
                protected Integer doInBackground(String[] objects) {
                    boolean ret = VMSNetSDK.getInstance().getLineList(
                            objects[0], lineInfoList);

                    return ret ? SUCCESS:FAIL;
                }

                @Override
                protected void onPostExecute(Integer o) {
                    super.onPostExecute(o);
                    // Both an SDK success and a non-empty list are required, because the login
                    // step takes the first line from the list. Anything else posts code 11.
                    if(o==SUCCESS && !lineInfoList.isEmpty()){
                        Message msg = new Message();
                        msg.what = 20;
                        msg.obj = lineInfoList;
                        handler.sendMessage(msg);

                        //登陆
                        lineInfo = lineInfoList.get(0);
                        // Logs in using the lineID of the first line in the list. It posts code 12
                        // first, then 14 or 15 with loginIntent attached.
                        new MultiTask<Void, Void, Integer>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                handler.sendEmptyMessage(12);
                            }

                            @Override
                            protected Integer doInBackground(Void[] objects) {
                                // Runs on the background thread. getMac may fall back to getUUID,
                                // which reads system settings and may read the telephony device
                                // ID.
                                String macAddress = getMac();
                                // The SDK fills servInfo, including the sessionID that every later
                                // tree request needs.
                                boolean ret = VMSNetSDK.getInstance().login(
                                        servAddr,
                                        loginIntent.getStringExtra("video_user"),
                                        loginIntent.getStringExtra("video_psw"),
                                        lineInfo.lineID,// int
                                        macAddress,// mac地址
                                        servInfo);
                                if (servInfo != null) {
                                    KLog.i(Constants.LOG_TAG, "login ret : "
                                            + ret);
                                    KLog.i(Constants.LOG_TAG,
                                            "login response info[sessionID:"
                                                    + servInfo.sessionID
                                                    + ",userID:"
                                                    + servInfo.userID
                                                    + ",magInfo:"
                                                    + servInfo.magInfo
                                                    + ",picServerInfo:"
                                                    + servInfo.picServerInfo
                                                    + ",ptzProxyInfo:"
                                                    + servInfo.ptzProxyInfo
                                                    + ",userCapability:"
                                                    + servInfo.userCapability
                                                    + ",vmsList:"
                                                    + servInfo.vmsList
                                                    + ",vtduInfo:"
                                                    + servInfo.vtduInfo
                                                    + ",webAppList:"
                                                    + servInfo.webAppList + "]");
                                }
                                // Login data is stored only on success. requestFirstList and both
                                // sub-request methods return early when it is missing.
                                if (ret) {
                                    TempData.getIns().setLoginData(servInfo);
                                }

                                return ret ? SUCCESS : FAIL;
                            }

                            @Override
                            protected void onPostExecute(Integer o) {
                                super.onPostExecute(o);
                                // Obtaining the message with handler as its target lets
                                // sendToTarget deliver it. Only msg.what differs between success
                                // and failure.
                                Message msg = Message.obtain(handler);
                                msg.obj = loginIntent;
                                if (SUCCESS == o) {
                                    msg.what = 14;
                                } else {
                                    msg.what = 15;
                                }
                                msg.sendToTarget();
                            }
                        }.executeDependSDK();
                    }else {
                        handler.sendEmptyMessage(11);
                    }
                }
            }.executeDependSDK(servAddr);
        }
    }

    /**
     * 从数据找当前车辆摄像头
     * @param root
     */
    private void findCurrent(Node root) {
        // Depth-first search. If the node itself is a camera whose name starts with vehName, it is
        // taken and its subtree is skipped. Otherwise each child is checked: a camera starting
        // with vehName, or any node whose name starts with vehSelfCode, is added to current
        // without descending into it, and every other child is searched recursively. Each match
        // overwrites TempData's camera info, so the last match wins. For example, with vehName
        // "A12", a camera named "A12_1" matches.
        if(root.type==TYPE.CAMERA&&root.name.startsWith(vehName)){
            current.childs.add(root);
            CameraInfo cameraInfo = new CameraInfo();
            cameraInfo.cameraID = root.id;
            cameraInfo.deviceID = root.deviceId;
            TempData.getIns().setCameraInfo(cameraInfo);
            KLog.i("找到当前车载摄像头:"+root.name);
        }else {
            for (int i=0;i<root.childs.size();i++){
                Node child = root.childs.get(i);
                // 由名称或者车辆自编号定位当前车辆摄像头
                if((child.type==TYPE.CAMERA&&child.name.startsWith(vehName))
                        ||child.name.startsWith(vehSelfCode)){
                    current.childs.add(child);
                    CameraInfo cameraInfo = new CameraInfo();
                    cameraInfo.cameraID = child.id;
                    cameraInfo.deviceID = child.deviceId;
                    TempData.getIns().setCameraInfo(cameraInfo);
                    KLog.i("找到当前车载摄像头1:"+child.name);
                }else {
                    findCurrent(child);
                }
            }
        }
    }

    /**
     * 初始化数据
     */
    private void initData(Intent intent) {
        servInfo=new ServInfo();
    }

    /**
     * 初始化UI
     */
    private void initUI(){
        // Same effect as the back key in onKeyDown: the activity finishes with RESULT_OK.
        findViewById(R.id.ah_ib_back).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });

        ((TextView)findViewById(R.id.tv_title))
                .setText(!TextUtils.isEmpty(vehName)?vehName:!TextUtils.isEmpty(vehSelfCode)?vehSelfCode:"车载监控");
        ll_fialhint=(LinearLayout)findViewById(R.id.ll_failhint);
        tv_fialhint=(TextView)findViewById(R.id.tv_failhint);
        hk_gridview=(GridView)findViewById(R.id.hk_gridview);
        // The grid stays hidden. Cameras are shown only in the eight fixed LiveView tiles below.
        hk_gridview.setVisibility(View.GONE);

        // The order tiles are added in defines the index mapping: lv_11 is index 0 and lv_42 is
        // index 7.
        LiveView liveview11=(LiveView)findViewById(R.id.lv_11);
        mLiveViews.add(liveview11);
        LiveView liveview12=(LiveView)findViewById(R.id.lv_12);
        mLiveViews.add(liveview12);
        LiveView liveview21=(LiveView)findViewById(R.id.lv_21);
        mLiveViews.add(liveview21);
        LiveView liveview22=(LiveView)findViewById(R.id.lv_22);
        mLiveViews.add(liveview22);
        LiveView liveview31=(LiveView)findViewById(R.id.lv_31);
        mLiveViews.add(liveview31);
        LiveView liveview32=(LiveView)findViewById(R.id.lv_32);
        mLiveViews.add(liveview32);
        LiveView liveview41=(LiveView)findViewById(R.id.lv_41);
        mLiveViews.add(liveview41);
        LiveView liveview42=(LiveView)findViewById(R.id.lv_42);
        mLiveViews.add(liveview42);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status bar colour is reapplied on every resume, not just on the first one.
        ImmersedStatusBar.setImmersedStatusBarColor(this,ActivityCompat.getColor(this,R.color.colorTitleYellow));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops each control collected by startPlay and skips null entries. This is what releases
        // the streams when the screen closes.
        int size = mLiveControls.size();
        for (int i=0;i<size;i++){
            LiveControl liveControl = mLiveControls.get(i);
            if(liveControl!=null){
                liveControl.stop();
            }
        }
    }

    /**
     * 获取mac地址
     */
    protected String getMac() {
        // Uses the MAC address from the current Wi-Fi connection info. If there is no info or the
        // address is null, it falls back to getUUID.
        WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String macStr = null;
        if (info != null) {
            macStr = info.getMacAddress();
        }
        if (macStr == null) {
            macStr = getUUID();
        }

        return macStr;
    }

    /**
     * Locks on the class so concurrent callers run the lookup one at a time. It returns a
     * name-based UUID of ANDROID_ID, which is the same on every call for the same ID. If
     * ANDROID_ID is null or equals the hard-coded value, it uses the telephony device ID instead,
     * but only when READ_PHONE_STATE is granted.
     */
    public String getUUID() {
        synchronized (HkCameraActivity.class) {
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            try {
                // The comparison with the fixed literal is made before hashing, so that one ID
                // value is routed to the telephony fallback.
                if (androidId != null
                        && !"9774d56d682e549c".equals(androidId)) {
                    return UUID.nameUUIDFromBytes(androidId.getBytes("utf8"))
                            .toString();
                } else {
                    // Without this runtime permission, the telephony branch is skipped and an
                    // empty string is returned.
                    int checkSelfPermission = ActivityCompat
                            .checkSelfPermission(
                                    this, Manifest.permission.READ_PHONE_STATE);
                    if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
                        final String deviceId
                                = ((TelephonyManager) getApplicationContext()
                                .getSystemService(Context.TELEPHONY_SERVICE))
                                .getDeviceId();
                        if (deviceId != null) {
                            return UUID.nameUUIDFromBytes(
                                    deviceId.getBytes("utf-8")).toString();
                        } else {
                            // A random UUID differs on every call, unlike the name-based ones
                            // above.
                            return UUID.randomUUID().toString();
                        }
                    }
                    return "";
                }
            } catch (UnsupportedEncodingException e) {
                // Java platforms must support UTF-8, so this is reached only if the charset lookup
                // itself fails.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs on a background thread. It fetches the top-level control units (ID 0, one page of up to
     * 10000 entries) and adds a node for each under root. Each node is expanded synchronously
     * through requestSubResFromCtrlUnit, so the whole tree is fetched before this returns. It then
     * plays the matched cameras or shows a notice.
     */
    private void requestFirstList() {
        ServInfo loginData = TempData.getIns().getLoginData();
        if (loginData == null) {
            KLog.i(Constants.LOG_TAG, "requestFirstList loginData:"
                    + loginData);
            return;
        }

        String sessionID = loginData.sessionID;

        /**控制单元编号，顶级信息编号0*/
        int controlUnitID = 0;
        /**分页信息*每页记录数*/
        int numPerPage = 10000;
        /**分页信息*当前页码*/
        int curPage = 1;

        List<ControlUnitInfo> ctrlUnitList = new ArrayList<ControlUnitInfo>();
        // Fills ctrlUnitList in place and returns false on failure, with details available through
        // errDesc.
        boolean ret = VMSNetSDK.getInstance().getControlUnitList(
                servAddr, sessionID, controlUnitID, numPerPage, curPage,
                ctrlUnitList);
        KLog.i(Constants.LOG_TAG, "getControlUnitList ret:" + ret);
        if (ctrlUnitList != null && !ctrlUnitList.isEmpty()) {
            for (ControlUnitInfo info : ctrlUnitList) {
                KLog.i(Constants.LOG_TAG, "name:" + info.name
                        + ",controlUnitID:" + info.controlUnitID
                        + ",parentID:" + info.parentID);
            }
        }
        KLog.i(Constants.LOG_TAG, "allData size is " + ctrlUnitList.size());
        // On failure, the dialog is dismissed and the tree is left unchanged.
        if (!ret) {
            KLog.e(Constants.LOG_TAG,
                    "Invoke VMSNetSDK.getControlUnitList failed:"
                            + errDesc());
            runOnUiThread(()->stopLoading());
            return;
        }
        // root only reaches here when it is null or childless, because onLoginSuccess takes the
        // cached path otherwise. The units added below therefore make up the whole tree.
        if (root == null) {
            root = new Node();
            root.type = TYPE.ControlUnit;
        }

        for (ControlUnitInfo info : ctrlUnitList) {
            KLog.a(Constants.LOG_TAG, "控制中心:" + info.name);
            Node child = new Node();
            child.id = "" + info.controlUnitID;
            child.type = TYPE.ControlUnit;
            child.name = info.name;
            root.childs.add(child);
            child.parent = root;
            // Recursion happens on this same background thread, one blocking network request after
            // another.
            requestSubResFromCtrlUnit(child);
        }

        //找到当前车载摄像头
        runOnUiThread(()->stopLoading());
        // current.childs was filled during the recursive requests by name matching, not by
        // findCurrent.
        if (current!=null&&current.childs.size()>0){
            // Caching the tree lets a later login take findCurrent's path and skip the network
            // walk.
            app.setCametaRoot(root);
            startPlay();
        }else {
            runOnUiThread(()->app.popNotify("未发现摄像头设备!!"));
        }
    }

    /**
     * Runs entirely on the UI thread. One bundle carries "server" and is reused for each tile,
     * with "index" rewritten before each init. An online camera gets the live background, is
     * initialized, and its control is kept. An offline camera gets the offline background and a
     * notice.
     */
    private void startPlay() {
        runOnUiThread(()->{
            KLog.e(Constants.LOG_TAG,"开始播放:"+current.childs.size());
            if (current.childs.size()==0){
                App.get().popNotify(app,"未发现摄像头!",App.NOTIFY);
                return;
            }
            /**初始化播放画面*/
            Bundle b=new Bundle();
            b.putString("server",servAddr);

            int count = current.childs.size();
            // With fewer than eight cameras, the first count tiles are used and the rest are
            // hidden. For example, with 3 cameras, tiles 0 to 2 are set up and tiles 3 to 7 are
            // set to GONE.
            if (count<8){
                for (int i=0;i<count;i++){
                    b.putInt("index",i);
                    LiveView liveView = mLiveViews.get(i);
                    if(current.childs.get(i).isOnline){
                        liveView.setBackgroundResource(R.drawable.camera2);
                        liveView.init(b);
                        mLiveControls.add(liveView.getmLiveControl());
                    }else {
                        liveView.setBackgroundResource(R.drawable.camera2_offline);
                        App.get().popNotify(app,"摄像头设备离线!",App.NOTIFY);
                    }
                    // A single camera gets a square tile: with a decor width of 1080, the tile is
                    // 1070 by 1070 and the scroll view is 1080 by 1070. The loop then ends, as it
                    // would anyway.
                    if (i==0&&count==1){
                        int w = getWindow().getDecorView().getWidth();
                        liveView.setLayoutParams(new LinearLayout.LayoutParams(w - 10, w - 10));
                        ScrollView scrollView = (ScrollView) findViewById(R.id.scv_cameras);
                        scrollView.setLayoutParams(new LinearLayout.LayoutParams(w, w - 10));
                        break;
                    }
                }
                // Hides the tiles that have no camera, so empty slots take no space.
                for (int i=count;i<8;i++){
                    LiveView liveView = mLiveViews.get(i);
                    liveView.setVisibility(View.GONE);
                }

            }else {
                // With eight or more cameras, all eight tiles are used. For example, with 10
                // cameras, indexes 0 to 7 are shown, and at i equal to 8 the method logs and
                // returns, ignoring cameras 8 and 9.
                for (int i=0;i<current.childs.size();i++){
                    if (i>7){
                        KLog.e("摄像头个超过8个!");
                        return;
                    }
                    b.putInt("index",i);
                    LiveView liveView = mLiveViews.get(i);
                    if(current.childs.get(i).isOnline){
                        liveView.setBackgroundResource(R.drawable.camera2);
                        liveView.init(b);
                        mLiveControls.add(liveView.getmLiveControl());
                    }else {
                        liveView.setBackgroundResource(R.drawable.camera2_offline);
                        App.get().popNotify(app,"摄像头设备离线!",App.NOTIFY);
                    }
                }
            }
        });
    }

    /**
     * Expands one control-unit node with three SDK queries: child units, regions and cameras. A
     * failed query is only logged, and the method goes on with whatever that list holds. Children
     * are added in that order: units recurse here, regions go through requestSubResFromRegion, and
     * cameras become leaves. A camera joins current when the part of its name before the first
     * "_通道" is contained in vehName or vehSelfCode.
     */
    private void requestSubResFromCtrlUnit(Node ctrUnitNode) {
        boolean responseFlag = false;

        ServInfo loginData = TempData.getIns().getLoginData();
        if (loginData == null) {
            KLog.i(Constants.LOG_TAG,
                    "requestSubResFromCtrlUnit loginData:" + loginData);
            return;
        }
        String sessionID = loginData.sessionID;

        // Unit node IDs are written from integer controlUnitIDs, so parsing them back succeeds for
        // nodes built here and in requestFirstList.
        int controlUnitID = Integer.parseInt(ctrUnitNode.id);
        /**分页信息*每页记录数*/
        int numPerPage = 10000;
        /**分页信息*当前页码*/
        int curPage = 1;

        List<ControlUnitInfo> ctrlUnitList = new ArrayList<ControlUnitInfo>();
        // All three queries ask for page 1 with up to 10000 entries, so a unit's children come
        // from a single request per type.
        boolean ret = VMSNetSDK.getInstance().getControlUnitList(servAddr,
                sessionID, controlUnitID, numPerPage, curPage, ctrlUnitList);
        KLog.i(Constants.LOG_TAG, "getControlUnitList ret:" + ret);
        responseFlag |= ret;
        if (!ret) {
            KLog.e(Constants.LOG_TAG,
                    "Invoke VMSNetSDK.getControlUnitList failed:"
                            + errDesc());
        }

        List<RegionInfo> regionList = new ArrayList<RegionInfo>();
        ret = VMSNetSDK.getInstance().getRegionListFromCtrlUnit(servAddr,
                sessionID, controlUnitID, numPerPage, curPage, regionList);
        KLog.i(Constants.LOG_TAG, "getRegionListFromCtrlUnit ret:" + ret);
        responseFlag |= ret;
        if (!ret) {
            KLog.e(Constants.LOG_TAG,
                    "Invoke VMSNetSDK.getRegionListFromCtrlUnit failed:"
                            + errDesc());
        }

        List<CameraInfo> cameraList = new ArrayList<CameraInfo>();
        ret = VMSNetSDK.getInstance().getCameraListFromCtrlUnit(servAddr,
                sessionID, controlUnitID, numPerPage, curPage, cameraList);
        KLog.i(Constants.LOG_TAG, "getCameraListFromCtrlUnit ret:" + ret);
        if (!ret) {
            KLog.e(Constants.LOG_TAG,
                    "Invoke VMSNetSDK.getCameraListFromCtrlUnit failed:"
                            + errDesc());
        }

        List<Object> allData = new ArrayList<Object>();
        allData.addAll(ctrlUnitList);
        allData.addAll(regionList);
        allData.addAll(cameraList);
        KLog.i(Constants.LOG_TAG, "allData size is " + allData.size());

        // Child units are expanded depth-first before the regions and cameras of this unit are
        // added.
        for (ControlUnitInfo info : ctrlUnitList) {
            Node child = new Node();
            child.id = "" + info.controlUnitID;
            child.type = TYPE.ControlUnit;
            child.name = info.name;
            KLog.a(Constants.LOG_TAG, ctrUnitNode.name + "--监控控制中心1:" + child.toString());
            ctrUnitNode.childs.add(child);
            child.parent = ctrUnitNode;
            requestSubResFromCtrlUnit(child);
        }

        // Regions are expanded with the region-specific queries, since their IDs are region IDs
        // rather than unit IDs.
        for (RegionInfo info : regionList) {
            Node child = new Node();
            child.id = "" + info.regionID;
            child.type = TYPE.Region;
            child.name = info.name;
            KLog.a(Constants.LOG_TAG, ctrUnitNode.name + "--监控RegionInfo1:" + child.toString());
            ctrUnitNode.childs.add(child);
            child.parent = ctrUnitNode;
            requestSubResFromRegion(child);
        }

        // Camera nodes keep their online flag and device ID, which startPlay and findCurrent read
        // later.
        for (CameraInfo info : cameraList) {
            Node child = new Node();
            child.id = info.cameraID;
            child.type = TYPE.CAMERA;
            child.name = info.name;
            child.isOnline = info.isOnline;
            child.deviceId = info.deviceID;
            KLog.a(Constants.LOG_TAG, ctrUnitNode.name + "--监控摄像头1:" + child.toString());
            ctrUnitNode.childs.add(child);
            child.parent = ctrUnitNode;
            // For example, "A12_通道1" gives "A12", which matches when vehName is "A12" or contains
            // it. A name without the suffix is compared whole.
            if(vehName.contains(info.name.split("_通道")[0])
                    || vehSelfCode.contains(info.name.split("_通道")[0])){
                current.childs.add(child);
                // Every match overwrites TempData's camera info, so the last matched camera is the
                // one stored.
                TempData.getIns().setCameraInfo(info);
            }
        }
    }

    /**
     * Same pattern as requestSubResFromCtrlUnit, but for a region: it fetches sub-regions, which
     * recurse here, and cameras, which become leaves and are matched by the same name rule. No
     * control units are requested under a region.
     */
    private void requestSubResFromRegion(Node regionInfo) {
        boolean responseFlag = false;

        ServInfo loginData = TempData.getIns().getLoginData();
        if (loginData == null) {
            KLog.i(Constants.LOG_TAG, "getRegionListFromRegion loginData : "
                    + loginData);
            return;
        }

        /**分页信息*每页记录数*/
        int numPerPage = 10000;
        /**分页信息*当前页码*/
        int curPage = 1;

        List<RegionInfo> regionList = new ArrayList<RegionInfo>();
        // The region node's ID was written from an integer regionID, so it parses back to an int.
        boolean ret = VMSNetSDK.getInstance().getRegionListFromRegion(servAddr,
                loginData.sessionID, Integer.parseInt(regionInfo.id),
                numPerPage, curPage, regionList);
        KLog.i(Constants.LOG_TAG, "getRegionListFromRegion ret : " + ret);
        responseFlag |= ret;
        if (!ret) {
            KLog.e(Constants.LOG_TAG,
                    "Invoke VMSNetSDK.getRegionListFromRegion failed:"
                            + errDesc());
        }

        List<CameraInfo> cameraList = new ArrayList<CameraInfo>();
        ret = VMSNetSDK.getInstance().getCameraListFromRegion(servAddr,
                loginData.sessionID, Integer.parseInt(regionInfo.id),
                numPerPage, curPage, cameraList);
        KLog.i(Constants.LOG_TAG, "getCameraListFromRegion ret : " + ret);
        if (!ret) {
            KLog.e(Constants.LOG_TAG,
                    "Invoke VMSNetSDK.getCameraListFromRegion failed:"
                            + errDesc());
        }

        List<Object> allData = new ArrayList<Object>();
        allData.addAll(regionList);
        allData.addAll(cameraList);

        // Sub-regions are expanded depth-first before this region's cameras are added.
        for (RegionInfo info : regionList) {
            Node child = new Node();
            child.id = ""+info.regionID;
            child.type = TYPE.Region;
            child.name = info.name;
            KLog.a(Constants.LOG_TAG, regionInfo.name + "--监控RegionInfo:" + child.toString());
            regionInfo.childs.add(child);
            child.parent = regionInfo;
            requestSubResFromRegion(child);
        }

        // These cameras are matched against vehName and vehSelfCode exactly as in
        // requestSubResFromCtrlUnit.
        for (CameraInfo info : cameraList) {
            Node child = new Node();
            child.id = info.cameraID;
            child.type = TYPE.CAMERA;
            child.name = info.name;
            child.isOnline = info.isOnline;
            child.deviceId = info.deviceID;
            KLog.a(Constants.LOG_TAG, regionInfo.name + "--监控摄像头2:" + child.toString());
            regionInfo.childs.add(child);
            child.parent = regionInfo;
            if(vehName.contains(info.name.split("_通道")[0])
                    || vehSelfCode.contains(info.name.split("_通道")[0])){
                current.childs.add(child);
                TempData.getIns().setCameraInfo(info);
            }
        }
    }


    /**
     * Creates a dialog only when none exists, so repeated calls do not stack dialogs. The dialog
     * cannot be cancelled by the user; it closes only through stopLoading.
     */
    private void startLoading(String msg){
        if (loadingDialog==null){
            loadingDialog = new ProgressDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

            // The dialog is shown only while this activity is on top and alive. It is still
            // stored, so a later stopLoading can dismiss it safely.
            if (checkActivityActive(this)) {
                loadingDialog.show();
            }
        }
    }

    /**
     * Nulling the field after dismissing it lets the next startLoading create a fresh dialog.
     * Callers on background threads reach this through runOnUiThread.
     */
    private void stopLoading(){
        if (loadingDialog!=null){
            loadingDialog.dismiss();
            loadingDialog=null;
        }
    }

    /**
     * Activity 检测状态异常
     * @param context
     * @return
     */
    public static boolean checkActivityActive(Context context) {
        // The context must be an Activity because of the casts. The result is true only if it is
        // the top activity of this package and is not finishing, not destroyed, and still has a
        // window.
        return getActivityStatus(context, context.getPackageName())
                && !((Activity) context).isFinishing()
                && !((Activity) context).isDestroyed()
                && ((Activity) context).getWindow() != null;
    }

    /**
     * 获取当前包名最上层的Activity
     * @param context
     * @param pageName
     * @return
     */
    public static boolean getActivityStatus(Context context,String pageName){
        // Looks at the first of up to 20 running tasks. Its top activity must be in the given
        // package, and its short class name must contain the context's simple class name: for
        // example, ".HkCameraActivity" contains "HkCameraActivity".
        android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(20);
        return list.get(0).topActivity.getPackageName().equals(pageName)
                && list.get(0).topActivity.getShortClassName().contains(context.getClass().getSimpleName());
    }

    private void gotoLiveOrPlayBack(final CameraInfo info) {
        String[] datas = new String[]{"预览", "回放"};
        Dialog mDialog = new AlertDialog.Builder(this)
                .setSingleChoiceItems(datas, 0, (dialog, which) -> {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            gotoLive(info);
                            break;
                        case 1:
                            gotoPlayback(info);
                            break;
                        default:
                            break;
                    }
                })
                .create();
        mDialog.show();
    }

    private void gotoNextLevelListFromRegion(RegionInfo info) {
        Intent it = new Intent(this, ResourceListActivity.class);
        it.putExtra("region_id", info.regionID);
        startActivity(it);
    }

    protected void gotoPlayback(CameraInfo info) {
        if (info == null) {
            KLog.e(Constants.LOG_TAG, "gotoPlayback():: fail");
            return;
        }
        Intent it = new Intent(this, PlayBackActivity.class);
        it.putExtra("camera_id", info.cameraID);
        it.putExtra("device_id", info.deviceID);
        startActivity(it);
    }

    protected void gotoLive(CameraInfo info) {
        if (info == null) {
            KLog.e(Constants.LOG_TAG, "gotoLive():: fail");
            return;
        }
        Intent it = new Intent(this, LiveActivity.class);
        it.putExtra("camera_id", info.cameraID);
        TempData.getIns().setCameraInfo(info);
        startActivity(it);
    }

    /**
     * Each use reads this right after the failing SDK call, so the description and code belong to
     * that call.
     */
    private String errDesc() {
        return "errorDesc:" + VMSNetSDK.getInstance().getLastErrorDesc() + ",errorCode:" + VMSNetSDK.getInstance().getLastErrorCode();
    }

    /**
     * The back key press finishes the activity with RESULT_OK and consumes the event, matching the
     * title bar's back button. All other keys get the default handling.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
            setResult(RESULT_OK);
            finish();
            result = true;

        }else{
            result = super.onKeyDown(keyCode,event);
        }
        return result;
    }
}
