// Stand-in for the Hikvision VMSNetSDK (the VMS platform client; the real one talks to the
// platform through native code). It holds the platform's contents in memory: lines, control units,
// regions, cameras and devices are put in with the add* calls (nothing unless added), and every
// query answers from them, a page at a time, for a session that login opened. Play URLs are built
// from the server address and the camera id. Failures set the last error code and description.
package com.hikvision.vmsnetsdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class VMSNetSDK {
    private static final int ERR_BAD_ADDRESS = 1;
    private static final int ERR_BAD_PARAM = 2;
    private static final int ERR_NO_SESSION = 3;
    private static final int ERR_NOT_FOUND = 4;

    private static final VMSNetSDK INSTANCE = new VMSNetSDK();

    private final List<LineInfo> lines = new ArrayList<>();
    private final List<ControlUnitInfo> controlUnits = new ArrayList<>();
    private final Map<Integer, List<RegionInfo>> regionsOfUnit = new HashMap<>();
    private final Map<Integer, List<RegionInfo>> regionsOfRegion = new HashMap<>();
    private final Map<Integer, List<CameraInfo>> camerasOfUnit = new HashMap<>();
    private final Map<Integer, List<CameraInfo>> camerasOfRegion = new HashMap<>();
    private final Map<String, DeviceInfo> devices = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private int lastErrorCode;
    private String lastErrorDesc = "";

    public static VMSNetSDK getInstance() {
        return INSTANCE;
    }

    // ---- platform contents ----

    public synchronized void addLine(LineInfo line) {
        lines.add(line);
    }

    /** Adds a control unit under unit.parentID (0: top level). */
    public synchronized void addControlUnit(ControlUnitInfo unit) {
        controlUnits.add(unit);
    }

    /** Adds a region under the parent region, or directly under the control unit when parentRegionID is 0. */
    public synchronized void addRegion(int controlUnitID, int parentRegionID, RegionInfo region) {
        put(parentRegionID != 0 ? regionsOfRegion : regionsOfUnit,
                parentRegionID != 0 ? parentRegionID : controlUnitID, region);
    }

    /** Adds a camera to the region, or directly to the control unit when regionID is 0. */
    public synchronized void addCamera(int controlUnitID, int regionID, CameraInfo camera) {
        put(regionID != 0 ? camerasOfRegion : camerasOfUnit, regionID != 0 ? regionID : controlUnitID, camera);
    }

    public synchronized void addDevice(String deviceID, DeviceInfo device) {
        devices.put(deviceID, device);
    }

    /** Empties the platform and ends every session. */
    public synchronized void clear() {
        lines.clear();
        controlUnits.clear();
        regionsOfUnit.clear();
        regionsOfRegion.clear();
        camerasOfUnit.clear();
        camerasOfRegion.clear();
        devices.clear();
        sessions.clear();
    }

    // ---- SDK calls ----

    public synchronized boolean getLineList(String servAddr, List<LineInfo> lineList) {
        if (!checkAddress(servAddr) || !checkOut(lineList)) {
            return false;
        }
        lineList.addAll(lines);
        return ok();
    }

    public synchronized boolean login(String servAddr, String userName, String password, int lineID,
                                      String macAddress, ServInfo servInfo) {
        if (!checkAddress(servAddr) || !checkOut(servInfo)) {
            return false;
        }
        if (userName == null || userName.isEmpty() || password == null) {
            return fail(ERR_BAD_PARAM, "user name or password missing");
        }
        boolean knownLine = false;
        for (LineInfo line : lines) {
            knownLine |= line.lineID == lineID;
        }
        if (!knownLine) {
            return fail(ERR_NOT_FOUND, "no line " + lineID);
        }
        servInfo.sessionID = UUID.randomUUID().toString().replace("-", "");
        servInfo.userID = userName;
        sessions.add(servInfo.sessionID);
        return ok();
    }

    public synchronized boolean getControlUnitList(String servAddr, String sessionID, int controlUnitID,
                                                   int numPerPage, int curPage, List<ControlUnitInfo> out) {
        if (!checkCall(servAddr, sessionID, out)) {
            return false;
        }
        List<ControlUnitInfo> children = new ArrayList<>();
        for (ControlUnitInfo unit : controlUnits) {
            if (unit.parentID == controlUnitID) {
                children.add(unit);
            }
        }
        return page(children, numPerPage, curPage, out);
    }

    public synchronized boolean getRegionListFromCtrlUnit(String servAddr, String sessionID, int controlUnitID,
                                                          int numPerPage, int curPage, List<RegionInfo> out) {
        return checkCall(servAddr, sessionID, out) && page(regionsOfUnit.get(controlUnitID), numPerPage, curPage, out);
    }

    public synchronized boolean getCameraListFromCtrlUnit(String servAddr, String sessionID, int controlUnitID,
                                                          int numPerPage, int curPage, List<CameraInfo> out) {
        return checkCall(servAddr, sessionID, out) && page(camerasOfUnit.get(controlUnitID), numPerPage, curPage, out);
    }

    public synchronized boolean getRegionListFromRegion(String servAddr, String sessionID, int regionID,
                                                        int numPerPage, int curPage, List<RegionInfo> out) {
        return checkCall(servAddr, sessionID, out) && page(regionsOfRegion.get(regionID), numPerPage, curPage, out);
    }

    public synchronized boolean getCameraListFromRegion(String servAddr, String sessionID, int regionID,
                                                        int numPerPage, int curPage, List<CameraInfo> out) {
        return checkCall(servAddr, sessionID, out) && page(camerasOfRegion.get(regionID), numPerPage, curPage, out);
    }

    public synchronized boolean getDeviceInfo(String servAddr, String sessionID, String deviceID, DeviceInfo out) {
        if (!checkCall(servAddr, sessionID, out)) {
            return false;
        }
        DeviceInfo device = devices.get(deviceID);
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
        if (!checkCall(servAddr, sessionID, out)) {
            return false;
        }
        if (!hasCamera(camerasOfUnit, cameraID) && !hasCamera(camerasOfRegion, cameraID)) {
            return fail(ERR_NOT_FOUND, "no camera " + cameraID);
        }
        String base = "rtsp://" + host(servAddr) + ":554/" + cameraID;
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

    // ---- helpers ----

    private static <T> void put(Map<Integer, List<T>> map, int key, T value) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }

    private static boolean hasCamera(Map<Integer, List<CameraInfo>> map, String cameraID) {
        for (List<CameraInfo> list : map.values()) {
            for (CameraInfo camera : list) {
                if (camera.cameraID != null && camera.cameraID.equals(cameraID)) {
                    return true;
                }
            }
        }
        return false;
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

    private boolean checkCall(String servAddr, String sessionID, Object out) {
        if (!checkAddress(servAddr) || !checkOut(out)) {
            return false;
        }
        return sessions.contains(sessionID) || fail(ERR_NO_SESSION, "not logged in");
    }

    private boolean checkOut(Object out) {
        return out != null || fail(ERR_BAD_PARAM, "no output object");
    }

    private boolean checkAddress(String servAddr) {
        return host(servAddr) != null || fail(ERR_BAD_ADDRESS, "bad server address " + servAddr);
    }

    private static String host(String servAddr) {
        try {
            String host = new URL(servAddr).getHost();
            return host == null || host.isEmpty() ? null : host;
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
