package com.norbevia.xqe.util.pool;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * This class manages a pool of SAXParser objects.
 * This pool is shared across the entire XQE product.
 * 
 * Note that these objects are soft referenced by this pool. This means
 * that when the JVM runs low on memory, the pooled objects are removed.
 * When new ones are needed, they are created as needed.
 * 
 */

public final class XQESAXParserPool 
{
    /**
     * Standard SAX feature identifier that switches validation on or off on the XMLReader.
     */
    private static final String SAX_VALIDATION_NAMESPACE = "http://xml.org/sax/features/validation";
    
    private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";
    private static final String NEW_LINE = "\n";
    
    private static XQESAXParserPool instance = new XQESAXParserPool();
    
    private ObjectPool saxParserPool;
    
    // Disable constructor for singleton
    private XQESAXParserPool()
    {
        // Creates the pool
        saxParserPool = new SoftReferenceObjectPool( new SAXParserPoolableFactory() );
    }
    
    // Factory class that ensures that a SAXParserFactory can be created
    // when objects must be added to the pool as well as a SAX Parser
    // can be created and put into the pool
    private static class SAXParserPoolableFactory implements PoolableObjectFactory
    {
        /**
         * Created once when the class loads and used for every parser the pool makes. A default
         * factory yields non-validating parsers.
         */
        private static SAXParserFactory saxParserFactory;
        
        static
        {
            saxParserFactory = SAXParserFactory.newInstance();
        }
        
        public void activateObject(Object arg0) throws Exception
        {
            // Nothing to check here as our objects never become invalid
        }

        public void destroyObject(Object arg0) throws Exception
        {
            // Nothing to check here as our objects never become invalid
        }

        public Object makeObject() throws Exception
        {
            return saxParserFactory.newSAXParser();
        }

        public void passivateObject(Object arg0) throws Exception
        {
            // Nothing to check here as our objects never become invalid
        }

        public boolean validateObject(Object arg0)
        {
            return true;
        }
        
    }
    
    public static XQESAXParserPool getInstance()
    {
        return instance;
    }
    
    public SAXParser borrowParser() throws Exception
    {
        return (SAXParser)saxParserPool.borrowObject();
    }
    
    /**
     * Switches validation on for the pooled parser. returnParser switches it off again, so every
     * parser must go back through returnParser.
     */
    public SAXParser borrowValidatingParser() throws Exception
    {
        SAXParser aParser = (SAXParser)saxParserPool.borrowObject();
        aParser.getXMLReader().setFeature(SAX_VALIDATION_NAMESPACE, true);
        return aParser;
    }
    
    public void returnParser(SAXParser aParser) throws Exception
    {
        // Resets the flag for validation
        aParser.getXMLReader().setFeature(SAX_VALIDATION_NAMESPACE, false);
        // The reset must come before the parser re-enters the pool, because another thread may
        // borrow it at once. If setFeature throws, the parser is not returned.
        saxParserPool.returnObject(aParser);
    }
    
    public void clear() throws Exception
    {
        // Drops idle parsers only. Borrowed parsers can still be returned.
        saxParserPool.clear();
    }

    public void showStatus(Writer aWriter) throws IOException
    {
        // Append the number of active objects and inactive objects inside of the pool
        aWriter.write(NEW_LINE);
        // Writes a line such as "SAXParser pool ->\t# in use: 3, # of idle: 2" after a leading
        // newline, then flushes.
        aWriter.write( "SAXParser pool ->\t# in use: ");
        aWriter.write(String.valueOf(saxParserPool.getNumActive()));
        aWriter.write(STATUS_MSG_FRAGMENT);
        aWriter.write(String.valueOf(saxParserPool.getNumIdle()));
        aWriter.write(NEW_LINE);
        aWriter.flush();
    }
}
