/*
 * Shows a trip report for a chosen time range and lets the user sort and inspect its rows. Tapping
 * the query button fills the shared parameters map and starts RequestTripRecordTask. That task
 * fetches a BZip2-compressed JSON reply, parses it into tripRecords and refreshes the adapter
 * bound to the same list. Tapping a column header sorts that list in place and flips a per-column
 * flag, and a long press opens a details dialog for one row. Touches on the list, the header and
 * the scroll container are all forwarded to the header's HorizontalScrollView.
 */
package com.cymeto.gps_dispatch.activity.fragment.statementactivity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.TripActivity;
import com.cymeto.gps_dispatch.adapter.TripRecordAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.TripRecord;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.viewwidget.DateTimePickDialogUtil;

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
 * Acts as the single click handler for the two time fields, the query button and the seven
 * sortable header columns, and dispatches on the view id in onClick.
 */
public class TripRecordFragment extends Fragment implements View.OnClickListener{
	private TripActivity activity;
	private App application;
	private User user;
	/**
	 * Created once in onCreate and never replaced; the adapter holds this same instance, so
	 * queries and sorts change its contents in place and then call notifyDataSetChanged.
	 */
	private List<TripRecord> tripRecords;
	private TripRecordAdapter dataAdapter;
	private ListView listView;
	private CheckBox isStart;
	private ImageButton query;
	private TextView start,end;
	/**
	 * Cleared and refilled on each query click, then read by RequestTripRecordTask.doInBackground
	 * on a background thread.
	 */
	private Map<String,String> parameters;
	private ImageView loading;
	private Animation animation;
	private LinearLayout headView;
	/**
	 * Comma-joined vehicle node ids. It stays null until onActivityResult delivers a selection or
	 * a non-manager runs a query, which sets it to the user's own id.
	 */
	private String ids;
	private LinearLayout linearLayout;
	private LinearLayout item;
	private TextView tv_code,tv_sstation,tv_estation,tv_stime,tv_etime,tv_late,tv_speed;

	/**
	 * One flag per column, each toggled only by its own column, so sorting one column leaves the
	 * others' next direction unchanged. True means the next click on that column leaves the list
	 * ascending.
	 */
	boolean code_asc=true,sstation_asc=true,estation_asc=true,stime_asc=true,etime_asc=true,late_asc=true,speed_asc=true;

