package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that, once setmShowAtInit(true) is called, lists all items when it gains
 * focus or its text is empty, instead of waiting for the typing threshold.
 */
public class MyAutoCompleteTextView extends AutoCompleteTextView {

    private boolean mShowAtInit;

    public MyAutoCompleteTextView(Context context) {
        super(context);
    }

    public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmShowAtInit(boolean showAtInit) {
        mShowAtInit = showAtInit;
    }

    @Override
    public boolean enoughToFilter() {
        return mShowAtInit || super.enoughToFilter();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && mShowAtInit && getAdapter() != null && getWindowVisibility() == VISIBLE) {
            performFiltering(getText(), 0);
        }
    }
}
