/*
 * Handles the "run" admin operation. It copies the run element into its own document and reads the
 * objectPath text. It then queries the content store at that path for the task's options and
 * objectClass properties, and picks a task provider from the option item names. Only the ROLAP
 * cube command names yield a provider, a ROLAPQSAdminTaskProvider, which then executes against the
 * original request envelope. The adapter neither registers with the cancelable registry nor asks
 * for a multi-request context.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.bibushandler.content.CMQuery;

import java.io.IOException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RunAdminCommandRequestAdapter extends RequestAdapter {

	public static final String QUERY_SERVICE_ADMIN_NAME = "name";
	public static final String QUERY_SERVICE_ADMIN_ITEM = "item";
	public static final String QUERY_SERVICE_ADMIN_VALUE = "value";
	public static final String QUERY_SERVICE_ADMIN_OPTIONS = "options";
	private static final String QUERY_SERVICE_ADMIN_OBJECT_CLASS = "objectClass";
	private static final String QUERY_SERVICE_ADMIN_OBJECT_PATH = "objectPath";
	
	/**
	 * Instance logger used by getTaskDetailsFromCM to record the fetch failure together with the
	 * search path before rethrowing.
	 */
	XQELogger errorLogger = XQELog.getLogger( ServiceEnumeration.XQE,
			                                      "XQE",
                                            "Exception",
                                            LogLevel.ERROR );

	public static final String RUNCOMMAND_OP_NAME = "run";
	public static final String ITEM_ELEMENT_NAME = "item";
	public static final String CUBENAMES_ELEMENT_NAME = "cubeNames";
	public static final String COMMANDSTATUS_ELEMENT_NAME = "commandStatus";
	public static final String COMMAND_ELEMENT_NAME = "command";
	public static final String RESPONSE_ELEMENT_NAME = "response";
	public static final String CUBESTATUSLIST_ELEMENT_NAME = "cubeStatusList";
	public static final String CUBESTATUS_ELEMENT_NAME = "cubeStatus";
	public static final String NAME_ELEMENT_NAME = "name";
	public static final String STATUS_ELEMENT_NAME = "status";
	public static final String EXCPETION_ELEMENT_NAME = "exception";

	public static final String SUCCESS_STR = "Success";
	public static final String FAIL_STR = "Fail";

	@SuppressWarnings("unchecked")
	@Override
	public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
			throws XQEException, IOException {

		BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
		Element requestBody = requestEnvelope.getBody();
		// The clone has no parent, so it can become the root of a new document while the
		// envelope's body stays as it was.
		Element runElement = (Element) requestBody.element(RUNCOMMAND_OP_NAME)
				.clone();
		Document requestDocument = DocumentHelper.createDocument(runElement);

		ResponseAdapter ra = runCommand(requestDocument, requestEnvelope);

		return (ra);

	}

	@Override
	public String getOperationName() {
		return RUNCOMMAND_OP_NAME;
	}

	@Override
	protected boolean requiresCancelableRegistration() {
		// Because this returns false, registerCancelable and deregisterCancelable in the base
		// class do nothing for admin commands.
		return false;
	}

	/**
	 * This adapter does not require a MultiRequestContext.
	 *
	 * @return <code>false</code>
	 */
	@Override
	public boolean requiresMultiRequestContext() {
		return false;
	}

	@SuppressWarnings("unchecked")
	public ResponseAdapter runCommand(Document requestDocument,
			BIBusEnvelope envelope) throws XQEException {
		
		// The caller's header is cloned and detached so the content store query carries its own
		// copy and the envelope's header is not moved.
		Element requestHeader = (Element) envelope.getBIBusHeader()
				.clone();
		requestHeader = (Element) requestHeader.detach();

		Element objectPath = requestDocument.getRootElement().element(
				QUERY_SERVICE_ADMIN_OBJECT_PATH);
		// The objectPath element must be present in the run request; its trimmed text is the
		// search path handed to CMQuery.
		String path = objectPath.getTextTrim();

		Element queryServiceAdminTask = getTaskDetailsFromCM(path,
				requestHeader);

		// get task type from options/item/value and execute the task

		QSAdminTaskProvider adminTaskProvider = getQSAdminTaskProviderType(queryServiceAdminTask);

		// The provider receives the original envelope, not the cloned document built in
		// executeRequest.
		ResponseAdapter ra = adminTaskProvider.execute(envelope);

		return ra;

	}

	@SuppressWarnings( { "unchecked", "unchecked" })
	private Element getTaskDetailsFromCM(String path, Element requestHeader) {
		// Only the options and objectClass properties are requested, which is all
		// getQSAdminTaskProviderType reads from the result.
		CMQuery query = new CMQuery(path);
		query.setBIBusHeader(requestHeader);

		query.addQueryPropertyName(QUERY_SERVICE_ADMIN_OPTIONS);
		query.addQueryPropertyName(QUERY_SERVICE_ADMIN_OBJECT_CLASS);

		Element queryServiceAdminTask = null;
		try {
			query.execute();

			List<CMClass> resultList = query.getResultList();
			for (CMClass cmResult : resultList) {
				// If several objects match, only the last result is kept; with no results a
				// fetch fault is reported below.
				queryServiceAdminTask = cmResult.getItemElement();

			}

			if (queryServiceAdminTask == null) {
				XQERuntimeException exception = new XQERuntimeException(
						XQEMessageKeys.UI_xqeROLAPQSATCMFetchException);
				errorLogger.log(LogLevel.ERROR, exception);
				errorLogger.log("Searchpath  :" + path);
				throw exception;
			}

			// Detached so the returned task element no longer hangs off the query's result tree.
			queryServiceAdminTask.detach();

		} catch (CommandExecutionException ce) {
			// A failed content store command is reported under the same message key as an empty
			// result, with the original exception kept as the cause.
			XQERuntimeException exception = new XQERuntimeException(
					XQEMessageKeys.UI_xqeROLAPQSATCMFetchException, ce);
			errorLogger.log(LogLevel.ERROR, exception);
			errorLogger.log(ce);
			errorLogger.log("Searchpath  :" + path);
			throw exception;
		}
		return queryServiceAdminTask;
	}

	@SuppressWarnings("unchecked")
	private QSAdminTaskProvider getQSAdminTaskProviderType(
			Element inputQueryServiceAdminTask) {

		// The option names are read from options/value/item/name, and each name is reduced by
		// getParameter before it is compared.
		Element taskOptions = inputQueryServiceAdminTask
				.element(QUERY_SERVICE_ADMIN_OPTIONS);
		Element taskOptionValues = taskOptions
				.element(QUERY_SERVICE_ADMIN_VALUE);
		List<Element> taskOptionItems = taskOptionValues
				.elements(QUERY_SERVICE_ADMIN_ITEM);

		boolean roLapOperation = false;
		for (Element option : taskOptionItems) {

			String paramName = getParameter(option
					.elementText(QUERY_SERVICE_ADMIN_NAME));
			// Names are matched ignoring case, so "STOPROLAPCUBES" selects the same provider as
			// "stopROLAPCubes".
			if (paramName
					.equalsIgnoreCase("refreshROLAPCubeDataCache")
					|| paramName
							.equalsIgnoreCase("refreshROLAPCubeMemberCache") ||
					paramName
					.equalsIgnoreCase("refreshROLAPCubeSecurity")
					|| paramName
							.equalsIgnoreCase("restartROLAPCubes")
					|| paramName
							.equalsIgnoreCase("clearROLAPCubeWorkloadLog")
					|| paramName
							.equalsIgnoreCase("startROLAPCubes")
					|| paramName
							.equalsIgnoreCase("stopROLAPCubes")
					|| paramName
							.equalsIgnoreCase("pauseROLAPCubes")
					|| paramName
							.equalsIgnoreCase("incrementallyLoadROLAPCubes")
					|| paramName
							.equalsIgnoreCase("stopROLAPCubesImmediately")
					|| paramName
							.equalsIgnoreCase("startROLAPCubesAndSourceCubes")) {
				// One matching item is enough, and the whole options element, not just that item,
				// goes to the provider.
				roLapOperation = true;
				break;
			}
		}

		if (roLapOperation) {
			return new ROLAPQSAdminTaskProvider(taskOptions);

		}
		// No ROLAP command name among the items gives null here.
		return null;
	}

	// Returns the part of the option name after '#', or the whole name if there is none
	private String getParameter(String elementText) {
		// Only the first '#' counts, so "a#stopROLAPCubes" gives "stopROLAPCubes" and "a#b#c"
		// gives "b#c".
		int index = elementText.indexOf("#");
		if (index != -1) {
			return elementText.substring(index + 1);
		}
		return elementText;
	}

}
