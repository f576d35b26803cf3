// Stands in for JAnalytics' CountEvent (cn.jiguang.analytics.android.api): a counted event.
package cn.jiguang.analytics.android.api;

public class CountEvent extends Event {

    public CountEvent(String eventId) {
        super(eventId);
    }

    public CountEvent addKeyValue(String key, String value) {
        extra.put(key, value);
        return this;
    }
}
