/*
 * Eagerly created singleton holding one login ServInfo and an ordered list of CameraInfo entries
 * that are appended singly and read back by position.
 */
package com.data;

import com.hikvision.vmsnetsdk.CameraInfo;
import com.hikvision.vmsnetsdk.ServInfo;
import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;

public final class TempData {
    private static TempData ins = new TempData();

    public static TempData getIns() {
        return ins;
    }

    private ServInfo loginData;
    private List<CameraInfo> cameraInfos = new ArrayList<>();

    public void setLoginData(ServInfo info){
        loginData = info;
    }

    public ServInfo getLoginData(){
        return loginData;
    }

    /**
     * Appends instead of replacing, so repeated calls keep duplicates until clear.
     */
    public void setCameraInfo(CameraInfo cameraInfo){
        cameraInfos.add(cameraInfo);
    }

    public CameraInfo getCameraInfo(int index){
        KLog.i("getCameraInfo播放", cameraInfos.toString()+"  "+index);
        // An index at or past the end returns null, e.g. size 2 and index 2; negative indexes
        // still throw.
        return index<cameraInfos.size() ? cameraInfos.get(index) : null;
    }

    /**
     * Empties only the camera list; the login data remains.
     */
    public void clear(){
        cameraInfos.clear();
    }
}
