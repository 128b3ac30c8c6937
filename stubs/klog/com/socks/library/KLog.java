// Stand-in for the KLog logging library's KLog: each call is handed on to android.util.Log at the
// same level; a call without a tag is tagged with the calling class's simple name.
package com.socks.library;

import android.util.Log;

public final class KLog {

    private KLog() {
    }

    public static void v(String tag, Object... msg) {
        Log.println(Log.VERBOSE, tag, join(msg));
    }

    public static void d(String tag, Object... msg) {
        Log.println(Log.DEBUG, tag, join(msg));
    }

    public static void i(Object msg) {
        Log.println(Log.INFO, callerTag(), String.valueOf(msg));
    }

    public static void i(String tag, Object... msg) {
        Log.println(Log.INFO, tag, join(msg));
    }

    public static void w(String tag, Object... msg) {
        Log.println(Log.WARN, tag, join(msg));
    }

    public static void e(Object msg) {
        Log.println(Log.ERROR, callerTag(), String.valueOf(msg));
    }

    public static void e(String tag, Object... msg) {
        Log.println(Log.ERROR, tag, join(msg));
    }

    /** "a" is KLog's assert level. */
    public static void a(String tag, Object... msg) {
        Log.println(Log.ASSERT, tag, join(msg));
    }

    private static String join(Object... msg) {
        if (msg == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : msg) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(o);
        }
        return sb.toString();
    }

    private static String callerTag() {
        // [0] callerTag, [1] the KLog method, [2] its caller.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length < 3) {
            return "KLog";
        }
        String name = trace[2].getClassName();
        name = name.substring(name.lastIndexOf('.') + 1);
        int inner = name.indexOf('$');
        return inner > 0 ? name.substring(0, inner) : name;
    }
}
