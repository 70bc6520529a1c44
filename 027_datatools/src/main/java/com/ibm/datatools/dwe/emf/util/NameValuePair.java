/*
 * Mutable pair holding a name and a value in public fields, both null by default.
 */
package com.ibm.datatools.dwe.emf.util;

public class NameValuePair<NameType, ValueType> {
	public NameType name = null;
	public ValueType value = null;
	
	public NameValuePair() {
	}
	
	public NameValuePair(NameType name, ValueType value) {
		this.name = name;
		this.value = value;
	}

}
