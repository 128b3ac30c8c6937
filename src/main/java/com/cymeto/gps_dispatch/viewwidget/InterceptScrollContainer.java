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
     * Set to 1 on a drag and cleared on the next ACTION_DOWN. Until then every event of that
     * gesture is intercepted.
     */
    private int flag = 0;

    private long currentMS;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            StartX = event.getX();
            StartY = event.getY();
            currentMS = System.currentTimeMillis();
            flag = 0;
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
