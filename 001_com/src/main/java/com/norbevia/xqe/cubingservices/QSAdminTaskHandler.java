package com.norbevia.xqe.cubingservices;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.adminconsole.qsat.server.OptionsXMLProcessor;
import com.norbevia.xqe.adminconsole.server.XqeAdministrator;
import com.norbevia.xqe.bibushandler.content.CMQuery;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

@SuppressWarnings("unchecked")
public class QSAdminTaskHandler {

	/** static reference to BI bus error logger */
	static XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE,"XQE", "Exception", LogLevel.ERROR);
	
	/** query service admin task elements,attributes and operations */
	private static final String QUERY_SERVICE_ADMIN_TASK ="run";
	private static final String QUERY_SERVICE_ADMIN_OPTIONS ="options";	
	private static final String QUERY_SERVICE_ADMIN_OBJECT_CLASS ="objectClass";	
	private static final String QUERY_SERVICE_ADMIN_VALUE ="value";	
	private static final String QUERY_SERVICE_ADMIN_NAME ="name";	
	private static final String QUERY_SERVICE_ADMIN_ITEM ="item";	
	private static final String QUERY_SERVICE_ADMIN_OBJECT_PATH ="objectPath";
	private static final String QUERY_SERVICE_ADMIN_OPERATION_CLEAR_CACHE ="clearCache";	
	private static final String QUERY_SERVICE_ADMIN_OPERATION_DUMP_CACHE ="dumpCacheState";
		
	/*
	 * This function executes an admin task run request and performs the cache
	 * flush/dump described by the task's options.
	 */
	void hanldeAdminTask(BIBusEnvelope requestEnvelope)
	{
		String adminOperation = null;
		String qsatCacheContext = null;
		
		// Navigating the RequestBody to get the element QS:run object
		Element requestBody = requestEnvelope.getBody();
		
		// copy the BIBus header from the request envelope and detach the copy
		// so it can be used by the CM command
		Element header = (Element) requestEnvelope.getBIBusHeader().clone();
		// The header is cloned before detaching so the incoming request envelope keeps its own
		// header.
		header = (Element) header.detach();
		
		// navigate to the "run" object which holds the target admin task
		Element instruction = requestBody.element(QUERY_SERVICE_ADMIN_TASK);

		// navigate to the objectPath which points to the saved admin task
		instruction.detach();
		Element objectPath = instruction.element(QUERY_SERVICE_ADMIN_OBJECT_PATH);
		String path = objectPath.getTextTrim();
		
		// query content manager to get the attributes related to this task
		// package up the appropriate info into a CMQuery and execute the query
		// against content manager.
		Element queryServiceAdminTask = getTaskDetailsFromCM(path, header);
		
		// decide if the task is a cache flush or dump and
		// find the cache context it applies to
		Element taskOptions = queryServiceAdminTask.element(QUERY_SERVICE_ADMIN_OPTIONS);
		
		Element taskOptionValues = taskOptions.element(QUERY_SERVICE_ADMIN_VALUE);
		List<Element> taskOptionItems = taskOptionValues.elements(QUERY_SERVICE_ADMIN_ITEM);
		List<Element> paramValueItems;
		Map<String, Object> map = new HashMap<String, Object>();
		
		for (Element element : taskOptionItems) {
			// retrieve the command name
			String param = getParameter(element.elementText(QUERY_SERVICE_ADMIN_NAME));
			paramValueItems = null;
			// retrieve the value
			Element paramValueElement= element.element(QUERY_SERVICE_ADMIN_VALUE);

			// Items named clearCache or dumpCacheState, in any case, set the operation; every
			// other item is taken as the cache context, so with several such items the last one
			// wins.
			if (param.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_CLEAR_CACHE)
					|| param
							.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_DUMP_CACHE)) {
				// get admin operation
				adminOperation=param;
			} 
			else
			{
				// only the first value is used
				paramValueItems = (List<Element>) paramValueElement
						.elements(QUERY_SERVICE_ADMIN_ITEM);
				// Only the first item of a context parameter's value list is read; an empty list
				// makes get(0) throw IndexOutOfBoundsException.
				Element paramValueItemElement = paramValueItems.get(0);
	
				// retrieve the text value 
				qsatCacheContext=paramValueItemElement.getTextTrim();
			}
		}

		performAndPropogateQSATOperation(adminOperation, qsatCacheContext);
		
	}

	/*
	 * Get the task details element from cm
	 */
	private Element getTaskDetailsFromCM(String path, Element requestHeader) {
		Element queryServiceAdminTask;
		CMQuery query = new CMQuery(path);
		query.setBIBusHeader(requestHeader);
		// Specify the property names to retrive from CM
		query.addQueryPropertyName(QUERY_SERVICE_ADMIN_OPTIONS);
		query.addQueryPropertyName(QUERY_SERVICE_ADMIN_OBJECT_CLASS);
		queryServiceAdminTask = null;
		try {
			query.execute();

			// the last result item is the task
			List<CMClass> resultList = query.getResultList();
			// Only the final result survives the loop. With an empty result list the element stays
			// null and detach throws NullPointerException.
			for (CMClass cmResult : resultList) {
				queryServiceAdminTask = cmResult.getItemElement();
			}
			// The element is detached so the caller owns it apart from the query's result
			// document.
			queryServiceAdminTask.detach();
		} catch (CommandExecutionException ce) {
			errorLogger.log(ce);
			// The CM failure is logged and then rethrown unchecked, so the admin task aborts
			// without running any cache operation.
			throw new XQERuntimeException(ce);
		}
		return queryServiceAdminTask;
	}

	/*
	 * Return the text after the first '#', or the whole text if there is none
	 */
	private String getParameter(String elementText) {
		
		// For example, "a#b#c" gives "b#c", because only the first '#' splits the text.
		int index = elementText.indexOf("#");
		if (index != -1) {
			return elementText.substring(index + 1);
			
		}
		else{
			return elementText;
		}
	}
	
		/**
	 * This function executes the admin operation received by either calling SALMetrics
	 * clear or dump operation depending upon admin operation and decodes 
	 * the cache context info needed for that.
	 * @param qsatOperation --- admin operation to be performed.
	 * @param qsatCacheContext --- cache context on which operation is performed.
	 */
	public void performAndPropogateQSATOperation(String qsatOperation,String qsatCacheContext)
	{
		String dataSource=null;
		String cube=null;
		String catalog=null;
		int firstIndexofSlash = -1;
		int secondIndexofSlash = -1;
		try {
			// The URL decoding runs first and the XML decoding second, so the context must arrive
			// URL-encoded around XML-escaped text.
			qsatCacheContext = URLDecoder.decode(qsatCacheContext, "UTF-8");
			qsatCacheContext = OptionsXMLProcessor.xmlDecode(qsatCacheContext);
		} catch (UnsupportedEncodingException e) {
			errorLogger.log(e);
			throw new RuntimeException(e);
		}
		 
		if (qsatCacheContext != null) {
		    // The context is three parts joined by the three-character separator "/" with quotes
		    // on each side. For example, ds"/"cat"/"cube gives separators at 2 and 9, so
		    // dataSource is "ds", catalog is "cat" and cube is "cube".
		    firstIndexofSlash = qsatCacheContext.indexOf("\"/\"");
		    secondIndexofSlash = qsatCacheContext.indexOf("\"/\"", firstIndexofSlash + 3);
			}
		
		// With fewer than two separators an index stays -1 and substring throws
		// StringIndexOutOfBoundsException.
		dataSource = qsatCacheContext.substring(0, firstIndexofSlash);
		catalog = qsatCacheContext.substring(firstIndexofSlash + 3,secondIndexofSlash);
		cube = qsatCacheContext.substring(secondIndexofSlash + 3);
		
		// An operation other than clear or dump falls through and does nothing. A null operation,
		// meaning no item named one, throws NullPointerException here.
		if(qsatOperation.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_CLEAR_CACHE))
		{
			XqeAdministrator.getInstance().getXqeService("All").getSALMetrics().flush(dataSource,catalog,cube);
		}
		else if(qsatOperation.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_DUMP_CACHE))
		{
	    	XqeAdministrator.getInstance().getXqeService("All").getSALMetrics().dump(dataSource,catalog,cube);
		}
				
	}
	
}
