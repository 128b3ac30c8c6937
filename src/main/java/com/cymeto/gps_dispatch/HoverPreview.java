/*
 * A hover-triggered popup that plays a video file inside the window it was given. A hover enter
 * calls show(), which posts a delayed show message on a lazily created handler. When that message
 * fires, showPopup adds this view to the window and registers for surface events. surfaceCreated
 * then builds a MediaPlayer, sizes the SurfaceView to the video's aspect ratio, seeks to the start
 * offset and plays. A hover exit, or the 60-second timeout queued with each show, runs
 * dismissPopup: it cancels both pending messages, stops and releases the player and detaches the
 * view.
 */
package com.cymeto.gps_dispatch;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;

/**
 * Popup that previews a video on hover.
 */
public class HoverPreview extends LinearLayout implements View.OnHoverListener, SurfaceHolder.Callback {
    private static final String TAG = "HoverPreview";

    /** Time in ms to detect a hover event. */
    private static final int HOVER_DETECT_TIME_MS = 300;

    /** Time in ms after the popup is dismissed after being shown. */
    private static final int POPUP_TIMEOUT_MS = 60 * 1000;

    private View rootView;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder = null;
    private MediaPlayer mMediaPlayer;
    /**
     * Set to true only inside onPrepared, and checked there before seeking and starting.
     */
    private boolean IsMediaPlayerReady = false;
    private String videoPath;
    /**
     * Start offset in milliseconds passed to seekTo; it is used only when greater than zero.
     */
    private int position;
    private HoverPopupHandler mHandler;

    /**
     * Delay between a hover enter and the popup appearing; setHoverDetectTime changes it for later
     * calls to show().
     */
    protected int mHoverDetectTimeMS = HOVER_DETECT_TIME_MS;

    private static final int MSG_SHOW_POPUP = 1;
    private static final int MSG_DISMISS_POPUP = 2;
    private Window window;
    private Context context;


    /**
     * Only inflates the layout here; the video is not opened until the popup is shown and its
     * surface exists.
     */
    public HoverPreview(Context context, Window window, String path, int position) {
        super(context);
        this.videoPath = path;
        this.position = position;
        this.window = window;
        setupLayout(context);
    }


    private void setupLayout(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the preview layout as its child. The
        // SurfaceView found here must use FrameLayout.LayoutParams, because onPrepared casts its
        // params to that type.
        rootView = inflater.inflate(R.layout.preview, this);
        mSurfaceView = (SurfaceView) rootView.findViewById(R.id.preview_img);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        L.d(TAG, "HoverSurface created");
        Surface surface = holder.getSurface();
        // Without a valid surface no player is created, so later stop and release calls are
        // skipped while the field is null.
        if (surface == null || !surface.isValid()) {
            return;
        }
        mHolder = holder;
        mMediaPlayer = new MediaPlayer();
        try {
            // If the source cannot be opened, the player is released and the field is set back to
            // null, so dismissPopup and surfaceDestroyed skip it.
            mMediaPlayer.setDataSource(videoPath);
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
            return;
        }
        mMediaPlayer.setDisplay(mHolder);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                L.d(TAG, "MediaPlayer preview is prepared");
                IsMediaPlayerReady = true;
                int videoWidth = mMediaPlayer.getVideoWidth();
                int videoHeight = mMediaPlayer.getVideoHeight();
                Point size = new Point();
                Display display = getDisplay();
                display.getSize(size);
                // The width leaves 190 px on each side of the display, so a 1920 px wide display
                // gives 1920 - 380 = 1540.
                int screenW = size.x - 2 * 190;
                int screenH = size.y;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
                lp.width = screenW;
                if (videoWidth > 0) {
                    // The height keeps the video's aspect ratio, so a 1280x720 video at 1540 px
                    // wide gets 720 / 1280 * 1540 = 866. The float cast avoids integer division,
                    // and the videoWidth > 0 check avoids dividing by zero.
                    lp.height = (int) ((float) videoHeight / videoWidth * screenW);
                }
                mSurfaceView.setLayoutParams(lp);
                if (mMediaPlayer != null && IsMediaPlayerReady) {
                    if (position > 0) {
                        mMediaPlayer.seekTo(position);
                    }
                    mMediaPlayer.start();
                }
            }
        });
        L.d(TAG, "MediaPlayer is created");
        try {
            // The prepared listener is registered before this blocking prepare(), so it is already
            // in place when preparation completes and starts playback.
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        L.d(TAG, "HoverSurface changed");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        L.d(TAG, "HoverSurface destroyed");
        try {
            if (mMediaPlayer != null) {
                // Any exception from stop or release here is ignored, for example when
                // dismissPopup has already released the same player.
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public boolean onHover(View view, MotionEvent event) {
        try {
            // Only enter and exit are acted on, and hover moves are ignored. Returning false
            // leaves the event unconsumed.
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                L.d(TAG, "ACTION_HOVER_ENTER");
                show();
            } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                L.d(TAG, "ACTION_HOVER_EXIT");
                dismiss();
            }
        } catch (Exception e) {
            L.e(TAG, e.getMessage());
        }
        return false;
    }

    public void setHoverDetectTime(int hoverDetectTimeMS) {
        mHoverDetectTimeMS = hoverDetectTimeMS;
    }

    public void dismiss() {
        dismissPopup();
    }

    private void dismissPopup() {
        // Removing both messages cancels a show that is still inside the detect delay, as well as
        // the pending timeout dismissal.
        getMyHandler().removeMessages(MSG_SHOW_POPUP);
        getMyHandler().removeMessages(MSG_DISMISS_POPUP);

        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch (Exception e) {
        }

        // Detaches only when attached; a null parent is also what showPopup treats as "not
        // showing".
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Handler() with no arguments binds to the calling thread's looper, so the first call decides
     * which thread handles show and dismiss messages.
     */
    private Handler getMyHandler() {
        if (mHandler == null) {
            mHandler = new HoverPopupHandler();
        }
        return mHandler;
    }

    public void show() {
        // Repeated hover enters during the delay neither queue extra show messages nor restart the
        // countdown.
        if (!getMyHandler().hasMessages(HoverPreview.MSG_SHOW_POPUP)) {
            getMyHandler().sendEmptyMessageDelayed(HoverPreview.MSG_SHOW_POPUP, mHoverDetectTimeMS);
        }
    }

    private void showPopup() {
        // The view is added to the window's content only once; later shows reuse the attached view
        // and only register the surface callback.
        if (getParent() == null) { // Popup is not showing.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

            lp.gravity = Gravity.CENTER_VERTICAL;

            lp.x = 350;

            window.addContentView(this, lp);
        }
        // Registering the callback is what leads to surfaceCreated and therefore to playback.
        mHolder=mSurfaceView.getHolder();
        if(mHolder != null)
        {
            mHolder.addCallback(this);
        }
    }

    private class HoverPopupHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_POPUP: {
                    showPopup();
                    // Every show also schedules an automatic dismissal POPUP_TIMEOUT_MS (60000 ms)
                    // later.
                    sendEmptyMessageDelayed(MSG_DISMISS_POPUP, POPUP_TIMEOUT_MS);
                    break;
                }
                case MSG_DISMISS_POPUP: {
                    dismissPopup();
                    break;
                }
            }
        }
    }
}
