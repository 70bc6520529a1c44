package com.norbevia.xqe.util.pool;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;
import org.dom4j.io.SAXReader;

/**
 * This class manages a pool of SAXReader objects.
 * 
 * This pool is shared across the entire XQE product.
 * 
 * Note that these objects are soft referenced by this pool. This means
 * that when the JVM runs low on memory, the pooled objects are removed.
 * When new ones are needed, they are created as needed.
 * 
 */

public final class XQESAXReaderPool 
{
    private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";
    private static final String NEW_LINE = "\n";
    
    /**
     * Built once when the class loads, so every caller shares one pool.
     */
    private static XQESAXReaderPool instance = new XQESAXReaderPool();
    
    private ObjectPool saxReaderPool;
    
    // Disable constructor for singleton
    private XQESAXReaderPool()
    {
        // Creates the pool
        saxReaderPool = new SoftReferenceObjectPool( new SAXReaderPoolableFactory() );
    }
    
    // Factory class that creates the SAXReader instances
    // put into the pool
    private static class SAXReaderPoolableFactory implements PoolableObjectFactory
    {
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
            // The soft-reference pool has no upper bound. When no reader is idle, a borrow creates
            // a new one.
            return new SAXReader();
        }

        /**
         * Nothing is reset on return. Handlers or settings a borrower puts on a reader remain for
         * the next borrower.
         */
        public void passivateObject(Object arg0) throws Exception
        {
            // Nothing to check here as our objects never become invalid
        }

        public boolean validateObject(Object arg0)
        {
            return true;
        }
        
    }
    
    public static XQESAXReaderPool getInstance()
    {
        return instance;
    }
    
    public SAXReader borrowReader() throws Exception
    {
        return (SAXReader)saxReaderPool.borrowObject();
    }
        
    public void returnReader(SAXReader aReader) throws Exception
    {
        saxReaderPool.returnObject(aReader);
    }
    
    /**
     * Removes the reader from the pool for good instead of returning it, for a reader that should
     * not be reused. It then no longer counts as active.
     */
    public void invalidateReader(SAXReader aReader) throws Exception
    {
        saxReaderPool.invalidateObject(aReader);
    }
    
    public void clear() throws Exception
    {
        // Drops idle readers only. Borrowed readers can still be returned or invalidated.
        saxReaderPool.clear();
    }

    public void showStatus(Writer aWriter) throws IOException
    {
        // Append the number of active objects and inactive objects inside of the pool
        aWriter.write(NEW_LINE);
        // Writes a line such as "SAXReader pool ->\t# in use: 3, # of idle: 2" after a leading
        // newline, then flushes.
        aWriter.write( "SAXReader pool ->\t# in use: ");
        aWriter.write(String.valueOf(saxReaderPool.getNumActive()));
        aWriter.write(STATUS_MSG_FRAGMENT);
        aWriter.write(String.valueOf(saxReaderPool.getNumIdle()));
        aWriter.write(NEW_LINE);
        aWriter.flush();
    }
}
