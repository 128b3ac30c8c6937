/*
 * Builds the request texts sent to the dispatch server, and also does the HTTP and XML work around
 * them. Each builder takes a User and splices its server id, user id, session id and version name
 * into a "req=" text of single-quoted JSON-like objects. A builder returns null when the user is
 * null. Callers usually pass the built text to httpRequest, which POSTs it to an address and
 * returns the raw response bytes, with timeouts picked by which command name the text contains.
 * openConnection, sendParameter, writeMessage, readMessage, colseStream and disconnect split the
 * same exchange into steps for callers that hold the connection themselves. processXML and
 * getVersion read XML streams into a map of Server objects or a comma-joined string.
 */
package com.cymeto.gps_dispatch.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Xml;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.bean.Server;
import com.cymeto.gps_dispatch.bean.User;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The class keeps no fields, so its static methods share no state between calls and can be called
 * in any order.
 */
public class HttpRequestUtils {

    /**
     * 控制系统首页数据请求
     *
     * @param user         用户
     * @param isFaceLogin  是否人脸识别登陆
     */
    public static String requestParamsController(User user, boolean isFaceLogin) {
        // Only a head object is built, with no content object. isCompress is sent as the quoted
        // text 'true', not as a JSON boolean.
        String msg = null;
        if (user != null) {
            // isFaceLogin picks which identity fills user_id. When it is true the user's own id is
            // used, and when it is false the driver id is used instead. For example, a user with
            // user id 7 and driver id 3 sends '7' for a face login and '3' otherwise.
            msg = "req={'head':{'cmd':  'getverifyinfo','server_id':  '" + user.getServer_ip() + "','user_id':  '"
                    + (isFaceLogin ? user.getUser_id() : user.getDriver_id())
                    + "','session_id':  '" + user.getSession_id() + "','version':  '" + user.getVersionName()
                    + "','isCompress':  'true'}}";
        }
        return msg;
    }

    /**
     * 开始到站核实
     */
    public static String requestBusinessType(User user, String latitude, String longitude, String type, String phone_id
    ) {
        // Null when user is null, so a caller passing the result straight to httpRequest gets a
        // NullPointerException at the contains check there.
        String msg = null;
        if (user != null) {
            // driverid is fixed to '0', and the coordinates, type and phone id strings are
            // inserted exactly as passed. Because the text contains startarriveconfirm,
            // httpRequest gives this request its short 15 s read and 10 s connect timeouts.
            msg = "req={'head':{'cmd': 'startarriveconfirm','server_id':'" + user.getServer_ip() + "','user_id':'" + user
                    .getUser_id()
                    + "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() + "','isCompress':" +
                    " 'true'},'content':{'driverid':'0','lat':'" + latitude + "','lon':'" + longitude + "','type':'" + type +
                    "','MobileCode':'" + phone_id + "'}}";
        }
        return msg;
    }


    /**
     * 申诉投诉接口
     */
    public static String requestComplaint(User user) {
        String msg = null;
        if (user != null) {
            // This is a plain ampersand-joined key=value string with no "req=" prefix and no JSON.
            // For example, it produces url=<http
            // address>&server_id=<ip>&session_id=<sid>&user_id=<id>&version=<name>, with each
            // value joined as it is held by the user.
            msg = "url=" + user.getHttp_address() + "&" + "server_id=" + user.getServer_ip() + "&session_id=" + user
                    .getSession_id() + "&user_id=" + user.getUser_id() + "&version=" + user.getVersionName();
        }
        return msg;
    }

    /**
     * 返回字节数组 http 请求
     *
     * @param msg     请求参数,用于和服务器通信,必须是urlencoded形式
     * @param address 请求服务器地址,即web地址
     * @return 返回字节数组
     */
    public static byte[] httpRequest(String msg, String address) throws IOException {
        L.i("httpRequest:", address + msg);
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Charset", "utf-8");
        // Timeouts are chosen by substring search over the whole body, values included, and the
        // login branch is tested first. A body containing "login" anywhere, such as driver_login
        // or a field value, gets 15 s read and 10 s connect. get_user_vehicle_tree gets 45 s and
        // 30 s, and every other body gets 30 s and 20 s.
        if (msg.contains("login") || msg.contains("startarriveconfirm")) {
            connection.setReadTimeout(15000 /* milliseconds */);
            connection.setConnectTimeout(10000 /* milliseconds */);
        } else if (msg.contains("get_user_vehicle_tree")) {
            connection.setReadTimeout(45000 /* milliseconds */);
            connection.setConnectTimeout(30000 /* milliseconds */);
        } else {
            connection.setReadTimeout(30000 /* milliseconds */);
            connection.setConnectTimeout(20000 /* milliseconds */);
        }
        // getOutputStream opens the connection and starts the POST body. PrintWriter encodes the
        // characters with the platform default charset.
        PrintWriter out = new PrintWriter(connection.getOutputStream());
        out.print(msg);
        out.flush();
        // Closing the writer ends the request body, and this must happen before the response code
        // or input stream is requested.
        out.close();
        // getResponseCode blocks until the server's status line arrives, so the request really is
        // sent here.
        L.i("服务器链接：", "" + connection.getResponseCode());
        // HttpURLConnection throws an IOException from getInputStream when the status is an error
        // code. In that case the method ends with that exception and returns no bytes.
        InputStream in = connection.getInputStream();
        // Bytes are read one at a time until read() returns -1. Each value from 0 to 255 is stored
        // boxed in the list, so the final array size is only known once the stream ends.
        List<Integer> buffer = new ArrayList<>();
        int num;

        while ((num = in.read()) != -1) {
            // 将字节转换为int
            buffer.add(num);
        }
        // Each stored int is narrowed back to a signed byte with the same bit pattern. For
        // example, 200 becomes -56 and 65 stays 65. An empty response body gives a zero-length
        // array, not null.
        byte[] response = new byte[buffer.size()];
        for (int i = 0; i < buffer.size(); i++) {
            response[i] = (byte) (buffer.get(i) & 0xFF);
        }
        // The connection is disconnected before the stream is closed. Both happen only after the
        // whole body has been copied into the response array.
        connection.disconnect();
        if (in != null) {
            in.close();
        }
        return response;
    }

