/*
 * Login screen for name and password. On creation it fills the fields from the saved last user and
 * asks RequestServerTask for the platform list. Answers come back through LoginHandler as messages
 * 101 (list ready), 102 (failure) and 1001 (network hint). Pressing login checks the fields,
 * writes name and password into the shared user object and runs LoginTask, whose doLogin sends the
 * login request and then the vehicle tree request on a background thread. On success onLoggedIn
 * saves login state and opens MainActivity.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.Server;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.CarNodeUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.RequestServerTask;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 用户名密码登录: 平台选择, 登录, 获取车辆树, 进入主界面
 */
public class UserPwdLoginActivity extends Activity {
    public static final String TAG = "UserPwdLoginActivity";
    /**
     * One handler for the activity's whole life, passed to each RequestServerTask; its messages
     * are read in LoginHandler.handleMsg.
     */
    private final LoginHandler handler = new LoginHandler(this);
    private App app;
    /**
     * The user being logged in, shared with LoginTask and written by doLogin on the background
     * thread; it is the App's stored user when one exists.
     */
    private User user;
    /**
     * Maps platform name to server and is filled by message 101. It is null until then, so
     * updateUserServerConfig does nothing before the list arrives.
     */
    private Map<String, Server> serverMap;
    private SharedPreferences userInfo;
    private Button btn_platform, btn_login;
    private EditText et_username, et_password;
    private TextView tv_error, tv_nethint;
    private PopupWindow pw_server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pwd_login);
        app = (App) getApplication();
        btn_platform = findViewById(R.id.btn_platform);
        btn_login = findViewById(R.id.btn_login);
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        tv_error = findViewById(R.id.tv_error);
        tv_nethint = findViewById(R.id.tv_nethint);
        userInfo = getSharedPreferences(getString(R.string.USER_INFO), Context.MODE_PRIVATE);

        // The last user (kept in SQLite by MainActivity) is offered again; after a switch of user
        // (cut_user) only its name and platform are.
        user = app.getUser_2() != null ? app.getUser_2() : new User();
        // A saved login_history name wins over the stored user's name; the stored name is only the
        // default.
        String lastName = userInfo.getString(getString(R.string.login_history), user.getUsername());
        if (!TextUtils.isEmpty(lastName)) {
            et_username.setText(lastName);
            // The password is filled only when the name matches the stored user and cut_user is
            // not "1".
            if (!"1".equals(userInfo.getString("cut_user", "")) && lastName.equals(user.getUsername()))
                et_password.setText(user.getPassword());
        }
        if (!TextUtils.isEmpty(user.getServer_name()))
            btn_platform.setText(user.getServer_name());

        btn_platform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until message 101 or 102 re-enables it, so taps are ignored while
                // a list request is running.
                btn_platform.setEnabled(false);
                new RequestServerTask<Boolean, LoginHandler>(handler).execute(true);
            }
        });
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.tv_login_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserPwdLoginActivity.this, LoginModeActivity.class).putExtra(C.FLAG, true));
                finish();
            }
        });
        new RequestServerTask<Boolean, LoginHandler>(handler).execute(false);
    }

    public NoLeakHandler<?> getHandler() {
        return handler;
    }

    private void showError(String text) {
        tv_error.setText(text);
        tv_error.setVisibility(View.VISIBLE);
    }

    private void login() {
        String name = et_username.getText().toString().trim();
        String psw = et_password.getText().toString().trim();
        // Both fields are trimmed first, so input of only spaces counts as empty.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(psw)) {
            showError("用户名和密码不能为空");
            return;
        }
        // A user with no HTTP address has no platform applied yet, so the request would have
        // nowhere to go.
        if (TextUtils.isEmpty(user.getHttp_address())) {
            showError("请选择平台");
            return;
        }
        tv_error.setVisibility(View.GONE);
        user.setUsername(name);
        user.setPassword(psw);
        // Stays disabled until LoginTask's onPostExecute re-enables it, whatever the outcome.
        btn_login.setEnabled(false);
        new LoginTask(this).execute();
    }

    /** Applies a server of the list to the user. */
    private void updateUserServerConfig(String name) {
        // An unknown or null name, or a list not yet loaded, leaves the user and the button
        // unchanged.
        Server server = serverMap == null ? null : serverMap.get(name);
        if (server == null) return;
        FaceLoginActivity.applyServer(server, user);
        btn_platform.setText(name);
        app.setUser(user);
    }

    private void popServerList() {
        View customView = getLayoutInflater().inflate(R.layout.activity_login_server, null, false);
        // Fixed 300 by 500 size; the popup is focusable and closes on a touch outside it.
        pw_server = new PopupWindow(customView, 300, 500, true);
        pw_server.setOutsideTouchable(true);
        pw_server.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        // Names are sorted in natural String order, so the list order does not depend on the
        // map's.
        final List<String> names = new ArrayList<>(serverMap.keySet());
        Collections.sort(names);
        ListView listView = customView.findViewById(R.id.server_item);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item, R.id.i_info, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateUserServerConfig(names.get(position));
                pw_server.dismiss();
            }
        });
        pw_server.showAsDropDown(btn_platform, 0, 0);
    }

    /** Reads the login reply into the user, then loads the vehicle tree; null on success, else the error. */
    private static String doLogin(App app, User user) {
        try {
            // Each reply is BZip2-compressed JSON; it is decompressed and decoded with the
            // platform default charset.
            JSONObject reply = new JSONObject(new String(BZip2Utils.decompress(
                    HttpRequestUtils.httpRequest(HttpRequestUtils.requestLogin(user), user.getHttp_address()))));
            JSONObject content = reply.getJSONObject(C.CONTENT);
            // A failed result returns the server's describe text, or a fixed message when there is
            // none, before any user field is set.
            if (content.getInt(C.RESULT) != C.SUCCESS)
                return content.optString(C.DESCRIBE, "登录失败");
            // Fields read with getJSONObject, getInt or getString must be present, or the whole
            // login fails with the cannot-connect message; opt fields default to 0 or empty.
            user.setSession_id(reply.getJSONObject(C.HEAD).getString(C.SESSION));
            user.setUser_id(content.getInt(C.USER_ID));
            // Example: a user type of 1 marks a bus user; any other value, or none, does not.
            user.setIsbus(content.optInt(C.USER_TYPE) == 1);
            user.setModify(content.optInt(C.MODIFY) == 1);
            user.setVehgroupid(content.optString(C.VEHGROUP_ID));
            user.setAllowOvertimeSummit(content.optInt(C.OVERTIME_SQ));
            user.setAllowOvertimeApprove(content.optInt(C.OVERTIME_SP));
            user.setTerm_type(content.optInt(C.TERM_TYPE));
            user.setGroupid(content.optInt(C.GROUPID));
            user.setTriptime_cf(content.optInt(C.TRIPTIME_CF));
            user.setTriptime_sjlc(content.optInt(C.TRIPTIME_SJLC));
            user.setTriptime_fsdx(content.optInt(C.TRIPTIME_FSDX));
            user.setC_phone(content.optString(C.DRIVER_PHONE_NUM));
            // The user is stored before the tree request, so a failure there leaves the new
            // session stored while hasLoginSucceed stays unset.
            app.setUser(user);

            JSONObject tree = new JSONObject(new String(BZip2Utils.decompress(HttpRequestUtils.httpRequest(
                    HttpRequestUtils.requestMsg(user, C.REQUEST_TREE), user.getHttp_address())))).getJSONObject(C.CONTENT);
            if (tree.getInt(C.RESULT) != C.SUCCESS)
                return tree.optString(C.DESCRIBE, "获取车辆失败");
            CarNodeUtil.treeParse(app, tree);
            app.setHasLoginSucceed(true);
            return null;
        } catch (Exception e) {
            L.e(TAG, e.getMessage());
            return "登录失败: 无法连接服务器";
        }
    }

    private void onLoggedIn() {
        // the group's welcome, help and exception texts, now that the user's group is known
        updateUserServerConfig(user.getServer_name());
        // LOGIN_FLAG goes to the package-named preferences and the rest to USER_INFO; removing
        // cut_user lets the password be refilled next time.
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putInt(C.LOGIN_FLAG, 1).apply();
        userInfo.edit().putLong(getString(R.string.LOGIN_TIME), System.currentTimeMillis())
                .putString(getString(R.string.login_history), user.getUsername())
                .remove("cut_user").apply();
        Intent intent = new Intent(this, MainActivity.class);
        // JPush extras (a tapped notification) are handed on to MainActivity.
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    private static class LoginTask extends AsyncTask<Void, Void, String> {
        private final UserPwdLoginActivity activity;
        private final App app;
        private final User user;

        LoginTask(UserPwdLoginActivity activity) {
            this.activity = activity;
            // App and user are captured here on the main thread, so doInBackground does not read
            // activity fields.
            this.app = activity.app;
            this.user = activity.user;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return doLogin(app, user);
        }

        @Override
        protected void onPostExecute(String error) {
            // The activity may have closed while the request ran; then nothing is touched.
            if (!H.checkActivityActive(activity)) return;
            activity.btn_login.setEnabled(true);
            if (error == null)
                activity.onLoggedIn();
            else
                activity.showError(error);
        }
    }

    private static class LoginHandler extends NoLeakHandler<UserPwdLoginActivity> {
        LoginHandler(UserPwdLoginActivity activity) {
            super(activity);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void handleMsg(UserPwdLoginActivity ref, Message msg) {
            switch (msg.what) {
                case 101:
                    // Both list messages re-enable the platform button that its click handler
                    // disabled.
                    ref.btn_platform.setEnabled(true);
                    ref.serverMap = (Map<String, Server>) msg.obj;
                    // With arg1 of 1 the list pops up for choosing. Otherwise a saved platform
                    // name is looked up in the fresh list so the user's server settings are
                    // brought up to date.
                    if (msg.arg1 == 1)
                        ref.popServerList();
                    else if (!TextUtils.isEmpty(ref.user.getServer_name()))
                        ref.updateUserServerConfig(ref.user.getServer_name());
                    break;
                case 102:
                    ref.btn_platform.setEnabled(true);
                    // The error text is shown only when arg1 is 1; otherwise the failure passes
                    // silently.
                    if (msg.arg1 == 1)
                        ref.showError((String) msg.obj);
                    break;
                case 1001:
                    // An obj of true hides the network hint, and false shows it.
                    ref.tv_nethint.setVisibility((Boolean) msg.obj ? View.GONE : View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
}
