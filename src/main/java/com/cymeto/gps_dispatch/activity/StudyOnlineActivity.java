/*
 * Runs an online study screen that loads a list of study items from the server and then lets the
 * user switch between a video fragment and a word fragment, or start a test. onCreate resolves the
 * server ip from the intent or saved preferences and starts RequestMP4Task. That task fills
 * videoList on a background thread, and on success it checks the video tab, which fires the radio
 * listener to load the first fragment. Back presses and the back button both go through exitWords,
 * which asks for confirmation only after a face login.
 */
package com.cymeto.gps_dispatch.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.studyonlineactivity.VideoFragment;
import com.cymeto.gps_dispatch.activity.fragment.studyonlineactivity.WordFragment;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 学习界面
 *
 */
public class StudyOnlineActivity extends FragmentActivity {

    /**
     * ft is replaced by a new transaction on every tab change; fm is fetched once in onCreate.
     */
    private FragmentManager fm;
    private FragmentTransaction ft;
    private App app;
    private RadioGroup rg_study;
    private RadioButton rb_video;
    private RadioButton rb_word;
    private String TAG = "StudyOnlineActivity";
    /**
     * Reset to an empty list when the task starts and replaced with the parsed list on success. An
     * empty list means no study content, and the tab and test actions then only show a toast.
     */
    private List<Map<String, String>> videoList;
    private VideoFragment videoFragment;
    private WordFragment wordFragment;
    private String ip;

    /**
     * Returns the current list itself; after a successful load this is the parsed list, not the
     * empty one made at task start.
     */
    public List<Map<String, String>> getVideoList() {
        return videoList;
    }

    /**
     * Read from the app's private preferences in onCreate; it decides whether leaving the screen
     * needs a confirmation dialog.
     */
    private boolean isFaceLogin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getSupportFragmentManager();
        setContentView(R.layout.activity_study_online);
        isFaceLogin = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("isFaceLogin", false);
        initView();
        // An ip passed in the intent wins and is saved for later launches. Without one, the last
        // saved value is used. If nothing was saved either, ip stays empty.
        ip = "";
        if (getIntent() == null||TextUtils.isEmpty(getIntent().getStringExtra("ip"))) {
            String tempIp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("ip", "");
            if (!TextUtils.isEmpty(tempIp)) {
                ip = tempIp;
            }
        } else {
            ip =getIntent().getStringExtra("ip");
            getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putString("ip", ip).apply();
        }

        L.e(TAG, "onCreate: /" +
                "对应ISP:"+ip);
        // execute runs onPreExecute on the UI thread before it returns, and the listeners below
        // are set only after that, so app and videoList are never null when a click is handled.
        new RequestMP4Task().execute();
        findViewById(R.id.af_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               exitWords();
            }
        });
        findViewById(R.id.btn_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test screen opens only once at least one study item has loaded.
                if(videoList.size()>0){
                    startActivity(new Intent(StudyOnlineActivity.this,TestOnlineActivity.class));
                }else{
                    app.popToast(app,"暂无学习资源");
                }
            }
        });
        // Fired by the user or by onPostExecute checking the video button after a successful load.
        rg_study.setOnCheckedChangeListener((group, checkedId) ->{
           ((RadioButton)findViewById(checkedId)).setChecked(true);
            ft = fm.beginTransaction();
            onStateNotSaved();
            switch (checkedId) {
                case R.id.rb_video:
                    // When the list is empty, nothing is replaced and the empty transaction is
                    // still committed below.
                    if (videoList.size()>0) {
                        if(videoFragment==null){
                            ft.replace(R.id.fl_fragment, new VideoFragment());
                        }
                        ft.replace(R.id.fl_fragment, videoFragment);
                    }else{
                        app.popToast(app,"暂无学习资源");
                    }
                    break;
                case R.id.rb_word:
                    if (videoList.size()>0) {
                        if(wordFragment==null){
                            ft.replace(R.id.fl_fragment, new WordFragment());
                        }else{
                            ft.replace(R.id.fl_fragment, wordFragment);
                        }
                    }else{
                        app.popToast(app,"暂无学习资源");
                    }
                    break;
                default:
                    break;
            }
            ft.commit();
        });
    }
    /**
     * 初始化控件
     */
    private void initView() {
        rg_study = (RadioGroup) findViewById(R.id.rg_study);
        rb_video = (RadioButton) findViewById(R.id.rb_video);
        rb_word = (RadioButton) findViewById(R.id.rb_word);
        // Both fragments are created here before any tab change, so the listener finds the held
        // instances already set.
        videoFragment = new VideoFragment();
        wordFragment = new WordFragment();
    }
    @Override
    public void onBackPressed() {
        exitWords();
    }

    /**
     * With a face login, the user must confirm in a dialog before the activity finishes; otherwise
     * it finishes at once.
     */
    public void exitWords(){
        if(isFaceLogin){
            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView textView = new TextView(this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText("退出到登录界面？");
            textView.setTextColor(Color.BLACK);
            layout.addView(textView);
            new EditableDialog.Builder()
                    .setTitle("退出")
                    .setTitleGravity(android.view.Gravity.CENTER)
                    .setTitleTextColor(Color.RED)
                    .setContentView(layout)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create(StudyOnlineActivity.this).show();
        }else{
            finish();
        }
    }
    /**
     * Loads the study list: onPreExecute prepares the fields on the UI thread, doInBackground does
     * the network request and parsing, and onPostExecute either opens the video tab or shows the
     * error text.
     */
    private class RequestMP4Task extends AsyncTask<Integer, Integer, String> {
        private String response;
        private String http;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            app = App.get();
            videoList = new ArrayList<>();
            // The request goes to the HTTP address stored on the logged-in user, not to ip; ip
            // only selects the carrier code.
            http = app.getUser_2().getHttp_address();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The carrier code comes from the ip text: one containing 联通 gives 2, one containing
            // 移动 gives 1, and anything else, including the empty default, gives 0.
            String msg = HttpRequestUtils.requestStudy(app.getUser_2(),ip.contains("联通")?2:(ip.contains("移动")?1:0));

            try {
                // The reply is bzip2-compressed JSON; the CONTENT object holds a RESULT code and,
                // on failure, a DESCRIBE message.
                byte[] result = HttpRequestUtils.httpRequest(msg, http);
                //解压
                byte[] decompress = BZip2Utils.decompress(result);
                JSONObject jsonObj = new JSONObject(new String(decompress));
                JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                if (context.getInt(C.RESULT) == C.SUCCESS) {

                    videoList = BeanUtil.studyParse(context);
                    return C.SUCCESS_MSG;
                } else {
                    response = context.getString(C.DESCRIBE);
                    return C.FAIL_MSG;
                }
            } catch (Exception e) {
                // Any network, decompression or JSON error ends up here; the message is kept for
                // the toast and the method falls through to return FAIL_MSG.
                response = "获取视频列表请求出错……" + e.getMessage();
                L.i(C.LOG_FLAG, e.getMessage());
            }

            return C.FAIL_MSG;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Checking the video button fires the radio group listener, which loads the video
            // fragment; on failure the saved response text is shown as a toast.
            if (C.SUCCESS_MSG.equals(s)) {
                rb_video.setChecked(true);
            } else {
                app.popToast(app,response);
            }
        }
    }
}
