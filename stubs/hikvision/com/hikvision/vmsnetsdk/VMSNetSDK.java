// Stand-in for the Hikvision VMSNetSDK (the VMS platform client; the real one talks to the
// platform through native code). It holds its own plain platform for each server address, built
// from the vehicles' video settings in the backend's data (stubs/server/data.json, or the file
// named by the system property backend.data) that name that address (ip:port): one line, one
// control unit, and for each such vehicle a device (its video terminal, with the video user name
// and password) and the device's cameras ("channels" of the settings, else 1), named
// "<plate>_通道<n>" and online as the vehicle is. Login takes a user name and password of one of
// those devices; every query answers for a session that login opened, a page at a time. Play URLs
// are built from the server address and the camera id. Failures set the last error code and
// description.
package com.hikvision.vmsnetsdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VMSNetSDK {
    private static final int ERR_BAD_ADDRESS = 1;
    private static final int ERR_BAD_PARAM = 2;
    private static final int ERR_NO_SESSION = 3;
    private static final int ERR_NOT_FOUND = 4;
    private static final int ERR_LOGIN = 5;
    private static final int LINE_ID = 1;
    private static final int CONTROL_UNIT_ID = 1;

    private static final VMSNetSDK INSTANCE = new VMSNetSDK();

    /** The platform at one server address. */
    private static final class Platform {
        String address;
        final List<CameraInfo> cameras = new ArrayList<>();
        final Map<String, DeviceInfo> devices = new HashMap<>();
    }

    private final Map<String, Platform> sessions = new HashMap<>();
    private int lastErrorCode;
    private String lastErrorDesc = "";

    public static VMSNetSDK getInstance() {
        return INSTANCE;
    }

    public synchronized boolean getLineList(String servAddr, List<LineInfo> lineList) {
        if (!checkOut(lineList) || platform(servAddr) == null) {
            return false;
        }
        LineInfo line = new LineInfo();
        line.lineID = LINE_ID;
        lineList.add(line);
        return ok();
    }

    public synchronized boolean login(String servAddr, String userName, String password, int lineID,
                                      String macAddress, ServInfo servInfo) {
        Platform platform = checkOut(servInfo) ? platform(servAddr) : null;
        if (platform == null) {
            return false;
        }
        if (lineID != LINE_ID) {
            return fail(ERR_NOT_FOUND, "no line " + lineID);
        }
        boolean known = false;
        for (DeviceInfo device : platform.devices.values()) {
            known |= device.userName.equals(userName) && device.password.equals(password);
        }
        if (!known) {
            return fail(ERR_LOGIN, "wrong user name or password");
        }
        servInfo.sessionID = UUID.randomUUID().toString().replace("-", "");
        servInfo.userID = userName;
        sessions.put(servInfo.sessionID, platform);
        return ok();
    }

    /** The platform's one control unit at the top level (controlUnitID 0); no unit below it. */
    public synchronized boolean getControlUnitList(String servAddr, String sessionID, int controlUnitID,
                                                   int numPerPage, int curPage, List<ControlUnitInfo> out) {
        if (session(servAddr, sessionID, out) == null) {
            return false;
        }
        ControlUnitInfo unit = new ControlUnitInfo();
        unit.controlUnitID = CONTROL_UNIT_ID;
        unit.name = "监控中心";
        return page(controlUnitID == 0 ? Collections.singletonList(unit) : null, numPerPage, curPage, out);
    }

    /** The platform has no regions. */
    public synchronized boolean getRegionListFromCtrlUnit(String servAddr, String sessionID, int controlUnitID,
                                                          int numPerPage, int curPage, List<RegionInfo> out) {
        return session(servAddr, sessionID, out) != null && page(null, numPerPage, curPage, out);
    }

    public synchronized boolean getCameraListFromCtrlUnit(String servAddr, String sessionID, int controlUnitID,
                                                          int numPerPage, int curPage, List<CameraInfo> out) {
        Platform platform = session(servAddr, sessionID, out);
        return platform != null
                && page(controlUnitID == CONTROL_UNIT_ID ? platform.cameras : null, numPerPage, curPage, out);
    }

    public synchronized boolean getRegionListFromRegion(String servAddr, String sessionID, int regionID,
                                                        int numPerPage, int curPage, List<RegionInfo> out) {
        return session(servAddr, sessionID, out) != null && page(null, numPerPage, curPage, out);
    }

    public synchronized boolean getCameraListFromRegion(String servAddr, String sessionID, int regionID,
                                                        int numPerPage, int curPage, List<CameraInfo> out) {
        return session(servAddr, sessionID, out) != null && page(null, numPerPage, curPage, out);
    }

    public synchronized boolean getDeviceInfo(String servAddr, String sessionID, String deviceID, DeviceInfo out) {
        Platform platform = session(servAddr, sessionID, out);
        if (platform == null) {
            return false;
        }
        DeviceInfo device = platform.devices.get(deviceID);
        if (device == null) {
            return fail(ERR_NOT_FOUND, "no device " + deviceID);
        }
        out.userName = device.userName;
        out.password = device.password;
        return ok();
    }

    /** Fills url1 (main stream) and url2 (sub stream) of a known camera; no stream is served. */
    public synchronized boolean getRealPlayURL(String servAddr, String sessionID, String cameraID, int streamType,
                                               RealPlayURL out) {
        Platform platform = session(servAddr, sessionID, out);
        if (platform == null) {
            return false;
        }
        boolean known = false;
        for (CameraInfo camera : platform.cameras) {
            known |= camera.cameraID.equals(cameraID);
        }
        if (!known) {
            return fail(ERR_NOT_FOUND, "no camera " + cameraID);
        }
        String base = "rtsp://" + platform.address.split(":")[0] + ":554/" + cameraID;
        out.url1 = base + "/main";
        out.url2 = base + "/sub";
        return ok();
    }

    public synchronized int getLastErrorCode() {
        return lastErrorCode;
    }

    public synchronized String getLastErrorDesc() {
        return lastErrorDesc;
    }

    /** The platform at this address, read from the vehicles' video settings; null (and the error set) if none. */
    private Platform platform(String servAddr) {
        Platform platform = new Platform();
        platform.address = address(servAddr);
        if (platform.address == null) {
            fail(ERR_BAD_ADDRESS, "bad server address " + servAddr);
            return null;
        }
        try {
            File data = new File(System.getProperty("backend.data", "stubs/server/data.json"));
            JSONArray vehicles = new JSONObject(new String(Files.readAllBytes(data.toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("vehicles");
            for (int i = 0; i < vehicles.length(); i++) {
                JSONObject vehicle = vehicles.getJSONObject(i);
                JSONObject video = vehicle.optJSONObject("video");
                if (video == null || !(video.optString("ip") + ":" + video.optString("port")).equals(platform.address)) {
                    continue;
                }
                DeviceInfo device = new DeviceInfo();
                device.userName = video.optString("username");
                device.password = video.optString("password");
                String deviceID = video.optString("terminal");
                platform.devices.put(deviceID, device);
                for (int n = 1; n <= video.optInt("channels", 1); n++) {
                    CameraInfo camera = new CameraInfo();
                    camera.cameraID = deviceID + "_" + n;
                    camera.deviceID = deviceID;
                    camera.name = vehicle.optString("vehicle_code") + "_通道" + n;
                    camera.isOnline = vehicle.optInt("online") != 0;
                    platform.cameras.add(camera);
                }
            }
        } catch (Exception e) {
            fail(ERR_BAD_ADDRESS, "no platform data: " + e);
            return null;
        }
        if (platform.devices.isEmpty()) {
            fail(ERR_BAD_ADDRESS, "no platform at " + servAddr);
            return null;
        }
        return platform;
    }

    /** Pages are numbered from 1. */
    private <T> boolean page(List<T> all, int numPerPage, int curPage, List<T> out) {
        if (numPerPage <= 0 || curPage <= 0) {
            return fail(ERR_BAD_PARAM, "bad page " + curPage + "/" + numPerPage);
        }
        if (all != null) {
            long from = (long) (curPage - 1) * numPerPage;
            for (long i = from; i < all.size() && i < from + numPerPage; i++) {
                out.add(all.get((int) i));
            }
        }
        return ok();
    }

    /** The platform of a session that login opened at this address; null (and the error set) if none. */
    private Platform session(String servAddr, String sessionID, Object out) {
        if (!checkOut(out)) {
            return null;
        }
        Platform platform = sessions.get(sessionID);
        if (platform == null || !platform.address.equals(address(servAddr))) {
            fail(ERR_NO_SESSION, "not logged in at " + servAddr);
            return null;
        }
        return platform;
    }

    private boolean checkOut(Object out) {
        return out != null || fail(ERR_BAD_PARAM, "no output object");
    }

    /** host:port of the address (port -1 if none given); null if it is no URL with a host. */
    private static String address(String servAddr) {
        try {
            URL url = new URL(servAddr);
            return url.getHost() == null || url.getHost().isEmpty() ? null : url.getHost() + ":" + url.getPort();
        } catch (MalformedURLException | NullPointerException e) {
            return null;
        }
    }

    private boolean ok() {
        lastErrorCode = 0;
        lastErrorDesc = "";
        return true;
    }

    private boolean fail(int code, String desc) {
        lastErrorCode = code;
        lastErrorDesc = desc;
        return false;
    }
}
