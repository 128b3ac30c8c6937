// Stand-in for the video editor library's RecordActivity (camera video recorder). It records no
// picture: Start begins a take, Stop ends it and writes a small MP4-typed file (an ftyp box and a
// free box holding the caller's "addr" caption and the take's length) to
// <external storage>/cymeto/video/yyyyMMddHHmmss.mp4, then returns RESULT_OK with the file's URI as
// the result intent's data. Back without a take returns RESULT_CANCELED. The view is built in code.
package com.example.cj.videoeditor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordActivity extends Activity {
    private static final String VIDEO_DIR = "/cymeto/video/";

    private long startedAt = -1;
    private TextView status;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView caption = new TextView(this);
        String addr = getIntent().getStringExtra("addr");
        caption.setText(addr == null ? "" : addr);
        status = new TextView(this);
        status.setText("未录制");
        button = new Button(this);
        button.setText("开始录像");
        button.setOnClickListener(v -> {
            if (startedAt < 0) {
                startedAt = SystemClock.elapsedRealtime();
                status.setText("录制中…");
                button.setText("停止录像");
            } else {
                finishTake(addr, SystemClock.elapsedRealtime() - startedAt);
            }
        });
        root.addView(caption);
        root.addView(status);
        root.addView(button);
        setContentView(root);
    }

    private void finishTake(String addr, long lengthMs) {
        File dir = new File(Environment.getExternalStorageDirectory() + VIDEO_DIR);
        File file = new File(dir, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".mp4");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(boxes(addr, lengthMs));
            }
        } catch (IOException e) {
            Toast.makeText(this, "录像保存失败", Toast.LENGTH_SHORT).show();
            startedAt = -1;
            status.setText("未录制");
            button.setText("开始录像");
            return;
        }
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }

    private static byte[] boxes(String addr, long lengthMs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(24);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeBytes("isommp42");
        byte[] note = ("addr=" + (addr == null ? "" : addr) + "\nlengthMs=" + lengthMs + "\n")
                .getBytes(Charset.forName("UTF-8"));
        out.writeInt(8 + note.length);
        out.writeBytes("free");
        out.write(note);
        out.flush();
        return bytes.toByteArray();
    }
}
