/*
 * Lists interval qualifiers, each with a text descriptor and a byte code, and maps back to them
 * from a code, an exact descriptor, or any text containing a descriptor; start and end fields come
 * from splitting the descriptor at "to".
 */
package com.norbevia.xqe.data.types;

public enum IntervalQualifier {
	INTERVAL_UNKNOWN ("unknown",-1),
	INTERVAL_YEAR_TO_MONTH("year to month",0),
    INTERVAL_YEAR("year",1),
    INTERVAL_MONTH("month",2),
    INTERVAL_DAY_TO_HOUR("day to hour",3),
    INTERVAL_DAY_TO_MINUTE("day to minute",4),
    INTERVAL_DAY_TO_SECOND("day to second",5),
    INTERVAL_HOUR_TO_MINUTE("hour to minute",6),
    INTERVAL_HOUR_TO_SECOND("hour to second",7),
    INTERVAL_MINUTE_TO_SECOND("minute to second",8),
    INTERVAL_DAY("day",9),
    INTERVAL_HOUR("hour",10),
    INTERVAL_MINUTE("minute",11),
    INTERVAL_SECOND("second",12);

	private static final String TO = "to";

    private String descriptor;
    /**
     * Kept apart from Enum.ordinal(): INTERVAL_UNKNOWN holds -1 and every other constant one less
     * than its enum ordinal.
     */
    private byte ordinal;
    
    private IntervalQualifier(String theDescriptor, int index) {
    	this.descriptor = theDescriptor;
    	this.ordinal = (byte) index;
    }
    	
    public String getDescriptor() {
    	return descriptor;
    }
    
    public byte getOrdinal() {
    	return ordinal;
    }
    
    public String getStartField() {
    	// For "day to second" this yields "day"; a descriptor without "to", such as "day", comes
    	// back whole.
    	String[] parts = descriptor.split(IntervalQualifier.TO);
    	return parts[0].trim();
    }
    
    public String getEndField() {
    	String[] parts = descriptor.split(IntervalQualifier.TO);
    	if (parts.length > 1)
    		return parts[1].trim();
    	return null;
    }
    
    /**
     * Holds every constant but INTERVAL_UNKNOWN in code order, so map[n] has code n; compound
     * descriptors come before the single fields they start with.
     */
    private static IntervalQualifier[] map = {INTERVAL_YEAR_TO_MONTH, INTERVAL_YEAR, INTERVAL_MONTH, INTERVAL_DAY_TO_HOUR,
    	INTERVAL_DAY_TO_MINUTE, INTERVAL_DAY_TO_SECOND, INTERVAL_HOUR_TO_MINUTE, INTERVAL_HOUR_TO_SECOND, INTERVAL_MINUTE_TO_SECOND,
    	INTERVAL_DAY, INTERVAL_HOUR, INTERVAL_MINUTE, INTERVAL_SECOND};
    
    public static IntervalQualifier get(final int index) {
    	// Codes above 12 fall outside map and throw ArrayIndexOutOfBoundsException.
    	if(index >= 0)
    		return map[index];
    	else
    		return INTERVAL_UNKNOWN;
    }
    
    public static IntervalQualifier get(final String s) {
    	for (int i = 0; i < map.length; i++) {
			if (map[i].descriptor.compareToIgnoreCase(s)==0)
				return map[i];
		}
    	return INTERVAL_UNKNOWN;
    }
  
    public static IntervalQualifier getQualifierFromValue(String v) {
    	v = v.toLowerCase();
    	for (int i = 0; i < map.length; i++) {
			// First match in map order wins, so "interval day to second" gives
			// INTERVAL_DAY_TO_SECOND rather than INTERVAL_DAY.
			if (v.contains(map[i].descriptor))
				return map[i];			
		}
    	return IntervalQualifier.INTERVAL_UNKNOWN;
    }

}
