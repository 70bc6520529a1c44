/*
 * Builds the HTTP response for a V5 query. With no attachments the body is the bare SOAP envelope.
 * Otherwise the body is multipart: the envelope comes first as its own part, and the superclass
 * then writes the attachment parts. Both writeResponseBody and getContentType test
 * partsIterator.hasNext(), so they agree only if nothing advances the iterator between the two
 * calls.
 */
package com.ibm.cubeservices.mdx.v5;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.ibm.cubeservices.mdx.servlets.MultipartHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class SOAPMultipartHttpResponse extends MultipartHttpResponse {
    private static final byte[] CONTENT_TYPE_BYTES = "Content-Type: text/xml; charset=utf-8\r\n\r\n".getBytes();
    private SOAPEnvelope soapEnvelope;

    protected SOAPMultipartHttpResponse() {
        super();
    }

    public SOAPMultipartHttpResponse(SOAPEnvelope envelope, Iterator<InputStream> attachments) {
        super(attachments);
        // A null envelope is replaced by a new BIBusEnvelope, so writeResponseBody always has a
        // SOAP part to write.
        if(envelope == null) {
            soapEnvelope = new BIBusEnvelope();
        }
        else {
            soapEnvelope = envelope;
        }
    }

    @Override
    public void writeResponseBody(OutputStream outStream) throws IOException {
        if(!partsIterator.hasNext()) {
            soapEnvelope.writeAsXML(outStream);
        }
        else {
            // The envelope part is framed here by hand, with the boundary and its own Content-Type
            // header, before super writes the remaining parts.
            outStream.write(boundaryBytes);
            outStream.write(CONTENT_TYPE_BYTES);
            soapEnvelope.writeAsXML(outStream);
            super.writeResponseBody(outStream);
        }
    }

    @Override
    public String getContentType() {
        if(!partsIterator.hasNext()) {
            return "text/xml; charset=utf-8";
        }
        else {
            return contentType;
        }
    }
}
