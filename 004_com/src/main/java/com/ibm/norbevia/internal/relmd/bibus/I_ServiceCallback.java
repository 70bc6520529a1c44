package com.ibm.norbevia.internal.relmd.bibus;

import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;

/**
 *
 * Features of the metadata services implementer required by the RELMD services.
 *
 */
public interface I_ServiceCallback {
	/**
	 * Lets the services check the caller's import capability.
	 */
	boolean currentUserHasImportCapability();
    /**
     * Resolves connection settings for the given source and may throw if that fails.
     */
    ConnectionParameters connectionParameters(MetadataSource ms) throws Exception;
    VendorAccessHandler vendorAccessHandler();
}
