// Stand-in for the Dahua DPSDK's Get_Dep_Info_t: in szCoding, out the department's
// sub-departments and devices, into arrays sized by the constructor.
package com.dh.DpsdkCore;

public class Get_Dep_Info_t {
    public byte[] szCoding;
    public Dep_Info_t[] pDepInfo;
    public Device_Info_Ex_t[] pDeviceInfo;

    public Get_Dep_Info_t(int depCount, int deviceCount) {
        pDepInfo = new Dep_Info_t[depCount];
        for (int i = 0; i < depCount; i++) {
            pDepInfo[i] = new Dep_Info_t();
        }
        pDeviceInfo = new Device_Info_Ex_t[deviceCount];
        for (int i = 0; i < deviceCount; i++) {
            pDeviceInfo[i] = new Device_Info_Ex_t();
        }
    }
}
