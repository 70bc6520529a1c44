package com.norbevia.pogo.monitoring.jmx;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeChangeNotification;
import javax.management.NotificationBroadcasterSupport;

/**
 * Base of the metric MBeans: they send a notification when a metric changes.
 */
public class MetricNotificationSupport extends NotificationBroadcasterSupport {

    private final AtomicLong mSequenceNumber = new AtomicLong();

    public MetricNotificationSupport() {
        super();
    }

    /**
     * Tells the listeners that the metric (an attribute of this MBean) went from oldValue to
     * newValue.
     */
    public void sendAttributeChangedNotification(String attributeName, long oldValue, long newValue) {
        // Each notification takes the next sequence number, starting at 1. The atomic counter
        // keeps the numbers unique when metrics change on several threads. The old and new values
        // are boxed as Long, matching the declared type.
        sendNotification(new AttributeChangeNotification(this, mSequenceNumber.incrementAndGet(),
                System.currentTimeMillis(), attributeName + " changed", attributeName, Long.class.getName(),
                oldValue, newValue));
    }
}
