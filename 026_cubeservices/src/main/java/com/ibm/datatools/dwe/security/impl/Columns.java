/*
 * Each constant ties a column name to its table and key flag. SecMdRequest uses the names as its
 * row labels: the one named surr becomes the surrogate key, key columns decide duplicates in add()
 * and matching in update() when there is no surr, and the four audit_ names are filled with the
 * time and user. CSSecRepoFactory sizes each created column as VARCHAR from the name alone.
 */
package com.ibm.datatools.dwe.security.impl;

/**
 * The columns of the security metadata tables, in the order of a row of each table. A key column
 * is part of the natural key: two rows of a table may not agree on all of them.
 */
public enum Columns {
	/**
	 * domain_enum and user_id form the USER natural key, so add() rejects a second row agreeing on
	 * both; user_id ends in _id and is created as VARCHAR(2560), domain_enum as VARCHAR(64).
	 */
	USER_COL_DOMAIN(Tables.USER, "domain_enum", true),
	USER_COL_USER_ID(Tables.USER, "user_id", true),
	/**
	 * Not a key, yet add() still rejects a row whose surr equals an existing one; an empty surr
	 * gets one more than the largest numeric surr, e.g. 7 after rows 3 and 6.
	 */
	USER_COL_SURR(Tables.USER, "surr", false),
	USER_COL_AUTHENTICATOR(Tables.USER, "authenticator_ref", false),
	USER_COL_POLICY(Tables.USER, "policy_ref", false),
	USER_COL_PASSWORD(Tables.USER, "password_ref", false),
	USER_COL_DESCR(Tables.USER, "descr", false),
	USER_COL_AUDIT_SINCE(Tables.USER, "audit_since", false),
	USER_COL_AUDIT_CREATOR(Tables.USER, "audit_creator", false),
	USER_COL_AUDIT_LAST(Tables.USER, "audit_last", false),
	USER_COL_AUDIT_WHO(Tables.USER, "audit_who", false),
	/**
	 * PASSWORD has no audit_since or audit_creator, so add() fills only audit_last and audit_who;
	 * pwd_txt is created as VARCHAR(1000).
	 */
	PASSWORD_COL_PWD_TXT(Tables.PASSWORD, "pwd_txt", false),
	/**
	 * Here surr is also the only key column, so both duplicate checks in add() test the same cell.
	 */
	PASSWORD_COL_SURR(Tables.PASSWORD, "surr", true),
	PASSWORD_COL_POLICY(Tables.PASSWORD, "policy_ref", false),
	PASSWORD_COL_AUDIT_LAST(Tables.PASSWORD, "audit_last", false),
	PASSWORD_COL_AUDIT_WHO(Tables.PASSWORD, "audit_who", false),
	ROLE_COL_DOMAIN(Tables.ROLE, "domain_enum", true),
	ROLE_COL_ROLE_TYPE(Tables.ROLE, "role_type_enum", true),
	ROLE_COL_ROLE_ID(Tables.ROLE, "role_id", true),
	ROLE_COL_SURR(Tables.ROLE, "surr", false),
	ROLE_COL_POLICY(Tables.ROLE, "policy_ref", false),
	ROLE_COL_AUTH_AUTH(Tables.ROLE, "auth_auth_ref", false),
	ROLE_COL_DESCR(Tables.ROLE, "descr", false),
	ROLE_COL_AUDIT_SINCE(Tables.ROLE, "audit_since", false),
	ROLE_COL_AUDIT_CREATOR(Tables.ROLE, "audit_creator", false),
	ROLE_COL_AUDIT_LAST(Tables.ROLE, "audit_last", false),
	ROLE_COL_AUDIT_WHO(Tables.ROLE, "audit_who", false),
	/**
	 * USER_IN_ROLE has no surr: its surrogate index is -1, update() matches on user_ref and
	 * role_ref, and get or delete by surrogate fails with NO_COLUMN.
	 */
	USER_IN_ROLE_COL_USER(Tables.USER_IN_ROLE, "user_ref", true),
	USER_IN_ROLE_COL_ROLE(Tables.USER_IN_ROLE, "role_ref", true),
	USER_IN_ROLE_COL_POLICY(Tables.USER_IN_ROLE, "policy_ref", false),
	USER_IN_ROLE_COL_DESCR(Tables.USER_IN_ROLE, "descr", false),
	USER_IN_ROLE_COL_AUDIT_SINCE(Tables.USER_IN_ROLE, "audit_since", false),
	USER_IN_ROLE_COL_AUDIT_CREATOR(Tables.USER_IN_ROLE, "audit_creator", false),
	USER_IN_ROLE_COL_AUDIT_LAST(Tables.USER_IN_ROLE, "audit_last", false),
	USER_IN_ROLE_COL_AUDIT_WHO(Tables.USER_IN_ROLE, "audit_who", false),
	/**
	 * The only AUTH_AUTH key; name is created as VARCHAR(2560) and parameters as VARCHAR(1000).
	 */
	AUTH_AUTH_COL_NAME(Tables.AUTH_AUTH, "name", true),
	AUTH_AUTH_COL_SURR(Tables.AUTH_AUTH, "surr", false),
	AUTH_AUTH_COL_POLICY(Tables.AUTH_AUTH, "policy_ref", false),
	AUTH_AUTH_COL_PARAMETERS(Tables.AUTH_AUTH, "parameters", false),
	AUTH_AUTH_COL_DESCR(Tables.AUTH_AUTH, "descr", false),
	AUTH_AUTH_COL_AUDIT_SINCE(Tables.AUTH_AUTH, "audit_since", false),
	AUTH_AUTH_COL_AUDIT_CREATOR(Tables.AUTH_AUTH, "audit_creator", false),
	AUTH_AUTH_COL_AUDIT_LAST(Tables.AUTH_AUTH, "audit_last", false),
	AUTH_AUTH_COL_AUDIT_WHO(Tables.AUTH_AUTH, "audit_who", false),
	RESOURCE_COL_TYPE(Tables.RESOURCE, "type_enum", true),
	RESOURCE_COL_NAME(Tables.RESOURCE, "name", true),
	RESOURCE_COL_SURR(Tables.RESOURCE, "surr", false),
	RESOURCE_COL_POLICY(Tables.RESOURCE, "policy_ref", false),
	RESOURCE_COL_ENABLED(Tables.RESOURCE, "enabled_enum", false),
	RESOURCE_COL_DESCR(Tables.RESOURCE, "descr", false),
	RESOURCE_COL_AUDIT_SINCE(Tables.RESOURCE, "audit_since", false),
	RESOURCE_COL_AUDIT_CREATOR(Tables.RESOURCE, "audit_creator", false),
	RESOURCE_COL_AUDIT_LAST(Tables.RESOURCE, "audit_last", false),
	RESOURCE_COL_AUDIT_WHO(Tables.RESOURCE, "audit_who", false),
	POLICY_COL_TYPE(Tables.POLICY, "type_enum", true),
	POLICY_COL_NAME(Tables.POLICY, "name", true),
	POLICY_COL_SURR(Tables.POLICY, "surr", false),
	POLICY_COL_PARMS(Tables.POLICY, "parms_enum", false),
	POLICY_COL_ACCESS(Tables.POLICY, "access_enum", false),
	POLICY_COL_DESCR(Tables.POLICY, "descr", false),
	POLICY_COL_AUDIT_SINCE(Tables.POLICY, "audit_since", false),
	POLICY_COL_AUDIT_CREATOR(Tables.POLICY, "audit_creator", false),
	POLICY_COL_AUDIT_LAST(Tables.POLICY, "audit_last", false),
	POLICY_COL_AUDIT_WHO(Tables.POLICY, "audit_who", false),
	/**
	 * AUTH_POLICY also lacks surr, so these three references are how update() finds a row;
	 * my_policy_ref is not part of them.
	 */
	AUTH_POLICY_COL_RESOURCE(Tables.AUTH_POLICY, "resource_ref", true),
	AUTH_POLICY_COL_ROLE(Tables.AUTH_POLICY, "role_ref", true),
	AUTH_POLICY_COL_POLICY(Tables.AUTH_POLICY, "policy_ref", true),
	AUTH_POLICY_COL_MY_POLICY(Tables.AUTH_POLICY, "my_policy_ref", false),
	AUTH_POLICY_COL_DESCR(Tables.AUTH_POLICY, "descr", false),
	AUTH_POLICY_COL_AUDIT_SINCE(Tables.AUTH_POLICY, "audit_since", false),
	AUTH_POLICY_COL_AUDIT_CREATOR(Tables.AUTH_POLICY, "audit_creator", false),
	AUTH_POLICY_COL_AUDIT_LAST(Tables.AUTH_POLICY, "audit_last", false),
	AUTH_POLICY_COL_AUDIT_WHO(Tables.AUTH_POLICY, "audit_who", false);

	private final Tables table;
	private final String name;
	/**
	 * SecMdRequest compares key cells with case-sensitive equals.
	 */
	private final boolean key;

	private Columns(Tables table, String name, boolean key) {
		this.table = table;
		this.name = name;
		this.key = key;
	}

	public Tables getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public boolean isKey() {
		return key;
	}
}
