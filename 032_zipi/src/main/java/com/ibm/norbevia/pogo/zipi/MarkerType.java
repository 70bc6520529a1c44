package com.ibm.norbevia.pogo.zipi;

import com.norbevia.pogo.util.PogoLogger;

/**
 * The types of Markers we support in performance tracing. 
 */
public enum MarkerType {
    REPORT(true),
    DASHBOARD(true),
    CUBE(true),
    SUMMARYON(true),
    SUMMARYOFF(true),
    ADHOC(true),
    CANCEL_SUMMARY_ON(true),
    NONE(false);

    /**
     * Cached once because values() returns a new array on every call; valueOf(int) indexes it by
     * ordinal.
     */
    private static final MarkerType[] values = values();
    private static final PogoLogger log = PogoLogger.getLogger();
    
    private final boolean isValid;
    
    MarkerType(boolean validMarker) {
        this.isValid = validMarker;
    }
    
    /**
     * Converts string to an enum.
     * @return  valid marker or MarkerType.NONE.
     */
    public static MarkerType safeValueOf(String value) {
        MarkerType type;
        try {
            // Matching ignores case, so "report" gives REPORT. A null value throws inside the try
            // and ends up as NONE.
            type = valueOf(value.toUpperCase());
        } catch (Exception e) {
            log.info("Invalid marker type: " + value, e);
            type = NONE;
        }
        return type;
    }

    /**
     * @return true for valid types, false for MarkerType.NONE. 
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * Converts an ordinal value to an enum.
     * @param type  MarkerType ordinal. 
     * @return The enum value or MarkerType.NONE for invalid values.
     */
    public static MarkerType valueOf(int type) {
        // The bounds check stops an ArrayIndexOutOfBoundsException. NONE's own ordinal is in
        // range, so passing it returns NONE with no log line.
        if (type >= 0 && type < values.length)
            return values[type];
        log.info("Invalid marker type: ", type);
        return NONE;
    }
    
}
