// Stand-in for the app's backend: login, the main screen and its panels. The server list and version XML, the
// address lookup, the alert/help pages, and the commands login, get_user_vehicle_tree, get_vehicle_count,
// get_push_record_count, get_push_record_Ex, pushrecordreaded, modify_user_passwork, driver_login,
// update_maintenance (driver details or a maintenance confirmation), vehmaintenance, pushedqueryall, pushedsetup,
// get_vehicleinfo_all and get_vehicle_info.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.esc;
import static backend.Backend.fail;
import static backend.Backend.ok;

final class MainCmds {
    /** User fields the login reply carries for the app's User (names as in utils/C). */
    private static final String[] LOGIN_FIELDS = {"usertype", "allowUpdateVeh", "vehgroupid", "overtime_sq", "overtime_sp",
            "term_type", "groupid", "triptime_cf", "triptime_sjlc", "triptime_fsdx"};

    static void register(Backend b) {
        b.page("server_address.xml", h -> h.text("text/xml", serverList(b)));
        b.page("version.xml", h -> h.text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root" + versionAttrs(b) + "/>"));
        b.page("ipquery", h -> ipQuery(b, h));
        b.page("alertpage.aspx", h -> alertPage(b, h));
        b.page("help.aspx", h -> groupPage(b, h, true));
        b.page("welcome.aspx", h -> groupPage(b, h, false));
        b.cmd("login", false, MainCmds::login);
        b.cmd("get_user_vehicle_tree", true, MainCmds::tree);
        b.cmd("get_vehicle_count", true, MainCmds::vehicleCount);
        b.cmd("get_push_record_count", true, MainCmds::pushCount);
        b.cmd("get_push_record_Ex", true, MainCmds::pushRecords);
        b.cmd("pushrecordreaded", false, MainCmds::pushRead);
        b.cmd("modify_user_passwork", true, MainCmds::modifyPassword);
        b.cmd("driver_login", false, MainCmds::driverLogin);
        b.cmd("update_maintenance", true, MainCmds::updateMaintenance);
        b.cmd("vehmaintenance", true, MainCmds::vehMaintenance);
        b.cmd("pushedqueryall", false, MainCmds::pushSettings);
        b.cmd("pushedsetup", false, MainCmds::pushSetup);
        b.cmd("get_vehicleinfo_all", true, MainCmds::vehicleInfoAll);
        b.cmd("get_vehicle_info", true, MainCmds::vehicleInfo);
    }

    // ---- pages ----

    private static String versionAttrs(Backend b) {
        JSONObject app = b.store.db.optJSONObject("app");
        if (app == null) app = new JSONObject();
        return " version=\"" + esc(app.optString("version", "0")) + "\" version_tips=\"" + esc(app.optString("version_tips"))
                + "\" gps_account=\"" + esc(app.optString("gps_account", "no")) + "\"";
    }

    /** The platform list: every server of the data, all pointing at this machine; one group_item per group. */
    static String serverList(Backend b) {
        String base = "http://" + b.host + ":" + b.port() + "/weixin";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root").append(versionAttrs(b)).append(">\n");
        for (JSONObject s : b.store.all("servers")) {
            x.append(" <item server_name=\"").append(esc(s.optString("name"))).append("\" server_id=\"").append(esc(s.optString("id")))
                    .append("\" http_address=\"").append(base).append("/Handler.ashx\" tcp_address=\"").append(b.host)
                    .append("\" tcp_port=\"").append(b.tcpPort()).append("\">\n");
            for (JSONObject g : b.store.all("groups")) {
                String q = "?server=" + s.optString("id") + "&amp;group=" + g.optInt("id");
                x.append("  <group_item group_name=\"").append(esc(g.optString("name"))).append("\" group_id=\"").append(g.optInt("id"))
                        .append("\" welcome_url=\"").append(base).append("/page/welcome.aspx").append(q)
                        .append("\" unusual_info=\"").append(esc(g.optString("unusual_info")))
                        .append("\" use_help=\"").append(base).append("/page/help.aspx").append(q).append("\"/>\n");
            }
            x.append(" </item>\n");
        }
        return x.append("</root>\n").toString();
    }

    /** The caller's (or the asked) address and its ISP, from the data's address prefixes. */
    static void ipQuery(Backend b, Backend.Http h) throws Exception {
        String ip = h.q("ip").isEmpty() ? h.ex.getRemoteAddress().getAddress().getHostAddress() : h.q("ip");
        String isp = "";
        for (JSONObject r : b.store.all("isp")) {
            if (ip.startsWith(r.optString("prefix"))) {
                isp = r.optString("isp");
                break;
            }
        }
        h.json(new JSONObject().put("ip", ip).put("isp", isp));
    }

    /** The message page a push opens: the record of msg_id (marked read), else the push fields of the query. */
    static void alertPage(Backend b, Backend.Http h) throws Exception {
        JSONObject rec = b.store.find("push_records", "id", h.q("msg_id"));
        if (rec != null && !h.q("userid").isEmpty() && !h.q("userid").equals(rec.optString("userid"))) rec = null;
        StringBuilder s = new StringBuilder();
        if (rec != null) {
            rec.put("read", 1);
            JSONObject v = b.store.vehicle(rec.optInt("vehid"));
            s.append("<p>").append(esc(typeName(b, rec.optString("type")))).append(" | ").append(esc(rec.optString("pushtime")))
                    .append(v == null ? "" : " | " + esc(v.optString("self_code") + " " + v.optString("vehicle_code"))).append("</p>")
                    .append("<p>").append(esc(rec.optString("content"))).append("</p>");
            h.html(rec.optString("title"), s.toString());
            return;
        }
        for (String k : h.query.keySet()) {
            if (k.equals("session")) continue;
            s.append("<p>").append(esc(k)).append(": ").append(esc(h.query.get(k))).append("</p>");
        }
        h.html(h.q("msg_id").isEmpty() ? "消息" : "消息不存在", s.toString());
    }

    /** The help (or welcome) page of the group in the query. */
    static void groupPage(Backend b, Backend.Http h, boolean help) throws Exception {
        JSONObject g = b.store.find("groups", "id", h.q("group"));
        String name = g == null ? "调度平台" : g.optString("name");
        if (!help) {
            h.html("欢迎使用" + name, "<p>" + esc(Store.now()) + "</p>");
            return;
        }
        StringBuilder s = new StringBuilder();
        for (JSONObject item : b.store.all("help"))
            s.append("<h4>").append(esc(item.optString("title"))).append("</h4><p>").append(esc(item.optString("text"))).append("</p>");
        h.html(name + " 使用帮助", s.toString());
    }

    // ---- commands ----

    /** User name and password against the data; a new session; the user's fields for the app's User. */
    static Object login(Backend.Req r) throws JSONException {
        String name = r.str("user_name"), pass = r.str("pass_word");
        if (name.isEmpty() || pass.isEmpty()) throw new Backend.Fail(400, "用户名或密码不能为空");
        JSONObject u = null;
        for (JSONObject x : r.store.all("users")) if (x.optString("username").equalsIgnoreCase(name)) u = x;
        if (u == null || !pass.equals(u.optString("password"))) throw new Backend.Fail(400, "用户名或密码错误");
        u.put("last_login", Store.now()).put("phone_id", r.str("phone_id"));
        r.head("session_id", r.store.newSession(u));
        r.head("user_id", u.optInt("id"));
        JSONObject out = ok().put("user_id", u.optInt("id")).put("username", u.optString("username"))
                .put("name", u.optString("name")).put("describle", "登录成功");
        for (String k : LOGIN_FIELDS) out.put(k, u.opt(k) == null ? 0 : u.opt(k));
        JSONObject d = driverOf(r, u);
        out.put("driver_id", d == null ? "" : d.optString("id")).put("driver_name", d == null ? "" : d.optString("name"))
                .put("c_phone", d == null ? "" : d.optString("phone"));
        return out;
    }

    private static JSONObject driverOf(Backend.Req r, JSONObject user) {
        if (!Store.isVehicleAccount(user)) return null;
        JSONObject v = r.store.vehicle(user.optInt("vehicle"));
        return v == null || v.optString("driver_id").isEmpty() ? null : r.store.find("drivers", "id", v.optString("driver_id"));
    }

    /** The groups, lines and vehicles the user may see, as CarNodeUtil.treeParse reads them. */
    static Object tree(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        JSONArray items = new JSONArray();
        if (Store.isVehicleAccount(u)) {
            for (JSONObject v : r.store.vehiclesOf(u)) items.put(vehicleNode(v, 0, ""));
            return ok().put("items", items);
        }
        Set<Integer> groups = r.store.groupsOf(u);
        for (JSONObject g : r.store.all("groups")) {
            if (!groups.contains(g.optInt("id"))) continue;
            JSONObject p = groups.contains(g.optInt("parent")) ? r.store.find("groups", "id", g.optInt("parent")) : null;
            items.put(node(g.optInt("id"), g.optString("name"), "", p));
        }
        List<Integer> lines = new ArrayList<>();
        for (JSONObject l : r.store.all("lines")) {
            if (!groups.contains(l.optInt("group_id"))) continue;
            lines.add(l.optInt("id"));
            items.put(node(l.optInt("id"), l.optString("name"), "", r.store.find("groups", "id", l.optInt("group_id")))
                    .put("line_id", l.optString("id")));
        }
        for (JSONObject v : r.store.vehiclesOf(u)) {
            JSONObject line = lines.contains(v.optInt("line_id")) ? r.store.find("lines", "id", v.optInt("line_id")) : null;
            JSONObject p = line != null ? line : r.store.find("groups", "id", v.optInt("group_id"));
            items.put(p == null ? vehicleNode(v, 0, "") : vehicleNode(v, p.optInt("id"), p.optString("name")));
        }
        return ok().put("items", items);
    }

    private static JSONObject node(int id, String selfCode, String code, JSONObject parent) throws JSONException {
        return new JSONObject().put("id", id).put("self_code", selfCode).put("vehicle_code", code)
                .put("group_id", parent == null ? 0 : parent.optInt("id")).put("group_name", parent == null ? "" : parent.optString("name"))
                .put("lat_abc", 0).put("lng_abc", 0).put("speed", "0").put("angle", 0).put("gps_time", "")
                .put("oil_quantity", "0").put("line_id", "").put("station_id", "").put("telephone", "").put("sim_code", "")
                .put("terminal_code", "").put("online", 0).put("state", 0);
    }

    static JSONObject vehicleNode(JSONObject v, int parentId, String parentName) throws JSONException {
        JSONObject n = node(v.optInt("id"), v.optString("self_code"), v.optString("vehicle_code"), null)
                .put("group_id", parentId).put("group_name", parentName)
                .put("lat_abc", v.optDouble("lat", 0)).put("lng_abc", v.optDouble("lng", 0))
                .put("speed", String.valueOf((float) v.optDouble("speed", 0))).put("angle", v.optInt("angle"))
                .put("gps_time", v.optString("gps_time")).put("oil_quantity", String.valueOf((float) v.optDouble("oil", 0)))
                .put("line_id", v.optString("line_id")).put("station_id", v.optString("station_id"))
                .put("telephone", v.optString("telephone")).put("sim_code", v.optString("sim_code"))
                .put("terminal_code", v.optString("terminal_code")).put("online", v.optInt("online")).put("state", v.optInt("alarm"))
                .put("Ownername", v.optString("owner")).put("VehLen", v.optString("length"));
        JSONObject video = v.optJSONObject("video");
        if (video != null) {
            n.put("video_ip", video.optString("ip")).put("video_port", video.optString("port"))
                    .put("video_username", video.optString("username")).put("video_password", video.optString("password"))
                    .put("video_terminal", video.optString("terminal")).put("video_type", video.optString("type"));
        } else { // no video set up: user name and password "0"
            n.put("video_username", "0").put("video_password", "0");
        }
        return n;
    }

    static Object vehicleCount(Backend.Req r) throws JSONException {
        int all = 0, online = 0;
        for (JSONObject v : r.store.vehiclesOf(r.user())) {
            all++;
            online += v.optInt("online") == 0 ? 0 : 1;
        }
        return ok().put("vehAllCount", all).put("vehOnLineCount", online);
    }

    /** The user's push records within content timestart..timeend, newest first. */
    private static List<JSONObject> pushesInRange(Backend.Req r) {
        long start = Store.time(r.str("timestart")), end = Store.time(r.str("timeend"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : r.store.where("push_records", "userid", r.user().optInt("id")))
            if (Store.between(p.optString("pushtime"), start, end)) out.add(p);
        Collections.sort(out, (a, b) -> b.optString("pushtime").compareTo(a.optString("pushtime")));
        return out;
    }

    static Object pushCount(Backend.Req r) throws JSONException {
        int unread = 0;
        for (JSONObject p : pushesInRange(r)) unread += p.optInt("read") == 0 ? 1 : 0;
        return ok().put("items", Backend.arr(new JSONObject().put("count", String.valueOf(unread))));
    }

    static Object pushRecords(Backend.Req r) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject p : pushesInRange(r)) {
            JSONObject v = r.store.vehicle(p.optInt("vehid"));
            String msg = "msg_id=" + p.optInt("id") + "&type=" + p.optString("type")
                    + (p.has("other_id") ? "&other_id=" + p.optString("other_id") : "")
                    + (p.has("pic_id") ? "&pic_id=" + p.optString("pic_id") : "");
            items.put(new JSONObject().put("userid", p.optString("userid")).put("pushtime", p.optString("pushtime"))
                    .put("title", p.optString("title")).put("i_read", p.optInt("read") == 0 ? "0" : "1")
                    .put("type", p.optString("type")).put("message", msg).put("vehcode", v == null ? "" : v.optString("self_code")));
        }
        return ok().put("items", items);
    }

