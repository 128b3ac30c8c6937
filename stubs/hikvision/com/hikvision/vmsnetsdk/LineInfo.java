// Stand-in for the Hikvision VMSNetSDK's LineInfo: one network line of the VMS platform.
package com.hikvision.vmsnetsdk;

public class LineInfo {
    public int lineID;
}
