/*
 * Wraps android.util.Log so verbose, error, info and debug messages are written only while the
 * static LOG_DEBUG flag is true; enable and disable flip that flag for every caller in the
 * process.
 */
package com.gallenia.libs.log;

import android.util.Log;

/**
 * 辅助追踪代码执行情况，通过LOG_DEBUG可以控制生产环境时关闭LOG
 */
public class Tracer {

    /**
     * 是否输出Log
     */
    public static boolean LOG_DEBUG = false;

    public static void enable(){
        LOG_DEBUG = true;
    }

    public static void disable(){
        LOG_DEBUG = false;
    }

    /**
     * Drops the message without calling Log when the flag is off.
     */
    public static void V(String tag, String msg) {

        if (LOG_DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void E(String tag, String msg) {
        if (LOG_DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void I(String tag, String msg) {
        if (LOG_DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void D(String tag, String msg) {
        if (LOG_DEBUG) {
            Log.d(tag, msg);
        }
    }
}
