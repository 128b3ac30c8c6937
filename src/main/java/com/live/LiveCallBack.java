package com.live;

/**
 * Receives LiveControl's progress codes (10000 stream opened, 10002 playing, 10003 stopped,
 * 10006 RTSP link failed ...), on the thread that drives the LiveControl.
 */
public interface LiveCallBack {
    void onMessageCallback(int messageID);
}
