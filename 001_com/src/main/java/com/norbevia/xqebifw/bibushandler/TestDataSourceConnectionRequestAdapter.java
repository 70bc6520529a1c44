package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.rmi.server.UID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Handles testing of a data source connection.
 */
public class TestDataSourceConnectionRequestAdapter
      extends RequestAdapter
{
   private static final String TEST_DATA_SOURCE_CONNECTION_ELEMENT_NAME =
                                                "testDataSourceConnection";

   /**
    * Test the data source connection described by the request
    *
    * @param reqEnv
    * @return a null response adapter
    * @throws XQEException
    */
   @SuppressWarnings("unchecked")
   public ResponseAdapter executeRequest( RequestEnvironment reqEnv )
                           throws XQEException
   {
      // Get body of request envelope and pull out element
      // with element name == operation name
      BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
      Element v5RootElement = requestEnvelope.getBody().element(TEST_DATA_SOURCE_CONNECTION_ELEMENT_NAME);

      // Create a new document with the body's request element
      v5RootElement.detach();
   	  Document requestDocument = DocumentHelper.createDocument(v5RootElement);

      // An anonymous request gets a fresh unique session ID so that the multi-request context
      // below has a key to use.
      if(null == reqEnv.getSessionContextID())
      {
         // must be an anonymous request, so create a unique session id.
         reqEnv.setSessionContextID(new UID().toString());
      }

      // Get the environment task context.
      final ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
      // The execution context has to be entered before configuring the multi-request context and
      // initializing the PAC, which read it from the task context.
      final ExecutionEnvironmentContext executionEnvironmentContext =
                                                  ExecutionEnvironmentContext.enter(executionEnvironment);

      final MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, requestDocument);
      // The reference count taken here is released in the finally block together with leaving the
      // context, so neither leaks when the test throws.
      multiRequestContext.incrementRefCount();

      // Initialize the V5 request unique ID (PAC)
      // The task context must be set up before this method is called.
      reqEnv.initializeRequestPAC( executionEnvironment.getConnectionElement() );

      // Connection failures propagate as exceptions; success returns the shared empty response.
      try {
         ConnectionTester.testDataSourceConnection(requestDocument,reqEnv);
      } finally {
         multiRequestContext.decrementRefCount();
         executionEnvironmentContext.exit();
      }

      // If anything goes wrong, the exception will percolate up to the caller
      return NULL_RESPONSE_ADAPTER;
   }

   /**
    * Returns the bibus operation name (elementname) of the operation (testDataSourceConnection) handled by
    * this adapter.
    *
    * @return bibus operation name
    */
   @Override
   public String getOperationName() {
      return TEST_DATA_SOURCE_CONNECTION_ELEMENT_NAME;
   }

   /**
    * Indicates whether multi-request context is required; returns false.
    */
   public boolean requiresMultiRequestContext() {
      return false;
   }

   protected boolean requiresCancelableRegistration() {
      return false;
   }

}
