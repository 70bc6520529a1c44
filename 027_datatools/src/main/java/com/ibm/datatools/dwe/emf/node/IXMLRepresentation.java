/*
 * Contract for objects that render themselves as XML text; EVirtualNode implements it.
 */
package com.ibm.datatools.dwe.emf.node;

public interface IXMLRepresentation {
	
	public String toXML();
	
}
