/*
 * Turns the server's JSON replies into beans, string maps, map coordinates and display text for
 * the dispatch screens. Every parser reads the array stored under C.ITEMS in the given object.
 * Most parsers build one result per element, but a few merge, flatten, filter or skip elements.
 * Required fields are read with getString, getInt and similar calls, so a missing key throws
 * JSONException to the caller and no partial result is returned. historyParse uses getAlarmFlag
 * and getState to turn raw bitmasks into C constants, while getAlarmText, getStateText and
 * direction turn those codes and angles into text.
 */
package com.cymeto.gps_dispatch.util;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolylineOptions;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.Line;
import com.cymeto.gps_dispatch.bean.MaintainRecord;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.bean.Trip;
import com.cymeto.gps_dispatch.bean.TripPunishment;
import com.cymeto.gps_dispatch.bean.TripRecord;
import com.cymeto.gps_dispatch.utils.C;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields. Every method is static and uses only its arguments and the constants in C, so
 * calls can be made in any order.
 */
public class BeanUtil
{
	/**
	 * 超速成绩
	 * 共有字段：i_id,startT_dispatch,firststation,laststation
	 * middlestation,vehcode,vehname,filepath,thumb_filepath,
	 * checkstate:0=未查看，1=已查看,
	 * n_vehicle_size：大小车,大小车:1=小车,0=大车
	 * c_vehicle_type：车种,0=营运客车/公交车,1=非营运性大中型客车,2=非营运性小型载客汽车
	 * c_carrier：承运商,
	 * c_reason：原因
	 * c_remark：司机说明
	 * checkremark：审核说明
	 * check_name：超速审核人
	 */
	public static Map<String,String> overtimeSingleItemParse(JSONObject json) throws JSONException{
		// One map is shared by every element of the array, so each element overwrites the same
		// keys and the result holds the last element's values. An empty array returns an empty
		// map.
		Map<String, String> map = new HashMap<String, String>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			map.put("i_id", item.getString("i_id"));
			map.put("startT_dispatch", item.getString("startT_dispatch"));
			map.put("firststation", item.getString("firststation"));
			map.put("laststation", item.getString("laststation"));
			map.put("middlestation", item.getString("middlestation"));
			map.put("vehcode", item.getString("vehcode"));
			map.put("vehname", item.getString("vehname"));
			map.put("checkstate", item.getString("checkstate"));
			map.put("n_vehicle_size", item.getString("n_vehicle_size"));
			map.put("c_vehicle_type", item.getString("c_vehicle_type"));
			map.put("c_carrier", item.getString("c_carrier"));
			map.put("c_reason", item.getString("c_reason"));
			map.put("c_remark", item.getString("c_remark"));
			map.put("filepath", item.getString("filepath"));
			map.put("checkremark", item.getString("checkremark"));
			// optString returns an empty string when n_weight is absent, so this field alone never
			// causes a JSONException.
			map.put("n_weight", item.optString("n_weight"));
			// check_name is optional. When the last element lacks it, the map keeps any value put
			// by an earlier element, or has no such key at all.
			if(item.has("check_name")){
				map.put("check_name", item.getString("check_name"));				
			}
			map.put("thumb_filepath", item.getString("thumb_filepath"));
		}
		return map;
	}
	/**
	 * 加载载客记录
	 * 共有字段：SqlID,VehID,VehCode,i_driver_id,driverName,c_photo_path,d_report_time,ThumbServerPath
     * i_from_station,i_to_station,from_station,to_station,by_way_station1,by_way_station2,by_way_station3,by_way_stations
     * n_capcity(载客人数)
	 */
	public static List<Map<String,String>> loadFactorRecord(JSONObject json) throws JSONException{
		// A fresh map is built for each element, so the list keeps the array's order and its size
		// equals the array's length.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("SqlID", item.getString("SqlID"));
			map.put("VehID", item.getString("VehID"));
			map.put("VehCode", item.getString("VehCode"));
			map.put("i_driver_id", item.getString("i_driver_id"));
			map.put("c_photo_path", item.getString("c_photo_path"));
			map.put("d_report_time", item.getString("d_report_time"));
			map.put("c_photo_path", item.getString("c_photo_path"));
			map.put("ThumbServerPath", item.getString("ThumbServerPath"));
			map.put("i_from_station", item.getString("i_from_station"));
			map.put("i_to_station", item.getString("i_to_station"));
			map.put("from_station", item.getString("from_station"));
			map.put("to_station", item.getString("to_station"));
			map.put("driverName", item.getString("driverName"));
			// The id and the name of each of up to three via stations are stored under separate
			// keys. All six keys are required here, unlike the optional fields in other parsers.
			map.put("i_by_way_station1", item.getString("i_by_way_station1"));
			map.put("by_way_station1", item.getString("by_way_station1"));
			map.put("i_by_way_station2", item.getString("i_by_way_station2"));
			map.put("by_way_station2", item.getString("by_way_station2"));
			map.put("i_by_way_station3", item.getString("i_by_way_station3"));
			map.put("by_way_station3", item.getString("by_way_station3"));
			map.put("by_way_stations", item.getString("by_way_stations"));
			map.put("n_capcity", item.getString("n_capcity"));
			list.add(map);
		}
		return list;
	}
	
	
	/**
	 * 超速记录
	 */
	public static List<TripPunishment> punishTripsParse(JSONObject json) throws JSONException{
		// Every field except vehcode and vehGroup is read with getString. One missing field in any
		// element throws and discards the whole list.
		List<TripPunishment> list=new ArrayList<TripPunishment>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			TripPunishment t=new TripPunishment();
			t.setGdruntime(item.getString("gdruntime"));
			t.setRaodaoT(item.getString("raodaoT"));
			t.setMianzeT(item.getString("mianzeT"));
			t.setDucheT(item.getString("ducheT"));
			t.setSjruntime(item.getString("sjruntime"));
			t.setLatetime(item.getString("latetime"));
			t.setFromsname(item.getString("fromsname"));
			t.setTosname(item.getString("tosname"));
			t.setStartime(item.getString("startime"));
			t.setEndtime(item.getString("endtime"));
			t.setActualPunishMoney(item.getString("ActualPunishMoney"));
			t.setActualPunishScore(item.getString("ActualPunishScore"));
			t.setPunishMemo(item.getString("PunishMemo"));
			t.setPunishState(item.getString("PunishState"));
			t.setShengsuState(item.getString("shengsuState"));
			// The JSON key is the lowercase avgspeed, even though the setter is spelled with a
			// capital S.
			t.setAvgSpeed(item.getString("avgspeed"));
			t.setReason(item.getString("Reason"));
			t.setState(item.getString("State"));
			t.setFeedback(item.getString("Feedback"));
			t.setComplaintEndDate(item.getString("ComplaintEndDate"));
			t.setComplaintPhone(item.getString("ComplaintPhone"));
			t.setShengsuUrl(item.getString("shengsuUrl"));
			// When vehcode or vehGroup is absent, the setter is not called, so the bean keeps its
			// default value for that field.
			if(item.has("vehcode")){
				t.setVehcode(item.getString("vehcode"));
			}
			if(item.has("vehGroup")){
				t.setVehGroup(item.getString("vehGroup"));
			}
			list.add(t);
		}
		return list;
	}
	/**
	 * 申诉列表
	 */
	public static List<Map<String,String>> appealRecordParse(JSONObject json) throws JSONException{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			// The JSON keys and the map keys are the same C constants, so callers look values up
			// with the same names the server sends.
			map.put(C.APPEAL_REASON, item.getString(C.APPEAL_REASON));
			map.put(C.APPEAL_STATE, item.getString(C.APPEAL_STATE));
			map.put(C.APPEAL_FEEDBACK, item.getString(C.APPEAL_FEEDBACK));
			list.add(map);
		}
		return list;
	}
	
	/**
	 * 图片列表
	 */
	public static List<Map<String,Object>> pictureParse(JSONObject json,String http) throws JSONException{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("SqlID", item.getString("SqlID"));
			map.put("VehID", item.getString("VehID"));
			map.put("InsertTime", item.getString("InsertTime"));
			// An absolute ServerPath is made by dropping the last 13 characters of http and
			// appending the relative path from the reply. For example, a 30-character http keeps
			// its first 17 characters. If http is shorter than 13 characters, substring throws
			// StringIndexOutOfBoundsException instead of JSONException. ThumbServerPath is stored
			// without this prefix.
			map.put("ServerPath",http.substring(0, http.length()-13)+ item.getString("ServerPath"));
			map.put("ThumbServerPath", item.getString("ThumbServerPath"));
			map.put("describe", item.getString("describe"));
			map.put("Responsetime", item.getString("Responsetime"));
			map.put("photo_time", item.getString("photo_time"));
			list.add(map);
		}
		return list;
	}
	
	/**
	 * 学习资料
	 * group_id(分组ID)
	 * i_id,c_name,c_file_path,c_group,i_play_time,
	 * i_play_kind(是否已学习 0=未学习，1=已学习),
	 * d_end_time,i_seq,i_kind
	 */
	public static List<Map<String,String>> studyParse(JSONObject json) throws JSONException{
		// Flattens groups into a single list. Each outer element holds an "item" array, and each
		// inner entry becomes one map tagged with the outer group's id. For example, groups with 3
		// and 2 files give 5 maps, in group order.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			// Stays null when the group has no group_id. TextUtils.isEmpty treats null and ""
			// alike, so both end up as "0".
			String group_id=null;//分组id
			if(item.has("group_id")){
				group_id=item.getString("group_id");
			}
			JSONArray items=item.getJSONArray("item");
			for(int j=0;j<items.length();j++){
				JSONObject it=items.getJSONObject(j);
				Map<String, String> map = new HashMap<String, String>();
				map.put("group_id", TextUtils.isEmpty(group_id) ? "0" : group_id);// 分组id，如果分组id为空，代表不分组
				map.put("i_id", it.getString("i_id"));// 文件id
				map.put("c_name", it.getString("c_name"));// 文件名称
				map.put("c_file_path", it.getString("c_file_path"));// 文件路径
				map.put("c_group", it.getString("c_group"));// 分组名称
				map.put("i_play_time", it.getString("i_play_time"));// 播放次数
				map.put("i_play_kind", it.getString("i_play_kind"));//是否已学习 0=未学习，1=已学习
				map.put("d_end_time", it.getString("d_end_time"));// 结束时间
				map.put("i_seq", it.getString("i_seq"));
				map.put("i_kind", it.getString("i_kind"));//文件类型,0=普通文件，1=视频文件
				list.add(map);
			}
		}
		return list;
	}
	
	/**
	 * 考试结果
	 * i_id(考试编号),test_name(考试名称),
	 * d_create_time,
	 * score(成绩),drivername
	 */
	public static List<Map<String,String>> testResult(JSONObject json) throws JSONException{
		// Each element must carry all five keys. Values are kept as strings, including score.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("i_id", item.getString("i_id"));
			map.put("test_name", item.getString("test_name"));
			map.put("d_create_time", item.getString("d_create_time"));
			map.put("score", item.getString("score"));
			map.put("drivername",item.getString("drivername"));
			list.add(map);
		}
		return list;
	}
	
	/**
	 * 维修
	 * id,odometer(总里程),Time,odometerpass,
	 * driverconfirm,shpass,miletype
	 */
	public static Map<String,String> maintenanceParse(JSONObject json) throws JSONException{
		// Like overtimeSingleItemParse, this uses one shared map, so only the last element's
		// values survive. An empty array gives an empty map.
		Map<String, String> map = new HashMap<String, String>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			map.put("id", item.getString("id"));
			map.put("odometer", item.getString("odometer"));
			// The server's capitalised "Time" is stored under the lowercase key "time". Callers
			// must use the lowercase key.
			map.put("time", item.getString("Time"));
			map.put("odometerpass", item.getString("odometerpass"));
			map.put("driverconfirm", item.getString("driverconfirm"));
			map.put("shpass", item.getString("shpass"));
			map.put("miletype", item.getString("miletype"));
		}
		return map;
	}
	
	/**
	 * 运行轨迹
	 */
	public static List<CarNode> historyParse(JSONObject json) throws JSONException{
		// Each array entry is a string, not an object. Its first and last characters are removed,
		// then all double quotes, and the rest is split on commas. The limit of -1 keeps trailing
		// empty fields, so positions stay fixed. Fields are found by position only, and at least
		// 21 fields are needed, or ArrayIndexOutOfBoundsException is thrown.
		List<CarNode> cars=new ArrayList<CarNode>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		// The body also increments i, so each pass advances by two and only indexes 0, 2, 4 and so
		// on are parsed. An array of 5 entries yields 3 nodes, and an array of 4 yields 2.
		for(int i=0;i<array.length();i++){
			String git=array.getString(i);
			String sub=git.substring(1, git.length()-1).replaceAll("\"", "");
			String[] strs=sub.split(",", -1);
			CarNode car=new CarNode();
			// Numeric fields are trimmed before parsing, because spaces after the commas would
			// make parseInt or parseFloat throw NumberFormatException.
			car.setId(Integer.parseInt(strs[1].trim()));
			car.setSelf_code(strs[2].trim());
			LatLng l=new LatLng(Double.parseDouble(strs[5].trim()), Double.parseDouble(strs[6].trim()));
			car.setLatLng_abc(l);
			car.setSpeed(Float.parseFloat(strs[9].trim()));
			car.setAngle(Integer.parseInt(strs[10].trim()));
			// Position 11 is a raw alarm bitmask reduced to one ALARM constant. Position 12 is
			// reduced by getState, which looks only at bit 0.
			car.setAlarm(getAlarmFlag(Integer.parseInt(strs[11].trim())));
			car.setState(getState(Integer.parseInt(strs[12].trim())));
			// Time, address and remark are stored untrimmed, so any spaces next to their commas
			// stay in the text.
			car.setTime(strs[13]);
			car.setOil_quantity(Float.parseFloat(strs[14].trim()));
			car.setStopTime(Integer.parseInt(strs[15].trim()));	
			car.setOdometer(Float.parseFloat(strs[16].trim()));
			car.setAddress(strs[17]);
			car.setRemark(strs[20]);
			cars.add(car);
			// every second entry is skipped
			i++;
		}
		return cars;
	}
	/**
	 * 获取报警提示
	 */
	public static String getAlarmText(int i_alarm){
		// The comparisons are separate ifs, so the last constant equal to i_alarm decides the
		// result. A code that matches none of ALARM_1 to ALARM_20 returns null, while getStateText
		// returns "" in the same case.
		String alarm = null;
		if (i_alarm == C.ALARM_1)
			alarm = C.ALARM_1_NAME;
		if (i_alarm == C.ALARM_2)
			alarm = C.ALARM_2_NAME;
		if (i_alarm == C.ALARM_3)
			alarm = C.ALARM_3_NAME;
		if (i_alarm == C.ALARM_4)
			alarm = C.ALARM_4_NAME;
		if (i_alarm == C.ALARM_5)
			alarm = C.ALARM_5_NAME;
		if (i_alarm == C.ALARM_6)
			alarm = C.ALARM_6_NAME;
		if (i_alarm == C.ALARM_7)
			alarm = C.ALARM_7_NAME;
		if (i_alarm == C.ALARM_8)
			alarm = C.ALARM_8_NAME;
		if (i_alarm == C.ALARM_9)
			alarm = C.ALARM_9_NAME;
		if (i_alarm == C.ALARM_10)
			alarm = C.ALARM_10_NAME;
		if (i_alarm == C.ALARM_11)
			alarm = C.ALARM_11_NAME;
		if (i_alarm == C.ALARM_12)
			alarm = C.ALARM_12_NAME;
		if (i_alarm == C.ALARM_13)
			alarm = C.ALARM_13_NAME;
		if (i_alarm == C.ALARM_14)
			alarm = C.ALARM_14_NAME;
		if (i_alarm == C.ALARM_15)
			alarm = C.ALARM_15_NAME;
		if (i_alarm == C.ALARM_16)
			alarm = C.ALARM_16_NAME;
		if (i_alarm == C.ALARM_17)
			alarm = C.ALARM_17_NAME;
		if (i_alarm == C.ALARM_18)
			alarm = C.ALARM_18_NAME;
		if (i_alarm == C.ALARM_19)
			alarm = C.ALARM_19_NAME;
		if (i_alarm == C.ALARM_20)
			alarm = C.ALARM_20_NAME;
		return alarm;
	}
	/**
	 * Tests single bits of the mask that came in, in a fixed order; the last set bit in that order
	 * gives the ALARM_n constant returned. If no tested bit is set, the input comes back unchanged,
	 * so 0 returns 0.
	 */
	public static int getAlarmFlag(int i_alafm){//车辆报警标示
		// The tests read this untouched copy, because i_alafm is overwritten each time a bit
		// matches. For example, a mask of 17 has bits 0 and 4 set, and it returns C.ALARM_5
		// because the bit 4 test comes later.
		final int mask = i_alafm;
		if((mask & (1<<0)) != 0)//紧急报警
			i_alafm = C.ALARM_1;
		if((mask & (1<<2)) != 0)//非法移动
			i_alafm = C.ALARM_2;
		if((mask & (1<<26)) != 0)//掉电报警
			i_alafm = C.ALARM_3;
		if((mask & (1<<28)) != 0)//越界报警
			i_alafm = C.ALARM_4;
		if((mask & (1<<4)) != 0)//超速报警
			i_alafm = C.ALARM_5;
		if((mask & (1<<8)) != 0)//低速报警
			i_alafm = C.ALARM_6;
		if((mask & (1<<23)) != 0)//越站报警
			i_alafm = C.ALARM_7;
		if((mask & (1<<1)) != 0)//停车报警
			i_alafm = C.ALARM_8;
		if((mask & (1<<15)) != 0)//GPS天线故障
			i_alafm = C.ALARM_9;
		if((mask & (1<<6)) != 0)//GPS短路报警
			i_alafm = C.ALARM_10;
		if((mask & (1<<22)) != 0)//GPS模块故障
			i_alafm = C.ALARM_11;
		if((mask & (1<<19)) != 0)//加油
			i_alafm = C.ALARM_12;
		// 1<<31 is the sign bit, so the masked value is negative when the bit is set. The test
		// uses != 0 rather than > 0, so it still matches.
		if((mask & (1<<31)) != 0)//课堂点名	
			i_alafm = C.ALARM_13;
		if((mask & (1<<25)) != 0)//拍照
			i_alafm = C.ALARM_14;
		if((mask & (1<<16)) != 0)//上车
			i_alafm = C.ALARM_15;
		if((mask & (1<<17)) != 0)//下车
			i_alafm = C.ALARM_16;
		if((mask & (1<<15)) != 0)//关门
			i_alafm = C.ALARM_17;
		if((mask & (1<<9)) != 0)//离(到)站报警
			i_alafm = C.ALARM_18;
		if((mask & (1<<12)) != 0)//计时换到
			i_alafm = C.ALARM_19;
		if((mask & (1<<19)) != 0)//操作JF
			i_alafm = C.ALARM_20;
		return i_alafm;
	}
	
	/**
	 * 获取状态提示
	 */
	
	public static String getStateText(int i_state){
		// Starts as "", so a state equal to none of the five constants gives empty text rather
		// than null.
		String state = "";
		if (i_state == C.STATE_1)
			state = C.STATE_1_NAME;
		if (i_state == C.STATE_2)
			state = C.STATE_2_NAME;
		if (i_state == C.STATE_3)
			state = C.STATE_3_NAME;
		if (i_state == C.STATE_4)
			state = C.STATE_4_NAME;
		if (i_state == C.STATE_5)
			state = C.STATE_5_NAME;
		return state;
	}
	/**
	 * Only bit 0 counts, and every other bit is ignored. For example, 6 (binary 110) gives
	 * C.STATE_2, and 5 (binary 101) gives C.STATE_1. Negative inputs follow the same rule.
	 */
	public static int getState(int i_state){
		if((i_state & (1<<0)) == 0)
			i_state = C.STATE_2;
		else
			i_state = C.STATE_1;
		return i_state;
	}
	
	/**
	 * 获取方位
	 */
	
	public static String direction(int ang){
		String direction = "";
		// Each sector is open below and closed above, except that 0 is 北. For example, 23 is 北,
		// 24 is 东北 and 338 is 西北. A negative angle or one above 360 matches no branch and returns "".
		if((ang > 338 && ang <= 360) || (ang >= 0 && ang <= 23))
			direction = "北";
		else if (ang > 23 && ang <= 68) {
			direction = "东北";
		} else if (ang > 68 && ang <= 113) {
			direction = "东";
		} else if (ang > 113 && ang <= 158) {
			direction = "东南";
		} else if (ang > 158 && ang <= 203) {
			direction = "南";
		} else if (ang > 203 && ang <= 248) {
			direction = "西南";
		} else if (ang > 248 && ang <= 293) {
			direction = "西";
		} else if (ang > 293 && ang <= 338) {
			direction = "西北";
		}
		return direction;
	}
	
	/**
	 * 线路信息
	 */
	public static List<Line> lineParse(JSONObject json) throws JSONException{
		// Several numbers arrive as text and go through Float.parseFloat. Non-numeric text there
		// throws NumberFormatException, which is not declared and is not caught here.
		List<Line> lines=new ArrayList<Line>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			Line s=new Line();
			s.setID(item.getInt(C.LINE_ID));
			s.setName(item.getString(C.LINE_NAME));
			s.setAlarm_Yaw(Float.parseFloat(item.getString(C.ALARM_YAW)));
			s.setTime_Up(Float.parseFloat(item.getString(C.TIME_UP)));
			s.setTime_Down(Float.parseFloat(item.getString(C.TIME_DOWN)));
			// The four first and last station ids are optional. A missing or non-integer value
			// becomes 0 instead of failing the whole list.
			try{
				s.setFirstStation_down(item.getInt(C.FIRST_DOWN));
			}catch(JSONException e){
				s.setFirstStation_down(0);
			}
			try{
				s.setFirstStation_up(item.getInt(C.FIRST_UP));
			}catch(JSONException e){
				s.setFirstStation_up(0);
			}
			try{
				s.setLastStation_down(item.getInt(C.LAST_DOWN));
			}catch(JSONException e){
				s.setLastStation_down(0);
			}
			try{
				s.setLastStation_up(item.getInt(C.LAST_UP));
			}catch(JSONException e){
				s.setLastStation_up(0);
			}
			// For both AIR here and IC below, 0 maps to false and any other integer, including
			// negative ones, maps to true.
			int airCondition=item.getInt(C.AIR);
			if(airCondition == 0)
				s.setAir_conditioning(false);
			else
				s.setAir_conditioning(true);
			s.setBigVehicleDistance(item.getInt(C.BIG_DISTANCE));
			s.setWidth(Float.parseFloat(item.getString(C.WIDTH)));
			s.setSmallVehicleDistance(item.getInt(C.SMALL_DISTANCE));
			s.setCreator(item.getInt(C.CREATER));
			s.setEnd_time(item.getString(C.END_TIME));
			s.setEnd_time_down(item.getString(C.END_TIME_DOWN));
			s.setStart_time(item.getString(C.START_TIME));
			s.setStart_time_down(item.getString(C.START_TIME_DOWN));
			s.setLineColor(item.getInt(C.COLOR));
			s.setOnMiles(Float.parseFloat(item.getString(C.MILES_UP)));
			s.setDownMiles(Float.parseFloat(item.getString(C.MILES_DOWN)));
			int icCard=item.getInt(C.IC);
			if(icCard == 0)
				s.setIc_card(false);
			else
				s.setIc_card(true);
			s.setTick_price(Float.parseFloat(item.getString(C.PRICE)));
			lines.add(s);
		}
		return lines;
	}
	
	/**
	 * 线路站点地图信息
	 */
	public static Map<String, Station> stationParse(JSONObject json) throws JSONException{
		// Results are keyed by station name, so a later station with the same name replaces an
		// earlier one. Elements without C.LAT or C.LON are skipped, but a missing field of any
		// other kind still throws.
		Map<String, Station> stations=new HashMap<String, Station>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject item=array.getJSONObject(i);
			if(!item.has(C.LAT) || !item.has(C.LON))
				continue;
			Station s=new Station();
			s.setId(item.getInt(C.STATION_ID));
			s.setSimpleName(item.getString(C.SN));
			s.setName(item.getString(C.NAME));
			s.setOffLat(Float.parseFloat(item.getString(C.LAT)));
			s.setOffLon(Float.parseFloat(item.getString(C.LON)));
			s.setRadius(Float.parseFloat(item.getString(C.RADIUS)));
			s.setReserve(Float.parseFloat(item.getString(C.RESERVE)));
			s.setRemark(item.getString(C.REMARK));
			s.setParentID(item.getInt(C.PARENTID));
			stations.put(s.getName(), s);
		}
		return stations;
	}
	/**
	 * 线路轨迹点信息
	 */
	public static PolylineOptions navParse(JSONObject json) throws JSONException{
		PolylineOptions navs=new PolylineOptions();
		JSONObject item = null;
		JSONArray array=json.getJSONArray(C.ITEMS);
		// Only the first element of C.ITEMS is used, and any others are ignored. An empty array
		// throws JSONException here.
		item=array.getJSONObject(0);
		array=item.getJSONArray(C.ANCHORS);
		// Anchors are added in array order, which sets the order in which the polyline joins its
		// points.
		for(int i=0;i<array.length();i++){
			item=array.getJSONObject(i);
			LatLng l=new LatLng(Double.parseDouble(item.getString(C.LAT_OFFSET)),Double.parseDouble(item.getString(C.LON_OFFSET)));
			navs.add(l);
		}
		return navs;
	}
	/**
	 * 线路站点信息
	 */
	public static List<Station> lineStationParse(JSONObject json) throws JSONException{
		List<Station> stations=new ArrayList<Station>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=  array.getJSONObject(i);
			Station station=new Station();
			station.setId(jb.getInt("stationid"));
			station.setType(jb.getInt("type"));
			station.setName(jb.getString("name"));
			station.setSeq(jb.getInt("seq"));
			// Coordinates are optional. Any exception is printed and swallowed, leaving the bean's
			// default offsets. If lat_abc parses but lon_abc fails, the latitude is kept.
			try{
				station.setOffLat(Float.parseFloat(jb.getString("lat_abc")));
				station.setOffLon(Float.parseFloat(jb.getString("lon_abc")));
			}catch(Exception e){e.printStackTrace();}
			stations.add(station);
		}
		return stations;
	}
	
	/**
	 * 线路站点幕布信息
	 */
	public static List<Station> lineStationInfoParse(JSONObject json,String lineid) throws JSONException{
		List<Station> stations=new ArrayList<Station>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=  array.getJSONObject(i);
			Station station=new Station();
			station.setId(jb.getInt("Id"));
			station.setSimpleName(jb.getString("SimpleName"));
			station.setName(jb.getString("Name"));
			station.setRemark(jb.getString("Remark"));
			// Latitude and Longitude are read with getLong, so they are stored as whole numbers.
			station.setOffLat(jb.getLong("Latitude"));
			station.setOffLon(jb.getLong("Longitude"));
			station.setSeq(jb.getInt("Seq"));
			
			stations.add(station);
		}
		return stations;
	}
	/**
	 * 线路点信息
	 */
	public static List<LatLng> lineAnchorParse(JSONObject json) throws JSONException{
		List<LatLng> latLngs=new ArrayList<LatLng>();
		LatLng latLng;
		float lat;
		float lon;
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=  array.getJSONObject(i);
			// The values pass through float before being widened to double for LatLng, so only
			// about seven significant digits carry over.
			lat=Float.parseFloat(jb.getString("lat_abc"));
			lon=Float.parseFloat(jb.getString("lon_abc"));
			latLng=new LatLng(lat,lon);
			latLngs.add(latLng);
		}
		return latLngs;
	}
	
	/**
	 * 车辆
	 */
	public static List<Map<String,String>> vehiclesParse(JSONObject json) throws JSONException{
		List<Map<String,String>> list=new ArrayList<Map<String,String>>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=  array.getJSONObject(i);
			Map<String,String> map=new HashMap<String,String>();
			// All four keys are required in every element, and their values are kept as the
			// server's strings.
			map.put("vid", jb.getString("vid"));
			map.put("sp", jb.getString("sp"));//速度
			map.put("rat", jb.getString("rat"));//在线率
			map.put("idx", jb.getString("idx"));//车辆在列表中的位置
			list.add(map);
		}
		return list;
	}
	
	/**
	 * 终端类型
	 */
	public static Map<String,Integer> vtermTypeParse(JSONObject json) throws JSONException{
		Map<String,Integer> map=new HashMap<String, Integer>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=  array.getJSONObject(i);
			// The map goes from name to code. If two elements share a name, the later code wins.
			map.put(jb.getString("name"),jb.getInt("code"));
		}
			
		return map;
	}
	/**
	 * 车辆证件信息
	 */
	public static List<Map<String,String>> licensePicsItemParse(JSONObject json) throws JSONException{
		List<Map<String, String>> list=new ArrayList<Map<String,String>>();
		JSONArray array= json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=array.getJSONObject(i);
			// Uses Android's ArrayMap, which still satisfies the Map type callers expect, just
			// like the HashMap used by the other parsers.
			Map<String,String> map=new ArrayMap<String, String>();
			map.put("id", jb.getString("id"));
			map.put("ServerPath", jb.getString("ServerPath"));
			map.put("ThumbServerPath", jb.getString("ThumbServerPath"));
			list.add(map);
		}
		return list;
	}
	
