/*
 * Answers the shutdown operation with an envelope that holds only the request's BIBus header and
 * carries no attachments. It neither registers as cancelable nor asks for a multi-request context.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;

import java.io.IOException;
import java.util.Collections;

import org.dom4j.Element;

public class ShutDownRequestAdapter extends RequestAdapter {

   public static final String SHUTDOWN_ELEMENT_NAME = "shutdown";

    public ResponseAdapter executeRequest(RequestEnvironment reqEnv) throws XQEException, IOException {
	    BIBusEnvelope responseEnvelope = new BIBusEnvelope();
      // detach removes the header from the request envelope and moves that same element into the
      // response, so afterwards the request envelope no longer holds it.
      responseEnvelope.setBIBusHeader((Element)reqEnv.getRequestEnvelope().getBIBusHeader().detach());
	    return new SimpleResponseAdapter(responseEnvelope,Collections.emptyList());
    }

    public String getOperationName() {
        return SHUTDOWN_ELEMENT_NAME;
    }

    /**
     * False, the shutdown request is not registered as cancelable
     *
     * @return
     */
    protected boolean requiresCancelableRegistration() {
      return false;
    }

    public boolean requiresMultiRequestContext() {
      return false;
    }

}
