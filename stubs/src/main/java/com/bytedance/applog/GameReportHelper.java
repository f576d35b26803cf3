// Stands in for ByteDance AppLog's GameReportHelper (com.bytedance.applog): sends nothing.
package com.bytedance.applog;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean isSuccess) {
    }
}
