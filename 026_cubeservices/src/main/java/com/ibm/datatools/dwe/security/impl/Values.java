/*
 * Codes written into and compared with cells of the security tables; SecurityServices stores
 * getValue() and matches rows by it.
 */
package com.ibm.datatools.dwe.security.impl;

/**
 * The coded values stored in the security metadata tables.
 */
public enum Values {
	// domains
	ALL_DOMAIN_USER("*"),
	/**
	 * Same value as ALL_DOMAIN_USER, so SecurityServices, which compares only with that one,
	 * treats either as every domain.
	 */
	ALL_DOMAIN_ROLE("*"),
	/**
	 * Written as a new row's domain when the services cover every domain.
	 */
	CUBING_SERVICES_DOMAIN(" "),
	// resource types and states
	CUBE_RESOURCE("C"),
	HIERARCHY_RESOURCE("H"),
	RESOURCE_ENABLED("Y"),
	RESOURCE_DISABLED("N"),
	// role types
	SYSTEM_ROLE_TYPE("S"),
	USER_ROLE_TYPE("U"),
	// policy types
	NO_POLICY_TYPE("NONE"),
	BOOL_POLICY_TYPE("BOOL"),
	MDX_SET_ALLOWED_POLICY_TYPE("MSA"),
	MDX_SET_DENIED_POLICY_TYPE("MSD"),
	// policy access
	ACCESS_ALLOWED("ALLOWED"),
	READ_ACCESS("READ"),
	START_ALLOWED("START"),
	STOP_ALLOWED("STOP"),
	RESTART_ALLOWED("REBUILD"),
	// policy parameters
	NONE_POLICY_PARAM(""),
	TRUE_POLICY_PARAM("TRUE"),
	FALSE_POLICY_PARAM("FALSE"),
	DEFAULT_POLICY_NAME("none"),
	DUMMY_POLICY_NAME("dummy"),
	DUMMY_POLICY_DESCR("maintenance policy of entries made by tools"),
	// passwords
	USER_NO_PASSWORD("0"),
	PASSWORD_NO_AUTHENTICATION(""),
	// authenticators
	LOCAL_AUTHENTICATOR_NAME("local"),
	LOCAL_AUTHENTICATOR_PARAM(""),
	ANONYMOUS_AUTHENTICATOR_NAME("anonymous"),
	ANONYMOUS_AUTHENTICATOR_PARAM(""),
	ADMIN_AUTHENTICATOR_NAME("admin");

	private final String value;

	private Values(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
