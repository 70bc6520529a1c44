package com.ibm.cubeservices.mdx.common;

import com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider;
import com.ibm.datatools.dwe.security.impl.DWEAuthenticationProvider;
import com.ibm.datatools.dwe.security.impl.DWEMaintenancePolicy;
import com.ibm.datatools.dwe.security.impl.DWEResource;
import com.ibm.datatools.dwe.security.impl.DWERole;
import com.ibm.datatools.dwe.security.impl.DWESecurityException;
import com.ibm.datatools.dwe.security.impl.SecStatus;
import com.ibm.datatools.dwe.security.impl.SecurityServices;
import com.ibm.datatools.dwe.security.impl.Values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * 
 *         This class is meant to encapsulate common functionality used for
 *         creating, updating, and deleting metadata related to cube resources.
 * 
 */
public class SecuritySettings
{

  private SecurityServices mService = null;

  private Locale mClientLocale = null;

  /**
   * SecuritySettings
   */
  protected SecuritySettings() {}

  /**
   * SecuritySettings
   * 
   * @param client_locale
   * @param ExistingProvider
   * @param AuditUID
   * @throws AdminException
   */
  public SecuritySettings(Locale client_locale, JNDIProvider ExistingProvider, String AuditUID)
      throws AdminException
  {
    mClientLocale = client_locale;

    try
    {
      // Services are obtained for all domain users. A failure here becomes an AdminException
      // carrying the error summary.
      mService = SecurityServices.getInstance(ExistingProvider, AuditUID, Values.ALL_DOMAIN_USER
          .getValue(), true);
    }
    catch (DWESecurityException secEx)
    {
      String errStatus = secEx.getErrSummary().toString();
      throw new AdminException.SecurityUnknownException(mClientLocale, errStatus);
    }

  }

  // /////////////////////////
  // CUBE RESOURCE METHODS //
  // /////////////////////////

  /**
   * get the transient user group name of the cube
   * 
   * @param cubeName
   * @return name of the transient user group
   */
  private static String getTransientUserGroup(String cubeName)
  {
    // The transient user group name is the cube name plus a colon, so cube "Sales" gives "Sales:".
    // Create and delete both build the name here, so changing it would stop existing groups from
    // being found.
    return cubeName + ":";    
  }
  
  /**
   * get the exception trace message from the specified exception
   * 
   * @param ex
   * @return exception trace message
   */
  private static String getExceptionMsg(Exception ex)
  {
    // Falls back to the class name, so a message-less exception still shows its type in the error
    // text.
    if (ex.getMessage() != null)
    {
      return ex.getMessage();
    }
    return ex.getClass().getName();
  }

  /**
   * create security metadata for a cube
   * 
   * if the resource for the cube does not exist the resource is created if the
   * transient user group associated with the cube doesn't exist then the
   * transient user group is created and assigned read permission on cube,
   * otherwise the authentication provider property of the transient user group
   * are compared, if different, transient user group's authentication provider 
   * is set to the local authentication provider
   * 
   * @param cubeName
   * @return object that represents cube resource
   * @throws AdminException
   */
  public DWEResource createOrUpdateCubeResource(String cubeName)
    throws AdminException
  {
    try 
    {
      // The local authenticator is passed with retain set to true, so this path never deletes a
      // provider that a role has moved away from.
      return createOrUpdateCubeResource(cubeName, mService.getLocalAuthenticator(), true);
    }
    catch (DWESecurityException e)
    {
      // Convert security exceptions into AdminExceptions
      StringBuffer ffdc = new StringBuffer("ResourceHelper.createCubeResource: ");
      ffdc.append("service: " + mService + ", ");
      ffdc.append("cubeName: " + cubeName + ", ");
      ffdc.append("dbName: none, ");
      ffdc.append("ErrSummary: " + e.getErrSummary().toString());
      throw new AdminException.SecurityUnknownException(mClientLocale, ffdc.toString());
    }   
  }

