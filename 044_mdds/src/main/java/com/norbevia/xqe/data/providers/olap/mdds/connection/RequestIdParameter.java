package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * This class represents a request id parameter.
 * 
 */
public final class RequestIdParameter extends AbstractConnectionParameter<String>
{
	public RequestIdParameter(String requestId)
	{
		// The last flag is false, unlike most parameters here, so the request id does not restrict
		// which pooled connection can be reused.
		super("REQUEST_ID", requestId, true, false);
	}
}
