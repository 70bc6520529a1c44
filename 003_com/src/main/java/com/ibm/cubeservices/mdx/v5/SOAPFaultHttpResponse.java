/*
 * Wraps a SOAP envelope holding a fault as an HTTP error response. The body is the envelope
 * written as XML, sent as UTF-8 text/xml with status 500.
 */
package com.ibm.cubeservices.mdx.v5;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;

import java.io.IOException;
import java.io.OutputStream;

public class SOAPFaultHttpResponse implements IHttpResponse {
    SOAPEnvelope faultEnvelope;

    public SOAPFaultHttpResponse(SOAPEnvelope env) {
        faultEnvelope = env;
    }

    public String getContentType() {
        return "text/xml; charset=utf-8";
    }

    public int getHttpStatusCode() {
        return 500;
    }

    public void writeResponseBody(OutputStream outStream) throws IOException {
        faultEnvelope.writeAsXML(outStream);
    }

}
