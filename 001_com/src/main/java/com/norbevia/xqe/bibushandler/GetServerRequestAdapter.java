/*
 * Answers getServerInfo by moving the request's BIBus header into a new envelope and returning the
 * server URL in a response/serverURL body element, with no attachments.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.cubingservices.V5QueryHandler;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Collections;

import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;

public class GetServerRequestAdapter extends RequestAdapter {

	@Override
	public ResponseAdapter executeRequest(RequestEnvironment environment)	
			throws XQEException, IOException {
		BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        // Detached from the request envelope and moved, not copied, into the response.
        final Element header = (Element) environment.getRequestEnvelope().getBIBusHeader().detach();
        responseEnvelope.setBIBusHeader(header);
        
        ICCLConfiguration config = CCLConfigurationFactory.getInstance();
        config.toString();
		// The query handler's URL is used when set. Only when it is null is the configured
		// internalDispatcher value read, and a configuration failure there becomes an unchecked
		// XQERuntimeException.
		String url = V5QueryHandler.getServerURL();
		if ( url == null ) {
			try {
				url = CCLConfigurationFactory.getInstance().getValue(
					"internalDispatcher", false);
			} catch (CCLConfigurationException e) {
				throw new XQERuntimeException(e);
			}
		}
		
		Element responseElement = DOMDocumentFactory.getInstance().createElement("response");
		Element serverURLElement = DOMDocumentFactory.getInstance().createElement("serverURL");
		serverURLElement.setText(url);
		responseElement.add(serverURLElement);
		responseEnvelope.getBody().add(responseElement);
		return new SimpleResponseAdapter(responseEnvelope, Collections.<SequenceInputStream> emptyList());
	}

	@Override
	public String getOperationName() {
		return "getServerInfo";
	}
	
	/**
	 * Opts out of the multi-request context here and, below, out of cancelable registration.
	 */
	@Override
	public boolean requiresMultiRequestContext() {
		return false;
	}

	@Override
	protected boolean requiresCancelableRegistration() {
		return false;
	}
}
