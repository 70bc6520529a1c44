/*
 * Answers with HTTP 500 and a UTF-8 XML body written from the given SOAP fault envelope.
 */
package com.norbevia.xqebifw.cubingservices.messaging;

import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class SOAPFaultHttpResponse implements IHttpResponse {
	
	SOAPEnvelope faultEnvelope; 
	
	public SOAPFaultHttpResponse(SOAPEnvelope env) { 
		faultEnvelope = env; 
	} 

	public String getContentType() {		
		return "text/xml; charset=utf-8";
	}

	/**
	 * Always 500, whatever the envelope holds.
	 */
	public int getHttpStatusCode() {
		return HttpURLConnection.HTTP_INTERNAL_ERROR;
	}

	public void writeResponseBody(OutputStream outStream) throws IOException {
		faultEnvelope.writeAsXML(outStream);		
	}

	public boolean isXMLA() {		
		return false;
	}

}
