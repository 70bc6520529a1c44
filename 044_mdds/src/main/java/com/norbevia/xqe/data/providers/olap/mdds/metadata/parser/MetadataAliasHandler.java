package com.norbevia.xqe.data.providers.olap.mdds.metadata.parser;

import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataResponseEntity;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Component handler for the "alias" elements of an entity.
 * Note: This class is not thread safe, but it can be used across threads in serial fashion.
 */
public class MetadataAliasHandler extends MetadataResponseHandlerBase {
	/** The MetadataEntityHandler this handler is populating */
	private MetadataEntityHandler entityHandler;
	
	/**
	 * Constructs a new MetadataAliasHandler.
	 */
	public MetadataAliasHandler(MetadataEntityHandler theEntityHandler) {
		entityHandler = theEntityHandler;
	}
	
	@Override
	protected void releaseImpl() {
	}

	@Override
	protected void resetImpl() {
	}

	@Override
	protected void consumeCurrent(XMLStreamReader reader) throws XMLStreamException {
		assertAtStartElement(reader, MetadataResponseParser.ALIAS);
		String locale = reader.getAttributeValue("", "locale");
		String caption = reader.getAttributeValue("", "Caption");
		MetadataResponseEntity entity = entityHandler.getMetadataEntity();
		// An alias without both a locale and a Caption is skipped; an invalid locale string throws
		// from addCaption.
		if(entity != null && locale != null && caption != null){
			entityHandler.getMetadataEntity().addCaption(locale , caption);
		}

		// There's no sub-elements for an alias
	}

}
