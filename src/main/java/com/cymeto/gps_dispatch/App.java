/*
 * Holds the process-wide state of the app as its Application object: the current user, the vehicle
 * tree maps and lists, stations, the last known locations, and the IDpsdkCore handle with its
 * login state. onCreate installs a crash handler, LeakCanary and BlockCanary in every process, but
 * only the main process initialises JPush, the database, the last user, the broadcast manager, the
 * lifecycle callbacks and the singleton reachable through get(). The lifecycle callbacks style
 * each window, set its status bar colour, route connectivity changes to the resumed screen and
 * update the launcher badge on pause. A Timer drives GetSession to refresh the server session, and
 * popToast and popNotify share one toast. Parcelling writes and reads a fixed subset of fields in
 * the same order.
 */
package com.cymeto.gps_dispatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.Node;
import com.TYPE;
import com.amap.api.location.AMapLocation;
import com.dh.DpsdkCore.IDpsdkCore;
import com.dh.DpsdkCore.Return_Value_Info_t;
import com.dh.DpsdkCore.fDPSDKStatusCallback;
import com.github.moduth.blockcanary.BlockCanary;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.cymeto.gps_dispatch.activity.ForensicsActivity;
import com.cymeto.gps_dispatch.activity.MainActivity;
import com.cymeto.gps_dispatch.activity.UserPwdLoginActivity;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.bean.User;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.cymeto.gps_dispatch.util.DBManager;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.Installation;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.viewwidget.ImmersedStatusBar;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable only carries the fields listed in writeToParcel. The running instance is exposed
 * through get(), which reads SHolder.instance.
 */
public class App extends MultiDexApplication implements Parcelable {

	private static final String Tag = "App";
	private User user;
	private SharedPreferences shpref;
	private AMapLocation location;
	private Location gpsLocation;
	private String phone_id;
	/**
	 * Starts at -1 because getSequnce_id pre-increments, so the first number handed out is 0.
	 */
	private int sequnce_id = -1;
	/**
	 * getTreeMap returns treeMapAllParams instead of this map whenever that one is non-empty.
	 */
	private Map<Integer, CarNode> treeMap;
	private Map<Integer, CarNode> treeMapAllParams;
	private List<CarNode> roots, lines, showNodes;
	private CarNode lastCarNode;
	private Map<String, Integer> previewMap;
	private Map<String, Station> stations;
	private Node cametaRoot;
	private List<CarNode> chooseCarNodes;
	/**
	 * Set by onActivityResumed and disposed and nulled by onActivityPaused.
	 */
	private Disposable internetDisposable;
	/**
	 * Reset to false by clear().
	 */
	private boolean hasloginSucceed = false;
	/**
	 * The reflection handles below are filled by initInputController and stay null if a lookup
	 * throws.
	 */
	InputMethodManager                 inputMethodManager;
	Field                              mServedViewField;
	Field                              mHField;
	Method                             finishInputLockedMethod;
	Method                             focusInMethod;

	public Location getGpsLocation() {
		return gpsLocation;
	}

	public void setGpsLocation(Location pGpsLocation) {
		gpsLocation = pGpsLocation;
	}

	public App() {}

	public Map<Integer, CarNode> getTreeMapAllParams() {
		return treeMapAllParams;
	}

	public void setTreeMapAllParams(Map<Integer, CarNode> pTreeMapAllParams) {
		treeMapAllParams = pTreeMapAllParams;
	}

	public List<CarNode> getChooseCarNodes() {
		return chooseCarNodes;
	}

	public void setChooseCarNodes(List<CarNode> chooseCarNodes) {
		this.chooseCarNodes = chooseCarNodes;
	}

	/**
	 * Skips null entries and ones already disposed, so it can be called again on the same
	 * disposable without harm.
	 */
	private void safelyDispose(Disposable... disposables){
		for (Disposable subscription : disposables){
			if (subscription != null && !subscription.isDisposed()){
				subscription.dispose();
			}
		}
	}

	/**
	 * Static, and null until onCreate has run in the main process.
	 */
	public static  LocalBroadcastManager getmLBCM() {
		return mLBCM;
	}

	/**
	 * Returns null in any process other than the main one, and before onCreate has assigned the
	 * holder.
	 */
	public static synchronized App get() {
		return SHolder.instance;
	}
	public void setCametaRoot(Node cametaRoot) {
		this.cametaRoot = cametaRoot;
	}

	public Node getCametaRoot() {
		return cametaRoot;
	}

