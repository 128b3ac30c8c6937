/*
 * Holds app-wide constants: log tags, server and download addresses, alarm and vehicle-state codes
 * with display names, request and result codes, JSON and preference key names, TCP command names
 * and local database table names. Nearly every field is public static but not final, so any
 * assignment changes it for every later reader; only LOG_FALG, LOGIN_FLAG, STATION_PICK, VEH_PICK
 * and IP_QUERY_URL are final. There is no grouping type, so the groups are told apart only by name
 * prefixes and number ranges.
 */
package com.cymeto.gps_dispatch.utils;

/**
 * 常量类
 */
public class C {
	
	/**
	 * Final tag, separate from the reassignable LOG_FLAG prefix below; the two names differ only
	 * in letter order, so pick the intended one deliberately.
	 */
	public static final String LOG_FALG = "com.cymeto.dispatch";
	public static String LOG_FLAG = "调度日志：";
	public final static String LOGIN_FLAG = "login_flag";
	/**
	 * These pick codes are numerically equal to ALARM_2 and ALARM_3, so a bare int cannot show
	 * which group it came from.
	 */
	public final static int STATION_PICK = 1001;
	public final static int VEH_PICK = 1002;
	public static String NOT_NETWORK="没有网络";
	/**
	 * Download and server-list addresses are not final, so an assignment anywhere points every
	 * later reader at the new value.
	 */
	public static String DOWNLOAD_URL = "http://www.dispatch-app.example/download/Gpsdb.apk";
	public static String DOWNLOAD_URL1 = "http://www.bus-portal.example/download_dd.htm";
	
	public static String SERVER_URL = "http://www.dispatch-app.example/server_address.xml";
    
	/**
	 * Second server-list location, given as a raw IP and port instead of a host name.
	 */
	public static String SERVER_URL_RES = "http://203.0.113.14:8001/server_address.xml";
	// 外网IP及运营商查询(H.getNetIp, QueryHelper.queryIP): 回复 JSON {"ip":..,"isp":..}
	public static final String IP_QUERY_URL = "http://ip.cymeto.example/ipquery";
	
	/**
	 * SimpleDateFormat-style pattern: four-digit year, two-digit month and day, 24-hour HH, then
	 * minutes and seconds.
	 */
	public static String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static String PALCE_HOLDER_4 = "----";


	// 报警跟状态
	// 报警
	public static int ALARM_1 = 1000;

	/**
	 * Alarm codes run from 1000 to 1019 with ALARM_n = 999 + n, each paired with its display text
	 * in ALARM_n_NAME; for example ALARM_8 is 999 + 8 = 1007, named overspeed alarm.
	 */
	public static String ALARM_1_NAME = "紧急报警";

	public static int ALARM_2 = 1001;

	public static String ALARM_2_NAME = "疲劳驾驶";

	public static int ALARM_3 = 1002;

	public static String ALARM_3_NAME = "被盗报警";

	public static int ALARM_4 = 1003;

	public static String ALARM_4_NAME = "非法移动";

	public static int ALARM_5 = 1004;

	public static String ALARM_5_NAME = "GPS天线故障";
	
	public static int ALARM_6 = 1005;

	public static String ALARM_6_NAME = "掉电报警";
	
	public static int ALARM_7 = 1006;

	public static String ALARM_7_NAME = "越界报警";
	
	public static int ALARM_8 = 1007;

	public static String ALARM_8_NAME = "超速报警";
	
	public static int ALARM_9 = 1008;

	public static String  ALARM_9_NAME = "拐弯报警";
	
	public static int ALARM_10 = 1009;

	public static String ALARM_10_NAME = "GPS短路报警";
	
	public static int ALARM_11 = 1010;

	public static String ALARM_11_NAME = "趟间超时";
	
	public static int ALARM_12 = 1011;

	public static String ALARM_12_NAME = "趟间停车超时";
	
	public static int ALARM_13 = 1012;

	public static String ALARM_13_NAME = "开门报警";
	
	public static int ALARM_14 = 1013;

	public static String ALARM_14_NAME = "油耗报警";
	
	public static int ALARM_15 = 1014;

	public static String ALARM_15_NAME = "低速报警";
	
