/*
 * Shows a vehicle repair web page inside a WebView hosted by the trip activity, building the page
 * address from the current user's fields each time the fragment resumes. A rotating image is shown
 * while the page loads and is hidden when the WebView client reports the page finished. If a load
 * fails, the client posts a message to the app's handler, stops the view and steps back in history
 * when it can. A nested background task can fetch a compressed vehicle tree, parse it into the app
 * and refresh the app's last selected node, using the fragment's loading dialog helpers around the
 * request.
 */
package com.cymeto.gps_dispatch.activity.fragment.statementactivity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.LoadingDialog;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.TripActivity;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.CarNodeUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Description: 保养维修Fragment
 */

public class MaintainFragment extends Fragment {
    /**
     * Assigned in onCreate and used by onCreateView for inflation, so it depends on onCreate
     * running first in the fragment lifecycle.
     */
    private TripActivity activity;
    private ImageView loading;
    private Animation animation;
    private WebView webView;
    private App app;
    private User user;
    private String url;
    private LoadingDialog loadingDialog;
    private RequestCarNodeTask mRequestCarNodeTask;


    public static MaintainFragment newInstance() {
        MaintainFragment fragment = new MaintainFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than TripActivity.
        activity = (TripActivity) getActivity();
        app = App.get();
        // The user is read once here; onResume builds the page address from it, so a null user
        // would fail there rather than here.
        user = app.getUser_2();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.activity_maintain, container, false);

        loading = (ImageView) view.findViewById(R.id.amt_anim_loading);
        webView = (WebView) view.findViewById(R.id.am_wb_webview);
        initWebviewSetting();
        //back button
        view.findViewById(R.id.am_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check covers a layout without the WebView id; the view is destroyed
                // before the activity finishes.
                if(webView != null)webView.destroy();
                activity.finish();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so the uid, server_id and token query values follow the user
        // object's current fields.
        url ="http://www.fleetportal.example/weixin/page/VehicleRepair.aspx?uid="+user.getUser_id()+"&server_id="+user.getServer_ip()+"&token="+user.getLast_time();

        startLoadingAnimation();//开始执行动画

        webView.loadUrl(url);//加载网页

        // The client is attached after the load is requested; its onPageFinished is what hides the
        // animation started above.
        webView.setWebViewClient(webViewClient);//完成监听WebView状态
    }

    //加载样式
    private void startLoadingAnimation() {
        // A new animation is loaded on each call, and cancelLoadingAnimation cancels whichever one
        // was loaded last.
        animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    //加载结束
    private void cancelLoadingAnimation() {
        // Relies on startLoadingAnimation having set the animation in onResume before any page can
        // finish.
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    /**
     * 开启加载框
     *
     * @param msg
     */
    private void startLoading(String msg) {
        // A dialog is created only when none exists, so a second call keeps the first dialog and
        // its message; it is shown only when H.checkActivityActive returns true.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity, R.layout.view_tips_loading, msg);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

            if (H.checkActivityActive(activity)) {
                loadingDialog.show();
            }
        }
    }

    /**
     * 关闭加载框
     */
    private void stopLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so the next startLoading builds a fresh dialog with its new message.
            loadingDialog = null;
        }
    }

    //webview configurations
    private void initWebviewSetting(){
        webView.requestFocus();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setUseWideViewPort(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true); // 支持缩放
        settings.setBuiltInZoomControls(true); // 设置内置的缩放控件。若为false，则该WebView不可缩放
        settings.setUseWideViewPort(true);
        // Wide viewport with overview mode makes the page scale to fit the screen width.
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(true);// 应用可以有缓存
        settings.setDomStorageEnabled(true); // 开启 Dom storage API 功能
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true); // 自适应屏幕
    }

    /**
     * 请求车辆树
     */
    private class RequestCarNodeTask extends AsyncTask<String, Integer, String> {
        //数据
        private byte[] result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading("正在请求车辆树...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The request is built from the user and C.REQUEST_TREE and sent to the user's
                // HTTP address; the raw bytes stay in result for onPostExecute, and any exception
                // turns into C.FAIL_MSG.
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.requestMsg(app.getUser_2(), C.REQUEST_TREE), app.getUser_2().getHttp_address());
            } catch (Exception e) {
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String param) {
            super.onPostExecute(param);
            stopLoading();
            // The flag is cleared first and set back to true only after decompression, JSON
            // parsing and a C.SUCCESS result code all succeed; any exception on that path is
            // logged and leaves it false.
            app.setHasLoginSucceed(false);
            if (C.SUCCESS_MSG.equals(param)) {
                try {
                    byte[] object = BZip2Utils.decompress(result);
                    JSONObject jsonObj = new JSONObject(new String(object));
                    JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                    if (context.getInt(C.RESULT) == C.SUCCESS) {
                        //树解析，并放入app的allTree序列中

                        CarNodeUtil.treeParse(app,context);

                        app.setHasLoginSucceed(true);
                    }
                } catch (Exception e) {
                    L.i(C.FAIL_MSG, e.getMessage());
                }
            }

            // Runs whatever the outcome: with a non-empty tree the last node is swapped for the
            // node with the same id from the new map, which is null if that id is gone; a null or
            // empty tree shows a retry notice.
            Map<Integer, CarNode> tree = app.getTreeMapAllParams();
            if (tree != null && tree.size() > 0) {
                if(app.getLastCarNode()!=null){//不为空的话
                    app.setLastCarNode(tree.get(app.getLastCarNode().getId()));
                }
            }else{
                app.popNotify(app, "数据加载失败，请重试！", App.NOTIFY);
            }

        }
    }

    //WebView状态监听
    public WebViewClient webViewClient = new WebViewClient(){
        //页面开始加载
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {}

        //网页加载完毕
        @Override
        public void onPageFinished(WebView view, String url) {
            cancelLoadingAnimation();//停止动画
        }

        //报错拦截
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            //加载出错错误页面的业务


            Message msg = app.msgHandler.obtainMessage();
            // What the user sees depends on how the app's handler treats this message object.
            msg.obj = "加载出错...";
            app.msgHandler.sendMessage(msg);

            try {
                webView.stopLoading();
                webView.clearView();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Going back returns the user to the previous page instead of leaving the cleared
            // view.
            if(webView.canGoBack()){
                webView.goBack();
            }
        }

        //SSLERROR拦截
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            //证书无效时取消请求
            handler.cancel();
        }

        //覆写拦截
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //覆写URL
            view.loadUrl(url);
            // Every link is loaded in this same WebView, and returning true tells the WebView the
            // navigation was handled here.
            return true;
        }
    };
}
