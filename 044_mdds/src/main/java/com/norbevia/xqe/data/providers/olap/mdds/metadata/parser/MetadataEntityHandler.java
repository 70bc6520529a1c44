package com.norbevia.xqe.data.providers.olap.mdds.metadata.parser;

import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataResponse;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataResponseEntity;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;

import java.util.ConcurrentModificationException;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Component handler for the "entity" elements of a metadata response.
 * Note: This class is not thread safe, but it can be used across threads in serial fashion.
 */
public class MetadataEntityHandler extends MetadataResponseHandlerBase {
	/** The MetadataResponseEntity this handler is populating */
	private MetadataResponseEntity entity = null;
	
	/** The MetadataRepsonseHandler using this handler */
	private final MetadataResponseHandler responseHanlder;
	
	/** The default locale needs to be passed down to the entities; so it can be
	 *  used to auto populate the caption.
	 */
	private Locale defaultLocale;
	
	/**
	 * Constructs a new MetadataEntityHandler.
	 */
	protected MetadataEntityHandler(MetadataResponseHandler theResponseHandler) {
		responseHanlder = theResponseHandler;
		defaultLocale = null;
	}

	@Override
	protected void releaseImpl() {
		entity = null;
	}

	@Override
	protected void resetImpl() {
		entity = null;
	}

	@Override
	protected void consumeCurrent(XMLStreamReader reader) throws XMLStreamException {
		assertAtStartElement(reader, MetadataResponseParser.ENTITY);
		// setDefaultLocale is called by MetadataResponseParser's constructor, so this guards
		// handlers built some other way.
		if(defaultLocale == null){
			throw new MDDSException(MDDSMessageKeys.MET_MISSING_RUN_LOCALE);
		}
		
		// Avoid lookup of "entity' by always using a local variable
		// Handle the case where the entity goes away due to external cleanup
		MetadataResponseEntity localEntity = new MetadataResponseEntity(defaultLocale);
		entity = localEntity;
		
		// Parse attributes
		int numAttributes = reader.getAttributeCount();
		for (int i = 0; i < numAttributes; i++) {
			String attribute =  reader.getAttributeLocalName(i);
			String value =  reader.getAttributeValue(i);
			// Attributes with empty local names are skipped; an unknown name throws from
			// addAttribute.
			if(attribute != null && value != null && attribute.length() > 0){
				localEntity.addAttribute(attribute, value);
			}
		}
		
		// Add the forging entity to the already parsed-entities
		MetadataResponse response = responseHanlder.getMetadataResponse();
		if(response != null){
			response.add(localEntity);
		}
		
		// At this point if the entity changed on us something went terribly wrong
		if(entity != localEntity){
			throw new ConcurrentModificationException("Concurrent access to MetadataEntityHandler not supported");
		}
	}
	
	/**
	 * Set the default locale, to be passed down to the entities; so it can be
	 *  used to auto populate the caption.
	 * @param theDefaultLocale
	 */
	public void setDefaultLocale(Locale theDefaultLocale){
		if(theDefaultLocale == null){
			throw new MDDSException(MDDSMessageKeys.MET_MISSING_RUN_LOCALE);
		}
		this.defaultLocale = theDefaultLocale;
	}
	
	/**
	 * This is used for the "alias" handler to update the "alias" information on the entity
	 * @return The current MetadataResponseEntity
	 */
	protected MetadataResponseEntity getMetadataEntity(){
		return entity;
	}
}
