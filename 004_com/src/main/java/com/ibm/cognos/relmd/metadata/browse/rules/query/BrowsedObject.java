package com.ibm.cognos.relmd.metadata.browse.rules.query;

import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.Labeled;

/**
 * This interface encloses the results provided by a
 * metadata browse: a labeled database object that
 * can be rendered as XML.
 */
public interface BrowsedObject 
extends 
DatabaseObject, 
Labeled {
	//XML element tag for this element.
	public static final String TAGNAME = "browsedObject";
	
	/**
	 * Renders this browsed object as an XML element, using TAGNAME above as the element tag.
	 */
	XmlElement asXml();
}
