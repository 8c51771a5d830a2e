package me.torrenor.voip;

import android.util.Log;

public class VoipLog {

    /**
     * Higher values log more: 3 or more logs debug, 2 info, 1 warnings, and 0 or more errors. A
     * negative value turns off all logging.
     */
    public static int logLevel = 3;

    private static String logTag = "VOIP";

    public static void d(String logStr) {
        if (logLevel >= 3) {
            Log.d(logTag, logStr);
        }
    }

    public static void i(String logStr) {
        if (logLevel >= 2) {
            Log.i(logTag, logStr);
        }
    }

    public static void w(String logStr) {
        if (logLevel >= 1) {
            Log.w(logTag, logStr);
        }
    }

    public static void e(String logStr) {
        if (logLevel >= 0) {
            Log.e(logTag, logStr);
        }
    }

}
