package com.ibm.datatools.common.db.connmgt;

import java.util.List;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.DriverInstance;

/**
 * Special listener interface used to 'track' changes to 'connmgt' assets (specifically the
 * IConnectionProfile and DriverInstance instances). Will also allow override of getting a
 * IConnectionProfile and clients can impose additional actions based on particular profile.
 */
public interface IConnectionMgtTracker
{

	/**
	 * Tracks calls (made by clients) to obtain a ConnectionProfile from connmgt by name.
	 * 
	 * @param currentProfile
	 *            the IConnectionProfile obtained (normally null before this point)
	 * @param byName
	 *            the name value of the IConnectionProfile that is to be returned --- either the
	 *            original currentProfile will be directly returned or else the modified profile
	 *            instance.
	 */
	public IConnectionProfile handleGetConnectionProfile(IConnectionProfile currentProfile, String byName);

	/**
	 * Tracks calls (made by clients) to create a new ConnectionProfile in connmgt.
	 * 
	 * @param currentProfile
	 *            the IConnectionProfile obtained for update (normally null before this point)
	 * @return either the original currentProfile or else the modified profile instance
	 */
	public IConnectionProfile handleCreateProfile(IConnectionProfile currentProfile);

	/**
	 * Tracks calls (made by clients) to update a ConnectionProfile in connmgt.
	 * 
	 * @param currentProfile
	 *            the IConnectionProfile obtained for update (normally null before this point)
	 * @return either the original currentProfile or else the modified profile instance
	 */
	public IConnectionProfile handleUpdateProfile(IConnectionProfile currentProfile);

	/**
	 * Tracks calls (made by clients) to delete the existing ConnectionProfile in connmgt.
	 * 
	 * @param currentProfile
	 *            the IConnectionProfile to delete (no before deleted return)
	 * @return either the original currentProfile or else the modified profile instance
	 */
	public IConnectionProfile handleDeleteProfile(IConnectionProfile currentProfile);
	
	/**
	 * Allow awareness of any references to the given input IConnectionProfile within client space.
	 * Will allow clients to track where this IConnectionProfile is used.
	 * 
	 * @param currentProfile
	 *            the IConnectionProfile of interest
	 * @return List of any references to this IConnectionProfile in client (String references)
	 */
	public List<String> getProfileReferences(IConnectionProfile currentProfile);

	/**
	 * Tracks calls (made by clients) to get a DriverInstance from connmgt by name.
	 * 
	 * @param currentDriver
	 *            the DriverInstance obtained (normally null before this point)
	 * @return either the original currentDriver or else the modified driver instance
	 */
	public DriverInstance handleGetDriverByName(DriverInstance currentDriver);
	
	/**
	 * Tracks calls to add a DriverInstance.  Will be returned to client after returning from this SPI.
	 * @param currentDriver the input Driver that is to be added
	 */
	public DriverInstance handleAddDriver(DriverInstance currentDriver);
	
	/**
	 * Tracks calls to delete a DriverInstance.  Will be returned to client after returning from this SPI.
	 * @param currentDriver the input Driver that is to be deleted
	 */
	public DriverInstance handleDeleteDriver(DriverInstance currentDriver);
	
	/**
	 * Tracks calls to update a DriverInstance.  Will be returned to client after returning from this SPI.
	 * @param currentDriver the input Driver that is to be updated
	 */
	public DriverInstance handleUpdateDriver(DriverInstance currentDriver);
}
