/*
 * Watches content change notifications and forwards any URI whose text contains "images" to one
 * registered listener. The Handler given to the constructor sets the thread the callbacks run on.
 */
package com.cymeto.gps_dispatch.util;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.cymeto.gps_dispatch.L;

public class ScreenshotContentObserver extends ContentObserver{

    public static final String TAG = "ScreenshotContentObserver";

    private int mCount = 0;
    private onChangeListener mOnChangeListener;

    public ScreenshotContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        L.d("检测到图片onChange()",uri.toString());
        // Substring match on the whole URI string, so "images" anywhere passes; without a listener
        // only the count changes.
        if (uri.toString().contains("images")){
            mCount++;
            if (mOnChangeListener != null){
                mOnChangeListener.onChange(uri);
            }
        }
    }

    public void setOnChangeCount(int count) {
        this.mCount = count;
    }

    public void setOnChangeListener(onChangeListener mOnChangeListener) {
        this.mOnChangeListener = mOnChangeListener;
    }

    public interface onChangeListener{
        void onChange(Uri uri);
    }
}
