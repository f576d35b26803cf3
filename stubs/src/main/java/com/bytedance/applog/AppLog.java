// Stands in for ByteDance AppLog (com.bytedance.applog): the analytics service is not reachable, so
// nothing is sent.
package com.bytedance.applog;

import android.content.Context;

public class AppLog {

    public static void setEnableLog(boolean enable) {
    }

    public static void init(Context context, InitConfig config) {
    }
}
