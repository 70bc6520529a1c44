package com.ibm.cubeservices.mdx.security;

import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaHierarchy;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMdSchema;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaObject;
import com.norbevia.cubics.providers.cubingservices.util.SimpleSaxParser;
import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider;
import com.ibm.datatools.dwe.security.api.ApiCodes;
import com.ibm.datatools.dwe.security.api.ApiOp;
import com.ibm.datatools.dwe.security.api.CSSecRepoFactory;
import com.ibm.datatools.dwe.security.api.MapCodes;
import com.ibm.datatools.dwe.security.api.MapCodes1;
import com.ibm.datatools.dwe.security.api.RepoCode;
import com.ibm.datatools.dwe.security.api.ReqCodes;
import com.ibm.datatools.dwe.security.api.ReqOp;
import com.ibm.datatools.dwe.security.api.SecMdObjStatus;
import com.ibm.datatools.dwe.security.api.SecMdRequest;
import com.ibm.datatools.dwe.security.api.SecRepository;
import com.ibm.datatools.dwe.security.impl.Values;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;

import org.dom4j.Element;

public class SecMetaData {

	private static com.ibm.cubeservices.mdx.security.SecCommon secCommon = null;

	// error code
	private int statusCode; // 0 : success

	// security repository factory
	private CSSecRepoFactory rf;

	// global request object (factory)
	protected SecMdRequest globalRequest;

	// local request objects (readers)
	protected SecMdRequest[] localRequests;

	// names
	private String[] secTables;

	// profile attached to meta-data
	private SecProfile profile;

	//
	// ===================================== GENERAL ATTRIBUTES & METHODS

	public int getErrCode() {
		return statusCode;
	}

	protected void setErrCode(int errCode) {
		this.statusCode = errCode;
	}

	protected int getMDFactoryStatus() {
		int rc = -1;
		if (rf != null) {
			rc = rf.getFactoryStatus();
		}
		return rc;
	}

	protected void setRequest(SecMdRequest request) {
		globalRequest = request;
	}

	protected SecProfile getProfile() {
		return profile;
	}

    protected void setProfile(SecProfile prof) {
    	profile = prof;
    }

	/*
	 * empty constructor
	 */
	private SecMetaData() {

	}

	/*
	 * constructor
	 */
	protected SecMetaData(com.ibm.cubeservices.mdx.security.SecCommon sc,
			SecProfile prof) {

		// secCommon is static, so the first instance decides it for every later instance, and the
		// sc passed to later constructors is ignored.
		if (secCommon == null)
			secCommon = sc;

		// attach profile
		profile = prof;

		// init status
		statusCode = 0;

		// init repository via LDAP configuration // JNDI Provider
		JNDIProvider cfg = secCommon.getCommon().getLDAP()
				.getDWECommonRepository();
		// Without a JNDI repository configuration the default repository is used. With one, the
		// configured repository is tried first, and the default repository is used if its factory
		// is not OK. Error codes: 23 means no factory, 8 means the factory is not OK, 9 means
		// there is no request object.
		if (cfg == null) {
			rf = SecRepository.getSecRepository();
			if (rf != null) {
				if (!rf.isFactoryOk())
					setErrCode(SecInfo.SECSYS_MDFACTORY_INIT_ERR); // could not create security factory instance
				else {
					globalRequest = rf.getRequest();
					if (globalRequest == null)
						setErrCode(SecInfo.SECSYS_MDREQUEST_GLOBAL_ERR); // factory request object is null
				}
			} else
				setErrCode(SecInfo.SECSYS_MDFACTORY_NULL_ERR); // could not get security factory
		} else {
			// JNDI Provider
			rf = SecRepository.getSecRepository(cfg);
			if (rf != null) {
				if (!rf.isFactoryOk()) {
					// fall back on the default repository
					rf = SecRepository.getSecRepository();
					if (rf != null) {
						if (!rf.isFactoryOk())
							setErrCode(SecInfo.SECSYS_MDFACTORY_INIT_ERR); // could not create security factory
											// instance
						else {
							globalRequest = rf.getRequest();
							if (globalRequest == null)
								setErrCode(SecInfo.SECSYS_MDREQUEST_GLOBAL_ERR); // factory request object is null
						}
					} else
						setErrCode(SecInfo.SECSYS_MDFACTORY_NULL_ERR); // could not get security factory
				} else {
					globalRequest = rf.getRequest();
					if (globalRequest == null)
						setErrCode(SecInfo.SECSYS_MDREQUEST_GLOBAL_ERR); // factory request object is null
				}
			} else
				setErrCode(SecInfo.SECSYS_MDFACTORY_NULL_ERR); // could not get security factory
		}
	}

	//
	// ===================================== REPOSITORY METHODS
	/*
	 * lock write access to security repository
	 */
	protected boolean lock() {
		return globalRequest.lock();
	}

	/*
	 * unlock write access to security repository
	 */
	protected boolean unlock() {
		return globalRequest.unlock();
	}

	/*
	 * open() : read Meta-data from Security Repository into memory
	 */
	protected boolean open() {

		boolean success = globalRequest.open();
		if (!success) {
			setErrCode(SecInfo.SECSYS_MDOPEN_ERR); // could not open security repository
			reportProblem(globalRequest);
		} else {
			// retrieve
			String[] tabs = globalRequest.getMapNames();
			secTables = tabs;
			localRequests = new SecMdRequest[tabs.length];
			for (int i = 0; i < tabs.length; i++) {
				SecMdRequest accessor = globalRequest.getRequest(secTables[i]);
				localRequests[i] = accessor;
			}
		}
		// The repository could not be opened; localRequests and secTables are left as they were,
		// so close() and getAccess() only work if an earlier open() succeeded.
		return success;
	}

	/*
	 * close() : release Meta-data from memory
	 */
	protected void close() {

		// Assumes open() succeeded earlier; otherwise localRequests is null and this throws
		// NullPointerException.
		for (int i = 0; i < localRequests.length; i++) {
			localRequests[i] = null;
		}
		globalRequest.close();
		if (rf != null) {
			rf.destroy();
			rf = null;
		}
	}

	/*
	 * re-open() : close and re-read Meta-data from Security Repository into
	 * memory
	 */
	protected boolean reopen(SecProfile prof) {

		boolean success = false;

		// pick up new instance of 'globalRequest'
		globalRequest.getRepository().init();
		globalRequest = globalRequest.getRepository().getRequest();
		if (globalRequest == null) {
			setErrCode(SecInfo.SECSYS_MDREQUEST_GLOBAL_ERR); // factory request object is null
			return success;
		}

		success = open();
		if (success)
			setProfile(prof);
		return success;
	}

