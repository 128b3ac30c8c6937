// Stand-in for the AMap SDK's MapView: a plain FrameLayout holding an in-memory AMap. A tap (touch up) goes to the
// map as a marker or map click, the shown info window is added as a child view, and the camera is kept across
// onSaveInstanceState/onCreate.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final String CAMERA_KEY = "com.amap.api.maps.MapView.camera";
    private final AMap map = new AMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) map.restoreCamera(savedInstanceState.getDoubleArray(CAMERA_KEY));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDoubleArray(CAMERA_KEY, map.saveCamera());
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        map.attached();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
        return true;
    }
}
