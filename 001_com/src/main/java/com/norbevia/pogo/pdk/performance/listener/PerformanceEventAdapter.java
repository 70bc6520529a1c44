package com.norbevia.pogo.pdk.performance.listener;

public class PerformanceEventAdapter {
}
