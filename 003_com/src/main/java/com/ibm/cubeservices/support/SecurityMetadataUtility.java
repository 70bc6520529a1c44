package com.ibm.cubeservices.support;

import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.datatools.dwe.security.impl.DWEAuthenticationProvider;
import com.ibm.datatools.dwe.security.impl.DWEMaintenancePolicy;
import com.ibm.datatools.dwe.security.impl.DWERole;
import com.ibm.datatools.dwe.security.impl.DWEUser;
import com.ibm.datatools.dwe.security.impl.DWEUserInRole;
import com.ibm.datatools.dwe.security.impl.SecurityServices;
import com.ibm.datatools.dwe.security.impl.Values;
import com.ibm.datatools.dwe.security.xml.SecurityMetadataXMLData;
import com.ibm.datatools.dwe.security.xml.SecurityMetadataXMLUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Command-line helpers that load security metadata into the common repository and print progress
 * to standard output.
 */
public class SecurityMetadataUtility
{

   /**
    * Imports the security metadata of an XML file into the repository tables.
    * 
    * @param jndiProvider Is used to get access to the security metadata tables in the common repository.
    * @param fileName Is the name of the XML file to import to the security repository tables.
    * @param saveOption Indicates whether an existing row in the database is overwritten.
    * @throws Exception
    */
   public static void importFile(JNDIProvider jndiProvider, String fileName, int saveOption) throws Exception
   {
      // Retrieve the XML data into memory
      SecurityMetadataXMLData securityMetadataXMLData = SecurityMetadataXMLUtility.loadMetadataFromXMLFileToMemory(
         Locale.ENGLISH, fileName);
      // The cube list from the XML drives both validation and the data source lookup below.
      String[] cubeNames = securityMetadataXMLData.getCubes();
      // Validate the XML data
      securityMetadataXMLData.validate(cubeNames);
      // Check for validation warnings
      ArrayList<String> validationWarnings = securityMetadataXMLData.getValidationWarnings();
      int warningCount = validationWarnings.size();
      // Warnings are only printed; the import goes on regardless.
      for (int i = 0; i < warningCount; i++)
      {
         String validationWarning = validationWarnings.get(i);
         System.out.println("Warning " + (i + 1) + " of " + warningCount + ": " + validationWarning);
      }

      // Retrieve the name and connection properties of the data source
      AdminServices adminServices = new AdminServices(jndiProvider);
      String dataSourceName = null;
      // Each iteration overwrites dataSourceName, so only the last cube's data source is used;
      // with no cubes it stays null when passed to getRelDataSourceParams.
      for (String cubeName : cubeNames)
      {
         dataSourceName = adminServices.getRelDataSourceForCube(cubeName);
      }
      Map dataSourceParameters = adminServices.getRelDataSourceParams(dataSourceName);
      String dataSourceURL = (String)dataSourceParameters.get("JDBC_URL");

      // Save the XML data to the repository
      com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider dweCommonRepository = jndiProvider
         .getDWECommonRepository();
      securityMetadataXMLData.saveToRepository(dweCommonRepository, cubeNames, dataSourceName, dataSourceURL,
         "", saveOption);
      System.out.println("The file " + fileName + " was imported.");
   }

   /**
    * Adds the given list of roles to the specified user in the repository tables.
    * 
    * @param jndiProvider Is used to get access to the security metadata tables in the common repository.
    * @param userName Is the name of the UserInRole being added.
    * @param roleList Is a list of roles name to add to the specified user.
    * @throws Exception
    */
   public static void addUserToRoles(JNDIProvider jndiProvider, String userName, List<String> roleList)
      throws Exception
   {
      // Open the security metadata tables
      com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider dweCommonRepository = jndiProvider
         .getDWECommonRepository();
      // Services run as the OS user running this tool, with the all-domain role.
      SecurityServices securityServices = SecurityServices.getInstance(dweCommonRepository, System
         .getProperty("user.name"), Values.ALL_DOMAIN_ROLE.getValue(), true);
      securityServices.initialize(true, true);

      // Get or create a dummy policy to associate with the new UserInRole
      DWEMaintenancePolicy dummyMaintenancePolicy = securityServices.getMaintenancePolicy(
         Values.DUMMY_POLICY_NAME.getValue(), Values.NO_POLICY_TYPE);
      // Memberships need a maintenance policy, so a shared dummy policy is reused or created once.
      if (dummyMaintenancePolicy == null)
         dummyMaintenancePolicy = securityServices.createMaintenancePolicy(Values.DUMMY_POLICY_NAME
            .getValue(), Values.NO_POLICY_TYPE, Values.ACCESS_ALLOWED, Values.NONE_POLICY_PARAM.getValue(),
            Values.DUMMY_POLICY_DESCR.getValue());

      // Get or create a user in the repository
      DWEAuthenticationProvider anonymousAuthenticationProvider = securityServices.getAnonymousAuthenticator();
      DWEUser user = securityServices.getUser(userName);
      // New users are tied to the anonymous authenticator, so no credentials are stored for them.
      if (user == null)
      {
         user = securityServices.createUser(userName, anonymousAuthenticationProvider, dummyMaintenancePolicy,
            null, null, null);
      }

      // Add the roles to the user
      List<String> userRoleList = new ArrayList<String>();
      for (String roleName : roleList)
      {
         DWERole role = securityServices.getRole(roleName, Values.USER_ROLE_TYPE);
         // Unknown roles are reported and skipped rather than failing the whole list.
         if (role == null)
         {
            System.out.println("The role " + roleName + " does not exist in the repository.");
            continue;
         }
         DWEUserInRole userInRole = securityServices.getUserInRole(user.getSurr(), role.getSurr());
         // Existing memberships are kept, so running this again adds no duplicates.
         if (userInRole == null)
         {
            securityServices.createUserInRole(user.getSurr(), role.getSurr(), dummyMaintenancePolicy
               .getSurr(), null);
         }
         // Roles the user already had are still listed in the summary.
         userRoleList.add(roleName);
      }
      // Nothing created above is persisted until this save.
      securityServices.saveSecurityMetadata();

      // Write a summary of the roles added to the user
      int userRoleCount = userRoleList.size();
      // With no valid roles nothing is printed.
      if (userRoleCount > 0)
      {
         System.out.print("The user " + userName + " is now a member of the roles: ");
         for (int i = 0; i < userRoleCount; i++)
         {
            String roleName = userRoleList.get(i);
            System.out.print(roleName);
            if (i + 1 < userRoleCount)
               System.out.print(", ");
         }
         System.out.println();
      }
   }
}
