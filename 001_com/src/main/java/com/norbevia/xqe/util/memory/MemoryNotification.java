/*
 * Carries one memory state change: the new state and its timestamp, the state and timestamp it
 * replaced, and the heap usage reported by the collector with its used percentage. The constructor
 * is package-private, so only code in this package creates instances, and the getters expose each
 * value.
 */
package com.norbevia.xqe.util.memory;

import java.lang.management.MemoryUsage;

/*
 * MemoryNotification
 */
public class MemoryNotification {
    MemoryStateEnum memoryState;
    long timestamp;
    MemoryStateEnum previousMemoryState;
    /**
     * Subtracting previousTimestamp from timestamp gives how long the previous state lasted.
     */
    long previousTimestamp;
    MemoryUsage reportedMemoryUsage;
    int usedMemoryPercentage;

    MemoryNotification(MemoryStateEnum theMemoryState, long theTimestamp,
                       MemoryStateEnum thePreviousMemoryState, long thePreviousTimestamp,MemoryUsage memoryUsage,int usedMemPct) {
        memoryState = theMemoryState;
        timestamp = theTimestamp;
        previousMemoryState = thePreviousMemoryState;
        previousTimestamp = thePreviousTimestamp;
        reportedMemoryUsage = memoryUsage;
        usedMemoryPercentage = usedMemPct;
    }

    public MemoryStateEnum getMemoryState() {
        return memoryState;
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    public MemoryStateEnum getPreviousMemoryState() {
        return previousMemoryState;
    }

    public long getPreviousTimestamp() {
        return previousTimestamp;
    }
    
    public MemoryUsage getMemoryUsage() {
        return reportedMemoryUsage;
    }
    
    public int getUsedMemoryPercentage() {
     return usedMemoryPercentage;
    }
    
}
