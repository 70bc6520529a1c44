/*
 * An ExecuteResponse that sets the usingJetty flag when it is constructed.
 */
package com.ibm.cubeservices.mdx.xmla.request.execute;

public class ExecuteResponseJetty extends ExecuteResponse
{
	public ExecuteResponseJetty()
	{
	    super();
	    this.usingJetty = true;
	}
}
