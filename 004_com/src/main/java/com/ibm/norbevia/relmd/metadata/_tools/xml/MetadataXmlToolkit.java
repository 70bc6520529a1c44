/*
 * Creates loaders, writers, merge sources, selection filters and handler chains, and runs XML
 * metadata read from an InputStream through them. Each stream method hands what it reads to the
 * MetadataObjectHandler passed last, so one step's handler can be the next step's input. Every
 * stream method declares the SAX, I/O and parser configuration exceptions of JAXP XML parsing.
 */
package com.ibm.norbevia.relmd.metadata._tools.xml;

import com.ibm.norbevia.relmd.metadata._schema._handlers.MetadataObjectHandler;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.MetadataSourceSelections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/*
 *   the term "load" refers to providing data to the Model instance
 *   Whereas "chain" refers to providing data to the next filter/merge/etc 
 */
public interface MetadataXmlToolkit {
	MetadataLoader metadataLoader ();
	MetadataWriter metadataWriter(OutputStream outputStream) throws IOException;
	
	MergeSource mergeSource ();
	
	/**
	 * Takes any number of handlers as varargs and returns a single handler that fits the chain
	 * arguments of the stream methods below.
	 */
	MetadataObjectHandler chainedMetadataObjectHandler(MetadataObjectHandler... handlers);
	
	/**
	 * Builds the filter that filter, mergeFiltered and delete take, from zero or more selections.
	 */
	MetadataSourceSelectionsFilter importSourceFilter(MetadataSourceSelections... selections);
	
	/*
	 * chained version
	 */
	void readModel (InputStream inputStream, MetadataObjectHandler chainModel) 
				throws SAXException, IOException, ParserConfigurationException;
	void filter (InputStream inputStream, MetadataSourceSelectionsFilter filter, MetadataObjectHandler chainFilter) 
			throws SAXException, IOException, ParserConfigurationException;
	void merge (InputStream inputStream, MergeSource mergeSource, MetadataObjectHandler chainMerge) 
			throws SAXException, IOException, ParserConfigurationException;
	/**
	 * Takes both a merge source and a selections filter, where merge and filter each take only one
	 * of them.
	 */
	void mergeFiltered (InputStream inputStream, MergeSource mergeSource, MetadataSourceSelectionsFilter filter, MetadataObjectHandler chainMerge) 
			throws SAXException, IOException, ParserConfigurationException;
	void delete (InputStream inputStream, MetadataSourceSelectionsFilter filter, MetadataObjectHandler chainDelete) 
			throws SAXException, IOException, ParserConfigurationException;
}
