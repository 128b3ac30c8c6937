/*
 * Wraps one HTTP GET to C.IP_QUERY_URL. lookup fetches and parses the JSON reply, queryIP pulls
 * its isp field, and H.getNetIp reads the ip field from the same call.
 */
package com.cymeto.gps_dispatch.utils;

import android.text.TextUtils;

import com.cymeto.gps_dispatch.L;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 查询 IP 对应的运营商(C.IP_QUERY_URL, 回复 JSON {"ip":..,"isp":..})。网络请求, 不要在 UI 线程调用。
 */
public class QueryHelper {

    /**
     * @param ip 要查询的 IP; 为空时查询本机的外网 IP
     * @return 运营商文字(例如含 "联通"、"移动"), 查询失败时为 ""
     */
    public static String queryIP(String ip) {
        JSONObject reply = lookup(ip);
        return reply == null ? "" : reply.optString("isp", "");
    }

    /** GET C.IP_QUERY_URL[?ip=..], 返回回复的 JSON, 失败时为 null。 */
    static JSONObject lookup(String ip) {
        HttpURLConnection conn = null;
        try {
            // The IP is URL-encoded into the query string. With no IP, the bare URL is requested
            // and the service answers for the caller's own address.
            String url = C.IP_QUERY_URL + (TextUtils.isEmpty(ip) ? "" : "?ip=" + URLEncoder.encode(ip, "UTF-8"));
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // A non-200 status yields null, as does any exception from connecting, reading or JSON
            // parsing. Connect and read each time out after 5 s.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            L.e("QueryHelper", "IP lookup failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
