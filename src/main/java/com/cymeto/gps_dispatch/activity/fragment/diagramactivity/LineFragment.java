/*
 * Fetches the list of lines from the server in the background, shows each line's name in a list,
 * and passes the tapped line to the host activity. onCreateView sets up the adapter and starts
 * RequestLineTask. The task shows a spinning icon, sends a request built from the application's
 * user, then unpacks the compressed JSON reply and swaps in a new lineList for the adapter. Errors
 * are posted as messages to the application's msgHandler. The host must implement
 * OnSelectLineListener by onAttach, and must be a DiagramActivity by onCreate.
 */
package com.cymeto.gps_dispatch.activity.fragment.diagramactivity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.DiagramActivity;
import com.cymeto.gps_dispatch.bean.Line;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the list of lines; the containing activity must implement
 * {@link OnSelectLineListener}.
 */
public class LineFragment extends Fragment implements AdapterView.OnItemClickListener {

    private DiagramActivity activity;
    private App application;

    /**
     * Starts empty in onCreate, so the list shows no rows until the task finishes; onPostExecute
     * replaces the whole reference, and the adapter reads this field on every call, so it sees the
     * new list.
     */
    private List<Line> lineList;

    private LineAdapter adapter;

    private ListView listView;
    private ImageView loading;

    /**
     * Kept so that cancelLoadingAnimation stops the same instance that startLoadingAnimation
     * began; onPreExecute always runs before onPostExecute, so it is set by then.
     */
    private Animation animation;
    private OnSelectLineListener mListener;

    public LineFragment() {
    }

    @SuppressWarnings("unused")
    public static LineFragment newInstance() {
        LineFragment fragment = new LineFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This cast throws ClassCastException if the host is some other activity type.
        activity = (DiagramActivity) getActivity();
        application = App.get();
        lineList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_line, container, false);

        listView = (ListView) view.findViewById(R.id.fl_list);
        loading = (ImageView) view.findViewById(R.id.fln_anim_loading);

        // The adapter is attached before the request starts, so the later notifyDataSetChanged has
        // a list to refresh; a new request is sent each time the view is created.
        adapter = new LineAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        //发送请求线路组的请求
        new RequestLineTask().execute();

        return view;
    }

    private void startLoadingAnimation() {
        animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    private void cancelLoadingAnimation() {
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the listener, attaching fails at once rather than at the
        // first click.
        if (activity instanceof OnSelectLineListener) {
            mListener = (OnSelectLineListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared once the fragment is destroyed so it no longer refers to the host activity.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes lineList directly, which matches the rows the adapter builds.
        mListener.onSelectLine(lineList.get(position));
    }

    /**
     * Notified when a line is selected in the list.
     */
    public interface OnSelectLineListener {
        void onSelectLine(Line line);
    }

    class ViewHolder{
        TextView tv_linename;
    }

    class LineAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return lineList.size();
        }

        @Override
        public Line getItem(int position) {
            return lineList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0, so code must tell rows apart by position, as onItemClick does.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Line line = lineList.get(position);
            ViewHolder holder;
            // A recycled row already carries its ViewHolder tag, so the inflate and findViewById
            // calls run only for new rows.
            if(null == convertView){
                convertView = LayoutInflater.from(application).inflate(R.layout.item,parent,false);
                holder = new ViewHolder();
                holder.tv_linename = (TextView) convertView.findViewById(R.id.i_info);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // String concatenation turns a null name into the text "null" instead of throwing.
            holder.tv_linename.setText(""+line.getName());
            return convertView;
        }
    }
    /**
     * 请求线路组的AsyncTask
     */
    public class RequestLineTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs on the
         * main thread after doInBackground returns.
         */
        public byte[] resultByte;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoadingAnimation();
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Any exception during the request, such as a network error, becomes FAIL_MSG and
                // leaves resultByte unset.
                resultByte = HttpRequestUtils.httpRequest(HttpRequestUtils.requestMsg(
                        application.getUser_2(), C.REQUEST_LINE),
                        application.getUser_2().getHttp_address());
            } catch (Exception e) {
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Message msg = application.msgHandler.obtainMessage();
            if (C.SUCCESS_MSG.equals(result)) {
                try {
                    // The reply is bzip2-compressed JSON whose "content" object holds a "result"
                    // code. The list is replaced only when that code equals C.SUCCESS; any other
                    // code leaves the old list and sends no message.
                    byte[] get = BZip2Utils.decompress(resultByte);
                    JSONObject jsonObject = new JSONObject(new String(get));
                    JSONObject c = jsonObject.getJSONObject("content");
                    int r = c.getInt("result");
                    if (r == C.SUCCESS) {
                        lineList = BeanUtil.lineParse(c);
                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    // A failure while decompressing or parsing sends that exception's message to
                    // the application handler.
                    msg.obj = e.getMessage();
                    application.msgHandler.sendMessage(msg);
                }
            } else {
                msg.obj = "线路请求失败！";
                application.msgHandler.sendMessage(msg);
            }
            // Reached on every path, because all exceptions above are caught, so the spinner
            // always stops.
            cancelLoadingAnimation();
        }
    }

}
