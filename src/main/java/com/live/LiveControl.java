package com.live;

import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceView;

/**
 * One live stream for a LiveView: setLiveParams gives the camera's RTSP address and device login,
 * startLive opens it for the surface, stop closes it; each step is reported to the LiveCallBack.
 * States: LIVE_INIT (0, ready to start), LIVE_STREAM (1, opening), LIVE_PLAY (2, playing).
 * The Hikvision SDK stand-in hands out stream addresses but serves no media, so opening checks the
 * address and login and no picture is decoded onto the surface.
 */
public class LiveControl {
    public static final int LIVE_INIT = 0;
    public static final int LIVE_STREAM = 1;
    public static final int LIVE_PLAY = 2;

    public static final int MSG_RTSP_START_SUCCESS = 10000;
    public static final int MSG_PLAY_SUCCESS = 10002;
    public static final int MSG_STOP_SUCCESS = 10003;
    public static final int MSG_RTSP_FAIL = 10006;

    private LiveCallBack liveCallBack;
    private String url;
    private String user;
    private String password;
    private int liveState = LIVE_INIT;

    public void setLiveCallBack(LiveCallBack liveCallBack) {
        this.liveCallBack = liveCallBack;
    }

    public synchronized void setLiveParams(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public synchronized int getLiveState() {
        return liveState;
    }

    /** Only from LIVE_INIT; an address that is not rtsp://host/... or a missing login fails with 10006. */
    public synchronized void startLive(SurfaceView surfaceView) {
        if (liveState != LIVE_INIT) {
            return;
        }
        liveState = LIVE_STREAM;
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri == null || !"rtsp".equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())
                || TextUtils.isEmpty(user) || password == null) {
            liveState = LIVE_INIT;
            send(MSG_RTSP_FAIL);
            return;
        }
        send(MSG_RTSP_START_SUCCESS);
        liveState = LIVE_PLAY;
        send(MSG_PLAY_SUCCESS);
    }

    /** Closes an open stream and reports 10003; does nothing when no stream is open. */
    public synchronized void stop() {
        if (liveState == LIVE_INIT) {
            return;
        }
        liveState = LIVE_INIT;
        send(MSG_STOP_SUCCESS);
    }

    /** Nothing is ever recorded from the stream, so there is no recording to stop. */
    public void stopRecord() {
    }

    private void send(int messageID) {
        if (liveCallBack != null) {
            liveCallBack.onMessageCallback(messageID);
        }
    }
}