	//硬盘故障
	public static int ALARM_16 = 1015;

	public static String ALARM_16_NAME = "硬盘故障";
	//油耗故障
	public static int ALARM_17 = 1016;

	public static String ALARM_17_NAME = "油耗故障";
	
	//区域超速报警
	public static int ALARM_18 = 1017;

	public static String ALARM_18_NAME = "区域超速报警";
	
	//越站报警
	public static int ALARM_19 = 1018;

	public static String ALARM_19_NAME = "越站报警";
	/**
	 * ALARM_20 closes the range at 1019; a further alarm would take 1020 and need its own _NAME
	 * field to keep the pairing.
	 */
	public static int ALARM_20 = 1019;

	public static String ALARM_20_NAME = "停车超时";
	
	
	// 状态
	public static int STATE_1 = 2001;

	/**
	 * State codes run from 2001 to 2005 with STATE_n = 2000 + n, clear of the alarm range, each
	 * paired with STATE_n_NAME; STATE_1 is online and STATE_2 offline.
	 */
	public static String STATE_1_NAME = "在线";

	public static int STATE_2 = 2002;

	public static String STATE_2_NAME = "离线";

	public static int STATE_3 = 2003;

	public static String STATE_3_NAME = "脱线";
	
	public static int STATE_4 = 2004;

	public static String STATE_4_NAME = "总站";

	public static int STATE_5 = 2005;

	public static String STATE_5_NAME = "锁定";

	/**
	 * The result codes 200, 400 and 500 share their values with the HTTP success, client-error and
	 * server-error statuses.
	 */
	public static int SUCCESS = 200;
	
	public static int USER_FAULT = 400;
	
	public static int SERVER_FAULT = 500;

	//请求方式
	public static int POST = 0;

	/**
	 * Request method selector: POST is 0 and GET is 1, so an int field left at Java's default 0
	 * reads as POST.
	 */
	public static int GET = 1;
	
	/**
	 * H_ID carries the same text "id" as ID further down, so both name one and the same key.
	 */
	public static String H_ID = "id";

	public static String H_NAME = "name";

	public static String FLAG = "flag";

	public static String FLAG_STATION = "flag_station";
	
	public static String FLAG_LINE = "flag_line";


	/**
	 * Status words in upper case; String.equals against them is case-sensitive, so "success" would
	 * not match.
	 */
	public static String SUCCESS_MSG ="SUCCESS";
	public static String ERROR_MSG = "ERROR";
	public static String FAIL_MSG = "FAIL";

	public static String VERSION_KEY = "version";
	public static String ISCOMPRESS = "isCompress";

	public static String  VERSION_TIPS="version_tips";

	//自动升级的地址key
	public static String VERSION_UPDATE_PATH = "update_path";
	public static String GPS_ACCOUNT = "gps_account";
	public static String DATE = "date";
	public static String ADDRESS = "addr";
	/**
	 * PING_ACK is a key name, distinct from the COMMAND_PING_ACK command text further down.
	 */
	public static String PING_ACK = "sequnce_id_ack";



//	--------------------------------------TCP----------------------------------------------------------
	public static String CAR_FLAG = "10";

	public static String GROUP_FLAG = "117";
	
	public static String LINE_FLAG = "335";
	
	public static String BUS_FLAG = "bus";

	public static String DATAS = "datas";

	public static String USER_ID = "user_id";

	public static String SESSION = "session_id";

	public static String USERNAME = "username";

	public static String DRIVER_ID = "driver_id";

	public static String  PASSWORD = "password";

	public static String CONFIG = "config_file";

	public static String SERVER_NAME = "server_name";

	public static String SERVER_IP = "server_ip";

	public static String SERVER_ID = "server_id";

	public static String HTTP_ADDRESS = "http_address";

	public static String TCP_IP = "tcp_ip";

	public static String TCP_PORT = "tcp_port";

	public static String LAST_TIME = "last_time";

	public static String USER_TYPE = "usertype";
	//是否允许修改车辆信息
	public static String MODIFY = "allowUpdateVeh";