    static Object pushRead(Backend.Req r) throws JSONException {
        int n = 0;
        for (JSONObject p : r.store.where("push_records", "userid", r.user().optInt("id"))) {
            n += p.optInt("read") == 0 ? 1 : 0;
            p.put("read", 1);
        }
        return ok().put("count", n);
    }

    /** The asking user's own password: the old one must match, the new one has at least 6 characters. */
    static Object modifyPassword(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        String target = r.str("user_id"), old = r.str("old_pass_word"), neu = r.str("new_pass_word");
        if (!target.isEmpty() && !target.equals(u.optString("id"))) throw new Backend.Fail(403, "只能修改本人密码");
        if (!old.equals(u.optString("password"))) throw new Backend.Fail(400, "原密码错误");
        if (neu.length() < 6) throw new Backend.Fail(400, "新密码不能少于6位");
        u.put("password", neu);
        return ok().put("describle", "修改成功");
    }

    /** A driver (by code or name, and password) takes the vehicle veh_id; the driver id goes back in the head. */
    static Object driverLogin(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        int vehid = r.num("veh_id", u.optInt("vehicle"));
        JSONObject v = r.store.vehicle(vehid);
        if (v == null || !r.store.canSee(u, vehid)) throw new Backend.Fail(400, "车辆不存在");
        String name = r.str("driver_name");
        JSONObject d = null;
        for (JSONObject x : r.store.all("drivers"))
            if (!name.isEmpty() && (x.optString("code").equalsIgnoreCase(name) || x.optString("name").equals(name))) d = x;
        if (d == null || !r.str("pass_word").equals(d.optString("password"))) throw new Backend.Fail(400, "司机账号或密码错误");
        for (JSONObject x : r.store.where("vehicles", "driver_id", d.optString("id"))) x.put("driver_id", "");
        v.put("driver_id", d.optString("id"));
        r.head("driver_id", d.optString("id"));
        return ok().put("driver_id", d.optString("id")).put("driver_name", d.optString("name")).put("c_phone", d.optString("phone"));
    }

