/*
 * Draws one drive path on an AMap from a start point, an end point, optional through points and
 * the path's steps. addToMap first clears its earlier drawing, then adds one polyline and a set of
 * markers. It keeps the polyline in a field and every marker in a list, so removeFromMap takes off
 * exactly those. zoomToSpan reads the same start, end and step points but draws nothing; it only
 * moves the camera.
 */
package com.amap;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.cymeto.gps_dispatch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a drive route on an AMap: one polyline through the start point, every step's points and
 * the end point, with start and end markers, a marker at each through point and, when node icons
 * are visible, one at the start of each step. addToMap draws, removeFromMap takes off what this
 * overlay drew, zoomToSpan fits the camera around the route.
 */
public class DrivingRouteOverlay {
    private static final int ROUTE_COLOR = Color.parseColor("#537EDC");
    private static final float ROUTE_WIDTH = 18f;
    private static final int SPAN_PADDING = 100;
    /** Azure, the hue of the step node markers. */
    private static final float NODE_HUE = 210f;

    private final AMap aMap;
    private final DrivePath drivePath;
    private final LatLng start;
    private final LatLng end;
    private final List<LatLonPoint> throughPoints;
    /**
     * Holds every marker addToMap adds (step nodes, start, end and through points) so
     * removeFromMap can remove them all; it is cleared after each removal.
     */
    private final List<Marker> markers = new ArrayList<>();
    private Polyline polyline;
    private boolean nodeIconVisible = true;

    /**
     * Start and end are converted to map coordinates once, here. Through points are converted only
     * when drawn, and a null list draws none.
     */
    public DrivingRouteOverlay(Context context, AMap aMap, DrivePath drivePath, LatLonPoint start,
                               LatLonPoint end, List<LatLonPoint> throughPoints) {
        this.aMap = aMap;
        this.drivePath = drivePath;
        this.start = toLatLng(start);
        this.end = toLatLng(end);
        this.throughPoints = throughPoints;
    }

    /** Whether addToMap puts a marker at the start of each step. */
    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
    }

    public void addToMap() {
        // Removing first makes a repeated call replace the previous drawing instead of stacking a
        // second copy.
        removeFromMap();
        PolylineOptions options = new PolylineOptions();
        // The line runs from start, through each step's points in order, to end, so a path with no
        // steps draws a straight segment from start to end.
        options.add(start);
        List<DriveStep> steps = drivePath.getSteps();
        if (steps != null) {
            for (DriveStep step : steps) {
                List<LatLonPoint> points = step.getPolyline();
                // A step with no points adds neither a node marker nor line points.
                if (points == null || points.isEmpty()) {
                    continue;
                }
                if (nodeIconVisible) {
                    // The node marker sits on the step's first point, centred on it by the 0.5,
                    // 0.5 anchor.
                    markers.add(aMap.addMarker(new MarkerOptions().position(toLatLng(points.get(0)))
                            .anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.defaultMarker(NODE_HUE))));
                }
                for (LatLonPoint p : points) {
                    options.add(toLatLng(p));
                }
            }
        }
        options.add(end);
        polyline = aMap.addPolyline(options);
        polyline.setColor(ROUTE_COLOR);
        polyline.setWidth(ROUTE_WIDTH);
        markers.add(aMap.addMarker(new MarkerOptions().position(start).title("起点")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.amap_start))));
        markers.add(aMap.addMarker(new MarkerOptions().position(end).title("终点")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.amap_end))));
        if (throughPoints != null) {
            for (LatLonPoint p : throughPoints) {
                markers.add(aMap.addMarker(new MarkerOptions().position(toLatLng(p)).title("途经点")));
            }
        }
    }

    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    public void zoomToSpan() {
        // The bounds cover start, end and every step point but not the through points, so a
        // through point away from the path can fall outside the view.
        LatLngBounds.Builder builder = LatLngBounds.builder().include(start).include(end);
        List<DriveStep> steps = drivePath.getSteps();
        if (steps != null) {
            for (DriveStep step : steps) {
                if (step.getPolyline() != null) {
                    for (LatLonPoint p : step.getPolyline()) {
                        builder.include(toLatLng(p));
                    }
                }
            }
        }
        // SPAN_PADDING is the margin kept between the bounds and the map edge.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), SPAN_PADDING));
    }

    private static LatLng toLatLng(LatLonPoint p) {
        return new LatLng(p.getLatitude(), p.getLongitude());
    }
}
