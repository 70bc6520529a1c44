/*
 * Holds a prepared response envelope, a list of attachment objects and an optional set of
 * parameter names, and returns them as given.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RSVP4JResponseAdapter extends ResponseAdapter
{

	private BIBusEnvelope responseEnvelope;
	private List<Object> attachmentList;
    private Set<String> parameters;

	RSVP4JResponseAdapter(BIBusEnvelope envelope, List<Object> aList)
	{
		responseEnvelope = envelope;
		attachmentList = aList;
        // The two-argument form leaves the parameter set null, so getParameters can return null.
        parameters = null;
	}

    RSVP4JResponseAdapter(BIBusEnvelope envelope, List<Object> aList, Set<String> params)
    {
        responseEnvelope = envelope;
        attachmentList = aList;
        parameters = params;
    }

    /**
     * Returns null; attachments are reached as plain objects through getAttachmentList, not as
     * streams.
     */
    @Override
    public Iterator<? extends InputStream> getAttachmentIterator()
    {
        return null;
    }

    public Set<String> getParameters()
    {
        return parameters;
    }

    public List<Object> getAttachmentList()
    {
        return attachmentList;
    }

    @Override
    public SOAPEnvelope getSOAPResponse()
    {
        return responseEnvelope;
    }

	public void clean(MessageContext mc)
	{
	}
    
}
