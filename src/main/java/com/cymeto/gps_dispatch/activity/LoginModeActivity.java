/*
 * Decides which login path to take when the app starts. If the launching intent carries a push
 * notification's type extra, all extras are passed on to UserPwdLoginActivity in a fresh task.
 * Otherwise a stored login_flag of 1 skips straight to UserPwdLoginActivity, unless the caller set
 * C.FLAG to true. In every other case it shows a choice between password and face login. A boolean
 * under the TAG key in shared preferences records whether this choice screen is active.
 */
package com.cymeto.gps_dispatch.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.CheckPermissionsActivity;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.utils.C;

/*
 * LoginModeActivity 判断是否登录过
 * */
public class LoginModeActivity extends CheckPermissionsActivity {
    public static final String TAG = "LoginModeActivity";
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_mode);
        TextView tv_version = findViewById(R.id.tv_version);
        tv_version.setText("v19.11.20");
        L.e(TAG, "onCreate: ");
        // Private preferences named after the package, holding both login_flag and this screen's
        // TAG flag.
        sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        boolean bClickedMsg = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("cn.jpush.android.NOTIFICATION_TYPE")) {
            bClickedMsg = true;
        }
        if (bClickedMsg) {
            L.i("点击通知进入loginActivity", "接收到extra数据");
            // The login screen gets the push's extras and hands them on to MainActivity.
            Intent alterIntent = new Intent(App.get(), UserPwdLoginActivity.class);
            // Copies every extra, including the notification type key, so the next screen can tell
            // it came from a tap on a notification.
            alterIntent.putExtras(extras);
            // NEW_TASK with CLEAR_TASK discards the activities already in the task, so the login
            // screen becomes the task's only one.
            alterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(alterIntent);
            finish();
        } else {
            //sp中存取类型
            if ((!getIntent().getBooleanExtra(C.FLAG, false)) && sp.contains("login_flag")
                    && sp.getInt("login_flag", 0) == 1) {
                // Example: login_flag 1 and no C.FLAG extra lands here; the same login_flag with
                // C.FLAG true falls through to the choice buttons.
                startActivity(new Intent(this, UserPwdLoginActivity.class));
                finish();
            } else {
                // Set only on the choice path; the two branches above finish without writing it.
                sp.edit().putBoolean(TAG, true).apply();
                findViewById(R.id.btn_user_login).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(LoginModeActivity.this, UserPwdLoginActivity.class));
                        finish();
                    }
                });
                findViewById(R.id.btn_face_login).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(LoginModeActivity.this, FaceLoginActivity.class));
                        finish();
                    }
                });
            }
        }

    }


    @Override
    public void onBackPressed() {
        sp.edit().remove(TAG).apply();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after any back press removal, so the key ends up false once the activity is
        // destroyed.
        sp.edit().putBoolean(TAG, false).apply();
        Log.e(TAG, "onDestroy: ");
    }
}
