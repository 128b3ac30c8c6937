/*
 * Shows an alarm report. The user picks a time range, an alarm type from a spinner and, for
 * managers, a set of vehicles returned through onActivityResult; the search button then sends
 * these to the server in a background task. That task fetches a compressed JSON reply, unpacks it
 * on the UI thread, replaces the shared data list and refreshes the list adapter. Tapping a header
 * column sorts the same list in place, flipping between ascending and descending on each tap. The
 * adapter, click handlers and task all rely on the data list and parameter map that onCreate
 * creates.
 */
package com.cymeto.gps_dispatch.activity.fragment.statementactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.Statement1Activity;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.util.SortUtil;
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

public class AlarmFragment extends Fragment implements
		View.OnClickListener {
	
	private Statement1Activity activity;
	private View view;
	private App application;
	private User user;
	
	private LinearLayout headView;
	private ListView listView;
	private TextView tv_code;
	private TextView tv_date;
	private TextView tv_real;
	private TextView tv_alarmtype;
	
	private TextView begindate;
	private TextView enddate;
	private Spinner alarm;
	private ImageButton search;
	
	private ImageView loading;
	
	//根据code,date,real,alerttype
	private boolean code_asc = true;
	private boolean date_asc = true;
	private boolean speed_asc = true;
	private boolean alert_asc = true;
	
	private Animation animation;
	private LayoutAnimationController lac;
	
	private BaseAdapter adapter;
	/**
	 * Rows shown by the list, one map per alarm record keyed by Vecode, Postime, Movespeed and
	 * Alarmtype; the request task clears and refills it and header taps sort it in place.
	 */
	private List<Map<String, String>> data;
	
	private Map<String, String> dateMap1;
	private Map<String, String> dateMap2;
	
	private StringBuilder starttime;
	private StringBuilder endtime;
	
	/**
	 * Query fields for the alarm request; the map is reused across searches, and the search click
	 * overwrites each key before the task starts.
	 */
	private Map<String, String> parameters;
	/**
	 * Alarm code for the spinner's current position; null until the spinner reports a selection.
	 */
	private String listtype;
	
	/**
	 * Comma-joined vehicle ids from onActivityResult, or the user's own id for non-managers at
	 * search time.
	 */
	private String strid;

	public static AlarmFragment newInstance(){
		AlarmFragment fragment = new AlarmFragment();
		
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Loads a fresh rotate animation each time and stores it in animation, which
	 * cancelLoadingAnimation relies on a prior start having set.
	 */
	private void startLoadingAnimation(){
		animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
    	loading.setVisibility(View.VISIBLE);
    	loading.startAnimation(animation);
	}
	
	private void cancelLoadingAnimation(){
    	animation.cancel();
    	loading.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host is cast to Statement1Activity; the adapter, spinner and date dialogs use it as
		// their context.
		activity = (Statement1Activity) getActivity();
		application = App.get();		
		user = application.getUser_2();
		parameters = new HashMap<String, String>();
		data = new ArrayList<Map<String,String>>();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_alarm, container, false);
		
		// The default range starts one day back from now, formatted with C.TIME_FORMAT, and ends
		// at 23:59:59 today; opened at 10:00 on the 5th, it runs from 10:00 on the 4th to the end
		// of the 5th.
		String format = C.TIME_FORMAT;
		SimpleDateFormat formater = new SimpleDateFormat(format);
		Calendar instance = Calendar.getInstance();
		instance.add(Calendar.DATE, -1);
		
		begindate = (TextView) view.findViewById(R.id.fa_tv_begindate);
		begindate.setText(formater.format(instance.getTime()));
		begindate.setOnClickListener(this);
		
		enddate = (TextView) view.findViewById(R.id.fa_tv_enddate);
		enddate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 23:59:59");
		enddate.setOnClickListener(this);
		
		
		
		alarm = (Spinner) view.findViewById(R.id.fa_tv_alarm);
		loading = (ImageView) view.findViewById(R.id.fa_anim_loading);
		
		
		
		dateMap1 = new HashMap<String, String>();
		dateMap2 = new HashMap<String, String>();
		
		starttime = new StringBuilder();
		endtime = new StringBuilder();
		
		ArrayAdapter<String> sAdapter =new ArrayAdapter<String>(activity, R.layout.item, R.id.i_info, getResources().getStringArray(R.array.alarm_name));
		sAdapter.setDropDownViewResource(R.layout.item);
		alarm.setAdapter(sAdapter);
		alarm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// alarm_name and alarm_code are parallel arrays, so the name at position 2 selects
				// the code at index 2.
				listtype =getResources().getStringArray(R.array.alarm_code)[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		headView = (LinearLayout) view.findViewById(R.id.fa_ll_head);
		headView.setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.fa_lv_list);
		
		search = (ImageButton)view.findViewById(R.id.fal_bt_search);
		search.setOnClickListener(this);
		
		tv_code = (TextView) view.findViewById(R.id.fa_tv_code);
		tv_date = (TextView) view.findViewById(R.id.fa_tv_date);
		tv_real = (TextView) view.findViewById(R.id.fa_tv_real);
		tv_alarmtype = (TextView) view.findViewById(R.id.fa_tv_alarmtype);
		tv_code.setOnClickListener(this);
		tv_date.setOnClickListener(this);
		tv_real.setOnClickListener(this);
		tv_alarmtype.setOnClickListener(this);
		
		// Reads rows straight from data by position; recycled rows reuse the ViewHolder stored in
		// their tag, so the row's child views are looked up only when a new row is inflated.
		adapter=new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_alarm_item, null);
					viewHolder = new ViewHolder();
					viewHolder.tv_index = (TextView) convertView.findViewById(R.id.fa_tv_index);
					viewHolder.tv_code = (TextView) convertView.findViewById(R.id.fa_tv_code);
					viewHolder.tv_date = (TextView) convertView.findViewById(R.id.fa_tv_date);
					viewHolder.tv_real = (TextView) convertView.findViewById(R.id.fa_tv_real);
					viewHolder.tv_alarmtype = (TextView) convertView.findViewById(R.id.fa_tv_alarmtype);
					convertView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder) convertView.getTag();
				}
				viewHolder.tv_code.setText(data.get(position).get("Vecode"));
				viewHolder.tv_date.setText(data.get(position).get("Postime"));
				viewHolder.tv_real.setText(data.get(position).get("Movespeed"));
				viewHolder.tv_alarmtype.setText(data.get(position).get("Alarmtype"));
				// The index column is 1-based and follows the current sort order, not the order
				// the server sent.
				viewHolder.tv_index.setText(""+(position+1));
				
				// Row colour alternates by position: position 0 (the first row) uses odd, position
				// 1 uses even, and so on.
				if (position % 2 == 0) {
					convertView.setBackgroundResource(R.color.odd);
				} else {
					convertView.setBackgroundResource(R.color.even);
				}
				
				return convertView; 
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {				
				return  data.size();
			}
		};
		
		listView.setDivider(null);
		listView.setAdapter(adapter);

		// Zoom-in layout animation played on the list after a successful search; a delay of 1
		// staggers each child by one full animation duration.
		lac = new LayoutAnimationController(
				AnimationUtils.loadAnimation(activity, R.anim.zoom_in));
		lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
		lac.setDelay(1);
		
		return view;
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result for C.REQUEST_CODE_ALARM replaces strid; here data is the
		// result Intent, which shadows the row list field.
		if((resultCode==Activity.RESULT_OK)&&(requestCode==C.REQUEST_CODE_ALARM)) {
			List<CarNode> rtCarNodes = data.getParcelableArrayListExtra(C.DATAS);
			strid = "";
			
			for (CarNode tag : rtCarNodes) {
				// The first id goes in without a comma, so vehicles with ids 7, 9 and 12 give
				// "7,9,12".
				if ("".equals(strid)) {
					strid = strid + tag.getId();
				}else{
					strid = strid + "," + tag.getId();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fa_tv_code:
			// Each header tap shows the spinner, disables that header, sorts synchronously on the
			// UI thread, then re-enables it; SortUtil receives the adapter along with the list and
			// key.
			startLoadingAnimation();
			tv_code.setClickable(false);
			
			if (code_asc) {
				SortUtil.sort("ASC",data,"Vecode",adapter);
				code_asc = false;
			}else{
				SortUtil.sort("DESC",data,"Vecode",adapter);
				code_asc = true;
			}
			
			tv_code.setClickable(true);
			cancelLoadingAnimation();		
			break;
		case R.id.fa_tv_alarmtype:
			startLoadingAnimation();
			tv_alarmtype.setClickable(false);

			if (alert_asc) {
				SortUtil.sort("ASC",data,"Alarmtype",adapter);
				alert_asc = false;
			}else{
				SortUtil.sort("DESC",data,"Alarmtype",adapter);
				alert_asc = true;
			}
			
			tv_alarmtype.setClickable(true);
			cancelLoadingAnimation();		
			break;
		case R.id.fa_tv_date:
			startLoadingAnimation();
			tv_date.setClickable(false);
			
			if (date_asc) {
				SortUtil.sort("ASC",data,"Postime",adapter);
				date_asc = false;
			}else{
				SortUtil.sort("DESC",data,"Postime",adapter);
				date_asc = true;
			}
			tv_date.setClickable(true);
			cancelLoadingAnimation();		
			break;
		case R.id.fa_tv_real:
			startLoadingAnimation();
			tv_real.setClickable(false);
			
			// Speed is compared numerically through Float rather than as text, so "9.5" sorts
			// before "12"; this column refreshes the adapter itself after sorting.
			if (speed_asc) {
				Collections.sort(data, new Comparator<Map<String, String>>() {

					@Override
					public int compare(Map<String, String> o1,
							Map<String, String> o2) {
						return Float.valueOf(o1.get("Movespeed")) > Float.valueOf(o2.get("Movespeed"))?1:Float.valueOf(o1.get("Movespeed"))<Float.valueOf(o2.get("Movespeed"))?-1:0;
					}
				});
				speed_asc = false;
			}else{
				// Sorts by speed descending, whatever order the list has now.
				Collections.sort(data, new Comparator<Map<String, String>>() {

					@Override
					public int compare(Map<String, String> o1,
							Map<String, String> o2) {
						return Float.valueOf(o2.get("Movespeed")) > Float.valueOf(o1.get("Movespeed"))?1:Float.valueOf(o2.get("Movespeed"))<Float.valueOf(o1.get("Movespeed"))?-1:0;
					}
				});
				speed_asc = true;
			}
			adapter.notifyDataSetChanged();
			tv_real.setClickable(true);
			cancelLoadingAnimation();
			break;
		case R.id.fa_tv_begindate:
			// The picker writes the chosen time back into the begindate TextView, which the search
			// later reads as text.
			DateTimePickDialogUtil dateTimePicKDialog1=new DateTimePickDialogUtil(activity,true);
			dateTimePicKDialog1.dateTimePicKDialog(begindate);
			break;
		case R.id.fa_tv_enddate:
			DateTimePickDialogUtil dateTimePicKDialog2=new DateTimePickDialogUtil(activity,true);
			dateTimePicKDialog2.dateTimePicKDialog(enddate);
			break;	
		case R.id.fal_bt_search:
			String beginStr = begindate.getText().toString();
			String endStr = enddate.getText().toString();

			// Non-managers always search their own user id, overwriting any earlier selection;
			// managers must have picked vehicles first.
			if (!application.getUser_2().isManager()) {
				strid= application.getUser_2().getUser_id()+"";
			}
			// Every field has to be non-empty; otherwise a prompt goes to the app's message
			// handler and no request starts.
			if ((beginStr == null) || "".equals(beginStr) || (endStr == null)
					|| "".equals(endStr) || (strid == null) || "".equals(strid)
					|| (listtype == null) || "".equals(listtype)) {
				Message msg = application.msgHandler.obtainMessage();
				msg.obj = "请选择完整的查询条件!";
				application.msgHandler.sendMessage(msg);
				
			} else {
				parameters.put("begindate", beginStr);
				parameters.put("enddate", endStr);
				parameters.put("strid", strid);
				parameters.put("type", "0");
				parameters.put("listtype", listtype);

				// A new task is created each time because an AsyncTask instance can execute only
				// once.
				new RequestAlertRecordTask().execute();
			}	
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * onPreExecute locks the search button and shows the spinner, doInBackground only fetches raw
	 * bytes into result, and onPostExecute unpacks and applies them on the UI thread before
	 * unlocking.
	 */
	public class RequestAlertRecordTask extends AsyncTask<Integer, Integer, String>{

		private byte[] result;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			search.setClickable(false);
			startLoadingAnimation();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			
			Message msg = application.msgHandler.obtainMessage();
			try {
				// On any exception the error is logged, a failure message is posted and FAIL_MSG
				// is returned, so onPostExecute takes its failure branch and leaves result
				// unparsed.
				result = HttpRequestUtils.httpRequest(HttpRequestUtils.alarmRecord(user,parameters), user.getHttp_address());
			} catch (Exception e) {
				
				L.i(C.LOG_FLAG, e.getMessage());
				msg.obj = "报警报表请求失败...";
				application.msgHandler.sendMessage(msg);
				
				return C.FAIL_MSG;
			}
			
			return C.SUCCESS_MSG;
		}
		
		
		@Override
		protected void onPostExecute(String param) {
			super.onPostExecute(param);
			
			Message msg = application.msgHandler.obtainMessage();
			
			if(C.SUCCESS_MSG.equals(param)){
				try {
					// The reply is BZip2-compressed JSON; the payload sits under C.CONTENT, and
					// its C.RESULT code decides between showing rows and posting a no-data
					// message, while parse errors fall to the catch below.
					byte[] object = BZip2Utils.decompress(result);	
					JSONObject jsonObj = new JSONObject(new String(object));
					JSONObject content = jsonObj.getJSONObject(C.CONTENT);
					
					if (content.getInt(C.RESULT) == C.SUCCESS) {
						
						// clear and addAll keep the same list instance the adapter reads, so
						// notifyDataSetChanged picks up the new rows.
						data.clear();
						data.addAll(BeanUtil.alarmParse(content));
						adapter.notifyDataSetChanged();
						
						// The layout animation is restarted only once its previous run has
						// finished.
						if (lac.isDone()) {
							listView.setLayoutAnimation(lac);
							listView.startLayoutAnimation();
						}
						
					} else {
						
						msg.obj = "此次报警报表查询无数据...";
						application.msgHandler.sendMessage(msg);
					}
					
				} catch (Exception e) {

					L.i(C.LOG_FLAG, e.getMessage());
					msg.obj = "此次报警报表请求失败...";
					application.msgHandler.sendMessage(msg);			
				}
			}else{
				
				msg.obj = "此次报警报表请求失败...";
				application.msgHandler.sendMessage(msg);	
			}
			
			// Reached after every branch above, so the button is re-enabled whether the request
			// succeeded, returned no data or failed.
			search.setClickable(true);
			cancelLoadingAnimation();
		}
	}
	
	/**
	 * Caches one row's TextViews so recycled rows skip the lookups in getView.
	 */
	class ViewHolder{
		TextView tv_index;
		TextView tv_code;
		TextView tv_date;
		TextView tv_real;
		TextView tv_alarmtype;
	}
}
