/*
 * Shows a web-based complaint-handling page inside a WebView and bridges its JavaScript alerts to
 * a native dialog. onAttach captures the application and the host activity, and onCreateView
 * builds the page URL from the user's HTTP address and request parameters, then loads it. Every
 * onResume applies the WebView settings and starts cookie syncing, and onStop stops the sync.
 * MyWebChromeClient shows page alerts only while the host is on the complaint page. The WebView is
 * detached and destroyed in onDestroyView, or in onDestroy if it is still held.
 */
package com.cymeto.gps_dispatch.activity.fragment.appealactivity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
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
import com.cymeto.gps_dispatch.activity.Appeal1Activity;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;

/**
 * 申诉后，投诉处理界面的fragment
 */
public class ComplaintHandlingFragment extends Fragment {

    /**
     * Host activity captured in onAttach; used to set the soft-input mode, for the activity-active
     * check and as the chrome client's context.
     */
    private Appeal1Activity mActivity;
    private App app;
    /**
     * Created from the layout in onCreateView, then destroyed and set to null in onDestroyView or
     * onDestroy.
     */
    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complaint_handling, container, false);
        webView = (WebView) view.findViewById(R.id.wv_complaint_handling);

        // Relies on onAttach having set app already.
        String address = app.getUser_2().getHttp_address();
        // Drops the last path segment, so an address a/b/c becomes a/b before the page path is
        // appended; an address with no '/' makes lastIndexOf return -1 and substring throw.
        address = address.substring(0, address.lastIndexOf("/"));
        String url_path = address + "/page/rep/controllers/html/complain.html?" + HttpRequestUtils.requestComplaint(app.getUser_2());
        webView.getSettings();
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient(mActivity));
        webView.loadUrl(url_path);
        L.i("ComplaintHandlingFragment", "onCreateView");
        return view;
    }


    public static ComplaintHandlingFragment newInstance(Bundle bundle) {
        ComplaintHandlingFragment fragment = new ComplaintHandlingFragment();
        // A null bundle leaves the fragment without arguments.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.app = App.get();
        mActivity = (Appeal1Activity) getActivity();
        L.i("ComplaintHandlingFragment", "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.i("ComplaintHandlingFragment", "onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
        initWebviewSetting();
        // Cookie syncing is active only between onResume and onStop.
        CookieSyncManager.getInstance().startSync();
        L.i("ComplaintHandlingFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        L.i("ComplaintHandlingFragment", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        CookieSyncManager.getInstance().stopSync();
        L.i("ComplaintHandlingFragment", "onStop");
    }

    @Override
    public void onDestroy() {
        // onDestroyView normally runs first and sets webView to null, so this block acts only if
        // the WebView is still held here; any exception during this teardown is ignored.
        if (webView != null) {
            try {
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.clearHistory();
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            } catch (Exception e) {
            }
        }
        super.onDestroy();
        L.i("ComplaintHandlingFragment", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        // Detaches the WebView from its parent before destroy() and then sets it to null, so the
        // teardown in onDestroy is skipped.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
        L.i("ComplaintHandlingFragment", "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        L.i("ComplaintHandlingFragment", "onDetach");
    }


    /**
     * Called on every onResume, after onCreateView has created webView.
     */
    public void initWebviewSetting() {

        // Keeps the window from resizing or panning when the soft keyboard opens over the page.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        webView.requestFocus();
        WebSettings settings = webView.getSettings();
        // No cache is used, so each load goes to the server; JavaScript, script-opened windows and
        // DOM storage are enabled for the page's scripts.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        //        设置适应屏幕
        settings.setUseWideViewPort(true);
        // With a wide viewport, overview mode zooms the page out to fit the screen width.
        settings.setLoadWithOverviewMode(true);


    }

    /**
     * Turns page alerts into the app's own dialog; confirm and prompt fall back to the default
     * WebChromeClient behaviour.
     */
    class MyWebChromeClient extends WebChromeClient {

        private Appeal1Activity activity;

        public MyWebChromeClient(Appeal1Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            // Builds a centered layout holding the alert message in black, used as the dialog's
            // content.
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            linearLayout.setGravity(Gravity.CENTER);
            TextView textView = new TextView(activity);
            textView.setText(message);
            textView.setTextColor(Color.BLACK);
            textView.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            linearLayout.addView(textView);
            // The dialog is shown only while the activity is active and page 2, the complaint
            // page, is current; the page's alert then returns when its OK button runs
            // result.confirm(). Otherwise the alert is confirmed at once.
            if (H.checkActivityActive(mActivity) && activity.getCurrentPage() == 2)
                new EditableDialog.Builder()
                        .setTitle("提示")
                        .setTitleGravity(Gravity.CENTER)
                        .setContentView(linearLayout)
                        .setCancellable(false)
                        .setCanTouchOutside(false)
                        .setPositiveButton("确定", (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        })
                        .create(activity).show();
            else
                result.confirm();
            // Returning true tells the WebView this alert was handled here, so it shows no default
            // dialog.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
