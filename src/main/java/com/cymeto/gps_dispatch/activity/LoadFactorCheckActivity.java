/*
 * Queries load-factor photo records for one vehicle or for a start/end station pair over a range
 * of days, lists them with thumbnails, opens a full-size image popup on tap and can delete a
 * record less than three minutes old. onCreate fills in default dates, picks vehicle mode and
 * loads the station map if the App cache is empty. The pickers open ClickActivity, and
 * onActivityResult writes the chosen name into a TextView's text and its id into that view's tag.
 * A search click checks the inputs and runs RequestIdPhotoListTask, which refills the nDatas list
 * that the adapter also holds. Notices go through app.msgHandler, and startLoading, stopLoading
 * and MyHandler all share one progress dialog.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.viewwidget.DateTimePickDialogUtil;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.SlipCheckedButton;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LoadFactorCheckActivity extends AppCompatActivity {

    @BindView(R.id.fp_lv_list)
    ListView lv_list;
    @BindView(R.id.al_ib_search)
    ImageButton bt_query;
    @BindView(R.id.al_scb)
    SlipCheckedButton scb;
    @BindView(R.id.fp_tv_begindate)
    TextView tv_begindate;
    @BindView(R.id.fp_tv_enddate)
    TextView tv_enddate;
    @BindView(R.id.al_tv_vehcode)
    TextView tv_vehcode;
    @BindView(R.id.al_tv_start)
    TextView tv_start;
    @BindView(R.id.al_tv_end)
    TextView tv_end;
    @BindView(R.id.al_ll_stationpicker)
    LinearLayout ll_stationpicker;
    @BindView(R.id.al_tv_hint)
    TextView tv_hint;

    /**
     * Same object as this, set in onCreate; inner classes use it for Glide and dialogs.
     */
    private LoadFactorCheckActivity mContext;
    private App app;
    /**
     * The adapter holds this same list object, so it is always cleared and refilled in place;
     * assigning a new list would leave the adapter showing old rows.
     */
    private List<Map<String, String>> nDatas;
    private LoadFactorRecordAdapter adapter;
    /**
     * true means query by vehicle; performIsChecked sets it to the inverse of the slide switch
     * state.
     */
    private boolean isQueryByVeh; //false-按首末班点查询
    /**
     * One listener serves every row's thumbnail; the row position comes from the view's tag, which
     * getView sets.
     */
    private View.OnClickListener getFullImgListener;

    /**
     * Comes from the App cache or from RequestStationTask, and stays null if neither supplies it;
     * startStatPick sends it to the picker.
     */
    private Map<String, Station> allStation;
    private Bitmap bmp;
    /**
     * Built once by setPopupWindow and reused, and set back to null when the activity is no longer
     * active.
     */
    private PopupWindow popu;

    /**
     * Shared by startLoading, stopLoading and MyHandler, so whichever creates it first fixes its
     * icon and cancel settings.
     */
    private ProgressDialog progressDialog;

    private final MyHandler ctrHnadler = new MyHandler(this);

    /**
     * what 0 shows an indeterminate dialog that can't be cancelled; what 1 hides it; other values
     * are ignored. Both steps run through the referenced activity's runOnUiThread.
     */
    private static class MyHandler extends NoLeakHandler<LoadFactorCheckActivity> {
        MyHandler(LoadFactorCheckActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(final LoadFactorCheckActivity ref, Message msg) {
            switch (msg.what) {
                case 0:
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reuses a dialog created by startLoading if one exists; only the
                            // title is replaced.
                            if (ref.progressDialog == null) {
                                ref.progressDialog = new ProgressDialog(ref);
                                ref.progressDialog.setIndeterminate(true);
                                ref.progressDialog.setCancelable(false);
                            }
                            ref.progressDialog.setTitle("正在下载原图...");
                            ref.progressDialog.show();
                        }
                    });
                    break;
                case 1:
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the dismiss when no dialog was ever created or it is already
                            // hidden.
                            if (ref.progressDialog != null && ref.progressDialog.isShowing()) {
                                ref.progressDialog.dismiss();
                            }
                        }
                    });
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * One handler for eight views, dispatched on the clicked view's id.
     */
    @OnClick({R.id.al_ib_back, R.id.al_ib_search, R.id.al_iv_switch, R.id.al_tv_start, R.id.al_tv_end, R.id.al_tv_vehcode,
            R.id.fp_tv_begindate, R.id.fp_tv_enddate})
    void doClick(View v) {
        switch (v.getId()) {
            case R.id.al_ib_back:
                finish();
                break;
            case R.id.al_ib_search:
                String beginStr, endStr;
                // Checks run in order: vehicle in vehicle mode, then start and end stations in
                // station mode, then both dates in either mode. The first missing value shows a
                // notice and stops the query.
                if (isQueryByVeh && TextUtils.isEmpty(tv_vehcode.getText().toString().trim())) {
                    app.popNotify(app, "请选择车辆", App.NOTIFY);
                    return;
                } else if (!isQueryByVeh && TextUtils.isEmpty(tv_start.getText().toString().trim())) {
                    app.popNotify(app, "请选择起点站", App.NOTIFY);
                    return;
                } else if (!isQueryByVeh && TextUtils.isEmpty(tv_end.getText().toString().trim())) {
                    app.popNotify(app, "请选择终点站", App.NOTIFY);
                    return;
                } else if (TextUtils.isEmpty(tv_begindate.getText().toString().trim())) {
                    app.popNotify(app, "请选择开始时间", App.NOTIFY);
                    return;
                } else if (TextUtils.isEmpty(tv_enddate.getText().toString().trim())) {
                    app.popNotify(app, "请选择结束时间", App.NOTIFY);
                    return;
                }
                // The date fields hold only a day, so padding covers whole days: day D runs from D
                // 00:00:00 to D 23:59:59.
                beginStr = tv_begindate.getText().toString() + " 00:00:00";
                endStr = tv_enddate.getText().toString() + " 23:59:59";
                // Vehicle mode passes one parameter (the vehicle id tag), station mode passes two
                // (start then end station tags). doInBackground reads isQueryByVeh again to choose
                // how many parameters to read.
                if (isQueryByVeh) {
                    new RequestIdPhotoListTask(beginStr, endStr).execute((String) tv_vehcode.getTag());
                } else {
                    new RequestIdPhotoListTask(beginStr, endStr).execute((String) tv_start.getTag(), (String) tv_end.getTag());
                }
                break;
            case R.id.al_iv_switch:
                // Packs the start text and tag into one comma-joined string, then splits it back
                // after the end values move over. This only works while the station name holds no
                // comma.
                String temp = tv_start.getText().toString().trim() + "," + (String) tv_start.getTag();
                tv_start.setText(tv_end.getText().toString().trim());
                tv_start.setTag((String) tv_end.getTag());
                tv_end.setText(temp.split(",")[0]);
                tv_end.setTag(temp.split(",")[1]);
                break;
            case R.id.al_tv_start:
                // Both station fields open the same picker; resID tells onActivityResult which
                // TextView to fill.
                startStatPick(R.id.al_tv_start, allStation, C.STATION_PICK);
                break;
            case R.id.al_tv_end:
                startStatPick(R.id.al_tv_end, allStation, C.STATION_PICK);
                break;
            case R.id.al_tv_vehcode:
                // The tree map is only checked for emptiness; startVehPick sends an empty bundle.
                startVehPick(R.id.al_tv_vehcode, app.getTreeMap(), C.VEH_PICK);
                break;
            case R.id.fp_tv_begindate:
                // The picker dialog writes its chosen value into the TextView it is given.
                new DateTimePickDialogUtil(mContext, false).dateTimePicKDialog(tv_begindate);
                break;
            case R.id.fp_tv_enddate:
                new DateTimePickDialogUtil(mContext, false).dateTimePicKDialog(tv_enddate);
                break;
            default:
                break;

        }
    }

    /**
     * Creates the dialog on first use and reuses it afterwards, changing only the title.
     */
    private void startLoading(String title) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.logo);
        }
        progressDialog.setTitle(title);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog exists or it is hidden, so task ends and onDestroy can call it
     * without checks.
     */
    private void stopLoading() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loadfactorcheck);
        // Binding must come before any code below touches the @BindView fields.
        ButterKnife.bind(this);
        app = App.get();
        mContext = this;
        nDatas = new ArrayList<>();
        isQueryByVeh = true;
        // The start date is 30 days before today, formatted with C.TIME_FORMAT and cut at the
        // first space to keep the date part. On the 31st of a 31-day month it gives the 1st.
        SimpleDateFormat formater = new SimpleDateFormat(C.TIME_FORMAT);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -30); //把日期往前减30天
        tv_begindate.setText(formater.format(calendar.getTime()).split(" ")[0]);
        tv_enddate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        // Stations are fetched only when the App cache is empty. If the fetch fails, allStation
        // stays null and the station picker shows an alarm instead of opening.
        if (app.getStations().size() == 0) {
            new RequestStationTask().execute();
        } else {
            allStation = app.getStations();
        }

        // Starts in vehicle mode: unchecked makes isQueryByVeh true and hides the station picker
        // row.
        scb.setChecked(false);
        performIsChecked(false);
        // Only the tag-based overload reacts; the int-id overload is left empty.
        scb.setOnChangedListener(0, new SlipCheckedButton.OnChangedListener() {
            @Override
            public void onChanged(int id, boolean checkState) {

            }

            @Override
            public void onChanged(String tag, boolean checkState) {
                performIsChecked(checkState);
            }
        });


        adapter = new LoadFactorRecordAdapter(app, nDatas, R.layout.item_loadfactor);
        lv_list.setAdapter(adapter);

        // Cuts the server address at its last slash ("x/y/z" becomes "x/y") and appends the row's
        // c_photo_path to get the full-image URL.
        getFullImgListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                final ImageView iv = setPopupWindow();
                // null means the activity was no longer active and no popup was shown.
                if (iv == null) return;
                Glide.with(mContext).load(app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/"))
                        + nDatas.get(position).get("c_photo_path")).into(iv);
                iv.startAnimation(AnimationUtils.loadAnimation(app, R.anim.pop_rotationin)); //载入动画效果
                // Builds the URL list for every row so the preview can move through all images,
                // starting at the tapped position.
                List<String> imgs = new ArrayList<>();
                for (Map<String, String> data : nDatas) {
                    imgs.add(app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/"))
                            + data.get("c_photo_path"));
                }
                H.localImgPreviewIterator(app, iv, imgs, position);
            }
        };
    }

    private void performIsChecked(boolean checkState) {
        isQueryByVeh = !checkState;
        SpannableString substr3 = new SpannableString("按车牌号/按首末站点: ");
        BackgroundColorSpan colorSpan = new BackgroundColorSpan(ContextCompat.getColor(app, R.color.app_notify_text));
        // The hint "按车牌号/按首末站点: " is highlighted from 0 to 4 (the first four characters, the
        // vehicle option) when unchecked, or from 5 to 10 (the five characters after the slash,
        // the station option) when checked.
        substr3.setSpan(colorSpan, checkState ? 5 : 0, checkState ? 10 : 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_hint.setText(substr3);

        // The station picker row shows only in station mode.
        ll_stationpicker.setVisibility(checkState ? View.VISIBLE : View.GONE);
    }

    //站点选择跳转
    private void startStatPick(int resID, Map<String, Station> allStation, int flag) {

        // Shows an alarm instead of opening the picker when there are no stations. The bundle
        // sends the field this.allStation, which every shown call also passes as the parameter.
        if (allStation == null || allStation.size() == 0) {
            app.popNotify(app, "未获取到站点!", App.ALARM);
        } else {
            Intent intent = new Intent(app, ClickActivity.class);
            intent.putExtra(C.FLAG, flag);
            intent.putExtra(C.CMD, resID);
            Bundle bundle = new Bundle();
            bundle.putSerializable(C.DATAS, (Serializable) this.allStation);
            intent.putExtra(C.DATAS, bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, C.REQUEST_CODE_PICK);
        }
    }

    //车辆选择跳转
    private void startVehPick(int resID, Map<Integer, CarNode> treeCarNode, int flag) {

        // The request carries the picker flag and the target view id. onActivityResult reads that
        // id back to know which TextView to fill.
        if (treeCarNode == null || treeCarNode.size() == 0) {
            app.popNotify(app, "未获取到车辆!", App.ALARM);
        } else {
            Intent intent = new Intent(app, ClickActivity.class);
            intent.putExtra(C.FLAG, flag);
            intent.putExtra(C.CMD, resID);
            Bundle bundle = new Bundle();
            intent.putExtra(C.DATAS, bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, C.REQUEST_CODE_PICK);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results that were confirmed are handled; a missing CMD extra (-1) shows an
        // alarm and stops.
        if (resultCode == RESULT_OK && requestCode == C.REQUEST_CODE_PICK) {
            int resID = data.getIntExtra(C.CMD, -1);
            String result, result_extra, id;
            if (resID == -1) {
                app.popNotify(app, "返回出现异常!", App.ALARM);
                return;
            } else {
                result_extra = data.getStringExtra(C.RESULT_EXTRA);
                result = data.getStringExtra(C.RESULT);
                id = data.getStringExtra(C.ID);
            }

            // The returned view id picks the TextView to update, so one handler serves all three
            // picker fields.
            TextView tv = (TextView) findViewById(resID);

            // The returned FLAG is compared as a string: "1001" for the station picker and "1002"
            // for the vehicle picker.
            switch (data.getStringExtra(C.FLAG)) {
                case "1001":
                    //来自站点选择
                    if (!TextUtils.isEmpty(result_extra)) {
                        tv.setText(result_extra.split(",")[0]);
                        tv.setTag(result_extra.split(",")[1]);
                    } else if (id != null) {
                        tv.setText(data.getStringExtra(C.RESULT));
                        tv.setTag(id);
                    } else if (resID != tv_vehcode.getId()) {
                        tv.setText(result);
                        tv.setTag(null);
                    }
                    break;
                case "1002":
                    //来自车辆选择
                    tv.setText(TextUtils.isEmpty(result_extra) ? result : result_extra.split(",")[0]);
                    tv.setTag(TextUtils.isEmpty(result_extra) ? id : result_extra.split(",")[1]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the list in place and refreshes the view after a failed or rejected query.
     */
    public void resetView() {
        nDatas.clear();
        adapter.notifyDataSetChanged();
    }

    public ImageView setPopupWindow() {
        // Built once as a full-screen, focusable popup that closes on outside touch. Closing it
        // recycles bmp and sets the window alpha back to 1.
        if (popu == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.show_pic, null);
            popu = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);

            popu.setFocusable(true);
            popu.setOutsideTouchable(true);

            // 设置POPUP监听
            popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    trimBmp(bmp);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                }
            });
        }

        // 设置弹出窗体的背景
        popu.setBackgroundDrawable(new BitmapDrawable());
        // Shows the popup only while the activity is active; otherwise it drops the popup and
        // returns null, so callers must check for null.
        if (H.checkActivityActive(mContext)) {
            // 显示窗口
            popu.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else {
            popu = null;
            return null;
        }
        // Returns the popup's full_image view, set to stretch to fill, for the caller to load
        // into.
        ImageView iv = (ImageView) popu.getContentView().findViewById(R.id.full_image);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        return iv;
    }

    private void trimBmp(Bitmap bmp) {
        // Recycles only a bitmap that exists and is not yet recycled, then asks for a garbage
        // collection.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            System.gc();
        }
    }


    @Override
    protected void onDestroy() {
        // The try block makes stopLoading run even when super.onDestroy throws, so a dialog still
        // showing is dismissed.
        try {
            super.onDestroy();
        } catch (Exception e) {
        }
        stopLoading();
    }

    /**
     * Reads the list passed in (nDatas), so changes to that list show after notifyDataSetChanged.
     */
    private class LoadFactorRecordAdapter extends BaseAdapter {
        Context context;
        int resId;
        List<Map<String, String>> datas;

        public LoadFactorRecordAdapter(Context context, List<Map<String, String>> data, int resId) {
            super();
            this.context = context;
            this.datas = data;
            this.resId = resId;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Final copy of the position for the delete listener's inner classes.
            final int position_inner = position;
            LoadFactorCheckActivity.ViewHolder holder = null;
            // A new row inflates the layout and stores its views in a ViewHolder on the row's tag;
            // a recycled row reads them back from that tag.
            if (convertView == null) {
                holder = new LoadFactorCheckActivity.ViewHolder();
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null, false);
                holder.il_rl = (RelativeLayout) convertView.findViewById(R.id.il_rl);
                holder.il_tv_vehcode = (TextView) convertView.findViewById(R.id.il_tv_vehcode);
                holder.il_tv_reporttime = (TextView) convertView.findViewById(R.id.il_tv_reporttime);
                holder.il_tv_sstation = (TextView) convertView.findViewById(R.id.il_tv_sstation);
                holder.il_tv_tstation = (TextView) convertView.findViewById(R.id.il_tv_tstation);
                holder.il_tv_estation = (TextView) convertView.findViewById(R.id.il_tv_estation);
                holder.il_tv_capcity = (TextView) convertView.findViewById(R.id.il_tv_capcity);
                holder.il_iv_photo = (ImageView) convertView.findViewById(R.id.il_iv_photo);
                holder.il_ib_del = (ImageButton) convertView.findViewById(R.id.il_ib_del);

                convertView.setTag(holder);
            } else {
                holder = (LoadFactorCheckActivity.ViewHolder) convertView.getTag();
            }

            final Map<String, String> item = datas.get(position);

            holder.il_tv_tstation.setText("经停站: " + item.get("by_way_station1"));
            holder.il_tv_vehcode.setText("车牌号: " + item.get("VehCode"));
            holder.il_tv_reporttime.setText("拍摄时间: " + item.get("d_report_time"));
            holder.il_tv_sstation.setText("起点站: " + item.get("from_station"));
            holder.il_tv_estation.setText("终点站: " + item.get("to_station"));

            // The text ends in "m3", and len counts up to the "m", so the span [len, len+1) covers
            // the "3" and makes it a half-size superscript. With n_capcity "12", "空仓: \n12m" has
            // length 8 and the "3" is at index 8.
            SpannableString capcitySpan = new SpannableString("空仓: \n" + item.get("n_capcity") + "m3");
            int len = ("空仓: \n" + item.get("n_capcity") + "m").length();
            capcitySpan.setSpan(new RelativeSizeSpan(0.5f), len, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            capcitySpan.setSpan(new SuperscriptSpan(), len, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.il_tv_capcity.setText(capcitySpan);

            // After the thumbnail request is made, the tag is set to the row position, which
            // getFullImgListener reads.
            holder.il_iv_photo.setTag(null);
            // Loads the thumbnail from ThumbServerPath with the same address base as the full
            // image, showing a placeholder and centre-cropping it.
            Glide.with(mContext)
                    .setDefaultRequestOptions(
                            RequestOptions.placeholderOf(R.drawable.img_placeholder)
                    )
                    .applyDefaultRequestOptions(RequestOptions.centerCropTransform())
                    .load(app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/"))
                            + item.get("ThumbServerPath"))
                    .into(holder.il_iv_photo);

            holder.il_iv_photo.setTag(position);
            holder.il_iv_photo.setOnClickListener(getFullImgListener);

            // The delete button is hidden for every row, yet the delete listener is still
            // attached.
            holder.il_ib_del.setVisibility(View.GONE);
            holder.il_ib_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Parses the report time with C.TIME_FORMAT and compares the elapsed
                    // milliseconds with 180000. Two minutes (120000) opens the confirm dialog;
                    // four minutes (240000) shows a toast instead.
                    String inserttime = item.get("d_report_time");
                    Date now = new Date();
                    Date insertdate = null;
                    try {
                        insertdate = new SimpleDateFormat(C.TIME_FORMAT).parse(inserttime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long beg = now.getTime() - insertdate.getTime();

                    if (beg > 3 * 60 * 1000) {
                        app.popToast(app, "上传已经超过三分钟，无法删除...");
                        return;
                    } else {
                        new EditableDialog.Builder()
                                .setTitle("确认删除")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Deletes by the record's SqlID and passes the row
                                        // position so the task can remove that row afterwards.
                                        new DelImgTask(item.get("SqlID"), position_inner).execute();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create(mContext).show();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Sends the delete request in the background and posts the outcome text through
     * app.msgHandler. It returns the success token so onPostExecute can remove the row.
     */
    class DelImgTask extends AsyncTask<Integer, Integer, String> {
        String itemId;
        int position;

        public DelImgTask(String itemId, int position) {
            this.itemId = itemId;
            this.position = position;
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result;
            // Obtained once; each branch sets its text and sends it exactly once.
            Message message = app.msgHandler.obtainMessage();
            String msg = HttpRequestUtils.delFactorImg(app.getUser_2(), itemId);

            try {
                // The delete response is parsed as plain JSON, with no BZip2 step, unlike the
                // record query.
                byte[] res = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                JSONObject jsonObj = new JSONObject(new String(res));
                JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                if (content.getInt(C.RESULT) == C.SUCCESS) {
                    message.obj = "照片删除成功！";
                    app.msgHandler.sendMessage(message);
                    result = C.SUCCESS_MSG;
                } else {
                    message.obj = "照片删除失败！响应代码：" + content.getInt(C.RESULT);
                    app.msgHandler.sendMessage(message);
                    result = C.FAIL_MSG;
                }

            } catch (Exception e) {
                message.obj = "服务器请求出错……";
                app.msgHandler.sendMessage(message);
                L.i(C.LOG_FLAG, e.getMessage());
                result = C.FAIL_MSG;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && C.SUCCESS_MSG.equals(result)) {
                // Removes the row at the position captured when the task was created, and only
                // when the list is not empty.
                if (nDatas.size() > 0) {
                    nDatas.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    class ViewHolder {
        RelativeLayout il_rl;
        TextView il_tv_vehcode;
        TextView il_tv_reporttime;
        TextView il_tv_sstation;
        TextView il_tv_tstation;
        ImageView il_iv_photo;
        TextView il_tv_estation;
        TextView il_tv_capcity;
        ImageButton il_ib_del;
    }

    /**
     * Runs the record query in the background and keeps the raw bytes in rs_stat. onPostExecute
     * decompresses, parses and sorts them on the UI thread, then refills nDatas.
     */
    private class RequestIdPhotoListTask extends AsyncTask<String, Integer, String> {
        String timestart, timeend;

        byte[] rs_stat;

        public RequestIdPhotoListTask(String beg, String end) {
            // Adds ":00" when the time has fewer than three colon-separated parts, e.g. "D 00:00"
            // becomes "D 00:00:00". The search button's values already have three parts and pass
            // unchanged.
            this.timestart = beg.split(":").length < 3 ? beg + ":00" : beg;
            this.timeend = end.split(":").length < 3 ? end + ":00" : end;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The search button stays disabled until onPostExecute, which turns it back on in
            // every branch.
            bt_query.setClickable(false);
            startLoading("正在查询装载率记录...");
        }

        @Override
        protected String doInBackground(String... params) {
            String msg;
            Message message = app.msgHandler.obtainMessage();
            try {
                if (isQueryByVeh) {
                    // The request is built by HttpRequestUtils.punishRecord with the load-factor
                    // method constant and the padded time range.
                    msg = HttpRequestUtils.punishRecord(C.LOADFACTOR_RECORD_METHOD, app.getUser_2(), timestart, timeend, params[0]);
                    rs_stat = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                } else {
                    msg = HttpRequestUtils.punishRecord(C.LOADFACTOR_RECORD_METHOD, app.getUser_2(), timestart, timeend, params[0], params[1]);
                    rs_stat = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                }

            } catch (Exception e) {
                L.i(C.LOG_FLAG, e.getMessage());
                message.obj = "装载率报表请求失败...";
                app.msgHandler.sendMessage(message);
                return C.FAIL_MSG;
            }

            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Message message = app.msgHandler.obtainMessage();
            if (C.SUCCESS_MSG.equals(s)) {
                try {
                    // The query response is BZip2-compressed, so it is decompressed before JSON
                    // parsing; any failure there clears the list.
                    byte[] bt = BZip2Utils.decompress(rs_stat);
                    JSONObject jsonObj = new JSONObject(new String(bt));
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);

                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        nDatas.clear();
                        nDatas.addAll(BeanUtil.loadFactorRecord(content));

                        // Sorts newest first by comparing d_report_time as strings, which is
                        // chronological only while all times share one zero-padded layout.
                        if (nDatas.size() > 1) {
                            Collections.sort(nDatas, new Comparator<Map<String, String>>() {
                                @Override
                                public int compare(Map<String, String> o1, Map<String, String> o2) {
                                    return o2.get("d_report_time").compareTo(o1.get("d_report_time"));
                                }
                            });
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        // A result code other than success clears the list and shows the server's
                        // description.
                        resetView();
                        message.obj = " " + content.getString(C.DESCRIBE);
                        app.msgHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    resetView();
                    L.i(C.LOG_FLAG, e.getMessage());
                    message.obj = "此次装载率报表请求失败...";
                    app.msgHandler.sendMessage(message);
                }
            } else {
                resetView();
                message.obj = "此次装载率报表请求失败...";
                app.msgHandler.sendMessage(message);
            }
            // Runs after every branch, so the button and dialog are always restored.
            bt_query.setClickable(true);
            stopLoading();
        }
    }

    /*
    CLAZZ: 获取所有站点
     */
    class RequestStationTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Written in doInBackground and read in onPostExecute to show the failure reason.
         */
        String msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading("正在获取站点...");
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result, url;
            try {
                url = HttpRequestUtils.getAllStation(app.getUser_2());

                byte[] res = HttpRequestUtils.httpRequest(url, app.getUser_2().getHttp_address());
                JSONObject jsonObj = new JSONObject(new String(res));
                JSONObject content = jsonObj.getJSONObject(C.CONTENT);

                if (content.getInt(C.RESULT) == C.SUCCESS) {
                    // Stores the parsed map both here and in the App cache. An empty map still
                    // counts as a failure but is stored all the same.
                    allStation = BeanUtil.stationParse(content);
                    app.setStations(allStation);
                    if (allStation.size() > 0) {
                        result = C.SUCCESS_MSG;
                    } else {
                        msg = "站点请求失败！";
                        result = C.FAIL_MSG;
                    }
                } else {
                    msg = "站点请求失败，响应代码：" + content.getString(C.DESCRIBE);
                    result = C.FAIL_MSG;
                }

            } catch (Exception e) {
                msg = "站点请求错误" + e.getMessage();
                result = C.FAIL_MSG;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A notice appears only on failure and only when a reason text was set.
            if (C.FAIL_MSG.equals(result) && !TextUtils.isEmpty(msg)) {
                Message m = app.msgHandler.obtainMessage();
                m.obj = msg;
                app.msgHandler.sendMessage(m);
            }
            stopLoading();
        }
    }
}
