package com.norbevia.xqe.ast;

import com.norbevia.xqe.util.xml.XMLWriter;

/**
 * Property is an extension node property.
 */
public interface IXQEProperty 
{
	/**
	 * Writes the property through the writer rather than returning a string.
	 */
	public void toXMLString(XMLWriter writer);
}
