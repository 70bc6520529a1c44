package com.ibm.cubeservices.mdx.comms;

import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.protocol.XMLAMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAResponseMessage;
import com.ibm.cubeservices.mdx.servlets.IHttpRequestHandler;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.servlets.SOAPFaultException;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;

import java.util.concurrent.atomic.AtomicLong;

import org.xml.sax.SAXException;

public class Servlet
{
	// System related stuff

	ComCommon comSys;

	public ComCommon getComSys()
	{
		return this.comSys;
	}

	public Common getCommon()
	{
		return getComSys().getCommon();
	}

	public Provider getProvider()
	{
		return getCommon().getProvider();
	}

	public String getCatalogName()
	{
		return getCommon().getCatalogName();
	}

	// This counter is used to distinguish different messages in the traces
	private AtomicLong queryCount = new AtomicLong();

	public long getNextQueryNumber()
	{
		return queryCount.incrementAndGet();
	}

	protected Servlet(ComCommon comSys, ComCommon.ServletCtx context)
	{
		this.comSys = comSys;
		ctx = context;
	}

	public boolean isGzipAllowed()
	{
		return ctx.isGzipAllowed();
	}

	public boolean isDeflateAllowed()
	{

		return ctx.isDeflateAllowed();
	}

	// Dealing with the context
	// Mapping from SOAPAction -> HandlerClass
	ComCommon.ServletCtx ctx;

	protected boolean isSupportedAction(String action)
	{
		return ctx.isSupportedAction(action);
	}

	public IHttpRequestHandler getHandler(String action)
	{
		return ctx.getHandler(action);
	}
	
	protected XMLAResponseMessage processMessage(
	        XMLAMessage requestMsg,
	        Session session)
	{
		XMLAResponseMessage responseMsg = null;

		// The connection is produced before the security check, even for requests later rejected.
		ConnectionInfo connInfo = session.produceConnection(this, requestMsg);

		// Is security active ?
		if (this.comSys.getSec().isActive())
		{
			// Did we already authenticate this user ?
			if (!session.isAuthenticated4XMLA(requestMsg
			        .getAuthorization(), requestMsg.keepAliveRef()))
			{
				// Not authenticated yet
				requestMsg.setStatus(ComInfo.COMSYS_HTTP_AUTH_CHALLENGE);
				responseMsg = new XMLAResponseMessage(requestMsg);
				return responseMsg;
			}
		}
		else
		{
			// The answer is written into this HTTP reply, so the query worker hands it back to the session.
			session.setEmbedded(true);
		}

		// get the appropriate SOAP handler using the SOAPAction
		String soapAction = requestMsg.getSOAPaction();
		// Assumes the SOAPAction has a registered handler; none gives a NullPointerException here.
		IHttpRequestHandler requestHandler = ctx.getHandler(soapAction);

		IHttpResponse handlerResponse = null;
		try
		{
			handlerResponse = requestHandler.handleRequest(connInfo);
		}
		catch (SOAPFaultException e)
		{
			// A SOAP fault still yields a normal body built from the fault, with status 68.
			handlerResponse = e.getFault();
			requestMsg.setStatus(ComInfo.COMSYS_HTTP_SOAP_MESSAGE_ERROR);
		}
		catch (SAXException e)
		{
			// A parse failure gets status 67 and no body.
			requestMsg.setStatus(ComInfo.COMSYS_HTTP_BAD_SOAP_MESSAGE);
			responseMsg = new XMLAResponseMessage(requestMsg);
			return responseMsg;
		}
		catch (Throwable t)
		{
			// Any other failure, including Errors, gets status 68 with no body.
			requestMsg.setStatus(ComInfo.COMSYS_HTTP_SOAP_MESSAGE_ERROR);
			responseMsg = new XMLAResponseMessage(requestMsg);
			return responseMsg;
		}

		// build the XMLA reponse message
		responseMsg = new XMLAResponseMessage(requestMsg, handlerResponse);
		responseMsg.setContentType(handlerResponse.getContentType());

		return responseMsg;
	}

}
