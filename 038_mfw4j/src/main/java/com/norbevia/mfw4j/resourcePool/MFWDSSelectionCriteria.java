package com.norbevia.mfw4j.resourcePool;

/**
 * This class is used by the framework client to signal
 * to the framework the specific data source that it is
 * attempting to select.
 * 
 */
public final class MFWDSSelectionCriteria
{
    /**
     * The data source name is fixed at construction. All other fields stay null until they are
     * set.
     */
    private String mCMDataSourceName = null;
    private String mCMConnectionName = null;
    private String mCMConnectionPath = null;
    private String mCMSignonName = null;
    private String mCMSignonPath = null;
    private String mSignonUID = null;
    private String mSignonPWD = null;
    private String mCubeAuthPWD = null;
    private String mCubeAuthNamespace = null;

    
    /**
     * Public constructor for object
     * 
     * @param cmDataSourceName canonical name of Norbevia Content Store data source
     */
    public MFWDSSelectionCriteria(String cmDataSourceName)
    {
        mCMDataSourceName = cmDataSourceName;
    }
    
    /**
     * Returns the Norbevia Content Manager data source canonical
     * name for the criteria object.
     * 
     * @return Norbevia Content Manager data source canonical name 
     */
    public String getCMDataSourceName()
    {
        return mCMDataSourceName;
    }
    
    /**
     * Sets the Norbevia Content Manager data source connection name.
     * 
     * @param cmConnectionName name of connection to use
     */
    public void setCMConnectionName(String cmConnectionName)
    {
        mCMConnectionName = cmConnectionName;
    }
    
    /**
     * Returns the Norbevia Content Manager data source connection name. 
     * 
     * @return connection name
     */
    public String getCMConnectionName()
    {
        // Null or empty means the resolver requires the data source to have exactly one
        // connection.
        return mCMConnectionName;
    }
    
    /**
     * Sets the Norbevia Content Manager data source connection store path. 
     * Note that the path specified must correspond to the specified 
     * connection name.
     * 
     * @param cmConnectionPath canonical content store path for connection
     */
    public void setCMConnectionPath(String cmConnectionPath)
    {
        mCMConnectionPath = cmConnectionPath;
    }
    
    /**
     * Gets the Norbevia Content Manager data source canonical connection
     * store path. This may be null if it was not set.
     * 
     * @return canonical content store path for connection or null
     */
    public String getCMConnectionPath()
    {
        return mCMConnectionPath;
    }
    
    /**
     * Sets the Norbevia Content Manager data source signon name. Note that
     * this is only used if the Norbevia Content Manager data source may
     * have multiple signon objects associated with it.
     * 
     * @param cmSignonName name of signon to use
     */
    public void setCMSignonName(String cmSignonName)
    {
        mCMSignonName = cmSignonName;
    }
    
    /**
     * Returns The Norbevia Content Manager data source signon name. This is
     * only meaningful when the Norbevia Content Manager data source may
     * have multiple associated signon objects.
     * 
     * @return signon name for Norbevia Content Manager data source
     */
    public String getCMSignonName()
    {
        // Null or empty means the resolver uses the only signon and rejects several.
        return mCMSignonName;
    }
    
    /**
     * Sets the Norbevia Content Manager data source signon store path. 
     * Note that the path specified must correspond to the specified 
     * signon name and connection name.
     * 
     * @param cmSignonPath canonical content store path for signon
     */
    public void setCMSignonPath(String cmSignonPath)
    {
        mCMSignonPath = cmSignonPath;
    }
    
    /**
     * Gets the Norbevia Content Manager data source canonical signon
     * store path. This may be null if it was not set.
     * 
     * @return canonical content store path for signon or null
     */
    public String getCMSignonPath()
    {
        return mCMSignonPath;
    }

    /**
     * Sets the user id for signon.
     * 
     * @param aSignonUID user id for signon
     */
    public void setSignonUserID( String aSignonUID )
    {
        mSignonUID = aSignonUID;
    }

    /**
     * Gets the signon user ID for signon that was explicitly set.
     * This will only be non-null if it was explicitly set.
     * 
     * @return signon user ID for signon to use
     */
    public String getSignonUserID()
    {
        return mSignonUID;
    }

    /**
     * Sets the password for signon.
     * 
     * @param aSignonPass password for signon
     */
    public void setSignonPassword(String aSignonPass)
    {
        mSignonPWD = aSignonPass;
    }
    
    /**
     * Gets the signon password for signon that was explicitly set.
     * This will only be non-null if it was explicitly set.
     * 
     * @return Returns the value of mSignonPWD.
     */
    public String getSignonPassword()
    {
        return mSignonPWD;
    }
    
    /**
     * Sets the password to use for a Cube signon.
     * 
     * @param aCubePass password signon to Cube
     */
    public void setCubeAuthenticationPassword(String aCubePass)
    {
        mCubeAuthPWD = aCubePass;
    }

    /**
     * Gets the Cube signon password that was explicitly set.
     * This will only be non-null if it was explicitly set.
     * 
     * @return Cube signon password
     */
    public String getCubeAutnenticationPassword()
    {
        // This getter name differs in spelling from the setter. Callers use it under this name.
        return mCubeAuthPWD;
    }

    /**
     * Sets the Cube authentication namespace for Cube signon.
     * 
     * @param aCubeNamespace namespace
     */
    public void setCubeAuthenticationNamespace(String aCubeNamespace)
    {
        mCubeAuthNamespace = aCubeNamespace;
    }
    

    /**
     * Gets the Cube authentication namespace that was explicitly set.
     * This will only be non-null if it was explicitly set.
     * 
     * @return Cube authentication namespace
     */
    public String getCubeAuthenticationNamespace()
    {
        return mCubeAuthNamespace;
    }
    
}
