/*
 * Shows a live camera stream on a SurfaceView. Once a Bundle supplies a server address and camera
 * index and the surface exists, it looks up the camera in TempData, fetches device credentials and
 * a play URL through VMSNetSDK on background threads, and starts a LiveControl that draws on this
 * view. Surface callbacks start playback when the surface is created after init(Bundle), and stop
 * playback (and recording) when it is destroyed. Status codes from LiveControl are handed to a
 * main-looper Handler that shows notifications and tints the background.
 */
package com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.data.TempData;
import com.hikvision.vmsnetsdk.CameraInfo;
import com.hikvision.vmsnetsdk.DeviceInfo;
import com.hikvision.vmsnetsdk.RealPlayURL;
import com.hikvision.vmsnetsdk.VMSNetSDK;
import com.live.LiveCallBack;
import com.live.LiveControl;
import com.cymeto.gps_dispatch.App;
import com.socks.library.KLog;

public class LiveView extends SurfaceView implements SurfaceHolder.Callback, LiveCallBack {
    private static final String TAG = "LiveActivity";

    private RealPlayURL mRealPlayURL;

    /**
     * Volatile because start threads compare the control they captured against this field to see
     * whether initData has since replaced it.
     */
    private volatile LiveControl mLiveControl;


    /**
     * Passed to getPlayUrl, where 2 selects url2 and any other value url1; it stays 1 here, so
     * url1 is used.
     */
    private int mStreamType = 1;
    private long mStreamRate = 0;

    private ProgressBar mProgressBar;


    private String mDeviceID = "";
    /**
     * Written both by initData's thread and by getPlayUrl, then read when setLiveParams is called.
     */
    private String mName;
    private String mPassword;


    public LiveControl getmLiveControl() {
        return mLiveControl;
    }

    private VMSNetSDK mVmsNetSDK = null;
    /**
     * Delegates to the two-argument constructor so callback registration and init() happen in one
     * place.
     */
    public LiveView(Context context ) {
       this(context,null);
    }
    private String serverAddr;
    private CameraInfo cameraInfo;
    private TextView mTextView;
    /**
     * Stays -1 until init(Bundle) runs, which keeps surfaceCreated from starting playback with no
     * camera chosen.
     */
    private int index=-1;
    /**
     * Puts the surface above the window's other layers with a translucent pixel format; the
     * constructor calls it once.
     */
    public void init() {

        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        KLog.i("surface初始化");

    }

