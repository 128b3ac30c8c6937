// Stand-in for the Dahua DPSDK's IDpsdkCore (the video platform client; the real one is native
// code). A plain stand-in with no platform behind it: every call answers 0 (success, as for the
// real SDK), and every query answers empty: no departments, devices or channels, no logical
// organisation tree, and an opened stream delivers no media data.
package com.dh.DpsdkCore;

public class IDpsdkCore {
    private static final int OK = 0;

    /** Handle 1; nothing is created. */
    public static int DPSDK_Create(int nType, Return_Value_Info_t handle) {
        handle.nReturnValue = 1;
        return OK;
    }

    public static int DPSDK_Destroy(int h) {
        return OK;
    }

    public static int DPSDK_SetLog(int h, byte[] path) {
        return OK;
    }

    public static int DPSDK_SetDPSDKStatusCallback(int h, fDPSDKStatusCallback cb) {
        return OK;
    }

    public static int DPSDK_Login(int h, Login_Info_t info, int timeout) {
        return OK;
    }

    public static int DPSDK_Logout(int h, int timeout) {
        return OK;
    }

    public static int DPSDK_SetCompressType(int h, int type) {
        return OK;
    }

    public static int DPSDK_SetDPSDKDeviceChangeCallback(int h, fDPSDKDeviceChangeCallback cb) {
        return OK;
    }

    public static int DPSDK_SetDPSDKDeviceStatusCallback(int h, fDPSDKDevStatusCallback cb) {
        return OK;
    }

    public static int DPSDK_SetDPSDKNVRChnlStatusCallback(int h, fDPSDKNVRChnlStatusCallback cb) {
        return OK;
    }

    public static int DPSDK_LoadDGroupInfo(int h, Return_Value_Info_t out, int timeout) {
        return OK;
    }

    public static boolean DPSDK_HasLogicOrg(int h) {
        return false;
    }

    /** The root department, empty. */
    public static int DPSDK_GetDGroupRootInfo(int h, Dep_Info_t out) {
        return OK;
    }

    /** No sub-departments and no devices. */
    public static int DPSDK_GetDGroupCount(int h, Get_Dep_Count_Info_t info) {
        return OK;
    }

    public static int DPSDK_GetDGroupInfo(int h, Get_Dep_Info_t info) {
        return OK;
    }

    public static int DPSDK_GetLogicRootDepInfo(int h, Dep_Info_Ex_t out) {
        return OK;
    }

    /** No nodes. */
    public static int DPSDK_GetLogicDepNodeNum(int h, byte[] coding, int nodeType, Return_Value_Info_t out) {
        return OK;
    }

    public static int DPSDK_GetLogicSubDepInfoByIndex(int h, byte[] coding, int index, Dep_Info_Ex_t out) {
        return OK;
    }

    public static int DPSDK_GetLogicID(int h, byte[] coding, int index, boolean isChannel, Return_Value_ByteArray_t out) {
        return OK;
    }

    public static int DPSDK_GetChannelInfoEx(int h, Get_Channel_Info_Ex_t info) {
        return OK;
    }

    public static int DPSDK_GetChannelInfoById(int h, byte[] channelId, Enc_Channel_Info_Ex_t out) {
        return OK;
    }

    public static int DPSDK_GetDevIdByChnId(int h, byte[] channelId, byte[] deviceId) {
        return OK;
    }

    public static int DPSDK_GetChannelStatus(int h, byte[] channelId, Return_Value_Info_t out) {
        return OK;
    }

    /** Sequence 0; no media data follows. */
    public static int DPSDK_GetRealStream(int h, Return_Value_Info_t seq, Get_RealStream_Info_t info,
                                          fMediaDataCallback cb, int timeout) {
        return OK;
    }

    public static int DPSDK_CloseRealStreamBySeq(int h, int seq, int timeout) {
        return OK;
    }
}
