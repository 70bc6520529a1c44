/*
 * Declares a cube's identifiers, caption and dimensions, and a drop operation.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

public interface IPMTACube
{
	String getElementId();

	String getCaption();

	String getInvariantName();

	IPMTADimension[] getDimensions();

	void drop() throws PMTABridgeException;
}
