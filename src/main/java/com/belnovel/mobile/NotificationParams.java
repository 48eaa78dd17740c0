/*
 * Immutable pair of a notification id and the Notification shown under that id while a service
 * runs in the foreground; both values are kept exactly as given.
 */
package com.belnovel.mobile;

import android.app.Notification;

/**
 * The notification a service shows while it runs in the foreground, and its id.
 */
public class NotificationParams {

    private final int id;
    private final Notification notification;

    public NotificationParams(int id, Notification notification) {
        this.id = id;
        this.notification = notification;
    }

    public int getId() {
        return id;
    }

    public Notification getNotification() {
        return notification;
    }
}
