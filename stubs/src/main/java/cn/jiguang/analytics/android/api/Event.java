// Stands in for JAnalytics' Event (cn.jiguang.analytics.android.api): an event with its name and key/values.
package cn.jiguang.analytics.android.api;

import java.util.HashMap;
import java.util.Map;

public abstract class Event {

    final String eventId;
    final Map<String, String> extra = new HashMap<>();

    Event(String eventId) {
        this.eventId = eventId;
    }
}
