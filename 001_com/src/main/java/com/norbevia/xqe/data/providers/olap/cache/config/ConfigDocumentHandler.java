/*
 * Parses the root olapMetadataCacheService element of the cache configuration file into a
 * CacheServiceConfiguration. Timing children are parsed as longs and written directly to the
 * configuration's fields. Each cacheFactory child is handed to a shared CacheFactoryHandler, and
 * the built factory is registered right away.
 */
package com.norbevia.xqe.data.providers.olap.cache.config;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class ConfigDocumentHandler implements IStaxComponentHandler
{
    private static final String OLAP_METADATA_CACHE_SERVICE = "olapMetadataCacheService";
    private static final String MAINTENANCE_INTERVAL = "maintenanceInterval";
    private static final String CACHE_TIMEOUT = "cacheTimeout";
    private static final String FLUSH_INTERVAL = "flushInterval";
    private static final String CACHE_FACTORY = "cacheFactory";
    
    /**
     * Reused for every cacheFactory element; its result is read immediately after each consume,
     * before the next element replaces it.
     */
    private final CacheFactoryHandler factoryHandler = new CacheFactoryHandler();
    
    private final CacheServiceConfiguration configuration;
    
    ConfigDocumentHandler(CacheServiceConfiguration theConfiguation)
    {
        this.configuration = theConfiguation;
    }
    
    @Override
    public void consume(XMLStreamReader reader) throws XMLStreamException
    {
        StaxUtil.moveToElement(reader);
        // The root must be olapMetadataCacheService; a null namespace argument means any namespace
        // matches.
        reader.require(
            XMLStreamConstants.START_ELEMENT,
            null,
            ConfigDocumentHandler.OLAP_METADATA_CACHE_SERVICE);

        ChildElementIterator childIter = new ChildElementIterator(reader);
        
        // Children may come in any order and may repeat. For a repeated timing element the last
        // value wins.
        while(true == childIter.next())
        {
            String name = reader.getLocalName();
            
            if(name.equals(CACHE_TIMEOUT))
            {
                this.consumeCacheTimeout(reader);
            }
            else if(name.equals(FLUSH_INTERVAL))
            {
                this.consumeFlushInterval(reader);
            }
            else if(name.equals(MAINTENANCE_INTERVAL))
            {
                this.consumeMaintenanceInterval(reader);
            }
            else if(name.equals(ConfigDocumentHandler.CACHE_FACTORY)) {
                factoryHandler.consume(reader);
                // addFactory throws if this factory's name is already registered.
                this.configuration.addFactory(factoryHandler.getFactoryInstance());
            }
            else {
                 throw new XQERuntimeException(
                    XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
                    reader.getName(),
                    reader.getLocation().getLineNumber(),
                    reader.getLocation().getColumnNumber());
            }
        }
        
        // Reads the rest of the stream so the reader ends at END_DOCUMENT.
        while (reader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
            reader.next();
        }
    }
    
    private void consumeCacheTimeout(XMLStreamReader reader) throws XMLStreamException
    {
        // No range check is done, so zero or negative values are accepted, while non-numeric text
        // throws NumberFormatException.
        this.configuration.cacheTimeout = Long.parseLong(reader.getElementText());
    }
    
    private void consumeFlushInterval(XMLStreamReader reader) throws XMLStreamException
    {
        this.configuration.flushInterval = Long.parseLong(reader.getElementText());
    }
    
    private void consumeMaintenanceInterval(XMLStreamReader reader) throws XMLStreamException
    {
        this.configuration.maintenanceInterval = Long.parseLong(reader.getElementText()); 
    }
}
