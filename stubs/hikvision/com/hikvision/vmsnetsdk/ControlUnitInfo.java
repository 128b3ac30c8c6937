// Stand-in for the Hikvision VMSNetSDK's ControlUnitInfo: a control centre of the VMS resource
// tree; parentID 0 means a top-level unit.
package com.hikvision.vmsnetsdk;

public class ControlUnitInfo {
    public int controlUnitID;
    public int parentID;
    public String name;
}
