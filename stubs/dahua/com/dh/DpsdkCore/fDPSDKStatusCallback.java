// Stand-in for the Dahua DPSDK's platform status callback.
package com.dh.DpsdkCore;

public interface fDPSDKStatusCallback {
    void invoke(int nPDLLHandle, int nStatus);
}
