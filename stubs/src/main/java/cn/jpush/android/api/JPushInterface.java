// Stands in for JPush's JPushInterface (cn.jpush.android.api): no push service is reachable, so
// init, alias and tags are accepted and nothing is registered.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class JPushInterface {

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        Log.i("JPush", "push service not available");
    }

    public static void setAlias(Context context, int sequence, String alias) {
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
    }
}
