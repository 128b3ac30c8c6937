// Stand-in for the Dahua DPSDK's Dep_Info_Ex_t: a department of the logical organisation tree.
package com.dh.DpsdkCore;

public class Dep_Info_Ex_t {
    public byte[] szCoding = new byte[0];
    public byte[] szDepName = new byte[0];
}
