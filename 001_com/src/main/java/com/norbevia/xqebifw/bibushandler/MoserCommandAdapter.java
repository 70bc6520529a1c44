/*
 * Handles a moserCommand request by taking the moserCommand element out of the request envelope,
 * preparing its parameters and connections, and dispatching on the moserFunctionType named value
 * inside moserFunction. Metadata, import, macro and identifier functions answer straight from a
 * generator class. The other functions go through the engine to build a plan tree, and the plan's
 * first child picks the response generator. For validate, validateAll and joingraph, planning
 * errors become a JSON message list in the body instead of a fault. A request carrying a taskID
 * registers its CancelManager in a shared map so a later cancelTask request can reach it, and the
 * contexts entered at the start are exited in finally blocks.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.BindErrorsDuringValidateException;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.bibushandler.SyntaxErrorsDuringValidateException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.exception.ISOAPFault;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.NoMetadataReuseContext;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.engine.V5Constants;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.ma.XMARequest;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.moser.CollectDatasourceExceptions;
import com.norbevia.xqe.transformation.moser.ExpandMacros;
import com.norbevia.xqe.transformation.moser.ExtractIdentifiers;
import com.norbevia.xqe.transformation.moser.GenerateJoinGraph;
import com.norbevia.xqe.transformation.moser.GenerateModuleMetadataForOLAP;
import com.norbevia.xqe.transformation.moser.GenerateModuleMetadataForPackage;
import com.norbevia.xqe.transformation.moser.GenerateNormalizedIdentifiers;
import com.norbevia.xqe.transformation.moser.GenerateTypedInSQLQuerySubject;
import com.norbevia.xqe.transformation.moser.GenerateV5QueryFromMoserFacetQuery;
import com.norbevia.xqe.transformation.moser.GenerateV5QueryFromMoserTableQuery;
import com.norbevia.xqe.transformation.moser.GenerateV5QueryFromMoserValidate;
import com.norbevia.xqe.transformation.moser.MFW4JImporter;
import com.norbevia.xqe.transformation.moser.MoserCommandUtil;
import com.norbevia.xqe.transformation.v5.binding.BindRuntimeException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqemoser.MoserModuleManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Each request goes through executeRequest; cancelableTasks is the only state kept on the instance
 * between requests.
 */
public class MoserCommandAdapter extends RequestAdapter
{
	/**
	 * JSON key for the error code that XQEMessages.getErrorCode extracts from a message text.
	 */
	private static final String STR_ERRORCODE = "errorCode"; //$NON-NLS-1$
	
	/**
	 * validateAll responses put the text under STR_MSG, validate responses under STR_MESSAGE; both
	 * sit in the array under STR_MESSAGES with a STR_SEVERITY entry.
	 */
	public static final String STR_MESSAGES = "messages"; //$NON-NLS-1$
	public static final String STR_SEVERITY = "severity"; //$NON-NLS-1$
	public static final String STR_MESSAGE = "message"; //$NON-NLS-1$
	public static final String STR_MSG = "msg"; //$NON-NLS-1$
	/**
	 * Named value in moserFunction that ties a running request to a later cancelTask request.
	 */
	private static final String STR_TASK_ID = "taskID";
	private static final String STR_LOCATION = "location";
	
	/**
	 * Named value in moserFunction whose text is passed to MoserCommandUtil.setConnections.
	 */
	private static final String CONNSPEC = "connectionSpec";

	
	/**
	 * Maps task IDs to the CancelManager of the running request; a ConcurrentHashMap lets a cancel
	 * request read it while other requests add and remove entries, and a repeated task ID replaces
	 * the earlier entry.
	 */
	private Map<String,CancelManager> cancelableTasks = new ConcurrentHashMap<String,CancelManager>();

