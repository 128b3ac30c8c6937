/*
 * Shows the driver's current vehicle on an AMap map as one marker, and below it a grid of feature
 * tiles that each open another screen. onAttach takes the App singleton and the host MainActivity.
 * onCreate then registers the fragment as the host's GPS listener. onCreateView binds the views,
 * sets up the map and picks the tile set for the user. Each GPS update stores the node in App,
 * redraws the marker icon and status texts, and centers the camera again. The MapView lifecycle
 * calls are forwarded from the fragment's own callbacks.
 */
package com.cymeto.gps_dispatch.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.Appeal1Activity;
import com.cymeto.gps_dispatch.activity.BusinessConfirmationActivity;
import com.cymeto.gps_dispatch.activity.ComplaintsAndFeedback;
import com.cymeto.gps_dispatch.activity.ForensicsActivity;
import com.cymeto.gps_dispatch.activity.NavigateActivity;
import com.cymeto.gps_dispatch.activity.MainActivity;
import com.cymeto.gps_dispatch.activity.TripActivity;
import com.cymeto.gps_dispatch.activity.OvertimeApplyActivity;
import com.cymeto.gps_dispatch.activity.RealtimeActivity;
import com.cymeto.gps_dispatch.activity.RulesWebActivity;
import com.cymeto.gps_dispatch.activity.Statement2Activity;
import com.cymeto.gps_dispatch.activity.StudyOnlineActivity;
import com.cymeto.gps_dispatch.activity.VerifaceActivity1;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.viewwidget.ReSizeableImageView;

import java.util.Map;

/**
 * Acts as its own map click, marker click, info window and map-loaded listener, so every map
 * callback lands on this instance and shares the marker and vehicle fields below.
 */
