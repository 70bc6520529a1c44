package com.norbevia.pogo.monitoring.jmx;

import javax.management.NotificationBroadcasterSupport;

/**
 * Base of the metric MBeans: they send a notification when a metric changes.
 */
public class MetricNotificationSupport extends NotificationBroadcasterSupport {

    public MetricNotificationSupport() {
        super();
    }
}
