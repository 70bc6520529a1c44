package com.norbevia.xqe.util.usage;

/**
 * This class provides snapshot of the indicator value.  Once value is obtained it is no longer
 * updated. 
 */
public class IndicatorSnapshot {
    private String category;
    private String name;
    private long value;
    
    /**
     * Values are copied in once; there are no setters, so later indicator changes do not reach the
     * snapshot.
     */
    IndicatorSnapshot(String theCategory, String theName, long theValue) {
        category = theCategory;
        name = theName;
        value = theValue;
    }
    
    /**
     * Obtains indicators category name
     * @return Indicator category name
     */
    public String getCategory() {
        return category;
    }
    
    /**
     * Obtains indicator name
     * @return indicator name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Obtains value of the indicator
     * @return indicator value
     */
    public long getValue() {
        return value;
    }
}
