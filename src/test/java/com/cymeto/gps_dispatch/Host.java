package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.gps_dispatch.activity.UserPwdLoginActivity;
import com.cymeto.gps_dispatch.service.GpsAcceptService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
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
    private GpsAcceptService gps;
    /** The GPS service of the last host: the process it ran in ends when a new host starts. */
    private static GpsAcceptService lastGps;

    /** A fresh backend for each host, so each test starts from the data file. */
    public Host() throws Exception {
        if (lastGps != null) lastGps.onDestroy(); // its threads would go on uploading this test's fixes
        lastGps = null;
        if (backend != null) backend.stop();
        Toasts.shown.setLength(0);
        backend = Backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        // the phone's storage card is in, and the user has granted what the app asks for
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        // a device's first WebView allows CookieSyncManager.getInstance(); Robolectric's WebView does not
        android.webkit.CookieSyncManager.createInstance(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // a new process: ButterKnife's click debouncing starts enabled (a test that ended right after a click leaves it off)
        org.robolectric.util.ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
    }

    public Backend backend() {
        return backend;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        if (gps == null && App.get() != null && App.get().isHasLoginSucceed()) {
            // a bound GPS service gets its binder from the service itself, created once the user is logged in
            gps = lastGps = Robolectric.buildService(GpsAcceptService.class).create().get();
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(app, GpsAcceptService.class), gps.onBind(new Intent(app, GpsAcceptService.class)));
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    /** Starts the app's activity that from asked for next, waiting for it up to 20 s; null if none. */
    public <T extends Activity> T next(Activity from) throws Exception {
        final Intent[] i = new Intent[1];
        waitUntil(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null && i[0].getComponent() != null);
        return i[0] == null || i[0].getComponent() == null ? null : start(i[0]);
    }

    /** The controller of an activity this host started (to pause it or hand it a new intent, as the system does). */
    public ActivityController<?> controller(Activity a) {
        for (ActivityController<?> c : started) if (c.get() == a) return c;
        return null;
    }

    /** The launcher activity of the manifest, started as the home screen starts it. */
    public Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** From the launcher to the password login screen, with the first platform of the server list chosen. */
    public Activity loginScreen() throws Exception {
        Activity a = launch();
        if (!(a instanceof UserPwdLoginActivity)) {
            a.findViewById(R.id.btn_user_login).performClick();
            a = next(a);
        }
        a.findViewById(R.id.btn_platform).performClick();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null && shadowOf(
                RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.server_item) != null);
        ListView servers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.server_item);
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        return a;
    }

    /** Types the user name and password on the login screen and presses the login button. */
    public static void submit(Activity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(pass);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** From the launcher to the screen the login leads to (null if none), as a user does. */
    public Activity login(String user, String pass) throws Exception {
        Activity a = loginScreen();
        submit(a, user, pass);
        return next(a);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock moving with the time that passes, until the condition holds or 20 s pass;
     * returns the condition.
     */
    public boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    /** What a screen shows: the text of every visible text view, in layout order. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(':');
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** What a view (a dialog's or a popup's) shows, as screen(). */
    public static String screen(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    /**
     * The texts of the app's own toasts shown so far (they carry their text in their view), oldest first. The app
     * reuses one toast and replaces its view, so only under @Config(shadows = Host.Toasts.class) does each text stay.
     */
    public static String toasts() {
        if (Toasts.shown.length() > 0) return Toasts.shown.toString();
        StringBuilder sb = new StringBuilder();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            if (t.getView() != null) texts(t.getView(), sb);
        return sb.toString();
    }

    /** Keeps each toast's text as it is shown. */
    @Implements(Toast.class)
    public static class Toasts extends ShadowToast {
        static final StringBuffer shown = new StringBuffer();
        @RealObject
        private Toast real;

        @Implementation
        @Override
        protected void show() {
            StringBuilder sb = new StringBuilder();
            if (real.getView() != null) texts(real.getView(), sb);
            shown.append(sb);
            super.show();
        }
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

    /**
     * A SurfaceView as on a device, for tests that play video (@Config(shadows = Host.Surfaces.class)): its holder
     * hands out a valid surface (Robolectric's own holder has none).
     */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
