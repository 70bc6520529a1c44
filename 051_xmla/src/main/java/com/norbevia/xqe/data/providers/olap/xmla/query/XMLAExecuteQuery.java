/*
 * Shared base for XMLA Execute requests. It fixes the SOAP action, builds the Execute element that
 * wraps Command and the properties, and registers an ExecuteResponseHandler under the SOAP body
 * handler. Subclasses supply only the Command content through writeCommandBody and decide what to
 * take from executeHandler after parsing.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.olap.xmla.parser.soap.SoapDocumentHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.ExecuteResponseHandler;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.httpclient.methods.PostMethod;

public abstract class XMLAExecuteQuery extends XMLAQuery {
    private static final QName EXECUTE_SOAP_ACTION = new QName("urn:schemas-microsoft-com:xml-analysis", "Execute");
    
    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------
    
    public XMLAExecuteQuery() {
        // One handler per query, reachable by subclasses so they can add filters and sub-handlers
        // and read the parsed result.
        executeHandler = new ExecuteResponseHandler();
    }

    // ------------------------------------------------------------------------
    // OVERRIDDEN API
    // ------------------------------------------------------------------------
    
    protected void setupSoapHandlers(SoapDocumentHandler theDocumentHandler) {
        super.setupSoapHandlers(theDocumentHandler);
        
        // After the base setup, the handler is given the inherited messagesHandler and attached as
        // a delegate of the SOAP body handler.
        executeHandler.setMessagesHandler(messagesHandler);
        executeHandler.registerAsDelegate(theDocumentHandler.getBodyHandler());
    }

    protected final void setupPostMethod(PostMethod theHttpMethod) {
        setSOAPAction(EXECUTE_SOAP_ACTION);
        
        // The RequestId header is added only for a cubing services provider with a non-null id;
        // other providers, or a null id, get no header.
        if (DataSourceTypeEnum.isCubingServices(providerType) && null != requestId) {
            theHttpMethod.addRequestHeader("RequestId", requestId);
        }
        
        super.setupPostMethod(theHttpMethod);
    }
    
    /**
     * Final so that every execute keeps the same layout: Command first, holding the subclass body,
     * then the shared properties, all inside Execute.
     */
    protected final void writeSoapBodyChildren(XMLStreamWriter streamWriter) throws XMLStreamException {
        streamWriter.writeStartElement("Execute");
        streamWriter.writeDefaultNamespace("urn:schemas-microsoft-com:xml-analysis");
        streamWriter.writeAttribute("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
        
        writeCommand(streamWriter);
        writeProperties(streamWriter);
        
        streamWriter.writeEndElement(); // Execute
    }
    
    private void writeCommand(XMLStreamWriter streamWriter) throws XMLStreamException {
        streamWriter.writeStartElement("urn:schemas-microsoft-com:xml-analysis", "Command");
        writeCommandBody(streamWriter);
        streamWriter.writeEndElement(); // Command
    }
    
    /**
     * Writes the content inside Command; it must leave its elements closed, since Command is
     * closed right after it returns.
     */
    protected abstract void writeCommandBody(XMLStreamWriter streamWriter) throws XMLStreamException;

    // ------------------------------------------------------------------------
    // DATA MEMBERS
    // ------------------------------------------------------------------------
    
    protected final ExecuteResponseHandler executeHandler;
}
