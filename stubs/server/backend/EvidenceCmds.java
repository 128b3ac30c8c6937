// Stand-in for the app's backend: evidence and load-factor uploads and their records. The pages UploadImage.aspx and
// UploadVideo.aspx (evidence, accident and road-status uploads), VehicleShippingImage.aspx (load-factor photos and
// mid-station photos of a record), and the commands get_picture_list, del_picture, get_idphoto_list and del_shipping.
// Uploaded files are kept with putFile under the upload page's base path; the data's own records get a small picture
// (or video) made at start.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.ok;

final class EvidenceCmds {
    /** The app may delete a record only this long after it was taken in. */
    private static final long DELETE_WINDOW = 3 * 60 * 1000L;
    /** Where the app's http_address puts the pages and files (MainCmds.serverList). */
    private static final String BASE = "/weixin";

    static void register(Backend b) throws JSONException, IOException {
        for (JSONObject e : b.store.all("evidence")) b.putFile(BASE + e.optString("path"), made(e.optString("path")));
        for (JSONObject s : b.store.all("shipping")) b.putFile(BASE + s.optString("photo"), made(s.optString("photo")));
        b.page("UploadImage.aspx", h -> upload(b, h, false));
        b.page("UploadVideo.aspx", h -> upload(b, h, true));
        b.page("VehicleShippingImage.aspx", h -> shipping(b, h));
        b.cmd("get_picture_list", true, EvidenceCmds::pictures);
        b.cmd("del_picture", false, r -> delete(r, "evidence", "time"));
        b.cmd("get_idphoto_list", true, EvidenceCmds::shippings);
        b.cmd("del_shipping", false, r -> delete(r, "shipping", "report_time"));
    }

    /** A small JPEG (or an MP4 header for .mp4) naming its path, for the data's records. */
    static byte[] made(String path) throws IOException {
        if (path.endsWith(".mp4")) return ("\0\0\0\030ftypisom\0\0\002\0isommp42" + path).getBytes(StandardCharsets.ISO_8859_1);
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(path.hashCode() | 0x404040));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.drawString(path.substring(path.lastIndexOf('/') + 1), 8, 60);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    /** The uploader of a multipart page: its session, which must belong to the user id it names. */
    private static JSONObject uploader(Backend b, Backend.Http h) {
        JSONObject u = b.store.user(h.field("session"), "");
        return u != null && String.valueOf(u.optInt("id")).equals(h.field("userid").trim()) ? u : null;
    }

    private static String vehicleOf(JSONObject user) {
        return Store.isVehicleAccount(user) ? user.optString("vehicle") : "";
    }

    // ---- evidence ----

    /**
     * One evidence photo or video. A single upload (no txt_wrong) is answered "上传完成"; each file of an accident or
     * road-status batch (txt_wrong "1"/"2") is answered with the batch's id, which the next file names in
     * txt_addidentid.
     */
    static void upload(Backend b, Backend.Http h, boolean video) throws Exception {
        JSONObject u = uploader(b, h);
        Backend.Part file = h.file("pic_upload");
        String time = h.field("txt_time").trim(), wrong = h.field("txt_wrong"), group = h.field("txt_addidentid").trim();
        String why = u == null ? "会话已失效" : file == null || file.data.length == 0 ? "没有文件"
                : video != file.filename.toLowerCase().endsWith(".mp4") ? "文件类型不符" : Store.time(time) < 0 ? "拍摄时间无效"
                : h.field("txt_describe").trim().isEmpty() ? "备注不能为空"
                : !group.isEmpty() && b.store.find("evidence", "SqlID", group) == null ? "没有这一批" : null;
        if (why != null) {
            h.text("text/html", "上传失败: " + why);
            return;
        }
        int id = b.store.nextId("evidence", "SqlID");
        String path = "/upload/evidence/" + id + (video ? ".mp4" : ".jpg");
        b.store.add("evidence", new JSONObject().put("SqlID", id).put("userid", u.optInt("id")).put("VehID", vehicleOf(u))
                .put("time", Store.now()).put("photo_time", Store.format(Store.time(time))).put("path", path)
                .put("describe", h.field("txt_describe").trim()).put("type", wrong.isEmpty() ? "0" : wrong)
                .put("group", group.isEmpty() ? String.valueOf(id) : group)
                .put("lat", h.field("lat")).put("lon", h.field("lon")));
        b.putFile(BASE + path, file.data);
        h.text("text/html", wrong.isEmpty() ? "上传完成" : (group.isEmpty() ? id : group) + "<br/>");
    }

