/*
 * Runs on a background thread to download an XML list of servers, trying C.SERVER_URL first and
 * C.SERVER_URL_RES second. It reports to its NoLeakHandler with message 100 at the start, 101 with
 * the parsed name-to-Server map, or 102 with an error text. The outcome travels inside
 * NullPointerException messages: getServerMapByUrl stores the map in serverMap and throws with
 * C.SUCCESS_MSG, or throws with the failure reason, and doInBackground returns that message as the
 * task result. The setters fill header and content maps and return this for chaining. httpRequest
 * separately posts a form body and returns the raw reply bytes.
 */
package com.cymeto.gps_dispatch.utils;

import android.os.AsyncTask;
import android.util.ArrayMap;
import android.util.Xml;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.bean.Server;
import com.cymeto.gps_dispatch.bean.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RequestServerTask<A, T extends NoLeakHandler<?>> extends AsyncTask<A, Integer, String> {
    private NoLeakHandler<?> handler;
    /**
     * Required before execute, because onPreExecute, onPostExecute and isAlive dereference the
     * handler without a null check.
     */
    public RequestServerTask setHandler(NoLeakHandler handler) {
        this.handler = handler;
        return this;
    }

    private static final String LOCAL_ERROR = "请求服务器失败:\n";
    private static final String REMOTE_ERROR = "服务器应答失败:\n";
    private String route="req";
    private String cmd;
    private String server_id;
    private String user_id;
    private String session_id;
    /**
     * Header fields gathered by the setters; setUser, setCmd and the id setters store their values
     * under the C key constants.
     */
    private Map<String, String> headMap=new ArrayMap<>();
    private String version;
    private boolean isCompress=true;
    private Map<String, String> contentMap = new ArrayMap<>();
    private Map<String, Server> serverMap;
    private HttpURLConnection connection;
    private String url;
    private boolean isFromUser;
    private Listener listener;
    private String REQUEST_FAIL="请求连接服务器失败:";// 请求连接失败
    private String RESPONSE_FAIL="服务器应答失败:";
    private byte[] bytesResponse;
    private InputStream inputStream;
    private RequestServerTask() {
    }

    public RequestServerTask(NoLeakHandler<?> handler) {
        this.setHandler(handler);
    }



    public RequestServerTask setUrl(String url) {
        this.url = url;
        return this;
    }

    public boolean isCompress() {
        return isCompress;
    }

    public RequestServerTask setRoute(String route) {
        this.route = route;
        return this;
    }

    /**
     * Copies the user's data into headMap with fallbacks: a user id of 0 becomes an empty string,
     * a null session id becomes App.get().getImie(), and a null version name becomes "1.00". It
     * also replaces url with the user's HTTP address.
     */
    public RequestServerTask setUser(User user){
        server_id=user.getServer_ip();
        user_id= user.getUser_id()==0?"":user.getUser_id()+"";
        session_id= user.getSession_id();
        if(session_id==null) session_id= App.get().getImie();
        version= user.getVersionName()==null?"1.00":user.getVersionName();
        url=user.getHttp_address();
        headMap.put(C.SERVER_ID,server_id);
        headMap.put(C.USER_ID,user_id);
        headMap.put(C.SESSION,session_id);
        headMap.put(C.VERSION_KEY,version);
        return this;
    }

    public RequestServerTask setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public RequestServerTask setCmd(String cmd) {
        this.cmd = cmd;
        headMap.put(C.CMD,cmd);
        return this;
    }

    public RequestServerTask setServer_id(String server_id) {
        this.server_id = server_id;
        headMap.put(C.SERVER_ID,this.server_id);
        return this;
    }

    public RequestServerTask setUser_id(String user_id) {
        this.user_id = user_id;
        headMap.put(C.USER_ID,this.user_id);
        return this;
    }

    /**
     * A null session id falls back to App.get().getImie() here, as it does in setUser.
     */
    public RequestServerTask setSession_id(String session_id) {
        this.session_id = session_id;
        if(session_id==null) this.session_id= App.get().getImie();
        headMap.put(C.SESSION,this.session_id);
        return this;
    }

    public RequestServerTask setVersion(String version) {
        this.version = version;
        headMap.put(C.VERSION_KEY,this.version);
        return this;
    }

    public RequestServerTask setCompress(boolean compress) {
        isCompress = compress;
        return this;
    }
    public RequestServerTask addHeadParam(String k,String v){
        headMap.put(k,v);
        return this;
    }
    public RequestServerTask addContentParam(String k,String v){
        contentMap.put(k,v);
        return this;
    }
    /**
     * Merges into the existing map; keys already present are overwritten by the new values.
     */
    public RequestServerTask  setContentMap(final Map<String, String> map){
        contentMap.putAll(map);
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        serverMap=null;
        if(listener!=null) listener.onPre();
        // Calls handleMessage directly instead of posting, so message 100 is handled at once on
        // the UI thread. It still goes through NoLeakHandler's host and interrupt checks.
        handler.handleMessage(handler.obtainMessage(100));
    }

    @Override
    protected String doInBackground(A... params) {
        // The first execute argument must be a Boolean; it decides the arg1 flag sent back in
        // onPostExecute.
        isFromUser=(Boolean)params[0];
        try {
            getServerMapByUrl(C.SERVER_URL);
        }catch (NullPointerException e){
            // A success message means the primary list loaded and serverMap is filled, so the
            // backup address is skipped.
            if(C.SUCCESS_MSG.equals(e.getMessage())) {
                if(connection!=null) connection.disconnect();
                return e.getMessage();
            }
            if(connection!=null) connection.disconnect();
            // Any other failure retries once against the backup address and returns whatever
            // message that attempt throws, for example "请求连接服务器失败:responseCode:404".
            try {
                getServerMapByUrl(C.SERVER_URL_RES);
            }catch (NullPointerException ex){
                if(connection!=null) connection.disconnect();
                return ex.getMessage();
            }
        }
        return C.FAIL_MSG;
    }

    @Override
    protected void onPostExecute(String tip) {
        super.onPostExecute(tip);
        // arg1 is 1 when the Boolean argument was true and 2 when it was false. The message object
        // is the server map on success and the error text otherwise.
        int flag= isFromUser?1:2;
        if(tip.equals(C.SUCCESS_MSG))
            handler.handleMessage(handler.obtainMessage(101,flag,0,serverMap));
        else
            handler.handleMessage(handler.obtainMessage(102,flag,0,tip));
    }
    private String checkNull(String k,String v){
        if(v==null) throw new NullPointerException(LOCAL_ERROR+"参数"+k+"为空");
        return v;
    }
    private boolean isAlive() {  return handler.isHostAlive()&&!handler.isInterrupted();  }
    //请求服务器,获取应答
    public byte[] httpRequest(String msg,String address) {
        URL url =null;
        try {
            url= new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new NullPointerException(LOCAL_ERROR+"url地址格式错误!");
        }
        //获取连接
        HttpURLConnection  connection=null;
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            throw new NullPointerException(LOCAL_ERROR+"url连接失败!");
        }
        // Output must be enabled before getOutputStream, or the body cannot be written.
        connection.setDoInput(true); connection.setDoOutput(true); // 指示应用程序要从 URL 连接读取数据
        //POST/GET方式
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            throw new NullPointerException(LOCAL_ERROR+"POST请求失败!");
        }
        //发送包类型
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Charset", "utf-8");
        //设置请求读取时间
        if(msg.contains("login")) {
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
        }
        //发送请求包
        PrintWriter out;
        try {
            out = new PrintWriter(connection.getOutputStream());
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new NullPointerException(LOCAL_ERROR+"请求超时!");
        } catch (UnknownServiceException e) {
            e.printStackTrace();
            throw new NullPointerException(LOCAL_ERROR+"protocol doesn't support output!");
        } catch (IOException e) {  //区别超时异常与其它异常
            e.printStackTrace();
            throw new NullPointerException(LOCAL_ERROR+"发生I/O异常!");
        }
        // Closing the writer completes the request body before the status is read.
        out.print(msg); out.flush(); out.close();
        int code;
        try { code = connection.getResponseCode(); } catch (IOException e) { // 调用后连接会被打开
            //区别超时异常与其它异常
            e.printStackTrace();
            if(e instanceof SocketTimeoutException)
                throw new NullPointerException(LOCAL_ERROR + "请求服务器超时!");
            else throw new NullPointerException(LOCAL_ERROR+"请求服务器时出现错误!");
        }
        L.i("服务器链接：", code + "");
        // Any status other than 200 disconnects and fails with the code in the message.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new NullPointerException(LOCAL_ERROR+"返回码:"+code);
        }
        InputStream in;
        //获取应答包
        try {
            in = connection.getInputStream();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new NullPointerException(REMOTE_ERROR+"请求超时!!");
        } catch (UnknownServiceException e) {
            e.printStackTrace();
            throw new NullPointerException(REMOTE_ERROR+"protocol doesn't support input!");
        } catch (IOException e) {
            e.printStackTrace();
            throw new NullPointerException(REMOTE_ERROR+"获取数据流时发生I/O异常!");
        }
        //读取数据流
        int num;
        // Bytes are read one at a time into boxed integers and copied into an array afterwards.
        List<Integer> buffer= new ArrayList<>();
        try {
            while ((num= in.read())!=-1){
                // Reading stops early if the host dies or the handler is interrupted; the reply
                // then holds only the bytes read so far.
                if(!isAlive()) break;
                buffer.add(num); //n个字节
            }
        } catch (IOException e) {
            e.printStackTrace();
            try { in.close(); } catch (IOException ignored) { }
            connection.disconnect();
            throw new NullPointerException(REMOTE_ERROR+"读取数据流时发生I/O异常!");
        }
        byte[] response=new byte[buffer.size()];
        // The same check can cut the copy short, which leaves the rest of the full-length array as
        // zeros.
        for (int i = 0; isAlive() && i < buffer.size(); i++)
            response[i] = (byte) (buffer.get(i) & 0xff);
        if (connection != null)
            connection.disconnect();
        if (in != null)
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new NullPointerException(REMOTE_ERROR+"关闭流时发生I/O异常!");
            }
        return response;
    }
    /**
     * Builds a map from server_name to Server. START_DOCUMENT creates the map, each item tag
     * starts a new Server from its attributes, and each group_item adds a group to the most recent
     * Server. Every end tag stores the current Server again under its name, so re-putting the same
     * object changes nothing, while an item whose server_name matches an earlier one replaces it.
     * A document with no item returns an empty map.
     */
    private Map<String,Server> processXML(InputStream xml) throws XmlPullParserException, IOException {
        Map<String,Server> map=null;
        Server itemBean = null;
        XmlPullParser pullParser = Xml.newPullParser();//得到一个XMl解析器
        pullParser.setInput(xml, "utf-8");// 设置进来的数据(xml文件及字符编码)
        int type = pullParser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {
                case XmlPullParser.START_DOCUMENT: //0
                    map=new HashMap<>();
                    break;
                case XmlPullParser.START_TAG: //2
                    if (pullParser.getName().equals("item")) { // 服务器节点
                        itemBean = new Server();
                        itemBean.setServer_name(pullParser.getAttributeValue(null, "server_name"));
                        itemBean.setServer_ip(pullParser.getAttributeValue(null, "server_id"));
                        itemBean.setHttp_address(pullParser.getAttributeValue(null, "http_address"));
                        itemBean.setTcp_ip(pullParser.getAttributeValue(null, "tcp_address"));
                        itemBean.setTcp_port(pullParser.getAttributeValue(null, "tcp_port"));
                    }
                    if (pullParser.getName().equals("group_item")) { // 组节点
                        itemBean.addGroupItem(pullParser.getAttributeValue(null, "group_name"), pullParser.getAttributeValue(null, "group_id"),
                                pullParser.getAttributeValue(null, "welcome_url"), pullParser.getAttributeValue(null, "unusual_info"),
                                pullParser.getAttributeValue(null, "use_help"));
                        //组内车辆明细不处理
                    }
                    break;
                case XmlPullParser.END_TAG:  //３
                    if ( map!=null&&itemBean!=null) {
                        map.put(itemBean.getServer_name(), itemBean);
                    }
                    break;
                default: //4: TEXT;5: CDSECT;6: ENTITY_REF;8: DOCDECL
                    break;
            }
            type = pullParser.next();
        }
        return map;
    }
    /**
     * Fetches addr with a default GET and parses it into serverMap. Every path ends in a throw,
     * success included: a non-empty map is signalled with C.SUCCESS_MSG, and a failure with a
     * REQUEST_FAIL or RESPONSE_FAIL text. The connection is kept in a field so doInBackground can
     * disconnect it.
     */
    private void getServerMapByUrl(String addr) {
        //请求服务器
        URL url =null;
        try {
            url= new URL(addr);
        } catch (MalformedURLException e) {
            throw new NullPointerException(REQUEST_FAIL+"url格式错误"); //可能url格式错误
        }
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw new NullPointerException(REQUEST_FAIL+"获取connection出错"); // 不能获得链接
        }
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) { // 底层I/O错误
            throw new NullPointerException(REQUEST_FAIL+"获取ResponseCode出现错误"); // 不能获得
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new NullPointerException(REQUEST_FAIL+"responseCode:"+responseCode);
        }
        try {
            inputStream = connection.getInputStream();
        } catch (SocketTimeoutException e) { // 获取内容时
            throw new NullPointerException(RESPONSE_FAIL+"获取InputStream超时!");
        }  catch (IOException e) {
            throw new NullPointerException(RESPONSE_FAIL+"获取InputStream出现错误");
        }
        //解析数据
        try {
            serverMap =processXML(inputStream);
            // An empty map counts as failure, so a list with no item makes doInBackground try the
            // backup address.
            if(serverMap!=null&&serverMap.size()>0) throw new NullPointerException(C.SUCCESS_MSG);
            else throw new NullPointerException(RESPONSE_FAIL+"没有数据");
        } catch (XmlPullParserException e) {
            throw new NullPointerException(RESPONSE_FAIL+"XML解析出现错误" + e.getMessage());
        } catch (IOException e) {
            throw new NullPointerException(RESPONSE_FAIL+"获取InputStream出现错误");
        } finally {
            // The stream is closed whatever the parse result; the connection is left for the
            // caller to disconnect.
            try { inputStream.close(); } catch (IOException ignored) { }
        }
    }
    //回调接口
    public interface Listener {
        void onPre();

        void onResponse(byte[] data);

        void onError(String data);

        void onCommpletetd();

        void onFailed();
    }
}
