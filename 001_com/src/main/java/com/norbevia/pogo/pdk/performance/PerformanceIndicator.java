package com.norbevia.pogo.pdk.performance;

public class PerformanceIndicator {
}
