package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.BindErrorsDuringValidateException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.bibushandler.SyntaxErrorsDuringValidateException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.Nag;
import com.norbevia.xqe.query.engine.NagDMRSubquery;
import com.norbevia.xqe.query.engine.NagSubquery;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.PlanValidationUtil;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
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
import com.norbevia.xqe.bibushandler.ExecuteRequestAdapter;
import com.norbevia.xqe.bibushandler.XQENodeSerializer;

public class ValidateRequestAdapter extends RequestAdapter{

    /**
     * Convert an XQE validate query request to a bus service request and execute it.
     * 
     * @param reqEnv
     *            An object containing the information necessary 
     *            to create the response adapter.
     * 
     * @return An object containing the information necessary to create the 
     *         response envelope.
     * 
     * @throws XQEException
     *             If an XQE exception occurs.
     * @throws IOException 
     */
	public ResponseAdapter executeRequest(RequestEnvironment reqEnv) throws XQEException, IOException {
		return executeRequest(reqEnv, true);
	}


	/**
	 * Convert an XQE validate query request to a bus service request and execute
	 * it.
	 * 
	 * @param reqEnv An object containing the information necessary to create the response adapter.
	 * @param sendContentType If true, a Content-Type header is written at the start of the response attachments.
	 * 
	 * @return An object containing the information necessary to create the response envelope.
	 * 
	 * @throws IOException 
	 */
	public ResponseAdapter executeRequest(RequestEnvironment reqEnv, boolean sendContentType) throws  IOException {
        long startTime = System.currentTimeMillis();

		// Extract the XML element for the incoming request from the envelope.
		BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
		// The body must contain a validate element; otherwise detach() throws a
		// NullPointerException.
		Element incomingReq = requestEnvelope.getBody().element("validate");
		incomingReq.detach();
		Document reqDocument = DocumentHelper.createDocument(incomingReq);
		MetricsService.collectMetricInfo(reqEnv, 
				"requestType", reqDocument.getRootElement().getName());

		// Pass to the engine.
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		ExecutionEnvironmentContext ex = ExecutionEnvironmentContext.enter(execEnv);
		MultiRequestContext multiContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, reqDocument);
		multiContext.incrementRefCount();
		// Master-detail parameters are cleared before validating so that values left over in the
		// shared context do not affect this request.
		multiContext.getRequestParameters().getParameters().clearMasterDetailParameters();

		// Create the response envelope.
		BIBusEnvelope busEnvelope = new BIBusEnvelope();
		List<InputStream> incomingStreams = null;
		List<Object> rsvpStreams = null;
		Set<String> names = null;

