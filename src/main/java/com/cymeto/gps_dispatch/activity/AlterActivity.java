/*
 * A WebView screen whose URL comes from intent extras. A main-page URL is checked first, then a
 * punishment URL, then a push message's JSON extra. First it resolves the current user from App or
 * the database and finishes if there is none. Push types 6 and 7 open OvertimeApplyActivity
 * instead and close this screen. Any other type builds a URL from the user's session fields plus
 * every field of the push JSON. A rotating spinner shows until a page finishes loading.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.DBManager;
import com.cymeto.gps_dispatch.utils.C;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.commons.lang.text.StrBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class AlterActivity extends Activity {

    private App app;
    private User user;

    private ImageButton back;
    private TextView title;
    private WebView webView;
    private String url;
    private ImageView loading;
    private Animation animation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter);

        app = App.get();
        user = app.getUser_2();
        if (user == null) {
            user = DBManager.queryLastUser();
        }
        // With a user, its version name is overwritten and the user is stored back into App as the
        // current user.
        if (user == null) {
            finish();
        } else {
            user.setVersionName("19.11.20");
            app.setUser(user);
        }
        loading = (ImageView) findViewById(R.id.aa_anim_loading);
        back = (ImageButton) findViewById(R.id.aa_ib_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.aa_tv_title);
        webView = (WebView) findViewById(R.id.aa_wb_webView);
        initWebviewSetting();
        startLoadingAnimation();
        Intent intent = getIntent();
        // The first non-empty extra wins. The main-page URL leaves the title blank, and the
        // punishment URL sets a fixed title.
        if (!TextUtils.isEmpty(intent.getStringExtra(getString(R.string.URL_FROM_MAIN)))) {
            url = intent.getStringExtra(getString(R.string.URL_FROM_MAIN));
            title.setText("");
        } else if (!TextUtils.isEmpty(intent.getStringExtra(getString(R.string.URL_PUNISH)))) {
            url = intent.getStringExtra(getString(R.string.URL_PUNISH));
            title.setText("处罚趟次");
        } else {
            // With no extras the method returns before loadUrl and before setWebViewClient are
            // reached, so the spinner is never cancelled.
            if (intent.getExtras() == null)
                return;
            Bundle bundle = intent.getExtras();
            String msg = bundle.getString("cn.jpush.android.EXTRA");
            if (!TextUtils.isEmpty(msg)) { //消息模式
                try {
                    JSONObject jo = new JSONObject(msg);
                    switch (jo.getInt("type")) {
                        // Types 6 and 7 are handled identically: the overtime screen opens in
                        // non-simple mode with the pushed other id. CLEAR_TOP and NEW_TASK are
                        // set, and finish() keeps this screen off the back stack. A missing field
                        // throws JSONException, which is printed, and url stays as it was.
                        case 6:
                            startActivity(new Intent(this, OvertimeApplyActivity.class)
                                    .putExtra(getString(R.string.SIMPLE_FLAG), false)
                                    .putExtra(C.PUSH_OTHERID, jo.getString(C.PUSH_OTHERID))
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            finish();
                            break;
                        case 7:
                            startActivity(new Intent(this, OvertimeApplyActivity.class)
                                    .putExtra(getString(R.string.SIMPLE_FLAG), false)
                                    .putExtra(C.PUSH_OTHERID, jo.getString(C.PUSH_OTHERID))
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            finish();
                            break;
                        default://默认处理
                            url = resolveUrl(bundle);
                            title.setText("消息");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        webView.loadUrl(url);
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Re-parses the push JSON and appends each of its fields after the four user fields, with keys
     * and values URL-encoded. For {"type":5,"id":"a b"} it appends "&type=5&id=a+b", because
     * getString turns numbers into text and the encoder writes spaces as "+". A JSON error or a
     * null user returns "".
     */
    private String resolveUrl(Bundle bundle) {
        try {
            JSONObject jb = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
            url = "http://www.gps-portal.example/weixin/page/alertpage.aspx?userid="
                    + encodeParam(user.getUser_id()) + "&server="
                    + encodeParam(user.getServer_ip())
                    + "&username=" + encodeParam(user.getUsername())
                    + "&session=" + encodeParam(user.getSession_id());
            Iterator<String> iterator = jb.keys();
            StrBuilder strBuilder = new StrBuilder();
            while (iterator.hasNext()) {
                String key = iterator.next();
                strBuilder.append("&" + encodeParam(key) + "=" + encodeParam(jb.getString(key)));
            }
            url = url + strBuilder.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        } catch (NullPointerException e){
            L.send2Email("AlterActivity: " +e.getMessage());
            return "";
        }

        return url;
    }

    /**
     * String.valueOf turns null into "null". UTF-8 is always supported by the platform, so the
     * checked exception is only wrapped.
     */
    private static String encodeParam(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startLoadingAnimation() {
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    private void cancelLoadingAnimation() {
        // Relies on startLoadingAnimation having set animation first, which onCreate does before
        // any page loads.
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    /**
     * Enables JavaScript, popups opened by scripts, DOM storage, app cache and zoom controls. A
     * wide viewport with overview mode fits pages to the screen width.
     */
    private void initWebviewSetting() {
        webView.requestFocus();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true); //支持js
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

    }

    public WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // A text message goes to the app's message handler. The failed load is then stopped
            // and cleared, and the view steps back one page if it has history.
            Message msg = app.msgHandler.obtainMessage();
            msg.obj="加载出错";
            app.msgHandler.sendMessage(msg);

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
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL certificate error cancels the load instead of continuing.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Also runs after a failed load, so the spinner is hidden either way.
            cancelLoadingAnimation();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded inside this same WebView; returning true stops the system from
            // opening another app for it.
            view.loadUrl(url);
            return true;
        }
    };
}
