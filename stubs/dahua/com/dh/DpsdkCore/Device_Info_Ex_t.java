// Stand-in for the Dahua DPSDK's Device_Info_Ex_t: an encoding device of the device tree.
package com.dh.DpsdkCore;

public class Device_Info_Ex_t {
    public byte[] szId = new byte[0];
    public byte[] szName = new byte[0];
    public byte[] szIP = new byte[0];
    public byte[] szUser = new byte[0];
    public byte[] szPassword = new byte[0];
    public int nPort;
    public int nFactory;
    public int nDevType;
    /** 1 online, 2 offline. */
    public int nStatus;
    public int nEncChannelChildCount;
}
