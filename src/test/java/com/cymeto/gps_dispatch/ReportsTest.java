/*
 * Robolectric tests that drive the report home page, the trip management and statistics screens,
 * maintenance records and the overtime application form through a Host helper. Host logs in, opens
 * home tiles, follows started activities, idles loopers and exposes the backend store. Each test
 * logs in as one account, taps views and dialogs as a user would, then checks toasts, screen text
 * and the records left in the store. The private steps at the end wrap the recurring moves:
 * calling the report page's JavaScript bridge, reading its overtime list, tapping picker rows,
 * setting pickers, picking suggestions and opening the scan popup. Network replies and list
 * attachment arrive asynchronously, so most checks go through host.waitUntil.
 */
package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cymeto.gps_dispatch.activity.OvertimeApplyActivity;
import com.cymeto.gps_dispatch.activity.TripActivity;
import com.cymeto.gps_dispatch.adapter.VehicleFilterAdapter;
import com.cymeto.gps_dispatch.bean.Trip;
import com.cymeto.gps_dispatch.utils.C;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reports, trips, maintenance records and overtime applications. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Rebuilt by start() before every test, so no activity or store record carries over from one
     * test to the next.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @Test
    public void reportHomeOpensTripPagesAndApplyAgain() throws Exception {
        // The report page sets its URL asynchronously, so the test waits for a last loaded URL
        // before reading it.
        Activity home = host.tile(host.login("admin", "123456"), R.drawable.statement);
        WebView web = home.findViewById(R.id.fa_webview);
        assertTrue(host.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
        String url = shadowOf(web).getLastLoadedUrl();
        // a logistics manager, and the backend's ISP table gives 127.* to 移动
        assertTrue(url, url.startsWith("http://reports.example/weixin/page/rep/home/index.html#/?url=http://") && url.endsWith("&listInfo=3&ISP=1"));
        // the page's confirm() is answered, so its script goes on
        boolean[] answered = new boolean[1];
        // The lambda is the JsResult's receiver, run when the chrome client confirms or cancels
        // the result, so the flag shows the confirm was resolved and not left pending.
        shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "确定?", new JsResult(r -> answered[0] = true));
        assertTrue(answered[0]);
        // The object registered under "J2JInterface" is taken from the shadow and called directly,
        // the way the page's script would call it.
        J2JInterface page = (J2JInterface) shadowOf(web).getJavascriptInterface("J2JInterface");
        page.mobileApiCallState("showStatistics");
        Activity trips = host.next(home);
        assertTrue(trips instanceof TripActivity && Host.screen(trips).contains("班次统计"));
        // the page's overtime list hands a refused application back to apply again
        JSONObject refused = pageRecord(url, "2");
        // Passing "0" with the refused record's JSON opens the apply form filled from that record;
        // the button text and the copied departure time show the form is in its submit state.
        page.javaFunction("0", refused.toString());
        Activity apply = host.next(home);
        assertEquals("提 交", ((Button) apply.findViewById(R.id.ao_bt_summit)).getText().toString());
        assertEquals(refused.getString("startT_dispatch"), Host.text(apply, R.id.ao_tv_departtime));
        assertEquals("机场货站", Host.text(apply, R.id.ao_tv_end));
    }

    @Test
    public void applyAgainKeepsNewPicksAndSendsItsTime() throws Exception {
        Activity home = host.tile(host.login("admin", "123456"), R.drawable.statement);
        WebView web = home.findViewById(R.id.fa_webview);
        assertTrue(host.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
        JSONObject refused = pageRecord(shadowOf(web).getLastLoadedUrl(), "2");
        ((J2JInterface) shadowOf(web).getJavascriptInterface("J2JInterface")).javaFunction("0", refused.toString());
        Activity apply = host.next(home);
        GridView grid = apply.findViewById(R.id.ao_gv_imgs);
        // The grid shows one cell more than there are photos: here 3 cells are later sent as 2
        // images, and in overtimeApplicationIsUploadedWithItsPhoto 2 cells are sent as 1.
        assertTrue(host.waitUntil(() -> grid.getAdapter().getCount() == 3));
        // a new end station survives the return from the picker, and the photos are not fetched again
        apply.findViewById(R.id.ao_tv_end).performClick();
        pickRow(apply, "盐田港");
        assertEquals("盐田港", Host.text(apply, R.id.ao_tv_end));
        // After idling, the count is still 3, so returning from the station picker did not change
        // the photo set.
        host.idle();
        assertEquals(3, grid.getAdapter().getCount());
        apply.findViewById(R.id.ao_bt_summit).performClick();
        // Finishing the activity is the success signal; the toasts are the failure message,
        // showing what the app said if the wait times out.
        assertTrue(Host.toasts(), host.waitUntil(() -> apply.isFinishing()));
        assertTrue(Host.toasts().contains("加班车申请提交成功！含2张图片"));
        // host.last gives the newest overtime record: its end station is the new pick, while its
        // departure time is carried over from the refused record.
        JSONObject rec = host.last("overtime");
        assertEquals("盐田港", rec.getString("laststation"));
        assertEquals(refused.getString("startT_dispatch"), rec.getString("startT_dispatch"));
    }

    @Test
    public void tripManagementForPickedVehiclesSortsAndSwaps() throws Exception {
        Activity home = host.tile(host.login("bus", "123456"), R.drawable.statement);
        Activity trips = bridge(home, "showManagement");
        assertTrue(Host.screen(trips).contains("班次管理"));
        // Picking every vehicle makes the screen load its trips; four rows are expected for this
        // account.
        host.pickAllVehicles(trips);
        ListView list = trips.findViewById(R.id.ft_lv_banci);
        assertTrue(host.waitUntil(() -> list.getAdapter().getCount() == 4));
        trips.findViewById(R.id.fti_tv_code).performClick();
        // populateItems lays the rows out, so the screen text reflects the new order before
        // positions are compared.
        shadowOf(list).populateItems();
        assertTrue(Host.screen(trips), Host.screen(trips).indexOf("粤B30011") < Host.screen(trips).indexOf("粤B30013"));
        // The second tap on the plate header reverses the first: 粤B30011 before 粤B30013, then
        // after.
        trips.findViewById(R.id.fti_tv_code).performClick();
        shadowOf(list).populateItems();
        assertTrue(Host.screen(trips).indexOf("粤B30013") < Host.screen(trips).indexOf("粤B30011"));
        // 串车: B001 and B002 swap their trips from yesterday 00:00 to tomorrow 23:59
        trips.findViewById(R.id.ft_bt_trade).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        suggest(d.findViewById(R.id.te_old), "B001");
        suggest(d.findViewById(R.id.te_new), "B002");
        // day goes back one day for the start date, then forward two, so the end date is tomorrow.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        ((DatePicker) d.findViewById(R.id.te_dp_start)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        day.add(Calendar.DATE, 2);
        ((DatePicker) d.findViewById(R.id.te_dp_end)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        time(d.findViewById(R.id.te_tp_start), 0, 0);
        time(d.findViewById(R.id.te_tp_end), 23, 59);
        d.findViewById(R.id.te_bt_save).performClick();
        // The toast counts the changed trips: 4 within yesterday 00:00 to tomorrow 23:59, with
        // trips 5001 and 5004 trading vehicle ids 10011 and 10012.
        assertTrue(Host.toasts(), host.waitUntil(() -> Host.toasts().contains("修改成功：4个班次")));
        assertEquals(10012, trip(5001).getInt("vehid"));
        assertEquals(10011, trip(5004).getInt("vehid"));
    }

    @Test
    public void tripManagementRowsFollowTheHeadersScrollAndChangesSendOnlyWhatTheirDialogShows() throws Exception {
        Activity trips = bridge(host.tile(host.login("bus", "123456"), R.drawable.statement), "showManagement");
        // the header scrolled sideways before the trips arrive: each new row starts where the header is
        HorizontalScrollView head = trips.findViewById(R.id.banci_head).findViewById(R.id.horizontalScrollView1);
        // The header is scrolled to 80 before any row exists, and the check on the fourth child
        // (index 3) shows later rows take the header's offset.
        head.scrollTo(80, 0);
        assertEquals(80, head.getScrollX());
        host.pickAllVehicles(trips);
        ListView list = trips.findViewById(R.id.ft_lv_banci);
        assertTrue(host.waitUntil(() -> list.getChildCount() == 4
                && list.getChildAt(3).findViewById(R.id.horizontalScrollView1).getScrollX() == 80));
        // 串车 from yesterday to tomorrow, both times left as shown (now): B001 and B002 swap today's trips
        trips.findViewById(R.id.ft_bt_trade).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        suggest(d.findViewById(R.id.te_old), "B001");
        suggest(d.findViewById(R.id.te_new), "B002");
        // Only the dates are moved; the time pickers keep their shown value, so the window runs
        // from yesterday at the current time to tomorrow at the current time.
        date(d.findViewById(R.id.te_dp_start), -1);
        date(d.findViewById(R.id.te_dp_end), 1);
        d.findViewById(R.id.te_bt_save).performClick();
        assertTrue(Host.toasts(), host.waitUntil(() -> Host.toasts().contains("修改成功：")));
        assertEquals(10012, trip(5003).getInt("vehid"));
        assertEquals(10011, trip(5004).getInt("vehid"));
        // a new exchange over the same days with no vehicle picked sends nothing: trip 5003 given the vehicle it has
        // now, next, is the only change after the first exchange
        d.dismiss();
        trips.findViewById(R.id.ft_bt_trade).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        date(again.findViewById(R.id.te_dp_start), -1);
        date(again.findViewById(R.id.te_dp_end), 1);
        again.findViewById(R.id.te_bt_save).performClick();
        // Child index is taken as the adapter position, which holds while the list shows its first
        // item at the top.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((Trip) list.getAdapter().getItem(i)).getaId() == 5003) list.getChildAt(i).findViewById(R.id.fti_cb_check).performClick();
        // The modify dialog is given 粤B30012 for the checked trip; the toast then reports one
        // trip, and 5004 keeping 10011 shows the empty exchange changed nothing.
        trips.findViewById(R.id.ft_bt_modify).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tm_new)).setText("粤B30012");
        ShadowDialog.getLatestDialog().findViewById(R.id.tm_bt_save).performClick();
        assertTrue(Host.toasts(), host.waitUntil(() -> Host.toasts().contains("修改成功：1个班次")));
        assertEquals(10011, trip(5004).getInt("vehid"));
        // the same change while the server can't be reached says that it failed
        host.backend().stop();
        // With the backend stopped, the same dialog's save is tapped again and must report
        // failure.
        ShadowDialog.getLatestDialog().findViewById(R.id.tm_bt_save).performClick();
        assertTrue(Host.toasts(), host.waitUntil(() -> Host.toasts().contains("修改失败...")));
    }

    @Test
    public void tripStatisticsQueryTheManagersVehiclesDeparturesOnlyAndSortAColumnAgainAfterAnother() throws Exception {
        Activity trips = bridge(host.tile(host.login("admin", "123456"), R.drawable.statement), "showStatistics");
        host.pickAllVehicles(trips);
        ((TextView) trips.findViewById(R.id.ftr_tv_start)).setText(day(-1) + " 00:00:00");
        // The start field gets yesterday 00:00:00 before its checkbox is ticked and the query is
        // sent.
        trips.findViewById(R.id.ftr_cb_start).performClick();
        trips.findViewById(R.id.ftr_ib_query).performClick();
        ListView list = trips.findViewById(R.id.ftr_lv_banci);
        // W001's two trips and L001's; W002 has none
        assertTrue(Host.toasts(), host.waitUntil(() -> list.getAdapter().getCount() == 3));
        // plate, start station, plate again: plates descending
        trips.findViewById(R.id.ftri_tv_code).performClick();
        // Sorting plate, then start station, then plate again leaves plates descending, so the
        // plate column's second tap flips its order even with another column sorted in between;
        // 粤B20003 before 粤B10001 is the descending check.
        trips.findViewById(R.id.ftri_tv_sstation).performClick();
        trips.findViewById(R.id.ftri_tv_code).performClick();
        shadowOf(list).populateItems();
        assertTrue(Host.screen(trips), Host.screen(trips).indexOf("粤B20003") < Host.screen(trips).indexOf("粤B10001"));
    }

    @Test
    public void vehicleAccountSeesItsMaintenanceRecordsAndReminders() throws Exception {
        // The vehicle account B001 opens its records from yesterday 00:00:00 and expects exactly
        // one.
        Activity home = host.tile(host.login("B001", "123456"), R.drawable.statement);
        Activity records = bridge(home, "MaintainView");
        ((TextView) records.findViewById(R.id.fm_tv_start)).setText(day(-1) + " 00:00:00");
        records.findViewById(R.id.fm_ib_query).performClick();
        ListView list = records.findViewById(R.id.fm_lv_maintainrecord);
        assertTrue(Host.toasts(), host.waitUntil(() -> list.getAdapter().getCount() == 1));
        Activity reminder = bridge(home, "MaintView");
        // The reminder screen loads a page for user 10011; Host.get fetches that same URL to check
        // the entry it lists.
        String page = shadowOf((WebView) reminder.findViewById(R.id.am_wb_webview)).getLastLoadedUrl();
        assertTrue(page, page.contains("VehicleRepair.aspx?uid=10011&"));
        assertTrue(Host.get(page).contains("B001 粤B30011 | 二级维护"));
    }

    @Test
    public void overtimeApplicationIsUploadedWithItsPhoto() throws Exception {
        Activity apply = host.tile(host.login("admin", "123456"), R.drawable.overtimesq);
        // Tomorrow at 09:30, so the time check accepts it.
        pickTime(apply, 1, 9, 30);
        apply.findViewById(R.id.ao_tv_start).performClick();
        pickRow(apply, "物流园");
        apply.findViewById(R.id.ao_tv_end).performClick();
        pickRow(apply, "盐田港");
        apply.findViewById(R.id.ao_tv_vehcode).performClick();
        pickRow(apply, "W001");
        // Picking W001 fills its length from the vehicle data.
        assertEquals("9.6", Host.text(apply, R.id.ao_tv_vehlength));
        choose(apply, R.id.ao_tv_vehtype, 0);
        choose(apply, R.id.ao_tv_reason, 1);
        choose(apply, R.id.ao_bt_carrier, 1);
        ((EditText) apply.findViewById(R.id.ao_et_weight)).setText("5000");
        GridView grid = apply.findViewById(R.id.ao_gv_imgs);
        // The MediaStore images provider is created under MediaStore.AUTHORITY before the grid's
        // first cell is tapped and host.camera answers the capture.
        Robolectric.buildContentProvider(Host.MediaStoreImages.class).create(MediaStore.AUTHORITY);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_rsiv_rsv).performClick();
        host.camera(apply);
        // One photo taken: the grid grows from 1 to 2 cells.
        assertEquals(2, grid.getAdapter().getCount());
        apply.findViewById(R.id.ao_bt_summit).performClick();
        assertTrue(Host.toasts(), host.waitUntil(() -> apply.isFinishing()));
        assertTrue(Host.toasts().contains("加班车申请提交成功！含1张图片"));
        JSONObject rec = host.last("overtime");
        // All the sent fields are joined into one string, so a failure shows every field at once;
        // the departure is tomorrow's date plus 09:30:00 as picked.
        assertEquals("物流园 盐田港 W001 1 顺达运输 5000 " + day(1) + " 09:30:00", rec.getString("firststation") + " "
                + rec.getString("laststation") + " " + rec.getString("vehcode") + " " + rec.getString("c_vehicle_type") + " "
                + rec.getString("c_carrier") + " " + rec.getString("n_weight") + " " + rec.getString("startT_dispatch"));
        // the approvers are told
        assertEquals(rec.getInt("i_id"), host.last("push_records").getInt("other_id"));
    }

    @Test
    public void applyFormRefusesPastTimeAndMissingStationOrVehicle() throws Exception {
        Activity apply = host.tile(host.login("admin", "123456"), R.drawable.overtimesq);
        // today (the date left as the picker shows it) at 00:00 has passed
        pickTime(apply, 0, 0, 0);
        assertEquals("", Host.text(apply, R.id.ao_tv_departtime));
        assertTrue(Host.toasts().contains("无效的时间!"));
        // Tomorrow 08:00 is accepted, so the next refusal comes from the missing start station,
        // the last toast shown.
        pickTime(apply, 1, 8, 0);
        apply.findViewById(R.id.ao_bt_summit).performClick();
        assertTrue(Host.toasts(), Host.toasts().endsWith("[请选择起点站!]"));
        apply.findViewById(R.id.ao_tv_start).performClick();
        pickRow(apply, "物流园");
        apply.findViewById(R.id.ao_tv_end).performClick();
        pickRow(apply, "机场货站");
        choose(apply, R.id.ao_tv_vehtype, 0);
        // Stations and vehicle type are set but no vehicle is, so the final toast names the
        // vehicle.
        apply.findViewById(R.id.ao_bt_summit).performClick();
        assertTrue(Host.toasts(), Host.toasts().endsWith("[请选择车辆!]"));
    }

    @Test
    public void addVehicleByPlateChangesOrAddsByTerminal() throws Exception {
        Activity apply = host.tile(host.login("admin", "123456"), R.drawable.overtimesq);
        // W002's terminal, scanned: the vehicle gets the new plate
        PopupWindow pop = scanPopup(apply, "粤B10099");
        pop.getContentView().findViewById(R.id.bt_span).performClick();
        // Tapping the scan button starts the scanner activity for a result; its class name is
        // checked and the scanned terminal code is handed back under C.RESULT.
        Intent scan = shadowOf(apply).getNextStartedActivityForResult().intent;
        assertEquals("com.cymeto.gps_dispatch.scan.MipcaActivityCapture", scan.getComponent().getClassName());
        shadowOf(apply).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(C.RESULT, "40010002"));
        pop.getContentView().findViewById(R.id.span_save).performClick();
        // Saving a known terminal changes that vehicle's plate in the store, and the form's
        // vehicle field takes that vehicle's id as its tag.
        assertTrue(Host.toasts(), host.waitUntil(() -> "粤B10099".equals(host.backend().store.vehicle(10002).optString("vehicle_code"))));
        assertTrue(host.waitUntil(() -> "10002".equals(String.valueOf(apply.findViewById(R.id.ao_tv_vehcode).getTag()))));
        // an unknown terminal typed in: a new vehicle in the manager's group
        pop = scanPopup(apply, "粤B10098");
        ((EditText) pop.getContentView().findViewById(R.id.et_termcode)).setText("40019999");
        // A terminal not in the store creates a new vehicle; its plate, terminal and group id are
        // checked together, and its id becomes the field's tag.
        pop.getContentView().findViewById(R.id.span_save).performClick();
        assertTrue(Host.toasts(), host.waitUntil(() -> Host.toasts().contains("添加成功")));
        JSONObject added = host.last("vehicles");
        assertEquals("粤B10098 40019999 117000001", added.getString("vehicle_code") + " " + added.getString("terminal_code") + " "
                + added.getInt("group_id"));
        assertEquals(added.getString("id"), String.valueOf(apply.findViewById(R.id.ao_tv_vehcode).getTag()));
    }

    @Test
    public void approverRefusesFromThePushAndTheRecordStaysDecided() throws Exception {
        Activity main = host.login("admin", "123456");
        // The push opens the application with id 1, which starts undecided, with weight 8000 and
        // the weight row shown.
        Activity approve = push(main, "1");
        assertTrue(host.waitUntil(() -> "未审批".equals(Host.text(approve, R.id.ao_tv_checkstate))));
        assertEquals("8000", Host.text(approve, R.id.ao_et_weight));
        assertEquals(View.VISIBLE, approve.findViewById(R.id.ao_ll_weight).getVisibility());
        ((EditText) approve.findViewById(R.id.ao_et_approve)).setText("港口当日不收货");
        // Refusing needs the remark typed first and the confirm dialog's positive button; the
        // submit button is hidden afterwards.
        approve.findViewById(R.id.ao_bt_refuse).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.toasts(), host.waitUntil(() -> "否决".equals(Host.text(approve, R.id.ao_tv_checkstate))));
        assertEquals(View.GONE, approve.findViewById(R.id.ao_bt_summit).getVisibility());
        JSONObject rec = host.backend().store.find("overtime", "i_id", 1);
        // The store keeps checkstate 2 with the remark and the approver's name; "否决" is how the
        // screen shows that state.
        assertEquals("2 港口当日不收货 物流调度经理", rec.getString("checkstate") + " " + rec.getString("checkremark") + " " + rec.getString("check_name"));
        // opened again: decided, no buttons
        Activity again = push(main, "1");
        // Reopened from the same push, the decided record shows no refuse button.
        assertTrue(host.waitUntil(() -> "否决".equals(Host.text(again, R.id.ao_tv_checkstate))));
        assertEquals(View.GONE, again.findViewById(R.id.ao_bt_refuse).getVisibility());
    }

    // ---- steps ----

    /** The report page's mobileApiCallState(type), as its script calls it once loaded; the screen it opens. */
    private Activity bridge(Activity home, String type) throws Exception {
        // The bridge is called only after the page has loaded a URL, as the page's own script
        // would be; the screen opened is the next activity home started.
        WebView web = home.findViewById(R.id.fa_webview);
        assertTrue(host.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
        ((J2JInterface) shadowOf(web).getJavascriptInterface("J2JInterface")).mobileApiCallState(type);
        return host.next(home);
    }

    /** What the report page's script fetches: the user's overtime list; the record in that check state. */
    private static JSONObject pageRecord(String url, String state) throws Exception {
        // q runs from just after the '&' before session_id up to the '&' of version: for
        // "…&session_id=abc&x=1&version=2" it is "session_id=abc&x=1". If either key is missing,
        // the substring throws.
        String q = url.substring(url.indexOf("&session_id=") + 1, url.indexOf("&version="));
        JSONArray list = new JSONArray(Host.get("http://reports.example/weixin/page/rep/home/overtime.json?" + q));
        // The first record in the requested check state is returned; if none matches, the error
        // lists the whole fetched list.
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("checkstate").equals(state)) return list.getJSONObject(i);
        throw new AssertionError("no record " + state + " in " + list);
    }

    /** ClickActivity's row with this text, tapped. */
    private void pickRow(Activity from, String text) throws Exception {
        // The picker is the next activity started from the calling screen.
        Activity picker = host.next(from);
        ListView list = picker.findViewById(R.id.ac_lsv_items);
        // the list is attached 300 ms after it is loaded
        assertTrue(host.waitUntil(() -> {
            // Each check idles the main looper another 100 ms, so the delayed attach happens
            // within a few tries.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return list.getAdapter() != null && list.getAdapter().getCount() > 0;
        }));
        // Every row whose text matches is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        // Waits for the picker to finish, then host.answer hands its result back to the calling
        // screen.
        assertTrue(Host.screen(picker) + Host.toasts(), host.waitUntil(picker::isFinishing));
        host.answer(from, picker);
    }

    /** The date-time picker of the departure time: days from today (0 leaves the date as shown), hour and minute. */
    private void pickTime(Activity apply, int days, int hour, int minute) {
        apply.findViewById(R.id.ao_tv_departtime).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Days 0 leaves the date picker as it opened, which is today.
        if (days != 0) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, days);
            ((DatePicker) d.findViewById(R.id.datepicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        }
        time(d.findViewById(R.id.timepicker), hour, minute);
        // The positive button applies the pick; idling lets the resulting checks and toasts run
        // before the caller looks.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** A date picker moved by days from today. */
    private static void date(DatePicker p, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Calendar months are zero-based, as DatePicker.updateDate expects, so they pass through
        // unchanged.
        p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
    }

    /** A time picker turned to hour:minute (each moved off and back, so the change is reported). */
    private static void time(TimePicker p, int hour, int minute) {
        // The modulo keeps the detour in range: hour 23 steps off to 0 and back, minute 59 to 0
        // and back.
        p.setHour((hour + 1) % 24);
        p.setHour(hour);
        p.setMinute((minute + 1) % 60);
        p.setMinute(minute);
    }

    /** The list dialog of that field, its row tapped. */
    private void choose(Activity apply, int field, int row) throws Exception {
        // The carrier list fills asynchronously: each try opens the dialog, and a count of 1 or
        // less is treated as not loaded, so the dialog is dismissed and the next try opens a fresh
        // one.
        if (field == R.id.ao_bt_carrier) assertTrue(host.waitUntil(() -> {
            apply.findViewById(field).performClick();
            ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.server_item);
            boolean loaded = l.getAdapter().getCount() > 1;
            if (!loaded) ShadowDialog.getLatestDialog().dismiss();
            return loaded;
        }));
        else apply.findViewById(field).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.server_item);
        // populateItems creates the row views so getChildAt(row) returns the row to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, 0);
    }

    /** A vehicle field's suggestion with this self code, picked. */
    private void suggest(AutoCompleteTextView field, String selfCode) throws Exception {
        VehicleFilterAdapter a = (VehicleFilterAdapter) field.getAdapter();
        a.getFilter().filter(selfCode);
        // Filtering by self code must leave exactly one suggestion; the click is sent to the
        // listener with a null parent.
        assertTrue(host.waitUntil(() -> a.getCount() == 1));
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).getSelf_code().equals(selfCode)) field.getOnItemClickListener().onItemClick(null, field, i, 0);
    }

    /** The "新增车辆" popup with the plate typed in. */
    private PopupWindow scanPopup(Activity apply, String plate) {
        apply.findViewById(R.id.ao_bt_scan).performClick();
        // The popup is read from the application shadow as the latest popup window shown.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) pop.getContentView().findViewById(R.id.et_vehcode)).setText(plate);
        return pop;
    }

    /** A tapped JPush notification of an overtime application (type 6). */
    private Activity push(Activity main, String id) throws Exception {
        // The payload has type 6 and the record id as a string; the activity it opens must be the
        // overtime form.
        Activity a = host.push(main, "{\"type\":6,\"other_id\":\"" + id + "\"}");
        assertTrue(a instanceof OvertimeApplyActivity);
        return a;
    }

    private JSONObject trip(int id) {
        // Reads the trip's current row in the backend store, so vehicle changes are checked where
        // they were saved.
        return host.backend().store.find("trips", "id", id);
    }

    /**
     * Today plus the given days as yyyy-MM-dd: the date part of the time text fields and of
     * startT_dispatch.
     */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }
}
