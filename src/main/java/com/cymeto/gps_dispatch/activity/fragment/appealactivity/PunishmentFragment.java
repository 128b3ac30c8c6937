/*
 * Queries the current user's trip punishment records for a date range and shows them in a list
 * inside an Appeal1Activity. A tapped row opens a detail dialog that can dial the appeal phone or
 * open the appeal URL. onCreateView fills in default dates, wires up the activity's query button
 * and schedules a first checkAndQuery; later clicks on that button run it again. checkAndQuery
 * starts RequestPunishmentTask, which fetches data off the UI thread, then decompresses and parses
 * it and refills nDatas in place. nDatas is the same list the adapter renders, and every error or
 * empty result is sent as a text message to app.msgHandler.
 */
package com.cymeto.gps_dispatch.activity.fragment.appealactivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.AlterActivity;
import com.cymeto.gps_dispatch.activity.Appeal1Activity;
import com.cymeto.gps_dispatch.bean.TripPunishment;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.viewwidget.DateTimePickDialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Handles clicks for both date fields and for the query button owned by the host activity. Row
 * taps go to the anonymous listener set in onCreateView, not to this class's onItemClick.
 */
public class PunishmentFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private App app;
    private User user;

    /**
     * Set in onAttach by casting getActivity(), so this fragment must be hosted by Appeal1Activity
     * or the cast throws ClassCastException.
     */
    private Appeal1Activity activity;
    /**
     * 开始日期
     */
    private TextView begindate;
    /**
     * 结束日期
     */
    private TextView enddate;
    /**
     * 查询按钮
     */
    private ImageButton query;
    /**
     * 数据列表
     */
    private List<TripPunishment> nDatas;
    /**
     * Wraps the same list object as nDatas, so results must be written into that list rather than
     * into a new one.
     */
    private PunishmentAdapter adapter;
    private ListView listView;
    /**
     * 加载旋转图
     */
    private ImageView loading;
    /**
     * 旋转动画对象
     */
    private Animation animation;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public PunishmentFragment() {
    }

    /**
     * Stores the bundle as the fragment arguments; nothing in this class reads them back.
     */
    public static PunishmentFragment newInstance(Bundle bundle) {
        PunishmentFragment fragment = new PunishmentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so app is already set when onCreate calls
        // app.getUser_2().
        activity = (Appeal1Activity) getActivity();
        app = App.get();
        L.i("PunishmentFragment", "onAttach");
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i("PunishmentFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        L.i("PunishmentFragment", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        L.i("PunishmentFragment", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.i("PunishmentFragment", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L.i("PunishmentFragment", "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        L.i("PunishmentFragment", "onDetach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here and later passed to the request task for its parameters and server
        // address.
        user = app.getUser_2();// 获取用户对象实例
        L.i("PunishmentFragment", "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //绑定布局
        View view = inflater.inflate(R.layout.fragment_punish, container, false);

        // 初始化数据
        nDatas = new ArrayList<>();

        // 初始化查询日期
        SimpleDateFormat formater = new SimpleDateFormat(C.TIME_FORMAT, Locale.getDefault());
        Calendar instance = Calendar.getInstance();
        // Managers get a default range of two days back to today; everyone else gets ninety days
        // back to today.
        instance.add(Calendar.DATE, app.getUser_2().isManager() ? -2 : -90);
        begindate = (TextView) view.findViewById(R.id.fp_tv_begindate);
        // Keeps the text before the first space of the formatted time and turns dashes into
        // slashes, so the start date reads like the yyyy/MM/dd end date.
        begindate.setText(formater.format(instance.getTime()).split(" ")[0].replace("-", "/"));//设置开始日期
        begindate.setOnClickListener(this);
        enddate = (TextView) view.findViewById(R.id.fp_tv_enddate);//设置截止日期
        enddate.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date()));
        enddate.setOnClickListener(this);

        //设置查询按钮响应事件
        query = (ImageButton) activity.findViewById(R.id.aa_bt_query);
        query.setOnClickListener(this);

        //设置内容区
        loading = (ImageView) view.findViewById(R.id.fp_anim_loading);//旋转图标对象
        listView = (ListView) view.findViewById(R.id.fp_lv_list);
        // The adapter keeps a reference to nDatas; onPostExecute clears and refills that list and
        // then calls notifyDataSetChanged.
        adapter = new PunishmentAdapter(activity, nDatas, R.layout.item_punishpreview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the position directly as an index into nDatas, because the list has no
                // header rows.
                popPunishDetails(nDatas.get(position));
            }
        });

        // 首次进入界面时主动触发查询动作
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndQuery();
            }
        }, 300);

        L.i("PunishmentFragment", "onCreateView");
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        // Each date picker is given the TextView to update, so the date it writes there is the one
        // checkAndQuery reads next.
        switch (v.getId()) {
            case R.id.aa_bt_query:
                checkAndQuery();
                break;
            case R.id.fp_tv_begindate://设置开始日期
                DateTimePickDialogUtil begindateTimePicKDialog = new DateTimePickDialogUtil(activity, false);
                begindateTimePicKDialog.dateTimePicKDialog(begindate);
                break;
            case R.id.fp_tv_enddate://设置结束日期
                DateTimePickDialogUtil endateTimePicKDialog = new DateTimePickDialogUtil(activity, false);
                endateTimePicKDialog.dateTimePicKDialog(enddate);
                break;
        }
    }

    /**
     * 检查输入项是否合法，在合法情况下进行查询动作
     */
    public void checkAndQuery() {
        // Adds whole-day times so the range covers both end days in full: a start date D becomes
        // "D 00:00:00" and an end date E becomes "E 23:59:59".
        String beginStr = begindate.getText().toString() + " 00:00:00";
        String endStr = enddate.getText().toString() + " 23:59:59";
        if (TextUtils.isEmpty(beginStr) || TextUtils.isEmpty(endStr)) {// 查询条件的起止日期内容不全
            Message msg = app.msgHandler.obtainMessage();
            msg.obj = "请选择完整的查询条件!";
            app.msgHandler.sendMessage(msg);
        } else {
            // Makes a new task for each call, since an AsyncTask can run only once; onPreExecute
            // disables the query button until the task finishes.
            new RequestPunishmentTask(beginStr, endStr).execute();
        }
    }

    /**
     * 让加载旋转图标开始缓慢旋转
     */
    private void startLoadingAnimation() {
        // The animation is reloaded on each start, and cancelLoadingAnimation stops this latest
        // one. animation is null until this method has run once.
        animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        animation.setRepeatCount(Animation.INFINITE);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    /**
     * 让加载旋转图标停止旋转转
     */
    private void cancelLoadingAnimation() {
        // Must only be called after startLoadingAnimation, because animation starts out null.
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    /**
     * Holds the TextViews of one list row so that recycled rows skip the findViewById calls.
     */
    class ViewHolder {
        //标题
        TextView ip_tv_title;
        //文本
        TextView ip_tv_group;
        //文本
        TextView ip_punish_details;
        //处罚费用
        TextView ip_tv_ActualPunishMoney;
        //起始站
        TextView ip_tv_fromsname;
        //终点站
        TextView ip_tv_Tosname;
        //实际发车时间
        TextView ip_tv_startime;
        //实际到达时间
        TextView ip_tv_endtime;
        //处罚状态
        TextView ip_tv_PunishState;
        //申诉状态
        TextView ip_tv_State;
    }

    /**
     * 根据申诉状态返回对应的背景颜色
     */
    private int getColorByState(boolean isManager, String pState) {
        // Checks run in order. Text containing "成功" is green. "驳回" is red for non-managers and
        // grey for managers. "未处理" is red for managers and grey for others. Anything else is
        // yellow. pState must not be null, because contains would then throw.
        int color = Color.GRAY;
        if (pState.contains("成功"))
            color = Color.GREEN;
        else if (pState.contains("驳回")) {
            if (!isManager)
                color = Color.RED;
        } else if (pState.contains("未处理")) {
            if (isManager)
                color = Color.RED;
        } else
            color = Color.YELLOW;
        return color;
    }

    private void popPunishDetails(final TripPunishment item) {
        // Builds a fresh dialog view for each tap. The vehicle code field is set only when it is
        // non-empty; otherwise the layout's default text stays.
        View customView = LayoutInflater.from(activity ).inflate(R.layout.item_punishtrip, null, false);
        final Dialog infoDialog = new Dialog(activity , R.style.CustomDialog);
        infoDialog.setContentView(customView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        infoDialog.setCanceledOnTouchOutside(true);
        //车牌号码
        if (!TextUtils.isEmpty(item.getVehcode()))
            ((TextView) customView.findViewById(R.id.ip_tv_vehcode)).setText("车牌号: " + item.getVehcode());
        //起始站
        ((TextView) customView.findViewById(R.id.ip_tv_fromsname)).setText("起始站: " + item.getFromsname());
        //终点站
        ((TextView) customView.findViewById(R.id.ip_tv_Tosname)).setText("终点站: " + item.getTosname());
        //实际发车时间
        ((TextView) customView.findViewById(R.id.ip_tv_startime)).setText("实际发车时间: " + item.getStartime());
        //实际到达时间
        ((TextView) customView.findViewById(R.id.ip_tv_endtime)).setText("实际到达时间: " + item.getEndtime());
        //处罚状态
        ((TextView) customView.findViewById(R.id.ip_tv_PunishState)).setText("处罚状态: " + item.getPunishState());
        //申诉状态
        ((TextView) customView.findViewById(R.id.ip_tv_State)).setText("申诉状态: " + item.getState());
        //规定运行时间
        ((TextView) customView.findViewById(R.id.ip_tv_gdruntime)).setText("规定运行时间: " + item.getGdruntime());
        //实际运行时间
        ((TextView) customView.findViewById(R.id.ip_tv_sjruntime)).setText("实际运行时间: " + item.getSjruntime());
        //绕道时长
        ((TextView) customView.findViewById(R.id.ip_tv_raodaoT)).setText("绕道时长: " + item.getRaodaoT());
        //免责时长
        ((TextView) customView.findViewById(R.id.ip_tv_mianzeT)).setText("免责时长: " + item.getMianzeT());
        //堵车时长
        ((TextView) customView.findViewById(R.id.ip_tv_ducheT)).setText("堵车时长: " + item.getDucheT());
        //迟到时长
        ((TextView) customView.findViewById(R.id.ip_tv_latetime)).setText("迟到时长: " + item.getLatetime());
        //处罚备注
        ((TextView) customView.findViewById(R.id.ip_tv_PunishMemo)).setText("处罚备注: " + item.getPunishMemo());
        //罚款金额
        ((TextView) customView.findViewById(R.id.ip_tv_ActualPunishMoney)).setText("罚款金额: " + item.getActualPunishMoney());
        //平均速度
        ((TextView) customView.findViewById(R.id.ip_tv_avgSpeed)).setText("平均速度: " + item.getAvgSpeed());
        //申诉截止日期
        ((TextView) customView.findViewById(R.id.ip_tv_ComplaintEndDate)).setText("申诉截止日期: " + item.getComplaintEndDate());
        //申诉原因
        ((TextView) customView.findViewById(R.id.ip_tv_Reason)).setText("申诉原因: " + item.getReason());
        //申诉反馈
        ((TextView) customView.findViewById(R.id.ip_tv_Feedback)).setText("申诉反馈: " + item.getFeedback());
        //申诉电话
        SpannableString spanphone = new SpannableString("申诉电话: " + item.getComplaintPhone());
        ForegroundColorSpan appealSpan = new ForegroundColorSpan(Color.RED);
        // Index 6 is the length of the "申诉电话: " prefix (four characters, a colon and a space), so
        // only the phone number is coloured red.
        spanphone.setSpan(appealSpan, 6, spanphone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) customView.findViewById(R.id.ip_tv_ComplaintPhone)).setText(spanphone);
        // The dial listener reads its number back from this TextView.
        final TextView appealCall = (TextView) customView.findViewById(R.id.ip_tv_ComplaintPhone);

        //显示或隐藏"申诉"区域
        if ("1".equals(item.getShengsuState()) || compareTimeString(item.getComplaintEndDate().split(" ")[0], new
                SimpleDateFormat(C.TIME_FORMAT, Locale.getDefault()).format(new
                Date()).split(" ")[0]))
            customView.findViewById(R.id.ip_ll_appeal).setVisibility(View.GONE);
        else {
            // Reached only when ShengsuState is not "1" and the complaint end date is not before
            // today. If the end date equals today, compareTo returns 0, so the appeal area still
            // shows on the last day.
            customView.findViewById(R.id.ip_ll_appeal).setVisibility(View.VISIBLE);
            //绑定监听事件
            customView.findViewById(R.id.ip_bt_appealdial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent mIntent = new Intent(Intent.ACTION_CALL);
                        // The number follows the 6-character "申诉电话: " prefix of the displayed
                        // text; dashes are removed. Any failure here, such as a failed call start,
                        // shows a toast instead of crashing.
                        String dialNum = appealCall.getText().toString().substring(6).replace("-", "").trim();
                        // Builds a tel: URI. ACTION_CALL dials directly, and a missing call
                        // permission makes startActivity throw, which is caught below.
                        Uri mUri = Uri.parse("tel:" + dialNum);
                        mIntent.setData(mUri);
                        startActivity(mIntent);
                    } catch (Exception e) {
                        app.popToast(app, "电话数据格式无法识别!");
                    }
                }
            });
            //申诉网址的点击事件
            customView.findViewById(R.id.ip_bt_shengsuUrl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the appeal URL to AlterActivity under the key taken from the
                    // URL_PUNISH string resource.
                    Intent intent = new Intent(activity, AlterActivity.class);
                    intent.putExtra(getString(R.string.URL_PUNISH), item.getShengsuUrl());
                    startActivity(intent);
                }
            });
        }
        infoDialog.show();
    }

    /**
     * This is a lexicographic string compare. It matches calendar order only when both dates use
     * the same zero-padded year-month-day layout, and a true result means the first date is
     * earlier.
     */
    private boolean compareTimeString(String complaintEndDate, String now) {
        return complaintEndDate.compareTo(now) < 0;
    }

    /**
     * 线程请求:申诉派单处罚
     */
    private class RequestPunishmentTask extends AsyncTask<String, Integer, String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * thread's writes visible to the UI thread.
         */
        byte[] result;
        String timestart;
        String timeend;

        public RequestPunishmentTask(String beginStr, String endStr) {
            // Appends ":00" when there are fewer than three colon-separated parts. For example, "D
            // 08:30" becomes "D 08:30:00", while the "D 00:00:00" made by checkAndQuery stays as
            // it is.
            timestart = beginStr.split(":").length < 3 ? beginStr + ":00" : beginStr;
            timeend = endStr.split(":").length < 3 ? endStr + ":00" : endStr;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks repeat queries while a request is running; onPostExecute re-enables the
            // button on every path.
            query.setEnabled(false);
            startLoadingAnimation();
        }

        @Override
        protected String doInBackground(String... params) {
            // Obtained on the background thread; app.msgHandler delivers the text on its own
            // looper when one of the failure paths sends it.
            Message msg = app.msgHandler.obtainMessage();
            try {
                // Runs on the worker thread, so the network call cannot block the UI; only the raw
                // compressed bytes are kept here.
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.punishRecord(C.PUNISHMENT_METHOD, user, timestart, timeend), user.getHttp_address());
            } catch (Exception e) {
                L.i(C.LOG_FLAG, e.getMessage());
                msg.obj = "处罚报表请求失败...";
                app.msgHandler.sendMessage(msg);
                // Only SUCCESS_MSG makes onPostExecute try to decode the result; anything else is
                // reported as a failed request.
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String resultCode) {
            super.onPostExecute(resultCode);
            Message msg = app.msgHandler.obtainMessage();
            if (C.SUCCESS_MSG.equals(resultCode)) {
                try {
                    // Decodes in steps: bzip2 decompression, conversion to a string with the
                    // platform's default charset, JSON parsing, and then reading the result code
                    // from the content object.
                    byte[] object = BZip2Utils.decompress(result);//解压
                    JSONObject jsonObj = new JSONObject(new String(object));
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    L.i("触发申诉", jsonObj.toString());
                    int code = content.getInt(C.RESULT);
                    if (code == C.SUCCESS) {
                        // Clears and refills the shared list instead of replacing it, so the
                        // adapter's reference stays valid.
                        nDatas.clear();
                        nDatas.addAll(BeanUtil.punishTripsParse(content));// 将json解析
                        adapter.notifyDataSetChanged();
                    } else {
                        // A non-success code is shown as "no records in this period" and leaves
                        // the list as it was.
                        msg.obj = "此时间段内无处罚记录...";
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "此次处罚报表请求失败...";
                    app.msgHandler.sendMessage(msg);
                }
            } else {
                msg.obj = "此次处罚报表请求失败...";
                app.msgHandler.sendMessage(msg);
            }
            // Runs after every branch, so the button and spinner are always restored once a result
            // arrives.
            query.setEnabled(true);
            cancelLoadingAnimation();
        }
    }

    /**
     * Renders each TripPunishment in nDatas as a summary row; the full details appear only in the
     * dialog.
     */
    private class PunishmentAdapter extends BaseAdapter {
        Context context;
        List<TripPunishment> datas;
        int resId;

        public PunishmentAdapter(Context context, List<TripPunishment> nDatas, int resId) {
            this.context = context;
            this.datas = nDatas;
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
            // Every row has id 0; clicks use the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view is inflated only when there is no recycled view; a recycled view gets
            // its holder back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId,
                        null);
                //标题
                viewHolder.ip_tv_title = (TextView) convertView.findViewById(R.id.ip_tv_title);
                //文本
                viewHolder.ip_tv_group = (TextView) convertView.findViewById(R.id.ip_tv_group);
                //点击查看文本
                viewHolder.ip_punish_details = (TextView) convertView.findViewById(R.id.ip_punish_details);
                //处罚费用
                viewHolder.ip_tv_ActualPunishMoney = (TextView) convertView.findViewById(R.id.ip_tv_ActualPunishMoney);
                //起始站
                viewHolder.ip_tv_fromsname = (TextView) convertView.findViewById(R.id.ip_tv_fromsname);
                //终点站
                viewHolder.ip_tv_Tosname = (TextView) convertView.findViewById(R.id.ip_tv_Tosname);
                //实际发车时间
                viewHolder.ip_tv_startime = (TextView) convertView.findViewById(R.id.ip_tv_startime);
                //实际到达时间
                viewHolder.ip_tv_endtime = (TextView) convertView.findViewById(R.id.ip_tv_endtime);
                //处罚状态
                viewHolder.ip_tv_PunishState = (TextView) convertView.findViewById(R.id.ip_tv_PunishState);
                //申诉状态
                viewHolder.ip_tv_State = (TextView) convertView.findViewById(R.id.ip_tv_State);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            // Every field is set on every call, so a recycled row never keeps text from the item
            // it showed before.
            TripPunishment item = datas.get(position);
            //车牌号
            if (!TextUtils.isEmpty(item.getVehcode()))
                viewHolder.ip_tv_title.setText("车牌号: " + item.getVehcode());
            else
                viewHolder.ip_tv_title.setText("车牌号: ");
            //车组
            viewHolder.ip_tv_group.setText("车组: " + item.getVehGroup());
            //处罚费用
            viewHolder.ip_tv_ActualPunishMoney.setText("¥ " + item.getActualPunishMoney());
            //起始站
            viewHolder.ip_tv_fromsname.setText("起始站: " + item.getFromsname());
            //终点站
            viewHolder.ip_tv_Tosname.setText("终点站: " + item.getTosname());
            //实际发车时间
            viewHolder.ip_tv_startime.setText("实际发车时间: " + item.getStartime());
            //实际到达时间
            viewHolder.ip_tv_endtime.setText("实际到达时间: " + item.getEndtime());
            //处罚状态
            viewHolder.ip_tv_PunishState.setText("处罚状态: " + item.getPunishState());
            //申诉状态
            SpannableString stateBuilder = new SpannableString("申诉状态: " + item.getState());
            // Index 6 is the length of the "申诉状态: " prefix, so only the state text gets the
            // background colour, which depends on whether the current user is a manager.
            stateBuilder.setSpan(new BackgroundColorSpan(getColorByState(app.getUser_2().isManager(), item.getState
                    ())), 6, stateBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.ip_tv_State.setText(stateBuilder);

            return convertView;
        }
    }
}
