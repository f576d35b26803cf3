// Stands in for Tencent Mars xlog's appender (com.tencent.mars.xlog.Xlog): writes plain-text lines
// to one file per day, <logDir>/<prefix>_yyyyMMdd.xlog.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {

    public static final int LEVEL_INFO = 2;
    private static final int LEVEL_ERROR = 4;
    public static final int AppednerModeAsync = 0;

    private static int level = LEVEL_INFO;
    private static String dir;
    private static String namePrefix;
    private static boolean consoleLog;
    private static String day;
    private static Writer writer;

    /**
     * The mode, cacheDir, cacheDays and pubKey arguments are ignored here. Unlike Mars xlog, there
     * is no cache directory, compression or encryption, and lines go as plain text straight into
     * logDir.
     */
    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir,
                                                 String nameprefix, int cacheDays, String pubKey) {
        Xlog.level = level;
        dir = logDir;
        namePrefix = nameprefix;
        new File(logDir).mkdirs();
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        consoleLog = isOpen;
    }

    private static synchronized void write(int lvl, String mark, String tag, String msg) {
        if (consoleLog) {
            android.util.Log.println(lvl == LEVEL_ERROR ? android.util.Log.ERROR : android.util.Log.INFO, tag, msg);
        }
        if (dir == null || lvl < level) {
            return;
        }
        Date now = new Date();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        try {
            if (writer == null || !today.equals(day)) {
                if (writer != null) {
                    writer.close();
                }
                day = today;
                writer = new FileWriter(new File(dir, namePrefix + "_" + today + ".xlog"), true);
            }
            writer.write("[" + mark + "][" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    + "][" + tag + "] " + msg + "\n");
        } catch (IOException e) {
            android.util.Log.e("Xlog", "write failed", e);
        }
    }

    @Override
    public void logI(String tag, String msg) {
        write(LEVEL_INFO, "I", tag, msg);
    }

    @Override
    public void logE(String tag, String msg) {
        write(LEVEL_ERROR, "E", tag, msg);
    }

    @Override
    public void appenderFlush(boolean isSync) {
        synchronized (Xlog.class) {
            try {
                if (writer != null) {
                    writer.flush();
                }
            } catch (IOException e) {
                android.util.Log.e("Xlog", "flush failed", e);
            }
        }
    }

    @Override
    public void appenderClose() {
        synchronized (Xlog.class) {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                android.util.Log.e("Xlog", "close failed", e);
            }
            writer = null;
            dir = null;
        }
    }
}
