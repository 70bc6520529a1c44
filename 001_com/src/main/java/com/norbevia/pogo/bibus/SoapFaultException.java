package com.norbevia.pogo.bibus;

import org.dom4j.Element;

/**
 * The server answered a command with a SOAP fault. The fault element and the text of its detail
 * are kept for the caller.
 */
public class SoapFaultException extends CommandExecutionException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: a deserialized exception has a null fault but keeps the detail text.
     */
    private transient Element mFault;
    private String mDetail;

    public SoapFaultException(String message) {
        super(message);
    }

    public Element getFault() {
        return mFault;
    }

    public void setFault(Element fault) {
        mFault = fault;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }
}
