/*
 * Declares quickImport, which loads a CDF file into a target application using a default cube name
 * and locale.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

import com.ibm.icu.util.ULocale;

public interface ICDFDataImporter
{
	ICDFDeployResult quickImport(
		final IPMTAApplication target,
		final String cCDFFilename,
		final String cDefaultCubeName,
		final ULocale defaultLocale)
		throws PMTABridgeException;
}
