// Stand-in for the AMap SDK's Projection: a linear mapping between view pixels and LatLng around the camera target,
// at 256 * 2^zoom pixels per 360 degrees.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    static double degreesPerPixel(float zoom) {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    public Point toScreenLocation(LatLng point) {
        CameraPosition c = map.getCameraPosition();
        double d = degreesPerPixel(c.zoom);
        return new Point((int) Math.round(map.viewWidth() / 2.0 + (point.longitude - c.target.longitude) / d),
                (int) Math.round(map.viewHeight() / 2.0 - (point.latitude - c.target.latitude) / d));
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition c = map.getCameraPosition();
        double d = degreesPerPixel(c.zoom);
        return new LatLng(c.target.latitude - (point.y - map.viewHeight() / 2.0) * d,
                c.target.longitude + (point.x - map.viewWidth() / 2.0) * d);
    }
}