	/*
	 * populate security Profile with cube resources, roles, users, passwords,
	 * and policies
	 */
	protected boolean getResources() {

		boolean success = true;
		SecMdRequest md = null;

		// loop over cube resources
		md = getAccess(SecInfo.RESOURCE_TAB_NAME);

		ConcurrentHashMap<String, SecResource> secRes = profile
				.getCubeResources();
		Collection<SecResource> allCubes = secRes.values();
		for (SecResource res : allCubes) {

			// retrieve resources records
			String[] target = new String[md.getNumColumns()];
			int colIdx = md
					.getLabelIdx(SecInfo.RESOURCE_TAB_COL_TYPE_ENUM);
			// The query target is a full-width row where only the filled cells act as match
			// criteria. Here they are the resource type and the cube name.
			target[colIdx] = SecInfo.CUBE_RESOURCE_COL_ENUM;
			colIdx = md.getLabelIdx(SecInfo.RESOURCE_TAB_COL_NAME);
			target[colIdx] = res.getName();
			String[][] result = md.get(target);
			// Every cube starts unsecured on each pass, and becomes secured again only through an
			// enabled row whose policies all load.
			res.setSecured(false);

			if (result == null) {
				SecMdObjStatus status = md.getStatusObj();
				if (!status.getLastRequestError().equals(ReqCodes.FLAG_OK)) {
					// A cube with no resource row is simply unsecured; any other lookup failure
					// stops the whole load with error 11.
					if (rowNotFound(md)) {
						if (secCommon.traceEnabled()) {
							secCommon
									.getLog()
									.printASCII(
											1041,
											res.getName(),
											SecInfo.CUBE_RESOURCE_COL_ENUM);
						}
						continue;
					} else {
						setErrCode(SecInfo.SECSYS_MDGET_RESOURCE_ERR); // could not retrieve resources
						secCommon
								.getLog()
								.print(1009,
										res.getName(),
										SecInfo.CUBE_RESOURCE_COL_ENUM);
						reportProblem(md);
						return false;
					}
				}
			} else {

				// pick up surrogate for resource record/row(s)
				// - [1] enabled = y
				// - [*] disabled = not y
				int numRows = result.length;
				if (numRows > 0) {
					// Only the first matching row is used; its enabled flag decides whether the
					// cube is secured.
					String[] r0 = result[0];

					String enabled = SecInfo.RESOURCE_COL_ENABLED_YES_ENUM;
					colIdx = md.getLabelIdx(SecInfo.RESOURCE_TAB_COL_ENABLED_ENUM);
					if (enabled.equals(r0[colIdx])) {

						String resId;

						colIdx = md.getLabelIdx(SecInfo.RESOURCE_TAB_COL_SURR);
						resId = r0[colIdx];

						if (secCommon.traceEnabled()) {
							secCommon
									.getLog()
									.printASCII(
											1006,
											res.getName(),
											SecInfo.CUBE_RESOURCE_COL_ENUM);
						}

						// define cube security policies found for the cube
						// resource
						if (!defineCubeSecurity(res, resId)) {
							return false;
						}
						res.setSecured(true);

					} else {
						// Disabled
						if (secCommon.traceEnabled()) {
							secCommon
									.getLog()
									.printASCII(
											1042,
											res.getName(),
											SecInfo.CUBE_RESOURCE_COL_ENUM);
						}

					}
				}
			}			
		} // for CubeResources
		
		// setup backward compatibility Cube System Authentication
		setCubeAuthenticators(allCubes);
		
		// SEGAPP - populate cube Dimensions and Hierarchies
		success = loadDimensions();
		
		return success;
	}
	
	/*
	 * setCubeAuthenticators()
	 */
    private void setCubeAuthenticators(Collection<SecResource> allCubes) {
    	
		// retrieve system role records for all cube resources 
    	// with no active 'Authenticator' instances
		for (SecResource res : allCubes) {
			
			// Cubes that already have an authenticator, for example from a system role policy,
			// keep it; only the rest fall back to the system role named "<cube>:".
			if (res.getResourceAuthenticator() != null) continue;
			
			SecMdRequest md;
			SecMdObjStatus status = null;
			
            // retrieve cube authenticator details
			md = getAccess(SecInfo.ROLE_TAB_NAME);
			String[] target = new String[md.getNumColumns()];
			int colIdx = md
					.getLabelIdx(SecInfo.ROLE_TAB_COL_ROLE_TYPE_ENUM);
			target[colIdx] = SecInfo.ROLE_TYPE_SYSTEM_ENUM;
			colIdx = md.getLabelIdx(SecInfo.ROLE_TAB_COL_ROLE_ID);
			String rName = res.getName() + ":";
			target[colIdx] = rName;
			String[][] result = md.get(target);			
			
			if (result == null) {
				status = md.getStatusObj();
				if (!status.getLastRequestError().equals(ReqCodes.FLAG_OK)) {
					if (rowNotFound(md)) {
						if (secCommon.traceEnabled()) {
							secCommon
							.getLog()
							.printASCII(
							1110,
							rName);
						}
						continue;
					}
					else {
						// failure on retrieving cube system role
						setErrCode(SecInfo.SECSYS_MDGET_ROLE_BY_NAME_ERR);
						secCommon
						.getLog()
						.print(1111,
								rName);
						// Error 26 is recorded but the loop goes on to the remaining cubes, and
						// getResources() does not look at it.
						reportProblem(md);	
					}							
				}
			}
			else {
				int numRows = result.length;
				if (numRows > 0) {									
					
					String[] r0 = result[0];	
					
					// retrieve referenced authentication authority id
					colIdx = md.getLabelIdx(SecInfo.ROLE_TAB_COL_AUTH_AUTH_REF);
					String authRef = r0[colIdx];
					
					// if no ref skip
					if (authRef.length() <= 0)
						continue;
					
					// suppress NumberFormatException
					int aRef = -1;
					try {
					  aRef = new Integer(authRef).intValue();
					}
					catch (Exception exNFE) {
						continue;
					}
					
					if (aRef < 0)
						continue;
					
					// retrieve authentication authority record
					SecMdRequest mda = getAccess(SecInfo.AUTH_AUTH_TAB_NAME);
					String[] aRow = mda.get(aRef);
					if (aRow == null) {
						// Error 15 is set even when the authority row is only missing, but the
						// cube is still skipped without stopping the load.
						setErrCode(SecInfo.SECSYS_MDGET_AUTHORITY_BY_ID_ERR);
						status = mda.getStatusObj();
						if (!status.getLastRequestError().equals(
								ReqCodes.FLAG_OK)) {
							if (rowNotFound(mda)) {
								if (secCommon.traceEnabled()) {
									secCommon
											.getLog()
											.printASCII(
													1112,
													aRef);
								}
							} else {
								// failure retrieving authentication authorities
								secCommon
										.getLog()
										.print(1113,
												aRef);
								reportProblem(mda);
							}
						}
					} // retrieve AUTH_AUTH
					else {
						
						// found user authentication authority
						// name, parameters
						colIdx = mda
						.getLabelIdx(SecInfo.AUTH_AUTH_TAB_COL_NAME);
						String authority = aRow[colIdx];
						colIdx = mda
						.getLabelIdx(SecInfo.AUTH_AUTH_TAB_COL_PARAMETERS);
						String authorityConn = aRow[colIdx];					
										
						// update metadata resource object authenticator 
						res.addAuthority(secCommon.getMetaData(), authority, authorityConn);
					}				
				}
			}			
		} // ...foreach <CubeResource> 
    	
    }	