  /**
   * create security metadata for a cube
   * 
   * if the resource for the cube does not exist the resource is created if the
   * transient user group associated with the cube doesn't exist then the
   * transient user group is created and assigned read permission on cube,
   * otherwise the authentication provider property of the transient user group
   * are compared, if different, transient user group's authentication provider 
   * is set to the specified authentication provider object
   * 
   * @param cubeName
   * @param authProviderName
   * @param authProviderParam
   * @param authProviderDesc
   * @return object that represents cube resource
   * @throws AdminException
   */
  public DWEResource createOrUpdateCubeResource(String cubeName, String authProviderName, String authProviderParam, String authProviderDesc)
    throws AdminException
  {
    try
    {
      // The provider is looked up by name before it is created, so repeated calls with the same
      // name reuse one provider and do not make duplicates.
      DWEAuthenticationProvider provider = mService.getAuthenticationProvider(authProviderName);

      if (provider == null)
      {
        provider = mService.createAuthenticationProvider(authProviderName, authProviderParam,
            authProviderDesc, mService.getDefaultPolicy());
      }

      // Here retain is false, so a provider that a role moves away from is deleted once nothing
      // refers to it.
      return createOrUpdateCubeResource(cubeName, provider, false);
    }
    catch (DWESecurityException e)
    {
      // Convert security exceptions into AdminExceptions
      StringBuffer ffdc = new StringBuffer("ResourceHelper.createCubeResource: ");
      ffdc.append("service: " + mService + ", ");
      ffdc.append("cubeName: " + cubeName + ", ");
      ffdc.append("dbName: " + authProviderName + ", ");
      ffdc.append("ErrSummary: " + e.getErrSummary().toString());
      throw new AdminException.SecurityUnknownException(mClientLocale, ffdc.toString());
    }    
  }