    public LiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Surface callbacks drive start and stop of playback, so they must be registered before
        // the surface is created.
        getHolder().addCallback(this);
        init();
    }

    /**
     * Stores the server and index, then starts playback now only if the surface is already valid;
     * otherwise surfaceCreated calls initData with the stored index. A missing "index" key reads
     * as 0.
     */
    public void init(Bundle bundle) {
        serverAddr = bundle.getString("server");
        index=bundle.getInt("index");
        if (getHolder()!=null&&getHolder().getSurface().isValid()){
            initData(bundle.getInt("index"));
        }
    }

    /**
     * Builds a new RealPlayURL and LiveControl on each call, replacing the previous control so
     * older start threads notice and back out. If TempData has no camera for the index it notifies
     * and returns, leaving the new control idle. Otherwise credentials are looked up on a new
     * thread, falling back to defaults when the lookup fails, and that thread then calls
     * startBtnOnClick.
     */
    private void initData(int index) {
        mRealPlayURL = new RealPlayURL();
        mLiveControl = new LiveControl();
        mLiveControl.setLiveCallBack(this);
        cameraInfo = TempData.getIns().getCameraInfo(index);
        if (cameraInfo==null){
            KLog.e(TAG, "mVmsNetSDK is null");
            App.get().popNotify("cameraInfo为空,请重试!");
            return;
        }
        KLog.i("getCameraInfo播放",cameraInfo.hashCode()+"  "+index);
        mDeviceID = cameraInfo.deviceID;
        mVmsNetSDK = VMSNetSDK.getInstance();
        DeviceInfo deviceInfo = new DeviceInfo();
        if (mVmsNetSDK == null) {
            KLog.e(TAG, "mVmsNetSDK is null");
        } else {
            // Keeps the network lookup off the caller's thread.
            new Thread(() -> {
                boolean ret = mVmsNetSDK.getDeviceInfo(serverAddr, TempData.getIns().getLoginData().sessionID, mDeviceID, deviceInfo);
                if (ret && deviceInfo != null) {
                    mName = deviceInfo.userName;
                    mPassword = deviceInfo.password;
                } else {
                    mName = "admin";
                    mPassword = "<DEVICE_PASSWORD>";
                }
                KLog.i("initData播放",mDeviceID+"  "+mName+"  "+ret);
                KLog.i(TAG, "initData播放 mName is " + mName + "-----" + cameraInfo.deviceID);
                startBtnOnClick();
            }).start();
        }
    }


    /**
     * Captures the current control, then on a new thread sets the URL and credentials, stops the
     * control if its state is 2, and starts it only if its state reads 0.
     */
    private void startBtnOnClick() {
        KLog.i("startBtnOnClick播放", "before run");
        final LiveControl control = mLiveControl;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Arguments are evaluated left to right, so getPlayUrl runs its own device lookup
                // and may overwrite mName and mPassword before they are read here.
                control.setLiveParams(getPlayUrl(mStreamType), mName, mPassword);
                if (2 == control.getLiveState()) {
                    control.stop();
                }
                // Returns if initData has swapped in a newer control or the surface is gone, so a
                // stale control never starts.
                if (control != mLiveControl || !getHolder().getSurface().isValid()) {
                    return;
                }
                if (control.getLiveState() == 0) {
                    KLog.i("startBtnOnClick播放", "startLive");
                    control.startLive(LiveView.this);
                    // startLive can take a while; if the control was replaced or the surface
                    // destroyed meanwhile, the stream is stopped.
                    if (control != mLiveControl || !getHolder().getSurface().isValid()) {
                        control.stop();
                    }
                }
            }
        }.start();
    }


    /**
     * Has VMSNetSDK fill the shared mRealPlayURL for the camera and stream type, then takes url2
     * for type 2 and url1 otherwise; returns "" when cameraInfo is null. It also refetches device
     * credentials and replaces failed, null or empty values with defaults, so past the null check
     * mName and mPassword end up non-empty.
     */
    private String getPlayUrl(int streamType) {
        String url = "";
        String mAddress = serverAddr;
        String mSessionID = TempData.getIns().getLoginData().sessionID;
        if (cameraInfo == null) {
            KLog.e(TAG, "getPlayUrl():: cameraInfo is null");
            return url;
        }

        if (2 == streamType) {
            VMSNetSDK.getInstance().getRealPlayURL(mAddress, mSessionID, cameraInfo.cameraID, streamType, mRealPlayURL);
            if (mRealPlayURL == null) {
                KLog.i(TAG, "getPlayUrl():: mRealPlayURL is null");
                return "";
            }
            url = mRealPlayURL.url2;
            KLog.i(TAG, "getPlayUrl():: url is " + url);
        } else {
            VMSNetSDK.getInstance().getRealPlayURL(mAddress, mSessionID, cameraInfo.cameraID, streamType, mRealPlayURL);
            if (mRealPlayURL == null) {
                KLog.i(TAG, "getPlayUrl():: mRealPlayURL is null");
                return "";
            }
            url = mRealPlayURL.url1;
            KLog.i(TAG, "getPlayUrl():: url is " + url);
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        boolean ret = VMSNetSDK.getInstance().getDeviceInfo(mAddress, mSessionID, cameraInfo.deviceID, deviceInfo);
        KLog.i(TAG, "ret is : " + ret);
        if (ret && deviceInfo != null) {
            mName = deviceInfo.userName;
            mPassword = deviceInfo.password;

        } else {
            mName = "admin";
            mPassword = "12345";
            KLog.e(TAG, "getPlayUrl():: deviceInfo is error");
        }
        // Covers a lookup that succeeded but returned blank fields.
        if (mName == null || "".equals(mName)) {
            mName = "admin";
        }
        if (mPassword == null || "".equals(mPassword)) {
            mPassword = "12345";
        }
        KLog.i("getPlayUrl播放", url);
        KLog.i(TAG, "getPlayUrl播放 mName is " + mName + "-----" + cameraInfo.deviceID);
        return url;
    }

    private void stopBtnOnClick() {
        if (mLiveControl != null) {
            mLiveControl.stop();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        KLog.i(index+"surfaceChanged播放", holder.toString());

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        KLog.i(index+"surfaceCreated播放", holder.toString());

        // Playback is started here when the surface appears after init(Bundle) has stored an
        // index.
        if (index > -1) {
            initData(index);
        }
    }

    /**
     * Checked in surfaceDestroyed so recording is stopped before the stream.
     */
    private boolean mIsRecord;

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        KLog.i(index+"surfaceDestroyed播放", holder.toString());
        // Stops the control before the surface is released; a later surfaceCreated builds a fresh
        // control through initData.
        if (mLiveControl != null) {
            if (mIsRecord) {
                mLiveControl.stopRecord();
                mIsRecord = false;
            }
            mLiveControl.stop();
        }
    }

    /**
     * Can be called from a LiveControl thread, so the code is passed on to the main-looper
     * handler.
     */
    @Override
    public void onMessageCallback(int messageID) {
        sendMessageCase(messageID);
    }

    @SuppressLint("HandlerLeak")
    private Handler mMessageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (getContext() == null) {
                return;
            }
            switch (msg.arg1) {
                case 10000:
                    App.get().popNotify("通道" + index + "启动取流成功");

                    break;
                case 10001:
                    App.get().popNotify("通道" + index + "开启播放库失败");

                    setBackgroundColor(Color.DKGRAY);
                    break;

                case 10002:
                    App.get().popNotify("通道" + index + "播放成功");
                    setBackgroundColor(0);
                    break;
                case 10003:
                    App.get().popNotify("通道" + index + "停止成功");
                    break;
                case 10006:
                    App.get().popNotify("通道" + index + "RTSP链接失败");

                    setBackgroundColor(Color.DKGRAY);
                    if (mLiveControl != null) {
                        mLiveControl.stop();
                    }
                    break;
                case 10007:
                    App.get().popNotify("通道" + index + "获取OSD时间失败");

                    setBackgroundColor(Color.DKGRAY);
                    break;
                case 10008:
                    App.get().popNotify("通道" + index + "SD卡不可用");

                    setBackgroundColor(Color.DKGRAY);
                    break;

                case 10009:
                    App.get().popNotify("通道" + index + "SD卡空间不足");
                    setBackgroundColor(Color.DKGRAY);
                    break;

                case 10010:
                    App.get().popNotify("通道" + index + "非播放状态不能抓拍");
                    setBackgroundColor(Color.DKGRAY);
                    break;
                default:
                    break;
            }

        }
    };

    public long getStreamRate() {
        return mStreamRate;
    }

    private void sendMessageCase(int messageID) {
        if (mMessageHandler != null) {
            // The code travels in arg1, which handleMessage switches on.
            Message msg = Message.obtain();
            msg.arg1 = messageID;
            mMessageHandler.sendMessage(msg);
        }
    }


}
