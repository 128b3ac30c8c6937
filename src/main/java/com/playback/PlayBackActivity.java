package com.playback;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Recorded-video playback of a camera (extras "camera_id", "device_id"). The video platform
 * calls this app makes have no record search, so there is nothing to play: the screen says so and
 * closes.
 */
public class PlayBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "暂不支持录像回放", Toast.LENGTH_SHORT).show();
        finish();
    }
}
