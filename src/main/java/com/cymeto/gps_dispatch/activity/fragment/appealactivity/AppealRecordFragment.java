/*
 * Lists the current user's appeal records for a date range, which defaults to the last 90 days
 * through today. checkAndQuery turns the two date labels into full timestamps and starts
 * RequestAppealTask. That task disables the activity's query button and shows a spinning loader.
 * It then fetches a compressed response over HTTP in the background and, back on the UI thread,
 * decompresses and parses it into the list that AppealAdapter renders. Failures and empty results
 * are reported as text messages through the application's message handler.
 */
package com.cymeto.gps_dispatch.activity.fragment.appealactivity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.cymeto.gps_dispatch.activity.Appeal1Activity;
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
import java.util.Map;

import org.json.JSONObject;

/**
 * 申诉报表
 */
public class AppealRecordFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Host activity, cast in onCreate, so this fragment must be hosted by Appeal1Activity or the
     * cast throws ClassCastException.
     */
    private Appeal1Activity activity;
    /**
     * Looked up in the activity's layout rather than this fragment's; RequestAppealTask disables
     * it while a request runs and re-enables it when done.
     */
    private ImageButton query;
    private ListView listView;
    /**
     * One list instance shared with AppealAdapter; results are replaced in place so the adapter
     * keeps seeing them.
     */
    private List<Map<String, String>> data;
    private AppealAdapter adapter;
    private App application;
    private ImageView loading;
    private Animation animation;
    /**
     * User from App.getUser_2 whose details and HTTP address drive the appeal request.
     */
    private User user;
    private TextView begindate;//开始时间
    private TextView enddate;//结束时间

    public static AppealRecordFragment newInstance(Bundle bundle) {
        AppealRecordFragment fragment = new AppealRecordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (Appeal1Activity) getActivity();
        application = App.get();
        user = application.getUser_2();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_punish, container, false);
        data = new ArrayList<>();
        SimpleDateFormat formater = new SimpleDateFormat(C.TIME_FORMAT);
        Calendar instance = Calendar.getInstance();
        // The default start is 90 days back; the formatted timestamp is cut at its first space so
        // the label shows only the date part.
        instance.add(Calendar.DATE, -90);
        begindate = ((TextView) view.findViewById(R.id.fp_tv_begindate));
        begindate.setText(formater.format(instance.getTime()).split(" ")[0]);
        begindate.setOnClickListener(this);
        enddate = ((TextView) view.findViewById(R.id.fp_tv_enddate));
        // End defaults to today as date only, like the start label, because checkAndQuery appends
        // the time of day itself.
        enddate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        enddate.setOnClickListener(this);
        query = ((ImageButton) activity.findViewById(R.id.aa_bt_query));
        loading = ((ImageView) view.findViewById(R.id.fp_anim_loading));
        listView = ((ListView) view.findViewById(R.id.fp_lv_list));
        // The adapter is built over the same data list that RequestAppealTask later refills.
        adapter = new AppealAdapter(activity, data, R.layout.item);
        listView.setAdapter(adapter);
        //定义进入界面时查询操作
        checkAndQuery();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Reloads the rotate animation on each call, repeats it without end and shows the loader until
     * cancelLoadingAnimation hides it.
     */
    private void startLoadingAnimation() {
        animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        animation.setRepeatCount(Animation.INFINITE);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    /**
     * Depends on animation having been set by startLoadingAnimation; it is called only from
     * onPostExecute, after onPreExecute started the loader.
     */
    private void cancelLoadingAnimation() {
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aa_ib_query:
                checkAndQuery();
                break;
            // Each date label opens a date picker that writes the chosen date back into the
            // TextView that was tapped.
            case R.id.fp_tv_begindate:
                DateTimePickDialogUtil dateTimePicKDialog1 = new DateTimePickDialogUtil(activity, false);
                dateTimePicKDialog1.dateTimePicKDialog(begindate);
                break;
            case R.id.fp_tv_enddate:
                DateTimePickDialogUtil dateTimePicKDialog2 = new DateTimePickDialogUtil(activity, false);
                dateTimePicKDialog2.dateTimePicKDialog(enddate);
                break;
        }
    }

    /**
     * 点击查询按钮
     */
    public void checkAndQuery() {

        // The labels hold a date only, so the start gets the first second of its day and the end
        // the last second, which makes both days inclusive; with three colon parts, the task's
        // constructor leaves them unchanged.
        String beginStr = begindate.getText().toString() + " 00:00:00";
        String endStr = enddate.getText().toString() + " 23:59:59";
        if (TextUtils.isEmpty(beginStr) || TextUtils.isEmpty(endStr)) {
            Message msg = application.msgHandler.obtainMessage();
            msg.obj = "请选择完整的查询条件!";
            application.msgHandler.sendMessage(msg);
        } else new RequestAppealTask(beginStr, endStr).execute();

    }


    private class AppealAdapter extends BaseAdapter {
        Context context;
        List<Map<String, String>> datas;
        int resId;

        /**
         * Keeps a reference to the list, not a copy, so changes to data show up after
         * notifyDataSetChanged.
         */
        public AppealAdapter(Context context, List<Map<String, String>> data, int resId) {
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is passed in; the ViewHolder tag saves
            // the findViewById lookup when a row is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = ((LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
                viewHolder.ip_tv_shensu = ((TextView) convertView.findViewById(R.id.i_info));

                // Replaces whatever height the item layout declares with wrap content, so the row
                // grows with multi-line record text.
                LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) viewHolder.ip_tv_shensu.getLayoutParams());
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                viewHolder.ip_tv_shensu.setLayoutParams(lp);
                convertView.setTag(viewHolder);
            } else viewHolder = ((ViewHolder) convertView.getTag());
            Map<String, String> item = datas.get(position);
            // Numbers rows counting down: with 5 records, position 0 shows 5 and position 4 shows
            // 1. The string resource receives that number, then reason, state and feedback in that
            // order.
            viewHolder.ip_tv_shensu.setText(activity.getString(R.string.shensu, datas.size() - position,
                    item.get(C.APPEAL_REASON), item.get(C.APPEAL_STATE), item.get(C.APPEAL_FEEDBACK)));
            return convertView;
        }

    }

    class ViewHolder {
        TextView ip_tv_shensu;
    }

    private class RequestAppealTask extends AsyncTask<String, Integer, String> {

        byte[] result;
        String timestart;
        String timeend;

        /**
         * @param begin 查询的开始时间
         * @param end   查询的结束时间
         */
        public RequestAppealTask(String begin, String end) {
            // Pads a time that has only hours and minutes out to seconds: "x 08:30" splits into 2
            // parts on ':' and becomes "x 08:30:00", while a value that already has 3 parts is
            // kept as is.
            timestart = begin.split(":").length < 3 ? begin + ":00" : begin;
            timeend = end.split(":").length < 3 ? end + ":00" : end;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks the query button until onPostExecute re-enables it.
            query.setEnabled(false);
            startLoadingAnimation();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; the raw response bytes are kept in result for onPostExecute
            // to decode.
            Message msg = application.msgHandler.obtainMessage();
            //传递参数
            try {
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.punishRecord(C.APPEAL_METHOD, user, timestart, timeend), user.getHttp_address());
            } catch (Exception e) {
                L.i(C.LOG_FLAG, e.getMessage());
                msg.obj = "申诉报表请求失败...";
                application.msgHandler.sendMessage(msg);
                // Any exception from the request ends here, and FAIL_MSG makes onPostExecute skip
                // parsing.
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Message msg = application.msgHandler.obtainMessage();
            if (C.SUCCESS_MSG.equals(s)) {
                try {
                    // The body is BZip2-compressed JSON, decoded with the platform default
                    // charset; the result field inside content decides between refreshing the list
                    // and showing a no-data notice.
                    byte[] object = BZip2Utils.decompress(result);
                    JSONObject jsonObj = new JSONObject(new String(object));
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        // Clear followed by addAll keeps the same list the adapter holds; on a
                        // non-success result the earlier rows stay on screen.
                        data.clear();
                        data.addAll(BeanUtil.appealRecordParse(content));
                        adapter.notifyDataSetChanged();
                    } else {
                        msg.obj = "此次申诉报表查询无数据...";
                        application.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Decompression errors, JSON errors and errors from BeanUtil parsing all land
                    // here and are reported as a failed request.
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "此次申诉报表请求失败...";
                    application.msgHandler.sendMessage(msg);
                    //解析返回值出错
                }
            } else {
                msg.obj = "此次申诉报表请求失败...";
                application.msgHandler.sendMessage(msg);
                //网络错误
            }
            // Reached on every outcome, so the loader always stops and the button is always
            // enabled again.
            cancelLoadingAnimation();
            query.setEnabled(true);
        }

    }
}
