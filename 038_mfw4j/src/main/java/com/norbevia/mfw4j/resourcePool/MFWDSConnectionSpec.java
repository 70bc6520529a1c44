package com.norbevia.mfw4j.resourcePool;

import com.norbevia.mfw4j.utilities.MFWException;

/**
 * This class encapsulates the concrete connection and signon 
 * information resolved for a specific data source selection
 * criteria.
 * 
 */
public final class MFWDSConnectionSpec
{
	private String mDataSourceName    = null;
	private String mDataSourceType    = null;
	private String mConnectionName    = null;
	private String mConnectionString  = null;
	private String mSignonUID         = null;
	private String mSignonPWD         = null;
	private String mCubeAuthNamespace = null;
	private String mCubeAuthPassword  = null;
	private String mConnectionSearchPath = null;
    private String mTicket = null;
    private String mCryptoHandle = null;
	
	/**
	 * Public constructor for object - it does not resolve
	 * connection/signon; those values are supplied through the
	 * setters.
	 * 
	 * @param aDataSourceName canonical logical name for CM data source
	 */
	public MFWDSConnectionSpec(String aDataSourceName)
	{
		mDataSourceName = aDataSourceName;
	}

	/**
	 * Returns canonical logical name for data source.
	 * 
	 * @return canonical logical name for data source
	 */
	public String getLogicalName()
	{
		return mDataSourceName;
	}
	
	/**
	 * Returns datasource type name
	 * 
	 * @return string datasource type
	 */
	public String getDataSourceType()
	{
		// Extract datasource type from connection string or used cached value
		if(mDataSourceType != null){
			// An explicitly set type takes precedence over parsing the connection string.
			return mDataSourceType;			
		}
		else if (mConnectionString == null || mConnectionString.length() == 0 ) {
			return null;			
		}
		else
		{
			// Expects the form "...LOCAL;<type>;...". The 6 skips the length of "LOCAL;".
			int begin = mConnectionString.indexOf("LOCAL;");
			// Requires begin > 0, so "LOCAL;" at the very start of the string also fails this
			// assertion.
			MFWException.ASSERT(begin > 0,"Unexpected connection string format - missing LOCALE");
			// If no ';' follows the type, end is -1 and substring() throws.
			int end = mConnectionString.indexOf(";",begin + 6);
			return mConnectionString.substring(begin + 6,end);
		}
	}

	/**
	 * Returns resolved connection name for data source. 
	 * 
	 * @return resolved connection name for data source
	 */
	public String getConnectionName()
	{
	    return mConnectionName;
	}

	/**
	 * Returns the connection string for data source. 
	 * 
	 * @return the connection string for data source.
	 */
	public String getConnectionString()
	{
	    return mConnectionString;
	}

    /**
     * Returns the pre-signon user ID for data source. 
     * 
     * @return pre-signon user ID for data source.
     */
    public String getSignonUserID()
    {
        return mSignonUID;
    }

    /**
     * Returns the cube authentication namespace for data source. 
     * 
     * @return cube authentication namespace for data source.
     */
    public String getCubeAuthenticationNamespace()
    {
        return mCubeAuthNamespace;
    }

	/**
	 * Returns the connection search path for data source. 
	 * 
	 * @return connection search path for data source.
	 */
	public String getConnectionSearchPath()
	{
		return mConnectionSearchPath;
	}

	
	/**
	 * Returns the pre-signon user PWD for data source. 
	 * 
	 * @return pre-signon user PWD for data source.
	 */
	public String getSignonUserPWD()
	{
		return mSignonPWD;
	}

    /**
     * Returns the cube authentication password for data source. 
     * 
     * @return cube authentication password for data source.
     */
    public String getCubeAuthenticationPassword()
    {
    	return mCubeAuthPassword;
    }
    
    /**
     * Returns the ticket for data source. 
     * 
     * @return ticket for data source.
     */
    public String getTicket()
    {
        return mTicket;
    }
    

    public String getCryptoHandle()
    {
    	return mCryptoHandle;
    }
        
    // ================================
    // SETTERS
    // ================================
    public void setConnectionName(String connName)
    {
        mConnectionName = connName;
    }
    
    public void setDataSourceType(String dataSourceType)
    {
        mDataSourceType = dataSourceType;
    }
    
    public void setConnectionString(String connStr)
    {
        mConnectionString = connStr;
    }
    
    public void setSignonUID(String signonUID)
    {
        mSignonUID = signonUID;
    }
    
    public void setSignonPWD(String signonPWD)
    {
        mSignonPWD = signonPWD;
    }
    
    /**
     * This setter name differs in spelling from the getter. Callers use it under this name.
     */
    public void setCubeAuthenicationNamespace(String namespace)
    {
        mCubeAuthNamespace = namespace;
    }

    public void setConnectionSearchPath(String connectionSearchPath)
    {
        mConnectionSearchPath = connectionSearchPath;
    }
        
    public void setCryptoHandle(String cryptoHandle)
    {
    	mCryptoHandle = cryptoHandle;
    }
    
    public void setCubeAuthenticationPassword(String cubePassword)
    {
        mCubeAuthPassword = cubePassword;
    }
    
    public void setTicket(String ticket)
    {
    	mTicket = ticket;
    }        
    
}
