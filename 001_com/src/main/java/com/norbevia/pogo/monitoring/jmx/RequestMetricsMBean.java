package com.norbevia.pogo.monitoring.jmx;

/**
 * Management interface of the request metrics of a service; services extend it with their
 * own attributes.
 */
public interface RequestMetricsMBean {
}
