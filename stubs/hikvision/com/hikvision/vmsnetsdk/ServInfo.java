// Stand-in for the Hikvision VMSNetSDK's ServInfo: what a VMS login returns (session id and user).
// The platform's server lists are not modelled and stay null.
package com.hikvision.vmsnetsdk;

public class ServInfo {
    public String sessionID;
    public String userID;
    public String magInfo;
    public String picServerInfo;
    public String ptzProxyInfo;
    public String userCapability;
    public String vmsList;
    public String vtduInfo;
    public String webAppList;
}
