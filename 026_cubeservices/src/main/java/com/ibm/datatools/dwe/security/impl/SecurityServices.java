/*
 * Finds and makes rows of the security tables, all held in one SecMdRequest (global) that hands
 * out a request per table. Every public lookup and create goes through open(), which reads the
 * metadata on first use, so callers need not call initialize() first; find(), bySurr() and
 * deleteWhere(), which the DWE objects use, return nothing instead when nothing has been read. A
 * new row is an array sized to its table, filled column by column through put(), added by insert()
 * and wrapped in a DWE object that holds the stored row. Failures set errSummary and either throw
 * DWESecurityException or come back as a SecStatus.
 */
package com.ibm.datatools.dwe.security.impl;

import com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider;
import com.ibm.datatools.dwe.security.api.CSSecRepoFactory;
import com.ibm.datatools.dwe.security.api.ReqCodes;
import com.ibm.datatools.dwe.security.api.SecMdRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and changes the security metadata of the common repository: resources, roles, users,
 * authentication authorities and policies. Objects are read from and changed in memory; they
 * reach the repository with {@link #saveSecurityMetadata()}.
 */
public class SecurityServices {

	private final JNDIProvider provider;
	private final String auditUID;
	/**
	 * Compared with the domain cell of each role and user row; null or "*" accepts every domain.
	 */
	private final String domain;
	/**
	 * Null until initialize() opens a request; table() returns null and clearMetadata() does
	 * nothing until then.
	 */
	private SecMdRequest global;
	/**
	 * Written only on failure, so after a later success it still describes the earlier failed
	 * request.
	 */
	private String errSummary = "";

	private SecurityServices(JNDIProvider provider, String auditUID, String domain) {
		this.provider = provider;
		this.auditUID = auditUID;
		this.domain = domain;
	}

	/**
	 * Services on the repository of the provider, for the given domain (Values.ALL_DOMAIN_USER or
	 * ALL_DOMAIN_ROLE for every domain). With open, the metadata is read at once.
	 */
	public static SecurityServices getInstance(JNDIProvider provider, String auditUID, String domain, boolean open)
			throws DWESecurityException {
		SecurityServices services = new SecurityServices(provider, auditUID, domain);
		// Without open, the metadata is read by the first lookup or create, through open().
		if (open)
			services.initialize(true, false);
		return services;
	}

	/**
	 * Reads the metadata from the repository (reload) and makes the default policy and the local
	 * and anonymous authenticators if they are missing (createDefaults).
	 */
	public void initialize(boolean reload, boolean createDefaults) throws DWESecurityException {
		// With reload false and metadata already read, the repository is not read again and only
		// the defaults are checked.
		if (reload || global == null) {
			CSSecRepoFactory factory = CSSecRepoFactory.getInstance(provider, auditUID);
			if (!factory.isFactoryOk())
				throw new DWESecurityException(factory.getFactoryStatus(), "security repository not available");
			SecMdRequest request = CSSecRepoFactory.getRequest();
			// A null request passes null to failure(), which gives rc -1.
			if (request == null || !request.open())
				throw failure(request);
			// Set only after open() succeeds, so a failed reload throws and leaves the metadata
			// read earlier in place.
			global = request;
		}
		if (createDefaults) {
			// Each getter makes its row only when the lookup finds none, so calling initialize
			// with createDefaults again adds no duplicates.
			getDefaultPolicy();
			getLocalAuthenticator();
			getAnonymousAuthenticator();
		}
	}

	// ------------------------------------------------------------- policies

	/** The policy that keeps up entries with no policy of their own; made if missing. */
	public DWEMaintenancePolicy getDefaultPolicy() throws DWESecurityException {
		// The lookup needs both the NONE type and the default name to match.
		DWEMaintenancePolicy p = getMaintenancePolicy(Values.DEFAULT_POLICY_NAME.getValue(), Values.NO_POLICY_TYPE);
		if (p == null)
			p = createMaintenancePolicy(Values.DEFAULT_POLICY_NAME.getValue(), Values.NO_POLICY_TYPE, null,
					Values.NONE_POLICY_PARAM.getValue(), "");
		return p;
	}

	public DWEMaintenancePolicy getMaintenancePolicy(String name, Values type) throws DWESecurityException {
		String[] r = first(Tables.POLICY, Columns.POLICY_COL_TYPE, type.getValue(), Columns.POLICY_COL_NAME, name);
		return r == null ? null : new DWEMaintenancePolicy(this, r);
	}

	public DWEMaintenancePolicy createMaintenancePolicy(String name, Values type, Values access, String parameters,
			String description) throws DWESecurityException {
		String[] r = newRow(Tables.POLICY);
		put(r, Columns.POLICY_COL_TYPE, type.getValue());
		put(r, Columns.POLICY_COL_NAME, name);
		put(r, Columns.POLICY_COL_PARMS, parameters);
		// A null access is stored as an empty string, as the default policy is.
		put(r, Columns.POLICY_COL_ACCESS, access == null ? "" : access.getValue());
		put(r, Columns.POLICY_COL_DESCR, description);
		return new DWEMaintenancePolicy(this, insert(Tables.POLICY, r));
	}

	/** The policies with the given name (any if null) whose type matches the pattern (a regular expression). */
	public ArrayList<DWEMaintenancePolicy> getMaintenancePolicyList(String name, String typePattern)
			throws DWESecurityException {
		ArrayList<DWEMaintenancePolicy> list = new ArrayList<DWEMaintenancePolicy>();
		// Opening first matters: find() alone would return an empty list when the table has not
		// been read.
		SecMdRequest t = open(Tables.POLICY);
		int typeIdx = t.getLabelIdx(Columns.POLICY_COL_TYPE.getName());
		// String.matches must match the whole type, so "MSA|MSD" accepts "MSA" and "MSD" but not
		// "MSAX"; a null pattern keeps every row.
		for (String[] r : find(Tables.POLICY, Columns.POLICY_COL_NAME, name))
			if (typePattern == null || r[typeIdx].matches(typePattern))
				list.add(new DWEMaintenancePolicy(this, r));
		return list;
	}

	/** The boolean policy allowing the given access, made if missing. */
	String[] accessPolicy(Values access) throws DWESecurityException {
		// For READ_ACCESS this gives the name "CAN_READ" and, when made, the description "read
		// cube: true".
		String name = "CAN_" + access.getValue();
		String[] r = first(Tables.POLICY, Columns.POLICY_COL_TYPE, Values.BOOL_POLICY_TYPE.getValue(),
				Columns.POLICY_COL_NAME, name);
		if (r == null) {
			r = newRow(Tables.POLICY);
			put(r, Columns.POLICY_COL_TYPE, Values.BOOL_POLICY_TYPE.getValue());
			put(r, Columns.POLICY_COL_NAME, name);
			put(r, Columns.POLICY_COL_PARMS, Values.TRUE_POLICY_PARAM.getValue());
			put(r, Columns.POLICY_COL_ACCESS, access.getValue());
			put(r, Columns.POLICY_COL_DESCR, access.getValue().toLowerCase() + " cube: true");
			r = insert(Tables.POLICY, r);
		}
		return r;
	}

	/**
	 * Grants the role the policy on the resource: an authorization row kept up by the maintenance
	 * policy.
	 */
	public SecStatus grantPolicy(DWEResource resource, DWERole role, DWEMaintenancePolicy policy,
			DWEMaintenancePolicy maintenancePolicy, String description) throws DWESecurityException {
		// The row is added directly instead of through insert(): a failed add comes back as a
		// SecStatus, not an exception, and the stored row is not read back.
		SecMdRequest req = open(Tables.AUTH_POLICY);
		String[] r = newRow(Tables.AUTH_POLICY);
		put(r, Columns.AUTH_POLICY_COL_RESOURCE, resource.getSurr());
		put(r, Columns.AUTH_POLICY_COL_ROLE, role.getSurr());
		put(r, Columns.AUTH_POLICY_COL_POLICY, policy.getSurr());
		// A null maintenance policy is stored as an empty string by surr().
		put(r, Columns.AUTH_POLICY_COL_MY_POLICY, surr(maintenancePolicy));
		put(r, Columns.AUTH_POLICY_COL_DESCR, description);
		return status(req, req.add(r));
	}

	// ------------------------------------------------------------- authenticators

	public DWEAuthenticationProvider getLocalAuthenticator() throws DWESecurityException {
		return authenticator(Values.LOCAL_AUTHENTICATOR_NAME, Values.LOCAL_AUTHENTICATOR_PARAM);
	}

	public DWEAuthenticationProvider getAnonymousAuthenticator() throws DWESecurityException {
		return authenticator(Values.ANONYMOUS_AUTHENTICATOR_NAME, Values.ANONYMOUS_AUTHENTICATOR_PARAM);
	}

	private DWEAuthenticationProvider authenticator(Values name, Values param) throws DWESecurityException {
		// The lookup is by name only, so an existing row with that name is reused whatever its
		// parameters.
		DWEAuthenticationProvider p = getAuthenticationProvider(name.getValue());
		if (p == null)
			p = createAuthenticationProvider(name.getValue(), param.getValue(), name.getValue() + " authenticator",
					getDefaultPolicy());
		return p;
	}

	public DWEAuthenticationProvider getAuthenticationProvider(String name) throws DWESecurityException {
		String[] r = first(Tables.AUTH_AUTH, Columns.AUTH_AUTH_COL_NAME, name, null, null);
		return r == null ? null : new DWEAuthenticationProvider(this, r);
	}

	public DWEAuthenticationProvider createAuthenticationProvider(String name, String parameters, String description,
			DWEMaintenancePolicy policy) throws DWESecurityException {
		String[] r = newRow(Tables.AUTH_AUTH);
		put(r, Columns.AUTH_AUTH_COL_NAME, name);
		put(r, Columns.AUTH_AUTH_COL_POLICY, surr(policy));
		put(r, Columns.AUTH_AUTH_COL_PARAMETERS, parameters);
		put(r, Columns.AUTH_AUTH_COL_DESCR, description);
		return new DWEAuthenticationProvider(this, insert(Tables.AUTH_AUTH, r));
	}

	// ------------------------------------------------------------- resources

	public DWEResource getResource(String name, Values type) throws DWESecurityException {
		String[] r = first(Tables.RESOURCE, Columns.RESOURCE_COL_TYPE, type.getValue(), Columns.RESOURCE_COL_NAME, name);
		return r == null ? null : new DWEResource(this, r);
	}

	public ArrayList<DWEResource> getResourceList(Values type) throws DWESecurityException {
		ArrayList<DWEResource> list = new ArrayList<DWEResource>();
		// Opening first makes sure find() sees a read table rather than returning an empty list.
		open(Tables.RESOURCE);
		for (String[] r : find(Tables.RESOURCE, Columns.RESOURCE_COL_TYPE, type.getValue()))
			list.add(new DWEResource(this, r));
		return list;
	}

	public DWEResource createResource(String name, Values type, String description, DWEMaintenancePolicy policy)
			throws DWESecurityException {
		String[] r = newRow(Tables.RESOURCE);
		put(r, Columns.RESOURCE_COL_TYPE, type.getValue());
		put(r, Columns.RESOURCE_COL_NAME, name);
		put(r, Columns.RESOURCE_COL_POLICY, surr(policy));
		put(r, Columns.RESOURCE_COL_ENABLED, Values.RESOURCE_ENABLED.getValue());
		put(r, Columns.RESOURCE_COL_DESCR, description);
		return new DWEResource(this, insert(Tables.RESOURCE, r));
	}

	// ------------------------------------------------------------- roles and users

	public DWERole getRole(String name, Values type) throws DWESecurityException {
		open(Tables.ROLE);
		// find() matches the name only; type and domain are checked row by row and the first row
		// passing both is returned.
		for (String[] r : find(Tables.ROLE, Columns.ROLE_COL_ROLE_ID, name))
			if (r[idx(Tables.ROLE, Columns.ROLE_COL_ROLE_TYPE)].equals(type.getValue())
					&& inDomain(r[idx(Tables.ROLE, Columns.ROLE_COL_DOMAIN)]))
				return new DWERole(this, r);
		return null;
	}

	public DWERole createRole(String name, Values type, DWEAuthenticationProvider provider,
			DWEMaintenancePolicy policy, String description) throws DWESecurityException {
		String[] r = newRow(Tables.ROLE);
		// New roles take writeDomain(), so services opened for every domain write the cubing
		// services domain.
		put(r, Columns.ROLE_COL_DOMAIN, writeDomain());
		put(r, Columns.ROLE_COL_ROLE_TYPE, type.getValue());
		put(r, Columns.ROLE_COL_ROLE_ID, name);
		put(r, Columns.ROLE_COL_POLICY, surr(policy));
		put(r, Columns.ROLE_COL_AUTH_AUTH, surr(provider));
		put(r, Columns.ROLE_COL_DESCR, description);
		return new DWERole(this, insert(Tables.ROLE, r));
	}

	public DWEUser getUser(String name) throws DWESecurityException {
		open(Tables.USER);
		for (String[] r : find(Tables.USER, Columns.USER_COL_USER_ID, name))
			if (inDomain(r[idx(Tables.USER, Columns.USER_COL_DOMAIN)]))
				return new DWEUser(this, r);
		return null;
	}

	/** Makes a user; with no password the user is stored as having none. */
	public DWEUser createUser(String name, DWEAuthenticationProvider provider, DWEMaintenancePolicy policy,
			String password, DWEMaintenancePolicy passwordPolicy, String description) throws DWESecurityException {
		// With a null password the user row keeps this value in its password column and no
		// password row is made.
		String passwordRef = Values.USER_NO_PASSWORD.getValue();
		// The password row is inserted first because the user row stores its surrogate key.
		if (password != null) {
			String[] p = newRow(Tables.PASSWORD);
			put(p, Columns.PASSWORD_COL_PWD_TXT, password);
			put(p, Columns.PASSWORD_COL_POLICY, surr(passwordPolicy));
			// insert() returns the stored row, which carries the key the repository gave it.
			passwordRef = insert(Tables.PASSWORD, p)[idx(Tables.PASSWORD, Columns.PASSWORD_COL_SURR)];
		}
		String[] r = newRow(Tables.USER);
		put(r, Columns.USER_COL_DOMAIN, writeDomain());
		put(r, Columns.USER_COL_USER_ID, name);
		put(r, Columns.USER_COL_AUTHENTICATOR, surr(provider));
		put(r, Columns.USER_COL_POLICY, surr(policy));
		put(r, Columns.USER_COL_PASSWORD, passwordRef);
		put(r, Columns.USER_COL_DESCR, description);
		return new DWEUser(this, insert(Tables.USER, r));
	}

	public DWEUserInRole getUserInRole(String userSurr, String roleSurr) throws DWESecurityException {
		// Both surrogates must match; the first such row is returned.
		String[] r = first(Tables.USER_IN_ROLE, Columns.USER_IN_ROLE_COL_USER, userSurr, Columns.USER_IN_ROLE_COL_ROLE,
				roleSurr);
		return r == null ? null : new DWEUserInRole(this, r);
	}

	public DWEUserInRole createUserInRole(String userSurr, String roleSurr, String policySurr, String description)
			throws DWESecurityException {
		String[] r = newRow(Tables.USER_IN_ROLE);
		put(r, Columns.USER_IN_ROLE_COL_USER, userSurr);
		put(r, Columns.USER_IN_ROLE_COL_ROLE, roleSurr);
		put(r, Columns.USER_IN_ROLE_COL_POLICY, policySurr);
		put(r, Columns.USER_IN_ROLE_COL_DESCR, description);
		return new DWEUserInRole(this, insert(Tables.USER_IN_ROLE, r));
	}

	// ------------------------------------------------------------- whole metadata

	/**
	 * The cube names too long for the repository's key columns (a cube's role name adds one
	 * character), or null when every name fits.
	 */
	public String[] validateCubeNameLength(String[] cubeNames, int limit) {
		// One character is added for the role name: with limit 10 a 10-character name needs 11 and
		// is listed, a 9-character name fits; a null array or null names add nothing.
		List<String> bad = new ArrayList<String>();
		if (cubeNames != null)
			for (String name : cubeNames)
				if (name != null && name.length() + 1 > limit)
					bad.add(name);
		return bad.isEmpty() ? null : bad.toArray(new String[bad.size()]);
	}

	/** Removes every row of every security table from memory; saveSecurityMetadata() makes it final. */
	public void clearMetadata() {
		// With nothing read there is nothing to clear, and no exception is thrown.
		if (global == null)
			return;
		for (String name : global.getMapNames()) {
			SecMdRequest t = global.getRequest(name);
			t.delete(new String[t.getNumColumns()]);
		}
	}

	/** Writes the changed tables to the repository. */
	public SecStatus saveSecurityMetadata() throws DWESecurityException {
		if (global == null)
			throw new DWESecurityException(SecStatus.NOT_PREPARED.getRC(), "security metadata not read");
		global.save();
		// Success is judged by the last request error after the save, since save() itself returns
		// no result here.
		return status(global, global.getLastRequestError() == ReqCodes.FLAG_OK);
	}

	/** Describes the last failed request. */
	public String getErrSummary() {
		return errSummary;
	}

	@Override
	public String toString() {
		return "SecurityServices[domain=" + domain + ", auditUID=" + auditUID + "]";
	}

	// ------------------------------------------------------------- helpers for the DWE objects

	SecMdRequest table(Tables t) {
		// Returns null before the metadata is read; callers here either check for null or go
		// through open().
		return global == null ? null : global.getRequest(t.getName());
	}

	SecStatus status(SecMdRequest request, boolean ok) {
		if (ok)
			return SecStatus.OK;
		// The summary is built before the status is chosen, so getErrSummary() explains the
		// returned status.
		errSummary = summary(request);
		// Only NOT_FOUND and DUP_KEY get their own status; every other API error becomes
		// REPOSITORY_ERROR.
		switch (request.getLastAPIError()) {
		case NOT_FOUND:
			return SecStatus.NOT_FOUND;
		case DUP_KEY:
			return SecStatus.DUPLICATE;
		default:
			return SecStatus.REPOSITORY_ERROR;
		}
	}

	/** The rows whose column holds the value (every row if the value is null). */
	List<String[]> find(Tables t, Columns c, String value) {
		List<String[]> list = new ArrayList<String[]>();
		// Unlike first(), an unread table or a null result gives an empty list rather than an
		// exception.
		SecMdRequest req = table(t);
		if (req == null)
			return list;
		String[] query = new String[req.getNumColumns()];
		// Only the searched column is set; the other cells of the query stay null.
		query[req.getLabelIdx(c.getName())] = value;
		String[][] rows = req.get(query);
		if (rows != null)
			for (String[] r : rows)
				list.add(r);
		return list;
	}

	String[] bySurr(Tables t, String surr) {
		SecMdRequest req = table(t);
		// An empty surrogate is how setAuthenticationProvider(null) marks "no authority", and it
		// gives null here.
		return req == null || surr == null || surr.length() == 0 ? null : req.get(surr);
	}

	void deleteWhere(Tables t, Columns c, String value) {
		SecMdRequest req = table(t);
		// getSurr() is null for a table without a surrogate column; nothing is deleted then.
		if (req == null || value == null)
			return;
		String[] query = new String[req.getNumColumns()];
		query[req.getLabelIdx(c.getName())] = value;
		req.delete(query);
	}

	/**
	 * Up to two columns must match; a null c2 makes a one-column lookup, as
	 * getAuthenticationProvider() uses.
	 */
	private String[] first(Tables t, Columns c1, String v1, Columns c2, String v2) throws DWESecurityException {
		SecMdRequest req = open(t);
		String[] query = new String[req.getNumColumns()];
		query[req.getLabelIdx(c1.getName())] = v1;
		if (c2 != null)
			query[req.getLabelIdx(c2.getName())] = v2;
		String[][] rows = req.get(query);
		// A null result counts as a failed request, while an empty array just means no match.
		if (rows == null)
			throw failure(req);
		return rows.length == 0 ? null : rows[0];
	}

	private SecMdRequest open(Tables t) throws DWESecurityException {
		// The first call reads the metadata, so every public lookup and create works on a fresh
		// instance.
		if (global == null)
			initialize(true, false);
		SecMdRequest req = table(t);
		if (req == null)
			throw failure(global);
		return req;
	}

	private String[] newRow(Tables t) throws DWESecurityException {
		return new String[open(t).getNumColumns()];
	}

	private void put(String[] row, Columns c, String value) {
		// The index comes from the column's own table, so a column must only be put into a row of
		// that table.
		row[idx(c.getTable(), c)] = value;
	}

	private int idx(Tables t, Columns c) {
		return table(t).getLabelIdx(c.getName());
	}

	private String[] insert(Tables t, String[] row) throws DWESecurityException {
		SecMdRequest req = open(t);
		if (!req.add(row))
			throw failure(req);
		// the stored row carries the new surrogate key and the audit cells
		String[] query = row.clone();
		// Clearing the surrogate lets the query match the new row whatever key the repository gave
		// it; the last matching row is taken.
		int surrIdx = req.getSurrogateColumnIdx();
		if (surrIdx >= 0)
			query[surrIdx] = null;
		String[][] stored = req.get(query);
		return stored[stored.length - 1];
	}

	private boolean inDomain(String rowDomain) {
		// "*" given as either ALL_DOMAIN_USER or ALL_DOMAIN_ROLE matches, as both hold the same
		// value.
		return domain == null || domain.equals(Values.ALL_DOMAIN_USER.getValue()) || domain.equals(rowDomain);
	}

	private String writeDomain() {
		// A null or "*" domain cannot be stored as a row's domain, so the cubing services domain
		// is written instead.
		return domain == null || domain.equals(Values.ALL_DOMAIN_USER.getValue())
				? Values.CUBING_SERVICES_DOMAIN.getValue() : domain;
	}

	private static String surr(DWEObject o) {
		// Objects that are not given are stored as an empty string.
		return o == null ? "" : o.getSurr();
	}

	private DWESecurityException failure(SecMdRequest req) {
		errSummary = summary(req);
		// With no request the code is -1, as no repository error is available.
		return new DWESecurityException(req == null ? -1 : req.getLastRequestError().getErCode(), errSummary);
	}

	private static String summary(SecMdRequest req) {
		if (req == null)
			return "no security metadata request";
		return "[table:" + req.getFailedMapName() + ", request:" + req.getLastRequestOperation().getOpText() + " ("
				+ req.getLastRequestError() + "), api:" + req.getLastAPIOperation().getOpText() + " ("
				+ req.getLastAPIError() + "), map:" + req.getLastMapError() + ", repository:"
				+ req.getLastRepositoryCode().getErText() + "]";
	}
}