	/*
	 * rowNotFound() : check if operation returned no rows or not
	 */
	private static boolean rowNotFound(SecMdRequest r) {

		ReqOp reqOp = r.getLastRequestOperation();
		ReqCodes reqCodes = r.getLastRequestError();
		ApiOp apiOp = r.getLastAPIOperation();
		ApiCodes apiCodes = r.getLastAPIError();
		MapCodes mapCodes = r.getLastMapError();
		MapCodes1 mapCodes1 = r.getLastMapExtendedError();
		RepoCode repoCode = r.getLastRepositoryCode();

		// not found: API failure with ERROR=NOT_FOUND and MAP=OK
		if (reqCodes.equals(ReqCodes.FLAG_API_FAILURE)
				&& apiCodes.equals(ApiCodes.NOT_FOUND)
				&& mapCodes.equals(MapCodes.OK)) {
			return true;

		} else
			return false;

	}
	
	// -------------------------------------------------------------

	/*
	 * getAccess() : retrieve MD request object based on requested table name
	 */
	private SecMdRequest getAccess(final String tableName) {

		SecMdRequest r = null;
		// Tables are matched by name with a linear search. A name that is not found gives null, so
		// callers fail with NullPointerException unless assertions are enabled.
		for (int i = 0; r == null && i < localRequests.length; i++) {
			if (tableName.equals(localRequests[i].getName()))
				r = localRequests[i];
		}
		assert (r != null);
		return r;
	}

	/*
	 * defineCubeSecurity() : define resource-specific security authorisations
	 * for the provided cube resource
	 */
	private boolean defineCubeSecurity(SecResource res, String resId) {

		SecMdRequest md;

		// find all authorisations for this cube
		md = getAccess(SecInfo.AUTH_POLICY_TAB_NAME);
		String[] target = new String[md.getNumColumns()];
		int colIdx = md
				.getLabelIdx(SecInfo.AUTH_POLICY_TAB_COL_RESOURCE_REF);
		target[colIdx] = resId;
		String[][] result = md.get(target);
		if (result == null) {
			SecMdObjStatus status = md.getStatusObj();
			if (!status.getLastRequestError().equals(ReqCodes.FLAG_OK)) {		
				// Unlike getResources(), even a not-found result is treated as failure (error 12),
				// after the extra trace line.
				if (rowNotFound(md)) {
					if (secCommon.traceEnabled()) {
						secCommon
								.getLog()
								.printASCII(
										1069,
										res.getName(),
										SecInfo.CUBE_RESOURCE_COL_ENUM);
					}

				}
				// failure retrieving data from internal metadata
				setErrCode(SecInfo.SECSYS_MDGET_AUTH_POLICY_ERR); 
				secCommon
						.getLog()
						.print(1010,
								res.getName(),
								SecInfo.CUBE_RESOURCE_COL_ENUM);
				reportProblem(md);	
				return false;					
			}
		} 
		else {
			
			// iterate over all associated profile records
			// (accessing 'role' and 'policy'
			int numRows = result.length;
			if (numRows > 0) {				
				for (int i = 0; i < numRows; i++) {
					String[] rx = result[i];
					// [resource ref] resId - input
					colIdx = md
							.getLabelIdx(SecInfo.AUTH_POLICY_TAB_COL_ROLE_REF);
					String roleId = rx[colIdx];
					colIdx = md
							.getLabelIdx(SecInfo.AUTH_POLICY_TAB_COL_POLICY_REF);
					String policyId = rx[colIdx];

					if (!defineCubeRoles(res, roleId, policyId))
						return false;

				} // for authorisations for this cube
			}
		} 
		return true;
	}

