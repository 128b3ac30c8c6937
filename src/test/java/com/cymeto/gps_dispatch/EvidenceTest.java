package com.cymeto.gps_dispatch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.gps_dispatch.activity.ClickActivity;
import com.cymeto.gps_dispatch.activity.ForensicsActivity;
import com.cymeto.gps_dispatch.activity.ImgPickActivity;
import com.cymeto.gps_dispatch.activity.JsVideoActivity;
import com.cymeto.gps_dispatch.activity.LoadFactorCheckActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Evidence and load-factor uploads and their records: ForensicsActivity's six tabs and LoadFactorCheckActivity. */
@RunWith(RobolectricTestRunner.class)
public class EvidenceTest {
    private static final String STAMP = "yyyyMMddHHmmss", C_TIME = "yyyy-MM-dd HH:mm:ss";
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        // the device: a mounted card, at one place for the whole run as on a phone (the app keeps its path in
        // static fields), emptied for each test; and the system's media store
        File card = new File(System.getProperty("java.io.tmpdir"), "evidence-test-card");
        deleteAll(card);
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaStoreImages.class).create("media");
    }

    // ---- the jobs ----

    @Test
    public void photoIsStampedUploadedListedAndDeletedWithinThreeMinutes() throws Exception {
        ForensicsActivity f = forensics("W001");
        File photo = takePhoto(f);
        String taken = photo.getName().replace(".jpg", "");
        assertEquals(format("yyyy:MM:dd HH:mm:ss", taken), new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_DATETIME));
        upload(f, "桥下积水");
        assertTrue(host.waitUntil(() -> Host.screen(f).contains("桥下积水")));
        JSONObject rec = last("evidence");
        assertEquals(format(C_TIME, taken), rec.getString("photo_time"));
        assertEquals("0", rec.getString("type"));

        row(f, R.id.ff_lv_list, 0).findViewById(R.id.pi_ib_del).performClick();
        assertTrue(host.waitUntil(() -> !Host.screen(f).contains("桥下积水")));
        assertEquals(2, host.backend().store.all("evidence").size());
    }

    @Test
    public void accidentFilesAreUploadedOneAfterAnotherAsOneBatch() throws Exception {
        photos(2);
        ForensicsActivity f = forensics("W001");
        tab(f, 4);
        tab(f, 1);
        item(f, 1).performClick();
        item(f, 2).performClick();
        f.findViewById(R.id.fip_ib_multiupload).performClick();
        upload(f, "追尾事故");
        assertTrue(host.waitUntil(() -> host.backend().store.all("evidence").size() == 4));
        List<JSONObject> all = host.backend().store.all("evidence");
        assertEquals("1", all.get(2).getString("type"));
        assertEquals(all.get(2).getString("SqlID"), all.get(3).getString("group"));
    }

    @Test
    public void roadStatusUploadsTheScreenshotsOfTheLastTwoHours() throws Exception {
        ForensicsActivity f = forensics("W001");
        screenshot(3 * 3600);
        tab(f, 2);
        assertEquals("未检测到最近2小时内的截图!", toast());
        File shot = screenshot(60);
        assertEquals(1, ((RecyclerView) f.findViewById(R.id.pic_list)).getAdapter().getItemCount());
        item(f, 0).performClick();
        f.findViewById(R.id.fip_ib_multiupload).performClick();
        upload(f, "路面塌陷");
        assertTrue(host.waitUntil(() -> host.backend().store.all("evidence").size() == 3));
        assertEquals("2", last("evidence").getString("type"));
        assertEquals(Store.format(shot.lastModified() / 1000 * 1000), last("evidence").getString("photo_time"));
    }

    @Test
    public void loadFactorIsUploadedWithStationsVolumeAndAPhoto() throws Exception {
        ForensicsActivity f = forensics("W001");
        tab(f, 3);
        pick(f, R.id.fl_tv_start, "火车站首末站");
        pick(f, R.id.fl_tv_end, "福田口岸总站");
        ((EditText) f.findViewById(R.id.fl_et_area)).setText("12.5");
        f.findViewById(R.id.fl_iv_pic).performClick();
        ImgPickActivity pick = host.next(f);
        item(pick, 0).performClick();
        camera(pick);
        returned(f, pick);
        f.findViewById(R.id.fl_bt_upload).performClick();
        assertTrue(host.waitUntil(() -> host.backend().store.all("shipping").size() == 4));
        JSONObject rec = last("shipping");
        assertEquals("4001/4005/12.5", rec.getString("from") + "/" + rec.getString("to") + "/" + rec.getString("capacity"));
        assertTrue(host.waitUntil(() -> Host.screen(f).contains("空仓: \n12.5m3")));
    }

    @Test
    public void evidenceRecordsOpenTheirVideoDownloadedOnceAndTheirPhoto() throws Exception {
        ForensicsActivity f = forensics("W001");
        tab(f, 4);
        assertTrue(host.waitUntil(() -> Host.screen(f).contains("车况异常,右后轮")));
        row(f, R.id.ff_lv_list, 0).findViewById(R.id.pi_iv_img).performClick();
        JsVideoActivity video = host.next(f);
        File local = new File(video.getIntent().getData().getPath());
        assertArrayEquals(served("/upload/evidence/2.mp4"), Files.readAllBytes(local.toPath()));
        row(f, R.id.ff_lv_list, 0).findViewById(R.id.pi_iv_img).performClick();
        assertEquals(video.getIntent().getData(), shadowOf(f).getNextStartedActivity().getData());

        row(f, R.id.ff_lv_list, 1).findViewById(R.id.pi_iv_img).performClick();
        assertTrue(host.waitUntil(() -> shown(f, R.id.full_image) != null));
    }

    @Test
    public void loadFactorRecordsOpenAPhotoAndTakeAMidStationPhoto() throws Exception {
        ForensicsActivity f = forensics("W001");
        tab(f, 5);
        assertTrue(host.waitUntil(() -> ((ListView) f.findViewById(R.id.fp_lv_list)).getChildCount() == 2));
        row(f, R.id.fp_lv_list, 0).findViewById(R.id.il_iv_photo).performClick();
        assertTrue(host.waitUntil(() -> shown(f, R.id.full_image) != null));

        row(f, R.id.fp_lv_list, 0).findViewById(R.id.ll_load_item).performClick();
        shown(f, R.id.btn_takePhoto).performClick();
        camera(f);
        shown(f, R.id.uploading).performClick();
        JSONObject rec = host.backend().store.find("shipping", "SqlID", 1);
        assertTrue(host.waitUntil(() -> rec.optJSONObject("mid_photos").has("4003")));
    }

    @Test
    public void managerChecksLoadFactorByVehicleThenByStations() throws Exception {
        Activity main = host.login("admin", "123456");
        LoadFactorCheckActivity c = (LoadFactorCheckActivity) tile(main, R.drawable.loadfactor_check);
        pick(c, R.id.al_tv_vehcode, "W001");
        c.findViewById(R.id.al_ib_search).performClick();
        assertTrue(host.waitUntil(() -> "粤B10001,粤B10001".equals(vehicles(c))));

        slideToStations(c);
        pick(c, R.id.al_tv_start, "火车站首末站");
        pick(c, R.id.al_tv_end, "福田口岸总站");
        c.findViewById(R.id.al_ib_search).performClick();
        assertTrue(host.waitUntil(() -> "粤B10001,粤B20003".equals(vehicles(c))));
        row(c, R.id.fp_lv_list, 0).findViewById(R.id.il_iv_photo).performClick();
        assertTrue(shown(c, R.id.full_image).isShown());
    }

    // ---- the checks these jobs rest on ----

    @Test
    public void aDeniedLocationPermissionLeadsToTheAppSettings() throws Exception {
        // the device's Settings app and its app-details screen
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        Activity main = host.login("W001", "123456");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ForensicsActivity f = (ForensicsActivity) tile(main, R.drawable.forensic_upload);

        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(f).getLastRequestedPermission();
        f.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = null;
        for (Intent i; (i = shadowOf(f).getNextStartedActivity()) != null; )
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction())) settings = i;
        assertEquals(details, settings.resolveActivity(app.getPackageManager()));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void aVideoRecordedOnAFreshScreenIsUploadedAsAVideo() throws Exception {
        ForensicsActivity f = forensics("W001");
        item(f, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        Activity recorder = host.next(f);
        clickButton(recorder);
        clickButton(recorder);
        returned(f, recorder);
        upload(f, "车门故障");
        assertTrue(host.waitUntil(() -> host.backend().store.all("evidence").size() == 3));
        assertTrue(last("evidence").getString("path").endsWith(".mp4"));
    }

    @Test
    public void noPhotoWithoutALocationWhileTheGpsIsOff() throws Exception {
        Activity main = host.login("W001", "123456");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ForensicsActivity f = (ForensicsActivity) tile(main, R.drawable.forensic_upload);
        item(f, 0).performClick();
        assertEquals("定位失败,请开启GPS...", toast());
        assertNull(ShadowDialog.getLatestDialog());

        tab(f, 3);
        f.findViewById(R.id.fl_iv_pic).performClick();
        ImgPickActivity pick = host.next(f);
        item(pick, 0).performClick();
        assertEquals("定位失败,请开启GPS...", toast());
        assertNull(shadowOf(pick).getNextStartedActivity());
    }

    @Test
    public void recordsOlderThanThreeMinutesCannotBeDeleted() throws Exception {
        ForensicsActivity f = forensics("W001");
        tab(f, 4);
        assertTrue(host.waitUntil(() -> ((ListView) f.findViewById(R.id.ff_lv_list)).getChildCount() == 2));
        row(f, R.id.ff_lv_list, 0).findViewById(R.id.pi_ib_del).performClick();
        assertEquals("上传已经超过三分钟，无法删除...", toast());
        tab(f, 5);
        assertTrue(host.waitUntil(() -> ((ListView) f.findViewById(R.id.fp_lv_list)).getChildCount() == 2));
        ShadowToast.reset();
        row(f, R.id.fp_lv_list, 0).findViewById(R.id.il_ib_del).performClick();
        assertEquals("上传已经超过三分钟，无法删除...", toast());
        host.idle();
        assertEquals(2, host.backend().store.all("evidence").size());
        assertEquals(3, host.backend().store.all("shipping").size());
    }

    @Test
    public void noUploadOrSearchWithoutAStartStation() throws Exception {
        ForensicsActivity f = forensics("W001");
        tab(f, 3);
        f.findViewById(R.id.fl_bt_upload).performClick();
        assertEquals("请选择起点站!", toast());

        LoadFactorCheckActivity c = (LoadFactorCheckActivity) tile(host.login("admin", "123456"), R.drawable.loadfactor_check);
        slideToStations(c);
        c.findViewById(R.id.al_ib_search).performClick();
        assertEquals("请选择起点站", toast());
        assertEquals(3, host.backend().store.all("shipping").size());
    }

    @Test
    public void offlinePhotoIsNamedWithItsFixAndUploadedLaterWithItsTime() throws Exception {
        ForensicsActivity f = forensics("W001");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        File photo = takePhoto(f);
        assertTrue(photo.getName(), photo.getName().matches("\\d{14}-22\\.5611-113\\.9675\\.jpg"));
        assertEquals("当前网络链接不通，照片已保存到相册……", toast());

        shadowOf(cm).setActiveNetworkInfo(online);
        item(f, 1).performClick();
        upload(f, "夜间施工");
        assertTrue(host.waitUntil(() -> host.backend().store.all("evidence").size() == 3));
        assertEquals(format(C_TIME, photo.getName().substring(0, 14)), last("evidence").getString("photo_time"));
    }

    @Test
    public void aRefusedStationRequestShowsTheServersReason() throws Exception {
        Activity main = host.login("W001", "123456");
        host.backend().store.remove("users", host.backend().store.find("users", "username", "W001"));
        ForensicsActivity f = (ForensicsActivity) tile(main, R.drawable.forensic_upload);
        tab(f, 3);
        assertTrue(host.waitUntil(() -> toast().startsWith("站点请求失败")));
        assertEquals("站点请求失败，响应代码：会话已失效,请重新登录", toast());
    }

    // ---- steps ----

    private static String format(String to, String stamp) throws Exception {
        return new SimpleDateFormat(to).format(new SimpleDateFormat(STAMP).parse(stamp));
    }

    /** Logged in, located, on the evidence screen from the vehicle home's tile. */
    private ForensicsActivity forensics(String user) throws Exception {
        ForensicsActivity f = (ForensicsActivity) tile(host.login(user, "123456"), R.drawable.forensic_upload);
        locate(22.5611, 113.9675);
        return f;
    }

    /** The camera tile, "拍照片", and the camera app: the photo taken. */
    private File takePhoto(ForensicsActivity f) throws Exception {
        item(f, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_positive).performClick();
        return camera(f);
    }

    /** A remark typed into the preview popup, and its upload button. */
    private static void upload(Activity f, String remark) {
        ((EditText) shown(f, R.id.preview_remark)).setText(remark);
        shown(f, R.id.uploading).performClick();
    }

    private void tab(ForensicsActivity f, int i) {
        ViewGroup strip = (ViewGroup) f.findViewById(R.id.af_ll_rgcontainer);
        for (int k = 0; k < strip.getChildCount(); k++)
            if (strip.getChildAt(k) instanceof RadioGroup) ((RadioGroup) strip.getChildAt(k)).getChildAt(i).performClick();
        host.idle();
    }

    /** The grid's item at this adapter position (the camera tile is 0 where there is one). */
    private View item(Activity a, int position) {
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.pic_list);
        host.idle();
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rlPhoto);
    }

    private View row(Activity a, int list, int position) {
        host.idle();
        return ((ListView) a.findViewById(list)).getChildAt(position);
    }

    /** The view with this id in the last-opened window of the activity (its popups) that has one; null if none. */
    private static View shown(Activity a, int id) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        for (int i = windows.size() - 1; i >= 0; i--)
            if (windows.get(i).findViewById(id) != null) return windows.get(i).findViewById(id);
        return null;
    }

    private JSONObject last(String list) {
        List<JSONObject> all = host.backend().store.all(list);
        return all.get(all.size() - 1);
    }

    private byte[] served(String path) throws Exception {
        java.net.URL u = new java.net.URL("http://127.0.0.1:" + host.backend().port() + "/weixin" + path);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        try (java.io.InputStream in = u.openConnection(java.net.Proxy.NO_PROXY).getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) o.write(b);
        }
        return o.toByteArray();
    }

    /** A field's picker (ClickActivity), the entry with this text tapped, its answer returned. */
    private void pick(Activity from, int field, String entry) throws Exception {
        from.findViewById(field).performClick();
        ClickActivity picker = host.next(from);
        ListView items = (ListView) picker.findViewById(R.id.ac_lsv_items);
        // the list comes 300 ms after it is loaded
        assertTrue(host.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return items.getChildCount() > 0;
        }));
        ((EditText) picker.findViewById(R.id.ac_et_query)).setText(entry);
        host.idle();
        assertEquals(1, items.getAdapter().getCount());
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertTrue(host.waitUntil(picker::isFinishing));
        returned(from, picker);
        assertEquals(entry, ((TextView) from.findViewById(field)).getText().toString());
    }

    /** The vehicles of the load-factor records listed. */
    private static String vehicles(Activity c) {
        android.widget.Adapter rows = ((ListView) c.findViewById(R.id.fp_lv_list)).getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) s.append(i == 0 ? "" : ",").append(((java.util.Map<?, ?>) rows.getItem(i)).get("VehCode"));
        return s.toString();
    }

    /** The mode switch slid from "by vehicle" to "by stations" (its 50dp-wide track, left to right). */
    private static void slideToStations(Activity c) {
        View scb = c.findViewById(R.id.al_scb);
        float end = 49 * c.getResources().getDisplayMetrics().density;
        scb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        scb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, end, 1, 0));
    }

    private static void clickButton(Activity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    // ---- the host's part ----

    /** The main screen's tile with this picture, tapped; the screen it opens. */
    private Activity tile(Activity main, int drawable) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getCount(); i++)
            if ((Integer) grid.getItemAtPosition(i) == drawable) grid.performItemClick(grid.getChildAt(i), i, i);
        return host.next(main);
    }

    /** What a finished activity answered, delivered to the one that started it. */
    private void returned(Activity to, Activity finished) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        host.idle();
    }

    /** A location fix from the device's providers, as the AMap client and the GPS listeners get it. */
    private void locate(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
        host.idle();
    }

    private static void deleteAll(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) deleteAll(in[i]);
        f.delete();
    }

    private static void jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(file)) {
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", o);
        }
    }

    /** Photos the app took earlier, a minute apart. */
    private static void photos(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long t = System.currentTimeMillis() - (i + 1) * 60000L;
            File f = new File(Environment.getExternalStorageDirectory(), "cymeto/img/" + new SimpleDateFormat(STAMP).format(new Date(t)) + ".jpg");
            jpeg(f);
            f.setLastModified(t);
        }
    }

    /** A screenshot taken this many seconds ago, as the system saves it and adds it to the media store. */
    private File screenshot(long secondsAgo) throws Exception {
        long t = System.currentTimeMillis() - secondsAgo * 1000;
        String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(t)) + ".png";
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/" + name);
        jpeg(file);
        file.setLastModified(t);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getPath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.DATE_ADDED, t / 1000);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        host.idle();
        return file;
    }

    /** The camera app: writes a small JPEG where the app asked (EXTRA_OUTPUT) and answers RESULT_OK. */
    private File camera(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
        Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file;
        if ("file".equals(out.getScheme())) {
            file = new File(out.getPath());
        } else if ("media".equals(out.getAuthority())) {
            try (Cursor c = from.getContentResolver().query(out, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                file = new File(c.getString(0));
            }
        } else { // the app's FileProvider: content://<authority>/external/<path in external storage>
            file = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external".length()));
        }
        jpeg(file);
        shadowOf(from).receiveResult(i, Activity.RESULT_OK, null);
        host.idle();
        return file;
    }

    /** The text of the last toast shown. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        View v = t == null ? null : t.getView();
        if (v == null) return t == null ? "" : ShadowToast.getTextOfLatestToast();
        TextView tv = (TextView) v.findViewById(R.id.toast_message);
        return (tv != null ? tv : (TextView) v.findViewById(R.id.app_notify_message)).getText().toString();
    }

    /** The device's media store of images: rows in an in-memory table, changes announced on the collection. */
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
