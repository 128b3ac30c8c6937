// Stand-in for the Dahua DPSDK's media data callback (stream packets of an opened stream).
package com.dh.DpsdkCore;

public interface fMediaDataCallback {
    void invoke(int nPDLLHandle, int nSeq, int nMediaType, byte[] szNodeId, int nParamVal, byte[] szData, int nDataLen);
}