    /** Two forms under one cmd: a maintenance confirmation (maintenance_id) or the driver's details (telephone). */
    static Object updateMaintenance(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        if (!r.str("maintenance_id").isEmpty()) {
            int vehid = r.num("veh_id", u.optInt("vehicle"));
            JSONObject m = r.store.find("maintenance", "id", r.str("maintenance_id"));
            if (m == null || m.optInt("vehid") != vehid || !r.store.canSee(u, vehid)) throw new Backend.Fail(400, "保养记录不存在");
            m.put("driverconfirm", "1").put("confirm_driver", r.str("driver_id")).put("confirm_time", Store.now());
            return ok().put("describle", "确认成功");
        }
        JSONObject d = r.store.find("drivers", "id", r.str("driverid"));
        if (d == null) throw new Backend.Fail(400, "司机不存在");
        if (Store.isVehicleAccount(u) && !d.optString("id").equals(r.store.vehicle(u.optInt("vehicle")).optString("driver_id")))
            throw new Backend.Fail(403, "该司机未登录本车");
        String phone = r.str("telephone");
        if (!phone.matches("\\d{11}")) throw new Backend.Fail(400, "手机号码须为11位数字");
        d.put("phone", phone);
        if (!r.str("drivername").isEmpty()) d.put("name", r.str("drivername"));
        if (!r.str("pass_word").isEmpty()) d.put("password", r.str("pass_word"));
        return ok().put("describle", "修改成功");
    }

