package com.norbevia.mfw4j.utilities;

/**
 * Receives timing measurements of operations.
 *
 */
public interface IMFWUsageIndicator {       
    /**
     * Called with the name of the measured operation and the time it took.
     */
    public void logMeasurements(String measuredOperation, long measuredTime);    
}
