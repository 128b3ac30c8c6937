// Stand-in for the Dahua DPSDK's Get_Dep_Count_Info_t: in szCoding, out the department's numbers
// of sub-departments and devices.
package com.dh.DpsdkCore;

public class Get_Dep_Count_Info_t {
    public byte[] szCoding;
    public int nDepCount;
    public int nDeviceCount;
}
