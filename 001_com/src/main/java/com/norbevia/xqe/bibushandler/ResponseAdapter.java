package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Supplies the SOAP response of a request and the streams of its attachments.
 */
public abstract class ResponseAdapter implements Cleanable {

    /**
     * Supplies the SOAP envelope of the response.
     */
    public abstract SOAPEnvelope getSOAPResponse();

    public abstract Iterator<? extends InputStream> getAttachmentIterator();

    
}
