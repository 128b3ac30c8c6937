/*
 * Shows a mileage report for a chosen date range and set of vehicles, as a sortable list. A search
 * click fills the shared `parameters` map and starts `RequestMileageRecordTask`, which fetches a
 * BZip2-compressed JSON reply in the background, parses it into row maps in `mileges` and
 * refreshes the list adapter. Vehicle ids come either from the user's own id (non-managers) or
 * from a result returned to `onActivityResult`. Taps on the code, date and mileage headers re-sort
 * `mileges` in place, alternating between ascending and descending order.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

/**
 * 里程
 */
public class MileageFragment extends Fragment implements OnClickListener {

	/**
	 * Set in onCreate by casting the host, so this fragment can only be attached to a
	 * Statement1Activity.
	 */
	private Statement1Activity activity;

	private ImageView loading;
	private Animation animation;

	private App application;
	private User user;
	private TextView sDate;
	private TextView eDate;
	private CheckBox collect;
	public ImageButton search;
	private TextView tv_code;
	private TextView tv_date;
	private TextView tv_mileage;
	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * Report rows keyed by "veh_no_code", "d_date" and "i_odometer". The list is cleared and
	 * refilled, never replaced, so the adapter keeps reading the same instance.
	 */
	private List<Map<String, String>> mileges = new ArrayList<Map<String, String>>();
	/**
	 * Built on each search click and read twice by the task: once to send the request, and again
	 * in onPostExecute to choose the parse mode.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * Comma-separated vehicle ids. A search is refused while this is still null.
	 */
	private String strid = null;

	/**
	 * Each flag is true when the next tap on its header should give ascending order.
	 */
	boolean code_asc = true;
	boolean date_asc = true;
	boolean odometer_asc = true;

	public static MileageFragment newInstance() {
		MileageFragment fragment = new MileageFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (Statement1Activity) getActivity();

		application = App.get();
		user = application.getUser_2();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.fragment_mileage, container, false);

		listView = (ListView) view.findViewById(R.id.fm_lv_list);

		loading = (ImageView) view.findViewById(R.id.fml_anim_loading);

		// 获得当前日期

		SimpleDateFormat formater = new SimpleDateFormat(C.TIME_FORMAT);
		// The start date defaults to yesterday and the end date to today.
		Calendar instance = Calendar.getInstance();
		instance.add(Calendar.DATE, -1);
		sDate = (TextView) view.findViewById(R.id.fm_tv_start);
		// Keeps only the text before the first space, so just the date part of the formatted time
		// is shown.
		sDate.setText(formater.format(instance.getTime()).split(" ")[0]);
		sDate.setOnClickListener(this);

		eDate = (TextView) view.findViewById(R.id.fm_tv_end);
		eDate.setText(formater.format(new Date()).split(" ")[0]);
		eDate.setOnClickListener(this);

		collect = (CheckBox) view.findViewById(R.id.fm_cb_collect);
		search = (ImageButton) view.findViewById(R.id.fm_bt_search);
		search.setOnClickListener(this);

		tv_code = (TextView) view.findViewById(R.id.fml_tv_code);
		tv_code.setOnClickListener(this);
		tv_date = (TextView) view.findViewById(R.id.fml_tv_date);
		tv_date.setOnClickListener(this);
		tv_mileage = (TextView) view.findViewById(R.id.fml_tv_mileage);
		tv_mileage.setOnClickListener(this);

