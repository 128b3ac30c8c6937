/*
 * Shows vehicles as custom markers on an AMap map, refreshes them from pushed position messages,
 * and shows a detail window with a reverse-geocoded address for the chosen vehicle. onCreateView
 * builds the maps and the AMap setup, then draws either the chosen vehicles or the last viewed
 * one. carNodeMap (vehicle data) and markerMap (drawn markers) are both keyed by the vehicle id as
 * a string, and that same string is each marker's title, which is how clicks and info windows find
 * their vehicle. The host Activity must implement LocationToTrack, because onAttach requires it
 * and the track button calls it.
 */
package com.cymeto.gps_dispatch.activity.fragment.realtimeactivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.RealtimeActivity;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.MarkerCluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置标签内容
 */
public class LocationFragment extends Fragment implements
        AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnMapClickListener, AMap.OnCameraChangeListener, AMap.OnMapLoadedListener, LocationSource {

    /**
     * The three maps below are all keyed by the decimal string of the vehicle id, which is also
     * the marker title, so a title can be looked up directly in any of them.
     */
    private static final String TAG = LocationFragment.class.getSimpleName();
    private App application;
    private MapView mapView;// 地图控件
    private AMap aMap;// 地图对象
    private Projection projection;//投影
    private AutoCompleteTextView search;//自动联想
    private Map<String, CarNode> carNodeMap;//车辆结点列表
    /**
     * Read by handleOptions in the camera callbacks; its values are MarkerOptions, not live
     * markers.
     */
    private Map<String, MarkerOptions> inViewMap;//可视范围车辆列表，传入handleOptions用于聚合分析
    private Map<String, MarkerCluster> clustersMap;//聚合分析压缩后的车辆列表
    /**
     * Holds the live Marker for each vehicle id so that a redraw can destroy or remove the old
     * marker before adding its replacement.
     */
    private Map<String, Marker> markerMap;
    /**
     * Null means no camera change is in progress; otherwise it holds the position from the most
     * recent camera callback.
     */
    private CameraPosition currentCamera;
    /**
     * The marker whose info window is open or was last opened; render's track button and
     * onMapClick act on it.
     */
    private Marker currentMarker;//当前车辆
    private boolean isChange;//是否在改变中
    private boolean isFocus;//是否获取到焦点
    private RealtimeActivity activity;//所在父Activity
    private LocationToTrack listener;//车辆跟踪的接口
    /**
     * Set when render starts a reverse geocode and when its callback succeeds, to log how long the
     * lookup took.
     */
    private Date begin, end;
    private String simpleAddress;

    public static LocationFragment newInstance() {
        LocationFragment fragment = new LocationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The maps must exist before init and the marker drawing below, because createMarker and
        // addCarNodeMarker write into them.
        View view = inflater.inflate(R.layout.fragment_location1, container, false);
        application = App.get();
        activity = (RealtimeActivity) getActivity();
        carNodeMap = new HashMap<>();
        inViewMap = new HashMap<>();
        clustersMap = new HashMap<>();
        markerMap = new HashMap<>();
        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs the fragment's lifecycle calls forwarded to it, starting with onCreate
        // here, before getMap is used in init.
        mapView.onCreate(savedInstanceState);
        search = (AutoCompleteTextView) view.findViewById(R.id.fl_at_edit);
        search.setVisibility(View.GONE);
        init();
        // A non-empty choice list shows every chosen vehicle; otherwise only the last viewed
        // vehicle is shown and focused.
        if (application.getChooseCarNodes() != null && application.getChooseCarNodes().size() != 0) {
            addCarNodeMarkers(new ArrayList<>(application.getChooseCarNodes()));
        } else {
            if (application.getLastCarNode() != null) {
                // carNodeMap was created empty a few lines above, so this check is false here and
                // addCarNodeMarker always draws a new marker.
                addCarNodeMarker(application.getLastCarNode(), !(carNodeMap.get(application.getLastCarNode().getId() + "") == null));
            }
        }
        return view;
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // The null guard makes init idempotent, so the second call from activate does not register
        // the listeners again.
        if (aMap == null) {
            aMap = mapView.getMap();
            // The projection is kept for handleOptions, which passes it to each MarkerCluster.
            projection = aMap.getProjection();
            aMap.setOnMapClickListener(this);
            aMap.setOnMarkerClickListener(this);
            aMap.setInfoWindowAdapter(this);
            aMap.setOnMapLoadedListener(this);
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(true);// 是否显示默认的定位按钮
            uiSettings.setCompassEnabled(true);// 是否显示指南针
            uiSettings.setRotateGesturesEnabled(false);//关闭地图旋转手势
            // Enabling the location layer makes AMap call activate, and activate redraws the
            // markers through onMapLoaded.
            aMap.setLocationSource(this);// 设置定位监听
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            aMap.setMyLocationEnabled(true);// 是否可触发定位并显示定位层
        }
    }

    /**
     * 更新车辆的状态
     *
     * @param infos 接收的车辆信息
     */
    public void updateMarker(byte infos[]) {
        // Messages that arrive while the fragment is detached are dropped, because drawIcon needs
        // getActivity for its inflater.
        if (getActivity() != null) {
            try {
                JSONObject obj = new JSONObject(new String(infos));
                // The payload is an array of rows. Index 0 is the vehicle id, 1 and 2 are latitude
                // and longitude, 5 speed, 6 angle, 7 time, 8 oil, 11 state and 12 the alarm code.
                JSONArray array = obj.getJSONArray(C.CONTENT);
                for (int i = 0; i < array.length(); i++) {
                    JSONArray array1 = array.getJSONArray(i);
                    // Rows for ids that are not in carNodeMap are skipped, so only vehicles
                    // already on the map move.
                    CarNode carNode = carNodeMap.get(array1.getString(0));
                    if (carNode != null) {
                        LatLng latLng = new LatLng(array1.getDouble(1), array1.getDouble(2));
                        carNode.setLatLng_abc(latLng);
                        carNode.setSpeed(Float.parseFloat(array1.getString(5)));
                        carNode.setAngle(array1.getInt(6));
                        carNode.setTime(array1.getString(7));
                        carNode.setOil_quantity(Float.parseFloat(array1.getString(8)));
                        carNode.setAlarm(BeanUtil.getAlarmFlag(array1.getInt(12)));
                        // The node is re-put under its own key, which leaves the map unchanged but
                        // keeps the entry in step with the updated object.
                        carNodeMap.put(carNode.getId() + "", carNode);
                        Marker marker;
                        boolean isOpen = false;
                        // If this row is for the focused vehicle, the open state of its info
                        // window is remembered and the window is hidden before the marker is
                        // replaced; currentMarker then points at the new marker so the window can
                        // be reopened on it.
                        if (currentMarker != null && currentMarker.getTitle().equals(carNode.getId() + "")) {
                            isOpen = currentMarker.isInfoWindowShown();
                            currentMarker.hideInfoWindow();
                            // createMarker destroys the marker stored for this id before adding a
                            // new one, so each vehicle keeps a single marker entry.
                            marker = createMarker(new MarkerOptions(), carNode);
                            currentMarker = marker;
                        } else {
                            marker = createMarker(new MarkerOptions(), carNode);
                        }
                        markerMap.put(carNode.getId() + "", marker);
                        marker.setPosition(latLng);
                        // The stored state is compared with the raw code at index 11, and the icon
                        // is redrawn with the mapped state only when they differ.
                        if (carNode.getState() != array1.getInt(11)) {
                            carNode.setState(BeanUtil.getState(array1.getInt(11)));
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(drawIcon(
                                    carNode.getSelf_code(),
                                    carNode.getState(),
                                    carNode.getAngle(),
                                    carNode.getSpeed())));
                        }
                        if (isOpen) {
                            currentMarker.showInfoWindow();
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException anywhere in the message ends the loop, so rows after the bad one
                // are not applied.
                L.e(C.LOG_FLAG, "LocationFragment" + e.getMessage());
            }
        }
    }

    /**
     * 地图加载完之后进行一次处理
     */
    @Override
    public void onMapLoaded() {
        // Redraws every known vehicle and frames the camera on them; it also runs from activate
        // when the location layer turns on.
        if (!carNodeMap.isEmpty()) {
            LatLngBounds.Builder b = LatLngBounds.builder();
            // One MarkerOptions is reused for every vehicle, so after the loop it holds the
            // position of the last vehicle drawn; the single-vehicle branch below relies on this.
            MarkerOptions option = new MarkerOptions();
            Marker tempMarker;
            for (CarNode carNode : carNodeMap.values()) {
                if (carNode != null) {
                    tempMarker = createMarker(option, carNode);
                    markerMap.put(carNode.getId() + "", tempMarker);
                    // Only coordinates where both latitude and longitude are above 1 go into the
                    // bounds, so a vehicle reporting (0, 0) does not pull the frame away.
                    if (carNode.getLatLng_abc().latitude > 1 && carNode.getLatLng_abc().longitude > 1) {
                        b.include(carNode.getLatLng_abc());
                    }
                }
            }
            // With exactly one vehicle the camera centres on it, keeping the current zoom, then
            // sets zoom level 16; with more vehicles it fits all valid positions with a padding of
            // 2.
            if (carNodeMap.size() == 1) {
                aMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(
                                option.getPosition(),
                                aMap.getCameraPosition().zoom,
                                0,
                                0)
                ));
                aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            } else if (b.build() != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 2));
            }

        }
        // For a user who is not a manager, the first root node is always drawn and focused after
        // the framing above, so the camera ends on that vehicle.
        if (!application.getUser_2().isManager()) {
            CarNode node = application.getRoots().get(0);
            addCarNodeMarker(node, false);
        }
    }

    /**
     * Destroys any marker stored for this vehicle, fills the given options with the vehicle's
     * position, id title, code snippet and drawn icon, and adds a new marker. The caller must put
     * the result into markerMap.
     */
    private Marker createMarker(MarkerOptions option, CarNode carNode) {
        if (markerMap.containsKey(carNode.getId() + "")) {
            markerMap.get(carNode.getId() + "").destroy();
        }
        // The anchor (0.15, 0.5) places the marker's point at 15% of the icon width and half its
        // height, not at the bottom centre.
        option.position(carNode.getLatLng_abc()).title(carNode.getId() + "")
                .anchor(0.15f, 0.5f)
                .snippet(carNode.getSelf_code())
                .icon(BitmapDescriptorFactory.fromBitmap(drawIcon(
                        carNode.getSelf_code(),
                        carNode.getState(),
                        carNode.getAngle(),
                        carNode.getSpeed())));
        return aMap.addMarker(option);
    }

    /**
     * 添加车辆，并进入监控模式
     *
     * @param isHave 是否已经绘制过
     */
    public void addCarNodeMarker(CarNode carNode, boolean isHave) {
        // Focuses one vehicle: it redraws the marker when isHave is false, or reuses the stored
        // one, then brings it to the front, opens its info window and moves the camera to it at
        // zoom 16.
        if (getActivity() != null) {
            Marker marker;
            if (!isHave) {
                // The old marker is removed from the map and then destroyed, so a redraw does not
                // leave two markers for one vehicle.
                if (markerMap.containsKey(carNode.getId() + "")) {
                    markerMap.get(carNode.getId() + "").remove();
                    markerMap.get(carNode.getId() + "").destroy();
                }
                marker = aMap.addMarker(new MarkerOptions().position(carNode.getLatLng_abc())
                        .title(carNode.getId() + "")
                        .anchor(0.15f, 0.5f)
                        .snippet(carNode.getSelf_code())
                        .icon(BitmapDescriptorFactory.fromBitmap(drawIcon(
                                carNode.getSelf_code(),
                                carNode.getState(),
                                carNode.getAngle(),
                                carNode.getSpeed()))));
                carNodeMap.put(carNode.getId() + "", carNode);
                markerMap.put(carNode.getId() + "", marker);
            } else {
                // If no marker is stored for this id, currentMarker becomes null and the camera is
                // not moved.
                marker = markerMap.get(carNode.getId() + "");
            }
            currentMarker = marker;
            if (currentMarker != null) {
                currentMarker.setToTop();
                currentMarker.showInfoWindow();
                // Centring happens first and the zoom change second, so the final view is the
                // vehicle at zoom 16 whatever the zoom was before.
                aMap.moveCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));
                aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            }
        }
    }

    /**
     * Replaces the shown set with the given vehicles. It clears the map, redraws each vehicle
     * (using the tree-map copy when there is one), frames the camera, and reopens the info window
     * that was open before if that vehicle is still in the set.
     */
    public void addCarNodeMarkers(ArrayList<CarNode> carNodes) {
        if (getActivity() != null) {
            int count = 0;
            if (carNodeMap != null) {
                carNodeMap.clear();
            }
            for (CarNode carNode : carNodes) {
                if (carNode != null) {
                    carNodeMap.put(carNode.getId() + "", carNode);
                }
            }
            // The open window's title is read before aMap.clear, because clearing removes every
            // marker, including currentMarker.
            boolean isOpen = currentMarker != null && currentMarker.isInfoWindowShown();
            String openTitle = isOpen ? currentMarker.getTitle() : null;
            if (aMap != null) {
                LatLngBounds.Builder b = LatLngBounds.builder();
                aMap.clear();
                MarkerOptions option = new MarkerOptions();
                Map<Integer, CarNode> tree = application.getTreeMap();
                // Calling put inside this loop only replaces values for keys that already exist,
                // which is not a structural change to the HashMap, so iterating its values does
                // not fail.
                for (CarNode carNode : carNodeMap.values()) {
                    if (carNode != null) {
                        if (tree != null && tree.size() > 0) {
                            CarNode tempNode = application.getTreeMap().get(carNode.getId());
                            if (tempNode != null) {
                                carNode = tempNode;
                                carNodeMap.put(carNode.getId() + "", carNode);
                            }
                        }
                        markerMap.put(carNode.getId() + "", createMarker(option, carNode));
                        if (carNode.getLatLng_abc().latitude > 1 && carNode.getLatLng_abc().longitude > 1) {
                            b.include(carNode.getLatLng_abc());
                        } else {
                            // count holds how many vehicles have a latitude or longitude of 1 or
                            // less and so were left out of the bounds.
                            count++;
                        }
                    }
                }

                // The single-vehicle case reads carNodes, not carNodeMap, so it uses the passed-in
                // node and not its tree-map copy.
                if (carNodes.size() == 1) {
                    aMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(
                                    carNodes.get(0).getLatLng_abc(),
                                    aMap.getCameraPosition().zoom,
                                    0,
                                    0)
                    ));
                } else {
                    // With two vehicles of which one lacks a valid position, bounds would hold a
                    // single point; the camera instead centres on any vehicle whose longitude or
                    // latitude is above 1, keeping the current zoom.
                    if (count == 1 && carNodes.size() == 2) {
                        for (CarNode carNode : carNodes) {
                            if (carNode.getLatLng_abc().longitude > 1 || carNode.getLatLng_abc().latitude > 1) {
                                aMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                        new CameraPosition(
                                                carNode.getLatLng_abc(),
                                                aMap.getCameraPosition().zoom,
                                                0,
                                                0)
                                ));
                            }
                        }
                    } else if (b.build() != null) {
                        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 0));
                    }
                }
                if (isOpen) {
                    // The marker is looked up again by title, because the markers were all
                    // recreated above; a vehicle no longer in the set leaves currentMarker null.
                    currentMarker = carNodeMap.containsKey(openTitle) ? markerMap.get(openTitle) : null;
                    if (currentMarker != null) {
                        currentMarker.showInfoWindow();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView lifecycle calls below mirror the fragment's own so the map pauses, saves and
        // releases its state with it.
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
        mapView.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps AMap's default click handling, which opens the marker's info
        // window through getInfoWindow.
        currentMarker = marker;
        isFocus = true;
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Both adapter callbacks return the same full custom view, so AMap draws no default frame
        // around it.
        return render(marker);
    }

    @Override
    public View getInfoContents(Marker marker) {
        return render(marker);
    }

    /**
     * Fills the detail layout from the vehicle whose id is the marker title, starts an
     * asynchronous reverse geocode that writes the address row later, and wires the track button.
     * If the title has no vehicle, the empty layout is returned.
     */
    public View render(final Marker marker) {
        View infoView = getActivity().getLayoutInflater().inflate(R.layout.location_infowindow, null);
        TextView selfcode = (TextView) infoView.findViewById(R.id.iwi_tv_selfcode);
        TextView num = (TextView) infoView.findViewById(R.id.iwi_tv_num);
        TextView group = (TextView) infoView.findViewById(R.id.iwi_tv_group);
        TextView speed = (TextView) infoView.findViewById(R.id.iwi_tv_speed);
        TextView state = (TextView) infoView.findViewById(R.id.iwi_tv_state);
        TextView direction = (TextView) infoView.findViewById(R.id.iwi_tv_direction);
        TextView station = (TextView) infoView.findViewById(R.id.iwi_tv_station);
        TextView oil = (TextView) infoView.findViewById(R.id.iwi_tv_oil);
        TextView telphone = (TextView) infoView.findViewById(R.id.iwi_tv_telphone);
        TextView sim = (TextView) infoView.findViewById(R.id.iwi_tv_sim);
        TextView terminal = (TextView) infoView.findViewById(R.id.iwi_tv_terminal);
        TextView time = (TextView) infoView.findViewById(R.id.iwi_tv_time);
        final TextView address = (TextView) infoView.findViewById(R.id.iwi_tv_address);
        Button track = (Button) infoView.findViewById(R.id.fiw_bt_history);
        final CarNode carNode = carNodeMap.get(marker.getTitle());
        if (carNode != null) {
            selfcode.setText("自编号：" + carNode.getSelf_code());
            num.setText("车牌号：" + carNode.getVehicle_code());
            group.setText("车辆组：" + carNode.getGroup_name());
            speed.setText("速度：" + carNode.getSpeed() + " km/h");
            state.setText("状态：" + BeanUtil.getStateText(carNode.getState()));
            direction.setText("方向：" + BeanUtil.direction(carNode.getAngle()));
            station.setText("经过站点：");
            oil.setText("油量：" + carNode.getOil_quantity() + " L");
            telphone.setText("司机电话：" + carNode.getTelephone());
            sim.setText("SIM卡号：" + carNode.getSim_code());
            terminal.setText("终端：" + carNode.getTerminal_code());
            time.setText("定位时间：" + carNode.getTime());
            // The address fields are shared across calls, so a new render overwrites the result
            // and timing of any lookup still pending.
            simpleAddress = "";
            begin = new Date();

            GeocodeSearch geocoderSearch = new GeocodeSearch(activity);
            geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    // AMap search reports success with code 1000; any other code is treated as a
                    // network failure and only logged.
                    if (rCode == 1000) {
                        if (result != null && result.getRegeocodeAddress() != null
                                && result.getRegeocodeAddress().getFormatAddress() != null) {
                            RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                            String addressName = regeocodeAddress.getFormatAddress();// 格式化后的地址
                            simpleAddress = addressName + "附近";
                            address.setText("地址:" + simpleAddress);
                            end = new Date();
                            // The elapsed time is divided as whole milliseconds, so a lookup
                            // taking 1500 ms is logged as 1 second.
                            L.i("经纬度对应的地址：\n" + simpleAddress, "耗时" + (end.getTime() - begin.getTime()) / 1000);
                        } else {
                            L.i("对不起", "没有查询到相关数据...");
                        }
                    } else {
                        L.i("查询失败", "请检查网络...");
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult result, int rCode) {
                    L.i("经纬度对应的地址：\n" + simpleAddress, "");
                }
            });
            getAddressByLatlng(carNode.getLatLng_abc(), geocoderSearch);
            track.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener comes from onAttach; after handing the vehicle to the host, the
                    // window is hidden and the focus flag cleared.
                    listener.toTrack(carNode);
                    currentMarker.hideInfoWindow();
                    isFocus = false;
                }
            });
        }
        return infoView;
    }

    private void getAddressByLatlng(LatLng latLng, GeocodeSearch geocode) {// 得到地址（根据经纬度）
        // 得到的位置为前面点的周围的地址，而不是准确的那个地址
        LatLonPoint lp = new LatLonPoint(latLng.latitude, latLng.longitude);
        // 位置名称，范围，模式
        RegeocodeQuery query = new RegeocodeQuery(lp, 300, GeocodeSearch.AMAP);
        geocode.getFromLocationAsyn(query);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time when the host does not implement LocationToTrack, and
            // the rethrown exception adds the activity to the message.
            listener = (LocationToTrack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // init does nothing here once aMap is set, so this call only redraws the vehicles and
        // reframes the camera through onMapLoaded.
        init();
        onMapLoaded();
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on empty map closes the open detail window and clears the focus flag.
        if (currentMarker != null && currentMarker.isInfoWindowShown()) {
            currentMarker.hideInfoWindow();
            isFocus = false;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The first callback of a camera move computes clusters from inViewMap; later callbacks in
        // the same move only record the latest position.
        if (currentCamera == null) {
            clustersMap = handleOptions(inViewMap.values());
        }
        currentCamera = cameraPosition;
        isChange = true;

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // When the zoom has changed, every marker is cleared and one marker per cluster is drawn,
        // and currentCamera is reset to null for the next move; a pan at the same zoom only
        // records the position.
        if (currentCamera != null && currentCamera.zoom != cameraPosition.zoom) {
            currentCamera = null;
            aMap.clear();
            clustersMap.clear();
            clustersMap = handleOptions(inViewMap.values());
            for (MarkerCluster mc : clustersMap.values()) {
                aMap.addMarker(mc.getOptions());
            }
        } else {
            currentCamera = cameraPosition;
            isChange = false;
        }
    }

    /**
     * 核心算法，处理车辆聚合，采用分块算法
     *
     * @return 以首个车辆标题为键的聚合列表
     */
    public Map<String, MarkerCluster> handleOptions(Collection<MarkerOptions> handles) {
        // Greedy grouping: each options joins the first existing cluster whose isIn accepts its
        // position, otherwise it starts a new cluster keyed by its own title. The grouping
        // therefore depends on the order of the collection.
        Map<String, MarkerCluster> resultMap = new HashMap<>();
        for (MarkerOptions mp : handles) {
            if (resultMap.size() == 0) {
                // The first cluster is built with 60 as its last argument, and clusters started
                // later with 50.
                resultMap.put(mp.getTitle(),
                        new MarkerCluster(getActivity(), mp, projection, 60));
            } else {
                boolean flag = false;
                for (MarkerCluster cluster : resultMap.values()) {
                    if (cluster.isIn(mp.getPosition())) {
                        cluster.addMarker(mp);
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    resultMap.put(mp.getTitle(),
                            new MarkerCluster(getActivity(), mp, projection, 50));
                }
            }
        }
        return resultMap;
    }

    /**
     * 绘制车标
     *
     * @param text    车牌
     * @param state   状态
     * @param angle   角度
     * @param speed   时速
     * @return 车标
     */
    public Bitmap drawIcon(String text, int state, int angle, float speed) {
        // Builds the marker bitmap by inflating a layout off screen, setting the code text and a
        // direction arrow, then measuring, laying out and capturing the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.cars_cluster_view, null);
        TextView carNumTextView = (TextView) view.findViewById(R.id.my_car_code);
        carNumTextView.setText(text);
        ImageView icon = (ImageView) view.findViewById(R.id.my_car_icon);
        // State C.STATE_2 uses the "o"-prefixed set of icons. Exact 0, 90, 180 and 270 get their
        // own icons and each open range between them another; for example angle 135 picks dn, or
        // odn for state 2. Angles below 0 or at 360 and above fall to the last icon.
        if (state == C.STATE_2) {
            if (angle == 0) icon.setImageResource(R.drawable.ob);
            else if (angle > 0 && angle < 90) icon.setImageResource(R.drawable.odb);
            else if (angle == 90) icon.setImageResource(R.drawable.od);
            else if (angle > 90 && angle < 180) icon.setImageResource(R.drawable.odn);
            else if (angle == 180) icon.setImageResource(R.drawable.on);
            else if (angle > 180 && angle < 270) icon.setImageResource(R.drawable.oxn);
            else if (angle == 270) icon.setImageResource(R.drawable.ox);
            else if (angle > 270 && angle < 360) icon.setImageResource(R.drawable.oxb);
            else icon.setImageResource(R.drawable.op);
            // A speed below 1 replaces the direction icon with that same last icon, whatever the
            // angle.
            if (speed < 1) icon.setImageResource(R.drawable.op);
        } else {
            if (angle == 0) icon.setImageResource(R.drawable.b);
            else if (angle > 0 && angle < 90) icon.setImageResource(R.drawable.db);
            else if (angle == 90) icon.setImageResource(R.drawable.d);
            else if (angle > 90 && angle < 180) icon.setImageResource(R.drawable.dn);
            else if (angle == 180) icon.setImageResource(R.drawable.n);
            else if (angle > 180 && angle < 270) icon.setImageResource(R.drawable.xn);
            else if (angle == 270) icon.setImageResource(R.drawable.x);
            else if (angle > 270 && angle < 360) icon.setImageResource(R.drawable.xb);
            else icon.setImageResource(R.drawable.p);
            if (speed < 1) icon.setImageResource(R.drawable.p);
        }
        // 这里一定要调用这个方法，否则显示的是一个空白图片
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        // Measuring with UNSPECIFIED lets the view take its natural size, and that size is used
        // for layout so the drawing cache has non-zero bounds.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // 开启绘图缓存
        view.buildDrawingCache();
        // The returned bitmap is the view's drawing cache, captured from this newly inflated view
        // on each call.
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * 位置和车辆跟踪的接口
     */
    public interface LocationToTrack {
        /**
         * Called with the vehicle whose info-window track button was pressed.
         */
        void toTrack(CarNode carNode);
    }
}
