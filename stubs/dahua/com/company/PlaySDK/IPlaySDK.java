// Stand-in for the Dahua PlaySDK's IPlaySDK (the native stream decoder and player). Ports and
// their state (stream open, playing) are kept in memory; nothing is decoded, so no frame is shown
// and a snapshot fails. Nonzero means success, as for the real SDK.
package com.company.PlaySDK;

import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

public class IPlaySDK {
    private static final int MAX_PORTS = 500;

    private static class Port {
        boolean open;
        boolean playing;
    }

    private static final Map<Integer, Port> ports = new HashMap<>();

    /** Reserves the lowest free port (from 1); -1 when all are taken. */
    public static synchronized int PLAYGetFreePort() {
        for (int i = 1; i <= MAX_PORTS; i++) {
            if (!ports.containsKey(i)) {
                ports.put(i, new Port());
                return i;
            }
        }
        return -1;
    }

    public static synchronized int InitSurface(int port, SurfaceView view) {
        return ports.containsKey(port) && view != null ? 1 : 0;
    }

    public static synchronized int PLAYOpenStream(int port, byte[] fileHeader, int headerLen, int bufferSize) {
        Port p = ports.get(port);
        if (p == null || p.open || bufferSize <= 0) {
            return 0;
        }
        p.open = true;
        return 1;
    }

    public static synchronized int PLAYSetDecodeThreadNum(int port, int threads) {
        return ports.containsKey(port) && threads > 0 ? 1 : 0;
    }

    public static synchronized int PLAYPlay(int port, SurfaceView view) {
        Port p = ports.get(port);
        if (p == null || !p.open) {
            return 0;
        }
        p.playing = true;
        return 1;
    }

    /** Takes stream data; there is no decoder, so it goes nowhere. */
    public static synchronized int PLAYInputData(int port, byte[] data, int len) {
        Port p = ports.get(port);
        if (p == null || !p.open || data == null || len < 0 || len > data.length) {
            return 0;
        }
        return 1;
    }

    public static synchronized int PLAYPlaySoundShare(int port) {
        Port p = ports.get(port);
        return p != null && p.playing ? 1 : 0;
    }

    public static synchronized int PLAYStopSoundShare(int port) {
        return ports.containsKey(port) ? 1 : 0;
    }

    /** Saves the last decoded frame; nothing is ever decoded, so this always fails. */
    public static synchronized int PLAYCatchPicEx(int port, String path, int format) {
        return 0;
    }

    public static synchronized int PLAYStop(int port) {
        Port p = ports.get(port);
        if (p == null || !p.playing) {
            return 0;
        }
        p.playing = false;
        return 1;
    }

    public static synchronized int PLAYCloseStream(int port) {
        Port p = ports.get(port);
        if (p == null || !p.open) {
            return 0;
        }
        p.open = false;
        p.playing = false;
        return 1;
    }
}
