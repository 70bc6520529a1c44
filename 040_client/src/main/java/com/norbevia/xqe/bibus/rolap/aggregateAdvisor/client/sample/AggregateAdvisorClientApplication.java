package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.mfw4j.utilities.ThreadSafeDateFormat;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorConstants;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorProgressPoint;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorPropertyName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorClient;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorCurrentWorkloadReply;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorOption;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorOptionFactory;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorProperty;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorRecommendations;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorRecommendationsReply;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorRecommendedAggregate;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorRecommendedAggregates;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorReply;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorRetrieveRecommendationsReply;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorStoreRecommendationReply;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACException;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACMessageKeys;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACRuntimeException;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample.log.LogFormatter;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample.util.HeaderUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import javax.xml.soap.SOAPException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A command-line sample client. It parses options into static fields, builds a dispatcher URL and
 * a BiBusHeader, then runs exactly one aggregate-advisor command. It prints every request and
 * reply, and saves recommendation files where the command produces them. It uses static state, so
 * one run handles one command.
 */
public class AggregateAdvisorClientApplication
{
    //
    // Constants
    //

    /**
     * Delimiter for items in strings.
     */
    private static final String DELIMITER = ";";

    /**
     * Response tag.
     */
    private static final String RESPONSE = "RESPONSE";

    /**
     * Double space.
     */
    private static final String DS = "  ";

    /**
     * Recommended aggregates type in database.
     */
    private static final String RECOMMENDED_AGGREGATES_TYPE_IN_DATABASE = "Database";

    /**
     * Recommended aggregates type in memory.
     */
    private static final String RECOMMENDED_AGGREGATES_TYPE_IN_MEMORY = "Memory";

    /**
     * String for "None".
     */
    private static final String OUTPUT_STRING_NONE = "None";

    /**
     * Default wait time (in milliseconds).
     */
    private static final String DEFAULT_WAIT_TIME = "1000";

    /**
     * Date service format + space + time service format.
     */
    public static final ThreadSafeDateFormat DATE_TIME_FORMAT = new ThreadSafeDateFormat(String.format("%s %s", AggregateAdvisorConstants.WORKLOAD_LOG_DATE_FORMAT.toPattern(), AggregateAdvisorConstants.WORKLOAD_LOG_TIME_FORMAT.toPattern()));

    /**
     * Time service format.
     */
    public static final ThreadSafeDateFormat TIME_FORMAT = AggregateAdvisorConstants.WORKLOAD_LOG_TIME_FORMAT;

    /**
     * Format for the exception message.
     */
    private static final String MSG_ARG_IS_INVALID = "Invalid %s: %s";

    /**
     * Prefix for usage message.
     */
    private static final String USAGE_PREFIX = "Usage: ";

    /**
     * Padding between the left edge and the usage description.
     */
    private static final int USAGE_DESCRIPTION_PADDING = 1;

    /**
     * Width of message.
     */
    private static final int USAGE_WIDTH = 79;

    /**
     * Charset for UTF-8 files.
     */
    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    //
    // Variables
    //

    private static Options commandLineOptions;

    /**
     * Set once by parseArgs. It is always a known command afterwards, because unknown values exit
     * the process.
     */
    private static AggregateAdvisorCommand command;

    private static String host;

    private static int port;

    private static String namespace;

    private static String user;

    private static String password;

    /**
     * Stays null when the option is not given. It is passed as is to HeaderUtility.
     */
    private static String locale = null;

    private static String logLevel = null;

    private static String logFile = null;

    private static String cubeName;

    private static String outputDirectoryName;

    private static String inputFileName;

    private static String recommendationIDToUpdate;

    private static String recommendationName;

    /**
     * Never null after parseArgs. It is empty when the option is absent.
     */
    private static List<String> recommendationIDsToDelete;

    private static String sessionID;

    /**
     * Poll interval in milliseconds. Never negative, and 1000 by default.
     */
    private static int waitTime;

    /**
     * Filled during parsing with options in command-line order. retrieveRecommendations also
     * appends USER_ID to it.
     */
    private static List<AggregateAdvisorOption> aggregateAdvisorOptions = new ArrayList<AggregateAdvisorOption>();

    /**
     * Milliseconds after the poll loop starts before a stop with true may be sent. It applies only
     * while the advisor is optimizing.
     */
    private static int stopWaitTime;

    /**
     * Milliseconds after the poll loop starts before a stop with false is sent, whatever the
     * state.
     */
    private static int cancelWaitTime;

    /**
     * Used as the default for both stop and cancel times. Integer.MAX_VALUE ms is about 24.8 days,
     * so when neither option is given, no stop or cancel request is ever sent in practice.
     */
    private static final String DEFAULT_STOP_CANCEL_WAIT_TIME = String.valueOf(Integer.MAX_VALUE);

    /**
     * Format for printing a stop request.
     */
    private static final String OUTPUT_STRING_STOP_REQUEST = "stopAggregateAdvisor(%s)";

    //
    // Methods
    //

    public static void main(String[] args) throws Exception
    {
        // parse arguments.
        parseArgs(args);

        // setup logging.
        setupLogging();

        // create dispatcher URL
        URL dispatcherURL = new URL("http", host, port, "/p2pd/servlet/dispatch");

        // get BiBusHeader
        BiBusHeader biBusHeader = HeaderUtility.getBiBusHeader(dispatcherURL, namespace, user, password, locale);
        
        // create a new client.
        AggregateAdvisorClient advisorClient = new AggregateAdvisorClient(dispatcherURL, biBusHeader);

        // Exactly one command runs per invocation. command is never null here, because parseArgs
        // exits on an unknown command.
        if (command == AggregateAdvisorCommand.START_ADVISOR)
        {
            // start.
            startAdvisorAndGetRecommendations(advisorClient);
        }
        else if (command == AggregateAdvisorCommand.GET_CURRENT_WORKLOAD)
        {
            // get current workload.
            getCurrentWorkloadForAggregateAdvisor(advisorClient);
        }
        else if (command == AggregateAdvisorCommand.RETRIEVE_RECOMMENDATIONS)
        {
            // retrieve recommendations.
            retrieveRecommendations(advisorClient);
        }
        else if (command == AggregateAdvisorCommand.STORE_RECOMMENDATION)
        {
            // store recommendation.
            storeRecommendation(advisorClient);
        }
        else if (command == AggregateAdvisorCommand.MIGRATE_RECOMMENDATION)
        {
            // migrate recommendation
            migrateRecommendation(advisorClient);
        }
        else if (command == AggregateAdvisorCommand.UPDATE_RECOMMENDATION_NAME)
        {
            // update recommendation name
            updateRecommendationName(advisorClient);
        }
        else if (command == AggregateAdvisorCommand.DELETE_RECOMMENDATIONS)
        {
            // delete recommendations
            deleteRecommendations(advisorClient);
        }
        else if (command == AggregateAdvisorCommand.REPLACE_SESSION)
        {
            // replace session
            replaceSession(advisorClient);
        }
    }

    /**
     * Sets up logging.
     * 
     * @throws IOException 
     */
    private static void setupLogging() throws IOException
    {
        // Level.parse accepts a level name such as FINE or a number. Any other value prints the
        // usage and exits, so logging is never left half-configured.
        if ((logLevel != null) && (logLevel.length() > 0))
        {
            // The level is set only when a non-empty value was given. Otherwise the client logger
            // keeps its existing level.
            try
            {
                // set the log level.
                AggregateAdvisorClient.getLogger().setLevel(Level.parse(logLevel));
            }
            catch (IllegalArgumentException ex)
            {
                println(String.format(MSG_ARG_IS_INVALID, AggregateAdvisorCommandLineOption.LOGLEVEL.getName(), logLevel));
                println("");
                printUsage();
            }
        }

        // The file is opened before any request is sent, so an unwritable path fails the run with
        // an IOException from main.
        if ((logFile != null) && (logFile.length() > 0))
        {
            // create a new FileHandler.
            FileHandler fileHandler = new FileHandler(logFile);

            // set the formatter.
            fileHandler.setFormatter(new LogFormatter());

            // set the handler.
            AggregateAdvisorClient.getLogger().setHandler(fileHandler);
        }
    }

    /**
     * Gets the current workload for the aggregate advisor.
     * 
     * @param advisorClient
     * 
     * @throws SOAPException
     */
    private static void getCurrentWorkloadForAggregateAdvisor(AggregateAdvisorClient advisorClient) throws SOAPException
    {
        // print request.
        printRequest(String.format("getCurrentWorkloadForAggregateAdvisor(%s)", cubeName));

        // get the current workload for the aggregate advisor.
        AggregateAdvisorCurrentWorkloadReply reply = advisorClient.getCurrentWorkloadForAggregateAdvisor(cubeName);

        // print the reply.
        printReply(reply);
    }

    /**
     * Starts the aggregate advisor and gets recommendations.
     * 
     * @param advisorClient
     * 
     * @throws SOAPException 
     */
    private static void startAdvisorAndGetRecommendations(AggregateAdvisorClient advisorClient) throws SOAPException
    {
        // create properties.
        List<AggregateAdvisorProperty> properties = createProperties();

        // print request.
        printRequest(String.format("startAggregateAdvisor(%s, %s, %s)", cubeName, properties, aggregateAdvisorOptions));

        // start the aggregate advisor.
        AggregateAdvisorRecommendationsReply reply = advisorClient.startAggregateAdvisor(cubeName, properties, aggregateAdvisorOptions);

        // print the reply.
        printReply(reply, true);

        // get recommendations or stop advisor.
        getRecommendationsOrStopAdvisor(advisorClient, reply);
    }

