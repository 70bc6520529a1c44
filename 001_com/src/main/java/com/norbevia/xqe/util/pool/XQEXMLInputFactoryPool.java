package com.norbevia.xqe.util.pool;

import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLInputFactory;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * This class manages a pool of XMLInputFactory objects.
 * 
 * This pool is shared across the entire XQE product.
 * 
 * Note that these objects are soft referenced by this pool. This means
 * that when the JVM runs low on memory, the pooled objects are removed.
 * When new ones are needed, they are created as needed.
 * 
 */

public final class XQEXMLInputFactoryPool 
{
    private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";
    private static final String NEW_LINE = "\n";
    
    /**
     * Built once when the class loads, so every caller shares one pool.
     */
    private static XQEXMLInputFactoryPool instance = new XQEXMLInputFactoryPool();
    
    private ObjectPool xmlInputFactoryPool;
    
    // Disable constructor for singleton
    private XQEXMLInputFactoryPool()
    {
        // Creates the pool
        xmlInputFactoryPool = new SoftReferenceObjectPool( new XMLInputFactoryPoolableFactory() );
    }
    
    // Factory class that creates the XMLInputFactory instances put into
    // the pool and resets their configuration when they are returned
    private static class XMLInputFactoryPoolableFactory implements PoolableObjectFactory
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
            // A new factory comes straight from StaxUtil.createXMLInputFactory. It does not pass
            // through passivateObject before its first borrow.
            return StaxUtil.createXMLInputFactory();
        }

        public void passivateObject(Object arg0) throws Exception
        {
            // Runs on every return and reapplies one fixed StaxUtil configuration. The properties
            // it sets are therefore back at those values for the next borrower.
            XMLInputFactory theFactory = (XMLInputFactory)arg0;
            StaxUtil.configureInputFactory(theFactory, false, true, false);
        }

        public boolean validateObject(Object arg0)
        {
            return true;
        }
        
    }
    
    public static XQEXMLInputFactoryPool getInstance()
    {
        return instance;
    }
    
    public XMLInputFactory borrowXMLInputFactory() throws Exception
    {
        return (XMLInputFactory)xmlInputFactoryPool.borrowObject();
    }
        
    public void returnXMLInputFactory(XMLInputFactory aFactory) throws Exception
    {
        // Only returned factories go through passivateObject. A factory that is never returned is
        // never reconfigured and stays counted as active.
        xmlInputFactoryPool.returnObject(aFactory);
    }
    
    public void clear() throws Exception
    {
        // Drops idle factories only. Borrowed factories can still be returned.
        xmlInputFactoryPool.clear();
    }

    public void showStatus(Writer aWriter) throws IOException
    {
        // Append the number of active objects and inactive objects inside of the pool
        aWriter.write(NEW_LINE);
        // Writes a line such as "XMLInputFactory pool ->\t# in use: 3, # of idle: 2" after a
        // leading newline, then flushes.
        aWriter.write( "XMLInputFactory pool ->\t# in use: ");
        aWriter.write(String.valueOf(xmlInputFactoryPool.getNumActive()));
        aWriter.write(STATUS_MSG_FRAGMENT);
        aWriter.write(String.valueOf(xmlInputFactoryPool.getNumIdle()));
        aWriter.write(NEW_LINE);
        aWriter.flush();
    }
}
