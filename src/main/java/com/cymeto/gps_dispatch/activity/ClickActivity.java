/*
 * Lets the user pick either a station or a vehicle from a filterable list and returns the choice
 * to the caller through setResult. onCreate reads the mode and request code from the intent and
 * starts GetDataRunnable, which builds the name list off the UI thread. It passes that list to
 * publishData, which fills the shown and full lists on the UI thread and messages MyHandler.
 * MyHandler attaches the adapter and shows recent picks kept in SharedPreferences as
 * "name,id;name,id". Typing filters the list, and a list or history click finishes the activity;
 * list picks are saved to history first, and some vehicles have their details fetched before
 * returning.
 */
package com.cymeto.gps_dispatch.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.maps.model.LatLng;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.LoadingDialog;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.WrappedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于通用listView进行列表显示的Activity
 */
public class ClickActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = ClickActivity.class.getSimpleName();
    @BindView(R.id.ac_et_query)
    EditText et;
    @BindView(R.id.ac_ll_his)
    LinearLayout ll_container;
    @BindView(R.id.ac_lsv_items)
    ListView lsv;
    /**
     * MyAdapter reads this list, afterTextChanged rebuilds it from orignalDataSet, and
     * deleteHistory checks saved names against it.
     */
    private List<String> mDatas;// 当前显示的数据集
    private BaseAdapter adapter;
    private Context mContext;
    /**
     * Unfiltered copy of the loaded names, kept apart from mDatas so clearing mDatas while
     * filtering never loses entries.
     */
    private List<String> orignalDataSet;
    /**
     * Vehicle self code to node id, filled by the loader; if two nodes share a self code the later
     * one overwrites, so both rows open the same node.
     */
    private Map<String, Integer> datas;
    /**
     * Node id to CarNode, taken from App on the loader thread and written back to App after a
     * detail fetch.
     */
    private Map<Integer, CarNode> tree;
    /**
     * Station name to Station, from the intent's bundle; its keys are the list names, which
     * onItemClick uses to find coordinates and id.
     */
    private Map<String, Station> allStations;

    /**
     * Mode from the intent; at -1 or any value besides the two pick modes the loader does nothing
     * and list clicks are ignored.
     */
    private int dataType = -1;

    private Thread thread;

    /**
     * Request code from the intent, echoed back in every result.
     */
    private int cmd;
    private LoadingDialog loadingDialog;

    private App app;
    private boolean isLogistics;
    final private MyHandler mHandle = new MyHandler(this);
    private SharedPreferences shpref;
    private View.OnClickListener hisVehCodeClickListener;
    private View.OnClickListener hisSiteClickListener;

    @OnClick(R.id.ac_tv_cancel)
    void doCancel(View v) {
        // Cancelling still reports RESULT_OK with flag "1001"; the empty result and content and
        // the null id set it apart from a station pick.
        setResult(RESULT_OK, new Intent().putExtra(C.CMD, cmd).
                putExtra(C.FLAG, "1001").
                putExtra(C.RESULT, "").putExtra(C.CONTENT, "").
                putExtra(C.ID, (String) null));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_click);
        ButterKnife.bind(this);
        app = App.get();
        shpref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        mContext = this;
        mDatas = new ArrayList<>();
        orignalDataSet = new ArrayList<>();

        datas = new HashMap<>();
        adapter = new MyAdapter();
        lsv.setOnItemClickListener(this);
        Intent intent = getIntent();
        dataType = intent.getIntExtra(C.FLAG, -1);
        isLogistics = intent.getBooleanExtra("isLogistics", false);
        // A station history row hands back its raw "name,id" tag under RESULT_EXTRA with flag
        // "1001", unlike a list pick, which sends name, coordinates and id separately.
        hisSiteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H.addAnimation(v);

                String s_item = (String) v.getTag();
                setResult(RESULT_OK, new Intent().putExtra(C.CMD, cmd).
                        putExtra(C.FLAG, "1001").putExtra(C.RESULT_EXTRA,
                        s_item));
                finish();
            }
        };
        hisVehCodeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H.addAnimation(v);
                String s_item = (String) v.getTag();
                // The tag is "selfcode,id", so the part after the comma is the node key; tag
                // "A12,305" looks up node 305.
                CarNode carNode = app.getTreeMap().get(Integer.parseInt(s_item.split(",")[1]));
                // In logistics mode a remembered vehicle is refused only when its group is
                // non-zero and not the logistics group; otherwise the tag goes back as is with
                // flag "1002".
                if (isLogistics && carNode.getGroup_id() != 0 && carNode.getGroup_id() != C.GROUP_ID_LOGISTICS) {
                    app.popToast(ClickActivity.this, "请选择物流车...");
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(C.CMD, cmd).
                            putExtra(C.FLAG, "1002").
                            putExtra(C.RESULT_EXTRA, s_item));
                    finish();
                }
            }
        };
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters by case-sensitive substring against the full list, and an empty query
                // keeps every name; query "12" keeps "A123" and "B12" but drops "A21".
                mDatas.clear();
                for (String str : orignalDataSet) {
                    if (str.contains(s)) {
                        mDatas.add(str);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        cmd = intent.getIntExtra(C.CMD, -1);
        // The lists are built off the UI thread and handed over on it. The adapter is attached only
        // after the handler message, so the ListView never reads a list that is still being filled.
        thread = new Thread(new GetDataRunnable(intent));
        thread.start();
    }

    /**
     * 删除记录中的某项信息
     */
    private String deleteHistory(String key, String history) {
        // Keeps only entries whose name is in mDatas, so mDatas must already hold the loaded
        // names; each kept entry gets a trailing ';'. With mDatas [A], "A,1;B,2" becomes "A,1;".
        String[] item = history.split(";");
        StringBuilder new_history = new StringBuilder();
        // 遍历查询, 可以整理原有记录
        for (int i = 0; i < item.length; i++) {
            String vehCode = item[i].split(",")[0];
            boolean has_vehCode = true;
            for (String name : mDatas) {
                if (name.equals(vehCode)) {
                    has_vehCode = false;
                    break;
                }
            }
            if (!has_vehCode) {
                new_history.append(item[i]).append(";");
            }
        }

        // 若原来的记录数量大于5，删除多余的记录，仅保留最近5条
        String newHis = new_history.toString();
        // If the original string had more than five entries, the saved copy is cut just after its
        // fifth ';', when it has that many. The returned string is the filtered one before this
        // cut.
        if (item.length > 5) {
            for (int i = 0, count = 0; i < newHis.length(); i++) {
                int t = newHis.indexOf(";", i);
                if (t != -1) {
                    count++;
                    // Jumping i to the ';' makes the loop's i++ start the next search just past
                    // it.
                    i = t;
                    if (count == 5) {
                        newHis = newHis.substring(0, t + 1);
                        break;
                    }
                }
            }
        }
        // 删除原有的历史记录，储存整理后的记录
        shpref.edit().putString(key, newHis).apply();
        return new_history.toString();
    }

    /**
     * 展示历史记录的条目
     *
     * @param type 标识码,供点击事件识别的
     */
    private void showHisRecord(String his, int type) {
        // A string with any ';' is split, and split drops the trailing empty piece, so "A,1;"
        // gives one row. Each row shows the name and carries the whole "name,id" entry as its tag
        // for the click listeners.
        if (his.contains(";")) {
            String[] saveAll = his.split(";");
            for (int i = 0; i < saveAll.length; i++) {
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(16.0f);
                textView.setPadding(0, 5, 0, 5);
                textView.setText(saveAll[i].split(",")[0]);
                textView.setTag(saveAll[i]);
                // Only VEHCODE_HIS selects the vehicle listener; any other type gets the station
                // listener.
                textView.setOnClickListener(type == R.string.VEHCODE_HIS ? hisVehCodeClickListener : hisSiteClickListener);

                ll_container.addView(textView);

                // A 1-pixel divider goes between entries but not after the last one.
                if (i < saveAll.length - 1) {
                    View v = new View(mContext);
                    v.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
                    v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorHint));
                    v.setPadding(5, 0, 5, 0);
                    ll_container.addView(v);
                }
            }

        } else {
            // A single entry saved without ';' becomes one row with no divider.
            TextView textView = new TextView(mContext);
            textView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(16.0f);
            textView.setPadding(0, 5, 0, 5);
            textView.setText(his.split(";")[0].split(",")[0]);
            textView.setTag(his.split(";")[0]);
            textView.setOnClickListener(type == R.string.VEHCODE_HIS ? hisVehCodeClickListener : hisSiteClickListener);

            ll_container.addView(textView);
        }
        // The container is shown only here; MyHandler hides it when no history is left.
        ll_container.setVisibility(View.VISIBLE);
    }

    /**
     * 保存所选项到历史记录中，储存的格式: name,id;name,id...
     *
     * @param key  索引key
     * @param item 用于界面显示的name
     * @param id   id
     */
    private void saveSelected(String key, String item, String id) {
        // 处理历史记录，保存到本地，最多保存5个
        String his = shpref.getString(key, "");
        // Entries are "name,id" joined by ';', newest first, at most five.
        String select = item + "," + id;
        // 判断原有记录是否为空，若为空，则清空保存当前记录
        if (TextUtils.isEmpty(his)) {
            shpref.edit().putString(key, select).apply();
        } else {
            boolean flag = false;
            int position = -1;
            String[] saveAll = his.split(";");
            String[] names = new String[saveAll.length];
            for (int i = 0; i < saveAll.length; i++) {
                names[i] = saveAll[i].split(",")[0];
            }
            // 遍历判断是否有相同名称
            for (int i = 0; i < names.length; i++) {
                if (item.equals(names[i])) {
                    flag = true;
                    position = i;
                }
            }
            // 长度达到5且为新记录时,删除最早的记录
            if (saveAll.length >= 5 && !flag) {
                for (int i = 0, count = 0; i < his.length(); i++) {
                    int t = his.indexOf(";", i);
                    if (t != -1) {
                        count++;
                        i = t;
                        if (count == 4) {
                            his = his.substring(0, t);
                            break;
                        }
                    }
                }
            }

            if (!flag) {// 是新记录
                his = select + ";" + his;
            } else {
                // 已经有该记录,将其与第一条交换位置
                his = "";
                // An existing name swaps places with the first entry rather than moving to the
                // front, so picking C in "A;B;C;D" gives "C;B;A;D" (ids omitted).
                String temp = saveAll[0];
                saveAll[0] = saveAll[position];
                saveAll[position] = temp;
                for (int i = 0; i < saveAll.length; i++) {
                    his += ";" + saveAll[i];
                }
                // Removes the leading ';' left by the join loop.
                his = his.replaceFirst(";", "");
            }
            shpref.edit().putString(key, his).apply();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        switch (dataType) {
            case C.STATION_PICK:// 点击事件处理：站点选择
                H.closeInputMethod(mContext, view.getRootView());
                // The shown name is the key into allStations, which gives the off coordinates as a
                // LatLng and the id as text; the pick is then saved under SITE_HIS.
                String item = mDatas.get(position);
                setResult(RESULT_OK, new Intent().putExtra(C.CMD, cmd).
                        putExtra(C.FLAG, "1001").
                        putExtra(C.RESULT, item).
                        putExtra(C.CONTENT, new LatLng(allStations.get(item).getOffLat(), allStations.get(item)
                                .getOffLon())).
                        putExtra(C.ID, allStations.get(item).getId() + ""));
                saveSelected(getString(R.string.SITE_HIS), item, allStations.get(item).getId() + "");
                finish();
                break;
            case C.VEH_PICK:// 点击事件处理:车辆选择
                H.closeInputMethod(mContext, view.getRootView());
                // Row text is a self code; datas maps it to the id, and tree maps the id to the
                // node.
                final CarNode carNode = tree.get(datas.get(adapter.getItem(position)));

                // In logistics mode, a vehicle outside the logistics group is returned only after
                // its details are fetched. Otherwise the else branch returns at once, without
                // length or owner.
                if (isLogistics && carNode.getGroup_id() != C.GROUP_ID_LOGISTICS) {
                    new WrappedAsyncTask<>(mHandle).setCmd("get_vehicleinfo_all").setUser(App.get().getUser_2())
                            .addContentParam("vehid", carNode.getId() + "")
                            .setListener(new WrappedAsyncTask.Listener() {
                        @Override
                        public void onPre() {
                            startLoading("获取" + carNode.getVehicle_code() + "的详细信息...");
                        }

                        @Override
                        public void onCommpletetd() {
                            L.i("get_vehicleinfo_all", System.currentTimeMillis() + "");
                            stopLoading();
                        }

                        @Override
                        public void onResponse(byte[] res) {
                            try {
                                // The body is BZip2-compressed JSON; the first element of items is
                                // copied onto the node only when the result code equals C.SUCCESS.
                                JSONObject jsonObj = new JSONObject(new String(BZip2Utils.decompress(res)));
                                JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                                int responseCode = content.getInt(C.RESULT);
                                JSONObject items = content.getJSONArray(C.ITEMS).getJSONObject(0);
                                L.i("get_vehicleinfo_all返回", jsonObj.toString());
                                if (responseCode == C.SUCCESS) {
                                    Map<String, String> properties = new ArrayMap<>();
                                    carNode.setVehlen(items.getString("vehLen"));
                                    carNode.setOwnername(items.getString("Ownername"));
                                    carNode.setTelephone(items.getString("driverNameTel"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                app.popNotify(App.get(), "获取" + carNode.getVehicle_code() + "的详细信息出现异常!\n" + e.toString(), App.NOTIFY);
                            } catch (IOException e) {
                                e.printStackTrace();
                                app.popNotify(App.get(), "获取" + carNode.getVehicle_code() + "的详细信息出现异常!\n" + e.toString(), App.NOTIFY);
                            } finally {
                                // The finally block runs after success, a JSON error or an I/O
                                // error alike. In each case the node is stored, the result is set
                                // with whatever length and owner it holds, history is saved and
                                // the activity closes.
                                tree.put(carNode.getId(), carNode);
                                app.setTreeMap(tree);
                                app.setLastCarNode(carNode);
                                setResult(RESULT_OK, new Intent().
                                        putExtra(C.RESULT, carNode.getSelf_code()).
                                        putExtra(C.CMD, cmd).
                                        putExtra(C.FLAG, "1002").
                                        putExtra(C.ID, carNode.getId() + "").
                                        putExtra(C.VEHLEN, carNode.getVehlen()).
                                        putExtra(C.OWNERNAME, carNode.getOwnername()));
                                saveSelected(getString(R.string.VEHCODE_HIS), carNode.getSelf_code(), carNode.getId() + "");
                                finish();
                            }
                        }

                        @Override
                        public void onFailed() {
                            // Failure and error only notify; the activity stays open with no
                            // result set.
                            app.popNotify(App.get(), "获取" + carNode.getVehicle_code() + "的详细信息失败!", App.NOTIFY);
                        }

                        @Override
                        public void onError(String message) {
                            app.popNotify(App.get(), "获取" + carNode.getVehicle_code() + "的详细信息出粗!", App.NOTIFY);
                        }
                    }).executeDependSDK();
                    L.i("开始get_vehicle_count", System.currentTimeMillis() + "");
                } else {
                    app.setLastCarNode(carNode);
                    setResult(RESULT_OK, new Intent().
                            putExtra(C.RESULT, carNode.getSelf_code()).
                            putExtra(C.CMD, cmd).
                            putExtra(C.FLAG, "1002").
                            putExtra(C.ID, carNode.getId() + ""));
                    saveSelected(getString(R.string.VEHCODE_HIS), carNode.getSelf_code(), carNode.getId() + "");
                    finish();
                }
                break;
        }
    }

    private void startLoading(String msg) {
        // Only one dialog exists at a time; a call while one is showing keeps the first message,
        // and stopLoading clears the reference so the next call builds a new dialog.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.layout.view_tips_loading, msg);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }
    }

    private void stopLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Handles the message from publishData, with what 1 for vehicles and 2 for stations.
     */
    private class MyHandler extends NoLeakHandler<ClickActivity> {

        public MyHandler(ClickActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(final ClickActivity ref, Message msg) {
            // The adapter is attached 300 ms after the lists are filled, on every message.
            ref.mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ref.lsv.setAdapter(ref.adapter);
                    ref.adapter.notifyDataSetChanged();
                }
            }, 300);

            switch (msg.what) {
                // 显示历史记录
                case 1:
                    // Vehicle history is pruned to names in the freshly loaded list before it is
                    // shown; if nothing remains, the container is hidden.
                    String his_vehCode = ref.shpref.getString(getString(R.string.VEHCODE_HIS), "");

                    if (!TextUtils.isEmpty(his_vehCode)) {
                        his_vehCode = ref.deleteHistory(getString(R.string.VEHCODE_HIS), his_vehCode);
                    }
                    if (!TextUtils.isEmpty(his_vehCode)) {
                        ref.showHisRecord(his_vehCode, R.string.VEHCODE_HIS);
                    } else {
                        ref.ll_container.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // Same pruning for station history, against the station names just loaded.
                    String his = ref.shpref.getString(getString(R.string.SITE_HIS), "");

                    if (!TextUtils.isEmpty(his)) {
                        his = ref.deleteHistory(getString(R.string.SITE_HIS), his);
                    }
                    if (!TextUtils.isEmpty(his)) {
                        ref.showHisRecord(his, R.string.SITE_HIS);
                    } else {
                        ref.ll_container.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    private void publishData(final List<String> names, final int what) {
        // Runs on the UI thread, so the lists the adapter reads change only there. mDatas is
        // filled before the message is sent, and deleteHistory relies on that when MyHandler
        // prunes history.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDatas.clear();
                mDatas.addAll(names);
                // A separate copy, since filtering later clears mDatas.
                orignalDataSet = new ArrayList<>(names);
                mHandle.sendMessage(mHandle.obtainMessage(what));
            }
        });
    }

    // 在后台线程中加载列表数据
    class GetDataRunnable implements Runnable {
        private Intent intent;

        public GetDataRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            switch (dataType) {
                case C.STATION_PICK:// 选择站点, 加载历史站点记录
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            et.setHint("请选择站点...");
                        }
                    });

                    allStations = (Map<String, Station>) (intent.getBundleExtra(C.DATAS).getSerializable
                            (C.DATAS));
                    List<String> stationNames = new ArrayList<>();
                    // keySet().toString() gives "[a, b]"; the brackets are stripped, the rest
                    // split on ',' and each piece trimmed, so "[North, South]" yields North and
                    // South. An empty map is handled apart because "[]" would leave one empty
                    // name.
                    String name_str = allStations.keySet().toString();

                    String[] sNames = allStations.isEmpty() ? new String[0]
                            : name_str.substring(1, name_str.length() - 1).split(",");
                    for (String s : sNames) {
                        stationNames.add(s.trim());
                    }
                    publishData(stationNames, 2);
                    break;
                case C.VEH_PICK:// 选择车辆编号, 加载历史车辆编号记录
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            et.setHint("请选择车辆...");
                        }
                    });
                    tree = app.getTreeMap();
                    List<String> selfCodes = new ArrayList<>();
                    // Rows appear in the tree's iteration order, and datas is built in the same
                    // pass.
                    for (CarNode carNode : tree.values()) {
                        datas.put(carNode.getSelf_code(), carNode.getId());
                        selfCodes.add(carNode.getSelf_code());
                    }
                    publishData(selfCodes, 1);
                    break;
            }
        }
    }

    // item对应的adapter
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts mDatas, so the row count follows the current filter.
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks resolve rows by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // A new row view gets a ViewHolder stored in its tag, and a reused view takes its
            // holder back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item, null, false);
                mHolder = new ViewHolder(convertView);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.textView.setText(mDatas.get(position));
            return convertView;
        }
    }

    /**
     * Holds the row's text view, bound from the i_info id when the row is inflated.
     */
    class ViewHolder {
        @BindView(R.id.i_info)
        TextView textView;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
