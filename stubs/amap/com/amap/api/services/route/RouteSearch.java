// Stand-in for the AMap search SDK's RouteSearch: answers a drive query with one path straight from start to end,
// its great-circle distance computed and its duration taken at 40 km/h, posted on the main looper with code 1000.
package com.amap.api.services.route;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    private static final int SUCCESS = 1000;
    private static final double SPEED_M_PER_S = 40 / 3.6;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;
        /**
         * Mode, waypoints, avoid areas and avoid road are kept but never read, so unlike AMap they
         * do not change the route.
         */
        private final List<LatLonPoint> passedByPoints;
        private final List<List<LatLonPoint>> avoidPolygons;
        private final String avoidRoad;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.passedByPoints = passedByPoints;
            this.avoidPolygons = avoidPolygons;
            this.avoidRoad = avoidRoad;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
        handler.post(() -> {
            if (listener == null) return;
            LatLonPoint from = query.getFromAndTo().getFrom(), to = query.getFromAndTo().getTo();
            float[] metres = new float[1];
            Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), metres);
            // Duration is distance over about 11.11 m/s, so 10,000 m gives 900 s, while AMap
            // reports the road route's own time.
            long seconds = Math.round(metres[0] / SPEED_M_PER_S);
            DriveStep step = new DriveStep(Arrays.asList(from, to), metres[0]);
            DrivePath path = new DrivePath(metres[0], seconds, Collections.singletonList(step));
            listener.onDriveRouteSearched(new DriveRouteResult(from, to, Collections.singletonList(path)), SUCCESS);
        });
    }
}
