/*
 * Wraps a streaming reader whose data path is chosen from the request URL's path. Find queries
 * yield the docs array, and all-docs, view and search requests yield the rows array. For other
 * URLs the caller's path expression becomes the data path. The properties constructor first builds
 * the connection, and every iterator call is delegated to the inner reader.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.authentication.AuthenticationHelper;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;

public class CloudantReader implements JSONReader
{
    private static final String _ALL_DOCS = "_all_docs";
    private static final String _DESIGN = "_design";    
    private static final String _FIND = "_find";
    private static final String _VIEW = "_view";
    private static final String _SEARCH = "_search";
    
    private static final String DOCS = "$.docs";
    private static final String ROWS = "$.rows";
    
    private JSONReader reader;
    
    CloudantReader(URLConnection connection, String pathExpr) throws IOException
    {
        initialize(connection, connection.getURL().getPath(), pathExpr);
    }
    
    CloudantReader(AbstractConnection connection, Map<String,Object> properties, String pathExpr) throws IOException
    {
        this(AuthenticationHelper.createURLConnection(connection, properties), pathExpr);
    }
    
    private void initialize(URLConnection connection, String url, String pathExpr) throws IOException
    {
        // Checks run in order: a path ending in _find gives $.docs even if it also contains
        // _design, and /db/_design/d/_view/v gives $.rows.
        String dataPathExpr = "$";
        if (url.endsWith(_FIND))
        {
            dataPathExpr = DOCS;
        }
        else if (url.contains(_ALL_DOCS))
        {
            dataPathExpr = ROWS;
        }
        else if (url.contains(_DESIGN))
        {
            // A design path that is neither a view nor a search keeps "$" and passes the caller's
            // expression on unchanged.
            if (url.contains(_VIEW) || url.contains(_SEARCH))
            {
                dataPathExpr = ROWS;
            }
        }
        else
        {
            // The caller's expression moves into the data-path slot and null is passed as the
            // second expression.
            dataPathExpr = pathExpr;
            pathExpr = null;
        }

        
        reader = new StreamingJSONReader(connection, dataPathExpr, pathExpr);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean hasNext() 
    {
        return reader.hasNext();
    }

    /**
     * {@inheritDoc}
     */
    public Object next() {
        return reader.next();
    }

    /**
     * {@inheritDoc}
     */
    public void remove() {}
    
    /**
     * {@inheritDoc}
     */
    public void release() {
        reader.release();
    }
}
