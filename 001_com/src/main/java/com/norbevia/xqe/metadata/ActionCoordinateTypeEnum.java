package com.norbevia.xqe.metadata;

/**
 * This enum lists the action coordinate types that we support in XQE
 * The MDDSType is just a string representation used for MDDS
 *
 */
public enum ActionCoordinateTypeEnum {
	CUBE("cube"),
	DIMENSION("dimension"),
	LEVEL("level"),
	MEMBER("member"),
	CELL("cell")
	;
	
	private final String mddsStringType;
	
	ActionCoordinateTypeEnum(String theMDDSString) {
		this.mddsStringType = theMDDSString;
	}
	
    public String toMDDSType() {
        return (mddsStringType);
    }

	/**
	 * Linear search over values(); any ordinal outside 0 to 4 throws IllegalArgumentException.
	 * Reordering constants changes the mapping.
	 */
	public static ActionCoordinateTypeEnum valueOf(int ordinal) {
		for (ActionCoordinateTypeEnum e : ActionCoordinateTypeEnum.values()) {
			if (e.ordinal() == ordinal) return e;
		}
		StringBuilder buffer = new StringBuilder("Invalid ordinal (");
		buffer.append(ordinal);
		buffer.append(")");
		throw new IllegalArgumentException(buffer.toString());
	}
}
