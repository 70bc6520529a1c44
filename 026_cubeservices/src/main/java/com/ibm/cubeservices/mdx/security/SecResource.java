package com.ibm.cubeservices.mdx.security;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One secured resource. Only cubes (type 1) get per-access role lists; each list is indexed by
 * access mode 0 read, 1 start, 2 stop, 3 rebuild.
 */
public class SecResource {

	private static SecCommon secCommon;
	private ConcurrentHashMap<String, SecDimensionResource> dimensionResourceMap = new ConcurrentHashMap<String, SecDimensionResource>();
	private int resType;
	private boolean secured;
	private String resName;
	private SecAccessRoleList[] aclRoles;
	private SecAuthenticator authenticationAuthority;
	
	/**
	 * get type
	 * @return <code>int</code>
	 */
	public int getType() {
		return resType;
	}
	/**
	 * get true if a cube and false otherwise
	 * @return <code>boolean</code>
	 */
	public boolean isCube() {
		return (resType == 1);
	}
	/**
	 * get true if this is a secured resource
	 * @return <code>boolean</code>
	 */
	public boolean isSecured() {
		return secured;
	}
	/**
	 * set true if this resource is secured
	 * @param p_secured - <code>boolean</code>
	 */
	protected void setSecured(boolean p_secured) {
		secured = p_secured;
	}
	/**
	 * get name
	 * @return <code>String</code>
	 */
	public String getName() {
		return resName;
	}
	/**
	 * get cubeRoles
	 * @param accessMode - <code>int</code>
	 * @return <code>SecAccessRoleList</code>
	 */
	protected SecAccessRoleList getCubeRoles(int accessMode) {
		// aclRoles is allocated only for cubes, and accessMode must be in 0..3.
		return aclRoles[accessMode];
	}
	/**
	 * set cubeRoles
	 * @param accessMode - <code>int</code>
	 * @param newRoles - <code>SecAccessRoleList</code>
	 */
	private void setCubeRoles(int accessMode, SecAccessRoleList newRoles) {
		aclRoles[accessMode] = newRoles;
	}
	
	/**
	 * get resourceAuthenticator
	 * @return <code>SecAuthenticator</code>
	 */
	protected SecAuthenticator getResourceAuthenticator() {
		return authenticationAuthority;
	}
	
	/**
	 * add authority
	 * @param md - <code>SecMetaData</code>
	 * @param authority - <code>String</code>
	 * @param authorityConn - <code>String</code>
	 */
	protected void addAuthority(SecMetaData md, String authority, String authorityConn){
		// Nothing changes unless both the authority name and its connection are given.
		if (authority != null && authorityConn != null) {
			SecProfile prof = md.getProfile();
			SecAuthenticator tug = null;
			if (prof.getAuthenticators().containsKey(authority)) {
				if (secCommon.traceEnabled()) {
					secCommon.getLog();
					LogCommon.printASCII(1088,  authority, getName());
				}
				tug = prof.getAuthenticators().get(authority);
			} else { 
				if (authority.equals(SecInfo.ANONYMOUS_AUTHENTICATOR_NAME)) {
					tug = SecProfile.getAnonymousAuthenticator();
				} else { 
					if (secCommon.traceEnabled()) {
						secCommon.getLog();
						LogCommon.printASCII(1089,  authority, getName());
					}
					// An authority not seen before becomes a new type-3 authenticator, registered
					// in the profile so later resources share it.
					tug = new SecAuthenticator(secCommon, SecInfo.FOREIGN_AUTHENTICATOR, authority, authorityConn);
					prof.getAuthenticators().put(authority, tug);
				}
			}
			// The anonymous authenticator is never kept as the resource authority. A previously
			// set authority stays in that case.
			if (tug != SecProfile.getAnonymousAuthenticator()) { 
				authenticationAuthority = tug;
			}
		}
	}
	
	/**
	 * default constructor
	 */
	protected SecResource() {	
		
	}
	
	/**
	 * primary constructor
	 * @param sc - <code>SecCommon</code>
	 * @param type - <code>int</code>
	 * @param name - <code>String</code>
	 */
	protected SecResource(SecCommon sc, int type, String name) { 
		if (secCommon == null) {
			secCommon = sc;
		}
		resType = type;
		resName = name;
		this.secured = false;
		if (isCube()) {
			// One list per access mode, 0..3, matching getAccText and raiseViolation.
			aclRoles = new SecAccessRoleList[4];
			for (int i=0; i < aclRoles.length; ++i) {
				aclRoles[i] = new SecAccessRoleList();
			}
		}
		authenticationAuthority = null;
	}
	
