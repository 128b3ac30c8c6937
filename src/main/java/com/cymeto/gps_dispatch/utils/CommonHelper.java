/*
 * Static entry points for adapters that pass straight through to the same-named methods in H and
 * add no logic of their own.
 */
package com.cymeto.gps_dispatch.utils;

import android.content.Context;
import android.net.Uri;
import android.view.View;

/**
 * 适配器用到的几个工具, 实现在 H 里。
 */
public class CommonHelper {

    /** 视频时长, 秒。 */
    public static int getDurationByUri(Context context, Uri uri) {
        return H.getDurationByUri(context, uri);
    }

    /** 左右抖动一下, 提示这个控件需要处理。 */
    public static void addAnimation(View view) {
        H.addAnimation(view);
    }
}
