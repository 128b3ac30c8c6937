/*
 * Shows a server-hosted driver notice page in a WebView with JavaScript enabled. The page URL is
 * built from the current user's HTTP address and server IP. The on-screen back button and the
 * system back key both step back through the WebView history and finish the activity only when
 * there is no history left. JavaScript alerts appear in a custom dialog that cannot be cancelled,
 * and its OK button confirms the alert. Confirm and prompt use the default handling.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;

/**
 * Description:法规法律
 */
public class RulesWebActivity extends Activity {
    private WebView wv_rules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules_web);
        findViewById(R.id.ao_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrFinish();
            }
        });
        wv_rules = (WebView) findViewById(R.id.wv_rules);

        App app = App.get();
        String url;
        // The base is the HTTP address up to, but not including, its last slash; for example
        // "a/b/c" gives "a/b". The page path and the server IP query are then appended, so the
        // address must contain a slash.
        url = app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/"))
                + "/page/DriverNoticeList.aspx?server=" + app.getUser_2().getServer_ip();

        WebSettings settings = wv_rules.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //  设置Web视图
        wv_rules.setWebViewClient(new WebViewClient());
        // 与js交互
        wv_rules.setWebChromeClient(new MyWebChromeClient(this));
        wv_rules.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        goBackOrFinish();
    }

    public void goBackOrFinish() {
        // Steps back one page in the WebView history before leaving the activity.
        if (wv_rules.canGoBack()) {
            wv_rules.goBack();
        } else {
            finish();
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        /**
         * Used as the context for the dialog and its views.
         */
        private Activity activity;

        public MyWebChromeClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {

            // Builds a centered layout with the alert message in black text as the dialog body.
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.setGravity(Gravity.CENTER);// 布局内的控件居中

            TextView textView = new TextView(activity);
            textView.setText(message);
            textView.setTextColor(Color.BLACK);
            textView.setLayoutParams(new ViewGroup.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(textView);

            EditableDialog dialog = new EditableDialog.Builder()
                    .setTitle("提示")
                    .setTitleGravity(Gravity.CENTER)
                    .setContentView(linearLayout)
                    .setCancellable(false)
                    .setCanTouchOutside(false)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Confirming releases the page's waiting alert call. The
                                    // dialog cannot be cancelled, so OK is the only way to close
                                    // it.
                                    result.confirm();
                                    dialog.dismiss();
                                }
                            }).create(activity);
            dialog.show();

            // Returning true tells the WebView the alert is handled here, so its default dialog is
            // not shown.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {

            // No custom handling; the WebChromeClient default is used.
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, final JsPromptResult result) {

            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