	/**
	 * Builds a Node tree by recursing into each element of "childs". "id", "type", "deviceId" and
	 * "name" are optional; "isOnline" and "childs" are required, so a missing one throws
	 * JSONException and aborts the whole tree. The type stays TYPE.Veh unless a TYPE constant's
	 * value equals the JSON integer, and the first match wins.
	 */
	private Node getNodeFromJson(JSONObject js) throws JSONException {
		Node root = new Node();
		if (js.has("id"))           root.id = js.getString("id");
		root.type = TYPE.Veh;
		if (js.has("type")) {
			int type = js.getInt("type");
			for (TYPE t: TYPE.values()){
				if (t.getValue() == type){
					root.type = t;
					break;
				}
			}
		}
		if (js.has("deviceId"))     root.deviceId = js.getString("deviceId");
		if (js.has("name"))         root.name = js.getString("name");
		root.isOnline = js.getBoolean("isOnline");

		JSONArray ja = js.getJSONArray("childs");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject child = ja.getJSONObject(i);
			root.childs.add(getNodeFromJson(child));
		}
		return root;
	}

	/**
	 * Created lazily by getOkHttp3Client.
	 */
	private OkHttpClient client;


	/**
	 * Shared by popToast and popNotify. It is created by whichever caller comes first, and each
	 * call then overwrites its gravity, duration and view.
	 */
	private ToastCompat         toast;

	/**
	 * Inflates a fresh layout on every call and shows it bottom-centred, 200 px above the bottom
	 * edge. The toast is built on the application context, so it does not hold the calling screen.
	 */
	public void popToast(Context context, String text) {
		@SuppressLint("InflateParams") View v = (LayoutInflater.from(context)).inflate(R.layout.app_toast, null);
		TextView tv = (TextView) v.findViewById(R.id.toast_message);
		tv.setText(text);
		if(null == toast)
			toast = new ToastCompat(context.getApplicationContext());

		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 200);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(v);
		toast.show();
	}

	/**
	 * These levels select the title, icon and text colour in popNotify. MyHandler passes them
	 * through msg.arg1.
	 */
	public static final int TIPS = 1;//温馨提示
	public static final int NOTIFY = 2;//提醒
	public static final int ALARM = 3;//警告

	/**
	 * Uses the TIPS level and a delay of 0.
	 */
	public void popNotify(String text) {
		popNotify(this, text, TIPS);
	}

	public void popNotify(App app, String text, int level) {
		popNotify(app, text, 0, level);
	}

	/**
	 * The delay is passed straight to setDuration. Toast.LENGTH_SHORT is 0 and LENGTH_LONG is 1,
	 * so a delay of 0 gives a short toast. Any level other than the three constants leaves the
	 * layout's own title, icon and text colour.
	 */
	public void popNotify(App app, String text, int delay, int level) {

		@SuppressLint("InflateParams") View v = (LayoutInflater.from(app)).inflate(R.layout.app_notify, null);
		TextView title = (TextView) v.findViewById(R.id.app_nofity_title);
		TextView tv = (TextView) v.findViewById(R.id.app_notify_message);
		ImageView  iv = (ImageView) v.findViewById(R.id.app_notify_icon);

		switch (level) {
			case TIPS :
				title.setText("温馨提示");
				iv.setBackground(getResources().getDrawable(R.drawable.app_tips));
				tv.setTextColor(Color.BLACK);
				break;
			case NOTIFY :
				title.setText("提醒");
				iv.setBackground(getResources().getDrawable(R.drawable.app_notify));
				tv.setTextColor(Color.BLUE);
				break;
			case ALARM :
				title.setText("警告");
				iv.setBackground(getResources().getDrawable(R.drawable.app_alarm));
				tv.setTextColor(Color.RED);
				break;
			default:
				break;
		}
		tv.setText(text);
		if(null == toast)
			toast = new ToastCompat(app);

		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(delay);
		toast.setView(v);
		toast.show();
	}

	/**
	 * Built on the first call and returned unchanged afterwards, so the 10 s connect and 15 s read
	 * and write timeouts apply to every caller.
	 */
	public OkHttpClient getOkHttp3Client() {
		if (client == null) {
			OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
			client = builder.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)
				.build();
		}
		return client;
	}

	/**
	 * Resolved once when the class loads, then passed as bytes to DPSDK_SetLog in initApp.
	 */
	private static final String log_PATH = Environment.getExternalStorageDirectory().getPath() + "/DPSDKlog.txt";

	/**
	 * getDpsdkHandle only exposes the SDK handle while this is 1.
	 */
	private int                 m_loginHandle    = 0;//0未登陆，1已登陆


	/**
	 * initApp stores the handle returned by DPSDK_Create in nReturnValue, and every later
	 * IDpsdkCore call reads it from there.
	 */
	private Return_Value_Info_t m_ReValue        = new Return_Value_Info_t();
	/**
	 * Holds the return code of the last IDpsdkCore call; it is only logged and parcelled.
	 */
	private int                 m_nLastError     = 0;
	public static final String LAST_GPS_PATH = Environment.getExternalStorageDirectory().getPath() + "/LastGPS.xml";
	/**
	 * Kept static so that onTerminate can unregister the same instance that onCreate registered.
	 */
	private static MyActivityLifecycleCallbacks lifecycleCallbacks;

	private RefWatcher refWatcher;

	/**
	 * Inside LeakCanary's own analyzer process this returns the disabled watcher instead of
	 * installing again.
	 */
	private RefWatcher setupLeakCanary() {
		return LeakCanary.isInAnalyzerProcess(this)
			? RefWatcher.DISABLED
			: LeakCanary.install(this);
	}

	/**
	 * Casts the application context to App, so it throws ClassCastException if the application is
	 * not this class.
	 */
	public static RefWatcher getRefWatcher(Context context) {
		App leakApplication = (App) context.getApplicationContext();
		return leakApplication.refWatcher;
	}

	/**
	 * Finds this process's name by matching its pid against the running processes. It returns ""
	 * if no entry matches, and onCreate then treats the process as a secondary one.
	 */
	private String getCurrentProcessName() {
		String currentProcName = "";
		int    pid             = android.os.Process.myPid();
		ActivityManager manager         = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == pid) {
				L.i("getCurrentProcessName()==", processInfo.processName);
				currentProcName = processInfo.processName;
				break;
			} else {
				L.i("getCurrentProcessName()", processInfo.processName);
			}
		}
		return currentProcName;
	}

	/**
	 * The crash handler is installed before super.onCreate, so failures during the rest of
	 * start-up reach it. LeakCanary and BlockCanary run in every process; everything inside the
	 * package-name check runs only in the main process.
	 */
	@Override
	public void onCreate() {
		// 在App的onCreate里添加崩溃监听
		Thread.setDefaultUncaughtExceptionHandler(L.get().init(this));
		super.onCreate();
		refWatcher = setupLeakCanary();
		//run the code below in all process, so that BlockCanary in every process
		BlockCanary.install(getApplicationContext(), new AppBlockCanaryContext());

		if (App.this.getPackageName().equals(getCurrentProcessName())) {
			JPushInterface.setDebugMode(true);
			JPushInterface.init(this);     		// 初始化 JPush
			// The collections must exist before anything calls clear(), which empties them in
			// place without null checks.
			initDataSet();
			phone_id = Installation.id(this);
			DBManager.init(this, C.DB_NAME);

			this.user = DBManager.queryLastUser();//如果是第一次登录，user为null
			// Assigned only here, which is why get() is null outside the main process.
			SHolder.instance = this;
			mLBCM = LocalBroadcastManager.getInstance(this);//发广播的管理者
			lifecycleCallbacks = new MyActivityLifecycleCallbacks();
			registerActivityLifecycleCallbacks(lifecycleCallbacks);
			shpref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			// 将旧的起点/终点/途经点历史合并为站点选择历史
			if (!TextUtils.isEmpty(shpref.getString(getString(R.string.START_SITE_HIS), ""))){
				String itemHis = shpref.getString(getString(R.string.START_SITE_HIS), "") + ";" + shpref.getString(getString(R.string.END_SITE_HIS), "");
				if (!TextUtils.isEmpty(shpref.getString(getString(R.string.MIDDLE_SITE_HIS), ""))) {
 				 itemHis = itemHis + ";" + shpref.getString(getString(R.string.MIDDLE_SITE_HIS), "");
				}
				shpref.edit().putString(getString(R.string.SITE_PICK_HIS),itemHis).remove(getString(R.string.START_SITE_HIS))
						.remove(getString(R.string.END_SITE_HIS))
						.remove(getString(R.string.MIDDLE_SITE_HIS)).apply();
			}
		}
	}

	/**
	 * Works around InputMethodManager holding on to a detached view. It follows the focused view,
	 * and when that view detaches it queues an idle handler that inspects the manager's served
	 * view by reflection. If the view is hidden, it either finishes input or moves focus to the
	 * activity's decor view.
	 */
	static class ReferenceCleaner implements MessageQueue.IdleHandler, View.OnAttachStateChangeListener,
		ViewTreeObserver.OnGlobalFocusChangeListener {

		private final InputMethodManager inputMethodManager;

		private final Field              mHField;
		private final Field              mServedViewField;
		private final Method             finishInputLockedMethod;

		ReferenceCleaner(InputMethodManager inputMethodManager, Field mHField, Field mServedViewField,
		                 Method finishInputLockedMethod) {
			this.inputMethodManager = inputMethodManager;
			this.mHField = mHField;
			this.mServedViewField = mServedViewField;
			this.finishInputLockedMethod = finishInputLockedMethod;
		}

		/**
		 * Moves the attach listener from the old focus to the new one and cancels any queued idle
		 * cleanup, since focus has landed on a live view.
		 */
		@Override
		public void onGlobalFocusChanged(View oldFocus, View newFocus) {
			if(null != newFocus) {
				if(null != oldFocus) {
					oldFocus.removeOnAttachStateChangeListener(this);
				}
				Looper.myQueue().removeIdleHandler(this);
				newFocus.addOnAttachStateChangeListener(this);
			}
		}

		@Override
		public void onViewAttachedToWindow(View v) {}

		/**
		 * The idle handler is removed before it is added, so at most one cleanup is queued however
		 * many views detach.
		 */
		@Override
		public void onViewDetachedFromWindow(View v) {
			v.removeOnAttachStateChangeListener(this);
			Looper.myQueue().removeIdleHandler(this);
			Looper.myQueue().addIdleHandler(this);
		}

		/**
		 * Returning false drops the handler after a single run; onViewDetachedFromWindow queues it
		 * again when needed.
		 */
		@Override
		public boolean queueIdle() {
			clearInputMethodManagerLeak();
			return false;
		}

		private void clearInputMethodManagerLeak() {
			try {
				// The served view is read while holding the object taken from mHField, so the
				// check and the follow-up call see a consistent view.
				Object lock = mHField.get(inputMethodManager);
				synchronized (lock) {
					View servedView = (View) mServedViewField.get(inputMethodManager);
					if(null != servedView) {

						// A window visibility of GONE is taken to mean the served view is no
						// longer attached.
						boolean servedViewAttached = servedView.getWindowVisibility() != View.GONE;
						if(servedViewAttached) {
							// Removing the listener before adding it keeps the view from holding
							// duplicate registrations.
							servedView.removeOnAttachStateChangeListener(this);
							servedView.addOnAttachStateChangeListener(this);
						} else {//EditText被强制移除的情况

							Activity activity = extractActivity(servedView.getContext());
							// Without an activity or window there is nothing to move focus to, so
							// input is finished outright.
							if(null == activity || null == activity.getWindow()) {//Activity或Window为null
								finishInputLockedMethod.invoke(inputMethodManager);
								return;
							}
							View decorView = activity.getWindow().peekDecorView();
							boolean decorViewAttached = decorView.getWindowVisibility() != View.GONE;
							// If the decor view is still shown, requesting focus on it makes the
							// manager serve that view instead of the stale one.
							if(!decorViewAttached)
								finishInputLockedMethod.invoke(inputMethodManager);
							else
								decorView.requestFocusFromTouch();
						}
					}
				}
			} catch (IllegalAccessException | InvocationTargetException unexpected) {
				Log.e("IMMLeaks", "Unexpected reflection exception", unexpected);
			}
		}

		/**
		 * Walks down the ContextWrapper chain to the Activity. Application and Activity are
		 * checked before ContextWrapper because both are subclasses of it, and a wrapper whose
		 * base is itself returns null so the loop cannot spin forever.
		 */
		private Activity extractActivity(Context context) {
			while (true) {
				if (context instanceof Application) {
					return null;
				} else if (context instanceof Activity) {
					return (Activity) context;
				} else if (context instanceof ContextWrapper) {
					Context baseContext = ((ContextWrapper) context).getBaseContext();
					if(baseContext == context) return null;
					context = baseContext;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * An inner class, so the callbacks can read and reset App's fields such as internetDisposable.
	 */
	private class MyActivityLifecycleCallbacks
		implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			L.i("App", "    activityCreated:" + activity + savedInstanceState);
//			对activity的窗口进行一些设置
			Window   win  = activity.getWindow();
			// Every activity gets these flags: it keeps the screen on, shows over the lock screen,
			// wakes the screen and dismisses the keyguard.
			win.addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			win.setBackgroundDrawableResource(android.R.color.white);//将窗口背景设为白色
			if (null == App.this.getTreeMap() && 0 == App.this.getTreeMap().size()) {
				// The login screen is excluded because reLogin itself opens it.
				if (!activity.getLocalClassName().contains("UserPwdLoginActivity")) {
					reLogin();
				}
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			L.i("App", activity + "    onStarted");
		}

		@Override
		@SuppressLint("CheckResult")
		public void onActivityResumed(Activity activity) {
			L.i("App", activity  + "    onResume");
			//实现沉浸式状态栏
			setImmersionStatusbar(activity);
			// One subscription at a time, the resumed screen's (a pause disposes it); its callback
			// routes by the activity captured when it was created.
			if (internetDisposable == null) {

				// 网络连接状态变化时通知当前页面(消息1001)，其他页面断网时弹出提醒
				internetDisposable = ReactiveNetwork.observeInternetConnectivity()
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(isConnectedToInternet -> {
						// The lambda captured the activity that was resumed when the subscription
						// began. Screens are matched by a substring of their class name, and
						// handleMessage runs at once on the main thread instead of being queued,
						// with message 1001 carrying a Boolean.
						if (activity.getLocalClassName().contains(MainActivity.class.getSimpleName())){
							NoLeakHandler<?> handler = ((MainActivity) activity).getHandler();
							handler.handleMessage(handler.obtainMessage(1001, isConnectedToInternet));
						} else if (activity.getLocalClassName().contains(UserPwdLoginActivity.class.getSimpleName())){
							NoLeakHandler<?> handler = ((UserPwdLoginActivity) activity).getHandler();
							handler.handleMessage(handler.obtainMessage(1001, isConnectedToInternet));
						} else if (activity.getLocalClassName().contains(ForensicsActivity.class.getSimpleName())){
							NoLeakHandler<?> handler = ((ForensicsActivity) activity).getHandler();
							handler.handleMessage(handler.obtainMessage(1001, isConnectedToInternet));
						} else {
							// Other screens only hear about a lost connection; regaining it is
							// ignored.
							if (!isConnectedToInternet) {
								App.this.popNotify(SHolder.instance, "检测到网络未连接!", NOTIFY);
							}
						}
					});
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Disposing and nulling here lets the next resume subscribe again, bound to the newly
			// resumed activity.
			safelyDispose(internetDisposable);
			internetDisposable = null;
			// The badge count comes from the package-named preferences and defaults to 0;
			// ShortcutBadger's success flag is only logged.
			int badgeCount = getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt(getString(R.string.BADGE_COUNT), 0);
			boolean success = ShortcutBadger.applyCount(activity, badgeCount);
			L.i("App: " + activity.getLocalClassName() + "    onActivityPaused", "app角标显示未读数目:"+badgeCount+"  "+success);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			L.i("App", activity + "   onStop");
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			L.i("App     " + activity.getLocalClassName(), "    onActivitySaveInstanceState");

			new StringBuilder();
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			L.i("App", "    onActivityDestroyed:" + activity);
		}
	}
	/**
	 * Guarded by mServedViewField, so the lookups run only once. If a lookup throws, the handles
	 * after it stay null.
	 */
	private void initInputController(){

		if(mServedViewField == null){

			try {
				inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				mServedViewField = InputMethodManager.class.getDeclaredField("mServedView");
				mServedViewField.setAccessible(true);

				mHField = InputMethodManager.class.getDeclaredField("mServedView");
				mHField.setAccessible(true);

				finishInputLockedMethod = InputMethodManager.class
					.getDeclaredMethod("finishInputLocked");
				finishInputLockedMethod.setAccessible(true);

				focusInMethod = InputMethodManager.class
					.getDeclaredMethod("focusIn", View.class);
				focusInMethod.setAccessible(true);
			} catch (NoSuchMethodException | NoSuchFieldException unexpected) {
				L.e("IMMLeaksUnexpected reflection exception", unexpected.getLocalizedMessage());
			}

		}
	}

	/**
	 * Creates empty, mutable collections. clear() depends on all of them being non-null, apart
	 * from chooseCarNodes, which it checks.
	 */
	private void initDataSet() {
		treeMap = new HashMap<>();
		treeMapAllParams = new HashMap<>();
		roots = new ArrayList<>();
		lines = new ArrayList<>();
		showNodes = new ArrayList<>();
		previewMap = new HashMap<>();
		stations = new HashMap<>();
	}

	/**
	 * Must run before any other IDpsdkCore use, because it stores the create handle that
	 * getDpsdkCreatHandle returns. Every exception is logged and swallowed, so a failed create
	 * leaves nReturnValue at whatever Return_Value_Info_t starts with.
	 */
	public void initApp(){
		try {
			L.d(Tag,"initApp:"+m_nLastError);
			int nType = 1;
			m_nLastError = IDpsdkCore.DPSDK_Create( nType,  m_ReValue);
			L.d(Tag,"DpsdkCreate:"+m_nLastError);

			m_nLastError = IDpsdkCore.DPSDK_SetLog( m_ReValue.nReturnValue, log_PATH.getBytes());
			L.d(Tag,"DPSDK_Setlog:"+m_nLastError);
			//set dpsdk status callback
			IDpsdkCore.DPSDK_SetDPSDKStatusCallback(m_ReValue.nReturnValue, new fDPSDKStatusCallback() {
				@Override
				public void invoke(int nPDLLHandle, int nStatus) {
					// The status callback only logs nStatus and does not change the login state.
					L.v(Tag, "fDPSDKStatusCallback,nStatus = " + nStatus);

				}
			});

		} catch (Exception e) {
			Log.e("", e.toString());
		}

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// All four steps share one try block, so an exception in logout skips the destroy, the
		// unregistering and the timer stop.
		try {
			logout();
			IDpsdkCore.DPSDK_Destroy(getDpsdkCreatHandle());
			unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
			stopCheckLogin();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * The call waits up to 30000 ms. The login state is reset only when DPSDK_Logout returns 0, so
	 * a failed logout leaves it at 1.
	 */
	public void logout() {
		if (0 != getLoginHandler()) {
			int nRet = IDpsdkCore.DPSDK_Logout(getDpsdkCreatHandle(), 30000);
			if (nRet == 0) {
				setLoginHandler(0);
			}
		}
	}
	/**
	 * Returns 0 instead of the real handle unless the login state is 1.
	 */
	public int getDpsdkHandle() {
		if (m_loginHandle == 1) {
			return m_ReValue.nReturnValue;
		}
		return 0;
	}

	public int getDpsdkCreatHandle() {
		return m_ReValue.nReturnValue;
	}

	public void setLoginHandler(int loginhandler)
	{
		m_loginHandle = loginhandler;
	}
	public int getLoginHandler()
	{
		return m_loginHandle;
	}


	/**
	 * The first branch whose substring matches wins, so order matters: a name containing both
	 * "MainActivity" and another key takes the first colour. Activities that match nothing keep
	 * their current status bar, and "ComplaintsAndFeedback" matches any name that contains it.
	 */
	private void setImmersionStatusbar(Activity activity){
		String activityName = activity.getLocalClassName();
		if (activityName.contains("MainActivity")){
			ImmersedStatusBar.setImmersedStatusBarColor(activity, Color.parseColor("#8765cd"));
		} else if (activityName.contains("UserPwdLoginActivity") || activityName.contains("LoginModeActivity") || activityName.contains("FaceLoginActivity")){
			ImmersedStatusBar.setImmersedStatusBarColor(activity, Color.parseColor("#27384d"));
		}else if (activityName.contains("ForensicsActivity") || activityName.contains("ImgPickActivity") ||activityName.contains("LoadFactorCheckActivity")){
			ImmersedStatusBar.setImmersedStatusBarColor(activity,ContextCompat.getColor(activity, R.color.colorTitleLightGreen));
		}else if (activityName.contains("RealtimeActivity") || activityName.contains("DiagramActivity")||
				    activityName.contains("AlterActivity") || activityName.contains("IdentifyActivity1")||
				     activityName.contains("HkCameraActivity")){
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.colorTitleYellow));
		}else if (activityName.contains("NavigateActivity") || activityName.contains("UpdateVehicleInfoActivity") ||
				activityName.contains("VehicleTreeActivity") || activityName.contains("GpsNaviActivity") ||
				activityName.contains("NewsActivity") || activityName.contains("AmapRouteActivity")){
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.colorTitleBlue));
		}else if (activityName.contains("Statement1Activity") || activityName.contains("Statement2Activity") || activityName.contains("TripActivity")){
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.colorTitleLightTeal));
		}else if (activityName.contains("SmsActivity") || activityName.contains("VerifaceActivity1") ||activityName.contains("RepairServiceActivity")){
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.colorTitleLightOrange));
		}else if (activityName.contains("WebcamActivity") || activityName.contains("PlayActivity")|| activityName.contains("AppealActivity")
			|| activityName.contains("MaintainActivity")|| activityName.contains("OvertimeApplyActivity") || activityName.contains("MipcaActivityCapture")
			|| activityName.contains("LicenseCheckActivity")){
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.colorTitleLightPink));
		}else if (activityName.contains("StudyOnlineActivity") || activityName.contains("TestOnlineActivity") || activityName.contains("TestResultActivity")
			 || activityName.contains("WordActivity")){ //安全教育页面
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.study_online));
		}else if (activityName.contains("ClickActivity") ){ //一键报警页面
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.colorTitleLightPink));
		}else if (activityName.contains("ComplaintHandlingActivity") ){ //投诉处理
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.complaint_handling));
		}else if (activityName.contains("BusinessConfirmationActivity") ){ //商务确认
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.business_confirm));
		}else if (activityName.contains("RulesWebActivity") ){ //规章制度
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.rules));
		}else if (activityName.contains("NetworkVehicleMaintenanceActivity") ){ //商务车辆检修
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.vehicle_maintenance));
		}else if (activityName.contains("VehiclePriceActivity") ){ //车辆价格
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.vehicle_price));
		}else if (activityName.contains("ComplaintsAndFeedback") ){ //投诉与反馈
			ImmersedStatusBar.setImmersedStatusBarColor(activity, ContextCompat.getColor(activity, R.color.study_online));
		}
	}


	/**
	 * Joins the last five characters of the installation id, a 14-digit yyyyMMddHHmmss timestamp
	 * and a random number from 1000 to 9999, giving 23 characters. For example, an id ending
	 * "a1b2c" yields "a1b2c", then the timestamp, then something like "4821". An id shorter than
	 * five characters makes substring throw.
	 */
	public String getImie() {
		final SimpleDateFormat sdf  = new SimpleDateFormat("yyyyMMddHHmmss");
		final String            date = sdf.format(new Date());
		final int               start = Installation.id(this).length();
		final String            only  = Installation.id(this).substring(start - 5);
		return only + date + Math.round(Math.random() * 8999 + 1000);
	}

	public boolean isHasLoginSucceed() {
		return hasloginSucceed;
	}

	public void setHasLoginSucceed(boolean hasloginSucceed) {
		this.hasloginSucceed = hasloginSucceed;
	}

	/**
	 * Restores the node lazily from the id saved under C.LAST_CAR_ID, looking it up in treeMap
	 * rather than in getTreeMap(). A miss keeps the field null, so the lookup is retried on the
	 * next call.
	 */
	public CarNode getLastCarNode() {
		try {
			if (lastCarNode == null && treeMap != null){
				lastCarNode = treeMap.get(shpref.getInt(C.LAST_CAR_ID, 0));
			}
		} catch (Exception e){
			lastCarNode = null;
		}
		return lastCarNode;
	}

	/**
	 * Saves the id and terminal code. Passing null clears only the cached field, so a later
	 * getLastCarNode can bring back the saved car.
	 */
	public void setLastCarNode(CarNode lastCarNode) {
		this.lastCarNode = lastCarNode;
		if (lastCarNode != null){
			shpref.edit().putInt(C.LAST_CAR_ID, lastCarNode.getId())
					.putString(C.LAST_CAR_TERMNO, lastCarNode.getTerminal_code()).apply();
		}
	}

	public String getPhone_id() {
		return phone_id;
	}

	public User getUser_2() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
		// A null user means logout, so all cached tree and station data is emptied as well.
		if (user == null) clear();
	}

	/**
	 * Each call returns the next number: 0, 1, 2 and so on.
	 */
	public int getSequnce_id() {
		return ++sequnce_id;
	}

	/**
	 * The age is measured from the time setLocation stamped, and once the location has expired the
	 * field stays null until a new one is set.
	 */
	public AMapLocation getLocation() {
		if (location != null)
			// 15分钟后无效
			if (System.currentTimeMillis() - location.getTime() > 900000)
				location = null;
		return location;
	}

	public void setLocation(AMapLocation loc) {
		// The fix time is overwritten with the time of receipt, so expiry counts from when the app
		// got the location. A null argument throws here.
		loc.setTime(System.currentTimeMillis());
		location = loc;
	}

	public Map<Integer, CarNode> getTreeMap() {
		if (treeMapAllParams != null && treeMapAllParams.size() != 0){
			return treeMapAllParams;
		}else {
			return treeMap;
		}
	}

	public void setTreeMap(Map<Integer, CarNode> treeMap) {
		this.treeMap = treeMap;
	}

	public List<CarNode> getRoots() {
		return roots;
	}

	public void setRoots(List<CarNode> roots) {
		this.roots = roots;
	}

	public List<CarNode> getLines() {
		return lines;
	}

	public void setLines(List<CarNode> lines) {
		this.lines = lines;
	}

	public List<CarNode> getShowNodes() {
		return showNodes;
	}

	public void setShowNodes(List<CarNode> showNodes) {
		this.showNodes = showNodes;
	}

	/**
	 * Collections are emptied in place, so any list or map handed over through a setter, or read
	 * through a getter, is emptied for its holder too.
	 */
	public void clear() {
		cametaRoot = null;
		showNodes.clear();
		treeMap.clear();
		treeMapAllParams.clear();
		roots.clear();
		stations.clear();
		previewMap.clear();
		lines.clear();
		if (chooseCarNodes !=null ){
			chooseCarNodes.clear();
		}
		hasloginSucceed = false;
		lastCarNode = null;
	}

	public Map<String, Integer> getPreviewMap() {
		// An ArrayMap is created only if a setter stored null; clear() still expects the map from
		// initDataSet.
		if (previewMap == null) previewMap = new ArrayMap<>();
		return previewMap;
	}

	public void setPreviewMap(Map<String, Integer> previewMap) {
		this.previewMap = previewMap;
	}

	public Map<String, Station> getStations() {
		if (stations == null) stations = new ArrayMap<>();
		return stations;
	}

	public void setStations(Map<String, Station> stations) {
		this.stations = stations;
	}

	// 重新加载App
	public void reLogin() {

		// NEW_TASK is required because an Application context starts the activity, and CLEAR_TASK
		// removes every existing screen of the task.
		Intent intent = new Intent(SHolder.instance, UserPwdLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK        // 跳转时创建新任务
			| Intent.FLAG_ACTIVITY_CLEAR_TASK);    // 并且关闭所以活动
		startActivity(intent);
		popToast(SHolder.instance, "程序出现异常,请重新登陆");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match App(Parcel) field for field. treeMapAllParams, chooseCarNodes,
	 * cametaRoot and gpsLocation are not written, and stations go through Java serialization.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(user, flags);
		dest.writeParcelable(location, flags);
		dest.writeString(phone_id);
		dest.writeInt(sequnce_id);
		dest.writeInt(treeMap.size());
		for (Map.Entry<Integer, CarNode> entry : treeMap.entrySet()) {
			dest.writeValue(entry.getKey());
			dest.writeParcelable(entry.getValue(), flags);
		}
		dest.writeTypedList(roots);
		dest.writeTypedList(lines);
		dest.writeTypedList(showNodes);
		dest.writeInt(previewMap.size());
		for (Map.Entry<String, Integer> entry : previewMap.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeValue(entry.getValue());
		}
		dest.writeParcelable(lastCarNode, flags);
		dest.writeByte(hasloginSucceed ? (byte) 1 : (byte) 0);
		dest.writeInt(m_loginHandle);
		dest.writeInt(m_nLastError);
		dest.writeInt(stations.size());
		for (Map.Entry<String, Station> entry : stations.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeSerializable(entry.getValue());
		}
	}

	/**
	 * Reads in the same order writeToParcel wrote. Fields that were never written stay null, so an
	 * App built this way returns treeMap from getTreeMap().
	 */
	protected App(Parcel in) {
		user = in.readParcelable(User.class.getClassLoader());
		location = in.readParcelable(AMapLocation.class.getClassLoader());
		phone_id = in.readString();
		sequnce_id = in.readInt();
		int treeMapSize = in.readInt();
		treeMap = new HashMap<>(treeMapSize);
		for (int i = 0; i < treeMapSize; i++) {
			Integer key   = (Integer) in.readValue(Integer.class.getClassLoader());
			CarNode value = in.readParcelable(CarNode.class.getClassLoader());
			treeMap.put(key, value);
		}
		roots = in.createTypedArrayList(CarNode.CREATOR);
		lines = in.createTypedArrayList(CarNode.CREATOR);
		showNodes = in.createTypedArrayList(CarNode.CREATOR);
		int previewMapSize = in.readInt();
		previewMap = new HashMap<>(previewMapSize);
		for (int i = 0; i < previewMapSize; i++) {
			String  key   = in.readString();
			Integer value = (Integer) in.readValue(Integer.class.getClassLoader());
			previewMap.put(key, value);
		}
		lastCarNode = in.readParcelable(CarNode.class.getClassLoader());
		hasloginSucceed = in.readByte() != 0;
		m_loginHandle = in.readInt();
		m_nLastError = in.readInt();
		int stationsSize = in.readInt();
		stations = new HashMap<>(stationsSize);
		for (int i = 0; i < stationsSize; i++) {
			String  key   = in.readString();
			Station value = (Station) in.readSerializable();
			stations.put(key, value);
		}
	}

	public static final Creator<App> CREATOR = new Creator<App>() {
		@Override
		public App createFromParcel(Parcel source) {
			return new App(source);
		}

		@Override
		public App[] newArray(int size) {
			return new App[size];
		}
	};

	private static LocalBroadcastManager                mLBCM;


	/**
	 * MyHandler reaches App through NoLeakHandler's reference instead of through an implicit outer
	 * reference.
	 */
	public final Handler msgHandler = new MyHandler(this);

	/**
	 * Assigned only in onCreate in the main process.
	 */
	private static class SHolder {
		public static App instance;
	}

	/**
	 * Both are created by checkLoginTime and cancelled and nulled together by stopCheckLogin.
	 */
	private       Timer         timer;
	private       TimerTask     timerTask;

	/**
	 * Starts the timer once; later calls leave it running. The task runs immediately and then
	 * every 60000 ms. A missing login time (0) makes the first tick always refresh.
	 */
	public void checkLoginTime() {

		if (timer == null) {

			timer = new Timer();
			// 每分钟检查一次，登录超时后重新获取session
			timerTask = new TimerTask() {
				public void run() {
					// Runs on the Timer's own thread and rereads the login time on every tick.
					SharedPreferences sp = getSharedPreferences(getString(R.string.USER_INFO), Context.MODE_PRIVATE);
					long login_time = sp.getLong(getString(R.string.LOGIN_TIME), 0);
					// LOGIN_TIME is only stamped after a successful refresh, so a failed refresh
					// is tried again on the next minute's tick.
					if (System.currentTimeMillis() - login_time >= C.LOGIN_TIME) {
						new GetSession().execute();
					}
				}
			};
			timer.schedule(timerTask, 0, 1000 * 60);
		}
	}

	public void stopCheckLogin() {
		L.i("结束session", "开始");
		// Nulling the timer lets a later checkLoginTime start a fresh one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Builds a login request from App.user, posts it to the user's HTTP address and reads the
	 * result from the content object and the session from the head object. On success it stores
	 * the new session on the user and returns SUCCESS_MSG. Any exception, including a null user or
	 * reply, returns null.
	 */
	private class GetSession extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... strings) {
			String msg = null;
			try {
				msg = HttpRequestUtils.requestLogin(App.this.user);
				byte[] result = HttpRequestUtils.httpRequest(msg, App.this.user.getHttp_address());

				JSONObject jsonObj = new JSONObject(new String(result));
				JSONObject context = jsonObj.getJSONObject(C.CONTENT);
				JSONObject head = jsonObj.getJSONObject(C.HEAD);
				if (context.getInt(C.RESULT) == C.SUCCESS) { // 获取session成功
					L.i("第n次获取session",head.getString(C.SESSION));
					App.this.user.setSession_id(head.getString(C.SESSION));
					return C.SUCCESS_MSG;
				} else {
					return C.FAIL_MSG;
				}

			} catch (Exception e1) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Only a success stamps the login time, which restarts the C.LOGIN_TIME interval
			// checked by the timer.
			if (s != null && s.equals(C.SUCCESS_MSG)) {
				getSharedPreferences(getString(R.string.USER_INFO), Context.MODE_PRIVATE).edit()
						.putLong(getString(R.string.LOGIN_TIME), System.currentTimeMillis()).apply();

			} else {
				L.e("app", "请获取登录session失败");
			}
		}
	}

	/**
	 * A positive arg1 is treated as a popNotify level, for example 3 gives ALARM; zero or less
	 * shows a plain toast. The object is joined with "", so a null obj shows as "null".
	 */
	private static class MyHandler extends NoLeakHandler<App> {

		MyHandler(App app) {
			super(app);
		}

		@Override
		protected void handleMsg(App ref, Message msg) {
			if (msg.arg1 > 0) ref.popNotify(SHolder.instance, msg.obj + "", msg.arg1);
			else ref.popToast(SHolder.instance, msg.obj + "");
		}
	}


}
