/*
 * Shows a list of vehicles with realtime status and keeps it in step with the host activity's map.
 * Two lists are shared by every method: showList holds the full set of vehicles and
 * filteredShowList holds the subset that the adapter actually draws, which the radio filter
 * rebuilds from showList. Managers get a search box, a tree picker and the filter bar, while other
 * users see the app's root nodes with those controls hidden. updateVehicleInfo patches matching
 * nodes in place from a JSON push, and row buttons lead to the host listener or to a detail dialog
 * filled by async reverse geocoding.
 */
package com.cymeto.gps_dispatch.activity.fragment.realtimeactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.HkCameraActivity;
import com.amap.api.maps.model.LatLng;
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
import com.cymeto.gps_dispatch.activity.VehicleTreeActivity;
import com.cymeto.gps_dispatch.adapter.VehicleFilterAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时信息显示界面Fragment
 */
public class RealtimeFragment1 extends Fragment implements View.OnClickListener, ListView.OnItemLongClickListener {
    /**
     * Tags that ItemFieldClicked switches on to tell which control in a row was tapped; they only
     * need to differ from each other.
     */
    private static final int ITEM_FIELD_MORE = 10001;
    private static final int ITEM_FIELD_LOC = 10002;
    private static final int ITEM_FIELD_HIS = 10003;
    private ImageView loading;
    /**
     * Created anew by each startLoadingAnimation; cancelLoadingAnimation dereferences it, so a
     * cancel must come after at least one start.
     */
    private Animation animation;
    private AutoCompleteTextView search;
    private ImageButton tree;
    private RadioGroup rgFilter;
    /**
     * Shared between popVehDetails, which resets it to empty for each dialog, and the geocode
     * callback that later fills it.
     */
    private String simpleAddress;
    private App app;
    /**
     * Cast in onCreate, so the host must be a RealtimeActivity or a ClassCastException is thrown
     * there.
     */
    private RealtimeActivity activity;
    /**
     * Set in onAttach from the host activity; ItemFieldClicked checks it for null before each use.
     */
    private RealtimeToLocationOrTrack listener;

    /**
     * Full vehicle set that the filter buttons select from; for non-managers it may be the app's
     * own roots list by reference.
     */
    private List<CarNode> showList;
    /**
     * What the list shows and what every adapter method and row position indexes into.
     */
    private List<CarNode> filteredShowList;
    private ListView listView;

    /**
     * Only created in initAdminView, so it is null for non-manager users.
     */
    private VehicleFilterAdapter filterAdapter;

    private RealtimeListAdapter adapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RealtimeFragment1.
     */
    public static RealtimeFragment1 newInstance() {
        RealtimeFragment1 fragment = new RealtimeFragment1();

        return fragment;
    }

    public RealtimeFragment1() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both lists are created here, before onCreateView, so the addVehicles call made during
        // view creation has lists to fill.
        app = App.get();
        activity = (RealtimeActivity) getActivity();

