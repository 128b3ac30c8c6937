/*
 * Hosts punishment and appeal fragments in a pager that changes page through setCurrentPage.
 * Normally it holds only the punishment list. Users allowed to approve overtime get three pages
 * instead: the default appeal page at 0, punishment at 1 and complaint handling at 2, with a
 * different header color. The title and query button follow the page index, and both the back key
 * and the header back button return to page 0 before the screen can close.
 */
package com.cymeto.gps_dispatch.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.appealactivity.ComplaintHandlingFragment;
import com.cymeto.gps_dispatch.activity.fragment.appealactivity.DefaultAppealFragment;
import com.cymeto.gps_dispatch.activity.fragment.appealactivity.PunishmentFragment;
import com.cymeto.gps_dispatch.adapter.MyFragmentPagerAdapter;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.viewwidget.ImmersedStatusBar;
import com.cymeto.gps_dispatch.viewwidget.MyNoScrollViewpager;

import java.util.ArrayList;
import java.util.List;

public class Appeal1Activity extends FragmentActivity implements View.OnClickListener {
    private App app;
    private User user;
    private ImageButton back;
    private ImageButton query;
    private int currentPage;

    private RelativeLayout rl_head;
    private List<Fragment> fragmentList;
    private DefaultAppealFragment defaultFragment;
    private PunishmentFragment mPunishmentFragment;
    private ComplaintHandlingFragment mHandlingFragment;
    private MyFragmentPagerAdapter fragmentAdapter;
    private MyNoScrollViewpager viewPager;
    private TextView tv_title;
    private boolean backToPage0;
    private String tag;
    /**
     * True when the user's term type is 1; it picks page 0's title and hides the query button
     * there.
     */
    private boolean handler;

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appeal1);
        app = App.get();
        user = app.getUser_2();
        if (user == null) {
            finish();
            return;
        }
        handler = user.getTerm_type() == 1;
        backToPage0 = false;
        rl_head = (RelativeLayout) findViewById(R.id.aa_rl_head);
        back = (ImageButton) findViewById(R.id.aa_ib_back);
        back.setOnClickListener(this);

        query = (ImageButton) findViewById(R.id.aa_bt_query);

        tv_title = (TextView) findViewById(R.id.aa_tv_title);
        currentPage = 0;
        // The title is set for page 0 before the fragments exist, since it depends only on the
        // index and the user.
        setTitleName(currentPage);
        fragmentList = new ArrayList<>();
        mPunishmentFragment = PunishmentFragment.newInstance(null);
        fragmentList.add(mPunishmentFragment);
        if (app.getUser_2().getAllowOvertimeApprove() == 1) {
            defaultFragment = DefaultAppealFragment.newInstance();
            mHandlingFragment = ComplaintHandlingFragment.newInstance(null);
            // Inserting at index 0 moves the punishment fragment to index 1, which matches the
            // titles in setTitleName: 0 default, 1 punishment, 2 complaint handling.
            fragmentList.add(0, defaultFragment);
            fragmentList.add(mHandlingFragment);
            rl_head.setBackgroundColor(ContextCompat.getColor(this, R.color.complaint_handling));
            ImmersedStatusBar.setImmersedStatusBarColor(this, ContextCompat.getColor(this, R.color.complaint_handling));
        } else {
            rl_head.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTitleLightPink));
            ImmersedStatusBar.setImmersedStatusBarColor(this, ContextCompat.getColor(this, R.color.colorTitleLightPink));
        }
        fragmentAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager = (MyNoScrollViewpager) findViewById(R.id.aa_viewpager);
        viewPager.setAdapter(fragmentAdapter);
        viewPager.setScanScroll(false);
        // A limit of 2 keeps every page of a three-page list alive, even while on page 0.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);

    }

    private void setTitleName(int pageIndex) {
        switch (pageIndex) {
            case 0:
                tv_title.setText(handler ? "处罚申诉" : "处罚记录");
                query.setVisibility(handler ? View.GONE : View.VISIBLE);
                break;
            case 1:
                tv_title.setText("处罚记录");
                query.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv_title.setText("申诉处理");
                query.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Any index above 0 arms the back key to return to page 0. An index beyond the list, such as 1
     * when only one fragment exists, still updates currentPage and the title but leaves the pager
     * where it is.
     */
    public void setCurrentPage(int index) {
        currentPage = index;
        backToPage0 = index > 0;
        if (fragmentList.size() > index) {
            viewPager.setCurrentItem(index, true);
        }
        setTitleName(currentPage);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // On any page other than 0, back returns to page 0 and consumes the key instead of closing
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && backToPage0) {
            backToPage0 = false;
            setCurrentPage(0);
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.aa_ib_back:
                // The header back button only closes the screen from page 0; on other pages it
                // goes back to page 0.
                if (currentPage == 0) {
                    finish();
                } else {
                    setCurrentPage(0);
                }
                break;
            default:

                break;
        }
    }
}
