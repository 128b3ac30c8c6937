/*
 * Robolectric tests that drive the app's screens through a Host helper: they log in, tap a
 * main-screen tile, follow the activity it starts and wait for background work. They then check
 * the outcome on screen, in toasts and dialogs, in started intents, or in records of
 * host.backend().store. Web pages the app opens are checked by fetching or posting to their URLs
 * with Host.get and Host.post, not by rendering them.
 */
package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cymeto.gps_dispatch.activity.Appeal1Activity;
import com.cymeto.gps_dispatch.activity.ClickActivity;
import com.cymeto.gps_dispatch.activity.StudyOnlineActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Appeals, complaints, study and tests, business confirmation, certificate photos. */
@RunWith(RobolectricTestRunner.class)
public class AppealsStudyTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * B001's punishment list loads two entries; the first one's detail dialog both dials the
     * appeal number and opens the appeal form in a WebView.
     */
    @Test
    public void punishmentDetailsCallAndAppeal() throws Exception {
        Activity appeal = host.tile(host.login("B001", "123456"), R.drawable.appealpunish);
        ListView list = (ListView) appeal.findViewById(R.id.fp_lv_list);
        // The list fills asynchronously, so the test waits for both rows.
        assertTrue(host.waitUntil(() -> list.getCount() == 2));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.ip_bt_appealdial).performClick();
        // The dial button starts an intent rather than placing a call, so the test reads it from
        // the activity's queue of started activities.
        Intent call = shadowOf(appeal).getNextStartedActivity();
        assertEquals("tel:075583218888", call.getDataString());
        d.findViewById(R.id.ip_bt_shengsuUrl).performClick();
        Activity page = host.next(appeal);
        String url = shadowOf((WebView) page.findViewById(R.id.aa_wb_webView)).getLastLoadedUrl();
        assertTrue(Host.get(url).contains("提交申诉"));
        // the page itself tells what came of the form: the app's WebView shows no alert()
        String empty = Host.post(url, "reason", " "), sent = Host.post(url, "reason", "绕行系交警指挥");
        assertTrue(empty, empty.contains("申诉原因不能为空") && !empty.contains("alert("));
        assertTrue(sent, sent.contains("申诉已提交") && !sent.contains("alert("));
    }

    /**
     * Checks both ways the complaint screen's WebChromeClient handles a JS alert: before and after
     * switching to the complaint-handling view.
     */
    @Test
    public void complaintPageAnswersItsAlerts() throws Exception {
        Appeal1Activity appeal = host.tile(host.login("admin", "123456"), R.drawable.complaint_handling);
        WebView web = (WebView) appeal.findViewById(R.id.wv_complaint_handling);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(Host.get(url).contains("交通管制绕行"));
        boolean[] answered = new boolean[1];
        // off its page the alert is answered at once
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, "处理完成", new JsResult(r -> answered[0] = true));
        assertTrue(answered[0]);
        appeal.findViewById(R.id.fda_tv_complainhandle).performClick();
        // Reset so the next assertion proves that only the dialog's positive button answered the
        // alert.
        answered[0] = false;
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, "处理完成", new JsResult(r -> answered[0] = true));
        // After the switch, the alert shows as an EditableDialog, and the JsResult is answered
        // from its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_positive).performClick();
        assertTrue(answered[0]);
    }

    @Test
    public void complaintsAndFeedback() throws Exception {
        Activity page = host.tile(host.login("B001", "123456"), R.drawable.complain_feedback);
        String url = shadowOf((WebView) page.findViewById(R.id.aw_webview)).getLastLoadedUrl();
        assertTrue(Host.get(url).contains("人民南路口站台积水"));
    }

    /**
     * Picking a vehicle drives the licence screen: a cancelled pick gives a toast, and picking
     * W001 loads its three certificate photos.
     */
    @Test
    public void certificatePhotosOfAPickedVehicle() throws Exception {
        Activity lic = host.tile(host.login("admin", "123456"), R.drawable.lisence_check);
        lic.findViewById(R.id.al_tv_vehcode).performClick();
        ClickActivity pick = host.next(lic);
        pick.findViewById(R.id.ac_tv_cancel).performClick();
        // Passes the cancelled picker's outcome back to the licence screen.
        host.answer(lic, pick);
        assertTrue(Host.toasts().contains("请选择车辆"));
        lic.findViewById(R.id.al_tv_vehcode).performClick();
        pick = host.next(lic);
        ListView rows = (ListView) pick.findViewById(R.id.ac_lsv_items);
        host.waitUntil(() -> rows.getAdapter() != null && rows.getCount() > 0);
        // Clicks the row whose item is W001, so the order of rows from the picker is not assumed.
        for (int i = 0; i < rows.getCount(); i++)
            if ("W001".equals(rows.getItemAtPosition(i))) rows.performItemClick(rows.getChildAt(i), i, i);
        host.answer(lic, pick);
        ListView photos = (ListView) lic.findViewById(R.id.al_lsv);
        assertTrue(host.waitUntil(() -> photos.getCount() == 3));
        // W001's photos of types 2, 3 and 7, labelled as the document screen names them
        String s = Host.screen(lic);
        assertTrue(s, s.contains("[行驶证]") && s.contains("[保险单]") && s.contains("[道路运输证]"));
        photos.getChildAt(1).findViewById(R.id.iv_license).performClick();
        // Tapping a photo shows it full size in a PopupWindow, found as the application's latest
        // one.
        PopupWindow full = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(full.isShowing());
    }

    /**
     * Row 0 is a group whose label counts two videos. The document tab then has two rows, and
     * clicking row 1 opens a page with the document's text.
     */
    @Test
    public void studyListAndDocument() throws Exception {
        Activity study = study();
        assertTrue(host.waitUntil(() -> rows(study, 3)));
        ExpandableListView videos = (ExpandableListView) study.findViewById(R.id.exPanda_lv);
        assertEquals("(2个视频)", ((TextView) videos.getChildAt(0).findViewById(R.id.tv_childCount)).getText().toString());
        study.findViewById(R.id.rb_word).performClick();
        assertTrue(host.waitUntil(() -> rows(study, 2)));
        ExpandableListView docs = (ExpandableListView) study.findViewById(R.id.exPanda_lv);
        docs.performItemClick(docs.getChildAt(1), 1, 1);
        Activity word = host.next(study);
        String url = shadowOf((WebView) word.findViewById(R.id.aw_webview)).getLastLoadedUrl();
        assertTrue(Host.get(url).contains("出车前检查车况"));
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void studyVideoCheckInPhotoAndProgress() throws Exception {
        // The DeviceCamera shadow is set up before any screen opens, so the check-in photos below
        // come from it.
        DeviceCamera.install();
        Activity study = study();
        assertTrue(host.waitUntil(() -> rows(study, 3)));
        ExpandableListView videos = (ExpandableListView) study.findViewById(R.id.exPanda_lv);
        // The order of the two videos is not fixed, so the test takes row 1 when its name matches
        // and row 2 otherwise.
        int row = "防御性驾驶".equals(((TextView) videos.getChildAt(1).findViewById(R.id.tv_c_name)).getText().toString()) ? 1 : 2;
        String path = ((java.util.Map<?, ?>) videos.getItemAtPosition(row)).get("c_file_path").toString();
        // Registers the file as 600000 ms (ten minutes), so the shadow MediaPlayer can prepare it
        // with that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        videos.performItemClick(videos.getChildAt(row), row, row);
        Activity video = host.next(study);
        // another app's progress broadcast, before the check-in photo starts the player, does not reach the video
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(video.getPackageManager()).installPackage(other);
        // 590000 ms sits ten seconds before the end of the 600000 ms video.
        video.createPackageContext("com.other.app", 0).sendBroadcast(new Intent("play_progress").putExtra("PROGRESS", 590000));
        host.idle();
        // The positive button of the check-in prompt, then the shutter, produce the first
        // study_checks record.
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_positive).performClick();
        video.findViewById(R.id.btn_takePhoto).performClick();
        assertTrue(host.waitUntil(() -> host.backend().store.all("study_checks").size() == 1));
        // it plays; a minute past the saved progress (120 s) it asks for a photo again; leaving reports the progress
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(190));
        // The 190 s idled above covers the 60 s from the saved 120 s to the next prompt at 180 s,
        // with room to spare.
        assertTrue(host.waitUntil(() -> Host.dialog("请拍照进行验证")));
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_positive).performClick();
        video.findViewById(R.id.btn_takePhoto).performClick();
        assertTrue(host.waitUntil(() -> host.backend().store.all("study_checks").size() == 2));
        video.onBackPressed();
        assertTrue(host.next(video) instanceof StudyOnlineActivity);
        // At least 180 s, the position reached when the second prompt appeared.
        assertTrue(host.backend().store.where("study_records", "userid", 10011).get(0).optInt("play_time") >= 180);
    }

    @Test
    public void onlineTestAndResults() throws Exception {
        Activity study = study();
        assertTrue(host.waitUntil(() -> rows(study, 3)));
        study.findViewById(R.id.btn_test).performClick();
        Activity test = host.next(study);
        String url = shadowOf((WebView) test.findViewById(R.id.webView)).getLastLoadedUrl();
        // The test page's URL carries the server id and the logged-in driver's id, 10011.
        assertTrue(url.endsWith("/page/WebTestList.aspx?serverid=14&driverid=10011"));
        assertTrue(Host.get(url).contains("安全驾驶知识测试"));
        // the test taken now is listed with the one of ten days ago (not the one of three months ago)
        assertTrue(Host.post(url, "test_id", "1", "q0", "1", "q1", "0").contains("得分: 100"));
        test.findViewById(R.id.btn_testResult).performClick();
        Activity results = host.next(test);
        ListView list = (ListView) results.findViewById(R.id.lv_testResult);
        // Two results, the new test and the earlier one, once the list has loaded.
        assertTrue(host.waitUntil(() -> list.getCount() == 2));
    }

    @Test
    public void businessConfirmationNeedsALocation() throws Exception {
        Activity main = host.login("B001", "123456");
        // Without a location fix, the tile refuses with a toast and starts nothing.
        host.tap(main, R.drawable.business_confirmation);
        assertTrue(Host.toasts().contains("获取经纬度失败..."));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // After a fix is set, the tile opens, and departing stores one confirmations record.
        host.locate(22.5431, 114.0579);
        Activity bc = host.tile(main, R.drawable.business_confirmation);
        bc.findViewById(R.id.btn_start_confirm).performClick();
        assertTrue(host.waitUntil(() -> host.backend().store.all("confirmations").size() == 1));
        JSONObject departed = host.backend().store.all("confirmations").get(0);
        // AMap's fix (GCJ-02) goes out as WGS-84: in Shenzhen some 300 m north-west of it
        assertEquals(App.get().getLocation().getLatitude() + 0.0027, departed.getDouble("lat"), 0.0003);
        // As for latitude, the 0.0003 degree tolerance is about 30 m here.
        assertEquals(App.get().getLocation().getLongitude() - 0.0051, departed.getDouble("lon"), 0.0003);
        assertTrue(host.waitUntil(() -> Host.dialog("发车成功")));
    }

    /**
     * Arrival photos: one is uploaded from its preview, one is closed without uploading and kept
     * in the pending list, and a third gets a new preview.
     */
    @Test
    public void arrivalPhotoUploadedOrKept() throws Exception {
        Activity main = host.login("B001", "123456");
        host.locate(22.5431, 114.0579);
        Activity bc = host.tile(main, R.drawable.business_confirmation);
        ListView pending = (ListView) bc.findViewById(R.id.imgListView);
        PopupWindow first = arrivalPhoto(bc);
        first.getContentView().findViewById(R.id.uploading).performClick();
        assertTrue(host.waitUntil(() -> !first.isShowing()));
        // One stored upload, and nothing left pending.
        assertEquals(1, host.backend().store.all("arrival_photos").size());
        assertEquals(1, pending.getCount()); // the header only
        // the next photo, retaken, then closed without uploading, waits in the list
        PopupWindow second = arrivalPhoto(bc);
        Thread.sleep(1100); // photo names are to the second
        second.getContentView().findViewById(R.id.btn_reset).performClick();
        // The retake goes through the camera again while the same preview stays open.
        host.camera(bc);
        assertTrue(second.isShowing());
        second.dismiss();
        // The header plus the kept photo.
        assertEquals(2, pending.getCount());
        // and a further photo gets its own preview
        Thread.sleep(1100);
        PopupWindow third = arrivalPhoto(bc);
        assertTrue(third != second && third.isShowing());
    }

    // ---- steps ----

    /** The study tab shows this many rows (groups and their items), laid out. */
    private static boolean rows(Activity study, int n) {
        ExpandableListView list = (ExpandableListView) study.findViewById(R.id.exPanda_lv);
        // Requiring the last row's view, not just the count, makes sure the rows are laid out
        // before a test clicks getChildAt.
        return list != null && list.getCount() == n && list.getChildAt(n - 1) != null;
    }

    /** B001's study tile: without a driver it opens the personal panel, where the driver logs in; then the study. */
    private Activity study() throws Exception {
        Activity main = host.login("B001", "123456");
        host.tap(main, R.drawable.study_online);
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // If driverLogin returns false, the test fails with the toasts as its message, showing why
        // the driver login was refused.
        assertTrue(Host.toasts(), host.driverLogin(panel, "D8003", "123456"));
        return host.tile(main, R.drawable.study_online);
    }

    /** Arrival confirmed, "到站拍照", the camera's photo: the preview it opens. */
    private PopupWindow arrivalPhoto(Activity bc) throws Exception {
        bc.findViewById(R.id.btn_end_confirm).performClick();
        assertTrue(host.waitUntil(() -> Host.dialog("到站拍照")));
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_positive).performClick();
        // The camera's photo opens the preview, which is the application's latest PopupWindow.
        host.camera(bc);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
