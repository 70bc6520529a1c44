/*
 * A service request that also carries the metadata source for the database it accesses.
 */
package com.ibm.cognos.relmd.metadata.source._schema;

import com.ibm.norbevia.internal.relmd.bibus.I_ServiceRequest;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;

public interface DatabaseAccessRequest 
	extends I_ServiceRequest
{
	public MetadataSource metadataSource();
}