		try {

			// if posting an update query
			if(null != reqDocument.getRootElement().element("updateSet")){
				// Update queries return here, but the finally block still releases the context.
				// This early exit skips the validate metrics and the attachments.
				return validateUpdateQuery(reqDocument,reqEnv);

			}else{
				List<Element> retrieveNames = incomingReq.elements("retrieveDataset");
				List<String> dataSetNames = new ArrayList<String>();
				for (Element elm : retrieveNames) {
					dataSetNames.add(elm.attributeValue("value") );
				}

				InputStream incoming = null;
				
				String encoding = "UTF-8";
				Document resDocument = DocumentHelper.createDocument();
				Element res = resDocument.addElement("response");
				IXQEQueryNode queryTree = null;

				// Validate the request
				try {
				
					queryTree = getEngine().validateRequest(reqDocument, resDocument, reqEnv);
					logV5Request(incomingReq, "queriesPlanned", reqEnv.getReportName());
				}
				catch (SyntaxErrorsDuringValidateException e) {
					// Syntax and bind errors are recorded as failures without rethrowing, so
					// queryTree stays null and a response is still serialized.
					failQuery(reqEnv, incomingReq, "isV5QueryPlanned", e);
				}
				catch (BindErrorsDuringValidateException e) {
					failQuery(reqEnv, incomingReq, "isV5QueryPlanned", e);
				}
				catch (Throwable e) {
					failQueryReThrowAsXQERTE(reqEnv, incomingReq, e, "isV5QueryPlanned");
				}

				// Time spent planning the request.
				long execTime = System.currentTimeMillis() - startTime;
				// A missingMembers element written by the engine into the response marks a
				// planning failure; the tree and RSAPI support checks below are then skipped.
				Element resElm1 = res.element("missingMembers");
				
				boolean missingMemPlanningFailure = (null != resElm1);
				if( !missingMemPlanningFailure ) {
					// if root has no children, don't bother to serialize anything
					if( queryTree != null) {
						// A tree with no children returns an envelope with no attachments, and the
						// query is counted as planned.
						if( queryTree.getNumberChildren() == 0) {
							MetricsService.collectMetricInfo(reqEnv, 
									"isV5QueryPlanned", "true", execTime);
							return new SimpleResponseAdapter(busEnvelope, Collections.EMPTY_LIST);
						}

						// Only the first child is checked for RSAPI support. A cast failure here
						// is not caught, because this code is outside the inner try.
						RSAPIDataset dummyNodeTree = (RSAPIDataset)queryTree.getChild(0);
						if(dummyNodeTree == null) {
							MetricsService.collectMetricInfo(reqEnv, 
									"isV5QueryPlanned", "false", execTime);
							
							return new SOAPFaultResponseAdapter(new Fault(""), false);
						}
						int result = PlanValidationUtil.isRSAPISupportedQuery(dummyNodeTree);
						// Any result other than -1 is treated as unsupported and answered with an
						// empty SOAP fault.
						if (result != -1) {
							MetricsService.collectMetricInfo(reqEnv, 
									"isV5QueryPlanned", "false", execTime);
							
							return new SOAPFaultResponseAdapter(new Fault(""), false);
						}
						else {
							MetricsService.collectMetricInfo(reqEnv, 
									"isV5QueryPlanned", "true", execTime);
						}
					}				
				}


				// For DMR datasets, execute the query so that the DMR subqueries are collected.

				if (queryTree != null) {
					for (IXQEQueryNode dmrNodes : queryTree.getChildrenOfType(RSAPINodeTypeEnum.DATASET)) {
						RSAPIDataset dummyNodeTree = (RSAPIDataset)dmrNodes;
						// DMR datasets are executed only when the maximum severity level is 3.
						// Local caching is turned off first so that the run actually produces
						// subqueries.
						if (dummyNodeTree.forDMRReport() && reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT) {
							execEnv.getGovernors().setLocalCache("false");
							IXQEQueryNode[]esvmdxs = dummyNodeTree.getDescendantsOfType(XNodeTypeEnum.XMDXLOCAL, false); 
							try {
								for (IXQEQueryNode node : esvmdxs) {
									((XMdxLocal)node).setExecuteForValidate(true);
								}

								// The validate-execution flag set above is cleared in the finally
								// block, so the nodes never stay in validate mode after an
								// exception.
								QueryEngine.getInstance().executeRSAPIDataset(dummyNodeTree, execEnv);
							}
							finally {
								for (IXQEQueryNode node : esvmdxs) {
									((XMdxLocal)node).setExecuteForValidate(false);
								}
							}



							List<Nag> nags = execEnv.getNagCollector().getNagOfSubqueryType(NagSubquery.NagSubqueryType.DMR); 
							for (int i = 0; i < nags.size(); i++) {
								NagDMRSubquery nag = (NagDMRSubquery)nags.get(i);
								// Only nags that have no name yet take this dataset's query name,
								// so a nag collected for an earlier dataset keeps its first name.
								if (nag.getReportQueryName() == null) {
									nag.setReportQueryName(dummyNodeTree.getRefQueryName());
								}
							}


						}
					}
				}


				Element resElm = incomingReq.element("queryFeedback");  
					// Create an in-memory attachment containing the result xml.
					names = reqEnv.getBoundParameters();
					if (!reqEnv.getRSVP4J()) { // standard route
						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						Writer writer = new OutputStreamWriter(byteStream, encoding );
						if (sendContentType) {
							// The header uses CRLF line endings and a blank line, so the
							// attachment reads as a MIME part.
							writer.write("Content-Type: text/xml; charset=utf-8\r\n\r\n");
						}
						XQENodeSerializer.generateValidateResponse(writer, queryTree, dataSetNames, reqEnv, resElm1, resElm, "validate");
						// The writer must be closed, which flushes it, before the bytes are taken;
						// otherwise buffered output would be lost.
						writer.close();
						byte[] bytes = byteStream.toByteArray();
						incoming = new ByteArrayInputStream(bytes);
						if (incoming == null) {
							incomingStreams = Collections.emptyList();
						}
						else {
							incomingStreams = new ArrayList<InputStream>(1);
							incomingStreams.add(incoming);


							// add parameter attachment
							XQEConfigurationManager manager = XQEConfigurationManager.getInstance();
							XQEConfiguration config = manager.getConfiguration(ServiceEnumeration.XQE);
							// When the property is missing, it defaults to true, so the bound
							// parameter attachment is included.
							boolean refParam = config.getBooleanProperty("general.allowRefParametersInResponse[@enabled]", true);
							// attach the bound parameters when enabled by configuration
							if( refParam ) {
								bytes = ExecuteRequestAdapter.generateParameterBytes(sendContentType, names, multiContext, reqEnv);
								incomingStreams.add(new ByteArrayInputStream(bytes));
							}
						}
					}
					else {  // rsvpj route
						rsvpStreams = RSVP4JHelper.generateValidateResponse(encoding, queryTree, dataSetNames, reqEnv, resElm1, resElm, "validate");
					}
			}
		 		} finally {
		 			multiContext.decrementRefCount();
		 			ex.exit();
		 		}
			 // The route is checked again after the finally block. Exactly one of rsvpStreams or
			 // incomingStreams was filled, so it must match the same getRSVP4J() branch taken
			 // above.
			 if (reqEnv.getRSVP4J()) { // put the RSVP streams into the response adapter. It creates the proper response
				 return new RSVP4JResponseAdapter(busEnvelope, rsvpStreams, names);
			 }
			 else { // serialize the standard way
				 return new SimpleResponseAdapter(busEnvelope, incomingStreams);
			 }
	}

	
	private ResponseAdapter validateUpdateQuery(Document aReqDocument, RequestEnvironment reqEnv){
		try {
			 getEngine().validateRequest(aReqDocument,null, reqEnv);
			logV5Request(aReqDocument.getRootElement(), "queriesPlanned", reqEnv.getReportName());
		}
		catch (Throwable e) {
			failQueryReThrowAsXQERTE(reqEnv, aReqDocument.getRootElement(), e, "isV5QueryPlanned");
		}
		
		Parameters params = reqEnv.getRequestParameters();
       Set<String> paramNames = params.keySet();
       for (Iterator<String> it=paramNames.iterator(); it.hasNext();) {
           String cur = it.next();
           // Reads each parameter's values only for their side effect; the results are discarded.
           params.getParameter(cur).getParameterValues();
           
       }
       
       BIBusEnvelope resEnvelope = new BIBusEnvelope();
       Element outResponseElement =resEnvelope.getBody().addElement("response");
	    // The connectionID element is added empty, with no value attribute.
	    outResponseElement.addElement("connectionID");
        List<InputStream> incomingStreams = Collections.emptyList();
        return new SimpleResponseAdapter(resEnvelope, incomingStreams);
	}
	
	/**
	 * Get the XQE operation name for the request.
	 * 
	 * @return The XQE operation name.
	 */
	public	String
	getOperationName()
	{
		return "validate";
	}

	public	void
	setEngine(QueryEngine newEngine)
	{
		super.	setEngine(newEngine);
		return;
	}

}
