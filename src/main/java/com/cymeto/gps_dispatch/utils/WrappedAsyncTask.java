/*
 * Runs one JSON-over-HTTP request as an AsyncTask. Setters fill a head map and a content map;
 * doInBackground wraps them as HEAD and CONTENT JSON, posts it as form field req through
 * httpRequest and keeps the response bytes. onPostExecute then calls onResponse or onError, then
 * onCommpletetd, then onNext. Failures travel as NullPointerException whose message is the error
 * text, becoming the result string. The running task publishes its NoLeakHandler in a thread-local
 * so the static isAlive, used inside httpRequest, can tell whether the host still lives.
 */
package com.cymeto.gps_dispatch.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.util.ArrayMap;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 *  包装一次异步操作，将请求头、请求内容封装到Json格式的请求字段中，并调用前先检查各个必填基础字段防止空指针异常。
 */  
public class WrappedAsyncTask<A, T extends NoLeakHandler<?>> extends AsyncTask<A, Integer, String> {
	
    //***********************************线程池相关*************************************//
    /**
     * cpu的个数
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * 线程池的基本大小
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /**
     * 线程池的最大线程数
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT + 3;
    /**
     * 非核心线程闲置时超时
     */
    private static final int KEEP_ALIVE = 10;
    /**
     * 任务队列
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(1024);
    /**
     * 线程池
     */
    private static Executor mTHREAD_POOL_EXECUTOR = null;

    /**
     * 线程工厂
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Counts across the factory's life, so threads are named MultiTask #1, MultiTask #2 and so
        // on.
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MultiTask #" + mCount.getAndIncrement());
            //设置线程的优先级为1，最低，值为1~10；
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };
    
    //***********************************数据***********************************************//
    
    private Listener listener;
    /**http接口请求缺失字段错误描述**/
    private static final String LOCAL_ERROR = "登录请求失败:\n";
    private static final String REMOTE_ERROR = "登录应答失败:\n";
    /**
     * http地址
     */
    private String url;
    /**
     * Sent in the head JSON under C.ISCOMPRESS; true unless setCompress changes it.
     */
    private boolean isCompress = true;
    private String route = "req";
    /**
     * Both maps are copied into JSON in doInBackground, and any null value aborts the request with
     * a message naming its key.
     */
    private Map<String, String> headMap = new ArrayMap<>();
    private Map<String, String> contentMap = new ArrayMap<>();
    /**
     * Shared by all instances. The last setHandler call decides isAlive when httpRequest runs outside a task.
     */
    private static NoLeakHandler<?> handler;   
    /**
     * This task's own handler, used by isAlive while this task runs.
     */
    private NoLeakHandler<?> ownHandler;
    /**
     * The handler of the task running on the current thread.
     */
    private static final ThreadLocal<NoLeakHandler<?>> sTaskHandler = new ThreadLocal<>();
    /**
     * Filled on the worker thread in doInBackground, read in onPostExecute, and reset to null in
     * onPreExecute.
     */
    private byte[] bytesResponse;
    private String server_id;
    private String user_id;
    private String session_id;
    private String version;//客户端版本号
    private String cmd;
    
    //***********************************方法************************************************//

    public WrappedAsyncTask(NoLeakHandler<?> handler) {
        // Constructing a task also replaces the shared static handler used by httpRequest calls
        // made outside a task.
        setHandler(handler);
    }

