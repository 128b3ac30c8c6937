/*
 * Robolectric tests that log in through a Host as a manager ("admin"), a bus manager ("bus") or a
 * vehicle account ("W001"), drive the main screen's views, and check what results: view text,
 * toasts, log lines, started activities and services, shared preferences, and the backend's stored
 * records. setUp builds a fresh Host for each test, and the backend.notifyMs property is set just
 * before it. Most results arrive asynchronously, so checks poll with host.waitUntil and assert its
 * boolean result; a condition that never holds fails the test. The small helpers logged, tiles,
 * searchAndPick and findCheckBox are shared by several tests.
 */
package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.cymeto.gps_dispatch.activity.AlterActivity;
import com.cymeto.gps_dispatch.activity.ClickActivity;
import com.cymeto.gps_dispatch.activity.GroupPickActivity;
import com.cymeto.gps_dispatch.activity.MainActivity;
import com.cymeto.gps_dispatch.activity.NewsActivity;
import com.cymeto.gps_dispatch.activity.UserPwdLoginActivity;
import com.cymeto.gps_dispatch.activity.VehicleTreeActivity;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.service.GpsAcceptService;
import com.cymeto.gps_dispatch.service.MyJobService;
import com.cymeto.gps_dispatch.utils.C;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs: the two homes, the badge, messages, web pages, the personal panel, pickers, GPS service, push. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Recreated in setUp for every test, so backend data changed by one test (passwords, push
     * switches, added vehicles) never carries into the next.
     */
    private Host host;
    /**
     * Application context, used to read shared preferences and to reach the download and job
     * scheduler system services.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Set before the Host is built and cleared in tearDown, so the value holds for exactly one
        // test and does not leak into later test classes run in the same JVM.
        System.setProperty("backend.notifyMs", "0"); // the stand-in moves its vehicles only when a test says tick()
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.notifyMs");
    }

    /**
     * True if any log item captured so far has the fragment in its tag or message. String.valueOf
     * turns a null tag or message into "null", so a null never throws. Logs pile up over the whole
     * test, so this cannot tell a first entry from a second; the manager-home test counts entries
     * with getLogsForTag for that.
     */
    private static boolean logged(String part) {
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) if (String.valueOf(l.tag).contains(part) || String.valueOf(l.msg).contains(part)) return true;
        return false;
    }

    /** Taps every home tile; the screen each one asks for (or "-"). */
    private static List<String> tiles(Activity main) {
        // Each position's view is built and clicked, and getNextStartedActivity is read right
        // after it. That call takes the intent off the queue, so every tile is judged on its own
        // intent.
        GridView grid = main.findViewById(R.id.gridView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
            Intent next = shadowOf(main).getNextStartedActivity();
            // The regex keeps only what follows the last dot, so ".activity.RealtimeActivity"
            // becomes "RealtimeActivity"; a tile that starts nothing shows as "-".
            out.add(next == null ? "-" : next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return out;
    }

    // ---- 1. manager home ----

    @Test
    public void managerHomeShowsTheFleetTheLastVehicleAndOpensEachTile() throws Exception {
        // The cast to MainActivity is needed to reach getRequestCarNodeTask.
        MainActivity main = (MainActivity) host.login("admin", "123456");
        // Waits for both the count reply and the finished tree task, so the numbers checked below
        // reflect both sources and not just whichever came first.
        assertTrue(host.waitUntil(() -> logged("get_vehicle_count返回") && main.getRequestCarNodeTask(false) != null
                && main.getRequestCarNodeTask(false).getStatus() == AsyncTask.Status.FINISHED));
        host.controller(main).pause().resume(); // back on the home screen the counts are asked again, the tree is not
        // Exactly two entries under that tag proves the resume sent a second count request.
        assertTrue(host.waitUntil(() -> ShadowLog.getLogsForTag("get_vehicle_count返回").size() == 2));
        // three vehicles, two online, two standing, one (L001) overspeeding; the tree's stop/overspeed counts survive
        // get_vehicle_count
        assertEquals("3 2 2 1", Host.text(main, R.id.main_preview_vehsTotalNums) + " " + Host.text(main, R.id.main_preview_vehsOnlineNums)
                + " " + Host.text(main, R.id.main_preview_vehsStopNums) + " " + Host.text(main, R.id.main_preview_vehsOverspeedNums));
        // The arc's progress is private, so it is read by reflection.
        View arc = main.findViewById(R.id.main_preview_roundProgressBar);
        // Two online of three vehicles is 66.7 percent, which the int field holds as 66.
        assertTrue(host.waitUntil(() -> (int) ReflectionHelpers.getField(arc, "mProgress") == 66));
        assertEquals("最近查看: W001", Host.text(main, R.id.main_center_vehlast));
        // The vehicle's code is filled in later than the "last viewed" line, so it is polled
        // rather than read straight away.
        assertTrue(host.waitUntil(() -> Host.text(main, R.id.main_center_vehCode).length() > 0));
        assertEquals("在线", Host.text(main, R.id.main_center_vehStatus));

        main.findViewById(R.id.main_center_btmore).performClick();
        // The details dialog is read as a whole through Host.screen on its decor view.
        String more = Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(more, more.contains("自编号：W001") && more.contains("车牌号：粤B10001"));

        // Ten tiles in grid order; Appeal1Activity is listed twice because two tiles start the
        // same screen.
        assertEquals("[RealtimeActivity, Statement2Activity, NavigateActivity, OvertimeApplyActivity, LicenseCheckActivity, "
                + "LoadFactorCheckActivity, Appeal1Activity, NetworkVehicleMaintenanceActivity, VehiclePriceActivity, Appeal1Activity]",
                tiles(main).toString());
    }

    @Test
    public void busManagerGetsTheBusTiles() throws Exception {
        Activity main = host.login("bus", "123456");
        assertEquals("[RealtimeActivity, DiagramActivity, Statement2Activity, UpdateVehicleInfoActivity, SmsActivity]", tiles(main).toString());
    }

    @Test
    public void theOnlineRateArcComesFromTheTreeAloneInPercent() throws Exception {
        // Every get_vehicle_count request fails with a 500, so a 66 on the arc can only come from
        // the vehicle tree.
        host.backend().cmd("get_vehicle_count", true, r -> {
            throw new Backend.Fail(500, "统计不可用");
        });
        Activity main = host.login("admin", "123456");
        View arc = main.findViewById(R.id.main_preview_roundProgressBar);
        // Same 2-of-3 value as the manager home, reached without any count reply.
        assertTrue(host.waitUntil(() -> (int) ReflectionHelpers.getField(arc, "mProgress") == 66));
        // the tree also fills the video type from its own field
        assertEquals("hik", App.get().getTreeMap().get(10001).getVideo_type());
    }

    // ---- 2. vehicle home ----

    @Test
    public void vehicleHomeShowsTheAccountsVehicleOnTheMapAndOpensEachTile() throws Exception {
        Activity main = host.login("W001", "123456");
        // The backend's record for vehicle 10001, used as the expected position of the map camera.
        JSONObject w1 = host.backend().store.vehicle(10001);
        assertEquals("当前车辆: W001", Host.text(main, R.id.main_center_vehlast));
        assertEquals("在线", Host.text(main, R.id.main_center_vehStatus));
        assertEquals("0.0km/h", Host.text(main, R.id.main_center_vehSpeed));
        // The map camera has to be centred on the stored position to within 1e-6 degrees.
        LatLng at = ((MapView) main.findViewById(R.id.main_map)).getMap().getCameraPosition().target;
        assertEquals(w1.getDouble("lat"), at.latitude, 1e-6);
        assertEquals(w1.getDouble("lng"), at.longitude, 1e-6);
        // the logistics group of "14平台" gets four tiles; the business confirmation needs a fix with its city
        host.locate(22.5632, 113.9708);
        // The tiles are read only once the app holds a location, because one tile's target depends
        // on having a fix.
        assertTrue(host.waitUntil(() -> App.get().getLocation() != null));
        // Four tiles, the third of which needs the fix set just above.
        assertEquals("[ForensicsActivity, NavigateActivity, BusinessConfirmationActivity, OvertimeApplyActivity]", tiles(main).toString());
    }

    // ---- 3. unread badge ----

    @Test
    public void theUnreadCountReachesTheTopBarAndTheLauncherBadge() throws Exception {
        Activity main = host.login("admin", "123456");
        // The top bar's count is polled until it shows 4.
        assertTrue(host.waitUntil(() -> "4".equals(Host.text(main, R.id.main_tv_inform))));
        // The same count is stored under the BADGE_COUNT key in the package-named preferences,
        // with 0 as the default when it is absent.
        assertEquals(4, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt(app.getString(R.string.BADGE_COUNT), 0));
        // The launcher badge is logged on pause, so the log check has to come after this call.
        host.controller(main).pause();
        assertTrue(logged("app角标显示未读数目:4"));
    }

    // ---- 4. messages ----

    @Test
    public void messagesListARangeMarkAllReadAndOpenOne() throws Exception {
        Activity main = host.login("admin", "123456");
        main.findViewById(R.id.main2message_info).performClick();
        // host.next returns the activity that the last click started.
        NewsActivity news = host.next(main);
        ListView list = news.findViewById(R.id.an_lv_content);
        news.findViewById(R.id.an_bt_in90days).performClick();
        // The 90-day range lists six messages and the 7-day range four.
        assertTrue(host.waitUntil(() -> list.getAdapter().getCount() == 6));
        news.findViewById(R.id.an_bt_in7days).performClick();
        assertTrue(host.waitUntil(() -> list.getAdapter().getCount() == 4));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("L001", ((TextView) row.findViewById(R.id.an_pushitem_vehCode)).getText().toString());
        // A visible read flag marks row 0 as still unread.
        assertEquals(View.VISIBLE, row.findViewById(R.id.an_pushitem_readflag).getVisibility());

        news.findViewById(R.id.an_bt_setread).performClick();
        // The mark-all button hides itself once the request succeeds, and that is the signal
        // waited for.
        assertTrue(host.waitUntil(() -> news.findViewById(R.id.an_bt_setread).getVisibility() == View.GONE));
        for (int i = 0; i < 4; i++)
            assertEquals(View.GONE, list.getAdapter().getView(i, null, list).findViewById(R.id.an_pushitem_readflag).getVisibility());

        list.performItemClick(row, 0, 0);
        // Row 0 opens a popup window holding a WebView rather than a new activity.
        WebView page = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.aa_wb_webView);
        // The URL is WEB_ALERTPAGE followed by msg_id and type from the message row.
        assertEquals(news.getString(R.string.WEB_ALERTPAGE) + "msg_id=1&type=1", shadowOf(page).getLastLoadedUrl());
        // Row 2 starts the overtime screen and carries the message's other id as an extra.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        Intent overtime = shadowOf(news).getNextStartedActivity();
        assertEquals("OvertimeApplyActivity", overtime.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals("1", overtime.getStringExtra(C.PUSH_OTHERID));
    }

    // ---- 5. web alert and help page ----

    @Test
    public void aPushWhileRunningAndTheHelpRowOpenTheWebPage() throws Exception {
        Activity main = host.login("admin", "123456");
        // host.push delivers a type 1 push with msg_id "1" while the main screen runs, and returns
        // the AlterActivity it opens.
        AlterActivity alert = host.push(main, "{\"type\":1,\"msg_id\":\"1\"}");
        String url = shadowOf((WebView) alert.findViewById(R.id.aa_wb_webView)).getLastLoadedUrl();
        // Only substrings are checked, so the order of the query parameters is left free.
        assertTrue(url, url.contains("alertpage.aspx?userid=20001") && url.contains("&msg_id=1") && url.contains("&type=1"));
        assertEquals("消息", Host.text(alert, R.id.aa_tv_title));

        Host.panel(main).findViewById(R.id.pm_bt_usehelp).performClick();
        AlterActivity help = host.next(main);
        url = shadowOf((WebView) help.findViewById(R.id.aa_wb_webView)).getLastLoadedUrl();
        // The help page's URL must be exactly the logged-in user's use_help value.
        assertEquals(App.get().getUser_2().getUse_help(), url);
        assertTrue(url, url.contains("help.aspx"));
    }

    // ---- 6. personal panel ----

    @Test
    public void managerChangesThePasswordAndARefusalIsShown() throws Exception {
        Activity main = host.login("admin", "123456");
        View p = Host.panel(main);
        p.findViewById(R.id.am_bt_passwordmodify).performClick();
        ((EditText) p.findViewById(R.id.et_modify_userpsw1)).setText("123");
        ((EditText) p.findViewById(R.id.et_modify_userpsw2)).setText("123");
        // A three-character password is refused with a toast.
        p.findViewById(R.id.bt_modifyuserpsw).performClick();
        assertTrue(host.waitUntil(() -> Host.toasts().contains("更新失败!新密码不能少于6位")));
        ((EditText) p.findViewById(R.id.et_modify_userpsw1)).setText("654321");
        ((EditText) p.findViewById(R.id.et_modify_userpsw2)).setText("654321");
        p.findViewById(R.id.bt_modifyuserpsw).performClick();
        assertTrue(host.waitUntil(() -> Host.toasts().contains("更新成功!")));
        // The new password has to reach the backend's users record, not only the screen.
        assertEquals("654321", host.backend().store.find("users", "username", "admin").getString("password"));
    }

    @Test
    public void managerSwitchesAPushTypeOff() throws Exception {
        Activity main = host.login("admin", "123456");
        View p = Host.panel(main);
        p.findViewById(R.id.pm_bt_pushsetting).performClick();
        ViewGroup pushes = p.findViewById(R.id.pm_ll_push);
        // The push settings list arrives asynchronously, and waiting for seven rows proves it has
        // loaded.
        assertTrue(host.waitUntil(() -> pushes.getChildCount() == 7));
        // If no row carries the alarm label, slip stays null and the touch below throws, failing
        // the test.
        View slip = null;
        for (int i = 0; i < 7; i++) {
            ViewGroup row = (ViewGroup) pushes.getChildAt(i);
            if ("报警: ".equals(((TextView) row.getChildAt(0)).getText().toString())) slip = row.getChildAt(1);
        }
        // slid to the left: off
        slip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        slip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(host.waitUntil(() -> Host.toasts().contains("报警推送已关闭!")));
        // Push type "1" is set to "0" in the user's push map on the backend.
        assertEquals("0", host.backend().store.find("users", "username", "admin").getJSONObject("push").getString("1"));
    }

    @Test
    public void aNewerVersionOffersTheUpdateWhichDownloadsTheApk() throws Exception {
        // The newer version is stored before login, so the update check made after login already
        // sees it.
        host.backend().store.db.getJSONObject("app").put("version", "19.12.01");
        Activity main = host.login("admin", "123456");
        assertTrue(host.waitUntil(() -> Host.dialog("发现新版本19.12.01")));
        String dialog = Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains("1.修复已知问题") && dialog.contains("更新"));
        // The dialog's positive button starts the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_positive).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id of the download the app queued is private, so it is read by reflection to find
        // that request.
        long id = ReflectionHelpers.getField(main, "download_id");
        assertEquals(C.DOWNLOAD_URL, shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
    }

    @Test
    public void aDriverLogsInToTheVehicleAndChangesThePhone() throws Exception {
        Activity main = host.login("W001", "123456");
        // driverLogin reports success as a boolean; the driver id must then be set both in the
        // app's user and on the backend's vehicle record.
        assertTrue(host.driverLogin(Host.panel(main), "D8001", "123456"));
        assertEquals("8001", App.get().getUser_2().getDriver_id());
        assertEquals("8001", host.backend().store.vehicle(10001).getString("driver_id"));

        // The latest popup window is the driver panel, the one the update button lives in.
        View q = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        q.findViewById(R.id.am_bt_driverinfoupdate).performClick();
        EditText phone = q.findViewById(R.id.et_modify_driverphone);
        phone.setText("1390000800");
        q.findViewById(R.id.bt_modifydriver).performClick();
        // The ten-digit number is refused synchronously, so the toast is checked without waiting.
        assertTrue(Host.toasts().contains("请确认11位手机号!"));
        phone.setText("13911112222");
        q.findViewById(R.id.bt_modifydriver).performClick();
        assertTrue(host.waitUntil(() -> Host.toasts().contains("司机信息更改成功!")));
        // An eleven-digit number is accepted and stored on the backend's driver record.
        assertEquals("13911112222", host.backend().store.find("drivers", "id", "8001").getString("phone"));
    }

    @Test
    public void logOutAndSwitchUserGoBackToTheLoginScreen() throws Exception {
        Activity main = host.login("admin", "123456");
        // Switching user starts the login screen and finishes the main screen.
        Host.panel(main).findViewById(R.id.cutuser).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(UserPwdLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The second login gives a fresh main screen for the logout path.
        main = host.login("admin", "123456");
        Host.panel(main).findViewById(R.id.pm_bt_logout).performClick();
        // Logging out needs the confirmation dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_positive).performClick();
        assertEquals(UserPwdLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(App.get().getUser_2());
        // Logging out clears the user and the stored push tags.
        assertNull(app.getSharedPreferences("cn.jpush.android.tags", Context.MODE_PRIVATE).getStringSet("tags", null));
    }

    // ---- 7. pickers ----

    @Test
    public void theVehicleTreeReturnsThePickedVehiclesBetweenOneAndTwoHundred() throws Exception {
        // Adds 200 vehicles to group 117000200, so the company now holds 203 and goes over the 200
        // limit.
        for (int i = 0; i < 200; i++)
            host.backend().store.add("vehicles", new JSONObject().put("id", 10500 + i).put("self_code", "X" + i)
                    .put("vehicle_code", "粤B" + (50000 + i)).put("group_id", 117000200).put("online", 0));
        Activity main = host.login("bus", "123456");
        Activity sms = host.tile(main, R.drawable.sendsms);
        sms.findViewById(R.id.as_ib_vehspick).performClick();
        VehicleTreeActivity tree = host.next(sms);
        // Next with nothing checked is refused with a toast.
        tree.findViewById(R.id.av_ib_next).performClick();
        assertTrue(host.waitUntil(() -> Host.toasts().contains("请选择车辆!")));

        ListView rows = tree.findViewById(R.id.av_lv_tree);
        ((CheckBox) findCheckBox(rows.getAdapter().getView(0, null, rows))).performClick(); // the company: all 203
        tree.findViewById(R.id.av_ib_next).performClick();
        // With all 203 checked, next is refused with the over-200 toast, and the line after it
        // unchecks the company again.
        assertTrue(host.waitUntil(() -> Host.toasts().contains("选择车辆超过200辆！")));
        ((CheckBox) findCheckBox(rows.getAdapter().getView(0, null, rows))).performClick();

        // With the company unchecked, only the one searched vehicle is returned.
        searchAndPick(tree, "B002");
        ArrayList<CarNode> picked = shadowOf(tree).getResultIntent().getParcelableArrayListExtra(C.DATAS);
        assertEquals(1, picked.size());
        assertEquals("B002", picked.get(0).getSelf_code());
    }

    @Test
    public void aCheckedCompanyKeepsTheVehiclesOfALineOpenedAfterwards() throws Exception {
        Activity sms = host.tile(host.login("bus", "123456"), R.drawable.sendsms);
        sms.findViewById(R.id.as_ib_vehspick).performClick();
        VehicleTreeActivity tree = host.next(sms);
        ListView rows = tree.findViewById(R.id.av_lv_tree);
        ((CheckBox) findCheckBox(rows.getAdapter().getView(0, null, rows))).performClick(); // the company
        // Position 1 is the company's first line; clicking it opens the line below the checked
        // company.
        rows.performItemClick(null, 1, 0); // its line 1路 opened: B001 and B002
        tree.findViewById(R.id.av_ib_next).performClick();
        ArrayList<CarNode> picked = shadowOf(tree).getResultIntent().getParcelableArrayListExtra(C.DATAS);
        // Three is the whole checked company, not just the line's two buses, so opening the line
        // must not drop the company's check.
        assertEquals(3, picked.size());
    }

    @Test
    public void theVehicleTreeFindsTheSearchedVehicleWhenOpenedAgain() throws Exception {
        Activity sms = host.tile(host.login("bus", "123456"), R.drawable.sendsms);
        VehicleTreeActivity tree = null;
        for (int visit = 0; visit < 2; visit++) {
            // The first tree is paused before the second click, as happens when the user comes
            // back from it.
            if (tree != null) host.controller(tree).pause(); // back from the first visit
            sms.findViewById(R.id.as_ib_vehspick).performClick();
            tree = host.next(sms);
            searchAndPick(tree, "B002");
        }
        // The toasts are the failure message, so a failing run shows what the tree said.
        assertTrue(Host.toasts(), tree.isFinishing());
        ArrayList<CarNode> picked = shadowOf(tree).getResultIntent().getParcelableArrayListExtra(C.DATAS);
        assertEquals(1, picked.size());
        assertEquals("B002", picked.get(0).getSelf_code());
    }

    /** Types the code into the tree's search field, picks the first suggestion and presses next. */
    private void searchAndPick(VehicleTreeActivity tree, String code) throws Exception {
        AutoCompleteTextView search = tree.findViewById(R.id.av_et_edit);
        search.setText(code);
        // Suggestions come from an asynchronous filter, so the adapter is polled until it has at
        // least one.
        assertTrue(host.waitUntil(() -> search.getAdapter().getCount() > 0));
        // The listener is called directly with a throwaway ListView as its parent, because the
        // suggestion popup itself is never clicked here.
        ListView dropDown = new ListView(tree);
        dropDown.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(dropDown, dropDown.getAdapter().getView(0, null, dropDown), 0, 0);
        tree.findViewById(R.id.av_ib_next).performClick();
    }

    /**
     * Depth-first search in child order that returns the first CheckBox found, or null if there is
     * none. Callers cast the result and click it straight away, so a missing box fails the test
     * with a NullPointerException.
     */
    private static View findCheckBox(View v) {
        if (v instanceof CheckBox) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = findCheckBox(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    @Test
    public void aLogisticsPickOutsideTheGroupFetchesTheVehiclesDetails() throws Exception {
        Activity main = host.login("admin", "123456");
        Activity form = host.tile(main, R.drawable.information_maintenance);
        form.findViewById(R.id.btn_seek).performClick();
        ClickActivity pick = host.next(form);
        ListView items = pick.findViewById(R.id.ac_lsv_items);
        // The adapter is set only when the list arrives, so it is checked for null before its
        // count.
        assertTrue(host.waitUntil(() -> items.getAdapter() != null && items.getAdapter().getCount() > 0));
        int at = -1;
        // If no item is "L001", at stays -1 and getView(-1) fails the test.
        for (int i = 0; i < items.getAdapter().getCount(); i++) if ("L001".equals(items.getAdapter().getItem(i))) at = i;
        items.performItemClick(items.getAdapter().getView(at, null, items), at, 0);
        // The picker finishes only after the vehicle's details are fetched, and isFinishing is the
        // signal waited for.
        assertTrue(host.waitUntil(pick::isFinishing));
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals("L001", result.getStringExtra(C.RESULT));
        // The length and owner come from the extra details lookup, not from the list item itself.
        assertEquals("7.6", result.getStringExtra(C.VEHLEN));
        assertEquals("孙海", result.getStringExtra(C.OWNERNAME));
    }

    @Test
    public void aGroupPickReturnsTheGroupIdAndName() throws Exception {
        Activity main = host.login("bus", "123456");
        Activity form = host.tile(main, R.drawable.vehsinfo_admin);
        form.findViewById(R.id.auvi_et_edit).performClick();
        GroupPickActivity pick = host.next(form);
        ListView items = pick.findViewById(R.id.ac_lsv_items);
        ((EditText) pick.findViewById(R.id.ac_et_query)).setText("公交");
        assertTrue(host.waitUntil(() -> items.getAdapter().getCount() > 0));
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent result = shadowOf(pick).getResultIntent();
        // The group id goes back as a string extra, along with the name under "msg".
        assertEquals("117000200", result.getStringExtra("group_id"));
        assertEquals("公交一公司", result.getStringExtra("msg"));
    }

    // ---- 8. GPS service ----

    @Test
    public void theGpsLinkRegistersAndPingsAndNotifyMovesTheHomeVehicle() throws Exception {
        Activity main = host.login("W001", "123456");
        String before = Host.text(main, R.id.main_center_time);
        // The heartbeat reply in the log shows the GPS link is registered and live before the
        // backend moves anything.
        assertTrue(host.waitUntil(() -> logged("收到心跳应答")));
        // tick sends one notify_gps round; the home time changing is how its arrival is seen.
        host.backend().tick(); // the stand-in moves its vehicles and sends notify_gps
        assertTrue(host.waitUntil(() -> !before.equals(Host.text(main, R.id.main_center_time))));
        JSONObject w1 = host.backend().store.vehicle(10001);
        // The shown time must equal the backend's new gps_time, and the map camera must follow the
        // new latitude.
        assertEquals(w1.getString("gps_time"), Host.text(main, R.id.main_center_time));
        LatLng at = ((MapView) main.findViewById(R.id.main_map)).getMap().getCameraPosition().target;
        assertEquals(w1.getDouble("lat"), at.latitude, 1e-6);
    }

    @Test
    public void theHomeVehiclesOpenInfoWindowStaysOpenWhenItMoves() throws Exception {
        Activity main = host.login("W001", "123456");
        assertTrue(host.waitUntil(() -> logged("收到心跳应答")));
        MapView map = main.findViewById(R.id.main_map);
        // An ACTION_UP at the map's centre hits the home vehicle, because the camera is centred on
        // it.
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0)); // the car, centred
        assertTrue(map.findViewById(R.id.iwi_tv_selfcode) != null);
        String before = Host.text(main, R.id.main_center_time);
        host.backend().tick();
        assertTrue(host.waitUntil(() -> !before.equals(Host.text(main, R.id.main_center_time))));
        // The info window is still found in the map after the move, so the update did not close
        // it.
        assertTrue(map.findViewById(R.id.iwi_tv_selfcode) != null);
    }

    @Test
    public void controlReportStartsTheUploadOfTheStoredFixes() throws Exception {
        host.login("W001", "123456");
        // The log line shows the control_report reply turned reporting on.
        assertTrue(host.waitUntil(() -> logged("收到开启gps上报?true"))); // the stand-in's control_report type 1
        host.locate(22.6001, 114.0002);
        // The fix is uploaded to the backend, where the vehicle's stored latitude matches it to
        // within 1e-4.
        assertTrue(host.waitUntil(() -> Math.abs(host.backend().store.vehicle(10001).optDouble("lat") - 22.6001) < 1e-4));
    }

    @Test
    public void aFixHeadingDueNorthShowsNorthInTheVehiclesDetails() throws Exception {
        Activity main = host.login("W001", "123456");
        assertTrue(host.waitUntil(() -> logged("收到开启gps上报?true")));
        host.locate(22.6001, 114.0002); // a fix without a bearing: 0°, due north
        assertTrue(host.waitUntil(() -> Math.abs(host.backend().store.vehicle(10001).optDouble("lat") - 22.6001) < 1e-4));
        host.backend().tick(); // notify_gps brings the fix to the home vehicle
        // Waits until the home vehicle's angle is 0 before opening its details dialog.
        assertTrue(host.waitUntil(() -> App.get().getLastCarNode().getAngle() == 0));
        main.findViewById(R.id.main_center_btmore).performClick();
        // An angle of 0 is shown as north in the details dialog.
        assertTrue(Host.dialog("方向：北"));
    }

    @Test
    public void theScheduledJobRestartsTheService() throws Exception {
        host.login("W001", "123456");
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 2 is pending after login and targets MyJobService.
        assertTrue(host.waitUntil(() -> js.getPendingJob(2) != null));
        assertEquals(MyJobService.class.getName(), js.getPendingJob(2).getService().getClassName());
        MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
        // onStartJob returns false, meaning no work is left running after it returns, and it has
        // started GpsAcceptService.
        assertFalse(job.onStartJob(Shadow.newInstanceOf(JobParameters.class))); // its work is done once the service is started
        assertEquals(GpsAcceptService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    // ---- 9. push tags ----

    @Test
    public void theLoginSetsThePushTagsAndTheReceiverTakesTheResult() throws Exception {
        host.login("admin", "123456");
        // idle runs the pending tag callback before the stored tags are read.
        host.idle();
        // Putting the tags into a TreeSet gives a stable order, so the string comparison does not
        // depend on set order.
        assertEquals("[19.11.20, ADMIN]", new TreeSet<>(app.getSharedPreferences("cn.jpush.android.tags", Context.MODE_PRIVATE)
                .getStringSet("tags", null)).toString());
        // The receiver's failure toast must not appear.
        assertFalse(Host.toasts().contains("初始化失败"));
    }
}
