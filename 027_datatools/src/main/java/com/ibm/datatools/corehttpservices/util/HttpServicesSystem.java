package com.ibm.datatools.corehttpservices.util;

import java.util.Collection;
import java.util.Properties;

/**
 * The user roles of the HTTP services and the test of whether a resource is open to a user: a
 * resource names its owner and the roles it is shared with in its own properties.
 */
public class HttpServicesSystem {

	/** The roles a user of the HTTP services can hold. */
	public enum ROLE {
		ADMINISTRATOR, OPERATOR, USER
	}

	/** Resource property naming the user id that owns the resource. */
	public static final String OWNER_ID_PROP = "ownerId"; //$NON-NLS-1$

	/** Resource property listing, comma separated, the role names the resource is shared with. */
	public static final String ROLES_PROP = "roles"; //$NON-NLS-1$

	/**
	 * Static methods and constants only; no instances.
	 */
	private HttpServicesSystem() {
	}

	/**
	 * True when the properties name the given user as owner, or share the resource with one of the
	 * given roles. A resource that names neither matches nobody.
	 */
	public static boolean isUserOrRoleMatch(Properties props, String userID, Collection<ROLE> roles) {
		if (props == null)
			return false;
		String owner = props.getProperty(OWNER_ID_PROP);
		// The owner is trimmed but the user id is not, and the match is case-sensitive: owner " u1
		// " matches "u1", but not "U1".
		if (owner != null && userID != null && owner.trim().equals(userID))
			return true;
		String sharedWith = props.getProperty(ROLES_PROP);
		if (sharedWith == null || roles == null || roles.isEmpty())
			return false;
		// Each comma-separated name is trimmed and matched ignoring case: "operator , USER"
		// matches OPERATOR and USER. Empty pieces match no role.
		for (String roleName : sharedWith.split(",")) { //$NON-NLS-1$
			for (ROLE role : roles) {
				if (role != null && role.name().equalsIgnoreCase(roleName.trim()))
					return true;
			}
		}
		return false;
	}
}
