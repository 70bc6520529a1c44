package com.norbevia.xqe.metadata;

/**
 * This class represents an enumeration of the ways that values can be
 * allocated to members from their parents. The allocation rule simply tells the
 * allocation code what to do if a rule is not set either on a dimension or a
 * cell.
 */
public enum AllocationRule {
	/**
	 * These two are the only rules.
	 */
	DEFAULT, 
	CONSTANT
}
