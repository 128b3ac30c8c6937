/*
 * Shows a table of dispatch trips and lets managers change or swap the vehicles assigned to them.
 * RequestTripTask sends the query built in parameters, decompresses and parses the reply, and
 * refills trips, which is the same list the TripAdapter draws. Non-managers get today's trips for
 * their own id loaded at once. Managers load trips through onActivityResult and use the modify and
 * exchange dialogs, which fill the shared mParams map before ModifyTripTask sends it. Clicks on
 * the header columns sort trips in place and redraw the list.
 */
package com.cymeto.gps_dispatch.activity.fragment.statementactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.TripActivity;
import com.cymeto.gps_dispatch.adapter.TripAdapter;
import com.cymeto.gps_dispatch.adapter.VehicleFilterAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.Trip;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick handles the two manager buttons and the six
 * sortable column headers, switching on the view id.
 */
public class TripManagerFragment extends Fragment implements View.OnClickListener {
	private TripActivity activity;
	private App app;
	private User user;
	private Animation animation;
	private RelativeLayout headView, item;
	private TripAdapter dataAdapter;
	/**
	 * Backing list handed to TripAdapter in onCreateView. Code that reloads it clears and refills
	 * this instance rather than assigning a new list, so the adapter keeps seeing the current
	 * rows.
	 */
	private List<Trip> trips;
	/**
	 * parameters holds the trip query that RequestTripTask reads. mParams holds the fields of a
	 * modify or exchange request that ModifyTripTask reads, and both dialogs share it.
	 */
	private Map<String, String> parameters, mParams;
	private ListView listView;
	private Button modify, trade;
	private ImageView loading;
	private CheckBox selectAll;
	private LinearLayout linearLayout;
	/**
	 * Start date, start time, end date and end time chosen in the exchange dialog. Dates look like
	 * year/month/day and times like hour:minute, with no zero padding, so five past nine becomes
	 * "9:5".
	 */
	public String dates;
	public String times = "";
	public String datee = "";
	public String timee = "";
	private TextView tv_vehcode;
	private TextView tv_line;
	private TextView tv_driver;
	private TextView tv_direction;
	private TextView tv_stipulate;
	private TextView tv_reality;
	/**
	 * Request kinds passed to ModifyTripTask.execute: ONLY edits one trip with a start time, MORE
	 * edits several trips of one vehicle, and EX swaps two vehicles over a time range.
	 */
	private static int MODEFY_ONLY = 1001;
	private static int MODEFY_MORE = 1002;
	private static int MODEFY_EX = 1003;
	/**
	 * One flag per sortable column. Each header click sorts by that column; while the flag is
	 * false the sorted list is then reversed, so every second click gives descending order.
	 */
	boolean code_asc = true;
	boolean line_asc = true;
	boolean driver_asc = true;
	boolean direction_asc = true;
	boolean stipulate_asc = true;
	boolean reality_asc = true;
	private AutoCompleteTextView search;

	public static TripManagerFragment newInstance() {
		TripManagerFragment fragment = new TripManagerFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the fragment to be attached to a TripActivity. The lists and maps are
		// created here, before onCreateView, because the adapter and the listeners set up there
		// hold on to them.
		activity = (TripActivity) getActivity();
		app = App.get();
		user = app.getUser_2();
		trips = new ArrayList<Trip>();
		parameters = new HashMap<String, String>();
		mParams = new HashMap<String, String>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_trip, container, false);

		modify = (Button) view.findViewById(R.id.ft_bt_modify);
		trade = (Button) view.findViewById(R.id.ft_bt_trade);
		loading = (ImageView) view.findViewById(R.id.ftm_anim_loading);
		// Only managers get the modify and trade handlers. For other users the whole button row is
		// hidden.
		if (app.getUser_2().isManager()) {
			modify.setOnClickListener(this);
			trade.setOnClickListener(this);
		} else {
			view.findViewById(R.id.ft_ll_head).setVisibility(View.GONE);
		}

