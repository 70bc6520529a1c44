/*
 * Holds the integer codes and string names that the security subsystem shares: initialization
 * failure codes, resource and authenticator types, admin event codes, cube access codes, and the
 * table, column and value names of the security repository. The string constants are read from the
 * Tables, Columns and Values types when this class is first initialized. They are therefore not
 * compile-time constants, and callers read them at run time rather than having them inlined. Code
 * elsewhere compares against these values, so changing a number or a name changes what that code
 * matches.
 */
package com.ibm.cubeservices.mdx.security;

import com.ibm.datatools.dwe.security.impl.Columns;
import com.ibm.datatools.dwe.security.impl.Tables;
import com.ibm.datatools.dwe.security.impl.Values;

/**
 *  Constants used by the security subsystem.
 * 
 */
public class SecInfo {
	//
	// return codes for failures during security subsystem initialization
	//
	public static final int SECSYS_OK			= 0;
	
	/**
	 * Codes 1 through 27 each name one distinct failure and none repeats SECSYS_OK, so a caller
	 * can treat any nonzero result as failure. A new code needs a value not yet used.
	 */
	public static final int SECSYS_NO_DATASOURCE			= 1;
	public static final int SECSYS_ACTIVE_PARAM_ERROR		= 2;
	public static final int SECSYS_NOT_ACTIVATED			= 3;

	public static final int SECSYS_REPOSITORY_ERROR			= 4;	
	public static final int SECSYS_SEC_REPOSITORY_ERR		= 5;
	public static final int SECSYS_SEC_REPOSITORY_OPEN_ERR	= 6;

	public static final int SECSYS_SEC_REPOSITORY_METADATA_ERR	= 7;
	public static final int SECSYS_MDFACTORY_INIT_ERR			= 8;
	public static final int SECSYS_MDREQUEST_GLOBAL_ERR			= 9;

	public static final int SECSYS_MDOPEN_ERR					= 10;
	public static final int SECSYS_MDGET_RESOURCE_ERR			= 11;
	public static final int SECSYS_MDGET_AUTH_POLICY_ERR		= 12;
	public static final int SECSYS_MDGET_ROLE_BY_ID_ERR			= 13;
	public static final int SECSYS_MDGET_ROLE_BY_ID_TYPE_ENUM_ERR	= 14;
	public static final int SECSYS_MDGET_AUTHORITY_BY_ID_ERR	= 15;
	public static final int SECSYS_MDGET_POLICY_BY_ID_ERR		= 16;
	public static final int SECSYS_MDGET_POLICY_BY_ID_ACCESS_ENUM_ERR	= 17;
	public static final int SECSYS_MDGET_POLICY_BY_ID_PARMS_ENUM_ERR	= 18;
	public static final int SECSYS_MDGET_USER_IN_ROLE_ERR		= 19;
	public static final int SECSYS_MDGET_USER_ERR				= 20;
	public static final int SECSYS_MDGET_AUTH_BY_ID_ERR			= 21;
	public static final int SECSYS_MDGET_PWD_BY_ID_ERR			= 22;
	public static final int SECSYS_MDFACTORY_NULL_ERR			= 23;
	
	/**
	 * Values 24 to 27 follow on from 23 rather than sitting beside codes with similar names, so
	 * numeric order does not group the codes by kind.
	 */
	public static final int SECSYS_REINIT_MD_ERR = 24;
	public static final int SECSYS_REINIT_LOCK_ERR = 25;
	public static final int SECSYS_MDGET_ROLE_BY_NAME_ERR		= 26;
	public static final int SECSYS_MDGET_POLICY_BY_ID_TYPE_ENUM_ERR		= 27;

	/**
	 * Resource type codes. SecHelpers passes CUBE_RES_TYPE when it creates one resource per
	 * deployed cube, and 0 is kept for DUMMY_RES_TYPE.
	 */
	public static final int DUMMY_RES_TYPE = 0;
	public static final int CUBE_RES_TYPE = 1;
	
	/**
	 * The authenticator types below start at 1, so none of them equals DUMMY_AUTH_TYPE. SecHelpers
	 * validates cached users only for authenticators whose type is FOREIGN_AUTHENTICATOR.
	 */
	public static final int DUMMY_AUTH_TYPE = 0;
	
	/** Anonymous authentication **/
	public static final int ANONYMOUS_AUTHENTICATOR = 1;
	/** Native (local) authentication **/
	public static final int LOCAL_AUTHENTICATOR = 2;
	/** Custom authentication with third party products **/
	public static final int FOREIGN_AUTHENTICATOR = 3;
	