	@Override
	public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
	{		
        // When the caller sent no request ID, a java.rmi.server.UID string is generated and stored
        // back so later steps see the same ID.
        String reqId = reqEnv.getRequestID(); 
		if (reqId == null)
		{
			reqId = new UID().toString();
			reqEnv.setRequestID(reqId);
		}
		String sId = reqEnv.getSessionContextID();
		if (sId == null)
		{
			// The fallback session ID is derived from the request ID, so request ID "abc" gives
			// session "abcmoserCommand".
			sId = reqId + "moserCommand"; //$NON-NLS-1$
			reqEnv.setSessionContextID(sId);
		}
		
		reqEnv.setUseDesignLocaleForExpressions(true);
		
		long startTime = System.currentTimeMillis();
		 XQELogger pLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Timing", LogLevel.INFO); //$NON-NLS-1$ //$NON-NLS-2$
         if (pLogger.isOn())
             pLogger.log(OperationEnum.START, "Start of preparing Moser request."); //$NON-NLS-1$

		BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
		
		// detach() removes the element from the envelope body; dom4j refuses to make an element
		// that still has a parent the root of a new document.
		Element moserRootElement = requestEnvelope.getBody().element(
				"moserCommand"); //$NON-NLS-1$		
		moserRootElement.detach();
		if (MoserModuleManager.loggingEnabled())
			MoserModuleManager.log(LogLevel.INFO,
					"Moser command: " + moserRootElement.toString()); //$NON-NLS-1$

		Document requestDocument = DocumentHelper.createDocument(moserRootElement);
		ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
		
		// Ensures the execution environment has a connection element, creating an empty
		// "connection" element when none is set.
		Element connectionElement = executionEnvironment.getConnectionElement();
		if(connectionElement == null){
			executionEnvironment.setConnectionElement(DocumentHelper.createElement("connection"));
		}

		// Entered before any preparation; the outer finally calls exit() on it.
		ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
		MultiRequestContext multiRequestContext = getEngine().configureMultiRequestContext(reqEnv, requestDocument);
		reqEnv.initializeRequestPAC(requestDocument.getRootElement());

        // Balanced by decrementRefCount in the outer finally, on every return path including
        // cancelTask and early returns.
        multiRequestContext.incrementRefCount();
		
		BIBusEnvelope responseEnvelope = new BIBusEnvelope(); 
		// One empty attachment list serves every SimpleResponseAdapter built here.
		List<InputStream> attachmentList = Collections.emptyList(); 

		String taskID = null;
		boolean validateExpressionCommand = false;
		try
		{	
			// Paired with ROLAPContext.queryExit in the inner finally, which runs even for the
			// direct-answer function types that return early.
			ROLAPContext.queryEnter(executionEnvironment);
			try {
			Parameters parameters = reqEnv.getRequestParameters();
			
			// Adding parameters support.
			Element parametersElement = requestDocument.getRootElement().element(
					"parameters"); //$NON-NLS-1$
			// Stays false when the request has no parameters element, which lets the JSON fallback
			// below run.
			boolean bParamsProvided = false;
			if (parametersElement != null)
				bParamsProvided = parameters.prepare(parametersElement, null);

			IXQEQueryNode planTree = null;
			boolean validateException = false;
			Element functionSpec = requestDocument.getRootElement()
					.element("moserFunction"); //$NON-NLS-1$
			
			MoserCommandUtil.logMoserCommandSpec(functionSpec);				
			MoserCommandUtil.setConnections(reqEnv, MoserCommandUtil.getNamedValue(functionSpec,CONNSPEC));
				
				
				// handles a direct JSON call on moserCommand
				// that does not use "parameters" XML elements in the body.
			if(bParamsProvided == false){
					String parameterValues = getNamedValue(functionSpec,"parameters");
					if(parameterValues != null && !parameterValues.isEmpty())
					{
						parameters.prepareJSON(parameterValues, null);
					}
					
				}
				
			
			String moserFunctionType = getNamedValue(functionSpec,"moserFunctionType");
			taskID = getNamedValue(functionSpec,STR_TASK_ID);
			// Every function type except cancelTask registers its CancelManager under taskID; the
			// outer finally removes it again.
			if (taskID != null && !"cancelTask".equals(moserFunctionType)) {
				registerCancelableTask(taskID, executionEnvironment.getCancelManager()); 
			}
			
			// The cancel reaches the target task only while it is registered; an unknown ID does
			// nothing, and this request's outer finally then removes that task ID's entry from the
			// map.
			if ("cancelTask".equals(moserFunctionType)) {
				cancelTask(taskID); 
				MoserCommandUtil.INFO_LOGGER.log("Successfully cancelled task: "+taskID);
				return NULL_RESPONSE_ADAPTER;
			}

			// joingraph counts as a validate command, so planning errors are collected instead of
			// failing the request; both validateAll and joingraph get the operation name
			// "validateAll".
			boolean validateCommand = "validate".equals(moserFunctionType) ||
						"validateAll".equals(moserFunctionType) || "joingraph".equals(moserFunctionType); //$NON-NLS-1$
			if (validateCommand) {
				reqEnv.setValidateRequest(true);
				if ("validate".equals(moserFunctionType)) //$NON-NLS-1$
				{
					reqEnv.setOperationName("validate"); //$NON-NLS-1$
					validateExpressionCommand = true;
				}
				else {
					reqEnv.setOperationName("validateAll"); //$NON-NLS-1$
				}
				reqEnv.setMaxSeverityLevel(3);
			}
			
			// Holds the error text that the validate response appends after the collected
			// messages; it stays null when only the response folder's messages should be reported.
			String messageFromException = null;
			try {
			// The following function types build their answer without a plan tree and return at
			// once; the inner and outer finally blocks still run.
			if ("getPackageMetadata".equals(moserFunctionType)) {
				Element packageResponse = GenerateModuleMetadataForPackage.generateResponse(executionEnvironment, functionSpec);
				responseEnvelope.getBody().add(packageResponse);
				return new SimpleResponseAdapter(responseEnvelope, attachmentList);
			}
			else if ("getOlapMetadata".equals(moserFunctionType)) {
				Element packageResponse = GenerateModuleMetadataForOLAP.generateResponse(executionEnvironment, functionSpec);
				responseEnvelope.getBody().add(packageResponse);
				return new SimpleResponseAdapter(responseEnvelope, attachmentList);
			}			
			else if ("getCatalogsSchemas".equals(moserFunctionType)) {
				Element packageResponse = MFW4JImporter.getCatalogsAndSchemas(executionEnvironment, functionSpec);
				responseEnvelope.getBody().add(packageResponse);
				return new SimpleResponseAdapter(responseEnvelope, attachmentList);
			}
			else if ("getTables".equals(moserFunctionType)) {
				Element packageResponse = MFW4JImporter.getTables(executionEnvironment, functionSpec);
				responseEnvelope.getBody().add(packageResponse);
				return new SimpleResponseAdapter(responseEnvelope, attachmentList);
			}
			else if ("importTables".equals(moserFunctionType)) {
				Element packageResponse = MFW4JImporter.doImport(executionEnvironment, functionSpec);
				responseEnvelope.getBody().add(packageResponse);
				return new SimpleResponseAdapter(responseEnvelope, attachmentList);
			}
			else if ("getNormalizedIdentifiers".equals(moserFunctionType)) {
				Element packageResponse = GenerateNormalizedIdentifiers.generateResponse(executionEnvironment, functionSpec);
				responseEnvelope.getBody().add(packageResponse);
				return new SimpleResponseAdapter(responseEnvelope, attachmentList);
			}
			else if ("getDataSourceExceptions".equals(moserFunctionType)) {
				Element packageResponse = CollectDatasourceExceptions.generateResponse(executionEnvironment, functionSpec);
				responseEnvelope.getBody().add(packageResponse);
				return new SimpleResponseAdapter(responseEnvelope, attachmentList);
			}
			else if ("expandMacros".equals(moserFunctionType)) { //$NON-NLS-1$
				Element packageResponse = ExpandMacros.generateResponse(executionEnvironment, functionSpec);
				responseEnvelope.getBody().add(packageResponse);
				return new SimpleResponseAdapter(responseEnvelope, attachmentList);
			}
			else if ("extractIdentifiers".equals(moserFunctionType)) { //$NON-NLS-1$
				Element response = ExtractIdentifiers.generateResponse(executionEnvironment, functionSpec);
				responseEnvelope.getBody().add(response);
				return new SimpleResponseAdapter(responseEnvelope, attachmentList);
			}
						
			// Only a single-expression validate enters NoMetadataReuseContext, and the inner
			// finally exits it under the same flag.
			if (validateExpressionCommand)
			    NoMetadataReuseContext.enter();
			
			// describeDataSourceQuery rewrites the request document into a data source query
			// before the engine plans it; every other type goes to prepareMoserRequest.
			if ("describeDataSourceQuery".equals(moserFunctionType)) {
				GenerateTypedInSQLQuerySubject.convertMoserFunctionToDataSourceQuery(requestDocument, reqEnv);
				planTree = getEngine().describeDataSourceQueryRequest(requestDocument, reqEnv);
			}
			else {
				planTree = getEngine().prepareMoserRequest(requestDocument, reqEnv);
			
			}
			// Data item types are adjusted only for validate commands and only when planning
			// produced a tree.
			if(planTree != null && validateCommand)
				adjustDataItemTypes(executionEnvironment, planTree);
		
			}
			catch (LogonFailureException logonEx) {
				SOAPFaultResponseAdapter soapFault = buildSoapFaultResponse(logonEx);
				return soapFault;
			}
			catch(DataSourceException e){
				throw e;
			}
			
			catch (SyntaxErrorsDuringValidateException sre) {
				// For validate commands the error is only flagged; its messages are expected in
				// the response message folder.
				if (validateCommand) {
					validateException = true;
				}
				else
					failQueryReThrowAsXQERTE(reqEnv, moserRootElement, sre, ""); //$NON-NLS-1$
			}
			catch (BindErrorsDuringValidateException bre) {
				if (validateCommand) {
					validateException = true;
				}
				else
					failQueryReThrowAsXQERTE(reqEnv, moserRootElement, bre, ""); //$NON-NLS-1$
			}
			catch (BindRuntimeException bre) {
				if (validateCommand) {
					validateException = true;
				}
				else
					failQueryReThrowAsXQERTE(reqEnv, moserRootElement, bre, ""); //$NON-NLS-1$
			}
			catch(UnresolvedParameterException up){
				// Marked so the unresolved parameter is reported in the Moser JSON format, then
				// rethrown.
				up.setJSONResponseMoserXSD();
				
				throw up;
			}
			catch(XQERuntimeException xre){
				// For joingraph, any key other than PLN_StopJoinGraph goes to
				// failQueryReThrowAsXQERTE even though joingraph is a validate command.
				if ("joingraph".equals(moserFunctionType) && xre.getMessageKey() != XQEMessageKeys.PLN_StopJoinGraph)
					failQueryReThrowAsXQERTE(reqEnv, moserRootElement, xre, ""); //$NON-NLS-1$
				
				if (validateCommand) {
					validateException = true;
					// PLN_StopJoinGraph carries its text in the first message parameter;
					// PLN_ValidateAllStopped leaves messageFromException null so only folder
					// messages are reported; any other key uses the localized message.
					if (xre.getMessageKey() == XQEMessageKeys.PLN_StopJoinGraph) {
						messageFromException = xre.getXQEMessage().getParams()[0];
					}
					else if (xre.getMessageKey() != XQEMessageKeys.PLN_ValidateAllStopped)
						messageFromException = xre.getLocalizedMessage();
				}
				else {
					failQueryReThrowAsXQERTE(reqEnv, moserRootElement, xre, ""); //$NON-NLS-1$
					
					
}

			}
			catch (Throwable t) {
				
				// Any other failure during validation is wrapped in a
				// PLN_ValidationHaltedDueToErrors message in the run locale, with t.toString() as
				// its parameter.
				if (validateCommand) {
					validateException = true;
					messageFromException = XQEMessages.getMessage(
								XQEMessageKeys.PLN_ValidationHaltedDueToErrors, reqEnv.getRunLocale(), t.toString());	
				}
				else									
					failQueryReThrowAsXQERTE(reqEnv, moserRootElement, t, ""); //$NON-NLS-1$
			
			}

			// Planning time in milliseconds; getTableStatistics later reports it as planTime.
			long time = System.currentTimeMillis() - startTime;
			MetricsService.collectMetricInfo(reqEnv, "isV5QueryPlanned", "true", time); //$NON-NLS-1$ //$NON-NLS-2$
			if (pLogger.isOn())
				pLogger.log(OperationEnum.END, "End of preparing moser command request."); //$NON-NLS-1$

			// startTime is reset so the inner finally and executionTime measure execution only.
			startTime = System.currentTimeMillis();
			if (pLogger.isOn())
	            pLogger.log(OperationEnum.START, "Start of executing moser command request."); //$NON-NLS-1$
				// On a validation error, joingraph builds its response from messageFromException
				// alone, while validate and validateAll merge folder messages with it; a null
				// response leaves the body empty.
				if (validateException) {
					boolean bValidateAll = "validateAll".equals(moserFunctionType); //$NON-NLS-1$
					Element validateResponse = null;
					if ("joingraph".equals(moserFunctionType)) {
						validateResponse = GenerateJoinGraph.generateResponse(messageFromException);
					}
					else
						validateResponse = generateValidateResponse(reqEnv, messageFromException, bValidateAll);
					
					if (validateResponse != null) {
						if (MoserModuleManager.loggingEnabled())
							MoserModuleManager.log(LogLevel.INFO, "Response for invalid expression: " + validateResponse.toString()); //$NON-NLS-1$
						
						responseEnvelope.getBody().add(validateResponse);
					}
					return new SimpleResponseAdapter(responseEnvelope, attachmentList);
				}

				// A null plan tree without a validation error yields a response with an empty
				// body.
				if (null == planTree)
                    return new SimpleResponseAdapter(responseEnvelope, attachmentList);
                
                Element response = null;
				if ("describeDataSourceQuery".equals(moserFunctionType)) {
					response = GenerateTypedInSQLQuerySubject.generateResponse(planTree, functionSpec);				
				}
				else {
					// The first child of the plan decides the generator: an RSAPIDataset goes by
					// function type, and any other node is cast to XMARequest, so a node of a
					// third type throws ClassCastException.
					IXQEQueryNode xNode = planTree.getChild(0);
					RSAPIDataset dataset = null;
					XMARequest xMARequest = null;
					
					if (xNode instanceof RSAPIDataset)
						dataset = (RSAPIDataset)xNode;
					else xMARequest = (XMARequest)xNode;
					// An XMARequest always produces the function list, whatever the function type.
					if (null != xMARequest) {
						response = GenerateFunctionList.generateResponse(xMARequest, executionEnvironment);
					}
					else if ("getFacetValues".equals(moserFunctionType)) { //$NON-NLS-1$
						response = GenerateV5QueryFromMoserFacetQuery.generateResponse(dataset, functionSpec);
					}
					else if("getTableValues".equals(moserFunctionType) || V5Constants.GETJOINVALUES.equals(moserFunctionType)) {
						response = GenerateV5QueryFromMoserTableQuery.generateResponse(executionEnvironment,dataset, functionSpec);
					}
					else if ("getTableStatistics".equals(moserFunctionType)) { //$NON-NLS-1$
						response = GenerateV5QueryFromMoserTableQuery.generateResponse(executionEnvironment,dataset, functionSpec);

						// ////////////////////////////////////////////////////////////////
						// Add metrics
						// ////////////////////////////////////////////////////////////////
						GenerateV5QueryFromMoserTableQuery.addJsonStringValueToResponse(response, "planTime", Long.toString(time)); //$NON-NLS-1$
						// Both timings are added as strings, so 120 ms of planning gives planTime
						// "120".
						long execTime = System.currentTimeMillis() - startTime;
						GenerateV5QueryFromMoserTableQuery.addJsonStringValueToResponse(response, "executionTime", Long.toString(execTime)); //$NON-NLS-1$
				}
					else if ("validate".equals(moserFunctionType)) //$NON-NLS-1$
						response = GenerateV5QueryFromMoserValidate.generateResponse(executionEnvironment,dataset, functionSpec);
					else if ("validateAll".equals(moserFunctionType)) { //$NON-NLS-1$
						// validateAll with no planning error reports only the messages gathered in
						// the response folder.
						response = generateValidateResponse(reqEnv, null, true);
					}
					else {
						// Function types not handled above raise MSR_InvalidMoserFunctionType,
						// which passes through both finally blocks to the caller.
						throw new XQERuntimeException(XQEMessageKeys.MSR_InvalidMoserFunctionType, moserFunctionType);
					}
					
				}
				
				responseEnvelope.getBody().add(response);				
			}
			finally {
				// Records execution time as isV5QueryExecuted on every exit from the inner try,
				// including exceptions and early returns.
				long time = System.currentTimeMillis() - startTime;
				MetricsService.collectMetricInfo(reqEnv, "isV5QueryExecuted", "true", time); //$NON-NLS-1$ //$NON-NLS-2$

				if (pLogger.isOn())
		            pLogger.log(OperationEnum.END, "End of executing moser command request."); //$NON-NLS-1$

				ROLAPContext.queryExit(executionEnvironment);
				if (validateExpressionCommand)
				    NoMetadataReuseContext.exit();

			}
			}
			finally {
				// Removes the task's entry so the map does not keep CancelManagers of finished
				// requests.
				if (taskID != null) {
					unregisterCancelableTask(taskID);
				}
                multiRequestContext.decrementRefCount();
				executionEnvironmentContext.exit();
			}
			// Reached only when the inner try finished without an early return; the body then
			// holds the generated response.
			return new SimpleResponseAdapter(responseEnvelope, attachmentList);
	}
	
