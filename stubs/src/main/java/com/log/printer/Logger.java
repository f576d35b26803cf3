// Stands in for com.log.printer.Logger (a logger of unknown origin): writes through android.util.Log.
package com.log.printer;

import android.util.Log;

public class Logger {

    public static void debug(String msg) {
        Log.d("Logger", String.valueOf(msg));
    }
}
