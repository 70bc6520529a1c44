package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * An abstract data provider for OLAP data.
 * Extends the base IDataProvider interface.
 * 
 *
 */
public interface IOLAPDataProvider extends IDataProvider
{
    /**
     * Execute a query
     * 
     * @param queryContext The XDataContext for this operation
     * @param queryArgs The query arguments
     * @return An ICubeResultSet or other appropriate result set
     */
    public ICubeResultSet query(XDataContext queryContext, MDXQueryArguments queryArgs);

    /**
     * Returns the appropriate metadata provider for the given provider
     * 
     * @param arguments the query arguments
     * @return IOLAPMetadataProvider object associated with this specific provider
     */
    public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments arguments);

    /**
     * Builds the parameters that identify a pooled connection for this query.
     * DefaultConnectionSelector compares these to decide whether a pooled connection can serve the
     * request.
     */
    public ConnectionParameters createConnectionParameters(IExecutionEnvironment env, MDXQueryArguments queryArgs);
    /**
     * Returns the selector the pool uses to pick a reusable connection for this connection string
     * and context.
     */
    public IConnectionSelector getConnectionSelector(String  connectionString, Object aContext);
      
    /**
     * retrieves a context for the secure cache.
     * 
     * @param cp the connection parameters
     * @return context
     */
    public Object getSecurityContext(ConnectionParameters cp);
    
    /**
     * retrieve the name of the target for this set of connection parameters
     * @param cp the connection parameters
     * @param qArgs the query arguments
     * @return the unique id of the cube
     */
    public Object getCubeUniqueId(ConnectionParameters cp, MDXQueryArguments qArgs);

}
