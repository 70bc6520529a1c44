/*
 * Turns a Fault into a response with no attachments. Each getSOAPResponse call generates the
 * envelope from the fault, and the localized message comes from the fault's prepareMessage.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.exception.XQEFault;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class SOAPFaultResponseAdapter extends ResponseAdapter {
    private Fault aFault = null;
    public SOAPFaultResponseAdapter(Fault theFault,boolean canReceiveDetailedErrors) {
        aFault = theFault;
        
        // Details are loaded only when the caller accepts detailed errors, the fault is an
        // XQEFault and the service shows Java stack traces.
        if( canReceiveDetailedErrors && 
            aFault instanceof XQEFault &&
            XQEService.getShowJavaStackTrace() ) {
            ((XQEFault) aFault).loadDetails();
        }
    }
    public Iterator<InputStream> getAttachmentIterator() {
        return Collections.<InputStream>emptyList().iterator();
    }

    public SOAPEnvelope getSOAPResponse() {
        return aFault.generateEnvelope();
    }
    
    /**
     * There are no attachment streams to release, so cleaning does nothing.
     */
    public void clean(MessageContext mc) {
    }
    
    public String getLocalizedMessage(Locale locale) {
    	// A null fault yields an empty message.
    	if( aFault != null ) {
    		return aFault.prepareMessage(locale);
    	}
    	return "";
    }
}
