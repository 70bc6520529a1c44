package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.exception.XQEFault;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * This is the implementation of the ResponseAdapter which is specifically
 * used for SOAPFault output responses.  This class is used for responses
 * which are strictly SOAPFaults.  Thus it will only return the contents of
 * the SOAPFault when serialized out.
 */
public class SOAPFaultResponseAdapter extends ResponseAdapter
{
    // Store off the actual fault we wish to serialize.
    private Fault aFault = null;
    
    /**
     * Creates a SOAPFaultResponseAdapter around the given Fault.
     *  
     * @param theFault  The SOAPFault which must be serialized out
     *                  by this response adapter.
     * @param canReceiveDetailedErrors  Whether the caller accepts detailed error information.
     */
    public SOAPFaultResponseAdapter(Fault theFault, boolean canReceiveDetailedErrors)
    {
        aFault = theFault;
        
        // If the caller accepts detailed errors, let an XQEFault load its extra details.
        if (canReceiveDetailedErrors && aFault instanceof XQEFault)
            ((XQEFault)aFault).loadDetails();
    }

    public Iterator<InputStream> getAttachmentIterator()
    {
        // Each call returns a fresh iterator over an empty list, so a fault response never yields
        // an attachment.
        return Collections.<InputStream>emptyList().iterator();
    }

    public SOAPEnvelope getSOAPResponse()
    {
        // The envelope is built from the fault on each call; a null fault here would throw, unlike
        // getLocalizedMessage.
        return aFault.generateEnvelope();
    }

    public void clean(MessageContext mc)
    {
        // a fault response holds no attachments, so there is nothing to close
    }
   
    public String getLocalizedMessage(Locale locale) 
    {
    	// An empty string, not null, is returned when no fault is held, so callers need no null
    	// check.
    	String localizedMessage = "";
    	if (aFault != null) {
    		localizedMessage = aFault.prepareMessage(locale);
    	}
    	
    	return localizedMessage;
    }
}
