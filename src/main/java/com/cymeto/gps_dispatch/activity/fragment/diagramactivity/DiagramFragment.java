/*
 * Shows a line's stations as a horizontal or vertical strip and overlays that line's vehicles at
 * their live positions. setLine stores the line and starts RequestStationByLineTask, which
 * downloads, decompresses and parses the stations, splits them into up and down lists, and calls
 * uiHandler. uiHandler rebuilds the station views for the current orientation and direction,
 * measures the pixel size of one station slot, and restarts a Timer that launches
 * GetLineVehicleTask every ten seconds. Each poll draws car icons offset by station index and
 * fraction, and starts RequestVehInfosByVehid for ids not yet in vehInfos; the plate number it
 * returns is shown in a popup when a car is tapped.
 */
package com.cymeto.gps_dispatch.activity.fragment.diagramactivity;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.DiagramActivity;
import com.cymeto.gps_dispatch.bean.Line;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * setLine writes to lineName, so it may only be called after onCreateView has run.
 */
public class DiagramFragment extends Fragment implements OnClickListener{
	private App app;
	private ImageView loading;
	private Animation animation;
	private Line line;
	private DiagramActivity activity;
	private TextView lineName;
	private ImageButton cut_orientation;
	private ImageButton cut_updown;
	private ScrollView scrollView;
	private RelativeLayout roadY;
	private LinearLayout ll_stationsY;
	private HorizontalScrollView horizontalScrollView;
	private RelativeLayout roadX;
	private LinearLayout ll_stationsX;

	/**
	 * false shows the horizontal strip inside horizontalScrollView; true shows the vertical strip
	 * inside scrollView.
	 */
	private boolean isVertical;
	private boolean isUp;//true up false down
	/**
	 * Keyed by vehicle id; an entry is first the raw position map from a poll, used as a
	 * placeholder while details load, and is replaced by a vehid/vehcode/vehnumber map once
	 * RequestVehInfosByVehid succeeds.
	 */
	private Map<Integer, Map<String, String>> vehInfos;
	/**
	 * Pixel length of one station slot per direction, from measureRoad; drawRealtimeCar multiplies
	 * vehicle index and fraction by it.
	 */
	private int item_up;
	private int item_down;
	