	/**  Admin Event Logging constants that map to accepted messages/commands that Security processes **/
	public static final int ADMIN_AUTHENTICATOR = 4;
	/**
	 * The admin codes carry on from FOREIGN_AUTHENTICATOR at 4 through 13, and the message codes
	 * go on to 16. No value from 1 to 16 is shared between the authenticator, admin and message
	 * codes.
	 */
	public static final int ADMIN_SHUTDOWN = 5;
	public static final int ADMIN_REF_LOG = 6;
	public static final int ADMIN_CON_LOG = 7;
	public static final int ADMIN_ROL_LOG = 8;
	public static final int ADMIN_TRC_CMD = 9;
	public static final int ADMIN_REF_SEC = 10;
	public static final int ADMIN_XMLA_START = 11;
	public static final int ADMIN_XMLA_STOP = 12;
	public static final int ADMIN_XMLA_STATUS = 13;
	
	/**
	 * A new admin or message code needs a value above 16 to keep this sequence free of clashes
	 * with the codes above.
	 */
	public static final int MSG_ADMIN_SHOW = 14;
	public static final int MSG_ADMIN_CANCEL = 15;
	public static final int MSG_ADMIN_UPDATE_SERVER_CONFIG = 16;
		
	
	/**
	 * SEC_NOT_ACTIVE shares 0 with SECSYS_OK, so a bare 0 does not by itself say which of the two
	 * was meant.
	 */
	public static final int SEC_NOT_ACTIVE	 = 0;
	
	/**
	 * These status codes are negative and start at -5. They do not clash with the non-negative
	 * codes above or with the invalid cube access codes -1 to -4 further down.
	 */
	public static final int SEC_NO_USERID	= -5;
	public static final int SEC_NO_GROUP	= -6;
	public static final int NOT_ADMIN		= -7;
	
	/**
	 * The user table name and its column names, each read from Tables or Columns at class
	 * initialization. If any of those calls throws, SecInfo fails to initialize and every later
	 * use of the class fails with it.
	 */
	public static final String USER_TAB_NAME = Tables.USER.getName(); 
	public static final String USER_TAB_COL_DOMAIN_ENUM = Columns.USER_COL_DOMAIN.getName();
	public static final String USER_TAB_COL_USER_ID = Columns.USER_COL_USER_ID.getName();
	public static final String USER_TAB_COL_SURR = Columns.USER_COL_SURR.getName();
	public static final String USER_TAB_COL_AUTHENTICATOR_REF = Columns.USER_COL_AUTHENTICATOR.getName();
	public static final String USER_TAB_COL_POLICY_REF = Columns.USER_COL_POLICY.getName();
	public static final String USER_TAB_COL_PASSWORD_REF= Columns.USER_COL_PASSWORD.getName();
	public static final String USER_TAB_COL_DESCR = Columns.USER_COL_DESCR.getName();
	public static final String USER_TAB_COL_AUDIT_SINCE = Columns.USER_COL_AUDIT_SINCE.getName();
	public static final String USER_TAB_COL_AUDIT_CREATOR = Columns.USER_COL_AUDIT_CREATOR.getName();
	public static final String USER_TAB_COL_AUDIT_LAST = Columns.USER_COL_AUDIT_LAST.getName();
	public static final String USER_TAB_COL_AUDIT_WHO = Columns.USER_COL_AUDIT_WHO.getName();
	
	
	/**
	 * The password table group is shorter than the user and role groups: it has no domain,
	 * description, since or creator column names.
	 */
	public static final String PASSWORD_TAB_NAME = Tables.PASSWORD.getName();
	public static final String PASSWORD_TAB_COL_PWD_TXT = Columns.PASSWORD_COL_PWD_TXT.getName();
	public static final String PASSWORD_TAB_COL_SURR = Columns.PASSWORD_COL_SURR.getName();
	public static final String PASSWORD_TAB_COL_POLICY_REF = Columns.PASSWORD_COL_POLICY.getName();
	public static final String PASSWORD_TAB_COL_AUDIT_LAST = Columns.PASSWORD_COL_AUDIT_LAST.getName();
	public static final String PASSWORD_TAB_COL_AUDIT_WHO = Columns.PASSWORD_COL_AUDIT_WHO.getName();
	
	
	/**
	 * Every table group follows the same pattern: a TAB_NAME constant from Tables, then TAB_COL_
	 * constants from the Columns entries for that table's columns.
	 */
	public static final String ROLE_TAB_NAME =  Tables.ROLE.getName();
	public static final String ROLE_TAB_COL_DOMAIN_ENUM =  Columns.ROLE_COL_DOMAIN.getName();
	public static final String ROLE_TAB_COL_ROLE_TYPE_ENUM =  Columns.ROLE_COL_ROLE_TYPE.getName();
	public static final String ROLE_TAB_COL_ROLE_ID =  Columns.ROLE_COL_ROLE_ID.getName();
	public static final String ROLE_TAB_COL_SURR =  Columns.ROLE_COL_SURR.getName();
	public static final String ROLE_TAB_COL_POLICY_REF =  Columns.ROLE_COL_POLICY.getName();
	public static final String ROLE_TAB_COL_AUTH_AUTH_REF =  Columns.ROLE_COL_AUTH_AUTH.getName();
	public static final String ROLE_TAB_COL_DESCR = Columns.ROLE_COL_DESCR.getName();
	public static final String ROLE_TAB_COL_AUDIT_SINCE =  Columns.ROLE_COL_AUDIT_SINCE.getName();
	public static final String ROLE_TAB_COL_AUDIT_CREATOR =  Columns.ROLE_COL_AUDIT_CREATOR.getName();
	public static final String ROLE_TAB_COL_AUDIT_LAST =  Columns.ROLE_COL_AUDIT_LAST.getName();
	public static final String ROLE_TAB_COL_AUDIT_WHO =  Columns.ROLE_COL_AUDIT_WHO.getName();
	
