/*
 * Maps lookup keys to handler classes: each constant's name is a moser function name (or
 * "soapFault"), and its value is the fully qualified handler class that ResponseHandlerFactory
 * loads.
 */
package com.ibm.bi.qs.xqe.moserfunction.response;

/**
 * 
 * <code>ResponseHanlderEntry</code> holds the mapping between {@link IMoserCommandResponseHandler} and moser function.
 */
public enum ResponseHanlderEntry {
    /**
     * Fallback for names without their own constant; validate and validateAll point to the same
     * default handler class.
     */
    Default("com.ibm.bi.qs.xqe.moserfunction.response.handlers.DefaultResonseHandler"),
    validate("com.ibm.bi.qs.xqe.moserfunction.response.handlers.DefaultResonseHandler"),
    validateAll("com.ibm.bi.qs.xqe.moserfunction.response.handlers.DefaultResonseHandler"),
    /**
     * Key that FunctionSpecExecutor uses for SOAP fault replies, independent of the function type.
     */
    soapFault("com.ibm.bi.qs.xqe.moserfunction.response.handlers.SOAPFaultResponseHandler");

    ResponseHanlderEntry(String responseHandlerClass) {
        setResponseHandlerClass(responseHandlerClass);
    }

    private String responseHandlerClass;

    public String getResponseHandlerClass() {
        return responseHandlerClass;
    }

    public void setResponseHandlerClass(String responseHandlerClass) {
        this.responseHandlerClass = responseHandlerClass;
    }

}
