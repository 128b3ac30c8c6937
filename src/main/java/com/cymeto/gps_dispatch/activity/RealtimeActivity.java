/*
 * Hosts the monitoring, location and track pages in a pager that cannot be swiped, and switches
 * between them with a radio group. Managers get all three pages; other users get only the track
 * page. The pages are built only once App holds a non-empty vehicle tree, either in onCreate when
 * one is cached or after RequestCarNodeTask fetches and parses it from onResume. The activity
 * binds GpsAcceptService and sets its read flag on while connected and off in onDestroy. It
 * forwards COMMAND_NOTIFY broadcast bytes to the monitoring and location pages. Fragments call the
 * interface methods to jump to another tab with a chosen car, and a picker result replaces the
 * chosen cars shared through App.
 */
package com.cymeto.gps_dispatch.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.LoadingDialog;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.realtimeactivity.LocationFragment;
import com.cymeto.gps_dispatch.activity.fragment.realtimeactivity.RealtimeFragment1;
import com.cymeto.gps_dispatch.activity.fragment.realtimeactivity.TrackFragment;
import com.cymeto.gps_dispatch.adapter.MyFragmentPagerAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.service.GpsAcceptService;
import com.cymeto.gps_dispatch.util.CarNodeUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.viewwidget.MyNoScrollViewpager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 界面结构：监控、定位、轨迹三个页面，由RadioGroup切换
 */
