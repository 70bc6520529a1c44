/*
 * Four kinds that Variant.getType reports; ordinals follow the declaration order.
 */
package com.ibm.norbevia.tm1;

public enum VariantType {
	Null,
	Boolean,
	Real,
	String
}
