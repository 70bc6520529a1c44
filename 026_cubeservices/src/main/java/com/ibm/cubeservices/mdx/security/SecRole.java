package com.ibm.cubeservices.mdx.security;

import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.ArrayList;

/**
 * A named role with its member users and the authenticator that decides membership; the SecCommon
 * is static and shared by every role.
 */
public class SecRole {

	// Security variable
	private static SecCommon secCommon;
	
	private String roleName;					// Role name (ex. my role)
	private String surrKey;						// Role's surrogate key (ex. role:1234)
	private ArrayList<SecUser> aclUsers;		// ACL users (role members)
	private SecAuthenticator authenticator;		// Role's authenticator

	
	public String getName() {
		return roleName;
	}

	protected String getSurrogate() {
		return surrKey;
	}

	protected ArrayList<SecUser> getUsers() {
		return aclUsers;
	}
	private void setUsers(ArrayList<SecUser> newUsers) {
		this.aclUsers = newUsers;
	}
	
	protected SecAuthenticator getAuthenticator() {
		return authenticator;
	}
	protected void setAuthenticator(SecAuthenticator p_authenticator) {
		authenticator = p_authenticator;
	}


	/**
	 * Constructor
	 */
	protected SecRole( ) {
				
	}

	
	/**
	 * Constructor
	 * @param sc
	 * @param p_surrKey
	 * @param p_roleName
	 * @param authority
	 * @param authorityConn
	 */
	protected SecRole(SecCommon sc, String p_surrKey, String p_roleName, String authority, String authorityConn) {
		// Only the first role constructed sets the shared SecCommon; later values of sc are
		// ignored.
		if (secCommon == null) {
			secCommon = sc;
		}
		surrKey = p_surrKey;		
		roleName = p_roleName;
		
		// If authority doesn't exist, use local
		if (authority == null || authority.length() == 0 || (authority.equals(SecInfo.LOCAL_AUTHENTICATOR_NAME)) ) {
			if (secCommon.traceEnabled()) {
				secCommon.getLog();
				LogCommon.printASCII(1037, getName());
			}
			authenticator = SecProfile.getLocalAuthenticator();
		} 
		// Use anonymous authenticator
		else if (authority.equals(SecInfo.ANONYMOUS_AUTHENTICATOR_NAME)) {
			if (secCommon.traceEnabled()) {
				secCommon.getLog();
				LogCommon.printASCII(1087, getName());
			}
			authenticator = SecProfile.getAnonymousAuthenticator();
		}
		else {
			// Authenticators are shared through the profile by authority name, so roles naming the
			// same authority get the same instance.
			SecProfile prof = secCommon.getMetaData().getProfile();
			// If the authenticator already exists, obtain it
			if (prof.getAuthenticators().containsKey(authority)) {
				if (secCommon.traceEnabled()) {
					secCommon.getLog();
					LogCommon.printASCII(1038, authority, getName());
				}
				authenticator = prof.getAuthenticators().get(authority);
			}
			// Else, it must be defined - add it.
			else { 
				if (secCommon.traceEnabled()) {
					secCommon.getLog();
					LogCommon.printASCII(1039, authority, getName());
				}
				// The first role naming an unknown authority creates and registers it with this
				// role's connection string; later roles reuse it and their authorityConn is not
				// applied.
				authenticator = new SecAuthenticator(secCommon, SecInfo.FOREIGN_AUTHENTICATOR, authority, authorityConn);
				prof.getAuthenticators().put(authority, authenticator);
			}
		}

		// Starts empty so addUser and the membership checks never see a null list.
		aclUsers = new ArrayList<SecUser>();
	}

	
	/**
	 * Add ACL user (role member)
	 * @param prof
	 * @param hasPWD
	 * @param userSurr
	 * @param userId
	 * @param pwd
	 * @param authority
	 * @param authorityConn
	 * @return false if the user could not be added to the role
	 */
	protected boolean addUser(SecProfile prof, boolean hasPWD, String userSurr, String userId, String pwd, String authority, String authorityConn) {
		boolean success = true;
		// This is the live member list, so adding to it changes the role directly.
		ArrayList<SecUser> users = getUsers();
		SecUser user = null;
		
		if (secCommon.traceEnabled()) {
			secCommon.getLog();
			LogCommon.printASCII(1029, getName(), userId);
		}
		// If the user already exists, obtain it
		if (prof.getUsers().containsKey(userId)) {
			if (secCommon.traceEnabled()) {
				secCommon.getLog();
				LogCommon.printASCII(1033, userId, getName());
			}
			user = prof.getUsers().get(userId);
		}
		// Else, it must be defined - add it.
		else { 
			if (secCommon.traceEnabled()) {
				secCommon.getLog();
				LogCommon.printASCII(1032, userId, getName());
			}
			user = new SecUser(secCommon, hasPWD, userSurr, userId, pwd, authority, authorityConn);
			prof.getUsers().put(userId, user);
		}
		
		// Search for duplicate user inside the role. 
		SecUser dupUser = null;
		// Stops at the first match; member names are compared by exact, case-sensitive equality.
		for( int i = 0; dupUser == null && i < users.size(); i++ ) {
			if( userId.equals(users.get(i).getName() ) ) {
				dupUser = users.get(i);
			}
		}
		// If there is a duplicate user, don't add it.
		if( dupUser != null ) {
			secCommon.getLog();
			LogCommon.print(1068, userId, getName());
		}
		// Else, add the user.
		else {
			success = users.add(user);
		}
		
		return success;
	}
	
	
	/**
	 * Performs check if user is part of role 
	 * @param user
	 * @return true if the user is a member of the role
	 */
	protected boolean isUserInRole(String user) {
		// Linear scan; a null user returns false rather than throwing.
		for (int i = 0; i < getUsers().size(); i++) {
			SecUser secUser = getUsers().get(i);
			if (secUser.getName().equals(user)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Authenticate the user in this role
	 * @param user
	 * @param authenticator
	 * @return true if the user is authenticated
	 */
	protected boolean isAllowed(String user, SecAuthenticator authenticator) {
		boolean allowed = false;
		
		// Lookup order is the argument, then the role's own authenticator, then the local one.
		if (authenticator == null) {
			authenticator = this.getAuthenticator();
			if (authenticator == null) {
				// no authenticator: local authenticator
				authenticator = SecProfile.getLocalAuthenticator();
			}
		}
		
		// Not local, need to authenticate
		if (authenticator != SecProfile.getLocalAuthenticator()) {
			// User's group/role is defined as external: authenticate against the server
			allowed = authenticator.authenticated(user);
			if (secCommon.traceEnabled()) {
				if (allowed) {
					secCommon.getLog();
					LogCommon.printASCII(1060, user, getName(), authenticator.getFullName());
				}
				else {
					secCommon.getLog();
					LogCommon.printASCII(1061, user, getName(), authenticator.getFullName());
				}
			}
		}
		 // Local, first loop and check if user exists in the role, 
		else {
			boolean done = false;
			// Only the first member with a matching name is authenticated; a user not in the list
			// stays not allowed.
			for (int i = 0; ! done && i < getUsers().size(); i++) {
				SecUser secUser = getUsers().get(i);
				if (secUser.getName().equals(user)) {
					allowed = secUser.authenticated();
					if (secCommon.traceEnabled()) {
						if (allowed) {
							secCommon.getLog();
							LogCommon.printASCII(1062, user, getName());
						}
						else {
							secCommon.getLog();
							LogCommon.printASCII(1063, user, getName());
						}
					}
					done = true;
				}
			}
		}
		
		return allowed;
	}
	
	
	/**
	 * Deny if the user is part of the role
	 * @param user
	 * @return true if the user is denied
	 */
	protected boolean isDenied(String user) {
		boolean denied = false;
		
		// Check local roles
		if (this.getAuthenticator() == SecProfile.getLocalAuthenticator()) {
			for (int i = 0; ! denied && i < getUsers().size(); i++) {
				SecUser secUser = getUsers().get(i);
				if (secUser.getName().equals(user)) {
					denied = true;
					if (secCommon.traceEnabled()) {
						if (denied) {
							secCommon.getLog();
							LogCommon.printASCII(1064, user, getName());
						}
					}
				}
			}
		}
		else {
			// Check global roles (found in the prof people)
			if (secCommon.getProfile().getUsers().containsKey(user)) {
				for (int i = 0; ! denied && i < getUsers().size(); i++) {
					SecUser secUser = getUsers().get(i);
					if (secUser.getName().equals(user)) {
						denied = true;
						if (secCommon.traceEnabled()) {
							if (denied) {
								secCommon.getLog();
								LogCommon.printASCII(1064, user, getName());
							}
						}
						return denied;
					}
				}
			}
			// Else, authenticate
			denied = authenticator.authenticated(user);
			if (denied) {
				secCommon.getLog();
				LogCommon.printASCII(1060, user, getName(), authenticator.getFullName());
			}
			else {
				secCommon.getLog();
				LogCommon.printASCII(1061, user, getName(), authenticator.getFullName());
			}
		}
		
		return denied;
	}
}
