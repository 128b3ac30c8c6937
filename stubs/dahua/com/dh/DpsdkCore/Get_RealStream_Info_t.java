// Stand-in for the Dahua DPSDK's Get_RealStream_Info_t: which channel's live stream to open and
// how; szCameraId is a zero-padded buffer the caller copies the channel id into.
package com.dh.DpsdkCore;

public class Get_RealStream_Info_t {
    public byte[] szCameraId = new byte[64];
    public int nMediaType;
    public int nRight;
    public int nStreamType;
    public int nTransType;
}
