/*
 * Holds the description of one JDBC driver, including its class name, jar list, owning bundle,
 * flags, and default and advanced connection properties. It turns these into the property set and
 * class path used to register the driver. init hands the provider to the injected connection
 * manager's addDriver, so setConnectionManager must be called first. DBConnection reads
 * getDriverClassName, loadDriverClass and getAdvancedConnectionProperties when it opens a
 * connection.
 */
package com.ibm.datatools.common.db.connmgt.impl;

import com.ibm.datatools.common.db.connmgt.IDBConnectionManager;
import com.ibm.datatools.common.db.connmgt.IDBDriverProvider;
import com.ibm.datatools.common.services.util.OSGiUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.datatools.connectivity.drivers.DriverInstance;
import org.osgi.framework.Bundle;

/**
 * The base implementation for a database driver provider.
 * 
 */

public class DBDriverProvider implements IDBDriverProvider {
    /**
     * String fields start empty rather than null. A null bundleName means there is no owning
     * bundle, so jar entries are used as written and loadDriverClass returns null.
     */
    protected String driverName = "";
    protected String driverLabel = "";
    protected String vendor = "";
    protected String version = "";
    protected String driverClassName = "";
    /**
     * The list is handed out and replaced by reference, so changes made through getJarList show up
     * in the next getDriverClassPath result.
     */
    protected List<String> jarList = new Vector<String>();
    protected String driverTypeID = "";
    protected String description = "";
    protected String bundleName = null;
    protected boolean readOnly = true; // default
    protected boolean hidden = false; // default
    protected IDBConnectionManager connectionManager = null; // dependency
							     // injection

    // Default properties added to the driver properties, usually values for
    // attributes such as user, password, port and so on.
    protected Properties defaultConnectionProperties = new Properties();

    /**
     * DBConnection merges these over the profile properties when it builds connection properties,
     * and it calls isEmpty on them, so this must stay non-null.
     */
    protected Properties advancedConnectionProperties = new Properties(); // Advanced
									  // properties
									  // needed
									  // to
									  // connection
									  // instead
									  // of
									  // 'default'
									  // or
									  // 'required'
									  // ones

    public Properties getProperties() {
	Properties props = new Properties();
	props.put("driverClass", getDriverClassName());
	// The value is the computed class path string, not the list, so building the properties may
	// wait on the bundle lookup.
	props.put("jarList", getDriverClassPath());
	props.put("org.eclipse.datatools.connectivity.db.vendor", getVendor());
	// Version and bundle keys are added only when they are non-null, so a provider without a
	// bundle produces no "driverBundle" entry.
	if (version != null) {
	    props.put("org.eclipse.datatools.connectivity.db.version", version);
	}
	if (bundleName != null) {
	    props.put("driverBundle", bundleName);
	}
	props.put("name", getDriverName());
	props.put("driverLabel", getDriverLabel());
	// Concatenating with an empty string stores the flags as the strings "true" or "false".
	props.put("readOnly", isReadOnly() + "");
	props.put("hidden", isHidden() + "");
	// The defaults are copied last, so a default property whose key matches one set above, such as
	// "name", replaces that value.
	props.putAll(defaultConnectionProperties);
	return props;
    }

