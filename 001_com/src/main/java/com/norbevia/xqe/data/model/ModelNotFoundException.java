/*
 * Signals that a model named in a request does not exist, with the model path as the message
 * argument. Its fault envelope holds the fault code and string, plus a detail element that lists
 * the fault string followed by the localized message of each cause in the chain.
 */
package com.norbevia.xqe.data.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.dom.DOMElement;

/**
 * Exception to be thrown in any operation where a model exists in the request but cannot be found
 */
public class ModelNotFoundException extends XQERuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * No cause is recorded, but the path is still passed as the message argument.
	 */
	public ModelNotFoundException(String modelPath) {
		this (null, modelPath);
	}
	
	public ModelNotFoundException(Throwable cause, String modelPath) {
		super(XQEMessageKeys.GEN_ModelDoesNotExist, cause, modelPath);
	}
	
    private void addMessage(Element exception, String msg) {
        Element message = new DOMElement(new QName("message"));
        exception.add(message);
        
        Element messageString = new DOMElement(new QName("messageString"));
        messageString.addText(msg);
        message.add(messageString);             
    }

    protected Element getFaultDetail() {

        Element exception = new DOMElement(new QName("exception"));
        addMessage(exception, getFaultString());

        // Work our way back up the "cause" chain and add all root causes       
        Throwable cause = getCause();
        // Walks outward from the direct cause and skips any cause whose localized message is null.
        // A cause that is its own cause ends the walk. For example, cause A wrapping cause B
        // yields the fault string, then A, then B.
        while (cause != null) {
            String msg = cause.getLocalizedMessage();
            if (msg != null)
                addMessage(exception, msg);     
            if (cause == cause.getCause())
                break;
            cause = cause.getCause();
        }
        
        return exception;
    }       
    
	@Override
	public BIBusEnvelope getFaultEnvelope()
	{
		BIBusEnvelope faultEnvelope = new BIBusEnvelope();
		Element faultElement = faultEnvelope.createFaultElement(getFaultCode(), getFaultString());
		
		Element detailElement = faultElement.element("detail");
		Element detailMessage = getFaultDetail();
		// The getFaultDetail shown here never returns null, so this check only matters for an
		// override.
		if (detailMessage != null)
			detailElement.add(detailMessage);
		
		return faultEnvelope;
	}	
    
	@Override
	public Fault getFault()
	{
		return getFaultFromEnvelope();
	}
	
	@Override
	public String getFaultCode() {
		return "CQE-1214";
	}

}
