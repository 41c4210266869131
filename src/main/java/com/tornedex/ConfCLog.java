/*
 * Static flags, read by CLog, choosing which log levels get written; verbose starts off, all
 * others on.
 */
package com.tornedex;

/**
 * Switches for the SDK log levels written by {@link CLog}
 */
class ConfCLog {
    static boolean showVerboseLogs = false;
    static boolean showDebugLogs = true;
    static boolean showInfoLogs = true;
    static boolean showErrorLogs = true;
    static boolean showWarningLogs = true;
    static boolean showWTFLogs = true;
}