	private List<Station> downStations;
	private List<Station> upStations;
	/**
	 * Every caller invokes handleMessage directly rather than sending a message, so the redraw
	 * runs synchronously on the caller's thread and the Message content is ignored. stopDrawTimer
	 * comes first because startDrawTimer reuses a non-null TimerTask, and scheduling an already
	 * scheduled task throws.
	 */
	public Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			stopDrawTimer();
			if(isVertical){
				// Both the car layer and the station row are cleared, otherwise toggling direction
				// would append a second set of stations.
				roadY.removeAllViews();
				ll_stationsY.removeAllViews();
				if(isUp){
					if(upStations!=null && upStations.size()>0){
						drawLineStations(isVertical, upStations,ll_stationsY);
						// Must follow drawLineStations, since it measures the children just added.
						item_up = measureRoad(isVertical, upStations, ll_stationsY, roadY);
					}else{
						// With no stations the timer is still restarted, but its task skips
						// polling because checkStationsGet fails.
						app.popToast(app, "未获取到该线路上行站点");
					}
				}else{
					if(downStations!=null && downStations.size()>0){
						drawLineStations(isVertical, downStations,ll_stationsY);
						item_down = measureRoad(isVertical, downStations, ll_stationsY, roadY);
					}else{
						app.popToast(app, "未获取到该线路下行站点");
					}
				}
			}else{
				roadX.removeAllViews();
				ll_stationsX.removeAllViews();
				if(isUp){
					if(upStations!=null && upStations.size()>0){
						drawLineStations(isVertical, upStations,ll_stationsX);
						item_up = measureRoad(isVertical, upStations, ll_stationsX, roadX);
					}else{
						app.popToast(app, "未获取到该线路上行站点");
					}
				}else{
					if(downStations!=null && downStations.size()>0){
						drawLineStations(isVertical, downStations,ll_stationsX);
						item_down = measureRoad(isVertical, downStations, ll_stationsX, roadX);
					}else{
						app.popToast(app, "未获取到该线路下行站点");
					}
				}
			}
			startDrawTimer();
		};
	};
	
	private PopupWindow popu;
	private Timer realTime;
	private TimerTask timerTask;
	public static DiagramFragment newInstance(){
		DiagramFragment newInstance = new DiagramFragment();
		return newInstance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = App.get();
		activity = (DiagramActivity) getActivity();
		// Starts horizontal and in the up direction, matching the cut_leftr icon set in
		// onCreateView.
		isVertical = false;
		isUp = true;
		vehInfos = new ArrayMap<Integer, Map<String,String>>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_diagram, container, false);
 		loading = (ImageView) view.findViewById(R.id.fd_anim_loading);

 		lineName = (TextView) view.findViewById(R.id.fd_tv_name);
 		
 		cut_orientation = (ImageButton) view.findViewById(R.id.cut_orientation);
 		cut_orientation.setOnClickListener(this);
 		cut_updown = (ImageButton) view.findViewById(R.id.cut_direc);
 		cut_updown.setBackground(getResources().getDrawable(R.drawable.cut_leftr));
 		cut_updown.setOnClickListener(this);
 		scrollView = (ScrollView) view.findViewById(R.id.fd_scrollview);
 		roadY =(RelativeLayout) view.findViewById(R.id.roadY);
 		ll_stationsY = (LinearLayout) view.findViewById(R.id.stationsY);
 		horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.fd_horizontalsv);
 		roadX = (RelativeLayout) view.findViewById(R.id.roadX);
 		ll_stationsX = (LinearLayout) view.findViewById(R.id.stationsX);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Stops polling so no GetLineVehicleTask draws into views that are being destroyed.
		stopDrawTimer();
		super.onDestroyView();
	}

	public void setLine(Line line) {
		this.line = line;
		this.lineName.setText(line.getName());
		new RequestStationByLineTask().execute();
	}

	/**
	 * A new Animation is loaded on each call and only the latest is kept, so when a station task
	 * and detail tasks overlap, the first one to finish hides the spinner for all.
	 */
	private void startLoadingAnimation() {
		this.animation = AnimationUtils.loadAnimation(activity,
				R.anim.rotate);
		this.loading.setVisibility(View.VISIBLE);
		this.loading.startAnimation(animation);
	}

	private void cancelLoadingAnimation() {
		this.animation.cancel();
		this.loading.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cut_direc:
			if(isUp){
				isUp = false;
			}else{
				isUp=true;
			}
			// Only the orientation toggle clears vehInfos; a direction toggle keeps the known
			// vehicle details.
			uiHandler.handleMessage(uiHandler.obtainMessage());
			break;
		case R.id.cut_orientation:
			// After clearing, every vehicle in the next poll counts as unknown and triggers a new
			// detail request.
			vehInfos.clear();
			if(isVertical){
				isVertical=false;
				cut_updown.setBackground(getResources().getDrawable(R.drawable.cut_leftr));
				horizontalScrollView.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
			}else{
				isVertical=true;
				cut_updown.setBackground(getResources().getDrawable(R.drawable.cut_upd));
				cut_updown.setVisibility(View.VISIBLE);
				horizontalScrollView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
			}
			uiHandler.handleMessage(uiHandler.obtainMessage());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Measures the station row with UNSPECIFIED specs to get its natural size, divides by station
	 * count for the slot size, and stretches the road to the row's length so cars line up with
	 * stations. Example: 10 stations measuring 1205 px wide give item 1205/10 = 120 (integer
	 * division) and a road width of 1205. The stations list must be non-empty, and the road must
	 * sit in a LinearLayout for the cast to hold.
	 */
	private int measureRoad(boolean isVertical,List<Station> stations,LinearLayout ll_stations,RelativeLayout _road){
		int item;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)_road.getLayoutParams();
		int width = View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED);
		int high = View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED);
		ll_stations.measure(width, high);
		if(!isVertical){
			item = ll_stations.getMeasuredWidth()/stations.size();//获取每一个item宽度
			params.width = ll_stations.getMeasuredWidth();
		}else{
			item = ll_stations.getMeasuredHeight()/stations.size();
			params.height = ll_stations.getMeasuredHeight();
		}
		_road.setLayoutParams(params);
		return item;
	}
	
	/**
	 * Overwrites each station's seq with its 0-based position, while the shown index is 1-based
	 * because i is incremented before setText.
	 */
	private void drawLineStations(boolean isVertical,List<Station> stations,LinearLayout ll_stations){
		int i=0;
		for(Station station : stations){
			station.setSeq(i++);
			View item;
			if(isVertical){
				item = LayoutInflater.from(activity).inflate(R.layout.sketch_item, null);
			}else{
				item = LayoutInflater.from(activity).inflate(R.layout.diagram_item, null);
			}
			TextView index = (TextView) item.findViewById(R.id.index);
			index.setText(i+"");
			TextView name = (TextView) item.findViewById(R.id.name);
			if(!isVertical){
				// Full-width and ASCII parentheses are replaced by the vertical-form characters
				// U+FE35 and U+FE36.
				name.setText(station.getName().replace("（","\ufe35").replace("）","\ufe36").replace("(","\ufe35").replace(")","\ufe36").trim());
			}else{
				name.setText(station.getName().trim());
			}
			ll_stations.addView(item);
		}
	}
	
	/**
	 * Started once per vehicle id not yet in vehInfos; user is read when the task object is
	 * constructed.
	 */
	private class RequestVehInfosByVehid extends AsyncTask<Integer, Integer, String>{
		byte[] results;
		User user = app.getUser_2();
		int vehID;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startLoadingAnimation();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			// Kept in a field so onPostExecute knows which vehInfos entry to replace.
			vehID = params[0];
			String result;
			Message msg = app.msgHandler.obtainMessage();
			try {
				results = HttpRequestUtils.httpRequest(HttpRequestUtils.getVehInfosByVehid(user, vehID), user.getHttp_address());
				// The response is BZip2-compressed and is decoded with the platform default
				// charset after decompression.
				results = BZip2Utils.decompress(results);
				result = new String(results);
			} catch (Exception e) {
				L.i(C.LOG_FLAG, e.getMessage());
				msg.obj = "获取车辆信息出错...";
				app.msgHandler.sendMessage(msg);
				result = C.FAIL_MSG;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			Message msg = app.msgHandler.obtainMessage();
			// The placeholder is removed before parsing. On success it is replaced by the detail
			// map; on any failure the id stays absent, so the next poll sees it as unknown and
			// requests it again.
			vehInfos.remove(vehID);
			if(s != null && !C.FAIL_MSG.equals(s)){
				try {
					JSONObject jsonObj = new JSONObject(s);
					JSONObject content = jsonObj.getJSONObject(C.CONTENT);
					if(content.getInt(C.RESULT) == C.SUCCESS){
						Map<String, String> map = new ArrayMap<String,String>();
						map.put("vehid", content.getString("vehid"));
						map.put("vehcode", content.getString("vehcode"));
						map.put("vehnumber", content.getString("vehnumber"));
						vehInfos.put(vehID, map);
					}else if(content.getInt(C.RESULT) == C.USER_FAULT){
						msg.obj = "获取车辆信息:查无数据！";
						app.msgHandler.sendMessage(msg);
					}else if(content.getInt(C.RESULT) == C.SERVER_FAULT){
						msg.obj = "获取车辆信息:服务器内部错误！";
						app.msgHandler.sendMessage(msg);
					}else{
						msg.obj = "获取车辆信息:失败！";
						app.msgHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					L.i(C.LOG_FLAG, e.getMessage());
					msg.obj = "获取车辆信息:出错"+e.getMessage();
					app.msgHandler.sendMessage(msg);
				}
			}
			cancelLoadingAnimation();
		}
	}
	
	/**
	 * Reuses a non-null Timer and TimerTask; the first run is after 1 s, then every 10 s. Calling
	 * it twice without stopDrawTimer would schedule the same task twice.
	 */
	public void startDrawTimer() {
		if(realTime==null){
			realTime = new Timer();
		}
		if(timerTask==null){
			timerTask = new TimerTask() {
				@Override
				public void run() {
					if ((isUp && checkStationsGet(upStations))
							|| (isUp == false && checkStationsGet(downStations))) {
						// The request parameter is the id of the last station in the current
						// direction's list.
						new GetLineVehicleTask().execute(isUp ? ""+upStations.get(upStations.size()-1).getId()
								: ""+downStations.get(downStations.size()-1).getId());
					}
				}
			};
		}
		if (realTime != null) {
			realTime.schedule(timerTask, 1000, 10 * 1000);
		}
	}

	private boolean checkStationsGet(List<Station> stationList) {
		return stationList!=null && stationList.size()>0;
	}

	/**
	 * Both are nulled because a cancelled Timer or TimerTask cannot be scheduled again; the next
	 * startDrawTimer builds fresh ones.
	 */
	public void stopDrawTimer() {
		if (realTime != null) {
			realTime.cancel();
			realTime = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	/**
	 * Replaces all previous icons. Offset is idx*item + rat*item along the strip; with item 120,
	 * idx 3 and rat 0.5 a car sits at 360 + 60 = 420 px as left margin (horizontal) or top margin
	 * (vertical). A speed sp above 0 picks the moving icon.
	 */
	private void drawRealtimeCar(boolean isVertical,List<Map<String,String>> vehicles,final RelativeLayout _road,int item) {
		_road.removeAllViews();
		float f;
		for(final Map<String ,String> map : vehicles){
			final ImageView car = new ImageView(activity);
			if (( Float.valueOf(map.get("sp")) ) > 0) {
				car.setImageResource(R.drawable.car_on);
			} else {
				car.setImageResource(R.drawable.car_off);
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			if(!isVertical){//水平
				 f = Integer.valueOf(map.get("idx"))*item ;
				 params.leftMargin = (int) (f+Float.valueOf(map.get("rat"))*item); 
				 ll.leftMargin = params.leftMargin;
			}else{
				f = Integer.valueOf(map.get("idx"))*item;
				params.topMargin = (int) (f+Float.valueOf(map.get("rat"))*item);
				ll.topMargin = params.topMargin;
			}
			car.setLayoutParams(params);
			car.setScaleType(ScaleType.FIT_CENTER); 
			// The view id is the vehicle id, so the click handler can look the vehicle up in
			// vehInfos.
			car.setId(Integer.valueOf(map.get("vid")));
			// The tag comes from whichever map vehInfos holds at draw time; a null tag makes a tap
			// show the please-wait toast instead of the popup.
			car.setTag(vehInfos.get(Integer.valueOf(car.getId())).get("vehnumber"));
			_road.addView(car);
			car.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(car.getTag()!=null && vehInfos.get(car.getId())!=null){
						LayoutInflater i = activity.getLayoutInflater();
						View ly = i.inflate(R.layout.item, null);
						initPop(ly,car);						
					}else{
						app.popToast(app,"正在获取车牌号,请稍候...");
					}
				}
			});
		}
	}
	
	/**
	 * The popup is built once and reused, so later customView arguments are ignored and the first
	 * content view is refilled. Offsets put it at x -100 and two car heights up when vertical, or
	 * one car width right and one height up when horizontal. If the activity is no longer active
	 * the popup is dropped, so the next tap rebuilds it.
	 */
	private View initPop(View customView,ImageView car){
		if(popu==null){
			popu = new PopupWindow(customView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);

			popu.setFocusable(true);
			popu.setOutsideTouchable(true);
			popu.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.login_button_un_bg)));
		}
		if (H.checkActivityActive(activity)) {
			TextView tv = (TextView) popu.getContentView().findViewById(R.id.i_info);
			tv.setTextColor(0xffff0000);
			tv.setText((CharSequence) car.getTag());
			popu.showAsDropDown(car,isVertical ?-100 :  car.getMeasuredWidth() , isVertical ? car.getMeasuredHeight()*-2 : -car.getMeasuredHeight());
		}else{
			popu = null;
		}
		return customView;
	}

	/**
	 * Unlike the station and detail responses, this one is parsed as plain text without BZip2
	 * decompression.
	 */
	class GetLineVehicleTask extends AsyncTask<String, Integer, String> {

		private byte[] resultBytes;

		@Override
		protected String doInBackground(String... params) {
			try {
				resultBytes = HttpRequestUtils.httpRequest(HttpRequestUtils.requestVehicles(app.getUser_2(),
						line.getID() + "", params[0]), app.getUser_2().getHttp_address());
			} catch (Exception e) {
				return C.FAIL_MSG;
			}
			return C.SUCCESS_MSG;
		}

		@Override
		protected void onPostExecute(String result) {
			if (C.SUCCESS_MSG.equals(result)) {
				try {
					JSONObject jsonObj = new JSONObject(new String(
							resultBytes));
					JSONObject content = jsonObj.getJSONObject(C.CONTENT);
					if (content.getInt(C.RESULT) == C.SUCCESS) {
						List<Map<String, String>> vehicles = BeanUtil
								.vehiclesParse(content);
						for(Map<String, String> veh : vehicles){
							int vehId = Integer.parseInt(veh.get("vid"));
							// The raw map goes in as a placeholder, so later polls do not repeat
							// the detail request while it is pending.
							if(!vehInfos.containsKey(vehId)){
								new RequestVehInfosByVehid().execute(vehId);
								vehInfos.put(vehId, veh);
							}
						}
						// Orientation, direction and slot size are read when the response arrives,
						// not when the poll started.
						drawRealtimeCar(isVertical,vehicles,isVertical ? roadY : roadX,isUp ? item_up : item_down);
					}
				} catch (Exception e) {
					L.i(C.LOG_FLAG,"实时请求车辆信息解析：" + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Loads the stations for the current line; a successful parse replaces both direction lists
	 * and redraws.
	 */
	public class RequestStationByLineTask extends
			AsyncTask<Integer, Integer, String> {
		public byte[] resultByte;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startLoadingAnimation();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				resultByte = HttpRequestUtils.httpRequest(
						HttpRequestUtils.requestStationByLineMsg(
								app.getUser_2(), line.getID() + ""), app
								.getUser_2().getHttp_address());
			} catch (Exception e) {
				return C.FAIL_MSG;
			}
			return C.SUCCESS_MSG;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Message msg = app.msgHandler.obtainMessage();
			if (C.SUCCESS_MSG.equals(result)) {
				try {
					byte[] object = BZip2Utils.decompress(resultByte);
					JSONObject jsonObj = new JSONObject(new String(object));
					JSONObject context = jsonObj
							.getJSONObject(C.CONTENT);
					if (context.getInt(C.RESULT) == C.SUCCESS) {
						List<Station> stations = BeanUtil
								.lineStationParse(context);
						// The lists are rebuilt from scratch; every type other than 2 counts as
						// up.
						upStations = new ArrayList<Station>();
						downStations = new ArrayList<Station>();
						for (Station station : stations) {
							// type 2 marks a down-direction station
							if (station.getType() == 2) {
								downStations.add(station);
							} else {
								upStations.add(station);
							}
						}
						Message msg1 = new Message();
						// The direct call redraws and restarts polling before this method returns.
						uiHandler.handleMessage(msg1);
					}
				} catch (Exception e) {
					msg.obj = e.getMessage();
					app.msgHandler.sendMessage(msg);
				}
			} else {
				msg.obj = "线路关联站点请求失败！";
				app.msgHandler.sendMessage(msg);
			}
			// The spinner is hidden on success, on parse failure and on request failure alike.
			cancelLoadingAnimation();
		}
	}
}
