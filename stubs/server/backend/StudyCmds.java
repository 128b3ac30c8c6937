// Stand-in for the app's backend: appeals and complaints, study and tests, business confirmation, certificate
// photos. Commands get_vehtriptimesexercise_record, get_punishcomplain_record (appeal records), programlistselect,
// getverifyinfo, programrecodechange,
// testresultlist, startarriveconfirm and idphotolistselect; pages complain.html (appeals to handle, complaints),
// Appeal.aspx (one punishment's appeal form), StudyDoc.aspx (a study document), WebTestList.aspx (the exam),
// ProgramCheckUpload.aspx (the study check-in photo) and UploadOverTimePict.aspx (the arrival photo).
// Certificate records ("certificates": vehid, id = type, path[, thumb]) are served from path; the data's own get a
// small picture made at start.
package backend;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.esc;
import static backend.Backend.ok;

final class StudyCmds {
    /** Where the app's http_address puts the pages and files (MainCmds.serverList). */
    private static final String BASE = "/weixin";

    static void register(Backend b) throws IOException {
        for (JSONObject c : b.store.all("certificates")) b.putFile(BASE + c.optString("path"), EvidenceCmds.made(c.optString("path")));
        b.cmd("get_vehtriptimesexercise_record", true, r -> punishments(b, r));
        b.cmd("get_punishcomplain_record", true, StudyCmds::appeals);
        b.page("complain.html", h -> complainPage(b, h));
        b.page("Appeal.aspx", h -> appealPage(b, h));
        b.cmd("programlistselect", true, r -> studyList(b, r));
        b.page("StudyDoc.aspx", h -> studyDoc(b, h));
        b.cmd("getverifyinfo", true, r -> ok().put("items", Backend.arr(r.store.db.optJSONObject("study_verify"))));
        b.page("ProgramCheckUpload.aspx", h -> checkPhoto(b, h));
        b.cmd("programrecodechange", false, StudyCmds::studyProgress);
        b.page("WebTestList.aspx", h -> testPage(b, h));
        b.cmd("testresultlist", false, StudyCmds::testResults);
        b.cmd("startarriveconfirm", true, StudyCmds::confirm);
        b.page("UploadOverTimePict.aspx", h -> arrivalPhoto(b, h));
        b.cmd("idphotolistselect", true, r -> certificates(b, r));
    }

    private static String base(Backend b) {
        return "http://" + b.host + ":" + b.port() + BASE;
    }

    /** The fields of a form POST (application/x-www-form-urlencoded). */
    private static Map<String, String> form(Backend.Http h) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String kv : new String(h.body, StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return out;
    }

    /** The uploader of a multipart page: its session, which must belong to the user id it names. */
    private static JSONObject uploader(Backend b, Backend.Http h) {
        JSONObject u = b.store.user(h.field("session"), "");
        return u != null && String.valueOf(u.optInt("id")).equals(h.field("userid").trim()) ? u : null;
    }

    /** An upload page's answer: JSON followed by markup, as the app cuts the text before the first '<'. */
    private static void uploadReply(Backend.Http h, int result, String items) throws Exception {
        h.text("text/html", new JSONObject().put("result", result).put("items", items) + "<br/>");
    }

