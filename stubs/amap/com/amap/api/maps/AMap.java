// Stand-in for the AMap SDK's AMap: the map behind a MapView, kept in memory. It holds markers, polylines, the camera,
// UiSettings and the app's listeners, and calls them as a map would: onMapLoaded once after the view is attached,
// marker/map clicks on a tap, the InfoWindowAdapter when a marker's info window opens, and the LocationSource's
// activate once my-location is enabled. Callbacks are posted on the main looper.
package com.amap.api.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;
    private static final float MIN_ZOOM = 3f, MAX_ZOOM = 20f;
    private static final int TAP_RADIUS_PX = 40;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> overlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10f, 0f, 0f);
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapLoadedListener mapLoadedListener;
    private LocationSource locationSource, activeSource;
    private boolean myLocationEnabled, locationActive, trafficEnabled, loaded, destroyed;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private Marker infoWindowMarker;
    private View infoWindow;

    AMap(MapView view) {
        this.view = view;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    /**
     * This stub has no setter taking this listener, so no camera-change callbacks are ever made,
     * unlike the AMap SDK, whose setOnCameraChangeListener reports camera moves.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /**
     * Only the flag is stored and nothing here reads it, so no traffic layer is drawn, unlike the
     * AMap SDK, which shows live traffic when this is enabled.
     */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setLocationSource(LocationSource source) {
        if (locationActive) {
            locationActive = false;
            activeSource.deactivate();
        }
        locationSource = source;
        updateLocationLayer();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationLayer();
    }

    private void updateLocationLayer() {
        boolean wanted = myLocationEnabled && locationSource != null && !destroyed;
        if (wanted && !locationActive) {
            locationActive = true;
            final LocationSource source = activeSource = locationSource;
            handler.post(() -> {
                if (locationActive && activeSource == source) source.activate(new LocationSource.OnLocationChangedListener() { });
            });
        } else if (!wanted && locationActive) {
            locationActive = false;
            activeSource.deactivate();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = camera.target;
        float zoom = camera.zoom, tilt = camera.tilt, bearing = camera.bearing;
        if (update.position != null) {
            if (update.position.target != null) target = update.position.target;
            zoom = update.position.zoom;
            tilt = update.position.tilt;
            bearing = update.position.bearing;
        }
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            int w = viewWidth() - 2 * update.padding, h = viewHeight() - 2 * update.padding;
            if (w > 0 && h > 0) {
                double lonZoom = log2(w * 360.0 / (256 * (b.northeast.longitude - b.southwest.longitude)));
                double latZoom = log2(h * 360.0 / (256 * (b.northeast.latitude - b.southwest.latitude)));
                zoom = (float) Math.min(lonZoom, latZoom);
            }
        }
        camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), tilt, bearing);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        overlays.add(marker);
        return marker;
    }

    /** Adds the markers; moveToCenter fits the camera around them. */
    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> markers = new ArrayList<>();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (MarkerOptions o : options) {
            markers.add(addMarker(o));
            bounds.include(o.getPosition());
        }
        if (moveToCenter && bounds.build() != null) moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
        return markers;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        overlays.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        for (Object o : new ArrayList<>(overlays)) {
            if (o instanceof Marker) ((Marker) o).remove();
            else ((Polyline) o).remove();
        }
    }

    /** Stand-in plumbing: called by Marker.remove and Polyline.remove. */
    public void overlayRemoved(Object overlay) {
        overlays.remove(overlay);
    }

    /** Stand-in plumbing: called when a marker's info window opens or closes; one window is shown at a time. */
    public void infoWindowChanged(Marker marker) {
        if (marker.isInfoWindowShown()) {
            if (infoWindowMarker != null && infoWindowMarker != marker) infoWindowMarker.hideInfoWindow();
            setInfoWindow(null);
            infoWindowMarker = marker;
            if (infoWindowAdapter != null) {
                View window = infoWindowAdapter.getInfoWindow(marker);
                setInfoWindow(window != null ? window : infoWindowAdapter.getInfoContents(marker));
            }
        } else if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            setInfoWindow(null);
        }
    }

    private void setInfoWindow(View window) {
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = window;
        if (window == null) return;
        if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
        view.addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A tap: the topmost visible marker within TAP_RADIUS_PX gets a marker click, otherwise the map gets a click. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Object o : overlays) {
            if (!(o instanceof Marker)) continue;
            Marker m = (Marker) o;
            if (!m.isVisible() || m.getPosition() == null) continue;
            Point p = projection.toScreenLocation(m.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= TAP_RADIUS_PX && (hit == null || m.getZIndex() >= hit.getZIndex())) hit = m;
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) hit.showInfoWindow();
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    int viewWidth() {
        return view.getWidth();
    }

    int viewHeight() {
        return view.getHeight();
    }

    void attached() {
        handler.post(() -> {
            if (loaded || destroyed) return;
            loaded = true;
            if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
        });
    }

    double[] saveCamera() {
        return new double[]{camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing};
    }

    void restoreCamera(double[] c) {
        if (c != null) camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]);
    }

    void destroy() {
        setMyLocationEnabled(false);
        clear();
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
