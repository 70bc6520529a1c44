/*
 * Reads a signon item as a CMObject, adding its credentials text and a lazily cached data source
 * connection name.
 */
package com.norbevia.xqe.bibushandler.content;

import org.dom4j.Element;

public class CMSignon extends CMObject
{
    
    protected static final String CREDENTIALS_PROPERTY = "credentials";

    private volatile String connectionName = null;
    
    CMSignon(Element itemElement)
    {
        super(itemElement);
    }
    
    public String getCredential()
    {
        return getStringProperty(CREDENTIALS_PROPERTY);
    }
    
    public String getConnectionName()
    {
        if (connectionName == null)
        {
            connectionName = getDataSourceConnectionName();
            if (connectionName != null)
            {
                return connectionName;
            }
            // Without a dataSourceConnectionName property, the name is cut from the search path: a
            // path containing dataSourceConnection[@name='Sales'] gives Sales.
            String searchPath = getSearchPath();
            if (searchPath != null)
            {
                connectionName = CMQuery.getSearchPathPropName(searchPath, "dataSourceConnection");
            }
        }

        return connectionName;
    }


}
