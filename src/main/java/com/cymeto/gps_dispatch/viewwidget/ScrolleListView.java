package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal scroll view of a table row. The header row's instance tells every registered listener
 * (one per data row) its new offset, so the rows scroll together with the header.
 */
public class ScrolleListView extends HorizontalScrollView {

    private final List<OnScrollChangedListener> mListeners = new ArrayList<>();

    public ScrolleListView(Context context) {
        super(context);
    }

    public ScrolleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollChangedListener listener : mListeners) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public void AddOnScrollChangedListener(OnScrollChangedListener listener) {
        mListeners.add(listener);
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
