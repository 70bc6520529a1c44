/*
 * Copies an existing V5ParameterValueItem's associated parameter, inclusive flag and its display,
 * internal, external and bound values into a new item, and lets the external value be set directly
 * from a string.
 */
package com.norbevia.xqe.query.parameters;

public class V5ParameterValueItemPattern extends V5ParameterValueItem {
	
	public V5ParameterValueItemPattern(V5ParameterValueItem parmValItem) {
		super(parmValItem.getAssociatedParameter());
		this.setInclusive(parmValItem.getInclusive());
		this.displayValue = parmValItem.displayValue;
		this.internalValue = parmValItem.internalValue;
		this.externalValue = parmValItem.externalValue;
		this.boundValue = parmValItem.boundValue;
	}
	
	public V5ParameterValueItemPattern() {
		super();
	}
	
	public void setExternalValue(String value) {
		this.externalValue = value;
	}

}