    /**
     * The maintenance records of the vehicle veh_id names (a vehicle account's id or a vehicle id), oldest first (the
     * app shows the last); odometerpass "1" once the record is done.
     */
    static Object vehMaintenance(Backend.Req r) throws JSONException {
        JSONObject owner = r.store.find("users", "id", r.str("veh_id"));
        int vehid = owner != null && Store.isVehicleAccount(owner) ? owner.optInt("vehicle") : r.num("veh_id", -1);
        if (r.store.vehicle(vehid) == null || !r.store.canSee(r.user(), vehid)) throw new Backend.Fail(400, "查无此车");
        List<JSONObject> list = r.store.where("maintenance", "vehid", vehid);
        Collections.sort(list, (a, b) -> a.optString("Time").compareTo(b.optString("Time")));
        JSONArray items = new JSONArray();
        for (JSONObject m : list)
            items.put(new JSONObject().put("id", m.optString("id")).put("odometer", m.optString("odometer"))
                    .put("Time", m.optString("Time")).put("odometerpass", "已完成".equals(m.optString("checkStateText")) ? "1" : "0")
                    .put("driverconfirm", m.optString("driverconfirm")).put("shpass", m.optString("shpass"))
                    .put("miletype", m.optString("miletype")));
        return ok().put("items", items);
    }

