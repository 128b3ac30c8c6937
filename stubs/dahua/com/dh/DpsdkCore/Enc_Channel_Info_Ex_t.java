// Stand-in for the Dahua DPSDK's Enc_Channel_Info_Ex_t: an encoder channel (camera) of a device.
package com.dh.DpsdkCore;

public class Enc_Channel_Info_Ex_t {
    public byte[] szId = new byte[0];
    public byte[] szName = new byte[0];
    public byte[] szLatitude = new byte[0];
    public byte[] szLongitude = new byte[0];
    /** Right bits, read with com.dh.util.Utils.getChannelRight. */
    public int nRight;
    public int nCameraType;
}
