// Stand-in for the app's backend: the GPS TCP link that service/GpsAcceptService keeps open (utils/TcpRequestUtils).
// Frame: 7E | length (4 bytes, big-endian, payload + 9) | flag | compress flag (1 = BZip2) | payload | 00 | 7E, with
// 7D -> 7D 01 and 7E -> 7D 02 between the delimiters. The app writes its header bytes unescaped, so the length is
// read by count right after the opening 7E; this side escapes the whole frame body.
// Client -> server: register_gps, ping, report_gps, control_report_ack, unregister_gps (single-quoted JSON).
// Server -> client: register_gps_ack, ping_ack, control_report (type 1 starts GPS upload), notify_gps (live positions
// of the user's vehicles: on register and on every Backend.tick()).
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Tcp {
    private final Backend b;
    private final ServerSocket server;
    private final List<Link> links = new CopyOnWriteArrayList<>();

    Tcp(Backend b, int port) throws IOException {
        this.b = b;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = Backend.daemon().newThread(this::accept);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Link l : links) l.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Link l = new Link(server.accept());
                links.add(l);
                Backend.daemon().newThread(l).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void notifyAllLinks() {
        for (Link l : links) if (l.user != null) l.notifyGps();
    }

    /** The live row of a vehicle as the notify_gps readers take it (index 0 id, 1 lat, 2 lng, 5 speed, 6 angle,
     * 7 time, 8 oil, 11 state bits with bit 0 = online, 12 alarm bits). */
    static JSONArray row(JSONObject v) throws JSONException {
        return Backend.arr(v.optInt("id"), v.optDouble("lat"), v.optDouble("lng"), v.optDouble("lat"), v.optDouble("lng"),
                String.valueOf((float) v.optDouble("speed", 0)), v.optInt("angle"), v.optString("gps_time"),
                String.valueOf((float) v.optDouble("oil", 0)), String.valueOf(v.optDouble("odometer", 0)),
                v.optString("self_code"), v.optInt("online") == 0 ? 0 : 1, v.optInt("alarm"));
    }

    static JSONObject msg(String cmd, Object content) throws JSONException {
        return new JSONObject().put("head", new JSONObject().put("cmd", cmd)).put("content", content);
    }

    static byte[] frame(byte[] payload, boolean bzip2) throws IOException {
        byte[] p = bzip2 ? Backend.bzip2(payload) : payload;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int len = p.length + 9;
        raw.write(new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len, 0, (byte) (bzip2 ? 1 : 0)});
        raw.write(p);
        raw.write(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (byte x : raw.toByteArray()) {
            if (x == 0x7D) out.write(new byte[]{0x7D, 1});
            else if (x == 0x7E) out.write(new byte[]{0x7D, 2});
            else out.write(x);
        }
        out.write(0x7E);
        return out.toByteArray();
    }

    /** The next frame's payload (inflated when flagged), or null at the end of the stream. */
    static byte[] readFrame(PushbackInputStream in) throws IOException {
        int c;
        do {
            if ((c = in.read()) < 0) return null;
        } while (c != 0x7E);
        for (int i = 0; i < 4; i++) { // the length, raw or escaped
            if ((c = in.read()) < 0) return null;
            if (c == 0x7D) {
                int n = in.read();
                if (n != 1 && n != 2 && n >= 0) in.unread(n);
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        while ((c = in.read()) != 0x7E) {
            if (c < 0) return null;
            if (c == 0x7D) c = in.read() == 2 ? 0x7E : 0x7D;
            buf.write(c);
        }
        byte[] f = buf.toByteArray(); // flag, compress flag, payload, check byte
        if (f.length < 3) return new byte[0];
        byte[] payload = java.util.Arrays.copyOfRange(f, 2, f.length - 1);
        return f[1] == 1 ? Backend.bunzip2(payload) : payload;
    }

    private final class Link implements Runnable {
        final Socket socket;
        volatile JSONObject user;

        Link(Socket s) {
            socket = s;
        }

        public void run() {
            try (PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(socket.getInputStream()), 2)) {
                for (byte[] p; (p = readFrame(in)) != null; ) {
                    if (p.length > 0) handle(new JSONObject(new String(p, StandardCharsets.UTF_8)));
                }
            } catch (IOException | JSONException e) {
                // the link ends
            } finally {
                close();
            }
        }

        void close() {
            links.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }

        synchronized void send(JSONObject m) {
            try {
                byte[] p = m.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream o = socket.getOutputStream();
                o.write(frame(p, p.length > 4096));
                o.flush();
            } catch (IOException e) {
                close();
            }
        }

        void notifyGps() {
            try {
                JSONArray rows = new JSONArray();
                synchronized (b.store) {
                    for (JSONObject v : b.store.vehiclesOf(user)) rows.put(row(v));
                }
                send(msg("notify_gps", rows));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void handle(JSONObject m) throws JSONException {
            JSONObject head = m.optJSONObject("head");
            String cmd = head == null ? "" : head.optString("cmd");
            JSONObject content = m.optJSONObject("content");
            if ("register_gps".equals(cmd)) {
                JSONObject u;
                synchronized (b.store) {
                    u = b.store.user(head.optString("session_id", null), head.optString("user_id"));
                }
                String pass = content == null ? "" : content.optString("pass_word");
                boolean good = u != null && (pass.equals(u.optString("password"))
                        || u == b.store.user(head.optString("session_id", null), ""));
                send(msg("register_gps_ack", good ? Backend.ok() : Backend.fail(400, "注册失败: 用户或密码错误")));
                if (!good) return;
                user = u;
                notifyGps();
                JSONObject v = Store.isVehicleAccount(u) ? b.store.vehicle(u.optInt("vehicle")) : null;
                if (v != null && v.optInt("report") == 1) send(msg("control_report", new JSONObject().put("type", 1)));
            } else if ("ping".equals(cmd)) {
                send(msg("ping_ack", Backend.ok().put("sequnce_id_ack", content == null ? 0 : content.optInt("sequnce_id"))));
            } else if ("report_gps".equals(cmd) && user != null) {
                JSONArray fixes = m.optJSONArray("content");
                synchronized (b.store) {
                    for (int i = 0; fixes != null && i < fixes.length(); i++) report(fixes.optJSONArray(i));
                }
            } else if ("unregister_gps".equals(cmd)) {
                close();
            }
        }

        /** One fix [terminal_code, lat, lon, speed, bearing, time, altitude, ..] of a vehicle this user may see. */
        private void report(JSONArray f) throws JSONException {
            if (f == null || f.length() < 6) return;
            JSONObject v = b.store.find("vehicles", "terminal_code", f.optString(0));
            if (v == null || !b.store.canSee(user, v.optInt("id"))) return;
            String t = f.optString(5);
            b.store.report(v, f.optDouble(1), f.optDouble(2), f.optDouble(3, 0), f.optInt(4), Store.time(t) < 0 ? Store.now() : t);
        }
    }
}
