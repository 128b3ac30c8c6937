/*
 * Shows a single overtime-vehicle form in one of two modes, chosen by a boolean intent extra. In
 * apply mode the user fills the form, validates it and submits it with its photos, one upload
 * request per photo. In approve mode the form is read-only: it loads an existing record, and the
 * user agrees to it or refuses it. onCreate binds the widgets, and onResume sets the form up once
 * and starts AsyncTasks for stations, carriers or the record. The pickers, scanner, camera and
 * gallery report back through onActivityResult. The image list, the upload index and the returned
 * record id are shared by the grid adapter, the result handlers, the upload chain and MyHandler.
 */
package com.cymeto.gps_dispatch.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.scan.MipcaActivityCapture;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.DateTimePickDialogUtil;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.ReSizeableImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class OvertimeApplyActivity extends Activity implements OnClickListener {

    /**
     * Application singleton; it supplies the logged-in user, the cached stations, the vehicle
     * tree, the current location and the shared message handler used for notices.
     */
    private App app;
    private OvertimeApplyActivity mContext;
    /**
     * Some buttons carry state in their tags. bt_summit holds the record id in approve mode,
     * bt_refuse holds the plate typed in the scan popup, bt_cancel holds the scanned terminal
     * code, and bt_drvlics holds the Uri string of the licence photo.
     */
    private Button bt_summit, bt_carrier, bt_drvlics, bt_refuse, bt_cancel;
    /**
     * start, transit, end and tv_vehcode carry ids in their tags beside the shown names; submit
     * checks the tags, not the text, for the stations and the vehicle.
     */
    private TextView tv_vehcode, start, transit, tv_vehlength, end, tv_departtime, tv_vehtype, tv_reason, tv_checkstate, tv_checkname;
    private EditText et_carrier, et_weight, et_remark, et_approve;
    private User user;
    /**
     * One request map reused by submit, approval, the record fetch and vehicle add; every writer
     * clears it and refills it before its request.
     */
    private Map<String, String> parameters;
    /**
     * Key under which the record id is sent, and also the intent extra it is read from.
     */
    private final static String ID = "id";
    //是申请还是审批
    private boolean isApply;
    /**
     * Record id returned by the server after the first image of an application is uploaded; it is
     * sent with every later image of the same application and reset to empty when a chain ends or
     * fails.
     */
    private transient String txt_addidentid;
    /**
     * Sent as the approval flag; 2 also indexes STATES, so a refused record shows STATES[2].
     */
    private final static String REFUSE = "2";
    private final static String AGREE = "1";
    /**
     * The last entry is special: picking it makes the remark field mandatory at submit.
     */
    private String[] REASONS = {"空返(空车返回)", "爆仓(加班)", "正班车故障(顶班)", "正班车严重晚点(顶班)", "正班车发生事故(顶班)", "车厢漏水(顶班)", "其他情况请在备注栏说明"};
    /**
     * Indexed by the record's checkstate (0, 1 or 2) and by the approval flag after a successful
     * approval.
     */
    private String[] STATES = {"未审批", "审批通过", "否决"};
    /**
     * Index 0 is sent as vehicle_type "1" with no licence photo; index 1 is sent as "2" and needs
     * a licence photo.
     */
    private String[] VEH_TYPES = {"网络加班车", "物流车"};
    private Map<String, Station> allStation;
    private Map<String, String> data;
    /**
     * Placeholder shown until GetCarriersTask swaps in the server list; the carrier dialog reads
     * this field each time it opens.
     */
    private String[] CARRIERS = {"数据正在加载请刷新……"};
    /**
     * The last entry opens a free-entry dialog instead of being used as a length.
     */
    private String[] VEH_LENGTHS = {"6.8", "7.6", "8.6", "9.6", "12.5", "13", "14.5", "15", "16", "16.5", "17.5", "其他"};
    /**
     * Bound to this activity through NoLeakHandler; it drives upload progress, the upload chain
     * and the loading dialog.
     */
    private final MyHandler ctrHandler = new MyHandler(this);
    private ProgressDialog progressDialog;
    /**
     * Images in grid order. When a licence photo exists it is expected at index 0, and its Uri
     * string matches bt_drvlics' tag.
     */
    private List<Uri> imgUrls;
    private GridView gridView;
    //标识上传图片的状态
    private int log;
    /**
     * The one popup shared by the scan dialog and image previews; the dismiss listener sets it to
     * null so the next initPop builds a new one.
     */
    private PopupWindow popu;
    /**
     * Timestamp file name of the last camera shot; onActivityResult rebuilds the photo path from
     * it, so it must not change between launching the camera and the result.
     */
    private String imageName;
    private boolean isTakePhoto;
    private MyGridAdapter gvAdapter;
    /**
     * Upload percentage, 0 to 100, written by the upload listener and read by MyHandler message 1.
     */
    private int progress;
    /** Set once the form is set up, so returns from the pickers and the camera keep the user's choices. */
    private boolean inited;

    private View findView(int redId) {
        return findViewById(redId);
    }

    /**
     * Creates the dialog lazily and reuses that one instance, so every task shares it and only the
     * title changes between calls. It cannot be cancelled by the user; only stopLoading closes it.
     */
    private void startLoading(String content) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.logo);
        }
        progressDialog.setTitle(content);
        progressDialog.show();
    }

    /**
     * Safe to call when no dialog was ever made or it is already hidden.
     */
    private void stopLoading() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Binds the widgets and the listeners shared by both modes; mode-specific setup waits for
     * onResume so it runs once with the widgets ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overtimeapply);
        app = App.get();
        mContext = this;
        user = app.getUser_2();
        // A missing extra yields false, so the activity falls back to approve mode.
        isApply = getIntent().getBooleanExtra(getString(R.string.SIMPLE_FLAG), false);
        parameters = new HashMap<>();
        imgUrls = new ArrayList<>();
        log = 0;
        findViewWidgets();
        gridView = (GridView) findView(R.id.ao_gv_imgs);

        gvAdapter = new MyGridAdapter();
        gridView.setAdapter(gvAdapter);

        tv_departtime.setOnClickListener(this);
        bt_drvlics.setOnClickListener(this);
        bt_summit.setOnClickListener(this);
        findView(R.id.ao_ib_back).setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
        // The checker row stays hidden until a loaded record names a checker.
        findView(R.id.ao_ll_checkname).setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set up on the first resume only; later resumes are returns from the pickers and the
        // camera, which must keep what the user has chosen.
        if (inited)
            return;
        inited = true;
        // In apply mode this is the JSON of a refused application used to prefill the form; empty
        // or absent means a fresh form.
        String arg = getIntent().getStringExtra(C.DATAS);
        if (isApply) {
            // The carrier list is only fetched in apply mode, where it can be chosen.
            new GetCarriersTask().execute();
            initApply(arg);
        } else {
            initApprove();
        }

        H.interceptChildViewFocus(findView(R.id.ao_ll));
    }

    /**
     * Resolves a station name shown in a TextView to its id by exact key lookup; an unknown name
     * leaves the tag as it was, so submit still reports a missing start or end. Example: text
     * "North" with a map entry for "North" whose id is 12 sets the tag to 12.
     */
    private void getSiteIdByName(TextView pStart, String pFirststation) {
        if (allStation.get(pFirststation) != null)
            pStart.setTag(allStation.get(pFirststation).getId());
    }

    /**
     * Uses the station whose name equals the user's username as the default start, setting both
     * the text and the id tag; with no such station the start field stays empty.
     */
    private void showDefaultStation() {
        String s_name = app.getUser_2().getUsername();
        for (String s : allStation.keySet()) {
            if (s.equals(s_name)) {
                Station station = allStation.get(s);
                start.setText(station.getName());
                start.setTag(station.getId());
            }
        }
    }

    /**
     * 绑定控件
     */
    private void findViewWidgets() {
        tv_vehlength = (TextView) findView(R.id.ao_tv_vehlength);
        tv_reason = (TextView) findView(R.id.ao_tv_reason);
        tv_vehtype = (TextView) findView(R.id.ao_tv_vehtype);

        et_carrier = (EditText) findView(R.id.ao_et_carrier);
        et_weight = (EditText) findView(R.id.ao_et_weight);
        et_remark = (EditText) findView(R.id.ao_et_remark);

        tv_checkstate = (TextView) findView(R.id.ao_tv_checkstate);
        tv_checkname = (TextView) findView(R.id.ao_tv_checkname);
        tv_departtime = (TextView) findView(R.id.ao_tv_departtime);
        tv_vehcode = (TextView) findView(R.id.ao_tv_vehcode);
        start = (TextView) findView(R.id.ao_tv_start);
        transit = (TextView) findView(R.id.ao_tv_transit);
        end = (TextView) findView(R.id.ao_tv_end);

        bt_summit = (Button) findView(R.id.ao_bt_summit);
        bt_refuse = (Button) findView(R.id.ao_bt_refuse);
        bt_cancel = (Button) findView(R.id.ao_bt_cancel);
        bt_drvlics = (Button) findView(R.id.ao_bt_drvlics);
        bt_carrier = (Button) findView(R.id.ao_bt_carrier);
    }

    /**
     * Turns the form read-only, picks the record id from the intent, and fetches the record.
     * setDisable on TextViews clears their text, so it has to run before OvertimeApplyRecordsTask
     * fills the fields.
     */
    private void initApprove() {
        bt_refuse.setOnClickListener(this);

        bt_summit.setText("同 意");
        findView(R.id.ao_bt_scan).setVisibility(View.GONE);
        findView(R.id.ao_tv_tips).setVisibility(View.GONE);
        findView(R.id.ao_ll_checkstate).setVisibility(View.VISIBLE);
        et_approve = (EditText) findView(R.id.ao_et_approve);

        tv_vehlength.setBackground(null);

        setDisable(tv_departtime);
        setDisable(tv_vehtype);
        setDisable(tv_reason);
        setDisable(tv_departtime);
        setDisable(et_carrier);
        setDisable(et_weight);
        setDisable(et_remark);
        setDisable(tv_vehcode);

        setDisable(start);
        setDisable(transit);
        setDisable(end);

        resetTitleColor();

        // -100 is the marker for an absent int extra; any other value is sent as the id.
        if (getIntent().getIntExtra(ID, -100) != -100)
            parameters.put(ID, getIntent().getIntExtra(ID, -100) + "");
        // A user whose approve permission is 0 only views the record: the id comes from the string
        // extra, replacing any int id, and all three action buttons are hidden.
        if (app.getUser_2().getAllowOvertimeApprove() == 0) {
            parameters.put(ID, getIntent().getStringExtra(ID));
            bt_cancel.setVisibility(View.GONE);
            bt_summit.setVisibility(View.GONE);
            bt_refuse.setVisibility(View.GONE);
        }
        // An id from a push notification takes precedence over both earlier sources.
        if (!TextUtils.isEmpty(getIntent().getStringExtra(C.PUSH_OTHERID)))
            parameters.put(ID, "" + getIntent().getStringExtra(C.PUSH_OTHERID));

        new OvertimeApplyRecordsTask().execute();

        // Closes the keyboard if the window shows one after setup.
        if (isSoftShowing())
            H.closeInputMethod(app, getWindow().getDecorView());
    }

    /**
     * Sets the field titles to black for the read-only view.
     */
    private void resetTitleColor() {
        ((TextView) findView(R.id.ao_tv_departtimeTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_startTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_transitTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_endTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_vehAttrTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_vehlenTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_vehcodeTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_carrierTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_reasonTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_loaderimgTitle)).setTextColor(Color.BLACK);
        ((TextView) findView(R.id.ao_tv_weightTitle)).setTextColor(Color.BLACK);
    }

    /**
     * Prepares the form for a new or resubmitted application. pEmpty is true for a fresh form; it
     * decides between the default start station and resolving prefilled station names to ids.
     */
    private void initApply(String arg) {
        boolean pEmpty = TextUtils.isEmpty(arg);

        bt_refuse.setVisibility(View.GONE);
        bt_summit.setText("提 交");
        findView(R.id.ao_ll_approve).setVisibility(View.GONE);

        tv_departtime.setHint(" 请选择计划发车时间...");
        tv_vehcode.setHint(" 请输入车牌号...");
        tv_vehtype.setHint(" 请选择加班车...");
        tv_reason.setHint(" 请选择加班原因...");
        et_carrier.setHint(" 请选择承运商...");
        start.setHint(" 请选择起点站...");
        transit.setHint(" 请选择经停站...");
        end.setHint(" 请选择终点站...");
        et_weight.setHint(" 请输入载货重量(公斤)...");
        et_remark.setHint(" 请在此输入备注...");

        findView(R.id.ao_bt_scan).setOnClickListener(this);
        // A non-manager account whose id starts with C.CAR_FLAG and which has exactly one vehicle
        // gets that vehicle fixed in the form. Every other account picks a vehicle through
        // tv_vehcode's click.
        if (!app.getUser_2().isManager() && ("" + app.getUser_2().getUser_id()).startsWith(C.CAR_FLAG) && app.getTreeMap().size() == 1) {
            tv_vehcode.setText(app.getLastCarNode().getVehicle_code());
            tv_vehcode.setTag(app.getLastCarNode().getId());
        } else
            tv_vehcode.setOnClickListener(this);
        start.setOnClickListener(this);
        transit.setOnClickListener(this);
        end.setOnClickListener(this);
        tv_vehlength.setOnClickListener(this);
        tv_reason.setOnClickListener(this);
        tv_vehtype.setOnClickListener(this);
        bt_carrier.setOnClickListener(this);

        // Prefills from a refused record. A missing key makes getString throw, and the catch below
        // ends the prefill, keeping only the fields already set.
        if (!TextUtils.isEmpty(arg)) {
            L.i("加班被否决后跳转来", arg);
            try {
                JSONObject jo = new JSONObject(arg);
                tv_departtime.setText(jo.getString("startT_dispatch"));
                String vehcode = jo.getString("vehname");
                tv_vehcode.setText(vehcode);
                // The tag is set from the vehicle tree entry whose plate matches; the last match
                // wins, and no match leaves the tag null so submit asks for a vehicle.
                if (app.getTreeMap() != null)
                    for (Map.Entry<Integer, CarNode> entry : app.getTreeMap().entrySet()) {
                        if (entry.getValue().getVehicle_code().equals(vehcode))
                            tv_vehcode.setTag(entry.getValue().getId());
                    }

                // Type 1 is the network overtime vehicle, which needs no licence. Any other value
                // is shown as a logistics vehicle with the licence button.
                int type = jo.getInt("c_vehicle_type");
                if (type == 1) {
                    tv_vehtype.setText("网络加班车");
                    bt_drvlics.setText("");
                    bt_drvlics.setVisibility(View.GONE);
                } else {
                    tv_vehtype.setText("物流车");
                    bt_drvlics.setText("行驶证");
                    bt_drvlics.setVisibility(View.VISIBLE);
                }
                tv_reason.setText(jo.getString("c_reason"));
                start.setText(jo.getString("firststation"));
                transit.setText(jo.getString("middlestation"));
                end.setText(jo.getString("laststation"));
                et_carrier.setText(jo.getString("c_carrier"));
                et_weight.setText(jo.getString("n_weight"));
                et_remark.setText(jo.getString("c_remark"));
                tv_vehlength.setText(jo.getString("n_vehicle_size"));

                // The stored files are comma separated. Each is fetched through Glide's cache on a
                // worker thread, and its local path is added to imgUrls; the grid refreshes once
                // after all of them.
                final String[] urls = jo.getString("filepath").split(",");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < urls.length; i++) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The loading dialog opens and closes around each file, so it
                                    // flickers once per image.
                                    startLoading("获取图片...");
                                }
                            });
                            try {
                                File temp = H.getGlideCache(mContext, urls[i]);
                                imgUrls.add(Uri.parse(temp.getAbsolutePath()));
                                // For a logistics record the licence is taken to be the first
                                // image. Example: type 2 with files "a,b" sets the licence tag to
                                // the cached copy of a.
                                if (type > 1)
                                    bt_drvlics.setTag(imgUrls.get(0).toString());
                            } catch (ExecutionException pE) {
                                pE.printStackTrace();
                            } catch (InterruptedException pE) {
                                pE.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopLoading();
                                }
                            });
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gvAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();

            } catch (JSONException pE) {
                pE.printStackTrace();
            }
        }

        // With no cached stations, RequestStationTask downloads them and performs the same default
        // or name-to-id step when it finishes.
        if (app.getStations().size() == 0)
            new RequestStationTask(pEmpty).execute();
        else {
            allStation = app.getStations();
            // A fresh form gets the default start. Prefilled names have no ids yet, so each is
            // looked up.
            if (pEmpty)
                showDefaultStation();
            else {
                getSiteIdByName(start, start.getText().toString().trim());
                getSiteIdByName(transit, transit.getText().toString().trim());
                getSiteIdByName(end, end.getText().toString().trim());
            }
        }
    }

    /**
     * 预览远程图片
     */
    public void setPopupWindow(String filepath, List<Uri> filepaths, int position) {
        // initPop shows the popup before the image is loaded into it.
        View view = initPop(getLayoutInflater().inflate(R.layout.show_pic, null), true);
        ImageView imgView = view.findViewById(R.id.full_image);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(mContext).setDefaultRequestOptions(RequestOptions.placeholderOf(R.drawable.img_placeholder)).load(filepath).into(imgView);
        if (!isApply)
            imgView.startAnimation(AnimationUtils.loadAnimation(app, R.anim.pop_rotationin));
        H.remoteImgPreviewIterator(app, imgView, filepaths, position);
    }

    /**
     * pop窗口初始化
     */
    private View initPop(View customView, final boolean isImgPreview) {
        // Callers that want a fresh preview set popu to null first, as the grid click does.
        if (popu == null || (customView.getId() == R.id.dialoge_ll && !isImgPreview)) {
            popu = new PopupWindow(customView, -1, isImgPreview ? -1 : -2, true);
            popu.setFocusable(true);
            popu.setOutsideTouchable(isImgPreview);
            // From Lollipop on, the back key closes the popup and touches outside it are consumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                customView.setFocusableInTouchMode(true);
                customView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            popu.dismiss();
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
                        // A press outside the content bounds is swallowed, so it neither dismisses
                        // the popup nor reaches the activity.
                        if ((event.getAction() == MotionEvent.ACTION_DOWN) && ((x < 0) || (x >= customView.getWidth()) || (y < 0) || (y >= customView.getHeight()))) {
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
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.6f;
            getWindow().setAttributes(lp);
            popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                    H.closeInputMethod(app, getCurrentFocus());
                    // Clearing the field lets the next initPop create a new popup instead of
                    // reusing this dismissed one.
                    popu = null;
                }
            });
            // A background drawable is set on the popup.
            popu.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.edit_bg)));
        }
        // Showing onto a finished activity's window would fail.
        if (H.checkActivityActive(mContext))
            popu.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        else
            popu = null;

        return customView;
    }

    /**
     * Used for the EditTexts, since overload resolution picks the more specific type; unlike the
     * TextView version it keeps the text.
     */
    private void setDisable(final EditText itemview) {
        itemview.setEnabled(false);
        itemview.setTextColor(getResources().getColor(R.color.second_color));
        itemview.setBackground(null);
    }

    /**
     * Clears the text as well, so it must run before a loaded record fills the field.
     */
    private void setDisable(TextView itemview) {
        itemview.setEnabled(false);
        itemview.setText("");
        itemview.setGravity(Gravity.CENTER_VERTICAL);
        itemview.setTextColor(getResources().getColor(R.color.second_color));
        itemview.setBackground(null);
    }

    /**
     * Routes every click in the activity. Submit validates and uploads in apply mode and agrees in
     * approve mode; the other cases open pickers, dialogs or the scan popup.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ao_bt_summit:
                // Checks run in on-screen order and stop at the first failure, which shows a
                // notice and animates the offending field through H.addAnimation.
                if (isApply) {
                    if (TextUtils.isEmpty(tv_departtime.getText().toString().trim())) {
                        app.popNotify(app, "请选择发车时间!", App.NOTIFY);
                        H.addAnimation(tv_departtime);
                        return;
                    }
                    // Start and end must carry a station id tag, set only by a picker or by name
                    // lookup. The transit station is optional.
                    if (start.getTag() == null) {
                        app.popNotify(app, "请选择起点站!", App.NOTIFY);
                        H.addAnimation(start);
                        return;
                    }
                    if (end.getTag() == null) {
                        app.popNotify(app, "请选择终点站!", App.NOTIFY);
                        H.addAnimation(end);
                        return;
                    }
                    String vType = tv_vehtype.getText().toString().trim();
                    if (TextUtils.isEmpty(vType)) {
                        app.popNotify(app, "请选择车辆属性!", App.NOTIFY);
                        H.addAnimation(tv_vehtype);
                        return;
                    }
                    if (tv_vehcode.getTag() == null) {
                        app.popNotify(app, "请选择车辆!", App.NOTIFY);
                        H.addAnimation(tv_vehcode);
                        return;
                    }
                    // The length counts as numeric once its dots are removed. Example: "12.5"
                    // becomes "125" and passes; the "other" entry or an empty field fails.
                    if (!H.isNumeric(tv_vehlength.getText().toString().trim().replace(".", ""))) {
                        app.popNotify(app, "请选择车长!", App.NOTIFY);
                        H.addAnimation(tv_vehlength);
                        return;
                    }
                    if (TextUtils.isEmpty(et_carrier.getText().toString().trim())) {
                        app.popNotify(app, "请填写承运商!", App.NOTIFY);
                        H.addAnimation(et_carrier);
                        return;
                    }
                    String weight = et_weight.getText().toString().trim();
                    if (TextUtils.isEmpty(weight)) {
                        app.popNotify(app, "请填写载货重量!", App.NOTIFY);
                        H.addAnimation(et_weight);
                        return;
                    }
                    // The same dot-stripping test as the length. Example: "1500.5" becomes "15005"
                    // and passes.
                    if (!H.isNumeric(weight.replace(".", ""))) {
                        app.popNotify(app, "请填写数字!", App.NOTIFY);
                        H.addAnimation(et_weight);
                        return;
                    }
                    String reason = tv_reason.getText().toString().trim();
                    if (TextUtils.isEmpty(reason)) {
                        app.popNotify(app, "请选择加班原因!", App.NOTIFY);
                        H.addAnimation(tv_reason);
                        return;
                    } else if (reason.equals(REASONS[REASONS.length - 1]) && TextUtils.isEmpty(et_remark.getText().toString().trim())) {
                        app.popNotify(app, "请填写相关备注!", App.NOTIFY);
                        H.addAnimation(et_remark);
                        return;
                    }
                    // The image at index log (0 after any reset) must resolve to an existing file
                    // through H.getFile.
                    File f = imgUrls.size() == 0 ? null : H.getFile(app, imgUrls.get(log));
                    if (imgUrls.size() == 0 || f == null || !f.exists()) {
                        app.popNotify(app, "请选择照片!", App.NOTIFY);
                        H.addAnimation(gridView);
                        return;
                    }
                    // A logistics vehicle needs a licence photo whose Uri is still in the list;
                    // removing that image from the grid fails this check.
                    if (vType.equals(VEH_TYPES[1]) && (bt_drvlics.getTag() == null || !imgUrls.contains(Uri.parse((String) bt_drvlics.getTag())))) {
                        app.popNotify(app, "请录入行驶证!", App.NOTIFY);
                        H.addAnimation(bt_drvlics);
                        return;
                    }
                    // With a licence photo present, at least one more image is required, so the
                    // licence alone is not enough.
                    if (imgUrls.size() < 2 && bt_drvlics.getTag() != null) {
                        app.popNotify(app, "请选择照片!", App.NOTIFY);
                        H.addAnimation(gridView);
                        return;
                    }

                    // Cleared because the same map may still hold approval or vehicle-add fields.
                    // Without a session id, the device IMEI is sent in its place.
                    parameters.clear();
                    parameters.put("op_user", String.valueOf(user.getUser_id()));
                    parameters.put("userid", String.valueOf(user.getUser_id()));
                    parameters.put("server", user.getServer_ip());
                    parameters.put("session", TextUtils.isEmpty(user.getSession_id()) ? app.getImie() : user.getSession_id());
                    String plan_time = tv_departtime.getText().toString().trim();
                    // The picker value may lack seconds. Anything shorter than the 19-character
                    // pattern gets ":00", so a 16-character minutes-only value becomes 19
                    // characters; a value that has its seconds is sent as it is.
                    parameters.put("plan_time", plan_time.length() < "2018/12/20 20:20:20".length() ? plan_time + ":00" : plan_time);
                    parameters.put("first_station", String.valueOf(start.getTag()));
                    parameters.put("last_station", String.valueOf(end.getTag()));
                    parameters.put("vehicle_size", tv_vehlength.getText().toString().trim());
                    parameters.put("carrier", et_carrier.getText().toString().trim());
                    parameters.put("n_weight", weight);
                    parameters.put("reason", reason);
                    // Maps the type text to the server code: VEH_TYPES[0] is "1", anything else is
                    // "2".
                    parameters.put("vehicle_type", vType.equals(VEH_TYPES[0]) ? "1" : "2");
                    parameters.put("vehicle_id", String.valueOf(tv_vehcode.getTag()));
                    // String.valueOf turns a null tag into "null", but the vehicle and station
                    // tags were already checked for null above.
                    parameters.put("c_veh_code", String.valueOf(tv_vehcode.getText().toString().trim()));

                    //判空
                    if (!checkParamsMap(parameters)) {
                        // Fails when any value put so far is null or empty, for example a user
                        // with no server address.
                        app.popNotify(app, "参数不全,请仔细检查!", App.NOTIFY);
                        return;
                    }
                    // The transit station and remark go in after the completeness check, so they
                    // may be empty or "null" without blocking submission.
                    parameters.put("second_station", String.valueOf(transit.getTag()));
                    parameters.put("remark", et_remark.getText().toString().trim());

                    // Starts the per-image upload chain at index log.
                    uploadImgAndOverTimeApply();
                } else {
                    // In approve mode bt_summit's tag holds the record's i_id, set by
                    // showOvertimeApplyRecords.
                    if (TextUtils.isEmpty(String.valueOf(bt_summit.getTag()))) {
                        app.popToast(app, "缺少表ID...");
                        return;
                    }
                    approveTask(String.valueOf(bt_summit.getTag()), AGREE);
                }
                break;
            case R.id.ao_ib_back:
                finish();
                break;
            // The view id travels to ClickActivity and comes back in C.CMD, telling
            // onActivityResult which TextView to fill.
            case R.id.ao_tv_start:
            case R.id.ao_tv_transit:
                startStatPick(view.getId(), allStation, C.STATION_PICK);
                break;
            case R.id.ao_tv_end:
                startStatPick(view.getId(), allStation, C.STATION_PICK);
                break;
            case R.id.ao_tv_vehcode:
                // The picker is launched with the vehicle tree; its result is handled under
                // REQUEST_CODE_PICK like the stations.
                startVehPick(view.getId(), app.getTreeMap(), C.VEH_PICK);
                break;
            case R.id.ao_tv_departtime:
                // Picker whose dismissal clears any time earlier than now.
                DateTimePickDialogUtil dateTimePickDialogUtil = new DateTimePickDialogUtil(mContext, true) {
                    @Override
                    public void onDismiss(String time) {
                        super.onDismiss(time);
                        String now = H.getTimeStr2(new Date());
                        // The times are compared as strings, so the picked value (with "/") takes
                        // now's "-" first. A time in the past is cleared.
                        if (now.compareTo(time.replace('/', '-')) > 0) {
                            // Rejects a past time by clearing the field, so the empty-time check
                            // at submit catches it.
                            app.popNotify(app, "无效的时间!", App.NOTIFY);
                            tv_departtime.setText("");
                        }
                    }
                };
                dateTimePickDialogUtil.dateTimePicKDialog(tv_departtime);
                break;
            case R.id.ao_tv_reason:
                // One list dialog serves reason, length, type and carrier; the view id picks the
                // title and the field to fill.
                getEidtDialog(view.getId(), REASONS);
                break;
            case R.id.ao_tv_vehlength:
                getEidtDialog(view.getId(), VEH_LENGTHS);
                break;
            case R.id.ao_tv_vehtype:
                getEidtDialog(view.getId(), VEH_TYPES);
                break;
            case R.id.ao_bt_carrier:
                getEidtDialog(view.getId(), CARRIERS);
                break;
            case R.id.ao_bt_cancel:
                finish();
                break;
            case R.id.ao_bt_scan:
                // Opens a popup for registering a vehicle by plate and terminal code, the code
                // either typed or scanned.
                View cv = initPop(getLayoutInflater().inflate(R.layout.dialoge_span, null), false);
                cv.setVisibility(View.VISIBLE);
                // Set again because initPop may reuse an existing popup that still shows other
                // content.
                popu.setContentView(cv);

                final Button bt_span = (Button) cv.findViewById(R.id.bt_span);
                bt_span.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The scanned code comes back under REQUEST_CODE_SCAN and is written into
                        // this popup's terminal field.
                        startActivityForResult(new Intent(app, MipcaActivityCapture.class), C.REQUEST_CODE_SCAN);
                    }
                });
                final EditText et_vehCode = (EditText) cv.findViewById(R.id.et_vehcode);
                final EditText et_termCode = (EditText) cv.findViewById(R.id.et_termcode);
                CheckBox chk_termcode = (CheckBox) cv.findViewById(R.id.chk_termcode);
                chk_termcode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Checking "no terminal" sends "-1" and locks the field and the scan
                        // button; unchecking clears it for input.
                        et_termCode.setText(b ? "-1" : "");
                        et_termCode.setEnabled(!b);
                        bt_span.setEnabled(!b);
                    }
                });
                cv.findViewById(R.id.span_save).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty terminal field means no terminal, sent as "-1" like the checkbox.
                        String termCode = TextUtils.isEmpty(et_termCode.getText().toString().trim()) ? "-1" : et_termCode.getText().toString().trim();
                        String vehNumber = et_vehCode.getText().toString().trim();
                        //非空判断
                        if (TextUtils.isEmpty(vehNumber)) {
                            app.popNotify(app, "车牌号不能为空!", App.TIPS);
                            return;
                        }
                        // The plate format is checked by H.isVehNum.
                        if (!H.isVehNum(vehNumber)) {
                            app.popNotify(app, "请检查车牌号格式!", App.NOTIFY);
                            return;
                        }
                        // The plate is uppercased before the duplicate check; the stored codes are
                        // compared as they are.
                        if (checkHasVehCode(app.getTreeMap(), vehNumber.toUpperCase())) {
                            app.popNotify(app, "该车牌号已存在!", App.NOTIFY);
                            return;
                        }
                        // The typed plate is parked in bt_refuse's tag so that, once the vehicle
                        // is added or updated, tv_vehcode can show it.
                        bt_refuse.setTag(et_vehCode.getText().toString().trim());
                        H.closeInputMethod(app, bt_refuse.getRootView());
                        // Looks the terminal up first, then either updates the vehicle that owns
                        // it or adds a new vehicle.
                        new RequestVehInfosByTermCode().execute(termCode, vehNumber);

                    }
                });

                cv.findViewById(R.id.span_cancel).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When the popup is already gone, only this view is hidden.
                        if (popu != null) {
                            popu.dismiss();
                            popu = null;
                        } else
                            cv.setVisibility(View.GONE);
                    }
                });
                break;

            case R.id.ao_bt_refuse:
                // Goes through the same confirm dialog and id check as agreeing, with the refuse
                // flag.
                approveTask(String.valueOf(bt_summit.getTag()), REFUSE);
                break;
            case R.id.ao_bt_drvlics:
                // Both the camera and the gallery answer with REQUEST_CODE_DATA; onActivityResult
                // treats a null result intent as the camera case.
                new EditableDialog.Builder().setTitle("获取行驶证:")
                        .setPositiveButton("拍照", (dialog, which) -> {
                            // Position 0 with the licence flag makes takePhone use
                            // REQUEST_CODE_DATA instead of a grid index.
                            takePhone(0, true);
                            dialog.dismiss();
                        })
                        .setNegativeButton("选取", (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, C.REQUEST_CODE_DATA);
                            dialog.dismiss();
                        }).create(mContext).show();
                break;
            default:
                break;
        }
    }

    /**
     * Builds and shows a list dialog for one field; a chosen item is written with a leading space,
     * which the trims at submit remove. The dialog is dismissed after any choice, including the
     * "other" length, which opens a second entry dialog.
     */
    private EditableDialog getEidtDialog(int resId, final String[] datas) {
        String title = "";
        String hint = "";
        // Only the length case sets a hint, and only the length case uses it, in its entry dialog.
        switch (resId) {
            case R.id.ao_tv_reason:
                title = "  加班原因:";
                break;
            case R.id.ao_tv_vehlength:
                title = "  车长(米):手动填写则选其他";
                hint = "请输入车长";
                break;
            case R.id.ao_tv_vehtype:
                title = "  加班车类型:";
                break;
            case R.id.ao_bt_carrier:
                title = " 承运商:";
                break;
        }

        final View customView = getLayoutInflater().inflate(R.layout.activity_login_server, null, false);
        customView.setBackground(ContextCompat.getDrawable(app, R.drawable.edit_bg));
        ListView listView = (ListView) customView.findViewById(R.id.server_item);
        ArrayAdapter<String> vlAdapter = new ArrayAdapter<String>(app, R.layout.item, R.id.i_info, datas);
        vlAdapter.setDropDownViewResource(R.layout.item);
        listView.setAdapter(vlAdapter);
        listView.setBackground(null);
        final EditableDialog dia = new EditableDialog.Builder().setTitle(title)
                .setContentView(customView)
                .create(mContext);

        final String finalHint = hint;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (resId) {
                    case R.id.ao_tv_reason:
                        tv_reason.setText(" " + datas[position]);
                        break;
                    case R.id.ao_tv_vehlength:
						// The last length entry opens a text dialog; a numeric value after dot
						// removal replaces the length, and an empty value changes nothing.
						if (position == VEH_LENGTHS.length - 1) {
							getLayoutInflater();
							View v = LayoutInflater.from(mContext).inflate(R.layout.dialoge_edittext, null, false);
							final EditText vlen = (EditText) v.findViewById(R.id.dialoge_et_selfcode);
							v.findViewById(R.id.tv_drv).setVisibility(View.GONE);
							v.findViewById(R.id.ll_psw).setVisibility(View.GONE);
							vlen.setHint(finalHint + "...");
							new EditableDialog.Builder()
									.setTitle(finalHint)
									.setContentView(v)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String s = vlen.getText().toString().trim();
											if (!TextUtils.isEmpty(s)) {
												if (!H.isNumeric(s.replace(".", ""))) {
													app.popNotify(app, "请填入数字!", App.NOTIFY);
													H.addAnimation(vlen);
												} else {
													tv_vehlength.setText(" " + s);
													dialog.dismiss();
												}
											}
										}
									}).create(mContext).show();
							// Leaves the switch so the "other" text itself is not written to the
							// length field.
							break;
						}
                        tv_vehlength.setText(" " + datas[position]);
                        break;
                    case R.id.ao_tv_vehtype:
                        tv_vehtype.setText(" " + datas[position]);
                        // Position 1 is the logistics type, which shows the licence button; other
                        // types hide it and clear its text.
                        if (position == 1) {
                            bt_drvlics.setText("行驶证");
                            bt_drvlics.setVisibility(View.VISIBLE);
                        } else {
                            bt_drvlics.setText("");
                            bt_drvlics.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.ao_bt_carrier:
                        et_carrier.setText(" " + datas[position]);
                        break;
                }
                dia.dismiss();
            }
        });

        dia.show();
        return dia;
    }

    /**
     * Reports a clash when any vehicle whose id starts with C.CAR_FLAG has a plate or self code
     * containing the input as a substring. Example: input "A12" matches a stored plate "XA123".
     * Callers pass the input uppercased.
     */
    private boolean checkHasVehCode(Map<Integer, CarNode> treeMap, String vehNumber) {
        for (CarNode car : treeMap.values()) {
            if (String.valueOf(car.getId()).startsWith(C.CAR_FLAG)) {
                if (car.getVehicle_code().contains(vehNumber) || car.getSelf_code().contains(vehNumber))
                    return true;
            }
        }
        return false;
    }

    /**
     * Opens the station picker with the station map as a Serializable extra; null or empty
     * stations show an alarm instead. The extra is taken from the allStation field; callers pass
     * that same map as the argument.
     */
    private void startStatPick(int resID, Map<String, Station> allStation, int flag) {
        if (allStation != null && allStation.size() != 0) {
            Intent intent = new Intent(app, ClickActivity.class);
            intent.putExtra(C.FLAG, flag);
            intent.putExtra(C.CMD, resID);
            Bundle bundle = new Bundle();
            bundle.putSerializable(C.DATAS, (Serializable) this.allStation);
            intent.putExtra(C.DATAS, bundle);
            // CLEAR_TOP with SINGLE_TOP reuses a ClickActivity already on the stack instead of
            // stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, C.REQUEST_CODE_PICK);
        } else
            app.popNotify(app, "未获取到站点!", App.ALARM);
    }

    /**
     * Opens the vehicle picker. The tree is only checked for content, not sent; the bundle stays
     * empty, and isLogistics is added for VEH_PICK.
     */
    private void startVehPick(int resID, Map<Integer, CarNode> treeCarNode, int flag) {
        if (treeCarNode != null && treeCarNode.size() != 0) {
            Intent intent = new Intent(app, ClickActivity.class);
            intent.putExtra(C.FLAG, flag);
            intent.putExtra(C.CMD, resID);
            if (flag == C.VEH_PICK)
                intent.putExtra("isLogistics", true);
            Bundle bundle = new Bundle();
            intent.putExtra(C.DATAS, bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, C.REQUEST_CODE_PICK);
        } else
            app.popNotify(app, "未获取到车辆!", App.ALARM);
    }

    /**
     * Uploads the image at index log with the form fields; each successful response advances log
     * and, through MyHandler message 2, uploads the next image until the list is done.
     */
    private void uploadImgAndOverTimeApply() {
        parameters.put("txt_addidentid", txt_addidentid == null ? "" : txt_addidentid);
        // last_flag is "1" only for the final image. Example: three images send 0, 0, 1 for log 0,
        // 1, 2.
        parameters.put("last_flag", log == imgUrls.size() - 1 ? "1" : "0");

        // The upload page sits beside the configured address: everything after its last '/' is
        // replaced. Example: "x/y/z" becomes "x/y/page/OverTimeUploadImageEx.aspx".
        new UploadImgUtil(user.getHttp_address().substring(0, user.getHttp_address().lastIndexOf("/")) + "/page/OverTimeUploadImageEx.aspx", parameters,
                imgUrls.size() == 0 ? null : H.getFile(app, imgUrls.get(log)),
                new ProgressUploadHttpClient.ProgressListener() {
                    @Override
                    public void onUpdate(long len, long transferedBytes) {
                        // Integer percentage. Example: 512 of 2048 bytes gives 25.
                        progress = (int) (100 * transferedBytes / len);
                        // This runs on the upload thread, so the bar is updated through the main
                        // thread's message queue.
                        ctrHandler.sendMessage(ctrHandler.obtainMessage(1));
                    }

                    @Override
                    public void onPrepare() {
                        // The button stays disabled for the whole chain; it is enabled again only
                        // on failure or when MyHandler finishes.
                        bt_summit.setEnabled(false);
                        startLoading("提交中...");
                    }

                    @Override
                    public void onSuccess(String result, String response) {
                        L.i("加班车上报:", "" + response);
                        if (result.equals(C.SUCCESS_MSG)) {
                            int responseCode = -1;
                            String suffix = "";
                            try {
                                // The server's number comes before any '<'. Example: "57<br>"
                                // gives 57; text that does not parse leaves -1 and records the
                                // exception for the notice.
                                responseCode = Integer.parseInt(response.split("<")[0].trim());
                            } catch (Exception e) {
                                suffix = e.toString();
                            }

                            // A positive number is the record id to send with the next image.
                            // Returning here skips the re-enable and dismiss at the end, which
                            // keeps the dialog up between images.
                            if (responseCode > 0) {
                                txt_addidentid = responseCode + "";
                                log++;
                                // Called directly, not posted, so the next upload or the final
                                // success handling runs at once on this callback's thread.
                                ctrHandler.handleMessage(ctrHandler.obtainMessage(2));
                                return;
                            } else {
                                app.popNotify(app, "加班车申请提交失败!\n" + suffix + response, App.NOTIFY);
                                // On any failure the chain restarts, so the next submit uploads
                                // from the first image under a new record.
                                log = 0;
                                txt_addidentid = "";
                            }
                        } else if (result.equals(C.FAIL_MSG)) {
                            log = 0;
                            txt_addidentid = "";
                            app.popNotify(app, "加班车申请提交失败!\n" + response, App.NOTIFY);
                        } else {
                            log = 0;
                            txt_addidentid = "";
                            app.popNotify(app, "加班车申请提交发生错误!!\n" + response, App.NOTIFY);
                        }
                        bt_summit.setEnabled(true);
                        stopLoading();
                    }
                }).execute();
    }

    /**
     * Starts the camera for a photo saved under IMG_ROUTE on external storage, named with the
     * current timestamp; nothing happens but a notice when storage is not mounted.
     */
    private void takePhone(int resId, boolean isDrvLic) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // imageName is overwritten on each launch; onActivityResult rebuilds the same path
            // from it.
            imageName = new SimpleDateFormat(C.TIME_FORMAT).format(new Date());
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            //指定照片存储位置和照片名称
            File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE));
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, imageName + getString(R.string.JPG_SUFFIX));

            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            Uri uri;
            // Before API 23 the camera gets a file Uri. From 23 on, a MediaStore entry with that
            // path is created and its content Uri is passed instead.
            if (currentapiVersion < 23) {
                uri = Uri.fromFile(f);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // Grid photos return with the cell index as request code; onActivityResult uses that
            // index to place the photo.
            startActivityForResult(intent, isDrvLic ? C.REQUEST_CODE_DATA : resId);
        } else
            app.popNotify(app, "请确认已经插入SD卡", App.NOTIFY);
    }

    /**
     * Handles results only when RESULT_OK. Scanner, vehicle update, picker and licence each have a
     * request code; any other code is taken as a grid photo whose code is its cell index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The scanned terminal code is kept in bt_cancel's tag and, if the scan popup is open,
            // copied into its terminal field.
            if (requestCode == C.REQUEST_CODE_SCAN) {
                if (parameters == null)
                    parameters = new HashMap<>();
                String termCode = data.getStringExtra(C.RESULT);
                bt_cancel.setTag(termCode);
                if (popu != null && !TextUtils.isEmpty(termCode))
                    ((EditText) popu.getContentView().findViewById(R.id.et_termcode)).setText(termCode);
            } else if (requestCode == C.REQUEST_CODE_UPDATE) {
                if (popu != null && popu.isShowing())
                    popu.dismiss();
                tv_vehcode.setTag("" + data.getStringExtra("vehid"));
                if (bt_refuse.getTag() != null)
                    tv_vehcode.setText((CharSequence) bt_refuse.getTag());
            } else if (requestCode == C.REQUEST_CODE_PICK) {
                // C.CMD carries back the id of the view that opened the picker; -1 means it is
                // missing.
                int resID = data.getIntExtra(C.CMD, -1);
                if (resID == -1) {
                    app.popNotify(app, "返回出现异常!", App.ALARM);
                } else {
                    String hisItem = data.getStringExtra(C.RESULT_EXTRA);
                    String id = data.getStringExtra(C.ID);
                    TextView tv = (TextView) findViewById(resID);
                    // "1001" results carry a name and an id for any field; "1002" results name a
                    // vehicle and also fill the carrier and length from the vehicle tree.
                    switch (data.getStringExtra(C.FLAG)) {
                        case "1001":
                            // A history item is "name,id". Example: "North,12" shows North with
                            // tag "12". Without one, the id extra is used; for a field other than
                            // the vehicle, text with no id clears the tag.
                            if (!TextUtils.isEmpty(hisItem)) {
                                tv.setText(hisItem.split(",")[0]);
                                tv.setTag(hisItem.split(",")[1]);
                            } else if (id != null) {
                                tv.setText(data.getStringExtra(C.RESULT));
                                tv.setTag(id);
                            } else if (resID != tv_vehcode.getId()) {
                                tv.setText(data.getStringExtra(C.RESULT));
                                tv.setTag(null);
                            }
                            break;
                        case "1002":
                            if (!TextUtils.isEmpty(hisItem)) {
                                id = hisItem.split(",")[1];
                                tv.setText(hisItem.split(",")[0]);
                                tv.setTag(id);
                            } else {
                                tv.setText(data.getStringExtra(C.RESULT));
                                tv.setTag(id);
                            }
                            // id must parse as an int and exist in the tree; otherwise an
                            // exception is thrown.
                            CarNode c_node = app.getTreeMap().get(Integer.parseInt(id));
                            et_carrier.setText(!TextUtils.isEmpty(c_node.getOwnername()) ? c_node.getOwnername() : "");
                            // A length of "0" is shown as empty, so submit asks for a length.
                            tv_vehlength.setText(!TextUtils.isEmpty(c_node.getVehlen()) && !c_node.getVehlen().equals("0") ? c_node.getVehlen() : "");
                            break;
                    }
                }
            } else if (requestCode == C.REQUEST_CODE_DATA) {
                final Uri u;
                if (data == null) {
                    // Rebuilds the path that takePhone wrote to from imageName.
                    File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE) + imageName + getString(R.string.JPG_SUFFIX));

                    u = Uri.fromFile(file);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = false;
                    options.inPreferredConfig = null;
                    options.inSampleSize = 4;//图片大小，是原来的w*h/inSampleSize^2
                    try {
                        Bitmap bmp;
                        InputStream in = getContentResolver().openInputStream(u);
                        try {
                            bmp = BitmapFactory.decodeStream(in, null, options);
                        } finally {
                            in.close();
                        }
                        // A failed save stops here, so the list and tag stay unchanged.
                        String imageFilePath = saveBitmap(bmp, u, file);
                        if (imageFilePath == null)
                            return;
                        ExifInterface exifInterface = new ExifInterface(imageFilePath);
                        // EXIF date-time layout, with colons in the date part.
                        String date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date());
                        if (date != null) {
                            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, date.toString());
                        }
                        exifInterface.saveAttributes();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The real file path behind the picked content Uri is resolved through
                    // H.getRealFilePath for EXIF.
                    u = data.getData();
                    try {
                        ExifInterface exifInterface = new ExifInterface(H.getRealFilePath(mContext, u));
                        String date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date());
                        if (date != null) {
                            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, date.toString());
                        }
                        exifInterface.saveAttributes();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // An existing licence photo is replaced in place at index 0. Otherwise the new one
                // is put in front, and when four images are already listed the first is dropped.
                // Example: [a,b,c,d] becomes [L,b,c,d].
                if (bt_drvlics.getTag() != null)
                    replaceImgAtPostion(u, 0);
                else {
                    if (imgUrls.size() == 4)
                        imgUrls.remove(0);
                    imgUrls.add(0, u);
                }
                // The tag always ends up pointing at the newest licence photo.
                bt_drvlics.setTag(u.toString());
                gvAdapter.notifyDataSetChanged();

            } else {
                // Grid photo for cell index requestCode. It is shrunk, turned upright from its
                // EXIF orientation, stamped with time, location and user, saved back over the
                // camera file, and then placed in the list.
                File file;
                file = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE) + imageName + getString(R.string.JPG_SUFFIX));

                Uri uri = Uri.fromFile(file);
                // The file name without its suffix is the C.TIME_FORMAT timestamp from takePhone,
                // drawn onto the photo as its time.
                final String dateStamp = file.getName().replace(getString(R.string.JPG_SUFFIX), "");
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = false;
                    options.inPreferredConfig = null;
                    options.inSampleSize = 4;//图片大小，是原来的w*h/inSampleSize^2
                    Bitmap bmp;
                    InputStream in = getContentResolver().openInputStream(uri);
                    try {
                        bmp = BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        in.close();
                    }

                    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.RED);
                    paint.setTextSize(30);
                    paint.setDither(true);
                    paint.setFilterBitmap(true);
                    Rect bounds = new Rect();

                    // Location text is city-district-street, or empty without a location fix.
                    String locationStamp = null;
                    if (app.getLocation() != null)
                        locationStamp = app.getLocation().getCity() + "-" + app.getLocation().getDistrict() + "-" + app.getLocation().getStreet();

                    if (locationStamp == null)
                        locationStamp = "";
                    // A decoded bitmap is immutable, and a Canvas needs a mutable one; the copy
                    // uses ARGB_8888 when the config is unknown.
                    Bitmap.Config bitmapConfig = bmp.getConfig();
                    // 设置位图的颜色质量
                    if (bitmapConfig == null) {
                        bitmapConfig = Bitmap.Config.ARGB_8888;
                    }

                    bmp = bmp.copy(bitmapConfig, true);

                    //处理照片旋转问题
                    int degree = 0;

                    // Orientation is read from the file before it is overwritten, since the saved
                    // JPEG gets a fresh EXIF block.
                    ExifInterface exifInterface = new ExifInterface(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE) + imageName + getString(R.string.JPG_SUFFIX));
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degree = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degree = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degree = 270;
                            break;
                    }

                    Matrix m = new Matrix();
                    // The rotation pivots on the bottom-right corner. createBitmap applies the
                    // matrix into a new bitmap, so 90 and 270 swap width and height.
                    m.setRotate(degree, bmp.getWidth(), bmp.getHeight());
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);

                    Canvas canvas = new Canvas(bmp);

                    // The timestamp is drawn in red 30 px text, with its baseline 60 px down and
                    // 30 px in from the left.
                    canvas.drawText(dateStamp, 30, 60, paint);

                    Bitmap srcBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.address_stamp);
                    srcBmp = Bitmap.createScaledBitmap(srcBmp, 28, 28, true);

                    // Location text shorter than 3 characters is replaced by a fixed placeholder.
                    // The text is right-aligned 30 px from the right edge, and a 28 px icon sits
                    // left of it. Example: width 1000, text width 200 gives the text at x 770 and
                    // the icon at 740.
                    paint.getTextBounds(locationStamp.length() < 3 ? "未获取" : " " + locationStamp, 0, locationStamp.length() < 3 ? "未获取".length() : (" " + locationStamp).length(), bounds);
                    canvas.drawText(locationStamp.length() < 3 ? "未获取" : " " + locationStamp, bmp.getWidth() - bounds.width() - 30, bmp.getHeight() - 30, paint);
                    canvas.drawBitmap(srcBmp, bmp.getWidth() - 60 - bounds.width(), bmp.getHeight() - 27 - bounds.height(), paint);

                    srcBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.head_stamp);
                    srcBmp = Bitmap.createScaledBitmap(srcBmp, 28, 28, true);

                    // The user name is drawn the same way on a baseline 80 px above the bottom,
                    // with its own icon.
                    paint.getTextBounds(" " + app.getUser_2().getUsername(), 0, (" " + app.getUser_2().getUsername()).length(), bounds);
                    canvas.drawText(" " + app.getUser_2().getUsername(), bmp.getWidth() - 30 - bounds.width(), bmp.getHeight() - 80, paint);
                    canvas.drawBitmap(srcBmp, bmp.getWidth() - 60 - bounds.width(), bmp.getHeight() - 78 - bounds.height(), paint);

                    canvas.save();
                    canvas.restore();

                    String imageFilePath = saveBitmap(bmp, uri, file);
                    if (imageFilePath == null)
                        return;
                    Date date = null;
                    // Dashes are turned into colons to parse the stamp; if parsing fails, date
                    // stays null and no EXIF date is written.
                    String time = dateStamp.replaceAll("-", ":");
                    try {
                        date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    ExifInterface exifInterface1 = new ExifInterface(imageFilePath);
                    if (date != null) {
                        exifInterface1.setAttribute(ExifInterface.TAG_DATETIME, date.toString());
                    }
                    exifInterface1.saveAttributes();
                } catch (FileNotFoundException e) {
                    app.popToast(app, "操作出现异常:" + e.getMessage());
                } catch (IOException e) {
                    app.popToast(app, "操作出现异常:" + e.getMessage());
                }

                // If the licence photo sits in this cell, the new shot takes its place and the
                // licence tag is cleared, so a logistics submit then asks for a licence again.
                if (bt_drvlics.getTag() != null) {
                    int index = imgUrls.indexOf(Uri.parse((String) bt_drvlics.getTag()));
                    if (index == requestCode) {
                        replaceImgAtPostion(uri, index);
                        bt_drvlics.setTag(null);
                    }
                }
                // A code past the end appends, which is the trailing add cell; otherwise the image
                // at that index is replaced. Example: two images and a tap on cell 2 appends a
                // third.
                if (requestCode >= imgUrls.size())
                    imgUrls.add(uri);
                else {
                    imgUrls.remove(requestCode);
                    imgUrls.add(requestCode, uri);
                }
                gvAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes the current licence Uri by value, then inserts u at index; the tag must still hold
     * the old licence when this runs.
     */
    private void replaceImgAtPostion(Uri u, int index) {
        imgUrls.remove(Uri.parse((String) bt_drvlics.getTag()));
        imgUrls.add(index, u);
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the path of uri, which for the file Uris used
     * here is the photo file. It then asks the media scanner to index it. Returns the written
     * path, or null after an IOException.
     */
    public String saveBitmap(Bitmap bitmap, Uri uri, File file) {
        String result = null;
        File file1;
        file1 = new File(uri.getPath());
        try {
            FileOutputStream out = new FileOutputStream(file1);
            try {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            this.sendBroadcast(intent);

            result = file1.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes the image behind a Uri at a quarter of its width and height.
     */
    private Bitmap getImgByUri(Uri uri) throws FileNotFoundException {
        ContentResolver cr = this.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = null;
        options.inSampleSize = 4;//图片大小，是原来的w*h/inSampleSize^2
        return BitmapFactory.decodeStream(cr.openInputStream(uri), null, options);
    }

    /**
     * Prepares an approval with the record id and flag; both must be non-empty. The remark is
     * added after that check so it may be empty, and the request is sent only after the user
     * confirms in the dialog.
     */
    private void approveTask(String id, String flag) {
        parameters.clear();
        parameters.put(ID, id);
        parameters.put(C.FLAG, flag);
        if (checkParamsMap(parameters)) {
            parameters.put("remark", et_approve.getText().toString().trim());
            new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setIcon(R.drawable.amap_bus)
                    .setTitle(flag.equals(AGREE) ? "确认审批操作:同意" : "确认审批操作:否决")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new OvertimeCheckTask().execute();
                        }
                    }).setNegativeButton("取消", null).show();
        } else
            app.popToast(app, "请设置完整的参数!");
    }

    /**
     * Returns false at the first null or empty value; an empty map passes.
     */
    private boolean checkParamsMap(Map<String, String> parameters) {
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (TextUtils.isEmpty(entry.getValue()))
                return false;
        }
        return true;
    }

    /**
     * 加班申请审批
     */
    class OvertimeCheckTask extends AsyncTask<Integer, Integer, String> {
        byte[] results;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bt_summit.setEnabled(false);
            ctrHandler.handleMessage(ctrHandler.obtainMessage(3, "正在提交审批操作..."));
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            // The app handler shows msg.obj as a notice to the user.
            Message msg = app.msgHandler.obtainMessage();
            String result;
            try {
                results = HttpRequestUtils.httpRequest(HttpRequestUtils.approveOvertimeCheck(user, parameters), user.getHttp_address());
                result = new String(results);
            } catch (Exception ex) {
                L.i(C.LOG_FLAG, ex.getMessage());
                msg.obj = "提交审批操作出错...";
                app.msgHandler.sendMessage(msg);
                result = C.FAIL_MSG;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Message msg = app.msgHandler.obtainMessage();
            // On success the state label follows the sent flag, and all action buttons are hidden
            // so the record cannot be approved twice.
            if (s != null && !C.FAIL_MSG.equals(s)) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        // The flag is "1" or "2", so this shows STATES[1] or STATES[2].
                        tv_checkstate.setText(STATES[Integer.parseInt(parameters.get(C.FLAG))]);
                        msg.obj = "审批操作成功！";
                        app.msgHandler.sendMessage(msg);
                        bt_cancel.setVisibility(View.GONE);
                        bt_summit.setVisibility(View.GONE);
                        bt_refuse.setVisibility(View.GONE);
                    } else if (content.getInt(C.RESULT) == C.USER_FAULT) {
                        msg.obj = "审批操作:查无数据";
                        app.msgHandler.sendMessage(msg);
                    } else if (content.getInt(C.RESULT) == C.SERVER_FAULT) {
                        msg.obj = "审批操作:服务器内部错误！";
                        app.msgHandler.sendMessage(msg);
                    } else {
                        msg.obj = "审批操作失败！";
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "审批操作出错" + e.getMessage();
                    app.msgHandler.sendMessage(msg);
                }
                // Other results keep the buttons, so the user can try again.
                bt_refuse.setEnabled(true);
            }
            ctrHandler.handleMessage(ctrHandler.obtainMessage(4));
        }

    }

    //加班申请记录
    class OvertimeApplyRecordsTask extends AsyncTask<Integer, Integer, String> {
        byte[] results;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bt_summit.setEnabled(false);
            ctrHandler.handleMessage(ctrHandler.obtainMessage(3, "正在获取申请记录..."));
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            Message msg = app.msgHandler.obtainMessage();
            String result;
            try {
                results = HttpRequestUtils.httpRequest(HttpRequestUtils.approveOvertimeApply(user, parameters), user.getHttp_address());
                result = new String(results);
            } catch (Exception ex) {
                L.i(C.LOG_FLAG, ex.getMessage());
                msg.obj = "获取申请记录失败...";
                app.msgHandler.sendMessage(msg);
                result = C.FAIL_MSG;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Message msg = app.msgHandler.obtainMessage();
            if (s != null && !C.FAIL_MSG.equals(s)) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        // The full-size paths are loaded first, but showOvertimeApplyRecords
                        // clears the list and refills it from thumb_filepath, so the grid shows
                        // the thumbnails.
                        data = BeanUtil.overtimeSingleItemParse(content);
                        imgUrls.clear();
                        for (String fullImgUri : data.get("filepath").split(","))
                            imgUrls.add(Uri.parse(fullImgUri));
                        if (data != null)
                            showOvertimeApplyRecords(data);
                    } else if (content.getInt(C.RESULT) == C.USER_FAULT) {
                        msg.obj = "获取申请记录:查无数据";
                        app.msgHandler.sendMessage(msg);
                    } else if (content.getInt(C.RESULT) == C.SERVER_FAULT) {
                        msg.obj = "获取申请记录:服务器内部错误！";
                        app.msgHandler.sendMessage(msg);
                    } else {
                        msg.obj = "获取申请记录:失败！";
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "获取申请记录:出错" + e.getMessage();
                    app.msgHandler.sendMessage(msg);
                }
                // Re-enabled only when a response arrived; a network failure leaves submit
                // disabled.
                bt_summit.setEnabled(true);
            }
            ctrHandler.handleMessage(ctrHandler.obtainMessage(4));
            if (isSoftShowing())
                H.closeInputMethod(app, getWindow().getDecorView());
        }
    }

    /**
     * Registers a new vehicle from the fields RequestVehInfosByTermCode put in parameters. The
     * BZip2 reply is decompressed, and the result code is turned into a message shown as a toast
     * at the end.
     */
    class AddVehTask extends AsyncTask<Integer, Integer, String> {
        String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ctrHandler.handleMessage(ctrHandler.obtainMessage(3, "添加车辆..."));
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result;
            try {
                byte[] results = HttpRequestUtils.httpRequest(HttpRequestUtils.addVeh(user, parameters), user.getHttp_address());
                results = BZip2Utils.decompress(results);
                result = new String(results);
            } catch (Exception ex) {
                L.i(C.LOG_FLAG, ex.getMessage());
                msg = "请求添加失败";
                result = C.FAIL_MSG;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null && !C.FAIL_MSG.equals(s)) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        msg = "添加成功";
                        if (popu != null && popu.isShowing())
                            popu.dismiss();
                        // On success the new vehicle id becomes the form's vehicle, and the plate
                        // parked in bt_refuse's tag is shown.
                        tv_vehcode.setTag("" + content.getInt("vehid"));
                        if (bt_refuse.getTag() != null)
                            tv_vehcode.setText((CharSequence) bt_refuse.getTag());
                    } else if (content.getInt(C.RESULT) == 403) {
                        msg = "权限不足！";
                    } else if (content.getInt(C.RESULT) == 405) {
                        msg = "终端号重复！";
                    } else if (content.getInt(C.RESULT) == 406) {
                        msg = "未输入车辆组！";
                    } else {
                        msg = "添加失败！" + content.getString("describe");
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg = "添加车辆信息请求出错" + e.getMessage();
                }
            }
            ctrHandler.handleMessage(ctrHandler.obtainMessage(4));
            app.popToast(app, msg);
        }

    }

    /**
     * 修改车辆信息
     */
    class ModifyVehTask extends AsyncTask<Map<String, String>, Integer, String> {
        String vehnumber;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ctrHandler.handleMessage(ctrHandler.obtainMessage(3, "修改车辆信息中..."));
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            // Kept for the success message after the request.
            vehnumber = params[0].get("vehnumber");
            Message msg = app.msgHandler.obtainMessage();
            String result;
            try {
                byte[] results = HttpRequestUtils.httpRequest(HttpRequestUtils.modifyVehMsg(user, params[0]), user.getHttp_address());
                results = BZip2Utils.decompress(results);
                result = new String(results);
            } catch (Exception ex) {
                L.i(C.LOG_FLAG, ex.getMessage());
                msg.obj = "更新车牌号:失败";
                app.msgHandler.sendMessage(msg);
                result = C.FAIL_MSG;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Message msg = app.msgHandler.obtainMessage();
            if (s != null && !C.FAIL_MSG.equals(s)) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        msg.obj = "更新车牌号为" + vehnumber + ",操作成功！";
                        app.msgHandler.sendMessage(msg);

                        if (popu != null) {
                            popu.dismiss();
                        }
                        // Shows the plate parked in bt_refuse's tag when the scan popup was saved.
                        tv_vehcode.setText((CharSequence) bt_refuse.getTag());
                        tv_vehcode.setTag(content.getString("vehid"));
                    } else if (content.getInt(C.RESULT) == 403) {
                        msg.obj = "更新车牌号:权限不足！";
                        app.msgHandler.sendMessage(msg);
                    } else if (content.getInt(C.RESULT) == 405) {
                        msg.obj = "更新车牌号:终端号重复！";
                        app.msgHandler.sendMessage(msg);
                    } else if (content.getInt(C.RESULT) == 406) {
                        msg.obj = "更新车牌号:未输入车辆组！";
                        app.msgHandler.sendMessage(msg);
                    } else if (content.getInt(C.RESULT) == C.SERVER_FAULT) {
                        msg.obj = "更新车牌号:修改失败！！";
                        app.msgHandler.sendMessage(msg);
                    } else {
                        msg.obj = "更新车牌号:修改失败！";
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    L.i(C.LOG_FLAG, ex.getMessage());
                    msg.obj = "更新车牌号:请求出错" + ex.getMessage();
                    app.msgHandler.sendMessage(msg);
                }
            }
            ctrHandler.handleMessage(ctrHandler.obtainMessage(4));
        }

    }

    /**
     * 根据终端号获取车辆信息
     */
    class RequestVehInfosByTermCode extends AsyncTask<String, Integer, String> {
        String ternmno, vehnumber;
        byte[] results;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ctrHandler.handleMessage(ctrHandler.obtainMessage(3, "正在根据终端号请求车辆信息..."));
        }

        @Override
        protected String doInBackground(String... params) {
            // Arguments are the terminal code first and the plate second, as passed by the scan
            // popup.
            ternmno = params[0];
            vehnumber = params[1];
            Message msg = app.msgHandler.obtainMessage();
            String result;
            try {
                results = HttpRequestUtils.httpRequest(HttpRequestUtils.getVehInfosByTemno(user, ternmno), user.getHttp_address());
                results = BZip2Utils.decompress(results);
                result = new String(results);
            } catch (Exception ex) {
                L.i(C.LOG_FLAG, ex.getMessage());
                msg.obj = "获取车辆信息出错...";
                app.msgHandler.sendMessage(msg);
                result = C.FAIL_MSG;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Message msg = app.msgHandler.obtainMessage();
            if (s != null && !C.FAIL_MSG.equals(s)) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        // An empty or unchanged plate needs no update, and the toast appears only
                        // when a plate was given.
                        if (TextUtils.isEmpty(vehnumber) || vehnumber.equals(content.getString("vehnumber"))) {
                            if (!TextUtils.isEmpty(vehnumber))
                                app.popToast(app, "新车牌号和原来的相同,无需更改!");
                        } else {
                            // Copies the vehicle's current fields and changes only the plate.
                            Map<String, String> map = new HashMap<>();
                            map.put("vehid", content.getString("vehid"));
                            map.put("vehcode", content.getString("vehcode"));
                            map.put("vehnumber", vehnumber);
                            map.put("simcode", content.getString("simcode"));
                            map.put("termno", content.getString("termno"));
                            map.put("termtype", content.getString("termtype"));
                            map.put("makeno", content.getString("makeno"));
                            map.put("vedioid", content.getString("vedioid"));
                            map.put("vehgroupid", content.getString("vehgroupid"));
                            new ModifyVehTask().execute(map);
                        }
                    } else if (content.getInt(C.RESULT) == C.USER_FAULT) {
                        parameters.clear();
                        parameters.put("vehid", "0");
                        parameters.put("vehcode", vehnumber);
                        parameters.put("vehnumber", vehnumber);
                        parameters.put("simcode", "0");
                        parameters.put("termno", ternmno);
                        parameters.put("termtype", user.getTerm_type() + "");
                        parameters.put("makeno", "0");
                        parameters.put("vedioid", "0");
                        parameters.put("vehgroupid", String.valueOf(app.getUser_2().getGroupid()));
                        L.e("", user.getTerm_type() + "");
                        new AddVehTask().execute();
                    } else if (content.getInt(C.RESULT) == C.SERVER_FAULT) {
                        msg.obj = "获取车辆信息:服务器内部错误！";
                        app.msgHandler.sendMessage(msg);
                    } else {
                        msg.obj = "获取车辆信息:失败！";
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "获取车辆信息:出错" + e.getMessage();
                    app.msgHandler.sendMessage(msg);
                }
            }
            ctrHandler.handleMessage(ctrHandler.obtainMessage(4));
        }

    }

    //获取站点
    class RequestStationTask extends AsyncTask<Integer, Integer, String> {
        boolean reApply;
        String msg;

        public RequestStationTask(boolean pEmpty) {
            // A non-empty prefill means a resubmission, whose station names need ids.
            reApply = !pEmpty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ctrHandler.handleMessage(ctrHandler.obtainMessage(3, "正在获取站点..."));
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            String status;
            try {
                String response = HttpRequestUtils.getAllStation(app.getUser_2());
                //请求、解析数据、改变status状态
                byte[] result = HttpRequestUtils.httpRequest(response, app.getUser_2().getHttp_address());
                JSONObject jsonObj = new JSONObject(new String(result));
                JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                if (content.getInt(C.RESULT) == C.SUCCESS) {
                    // Assigned on the worker thread; it is read only after onPostExecute on the
                    // main thread.
                    allStation = BeanUtil.stationParse(content);
                    if (allStation.size() > 0) {
                        app.setStations(allStation);
                        status = C.SUCCESS_MSG;
                    } else {
                        msg = "站点请求失败！";
                        status = C.FAIL_MSG;
                    }
                } else {
                    msg = "站点请求失败，响应代码：" + content.getString(C.DESCRIBE);
                    status = C.FAIL_MSG;
                }
            } catch (Exception ex) {
                msg = "站点请求错误" + ex.getMessage();
                status = C.FAIL_MSG;
            }
            return status;
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            if (C.SUCCESS_MSG.equals(s)) {
                // A resubmission resolves its three station names; a fresh form gets the default
                // start station.
                if (reApply) {
                    getSiteIdByName(start, start.getText().toString().trim());
                    getSiteIdByName(transit, transit.getText().toString().trim());
                    getSiteIdByName(end, end.getText().toString().trim());
                } else
                    showDefaultStation();
            } else {
                if (isSoftShowing())
                    H.closeInputMethod(app, getWindow().getDecorView());
            }
            ctrHandler.handleMessage(ctrHandler.obtainMessage(4));
        }

    }

    /**
     * Replaces CARRIERS with the server list. A carrier dialog opened before this ends still shows
     * the placeholder.
     */
    class GetCarriersTask extends AsyncTask<Integer, Integer, String> {
        String msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ctrHandler.handleMessage(ctrHandler.obtainMessage(3, "正在获取承运商列表..."));
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            String status;
            try {
                String response = HttpRequestUtils.getCarrierData(app.getUser_2());
                //请求、解析数据、改变status状态
                byte[] result = HttpRequestUtils.httpRequest(response, app.getUser_2().getHttp_address());
                JSONObject jsonObj = new JSONObject(new String(result));
                JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                if (content.getInt(C.RESULT) == C.SUCCESS) {
                    CARRIERS = BeanUtil.pushCarriers(content);
                    if (CARRIERS != null && CARRIERS.length > 0) {
                        status = C.SUCCESS_MSG;
                    } else {
                        msg = "承运商请求失败！";
                        status = C.FAIL_MSG;
                    }
                } else {
                    msg = "承运商请求失败，响应代码：" + content.getString(C.DESCRIBE);
                    status = C.FAIL_MSG;
                }
            } catch (Exception ex) {
                msg = "承运商请求错误" + ex.getMessage();
                status = C.FAIL_MSG;
            }
            return status;
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            // Only closes the dialog; failures are not shown to the user.
            ctrHandler.handleMessage(ctrHandler.obtainMessage(4));
        }

    }

    /**
     * Handles four messages. 1 draws upload progress on the image's cell; 2 uploads the next image
     * or finishes the application; 3 opens the loading dialog with msg.obj as title; 4 closes it.
     * Most callers hand messages to handleMessage directly, so they run at once on the calling
     * thread.
     */
    private static class MyHandler extends NoLeakHandler<OvertimeApplyActivity> {
        MyHandler(OvertimeApplyActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(OvertimeApplyActivity ref, Message msg2) {
            switch (msg2.what) {
                case 1:
                    // GridView numbers its children from the first visible cell, so child log is
                    // the uploading image's cell only while the first cell is on screen. With no
                    // such child no progress is shown.
                    View cell = ref.gridView.getChildAt(ref.log);
                    // No matching child means no progress is drawn.
                    if (cell != null)
                        ((ReSizeableImageView) cell.findViewById(R.id.item_rsiv_rsv)).setProgress(ref.progress);
                    // Reset at 100 so the next image's bar starts from zero.
                    if (ref.progress >= 100)
                        ref.progress = 0;
                    break;
                case 2:
                    // log was already incremented. Example: two images, after the second succeeds
                    // log is 2, which is not below 2, so the success branch runs.
                    if (ref.log < ref.imgUrls.size()) {
                        ref.uploadImgAndOverTimeApply();
                    } else {
                        Message msg = ref.app.msgHandler.obtainMessage();
                        msg.obj = "加班车申请提交成功！含" + ref.imgUrls.size() + "张图片";
                        ref.app.msgHandler.sendMessage(msg);
                        // Everything the chain used is reset before the activity finishes.
                        ref.txt_addidentid = "";
                        ref.imgUrls.clear();
                        ref.bt_drvlics.setTag(null);
                        ref.gvAdapter.notifyDataSetChanged();
                        ref.log = 0;
                        ref.bt_summit.setEnabled(true);
                        ref.stopLoading();
                        ref.finish();
                    }
                    break;
                case 3:
                    ref.startLoading((String) msg2.obj);
                    break;
                case 4:
                    ref.stopLoading();
                    break;

            }
        }
    }

    /**
     * Shows every image plus one trailing add cell. Each call inflates a new view instead of
     * reusing convertView, so cell positions match list indexes directly.
     */
    private class MyGridAdapter extends BaseAdapter {
        int len;

        @Override
        public int getCount() {
            // The extra cell is the add-photo cell after the last image.
            return imgUrls.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.item_rsiv, null);
            ReSizeableImageView rev = view.findViewById(R.id.item_rsiv_rsv);

            // The add cell gets the capture background only in apply mode, and image cells get
            // their remove button only in apply mode.
            if (position >= imgUrls.size()) {
                if (isApply)
                    rev.setBackground(ContextCompat.getDrawable(app, R.drawable.add_capture));
            } else {
                if (isApply)
                    view.findViewById(R.id.item_rsiv_remove).setVisibility(View.VISIBLE);
                Glide.with(mContext).setDefaultRequestOptions(RequestOptions.placeholderOf(R.drawable.img_placeholder)).setDefaultRequestOptions(RequestOptions.centerCropTransform()).load(imgUrls.get(position).toString()).into(rev);
            }

            view.findViewById(R.id.item_rsiv_rsv).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View p_v) {
                    if (position >= imgUrls.size()) {

                        // The cell position is passed as the request code, so the photo lands in
                        // that cell.
                        takePhone(position, false);

                    } else {
                        // Cleared so initPop builds a fresh full-screen popup rather than reusing
                        // another popup.
                        popu = null;
                        setPopupWindow(imgUrls.get(position).toString(), imgUrls, position);
                    }

                }
            });

            view.findViewById(R.id.item_rsiv_remove).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View p_v) {
                    // Removing the licence image also clears the licence tag, so a logistics
                    // submit asks for it again.
                    if (bt_drvlics.getTag() != null) {
                        int index = imgUrls.indexOf(Uri.parse((String) bt_drvlics.getTag()));
                        if (index == position)
                            bt_drvlics.setTag(null);
                    }
                    imgUrls.remove(position);
                    gvAdapter.notifyDataSetChanged();

                }
            });
            return view;
        }
    }

    /**
     * Closes a showing dialog so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLoading();
    }

    /**
     * Treats any gap between the decor view's height and the bottom of the visible frame as an
     * open keyboard. Example: height 1920 and visible bottom 1200 leave 720, so it returns true.
     */
    private boolean isSoftShowing() {
        //获取当屏幕内容的高度
        int screenHeight = getWindow().getDecorView().getHeight();
        //计算软件盘区域的高度
        Rect rect = new Rect();
        //获取屏幕的应用区域
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Any non-zero difference counts, so other bottom insets also return true.
        return screenHeight - rect.bottom != 0;
    }

    /**
     * Height of the on-screen navigation buttons: real display height minus usable height.
     * Example: 2160 real and 2040 usable give 120; 0 when the real height is not larger.
     */
    @TargetApi(17)
    private int getSoftButtonsBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        //这个方法获取可能不是真实屏幕的高度
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        //获取当前屏幕的真实高度
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    /**
     * 加班车审批初始化数据显示
     */
    private void showOvertimeApplyRecords(Map<String, String> data) {
        tv_departtime.setText(data.get("startT_dispatch"));
        tv_vehcode.setText(data.get("vehcode"));
        start.setText(data.get("firststation"));
        // The transit row shows only when the record has a middle station.
        if (data.containsKey("middlestation") && !TextUtils.isEmpty(data.get("middlestation"))) {
            findView(R.id.ao_ll_transit).setVisibility(View.VISIBLE);
            transit.setText(data.get("middlestation"));
        } else
            findView(R.id.ao_ll_transit).setVisibility(View.GONE);
        end.setText(data.get("laststation"));
        end.setTextColor(Color.BLACK);
        tv_vehlength.setText(data.get("n_vehicle_size"));
        et_carrier.setText(data.get("c_carrier"));
        et_weight.setText(data.get("weight"));
        // Types 1 and 2 map to VEH_TYPES[0] and VEH_TYPES[1]; any other value shows a generic
        // label.
        int type = Integer.parseInt(data.get("c_vehicle_type"));
        if (type <= 2 && type >= 1)
            tv_vehtype.setText(VEH_TYPES[type - 1]);
        else
            tv_vehtype.setText("其他");

        String remark = data.get("c_remark");
        if (TextUtils.isEmpty(remark))
            findView(R.id.ao_ll_remark).setVisibility(View.GONE);
        else
            et_remark.setText(remark);

        // n_weight overrides the weight set above; an empty or "0" value hides the weight row.
        String weight = data.get("n_weight");
        if (!TextUtils.isEmpty(weight) && !weight.equals("0"))
            et_weight.setText(weight);
        else
            findView(R.id.ao_ll_weight).setVisibility(View.GONE);
        tv_reason.setText(data.get("c_reason"));
        if (data.containsKey("check_name") && !TextUtils.isEmpty(data.get("check_name"))) {
            findView(R.id.ao_ll_checkname).setVisibility(View.VISIBLE);
            tv_checkname.setText(data.get("check_name"));
        } else
            findView(R.id.ao_ll_checkname).setVisibility(View.GONE);

        // An existing approval remark is shown locked; without one the approval row is hidden, and
        // nothing is typed into et_approve.
        if (data.containsKey("checkremark") && !TextUtils.isEmpty(data.get("checkremark"))) {
            findView(R.id.ao_ll_approve).setVisibility(View.VISIBLE);
            et_approve.setText(data.get("checkremark"));
            et_approve.setEnabled(false);
            et_approve.setBackground(null);
        } else
            findView(R.id.ao_ll_approve).setVisibility(View.GONE);
        // checkstate must be 0, 1 or 2 to index STATES.
        int checkstatus = Integer.parseInt(data.get("checkstate"));
        tv_checkstate.setText(STATES[checkstatus]);
        handleCheckstate(checkstatus);

        // approveTask reads this tag as the record id.
        bt_summit.setTag(data.get("i_id"));

        imgUrls.clear();
        //图片url的显示
        for (String path : data.get("thumb_filepath").split(","))
            imgUrls.add(Uri.parse(path));
        gvAdapter.notifyDataSetChanged();

    }

    /**
     * Animates the check-state row in, and hides the actions for a record that has already been
     * decided.
     */
    private void handleCheckstate(int checkstatus) {
        View ll = findView(R.id.ao_ll_checkstate);
        // Posted so the animation starts after the row has been laid out.
        ll.post(new Runnable() {
            @Override
            public void run() {
                ll.setAlpha(0);
                AnimatorSet set = new AnimatorSet();

                // The four evenly spaced keyframes hold the row 400 px up for the first two thirds
                // and then drop it into place while it shrinks from 3x and fades in.
                ObjectAnimator animatorTranslateY = ObjectAnimator.ofFloat(ll, "translationY", -400.0f, -400.f, -400.f, 0f);
                ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(ll, "ScaleX", 3f, 1f);
                ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(ll, "ScaleY", 3f, 1f);
                ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(ll, "alpha", 0f, 1f);
                set.play(animatorTranslateY).with(animatorScaleX).with(animatorScaleY).with(animatorAlpha);
                set.setDuration(500);
                set.setStartDelay(100);
                set.setInterpolator(new AccelerateInterpolator());
                set.start();
            }
        });
        // Any state other than 0 has already been decided, so agree, refuse and cancel are hidden
        // and the remark is locked.
        if (checkstatus != 0) {
            bt_cancel.setVisibility(View.GONE);
            bt_summit.setVisibility(View.GONE);
            bt_refuse.setVisibility(View.GONE);
            et_remark.setEnabled(false);
        }
    }

}
