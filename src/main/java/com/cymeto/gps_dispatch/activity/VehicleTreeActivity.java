/*
 * Shows the vehicle tree in a ListView through StructureAdapter, with a search box whose
 * suggestions come from the App's tree map. A boolean intent extra picks between two modes. In
 * simple mode the next button is hidden, and each node offers a camera action that opens
 * HkCameraActivity. If App has no tree yet, simple mode also fetches it with RequestCarNodeTask.
 * In full mode the next button returns the selected vehicles as the activity result. App is the
 * shared store: the tree maps, the last selected node, the shown nodes saved on pause and a
 * handler for user messages.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.HkCameraActivity;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.LoadingDialog;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.adapter.StructureAdapter;
import com.cymeto.gps_dispatch.adapter.VehicleFilterAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.util.CarNodeUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.viewwidget.MyAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class VehicleTreeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Handler that holds the activity through NoLeakHandler; getLine posts messages to it with
     * GET_LINE as what and a CarNode as obj.
     */
    private static class MyHandler extends NoLeakHandler<VehicleTreeActivity> {
        public int GET_LINE = 0;

        public MyHandler(VehicleTreeActivity vehicleTreeActivity) {
            super(vehicleTreeActivity);
        }

        @Override
        protected void handleMsg(VehicleTreeActivity ref, Message msg) {
            switch (msg.what) {

            }
        }
    }

    private LoadingDialog loadingDialog;
    private final MyHandler myHandler = new MyHandler(this);
    private Animation animation;

    /**
     * Builds a dialog only when none exists, so a second call keeps the first message. The dialog
     * cannot be cancelled, so the user cannot dismiss it while a request runs. It is shown only
     * when H.checkActivityActive passes for this activity.
     */
    private void startLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.layout.view_tips_loading, msg);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            if (H.checkActivityActive(this)) {
                loadingDialog.show();
            }
        }
    }

    /**
     * Clearing the field lets the next startLoading build a fresh dialog; when no dialog exists
     * this does nothing.
     */
    private void stopLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    private App app;

    private StructureAdapter mAdapter;
    private ImageButton back;
    private ImageButton complete;
    private MyAutoCompleteTextView search;
    private ListView lsv;
    private ImageView loading;
    /**
     * True for the simple version; it decides the adapter mode, the camera listener and whether
     * the next button is shown.
     */
    private boolean flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);
        app = App.get();
        loading = (ImageView) findViewById(R.id.av_anim_loading);
        findView(R.id.av_ib_back).setOnClickListener(this);
        lsv = (ListView) findViewById(R.id.av_lv_tree);
        search = (MyAutoCompleteTextView) findViewById(R.id.av_et_edit);
        // Defaults to false when the extra is absent, so callers that do not set it get full mode.
        flag = getIntent().getBooleanExtra(getString(R.string.SIMPLE_FLAG), false);
        //适配器也分简洁版和完整版
        try {
            // Only simple mode gets a camera listener; full mode passes null. If the constructor
            // throws IllegalAccessException, the trace is printed and the list is left without an
            // adapter.
            mAdapter = new StructureAdapter(this, lsv, flag, flag ? new StructureAdapter.CameraListener() {
                @Override
                public void onCamearClicked(CarNode node) {
                    // A username or password of "0" means video is not set up; both must differ
                    // from "0". For example, user "admin" with password "0" only pops the notice.
                    if (!node.getVideo_username().equals("0")&&!node.getVideo_password().equals("0")) {
                        // The extra key "video_id" carries the node's video IP.
                        startActivity(new Intent(VehicleTreeActivity.this, HkCameraActivity.class).putExtra("video_id", node.getVideo_ip())
                                .putExtra("video_port", node.getVideo_port())
                                .putExtra("video_user", node.getVideo_username())
                                .putExtra("video_psw", node.getVideo_password())
                                .putExtra("video_terminal", node.getVideo_terminal())
                                .putExtra("video_type", node.getVideo_type())
                                .putExtra("veh_code", node.getVehicle_code())
                                .putExtra("veh_selfcode", node.getSelf_code()));
                    } else {
                        app.popNotify("未配置视频参数!");
                    }
                }
            } : null);
            lsv.setAdapter(mAdapter);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        H.initClearBtnAndTextWatcher(search, ((ImageView) findView(R.id.clear_vehtree)));
        // Suggestions come from app.getTreeMap(), which is a different map from the
        // getTreeMapAllParams map checked below.
        VehicleFilterAdapter filterAdapter = new VehicleFilterAdapter(this, R.layout.item, app.getTreeMap());
        search.setAdapter(filterAdapter);
        search.setOnItemClickListener(this);
        //简洁版没有完成按钮，完整版需要注册监听
        if (flag) {
            findView(R.id.av_ib_next).setVisibility(View.GONE);
            //如果发现map为空就需要手动请求车辆节点树
            if (app.getTreeMapAllParams() == null || app.getTreeMapAllParams().size() == 0) {
                new RequestCarNodeTask().execute();
            }
        } else {
            findView(R.id.av_ib_next).setOnClickListener(this);
        }
    }

    /**
     * Posts the node to myHandler under GET_LINE.
     */
    private void getLine(CarNode node) {
        myHandler.sendMessage(Message.obtain(myHandler, myHandler.GET_LINE, node));
        String ip = node.getVideo_ip() + ":" + node.getVideo_port();
    }

    private View findView(int resID) {
        return findViewById(resID);
    }

    /**
     * 开启loading动画
     */
    private void startLoadingAnimation() {
        //加载动画
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    /**
     * 关闭loading动画
     */
    private void cancelLoadingAnimation() {
        // startLoadingAnimation must have run first, because animation stays null until then.
        animation.cancel();
        loading.setVisibility(View.GONE);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when the activity finishes, and gives App the adapter's
        // current shown node list.
        app.setShowNodes(mAdapter.getmShowNodes());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.av_ib_back:
                this.finish();
                break;
            case R.id.av_ib_next://完成
                // Selection rule: 1 to 200 vehicles are returned. With 201 selected, the over-200
                // message is sent; with 0, the "select a vehicle" message is sent.
                ArrayList<CarNode> rtCars = mAdapter.getSelectedNode();
                L.i(C.LOG_FLAG, "选择车辆数目：" + rtCars.size());
                //点击完成，将选中的车辆返回
                if (rtCars.size() > 0 && rtCars.size() <= 200) {
                    //最后一个选中的节点
                    app.setLastCarNode(rtCars.get(rtCars.size() - 1));
                    // An ArrayList passes as a Serializable extra, so every CarNode in it must be
                    // serializable when the intent is written. The last node in the list is also
                    // stored in App beforehand.
                    setResult(RESULT_OK, new Intent().putExtra(C.DATAS, rtCars));
                    this.finish();
                } else if (rtCars.size() > 200) {
                    // User messages go through App's handler with the text in obj and what left at
                    // its default.
                    Message msg = app.msgHandler.obtainMessage();
                    msg.obj = "选择车辆超过200辆！";
                    app.msgHandler.sendMessage(msg);
                } else {
                    Message msg = app.msgHandler.obtainMessage();
                    msg.obj = "请选择车辆!";
                    app.msgHandler.sendMessage(msg);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VehicleFilterAdapter filterAdapter = (VehicleFilterAdapter) parent.getAdapter();
        // The suggestion list is filtered, so the item is read from the clicked adapter at that
        // position. It is marked selected before findNode searches the tree list.
        CarNode carNode = filterAdapter.getItem(position);
        search.setText(carNode.getVehicle_code());
        carNode.setSelect(true);
        //在界面上寻找选中的节点
        int tag = mAdapter.findNode(carNode);
        //关闭输入法
        H.closeInputMethod(this, view.getRootView());
        // findNode returns -1 when the node is not in the tree. Otherwise the adapter is set
        // again, the list scrolls to the returned index, and the adapter is notified.
        if (tag != -1) {//更新adaper，定位到相应的项目
            //将新的数据集通知给适配器
            lsv.setAdapter(mAdapter);
            //定位到相应的项目
            lsv.setSelection(tag);
            //更新adaper
            mAdapter.notifyDataSetChanged();
        } else {
            Message msg = app.msgHandler.obtainMessage();
            msg.obj = "查找失败！";
            app.msgHandler.sendMessage(msg);
        }
    }

    /**
     * Fetches the vehicle tree off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread around doInBackground, showing the loading dialog and then rebuilding the adapter.
     */
    private class RequestCarNodeTask extends AsyncTask<String, Integer, String> {
        /**
         * Raw response bytes, written in doInBackground and read in onPostExecute; AsyncTask runs
         * these two in that order.
         */
        private byte[] result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading("请求车辆树...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception returns FAIL_MSG and leaves result null, so onPostExecute skips
                // parsing.
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.requestMsg(app.getUser_2(), C.REQUEST_TREE), app.getUser_2().getHttp_address());
            } catch (Exception e) {
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String param) {
            super.onPostExecute(param);
            // The flag is reset first and set to true only after a parse whose content result
            // equals C.SUCCESS.
            app.setHasLoginSucceed(false);
            if (C.SUCCESS_MSG.equals(param)) {//解析车辆树
                try {
                    // The response is BZip2-compressed JSON, turned into a String with the
                    // platform default charset. Errors from decompressing or parsing are only
                    // logged.
                    byte[] object = BZip2Utils.decompress(result);
                    JSONObject jsonObj = new JSONObject(new String(object));
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        CarNodeUtil.treeParse(app, content);
                        app.setHasLoginSucceed(true);
                    }
                } catch (Exception e) {
                    L.e(C.FAIL_MSG, e.getMessage());
                }
            }
            //判断是否加载树失败
            Map<Integer, CarNode> tree = app.getTreeMapAllParams();
            if (tree != null && tree.size() != 0) {
                try {
                    // Replaces the adapter made in onCreate with one over the newly parsed tree;
                    // this listener also logs the clicked node.
                    mAdapter = new StructureAdapter(VehicleTreeActivity.this, lsv, flag, flag ? new StructureAdapter.CameraListener() {
                        @Override
                        public void onCamearClicked(CarNode node) {
                            L.i("播放车辆节点", "" + node.toString());
                            if (!node.getVideo_username().equals("0")&&!node.getVideo_password().equals("0")) {
                                startActivity(new Intent(VehicleTreeActivity.this, HkCameraActivity.class).putExtra("video_id", node.getVideo_ip())
                                        .putExtra("video_port", node.getVideo_port())
                                        .putExtra("video_user", node.getVideo_username())
                                        .putExtra("video_psw", node.getVideo_password())
                                        .putExtra("video_terminal", node.getVideo_terminal())
                                        .putExtra("video_type", node.getVideo_type())
                                        .putExtra("veh_code", node.getVehicle_code())
                                        .putExtra("veh_selfcode", node.getSelf_code()));
                            } else {
                                app.popNotify("未配置视频参数!");
                            }
                        }
                    } : null);
                    lsv.setAdapter(mAdapter);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                app.popNotify(app, "数据加载失败，请重试！", App.NOTIFY);
            }
            // Runs on every path, so the dialog from onPreExecute is always dismissed.
            stopLoading();
        }
    }
}
