/*
 * Plays one video whose address arrives as the intent's data Uri. The player's control callbacks
 * close the screen, start playback or toggle orientation. Playback starts 200 ms after setup
 * through a handler whose pending callback is cleared in onDestroy. The window goes fullscreen in
 * landscape. Back in landscape returns to portrait unless the player is locked, and stop and
 * destroy are forwarded to the player.
 */
package com.cymeto.gps_dispatch.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.jia.jsplayer.listener.OnVideoControlListener;
import com.jia.jsplayer.utils.DisplayUtils;
import com.jia.jsplayer.video.JsPlayer;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.VideoInfo;

import java.net.URLDecoder;

public class JsVideoActivity extends AppCompatActivity {

    private JsPlayer player;
    private String path;
    private Button bt_danmu;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jsmain);
        // The intent must carry data; a null Uri fails here.
        path = getIntent().getData().toString();
        player = (JsPlayer) findViewById(R.id.player);
        player.setOnVideoControlListener(new OnVideoControlListener() {
            @Override
            public void onRetry(int errorStatus) {
            }

            @Override
            public void onBack() {
                finish();
            }

            @Override
            public void onStartPlay() {
                player.startPlay();
            }

            @Override
            public void onFullScreen() {
                DisplayUtils.toggleScreenOrientation(JsVideoActivity.this);
            }
        });
        // The title is the last path segment with .mp4 removed, then URL-decoded; for example,
        // .../clip%20one.mp4 gives clip one.
        player.setPath(new VideoInfo(URLDecoder.decode(path.substring(path.lastIndexOf("/") + 1).replace(".mp4", "")), path));
        L.e("播放", path);
        // onDestroy removes this posted Runnable, so it can't run against a destroyed player.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JsVideoActivity.this.player.getMediaController().checkListenerAndStartPlay();
            }
        }, 200);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Check if current position is Portrait or not.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.getWindow().clearFlags(WindowManager.LayoutParams
                    .FLAG_FULLSCREEN);

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getWindow().addFlags(WindowManager.LayoutParams
                    .FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only rotates to portrait, and does nothing while the player is
        // locked; the activity closes only from portrait.
        if (!DisplayUtils.isPortrait(this)) {
            if (!player.isLock()) {
                DisplayUtils.toggleScreenOrientation(this);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        player.onDestroy();
    }
}