    /** The asking user's evidence, as BeanUtil.pictureParse reads it (password checked). */
    static Object pictures(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        if (!u.optString("password").equals(r.str("pass_word"))) throw new Backend.Fail(401, "密码错误");
        JSONArray items = new JSONArray();
        for (JSONObject e : r.store.where("evidence", "userid", u.optInt("id")))
            items.put(new JSONObject().put("SqlID", e.optString("SqlID")).put("VehID", e.optString("VehID"))
                    .put("InsertTime", e.optString("time")).put("ServerPath", e.optString("path"))
                    .put("ThumbServerPath", e.optString("path")).put("describe", e.optString("describe"))
                    .put("Responsetime", "").put("photo_time", e.optString("photo_time")));
        return ok().put("items", items);
    }

    /** Deletes the asker's own record by item_id (password checked) within three minutes of its time. */
    static Object delete(Backend.Req r, String list, String timeKey) throws JSONException {
        JSONObject u = r.user(), rec = r.store.find(list, "SqlID", r.str("item_id"));
        if (!u.optString("password").equals(r.str("pass_word"))) throw new Backend.Fail(401, "密码错误");
        if (rec == null || rec.optInt("userid") != u.optInt("id")) throw new Backend.Fail(404, "记录不存在");
        if (System.currentTimeMillis() - Store.time(rec.optString(timeKey)) > DELETE_WINDOW)
            throw new Backend.Fail(403, "上传已经超过三分钟，无法删除");
        r.store.remove(list, rec);
        return ok().put("describle", "删除成功");
    }

    // ---- load factor ----

    /** A station's name by its id ("" for none); null when the id names no station. */
    private static String station(Store s, String id) {
        if (id.isEmpty()) return "";
        JSONObject st = s.find("stations", "Id", id);
        return st == null ? null : st.optString("Name");
    }

    /**
     * A load-factor photo: a new record (start, optional middle, end station ids, the empty volume), or with main_id
     * a mid-station photo added to that record, whose middle_id must be one of its by-way stations. Answers
     * {"result", "items": message}.
     */
    static void shipping(Backend b, Backend.Http h) throws Exception {
        JSONObject u = uploader(b, h);
        Backend.Part file = h.file("pic_upload");
        String start = h.field("start_id").trim(), end = h.field("end_id").trim(), main = h.field("main_id").trim();
        String middle = "null".equals(h.field("middle_id").trim()) ? "" : h.field("middle_id").trim();
        JSONObject rec = main.isEmpty() ? null : b.store.find("shipping", "SqlID", main);
        String why = u == null ? "会话已失效" : file == null || file.data.length == 0 ? "没有照片"
                : Store.time(h.field("txt_time")) < 0 ? "拍摄时间无效"
                : !h.field("area").trim().matches("\\d+(\\.\\d+)?") ? "空仓体积无效"
                : station(b.store, start) == null || station(b.store, end) == null || station(b.store, middle) == null
                || start.isEmpty() || end.isEmpty() ? "站点无效"
                : !main.isEmpty() && (rec == null || !rec.optJSONArray("by_way").toString().contains("\"" + middle + "\""))
                ? "记录或经停站不符" : null;
        if (why != null) {
            h.json(new JSONObject().put("result", 400).put("items", "上传失败: " + why));
            return;
        }
        if (rec != null) {
            String path = "/upload/shipping/" + main + "-" + middle + ".jpg";
            rec.getJSONObject("mid_photos").put(middle, path);
            b.putFile(BASE + path, file.data);
            h.json(new JSONObject().put("result", 200).put("items", "经停站照片上传成功"));
            return;
        }
        int id = b.store.nextId("shipping", "SqlID");
        String path = "/upload/shipping/" + id + ".jpg";
        b.store.add("shipping", new JSONObject().put("SqlID", id).put("userid", u.optInt("id")).put("VehID", vehicleOf(u))
                .put("driver", h.field("driverid")).put("report_time", Store.format(Store.time(h.field("txt_time"))))
                .put("from", start).put("to", end).put("by_way", middle.isEmpty() ? new JSONArray() : Backend.arr(middle))
                .put("capacity", h.field("area").trim()).put("address", h.field("address").trim()).put("photo", path)
                .put("mid_photos", new JSONObject()));
        b.putFile(BASE + path, file.data);
        h.json(new JSONObject().put("result", 200).put("items", "上传成功"));
    }

