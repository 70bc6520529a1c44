/*
 * Declares a dimension's identifiers and caption, and a drop operation.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

public interface IPMTADimension
{
	String getElementId();

	String getCaption();

	String getInvariantName();

	void drop() throws PMTABridgeException;
}