    /** The user's push switches; a user without push settings gets the platform's bare "处理错误！". */
    static Object pushSettings(Backend.Req r) throws JSONException {
        JSONObject push = r.user().optJSONObject("push");
        if (push == null) return "处理错误！";
        JSONArray items = new JSONArray();
        for (JSONObject t : r.store.all("push_types"))
            if (push.has(t.optString("id")))
                items.put(new JSONObject().put("id", t.optString("id")).put("name", t.optString("name")).put("flag", push.optString(t.optString("id"))));
        return ok().put("items", items);
    }

    static Object pushSetup(Backend.Req r) throws JSONException {
        JSONObject push = r.user().optJSONObject("push");
        String id = r.str("id"), flag = r.str("flag");
        if (push == null || !push.has(id) || !(flag.equals("0") || flag.equals("1"))) throw new Backend.Fail(400, "推送设置失败");
        push.put(id, flag);
        return ok();
    }

    private static JSONObject visibleVehicle(Backend.Req r) {
        int vehid = r.num("vehid", -1);
        JSONObject v = r.store.vehicle(vehid);
        if (v == null || !r.store.canSee(r.user(), vehid)) throw new Backend.Fail(400, "查无此车");
        return v;
    }

    static Object vehicleInfoAll(Backend.Req r) throws JSONException {
        JSONObject v = visibleVehicle(r);
        JSONObject d = v.optString("driver_id").isEmpty() ? null : r.store.find("drivers", "id", v.optString("driver_id"));
        return ok().put("items", Backend.arr(new JSONObject().put("vehid", v.optInt("id")).put("vehcode", v.optString("self_code"))
                .put("vehLen", v.optString("length")).put("Ownername", v.optString("owner"))
                .put("driverNameTel", d == null ? v.optString("telephone") : d.optString("name") + " " + d.optString("phone"))));
    }

    static Object vehicleInfo(Backend.Req r) throws JSONException {
        JSONObject v = visibleVehicle(r);
        return ok().put("vehid", v.optString("id")).put("vehcode", v.optString("self_code")).put("vehnumber", v.optString("vehicle_code"))
                .put("simcode", v.optString("sim_code")).put("termno", v.optString("terminal_code")).put("termtype", v.optInt("term_type"))
                .put("makeno", v.optString("make_no")).put("vedioid", v.optString("video_id")).put("vehgroupid", v.optString("group_id"));
    }

    private static String typeName(Backend b, String type) {
        JSONObject t = b.store.find("push_types", "id", type);
        return t == null ? "一般" : t.optString("name");
    }
}