	/**
	 * aclInsert is a helper to determine where to insert roles:
	 * it returns true when the new role is to be placed before the old one.
	 * @param oldLocal - <code>boolean</code>
	 * @param oldProhibit - <code>boolean</code>
	 * @param newLocal - <code>boolean</code>
	 * @param newProhibit - <code>boolean</code>
	 * @return <code>boolean</code>
	 */
	private static boolean aclInsert(boolean oldLocal, boolean oldProhibit, boolean newLocal, boolean newProhibit) {
		// Local roles go before non-local ones. Within the same locality, denies go before allows.
		// For example, a new local deny goes before an old local allow, while a new remote allow
		// does not go before a local one. Returning false means "keep scanning".
		if (newLocal == oldLocal) {
			if (newProhibit == oldProhibit) {
				return false;
			}
			if (newProhibit) {
				return true;
			}
			return false;
		}
		if (newLocal) {
			return true;
		}
		return false;
	}
	
	/**
	 * define cube security
	 * @param md - <code>SecMetaData</code>
	 * @param roleSurr - <code>String</code>
	 * @param roleNm - <code>String</code>
	 * @param authority - <code>String</code>
	 * @param authorityConn - <code>String</code>
	 * @param accessType - <code>int</code>
	 * @param allowOrDeny - <code>boolean</code>
	 * @return <code>boolean</code>
	 */
	protected boolean defineCubeSecurity(SecMetaData md, String roleSurr, String roleNm, String authority, String authorityConn, int accessType, boolean allowOrDeny){
		/* The ACL list is checked in order. A role that already holds the
		 * same allow/deny for this access is left as it is; otherwise the
		 * new role is inserted at the place chosen by aclInsert, or
		 * appended at the end.
		 */ 
		SecAccessRoleList roles = getCubeRoles(accessType);
		for (int i = 0; i < roles.size(); i++) {
			SecAccessRole aclEnt = roles.get(i);
			SecRole group = aclEnt.getRole();
			if (group.getSurrogate().equals(roleSurr)) { //this is the same role
				// The existing entry stops the method only when its allow/deny already matches. A
				// matching role with the opposite setting is added again as a new entry.
				if (aclEnt.accessAllowed() == allowOrDeny && isCube()) { //complete, no-op
						secCommon.getLog();
						LogCommon.print(1008,  roleSurr, roleNm, getName(),getAccText(accessType));
						return true;
				}
			}
		}
		
		SecAccessRole accRole = null;
		// A fresh list is built and swapped in whole, so readers of the old list never see a
		// half-built order.
		SecAccessRoleList newRoles = new SecAccessRoleList(roles.size()+1);
		SecRole workRole = null;
		SecRole newRole = null;
		SecRole addRole = null;
		// Roles are shared across resources by surrogate. Only a newly created role has its users
		// loaded below (addRole).
		if (md.getProfile().getRoles().containsKey(roleSurr)) {
			workRole = md.getProfile().getRoles().get(roleSurr);
			newRole = workRole;
		} else {
			newRole = new SecRole(secCommon, roleSurr, roleNm, authority, authorityConn);
			md.getProfile().getRoles().put(roleSurr, newRole);
		}
		String roleName = newRole.getName();
		addAuthority(md, authority, authorityConn);
		if (roles.size() == 0) {
			accRole = new SecAccessRole(newRole, allowOrDeny);
			newRoles.add(accRole);
			if (workRole == null) {
				addRole = newRole;
			}
			
		} else {
			for (int i = 0; i < roles.size(); i++) {
				SecAccessRole oldAccRole = roles.get(i);
				SecRole oldRole = oldAccRole.getRole();
				if (newRole != null) {
					boolean oldLocal = oldRole.getAuthenticator() == SecProfile.getLocalAuthenticator() || oldRole.getAuthenticator() == null;
					// A role counts as local when no authority is given.
					boolean newLocal = authority == null; 
					boolean oldProhibit = !oldAccRole.accessAllowed();
					boolean newProhibit = !allowOrDeny;
					if (aclInsert(oldLocal, oldProhibit, newLocal, newProhibit)) {
						// an administrator role is not placed before a non-anonymous role
						if (authority != null && authority.equals(SecInfo.ADMIN_AUTHENTICATOR_NAME)) {
							if (oldRole.getAuthenticator() != md.getProfile().getAnonymousAuthenticator()) {
								newRoles.add(oldAccRole);
								continue;
							}
						}
						accRole = new SecAccessRole(newRole, allowOrDeny);
						newRoles.add(accRole);		// insert new role (1st)
						newRoles.add(oldAccRole);	// insert old role (2nd)
						if (workRole == null) {
							addRole = newRole;
						}
						// Clearing newRole makes the rest of the loop only copy the old entries.
						newRole = null;				// new role is in there, so dont add again							
					} else {
						newRoles.add(oldAccRole);
					}
				} else {
					newRoles.add(oldAccRole);	
				}
			}
			if (newRole != null) {
				/* no insert position found, so append the new role at the end */
				accRole = new SecAccessRole(newRole, allowOrDeny);
				newRoles.add(accRole);
				if (workRole == null) {
					addRole = newRole;
				}
			}
		}
		// set new roles last
		setCubeRoles(accessType, newRoles);

		if (secCommon.traceEnabled()) {
			secCommon.getLog();
			LogCommon.printASCII(1020,  getName(), roleName, getAccText(accessType));
		}

		if (addRole != null) {
			if (secCommon.traceEnabled()) {
				secCommon.getLog();
				LogCommon.printASCII(1030,  roleName, getName(), getAccText(accessType));
			}
			return md.addUsersToRole(addRole);
		} else {
			if (secCommon.traceEnabled()) {
				secCommon.getLog();
				LogCommon.printASCII(1031,  roleName, getName(), getAccText(accessType));
			}
		}
		return true;
	}
	
	
	/**
	 * get accText
	 * @param accMode - <code>int</code>
	 * @return <code>String</code>
	 */
	private static String getAccText(int accMode) {
		switch (accMode) {
		case SecInfo.CUBE_ACCESS_READ:
			return SecInfo.POLICY_ACCESS_READ;
		case SecInfo.CUBE_ACCESS_START:
			return SecInfo.POLICY_ACCESS_START;
		case SecInfo.CUBE_ACCESS_STOP:
			return SecInfo.POLICY_ACCESS_STOP;
			
		case SecInfo.CUBE_ACCESS_REBUILD:
			return SecInfo.POLICY_ACCESS_REBUILD;
		}
		assert false;
		return null;
	}
	
