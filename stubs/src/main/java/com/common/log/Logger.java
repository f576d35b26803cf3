// Stands in for com.common.log.Logger (a logger of unknown origin): writes through android.util.Log.
package com.common.log;

import android.util.Log;

public class Logger {

    public static void log(String msg) {
        Log.v("Logger", String.valueOf(msg));
    }
}
