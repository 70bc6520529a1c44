package com.ibm.datatools.common.db.connmgt.impl;

import org.eclipse.datatools.connectivity.drivers.DriverInstance;
import org.eclipse.datatools.connectivity.drivers.IPropertySet;

/**
 * This class has a public accessor to getClassLoader() method which the
 * DriverInstance class doesnt provide. This class will be used by the class
 * which manages the driver classpath.
 * 
 */
public class DBDriverInstance extends DriverInstance {

    /**
     * Exposes the superclass class loader for code that manages the driver classpath.
     */
    public DBDriverInstance(IPropertySet instance) {
	super(instance);
    }

    public ClassLoader getClassLoader() throws Exception {
	// Builds a new class loader on every call.
	return super.createClassLoader(null);
    }
}