	/**
	 * cube access
	 * @param accMode - <code>int</code>
	 * @param user - <code>String</code>
	 * @throws CubeException 
	 */
	protected void cubeAccess(int accMode, String user) throws CubeException {
		/*
		 * See defineCubeSecurity for how roles are ordered
		 */
		SecAccessRoleList roles = getCubeRoles(accMode);
		// raiseViolation always throws for modes 0..3, so an empty list means access is denied.
		if (roles.size() == 0) { //no roles explicitly defined so no-one can be allowed
			raiseViolation(accMode, user);
		}
		
		// After the loop this reflects only the last entry. It is true when that entry was an
		// allow that did not grant access, and false when it was a deny that did not apply.
		boolean hasDenial = true;
		SecAccessRole accRole = null;
		String accModeTxt = getAccText(accMode);
		SecUser u = null;
		// The user may be unknown to the profile. In that case u stays null and only the role's
		// own authenticator is considered.
		if (secCommon.getProfile().getUsers().containsKey(user)) {
			u = secCommon.getProfile().getUsers().get(user);
		}
		for (int i = 0; i < roles.size(); i++) {
			accRole = roles.get(i);
			SecAuthenticator secAuth = accRole.getRole().getAuthenticator();
			SecAuthenticator secAuthOrig = secAuth;
			if (secAuth != SecProfile.getLocalAuthenticator()) {
				if (accRole.accessAllowed()) {

					hasDenial = true;
					// Anonymous roles and anonymous users are checked against the cube's own
					// type-3 authenticator instead.
					if (secAuth == SecProfile.getAnonymousAuthenticator() ||
					   (u != null && u.getAuthenticator() == SecProfile.getAnonymousAuthenticator())){
						secAuth = getResourceAuthenticator();
						if (secAuth == null || secAuth.getType() != SecInfo.FOREIGN_AUTHENTICATOR) {
							// no usable cube authenticator: log (if tracing) and reject
							if (secCommon.traceEnabled()) {
								if (secAuth == null){
									secCommon.getLog();
									LogCommon.printASCII(1097,  getName(), user, accRole.getRole().getName(), accModeTxt, secAuthOrig.getFullName());
								} else {
									secCommon.getLog();
									LogCommon.printASCII(1098,  getName(), user, accRole.getRole().getName(), accModeTxt, secAuthOrig.getFullName(), secAuth.getFullName());
								}
							}
							// The mode is mapped to the "invalid" violations: 0 becomes -1 and 3
							// becomes -4.
							accMode *= -1;
							accMode--;
							raiseViolation(accMode, user);
						}
					}

					
					// Entries are checked in ACL order. The first allow that accepts the user
					// grants access and ends the method.
					if (accRole.getRole().isAllowed(user, secAuth)) {
						if (secCommon.traceEnabled()) {
							secCommon.getLog();
							LogCommon.printASCII(1066,  getName(), user, accRole.getRole().getName(), accModeTxt, secAuth.getFullName());
						}
						return;
					}
				} else { //a deny
					hasDenial = false;
					// A deny that matches the user ends the check with a violation, whatever
					// entries follow.
					if (accRole.getRole().isDenied(user)) {
						raiseViolation(accMode, user);
					}
				}
			} else { //auth is local
				if (accRole.accessAllowed()) {
					hasDenial = true;
					if (u != null && u.getAuthenticator() == SecProfile.getAnonymousAuthenticator()){
						secAuth = getResourceAuthenticator();
						if (secAuth == null ||
							secAuth.getType() != SecInfo.FOREIGN_AUTHENTICATOR) {
							// no usable cube authenticator: log (if tracing) and reject
							if (secCommon.traceEnabled()) {
								if (secAuth == null){
									secCommon.getLog();
									LogCommon.printASCII(1097,  getName(), user, accRole.getRole().getName(), accModeTxt, secAuthOrig.getFullName());
								} else {
									secCommon.getLog();
									LogCommon.printASCII(1098,  getName(), user, accRole.getRole().getName(), accModeTxt, secAuthOrig.getFullName(), secAuth.getFullName());
								}
							}
							accMode *= -1;
							accMode--;
							raiseViolation(accMode, user);
						}
	
					}
					// When the authenticator was swapped to the cube's, the user must also be a
					// member of the role.
					if ((secAuth == secAuthOrig) || accRole.getRole().isUserInRole(user)) { 
						if (accRole.getRole().isAllowed(user, secAuth)) { 
							if (secCommon.traceEnabled()) {
								if (secAuth.getType() == SecInfo.LOCAL_AUTHENTICATOR){
									secCommon.getLog();
									LogCommon.printASCII(1065,  getName(), user, accRole.getRole().getName(), accModeTxt);
								} else {
									secCommon.getLog();
									LogCommon.printASCII(1066,  getName(), user, accRole.getRole().getName(), accModeTxt, secAuth.getFullName());
								}
							}
							return;
						}
					}
	
				} else {
					hasDenial = false;
					if (accRole.getRole().isDenied(user)) {
						raiseViolation(accMode, user);
					}
				}
			}
		}
		// reject when the last role checked was an allow the user did not match
		if (hasDenial) {
			raiseViolation(accMode, user);
		}
	}
	