	/**
	 * USER_IN_ROLE names columns for a user reference, a role reference and a policy reference,
	 * plus the description and audit columns.
	 */
	public static final String USER_IN_ROLE_TAB_NAME =  Tables.USER_IN_ROLE.getName();
	public static final String USER_IN_ROLE_TAB_COL_USER_REF =  Columns.USER_IN_ROLE_COL_USER.getName();  
	public static final String USER_IN_ROLE_TAB_COL_ROLE_REF =  Columns.USER_IN_ROLE_COL_ROLE.getName(); 
	public static final String USER_IN_ROLE_TAB_COL_POLICY_REF =  Columns.USER_IN_ROLE_COL_POLICY.getName(); 
	public static final String USER_IN_ROLE_TAB_COL_DESCR =  Columns.USER_IN_ROLE_COL_DESCR.getName();
	public static final String USER_IN_ROLE_TAB_COL_AUDIT_SINCE =  Columns.USER_IN_ROLE_COL_AUDIT_SINCE.getName();
	public static final String USER_IN_ROLE_TAB_COL_AUDIT_CREATOR =  Columns.USER_IN_ROLE_COL_AUDIT_CREATOR.getName();
	public static final String USER_IN_ROLE_TAB_COL_AUDIT_LAST =  Columns.USER_IN_ROLE_COL_AUDIT_LAST.getName();
	public static final String USER_IN_ROLE_TAB_COL_AUDIT_WHO =  Columns.USER_IN_ROLE_COL_AUDIT_WHO.getName();
	
	/**
	 * AUTH_AUTH has a parameters column, which the user, role and resource groups do not.
	 */
	public static final String AUTH_AUTH_TAB_NAME =  Tables.AUTH_AUTH.getName();
	public static final String AUTH_AUTH_TAB_COL_NAME =  Columns.AUTH_AUTH_COL_NAME.getName();
	public static final String AUTH_AUTH_TAB_COL_SURR =  Columns.AUTH_AUTH_COL_SURR.getName();
	public static final String AUTH_AUTH_TAB_COL_POLICY_REF = Columns.AUTH_AUTH_COL_POLICY.getName();
	public static final String AUTH_AUTH_TAB_COL_PARAMETERS =  Columns.AUTH_AUTH_COL_PARAMETERS.getName();
	public static final String AUTH_AUTH_TAB_COL_DESCR =  Columns.AUTH_AUTH_COL_DESCR.getName();
	public static final String AUTH_AUTH_TAB_COL_AUDIT_SINCE =  Columns.AUTH_AUTH_COL_AUDIT_SINCE.getName();
	public static final String AUTH_AUTH_TAB_COL_AUDIT_CREATOR =  Columns.AUTH_AUTH_COL_AUDIT_CREATOR.getName();
	public static final String AUTH_AUTH_TAB_COL_AUDIT_LAST =  Columns.AUTH_AUTH_COL_AUDIT_LAST.getName();
	public static final String AUTH_AUTH_TAB_COL_AUDIT_WHO =  Columns.AUTH_AUTH_COL_AUDIT_WHO.getName();
	
