/*
 * Handles a V5 request that arrives through Jetty. It opens a new session for the given user name
 * and runs the request stream through that session's statement. The resulting SOAP envelope and
 * attachments are wrapped as a multipart response. The soapAction and connectionInfo arguments are
 * not read.
 */
package com.ibm.cubeservices.mdx.v5;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.sapi.IServerResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerStatement;
import com.ibm.cubeservices.mdx.server.V5Result;
import com.ibm.cubeservices.mdx.servlets.IHttpRequestHandlerJetty;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfoJetty;

import java.io.InputStream;
import java.util.Iterator;

public class V5RequestHandlerJetty implements IHttpRequestHandlerJetty {

    public IHttpResponse handleRequest(InputStream requestInputStream, String soapAction, String userName,
            ConnectionInfoJetty connectionInfo) throws MDXException.AuthenticationFailure {
        // The session is created before the try block, so an authentication failure leaves as the
        // declared MDXException.AuthenticationFailure rather than being wrapped.
        Session sess = Common.getCom().getNewSession(userName, null, null, null);
        IServerConnection connection = sess.getConnection();
        try {
            IServerStatement statement = connection.getStatement();
            IServerResultSet result = statement.execute(requestInputStream, null);
            V5Result v5Result = (V5Result) result;

            ResponseAdapter response = v5Result.getResponse();
            SOAPEnvelope envelope = response.getSOAPResponse();
            Iterator<InputStream> attachments = (Iterator<InputStream>) response.getAttachmentIterator();

            return new SOAPMultipartHttpResponse(envelope, attachments);

        } catch (Throwable e) {
            throw new XQERuntimeException(e);
        }
    }

    public boolean gzipResponse() {
        return false;
    }
}
