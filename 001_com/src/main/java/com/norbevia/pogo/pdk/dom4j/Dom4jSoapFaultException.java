package com.norbevia.pogo.pdk.dom4j;

import org.dom4j.Element;

import com.norbevia.pogo.bibus.SoapFaultException;

/**
 * A SOAP fault read from a dom4j message: the fault element, and its detail as XML text.
 */
public class Dom4jSoapFaultException extends SoapFaultException {

    private static final long serialVersionUID = 1L;

    public Dom4jSoapFaultException(Element fault) {
        // A null fault gets a generic message; a fault without a faultstring gives a null message.
        super(fault == null ? "SOAP fault" : fault.elementText("faultstring"));
        setFault(fault);
        // The detail is kept as serialized XML text, and is null when the fault has none.
        Element detail = fault == null ? null : fault.element("detail");
        setDetail(detail == null ? null : detail.asXML());
    }
}
