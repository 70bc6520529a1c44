/*
 * Sends an XMLA Discover request and exposes the returned rowset. Callers set a request type and a
 * restriction list, and may set a column filter, which is stored on the response handler rather
 * than here. The body becomes a Discover element holding RequestType, Restrictions and the shared
 * properties, in that order. A DiscoverResponseHandler hooked under the SOAP body handler parses
 * the reply, and extractXmlaResult copies its rowset into this query. Request and response text
 * pass through the XMLALog discover dumps, and the request type is first recorded on the log
 * context.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.data.providers.olap.xmla.KeyValueList;
import com.norbevia.xqe.data.providers.olap.xmla.KeyValuePair;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALog;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALogContext;
import com.norbevia.xqe.data.providers.olap.xmla.parser.soap.SoapDocumentHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.DiscoverResponseHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.IPropertyFilter;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class XMLADiscoverQuery extends XMLAQuery {
    private static final QName DISCOVER_SOAP_ACTION = new QName("urn:schemas-microsoft-com:xml-analysis", "Discover");
    
    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    public XMLADiscoverQuery() {
        // The handler lives as long as the query and holds both the column filter and the parsed
        // rowset.
        discoverHandler = new DiscoverResponseHandler();
        // requestType and restrictions start null and must be set before the body is written, or
        // writeRequestType and writeRestrictions throw IllegalStateException.
        requestType = null;
        restrictions = null;
        rowset = null;
    }
    
    // ------------------------------------------------------------------------
    // PUBLIC PROPPERTIES
    // ------------------------------------------------------------------------
    
    public final IPropertyFilter getRowsetColumnFilter() {
        // The filter is held by the response handler, not by this query, so getting and setting it
        // only reaches through to that handler.
        return discoverHandler.getColumnFilter();
    }
    
    public final void setRowsetColumnFilter(IPropertyFilter columnFilter) {
        discoverHandler.setColumnFilter(columnFilter);
    }
    
    public final String getRequestType() {
        return requestType;
    }
    
    public final void setRequestType(String theRequestType) {
        requestType = theRequestType;
    }
    
    public final KeyValueList getRestrictions() {
        return restrictions;
    }
    
    public final void setRestrictions(KeyValueList theRestrictions) {
        restrictions = theRestrictions;
    }
    
    /**
     * Null until extractXmlaResult has seen a consumed response.
     */
    public final XMLARowset getRowset() {
        return rowset;
    }
    
    // ------------------------------------------------------------------------
    // HOOKS
    // ------------------------------------------------------------------------
    
    protected void setupSoapHandlers(SoapDocumentHandler theDocumentHandler) {
        super.setupSoapHandlers(theDocumentHandler);
        
        // Runs after the base setup: the discover handler is given the inherited messagesHandler
        // and registered as a delegate of the SOAP body handler, which is how it receives the
        // Discover response body.
        discoverHandler.setMessagesHandler(messagesHandler);
        discoverHandler.registerAsDelegate(theDocumentHandler.getBodyHandler());
    }
    
    protected void setupPostMethod(PostMethod theHttpMethod) {
        setSOAPAction(DISCOVER_SOAP_ACTION);
        super.setupPostMethod(theHttpMethod);
    }
    
    protected final RequestEntity createRequestEntity() throws Throwable {
        StringRequestEntity requestBody = (StringRequestEntity)super.createRequestEntity();
        
        // The request type is put on the log context before the request text is dumped.
        XMLALogContext.get().setDiscoverRowset(requestType);
        XMLALog.dumpDiscoverRequest(requestBody.getContent());
        
        return requestBody;
    }
    
    protected void writeSoapBodyChildren(XMLStreamWriter streamWriter) throws XMLStreamException {
        streamWriter.writeStartElement("Discover");
        streamWriter.writeDefaultNamespace("urn:schemas-microsoft-com:xml-analysis");
        streamWriter.writeAttribute("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
        
        // Children are written in this fixed order inside Discover; the first two throw
        // IllegalStateException if their value was never set, leaving the document unfinished.
        writeRequestType(streamWriter);
        writeRestrictions(streamWriter);
        writeProperties(streamWriter);
        
        streamWriter.writeEndElement(); // Discover
    }
    
    private void writeRequestType(XMLStreamWriter streamWriter) throws XMLStreamException {
        if (null == requestType) {
            throw new IllegalStateException("RequestType was null.");
        }
        
        streamWriter.writeStartElement("urn:schemas-microsoft-com:xml-analysis", "RequestType");
        streamWriter.writeCharacters(requestType);
        streamWriter.writeEndElement(); // RequestType
    }
    
    private void writeRestrictions(XMLStreamWriter streamWriter) throws XMLStreamException {
        if (null == restrictions) {
            throw new IllegalStateException("Restrictions was null.");
        }
        
        streamWriter.writeStartElement("urn:schemas-microsoft-com:xml-analysis", "Restrictions");
        
        streamWriter.writeStartElement("urn:schemas-microsoft-com:xml-analysis", "RestrictionList");
        // Each pair becomes one child element named by its key, with its value as text; for
        // example, key CATALOG_NAME with value Sales gives a CATALOG_NAME element containing
        // Sales. An empty list leaves RestrictionList empty, and duplicate keys are written as
        // repeated elements.
        for (KeyValuePair<String, String> restriction : restrictions) {
            // The key is written without a namespace URI, so it takes the default namespace
            // declared on Discover.
            streamWriter.writeStartElement(restriction.getKey());
            streamWriter.writeCharacters(restriction.getValue());
            streamWriter.writeEndElement(); // restriction.getKey()
        }
        streamWriter.writeEndElement(); // RestrictionList
        
        streamWriter.writeEndElement(); // Restrictions
    }
    
    protected InputStream prepareResponseStream(InputStream inputStream) throws IOException {
        inputStream = super.prepareResponseStream(inputStream);
        return XMLALog.dumpDiscoverResponse(inputStream);
    }

    // ------------------------------------------------------------------------
    // EXTRACTORS
    // ------------------------------------------------------------------------
    
    protected void extractXmlaResult(SoapDocumentHandler theDocumentHandler) throws Throwable {
        // The rowset is reset on every call and only set when the handler
        // has consumed a response.
        
        rowset = null;
            
        if (discoverHandler.hasConsumedResponse()) {
            rowset = discoverHandler.getRowset();
        }
    }

    // ------------------------------------------------------------------------
    // DATA MEMBERS
    // ------------------------------------------------------------------------
    
    private final DiscoverResponseHandler discoverHandler;
    /**
     * Rowset name sent as RequestType; required before the body is written.
     */
    private String requestType;
    /**
     * Pairs sent inside RestrictionList; required, but may be empty.
     */
    private KeyValueList restrictions;
    /**
     * Result of the last extraction; null before or without a consumed response.
     */
    private XMLARowset rowset;
}