    /**
     * 打开URL连接，返回连接对象
     *
     * @param method
     * @param address
     * @return
     * @throws IOException
     */
    public static HttpURLConnection openConnection(int method, String address) throws IOException {
        // The URL is opened but not connected. Callers can still change settings on the returned
        // object until they write to it or read from it.
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Input and output, headers and the 5 s connect and read timeouts are set only when method
        // equals C.POST. Any other value returns the connection with its default settings.
        if (method == C.POST) {
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Charset", "utf-8");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
        }

        return connection;
    }

    /**
     * 发送请求参数
     *
     * @param connection
     * @param parameter
     * @return
     * @throws IOException
     */
    public static InputStream sendParameter(HttpURLConnection connection, String parameter) throws IOException {
        // writeBytes keeps only the low eight bits of each char, so characters above U+00FF are
        // cut down. For example, U+4E2D is sent as the single byte 0x2D. parameter must therefore
        // already be ASCII, for example URL-encoded.
        DataOutputStream dop = new DataOutputStream(connection.getOutputStream());

        dop.writeBytes(parameter);
        dop.flush();
        // Closing the DataOutputStream also closes the connection's output stream, which ends the
        // request body. The body must be complete before getInputStream is called below.
        dop.close();

        // The caller owns both the returned stream and the connection, and must release them with
        // colseStream and disconnect.
        return connection.getInputStream();
    }

