// Stand-in for the AMap SDK's Marker: a point on an AMap holding the fields copied from its MarkerOptions; its info
// window is drawn by the map's InfoWindowAdapter, and remove() takes it off the map.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
    private static float topZIndex;

    private final AMap map;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private Object object;
    private boolean visible = true;
    private float alpha = 1f;
    private float zIndex;
    private boolean infoWindowShown;
    private boolean removed;

    /** Made by AMap.addMarker, which copies the options as they are at that moment. */
    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setToTop() {
        zIndex = ++topZIndex;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        if (removed || !visible) return;
        infoWindowShown = true;
        map.infoWindowChanged(this);
    }

    public void hideInfoWindow() {
        if (!infoWindowShown) return;
        infoWindowShown = false;
        map.infoWindowChanged(this);
    }

    public void remove() {
        if (removed) return;
        hideInfoWindow();
        removed = true;
        map.overlayRemoved(this);
    }

    public void destroy() {
        remove();
    }
}