	/*
	 * defineCubeRoles() : define resource-specific roles assigned to the cube
	 * resource
	 */
	private boolean defineCubeRoles(SecResource res, String roleSurr,
			String policyId) {

		SecMdObjStatus status = null;
		SecMdRequest md;
		md = getAccess(SecInfo.ROLE_TAB_NAME);
		String[] roleRow = md.get(roleSurr);
		if (roleRow == null) {
			status = md.getStatusObj();
			if (!status.getLastRequestError().equals(ReqCodes.FLAG_OK)) {
				// A missing role row is an error (code 13). Only a null row with an OK status is
				// logged and skipped.
				if (rowNotFound(md)) {
					if (secCommon.traceEnabled()) {
						secCommon
								.getLog()
								.printASCII(
										1070,
										res.getName(),
										SecInfo.CUBE_RESOURCE_COL_ENUM,
										roleSurr);
					}

				}
				// failure retrieving role row
				// treat role row not found as error since it must
				// be present if the authorization row is valid
				setErrCode(SecInfo.SECSYS_MDGET_ROLE_BY_ID_ERR); 
				secCommon
						.getLog()
						.print(1011,
								res.getName(),
								SecInfo.CUBE_RESOURCE_COL_ENUM, roleSurr);
				reportProblem(md);
				return false;
				
			}
			else {
				// no role row for the policy: log and skip it
				secCommon
				.getLog()
				.print(1017,
						res.getName(), roleSurr);
				return true;
			}
		}

		int colIdx = md.getLabelIdx(SecInfo.ROLE_TAB_COL_ROLE_ID);
		String roleId = roleRow[colIdx];
		colIdx = md
				.getLabelIdx(SecInfo.ROLE_TAB_COL_ROLE_TYPE_ENUM);
		String roleType = roleRow[colIdx];
		boolean transientRole = false;
		// System roles are transient and need an authentication authority row; user roles skip
		// that lookup, so authority and authorityConn stay null.
		if (SecInfo.ROLE_TYPE_SYSTEM_ENUM.equals(roleType)) {
			transientRole = true;
		} else if (SecInfo.ROLE_TYPE_USER_ENUM.equals(roleType)) {
			transientRole = false;
		} else {
			// invalid ROLE.TYPE
			setErrCode(SecInfo.SECSYS_MDGET_ROLE_BY_ID_TYPE_ENUM_ERR);
			secCommon
					.getLog()
					.print(1012,
							res.getName(),
							SecInfo.CUBE_RESOURCE_COL_ENUM, roleSurr,
							roleId, roleType);
			return false;
		}

		// re-set AUTH attributes
		String authAuthId;
		colIdx = md
				.getLabelIdx(SecInfo.ROLE_TAB_COL_AUTH_AUTH_REF);
		authAuthId = roleRow[colIdx];

		String authority = null;
		String authorityConn = null;

		// only required for transient role accounts
		if (transientRole) {

			// retrieve 'role_authenticator' id
			md = getAccess(SecInfo.AUTH_AUTH_TAB_NAME);
			String[] authorityRow = md.get(authAuthId);
			if (authorityRow == null) {
				setErrCode(SecInfo.SECSYS_MDGET_AUTHORITY_BY_ID_ERR);
				status = md.getStatusObj();
				if (!status.getLastRequestError().equals(ReqCodes.FLAG_OK)) {
					if (rowNotFound(md)) {
						if (secCommon.traceEnabled()) {
							secCommon
									.getLog()
									.printASCII(
											1071,
											res.getName(),
											SecInfo.CUBE_RESOURCE_COL_ENUM,
											roleSurr, roleId, authAuthId);
						}
					}
					// failure on retrieving trans role authenticators
					secCommon.getLog().print(
							1013,
							res.getName(),
							SecInfo.CUBE_RESOURCE_COL_ENUM, roleSurr,
							roleId, authAuthId);
					reportProblem(md);
				} else {
					
					// treat missing authorization factory object as error since it must
					// be present if the role is transient

					secCommon.getLog().print(
							1014,							
							res.getName(), roleSurr,
							roleId, authAuthId);
					
				}
				// Any failure to find a transient role's authority fails the cube, including when
				// the status is OK.
				return false;
			}
			colIdx = md.getLabelIdx(SecInfo.AUTH_AUTH_TAB_COL_NAME);
			authority = authorityRow[colIdx];
			colIdx = md
					.getLabelIdx(SecInfo.AUTH_AUTH_TAB_COL_PARAMETERS);
			authorityConn = authorityRow[colIdx];
		}

		int accessType = -1;
		boolean allowOrDeny = false;
		// retrieve policy
		md = getAccess(SecInfo.POLICY_TAB_NAME);
		String[] policyRow = md.get(policyId);

		if (policyRow == null) {
			status = md.getStatusObj();
			if (!status.getLastRequestError().equals(ReqCodes.FLAG_OK)) {
				if (rowNotFound(md)) {
					if (secCommon.traceEnabled()) {
						secCommon
								.getLog()
								.printASCII(
										1072,
										res.getName(),
										SecInfo.CUBE_RESOURCE_COL_ENUM,
										policyId);
					}
					// policy row not found.
				}
				setErrCode(SecInfo.SECSYS_MDGET_POLICY_BY_ID_ERR);
				secCommon
						.getLog()
						.print(
								1015,
								res.getName(),
								SecInfo.CUBE_RESOURCE_COL_ENUM,
								policyId);
				reportProblem(md);
				return false;
			} else {
				// no policy row for the role: log and skip it
				secCommon
				.getLog()
				.print(
						1016,
						res.getName(),
						policyId);
				return true;
			}
		} else {

			// pick up policy read/execute privilege
			colIdx = md.getLabelIdx(SecInfo.POLICY_TAB_COL_ACCESS_ENUM);
			// accessType codes are 0 for read, 1 for start, 2 for stop and 3 for rebuild; any
			// other value fails with error 17.
			if (SecInfo.POLICY_ACCESS_READ.equals(policyRow[colIdx]))
				accessType = 0;
			else if (SecInfo.POLICY_ACCESS_START
					.equals(policyRow[colIdx]))
				accessType = 1;
			else if (SecInfo.POLICY_ACCESS_STOP
					.equals(policyRow[colIdx]))
				accessType = 2;
			else if (SecInfo.POLICY_ACCESS_REBUILD
					.equals(policyRow[colIdx]))
				accessType = 3;
			else {
				setErrCode(SecInfo.SECSYS_MDGET_POLICY_BY_ID_ACCESS_ENUM_ERR);
				String invalidAccess = policyRow[colIdx];
				colIdx = md.getLabelIdx(SecInfo.POLICY_TAB_COL_NAME);
				String policyName = policyRow[colIdx];
				secCommon
						.getLog()
						.print(1018,
								res.getName(),
								SecInfo.CUBE_RESOURCE_COL_ENUM, policyId,
								policyName, invalidAccess);
				return false;
			}

			// pick up Policy 'Allow/Deny' flag
			// *** specific 'true'/'false' enum values
			colIdx = md
					.getLabelIdx(SecInfo.POLICY_TAB_COL_PARMS_ENUM);
			// Only the exact true or false parameter values are accepted; anything else fails with
			// error 18.
			if (SecInfo.POLICY_PARAM_TRUE.equals(policyRow[colIdx]))
				allowOrDeny = true;
			else if (SecInfo.POLICY_PARAM_FALSE
					.equals(policyRow[colIdx]))
				allowOrDeny = false;
			else {
				setErrCode(SecInfo.SECSYS_MDGET_POLICY_BY_ID_PARMS_ENUM_ERR);
				String invalidParam = policyRow[colIdx];
				colIdx = md.getLabelIdx(SecInfo.POLICY_TAB_COL_NAME);
				String policyName = policyRow[colIdx];
				secCommon
						.getLog()
						.print(1019,
								res.getName(), policyId,
								policyName, invalidParam);
				return false;
			}

		}

		// set cube resource permission mapping
		if (!res
				.defineCubeSecurity(secCommon.getMetaData(),
						roleSurr, roleId, authority, authorityConn,
						accessType, allowOrDeny))
			return false;
		return true;
	}