public class RealtimeActivity extends FragmentActivity implements
        RealtimeFragment1.RealtimeToLocationOrTrack, LocationFragment.LocationToTrack {
    /**
     * Shared application state read and written here: the vehicle tree, the chosen cars, the
     * current user, the last car and the device location.
     */
    private App app;
    private RealtimeActivity activity;

    private RadioGroup radioGroup;
    /**
     * Swiping is turned off in initFragments, so pages change only through the radio group
     * listener.
     */
    private MyNoScrollViewpager viewPager;

    /**
     * 监控界面
     */
    private RealtimeFragment1 realtimeFragment;

    /**
     * 定位界面
     */
    private LocationFragment locationFragment;

    /**
     * 轨迹界面
     */
    private TrackFragment trackFragment;

    /**
     * For managers the list order (monitoring, location, track) matches the radio button indexes
     * 0, 1 and 2.
     */
    private List<Fragment> fragmentList;
    private MyFragmentPagerAdapter fragmentAdapter;
    private ImageButton query, tree, back;

    /**
     * Assigned in onServiceConnected and cleared on disconnect or in onDestroy, so it stays null
     * until the binding completes.
     */
    private GpsAcceptService service;
    private ServiceConnection connection;
    /**
     * Kept so that onResume starts a new request only when no earlier one is pending or running.
     */
    private RequestCarNodeTask mRequestCarNodeTask;
    private GpsBroadcastReceiver gpsBroadcastReceiver;

    //声明AMapLocationClient类对象
    public AMapLocationClient mlocationClient;
    //声明定位参数
    public AMapLocationClientOption mLocationOption;

    /**
     * Non-null only between startLoading and stopLoading, which keeps a single loading dialog at a
     * time.
     */
    private LoadingDialog loadingDialog;

    /**
     * Cars shown on the monitoring and location pages. They are replaced by a picker result or
     * rebuilt from fresh tree nodes after a load.
     */
    private ArrayList<CarNode> rtCarNodes;

    /**
     * 在LocationFragment上显示查询到的车
     *
     * @param temp   定位的车
     * @param isHave 传给addCarNodeMarker的标志
     */
    public void searchToLocation(CarNode temp, boolean isHave) {
        // Requires a manager's pages to exist, because locationFragment is only assigned in the
        // manager branch of initFragments.
        locationFragment.addCarNodeMarker(temp, isHave);
    }

    /**
     * RealtimeFragment1到LocationFragment，由车辆信息界面触发
     *
     * @param temp CarNode对象
     */
    @Override
    public void realtimeToLocation(CarNode temp) {
        ((RadioButton) radioGroup.getChildAt(1)).setChecked(true);
        // Checking the radio button first runs the change listener, which moves the pager to page
        // 1 before the marker is added.
        locationFragment.addCarNodeMarker(temp, false);
    }

    /**
     * RealtimeFragment1到TrackFragment，由车辆信息界面触发
     *
     * @param temp CarNode对象
     */
    @Override
    public void realtimeToTrack(CarNode temp) {
        ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
        // The track tab is selected first so the pager is already on the track page when the car's
        // history is set.
        trackFragment.setHistory(temp);
    }


    /**
     * LocationFragment到TrackFragment
     *
     * @param temp CarNode对象
     */
    @Override
    public void toTrack(CarNode temp) {
        ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
        // Same switch as realtimeToTrack, but triggered from the location page.
        trackFragment.setHistory(temp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the tree only when App has none and no task is in flight, so returning to the
        // activity after a failed load retries once.
        if ((app.getTreeMapAllParams() == null || app.getTreeMapAllParams().size() == 0)
                && (mRequestCarNodeTask == null || mRequestCarNodeTask.getStatus() == AsyncTask.Status.FINISHED)) {
            mRequestCarNodeTask = new RequestCarNodeTask();
            mRequestCarNodeTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // The location client exists only if initAmapLocationListener has run.
        if (mlocationClient != null)
            mlocationClient.stopLocation();
        if (service != null) {
            // Turns the service's read flag off before dropping the reference, reversing the
            // setRead(true) done on connect.
            service.setRead(false);
            service = null;
        }
        // Undoes the binding and receiver registration made in initReceiver during onCreate.
        unbindService(connection);
        App.getmLBCM().unregisterReceiver(gpsBroadcastReceiver);
        // Dismisses a loading dialog still showing so it does not outlive the activity.
        stopLoading();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realtime1);
        app = App.get();
        activity = this;
        connection = new MyServiceConnection();
        mLocationOption = new AMapLocationClientOption();
        // Starts from the cars already chosen in the app, which a later tree swaps by id.
        rtCarNodes = app.getChooseCarNodes() != null ? new ArrayList<>(app.getChooseCarNodes()) : new ArrayList<>();
        // initView builds the pages right away only if a tree is cached; otherwise
        // RequestCarNodeTask builds them later.
        initView();

        initReceiver();
    }

    /**
     * Sets up an AMap location client with high-accuracy mode, a 10000 ms interval and address
     * lookup. Successful fixes are stored in App through setLocation, and failures are logged with
     * their code and message.
     */
    private void initAmapLocationListener() {
        mlocationClient = new AMapLocationClient(this);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(10000);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
        mlocationClient.startLocation();
        //设置定位回调监听
        mlocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // A null callback is ignored; an error code of 0 marks a usable fix.
                if (amapLocation != null) {
                    if (amapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        app.setLocation(amapLocation);
                    } else {
                        //记录错误信息，ErrCode是错误码，errInfo是错误信息
                        L.e("AmapError", "定位错误, ErrCode:"
                                + amapLocation.getErrorCode() + ", errInfo:"
                                + amapLocation.getErrorInfo());
                    }
                }
            }
        });
    }

    private void initReceiver() {
        Intent i = new Intent(this, GpsAcceptService.class);
        // BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later,
        // and that callback turns reading on.
        bindService(i, connection, BIND_AUTO_CREATE);
        // This only has an effect if a connection has already set service; otherwise
        // onServiceConnected sets the flag.
        if (service != null) {
            service.setRead(true);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(C.COMMAND_NOTIFY);
        gpsBroadcastReceiver = new GpsBroadcastReceiver();
        // Registered with the manager returned by App.getmLBCM(), and unregistered through the
        // same manager in onDestroy.
        App.getmLBCM().registerReceiver(gpsBroadcastReceiver, intentFilter);
    }

    private void initView() {
        query = (ImageButton) activity.findViewById(R.id.ar_bt_query);
        tree = (ImageButton) activity.findViewById(R.id.ar_bt_vehspick);
        // The vehicle-tree button is shown only to managers.
        if (app.getUser_2().isManager()) {
            tree.setVisibility(View.VISIBLE);
        }
        back = (ImageButton) findViewById(R.id.ar_ib_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.ar_rg_tab);
        viewPager = (MyNoScrollViewpager) findViewById(R.id.ar_viewpager);
        // Builds the pages now only when the tree is already loaded; otherwise the task's
        // onPostExecute builds them.
        if (app.getTreeMapAllParams() != null && app.getTreeMapAllParams().size() > 0) {
            initFragments();
        }
    }

    private void initFragments() {
        // A new list and adapter are created on each call, and onPostExecute calls this after
        // every load that yields a tree.
        fragmentList = new ArrayList<>();
        if (app.getUser_2().isManager()) {
            realtimeFragment = RealtimeFragment1.newInstance();
            locationFragment = LocationFragment.newInstance();
            trackFragment = TrackFragment.newInstance();
            fragmentList.add(realtimeFragment);
            fragmentList.add(locationFragment);
            fragmentList.add(trackFragment);
        } else {
            trackFragment = TrackFragment.newInstance();
            fragmentList.add(trackFragment);
            // Non-managers see only the track tab. The checked-change listener is attached later
            // in this method, so checking tab 2 here does not run it.
            radioGroup.getChildAt(0).setVisibility(View.GONE);
            radioGroup.getChildAt(1).setVisibility(View.GONE);
            ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
            query.setVisibility(View.VISIBLE);
        }
        fragmentAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),
                fragmentList);
        viewPager.setAdapter(fragmentAdapter);
        // Disables swiping, as described for viewPager.
        viewPager.setScanScroll(false);

        // A limit of 2 keeps all three manager pages in memory, so switching tabs does not
        // recreate them or lose their markers and lists.
        viewPager.setOffscreenPageLimit(2);
        // Managers open on the monitoring page (index 0) and other users on index 2, the track
        // tab.
        viewPager.setCurrentItem(app.getUser_2().isManager() ? 0 : 2);

        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Each case sets the query and tree buttons for its tab, stops track
                        // playback when leaving the track tab, then scrolls the pager to the
                        // matching index.
                        switch (checkedId) {
                            case R.id.ar_rb_realtime:
                                if (app.getUser_2().isManager()) {
                                    tree.setVisibility(View.VISIBLE);
                                }
                                query.setVisibility(View.GONE);
                                // trackFragment exists for both roles, so it is called here
                                // without a null check.
                                trackFragment.setPlay(false);
                                ((RadioButton) group.getChildAt(0)).setChecked(true);
                                viewPager.setCurrentItem(0, true);
                                break;
                            case R.id.ar_rb_location:
                                tree.setVisibility(View.GONE);
                                query.setVisibility(View.GONE);
                                trackFragment.setPlay(false);
                                ((RadioButton) group.getChildAt(1)).setChecked(true);
                                viewPager.setCurrentItem(1, true);
                                break;
                            case R.id.ar_rb_track:
                                tree.setVisibility(View.GONE);
                                query.setVisibility(View.VISIBLE);
                                ((RadioButton) group.getChildAt(2)).setChecked(true);
                                viewPager.setCurrentItem(2, true);
                                break;
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the car picker result with C.REQUEST_CODE_DATA is handled. It replaces the chosen
        // cars in App and on the first two pages.
        if (resultCode == RESULT_OK
                && requestCode == C.REQUEST_CODE_DATA) {
            rtCarNodes = data.getParcelableArrayListExtra(C.DATAS);
            app.setChooseCarNodes(rtCarNodes);
            updateFragmentOneAndTwo(rtCarNodes);
            L.i("Real车辆数:" + rtCarNodes.size(), "RequestCode" + requestCode);
        }
    }

    private void startLoading(String message) {
        // While a dialog exists, later calls are ignored and its message is not changed.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.layout.view_tips_loading, message);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            // The dialog is kept even when the activity is inactive and not shown, so stopLoading
            // still clears it.
            if (H.checkActivityActive(this)) {
                loadingDialog.show();
            }
        }
    }

    private void stopLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void updateFragmentOneAndTwo(ArrayList<CarNode> rtCarNodes) {
        // The monitoring and location pages are created together, so checking one covers both.
        // Both are null for non-managers and before the tree loads.
        if (realtimeFragment != null) {
            realtimeFragment.addVehicles(rtCarNodes);
            locationFragment.addCarNodeMarkers(rtCarNodes);
        }
    }

    /**
     * Fetches the vehicle tree off the UI thread, then parses it on the UI thread, builds the
     * pages and swaps the chosen cars for fresh tree nodes.
     */
    private class RequestCarNodeTask extends AsyncTask<String, Integer, String> {
        /**
         * Raw response written by doInBackground and read by onPostExecute.
         */
        private byte[] result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading("请求车辆树...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception from the request is reported as C.FAIL_MSG, and result keeps its
                // earlier value.
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.requestMsg(app.getUser_2(),
                        C.REQUEST_TREE), app.getUser_2().getHttp_address());
            } catch (Exception e) {
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String param) {
            super.onPostExecute(param);
            // The login flag is reset first and set true only when the server's content reports
            // C.SUCCESS and treeParse completes.
            app.setHasLoginSucceed(false);
            if (C.SUCCESS_MSG.equals(param)) {
                try {
                    // The response is BZip2-compressed JSON whose content object carries the
                    // result code. Any parsing error is only logged.
                    byte[] object = BZip2Utils.decompress(result);
                    JSONObject jsonObj = new JSONObject(new String(object));
                    JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                    if (context.getInt(C.RESULT) == C.SUCCESS) {
                        CarNodeUtil.treeParse(app, context);
                        app.setHasLoginSucceed(true);
                    }
                } catch (Exception e) {
                    L.i(C.FAIL_MSG, e.getMessage());
                }
            }
            // The tree is checked whatever the request outcome, so a tree already held by App
            // still builds the pages.
            Map<Integer, CarNode> tree = app.getTreeMapAllParams();
            if (tree != null && tree.size() > 0) {
                initFragments();
                // Runs only when a last car exists. Each chosen car whose id is in the tree is
                // replaced by the tree's node, and the others are kept. For example, [A id 5, B id
                // 9] with only id 5 in the tree becomes [tree node 5, B].
                if (app.getLastCarNode() != null) {
                    if (tree.get(app.getLastCarNode().getId()) != null)
                        app.setLastCarNode(tree.get(app.getLastCarNode().getId()));
                    ArrayList<CarNode> tempList = new ArrayList<>();
                    for (CarNode car : rtCarNodes) {
                        if (tree.get(car.getId()) != null) {
                            tempList.add(rtCarNodes.indexOf(car), tree.get(car.getId()));
                        } else {
                            tempList.add(car);
                        }
                    }
                    rtCarNodes = tempList;
                    app.setChooseCarNodes(rtCarNodes);
                    updateFragmentOneAndTwo(rtCarNodes);
                }
            } else {
                // With no tree the pages stay unbuilt. The task is finished, so the next onResume
                // retries.
                app.popNotify(app, "数据加载失败，请重试！", App.NOTIFY);
            }
            // The dialog is dismissed on both the success and failure paths.
            stopLoading();
        }
    }

    /**
     * 广播接收者
     */
    private class GpsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The byte payload under C.DATAS is passed on unparsed. Each page is null-checked
            // because it does not exist before the tree loads or for non-managers.
            if (C.COMMAND_NOTIFY.equals(intent.getAction())) {
                byte[] datas = intent.getByteArrayExtra(C.DATAS);
                if (realtimeFragment != null) {
                    realtimeFragment.updateVehicleInfo(datas);
                }
                if (locationFragment != null) {
                    locationFragment.updateMarker(datas);
                }
            }
        }

    }

    /**
     * 服务连接
     */
    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // service是GpsAcceptService的实例
            GpsAcceptService.MyBinder mBinder = (GpsAcceptService.MyBinder) binder;
            // The cast holds only for the binder GpsAcceptService returns; reading is switched on
            // as soon as the service is reachable.
            service = mBinder.getService();
            service.setRead(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes onDestroy skip setRead on a disconnected service.
            if (service != null) {
                service = null;
            }
        }
    }
}
