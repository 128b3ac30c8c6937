/*
 * Shows a table of vehicle maintenance records for a chosen time range, lets the user pick that
 * range and sort by any column, and keeps the table header scrolling sideways with its rows. A
 * query click fills the shared parameters map from the start and end text and from the vehicle ids
 * returned to onActivityResult (or the user's own id), then starts RequestMaintainRecordTask. That
 * task fetches a BZip2-compressed JSON reply off the UI thread and refills the list the adapter
 * displays. Column header clicks sort that same list in place and toggle a per-column direction
 * flag. RequestCarNodeTask separately reloads the app-wide vehicle tree.
 */
package com.cymeto.gps_dispatch.activity.fragment.statementactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.LoadingDialog;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.TripActivity;
import com.cymeto.gps_dispatch.adapter.MaintainRecordAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.MaintainRecord;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.util.CarNodeUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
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

public class MaintainRecordFragment extends Fragment implements OnClickListener {

	private TripActivity activity;

	private App app;
	private User user;

	/**
	 * The adapter holds this same list instance, so the code only clears and refills it and never
	 * assigns a new list.
	 */
	private List<MaintainRecord> maintainRecords;
	private MaintainRecordAdapter dataAdapter;
	private ListView listView;
	/**
	 * Written in onClick and read by the background task; the query button stays unclickable while
	 * a request runs, so onClick cannot clear the map mid-request.
	 */
	private Map<String, String> parameters;

	private LinearLayout headView;

	private LoadingDialog loadingDialog;
	private LinearLayout linearLayout;
	private LinearLayout item;

	private ImageButton query;
	private TextView start;
	private TextView end;

	private ImageView loading;
	private Animation animation;

	private TextView tv_vehcode;
	private TextView tv_fee;
	private TextView tv_time;
	private TextView tv_status;
	private TextView tv_bz;
	private TextView tv_type;
	/**
	 * Per-column direction flags: true means the next click on that column leaves it ascending,
	 * false means the next click reverses it to descending.
	 */
	boolean code_asc = true;
	boolean type_asc = true;
	boolean fee_asc = true;
	boolean time_asc = true;
	boolean status_asc = true;
	boolean bz_asc = true;

	private RequestCarNodeTask mRequestCarNodeTask;

	/**
	 * Comma-separated vehicle ids. It stays null until a selection comes back in onActivityResult
	 * or a qualifying non-manager queries, and the query refuses to run while it is null.
	 */
	private String ids;

	public static MaintainRecordFragment newInstance() {
		MaintainRecordFragment fragment = new MaintainRecordFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails with ClassCastException if this fragment is hosted by any activity other
		// than TripActivity.
		activity = (TripActivity) getActivity();
		app = App.get();
		user = app.getUser_2();
		maintainRecords = new ArrayList<>();
		parameters = new HashMap<String, String>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_maintainrecord,
				container, false);

		//loading动画
		loading = (ImageView) view.findViewById(R.id.fmr_anim_loading);

		// 查询按钮
		query = (ImageButton) view.findViewById(R.id.fm_ib_query);
		query.setOnClickListener(this);

		// The default start is exactly one day before now, in C.TIME_FORMAT; the default end is
		// the last second of today.
		SimpleDateFormat formater = new SimpleDateFormat(
				C.TIME_FORMAT);
		Calendar instance = Calendar.getInstance();
		instance.add(Calendar.DAY_OF_MONTH, -1);

		// 初始化查询起始时间
		start = (TextView) view.findViewById(R.id.fm_tv_start);
		start.setText(formater.format(instance.getTime()));
		start.setOnClickListener(this);