	public static String VEHGROUP_ID = "vehgroupid";
	//超期时间
	public static String OVERTIME_SQ = "overtime_sq";
	public static String OVERTIME_SP = "overtime_sp";
	public static String TERM_TYPE = "term_type";
	//中心组id
	public static String GROUPID = "groupid";
	public static String TRIPTIME_CF = "triptime_cf";
	public static String TRIPTIME_SJLC = "triptime_sjlc";
	public static String TRIPTIME_FSDX = "triptime_fsdx";
	//定位异常条数（配置的）
	public static String UNUSUAL_INFO = "unusual_info";

	public static String WELCOME_URL = "welcome_url";
	//使用帮助
	public static String USE_HELP = "use_help";


	public static String DRIVER_PHONE_NUM="c_phone";
	//------------------------------------------------------------------------------------------
	
	public static String REQ = "req";

	/**
	 * Envelope key names; each value is the exact case-sensitive text written and read.
	 */
	public static String HEAD = "head";

	public static String CMD = "cmd";

	public static String CONTENT = "content";

	public static String RESULT = "result";

	public static String ITEMS = "items";

	/**
	 * The stored text "describle" differs from the constant's name; lookups depend on the value,
	 * not the name.
	 */
	public static String DESCRIBE = "describle";

	public static String GROUP_NAME = "group_name";
	//组织结构树key
	public static String LINE = "line_id";

	public static String GPS_TIME = "gps_time";

	public static String SPEED = "speed";

	public static String STATE = "state";

	public static String ALARM = "alarm";

	public static String GROUP_ID = "group_id";

	public static String VEHICLE_CODE = "vehicle_code";

	public static String ANGLE = "angle";

	public static String LNG_ABC = "lng_abc";

	public static String ID = "id";

	public static String CARNODE_ID = "carNode_id";

	public static String SIM_CODE = "sim_code";

	public static String SELF_CODE = "self_code";

	public static String LAT_ABC = "lat_abc";
	//车辆树key
	public static String TERMINAL_CODE="terminal_code";

	/**
	 * STATION is "station_id", while STATION_ID further down is "Id"; they belong to different key
	 * groups and are not interchangeable.
	 */
	public static String STATION = "station_id";

	public static String TELEPHONE = "telephone";
	//油量
	public static String OIL_QUANTITY="oil_quantity";
	public static String ONLINE = "online";




//-------------------------------------------------------------------------------------------------
	public static int LOGIN_TIME = 3000000;

	public static int GROUP_ID_LOGISTICS = 117441648;

	/**
	 * GPS_* fields are key names for position data, not the position values themselves.
	 */
	public static String GPS_VEH_ID = "gps_veh_id";

	public static String GPS_LAT = "gps_lat";

	public static String GPS_LON = "gps_lon";

	public static String GPS_SPEED = "gps_speed";

	public static String GPS_BEARING = "gps_bearing";

	public static String GPS_ALTITUDE = "gps_altitude";


	/**
	 * Key names for video connection settings; each holds only the lookup key, never the setting.
	 */
	public static String VIDEO_IP = "video_ip";

	public static String VIDEO_PORT = "video_port";

	public static String VIDEO_USERNAME = "video_username";

	public static String VIDEO_PASSWORD = "video_password";

	public static String VIDEO_TERMINAL = "video_terminal";

	public static String VIDEO_TYPE = "video_type";

	//车主姓名
	public static String OWNERNAME = "Ownername";

	//车辆长度
	public static String VEHLEN = "VehLen";

