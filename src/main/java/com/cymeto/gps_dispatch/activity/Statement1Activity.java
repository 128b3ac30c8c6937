/*
 * Hosts the report center as a pager of seven pages (six if the overtime fragment is null),
 * switched only from code. onCreate builds the fragments in a fixed order. setTitleName, the
 * picker click handler and onActivityResult all depend on that order by position. setCurrentPage
 * keeps currentPage, the title, the vehicle-picker button and the back flag in step. The picker
 * opens VehicleTreeActivity with a request code, and an OK result is handed to the fragment
 * matching that code. The H5 fragments each receive a report URL built from the logged-in user by
 * setBundle.
 */
package com.cymeto.gps_dispatch.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.DefaultFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.MaintainFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.MaintainRecordFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.StateH5Fragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.TripManagerFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.TripRecordFragment;
import com.cymeto.gps_dispatch.adapter.MyFragmentPagerAdapter;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.viewwidget.MyNoScrollViewpager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Statement1Activity extends FragmentActivity implements View.OnClickListener {

    private App app;
    private User user;
    /**
     * isManager decides whether the picker button gets a click listener and can become visible.
     * isBus decides whether page 1 is trip management or the trip report.
     */
    private boolean isManager;
    private boolean isBus;

    /**
     * tree is the vehicle-picker button. It starts hidden and is shown only by setCurrentPage, for
     * managers.
     */
    private ImageButton back, tree;
    private TextView tv_title;

    private DefaultFragment defaultFragment;
    private TripManagerFragment tripManagerFragment;//班次管理
    private TripRecordFragment tripRecordFragment;//班次报表
    private StateH5Fragment alarmFragment;//报警统计
    private StateH5Fragment mileageFragment;//里程统计
    private MaintainFragment maintainFragment;//维保统计
    private MaintainRecordFragment maintainRecordFragment;
    private StateH5Fragment overtimeTransitionFragment;//加班列表
    private StateH5Fragment lineMessageFragment;//线路信息

    private MyNoScrollViewpager viewPager;
    private MyFragmentPagerAdapter fragmentAdapter;
    private List<Fragment> fragmentList;

    /**
     * currentPage is updated only by setCurrentPage. The direct jump to page 5 in onCreate leaves
     * it at 0.
     */
    private int currentPage;
    /**
     * Set whenever setCurrentPage moves to a page above 0, and cleared by onKeyDown when the back
     * key returns to page 0.
     */
    private boolean backToPage0;//是否返回page0
    private String tag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement1);

        app = App.get();
        user = app.getUser_2();
        // Without a logged-in user the activity closes before any view or fragment is set up.
        if (user == null) {
            finish();
            return;
        }
        isManager = user.isManager();
        isBus = user.isbus();

        backToPage0 = false;

        back = (ImageButton) findViewById(R.id.as_ib_back1);
        back.setOnClickListener(this);

        tree = (ImageButton) findViewById(R.id.as_ib_vehspick);
        tree.setVisibility(View.GONE);
        // For non-managers no listener is set, so tapping the picker does nothing even if it were
        // visible.
        if (isManager)
            tree.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.as_tv_title);

        currentPage = 0;
        // Case 0 only sets the title text, so calling this before the fragments exist is fine.
        setTitleName(currentPage);

        defaultFragment = DefaultFragment.newInstance();
        tripManagerFragment = TripManagerFragment.newInstance();
        tripRecordFragment = TripRecordFragment.newInstance();
        // Every H5 fragment gets the same URL builder; only the tag differs, and it selects the
        // html page (for example "mile" gives .../mile.html?...).
        alarmFragment = StateH5Fragment.newInstance(setBundle("warns"));
        mileageFragment = StateH5Fragment.newInstance(setBundle("mile"));
        overtimeTransitionFragment = StateH5Fragment.newInstance(setBundle("overtimeAll"));//加班列表
        lineMessageFragment = StateH5Fragment.newInstance(setBundle("line"));//线路信息
        maintainRecordFragment = MaintainRecordFragment.newInstance();

        //设置fragmentAdapter
        fragmentList = new ArrayList<>();
        fragmentList.add(defaultFragment);//报表中心
        // Both trip fragments are created, but only one of them occupies index 1.
        if (user.isbus()) {
            fragmentList.add(tripManagerFragment);//班次管理
        } else {
            fragmentList.add(tripRecordFragment);//班次报表
        }
        fragmentList.add(mileageFragment);//里程统计
        fragmentList.add(alarmFragment);//报警统计
        fragmentList.add(maintainRecordFragment);
        // If this is skipped, lineMessageFragment moves from index 6 to index 5.
        if (overtimeTransitionFragment != null) {
            fragmentList.add(overtimeTransitionFragment);
        }
        fragmentList.add(lineMessageFragment);

        fragmentAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager = (MyNoScrollViewpager) findViewById(R.id.as_viewpager);
        viewPager.setAdapter(fragmentAdapter);
        viewPager.setScanScroll(false);
        // A limit of 7 covers every other page in the list, so no page is torn down when the user
        // switches.
        viewPager.setOffscreenPageLimit(7);
        // The preferences file is named after the package. If the "business" flag is true, the
        // activity opens straight on index 5. currentPage stays 0 and backToPage0 stays false, so
        // from there both the back key and the back button leave the activity.
        SharedPreferences sharedPreferences = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        boolean isOpenOvertimeTransition = sharedPreferences.getBoolean("business", false);
        if (isOpenOvertimeTransition) {
            setTitleName(5);
            viewPager.setCurrentItem(5, true);
        } else {
            viewPager.setCurrentItem(0, true);
        }
    }

    /**
     * 设置加载地址的参数
     */
    private Bundle setBundle(String tag) {
        int startSiteId = 0;
        // A start station is looked up only for an empty tag: it is the station whose map key
        // equals the username. For the non-empty tags passed in onCreate, startstopid stays 0.
        if (tag.equals("")) {
            String s_name = app.getUser_2().getUsername();
            Map<String, Station> ss = app.getStations();
            Set<String> keys = ss.keySet();
            for (String s : keys) {
                if (s.equals(s_name)) {
                    Station station = ss.get(s);
                    startSiteId = station.getId();
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.STATE_H5_URL), "http://www.reports.example/weixin/page/rep/controllers/html/"
                + tag + ".html?"
                + "url=" + user.getHttp_address()
                + "&server_id=" + user.getServer_ip()
                + "&session_id=" + user.getSession_id()
                + "&user_id=" + user.getUser_id()
                + "&version=" + user.getVersionName()
                + "&overtime_sq=" + user.getAllowOvertimeSummit()
                + "&overtime_sp=" + user.getAllowOvertimeApprove()
                + "&isAdmin=" + (user.isManager() ? "1" : "0")
                + "&startstopid=" + startSiteId);

        /*	参数列表
		    url 服务器路径
		    server_id 地址
		    session_id 用户的session
		    user_id 用户id
		    version 版本号
		    overtime_sq 是否允许申请加班
		    overtime_sp 是否允许审批加班
		    isAdmin  是否是管理　0不是，　1是
		    startstopid  默认查询开始站id
		 */
        L.e("加班列表参数", "http://www.reports.example/weixin/page/rep/controllers/html/" + tag + ".html?"
                + "url=" + user.getHttp_address()
                + "&server_id=" + user.getServer_ip()
                + "&user_id=" + user.getUser_id()
                + "&version=" + user.getVersionName()
                + "&overtime_sq=" + user.getAllowOvertimeSummit()
                + "&overtime_sp=" + user.getAllowOvertimeApprove()
                + "&isAdmin=" + (user.isManager() ? "1" : "0")
        );
        return bundle;
    }

    /**
     * Indices outside 0–6 leave the title unchanged. Pages 2, 3, 5 and 6 also hide the picker
     * button.
     */
    private void setTitleName(int currentPage) {
        switch (currentPage) {
            case 0://报表中心
                tv_title.setText("报表中心");
                break;
            case 1:
                if (isBus) {
                    tv_title.setText("班次管理");
                } else {
                    tv_title.setText("班次报表");
                }
                break;
            case 2://里程统计
                tv_title.setText("里程统计");
                tree.setVisibility(View.GONE);
                break;
            case 3://报警统计
                tv_title.setText("报警统计");
                tree.setVisibility(View.GONE);
                break;
            case 4://维保统计
                tv_title.setText("维保统计");
                break;
            case 5://加班列表
                tv_title.setText("加班列表");
                tree.setVisibility(View.GONE);
                break;
            case 6://线路信息
                tv_title.setText("线路信息");
                tree.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The picker visibility set here can be overridden by setTitleName afterwards. For a manager
     * on page 2, the button is made visible and then hidden again by case 2, so it ends up visible
     * only on pages 1 and 4.
     */
    public void setCurrentPage(int page) {
        this.currentPage = page;
        if (page > 0) {
            backToPage0 = true;

            if (isManager) {
                tree.setVisibility(View.VISIBLE);
            } else {
                tree.setVisibility(View.GONE);
            }

            if (page == 5) {
                tree.setVisibility(View.GONE);
            }
        } else {
            tree.setVisibility(View.GONE);
        }

        // The pager moves only when the list size is at least page.
        if (fragmentList.size() >= page) {
            viewPager.setCurrentItem(page, true);
        }
        setTitleName(currentPage);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean done;
        // The first back press after visiting a page above 0 returns to page 0 and consumes the
        // key. Otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (backToPage0) {
                backToPage0 = false;
                setCurrentPage(0);
                setTitleName(currentPage);
                done = true;
            } else {
                done = super.onKeyDown(keyCode, event);
            }
        } else {
            done = super.onKeyDown(keyCode, event);
        }
        return done;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.as_ib_back1:
                // The header back button closes the activity on page 0 and otherwise returns to
                // page 0.
                if (currentPage == 0) {
                    finish();
                } else setCurrentPage(0);
                break;
            //子模块切换车辆
            case R.id.as_ib_vehspick:
                // Pages 0, 5 and 6 have no picker action.
                switch (currentPage) {
                    case 1://班次
                        if (isBus) {
                            startActivityForResultByRequestCode(C.REQUEST_CODE_TRIP_MANAGER);
                        } else {
                            startActivityForResultByRequestCode(C.REQUEST_CODE_TRIP_RECORD);
                        }
                        break;
                    case 2://里程统计
                        startActivityForResultByRequestCode(C.REQUEST_CODE_MILEAGE);
                        break;
                    case 3://报警统计
                        startActivityForResultByRequestCode(C.REQUEST_CODE_ALARM);
                        break;
                    case 4://维保统计
                        startActivityForResultByRequestCode(C.REQUEST_CODE_MAINTAIN_RECORD);
                        break;
                }
                break;
        }
    }

    /**
     * The same code is sent as the C.FLAG extra and as the request code. The picker can tell which
     * module asked, and the result comes back with a code that onActivityResult can route.
     */
    private void startActivityForResultByRequestCode(int REQUESTCODE) {
        startActivityForResult(new Intent(this, VehicleTreeActivity.class)
                .putExtra(C.FLAG, REQUESTCODE), REQUESTCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are dropped. The fragment's onActivityResult is called
        // directly because the activity, not the fragment, started the picker.
        if (resultCode == RESULT_OK) {
            if (requestCode == C.REQUEST_CODE_TRIP_MANAGER) {
                tripManagerFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == C.REQUEST_CODE_TRIP_RECORD) {
                tripRecordFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == C.REQUEST_CODE_MILEAGE) {
                mileageFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == C.REQUEST_CODE_ALARM) {
                alarmFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == C.REQUEST_CODE_MAINTAIN_RECORD) {
                maintainRecordFragment.onActivityResult(requestCode, resultCode, data);
            }

        }
    }
}
