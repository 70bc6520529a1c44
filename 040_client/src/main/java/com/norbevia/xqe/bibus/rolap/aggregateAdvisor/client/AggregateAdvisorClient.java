package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorPropertyName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACMessageKeys;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACRuntimeException;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.log.AggregateAdvisorClientLogger;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.util.BiBusHeaderUtility;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.util.SOAPUtility;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.DOMException;

/**
 * This class provides access to the Aggregate Advisor part of the RolapService,
 * allowing the client to get aggregate optimization recommendations for an OLAP
 * cube. The sequence of calls to generate recommendations and store those
 * recommendations back into the content store are:
 * <p>
 * <ol>
 * <li>One of the startAggregateAdvisor() methods, to ask the specified cube
 * for optimization recommendations.
 * <li>One or more calls to getAggregateAdvisorRecommendations(), to obtain
 * the current recommendations.
 * <li>stopAggregateAdvisorRecommendations() to stop the processing, optionally
 * returning the final recommendations.
 * <li>storeAggregateAdvisorRecommendation() to store the selected
 * recommendations in the content store.
 * <li>migrateAggregateAdvisorRecommendation() can be called to store the
 * recommendations from an AggregateAdvisorRecommendationsReply in the content
 * store.
 * </ol>
 */
public class AggregateAdvisorClient
{
	/**
	 * Shared by every client instance in the JVM; getLogger() exposes it so callers can check the
	 * log level before building costly messages.
	 */
	private static AggregateAdvisorClientLogger logger = AggregateAdvisorClientLogger
			.getSingleInstance();

	private String host;
	private int port;
	private String serverGroup;
	private String namespace;
	private String user;
	private String password;
	private URL dispatcherURL;
	/**
	 * Holds the reply to the most recent request. Once set, its BiBus header replaces the one from
	 * the constructor, so later requests carry the header the server last returned.
	 */
	private SOAPMessage lastResponseMessage;

	private BiBusHeader biBusHeader;
	private String productLocale;

	/**
	 * Constructs a new AggregateAdvisorClient object for the specified
	 * dispatcher using the specified parameters.
	 * 
	 * @param theDispatcherURL
	 *            The URL identifying the service dispatcher, e.g.
	 *            "http://localhost:9300/p2pd/servlet/dispatch"
	 * @param theServerGroup
	 *            The server group
	 * @param theNamespace
	 *            The namespace
	 * @param theUser
	 *            The user name
	 * @param thePassword
	 *            The user password
	 * @param theProductLocale
	 *            The product locale; if null, the language of the default
	 *            locale is used, otherwise it also becomes the default locale
	 */
	@Deprecated
	public AggregateAdvisorClient(URL theDispatcherURL, String theServerGroup,
			String theNamespace, String theUser, String thePassword,
			String theProductLocale)
	{
		dispatcherURL = theDispatcherURL;
		initialize(theServerGroup, theNamespace, theUser, thePassword,
				theProductLocale);
	}

	/**
	 * Constructs a new AggregateAdvisorClient object for the specified
	 * dispatcher using the given BiBus header.
	 * 
	 * @param theDispatcherURL
	 *            The URL identifying the service dispatcher, e.g.
	 *            "http://localhost:9310/p2pd/servlet/dispatch"
	 * @param theBiBusHeader
	 *            The BiBus header to send with the AACS request.
	 */
	public AggregateAdvisorClient(URL theDispatcherURL,
			BiBusHeader theBiBusHeader)
	{
		// This constructor does not call initialize(), so server group, namespace, user, password
		// and product locale stay null here.
		dispatcherURL = theDispatcherURL;
		biBusHeader = theBiBusHeader;
		if (getLogger().isLogging(Level.INFO))
		{
			getLogger().log(Level.INFO,
					String.format("dispatcherURL = %s", dispatcherURL));
			// The header is serialized only when INFO logging is on, which avoids that work in
			// normal runs.
			getLogger().log(Level.INFO, String.format("biBusHeader = %s",
					BiBusHeaderUtility.serializeBiBusHeader(biBusHeader)));
		}
	}

	/**
	 * Uses the given secured BiBus header element as the BiBus header for the
	 * following AACS client requests. A null element is ignored.
	 * 
	 * @param biBusHeaderElement
	 *            - Bi bus security header
	 */
	@Deprecated
	public void setSecuredBiBusHeader(SOAPHeaderElement biBusHeaderElement)
	{
		// A null element leaves the current header in place instead of clearing it.
		if (biBusHeaderElement != null)
		{
			biBusHeader = BiBusHeaderUtility
					.getBiBusHeader(biBusHeaderElement);
		}
	}

