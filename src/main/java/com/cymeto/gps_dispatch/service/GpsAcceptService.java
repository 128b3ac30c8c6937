/*
 * Keeps a vehicle account connected to a dispatch server over a raw TCP socket and uploads GPS
 * fixes gathered in the background. A reader thread registers on the socket, splits the byte
 * stream into 0x7E-delimited frames and hands each frame to a handler. The handler decodes the
 * frame's JSON command and may start heartbeats, broadcast pushed vehicle data, or switch GPS
 * reporting on or off. Location updates are stored in a local database, and an upload thread
 * periodically sends the stored fixes and deletes each one the server accepts. Heartbeats, a
 * handler timeout check and a reconnect thread share static flags and the last-read time to close
 * the socket and reopen it after long silence, while a wake lock, a foreground notification, a
 * periodic job and exact alarms keep the work alive during sleep.
 */
package com.cymeto.gps_dispatch.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.util.DBManager;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.TcpRequestUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * gps上传的service，用于采集并上报gps数据，以及维持tcp接受tcp命令
 */
public class GpsAcceptService extends Service {
    private static String TAG = GpsAcceptService.class.getSimpleName() + "：";
    /**
     * Created only by registerRepeatRecv; doDestory unregisters it under a condition on the upload
     * thread's flag.
     */
    private LocationReceiver locationReceiver;
    /**
     * Base period of 30,000 ms (30 s). It is the minimum time between location updates and the
     * alarm delay. Halved it gives the 15 s RUNNING_CHECK repeat, divided by three the 10 s upload
     * loop sleep, and whole it is the reconnect wait.
     */
    private static long GPS_UPLOAD_INTERVEl = (long) (3000*10);//gps上报间隔
    /**
     * Set true by the location listener and by a register success that re-enables reporting;
     * cleared in onDestroy. Static, so other classes can read it without a service reference.
     */
    public static volatile boolean FLAG_GPS_UPLOAD;
    private MyBinder mBinder = new MyBinder();
    private PowerManager.WakeLock mWakeLock;
    private App app;
    private MyThread gpsUploadThread;
    /**
     * Controls the socket reader loop; setRead(false) clears it together with mKeepFlag.
     */
    private static volatile boolean mReadFlag = true;
    /**
     * Controls the heartbeat loop; setRead(true) does not restore it, only onCreate and a
     * successful register reply do.
     */
    private static volatile boolean mKeepFlag = true;
    private String registerMsg;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    /**
     * Gate for sending stored fixes: set only by a control-report command, so after onCreate fixes
     * accumulate in the database until the server turns reporting on.
     */
    private static volatile boolean mGpsFlag = false;
    /**
     * Heartbeat period of 60,000 ms (60 s), the sleep between pings in PingRunnable.
     */
    private static long PING_INTERVEl = (long) (3000*20);//ping心跳间隔
    private String pingMsg;
    /**
     * Shared by the reader, heartbeat, upload and teardown threads; replaced on every
     * SocketRunnable run.
     */
    private Socket mClient;
    private String unRegisterMsg;
    /**
     * Wall-clock time taken just before each blocking read, so it records when the reader last
     * started waiting; PingRunnable compares it with TCP_TIMEOUT.
     */
    private long oldTime;
    /**
     * 200,000 ms (200 s): both the delay of the first RUNNING_CHECK after a socket start and the
     * silence limit in PingRunnable.
     */
    private static long TCP_TIMEOUT = 200000L;
    /**
     * Receives decoded frames from the reader thread plus the RUNNING_CHECK and TIME_OUT_CHECK
     * messages; NoLeakHandler passes the service into handleMsg.
     */
    private final MyHandler dataHandler = new MyHandler(this);
    private SharedPreferences shpref;

