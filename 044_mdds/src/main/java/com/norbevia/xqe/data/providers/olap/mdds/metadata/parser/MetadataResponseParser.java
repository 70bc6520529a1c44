package com.norbevia.xqe.data.providers.olap.mdds.metadata.parser;

import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataRecordFactory;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataResponse;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQEXMLInputFactoryPool;
import com.norbevia.xqe.util.xml.stax.DocumentHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class parses an MDDS metadata-response XML document into a
 * MetadataResponse.
 *
 */
public class MetadataResponseParser {
	
	// Package and Public Class Constants used by entity handlers
	/** The default namespace to use when looking up elements */
	static final String DEFAULT_NAMESPACE = "";
	/** The QName (a pair of 'namespace' and local name) of the 'Response' element */
	static final QName RESPONSE = new QName(DEFAULT_NAMESPACE,"response");
	
	/** The QName (a pair of 'namespace' and local name) of the 'Entity' element */
	static final QName ENTITY = new QName(DEFAULT_NAMESPACE,"entity");
	
	/** The QName (a pair of 'namespace' and local name) of the 'Alias' element */
	static final QName ALIAS = new QName(DEFAULT_NAMESPACE,"alias");
		
	/**
	 *  The document handler representing the entry point handler 
	 *  for the document object when parsing an document XMLSteamReader
	 */
	private final DocumentHandler docHandler = new DocumentHandler();

	/** The component handler responsible for handling the 'Response' element */
	private final MetadataResponseHandler rootHandler;

	/** The handler responsible for handling all entity elements */
	private final MetadataEntityHandler entityHandler;

	/** The handler responsible for handling all alias elements */
	private final MetadataAliasHandler aliasHandler;
	
	/** Atomic boolean recording if this parser is currently in use or not. */
	private AtomicBoolean isInUse = new AtomicBoolean(false);

	
	/**
	 * Constructs a new MetadataResponseParser.
	 * @param defaultLocale - This will be used for caption generation.
	 */
	public MetadataResponseParser(Locale defaultLocale, MetadataRecordFactory aFactory) {
		// Handler wiring runs root, then entity, then alias; each child reads its parent's current
		// object during parsing.
		rootHandler = new MetadataResponseHandler(aFactory);
		entityHandler = new MetadataEntityHandler(rootHandler);
		aliasHandler = new MetadataAliasHandler(entityHandler);
		
		// Connect sub handlers
		rootHandler.registerSubHandler(ENTITY, entityHandler);
		
		// Register the documentHandler with the parser
		docHandler.setRootHandler(rootHandler);
		
		// Register Alias Field
		entityHandler.registerSubHandler(ALIAS, aliasHandler);
		
		// A null locale throws here, so a parser can never be built without one.
		entityHandler.setDefaultLocale(defaultLocale);

	}
	
	/**
	 * Instantiate the MetadataResponse object from an input stream containing the XML document describing the
	 * metadata. The input stream is closed afterwards.
	 * 
	 * @param istream
	 *            The input stream that contains the XML OLAP metadata-response payload. 
	 * 
	 * @return A newly constructed MetadataResponse instance.
	 *         
	 * @throws MDDSException
	 *             If a non-recoverable XML document parsing error is encountered
	 */
	public MetadataResponse parse(InputStream istream) throws MDDSException {
		XMLStreamReader xmlReader = null;
		try {
			// Every exception, including an MDDSException from deeper parsing, is wrapped in a new
			// MET_INVALID_RESPONSE MDDSException.
			xmlReader = createXMLStreamReader(new BufferedInputStream(istream));
			return parse(xmlReader);
		} catch (Exception e){
			handleUnexpectedFailure(e);
			throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE, e);
		} finally{
			if(xmlReader != null){
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
					MDDSLogger.getLogger("Metadata", LogLevel.WARN).
						log("Error closing XMLInputStream when reading MDDS metadata response.");
				}		
			}
			// The caller's stream is closed in every case, after the reader. Closing the reader
			// alone is not relied upon to close the stream.
			if(istream != null){
				try {
					istream.close();
				} catch (IOException e) {
					MDDSLogger.getLogger("Metadata", LogLevel.WARN).
						log("Error closing InputStream with MDDS metadata response.");
				}		
			}
		}

	}
	
	/**
	 * Helper method to handle and log unexpeted runtime exceptions.
	 * @param throwable the exception to log
	 */
	private static void handleUnexpectedFailure(Throwable throwable){
		MDDSLogger.getLogger("Metadata", LogLevel.ERROR).
		log(LogLevel.ERROR, "Unexpected MetadataResponseParser failure: ", throwable);
	}
	
	/**
	 * Instantiate the MetadataResponse object from a XMLStreamReader. The reader contains
	 * the XML metadata-response document. If the parser is already in use, a
	 * ConcurrentModificationException is thrown.
	 * 
	 * @param reader the XMLStreamReader containing the metadata content. This parameter
	 * can be null.
	 * 
	 * @return A newly constructed MetadataResponse instance, or null if the reader is null.
	 * 
	 * @throws MDDSException
	 *             If a non-recoverable documnt parsing error is encountered
	 */
	public MetadataResponse parse(XMLStreamReader reader) throws MDDSException {
		// The in-use flag is set here and cleared only by reset(), not on return or on failure;
		// each parse must be followed by reset() before the parser can be reused.
		if (isInUse.compareAndSet(false, true)){
			// A null reader is a parse call that parses nothing
			if(reader != null){
				try {
					docHandler.consume(reader);
					return rootHandler.getMetadataResponse();
				} catch (XMLStreamException e) {
					handleUnexpectedFailure(e);
					throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE, e);
				}
			} else {
				// A null reader still marks the parser as in use.
				return null;
			}
		} else {
			ConcurrentModificationException e = new ConcurrentModificationException("MetadataResponseParser already in use");
			e.fillInStackTrace();
			handleUnexpectedFailure(e);
			throw e; 
		}
	} 
		
	/**
	 * Reset the parser after it has been used, so the parser can be reused for 
	 * subsequent parse calls without recreating a new parser.
	 */
	public void reset() {
		// Only the entity handler is reset, which also resets the alias handler. The root handler
		// keeps the last response until the next response element replaces it.
		entityHandler.reset();
		// End of reset, make the parser unused again, ready for more parsing calls
		isInUse.set(false);
	}
	
	/**
	 * @return The in use state of the parser.
	 */
	public boolean isInUse(){
		return isInUse.get();
	}

	/*
	 * The XMLInputFactory is borrowed from the XQEXMLInputFactoryPool and returned after
	 * the reader has been created.
	 */
	static private XMLStreamReader createXMLStreamReader(InputStream istream) throws Exception {
		XMLInputFactory inputFactory = null;
		XMLStreamReader result = null;
		try {
			inputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
			// The stream is decoded as UTF-8 regardless of any encoding declared in the document.
			result = inputFactory.createXMLStreamReader(istream, "UTF-8");
		} finally {
			if (null != inputFactory) {
				// The factory is returned even when creating the reader fails.
				XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(inputFactory);
			}
		}
		return result;
	}

	
}