/**
 * 班次信息
 */
	public static List<Trip> tripsParse(JSONObject json) throws JSONException{
		List<Trip> trips=new ArrayList<Trip>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=array.getJSONObject(i);
			Trip trip=new Trip();
			// getInt and getDouble also accept numbers sent as numeric strings, but any other text
			// throws JSONException.
			trip.setCode(jb.getInt("Code"));
			trip.setaId(jb.getInt("AId"));
			trip.setLineId(jb.getInt("LineId"));
			trip.setLinename(jb.getString("Linename"));
			trip.setVehicleId(jb.getInt("VehicleId"));
			trip.setDriverId(jb.getInt("DriverId"));
			trip.setdSid(jb.getInt("DSid"));
			trip.setaOdometer(jb.getDouble("AOdometer"));
			trip.setTrueOdometer(jb.getDouble("TrueOdometer"));
			trip.setEid(jb.getInt("Eid"));
			trip.setVehicleCode(jb.getString("VehicleCode"));
			trip.setaTimeSD(jb.getString("ATimeSD"));
			trip.setaTimeST(jb.getString("ATimeST"));
			trip.setaTimeAD(jb.getString("ATimeAD"));
			trip.setaTimeAT(jb.getString("ATimeAT"));
			trip.setDriverName(jb.getString("DriverName"));
			trip.setdName(jb.getString("DName"));
			trip.seteName(jb.getString("EName"));
			trip.setC_Bz(jb.getString("c_Bz"));
			trips.add(trip);
		}
		return trips;
	}
	/**
	 * 行车记录
	 */
	public static List<TripRecord> tripRecordParse(JSONObject json) throws JSONException{
		List<TripRecord> list=new ArrayList<TripRecord>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=array.getJSONObject(i);
			TripRecord tripRecord=new TripRecord();
			tripRecord.setCode(jb.getInt("code"));
			tripRecord.setLinename(jb.getString("linename"));
			tripRecord.setFromsname(jb.getString("fromsname"));
			tripRecord.setTosname(jb.getString("tosname"));
			tripRecord.setVehid(jb.getInt("vehid"));
			tripRecord.setVehcode(jb.getString("vehcode"));
			tripRecord.setOwnername(jb.getString("ownername"));
			tripRecord.setVehlen(jb.getString("vehlen"));
			tripRecord.setRulestartime(jb.getString("rulestartime"));
			tripRecord.setRuleendtime(jb.getString("ruleendtime"));
			tripRecord.setStartime(jb.getString("startime"));
			tripRecord.setEndtime(jb.getString("endtime"));
			tripRecord.setEarlyorlate(jb.getString("earlyorlate"));
			tripRecord.setSjruntime(jb.getString("sjruntime"));
			tripRecord.setGdruntime(jb.getString("gdruntime"));
			tripRecord.setLatetime(jb.getString("latetime"));
			tripRecord.setStoptime(jb.getString("stoptime"));
			tripRecord.setSlowtime(jb.getString("slowtime"));
			tripRecord.setAvgspeed(jb.getInt("avgspeed"));
			tripRecord.setLlmileage(jb.getInt("llmileage"));
			tripRecord.setSjmileage(jb.getInt("sjmileage"));
			tripRecord.setSjruntime(jb.getString("sjruntime"));
			tripRecord.setTripcose(jb.getInt("tripcose"));
			tripRecord.setOil(jb.getInt("oil"));
			tripRecord.setPunishment(jb.getString("Punishment"));
			tripRecord.setBz(jb.getString("bz"));
			// getBoolean also accepts the strings "true" and "false". Any other value throws.
			tripRecord.setHaveImage(jb.getBoolean("IsHaveImage"));
			list.add(tripRecord);
		}
		return list;
	}
	/**
	 * 维修保养记录 信息
	 */
	public static List<MaintainRecord> maintainRecordParse(JSONObject json) throws JSONException{
		List<MaintainRecord> list=new ArrayList<MaintainRecord>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=array.getJSONObject(i);
			MaintainRecord record=new MaintainRecord();
			// The JSON keys are renamed on the bean: c_money becomes the fee, d_time the end time,
			// and checkStateText the status.
			record.setId(jb.getString("i_id"));
			record.setVehcode(jb.getString("vehcode"));
			record.setType(jb.getString("c_type"));
			record.setFee(jb.getString("c_money"));
			record.setEndtime(jb.getString("d_time"));
			record.setStatus(jb.getString("checkStateText"));
			record.setBz(jb.getString("c_bz"));
			list.add(record);
		}
		return list;
	}
	
	/**
	 * 里程 信息
	 */
	public static List<Map<String, String>> mileageParse(JSONObject json,Boolean isWeek) throws JSONException{
		List<Map<String, String>> list=new ArrayList<Map<String, String>>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=array.getJSONObject(i);
			Map<String, String> m=new HashMap<String, String>();
			m.put("ID", jb.getString("ID"));
			m.put("veh_no_code", jb.getString("veh_no_code"));
			m.put("realMiles", jb.getString("realMiles"));
			m.put("i_odometer", jb.getString("i_odometer"));
			m.put("avgOil", jb.getString("avgOil"));
			m.put("d_date", jb.getString("d_date"));
			// Rows whose veh_no_code contains 计 or whose d_date contains 合 are kept only when
			// isWeek is true, and all other rows are always kept. isWeek is a boxed Boolean, so a
			// null value throws NullPointerException, but only when such a row appears.
			if(jb.getString("veh_no_code").contains("计") || jb.getString("d_date").contains("合"))
			{
				if(isWeek){
					list.add(m);
				}
			}else
				list.add(m);
		}
		return list;
	}
	/**
	 * 消息推送 解析
	 */
	public static List<Map<String, String>> pushRecordParse(JSONObject json) throws JSONException{
		List<Map<String, String>> list=new ArrayList<Map<String, String>>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		for(int i=0;i<array.length();i++){
			JSONObject jb=array.getJSONObject(i);
			Map<String, String> m=new HashMap<String, String>();
			m.put(C.PUSH_PARAMS_USERID, jb.getString(C.PUSH_PARAMS_USERID));
			m.put(C.PUSH_TIME, jb.getString(C.PUSH_TIME));
			m.put(C.PUSH_TITLE, jb.getString(C.PUSH_TITLE));
			// PUSH_READ and PUSH_VEHCODE below are optional. When either is absent, its key is
			// left out of the map.
			if(jb.has(C.PUSH_READ))//用于区分已读未读
				m.put(C.PUSH_READ, jb.getString(C.PUSH_READ));
			m.put(C.TYPE, jb.getString(C.TYPE));
			if (jb.has(C.PUSH_VEHCODE)) m.put(C.PUSH_VEHCODE, jb.getString(C.PUSH_VEHCODE));
			String message=jb.getString(C.PUSH_MESSAGE);
			m.put(C.PUSH_MESSAGE, message);
			// The message is split on '&'. Any part containing a tracked name is stored under that
			// name, with "name=" removed. For example, "pic_id=12&msg_id=7" gives pic_id "12" and
			// msg_id "7". If several parts contain the same name, the last one wins.
			String[] strings= message.split("&");
			for(String str:strings){
				if(str.contains("pic_id"))
					m.put("pic_id",str.replace("pic_id=",""));
				if(str.contains("msg_id"))
					m.put("msg_id",str.replace("msg_id=",""));
				if(str.contains(C.PUSH_OTHERID))
					m.put(C.PUSH_OTHERID,str.replace(C.PUSH_OTHERID + "=",""));
			}
			list.add(m);
		}
		return list;
	}
	/**
	 * 报警信息
	 */
	public static List<Map<String,String>> alarmParse(JSONObject json) throws JSONException{
		List<Map<String,String>> list=new ArrayList<Map<String,String>>();
		JSONArray array=json.getJSONArray(C.ITEMS);
		// This array runs parallel to s_AlarmCode. The name at index k belongs to the code at
		// index k, so "27" at index 5 gives 低速报警. Both arrays must be edited together at the same
		// position.
		String[] s_AlarmName = {"紧急报警", "非法移动", "掉电报警",
				"越界报警", "超速报警", "低速报警",
				"越站报警", "停车报警", "GPS天线故障",
				"GPS短路报警", "GPS模块故障"};
		ArrayList<String> a_AlarmName = new ArrayList<String>(Arrays.asList(s_AlarmName));
		String[] s_AlarmCode = {"1", "4", "6", "7", "8", "27", "31", "32", "5", "17", "18"};
		// The codes are wrapped in a list so that indexOf can find them. Matching is exact string
		// equality, so "08" or " 8" does not match "8".
		ArrayList<String> a_AlarmCode = new ArrayList<String>(Arrays.asList(s_AlarmCode));
		for(int i=0;i<array.length();i++){
			JSONObject jb=array.getJSONObject(i);
			Map<String,String> map=new HashMap<String,String>();
			map.put("Vecode", jb.getString("Vecode"));
			// indexOf returns -1 for an Alarmtype that is not in s_AlarmCode; such a record keeps
			// its raw type code as the text.
			int alarmIdx = a_AlarmCode.indexOf(jb.getString("Alarmtype"));
			map.put("Alarmtype", alarmIdx >= 0 ? s_AlarmName[alarmIdx] : jb.getString("Alarmtype"));
			map.put("Lat", jb.getString("Lat"));
			map.put("Lon", jb.getString("Lon"));
			map.put("offLat", jb.getString("offLat"));
			map.put("offLon", jb.getString("offLon"));
			map.put("Movespeed", jb.getString("Movespeed"));
			map.put("Postime", jb.getString("Postime"));
			list.add(map);
		}
		return list;
	}
	
	/**
	 * 推送主题
	 */
	public static String[] pushCarriers(JSONObject json) throws JSONException{
		// Each element is read with getString, so numeric entries come back in their string form.
		// The result has the same length as the array, and an empty array gives an empty String[].
		JSONArray array=json.getJSONArray(C.ITEMS);
		String[] str=new String[array.length()];
		for(int i=0;i<array.length();i++){
			str[i]=array.getString(i);
		}
		return str;
	}
}
