// Stands in for com.logging.util.Logger (a logger of unknown origin): writes through android.util.Log.
package com.logging.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "Logger";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
