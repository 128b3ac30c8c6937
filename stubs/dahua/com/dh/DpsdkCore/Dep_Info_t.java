// Stand-in for the Dahua DPSDK's Dep_Info_t: a department (group) of the device tree.
package com.dh.DpsdkCore;

public class Dep_Info_t {
    public byte[] szCoding = new byte[0];
    public byte[] szDepName = new byte[0];
}