	//线路id
	public static String LINE_ID = "ID";
	//线路名称
	public static String LINE_NAME = "Name";
	//注册人
	public static String CREATER = "Creator";
	//开始时间
	public static String START_TIME = "Start_time";
	//结束时间
	public static String END_TIME = "End_time";
	/**
	 * Line attribute keys here start with a capital letter, such as "ID" and "Name", and differ
	 * from the lower-case tree keys like "id", so case matters.
	 */
	public static String ALARM_YAW = "Alarm_Yaw";
	//线路宽度
	public static String WIDTH = "Width";
	//线路颜色
	public static String COLOR = "Color";
	//上行里程
	public static String MILES_UP = "OnMiles";
	//下行长度
	public static String MILES_DOWN = "DownMiles";
	//上行时间
	public static String TIME_UP = "Time_Up";
	//下行时间
	public static String TIME_DOWN = "Time_Down";
	//start_time_down
	public static String START_TIME_DOWN = "Start_time_xx";
	//end_time_down
	public static String END_TIME_DOWN = "End_time_xx";
	//票价
	public static String PRICE = "Tick_price";
	//空调
	public static String AIR = "Air_conditioning";
	//IC卡
	public static String IC = "Ic_card";
	//站点上行
	public static String LIST_UP = "StationList_up";
	//站点下行
	public static String LIST_DOWN = "StationList_down";
	//大车间距
	public static String BIG_DISTANCE = "BigVehicleDistance";
	//小车间距
	public static String SMALL_DISTANCE = "SmallVehicleDistance";
	//上行首站
	public static String FIRST_UP = "FirstStation_up";
	//上行末站
	public static String LAST_UP = "LastStation_up";
	//下行末站
	public static String LAST_DOWN = "LastStation_down";
	//下行首站
	public static String FIRST_DOWN = "FirstStation_down";
	//纬度偏移
	public static String LAT_OFFSET = "lat_offset";
	//经度偏移
	public static String LON_OFFSET = "lng_offset";
	/**
	 * Last line key; the station attributes after it reuse texts such as "Name", identical to
	 * LINE_NAME.
	 */
	public static String ANCHORS = "anchors";
	//站点属性
	//站点id
	public static String STATION_ID = "Id";
	//站点父id
	public static String PARENTID = "ParentID";
	//简单名字
	public static String SN = "SimpleName";
	//站点名称
	public static String NAME = "Name";
	//纬度
	public static String LAT = "offLat";
	//经度
	public static String LON = "offLon";
	//半径范围
	public static String RADIUS = "Radius";
	//备用
	public static String RESERVE = "Reserve";
	//备注
	public static String REMARK = "Remark";
	/**
	 * Push record keys and read markers; PUSH_UNREAD_FLAG is "0" and PUSH_READ_FLAG is "1", both
	 * kept as strings.
	 */
	public static String PUSH_PARAMS_USERID = "userid";
	public static String PUSH_PARAMS_START = "timestart";
	public static String PUSH_PARAMS_END = "timeend";
	public static String PUSH_RECORDS_COUNT = "count";
	public static String PUSH_TIME = "pushtime";
	public static String PUSH_VEHCODE = "vehcode";
	public static String PUSH_TITLE = "title";
	public static String PUSH_MESSAGE = "message";
	public static String PUSH_READ = "i_read";
	public static String PUSH_UNREAD_FLAG = "0";
	public static String PUSH_READ_FLAG = "1";
	//请求参数类型
	public static String TYPE = "type";
	//消息类型
	public static int PUSH_TYPE_FORECAST = 2;
	/**
	 * Push types mix forms: forecast is the int 2, while dispatch and normal are the strings "3"
	 * and "4", so a check written for one form needs conversion for the other.
	 */
	public static String PUSH_TYPE_DISPATCH = "3";
	public static String PUSH_TYPE_NORMAL = "4";
	public static String PUSH_OTHERID = "other_id";
	
	/**
	 * Values are the exact method names sent; LOADFACTOR_RECORD_METHOD, for example, sends
	 * get_idphoto_list.
	 */
	public static String PUNISHMENT_METHOD = "get_vehtriptimesexercise_record";

	public static String LOADFACTOR_RECORD_METHOD = "get_idphoto_list";
	public static String APPEAL_METHOD = "get_punishcomplain_record";
	public static String APPEAL_REASON = "Reason";
	public static String APPEAL_STATE = "State";
	public static String APPEAL_FEEDBACK = "Feedback";
	public static String PUNISHRECORDREADED = "pushrecordreaded";

//用服务器连接用的
	//回传命令
	//通知命令
	public static String COMMAND_NOTIFY = "notify_gps";
	//发送GPS终端命令
	public static String COMMAND_UPLOAD_GPS = "upload_gps";
	//注册
	public static String COMMAND_REGISTER = "register_gps_ack";

