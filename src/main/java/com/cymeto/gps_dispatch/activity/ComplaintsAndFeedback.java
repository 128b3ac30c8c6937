/*
 * Sets the c_file_path extra to the complaint page address before WordActivity's onCreate runs,
 * then titles the screen.
 */
package com.cymeto.gps_dispatch.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;

/**
 * 投诉与反馈：车辆账号的投诉页面，与ComplaintHandlingFragment打开的是同一个网页
 * (&lt;base&gt;/page/rep/controllers/html/complain.html?+HttpRequestUtils.requestComplaint)，
 * 在WordActivity的网页界面中显示。
 */
public class ComplaintsAndFeedback extends WordActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        User user = App.get().getUser_2();
        if (user != null) {
            // The page sits beside the HTTP interface: the address's last path segment is dropped.
            String address = user.getHttp_address();
            // Example: an address a/b/c becomes a/b. With no slash, or only one at the very start,
            // the address is kept as is.
            int cut = address.lastIndexOf("/");
            if (cut > 0) {
                address = address.substring(0, cut);
            }
            // Set before super.onCreate so it is already on the intent when WordActivity's
            // onCreate runs; with no user, no extra is added.
            getIntent().putExtra("c_file_path",
                    address + "/page/rep/controllers/html/complain.html?" + HttpRequestUtils.requestComplaint(user));
        }
        super.onCreate(savedInstanceState);
        // The title is set only when the parent's onCreate has not already finished the activity.
        if (!isFinishing())
            ((TextView) findViewById(R.id.aw_tv_title)).setText("投诉与反馈");
    }
}
