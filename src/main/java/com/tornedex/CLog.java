/*
 * Routes SDK log messages to android.util.Log and drops each level unless its ConfCLog flag is
 * set. The one-argument overloads supply the fixed tag and delegate to the two-argument ones,
 * which do the filtering.
 */
package com.tornedex;

import android.util.Log;

/**
 * Wrapper class to handle the SDK log tool
 */
class CLog {
    /**
     * Every one-argument overload uses this tag; callers that pass their own tag to the
     * two-argument overloads bypass it.
     */
    private static String TAG = "TornedexSDK (2.2)";

    static void v(String message) {
        v(TAG, message);
    }

    static void d(String message) {
        d(TAG, message);
    }

    static void i(String message) {
        i(TAG, message);
    }

    static void e(String message) {
        e(TAG, message);
    }

    static void w(String message) {
        w(TAG, message);
    }

    static void wtf(String message) {
        wtf(TAG, message);
    }

    static void v(String tag, String message) {
        if (ConfCLog.showVerboseLogs)
            Log.v(tag, message);
    }

    static void d(String tag, String message) {
        if (ConfCLog.showDebugLogs)
            Log.d(tag, message);
    }

    static void i(String tag, String message) {
        if (ConfCLog.showInfoLogs)
            Log.i(tag, message);
    }

    static void e(String tag, String message) {
        if (ConfCLog.showErrorLogs)
            Log.e(tag, message);
    }

    static void w(String tag, String message) {
        if (ConfCLog.showWarningLogs)
            Log.w(tag, message);
    }

    static void wtf(String tag, String message) {
        if (ConfCLog.showWTFLogs)
            Log.wtf(tag, message);
    }
}
