/*
 * Robolectric tests that drive the vehicle, message, document-photo, clock-in, repair-shop and
 * rules screens through their real views, using a fresh Host built before each test. Each test
 * logs in as one account, opens a screen from a main-screen tile or the personal panel, fills
 * fields and clicks buttons, then checks the toast and the records in the Host's backend store.
 * Gallery picks are answered by gallery(), which hands the started ACTION_PICK a small JPEG file
 * from the cache folder. Vehicle pickers are answered by pickVehicle(), which types a self code
 * and clicks the single matching row. Steps that wait on background work poll with host.waitUntil
 * and assert its result, often with the last toast as the failure message.
 */
package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymeto.gps_dispatch.activity.RepairServiceActivity;
import com.cymeto.gps_dispatch.activity.RulesWebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vehicle forms, messages to vehicles, document photos, photo clock-in, repair shops and the rules page
 * (NetworkVehicleMaintenanceActivity, UpdateVehicleInfoActivity, VehiclePriceActivity, SmsActivity,
 * IdentifyActivity1, VerifaceActivity1, RepairServiceActivity, RulesWebActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleFormsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Built before each test, so no test reuses another's Host.
        host = new Host();
    }

    @Test
    public void repairShopsFromThePersonalPanel() throws Exception {
        Activity main = host.login("W001", "123456");
        // The repair-shop list is reached from the personal panel's service button, not from a
        // tile.
        Host.panel(main).findViewById(R.id.btn_service).performClick();
        Activity shops = host.next(main);
        assertTrue(shops instanceof RepairServiceActivity);
        // The shop list is filled after the activity starts, so pending work is run before the
        // screen text is read.
        host.idle();
        String s = Host.screen(shops);
        // Passing s as the message shows the whole screen text if the shop name or its phone
        // number is missing.
        assertTrue(s, s.contains("城东汽修厂") && s.contains("01088880003"));
    }

    @Test
    public void rulesPageFromItsTileAnswersAlerts() throws Exception {
        Activity main = host.login("B001", "123456");
        RulesWebActivity rules = host.tile(main, R.drawable.rules);
        WebView web = (WebView) rules.findViewById(R.id.wv_rules);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the path and query are compared, so the check does not depend on the server
        // address.
        assertTrue(url, url.endsWith("/weixin/page/DriverNoticeList.aspx?server=14"));
        boolean[] confirmed = {false};
        // The receiver's getResult tells whether the alert was confirmed; a one-slot array is used
        // because a lambda cannot assign a local variable.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // Returning true from onJsAlert means the app handles the alert with its own dialog and
        // must answer the JsResult itself.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, url, "请先阅读须知", result));
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_positive).performClick();
        assertTrue(confirmed[0]);
    }

    @Test
    public void logisticsVehicleAddedWithItsLicencePhoto() throws Exception {
        Activity main = host.login("admin", "123456");
        Activity form = host.tile(main, R.drawable.information_maintenance);
        type(form, R.id.et_vehicle, "B10009");
        form.findViewById(R.id.btn_submit).performClick();
        // A plate without its leading province character fails the format check.
        assertEquals("请检查车牌号格式!", host.toast());
        type(form, R.id.et_vehicle, "粤B10009");
        type(form, R.id.et_carrier, "顺达物流");
        type(form, R.id.et_driver_name, "张伟");
        type(form, R.id.et_driver_phone, "13912345678");
        form.findViewById(R.id.tv_vehicle_length).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.server_item)).performItemClick(null, 3, 3);
        form.findViewById(R.id.iv_picture).performClick();
        // The picture button opens a choice dialog; its negative button starts the gallery pick
        // that gallery() answers.
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        gallery(form, "licence");
        form.findViewById(R.id.btn_submit).performClick();
        // The form closes itself after a successful save; the toast is the failure message if it
        // does not.
        assertTrue(host.toast(), host.waitUntil(form::isFinishing));
        JSONObject v = host.backend().store.find("vehicles", "vehicle_code", "粤B10009");
        assertEquals("9.6", v.optString("length"));
        assertEquals("顺达物流", v.optString("owner"));
        // Driver name and phone are stored together as name:phone in the telephone field.
        assertEquals("张伟:13912345678", v.optString("telephone"));
        // The new vehicle must also appear in the app's in-memory tree under the id the backend
        // gave it.
        assertEquals("粤B10009", App.get().getTreeMap().get(v.optInt("id")).getVehicle_code());
    }

    @Test
    public void logisticsVehiclePickedWithSeekSavedUnderItsPlate() throws Exception {
        Activity form = host.tile(host.login("admin", "123456"), R.drawable.information_maintenance);
        pickVehicle(form, R.id.btn_seek, "W002");
        // Seeking W002 fills the plate field with that vehicle's plate, 粤B10002.
        assertEquals("粤B10002", Host.text(form, R.id.et_vehicle));
        type(form, R.id.et_driver_name, "刘晓东");
        form.findViewById(R.id.iv_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        gallery(form, "licence");
        form.findViewById(R.id.btn_submit).performClick();
        assertTrue(host.toast(), host.waitUntil(form::isFinishing));
        // Only the name was typed; the phone half, 13900010002, is the one the form got with the
        // picked vehicle.
        assertEquals("刘晓东:13900010002", host.backend().store.vehicle(10002).optString("telephone"));
    }

    @Test
    public void vehicleDetailsLoadedAndModified() throws Exception {
        Activity main = host.login("bus", "123456");
        Activity form = host.tile(main, R.drawable.vehsinfo_admin);
        Spinner types = (Spinner) form.findViewById(R.id.auvi_sn_termtype);
        // The terminal-type spinner is filled in the background; the test waits for its three
        // entries before using the form.
        assertTrue(host.waitUntil(() -> types.getAdapter() != null && types.getAdapter().getCount() == 3));
        AutoCompleteTextView search = (AutoCompleteTextView) form.findViewById(R.id.auvi_at_edit);
        search.setText("B002");
        assertTrue(host.waitUntil(() -> search.getAdapter().getCount() == 1));
        // Typing B002 must narrow the suggestions to one vehicle, which is then chosen through the
        // click listener as a tap would.
        search.getOnItemClickListener().onItemClick(null, search, 0, 0);
        EditText sim = (EditText) form.findViewById(R.id.auvi_et_simcode);
        // Choosing the bus loads its details; the SIM field showing its stored number proves they
        // arrived.
        assertTrue(host.waitUntil(() -> "13800010012".equals(sim.getText().toString())));
        // no group picked: the app sends the bus's parent in the tree, its line 1路, which stands for the line's group
        sim.setText("13800019999");
        form.findViewById(R.id.auvi_bt_modify).performClick();
        JSONObject v = host.backend().store.vehicle(10012);
        assertTrue(host.toast(), host.waitUntil(() -> "13800019999".equals(v.optString("sim_code"))));
        assertEquals(117000200, v.optInt("group_id"));
    }

    @Test
    public void vehiclePriceInvoicesUploaded() throws Exception {
        Activity main = host.login("admin", "123456");
        Activity form = host.tile(main, R.drawable.vehicle_price);
        ((RadioButton) form.findViewById(R.id.rb_bicycle)).setChecked(true);
        pickVehicle(form, R.id.tv_vehicle, "W002");
        // the tax invoice (second slot) is picked before the purchase invoice (first slot)
        form.findViewById(R.id.iv_tax_path).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        gallery(form, "tax");
        form.findViewById(R.id.iv_invoice_path).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        gallery(form, "invoice");
        type(form, R.id.et_invoice_price, "286000");
        type(form, R.id.et_tax_price, "25300");
        form.findViewById(R.id.ao_bt_summit).performClick();
        assertTrue(host.toast(), host.waitUntil(form::isFinishing));
        JSONObject p = host.backend().store.all("vehicle_prices").get(0);
        // vehid 10002 is the vehicle that pickVehicle found by the self code W002.
        assertEquals(10002, p.optInt("vehid"));
        assertEquals("286000", p.optString("invoice"));
        assertEquals("25300", p.optString("tax"));
    }

    @Test
    public void messageWithPictureToTheVehiclesApp() throws Exception {
        Activity main = host.login("bus", "123456");
        Activity sms = host.tile(main, R.drawable.sendsms);
        ((RadioButton) sms.findViewById(R.id.as_rb_forapp)).setChecked(true);
        host.pickAllVehicles(sms);
        type(sms, R.id.as_et_smscontent, "明早6点发车");
        sms.findViewById(R.id.as_bt_addpic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        gallery(sms, "notice");
        sms.findViewById(R.id.as_bt_forapp).performClick();
        assertTrue(host.waitUntil(() -> host.toast().equals("下发成功!")));
        List<JSONObject> sent = host.backend().store.all("vehicle_messages");
        assertEquals(3, sent.size());
        // The first stored message must name the uploaded picture as a .jpg file.
        assertTrue(sent.toString(), sent.get(0).optString("picture").endsWith(".jpg"));
    }

    @Test
    public void messageChecksThenToTheDisplay() throws Exception {
        Activity main = host.login("bus", "123456");
        Activity sms = host.tile(main, R.drawable.sendsms);
        ((RadioButton) sms.findViewById(R.id.as_rb_forapp)).setChecked(true);
        type(sms, R.id.as_et_smscontent, "请注意");
        sms.findViewById(R.id.as_bt_forapp).performClick();
        // The checks are hit in turn: no vehicle, blank text (spaces alone count as blank), over
        // 150 characters, then an unreadable picture; each one stops the send with its own toast.
        assertEquals("请选择车辆", host.toast());
        host.pickAllVehicles(sms);
        type(sms, R.id.as_et_smscontent, "  ");
        sms.findViewById(R.id.as_bt_forapp).performClick();
        assertEquals("请输入文本信息", host.toast());
        // 151 copies of one character, one over the limit: new char[151] is all '\0', and replace
        // turns each into that character.
        type(sms, R.id.as_et_smscontent, new String(new char[151]).replace('\0', '站'));
        sms.findViewById(R.id.as_bt_forapp).performClick();
        assertEquals("字数超过150", host.toast());
        // a picked picture the provider gives no file path for: refused, nothing sent
        Uri picked = Uri.parse("content://media/external/images/media/77");
        // The stream holds real JPEG bytes, so the refusal comes from the missing file path, not
        // from unreadable data.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
                new java.io.ByteArrayInputStream(DeviceCamera.jpeg()));
        sms.findViewById(R.id.as_bt_addpic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        // The pick result is handed back directly rather than through gallery(), which would
        // answer with a file Uri.
        shadowOf(sms).receiveResult(shadowOf(sms).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        type(sms, R.id.as_et_smscontent, "请注意");
        sms.findViewById(R.id.as_bt_forapp).performClick();
        assertEquals("无法读取所选图片,请重新选择", host.toast());
        ((RadioButton) sms.findViewById(R.id.as_rb_forboard)).setChecked(true);
        host.pickAllVehicles(sms);
        type(sms, R.id.as_et_smscontent, "请注意");
        sms.findViewById(R.id.as_bt_forboard).performClick();
        // The board send's success toast has no exclamation mark, unlike the app send's.
        assertTrue(host.waitUntil(() -> host.toast().equals("下发成功")));
        List<JSONObject> sent = host.backend().store.all("vehicle_messages");
        // Exactly three records, so none of the refused attempts above left one.
        assertEquals(3, sent.size());
        assertEquals("board", sent.get(0).optString("target"));
    }

    @Test
    public void documentPhotoPickedAndUploadedForItsRow() throws Exception {
        Activity main = host.login("W001", "123456");
        Host.panel(main).findViewById(R.id.pm_bt_identify).performClick();
        Activity docs = host.next(main);
        ListView rows = (ListView) docs.findViewById(R.id.ai_lsv);
        // W001 has photos of types 2, 3 and 7: the rows of 行驶证, 保险单 and 道路运输证 (the last of seven)
        assertTrue(host.waitUntil(() -> status(rows, 2).equals("已经上传") && status(rows, 6).equals("已经上传")));
        // Row 4 has no photo of its type yet.
        assertEquals("尚未上传", status(rows, 4));
        rows.getChildAt(6).findViewById(R.id.bt_pick).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        gallery(docs, "transport");
        // Picking into row 6 shows that row's document name as the preview title.
        assertEquals("道路运输证", Host.text(docs, R.id.ai_tv_preview));
        rows.getChildAt(4).findViewById(R.id.bt_pick).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editable_dialog_negative).performClick();
        gallery(docs, "licence");
        rows.getChildAt(1).findViewById(R.id.bt_upload).performClick();
        // Uploading from row 1 while the picked picture belongs to row 4 is refused with the
        // type-mismatch toast.
        assertEquals("应上传类型相符的照片!", host.toast());
        View upload = rows.getChildAt(4).findViewById(R.id.bt_upload);
        upload.performClick();
        // While row 4's upload runs, its own button is disabled but other rows' buttons stay
        // enabled.
        assertFalse(upload.isEnabled());
        assertTrue(rows.getChildAt(0).findViewById(R.id.bt_upload).isEnabled());
        assertTrue(host.waitUntil(() -> status(rows, 4).equals("已经上传")));
        // Row 4's document is the purchase-tax certificate, named in the success toast.
        assertEquals("购置税证上传成功!", host.toast());
        assertEquals(1, host.backend().store.where("certificates", "id", "4").size());
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void photoClockInNeedsAPhotoAndALocation() throws Exception {
        DeviceCamera.install();
        Activity main = host.login("B001", "123456");
        Activity clock = host.tile(main, R.drawable.photo_attendance);
        clock.findViewById(R.id.av_bt_uploadphoto1).performClick();
        // Uploading before a photo is taken is refused.
        assertEquals("尚未选中图片!", host.toast());
        clock.findViewById(R.id.av_bt_takephoto1).performClick();
        clock.findViewById(R.id.av_iv_takephoto).performClick();
        host.idle();
        // The photo is taken and accepted in these clicks, with pending work run between the
        // shutter and the accept.
        clock.findViewById(R.id.av_iv_uploadphoto).performClick();
        clock.findViewById(R.id.av_bt_uploadphoto1).performClick();
        // With a photo but no location the upload is refused; after host.locate the same click
        // goes through.
        assertEquals("注意!必须获取到定位!", host.toast());
        host.locate(22.5431, 114.0579);
        clock.findViewById(R.id.av_bt_uploadphoto1).performClick();
        // The success dialog's title starts with 打卡成功 and may carry more text after it.
        assertTrue(host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().startsWith("打卡成功")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // The dialog's positive button closes the clock-in screen.
        assertTrue(clock.isFinishing());
        JSONObject in = host.backend().store.all("attendance").get(0);
        // The stored coordinates are the ones given to host.locate.
        assertEquals("22.5431,114.0579", in.optString("lat") + "," + in.optString("lon"));
    }

    // ---- steps ----

    /** The form's vehicle picker opened by this view, the vehicle found by its self code and picked. */
    private void pickVehicle(Activity form, int opener, String self) throws Exception {
        form.findViewById(opener).performClick();
        Activity picker = host.next(form);
        ListView rows = (ListView) picker.findViewById(R.id.ac_lsv_items);
        // Advances the main looper 300 ms before typing, so any work the picker posts with a delay
        // has run first.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        type(picker, R.id.ac_et_query, self);
        // Waits until the query leaves exactly one row, so row 0 is the wanted vehicle.
        assertTrue(host.waitUntil(() -> rows.getChildCount() == 1));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Hands the picker's result back to the form that opened it.
        host.answer(form, picker);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The status text of a row of the document list. */
    private static String status(ListView rows, int row) {
        View v = rows.getChildAt(row);
        // A row not laid out yet has no child view; it reads as empty, so waitUntil keeps polling.
        return v == null ? "" : ((TextView) v.findViewById(R.id.tv_status)).getText().toString();
    }

    /** The gallery: the app's ACTION_PICK answered with a small JPEG. */
    private void gallery(Activity from, String name) throws Exception {
        // Takes the next activity started for a result and checks that it is a gallery pick.
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, i.getAction());
        // The file is named after the document, so each pick gets its own file in the cache
        // folder.
        File f = Host.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg"));
        shadowOf(from).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Lets the app handle the result before the caller goes on.
        host.idle();
    }
}