		// Rows are read straight from `mileges` by position. getItem and getItemId are not used
		// for row content.
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mileges.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				// A recycled row reuses the view references stored in its tag instead of looking
				// them up again.
				if (convertView == null) {

					viewHolder = new ViewHolder();

					convertView = LayoutInflater.from(activity).inflate(
							R.layout.fragment_mileage_item, null);

					viewHolder.tv_index = (TextView) convertView
							.findViewById(R.id.fml_tv_index);
					viewHolder.tv_code = (TextView) convertView
							.findViewById(R.id.fml_tv_code);
					viewHolder.tv_date = (TextView) convertView
							.findViewById(R.id.fml_tv_date);
					viewHolder.tv_mileage = (TextView) convertView
							.findViewById(R.id.fml_tv_mileage);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.tv_code.setText(mileges.get(position).get(
						"veh_no_code"));
				viewHolder.tv_date.setText(mileges.get(position).get("d_date"));
				viewHolder.tv_mileage.setText(mileges.get(position).get(
						"i_odometer"));

				// The shown index is 1-based, so position 0 displays "1".
				viewHolder.tv_index.setText("" + (position + 1));

				// Even positions, which show as odd index numbers 1, 3 and so on, get the "odd"
				// color.
				if (position % 2 == 0) {
					convertView.setBackgroundResource(R.color.odd);
				} else {
					convertView.setBackgroundResource(R.color.even);
				}

				return convertView;
			}

		};
		listView.setAdapter(adapter);

		listView.setDivider(null);

		return view;
	}

	private void startLoadingAnimation() {
		animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(animation);
	}

	/**
	 * Needs an earlier startLoadingAnimation call, because `animation` is only assigned there.
	 */
	private void cancelLoadingAnimation() {
		animation.cancel();
		loading.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fm_bt_search:
			// Cleared first so that no key from the previous search carries over.
			parameters.clear();
			// Non-managers always query their own user id with type "3". Managers use type "2"
			// with whatever vehicles were last picked into `strid`.
			if(!application.getUser_2().isManager())
			{
				strid = application.getUser_2().getUser_id()+"";
				parameters.put("type", "3");
			}
			else{
				parameters.put("type", "2");
			}

			// For a manager who has never returned a vehicle selection, `strid` is null and the
			// else branch shows a prompt instead of searching.
			if (sDate.getText() != null && eDate.getText() != null
					&& strid != null) {

				// The two dates widen to whole days, from the first second of the start day to the
				// last second of the end day.
				parameters.put("time_start", sDate.getText().toString()
						+ " 00:00:00");
				parameters.put("time_end", eDate.getText().toString()
						+ " 23:59:59");
				parameters.put("vehs", strid);
				// "1" asks for summary rows. The same value later decides how the reply is parsed.
				parameters.put("issummary", collect.isChecked() ? "1" : "0");

				new RequestMileageRecordTask().execute();
			} else {
				Message msg = application.msgHandler.obtainMessage();
				msg.obj = "请选择完整的查询条件";
				application.msgHandler.sendMessage(msg);
			}
			break;
		case R.id.fm_tv_start:
			DateTimePickDialogUtil dateTimePicKDialog1 = new DateTimePickDialogUtil(
					activity, false);

			dateTimePicKDialog1.dateTimePicKDialog(sDate);
			break;
		case R.id.fm_tv_end:
			DateTimePickDialogUtil dateTimePicKDialog2 = new DateTimePickDialogUtil(
					activity, false);

			dateTimePicKDialog2.dateTimePicKDialog(eDate);
			break;
		case R.id.fml_tv_code:
			// The sort runs synchronously on the UI thread, so the animation starts and stops
			// within this one click.
			startLoadingAnimation();
			tv_code.setClickable(false);
			// The first tap sorts ascending and the next tap descending, then the pattern repeats.
			if (code_asc) {
				SortUtil.sort("ASC", mileges, "veh_no_code", adapter);
				code_asc = false;
			} else {
				SortUtil.sort("DESC", mileges, "veh_no_code", adapter);
				code_asc = true;
			}
			tv_code.setClickable(true);
			cancelLoadingAnimation();
			break;
		case R.id.fml_tv_date:
			startLoadingAnimation();
			tv_date.setClickable(false);
			if (date_asc) {
				SortUtil.sort("ASC", mileges, "d_date", adapter);
				date_asc = false;
			} else {
				SortUtil.sort("DESC", mileges, "d_date", adapter);
				date_asc = true;
			}
			tv_date.setClickable(true);
			cancelLoadingAnimation();
			break;
		case R.id.fml_tv_mileage:
			startLoadingAnimation();
			tv_mileage.setClickable(false);

			// Each click sorts by numeric odometer value, so "20" comes before "100", which a
			// string sort would reverse. Every second click then reverses the list, toggling between
			// ascending and descending order.
			Collections.sort(mileges,
					new Comparator<Map<String, String>>() {

						@Override
						public int compare(Map<String, String> o1,
								Map<String, String> o2) {
							return Float.valueOf(o1.get("i_odometer")) > Float
									.valueOf(o2.get("i_odometer")) ? 1
									: Float.valueOf(o1.get("i_odometer")) < Float
											.valueOf(o2.get("i_odometer")) ? -1
											: 0;
						}
					});
			// On an ascending turn the numeric sort is kept as is. On a descending turn it is
			// reversed.
			if (odometer_asc) {
				odometer_asc = false;
			} else {
				Collections.reverse(mileges);
				odometer_asc = true;
			}
			// Unlike the SortUtil branches, this sort happens here, so the list must be told to
			// redraw.
			adapter.notifyDataSetChanged();

			tv_mileage.setClickable(true);
			cancelLoadingAnimation();
			break;

		}
	}

	public class RequestMileageRecordTask extends
			AsyncTask<Integer, Integer, String> {
		/**
		 * Written on the background thread and read in onPostExecute only when doInBackground
		 * returned success.
		 */
		private byte[] result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			search.setClickable(false);
			startLoadingAnimation();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Obtained up front but sent only if the request throws.
			Message msg = application.msgHandler.obtainMessage();
			try {
				result = HttpRequestUtils.httpRequest(HttpRequestUtils
						.mileageRecord(user, parameters), user.getHttp_address());

			} catch (Exception e) {
				L.i(C.LOG_FLAG, e.getMessage());
				msg.obj = "里程报表请求失败...";
				application.msgHandler.sendMessage(msg);
				// The failure marker makes onPostExecute show its own generic failure message as
				// well.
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
					// The reply is decompressed, decoded as a JSON object, and its content
					// object's result code is then checked against C.SUCCESS.
					byte[] object = BZip2Utils.decompress(result);
					JSONObject jsonObj = new JSONObject(new String(object));
					JSONObject context = jsonObj
							.getJSONObject(C.CONTENT);
					if (context.getInt(C.RESULT) == C.SUCCESS) {

						// Rows are cleared only when the result code is a success, so a query that
						// finds no data or fails leaves the previous rows on screen.
						mileges.clear();
						// The parse mode follows the summary flag sent with the request, not the
						// checkbox state when the response arrives.
						if ("1".equals(parameters.get("issummary"))) {
							mileges.addAll(BeanUtil
									.mileageParse(context, true));
						} else {
							mileges.addAll(BeanUtil.mileageParse(context, false));
						}
						adapter.notifyDataSetChanged();

					} else {
						// For a non-success result the code is shown to the user, and the list is
						// left unchanged.
						msg.obj = "此次查询无数据，响应代码："
								+ context.getInt("result");
						application.msgHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					L.i(C.LOG_FLAG, e.getMessage());
					msg.obj = "里程报表请求失败...";
					application.msgHandler.sendMessage(msg);
				}

			} else {
				msg.obj = "里程报表请求失败...";
				application.msgHandler.sendMessage(msg);
			}

			// The search button is re-enabled and the spinner stopped on every path, success or
			// failure.
			search.setClickable(true);
			cancelLoadingAnimation();
		}
	}

	/**
	 * Caches a row's four text views so getView avoids repeated findViewById calls.
	 */
	class ViewHolder {
		TextView tv_index;
		TextView tv_code;
		TextView tv_date;
		TextView tv_mileage;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for the mileage vehicle picker is handled. Other results leave `strid`
		// as it was.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == C.REQUEST_CODE_MILEAGE) {
			List<CarNode> rtCarNodes = data
					.getParcelableArrayListExtra(C.DATAS);
			// Joins the picked ids with commas, for example ids 5 and 9 give "5,9". An empty pick
			// leaves "", which is not null, so a later search still runs.
			strid = "";
			for (CarNode tag : rtCarNodes) {
				if ("".equals(strid)) {
					strid += tag.getId();
				} else {
					strid += ("," + tag.getId());
				}
			}
		}
	}
}
