/*
 * Shows an online exam page in a WebView and, on demand, fetches the driver's exam results from
 * roughly the last two months. onCreate builds the page URL from the current user's HTTP address,
 * server IP and user id. It enables JavaScript and routes page alerts through MyWebChromeClient so
 * they appear as app dialogs. Both the title-bar back button and the system back key go through
 * exitJudge, which walks back through the WebView history before closing the activity. The results
 * button runs RequestTestResult, which posts the request off the main thread, reports failures
 * through the app's message handler and, when results come back, opens TestResultActivity with the
 * parsed list.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.VideoListSerializable;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//在线考试activity
public class TestOnlineActivity extends Activity {

    /**
     * Holds the exam page; exitJudge reads its history to choose between going back a page and
     * finishing.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_online);

        findViewById(R.id.af_ib_back).setOnClickListener(v -> exitJudge());
        App app = App.get();
        // The base is the user's HTTP address cut just before its last slash, so the page sits
        // beside the request endpoint: an address ending in /svc/Handler.ashx becomes
        // .../svc/page/WebTestList.aspx?serverid=...&driverid=...
        String url = app.getUser_2().getHttp_address().substring(0,app.getUser_2().getHttp_address().lastIndexOf("/")) +
                "/page/WebTestList.aspx?" +
                "serverid=" + app.getUser_2().getServer_ip() +
                "&driverid=" + app.getUser_2().getUser_id();
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets page scripts call window.open without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser, which builds the history that exitJudge steps back through.
        webView.setWebViewClient(new WebViewClient());
        // The custom chrome client replaces the default JavaScript alert with the app's own
        // dialog.
        webView.setWebChromeClient(new MyWebChromeClient(TestOnlineActivity.this));
        webView.loadUrl(url);

        // Each click creates a new task, since an AsyncTask instance can be executed only once.
        findViewById(R.id.btn_testResult).setOnClickListener(v -> new RequestTestResult().execute());
    }

    //有子视图的退回操作
    private void exitJudge() {
        // Page history is used up first, so back closes the activity only once the WebView is on
        // its first page.
        if (webView.canGoBack()) {
            webView.goBack();
        }else {
            finish();
        }
    }

    //点击返回键
    @Override
    public void onBackPressed() {
        exitJudge();
    }

    //获取考试结果的任务
    private class RequestTestResult extends AsyncTask<Integer, Integer, String> {

        /**
         * Starts empty in onPreExecute and is replaced only when the server reports success, with
         * whatever BeanUtil.testResult returns.
         */
        private List<Map<String, String>> testList;
        private App app;
        private String http;
        /**
         * The outer activity, used as the source Context of the Intent that opens the results
         * screen.
         */
        private Context mContext;
        //最近两个月
        private String  lastTime,firstTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so every field the
            // background step reads is set here first.
            app = App.get();
            testList = new ArrayList<>();
            http = app.getUser_2().getHttp_address();
            mContext = TestOnlineActivity.this;
            // The query window runs from the end of today (tomorrow's midnight) back two calendar
            // months. For example, at 15:30 on the 20th, lastTime is 00:00:00 on the 21st and
            // firstTime is 00:00:00 on the 21st two months earlier.
            Date date = new Date();
            Calendar instance = Calendar.getInstance();
            instance.setTime(date);
            instance.set(Calendar.HOUR_OF_DAY,0);
            instance.set(Calendar.MINUTE,0);
            instance.set(Calendar.SECOND,0);
            instance.add(Calendar.DAY_OF_MONTH,1);
            date = instance.getTime();
            lastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            instance.add(Calendar.MONTH,-2);
            date = instance.getTime();
            firstTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        }

        @Override
        protected String doInBackground(Integer... integers) {

            // Obtained up front so that either failure branch can put its error text in obj and
            // send it; on success the message is never sent.
            Message m1 = app.msgHandler.obtainMessage();
            // The request body is built from the user and the two-month window, then posted to the
            // user's HTTP address on the next line.
            String msg = HttpRequestUtils.requestTestResult(app.getUser_2(),firstTime,lastTime);
            String reStr;
            try {
                byte[] result = HttpRequestUtils.httpRequest(msg, http);
                JSONObject jsonObj = new JSONObject(new String(result));
                JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                // Only a result code equal to C.SUCCESS parses the list; any other code is
                // reported with the server's C.DESCRIBE text.
                if (context.getInt(C.RESULT) == C.SUCCESS) {
                    testList = BeanUtil.testResult(context);
                    reStr = C.SUCCESS_MSG;
                }
                else {
                    m1.obj = "获取考试结果失败:" + context.getInt(C.RESULT) + " ," + context.getString(C.DESCRIBE);
                    app.msgHandler.sendMessage(m1);
                    reStr = C.FAIL_MSG;
                }
            } catch (Exception e1) {
                m1.obj = "获取考试结果列表请求出错……" + e1.getMessage();
                app.msgHandler.sendMessage(m1);
                L.i(C.LOG_FLAG, e1.getMessage());
                reStr = C.FAIL_MSG;
            }

            // The returned marker is all that onPostExecute checks.
            return reStr;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Failures were already reported from the background step, so only success is handled
            // here; an empty list shows a toast instead of opening an empty results screen.
            if(C.SUCCESS_MSG.equals(s)){
                if(testList.size()>0){
                    Intent intent = new Intent(mContext,TestResultActivity.class);
                    Bundle bundle = new Bundle();
                    // The list is wrapped in VideoListSerializable so it can travel in the Intent;
                    // TestResultActivity reads it back under the same "test_list" key.
                    bundle.putSerializable("test_list",new VideoListSerializable(testList));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else {
                    app.popToast(app,"暂无考试成绩");
                }
            }
        }
    }

    //弹框
    class MyWebChromeClient extends WebChromeClient {

        /**
         * Used as the Context for the views and the dialog built in onJsAlert.
         */
        private Activity activity;

        public MyWebChromeClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returning true tells the WebView the alert is handled here. The page's script stays
         * blocked until result.confirm() runs in the OK handler, and the dialog cannot be
         * cancelled or dismissed by touching outside, so OK is the only way out.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setGravity(Gravity.CENTER);
            TextView textView = new TextView(activity);
            textView.setText(message);
            // Opaque black text (alpha ff).
            textView.setTextColor(0xff000000);
            textView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(textView);
            EditableDialog.Builder builder = new EditableDialog.Builder();
            EditableDialog dialog = builder.setTitle("提示").setTitleGravity(Gravity.CENTER)
                    .setContentView(linearLayout).setCancellable(false).setCanTouchOutside(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                            dialog.dismiss();
                        }
                    }).create(activity);
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Confirm and prompt dialogs keep the default WebChromeClient behaviour.
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
