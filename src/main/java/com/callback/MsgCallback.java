/*
 * Callback contract delivering an int message code with an untyped payload.
 */
package com.callback;

public interface MsgCallback {
    void onMsg(int msg, Object data);
}