    /**
     * Gets recommendations or stop advisor
     * 
     * @param advisorClient
     * @param reply
     * 
     * @throws SOAPException
     */
    private static void getRecommendationsOrStopAdvisor(AggregateAdvisorClient advisorClient, AggregateAdvisorRecommendationsReply reply) throws SOAPException
    {
        // Polling loop. It runs until the server reports a done state. While the loop runs, a null
        // reply counts as "not done": replaceSession passes null, so at least one request is
        // always sent. On each pass the loop sleeps for waitTime ms and then sends exactly one
        // request, chosen in this order. First, a stop with true, only after stopWaitTime ms and
        // only while the last reply says the advisor is optimizing. Second, a stop with false once
        // cancelWaitTime ms have passed. Otherwise, a plain get. For example, with waitTime=1000,
        // stopWaitTime=5000 and the advisor optimizing, the first stop goes out on the poll at
        // about 6 s, because elapsed time must be strictly greater than 5000. Elapsed time is
        // measured from the loop start, not from the start request.
        try
        {
            // save start time.
            long startAdvisorTime = System.currentTimeMillis();

            // while ((reply is null or not done)...
            while ((reply == null) || (!reply.getState().isDone()))
            {
                // sleep.
                Thread.sleep(waitTime);

                // get elapsed time.
                long elapsedTime = System.currentTimeMillis() - startAdvisorTime;

                // if (elapsed time passes the stop wait time...
                if ((elapsedTime > stopWaitTime) && ((reply != null) && (reply.getState().isOptimizing())))
                {
                    // print request.
                    printRequest(String.format(OUTPUT_STRING_STOP_REQUEST, "true"));

                    // stop the aggregate advisor recommendations.
                    reply = advisorClient.stopAggregateAdvisorRecommendations(true);
                }
                else if (elapsedTime > cancelWaitTime)
                {
                    // print request.
                    printRequest(String.format(OUTPUT_STRING_STOP_REQUEST, "false"));

                    // stop the aggregate advisor recommendations.
                    reply = advisorClient.stopAggregateAdvisorRecommendations(false);
                }
                else
                {
                    // print request.
                    printRequest("getAggregateAdvisorRecommendations()");

                    // get the aggregate advisor recommendations.
                    reply = advisorClient.getAggregateAdvisorRecommendations();
                }

                // print the reply.
                printReply(reply, true);
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupted sleep ends the run with an AACRuntimeException. No stop request is
            // sent.
            println(ie.getMessage());
            println("");
            throw new AACRuntimeException(AACMessageKeys.INT_ThreadSleepFailed);
        }

        // The loop leaves only with a non-null reply that is done, so reply is never null here.
        // Files are written only after the final reply, not for intermediate ones.
        saveRecommendations(reply);
    }

    /**
     * Retrieves recommendations.
     * 
     * @param advisorClient
     * 
     * @throws Exception
     */
    private static void retrieveRecommendations(AggregateAdvisorClient advisorClient) throws Exception
    {
        // if (we have a user ID)
        if (user != null)
        {
            // add user ID option
            aggregateAdvisorOptions.add(AggregateAdvisorOptionFactory.createOption(AggregateAdvisorOptionName.USER_ID, user));
        }
        else
        {
            // add user ID option
            aggregateAdvisorOptions.add(AggregateAdvisorOptionFactory.createOption(AggregateAdvisorOptionName.USER_ID, "Anonymous"));
        }

        // print request.
        printRequest(String.format("retrieveInitialAggregateAdvisorRecommendations(%s)", aggregateAdvisorOptions));

        // retrieve (initial) aggregate advisor recommendations.
        AggregateAdvisorRetrieveRecommendationsReply reply = advisorClient.retrieveInitialAggregateAdvisorRecommendations(aggregateAdvisorOptions);

        // process reply.
        processReply(reply);

        // The initial reply has already been processed above. Each later batch is printed and
        // saved before the done state is checked again, so every batch is handled once.
        try
        {
            // while (not all recommendations retrieved)...
            while (!reply.getState().isDone())
            {
                // sleep.
                Thread.sleep(waitTime);

                // print request.
                printRequest("retrieveSubsequentAggregateAdvisorRecommendations()");

                // retrieve subsequent aggregate advisor recommendations.
                reply = advisorClient.retrieveSubsequentAggregateAdvisorRecommendations();

                // process reply.
                processReply(reply);
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupted sleep ends retrieval. Batches already processed stay saved.
            println(ie.getMessage());
            println("");
            throw new AACRuntimeException(AACMessageKeys.INT_ThreadSleepFailed);
        }
    }

    /**
     * Store recommendation.
     * 
     * @param advisorClient
     * 
     * @throws Exception 
     */
    private static void storeRecommendation(AggregateAdvisorClient advisorClient) throws Exception
    {
        // get the root element of the file
        Element rootElement = getRootElement(inputFileName);

        // Nothing is sent when the input file is missing. The message was already printed.
        if (rootElement == null)
        {
            return;
        }

        // extract properties.
        List<AggregateAdvisorProperty> properties = extractProperties(rootElement);

        // extract recommendations.
        AggregateAdvisorRecommendations recommendations = extractRecommendations(rootElement);

        // print request.
        printRequest(String.format("storeAggregateAdvisorRecommendation(%s)", inputFileName));

        // store the aggregate advisor recommendation from the file.
        AggregateAdvisorStoreRecommendationReply storeRecommendationReply = advisorClient.storeAggregateAdvisorRecommendation(properties, recommendations);

        // process reply.
        processReply(storeRecommendationReply);
    }

    /**
     * Migrate recommendation.
     * 
     * @param advisorClient
     * 
     * @throws Exception
     */
    private static void migrateRecommendation(AggregateAdvisorClient advisorClient) throws Exception
    {
        // get the root element of the file
        Element rootElement = getRootElement(inputFileName);

        // Nothing is sent when the input file is missing. The message was already printed.
        if (rootElement == null)
        {
            return;
        }

        // extract state.
        AggregateAdvisorState state = extractState(rootElement);

        // extract messages.
        List<String> messages = extractMessages(rootElement);

        // extract options.
        List<AggregateAdvisorOption> options = extractOptions(rootElement);

        // extract properties.
        List<AggregateAdvisorProperty> properties = extractProperties(rootElement);

        // extract recommendations.
        AggregateAdvisorRecommendations recommendations = extractRecommendations(rootElement);

        // create a AggregateAdvisorRecommendationsReply object.
        AggregateAdvisorRecommendationsReply recommendationsReply = createAggregateAdvisorRecommendationsReply(state, messages, options, properties, recommendations);

        // print request.
        printRequest(String.format("migrateAggregateAdvisorRecommendation(%s)", inputFileName));

        // migrate the aggregate advisor recommendation.
        AggregateAdvisorReply migrateRecommendationReply = advisorClient.migrateAggregateAdvisorRecommendation(recommendationsReply);

        // print reply to migrate recommendation.
        printAggregateAdvisorReply(migrateRecommendationReply);
    }

    /**
     * Returns null after printing a message when the file does not exist. Parse errors propagate
     * as exceptions.
     */
    private static Element getRootElement(String fileName) throws Exception
    {
        // create a File object from the file name.
        File file = new File(fileName);

        // Callers return quietly on null, so a wrong path sends no request to the server.
        if (!file.exists())
        {
            println(String.format("The file \"%s\" does not exist.", fileName));
            return null;
        }

        // create an XML input stream from the file.
        SAXReader saxReader = new SAXReader();

        // do not resolve external entities or DTDs.
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External entities and external DTDs are turned off, so reading the input file never
        // fetches other files or URLs.
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // dom4j raises a DocumentException on malformed XML, which ends the command.
        Document document = saxReader.read(file);

        // get the root element.
        return document.getRootElement();
    }

    /**
     * Creates the aggregate advisor recommendations reply object.
     * 
     * @param state
     * @param messages
     * @param options
     * @param properties
     * @param recommendations
     * 
     * @return the aggregate advisor recommendations reply object.
     */
    private static AggregateAdvisorRecommendationsReply createAggregateAdvisorRecommendationsReply(AggregateAdvisorState state, List<String> messages, List<AggregateAdvisorOption> options, List<AggregateAdvisorProperty> properties, AggregateAdvisorRecommendations recommendations)
    {
        // create a AggregateAdvisorRecommendationsReply object.
        AggregateAdvisorRecommendationsReply reply = new AggregateAdvisorRecommendationsReply();

        // set state.
        reply.setState(state);

        // set messages.
        for (String message : messages)
        {
            reply.addMessage(message);
        }

        // set options.
        for (AggregateAdvisorOption option : options)
        {
            reply.addOption(option);
        }

        // set properties.
        for (AggregateAdvisorProperty property : properties)
        {
            reply.addProperty(property.getName(), property.getValue());
        }

        // set recommendations.
        reply.setRecommendations(recommendations);

        return reply;
    }

    /**
     * Extracts the aggregate advisor state.
     * 
     * @param rootElement
     * 
     * @return the aggregate advisor state.
     */
    private static AggregateAdvisorState extractState(Element rootElement)
    {
        // declare the state.
        AggregateAdvisorState aggregateAdvisorState = null;

        // get the state element.
        Element stateElement = rootElement.element("state");

        if (stateElement != null)
        {
            // get the stateString as a string.
            String stateString = stateElement.getText();

            // get the state value based on the string.
            aggregateAdvisorState = AggregateAdvisorState.getValue(stateString);
        }

        // Null when the file has no state element. Otherwise it holds whatever
        // AggregateAdvisorState.getValue returns for the text.
        return aggregateAdvisorState;
    }

    /**
     * Extracts the messages.
     * 
     * @param rootElement
     * 
     * @return the messages.
     */
    private static List<String> extractMessages(Element rootElement)
    {
        // create an empty list of messages.
        List<String> messages = new ArrayList<String>();

        // get the messages element.
        Element messagesElement = rootElement.element("messages");

        // A missing messages element yields an empty list, not null.
        if (messagesElement != null)
        {
            // get the message elements.
            List<Element> messageElements = messagesElement.elements("message");

            for (Element messageElement : messageElements)
            {
                // get the message.
                String message = messageElement.getText();

                // add the message.
                messages.add(message);
            }
        }

        // Never null. It is empty when the file holds no messages.
        return messages;
    }

    /**
     * Extracts the aggregate advisor options.
     * 
     * @param rootElement
     * 
     * @return the aggregate advisor options.
     */
    private static List<AggregateAdvisorOption> extractOptions(Element rootElement) throws Exception
    {
        // create an empty list of aggregate advisor options (to return).
        List<AggregateAdvisorOption> optionsToReturn = new ArrayList<AggregateAdvisorOption>();

        // get the options element.
        Element optionsElement = rootElement.element("options");

        // A missing options element yields an empty list.
        if (optionsElement != null)
        {
            // get the option elements.
            List<Element> optionElements = optionsElement.elements("option");

            for (Element optionElement : optionElements)
            {
                // get optionName.
                String optionName = optionElement.elementText("name");

                // get optionValueAsString.
                String optionValueAsString = optionElement.elementText("value");

                // declare the aggregate advisor option.
                AggregateAdvisorOption aggregateAdvisorOption = null;

                // get the AggregateAdvisorOptionName object.
                AggregateAdvisorOptionName aggregateAdvisorOptionName = AggregateAdvisorOptionName.getOption(optionName);

                // An option name with no matching entry is skipped rather than rejected. A value
                // type other than boolean, int, long or String is also skipped.
                if (aggregateAdvisorOptionName != null)
                {
                    // get value type.
                    Class<?> optionValueType = aggregateAdvisorOptionName.getValueType();

                    // create an aggregate advisor option.
                    if (optionValueType == boolean.class)
                    {
                        // get the value as a boolean.
                        boolean optionValueAsBoolean = Boolean.parseBoolean(optionValueAsString);

                        // create an aggregate advisor option with a boolean value.
                        aggregateAdvisorOption = AggregateAdvisorOptionFactory.createOption(aggregateAdvisorOptionName, optionValueAsBoolean);
                    }
                    else if (optionValueType == int.class)
                    {
                        // get the value as an int.
                        int optionValueAsInt = Integer.parseInt(optionValueAsString);

                        // create an aggregate advisor option with an int value.
                        aggregateAdvisorOption = AggregateAdvisorOptionFactory.createOption(aggregateAdvisorOptionName, optionValueAsInt);
                    }
                    else if (optionValueType == long.class)
                    {
                        // get the value as a long.
                        long optionValueAsLong = Long.parseLong(optionValueAsString);

                        // create an aggregate advisor option with a long value.
                        aggregateAdvisorOption = AggregateAdvisorOptionFactory.createOption(aggregateAdvisorOptionName, optionValueAsLong);
                    }
                    else if (optionValueType == String.class)
                    {
                        // create an aggregate advisor option with a string value.
                        aggregateAdvisorOption = AggregateAdvisorOptionFactory.createOption(aggregateAdvisorOptionName, optionValueAsString);
                    }
                }

                // Only options that were built are kept. An int or long value that cannot be
                // parsed throws NumberFormatException out of this method instead of being skipped.
                if (aggregateAdvisorOption != null)
                {
                    // add aggregate advisor option.
                    optionsToReturn.add(aggregateAdvisorOption);
                }
            }
        }

        return optionsToReturn;
    }

    /**
     * Extracts the aggregate advisor properties.
     * 
     * @param rootElement
     * 
     * @return the aggregate advisor properties.
     */
    private static List<AggregateAdvisorProperty> extractProperties(Element rootElement)
    {
        // create an empty list of AggregateAdvisorProperty objects.
        List<AggregateAdvisorProperty> aggregateAdvisorProperties = new ArrayList<AggregateAdvisorProperty>();

        // get the properties element.
        Element propertiesElement = rootElement.element("properties");

        // Every child of properties is read as a property, whatever its tag. A missing name or
        // value child gives null for that part.
        if (propertiesElement != null)
        {
            // get the property elements.
            List<Element> propertyElements = propertiesElement.elements();

            for (Element propertyElement : propertyElements)
            {
                // get property name.
                String propertyName = propertyElement.elementText("name");

                // get property value.
                String propertyValue = propertyElement.elementText("value");

                // get AggregateAdvisorPropertyName object.
                AggregateAdvisorPropertyName aggregateAdvisorPropertyName = AggregateAdvisorPropertyName.getValue(propertyName);

                // add AggregateAdvisorProperty object.
                AggregateAdvisorProperty aggregateAdvisorProperty = new AggregateAdvisorProperty(aggregateAdvisorPropertyName, propertyValue);
                // The name lookup result is stored as returned, with no check on it.
                aggregateAdvisorProperties.add(aggregateAdvisorProperty);
            }
        }

        // Never null. It is empty when the file has no properties element.
        return aggregateAdvisorProperties;
    }

    /**
     * Extracts the aggregate advisor recommendations.
     * 
     * @param rootElement
     * 
     * @return the aggregate advisor recommendations
     */
    private static AggregateAdvisorRecommendations extractRecommendations(Element rootElement)
    {
        // get the recommendations element.
        Element recommendationsElement = rootElement.element("recommendations");

        // Null means the file carries no recommendations. printRecommendations and
        // saveRecommendations then do nothing.
        if (recommendationsElement == null)
        {
            // return null.
            return null;
        }

        // create an AggregateAdvisorRecommendations object.
        AggregateAdvisorRecommendations recommendationsObject = new AggregateAdvisorRecommendations();

        // get the recommendedAggregatesInDatabase element.
        Element recommendedAggregatesInDatabaseElement = recommendationsElement.element("recommendedAggregatesInDatabase");

        // get the AggregateAdvisorRecommendedAggregates object for aggregates in the database.
        AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabaseObject = extractRecommendedAggregatesInDatabaseOrMemory(recommendedAggregatesInDatabaseElement);

        // set recommended aggregates in the database.
        recommendationsObject.setRecommendedAggregatesInDatabase(recommendedAggregatesInDatabaseObject);

        // get the recommendedAggregatesInMemory element.
        Element recommendedAggregatesInMemoryElement = recommendationsElement.element("recommendedAggregatesInMemory");

        // get the AggregateAdvisorRecommendedAggregates object for aggregates in memory.
        AggregateAdvisorRecommendedAggregates recommendedAggregatesInMemoryObject = extractRecommendedAggregatesInDatabaseOrMemory(recommendedAggregatesInMemoryElement);

        // set recommended aggregates in memory.
        recommendationsObject.setRecommendedAggregatesInMemory(recommendedAggregatesInMemoryObject);

        // Either section may be null independently of the other.
        return recommendationsObject;
    }

    /**
     * Extract recommended aggregates in the database or in memory.
     * 
     * @param recommendedAggregatesInDatabaseOrMemoryElement
     * 
     * @return the AggregateAdvisorRecommendedAggregates object for the element. 
     */
    private static AggregateAdvisorRecommendedAggregates extractRecommendedAggregatesInDatabaseOrMemory(Element recommendedAggregatesInDatabaseOrMemoryElement)
    {
        // A missing in-database or in-memory section stays null. The print code shows it as
        // "None", and the save code skips it.
        if (recommendedAggregatesInDatabaseOrMemoryElement == null)
        {
            return null;
        }

        // create a AggregateAdvisorRecommendedAggregates object.
        AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabaseOrMemoryObject = new AggregateAdvisorRecommendedAggregates();

        // get metaInfoText.
        String metaInfoText = recommendedAggregatesInDatabaseOrMemoryElement.elementText("metaInfoText");

        // set metaInfo as text.
        recommendedAggregatesInDatabaseOrMemoryObject.setMetaInfoAsText(metaInfoText);

        // get metaInfoXML.
        String metaInfoXML = recommendedAggregatesInDatabaseOrMemoryElement.elementText("metaInfoXML");

        // set metaInfo as XML.
        recommendedAggregatesInDatabaseOrMemoryObject.setMetaInfoAsXML(metaInfoXML);

        // get count.
        int count = Integer.parseInt(recommendedAggregatesInDatabaseOrMemoryElement.elementText("count"));

        // set count.
        recommendedAggregatesInDatabaseOrMemoryObject.setCount(count);

        // get estimatedCoverage.
        int coverage = Integer.parseInt(recommendedAggregatesInDatabaseOrMemoryElement.elementText("coverage"));

        // set estimatedCoverage.
        recommendedAggregatesInDatabaseOrMemoryObject.setEstimatedCoverage(coverage);

        // get estimatedSpaceRequired.
        long spaceRequired = Long.parseLong(recommendedAggregatesInDatabaseOrMemoryElement.elementText("spaceRequired"));

        // set estimatedSpaceRequired.
        recommendedAggregatesInDatabaseOrMemoryObject.setEstimatedSpaceRequired(spaceRequired);

        // extract recommended aggregates.
        extractRecommendedAggregates(recommendedAggregatesInDatabaseOrMemoryElement, recommendedAggregatesInDatabaseOrMemoryObject);

        // count, coverage and spaceRequired are required numbers. A missing or non-numeric child
        // throws NumberFormatException from parseInt or parseLong.
        return recommendedAggregatesInDatabaseOrMemoryObject;
    }

    /**
     * Extracts recommended aggregates.
     * 
     * @param recommendedAggregatesInDatabaseOrMemoryElement
     * @param recommendedAggregatesInDatabaseOrMemoryObject
     */
    private static void extractRecommendedAggregates(Element recommendedAggregatesInDatabaseOrMemoryElement, AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabaseOrMemoryObject)
    {
        // get the recommendedAggregates element.
        Element recommendedAggregatesElement = recommendedAggregatesInDatabaseOrMemoryElement.element("recommendedAggregates");

        // A section without recommendedAggregates keeps its summary figures but has no aggregate
        // entries.
        if (recommendedAggregatesElement == null)
        {
            return;
        }

        // get the recommendedAggregate elements.
        List<Element> recommendedAggregateElements = recommendedAggregatesElement.elements();

        // Every child element is taken as one aggregate, in document order, whatever its tag.
        for (Element recommendedAggregateElement : recommendedAggregateElements)
        {
            // extract recommended aggregate.
            AggregateAdvisorRecommendedAggregate recommendedAggregateObject = extractRecommendedAggregate(recommendedAggregateElement);

            // add recommended aggregate.
            recommendedAggregatesInDatabaseOrMemoryObject.addRecommendedAggregate(recommendedAggregateObject);
        }
    }

    /**
     * Extract recommended aggregate.
     * 
     * @param recommendedAggregateElement
     * 
     * @return the AggregateAdvisorRecommendedAggregate object for the element. 
     */
    private static AggregateAdvisorRecommendedAggregate extractRecommendedAggregate(Element recommendedAggregateElement)
    {
        // create a AggregateAdvisorRecommendedAggregate object.
        AggregateAdvisorRecommendedAggregate recommendedAggregateObject = new AggregateAdvisorRecommendedAggregate();

        // get the aggregate name.
        String aggregateName = recommendedAggregateElement.elementText("name");

        // set the aggregate name.
        recommendedAggregateObject.setName(aggregateName);

        // get the aggregate size.
        long size = Long.parseLong(recommendedAggregateElement.elementText("size"));

        // set the aggregate size.
        recommendedAggregateObject.setSize(size);

        // get the aggregate levels element.
        Element levelsElement = recommendedAggregateElement.element("levels");

        // Levels and measures are optional. Each child's text is added in document order.
        if (levelsElement != null)
        {
            // get the levels elements.
            List<Element> levelElements = levelsElement.elements();

            for (Element levelElement : levelElements)
            {
                // get the level name.
                String levelName = levelElement.getText();

                // add the level name.
                recommendedAggregateObject.addLevel(levelName);
            }
        }

        // get the aggregate measures element.
        Element measuresElement = recommendedAggregateElement.element("measures");

        // Each child element's text is one measure name. A missing measures element leaves the
        // list as the constructor set it.
        if (measuresElement != null)
        {
            // get the measure elements.
            List<Element> measureElements = measuresElement.elements();

            for (Element measureElement : measureElements)
            {
                // get the measure name.
                String measureName = measureElement.getText();

                // add the measure name.
                recommendedAggregateObject.addMeasure(measureName);
            }
        }

        // The size child is required. A missing or non-numeric size throws NumberFormatException.
        return recommendedAggregateObject;
    }

    /**
     * Updates the recommendation name.
     * 
     * @param advisorClient
     */
    private static void updateRecommendationName(AggregateAdvisorClient advisorClient) throws Exception
    {
        // print request.
        printRequest(String.format("updateAggregateAdvisorRecommendationName(%s, %s, %s)", cubeName, recommendationIDToUpdate, recommendationName));

        // update the aggregate advisor recommendation name.
        AggregateAdvisorReply reply = advisorClient.updateAggregateAdvisorRecommendationName(cubeName, recommendationIDToUpdate, recommendationName);

        // print reply.
        printAggregateAdvisorReply(reply);
    }

    /**
     * Deletes the recommendations.
     * 
     * @param advisorClient
     */
    private static void deleteRecommendations(AggregateAdvisorClient advisorClient) throws Exception
    {
        // print request.
        printRequest(String.format("deleteAggregateAdvisorRecommendations(%s, %s)", cubeName, recommendationIDsToDelete));

        // delete the aggregate advisor recommendations.
        AggregateAdvisorReply reply = advisorClient.deleteAggregateAdvisorRecommendations(cubeName, recommendationIDsToDelete);

        // print reply.
        printAggregateAdvisorReply(reply);
    }

    /**
     * Replaces the session.
     * 
     * @param advisorClient
     * 
     * @throws Exception
     */
    private static void replaceSession(AggregateAdvisorClient advisorClient) throws Exception
    {
        // print request.
        printRequest(String.format("replaceAggregateAdvisorSession(%s)", sessionID));

        // replace the session.
        AggregateAdvisorReply reply = advisorClient.replaceAggregateAdvisorSession(sessionID);

        // print reply.
        printAggregateAdvisorReply(reply);

        // if succeeded...
        if (reply.getState().isSucceeded())
        {
            // get recommendations or stop advisor.
            getRecommendationsOrStopAdvisor(advisorClient, null);
        }
    }

    /**
     * Create AggregateAdvisorProperty objects to pass to the start method.
     * 
     * @return a list of AggregateAdvisorProperty objects.
     */
    private static List<AggregateAdvisorProperty> createProperties()
    {
        // USER_ID is always added first. A null or empty user falls back to the anonymous
        // property.
        List<AggregateAdvisorProperty> properties = new ArrayList<AggregateAdvisorProperty>();

        // if (the user is not set or empty)...
        if( (user == null) || (user.isEmpty()))
        {
            // set the property to default request info.
            properties.add(AggregateAdvisorProperty.PROPERTY_USERID_ANONYMOUS);
        }
        else
        {
            // set the property to the user.
            properties.add(new AggregateAdvisorProperty(AggregateAdvisorPropertyName.USER_ID, user));
        }

        // create the default recommendation name.
        properties.add(new AggregateAdvisorProperty(AggregateAdvisorPropertyName.RECOMMENDATION_NAME, String.format("%s - %s", cubeName, DATE_TIME_FORMAT.format(new Date(System.currentTimeMillis())))));

        // The default name is the cube name, " - ", and the current local date and time. For
        // example, cube "Sales" gives "Sales - " followed by the time stamp in DATE_TIME_FORMAT.
        return properties;
    }
    
    /**
     * Parses arguments.
     * 
     * @param args
     * 
     * @throws AACException
     */
    private static void parseArgs(String[] args) throws AACException
    {
        // Commons CLI reports a missing required option or an unknown option as a ParseException.
        // Such failures print the message and the usage, then exit with status 1.
        try
        {
            // create the command line parser.
            CommandLineParser commandLineParser = new GnuParser();
            
            // parse arguments.
            CommandLine commandLine = commandLineParser.parse(getCommandLineOptions(), args);
            
            // get the command.
            command = parseArgAsAggregateAdvisorCommand(commandLine, AggregateAdvisorCommandLineOption.COMMAND.getName());
            
            // get the host.
            host = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.HOST.getName());
            
            // get the port.
            port = parseArgAsInt(commandLine, AggregateAdvisorCommandLineOption.PORT.getName());

            // get the cube name.
            cubeName = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.CUBE.getName());
            
            // get the output directory name.
            outputDirectoryName = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.OUTPUT_DIRECTORY.getName());

            // get the input file name.
            inputFileName = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.INPUT_FILE.getName());

