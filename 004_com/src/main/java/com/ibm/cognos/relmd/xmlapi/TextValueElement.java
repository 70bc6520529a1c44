/*
 * Exposes the single text value held by an API element.
 */
package com.ibm.cognos.relmd.xmlapi;

public interface TextValueElement {

	public String value();
	
}
