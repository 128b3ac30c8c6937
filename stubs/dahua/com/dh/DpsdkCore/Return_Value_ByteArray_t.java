// Stand-in for the Dahua DPSDK's Return_Value_ByteArray_t: a code (id) output parameter.
package com.dh.DpsdkCore;

public class Return_Value_ByteArray_t {
    public byte[] szCodeID = new byte[0];
}
