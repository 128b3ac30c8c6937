/*
 * Holds an object through a weak reference on a plain Handler; getAttachedInfo returns null once
 * that object has been garbage-collected.
 */
package com.cymeto.gps_dispatch.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 弱引用的handler实现类
 */
public class NoLeakHandlerImpl<A> extends Handler {
    private WeakReference<A> weakReference;

    public NoLeakHandlerImpl(A attachedInfo){ weakReference=new WeakReference(attachedInfo); }

    public A getAttachedInfo() { return weakReference.get(); }

}
