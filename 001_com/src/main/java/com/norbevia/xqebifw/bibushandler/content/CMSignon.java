package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.DataSourceCredential;
import com.norbevia.developer.schemas.bibus._3.DataSourceSignon;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.xqe.bibushandler.content.ICMSignon;

import org.dom4j.Element;

/***
 * Stores the content of
 * a DataSourceSignon / Credential CM object
 */
public class CMSignon
    extends CMObject
    implements ICMSignon 
    {
    
    // CONSTANTS
    protected static final String CREDENTIALS_PROPERTY = "credentials";
    
    /**
     * Constructor CMSignon.
     * The data fed in is extracted from a CM query
     * @param itemElement
     */
    public CMSignon( Element itemElement )
    {
        super( itemElement );
    }
    
    /**
     * Constructor CMSignon.
     * The data fed in is extracted from a CM query
     * 
     * NOT EXPOSED TO INTERFACE
     * 
     * @param dsSignon
     */
    public CMSignon( DataSourceSignon dsSignon )
    {
        super( dsSignon );
        
        // add credential property to local list
        if (dsSignon.getCredentials().getValue() != null)
        {
            addProperty( PropEnum.credentials.toString(),
                         dsSignon.getCredentials().getValue());       
        }
        
    }
    
    
    /**
     * Constructor CMSignon.
     * The data fed in is extracted from a CM query
     * 
     * NOT EXPOSED TO INTERFACE
     * 
     * @param dsCredential
     */
    public CMSignon( DataSourceCredential dsCredential )
    {
        super( dsCredential );
        
        // add credential property to local list
        if (dsCredential.getCredentials().getValue() != null)
        {
            addProperty( PropEnum.credentials.toString(),
                         dsCredential.getCredentials().getValue());       
        }
        // This runs after the credentials are added. It stores the connection name that CM sends
        // on the credential so that getConnectionName() does not need to parse the search path.
        setDataSourceConnectionName(dsCredential); 
    }
    
    
    /**
     * Convenience method to get the credentials property
     * using the getProperty method
     
     * @return
     */
    @Override
    public String getCredential()
    {        
        // This reads the "credentials" key. The constructors store it under
        // PropEnum.credentials.toString(), so both must name the same property.
        return( getStringProperty(CREDENTIALS_PROPERTY) );    
    }   // end getCredential()
    
    
    /** 
     * Get connection name
     * -------------------
     * 
     * Get the connection name (e.g. '/connections/Great Outdoors Sales')
     * that the signon is based on
     * 
     * 
     * @return name of connection used for signon
     */
    private volatile String connectionName = null;
    @Override
    public String getConnectionName()
    {
        // The name is resolved lazily, preferring the stored data source connection name and
        // otherwise deriving it from the search path. A null result is not cached, so later calls
        // try again.
        if (connectionName == null)
        {
            String searchPath;
            
            /*
             * Use the stored data source connection name if present
             */
            connectionName = getDataSourceConnectionName();
            if (connectionName != null)
            {
                return(connectionName);
            }
            else /*otherwise derive it from the search path*/
            {
                searchPath = getSearchPath();
                
                if (searchPath != null)
                {
                    /*
                     * SearchPath is of the form:
                     *   ./connections/ConnectionName/signon[@id="xxx"]
                     *                 ^^^^^^^^^^^^^^^^^
                     * We want to extract this marked part
                     */
                    connectionName = CMQuery.getSearchPathPropName( searchPath, "dataSourceConnection" );
                    
                }   // end if search path present   
            }
        }   // end if connection name not already set
        return(connectionName);        
    }   // end getConnectionName( )

    
    /**
     * @param dsCredential
     */
    protected void setDataSourceConnectionName( DataSourceCredential dsCredential )
    {
        StringProp nameProp = dsCredential.getDataSourceConnectionName();
        if(null != nameProp)
        {
            setDataSourceConnectionName(nameProp.getValue());
        }
    }

    /**
     * Sets the given name as the DataSourceConnectionName property
     * 
     */
    protected void setDataSourceConnectionName( String dataSourceConnectionName )
    {
        // Assigned even when null, which resets any previously cached connection name. The
        // property is added only for a non-null name.
        connectionName = dataSourceConnectionName;
     
        if (null != connectionName)
        {
            addProperty("dataSourceConnectionName", connectionName);
        }
    }
    
}
