/*
 * Exposes native actions to JavaScript running in a WebView, starting native screens from the
 * hosting activity. The constructor casts its context to Statement2Activity, so it fails for any
 * other context.
 */
package com.cymeto.gps_dispatch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cymeto.gps_dispatch.activity.OvertimeApplyActivity;
import com.cymeto.gps_dispatch.activity.Statement2Activity;
import com.cymeto.gps_dispatch.activity.TripActivity;
import com.cymeto.gps_dispatch.utils.C;

public class J2JInterface {
    private WebView mWebView; // 需要打开页面的WebView
    private Context context;
    private App app;
    private SharedPreferences shpref;
    private Statement2Activity mMainActivity;

    public J2JInterface(WebView webView,Context context) {
        this.mWebView = webView;
        this.context = context;
        this.mMainActivity = ((Statement2Activity) context);
        shpref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        app = App.get();
    }

    @JavascriptInterface
    public void mobileApiCallState(String flag) {
        // The string from the page is forwarded unchanged as the C.TYPE extra of TripActivity.
        mMainActivity.startActivity(new Intent(mMainActivity, TripActivity.class).putExtra(C.TYPE, flag));
    }
    /**
     * H5调用Java端公共方法
     */
    @JavascriptInterface
    public String javaFunction(String versionCode, String datas) {
        String[] msg = {"success"};

        // parseInt throws NumberFormatException for a non-numeric code. Only code 0 opens a
        // screen, passing the page's data string along; every other code does nothing but still
        // returns "success".
        switch (Integer.parseInt(versionCode)) {
            case 0:
                mMainActivity.startActivity(new Intent(mMainActivity, OvertimeApplyActivity.class)
                        .putExtra(context.getString(R.string.SIMPLE_FLAG), true).putExtra(C.DATAS, datas));
                break;
        }
        return msg[0];
    }

    private void alert(final String str) {
        // Posting to the main looper makes popNotify run on the UI thread, whatever thread calls
        // alert.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.popNotify(app, str, App.TIPS);
            }
        });
    }
}
