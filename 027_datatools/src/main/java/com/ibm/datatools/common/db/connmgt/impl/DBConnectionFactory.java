/*
 * Creates and opens DBConnection objects for a connection profile, with optional user and password
 * overrides. The credential overloads store the overrides in this factory's fields and then
 * delegate to createConnection(profile). That method hands the overrides to the new connection
 * and, when updateProfile is set, writes them through DBConnectionManagementService before
 * opening. The overrides are factory state, so they also apply to later createConnection(profile)
 * calls until they are replaced.
 */
package com.ibm.datatools.common.db.connmgt.impl;

import java.util.Properties;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionFactory;
import org.eclipse.datatools.connectivity.IConnectionProfile;

public class DBConnectionFactory implements IConnectionFactory {

    public DBConnectionFactory() {
    }

    protected boolean updateProfile = false;

    protected Properties overrideProperties = null;

    public Properties getOverrideProperties() {
	return overrideProperties;
    }

    public void setOverrideProperties(Properties overrideProperties,
	    boolean updateProfile) {
	this.overrideProperties = overrideProperties;
	this.updateProfile = updateProfile;
    }

    public IConnection createConnection(IConnectionProfile profile) {
	DBConnection dbConnection = new DBConnection(profile, this.getClass());
	dbConnection.setOverrideProperties(overrideProperties);
	// The profile update is skipped for a null or empty override set, so a call with both user
	// name and password null never writes to the profile, even when updProfile is true.
	if (updateProfile && overrideProperties != null
		&& !overrideProperties.isEmpty()) {
	    DBConnectionManagementService.INSTANCE.updateProfile(
		    overrideProperties, true, false);
	}

	// open() runs only after the overrides are set on the connection, because DBConnection merges
	// them last into the JDBC connection properties.
	dbConnection.open();
	return dbConnection;
    }

    /**
     * Answers the default connection. Configured using properties found on the
     * connectionProfile
     */
    public IConnection createConnection(IConnectionProfile profile,
	    String userName, String password) {
	// The profile is only updated if the passed in credentials differ from
	// those in the profile.
	return createConnection(
		profile,
		userName,
		password,
		DBConnectionManagementService.haveCredentialsChanged(
			profile, userName, password));
    }

    public IConnection createConnection(IConnectionProfile profile,
	    String userName, String password, boolean updProfile) {
	// A fresh set is built on every call, and null arguments are left out. For example, a user
	// name with a null password gives a one-entry set holding only "user".
	Properties overrideProps = new Properties();
	if (userName != null) {
	    overrideProps.put("user", userName);
	}
	if (password != null) {
	    overrideProps.put("password", password);
	}
	this.setOverrideProperties(overrideProps, updProfile);
	return createConnection(profile);
    }
}
