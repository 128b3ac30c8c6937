// Stand-in for the Dahua DPSDK's Get_Channel_Info_Ex_t: in szDeviceId, out the device's channels,
// into an array sized by the constructor.
package com.dh.DpsdkCore;

public class Get_Channel_Info_Ex_t {
    public byte[] szDeviceId;
    public Enc_Channel_Info_Ex_t[] pEncChannelnfo;

    public Get_Channel_Info_Ex_t(int channelCount) {
        pEncChannelnfo = new Enc_Channel_Info_Ex_t[channelCount];
        for (int i = 0; i < channelCount; i++) {
            pEncChannelnfo[i] = new Enc_Channel_Info_Ex_t();
        }
    }
}
