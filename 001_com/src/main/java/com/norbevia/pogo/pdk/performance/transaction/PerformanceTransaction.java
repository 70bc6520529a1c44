package com.norbevia.pogo.pdk.performance.transaction;

public interface PerformanceTransaction {
}
