package com.ibm.datatools.common.resources.core;

import java.util.Properties;

/**
 *  This is  an interface of a generic resource,  that is used as the base
 *  for generic description of a resource.
 */
public interface IResource
{

    /**
     * Returns the resource id.
     * @return String representation of the resource id
     */
    public String getResourceId();
    /**
     * Sets the  resource id.
     * @param resourceId String representation of the resource id
     */
    public void setResourceId(String resourceId);   
    /**
     * Returns the description of the resource.
     * @return String representation of the resource description
     */
    public String getDescription() ;
    /**
     * Sets the description of the resource.
     * @param description String representation of the resource description
     */
    public void setDescription(String description) ;
    /**
     * Returns the display name of the resource.
     * @return String representation of the resource display name
     */
    public String getDisplayName() ;
    /**
     * Sets the  display name  of the resource.
     * @param displayName String representation of the resource display name
     */
    public void setDisplayName(String displayName) ;
    
    /**
     * Returns the user name for the resource.
     * @return String representation of the resource user name
     */
	public String getUser();
	/**
	 * Set the user name for the resource to be used for authentication.
	 * @param user user name
	 */
	public void setUser(String user);
	/**
	 * Returns the password for the resource
	 * @return Password to be used for authentication
	 */
	public String getPassword();
	/**
	 * Sets the password for the resource
	 * @param password password to be used for authentication
	 */
	public void setPassword(String password);
    
	/**
	 * Returns the userId of the creator
	 * @return String representation of the userId of the creator
	 */
	public String getCreatedByUser();
	/**
	 * Sets the userId of the creator
	 * @param createdByUser userId of the creator
	 */
	public void setCreatedByUser(String createdByUser);
	
	/**
	 * Gets the time of creation
	 * @return the time of creation 
	 */
	public long getCreatedTime();
	/**
	 * Sets the time of creation
	 * @param createdTime time of creation
	 */
	public void setCreatedTime(long createdTime);
		
	
	/**
	 * Returns the name and id of the user who last modified the configuration information for this resource
	 * @return name and id of the user who last modified the configuration information for this resource
	 */
	public String getLastUpdatedUser();
	/**
	 * Sets the name and id of the user who last modified the configuration information for this resource
     * @param lastUpdatedUser name and id of the user who last modified the configuration information for this resource
     */
	public void setLastUpdatedUser(String lastUpdatedUser);
	
	/**
	 * Returns the time when the configuration information was last updated
	 * @return the time when the configuration information was last updated
	 */
	public long getLastUpdatedTime();
	
	/**
     * Sets the time when the configuration information was last updated
	 * @param lastUpdatedTime the time when the configuration information was last updated
	 */
	public void setLastUpdatedTime(long lastUpdatedTime);
    
	/**
	 * Returns if the resource is enable or disable
	 * @return if the resource is enable or disable
	 */
	public boolean isEnabled();
	/**
	 * sets the enablement of the resource
	 * @param isEnabled enablement of the resource
	 */
	public void setEnabled(boolean isEnabled);
	/**
	 * Gets a general set of properties 
	 *  @return holder for any application specific properties
	 */
	public Properties getProperties();
	/**
	 * Sets the general set of properties
	 * @param properties  holder for any application specific properties.
	 */
    public void setProperties(Properties properties);

    /**
	 * Gets the name of the bundle that this Resource uses to validate itself.
	 * @return Name of bundle that contains validator class
	 */
	public String getValidatorBundleName();

	/**
	 * Sets the name of the bundle for the validator that this Resource
	 * uses to validate itself.
	 * @param bundleName Name of bundle that contains validator class
	 */
	public void setValidatorBundleName(String bundleName);

	/**
	 * Gets the name of the validator class that this Resource
	 * uses to validate itself.
	 * @return Name of validator class 
	 */
	public String getValidatorClassName();

	/**
	 * Sets the name of the validator class that this Resource
	 * uses to validate itself.
	 * @param className Name of validator class 
	 */
	public void setValidatorClassName( String className );

}
