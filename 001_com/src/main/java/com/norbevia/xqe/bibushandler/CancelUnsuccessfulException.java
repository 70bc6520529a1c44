/*
 * Signals a failed cancel attempt, carrying the cancel-unsuccessful message key, an optional cause
 * and a fixed fault code.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Exception representing a failed attempt to cancel.
 *
 */
public class CancelUnsuccessfulException extends XQERuntimeException 
{
    static final long serialVersionUID = 1L;

    public CancelUnsuccessfulException()
    {
        super(XQEMessageKeys.GEN_CancelUnsuccessful);
    }
    
    public CancelUnsuccessfulException(Throwable aCause)
    {
        super(XQEMessageKeys.GEN_CancelUnsuccessful, aCause);
    }

    /**
     * Fault code reported for a failed cancel.
     */
    @Override
    public String getFaultCode()
    {
        return "RSA-ERR-0008";
    }
    
    /**
     * The fault comes from the base class's envelope-based lookup rather than being built here.
     */
    @Override
    public Fault getFault()
    {
        return getFaultFromEnvelope();
    }
}
