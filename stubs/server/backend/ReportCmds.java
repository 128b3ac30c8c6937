// Stand-in for the app's backend: reports, trips, maintenance records and overtime applications. The commands
// get_dispatch_record, modify_perveh_dispatch, modify_lotveh_dispatch, change_dispatch (trip management),
// get_veh_triptime_plexercise (trip statistics), get_veh_maintenance, get_alarm (alarm records), get_veh_mileage
// (daily mileage from the GPS history), get_carrier_data, selectvehicleinfobytermno,
// update_vehicle_info (vehid "0" adds a vehicle, any other changes it), overtimesingleselect and overtimecheck; the
// pages OverTimeUploadImageEx.aspx (one photo of an application per request), the report home index.html (an H5
// shell that reads its parameters from the #fragment and calls the app's J2JInterface) with its overtime.json, and
// VehicleRepair.aspx (maintenance reminders). Photos are kept with putFile under BASE; the data's own get a picture.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.esc;
import static backend.Backend.ok;

final class ReportCmds {
    /** Where the app's http_address puts the pages and files (MainCmds.serverList). */
    private static final String BASE = "/weixin";
    private static final String[] OVERTIME_FIELDS = {"i_id", "startT_dispatch", "firststation", "laststation",
            "middlestation", "vehcode", "vehname", "checkstate", "n_vehicle_size", "c_vehicle_type", "c_carrier",
            "c_reason", "c_remark", "n_weight", "checkremark", "check_name"};
    /** The pages of the report home by listInfo (1 bus manager, 2 bus, 3 logistics manager, 4 logistics). */
    private static final String REPORT_HOME = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
            + "content=\"width=device-width\"><title>报表中心</title></head><body><h3>报表中心</h3><div id=\"m\"></div>"
            + "<div id=\"o\"></div><script>\n"
            + "var p={};location.hash.replace(/^#\\/?\\?/,'').split('&').forEach(function(kv){var i=kv.indexOf('=');"
            + "if(i>0)p[kv.substring(0,i)]=decodeURIComponent(kv.substring(i+1));});\n"
            + "var pages={1:[['班次管理','showManagement'],['维保记录','MaintainView']],2:[['班次管理','showManagement'],"
            + "['保养提醒','MaintView']],3:[['班次统计','showStatistics'],['维保记录','MaintainView']],4:[['班次统计',"
            + "'showStatistics'],['维保记录','MaintainView'],['保养提醒','MaintView']]}[p.listInfo]||[];\n"
            + "pages.forEach(function(t){var b=document.createElement('button');b.textContent=t[0];b.onclick=function(){"
            + "J2JInterface.mobileApiCallState(t[1]);};document.getElementById('m').appendChild(b);});\n"
            + "if(p.listInfo>2)fetch('overtime.json?user_id='+p.user_id+'&session_id='+p.session_id).then(function(r){"
            + "return r.json();}).then(function(l){l.forEach(function(r){var d=document.createElement('p');d.textContent="
            + "r.startT_dispatch+' '+r.vehcode+' '+r.firststation+'-'+r.laststation+' '+['待审批','通过','否决'][r.checkstate];"
            + "if(r.checkstate=='2'){var b=document.createElement('button');b.textContent='重新申请';b.onclick=function(){"
            + "J2JInterface.javaFunction('0',JSON.stringify(r));};d.appendChild(b);}"
            + "document.getElementById('o').appendChild(d);});});\n"
            + "</script></body></html>";