    @Override
    public void onCreate() {
        super.onCreate();
        app = App.get();
        // Preferences named after the package hold the reporting user, the open flag and the
        // uploading flag across restarts.
        shpref = app.getSharedPreferences(app.getPackageName(), MODE_PRIVATE);
        mKeepFlag = true;
        mReadFlag = true;
        mGpsFlag = false;
        // Register and unregister packets are built once here with the sequence id at this moment;
        // the ping packet is rebuilt before every send in PingRunnable.
        registerMsg = TcpRequestUtils.registerMsg(app.getUser_2(), app.getSequnce_id());
        unRegisterMsg = TcpRequestUtils.unRegisterMsg(app.getUser_2(), 1);
        pingMsg = TcpRequestUtils.pingMsg(app.getUser_2(), app.getSequnce_id());
        L.i(TAG, "onCreate");
        // Acquired for the whole service lifetime and released only in doDestory.
        keepCpuAwake(true);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification must name a registered channel, so the channel is created
        // before startForeground is called with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID_STRING = "nyd001";
            CharSequence name = "车辆调度";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mNotificationManager.createNotificationChannel(mChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING)
                    .setSmallIcon(R.drawable.logo)
                    .build();
            startForeground(2147482645, notification);
        }
        // The gps folder holds one file per day named yyyyMMdd, each line one uploaded fix time;
        // files dated before the day three days back are deleted on creation.
        File file = new File(Environment.getExternalStorageDirectory() + "/cymeto/gps/");
        if (!file.exists()) {
            file.mkdirs();
        } else {
            File[] listFiles = file.listFiles();
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.DAY_OF_MONTH, -3);
            @SuppressLint("SimpleDateFormat")
            String nowTime = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(instance.getTime());
            try {
                for (File f : listFiles) {
                    // Names and cutoff are compared as integers: a file dated four days back
                    // parses to a smaller number, the difference is positive and it is deleted;
                    // the cutoff day itself gives zero and is kept. A name that does not parse
                    // throws, and the catch ends the loop for all remaining files.
                    if (Integer.parseInt(nowTime) - Integer.parseInt(f.getName()) > 0) {
                        f.delete();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // The socket thread starts here; a started command later restarts it only if it is not
        // marked running.
        socketRunnable.start();
    }

    /**
     * Reached from MyThread.run, so each upload thread re-arms the keep-alive job and location
     * updates.
     */
    private void initRepeatRecv() {
        scheduleAliveTask(true);
    }

    /**
     * Ties LocationReceiver to the same action that reLocation's PendingIntent broadcasts.
     */
    private void registerRepeatRecv() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(REPEATING);
        locationReceiver = new LocationReceiver();
        registerReceiver(locationReceiver, filter);
    }


    /**
     * Cancels job id 2 first, so repeated calls leave at most one copy of this job; with false it
     * only cancels. Does nothing below API 21.
     */
    private void scheduleAliveTask(boolean isSchedule) {
        if (Build.VERSION.SDK_INT >= 21) {
            JobScheduler localJobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            if (localJobScheduler == null) {
                L.e("GpsService", "startJobServiceForKeepLive: error");
            } else {
                localJobScheduler.cancel(2);
                if (isSchedule) {
                    JobInfo.Builder localBuilder = new JobInfo.Builder(2, new ComponentName(this, MyJobService.class.getName()));
                    // Periodic every 10 s, kept across reboots and run only while the device is
                    // idle.
                    localBuilder.setPeriodic(10000L);
                    localBuilder.setPersisted(true);
                    localBuilder.setRequiresDeviceIdle(true);
                    localJobScheduler.schedule(localBuilder.build());
                    // scheduleAliveTask is reached from MyThread via initRepeatRecv; posting moves
                    // initGps onto dataHandler's Looper thread, since requestLocationUpdates
                    // without a Looper argument needs the calling thread to have one.
                    dataHandler.post(() -> initGps(true));
                }
            }
        }
    }

    private static final String REPEATING = "gps_repeating";
    private AlarmManager am;
    private PendingIntent pi;

    /**
     * Arms or cancels the REPEATING broadcast alarm. On M and KitKat and later the alarm fires
     * once, 30 s ahead, and LocationReceiver re-arms it; on older versions one repeating alarm is
     * set.
     */
    public void reLocation(boolean isOpen) {

        // The PendingIntent and AlarmManager are created on first use and any earlier alarm with
        // the same intent is cancelled, so calling reLocation(false) first also works.
        if (am == null) {
            Intent intent = new Intent();
            intent.setAction(REPEATING);
            pi = PendingIntent.getBroadcast(this, 0, intent, 0);
            am = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
            am.cancel(pi);
        }
        if (isOpen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setExactAndAllowWhileIdle still fires in Doze, which a plain exact alarm would
                // not.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + GPS_UPLOAD_INTERVEl, pi); // 任务
                L.i("收到定时广播: ", "setExactAndAllowWhileIdle");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + GPS_UPLOAD_INTERVEl, pi);//间隔
                L.i("收到定时广播: ", "setExact");
            } else {
                L.i("收到定时广播: ", "setRepeating");
                // Only this branch repeats by itself; the first firing is immediate rather than
                // one interval ahead.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), GPS_UPLOAD_INTERVEl, pi);//间隔
            }
            L.send2Email( "定时任务:" + System.currentTimeMillis());
        } else {
            am.cancel(pi);
        }
    }

    /**
     * 物流车辆且7天内由当前用户开启过gps上报时，启动上报线程
     */
    private void checkInitGpsUploadThread() {
        if (checkLogsticsVeh()) {
            // A Thread can be started only once, so a register success builds a new MyThread
            // unless one is still uploading.
            if (gpsUploadThread == null || !gpsUploadThread.isAlive() || !gpsUploadThread.isFlag()) {
                gpsUploadThread = new MyThread();
            }
            // GPS_UPLOAD_USER is stored by a control-report command as "userId;millis"; reporting
            // resumes after a reconnect only for the same user within seven days of that command.
            String gpsUser = shpref.getString(C.GPS_UPLOAD_USER, "");
            boolean isTimNeed = false;
            if (!TextUtils.isEmpty(gpsUser) && gpsUser.contains(";")) {
                String uId = gpsUser.split(";")[0];
                long timeBef = Long.parseLong(gpsUser.split(";")[1]);
                // 7 days are 604,800,000 ms: a command stored six days ago passes, one stored
                // eight days ago does not.
                if (System.currentTimeMillis() - timeBef<7*DateUtils.DAY_IN_MILLIS) {
                    isTimNeed=true;
                }
                if ((app.getUser_2().getUser_id() + "").equals(uId)&&isTimNeed) {
                    shpref.edit().putBoolean(C.GPS_UPLOADING_FLAG, true).apply();
                    initGps(true);
                    // start is called only on a thread that is not alive, because a Thread may be
                    // started once.
                    if (gpsUploadThread != null && !gpsUploadThread.isAlive()) {
                        gpsUploadThread.setFlag(true);
                        gpsUploadThread.start();
                    }
                    FLAG_GPS_UPLOAD = true;
                }
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.i(TAG, "onStartCommand");
        // Restarts the socket only when the running flag is down, so repeated start commands do
        // not open a second reader.
        if (socketRunnable != null && !socketRunnable.isRunning()) {
            socketRunnable.start();
        }
        scheduleAliveTask(true);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With true, any earlier lock is released and replaced by a new partial wake lock acquired
     * without timeout; not reference counted, so one release frees it however often it was
     * acquired.
     */
    private void keepCpuAwake(boolean keepCpuAwake) {
        if (keepCpuAwake) {
            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                mWakeLock = null;
            }
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, GpsAcceptService.class.getCanonicalName());
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire();
        } else {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        L.i(TAG, "onUnbind");
        // Clearing the flag lets the upload loop finish its current pass and send its closing
        // report ack; the thread is not interrupted.
        if (gpsUploadThread != null) {
            gpsUploadThread.setFlag(false);
        }
        return super.onUnbind(intent);
    }

    /**
     * Teardown run on a background thread from onDestroy. Handler checks are removed first so
     * RUNNING_CHECK cannot restart the socket while it closes; then GPS, the job, the uploading
     * flag, the receiver, the upload loop and the wake lock are released.
     */
    public void doDestory() {
        dataHandler.removeMessages(MyHandler.RUNNING_CHECK);
        dataHandler.removeMessages(MyHandler.TIME_OUT_CHECK);
        initGps(false);
        try {
            scheduleAliveTask(false);
            shpref.edit().remove(C.GPS_UPLOADING_FLAG).apply();
            if (locationReceiver != null) {
                // Unregisters only while the upload thread still has its flag set; the flag is
                // cleared just below, so this check must come before that.
                if (gpsUploadThread != null && gpsUploadThread.isFlag())
                    unregisterReceiver(locationReceiver);
            }
            if (gpsUploadThread != null) {
                gpsUploadThread.setFlag(false);
            }
            keepCpuAwake(false);
        } catch (Exception pE) {
            L.send2Email(("测试" + pE.toString()));
        }
        // Stops the reader and heartbeat loops before the unregister packet is sent and the socket
        // closed.
        setRead(false);
        if (mClient != null) {
            try {
                TcpRequestUtils.sendPacket(mClient, unRegisterMsg);
                L.i(TAG, "注销tcp:" + unRegisterMsg);
            } finally {
                try {
                    TcpRequestUtils.closeSocket(mClient);
                } catch (IOException pE) {
                    pE.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        reLocation(false);
        FLAG_GPS_UPLOAD=false;
        // Runs the teardown, which sends the unregister packet and closes the socket, off the main
        // thread.
        new Thread(this::doDestory).start();
        L.i(TAG, "onDestroy");
    }


    /**
     * 设置读取状态位
     */
    public void setRead(boolean isRd) {
        // Clearing also clears mKeepFlag, so one call ends both the reader and the heartbeat loop;
        // setting true re-enables only the reader.
        mReadFlag = isRd;
        if (!mReadFlag) {
            mKeepFlag = false;
            L.i(TAG, "停止服务");
        }
    }

    public class MyBinder extends Binder {
        public GpsAcceptService getService() {
            return GpsAcceptService.this;
        }
    }

    /**
     * 判断是否物流车辆账号
     */
    private boolean checkLogsticsVeh() {
        return !app.getUser_2().isManager() && (
                app.getUser_2().getUser_id() + "").startsWith(C.CAR_FLAG) && !app.getUser_2().isbus();
    }

    /**
     * 调取数据库中的数据发送，若成功，则从数据库中删除
     *
     * @param gpsUploadService
     */
    @SuppressLint("NewApi")
    private void checkUploadRecords(GpsAcceptService gpsUploadService) {
        // Any exception ends the whole pass; rows not yet deleted stay in the database and are
        // retried on the next pass ten seconds later.
        try {
            List<Location> loctions = DBManager.queryGpsDataByUserID(app.getLastCarNode().getTerminal_code() + "");
            L.i(TAG, "checkUploadRecords: " + loctions.size());
            for (Location loction : loctions) {
                String msg = wrapLocation(loction);
                if (!TextUtils.isEmpty(msg)) {
                    // Fixes are left in the database while the server has reporting switched off.
                    if (mGpsFlag) {
                        String reportMsg = TcpRequestUtils.gpsReport(app.getUser_2(), app.getLastCarNode(), msg);
                        // Double quotes in the JSON report are swapped for single quotes before
                        // sending; a row is deleted only when sendPacket with true returns true.
                        boolean flag = TcpRequestUtils.sendPacket(mClient, reportMsg.replace("\"", "\'"), true);
                        if (flag) {
                            // Rows are keyed by the fix time, which the location listener
                            // overwrites with the wall clock when storing.
                            DBManager.deleteSingleGpsData(loction.getTime() + "");
                            popOnUi("上报gps信息: " + loction.toString() + "   成功!");
                            L.i(TAG + "上报gps信息: ", loction.toString() + "   成功!");
                            //将时间写入日志
                            File file = new File(Environment.getExternalStorageDirectory() + "/cymeto/gps/");
                            // Appends the fix time to today's file in the gps folder, the folder
                            // onCreate prunes.
                            File file1 = new File(file, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
                            if (!file1.exists()) {
                                file1.createNewFile();
                            }
                            FileWriter fileWriter = new FileWriter(file1, true);
                            fileWriter.write((getTime(loction.getTime())) + "\n");
                            fileWriter.flush();
                            fileWriter.close();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getTime(long time) {
        // Formats milliseconds with C.TIME_FORMAT in the default locale; used for both the report
        // and the log line.
        return new SimpleDateFormat(C.TIME_FORMAT, Locale.getDefault()).format(new Date(time));
    }

    private boolean checkGps() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 将gps信息封装成json
     *
     * @param location
     * @return
     */
    private String wrapLocation(Location location) {
        JSONArray array = new JSONArray();
        // Nine string fields in fixed order: terminal code, latitude, longitude, speed in km/h,
        // bearing, time, altitude and two zeros. Speed is m/s times 3.6 truncated, so 12.5 m/s
        // gives "45"; bearing 271.9 gives "271".
        array.put(app.getLastCarNode().getTerminal_code() + "")
                .put(location.getLatitude() + "")
                .put(location.getLongitude() + "")
                .put((int) (location.getSpeed() * 3.6D)+"")
                .put((int) location.getBearing()+"")
                .put(getTime(location.getTime()))
                .put((int) location.getAltitude() + "")
                .put("0")
                .put("0");
        if (array.length() == 9){
            return array.toString();
        }else {
            return "";
        }
    }

    /**
     * gps定时监听器
     */
    private LocationListener locationListener;
    private LocationManager lm;

    @SuppressLint("MissingPermission")
    public void initGps(boolean isOpen) {
        L.i(TAG, "initGps " + isOpen);
        if (isOpen) {
            // Listener and request are set up only while lm is null, so repeated opens do not add
            // listeners; closing sets lm back to null so the next open builds them again.
            if (lm == null) {
                lm = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);  //设置为最大精度
                criteria.setAltitudeRequired(true);         //设置是否需要返回海拔信息
                criteria.setBearingRequired(true);          //设置是否需要返回方位信息
                criteria.setCostAllowed(false);             //设置是否允许付费服务
                criteria.setSpeedRequired(true);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);   //设置电量要求
                criteria.setBearingAccuracy(Criteria.ACCURACY_FINE);
                criteria.setSpeedAccuracy(Criteria.ACCURACY_FINE);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_FINE);
                criteria.setVerticalAccuracy(Criteria.ACCURACY_FINE);

                lm.getBestProvider(criteria, true);
                locationListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        //gps状态改变监听
                        L.d(TAG, "onStatusChanged");
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        //gps开启监听
                        L.d(TAG, "onProviderEnabled");
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        //gps关闭监听
                        L.d(TAG, "onProviderDisabled");
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        //定位信息改变监听
                        if (!FLAG_GPS_UPLOAD) {
                            // Any received fix marks reporting active for other classes.
                            FLAG_GPS_UPLOAD = true;
                        }
                        if (location != null) {
                            // The fix time is replaced by the wall-clock time of receipt; this
                            // value becomes the database key and the uploaded time.
                            location.setTime(System.currentTimeMillis());
                            try {
                                // Stored under the current car's terminal code; checkUploadRecords
                                // queries by the same code, so a change of car leaves older rows
                                // unread.
                                DBManager.addGpsData(app.getLastCarNode().getTerminal_code() + "", location);
                                popOnUi("获取到gps: " + location.toString());
                                app.setGpsLocation(location);
                            } catch (Exception e) {
                                L.i(TAG, "addGpsData failed: " + e);
                            }
                            L.i(Thread.currentThread().getId() + "GpsAcceptService定位",
                                    location.toString());
                        }
                    }

                };
                // GPS provider only, at most every 30 s and with no minimum distance.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPLOAD_INTERVEl, 0, locationListener);
            }
        } else {
            if (lm != null) {
                // Removes the same listener object that was registered above.
                lm.removeUpdates(locationListener);
                lm = null;
            }
        }
    }

    /**
     * Returns null for a fix older than five minutes (300,000 ms): a fix taken 6 minutes ago is
     * 360,000 ms old and is dropped; null input stays null.
     */
    private Location checkLastLocation(Location lastKnownLocation) {
        Location location = lastKnownLocation;
        if (location != null && System.currentTimeMillis() - location.getTime() > 1000 * 60 * 5) {
            location = null;
        }
        return
                location;
    }

    private void popOnUi(final String name) {
    }

    /**
     * 收到定时广播的接收器
     */
    private class LocationReceiver extends BroadcastReceiver {

        @SuppressLint("Wakelock")
        @Override
        public void onReceive(Context context, Intent intent) {
            L.i("收到定时广播: ", intent.getAction());
            // Each firing ensures location updates are on and re-arms the single-shot alarm,
            // forming a 30 s chain until reLocation(false) cancels it.
            if (intent.getAction() != null && intent.getAction().equals(REPEATING)) {
                initGps(true);
                reLocation(true);
            }
        }
    }

    /**
     * Runs on the handler's Looper thread, so all frame decoding and command handling is
     * serialized there.
     */
    static class MyHandler extends NoLeakHandler<GpsAcceptService> {
        private static final int TIME_OUT_CHECK = 1001;
        public static final int RUNNING_CHECK = 1002;


        public MyHandler(GpsAcceptService gpsUploadService) {
            super(gpsUploadService);
        }

        @Override
        @SuppressLint("NewApi")
        protected void handleMsg(GpsAcceptService ref, Message msg) {
            // Messages are ignored once the service is no longer listed as running, so queued
            // checks cannot reopen a socket after shutdown.
            if (ref != null && H.isServiceRunning(ref.app, GpsAcceptService.class.getSimpleName())) {
                if (msg.what == TIME_OUT_CHECK && ref.socketRunnable != null) {
                    // TIME_OUT_CHECK only lowers the running flag; the next RUNNING_CHECK then
                    // tears down and restarts the socket.
                    ref.socketRunnable.setRunning(false, 4);
                } else if (msg.what == RUNNING_CHECK) {
                    // If the reader has stopped, the old socket is unregistered and closed,
                    // pending checks are cleared and a new reader is started at once.
                    if (ref.socketRunnable != null && !ref.socketRunnable.isRunning()) {
                        ref.handleTcpTimeout("RUNNING_CHECK");
                        removeMessages(TIME_OUT_CHECK);
                        removeMessages(RUNNING_CHECK);
                        ref.socketRunnable.start();
                    }
                    // Re-posts itself every 15 s for as long as the service runs.
                    sendEmptyMessageDelayed(RUNNING_CHECK, GPS_UPLOAD_INTERVEl / 2);
                } else {
                    String[] packet = msg.getData().getStringArray(C.DATAS);
                    // Fields are decimal byte values from the reader: field 0 is the opening 0x7E,
                    // field 6 the compression flag, payload from field 7, and the last two fields
                    // are skipped. Frames of nine fields or fewer carry no payload and are
                    // dropped.
                    if (packet.length > 9) {
                        byte[] bytes = new byte[packet.length - 9];
                        // With 12 fields the payload has 12 - 9 = 3 bytes, copied from fields 7, 8
                        // and 9; fields 10 and 11 are left out.
                        for (int i = 7; i < packet.length - 2; i++) {
                            int value = Integer.valueOf(packet[i]);
                            bytes[i - 7] = (byte) (value & 0xFF);
                        }
                        // Flag 1 means the payload is BZip2-compressed; any other value is parsed
                        // as it is.
                        int compressFlag = Integer.valueOf(packet[6]);
                        try {
                            if (compressFlag == 1) {
                                bytes = BZip2Utils.decompress(bytes);
                            }
                            JSONObject jsonObj = new JSONObject(new String(bytes));
                            String cmd = jsonObj.getJSONObject(C.HEAD).getString(C.CMD);
                            // Every message carries its command in head; failures anywhere in
                            // parsing are only logged and the frame is dropped.
                            if (C.COMMAND_REGISTER.equals(cmd)) {
                                //收到注册的回复后，启动ping包发送，ping时间是1分钟
                                int result = jsonObj.getJSONObject(C.CONTENT).getInt(C.RESULT);
                                if (result != C.SUCCESS) {
                                    L.i(TAG, "注册失败重新发送注册命令" + jsonObj.toString());
                                    // A failed register reply triggers an immediate resend with
                                    // the same packet.
                                    TcpRequestUtils.sendPacket(ref.mClient, ref.registerMsg);
                                } else {
                                    //注册成功，检查并启动gps上报
                                    L.i(TAG, "注册成功启动心跳线程" + jsonObj.toString());
                                    // Re-enables the heartbeat loop that setRead(false) may have
                                    // stopped, before the heartbeat is started.
                                    mKeepFlag = true;
                                    ref.checkInitGpsUploadThread();
                                    if (!ref.pingRunnable.isRunnning()) {
                                        ref.pingRunnable.start();
                                    }
                                }
                            } else if (C.COMMAND_NOTIFY.equals(cmd)) {
                                //收到推送车辆信息，广播通知更新
                                L.i(TAG, "收到推送车辆信息" + jsonObj.toString());
                                // Forwards the raw decoded payload unchanged through the app's
                                // local broadcast manager.
                                Intent intent = new Intent(C.COMMAND_NOTIFY);
                                intent.putExtra(C.DATAS, bytes);
                                App.getmLBCM().sendBroadcast(intent);
                            } else if (C.COMMAND_PING_ACK.equals(cmd)) {
                                //收到应答
                                L.i(TAG, "收到心跳应答" + jsonObj.toString());
                                int ackResult = jsonObj.getJSONObject(C.CONTENT).getInt(C.RESULT);
                                int ackSequence = jsonObj.getJSONObject(C.CONTENT).getInt(C.PING_ACK);
                                // An ack counts as good only when its sequence matches the app's
                                // current sequence id; either way it is only logged.
                                if (ackResult != C.SUCCESS || ackSequence != ref.app.getSequnce_id()) {
                                    L.i(TAG, "心跳应答失败" + jsonObj.toString());
                                } else {
                                    L.i(TAG, "心跳应答成功" + jsonObj.toString());
                                }
                            } else if (C.COMMAND_CONTROL_REPORT.equals(cmd)) {
                                //收到开启gps上报
                                int type = jsonObj.getJSONObject(C.CONTENT).getInt(C.TYPE);
                                // Type 1 opens reporting, any other type closes it; the choice is
                                // stored in preferences.
                                boolean isOpen=(type == 1);
                                ref.shpref.edit().putBoolean(C.GPS_UPLOAD_OPEN, isOpen).apply();

                                L.i(TAG, "收到开启gps上报?" + isOpen + "  "+jsonObj.toString());
                                mGpsFlag = isOpen;
                                if (mGpsFlag) {
                                    ref.initGps(true);
                                    ref.shpref.edit().putString(C.GPS_UPLOAD_USER, ref.app
                                            .getUser_2()
                                            .getUser_id() + ";" + System.currentTimeMillis())
                                            .putBoolean(C.GPS_UPLOADING_FLAG, true).apply();
                                    // A new upload thread is created only when a previous one
                                    // exists and has finished; a reporting user and time are
                                    // stored so a later register can resume reporting.
                                    if (ref.gpsUploadThread != null && !ref.gpsUploadThread.isAlive()) {
                                        ref.gpsUploadThread = ref.new MyThread();
                                        ref.gpsUploadThread.setFlag(true);
                                        ref.gpsUploadThread.start();
                                    }
                                } else if (ref.gpsUploadThread == null || ref.gpsUploadThread.isAlive()) {
                                    // Closing stops the upload loop and location updates; the
                                    // stored user entry is kept.
                                    if (ref.gpsUploadThread != null) {
                                        ref.gpsUploadThread.setFlag(false);
                                    }
                                    ref.initGps(false);
                                }
                            }else {
                                L.i(TAG+"收到其他tcp指令:",jsonObj.toString());
                            }
                        } catch (Exception e) {
                            L.i(TAG, e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Single instance for the service lifetime; each start spawns a new thread running this same
     * object.
     */
    public SocketRunnable socketRunnable=new SocketRunnable();

    private class SocketRunnable implements Runnable{

        /**
         * 当前状态
         */
        volatile boolean running;

        /**
         * Synchronized so two callers cannot both start a reader at the same moment; setRead(true)
         * must come before the thread starts or the read loop would exit at once.
         */
        public void start(){
            synchronized (this){
                setRead(true);
                running = true;
                new Thread(this).start();
                L.i(TAG, "启动socket" );
            }
        }

        /**
         * 返回状态信息
         * @return true or false
         */
        public boolean isRunning(){
            return running;
        }

        /**
         * 更新当前工作状态
         * @param running 工作状态, true or false
         */
        public void setRunning(boolean running , int repasonCode) {
            // The reason code is only logged: 0 at thread start, 1 without a user, 2 when not
            // connected, 3 after the read loop, 4 from TIME_OUT_CHECK, 5 from reconnect.
            L.i(TAG, "SocketRunnable setRunning" + running + repasonCode);
            this.running = running;
        }

        @Override
        public void run (){
            setRunning(true , 0);
            // Every start schedules a RUNNING_CHECK after 200 s; from then on it repeats every 15
            // s.
            dataHandler.sendEmptyMessageDelayed(MyHandler.RUNNING_CHECK, TCP_TIMEOUT);
            try {
                if (app == null || app.getUser_2() == null){
                    setRunning(false , 1);
                    return;
                }
                String host = app.getUser_2().getTcp_ip();
                int port = Integer.valueOf(app.getUser_2().getTcp_port());
                // Host and port come from the logged-in user; a non-numeric port throws
                // NumberFormatException, which the IOException catch does not cover.
                mClient = TcpRequestUtils.startSocket(host, port);
                if (!mClient.isConnected()) {
                    setRunning(false, 2);
                    return;
                }
                TcpRequestUtils.sendPacket(mClient, registerMsg);
                L.i(TAG, "注册 " + registerMsg);
                InputStream is = mClient.getInputStream();
                StringBuilder sb = null;
                boolean isBegin = false;
                int i = -1;
                int k=0;
                // Reads one byte at a time; end of stream or mReadFlag cleared ends the loop and
                // lowers the running flag.
                while (mReadFlag) {
                    oldTime = System.currentTimeMillis();
                    int j = is.read();
                    if (j == -1) {
                        break;
                    }
                    switch (j) {
                        // 0x7E both opens and closes a frame; escaped bytes never reach this case,
                        // so a literal 0x7E inside a frame cannot end it.
                        case 126: {
                            //如果开头是0x7E，表示开始记录数据
                            if (!isBegin) {
                                isBegin = true;
                                i = -1;
                                sb = new StringBuilder(j + ",");
                            } else {
                                k=0;
                                isBegin = false;
                                sb.append(j);
                                //0x7e结束，按逗号拆分后交给handler处理
                                String[] split = sb.toString().split(",");
                                Bundle bundle = new Bundle();
                                bundle.putStringArray(C.DATAS, split);
                                Message message = dataHandler.obtainMessage();
                                message.setData(bundle);
                                dataHandler.sendMessage(message);
                            }
                            break;
                        }
                        // 0x7D escapes the next byte and is not itself recorded.
                        case 125: {
                            i = 125;
                            break;
                        }
                        default: {
                            if (sb != null) {
                                if (i != -1) {
                                    i = -1;
                                    // After an escape, 0x02 stands for 0x7E and any other byte for
                                    // 0x7D.
                                    if (j == 0x02) {
                                        sb.append("126" + ",");
                                    } else {
                                        sb.append("125" + ",");
                                    }
                                } else {
                                    sb.append(j).append(",");
                                    k++;
                                    // k counts plain bytes appended since the last frame end;
                                    // beyond 524,288 (1024 × 512) the partial frame is discarded
                                    // and bytes are ignored until the next 0x7E.
                                    if (k>1024*512){
                                        isBegin = false;
                                        i = -1;
                                        L.i(TAG + "丢弃的报文---", sb.toString().length() + "");
                                        sb = null;
                                        k=0;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            } catch (IOException ie) {
                L.i(TAG, "" + "socketRunnable异常" + ie.getMessage());
            }
            // Also reached after an IOException, so RUNNING_CHECK always sees a stopped reader.
            setRunning(false , 3);
        }
    }

    public PingRunnable pingRunnable = new PingRunnable();

    private class PingRunnable implements Runnable{
        /**
         * True from the start of run until the heartbeat loop ends; register success reads it to
         * avoid a second heartbeat thread, MyThread to decide whether to stop reading.
         */
        boolean runnning = false;

        public boolean isRunnning() {
            return runnning;
        }

        public void setRunnning(boolean runnning) {
            this.runnning = runnning;
        }

        public void start(){
            new Thread(this).start();
        }

        @Override
        public void run() {
            setRunnning(true);
            // The first ping goes out at once, before any wait.
            if (mClient != null && !mClient.isClosed()) {
                pingMsg = TcpRequestUtils.pingMsg(app.getUser_2(), app.getSequnce_id());
                TcpRequestUtils.sendPacket(mClient, pingMsg);
                L.i(TAG,Thread.currentThread().getId() +  " 发送心跳包" + pingMsg);
            }
            while (mKeepFlag) {
                // The silence check runs before sleeping; handleTcpTimeout clears mKeepFlag
                // through setRead(false) when a socket exists, and continue then reaches the loop
                // test without sleeping or pinging.
                if (System.currentTimeMillis() - oldTime > TCP_TIMEOUT) {
                    handleTcpTimeout("ping");
                    continue;
                }

                try {
                    Thread.sleep(PING_INTERVEl);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                if (mClient != null && !mClient.isClosed()) {
                    // Rebuilt each time so the ping carries the app's current sequence id, which
                    // the ack check compares.
                    pingMsg = TcpRequestUtils.pingMsg(app.getUser_2(), app.getSequnce_id());
                    TcpRequestUtils.sendPacket(mClient, pingMsg);
                    L.i(TAG,Thread.currentThread().getId() +  " 发送心跳包" + pingMsg);
                }
            }
            setRunnning(false);
        }
    }

    /**
     * Stops reading, sends unregister, always tries to close the socket, then schedules reconnect;
     * with no socket only the reconnect is scheduled.
     */
    private void handleTcpTimeout(String flag) {
        if (mClient != null) {
            try {
                L.i(TAG,  flag + "等待超时，注销并关闭套接字:" + unRegisterMsg);
                setRead(false);
                TcpRequestUtils.sendPacket(mClient, unRegisterMsg);
            } catch (Exception e) {
                L.i(TAG, "注销时出现异常" + e.getMessage());
            } finally {
                try {
                    TcpRequestUtils.closeSocket(mClient);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        L.i(TAG, Thread.currentThread().getId() + "等待超时，30s后重新启动连接");
        reconnect();
    }

    /**
     * Waits 30 s on a new thread, re-enables reading and lowers the running flag; the next 15 s
     * RUNNING_CHECK then sees a stopped reader and starts it again.
     */
    private void reconnect() {
        new Thread(()->{
            try {
                Thread.sleep(GPS_UPLOAD_INTERVEl);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            L.i(TAG, "尝试重连");
            setRead(true);
            if (socketRunnable!=null) {
                socketRunnable.setRunning(false,5);
            }
        }).start();
    }

    /**
     * Upload loop whose flag is the only stop signal; it sends a report ack to the server when it
     * starts and again when it stops.
     */
    private class MyThread extends Thread {
        boolean flag;

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            super.run();
            // Schedules the keep-alive job and, through it, location updates before the first
            // upload pass.
            initRepeatRecv();
            String s = TcpRequestUtils.gpsReportAck(app.getUser_2(), C.SUCCESS);
            TcpRequestUtils.sendPacket(mClient, s);
            while (flag) {
                checkUploadRecords(GpsAcceptService.this);
                // A closed or disconnected socket with no heartbeat running stops the reader,
                // which RUNNING_CHECK later restarts.
                if (mClient != null  &&  !pingRunnable.isRunnning() && (mClient.isClosed() || !mClient.isConnected())) {
                    setRead(false);
                }
                try {
                    Thread.currentThread();
                    // Sleeps 10 s (30,000 / 3) between upload passes.
                    Thread.sleep(GPS_UPLOAD_INTERVEl / 3);//上传间隔
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Sent after the flag is cleared, telling the server the upload loop has ended.
            s = TcpRequestUtils.gpsReportAck(app.getUser_2(), C.SUCCESS);
            TcpRequestUtils.sendPacket(mClient, s);
        }
    }
}