	/*
	 * addUsersToRole() : add associated user details to the provided role
	 * object
	 */
	protected boolean addUsersToRole(SecRole role) {

		SecMdRequest md;
		SecMdObjStatus status = null;		

		// retrieve all role-user enablement for the provided
		// role-object
		md = getAccess(SecInfo.USER_IN_ROLE_TAB_NAME);
		String[] target = new String[md.getNumColumns()];
		int colIdx = md
				.getLabelIdx(SecInfo.USER_IN_ROLE_TAB_COL_ROLE_REF);
		String roleSurr = role.getSurrogate();
		target[colIdx] = roleSurr;
		String[][] result = md.get(target);
		if (result == null) {
			status = md.getStatusObj();
			if (!status.getLastRequestError().equals(ReqCodes.FLAG_OK)) {
				if (rowNotFound(md)) {
					if (secCommon.traceEnabled()) {
						secCommon
								.getLog()
								.printASCII(
										1073,
										roleSurr, role
												.getName());
					}						
				}
				// treat errors on retrieval of related user-role associations 
				// and role name as errors terminating authorizations setup
				setErrCode(SecInfo.SECSYS_MDGET_USER_IN_ROLE_ERR);
				secCommon
						.getLog()
						.print(
								1021, roleSurr, role
										.getName());
				reportProblem(md);				
				return false;
				
			}
			else {
				secCommon
				.getLog()
				.print(
						1022, roleSurr, role
								.getName());				
				return true;
			}				
		} 
		else {			

			int numRows = result.length;
			if (numRows > 0) {

				SecMdRequest mdu = getAccess(SecInfo.USER_TAB_NAME);
				SecMdRequest mda = getAccess(SecInfo.AUTH_AUTH_TAB_NAME);
				SecMdRequest mdp = getAccess(SecInfo.PASSWORD_TAB_NAME);
				for (int i = 0; i < numRows; i++) {
					String[] rx = result[i];
					colIdx = md
							.getLabelIdx(SecInfo.USER_IN_ROLE_TAB_COL_USER_REF);
					String userSurr = rx[colIdx];

					String[] userRow = mdu.get(userSurr);
					if (userRow == null) {
						status = mdu.getStatusObj();
						if (!status.getLastRequestError().equals(
								ReqCodes.FLAG_OK)) {
							if (rowNotFound(mdu)) {
								if (secCommon.traceEnabled()) {
									secCommon
											.getLog()
											.printASCII(
													1074,
													roleSurr,
													role.getName(),
													userSurr);
								}								
							}
							// failure retrieving associated user row
							setErrCode(SecInfo.SECSYS_MDGET_USER_ERR);
							secCommon.getLog().print(
									1023,
									roleSurr, role.getName(),
									userSurr);
							reportProblem(mdu);
							return false;
						} else {
							secCommon
							.getLog()
							.print(
									1024, roleSurr, role.getName(), userSurr);	
							continue;
						}
					} else {
						colIdx = mdu
								.getLabelIdx(SecInfo.USER_TAB_COL_USER_ID);
						String userId = userRow[colIdx];
						colIdx = mdu
								.getLabelIdx(SecInfo.USER_TAB_COL_AUTHENTICATOR_REF);
						String authAuthId = userRow[colIdx];

						// retrieve 'user_authenticator' id
						String[] authorityRow = mda.get(authAuthId);
						if (authorityRow == null) {
							status = mda.getStatusObj();
							if (!status.getLastRequestError().equals(
									ReqCodes.FLAG_OK)) {
								if (rowNotFound(mda)) {
									if (secCommon.traceEnabled()) {
										secCommon
												.getLog()
												.printASCII(
														1075,
														userSurr,
														userId, authAuthId);
									}
								}
								// failure retrieving associated user authenticator details
								// treat as error causing authorization setup termination 
								setErrCode(SecInfo.SECSYS_MDGET_AUTH_BY_ID_ERR);
								secCommon.getLog().print(
										1025,
										userSurr, userId,
										authAuthId);
								reportProblem(mda);
								return false;
							} else {
								// no authenticator details for the user: log and skip the user
								secCommon
								        .getLog()
								        .print(
										    1026,
										userSurr, userId,
										authAuthId);
							}
						} else {
							colIdx = mda
									.getLabelIdx(SecInfo.AUTH_AUTH_TAB_COL_NAME);
							String authority = authorityRow[colIdx];
							colIdx = mda
									.getLabelIdx(SecInfo.AUTH_AUTH_TAB_COL_PARAMETERS);
							String authorityConn = authorityRow[colIdx];

							colIdx = mdu
									.getLabelIdx(SecInfo.USER_TAB_COL_PASSWORD_REF);
							String pwdId = userRow[colIdx];
							String pwd = null;
							boolean hasPWD = true;
							// A user without a password gets an empty string and hasPWD false,
							// instead of a password table lookup.
							if (pwdId.equals(SecInfo.NO_PWD)) {
								hasPWD = false;
								pwd = "";
								if (secCommon.traceEnabled()) {
									secCommon
											.getLog()
											.printASCII(
													1076,
													userSurr, userId);
								}
							} else {
								String[] pwdRow = mdp.get(pwdId);
								if (pwdRow == null) {
									status = mdp.getStatusObj();
									if (!status.getLastRequestError()
											.equals(ReqCodes.FLAG_OK)) {
										if (rowNotFound(mdp)) {
											if (secCommon.traceEnabled()) {
												secCommon
														.getLog()
														.printASCII(
																1028,
																userSurr, userId, pwdId);
											}
											// A user whose password row is missing is skipped
											// without joining the role, and the remaining users
											// are still loaded.
											continue;
										}
										else {
											// failure retrieving associated user password details
											setErrCode(SecInfo.SECSYS_MDGET_PWD_BY_ID_ERR);
											secCommon
													.getLog()
													.print(
															1027,
															userSurr, userId,
															pwdId);
											reportProblem(mdp);
											return false;
										}									
									}
								}
								colIdx = mdp
										.getLabelIdx(SecInfo.PASSWORD_TAB_COL_PWD_TXT);
								// When the lookup returns null with an OK status, the user is
								// skipped in the same way as a missing password row.
								if (pwdRow == null)
									continue;
								pwd = pwdRow[colIdx];
							}

							// add User to Role
							if (!role.addUser(profile, hasPWD, userSurr, 
									userId, pwd, authority, authorityConn)) {
								return false;
							}

						}
					} // if user record found on 'userSurr'
				} // for USER_IN_ROLE(s)
			}
		} // for all users related to role

		return true;
	}

	/*
	 * reportProblem() : report errors returned from last SQL operation
	 * performed via the provided request object
	 */
	private static void reportProblem(SecMdRequest r) {

		ReqOp reqOp = r.getLastRequestOperation();
		ReqCodes reqCodes = r.getLastRequestError();
		ApiOp apiOp = r.getLastAPIOperation();
		ApiCodes apiCodes = r.getLastAPIError();
		MapCodes mapCodes = r.getLastMapError();
		MapCodes1 mapCodes1 = r.getLastMapExtendedError();
		RepoCode repoCode = r.getLastRepositoryCode();

		// Each code family is logged as a separate line: the ordinal, the code, the enum name and
		// the text.
		String errMsg = "REQ-OP[" + reqOp.ordinal() + "]="
				+ reqOp.getOpCode() + ":" + reqOp.toString() + ":"
				+ reqOp.getOpText() + ".";
		secCommon.getLog().printASCII(1005, errMsg);

		errMsg = "REQ-ERR[" + reqCodes.ordinal() + "]="
				+ reqCodes.getErCode() + ":" + reqCodes.toString()
				+ ":" + reqCodes.getErText()
				+ ".";
		secCommon.getLog().printASCII(1005, errMsg);

		errMsg = "API-OP[" + apiOp.ordinal() + "]=" + apiOp.getOpCode()
		+ ":" + apiOp.toString() + ":"
		+ apiOp.getOpText() + ".";
        secCommon.getLog().printASCII(1005, errMsg);
        
        errMsg = "API-ERR[" + apiCodes.ordinal() + "]="
		+ apiCodes.getErCode() + ":" + apiCodes.toString()
		+ ":" + apiCodes.getErText() + ".";
       secCommon.getLog().printASCII(1005, errMsg);

       errMsg = "MAP-ERR[" + mapCodes.ordinal() + "]=" + mapCodes.getErCode()
		+ ":" + mapCodes.toString() + ":"
		+ mapCodes.getErText() + ".";
       secCommon.getLog().printASCII(1005, errMsg);

       errMsg = "MAP-ERR1[" + mapCodes1.ordinal() + "]="
		+ mapCodes1.getErCode() + ":" + mapCodes1.toString()
		+ ":" + mapCodes1.getErText() + ".";
      secCommon.getLog().printASCII(1005, errMsg);

      errMsg = "REPOERR[" + repoCode.ordinal() + "]=" + repoCode.getErCode()
		+ ":" + repoCode.toString() + ":"
		+ repoCode.getErText() + ".";
     secCommon.getLog().printASCII(1005, errMsg);

	}
	
	// ----------------------------------------------------
	// segApp
	// ----------------------------------------------------
	
	/**
	 * Get the metadata from the cube models	
	 * 
	 * @param adminServices
	 * @param cubeName
	 * @return the cube with the given name, or null if not found
	 * @throws NamingException
	 */
	@SuppressWarnings("unchecked")
	private CSMetaCube getCube(AdminServices adminServices, String cubeName) throws NamingException
	{
		CSMetaMdSchema schema = null;
	    CSMetaCube tmpCube = null;
	    CSMetaObject obj;
	    
	    String xmlcText = adminServices.getXmlcString(cubeName);
	    if (xmlcText != null)
	    {
	    	SimpleSaxParser saxParser = new SimpleSaxParser();
	    	// Invalid XML characters are removed before parsing so that the SAX parser does not
	    	// reject the cube model text.
	    	xmlcText = CommonFunctions.removeInvalidXMLCharacters(xmlcText);
	    	saxParser.parseString(xmlcText);

	    	Element root = saxParser.document.getRootElement();

	    	obj = new CSMetaObject();
	    	obj.initialise(root);
	    	obj.captureContents();
	    	// The DOM node is cleared once its contents are captured, so the parsed document is
	    	// not held by the model.
	    	obj.clearDOMNode();
	    	obj = obj.getFirstChildByType(CSMetaMdSchema.class);
	    	if (obj != null) {
	    		schema = (CSMetaMdSchema) obj;
	    	}
	    }		
		
		if (schema != null) {
			
			CSMetaCube[] cubes = schema.getCubes();			
			for (int k =0; k < cubes.length; k++)
			{	
				CSMetaCube cube = cubes[k];
				// The cube name must match exactly; if the schema holds no such cube, the result
				// is null, and the caller reports that as error 4.
				if(cube.getName().equals(cubeName))
				{
					tmpCube = cube;
					break;
				}					
			}			
		}

		return tmpCube;
	}
	
