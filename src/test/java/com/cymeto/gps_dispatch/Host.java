package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.gps_dispatch.activity.UserPwdLoginActivity;
import com.cymeto.gps_dispatch.service.GpsAcceptService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;
import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (gps == null && App.get() != null && App.get().isHasLoginSucceed()) {
            // a bound GPS service gets its binder from the service itself, created once the user is logged in; the
            // system lists it among the running services
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app, GpsAcceptService.class);
            shadowOf(am).setServices(Collections.singletonList(running));
            gps = lastGps = Robolectric.buildService(GpsAcceptService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(app, GpsAcceptService.class), gps.onBind(new Intent(app, GpsAcceptService.class)));
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // the started activity on top
        task.topActivity = intent.getComponent();
        shadowOf(am).setTasks(Collections.singletonList(task));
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

    /** As next(), with from paused first, as Android pauses a screen before the next one resumes. */
    public <T extends Activity> T nextPausing(Activity from) throws Exception {
        final Intent[] i = new Intent[1];
        assertTrue(waitUntil(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null && i[0].getComponent() != null));
        controller(from).pause();
        return start(i[0]);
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
        platform(a);
        return a;
    }

    /** A login screen's platform button: the first platform of the server list chosen. */
    public void platform(Activity login) throws InterruptedException {
        login.findViewById(R.id.btn_platform).performClick();
        assertTrue(waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null && shadowOf(
                RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.server_item) != null));
        ListView servers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.server_item);
        servers.performItemClick(servers.getChildAt(0), 0, 0);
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

    /** The main screen's tile with this picture, tapped (once the grid is filled). */
    public void tap(Activity main, int drawable) throws InterruptedException {
        GridView grid = main.findViewById(R.id.gridView);
        waitUntil(() -> grid.getCount() > 0);
        for (int i = 0; i < grid.getCount(); i++)
            if ((Integer) grid.getItemAtPosition(i) == drawable) grid.performItemClick(grid.getChildAt(i), i, i);
    }

    /** The main screen's tile with this picture, tapped; the screen it opens. */
    public <T extends Activity> T tile(Activity main, int drawable) throws Exception {
        tap(main, drawable);
        return next(main);
    }

    /** The personal panel, opened from the main screen's header. */
    public static View panel(Activity main) {
        main.findViewById(R.id.main2personal_info).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A driver logging in to the vehicle on the personal panel; whether it says so. */
    public boolean driverLogin(View panel, String driver, String pass) throws InterruptedException {
        panel.findViewById(R.id.am_bt_driverlogin).performClick();
        ((EditText) panel.findViewById(R.id.et_drname)).setText(driver);
        ((EditText) panel.findViewById(R.id.et_drpsw)).setText(pass);
        panel.findViewById(R.id.bt_drlogin).performClick();
        // the success toast comes before the panel is swapped for the logged-in one
        return waitUntil(() -> toasts().contains("登陆成功!") && !panel.isAttachedToWindow());
    }

    /** The vehicle tree from the screen's vehicle picker: the first root checked (all its vehicles), 完成, its answer returned. */
    public void pickAllVehicles(Activity from) throws Exception {
        from.findViewById(R.id.as_ib_vehspick).performClick();
        Activity tree = next(from);
        ListView rows = tree.findViewById(R.id.av_lv_tree);
        waitUntil(() -> rows.getChildCount() > 0);
        CheckBox all = rows.getChildAt(0).findViewById(R.id.ti_cb_check);
        if (!all.isChecked()) all.performClick();
        tree.findViewById(R.id.av_ib_next).performClick();
        answer(from, tree);
    }

    /** A tapped JPush notification with this extra, as JPush hands it to the running main screen; the screen it opens. */
    public <T extends Activity> T push(Activity main, String extra) throws Exception {
        controller(main).newIntent(new Intent(main, main.getClass()).putExtra("cn.jpush.android.NOTIFICATION_TYPE", "0")
                .putExtra("cn.jpush.android.EXTRA", extra));
        return next(main);
    }

    /** The answer of a finished activity handed to the one that started it, as Android does: paused, the result, resumed. */
    public void answer(Activity to, Activity finished) throws InterruptedException {
        assertTrue(finished.isFinishing() || waitUntil(finished::isFinishing));
        result(to, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private void result(Activity to, Intent asked, int code, Intent data) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(to);
        shadowOf(to).receiveResult(asked, code, data);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
        idle();
    }

    /**
     * The camera app answering the app's ACTION_IMAGE_CAPTURE: a JPEG where the app asked (EXTRA_OUTPUT: a file, a row of
     * the media store, or the app's FileProvider), RESULT_OK handed back; the photo's file.
     */
    public File camera(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
        Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file;
        if ("file".equals(out.getScheme())) {
            file = new File(out.getPath());
        } else if (MediaStore.AUTHORITY.equals(out.getAuthority())) {
            try (Cursor c = from.getContentResolver().query(out, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                file = new File(c.getString(0));
            }
        } else { // the app's FileProvider: content://<authority>/external/<path in external storage>
            file = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external".length()));
        }
        jpeg(file);
        result(from, i, Activity.RESULT_OK, null);
        return file;
    }

    /** A small JPEG written to this file (its folder made). */
    public static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), DeviceCamera.jpeg());
        return file;
    }

    /** A location fix from the device's providers, as the AMap client and the GPS listeners get it. */
    public void locate(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
        idle();
    }

    /** The last record of a list of the backend's data. */
    public JSONObject last(String list) {
        List<JSONObject> all = backend.store.all(list);
        return all.get(all.size() - 1);
    }

    /** A page as a browser gets it (through the JVM's proxy, to the backend's stand-in). */
    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** A page's form sent as a browser sends it (fields given as name, value, ...); the page answered. */
    public static String post(String url, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
        java.net.URLConnection c = new URL(url).openConnection();
        c.setDoOutput(true); // a POST of application/x-www-form-urlencoded
        c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** A text view's text, trimmed. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /** Whether a dialog showing this text is up. */
    public static boolean dialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && screen(d.getWindow().getDecorView()).contains(text);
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
     * reuses one toast and replaces its view, so each text stays only because robolectric.properties shadows toasts
     * with Host.Toasts.
     */
    public static String toasts() {
        return Toasts.shown.toString();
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

    /** The text of the last toast shown (the app's own toasts carry it in their view). */
    public String toast() {
        idle();
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return "";
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        TextView tv = t.getView().findViewById(R.id.toast_message);
        return (tv != null ? tv : (TextView) t.getView().findViewById(R.id.app_notify_message)).getText().toString();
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

    /**
     * The device's media store of images (install: Robolectric.buildContentProvider(Host.MediaStoreImages.class)
     * .create(MediaStore.AUTHORITY)): rows in an in-memory table that keep the file path they are given, as an app of
     * target SDK 28 (legacy storage) sees them; changes announced on the collection.
     */
    public static class MediaStoreImages extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key autoincrement, _data text, _display_name text,"
                    + " _size integer, bucket_display_name text, date_added integer, date_modified integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            boolean one = uri.getPathSegments().size() > 3;
            return db.query("images", projection, one ? "_id = ?" : selection,
                    one ? new String[]{uri.getLastPathSegment()} : args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
            getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