	/**
	 * The resource table is the only group here with an enabled column. The strings it is paired
	 * with are RESOURCE_COL_ENABLED_YES_ENUM and RESOURCE_COL_ENABLED_NO_ENUM further down.
	 */
	public static  final String RESOURCE_TAB_NAME =  Tables.RESOURCE.getName();
	public static  final String RESOURCE_TAB_COL_TYPE_ENUM =  Columns.RESOURCE_COL_TYPE.getName();
	public static  final String RESOURCE_TAB_COL_NAME =  Columns.RESOURCE_COL_NAME.getName();
	public static  final String RESOURCE_TAB_COL_SURR =  Columns.RESOURCE_COL_SURR.getName();
	public static  final String RESOURCE_TAB_COL_POLICY_REF =  Columns.RESOURCE_COL_POLICY.getName();
	public static  final String RESOURCE_TAB_COL_ENABLED_ENUM =  Columns.RESOURCE_COL_ENABLED.getName();
	public static  final String RESOURCE_TAB_COL_DESCR =  Columns.RESOURCE_COL_DESCR.getName();
	public static  final String RESOURCE_TAB_COL_AUDIT_SINCE =  Columns.RESOURCE_COL_AUDIT_SINCE.getName();
	public static  final String RESOURCE_TAB_COL_AUDIT_CREATOR =  Columns.RESOURCE_COL_AUDIT_CREATOR.getName();
	public static  final String RESOURCE_TAB_COL_AUDIT_LAST =  Columns.RESOURCE_COL_AUDIT_LAST.getName();
	public static  final String RESOURCE_TAB_COL_AUDIT_WHO =  Columns.RESOURCE_COL_AUDIT_WHO.getName();
	
	/**
	 * The policy table names both a parameters column and an access column. The POLICY_PARAM_ and
	 * POLICY_ACCESS_ strings further down come from Values entries with the same kind of names.
	 */
	public static  final String POLICY_TAB_NAME =  Tables.POLICY.getName();
	public static  final String POLICY_TAB_COL_TYPE_ENUM =  Columns.POLICY_COL_TYPE.getName();
	public static  final String POLICY_TAB_COL_NAME =  Columns.POLICY_COL_NAME.getName();
	public static  final String POLICY_TAB_COL_SURR =  Columns.POLICY_COL_SURR.getName();
	public static  final String POLICY_TAB_COL_PARMS_ENUM =  Columns.POLICY_COL_PARMS.getName();
	public static  final String POLICY_TAB_COL_ACCESS_ENUM =  Columns.POLICY_COL_ACCESS.getName();
	public static  final String POLICY_TAB_COL_DESCR =  Columns.POLICY_COL_DESCR.getName();
	public static  final String POLICY_TAB_COL_AUDIT_SINCE =  Columns.POLICY_COL_AUDIT_SINCE.getName();
	public static  final String POLICY_TAB_COL_AUDIT_CREATOR =  Columns.POLICY_COL_AUDIT_CREATOR.getName();
	public static  final String POLICY_TAB_COL_AUDIT_LAST =  Columns.POLICY_COL_AUDIT_LAST.getName();
	public static  final String POLICY_TAB_COL_AUDIT_WHO =  Columns.POLICY_COL_AUDIT_WHO.getName();
	
	/**
	 * AUTH_POLICY's last constant is named AUTH_POLICY_TAB_COL_WHO rather than ending in AUDIT_WHO
	 * as in the other groups. It still reads Columns.AUTH_POLICY_COL_AUDIT_WHO, so search by the
	 * Columns entry when looking for it.
	 */
	public static  final String AUTH_POLICY_TAB_NAME =  Tables.AUTH_POLICY.getName();
	public static  final String AUTH_POLICY_TAB_COL_RESOURCE_REF =  Columns.AUTH_POLICY_COL_RESOURCE.getName();
	public static  final String AUTH_POLICY_TAB_COL_ROLE_REF =  Columns.AUTH_POLICY_COL_ROLE.getName();
	public static  final String AUTH_POLICY_TAB_COL_POLICY_REF =  Columns.AUTH_POLICY_COL_POLICY.getName();
	public static  final String AUTH_POLICY_TAB_COL_MY_POLICY_REF =  Columns.AUTH_POLICY_COL_MY_POLICY.getName();
	public static  final String AUTH_POLICY_TAB_COL_DESCR =  Columns.AUTH_POLICY_COL_DESCR.getName();
	public static  final String AUTH_POLICY_TAB_COL_AUDIT_SINCE =  Columns.AUTH_POLICY_COL_AUDIT_SINCE.getName();
	public static  final String AUTH_POLICY_TAB_COL_AUDIT_CREATOR =  Columns.AUTH_POLICY_COL_AUDIT_CREATOR.getName();
	public static  final String AUTH_POLICY_TAB_COL_AUDIT_LAST =  Columns.AUTH_POLICY_COL_AUDIT_LAST.getName();
	public static  final String AUTH_POLICY_TAB_COL_WHO =  Columns.AUTH_POLICY_COL_AUDIT_WHO.getName();
	
