// Stand-in for the Dahua DPSDK's device-change callback (device added, moved or removed).
package com.dh.DpsdkCore;

public interface fDPSDKDeviceChangeCallback {
    void invoke(int nPDLLHandle, int nChangeType, byte[] szDeviceId, byte[] szDepCode, byte[] szNewOrgCode);
}
