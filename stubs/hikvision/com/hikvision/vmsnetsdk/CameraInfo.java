// Stand-in for the Hikvision VMSNetSDK's CameraInfo: a camera of the VMS resource tree and the
// encoding device it belongs to.
package com.hikvision.vmsnetsdk;

public class CameraInfo {
    public String cameraID;
    public String deviceID;
    public String name;
    public boolean isOnline;

    @Override
    public String toString() {
        return "CameraInfo{cameraID=" + cameraID + ", deviceID=" + deviceID + ", name=" + name + ", isOnline=" + isOnline + "}";
    }
}
