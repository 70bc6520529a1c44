package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.norbevia.relmd.metadata.browse._handlers.BrowsedObjectHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/** 
 * The <code>I_BrowseResultReader</code> interface defines the contract
 * to be fulfilled by classes that support parsing of browse metadata result XML.
 */
public interface I_BrowseResultReader
{
    /** 
     * Reads the specified content stream and parses the
     * stream into a collection of browsed object elements.
     * @param contentStream stream containing the browsed object elements
     * @param browsedObjectHandler handler to call for each parsed browse list element
     */
	public void readBrowseResult(
			final InputStream contentStream,
			final BrowsedObjectHandler browsedObjectHandler )
		throws SAXException, IOException, ParserConfigurationException;

}
