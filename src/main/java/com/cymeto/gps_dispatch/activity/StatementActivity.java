/*
 * Shows a tabbed reports screen: each tab is a fragment page in a pager, and its label is a radio
 * button built in code inside a horizontal scroll bar. The user flags read in onCreate decide
 * which tabs exist. The bus set has four tabs, the other set has four for managers and five
 * otherwise. Checking a tab switches the page, centers the tab in the scroll bar and, for
 * managers, shows a picker button. The picker opens VehicleTreeActivity with a request code tied
 * to the current tab, and onActivityResult hands a successful result back to that tab's fragment.
 */
package com.cymeto.gps_dispatch.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.AlarmFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.MaintainFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.MaintainRecordFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.MileageFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.TripManagerFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.TripRecordFragment;
import com.cymeto.gps_dispatch.adapter.MyFragmentPagerAdapter;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.viewwidget.MyNoScrollViewpager;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表界面
 *
 */
public class StatementActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * tree is the picker button; it starts hidden and only managers get a click listener for it.
     */
    private ImageButton back, tree;
    private MyNoScrollViewpager viewPager;
    private List<String> titleList;
    private List<Fragment> fragmentList;
    private MyFragmentPagerAdapter fragmentAdapter;
    private TripManagerFragment tripManagerFragment;
    private TripRecordFragment tripRecordFragment;
    private AlarmFragment alarmFragment;
    private MileageFragment mileageFragment;
    private MaintainRecordFragment maintainRecordFragment;
    private MaintainFragment maintainFragment;
    private TextView maintain;
    /**
     * Read once in onCreate from the logged-in user and never changed afterwards, so the tab set
     * is fixed for the life of the screen.
     */
    private boolean isManager, isBus;
    private HorizontalScrollView as_title_hsv;
    private LinearLayout ll_radiogroup_container;
    private RadioGroup myRadioGroup;
    private int screenWidth;
    private App application;

    /**
     * The user flags must be read before initDatas, which builds the tab list from them, and
     * initDatas must run before initView, which makes one button per entry in titleList.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement3);
        application = App.get();
        isManager = application.getUser_2().isManager();
        isBus = application.getUser_2().isbus();

        initDatas();
        initView();
    }

    private void initDatas() {
        // Width in pixels, used to size the tab buttons and to compute the scroll offset.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        titleList = new ArrayList<>();
        fragmentList = new ArrayList<>();

        tripManagerFragment = TripManagerFragment.newInstance();
        tripRecordFragment = TripRecordFragment.newInstance();
        alarmFragment = AlarmFragment.newInstance();
        mileageFragment = MileageFragment.newInstance();
        maintainRecordFragment = MaintainRecordFragment.newInstance();
        maintainFragment = MaintainFragment.newInstance();

        // titleList and fragmentList must stay parallel: the title at index i labels the page at
        // index i, and that index is later used as both the button tag and the pager position.
        if (isBus) {
            titleList.add("班次管理");
            titleList.add("里程统计");
            titleList.add("报警统计");
            titleList.add("维保记录");

            fragmentList.add(tripManagerFragment);
            fragmentList.add(mileageFragment);
            fragmentList.add(alarmFragment);
            fragmentList.add(maintainRecordFragment);
        } else {
            titleList.add("班次报表");
            titleList.add("里程统计");
            titleList.add("报警统计");
            titleList.add("维保记录");
            // Only non-managers get the fifth tab, so in the non-bus set a manager has tabs 0 to 3
            // and everyone else has 0 to 4.
            if (!isManager)
                titleList.add("维修保养");

            fragmentList.add(tripRecordFragment);
            fragmentList.add(mileageFragment);
            fragmentList.add(alarmFragment);
            fragmentList.add(maintainRecordFragment);
            if (!isManager)
                fragmentList.add(maintainFragment);
        }

        // The adapter shows pages in fragmentList order, so the pager position equals the tab
        // index.
        fragmentAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager = (MyNoScrollViewpager) findViewById(R.id.as_viewpager);
        viewPager.setAdapter(fragmentAdapter);
        viewPager.setScanScroll(false);
        // Keeps up to two pages on each side of the current one alive, so switching between nearby
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.as_ib_back1);
        back.setOnClickListener(this);

        tree = (ImageButton) findViewById(R.id.as_ib_vehspick);
        // The button stays hidden until a tab is checked; the checked-change listener then makes
        // it visible for managers.
        tree.setVisibility(View.GONE);
        if (isManager) {
            tree.setOnClickListener(this);
        }

        as_title_hsv = (HorizontalScrollView) findViewById(R.id.as_titlt_hsv);
        ll_radiogroup_container = (LinearLayout) findViewById(R.id.ll_radiogroup_container);
        myRadioGroup = new RadioGroup(this);
        myRadioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        myRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
        myRadioGroup.setGravity(Gravity.CENTER_HORIZONTAL);
        ll_radiogroup_container.addView(myRadioGroup);

        int size = titleList.size();
        for (int i = 0; i < size; i++) {
            String item = titleList.get(i);

            RadioButton rb = new RadioButton(this);
            rb.setButtonDrawable(android.R.color.transparent);
            rb.setBackgroundResource(R.drawable.head_tab);
            // Each button gets an equal share of the screen width in pixels, for example 1080 / 4
            // = 270 px with four tabs or 1080 / 5 = 216 px with five.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(screenWidth / size, ViewGroup.LayoutParams.MATCH_PARENT, 17);
            rb.setLayoutParams(llParams);
            rb.setTextSize(16);
            rb.setGravity(Gravity.CENTER);
            rb.setText(item);
            rb.setTextColor(Color.parseColor("#ffffff"));
            // The tag holds the tab index; both the checked-change listener and onClick read it
            // back to find the page and the request code.
            rb.setTag(i);
            myRadioGroup.addView(rb);

            // This call sits inside the loop, so each pass replaces the previous listener and only
            // the one set on the last pass stays; all of them capture the same size, so the result
            // is the same.
            myRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Nothing is checked by default, so the first call comes from the user's first
                    // tap on a tab.
                    int radioButtonId = group.getCheckedRadioButtonId();
                    RadioButton rb = (RadioButton) findViewById(radioButtonId);
                    int position = (int) rb.getTag();
                    // The offset is already in pixels. For example, 1080 px and 4 tabs give
                    // 540 - 135 = 405.
                    int width = (screenWidth / 2) - (screenWidth / size / 2);
                    viewPager.setCurrentItem(position, true);
                    rb.setChecked(true);
                    // Scrolls so the checked tab sits in the middle of the screen: with the worked
                    // offset of 405, a tab whose left edge is at 810 scrolls the bar to 405.
                    as_title_hsv.smoothScrollTo(rb.getLeft() - width, 0);

                    // Tabs 0 to 3 are the ones that have a picker case in onClick, so only those
                    // show the button.
                    if (isManager) {
                        if (position > 3) {
                            tree.setVisibility(View.GONE);
                        } else {
                            tree.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Converts dp to pixels by multiplying by the display density, for example 10 dp at density
     * 3.0 gives 30 px.
     */
    private float dp2px(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.as_ib_back1:
                finish();
                break;

            case R.id.as_ib_vehspick:
                Intent intent = new Intent(StatementActivity.this, VehicleTreeActivity.class);
                // The picker is visible only after a tab has been checked, so a checked button
                // exists whenever this branch runs.
                RadioButton rb = (RadioButton) findViewById(myRadioGroup.getCheckedRadioButtonId());
                int position = (int) rb.getTag();

                // The same code goes in as the FLAG extra and as the request code, so the picker
                // knows which report it serves and onActivityResult can route the result back.
                // Position 0 picks the trip-manager or trip-record code to match the fragment that
                // the bus flag put at index 0.
                switch (position) {
                    case 0:
                        if (isBus) {
                            intent.putExtra(C.FLAG, C.REQUEST_CODE_TRIP_MANAGER);
                            startActivityForResult(intent, C.REQUEST_CODE_TRIP_MANAGER);
                        } else {
                            intent.putExtra(C.FLAG, C.REQUEST_CODE_TRIP_RECORD);
                            startActivityForResult(intent, C.REQUEST_CODE_TRIP_RECORD);
                        }
                        break;

                    case 1:
                        intent.putExtra(C.FLAG, C.REQUEST_CODE_MILEAGE);
                        startActivityForResult(intent, C.REQUEST_CODE_MILEAGE);
                        break;

                    case 2:
                        intent.putExtra(C.FLAG, C.REQUEST_CODE_ALARM);
                        startActivityForResult(intent, C.REQUEST_CODE_ALARM);
                        break;

                    case 3:
                        intent.putExtra(C.FLAG, C.REQUEST_CODE_MAINTAIN_RECORD);
                        startActivityForResult(intent, C.REQUEST_CODE_MAINTAIN_RECORD);
                        break;

                }
                break;
        }
    }

    /**
     * Only RESULT_OK results are forwarded; cancelled or failed picks are dropped. Each request
     * code goes to the fragment that owns the tab that started the request.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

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
