// Stand-in for the Dahua DPSDK demo's Utils: reads a channel's right bits.
package com.dh.util;

public class Utils {

    /** True when the channel's rights include every bit of {@code right}. */
    public static boolean getChannelRight(int channelRights, long right) {
        return (channelRights & right) == right;
    }
}
