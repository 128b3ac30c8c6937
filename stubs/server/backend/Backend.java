// Stand-in for the app's backend (the dispatch platform the app talks to): one HTTP port and one TCP port on this
// machine, answering from the in-memory Store loaded from data.json.
//
// HTTP (com.sun.net.httpserver): the app reaches it through the JVM proxy setting (http.proxyHost/http.proxyPort), so
// every http:// address the code names arrives here and is answered by its path, whatever the host:
//  - a page registered for the last path segment (case-insensitive), e.g. "server_address.xml", "alertpage.aspx";
//  - else a file put with putFile(path, bytes), served with Content-Length;
//  - else a POST whose raw body is "req={...}" goes to the command of head.cmd (single-quoted or strict JSON).
// TCP (Tcp.java): the GPS link of service/GpsAcceptService (register_gps, ping, report_gps, control_report, notify_gps).
//
// EXTENSION POINT: each area is one class in package backend with `static void register(Backend b)`, listed in
// the constructor below. There it registers
//   b.cmd("name", bzip2, r -> ...)  a req= command: return the reply's content (a JSONObject with "result"; use
//                                   ok()/fail() or throw new Fail(code, text)), or a String sent as the raw body;
//                                   bzip2 = whether the app's reader BZip2-decompresses this reply;
//                                   r.user() is the asking user, r.str(key) a content value, r.head(k, v) a reply head field;
//   b.page("Name.aspx", h -> ...)   a page: h.query, h.body, h.parts() (multipart), h.send/html/json.
// State lives in b.store (Store): lists of org.json records, changed in place by writes. Calls run one at a time.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    public interface Cmd {
        Object run(Req r) throws Exception;
    }

    public interface Page {
        void serve(Http h) throws Exception;
    }

    /** A refusal: becomes content {result: code, describle: text, describe: text}. */
    public static final class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    public final Store store;
    /** The host put into the server list (system property backend.host). */
    public final String host = System.getProperty("backend.host", "127.0.0.1");
    private final Map<String, Cmd> cmds = new HashMap<>();
    private final Map<String, Boolean> bzip = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer http;
    private Tcp tcp;
    private ScheduledExecutorService timer;

    private Backend() throws IOException, JSONException {
        store = new Store(new File(System.getProperty("backend.data", "stubs/server/data.json")));
        MainCmds.register(this);
        LoginCmds.register(this);
        RealtimeCmds.register(this);
        EvidenceCmds.register(this);
        StudyCmds.register(this);
        VehicleCmds.register(this);
        ReportCmds.register(this);
        // one line per further area, e.g. ReportCmds.register(this);
    }

    public void cmd(String name, boolean bzip2, Cmd c) {
        cmds.put(name, c);
        bzip.put(name, bzip2);
    }

    public void page(String lastSegment, Page p) {
        pages.put(lastSegment.toLowerCase(), p);
    }

    /** Keeps a file to be served at this path (e.g. an upload's ServerPath). */
    public void putFile(String path, byte[] data) {
        synchronized (store) {
            files.put(path, data);
        }
    }

    /** Starts on the port (0 = any free one) and returns once listening. */
    public static Backend start(int port) throws IOException, JSONException {
        Backend b = new Backend();
        b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        b.http.createContext("/", b::handle);
        b.http.setExecutor(Executors.newCachedThreadPool(daemon()));
        b.http.start();
        b.tcp = new Tcp(b, Integer.getInteger("backend.tcpPort", 0));
        long every = Long.getLong("backend.notifyMs", 5000);
        b.timer = Executors.newSingleThreadScheduledExecutor(daemon());
        if (every > 0) b.timer.scheduleAtFixedRate(b::tick, every, every, TimeUnit.MILLISECONDS);
        return b;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int tcpPort() {
        return tcp.port();
    }

    public void stop() {
        timer.shutdownNow();
        tcp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(Integer.parseInt(args[0]));
        System.out.println("backend stand-in listening: http 127.0.0.1:" + b.port() + " (use as http proxy), tcp "
                + b.tcpPort());
    }

    /** Moves the live vehicles and sends notify_gps to every registered GPS link. */
    public void tick() {
        try {
            synchronized (store) {
                store.tick();
            }
            tcp.notifyAllLinks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        };
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Http h = new Http(ex);
        try {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
            Page p = pages.get(last);
            byte[] file;
            synchronized (store) {
                file = files.get(path);
            }
            if (p != null) {
                synchronized (store) {
                    p.serve(h);
                }
            } else if (file != null) {
                h.send(200, "application/octet-stream", file);
            } else if (new String(h.body, 0, Math.min(4, h.body.length), StandardCharsets.ISO_8859_1).equals("req=")) {
                request(h);
            } else {
                h.send(404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            h.send(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A req= command: the body is read raw (not form-decoded), URL-decoded only when it really is encoded. */
    private void request(Http h) throws Exception {
        String text = new String(h.body, StandardCharsets.UTF_8).substring(4).trim();
        if (text.startsWith("%7B") || text.startsWith("%7b")) text = URLDecoder.decode(text, "UTF-8");
        JSONObject req = new JSONObject(text);
        JSONObject head = req.optJSONObject("head");
        if (head == null) head = new JSONObject();
        String name = head.optString("cmd", "").trim();
        Cmd c = cmds.get(name);
        Object out;
        Req r;
        synchronized (store) {
            r = new Req(this, name, head, req.opt("content"));
            try {
                out = c == null ? fail(404, "未知命令: " + name) : c.run(r);
            } catch (Fail f) {
                out = fail(f.code, f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                out = fail(500, "服务器内部错误: " + e);
            }
            if (c == null) System.err.println("backend: no command " + name);
        }
        byte[] body;
        if (out instanceof String) {
            body = ((String) out).getBytes(StandardCharsets.UTF_8);
        } else {
            JSONObject content = (JSONObject) out;
            JSONObject rh = new JSONObject().put("cmd", name).put("result", content.optInt("result"))
                    .put("server_id", head.optString("server_id")).put("user_id", head.optString("user_id"))
                    .put("session_id", head.optString("session_id"));
            for (java.util.Iterator<String> it = r.replyHead.keys(); it.hasNext(); ) {
                String k = it.next();
                rh.put(k, r.replyHead.get(k));
            }
            body = new JSONObject().put("head", rh).put("content", content).toString().getBytes(StandardCharsets.UTF_8);
            if (c != null && bzip.get(name)) body = bzip2(body);
        }
        h.send(200, "text/plain; charset=utf-8", body);
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 200);
    }

    public static JSONObject fail(int code, String text) throws JSONException {
        return new JSONObject().put("result", code).put("describle", text).put("describe", text);
    }

    public static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream z = new BZip2CompressorOutputStream(o)) {
            z.write(data);
        }
        return o.toByteArray();
    }

    /** Inflates BZip2 data; data without the "BZh" header is returned as it is. */
    public static byte[] bunzip2(byte[] data) throws IOException {
        if (data.length < 3 || data[0] != 'B' || data[1] != 'Z' || data[2] != 'h') return data;
        try (InputStream z = new BZip2CompressorInputStream(new java.io.ByteArrayInputStream(data))) {
            return readAll(z);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One req= command as asked: its head, content and the asking user. */
    public static final class Req {
        public final Backend backend;
        public final Store store;
        public final String cmd;
        public final JSONObject head;
        /** The content as sent: a JSONObject, a JSONArray or null. */
        public final Object content;
        final JSONObject replyHead = new JSONObject();
        private final JSONObject user;

        Req(Backend b, String cmd, JSONObject head, Object content) {
            this.backend = b;
            this.store = b.store;
            this.cmd = cmd;
            this.head = head;
            this.content = content;
            this.user = store.user(head.optString("session_id", null), head.optString("user_id", "").trim());
        }

        /** The asking user; refuses the command when nobody is known by the session or user id. */
        public JSONObject user() {
            if (user == null) throw new Fail(401, "会话已失效,请重新登录");
            return user;
        }

        public JSONObject c() {
            return content instanceof JSONObject ? (JSONObject) content : new JSONObject();
        }

        /** A content value as text; absent, and the text "null" the request builders write for a missing value, give "". */
        public String str(String key) {
            String v = c().optString(key, "").trim();
            return "null".equals(v) ? "" : v;
        }

        public int num(String key, int def) {
            try {
                return Integer.parseInt(str(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** Adds a field to the reply's head. */
        public void head(String key, Object value) throws JSONException {
            replyHead.put(key, value);
        }
    }

    /** One page request. */
    public static final class Http {
        public final HttpExchange ex;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final byte[] body;

        Http(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.body = readAll(ex.getRequestBody());
            String q = ex.getRequestURI().getRawQuery();
            for (String kv : q == null ? new String[0] : q.split("&")) {
                int i = kv.indexOf('=');
                if (kv.isEmpty()) continue;
                query.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }

        private static String dec(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        public String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }

        public void send(int status, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(data);
            }
        }

        public void text(String type, String s) throws IOException {
            send(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        public void json(Object o) throws IOException {
            text("application/json", o.toString());
        }

        /** A plain HTML page; inner is already escaped HTML. */
        public void html(String title, String inner) throws IOException {
            text("text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                    + "content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title)
                    + "</h3>" + inner + "</body></html>");
        }

        /** The parts of a multipart/form-data body, in order (a name may come twice, as file and as text). */
        public List<Part> parts() {
            List<Part> out = new ArrayList<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int bi = type == null ? -1 : type.indexOf("boundary=");
            if (bi < 0) return out;
            byte[] sep = ("--" + type.substring(bi + 9).replace("\"", "").split(";")[0].trim())
                    .getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, sep, 0);
            while (at >= 0) {
                int start = at + sep.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, sep, hdrEnd < 0 ? start : hdrEnd);
                if (hdrEnd < 0 || next < 0) break;
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                int end = next - 2 >= hdrEnd + 4 ? next - 2 : next; // drop the CRLF before the boundary
                byte[] data = java.util.Arrays.copyOfRange(body, hdrEnd + 4, end);
                out.add(new Part(attr(headers, "name"), attr(headers, "filename"), data));
                at = next;
            }
            return out;
        }

        private static String attr(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** The first text part of that name (no file name), or "". */
        public String field(String name) {
            for (Part p : parts()) if (name.equals(p.name) && p.filename == null) return p.text();
            return "";
        }

        /** The first file part of that name, or null. */
        public Part file(String name) {
            for (Part p : parts()) if (name.equals(p.name) && p.filename != null) return p;
            return null;
        }
    }

    public static final class Part {
        public final String name, filename;
        public final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Builds a JSONArray from values. */
    public static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }
}
