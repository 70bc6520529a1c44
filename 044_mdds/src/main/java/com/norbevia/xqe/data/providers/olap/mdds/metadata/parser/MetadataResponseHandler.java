package com.norbevia.xqe.data.providers.olap.mdds.metadata.parser;

import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataRecordFactory;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataResponse;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Componenent handler for the metadata-response XML content.
 *
 */
public class MetadataResponseHandler extends MetadataResponseHandlerBase {
	
	/** The MetadataResponse this handler is populating */
	private MetadataResponse response = null;

	/** 
	 * The MetadataRecordFactory given to each new MetadataResponse when a
	 * new metadata-response document is parsed.
	 */
	private final MetadataRecordFactory factory;
	
	/*
	 * Constructs a new MetadataResponseHandler.
	 */
	protected MetadataResponseHandler(MetadataRecordFactory aFactory) {
		factory = aFactory;
	}
	
	@Override
	protected void releaseImpl() {
		response = null; 
	}

	@Override
	protected void resetImpl() {
		response = null;
	}

	@Override
	protected void consumeCurrent(XMLStreamReader reader) throws XMLStreamException {
		assertAtStartElement(reader, MetadataResponseParser.RESPONSE);
		// Each response element starts a fresh MetadataResponse, so a later response element in
		// the same parse replaces the earlier one.
		response = new MetadataResponse(factory);
	}
	
	protected MetadataResponse getMetadataResponse() {
		return response;
	}
	
}