	/**
	 * Commands with an _ack twin pair a request text with its reply text: ping with ping_ack,
	 * control_report with control_report_ack.
	 */
	public static String COMMAND_PING = "ping";
	public static String COMMAND_PING_ACK = "ping_ack";
	public static String COMMAND_CONTROL_REPORT = "control_report";
	public static String COMMAND_CONTROL_REPORT_ACK = "control_report_ack";

	public static String COMMAND_REPORT_GPS = "report_gps";


	//    车辆树，线路和站点请求命令
	public static String REQUEST_TREE = "get_user_vehicle_tree";
	/**
	 * The _ex tree request is a separate command text kept beside the plain one.
	 */
	public static String REQUEST_TREE_EX = "get_user_vehicle_tree_ex";
	public static String REQUEST_LINE = "get_user_line_info";
	public static String REQUEST_STATION = "get_user_station_info";
	// 获取图片
	public static String GET_PICTURE = "get_picture_list";
	// 图片清空
	public static String DEL_PICTURE = "del_picture";

	public static String REQUEST_STATION_BY_LINE = "get_stationinfo_by_line";

	public static String REQUEST_VEHICLES = "get_Line_Vehicles";
//用服务器连接用的 end







	public static String RESULT_EXTRA = "result_extra";
	
	/**
	 * Activity request codes run from 10001 to 10023 and are distinct within this block; 10006 is
	 * not used.
	 */
	public static int REQUEST_CODE_DATA = 10001;
	public static int REQUEST_CODE_IMAGE = 10002;
	public static int REQUEST_CODE_CAMERA = 10003;
	public static int REQUEST_CODE_IMAGES = 10004;
	public static int REQUEST_CODE_PERMISSION_MUST = 10005;
	public static int REQUEST_CODE_TRIP_MANAGER = 10007;
	public static int REQUEST_CODE_TRIP_RECORD = 10008;
	public static int REQUEST_CODE_MILEAGE = 10009;
	public static int REQUEST_CODE_ALARM = 10010;
	public static int REQUEST_CODE_PUSH_RECORD = 10011;
	public static int REQUEST_CODE_LOCATTION = 10012;
	public static int REQUEST_CODE_MAINTAIN_RECORD = 10013;
	public static int REQUEST_CODE_SMS = 10014;
	public static int REQUEST_CODE_VERIFACE = 10015;
	public static int REQUEST_CODE_SCAN = 10016;
	public static int REQUEST_CODE_UPDATE = 10017;
	public static int REQUEST_CODE_PICK = 10018;
	public static int REQUEST_CODE_DRILIC = 10019;
	public static int REQUEST_CODE_APPROVAL = 10020;
	public static int REQUEST_CODE_RECORD = 10021;

	public static int REQUEST_CODE_APP_SOURCES = 10022;

	public static int APP_SOURCES_ADMINISTRATORS = 10023;

	/**
	 * Response codes 11008 and 11009 sit above the request-code range, so the two sets cannot
	 * collide.
	 */
	public static int RESPONSE_LINE = 11008;
	public static int RESPONSE_VEHICLE = 11009;
	
	/**
	 * Local database name and its table names; GPS_DATA_TABLE and GPS_DATA_TABLE1 are two separate
	 * tables.
	 */
	public static String DB_NAME = "cymeto_db";

	public static String USER_TABLE = "user_table";
	
	public static String CARNODE_TABLE = "carnode_table";

	public static String CARNODE_HISTORY_TABLE = "carnode_history_table";

	public static String GPS_DATA_TABLE = "gps_data_table";

	public static String GPS_DATA_TABLE1 = "gps_data_table1";
	
	/**
	 * Activity identifiers as strings; MAINACTIVITY holds "ReMainActivity", not "MainActivity".
	 */
	public static String LOGINACTIVITY = "loginActivity";
	
	public static String MAINACTIVITY = "ReMainActivity";
	//上次选择的车
	public static String LAST_CAR_ID="lastcarid";
	/**
	 * Preference-style keys for the last chosen vehicle and the GPS upload state.
	 */
	public static String LAST_CAR_TERMNO="lastcartermnno";
	public static String GPS_UPLOAD_OPEN="gps_upload_open";
	public static String GPS_UPLOAD_USER="gps_upload_user";
	public static String GPS_UPLOADING_FLAG="gps_uploading";
}