	/**
	 * helper method wraps the different violation exceptions and raises
	 * the one specified by accMode so it can be caught upstairs
	 * @param accMode - <code>int</code>
	 * @param user - <code>String</code>
	 * @throws CubeException
	 */
	private void raiseViolation(int accMode, String user) throws CubeException {
		// Valid modes are 0..3 and their "invalid" forms -1..-4. Any other value throws nothing
		// here.
		switch (accMode) {
			case SecInfo.CUBE_ACCESS_READ:
				throw new CubeException.CubeAccessViolationRead(getName(), user);
			case SecInfo.CUBE_ACCESS_START:
				throw new CubeException.CubeAccessViolationStart(getName(), user);
			case SecInfo.CUBE_ACCESS_STOP:
				throw new CubeException.CubeAccessViolationStop(getName(), user);
			case SecInfo.CUBE_ACCESS_REBUILD:
				throw new CubeException.CubeAccessViolationRebuild(getName(), user);
			case SecInfo.CUBE_INVALID_ACCESS_READ:
				throw new CubeException.CubeAccessViolationInvalidRead(getName(), user);
			case SecInfo.CUBE_INVALID_ACCESS_START:
				throw new CubeException.CubeAccessViolationInvalidStart(getName(), user);
			case SecInfo.CUBE_INVALID_ACCESS_STOP:
				throw new CubeException.CubeAccessViolationInvalidStop(getName(), user);
			case SecInfo.CUBE_INVALID_ACCESS_REBUILD:
				throw new CubeException.CubeAccessViolationInvalidRebuild(getName(), user);
		}
		assert false;		
	}

	


	/**
	 * add dimension
	 * @param dimensionName - <code>String</code>
	 * @param dimensionResource - <code>SecDimensionResource</code>
	 */
	public void addDimension (String dimensionName, SecDimensionResource dimensionResource) {
		// A later dimension with the same name replaces the earlier one.
		dimensionResourceMap.put(dimensionName, dimensionResource);
	}
	
	
	/**
	 * get dimensions
	 * @return <code>Collection<SecDimensionResource></code>
	 */
	public Collection<SecDimensionResource> getDimensions() {
		// This is a live view of the map, so it reflects later additions.
		return dimensionResourceMap.values();
	}
	
}
