/*
 * Result of a CDF import: the server cube name and the dimension names.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

public interface ICDFDeployResult
{
	String getServerCubeName();

	String[] getDimensionNames();
}
