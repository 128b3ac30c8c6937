// Stand-in for the app's backend: its database. The data file is loaded into org.json objects at each start
// (a fresh copy of the state every time) and every answer and write works on these objects in memory.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

    /** The whole state: one list of records per name ("users", "vehicles", "gps", "push_records" ...). */
    public final JSONObject db;
    private final Map<String, Integer> sessions = new HashMap<>();

    Store(File file) throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        String today = db.optString("today", "");
        if (!today.isEmpty()) shift(db, ChronoUnit.DAYS.between(LocalDate.parse(today), LocalDate.now()));
    }

    /** Moves every date in the data by the same number of days, so "yesterday" in the file is yesterday now. */
    private static void shift(Object node, long days) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            List<String> keys = new ArrayList<>();
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
            for (String k : keys) {
                Object v = o.get(k);
                if (v instanceof String && DATE.matcher((String) v).matches()) o.put(k, shifted((String) v, days));
                else shift(v, days);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                if (v instanceof String && DATE.matcher((String) v).matches()) a.put(i, shifted((String) v, days));
                else shift(v, days);
            }
        }
    }

    private static String shifted(String s, long days) {
        return LocalDate.parse(s.substring(0, 10)).plusDays(days) + s.substring(10);
    }

    // ---- generic access ----

    /** The named list (an empty, unattached one when the data has none). */
    public JSONArray list(String name) {
        JSONArray a = db.optJSONArray(name);
        return a == null ? new JSONArray() : a;
    }

    public List<JSONObject> all(String name) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = list(name);
        for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    /** Records of a list whose key equals the value (compared as text). */
    public List<JSONObject> where(String name, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all(name)) if (o.has(key) && o.optString(key).equals(String.valueOf(value))) out.add(o);
        return out;
    }

    public JSONObject find(String name, String key, Object value) {
        List<JSONObject> l = where(name, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    /** One more than the largest numeric key of the list. */
    public int nextId(String name, String key) {
        int max = 0;
        for (JSONObject o : all(name)) max = Math.max(max, o.optInt(key));
        return max + 1;
    }

    public void add(String name, JSONObject record) throws JSONException {
        if (!db.has(name)) db.put(name, new JSONArray());
        list(name).put(record);
    }

    public boolean remove(String name, JSONObject record) throws JSONException {
        JSONArray a = list(name), b = new JSONArray();
        boolean gone = false;
        for (int i = 0; i < a.length(); i++) {
            if (a.opt(i) == record) gone = true;
            else b.put(a.opt(i));
        }
        db.put(name, b);
        return gone;
    }

    // ---- sessions and users ----

    public String newSession(JSONObject user) {
        String s = UUID.randomUUID().toString().replace("-", "");
        sessions.put(s, user.optInt("id"));
        return s;
    }

    /** The asking user: by the session when it is known, else by the user id of the request head. */
    public JSONObject user(String session, String userId) {
        Integer id = session == null ? null : sessions.get(session);
        if (id != null) return find("users", "id", id);
        return userId == null || userId.isEmpty() ? null : find("users", "id", userId);
    }

    public static boolean isVehicleAccount(JSONObject user) {
        return user.has("vehicle");
    }

    /** The user's groups and every group below them. */
    public Set<Integer> groupsOf(JSONObject user) {
        Set<Integer> out = new HashSet<>();
        JSONArray g = user.optJSONArray("groups");
        for (int i = 0; g != null && i < g.length(); i++) out.add(g.optInt(i));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JSONObject o : all("groups"))
                if (out.contains(o.optInt("parent")) && out.add(o.optInt("id"))) grew = true;
        }
        return out;
    }

    /** The vehicles the user may see: its own for a vehicle account, else those of its groups. */
    public List<JSONObject> vehiclesOf(JSONObject user) {
        if (isVehicleAccount(user)) {
            List<JSONObject> one = new ArrayList<>();
            JSONObject v = vehicle(user.optInt("vehicle"));
            if (v != null) one.add(v);
            return one;
        }
        Set<Integer> groups = groupsOf(user);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : all("vehicles")) if (groups.contains(v.optInt("group_id"))) out.add(v);
        return out;
    }

    public boolean canSee(JSONObject user, int vehid) {
        for (JSONObject v : vehiclesOf(user)) if (v.optInt("id") == vehid) return true;
        return false;
    }

    public JSONObject vehicle(int id) {
        return find("vehicles", "id", id);
    }

    // ---- live positions ----

    /** Stores a fix of a vehicle (from report_gps): it joins the GPS history and becomes the live position. */
    public void report(JSONObject v, double lat, double lng, double speed, int angle, String time) throws JSONException {
        JSONObject fix = new JSONObject().put("vehid", v.optInt("id")).put("time", time).put("lat", lat).put("lng", lng)
                .put("speed", speed).put("angle", angle).put("alarm", v.optInt("alarm")).put("oil", v.optDouble("oil", 0))
                .put("odometer", v.optDouble("odometer", 0));
        add("gps", fix);
        v.put("lat", lat).put("lng", lng).put("speed", speed).put("angle", angle).put("gps_time", time).put("online", 1)
                .put("reported_at", System.currentTimeMillis());
    }

    /**
     * One step of the live picture: each online vehicle that is not reporting by itself moves to the next fix of its
     * GPS history, stamped now.
     */
    public void tick() throws JSONException {
        long now = System.currentTimeMillis();
        for (JSONObject v : all("vehicles")) {
            if (v.optInt("online") == 0 || now - v.optLong("reported_at") < 120000) continue;
            List<JSONObject> track = where("gps", "vehid", v.optInt("id"));
            if (track.size() < 2) continue;
            int i = (v.optInt("sim_index", -1) + 1) % track.size();
            JSONObject f = track.get(i);
            v.put("sim_index", i).put("lat", f.optDouble("lat")).put("lng", f.optDouble("lng"))
                    .put("speed", f.optDouble("speed")).put("angle", f.optInt("angle")).put("gps_time", now());
        }
    }

    // ---- time ----

    public static String now() {
        return format(System.currentTimeMillis());
    }

    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(millis));
    }

    /** Millis of a date text ("yyyy-MM-dd", "yyyy/MM/dd", with or without HH:mm[:ss]); -1 when it is none. */
    public static long time(String s) {
        if (s == null) return -1;
        s = s.trim().replace('/', '-');
        String[] forms = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String f : forms) {
            try {
                SimpleDateFormat p = new SimpleDateFormat(f);
                p.setLenient(false);
                return p.parse(s).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return -1;
    }

    /** Whether a record's date text lies in [start, end]; an unset bound is open. */
    public static boolean between(String t, long start, long end) {
        long x = time(t);
        return x >= 0 && (start < 0 || x >= start) && (end < 0 || x <= end);
    }
}