  /**
   * create security metadata for a cube
   * 
   * if the resource for the cube does not exist the resource is created if the
   * transient user group associated with the cube doesn't exist then the
   * transient user group is created and assigned read permission on cube,
   * otherwise the authentication provider property of the transient user group
   * are compared, if different, transient user group's authentication provider 
   * is set to the specified authentication provider object
   * 
   * @param cubeName
   * @param dwProvider
   * @param retain_provider if true, will not delete the old auth provider upon an
   *                        auth provider change.
   * @return object that represents cube resource
   * @throws AdminException
   */
  public DWEResource createOrUpdateCubeResource(String cubeName,
      DWEAuthenticationProvider dwProvider, boolean retain_provider)
      throws AdminException
  {
    // Names that are blank after trimming are rejected, as well as null.
    if (cubeName == null || cubeName.trim().length() == 0)
    {
      throw new AdminException.SecurityNullParam(mClientLocale, "CubeName");
    }

    if (dwProvider == null)
    {
      throw new AdminException.SecurityNullParam(mClientLocale,"DWEAuthenticationProvider");
    }

    boolean was_modified = true;

    DWEAuthenticationProvider provider = null;
    DWEResource resource = null;
    DWERole role = null;

    SecStatus status = null;

    try
    {
      // get resource associated with cube
      resource = mService.getResource(cubeName, Values.CUBE_RESOURCE);

      // if resource associated with cube does not exist create the cube
      if (resource == null) 
      {
        // create resource for the cube
        resource = mService.createResource(cubeName, Values.CUBE_RESOURCE,
            "cube " + cubeName, mService.getDefaultPolicy());

        // A newly created resource is enabled through the prepareUpdate, set, update sequence
        // before any role is granted access to it.
        resource.prepareUpdate();
        resource.setResourceEnabled(Values.RESOURCE_ENABLED);
   		resource.update();
   		
        was_modified = true; 
      }
            
      // The stored provider is looked up by the name of the one passed in. The role is then bound
      // to the stored object, not the caller's instance.
      provider = mService.getAuthenticationProvider(dwProvider.getName());

      if (provider == null)
      {
        // If DWEProvider doesn't yet exist then create a new one.
        provider = mService.createAuthenticationProvider(dwProvider.getName(), dwProvider
            .getConnectionString(), dwProvider.getDescription(), mService.getDefaultPolicy());
              
        was_modified = true; 
      }

      // check if the transient user group for the cube exist 
      role = mService.getRole(getTransientUserGroup(cubeName), Values.SYSTEM_ROLE_TYPE);

      if (role == null) 
      {
        role = mService.createRole(getTransientUserGroup(cubeName), Values.SYSTEM_ROLE_TYPE, 
        		provider, mService.getDefaultPolicy(),
        		"transient user role for cube " + cubeName);

        was_modified = true;

        // grant read permission
        status = resource.grantPrivilege(role, Values.READ_ACCESS, mService.getDefaultPolicy(),
            role.getName() + " " + Values.READ_ACCESS.getValue() + " " + cubeName);
      }
      
      else
      {
        // For an existing role, determine if the role's provider object is different.
        DWEAuthenticationProvider oldProvider = role.getAuthenticationProvider();
                
        if (oldProvider == null)
        {
          // If not assigned to a provider then set to the new provider.
          role.prepareUpdate();
          role.setAuthenticationProvider(provider);
          
          status = role.update();
          
          was_modified = true;
        }
        else if (! (oldProvider.getName()).equalsIgnoreCase(provider.getName()) )
        {
          // If assigned to a provider then compare old and new provider names, if different then reassign assign provider to role

          // reset the role provider to new one
          role.prepareUpdate();
          role.setAuthenticationProvider(provider);
          
          status = role.update();

          was_modified = true;
          
          // If the old provider is not to be retained and is no longer used, remove it 
          if ( !retain_provider)
          {
	          // The old provider is removed only when no users and no roles refer to it. The check
	          // runs after the role has been moved to the new provider.
	          if ((oldProvider.getUserList().size() == 0) && (oldProvider.getRoleList().size() == 0))
	          {
	            oldProvider.prepareUpdate();
	            oldProvider.deleteRow();            
	          }
	          oldProvider = null;
          }
        }
      }

	  // save security metadata if modified
      if (was_modified)
      {
        // All changes made above are persisted in this single save. A status other than OK becomes
        // a DWESecurityException, which the catch below wraps with the cube and provider details.
        status = mService.saveSecurityMetadata();
        if (SecStatus.OK != status)
        {
          throw new DWESecurityException.DWESecurityExceptionObject(
              status.getRC(), mService.getErrSummary());
        }
      }
    }
    catch (DWESecurityException DWESEx)
    {
      StringBuffer ffdc = new StringBuffer("ResourceHelper.createCubeResource: ");
      ffdc.append("service: " + mService + ", ");
      ffdc.append("cubeName: " + cubeName + ", ");
      // The provider may still be null if the failure came before the provider lookup. The message
      // then shows "null" and does not throw.
      ffdc.append("dbName: " + ((provider != null) ? provider.toString() : "null") + ", ");
      ffdc.append("ErrSummary: " + DWESEx.getErrSummary().toString());
      throw new AdminException.SecurityUnknownException(mClientLocale, ffdc.toString());
    }
    catch (Exception Ex)
    {
      StringBuffer ffdc = new StringBuffer("ResourceHelper.createCubeResource: ");
      ffdc.append("service: " + mService + ", ");
      ffdc.append("cubeName: " + cubeName + ", ");
      ffdc.append("dbName: " + ((provider != null) ? provider.toString() : "null") + ", ");
      ffdc.append("ErrSummary: " + getExceptionMsg(Ex));
      throw new AdminException.SecurityUnknownException(mClientLocale, ffdc.toString());
    }
    finally
    {
      provider = null;
      role = null;
    }

    return resource;
  }