public class VehMainFragment extends Fragment implements View.OnClickListener, AMap.OnMapClickListener,
        AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnMapLoadedListener, MainActivity.GpsUpdateListener {
    @BindView(R.id.main_map)
    MapView mapView;
    @BindView(R.id.main_center_vehlast)
    TextView tv_vehlast;
    @BindView(R.id.main_center_vehCode)
    TextView tv_vehCode;
    @BindView(R.id.main_center_vehSpeed)
    TextView tv_vehSpeed;
    @BindView(R.id.main_center_vehStatus)
    TextView tv_vehStatus;
    @BindView(R.id.main_center_time)
    TextView tv_time;
    @BindView(R.id.gridView)
    android.widget.GridView gridView;

    /**
     * Null until initMapView takes it from the bound MapView during onCreateView; initMapView only
     * sets it while it is still null.
     */
    private AMap aMap;
    private SharedPreferences shpref;
    private App app;
    private MainActivity activity;
    /**
     * The one vehicle marker on the map. initCameraCenter replaces it, onMarkerClick may also
     * reassign it, and update reads it to keep an open info window open.
     */
    private Marker currentMarker;

    /**
     * The vehicle being shown, read by initCameraCenter and render. It is set in onCreateView only
     * when App holds exactly one root, and again on every GPS update.
     */
    private CarNode lastCarNode;

    /**
     * Each drawable ID is both the tile image and the action key: onItemClick switches on the
     * value the adapter returns, so an ID with no matching case does nothing when tapped.
     * onCreateView replaces this default array once a vehicle is known.
     */
    private int[] imgIDs = {R.drawable.forensic_upload, R.drawable.appealpunish,
            R.drawable.statement, R.drawable.navigate, R.drawable.photo_attendance, R.drawable.track,
            R.drawable.study_online, R.drawable.business_confirmation,R.drawable.rules,R.drawable.complain_feedback};


    /**
     * Bound by ButterKnife to the "more" button; it asks the host activity to open its vehicle
     * detail dialog.
     */
    @OnClick(R.id.main_center_btmore)
    void doClick(View view) {
        switch (view.getId()) {
            default:
                break;

            case R.id.main_center_btmore:
                activity.popVehsDetailDialoge();
                break;
        }
    }

    @OnItemClick(R.id.gridView)
    void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's boxed drawable ID. For example, position 0 in
        // every tile set is forensic_upload, which opens ForensicsActivity.
        switch ((Integer) parent.getItemAtPosition(position)) {
            case R.drawable.overtimesq:
                startActivity(new Intent(activity, OvertimeApplyActivity.class)
                        .putExtra(getString(R.string.SIMPLE_FLAG), true));
                break;
            case R.drawable.business_confirmation:
                // Business confirmation needs a known location with a non-empty city; otherwise
                // only a toast is shown and nothing is started.
                if (app.getLocation() == null || TextUtils.isEmpty(app.getLocation().getCity())) {
                    app.popToast(activity, "获取经纬度失败...");
                } else {
                    startActivity(new Intent(activity, BusinessConfirmationActivity.class));
                }
                break;
            case R.drawable.appealpunish:
                startActivity(new Intent(activity, Appeal1Activity.class));
                break;
            case R.drawable.complain_feedback:
                startActivity(new Intent(activity, ComplaintsAndFeedback.class));
                break;
            case R.drawable.forensic_upload:
                startActivity(new Intent(activity, ForensicsActivity.class));
                break;

            case R.drawable.maintain:
                startActivity(new Intent(activity, TripActivity.class).putExtra(C.TYPE, "MaintView"));
                break;

            case R.drawable.navigate:
                startActivity(new Intent(activity, NavigateActivity.class));
                break;

            case R.drawable.photo_attendance:
                startActivity(new Intent(activity, VerifaceActivity1.class));
                break;

            case R.drawable.statement:
                // Clears the "business" flag in the package-named preferences before the statement
                // screen opens. These are the same preferences that shpref points to.
                activity.getSharedPreferences(activity.getPackageName(), 0).edit().putBoolean("business", false).apply();
                startActivity(new Intent(activity, Statement2Activity.class));
                break;

            case R.drawable.study_online:
                // Online study needs a driver ID on the logged-in user; without one, a toast is
                // shown and the personal info window opens instead.
                if (TextUtils.isEmpty(app.getUser_2().getDriver_id())) {
                    app.popToast(app, "请确认司机...");
                    activity.popWindowPersonalInfo(true);
                } else {
                    startActivity(new Intent(activity, StudyOnlineActivity.class));
                    // The face-login flag is reset only after the study screen has been launched.
                    shpref.edit().putBoolean("isFaceLogin",false).apply();
                }
                break;
            case R.drawable.track:
                startActivity(new Intent(activity, RealtimeActivity.class));
                break;
            case R.drawable.rules:
                startActivity(new Intent(activity, RulesWebActivity.class));
                break;
            default:
                break;
        }
    }


    /**
     * Returns true when App already holds a non-empty tree map. Otherwise it shows a loading
     * indicator and returns false. A new request task is executed only when none exists or the
     * previous one has finished, so a request still in flight is not started twice.
     */
    private boolean checkTree(Map<Integer, CarNode> treeMap) {
        boolean result = true;
        if (app.getTreeMapAllParams() == null || app.getTreeMapAllParams().size() <= 0) {
            if (activity.getRequestCarNodeTask(false) == null || activity.getRequestCarNodeTask(false).getStatus() == AsyncTask.Status.FINISHED) {
                activity.getRequestCarNodeTask(true).execute(new String[0]);
                activity.startLoading("请求车辆数据...");
            } else {
                activity.startLoading("请求车辆数据...");
            }
            result = false;
        }
        return result;
    }


    /**
     * Standard factory: the bundle becomes the fragment's arguments, so it survives recreation by
     * the fragment manager.
     */
    public static VehMainFragment newInstance(Bundle bundle) {
        VehMainFragment f = new VehMainFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onMapLoaded() {
        // The first centering waits until the map has loaded, so the camera moves act on a ready
        // map.
        initCameraCenter();
    }

    /**
     * Builds a marker for lastCarNode with the car ID as title and the self code as snippet. The
     * old marker is removed and destroyed first, so only one vehicle marker is ever on the map.
     * The camera is then centered on the marker position.
     */
    private void initCameraCenter() {
        MarkerOptions option = new MarkerOptions();
        if (lastCarNode != null) {
            String vehicleCode = lastCarNode.getSelf_code();
            int carID = lastCarNode.getId();
            LatLng latLng = lastCarNode.getLatLng_abc();
            int carstate = lastCarNode.getState();
            int direction = lastCarNode.getAngle();
            float speed = lastCarNode.getSpeed();
            // The anchor 0.15, 0.5 puts the geographic point 15% in from the icon's left edge, at
            // half its height.
            option.position(latLng)
                    .title(carID + "")
                    .anchor(0.15f, 0.5f)
                    .snippet(vehicleCode)
                    .icon(BitmapDescriptorFactory.fromBitmap(drawIcon(vehicleCode, carstate, direction, speed)));
            if (currentMarker != null) {
                currentMarker.remove();
                currentMarker.destroy();
            }

            currentMarker = aMap.addMarker(option);
        }

        // First centers the camera at the current zoom with no bearing or tilt, then sets zoom
        // level 16.
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(option.getPosition(), aMap.getCameraPosition().zoom, 0, 0)));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping empty map closes an open info window on the current marker.
        if (currentMarker != null && currentMarker.isInfoWindowShown()) {
            currentMarker.hideInfoWindow();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Makes the tapped marker current. Returning false leaves the map's default click
        // handling, such as showing the info window, in place.
        currentMarker = marker;
        return false;
    }

    /**
     * getInfoWindow and getInfoContents return the same custom view, so the whole window comes
     * from render.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return render(marker);
    }

    @Override
    public View getInfoContents(Marker marker) {
        return render(marker);
    }

    /**
     * Inflates a new info window each time and fills it from lastCarNode, not from the marker
     * passed in, so it always shows the current vehicle. The history button is hidden. The address
     * shows a placeholder until the host activity has a simple address.
     */
    public View render(Marker marker) {// 自定义View
        View view = activity.getLayoutInflater().inflate(R.layout.location_infowindow, null);
        TextView selfcode = (TextView) view.findViewById(R.id.iwi_tv_selfcode);// 车辆自编号
        TextView num = (TextView) view.findViewById(R.id.iwi_tv_num);// 车牌号
        TextView group = (TextView) view.findViewById(R.id.iwi_tv_group);// 车组
        TextView speed = (TextView) view.findViewById(R.id.iwi_tv_speed);// 速度
        TextView state = (TextView) view.findViewById(R.id.iwi_tv_state);// 状态
        TextView direction = (TextView) view.findViewById(R.id.iwi_tv_direction);// 方向
        TextView station = (TextView) view.findViewById(R.id.iwi_tv_station);// 站点
        TextView oil = (TextView) view.findViewById(R.id.iwi_tv_oil);// 油量
        TextView telphone = (TextView) view.findViewById(R.id.iwi_tv_telphone);// 司机电话
        TextView sim = (TextView) view.findViewById(R.id.iwi_tv_sim);// SIM卡号
        TextView terminal = (TextView) view.findViewById(R.id.iwi_tv_terminal);// 终端
        TextView time = (TextView) view.findViewById(R.id.iwi_tv_time);
        TextView address = (TextView) view.findViewById(R.id.iwi_tv_address);// 地址
        Button track = (Button) view.findViewById(R.id.fiw_bt_history);
        track.setVisibility(View.GONE);
         CarNode carNode = lastCarNode;
        if (carNode != null) {
            selfcode.setText("自编号：" + carNode.getSelf_code());
            num.setText("车牌号：" + carNode.getVehicle_code());
            group.setText("车辆组：" + carNode.getGroup_name());
            speed.setText("速度：" + carNode.getSpeed() + " km/h");
            state.setText("状态：" + BeanUtil.getStateText(carNode.getState()));
            direction.setText("方向：" + BeanUtil.direction(carNode.getAngle()));
            station.setText("经过站点：" + "");
            oil.setText("油量：" + carNode.getOil_quantity() + " L");
            telphone.setText("司机电话：" + carNode.getTelephone());
            sim.setText("SIM卡号：" + carNode.getSim_code());
            terminal.setText("终端：" + carNode.getTerminal_code());
            time.setText("定位时间：" + carNode.getTime());
            address.setText("地址:" + "定位中...");
            if (!TextUtils.isEmpty(activity.getSimpleAddress())) {
                address.setText("当前位置: " + activity.getSimpleAddress() + "附近");
            }
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on activity having been assigned in onAttach, which runs before onCreate; the
        // host keeps this fragment as its GPS update listener.
        activity.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vm, container, false);
        // The preferences file is named after the package, so it is shared with the flag written
        // when the statement tile is tapped.
        shpref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        ButterKnife.bind(this, v);
        // The MapView must receive onCreate before initMapView calls getMap on it.
        mapView.onCreate(savedInstanceState);
        initMapView();
        // A single root vehicle is selected automatically. In any other case lastCarNode keeps its
        // previous value, and if that is null the app is asked to log in again and no grid is
        // built.
        if (app.getRoots() != null && app.getRoots().size() == 1) {
            app.setLastCarNode(app.getRoots().get(0));
            lastCarNode = app.getLastCarNode();
        }
        if (lastCarNode == null) {
            app.reLogin();
        } else {
            tv_vehlast.setText("当前车辆: " + lastCarNode.getSelf_code());
            // The tile set depends on the server name and group. Any server other than the named
            // one gets 9 tiles, with no complaint or overtime tile. On that server the logistics
            // group gets 4 tiles and every other group gets 11.
            if (!app.getUser_2().getServer_name().equals("14平台")) {
                imgIDs = new int[]{R.drawable.forensic_upload, R.drawable.appealpunish,
                        R.drawable.statement, R.drawable.navigate, R.drawable.photo_attendance,
                        R.drawable.track, R.drawable.study_online, R.drawable.business_confirmation, R.drawable.rules};
            } else {
                if (app.getUser_2().getGroupid() == C.GROUP_ID_LOGISTICS) {
                    imgIDs = new int[]{ R.drawable.forensic_upload,R.drawable.navigate,
                            R.drawable.business_confirmation,R.drawable.overtimesq};
                } else {
                    imgIDs = new int[]{R.drawable.forensic_upload, R.drawable.appealpunish,
                            R.drawable.statement, R.drawable.navigate, R.drawable.photo_attendance,
                            R.drawable.track, R.drawable.study_online, R.drawable.business_confirmation,R.drawable.rules,R.drawable.complain_feedback,R.drawable.overtimesq};
                }
            }
            // The adapter reads the imgIDs field on every call, so it always follows the array
            // chosen just above. getItem returns the drawable ID that onItemClick switches on.
            gridView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return imgIDs.length;
                }

                @Override
                public Object getItem(int position) {
                    return imgIDs[position];
                }

                @Override
                public long getItemId(int position) {
                    // All items report ID 0; click handling uses the item value, not this ID.
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A new item view is inflated for each call, with a margin of 3 on every side
                    // and the tile drawable set as the image's background.
                    View view = activity.getLayoutInflater().inflate(R.layout.item_rsiv, null, false);
                    view.setBackgroundColor(ContextCompat.getColor(activity, R.color.main_bg));
                    ReSizeableImageView rsiv = (ReSizeableImageView) view.findViewById(R.id.item_rsiv_rsv);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(3, 3, 3, 3);
                    rsiv.setLayoutParams(lp);
                    // The image is made non-focusable and non-clickable so that taps fall through
                    // to the GridView and reach onItemClick.
                    rsiv.setFocusable(false);
                    rsiv.setClickable(false);
                    rsiv.setBackground(ContextCompat.getDrawable(activity, imgIDs[position]));
                    return view;
                }
            });
            // The center panel and the grid container are made visible only when a vehicle was
            // found.
            v.findViewById(R.id.rl_center).setVisibility(View.VISIBLE);
            v.findViewById(R.id.ll_mc).setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onResume() {
        // The MapView is null-checked here because the view may not have been created or bound
        // yet.
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app = App.get();
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {

    }

    private void initMapView() {
        // Wires the map's listeners only on the first call, then turns on zoom controls and the
        // traffic layer.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMapClickListener(this);
            aMap.setOnMarkerClickListener(this);
            aMap.setInfoWindowAdapter(this);
            aMap.setOnMapLoadedListener(this);
            aMap.getUiSettings().setZoomControlsEnabled(true);//缩放
            aMap.setTrafficEnabled(true);//路况
        }
    }

    /**
     * Renders the car layout offscreen into a bitmap for use as the marker icon. The C.STATE_2
     * state, which update labels offline, uses the "o" icon set. The angle picks one of eight
     * headings: exact 0, 90, 180 or 270 gives a cardinal icon, the open ranges between them give
     * diagonals, and anything else gives the stopped icon. For example, angle 135 at speed 40
     * gives dn, but at speed 0.5 gives p.
     */
    public Bitmap drawIcon(String text, int state, int angle, float speed) {
        View view = activity.getLayoutInflater().inflate(R.layout.cars_cluster_view, null);
        TextView carNumTextView = (TextView) view.findViewById(R.id.my_car_code);
        carNumTextView.setText(text);

        ImageView icon = (ImageView) view.findViewById(R.id.my_car_icon);
        if (state == C.STATE_2) {
            if (angle == 0)//北
                icon.setImageResource(R.drawable.ob);
            else if (angle > 0 && angle < 90)//东北
                icon.setImageResource(R.drawable.odb);
            else if (angle == 90)//东
                icon.setImageResource(R.drawable.od);
            else if (angle > 90 && angle < 180)//东南
                icon.setImageResource(R.drawable.odn);
            else if (angle == 180)//南
                icon.setImageResource(R.drawable.on);
            else if (angle > 180 && angle < 270)//西南
                icon.setImageResource(R.drawable.oxn);
            else if (angle == 270)//西
                icon.setImageResource(R.drawable.ox);
            else if (angle > 270 && angle < 360)//西北
                icon.setImageResource(R.drawable.oxb);
            else//停止
                icon.setImageResource(R.drawable.op);
            // Speed under 1 overrides any heading with the stopped icon.
            if (speed < 1)//停止
                icon.setImageResource(R.drawable.op);
        } else {
            if (angle == 0)//北
                icon.setImageResource(R.drawable.b);
            else if (angle > 0 && angle < 90)//东北
                icon.setImageResource(R.drawable.db);
            else if (angle == 90)//东
                icon.setImageResource(R.drawable.d);
            else if (angle > 90 && angle < 180)//东南
                icon.setImageResource(R.drawable.dn);
            else if (angle == 180)//南
                icon.setImageResource(R.drawable.n);
            else if (angle > 180 && angle < 270)//西南
                icon.setImageResource(R.drawable.xn);
            else if (angle == 270)//西
                icon.setImageResource(R.drawable.x);
            else if (angle > 270 && angle < 360)//西北
                icon.setImageResource(R.drawable.xb);
            else//停止
                icon.setImageResource(R.drawable.p);
            if (speed < 1)//停止
                icon.setImageResource(R.drawable.p);
        }
        // Measuring with UNSPECIFIED gives the layout its natural size. After layout, the drawing
        // cache holds the rendered pixels that become the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    @Override
    public void onGpsUpdate(CarNode carNode) {
        app.setLastCarNode(carNode);
        // The field is re-read from App after storing the node, so both hold the value App keeps.
        lastCarNode = app.getLastCarNode();
        update(carNode);
    }

    private void update(CarNode carNode) {
        // Records whether the info window is open before initCameraCenter replaces the marker.
        boolean infoShown = currentMarker != null && currentMarker.isInfoWindowShown();
        if (currentMarker != null) {
            currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(drawIcon(carNode.getSelf_code(), carNode.getState(), carNode.getAngle(), carNode.getSpeed())));
            // Hiding and showing the window again makes it call render once more, so it shows the
            // new data.
            if (currentMarker.isInfoWindowShown()) {
                currentMarker.hideInfoWindow();
                currentMarker.showInfoWindow();
            }
        }

        // This text view shows the host's simple address, not the vehicle code.
        tv_vehCode.setText(activity.getSimpleAddress());
        tv_vehSpeed.setText(carNode.getSpeed() + "km/h");
        tv_time.setText(carNode.getTime());
        // C.STATE_2 is shown as offline and every other state as online.
        tv_vehStatus.setText(carNode.getState() == C.STATE_2 ? "离线" : "在线");

        initCameraCenter();
        // The marker was replaced above, so an open info window is shown again on the new one.
        if (infoShown && currentMarker != null) {
            currentMarker.showInfoWindow();
        }
    }
}
