// Stand-in for the AMap search SDK's DriveStep: one leg of a DrivePath with its polyline and distance.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DriveStep {
    private final List<LatLonPoint> polyline;
    private final float distance;

    DriveStep(List<LatLonPoint> polyline, float distance) {
        this.polyline = polyline;
        this.distance = distance;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    /** Metres. */
    public float getDistance() {
        return distance;
    }
}
