// Stands in for com.logging.core.Logger (a logger of unknown origin): writes through android.util.Log.
package com.logging.core;

import android.util.Log;

public class Logger {

    private static final String TAG = "Logger";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
