/*
 * Hosts one of four trip or maintenance fragments in a single container, chosen by the C.TYPE
 * string extra of the launching Intent. onCreate closes at once when there is no current user and
 * shows the vehicle-picker button only to managers. It then asks getFragmentByType for the
 * fragment, which also sets the title and records curPage. The picker button starts
 * VehicleTreeActivity with a request code that follows from curPage, and onActivityResult forwards
 * accepted results to the fragment that matches that code.
 */
package com.cymeto.gps_dispatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.MaintainFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.MaintainRecordFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.TripManagerFragment;
import com.cymeto.gps_dispatch.activity.fragment.statementactivity.TripRecordFragment;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.C;

//备注：点击设置的图标后先进入搜索的界面（VehicleTreeActivity），再回到本页面
public class TripActivity extends FragmentActivity implements View.OnClickListener
{
	/** 主体部分的一个容器 */
	private FragmentManager fm;

	/** activity相关 */
	private App app;

	
	/** 标题栏的一坨坨东西 */
	private ImageButton back, tree;
	private TextView tv_title;

	/** 用户具体信息 */
	private User user;

	/** 用户身份 */
	private boolean isManager, isBus;

	/** 显示的是哪个界面，默认是0 */
	private int curPage = 0;




	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip);


		app = App.get();
		user = app.getUser_2();   //获取一个当前的用户实例

		// Without a user there is nothing to show; the return stops the rest of setup from
		// running.
		if(user==null) {
			finish();
			return;
		}

		isManager = user.isManager();
		isBus = user.isbus();

		//页面上一些事件处理
		back = (ImageButton) findViewById(R.id.as_ib_back1);
		back.setOnClickListener(this);


		tree = (ImageButton) findViewById(R.id.as_ib_vehspick);
		// Visibility is decided by role here, but the maintenance reminder page hides the button
		// again even for managers.
		if(isManager){
			tree.setVisibility(View.VISIBLE);
			tree.setOnClickListener(this);
		}else{
			tree.setVisibility(View.GONE);
		}

		// Must be looked up before getFragmentByType runs, since that method writes the title and
		// may hide tree.
		tv_title = (TextView) findViewById(R.id.as_tv_title);



		String type = getIntent().getStringExtra(C.TYPE);
		//init（根据type来显示不同的界面）
		fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.at_fl_container, getFragmentByType(type)).commit();


	}

	/**
	 * Each fragment is created on first request and then kept, so asking for the same type again
	 * reuses it; onActivityResult forwards results to these fields.
	 */
	MaintainFragment mMaintainFragment;
	TripManagerFragment mTripManagerFragment;
	TripRecordFragment mTripRecordFragment;
	MaintainRecordFragment mMaintainRecordFragment;


	/** 获取工具栏的标题以及fragment */
	private Fragment getFragmentByType(String pType) {
		Fragment fragment = null;
		// A String switch compares with equals; any unmatched type, like "MaintView", falls
		// through to the maintenance reminder page.
		switch (pType) {
			case "showManagement":
				if (mTripManagerFragment == null){
					mTripManagerFragment = TripManagerFragment.newInstance();
				}
				fragment = mTripManagerFragment;
				// curPage values 1 to 4 are what onClick maps to a picker request code.
				curPage = 1;
				tv_title.setText("班次管理");//设置标题
				break;
			case "showStatistics":
				if (mTripRecordFragment == null){
					mTripRecordFragment = TripRecordFragment.newInstance();
				}
				fragment = mTripRecordFragment;
				curPage = 2;
				tv_title.setText("班次统计");//设置标题
				break;

			case "MaintainView":
				if (mMaintainRecordFragment == null){
					mMaintainRecordFragment = MaintainRecordFragment.newInstance();
				}
				fragment = mMaintainRecordFragment;
				curPage = 3;
				tv_title.setText("维保记录");//设置标题
				break;

			case "MaintView":
			default:
				if (mMaintainFragment == null){
					mMaintainFragment = MaintainFragment.newInstance();
				}
				fragment = mMaintainFragment;
				curPage = 4;
				tv_title.setText("保养提醒");//设置标题
				tree.setVisibility(View.GONE);//保养提醒不需要车辆搜索功能
				break;
		}
		return fragment;
	}

	@Override
	public void onClick(View v) {  // 仅实现标题栏的事件即可  （点击back关闭界面，点击vehicleTree获取vehicle对应的 ）
		switch (v.getId()){
			case R.id.as_ib_back1:
				finish();
				break;

			case R.id.as_ib_vehspick:   //点击“设置”按钮，分别显示vehicletreeactivity.vehicle

				// For example, after "showStatistics" curPage is 2 and the picker starts with
				// C.REQUEST_CODE_TRIP_RECORD; page 4 starts nothing, and its button is hidden
				// anyway.
				switch (curPage){
					case 1:
						startActivityForResultByRequestCode(C.REQUEST_CODE_TRIP_MANAGER);
						break;
					case 2:
						startActivityForResultByRequestCode(C.REQUEST_CODE_TRIP_RECORD);
						break;
					case 3:
						startActivityForResultByRequestCode(C.REQUEST_CODE_MAINTAIN_RECORD);
						break;
					case 4:
						break;
				}

				break;
		}
	}
	
	private void  startActivityForResultByRequestCode(int requestCode){
		// The same code goes both into the C.FLAG extra for the picker and into the request code
		// that onActivityResult dispatches on.
		startActivityForResult(
				new Intent(this,VehicleTreeActivity.class).
						putExtra(C.FLAG, requestCode),requestCode);
	}

	/**接收子activity返回值*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//点到了选择的界面
		if(resultCode == RESULT_OK){

			// Only RESULT_OK results reach this point. Each code goes to the fragment whose page
			// started the picker with it, and the mileage and alarm codes are accepted but do
			// nothing.
			if(requestCode == C.REQUEST_CODE_TRIP_MANAGER) {
				mTripManagerFragment.onActivityResult(requestCode, resultCode, data);
			}
			else if(requestCode == C.REQUEST_CODE_TRIP_RECORD) {
				mTripRecordFragment.onActivityResult(requestCode, resultCode, data);
			}
			else if (requestCode == C.REQUEST_CODE_MILEAGE){

			}
			else if (requestCode == C.REQUEST_CODE_ALARM){

			}
			else if (requestCode == C.REQUEST_CODE_MAINTAIN_RECORD) {
				mMaintainRecordFragment.onActivityResult(requestCode, resultCode, data);
			}

		}



	}
}