    private boolean loadDimensions() {
    	
    	// admin services backed by the LDAP/JNDI provider
        AdminServices adminServices=new AdminServices(secCommon.getCommon().getLDAP()); 
               
        ConcurrentHashMap<String, SecResource> cubeResourceMap = profile.getCubeResources();
   	
    	Set<Map.Entry<String, SecResource>> mapEntrySet = cubeResourceMap.entrySet();
    	Iterator<Map.Entry<String, SecResource>> iterator = mapEntrySet.iterator();           
    	while(iterator.hasNext())
    	{             	
    		Map.Entry<String, SecResource> entry = iterator.next();
    		// get cube name/resource
            String cubeName = entry.getKey();
            SecResource cubeResource = entry.getValue();
            // Only cubes already marked secured by getResources() get dimension and hierarchy
            // security; unsecured cubes are skipped, and the first failing cube stops the loop
            // with false.
            if (cubeResource.isSecured() && !this.loadDimensions(adminServices, cubeName, cubeResource))
            	return false;
    	}
        
        return true;

    }
    private boolean loadDimensions(AdminServices adminServices, String cubeName, SecResource cubeResource)
    {
    	// get the cube
	    CSMetaCube cube;
		try {
			cube = this.getCube(adminServices, cubeName);
		} catch (NamingException ne) {
			this.setErrCode(4);
			secCommon.getLog().print(90165,cubeName, ne.toString());
			secCommon.getLog().logStackTrace(ne, "90165");
	    	return false;
		}
		
		if (cube == null) {
			this.setErrCode(4);
			secCommon.getLog().print(1115,cubeName);
	    	return false;
		}		
    	
	    // get the hierarchies for this cube
	    CSMetaHierarchy[] hierarchies = cube.getHierarchies();
	    
	    // get the different dimension names involved (Measures is added afterwards)
	    Set<String> dimensions = new HashSet<String>();
	    for (int i=0; i < hierarchies.length; i++)
	    {
	    	String dimensionName = hierarchies[i].getDimensionName();
	    	dimensions.add(dimensionName);
	    }
	    
	    for(String dimensionName:dimensions)
	    	if(!this.loadDimension(cubeResource, dimensionName))
	    		return false;
	    
	    // Measures never appears among the hierarchy dimension names collected above, so it is
	    // loaded separately after them; if Measures has no secured hierarchy, loadDimension() does
	    // not attach it.
	    if(!this.loadDimension(cubeResource, "Measures"))
    		return false;
	    
	    return true;
    	
    }
    
    private static String getHierarchyPrefix(String cubeName, String dimensionName)
    {
    	return "[" + cubeName + "].[" + dimensionName + "].[";
    }
    private static String getHierarchySuffix()
    {
    	return "]";
    }
    private static String getUnqualifiedHierarchyName(String cubeName, String dimensionName, String resourceName)
    {
    	String prefix = getHierarchyPrefix(cubeName, dimensionName);
    	String suffix = getHierarchySuffix();
    	if(resourceName.startsWith(prefix) && resourceName.endsWith(suffix))
    		return resourceName.substring(prefix.length(), resourceName.length() - 1);
    	return null;
    }    

    private boolean loadDimension(SecResource cubeResource, String dimensionName)
    {
		SecDimensionResource dr = new SecDimensionResource(dimensionName);
		// load hierarchies and their authorizations
		if (!this.loadHierarchies(cubeResource, dr))
			return false;		
		// add dimension resource to cube if has secured hierarchies underneath
		int siz = dr.getHierarchies().size();
		if (siz > 0)
		   cubeResource.addDimension(dimensionName, dr);
		return true;  
    }
    
    
    
    private boolean loadHierarchies(SecResource cubeResource, SecDimensionResource dimensionResource)
    {
    	String cubeName = cubeResource.getName();
    	String dimensionName = dimensionResource.getName();
    	// retrieve all hierarchy rows from RESOURCE table; those of the named
    	// dimension of the named cube are selected below by name
    	SecMdRequest resourceSecMdRequest = this.getAccess(SecInfo.RESOURCE_TAB_NAME);
    	// Every hierarchy row in the resource table is fetched for each dimension;
    	// getUnqualifiedHierarchyName() then drops the rows that belong to other cubes or
    	// dimensions.
    	String[][] hierarchyRows = this.getRowsFromTable(resourceSecMdRequest, new String[]{SecInfo.RESOURCE_TAB_COL_TYPE_ENUM},
    			                                                               new String[]{SecInfo.HIERARCHY_RESOURCE_TYPE});
    	
    	if (hierarchyRows == null)
    	{
    		// get status object for SecMdRequest               
    		if (wasError(resourceSecMdRequest, true, SecInfo.SECSYS_MDGET_RESOURCE_ERR, 1041, 1009,
						 getHierarchyPrefix(cubeName, dimensionName) + "*" + getHierarchySuffix(), SecInfo.HIERARCHY_RESOURCE_TYPE))
    		
    			return false;

    	}
    	else
    	{
    		for(int i = 0; i < hierarchyRows.length; i++)
    		{    			
    			// from each resource row extract the resource name
    			String[] hierarchyRow = hierarchyRows[i];
    			String fullyQualifiedHierarchyName = this.getColumnFromRow(resourceSecMdRequest, hierarchyRow, SecInfo.RESOURCE_TAB_COL_NAME);
    			// strip off the cube and dimension names (i.e. [cubeName].[DimensionName].)
    			// to find the hierarchy name inside the square braces
    			// (null if the resource name belongs to another cube or dimension)
    			String unqualifiedHierarchyName =  getUnqualifiedHierarchyName(cubeName, dimensionName, fullyQualifiedHierarchyName);
    			if(unqualifiedHierarchyName != null)
    			{
       			    // create a new hierarchy object
        			SecDimensionResource.SecHierarchyResource hierarchyResource =  new SecDimensionResource.SecHierarchyResource(unqualifiedHierarchyName);    			    
        			// check enablement and load authorizations
        			if(!this.loadHierarchy(fullyQualifiedHierarchyName, hierarchyResource, resourceSecMdRequest, hierarchyRow))
        				return false;
        			// add hierarchy to dimension if it is secured
        			if (hierarchyResource.isSecured())
        			   dimensionResource.addHierarchy(unqualifiedHierarchyName, hierarchyResource);        			
    			}
    			
    		}
    		
    	}
    	
    	return true;
    }
    private boolean loadHierarchy(String fullyQualifiedHierarchyName, SecDimensionResource.SecHierarchyResource hierarchyResource, SecMdRequest resourceSecMdRequest, String[] hierarchyRow)
    {
    	// determine if hierarchy is enabled or disabled
    	boolean isHierarchyEnabled = SecInfo.RESOURCE_COL_ENABLED_YES_ENUM.equals(this.getColumnFromRow(resourceSecMdRequest, hierarchyRow, SecInfo.RESOURCE_TAB_COL_ENABLED_ENUM));
    	if (!isHierarchyEnabled) {
			if (secCommon.traceEnabled()) {
				secCommon
						.getLog()
						.printASCII(1042,
								fullyQualifiedHierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE);
			}
			// disabled hierarchy: nothing to load
			return true;
    	}


		if (secCommon.traceEnabled()) {
			secCommon
			.getLog()
			.printASCII(1006,
					fullyQualifiedHierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE);

		}
		// retrieve hierarchy surrogate key 
		// from 'Resource' table entry for hierarchy
		String hierarchySurrogateKey = this.getColumnFromRow(resourceSecMdRequest, hierarchyRow, SecInfo.RESOURCE_TAB_COL_SURR);

		// load authorizations on hierarchy
        return this.loadAuthorizations(hierarchyResource, fullyQualifiedHierarchyName, hierarchySurrogateKey); 

   	
    }

