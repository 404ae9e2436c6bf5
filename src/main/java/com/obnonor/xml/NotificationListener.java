package com.obnonor.xml;

/**
 * Called before and after notifications are delivered.
 */
public interface NotificationListener {
    /**
     * Paired with afterNotification around each batch of notifications.
     */
    public void beforeNotification();

    public void afterNotification();
}
