// Stand-in for the app's backend: the connectivity check the app's network watcher (ReactiveNetwork) asks for
// (generate_204), and the face login page (LoginByFace.aspx). Face matching is the platform's sign-in
// service and is not rebuilt: a JPEG photo signs in the user enrolled for face login on the chosen platform
// ("face_user" of the server in data.json); anything else is refused as not matching.
package backend;

import org.json.JSONObject;

final class LoginCmds {
    static void register(Backend b) {
        b.page("generate_204", h -> h.send(204, "text/plain", new byte[0]));
        b.page("LoginByFace.aspx", h -> {
            Backend.Part photo = h.file("pic_upload");
            JSONObject server = b.store.find("servers", "id", h.field("server"));
            JSONObject user = server == null ? null : b.store.find("users", "username", server.optString("face_user"));
            JSONObject out = new JSONObject();
            boolean jpeg = photo != null && photo.data.length > 2 && (photo.data[0] & 0xff) == 0xff && (photo.data[1] & 0xff) == 0xd8;
            if (!jpeg || user == null) {
                out.put("result", 400).put("items", "打卡失败,图片不匹配！").put("user_id", "0").put("session_id", "");
            } else {
                synchronized (b.store) {
                    out.put("result", 200).put("items", "识别成功: " + user.optString("name"))
                            .put("user_id", String.valueOf(user.optInt("id"))).put("session_id", b.store.newSession(user));
                }
            }
            // the app reads the JSON before the page's first '<'
            h.text("text/html", out + "<br/>");
        });
    }
}