        showList = Collections.synchronizedList(new ArrayList<CarNode>());
        filteredShowList = Collections.synchronizedList(new ArrayList<CarNode>());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_realtime1, container, false);

        loading = (ImageView) view.findViewById(R.id.fr_anim_loading);
        search = (AutoCompleteTextView) view.findViewById(R.id.fr_at_edit);
        // Looked up in the activity's layout rather than the fragment's, so the activity must
        // already have inflated its content view.
        tree = (ImageButton) activity.findViewById(R.id.ar_bt_vehspick);
        rgFilter = (RadioGroup) view.findViewById(R.id.fr_rg_filter);

        if (app.getUser_2().isManager()) {
            initAdminView(view);
        } else
            initVehView(view);


        H.initClearBtnAndTextWatcher(search, (ImageView) view.findViewById(R.id.clear_realtime));

        // A username or password of "0" counts as no video setup, and only a notice is shown;
        // otherwise every video field of the node is passed to the camera screen.
        adapter = new RealtimeListAdapter(new CameraListener() {

            @Override
            public void onCameraClick(CarNode node) {
                L.i("点击节点","Id:"+node.getId()+",自编号:"+node.getSelf_code());
                if ("0".equals(node.getVideo_username())|| "0".equals(node.getVideo_password())){
                    app.popNotify("未配置视频参数!");
                }else {
                    startActivity(new Intent(activity, HkCameraActivity.class)
                            .putExtra("video_id",node.getVideo_ip())
                            .putExtra("video_port",node.getVideo_port())
                            .putExtra("video_user",node.getVideo_username())
                            .putExtra("video_psw",node.getVideo_password())
                            .putExtra("video_terminal",node.getVideo_terminal())
                            .putExtra("video_type",node.getVideo_type())
                            .putExtra("veh_code", node.getVehicle_code())
                            .putExtra("veh_selfcode", node.getSelf_code())
                    );
                }
            }
        });
        listView = (ListView) view.findViewById(R.id.fr_lv_data);
        listView.setAdapter(adapter);
        // The fragment's onItemLongClick opens the same detail dialog as the row's "more" control.
        listView.setOnItemLongClickListener(this);


        /*已有选中的车辆时直接显示*/
        if (app.getChooseCarNodes() != null && app.getChooseCarNodes().size() != 0) {
            addVehicles(app.getChooseCarNodes());
            adapter.notifyDataSetChanged();
        } else {
            if (app.getTreeMapAllParams() != null && app.getTreeMapAllParams().size() > 0) {
				/*选出车辆节点，最多遍历500项*/
                List<CarNode> cars = new ArrayList<>();
                // The counter rises for every entry, vehicle or not, and the break only fires once
                // it exceeds 500, so at most 501 entries are scanned; e.g. after the 501st entry
                // the count is 501 and the loop stops.
                int size = 0;
                for (Map.Entry<Integer, CarNode> entry : app.getTreeMapAllParams().entrySet()) {
                    CarNode car = entry.getValue();

                    // Only nodes whose id, written as text, starts with C.CAR_FLAG are kept as
                    // vehicles.
                    if(String.valueOf(car.getId()).startsWith((C.CAR_FLAG))){
                        cars.add(car);
                    }
                    size++;
                    if (size > 500) {
                        break;
                    }
                }
                // An empty result makes addVehicles return early, so nothing is shown in that
                // case.
                addVehicles(cars);
            }
            H.closeInputMethod(activity, view.getRootView());
        }

        return view;
    }

    /**
     * Non-manager layout: no picker, search or filters. When roots exist, both list fields point
     * at the same app-owned list, so a change made through one is seen through the other and by
     * the app.
     */
    private void initVehView(View v) {
        tree.setVisibility(View.GONE);
        search.setVisibility(View.GONE);
        if (app.getRoots() != null && app.getRoots().size() > 0) {
            showList = app.getRoots();
            filteredShowList = app.getRoots();
        }
        v.findViewById(R.id.fr_ll_filter).setVisibility(View.GONE);
    }

    /**
     * Manager layout: wires the tree button to onClick, the search suggestions to the vehicle tree
     * map, and the filter radio group to rebuild filteredShowList.
     */
    private void initAdminView(View view) {
        tree.setOnClickListener(this);

        filterAdapter = new VehicleFilterAdapter(activity, R.layout.item, app.getTreeMap());
        search.setAdapter(filterAdapter);
        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The picked node is stored as the app's last car, and the search box shows the
                // plate, with the self code in brackets only when it differs.
                CarNode tag = filterAdapter.getItem(position);
                app.setLastCarNode(tag);

                search.setText(tag.getVehicle_code().equals(tag.getSelf_code()) ?
                        tag.getVehicle_code() : tag.getVehicle_code() + "(" + tag.getSelf_code() + ")");
				/*列表中是否包含该车辆，有显示，没有添加*/
                setShowlistSelection(tag);
                H.closeInputMethod(activity, view.getRootView());
            }
        });

        view.findViewById(R.id.fr_ll_filter).setVisibility(View.VISIBLE);
        rgFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // With no vehicles there is nothing to filter, and filteredShowList is left
                // untouched.
                if (showList.size() == 0) {
                    return;
                }

				/*-1为清除选择，此时不清空过滤列表*/
                if (checkedId != -1) {
                    filteredShowList.clear();
                }
                switch (checkedId) {
                    // Each case rebuilds from showList. Speed 2 is the cut-off: a node at speed
                    // 1.5 in STATE_1 lands in stopped and online but not in driving.
                    case R.id.fr_rb_driving:
                        for (CarNode node : showList) {
                            if (node.getSpeed() > 2 && node.getState() == C.STATE_1)
                                filteredShowList.add(node);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.fr_rb_stoped:
                        for (CarNode node : showList) {
                            if (node.getSpeed() <= 2)
                                filteredShowList.add(node);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.fr_rb_offline:
                        for (CarNode node : showList) {
                            if (node.getState() != C.STATE_1)
                                filteredShowList.add(node);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.fr_rb_online:
                        for (CarNode node : showList) {
                            if (node.getState() == C.STATE_1)
                                filteredShowList.add(node);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Appends the node to showList, then checks online or offline by its state, which makes the
     * filter listener rebuild filteredShowList with it. It also moves the search cursor to the end
     * of the text and hides the keyboard; a null node changes nothing.
     */
    private void checkHasLastCar(CarNode tag, View view) {
        if (tag != null) {
            showList.add(tag);

            if (tag.getState() == C.STATE_1)
                rgFilter.check(R.id.fr_rb_online);
            else
                rgFilter.check(R.id.fr_rb_offline);

            search.setSelection(search.getText().length());
            H.closeInputMethod(activity, view.getRootView());
        }
    }

    /**
     * @param itemField 点击的那个项目（管理员）
     * @param position  该项在列表中的位置
     */
    private void ItemFieldClicked(int itemField, int position) {
        // The position is an index into filteredShowList, the list the adapter draws, and location
        // or track requests go to the host only when a listener is attached.
        switch (itemField) {
            case ITEM_FIELD_MORE:
                popVehDetails(position);
                break;
            case ITEM_FIELD_LOC:
                if (listener != null) {
                    listener.realtimeToLocation(filteredShowList.get(position));
                }
                break;
            case ITEM_FIELD_HIS:
                if (listener != null)
                    listener.realtimeToTrack(filteredShowList.get(position));
                break;
        }
    }

    /**
     * 设置某条数据为选中状态
     * 本质上只是将该项置于首位
     *
     * @param tag 要选中的车辆
     */
    private void setShowlistSelection(CarNode tag) {
        // Starts at -1 and is raised before each comparison, so it holds the index of the node
        // being compared.
        int targetPos = -1;
        boolean isHave = false;

		/*先判断filteredShowList中是否含有该元素，如果有则将该项置顶*/
        for (CarNode exist : filteredShowList) {
            targetPos++;
            if (tag.getId() == exist.getId()) {
                isHave = true;

                // Removing inside the for-each is only safe because the loop breaks right after;
                // the list is never iterated again after the change.
                filteredShowList.remove(targetPos);
                // The picked object, not the list's existing one, is placed at the front.
                filteredShowList.add(0, tag);

                /*移动地图*/
                activity.searchToLocation(tag, true);

                break;
            }
        }

		/*如果filteredShowList中没有该元素，再判断showList中是否有，没有的话两个列表都添加*/
        if (!isHave) {
            // The second argument to searchToLocation is true when the vehicle was already in the
            // visible list and false here.
            activity.searchToLocation(tag, false);

            boolean has = false;
            for (CarNode temp : showList) {
                if (tag.getId() == temp.getId()) {
                    has = true;
                }
            }
            // Added to the front of both lists only when its id is absent from showList, so no
            // duplicate is created.
            if (!has) {
                showList.add(0, tag);
                filteredShowList.add(0, tag);
            }

            // RadioGroup fires its listener only on a change, so clearing first makes the
            // following check rebuild filteredShowList even if the same button was already on. The
            // rebuild keeps showList order, so a vehicle already in showList stays at its old
            // place.
            rgFilter.clearCheck();
            if (tag.getState() == C.STATE_1)
                rgFilter.check(R.id.fr_rb_online);
            else
                rgFilter.check(R.id.fr_rb_offline);
        }
    }

    /**
     * 跳转至指定item
     *
     * @param pTag 要跳转到的车辆
     */
    private void jump2Selection(CarNode pTag) {
        // Index of the node under comparison in filteredShowList, raised before each id test.
        int flg = -1;

        for (CarNode exist : filteredShowList) {
            flg++;
            if (pTag.getId() == exist.getId()) {
                listView.setSelection(flg);

                int firstVisibilityPos = listView.getFirstVisiblePosition();
                int lastVisibilityPos = listView.getLastVisiblePosition();
                // The span of visible rows. With visible rows 10 to 17 and the target at 12, the
                // span is 7 and targetPos is 5, so row 5 becomes the first visible row and the
                // target appears lower in the window.
                int visibleItemsCount = lastVisibilityPos - firstVisibilityPos;
                int targetPos = flg - visibleItemsCount;

                // targetPos does not change in the loop, so it either selects targetPos once when
                // it is positive or ends with no change. A negative span skips the loop, which
                // leaves the plain selection made above.
                while (visibleItemsCount >= 0) {
                    if (targetPos > 0) {
                        listView.setSelection(targetPos);
                        break;
                    }
                    visibleItemsCount--;
                }

                break;
            }
        }
    }

    private void startLoadingAnimation() {
        // Loaded again on every start, so each cancel acts on the most recent animation.
        animation = AnimationUtils.loadAnimation(activity,
                R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    private void cancelLoadingAnimation() {
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    /**
     * @param carNodes 选中的车辆需要显示的数据
     */
    public void addVehicles(List<CarNode> carNodes) {
        // Returns when detached. An empty list also returns, leaving the current rows in place
        // rather than clearing them.
        if (getActivity() == null){
            return;
        }

        if (carNodes.size() == 0){
            return;
        }

        // Both lists take the same node objects, so a node updated through one list is updated in
        // the other as well.
        showList.clear();
        showList.addAll(carNodes);

        filteredShowList.clear();
        filteredShowList.addAll(carNodes);

        // Leaves no filter button checked; the -1 callback this fires does not clear
        // filteredShowList, so every new vehicle stays visible.
        rgFilter.clearCheck();

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * 更新车辆信息
     *
     * @param pInfos 字节数组，Json数据
     */
    public void updateVehicleInfo(byte[] pInfos) {
        if (getActivity() == null)
            return;

        startLoadingAnimation();
        try {
            // The bytes are decoded with the platform default charset. Each row under C.CONTENT is
            // an array: id at 0, coordinates at 1 and 2, speed text at 5, angle at 6, time at 7,
            // oil text at 8, state code at 11 and alarm code at 12.
            JSONObject jo = new JSONObject(new String(pInfos));
            JSONArray jsa = jo.getJSONArray(C.CONTENT);
            List<CarNode> ls = new ArrayList<>();
            for (int i = 0; i < jsa.length(); i++) {
                JSONArray jsaT = jsa.getJSONArray(i);

                CarNode carNode = null;

                // Only filteredShowList is searched, so vehicles hidden by the current filter are
                // not updated by this push. Each row scans the list linearly.
                Iterator<CarNode> it = filteredShowList.iterator();
                while (it.hasNext()) {
                    CarNode next = it.next();
                    if (next.getId() == jsaT.getInt(0)) {
                        carNode = next;
                        break;
                    }
                }

                if (carNode == null)
                    continue;
                else {
                    LatLng latlng = new LatLng(jsaT.getDouble(1),
                            jsaT.getDouble(2));
                    // Nodes are changed in place; the adapter notification below is what redraws
                    // them.
                    carNode.setLatLng_abc(latlng);
                    carNode.setSpeed(Float.parseFloat(jsaT.getString(5)));
                    carNode.setAngle(jsaT.getInt(6));
                    carNode.setTime(jsaT.getString(7));
                    carNode.setOil_quantity(Float.parseFloat(jsaT.getString(8)));
                    // The raw codes are turned into the node's state and alarm values by BeanUtil.
                    carNode.setState(BeanUtil.getState(jsaT.getInt(11)));
                    carNode.setAlarm(BeanUtil.getAlarmFlag(jsaT.getInt(12)));
                }
            }

            if (adapter != null)
                adapter.notifyDataSetChanged();

            cancelLoadingAnimation();
        } catch (JSONException e) {
            L.i(C.FAIL_MSG, "RealtimeFragment" + e.getMessage());
            cancelLoadingAnimation();
        }

    }

    @Override
    public void onClick(View v) {
        // Start and cancel run in the same synchronous call, so the spinner shows only while this
        // handler runs.
        startLoadingAnimation();

        switch (v.getId()) {
            case R.id.ar_bt_vehspick:
                if (app.getUser_2().isManager()) {
                    Intent intent = new Intent(activity,
                            VehicleTreeActivity.class);
                    // Started through the activity, so the chosen vehicles come back in the
                    // activity's onActivityResult under C.REQUEST_CODE_DATA rather than in this
                    // fragment.
                    activity.startActivityForResult(intent,
                            C.REQUEST_CODE_DATA);
                } else {
                    // Users without picker rights get a text message posted to the app's message
                    // handler.
                    Message msg = app.msgHandler.obtainMessage();
                    msg.obj = "您当前账号没有选择车辆权限！";
                    app.msgHandler.sendMessage(msg);
                }
                break;
        }

        cancelLoadingAnimation();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement RealtimeToLocationOrTrack; otherwise a
            // ClassCastException is rethrown with the host's description in the message.
            listener = (RealtimeToLocationOrTrack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnArticleSelectedListener");
        }
    }

    /**
     * 长按列表项时显示该车辆的详情
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        popVehDetails(position);

        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }

    private void popVehDetails(int position){
        final CarNode carNode = filteredShowList.get(position);

        // The time is filled in by updateVehicleInfo, so an empty time means no realtime data has
        // arrived for this vehicle and no dialog is shown.
        if (TextUtils.isEmpty(carNode.getTime())) {
            app.popNotify(app, "尚未获取到详情...", App.TIPS);
            return;
        }

        View customView = LayoutInflater.from(activity).inflate(R.layout.realtime_infowindow, null, false);
        final Dialog infoDialog = new Dialog(activity, R.style.CustomDialog);
        infoDialog.setContentView(customView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        infoDialog.setCanceledOnTouchOutside(true);
        infoDialog.getWindow().getAttributes().alpha = 0.8f;

        TextView selfcode = (TextView) customView.findViewById(R.id.iwi_tv_selfcode);
        TextView num = (TextView) customView.findViewById(R.id.iwi_tv_num);
        TextView group = (TextView) customView.findViewById(R.id.iwi_tv_group);
        TextView speed = (TextView) customView.findViewById(R.id.iwi_tv_speed);
        TextView state = (TextView) customView.findViewById(R.id.iwi_tv_state);
        TextView direction = (TextView) customView.findViewById(R.id.iwi_tv_direction);
        TextView station = (TextView) customView.findViewById(R.id.iwi_tv_station);
        TextView oil = (TextView) customView.findViewById(R.id.iwi_tv_oil);
        TextView telphone = (TextView) customView.findViewById(R.id.iwi_tv_telphone);
        TextView sim = (TextView) customView.findViewById(R.id.iwi_tv_sim);
        TextView terminal = (TextView) customView.findViewById(R.id.iwi_tv_terminal);
        TextView time = (TextView) customView.findViewById(R.id.iwi_tv_time);
        final TextView address = (TextView) customView.findViewById(R.id.iwi_tv_address);
        // The location and history buttons of the shared dialog layout are hidden here; the list
        // row offers those actions instead.
        customView.findViewById(R.id.rl_bt_location).setVisibility(View.GONE);
        customView.findViewById(R.id.rl_bt_history).setVisibility(View.GONE);

        selfcode.setText("自编号：" + carNode.getSelf_code());
        num.setText("车牌号：" + carNode.getVehicle_code());
        group.setText("车辆组：" + carNode.getGroup_name());
        speed.setText("时速：" + carNode.getSpeed() + " km/h");
        state.setText("状态：" + BeanUtil.getStateText(carNode.getState()));
        direction.setText("方向：" + BeanUtil.direction(carNode.getAngle()));
        // Only the label is set; no station value is filled in.
        station.setText("经过站点：");
        oil.setText("油量：" + carNode.getOil_quantity() + " L");
        telphone.setText("司机电话：" + carNode.getTelephone());
        sim.setText("SIM卡号：" + carNode.getSim_code());
        terminal.setText("终端：" + carNode.getTerminal_code());
        time.setText("定位时间：" + carNode.getTime());
        simpleAddress = "";

        // The dialog opens at once; when coordinates exist, the address line is filled later by
        // the async reverse-geocode callback. Without coordinates no lookup runs and the address
        // view keeps its layout text.
        if (carNode.getLatLng_abc() != null){
            GeocodeSearch geocodeSearch = new GeocodeSearch(activity);
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int code) {
                    // In the AMap search API, 1000 is the success code; any other code and any
                    // missing address are only logged, leaving the address line as it was.
                    if (code == 1000) {
                        if (regeocodeResult != null
                                && regeocodeResult.getRegeocodeAddress() != null
                                && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                            RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                            // The formatted address gets a suffix meaning "nearby" before it is
                            // shown and kept in simpleAddress.
                            String formatAddress = regeocodeAddress.getFormatAddress() + "附近";
                            simpleAddress = formatAddress;
                            address.setText("地址:" + simpleAddress);
                            L.i("经纬度对应的地址：\n", simpleAddress);
                        } else {
                            L.i("对不起", "没有查询到相关数据...");
                        }
                    } else {
                        L.i("查询失败", "请检查网络...");
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int code) {
                    L.i("经纬度对应的地址：\n" + simpleAddress, "");
                }
            });
            getAddressByLatlng(carNode.getLatLng_abc(), geocodeSearch);
        }

        infoDialog.show();
    }


    /**
     * 根据经纬度发起异步逆地理编码查询
     */
    private void getAddressByLatlng(LatLng latlng, GeocodeSearch geocodeSearch) {
        // Copies the map LatLng into the search API's point type and asks for the address within a
        // 300 m radius using AMap coordinates. The answer arrives later through the listener
        // already set on geocodeSearch.
        LatLonPoint latLonPoint = new LatLonPoint(latlng.latitude, latlng.longitude);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 300, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * 查看单车行驶历史数据跳转到轨迹地图
     * 跳转到实时信息地图
     */
    public interface RealtimeToLocationOrTrack {
        /**
         * Implemented by the host activity and called from ItemFieldClicked with the row's node.
         */
        public void realtimeToTrack(CarNode node);

        public void realtimeToLocation(CarNode node);
    }

    /**
     * RealtimeInfo显示适配器
     */
    private class RealtimeListAdapter extends BaseAdapter {
        /**
         * Called when a row's camera area is tapped; the fragment supplies it when it builds the
         * adapter.
         */
        CameraListener mListener;

        public RealtimeListAdapter(CameraListener cameraListener) {
            this.mListener = cameraListener;
        }

        @Override
        public int getCount() {
            return filteredShowList.size();
        }

        @Override
        public CarNode getItem(int position) {
            return filteredShowList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the vehicle ids, not list positions.
            return filteredShowList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final CarNode node = getItem(position);

            if (convertView == null) {
                holder = new ViewHolder();
                // A new row is inflated only when no recycled view is offered; its child views are
                // cached in a ViewHolder stored as the row's tag.
                convertView = activity.getLayoutInflater().inflate(R.layout.realtime_info, parent, false);
                holder.tv_selfcode = (TextView) convertView.findViewById(R.id.info_selfcode);
                holder.tv_more = (TextView) convertView.findViewById(R.id.info_more);
                holder.tv_speed = (TextView) convertView.findViewById(R.id.info_speed);
                holder.tv_status = (TextView) convertView.findViewById(R.id.info_status);
                holder.tv_time = (TextView) convertView.findViewById(R.id.info_loctime);
                holder.tv_loc = (TextView) convertView.findViewById(R.id.info_loc);
                holder.tv_his = (TextView) convertView.findViewById(R.id.info_his);
                holder.iv_camera = (ImageView) convertView.findViewById(R.id.iv_camera);
                holder.ll_camera = (LinearLayout)  convertView.findViewById(R.id.ll_camera);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // The same label rule as the search box: the self code is added in brackets only when
            // it differs from the plate.
            holder.tv_selfcode.setText(node.getVehicle_code().equals(node.getSelf_code()) ?
                    node.getVehicle_code() : node.getVehicle_code() + "(" + node.getSelf_code() + ")");
            holder.tv_speed.setText("速度: " + node.getSpeed() + " km/h");
            holder.tv_status.setText("状态：" + BeanUtil.getStateText(node.getState()));
            holder.tv_time.setText("定位时间: " + node.getTime());

            // Listeners are set again on every bind because recycled rows would otherwise keep
            // handlers bound to the position they showed before.
            holder.tv_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemFieldClicked(ITEM_FIELD_MORE, position);
                }
            });
            holder.tv_loc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemFieldClicked(ITEM_FIELD_LOC, position);
                }
            });
            holder.tv_his.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemFieldClicked(ITEM_FIELD_HIS, position);
                }
            });

            String terminal_code = node.getTerminal_code();
            // An empty terminal code greys the camera icon and clears the click listener.
            if (TextUtils.isEmpty(terminal_code)){
                //置灰监控图标
                holder.iv_camera.setImageResource(R.drawable.camera2_no);
                holder.ll_camera.setOnClickListener(null);
            }else {
                holder.iv_camera.setImageResource(R.drawable.camera2);
                // The lambda captures the node bound now, so a tap opens the camera for this row's
                // vehicle.
                holder.ll_camera.setOnClickListener(v->{
                    if (mListener != null){
                        mListener.onCameraClick(node);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Lets the adapter pass a tapped vehicle out to the fragment, which decides whether the video
     * screen can open.
     */
    interface CameraListener {
        public void onCameraClick(CarNode node);
    }

    /**
     * Per-row cache of child views, kept as the row view's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView tv_selfcode;
        TextView tv_more;
        TextView tv_speed;
        TextView tv_status;
        TextView tv_time;
        TextView tv_loc;
        TextView tv_his;
        ImageView iv_camera;
        LinearLayout ll_camera;
    }

}