	/**
	 * Get the BiBus header element from the last response message if there is
	 * one. Otherwise, get it from the biBusHeader value.
	 * 
	 * @return The BiBus header for a new AACS request.
	 */
	private javax.xml.soap.SOAPHeaderElement getBiBusHeader()
			throws SOAPException
	{
		javax.xml.soap.SOAPHeaderElement biBusHeaderElement;
		// Before the first response the header supplied by the caller is used; after it, the
		// header echoed by the server is used. A header set through setSecuredBiBusHeader() is
		// therefore ignored once any response has arrived.
		if (lastResponseMessage == null)
		{
			biBusHeaderElement = BiBusHeaderUtility
					.getBiBusHeaderElement(biBusHeader);
		}
		else
		{
			biBusHeaderElement = BiBusHeaderUtility
					.getBiBusHeaderElement(lastResponseMessage);
		}
		return biBusHeaderElement;
	}

	/**
	 * Requests that the Aggregate Advisor start, without any properties.
	 * 
	 * @deprecated Replaced by startAggregateAdvisor(String cubeName,
	 *             List<AggregateAdvisorProperty> properties, List<AggregateAdvisorOption> options)
	 * @param cubeName
	 *            The name of the cube to use for optimization
	 * @param options
	 *            Optional requests for specific options (null if not needed)
	 * @return An AggregateAdvisorRecommendationsReply object
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	@Deprecated
	public synchronized AggregateAdvisorRecommendationsReply startAggregateAdvisor(
			String cubeName, List<AggregateAdvisorOption> options)
			throws SOAPException
	{
		// A null property list is passed on to the three-argument form.
		return startAggregateAdvisor(cubeName, null, options);
	}

	/**
	 * Requests that the Aggregate Advisor start. After that, calls to
	 * getAggregateAdvisorRecommendations() can be made to obtain the current
	 * set of recommendations.
	 * 
	 * @param cubeName
	 *            The name of the cube to use for optimization
	 * @param properties
	 *            List of Properties (null if not needed)
	 * @param options
	 *            Optional requests for specific options (null if not needed)
	 * @return An AggregateAdvisorRecommendationsReply object
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorRecommendationsReply startAggregateAdvisor(
			String cubeName, List<AggregateAdvisorProperty> properties,
			List<AggregateAdvisorOption> options) throws SOAPException
	{
		// Options are checked before any message is built, so a wrongly typed option fails with
		// AACRuntimeException and nothing is sent.
		throwExceptionIfOptionsAreInvalid(options);
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToStartAggregateAdvisor(getBiBusHeader(),
						cubeName, properties, options);
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility.extractAggregateAdvisorRecommendationsReply(
				responseMessage, "startAggregateAdvisor");
	}

	/**
	 * Gets the current set of recommendations from the aggregate advisor.
	 * 
	 * @return An AggregateAdvisorRecommendationsReply object containing the
	 *         current recommendations
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorRecommendationsReply getAggregateAdvisorRecommendations()
			throws SOAPException
	{
		// Only DOMException from building or reading the message is wrapped here; SOAPException
		// still reaches the caller unchanged.
		try
		{
			SOAPMessage requestMessage = SOAPUtility
					.createRequestMessageToGetAggregateAdvisorRecommendations(getBiBusHeader());
			SOAPMessage responseMessage = sendRequestMessage(requestMessage);
			return SOAPUtility
					.extractAggregateAdvisorRecommendationsReply(
							responseMessage,
							"getAggregateAdvisorRecommendations");
		}
		catch (DOMException e)
		{
			getLogger()
					.log(Level.SEVERE,
							"Failed to create the request message to get the aggregate advisor recommendations",
							e);
			// The wrapped exception is unchecked, so callers that catch only SOAPException will
			// not see it.
			throw AACRuntimeException
					.wrap(AACMessageKeys.GEN_FailedToCreateRequestToGetAggregateAdvisorRecommendations,
							e);
		}
	}

	/**
	 * Gets the workload being used by Aggregate Advisor to determine its
	 * recommendations.
	 * 
	 * @param cubeName
	 *            The name of the cube.
	 * @return An AggregateAdvisorCurrentWorkloadReply object describing the
	 *         workload.
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorCurrentWorkloadReply getCurrentWorkloadForAggregateAdvisor(
			String cubeName) throws SOAPException
	{
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToGetCurrentWorkloadForAggregateAdvisor(getBiBusHeader(), cubeName);
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility.extractWorkloadReply(responseMessage);		
	}

	/**
	 * Stops the recommendation process, optionally returning the final set of
	 * recommendations.
	 * 
	 * @param getRecommendations
	 *            Should recommendations be requested
	 * @return An AggregateAdvisorRecommendationsReply object
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorRecommendationsReply stopAggregateAdvisorRecommendations(
			boolean getRecommendations) throws SOAPException
	{
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToStopAggregateAdvisor(getBiBusHeader(),
						getRecommendations);
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility.extractAggregateAdvisorRecommendationsReply(
				responseMessage, "stopAggregateAdvisor");
	}

	/**
	 * Retrieve the best set of recommendations currently found. Subsequent
	 * calls should use retrieveSubsequentAggregateAdvisorRecommendations().
	 * 
	 * @param options
	 *            Optional requests for specific options (null if not needed)
	 * @return An AggregateAdvisorRetrieveRecommendationsReply object
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorRetrieveRecommendationsReply retrieveInitialAggregateAdvisorRecommendations(
			List<AggregateAdvisorOption> options) throws SOAPException
	{
		// The same type check as in startAggregateAdvisor runs before the request is built.
		throwExceptionIfOptionsAreInvalid(options);
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToRetrieveInitialRecommendations(
						getBiBusHeader(), options);
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility
				.extractAggregateAdvisorRetrieveRecommendationsReply(
						responseMessage,
						"retrieveInitialAggregateAdvisorRecommendations");
	}

	/**
	 * Retrieve the best set of recommendations currently found. This should be
	 * called after retrieveInitialAggregateAdvisorRecommendations().
	 * 
	 * @return An AggregateAdvisorRetrieveRecommendationsReply object
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorRetrieveRecommendationsReply retrieveSubsequentAggregateAdvisorRecommendations()
			throws SOAPException
	{
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToRetrieveSubsequentRecommendations(getBiBusHeader());
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility
				.extractAggregateAdvisorRetrieveRecommendationsReply(
						responseMessage,
						"retrieveSubsequentAggregateAdvisorRecommendations");
	}

	/**
	 * Stores the recommendations in the content store. The client version
	 * property replaces any property of the same name in the given list.
	 * 
	 * @param properties
	 *            Optional properties to the request
	 * @param recommendations
	 *            The recommendations to store
	 * @return An AggregateAdvisorStoreRecommendationReply object
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorStoreRecommendationReply storeAggregateAdvisorRecommendation(
			List<AggregateAdvisorProperty> properties,
			AggregateAdvisorRecommendations recommendations)
			throws SOAPException
	{
		// This changes the caller's list in place: entries with the same name are removed and the
		// client version property is appended. A null list is left null and gets no version
		// property.
		addProperty(AggregateAdvisorProperty.PROPERTY_CLIENT_VERSION,
				properties);
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToStoreAggregateAdvisorRecommendation(
						getBiBusHeader(), properties, recommendations);
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility.extractAggregateAdvisorStoreRecommendationReply(
				responseMessage, "storeAggregateAdvisorRecommendation");
	}

	/**
	 * Stores the recommendations of the given reply in the content store. The
	 * client version property is added to the reply first.
	 * 
	 * @param recommendationsReply
	 *            The AggregateAdvisorRecommendationsReply holding the
	 *            recommendations
	 * @return An AggregateAdvisorReply object containing the status of the
	 *         store command.
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorReply migrateAggregateAdvisorRecommendation(
			AggregateAdvisorRecommendationsReply recommendationsReply)
			throws SOAPException
	{
		// A null reply is still sent, without a client version property.
		if (recommendationsReply != null)
		{
			// This overwrites any client version already present in the reply's property map.
			recommendationsReply.addProperty(
					AggregateAdvisorPropertyName.CLIENT_VERSION.toString(), "1");
		}
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToMigrateAggregateAdvisorRecommendation(
						getBiBusHeader(), recommendationsReply);
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility.extractAggregateAdvisorReply(responseMessage,
				"migrateAggregateAdvisorRecommendation");
	}

	/**
	 * Updates the name of a stored aggregate advisor recommendation in the
	 * content store.
	 * 
	 * @param cubeName
	 *            The name of the cube.
	 * @param recommendationID
	 *            The identifier of the recommendation set
	 * @param recommendationName
	 *            The new name of the recommendation set
	 * @return An AggregateAdvisorReply object indicating whether or not the
	 *         update of the recommendation name succeeded
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorReply updateAggregateAdvisorRecommendationName(
			String cubeName, String recommendationID, String recommendationName)
			throws SOAPException
	{
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToUpdateAggregateAdvisorRecommendationName(
						getBiBusHeader(), cubeName, recommendationID,
						recommendationName);
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility.extractAggregateAdvisorReply(responseMessage,
				"updateAggregateAdvisorRecommendationName");
	}

	/**
	 * Removes the given recommendations for the named cube from the content
	 * store.
	 * 
	 * @param cubeName
	 *            The name of the cube.
	 * @param recommendationIDs
	 *            The list of the identifiers of recommendation sets to remove.
	 * @return An AggregateAdvisorReply object indicating whether or not the
	 *         removal of the recommendation succeeded
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorReply deleteAggregateAdvisorRecommendations(
			String cubeName, List<String> recommendationIDs)
			throws SOAPException
	{
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToDeleteAggregateAdvisorRecommendations(
						getBiBusHeader(), cubeName, recommendationIDs);
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility.extractAggregateAdvisorReply(responseMessage,
				"deleteAggregateAdvisorRecommendations");
	}

	/**
	 * Replaces the current aggregate advisor session.
	 * 
	 * @param sessionID
	 *            The identifier of the session to use.
	 * @return An AggregateAdvisorReply object indicating whether or not the
	 *         replacement of the aggregate advisor session succeeded
	 * @throws SOAPException
	 *             If there are problems with the protocol, or if the server
	 *             reports issues
	 */
	public synchronized AggregateAdvisorReply replaceAggregateAdvisorSession(
			String sessionID) throws SOAPException
	{
		SOAPMessage requestMessage = SOAPUtility
				.createRequestMessageToReplaceAggregateAdvisorSession(
						getBiBusHeader(), sessionID);
		SOAPMessage responseMessage = sendRequestMessage(requestMessage);
		return SOAPUtility.extractAggregateAdvisorReply(responseMessage,
				"replaceAggregateAdvisorSession");
	}