	/**
	 * From here on the strings come from Values.getValue() rather than getName(), so they are
	 * values held in columns, not table or column names.
	 */
	public static final String CUBE_RESOURCE_COL_ENUM = Values.CUBE_RESOURCE.getValue();
	public static final String HIERARCHY_RESOURCE_TYPE = Values.HIERARCHY_RESOURCE.getValue();
	public static  final String RESOURCE_COL_ENABLED_YES_ENUM = Values.RESOURCE_ENABLED.getValue();
	public static  final String RESOURCE_COL_ENABLED_NO_ENUM = Values.RESOURCE_DISABLED.getValue();
	public static  final String ROLE_TYPE_SYSTEM_ENUM = Values.SYSTEM_ROLE_TYPE.getValue();
	public static  final String ROLE_TYPE_USER_ENUM = Values.USER_ROLE_TYPE.getValue();
	
	
	/**
	 * Each access kind pairs a policy string with a cube access code n from 0 to 3 and an invalid
	 * code equal to -(n+1): read 0 and -1, start 1 and -2, stop 2 and -3, rebuild 3 and -4.
	 */
	public static final String POLICY_ACCESS_READ =  Values.READ_ACCESS.getValue();
	
	public static final int CUBE_ACCESS_READ = 0;
	public static final int CUBE_INVALID_ACCESS_READ = -1;
	
	/**
	 * The start code 1 and its invalid code -2 keep the -(n+1) rule, so the valid and invalid
	 * codes never overlap.
	 */
	public static final String POLICY_ACCESS_START =  Values.START_ALLOWED.getValue();
	public static final int CUBE_ACCESS_START = 1;
	public static final int CUBE_INVALID_ACCESS_START = -2;
	
	/**
	 * Stop takes code 2, with invalid code -3.
	 */
	public static final String POLICY_ACCESS_STOP =  Values.STOP_ALLOWED.getValue();
	public static final int CUBE_ACCESS_STOP = 2;
	public static final int CUBE_INVALID_ACCESS_STOP = -3;
		
	/**
	 * POLICY_ACCESS_REBUILD is read from Values.RESTART_ALLOWED, so the rebuild access code goes
	 * with the restart value string.
	 */
	public static final String POLICY_ACCESS_REBUILD =  Values.RESTART_ALLOWED.getValue();
	public static final int CUBE_ACCESS_REBUILD = 3;
	public static final int CUBE_INVALID_ACCESS_REBUILD = -4;
	
	/**
	 * Equals the number of cube access codes, 0 to 3, so those codes fit as indexes into an array
	 * of this length. A fifth access kind would need this raised to 5.
	 */
	public static final int CUBE_RES_NUM_ACLS = 4;
	
	/**
	 * The policy parameter strings for true and false both come from Values.
	 */
	public static final String POLICY_PARAM_TRUE = Values.TRUE_POLICY_PARAM.getValue();
	public static final String POLICY_PARAM_FALSE = Values.FALSE_POLICY_PARAM.getValue();
	
	/**
	 * NO_PWD and EMPTY_PWD are read from two separate Values entries, USER_NO_PASSWORD and
	 * PASSWORD_NO_AUTHENTICATION.
	 */
	public static final String NO_PWD = Values.USER_NO_PASSWORD.getValue();
	public static final String EMPTY_PWD = Values.PASSWORD_NO_AUTHENTICATION.getValue();

	/**
	 * The local and anonymous authenticators each have a name and a parameter string, while the
	 * admin authenticator has only a name here.
	 */
	public static final String LOCAL_AUTHENTICATOR_NAME = Values.LOCAL_AUTHENTICATOR_NAME.getValue();
	public static final String LOCAL_AUTHENTICATOR_PARAM = Values.LOCAL_AUTHENTICATOR_PARAM.getValue();
	public static final String ANONYMOUS_AUTHENTICATOR_NAME = Values.ANONYMOUS_AUTHENTICATOR_NAME.getValue();
	public static final String ANONYMOUS_AUTHENTICATOR_PARAM = Values.ANONYMOUS_AUTHENTICATOR_PARAM.getValue();
	public static final String ADMIN_AUTHENTICATOR_NAME = Values.ADMIN_AUTHENTICATOR_NAME.getValue();
	
}
