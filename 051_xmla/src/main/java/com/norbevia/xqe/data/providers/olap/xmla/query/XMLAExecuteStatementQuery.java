/*
 * Runs an MDX statement through an XMLA Execute request and exposes the parsed dataset. The
 * statement goes into a Statement element inside Command. Before parsing, fresh OLAP info, axes
 * and cell data handlers are plugged into the inherited execute handler, and the OLAP info handler
 * receives the expected edge count. Logging picks the begin session, end session or plain execute
 * dumps from the session state. extractXmlaResult copies the handler's dataset once a response has
 * been consumed.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.data.providers.olap.xmla.XMLALog;
import com.norbevia.xqe.data.providers.olap.xmla.XMLASession;
import com.norbevia.xqe.data.providers.olap.xmla.parser.soap.SoapDocumentHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.AxesHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.CellDataHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.IPropertyFilter;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.OlapInfoHandler;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public final class XMLAExecuteStatementQuery extends XMLAExecuteQuery {
    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------
    
    public XMLAExecuteStatementQuery() {
        // mdxStatement must be set before the body is written; expectedEdgeCount defaults to 0 and
        // is read only at handler setup, so a later change affects only the next setup.
        mdxStatement = null;
        expectedEdgeCount = 0;
        dataset = null;
    }
    
    // ------------------------------------------------------------------------
    // PUBLIC PROPERTIES
    // ------------------------------------------------------------------------
    
    public IPropertyFilter getHierarchyPropertyFilter() {
        // Both property filters live on the inherited execute handler, not on this query.
        return executeHandler.getHierarchyPropertyFilter();
    }
    
    public void setHierarchyPropertyFilter(IPropertyFilter propertyFilter) {
        executeHandler.setHierarchyPropertyFilter(propertyFilter);
    }
    
    public IPropertyFilter getCellPropertyFilter() {
        return executeHandler.getCellPropertyFilter();
    }
    
    public void setCellPropertyFilter(IPropertyFilter propertyFilter) {
        executeHandler.setCellPropertyFilter(propertyFilter);
    }
    
    public String getMDXStatement() {
        return mdxStatement;
    }
    
    public void setMDXStatement(String theMDXStatement) {
        mdxStatement = theMDXStatement;
    }
    
    public int getExpectedEdgeCount() {
        return expectedEdgeCount;
    }
    
    public void setExpectedEdgeCount(int nExpectedEdges) {
        expectedEdgeCount = nExpectedEdges;
    }
    
    public XMLADataset getDataset() {
        return dataset;
    }
    
    // ------------------------------------------------------------------------
    // OVERRIDDEN API
    // ------------------------------------------------------------------------
    
    protected void setupSoapHandlers(SoapDocumentHandler theDocumentHandler) {
        super.setupSoapHandlers(theDocumentHandler);
        

        // New sub-handlers are built on each setup, so no state from an earlier parse is carried
        // over; for example, setting the edge count to 2 beforehand passes 2 to the new
        // OlapInfoHandler.
        executeHandler.setOlapInfoHandler(new OlapInfoHandler(expectedEdgeCount));
        executeHandler.setAxesHandler(new AxesHandler());
        executeHandler.setCellDataHandler(new CellDataHandler());
    }
    
    protected RequestEntity createRequestEntity() throws Throwable {
        StringRequestEntity requestBody = (StringRequestEntity)super.createRequestEntity();
        
        // The dump follows the session state: BEGIN goes to the begin session dump, END to the end
        // session dump, and any other state or no session to the execute dump.
        if (null != getSession()) {
            if (XMLASession.SessionState.BEGIN == getSession().getState()) {
                XMLALog.dumpBeginSessionRequest(requestBody.getContent());
            } else if (XMLASession.SessionState.END == getSession().getState()) {
                XMLALog.dumpEndSessionRequest(requestBody.getContent());
            } else {
                XMLALog.dumpExecuteRequest(requestBody.getContent());
            }
        } else {
            XMLALog.dumpExecuteRequest(requestBody.getContent());
        }
        
        return requestBody;
    }
    
    protected void writeCommandBody(XMLStreamWriter streamWriter) throws XMLStreamException {
        // A null statement fails with IllegalStateException; an empty string is still written as
        // an empty Statement.
        if (null == mdxStatement) {
            throw new IllegalStateException("MDXStatement was null.");
        }
        
        streamWriter.writeStartElement("urn:schemas-microsoft-com:xml-analysis", "Statement");
        streamWriter.writeCharacters(mdxStatement);
        streamWriter.writeEndElement(); // Statement
    }
    
    protected InputStream prepareResponseStream(InputStream inputStream) throws IOException {
        inputStream = super.prepareResponseStream(inputStream);
        
        // Uses the same session state choice as the request, so a request and its response land in
        // matching dumps.
        if (null != getSession()) {
            if (XMLASession.SessionState.BEGIN == getSession().getState()) {
                return XMLALog.dumpBeginSessionResponse(inputStream);
            }
            
            if (XMLASession.SessionState.END == getSession().getState()) {
                return XMLALog.dumpEndSessionResponse(inputStream);
            }
            
            return XMLALog.dumpExecuteResponse(inputStream);
        }
        
        return XMLALog.dumpExecuteResponse(inputStream);
    }
    
    protected void extractXmlaResult(SoapDocumentHandler theDocumentHandler) throws Throwable {
        // Cleared first so that a call without a consumed response leaves null rather than the
        // previous dataset.
        dataset = null;
        
        if (executeHandler.hasConsumedResponse()) {
            dataset = executeHandler.getDataset();
        }
    }
    
    // ------------------------------------------------------------------------
    // DATA MEMBERS
    // ------------------------------------------------------------------------
    
    private String mdxStatement;
    /**
     * Edge count passed to the OlapInfoHandler when the handlers are set up; 0 unless set.
     */
    private int expectedEdgeCount;
    /**
     * Dataset from the last extraction; null until a response has been consumed.
     */
    private XMLADataset dataset;
}
