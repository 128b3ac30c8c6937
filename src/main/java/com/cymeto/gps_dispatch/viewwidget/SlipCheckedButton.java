/*
 * A slide switch view drawn from three bitmaps that init scales from 20 dp: an on background and
 * an off background, each 2.5 times as wide as it is tall, and a square knob. The view is its own
 * touch listener. Touch events update NowX and the sliding state, then invalidate, and onDraw
 * picks the background from NowX and places the knob. On release, the checked state comes from the
 * finger's x against half the background width, and a registered listener gets both onChanged
 * calls when that state flips. setChecked moves NowX and the state without notifying anyone.
 */
package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cymeto.gps_dispatch.R;

public class SlipCheckedButton extends View implements View.OnTouchListener {

	private boolean mEnabled = true;
	private Bitmap bg_on, bg_off, slip_btn;
	private float HEIGHT, WIDTH;
	/**
	 * flag makes the next onDraw push NowX to the on end once, after which onDraw clears it.
	 */
	public boolean flag = false;
	public boolean mNowChoose = true;
	private boolean mIsSliping = false;
	public float DownX = 0, NowX = 0;

	private boolean isChgLsnOn = false;
	private OnChangedListener mListener;

	private Paint mPaint;
	private Rect rectOn, rectOff;
	private Matrix mMatrix;
	private int mId;
	private String mTag;

	public interface OnChangedListener {
		public void onChanged(int mId, boolean checkState);

		public void onChanged(String mTag, boolean checkState);
	}

	public SlipCheckedButton(Context c) {
		super(c);
		init();
	}

	public SlipCheckedButton(Context c, AttributeSet attrs) {
		super(c, attrs);
		init();
	}

	public void setChecked(boolean isCheck) {
		if (isCheck) {
			flag = true;
			mNowChoose = true;
			 // Example: with a 50 px background and a 20 px knob, NowX becomes 50 - 10 - 5 = 35,
			 // past the 25 px midpoint that onDraw uses to pick the on background.
			 NowX =bg_on.getWidth() - slip_btn.getWidth()/2 -5;
		} else {
			flag = false;
			mNowChoose = false;
			NowX = 5;
		}

		invalidate();
	}

	@Override
	public void setEnabled(boolean isEnable) {
		mEnabled = isEnable;
	}

	private void init() {
		mMatrix = new Matrix();
		mPaint = new Paint();
		bg_on = BitmapFactory.decodeResource(getResources(), R.drawable.slip_on);
		bg_on = Bitmap.createScaledBitmap(bg_on, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
				.getDisplayMetrics()) * 2.5),
				(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
						getResources().getDisplayMetrics())), true);
		bg_off = BitmapFactory.decodeResource(getResources(), R.drawable.slip_off);
		bg_off = Bitmap.createScaledBitmap(bg_off, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
				.getDisplayMetrics()) * 2.5),
				(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
						getResources().getDisplayMetrics())), true);
		slip_btn = BitmapFactory.decodeResource(getResources(), R.drawable.slip);
		slip_btn = Bitmap.createScaledBitmap(slip_btn, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
				.getDisplayMetrics())),
				(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
						getResources().getDisplayMetrics())), true);
		rectOn = new Rect(0, 0, slip_btn.getWidth(), slip_btn.getHeight());

		// rectOff marks the knob's rightmost slot. When not sliding, onDraw rests the knob at
		// rectOff.left or rectOn.left, inset by 5 px.
		rectOff = new Rect(bg_off.getWidth() - slip_btn.getWidth(), 0, bg_off.getWidth(), slip_btn.getHeight());
		this.setOnTouchListener(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		WIDTH = this.getWidth();
		HEIGHT = this.getHeight();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		WIDTH = this.getWidth();
		HEIGHT = this.getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (flag) {

			
			NowX = bg_on.getWidth() - slip_btn.getWidth()/2 -5;
		
			flag = false;
		}

		// The background follows NowX rather than mNowChoose, so during a drag it switches as the
		// finger crosses the midpoint.
		if (NowX < (bg_on.getWidth() / 2)) {
			canvas.drawBitmap(bg_off, mMatrix, mPaint);
		} else {
			canvas.drawBitmap(bg_on, mMatrix, mPaint);
		}

		float left_slip = 0;
		if (mIsSliping) {
			if (NowX >= bg_on.getWidth()) {
				left_slip = bg_on.getWidth() - slip_btn.getWidth()/2 -5;
			} else {
				// The knob is centred under the finger, and once NowX passes the background's
				// width it is pinned near the right end.
				left_slip = NowX - slip_btn.getWidth() / 2;
			}

		} else {

			if (mNowChoose) {
				left_slip = rectOff.left-5;
			} else {
				left_slip = rectOn.left+5;
			}
		}

		// Clamping keeps the knob inside the background; a negative position snaps to 5 rather
		// than 0.
		if (left_slip < 0) {
			left_slip =5;
		} else if (left_slip > bg_on.getWidth() - slip_btn.getWidth()) {
			left_slip = bg_on.getWidth() - slip_btn.getWidth();
		}

		
		canvas.drawBitmap(slip_btn, left_slip, 0, mPaint);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!mEnabled)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that starts outside the background bitmap returns false, so this listener
			// does not consume it.
			if ((event.getX() > bg_on.getWidth()) || (event.getY() > bg_on.getHeight())) {
				return false;
			}

			DownX = event.getX();

			NowX = DownX;
			break;
		case MotionEvent.ACTION_MOVE:
			mIsSliping = true;
			NowX = event.getX();

			break;
		case MotionEvent.ACTION_UP:
			mIsSliping = false;

			boolean LastChoose = mNowChoose;

			// bg_on.getWidth() / 2 is integer division. Example: an UP at x 30 over a 50 px
			// background gives 30 >= 25, so the switch is checked.
			mNowChoose = event.getX() >= (bg_on.getWidth() / 2);

			// Both overloads are called whichever setter was used, so the one that was never set
			// passes id 0 or a null tag.
			if (isChgLsnOn && (LastChoose != mNowChoose)) {

				mListener.onChanged(mId, mNowChoose);
				mListener.onChanged(mTag, mNowChoose);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mIsSliping = false;
			// A cancelled gesture returns NowX to the resting spot for the unchanged mNowChoose.
			NowX = mNowChoose ? bg_on.getWidth() - slip_btn.getWidth() / 2 - 5 : 5;
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	public void setOnChangedListener(int id, OnChangedListener l) {
		this.mId = id;
		// Either setter replaces the single listener, while the id and the tag are stored
		// separately.
		isChgLsnOn = true;

		mListener = l;
	}

	public void setOnChangedListener(String tag, OnChangedListener l) {
		this.mTag = tag;
		isChgLsnOn =true;
		mListener = l;
	}
}
