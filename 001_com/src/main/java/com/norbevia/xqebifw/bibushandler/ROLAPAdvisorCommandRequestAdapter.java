/*
 * Dispatches ROLAP aggregate advisor commands from a BIBus request to AdvisorManager and wraps
 * each AdvisorCommandResult in a response envelope. The first element in the body names the
 * command, and the session ID comes from the CAM header. Every command except the current-workload
 * query runs under one ReentrantLock per adapter instance, taken before dispatch and released in
 * finally. The static helpers turn child elements into strings, lists, Properties and maps for the
 * manager calls. An Exception thrown during dispatch is logged and turned into an error result, so
 * the caller still gets a response envelope.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.bibushandler.ROLAPAdvisorCommandResponseUtility;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Advisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCommandResult;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.dom4j.Element;

public class ROLAPAdvisorCommandRequestAdapter extends RequestAdapter
{
	public static final String ROLAPADVISORCOMMAND_OP_NAME = "ROLAPAdvisorCommands";
	public static final String USERSESSIONID_ELEMENT_NAME = "userSessionID";
	
	private static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor");
	/**
	 * Held for the whole of a locked command, so at most one such command runs at a time on this
	 * adapter instance; separate instances do not block each other.
	 */
	private ReentrantLock executionLock = new ReentrantLock();
	
	/**
	 * Only the first child element of the body is read, and its element name picks the branch in
	 * executeRequest; an empty body makes Iterator.next throw NoSuchElementException.
	 */
	private static Element getCommandElement(BIBusEnvelope requestEnvelope)
	{
		Element commandElement = (Element) requestEnvelope.getBody().elementIterator().next();
		return commandElement;
	}
	
	/**
	 * The CAM header must carry a userSessionID element, because getText is called on the lookup
	 * result with no null check.
	 */
	private static String getUserSessionID(BIBusEnvelope requestEnvelope)
	{
		Element commandElement = requestEnvelope.getCAM().element(USERSESSIONID_ELEMENT_NAME);
		return commandElement.getText();
	}
	
	/**
	 * For example, command "stopAggregateAdvisor" and session "s1" give
	 * "[stopAggregateAdvisor(s1)] ", ready to prepend to a log message.
	 */
	private static String getLogMessagePrefix(String commandName, String sessionID)
	{
		return "[" + commandName + "(" + sessionID + ")] ";
	}
	
	@Override
	public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException, IOException
	{
		BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
		Element commandElement = getCommandElement(requestEnvelope);
		String commandName = commandElement.getName();
		String userSessionID = getUserSessionID(requestEnvelope);

		// The command name and session are read before the try, so a failure there leaves the lock
		// untaken and the finally block never runs.
		if(requiresExecutionLock(commandName))
		{
			acquireExecutionLock(commandName, userSessionID);
		}
    	
		try
		{
			// Stays null when no branch matches the command name, which the null check after the
			// chain turns into an error result.
			AdvisorCommandResult result = null;
			
			// startAggregateAdvisor
			if (commandName.equals("startAggregateAdvisor"))
			{
				String cubeName = getChildValue(commandElement, "cubeName");
				Properties properties = getProperties(commandElement);
				Map<String, String> options = getOptions(commandElement);
				result = AdvisorManager.getInstance().startAdvisor(userSessionID, cubeName, properties, options);
			}
			// stopAggregateAdvisor
			else if (commandName.equals("stopAggregateAdvisor"))
			{
				// When the request has no getRecommendations element, the advisor is stopped with
				// recommendations requested.
				boolean getRecommendations = getGetRecommendations(commandElement);
				result = AdvisorManager.getInstance().stopAdvisor(userSessionID, getRecommendations);
			}
			// getAggregateAdvisorRecommendations
			else if (commandName.equals("getAggregateAdvisorRecommendations"))
			{
				result = AdvisorManager.getInstance().getAggregateRecommendations(userSessionID);
			}
			// getCurrentWorkloadForAggregateAdvisor
			else if (commandName.equals("getCurrentWorkloadForAggregateAdvisor"))
			{
				String cubeName = getChildValue(commandElement, "cubeName");
				result = AdvisorManager.getInstance().getCurrentWorkloadForAggregateAdvisor(cubeName);
			}
			// retrieveInitialAggregateAdvisorRecommendations
			else if (commandName.equals("retrieveInitialAggregateAdvisorRecommendations"))
			{
				Map<String, String> options = getOptions(commandElement);
				result = AdvisorManager.getInstance().retrieveInitialAggregateAdvisorRecommendations(
						userSessionID, options);
			}
			// retrieveSubsequentAggregateAdvisorRecommendations
			else if (commandName.equals("retrieveSubsequentAggregateAdvisorRecommendations"))
			{
				result = AdvisorManager.getInstance().retrieveSubsequentAggregateAdvisorRecommendations(userSessionID);
			}
			// storeAggregateAdvisorRecommendation
			else if (commandName.equals("storeAggregateAdvisorRecommendation"))
			{
				Properties properties = getProperties(commandElement);
				Element recommendationsElement = getRecommendationsElement(commandElement);
				result = AdvisorManager.getInstance().storeAggregateAdvisorRecommendation(userSessionID, properties,
						recommendationsElement);
			}
			// migrateAggregateAdvisorRecommendation
			else if (commandName.equals("migrateAggregateAdvisorRecommendation"))
			{
				// Missing state gives null here, while missing messages, options or properties
				// give empty collections.
				String state = getChildValue(commandElement, "state");
				List<String> messages = getMessages(commandElement);
				Map<String, String> options = getOptions(commandElement);
				Properties properties = getProperties(commandElement);
				Element recommendationsElement = getRecommendationsElement(commandElement);
				result = AdvisorManager.getInstance().migrateAggregateAdvisorRecommendation(userSessionID, state, messages,
						options, properties, recommendationsElement);
			}
			// updateAggregateAdvisorRecommendationName
			else if (commandName.equals("updateAggregateAdvisorRecommendationName"))
			{
				String cubeName = getChildValue(commandElement, "cubeName");
				String recommendationID = getChildValue(commandElement, "recommendationID");
				String recommendationName = getChildValue(commandElement, "recommendationName");
				result = AdvisorManager.getInstance().updateAggregateAdvisorRecommendationName(userSessionID, cubeName,
						recommendationID, recommendationName);
			}
			// deleteAggregateAdvisorRecommendations
			else if (commandName.equals("deleteAggregateAdvisorRecommendations"))
			{
				String cubeName = getChildValue(commandElement, "cubeName");
				List<String> recommendationIDs = getRecommendationIDs(commandElement);
				result = AdvisorManager.getInstance().deleteAggregateAdvisorRecommendations(cubeName, recommendationIDs);
			}
			// replaceAggregateAdvisorSession
			else if (commandName.equals("replaceAggregateAdvisorSession"))
			{
				// The sessionID child names the session to replace, and the caller's own session
				// ID is passed as its replacement.
				String sessionIDToReplace = getChildValue(commandElement, "sessionID");
				result = AdvisorManager.getInstance().replaceAggregateAdvisorSession(sessionIDToReplace, userSessionID);
			}
			
			// An unknown command name, or a manager call that returns null, becomes an error
			// result in COMPLETED state built from ROL_AdvisorCommandYieldNoResult.
			if (result == null)
			{
				result = new AdvisorCommandResult(AggregateAdvisorState.COMPLETED, Advisor.buildError(
						new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandYieldNoResult, commandName)));
			}
			
			BIBusEnvelope responseEnvelope = ROLAPAdvisorCommandResponseUtility.createResponseEnvelope(requestEnvelope,
				commandName, result);

			// The result is torn down only after the response envelope has been built from it; the
			// error result in the catch path is not torn down.
			result.tearDown();
			
			return new SimpleResponseAdapter(responseEnvelope, Collections.<InputStream>emptyList());
		}
		catch (Exception e)
		{
			// The error is logged with the command and session prefix, then returned as an error
			// result, so the client gets a response rather than the exception; the finally block
			// still releases the lock.
			INFO_LOGGER.log(LogLevel.ERROR, 
					getLogMessagePrefix(commandName, userSessionID) + " - Advisor encountered unexpected error when processing the command.", e);

			AdvisorCommandResult result = new AdvisorCommandResult(AggregateAdvisorState.COMPLETED, Advisor.buildError(e));

			BIBusEnvelope responseEnvelope = ROLAPAdvisorCommandResponseUtility.createResponseEnvelope(requestEnvelope, commandName,
					result);

			return new SimpleResponseAdapter(responseEnvelope, Collections.<InputStream>emptyList());
		}
		finally
		{
			// This uses the same check as acquisition with the same command name, so the lock is
			// released only when it was taken.
			if(requiresExecutionLock(commandName))
			{
				releaseExecutionLock(commandName, userSessionID);
			}
		}
	}
	
    /**
     * Returns null when the child element is missing, otherwise its text.
     */
    private static String getChildValue(Element parentElement, String childElementName)
    {
		Element childElement;
		String childValue = null;
		
		childElement = parentElement.element(childElementName);
		if (childElement != null)
		{
			childValue = childElement.getText();
		}
		
		return childValue;
    }
	
    /**
     * Message texts are kept in document order; a missing messages element gives an empty list.
     */
    private static List<String> getMessages(Element commandElement)
	{
		List<String> messages = new ArrayList<String>();
		Element messagesElement = commandElement.element("messages");
		if (messagesElement != null)
		{
			List<Element> messageElements = messagesElement.elements("message");
			for (Element messageElement : messageElements)
			{
				String message = messageElement.getText();
				messages.add(message);
			}
		}
		
		return messages;
	}
	
	
	/**
	 * A property without a name or a value element is skipped, and a repeated name overwrites the
	 * earlier one; two properties named a with values 1 then 2 leave a=2.
	 */
	private static Properties getProperties(Element commandElement)
	{
		Properties properties = new Properties();
		
		Element propertiesElement = commandElement.element("properties");
		if (propertiesElement != null)
		{
			List<Element> propertyElements = propertiesElement.elements("property");
			for (Element propertyElement : propertyElements)
			{
				String name = null;
				Element nameElement = propertyElement.element("name");
				if (nameElement != null)
				{
					name = nameElement.getText();
				}
				
				String value = null;
				Element valueElement = propertyElement.element("value");
				if (valueElement != null)
				{
					value = valueElement.getText();
				}
				
				if (name != null && value != null)
				{
					properties.setProperty(name, value);
				}
			}
		}
		
		return properties;
	}
	
	/**
	 * Unlike getProperties, this expects every option to have both name and value children; a
	 * repeated option name keeps the last value.
	 */
	private static Map<String, String> getOptions(Element commandElement)
	{
		Map<String, String> options = new HashMap<String, String>();
		
		Element optionsElement = commandElement.element("options");
		if (optionsElement != null)
		{
			List<Element> childElements = optionsElement.elements("option");
			for (Element childElement : childElements)
			{
				String name = childElement.element("name").getText();
				String value = childElement.element("value").getText();
				options.put(name, value);
			}
		}
		
		return options;
	}

	/**
	 * Boolean.parseBoolean accepts only "true" in any letter case, so "TRUE" gives true while
	 * "yes" or "1" gives false; only a missing element keeps the default of true.
	 */
	private static boolean getGetRecommendations(Element commandElement)
	{
		String elementText = null;
		boolean bGetRecommendations = true; // true by default
		Element getRecommendationsElement = commandElement.element("getRecommendations");
		if (getRecommendationsElement != null)
		{
			elementText = getRecommendationsElement.getText();
			if (elementText != null)
			{
				bGetRecommendations = Boolean.parseBoolean(elementText);
			}
		}

		return bGetRecommendations;
	}
	
	/**
	 * The recommendations element is detached from the command so it can be handed to the manager
	 * on its own; a second call on the same command would return null.
	 */
	private static Element getRecommendationsElement(Element commandElement)
	{
		Element recommendationsElement = commandElement.element("recommendations");
		if (recommendationsElement != null)
		{
			recommendationsElement.detach();
		}
		
		return recommendationsElement;
	}
	
    /**
     * IDs are collected in document order, duplicates included; a missing recommendationIDs
     * element gives an empty list.
     */
    private static List<String> getRecommendationIDs(Element commandElement)
	{
		List<String> recommendationIDs = new ArrayList<String>();
		Element recommendationIDsElement = commandElement.element("recommendationIDs");
		if (recommendationIDsElement != null)
		{
			List<Element> recommendationIDElements = recommendationIDsElement.elements("recommendationID");
			for (Element recommendationIDElement : recommendationIDElements)
			{
				String recommendationID = recommendationIDElement.getText();
				recommendationIDs.add(recommendationID);
			}
		}
		
		return recommendationIDs;
	}
    
	@Override
	public String getOperationName()
	{
		return ROLAPADVISORCOMMAND_OP_NAME;
	}
	@Override
	protected boolean requiresCancelableRegistration()
	{
		return false;
	}
    
	@Override
	public boolean requiresMultiRequestContext()
	{
		return false;
	}
	
	// The workload query runs without taking the shared execution lock.
	private boolean requiresExecutionLock(String commandName)
	{
		return !"getCurrentWorkloadForAggregateAdvisor".equals(commandName);
	}
	
	/**
	 * Trace messages are written both before and after lock(), so the gap between them shows how
	 * long the command waited for another locked command.
	 */
	private void acquireExecutionLock(String commandName, String sessionID)
	{
		ROLAPLog.logTrace("ROLAPAggregateAdvisor.Management", String.format(
				"The execution lock was requested for the command %s by session %s.", commandName, sessionID));
		executionLock.lock();
		ROLAPLog.logTrace("ROLAPAggregateAdvisor.Management", String.format(
				"The execution lock was acquired for the command %s by session %s.", commandName, sessionID));
	}
	
	/**
	 * The unlock comes from the same executeRequest call that locked, so the owning thread
	 * releases the lock as ReentrantLock requires.
	 */
	private void releaseExecutionLock(String commandName, String sessionID)
	{
		executionLock.unlock();
		
		ROLAPLog.logTrace("ROLAPAggregateAdvisor.Management", String.format(
				"The execution lock was released for the command %s by session %s.", commandName, sessionID));
	}
}
