package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorProgressPoint;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorRecommendations;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorGetCurrentWorkloadResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorGetRecommendationResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorRetrieveInitialRecommendationsResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorRetrieveSubsequentRecommendationsResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorStoreRecommendationResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.recommendation.RecommendationFileUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

public class ROLAPAdvisorCommandResponseUtility {

	/**
	 * All advisor trace output goes through this one logger. The progress lines below are written
	 * at its default level.
	 */
	private static final XQELogger LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor",
			LogLevel.TRACE);

	private static final QName QN_AGGREGATE_ADVISOR_RECOMMENDATIONS_REPLY = DocumentHelper
			.createQName("aggregateAdvisorRecommendationsReply");
	private static final QName QN_OPTIONS = DocumentHelper.createQName("options");

	private static final QName QN_OPTION = DocumentHelper.createQName("option");
	private static final QName QN_PROPERTIES = DocumentHelper.createQName("properties");

	private static final QName QN_PROPERTY = DocumentHelper.createQName("property");
	private static final QName QN_VALUE = DocumentHelper.createQName("value");
	private static final QName QN_STATE = DocumentHelper.createQName("state");
	private static final QName QN_MESSAGES = DocumentHelper.createQName("messages");
	private static final QName QN_MESSAGE = DocumentHelper.createQName("message");
	private static final QName QN_PROGRESS = DocumentHelper.createQName("progress");

	private static final QName QN_PROGRESS_POINT = DocumentHelper
			.createQName("progressPoint");
	private static final QName QN_PROGRESS_TIME = DocumentHelper
			.createQName("progressTime");
	private static final QName QN_PROGRESS_VALUE = DocumentHelper
			.createQName("progressValue");

	private static final QName QN_RECOMMENDATIONS = DocumentHelper
			.createQName("recommendations");
	private static final QName QN_RECOMMENDED_AGGREGATES_IN_DATABASE = DocumentHelper
			.createQName("recommendedAggregatesInDatabase");

	private static final QName QN_RECOMMENDED_AGGREGATES_IN_MEMORY = DocumentHelper
			.createQName("recommendedAggregatesInMemory");

	private static final QName QN_META_INFO_TEXT = DocumentHelper.createQName("metaInfoText");
	private static final QName QN_META_INFO_XML = DocumentHelper.createQName("metaInfoXML");
	private static final QName QN_COUNT = DocumentHelper.createQName("count");
	private static final QName QN_COVERAGE = DocumentHelper.createQName("coverage");
	private static final QName QN_SPACE_REQUIRED = DocumentHelper
			.createQName("spaceRequired");
	private static final QName QN_RECOMMENDED_AGGREGATES = DocumentHelper
			.createQName("recommendedAggregates");
	private static final QName QN_RECOMMENDED_AGGREGATE = DocumentHelper
			.createQName("recommendedAggregate");
	private static final QName QN_NAME = DocumentHelper.createQName("name");
	private static final QName QN_SIZE = DocumentHelper.createQName("size");
	private static final QName QN_LEVELS = DocumentHelper.createQName("levels");
	private static final QName QN_LEVEL = DocumentHelper.createQName("level");
	private static final QName QN_MEASURES = DocumentHelper.createQName("measures");
	private static final QName QN_MEASURE = DocumentHelper.createQName("measure");
	private static final QName QN_AGGREGATE_ADVISOR_CURRENT_WORKLOAD_REPLY = DocumentHelper
			.createQName("aggregateAdvisorCurrentWorkloadReply");
	private static final QName QN_TIME_FRAME = DocumentHelper.createQName("timeFrame");
	private static final QName QN_START_TIME = DocumentHelper.createQName("startTime");
	private static final QName QN_END_TIME = DocumentHelper.createQName("endTime");

	private static final QName QN_PACKAGE_NAMES = DocumentHelper.createQName("packageNames");
	private static final QName QN_PACKAGE_NAME = DocumentHelper.createQName("packageName");
	private static final QName QN_REPORT_NAMES = DocumentHelper.createQName("reportNames");
	private static final QName QN_REPORT_NAME = DocumentHelper.createQName("reportName");
	private static final QName QN_USER_NAMES = DocumentHelper.createQName("userNames");
	private static final QName QN_USER_NAME = DocumentHelper.createQName("userName");

	private static final QName QN_AGGREGATE_ADVISOR_RETRIEVE_RECOMMENDATIONS_REPLY = DocumentHelper
			.createQName("aggregateAdvisorRetrieveRecommendationsReply");
	private static final QName QN_AGGREGATE_ADVISOR_RECOMMENDATIONS_REPLIES = DocumentHelper
			.createQName("aggregateAdvisorRecommendationsReplies");

	private static final QName QN_AGGREGATE_ADVISOR_STORE_RECOMMENDATION_REPLY = DocumentHelper
			.createQName("aggregateAdvisorStoreRecommendationReply");

	private static final QName QN_AGGREGATE_ADVISOR_REPLY = DocumentHelper
			.createQName("aggregateAdvisorReply");

	/**
	 * Creates a command response envelope based on the specified aggregate
	 * advisor result.
	 * 
	 * @param requestEnvelope
	 *            the request envelope
	 * @param commandName
	 *            the command name
	 * @param result
	 *            the result
	 * @return the command response envelope
	 */
	public static BIBusEnvelope createResponseEnvelope(BIBusEnvelope requestEnvelope,
			String commandName, AdvisorCommandResult result) {
		// A new envelope is always created. Only the command response element is added to its
		// body, and the request envelope is not modified here.
		BIBusEnvelope responseEnvelope = new BIBusEnvelope();

		addCommandResponseElement(requestEnvelope, responseEnvelope, commandName, result);

		return responseEnvelope;
	}

	/**
	 * Adds a command response element based on the specified aggregate
	 * advisor result.
	 * 
	 * @param requestEnvelope
	 *            the request envelope
	 * @param responseEnvelope
	 *            the response envelope to which to add the command response
	 *            element
	 * @param commandName
	 *            the command name
	 * @param result
	 *            the result
	 */
	private static void addCommandResponseElement(BIBusEnvelope requestEnvelope,
			BIBusEnvelope responseEnvelope, String commandName, AdvisorCommandResult result) {
		// The command name is written into the response element, and the reply content is then
		// chosen by that same name.
		Element commandResponseElement = ROLAPCommandResponseUtility
				.createCommandResponseElement(commandName);
		// Commands are matched by exact, case-sensitive name. commandName must not be null,
		// because equals is called on it.
		if (commandName.equals("getCurrentWorkloadForAggregateAdvisor")) {
			addAggregateAdvisorCurrentWorkloadReplyElement(commandResponseElement, result);
		} else if (commandName.equals("retrieveInitialAggregateAdvisorRecommendations")
				|| commandName.equals("retrieveSubsequentAggregateAdvisorRecommendations")) {
			addAggregateAdvisorRetrieveRecommendationsReplyElement(commandResponseElement, result);
		} else if (commandName.equals("storeAggregateAdvisorRecommendation")) {
			addAggregateAdvisorStoreRecommendationReplyElement(commandResponseElement, result);
		} else if (commandName.equals("updateAggregateAdvisorRecommendationName")
				|| commandName.equals("deleteAggregateAdvisorRecommendations")
				|| commandName.equals("replaceAggregateAdvisorSession")
				|| commandName.equals("migrateAggregateAdvisorRecommendation")) {
			addAggregateAdvisorReplyElement(commandResponseElement, result);
		} else {
			// Any command name not listed above falls through to the full recommendations reply.
			// That reply includes progress points.
			addAggregateAdvisorRecommendationsReplyElement(commandResponseElement, result);
		}
		responseEnvelope.getBody().add(commandResponseElement);
	}

	/**
	 * Adds an aggregateAdvisorRecommendationsReply element based on the
	 * specified aggregate advisor result.
	 * 
	 * @param commandResponseElement
	 *            the command response element to which to add the
	 *            aggregateAdvisorRecommendationsReply element
	 * @param result
	 *            the result
	 */
	private static void addAggregateAdvisorRecommendationsReplyElement(
			Element commandResponseElement, AdvisorCommandResult result) {
		Element aggregateAdvisorRecommendationsReplyElement = commandResponseElement
				.addElement(QN_AGGREGATE_ADVISOR_RECOMMENDATIONS_REPLY);

		// Progress points are always included in this reply.
		addResult(aggregateAdvisorRecommendationsReplyElement, result, true);
	}

	/**
	 * This writes state and messages for any result. Options, properties, progress and
	 * recommendations are added only when the result is a recommendation result. addProgressPoints
	 * controls only the progress section.
	 */
	public static void addResult(Element parentElement, AdvisorCommandResult result,
			boolean addProgressPoints) {
		addStateElement(parentElement, result.getState());
		addMessagesElement(parentElement, result.getMessages());

		// Other result types produce only state and messages.
		if (result instanceof AdvisorGetRecommendationResult) {
			addRecommendation(parentElement, (AdvisorGetRecommendationResult) result,
					addProgressPoints);
		}
	}

	/**
	 * A null state produces no state element. Otherwise the element holds the state's toString
	 * text.
	 */
	public static void addStateElement(Element parentElement, AggregateAdvisorState state) {
		if (state != null) {
			Element stateElement = parentElement.addElement(QN_STATE);
			stateElement.setText(state.toString());
		}
	}

	/**
	 * A null or empty list produces no messages element. Null entries in the list are skipped.
	 */
	public static void addMessagesElement(Element parentElement, List<String> messages) {
		if (messages != null && !messages.isEmpty()) {
			Element messagesElement = parentElement.addElement(QN_MESSAGES);

			for (String message : messages) {
				if (message != null) {
					Element messageElement = messagesElement.addElement(QN_MESSAGE);
					messageElement.setText(message);
				}
			}
		}
	}

	private static void addRecommendation(Element parentElement,
			AdvisorGetRecommendationResult result, boolean addProgressPoints) {
		addOptionsElement(parentElement, result.getOptions());
		addPropertiesElement(parentElement, result.getProperties());

		if (addProgressPoints) {
			List<AggregateAdvisorProgressPoint> progress = result.getProgress();
			// An empty or null progress list produces no progress element. Each point writes its
			// time and value as decimal text.
			if (progress != null && !progress.isEmpty()) {
				Element progressElement = parentElement.addElement(QN_PROGRESS);

				for (AggregateAdvisorProgressPoint point : progress) {
					Element pointElement = progressElement.addElement(QN_PROGRESS_POINT);

					Element timeElement = pointElement.addElement(QN_PROGRESS_TIME);
					timeElement.addText(String.valueOf(point.getProgressTime()));

					Element valueElement = pointElement.addElement(QN_PROGRESS_VALUE);
					valueElement.addText(String.valueOf(point.getProgressValue()));
				}
			}
		}

		// When recommendations are null, the whole recommendations element is left out rather than
		// written empty.
		if (result.getRecommendations() != null) {
			Element recommendationsElement = parentElement.addElement(QN_RECOMMENDATIONS);

			AdvisorRecommendations recommendations = result.getRecommendations();

			Element recommendedAggregatesInDatabaseElement = recommendationsElement
					.addElement(QN_RECOMMENDED_AGGREGATES_IN_DATABASE);
			populateAggregates(recommendedAggregatesInDatabaseElement,
					recommendations.getInDatabaseRecommendationsAsText(),
					recommendations.getInDatabaseRecommendationsAsXML(),
					recommendations.getInDatabaseAggregatesCoverage(),
					recommendations.getInDatabaseAggregatesEstimatedSize(),
					recommendations.getInDatabaseAggregates());

			// The in-memory element is added before population starts. It is therefore present in
			// the output even when population does not complete.
			Element recommendedAggregatesInMemoryElement = recommendationsElement
					.addElement(QN_RECOMMENDED_AGGREGATES_IN_MEMORY);
			try {
				StringWriter sw = new StringWriter();
				recommendations.getInMemoryRecommendationsAsXML(sw);
				// No text form is passed for in-memory recommendations, so no metaInfoText element
				// is written for them. Only the XML form, written into the StringWriter, is used.
				populateAggregates(recommendedAggregatesInMemoryElement, null, sw.toString(),
						recommendations.getInMemoryAggregatesCoverage(),
						recommendations.getInMemoryAggregatesEstimatedSize(),
						recommendations.getInMemoryAggregates());
				sw.close();
			} catch (Exception e) {
				;
			}

		}
	}

	/**
	 * Adds an options element based on the specified options.
	 * 
	 * @param parentElement
	 *            the parent element to which to add the options element
	 * @param options
	 *            the options
	 */
	public static void addOptionsElement(Element parentElement, Map<String, String> options) {
		if (options != null && !options.isEmpty()) {
			Element optionsElement = parentElement.addElement(QN_OPTIONS);

			// Options are written in the map's iteration order. Each option becomes a name element
			// followed by a value element.
			Set<String> optionNames = options.keySet();
			for (String optionName : optionNames) {
				String optionValue = options.get(optionName);

				Element optionElement = optionsElement.addElement(QN_OPTION);
				Element nameElement = optionElement.addElement(QN_NAME);
				nameElement.setText(optionName);
				Element valueElement = optionElement.addElement(QN_VALUE);
				valueElement.setText(optionValue);
			}
		}
	}

	/**
	 * Adds a properties element based on the specified properties.
	 * 
	 * @param parentElement
	 *            the parent element to which to add the properties element
	 * @param properties
	 *            the properties
	 */
	public static void addPropertiesElement(Element parentElement, Properties properties) {
		if (properties != null && !properties.isEmpty()) {
			Element propertiesElement = parentElement.addElement(QN_PROPERTIES);

			// stringPropertyNames returns only entries whose key and value are both strings, and
			// it includes defaults. The isEmpty check above looks only at directly set entries.
			// Properties holding only defaults therefore produce no element at all.
			Set<String> propertyNames = properties.stringPropertyNames();
			for (String propertyName : propertyNames) {
				String propertyValue = properties.getProperty(propertyName);

				Element propertyElement = propertiesElement.addElement(QN_PROPERTY);
				Element nameElement = propertyElement.addElement(QN_NAME);
				nameElement.setText(propertyName);
				Element valueElement = propertyElement.addElement(QN_VALUE);
				valueElement.setText(propertyValue);
			}
		}
	}

	/**
	 * Populates the aggregates element based on the specified information.
	 * 
	 * @param recommendedAggregatesInElement
	 *            the recommendedAggregatesIn element to which to add the
	 *            aggregates information
	 * @param metaInfoText
	 *            the meta information text
	 * @param metaInfoXML
	 *            the meta information XML
	 * @param coverage
	 *            the coverage
	 * @param spaceRequired
	 *            the space required
	 * @param aggregates
	 *            the aggregates
	 */
	private static void populateAggregates(Element recommendedAggregatesInElement,
			String metaInfoText, String metaInfoXML, long coverage, long spaceRequired,
			List<Aggregate> aggregates) {
		// The text form is optional and is wrapped in CDATA, so its characters are not escaped.
		if (metaInfoText != null) {
			Element metaInfoTextElement = recommendedAggregatesInElement
					.addElement(QN_META_INFO_TEXT);
			metaInfoTextElement.addCDATA(metaInfoText);
		}

		// The XML form is stored as escaped element text, not as parsed child elements. A client
		// must parse it again to use it as XML.
		Element metaInfoXMLElement = recommendedAggregatesInElement.addElement(QN_META_INFO_XML);
		metaInfoXMLElement.setText(metaInfoXML);

		Element countElement = recommendedAggregatesInElement.addElement(QN_COUNT);
		// The count is the list size, including any entries. The aggregates list must be non-null,
		// and so must each aggregate's level and measure lists. Null levels and measures are
		// skipped, so the number of child elements can be smaller than the lists' sizes.
		countElement.addText(String.valueOf(aggregates.size()));
		Element coverageElement = recommendedAggregatesInElement.addElement(QN_COVERAGE);
		coverageElement.addText(String.valueOf(coverage));
		Element spaceRequiredElement = recommendedAggregatesInElement
				.addElement(QN_SPACE_REQUIRED);
		spaceRequiredElement.addText(String.valueOf(spaceRequired));

		Element recommendedAggregatesElement = recommendedAggregatesInElement
				.addElement(QN_RECOMMENDED_AGGREGATES);
		for (Aggregate aggr : aggregates) {
			Element recommendedAggregateElement = recommendedAggregatesElement
					.addElement(QN_RECOMMENDED_AGGREGATE);

			Element nameElement = recommendedAggregateElement.addElement(QN_NAME);
			nameElement.addText(aggr.getName());
			Element sizeElement = recommendedAggregateElement.addElement(QN_SIZE);
			sizeElement.addText(String.valueOf(aggr.getEstimatedSize()));

			Element levelsElement = recommendedAggregateElement.addElement(QN_LEVELS);
			List<ROLAPMetaLevel> levels = aggr.getLevels();
			// Null levels are skipped, so the levels element can be empty.
			for (ROLAPMetaLevel lvl : levels) {
				if (lvl != null) {
					Element levelElement = levelsElement.addElement(QN_LEVEL);
					levelElement.addText(lvl.getName());
				}
			}

			Element measuresElement = recommendedAggregateElement.addElement(QN_MEASURES);
			List<ROLAPMetaMeasure> measures = aggr.getMeasures();
			// Null measures are skipped, so the measures element can be empty.
			for (ROLAPMetaMeasure measure : measures) {
				if (measure != null) {
					Element measureElement = measuresElement.addElement(QN_MEASURE);
					measureElement.addText(measure.getName());
				}
			}
		}
	}

	/**
	 * Adds an aggregateAdvisorCurrentWorkloadReply element based on the
	 * specified aggregate advisor result.
	 * 
	 * @param commandResponseElement
	 *            the command response element to which to add the
	 *            aggregateAdvisorCurrentWorkloadReply element
	 * @param result
	 *            the result
	 */
	private static void addAggregateAdvisorCurrentWorkloadReplyElement(
			Element commandResponseElement, AdvisorCommandResult result) {
		Element aggregateAdvisorCurrentWorkloadReplyElement = commandResponseElement
				.addElement(QN_AGGREGATE_ADVISOR_CURRENT_WORKLOAD_REPLY);

		// For other result types the reply element is left empty.
		if (result instanceof AdvisorGetCurrentWorkloadResult) {
			addCurrentWorkload(aggregateAdvisorCurrentWorkloadReplyElement,
					(AdvisorGetCurrentWorkloadResult) result);
		}
	}

	/**
	 * Populates the aggregateAdvisorCurrentWorkloadReply element based on the
	 * specified aggregate advisor result.
	 * 
	 * @param aggregateAdvisorCurrentWorkloadReplyElement
	 *            the aggregateAdvisorCurrentWorkloadReply element to which to
	 *            add the current workload information
	 * @param result
	 *            the result
	 */
	private static void addCurrentWorkload(Element aggregateAdvisorCurrentWorkloadReplyElement,
			AdvisorGetCurrentWorkloadResult result) {
		Element timeFrameElement = aggregateAdvisorCurrentWorkloadReplyElement
				.addElement(QN_TIME_FRAME);
		Element startTimeElement = timeFrameElement.addElement(QN_START_TIME);
		// Start and end times are written with String.valueOf, exactly as the result returns them,
		// with no date formatting.
		startTimeElement.setText(String.valueOf(result.getStartTime()));
		Element endTimeElement = timeFrameElement.addElement(QN_END_TIME);
		endTimeElement.setText(String.valueOf(result.getEndTime()));

		// Each name list is written only when it is non-null and non-empty. Null names are
		// skipped, so a wrapper element can still end up with no children.
		List<String> packages = result.getPackageNames();
		if (packages != null && !packages.isEmpty()) {
			Element namesElement = aggregateAdvisorCurrentWorkloadReplyElement
					.addElement(QN_PACKAGE_NAMES);
			for (String packageName : packages) {
				if (packageName != null) {
					Element nameElement = namesElement.addElement(QN_PACKAGE_NAME);
					nameElement.setText(packageName);
				}
			}
		}

		List<String> reports = result.getReportNames();
		if (reports != null && !reports.isEmpty()) {
			Element namesElement = aggregateAdvisorCurrentWorkloadReplyElement
					.addElement(QN_REPORT_NAMES);
			for (String reportName : reports) {
				if (reportName != null) {
					Element nameElement = namesElement.addElement(QN_REPORT_NAME);
					nameElement.setText(reportName);
				}
			}
		}

		List<String> users = result.getUserNames();
		if (users != null && !users.isEmpty()) {
			Element namesElement = aggregateAdvisorCurrentWorkloadReplyElement
					.addElement(QN_USER_NAMES);
			for (String userName : users) {
				if (userName != null) {
					Element nameElement = namesElement.addElement(QN_USER_NAME);
					nameElement.setText(userName);
				}
			}
		}
	}

	/**
	 * Adds an aggregateAdvisorRetrieveRecommendationsReply element based on the
	 * specified aggregate advisor result.
	 * 
	 * @param commandResponseElement
	 *            the command response element to which to add the
	 *            aggregateAdvisorRetrieveRecommendationsReply element
	 * @param result
	 *            the result
	 */
	private static void addAggregateAdvisorRetrieveRecommendationsReplyElement(
			Element commandResponseElement, AdvisorCommandResult result) {
		Element aggregateAdvisorRetrieveRecommendationsReplyElement = commandResponseElement
				.addElement(QN_AGGREGATE_ADVISOR_RETRIEVE_RECOMMENDATIONS_REPLY);

		// Add the state element
		addStateElement(aggregateAdvisorRetrieveRecommendationsReplyElement, result.getState());

		if (result instanceof AdvisorRetrieveInitialRecommendationsResult) {
			addAdvisorRetrieveInitialRecommendationsResult(
					aggregateAdvisorRetrieveRecommendationsReplyElement,
					(AdvisorRetrieveInitialRecommendationsResult) result);
		} else if (result instanceof AdvisorRetrieveSubsequentRecommendationsResult) {
			addAdvisorRetrieveSubsequentRecommendationsResult(
					aggregateAdvisorRetrieveRecommendationsReplyElement,
					(AdvisorRetrieveSubsequentRecommendationsResult) result);
		} else {
			// Any other result type gets only its state and messages.
			addMessagesElement(aggregateAdvisorRetrieveRecommendationsReplyElement,
					result.getMessages());
		}
	}

	/**
	 * Populates the aggregateAdvisorRetrieveRecommendationsReply element based
	 * on the specified aggregate advisor result.
	 * 
	 * @param aggregateAdvisorRetrieveRecommendationsReplyElement
	 *            the aggregateAdvisorRetrieveRecommendationsReply element to
	 *            which to add the aggregate advisor recommendations replies
	 * @param result
	 *            the result
	 */
	private static void addAdvisorRetrieveInitialRecommendationsResult(
			Element aggregateAdvisorRetrieveRecommendationsReplyElement,
			AdvisorRetrieveInitialRecommendationsResult result) {
		// The size stays 0 for a null list, so the loop below is skipped instead of iterating over
		// null.
		int recommendationResultsSize = 0;
		List<AdvisorGetRecommendationResult> recommendationResults = result
				.getRecommendationResults();
		if (recommendationResults != null) {
			recommendationResultsSize = recommendationResults.size();
		}
		// %,d formats with the default locale's grouping separator, for example 1234 becomes
		// "1,234". The size is 0 when the list is null.
		LOGGER.log(String.format("Started adding %,d recommendation results to the response",
				recommendationResultsSize));

		// This element is created detached and attached only when at least one result was added.
		// Because the messages element is added first, it comes before the replies in the output.
		Element aggregateAdvisorRecommendationsRepliesElement = DocumentHelper
				.createElement(QN_AGGREGATE_ADVISOR_RECOMMENDATIONS_REPLIES);

		// Each result is written through the same path as a single recommendations reply, so
		// progress points are included for every one.
		if (recommendationResultsSize > 0) {
			// Add each recommendation result
			for (AdvisorGetRecommendationResult recommendationResult : recommendationResults) {
				addAggregateAdvisorRecommendationsReplyElement(
						aggregateAdvisorRecommendationsRepliesElement, recommendationResult);
			}
		}

		addMessagesElement(aggregateAdvisorRetrieveRecommendationsReplyElement,
				result.getMessages());

		// Now add the whole aggregateAdvisorRecommendationsReplies if
		// necessary.
		// This is done so that if there was nothing added above we don't end
		// with an empty element.
		if (aggregateAdvisorRecommendationsRepliesElement.nodeCount() > 0) {
			aggregateAdvisorRetrieveRecommendationsReplyElement
					.add(aggregateAdvisorRecommendationsRepliesElement);
		}

		LOGGER.log(String.format("Finished adding %,d recommendation results to the response",
				recommendationResultsSize));
	}

	/**
	 * Populates the aggregateAdvisorRetrieveRecommendationsReply element based
	 * on the specified aggregate advisor result.
	 * 
	 * @param aggregateAdvisorRetrieveRecommendationsReplyElement
	 *            the aggregateAdvisorRetrieveRecommendationsReply element to
	 *            which to add the aggregate advisor recommendations replies
	 * @param result
	 *            the result
	 */
	private static void addAdvisorRetrieveSubsequentRecommendationsResult(
			Element aggregateAdvisorRetrieveRecommendationsReplyElement,
			AdvisorRetrieveSubsequentRecommendationsResult result) {
		// The size stays 0 for a null list, so the loop below is skipped instead of iterating over
		// null.
		int recommendationFilesSize = 0;
		List<File> recommendationFiles = result.getRecommendationFilesToReturn();
		if (recommendationFiles != null) {
			recommendationFilesSize = recommendationFiles.size();
		}
		LOGGER.log(String.format("Started adding %,d recommendation files to the response",
				recommendationFilesSize));

		List<String> messages = new ArrayList<String>();

		// This element is created detached and attached only when at least one file produced a
		// reply. Because the messages element is added first, it comes before the replies in the
		// output.
		Element aggregateAdvisorRecommendationsRepliesElement = DocumentHelper
				.createElement(QN_AGGREGATE_ADVISOR_RECOMMENDATIONS_REPLIES);

		if (recommendationFilesSize > 0) {
			// Add each recommendation file
			for (File recommendationFile : recommendationFiles) {
				addAggregateAdvisorRecommendationsReplyElement(
						aggregateAdvisorRecommendationsRepliesElement, recommendationFile, messages);
			}
		}

		// The messages from the result must be combined with the messages from
		// the addAggregateAdvisorRecommendationsReplyElement calls.
		messages.addAll(result.getMessages());

		addMessagesElement(aggregateAdvisorRetrieveRecommendationsReplyElement, messages);

		// Now add the whole aggregateAdvisorRecommendationsReplies if
		// necessary.
		// This is done so that if there was nothing added above we don't end
		// with an empty element.
		if (aggregateAdvisorRecommendationsRepliesElement.nodeCount() > 0) {
			aggregateAdvisorRetrieveRecommendationsReplyElement
					.add(aggregateAdvisorRecommendationsRepliesElement);
		}

		LOGGER.log(String.format("Finished adding %,d recommendation files to the response",
				recommendationFilesSize));
	}

	/**
	 * Adds an aggregateAdvisorRecommendationsReply element based on the
	 * specified information.
	 * 
	 * @param parentElement
	 *            the parent element to which to add the
	 *            aggregateAdvisorRecommendationsReply element
	 * @param recommendationFile
	 *            the recommendation file
	 * @param messages
	 *            the messages list to which to add messages, if necessary
	 */
	private static void addAggregateAdvisorRecommendationsReplyElement(Element parentElement,
			File recommendationFile, List<String> messages) {
		// A null file is skipped silently. It produces no reply element and no message.
		if (recommendationFile == null) {
			return;
		}

		String recommendationFileName = recommendationFile.getAbsolutePath();
		// The file size is read only for this log line. A missing file reports a length of 0 and
		// is not treated as an error here.
		LOGGER.log(String.format("Adding recommendation file %s with size %,d bytes to the response",
				recommendationFileName, recommendationFile.length()));

		try {
			List<Element> aggregateAdvisorRecommendationsReplyChildElements = RecommendationFileUtility
					.getRecommendationFileElements(recommendationFile);
			// A null or empty element list produces no reply element for this file and adds no
			// message; it is only logged.
			if (aggregateAdvisorRecommendationsReplyChildElements != null
					&& !aggregateAdvisorRecommendationsReplyChildElements.isEmpty()) {
				Element aggregateAdvisorRecommendationsReplyElement = DocumentHelper
						.createElement(QN_AGGREGATE_ADVISOR_RECOMMENDATIONS_REPLY);

				// Each child element read from the file is added directly under a new reply
				// element. The file's contents are passed through as they are, not rebuilt from a
				// result object.
				for (Element aggregateAdvisorRecommendationsReplyChildElement : aggregateAdvisorRecommendationsReplyChildElements) {
					aggregateAdvisorRecommendationsReplyElement
							.add(aggregateAdvisorRecommendationsReplyChildElement);
				}

				parentElement.add(aggregateAdvisorRecommendationsReplyElement);

				LOGGER.log(String.format("Added recommendation file %s to the response",
						recommendationFileName));

			} else {
				LOGGER.log(String.format("Did not add recommendation file %s to the response",
						recommendationFileName));
			}
		} catch (Exception ex) {
			LOGGER.log(LogLevel.ERROR, String.format(
					"Could not add recommendation file %s to the response.", recommendationFileName), ex);
			XQERuntimeException xqeRuntimeException = new XQERuntimeException(
					XQEMessageKeys.ROL_RecommendationCouldNotBeRetrieved, ex,
					recommendationFileName, ex);
			messages.add(xqeRuntimeException.getLocalizedMessage());
		}
	}

	/**
	 * Adds an aggregateAdvisorStoreRecommendationReply element based on the
	 * specified aggregate advisor result.
	 * 
	 * @param commandResponseElement
	 *            the command response element to which to add the
	 *            aggregateAdvisorStoreRecommendationReply element
	 * @param result
	 *            the result
	 */
	private static void addAggregateAdvisorStoreRecommendationReplyElement(
			Element commandResponseElement, AdvisorCommandResult result) {
		Element aggregateAdvisorStoreRecommendationReplyElement = commandResponseElement
				.addElement(QN_AGGREGATE_ADVISOR_STORE_RECOMMENDATION_REPLY);

		// Add the state element
		addStateElement(aggregateAdvisorStoreRecommendationReplyElement, result.getState());

		// For other result types only state and messages are written.
		if (result instanceof AdvisorStoreRecommendationResult) {
			AdvisorStoreRecommendationResult storeRecommendationResult = (AdvisorStoreRecommendationResult) result;

			// Populate the aggregateAdvisorRecommendationsReply element

			File recommendationFile = storeRecommendationResult.getRecommendationFile();
			// The result's messages are copied into a new list. Any failure messages the helper
			// appends for the file then go into this copy, not into the result's own list.
			List<String> messages = new ArrayList<String>(result.getMessages());
			// This holder element lets the file-based helper be reused unchanged. The reply is
			// built here first and moved into the real reply only if the helper produced
			// something.
			Element tempParentElement = DocumentHelper.createElement("tempParentElement");

			addAggregateAdvisorRecommendationsReplyElement(tempParentElement, recommendationFile,
					messages);

			addMessagesElement(aggregateAdvisorStoreRecommendationReplyElement, messages);

			// Now add the child node if necessary
			// This is done so that if there was nothing added above we don't
			// end
			// with an empty element.
			if (tempParentElement.nodeCount() > 0) {
				// The temporary parent holds at most one child, because the helper adds either one
				// reply element or nothing. The node must be detached before it is added here,
				// since a dom4j node can belong to only one parent at a time.
				aggregateAdvisorStoreRecommendationReplyElement.add(tempParentElement.node(0)
						.detach());
			}
		} else {
			addMessagesElement(aggregateAdvisorStoreRecommendationReplyElement,
					result.getMessages());
		}
	}

	/**
	 * Adds an aggregateAdvisorReply element based on the specified
	 * aggregate advisor result.
	 * 
	 * @param commandResponseElement
	 *            the command response element to which to add the
	 *            aggregateAdvisorReply element
	 * @param result
	 *            the result
	 */
	private static void addAggregateAdvisorReplyElement(Element commandResponseElement,
			AdvisorCommandResult result) {
		// These commands report only state and messages. No command-specific data is added.
		Element aggregateAdvisorReplyElement = commandResponseElement
				.addElement(QN_AGGREGATE_ADVISOR_REPLY);

		// Add the state element
		addStateElement(aggregateAdvisorReplyElement, result.getState());

		addMessagesElement(aggregateAdvisorReplyElement, result.getMessages());
	}
}
