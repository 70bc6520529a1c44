/*
 * Unchecked carrier for a fault response; RequestWorker.processMessage throws it and catches it to
 * send that reply.
 */
package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqebifw.cubingservices.messaging.IHttpResponse;

public class SOAPFaultException
	extends RuntimeException
{
	IHttpResponse fault;

	public SOAPFaultException(IHttpResponse resp)
	{
		fault = resp;
	}

	public IHttpResponse getFault()
	{
		return fault;
	}
}
