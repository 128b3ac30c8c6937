/*
 * Draws a grey full ring, a blue arc for progress/max over it, and the whole percentage in the
 * centre. The setters store into volatile fields and post a redraw, so drawing stays on the UI
 * thread.
 */
package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing progress of max as an arc clockwise from the top, with the percentage in the
 * middle. setMax and setProgress may be called from a worker thread.
 */
public class RoundProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private volatile int mMax = 100;
    private volatile int mProgress;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        // Zero or a negative value falls back to 100, which keeps the divisions in onDraw from
        // dividing by zero.
        mMax = max > 0 ? max : 100;
        postInvalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(mMax, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        // The radius loses half a stroke so the ring fits inside: a 120 px view gives stroke 10,
        // radius 55 and outer edge 60.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = (size - stroke) / 2f;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        // -90 starts at the top; 25 of 100 sweeps 90 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / mMax, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(size / 5f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Integer division truncates, so 1 of 3 shows 33%; the text is drawn in the arc's blue.
        canvas.drawText(100 * mProgress / mMax + "%", cx, cy + mPaint.getTextSize() / 3, mPaint);
    }
}
