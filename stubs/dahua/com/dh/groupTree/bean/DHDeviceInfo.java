// Stand-in for the Dahua DPSDK demo's DHDeviceInfo: a device node's details in the group tree.
package com.dh.groupTree.bean;

/**
 * Setters store a device's id, name, address, port, account, channel count, factory, status and
 * type; only the device id can be read back.
 */
public class DHDeviceInfo {
    private String deviceId;
    private String deviceName;
    private String deviceIp;
    private int devicePort;
    private String userName;
    private String passWord;
    private int channelCount;
    private int factory;
    private int status;
    private int deviceType;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDevicePort(int devicePort) {
        this.devicePort = devicePort;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setFactory(int factory) {
        this.factory = factory;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setdeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
