package com.ibm.bi.qs.xqe.moserfunction.response;

import org.dom4j.Element;

public interface IMoserCommandResponseHandler {
    /**
     * Turns the response body element into the string returned to the caller.
     */
    String generateResponse(Element command);

    /**
     * set the moser function associated with current response.
     * 
     * @param moserFunctionName
     */
    void setMoserFunctionName(String moserFunctionName);
}