    private boolean loadAuthorizations(SecDimensionResource.SecHierarchyResource hierarchyResource, String hierarchyName, String hierarchySurrogateKey)
    {
    	
    	SecMdRequest authorizationPolicySecMdRequest = this.getAccess(SecInfo.AUTH_POLICY_TAB_NAME);
    	String[][] authorizationRows = this.getRowsFromTable(authorizationPolicySecMdRequest, new String[]{SecInfo.AUTH_POLICY_TAB_COL_RESOURCE_REF},
    			                                                                              new String[]{hierarchySurrogateKey});
    	if (authorizationRows == null)     		
    	{
    		// get status etc. object for SecMdRequest
    		if (this.wasError(authorizationPolicySecMdRequest, true, SecInfo.SECSYS_MDGET_AUTH_POLICY_ERR, 1069, 1010,
    				         hierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE))
    		{
    			return false;
    		}
    	}
    	else   		
    	{
    		if (!this.loadAuthorizations(hierarchyResource, hierarchyName, authorizationPolicySecMdRequest, authorizationRows))
    			return false;
    		// mark hierarchy as secured so that it can be part of secured dimension resource and 
    		// cube resource collection.
    		if (hierarchyResource.getAuthorizations().size() > 0)				
   				hierarchyResource.setSecured(true);
    	} 
		
		return true;    	

    }
	// returns false as soon as a role or policy fails to load
    private boolean loadAuthorizations(SecDimensionResource.SecHierarchyResource hierarchyResource, String hierarchyName, SecMdRequest authorizationPolicySecMdRequest, String[][] authorizationRows)
    {
    	// for each AuthPolicy entry
    	for (int i = 0; i < authorizationRows.length; i++)
    	{
    		// retrieve the role and cache it in the profile
    		String[]authorizationRow = authorizationRows[i];
    		String roleSurrogateKey = this.getColumnFromRow(authorizationPolicySecMdRequest, authorizationRow, SecInfo.AUTH_POLICY_TAB_COL_ROLE_REF);
    		if (!this.loadRole(hierarchyResource, hierarchyName, roleSurrogateKey))
    			return false;    		   		
    		// retrieve the policy 
    		String policySurrogateKey = this.getColumnFromRow(authorizationPolicySecMdRequest, authorizationRow, SecInfo.AUTH_POLICY_TAB_COL_POLICY_REF);
    		// load the policy and attach it to the hierarchy as an authorization
    		if (!this.loadPolicy(hierarchyResource, hierarchyName, roleSurrogateKey, policySurrogateKey))
    			return false;
       		
    	}
    	
    	return true;
    	
    }	

	private boolean loadRole(SecDimensionResource.SecHierarchyResource hierarchyResource, String hierarchyName, String roleSurrogateKey)
	{
		ConcurrentHashMap<String, SecRole> roleMap = this.getProfile().getRoles();
		// Roles are cached by surrogate key in the profile, so a role shared by several
		// hierarchies is read, and its users added, only once.
		if(roleMap.containsKey(roleSurrogateKey)) // first look in map
			return true;
		SecMdRequest roleSecMdRequest = this.getAccess(SecInfo.ROLE_TAB_NAME);
    	String[] roleRow = roleSecMdRequest.get(roleSurrogateKey);
		if (roleRow == null)
		{
			//get status and other object for SecMdRequest
			this.wasError(roleSecMdRequest, false, SecInfo.SECSYS_MDGET_ROLE_BY_ID_ERR, 1070, 1011,
					hierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE, roleSurrogateKey);			
			return false;								   
		}
		// extract the role name and type from the role row
		String roleName = this.getColumnFromRow(roleSecMdRequest, roleRow, SecInfo.ROLE_TAB_COL_ROLE_ID);
		String roleType = this.getColumnFromRow(roleSecMdRequest, roleRow, SecInfo.ROLE_TAB_COL_ROLE_TYPE_ENUM); 
		if (!(SecInfo.ROLE_TYPE_SYSTEM_ENUM.equals(roleType) || SecInfo.ROLE_TYPE_USER_ENUM.equals(roleType)))
		{
			// invalid ROLE.TYPE

			secCommon.getLog().print(1012,
					hierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE, roleSurrogateKey, roleName, roleType);
			this.setErrCode(SecInfo.SECSYS_MDGET_ROLE_BY_ID_TYPE_ENUM_ERR);
			return false;
		}			    					
		// set authentication authority ID for the role and retrieve the details of
		// the authentication authority (provided authentication authority ID
		// was set)		
		String authenticationAuthoritySurrogateKey = this.getColumnFromRow(roleSecMdRequest, roleRow, SecInfo.ROLE_TAB_COL_AUTH_AUTH_REF);
		// check conditions for existence of authentication authority
		// 1) authentication authority ID must be non null
		// 2) authentication authority ID length must be > 0
		SecMdRequest authenticationAuthoritySecMdRequest = this.getAccess(SecInfo.AUTH_AUTH_TAB_NAME);
		String[] authenticationAuthorityRow = null;
		// The authentication authority is optional for hierarchy roles: a null or empty reference
		// leaves the row null, and getColumnFromRow() then returns null for its name and
		// parameters.
		if (authenticationAuthoritySurrogateKey != null &&
		    authenticationAuthoritySurrogateKey.length() > 0)
		{
	    	authenticationAuthorityRow = authenticationAuthoritySecMdRequest.get(authenticationAuthoritySurrogateKey);
	    	if (authenticationAuthorityRow == null)
	    	{
			    // fail loading the authenticator details for the role attached to the
			    // auth.auth.id of the role (this is an error that should not happen)
			    // status and other objects collected
	    		this.wasError(authenticationAuthoritySecMdRequest, false, SecInfo.SECSYS_MDGET_AUTHORITY_BY_ID_ERR, 1071, 
	    				      1013, hierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE,
					          roleSurrogateKey, roleName, authenticationAuthoritySurrogateKey); 					
	    		return false;
	    	}
	    }
		// extract authentication authority name and parameters columns (null when
        // no authentication authority is referenced)
		String authenticationAuthorityName = this.getColumnFromRow(authenticationAuthoritySecMdRequest, authenticationAuthorityRow, SecInfo.AUTH_AUTH_TAB_COL_NAME);
		String authenticationAuthorityParameters = this.getColumnFromRow(authenticationAuthoritySecMdRequest, authenticationAuthorityRow, SecInfo.AUTH_AUTH_TAB_COL_PARAMETERS);
		SecRole role = new SecRole(secCommon, roleSurrogateKey, roleName, authenticationAuthorityName, authenticationAuthorityParameters);
		// cache in map
		roleMap.put(roleSurrogateKey, role);
		// add users to role
		return this.addUsersToRole(role); 
	}
	
