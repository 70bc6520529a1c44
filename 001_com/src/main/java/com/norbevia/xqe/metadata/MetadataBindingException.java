/*
 * Signals a metadata binding failure as a runtime exception built on the MD_MetadataBindingFailed
 * message key with a fixed fault code. getFaultEnvelope builds a fresh envelope from that code and
 * the inherited fault string; getFault and getResult both start from such an envelope, the first
 * through the inherited getFaultFromEnvelope and the second by serializing it to text.
 */
package com.norbevia.xqe.metadata;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;

/**
 * Cause XQE to generate a MetadataBindingFailure.
 * 
 * 
 */
public class MetadataBindingException extends XQERuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>MetadataBindingException</code> with the specified user message. 
     */
    public MetadataBindingException( String userMessage ) {
        super( XQEMessageKeys.MD_MetadataBindingFailed, userMessage );
    }
    
    /**
     * Returns the faultCode for MetadataBindingException 
     * 
     * @return faultCode code for MetadataBindingException
     */
    @Override
    public String getFaultCode() {
        // Same code for every instance, whatever user message was given.
        return "QF-6000001";
    }
    
    @Override
    public BIBusEnvelope getFaultEnvelope() {
        BIBusEnvelope faultEnvelope = new BIBusEnvelope();
        // Each call builds a new envelope, so callers never share one.
        faultEnvelope.createFaultElement( getFaultCode(), getFaultString() );
        return faultEnvelope;
    }
    
    @Override
    public Fault getFault() {
        return getFaultFromEnvelope();
    }
    
    public String getResult() {
    	
    	BIBusEnvelope env = getFaultEnvelope();
    	String sResult = new String();
    	try {
            sResult = env.getAsString();            
        } catch ( IOException e ) {
	
        	// A serialization failure yields an empty string instead of propagating the
        	// IOException.
        	sResult = "";
        }
    	return sResult;
    }
}
