// Stand-in for the app's backend: vehicle forms, messages to vehicles, document photos, photo clock-in and the drivers'
// notices. The commands get_term_type, app_send_message and idphotoselect; the pages UpdateVehInfoHandler.aspx
// (a logistics vehicle's length, carrier, driver and licence photo), UploadVehiclePrice.aspx (invoice photos and
// amounts), AppSendImageMsg.aspx (text and picture to the vehicles' app), VehicleIDPhotoImage.aspx (one document
// photo), CheckUploadImage.aspx (clock-in photo with its location) and DriverNoticeList.aspx (the notices page).
// Uploaded files are kept with putFile under the pages' base path. update_vehicle_info is ReportCmds',
// get_vehicle_info MainCmds'.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.esc;
import static backend.Backend.ok;

final class VehicleCmds {
    /** Where the app's http_address puts the pages and files (MainCmds.serverList). */
    private static final String BASE = "/weixin";

    static void register(Backend b) {
        b.cmd("get_term_type", true, VehicleCmds::termTypes);
        b.cmd("app_send_message", true, VehicleCmds::boardMessage);
        b.cmd("idphotoselect", false, VehicleCmds::documentState);
        b.page("UpdateVehInfoHandler.aspx", h -> logisticsInfo(b, h));
        b.page("UploadVehiclePrice.aspx", h -> price(b, h));
        b.page("AppSendImageMsg.aspx", h -> appMessage(b, h));
        b.page("VehicleIDPhotoImage.aspx", h -> document(b, h));
        b.page("CheckUploadImage.aspx", h -> clockIn(b, h));
        b.page("DriverNoticeList.aspx", h -> notices(b, h));
    }

    /** The uploader of a multipart page: its session, which must belong to the user id it names (if it names one). */
    private static JSONObject uploader(Backend b, Backend.Http h, boolean userIdIsUser) {
        JSONObject u = b.store.user(h.field("session"), "");
        return u != null && (!userIdIsUser || String.valueOf(u.optInt("id")).equals(h.field("userid").trim())) ? u : null;
    }

    /** The vehicle a user's own documents belong to: its vehicle, or the user itself for other accounts. */
    private static int holder(JSONObject user) {
        return Store.isVehicleAccount(user) ? user.optInt("vehicle") : user.optInt("id");
    }

    private static String keep(Backend b, String dir, String name, Backend.Part file) {
        String path = "/upload/" + dir + "/" + name + ".jpg";
        b.putFile(BASE + path, file.data);
        return path;
    }

    private static boolean number(String s) {
        return s.trim().matches("\\d+(\\.\\d+)?");
    }

    // ---- commands ----

    static Object termTypes(Backend.Req r) throws JSONException {
        r.user();
        JSONArray items = new JSONArray();
        for (JSONObject t : r.store.all("term_types"))
            items.put(new JSONObject().put("name", t.optString("name")).put("code", t.optInt("code")));
        return ok().put("items", items);
    }

    /** Text to the displays of the listed vehicles (uid must be the asker); one record per vehicle. */
    static Object boardMessage(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        String msg = r.str("msg");
        if (!r.str("uid").equals(u.optString("id"))) throw new Backend.Fail(403, "用户不符");
        if (msg.isEmpty()) throw new Backend.Fail(400, "信息内容不能为空");
        List<Integer> ids = vehicles(r.store, u, r.str("vid"));
        for (int id : ids) r.store.add("vehicle_messages", new JSONObject().put("vehid", id).put("userid", u.optInt("id"))
                .put("target", "board").put("text", msg).put("time", Store.now()));
        return ok().put("describle", "已下发" + ids.size() + "辆车");
    }

