// Stand-in for the Dahua DPSDK demo's ChannelInfoExt: a channel node's details in the group tree.
package com.dh.groupTree.bean;

/**
 * Setters store a channel's id, name, device id, type, state and rights; only the id and name can
 * be read back.
 */
public class ChannelInfoExt {
    private String szId;
    private String szName;
    private String deviceId;
    private int devType;
    private int state;
    private int right;

    public String getSzId() {
        return szId;
    }

    public void setSzId(String szId) {
        this.szId = szId;
    }

    public String getSzName() {
        return szName;
    }

    public void setSzName(String szName) {
        this.szName = szName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRight(int right) {
        this.right = right;
    }
}