    static void register(Backend b) throws JSONException, IOException {
        for (JSONObject o : b.store.all("overtime"))
            for (String path : o.optString("filepath").split(",")) if (!path.isEmpty()) b.putFile(BASE + path, picture(path));
        b.cmd("get_dispatch_record", true, ReportCmds::dispatchRecords);
        b.cmd("modify_perveh_dispatch", true, r -> modifyDispatch(r, true));
        b.cmd("modify_lotveh_dispatch", true, r -> modifyDispatch(r, false));
        b.cmd("change_dispatch", true, ReportCmds::changeDispatch);
        b.cmd("get_veh_triptime_plexercise", true, ReportCmds::tripTimes);
        b.cmd("get_veh_maintenance", true, ReportCmds::maintenance);
        b.cmd("get_alarm", true, ReportCmds::alarms);
        b.cmd("get_veh_mileage", true, ReportCmds::mileage);
        b.cmd("get_carrier_data", false, r -> ok().put("items", r.store.list("carriers")));
        b.cmd("selectvehicleinfobytermno", true, ReportCmds::vehicleByTerminal);
        b.cmd("update_vehicle_info", true, ReportCmds::updateVehicle);
        b.cmd("overtimesingleselect", false, ReportCmds::overtimeRecord);
        b.cmd("overtimecheck", false, ReportCmds::overtimeCheck);
        b.page("OverTimeUploadImageEx.aspx", h -> h.text("text/html", overtimeUpload(b, h)));
        b.page("index.html", h -> h.text("text/html", REPORT_HOME));
        b.page("overtime.json", h -> overtimeList(b, h));
        b.page("VehicleRepair.aspx", h -> repairPage(b, h));
    }