            // get the recommendation ID to update.
            recommendationIDToUpdate = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.RECOMMENDATION_ID.getName());

            // get the recommendation name.
            recommendationName = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.RECOMMENDATION_NAME.getName());
            
            // get the recommendation IDs to delete.
            recommendationIDsToDelete = parseArgAsStringList(commandLine, AggregateAdvisorCommandLineOption.RECOMMENDATION_IDS.getName());

            // get the session ID.
            sessionID = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.SESSION_ID.getName());

            // get the wait time.
            waitTime = parseArgAsNonNegativeInt(commandLine, AggregateAdvisorCommandLineOption.WAIT_TIME.getName(), DEFAULT_WAIT_TIME);
            
            // get the stop advisor wait time
            stopWaitTime = parseArgAsNonNegativeInt(commandLine, AggregateAdvisorCommandLineOption.STOP_ADVISOR_WAIT_TIME.getName(), DEFAULT_STOP_CANCEL_WAIT_TIME);

            // get the cancel advisor wait time
            cancelWaitTime = parseArgAsNonNegativeInt(commandLine, AggregateAdvisorCommandLineOption.CANCEL_ADVISOR_WAIT_TIME.getName(), DEFAULT_STOP_CANCEL_WAIT_TIME);

            // get the namespace.
            namespace = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.NAMESPACE.getName());

            // get the user.
            user = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.USER.getName());

            // get the password.
            password = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.PASSWORD.getName());

            // get the locale.
            locale = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.LOCALE.getName());

            // get the log level.
            logLevel = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.LOGLEVEL.getName());

            // get the log file.
            logFile = parseArgAsString(commandLine, AggregateAdvisorCommandLineOption.LOGFILE.getName());

            // parse arguments as AggregateAdvisorOption objects.
            parseArgAsAggregateAdvisorOptionBoolean( commandLine, AggregateAdvisorCommandLineOption.INCLUDE_WORKLOAD_INFO.getName(), AggregateAdvisorOptionName.INCLUDE_WORKLOAD_INFO );
            // Boolean options have no value. Their mere presence adds the option with true, and
            // absence adds nothing, so false is never sent.
            parseArgAsAggregateAdvisorOptionBoolean( commandLine, AggregateAdvisorCommandLineOption.USE_WORKLOAD_ONLY.getName(), AggregateAdvisorOptionName.USE_WORKLOAD_ONLY );
            parseArgAsAggregateAdvisorOptionBoolean( commandLine, AggregateAdvisorCommandLineOption.USER_DEFINED_AGGREGATES_ONLY.getName(), AggregateAdvisorOptionName.USER_DEFINED_AGGREGATES_ONLY );

            // Limits and times are read through parseArgAsLong, so START_TIME and END_TIME accept
            // either a formatted date or time, or raw milliseconds.
            parseArgAsAggregateAdvisorOptionLong( commandLine, AggregateAdvisorCommandLineOption.IN_MEMORY_AGGREGATES_LIMIT.getName(), AggregateAdvisorOptionName.IN_MEMORY_AGGREGATES_LIMIT );
            parseArgAsAggregateAdvisorOptionLong( commandLine, AggregateAdvisorCommandLineOption.IN_DATABASE_AGGREGATES_LIMIT.getName(), AggregateAdvisorOptionName.IN_DATABASE_AGGREGATES_LIMIT );
            // Options are appended to the shared static list in this order.
            // retrieveRecommendations later appends USER_ID to the same list.
            parseArgAsAggregateAdvisorOptionInt( commandLine, AggregateAdvisorCommandLineOption.RUN_TIME_LIMIT.getName(), AggregateAdvisorOptionName.RUN_TIME_LIMIT );

            parseArgAsAggregateAdvisorOptionLong( commandLine, AggregateAdvisorCommandLineOption.START_TIME.getName(), AggregateAdvisorOptionName.START_TIME );
            parseArgAsAggregateAdvisorOptionLong( commandLine, AggregateAdvisorCommandLineOption.END_TIME.getName(), AggregateAdvisorOptionName.END_TIME );
            // Days are given as names joined by ';' and sent as a single int bit mask.
            parseArgAsAggregateAdvisorOptionStringToIntMask( commandLine, AggregateAdvisorCommandLineOption.DAYS_OF_THE_WEEK.getName(), AggregateAdvisorOptionName.DAYS_OF_THE_WEEK );

            parseArgAsAggregateAdvisorOptionString( commandLine, AggregateAdvisorCommandLineOption.PACKAGE_NAMES.getName(), AggregateAdvisorOptionName.PACKAGE_NAMES );
            parseArgAsAggregateAdvisorOptionString( commandLine, AggregateAdvisorCommandLineOption.REPORT_NAMES.getName(), AggregateAdvisorOptionName.REPORT_NAMES );
            parseArgAsAggregateAdvisorOptionString( commandLine, AggregateAdvisorCommandLineOption.USER_NAMES.getName(), AggregateAdvisorOptionName.USER_NAMES );
            parseArgAsAggregateAdvisorOptionInt(commandLine, AggregateAdvisorCommandLineOption.REPORT_USAGE.getName(), AggregateAdvisorOptionName.REPORT_USAGE);

            // print usage (and exit) if the required command line
            // arguments for the command are missing.
            printUsageIfCommandArgsAreMissing();
        }
        catch (ParseException e)
        {
            // The CLI message comes first, then the usage, and the process then exits with status
            // 1.
            println(e.getMessage());
            println("");
            printUsage();
        }
    }
    
    /**
     * Parses argument as an AggregateAdvisorCommand.
     * 
     * @param commandLine
     * @param argumentName
     * 
     * @return an AggregateAdvisorCommand corresponding to the command name. 
     */
    private static AggregateAdvisorCommand parseArgAsAggregateAdvisorCommand(CommandLine commandLine, String argumentName)
    {
        // get the argument value as a string.
        String argumentValue = parseArgAsString(commandLine, argumentName);

        // declare command to return.
        AggregateAdvisorCommand cmd = null;
        
        // get list of commands.
        AggregateAdvisorCommand[] aggregateAdvisorCommands = AggregateAdvisorCommand.values();

        // look through list of commands to find matching (string)
        // value.
        for (AggregateAdvisorCommand aggregateAdvisorCommand : aggregateAdvisorCommands)
        {
            // get a text for the command.
            String commandToText = aggregateAdvisorCommand.toString();
            
            // if text for this command matches the specified value...
            if (commandToText.equals(argumentValue))
            {
                // set the command to return.
                cmd = aggregateAdvisorCommand;
                
                // we're done.
                break;
            }
        }

        // printUsage exits the process, so a null command is never returned to parseArgs and main
        // always sees a known command.
        if (cmd == null)
        {
            println(String.format(MSG_ARG_IS_INVALID, argumentName, argumentValue));
            println("");
            printUsage();
        }

        return cmd;
    }
    
    /**
     * Gets a list of delimited strings.
     * 
     * @param commandLine
     * @param name
     * 
     * @return the list.
     */
    private static List<String> parseArgAsStringList( CommandLine commandLine, String name )
    {
        // create an empty string list.
        List<String> stringList = new ArrayList<String>();
        
        // See if the commandLine has the option name.
        if( commandLine.hasOption( name ) )
        {
            // get the argument value as a string (which contains
            // delimited strings).
            String delimitedString = parseArgAsString(commandLine, name);

            // break the delimited string into actual strings and add them
            // to the list.
            StringTokenizer tokenizer = new StringTokenizer( delimitedString, DELIMITER );
            // Empty tokens are skipped. "a;;b" yields [a, b], and ";" yields an empty list, which
            // the delete-recommendations check then treats as missing.
            while( tokenizer.hasMoreTokens() )
            {
                stringList.add( tokenizer.nextToken() );                
            }
        }
        
        // Never null. The result is empty when the option is absent, so callers may call isEmpty()
        // without a null check.
        return stringList;
    }

    /**
     * Parses argument as a string.
     * 
     * @param commandLine
     * @param name
     * 
     * @return the argument value as a string.
     */
    private static String parseArgAsString( CommandLine commandLine, String name )
    {
        return commandLine.getOptionValue( name );
    }

    /**
     * Parses argument as an integer.
     * 
     * @param commandLine
     * @param name
     * 
     * @return an integer contained in the argument.
     */
    private static int parseArgAsInt( CommandLine commandLine, String name )
    {
        // get the string.
        String stringValue = parseArgAsString( commandLine, name );
        
        // convert the string to an integer
        // and return the result.
        return parseArgAsInt( name, stringValue );
    }

    /**
     * Parses argument as a non-negative integer.
     * 
     * @param commandLine
     * @param name
     * @param defaultValue
     * 
     * @return a non-negative integer contained in the argument.
     */
    private static int parseArgAsNonNegativeInt( CommandLine commandLine, String name, String defaultValue )
    {
        // Overwritten by the parse below. The default string is used only when the option is
        // absent, never when its value is invalid.
        int intValue = 0;
        
        // get the string value.
        String stringValue = commandLine.getOptionValue( name, defaultValue );

        // parse the string value as an integer.
        intValue = parseArgAsInt( name, stringValue );
        
        // if the parsed value is less than zero...
        if( intValue < 0 )
        {
            // show the invalid argument's value and quit.
            println( String.format( MSG_ARG_IS_INVALID, name, stringValue ) );
            // Negative values end the process with status 1 instead of returning. Zero is
            // accepted: a waitTime of 0 polls without sleeping.
            System.exit( 1 );
        }
        
        return intValue;
    }

    /**
     * Parses argument as an integer.
     * 
     * @param name
     * @param value
     * 
     * @return an integer contained in the argument.
     */
    private static int parseArgAsInt( String name, String value )
    {
        // The initial 0 is never returned on failure, since the catch block exits the process.
        int intValue = 0;
        
        try
        {
            // try to parse the string as an integer.
            intValue = Integer.parseInt( value );
        }
        catch( NumberFormatException e )
        {
            // show the invalid argument's value and quit.
            println( String.format( MSG_ARG_IS_INVALID, name, value ) );
            // Ends the process with status 1 on a non-numeric value, or on a missing one, because
            // parseInt rejects null. The return below is reached only after a successful parse.
            System.exit(1);
        }
        
        return intValue;
    }
    
    /**
     * Parses argument as a long.
     * 
     * @param commandLine
     * @param name
     * 
     * @return a long containing the value.
     */
    private static long parseArgAsLong( CommandLine commandLine, String name )
    {
        // get the string.
        String stringValue = parseArgAsString( commandLine, name );

        // The value is tried in a fixed order: date plus time first, then time alone, then a plain
        // long of epoch milliseconds. A string that either date format accepts is taken as a date
        // before any numeric reading is tried. Reordering these attempts changes how ambiguous
        // input is read.
        Date dateValue = null;
        try
        {
            // try to parse the string as a date with a time.
            dateValue = DATE_TIME_FORMAT.parse( stringValue );
        }
        catch(java.text.ParseException pe)
        {
            try
            {
                // try to parse the string as a time.
                dateValue = TIME_FORMAT.parse( stringValue );
            }
            catch(java.text.ParseException e)
            {
                try
                {
                    // try to parse the string as a long.
                    long longValue = Long.parseLong( stringValue );
                    
                    // return the long.
                    return longValue;
                }
                catch( NumberFormatException nfe )
                {
                    // show the invalid argument's value and quit.
                    println( String.format( MSG_ARG_IS_INVALID, name, stringValue ) );
                    // The process ends here, so control never reaches the dateValue line below
                    // with a null date.
                    System.exit(1);
                }
            }
        }
        
        // if we made it here... we have a valid date; return
        // the time of that date as a long.
        return dateValue.getTime();
    }
    
    /**
     * Parses argument (boolean) as an AggregateAdvisorOption.
     * 
     * @param commandLine
     * @param commandLineOptionName
     * @param aggregateAdvisorOptionName
     */
    private static void parseArgAsAggregateAdvisorOptionBoolean( CommandLine commandLine, String commandLineOptionName, AggregateAdvisorOptionName aggregateAdvisorOptionName )
    {
        // if the command line option is present...
        if( commandLine.hasOption( commandLineOptionName ) )
        {
            // add the AggregateAdvisorOption.
            aggregateAdvisorOptions.add( AggregateAdvisorOptionFactory.createOption( aggregateAdvisorOptionName, true ) );
        }
    }

    /**
     * Parses argument (int) as an AggregateAdvisorOption.
     * 
     * @param commandLine
     * @param commandLineOptionName
     * @param aggregateAdvisorOptionName
     * 
     * @throws AACException if a problem is detected.
     */
    private static void parseArgAsAggregateAdvisorOptionInt( CommandLine commandLine, String commandLineOptionName, AggregateAdvisorOptionName aggregateAdvisorOptionName ) throws AACException
    {
        // Assigned only when the option is present. parseArgAsInt exits on a bad value.
        int value;

        // if the command line option is present...
        if( commandLine.hasOption( commandLineOptionName ) )
        {
            // extract the value from the argument.
            value = parseArgAsInt( commandLine, commandLineOptionName );

            // add the AggregateAdvisorOption.
            aggregateAdvisorOptions.add( AggregateAdvisorOptionFactory.createOption( aggregateAdvisorOptionName, value ) );
        }
    }

    /**
     * Parses argument (long) as an AggregateAdvisorOption.
     * 
     * @param commandLine
     * @param commandLineOptionName
     * @param aggregateAdvisorOptionName
     */
    private static void parseArgAsAggregateAdvisorOptionLong( CommandLine commandLine, String commandLineOptionName, AggregateAdvisorOptionName aggregateAdvisorOptionName )
    {
        long value;

        // if the command line option is present...
        if( commandLine.hasOption( commandLineOptionName ) )
        {
            // extract the value from the argument.
            value = parseArgAsLong( commandLine, commandLineOptionName );

            // add the AggregateAdvisorOption.
            aggregateAdvisorOptions.add( AggregateAdvisorOptionFactory.createOption( aggregateAdvisorOptionName, value ) );
        }
    }


    /**
     * Parses argument (string) as an AggregateAdvisorOption.
     * 
     * @param commandLine
     * @param commandLineOptionName
     * @param aggregateAdvisorOptionName
     * 
     * @throws AACException if a problem is detected.
     */
    private static void parseArgAsAggregateAdvisorOptionString( CommandLine commandLine, String commandLineOptionName, AggregateAdvisorOptionName aggregateAdvisorOptionName ) throws AACException
    {
        // Null when the option is given without a value is passed through as is.
        String value;

        // if the command line option is present...
        if( commandLine.hasOption( commandLineOptionName ) )
        {
            // extract the value from the argument.
            value = parseArgAsString( commandLine, commandLineOptionName );
            
            // add the AggregateAdvisorOption.
            aggregateAdvisorOptions.add( AggregateAdvisorOptionFactory.createOption( aggregateAdvisorOptionName, value ) );
        }
    }
    
    /**
     * Gets a bit mask corresponding to a given value.
     * 
     * @param mask
     * @param flag
     * 
     * @return the masked value.
     */
     private static int getMaskedValue(int mask, String flag)
    {
        // if the day of the week is Monday... set bit 0.
        // BEWARE: We are using a bit mask.
        if (flag.compareToIgnoreCase("Monday") == 0)
        {
            // Each day sets its own bit, from Monday=1 up to Sunday=64. Names are matched
            // case-insensitively. An unrecognised name leaves the mask unchanged, and repeating a
            // day has no effect because of the OR. For example, "monday;Friday;MONDAY" gives 1|16
            // = 17, and all seven days give 127.
            mask |= 1;
        }
        else if (flag.compareToIgnoreCase("Tuesday") == 0)
        {
            mask |= 2;
        }
        else if (flag.compareToIgnoreCase("Wednesday") == 0)
        {
            mask |= 4;
        }
        else if (flag.compareToIgnoreCase("Thursday") == 0)
        {
            mask |= 8;
        }
        else if (flag.compareToIgnoreCase("Friday") == 0)
        {
            mask |= 16;
        }
        else if (flag.compareToIgnoreCase("Saturday") == 0)
        {
            mask |= 32;
        }
        else if (flag.compareToIgnoreCase("Sunday") == 0)
        {
            mask |= 64;
        }

        return mask;
    }


    /**
     * Parses argument (string containing flags, e.g. Sunday;Monday) as an
     * AggregateAdvisorOption.
     * 
     * @param commandLine
     * @param commandLineOptionName
     * @param aggregateAdvisorOptionName
     * 
     * @throws AACException if a problem is detected.
     */
    private static void parseArgAsAggregateAdvisorOptionStringToIntMask(CommandLine commandLine, String commandLineOptionName, AggregateAdvisorOptionName aggregateAdvisorOptionName) throws AACException
    {
        // Stays 0 if the option is given but holds no recognised day, for example "Funday" or ";".
        // The option is still added, with value 0.
        int value = 0;

        // if the command-line significant argument was specified by the user
        if (commandLine.hasOption(commandLineOptionName))
        {
            // extract the value (list of flags) from the argument
            String listOfFlags = parseArgAsString(commandLine, commandLineOptionName);

            // We may have a list of days. extract each day from the
            // delimited string, and save it to the list.
            StringTokenizer tokenizer = new StringTokenizer(listOfFlags, DELIMITER);
            // StringTokenizer drops empty tokens, so "Monday;;Sunday" gives the same result as
            // "Monday;Sunday".
            while (tokenizer.hasMoreTokens())
            {
                // get the value that corresponds the flag name
                value = getMaskedValue(value, tokenizer.nextToken());
            }

            // add the AggregateAdvisorOption.
            aggregateAdvisorOptions.add(AggregateAdvisorOptionFactory.createOption(aggregateAdvisorOptionName, value));

        }
    }

    /**
     * Prints usage if the required command line arguments for the command are
     * missing.
     */
    private static void printUsageIfCommandArgsAreMissing()
    {
        // Only the chosen command's required arguments are checked. Options that belong to other
        // commands are parsed but ignored.
        if( command == AggregateAdvisorCommand.START_ADVISOR )
        {
            // print usage for a start command if the
            // required arguments are missing.
            printUsageIfCommandArgsAreMissingForStart();
        }
        else if( command == AggregateAdvisorCommand.GET_CURRENT_WORKLOAD )
        {
            // print usage for a getCurrentWorkload command if the
            // required arguments are missing.
            printUsageIfCommandArgsAreMissingForGetCurrentWorkload();
        }
        else if( command == AggregateAdvisorCommand.RETRIEVE_RECOMMENDATIONS )
        {
            // print usage for a retrieveRecommendations command if the
            // required arguments are missing.
            printUsageIfCommandArgsAreMissingForRetrieveRecommendations();
        }
        else if( command == AggregateAdvisorCommand.STORE_RECOMMENDATION )
        {
            // print usage for a store recommendation command if the
            // required arguments are missing.
            printUsageIfCommandArgsAreMissingForStoreRecommendation();
        }
        else if( command == AggregateAdvisorCommand.MIGRATE_RECOMMENDATION )
        {
            // print usage for a migrate recommendation command if the
            // required arguments are missing.
            printUsageIfCommandArgsAreMissingForMigrateRecommendation();
        }
        else if( command == AggregateAdvisorCommand.UPDATE_RECOMMENDATION_NAME )
        {
            // print usage for an update recommendation name command if the
            // required arguments are missing.
            printUsageIfCommandArgsAreMissingForUpdateRecommendationName();
        }
        else if( command == AggregateAdvisorCommand.DELETE_RECOMMENDATIONS )
        {
            // print usage for a delete recommendations command if the
            // required arguments are missing.
            printUsageIfCommandArgsAreMissingForDeleteRecommendations();
        }
        else if( command == AggregateAdvisorCommand.REPLACE_SESSION )
        {
            // print usage for a replace session command if the
            // required arguments are missing.
            printUsageIfCommandArgsAreMissingForReplaceSession();
        }
    }

    /**
     * Print usage if the required command line arguments for a start command
     * are missing.
     */
    private static void printUsageIfCommandArgsAreMissingForStart()
    {
        // check for missing arguments.
        if( cubeName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.CUBE );
        }

        // check for missing arguments.
        if( outputDirectoryName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.OUTPUT_DIRECTORY );
        }
    }

    /**
     * Print usage if the required command line arguments for a getCurrentWorkload command
     * are missing.
     */
    private static void printUsageIfCommandArgsAreMissingForGetCurrentWorkload()
    {
        // check for missing arguments.
        if( cubeName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.CUBE );
        }
    }

    /**
     * Print usage if the required command line arguments for a retrieveRecommendations
     * command are missing.
     */
    private static void printUsageIfCommandArgsAreMissingForRetrieveRecommendations()
    {
        // check for missing arguments.
        if( outputDirectoryName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.OUTPUT_DIRECTORY );
        }
    }

    /**
     * Print usage if the required command line arguments for a store
     * recommendation command are missing.
     */
    private static void printUsageIfCommandArgsAreMissingForStoreRecommendation()
    {
        // check for missing arguments.
        if( inputFileName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.INPUT_FILE );
        }

        // check for missing arguments.
        if( outputDirectoryName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.OUTPUT_DIRECTORY );
        }
    }

    /**
     * Print usage if the required command line arguments for a migrate
     * recommendation command are missing.
     */
    private static void printUsageIfCommandArgsAreMissingForMigrateRecommendation()
    {
        // check for missing arguments.
        if( inputFileName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.INPUT_FILE );
        }
    }

    /**
     * Print usage if the required command line arguments for an update
     * recommendation name command are missing.
     */
    private static void printUsageIfCommandArgsAreMissingForUpdateRecommendationName()
    {
        // check for missing arguments.
        if( cubeName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.CUBE );
        }
        
        // check for missing arguments.
        if( recommendationIDToUpdate == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.RECOMMENDATION_ID );
        }

        // check for missing arguments.
        if( recommendationName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.RECOMMENDATION_NAME );
        }
    }

    /**
     * Print usage if the required command line arguments for a delete
     * recommendations command are missing.
     */
    private static void printUsageIfCommandArgsAreMissingForDeleteRecommendations()
    {
        // check for missing arguments.
        if( cubeName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.CUBE );
        }
        
        // check for missing arguments.
        if( recommendationIDsToDelete.isEmpty() )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.RECOMMENDATION_IDS );
        }
    }

    /**
     * Print usage if the required command line arguments for a replace session
     * command are missing.
     */
    private static void printUsageIfCommandArgsAreMissingForReplaceSession()
    {
        // check for missing arguments.
        if( sessionID == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.SESSION_ID );
        }

        // check for missing arguments.
        if( outputDirectoryName == null )
        {
            // print usage and exit.
            printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption.OUTPUT_DIRECTORY );
        }
    }

    /**
     * Prints usage for a missing argument.
     * Prints an error message, usage, and exits.
     */
    private static void printUsageAsCommandArgIsMissing( AggregateAdvisorCommandLineOption commandLineOption )
    {
        // command is not null here, because these checks run only after a command was matched.
        println( String.format( "The %s option must be specified with the %s command.",
            commandLineOption.getName(), 
            command.toString() ) );
        println( "" );
        // Never returns: printUsage ends the process with status 1.
        printUsage();
    }
    
    /**
     * Prints usage (and exits).
     */
    private static void printUsage()
    {
        // Every path through this method ends the process with status 1, so callers may treat it
        // as terminating.
        HelpFormatter helpFormatter = new HelpFormatter();

        // set the comparator for sorting the options.
        Comparator<Option> optionComparator = createCommandLineOptionComparator();
        helpFormatter.setOptionComparator( optionComparator );

        // print the documentation.
        helpFormatter.setSyntaxPrefix(USAGE_PREFIX);
        helpFormatter.setDescPadding(USAGE_DESCRIPTION_PADDING);
        helpFormatter.setWidth(USAGE_WIDTH);
        helpFormatter.printHelp(AggregateAdvisorClientApplication.class.getSimpleName(), getCommandLineOptions(), true);

        // exit non-zero value
        System.exit(1);
    }
    
    /**
     * Create a Comparator class for comparing the command line options.
     * 
     * @return a Comparator object.
     */
    private static Comparator<Option> createCommandLineOptionComparator()
    {
        // Orders the help output by each option's usage index, not alphabetically.
        Comparator<Option> optionComparator = new Comparator<Option>()
        {
            /**
             * Compares its two arguments for order. Returns a negative
             * integer, zero, or a positive integer as the first argument is
             * less than, equal to, or greater than the second.
             * 
             * @return a negative integer, zero, or a positive integer as the
             *         first argument is less than, equal to, or greater than
             *         the second.
             */
            @Override
            public int compare( Option option1, Option option2 )
            {
                // get the name of the first option.
                String optionName1 = option1.getOpt();

                // get the usage index for the first option.
                int optionIndex1 = getCommandLineOptionIndex( optionName1 );

                // get the name of the second option.
                String optionName2 = option2.getOpt();

                // get the usage index for the second option.
                int optionIndex2 = getCommandLineOptionIndex( optionName2 );

                // An option whose name has no matching entry gets index -1 and sorts before all
                // known options. Equal indexes compare as 0.
                if( optionIndex1 < optionIndex2 )
                {
                    return -1;
                }
                else if( optionIndex1 == optionIndex2 )
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
        };
        
        return optionComparator;
    }

    /**
     * Gets the option index from the command line option name.
     * 
     * @param optionName
     * 
     * @return the option index.
     */
    private static int getCommandLineOptionIndex( String optionName )
    {
        // declare the option index to return.
        int index = -1;

        // get the command line option object for this name.
        AggregateAdvisorCommandLineOption commandLineOption = AggregateAdvisorCommandLineOption.getValue( optionName );

        // -1 marks an option name without a matching command-line entry.
        if( commandLineOption != null )
        {
            // get the usage index.
            index = commandLineOption.getUsageIndex();
        }
        
        return index;
    }
    
    /**
     * Fetch the command line options.
     * 
     * @return the command line options as an Options object.
     */
    private static Options getCommandLineOptions()
    {
        // if we already configured the command line options...
        if( commandLineOptions != null )
        {
            // return the existing options.
            return commandLineOptions;
        }

        // create a new list of options.
        commandLineOptions = new Options();

        // put together a list of default command line options.
        AggregateAdvisorCommandLineOption[] aggregateAdvisorCommandLineOptions = AggregateAdvisorCommandLineOption.values();

        // for each default command-line option...
        for( AggregateAdvisorCommandLineOption aggregateAdvisorCommandLineOption : aggregateAdvisorCommandLineOptions )
        {
            // create the corresponding Option object.
            Option option = createCommandLineOption( aggregateAdvisorCommandLineOption.getName(), 
                    aggregateAdvisorCommandLineOption.getDescription(),
                    aggregateAdvisorCommandLineOption.isRequired(),
                    aggregateAdvisorCommandLineOption.hasArgument(),
                    aggregateAdvisorCommandLineOption.getArgumentName() );

            // add this option to our array of options.
            commandLineOptions.addOption( option );
        }  
        
        // Built once and cached, so parseArgs and printUsage use the same Options instance. Later
        // calls skip the loop above.
        return commandLineOptions;
    }
    
    /**
     * Create Option object for configuring command line processing.
     * 
     * @param optionName
     * @param description
     * @param required
     * @param hasArgument
     * @param argumentName
     * 
     * @return an Option object initialized with the given parameters
     */
    private static Option createCommandLineOption( String optionName, String description, boolean required, boolean hasArgument, String argumentName )
    {
        // create the Option object.
        Option option = new Option( optionName, hasArgument, description );

        // set the name of the argument.
        option.setArgName( argumentName );

        // set whether or not the option is required.
        option.setRequired( required );
        
        return option;
    }
    
    /**
     * Prints the request.
     * 
     * @param request
     */
    private static void printRequest( String request )
    {
        println( "===========================================" );
        println( "" );
        println( "REQUEST" );
        println( "" );
        println( request );
        println( "" );
    }

    /**
     * Prints the reply.
     * 
     * @param reply
     * @param printResponseHeader
     */
    private static void printReply( AggregateAdvisorRecommendationsReply reply, boolean printResponseHeader )
    {
        if( printResponseHeader )
        {
            // print response header.
            println( RESPONSE );
            println( "" );
        }
        
        // print the state.
        printState( reply );
        
        // print the messages.
        printMessages( reply );

        // print the options.
        printOptions( reply );

        // print the properties.
        printProperties( reply );

        // print the progress points.
        printProgressPoints( reply );

        // print the recommendations.
        printRecommendations( reply );
    }

    /**
     * Prints the state.
     * 
     * @param reply
     */
    private static void printState( AggregateAdvisorReply reply )
    {
        // print state tag.
        println( "State:" );
        
        // get the state.
        AggregateAdvisorState state = reply.getState();
        
        // print the state.
        println( DS + state );

        // print an empty line.
        println( "" );
    }

    /**
     * Prints the messages.
     * 
     * @param reply
     */
    private static void printMessages( AggregateAdvisorReply reply )
    {
        // print messages tag.
        println( "Messages:" );

        // get the server messages.
        List<String> messages = reply.getMessages();
        
        // for each message...
        for( String message : messages )
        {
            // print the message.
            println( DS + message );
        }
        
        // print an empty line.
        println( "" );        
    }
    
    /**
     * Prints the options.
     * 
     * @param reply
     */
    private static void printOptions( AggregateAdvisorRecommendationsReply reply )
    {
        // print options tag.
        println( "Options:" );

        // get the options.
        List<AggregateAdvisorOption> options = reply.getOptions();
        
        // for each option...
        for( AggregateAdvisorOption option : options )
        {
            // print the option.
            println( DS + String.format( "%s = %s", option.getName(), option.getValue() ) );
        }
        
        // print an empty line.
        println( "" );        
    }

    /**
     * Prints the properties.
     * 
     * @param reply
     */
    private static void printProperties( AggregateAdvisorRecommendationsReply reply )
    {
        // print properties tag.
        println( "Properties:" );

        // for each property name...
        for( AggregateAdvisorPropertyName propertyName : AggregateAdvisorPropertyName.values() )
        {
            // print the property.
            printProperty( reply, propertyName );
        }
        
        // print an empty line.
        println( "" );        
    }

    /**
     * Prints the property.
     * 
     * @param reply
     * @param propertyName
     */
    private static void printProperty( AggregateAdvisorRecommendationsReply reply, AggregateAdvisorPropertyName propertyName )
    {
        // get property value.
        String value = reply.getPropertyValue( propertyName );
      
        // print the property.
        println( DS + propertyName.toString() + " = " + value );
    }

    /**
     * Prints the progress points.
     * 
     * @param reply
     */
    private static void printProgressPoints( AggregateAdvisorRecommendationsReply reply )
    {
        // print progress points tag.
        println( "Progress points:" );

        // get the progress points.
        List<AggregateAdvisorProgressPoint> progress = reply.getProgress();
        
        // for each progress point...
        for( AggregateAdvisorProgressPoint point : progress )
        {
            // print the point.
            println( DS + point.getProgressTime() + ", " + point.getProgressValue() );
        }
        
        // print an empty line.
        println( "" );        
    }
    
    /**
     * Prints the recommendations.
     * 
     * @param reply
     */
    private static void printRecommendations( AggregateAdvisorRecommendationsReply reply )
    {
        // get the recommended aggregates.
        AggregateAdvisorRecommendations recommendations = reply.getRecommendations();

        // A reply without recommendations prints no aggregate section at all, not even "None".
        if( recommendations == null )
        {
            // if there are no recommendations... we're done.  ;-)
            return;
        }

        // recommended in-memory aggregates
        AggregateAdvisorRecommendedAggregates recommendedAggregatesInMemory = recommendations.getRecommendedAggregatesInMemory();
        // In-memory aggregates are printed before in-database ones, while the save order is the
        // reverse.
        println( "Recommended in-memory aggregates:" );
        println( "---------------------------------" );
        
        // print the recommended in-memory aggregates. 
        printRecommendedAggregatesInDatabaseOrMemory( recommendedAggregatesInMemory );

        // recommended in-database aggregates
        AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabase = recommendations.getRecommendedAggregatesInDatabase();
        println( "Recommended in-database aggregates:" );
        println( "-----------------------------------" );
        
        // print the recommended in-database aggregates. 
        printRecommendedAggregatesInDatabaseOrMemory( recommendedAggregatesInDatabase );
    }

    /**
     * Prints recommended aggregates in the database or in memory.
     * 
     * @param recommendedAggregatesInDatabaseOrMemory
     */
    private static void printRecommendedAggregatesInDatabaseOrMemory( AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabaseOrMemory )
    {
        // A missing section prints "None" plus a blank line. A missing recommendations object
        // prints nothing.
        if( recommendedAggregatesInDatabaseOrMemory == null )
        {
            println( OUTPUT_STRING_NONE );
            println( "" );
            return;
        }

        // print summary tag.
        println( "Summary:" );
        
        // get count.
        int count = recommendedAggregatesInDatabaseOrMemory.getCount();
        
        // print count.
        println( DS + "Count: " + count );

        // get estimated coverage.
        int estimatedCoverage = recommendedAggregatesInDatabaseOrMemory.getEstimatedCoverage();

        // print estimated coverage.
        println( DS + "Estimated coverage: " + estimatedCoverage );

        // get estimated space required.
        long estimatedSpaceRequired = recommendedAggregatesInDatabaseOrMemory.getEstimatedSpaceRequired();

        // print space required.
        println( DS + "Estimated space required: " + estimatedSpaceRequired );

        // print an empty line.
        println( "" );        

        // print recommended aggregates tag.
        println( "Details:" );

        // print the details header.
        println( DS + "Name, Size, Levels, Measures" );
        // Each following row lists name, size, levels and measures in that order. The lists print
        // in List.toString form, for example [a, b].
        println( DS + "++++++++++++++++++++++++++++" );
        
        // get the recommended aggregates.
        List<AggregateAdvisorRecommendedAggregate> recommendedAggregates = recommendedAggregatesInDatabaseOrMemory.getRecommendedAggregates();

        // for each recommended aggregate...
        for( AggregateAdvisorRecommendedAggregate recommendedAggregate : recommendedAggregates )
        {
            // get the name of the aggregate.
            String name = recommendedAggregate.getName();
            
            // get the size of the aggregate.
            long size = recommendedAggregate.getSize();
            
            // get the levels of the aggregate.
            List<String> levels = recommendedAggregate.getLevels();

            // get the measures of the aggregate.
            List<String> measures = recommendedAggregate.getMeasures();
            
            // print the information for this aggregate.
            println( DS + String.format( "%s, %s, %s, %s", name, size, levels, measures ) );
        }
        
        // print an empty line.
        println( "" );        
    }

    /**
     * Saves recommendations to files.
     * 
     * @param reply
     */
    private static void saveRecommendations( AggregateAdvisorRecommendationsReply reply )
    {
        // get the recommended aggregates.
        AggregateAdvisorRecommendations recommendations = reply.getRecommendations();

        // Nothing is written when the reply holds no recommendations.
        if( recommendations == null )
        {
            // if there are no recommendations... we're done.  ;-)
            return;
        }

        // get the cube name.
        String cube = reply.getPropertyValue( AggregateAdvisorPropertyName.CUBE_NAME );
        
        // get the recommendation ID.
        String recommendationID = reply.getPropertyValue( AggregateAdvisorPropertyName.RECOMMENDATION_ID );
        
        // recommended in-database aggregates.
        AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabase = recommendations.getRecommendedAggregatesInDatabase();
        
        // save the recommended in-database aggregates. 
        saveRecommendedAggregates( recommendedAggregatesInDatabase, cube, recommendationID, RECOMMENDED_AGGREGATES_TYPE_IN_DATABASE );

        // recommended in-memory aggregates.
        AggregateAdvisorRecommendedAggregates recommendedAggregatesInMemory = recommendations.getRecommendedAggregatesInMemory();
        
        // save the recommended in-memory aggregates. 
        saveRecommendedAggregates( recommendedAggregatesInMemory, cube, recommendationID, RECOMMENDED_AGGREGATES_TYPE_IN_MEMORY );
    }

    /**
     * Saves recommended aggregates.
     * 
     * @param recommendedAggregates
     * @param cube
     * @param recommendationID
     * @param recommendedAggregatesType
     */
    private static void saveRecommendedAggregates( AggregateAdvisorRecommendedAggregates recommendedAggregates, String cube, String recommendationID, String recommendedAggregatesType )
    {
        // A missing section writes nothing and prints no default-format line.
        if( recommendedAggregates == null )
        {
            return;
        }

        // An IOException is caught per section. A failure while saving the in-database files still
        // lets the in-memory files be tried.
        try
        {
            // get the information to create the recommended aggregates
            // (in textual format.)
            String metaInfoAsText = recommendedAggregates.getMetaInfoAsText();

            // Text and XML are each written only when non-empty, so a section can produce zero,
            // one or two files.
            if( ( metaInfoAsText != null ) && ( metaInfoAsText.length() > 0 ) )
            {
                // save the information to create the recommended aggregates.
                saveRecommendedAggregatesToFile( cube, recommendationID, recommendedAggregatesType, "txt", "text", CHARSET_UTF8, metaInfoAsText );
            }

            // get the information to create the recommended aggregates
            // (in XML format.)
            String metaInfoAsXML = recommendedAggregates.getMetaInfoAsXML();

            if( ( metaInfoAsXML != null ) && ( metaInfoAsXML.length() > 0 ) )
            {
                // save the information to create the recommended aggregates.
                saveRecommendedAggregatesToFile( cube, recommendationID, recommendedAggregatesType, "xml", "XML", CHARSET_UTF8, metaInfoAsXML );
            }

            // get the default information to create recommended aggregates.
            String metaInfo = recommendedAggregates.getMetaInfo();
            
            // The default format is shown by comparing getMetaInfo with the text form for database
            // sections, and with the XML form for memory sections.
            if( RECOMMENDED_AGGREGATES_TYPE_IN_DATABASE.equals( recommendedAggregatesType ) )
            {
                if( metaInfo.equals( metaInfoAsText ) )
                {
                    println( "The information to create the recommended in-database aggregates is text by default." );
                }
                else
                {
                   println( "The information to create the recommended in-database aggregates is not text by default." );                 
                }
            }
            else
            {
                if( metaInfo.equals( metaInfoAsXML ) )
                {
                    println( "The information to create the recommended in-memory aggregates is XML by default." );
                }
                else
                {
                   println( "The information to create the recommended in-memory aggregates is not XML by default." );                 
                }
            }
            
            // print an empty line.
            println( "" );        
         }
         catch( IOException io )
         {
             // The section type is lowercased in the message. For example, "Database" becomes
             // "in-database".
             println( String.format( "The recommended in-%s aggregates could not be saved due to the error: %s", recommendedAggregatesType.toLowerCase(), io.getMessage() ) );
             println( "" );        
         }
    }

    /**
     * Saves recommended aggregates to a file.
     * 
     * @param cube
     * @param recommendationID
     * @param recommendedAggregatesType
     * @param fileExtension
     * @param fileType
     * @param fileCharSet
     * @param recommendedAggregatesInfo
     * 
     * @throws IOException 
     */
    private static void saveRecommendedAggregatesToFile( String cube, String recommendationID, String recommendedAggregatesType, String fileExtension, String fileType, Charset fileCharSet, String recommendedAggregatesInfo ) throws IOException
    {
        // For example, cube "Sales", ID "7", type "Database" and extension "txt" give
        // "Sales_7_RecommendedAggregatesInDatabase.txt". The file is placed in
        // outputDirectoryName, and an existing file of that name is overwritten.
        String fileName = String.format( "%s_%s_RecommendedAggregatesIn%s.%s", cube, recommendationID, recommendedAggregatesType, fileExtension );
        
        // create the file.
        File file = new File( outputDirectoryName, fileName );

        // create a writer.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter( new FileOutputStream( file ), fileCharSet );
        
        // write out the recommended aggregates info.
        outputStreamWriter.write( recommendedAggregatesInfo );

        // close the writer.
        outputStreamWriter.close();
       
        // print the information to create the recommended aggregates.
        println( String.format( "Saved the information to create the recommended in-%s aggregates as %s to %s.", recommendedAggregatesType.toLowerCase(), fileType, file.getCanonicalPath() ) );
    }

    /**
     * Prints the reply.
     * 
     * @param reply
     */
    private static void printReply( AggregateAdvisorCurrentWorkloadReply reply )
    {
        // print response header.
        println( RESPONSE );
        // Start and end times are epoch milliseconds, shown in DATE_TIME_FORMAT in the local time
        // zone.
        println( "" );
        
        // get the start time.
        long startTime = reply.getStartTime();
        
        // print the start time.
        println( "Start Time of the workload:" );
        println( DS + DATE_TIME_FORMAT.format( new Date( startTime ) ) );
        println( "" );

        // get the end time.
        long endTime = reply.getEndTime();
        
        // print the end time.
        println( "End Time of the workload:" );
        println( DS + DATE_TIME_FORMAT.format( new Date( endTime ) ) );
        println( "" );
        
        // get package names.
        List<String> packageNames = reply.getPackageNames();
        
        // print package names.
        println( "Package names in the workload:" );
        // Each list is printed under its own heading, even when empty.
        for( String name : packageNames )
        {
            println( DS + name );
        }
        println( "" );
        
        // get report names.
        List<String> reportNames = reply.getReportNames();
        
        // print report names.
        println( "Report names in the workload:" );
        for( String name : reportNames )
        {
            println( DS + name );
        }
        println( "" );
        
        // get user names.
        List<String> userNames = reply.getUserNames();
        
        // print user names.
        println( "User names in the workload:" );
        for( String name : userNames )
        {
            println( DS + name );
        }
        println( "" );
    }

    /**
     * Processes a reply to retrieve recommendations.
     * 
     * @param reply
     */
    private static void processReply( AggregateAdvisorRetrieveRecommendationsReply reply )
    {
        // print the reply to the retrieve recommendations operation.
        printAggregateAdvisorReply( reply );

        // get the recommendations.
        List<AggregateAdvisorRecommendationsReply> recommendationsReplies = reply.getRecommendations();

        // print recommendations from the server.
        println( String.format( "Recommendations from the server (count = %,d):", recommendationsReplies.size() ) );
        // %,d groups digits, so a count of 1234 prints as 1,234.
        println( "" );

        // for each recommendation...
        for( AggregateAdvisorRecommendationsReply recommendationsReply : recommendationsReplies )
        {
            // get the recommendation ID.
            String recommendationID = recommendationsReply.getPropertyValue( AggregateAdvisorPropertyName.RECOMMENDATION_ID );

            // print the recommendation ID value.
            println( String.format( "Recommendation %s", recommendationID ) );
            // Each recommendation is printed without the RESPONSE header and is saved right after
            // it is printed.
            println( "............................" );
            
            // print the recommendation.
            printReply( recommendationsReply, false );
            
            // save recommendations.
            saveRecommendations( recommendationsReply );
        }
    }

    /**
     * Processes a reply to store a recommendation.
     * 
     * @param storeRecommendationReply
     */
    private static void processReply( AggregateAdvisorStoreRecommendationReply storeRecommendationReply )
    {
        // print the reply to the store recommendation operation.
        printAggregateAdvisorReply( storeRecommendationReply );

        // get the recommendation.
        AggregateAdvisorRecommendationsReply recommendationsReply = storeRecommendationReply.getRecommendation();

        // print recommendation from the server.
        println( "Recommendation from the server" );
        println( ".............................." );

        // A store reply without a recommendation prints "None" and writes no files.
        if( recommendationsReply == null )
        {
            println( OUTPUT_STRING_NONE );
        }
        else
        {
            // print the recommendation.
            printReply( recommendationsReply, false );

            // save recommendations.
            saveRecommendations( recommendationsReply );
        }
    }

    /**
     * Prints the reply to an AggregateAdvisorReply operation.
     * 
     * @param reply
     */
    private static void printAggregateAdvisorReply( AggregateAdvisorReply reply )
    {
        // print response header.
        println( RESPONSE );
        // Shared by replies that carry only a state and messages, and by the header part of larger
        // replies.
        println( "" );
        
        // print the state.
        printState( reply );
        
        // print the messages.
        printMessages( reply );
    }

    /**
     * Prints a message.
     * 
     * @param s
     */
    private static void println(String s)
    {
        // All output goes to standard output. Log output goes to the client logger set up in
        // setupLogging.
        System.out.println(s);
    }

} // class AggregateAdvisorClientApplication
