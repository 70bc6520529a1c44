package com.ibm.bi.qs.xqe.moserfunction.response.handlers;

import org.dom4j.Element;

/**
 * 
 * <code>SOAPFaultResponseHandler</code> handles soap fault response of moser command. It returns an empty response.
 */
public class SOAPFaultResponseHandler extends
        com.ibm.bi.qs.xqe.moserfunction.response.handlers.DefaultResonseHandler {

    @Override
    public String generateResponse(Element command) {
        // The fault body is ignored entirely, so no fault detail is returned.
        return "";
    }
}
