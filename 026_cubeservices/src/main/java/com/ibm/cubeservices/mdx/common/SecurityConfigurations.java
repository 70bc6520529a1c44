/*
 * Creates and removes the security repository records that let a cube be queried, working through
 * a SecurityRepositoryHelper that is built in the constructor. Each public operation opens one
 * global request, gets table handles from it, looks up or creates rows and then saves the global
 * request. Rows refer to each other by the row IDs that the helper's getRowID returns, so a new
 * cube gets a resource row, an authentication authority, a role and an authorization policy
 * linking them. The policy template IDs are loaded once per instance and reused by later calls.
 * Removal walks the same links in reverse and finally drops authorities that no role still
 * references.
 */
package com.ibm.cubeservices.mdx.common;

import com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider;
import com.ibm.datatools.dwe.security.api.CSSecRepoFactory;
import com.ibm.datatools.dwe.security.api.SecMdRequest;

import java.util.HashMap;
import java.util.Locale;

public class SecurityConfigurations {

	private static final String RESOURCE_TABLE 					= "resource";
	private static final String NONE 							= "NONE";
    
	final public static String AUTHENTICATION_AUTHORITY_TABLE	= "authentication_authority";
	final public static String MAINTENANCE_POLICY_TABLE			= "maintenance_policy";
	final public static String AUTHORIZATION_POLICY_TABLE		= "authorization_policy";
	final public static String ROLE_TABLE						= "role";
	
    private static final String RESOURCE_TYPE_CUBE				= "C";
    
    private static final String DOMAIN_CUBING_SERVICES			= " ";
    
    /**
     * Maps template keys NONE, "CAN_READ" and "CANNOT_READ" to maintenance_policy row IDs; null
     * means populateCoreInformation has not run yet on this instance.
     */
    private HashMap<String, String> AccessPolicyTemplates 		= null;
    
    
    private SecurityRepositoryHelper SecReposHelper				= null;
    private Locale mClientLocale 								= null;
   
