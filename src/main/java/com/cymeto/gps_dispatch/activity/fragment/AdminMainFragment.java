/*
 * Shows an admin dashboard: fleet counts with an animated online-rate arc, a panel for the most
 * recent vehicle, and a grid of module tiles chosen from the logged-in user's flags. onAttach
 * caches the App singleton and the host MainActivity. onCreate needs that activity to register
 * this fragment as its GPS update listener, so onAttach must run first. Counts are read from the
 * App's shared preview map. onResume refreshes that map with a get_vehicle_count request, writes
 * the total, online and rate values back, and redraws. onGpsUpdate rewrites the vehicle panel and
 * redraws the counts from the same map.
 */
package com.cymeto.gps_dispatch.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.LoadingDialog;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.Appeal1Activity;
import com.cymeto.gps_dispatch.activity.DiagramActivity;
import com.cymeto.gps_dispatch.activity.NavigateActivity;
import com.cymeto.gps_dispatch.activity.LicenseCheckActivity;
import com.cymeto.gps_dispatch.activity.LoadFactorCheckActivity;
import com.cymeto.gps_dispatch.activity.MainActivity;
import com.cymeto.gps_dispatch.activity.NetworkVehicleMaintenanceActivity;
import com.cymeto.gps_dispatch.activity.OvertimeApplyActivity;
import com.cymeto.gps_dispatch.activity.RealtimeActivity;
import com.cymeto.gps_dispatch.activity.SmsActivity;
import com.cymeto.gps_dispatch.activity.Statement2Activity;
import com.cymeto.gps_dispatch.activity.UpdateVehicleInfoActivity;
import com.cymeto.gps_dispatch.activity.VehiclePriceActivity;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.WrappedAsyncTask;
import com.cymeto.gps_dispatch.viewwidget.ReSizeableImageView;
import com.cymeto.gps_dispatch.viewwidget.RoundProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminMainFragment extends Fragment implements MainActivity.GpsUpdateListener {
	/**
	 * Set in onAttach by casting getActivity(), so this fragment can only be hosted by a
	 * MainActivity; any other host throws ClassCastException there.
	 */
	private MainActivity activity;
	private App app;
	@BindView(R.id.main_preview_vehsOnlineNums)
	TextView tv_onlineVehs;
	@BindView(R.id.main_preview_vehsTotalNums)
	TextView tv_totalVehs;
	@BindView(R.id.main_preview_vehsStopNums)
	TextView tv_speedoffVehs;
	@BindView(R.id.main_preview_vehsOverspeedNums)
	TextView tv_speedoverVehs;
	@BindView(R.id.main_center_vehCode)
	TextView tv_vehCode;
	@BindView(R.id.main_center_vehlast)
	TextView tv_vehlast;
	@BindView(R.id.main_center_vehSpeed)
	TextView tv_vehSpeed;
	@BindView(R.id.main_center_vehStatus)
	TextView tv_vehStatus;
	@BindView(R.id.main_center_time)
	TextView tv_time;
	@BindView(R.id.main_preview_roundProgressBar)
	RoundProgressBar roundProgressBar;
	@BindView(R.id.gridView)
	GridView gridView;
	private LoadingDialog mLoadingDialog;
	private Map<String, Integer> previewMap;
	/**
	 * Holds the running arc animation so that a new animation can interrupt it before starting.
	 */
	private Thread progressThread;
	/**
	 * The rate last animated; a repeat of the same rate does not restart the arc.
	 */
	private int progressMax;

	@OnClick(R.id.main_center_btmore)
	void doClick(View v) {
		// Only the "more" button is bound to this handler, and it opens the host's vehicle detail
		// dialog.
		switch (v.getId()) {
		case R.id.main_center_btmore:
			activity.popVehsDetailDialoge();
			break;
		default:
			break;
		}
	}

	// Grid items are drawable ids; each one opens its module
	@OnItemClick(R.id.gridView)
	void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's getItem returns the Integer from imgIDs, which is unboxed here so resource
		// ids can serve as cases; an id with no case falls to default.
		switch ((int) parent.getItemAtPosition(position)) {
		case R.drawable.realtime:
			startActivity(new Intent(activity, RealtimeActivity.class));
			break;
		case R.drawable.trackdiagram:
			// The trackdiagram tile is only added for bus users, so this toast branch is a second
			// guard.
			if (app.getUser_2().isbus())
				startActivity(new Intent(activity, DiagramActivity.class));
			else
				app.popToast(app, "物流端暂不可用!");
			break;
		case R.drawable.statement:
			// Writes business=false to the preferences file named after the package before the
			// statement screen opens; apply() saves asynchronously.
			activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
					.putBoolean("business", false).apply();
			startActivity(new Intent(activity, Statement2Activity.class));
			break;
		case R.drawable.navigate:
			startActivity(new Intent(activity, NavigateActivity.class));
			break;
		case R.drawable.sendsms:
			startActivity(new Intent(activity, SmsActivity.class));
			break;
		case R.drawable.vehsinfo_admin:
			startActivity(new Intent(activity, UpdateVehicleInfoActivity.class));
			break;
		case R.drawable.overtimesq:
			// The extra's key is the SIMPLE_FLAG string resource, with the value true.
			startActivity(new Intent(activity, OvertimeApplyActivity.class).putExtra(
					getString(R.string.SIMPLE_FLAG), true));
			break;
		case R.drawable.lisence_check:
			startActivity(new Intent(activity, LicenseCheckActivity.class));
			break;
		case R.drawable.loadfactor_check:
			startActivity(new Intent(activity, LoadFactorCheckActivity.class));
			break;
		case R.drawable.information_maintenance:
			startActivity(new Intent(activity, NetworkVehicleMaintenanceActivity.class));
			break;
		case R.drawable.appealpunish:
			startActivity(new Intent(activity, Appeal1Activity.class));
			break;
		// Complaint handling opens the same activity as appealpunish.
		case R.drawable.complaint_handling:
			startActivity(new Intent(activity, Appeal1Activity.class));
			break;
		case R.drawable.vehicle_price:
			startActivity(new Intent(activity, VehiclePriceActivity.class));
			break;
		default:
			break;
		}
	}

	public static AdminMainFragment newInstance(Bundle bundle) {
		AdminMainFragment fragment = new AdminMainFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Works only because onAttach, which sets activity, runs before onCreate.
		activity.setListener(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		boolean isLogistics = false;
		View v = inflater.inflate(R.layout.fragment_am, container, false);
		ButterKnife.bind(this, v);
		// Reset with each new view so the fresh progress bar is animated even when the rate is
		// unchanged.
		progressMax = 0;
		// Fills the counts from the cached map before any server reply arrives.
		checkPreviewMap(app.getPreviewMap());
		tv_vehlast.setText(app.getLastCarNode() == null ? "最近查看: " : "最近查看: "
				+ app.getLastCarNode().getSelf_code());
		final List<Integer> imgIDs = new ArrayList<>();
		// Any user who is not a bus user gets the logistics tiles. Tiles appear in the order they
		// are added; for example, a bus user with sjlc=1 and fsdx=0 sees realtime, trackdiagram,
		// statement, vehsinfo_admin, sendsms.
		if (!app.getUser_2().isbus())
			isLogistics = true;
		imgIDs.add(R.drawable.realtime);
		if (!isLogistics)
			imgIDs.add(R.drawable.trackdiagram);
		imgIDs.add(R.drawable.statement);
		if (!isLogistics && app.getUser_2().getTriptime_sjlc() == 1)
			imgIDs.add(R.drawable.vehsinfo_admin);
		if (!isLogistics && app.getUser_2().getTriptime_fsdx() == 0)
			imgIDs.add(R.drawable.sendsms);
		if (isLogistics)
			imgIDs.add(R.drawable.navigate);
		if (isLogistics && app.getUser_2().getTriptime_cf() == 1)
			imgIDs.add(R.drawable.overtimesq);
		// Approval rights add all three review tiles together.
		if (isLogistics && app.getUser_2().getAllowOvertimeApprove() == 1) {
			imgIDs.add(R.drawable.lisence_check);
			imgIDs.add(R.drawable.loadfactor_check);
			imgIDs.add(R.drawable.complaint_handling);
		}
		if (isLogistics) {
			imgIDs.add(R.drawable.information_maintenance);
			imgIDs.add(R.drawable.vehicle_price);
			// appealpunish needs both flags at 1. For example, cf=1 with summit=0 shows overtimesq
			// but not appealpunish.
			if (app.getUser_2().getAllowOvertimeSummit() == 1 && app.getUser_2().getTriptime_cf() == 1) {
				imgIDs.add(R.drawable.appealpunish);
			}
		}
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return imgIDs.size();
			}

			@Override
			public Object getItem(int position) {
				return imgIDs.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Every id is 0; click handling reads the item, not the id.
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call; convertView is not reused.
				View view = activity.getLayoutInflater().inflate(R.layout.item_rsiv, null);
				view.setBackgroundColor(ContextCompat.getColor(activity, R.color.main_bg));
				ReSizeableImageView rsiv = (ReSizeableImageView) view
						.findViewById(R.id.item_rsiv_rsv);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(3, 3, 3, 3);
				rsiv.setLayoutParams(lp);
				// The image takes no focus or clicks, so taps reach the GridView's item click
				// handler.
				rsiv.setFocusable(false);
				rsiv.setClickable(false);
				rsiv.setBackground(ContextCompat.getDrawable(activity, imgIDs.get(position)));
				return view;
			}
		});
		return v;
	}

	/**
	 * A null or empty map leaves the views unchanged. A rate above 100 skips the arc. A key that
	 * is missing shows as "null", because "" + null is "null". A key that is present with a null
	 * rate throws on unboxing, and the catch swallows it.
	 */
	private void checkPreviewMap(Map<String, Integer> previewMap) {
		if (previewMap != null && previewMap.size() > 0) {
			try {
				if (previewMap.containsKey("onlineRate")) {
					if (previewMap.get("onlineRate") <= 100)
						initRoundProgressBar(previewMap.get("onlineRate"));
				}
				tv_totalVehs.setText("" + previewMap.get("totalVehs"));
				tv_onlineVehs.setText("" + previewMap.get("onlineVehs"));
				tv_speedoffVehs.setText("" + previewMap.get("speedoffVehs"));
				tv_speedoverVehs.setText("" + previewMap.get("speedoverVehs"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replays the last known vehicle so the panel is filled on return to this screen.
		if (app.getLastCarNode() != null)
			onGpsUpdate(app.getLastCarNode());
		new WrappedAsyncTask(activity.getHandler()).setCmd("get_vehicle_count")
				.setUser(app.getUser_2()).setListener(new WrappedAsyncTask.Listener() {
					@Override
					public void onPre() {

					}

					@Override
					public void onCommpletetd() {
						L.i("完成get_vehicle_count", System.currentTimeMillis() + "");

					}

					@Override
					public void onResponse(byte[] res) {
						try {
							// The reply is BZip2-compressed JSON. The content object carries the
							// result code and the counts.
							JSONObject jsonObj = new JSONObject(new String(BZip2Utils.decompress(res)));
							JSONObject content = jsonObj.getJSONObject(C.CONTENT);
							int code = content.getInt(C.RESULT);
							// A reply without a head object throws JSONException here, and nothing
							// is updated.
							jsonObj.getJSONObject(C.HEAD);
							L.i("get_vehicle_count返回", jsonObj.toString());
							if (code == C.SUCCESS){
								// The tree's stop and overspeed counts are kept: this reply has none.
								Map<String, Integer> map = app.getPreviewMap();
								int totalVehs = content.getInt("vehAllCount");
								int onlineVehs = content.getInt("vehOnLineCount");
								// The rate uses integer percent and truncates. For example, 37
								// online of 120 gives 3700 / 120 = 30. A total of 0 gives 0
								// instead of dividing by zero.
								int onlineRate = totalVehs > 0 ? onlineVehs * 100 / totalVehs : 0;
								map.put("totalVehs", totalVehs);
								map.put("onlineVehs", onlineVehs);
								map.put("onlineRate", onlineRate);
								app.setPreviewMap(map);
								checkPreviewMap(map);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed() {

					}

					@Override
					public void onError(String message) {

					}
				}).executeDependSDK();
		// Logged once the task has been started, not when it finishes.
		L.i("开始get_vehicle_count", System.currentTimeMillis() + "");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		app = App.get();
		activity = (MainActivity) getActivity();
	}

	// Animates the online-rate arc from 0 up to max, one step every 30 ms
	private void initRoundProgressBar(int max) {
		L.e(getTag(), "画弧" + max);
		// A one-element array lets the anonymous Runnable change the counter.
		final int[] progress = {0};
		// Only rates from 1 to 100 that differ from the last one animate, so a rate of 0 never
		// draws. For example, max 45 takes 45 steps of 30 ms, about 1.35 s.
		if (max > 0 && max <= 100 && max != progressMax) {
			roundProgressBar.setMax(100);
			// Stops the previous animation so that two threads do not both drive the bar.
			if (progressThread != null)
				progressThread.interrupt();
			progressMax = max;
			progressThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The post-increment compares the old value, so progress takes the values 1
					// through max and then stops.
					while (progress[0]++ < max && !Thread.currentThread().isInterrupted()) {
						roundProgressBar.setProgress(progress[0]);
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							// An interrupt during sleep clears the interrupted flag, so the thread
							// returns here instead of relying on the loop check.
							return;
						}
					}
				}
			});
			progressThread.start();
		}
	}

	@Override
	public void onGpsUpdate(CarNode carNode) {
		update(carNode);
	}

	private void update(CarNode carNode) {
		// The code view is filled with the host's simple address.
		tv_vehCode.setText(activity.getSimpleAddress());
		tv_vehSpeed.setText(carNode.getSpeed() + "km/h");
		tv_time.setText(carNode.getTime());
		// Only STATE_2 shows as offline; every other state shows as online.
		tv_vehStatus.setText(carNode.getState() == C.STATE_2 ? "离线" : "在线");
		checkPreviewMap(app.getPreviewMap());
	}
}