    public String getDescription() {
	return description;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public String getDriverName() {
	return driverName;
    }

    public String getDriverLabel() {
	return driverLabel;
    }

    public void setDriverLabel(String driverLabel) {
	this.driverLabel = driverLabel;
    }

    /**
     * Establish the driver name to be used
     * 
     * @param driverName
     */
    public void setDriverName(String driverName) {
	this.driverName = driverName;
    }

    public String getVendor() {
	return vendor;
    }

    public void setVendor(String vendor) {
	this.vendor = vendor;
    }

    public String getVersion() {
	return version;
    }

    /**
     * Set the driver version
     * 
     * @param version
     */
    public void setVersion(String version) {
	this.version = version;
    }

    public String getDriverClassName() {
	return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
	this.driverClassName = driverClassName;
    }

    public List<String> getJarList() {
	return jarList;
    }

    public void setJarList(List<String> jarList) {
	this.jarList = jarList;
    }

    public String getDriverTypeID() {
	return driverTypeID;
    }

    public void setDriverTypeID(String driverTypeID) {
	this.driverTypeID = driverTypeID;
    }

    /**
     * Return the bundle containing the driver classes and jars
     */
    public String getBundleName() {
	return bundleName;
    }

    public boolean isReadOnly() {
	return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
	this.readOnly = readOnly;
    }

    public boolean isHidden() {
	return hidden;
    }

    public void setHidden(boolean hidden) {
	this.hidden = hidden;
    }

    /**
     * Set the bundle which contains this driver
     * 
     * @param bundleName
     */
    public void setBundleName(String bundleName) {
	this.bundleName = bundleName;
    }

    protected Class driverClass = null;

    /**
     * Obtain the java.lang.Class object for loading the JDBC driver class from.
     */
    public Class loadDriverClass() {
	// The class is cached after the first successful load. A null result is not cached, so the
	// next call tries again. Without a bundle this returns null, and DBConnection then falls back
	// to the supplied class loader.
	if ((driverClass == null) && (bundleName != null)) {
	    driverClass = OSGiUtil.loadClassFromBundle(bundleName,
		    getDriverClassName(), getClass().getClassLoader(), true);
	}
	return driverClass;
    }

    /**
     * Compute and return the driver class path string from information
     * contained in the driver definition ie. bundle, jar list
     */
    public String getDriverClassPath() {
	StringBuffer cp = new StringBuffer();
	Bundle driverBundle = null;
	if (bundleName != null) {
	    // The bundle is looked up once, before the loop, and is then used to resolve every jar
	    // entry.
	    driverBundle = OSGiUtil.waitAndGetBundle(bundleName, true);
	}
	// iterate through the list of jars.
	int i = 0;
	Iterator jarsIter = getJarList().iterator();
	while (jarsIter.hasNext()) {
	    String currJar = (String) jarsIter.next();
	    // The separator goes before every entry except the first. For example, jars "a.jar" and
	    // "lib/b.jar" with no bundle give "a.jar:lib/b.jar" on a platform whose separator is a
	    // colon.
	    if (i > 0) {
		cp.append(File.pathSeparatorChar);
	    }
	    String jarFile = null;
	    if (driverBundle != null) {
		jarFile = OSGiUtil.getAbsoluteFileName(driverBundle, currJar);
	    }
	    // If no bundle was found or the bundle cannot resolve the entry, the raw jar string is
	    // used unchanged.
	    if (jarFile == null) {
		jarFile = currJar;
	    }
	    cp.append(jarFile);
	    i++;
	}
	// An empty jar list yields an empty string.
	return cp.toString();
    }

    public IDBConnectionManager getConnectionManager() {
	return connectionManager;
    }

    public void setConnectionManager(IDBConnectionManager connectionManager) {
	this.connectionManager = connectionManager;
    }

    public DriverInstance init() {
	// This throws NullPointerException if setConnectionManager has not been called. The result is
	// whatever DriverInstance the manager creates for this provider.
	return getConnectionManager().addDriver(this);
    }

    /**
     * The base provider holds nothing to release.
     */
    public void destroy() {
    }

    public Properties getDefaultConnectionProperties() {
	return defaultConnectionProperties;
    }

    public void setDefaultConnectionProperties(
	    Properties defaultConnectionProperties) {
	this.defaultConnectionProperties = defaultConnectionProperties;
    }

    public Properties getAdvancedConnectionProperties() {
	return advancedConnectionProperties;
    }

    public void setAdvancedConnectionProperties(
	    Properties advancedConnectionProperties) {
	this.advancedConnectionProperties = advancedConnectionProperties;
    }

    /**
     * This is a hook for subclasses. The base version returns the very same Properties object it
     * was given, not a copy.
     */
    public Properties setupDriverSpecificProperties(Properties genericProperties) {
	// default implementation simply returns the generic properties unchanged
	return genericProperties;
    }
}
