package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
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
 * This class overrides the methods that are used to convert an XQE update
 * {@link com.norbevia.pogo.pdk.Request} into a bus service request.
 * 
 * 
 */
public class UpdateRequestAdapter extends RequestAdapter {
	/**
	 * The name of the child element in the bus service environment that
	 * specifies the request.
	 */
	private static final String UPDATE_ELEMENT_NAME = "update";

	/**
	 * Public constructor for the UpdateRequestAdapter object
	 * 
	 */
	public UpdateRequestAdapter() {
		return;
	}

	/**
	 * Convert an XQE update query request to a bus service request and execute
	 * it.
	 * 
	 * @param reqEnv
	 *            An object containing the information necessary to create the
	 *            response adapter.
	 * 
	 * @return An object containing the information necessary to create the
	 *         response envelope.
	 */
	public ResponseAdapter executeRequest(RequestEnvironment reqEnv) {
        long startTime = System.currentTimeMillis();

		// Extract the XML element for the incoming request from the envelope.
		BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
		// A body without an update element yields null here, and detach() then throws a
		// NullPointerException.
		Element incomingReq = requestEnvelope.getBody().element(
				UPDATE_ELEMENT_NAME);
		incomingReq.detach();
		Document reqDocument = DocumentHelper.createDocument(incomingReq);
		// The metric records the root element name, which here is always "update".
		MetricsService.collectMetricInfo(reqEnv, "requestType",
				reqDocument.getRootElement().getName());

		// Pass to the engine.
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		ExecutionEnvironmentContext ex = ExecutionEnvironmentContext
				.enter(execEnv);
		MultiRequestContext multiContext = QueryEngine.getInstance().
		configureMultiRequestContext(reqEnv, reqDocument);
		multiContext.incrementRefCount();

		// Remains false if the engine call throws; the failure helper is expected to rethrow, so
		// the "failed" metric branch below is only reached if that helper returns normally.
		boolean success = false;
		try {
			// Initiate execution of the request
			getEngine().updateQueryRequest(reqDocument, reqEnv);

			success = true;
			logV5Request(incomingReq, "queriesPlanned", reqEnv.getReportName());
		} catch (Throwable e) {
			failQueryReThrowAsXQERTE(reqEnv, incomingReq, e,
					"isV5QueryPlanned");
		}

		finally {
			// Undoes the increment and the context entry on every path, including the rethrow from
			// the catch block.
			multiContext.decrementRefCount();
			ex.exit();
		}

		// create response document
		Document resDocument = DocumentHelper.createDocument();
		Element res = resDocument.addElement("response");
		BIBusEnvelope busEnvelope = new BIBusEnvelope();
		busEnvelope.getBody().add(res);
		// The operation name is passed as the status, so the response always reports "update". The
		// connection ID is always the literal "***", never a real ID.
		createUpdateResponse(UPDATE_ELEMENT_NAME, reqEnv, res);

		// Elapsed time covers parsing, engine execution and building the response, measured from
		// the start of the method.
		long execTime = System.currentTimeMillis() - startTime;

		if (success)
			MetricsService.collectMetricInfo(reqEnv, "isV5QueryPlanned",
					"true", execTime);
		else
			MetricsService.collectMetricInfo(reqEnv, "isV5QueryPlanned",
					"failed", execTime);
		List<InputStream> updateAttachmentList = Collections.emptyList();
		return new SimpleResponseAdapter(busEnvelope, updateAttachmentList);
	}

	/**
	 * Get the XQE operation name for the request.
	 * 
	 * @return The XQE operation name.
	 */
	public String getOperationName() {
		return UPDATE_ELEMENT_NAME;
	}

	public void setEngine(QueryEngine queryEngine) {
		super.setEngine(queryEngine);

	}

	private void createUpdateResponse(String returnStatus,
			RequestEnvironment env, Element res) {
		if (returnStatus != null) {
			Element connectionID = res.addElement("connectionID");
			connectionID.addAttribute("value", "***");
			Element updateSubjectResult = res.addElement("updateSubjectResult");
			Element statusMessage = updateSubjectResult
					.addElement("statusMessage");
			statusMessage.addAttribute("name", returnStatus);
		}
	}
}