    /** The visible vehicles of a comma-joined id list; refuses an empty list or one the user may not see. */
    private static List<Integer> vehicles(Store store, JSONObject u, String list) {
        List<Integer> out = new ArrayList<>();
        for (String s : list.split(",")) {
            if (s.trim().isEmpty()) continue;
            int id;
            try {
                id = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw new Backend.Fail(400, "车辆编号无效: " + s);
            }
            if (store.vehicle(id) == null || !store.canSee(u, id)) throw new Backend.Fail(403, "无权下发车辆: " + id);
            out.add(id);
        }
        if (out.isEmpty()) throw new Backend.Fail(400, "请选择车辆");
        return out;
    }

    /** Which document types of the asker's vehicle have a photo: id as text, flag "1". */
    static Object documentState(Backend.Req r) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject c : r.store.where("certificates", "vehid", holder(r.user())))
            items.put(new JSONObject().put("id", c.optString("id")).put("flag", "1"));
        return ok().put("items", items);
    }

    // ---- pages ----

    /** A logistics vehicle's details and licence photo; userid names the vehicle. Plain JSON {result, items}. */
    static void logisticsInfo(Backend b, Backend.Http h) throws Exception {
        JSONObject u = uploader(b, h, false);
        Backend.Part file = h.file("pic_upload");
        int vehid = -1;
        try {
            vehid = Integer.parseInt(h.field("userid").trim());
        } catch (NumberFormatException ignored) {
            // stays -1
        }
        JSONObject v = b.store.vehicle(vehid);
        String tel = h.field("driver_tel").trim(), len = h.field("vehLength").trim();
        String why = u == null ? "会话已失效" : v == null || !b.store.canSee(u, vehid) ? "车辆不存在"
                : file == null || file.data.length == 0 ? "请上传行驶证照片" : !number(len) ? "车长无效"
                : h.field("vehCompany").trim().isEmpty() ? "请填写承运商" : !tel.matches("[^:]+:\\d{7,12}") ? "司机姓名或电话无效" : null;
        if (why != null) {
            h.json(new JSONObject().put("result", 400).put("items", why));
            return;
        }
        v.put("length", len).put("owner", h.field("vehCompany").trim()).put("telephone", tel)
                .put("licence_photo", keep(b, "licence", String.valueOf(vehid), file));
        h.json(new JSONObject().put("result", 200).put("items", "物流车信息已更新"));
    }

    /** Purchase and tax invoices of a vehicle (type 1) or vehicle and trailer (type 2). Plain JSON {result, items}. */
    static void price(Backend b, Backend.Http h) throws Exception {
        JSONObject u = uploader(b, h, true);
        String type = h.field("vehicle_type").trim();
        int vehid = -1;
        try {
            vehid = Integer.parseInt(h.field("vehicle_id").trim());
        } catch (NumberFormatException ignored) {
            // stays -1
        }
        String[] parts = "2".equals(type) ? new String[]{"invoice", "tax", "invoice_trail", "tax_trail"} : new String[]{"invoice", "tax"};
        String why = u == null ? "会话已失效" : !"1".equals(type) && !"2".equals(type) ? "车辆属性无效"
                : b.store.vehicle(vehid) == null || !b.store.canSee(u, vehid) ? "车辆不存在" : null;
        for (int i = 0; why == null && i < parts.length; i++) {
            Backend.Part f = h.file(parts[i] + "_path");
            if (f == null || f.data.length == 0) why = "缺少发票照片: " + parts[i];
            else if (!number(h.field(parts[i]))) why = "金额无效: " + parts[i];
        }
        if (why != null) {
            h.json(new JSONObject().put("result", "400").put("items", why));
            return;
        }
        JSONObject rec = new JSONObject().put("vehid", vehid).put("userid", u.optInt("id")).put("type", type).put("time", Store.now());
        for (String p : parts)
            rec.put(p, h.field(p).trim()).put(p + "_path", keep(b, "price", vehid + "_" + p, h.file(p + "_path")));
        b.store.add("vehicle_prices", rec);
        h.json(new JSONObject().put("result", "200").put("items", "上传成功"));
    }

    /** Text (at most 150 characters) and an optional picture to the app of the listed vehicles. */
    static void appMessage(Backend b, Backend.Http h) throws Exception {
        JSONObject u = uploader(b, h, true);
        String text = h.field("txt_describe").trim();
        Backend.Part file = h.file("pic_upload");
        JSONObject content;
        try {
            if (u == null) throw new Backend.Fail(401, "会话已失效");
            if (text.isEmpty() || text.length() > 150) throw new Backend.Fail(400, "信息内容须为1至150字");
            List<Integer> ids = vehicles(b.store, u, h.field("txt_vehidlist"));
            int id = b.store.nextId("vehicle_messages", "id");
            String pic = file == null || file.data.length == 0 ? "" : keep(b, "message", String.valueOf(id), file);
            for (int vehid : ids)
                b.store.add("vehicle_messages", new JSONObject().put("id", id).put("vehid", vehid).put("userid", u.optInt("id"))
                        .put("target", "app").put("text", text).put("picture", pic).put("time", Store.now()));
            content = ok().put("describle", "已下发" + ids.size() + "辆车");
        } catch (Backend.Fail f) {
            content = Backend.fail(f.code, f.getMessage());
        }
        h.json(new JSONObject().put("content", content));
    }

    /** One document photo of the uploader's vehicle, replacing that type's earlier one. Plain JSON. */
    static void document(Backend b, Backend.Http h) throws Exception {
        JSONObject u = uploader(b, h, true);
        Backend.Part file = h.file("pic_upload");
        String type = h.field("type").trim();
        String why = u == null ? "会话已失效" : !type.matches("[1-8]") ? "证件类型无效"
                : file == null || file.data.length == 0 ? "没有照片" : null;
        if (why != null) {
            h.json(new JSONObject().put("result", 500).put("items", why));
            return;
        }
        int vehid = holder(u);
        for (JSONObject c : b.store.where("certificates", "vehid", vehid))
            if (c.optString("id").equals(type)) b.store.remove("certificates", c);
        b.store.add("certificates", new JSONObject().put("vehid", vehid).put("id", type)
                .put("path", keep(b, "idphoto", vehid + "_" + type, file)).put("time", Store.now()));
        h.json(new JSONObject().put("result", 200));
    }

    /** A clock-in: the photo, its time and where it was taken. JSON followed by markup, as the page is read. */
    static void clockIn(Backend b, Backend.Http h) throws Exception {
        JSONObject u = uploader(b, h, true);
        Backend.Part file = h.file("pic_upload");
        String lat = h.field("lat").trim(), lon = h.field("lon").trim();
        String why = u == null ? "会话已失效" : file == null || file.data.length == 0 ? "没有照片"
                : !lat.matches("-?\\d+(\\.\\d+)?") || !lon.matches("-?\\d+(\\.\\d+)?") || Double.parseDouble(lat) == 0 ? "没有位置信息"
                : null;
        JSONObject out = new JSONObject();
        if (why != null) {
            out.put("result", 400).put("items", "打卡失败: " + why);
        } else {
            String time = Store.now();
            b.store.add("attendance", new JSONObject().put("userid", u.optInt("id")).put("time", time)
                    .put("photo_time", h.field("txt_time").trim()).put("lat", lat).put("lon", lon)
                    .put("photo", keep(b, "attendance", u.optInt("id") + "_" + h.field("txt_time").trim(), file)));
            out.put("result", 200).put("items", "打卡成功 " + time);
        }
        h.text("text/html", out + "<br/>");
    }

    /** The drivers' notices of the data. */
    static void notices(Backend b, Backend.Http h) throws Exception {
        StringBuilder s = new StringBuilder();
        for (JSONObject n : b.store.all("notices"))
            s.append("<h4>").append(esc(n.optString("title"))).append("</h4><p>").append(esc(n.optString("text"))).append("</p>");
        h.html("驾驶员须知", s.length() == 0 ? "<p>暂无须知</p>" : s.toString());
    }
}
