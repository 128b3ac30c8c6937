// Stand-in for the Dahua DPSDK's NVR channel status callback.
package com.dh.DpsdkCore;

public interface fDPSDKNVRChnlStatusCallback {
    void invoke(int nPDLLHandle, byte[] szChnlId, int nStatus);
}
