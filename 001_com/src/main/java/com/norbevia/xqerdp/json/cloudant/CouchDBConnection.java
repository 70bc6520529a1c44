package com.norbevia.xqerdp.json.cloudant;

import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.model.CapabilitiesKeyParts;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqerdp.json.JSONConnection;

import java.util.Locale;

/**
 * JSON data source instance for use with CouchDB data sources.
 * 
 */
public class CouchDBConnection extends JSONConnection {
    /** Capabilities instance to use */
    private IDataSourceCapabilities capabilities;
    /**
     * Create a new CouchDBConnection instance.
     * 
     * @param dataSource
     *            the dataSource instance to use
     */
    public CouchDBConnection(IDataSource dataSource) {
        super(dataSource);
        
        IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
        // The connection string is the only part of the cache key, so connections sharing it share
        // capabilities.
        String dataSourceString = dsConnection.getConnectionString(null);
        // Try to get the capabilities object from the cache.
        if (this.capabilities == null) {
            CapabilitiesKey key = new CapabilitiesKey(null, null, null, dataSourceString);
            this.capabilities = ProviderCapabilites.getInstance().getCapabilities(key);
        }
        // If the capabilities can not be obtained from the cache, get the
        // default capabilities.
        if (this.capabilities == null) {
            CapabilitiesKeyParts parts = new CapabilitiesKeyParts(null, null, null, null, null, dataSourceString);
            capabilities = dataSource.createCapabilities(parts, null);
        } else {
            // Capabilities found in the cache are pushed back onto the data source; newly created
            // ones are only kept here.
            dataSource.setCapabilities(capabilities);
        }
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqerdp.json.JSONConnection#connect(java.util.Locale)
     */
    @Override    
    public void connect( Locale runLocale ) {
        super.connect( runLocale );
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#getCapabilities()
     */
    @Override
    public IDataSourceCapabilities getCapabilities() {
        return this.capabilities;
    }
    /**
     * No query builder is provided for this connection.
     */
    @Override    
    public QueryFormatter getQueryBuilder( String apiType, boolean formatted ) {
        // Callers must handle a null formatter from this connection.
        return null;                
    }
}
