package com.norbevia.xqe.metadata;

/**
 * This enum lists the Dimension Types that we support in XQE
 * The MDDSType is just a string representation used for MDDS
 * 
 * The FMType is just a string representation used for FM
 *
 */
public enum DimensionTypeEnum {
	/**
	 * The trailing numbers are the ordinals that valueOf(int) relies on; keep them matching the
	 * declaration order.
	 */
	REGULAR("Regular", "regular"), 	// 0
	MEASURE("Measure","measure"), 	// 1
	TIME("Time","time"), 	// 2
	SAPTIME("SAPTime","SAPTime"), 	// 3
	/**
	 * Several business types share the FM string "regular", so converting back from FM gives
	 * REGULAR.
	 */
	ACCOUNT("Account","regular"), 	// 4
	SCENARIO("Scenario","regular"), 	// 5
	ORGANIZATION("Organization","regular"), 	// 6
	CUSTOMER("Customer","regular"), 	// 7
	GEOGRAPHY("Geography","regular"), 	// 8
	BUSINESS_UNIT("Business Unit","regular"), 	// 9
	PRODUCT("Product","regular"), 	// 10
	UNKNOWN("Unknown","unknown"), 	// 11
	CURRENCY("Currency","currency"), 	// 12
	ATTRIBUTE("attribute","attribute"), // 13
	INTERNAL("XQEInternal","xqeinternal") // 14
	;
	
	private final String mddsStringType;
	private final String fmStringType;
	
	DimensionTypeEnum(String theMDDSString, String theFMString) {
		this.mddsStringType = theMDDSString;
		this.fmStringType = theFMString;
	}
	
    public String toMDDSType() {
        return (mddsStringType);
    }

    public String toFMType() {
        return (fmStringType);
    }
    
    /**
     * FM strings must match exactly, e.g. "Regular" does not match. Shared strings resolve to the
     * first declared constant, and null or unmatched input gives REGULAR.
     */
    public static DimensionTypeEnum fromFMDimensionTypeString(String fmDimensionType){
    	for (DimensionTypeEnum dt : DimensionTypeEnum.values()) {
			if (dt.toFMType().equals(fmDimensionType))
				return dt;
		}
    	
    	// If we can't match, return the default regular
    	return REGULAR;
    }
    
    /**
     * Unmatched or null input returns REGULAR, not UNKNOWN.
     */
    public static DimensionTypeEnum fromMDDSTypeString(String mddsType){
       	for (DimensionTypeEnum dt : DimensionTypeEnum.values()) {
    		if (dt.toMDDSType().equals(mddsType))
    			return dt;
    	}
    	
    	// If we can't match, return the default regular
    	return REGULAR;
    }
	
	public static DimensionTypeEnum valueOf(int ordinal) {
		for (DimensionTypeEnum e : DimensionTypeEnum.values()) {
			if (e.ordinal() == ordinal) return e;
		}
		StringBuilder buffer = new StringBuilder("Invalid ordinal (");
		buffer.append(ordinal);
		buffer.append(")");
		throw new IllegalArgumentException(buffer.toString());
	}
}
