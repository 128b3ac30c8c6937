/*
 * Shows the web report home page in a WebView, with a spinning image while pages load. onCreate
 * wires the view, a JavaScript bridge and the clients, then starts a worker thread. That thread
 * looks up the public IP, maps the lookup text to an ISP code, builds the URL from the logged-in
 * user, and hands it to MyHandler, which posts the load to the WebView. onResume reapplies the
 * WebView settings. onDestroy empties and destroys the view, then sets the field to null, which
 * the handler checks before loading.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.J2JInterface;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.QueryHelper;

public class Statement2Activity extends Activity {
    private App app;
    private User user;
    /**
     * Created with this activity and used by the worker thread in onCreate to pass the page URL.
     */
    private final MyHandler ctrHandler = new MyHandler(this);

    private WebView webView;
    //loading动画
    private ImageView loading;
    private Animation animation;
    private String TAG = Statement2Activity.class.getSimpleName();

    //activity实例
    private Statement2Activity activity;

    /**
     * Message 1 carries the URL String in obj. onCreate calls handleMsg directly on the worker
     * thread, so the load is posted to the WebView to run on its thread. The second null check
     * covers the activity being destroyed between the post and the run.
     */
    private static class MyHandler extends NoLeakHandler<Statement2Activity> {
        MyHandler(Statement2Activity activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(final Statement2Activity ref, final Message msg) {
            switch (msg.what) {
                case 1:
                    if (ref.webView != null) {
                        ref.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (ref.webView != null) {
                                    ref.webView.loadUrl((String) msg.obj);
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after every onCreate and on each later resume, so the settings are applied again
        // each time.
        initWebviewSetting();
    }

    //开始loading
    private void startLoadingAnimation() {
        // A fresh rotate animation is loaded for each page start.
        animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    //结束loading
    private void cancelLoadingAnimation() {
        // Relies on the animation created by startLoadingAnimation.
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        app = App.get();
        user = app.getUser_2();
        setContentView(R.layout.fragment_state_h5);
        findViewById(R.id.as_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header button closes at once; only the hardware back key walks the web
                // history.
                finish();
            }
        });
        loading = (ImageView) findViewById(R.id.fa_anim_loading);
        webView = (WebView) findViewById(R.id.fa_webview);
        //防止长按
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own long-press handling
                // does not run.
                return true;
            }
        });
        //js接口
        webView.addJavascriptInterface(new J2JInterface(webView, activity), J2JInterface.class.getSimpleName());
        webView.setWebChromeClient(new MyWebViewChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            //开始加载时
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startLoadingAnimation();
            }

            //加载完成时
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //取消loading
                cancelLoadingAnimation();
                //获取网页标题
                String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    L.i("获取到webview标题:", title);
                }
            }

            //加载失败时
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                cancelLoadingAnimation();
                try {
                    // Only a main-frame failure stops and blanks the page; a failed sub-resource
                    // just ends the spinner.
                    if (request.isForMainFrame()) {
                        view.stopLoading();
                        view.clearView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                //查询外网IP对应的运营商
                String temp = H.getNetIp();
                String tempIp = QueryHelper.queryIP(temp);
                // The ISP code is 2 if the lookup text contains the first carrier name, 1 for the
                // second, and 0 if the text is empty or matches neither.
                int isp = 0;
                if (!TextUtils.isEmpty(tempIp)) {
                    if (tempIp.contains("联通")) {
                        isp = 2;
                    } else if (tempIp.contains("移动")) {
                        isp = 1;
                    }
                }
                // The parameters follow "#/?", so they sit in the URL fragment, which the browser
                // does not send to the server.
                String url = "http://reports.example/weixin/page/rep/home/index.html#/?url=" + user.getHttp_address()
                        + "&server_id=" + user.getServer_ip()
                        + "&session_id=" + user.getSession_id()
                        + "&user_id=" + user.getUser_id()
                        + "&version=" + user.getVersionName()
                        + "&listInfo=" + getListInfo()
                        + "&ISP=" + isp;
                ctrHandler.handleMsg(activity, ctrHandler.obtainMessage(1, url));
                L.e(TAG, "onResume: " + temp + "/对应ISP:" + tempIp);
            }
        }).start();
    }

    /**
     * Maps the user to a list code: manager on bus 1, manager otherwise 3, non-manager on bus 2,
     * non-manager otherwise 4.
     */
    private int getListInfo() {
        int x;
        if (user.isManager()) {
            if (user.isbus()) {
                x = 1;
            } else {
                x = 3;
            }
        } else {
            if (app.getUser_2().isbus()) {
                x = 2;
            } else {
                x = 4;
            }
        }
        return x;
    }

    public void initWebviewSetting() {
        // The soft keyboard is set not to resize or pan the window.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        webView.requestFocus();

        WebSettings settings = webView.getSettings();//声明WebSettings子类

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存模式
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);         //渲染优先级

        settings.setJavaScriptCanOpenWindowsAutomatically(true);//让JavaScript自动打开窗口
        // JavaScript must be on for the report pages and the J2JInterface bridge.
        settings.setJavaScriptEnabled(true);//设置是否与Js交互

        settings.setAppCacheEnabled(true);//在Web Page中使用AppCache
        settings.setDomStorageEnabled(true);

        settings.setUseWideViewPort(true);//使用宽视口
        settings.setLoadWithOverviewMode(true);//和setUseWideViewPort 一起配合，压缩页面比例，使页面可全部收入
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The view is blanked and its history cleared, then it is detached from its parent
            // before destroy. The null field then stops any pending handler load.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the web history first and leaves the activity only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();// 返回前一个页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 自定义WebViewChromeClient
     */
    private class MyWebViewChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The message is shown as a toast and confirmed at once. Returning true suppresses the
            // WebView dialog, so the page's confirm() gets true.
            app.popToast(app, message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            app.popToast(app, message);
            // A page prompt is answered with its own default value without asking the user.
            result.confirm(defaultValue);
            return true;
        }
    }
}
