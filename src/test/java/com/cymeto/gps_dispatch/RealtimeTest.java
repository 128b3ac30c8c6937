/*
 * Robolectric tests of the realtime list and map, track playback, the bus line diagram, station
 * navigation and the vehicle camera screen, each opened through a home tile after host.login. Each
 * test builds its own Host, and the Host.Surfaces shadows stand in for the drawing views under
 * Robolectric. The helpers row, query, pick and route do the repeated view steps, and results that
 * come asynchronously are polled with host.waitUntil.
 */
package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Realtime positions, track playback, the line diagram, navigation and the vehicle camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surfaces.class)
public class RealtimeTest {
    /**
     * Both dates are fixed when the class loads, in the default time zone; YESTERDAY is now minus
     * 86,400,000 ms, which is 24 hours.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private static final String YESTERDAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));

    /** The realtime screen's vehicle list once the tree is loaded, and the row of a vehicle. */
    private static View row(Host host, Activity ra, String selfCode) throws Exception {
        // Finds the realtime row whose self-code text contains selfCode, or fails with an
        // AssertionError naming the code.
        ListView list = ra.findViewById(R.id.fr_lv_data);
        assertTrue(host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        // populateItems lays out the adapter's rows as real children, so getChildAt has something
        // to return.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.info_selfcode)).getText().toString().contains(selfCode))
                return list.getChildAt(i);
        throw new AssertionError("no row " + selfCode);
    }

    /** The track tab's range as the date-time pickers write it, then its query button. */
    private static void query(Host host, Activity ra, String from, String to) {
        ((TextView) ra.findViewById(R.id.ft_tv_start)).setText(from);
        ((TextView) ra.findViewById(R.id.ft_tv_end)).setText(to);
        // The query button reads the two text fields just set.
        ra.findViewById(R.id.ar_bt_query).performClick();
        // idle runs the main-looper work the click posted.
        host.idle();
    }

    @Test
    public void managerSeesLiveListAndMapAndGoesToTrack() throws Exception {
        Host host = new Host();
        Activity ra = host.tile(host.login("admin", "123456"), R.drawable.realtime);
        row(host, ra, "W001");
        // The manager's realtime list holds three vehicles.
        assertEquals(3, ((ListView) ra.findViewById(R.id.fr_lv_data)).getAdapter().getCount());
        // the backend's notify_gps pushes move the cars: their time becomes today's
        ListView list = ra.findViewById(R.id.fr_lv_data);
        assertTrue(host.waitUntil(() -> {
            // Rows are re-laid out on each poll, because the notify_gps pushes change the
            // adapter's data and not the views already built.
            shadowOf(list).populateItems();
            return Host.screen(ra).contains("定位时间: " + TODAY);
        }));
        // The row's location button switches to the location tab and opens the car's info window
        // there.
        row(host, ra, "W001").findViewById(R.id.info_loc).performClick();
        host.idle();
        assertTrue(((RadioButton) ra.findViewById(R.id.ar_rb_location)).isChecked());
        assertTrue(Host.screen(ra), Host.screen(ra).contains("自编号：W001"));
        // the info window's track button hands the car to the track tab
        ra.findViewById(R.id.fiw_bt_history).performClick();
        host.idle();
        assertTrue(((RadioButton) ra.findViewById(R.id.ar_rb_track)).isChecked());
        // The track tab's vehicle field is filled with the car's self code.
        assertEquals("W001", ((TextView) ra.findViewById(R.id.ft_at_edit)).getText().toString());
    }

    @Test
    public void trackPlaysBackWithLongStops() throws Exception {
        Host host = new Host();
        Activity ra = host.tile(host.login("admin", "123456"), R.drawable.realtime);
        // The row's history button takes W001 straight to the track tab.
        row(host, ra, "W001").findViewById(R.id.info_his).performClick();
        query(host, ra, YESTERDAY + " 00:00", YESTERDAY + " 23:59");
        // The first track point shown is 09:50:00 yesterday.
        assertTrue(host.waitUntil(() -> Host.screen(ra).contains(" 时  间：" + YESTERDAY + " 09:50:00")));
        View stops = ra.findViewById(R.id.ft_stopfilter);
        // The long-stop filter appears only once the track has loaded.
        assertTrue(host.waitUntil(() -> stops.getVisibility() == View.VISIBLE));
        stops.performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.server_item);
        // Item 0 of the filter's dialog is chosen, and playback then restarts from the first point
        // at 08:10:00.
        choices.performItemClick(null, 0, 0);
        // playback starts again from the first point
        ((CompoundButton) ra.findViewById(R.id.ah_ib_play)).performClick();
        assertTrue(host.waitUntil(() -> Host.screen(ra).contains(" 时  间：" + YESTERDAY + " 08:10:00")));
    }