	/**
	 * Every request goes through here so that lastResponseMessage stays current for the next
	 * getBiBusHeader() call. If sending throws, the previous response is kept.
	 */
	private SOAPMessage sendRequestMessage(SOAPMessage requestMessage)
			throws SOAPException
	{
		lastResponseMessage = SOAPUtility.sendRequestMessage(requestMessage,
				dispatcherURL);
		return lastResponseMessage;
	}

	/**
	 * Only the deprecated constructor calls this. host and port are never assigned, so they log as
	 * null and 0.
	 */
	private void initialize(String theServerGroup, String theNamespace,
			String theUser, String thePassword, String theProductLocale)
	{
		serverGroup = theServerGroup;
		namespace = theNamespace;
		user = theUser;
		password = thePassword;

		if (theProductLocale == null)
		{
			Locale defaultLocale = Locale.getDefault();
			// The Java language code is mapped to its ICU form; for example, a default locale of
			// "iw" yields "he".
			productLocale = LocaleConverter.getLanguage(defaultLocale);
		}
		else
		{
			productLocale = theProductLocale;
			// This changes the default locale for the whole JVM, not just this client.
			Locale.setDefault(new Locale(theProductLocale));
		}
		logInputParameters();
	}

	/**
	 * The password is left out of the logged parameters.
	 */
	private void logInputParameters()
	{
		if (getLogger().isLogging(Level.FINE))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Input parameters:\n");
			sb.append(String.format("  host = %s%n", host));
			sb.append(String.format("  port = %d%n", port));
			sb.append(String.format("  server group = %s%n", serverGroup));
			sb.append(String.format("  namespace = %s%n", namespace));
			sb.append(String.format("  user = %s%n", user));
			sb.append(String.format("  dispatcher URL = %s%n", dispatcherURL));
			sb.append(String.format("  product locale = %s%n", productLocale));
			sb.append(String.format("  default locale = %s%n", LocaleConverter
					.toString(Locale.getDefault())));
			getLogger().log(Level.FINE, sb.toString());
		}
	}

	/**
	 * The list must support Iterator.remove() and add(), so a fixed-size or unmodifiable list
	 * throws here.
	 */
	private static void addProperty(AggregateAdvisorProperty property,
			List<AggregateAdvisorProperty> properties)
	{
		if (properties == null)
		{
			return;
		}

		String propertyName = property.getName();
		Iterator<AggregateAdvisorProperty> propertiesIterator = properties
				.iterator();
		while (propertiesIterator.hasNext())
		{
			AggregateAdvisorProperty currentProperty = propertiesIterator
					.next();
			// propertyName must be non-null, but entries in the list may have a null name.
			if (propertyName.equals(currentProperty.getName()))
			{
				propertiesIterator.remove();
			}
		}
		properties.add(property);
	}

	public static AggregateAdvisorClientLogger getLogger()
	{
		return logger;
	}

	/**
	 * Each option's concrete class must match the value type declared by its
	 * AggregateAdvisorOptionName. Value types not covered here are accepted without a check.
	 */
	private static void throwExceptionIfOptionsAreInvalid(
			List<AggregateAdvisorOption> options)
	{
		if (options == null || options.isEmpty())
		{
			return;
		}

		for (AggregateAdvisorOption option : options)
		{
			String optionName = option.getName();
			// Whether an unknown option name yields null here, which would make the next line
			// throw NullPointerException, depends on getOption().
			AggregateAdvisorOptionName aggregateAdvisorOptionName = AggregateAdvisorOptionName
					.getOption(optionName);
			Class<?> optionValueType = aggregateAdvisorOptionName
					.getValueType();
			if (optionValueType == boolean.class)
			{
				if (option instanceof AggregateAdvisorOptionBoolean == false)
				{
					throw new AACRuntimeException(
							AACMessageKeys.OPT_InvalidValueTypeForOption,
							optionName, optionValueType.toString());
				}
			}
			else if (optionValueType == int.class)
			{
				if (option instanceof AggregateAdvisorOptionInt == false)
				{
					throw new AACRuntimeException(
							AACMessageKeys.OPT_InvalidValueTypeForOption,
							optionName, optionValueType.toString());
				}
			}
			else if (optionValueType == long.class)
			{
				if (option instanceof AggregateAdvisorOptionLong == false)
				{
					throw new AACRuntimeException(
							AACMessageKeys.OPT_InvalidValueTypeForOption,
							optionName, optionValueType.toString());
				}
			}
			else if (optionValueType == String.class)
			{
				if (option instanceof AggregateAdvisorOptionString == false)
				{
					throw new AACRuntimeException(
							AACMessageKeys.OPT_InvalidValueTypeForOption,
							optionName, optionValueType.toString());
				}
			}
		}
	}

	static class LocaleConverter
	{
		/**
		 * Maps legacy Java language codes to the ICU codes. The double-brace initializer creates
		 * an anonymous HashMap subclass. The map is mutable even though it is final.
		 */
		protected static final Map<String, String> JAVALANGUAGE_ICULANGUAGE_MAP = new HashMap<String, String>()
		{
			{
				put("iw", "he");
				put("ji", "yi");
				put("in", "id");
			}
		};

		/**
		 * Returns the ICU language code of a Java Locale object.
		 * 
		 * @param locale
		 *            - a Locale object
		 * @return the ICU language code
		 */
		public static String getLanguage(Locale locale)
		{
			String language = locale.getLanguage();
			String icuLanguage = JAVALANGUAGE_ICULANGUAGE_MAP.get(language);
			if (icuLanguage != null)
			{
				language = icuLanguage;
			}
			return language;
		}

		/**
		 * Converts a Java Locale object to a string object.
		 * 
		 * @param locale
		 *            - a Locale object
		 * @return converted string object with ICU locale
		 */
		public static String toString(Locale locale)
		{
			String toString = locale.toString();
			String language = locale.getLanguage();
			String icuLanguage = JAVALANGUAGE_ICULANGUAGE_MAP.get(language);
			if (icuLanguage != null)
			{
				// replaceFirst treats the language code as a regex and replaces only its first
				// occurrence. For example, "iw_IL" becomes "he_IL".
				toString = toString.replaceFirst(language, icuLanguage);
			}
			return toString;
		}
	}
}
