/*
 * Carries a SOAP fault envelope inside an exception so the fault can travel up the stack and be
 * rebuilt or rendered later. getFault wraps the stored envelope in a new Fault, getMessage writes
 * it out as XML, and getLocalizedMessage reuses that text.
 */
package com.norbevia.xqe.exception;

import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;

import java.io.IOException;
import java.io.StringWriter;

/**
 * General SOAP Fault exception.
 *
 */
public class XQESOAPFaultException extends XQERuntimeException
{
	private static final long serialVersionUID = 2734874592387532L;
    
    private BIBusEnvelope faultEnvelope = null;
    
    public XQESOAPFaultException( BIBusEnvelope theFaultEnvelope )
    {
        super();
        faultEnvelope = theFaultEnvelope;
    }
    
    public XQESOAPFaultException( BIBusEnvelope theFaultEnvelope, Throwable cause  )
    {
        super( cause );
        faultEnvelope = theFaultEnvelope;
    }

    public BIBusEnvelope getFaultEnvelope()
    {
        return faultEnvelope;
    }

    public Fault getFault()
    {
        // Each call builds a new Fault with an empty first argument and a fresh message context,
        // so callers never share one Fault instance.
        Fault fault = new Fault( "", getFaultEnvelope() );
        fault.setMessageContext( new MessageContextImpl() );
        return fault;
    }
    
    public String getMessage()
    {
        StringWriter strWriter = new StringWriter();
        try
        {
            faultEnvelope.writeAsXML( strWriter );
            return strWriter.toString();
        }
        catch( IOException ioe )
        {
        }
        // Reached only when writing the envelope throws an IOException; any partial XML already in
        // the writer is discarded.
        return super.getMessage();
    }

    public String getLocalizedMessage()
    {
        // return the message of the current fault
        return getMessage();
    }

    
}