    /**
     * 依赖API 11以上版本线程池执行异步操作，
     * @param params
     */
	public void executeDependSDK(A... params) {
        // The pool is built on first use and then shared by every task started through this
        // method.
        if (mTHREAD_POOL_EXECUTOR == null) {
            initThreadPool();
        }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.executeOnExecutor(mTHREAD_POOL_EXECUTOR,params);  
		}
	}

    private static void initThreadPool() {
        // With 4 CPUs the pool keeps 5 core threads and may grow to 7; extra threads start only
        // once the 1024-slot queue is full, idle extra threads end after 10 seconds, and a task
        // arriving when both are full is rejected.
        mTHREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    }
    
	public WrappedAsyncTask setUrl(String url) {
		this.url = url;
		return this;
	}

	public boolean isCompress() {
		return isCompress;
	}
	
	/**
	 * 设置路由
	 */
	public WrappedAsyncTask setRoute(String route){
		this.route = route;
		return this;
	}

	/**
	 * Copies login fields into the head map and sets url from the user's HTTP address, replacing
	 * any earlier setUrl; user id 0 is sent as an empty string, a null session id becomes
	 * App.get().getImie(), a null version name becomes "1.00", and a null server ip later fails
	 * checkNull.
	 */
	public WrappedAsyncTask setUser(User user){
		server_id = user.getServer_ip();
		user_id = user.getUser_id() == 0 ? "" :user.getUser_id() + "";
		session_id = user.getSession_id();
        if (session_id == null) {
            session_id = App.get().getImie();
        }
		version = user.getVersionName() == null ? "1.00" :user.getVersionName();
		url = user.getHttp_address();
		headMap.put(C.SERVER_ID, server_id);
		headMap.put(C.USER_ID, user_id);
		headMap.put(C.SESSION,session_id);
		headMap.put(C.VERSION_KEY, version);
		return this;
	}
	
	public WrappedAsyncTask setListener(Listener listener){
		this.listener = listener;
		return this;
	}

	public WrappedAsyncTask setCmd(String cmd){
		this.cmd = cmd;
		headMap.put(C.CMD, cmd);
		return this;
	}
	
	public WrappedAsyncTask setServer_id(String server_id){
		this.server_id = server_id;
		headMap.put(C.SERVER_ID, this.server_id);
		return this;
	}
	
	public WrappedAsyncTask setUser_id(String user_id){
		this.user_id = user_id;
		headMap.put(C.USER_ID, this.user_id);
		return this;
	}
	
	public WrappedAsyncTask setSession_id(String session_id){
		this.session_id = session_id;
        // As in setUser, a null session id falls back to App.get().getImie().
        if (session_id == null) {
            this.session_id = App.get().getImie();
        }
		headMap.put(C.SESSION,  this.session_id);
		return this;
	}
	
	public WrappedAsyncTask setVersion(String version){
		this.version = version;
		headMap.put(C.VERSION_KEY, this.version);
		return this;
	}
	
	public WrappedAsyncTask setCompress(boolean isCompress){
		this.isCompress = isCompress;
		return this;
	}

	public WrappedAsyncTask addHeadParam(String k,String v){
		headMap.put(k, v);
		return this;
	}

	public WrappedAsyncTask addContentParam(String k,String v){
		contentMap.put(k, v);
		return this;
	}

	public WrappedAsyncTask setContentMap(Map<String,String> map){
		// Merges into the existing content map: matching keys are overwritten and others are kept.
		contentMap.putAll(map);
		return this;
	}
	
	/**
	 * 负责回调onResponse()更新界面之前判断界面的生存状态
	 * @param handler
	 */
	public WrappedAsyncTask setHandler(NoLeakHandler handler) {
		WrappedAsyncTask.handler = handler;
		this.ownHandler = handler;
		return this;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(listener!=null){
			listener.onPre();
		}
		bytesResponse = null;
	}

	@Override
	protected String doInBackground(A[] params) {
		// Default result, kept when a JSONException is thrown because that catch leaves respStr
		// untouched.
		String respStr = LOCAL_ERROR + "输入的Json数据格式异常!";
		try {
			// Publishing ownHandler on this thread lets isAlive inside httpRequest check this
			// task's host; the finally block removes it so a reused pool thread does not carry it
			// into its next task.
			sTaskHandler.set(ownHandler);
			// url is checked before any JSON is built, so a missing address fails at once with a
			// message naming C.ADDRESS.
			this.checkNull(C.ADDRESS,this.url);
			JSONObject jsHead = new JSONObject();
			JSONObject jsContent = new JSONObject();
			for (Map.Entry<String, String> e : headMap.entrySet()) {
				jsHead.put(e.getKey(), checkNull(e.getKey(), e.getValue()));
			}
			// Added after the loop, so it replaces any head entry under the same key.
			jsHead.put(C.ISCOMPRESS, isCompress);
			
			for (Map.Entry<String, String> e : contentMap.entrySet()) {
				jsContent.put(e.getKey(), checkNull(e.getKey(), e.getValue()));
			}
			JSONObject jsParams = new JSONObject();
			jsParams.put(C.HEAD, jsHead);
			jsParams.put(C.CONTENT, jsContent);
			String data = jsParams.toString();
			// The body is the single form field req holding the JSON text, and any body containing
			// "login" gets 15-second timeouts in httpRequest.
			bytesResponse = httpRequest("req=" + data,
					checkNull(C.ADDRESS, url));
			// If the host died during the request, the possibly partial bytes are dropped: the
			// empty-message exception makes the result an empty string, so onPostExecute calls
			// onError instead of onResponse.
			if(!isAlive()){
				throw new NullPointerException("");
			}
			respStr = C.SUCCESS_MSG;
		} catch (JSONException e) {
			// 保留Json格式异常的提示
		}catch(NullPointerException e){
			// Every failure from checkNull and httpRequest arrives here, and its message becomes
			// the text later passed to onError.
			respStr = e.getMessage();
		} finally {
			sTaskHandler.remove();
		}
		return respStr;
	}

	@Override
	protected void onPostExecute(String respStr) {
		super.onPostExecute(respStr);
		if(listener!=null){
			// onResponse needs non-null bytes, at least one byte and the success text; an empty
			// 200 reply therefore reaches onError with C.SUCCESS_MSG as its tip.
			if(bytesResponse!=null && bytesResponse.length>0 && respStr.equals(C.SUCCESS_MSG)){
				listener.onResponse(bytesResponse);
			}else {
				listener.onError(respStr);
			}
			// onCommpletetd follows either branch; onFailed is not called by this class.
			listener.onCommpletetd();
		}
		// onNext runs even without a listener; it is empty here, so subclasses can override it to
		// act after each completion.
		onNext();
	}

	/**
	 * 显式地调用run()来启动一次异步操作
	 */
	public WrappedAsyncTask run() {
		run(null);
		return this;
	}
	
	/**
	 * 显式地调用run(T t)来启动一次异步操作
	 */
	public WrappedAsyncTask run(T t) {
		// The argument is not used; execute() starts the task with no parameters on AsyncTask's
		// default executor, not on the pool used by executeDependSDK.
		super.execute();
		return this;
	}

	public void onNext(){
		
	}
	
	/**
	 * 以断言来检查参数是否存在空值,若有空值以错误提示文本抛出空指针异常。 
	 * @param k
	 * @param v
	 * @return
	 */
	private String checkNull(String k, String v) {
		if (v == null) {
			// The key is part of the text, e.g. key cmd gives 登录请求失败:\n参数cmd为空.
			throw new NullPointerException(LOCAL_ERROR + "参数" + k + "为空");
		}
		return v;
	}

	/**
	 * All callbacks are made from onPreExecute or onPostExecute, so they run on the UI thread.
	 */
	public interface Listener {
		public void onResponse(byte[] data);
		public void onCommpletetd();
		public void onError(String tip);
		public void onFailed();
		public void onPre();
	}

	/**
	 * Posts loginMsg to httpAddress and returns the whole response body; every failure, including
	 * a non-200 status, is thrown as NullPointerException whose message starts with LOCAL_ERROR up
	 * to reading the status and REMOTE_ERROR from then on.
	 */
	public static byte[] httpRequest(String loginMsg, String httpAddress) {
		// 1. 打开一个客户端和服务器的通道
		URL url;
		try {
			url = new URL(httpAddress);
		} catch (MalformedURLException e) {
			throw new NullPointerException(LOCAL_ERROR + "url地址格式错误!");
		}
		HttpURLConnection uc;
		try {
			uc = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			throw new NullPointerException(LOCAL_ERROR + "url连接失败!");
		}
		// 2.把输入输出都打开，好准备用流写数据了。
		uc.setDoInput(true);
		uc.setDoOutput(true);

		// 3.设置请求方式为post
		try {
			uc.setRequestMethod("POST");
		} catch (ProtocolException e) {
			throw new NullPointerException(LOCAL_ERROR + "POST请求失败!");
		}

		// 4.准备一些请求属性
		uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		uc.setRequestProperty("Charset", "utf-8");
		// Only bodies containing "login" get explicit 15-second connect and read timeouts; others
		// keep the connection's defaults.
		if (loginMsg.contains("login")) {
			uc.setReadTimeout(15 * 1000);
			uc.setConnectTimeout(15 * 1000);
		}
		// 5.把请求数据发送给服务器
		PrintWriter out;
		try {
			out = new PrintWriter(uc.getOutputStream());
		}catch(SocketTimeoutException e){
			throw new NullPointerException(LOCAL_ERROR + "请求超时!");
		} catch (UnknownServiceException e) {
			throw new NullPointerException(LOCAL_ERROR + "protocol doesn't support output!");
		} catch (IOException e) {
			throw new NullPointerException(LOCAL_ERROR + "发生I/O异常!");
		}

		out.print(loginMsg);
		out.flush();
		out.close();
		// 上面的代码的向服务器发送一次，如果发送给服务器了，(写数据流)，所以服务器可以收到客户端发送过来的流。
		int code;
		try {
			code = uc.getResponseCode();
		} catch (IOException e) {
			if(e instanceof SocketTimeoutException){
				throw new NullPointerException(LOCAL_ERROR + "请求服务器超时!");
			}
			throw new NullPointerException(LOCAL_ERROR + "请求服务器时出现错误!");
		}
		L.i("服务器链接：" , code + "");
		// Each non-200 code maps to a fixed text, e.g. 404 gives 登录应答失败:\n无法找到文件 and 418 falls to
		// the default as 登录应答失败:\n返回码:418; the connection is closed before throwing.
		if (code != 200) {
			String errTip = REMOTE_ERROR;
			switch (code) {
				case 400:
					errTip += "请求无效" ;
					break;
				case 401:
					errTip += "未授权：登录失败" ;
					break;
				case 403:
					errTip += "禁止访问" ;
					break;
				case 404:
					errTip += "无法找到文件" ;
					break;
				case 405:
					errTip += "资源被禁止" ;
					break;
				case 406:
					errTip += "无法接受" ;
					break;
				case 407:
					errTip += "要求代理身份验证" ;
					break;
				case 410:
					errTip += "永远不可用" ;
					break;
				case 412:
					errTip += "先决条件失败" ;
					break;
				case 414:
					errTip += "请求 : URI 太长" ;
					break;
				case 500:
					errTip += " 服务器内部错误" ;
					break;
				case 501:
					errTip += "未实现" ;
					break;
				case 502:
					errTip += "网关错误" ;
					break;
				default:
					errTip += "返回码:" + code;
					break;
			}
			uc.disconnect();
			throw new NullPointerException(errTip);
		}
		InputStream in;
		try {
			in = uc.getInputStream();
		} catch (SocketTimeoutException e) {
			throw new NullPointerException(REMOTE_ERROR + "获取数据流超时!!");
		} catch (UnknownServiceException e) {
			throw new NullPointerException(REMOTE_ERROR + "protocol doesn't support input!");
		} catch (IOException e) {
			throw new NullPointerException(REMOTE_ERROR + "获取数据流时发生I/O异常!");
		}
		// Bytes are read one at a time as ints 0 to 255; reading stops at end of stream or as soon
		// as isAlive turns false.
		List<Integer> lsData = new ArrayList<Integer>();
		try {
			int data = -1;
			
			while ((data = in.read()) != -1 && isAlive()) {
				lsData.add(data);
			}
			
		} catch (IOException e) {
			uc.disconnect();
			throw new NullPointerException(REMOTE_ERROR + "读取数据流时发生I/O异常!");
		}
		byte bdata[] = new byte[lsData.size()];
		
		// The copy also stops if isAlive turns false, leaving later slots as 0; doInBackground
		// then drops the result through its own isAlive check.
		for (int i = 0; isAlive() && i < lsData.size(); i++) {
			bdata[i] = (byte) (lsData.get(i) & 0xFF);
		}
		try {
			in.close();
			uc.disconnect();
		} catch (IOException e) {
			throw new NullPointerException(REMOTE_ERROR + "关闭流时发生I/O异常!");
		}
		return bdata;
	}

	/**
	 * 判断宿主是否存活且未被中断
	 */
	private static boolean isAlive() {
		// Static, so httpRequest can call it. It uses the running task's handler, else the shared one.
		NoLeakHandler<?> h = sTaskHandler.get() != null ? sTaskHandler.get() : handler;
		// A host that is gone or an interrupted handler both count as not alive.
		return h.isHostAlive() && !h.isInterrupted();
	}
	
}
