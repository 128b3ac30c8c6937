/*
 * Shows a map on which the user picks a destination station, and a start that is either the
 * current location or another station, then draws a driving route between them. onCreate wires the
 * views, starts periodic location updates and loads the station map, either from the App cache or
 * through RequestStationTask. Loading the stations fills both autocomplete fields, whose picks set
 * startLatLon/endLatLon and the start and end markers, with each marker titled with its station
 * id. The search button either asks RouteSearch for a drive route, answered in
 * onDriveRouteSearched, or runs RequestNAVTask to fetch a prescribed line from the dispatch
 * server. Each path hides the controls and spins the loading image, and the matching result
 * callback restores them.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.AmapTTSController;
import com.amap.DrivingRouteOverlay;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.adapter.BaseFilterAdapter;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.viewwidget.MyAutoCompleteTextView;

import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONObject;

/**
 * 导航activity界面
 */

public class NavigateActivity extends Activity implements View.OnClickListener, RouteSearch.OnRouteSearchListener {

    /**
     * Shared App object that caches the last location and the station map and shows toasts and
     * messages for this screen.
     */
    private App app;
    private NavigateActivity mContext;
    private TextureMapView mapView;

    /**
     * Map of mapView, used for every marker, polyline and camera move; clear() on it removes all
     * drawn items before a new search.
     */
    private AMap aMap;

    // 这个是当前的定位客户端实例
    private AMapLocationClient mlocationClient;
    // 这个是当前的定位客户端的参数对象
    private AMapLocationClientOption mLocationOption;

    private ImageView loading;
    private ImageButton back, search;

    /**
     * Start and end markers double as data holders: their titles carry station ids that
     * RequestNAVTask sends to the server, and their positions are reused when the markers are
     * redrawn.
     */
    private Marker mStartMarker;
    private Marker mEndMarker;
    private TextView route_distance, route_duration;
    private LinearLayout linearLayout;

    private RouteSearch mRouteSearch;

    /**
     * Latest successful location fix; it is seeded from the App cache and replaced by the location
     * listener, and the location tab needs it before it can search.
     */
    private AMapLocation location;

    private MyAutoCompleteTextView start, end;

    /**
     * Route endpoints; station picks set both, and a location-tab search overwrites startLatLon
     * with the current fix.
     */
    private LatLonPoint startLatLon, endLatLon;

    private RelativeLayout et_start, et_end;
    private ImageView clear_start, clear_end;

    private RadioGroup tabs;
    private BaseFilterAdapter adapter;

    /**
     * Stations keyed by the names shown in the autocomplete lists, so a picked name looks up its
     * Station directly.
     */
    private Map<String, Station> allStation;

    /**
     * Set by startLoadingAnimation; cancelLoadingAnimation and RequestStationTask's cleanup need
     * it to be non-null.
     */
    private Animation animation;

    /**
     * Text-to-speech controller initialised in onCreate and destroyed in onDestroy.
     */
    private AmapTTSController amapTTSController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creates the views, the map, the route search and the location client, then loads
        // stations so both autocomplete fields have data.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_navigate);

        app = App.get();
        mContext = this;

        amapTTSController = AmapTTSController.getInstance(getApplicationContext());
        amapTTSController.init();

        linearLayout = (LinearLayout) findViewById(R.id.an_ll_arguments);
        linearLayout.setFocusable(true);
        linearLayout.setFocusableInTouchMode(true);

