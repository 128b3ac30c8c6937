/*
 * Toast subclass that acts only on API 25. There it reaches into the toast's private TN object by
 * reflection and wraps TN's handler in SafeHandler. SafeHandler runs each message through the
 * original handler but swallows a BadTokenException. If the reflection fails, a warning is logged
 * and the toast works unwrapped.
 */
package com.cymeto.gps_dispatch;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * App 复用的 Toast。Android 7.1(API 25)上 Toast 的窗口令牌过期时系统会抛 BadTokenException
 * 使应用崩溃, 这里在那个版本上接住它。
 */
public class ToastCompat extends Toast {

    public ToastCompat(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            try {
                Field tnField = Toast.class.getDeclaredField("mTN");
                tnField.setAccessible(true);
                Object tn = tnField.get(this);
                Field handlerField = tn.getClass().getDeclaredField("mHandler");
                handlerField.setAccessible(true);
                handlerField.set(tn, new SafeHandler((Handler) handlerField.get(tn)));
            } catch (Exception e) {
                L.w("ToastCompat", e.toString());
            }
        }
    }

    private static class SafeHandler extends Handler {
        private final Handler impl;

        SafeHandler(Handler impl) {
            // Built on the original handler's looper, so messages still run on the same thread.
            super(impl.getLooper());
            this.impl = impl;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // Only BadTokenException is caught; any other exception still propagates.
                impl.dispatchMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                L.w("ToastCompat", e.toString());
            }
        }
    }
}