    private static String page(String title, String inner, String alert) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3>" + inner + (alert == null ? "" : "<script>alert('" + esc(alert).replace("'", "\\'")
                + "');</script>") + "</body></html>";
    }

    // ---- punishments, appeals and complaints ----

    /** The user's vehicles' punishments whose trip started within timestart..timeend, oldest first. */
    static Object punishments(Backend b, Backend.Req r) throws JSONException {
        long start = Store.time(r.str("timestart")), end = Store.time(r.str("timeend"));
        if (start < 0 || end < 0 || end < start) throw new Backend.Fail(400, "查询时间有误");
        JSONObject u = r.user();
        JSONArray items = new JSONArray();
        for (JSONObject p : r.store.all("punishments")) {
            if (!r.store.canSee(u, p.optInt("vehid")) || !Store.between(p.optString("startime"), start, end)) continue;
            JSONObject v = r.store.vehicle(p.optInt("vehid"));
            JSONObject g = r.store.find("groups", "id", v.optInt("group_id"));
            JSONObject item = new JSONObject(p.toString()).put("vehcode", v.optString("self_code"))
                    .put("vehGroup", g == null ? "" : g.optString("name"))
                    .put("shengsuUrl", base(b) + "/page/Appeal.aspx?id=" + p.optInt("id") + "&session=" + r.head.optString("session_id"));
            item.remove("id");
            item.remove("vehid");
            items.put(item);
        }
        if (items.length() == 0) throw new Backend.Fail(404, "此时间段内无处罚记录");
        return ok().put("items", items);
    }

    /** The appeals against punishments of the user's vehicles whose trip started within timestart..timeend. */
    static Object appeals(Backend.Req r) throws JSONException {
        long start = Store.time(r.str("timestart")), end = Store.time(r.str("timeend"));
        if (start < 0 || end < 0 || end < start) throw new Backend.Fail(400, "查询时间有误");
        JSONArray items = new JSONArray();
        for (JSONObject p : r.store.all("punishments"))
            if ("1".equals(p.optString("shengsuState")) && r.store.canSee(r.user(), p.optInt("vehid"))
                    && Store.between(p.optString("startime"), start, end))
                items.put(new JSONObject().put("Reason", p.optString("Reason")).put("State", p.optString("State"))
                        .put("Feedback", p.optString("Feedback")));
        if (items.length() == 0) throw new Backend.Fail(404, "此时间段内无申诉记录");
        return ok().put("items", items);
    }

    /**
     * One punishment's appeal: the record, and while it can still be appealed, a form; a POST with a reason appeals,
     * and the page itself says what came of it.
     */
    static void appealPage(Backend b, Backend.Http h) throws Exception {
        JSONObject u = b.store.user(h.q("session"), "");
        JSONObject p = b.store.find("punishments", "id", h.q("id"));
        if (u == null || p == null || !b.store.canSee(u, p.optInt("vehid"))) {
            h.text("text/html", page("处罚记录", "<p>记录不存在或会话已失效</p>", null));
            return;
        }
        String message = null;
        boolean open = "0".equals(p.optString("shengsuState"))
                && Store.time(p.optString("ComplaintEndDate")) >= System.currentTimeMillis();
        if ("POST".equals(h.ex.getRequestMethod())) {
            String reason = form(h).getOrDefault("reason", "").trim();
            if (!open) message = "已过申诉期限或已申诉";
            else if (reason.isEmpty()) message = "申诉原因不能为空";
            else {
                p.put("shengsuState", "1").put("State", "未处理").put("Reason", reason).put("appeal_time", Store.now());
                open = false;
                message = "申诉已提交";
            }
        }
        String s = (message == null ? "" : "<p><b>" + esc(message) + "</b></p>")
                + "<p>" + esc(p.optString("fromsname") + " → " + p.optString("tosname") + " " + p.optString("startime"))
                + "</p><p>" + esc(p.optString("PunishMemo") + " 罚款" + p.optString("ActualPunishMoney") + "元")
                + "</p><p>申诉状态: " + esc(p.optString("State")) + " " + esc(p.optString("Reason")) + "</p>";
        if (open) s += "<form method=\"post\"><textarea name=\"reason\"></textarea><button>提交申诉</button></form>";
        h.text("text/html", page("处罚申诉", s, null));
    }

    /**
     * The complaint page, by the user of its query: a manager sees the appeals of its vehicles and decides the open
     * ones (POST id, decision 成功/驳回, feedback); a vehicle account sees its appeals and its complaints, and files a
     * complaint (POST text).
     */
    static void complainPage(Backend b, Backend.Http h) throws Exception {
        JSONObject u = b.store.user(h.q("session_id"), h.q("user_id"));
        if (u == null || !String.valueOf(u.optInt("id")).equals(h.q("user_id"))) {
            h.text("text/html", page("投诉与申诉", "<p>会话已失效,请重新登录</p>", null));
            return;
        }
        boolean vehicle = Store.isVehicleAccount(u);
        String alert = null;
        if ("POST".equals(h.ex.getRequestMethod())) {
            Map<String, String> f = form(h);
            if (vehicle) {
                String text = f.getOrDefault("text", "").trim();
                if (text.isEmpty()) alert = "投诉内容不能为空";
                else {
                    b.store.add("complaints", new JSONObject().put("id", b.store.nextId("complaints", "id"))
                            .put("userid", u.optInt("id")).put("text", text).put("time", Store.now()).put("reply", ""));
                    alert = "投诉已提交";
                }
            } else {
                JSONObject p = b.store.find("punishments", "id", f.getOrDefault("id", ""));
                String decision = f.getOrDefault("decision", "");
                if (p == null || !b.store.canSee(u, p.optInt("vehid")) || !"未处理".equals(p.optString("State"))) alert = "该申诉无需处理";
                else if (!decision.equals("成功") && !decision.equals("驳回")) alert = "请选择处理结果";
                else {
                    p.put("State", "申诉" + decision).put("Feedback", f.getOrDefault("feedback", "").trim())
                            .put("PunishState", decision.equals("成功") ? "已撤销" : p.optString("PunishState"));
                    alert = "处理完成";
                }
            }
        }
        StringBuilder s = new StringBuilder("<h4>申诉</h4>");
        for (JSONObject p : b.store.all("punishments")) {
            if (!"1".equals(p.optString("shengsuState")) || !b.store.canSee(u, p.optInt("vehid"))) continue;
            s.append("<p>").append(esc(b.store.vehicle(p.optInt("vehid")).optString("self_code") + " " + p.optString("startime")
                    + " " + p.optString("Reason") + " | " + p.optString("State") + " " + p.optString("Feedback"))).append("</p>");
            if (!vehicle && "未处理".equals(p.optString("State")))
                s.append("<form method=\"post\"><input type=\"hidden\" name=\"id\" value=\"").append(p.optInt("id"))
                        .append("\"><input name=\"feedback\"><button name=\"decision\" value=\"成功\">通过</button>")
                        .append("<button name=\"decision\" value=\"驳回\">驳回</button></form>");
        }
        if (vehicle) {
            s.append("<h4>投诉与反馈</h4>");
            for (JSONObject c : b.store.where("complaints", "userid", u.optInt("id")))
                s.append("<p>").append(esc(c.optString("time") + " " + c.optString("text") + " | 回复: " + c.optString("reply"))).append("</p>");
            s.append("<form method=\"post\"><textarea name=\"text\"></textarea><button>提交投诉</button></form>");
        }
        h.text("text/html", page(vehicle ? "投诉与反馈" : "申诉处理", s.toString(), alert));
    }

    // ---- study ----

    private static JSONObject record(Store store, JSONObject u, String iid) {
        for (JSONObject x : store.where("study_records", "userid", u.optInt("id")))
            if (x.optString("i_id").equals(iid)) return x;
        return null;
    }

    /** The study items with the user's progress, grouped by plan; videos from the server of the head's ISP. */
    static Object studyList(Backend b, Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        String isp = r.head.optString("ISP", "0");
        String dir = isp.equals("2") ? "unicom" : isp.equals("1") ? "mobile" : "telecom";
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (JSONObject s : r.store.all("study")) {
            JSONObject rec = record(r.store, u, s.optString("i_id"));
            String path = "0".equals(s.optString("kind")) ? base(b) + "/study/" + dir + "/" + s.optString("file")
                    : base(b) + "/page/StudyDoc.aspx?id=" + s.optString("i_id");
            if (!groups.containsKey(s.optString("group_id"))) groups.put(s.optString("group_id"), new JSONArray());
            groups.get(s.optString("group_id")).put(new JSONObject().put("i_id", s.optString("i_id")).put("c_name", s.optString("c_name"))
                    .put("c_file_path", path).put("c_group", s.optString("c_group"))
                    .put("i_play_time", String.valueOf(rec == null ? 0 : rec.optInt("play_time")))
                    .put("i_play_kind", rec == null ? "0" : rec.optString("play_kind")).put("d_end_time", s.optString("d_end_time"))
                    .put("i_seq", s.optString("i_seq")).put("i_kind", s.optString("kind")));
        }
        if (groups.isEmpty()) throw new Backend.Fail(404, "暂无学习资源");
        JSONArray items = new JSONArray();
        for (Map.Entry<String, JSONArray> e : groups.entrySet()) items.put(new JSONObject().put("group_id", e.getKey()).put("item", e.getValue()));
        return ok().put("items", items);
    }

    static void studyDoc(Backend b, Backend.Http h) throws Exception {
        JSONObject s = b.store.find("study", "i_id", h.q("id"));
        if (s == null || !"1".equals(s.optString("kind"))) h.send(404, "text/plain; charset=utf-8", "文档不存在".getBytes(StandardCharsets.UTF_8));
        else h.text("text/html", page(s.optString("c_name"), "<p>" + esc(s.optString("text")) + "</p>", null));
    }

    /** The check-in photo during a video: the uploader's own session and a picture; each check-in is kept. */
    static void checkPhoto(Backend b, Backend.Http h) throws Exception {
        JSONObject u = uploader(b, h);
        Backend.Part pic = h.file("pic_upload");
        if (u == null) uploadReply(h, 401, "会话已失效,请重新登录");
        else if (pic == null || pic.data.length == 0) uploadReply(h, 400, "验证失败,未收到照片");
        else {
            String path = "/upload/study/" + u.optInt("id") + "_" + h.field("txt_time").replaceAll("\\D", "") + ".jpg";
            b.putFile(BASE + path, pic.data);
            b.store.add("study_checks", new JSONObject().put("userid", u.optInt("id")).put("time", Store.now()).put("path", path));
            uploadReply(h, 200, "验证通过");
        }
    }

    /** A progress report: the time played becomes the user's progress; a finished item stays finished. */
    static Object studyProgress(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        JSONObject s = r.store.find("study", "i_id", r.str("id"));
        int time = r.num("play_time", -1);
        if (s == null) throw new Backend.Fail(400, "学习资料不存在");
        if (time < 0) throw new Backend.Fail(400, "学习进度有误");
        JSONObject rec = record(r.store, u, s.optString("i_id"));
        if (rec == null) r.store.add("study_records", rec = new JSONObject().put("userid", u.optInt("id")).put("i_id", s.optString("i_id")).put("play_kind", "0"));
        rec.put("play_time", Math.min(time, s.optInt("seconds", time))).put("time", Store.now())
                .put("play_kind", "1".equals(r.str("play_kind")) || "1".equals(rec.optString("play_kind")) ? "1" : "0");
        return ok().put("describle", "保存成功");
    }

    // ---- tests ----

    private static String nameOf(Store store, JSONObject u) {
        JSONObject v = Store.isVehicleAccount(u) ? store.vehicle(u.optInt("vehicle")) : null;
        JSONObject d = v == null || v.optString("driver_id").isEmpty() ? null : store.find("drivers", "id", v.optString("driver_id"));
        return d == null ? u.optString("name") : d.optString("name");
    }

    /** The exam of driverid (a user id): the tests as forms; a POST of test_id and answers q0.. is marked and kept. */
    static void testPage(Backend b, Backend.Http h) throws Exception {
        JSONObject u = b.store.find("users", "id", h.q("driverid"));
        if (u == null) {
            h.text("text/html", page("在线考试", "<p>用户不存在</p>", null));
            return;
        }
        String alert = null;
        if ("POST".equals(h.ex.getRequestMethod())) {
            Map<String, String> f = form(h);
            JSONObject t = b.store.find("tests", "id", f.getOrDefault("test_id", ""));
            if (t == null) alert = "试卷不存在";
            else {
                JSONArray qs = t.optJSONArray("questions");
                int right = 0;
                for (int i = 0; i < qs.length(); i++)
                    if (String.valueOf(qs.getJSONObject(i).optInt("answer")).equals(f.get("q" + i))) right++;
                String score = String.valueOf(qs.length() == 0 ? 0 : right * 100 / qs.length());
                b.store.add("test_results", new JSONObject().put("i_id", b.store.nextId("test_results", "i_id")).put("userid", u.optInt("id"))
                        .put("test_id", t.optInt("id")).put("test_name", t.optString("name")).put("drivername", nameOf(b.store, u))
                        .put("d_create_time", Store.now()).put("score", score));
                alert = "交卷成功,得分: " + score;
            }
        }
        StringBuilder s = new StringBuilder();
        for (JSONObject t : b.store.all("tests")) {
            s.append("<form method=\"post\"><h4>").append(esc(t.optString("name"))).append("</h4><input type=\"hidden\" name=\"test_id\" value=\"")
                    .append(t.optInt("id")).append("\">");
            JSONArray qs = t.optJSONArray("questions");
            for (int i = 0; i < qs.length(); i++) {
                JSONObject q = qs.getJSONObject(i);
                s.append("<p>").append(i + 1).append(". ").append(esc(q.optString("q"))).append("</p>");
                for (int j = 0; j < q.optJSONArray("options").length(); j++)
                    s.append("<label><input type=\"radio\" name=\"q").append(i).append("\" value=\"").append(j).append("\">")
                            .append(esc(q.optJSONArray("options").optString(j))).append("</label>");
            }
            s.append("<button>交卷</button></form>");
        }
        h.text("text/html", page("在线考试", s.toString(), alert));
    }

    /** The user's marked tests created within firstTime..lastTime, newest first (plain reply). */
    static Object testResults(Backend.Req r) throws JSONException {
        long first = Store.time(r.str("firstTime")), last = Store.time(r.str("lastTime"));
        if (first < 0 || last < 0) throw new Backend.Fail(400, "查询时间有误");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : r.store.where("test_results", "userid", r.user().optInt("id")))
            if (Store.between(t.optString("d_create_time"), first, last)) list.add(t);
        Collections.sort(list, (x, y) -> y.optString("d_create_time").compareTo(x.optString("d_create_time")));
        JSONArray items = new JSONArray();
        for (JSONObject t : list)
            items.put(new JSONObject().put("i_id", t.optString("i_id")).put("test_name", t.optString("test_name"))
                    .put("d_create_time", t.optString("d_create_time")).put("score", t.optString("score")).put("drivername", t.optString("drivername")));
        return ok().put("items", items);
    }

    // ---- business confirmation ----

    private static final String[] TYPES = {"发车", "到站", "卸车", "签到"};

    /**
     * Depart, arrive, unload or sign in of the account's vehicle at a WGS-84 position. A logistics vehicle departs
     * only with an approved overtime application for today.
     */
    static Object confirm(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        JSONObject v = Store.isVehicleAccount(u) ? r.store.vehicle(u.optInt("vehicle")) : null;
        if (v == null) throw new Backend.Fail(403, "仅车辆账号可进行业务确认");
        int type = r.num("type", -1);
        double lat, lon;
        try {
            lat = Double.parseDouble(r.str("lat"));
            lon = Double.parseDouble(r.str("lon"));
        } catch (NumberFormatException e) {
            throw new Backend.Fail(400, "定位信息有误");
        }
        if (type < 0 || type > 3) throw new Backend.Fail(400, "业务类型有误");
        if (lat <= 0 || lat > 90 || lon <= 0 || lon > 180) throw new Backend.Fail(400, "定位信息有误");
        if (type == 0 && v.optInt("group_id") == 117441648) {
            boolean approved = false;
            String today = Store.now().substring(0, 10);
            for (JSONObject o : r.store.where("overtime", "vehid", v.optInt("id")))
                approved |= o.optString("startT_dispatch").startsWith(today) && "1".equals(o.optString("checkstate"));
            if (!approved) throw new Backend.Fail(400, "今日未申请加班或加班未审批,无法发车");
        }
        r.store.add("confirmations", new JSONObject().put("vehid", v.optInt("id")).put("type", String.valueOf(type))
                .put("lat", lat).put("lon", lon).put("MobileCode", r.str("MobileCode")).put("time", Store.now()));
        return ok().put("describle", TYPES[type] + "成功");
    }

    /** The stamped arrival photo of a vehicle account: kept with its confirmation time. */
    static void arrivalPhoto(Backend b, Backend.Http h) throws Exception {
        JSONObject u = uploader(b, h);
        Backend.Part pic = h.file("pic_upload");
        if (u == null) uploadReply(h, 401, "会话已失效,请重新登录");
        else if (pic == null || pic.data.length == 0) uploadReply(h, 400, "未收到照片");
        else if (Store.time(h.field("dt_confirm")) < 0) uploadReply(h, 400, "确认时间有误");
        else {
            String path = "/upload/arrival/" + h.field("vehid").trim() + "_" + h.field("dt_confirm").replaceAll("\\D", "") + ".jpg";
            b.putFile(BASE + path, pic.data);
            b.store.add("arrival_photos", new JSONObject().put("userid", u.optInt("id")).put("vehid", h.field("vehid").trim())
                    .put("dt_confirm", h.field("dt_confirm")).put("path", path));
            uploadReply(h, 200, "到站照片上传成功");
        }
    }

    // ---- certificate photos ----

    /** The certificate photos of the vehicle named by the head's user_id, which the asking user must see. */
    static Object certificates(Backend b, Backend.Req r) throws JSONException {
        int vehid;
        try {
            vehid = Integer.parseInt(r.head.optString("user_id").trim());
        } catch (NumberFormatException e) {
            throw new Backend.Fail(400, "请选择车辆");
        }
        if (r.store.vehicle(vehid) == null || !r.store.canSee(r.user(), vehid)) throw new Backend.Fail(400, "查无此车");
        JSONArray items = new JSONArray();
        for (JSONObject c : r.store.where("certificates", "vehid", vehid))
            items.put(new JSONObject().put("id", c.optString("id")).put("ServerPath", base(b) + c.optString("path"))
                    .put("ThumbServerPath", base(b) + c.optString("thumb", c.optString("path"))));
        if (items.length() == 0) throw new Backend.Fail(404, "该车辆未上传证件照");
        return ok().put("items", items);
    }
}
