package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Square grid tile: its height follows its measured width. While an upload runs (0 < progress
 * < 100) the part not yet sent is shaded and the percentage is written in the middle.
 */
public class ReSizeableImageView extends AppCompatImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;

    public ReSizeableImageView(Context context) {
        super(context);
    }

    public ReSizeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    /** Percent 0..100; may be called from any thread. */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgress <= 0 || mProgress >= 100) return;
        int w = getWidth(), h = getHeight();
        mPaint.setColor(0x88000000);
        canvas.drawRect(0, 0, w, h * (100 - mProgress) / 100f, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(h / 5f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mProgress + "%", w / 2f, h / 2f + mPaint.getTextSize() / 3, mPaint);
    }
}