	public static TripRecordFragment newInstance(){
		TripRecordFragment fragment = new TripRecordFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a TripActivity, or this cast throws.
		activity = (TripActivity) getActivity();
		application = App.get();
		// The user is read once here; the query branch checks isManager on a fresh getUser_2()
		// call but takes the id from this stored copy.
		user = application.getUser_2();
		tripRecords = new ArrayList<TripRecord>();
		parameters = new HashMap<String, String>();
	}
	 @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container,
	           Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.fragment_trip_record, container,  false);
		 isStart = (CheckBox) view.findViewById(R.id.ftr_cb_start);
		 query = (ImageButton) view.findViewById(R.id.ftr_ib_query);
		 query.setOnClickListener(this);
		 loading = (ImageView) view.findViewById(R.id.ftr_anim_loading);
		 SimpleDateFormat formater = new SimpleDateFormat(
					C.TIME_FORMAT);
			// The default start is the current moment minus one day, formatted with C.TIME_FORMAT.
			Calendar instance = Calendar.getInstance();
			instance.add(Calendar.DATE, -1);
		start = (TextView) view.findViewById(R.id.ftr_tv_start);
		start.setText(formater.format(instance.getTime()));
		start.setOnClickListener(this);
		end = (TextView) view.findViewById(R.id.ftr_tv_end);
		// The default end is today's date with the time fixed at 23:59:59.
		end.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date())+" 23:59:59");
		end.setOnClickListener(this);
		headView =(LinearLayout) view.findViewById(R.id.ftr_head);
		linearLayout = (LinearLayout) view.findViewById(R.id.scroollContainter);
		// This looks up the same ftr_head view as headView; it is also handed to the adapter and
		// used by the touch listener to find the header's scroll view.
		item = (LinearLayout) view.findViewById(R.id.ftr_head);
		item.setFocusable(true);
		item.setClickable(true);
		item.setOnTouchListener(new ListViewAndHeadViewTouchListener());
		linearLayout.setOnTouchListener(new ListViewAndHeadViewTouchListener());

		tv_code = (TextView) view.findViewById(R.id.ftri_tv_code);
		tv_code.setOnClickListener(this);
		tv_sstation = (TextView) view.findViewById(R.id.ftri_tv_sstation);
		tv_sstation.setOnClickListener(this);
		tv_estation = (TextView) view.findViewById(R.id.ftri_tv_estation);
		tv_estation.setOnClickListener(this);
		tv_stime = (TextView) view.findViewById(R.id.ftri_tv_stime);
		tv_stime.setOnClickListener(this);
		tv_etime = (TextView) view.findViewById(R.id.ftri_tv_etime);
		tv_etime.setOnClickListener(this);
		tv_late = (TextView) view.findViewById(R.id.ftri_tv_late);
		tv_late.setOnClickListener(this);
		tv_speed = (TextView) view.findViewById(R.id.ftri_tv_speed);
		tv_speed.setOnClickListener(this);
		// The adapter gets the live tripRecords list, so it needs no new data on refresh, only
		// notifyDataSetChanged.
		dataAdapter = new TripRecordAdapter(activity, tripRecords,item);
		listView = (ListView) view.findViewById(R.id.ftr_lv_banci);
		listView.setAdapter(dataAdapter);
		listView.setDivider(null);
		listView.setOnTouchListener(new ListViewAndHeadViewTouchListener());
		L.i("", String.valueOf(tripRecords.toArray()));
		// long press shows the details of a trip
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
						   int position, long id) {
				// The row position is used directly as an index into tripRecords, the list the
				// adapter displays.
				TripRecord tripRecord = tripRecords.get(position);
				popTripDetailsDialog(tripRecord);
				return true;
			}
		});
		 return view;
	   }
	/**
	 * Builds a new dialog on every long press from the triprecord_info layout and fills each label
	 * from one record. Each field goes through %s, so a null field shows as "null". A touch
	 * outside the dialog closes it.
	 */
	private void popTripDetailsDialog(TripRecord tripRecord) {
		View view2 = LayoutInflater.from(activity).inflate(R.layout.triprecord_info, null, false);
		Dialog infoDialog = new Dialog(activity,
				R.style.CustomDialog);
		infoDialog.setContentView(view2, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		infoDialog.setCanceledOnTouchOutside(true);
		TextView vehcode = (TextView) view2.findViewById(R.id.tr_tv_vehcode);
		vehcode.setText(String.format("车牌号：%s",tripRecord.getVehcode()));
		TextView linename = (TextView) view2.findViewById(R.id.tr_tv_linename);
		linename.setText(String.format("线路名：%s",tripRecord.getLinename()));
		TextView vehlen = (TextView) view2.findViewById(R.id.tr_tv_vehlen);
		vehlen.setText(String.format("车长：%s",tripRecord.getVehlen()));
		TextView ownername = (TextView) view2.findViewById(R.id.tr_tv_ownername);
		ownername.setText(String.format("归属:%s",tripRecord.getOwnername()));
		TextView fromsname = (TextView) view2.findViewById(R.id.tr_tv_fromsname);
		fromsname.setText(String.format("起点：%s",tripRecord.getFromsname()));
		TextView tosname = (TextView) view2.findViewById(R.id.tr_tv_tosname);
		tosname.setText(String.format("终点：%s",tripRecord.getTosname()));
		TextView latetime = (TextView) view2.findViewById(R.id.tr_tv_latetime);
		latetime.setText(String.format("迟到：%s",tripRecord.getLatetime()));
		TextView avgspeed = (TextView) view2.findViewById(R.id.tr_tv_avgspeed);
		avgspeed.setText(String.format("均速：%s",tripRecord.getAvgspeed()));
		TextView rulestarttime = (TextView) view2.findViewById(R.id.tr_tv_rulestarttime);
		rulestarttime.setText(String.format("规定发车：%s",tripRecord.getRulestartime()));
		TextView ruleendtime = (TextView) view2.findViewById(R.id.tr_tv_ruleendtime);
		ruleendtime.setText(String.format("规定到达：%s",tripRecord.getRuleendtime()));
		TextView starttime = (TextView) view2.findViewById(R.id.tr_tv_starttime);
		starttime.setText(String.format("实际发车：%s",tripRecord.getStartime()));
		TextView endtime = (TextView) view2.findViewById(R.id.tr_tv_endtime);
		endtime.setText(String.format("实际到达：%s",tripRecord.getEndtime()));
		TextView llmileage = (TextView) view2.findViewById(R.id.tr_tv_llmileage);
		llmileage.setText(String.format("理论里程：%s公里",tripRecord.getLlmileage()));
		TextView sjmileage = (TextView) view2.findViewById(R.id.tr_tv_sjmileage);
		sjmileage.setText(String.format("实际里程：%s公里",tripRecord.getSjmileage()));
		TextView punishment = (TextView) view2.findViewById(R.id.tr_tv_punishment);
		punishment.setText(String.format("罚款：%s",tripRecord.getPunishment()));
		TextView bz = (TextView) view2.findViewById(R.id.tr_tv_bz);
		bz.setText(String.format("备注：%s",tripRecord.getBz()));
		TextView ishaveimage = (TextView) view2.findViewById(R.id.tr_tv_ishaveimage);
		ishaveimage.setText(tripRecord.isHaveImage()?"取证图片：有":"取证图片：无");
		infoDialog.show();
	}

	/**
	 * The animation is reloaded and stored on every call. cancelLoadingAnimation uses this stored
	 * instance, so it must follow at least one call here.
	 */
	private void startLoadingAnimation() {
		animation = AnimationUtils.loadAnimation(
                activity, R.anim.rotate);
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(animation);
	}

    private void cancelLoadingAnimation() {
		animation.cancel();
		loading.setVisibility(View.GONE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == activity.RESULT_OK
				&& requestCode == C.REQUEST_CODE_TRIP_RECORD) {

			List<CarNode> rtCarNodes = data
					.getParcelableArrayListExtra(C.DATAS);
			// Resetting to "" is what lets the first id go in without a leading comma. For
			// example, nodes with ids 5, 8 and 12 give "5,8,12". An empty list leaves ids as "",
			// which is not null and passes the query check.
			ids = "";
			for (CarNode tag : rtCarNodes) {
				if ("".equals(ids)) {
					ids = ids + tag.getId();
				} else {
					ids = ids + "," + tag.getId();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ftr_tv_start:
			// Each tap creates a fresh picker, which writes the chosen value back into the tapped
			// TextView.
			DateTimePickDialogUtil dateTimePicKDialog1 = new DateTimePickDialogUtil(activity,true);
			dateTimePicKDialog1.dateTimePicKDialog(start);
			break;
		case R.id.ftr_tv_end:
			DateTimePickDialogUtil dateTimePicKDialog2 = new DateTimePickDialogUtil(activity,true);
			dateTimePicKDialog2.dateTimePicKDialog(end);
			break;
		case R.id.ftr_ib_query:
			// Clearing first means no key from an earlier query carries over.
			parameters.clear();
			// Non-managers always query their own id with parmtype "3". Managers send parmtype "1"
			// with the ids from the selection screen, which stay null until a selection returns.
			if (!application.getUser_2().isManager()) {
				parameters.put("parmtype", "3");
				ids = user.getUser_id()+"";
			} else {
				parameters.put("parmtype", "1");
			}
			// When a condition is missing, a prompt is posted to the app's message handler and no
			// request starts.
			if (start.getText() == null || end.getText() == null
					|| ids == null) {
				Message msg = application.msgHandler.obtainMessage();
				msg.obj = "请选择完整查询条件!";
				application.msgHandler.sendMessage(msg);
				break;
			}
			String timestart = start.getText().toString().trim();
			// A value with no seconds gets ":00" appended. For example, a time part of 08:30
			// splits into two pieces, fewer than three, and becomes 08:30:00. The start text is
			// trimmed before this check but the end text is not.
			if(timestart.split(":").length < 3)
			{
				timestart=timestart+":00";
			}
			String timeEnd = end.getText().toString();
			if(timeEnd.split(":").length < 3)
			{
				timeEnd=timeEnd+":00";
			}
			parameters.put("begindate",timestart);
			parameters.put("enddate",timeEnd);
			parameters.put("parmvalues", ids);
			parameters.put("m_linelist", "");
			// The checkbox state is sent as the literal string "true" or "false".
			parameters.put("isStart", this.isStart.isChecked()?"true":"false");
			// The request runs asynchronously; the list only changes later, in onPostExecute.
			new RequestTripRecordTask().execute();
			break;
		case R.id.ftri_tv_code:
			// The sort, refresh and animation cancel all run synchronously in this same call on
			// the UI thread, so the spinner is started and stopped within one click.
			startLoadingAnimation();
			tv_code.setClickable(false);
				// Each click on a column sorts by that field; every second click on the same column
				// then reverses it, giving descending order whatever the list's order was before.
				Collections.sort(tripRecords, new Comparator<TripRecord>() {
					@Override
					public int compare(TripRecord o1, TripRecord o2) {
						return o1.getVehcode().compareTo(o2.getVehcode());
					}
				});
				if(code_asc){
					code_asc=false;
				}else {
					Collections.reverse(tripRecords);
					code_asc=true;
				}
			dataAdapter.notifyDataSetChanged();
			tv_code.setClickable(true);
			cancelLoadingAnimation();
			break;
		case R.id.ftri_tv_sstation:
			startLoadingAnimation();
			tv_sstation.setClickable(false);
			Collections.sort(tripRecords, new Comparator<TripRecord>() {
				@Override
				public int compare(TripRecord o1, TripRecord o2) {
					return o1.getFromsname().compareTo(o2.getFromsname());
				}
			});
			if(sstation_asc){
				sstation_asc=false;
			}else {
				Collections.reverse(tripRecords);
				sstation_asc=true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_sstation.setClickable(true);
			cancelLoadingAnimation();
			break;
		case R.id.ftri_tv_estation:
			startLoadingAnimation();
			tv_estation.setClickable(false);
			Collections.sort(tripRecords, new Comparator<TripRecord>() {
				@Override
				public int compare(TripRecord o1, TripRecord o2) {
					return o1.getTosname().compareTo(o2.getTosname());
				}
			});
			if(estation_asc){
				estation_asc=false;
			}else {
				Collections.reverse(tripRecords);
				estation_asc=true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_estation.setClickable(true);
			cancelLoadingAnimation();
			break;
		case R.id.ftri_tv_stime:
			startLoadingAnimation();
			tv_stime.setClickable(false);
			Collections.sort(tripRecords, new Comparator<TripRecord>() {
				@Override
				public int compare(TripRecord o1, TripRecord o2) {
					return o1.getStartime().compareTo(o2.getStartime());
				}
			});
			if(stime_asc){
				stime_asc=false;
			}else {
				Collections.reverse(tripRecords);
				stime_asc=true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_stime.setClickable(true);
			cancelLoadingAnimation();
			break;
		case R.id.ftri_tv_etime:
			startLoadingAnimation();
			tv_etime.setClickable(false);
			Collections.sort(tripRecords, new Comparator<TripRecord>() {
				@Override
				public int compare(TripRecord o1, TripRecord o2) {
					return o1.getEndtime().compareTo(o2.getEndtime());
				}
			});
			if(etime_asc){
				etime_asc=false;
			}else {
				Collections.reverse(tripRecords);
				etime_asc=true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_etime.setClickable(true);
			cancelLoadingAnimation();
			break;
		case R.id.ftri_tv_late:
			startLoadingAnimation();
			tv_late.setClickable(false);
			Collections.sort(tripRecords, new Comparator<TripRecord>() {
				@Override
				public int compare(TripRecord o1, TripRecord o2) {
					return o1.getLatetime().compareTo(o2.getLatetime());
				}
			});
			if(late_asc){
				late_asc=false;
			}else {
				Collections.reverse(tripRecords);
				late_asc=true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_late.setClickable(true);
			cancelLoadingAnimation();
			break;
		case R.id.ftri_tv_speed:
			startLoadingAnimation();
			tv_speed.setClickable(false);
			Collections.sort(tripRecords, new Comparator<TripRecord>() {
				@Override
				public int compare(TripRecord o1, TripRecord o2) {
					// Speeds are compared as numbers. For example, "9.0" sorts before "10.5".
					return Float.compare(o1.getAvgspeed(), o2.getAvgspeed());
				}
			});
			if(speed_asc){
				speed_asc=false;
			}else {
				Collections.reverse(tripRecords);
				speed_asc=true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_speed.setClickable(true);
			cancelLoadingAnimation();
			break;
		}
	}
	/**
	 * Disables the query button and shows the spinner before the request. Performs the HTTP call
	 * off the UI thread and then decodes the reply and updates the list back on the UI thread.
	 */
	public class RequestTripRecordTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Raw reply bytes, written in doInBackground and read in onPostExecute only when the
		 * status string is C.SUCCESS_MSG.
		 */
		private byte[] result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This stays disabled until onPostExecute re-enables it, so another query click cannot
			// start an overlapping request.
			query.setClickable(false);
			startLoadingAnimation();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// This message is only sent on failure. onPostExecute then posts its own generic
			// failure text as well, so a failed request produces two messages.
			Message msg = application.msgHandler.obtainMessage();
			try {
				// The request body is built from the user and the current parameters map and sent
				// to the user's own HTTP address.
				result = HttpRequestUtils.httpRequest(
						HttpRequestUtils.tripReport(user, parameters),
						user.getHttp_address());
			} catch (Exception e) {
				L.i(C.LOG_FLAG, e.getMessage());
				msg.obj = "班次报表请求失败"+e.getMessage();
				application.msgHandler.sendMessage(msg);
				return C.FAIL_MSG;
			}
			return C.SUCCESS_MSG;
		}

		@Override
		protected void onPostExecute(String param) {
			super.onPostExecute(param);
			Message msg = application.msgHandler.obtainMessage();
			if (C.SUCCESS_MSG.equals(param)) {
				try {
					// The reply is BZip2-compressed JSON. The status sits at C.RESULT inside the
					// C.CONTENT object, and the records are parsed from that same object.
					byte[] object = BZip2Utils.decompress(result);
					JSONObject jsonObj = new JSONObject(new String(object));
					JSONObject context = jsonObj
							.getJSONObject(C.CONTENT);
					if (context.getInt(C.RESULT) == C.SUCCESS) {
						// The list is cleared before the new records are parsed, so a parse
						// exception leaves it empty. Clearing and refilling keeps the adapter's
						// list reference valid.
						tripRecords.clear();
						tripRecords.addAll(BeanUtil.tripRecordParse(context));
						L.i("", String.valueOf(tripRecords.toArray()));
						dataAdapter.notifyDataSetChanged();
					} else {
						// On a non-success status, the records from the previous query are kept on
						// screen.
						msg.obj = "此次查询无数据...";
						application.msgHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					L.i(C.LOG_FLAG, e.getMessage());
					msg.obj = "班次报表请求失败...";
					application.msgHandler.sendMessage(msg);
				}
			} else {
				msg.obj = "班次报表请求失败...";
				application.msgHandler.sendMessage(msg);
			}
			// Every path through this method reaches here, so the button is always re-enabled and
			// the spinner always stopped.
			query.setClickable(true);
			cancelLoadingAnimation();
		}
	}

	/**
	 * Forwards every touch on the list, the header and the scroll container to the header's
	 * HorizontalScrollView. It looks that view up again on each event and returns false, so the
	 * touched view still handles the event normally.
	 */
	class ListViewAndHeadViewTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			HorizontalScrollView headSrcrollView = (HorizontalScrollView) item.findViewById(R.id.horizontalScrollView1);
			headSrcrollView.onTouchEvent(event);
			return false;
		}
	}

}
