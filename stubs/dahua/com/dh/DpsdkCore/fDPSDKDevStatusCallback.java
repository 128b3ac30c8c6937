// Stand-in for the Dahua DPSDK's device status callback.
package com.dh.DpsdkCore;

public interface fDPSDKDevStatusCallback {
    void invoke(int nPDLLHandle, byte[] szDeviceId, int nStatus);
}
