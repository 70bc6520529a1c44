/*
 * Runs an update request. The update element is lifted out of the request body into its own
 * document, and the engine performs the update inside an entered execution environment while a
 * reference on the multi-request context is held. A fixed response describing the connection and
 * update status is then returned with no attachments. Metrics record the request type first, and
 * the planned flag only after the response is built.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class handles update requests
 */
public class UpdateRequestAdapter extends RequestAdapter
{
    private static final String UPDATE_ELEMENT_NAME = "update";
    
    public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
    {
        BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();    
        Element v5RootElement = requestEnvelope.getBody().element(UPDATE_ELEMENT_NAME);
        // Detach so the element can become the root of a new document.
        v5RootElement.detach();
        Document requestDocument = DocumentHelper.createDocument(v5RootElement);    

        // Recorded before any engine work, so the request type is captured even when the update
        // fails.
        MetricsService.collectMetricInfo(reqEnv, "requestType", UPDATE_ELEMENT_NAME);
        
        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();

        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        
        // The context is configured through the QueryEngine singleton, while the update itself
        // goes through getEngine(), the engine given to setEngine.
        MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, requestDocument);
        
        multiRequestContext.incrementRefCount();

        try
        {
            getEngine().updateQueryRequest(requestDocument, reqEnv);
            logV5Request(v5RootElement, "queriesPlanned", reqEnv.getReportName());        
        }
        catch(Throwable t)
        {
            // Any Throwable from the update or the logging call goes here with the metric key
            // isV5QueryPlanned; the finally block still releases the reference and leaves the
            // execution environment.
            failQueryReThrowAsXQERTE(reqEnv, v5RootElement, t, "isV5QueryPlanned");
        }
        finally
        {
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }

        // Build a success response
        Document responseDocument = DocumentHelper.createDocument();
        // The response is built only after the try statement; its root element is named response
        // and is added to the body of a new envelope.
        Element responseElement = responseDocument.addElement("response");
        // Create the SOAPEnvelope for this element
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        
        responseEnvelope.getBody().add(responseElement);
        
        // Fill in the connection and update status information
        createUpdateResponse(UPDATE_ELEMENT_NAME, reqEnv, responseElement);

        
        // Set after the response is built; the failure path passes this same metric key to
        // failQueryReThrowAsXQERTE.
        MetricsService.collectMetricInfo(reqEnv, "isV5QueryPlanned", "true");

        // no attachments
        List<InputStream> attachmentList = Collections.emptyList();
        
        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
    }

    // specification of the request root element name
    public String getOperationName()
    {
        return UPDATE_ELEMENT_NAME;
    }

    
    public void setEngine(QueryEngine newEngine)
    {
        super.setEngine(newEngine);
    }

    /**
     * Adds a connectionID child and an updateSubjectResult/statusMessage child to responseElem; a
     * null returnStatus leaves it empty. Called from executeRequest, returnStatus is "update", so
     * the statusMessage name attribute is "update".
     */
    private void createUpdateResponse(String returnStatus, RequestEnvironment environment, Element responseElem){
        if (returnStatus != null){
         
            //===========================
            // Add the connectionId node
            //===========================
            Element connectionID = responseElem.addElement("connectionID");
            connectionID.addAttribute("value", "***");
            
            //=================================
            // Add the updateSubjectResult node
            //=================================
            Element updateSubjectResult = responseElem.addElement("updateSubjectResult");
            
            // Add the status 
            Element statusMessage = updateSubjectResult.addElement("statusMessage");
            statusMessage.addAttribute("name", returnStatus);
        }
    }

    
}
