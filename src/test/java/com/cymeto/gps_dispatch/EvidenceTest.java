/*
 * Drives the evidence and load-factor screens end to end under Robolectric, against a Host whose
 * backend store the tests read to check what was uploaded. Each test logs in, opens a screen from
 * a home tile, and taps through grids, lists, pickers, popups and the camera. It then polls with
 * host.waitUntil until the screen or the store shows the result. setUp gives every test an emptied
 * external-storage directory at a fixed path and a media-store provider, and the helpers at the
 * end place photos, videos and screenshots there before the app scans them. Count assertions take
 * the store as starting with two evidence and three shipping records, as
 * recordsOlderThanThreeMinutesCannotBeDeleted shows.
 */
package com.cymeto.gps_dispatch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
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
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import backend.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Evidence and load-factor uploads and their records: ForensicsActivity's six tabs and LoadFactorCheckActivity. */
@RunWith(RobolectricTestRunner.class)
public class EvidenceTest {
    /**
     * STAMP is the 14-digit time in photo and video file names; C_TIME is the pattern the
     * backend's photo_time values are compared in.
     */
    private static final String STAMP = "yyyyMMddHHmmss", C_TIME = "yyyy-MM-dd HH:mm:ss";
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // A fresh Host for every test; the helpers below reach it through this field.
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        // the device: its card, at one place for the whole run as on a phone (the app keeps its path in
        // static fields), emptied for each test; and the system's media store
        File card = new File(System.getProperty("java.io.tmpdir"), "evidence-test-card");
        // The path is the same in every test, so emptying it removes files an earlier test left
        // behind, which would otherwise shift grid positions and counts.
        deleteAll(card);
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        // Registered under MediaStore.AUTHORITY so that screenshot()'s insert and the app's image
        // queries reach the same provider.
        Robolectric.buildContentProvider(Host.MediaStoreImages.class).create(MediaStore.AUTHORITY);
    }

    // ---- the jobs ----

    @Test
    public void photoIsStampedUploadedListedAndDeletedWithinThreeMinutes() throws Exception {
        ForensicsActivity f = forensics("W001");
        File photo = takePhoto(f);
        String taken = photo.getName().replace(".jpg", "");
        // The file name holds the moment of the shot, and the EXIF DateTime must carry the same
        // moment in EXIF's colon pattern.
        assertEquals(format("yyyy:MM:dd HH:mm:ss", taken), new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_DATETIME));
        upload(f, "桥下积水");
        assertTrue(host.waitUntil(() -> Host.screen(f).contains("桥下积水")));
        JSONObject rec = host.last("evidence");
        assertEquals(format(C_TIME, taken), rec.getString("photo_time"));
        // Type "0" is a plain photo; the accident and road-status tests expect "1" and "2".
        assertEquals("0", rec.getString("type"));

        // Deleted right after upload, inside the three-minute window that
        // recordsOlderThanThreeMinutesCannotBeDeleted tests from the other side.
        row(f, R.id.ff_lv_list, 0).findViewById(R.id.pi_ib_del).performClick();
        assertTrue(host.waitUntil(() -> !Host.screen(f).contains("桥下积水")));
        // Back to the two seeded records, so the delete reached the backend and not just the list.
        assertEquals(2, host.backend().store.all("evidence").size());
    }

    @Test
    public void accidentFilesAreUploadedOneAfterAnotherAsOneBatch() throws Exception {
        // Two saved photos, one and two minutes old, so the accident grid shows them at positions
        // 1 and 2 after the camera tile.
        photos(2);
        ForensicsActivity f = forensics("W001");
        tab(f, 4);
        tab(f, 1);
        item(f, 1).performClick();
        item(f, 2).performClick();
        f.findViewById(R.id.fip_ib_multiupload).performClick();
        upload(f, "追尾事故");
        // Four is the two seeded records plus the two files of the batch.
        assertTrue(host.waitUntil(() -> host.backend().store.all("evidence").size() == 4));
        List<JSONObject> all = host.backend().store.all("evidence");
        assertEquals("1", all.get(2).getString("type"));
        // Indexes 2 and 3 are the batch's records; the second's group is the first's SqlID, which
        // ties the batch together.
        assertEquals(all.get(2).getString("SqlID"), all.get(3).getString("group"));
    }

    @Test
    public void roadStatusUploadsTheScreenshotsOfTheLastTwoHours() throws Exception {
        ForensicsActivity f = forensics("W001");
        // Three hours old, outside the two-hour window, so opening tab 2 finds nothing and toasts.
        screenshot(3 * 3600);
        tab(f, 2);
        assertEquals("未检测到最近2小时内的截图!", host.toast());
        File shot = screenshot(60);
        // One item only: this grid has no camera tile, so position 0 is the screenshot itself.
        assertEquals(1, ((RecyclerView) f.findViewById(R.id.pic_list)).getAdapter().getItemCount());
        item(f, 0).performClick();
        f.findViewById(R.id.fip_ib_multiupload).performClick();
        upload(f, "路面塌陷");
        assertTrue(host.waitUntil(() -> host.backend().store.all("evidence").size() == 3));
        assertEquals("2", host.last("evidence").getString("type"));
        // lastModified is cut to whole seconds before formatting, since photo_time has no
        // milliseconds; 1234567 ms becomes 1234000.
        assertEquals(Store.format(shot.lastModified() / 1000 * 1000), host.last("evidence").getString("photo_time"));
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
        host.camera(pick);
        host.answer(f, pick);
        f.findViewById(R.id.fl_bt_upload).performClick();
        // Three seeded shipping records plus the new one.
        assertTrue(host.waitUntil(() -> host.backend().store.all("shipping").size() == 4));
        JSONObject rec = host.last("shipping");
        // The stations are picked by name but stored as the backend's station ids, with the typed
        // capacity as it was entered.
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
        // The player is given a local file, whose bytes must match what the backend serves for
        // this record's video.
        File local = new File(video.getIntent().getData().getPath());
        assertArrayEquals(served("/upload/evidence/2.mp4"), Files.readAllBytes(local.toPath()));
        row(f, R.id.ff_lv_list, 0).findViewById(R.id.pi_iv_img).performClick();
        // A second tap starts the player on the same local Uri, so the video is not fetched again.
        assertEquals(video.getIntent().getData(), shadowOf(f).getNextStartedActivity().getData());

        row(f, R.id.ff_lv_list, 1).findViewById(R.id.pi_iv_img).performClick();
        // Row 1 is a photo record, opened in the full_image popup rather than a player.
        assertTrue(host.waitUntil(() -> shown(f, R.id.full_image) != null));
    }

    @Test
    public void loadFactorRecordsOpenAPhotoAndTakeAMidStationPhoto() throws Exception {
        ForensicsActivity f = forensics("W001");
        tab(f, 5);
        // Tab 5 lists this driver's load-factor records; the wait is for both rows to be laid out.
        assertTrue(host.waitUntil(() -> ((ListView) f.findViewById(R.id.fp_lv_list)).getChildCount() == 2));
        row(f, R.id.fp_lv_list, 0).findViewById(R.id.il_iv_photo).performClick();
        assertTrue(host.waitUntil(() -> shown(f, R.id.full_image) != null));

        // Tapping the row body instead of its photo offers the mid-station photo popup.
        row(f, R.id.fp_lv_list, 0).findViewById(R.id.ll_load_item).performClick();
        shown(f, R.id.btn_takePhoto).performClick();
        host.camera(f);
        shown(f, R.id.uploading).performClick();
        // rec is read once and then polled, so the wait can only see the mid_photos entry if the
        // store changes this same object.
        JSONObject rec = host.backend().store.find("shipping", "SqlID", 1);
        assertTrue(host.waitUntil(() -> rec.optJSONObject("mid_photos").has("4003")));
    }

    @Test
    public void managerChecksLoadFactorByVehicleThenByStations() throws Exception {
        Activity main = host.login("admin", "123456");
        LoadFactorCheckActivity c = host.tile(main, R.drawable.loadfactor_check);
        pick(c, R.id.al_tv_vehcode, "W001");
        c.findViewById(R.id.al_ib_search).performClick();
        // By vehicle: both listed records are of the one vehicle chosen.
        assertTrue(host.waitUntil(() -> "粤B10001,粤B10001".equals(vehicles(c))));

        // The station pickers are used after the switch is in stations mode.
        slideToStations(c);
        pick(c, R.id.al_tv_start, "火车站首末站");
        pick(c, R.id.al_tv_end, "福田口岸总站");
        c.findViewById(R.id.al_ib_search).performClick();
        // By stations: records of two different vehicles on that route.
        assertTrue(host.waitUntil(() -> "粤B10001,粤B20003".equals(vehicles(c))));
        row(c, R.id.fp_lv_list, 0).findViewById(R.id.il_iv_photo).performClick();
        assertTrue(shown(c, R.id.full_image).isShown());
    }

    // ---- the checks these jobs rest on ----

    @Test
    public void aDeniedLocationPermissionLeadsToTheAppSettings() throws Exception {
        // the device's Settings app and its app-details screen
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
        // Matches what the app's intent needs: the details action, the default category and a
        // package: data Uri, so resolveActivity finds the Settings screen.
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        Activity main = host.login("W001", "123456");
        // Denied after login and before the screen opens, so the screen's own request is the one
        // answered below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ForensicsActivity f = host.tile(main, R.drawable.forensic_upload);

        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(f).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED.
        f.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = null;
        // Every started activity is drained and the last settings intent kept, as the screen can
        // start others before it.
        for (Intent i; (i = shadowOf(f).getNextStartedActivity()) != null; )
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction())) settings = i;
        assertEquals(details, settings.resolveActivity(app.getPackageManager()));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void aVideoRecordedOnAFreshScreenIsUploadedAsAVideo() throws Exception {
        ForensicsActivity f = forensics("W001");
        // The negative button of the camera tile's dialog chooses video; takePhoto uses the
        // positive one for a photo.
        item(f, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        Activity recorder = host.next(f);
        // The recorder's last button is pressed twice; the test then expects a .mp4 upload.
        clickButton(recorder);
        clickButton(recorder);
        host.answer(f, recorder);
        upload(f, "车门故障");
        assertTrue(host.waitUntil(() -> host.backend().store.all("evidence").size() == 3));
        assertTrue(host.last("evidence").getString("path").endsWith(".mp4"));
    }

    @Test
    public void noPhotoWithoutALocationWhileTheGpsIsOff() throws Exception {
        Activity main = host.login("W001", "123456");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off and host.locate is never called, so the screen has no fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ForensicsActivity f = host.tile(main, R.drawable.forensic_upload);
        item(f, 0).performClick();
        assertEquals("定位失败,请开启GPS...", host.toast());
        // No dialog means the photo-or-video choice is never offered without a location.
        assertNull(ShadowDialog.getLatestDialog());

        tab(f, 3);
        f.findViewById(R.id.fl_iv_pic).performClick();
        ImgPickActivity pick = host.next(f);
        item(pick, 0).performClick();
        assertEquals("定位失败,请开启GPS...", host.toast());
        // The picker's camera tile is blocked the same way: no camera app is started.
        assertNull(shadowOf(pick).getNextStartedActivity());
    }

    @Test
    public void recordsOlderThanThreeMinutesCannotBeDeleted() throws Exception {
        ForensicsActivity f = forensics("W001");
        tab(f, 4);
        assertTrue(host.waitUntil(() -> ((ListView) f.findViewById(R.id.ff_lv_list)).getChildCount() == 2));
        row(f, R.id.ff_lv_list, 0).findViewById(R.id.pi_ib_del).performClick();
        assertEquals("上传已经超过三分钟，无法删除...", host.toast());
        tab(f, 5);
        assertTrue(host.waitUntil(() -> ((ListView) f.findViewById(R.id.fp_lv_list)).getChildCount() == 2));
        // Cleared so the next assertion reads the second toast, not the one from tab 4.
        ShadowToast.reset();
        row(f, R.id.fp_lv_list, 0).findViewById(R.id.il_ib_del).performClick();
        assertEquals("上传已经超过三分钟，无法删除...", host.toast());
        // Lets any delete request run before the counts, which stay at the seeded two and three.
        host.idle();
        assertEquals(2, host.backend().store.all("evidence").size());
        assertEquals(3, host.backend().store.all("shipping").size());
    }

    @Test
    public void noUploadOrSearchWithoutAStartStation() throws Exception {
        ForensicsActivity f = forensics("W001");
        tab(f, 3);
        f.findViewById(R.id.fl_bt_upload).performClick();
        assertEquals("请选择起点站!", host.toast());

        LoadFactorCheckActivity c = host.tile(host.login("admin", "123456"), R.drawable.loadfactor_check);
        slideToStations(c);
        c.findViewById(R.id.al_ib_search).performClick();
        assertEquals("请选择起点站", host.toast());
        // Still three: neither screen sent anything.
        assertEquals(3, host.backend().store.all("shipping").size());
    }

    @Test
    public void offlinePhotoIsNamedWithItsFixAndUploadedLaterWithItsTime() throws Exception {
        ForensicsActivity f = forensics("W001");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network while the photo is taken.
        shadowOf(cm).setActiveNetworkInfo(null);
        File photo = takePhoto(f);
        // Offline, the name is the 14-digit stamp followed by the latitude and longitude passed to
        // host.locate, joined by dashes.
        assertTrue(photo.getName(), photo.getName().matches("\\d{14}-22\\.5611-113\\.9675\\.jpg"));
        assertEquals("当前网络链接不通，照片已保存到相册……", host.toast());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, position 1 is the saved photo next to the camera tile.
        item(f, 1).performClick();
        upload(f, "夜间施工");
        assertTrue(host.waitUntil(() -> host.backend().store.all("evidence").size() == 3));
        // photo_time comes from the stamp in the name, not from the later upload.
        assertEquals(format(C_TIME, photo.getName().substring(0, 14)), host.last("evidence").getString("photo_time"));
    }

    @Test
    public void aRefusedStationRequestShowsTheServersReason() throws Exception {
        Activity main = host.login("W001", "123456");
        // The user's record is removed after login, so the station request is refused and its
        // toast carries the server's message.
        host.backend().store.remove("users", host.backend().store.find("users", "username", "W001"));
        ForensicsActivity f = host.tile(main, R.drawable.forensic_upload);
        tab(f, 3);
        assertTrue(host.waitUntil(() -> host.toast().startsWith("站点请求失败")));
        assertEquals("站点请求失败，响应代码：会话已失效,请重新登录", host.toast());
    }

    @Test
    public void thePhotoPickersCameraStillWorksAfterALongPress() throws Exception {
        photos(1);
        ForensicsActivity f = forensics("W001");
        tab(f, 3);
        f.findViewById(R.id.fl_iv_pic).performClick();
        ImgPickActivity pick = host.next(f);
        // A long press on the saved photo first; the camera tile at 0 must still take a photo and
        // finish the picker.
        item(pick, 1).performLongClick();
        item(pick, 0).performClick();
        host.camera(pick);
        assertTrue(host.waitUntil(pick::isFinishing));
    }

    @Test
    public void aVideoOverAMinuteShowsItsMinutes() throws Exception {
        // JPEG bytes in an .mp4 file; its length comes only from the metadata registered below for
        // its Uri.
        File video = Host.jpeg(new File(Environment.getExternalStorageDirectory(), "cymeto/video/"
                + new SimpleDateFormat(STAMP).format(new Date()) + ".mp4"));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        ForensicsActivity f = forensics("W001");
        // Called only to wait until the grid has bound the video's item.
        item(f, 1);
        assertTrue(Host.screen(f), Host.screen(f).contains("00:01:15"));
    }

    // ---- steps ----

    private static String format(String to, String stamp) throws Exception {
        // Both formats use the default time zone, so the stamp's moment is kept and only its
        // pattern changes.
        return new SimpleDateFormat(to).format(new SimpleDateFormat(STAMP).parse(stamp));
    }

    /** Logged in, located, on the evidence screen from the vehicle home's tile. */
    private ForensicsActivity forensics(String user) throws Exception {
        ForensicsActivity f = host.tile(host.login(user, "123456"), R.drawable.forensic_upload);
        // The fix is set after the screen opens; tests that skip this, such as the GPS-off one,
        // run with no location.
        host.locate(22.5611, 113.9675);
        return f;
    }

    /** The camera tile, "拍照片", and the camera app: the photo taken. */
    private File takePhoto(ForensicsActivity f) throws Exception {
        item(f, 0).performClick();
        // The positive button chooses a photo.
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_positive).performClick();
        return host.camera(f);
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
    private View item(Activity a, int position) throws InterruptedException {
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.pic_list);
        // RecyclerView has a holder only for bound, laid-out positions, so this waits until one
        // exists.
        host.waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rlPhoto);
    }

    private View row(Activity a, int list, int position) {
        host.idle();
        // getChildAt counts laid-out rows, so position is relative to the first visible row.
        return ((ListView) a.findViewById(list)).getChildAt(position);
    }

    /** The view with this id in the last-opened window of the activity (its popups) that has one; null if none. */
    private static View shown(Activity a, int id) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        // Searched from the newest window back, so a popup's view wins over one with the same id
        // underneath.
        for (int i = windows.size() - 1; i >= 0; i--)
            if (windows.get(i).findViewById(id) != null) return windows.get(i).findViewById(id);
        return null;
    }

    private byte[] served(String path) throws Exception {
        // NO_PROXY keeps any system proxy setting from catching the loopback request.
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
            // Each poll moves the main looper's clock 100 ms on, so the list's 300 ms delay passes
            // within a few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return items.getChildCount() > 0;
        }));
        ((EditText) picker.findViewById(R.id.ac_et_query)).setText(entry);
        host.idle();
        // The typed text must narrow the list to exactly the one entry clicked next.
        assertEquals(1, items.getAdapter().getCount());
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertTrue(host.waitUntil(picker::isFinishing));
        // The picker's result is handed back to the calling screen, which must then show the entry
        // in the field.
        host.answer(from, picker);
        assertEquals(entry, ((TextView) from.findViewById(field)).getText().toString());
    }

    /** The vehicles of the load-factor records listed. */
    private static String vehicles(Activity c) {
        android.widget.Adapter rows = ((ListView) c.findViewById(R.id.fp_lv_list)).getAdapter();
        StringBuilder s = new StringBuilder();
        // Each row is a map; its VehCode values are joined with commas, in list order.
        for (int i = 0; i < rows.getCount(); i++) s.append(i == 0 ? "" : ",").append(((java.util.Map<?, ?>) rows.getItem(i)).get("VehCode"));
        return s.toString();
    }

    /** The mode switch slid from "by vehicle" to "by stations" (its 50dp-wide track, left to right). */
    private static void slideToStations(Activity c) {
        View scb = c.findViewById(R.id.al_scb);
        // 49dp keeps the release just inside the 50dp track; at a density of 2.0 that is 98
        // pixels.
        float end = 49 * c.getResources().getDisplayMetrics().density;
        // Pressed near the left edge and released at the right end, with no move events between.
        scb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        scb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, end, 1, 0));
    }

    private static void clickButton(Activity a) {
        // The content view's first child is the layout root, and its last child is the button
        // clicked.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    private static void deleteAll(File f) {
        File[] in = f.listFiles();
        // Children go first because File.delete fails on a directory that is not empty; listFiles
        // is null for a file or a missing path, which ends the recursion.
        for (int i = 0; in != null && i < in.length; i++) deleteAll(in[i]);
        f.delete();
    }

    /** Photos the app took earlier, a minute apart. */
    private static void photos(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // i = 0 gives one minute ago and i = 1 two minutes, so the newest comes first.
            long t = System.currentTimeMillis() - (i + 1) * 60000L;
            File f = new File(Environment.getExternalStorageDirectory(), "cymeto/img/" + new SimpleDateFormat(STAMP).format(new Date(t)) + ".jpg");
            Host.jpeg(f);
            // The modification time is set to match the name.
            f.setLastModified(t);
        }
    }

    /** A screenshot taken this many seconds ago, as the system saves it and adds it to the media store. */
    private File screenshot(long secondsAgo) throws Exception {
        long t = System.currentTimeMillis() - secondsAgo * 1000;
        String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(t)) + ".png";
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/" + name);
        Host.jpeg(file);
        file.setLastModified(t);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getPath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // DATE_ADDED is in seconds, as MediaStore keeps it, unlike lastModified's milliseconds.
        v.put(MediaStore.Images.Media.DATE_ADDED, t / 1000);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // Lets main-looper work queued by the insert run before the app is asked to scan.
        host.idle();
        return file;
    }
}
