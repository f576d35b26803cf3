// Stands in for JAnalytics' JAnalyticsInterface (cn.jiguang.analytics.android.api): no analytics
// service is reachable, so events are logged locally and sent nowhere.
package cn.jiguang.analytics.android.api;

import android.content.Context;
import android.util.Log;

public class JAnalyticsInterface {

    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void setChannel(Context context, String channel) {
    }

    public static void init(Context context) {
    }

    public static void onEvent(Context context, Event event) {
        if (debug) {
            Log.d("JAnalytics", event.eventId + " " + event.extra + " (not sent)");
        }
    }
}
