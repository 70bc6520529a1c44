package com.norbevia.xqe.util.pool;

import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * This class manages a pool of XMLOutputFactory objects.
 * 
 * This pool is shared across the entire XQE product.
 * 
 * Note that these objects are soft referenced by this pool. This means
 * that when the JVM runs low on memory, the pooled objects are removed.
 * When new ones are needed, they are created as needed.
 * 
 */

public final class XQEXMLOutputFactoryPool
{
    private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";
    private static final String NEW_LINE = "\n";

    /**
     * Built once when the class loads, so every caller shares one pool.
     */
    private static XQEXMLOutputFactoryPool instance = new XQEXMLOutputFactoryPool();

    private ObjectPool xmlOutputFactoryPool;

    // Disable constructor for singleton
    private XQEXMLOutputFactoryPool()
    {
        // Creates the pool
        xmlOutputFactoryPool = new SoftReferenceObjectPool( new XMLOutputFactoryPoolableFactory() );
    }

    // Factory class that creates the XMLOutputFactory instances put into
    // the pool and resets their configuration when they are returned
    private static class XMLOutputFactoryPoolableFactory implements PoolableObjectFactory
    {
        public void activateObject( Object arg0 ) throws Exception
        {
            // Nothing to check here as our objects never become invalid
        }

        public void destroyObject( Object arg0 ) throws Exception
        {
            // Nothing to check here as our objects never become invalid
        }

        public Object makeObject() throws Exception
        {
            // A new factory comes straight from StaxUtil.createXMLOutputFactory. It does not pass
            // through passivateObject before its first borrow.
            return StaxUtil.createXMLOutputFactory();
        }

        public void passivateObject( Object arg0 ) throws Exception
        {
            // Runs on every return and reapplies one fixed StaxUtil configuration. The properties
            // it sets are therefore back at those values for the next borrower.
            XMLOutputFactory theFactory = ( XMLOutputFactory ) arg0;
            StaxUtil.configureOutputFactory( theFactory, false );
        }

        public boolean validateObject( Object arg0 )
        {
            return true;
        }

    }

    public static XQEXMLOutputFactoryPool getInstance()
    {
        return instance;
    }

    public XMLOutputFactory borrowXMLOutputFactory() throws Exception
    {
        return ( XMLOutputFactory ) xmlOutputFactoryPool.borrowObject();
    }

    public void returnXMLOutputFactory( XMLOutputFactory aFactory ) throws Exception
    {
        // Only returned factories go through passivateObject. A factory that is never returned is
        // never reconfigured and stays counted as active.
        xmlOutputFactoryPool.returnObject( aFactory );
    }

    public void clear() throws Exception
    {
        // Drops idle factories only. Borrowed factories can still be returned.
        xmlOutputFactoryPool.clear();
    }

    public void showStatus( Writer aWriter ) throws IOException
    {
        // Append the number of active objects and inactive objects inside of the pool
        aWriter.write( NEW_LINE );
        // Writes a line such as "XMLOutputFactory pool ->\t# in use: 3, # of idle: 2" after a
        // leading newline, then flushes.
        aWriter.write( "XMLOutputFactory pool ->\t# in use: " );
        aWriter.write( String.valueOf( xmlOutputFactoryPool.getNumActive() ) );
        aWriter.write( STATUS_MSG_FRAGMENT );
        aWriter.write( String.valueOf( xmlOutputFactoryPool.getNumIdle() ) );
        aWriter.write( NEW_LINE );
        aWriter.flush();
    }
}
