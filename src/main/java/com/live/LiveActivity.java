package com.live;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.LiveView;
import com.data.TempData;
import com.hikvision.vmsnetsdk.CameraInfo;

/**
 * Live view of one camera, full screen. The starter stores the camera in TempData and passes its
 * "camera_id"; the platform address comes under "server", the key LiveView reads.
 */
public class LiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveView liveView = new LiveView(this);
        setContentView(liveView);
        String cameraId = getIntent().getStringExtra("camera_id");
        // TempData appends, so the camera stored last for this id is the one just handed over.
        int index = -1;
        CameraInfo info;
        for (int i = 0; (info = TempData.getIns().getCameraInfo(i)) != null; i++) {
            if (info.cameraID != null && info.cameraID.equals(cameraId)) {
                index = i;
            }
        }
        if (index < 0) {
            Toast.makeText(this, "未找到摄像头", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("server", getIntent().getStringExtra("server"));
        bundle.putInt("index", index);
        liveView.init(bundle);
    }
}
