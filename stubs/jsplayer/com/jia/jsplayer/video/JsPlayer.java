// Stand-in for the JsPlayer library's JsPlayer: a video view built on MediaPlayer and a
// SurfaceView, with a control bar built in code (back, title, play/pause, seek bar, time, lock,
// full screen). While playing it broadcasts, within the app, "play_progress" (int extra PROGRESS,
// ms) every second and at the end, and "play_duration" (int extra duration, ms) once prepared.
package com.jia.jsplayer.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jia.jsplayer.bean.IVideoInfo;
import com.jia.jsplayer.listener.OnVideoControlListener;

import java.util.Locale;

public class JsPlayer extends FrameLayout {
    private static final int TICK_MS = 1000;

    private final SurfaceView surface;
    private final TextView title;
    private final TextView playButton;
    private final TextView lockButton;
    private final TextView timeText;
    private final SeekBar seekBar;
    private final Controller controller = new Controller();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                sendProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private OnVideoControlListener listener;
    private IVideoInfo video;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenPrepared;
    private boolean playOver;
    private boolean locked;
    private boolean resumeOnStart;
    private int errorStatus;

    public JsPlayer(Context context) {
        this(context, null);
    }

    public JsPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });

        LinearLayout top = bar(context);
        TextView back = button(context, "\u2190", top);
        back.setOnClickListener(v -> {
            if (!locked && listener != null) {
                listener.onBack();
            }
        });
        title = button(context, "", top);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = bar(context);
        playButton = button(context, "\u25B6", bottom);
        playButton.setOnClickListener(v -> {
            if (!locked) {
                togglePlay();
            }
        });
        seekBar = new SeekBar(context);
        bottom.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (prepared && !locked) {
                    mediaPlayer.seekTo(bar.getProgress());
                    playOver = false;
                }
            }
        });
        timeText = button(context, "00:00/00:00", bottom);
        lockButton = button(context, "\uD83D\uDD13", bottom);
        lockButton.setOnClickListener(v -> {
            locked = !locked;
            lockButton.setText(locked ? "\uD83D\uDD12" : "\uD83D\uDD13");
            seekBar.setEnabled(!locked);
        });
        TextView full = button(context, "\u26F6", bottom);
        full.setOnClickListener(v -> {
            if (!locked && listener != null) {
                listener.onFullScreen();
            }
        });
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** What the player's play control does when nothing is open yet. */
    public class Controller {
        public void checkListenerAndStartPlay() {
            if (listener != null) {
                listener.onStartPlay();
            } else {
                startPlay();
            }
        }
    }

    public Controller getMediaController() {
        return controller;
    }

    public void setOnVideoControlListener(OnVideoControlListener listener) {
        this.listener = listener;
    }

    public void setPath(IVideoInfo video) {
        release();
        this.video = video;
        title.setText(video == null ? "" : video.getVideoTitle());
        playOver = false;
        errorStatus = 0;
        seekBar.setProgress(0);
    }

    /** Opens the video (playing once prepared), or resumes it; from the end it starts over. */
    public void startPlay() {
        if (video == null) {
            return;
        }
        if (mediaPlayer == null) {
            open();
        } else if (prepared) {
            if (playOver) {
                mediaPlayer.seekTo(0);
                playOver = false;
            }
            mediaPlayer.start();
            showPlaying();
        } else {
            playWhenPrepared = true;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isPlayOver() {
        return playOver;
    }

    public boolean isLock() {
        return locked;
    }

    /** Resumes what onStop paused. */
    public void onStart() {
        if (resumeOnStart) {
            resumeOnStart = false;
            startPlay();
        }
    }

    public void onStop() {
        if (isPlaying()) {
            mediaPlayer.pause();
            resumeOnStart = true;
            showPaused();
        }
    }

    public void onDestroy() {
        release();
    }

    private void togglePlay() {
        if (isPlaying()) {
            mediaPlayer.pause();
            showPaused();
        } else if (errorStatus != 0) {
            int status = errorStatus;
            errorStatus = 0;
            if (listener != null) {
                listener.onRetry(status);
            }
            controller.checkListenerAndStartPlay();
        } else if (mediaPlayer == null) {
            controller.checkListenerAndStartPlay();
        } else {
            startPlay();
        }
    }

    private void open() {
        final MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        prepared = false;
        playWhenPrepared = true;
        mp.setOnPreparedListener(p -> {
            prepared = true;
            seekBar.setMax(p.getDuration());
            sendDuration(p.getDuration());
            if (playWhenPrepared) {
                startPlay();
            }
        });
        mp.setOnCompletionListener(p -> {
            playOver = true;
            showPaused();
            sendProgress(p.getDuration());
        });
        mp.setOnErrorListener((p, what, extra) -> {
            fail(what);
            return true;
        });
        try {
            mp.setDataSource(getContext(), Uri.parse(video.getVideoPath()));
            if (surface.getHolder().getSurface() != null && surface.getHolder().getSurface().isValid()) {
                mp.setDisplay(surface.getHolder());
            }
            mp.prepareAsync();
        } catch (Exception e) {
            fail(MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void fail(int status) {
        release();
        errorStatus = status;
        playButton.setText("\u21BB");
    }

    private void release() {
        handler.removeCallbacks(tick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playWhenPrepared = false;
        resumeOnStart = false;
        playButton.setText("\u25B6");
    }

    private void showPlaying() {
        playButton.setText("\u275A\u275A");
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void showPaused() {
        playButton.setText("\u25B6");
        handler.removeCallbacks(tick);
        if (prepared) {
            showTime(mediaPlayer.getCurrentPosition());
        }
    }

    private void sendProgress(int positionMs) {
        showTime(positionMs);
        getContext().sendBroadcast(new Intent("play_progress").setPackage(getContext().getPackageName())
                .putExtra("PROGRESS", positionMs));
    }

    private void sendDuration(int durationMs) {
        showTime(0);
        getContext().sendBroadcast(new Intent("play_duration").setPackage(getContext().getPackageName())
                .putExtra("duration", durationMs));
    }

    private void showTime(int positionMs) {
        seekBar.setProgress(positionMs);
        timeText.setText(clock(positionMs) + "/" + clock(prepared ? mediaPlayer.getDuration() : 0));
    }

    private static String clock(int ms) {
        int s = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private static LinearLayout bar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x80000000);
        return bar;
    }

    private static TextView button(Context context, String text, LinearLayout parent) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        parent.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return view;
    }
}
