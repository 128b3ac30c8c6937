// Stand-in for the Dahua DPSDK's Login_Info_t: platform address and account for DPSDK_Login.
package com.dh.DpsdkCore;

public class Login_Info_t {
    public byte[] szIp;
    public int nPort;
    public byte[] szUsername;
    public byte[] szPassword;
    /** 0 UDP, 1 multicast, 2 TCP. */
    public int nProtocol;
}
