// Stand-in for the AMap location SDK's AMapLocationClient: turns Android LocationManager fixes (GPS and/or network
// provider, requested at the option's interval, plus the last known fix at start) into AMapLocation callbacks on the
// main looper. If no provider can be asked, it reports error code 12 (no location permission or provider).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(new AMapLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
        if (started) requestUpdates();
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        started = true;
        final boolean requested = requestUpdates();
        handler.post(() -> {
            if (!started) return;
            if (!requested) {
                AMapLocation failed = new AMapLocation(new Location("lbs"));
                failed.clearAddress();
                failed.setError(12, "no location permission or provider");
                deliver(failed);
                return;
            }
            Location last = null;
            for (String provider : providers()) {
                try {
                    Location l = manager.getLastKnownLocation(provider);
                    if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
                } catch (RuntimeException ignored) {
                }
            }
            if (last != null) deliver(new AMapLocation(last));
        });
    }

    public void stopLocation() {
        started = false;
        manager.removeUpdates(updates);
    }

    private String[] providers() {
        return option.mode == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                ? new String[]{LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    }

    /** (Re)asks LocationManager for updates; false if no provider could be asked. */
    private boolean requestUpdates() {
        manager.removeUpdates(updates);
        boolean any = false;
        for (String provider : providers()) {
            try {
                manager.requestLocationUpdates(provider, option.interval, 0f, updates, Looper.getMainLooper());
                any = true;
            } catch (RuntimeException ignored) {
                // unknown provider or no permission
            }
        }
        return any;
    }

    private void deliver(AMapLocation location) {
        if (!started) return;
        if (!option.needAddress) location.clearAddress();
        for (AMapLocationListener l : new ArrayList<>(listeners)) l.onLocationChanged(location);
    }
}
