/*
 * Callbacks for a task's prepare, background, success and error stages.
 */
package com.cymeto.gps_dispatch.utils;

public interface ITaskStatusListener {

    public void onPrepare();

    public boolean doOnBackgroud(Object object);

    public void onSuccess();

    public void onError();
}
