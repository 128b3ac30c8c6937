// Stand-in for the Dahua DPSDK's Return_Value_Info_t: an int output parameter.
package com.dh.DpsdkCore;

public class Return_Value_Info_t {
    public int nReturnValue;
}
