/*
 * Classifies heap usage percentages into four states, each holding a percent threshold, a
 * description and a time interval in milliseconds, and adds up time statistics per state.
 * fromMemoryLevel picks the highest state whose threshold the level reaches. adjustRange moves the
 * critical threshold within 75 to 100 and re-centers very high between high and critical.
 * Thresholds and statistics are held in the enum constants, so changes apply to the whole process.
 */
package com.norbevia.xqe.util.memory;

/**
 * MemoryStateEnum
 */

public enum MemoryStateEnum {
    NORMAL(1, "normal", 480000),
    HIGH(70, "high", 240000),
    VERYHIGH(80, "very high", 120000),
    CRITICAL(90, "critical", 60000);
    int percentThreshold;
    String description;
    long timeThreshold;
    long statistics = 0;

    public static final int DEFAULT_CRITICAL_PERCENTAGE = 90;
    public static final int MIN_CRITICAL_PERCENTAGE = 75;
    public static final int MAX_CRITICAL_PERCENTAGE = 100;


    MemoryStateEnum(int thePercentThreshold, String theDescription, long theTimeThreashold) {
        percentThreshold = thePercentThreshold;
        description = theDescription;
        timeThreshold = theTimeThreashold;
    }

    /** Returns the description of the state */
    public String toString() {
        return description;
    }

    static MemoryStateEnum fromMemoryLevel(long level) {
        // Checks run from highest to lowest, so the first match wins: level 85 fails the 90 check
        // and returns VERYHIGH, and anything below 70, including 0, returns NORMAL.
        if (level >= CRITICAL.percentThreshold) {
            return CRITICAL;
        }
        else if (level >= VERYHIGH.percentThreshold) {
            return VERYHIGH;
        }
        else if (level >= HIGH.percentThreshold) {
            return HIGH;
        }
        return NORMAL;
    }

    long getTimeThreshold() {
        return timeThreshold;
    }

    int getPercentThreshold() {
        return percentThreshold;
    }

    void setPercentThreshold(int thePercentThreshold) {
        percentThreshold = thePercentThreshold;
    }

    void setTimeThreshold(long theTimeThreshold) {
        timeThreshold = theTimeThreshold;
    }

    /** add to statistics for this entry */
    void updateStatistics(long milliseconds) {
        statistics += milliseconds;
    }

    /** reset statistics for ALL entries */
    static void resetStatistics() {
        for (MemoryStateEnum memoryState : values()) {
            memoryState.statistics = 0;
        }
    }

    /** total time in this state (ms) */
    public long getTotalTime() {
        return statistics;
    }
    
    public static void adjustRange(int criticalThreshold) {
        // Out-of-range values are ignored. With 80, CRITICAL becomes 80 and VERYHIGH becomes 70 +
        // (80 - 70)/2 = 75; integer division truncates, so 75 gives 72.
        if (criticalThreshold > MAX_CRITICAL_PERCENTAGE 
            || criticalThreshold < MIN_CRITICAL_PERCENTAGE) {
            //Invalid Percentage Range
            return;
        }
        //adjust range for critical
        CRITICAL.setPercentThreshold(criticalThreshold);
        //adjust range for very high
        VERYHIGH.setPercentThreshold(HIGH.getPercentThreshold() + (CRITICAL.getPercentThreshold() - HIGH.getPercentThreshold())/2);
    }
    
}
