package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Upload progress: a circle filled with "water" up to the percentage, its surface drawn as a wave,
 * and the percentage written in the middle.
 */
public class WaveLoadingView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private int mPercent;

    public WaveLoadingView(Context context) {
        super(context);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Percent 0..100; may be called from any thread. */
    public void setPercent(int percent) {
        mPercent = Math.max(0, Math.min(100, percent));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x55FFFFFF);
        canvas.drawCircle(cx, cy, r, mPaint);
        // Water below the level; the surface is one sine period across the circle.
        float level = cy + r - 2 * r * mPercent / 100f;
        mPath.reset();
        mPath.addCircle(cx, cy, r, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(mPath);
        mPath.reset();
        mPath.moveTo(cx - r, level);
        mPath.quadTo(cx - r / 2, level - r / 8, cx, level);
        mPath.quadTo(cx + r / 2, level + r / 8, cx + r, level);
        mPath.lineTo(cx + r, cy + r);
        mPath.lineTo(cx - r, cy + r);
        mPath.close();
        mPaint.setColor(0xCC1565C0);
        canvas.drawPath(mPath, mPaint);
        canvas.restoreToCount(save);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(size / 5f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mPercent + "%", cx, cy + mPaint.getTextSize() / 3, mPaint);
    }
}
