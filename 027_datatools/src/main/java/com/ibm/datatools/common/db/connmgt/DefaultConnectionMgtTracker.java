/*
 * Pass-through implementation of the tracker callbacks: each handle method returns the profile or
 * driver it was given unchanged, so a subclass overrides only the hooks it needs. It also holds a
 * connection manager reference, supplied through the setter, and answers reference queries with a
 * new empty list.
 */
package com.ibm.datatools.common.db.connmgt;

import java.util.List;
import java.util.Vector;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.DriverInstance;

/**
 * This is a convenience implementation meant for use by all IConnectionMgtTracker impl.
 * 
 */
public class DefaultConnectionMgtTracker implements IConnectionMgtTracker
{

	public DriverInstance handleAddDriver(DriverInstance currentDriver)
	{
		return currentDriver;
	}

	public IConnectionProfile handleCreateProfile(IConnectionProfile currentProfile)
	{
		return currentProfile;
	}

	public DriverInstance handleDeleteDriver(DriverInstance currentDriver)
	{
		return currentDriver;
	}

	public IConnectionProfile handleDeleteProfile(IConnectionProfile currentProfile)
	{
		return currentProfile;
	}

	/**
	 * The byName argument is ignored here; the profile passed in, possibly null, is returned as
	 * is.
	 */
	public IConnectionProfile handleGetConnectionProfile(IConnectionProfile currentProfile, String byName)
	{
		return currentProfile;
	}

	public DriverInstance handleGetDriverByName(DriverInstance currentDriver)
	{
		return currentDriver;
	}

	public DriverInstance handleUpdateDriver(DriverInstance currentDriver)
	{
		return currentDriver;
	}

	public IConnectionProfile handleUpdateProfile(IConnectionProfile currentProfile)
	{
		return currentProfile;
	}
	/**
	 * Null until setConnectionManager is called; protected so subclasses can read it directly.
	 */
	protected IDBConnectionManager connectionManager = null;

	public IDBConnectionManager getConnectionManager()
	{
		return connectionManager;
	}

	public void setConnectionManager(IDBConnectionManager connectionManager)
	{
		this.connectionManager = connectionManager;
	}

	/**
	 * This default implementation ensures that an empty List is always returned
	 * (never a 'null' reference).
	 */
	public List<String> getProfileReferences(IConnectionProfile currentProfile)
	{
		// A new Vector is built on each call, so callers that add to it do not affect one another.
		List<String> profileRefList = new Vector<String>();
		return profileRefList;
	}
}
