/*
 * Opens a web page or document address, taken from the Intent extra c_file_path, in a full-screen
 * WebView with a back button. An empty or null address shows a toast and closes the screen before
 * any layout is set, so webView stays null on that path; onBackPressed and onDestroy check for
 * null for that reason. The back key steps through the WebView's history first and leaves the
 * screen only when there is no page to go back to.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;

/**
 * 学习资料：在WebView中显示WordFragment传来的文档地址(extra "c_file_path")。投诉与反馈也用这个界面。
 */
public class WordActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("c_file_path");
        if (TextUtils.isEmpty(url)) {
            App.get().popToast(this, "文档地址为空!");
            finish();
            return;
        }
        setContentView(R.layout.activity_word);
        findViewById(R.id.aw_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.aw_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with the next line, the page is laid out at its own viewport width and then
        // zoomed out to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Links in the document open in this WebView, not in a browser; the page's alert and confirm
        // show as WebView's own dialogs.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(url);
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
