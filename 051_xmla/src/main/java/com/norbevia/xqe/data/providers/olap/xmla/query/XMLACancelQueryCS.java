/*
 * Builds and sends an XMLA Cancel request that names one request by its id, plugging into the
 * XMLAQuery flow through overridden hooks. The SOAP action is set to Cancel before the base
 * prepares the HTTP post. The body is a Cancel element that holds the RequestId and the shared
 * properties. Both the request text and the response stream go through the cancel dumps in
 * XMLALog, and no result is read back from the response.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.data.providers.olap.xmla.XMLALog;
import com.norbevia.xqe.data.providers.olap.xmla.parser.soap.SoapDocumentHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class XMLACancelQueryCS extends XMLAQuery {
    private static final QName CANCEL_SOAP_ACTION = new QName("urn:schemas-microsoft-com:xml-analysis", "Cancel");
    
    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------
    
    public XMLACancelQueryCS(String theRequestId) {
        // Stored once and written verbatim as the RequestId element text; it is not checked for
        // null here.
        this.requestId = theRequestId;
    }
    
    protected void setupPostMethod(PostMethod theHttpMethod) {
        // Set ahead of the base call so the action is already in place when the base prepares the
        // post method.
        setSOAPAction(CANCEL_SOAP_ACTION);
        super.setupPostMethod(theHttpMethod);
    }
    
    protected final RequestEntity createRequestEntity() throws Throwable {
        // The cast assumes the base builds a StringRequestEntity; any other entity type would fail
        // here with a ClassCastException.
        StringRequestEntity requestBody = (StringRequestEntity)super.createRequestEntity();
        XMLALog.dumpCancelRequest(requestBody.getContent());
        
        return requestBody;
    }
    
    protected void writeSoapBodyChildren(XMLStreamWriter streamWriter) throws XMLStreamException {
        // The default namespace is declared on Cancel itself, so the unqualified RequestId child
        // below falls into the same namespace.
        streamWriter.writeStartElement("Cancel");
        streamWriter.writeDefaultNamespace("urn:schemas-microsoft-com:xml-analysis");
        streamWriter.writeAttribute("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
        
        streamWriter.writeStartElement("RequestId");
        streamWriter.writeCharacters(requestId);
        streamWriter.writeEndElement(); // RequestId
        
        writeProperties(streamWriter);
        
        streamWriter.writeEndElement(); // Cancel
    }
    
    protected InputStream prepareResponseStream(InputStream inputStream) throws IOException {
        inputStream = super.prepareResponseStream(inputStream);
        return XMLALog.dumpCancelResponse(inputStream);
    }

    // ------------------------------------------------------------------------
    // DATA MEMBERS
    // ------------------------------------------------------------------------
    
    private final String requestId;

    /**
     * Left empty because a cancel yields nothing this query keeps; the response is only logged
     * through prepareResponseStream.
     */
    protected void extractXmlaResult(SoapDocumentHandler theDocumentHandler) throws Throwable {
        // NO-OP
    }
}