        back = (ImageButton) findViewById(R.id.an_ib_back);
        back.setOnClickListener(this);
        route_distance = (TextView) findViewById(R.id.route_distance);
        route_duration = (TextView) findViewById(R.id.route_duration);
        start = (MyAutoCompleteTextView) findViewById(R.id.an_et_start);
        // Both fields show their suggestion list at start-up, so stations can be picked without
        // typing.
        start.setmShowAtInit(true);
        end = (MyAutoCompleteTextView) findViewById(R.id.an_et_end);
        end.setmShowAtInit(true);
        // Focus is cleared here and the layout above is made focusable, so neither field grabs
        // focus and opens the keyboard on entry.
        start.clearFocus();
        end.clearFocus();
        loading = (ImageView) findViewById(R.id.an_anim_loading);
        et_start = (RelativeLayout) findViewById(R.id.et_start);
        et_end = (RelativeLayout) findViewById(R.id.et_start);
        clear_start = (ImageView) findViewById(R.id.clear_start);
        clear_start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                start.setText("");
                clear_start.setVisibility(View.GONE);
            }
        });
        // Shows the clear icon only while the start field holds text, so clearing by hand or by
        // the icon keeps the icon state in step.
        start.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The outer field is named explicitly because the watcher's parameter named start
                // hides it.
                if (NavigateActivity.this.start.getText().toString().length() > 0) clear_start.setVisibility(View.VISIBLE);
                else clear_start.setVisibility(View.GONE);
            }
        });
        clear_end = (ImageView) findViewById(R.id.clear_end);
        clear_end.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                end.setText("");
                clear_end.setVisibility(View.GONE);
            }
        });
        // Same clear-icon toggle as for the start field, applied to the end field.
        end.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (NavigateActivity.this.end.getText().toString().length() > 0) clear_end.setVisibility(View.VISIBLE);
                else clear_end.setVisibility(View.GONE);
            }
        });

        tabs = (RadioGroup) findViewById(R.id.an_rg_tab);
        // The location tab hides the start-station row, because the search then uses the current
        // fix; the station tab shows the row again.
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.an_rb_location:
                        et_start.setVisibility(View.GONE);
                        start.clearFocus();
                        end.clearFocus();
                        break;
                    case R.id.an_rb_station:
                        et_start.setVisibility(View.VISIBLE);
                        start.clearFocus();
                        end.clearFocus();
                        break;
                }
            }
        });
        search = (ImageButton) findViewById(R.id.an_bt_search);
        search.setOnClickListener(this);

        mapView = (TextureMapView) findViewById(R.id.map);
        // TextureMapView needs its lifecycle calls forwarded, starting with onCreate here and
        // continued in onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);// 此方法必须调用
        aMap = mapView.getMap();
        aMap.setTrafficEnabled(true);

        // This activity receives the route callbacks; only the drive callback is handled.
        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(this);

        initAMapLocationClient();

        location = app.getLocation();
        // Centers on the cached fix right away so the map is useful before the first new location
        // update arrives.
        if (location != null) setAmapCenter();

        // Stations are fetched only when the App cache is empty; otherwise the cached map is
        // reused with no network call.
        if (app.getStations().size() == 0) new RequestStationTask().execute();
        else {
            allStation = app.getStations();
            // The animation is started first because onPostExecute ends with
            // cancelLoadingAnimation, which needs the animation field set.
            startLoadingAnimation();
            // Calling onPostExecute directly runs the adapter set-up on the UI thread at once,
            // with no background work.
            new RequestStationTask().onPostExecute(C.SUCCESS_MSG);
        }
    }

    /**
     * Adds a marker with hue 210 at the current fix, anchored 15% across and half-way down its
     * icon, then moves the camera there at zoom level 18.
     */
    private void setAmapCenter() {
        MarkerOptions option = new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude())).anchor(0.15f, 0.5f)
                .icon(BitmapDescriptorFactory.defaultMarker(210.0f));
        aMap.addMarker(option);

        // 设置中心点
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(option.getPosition()));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    /** 初始化AMapLocationClient，并且启动 */
    private void initAMapLocationClient() {

        // 初始化client
        mlocationClient = new AMapLocationClient(this);
        // 设置定位参数
        mLocationOption = new AMapLocationClientOption();
        // 设置定位精度 高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置扫描间隔
        mLocationOption.setInterval(30000);
        // 设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        // The options ask for high-accuracy fixes every 30000 ms, that is once every 30 seconds.
        mlocationClient.startLocation();

        mlocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Only fixes with error code 0 are used; they update the field, are shared with
                // App and recenter the map, while failed fixes are only logged.
                if (aMapLocation != null) {
                    // 定位成功回调信息，设置相关消息
                    if (aMapLocation.getErrorCode() == 0) {
                        location = aMapLocation;
                        app.setLocation(location);
                        setAmapCenter();
                    } else {
                        // 显示错误信息，ErrCode是错误码，errInfo是错误信息
                        L.e("AmapError", "定位错误, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:"
                                + aMapLocation.getErrorInfo());
                    }
                }
            }
        });

    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int errorCode) {
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        // Only errorCode 1000 is handled as success; any other code is shown as a raw number in a
        // toast.
        if (errorCode == 1000) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {

                    // Only the first path returned is shown.
                    final DrivePath drivePath = result.getPaths().get(0);
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    // Distance in meters and duration in seconds are turned into kilometers and
                    // hours with two decimals, e.g. 12500 m gives "12.50公里" and 5400 s gives
                    // "约1.50小时".
                    route_distance.setText(decimalFormat.format(drivePath.getDistance() / 1000.0f) + "公里");
                    route_duration.setText("约" + decimalFormat.format(drivePath.getDuration() / 3600.0) + "小时");
                    DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(app, aMap, drivePath,
                            result.getStartPos(), result.getTargetPos(), null);
                    drivingRouteOverlay.setNodeIconVisibility(false);// 设置节点marker是否显示
                    // Removing before adding keeps this overlay from being drawn twice; zoomToSpan
                    // then fits the camera to the route.
                    drivingRouteOverlay.removeFromMap();
                    drivingRouteOverlay.addToMap();
                    drivingRouteOverlay.zoomToSpan();
                    if (mEndMarker != null) mEndMarker.remove();
                    mEndMarker = aMap.addMarker(new MarkerOptions().position(mEndMarker.getPosition()).title(mEndMarker.getTitle()).icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.amap_end)));
                } else app.popToast(app, "没有搜索到相关数据！");

            } else {
                app.popToast(app, "没有搜索到相关数据!!");
            }
        } else {
            app.popToast(app, String.valueOf(errorCode));
        }
        // Runs on every outcome, so the controls come back and the spinner stops even when the
        // search failed.
        linearLayout.setVisibility(View.VISIBLE);
        search.setVisibility(View.VISIBLE);
        cancelLoadingAnimation();
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int errorCode) {

    }

    @Override
    public void onClick(View v) {
        // The search needs an end station first; the start then comes from the current fix or from
        // the chosen start station, depending on the selected tab.
        switch (v.getId()) {
            case R.id.an_ib_back:
                this.finish();
                break;
            case R.id.an_bt_search:
                if (endLatLon == null) {
                    app.popToast(app, "终点未设置");
                    break;
                }
                if (tabs.getCheckedRadioButtonId() == R.id.an_rb_location) {
                    if (location == null) {
                        app.popToast(app, "尚未获取定位，请稍后再试...");
                        break;
                    }
                    // Clears old routes and markers and hides the controls until
                    // onDriveRouteSearched restores them.
                    aMap.clear();
                    search.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.GONE);
                    startLoadingAnimation();

                    // The start point is rebuilt from the latest fix on each search, so the route
                    // always begins where the device is now.
                    startLatLon = new LatLonPoint(location.getLatitude(), location.getLongitude());
                    RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startLatLon, endLatLon);
                    // 驾车模式 19
                    RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 19,
                            null, null, "");
                    mRouteSearch.calculateDriveRouteAsyn(query);
                } else {
                    if (startLatLon == null) {
                        app.popToast(app, "起点未设置");
                        break;
                    }
                    // With a station start, a drop-down under the search button offers two
                    // choices: a route computed by the map service or the prescribed line from the
                    // server.
                    View view = this.getLayoutInflater().inflate(R.layout.activity_login_server, null, false);
                    final PopupWindow search_items = new PopupWindow(view, 360, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    search_items.setFocusable(true);
                    search_items.setOutsideTouchable(true);
                    // A background drawable is set so that touches outside the popup dismiss it.
                    search_items.setBackgroundDrawable(new BitmapDrawable());
                    search_items.showAsDropDown(search, 0, 0);
                    String[] items = { "推荐线路", "规定路线" };
                    ListView listView = (ListView) view.findViewById(R.id.server_item);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item, R.id.i_info, items);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Closes the keyboard and the popup and clears the map before either
                            // kind of route is requested.
                            H.closeInputMethod(mContext, view.getRootView());
                            search_items.dismiss();
                            aMap.clear();
                            search.setVisibility(View.GONE);
                            linearLayout.setVisibility(View.GONE);
                            start.clearFocus();
                            end.clearFocus();
                            switch (position) {
                                // Choice 0 sends the same drive query as the location tab,
                                // answered in onDriveRouteSearched.
                                case 0:
                                    RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startLatLon, endLatLon);
                                    RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo,
                                            19, null, null, "");
                                    mRouteSearch.calculateDriveRouteAsyn(query);
                                    break;
                                // Choice 1 fetches the prescribed line, which RequestNAVTask draws
                                // in its onPostExecute.
                                case 1:
                                    new RequestNAVTask().execute();
                                    break;
                            }

                        }
                    });
                }
                break;

        }
    }

    /**
     * Loads a fresh rotate animation on each call and stores it, so cancelLoadingAnimation stops
     * the most recent one.
     */
    private void startLoadingAnimation() {
        animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    /**
     * Needs startLoadingAnimation to have run before, since animation is not set anywhere else in
     * this class.
     */
    private void cancelLoadingAnimation() {
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        linearLayout.setFocusable(true);
        linearLayout.setFocusableInTouchMode(true);
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location updates before the map and the speech engine are destroyed.
        if (mlocationClient != null) mlocationClient.stopLocation();
        // 在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        if (mapView != null) mapView.onDestroy();
        // 销毁语音引擎
        amapTTSController.destroy();
    }

    /**
     * 请求规定线路信息
     */
    class RequestNAVTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Set in the background and read in onPostExecute only on success.
         */
        PolylineOptions navLine;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoadingAnimation();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // A message is obtained up front so each failure branch can post its text to the App
            // handler.
            Message errorMsg = app.msgHandler.obtainMessage();
            try {
                // The request names the route by the start and end marker titles, which are
                // station ids, e.g. ids 12 and 34 give "12,34".
                String msg = HttpRequestUtils.getNavLine(app.getUser_2(), mStartMarker.getTitle() + ","
                        + mEndMarker.getTitle());
                // The response is BZip2-compressed JSON; its content object must report C.SUCCESS
                // before the line is parsed.
                byte[] result = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                byte[] object = BZip2Utils.decompress(result);
                JSONObject jsonObj = new JSONObject(new String(object));
                JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                if (context.getInt(C.RESULT) == C.SUCCESS) {
                    navLine = BeanUtil.navParse(context);
                    return C.SUCCESS_MSG;
                } else {
                    errorMsg.obj = "请求规定线路失败，响应代码：" + context.getInt(C.RESULT);
                    app.msgHandler.sendMessage(errorMsg);
                    return C.FAIL_MSG;
                }

            } catch (Exception e) {
                errorMsg.obj = "请求规定线路错误" + e.getMessage();
                app.msgHandler.sendMessage(errorMsg);
                return C.FAIL_MSG;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Failure posts a general message on top of the detailed one sent from doInBackground.
            if (!C.SUCCESS_MSG.equals(s)) {
                Message m2 = app.msgHandler.obtainMessage();
                m2.obj = "获取规定线路失败……";
                app.msgHandler.sendMessage(m2);
            } else {
                Polyline polyline = aMap.addPolyline(navLine);
                polyline.setWidth(20);
                polyline.setColor(Color.parseColor("#00FF00"));
                if (mStartMarker != null) mStartMarker.remove();
                mStartMarker = aMap.addMarker(new MarkerOptions().position(mStartMarker.getPosition()).title(mStartMarker.getTitle()).icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.amap_start)));
                if (mEndMarker != null) mEndMarker.remove();
                mEndMarker = aMap.addMarker(new MarkerOptions().position(mEndMarker.getPosition()).title(mEndMarker.getTitle()).icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.amap_end)));
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mStartMarker.getPosition(), 12));
            }
            // Runs on both outcomes to restore the controls and stop the spinner.
            linearLayout.setVisibility(View.VISIBLE);
            search.setVisibility(View.VISIBLE);
            cancelLoadingAnimation();
        }
    }

    /**
     * 请求站点信息
     */
    class RequestStationTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the map and field focus and starts the spinner before the station request
            // goes out.
            aMap.clear();
            start.clearFocus();
            end.clearFocus();
            startLoadingAnimation();
        }

        @Override
        protected String doInBackground(Integer... params) {
            Message errorMsg = app.msgHandler.obtainMessage();
            try {
                String msg = HttpRequestUtils.getAllStation(app.getUser_2());
                byte[] result = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                byte[] object = BZip2Utils.decompress(result);
                JSONObject jsonObj = new JSONObject(new String(object));
                JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                if (context.getInt(C.RESULT) == C.SUCCESS) {
                    // The parsed map is cached in App so later visits skip the request; an empty
                    // result still counts as a failure.
                    allStation = BeanUtil.stationParse(context);

                    app.setStations(allStation);

                    if (allStation.size() > 0) return C.SUCCESS_MSG;
                    else {
                        errorMsg.obj = "站点请求失败！";
                        app.msgHandler.sendMessage(errorMsg);
                        return C.FAIL_MSG;
                    }
                } else {
                    errorMsg.obj = "站点请求失败，响应代码：" + context.getInt(C.RESULT);
                    app.msgHandler.sendMessage(errorMsg);
                    return C.FAIL_MSG;
                }

            } catch (Exception e) {
                errorMsg.obj = "站点请求错误" + e.getMessage();
                app.msgHandler.sendMessage(errorMsg);
                return C.FAIL_MSG;
            } finally {
                // Views may only be changed on the UI thread, so this cleanup is posted to the
                // loading view rather than run here.
                loading.post(new Runnable() {
                    @Override
                    public void run() {
                        animation.cancel();
                        loading.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!C.SUCCESS_MSG.equals(s)) {
                Message m2 = app.msgHandler.obtainMessage();
                m2.obj = "站点请求失败……";
                app.msgHandler.sendMessage(m2);
            } else {
                // 站点名称取自 keySet 的字符串形式，去掉首尾的方括号后按逗号拆分
                String name_str = allStation.keySet().toString();
                // Entries after the first keep a leading space, e.g. "[A, B]" gives "A" and " B",
                // which is why the click handlers trim before looking a name up.
                String[] stations_name = name_str.substring(1, name_str.length() - 1).split(",");
                // One adapter feeds both fields, so start and end offer the same station list.
                adapter = new BaseFilterAdapter(mContext, R.layout.item, stations_name);
                start.setAdapter(adapter);
                start.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        H.closeInputMethod(mContext, view.getRootView());
                        // Turns the picked name back into its Station, uses the station's Off
                        // coordinates as the start and moves the start marker there.
                        String sFlag = adapter.getItem(position).trim();
                        Station target = allStation.get(sFlag);
                        startLatLon = new LatLonPoint(target.getOffLat(), target.getOffLon());
                        if (mStartMarker != null) mStartMarker.remove();
                        mStartMarker = aMap.addMarker(new MarkerOptions()
                                .position(new LatLng(target.getOffLat(), target.getOffLon()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.amap_start))
                                .title("" + target.getId()));
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(target.getOffLat(),
                                target.getOffLon()), 19));
                    }
                });
                end.setAdapter(adapter);
                // The end drop-down is opened at once; any exception from this is only printed, so
                // set-up continues.
                try {
                    end.showDropDown();
                } catch (Exception e) {

                    e.printStackTrace();
                }
                end.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Mirrors the start handler for the destination: it sets endLatLon, which
                        // the search button requires, and replaces the end marker.
                        H.closeInputMethod(mContext, view.getRootView());
                        String sFlag = adapter.getItem(position).trim();
                        Station target = allStation.get(sFlag);
                        endLatLon = new LatLonPoint(target.getOffLat(), target.getOffLon());
                        if (mEndMarker != null) mEndMarker.remove();
                        mEndMarker = aMap.addMarker(new MarkerOptions()
                                .position(new LatLng(target.getOffLat(), target.getOffLon()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.amap_end))
                                .title("" + target.getId()));
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(target.getOffLat(),
                                target.getOffLon()), 19));
                    }
                });
            }
            // Runs on both outcomes, and also on the cached path from onCreate, where it stops the
            // spinner started just before.
            cancelLoadingAnimation();
        }
    }
}