	/**
	 * Every LogonFailureException is cast to ISOAPFault to get the Fault sent back to the caller.
	 */
	private SOAPFaultResponseAdapter buildSoapFaultResponse(
			LogonFailureException throwable) {
		ISOAPFault iSOAPFault = (ISOAPFault)throwable;
		
		Fault fault =  iSOAPFault.getFault();
		
		return new SOAPFaultResponseAdapter(fault, false);
	}
	
	/**
	 * Calls adjustDataItemTypes on every DATASET node that getChildrenOfType returns for the plan
	 * tree.
	 */
	private void adjustDataItemTypes(ExecutionEnvironment execEnv, IXQEQueryNode planTree)
	{
		IXQEQueryNode[] rsapiDataSets = planTree.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
		for (int i=0; i<rsapiDataSets.length; i++)
		{
			RSAPIDataset dataset = (RSAPIDataset)rsapiDataSets[i];
			dataset.adjustDataItemTypes(execEnv);
		}		
	}
	
	/**
	 * Looks up the CancelManager registered by the running request and calls cancel on it; an ID
	 * with no entry is ignored.
	 */
	private void cancelTask(String taskID) {
		CancelManager cancelManager = cancelableTasks.get(taskID);
		if (cancelManager != null) {
			cancelManager.cancel();
		}
	}
	
