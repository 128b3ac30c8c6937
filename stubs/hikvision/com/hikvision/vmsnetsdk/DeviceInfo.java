// Stand-in for the Hikvision VMSNetSDK's DeviceInfo: an encoding device's login credentials.
package com.hikvision.vmsnetsdk;

public class DeviceInfo {
    public String userName;
    public String password;
}
