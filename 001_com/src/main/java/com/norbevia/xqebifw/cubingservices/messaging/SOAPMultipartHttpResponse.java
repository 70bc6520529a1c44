/*
 * Sends a SOAP envelope as a plain XML body when there are no attachments, or otherwise as the
 * first multipart part, with its own Content-Type header, ahead of the attachment parts.
 */
package com.norbevia.xqebifw.cubingservices.messaging;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class SOAPMultipartHttpResponse extends MultipartHttpResponse {

	//Part 1 Content type
	private static final byte[] CONTENT_TYPE_BYTES =
		"Content-Type: text/xml; charset=utf-8\r\n\r\n".getBytes();

	private SOAPEnvelope soapEnvelope;

	protected SOAPMultipartHttpResponse() {
		super();
	}

	public SOAPMultipartHttpResponse(SOAPEnvelope envelope, Iterator<InputStream> attachments) {
		super(attachments);
		// A null envelope is replaced by a new empty BIBusEnvelope, so writing always has an
		// envelope to send.
		if (envelope == null) {
			//Assign a empty SoapEnvelope instance
			soapEnvelope = new BIBusEnvelope();
		} else {
			soapEnvelope = envelope;
		}		    		
	}

	public void writeResponseBody(OutputStream outStream) 
		throws IOException {				
		if (!partsIterator.hasNext()) {
			//No attachments
			soapEnvelope.writeAsXML(outStream);
		} else {
			outStream.write(boundaryBytes);	
			outStream.write(CONTENT_TYPE_BYTES);			
			soapEnvelope.writeAsXML(outStream);
			super.writeResponseBody(outStream);
		}
	}
	
	public String getContentType() {
		// Both methods decide by hasNext, so getContentType must be called before
		// writeResponseBody consumes the attachments, or a multipart body would be labelled as
		// plain XML.
		if (!partsIterator.hasNext()) {
			//No attachments
			return "text/xml; charset=utf-8";
		} else {
			return super.getContentType();
		}
	}
}
