/*
 * Holds the connection settings and audit data of one database resource as plain fields with
 * getters and setters that check nothing. The password is kept as given and turned into its
 * encrypted form only when getEncryptedPassword is called. toString shows only the id and the
 * display name, so neither the user nor the password appears in its output.
 */
package com.ibm.datatools.common.resources.database.impl;

import com.ibm.datatools.common.resources.database.DBResource;

import com.ibm.cubeservices.mdx.common.CryptUtils;

import java.util.Properties;

/**
 * A database resource: the connection settings of one database, held in memory; the repository
 * stores it through the database resource manager.
 */
public class DBResourceImpl implements DBResource
{
	private String resourceId;
	private String description;
	private String displayName;
	private String user;
	/**
	 * Kept exactly as given; nothing here encrypts it when it is set.
	 */
	private String password;
	private String createdByUser;
	/**
	 * Defaults to 0 until set; the setters do no conversion.
	 */
	private long createdTime;
	private String lastUpdatedUser;
	private long lastUpdatedTime;
	/**
	 * False until setEnabled(true) is called.
	 */
	private boolean enabled;
	/**
	 * Starts empty, so getProperties returns non-null until setProperties replaces it, possibly
	 * with null.
	 */
	private Properties properties = new Properties();
	private String validatorBundleName;
	private String validatorClassName;
	private String dbDriverName;
	private String dbURL;
	private String dbVendor;
	private String dbName;
	private String hostName;
	/**
	 * The port is kept as a string and never parsed here.
	 */
	private String port;

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getLastUpdatedUser() {
		return lastUpdatedUser;
	}

	public void setLastUpdatedUser(String lastUpdatedUser) {
		this.lastUpdatedUser = lastUpdatedUser;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Properties getProperties() {
		// Returns the live object, so a caller that adds keys changes this resource.
		return properties;
	}

	public void setProperties(Properties properties) {
		// Stores the reference as is, so later changes to the caller's Properties object show
		// here.
		this.properties = properties;
	}

	public String getValidatorBundleName() {
		return validatorBundleName;
	}

	public void setValidatorBundleName(String validatorBundleName) {
		this.validatorBundleName = validatorBundleName;
	}

	public String getValidatorClassName() {
		return validatorClassName;
	}

	public void setValidatorClassName(String validatorClassName) {
		this.validatorClassName = validatorClassName;
	}

	public String getDbDriverName() {
		return dbDriverName;
	}

	public void setDbDriverName(String dbDriverName) {
		this.dbDriverName = dbDriverName;
	}

	public String getDbURL() {
		return dbURL;
	}

	public void setDbURL(String dbURL) {
		this.dbURL = dbURL;
	}

	public String getDbVendor() {
		return dbVendor;
	}

	public void setDbVendor(String dbVendor) {
		this.dbVendor = dbVendor;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * The password in its encrypted form, as stored in configuration files; null without a password.
	 */
	public String getEncryptedPassword() {
		// Encrypts afresh from the field on every call and caches nothing, so a later setPassword
		// changes the next result.
		return CryptUtils.encryptString(password);
	}

	public String toString() {
		// For example, id db1 with display name Sales gives DBResourceImpl[db1, Sales]; a subclass
		// shows its own simple name.
		return getClass().getSimpleName() + "[" + resourceId + ", " + displayName + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
