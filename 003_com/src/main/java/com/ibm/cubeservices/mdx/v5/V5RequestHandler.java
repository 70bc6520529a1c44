/*
 * Runs a V5 request over the session's server connection and turns the result into an HTTP
 * response. The request body is executed by the connection's statement, and the result is cast to
 * V5Result. Its SOAP envelope and attachments become a multipart response. An envelope carrying a
 * fault is instead thrown as a SOAPFaultException that wraps a status-500 fault response.
 */
package com.ibm.cubeservices.mdx.v5;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.Servlet;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.sapi.IServerResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerStatement;
import com.ibm.cubeservices.mdx.server.V5Result;
import com.ibm.cubeservices.mdx.servlets.IHttpRequestHandler;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.servlets.SOAPFaultException;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;

import java.io.InputStream;
import java.util.Iterator;

public class V5RequestHandler implements IHttpRequestHandler {
    private Servlet servlet;

    public V5RequestHandler(Servlet servlet) {
        this.servlet=servlet;
    }

    public IHttpResponse handleRequest(ConnectionInfo connectionInfo)  {
        Session sess = connectionInfo.getSession();
        IServerConnection connection = sess.getConnection();
        InputStream requestInputStream = connectionInfo.getInputStream();
        IServerStatement statement = connection.getStatement();
        IServerResultSet result;
        try {
            // Any exception from execute is rewrapped as an unchecked XQERuntimeException, so
            // handleRequest declares no checked exceptions.
            result = statement.execute(requestInputStream, null);
        }
        catch (Exception e) {
            throw new XQERuntimeException(e);
        }
        // The statement must return a V5Result here; any other result type fails with
        // ClassCastException.
        V5Result v5Result = (V5Result) result;

        ResponseAdapter response = v5Result.getResponse();
        SOAPEnvelope envelope = response.getSOAPResponse();
        Iterator<InputStream> attachments = (Iterator<InputStream>) response.getAttachmentIterator();
        // A null envelope is not treated as a fault and falls through; SOAPMultipartHttpResponse
        // then substitutes a new envelope.
        if(envelope != null && envelope.getFault() != null) {
            throw new SOAPFaultException(new SOAPFaultHttpResponse(envelope));
        }
        return new SOAPMultipartHttpResponse(envelope, attachments);
    }

    public boolean gzipResponse() {
        return false;
    }

  
}
