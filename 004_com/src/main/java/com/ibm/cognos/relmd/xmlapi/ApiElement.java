package com.ibm.cognos.relmd.xmlapi;

import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;

/**
 * Interface for an object representing an element (or sub-element) in the Relational Metadata XmlApi XSD.
 * 
 */
public interface ApiElement {

	/**
	 * @return the "api specification" envelope for the element [e.g. &lt;sourceSelections&gt; ]
	 */
	public XmlElement asXml();
	
}
