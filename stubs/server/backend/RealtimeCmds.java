// Stand-in for the app's backend: realtime tracks, bus lines and stations. The commands get_history (a vehicle's GPS
// history in a time range), get_history_stoptime (its long stops), get_user_line_info (the user's bus lines),
// get_stationinfo_by_line (a line's stations, up and down), get_Line_Vehicles (where the line's vehicles are along
// one direction), get_user_station_info (all stations) and get_line_bystations (the stations a line passes between
// two stations).
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.ok;

final class RealtimeCmds {
    static void register(Backend b) {
        b.cmd("get_history", true, RealtimeCmds::history);
        b.cmd("get_history_stoptime", true, RealtimeCmds::stopTimes);
        b.cmd("get_user_line_info", true, RealtimeCmds::lines);
        b.cmd("get_stationinfo_by_line", true, RealtimeCmds::lineStations);
        b.cmd("get_Line_Vehicles", false, RealtimeCmds::lineVehicles);
        b.cmd("get_user_station_info", false, RealtimeCmds::stations);
        b.cmd("get_line_bystations", true, RealtimeCmds::lineByStations);
    }

    /** The fixes of the asked vehicle (one the user may see) within begindate..enddate, oldest first. */
    private static List<JSONObject> track(Backend.Req r) {
        int vehid = r.num("vehid", -1);
        if (r.store.vehicle(vehid) == null || !r.store.canSee(r.user(), vehid)) throw new Backend.Fail(400, "查无此车");
        long start = Store.time(r.str("begindate")), end = Store.time(r.str("enddate"));
        if (start < 0 || end < 0) throw new Backend.Fail(400, "时间格式错误");
        if (end < start) throw new Backend.Fail(400, "结束时间不能早于开始时间");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : r.store.where("gps", "vehid", vehid)) if (Store.between(f.optString("time"), start, end)) out.add(f);
        Collections.sort(out, (a, b) -> a.optString("time").compareTo(b.optString("time")));
        return out;
    }

    /** How many fixes before fix i belong to the same standstill (speed 0) as fix i. */
    private static int stoodBefore(List<JSONObject> fixes, int i) {
        int n = 0;
        while (i - n > 0 && fixes.get(i - n - 1).optDouble("speed") == 0) n++;
        return n;
    }

    private static long seconds(List<JSONObject> fixes, int from, int to) {
        return (Store.time(fixes.get(to).optString("time")) - Store.time(fixes.get(from).optString("time"))) / 1000;
    }

    /** Each fix as a text row "[f0,...,f20]", sent twice (the app reads every other row). */
    static Object history(Backend.Req r) throws JSONException {
        List<JSONObject> fixes = track(r);
        JSONObject v = r.store.vehicle(r.num("vehid", -1));
        JSONArray items = new JSONArray();
        for (int i = 0; i < fixes.size(); i++) {
            JSONObject f = fixes.get(i);
            long stood = f.optDouble("speed") != 0 ? 0 : seconds(fixes, i - stoodBefore(fixes, i), i);
            Object[] row = {i, v.optInt("id"), v.optString("self_code"), "", "", f.optDouble("lat"), f.optDouble("lng"), "", "",
                    (float) f.optDouble("speed"), f.optInt("angle"), f.optInt("alarm"), 1, f.optString("time"),
                    (float) f.optDouble("oil"), stood, (float) f.optDouble("odometer"), "", "", "", ""};
            StringBuilder s = new StringBuilder("[");
            for (Object o : row) s.append(s.length() > 1 ? "," : "").append(o);
            items.put(s.append(']').toString()).put(s.toString());
        }
        return ok().put("lineid", v.optString("line_id")).put("items", items);
    }

    /** Standstills of at least secondtime seconds: where, and how long until the vehicle moved again. */
    static Object stopTimes(Backend.Req r) throws JSONException {
        List<JSONObject> fixes = track(r);
        int min = r.num("secondtime", 600);
        JSONArray items = new JSONArray();
        for (int i = 0; i < fixes.size(); i++) {
            boolean ends = fixes.get(i).optDouble("speed") == 0 && (i + 1 == fixes.size() || fixes.get(i + 1).optDouble("speed") != 0);
            if (!ends) continue;
            JSONObject at = fixes.get(i - stoodBefore(fixes, i));
            long secs = seconds(fixes, i - stoodBefore(fixes, i), Math.min(i + 1, fixes.size() - 1));
            if (secs < min) continue;
            long h = secs / 3600, m = secs % 3600 / 60;
            items.put(new JSONObject().put("Lat_abc", at.optDouble("lat")).put("Lng_abc", at.optDouble("lng"))
                    .put("Remark", "停车时长:" + (h > 0 ? h + "小时" : "") + m + "分钟"));
        }
        if (items.length() == 0) throw new Backend.Fail(400, "查无数据");
        return ok().put("items", items);
    }

    private static List<JSONObject> linesOf(Backend.Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : r.store.all("lines")) if (r.store.groupsOf(r.user()).contains(l.optInt("group_id"))) out.add(l);
        return out;
    }

    /** The line's stations in the up direction (as stored) or the down direction (reversed). */
    private static List<JSONObject> stationsOf(Backend.Req r, JSONObject line, boolean up) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray ids = line.optJSONArray("stations");
        for (int i = 0; ids != null && i < ids.length(); i++) out.add(r.store.find("stations", "Id", ids.optInt(i)));
        if (!up) Collections.reverse(out);
        return out;
    }

    private static double km(JSONObject a, JSONObject b) {
        double la1 = Math.toRadians(a.optDouble("offLat")), la2 = Math.toRadians(b.optDouble("offLat"));
        double dla = la2 - la1, dlo = Math.toRadians(b.optDouble("offLon") - a.optDouble("offLon"));
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(h));
    }

    private static double km(List<JSONObject> stations) {
        double sum = 0;
        for (int i = 1; i < stations.size(); i++) sum += km(stations.get(i - 1), stations.get(i));
        return sum;
    }

    /** The user's lines with their settings; lengths and first/last stations from the line's stations. */
    static Object lines(Backend.Req r) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject l : linesOf(r)) {
            List<JSONObject> up = stationsOf(r, l, true);
            double miles = km(up);
            JSONObject item = new JSONObject().put("ID", l.optInt("id")).put("Name", l.optString("name"))
                    .put("Alarm_Yaw", String.valueOf(l.optInt("yaw"))).put("Width", String.valueOf(l.optInt("width")))
                    .put("OnMiles", String.format("%.2f", miles)).put("DownMiles", String.format("%.2f", miles))
                    .put("Time_Up", String.valueOf(Math.round(miles / l.optDouble("kmh") * 60)))
                    .put("Time_Down", String.valueOf(Math.round(miles / l.optDouble("kmh") * 60)))
                    .put("Tick_price", String.valueOf(l.optDouble("price"))).put("Air_conditioning", l.optInt("air"))
                    .put("Ic_card", l.optInt("ic")).put("BigVehicleDistance", l.optInt("big_gap"))
                    .put("SmallVehicleDistance", l.optInt("small_gap")).put("Creator", l.optInt("creator"))
                    .put("Color", l.optInt("color")).put("Start_time", l.optString("start_time"))
                    .put("End_time", l.optString("end_time")).put("Start_time_xx", l.optString("start_time"))
                    .put("End_time_xx", l.optString("end_time"));
            if (!up.isEmpty()) {
                item.put("FirstStation_up", up.get(0).optInt("Id")).put("LastStation_up", up.get(up.size() - 1).optInt("Id"))
                        .put("FirstStation_down", up.get(up.size() - 1).optInt("Id")).put("LastStation_down", up.get(0).optInt("Id"));
            }
            items.put(item);
        }
        return ok().put("items", items);
    }

    private static JSONObject line(Backend.Req r, String key) {
        for (JSONObject l : linesOf(r)) if (l.optString("id").equals(r.str(key))) return l;
        throw new Backend.Fail(400, "查无此线路");
    }

    /** Up stations (type 1) then down stations (type 2), each numbered from 0 along its direction. */
    static Object lineStations(Backend.Req r) throws JSONException {
        JSONObject l = line(r, "lineid");
        JSONArray items = new JSONArray();
        for (int type = 1; type <= 2; type++) {
            List<JSONObject> list = stationsOf(r, l, type == 1);
            for (int i = 0; i < list.size(); i++) {
                JSONObject s = list.get(i);
                items.put(new JSONObject().put("stationid", s.optInt("Id")).put("type", type).put("name", s.optString("Name"))
                        .put("seq", i).put("lat_abc", String.valueOf(s.optDouble("offLat"))).put("lon_abc", String.valueOf(s.optDouble("offLon"))));
            }
        }
        return ok().put("items", items);
    }

    /**
     * The line's vehicles placed along the direction that ends at last_station_id: idx is the station before the
     * vehicle, rat how far (0..1) it is towards the next one, taken at the point of the route nearest to it.
     */
    static Object lineVehicles(Backend.Req r) throws JSONException {
        JSONObject l = line(r, "line_id");
        List<JSONObject> up = stationsOf(r, l, true);
        if (up.isEmpty()) throw new Backend.Fail(400, "该线路没有站点");
        boolean isUp = r.str("last_station_id").equals(up.get(up.size() - 1).optString("Id"));
        List<JSONObject> dir = stationsOf(r, l, isUp);
        if (!r.str("last_station_id").equals(dir.get(dir.size() - 1).optString("Id"))) throw new Backend.Fail(400, "末站不属于该线路");
        JSONArray items = new JSONArray();
        for (JSONObject v : r.store.where("vehicles", "line_id", l.optInt("id"))) {
            double y = v.optDouble("lat"), x = v.optDouble("lng"), best = Double.MAX_VALUE;
            int idx = 0;
            double rat = 0;
            for (int i = 0; i + 1 < dir.size(); i++) {
                double ay = dir.get(i).optDouble("offLat"), ax = dir.get(i).optDouble("offLon");
                double dy = dir.get(i + 1).optDouble("offLat") - ay, dx = dir.get(i + 1).optDouble("offLon") - ax;
                double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy)));
                double d = Math.hypot(ax + t * dx - x, ay + t * dy - y);
                if (d < best) {
                    best = d;
                    idx = i;
                    rat = t;
                }
            }
            items.put(new JSONObject().put("vid", v.optString("id")).put("sp", String.valueOf(v.optInt("online") == 0 ? 0 : v.optDouble("speed")))
                    .put("rat", String.format("%.2f", rat)).put("idx", String.valueOf(idx)));
        }
        return ok().put("items", items);
    }

    /** Every station of the platform. */
    static Object stations(Backend.Req r) throws JSONException {
        r.user();
        JSONArray items = new JSONArray();
        for (JSONObject s : r.store.all("stations")) {
            JSONObject item = new JSONObject();
            for (String k : new String[]{"Id", "SimpleName", "Name", "offLat", "offLon", "Radius", "Reserve", "Remark", "ParentID"})
                item.put(k, s.opt(k));
            items.put(item);
        }
        return ok().put("items", items);
    }

    /** The first line of the platform that passes from the one station to the other: its stations in between. */
    static Object lineByStations(Backend.Req r) throws JSONException {
        String[] ids = r.str("stationids").split(",");
        if (ids.length != 2) throw new Backend.Fail(400, "站点参数错误");
        r.user();
        for (JSONObject l : r.store.all("lines")) {
            for (boolean up : new boolean[]{true, false}) {
                List<JSONObject> dir = stationsOf(r, l, up);
                int from = -1, to = -1;
                for (int i = 0; i < dir.size(); i++) {
                    if (dir.get(i).optString("Id").equals(ids[0].trim())) from = i;
                    if (dir.get(i).optString("Id").equals(ids[1].trim())) to = i;
                }
                if (from < 0 || to <= from) continue;
                JSONArray anchors = new JSONArray();
                for (int i = from; i <= to; i++)
                    anchors.put(new JSONObject().put("lat_offset", String.valueOf(dir.get(i).optDouble("offLat")))
                            .put("lng_offset", String.valueOf(dir.get(i).optDouble("offLon"))));
                return ok().put("items", Backend.arr(new JSONObject().put("lineid", l.optInt("id")).put("name", l.optString("name"))
                        .put("anchors", anchors)));
            }
        }
        throw new Backend.Fail(400, "没有经过这两个站点的线路");
    }
}
