package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;

/**
 * 投诉与反馈：车辆账号的投诉页面，与ComplaintHandlingFragment打开的是同一个网页
 * (&lt;base&gt;/page/rep/controllers/html/complain.html?+HttpRequestUtils.requestComplaint)。
 */
public class ComplaintsAndFeedback extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = App.get().getUser_2();
        if (user == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_complaints_feedback);
        findViewById(R.id.acf_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.acf_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());
        // A WebChromeClient lets the page's alert and confirm show as WebView's own dialogs.
        webView.setWebChromeClient(new WebChromeClient());

        // The page sits beside the HTTP interface: the address's last path segment is dropped.
        String address = user.getHttp_address();
        int cut = address.lastIndexOf("/");
        if (cut > 0) {
            address = address.substring(0, cut);
        }
        webView.loadUrl(address + "/page/rep/controllers/html/complain.html?" + HttpRequestUtils.requestComplaint(user));
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
