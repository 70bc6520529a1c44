/*
 * Validates a query request and returns the result as an XML attachment. The validate element is
 * moved into its own document. A request carrying an updateSet is checked by a separate path that
 * returns a response with no attachment. Any other request is planned by the engine, checked for
 * missing members and RSAPI support, and serialized by XQENodeSerializer. Both paths run inside an
 * entered execution environment with a reference held on the multi-request context; both are
 * released in a finally block that also covers each early return.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.PlanValidationUtil;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.transformation.v5.binding.BindRuntimeException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class handles validate requests.
 */
public class ValidateRequestAdapter extends RequestAdapter {
    private static final String VALIDATE_ELEMENT_NAME = "validate";

    public ResponseAdapter executeRequest(RequestEnvironment reqEnv) throws XQEException, IOException {
        // Default entry point, so the attachment starts with a Content-Type header.
        return executeRequest(reqEnv, true);
    }

    public ResponseAdapter executeRequest(RequestEnvironment reqEnv, boolean bAddContentType) throws IOException {
        BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
        Element v5RootElement = requestEnvelope.getBody().element(VALIDATE_ELEMENT_NAME);
        // Detaching makes the element the root of requestDocument; the same element is later
        // passed to the logging and failure calls.
        v5RootElement.detach();
        Document requestDocument = DocumentHelper.createDocument(v5RootElement);

        MetricsService.collectMetricInfo(reqEnv, "requestType", VALIDATE_ELEMENT_NAME);
        
        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();

        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        
        MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, requestDocument);
        
        multiRequestContext.incrementRefCount();
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        List<InputStream> attachmentList = null;