	private boolean loadPolicy(SecDimensionResource.SecHierarchyResource hierarchyResource, String hierarchyName, String roleSurrogateKey, String policySurrogateKey)
	{
		// Lookup RoleRow for RoleName
		SecMdRequest roleSecMdRequest = this.getAccess(SecInfo.ROLE_TAB_NAME);
		// The role row is read again only for its name; the SecRole object itself comes from the
		// map that loadRole(), called first, has filled.
		String[] roleRow = roleSecMdRequest.get(roleSurrogateKey);
		if (roleRow == null)
		{		    
			// getStatus of operation
			this.wasError(roleSecMdRequest, false, SecInfo.SECSYS_MDGET_ROLE_BY_ID_ERR, 1070, 1011, 
					hierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE,	roleSurrogateKey);			
			return false;
		}
		String roleName = this.getColumnFromRow(roleSecMdRequest, roleRow, SecInfo.ROLE_TAB_COL_ROLE_ID);
		// retrieve policy row from POLICY 
		SecMdRequest policySecMdRequest = this.getAccess(SecInfo.POLICY_TAB_NAME);
    	String[] policyRow = policySecMdRequest.get(policySurrogateKey);
    	if (policyRow == null)
    	{
    		//getStatus of SecMdRequest
			this.wasError(policySecMdRequest, false, SecInfo.SECSYS_MDGET_POLICY_BY_ID_ERR, 1072, 
					1015, hierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE, policySurrogateKey);			
    		return false;
    	}
    	// extract policy name and policy access
    	String policyName = this.getColumnFromRow(policySecMdRequest, policyRow, SecInfo.POLICY_TAB_COL_NAME);
    	String policyAccess = this.getColumnFromRow(policySecMdRequest, policyRow, SecInfo.POLICY_TAB_COL_ACCESS_ENUM);
    	// check policy access is Read
		if (!SecInfo.POLICY_ACCESS_READ.equals(policyAccess)) {
			this.setErrCode(SecInfo.SECSYS_MDGET_POLICY_BY_ID_ACCESS_ENUM_ERR);

			secCommon
					.getLog()
					.print(									
							1018, hierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE, 
							policySurrogateKey, policyName, policyAccess);
			return false;
		}
		// check policy type is MDX Set Allowed/MDX Set Denied
		String policyType = this.getColumnFromRow(policySecMdRequest, policyRow, SecInfo.POLICY_TAB_COL_TYPE_ENUM);
		if (!(Values.MDX_SET_ALLOWED_POLICY_TYPE.getValue().equals(policyType) ||
			  Values.MDX_SET_DENIED_POLICY_TYPE.getValue().equals(policyType) ) )
		{
			this.setErrCode(SecInfo.SECSYS_MDGET_POLICY_BY_ID_TYPE_ENUM_ERR);       
			secCommon
						.getLog()
						.print(1114, hierarchyName, SecInfo.HIERARCHY_RESOURCE_TYPE, 
								policySurrogateKey, policyName, policyType);
			return false;
		}					
		// extract policy parameters
		String policyParameters = this.getColumnFromRow(policySecMdRequest, policyRow, SecInfo.POLICY_TAB_COL_PARMS_ENUM);
       		
		ConcurrentHashMap<String, SecRole> roleMap = this.getProfile().getRoles();
        SecRole role = roleMap.get(roleSurrogateKey);			
        // This holds only because loadAuthorizations() always calls loadRole() for the same key
        // before loadPolicy().
        assert role != null;
		hierarchyResource.addAuthorization(roleSurrogateKey, role, policySurrogateKey, policyType, policyName, policyParameters);			
		if (secCommon.traceEnabled()) {
			secCommon
					.getLog()
					.printASCII(
							1116, hierarchyName, roleName, policyName, policyType, policyParameters);
		}
		return true;
   
	}
	
	/*
	 * get rows matching column values in columnValues for the columns in columnNames
	 * in the table referenced by the secMdRequest
	 */
	private String[][] getRowsFromTable(SecMdRequest secMdRequest, String[] columnNames, String[] columnValues)
	{		
		assert columnNames != null && columnValues != null && columnNames.length == columnValues.length;	
		String[] target = new String[secMdRequest.getNumColumns()];
		for(int i = 0; i < columnNames.length; i++)
		{
			String columnName = columnNames[i];
			String columnValue = columnValues[i];
			int colIndex = secMdRequest.getLabelIdx(columnName);
			target[colIndex] = columnValue;
			
		}		
		return secMdRequest.get(target);

	}	
	/*
	 * get row matching column values in columnValues for the columns in columnNames
	 * in the table referenced by the secMdRequest
	 */	
	private String[] getRowFromTable(SecMdRequest secMdRequest, String[] columnNames, String[] columnValues)
	{
		String[][] rows = this.getRowsFromTable(secMdRequest, columnNames, columnValues);
		if (rows == null || rows.length == 0) // no matching row
			return null;
		else
			return rows[0]; // return first matching row
		
	}
	private String getColumnFromRow(SecMdRequest secMdRequest, String[] row, String columnName)
	{
		// A null row gives a null column, which lets callers pass an authority row that was never
		// looked up.
		if (row == null)
			return null;
		int colIndex = secMdRequest.getLabelIdx(columnName);
		// This is checked only when assertions are enabled; otherwise an index that is too large
		// throws ArrayIndexOutOfBoundsException.
		assert colIndex < row.length;
		return row[colIndex];
	}
	/**
	 * Returns true only for a failed request that counts as an error: any failure other than
	 * not-found, or not-found when canRowBeMissing is false. In those cases the error code is set
	 * and the problem is logged. A missing row that is allowed only produces a trace line and
	 * returns false.
	 */
	private boolean wasError(SecMdRequest secMdRequest, boolean canRowBeMissing, int errorCodeForMetadataError, int msgNumForMissingRow, int msgNumForMetadataError, Object ... msgArgs)
	{
		SecMdObjStatus status = secMdRequest.getStatusObj();
		if (!status.getLastRequestError().equals(ReqCodes.FLAG_OK)) {
			if (rowNotFound(secMdRequest)) {
				if (secCommon.traceEnabled()) {
					secCommon
							.getLog()
							.printASCII(
									msgNumForMissingRow, msgArgs);
				}
				if(canRowBeMissing)
					return false;
			}
			setErrCode(errorCodeForMetadataError);
			secCommon
					.getLog()
					.print(msgNumForMetadataError, msgArgs);
			reportProblem(secMdRequest);
			return true;					
		}	
		return false;
	}

}
