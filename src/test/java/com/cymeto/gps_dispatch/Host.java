package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it: the backend's stand-in on this machine (every http:// address the app names
 * reaches it through the JVM's proxy setting), activities started as the app asks, the main looper run while
 * background work finishes.
 */
public final class Host {
    private static Backend backend;
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** A fresh backend for each host, so each test starts from the data file. */
    public Host() throws Exception {
        if (backend != null) backend.stop();
        backend = Backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
    }

    public Backend backend() {
        return backend;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    /** Starts the activity that from last asked for, waiting for it up to 20 s; null if none. */
    public <T extends Activity> T next(Activity from) throws Exception {
        final Intent[] i = new Intent[1];
        waitUntil(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        return i[0] == null ? null : start(i[0]);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or 20 s pass; returns the condition. */
    public boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** What a screen shows: the text of every visible text view, in layout order. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(':');
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = v instanceof EditText ? ((EditText) v).getHint() + "=" + ((EditText) v).getText() : ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(" [").append(t).append(']');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
