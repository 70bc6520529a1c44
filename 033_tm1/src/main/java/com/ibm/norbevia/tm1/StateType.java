/*
 * Four state constants; ordinals follow the declaration order, so reordering them changes
 * ordinal() and compareTo.
 */
package com.ibm.norbevia.tm1;

public enum StateType {
	Running,
	Completed,
	Cancelled,
	Failed
}
