/*
 * Lets the user edit an existing vehicle record on the server or create a new one, using one form
 * whose tabs switch between the two modes. onCreate binds the views, may lock the screen into add
 * mode when started with a "termno" extra, and then always fetches the terminal-type table that
 * maps type names to integer ids. In update mode, picking a vehicle from the auto-complete loads
 * its attributes into the form, and the modify button packs the fields into the shared parameters
 * map and posts it. In add mode, checkAddVeh validates the fields and asks for confirmation before
 * AddVehTask posts the same map. The four AsyncTasks share one progress dialog through
 * startLoading and stopLoading, and they report errors as messages sent to app.msgHandler.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.adapter.VehicleFilterAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the click listener for the back, dismiss, modify and add buttons; the other views get
 * their own anonymous listeners in onCreate.
 */
public class UpdateVehicleInfoActivity extends Activity implements OnClickListener {
    private App app;
    private User user;
    private ImageButton back;
    private RadioGroup tabs;
    private AutoCompleteTextView filterEdit;
    private ImageView tv_clear,clear_vehgroupid;
    private ImageView clearall;
    private VehicleFilterAdapter filterAdapter;
    private EditText vehcode, vehnumber, simcode, termno, makeno, vedioid;
    /**
     * Read-only label for the vehicle group; clicking it opens GroupPickActivity instead of
     * accepting typed input.
     */
    private TextView vehgroupid;

