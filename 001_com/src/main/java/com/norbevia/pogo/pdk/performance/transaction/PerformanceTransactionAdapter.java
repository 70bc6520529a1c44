package com.norbevia.pogo.pdk.performance.transaction;

public class PerformanceTransactionAdapter {
}
