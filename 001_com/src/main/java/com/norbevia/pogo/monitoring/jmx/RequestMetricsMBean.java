package com.norbevia.pogo.monitoring.jmx;

public interface RequestMetricsMBean {
}
