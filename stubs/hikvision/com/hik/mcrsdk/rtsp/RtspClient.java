// Stand-in for the Hikvision MCRSDK's RtspClient: the real initLib sets up the native RTSP
// library; this stand-in loads none, so there is nothing to set up.
package com.hik.mcrsdk.rtsp;

public class RtspClient {

    public static void initLib() {
    }
}
