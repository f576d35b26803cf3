// Stands in for Tencent Mars xlog's Log front end (com.tencent.mars.xlog.Log): hands every call to
// the installed LogImp, or drops it while none is set.
package com.tencent.mars.xlog;

public class Log {

    public interface LogImp {
        void logI(String tag, String msg);

        void logE(String tag, String msg);

        void appenderFlush(boolean isSync);

        void appenderClose();
    }

    private static LogImp logImp;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static void i(String tag, String msg) {
        if (logImp != null) {
            logImp.logI(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logImp != null) {
            logImp.logE(tag, msg);
        }
    }

    public static void appenderFlush(boolean isSync) {
        if (logImp != null) {
            logImp.appenderFlush(isSync);
        }
    }

    public static void appenderClose() {
        if (logImp != null) {
            logImp.appenderClose();
        }
    }
}
