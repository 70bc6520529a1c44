/*
 * Declares the factory and reader methods of the relational metadata XML API. Import and browse
 * requests can be built either from domain objects or from a parsed dom4j Element. Results are
 * read from an InputStream and pushed to caller-supplied handlers rather than returned. The read
 * methods declare SAX, IO and parser-configuration exceptions, so callers must deal with malformed
 * or unreadable input.
 */
package com.ibm.cognos.relmd.xmlapi;

import com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains.MetadataImportFunctionChain;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._tools.xml.ImportResultsMetadataBuilder;
import com.ibm.norbevia.relmd.metadata.browse.BrowseMetadataRequest;
import com.ibm.norbevia.relmd.metadata.browse._handlers.BrowsedObjectHandler;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseMetadataFunction;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataRequest;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataResult;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.results.ImportMetadataResultHandler;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.MetadataSourceSelections;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Element;
import org.xml.sax.SAXException;

public interface XmlApiToolkit {

	/**
	 * Builds an import request from a function chain, a source and the objects selected in it.
	 */
	public ImportMetadataRequest importMetadataRequest(MetadataImportFunctionChain importFunctionChain, MetadataSource metadataSource, MetadataObjectSelections metadataObjectSelections);
	
	public ImportMetadataResult importMetadataResult(
			Metadata metadata, ImportSummary summary			
	);
	
	/**
	 * Builds the same kind of request from its XML form instead of from objects.
	 */
	public ImportMetadataRequest importMetadataRequest(Element xml);

	/**
	 * Nothing is returned; results reach the caller only through importResultHandler, so any
	 * collected state lives in the handler.
	 */
	public void readImportResult(InputStream is, 
		ImportMetadataResultHandler importResultHandler) throws SAXException, IOException, ParserConfigurationException;

	/**
	 * The builder is tied to one effective source and one vendor type.
	 */
	public ImportResultsMetadataBuilder importMetadataResultBuilder(MetadataSource effectiveSource,
			Database.EVendorType vendorType);
	
	/**
	 * Takes any number of handlers and returns one, so several can be passed where
	 * readImportResult accepts a single handler.
	 */
	public ImportMetadataResultHandler compositeImportMetadataResultHandler(ImportMetadataResultHandler ... handlers);
	
	public BrowseMetadataRequest browseMetadataRequest(Element browseRequestXml);
	
	public BrowseMetadataRequest browseMetadataRequest(
			BrowseMetadataFunction browseMetadataFunction,
			MetadataSource effectiveSource);
	
	/**
	 * Works like readImportResult, but delivers each browsed object to browsedObjectHandler.
	 */
	public void readBrowseMetadataResult(InputStream is,
			BrowsedObjectHandler browsedObjectHandler) throws SAXException, IOException, ParserConfigurationException;

	public MetadataSourceToolkit metadataSourceToolkit();
	
	public MetadataSourceSelections metadataSourceSelections(MetadataSource effectiveSource, MetadataObjectSelections effectiveSelections);
	
	/** 
	 * Provides a way to represent an xml attribute independent of WHICH specific xml library is used 
	 * (currently dom4j, but can be specialized to other libs)
	 */
	public XmlAttribute attribute(String name, String value);
	
}
