/*
 * Clips its children to a circle while setRoundAsCircle(true) is on; otherwise it draws exactly as
 * a plain FrameLayout.
 */
package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that can clip its children (the camera preview and the upload progress) to the
 * largest circle centred in it.
 */
public class RoundLayout extends FrameLayout {

    private final Path mPath = new Path();
    private boolean mRoundAsCircle;

    public RoundLayout(Context context) {
        super(context);
    }

    public RoundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRoundAsCircle(boolean roundAsCircle) {
        mRoundAsCircle = roundAsCircle;
        // Redraws so the switch takes effect without waiting for another change.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!mRoundAsCircle) {
            super.dispatchDraw(canvas);
            return;
        }
        mPath.reset();
        // Rebuilt on every pass so it follows size changes; for example, 200x300 gives centre
        // (100,150) and radius 100.
        mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving and restoring keeps the clip from affecting anything drawn after the children.
        int save = canvas.save();
        canvas.clipPath(mPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