    /**
     * The records in timestart..timeend, newest first: of the asker's vehicles when the head's user_id is the asker,
     * else of the vehicle that user_id names (which the asker must see); only start..end when station ids are given.
     */
    static Object shippings(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        String asked = r.head.optString("user_id").trim();
        List<String> vehicles = new ArrayList<>();
        for (JSONObject v : r.store.vehiclesOf(u)) vehicles.add(v.optString("id"));
        if (!asked.equals(u.optString("id"))) {
            if (!vehicles.contains(asked)) throw new Backend.Fail(403, "无权查看该车辆");
            vehicles = Collections.singletonList(asked);
        }
        long from = Store.time(r.str("timestart")), to = Store.time(r.str("timeend"));
        if (from < 0 || to < 0) throw new Backend.Fail(400, "查询时间无效");
        String start = r.str("station_id_start"), end = r.str("station_id_end");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject s : r.store.all("shipping"))
            if (vehicles.contains(s.optString("VehID")) && Store.between(s.optString("report_time"), from, to)
                    && (start.isEmpty() || start.equals(s.optString("from"))) && (end.isEmpty() || end.equals(s.optString("to"))))
                found.add(s);
        Collections.sort(found, (a, c) -> c.optString("report_time").compareTo(a.optString("report_time")));
        JSONArray items = new JSONArray();
        for (JSONObject s : found) {
            JSONObject v = r.store.vehicle(s.optInt("VehID")), d = r.store.find("drivers", "id", s.optString("driver"));
            JSONArray way = s.optJSONArray("by_way");
            JSONObject item = new JSONObject().put("SqlID", s.optString("SqlID")).put("VehID", s.optString("VehID"))
                    .put("VehCode", v == null ? "" : v.optString("vehicle_code")).put("i_driver_id", s.optString("driver"))
                    .put("driverName", d == null ? "" : d.optString("name")).put("c_photo_path", s.optString("photo"))
                    .put("ThumbServerPath", s.optString("photo")).put("d_report_time", s.optString("report_time"))
                    .put("i_from_station", s.optString("from")).put("i_to_station", s.optString("to"))
                    .put("from_station", station(r.store, s.optString("from")))
                    .put("to_station", station(r.store, s.optString("to"))).put("n_capcity", s.optString("capacity"));
            StringBuilder names = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                String id = way == null ? "" : way.optString(i - 1, ""), name = station(r.store, id);
                item.put("i_by_way_station" + i, id).put("by_way_station" + i, name == null ? "" : name);
                if (name != null && !name.isEmpty()) names.append(names.length() == 0 ? "" : ",").append(name);
            }
            items.put(item.put("by_way_stations", names.toString()));
        }
        return ok().put("items", items);
    }
}
