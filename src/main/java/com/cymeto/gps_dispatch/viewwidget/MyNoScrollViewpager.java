package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off, so pages change only through setCurrentItem
 * (the screens' tab buttons).
 */
public class MyNoScrollViewpager extends ViewPager {

    private boolean isCanScroll = true;

    public MyNoScrollViewpager(Context context) {
        super(context);
    }

    public MyNoScrollViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}
