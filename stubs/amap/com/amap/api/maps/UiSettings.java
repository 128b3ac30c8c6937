// Stand-in for the AMap SDK's UiSettings: the map's control switches, kept in memory.
package com.amap.api.maps;

/**
 * Switches are only stored here; unlike AMap, they change nothing on screen.
 */
public final class UiSettings {
    private boolean myLocationButtonEnabled;
    private boolean compassEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
