/*
 * Hands messages to the subclass's handleMsg only while a weakly held host is still usable, so a
 * pending message neither keeps that host alive nor runs against a finished screen.
 */
package com.cymeto.gps_dispatch.utils;

import android.app.Activity;
import android.app.Service;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * 弱引用的handler
 */
public abstract class NoLeakHandler<A> extends Handler {
    /**
     * Set through setInterrupted to silence the handler even while its host is still alive.
     */
    boolean interrupted;
    WeakReference<A> reference;
    public NoLeakHandler(A attachedInfo){ reference=new WeakReference(attachedInfo); }
    @Override
    public void handleMessage(Message msg) {
        A a=reference.get();
        if(isHostAlive()&&!isInterrupted()){
            handleMsg(a,msg);
        }
    }

    /** 判断弱引用的对象是否存在*/
    protected boolean isHostAlive() {
        A obj=reference.get();
        if(obj==null) return false;
        if(obj!=null){
            // A Fragment counts as dead once it is being removed, is detached or has no Activity,
            // and an Activity once it is finishing or destroyed. Any other live referent, a
            // Service included, counts as alive.
            if(obj instanceof Fragment){
                Fragment f=(Fragment)obj;
                if(f==null||f.isRemoving()||f.isDetached()||f.getActivity()==null) return false;
            }else if(obj instanceof Activity){
                Activity a=(Activity)obj;
                if(a.isFinishing()||a.isDestroyed()) return false;
            }else if(obj instanceof Service){
                Service s=(Service)obj;
                if(s==null) return false;
            }
        }
        return true;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    protected abstract void handleMsg(A attachedInfo, Message msg);
}