        try {
			// Returning from inside the try still runs the finally block, so the reference count
			// and the execution context are released on this path too.
			if (null != requestDocument.getRootElement().element("updateSet")) {
				return validateUpdateQuery(requestDocument, reqEnv);
			}
	
			// Collect the names of the requested datasets.
			List<Element> requestedDatasets = v5RootElement.elements("retrieveDataset");
	
			List<String> datasetNames = new ArrayList<String>();
			
			// Each retrieveDataset child adds its value attribute, in document order; a child
			// without that attribute adds null to the list.
			for (Element datasetName : requestedDatasets) {  	
			    datasetNames.add(datasetName.attributeValue("value"));
			}
	
			InputStream resultStream = null;
	
			String charName = "UTF-8";
	
			Document responseDocument = DocumentHelper.createDocument();
			Element responseElement = responseDocument.addElement("response");
	
			// syntax and bind errors are passed to failQuery; any other
			// failure is rethrown
			IXQEQueryNode planTree = null;
			// Syntax and bind failures go to failQuery, and any other failure goes to
			// failQueryReThrowAsXQERTE. If failQuery returns, planTree is still null, so the
			// metrics block is skipped and null is handed to the serializer.
			try {
				planTree = getEngine().validateRequest(requestDocument, responseDocument, reqEnv);
                logV5Request(v5RootElement, "queriesPlanned", reqEnv.getReportName());        
			} catch(SyntaxErrorsDuringValidateException sre) {
				failQuery(reqEnv, v5RootElement, "isV5QueryPlanned", sre);
			} catch(BindErrorsDuringValidateException bre) {
				failQuery(reqEnv, v5RootElement, "isV5QueryPlanned", bre);
			} catch(BindRuntimeException bre) {
				failQuery(reqEnv, v5RootElement, "isV5QueryPlanned", bre);
			} catch(Throwable t) {
				failQueryReThrowAsXQERTE(reqEnv, v5RootElement, t, "isV5QueryPlanned");
			}
	
			// metrics are only collected when there are no missing members
			// and a plan tree exists
			Element missingMembersElement = responseElement.element("missingMembers");
			// responseDocument was handed to validateRequest, so a missingMembers element found
			// under its response root marks missing members; that element is later given to the
			// serializer.
			boolean hasMissingmembers = (null != missingMembersElement) ? true : false;
	
			if (!hasMissingmembers && planTree != null) {
		        // A plan with no children returns the still-empty responseEnvelope with no
		        // attachment, skipping serialization.
		        if ( planTree.getNumberChildren() == 0) {
		            // no datasets in the plan, return an empty response
					MetricsService.collectMetricInfo(reqEnv, "isV5QueryPlanned", "true");
		            return new SimpleResponseAdapter(responseEnvelope , Collections.EMPTY_LIST);
		        } else {
		            // Only the first child of the plan is inspected.
		            RSAPIDataset dataSet = (RSAPIDataset) planTree.getChild(0);
		            // A null first child, or any support check result other than -1, yields a
		            // fault adapter built without detailed errors and records the planned flag as
		            // false.
		            if (dataSet == null) {
						MetricsService.collectMetricInfo(reqEnv, "isV5QueryPlanned", "false");
		                return new SOAPFaultResponseAdapter(new Fault(""), false);
					}

		            else if (PlanValidationUtil.isRSAPISupportedQuery(dataSet) != -1) {
						// query is not supported by RSAPI
						MetricsService.collectMetricInfo(reqEnv, "isV5QueryPlanned", "false");
		                return new SOAPFaultResponseAdapter(new Fault(""), false);
					}
		        }
	
				// Reached only when the first dataset passed both checks.
				MetricsService.collectMetricInfo(reqEnv, "isV5QueryPlanned", "true");
			}
	
			//====================================================================
			// serialize the response into an attachment
			//====================================================================
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Writer aWriter = new OutputStreamWriter(baos, charName);
			// With the header, the attachment holds a header block ended by a blank line, ahead of
			// the UTF-8 XML body.
			if (bAddContentType) {
			    aWriter.write("Content-Type: text/xml; charset=utf-8\r\n\r\n");
			}
			
			XQENodeSerializer.generateValidateResponse(aWriter, planTree,datasetNames, reqEnv, missingMembersElement,VALIDATE_ELEMENT_NAME);
			
			// Closing the writer flushes its buffered characters into baos before the bytes are
			// taken.
			aWriter.close();
			
			byte[] attachmentBytes = baos.toByteArray();
			
			resultStream = new ByteArrayInputStream(attachmentBytes);
	
			
	        if (resultStream == null) {
	            attachmentList = Collections.<InputStream>emptyList();
	        }
	        else {
	            attachmentList = new ArrayList<InputStream>(1);
	            attachmentList.add(resultStream);                
	        }
		}
		finally {
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
		}
        
        // The envelope body stays empty; the validation result travels only in the attachment.
        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
		
    }

	/**
	 * Validates an updateSet request without a response document and builds a response holding
	 * only an empty connectionID element, with no attachments; failures go to
	 * failQueryReThrowAsXQERTE.
	 */
	private ResponseAdapter validateUpdateQuery(Document requestDocument, RequestEnvironment environment) {
		try {
			getEngine().validateRequest(requestDocument, null, environment);
            logV5Request(requestDocument.getRootElement(), "queriesPlanned", environment.getReportName());        
        }
        catch(Throwable t)
        {
            failQueryReThrowAsXQERTE(environment, requestDocument.getRootElement(), t, "isV5QueryPlanned");
        }

		Parameters parameters = environment.getRequestParameters();
		
		Set<String> paramNames = parameters.keySet();
		for(Iterator<String> iterator = paramNames.iterator(); iterator.hasNext(); )
		{
			String name = iterator.next();
			parameters.getParameter(name).getParameterValues();
		}
		
		BIBusEnvelope responseEnvelope = new BIBusEnvelope();

		Element responseElement = responseEnvelope.getBody().addElement("response");
		responseElement.addElement("connectionID");

        // no attachments
        List<InputStream> list = Collections.emptyList();
        return new SimpleResponseAdapter(responseEnvelope, list);
	}

	
    // specification of the request root element name
    public String getOperationName()
    {
        return VALIDATE_ELEMENT_NAME;
    }
    
    public void setEngine(QueryEngine newEngine)
    {
        super.setEngine(newEngine);
    }

}
