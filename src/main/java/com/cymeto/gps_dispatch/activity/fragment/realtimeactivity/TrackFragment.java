/*
 * Replays a vehicle's recorded track on an AMap map between two chosen times. The query button
 * starts GetHistoryTask, which downloads and decompresses the JSON history, then draws the route,
 * start and end markers and a moving marker. The seek bar's progress is an index into carNodes:
 * onProgressChanged moves the marker, fills the info panel and pans the camera. A background play
 * thread advances that progress every step milliseconds. Bus users also get line station markers,
 * shown near the vehicle; other users get parking stops they can filter by duration.
 */
package com.cymeto.gps_dispatch.activity.fragment.realtimeactivity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.RealtimeActivity;
import com.cymeto.gps_dispatch.adapter.VehicleFilterAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.WrappedAsyncTask;
import com.cymeto.gps_dispatch.viewwidget.DateTimePickDialogUtil;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TrackFragment历史轨迹回放
 *
 */
public class TrackFragment extends Fragment implements AMap.OnMarkerClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Set in onCreateView by ButterKnife.bind and released in onDestroy.
     */
    private Unbinder unbinder;
    private LinearLayout settingView;    // 设置title 控件
    private TextView start_time; //设置开始查询时间
    private TextView end_time;    // 设置结束时间
    /**
     * Moving vehicle marker, added in GetHistoryTask.onPostExecute; onProgressChanged needs it to
     * be set before it runs.
     */
    private Marker marker;
    private CheckBox control;
    /**
     * Vehicle whose history is queried: picked from the autocomplete list, passed in through
     * setHistory, or for non-managers the first root node.
     */
    private CarNode history;            //被选中的车辆记录
    private CheckBox fastforward;
    private TextView speed, mileage, direction, time;
    private ImageButton query;
    private AutoCompleteTextView search; // 车辆搜索框
    /**
     * Track points in time order, filled by GetHistoryTask; a seek bar progress value p selects
     * carNodes.get(p).
     */
    private List<CarNode> carNodes;
    private RealtimeActivity activity;
    /**
     * On any message it adds one titled marker per non-null entry in stations, using a single
     * MarkerOptions object; stations must be non-null before a message arrives, because isEmpty is
     * called on it.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Titles and snippets carry the station sequence number and name, so tapping a marker
            // can show them.
            if (!stations.isEmpty()) {
                MarkerOptions option = new MarkerOptions();
                for (Station station : stations) {
                    if (station != null) {
                        LatLng station_latlng = new LatLng(station.getOffLat(), station.getOffLon());
                        L.i("经纬度:", "" + station_latlng);
                        option.position(station_latlng)
                                .title("序号: " + station.getSeq())
                                .anchor(0.15f, 0.5f)
                                .snippet("" + station.getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(drawIcon(station.getSeq() + ":" + station.getName(), false)));
                        L.i("经纬度----:", "" + option.getPosition());
                        aMap.addMarker(option);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;
    private View info;
    /**
     * Loop flag for the play thread; clearing it makes the loop stop after its current sleep.
     */
    private boolean play;
    /**
     * Identity of the current play thread: the loop runs only while it is still this thread, so
     * starting a new one or nulling it here ends the old loop.
     */
    private volatile Thread playThread;
    private AMap aMap;
    private com.amap.api.maps.MapView mapView;
    private ImageView loading;
    private Animation animation;

    private App app;
    private String start, end;
    /**
     * Stations keyed by sequence number; a duplicate sequence number replaces the earlier entry.
     */
    private Map<Integer, Station> showStation = new HashMap<>();
    private List<Station> stations;    // 线路站点信息
    /**
     * Taken from the history response's lineid, or from the vehicle's own line id when the
     * response has none; used by RequestStationInfoByLineTask.
     */
    private String line_id;        // 线路id
    /**
     * Set only after station markers are added; onProgressChanged checks it before the
     * distance-based show/hide.
     */
    private boolean stationsLoaded = false;        // 线路站点是否加载完成

    /**
     * Delay in milliseconds between play steps; the fast-forward box cycles it 1000, 500, 250, 125
     * and back to 1000.
     */
    private int step = 1000;            // 轨迹播放速度 1s一次
    /**
     * Station markers keyed by position, iterated by onProgressChanged to show stations near the
     * vehicle.
     */
    private Map<LatLng, Marker> showMarkers = new HashMap<>();
    /**
     * Stop markers keyed by position, so picking another duration filter toggles existing markers
     * instead of adding duplicates.
     */
    private Map<LatLng, Marker> showStopMarkers = new HashMap<>();
    /**
     * 车辆轨迹的停车过滤按钮
     */
    @BindView(R.id.ft_stopfilter)
    ImageButton ib_stopfilter;
    /**
     * Stop records from the get_history_stoptime request; their count decides whether the stop
     * filter button is shown.
     */
    private List<BeanTimeStop> stopList;
    private final MyHandler ctrlHandler = new MyHandler(this);
    private ImageView tv_clear;

    /**
     * Dispatches by what: 1 starts the station request for line_id, 2 shows the stop filter button
     * only when stopList is non-empty.
     */
    private static class MyHandler extends NoLeakHandler<TrackFragment> {

        MyHandler(TrackFragment f) {
            super(f);
        }

        @Override
        protected void handleMsg(final TrackFragment ref, Message msg) {
            switch (msg.what) {
                // Sent from GetHistoryTask for bus users once line_id is known.
                case 1:
                    //公交车请求并绘制公交站点
                    ref.new RequestStationInfoByLineTask().execute();
                    break;
                // The view may already be unbound, hence the null check on the button.
                case 2:
                    if (ref.ib_stopfilter != null) {
                        if (ref.stopList.size() > 0) {
                            ref.ib_stopfilter.setVisibility(View.VISIBLE);
                        } else {
                            ref.ib_stopfilter.setVisibility(View.GONE);
                        }
                    }
                    break;

            }
        }

    }

    /**
     * Opens a dialog of minimum parking durations; choosing one shows the stop markers longer than
     * it and hides the rest.
     */
    @OnClick(R.id.ft_stopfilter)
    void doClick(View v) {
        View customView = activity.getLayoutInflater().inflate(R.layout.activity_login_server, null, false);
        customView.setBackground(ContextCompat.getDrawable(activity, R.drawable.edit_bg));
        ListView listView = customView.findViewById(R.id.server_item);
        // The number before 分钟以上 in the chosen entry is the threshold in minutes.
        final String data[] = {"10分钟以上", "30分钟以上", "60分钟以上",};
        final ArrayAdapter<String> Adapter = new ArrayAdapter<String>(activity, R.layout.item, R.id.i_info, data);
        Adapter.setDropDownViewResource(R.layout.item);
        listView.setAdapter(Adapter);
        listView.setBackground(null);
        final EditableDialog dia = new EditableDialog.Builder()
                .setTitle("  停车时长:")
                .setContentView(customView)
                .create(activity);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every stop in stopList is checked again on each choice, so a later, shorter
                // filter shows markers that an earlier one hid.
                dia.dismiss();
                for (BeanTimeStop bean : stopList) {
                    String time = bean.Remark;
                    LatLng station_latlng = new LatLng(bean.Lat_abc, bean.Lng_abc);
                    // A remark containing 小时 always passes. Otherwise the number after the first
                    // colon and before 分钟 is compared with the threshold, so such remarks must
                    // have that form or parsing throws. For 30分钟以上, a remark whose minutes part
                    // reads 45分钟 passes (45 > 30), while exactly 30 does not, because the test is
                    // strictly greater.
                    if (time.contains("小时") || Integer.parseInt(time.split(":")[1].split("分钟")[0]) > Integer.parseInt(data[position].replace("分钟以上", ""))) {
                        MarkerOptions option = new MarkerOptions();
                        // The first time a stop passes, its marker is drawn with the parking icon
                        // and cached by position.
                        if (!showStopMarkers.containsKey(station_latlng)) {
                            option.position(station_latlng)
                                    .anchor(0.15f, 0.5f)
                                    .icon(BitmapDescriptorFactory.fromBitmap(drawIcon(bean.Remark, true)));
                            Marker mark = aMap.addMarker(option);
                            // Tag 0 matches the tag given to newly drawn station markers.
                            mark.setObject("0");
                            mark.setVisible(true);
                            showStopMarkers.put(station_latlng, mark);
                        } else {
                            //显示用户选定时长的停靠站点
                            showStopMarkers.get(station_latlng).setVisible(true);
                        }
                    } else {
                        //隐藏用户选定时长的停靠站点
                        if (showStopMarkers.containsKey(station_latlng)) {
                            // Stops that fail the threshold are only hidden, so they can be shown
                            // again later without redrawing.
                            showStopMarkers.get(station_latlng).setVisible(false);
                        }
                    }
                }
            }
        });
        dia.show();

    }

    public static TrackFragment newInstance() {
        TrackFragment fragment = new TrackFragment();
        return fragment;
    }

    /**
     * Caches the App singleton and the host RealtimeActivity; the cast assumes the fragment is
     * hosted by that activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = App.get();
        activity = (RealtimeActivity) getActivity();
        // Created here so the stop request listener and the filter button can use it before any
        // query runs.
        stopList = new ArrayList<>();
    }

    /**
     * Builds the search box, the time range, the playback controls and the map, and wires their
     * listeners to this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track1, container, false);
        unbinder = ButterKnife.bind(this, view);
        tv_clear = view.findViewById(R.id.clear_track);
        tv_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search.setText("");
                tv_clear.setVisibility(View.GONE);
            }
        });
        loading = view.findViewById(R.id.ft_anim_loading);
        settingView = view.findViewById(R.id.ft_ll_setting);
        search = view.findViewById(R.id.ft_at_edit);
        // Managers pick any vehicle through the filter adapter over app's tree map; the pick also
        // becomes app's last car node.
        if (app.getUser_2().isManager()) {
            final VehicleFilterAdapter filterAdapter = new VehicleFilterAdapter(activity, R.layout.item, app.getTreeMap());
            search.setAdapter(filterAdapter);
            search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    history = filterAdapter.getItem(position);
                    app.setLastCarNode(history);
                    search.setText(history.getVehicle_code());
                    H.closeInputMethod(activity, view.getRootView());
                }
            });
        } else {
            // Non-managers cannot search: the box and clear icon are hidden and the first root
            // vehicle is used, if one exists.
            search.setVisibility(View.GONE);
            tv_clear.setVisibility(View.GONE);
            if (app.getRoots().size() > 0) {
                history = app.getRoots().get(0);
            }
        }
        if (history != null) {
            search.setText(history.getSelf_code());
        }
        // Runs after the initial text is set; H's helper then links the clear icon to the search
        // text.
        H.initClearBtnAndTextWatcher(search, tv_clear);
        // The query button belongs to the activity's layout, so it is found through the activity
        // rather than this view.
        query = activity.findViewById(R.id.ar_bt_query);
        query.setOnClickListener(this);
        SimpleDateFormat dateFormat = new SimpleDateFormat(C.TIME_FORMAT);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        start_time = (TextView) view.findViewById(R.id.ft_tv_start);
        // Defaults to the whole current day; getAndCheckTimeArgs normalises these strings before
        // they are sent.
        start_time.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + " 00:00:00");
        start_time.setOnClickListener(this);
        end_time = (TextView) view.findViewById(R.id.ft_tv_end);
        end_time.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + " 23:59:59");
        end_time.setOnClickListener(this);
        control = view.findViewById(R.id.ah_ib_play);
        // Play stays disabled until GetHistoryTask has loaded a track and re-enables it.
        control.setClickable(false);
        control.setOnCheckedChangeListener(this);
        fastforward = (CheckBox) view.findViewById(R.id.ah_ib_fastforward);
        fastforward.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle, checked or unchecked, halves step while it is at least 250 ms; from
                // 125 ms the next toggle goes back to 1000 ms.
                if (step >= 250) {
                    step = step >> 1;
                } else {
                    step = 1000;
                }
            }
        });
        seekBar = view.findViewById(R.id.ah_sb_progress);
        seekBar.setOnSeekBarChangeListener(this);
        mapView = view.findViewById(R.id.map);
        // MapView needs its lifecycle forwarded, starting with onCreate and the saved state; the
        // matching calls are in onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);
        // The map is fetched and configured on every view creation, so aMap follows the current view.
        aMap = mapView.getMap();
        if (aMap != null) {
            aMap.getUiSettings().setCompassEnabled(true);
            aMap.getUiSettings().setZoomControlsEnabled(true);
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            // onMarkerClick returns false, so the map's default marker click handling still runs.
            aMap.setOnMarkerClickListener(this);
        }

        info = view.findViewById(R.id.ah_base);
        // An alpha of 100 out of 255 lets the map show through the info panel.
        info.getBackground().setAlpha(100);
        speed = (TextView) view.findViewById(R.id.aiwi_tv_speed);
        mileage = (TextView) view.findViewById(R.id.aiwi_tv_mileage);
        direction = (TextView) view.findViewById(R.id.aiwi_tv_direction);
        time = (TextView) view.findViewById(R.id.aiwi_tv_time);
        return view;
    }

    /**
     * Lets the activity start or stop playback; toggling the checkbox goes through
     * onCheckedChanged.
     */
    public void setPlay(boolean play) {
        if (control != null) {
            control.setChecked(play);
        }
    }

    /**
     * Starts or stops playback when the play box changes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //检查当前进度是否等于最大进度
        if (seekBar.getMax() == seekBar.getProgress()) {
            seekBar.setProgress(0);
        }
        // With no track loaded, the checkbox state changes but no thread is started.
        if (carNodes != null && carNodes.size() > 0) {
            if (isChecked) {
                play = true;
                // Replacing playThread makes any earlier loop exit, since it compares itself
                // against this field.
                playThread = new Thread(runnable);
                playThread.start();
            } else {
                play = false;
            }
        }
    }

    /**
     * Play loop: advances the seek bar by one point per step milliseconds until the last index is
     * reached or play is cleared.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            while (play && Thread.currentThread() == playThread) {
                int progress = seekBar.getProgress() + 1;
                // Once the next index would pass the end, play is cleared and the loop ends after
                // its sleep.
                if (progress < carNodes.size()) {
                    seekBar.setProgress(progress);
                } else if (progress >= carNodes.size()) {
                    play = false;
                }
                try {
                    Thread.sleep(step);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles the query button and the two time fields; the time fields open a date-time picker
     * that writes back into the tapped TextView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ar_bt_query:
                if (getAndCheckTimeArgs() && history != null) {
                    // Removes every overlay, including station and stop markers, before the new
                    // track is drawn.
                    aMap.clear();
                    new GetHistoryTask().execute();
                    // Non-bus users also get parking stops, requested in parallel with the track.
                    if (!app.getUser_2().isbus()) {
                        // secondtime 600 asks for stops of at least 600 seconds, the same as the
                        // shortest filter option of 10 minutes.
                        new WrappedAsyncTask<>(ctrlHandler)
                                .setCmd("get_history_stoptime")
                                .setUser(app.getUser_2())
                                .addContentParam("vehid", "" + history.getId())
                                .addContentParam("begindate", start)
                                .addContentParam("enddate", end)
                                .addContentParam("secondtime", "600")
                                .setListener(new WrappedAsyncTask.Listener() {
                                    @Override
                                    public void onPre() {
                                        // Markers from the last query were removed by aMap.clear,
                                        // so the cache and the button are reset before new stops
                                        // arrive.
                                        stopList.clear();
                                        showStopMarkers.clear();
                                        ib_stopfilter.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onResponse(byte[] res) {
                                        try {
                                            // The response is BZip2-compressed JSON; a result code
                                            // outside success leaves stopList empty.
                                            byte[] object = BZip2Utils.decompress(res);
                                            JSONObject jsonObj = new JSONObject(new String(object));
                                            JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                                            int responseCode = content.getInt(C.RESULT);
                                            if (responseCode == C.SUCCESS) {
                                                JSONArray items = content.getJSONArray(C.ITEMS);
                                                // Cleared again so that only this response's items
                                                // are kept.
                                                stopList.clear();
                                                for (int i = 0; i < items.length(); i++) {
                                                    JSONObject item = items.getJSONObject(i);
                                                    BeanTimeStop bean = new BeanTimeStop();
                                                    bean.Lat_abc = item.getDouble("Lat_abc");
                                                    bean.Lng_abc = item.getDouble("Lng_abc");
                                                    bean.Remark = item.getString("Remark");
                                                    stopList.add(bean);
                                                }
                                            } else if (responseCode == C.USER_FAULT) {
                                                app.popToast(app, "查无数据...");
                                            } else if (responseCode == C.SERVER_FAULT) {
                                                app.popToast(app, "服务器内部错误...");
                                            } else {
                                                app.popToast(app, responseCode + "," + content.getString(C.DESCRIBE));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            app.popToast(app, "Json数据解析发生错误...");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            app.popToast(app, "Bzip数据解压发生错误...");
                                        }
                                        // Runs after every outcome; handleMsg is called directly,
                                        // so the filter button matches stopList.
                                        ctrlHandler.handleMsg(TrackFragment.this, ctrlHandler.obtainMessage(2));
                                    }

                                    @Override
                                    public void onFailed() {
                                    }

                                    @Override
                                    public void onCommpletetd() {

                                    }

                                    @Override
                                    public void onError(String message) {
                                        app.popToast(app, message);
                                    }
                                })
                                .executeDependSDK();
                    }

                }
                break;
            case R.id.ft_tv_end:
                DateTimePickDialogUtil endDateTimePicKDialog = new DateTimePickDialogUtil(activity, true);
                endDateTimePicKDialog.dateTimePicKDialog(end_time);
                break;
            case R.id.ft_tv_start:
                DateTimePickDialogUtil startDateTimePicKDialog = new DateTimePickDialogUtil(activity, true);
                startDateTimePicKDialog.dateTimePicKDialog(start_time);
                break;
        }
    }

    /**
     * Requires non-empty search text and builds start and end. Each string gets a seconds part
     * (:00 or :59); when the text already had seconds, the extra part is cut off. For example, the
     * default start text ending 00:00:00 becomes 00:00:00:00, which splits into four parts on ':',
     * so its last three characters are removed and it returns to 00:00:00.
     */
    private boolean getAndCheckTimeArgs() {
        boolean result = false;
        if (TextUtils.isEmpty(search.getText().toString())) {
            app.popToast(activity, "请选择车辆");
        } else {
            start = start_time.getText().toString() + ":00";
            end = end_time.getText().toString() + ":59";
            if (start.split(":").length > 3) {
                start = start.substring(0, start.length() - 3);
            }
            if (end.split(":").length > 3) {
                end = end.substring(0, end.length() - 3);
            }
            if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Loads a new rotate animation each time and keeps it in the shared animation field for
     * cancelLoadingAnimation.
     */
    private void startLoadingAnimation() {
        animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    /**
     * Both tasks share this spinner and field, so whichever task finishes first hides it.
     */
    private void cancelLoadingAnimation() {
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    /**
     * Lets the activity switch vehicles; carNode must not be null. The map is cleared only when
     * the vehicle id actually changes.
     */
    public void setHistory(CarNode carNode) {
        if ((history == null || history.getId() != carNode.getId()) && aMap != null) {
            aMap.clear();
        }
        this.history = carNode;
        // The box is visible only for managers; updating it also closes any open suggestion list
        // and the keyboard.
        if (search != null && search.getVisibility() == View.VISIBLE) {
            search.setText("" + this.history.getSelf_code());
            if (search.isPopupShowing()) {
                search.dismissDropDown();
            }
            H.closeInputMethod(activity, getView());
        }
    }

    //绘制站点Marker
    public Bitmap drawIcon(String text, boolean isStop) {
        // Renders the marker layout off screen: measure with no limits, lay out at the measured
        // size, then read its drawing cache. isStop picks the parking icon over the station icon.
        View view = this.activity.getLayoutInflater().inflate(R.layout.cars_cluster_view, null);
        TextView stationTextView = view.findViewById(R.id.my_car_code);
        stationTextView.setText(text);
        ImageView icon = view.findViewById(R.id.my_car_icon);
        icon.setImageResource(isStop ? R.drawable.p : R.drawable.station1);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * False leaves the default marker click behaviour in place.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Draws the vehicle marker with a text label and an icon chosen from angle in degrees. The
     * exact values 0, 90, 180 and 270 and the four open ranges between them each have their own
     * icon.
     */
    public Bitmap getViewBitmap(String text, int state, int angle) {
        View view = activity.getLayoutInflater().inflate(R.layout.cars_cluster_view, null);
        TextView carNumTextView = view.findViewById(R.id.my_car_code);
        carNumTextView.setText(text);
        ImageView icon = view.findViewById(R.id.my_car_icon);
        if (angle == 0) {
            icon.setImageResource(R.drawable.b);
        } else if (angle > 0 && angle < 90) {
            icon.setImageResource(R.drawable.db);
        } else if (angle == 90) {
            icon.setImageResource(R.drawable.d);
        } else if (angle > 90 && angle < 180) {
            icon.setImageResource(R.drawable.dn);
        } else if (angle == 180) {
            icon.setImageResource(R.drawable.n);
        } else if (angle > 180 && angle < 270) {
            icon.setImageResource(R.drawable.xn);
        } else if (angle == 270) {
            icon.setImageResource(R.drawable.x);
        } else if (angle > 270 && angle < 360) {
            icon.setImageResource(R.drawable.xb);
        } else {
            // Angles below 0 or at 360 and above fall here and get the same icon as parking stops.
            icon.setImageResource(R.drawable.p);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View
                .MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * Every progress change, whether from the play thread, the user or code, moves the marker to
     * carNodes[progress], redraws its speed label and direction icon, updates the panel and
     * centres the camera there.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (carNodes != null && progress < carNodes.size()) {
            marker.setPosition(carNodes.get(progress).getLatLng_abc());
            CarNode carNode = carNodes.get(progress);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(this.getViewBitmap(carNode.getSpeed() + "km/h", carNode.getState(), carNode.getAngle())));
            speed.setText(" 速  度：" + carNode.getSpeed() + " km/h");
            mileage.setText(" 里  程：" + carNode.getOdometer() + " 公里");
            direction.setText(" 方  向：" + BeanUtil.direction(carNode.getAngle()));
            time.setText(" 时  间：" + carNode.getTime());
            //显示公交车站点
            if (stationsLoaded) {
                // For bus users, stations are re-checked only when progress - 1 is even, meaning
                // progress 1, 3, 5 and so on; at progress 0, Java gives -1 % 2 == -1, so that
                // point is skipped.
                if (app.getUser_2().isbus() && (progress - 1) % 2 == 0) {
                    //计算marker距离小于500m则显示
                    int i = 0;
                    // Markers within 500 m of the vehicle become visible at 0.6 alpha and are
                    // tagged 1; all others are hidden and tagged 0. The counter i is used only in
                    // the logs.
                    for (Marker showmarker : this.showMarkers.values()) {
                        float distance = AMapUtils.calculateLineDistance(marker.getPosition(), showmarker.getPosition());
                        if (Math.abs(distance) < 500) {
                            showmarker.setObject("1");
                            showmarker.setVisible(true);
                            showmarker.setAlpha(0.6f);
                            i++;
                            L.i(progress + "序号" + showmarker + "显示站点:", i + "");
                        } else {
                            showmarker.setObject("0");
                            showmarker.setVisible(false);
                            i--;
                            L.i(progress + "序号" + showmarker + "隐藏站点:", i + "");
                        }
                    }
                }
            }
            // Keeps the current zoom but resets tilt and bearing to 0.
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(carNodes.get(progress).getLatLng_abc(), aMap.getCameraPosition().zoom, 0, 0)));
            // At the last index during playback the play box is unchecked, which clears play. With
            // 120 points the max is 119, so playback stops when progress reaches 119.
            if (play && progress == seekBar.getMax()) {
                control.setChecked(false);
            }
        }
    }

    /**
     * Adds a marker and opens its info window right away.
     */
    private void showInfoWindow(MarkerOptions option) {
        Marker mark = aMap.addMarker(option);
        mark.showInfoWindow();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Dragging the thumb to the end unchecks play, so playback does not sit at the last point.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getProgress() == seekBar.getMax()) {
            control.setChecked(false);
        }
    }

    /**
     * 获取车辆历史轨迹
     * 根据选择的车辆及时间段值
     * 发送网关查看该时间段的车辆历史
     *
     */
    private class GetHistoryTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Hides the panel and settings, disables query against a second request, starts the
         * spinner and shows a waiting message through app's handler.
         */
        @Override
        public void onPreExecute() {
            info.setVisibility(View.INVISIBLE);
            query.setClickable(false);
            settingView.setVisibility(View.GONE);
            startLoadingAnimation();
            // Messages sent to app.msgHandler carry their text in obj.
            Message message = app.msgHandler.obtainMessage();
            message.obj = "耗时操作，请耐心等待";
            app.msgHandler.sendMessage(message);
            super.onPreExecute();
        }

        /**
         * Builds the history request for the vehicle id and start and end times, sends it to the
         * user's HTTP address, decompresses the reply and parses the points. Any exception becomes
         * FAIL_MSG with an error message.
         */
        @Override
        public String doInBackground(Integer... params) {
            Message errorMsg = app.msgHandler.obtainMessage();
            String s;
            try {
                String msg = HttpRequestUtils.historyMsg(app.getUser_2(), "" + history.getId(), start, end);
                byte[] result = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                byte[] object = BZip2Utils.decompress(result);

                JSONObject jsonObj = new JSONObject(new String(object));
                JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                //解析该车辆所属的线路id
                if (content.has("lineid") && content.getString("lineid").length() > 0) {
                    // An empty lineid from the server falls back to the vehicle's own line id.
                    line_id = content.getString("lineid");
                } else if (history.getLine_id().length() > 0) {
                    line_id = history.getLine_id();
                }
                // The station request is made before the result code is checked, so bus users get
                // it even when the track request fails.
                if (app.getUser_2().isbus()) {
                    //发送handler消息,请求线路站点信息
                    Message msg1 = ctrlHandler.obtainMessage();
                    // What 1 maps to starting RequestStationInfoByLineTask in MyHandler.
                    msg1.what = 1;
                    ctrlHandler.handleMessage(msg1);
                }
                // SUCCESS with no points still counts as failure, so onPostExecute only ever sees
                // a non-empty carNodes.
                int responseCode = content.getInt(C.RESULT);
                if (responseCode == C.SUCCESS) {
                    // carNodes is replaced here, on the worker thread, before the drawing in
                    // onPostExecute.
                    carNodes = BeanUtil.historyParse(content);
                    if (carNodes.size() > 0) {
                        s = C.SUCCESS_MSG;
                    } else {
                        errorMsg.obj = "没有该时间段的历史轨迹！";
                        app.msgHandler.sendMessage(errorMsg);
                        s = C.FAIL_MSG;
                    }
                } else {
                    errorMsg.obj = "车辆历史纪录请求失败，响应代码：" + content.getInt(C.RESULT);
                    app.msgHandler.sendMessage(errorMsg);
                    s = C.FAIL_MSG;
                }
                return s;
            } catch (Exception e) {
                // The same message covers network, decompression and JSON errors.
                errorMsg.obj = "历史轨迹请求错误...";
                app.msgHandler.sendMessage(errorMsg);
                s = C.FAIL_MSG;
            }
            return s;
        }

        /**
         * On success, draws the route and markers and prepares playback; in every case it
         * re-enables query and settings and stops the spinner.
         */
        @Override
        public void onPostExecute(String flag) {
            super.onPostExecute(flag);
            if (flag != null && C.SUCCESS_MSG.equals(flag)) {
                MarkerOptions startOptions, endOptions;
                // Start and end flags come from the first and last points in time order.
                startOptions = new MarkerOptions().position(carNodes.get(0).getLatLng_abc()).icon(BitmapDescriptorFactory.fromResource(R.drawable.hbegin));
                endOptions = new MarkerOptions().position(carNodes.get(carNodes.size() - 1).getLatLng_abc()).icon(BitmapDescriptorFactory.fromResource(R.drawable.hend));
                PolylineOptions historyLine = new PolylineOptions();
                for (CarNode node : carNodes) {
                    historyLine.add(node.getLatLng_abc());
                }
                // The grey 12-pixel polyline joins every point in order.
                Polyline polyline = aMap.addPolyline(historyLine);
                polyline.setWidth(12f);
                polyline.setColor(Color.parseColor("#666666"));

                ArrayList<MarkerOptions> options = new ArrayList<MarkerOptions>();
                options.add(startOptions);
                options.add(endOptions);

                // Start and end markers are added as one batch.
                aMap.addMarkers(options, true);

                CarNode frist = carNodes.get(0);
                MarkerOptions moveOptions = new MarkerOptions()
                        .position(frist.getLatLng_abc())
                        .anchor(0.15f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap("", frist.getState(), frist.getAngle())));
                // The moving marker starts at the first point with an empty label;
                // onProgressChanged relabels it with the speed.
                marker = aMap.addMarker(moveOptions);
                // Max is size - 1 so every progress value is a valid index; for example, 50 points
                // give a range of 0 to 49.
                seekBar.setMax(carNodes.size() - 1);
                // Showing the final position first fires onProgressChanged at the end of the
                // track; the first press of play then rewinds to 0.
                seekBar.setProgress(seekBar.getMax());
                // Playback becomes possible only once a track is loaded.
                control.setClickable(true);
                info.setVisibility(View.VISIBLE);
            }
            // Runs after both success and failure, undoing onPreExecute.
            query.setClickable(true);
            settingView.setVisibility(View.VISIBLE);
            cancelLoadingAnimation();
        }
    }

    /**
     * 根据车辆所属的线路ID请求网关下载该线路的所有站点，
     * 并在地图上显示，文字说明该站点名称。
     *
     */
    public class RequestStationInfoByLineTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Raw compressed reply, kept from doInBackground for onPostExecute to decode.
         */
        public byte[] resultByte;

        /**
         * Runs on whichever thread called execute; the spinner is started through runOnUiThread,
         * because this task can be started from GetHistoryTask's background work.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLoadingAnimation();
                }
            });
        }

        /**
         * Only fetches the bytes; any exception turns into FAIL_MSG with no detail.
         */
        @Override
        protected String doInBackground(Integer... params) {
            try {
                String msg = HttpRequestUtils.requestStationByLineMsg(app.getUser_2(), "" + line_id);
                resultByte = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
            } catch (Exception e) {
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        /**
         * Decodes the reply, adds one station marker per station and indexes them by sequence
         * number and by position. Decode errors and request failures each show a message, and the
         * spinner is stopped in both cases.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Message msg = app.msgHandler.obtainMessage();
            if (C.SUCCESS_MSG.equals(result)) {
                try {
                    byte[] object = BZip2Utils.decompress(resultByte);
                    JSONObject jsonObj = new JSONObject(new String(object));
                    JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                    int code = context.getInt(C.RESULT);
                    if (code == C.SUCCESS) {
                        // A result code other than SUCCESS leaves stations and the markers
                        // unchanged, with no message.
                        stations = BeanUtil.lineStationParse(context);
                        for (Station station : stations) {
                            // Sequence-number map filled in alongside the markers.
                            showStation.put(station.getSeq(), station);
                            MarkerOptions option = new MarkerOptions();
                            LatLng station_latlng = new LatLng(station.getOffLat(), station.getOffLon());
                            option.position(station_latlng)
                                    .anchor(0.15f, 0.5f)
                                    .icon(BitmapDescriptorFactory.fromBitmap(drawIcon(station.getSeq() + ":" + station.getName(), false)));
                            Marker mark = aMap.addMarker(option);
                            mark.setObject("0");
                            mark.setVisible(true);
                            // Two stations at the same position keep only the later marker in the
                            // map, although both stay drawn.
                            showMarkers.put(new LatLng(station.getOffLat(), station.getOffLon()), mark);
                        }
                        // From now on onProgressChanged applies the 500 m show/hide rule.
                        stationsLoaded = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.obj = "获取线路下站点出错...";
                    app.msgHandler.sendMessage(msg);
                }
            } else {
                msg.obj = "线路下站点请求失败！";
                app.msgHandler.sendMessage(msg);
            }
            // Also reached after a failure, so the spinner never stays on.
            cancelLoadingAnimation();
        }
    }

    /**
     * Resumes and pauses the MapView together with the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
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

    /**
     * Stops playback, destroys the map and unbinds the views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both play and playThread makes any running loop exit after its current sleep.
        play = false;
        playThread = null;
        mapView.onDestroy();
        unbinder.unbind();
    }

    /**
     * One parking stop: position and a Remark text whose duration part is read by the stop filter.
     */
    private class BeanTimeStop {
        double Lat_abc, Lng_abc;
        String Remark;
    }

}
