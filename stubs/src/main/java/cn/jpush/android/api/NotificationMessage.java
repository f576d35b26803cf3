// Stands in for JPush's NotificationMessage (cn.jpush.android.api): the notification a receiver is handed.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
