/*
 * Tests a data source connection. The testDataSourceConnection element is lifted out of the
 * request body into its own dom4j document, and the request is given a session context ID if it
 * has none. The query engine then runs the test inside an entered execution environment while
 * holding a reference on the multi-request context. No response content is produced.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.rmi.server.UID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TestDataSourceConnectionRequestAdapter extends RequestAdapter
{
    private final static String TEST_DATA_SOURCE_CONNECTION_ELEMENT_NAME = "testDataSourceConnection";

    // Executes a request via the v5 path.
    public ResponseAdapter executeRequest(RequestEnvironment reqEnv)throws XQEException
    {
        BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();    
        Element v5RootElement = requestEnvelope.getBody().element(TEST_DATA_SOURCE_CONNECTION_ELEMENT_NAME);
        // Detach so the element can become the root of a new document.
        v5RootElement.detach();
        Document requestDocument = DocumentHelper.createDocument(v5RootElement);    

        // A request without a session context ID gets a fresh java.rmi.server.UID string, so the
        // engine always sees a non-null ID; an existing ID is kept.
        if (null == reqEnv.getSessionContextID())
            reqEnv.setSessionContextID(new UID().toString());
        
        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);

        MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, requestDocument);
        // This reference is released in the finally block, along with leaving the execution
        // environment, whether or not the connection test throws.
        multiRequestContext.incrementRefCount();
        try
        {
            QueryEngine.getInstance().testDataSourceConnection(requestDocument, reqEnv);
        }
        finally
        {
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }
        
        return NULL_RESPONSE_ADAPTER;
    }
    
    // specification of the request root element name
    public String getOperationName()
    {
        return TEST_DATA_SOURCE_CONNECTION_ELEMENT_NAME;
    }
    
    public boolean requiresMultiRequestContext()
    {
        return false;
    }

    protected boolean requiresCancelableRegistration()
    {
        return false;
    }
}
