// Stand-in for the Dahua DPSDK's IDpsdkCore (the video platform client; the real one is native
// code). Handles, logins and opened streams are kept in memory. The platform's device tree
// (departments, devices, channels) is put in with addDep/addDevice/addChannel (empty unless added)
// and the tree, device and channel queries answer from it. There is no logical organisation tree.
// Streams open for known channels and deliver no media data. 0 means success, as for the real SDK.
package com.dh.DpsdkCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IDpsdkCore {
    private static final int OK = 0;
    private static final int ERR_HANDLE = 1;
    private static final int ERR_NOT_LOGGED_IN = 2;
    private static final int ERR_PARAM = 3;
    private static final int ERR_NOT_FOUND = 4;

    private static int nextHandle = 1;
    private static int nextSeq = 1;
    /** handle -> logged in */
    private static final Map<Integer, Boolean> handles = new HashMap<>();
    /** stream sequence -> handle */
    private static final Map<Integer, Integer> streams = new HashMap<>();

    private static String rootCoding;
    private static final Map<String, Dep> deps = new LinkedHashMap<>();
    private static final Map<String, Device_Info_Ex_t> devices = new LinkedHashMap<>();
    private static final Map<String, List<Enc_Channel_Info_Ex_t>> channelsOfDevice = new HashMap<>();
    /** channel id -> device id */
    private static final Map<String, String> deviceOfChannel = new HashMap<>();

    private static class Dep {
        final String name;
        final List<String> subDeps = new ArrayList<>();
        final List<String> devices = new ArrayList<>();

        Dep(String name) {
            this.name = name;
        }
    }

    // ---- platform contents ----

    /** Adds a department; the one with a null parent is the root. */
    public static synchronized void addDep(String parentCoding, String coding, String name) {
        deps.put(coding, new Dep(name));
        if (parentCoding == null) {
            rootCoding = coding;
        } else {
            deps.get(parentCoding).subDeps.add(coding);
        }
    }

    public static synchronized void addDevice(String depCoding, Device_Info_Ex_t device) {
        String id = str(device.szId);
        devices.put(id, device);
        channelsOfDevice.put(id, new ArrayList<Enc_Channel_Info_Ex_t>());
        deps.get(depCoding).devices.add(id);
    }

    public static synchronized void addChannel(String deviceId, Enc_Channel_Info_Ex_t channel) {
        channelsOfDevice.get(deviceId).add(channel);
        deviceOfChannel.put(str(channel.szId), deviceId);
    }

    /** Empties the platform; handles stay. */
    public static synchronized void clear() {
        rootCoding = null;
        deps.clear();
        devices.clear();
        channelsOfDevice.clear();
        deviceOfChannel.clear();
    }

    // ---- handles and login ----

    public static synchronized int DPSDK_Create(int nType, Return_Value_Info_t handle) {
        handle.nReturnValue = nextHandle++;
        handles.put(handle.nReturnValue, false);
        return OK;
    }

    public static synchronized int DPSDK_Destroy(int h) {
        if (handles.remove(h) == null) {
            return ERR_HANDLE;
        }
        streams.values().removeIf(owner -> owner == h);
        return OK;
    }

    public static synchronized int DPSDK_SetLog(int h, byte[] path) {
        return check(h, false);
    }

    public static synchronized int DPSDK_SetDPSDKStatusCallback(int h, fDPSDKStatusCallback cb) {
        return check(h, false);
    }

    public static synchronized int DPSDK_Login(int h, Login_Info_t info, int timeout) {
        int ret = check(h, false);
        if (ret != OK) {
            return ret;
        }
        if (info == null || str(info.szIp).isEmpty() || info.nPort <= 0 || str(info.szUsername).isEmpty()) {
            return ERR_PARAM;
        }
        handles.put(h, true);
        return OK;
    }

    public static synchronized int DPSDK_Logout(int h, int timeout) {
        int ret = check(h, true);
        if (ret == OK) {
            handles.put(h, false);
            streams.values().removeIf(owner -> owner == h);
        }
        return ret;
    }

    public static synchronized int DPSDK_SetCompressType(int h, int type) {
        return check(h, false);
    }

    public static synchronized int DPSDK_SetDPSDKDeviceChangeCallback(int h, fDPSDKDeviceChangeCallback cb) {
        return check(h, false);
    }

    public static synchronized int DPSDK_SetDPSDKDeviceStatusCallback(int h, fDPSDKDevStatusCallback cb) {
        return check(h, false);
    }

    public static synchronized int DPSDK_SetDPSDKNVRChnlStatusCallback(int h, fDPSDKNVRChnlStatusCallback cb) {
        return check(h, false);
    }

    // ---- device tree ----

    public static synchronized int DPSDK_LoadDGroupInfo(int h, Return_Value_Info_t out, int timeout) {
        return check(h, true);
    }

    public static synchronized boolean DPSDK_HasLogicOrg(int h) {
        return false;
    }

    public static synchronized int DPSDK_GetDGroupRootInfo(int h, Dep_Info_t out) {
        int ret = check(h, true);
        if (ret != OK) {
            return ret;
        }
        if (rootCoding == null) {
            return ERR_NOT_FOUND;
        }
        out.szCoding = rootCoding.getBytes();
        out.szDepName = deps.get(rootCoding).name.getBytes();
        return OK;
    }

    public static synchronized int DPSDK_GetDGroupCount(int h, Get_Dep_Count_Info_t info) {
        int ret = check(h, true);
        if (ret != OK) {
            return ret;
        }
        Dep dep = deps.get(str(info.szCoding));
        if (dep == null) {
            return ERR_NOT_FOUND;
        }
        info.nDepCount = dep.subDeps.size();
        info.nDeviceCount = dep.devices.size();
        return OK;
    }

    /** Fills as many sub-departments and devices as the arrays hold. */
    public static synchronized int DPSDK_GetDGroupInfo(int h, Get_Dep_Info_t info) {
        int ret = check(h, true);
        if (ret != OK) {
            return ret;
        }
        Dep dep = deps.get(str(info.szCoding));
        if (dep == null) {
            return ERR_NOT_FOUND;
        }
        for (int i = 0; i < info.pDepInfo.length && i < dep.subDeps.size(); i++) {
            String coding = dep.subDeps.get(i);
            info.pDepInfo[i].szCoding = coding.getBytes();
            info.pDepInfo[i].szDepName = deps.get(coding).name.getBytes();
        }
        for (int i = 0; i < info.pDeviceInfo.length && i < dep.devices.size(); i++) {
            copyDevice(dep.devices.get(i), info.pDeviceInfo[i]);
        }
        return OK;
    }

    public static synchronized int DPSDK_GetLogicRootDepInfo(int h, Dep_Info_Ex_t out) {
        return noLogicOrg(h);
    }

    public static synchronized int DPSDK_GetLogicDepNodeNum(int h, byte[] coding, int nodeType, Return_Value_Info_t out) {
        return noLogicOrg(h);
    }

    public static synchronized int DPSDK_GetLogicSubDepInfoByIndex(int h, byte[] coding, int index, Dep_Info_Ex_t out) {
        return noLogicOrg(h);
    }

    public static synchronized int DPSDK_GetLogicID(int h, byte[] coding, int index, boolean isChannel, Return_Value_ByteArray_t out) {
        return noLogicOrg(h);
    }

    // ---- channels ----

    /** Fills as many of the device's channels as the array holds. */
    public static synchronized int DPSDK_GetChannelInfoEx(int h, Get_Channel_Info_Ex_t info) {
        int ret = check(h, true);
        if (ret != OK) {
            return ret;
        }
        List<Enc_Channel_Info_Ex_t> channels = channelsOfDevice.get(str(info.szDeviceId));
        if (channels == null) {
            return ERR_NOT_FOUND;
        }
        for (int i = 0; i < info.pEncChannelnfo.length && i < channels.size(); i++) {
            copyChannel(channels.get(i), info.pEncChannelnfo[i]);
        }
        return OK;
    }

    public static synchronized int DPSDK_GetChannelInfoById(int h, byte[] channelId, Enc_Channel_Info_Ex_t out) {
        int ret = checkChannel(h, channelId);
        if (ret == OK) {
            String id = str(channelId);
            for (Enc_Channel_Info_Ex_t c : channelsOfDevice.get(deviceOfChannel.get(id))) {
                if (str(c.szId).equals(id)) {
                    copyChannel(c, out);
                }
            }
        }
        return ret;
    }

    /** Copies the device id into the caller's zero-filled buffer. */
    public static synchronized int DPSDK_GetDevIdByChnId(int h, byte[] channelId, byte[] deviceId) {
        int ret = checkChannel(h, channelId);
        if (ret == OK) {
            byte[] id = deviceOfChannel.get(str(channelId)).getBytes();
            System.arraycopy(id, 0, deviceId, 0, Math.min(id.length, deviceId.length));
        }
        return ret;
    }

    /** A channel's status is its device's status. */
    public static synchronized int DPSDK_GetChannelStatus(int h, byte[] channelId, Return_Value_Info_t out) {
        int ret = checkChannel(h, channelId);
        if (ret == OK) {
            out.nReturnValue = devices.get(deviceOfChannel.get(str(channelId))).nStatus;
        }
        return ret;
    }

    // ---- streams ----

    /** Opens a live stream of a known channel; its sequence goes to seq. No media data follows. */
    public static synchronized int DPSDK_GetRealStream(int h, Return_Value_Info_t seq, Get_RealStream_Info_t info,
                                                       fMediaDataCallback cb, int timeout) {
        int ret = checkChannel(h, info.szCameraId);
        if (ret == OK) {
            seq.nReturnValue = nextSeq++;
            streams.put(seq.nReturnValue, h);
        }
        return ret;
    }

    public static synchronized int DPSDK_CloseRealStreamBySeq(int h, int seq, int timeout) {
        Integer owner = streams.get(seq);
        if (owner == null || owner != h) {
            return ERR_NOT_FOUND;
        }
        streams.remove(seq);
        return OK;
    }

    // ---- helpers ----

    private static int check(int h, boolean needLogin) {
        Boolean loggedIn = handles.get(h);
        if (loggedIn == null) {
            return ERR_HANDLE;
        }
        return needLogin && !loggedIn ? ERR_NOT_LOGGED_IN : OK;
    }

    private static int checkChannel(int h, byte[] channelId) {
        int ret = check(h, true);
        if (ret != OK) {
            return ret;
        }
        return deviceOfChannel.containsKey(str(channelId)) ? OK : ERR_NOT_FOUND;
    }

    private static int noLogicOrg(int h) {
        int ret = check(h, true);
        return ret != OK ? ret : ERR_NOT_FOUND;
    }

    private static void copyDevice(String id, Device_Info_Ex_t out) {
        Device_Info_Ex_t d = devices.get(id);
        out.szId = d.szId;
        out.szName = d.szName;
        out.szIP = d.szIP;
        out.szUser = d.szUser;
        out.szPassword = d.szPassword;
        out.nPort = d.nPort;
        out.nFactory = d.nFactory;
        out.nDevType = d.nDevType;
        out.nStatus = d.nStatus;
        out.nEncChannelChildCount = channelsOfDevice.get(id).size();
    }

    private static void copyChannel(Enc_Channel_Info_Ex_t c, Enc_Channel_Info_Ex_t out) {
        out.szId = c.szId;
        out.szName = c.szName;
        out.szLatitude = c.szLatitude;
        out.szLongitude = c.szLongitude;
        out.nRight = c.nRight;
        out.nCameraType = c.nCameraType;
    }

    /** Bytes up to the first NUL, as text. */
    private static String str(byte[] b) {
        if (b == null) {
            return "";
        }
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n).trim();
    }
}
