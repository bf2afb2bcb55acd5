/*
 * Writes debug messages to logcat under one fixed tag.
 */
package com.personal.stickers;

import android.util.Log;

/**
 * 输出日志
 */
public class Logger {
    private static final String TAG = "Stickers";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
