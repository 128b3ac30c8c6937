/*
 * Menu page of the statement activity: each report entry is a TextView whose click asks
 * Statement1Activity to switch to a page by index. Which entries show depends on the user read in
 * onCreate: bus users lose the trip record entry and, if they are managers, see trip management;
 * other users see trip record but not trip management. The line message entry is hidden when the
 * user may submit or approve overtime.
 */
package com.cymeto.gps_dispatch.activity.fragment.statementactivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.Statement1Activity;

public class DefaultFragment extends Fragment implements View.OnClickListener {

	private boolean isManager;
	private App application;

	private TextView as_tv_tripmanage;
	private TextView as_tv_triprecord;
	private TextView as_tv_mileage;
	private TextView as_tv_alarm;
	private TextView as_tv_maintainrecord;
	private TextView as_tv_overtimetransition;
	private TextView as_tv_lineMessage;

	private Statement1Activity activity;

	private boolean isBus;

	public static DefaultFragment newInstance() {
		DefaultFragment fragment = new DefaultFragment();

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (Statement1Activity) getActivity();
		application = App.get();

		// Read once here; onCreateView uses these values, so entry visibility reflects the user at
		// creation time.
		isManager = application.getUser_2().isManager();
		isBus = application.getUser_2().isbus();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.statementfragment, container, false);

		as_tv_tripmanage = (TextView) view.findViewById(R.id.as_tv_tripmanage);
		as_tv_tripmanage.setOnClickListener(this);

		as_tv_triprecord = (TextView) view.findViewById(R.id.as_tv_triprecord);
		as_tv_triprecord.setOnClickListener(this);

		as_tv_mileage = (TextView) view.findViewById(R.id.as_tv_mileage);
		as_tv_mileage.setOnClickListener(this);

		as_tv_alarm = (TextView) view.findViewById(R.id.as_tv_alarm);
		as_tv_alarm.setOnClickListener(this);

		as_tv_maintainrecord = (TextView) view.findViewById(R.id.as_tv_maintainrecord);
		as_tv_maintainrecord.setOnClickListener(this);

		as_tv_overtimetransition = (TextView) view.findViewById(R.id.as_tv_overtimetransition);
		as_tv_overtimetransition.setOnClickListener(this);

		as_tv_lineMessage = (TextView) view.findViewById(R.id.as_tv_lineMessage);
		as_tv_lineMessage.setOnClickListener(this);

		// A value of 1 for either overtime permission is enough to hide the entry.
		if (application.getUser_2().getAllowOvertimeSummit() == 1 || application.getUser_2().getAllowOvertimeApprove() == 1) {
			as_tv_lineMessage.setVisibility(View.GONE);
		}

		if (isBus) {
			as_tv_triprecord.setVisibility(View.GONE);
			// For a bus user who is not a manager, trip management keeps whatever visibility the
			// layout gives it.
			if (isManager) {
				as_tv_tripmanage.setVisibility(View.VISIBLE);
			}
		} else {
			as_tv_triprecord.setVisibility(View.VISIBLE);
			as_tv_tripmanage.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Trip management and trip record both open page 1; which of them the user sees is decided
		// in onCreateView.
		case R.id.as_tv_tripmanage:
			activity.setCurrentPage(1);
			break;

		case R.id.as_tv_triprecord:
			activity.setCurrentPage(1);
			break;

		case R.id.as_tv_mileage:
			activity.setCurrentPage(2);
			break;

		case R.id.as_tv_alarm:
			activity.setCurrentPage(3);
			break;

		case R.id.as_tv_maintainrecord:
			activity.setCurrentPage(4);
			break;

		case R.id.as_tv_overtimetransition:
			activity.setCurrentPage(5);
			break;
		case R.id.as_tv_lineMessage:
			activity.setCurrentPage(6);
			break;
		default:
			break;
		}
	}
}