		linearLayout = (LinearLayout) view.findViewById(R.id.scroollContainter);
		headView = (RelativeLayout) view.findViewById(R.id.banci_head);
		selectAll = (CheckBox) headView.findViewById(R.id.fti_cb_check);
		// Ticking the header box sets the check flag of every loaded trip, and the modify handler
		// later reads that flag to decide which trips are selected.
		selectAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (Trip tag : trips) {
					tag.setCheck(isChecked);
				}
				dataAdapter.notifyDataSetChanged();
			}
		});
		// item refers to the same banci_head view as headView, so both names point at one header
		// row.
		item = (RelativeLayout) view.findViewById(R.id.banci_head);
		item.setFocusable(true);
		item.setClickable(true);
		item.setBackgroundColor(Color.parseColor("#E0E0E0"));
		// The same forwarding listener goes on the header, the scroll container and the list, so a
		// swipe on any of them also scrolls the header columns.
		item.setOnTouchListener(new ListViewAndHeadViewTouchListener());
		linearLayout.setOnTouchListener(new ListViewAndHeadViewTouchListener());

		tv_vehcode = (TextView) view.findViewById(R.id.fti_tv_code);
		tv_vehcode.setOnClickListener(this);
		tv_line = (TextView) view.findViewById(R.id.fti_tv_line);
		tv_line.setOnClickListener(this);
		tv_driver = (TextView) view.findViewById(R.id.fti_tv_driver);
		tv_driver.setOnClickListener(this);
		tv_direction = (TextView) view.findViewById(R.id.fti_tv_direction);
		tv_direction.setOnClickListener(this);
		tv_stipulate = (TextView) view.findViewById(R.id.fti_tv_stipulate);
		tv_stipulate.setOnClickListener(this);
		tv_reality = (TextView) view.findViewById(R.id.fti_tv_reality);
		tv_reality.setOnClickListener(this);

		// The adapter also receives the header row, so rows and header can be kept aligned.
		dataAdapter = new TripAdapter(activity, trips, item);
		listView = (ListView) view.findViewById(R.id.ft_lv_banci);
		listView.setAdapter(dataAdapter);
		listView.setDivider(null);
		listView.setOnTouchListener(new ListViewAndHeadViewTouchListener());
		
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id) {
				// position indexes trips directly, which holds because the list has no header
				// views added and the adapter shows trips in order.
				Trip trip = trips.get(position);
				View view = LayoutInflater.from(activity).inflate(R.layout.trip_info, null, false);
				Dialog infoDialog = new Dialog(activity, R.style.CustomDialog);
				infoDialog.setContentView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				infoDialog.setCanceledOnTouchOutside(true);
				TextView selfcode = (TextView) view.findViewById(R.id.ti_tv_code);
				selfcode.setText("班次编号：" + trip.getaId());
				TextView num = (TextView) view.findViewById(R.id.ti_tv_selfcode);
				num.setText("车牌号：" + trip.getVehicleCode());
				TextView driver = (TextView) view.findViewById(R.id.ti_tv_driver);
				driver.setText("司机：" + trip.getDriverName());
				TextView group = (TextView) view.findViewById(R.id.ti_tv_line);
				group.setText("线路：" + trip.getLinename());
				TextView driverid = (TextView) view.findViewById(R.id.ti_tv_driverid);
				driverid.setText("司机ID：" + trip.getDriverId());
				TextView bz = (TextView) view.findViewById(R.id.ti_tv_bz);
				// A remark that is null or empty is shown with the "none" text instead of a blank
				// value.
				bz.setText(trip.getC_Bz() == null || trip.getC_Bz().equals("") ? "备注：无" : "备注：" + trip.getC_Bz());
				TextView dn = (TextView) view.findViewById(R.id.ti_tv_dn);
				dn.setText("起始站：" + trip.getdName());
				TextView de = (TextView) view.findViewById(R.id.ti_tv_de);
				de.setText("终点站：" + trip.geteName());
				TextView asd = (TextView) view.findViewById(R.id.ti_tv_asd);
				asd.setText("规定发车：" + trip.getaTimeSD());
				TextView aad = (TextView) view.findViewById(R.id.ti_tv_aad);
				aad.setText("规定到达：" + trip.getaTimeAD());
				TextView ast = (TextView) view.findViewById(R.id.ti_tv_ast);
				ast.setText("实际发车：" + trip.getaTimeST());
				TextView aat = (TextView) view.findViewById(R.id.ti_tv_aat);
				aat.setText("实际到达：" + trip.getaTimeAT());
				TextView ao = (TextView) view.findViewById(R.id.ti_tv_ao);
				ao.setText("理论里程：" + trip.getaOdometer() + "公里");
				TextView to = (TextView) view.findViewById(R.id.ti_tv_to);
				to.setText("实际里程：" + trip.getTrueOdometer() + "公里");
				infoDialog.show();
				return true;
			}
		});

		// Non-managers load today's trips right away: begindate is midnight of the current day and
		// enddate is the current time.
		if (!app.getUser_2().isManager()) {	
			SimpleDateFormat sdf = new SimpleDateFormat(C.TIME_FORMAT);
			String date = sdf.format(new Date());
			// The first space-separated part of the formatted time is taken as the day. For the
			// format "yyyy/MM/dd HH:mm:ss" used in onActivityResult, that is the "yyyy/MM/dd"
			// part.
			String[] ymd = date.split(" ");
			parameters.put("begindate", ymd[0] + " 00:00:00");
			parameters.put("enddate", date);
			parameters.put("lineId", "");
			parameters.put("stationtype", "0");
			parameters.put("driverId", "0");
			// The user's own id is sent as the only vehicle id, so the query covers that one
			// vehicle.
			parameters.put("vehicleIdList", app.getUser_2().getUser_id() + "");
			new RequestTripTask().execute();
		}
		return view;
	}

	/**
	 * Loads a fresh rotate animation each time and keeps it in animation, which
	 * cancelLoadingAnimation then cancels. The start call must therefore come first.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ft_bt_modify:
			// Collects the checked trips and joins their aId values with commas, so checked ids 12
			// and 15 give "12,15". The scan stops at the first checked trip whose vehicle differs
			// from the first one, leaving same false.
			List<Trip> selects = new ArrayList<Trip>();
			boolean same = false;
			String ids = "";
			for (Trip trip : trips) {
				if (trip.isCheck()) {
					if (selects.size() == 0) {
						same = true;
					} else {
						// Each checked trip is compared with the first selected trip, not with the
						// one before it.
						if (selects.get(0).getVehicleId() == trip.getVehicleId())
							same = true;
						else {
							same = false;
							break;
						}
					}
					selects.add(trip);
					if ("".equals(ids)) {
						ids += trip.getaId() + "";
					} else {
						ids += "," + trip.getaId();
					}
				}
			}

			// Nothing checked and mixed vehicles are reported separately, and in both cases no
			// dialog opens.
			if (selects.size() == 0) {
				app.popToast(app, "请选择车辆！");
				break;
			}
			if (!same) {
				app.popToast(app, "请选择相同车辆！");
				break;
			}

			// Clearing drops keys left by an earlier modify or exchange, so only this edit's trip
			// ids, start time, remark and vehicle are sent.
			mParams.clear();
			mParams.put("Did", ids);

			View customView = LayoutInflater.from(activity).inflate(R.layout.trip_modify, null, false);
			final Dialog modifyDialog = new Dialog(activity, R.style.CustomDialog);
			modifyDialog.setContentView(customView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			modifyDialog.setCanceledOnTouchOutside(false);

			final Trip trip = selects.get(0);
			TextView lineName = (TextView) customView.findViewById(R.id.tm_line);
			lineName.setText(trip.getLinename());

			TextView old = (TextView) customView.findViewById(R.id.tm_old);
			old.setText(trip.getVehicleCode());

			final ImageView clear_newvehcode = (ImageView) customView.findViewById(R.id.clear_newvehcode);
			// The new-vehicle field starts with the current vehicle code. Picking a suggestion
			// replaces the text with that vehicle's code.
			final AutoCompleteTextView cut = (AutoCompleteTextView) customView.findViewById(R.id.tm_new);
			cut.setText(trip.getVehicleCode());
			// Suggestions come from the app's vehicle tree map through VehicleFilterAdapter.
			final VehicleFilterAdapter filterAdapter = new VehicleFilterAdapter(activity, R.layout.item,app.getTreeMap());
			cut.setAdapter(filterAdapter);
			cut.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CarNode tag = filterAdapter.getItem(position);
				cut.setText(tag.getVehicle_code());
			}
		     });
			// The clear icon empties the field. The text watcher below then shows the icon only
			// while the field holds text.
			clear_newvehcode.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 cut.setText("");
					 clear_newvehcode.setVisibility(View.GONE);
				 }
			});
			cut.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(cut.getText().toString().length()>0){
					clear_newvehcode.setVisibility(View.VISIBLE);
				}else{
					clear_newvehcode.setVisibility(View.GONE);
				}
				
			}
		     }); 
			// Besides the shown controls, the dialog has a time row used only for a single-trip
			// edit.
			LinearLayout linearLayout = (LinearLayout) customView.findViewById(R.id.tm_time_view);
			TimePicker time = (TimePicker) customView.findViewById(R.id.tm_time);
			// starttime defaults to the current hour and minute with zero padding, for example
			// "09:05". Changing the picker replaces it with unpadded numbers such as "9:5".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH mm ss");
			String[] strings = sdf.format(Calendar.getInstance().getTime()).split(" ");
			mParams.put("starttime", strings[3] + ":" + strings[4]);
			// The time row is shown only when exactly one trip is selected, and only then does
			// moving the picker update starttime.
			if (selects.size() == 1) {
				linearLayout.setVisibility(View.VISIBLE);
				time.setIs24HourView(true);
				time.setOnTimeChangedListener(new OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						mParams.put("starttime", hourOfDay + ":" + minute);
					}
				});
			}

			final EditText bzEdit = (EditText) customView.findViewById(R.id.tm_bz);

			Button save = (Button) customView.findViewById(R.id.tm_bt_save);
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The remark and the typed vehicle code are read at save time, so later edits
					// in the dialog also count.
					mParams.put("bz", bzEdit.getText().toString());
					mParams.put("ivehicleid", cut.getText().toString().trim() + "");
					// More than one selected trip sends the multi-trip request. Otherwise the
					// single-trip request is sent, which also carries starttime.
					if (selects.size() > 1) {
						if (mParams.containsKey("ivehicleid"))
							new ModifyTripTask().execute(MODEFY_MORE);
					} else {
						if (mParams.containsKey("ivehicleid") && mParams.containsKey("starttime"))
							new ModifyTripTask().execute(MODEFY_ONLY);
					}
				}
			});

			Button cancel = (Button) customView.findViewById(R.id.tm_bt_close);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					modifyDialog.dismiss();
				}
			});
			modifyDialog.show();
			break;
		case R.id.ft_bt_trade:
			View view = LayoutInflater.from(activity).inflate(R.layout.tm_exchange, null, false);
			final Dialog cutDialog = new Dialog(activity, R.style.CustomDialog);
			cutDialog.setContentView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			cutDialog.setCanceledOnTouchOutside(false);
			// One Calendar snapshot supplies both the default strings and the initial values of
			// the four pickers, so they agree until the user changes a picker.
			Calendar c = Calendar.getInstance();
			// mParams is shared with the modify dialog and earlier exchanges. It is cleared so only
			// vehicles picked in this dialog are sent. The times start as the pickers' defaults
			// (now), in the listeners' format, so an unchanged picker still gives its value.
			mParams.clear();
			// Calendar months are zero-based, hence the +1. The third month, stored as 2, is
			// written as 3.
			dates = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
			times = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
			datee = dates;
			timee = times;
			// DatePicker.init does not fire this listener. Only a user change replaces dates or datee.
			OnDateChangedListener dateListener = new OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					switch (view.getId()) {
					case R.id.te_dp_end:
						datee = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
						break;
					case R.id.te_dp_start:
						dates = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
						break;
					}
				}
			};
			OnTimeChangedListener onTimeChangedListener = new OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					switch (view.getId()) {
					case R.id.te_tp_start:
						times = hourOfDay + ":" + minute;
						break;
					case R.id.te_tp_end:
						timee = hourOfDay + ":" + minute;
						break;
					}
				}
			};
			// Both date pickers share one listener and both time pickers share another. Each
			// listener tells start from end by the picker's view id.
			DatePicker sDate = (DatePicker) view.findViewById(R.id.te_dp_start);
			sDate.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), dateListener);
			TimePicker sTime = (TimePicker) view.findViewById(R.id.te_tp_start);
			sTime.setIs24HourView(true);
			sTime.setOnTimeChangedListener(onTimeChangedListener);
			DatePicker eDate = (DatePicker) view.findViewById(R.id.te_dp_end);
			eDate.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), dateListener);
			TimePicker eTime = (TimePicker) view.findViewById(R.id.te_tp_end);
			eTime.setIs24HourView(true);
			eTime.setOnTimeChangedListener(onTimeChangedListener);
			// Both vehicle fields share filterAdapter1. Their item handlers look up the chosen
			// CarNode through it and store its id, not its code, under first_vehid or
			// second_vehid.
			final ImageView clear_secondveh = (ImageView) view.findViewById(R.id.clear_secondveh);
			final ImageView clear_firstveh = (ImageView) view.findViewById(R.id.clear_firstveh);
			final VehicleFilterAdapter filterAdapter1 = new VehicleFilterAdapter(activity, R.layout.item,app.getTreeMap());
			final AutoCompleteTextView first = (AutoCompleteTextView) view.findViewById(R.id.te_old);
			first.setAdapter(filterAdapter1);
			// Only picking a suggestion stores first_vehid. Typed text without a pick leaves
			// mParams unchanged.
			first.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	CarNode tag = filterAdapter1.getItem(position);
	            	first.setText(tag.getVehicle_code());
	                mParams.put("first_vehid", tag.getId()+"");
	            }
	        });
			// Clearing the field empties only the text. An id already stored in mParams stays
			// there.
			clear_firstveh.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 first.setText("");
					 clear_firstveh.setVisibility(View.GONE);
				 }
		       });
			first.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					if(first.getText().toString().length()>0){
						clear_firstveh.setVisibility(View.VISIBLE);
					}else{
						clear_firstveh.setVisibility(View.GONE);
					}
				}
			}); 
			final AutoCompleteTextView second = (AutoCompleteTextView) view.findViewById(R.id.te_new);
			// The second field mirrors the first: a picked suggestion sets its code as text and
			// stores second_vehid.
			second.setAdapter(filterAdapter1);
			second.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	CarNode tag = filterAdapter1.getItem(position);
	            	second.setText(tag.getVehicle_code());
	                mParams.put("second_vehid",tag.getId()+"");
	            }
	        });
			clear_secondveh.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 second.setText("");
					 clear_secondveh.setVisibility(View.GONE);
				 }
		       });
			second.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					if(second.getText().toString().length()>0){
						clear_secondveh.setVisibility(View.VISIBLE);
					}else{
						clear_secondveh.setVisibility(View.GONE);
					}
				}
			});
			Button save1 = (Button) view.findViewById(R.id.te_bt_save);
			save1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dtbegin and dtend are put only when all four values are non-null. Otherwise
					// a message asks for the times and nothing is sent.
					if (dates != null && times != null && datee != null && timee != null) {
						mParams.put("dtbegin", dates + " " + times);
						mParams.put("dtend", datee + " " + timee);
					} else {
						app.popToast(app, "请设置好时间！");
						return;
					}
					// The exchange request is sent when both vehicle ids are present in mParams.
					if (mParams.containsKey("first_vehid") && mParams.containsKey("second_vehid")) {
						new ModifyTripTask().execute(MODEFY_EX);
					}
				}
			});
			Button	cancel1 = (Button) view.findViewById(R.id.te_bt_close);
			cancel1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cutDialog.dismiss();
				}
			});
			cutDialog.show();
			break;

		case R.id.fti_tv_code:
			tv_vehcode.setClickable(false);
			// Compares vehicle codes as strings, so "10" sorts before "9". Sort then optional
			// reverse alternates ascending and descending with each click.
			Collections.sort(trips,new Comparator<Trip>() {
				@Override
				public int compare(Trip o1, Trip o2) {
					return o1.getVehicleCode().compareTo(o2.getVehicleCode());
				}
			});
			if (code_asc) {
				code_asc = false;
			} else {
				Collections.reverse(trips);
				code_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_vehcode.setClickable(true);
			break;
		case R.id.fti_tv_line:
			tv_line.setClickable(false);
			// Sorts by line name, comparing strings.
			Collections.sort(trips,new Comparator<Trip>() {
				@Override
				public int compare(Trip o1, Trip o2) {
					return o1.getLinename().compareTo(o2.getLinename());
				}
			});
			if (line_asc) {
				line_asc = false;
			} else {
				Collections.reverse(trips);
				line_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_line.setClickable(true);
			break;
		case R.id.fti_tv_driver:
			tv_driver.setClickable(false);
			Collections.sort(trips,new Comparator<Trip>() {
				@Override
				public int compare(Trip o1, Trip o2) {
					return o1.getDriverName().compareTo(o2.getDriverName());
				}
			});
			if (driver_asc) {
				driver_asc = false;
			} else {
				Collections.reverse(trips);
				driver_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_driver.setClickable(true);
			break;
		case R.id.fti_tv_direction:
			tv_direction.setClickable(false);
			Collections.sort(trips,new Comparator<Trip>() {
				@Override
				public int compare(Trip o1, Trip o2) {
					// The direction column is ordered by end-station name (geteName).
					return o1.geteName().compareTo(o2.geteName());
				}
			});
			if (direction_asc) {
				direction_asc = false;
			} else {
				Collections.reverse(trips);
				direction_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_direction.setClickable(true);
			break;
		case R.id.fti_tv_stipulate:
			tv_stipulate.setClickable(false);
			Collections.sort(trips,new Comparator<Trip>() {
				@Override
				public int compare(Trip o1, Trip o2) {
					// Sorts by the value the detail dialog labels as scheduled departure, compared
					// as text, so times only order correctly when their strings share one
					// fixed-width layout.
					return o1.getaTimeSD().compareTo(o2.getaTimeSD());
				}
			});
			if (stipulate_asc) {
				stipulate_asc = false;
			} else {
				Collections.reverse(trips);
				stipulate_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_stipulate.setClickable(true);
			break;
		case R.id.fti_tv_reality:
			tv_reality.setClickable(false);
			Collections.sort(trips,new Comparator<Trip>() {
				@Override
				public int compare(Trip o1, Trip o2) {
					// Sorts by the value the detail dialog labels as actual departure, compared as
					// text in the same way.
					return o1.getaTimeST().compareTo(o2.getaTimeST());
				}
			});
			if (reality_asc) {
				reality_asc = false;
			} else {
				Collections.reverse(trips);
				reality_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_reality.setClickable(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with this request code carries the chosen CarNode list under C.DATAS. Any other
		// result is ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == C.REQUEST_CODE_TRIP_MANAGER) {
			List<CarNode> rtCarNodes = data.getParcelableArrayListExtra(C.DATAS);
			// Node ids are joined with commas, so ids 5 and 9 give "5,9". An empty list gives an
			// empty vehicleIdList.
			String ids = "";
			for (CarNode tag : rtCarNodes) {
				if ("".equals(ids)) {
					ids += tag.getId();
				} else {
					ids += "," + tag.getId();
				}
			}

			// The query window runs from midnight today to now, as in the non-manager load, but
			// covers the selected vehicles.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String date = sdf.format(new Date());
			String[] ymd = date.split(" ");
			parameters.put("begindate", ymd[0] + " 00:00:00");
			parameters.put("enddate", date);
			parameters.put("lineId", "");
			parameters.put("stationtype", "0");
			parameters.put("driverId", "0");
			parameters.put("vehicleIdList", ids);
			new RequestTripTask().execute();
		}
	}

	/**
	 * Each run reads parameters when the request is built. On success the response replaces the
	 * contents of trips.
	 */
	public class RequestTripTask extends AsyncTask<Integer, Integer, String> {
		private byte[] result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The manager buttons stay disabled while loading and are re-enabled only after a
			// reply whose result equals C.SUCCESS. A failure or a reply without data leaves them
			// disabled until a later successful load.
			modify.setClickable(false);
			trade.setClickable(false);
			startLoadingAnimation();
		}

		@Override
		protected String doInBackground(Integer... params) {

			// The message is taken on the worker thread but only sent if the request throws, in
			// which case the task returns FAIL_MSG.
			Message msg = app.msgHandler.obtainMessage();

			try {
				// The raw reply bytes are kept in result for onPostExecute, which runs after this
				// method returns.
				result = HttpRequestUtils.httpRequest(HttpRequestUtils.tripManager(user, parameters),
						user.getHttp_address());
			} catch (Exception e) {
				L.i(C.LOG_FLAG,e.getMessage());
				e.printStackTrace();
				msg.obj = "请求班次出错...";
				app.msgHandler.sendMessage(msg);
				return C.FAIL_MSG;
			}

			return C.SUCCESS_MSG;
		}

		@Override
		protected void onPostExecute(String param) {
			super.onPostExecute(param);
			Message msg = app.msgHandler.obtainMessage();
			if (C.SUCCESS_MSG.equals(param)) {
				JSONObject jsonObj, content;
				try {
					// The reply is BZip2-compressed JSON. Its content object holds the result code
					// and the trip data parsed by BeanUtil.tripsParse.
					byte[] object = BZip2Utils.decompress(result);
					jsonObj = new JSONObject(new String(object));
					content = jsonObj.getJSONObject(C.CONTENT);
					if (content.getInt(C.RESULT) == C.SUCCESS) {
						// Clearing and refilling keeps the adapter's list instance, so
						// notifyDataSetChanged shows the new rows.
						trips.clear();
						trips.addAll(BeanUtil.tripsParse(content));
						dataAdapter.notifyDataSetChanged();
						modify.setClickable(true);
						trade.setClickable(true);
					} else {
						msg.obj = "本次请求无数据...";
						app.msgHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					L.i(C.LOG_FLAG,e.getMessage());
					msg.obj = "班次管理请求失败...";
					app.msgHandler.sendMessage(msg);
				}

			} else {
				msg.obj = "班次管理请求失败...";
				app.msgHandler.sendMessage(msg);
			}
			// Runs on every path, including failures, so the spinner started in onPreExecute
			// always stops.
			cancelLoadingAnimation();
		}
	}

	/**
	 * Sends the modify or exchange request chosen by the integer passed to execute, reading
	 * mParams at that time, and posts the outcome to the app's message handler. It does not reload
	 * the trip list.
	 */
	public class ModifyTripTask extends AsyncTask<Integer, Integer, String> {
		private byte[] result;

		@Override
		protected String doInBackground(Integer... params) {
			try {
				// A kind that matches none of the three constants sends nothing and leaves result
				// null. onPostExecute would then fail to decompress it and report the failure
				// message.
				if (params[0] == MODEFY_MORE) {
					result = HttpRequestUtils.httpRequest(HttpRequestUtils.modifyDispatchs(user, mParams),
							user.getHttp_address());
				} else if (params[0] == MODEFY_ONLY) {
					result = HttpRequestUtils.httpRequest(HttpRequestUtils.modifyDispatch(user, mParams),
							user.getHttp_address());
				} else if (params[0] == MODEFY_EX) {
					result = HttpRequestUtils.httpRequest(HttpRequestUtils.changeDispatch(user, mParams),
							user.getHttp_address());
				}
			} catch (Exception e) {
				// A thrown request returns FAIL_MSG. onPostExecute reports it as a failure.
				return C.FAIL_MSG;
			}
			return C.SUCCESS_MSG;

		}

		@Override
		protected void onPostExecute(String param) {
			super.onPostExecute(param);
			Message msg = app.msgHandler.obtainMessage();
			if (C.SUCCESS_MSG.equals(param)) {
				JSONObject jsonObj, content;
				try {
					byte[] object = BZip2Utils.decompress(result);
					jsonObj = new JSONObject(new String(object));
					content = jsonObj.getJSONObject("content");
					// On success the message includes the server's updatecount, so two trips
					// changed gives a message ending "2个班次".
					if (content.getInt("result") == C.SUCCESS) {
						msg.obj = "修改成功：" + content.getInt("updatecount") + "个班次";
					} else {
						msg.obj = "修改失败...";
					}
				} catch (Exception e) {
					msg.obj = "修改失败...";
				}
				app.msgHandler.sendMessage(msg);
			} else {
				msg.obj = "修改失败...";
				app.msgHandler.sendMessage(msg);
			}
		}
	}

	// Forwards touches to the header's horizontal scroll view so it scrolls along with the list
	class ListViewAndHeadViewTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The header's HorizontalScrollView gets the same event. Returning false lets the
			// touched view handle the event as well.
			HorizontalScrollView headSrcrollView = (HorizontalScrollView) item.findViewById(R.id.horizontalScrollView1);
			headSrcrollView.onTouchEvent(event);
			return false;
		}
	}

}