    private static byte[] picture(String path) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(path.hashCode() | 0x404040));
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    // ---- trips ----

    /**
     * The visible vehicles a comma list names: vehicle ids, or with userIds the users whose vehicles are meant (a
     * vehicle account's id stands for its vehicle in either case).
     */
    private static Set<Integer> vehicles(Backend.Req r, String ids, boolean userIds) {
        JSONObject asker = r.user();
        Set<Integer> out = new LinkedHashSet<>();
        for (String id : ids.split(",")) {
            JSONObject u = id.trim().isEmpty() ? null : r.store.find("users", "id", id.trim());
            if (u != null && (userIds || Store.isVehicleAccount(u))) {
                for (JSONObject v : r.store.vehiclesOf(u)) out.add(v.optInt("id"));
            } else if (!userIds && id.trim().matches("\\d+")) {
                out.add(Integer.parseInt(id.trim()));
            }
        }
        out.removeIf(id -> !r.store.canSee(asker, id));
        return out;
    }

    /** The time of a date text, refusing what is none. */
    private static long time(String s) {
        long t = Store.time(s);
        if (t < 0) throw new Backend.Fail(400, "时间格式错误: " + s);
        return t;
    }

    private static String stationName(Backend.Req r, Object id) {
        JSONObject s = r.store.find("stations", "Id", id);
        return s == null ? "" : s.optString("Name");
    }

    private static JSONObject none() throws JSONException {
        return Backend.fail(400, "查无数据");
    }

    /** The planned trips of the vehicles whose planned day lies in the days of begindate..enddate. */
    static Object dispatchRecords(Backend.Req r) throws JSONException {
        Set<Integer> vehs = vehicles(r, r.str("vehicleIdList"), false);
        long from = time(r.str("begindate").split(" ")[0]), to = time(r.str("enddate").split(" ")[0]) + 86399999L;
        JSONArray items = new JSONArray();
        for (JSONObject t : r.store.all("trips")) {
            if (!vehs.contains(t.optInt("vehid")) || !Store.between(t.optString("plan_start"), from, to)) continue;
            JSONObject v = r.store.vehicle(t.optInt("vehid"));
            JSONObject line = r.store.find("lines", "id", t.optString("line_id"));
            JSONObject d = r.store.find("drivers", "id", t.optString("driver_id"));
            items.put(new JSONObject().put("Code", items.length() + 1).put("AId", t.optInt("id"))
                    .put("LineId", t.optInt("line_id")).put("Linename", line == null ? "" : line.optString("name"))
                    .put("VehicleId", v.optInt("id")).put("VehicleCode", v.optString("vehicle_code"))
                    .put("DriverId", d == null ? 0 : d.optInt("id")).put("DriverName", d == null ? "" : d.optString("name"))
                    .put("DSid", t.optInt("from")).put("DName", stationName(r, t.opt("from")))
                    .put("Eid", t.optInt("to")).put("EName", stationName(r, t.opt("to")))
                    .put("ATimeSD", t.optString("plan_start")).put("ATimeAD", t.optString("plan_end"))
                    .put("ATimeST", t.optString("start")).put("ATimeAT", t.optString("end"))
                    .put("AOdometer", t.optDouble("plan_km", 0)).put("TrueOdometer", t.optDouble("km", 0))
                    .put("c_Bz", t.optString("bz")));
        }
        return items.length() == 0 ? none() : ok().put("items", items);
    }

    private static JSONObject manager(Backend.Req r) {
        JSONObject u = r.user();
        if (Store.isVehicleAccount(u)) throw new Backend.Fail(403, "无权修改班次");
        return u;
    }

    /** A visible vehicle named by its id, plate or self code. */
    private static JSONObject vehicleNamed(Backend.Req r, JSONObject user, String name) {
        for (JSONObject v : r.store.vehiclesOf(user))
            if (!name.isEmpty() && (name.equals(v.optString("id")) || name.equalsIgnoreCase(v.optString("vehicle_code"))
                    || name.equalsIgnoreCase(v.optString("self_code")))) return v;
        throw new Backend.Fail(400, "车辆不存在: " + name);
    }

    /** Gives the trips of Did another vehicle and remark; the single form also moves the planned start to starttime. */
    static Object modifyDispatch(Backend.Req r, boolean single) throws JSONException {
        JSONObject u = manager(r);
        JSONObject v = vehicleNamed(r, u, r.str("ivehicleid"));
        String[] ids = r.str("Did").split(",");
        if (single && ids.length != 1) throw new Backend.Fail(400, "只能修改一个班次");
        List<JSONObject> trips = new ArrayList<>();
        for (String id : ids) {
            JSONObject t = r.store.find("trips", "id", id.trim());
            if (t == null || !r.store.canSee(u, t.optInt("vehid"))) throw new Backend.Fail(400, "班次不存在: " + id);
            trips.add(t);
        }
        for (JSONObject t : trips) {
            if (single) {
                String[] hm = r.str("starttime").split(":");
                if (hm.length != 2 || !hm[0].matches("\\d{1,2}") || !hm[1].matches("\\d{1,2}"))
                    throw new Backend.Fail(400, "发车时间格式错误");
                long start = time(String.format("%s %02d:%02d:00", t.optString("plan_start").substring(0, 10),
                        Integer.parseInt(hm[0]), Integer.parseInt(hm[1])));
                long run = time(t.optString("plan_end")) - time(t.optString("plan_start"));
                t.put("plan_start", Store.format(start)).put("plan_end", Store.format(start + run));
            }
            t.put("vehid", v.optInt("id")).put("bz", r.str("bz"));
        }
        return ok().put("updatecount", trips.size());
    }

    /** Swaps the two vehicles on the trips planned to start within dtbegin..dtend. */
    static Object changeDispatch(Backend.Req r) throws JSONException {
        JSONObject u = manager(r);
        JSONObject a = vehicleNamed(r, u, r.str("first_vehid")), b = vehicleNamed(r, u, r.str("second_vehid"));
        if (a == b) throw new Backend.Fail(400, "请选择两辆不同的车");
        long from = time(r.str("dtbegin")), to = time(r.str("dtend"));
        if (to < from) throw new Backend.Fail(400, "结束时间早于开始时间");
        int n = 0;
        for (JSONObject t : r.store.all("trips")) {
            if (!Store.between(t.optString("plan_start"), from, to)) continue;
            int vehid = t.optInt("vehid");
            if (vehid != a.optInt("id") && vehid != b.optInt("id")) continue;
            t.put("vehid", vehid == a.optInt("id") ? b.optInt("id") : a.optInt("id"));
            if (!r.str("bz").isEmpty()) t.put("bz", r.str("bz"));
            n++;
        }
        return ok().put("updatecount", n);
    }

    private static long minutes(String from, String to) {
        return from.isEmpty() || to.isEmpty() ? 0 : (Store.time(to) - Store.time(from)) / 60000;
    }

    /** The trips planned within begindate..enddate of the vehicles (parmtype 1) or users' vehicles (parmtype 3). */
    static Object tripTimes(Backend.Req r) throws JSONException {
        String type = r.str("parmtype");
        if (!type.equals("1") && !type.equals("3")) throw new Backend.Fail(400, "查询类型错误: " + type);
        Set<Integer> vehs = vehicles(r, r.str("parmvalues"), type.equals("3"));
        long from = time(r.str("begindate")), to = time(r.str("enddate"));
        boolean started = r.str("isStart").equals("true");
        JSONArray items = new JSONArray();
        for (JSONObject t : r.store.all("trips")) {
            String ps = t.optString("plan_start"), st = t.optString("start"), en = t.optString("end");
            if (!vehs.contains(t.optInt("vehid")) || !Store.between(ps, from, to) || started && st.isEmpty()) continue;
            JSONObject v = r.store.vehicle(t.optInt("vehid"));
            JSONObject line = r.store.find("lines", "id", t.optString("line_id"));
            long late = minutes(ps, st), run = minutes(st, en);
            items.put(new JSONObject().put("code", items.length() + 1).put("vehid", v.optInt("id"))
                    .put("linename", line == null ? "" : line.optString("name"))
                    .put("fromsname", stationName(r, t.opt("from"))).put("tosname", stationName(r, t.opt("to")))
                    .put("vehcode", v.optString("vehicle_code")).put("ownername", v.optString("owner"))
                    .put("vehlen", v.optString("length")).put("rulestartime", ps).put("ruleendtime", t.optString("plan_end"))
                    .put("startime", st).put("endtime", en)
                    .put("earlyorlate", st.isEmpty() ? "未发车" : late > 0 ? "晚" : late < 0 ? "早" : "准点")
                    .put("sjruntime", run + "分钟").put("gdruntime", minutes(ps, t.optString("plan_end")) + "分钟")
                    .put("latetime", Math.max(late, 0) + "分钟").put("stoptime", t.optString("stoptime"))
                    .put("slowtime", t.optString("slowtime"))
                    .put("avgspeed", run > 0 ? (int) Math.round(t.optDouble("km", 0) * 60 / run) : 0)
                    .put("llmileage", (int) Math.round(t.optDouble("plan_km", 0)))
                    .put("sjmileage", (int) Math.round(t.optDouble("km", 0))).put("tripcose", (int) run)
                    .put("oil", t.optInt("oil")).put("Punishment", t.optString("punishment")).put("bz", t.optString("bz"))
                    .put("IsHaveImage", t.optBoolean("image")));
        }
        return items.length() == 0 ? none() : ok().put("items", items);
    }

    /** The maintenance records of the vehicles (or vehicle accounts) in vehs done within time_start..time_end. */
    static Object maintenance(Backend.Req r) throws JSONException {
        Set<Integer> vehs = vehicles(r, r.str("vehs"), false);
        long from = time(r.str("time_start")), to = time(r.str("time_end"));
        JSONArray items = new JSONArray();
        for (JSONObject m : r.store.all("maintenance")) {
            if (!vehs.contains(m.optInt("vehid")) || !Store.between(m.optString("Time"), from, to)) continue;
            items.put(new JSONObject().put("i_id", m.optString("id"))
                    .put("vehcode", r.store.vehicle(m.optInt("vehid")).optString("vehicle_code"))
                    .put("c_type", m.optString("c_type")).put("c_money", m.optString("c_money")).put("d_time", m.optString("Time"))
                    .put("checkStateText", m.optString("checkStateText")).put("c_bz", m.optString("c_bz")));
        }
        return items.length() == 0 ? none() : ok().put("items", items);
    }

    /** The alarms of code listtype raised by the vehicles in strid within begindate..enddate, at their GPS fix. */
    static Object alarms(Backend.Req r) throws JSONException {
        Set<Integer> vehs = vehicles(r, r.str("strid"), false);
        long from = time(r.str("begindate")), to = time(r.str("enddate"));
        JSONArray items = new JSONArray();
        for (JSONObject a : r.store.all("alarms")) {
            if (!vehs.contains(a.optInt("vehid")) || !a.optString("type").equals(r.str("listtype"))
                    || !Store.between(a.optString("time"), from, to)) continue;
            for (JSONObject f : r.store.where("gps", "vehid", a.optInt("vehid"))) {
                if (!f.optString("time").equals(a.optString("time"))) continue;
                String lat = String.valueOf(f.optDouble("lat")), lng = String.valueOf(f.optDouble("lng"));
                items.put(new JSONObject().put("Vecode", r.store.vehicle(a.optInt("vehid")).optString("vehicle_code"))
                        .put("Alarmtype", a.optString("type")).put("Lat", lat).put("Lon", lng).put("offLat", lat)
                        .put("offLon", lng).put("Movespeed", String.valueOf(f.optDouble("speed"))).put("Postime", f.optString("time")));
            }
        }
        return items.length() == 0 ? none() : ok().put("items", items);
    }

    private static JSONObject mileageRow(int id, String code, double km, double odometer, double oil, String date)
            throws JSONException {
        return new JSONObject().put("ID", String.valueOf(id)).put("veh_no_code", code)
                .put("realMiles", String.format(Locale.ROOT, "%.1f", km)).put("i_odometer", String.format(Locale.ROOT, "%.1f", odometer))
                .put("avgOil", String.format(Locale.ROOT, "%.1f", km > 0 ? oil * 100 / km : 0)).put("d_date", date);
    }

    /**
     * For each vehicle in vehs and each day of time_start..time_end it has GPS fixes: the distance and fuel (per 100 km)
     * between its first and last fix of the day; issummary "1" adds a 合计 row per vehicle.
     */
    static Object mileage(Backend.Req r) throws JSONException {
        Set<Integer> vehs = vehicles(r, r.str("vehs"), false);
        long from = time(r.str("time_start")), to = time(r.str("time_end"));
        JSONArray items = new JSONArray();
        for (int vehid : vehs) {
            List<JSONObject> fixes = new ArrayList<>();
            for (JSONObject f : r.store.where("gps", "vehid", vehid)) if (Store.between(f.optString("time"), from, to)) fixes.add(f);
            fixes.sort((a, c) -> a.optString("time").compareTo(c.optString("time")));
            String code = r.store.vehicle(vehid).optString("vehicle_code");
            double km = 0, oil = 0;
            for (int i = 0, j; i < fixes.size(); i = j) {
                String day = fixes.get(i).optString("time").substring(0, 10);
                for (j = i; j < fixes.size() && fixes.get(j).optString("time").startsWith(day); j++) continue;
                JSONObject first = fixes.get(i), last = fixes.get(j - 1);
                double d = last.optDouble("odometer") - first.optDouble("odometer"), o = first.optDouble("oil") - last.optDouble("oil");
                km += d;
                oil += o;
                items.put(mileageRow(items.length() + 1, code, d, last.optDouble("odometer"), o, day));
            }
            if (!fixes.isEmpty() && r.str("issummary").equals("1"))
                items.put(mileageRow(items.length() + 1, code, km, fixes.get(fixes.size() - 1).optDouble("odometer"), oil, "合计"));
        }
        return items.length() == 0 ? none() : ok().put("items", items);
    }

    // ---- vehicles ----

    static Object vehicleByTerminal(Backend.Req r) throws JSONException {
        String term = r.str("term_no");
        JSONObject v = term.isEmpty() || term.equals("-1") ? null : r.store.find("vehicles", "terminal_code", term);
        if (v == null) throw new Backend.Fail(400, "查无此终端");
        if (!r.store.canSee(r.user(), v.optInt("id"))) throw new Backend.Fail(403, "无权查看该车辆");
        return ok().put("vehid", v.optString("id")).put("vehcode", v.optString("self_code")).put("vehnumber", v.optString("vehicle_code"))
                .put("simcode", v.optString("sim_code")).put("termno", v.optString("terminal_code")).put("termtype", v.optString("term_type"))
                .put("makeno", v.optString("make_no")).put("vedioid", v.optString("video_id")).put("vehgroupid", v.optString("group_id"));
    }

    /**
     * vehid "0" adds a vehicle to the group vehgroupid (a line id stands for that line's group); any other vehid
     * changes that vehicle's fields.
     */
    static Object updateVehicle(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        if (u.optInt("allowUpdateVeh") != 1) throw new Backend.Fail(403, "权限不足");
        boolean add = r.str("vehid").equals("0");
        JSONObject v = add ? null : r.store.vehicle(r.num("vehid", -1));
        if (!add && (v == null || !r.store.canSee(u, v.optInt("id")))) throw new Backend.Fail(400, "查无此车");
        String group = r.str("vehgroupid").isEmpty() && !add ? v.optString("group_id") : r.str("vehgroupid");
        JSONObject line = r.store.find("lines", "id", group); // a bus vehicle's parent in the tree is its line
        if (line != null) group = line.optString("group_id");
        if (!group.matches("\\d+") || !r.store.groupsOf(u).contains(Integer.parseInt(group)))
            throw new Backend.Fail(406, "未输入车辆组");
        if (r.str("vehnumber").isEmpty()) throw new Backend.Fail(400, "车牌号不能为空");
        String term = r.str("termno");
        JSONObject other = term.isEmpty() || term.equals("-1") ? null : r.store.find("vehicles", "terminal_code", term);
        if (other != null && other != v) throw new Backend.Fail(405, "终端号重复");
        if (add) {
            v = new JSONObject().put("id", r.store.nextId("vehicles", "id")).put("line_id", "").put("station_id", "")
                    .put("owner", "").put("length", "0").put("telephone", "").put("driver_id", "").put("report", 0)
                    .put("online", 0).put("lat", 0).put("lng", 0).put("speed", 0).put("angle", 0).put("gps_time", "")
                    .put("oil", 0).put("alarm", 0).put("odometer", 0);
            r.store.add("vehicles", v);
        }
        String[][] fields = {{"vehcode", "self_code"}, {"vehnumber", "vehicle_code"}, {"simcode", "sim_code"},
                {"termno", "terminal_code"}, {"makeno", "make_no"}, {"vedioid", "video_id"}};
        for (String[] f : fields) if (add || !r.str(f[0]).isEmpty()) v.put(f[1], r.str(f[0]));
        v.put("group_id", Integer.parseInt(group)).put("term_type", r.num("termtype", v.optInt("term_type")));
        return ok().put("vehid", v.optInt("id"));
    }

    // ---- overtime applications ----

    private static boolean canView(Store s, JSONObject user, JSONObject rec) {
        return rec.optInt("userid") == user.optInt("id")
                || user.optInt("overtime_sp") == 1 && s.canSee(user, rec.optInt("vehid"));
    }

    /** A record as the app reads it: every field as text, the photo paths as full addresses. */
    private static JSONObject overtimeItem(Backend b, JSONObject rec) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : OVERTIME_FIELDS) o.put(k, rec.optString(k));
        for (String k : new String[]{"filepath", "thumb_filepath"}) {
            StringBuilder s = new StringBuilder();
            for (String p : rec.optString(k).split(","))
                if (!p.isEmpty()) s.append(s.length() == 0 ? "" : ",").append("http://").append(b.host).append(':').append(b.port()).append(BASE).append(p);
            o.put(k, s.toString());
        }
        return o;
    }

    static Object overtimeRecord(Backend.Req r) throws JSONException {
        JSONObject rec = r.store.find("overtime", "i_id", r.str("id"));
        if (rec == null || !canView(r.store, r.user(), rec)) throw new Backend.Fail(400, "查无数据");
        return ok().put("items", Backend.arr(overtimeItem(r.backend, rec)));
    }

    /** An approver agrees (flag 1) or refuses (flag 2) a pending application of a vehicle it sees. */
    static Object overtimeCheck(Backend.Req r) throws JSONException {
        JSONObject u = r.user();
        if (u.optInt("overtime_sp") != 1) throw new Backend.Fail(403, "无审批权限");
        JSONObject rec = r.store.find("overtime", "i_id", r.str("id"));
        if (rec == null || !r.store.canSee(u, rec.optInt("vehid"))) throw new Backend.Fail(400, "查无数据");
        if (!r.str("flag").matches("[12]")) throw new Backend.Fail(400, "审批参数错误");
        if (!rec.optString("checkstate").equals("0")) throw new Backend.Fail(409, "该申请已审批");
        rec.put("checkstate", r.str("flag")).put("checkremark", r.str("remark")).put("check_name", u.optString("name"))
                .put("checktime", Store.now());
        return ok();
    }

    /** The asking user's applications (an approver's also those of the vehicles it sees), newest first. */
    static void overtimeList(Backend b, Backend.Http h) throws Exception {
        JSONObject u = b.store.user(h.q("session_id"), h.q("user_id"));
        List<JSONObject> recs = new ArrayList<>();
        for (JSONObject rec : u == null ? new ArrayList<JSONObject>() : b.store.all("overtime"))
            if (canView(b.store, u, rec)) recs.add(overtimeItem(b, rec));
        recs.sort((x, y) -> y.optString("startT_dispatch").compareTo(x.optString("startT_dispatch")));
        h.json(new JSONArray(recs));
    }

    /**
     * One photo of an application: the first (no txt_addidentid) checks the form and opens the record, each next one
     * joins it, and the last (last_flag 1) hands it to the approvers. Replies the record id, or -1 and the reason.
     */
    static String overtimeUpload(Backend b, Backend.Http h) throws JSONException {
        JSONObject u = b.store.user(h.field("session"), "");
        if (u == null || !u.optString("id").equals(h.field("userid").trim())) return "-1<br/>会话已失效,请重新登录";
        Backend.Part photo = h.file("pic_upload");
        if (photo == null || photo.data.length == 0) return "-1<br/>缺少图片";
        JSONObject rec;
        if (h.field("txt_addidentid").trim().isEmpty()) {
            long plan = Store.time(h.field("plan_time"));
            JSONObject first = b.store.find("stations", "Id", h.field("first_station").trim());
            JSONObject last = b.store.find("stations", "Id", h.field("last_station").trim());
            String via = h.field("second_station").trim();
            JSONObject middle = via.isEmpty() || via.equals("null") ? null : b.store.find("stations", "Id", via);
            JSONObject v = b.store.vehicle(h.field("vehicle_id").trim().matches("\\d+") ? Integer.parseInt(h.field("vehicle_id").trim()) : -1);
            String error = plan < 0 ? "缺少计划发车时间" : plan < System.currentTimeMillis() ? "计划发车时间已过"
                    : first == null ? "起点站不存在" : last == null ? "终点站不存在" : middle == null && !via.isEmpty() && !via.equals("null") ? "经停站不存在"
                    : v == null || !b.store.canSee(u, v.optInt("id")) ? "车辆不存在"
                    : !h.field("vehicle_type").matches("[12]") ? "车辆属性错误"
                    : h.field("carrier").trim().isEmpty() || h.field("reason").trim().isEmpty() ? "承运商和加班原因不能为空"
                    : !h.field("vehicle_size").matches("\\d+(\\.\\d+)?") || !h.field("n_weight").matches("\\d+(\\.\\d+)?") ? "车长和重量须为数字" : null;
            if (error != null) return "-1<br/>" + error;
            rec = new JSONObject().put("i_id", b.store.nextId("overtime", "i_id")).put("userid", u.optInt("id"))
                    .put("vehid", v.optInt("id")).put("startT_dispatch", Store.format(plan)).put("firststation", first.optString("Name"))
                    .put("laststation", last.optString("Name")).put("middlestation", middle == null ? "" : middle.optString("Name"))
                    .put("vehcode", v.optString("self_code")).put("vehname", v.optString("vehicle_code")).put("checkstate", "0")
                    .put("n_vehicle_size", h.field("vehicle_size")).put("c_vehicle_type", h.field("vehicle_type"))
                    .put("c_carrier", h.field("carrier").trim()).put("c_reason", h.field("reason").trim())
                    .put("c_remark", h.field("remark").trim()).put("n_weight", h.field("n_weight")).put("filepath", "")
                    .put("thumb_filepath", "").put("checkremark", "").put("check_name", "").put("open", true);
            b.store.add("overtime", rec);
        } else {
            rec = b.store.find("overtime", "i_id", h.field("txt_addidentid").trim());
            if (rec == null || rec.optInt("userid") != u.optInt("id") || !rec.optBoolean("open")) return "-1<br/>申请记录不存在";
        }
        String paths = rec.optString("filepath");
        String path = "/upload/overtime/" + rec.optInt("i_id") + "_" + (paths.isEmpty() ? 1 : paths.split(",").length + 1) + ".jpg";
        b.putFile(BASE + path, photo.data);
        rec.put("filepath", paths.isEmpty() ? path : paths + "," + path).put("thumb_filepath", rec.optString("filepath"));
        if (h.field("last_flag").equals("1")) {
            rec.remove("open");
            for (JSONObject a : b.store.all("users"))
                if (a.optInt("overtime_sp") == 1 && !Store.isVehicleAccount(a) && b.store.canSee(a, rec.optInt("vehid")))
                    b.store.add("push_records", new JSONObject().put("id", b.store.nextId("push_records", "id"))
                            .put("userid", a.optInt("id")).put("vehid", rec.optInt("vehid")).put("type", "6")
                            .put("title", rec.optString("vehcode") + "加班申请待审批").put("content", rec.optString("vehcode")
                                    + "申请" + rec.optString("startT_dispatch") + "加班: " + rec.optString("c_reason"))
                            .put("pushtime", Store.now()).put("read", 0).put("other_id", rec.optInt("i_id")));
        }
        return rec.optInt("i_id") + "<br/>上传成功";
    }

    /** The maintenance reminders (records the driver has not confirmed) of the vehicles user uid sees. */
    static void repairPage(Backend b, Backend.Http h) throws Exception {
        JSONObject u = b.store.find("users", "id", h.q("uid"));
        if (u == null) {
            h.html("保养提醒", "<p>无效的用户</p>");
            return;
        }
        StringBuilder s = new StringBuilder();
        for (JSONObject v : b.store.vehiclesOf(u))
            for (JSONObject m : b.store.where("maintenance", "vehid", v.optInt("id")))
                if (!m.optString("driverconfirm").equals("1"))
                    s.append("<p>").append(esc(v.optString("self_code") + " " + v.optString("vehicle_code"))).append(" | ")
                            .append(esc(m.optString("c_type"))).append(" | ").append(esc(m.optString("Time"))).append(" | 已行驶")
                            .append(esc(m.optString("odometerpass"))).append("公里</p>");
        h.html("保养提醒", s.length() == 0 ? "<p>暂无保养提醒</p>" : s.toString());
    }
}
