// Stand-in for the Hikvision VMSNetSDK's RegionInfo: a region of the VMS resource tree.
package com.hikvision.vmsnetsdk;

public class RegionInfo {
    public int regionID;
    public String name;
}
