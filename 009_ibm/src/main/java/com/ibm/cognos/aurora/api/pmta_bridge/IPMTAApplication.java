/*
 * Declares an opened application: its bridge, its client and disposal state, typed access to
 * underlying objects by requested class, lookup, listing and dropping of cubes and dimensions by
 * name, and dispose.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

public interface IPMTAApplication
{
	IPMTABridge getBridge();

	boolean isPrivateClient();

	boolean isDisposed();

	<T> T getTM1API(final Class<T> klass);

	<T> T getTM1Server(final Class<T> klass);

	<T> T getWorkspace(final Class<T> klass);

	<T> T getApplication(final Class<T> klass);
	
	IPMTACube getCube(final String cubeName) throws PMTABridgeException;

	IPMTACube[] getCubes() throws PMTABridgeException;
	
	void dropCube(final String cubeName) throws PMTABridgeException;

	IPMTADimension getDimension(final String dimName) throws PMTABridgeException;

	IPMTADimension[] getDimensions() throws PMTABridgeException;
	
	void dropDimension(final String dimName) throws PMTABridgeException;

	void dispose() throws PMTABridgeException;
}
