/*
 * Sends a cancel as an XMLA Execute command whose body is a Cancel element in the analysis
 * services engine namespace, naming the current session id. It relies on the inherited Execute
 * envelope and RequestId header logic. It swaps in the cancel dumps for logging and takes no
 * result.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.data.providers.olap.xmla.XMLALog;
import com.norbevia.xqe.data.providers.olap.xmla.parser.soap.SoapDocumentHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public final class XMLAExecuteCancelQueryX8 extends XMLAExecuteQuery {
    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------
    
    public XMLAExecuteCancelQueryX8() {
    }
    
    // ------------------------------------------------------------------------
    // OVERRIDDEN API
    // ------------------------------------------------------------------------
    
    protected RequestEntity createRequestEntity() throws Throwable {
        // The cast assumes the inherited entity is a StringRequestEntity, since its text is needed
        // for the cancel dump.
        StringRequestEntity requestBody = (StringRequestEntity)super.createRequestEntity();
        XMLALog.dumpCancelRequest(requestBody.getContent());
        
        return requestBody;
    }
    
    protected void writeCommandBody(XMLStreamWriter streamWriter) throws XMLStreamException {
        // A session is required because the cancel targets it by SessionID; without one the body
        // cannot be written and IllegalStateException is thrown.
        if (null == getSession()) {
            throw new IllegalStateException("Session was null.");
        }
        
        streamWriter.writeStartElement("Cancel");
        streamWriter.writeDefaultNamespace("http://schemas.microsoft.com/analysisservices/2003/engine");
        
        streamWriter.writeStartElement("SessionID");
        streamWriter.writeCharacters(getSession().getSessionId());
        streamWriter.writeEndElement(); // SessionID
        
        streamWriter.writeEndElement(); // Cancel
    }
    
    protected InputStream prepareResponseStream(InputStream inputStream) throws IOException {
        inputStream = super.prepareResponseStream(inputStream);
        return XMLALog.dumpCancelResponse(inputStream);
    }

    /**
     * The inherited execute handler is still registered for the response, but no dataset is taken
     * from it; the response is only logged.
     */
    protected void extractXmlaResult(SoapDocumentHandler theDocumentHandler) throws Throwable {
        // NO-OP
    }
}