    private Spinner termtype;
    private Button bt_addveh;
    private Button bt_modifyveh;
    /**
     * Maps each terminal-type display name to its integer id, filled by RequestTermTypeTask; it
     * stays null until that request succeeds, so submits made earlier send an empty termtype and
     * fail checkParamsMap.
     */
    private Map<String, Integer> termTypes;
    /**
     * Request body shared by both submit paths: it is cleared and refilled by the modify branch of
     * onClick or by checkAddVeh, then read on the background thread of ModifyVehTask or AddVehTask
     * while that task's button is unclickable.
     */
    private Map<String, String> parameters = new HashMap<String, String>();
    private ProgressDialog progressDialog;
    private Button dismiss;
    private UpdateVehicleInfoActivity mContext;
    private RelativeLayout rl_query;
    /**
     * Group chosen in the picker, or taken from the launch extra; it is reset to null each time
     * the group label is clicked.
     */
    private String group_id;
    /**
     * Group of the vehicle last picked from the auto-complete; the modify path falls back to it
     * when group_id is null.
     */
    private String group_id_first;
    /**
     * Id of the vehicle last picked from the auto-complete, sent as "vehid" by the modify path; it
     * is null until a pick is made.
     */
    private String veh_id;
    /**
     * True when the activity was started with a "termno" extra; the term type then comes from the
     * termno tag and is shown in tv_termType instead of the spinner.
     */
    private boolean isFromSpan;
    private TextView tv_termType;
    private String termName;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            group_id = data.getStringExtra("group_id");
            vehgroupid.setText(data.getStringExtra("msg"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_vehicle_info);
        app = App.get();
        user = app.getUser_2();
        mContext = UpdateVehicleInfoActivity.this;

        rl_query = (RelativeLayout) findViewById(R.id.auvi_rl_query);

        tabs = (RadioGroup) findViewById(R.id.auvi_rg_tab);
        // The add tab hides the query row and the modify button and colours the group caption red,
        // because checkAddVeh rejects a missing group; the update tab restores the query row and
        // the grey caption.
        tabs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.auvi_rb_addveh:
                    rl_query.setVisibility(View.GONE);
                    vehgroupid.setHint("请输入搜索关键字...");
                    vehgroupid.setHintTextColor(Color.RED);
                    bt_modifyveh.setVisibility(View.GONE);
                    bt_addveh.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_vehgroup)).setTextColor(ContextCompat.getColor(mContext,R.color.colorRedPrimary));
                    break;
                case R.id.auvi_rb_updateveh:
                    bt_addveh.setVisibility(View.GONE);
                    rl_query.setVisibility(View.VISIBLE);
                    bt_modifyveh.setVisibility(View.VISIBLE);
                    vehgroupid.setHint("请输入搜索关键字...");
                    vehgroupid.setHintTextColor(Color.LTGRAY);
                    ((TextView) findViewById(R.id.tv_vehgroup)).setTextColor(ContextCompat.getColor(mContext,R.color.third_color));
                    break;
                }
            }
        });
        back = (ImageButton) findViewById(R.id.auvi_ib_back);
        back.setOnClickListener(this);
        dismiss = (Button) findViewById(R.id.auvi_bt_dismiss);
        dismiss.setOnClickListener(this);
        clearall = (ImageView) findViewById(R.id.auvi_ib_clearall);
        // Clears only the visible text; group_id, group_id_first and veh_id keep their values, so
        // a later modify can still send the previously picked ids.
        clearall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filterEdit.setText("");
                vehcode.setText("");
                vehnumber.setText("");
                simcode.setText("");
                termno.setText("");
                makeno.setText("");
                vedioid.setText("");
                vehgroupid.setText("");
            }
        });

        // ############################### 提供车辆新搜索方法
        tv_clear = (ImageView) findViewById(R.id.clear_update);

        clear_vehgroupid=(ImageView)findViewById(R.id.clear_vehgroupid);
        // Suggestions come from the vehicle tree map held by App.
        filterAdapter = new VehicleFilterAdapter(this, R.layout.item, app.getTreeMap());
        filterEdit = (AutoCompleteTextView) findViewById(R.id.auvi_at_edit);
        filterEdit.setAdapter(filterAdapter);
        // Picking a suggestion records the vehicle id and its group, closes the keyboard and
        // starts the detail request that fills the rest of the form.
        filterEdit.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CarNode tag = filterAdapter.getItem(position);
                filterEdit.setText(tag.getVehicle_code());
                veh_id = String.valueOf(tag.getId());
                group_id_first= String.valueOf(tag.getGroup_id());
                H.closeInputMethod(mContext, view.getRootView());
                new RequestVehInfosByVehidTask().execute(tag.getId());
            }
        });
        vehgroupid = (TextView) findViewById(R.id.auvi_et_edit);
        vehgroupid.setHintTextColor(Color.LTGRAY);
        vehgroupid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because group_id is cleared before the picker opens, a picker closed without
                // RESULT_OK leaves it null: modify then falls back to group_id_first, while add
                // stops with the empty-group toast.
                group_id = null;// 每次点击，先置空
                vehgroupid.setText("");
                Intent intent = new Intent(mContext, GroupPickActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, C.REQUEST_CODE_PICK);
            }
        });
        H.initClearBtnAndTextWatcher(filterEdit, tv_clear);

        termtype = (Spinner) findViewById(R.id.auvi_sn_termtype);
        // The spinner fires one selection event for its initial item; only on that first call is
        // the selected item's view made invisible, after which isSpinnerFirst stays false and
        // later selections stay visible.
        termtype.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (isSpinnerFirst) {
                    view.setVisibility(View.INVISIBLE);
                }
                isSpinnerFirst = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        vehcode = (EditText) findViewById(R.id.auvi_et_vehcode);
        vehnumber = (EditText) findViewById(R.id.auvi_et_vehnumber);
        simcode = (EditText) findViewById(R.id.auvi_et_simcode);
        termno = (EditText) findViewById(R.id.auvi_et_termno);
        makeno = (EditText) findViewById(R.id.auvi_et_makeno);
        vedioid = (EditText) findViewById(R.id.auvi_et_vedioid);

        bt_modifyveh = (Button) findViewById(R.id.auvi_bt_modify);
        bt_modifyveh.setOnClickListener(this);
        bt_addveh = (Button) findViewById(R.id.auvi_bt_addveh);
        bt_addveh.setOnClickListener(this);
        bt_addveh.setVisibility(View.GONE);// 选中新增标签后才显示

        /*
         * 配置状态：查询或者新增车辆
         */
        if (getIntent() != null && getIntent().getStringExtra("termno") != null) {
            isFromSpan = true;
            findViewById(R.id.auvi_rb_updateveh).setVisibility(View.GONE);
            ((RadioButton) tabs.findViewById(R.id.auvi_rb_addveh)).setChecked(true);
            Intent intent = getIntent();
            // When a plate is supplied it fills both the plate and the vehicle-code fields, and
            // both fields are locked.
            if (!TextUtils.isEmpty(intent.getStringExtra("vehnumber"))) {
                vehnumber.setText(intent.getStringExtra("vehnumber"));
                vehnumber.setEnabled(false);
                vehcode.setText(intent.getStringExtra("vehnumber"));
                vehcode.setEnabled(false);
            }
            // The supplied group value serves both as the id that is sent and as the label text,
            // and removing the click listener keeps the picker from replacing it.
            group_id = intent.getStringExtra("vehgroupid");
            vehgroupid.setText(group_id);
            vehgroupid.setEnabled(false);
            vehgroupid.setOnClickListener(null);
            termtype.setVisibility(View.GONE);
            tv_termType = (TextView) findViewById(R.id.auvi_tv_termtype);
            tv_termType.setVisibility(View.VISIBLE);
            // The raw term-type id is kept as the termno tag; RequestTermTypeTask parses it with
            // Integer.parseInt to find the display name, and checkAddVeh sends it as is.
            termno.setTag(intent.getStringExtra("term_type"));
            termno.setText(intent.getStringExtra("termno"));
            termno.setEnabled(false);
            clearall.setVisibility(View.GONE);
            clear_vehgroupid.setVisibility(View.GONE);
            // Filling these fields with "0" lets checkParamsMap pass, since it rejects any empty
            // value.
            simcode.setText("0");
            makeno.setText("0");
            vedioid.setText("0");
        }
        // 获取终端类型集合
        new RequestTermTypeTask().execute();
    }

    /**
     * Creates the non-cancelable dialog once and reuses it for every task, changing only its
     * title.
     */
    private void startLoading(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.logo);
        }
        progressDialog.setTitle(msg);
        progressDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden, so every task can call it
     * on all of its result paths.
     */
    private void stopLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.auvi_ib_back:
            finish();
            break;
        case R.id.auvi_bt_dismiss:
            finish();
            break;
        case R.id.auvi_bt_modify:
            String plateNumber = vehnumber.getText().toString().trim();
            {
                parameters.clear();

                parameters.put("vehid", veh_id);// 车辆ID整型

                parameters.put("vehcode", vehcode.getText().toString().trim());// 车辆编号字符串

                parameters.put("vehnumber", vehnumber.getText().toString().trim());// 车辆车牌字符串

                parameters.put("simcode", simcode.getText().toString().trim());// SIM卡号字符串

                parameters.put("termno", termno.getText().toString().trim());// 终端号字符串

                // Looks up the id of the spinner's selected name; before termTypes is loaded the
                // value is "", which makes checkParamsMap reject the submit.
                parameters.put("termtype", termTypes == null ? "" : "" + String.valueOf(termTypes.get(termtype.getSelectedItem())));// 终端类型整型

                parameters.put("makeno", makeno.getText().toString().trim());// 车辆出厂编号字符串

                parameters.put("vedioid", vedioid.getText().toString().trim());// 视频通道ID字符串
                // Uses the picker's group when one was chosen, otherwise the group of the vehicle
                // picked from the auto-complete.
                parameters.put("vehgroupid", (group_id == null)?group_id_first:group_id);// 车辆组ID

                // Every value must be non-empty; for example, with no vehicle picked veh_id is
                // null, so the "vehid" entry fails the check and a toast is shown instead of a
                // request.
                if (checkParamsMap(parameters)) {
                    new ModifyVehTask().execute();
                } else {
                    app.popToast(app, "请填写全部必要的参数");
                }
            }
            break;
        case R.id.auvi_bt_addveh:
            checkAddVeh();
            break;
        }
    }

    /**
     * The plate must pass H.isVehNum before any parameters are built; otherwise a notification is
     * shown and nothing is sent.
     */
    private void checkAddVeh() {
        String vehNum = vehnumber.getText().toString().trim();
        if (!H.isVehNum(vehNum)) {
            app.popNotify(app, "请检查车牌号格式!", App.NOTIFY);
        } else {
            parameters.clear();

            // "0" is sent as the vehicle id of a new record; the server returns the id it assigns
            // in the "vehid" field of the AddVehTask response.
            parameters.put("vehid", "0");// 车辆ID整型

            parameters.put("vehcode", vehcode.getText().toString().trim());// 车辆编号字符串

            parameters.put("vehnumber", vehnumber.getText().toString().trim());// 车辆车牌字符串

            parameters.put("simcode", simcode.getText().toString().trim());// SIM卡号字符串

            parameters.put("termno", termno.getText().toString().trim());// 终端号字符串

            // When launched with "termno", the term type sent is the raw id kept in the termno tag
            // rather than a spinner lookup.
            parameters.put("termtype", isFromSpan ? (String) termno.getTag()
                : termTypes == null ? "" : "" + String.valueOf(termTypes.get(termtype.getSelectedItem())));// 终端类型整型

            parameters.put("makeno", makeno.getText().toString().trim());// 车辆出厂编号字符串

            parameters.put("vedioid", vedioid.getText().toString().trim());// 视频通道ID字符串

            parameters.put("vehgroupid", group_id);// 车辆组ID
            // 校验参数
            if (parameters.get("vehgroupid") != null && checkParamsMap(parameters)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateVehicleInfoActivity.this);
                // The request is sent only from the positive button; the negative button just
                // closes the dialog.
                builder.setIcon(R.drawable.amap_bus).setTitle("添加车辆").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AddVehTask().execute();
                    }
                }).setNegativeButton("取消", null).show();

            } else if (TextUtils.isEmpty(parameters.get("vehgroupid"))) {
                app.popToast(app, "车辆组ID为空");
            } else {
                app.popToast(app, "请设置完整的参数");
            }
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as missing, and whitespace-only input has already
     * become "" through trim; an empty map returns true.
     */
    private boolean checkParamsMap(Map<String, String> params) {
        boolean isLegal = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (TextUtils.isEmpty(entry.getValue())) {
                isLegal = false;
                break;
            }
        }
        return isLegal;
    }

    /**
     * Set to false by the spinner listener after its first selection event.
     */
    private boolean isSpinnerFirst = true;

    // 请求车辆基本属性信息
    class RequestVehInfosByVehidTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading("获取车辆属性信息...");
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The message is taken up front but sent only on failure, and C.FAIL_MSG is returned
            // so that onPostExecute skips parsing.
            Message m1 = app.msgHandler.obtainMessage();
            try {
                byte[] results = HttpRequestUtils.httpRequest(HttpRequestUtils.getVehInfosByVehid(user, params[0]), user.getHttp_address());
                // The response body is BZip2-compressed; after decompression it is decoded with
                // the platform default charset.
                results = BZip2Utils.decompress(results);
                return new String(results);
            } catch (Exception e) {
                m1.obj = "请求车辆基础信息出错……";
                app.msgHandler.sendMessage(m1);
                return C.FAIL_MSG;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Message msg = app.msgHandler.obtainMessage();
            if (response != null && !C.FAIL_MSG.equals(response)) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                    if (context.getInt(C.RESULT) == C.SUCCESS) {

                        vehcode.setText(context.getString("vehcode"));
                        vehnumber.setText(context.getString("vehnumber"));
                        simcode.setText(context.getString("simcode"));
                        termno.setText(context.getString("termno"));
                        // Finds the spinner position by walking termTypes.values() while counting
                        // an index; the adapter was built from keySet() of the same map, so
                        // positions line up. Example: with values in order 3, 7, 9 and a termtype
                        // of 7, position 1 is selected; if nothing matches, the selection stays
                        // unchanged.
                        int index = 0;
                        for (int i : termTypes.values()) {
                            if (i == context.getInt("termtype")) {
                                termtype.setSelection(index);
                                break;
                            }
                            index++;
                        }
                        makeno.setText(context.getString("makeno"));
                        vedioid.setText(context.getString("vedioid"));

                    } else {
                        msg.obj = "车辆基本信息请求出错，响应代码：" + context.getInt(C.RESULT);
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "车辆基本信息请求出错" + e.getMessage();
                    app.msgHandler.sendMessage(msg);
                }
            }
            // Runs on success, on server error and on failure alike, so the dialog never stays
            // open.
            stopLoading();
        }
    }

    // 请求终端类型表
    class RequestTermTypeTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The search field is set unclickable while the request runs and made clickable again
            // in onPostExecute on every path.
            filterEdit.setClickable(false);
            startLoading("获取终端类型....");
        }

        @Override
        protected String doInBackground(Integer... params) {
            Message m = app.msgHandler.obtainMessage();
            try {
                byte[] results = HttpRequestUtils.httpRequest(HttpRequestUtils.termtypeMsg(user), user.getHttp_address());
                results = BZip2Utils.decompress(results);
                return new String(results);
            } catch (Exception e) {
                m.obj = "请求终端类型出错……";
                app.msgHandler.sendMessage(m);
                return C.FAIL_MSG;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Message msg = app.msgHandler.obtainMessage();
            if (response != null && !C.FAIL_MSG.equals(response)) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        // BeanUtil.vtermTypeParse turns the content object into the name-to-id
                        // map.
                        termTypes = BeanUtil.vtermTypeParse(content);
                        if (isFromSpan) {
                            // Shows the name whose id equals the tag, falling back to the raw tag
                            // text when none matches; for example, tag "5" with an entry A→5 shows
                            // "A". A non-numeric tag throws inside parseInt and ends in the catch
                            // below.
                            String termText = termno.getTag() + "";
                            for (String term : termTypes.keySet()) {
                                if(termTypes.get(term) == Integer.parseInt((String) termno.getTag())){
                                    termText = term;
                                }
                            }
                            tv_termType.setText(termText);
                        } else {
                            // The spinner lists names in keySet order, which is the order
                            // RequestVehInfosByVehidTask counts through when it sets the
                            // selection.
                            ArrayAdapter<Object> sAdapter = new ArrayAdapter<Object>(UpdateVehicleInfoActivity.this, R.layout.item, R.id.i_info, termTypes.keySet().toArray());
                            sAdapter.setDropDownViewResource(R.layout.item);
                            termtype.setAdapter(sAdapter);
                        }
                    } else {
                        msg.obj = "请求终端类型出错，响应代码：" + content.getInt(C.RESULT);
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "请求终端类型出错" + e.getMessage();
                    app.msgHandler.sendMessage(msg);
                }
            }

            filterEdit.setClickable(true);
            stopLoading();
        }
    }

    // 更新车辆信息
    class ModifyVehTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bt_modifyveh.setClickable(false);
            startLoading("提交修改操作...");
        }

        @Override
        protected String doInBackground(Integer... params) {
            Message msg = app.msgHandler.obtainMessage();
            try {
                byte[] results = HttpRequestUtils.httpRequest(HttpRequestUtils.modifyVehMsg(user, parameters), user.getHttp_address());
                results = BZip2Utils.decompress(results);
                return new String(results);
            } catch (Exception e) {
                L.i(C.LOG_FLAG, e.getMessage());
                msg.obj = "请求修改失败";
                app.msgHandler.sendMessage(msg);
                return C.FAIL_MSG;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The dialog is closed before the response is parsed, so a parse error still leaves
            // the screen usable.
            stopLoading();
            Message msg = app.msgHandler.obtainMessage();

            if (response != null && !C.FAIL_MSG.equals(response)) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                    // Each recognised result code gets its own message, and any other code gets a
                    // generic failure message; the form stays open in every case.
                    if (context.getInt(C.RESULT) == C.SUCCESS) {
                        msg.obj = "修改成功！";
                        app.msgHandler.sendMessage(msg);
                    } else if (context.getInt(C.RESULT) == 403) {
                        msg.obj = "权限不足！";
                        app.msgHandler.sendMessage(msg);
                    } else if (context.getInt(C.RESULT) == 405) {
                        msg.obj = "终端号重复！";
                        app.msgHandler.sendMessage(msg);
                    } else if (context.getInt(C.RESULT) == 406) {
                        msg.obj = "未输入车辆组！";
                        app.msgHandler.sendMessage(msg);
                    } else if (context.getInt(C.RESULT) == C.SERVER_FAULT) {
                        msg.obj = "修改失败！！";
                        app.msgHandler.sendMessage(msg);
                    } else {
                        msg.obj = "修改失败！";
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "更新车辆信息请求出错" + e.getMessage();
                    app.msgHandler.sendMessage(msg);
                }
            }
            // Restored on every path, including request and parse failures.
            bt_modifyveh.setClickable(true);
        }
    }

    // 添加车辆信息
    class AddVehTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bt_addveh.setClickable(false);
            startLoading("提交添加操作...");
        }

        @Override
        protected String doInBackground(Integer... params) {
            Message msg = app.msgHandler.obtainMessage();
            try {
                byte[] results = HttpRequestUtils.httpRequest(HttpRequestUtils.addVeh(user, parameters), user.getHttp_address());
                results = BZip2Utils.decompress(results);
                return new String(results);
            } catch (Exception e) {
                L.i(C.LOG_FLAG, e.getMessage());
                msg.obj = "请求添加失败";
                app.msgHandler.sendMessage(msg);
                return C.FAIL_MSG;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            stopLoading();
            Message msg = app.msgHandler.obtainMessage();

            if (response != null && !C.FAIL_MSG.equals(response)) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        // The caller receives the assigned id as a string extra named "vehid"
                        // before the activity finishes.
                        setResult(RESULT_OK, new Intent().putExtra("vehid", "" + content.getInt("vehid")));
                        msg.obj = "添加成功！分配ID为：" + content.getInt("vehid");
                        app.msgHandler.sendMessage(msg);
                        finish();
                    } else if (content.getInt(C.RESULT) == 403) {
                        msg.obj = "权限不足！";
                        app.msgHandler.sendMessage(msg);
                    } else if (content.getInt(C.RESULT) == 405) {
                        msg.obj = "终端号重复！";
                        app.msgHandler.sendMessage(msg);
                    } else if (content.getInt(C.RESULT) == 406) {
                        msg.obj = "未输入车辆组！";
                        app.msgHandler.sendMessage(msg);
                    } else {
                        // Any other result code shows the server's "describle" text.
                        msg.obj = "添加失败！" + content.getString(C.DESCRIBE);
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "添加车辆信息请求出错" + e.getMessage();
                    app.msgHandler.sendMessage(msg);
                }
            }
            // Runs on every path, even right after finish() on success.
            bt_addveh.setClickable(true);
        }

    }
}
