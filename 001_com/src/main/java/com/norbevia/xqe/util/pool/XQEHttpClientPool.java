package com.norbevia.xqe.util.pool;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * This class manages a pool of HttpClient objects.
 * 
 * This pool is shared across the entire XQE product.
 * 
 * Note that these objects are soft referenced by this pool. This means
 * that when the JVM runs low on memory, the pooled objects are removed.
 * When new ones are needed, they are created as needed.
 * 
 */

public final class XQEHttpClientPool 
{
    private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";
    private static final String NEW_LINE = "\n";
    
    /**
     * Built once when the class loads, so every caller shares one pool.
     */
    private static XQEHttpClientPool instance = new XQEHttpClientPool();
    
    private ObjectPool httpClientPool;
    
    // Disable constructor for singleton
    private XQEHttpClientPool()
    {
        // Creates the pool
        httpClientPool = new SoftReferenceObjectPool( new HttpClientPoolableFactory() );
    }
    
    /**
     * This class represents the factory that will be used by the SoftReferenceObjectPool to populate
     * the http client pool if it runs out of instances. This factory will also deal with inserting
     * objects back into the pool via the passivateObject method, invalidate objects via the 
     * validateObject method and kill objects via destroyObject.
     * 
     */
    private static class HttpClientPoolableFactory implements PoolableObjectFactory
    {
        public void activateObject(Object arg0) throws Exception 
        {
            // Nothing to check here as our objects never become invalid
        }

        public void destroyObject(Object arg0) throws Exception
        {
            // Nothing to check here as our objects never become invalid
        }

        /**
         * The soft-reference pool has no upper bound. When no idle client is left, a borrow calls
         * makeObject and the pool grows.
         */
        public Object makeObject() throws Exception
        {
            // Populates the pool with a new instance of an HttpClient
            return new HttpClient();
        }

        public void passivateObject(Object arg0) throws Exception
        {
            // Reset the client state before it goes back into the pool
            HttpClient aClient = (HttpClient)arg0;
            // Runs when a client is returned. A fresh HttpState drops the cookies and credentials
            // the previous borrower left, so they never reach the next borrower.
            aClient.setState(new HttpState());
        }

        public boolean validateObject(Object arg0)
        {
         // Nothing to check here as our objects never become invalid
            return true;
        }
    }
    
    /**
     * @return The unique instance of this singleton.
     */
    public static XQEHttpClientPool getInstance()
    {
        return instance;
    }
    
    /**
     * Borrows an HttpClient instance from the pool.
     * 
     * @return An HttpClient instance from the pool.
     * 
     * @throws Exception If it fails to get an instance from the pool.
     */
    public HttpClient borrowHttpClient() throws Exception
    {
        // Every borrowed client must come back through returnHttpClient. Otherwise the state reset
        // never runs and the client stays counted as active.
        return (HttpClient)httpClientPool.borrowObject();
    }
    
    /**
     * Returns a HttpClient instance to the pool.
     * 
     * @param aClient The HttpClient instance to return to the pool.
     * 
     * @throws Exception
     */
    public void returnHttpClient(HttpClient aClient) throws Exception
    {
        httpClientPool.returnObject(aClient);
    }
    
    /**
     * Clears all HttpClient instances from the pool.
     */
    public void clear() throws Exception
    {
        // Drops idle clients only. Clients that are currently borrowed are not affected and can
        // still be returned.
        httpClientPool.clear();
    }

    /**
     * Displays the current status of the pool.
     * 
     * @param aWriter The writer to write to.
     * 
     * @throws IOException
     */
    public void showStatus(Writer aWriter) throws IOException
    {
        // Append the number of active objects and inactive objects inside of the pool
        aWriter.write(NEW_LINE);
        // Writes a leading newline and then a line such as "HttpClient pool ->\t# in use: 3, # of
        // idle: 2". The writer is flushed but not closed.
        aWriter.write( "HttpClient pool ->\t# in use: ");
        aWriter.write(String.valueOf(httpClientPool.getNumActive()));
        aWriter.write(STATUS_MSG_FRAGMENT);
        aWriter.write(String.valueOf(httpClientPool.getNumIdle()));
        aWriter.write(NEW_LINE);
        aWriter.flush();
    }
}
