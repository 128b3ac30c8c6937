/*
 * Registers a single process-wide GPS listener whose fixes are written to the local send queue
 * through DBManager, followed by a broadcast. All state is static: init is a no-op while a manager
 * exists, and close unregisters the listener and clears the manager so the next init builds a new
 * one.
 */
package com.cymeto.gps_dispatch;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.cymeto.gps_dispatch.util.DBManager;

public class LocationUtil {

    private static LocationManager lm;
    /**
     * GPS定位监听
     */
    private static LocationListener listener;
    public LocationManager getLm() {
        return lm;
    }
    public LocationListener getListener() {
        return listener;
    }

    /**
     * Passed as minTime to requestLocationUpdates, so updates come at most about every 30000 ms,
     * with no minimum distance.
     */
    private static int GPS_UPLOAD_INTERVEl = 30 * 1000;

    @SuppressLint("MissingPermission")
    public static LocationManager init(final App app) {

         // Only the first call since start or since close() builds the listener; later calls log
         // and return the existing manager.
         if (lm == null){
             lm = (LocationManager) app
                     .getSystemService(app.LOCATION_SERVICE);        //获取LocationManager 服务
             //为Criteria添加属性
             Criteria criteria = new Criteria();
             criteria.setAccuracy(Criteria.ACCURACY_FINE);//设置查询的精度
             criteria.setAltitudeRequired(true);//设置是否需要返回海拔信息
             criteria.setBearingRequired(true);//设置是否需要返回方位信息
             criteria.setCostAllowed(false);//设置是否允许运营商 收费
             criteria.setSpeedRequired(true);//设置是否需要返回速度信息
             criteria.setPowerRequirement(Criteria.POWER_LOW);

             // Neither the chosen provider nor its last location is stored; updates below are
             // always requested from GPS_PROVIDER.
             String provider = lm.getBestProvider(criteria, true);//获取 符合该条件的最佳provider


             if (provider != null) {
                 lm.getLastKnownLocation(provider);//通过最官方的api获取 Location
             }


             listener = new LocationListener() {
                 public void onStatusChanged(String provider, int status, Bundle extras) {
                     L.d("GpsAcceptService", "onStatusChanged");
                 }

                 public void onProviderEnabled(String provider) {
                     L.d("GpsAcceptService", "onProviderEnabled");
                 }

                 public void onProviderDisabled(String provider) {
                     L.d("GpsAcceptService", "onProviderDisabled");
                 }

                 public void onLocationChanged(Location location) {

                     // A null fix falls back to the last known GPS fix if it is recent enough.
                     // Failing that, a new fix is made with the current time and latitude set to
                     // 0.
                     if(location == null){
                         location = checkLastLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                     }

                     if(location == null){
                         location = new Location(LocationManager.GPS_PROVIDER);
                         location.setLatitude(0);
                         location.setLatitude(0);
                         location.setTime(System.currentTimeMillis());
                     }

                     // The fix is queued under the terminal code of the last car node. Any
                     // exception, including one from a missing car node, is logged, and the
                     // broadcast is then skipped.
                     try {
                         //把本地GPS存入发送列表
                         DBManager.addGpsData(app.getLastCarNode().getTerminal_code() + "", location);

                         app.sendBroadcast(new Intent("test gps"));
                     } catch (Exception e) {
                         L.i("GpsAcceptService", "addGpsData failed: " + e);
                     }

                     L.i(Thread.currentThread().getId() + "定位**", location.toString());
                 }
             };
             //注册监听
             lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPLOAD_INTERVEl, 0, listener);

         } else {
             L.i("已经初始化gps", "直接返回"  );
         }
        return  lm;
    }


    /**
     * 关闭定位
     */
    public static void close() {
        // Clearing lm lets the next init() register a new listener; with lm already null the call
        // does nothing.
        if (lm != null) {
            //删除定位监听
            lm.removeUpdates(listener);
            lm = null;
        }
    }

    /**
     * 当GPS定位信息位null时， 从上一次的地址信息中提取定位信息
     */
    private static Location checkLastLocation(Location location) {
        boolean validLocation = false;
        // A fix older than 60 * 5000 = 300000 ms (five minutes) becomes null; a newer fix, or null
        // input, is returned unchanged.
        if (location != null && System.currentTimeMillis() - location.getTime() > 60 * 5000) {
            validLocation = true;
        }
        return validLocation ? null : location;
    }
}