    /**
     * Constructor
     * 
     * @param client_locale - locale of the caller
     *  
     * @throws IllegalArgumentException
     * @throws AdminException
     */
    public SecurityConfigurations(Locale client_locale, JNDIProvider ExistingProvider, String AuditUID) 
    throws IllegalArgumentException, AdminException{
        // The helper constructor throws SecurityNullParam for a null provider and calls
        // CSSecRepoFactory.getInstance, so the factory is set up before any request is opened. Its
        // null-locale default of en_US is not copied into mClientLocale here.
        SecReposHelper	= new SecurityRepositoryHelper(client_locale, ExistingProvider, AuditUID);
        mClientLocale	= client_locale;
    }

    
    /*
     * Validate a maintenance policy definition
     */
    public static boolean isValidCubeMaintenancePolicy(String Type, String Value, String Privilege) {
    	// Accepts NONE of any case; otherwise only a BOOL with value true/false and privilege READ
    	// passes, e.g. ("bool","FALSE","read") gives true and ("BOOL","yes","READ") gives false.
    	if (NONE.equalsIgnoreCase(Type)) {
    		return true;
    	}
    	if ("BOOL".equalsIgnoreCase(Type)) {
    		if ("true".equalsIgnoreCase(Value)|| "false".equalsIgnoreCase(Value)) {
    			if ("READ".equalsIgnoreCase(Privilege))
    				return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Brackets each element, so {"C","Sales"} becomes "[C][Sales]" and a null element prints as
     * "[null]"; a null array yields "".
     */
    public static String rowToString(String[] Row) {
    	if (Row == null)
    		return "";
    	StringBuffer RowToStringBuffer	= new StringBuffer();
    	for (int i = 0; i< Row.length; i++) {
    		RowToStringBuffer.append("[" + Row[i] + "]");
    	}
    	return RowToStringBuffer.toString();
    }
    
    /**
     * Builds a one-line diagnostic from the request's last failed map, request, map, API and
     * repository codes; null gives "".
     */
    public static String statusToString(SecMdRequest SecRepositoryTableRequest) {
    	if (SecRepositoryTableRequest == null)
    		return "";
    	StringBuffer  StatusStringBuffer = new StringBuffer();
    	StatusStringBuffer.append("[Table:" + SecRepositoryTableRequest.getFailedMapName() + "," );
    	StatusStringBuffer.append("request:" + SecRepositoryTableRequest.getLastRequestOperation().getOpText() + " (" + SecRepositoryTableRequest.getLastRequestError().toString() + ")," );
    	StatusStringBuffer.append("map:" + SecRepositoryTableRequest.getLastMapError().toString() + "," );
    	StatusStringBuffer.append("api:" + SecRepositoryTableRequest.getLastAPIOperation().getOpText() + " (" + SecRepositoryTableRequest.getLastAPIError().toString() + ")" );    	
    	StatusStringBuffer.append("repository:" + SecRepositoryTableRequest.getLastRepositoryCode().getErText() + " (" + SecRepositoryTableRequest.getLastRepositoryCode().toString() + ")" );
    	StatusStringBuffer.append("]");
    	return StatusStringBuffer.toString();
    }
    
    
    public SecMdRequest openGlobalRequest() 
    throws AdminException {
    	SecMdRequest	GlobalRequest = CSSecRepoFactory.getRequest();
    	// A false return from open() is turned into SecurityDataLoadFailed, so callers only ever
    	// receive an opened request.
    	if (GlobalRequest.open() == false) {
    		throw new AdminException.SecurityDataLoadFailed(mClientLocale); 
    	}
    	return GlobalRequest;
    }
    
    
    private void populateCoreInformation(SecMdRequest GlobalRequest)
    throws AdminException {
    	
    	String[]				TestQuery			= null;
    	String[]				InsertQuery			= null;
    	
    	// The templates are cached per instance, so later calls reuse the IDs found or created by
    	// the first call, even under a different global request.
    	if (AccessPolicyTemplates != null) {  // is already loaded
    		return;
    	}
    	AccessPolicyTemplates = new HashMap<String, String>();

    	
    	//  populate maintenance_policy template
    	SecMdRequest     SecurityTableRequest =  SecReposHelper.getSecurityTableHandle (GlobalRequest, MAINTENANCE_POLICY_TABLE);
    	
    	// Test queries leave columns null to match any value, while insert rows fill every column.
    	// getRowID returns the existing row's surrogate ID or adds the insert row and fetches it
    	// again, expecting exactly one match.
    	TestQuery		= new String[] 	{NONE, "none", null, null, null, null, null, null, null, null};
    	InsertQuery		= new String[] 	{NONE, "none", "", "", "", "", "", "", "", ""};
    	AccessPolicyTemplates.put(NONE, SecReposHelper.getRowID(SecurityTableRequest, TestQuery, InsertQuery));
			
    	
    	TestQuery		= new String[] 	{"BOOL", "CAN_READ", null, null, null, null, null, null, null, null};
    	InsertQuery		= new String[] 	{"BOOL", "CAN_READ", "", "TRUE", "READ", "query cube: true" , "", "", "", ""};
    	AccessPolicyTemplates.put("CAN_READ", SecReposHelper.getRowID(SecurityTableRequest, TestQuery, InsertQuery));
    	
    	TestQuery		= new String[] 	{"BOOL", "CANNOT_READ", null, null, null, null, null, null, null, null};
    	InsertQuery		= new String[] 	{"BOOL", "CANNOT_READ", "", "FALSE", "READ", "query cube: false", "", "", "", ""};
    	AccessPolicyTemplates.put("CANNOT_READ", SecReposHelper.getRowID(SecurityTableRequest, TestQuery, InsertQuery));

    }

    
    /**
     * setDefaultCubeSecurityConfiguration
     * 
     * <li> Add a new resource for the cube and a default transient role.  
     * set the role to authorize read for the cube.
     * 
     *    
     * @param CubeName - cube name
     * @throws AdminException 
     * 
     */
    public void setDefaultCubeSecurityConfiguration(String CubeName, String authenticationProviderName, String authenticationParams)
    throws AdminException {
    	
    	if (CubeName == null) {
    		throw new AdminException.SecurityNullParam(mClientLocale, "CubeName"); 
    	}
    	
    	SecMdRequest   GlobalRequest			= null;
    	
    	GlobalRequest	= SecReposHelper.openGlobalRequest ();

    	//  store access policy templates values
    	populateCoreInformation (GlobalRequest);
    	
    	// This NONE template ID is stored as the maintenance policy reference in the resource,
    	// authority, role and authorization rows below.
    	String 	NONERowID				= AccessPolicyTemplates.get(NONE);
    	
    	//  check if resource exists, if not create it
    	
    	SecMdRequest     SecurityTableRequest =  SecReposHelper.getSecurityTableHandle (GlobalRequest, RESOURCE_TABLE);
    	String 	ResourceRowID					= null;
    	
    	// Resource rows are keyed by type "C" plus the cube name, so calling this again for the
    	// same cube finds the existing row rather than adding a second one.
    	ResourceRowID = SecReposHelper.getRowID(SecurityTableRequest, 
        		new String[] {RESOURCE_TYPE_CUBE, CubeName, null, null, null, null, null, null, null, null}, 
        		new String[] {RESOURCE_TYPE_CUBE, CubeName, "", NONERowID, "Y", "cube " + CubeName, "", "", "", ""});
    	
    	SecurityTableRequest	= null;
    	
    	
    	//  check if authentication authority exists, if not create it
        SecurityTableRequest	= SecReposHelper.getSecurityTableHandle (GlobalRequest, AUTHENTICATION_AUTHORITY_TABLE);
    	
        String AuthenticationRowID							= null;
        // Authority rows are matched on the provider name alone. An existing authority keeps its
        // stored parameters, and authenticationParams is used only when the row is created.
        AuthenticationRowID		= SecReposHelper.getRowID(SecurityTableRequest, 
        		new String[] {authenticationProviderName, 	null, null, null, null, null, null, null, null}, 
        		new String[] {authenticationProviderName, 	"", NONERowID, authenticationParams, "authentication authority for database", "", "", "", ""});
        
        SecurityTableRequest		= null;

        //  add role mapped to the authentication authority
        String RoleRowID = null;
    	SecurityTableRequest	= GlobalRequest.getRequest(ROLE_TABLE);
    	
    	// The role is keyed by domain " ", type "S" and the cube name plus a colon, e.g. "Sales:".
    	// It points to the authority row, so removeCubeSecurityConfiguration can later trace roles
    	// back to authorities.
    	RoleRowID = SecReposHelper.getRowID(SecurityTableRequest, 
    			new  String[] {DOMAIN_CUBING_SERVICES, "S", CubeName + ":", null, null, null, null, null, null, null, null}, 
    			new  String[] {DOMAIN_CUBING_SERVICES, "S", CubeName + ":", "", NONERowID, AuthenticationRowID, "transient user group for cube " + CubeName, "", "", "", ""});
    	
    	SecurityTableRequest	= null;
    	
    	
    	//  set authorization policy
    	   	
    	SecurityTableRequest	= GlobalRequest.getRequest(AUTHORIZATION_POLICY_TABLE);
    	// addRow ignores a duplicate-key failure, so repeating the call for a configured cube does
    	// not throw. For cube "Sales" the description column becomes "Sales;Sales:;read true".
    	SecReposHelper.addRow(SecurityTableRequest, 
	        		new  String[] {ResourceRowID, RoleRowID, AccessPolicyTemplates.get("CAN_READ"), NONERowID, CubeName + ";" + CubeName + ":" + ";read true", "", "", "", ""});
    	 
	   	SecurityTableRequest 	= null;
	   		
	   	//  save request
	   	SecReposHelper.saveGlobalRequest (GlobalRequest);
	   		
    }
    

    
    /**
     * Remove the security configuration of a cube
     * 
     * @param CubeName - cube name
     * @return boolean - true if cube security configuration was removed
     */
    public boolean removeCubeSecurityConfiguration(
            String CubeName)
    throws AdminException {
    	
 	if (CubeName == null) {
    		throw new AdminException.SecurityNullParam(mClientLocale, "CubeName"); 
    	}
    	
    	boolean 				was_configuration_removed 	= false; 
    	
    	SecMdRequest    		GlobalRequest				= null;
    	SecMdRequest 			SecurityTableRequest		= null;
    	
    	int						i							= 0; 	
    	
    	GlobalRequest	= SecReposHelper.openGlobalRequest ();
    	
     	//  check resource
    	SecurityTableRequest =  SecReposHelper.getSecurityTableHandle (GlobalRequest, RESOURCE_TABLE);
    	String 	ResourceRowID					= null;
    	
    	// The lookup-only getRowID returns null instead of creating a row. An unknown cube counts
    	// as already removed.
    	ResourceRowID = SecReposHelper.getRowID(SecurityTableRequest, 
    			new String[] {RESOURCE_TYPE_CUBE, CubeName, null, null, null, null, null, null, null, null});

    	if (ResourceRowID == null) {
    		SecurityTableRequest		= null;
    		return true;
    	}
    	// else
    	
    	
    	SecReposHelper.removeRow(SecurityTableRequest, ResourceRowID);
    	
    	SecurityTableRequest		= null;

   	

    	//  check authorization policy
    	SecurityTableRequest		= SecReposHelper.getSecurityTableHandle(GlobalRequest, AUTHORIZATION_POLICY_TABLE);
    	// The resource ID is read before its row is deleted and is then used to find policy rows.
    	// Rows whose fetch reports NOT_FOUND come back as an empty array, not an exception.
    	String[][]				QueryResultSet 				= SecReposHelper.fetchData(SecurityTableRequest, 
    			new String[] 	{ResourceRowID, null, null, null, null, null, null, null, null});
    	
    	if (QueryResultSet.length == 0) {
    		SecurityTableRequest		= null;
    		QueryResultSet				= null;
    		return true;
    	}
    	// else
    	
    	SecReposHelper.removeRow(SecurityTableRequest, new String[] {ResourceRowID, null, null, null, null, null, null, null, null});
    	
       	SecurityTableRequest		= null;

    	
    	//  delete group
    	SecurityTableRequest		= SecReposHelper.getSecurityTableHandle(GlobalRequest, ROLE_TABLE);

    	String				RoleRowID	= null;
       	for (i = 0; i < QueryResultSet.length; i++) {
    		// Column 1 of a policy row holds the role ID, following the column order used in
    		// setDefaultCubeSecurityConfiguration.
    		RoleRowID	= QueryResultSet[i][1];
    		SecReposHelper.removeRow(SecurityTableRequest, RoleRowID);
    	}
       	
       	RoleRowID			= null;
       	QueryResultSet		= null;
    	

    	
		// remove authentication authorities no longer referenced by any role
		SecMdRequest AASecurityTableRequest =  SecReposHelper.getSecurityTableHandle (GlobalRequest, AUTHENTICATION_AUTHORITY_TABLE);
	    String[][]	AAQueryResultSet 			= null;
	    // Reads every authority row through the raw request, so the NOT_FOUND and error handling
	    // of fetchData is not applied to this call.
	    AAQueryResultSet = AASecurityTableRequest.get( new String[]{null, null, null, null, null, null, null, null, null});
	    
	    String 				AARowID						= null;
	    for (i = 0; i < AAQueryResultSet.length; i++) {
	    	AARowID				= AAQueryResultSet[i][1];
	    	// SecurityTableRequest still refers to the role table here. Column 5 is where roles
	    	// store their authority ID, so an empty result means no role refers to this authority
	    	// any more.
	    	QueryResultSet = SecReposHelper.fetchData(SecurityTableRequest, 
	    			new String[] 	{null, null, null, null, null, AARowID , null, null, null, null, null});
	    	
	    	if (QueryResultSet.length == 0) {
	    		SecReposHelper.removeRow(AASecurityTableRequest, AARowID);
	    		
	    	}
	    	QueryResultSet		= null;
	    }
	    
	    AASecurityTableRequest		= null;
    	SecurityTableRequest		= null;

	    AAQueryResultSet		= null;
    	QueryResultSet 			= null;
	    AARowID					= null;
    	
	   	SecReposHelper.saveGlobalRequest (GlobalRequest);
    	// Reaching this point means the resource, its policies, its roles and any orphaned
    	// authorities were deleted and the save succeeded.
    	was_configuration_removed	= true;
	   	
		return was_configuration_removed;
	}
    
}
