package com.resource;

import com.data.TempData;
import com.hikvision.vmsnetsdk.CameraInfo;
import com.hikvision.vmsnetsdk.ControlUnitInfo;
import com.hikvision.vmsnetsdk.RegionInfo;
import com.hikvision.vmsnetsdk.ServInfo;
import com.hikvision.vmsnetsdk.VMSNetSDK;
import com.callback.MsgCallback;
import com.callback.MsgIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one level of the video platform's resource tree for the session in TempData and reports
 * it to the callback as onMsg(MsgIds code, List of ControlUnitInfo/RegionInfo/CameraInfo), or the
 * failure code with a null list. Blocking: call it off the UI thread.
 */
public class ResourceControl {
    /** reqResList types: the top-level control units, the children of a control unit, of a region. */
    public static final int RES_TYPE_ROOT = 0;
    public static final int RES_TYPE_CTRL_UNIT = 1;
    public static final int RES_TYPE_REGION = 2;

    private static final int NUM_PER_PAGE = 10000;
    private static final int CUR_PAGE = 1;

    private final String servAddr;
    private MsgCallback callback;

    public ResourceControl(String servAddr) {
        this.servAddr = servAddr;
    }

    public void setCallback(MsgCallback callback) {
        this.callback = callback;
    }

    /**
     * @param resType one of the RES_TYPE_* values
     * @param id      the control unit or region id (not read for RES_TYPE_ROOT)
     */
    public void reqResList(int resType, int id) {
        ServInfo login = TempData.getIns().getLoginData();
        String session = login == null ? null : login.sessionID;
        VMSNetSDK sdk = VMSNetSDK.getInstance();
        List<Object> all = new ArrayList<>();
        if (resType == RES_TYPE_ROOT) {
            List<ControlUnitInfo> units = new ArrayList<>();
            if (!sdk.getControlUnitList(servAddr, session, 0, NUM_PER_PAGE, CUR_PAGE, units)) {
                send(MsgIds.GET_C_F_NONE_FAIL, null);
                return;
            }
            all.addAll(units);
            send(MsgIds.GET_C_F_NONE_SUC, all);
        } else if (resType == RES_TYPE_CTRL_UNIT) {
            List<ControlUnitInfo> units = new ArrayList<>();
            List<RegionInfo> regions = new ArrayList<>();
            List<CameraInfo> cameras = new ArrayList<>();
            if (!sdk.getControlUnitList(servAddr, session, id, NUM_PER_PAGE, CUR_PAGE, units)) {
                send(MsgIds.GET_CU_F_CU_FAIL, null);
            } else if (!sdk.getRegionListFromCtrlUnit(servAddr, session, id, NUM_PER_PAGE, CUR_PAGE, regions)) {
                send(MsgIds.GET_R_F_C_FAIL, null);
            } else if (!sdk.getCameraListFromCtrlUnit(servAddr, session, id, NUM_PER_PAGE, CUR_PAGE, cameras)) {
                send(MsgIds.GET_C_F_C_FAIL, null);
            } else {
                all.addAll(units);
                all.addAll(regions);
                all.addAll(cameras);
                send(MsgIds.GET_SUB_F_C_SUC, all);
            }
        } else if (resType == RES_TYPE_REGION) {
            List<RegionInfo> regions = new ArrayList<>();
            List<CameraInfo> cameras = new ArrayList<>();
            if (!sdk.getRegionListFromRegion(servAddr, session, id, NUM_PER_PAGE, CUR_PAGE, regions)) {
                send(MsgIds.GET_R_F_R_FAIL, null);
            } else if (!sdk.getCameraListFromRegion(servAddr, session, id, NUM_PER_PAGE, CUR_PAGE, cameras)) {
                send(MsgIds.GET_C_F_R_FAIL, null);
            } else {
                all.addAll(regions);
                all.addAll(cameras);
                send(MsgIds.GET_SUB_F_R_SUC, all);
            }
        } else {
            throw new IllegalArgumentException("unknown resource type " + resType);
        }
    }

    private void send(int code, List<Object> data) {
        if (callback != null) {
            callback.onMsg(code, data);
        }
    }
}