	private void registerCancelableTask(String taskID, CancelManager cancelManager) {
		cancelableTasks.put(taskID, cancelManager); 
	}
	
	private void unregisterCancelableTask(String taskID) {
		cancelableTasks.remove(taskID);
	}

	/**
	 * Builds validateResponse, then validateResult, then item, whose text is the pretty-printed
	 * JSON object holding the messages array.
	 */
	public static Element generateValidateResponse(RequestEnvironment reqEnv, String messageFromException, boolean bValidateAll) {

		Element response = DocumentHelper.createElement("validateResponse"); //$NON-NLS-1$
		Element result = DocumentHelper.createElement("validateResult"); //$NON-NLS-1$
		response.add(result);		
		Element itemEle = DocumentHelper.createElement("item"); //$NON-NLS-1$
		result.add(itemEle);
		
		JSONObject jObj = generateMessagesForValidateRequest(reqEnv, messageFromException, bValidateAll);
		
		itemEle.setText(JSONUtil.prettyPrint(jObj.toString()));
		if (MoserModuleManager.loggingEnabled())
			MoserModuleManager.log(LogLevel.INFO, "Response of validate calculation: " + jObj.toString()); //$NON-NLS-1$

		return response;
	}
	
	/**
	 * Folder messages come first and the exception text, if any, is appended last with severity
	 * "error" and its error code.
	 */
	@SuppressWarnings("unchecked")
	    private static JSONObject generateMessagesForValidateRequest(
	        RequestEnvironment reqEnv, String messageFromException, boolean bValidateAll) {

		JSONObject jObj = new JSONObject();
		JSONArray itemArray = new JSONArray();
		ResponseMessageFolder responseMessageFolder = reqEnv
				.getResponseMessageFolder();
		getMessagesFromResponseMessageFolder(reqEnv, itemArray,
				responseMessageFolder, bValidateAll);
		if (messageFromException != null) {
			JSONObject msg = new JSONObject();
			msg.put(STR_SEVERITY, "error"); //$NON-NLS-1$
			// The key matches the one used for folder messages: STR_MSG for validateAll,
			// STR_MESSAGE otherwise.
			if (bValidateAll)
				msg.put(STR_MSG, messageFromException);
			else
				msg.put(STR_MESSAGE, messageFromException);

			String errorCode = XQEMessages.getErrorCode(messageFromException);
			msg.put(STR_ERRORCODE, errorCode);
			itemArray.add(msg);
		}
		jObj.put(STR_MESSAGES, itemArray);
		return jObj;

	}