  /**
   * remove the security meta data associated with the specified cube and
   * optionally remove the security metadata properties associated with the
   * auth provider if no longer being used.
   * 
   * @param cubeName
   * @param retain_provider
   * @return true if deletion successful
   * @throws AdminException
   */
  public boolean deleteCubeResource(String cubeName, boolean retain_provider)
      throws AdminException
  {
    if (mService == null)
    {
      throw new AdminException.SecurityNullParam(mClientLocale, "SecurityServices");
    }

    if (cubeName == null || cubeName.trim().length() == 0)
    {
      throw new AdminException.SecurityNullParam(mClientLocale, "CubeName");
    }

    // was MD deleted
    boolean was_deleted = false;

    // Provider associated with cube being deleted
    DWEAuthenticationProvider provider = null;

    DWEResource cubeResource = null;
    DWERole role = null;

    SecStatus status = null;

    try
    {
      // With no cube resource, the method returns false and leaves hierarchies, policies and the
      // transient group untouched.
      cubeResource = mService.getResource(cubeName, Values.CUBE_RESOURCE);
      if (cubeResource == null)
      {
        // If nothing found by this cube name then there's nothing to clean up.
        return was_deleted;
      }
	  // delete the resource for the cube
      cubeResource.prepareUpdate();
      // The cube resource is deleted first. A failed status throws at once, so later steps,
      // including the save, do not run.
      status = cubeResource.delete();
      if (SecStatus.OK != status)
      {
        String errStatus = mService.getErrSummary().toString();
        throw new AdminException.SecurityUnknownException(mClientLocale, errStatus);
      }

      // get all the resources associated with Hierarchies
      ArrayList<DWEResource> hierarchyResources = mService.getResourceList(Values.HIERARCHY_RESOURCE);
      if (hierarchyResources != null && hierarchyResources.size() != 0)
      {
        Iterator<DWEResource> it = hierarchyResources.iterator();
        DWEResource hierarchyResource;
        String hierarchyResourceName;
        Iterator<DWEMaintenancePolicy> mpIt;
        while (it.hasNext())
        {
          hierarchyResource = it.next();
          hierarchyResourceName = hierarchyResource.getName();
          if (hierarchyResourceName != null && 
              hierarchyResourceName.startsWith(getHierarchyResourceNamePrefix(cubeName)) &&
              hierarchyResourceName.endsWith(getHierarchyResourceNameSuffix()))
          {
            // delete the hierarchy resource
            hierarchyResource.prepareUpdate();
            status = hierarchyResource.delete();
            if (SecStatus.OK != status)
            {
	          String errStatus = mService.getErrSummary().toString();
	          throw new AdminException.SecurityUnknownException(mClientLocale, errStatus);
            }
            // delete the maintenance security policy of the hierarchy resources if exists
            ArrayList<DWEMaintenancePolicy> hierarchyMaintenancePolicies = mService.getMaintenancePolicyList(null, "MSA|MSD");
            mpIt = hierarchyMaintenancePolicies.iterator();
            DWEMaintenancePolicy maintenancePolicy;
            while (mpIt.hasNext())
            {
              maintenancePolicy = mpIt.next();
              // A maintenance policy belongs to a hierarchy when its name starts with the full
              // hierarchy resource name. The list comes back filtered by the type string "MSA|MSD"
              // and is fetched again for each matching hierarchy.
              if (maintenancePolicy.getName().startsWith(hierarchyResourceName))
              {
            	 maintenancePolicy.prepareUpdate();
                 status = maintenancePolicy.delete();   
              }              
            }
          }
        }
      }

      // get the transient user group associated with the cube
      role = mService.getRole(getTransientUserGroup(cubeName), Values.SYSTEM_ROLE_TYPE);

      // The method returns true only when the transient group existed and the save after its
      // removal returned OK. The save is made only in that case.
      if (role != null) 
      {
        // remember the provider associated with the transient user group
        provider = role.getAuthenticationProvider();

        // delete the role associated with the cube
        role.prepareUpdate();
        status = role.delete();

        if (SecStatus.OK != status)
        {
          String errStatus = mService.getErrSummary().toString();
          throw new AdminException.SecurityUnknownException(mClientLocale, errStatus);
        }
                
        // If there is a provider associated with the cube and it is not to be retained 
        // then check if it's being used elsewhere and if not remove it.
        if ((provider != null) && ( !retain_provider))
        {
	        // A provider is removed only when it has no users and no roles left. The check runs
	        // after the group's role has been deleted.
	        if ((provider.getUserList().size() == 0) && (provider.getRoleList().size() == 0))
	        {
	          provider.prepareUpdate();
	          provider.deleteRow();            
	        }
        }

	    // save security metadata
           
        status = mService.saveSecurityMetadata();
        if (SecStatus.OK != status)
        {
          String errStatus = mService.getErrSummary().toString();
          throw new AdminException.SecurityUnknownException(mClientLocale, errStatus);
        }

        was_deleted = true;
      }
    }
    catch (DWESecurityException DWESEx)
    {
      StringBuffer ffdc = new StringBuffer("ResourceHelper.deleteCubeResource: ");
      ffdc.append("service: " + mService + ", ");
      ffdc.append("cubeName: " + cubeName + ", ");
      ffdc.append("dbName: " + ((provider != null) ? provider.toString() : "null") + ", ");
      ffdc.append("ErrSummary: " + DWESEx.getErrSummary().toString());
      throw new AdminException.SecurityUnknownException(mClientLocale, ffdc.toString());
    }
    catch (Exception Ex)
    {
      StringBuffer ffdc = new StringBuffer("ResourceHelper.deleteCubeResource: ");
      ffdc.append("service: " + mService + ", ");
      ffdc.append("cubeName: " + cubeName + ", ");
      ffdc.append("dbName: " + ((provider != null) ? provider.toString() : "null") + ", ");
      ffdc.append("ErrSummary: " + getExceptionMsg(Ex));
      throw new AdminException.SecurityUnknownException(mClientLocale, ffdc.toString());
    }

    return was_deleted;
  }

