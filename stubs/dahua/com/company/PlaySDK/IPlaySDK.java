// Stand-in for the Dahua PlaySDK's IPlaySDK (the native stream decoder and player). A plain
// stand-in: port 1, and every call answers 1 (success, as for the real SDK); nothing is decoded,
// so no frame is shown and a snapshot answers 0 (failed).
package com.company.PlaySDK;

import android.view.SurfaceView;

public class IPlaySDK {

    public static int PLAYGetFreePort() {
        return 1;
    }

    public static int InitSurface(int port, SurfaceView view) {
        return 1;
    }

    public static int PLAYOpenStream(int port, byte[] fileHeader, int headerLen, int bufferSize) {
        return 1;
    }

    public static int PLAYSetDecodeThreadNum(int port, int threads) {
        return 1;
    }

    public static int PLAYPlay(int port, SurfaceView view) {
        return 1;
    }

    /** Takes stream data; there is no decoder, so it goes nowhere. */
    public static int PLAYInputData(int port, byte[] data, int len) {
        return 1;
    }

    public static int PLAYPlaySoundShare(int port) {
        return 1;
    }

    public static int PLAYStopSoundShare(int port) {
        return 1;
    }

    /** Saves the last decoded frame; nothing is decoded, so this fails. */
    public static int PLAYCatchPicEx(int port, String path, int format) {
        return 0;
    }

    public static int PLAYStop(int port) {
        return 1;
    }

    public static int PLAYCloseStream(int port) {
        return 1;
    }

    public static int PLAYReleasePort(int port) {
        return 1;
    }
}
