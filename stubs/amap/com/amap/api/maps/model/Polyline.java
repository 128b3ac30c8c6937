// Stand-in for the AMap SDK's Polyline: a line on an AMap, holding its points, width and colour until removed.
package com.amap.api.maps.model;

import android.graphics.Color;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final AMap map;
    private final List<LatLng> points;
    private float width = 10f;
    private int color = Color.BLACK;

    /** Made by AMap.addPolyline. */
    public Polyline(AMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void remove() {
        map.overlayRemoved(this);
    }
}