  /**
   * clear and save the security metadata
   * 
   * @throws AdminException.SecurityUnknownException
   */
  public void clearSecurityMetadata()
      throws AdminException.SecurityUnknownException
  {
    // Clearing runs before the try, so only the save is wrapped in the error handling below. A
    // status other than OK becomes an AdminException.
    mService.clearMetadata();
    try
    {
      SecStatus status = mService.saveSecurityMetadata();
      if (SecStatus.OK != status)
      {
        String errStatus = mService.getErrSummary().toString();
        throw new AdminException.SecurityUnknownException(mClientLocale, errStatus);
      }
    }
    catch (DWESecurityException DWESEx)
    {
      StringBuffer ffdc = new StringBuffer("ResourceHelper.clearSecurityMetadata: ");
      ffdc.append("service: " + mService + ", ");
      ffdc.append("ErrSummary: " + DWESEx.getErrSummary().toString());
      throw new AdminException.SecurityUnknownException(mClientLocale, ffdc.toString());
    }
  }

  /**
   * This method is intended to verify that cube names
   * to be used during update would work.
   */
  protected String[] checkCubeNameLength(String[] cubeNames)
  {
    // use the limit for version 9.7 repositories
    String[] badCubeNames = mService.validateCubeNameLength(cubeNames, REPOSITORY_KEY_COLUMN_LIMIT_97);
    
    return badCubeNames;
  }

  private static final int REPOSITORY_KEY_COLUMN_LIMIT_95 = 255;   
  /**
   * Cube names are validated against this limit of 2560.
   */
  private static final int REPOSITORY_KEY_COLUMN_LIMIT_97 = 2560;
  
  protected static String getHierarchyResourceNamePrefix(String cubeName)
  {
    // A hierarchy resource belongs to a cube when its name starts with "[cube].[" and ends with
    // "]". For cube "Sales", "[Sales].[Time]" matches. "[Sales2].[Time]" does not, because the
    // prefix needs "]." straight after the cube name.
    return "[" + cubeName + "].[";
  }
  
  protected static String getHierarchyResourceNameSuffix()
  {
    return "]";
  }
}
