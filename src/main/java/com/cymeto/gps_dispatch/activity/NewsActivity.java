/*
 * Shows the user's push-notification records in a list for a chosen day range, and opens each
 * record's detail page in a full-screen web popup. Tapping a range button builds start and end
 * time parameters through getParams and runs RequestPushRecordTask. That task starts the loading
 * spinner and sends the request in the background, then decompresses and parses the reply on the
 * UI thread into originalDatas and data before refreshing the adapter. originalDatas holds the
 * whole result and data holds what the list shows; both lists hold the same map objects, so
 * marking an item read in one is seen in the other. Item taps either hand records of type 6 or 7
 * to OvertimeApplyActivity or show the detail popup, and dismissing that popup marks the record
 * read. A separate maintenance flow shows maintenanceMap in a centred, dimmed popup and can post a
 * completion update from a worker thread, reporting results as text through app.msgHandler.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.ImmersedStatusBar;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back button and the four range buttons, and as the
 * item-click listener for the list.
 */
public class NewsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * When true, the next list tap only clears this flag instead of opening a record.
     */
    private boolean showDetails = false;
    private ImageButton back;
    private Spinner spinner;
    private ImageView loading;
    private RelativeLayout rl_head;
    private RadioButton today, in7days, in30days, in90days;
    /**
     * originalDatas keeps every record from the last successful query. data is the subset the
     * adapter shows; filterShow rebuilds it and RequestPushRecordTask replaces it wholesale.
     */
    private List<Map<String, String>> originalDatas, data;
    /**
     * Holds the formatted start time of the last range built by getParams, not the end time.
     */
    private String endtime;
    private SimpleDateFormat formater;
    private Button btnSetAllRead;
    private long currentMS;
    private User user;
    private App app;
    private PopupWindow popupWindow;
    private RadioGroup radioGroup;
    private Animation animation;
    private float topViewHeight, lvItemHeight;
    private LinearLayout ll_content;
    private BaseAdapter adapter;
    private float startY;
    private float startX;
    /**
     * Read-flag values matched by filterShow for spinner positions 1 and 2. The entry at index 0
     * is never compared, because position 0 copies every record.
     */
    private static final String[] FILTER_TYPES = {"-1", "0", "1"};
    private int filterCase;
    private NewsActivity mContext;
    private SharedPreferences sharedPreferences;
    private PopupWindow maintenance_popu;
    private TextView maintenance_time, maintenance_odometer, maintenance_miletype;
    private TextView maintenance_driverconfirm, maintenance_odometerpass, maintenance_shpass;
    private TextView maintenance_vehname;
    /**
     * Filled by RequestMaintenanceInfoTask from the server reply. popMaintenancePopu and
     * applyMaintenanceCompleted read the keys id, time, odometer, miletype, driverconfirm,
     * odometerpass and shpass from it.
     */
    private Map<String, String> maintenanceMap;
    private Button maintenance_completed_apply;
    private TextView tv_maintain;

    /**
     * Redraws the list so read-state changes made while away show up. If the detail popup is still
     * showing after the pause, the header is repainted yellow to match it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (data.size() > 0 && adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            setTopRectColor(R.color.colorTitleYellow);
        }
    }

    /**
     * Paints the status bar and the header bar the same colour so they read as one strip; yellow
     * marks an open detail popup and blue the plain list.
     */
    private void setTopRectColor(int colorResId) {
        ImmersedStatusBar.setImmersedStatusBarColor(mContext, ContextCompat.getColor(mContext, colorResId));
        rl_head.setBackgroundColor(ContextCompat.getColor(mContext, colorResId));
    }

    /**
     * Shows or hides the mark-all-read button; RequestSetAllRead also hides it once the server
     * accepts the request.
     */
    public void setVisibility(boolean flag) {
        btnSetAllRead.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Both lists must exist before the adapter is built, since its getCount reads data. No query
     * runs here, so the list stays empty until a range button is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        app = App.get();
        user = app.getUser_2();
        mContext = this;
        originalDatas = new ArrayList<>();
        data = new ArrayList<>();
        sharedPreferences = getSharedPreferences(getString(R.string.USER_INFO), MODE_PRIVATE);
        formater = new SimpleDateFormat(C.TIME_FORMAT);
        listView = (ListView) findViewById(R.id.an_lv_content);
        listView.setOnItemClickListener(this);
        back = (ImageButton) findViewById(R.id.an_ib_back);
        loading = (ImageView) findViewById(R.id.an_anim_loading);
        radioGroup = (RadioGroup) findViewById(R.id.an_rg_topview);
        ll_content = (LinearLayout) findViewById(R.id.an_ll_content);
        btnSetAllRead = (Button) findViewById(R.id.an_bt_setread);
        rl_head = (RelativeLayout) findViewById(R.id.an_rl_head);
        btnSetAllRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RequestSetAllRead().execute();
            }
        });

        // The filter spinner is wired up but hidden, so filterShow only runs if something later
        // makes it visible.
        spinner = (Spinner) findViewById(R.id.an_spn_filter);
        spinner.setVisibility(View.GONE);
        // Labels map by position to filterShow: 0 shows all, 1 unread only, 2 read only, and the
        // last entry is a placeholder prompt.
        final List<String> filterStrs = new ArrayList<>();
        filterStrs.add("显示全部");
        filterStrs.add("仅未读");
        filterStrs.add("仅已读");
        filterStrs.add("过滤显示");
        // MyArrayAdapter reports one item fewer, so the placeholder label is left out of the
        // dropdown.
        ArrayAdapter<String> arrayAdapter = new MyArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, filterStrs);
        spinner.setAdapter(arrayAdapter);
        // Starts on the placeholder entry so no filter is applied at first.
        spinner.setSelection(filterStrs.size() - 1);
        spinner.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores the placeholder position and does nothing before any records have
                // loaded. With four labels, only positions 0, 1 and 2 reach filterShow.
                if (originalDatas.size() > 0 && position < filterStrs.size() - 1) {
                    filterShow(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        today = (RadioButton) findViewById(R.id.an_bt_today);
        in7days = (RadioButton) findViewById(R.id.an_bt_in7days);
        in30days = (RadioButton) findViewById(R.id.an_bt_in30days);
        in90days = (RadioButton) findViewById(R.id.an_bt_in90days);

        back.setOnClickListener(this);
        today.setOnClickListener(this);
        in7days.setOnClickListener(this);
        in30days.setOnClickListener(this);
        in90days.setOnClickListener(this);
        // Renders data, not originalDatas, so filtering only has to rebuild data and notify the
        // adapter.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object getItem(int position) {
                return data.get(position);
            }

            // Uses the push time in milliseconds as the row id by parsing it with C.TIME_FORMAT. A
            // time that fails to parse yields 0, so every such row shares id 0.
            @Override
            public long getItemId(int position) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(C.TIME_FORMAT);
                    Date date = format.parse(data.get(position).get(C.PUSH_TIME));
                    return date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                Map<String, String> item = data.get(position);
                // Row recycling: a new row is inflated and its child views cached in a ViewHolder
                // only when no old row is handed in; otherwise the cached holder is reused.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.act_news_pushitem, null);
                    viewHolder = new ViewHolder();
                    viewHolder.tv_index = (TextView) convertView.findViewById(R.id.an_pushitem_seq);
                    viewHolder.tv_code = (TextView) convertView.findViewById(R.id.an_pushitem_vehCode);
                    viewHolder.tv_date = (TextView) convertView.findViewById(R.id.an_pushitem_date);
                    viewHolder.tv_sketch = (TextView) convertView.findViewById(R.id.an_pushitem_sketch);
                    viewHolder.tv_pushtype = (TextView) convertView.findViewById(R.id.an_pushitem_type);
                    viewHolder.iv_readflag = (ImageView) convertView.findViewById(R.id.an_pushitem_readflag);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                viewHolder.tv_code.setText(item.get(C.PUSH_VEHCODE));
                viewHolder.tv_date.setText(item.get(C.PUSH_TIME));
                viewHolder.tv_sketch.setText("    " + item.get(C.PUSH_TITLE));
                // A row counts as read unless PUSH_READ equals the unread flag, so a missing flag
                // also counts as read. Read rows show their type label; unread rows show the flag
                // image instead.
                if (item.get(C.PUSH_READ) == null || !item.get(C.PUSH_READ).equals(C.PUSH_UNREAD_FLAG)) {
                    viewHolder.iv_readflag.setVisibility(View.GONE);
                    viewHolder.tv_pushtype.setVisibility(View.VISIBLE);
                    // Switching on a String throws NullPointerException when it is null, so read
                    // rows need a TYPE value. Codes 1 to 7 get labels for alarm, warning,
                    // maintenance, sent SMS, appeal, approval and overtime pushes; any other code
                    // shows the general push label.
                    switch (item.get(C.TYPE)) {
                        case "1":
                            viewHolder.tv_pushtype.setText("报警推送");
                            break;
                        case "2":
                            viewHolder.tv_pushtype.setText("预警推送");
                            break;
                        case "3":
                            viewHolder.tv_pushtype.setText("保养推送");
                            break;
                        case "4":
                            viewHolder.tv_pushtype.setText("下发短信");
                            break;
                        case "5":
                            viewHolder.tv_pushtype.setText("申诉事务");
                            break;
                        case "6":
                            viewHolder.tv_pushtype.setText("审批事务");
                            break;
                        case "7":
                            viewHolder.tv_pushtype.setText("加班申请");
                            break;
                        default:
                            viewHolder.tv_pushtype.setText("一般推送");
                            break;

                    }
                } else {
                    viewHolder.iv_readflag.setVisibility(View.VISIBLE);
                    viewHolder.tv_pushtype.setVisibility(View.GONE);
                }
                // The sequence number is 1-based and follows the shown list, so it changes when a
                // filter removes rows above.
                viewHolder.tv_index.setText("" + (position + 1));
                return convertView;
            }

        };
        listView.setAdapter(adapter);
    }

    /**
     * Caches one row's child views so getView does not look them up again on every bind.
     */
    class ViewHolder {
        TextView tv_index, tv_code, tv_sketch, tv_date, tv_pushtype;
        ImageView iv_readflag;
    }

    /**
     * Rebuilds data from originalDatas for a spinner position. Position 0 copies everything;
     * positions 1 and 2 keep items whose PUSH_READ equals FILTER_TYPES[1] or FILTER_TYPES[2]. For
     * those positions each item must carry PUSH_READ, because equals is called on the stored
     * value.
     */
    private void filterShow(int position) {
        data.clear();
        if (position == 0) {
            data.addAll(originalDatas);
        } else {
            for (Map<String, String> item : originalDatas) {
                if (item.get(C.PUSH_READ).equals(FILTER_TYPES[position])) {
                    data.add(item);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts density-independent pixels to pixels, rounding half away from zero. At density 2.0,
     * 10 dp gives 20.5, truncated to 20; at density 1.5, -3 dp gives -5.0, so -5.
     */
    public static int dp2px(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + (dip >= 0 ? 0.5f : -0.5f));
    }

    /**
     * Inverse of dp2px with the same rounding: at density 1.5, 30 px gives 20.5, truncated to 20.
     */
    public static int px2dp(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip / density + (dip >= 0 ? 0.5f : -0.5f));
    }

    /**
     * Uses scaledDensity so the user's font-size setting counts. Adding 0.5 before the cast rounds
     * non-negative values: 14 sp at scaledDensity 3.0 is 42.5, stored as 42.
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Inverse of sp2px: 45 px at scaledDensity 3.0 is 15.5, truncated to 15.
     */
    public static int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * Loads a fresh rotation each time. cancelLoadingAnimation cancels whichever animation was
     * loaded last, so it must follow a start.
     */
    private void startLoadingAnimation() {
        animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    private void cancelLoadingAnimation() {
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    /**
     * Each range button queries from that many days before now up to now. The today button goes
     * back one day, so it covers the last 24 hours rather than the time since midnight.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.an_bt_in30days:
                new RequestPushRecordTask(getParams(Calendar.getInstance(), 30)).execute();
                break;
            case R.id.an_bt_in7days:
                new RequestPushRecordTask(getParams(Calendar.getInstance(), 7)).execute();
                break;
            case R.id.an_bt_in90days:
                new RequestPushRecordTask(getParams(Calendar.getInstance(), 90)).execute();
                break;
            case R.id.an_bt_today:
                new RequestPushRecordTask(getParams(Calendar.getInstance(), 1)).execute();
                break;
            case R.id.an_ib_back:
                finish();
                break;
        }
    }

    /**
     * Shifts the given calendar back by the given number of days and formats it as the start; the
     * end is a fresh current time, and both use C.TIME_FORMAT. For days = 7 the range runs from
     * exactly seven days ago to now. The calendar passed in is changed, which is why callers pass
     * a new instance.
     */
    private Map<String, String> getParams(Calendar calendar, int days) {
        Map<String, String> params = new ArrayMap<>();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        endtime = formater.format(calendar.getTime());
        params.put(C.PUSH_PARAMS_START, endtime);
        params.put(C.PUSH_PARAMS_END, formater.format(new Date()));
        return params;
    }

    /**
     * The record is read from data, so position indexes the filtered list. checkIsOvertime runs
     * first and may start another activity. In that case the popup and its page are still built,
     * but the popup reference is then dropped and the record is just marked read instead of shown.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final Map<String, String> item = data.get(position);
        boolean isOvertime = checkIsOvertime(item);
        if (!showDetails) {
            View mView = getLayoutInflater().inflate(R.layout.activity_alter, null, false);
            // The popup's back button dismisses it and repaints the header blue; the dismiss
            // listener from initPop then marks the record read.
            mView.findViewById(R.id.aa_ib_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    setTopRectColor(R.color.colorTitleBlue);
                }
            });
            popupWindow = initPop(mView, position);
            WebView webView = initWebView(popupWindow, position);
            // The detail page address is a fixed base from resources followed by the record's
            // PUSH_MESSAGE value.
            String url = getString(R.string.WEB_ALERTPAGE) + item.get(C.PUSH_MESSAGE);
            webView.loadUrl(url);
            if (isOvertime) {
                popupWindow = null;
                data.get(position).put(C.PUSH_READ, C.PUSH_READ_FLAG);
                adapter.notifyDataSetChanged();
            } else {
                setTopRectColor(R.color.colorTitleYellow);
                // The offsets shift the popup up by the back button's height and left by its width
                // from the usual spot below the anchor.
                popupWindow.showAsDropDown(back, -back.getWidth(), -back.getHeight());
            }
        } else {
            showDetails = false;
        }
    }

    /**
     * Looks up the WebView inside the popup's content, so initPop must run first.
     */
    private WebView initWebView(final PopupWindow popup, final int position) {
        final WebView webView = (WebView) popup.getContentView().findViewById(R.id.aa_wb_webView);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the detail page. Wide viewport with overview mode makes the
        // page open zoomed out to fit the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setUseWideViewPort(true);  // 设置此属性，任意比例缩放。
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    webView.stopLoading();
                    webView.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        return webView;
    }

    /**
     * Full-screen and focusable, so it takes key and touch input over the list. The empty
     * BitmapDrawable background is what lets outside touches and the back key dismiss it on older
     * platform versions.
     */
    private PopupWindow initPop(View mView, final int position) {
        PopupWindow popup = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true); // 设置同意在外点击消失
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setAnimationStyle(R.style.PopPermissionSetting);
        // Dismissal by any route marks the record read and restores the blue header. position is
        // captured when the popup opens, so it indexes data as it was at that moment.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setTopRectColor(R.color.colorTitleBlue);
                data.get(position).put(C.PUSH_READ, C.PUSH_READ_FLAG);
                adapter.notifyDataSetChanged();
            }
        });
        return popup;
    }

    /**
     * Types 6 and 7 both open OvertimeApplyActivity with the record's PUSH_OTHERID and return
     * true, telling onItemClick not to show the detail popup. All other types return false and
     * start nothing. CLEAR_TOP removes any activities above an existing instance of that activity.
     */
    private boolean checkIsOvertime(Map<String, String> item) {
        boolean overtime = false;
        String type = item.get(C.TYPE);
        if (type.equals("6")) {
            startActivity(new Intent(mContext, OvertimeApplyActivity.class)
                    .putExtra(getString(R.string.SIMPLE_FLAG), false)
                    .putExtra(C.PUSH_OTHERID, item.get(C.PUSH_OTHERID))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            overtime = true;
        } else if (type.equals("7")) {
            startActivity(new Intent(mContext, OvertimeApplyActivity.class)
                    .putExtra(getString(R.string.SIMPLE_FLAG), false)
                    .putExtra(C.PUSH_OTHERID, item.get(C.PUSH_OTHERID))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            overtime = true;
        }
        return overtime;
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    private void backgroundAlpha(float bgAlpha) {
        // Changes the activity window's own alpha. popMaintenancePopu sets 0.6 while its popup is
        // up, and that popup's dismiss listener restores 1.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * Needs maintenanceMap to be filled first, as RequestMaintenanceInfoTask does before calling
     * it. The popup is shown before its fields are filled; text set afterwards still appears
     * because the views belong to the shown content.
     */
    private void popMaintenancePopu() {
        // 一个自定义的布局，作为显示的内容
        View view = getLayoutInflater().inflate(R.layout.maintenance_item, null);
        maintenance_popu = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        maintenance_popu.setFocusable(true);
        maintenance_popu.setOutsideTouchable(true);
        maintenance_popu.setBackgroundDrawable(new BitmapDrawable());
        maintenance_popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);

            }
        });
        // 设置动画效果
        maintenance_popu.setAnimationStyle(R.style.PopPermissionSetting);
        // The window is dimmed right after showing, paired with the dismiss listener that restores
        // it.
        maintenance_popu.showAtLocation(view, Gravity.CENTER, 0, 0);
        backgroundAlpha(0.6f);
        //初始化弹出来的控件

        maintenance_vehname = (TextView) view.findViewById(R.id.maintenance_vehname);
        maintenance_time = (TextView) view.findViewById(R.id.maintenance_time);
        maintenance_odometer = (TextView) view.findViewById(R.id.maintenance_odometer);
        maintenance_miletype = (TextView) view.findViewById(R.id.maintenance_miletype);
        maintenance_driverconfirm = (TextView) view.findViewById(R.id.maintenance_driverconfirm);
        maintenance_odometerpass = (TextView) view.findViewById(R.id.maintenance_odometerpass);
        maintenance_shpass = (TextView) view.findViewById(R.id.maintenance_shpass);
        // The plate shown is the logged-in user's username, trimmed.
        maintenance_vehname.setText("本 车 车 牌 : " + app.getUser_2().getUsername().trim());
        maintenance_completed_apply = (Button) view.findViewById(R.id.maintenance_completed_apply);
        // When odometerpass is 1 the maintenance is already done, so the completion button is
        // hidden.
        if (maintenanceMap.get("odometerpass").equals("1")) {
            maintenance_completed_apply.setVisibility(View.GONE);
        }
        // Every flag field uses 1 for yes; miletype 1 is shown as wheel hub and any other value as
        // engine.
        if (!maintenanceMap.isEmpty()) {
            maintenance_time.setText("提 醒 时 间 : " + maintenanceMap.get("time"));
            maintenance_odometer.setText("已行驶里程: " + maintenanceMap.get("odometer") + "公里");
            maintenance_miletype.setText("" + (maintenanceMap.get("miletype").equals("1") ? "维 保 类 型 :轮毂" : "维 保 类 型 :发动机"));
            maintenance_driverconfirm.setText("" + (maintenanceMap.get("driverconfirm").equals("1") ? "通知已收到: 是" : "通知已收到: 否"));
            maintenance_odometerpass.setText("" + (maintenanceMap.get("odometerpass").equals("1") ? "保养已完成: 是" : "保养已完成: 否"));
            maintenance_shpass.setText("" + (maintenanceMap.get("shpass").equals("1") ? "审核已通过: 是" : "审核已通过: 否"));
        }
        // Clickable is turned off while the confirmation dialog is built and turned on again right
        // after show returns.
        maintenance_completed_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maintenance_completed_apply.setClickable(false);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = LayoutInflater.from(NewsActivity.this.mContext).inflate(R.layout.dialoge_edittext, null);
                // The inflated edit area is hidden, so the dialog acts as a plain yes/no
                // confirmation.
                dialogView.setVisibility(View.GONE);
                EditableDialog.Builder builder = new EditableDialog.Builder();
                EditableDialog dialog = builder.setContentView(dialogView)
                        .setTitle("确认提交更新?:")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button sends the update.
                                applyMaintenanceCompleted();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create(mContext);
                dialog.show();
                maintenance_completed_apply.setClickable(true);

            }
        });

    }

    /**
     * Builds the update request for maintenanceMap's id on the calling thread, then sends it on a
     * new worker thread so the network call does not block the UI thread. The reply is
     * BZip2-decompressed and parsed as JSON, and its content result is compared with C.SUCCESS.
     * Outcomes are reported as text through app.msgHandler.
     */
    private void applyMaintenanceCompleted() {
        try {
            final String msg = HttpRequestUtils.updateMaintainMsg(app.getUser_2(), maintenanceMap.get("id"));
            new Thread() {
                @Override
                public void run() {
                    try {
                        Message errMsg = app.msgHandler.obtainMessage();
                        byte[] result = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                        byte[] plain = BZip2Utils.decompress(result);
                        JSONObject jb = new JSONObject(new String(plain));
                        JSONObject context = jb.getJSONObject(C.CONTENT);
                        if (context.getInt("result") == C.SUCCESS) {
                            errMsg.obj = "提交成功!";
                            app.msgHandler.sendMessage(errMsg);
                            // Runs on the UI thread through the view's message queue, because
                            // views must not be changed from the worker thread.
                            maintenance_odometerpass.post(new Runnable() {
                                @Override
                                public void run() {
                                    maintenance_odometerpass.setText("保养已完成: 是");
                                    maintenance_completed_apply.setVisibility(View.GONE);
                                }
                            });
                            // Records that this reminder's completion was submitted, and its time.
                            // commit writes synchronously, which is acceptable here because this
                            // is the worker thread.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("hasUpdateMaintenance", true);
                            editor.putString("maintenancetime", maintenanceMap.get("time"));
                            editor.commit();
                        } else {
                            // Any other result code is logged and reported as a failure that asks
                            // whether a driver is logged in.
                            errMsg.obj = "提交失败!请确认是否司机登陆";
                            L.i("TAG", "" + context.getInt("result"));
                            app.msgHandler.sendMessage(errMsg);
                        }
                    } catch (Exception e) {
                        // Network, decompression and JSON errors all end here, with the exception
                        // message appended.
                        Message message = app.msgHandler.obtainMessage();
                        message.obj = "提交错误!" + e.getMessage();
                        app.msgHandler.sendMessage(message);
                    }
                }
            }.start();
        } catch (Exception e) {
            // Only errors from building the request reach this outer handler, since the thread's
            // own failures are caught inside run.
            Message message = app.msgHandler.obtainMessage();
            message.obj = "保养状态更新错误!" + e.getMessage();
            app.msgHandler.sendMessage(message);
        }
    }

    /**
     * Asks the server to mark all records read. The reply is parsed as JSON text straight from the
     * response bytes, without the BZip2 step the other requests here use. result stays false if
     * the request or parsing throws, which onPostExecute reports as a failure.
     */
    private class RequestSetAllRead extends AsyncTask<Void, Integer, Boolean> {
        boolean result;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String request = HttpRequestUtils.RequestSetAllRead(user, C.PUNISHRECORDREADED);
                byte[] response = HttpRequestUtils.httpRequest(request, user.getHttp_address());
                JSONObject jb = new JSONObject(new String(response));
                JSONObject content = jb.getJSONObject(C.CONTENT);
                if (content.getInt("result") == C.SUCCESS) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On success every record is marked read, the list redrawn and the button hidden.
            if (result) {
                // Only originalDatas is walked, but data holds the same map objects, so the shown
                // rows change too.
                for (Map<String, String> item : originalDatas) item.put(C.PUSH_READ, C.PUSH_READ_FLAG);
                adapter.notifyDataSetChanged();
                btnSetAllRead.setVisibility(View.GONE);
            } else {
                app.popToast(app, "请求设置失败!");
            }
        }
    }

    /**
     * 请求保养推送信息
     */
    class RequestMaintenanceInfoTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fetches, decompresses and parses the maintenance reminder into maintenanceMap on the
         * background thread; an empty map counts as no reminder. Every failure path sends its own
         * message and returns C.FAIL_MSG, so onPostExecute only has to check for success.
         */
        @Override
        protected String doInBackground(Integer... params) {
            String response;
            Message errMsg = app.msgHandler.obtainMessage();
            try {
                final String msg = HttpRequestUtils.maintainMsg(app.getUser_2());
                byte[] result = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                byte[] plain = BZip2Utils.decompress(result);
                JSONObject jb = new JSONObject(new String(plain));
                JSONObject content = jb.getJSONObject(C.CONTENT);
                if (content.getInt(C.RESULT) == C.SUCCESS) {
                    // maintenanceMap is written on the worker thread and read by
                    // popMaintenancePopu only from onPostExecute, which AsyncTask runs after
                    // doInBackground completes.
                    maintenanceMap = BeanUtil.maintenanceParse(content);
                    if (maintenanceMap.size() > 0) {
                        response = C.SUCCESS_MSG;
                    } else {
                        errMsg.obj = "当前没有可用保养信息！";
                        app.msgHandler.sendMessage(errMsg);
                        response = C.FAIL_MSG;
                    }
                } else {
                    errMsg.obj = "获取保养信息失败！响应代码：" + content.getInt(C.RESULT);
                    app.msgHandler.sendMessage(errMsg);
                    response = C.FAIL_MSG;
                }
            } catch (Exception e) {
                errMsg.obj = "保养信息请求错误" + e.getMessage();
                app.msgHandler.sendMessage(errMsg);
                response = C.FAIL_MSG;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The popup opens only on success, so popMaintenancePopu never sees an empty map from
            // this task.
            if (response != null && response.equals(C.SUCCESS_MSG)) {
                popMaintenancePopu();
            }
        }
    }

    /**
     * Takes the start and end parameters from getParams; the raw reply is kept in result between
     * the background step and the UI step.
     */
    public class RequestPushRecordTask extends AsyncTask<Integer, Integer, String> {

        private byte[] result;
        private Map<String, String> paramsMap;

        RequestPushRecordTask(Map<String, String> params) {
            paramsMap = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Started here and stopped at the end of onPostExecute on every path through it, so a
            // finished query always clears the spinner.
            startLoadingAnimation();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Only the network call runs in the background; any exception is logged and turned
            // into C.FAIL_MSG.
            try {
                final String msg = HttpRequestUtils.pushRecord(user, paramsMap);
                result = HttpRequestUtils.httpRequest(msg, user.getHttp_address());
            } catch (Exception e) {
                L.i(C.LOG_FLAG, e.getMessage());
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String param) {
            super.onPostExecute(param);
            Message msg = app.msgHandler.obtainMessage();
            if (C.SUCCESS_MSG.equals(param)) {
                try {
                    // Decompression and parsing happen here on the UI thread. On success both
                    // lists are replaced and data gets every record, so any earlier spinner filter
                    // is dropped.
                    byte[] plain = BZip2Utils.decompress(result);
                    JSONObject jsonObj = new JSONObject(new String(plain));
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        originalDatas.clear();
                        data.clear();
                        originalDatas.addAll(BeanUtil.pushRecordParse(content));
                        data.addAll(originalDatas);
                        adapter.notifyDataSetChanged();
                    } else {
                        // A non-success result code is shown as a no-data message for this query.
                        msg.obj = "此次查询无数据";
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Decompression or parse errors show a toast instead of a handler message.
                    L.i(C.LOG_FLAG, e.getMessage());
                    app.popToast(app, "此次查询请求失败");
                }
            } else {
                msg.obj = "此次查询请求失败";
                app.msgHandler.sendMessage(msg);
            }
            cancelLoadingAnimation();
        }
    }

    /**
     * Hides the last label from the dropdown by reporting one item fewer: four labels give a count
     * of 3, while an empty list stays at 0.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(NewsActivity activity, int layoutResId, List<String> filterStrs) {
            super(activity, layoutResId, filterStrs);
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            return count > 0 ? count - 1 : count;
        }
    }
}
