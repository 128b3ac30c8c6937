package com.jpush;

import android.content.Context;

import com.cymeto.gps_dispatch.L;

import cn.jpush.android.api.JPushMessage;

/**
 * Takes the results of JPush tag/alias operations that the app's push receiver hands on
 * (MainActivity.MyJPushMessageReceiver). The app sets no alias itself, so an alias result is only
 * logged: error code 0 is success.
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "JPush";
    private static final TagAliasOperatorHelper INSTANCE = new TagAliasOperatorHelper();

    private TagAliasOperatorHelper() {
    }

    public static TagAliasOperatorHelper getInstance() {
        return INSTANCE;
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        if (jPushMessage.getErrorCode() == 0) {
            L.i(TAG, "alias operation " + jPushMessage.getSequence() + " succeeded");
        } else {
            L.e(TAG, "alias operation " + jPushMessage.getSequence() + " failed, errorCode=" + jPushMessage.getErrorCode());
        }
    }
}
