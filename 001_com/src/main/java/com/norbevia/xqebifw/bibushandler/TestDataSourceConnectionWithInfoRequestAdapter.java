package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.InputStream;
import java.rmi.server.UID;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class overrides the methods that are used to convert an XQE
 * testDataSourceConnectionWithInfo {@link com.norbevia.pogo.pdk.Request} into a
 * bus service request.
 * 
 */
public class TestDataSourceConnectionWithInfoRequestAdapter extends RequestAdapter
{


	/**
	 * The name of the child element in the bus service environment that
	 * specifies the request.
	 */
	private static final String TEST_DATA_SOURCE_CONNECTION_WITH_INFO_ELEMENT_NAME = "testDataSourceConnectionWithInfo";

	/**
	 * Public constructor for the TestDataSourceConnectionWithInfoRequestAdapter object
	 * 
	 */
	public TestDataSourceConnectionWithInfoRequestAdapter()
	{
		return;
	} 

    
	/**
	 * Convert an XQE database connection test request to a bus service request
	 * and execute it.
	 * 
	 * @param reqEnv
	 *            An object containing the information necessary to create the
	 *            response adapter.
	 * 
	 * @return An object containing the information necessary to create the
	 *         response envelope.
	 * 
	 * @throws XQEException
	 *             If an XQE exception occurs.
	 */
	public ResponseAdapter executeRequest(RequestEnvironment reqEnv) throws XQEException
	{

		// Extract the XML element for the incoming request from the envelope.
		BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
		// The request must carry this element; if the body lacks it, element() returns null and
		// detach() fails with a NullPointerException.
		Element incomingReq = requestEnvelope.getBody().element(TEST_DATA_SOURCE_CONNECTION_WITH_INFO_ELEMENT_NAME);
		// Detaching first is required because dom4j will not add an element that still has a
		// parent to a new document.
		incomingReq.detach();
		Document reqDocument = DocumentHelper.createDocument(incomingReq);

		// Assign a session context ID if the request does not carry one.
		if (null == reqEnv.getSessionContextID()) 
			reqEnv.setSessionContextID(new UID().toString());

		// Pass to the engine.
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		// The entered context must be exited on every path; the finally block below does this even
		// when the connection test throws.
		ExecutionEnvironmentContext ex = ExecutionEnvironmentContext.enter(execEnv);
		MultiRequestContext multiContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv,reqDocument);
		// Each increment is paired with the decrement in the finally block, so the context's
		// reference count is restored whether or not the test succeeds.
		multiContext.incrementRefCount();

		List<XQEMessage> msgs = null;
		 reqEnv.initializeRequestPAC(execEnv.getConnectionElement());

		// The PAC is initialised above, before the try block, so it is not covered by the cleanup
		// in finally; if it throws, the context stays entered and the count stays raised.
		try{
			msgs = ConnectionTester.testDataSourceConnection(reqDocument,reqEnv);
		}
		finally{
            multiContext.decrementRefCount();
			ex.exit();               
		}

		// Create the response envelope.
		BIBusEnvelope busEnvelope = new BIBusEnvelope();

		List<InputStream> bigAttachmentList = Collections.emptyList();
		Document resDocument = DocumentHelper.createDocument();

		Element res = resDocument.addElement("response");
		busEnvelope.getBody().add(res);

		// When the tester returns null, the response holds only an empty response element, with no
		// connectionInfo. An empty list still produces an empty connectionInfo element.
		if (null != msgs) {
			Locale locale = reqEnv.getProductLocale();
			Element connectionInfo = res.addElement("connectionInfo");	
			for( int i = 0; i < msgs.size(); i++)
			{
				Element msg = connectionInfo.addElement("message");
				// Message bodies are rendered in the product locale, not the request locale.
				msg.setText(msgs.get(i).getBody(locale));
			}
		}

		return new SimpleResponseAdapter(busEnvelope, bigAttachmentList);
	}

	/**
	 * Get the XQE operation name for the request.
	 * 
	 * @return The XQE operation name.
	 */
	public String getOperationName()
	{		
		return TEST_DATA_SOURCE_CONNECTION_WITH_INFO_ELEMENT_NAME;
	}

	/**
	 * @return false
	 */
	public boolean requiresMultiRequestContext() {
		// Returns false even though executeRequest still configures and reference-counts a
		// multi-request context.
		return false;
	}

        /**
         * testDataSourceConnectionWithInfo does not need to register with the
         * cancellation table.
         * 
         * @return false
         */
        protected boolean requiresCancelableRegistration() {
                return false;
        }
}
