package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * This is the implementation of the ResponseAdapter which is used for
 * standard responses.  This class doesn't perform any transformations or
 * post-processing, it simply returns the given response envelope and
 * attachments.
 */
public class SimpleResponseAdapter extends ResponseAdapter
{
    // the response envelope and the attachment streams returned with it
    private BIBusEnvelope responseEnvelope;
    /**
     * Must be non-null: getAttachmentIterator and clean iterate it without a check.
     */
    private List<? extends InputStream> attachmentList;

    
	// error logging
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    
    /**
     * Creates a new instance of SimpleResponseAdapter with the specified response
     * 
     * @param  envelope  The response envelope returned by getSOAPResponse()
     * @param  aList     The attachment streams of the response
     */
    SimpleResponseAdapter(final BIBusEnvelope envelope, final List<? extends InputStream> aList)
    {
        responseEnvelope = envelope;
        attachmentList = aList;
    }

    /**
     * Returns an iterator to attachments
     * 
     * @return  An iterator over the attachment streams.
     */
    public Iterator<? extends InputStream> getAttachmentIterator()
    {
        return attachmentList.iterator();
    }

    /**
     * Returns the response envelope of this request.
     * 
     * @return  The response envelope represented by this response adapter.
     */
    public SOAPEnvelope getSOAPResponse()
    {
        return responseEnvelope;
    }
    
    public void clean(MessageContext mc)
    {
        // Every stream is closed even if an earlier close fails; failures are only logged, never
        // rethrown.
        Iterator<? extends InputStream> it = attachmentList.iterator();
        
        while (it.hasNext())
        {
            InputStream inStream = it.next();
            
            try
            {
                inStream.close();
            }
            catch (IOException ioe)
            {
                mErrorLogger.log(ioe);
            }
        }
    }
   
}