		// 初始化查询结束时间
		end = (TextView) view.findViewById(R.id.fm_tv_end);
		end.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date())
				+ " 23:59:59");
		end.setOnClickListener(this);

		// 初始化列表的表头
		headView = (LinearLayout) view.findViewById(R.id.fm_head);

		// headView and item are both bound to the fm_head header; item is the one used for touch
		// syncing and given to the adapter.
		linearLayout = (LinearLayout) view.findViewById(R.id.scroollContainter);
		item = (LinearLayout) view.findViewById(R.id.fm_head);
		item.setFocusable(true);
		item.setClickable(true);
		item.setOnTouchListener(new ListViewAndHeadViewTouchListener());

		// Touches on the scroll container, the header and the list all go through the same
		// forwarding listener, so the header follows whichever of them the user drags.
		linearLayout.setOnTouchListener(new ListViewAndHeadViewTouchListener());

		tv_vehcode = (TextView) (view.findViewById(R.id.fm_tv_vehcode));
		tv_vehcode.setOnClickListener(this);

		tv_type = (TextView) (view.findViewById(R.id.fm_tv_type));
		tv_type.setOnClickListener(this);

		tv_fee = (TextView) (view.findViewById(R.id.fm_tv_fee));
		tv_fee.setOnClickListener(this);

		tv_time = (TextView) (view.findViewById(R.id.fm_tv_time));
		tv_time.setOnClickListener(this);

		tv_status = (TextView) (view.findViewById(R.id.fm_tv_status));
		tv_status.setOnClickListener(this);

		tv_bz = (TextView) (view.findViewById(R.id.fm_tv_bz));
		tv_bz.setOnClickListener(this);

		// The adapter receives the header layout along with the record list.
		dataAdapter = new MaintainRecordAdapter(activity, maintainRecords, item);
		listView = (ListView) view.findViewById(R.id.fm_lv_maintainrecord);
		listView.setAdapter(dataAdapter);

		listView.setDivider(null);
		listView.setOnTouchListener(new ListViewAndHeadViewTouchListener());

		L.i("", String.valueOf(maintainRecords.toArray()));
		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void startLoading(String msg) {
		// A dialog is built only when none exists, so a repeated call keeps the first message. It
		// is shown only while the activity is still active.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(activity,
					R.layout.view_tips_loading, msg);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			if (H.checkActivityActive(activity)) {
				loadingDialog.show();
			}
		}
	}

	private void stopLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Clearing the reference lets the next startLoading build and show a fresh dialog.
			loadingDialog = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for the maintenance-record request code that come back with RESULT_OK
		// replace the vehicle selection.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == C.REQUEST_CODE_MAINTAIN_RECORD) {
			List<CarNode> rtCarNodes = data
					.getParcelableArrayListExtra(C.DATAS);
			// Rebuilds the selection from scratch. For example, nodes with ids 7 and 12 give
			// "7,12", and an empty result gives "", which is non-null, so a later query still runs
			// with empty vehs.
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

	/**
	 * Forwards every touch to the header's HorizontalScrollView so the header scrolls with the
	 * rows. Returning false lets the touched view keep handling the event, so the list still
	 * scrolls and reacts to clicks.
	 */
	class ListViewAndHeadViewTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// 当在列表头 或 列表项中 touch时  同步滚动
			HorizontalScrollView headSrcrollView = (HorizontalScrollView) item
					.findViewById(R.id.horizontalScrollView1);
			headSrcrollView.onTouchEvent(event);
			return false;
		}

	};

	private void startLoadingAnimation() {
		animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(animation);
	}

	private void cancelLoadingAnimation() {
		// Depends on startLoadingAnimation having run first, because animation is null until then;
		// every call in this class comes after a start.
		animation.cancel();
		loading.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fm_ib_query:
			// Clears the visible rows before the request, so old results are gone even if the new
			// request fails.
			maintainRecords.clear();
			dataAdapter.notifyDataSetChanged();
			parameters.clear();

			// A non-manager whose user id, as decimal text, starts with "100" always queries their
			// own id, which overrides any selection from onActivityResult.
			if (!user.isManager()
					&& String.valueOf(user.getUser_id()).startsWith("100")) {

				ids = user.getUser_id() + "";
			}

			if (start.getText() != null && end.getText() != null && ids != null) {
				String timestart = start.getText().toString().trim();
				// Pads a value missing seconds: text with one colon, such as hour:minute, splits
				// into 2 pieces, so ":00" is appended. The default end already has three pieces
				// and stays unchanged.
				if (timestart.split(":").length < 3) {
					timestart = timestart + ":00";

				}
				String timeEnd = end.getText().toString();
				if (timeEnd.split(":").length < 3) {
					timeEnd = timeEnd + ":00";

				}

				parameters.put("time_start", timestart);
				parameters.put("time_end", timeEnd);
				parameters.put("vehs", ids);

				new RequestMaintainRecordTask().execute();
			} else {
				// Incomplete conditions are reported through the app's message handler instead of
				// starting a request.
				Message msg = app.msgHandler.obtainMessage();
				msg.obj = "请选择完整查询条件...";
				app.msgHandler.sendMessage(msg);
			}

			break;

		case R.id.fm_tv_bz:
			startLoadingAnimation();
			tv_bz.setClickable(false);
			// Each click sorts by the column; every second click on it then reverses the list, so
			// neither another column's sort nor a reload in between changes the result.
			Collections.sort(maintainRecords,
					new Comparator<MaintainRecord>() {

						@Override
						public int compare(MaintainRecord o1,
								MaintainRecord o2) {

							return o1.getBz().compareTo(o2.getBz());
						}
					});
			// Collections.sort is stable, so rows with equal values keep their previous relative
			// order before any reversal.
			if (bz_asc) {
				bz_asc = false;

			} else {
				Collections.reverse(maintainRecords);
				bz_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_bz.setClickable(true);
			cancelLoadingAnimation();
			break;

		case R.id.fm_tv_end:
			// The picker writes the chosen date-time into the end TextView it is given.
			DateTimePickDialogUtil dateTimePicKDialog2 = new DateTimePickDialogUtil(
					activity, true);
			dateTimePicKDialog2.dateTimePicKDialog(end);
			break;

		case R.id.fm_tv_fee:

			startLoadingAnimation();
			tv_fee.setClickable(false);
			// Same pattern as the bz column, with fee_asc tracking the direction.
			Collections.sort(maintainRecords,
					new Comparator<MaintainRecord>() {

						@Override
						public int compare(MaintainRecord o1,
								MaintainRecord o2) {

							return o1.getFee().compareTo(o2.getFee());
						}
					});
			if (fee_asc) {
				fee_asc = false;

			} else {
				Collections.reverse(maintainRecords);
				fee_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_fee.setClickable(true);
			cancelLoadingAnimation();
			break;

		case R.id.fm_tv_start:
			DateTimePickDialogUtil dateTimePicKDialog1 = new DateTimePickDialogUtil(
					activity, true);
			dateTimePicKDialog1.dateTimePicKDialog(start);
			break;
		case R.id.fm_tv_status:
			startLoadingAnimation();
			tv_status.setClickable(false);
			Collections.sort(maintainRecords,
					new Comparator<MaintainRecord>() {

						@Override
						public int compare(MaintainRecord o1,
								MaintainRecord o2) {

							return o1.getStatus().compareTo(o2.getStatus());
						}
					});
			if (status_asc) {
				status_asc = false;

			} else {
				Collections.reverse(maintainRecords);
				status_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_status.setClickable(true);
			cancelLoadingAnimation();
			break;

		case R.id.fm_tv_time:
			startLoadingAnimation();
			tv_time.setClickable(false);
			Collections.sort(maintainRecords,
					new Comparator<MaintainRecord>() {

						@Override
						public int compare(MaintainRecord o1,
								MaintainRecord o2) {

							// Orders by end time; the header labelled time sorts on getEndtime.
							return o1.getEndtime().compareTo(
									o2.getEndtime());
						}
					});
			if (time_asc) {
				time_asc = false;

			} else {
				Collections.reverse(maintainRecords);
				time_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_time.setClickable(true);
			cancelLoadingAnimation();
			break;

		case R.id.fm_tv_type:
			startLoadingAnimation();
			tv_type.setClickable(false);
			Collections.sort(maintainRecords,
					new Comparator<MaintainRecord>() {

						@Override
						public int compare(MaintainRecord o1,
								MaintainRecord o2) {

							return o1.getType().compareTo(o2.getType());
						}
					});
			if (type_asc) {
				type_asc = false;

			} else {
				Collections.reverse(maintainRecords);
				type_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_type.setClickable(true);
			cancelLoadingAnimation();
			break;

		case R.id.fm_tv_vehcode:
			startLoadingAnimation();
			tv_vehcode.setClickable(false);
			Collections.sort(maintainRecords,
					new Comparator<MaintainRecord>() {

						@Override
						public int compare(MaintainRecord o1,
								MaintainRecord o2) {

							return o1.getVehcode().compareTo(
									o2.getVehcode());
						}
					});
			if (code_asc) {
				code_asc = false;
			} else {
				Collections.reverse(maintainRecords);
				code_asc = true;
			}
			dataAdapter.notifyDataSetChanged();
			tv_vehcode.setClickable(true);
			cancelLoadingAnimation();
			break;
		default:
			break;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Runs one maintenance-record query. onPreExecute locks the query button, doInBackground
	 * stores the raw reply bytes in result, and onPostExecute decodes them and refills the list on
	 * the UI thread.
	 */
	public class RequestMaintainRecordTask extends
			AsyncTask<Integer, Integer, String> {
		private byte[] result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks a second query until onPostExecute re-enables the button.
			query.setClickable(false);
			startLoadingAnimation();
		}

		@Override
		protected String doInBackground(Integer... params) {

			// 初始化消息对象
			Message msg = app.msgHandler.obtainMessage();

			String outMsg;
			try {
				// Builds the request from the user and the shared parameters, then sends it to the
				// user's HTTP address.
				outMsg = HttpRequestUtils.MaintainReport(user, parameters);
				result = HttpRequestUtils.httpRequest(outMsg,
						user.getHttp_address());

			} catch (Exception e) {
				L.i(C.LOG_FLAG, e.getMessage());
				msg.obj = "维保记录请求出错...";
				app.msgHandler.sendMessage(msg);
				// The error message has already been posted here, so onPostExecute posts a second,
				// generic failure message for the same error.
				return C.FAIL_MSG;
			}
			return C.SUCCESS_MSG;
		}

		@Override
		protected void onPostExecute(String param) {
			super.onPostExecute(param);
			Message msg = app.msgHandler.obtainMessage();
			if (C.SUCCESS_MSG.equals(param)) {
				try {
					JSONObject content;

					// The reply is BZip2-compressed JSON whose CONTENT object carries a RESULT
					// code.
					byte[] object = BZip2Utils.decompress(result);

					JSONObject jsonObj = new JSONObject(new String(object));
					content = jsonObj.getJSONObject(C.CONTENT);
					if (content.getInt(C.RESULT) == C.SUCCESS) {
						// Records are replaced only when RESULT equals C.SUCCESS; any other code
						// leaves the list empty, because the query click already cleared it.
						maintainRecords.clear();

						maintainRecords.addAll(BeanUtil
								.maintainRecordParse(content));

						L.i("", String.valueOf(maintainRecords.toArray()));
						dataAdapter.notifyDataSetChanged();
					} else {
						msg.obj = "维保记录查询无数据:";
						app.msgHandler.sendMessage(msg);// 将消息发送到主线程的消息队列
					}

				} catch (Exception e) {
					L.i(C.LOG_FLAG, e.getMessage());
					msg.obj = "维保记录请求错误";
					app.msgHandler.sendMessage(msg);// 将消息发送到主线程的消息队列
				}

			} else {
				msg.obj = "维保记录请求失败";
				app.msgHandler.sendMessage(msg);// 将消息发送到主线程的消息队列
			}
			// Runs for every outcome, so the button and spinner are always restored.
			query.setClickable(true);
			cancelLoadingAnimation();

		}

	}

	/**
	 * Reloads the vehicle tree into App, then re-points the app's last selected car node at its
	 * entry in the new tree.
	 */
	private class RequestCarNodeTask extends AsyncTask<String, Integer, String> {
		private byte[] result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startLoading("正在请求车辆树...");
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				result = HttpRequestUtils.httpRequest(
						HttpRequestUtils.requestMsg(app.getUser_2(),
								C.REQUEST_TREE), app.getUser_2()
								.getHttp_address());
			} catch (Exception e) {
				return C.FAIL_MSG;
			}
			return C.SUCCESS_MSG;
		}

		@Override
		protected void onPostExecute(String param) {
			super.onPostExecute(param);
			stopLoading();
			// The login flag is cleared first and set to true only after a successful parse, so
			// any failure leaves it false.
			app.setHasLoginSucceed(false);
			if (C.SUCCESS_MSG.equals(param)) {
				try {
					byte[] object = BZip2Utils.decompress(result);

					JSONObject jsonObj = new JSONObject(new String(object));
					JSONObject context = jsonObj
							.getJSONObject(C.CONTENT);
					if (context.getInt(C.RESULT) == C.SUCCESS) {
						CarNodeUtil.treeParse(app, context);
						app.setHasLoginSucceed(true);
					}
				} catch (Exception e) {
					L.i(C.FAIL_MSG, e.getMessage());
				}
			}
			// Checks the tree App holds after parsing; when it is empty or null the user is told
			// loading failed.
			Map<Integer, CarNode> tree = app.getTreeMapAllParams();
			if (tree == null || tree.size() <= 0) {
				app.popNotify(app, "数据加载失败，请重试！", App.NOTIFY);
			} else {
				// 原车辆树数据发生改变时，将有可能会去刷新上一次选择的车辆信息
				if (app.getLastCarNode() != null) {
					// Looks the previous node up by id in the new tree; if that id is gone,
					// Map.get returns null and the last node is cleared.
					app.setLastCarNode(tree.get(app.getLastCarNode().getId()));
				}
			}

		}
	}
}
