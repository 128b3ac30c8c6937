package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Intercepts the gesture from its children once the finger moves more than 10px from the down
 * point. onTouchEvent returns false, so the container itself consumes nothing.
 */
public class InterceptScrollContainer extends LinearLayout {
    private float StartX;
    private float StartY;

    public InterceptScrollContainer(Context context) {
        super(context);
    }

    public InterceptScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Set to 1 on the first drag and never cleared in this class. From then on every event is
     * intercepted, including later ACTION_DOWN.
     */
    private int flag = 0;

    private long currentMS;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            StartX = event.getX();
            StartY = event.getY();
            currentMS = System.currentTimeMillis();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float ScollX = event.getX() - StartX;
            float ScollY = event.getY() - StartY;

            long ms = System.currentTimeMillis() - currentMS;

            // Intercept once the finger has moved more than 10px in either direction
            if (Math.abs(ScollX) > 10 || Math.abs(ScollY) > 10) {
                flag = 1;
                return true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {

        }
        if (flag == 1) {
            return true;
        } else {
            return false;
        }
    }

}