    @Test
    public void busVehicleGetsTrackOnlyWithLineStations() throws Exception {
        Host host = new Host();
        Activity ra = host.tile(host.login("B001", "123456"), R.drawable.track);
        // A bus vehicle account hides the realtime and location tabs and gets the track tab only.
        assertEquals(View.GONE, ra.findViewById(R.id.ar_rb_realtime).getVisibility());
        assertEquals(View.GONE, ra.findViewById(R.id.ar_rb_location).getVisibility());
        query(host, ra, YESTERDAY + " 00:00", YESTERDAY + " 23:59");
        assertTrue(host.waitUntil(() -> Host.screen(ra).contains(" 时  间：" + YESTERDAY + " 08:50:00")));
        // The loading animation has to finish as well, so a late failure message would have time
        // to appear.
        assertTrue(host.waitUntil(() -> ra.findViewById(R.id.ft_anim_loading).getVisibility() == View.GONE));
        // No toast mentioning stations may appear, so the line's stations must have loaded.
        assertFalse(Host.toasts(), Host.toasts().contains("站点"));
    }

    @Test
    public void longPressOnARowShowsTheVehiclesDetails() throws Exception {
        Host host = new Host();
        Activity ra = host.tile(host.login("admin", "123456"), R.drawable.realtime);
        ListView list = ra.findViewById(R.id.fr_lv_data);
        assertTrue(host.waitUntil(() -> {
            shadowOf(list).populateItems();
            return Host.screen(ra).contains("定位时间: " + TODAY);
        }));
        row(host, ra, "W001").performLongClick();
        // A long press opens a showing dialog with the vehicle's details.
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("自编号：W001"));
    }

    @Test
    public void trackQueryChecks() throws Exception {
        Host host = new Host();
        Activity ra = host.tile(host.login("admin", "123456"), R.drawable.realtime);
        ra.findViewById(R.id.ar_rb_track).performClick();
        query(host, ra, YESTERDAY + " 00:00", YESTERDAY + " 23:59");
        // Querying with no vehicle chosen is refused in the app, with a toast.
        assertTrue(Host.toasts().contains("请选择车辆"));

        ra.findViewById(R.id.ar_rb_realtime).performClick();
        row(host, ra, "W001").findViewById(R.id.info_his).performClick();
        query(host, ra, YESTERDAY + " 23:59", YESTERDAY + " 00:00");
        // A reversed range is sent anyway, and the backend answers 400.
        assertTrue(host.waitUntil(() -> Host.toasts().contains("车辆历史纪录请求失败，响应代码：400")));

        query(host, ra, TODAY + " 00:00", TODAY + " 23:59");
        assertTrue(host.waitUntil(() -> Host.toasts().contains("没有该时间段的历史轨迹！")));
        // A range with no points gives the empty-history toast and leaves the player invisible.
        assertEquals(View.INVISIBLE, ra.findViewById(R.id.ah_base).getVisibility());
    }

    @Test
    public void lineDiagramPollsVehiclesUntilLeft() throws Exception {
        Host host = new Host();
        Activity da = host.tile(host.login("bus", "123456"), R.drawable.trackdiagram);
        ListView lines = da.findViewById(R.id.fl_list);
        // The bus company has two lines.
        assertTrue(host.waitUntil(() -> lines.getAdapter().getCount() == 2));
        lines.performItemClick(null, 0, 0);
        assertTrue(host.waitUntil(() -> Host.screen(da).contains("火车站首末站")));
        ViewGroup road = da.findViewById(R.id.roadX);
        // the poll places line 1's two buses, then each one's plate arrives
        assertTrue(host.waitUntil(() -> road.getChildCount() == 2 && road.getChildAt(0).getTag() != null));
        road.getChildAt(0).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup for the first bus starts with its plate.
        assertTrue(((TextView) pop.findViewById(R.id.i_info)).getText().toString().startsWith("粤B3001"));
        da.findViewById(R.id.adg_ib_back).performClick(); // back to the line list: the poll's timer is stopped
        // After going back, the diagram fragment's realTime field is null; it is read by
        // reflection.
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(da, "diagramFragment"), "realTime"));
    }

    /** Picks a station from the navigation screen's drop-down. */
    private static void pick(AutoCompleteTextView field, String name) {
        // Picks the item whose trimmed text equals name by calling the click listener with its
        // position; if nothing matches, nothing is picked.
        ListAdapter a = field.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).toString().trim().equals(name)) field.getOnItemClickListener().onItemClick(null, field, i, 0);
    }

    /** The search button's popup: 0 the drive route, 1 the route by line. */
    private static void route(Host host, Activity na, int which) throws Exception {
        // The search button opens a popup list; which is 0 for the drive route and 1 for the route
        // by line.
        na.findViewById(R.id.an_bt_search).performClick();
        ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.server_item);
        // The popup's rows are laid out before one is clicked.
        shadowOf(items).populateItems();
        items.performItemClick(items.getChildAt(which), which, 0);
        // The search button is visible again once the route request is done.
        assertTrue(host.waitUntil(() -> na.findViewById(R.id.an_bt_search).getVisibility() == View.VISIBLE));
    }

    @Test
    public void navigatesBetweenStationsByLineAndByRoad() throws Exception {
        Host host = new Host();
        Activity na = host.tile(host.login("admin", "123456"), R.drawable.navigate);
        AutoCompleteTextView start = na.findViewById(R.id.an_et_start), end = na.findViewById(R.id.an_et_end);
        assertTrue(host.waitUntil(() -> start.getAdapter() != null && start.getAdapter().getCount() > 0));
        // The station radio button makes the fields take stations.
        na.findViewById(R.id.an_rb_station).performClick();
        pick(start, "火车站首末站");
        pick(end, "会展中心站");
        route(host, na, 1);
        route(host, na, 0);
        // The drive route shows its distance in km and its time in hours, each with two decimals.
        assertTrue(Host.screen(na), Host.screen(na).matches(".*\\[\\d+\\.\\d\\d公里] \\[约\\d+\\.\\d\\d小时].*"));
        // the route by line again, after the drive route re-created the end marker
        route(host, na, 1);
        // No toast about the set line may appear, so the route by line still works after the drive
        // route.
        assertFalse(Host.toasts(), Host.toasts().contains("规定线路"));
    }

    @Test
    public void theNavigationScreenOpenedAgainOffersTheKeptStations() throws Exception {
        Host host = new Host();
        Activity main = host.login("admin", "123456");
        Activity first = host.tile(main, R.drawable.navigate);
        AutoCompleteTextView kept = first.findViewById(R.id.an_et_end);
        // The first visit loads the stations; the back button then leaves it.
        assertTrue(host.waitUntil(() -> kept.getAdapter() != null && kept.getAdapter().getCount() > 0));
        first.findViewById(R.id.an_ib_back).performClick();
        // the second visit takes the stations the first one kept
        Activity na = host.tile(main, R.drawable.navigate);
        AutoCompleteTextView end = na.findViewById(R.id.an_et_end);
        assertTrue(host.waitUntil(() -> end.getAdapter() != null && end.getAdapter().getCount() > 0));
        // The kept stations fill the drop-down on the second visit without a fresh load being
        // waited for.
        pick(end, "会展中心站");
        na.findViewById(R.id.an_bt_search).performClick();
        // With the end point picked, the not-set toast must not appear.
        assertFalse(Host.toasts(), Host.toasts().contains("终点未设置"));
    }

    @Test
    public void cameraIconPlaysTheVehiclesCameras() throws Exception {
        Host host = new Host();
        Activity ra = host.tile(host.login("admin", "123456"), R.drawable.realtime);
        // W002 has no video set up: the app's own message, no camera screen
        row(host, ra, "W002").findViewById(R.id.ll_camera).performClick();
        // W002 has no video settings, so only a toast shows.
        assertTrue(Host.toasts(), Host.toasts().contains("未配置视频参数!"));
        // No camera screen is started for W002.
        assertEquals(null, shadowOf(ra).getNextStartedActivity());
        // L001's two cameras on the video platform its settings name
        row(host, ra, "L001").findViewById(R.id.ll_camera).performClick();
        // L001 opens the camera screen, whose title is its plate.
        Activity hk = host.next(ra);
        assertEquals("粤B20003", ((TextView) hk.findViewById(R.id.tv_title)).getText().toString());
        // The login view is hidden once the video platform login succeeds, and the success toast
        // follows.
        assertTrue(host.waitUntil(() -> hk.findViewById(R.id.lv_21).getVisibility() == View.GONE));
        assertTrue(ShadowToast.showedToast(hk.getString(R.string.login_suc_tip)));
        // Both channels 0 and 1 report playing.
        assertTrue(host.waitUntil(() -> Host.toasts().contains("通道0播放成功") && Host.toasts().contains("通道1播放成功")));
        // No toast mentioning the camera may appear.
        assertFalse(Host.toasts(), Host.toasts().contains("摄像头"));
    }
}
