package com.norbevia.xqe.metadata;

/**
 * The various types of a member.
 */
public enum MemberTypeEnum {
	/**
	 * A regular member, stored in the cube.
	 * */
	REGULAR("REGULAR"),
	/**
	 * A calculated member defined in the model/cube.
	 * */
	CALCULATED("CALCULATED"),
	/** A calculated member defined in the query. */
	QUERY_CALCULATION(""),
	/** A calculated member defined in the session. */
	SESSION_CALCULATION("SESSION_CALCULATION"),
	/** A calculated member defined in the global. */
	GLOBAL_CALCULATION("GLOBAL_CALCULATION"),
	/** A member of unknown type */
	UNKNOWN("UNKNOWN");
	
	/**
	 * Text form used to convert to and from the string types.
	 */
	private final String mddsStringType;
	private MemberTypeEnum(String theMDDSString){
		this.mddsStringType = theMDDSString;
	}
	public String toMDDSType() {
		return mddsStringType;
	}
	/**
	 * Unmatched strings, null included, give REGULAR. An empty string gives QUERY_CALCULATION,
	 * since it matches that value's text.
	 */
	public static MemberTypeEnum fromMDDSTypeString(String mddsType) {			
		for (MemberTypeEnum e : MemberTypeEnum.values()) {
			if (e.toMDDSType().equals(mddsType))
				return e;
		}
		// Fallback when nothing matches.
		return REGULAR;
	}
}
