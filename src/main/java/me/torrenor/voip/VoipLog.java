/*
 * Thin wrapper over android.util.Log that writes every message under one fixed tag and drops a
 * call unless the public static logLevel is at least that method's level constant.
 */
package me.torrenor.voip;

import android.util.Log;

public class VoipLog {

    public static int logLevel = VoipAndroid.LOG_DEBUG;

    private static String logTag = "VOIP";

    public static void d(String logStr) {
        if (logLevel >= VoipAndroid.LOG_DEBUG) {
            Log.d(logTag, logStr);
        }
    }

    public static void i(String logStr) {
        if (logLevel >= VoipAndroid.LOG_INFO) {
            Log.i(logTag, logStr);
        }
    }

    public static void w(String logStr) {
        if (logLevel >= VoipAndroid.LOG_WARNING) {
            Log.w(logTag, logStr);
        }
    }

    public static void e(String logStr) {
        if (logLevel >= VoipAndroid.LOG_ERROR) {
            Log.e(logTag, logStr);
        }
    }

}
