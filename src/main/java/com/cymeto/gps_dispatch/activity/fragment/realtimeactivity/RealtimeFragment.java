/*
 * Shows a sortable table of vehicles with their live state, in a fragment of RealtimeActivity
 * whose host must implement RealtimeToLocationOrTrack. The table reads from showList, which
 * DataAdapter also displays. addVehicles replaces its contents, updateVehicleInfo patches matching
 * entries in place from a JSON payload, and header taps sort it. A manager can search vehicles or
 * open the vehicle tree, while other users see the application's root list. A long press opens a
 * dialog with the vehicle's details and an asynchronously reverse-geocoded address, and its
 * buttons call back into the host. onCreate must run before onCreateView because the view setup
 * reads the activity and application fields it sets.
 */
package com.cymeto.gps_dispatch.activity.fragment.realtimeactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.RealtimeActivity;
import com.cymeto.gps_dispatch.activity.VehicleTreeActivity;
import com.cymeto.gps_dispatch.adapter.DataAdapter;
import com.cymeto.gps_dispatch.adapter.VehicleFilterAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeFragment extends Fragment implements OnClickListener, OnItemLongClickListener {
	/**
	 * Address from the latest reverse-geocode. onItemLongClick resets it to empty, and the
	 * asynchronous callback fills it in.
	 */
	private String						simpleAddress;

	private RealtimeActivity				activity;

	private LinearLayout					linearLayout;

	private RelativeLayout				tabHead;

	private Animation					animation;

	private ImageButton					tree;

	private ImageView					loading;

	private AutoCompleteTextView				search;

	private ListView						listView;

	private App							application;

	private TextView						tv_selfcode;
	private TextView						tv_state;
	private TextView						tv_speed;
	private TextView						tv_direction;
	private TextView						tv_time;

	private VehicleFilterAdapter				filterAdapter;

	private DataAdapter					dataAdapter;

	/**
	 * Rows shared with dataAdapter. addVehicles and setShowlistSelection change this object in
	 * place, so the adapter only needs notifyDataSetChanged. For non-managers, onCreateView may
	 * replace it with the list getRoots() returns, and later clears and additions then act on that
	 * very list.
	 */
	private List<CarNode>					showList	= new ArrayList<CarNode>();

	private RelativeLayout				head;

	/**
	 * Each flag is true when the next tap on its column shows ascending order. For speeds 30, 0,
	 * 60, the first tap gives 0, 30, 60, and the second gives 60, 30, 0.
	 */
	private boolean						selfcode_asc	= true;
	private boolean						state_asc		= true;
	private boolean						speed_asc		= true;
	private boolean						angle_asc		= true;
	private boolean						gps_time_asc	= true;
	private ImageView					clear_realtime;

	public static RealtimeFragment newInstance() {
		RealtimeFragment fragment = new RealtimeFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (App) getActivity().getApplication();
		activity = (RealtimeActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_realtime, container, false);

		loading = (ImageView) view.findViewById(R.id.fr_anim_loading);

		search = (AutoCompleteTextView) view.findViewById(R.id.fr_at_edit);

		// Looked up in the activity's layout rather than this fragment's view, so the activity's
		// content must already be set.
		tree = (ImageButton) activity.findViewById(R.id.ar_bt_vehspick);

		clear_realtime = (ImageView) view.findViewById(R.id.clear_realtime);

		clear_realtime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search.setText("");

				clear_realtime.setVisibility(View.GONE);
			}
		});

		// Only managers get the tree button handler and the autocomplete search. Other users lose
		// both widgets and start with the application's root vehicles, if it has any.
		if (application.getUser_2().isManager()) {

			tree.setOnClickListener(this);

			filterAdapter = new VehicleFilterAdapter(activity, R.layout.item, application.getTreeMap());

			search.setAdapter(filterAdapter);

			search.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Picking a suggestion records it as the last car node, shows its vehicle code
					// in the box and then brings it into the table.
					CarNode tag = filterAdapter.getItem(position);

					application.setLastCarNode(tag);

					search.setText(tag.getVehicle_code());

					setShowlistSelection(tag);

					// 收起键盘
					H.closeInputMethod(activity, view.getRootView());
				}
			});
		} else {
			tree.setVisibility(View.GONE);
			search.setVisibility(View.GONE);
			if (application.getRoots() != null && application.getRoots().size() > 0) {
				showList = application.getRoots();
			}
		}

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear button only while the box has text. Emptying the box through the
				// clear button fires this watcher again and keeps the button hidden.
				if (search.getText().toString().length() > 0) {
					clear_realtime.setVisibility(View.VISIBLE);
				} else {
					clear_realtime.setVisibility(View.GONE);
				}
			}
		});

		linearLayout = (LinearLayout) view.findViewById(R.id.scroollContainter);

		// The container, the column header and the list all share this listener, so a touch on any
		// of them scrolls the header horizontally.
		linearLayout.setOnTouchListener(new ListViewAndHeadViewTouchListener());

		tabHead = (RelativeLayout) view.findViewById(R.id.head);// 包含TextView和hsv
		tabHead.setBackgroundColor(Color.parseColor("#E0E0E0"));

		tabHead.setOnTouchListener(new ListViewAndHeadViewTouchListener());

		dataAdapter = new DataAdapter(getActivity(), showList, tabHead);

		listView = (ListView) view.findViewById(R.id.fr_lv_data);
		listView.setAdapter(dataAdapter);

		listView.setOnTouchListener(new ListViewAndHeadViewTouchListener());

		listView.setOnItemLongClickListener(this);

		listView.setDivider(null);

		tv_selfcode = (TextView) view.findViewById(R.id.fi_tv_selfcode);
		tv_selfcode.setOnClickListener(this);

		tv_state = (TextView) view.findViewById(R.id.fi_tv_state);
		tv_state.setOnClickListener(this);

		tv_speed = (TextView) view.findViewById(R.id.fi_tv_speed);
		tv_speed.setOnClickListener(this);

		tv_direction = (TextView) view.findViewById(R.id.fi_tv_direction);
		tv_direction.setOnClickListener(this);

		tv_time = (TextView) view.findViewById(R.id.fi_tv_time);
		tv_time.setOnClickListener(this);

		return view;
	}

	/**
	 * Finds tag by a linear id scan, where flg ends as the index of the match. For a match in the
	 * third row, flg goes 0, 1, 2 and that row is selected. A vehicle not yet listed goes to the
	 * activity's searchToLocation with false, is appended, and the list scrolls toward the end.
	 */
	private void setShowlistSelection(CarNode tag) {
		int flg = -1;
		boolean isHave = false;

		for (CarNode exist : showList) {

			flg++;
			if (tag.getId() == exist.getId()) {
				isHave = true;
				break;
			}
		}
		if (isHave) {

			listView.setSelection(flg);
		} else {
			activity.searchToLocation(tag, false);
			showList.add(tag);
			listView.setSelection(showList.size());

			if (dataAdapter != null) {
				dataAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reloads the rotate animation on every call and stores it in animation, so
	 * cancelLoadingAnimation must follow a start.
	 */
	private void startLoadingAnimation() {
		animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(animation);
	}

	private void cancelLoadingAnimation() {
		animation.cancel();
		loading.setVisibility(View.GONE);
	}

	/**
	 * Clears and refills the existing list instead of assigning a new one, so the adapter keeps
	 * showing the same object.
	 */
	public void addVehicles(List<CarNode> carNodes) {
		showList.clear();

		showList.addAll(carNodes);

		if (dataAdapter != null) {
			dataAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Decodes infos with the platform default charset into a JSON object whose content array holds
	 * one array per vehicle. Position 0 is the id, 1 and 2 latitude and longitude, 5 speed, 6
	 * angle, 7 time, 8 oil, 11 state code and 12 alarm code. Ids not already in showList are
	 * ignored, and no rows are added or removed. A JSONException stops the pass, is logged, and
	 * leaves the vehicles already updated unchanged.
	 */
	public void updateVehicleInfo(byte[] infos) {
		startLoadingAnimation();

		try {
			JSONObject response = new JSONObject(new String(infos));

			JSONArray vehicles = response.getJSONArray(C.CONTENT);

			List<LatLng> latlngs = new ArrayList<LatLng>();

			for (int i = 0; i < vehicles.length(); i++) {
				JSONArray items = vehicles.getJSONArray(i);

				CarNode carNode = null;

				// Linear search by id for every payload entry, so the work grows with payload size
				// times list size.
				for (CarNode node : showList) {

					if (node.getId() == items.getInt(0)) {
						carNode = node;
						break;
					} else {
						continue;
					}
				}

				if (null == carNode) {
					continue;
				} else {
					LatLng latLng = new LatLng(items.getDouble(1), items.getDouble(2));

					carNode.setLatLng_abc(latLng);

					// Speed and oil arrive as strings and are parsed to floats. State and alarm
					// arrive as integer codes that BeanUtil maps.
					carNode.setSpeed(Float.parseFloat(items.getString(5)));
					carNode.setAngle(items.getInt(6));
					carNode.setTime(items.getString(7));

					carNode.setOil_quantity(Float.parseFloat(items.getString(8)));

					carNode.setState(BeanUtil.getState(items.getInt(11)));

					carNode.setAlarm(BeanUtil.getAlarmFlag(items.getInt(12)));
				}
			}

			if (dataAdapter != null) {
				dataAdapter.notifyDataSetChanged();
			}

			cancelLoadingAnimation();

		} catch (JSONException e) {
			cancelLoadingAnimation();
			L.i(C.LOG_FLAG, RealtimeFragment.class.getSimpleName() + e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch runs on the UI thread between this start and the cancel at the end.
		startLoadingAnimation();
		switch (v.getId()) {
		// A non-manager only gets a message posted through the application's handler. A manager
		// launches the vehicle tree through the activity, so the result goes to the activity's
		// onActivityResult with C.REQUEST_CODE_DATA.
		case R.id.ar_bt_vehspick:
			if (!application.getUser_2().isManager()) {
				Message msg = application.msgHandler.obtainMessage();
				msg.obj = "您当前账号没有选择车辆权限！";
				application.msgHandler.sendMessage(msg);
				break;
			}

			Intent intent = new Intent(activity, VehicleTreeActivity.class);
			activity.startActivityForResult(intent, C.REQUEST_CODE_DATA);
			break;
		case R.id.fi_tv_direction:
			// Clickability is turned off for the duration of the sort and refresh, then restored.
			tv_direction.setClickable(false);
			// Each click sorts ascending; every second click on the same column then reverses it,
			// giving descending, whatever order another column's sort or an update left.
			Collections.sort(showList, new Comparator<CarNode>() {

				@Override
				public int compare(CarNode o1, CarNode o2) {
					// Angles are compared numerically, with equal angles returning 0.
					return (o1.getAngle() > o2.getAngle()) ? 1 : ((o1.getAngle() < o2.getAngle()) ? -1 : 0);
				}
			});
			if (angle_asc) {
				angle_asc = false;
			} else {
				Collections.reverse(showList);
				angle_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_direction.setClickable(true);
			break;

		case R.id.fi_tv_selfcode:
			tv_selfcode.setClickable(false);

			Collections.sort(showList, new Comparator<CarNode>() {

				@Override
				public int compare(CarNode o1, CarNode o2) {

					// Self codes are compared as text in natural String order.
					return o1.getSelf_code().compareTo(o2.getSelf_code());
				}
			});
			if (selfcode_asc) {
				selfcode_asc = false;
			} else {
				Collections.reverse(showList);
				selfcode_asc = true;
			}

			dataAdapter.notifyDataSetChanged();
			tv_selfcode.setClickable(true);
			break;
		case R.id.fi_tv_speed:
			tv_speed.setClickable(false);
			Collections.sort(showList, new Comparator<CarNode>() {

				@Override
				public int compare(CarNode o1, CarNode o2) {

					// Speeds are compared numerically, with equal speeds returning 0.
					return (o1.getSpeed() > o2.getSpeed()) ? 1 : ((o1.getSpeed() < o2.getSpeed()) ? -1 : 0);
				}
			});
			if (speed_asc) {
				speed_asc = false;
			} else {
				Collections.reverse(showList);
				speed_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_speed.setClickable(true);
			break;
		case R.id.fi_tv_state:
			tv_state.setClickable(false);
			Collections.sort(showList, new Comparator<CarNode>() {

				@Override
				public int compare(CarNode o1, CarNode o2) {

					// States are compared through their String form, so the order is lexical
					// rather than by any numeric value.
					return String.valueOf(o1.getState()).compareTo(String.valueOf(o2.getState()));
				}
			});
			if (state_asc) {
				state_asc = false;
			} else {
				Collections.reverse(showList);
				state_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_state.setClickable(true);
			break;
		case R.id.fi_tv_time:
			tv_time.setClickable(false);
			Collections.sort(showList, new Comparator<CarNode>() {

				@Override
				public int compare(CarNode o1, CarNode o2) {

					// GPS times are compared as plain strings.
					return o1.getTime().compareTo(o2.getTime());
				}
			});
			if (gps_time_asc) {
				gps_time_asc = false;
			} else {
				Collections.reverse(showList);
				gps_time_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_time.setClickable(true);
			break;

		default:
			break;
		}
		cancelLoadingAnimation();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host must implement RealtimeToLocationOrTrack. Otherwise attaching fails with a
			// ClassCastException.
			listener = (RealtimeToLocationOrTrack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnArticleSelectedListener");
		}
	}

	private RealtimeToLocationOrTrack listener;

	/**
	 * 向地图页或者轨迹页回调数据
	 */
	public interface RealtimeToLocationOrTrack {
		/**
		 * Called by the dialog's location button, which then dismisses the dialog.
		 */
		public void realtimeToLocation(CarNode carNode);

		/**
		 * Called by the dialog's history button, which then dismisses the dialog.
		 */
		public void realtimeToTrack(CarNode carNode);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// The position indexes showList directly, so this relies on the adapter rows following
		// showList order.
		final CarNode carNode = showList.get(position);

		// 弹出对话框显示车辆信息及位置
		View customView = LayoutInflater.from(activity).inflate(R.layout.realtime_infowindow, null, false);
		// A translucent dialog at alpha 0.8 that closes on an outside touch. It fills the width
		// and wraps its content height.
		final Dialog infoDialog = new Dialog(activity, R.style.CustomDialog);
		infoDialog.setContentView(customView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		infoDialog.setCanceledOnTouchOutside(true);
		infoDialog.getWindow().getAttributes().alpha = 0.8f;

		TextView selfcode = (TextView) customView.findViewById(R.id.iwi_tv_selfcode);
		TextView num = (TextView) customView.findViewById(R.id.iwi_tv_num);
		TextView group = (TextView) customView.findViewById(R.id.iwi_tv_group);
		TextView speed = (TextView) customView.findViewById(R.id.iwi_tv_speed);
		TextView state = (TextView) customView.findViewById(R.id.iwi_tv_state);
		TextView direction = (TextView) customView.findViewById(R.id.iwi_tv_direction);
		TextView station = (TextView) customView.findViewById(R.id.iwi_tv_station);
		TextView oil = (TextView) customView.findViewById(R.id.iwi_tv_oil);
		TextView telphone = (TextView) customView.findViewById(R.id.iwi_tv_telphone);
		TextView sim = (TextView) customView.findViewById(R.id.iwi_tv_sim);
		TextView terminal = (TextView) customView.findViewById(R.id.iwi_tv_terminal);
		TextView time = (TextView) customView.findViewById(R.id.iwi_tv_time);
		final TextView address = (TextView) customView.findViewById(R.id.iwi_tv_address);

		Button location = (Button) customView.findViewById(R.id.rl_bt_location);
		location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.realtimeToLocation(carNode);
				infoDialog.dismiss();
			}
		});

		Button track = (Button) customView.findViewById(R.id.rl_bt_history);
		track.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.realtimeToTrack(carNode);
				infoDialog.dismiss();
			}
		});

		selfcode.setText("自编号：" + carNode.getSelf_code());
		num.setText("车牌号：" + carNode.getVehicle_code());
		group.setText("车辆组：" + carNode.getGroup_name());
		speed.setText("时速：" + carNode.getSpeed() + " km/h");
		state.setText("状态：" + BeanUtil.getStateText(carNode.getState()));
		direction.setText("方向：" + BeanUtil.direction(carNode.getAngle()));
		station.setText("经过站点：");// TODO:经过站点
		oil.setText("油量：" + carNode.getOil_quantity() + " L");
		telphone.setText("司机电话：" + carNode.getTelephone());
		sim.setText("SIM卡号：" + carNode.getSim_code());
		terminal.setText("终端：" + carNode.getTerminal_code());
		time.setText("定位时间：" + carNode.getTime());

		// Reset before the new lookup starts, so the logging in onGeocodeSearched does not show
		// the previous vehicle's address.
		simpleAddress = "";

		GeocodeSearch geocodeSearch = new GeocodeSearch(activity);
		geocodeSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int errorCode) {

				// Code 1000 is treated as success. Only then, and only with a non-null formatted
				// address, is the dialog's address line filled in. Every other outcome is only
				// logged, and the line keeps its layout text.
				if (errorCode == 1000) {
					if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
							&& regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {

						RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();

						String formatAddress = regeocodeAddress.getFormatAddress();

						simpleAddress = formatAddress + "附近";
						address.setText("地址:" + simpleAddress);

						L.i("经纬度对应的地址：\n", simpleAddress);

					} else {
						L.i("对不起", "没有查询到相关数据...");
					}
				} else {
					L.i("查询失败", "请检查网络...");
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int errorCode) {

				L.i("经纬度对应的地址：\n" + simpleAddress, "");

			}
		});

		getAddressByLatlng(carNode.getLatLng_abc(), geocodeSearch);

		// The dialog shows at once, and the address arrives later through the listener above.
		infoDialog.show();

		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}

	/**
	 * Converts the map LatLng into the search service's LatLonPoint. It then asks for an address
	 * within 300 metres in AMap coordinates without blocking, and the result arrives in
	 * onRegeocodeSearched.
	 */
	private void getAddressByLatlng(LatLng latLng, GeocodeSearch geocodeSearch) {
		LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 300, GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);
	}

	/**
	 * The header's HorizontalScrollView is looked up from tabHead on every event.
	 */
	class ListViewAndHeadViewTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 当在列头 和 listView控件上touch时，将这个touch的事件分发给 ScrollView
			HorizontalScrollView headSrcrollView = (HorizontalScrollView) tabHead.findViewById(R.id.horizontalScrollView1);
			// The event goes to the header's scroll view and false is returned, so the touched
			// view still gets it. The list keeps its vertical scrolling and item clicks while the
			// header follows horizontal drags.
			headSrcrollView.onTouchEvent(event);
			return false;
		}
	}
}
