package com.ibm.norbevia.internal.relmd.bibus;

import com.ibm.cognos.relmd.xmlapi.IWriteableAsXml;

/**
 *
 * An IMetadataRequest object executes a Metadata Service request.
 *
 */
public interface IMetadataRequest
{
	/**
	 * Execute a Metadata Service request.
	 *
	 * @return The result of executing the request
	 * @throws Exception
	 */
	public IWriteableAsXml execute() throws Exception;
};