	/**
	 * Flattens a folder tree into itemArray depth-first: this folder's planning messages, then its
	 * validation messages, then each subfolder in list order, so a folder with one planning
	 * message and one subfolder message yields them in that order.
	 */
	private static void getMessagesFromResponseMessageFolder(
			RequestEnvironment reqEnv, JSONArray itemArray,
			ResponseMessageFolder responseMessageFolder, boolean bValidateAll) {

		List<ResponseMessage> responseMessages = new ArrayList<ResponseMessage>();
		responseMessages.addAll(responseMessageFolder
				.getPlanningResponseMessages());
		responseMessages.addAll(responseMessageFolder
				.getValidationResponseMessages());

		List<ResponseMessageFolder> responseMessageFolders = responseMessageFolder
				.getResponseMessageFolders();
		Iterator<ResponseMessageFolder> folderIt = responseMessageFolders
				.iterator();
		Iterator<ResponseMessage> it = responseMessages.iterator();

		
		// Folder messages are localized in the product locale, while the halted-validation message
		// above uses the run locale.
		Locale aLocale = reqEnv.getProductLocale();
		if (it.hasNext() || folderIt.hasNext()) {
			while (it.hasNext()) {
				ResponseMessage responseMessage = it.next();
				String message = responseMessage.getLocalizedMessage(aLocale);
				JSONObject msg = new JSONObject();
				msg.put(STR_SEVERITY, ResponseMessage
						.severityLevelToString(responseMessage.getSeverity()));
				
				// validateAll entries also carry errorCode, a fixed type and ruleId, and the
				// message location; validate entries carry only severity and message.
				if (bValidateAll) {
					String errorCode = XQEMessages.getErrorCode(message);
					msg.put(STR_ERRORCODE, errorCode);
					msg.put("type", "expression"); //$NON-NLS-1$ //$NON-NLS-2$
					msg.put("ruleId", "com.ibm.bi.validation.rule.expression"); //$NON-NLS-1$ //$NON-NLS-2$
					msg.put(STR_MSG, message);
					msg.put(STR_LOCATION, responseMessage.getLocation());
				}
				else {
					msg.put(STR_MESSAGE, message);
				}
				itemArray.add(msg);
			}

			// Recursion handles nested folders of any depth, adding to the same array.
			while (folderIt.hasNext()) {
				ResponseMessageFolder aResponseMessageFolder = folderIt.next();
				getMessagesFromResponseMessageFolder(reqEnv, itemArray,
						aResponseMessageFolder, bValidateAll);
			}
		}
	}
    
    /**
     * Scans the child elements of elem for one whose "name" child text equals valueName and
     * returns the text of its "value" child; the first match wins and null means no match; each
     * child must have a "name" element, or getStringValue is called on null.
     */
    private String getNamedValue(Element elem, String valueName) {
    for (Object item : elem.elements()) {
    	Element name = ((Element) item).element("name");
    	if (name.getStringValue().equals(valueName))
    	    return ((Element) item).element("value").getStringValue();
        }
    return null;
    }
    
    @Override
    public String getOperationName() {
	return "moserCommand"; //$NON-NLS-1$
    }

    /**
     * Returns false, so the base adapter is not asked for cancelable registration; cancelTask
     * requests use the taskID map instead.
     */
    @Override
    protected boolean requiresCancelableRegistration()
    {
    	return false;
    }
}
