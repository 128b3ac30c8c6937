// Stand-in for the Hikvision MCRSDK entry class: the real one starts the native media client;
// this one loads no native library, so there is nothing to start.
package com.hik.mcrsdk;

public class MCRSDK {

    public static void init() {
    }

    /** Sets the SDK's log level and log file; the stand-in keeps no log of its own. */
    public static void setPrint(int level, String path) {
    }
}