    /**
     * 解析XML文件返回<code>Server_Map</code>
     *
     * @param in
     * @return
     */
    public static Map<String, Server> processXML(SharedPreferences preferences, InputStream in) throws XmlPullParserException,
            IOException {
        // The map is created on START_DOCUMENT, which is the event a freshly set-up pull parser
        // reports first. For any document the parser accepts, the method therefore returns an
        // empty or filled map rather than null.
        Map<String, Server> server_Map = null;
        // server holds the item currently being filled. It is not reset when an item ends, so
        // group_item tags that follow still attach to the last item seen.
        Server server = null;
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(in, "utf-8");

        int event = pullParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    server_Map = new HashMap<String, Server>();
                    break;

                case XmlPullParser.START_TAG:
                    // Each item tag starts a new Server from its attributes. The tcp_address
                    // attribute fills the tcp ip field, and any missing attribute leaves its field
                    // null.
                    if (pullParser.getName().equals("item")) {
                        server = new Server();
                        server.setServer_name(pullParser.getAttributeValue(null, "server_name"));
                        server.setServer_ip(pullParser.getAttributeValue(null, "server_id"));
                        server.setHttp_address(pullParser.getAttributeValue(null, "http_address"));
                        server.setTcp_ip(pullParser.getAttributeValue(null, "tcp_address"));
                        server.setTcp_port(pullParser.getAttributeValue(null, "tcp_port"));
                    }
                    // group_item adds one group entry from five of its attributes to the current
                    // server. A group_item before any item finds server null and throws a
                    // NullPointerException.
                    if (pullParser.getName().equals("group_item")) {
                        server.addGroupItem(pullParser.getAttributeValue(null, "group_item"), pullParser.getAttributeValue
                                (null, "group_id"),
                                pullParser.getAttributeValue(null, "welcome_url"), pullParser.getAttributeValue(null,
                                "unusual_info"), pullParser.getAttributeValue(null, "use_help"));
                    }
                    break;
                // Every end tag, not just </item>, stores the current server under its name. The
                // same object may be put several times, and a later item whose name matches an
                // earlier one replaces it. For example, <item server_name="A"><group_item/></item>
                // puts A twice, and the map ends with a single entry A.
                case XmlPullParser.END_TAG:
                    if (server_Map != null && server != null) {
                        server_Map.put(server.getServer_name(), server);
                    }
                    break;
            }
            event = pullParser.next();
        }

        return server_Map;
    }

    /**
     * 解析版本号
     *
     * @param in
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static String getVersion(InputStream in) throws XmlPullParserException, IOException {

        // Only start tags are checked. If several root tags appear, the last one sets the result,
        // and null is returned when none appears.
        String version = null;
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(in, "utf-8");

        int event = pullParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (pullParser.getName().equals("root")) {
                        // The three attributes named by C.VERSION_KEY, C.VERSION_TIPS and
                        // C.GPS_ACCOUNT are joined with commas. A missing attribute appears as the
                        // text "null". For example, attributes 12 and "update" with no third
                        // attribute give "12,update,null".
                        version = pullParser.getAttributeValue(null, C.VERSION_KEY) + "," + pullParser.getAttributeValue(null,
                                C.VERSION_TIPS) + "," +
                                pullParser.getAttributeValue(null, C.GPS_ACCOUNT);
                    }
                    break;
            }
            event = pullParser.next();
        }
        return version;
    }

    /**
     * 断开连接
     *
     * @param connection
     */
    public static void disconnect(HttpURLConnection connection) {
        // A null connection is accepted and ignored, so this can run in cleanup even when opening
        // the connection failed.
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * 发送消息到服务器
     *
     * @param outputStream
     * @param message      对应json格式字符串
     * @throws IOException
     */
    public static void writeMessage(OutputStream outputStream, String message) throws IOException {
        // writeBytes keeps only the low byte of each char, as in sendParameter. Closing dop also
        // closes the passed outputStream, so that stream cannot be written again after this call.
        DataOutputStream dop = new DataOutputStream(outputStream);
        dop.writeBytes(message);
        dop.flush();
        dop.close();
    }

    /**
     * 读取服务器返回的消息
     *
     * @param inputStreamReader
     * @return
     * @throws IOException
     */
    public static String readMessage(InputStreamReader inputStreamReader) throws IOException {
        // Lines are read until the end of the stream and joined with their line breaks removed, so
        // "a\nb" comes back as "ab". An empty stream gives "". The reader is left open for the
        // caller to close.
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String read;
        while ((read = bufferedReader.readLine()) != null) {
            stringBuilder.append(read);
        }
        return stringBuilder.toString();
    }

    /**
     * 关闭输入流，释放资源
     *
     * @param inputStream
     * @throws IOException
     */
    public static void colseStream(InputStream inputStream) throws IOException {
        // A null stream is skipped without error. An IOException from close still reaches the
        // caller.
        if (inputStream != null) {
            inputStream.close();
        }
    }

    /**
     * 创建服务器请求
     *
     * @param user     cmd=login的请求
     * @return 返回号用于post 请求的 String
     */
    public static String requestLogin(User user) {
        // The content carries the user's name and password from the User, plus the phone id read
        // from App.get(). Because the text contains "login", httpRequest uses the short login
        // timeouts.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd': 'login','server_id':'" + user.getServer_ip() + "','user_id':'" + user.getUser_id
                    ()
                    + "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() + "','isCompress':'true'}," +
                    "'content':{'user_name':'" + user.getUsername() + "','pass_word':'" + user.getPassword()
                    + "','phone_id':'" + App.get().getPhone_id() + "'}}";
        }
        return msg;
    }

    /**
     * 创建司机登陆请求
     *
     * @param user
     * @return driver_login的请求
     */
    public static String driverloginMsg(User user, String selfcode, String password, String veh_id) {
        // The driver name, password and vehicle id come from the arguments, not from the user. The
        // head has no isCompress field. The command text contains "login", so httpRequest uses the
        // short timeouts for it too.
        String loginMsg = null;
        if (user != null) {
            loginMsg = "req={'head':{'cmd':'driver_login','server_id':'" + user.getServer_ip() + "','user_id':'" + user.getUser_id
                    ()
                    + "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() + "'}," +
                    "'content':{'driver_name':'" + selfcode + "','pass_word':'" + password + "','veh_id':'" + veh_id + "'}}";
        }
        return loginMsg;
    }


    /**
     * 创建服务器请求，需要用户认证信息
     *
     * @param user 包含用户名，密码，server_ip,session_id
     * @return 返回号用于post请求
     */
    public static String requestMsg(User user, String cmd) {

        // This is the shared form for any command that needs only the session head: cmd is
        // inserted as given, and content is an empty object.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': '" + cmd + "','server_id': '" + user
                    .getServer_ip() + "','user_id': '" + user.getUser_id() + "','session_id': '" +
                    user.getSession_id() + "','version': '" + user.getVersionName() + "'},'content':{}}";
        }
        return reqmsg;
    }

    /**
     * 获取线路下的所有站点
     *
     * @param lineId
     * @return
     */
    public static String requestStationByLineMsg(User user, String lineId) {

        // type is fixed to '0'. lineforstationsMsg sends the same command with the same content
        // for an int line id.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': 'get_stationinfo_by_line','server_id': '" + user.getServer_ip() + "'," +
                    "'user_id': '" + user.getUser_id() + "','session_id': '" + user
                    .getSession_id() + "','version': '" + user.getVersionName() +
                    "'}," + "'content':{ 'lineid':'" + lineId + "','type':'0'}}";
        }
        return reqmsg;
    }

    /**
     * 请求维修信息
     *
     * @param user
     * @return
     */
    public static String maintainMsg(User user) {

        // veh_id in the content is filled with the user's own id, the same value as user_id in the
        // head.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': 'vehmaintenance','server_id': '" + user.getServer_ip() + "','user_id': '" + user
                    .getUser_id() + "','session_id': '" + user.getSession_id() +
                    "','version': '" + user.getVersionName() +
                    "'},'content':{ 'veh_id':'" + user.getUser_id() + "'}}";
        }
        return reqmsg;
    }

    /**
     * 用户再次检验维修，休息通知
     *
     * @param user
     * @param maintenanceid
     * @return
     */
    public static String updateMaintainMsg(User user, String maintenanceid) {

        // veh_id again takes the user id. The driver id and the given maintenance id go alongside
        // it in the content.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': 'update_maintenance','server_id': '" + user.getServer_ip() + "','user_id': '" + user
                    .getUser_id() + "','session_id': '" + user.getSession_id() +
                    "','version': '" + user.getVersionName() +
                    "'},'content':{ 'veh_id':'" + user.getUser_id() + "','driver_id': '" + user.getDriver_id() + "'," +
                    "'maintenance_id': '" + maintenanceid + "'}}";
        }
        return reqmsg;
    }

    /**
     * 更新用户信息
     *
     * @param user
     * @param update_driverinfoMap telephone,driverid,drivername,pass_word
     * @return
     */
    public static String updateDriverInfoMsg(User user, Map<String, String> update_driverinfoMap) {

        // The four values are read from the map by key. A missing key is written as the text null,
        // and a null map with a non-null user throws a NullPointerException.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': 'update_maintenance','server_id': '" + user.getServer_ip() + "','user_id': '" + user
                    .getUser_id() + "','session_id': '" + user.getSession_id() +
                    "','version': '" + user.getVersionName() +
                    "'},'content':{ 'telephone':'" + update_driverinfoMap.get("telephone") + "','driverid': '" +
                    update_driverinfoMap.get("driverid") + "','drivername': '" + update_driverinfoMap.get("drivername") +
                    "','pass_word': '" + update_driverinfoMap.get("pass_word") + "'}}";
        }
        return reqmsg;
    }

    /**
     * 修改用户登陆密码
     *
     * @param user
     * @param update_userpswMap
     * @return
     */
    public static String updateUserPsw(User user, Map<String, String> update_userpswMap) {

        // The content's user_id comes from the map and is separate from the head's user_id, which
        // always comes from the User.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': 'modify_user_passwork','server_id': '" + user.getServer_ip() + "','user_id':" +
                    " '" + user.getUser_id() + "','session_id': '" + user.getSession_id() +
                    "','version': '" + user.getVersionName() +
                    "'},'content':{ 'new_pass_word':'" + update_userpswMap.get("new_pass_word") + "','user_id': '" +
                    update_userpswMap.get("user_id") + "','old_pass_word': '" + update_userpswMap.get("old_pass_word") +
                    "'}}";
        }
        return reqmsg;
    }

    /**
     * 获取线路下某一站点之后的车辆信息列表
     *
     * @param user
     * @param lineId
     * @param lastStation
     * @return
     */
    public static String requestVehicles(User user, String lineId, String lastStation) {
        // lastStation fills last_station_id, which is the station after which vehicles are
        // requested.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': 'get_Line_Vehicles','server_id': '" + user.getServer_ip() + "','user_id': '" + user
                    .getUser_id()
                    + "','session_id': '" + user.getSession_id() + "','version': '" + user.getVersionName()
                    + "'}," +
                    "'content':{ 'line_id':'" + lineId + "','last_station_id':'" + lastStation + "'}}";
        }
        return reqmsg;
    }

    /**
     * 请求司机照片
     *
     * @param user
     * @param cmd
     * @return
     */
    public static String requestImg(User user, String cmd) {
        // cmd is chosen by the caller, and the content always re-sends the user's stored name and
        // password.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': '" + cmd + "','server_id': '" + user.getServer_ip() + "','user_id': '" + user
                    .getUser_id() + "','session_id': '" + user.getSession_id() +
                    "','version': '" + user.getVersionName() + "'},'content':" +
                    "{'user_name':'" + user.getUsername() + "','pass_word':'" + user.getPassword() + "'}}";
        }
        return reqmsg;
    }

    /**
     * 获取个人学习计划
     *
     * @param user
     * @param ip
     * @return
     */
    public static String requestStudy(User user, int ip) {
        // The int argument is written into the head's ISP field as a quoted number, so 2 becomes
        // 'ISP': '2'. No content object is sent.
        String study = null;
        if (user != null) {
            study = "req={'head':{'cmd': 'programlistselect','server_id': '" + user.getServer_ip() + "','user_id': '" + user
                    .getUser_id()
                    + "','session_id': '" + user.getSession_id() + "','version': '" + user.getVersionName() +
                    "','ISP': '" + ip + "','isCompress': 'true'}}";
        }
        return study;
    }



    /**
     * 上传视频学习记录
     *
     * @param user
     * @param group_id
     * @param id
     * @param play_time
     * @param play_kind
     * @return
     */
    public static String uploadStudyRecord(User user, String group_id, String id, String play_time, String play_kind,
                                            boolean isFaceLogin) {
        // group_id is sent as plan_id. isFaceLogin picks the user id or the driver id for the
        // head, as in requestParamsController.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd': 'programrecodechange','server_id':'" + user.getServer_ip() + "','user_id':'" +
                    (isFaceLogin ? user.getUser_id() : user.getDriver_id()) +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName() + "'},'content':" +
                    "{'id':'" + id + "','plan_id':'" + group_id + "'," +
                    "'play_time':'" + play_time + "','play_kind':'" + play_kind + "'}}";
        }
        return msg;
    }

    /**
     * 上传视频学习记录
     *
     * @param user
     * @param group_id
     * @param id
     * @param play_time
     * @param play_kind
     * @return
     */
    public static String uploadStudyRecord(User user, String group_id, String id, String play_time, String play_kind) {
        // This overload always uses the user id in the head, so its output equals the six-argument
        // form called with isFaceLogin true.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd': 'programrecodechange','server_id':'" + user.getServer_ip() + "','user_id':'" +
                    user.getUser_id() +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName() + "'},'content':" +
                    "{'id':'" + id + "','plan_id':'" + group_id + "'," +
                    "'play_time':'" + play_time + "','play_kind':'" + play_kind + "'}}";
        }
        return msg;
    }

    /**
     * 获取考试结果
     *
     * @param user
     * @param firstTime
     * @param lastTime
     * @return
     */
    public static String requestTestResult(User user, String firstTime, String lastTime) {
        // The two time strings are inserted unchanged as firstTime and lastTime, so their format
        // is whatever the caller passes.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd': 'testresultlist','server_id':'" + user.getServer_ip() + "','user_id':'" + user
                    .getUser_id() +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName() + "'},'content':" +
                    "{'firstTime':'" + firstTime + "','lastTime':'" + lastTime + "'}}";
        }
        return msg;
    }

    /**
     * 删除照片请求
     *
     * @param user
     * @param itemId
     * @return
     */
    public static String delImg(User user, String itemId) {
        // The user's stored password is re-sent in the content next to the item id being deleted.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': 'del_picture','server_id': '" + user.getServer_ip() + "','user_id': '" + user
                    .getUser_id() +
                    "','session_id': '" + user.getSession_id() + "','version': '" + user
                    .getVersionName() +
                    "'}," + "'content':{'item_id':'" + itemId + "','pass_word':'" + user.getPassword() + "'}}";
        }
        return reqmsg;
    }

    /**
     * 删除车辆托运单照片
     *
     * @param user
     * @param itemId
     * @return
     */
    public static String delFactorImg(User user, String itemId) {
        // Same shape as delImg, with only the command changed to del_shipping.
        String reqmsg = null;
        if (user != null) {
            reqmsg = "req={'head':{'cmd': 'del_shipping','server_id': '" + user.getServer_ip() + "','user_id': '" + user
                    .getUser_id() + "','session_id': '" + user.getSession_id() +
                    "','version': '" + user.getVersionName() +
                    "'}," + "'content':{'item_id':'" + itemId + "','pass_word':'" + user.getPassword() + "'}}";
        }
        return reqmsg;
    }

    /**
     * 历史轨迹请求
     *
     * @param user
     * @param vehid
     * @param begintime
     * @param endtime
     * @return
     */
    public static String historyMsg(User user, String vehid, String begintime, String endtime) {
        // begintime and endtime are sent under the keys begindate and enddate.
        String historymsg = null;
        if (user != null) {
            historymsg = "req={'head':{'cmd': 'get_history','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user
                    .getVersionName() + "'}," +
                    "'content':{'vehid':'" + vehid + "','begindate':'" + begintime + "','enddate':'" +
                    endtime + "'}}";
        }
        return historymsg;
    }

    /***************************************下面是调度系统相关操作****************************************************************************************************************/
    /**
     * 行程报告请求
     * <p/>
     * 参数键：begindate, enddate, parmtype, parmvalues, m_linelist, isStart
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String tripReport(User user, Map<String, String> parameters) {
        // Six keys are read from parameters: begindate, enddate, parmtype, parmvalues, m_linelist
        // and isStart. Any absent key is sent as the text null.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_veh_triptime_plexercise','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user
                    .getVersionName() + "'},'content':" +
                    "{'begindate':'" + parameters.get("begindate") + "','enddate':'" +
                    parameters.get("enddate") + "','parmtype':'" + parameters.get("parmtype") + "','parmvalues':'" + parameters.get
                    ("parmvalues")
                    + "','m_linelist':'" + parameters.get("m_linelist") + "','isStart':'" + parameters.get("isStart") + "'}}";
        }
        return msg;
    }

    /**
     * 车辆维修记录查询
     *
     * @param user
     * @param parameters time_start, time_end, vehs
     * @return
     */
    public static String MaintainReport(User user, Map<String, String> parameters) {
        // parameters must hold time_start, time_end and vehs, and vehs is sent as a single string.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_veh_maintenance','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user
                    .getVersionName() + "'},'content':" +
                    "{'time_start':'" + parameters.get("time_start") + "','time_end':'" + parameters
                    .get("time_end") + "'," +
                    "'vehs':'" + parameters.get("vehs") + "'}}";
        }
        return msg;
    }

    /**
     * 车务通信
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String appToBoardSms(User user, Map<String, String> parameters) {
        // uid, vid and msg are copied from parameters, and the message text is inserted unchanged.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'app_send_message','server_id':'" + user.getServer_ip() + "','user_id':'" + user
                    .getUser_id() +
                    "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() + "'},'content':" +
                    "{'uid':'" + parameters.get("uid") + "','vid':'" + parameters.get("vid") + "','msg':'" + parameters
                    .get("msg") + "'}}";
        }
        return msg;
    }


    /**
     * 请求时间段内车辆排班信息 ---------调度（行车日志）
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String tripManager(User user, Map<String, String> parameters) {
        // Six keys are read from parameters. Note the mixed case: lineId, driverId and
        // vehicleIdList are looked up with exactly that capitalisation.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_dispatch_record','server_id':'" + user
                    .getServer_ip() + "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName() + "'},'content':" +
                    "{'begindate':'" + parameters.get("begindate") +
                    "','enddate':'" + parameters.get("enddate") + "','lineId':'" + parameters.get("lineId") + "'," +
                    "'driverId':'" + parameters.get("driverId") + "','stationtype':'" + parameters.get("stationtype") +
                    "','vehicleIdList':'" + parameters.get("vehicleIdList") + "'}}";
        }
        return msg;
    }

    /**
     * 串车操作
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String changeDispatch(User user, Map<String, String> parameters) {
        // first_vehid and second_vehid name the two vehicles. bz, dtbegin and dtend are copied
        // from the same map.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'change_dispatch','server_id':'" + user.getServer_ip() + "','user_id':'" + user
                    .getUser_id() +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName() + "'},'content':" +
                    "{'first_vehid':'" + parameters.get("first_vehid") + "','second_vehid':'" + parameters.get
                    ("second_vehid") +
                    "','bz':'" + parameters.get("bz") + "','dtbegin':'" + parameters
                    .get("dtbegin") + "','dtend':'" + parameters.get("dtend") + "'}}";
        }
        return msg;
    }

    /**
     * 修改单辆车的排班信息
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String modifyDispatch(User user, Map<String, String> parameters) {
        // Did, ivehicleid, bz and starttime are read from parameters to change one vehicle's
        // entry.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'modify_perveh_dispatch','server_id':'" + user.getServer_ip() + "','user_id':'" + user
                    .getUser_id() +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName() + "'},'content':" +
                    "{'Did':'" + parameters.get("Did") +
                    "','ivehicleid':'" + parameters.get("ivehicleid") + "','bz':'" + parameters.get("bz") + "'," +
                    "'starttime':'" + parameters.get("starttime") + "'}}";
        }
        return msg;
    }

    /**
     * 修改多辆车排班信息 (删除排班)
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String modifyDispatchs(User user, Map<String, String> parameters) {
        // Like modifyDispatch but without starttime and with the command modify_lotveh_dispatch.
        // The content orders bz before ivehicleid.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'modify_lotveh_dispatch','server_id':'" + user.getServer_ip() + "','user_id':'" + user
                    .getUser_id() +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName() + "'},'content':" +
                    "{'Did':'" + parameters.get("Did") +
                    "','bz':'" + parameters.get("bz") + "','ivehicleid':'" + parameters.get("ivehicleid") + "'}}";
        }
        return msg;
    }

    /**
     * 查询推送记录
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String pushRecord(User user, Map<String, String> parameters) {
        // pushRecord, pushRecordCount and pushRecordFive build the same content from timestart and
        // timeend, and differ only in the command name.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_push_record_Ex','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName()
                    + "'},'content':{'timestart':'" + parameters.get("timestart") +
                    "','timeend':'" + parameters.get("timeend") + "'}}";
        }
        return msg;
    }

    /**
     * 确认数量
     * 参数：
     * Timestart：开始时间
     * Timeend：结束时间
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String pushRecordCount(User user, Map<String, String> parameters) {
        // The keys looked up are lower-case timestart and timeend, not the capitalised names in
        // the method's own comment.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_push_record_count','server_id':'" + user.getServer_ip() + "','user_id':'" + user
                    .getUser_id() +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName()
                    + "'},'content':{'timestart':'" + parameters.get("timestart") + "','timeend':'" + parameters.get
                    ("timeend") + "'}}";
        }
        return msg;
    }

    /**
     * 获取用户证件照片
     *
     * @param user
     * @return
     */
    public static String idphotoselect(User user) {
        // This sends only the session head, with an empty content object.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'idphotoselect','server_id':'" + user.getServer_ip() + "','user_id':'" + user
                    .getUser_id() +
                    "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() +
                    "'},'content':{}}";
        }
        return msg;
    }

    /**
     * 5分钟内车辆
     *
     * @param user
     * @param parameters timestart, timeend
     * @return
     */
    public static String pushRecordFive(User user, Map<String, String> parameters) {
        // timestart and timeend are sent as given. The window length is set by the caller's
        // values, not by this method.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_push_record_five','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName()
                    + "'},'content':{'timestart':'" + parameters.get("timestart") +
                    "','timeend':'" + parameters.get("timeend") + "'}}";
        }
        return msg;
    }

    /**
     * 申诉查询接口
     *
     * @param user
     * @return
     */
    public static String appealRecord(User user) {
        // Only the session identity is sent, with an empty content object.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_punishcomplain_record','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() +
                    "','session_id':'" + user.getSession_id() +
                    "','version':'" + user.getVersionName()
                    + "'},'content':{}}";
        }
        return msg;
    }


    /**
     * 查询处罚情况接口
     */

    public static String punishRecord(String method, User user, String timestart, String timeend) {
        // Both station ids and the vehicle id default to empty strings. An empty vehicle id makes
        // the full overload use the user's own id.
        return punishRecord(method, user, timestart, timeend, "", "", "");
    }

    /**
     * The station ids are empty, and vehID replaces the user id in the head when it is non-empty.
     */
    public static String punishRecord(String method, User user, String timestart, String timeend, String vehID) {
        return punishRecord(method, user, timestart, timeend, "", "", vehID);
    }

    /**
     * Only the station ids are filled. The empty vehicle id keeps the user's id in the head.
     */
    public static String punishRecord(String method, User user, String timestart, String timeend, String sStationID, String
            eStationID) {
        return punishRecord(method, user, timestart, timeend, sStationID, eStationID, "");
    }

    public static String punishRecord(String method, User user, String timestart, String timeend, String sStationID, String
            eStationID, String vehID) {
        String msg = null;
        // TextUtils.isEmpty treats null and "" alike, so either gives the user's id. Any other
        // value becomes the head user_id; for example, vehID "1024" sends user_id '1024'. The
        // vehicle id never appears in the content.
        String s = TextUtils.isEmpty(vehID) && user != null ? user.getUser_id() + "" : vehID;
        if (user != null) {
            // method is the command name chosen by the caller. Empty station ids are sent as ''.
            msg = "req={'head':{'cmd':'" + method + "','server_id':'" + user.getServer_ip()
                    + "','user_id':'" + s +
                    "','session_id':'" + user.getSession_id()
                    + "','isCompress':'true','version':'" + user.getVersionName()
                    + "'},'content':{'timestart':'" + timestart + "','station_id_start':'" + sStationID + "'," +
                    "'station_id_end':'" + eStationID + "','timeend':'" + timeend + "'}}";
        }
        return msg;
    }

    /***
     * 代办信息中心全部设为已读
     * @param user
     * @param method
     * @return
     */
    public static String RequestSetAllRead(User user, String method) {
        // method is the command name, and the content is an empty object.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'" + method + "','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() +
                    "'},'content':{}}";
        }
        return msg;
    }

    /**
     * 开发报警查询记录请求
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String alarmRecord(User user, Map<String, String> parameters) {
        // Five keys are read from parameters: begindate, enddate, type, strid and listtype.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_alarm','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user
                    .getVersionName() + "'},'content':" +
                    "{'begindate':'" + parameters.get("begindate") + "','enddate':'" + parameters.get("enddate") + "','type'" +
                    ":'" + parameters.get("type") +
                    "','strid':'" + parameters.get("strid") + "','listtype':'" + parameters.get("listtype") + "'}}";
        }
        return msg;
    }

    /**
     * 里程信息查询
     *
     * @param user
     * @param parameters
     * @return
     */
    public static String mileageRecord(User user, Map<String, String> parameters) {
        // issummary is copied as a string, so a caller's flag must already be in the text form the
        // server expects.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_veh_mileage','server_id':'" + user.getServer_ip()
                    + "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id()
                    + "','version':'" + user.getVersionName() + "'},'content':" +
                    "{'time_start':'" + parameters.get("time_start") + "','time_end':'" + parameters.get("time_end") +
                    "','type':'" + parameters.get("type") +
                    "','vehs':'" + parameters.get("vehs") + "','issummary':'" + parameters.get("issummary") + "'}}";
        }
        return msg;
    }


    /***
     * 获取所有站点名称 （司机获客）
     *
     * @param user
     * @return
     */

    public static String getAllStation(User user) {
        // isCompress is sent as 'false' here, unlike the other isCompress requests, and there is
        // no content object.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_user_station_info','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user
                    .getVersionName() + "','isCompress':'false'}}";
        }
        return msg;
    }

    /**
     * 获取经过站点的线路名称及简称
     * @param user
     * @return
     */
    public static String getNavLine(User user, String stationIds) {
        // stationIds is sent as one string. Joining several ids into it is left to the caller.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_line_bystations','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user
                    .getVersionName() + "'},'content':{'stationids':'" + stationIds + "'}}";
        }
        return msg;
    }


    /**
     * 查询线路下所有站点的经纬度
     *
     * @param user
     * @param lineid
     * @return
     */
    public static String lineforstationsMsg(User user, int lineid) {
        // The int line id is turned into text by concatenation, so 15 is sent as '15'. type is
        // fixed to '0'.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'get_stationinfo_by_line','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() +
                    "'},'content':{'lineid':'" + lineid + "','type':'0'}}";
        }
        return msg;
    }

    /**
     * 查询线路下所有锚点的经纬度
     *
     * @param user
     * @param lineid
     * @return
     */
    public static String lineforanchorMsg(User user, int lineid) {
        // Same content as lineforstationsMsg, including type '0', but with the command
        // get_polygon_anchor.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd': 'get_polygon_anchor','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() +
                    "'},'content':{'lineid':'" + lineid + "','type':'0'}}";
        }
        return msg;
    }

    /**
     * 查询车辆信息
     *
     * @param user
     * @param vehid
     * @return
     */
    public static String getVehInfosByVehid(User user, int vehid) {
        // The int vehicle id is quoted as text in vehid.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd': 'get_vehicle_info','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() +
                    "'},'content':{'vehid':'" + vehid + "'}}";
        }
        return msg;
    }


    /**
     * 获取证书照片
     *
     * @param user
     * @param vehid
     * @return
     */
    public static String getLicensePicsByVehid(User user, String vehid) {
        // The head's user_id is filled with vehid instead of the user's id, and the content is
        // empty.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd': 'idphotolistselect','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + vehid + "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() +
                    "','isCompress':'true'},'content':{}}";
        }
        return msg;
    }

    /**
     * 修改车辆信息
     *
     * @param user
     * @param parameters vehid, vehcode, vehnumber, simcode, termno, termtype, makeno, vedioid, vehgroupid
     * @return
     */
    public static String modifyVehMsg(User user, Map<String, String> parameters) {

        // Nine keys are read from parameters, and each absent key is written as null.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd':'update_vehicle_info','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id()
                    + "','version':'" + user.getVersionName()
                    + "','isCompress':'true'},'content':{'vehid':'" + parameters.get("vehid")
                    + "','vehcode':'" + parameters.get("vehcode") + "','vehnumber':'" + parameters.get
                    ("vehnumber") + "','simcode':'" + parameters.get("simcode")
                    + "','termno':'" + parameters.get("termno") + "','termtype':'" + parameters
                    .get("termtype") + "','makeno':'" + parameters.get("makeno") + "'," +
                    "'vedioid':'" + parameters.get("vedioid") + "','vehgroupid':'" + parameters.get
                    ("vehgroupid") + "'}}";
        }
        return msg;
    }

    /**
     * 添加车辆
     *
     * @param user
     * @param parameters vehid, vehcode, vehnumber, simcode, termno, termtype, makeno, vedioid, vehgroupid
     * @return
     */
    public static String addVeh(User user, Map<String, String> parameters) {
        String msg = null;
        if (user != null) {
            // The command and fields are the same as in modifyVehMsg, so the two methods return
            // equal text for the same user and map.
            msg = "req={'head':{'cmd':'update_vehicle_info','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user
                    .getVersionName() +
                    "','isCompress':'true'},'content':{'vehid':'" + parameters.get("vehid")
                    + "','vehcode':'" + parameters.get("vehcode") + "','vehnumber':'" + parameters.get
                    ("vehnumber") + "','simcode':'" + parameters.get("simcode")
                    + "','termno':'" + parameters.get("termno") + "','termtype':'" + parameters
                    .get("termtype") + "','makeno':'" + parameters.get("makeno") + "'," +
                    "'vedioid':'" + parameters.get("vedioid") + "','vehgroupid':'" + parameters.get
                    ("vehgroupid") + "'}}";
        }
        return msg;
    }

    /**
     * 获取终端类型
     *
     * @param user
     * @return
     */
    public static String termtypeMsg(User user) {
        // The head is sent without isCompress and without a content object.
        String msg = null;
        if (user != null) {
            msg = "req={'head':{'cmd': 'get_term_type','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName() +
                    "'}}";
        }
        return msg;
    }

    /***
     * 查询推送设置类型
     * @param user
     * @return
     */
    public static String requtPushSettings(User user) {
        String msg = null;
        if (user != null) {
            // The head only: no content object is added.
            msg = "req={'head':{'cmd': 'pushedqueryall','server_id':'" + user.getServer_ip() + "','user_id':'" + user.getUser_id() + "'" +
                    "," +
                    "'session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName()
                    + "'}}";
        }
        return msg;
    }

    /***
     * 更新推送设置
     *
     * @param user
     * @param type 推送ID
     * @return
     */

    public static String requestPushSetUp(User user, String type, String flag) {
        String msg = null;
        if (user != null) {
            // type is written to the content's id field, and flag is written unchanged.
            msg = "req={'head':{'cmd': 'pushedsetup','server_id':'" + user.getServer_ip() + "','user_id':'" + user.getUser_id() + "'" +
                    "," +
                    "'session_id':'" + user.getSession_id() + "','version':'" + user.getVersionName()
                    + "'},'content':{'id':'" + type + "','flag':'" + flag + "'}}";
        }
        return msg;
    }

    /***
     * 晚点核实-查询
     * @param user
     * @param paramsMap id
     * @return
     */
    public static String approveOvertimeApply(User user, Map<String, String> paramsMap) {
        String msg = null;
        if (user != null) {
            // Only id is read from paramsMap. A missing key is sent as the text null.
            msg = "req={'head':{'cmd': 'overtimesingleselect','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" +
                    user.getSession_id() + "','version':'" + user.getVersionName() +
                    "'},'content':{'id':'" + paramsMap.get("id") + "'}}";
        }
        return msg;
    }

    /**
     * 晚点核实-核实
     *
     * @param user
     * @param paramsMap id, flag, remark
     * @return
     */
    public static String approveOvertimeCheck(User user, Map<String, String> paramsMap) {
        String msg = null;
        if (user != null) {
            // id, flag and remark are read from paramsMap, and remark is inserted as free text.
            msg = "req={'head':{'cmd': 'overtimecheck','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" +
                    user.getSession_id() + "','version':'" + user.getVersionName() +
                    "'},'content':{'id':'" + paramsMap.get("id")
                    + "','flag':'" + paramsMap.get("flag")
                    + "','remark':'" + paramsMap.get("remark") + "'}}";
        }
        return msg;
    }

    /***
     * 根据车辆终端号查询车辆信息，查询条件为车辆终端号完全匹配
     *
     * @param user
     * @param termno
     * @return
     */
    public static String getVehInfosByTemno(User user, String termno) {
        String msg = null;
        if (user != null) {
            // termno is sent as term_no.
            msg = "req={'head':{'cmd': 'selectvehicleinfobytermno','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" +
                    user.getSession_id() + "','version':'" + user.getVersionName() +
                    "'},'content':{'term_no':'" + termno + "'}}";
        }
        return msg;
    }

    /***
     * 获取承运人信息
     *
     * @param user
     * @return
     */
    public static String getCarrierData(User user) {
        String msg = null;
        if (user != null) {
            // The head carries server, user and session ids only, with no version field and no
            // content object.
            msg = "req={'head':{'cmd': 'get_carrier_data','server_id':'" + user.getServer_ip() +
                    "','user_id':'" + user.getUser_id() + "','session_id':'" +
                    user.getSession_id() + "'}}";
        }
        return msg;
    }
}
