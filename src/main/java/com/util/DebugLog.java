/*
 * Static wrappers pass a tag and message to KLog at debug, verbose, warn, info or error level, but
 * only while a shared process-wide flag is on; the flag starts true and setLogOption switches it.
 */
package com.util;

import com.socks.library.KLog;

/***
 * 
 * 描述：日志打印
 * 
 ***/
public class DebugLog {
	
 
    /**
     * Read by every level method, so one false call silences all of them from then on.
     */
    private static boolean DEBUG = true;
    
    public static void setLogOption(boolean isPrintLog){
    	DEBUG = isPrintLog;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private DebugLog() {
    }

    public static void debug(String tag, String desc) {
        if (DEBUG) {
        	KLog.d(tag, desc);
        }
    }
    public static void verbose(String tag, String desc) {
        if (DEBUG) {
        	KLog.v(tag, desc);
        }
    }
    public static void warn(String tag, String desc) {
        if (DEBUG) {
        	KLog.w(tag, desc);
        }
    }
    public static void info(String tag, String desc) {
        if (DEBUG) {
        	KLog.i(tag, desc);
        }
    }
    public static void error(String tag, String desc) {
        if (DEBUG) {
        	KLog.e(tag, desc);
        }
    }
    
 
}
