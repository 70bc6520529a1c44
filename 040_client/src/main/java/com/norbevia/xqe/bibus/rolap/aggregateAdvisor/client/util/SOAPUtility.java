/*
 * Builds SOAP request messages for aggregate-advisor commands, sends them to a dispatcher URL, and
 * turns the SOAP responses back into reply objects. Each public createRequestMessageTo method
 * follows the same steps: it creates a message from a shared, lazily created MessageFactory, moves
 * the caller's header element into it, adds a SOAPAction MIME header, writes one command element
 * with its children into the body, and calls saveChanges. sendRequestMessage chooses the transport
 * from the URL protocol. A plain "http" URL goes through a SAAJ SOAPConnection. Any other protocol
 * goes through an HttpClient from the CAMFactory that the static initializer sets up, and the raw
 * reply bytes are parsed back into a message. The extract methods throw a SOAPException when the
 * body carries a fault, find the response element by local name, and walk its children to fill
 * reply objects. The only state is static: the CAM factory and the two SAAJ factories.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.util;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;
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
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACMessageKeys;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

//This class creates SOAP request and then parse the SOAP response messages.

public class SOAPUtility{
    
    /**
     * Appended to the caller's requestType to name the response element the extract methods look
     * for; for example, requestType "stopAggregateAdvisor" gives "stopAggregateAdvisorResponse".
     */
    private final static String RESPONSE="Response";

    /**
     * Header name used twice: as a MIME header on the SAAJ path (addQueryServiceSoapAction) and as
     * an HTTP request header on the CAM path. Both paths therefore present the same action to the
     * server.
     */
    private final static String SOAP_ACTION="SOAPAction";
    /**
     * Charset used to turn CAM_INITIALIZE into bytes and to decode serialized messages in
     * toString; it matches the charset declared in the CAM path's Content-Type header.
     */
    private final static String UTF8 = "UTF-8";

    /**
     * Sent unchanged as the SOAPAction value by both transports; the same constant feeds both, so
     * they cannot drift apart.
     */
    private static final String QUERY_SERVICE="http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.absolute";
    /**
     * Initialization document handed, as UTF-8 bytes, to camFactory.initialize when the class
     * loads.
     */
    private static final String CAM_INITIALIZE="<initializeDocument><serviceID>AGGREGATEADVISOR</serviceID></initializeDocument>";
    /**
     * Compared case-insensitively with URL.getProtocol(), so "HTTP" matches, while "https" or any
     * other scheme is sent through the CAM path instead.
     */
    private static final String HTTP_PROTOCOL = "http";

    /**
     * Set in the static initializer and read only through getCamFactory, which
     * sendCAMRequestMessage alone calls.
     */
    private static CAMFactory camFactory = null;
    /**
     * Created on the first createConnection call and reused for every later connection.
     */
    private static SOAPConnectionFactory soapConnectionFactory;
    /**
     * Created on the first createMessage call and reused for requests and parsed responses alike.
     */
    private static MessageFactory messageFactory;

    static {
        // Runs once when the class is initialized, which happens before any static method here can
        // run, so the CAM factory is built before the first send.
        if (camFactory == null) {
            camFactory = new CAMFactory();
            try {
                // Catching Throwable keeps the class loadable. An exception escaping a static
                // initializer would surface as ExceptionInInitializerError and leave the class
                // unusable. With the catch, the failure is only logged and the plain http path
                // keeps working.
                camFactory.initialize(CAM_INITIALIZE.getBytes(UTF8));
            } catch (Throwable e) {
                AggregateAdvisorClient.getLogger().log(Level.WARNING, "Failed to initialize CAM", e);
            } 
        }
    }
    /**
     * Returns a fresh connection on each call; the caller owns it and must close it after its
     * single call.
     */
    private static SOAPConnection createConnection() throws SOAPException {
        if (soapConnectionFactory == null) {

            soapConnectionFactory = SOAPConnectionFactory.newInstance();
        }
        return soapConnectionFactory.createConnection();
    }
    
    /**
     * Public because createResponseMessage and other callers also need an empty message from the
     * same shared factory.
     */
    public static SOAPMessage createMessage() throws SOAPException {
        if (messageFactory == null) {
            messageFactory = MessageFactory.newInstance();
        }
        return messageFactory.createMessage();
    }

    /**
     * Body layout: startAggregateAdvisor containing cubeName, then an optional properties block
     * and an optional options block, in that order.
     */
    public static SOAPMessage createRequestMessageToStartAggregateAdvisor (SOAPHeaderElement biBusHeader, 
            String cubeName, List<AggregateAdvisorProperty> properties, List<AggregateAdvisorOption> options) 
                    throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToStartAggregateAdvisor(requestMessage, cubeName, properties, options);
        // Commits the header and body edits to the message before it is handed back for sending;
        // every builder in this class ends with this call after all changes are made.
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * The body holds only an empty getAggregateAdvisorRecommendations element;
     * addBodyToExecuteCommand builds that bare form.
     */
    public static SOAPMessage createRequestMessageToGetAggregateAdvisorRecommendations (SOAPHeaderElement biBusHeader) 
            throws SOAPException, DOMException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToExecuteCommand(requestMessage, "getAggregateAdvisorRecommendations");
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * The reply to this request is read by extractWorkloadReply, which expects the fixed element
     * name getCurrentWorkloadForAggregateAdvisorResponse.
     */
    public static SOAPMessage createRequestMessageToGetCurrentWorkloadForAggregateAdvisor (SOAPHeaderElement biBusHeader, 
            String cubeName) throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToGetCurrentWorkloadForAggregateAdvisor(requestMessage, cubeName);
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * The flag travels as the text "true" or "false" inside a getRecommendations child of
     * stopAggregateAdvisor.
     */
    public static SOAPMessage createRequestMessageToStopAggregateAdvisor(SOAPHeaderElement biBusHeader, 
            boolean getRecommendations) throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToStopAggregateAdvisor(requestMessage, getRecommendations);
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * Initial retrieval may carry options; the subsequent-retrieval request below carries none and
     * is just an empty command element.
     */
    public static SOAPMessage createRequestMessageToRetrieveInitialRecommendations(SOAPHeaderElement biBusHeader, 
            List<AggregateAdvisorOption> options) throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToRetrieveInitialRecommendations(requestMessage, options);
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * Uses the generic builder, so the body is a single empty
     * retrieveSubsequentAggregateAdvisorRecommendations element.
     */
    public static SOAPMessage createRequestMessageToRetrieveSubsequentRecommendations(SOAPHeaderElement biBusHeader) 
            throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToExecuteCommand(requestMessage, "retrieveSubsequentAggregateAdvisorRecommendations");
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * Writes properties before the recommendations tree inside
     * storeAggregateAdvisorRecommendation; either part is left out when null or empty.
     */
    public static SOAPMessage createRequestMessageToStoreAggregateAdvisorRecommendation(SOAPHeaderElement biBusHeader, 
            List<AggregateAdvisorProperty> properties, AggregateAdvisorRecommendations recommendations) 
                    throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToStoreAggregateAdvisorRecommendation(requestMessage, properties, recommendations);
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * Sends the contents of an earlier reply back to the server; a null reply yields an empty
     * migrateAggregateAdvisorRecommendation element.
     */
    public static SOAPMessage createRequestMessageToMigrateAggregateAdvisorRecommendation(SOAPHeaderElement biBusHeader, 
            AggregateAdvisorRecommendationsReply recommendationsReply) throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToMigrateAggregateAdvisorRecommendation(requestMessage, recommendationsReply);
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * Each of the three values becomes a child only when it is non-null and non-empty, because
     * addChildText drops null and empty values.
     */
    public static SOAPMessage createRequestMessageToUpdateAggregateAdvisorRecommendationName(SOAPHeaderElement biBusHeader, String cubeName, String recommendationID, String recommendationName) 
                    throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToUpdateAggregateAdvisorRecommendationName(requestMessage, cubeName, recommendationID, recommendationName);
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * The cube name and each ID pass through addChildText, so null or empty IDs are dropped from
     * the list that is sent.
     */
    public static SOAPMessage createRequestMessageToDeleteAggregateAdvisorRecommendations(SOAPHeaderElement biBusHeader, String cubeName, List<String> recommendationIDs) 
            throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToDeleteAggregateAdvisorRecommendations(requestMessage, cubeName, recommendationIDs);
        requestMessage.saveChanges();
        return requestMessage;
    }
    /**
     * A null or empty sessionID leaves replaceAggregateAdvisorSession without any child.
     */
    public static SOAPMessage createRequestMessageToReplaceAggregateAdvisorSession(SOAPHeaderElement biBusHeader, 
            String sessionID) throws SOAPException
    {
        SOAPMessage requestMessage = createMessage();
        addHeader(requestMessage, biBusHeader);
        addBodyToReplaceAggregateAdvisorSession(requestMessage, sessionID);
        requestMessage.saveChanges();
        return requestMessage;
    }

    /**
     * Turns raw HTTP reply bytes from the CAM path into a SAAJ message by setting them as the SOAP
     * part's content, so getBody and the extract methods can read it. The bytes need to hold a
     * whole SOAP envelope.
     */
    public static SOAPMessage createResponseMessage(byte[] response) throws SOAPException {
        SOAPMessage message = createMessage();
        SOAPPart soapPart = message.getSOAPPart(); 
        ByteArrayInputStream stream = new ByteArrayInputStream(response);
        StreamSource source = new StreamSource(stream);
        soapPart.setContent(source);
        return message;
    }

    /**
     * Throws the unchecked AACRuntimeException when there is no factory. Inside
     * sendCAMRequestMessage this is caught by the general catch and rethrown as the send-failure
     * error.
     */
    private static CAMFactory getCamFactory() throws SOAPException {
        if (camFactory == null) {
            AggregateAdvisorClient.getLogger().log(Level.SEVERE, "CAM was not initialized.");
            throw new AACRuntimeException(AACMessageKeys.GEN_FailedToInitializeCAM);
        }
        return camFactory;
    }
    
    /**
     * Order does not matter here: one step edits the envelope header and the other edits the MIME
     * headers. Each step returns quietly on null input.
     */
    private static void addHeader(SOAPMessage soapMessage, SOAPHeaderElement biBusHeader) 
                    throws SOAPException, DOMException
    {
        addBiBusHeader(soapMessage, biBusHeader);
        addQueryServiceSoapAction(soapMessage);
    }
    
    private static void addBiBusHeader(SOAPMessage soapMessage, SOAPHeaderElement biBusHeader) 
                    throws SOAPException, DOMException
    {
        // A null header element is not an error; the message is still built and sent, just without
        // that header.
        if (soapMessage == null || biBusHeader == null) {
            return;
        }
        // Each level of the message is null-checked, so a missing part, envelope or header ends
        // the method without adding anything.
        SOAPPart soapPart = soapMessage.getSOAPPart();
        if (soapPart != null) {
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            if (soapEnvelope != null) {
                SOAPHeader soapHeader = soapEnvelope.getHeader();
                if (soapHeader != null) {
                    // The SAAJ of the message (Axis) moves the caller's header element, built in
                    // another message, into this one.
                    soapHeader.addChildElement(biBusHeader);
                }
            }
        }
    }
    
    /**
     * MimeHeaders.addHeader appends a value rather than replacing one. Calling this twice on the
     * same message would therefore send two SOAPAction values. On the SAAJ path these MIME headers
     * travel with the message to SOAPConnection.call.
     */
    private static void addQueryServiceSoapAction(SOAPMessage soapMessage) {
        if (soapMessage == null) {
            return;
        }
        MimeHeaders mimeHeaders = soapMessage.getMimeHeaders();
        if (mimeHeaders != null) {
            // The CAM path posts only the serialized envelope, so it sets the same header again on
            // the PostMethod itself.
            mimeHeaders.addHeader(SOAP_ACTION, QUERY_SERVICE);
        }
    }
    
    
    /**
     * Produces startAggregateAdvisor, then cubeName, then properties/property/{name,value}, then
     * options/option/{name,value}. Properties and options are left out when their lists are null
     * or empty.
     */
    private static void addBodyToStartAggregateAdvisor (SOAPMessage requestMessage, String cubeName, 
            List<AggregateAdvisorProperty> properties, List<AggregateAdvisorOption> options) throws SOAPException
    {
        if (requestMessage == null) {
            return;
        }
        SOAPPart soapPart = requestMessage.getSOAPPart();
        if (soapPart != null) {
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            if (soapEnvelope != null) {
                SOAPBody soapBody = soapEnvelope.getBody();
                if (soapBody != null) {                                  
                    // createName with only a local name gives an element without a namespace;
                    // responses are matched by local name alone in getChildElement.
                    SOAPElement commandElement = soapBody.addChildElement(soapEnvelope.createName("startAggregateAdvisor"));
                    SOAPElement cubeNameElement = commandElement.addChildElement("cubeName");
                    cubeNameElement.addTextNode(cubeName);
                    addProperties(commandElement, properties);
                    addOptions(commandElement, options);
                }
            }
        }
    }
    
    /**
     * Writes each non-null property as property/{name,value} under one properties element. A null
     * or empty list adds nothing. Because null entries are skipped only inside the loop, a list
     * holding only nulls still produces an empty properties element.
     */
    private static void addProperties(SOAPElement parentElement, 
            List<AggregateAdvisorProperty> properties) throws SOAPException
    {
        //This optional property can have many values.
        if ((properties != null) && (!properties.isEmpty()) && (parentElement != null)) {
            SOAPElement propertiesElement = parentElement.addChildElement("properties");
            for (AggregateAdvisorProperty property : properties) {
                if (property == null) {
                    continue;
                }
                String name = property.getName();
                String value = property.getValue();
                SOAPElement propertyElement = propertiesElement.addChildElement("property");
                SOAPElement nameElement = propertyElement.addChildElement("name");
                nameElement.addTextNode(name);
                SOAPElement valueElement = propertyElement.addChildElement("value");
                valueElement.addTextNode(value);
            }
        }
    }
    
    /**
     * Writes every option as option/{name,value} using the option's string name and value. For
     * example, name "x" with value "5" becomes option/name "x" and option/value "5".
     * extractOptions later parses the value back according to the option's declared type.
     */
    private static void addOptions(SOAPElement parentElement, List<AggregateAdvisorOption> options) 
                    throws SOAPException
    {
        //This optional property can have many values.
        if ((options != null) && (!options.isEmpty()) && (parentElement != null)) {
            SOAPElement optionsElement = parentElement.addChildElement("options");
            for (AggregateAdvisorOption option : options) {
                String name = option.getName();
                String value = option.getValue();
                SOAPElement optionElement = optionsElement.addChildElement("option");
                SOAPElement nameElement = optionElement.addChildElement("name");
                nameElement.addTextNode(name);
                SOAPElement valueElement = optionElement.addChildElement("value");
                valueElement.addTextNode(value);
            }
        }
    }

    private static void addBodyToGetCurrentWorkloadForAggregateAdvisor(SOAPMessage requestMessage, String cubeName) 
            throws SOAPException
    {
        if (requestMessage == null) {
            return;
        }
        SOAPPart soapPart = requestMessage.getSOAPPart();
        if (soapPart != null) {
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            if (soapEnvelope != null) {
                SOAPBody soapBody = soapEnvelope.getBody();
                if (soapBody != null) {                                  
                    SOAPElement commandElement = soapBody.addChildElement(soapEnvelope.createName("getCurrentWorkloadForAggregateAdvisor"));
                    SOAPElement cubeNameElement = commandElement.addChildElement("cubeName");
                    cubeNameElement.addTextNode(cubeName);                
                }
            }
        }
    }
    
    private static void addBodyToStopAggregateAdvisor (SOAPMessage requestMessage, boolean getRecommendations) 
            throws SOAPException
    {
        // The boolean becomes "true" or "false" through String.valueOf under a getRecommendations
        // child.
        SOAPPart soapPart = requestMessage.getSOAPPart();

        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();

        SOAPBody soapBody = soapEnvelope.getBody();

        SOAPElement commandElement = soapBody.addChildElement(soapEnvelope.createName("stopAggregateAdvisor"));

        SOAPElement getRecommendationsElement = commandElement.addChildElement("getRecommendations");
        getRecommendationsElement.addTextNode(String.valueOf(getRecommendations));        
    }
    
    /**
     * The command element is added even when there are no options, so the server always sees
     * retrieveInitialAggregateAdvisorRecommendations.
     */
    private static void addBodyToRetrieveInitialRecommendations(SOAPMessage requestMessage, 
            List<AggregateAdvisorOption> options) throws SOAPException
    {
        if (requestMessage == null) {
            return;
        }
        SOAPPart soapPart = requestMessage.getSOAPPart();
        if (soapPart != null) {
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            if (soapEnvelope != null) {
                SOAPBody soapBody = soapEnvelope.getBody();
                if (soapBody != null) {                                  
                    SOAPElement commandElement = soapBody.addChildElement(soapEnvelope.createName("retrieveInitialAggregateAdvisorRecommendations"));
                    addOptions(commandElement, options);
                }
            }
        }
    }
    
    /**
     * Element order inside the command is properties first, then recommendations, matching the
     * order of the two calls below.
     */
    private static void addBodyToStoreAggregateAdvisorRecommendation (SOAPMessage requestMessage, 
            List<AggregateAdvisorProperty> properties, AggregateAdvisorRecommendations recommendations) 
                    throws SOAPException
    {
        SOAPPart soapPart = requestMessage.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody soapBody = soapEnvelope.getBody();
        SOAPElement commandElement = soapBody.addChildElement(soapEnvelope.createName("storeAggregateAdvisorRecommendation"));
        addProperties(commandElement, properties);
        addRecommendations(commandElement, recommendations);
    }
    
    /**
     * Writes state, messages, options, properties and recommendations in the order
     * extractAggregateAdvisorRecommendationsReply reads them. Progress points are not written
     * back.
     */
    private static void addBodyToMigrateAggregateAdvisorRecommendation(SOAPMessage requestMessage, 
            AggregateAdvisorRecommendationsReply recommendationsReply) throws SOAPException
    {
        SOAPPart soapPart = requestMessage.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody soapBody = soapEnvelope.getBody();
        SOAPElement commandElement = soapBody.addChildElement(soapEnvelope.createName("migrateAggregateAdvisorRecommendation"));
        if (recommendationsReply != null) {
            addState(commandElement, recommendationsReply.getState());
            addMessages(commandElement, recommendationsReply.getMessages());
            addOptions(commandElement, recommendationsReply.getOptions());
            addProperties(commandElement, recommendationsReply.getProperties());
            addRecommendations(commandElement, recommendationsReply.getRecommendations());
        }
    }

    /**
     * The state goes out as its toString form; extractState turns that text back with
     * AggregateAdvisorState.getValue, so both need to agree on the same spelling.
     */
    private static void addState(SOAPElement parentElement, AggregateAdvisorState state) throws SOAPException {
        if (state != null) {
            addChildText(parentElement, "state", state.toString());
        }
    }

    /**
     * Null or empty messages inside a non-empty list are dropped by addChildText. Three messages
     * with one empty therefore give two message elements.
     */
    private static void addMessages(SOAPElement parentElement, List<String> messages) throws SOAPException {
        if ((messages != null) && (!messages.isEmpty())) {
            SOAPElement messagesElement = parentElement.addChildElement("messages");
            for (String message : messages) {
                addChildText(messagesElement, "message", message);
            }
        }
    }

    /**
     * A non-null object always gets a recommendations element, even if both of its parts are null.
     * On reading, extractRecommendations then makes a recommendations object whose database and
     * memory parts are both null.
     */
    private static void addRecommendations(SOAPElement parentElement, 
                    AggregateAdvisorRecommendations recommendationsObject) throws SOAPException
    {
        if (recommendationsObject == null) {
            return;
        }
        SOAPElement recommendationsElement = parentElement.addChildElement("recommendations");
        //Add recommended aggregates in database or memory.
        AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabaseObject = 
                        recommendationsObject.getRecommendedAggregatesInDatabase();
        String recommendedAggregatesInDatabaseElementName = "recommendedAggregatesInDatabase";
        addRecommendedAggregatesInDatabaseOrMemory(recommendationsElement, recommendedAggregatesInDatabaseElementName, 
                        recommendedAggregatesInDatabaseObject);
        AggregateAdvisorRecommendedAggregates recommendedAggregatesInMemoryObject = 
                        recommendationsObject.getRecommendedAggregatesInMemory();
        String recommendedAggregatesInMemoryElementName = "recommendedAggregatesInMemory";
        addRecommendedAggregatesInDatabaseOrMemory(recommendationsElement, recommendedAggregatesInMemoryElementName, 
                        recommendedAggregatesInMemoryObject); 
    }
    
    /**
     * One helper serves both parts; the caller supplies the element name, either
     * recommendedAggregatesInDatabase or recommendedAggregatesInMemory. Children appear in this
     * order: metaInfoText, metaInfoXML, count, coverage, spaceRequired, recommendedAggregates.
     */
    private static void addRecommendedAggregatesInDatabaseOrMemory(SOAPElement recommendationsElement, 
            String recommendedAggregatesInDatabaseOrMemoryElementName, 
            AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabaseOrMemoryObject)
                    throws SOAPException
    {
        if (recommendedAggregatesInDatabaseOrMemoryObject == null) {
            return;
        }
        SOAPElement recommendedAggregatesInDatabaseOrMemoryElement = recommendationsElement.addChildElement(recommendedAggregatesInDatabaseOrMemoryElementName);
        //Meta info; the text form goes in a CDATA section
        String metaInfoAsText =recommendedAggregatesInDatabaseOrMemoryObject.getMetaInfoAsText();
        // Null or empty meta text leaves the element out; extractMetaInfo then reads "" for it
        // rather than null.
        addChildCDATA(recommendedAggregatesInDatabaseOrMemoryElement, "metaInfoText", metaInfoAsText);
        String metaInfoAsXML = recommendedAggregatesInDatabaseOrMemoryObject.getMetaInfoAsXML();
        // Added as a text node, so the XML string travels as escaped character data rather than as
        // nested elements.
        addChildText(recommendedAggregatesInDatabaseOrMemoryElement, "metaInfoXML", metaInfoAsXML);
        //Summary
        int count = recommendedAggregatesInDatabaseOrMemoryObject.getCount();
        // Count, coverage and space are always written, since even zero serializes as the
        // non-empty "0". This matters because extractSummaryInfo parses all three with parseInt or
        // parseLong, and a missing element would give "" and a NumberFormatException.
        addChildText(recommendedAggregatesInDatabaseOrMemoryElement, "count", String.valueOf(count));
        int coverage = recommendedAggregatesInDatabaseOrMemoryObject.getEstimatedCoverage();
        addChildText(recommendedAggregatesInDatabaseOrMemoryElement, "coverage", String.valueOf(coverage));
        long spaceRequired = recommendedAggregatesInDatabaseOrMemoryObject.getEstimatedSpaceRequired();
        addChildText(recommendedAggregatesInDatabaseOrMemoryElement, "spaceRequired", String.valueOf(spaceRequired));
        //Add detailed information about the aggregates in the recommendation
        addRecommendedAggregates(recommendedAggregatesInDatabaseOrMemoryElement, 
                recommendedAggregatesInDatabaseOrMemoryObject);
    }

    /**
     * Adds a recommendedAggregates wrapper only when the list is non-empty, with one
     * recommendedAggregate child per entry holding name, size, levels and measures.
     */
    private static void addRecommendedAggregates(SOAPElement recommendedAggregatesInDatabaseOrMemoryElement, 
            AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabaseOrMemoryObject)
                    throws SOAPException
    {
        List<AggregateAdvisorRecommendedAggregate> recommendedAggregateObjects = 
                        recommendedAggregatesInDatabaseOrMemoryObject.getRecommendedAggregates();
        if ((recommendedAggregateObjects != null) && (!recommendedAggregateObjects.isEmpty())) {
            SOAPElement recommendedAggregatesElement = recommendedAggregatesInDatabaseOrMemoryElement.addChildElement("recommendedAggregates");
            //Add all the recommended aggregates.
            for (AggregateAdvisorRecommendedAggregate recommendedAggregateObject : 
                                recommendedAggregateObjects) 
            {
                SOAPElement recommendedAggregateElement = recommendedAggregatesElement.addChildElement("recommendedAggregate");
                String name = recommendedAggregateObject.getName();
                // A null or empty name is left out, while size is always written, so the reader's
                // parseLong of size always finds a number.
                addChildText(recommendedAggregateElement, "name", name);
                long size = recommendedAggregateObject.getSize();
                addChildText(recommendedAggregateElement, "size", String.valueOf(size));
                //Add levels of the recommended aggregate 
                addLevels(recommendedAggregateElement, recommendedAggregateObject);

                //Add measures of the recommended aggregate 
                addMeasures(recommendedAggregateElement, recommendedAggregateObject);
            }
        }
    }
    
    /**
     * Each level becomes a level child under one levels element; null or empty levels are dropped,
     * and an empty list adds no levels element at all.
     */
    private static void addLevels(SOAPElement recommendedAggregateElement, 
            AggregateAdvisorRecommendedAggregate recommendedAggregateObject) throws SOAPException {
        List<String> levels = recommendedAggregateObject.getLevels();
        if ((levels != null) && (!levels.isEmpty())) {
            SOAPElement levelsElement = recommendedAggregateElement.addChildElement("levels");
            for (String level : levels) {
                addChildText(levelsElement, "level", level);
            }
        }
    }

    /**
     * Same layout as addLevels, using measures/measure; null or empty measures are dropped.
     */
    private static void addMeasures(SOAPElement recommendedAggregateElement, 
            AggregateAdvisorRecommendedAggregate recommendedAggregateObject) throws SOAPException {
        List<String> measures = recommendedAggregateObject.getMeasures();
        if ((measures != null) && (!measures.isEmpty())) {
            SOAPElement measuresElement = recommendedAggregateElement.addChildElement("measures");
            for (String measure : measures) {
                addChildText(measuresElement, "measure", measure);
            }
        }
    }

    /**
     * Null or empty values produce no element at all rather than an empty one. On reading,
     * getChildValueAsString returns "" for a missing child, so both an empty and a null value come
     * back as "".
     */
    private static void addChildText(SOAPElement parentElement, String childElementName, String grandchildNodeValue) 
                    throws SOAPException 
    {
        if ((grandchildNodeValue != null) && (!grandchildNodeValue.isEmpty())) {
            SOAPElement childElement = parentElement.addChildElement(childElementName);
            childElement.addTextNode(grandchildNodeValue);
        }
    }

    /**
     * Builds the CDATA node through the element's owning DOM Document and appends it with the DOM
     * appendChild, since SAAJ's addTextNode only makes plain text nodes. Null or empty values add
     * nothing.
     */
    private static void addChildCDATA(SOAPElement parentElement, String childElementName, String grandchildNodeValue) 
                    throws SOAPException {
        if ((grandchildNodeValue != null) && (!grandchildNodeValue.isEmpty())) {
            SOAPElement childElement = parentElement.addChildElement(childElementName);
            Document document = childElement.getOwnerDocument();
            Node grandchildNode = document.createCDATASection(grandchildNodeValue);
            childElement.appendChild(grandchildNode);
        }
    }

    /**
     * Builds updateAggregateAdvisorRecommendationName with optional cubeName, recommendationID and
     * recommendationName children.
     */
    private static void addBodyToUpdateAggregateAdvisorRecommendationName (SOAPMessage requestMessage, 
            String cubeName, String recommendationID, String recommendationName) throws SOAPException {
        SOAPPart soapPart = requestMessage.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody soapBody = soapEnvelope.getBody();
        SOAPElement commandElement = soapBody.addChildElement(soapEnvelope.createName("updateAggregateAdvisorRecommendationName"));
        addChildText(commandElement, "cubeName", cubeName);
        addChildText(commandElement, "recommendationID", recommendationID);
        addChildText(commandElement, "recommendationName", recommendationName);
    }
    
    /**
     * Builds deleteAggregateAdvisorRecommendations with an optional cubeName and an optional
     * recommendationIDs list.
     */
    private static void addBodyToDeleteAggregateAdvisorRecommendations (SOAPMessage requestMessage, 
            String cubeName, List<String> recommendationIDs) throws SOAPException 
    {
        SOAPPart soapPart = requestMessage.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody soapBody = soapEnvelope.getBody();
        SOAPElement commandElement = soapBody.addChildElement(soapEnvelope.createName("deleteAggregateAdvisorRecommendations"));
        addChildText(commandElement, "cubeName", cubeName);
        // The recommendationIDs wrapper appears only for a non-empty list; an all-empty list still
        // yields the wrapper with no children.
        if ((recommendationIDs != null) && (!recommendationIDs.isEmpty())) {
            SOAPElement recommendationIDsElement = commandElement.addChildElement("recommendationIDs");
            for (String recommendationID : recommendationIDs) {
                addChildText(recommendationIDsElement, "recommendationID", recommendationID);
            }
        }
    }

    /**
     * Builds replaceAggregateAdvisorSession with a single optional sessionID child.
     */
    private static void addBodyToReplaceAggregateAdvisorSession(SOAPMessage requestMessage, String sessionID)
                    throws SOAPException 
    {
        SOAPPart soapPart = requestMessage.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody soapBody = soapEnvelope.getBody();
        SOAPElement commandElement = soapBody.addChildElement(soapEnvelope.createName("replaceAggregateAdvisorSession"));
        addChildText(commandElement, "sessionID", sessionID);
    }

    /**
     * Builds a body holding one empty element named commandName; used for commands that take no
     * arguments.
     */
    private static void addBodyToExecuteCommand(SOAPMessage requestMessage, String commandName) throws SOAPException {
        if (requestMessage == null) {
            return;
        }
        SOAPPart soapPart = requestMessage.getSOAPPart();
        if (soapPart != null) {
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            if (soapEnvelope != null) {
                SOAPBody soapBody = soapEnvelope.getBody();
                if (soapBody != null) {                                  
                    soapBody.addChildElement(soapEnvelope.createName(commandName));
                }
            }
        }
        
    }

    /**
     * SOAPConnection.call blocks until the server replies and returns the parsed response message;
     * a transport failure surfaces as a SOAPException to the caller.
     */
    private static SOAPMessage sendSOAPRequestMessage(SOAPMessage soapRequest, URL dispatcherURL) throws SOAPException {
        
        //Create the connection
        SOAPConnection soapConnection = createConnection();
        //Send SOAP request to SOAP Server
        SOAPMessage responseMessage = soapConnection.call(soapRequest, dispatcherURL);
        //Close the connection
        soapConnection.close();
        
        return responseMessage;
    }

    /**
     * Sends the serialized envelope as a POST through an HttpClient that the CAM factory builds
     * for this URL. The reply is parsed only for status 200 or 500. Any other status returns null.
     * That null then flows through getBody and getChildElement as null, so, for example,
     * extractAggregateAdvisorRecommendationsReply returns null and extractWorkloadReply returns an
     * empty reply.
     */
    private static SOAPMessage sendCAMRequestMessage(SOAPMessage soapRequest, URL dispatcherURL) throws SOAPException {
        HttpClient httpClient = null;
        int methodResponseCode = 0;
        byte[] response = null;
        PostMethod post = null;
        SOAPMessage soapResponse = null;
        try {
            httpClient = getCamFactory().createHttpClient(dispatcherURL);
            post = new PostMethod();
            // URL.getFile gives the path together with any query, for example "/a/b?c=1", so query
            // parameters reach the server as well.
            post.setPath(dispatcherURL.getFile());
            // Declares UTF-8 to match toString, which decodes the serialized message as UTF-8
            // before it is set as the body.
            post.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
            post.setRequestHeader(SOAP_ACTION, QUERY_SERVICE);
            String request = toString(soapRequest);
            post.setRequestBody(request);
            // executeMethod returns the HTTP status code, which decides below whether the body is
            // read.
            methodResponseCode = httpClient.executeMethod(post);

            //HTTP 200 OK, or HTTP 500 carrying a SOAP fault
            if (methodResponseCode == HttpStatus.SC_OK || methodResponseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                response = post.getResponseBody();
                // A 500 reply normally holds a SOAP fault; it is parsed like a normal reply, and
                // getBody later turns the fault into a SOAPException.
                soapResponse = SOAPUtility.createResponseMessage(response);
            }
        } 
         catch (Exception e) {
            // Every exception raised inside the try, including the CAM error from getCamFactory
            // and serialization failures from toString, is logged with the URL and rethrown as the
            // send-failure AACRuntimeException.
            AggregateAdvisorClient.getLogger().log(Level.SEVERE, 
                            String.format("Failed to send the request to the Query Service at %s", dispatcherURL), e);
            AACRuntimeException ex = new AACRuntimeException(AACMessageKeys.GEN_FailedToSendSOAPRequest, 
                            e, dispatcherURL.toString());
            throw AACRuntimeException.wrap(ex);
         }  
        finally { 
            // Runs on every outcome so the HTTP connection is released. post is null only when the
            // failure happened before the PostMethod was created.
            if (post != null) {
                post.releaseConnection();
            }
        }
        return soapResponse;
    }
    
    /**
     * Serialization for logging happens only when FINE is enabled, and its failures are ignored,
     * so logging can never stop a send.
     */
    public static SOAPMessage sendRequestMessage(SOAPMessage requestMessage, URL dispatcherURL) throws SOAPException {
        if (AggregateAdvisorClient.getLogger().isLogging(Level.FINE)) {
            try {
                AggregateAdvisorClient.getLogger().log(Level.FINE, String.format("SOAP request: %s", 
                                SOAPUtility.toString(requestMessage)));
            } catch (Exception e) {
                //Just swallow it.
            }
        }
        SOAPMessage responseMessage = null;
        // Only the exact scheme "http", in any letter case, uses SAAJ; for example, "https" or any
        // other scheme goes through the CAM path.
        if (HTTP_PROTOCOL.equalsIgnoreCase(dispatcherURL.getProtocol())) {
            responseMessage = sendSOAPRequestMessage(requestMessage, dispatcherURL);
        } else {
            responseMessage = sendCAMRequestMessage(requestMessage, dispatcherURL);
        }
        // On the CAM path the response may be null; toString returns null for it, so the log line
        // reads "SOAP response: null".
        if (AggregateAdvisorClient.getLogger().isLogging(Level.FINE)) {
            try {
                AggregateAdvisorClient.getLogger().log(Level.FINE, String.format("SOAP response: %s", 
                                SOAPUtility.toString(responseMessage)));
            } catch (Exception e) {
                //Just swallow it.
            }
        }
        return responseMessage;
    }
    
    /**
     * Follows Body, then requestType + "Response", then aggregateAdvisorRecommendationsReply. It
     * returns null when either element is missing and throws a SOAPException from getBody when the
     * body holds a fault.
     */
    public static AggregateAdvisorRecommendationsReply extractAggregateAdvisorRecommendationsReply(SOAPMessage responseMessage, String requestType) 
                    throws SOAPException
    {
        AggregateAdvisorRecommendationsReply replyObject = null;
        SOAPBody soapBody = getBody(responseMessage);
        SOAPElement responseElement = getChildElement(soapBody, requestType+RESPONSE);
        if (responseElement != null) {
            SOAPElement replyElement = getChildElement(responseElement, "aggregateAdvisorRecommendationsReply");
            replyObject = extractAggregateAdvisorRecommendationsReply(replyElement);
        }
        return replyObject;
    }

    /**
     * Shared by three public extractors, which parse a top-level reply, each entry of a retrieve
     * reply, and the nested reply of a store reply. A null element gives null; otherwise the reply
     * is filled in this order: state, messages, options, properties, progress, recommendations.
     */
    private static AggregateAdvisorRecommendationsReply extractAggregateAdvisorRecommendationsReply(
            SOAPElement replyElement)
    {
        AggregateAdvisorRecommendationsReply replyObject = null;
        if (replyElement != null) {
            replyObject = new AggregateAdvisorRecommendationsReply();
            extractState(replyElement, replyObject);
            extractMessages(replyElement, replyObject);
            extractOptions(replyElement, replyObject);
            extractProperties(replyElement, replyObject);
            extractProgress(replyElement, replyObject);
            extractRecommendations(replyElement, replyObject);
        }
        return replyObject;
    }
    
    private static void extractProperties(SOAPElement replyElement, AggregateAdvisorRecommendationsReply replyObject) {
        // A missing properties element leaves the reply without properties. For each child, a
        // missing name or value child is read as "" rather than null.
        SOAPElement propertiesElement = getChildElement(replyElement, "properties");
        if (propertiesElement != null) {
            Iterator propertyIterator = propertiesElement.getChildElements();
            while (propertyIterator.hasNext()) {
                SOAPElement propertyElement = (SOAPElement) propertyIterator.next();
                String propertyName = getChildValueAsString(propertyElement, "name");
                String propertyValue = getChildValueAsString(propertyElement, "value");
                replyObject.addProperty(propertyName, propertyValue);             
            }
        }
    }

    /**
     * A missing or empty state child leaves whatever state the reply object already holds.
     */
    private static void extractState(SOAPElement replyElement, AggregateAdvisorReply replyObject) {
        //Get state.
        String stateString = getChildValueAsString(replyElement, "state");
        if ((stateString != null) && (stateString.length() > 0)) {
            AggregateAdvisorState state = AggregateAdvisorState.getValue(stateString);
            replyObject.setState(state);
        }
    }
    
    /**
     * Each child's text becomes one message, in document order; the children's element names are
     * not checked.
     */
    private static void extractMessages(SOAPElement replyElement, AggregateAdvisorReply replyObject) {
        //Get messages.
        SOAPElement messagesElement = getChildElement(replyElement, "messages");
        if (messagesElement != null) {
            Iterator messageIterator = messagesElement.getChildElements();
            while (messageIterator.hasNext()) {
                SOAPElement messageElement = (SOAPElement) messageIterator.next();
                String messageString = messageElement.getValue();
                replyObject.addMessage(messageString);               
            }
        }
     }

    /**
     * Each option name is looked up, and its string value is parsed to the declared value type:
     * boolean, int, long or String. Unknown names and other types are dropped. Parse errors are
     * caught per option and logged, and the remaining options are still read; for example, an int
     * option with value "abc" is skipped after a warning.
     */
    private static void extractOptions(SOAPElement replyElement, AggregateAdvisorRecommendationsReply replyObject) {
        //Get options.
        SOAPElement optionsElement = getChildElement(replyElement, "options");
        if (optionsElement != null) {
            Iterator optionIterator = optionsElement.getChildElements();
            while (optionIterator.hasNext()) {
                SOAPElement optionElement = (SOAPElement) optionIterator.next();
                String optionName = getChildValueAsString(optionElement, "name");
                String optionValueAsString = getChildValueAsString(optionElement, "value");
                try {
                    AggregateAdvisorOption aggregateAdvisorOption = null;
                    AggregateAdvisorOptionName aggregateAdvisorOptionName = AggregateAdvisorOptionName.getOption(optionName);
                    if (aggregateAdvisorOptionName != null) {
                        Class<?> optionValueType = aggregateAdvisorOptionName.getValueType();
                        if (optionValueType == boolean.class) {
                            // Boolean.parseBoolean never throws: any text other than "true" in any
                            // letter case, including "", becomes false.
                            boolean optionValueAsBoolean = Boolean.parseBoolean(optionValueAsString);
                            aggregateAdvisorOption = AggregateAdvisorOptionFactory.createOption(aggregateAdvisorOptionName, optionValueAsBoolean);
                        }
                        else if (optionValueType == int.class) {
                            // An empty or non-numeric value throws NumberFormatException, which
                            // the catch below logs before the option is skipped.
                            int optionValueAsInt = Integer.parseInt(optionValueAsString);
                            aggregateAdvisorOption = AggregateAdvisorOptionFactory.createOption(aggregateAdvisorOptionName, optionValueAsInt);
                        } 
                        else if (optionValueType == long.class) {
                            long optionValueAsLong = Long.parseLong(optionValueAsString);
                            aggregateAdvisorOption = AggregateAdvisorOptionFactory.createOption(aggregateAdvisorOptionName, optionValueAsLong);
                        } 
                        else if (optionValueType == String.class) {
                            aggregateAdvisorOption = AggregateAdvisorOptionFactory.createOption(aggregateAdvisorOptionName, optionValueAsString);
                        }
                    }
                    if (aggregateAdvisorOption != null) {
                        replyObject.addOption(aggregateAdvisorOption); 
                    }
                }
                catch (Exception ex) {
                    AggregateAdvisorClient.getLogger().log(Level.WARNING, 
                                    String.format("An exception occurred while processing the option with the name \"%s\" and value \"%s\": %s", 
                                    optionName, optionValueAsString, ex), ex);
                }
            }
        }
    }
    
    /**
     * Each child of progress is one point with integer progressTime and progressValue. There is no
     * catch here, so a missing or non-numeric value throws NumberFormatException out of the whole
     * extraction.
     */
    private static void extractProgress(SOAPElement replyElement, AggregateAdvisorRecommendationsReply replyObject) {
        //Get progress.
        SOAPElement progressElement = getChildElement(replyElement, "progress");
        if (progressElement != null) {
            Iterator progressIterator = progressElement.getChildElements();
            while (progressIterator.hasNext()) {
                SOAPElement pointElement = (SOAPElement) progressIterator.next();
                int time = getChildValueAsInt(pointElement, "progressTime");
                int value = getChildValueAsInt(pointElement, "progressValue");
                replyObject.addProgress(time, value);               
            }
        }
    }

    /**
     * Without a recommendations element, the reply keeps no recommendations object at all.
     * Otherwise an object is attached first and then filled from the database and memory parts.
     */
    private static void extractRecommendations(SOAPElement replyElement, AggregateAdvisorRecommendationsReply replyObject) {
        SOAPElement recommendationsElement = getChildElement(replyElement, "recommendations");
        if (recommendationsElement == null) {
            return;
        }
        AggregateAdvisorRecommendations recommendationsObject = new AggregateAdvisorRecommendations();
        replyObject.setRecommendations(recommendationsObject);
        extractRecommendedAggregatesInDatabase(recommendationsElement, recommendationsObject);
        extractRecommendedAggregatesInMemory(recommendationsElement, recommendationsObject);
    }
    
    /**
     * Stores the database part, which is null when its element is absent.
     */
    private static void extractRecommendedAggregatesInDatabase(SOAPElement recommendationsElement, 
            AggregateAdvisorRecommendations recommendationsObject) 
    {
        AggregateAdvisorRecommendedAggregates inDatabaseObject = 
                        getRecommendedAggregatesInDatabaseOrMemory(recommendationsElement, "recommendedAggregatesInDatabase");
        recommendationsObject.setRecommendedAggregatesInDatabase(inDatabaseObject);
    }

    /**
     * Stores the memory part, which is null when its element is absent.
     */
    private static void extractRecommendedAggregatesInMemory(SOAPElement recommendationsElement, 
            AggregateAdvisorRecommendations recommendationsObject) 
    {
        AggregateAdvisorRecommendedAggregates inMemoryObject = 
                        getRecommendedAggregatesInDatabaseOrMemory(recommendationsElement, "recommendedAggregatesInMemory");
        recommendationsObject.setRecommendedAggregatesInMemory(inMemoryObject);
    }
    
    /**
     * Returns null when the named element is absent; otherwise it reads meta info, summary and
     * detailed aggregates in that order.
     */
    private static AggregateAdvisorRecommendedAggregates getRecommendedAggregatesInDatabaseOrMemory(
            SOAPElement recommendationsElement, String childElementName) 
    {
        SOAPElement inDatabaseOrMemoryElement = getChildElement(recommendationsElement, childElementName);
        if (inDatabaseOrMemoryElement == null) {
            return null;
        }
        AggregateAdvisorRecommendedAggregates inDatabaseOrMemoryObject = 
                        new AggregateAdvisorRecommendedAggregates();
        extractMetaInfo(inDatabaseOrMemoryElement, inDatabaseOrMemoryObject);
        extractSummaryInfo(inDatabaseOrMemoryElement, inDatabaseOrMemoryObject);
        extractDetailedInfo(inDatabaseOrMemoryElement, inDatabaseOrMemoryObject);
        return inDatabaseOrMemoryObject;
    }
    
    /**
     * A missing metaInfoText or metaInfoXML child sets "" rather than null, because
     * getChildValueAsString returns "" for missing children.
     */
    private static void extractMetaInfo(SOAPElement inDatabaseOrMemoryElement, 
            AggregateAdvisorRecommendedAggregates inDatabaseOrMemoryObject) 
    {
        String metaInfoTextString = getChildValueAsString(inDatabaseOrMemoryElement, "metaInfoText");
        inDatabaseOrMemoryObject.setMetaInfoAsText(metaInfoTextString);
        String metaInfoXMLString = getChildValueAsString(inDatabaseOrMemoryElement, "metaInfoXML");
        inDatabaseOrMemoryObject.setMetaInfoAsXML(metaInfoXMLString);
    }
    
    /**
     * All three values must be present and numeric; a missing child gives "" and a
     * NumberFormatException that is not caught here.
     */
    private static void extractSummaryInfo(SOAPElement inDatabaseOrMemoryElement, 
            AggregateAdvisorRecommendedAggregates inDatabaseOrMemoryObject) 
    {
        int count = getChildValueAsInt(inDatabaseOrMemoryElement, "count");
        inDatabaseOrMemoryObject.setCount(count);
        int coverage = getChildValueAsInt(inDatabaseOrMemoryElement, "coverage");
        inDatabaseOrMemoryObject.setEstimatedCoverage(coverage);
        long spaceRequired = getChildValueAsLong(inDatabaseOrMemoryElement, "spaceRequired");
        inDatabaseOrMemoryObject.setEstimatedSpaceRequired(spaceRequired);
    }
    
    /**
     * Each child of recommendedAggregates is treated as one aggregate and added to the list before
     * its fields are filled. A non-numeric or missing size therefore throws after the aggregate
     * has already been added.
     */
    private static void extractDetailedInfo(SOAPElement inDatabaseOrMemoryElement, 
            AggregateAdvisorRecommendedAggregates inDatabaseOrMemoryObject) 
    {
        SOAPElement recommendedAggregatesElement = getChildElement(inDatabaseOrMemoryElement, "recommendedAggregates");
        if (recommendedAggregatesElement != null) {
            Iterator recommendedAggregateIterator = recommendedAggregatesElement.getChildElements();
            while (recommendedAggregateIterator.hasNext()) {
                SOAPElement recommendedAggregateElement = (SOAPElement) recommendedAggregateIterator.next();
                AggregateAdvisorRecommendedAggregate recommendedAggregateObject = new AggregateAdvisorRecommendedAggregate();
                inDatabaseOrMemoryObject.addRecommendedAggregate(recommendedAggregateObject);
                String name = getChildValueAsString(recommendedAggregateElement, "name");
                recommendedAggregateObject.setName(name);
                long size = getChildValueAsLong(recommendedAggregateElement, "size");
                recommendedAggregateObject.setSize(size);
                //Get levels.
                SOAPElement levelsElement = getChildElement(recommendedAggregateElement, "levels");
                if (levelsElement != null) {
                    Iterator levelIterator = levelsElement.getChildElements();
                    while (levelIterator.hasNext()) {
                        SOAPElement levelElement = (SOAPElement) levelIterator.next();
                        String level = levelElement.getValue();
                        recommendedAggregateObject.addLevel(level);               
                    }
                }
                //Get measures.
                SOAPElement measuresElement = getChildElement(recommendedAggregateElement, "measures");
                if (measuresElement != null) {
                    Iterator measureIterator = measuresElement.getChildElements();
                    while (measureIterator.hasNext()) {
                        SOAPElement measureElement = (SOAPElement) measureIterator.next();
                        String measure = measureElement.getValue();
                        recommendedAggregateObject.addMeasure(measure);               
                    }
                }
            }
        }
    }
    
    /**
     * Unlike the other extractors, this one always returns a reply object, which stays empty when
     * the message is null or either element is missing. The response element name is fixed rather
     * than built from a request type.
     */
    public static AggregateAdvisorCurrentWorkloadReply extractWorkloadReply(SOAPMessage responseMessage) 
                    throws SOAPException
    {
        AggregateAdvisorCurrentWorkloadReply replyObject = 
                        new AggregateAdvisorCurrentWorkloadReply();
        SOAPBody soapBody = getBody(responseMessage);
        SOAPElement responseElement = getChildElement(soapBody, "getCurrentWorkloadForAggregateAdvisorResponse");
        if (responseElement != null) {
            SOAPElement replyElement = getChildElement(responseElement, "aggregateAdvisorCurrentWorkloadReply");
            if (replyElement != null) {
                extractTimeFrame(replyElement, replyObject);
                extractPackageNames(replyElement, replyObject);
                extractReportNames(replyElement, replyObject);
                extractUserNames(replyElement, replyObject);
            }
        }
        return replyObject;
    }

    /**
     * Reads startTime and endTime as longs; a missing or non-numeric value throws
     * NumberFormatException.
     */
    private static void extractTimeFrame(SOAPElement replyElement, 
            AggregateAdvisorCurrentWorkloadReply replyObject) {
        if ((replyElement == null) || (replyObject == null)) {
            return;
        }
        SOAPElement timeFrameElement = getChildElement(replyElement, "timeFrame");
        if (timeFrameElement != null) {
            long startTime = getChildValueAsLong(timeFrameElement, "startTime");
            replyObject.setStartTime(startTime);
            long endTime = getChildValueAsLong(timeFrameElement, "endTime");
            replyObject.setEndTime(endTime);
        }
    }

    /**
     * Each child of packageNames adds its text as one package name, in document order.
     */
    private static void extractPackageNames(SOAPElement replyElement, 
            AggregateAdvisorCurrentWorkloadReply replyObject)
    {
        if ((replyElement == null) || (replyObject == null)) {
            return;
        }
        SOAPElement namesElement = getChildElement(replyElement, "packageNames");
        if (namesElement != null) {
            Iterator nameIterator = namesElement.getChildElements();
            while (nameIterator.hasNext()) {
                SOAPElement nameElement = 
                                (SOAPElement)nameIterator.next();
                String nameString = nameElement.getValue();
                replyObject.addPackageName(nameString);               
            }
        }
    }
    
    /**
     * Same walk as extractPackageNames, over the reportNames element.
     */
    private static void extractReportNames(SOAPElement replyElement, 
            AggregateAdvisorCurrentWorkloadReply replyObject)
    {
        if ((replyElement == null) || (replyObject == null)) {
            return;
        }
        SOAPElement namesElement = getChildElement(replyElement, "reportNames");
        if (namesElement != null) {
            Iterator nameIterator = namesElement.getChildElements();
            while (nameIterator.hasNext()) {
                SOAPElement nameElement = (SOAPElement)nameIterator.next();
                String nameString = nameElement.getValue();
                replyObject.addReportName(nameString);               
            }
        }
    }

    /**
     * Same walk as extractPackageNames, over the userNames element.
     */
    private static void extractUserNames(SOAPElement replyElement, 
            AggregateAdvisorCurrentWorkloadReply replyObject)
    {
        if ((replyElement == null) || (replyObject == null)) {
            return;
        }
        SOAPElement namesElement = getChildElement(replyElement, "userNames");
        if (namesElement != null) {
            Iterator nameIterator = namesElement.getChildElements();
            while (nameIterator.hasNext()) {
                SOAPElement nameElement = 
                                (SOAPElement)nameIterator.next();
                String nameString = nameElement.getValue();
                replyObject.addUserName(nameString);               
            }
        }
    }
   
    /**
     * Follows Body, then requestType + "Response", then
     * aggregateAdvisorRetrieveRecommendationsReply. It returns null when either element is
     * missing; otherwise it reads state, messages and a list of nested recommendation replies.
     */
    public static AggregateAdvisorRetrieveRecommendationsReply extractAggregateAdvisorRetrieveRecommendationsReply(SOAPMessage responseMessage, String requestType) 
                    throws SOAPException
    {
        AggregateAdvisorRetrieveRecommendationsReply replyObject = null;
        SOAPBody soapBody = getBody(responseMessage);
        SOAPElement responseElement = getChildElement(soapBody, requestType+RESPONSE);
        if (responseElement != null) {
            SOAPElement replyElement = getChildElement(responseElement, "aggregateAdvisorRetrieveRecommendationsReply");
            if (replyElement != null) {
                replyObject = new AggregateAdvisorRetrieveRecommendationsReply();
                extractState(replyElement, replyObject);
                extractMessages(replyElement, replyObject);
                extractAggregateAdvisorRecommendationsReplies(replyElement, replyObject);
            }
        }
        return replyObject;
    }

    /**
     * Each child of aggregateAdvisorRecommendationsReplies is parsed as a full recommendations
     * reply and added in document order.
     */
    private static void extractAggregateAdvisorRecommendationsReplies(
            SOAPElement retrieveRecommendationsReplyElement,
            AggregateAdvisorRetrieveRecommendationsReply retrieveRecommendationsReplyObject)
    {
        SOAPElement aggregateAdvisorRecommendationsRepliesElement = 
                        getChildElement(retrieveRecommendationsReplyElement, "aggregateAdvisorRecommendationsReplies");
        if (aggregateAdvisorRecommendationsRepliesElement != null) {
            Iterator aggregateAdvisorRecommendationsReplyIterator = aggregateAdvisorRecommendationsRepliesElement.getChildElements();
            while (aggregateAdvisorRecommendationsReplyIterator.hasNext()) {
                SOAPElement aggregateAdvisorRecommendationsReplyElement = 
                                (SOAPElement)aggregateAdvisorRecommendationsReplyIterator.next();
                AggregateAdvisorRecommendationsReply aggregateAdvisorRecommendationsReplyObject = 
                                extractAggregateAdvisorRecommendationsReply(aggregateAdvisorRecommendationsReplyElement);               
                if (aggregateAdvisorRecommendationsReplyObject != null) {
                    retrieveRecommendationsReplyObject.addRecommendation(aggregateAdvisorRecommendationsReplyObject);
                }
            }
        }
    }
   
    /**
     * Follows Body, then requestType + "Response", then aggregateAdvisorStoreRecommendationReply,
     * reading state, messages and one nested recommendations reply. When the nested element is
     * absent, null is set as the recommendation.
     */
    public static AggregateAdvisorStoreRecommendationReply extractAggregateAdvisorStoreRecommendationReply(SOAPMessage responseMessage, String requestType) 
                    throws SOAPException
    {
        AggregateAdvisorStoreRecommendationReply storeRecommendationReplyObject = null;
        SOAPBody soapBody = getBody(responseMessage);
        SOAPElement responseElement = getChildElement(soapBody, requestType+RESPONSE);
        if (responseElement != null) {
            SOAPElement storeRecommendationReplyElement = getChildElement(responseElement, "aggregateAdvisorStoreRecommendationReply");
            if (storeRecommendationReplyElement != null) {
                storeRecommendationReplyObject = new AggregateAdvisorStoreRecommendationReply();
                extractState(storeRecommendationReplyElement, storeRecommendationReplyObject);
                extractMessages(storeRecommendationReplyElement, storeRecommendationReplyObject);
                SOAPElement recommendationsReplyElement = getChildElement(storeRecommendationReplyElement, "aggregateAdvisorRecommendationsReply");
                AggregateAdvisorRecommendationsReply recommendationsReplyObject = 
                                extractAggregateAdvisorRecommendationsReply(recommendationsReplyElement);               
                storeRecommendationReplyObject.setRecommendation(recommendationsReplyObject);
            }
        }
        return storeRecommendationReplyObject;            
    }
    
    
    /**
     * Reads only state and messages from Body, then requestType + "Response", then
     * aggregateAdvisorReply. It returns null when either element is missing.
     */
    public static AggregateAdvisorReply extractAggregateAdvisorReply(SOAPMessage responseMessage, String requestType) 
                    throws SOAPException
    {
        //Get reply.
        AggregateAdvisorReply replyObject = null;
        SOAPBody soapBody = getBody(responseMessage);
        SOAPElement responseElement = getChildElement(soapBody, requestType+"Response");
        if (responseElement != null) {
            SOAPElement replyElement = getChildElement(responseElement, "aggregateAdvisorReply");
            if (replyElement != null) {
                replyObject = new AggregateAdvisorReply();
                //State
                extractState(replyElement, replyObject);
                //Messages
                extractMessages(replyElement, replyObject);
            }
        }
        return replyObject;
    }
    
    //Helper methods
    
    private static String getChildValueAsString(SOAPElement parentElement, String childName) {
        // There are three outcomes: null for a null parent or a null or empty name, "" when no
        // child has that local name, and otherwise the child's own value.
        if ((parentElement == null) || (childName == null) || (childName.length() == 0)) {
            return null;
        }
        SOAPElement childElement = getChildElement(parentElement, childName);
        if (childElement == null) {
            return "";
        }
        // The child's own text, through the SAAJ of the message (Axis's nodes have no DOM 3
        // getTextContent).
        String stringValue = childElement.getValue();
        return stringValue;
    }
    
    /**
     * Returns 0 only for bad arguments. When the child is missing, the "" from
     * getChildValueAsString makes Integer.parseInt throw NumberFormatException; "42" returns 42.
     */
    private static int getChildValueAsInt(SOAPElement parentElement, String childName) {
        if ((parentElement == null) || (childName == null) || (childName.length() == 0)) {
            return 0;
        }
        String stringValue = getChildValueAsString(parentElement, childName);
        int intValue = Integer.parseInt(stringValue);
        return intValue;
    }
    
    /**
     * Same rules as getChildValueAsInt, using Long.parseLong.
     */
    private static long getChildValueAsLong(SOAPElement parentElement, String childName) {
        if ((parentElement == null) || (childName == null) || (childName.length() == 0)) {
            return 0;
        }
        String stringValue = getChildValueAsString(parentElement, childName);
        long longValue = Long.parseLong(stringValue);
        return longValue;
    }
    
    /**
     * Returns the first element child whose local name matches, ignoring namespace and prefix.
     * Text nodes and other non-element children are skipped, and later children with the same name
     * are never reached.
     */
    private static SOAPElement getChildElement(SOAPElement parentElement, String childName) {
        if ((parentElement == null) || (childName == null) || (childName.length() == 0)) {
            return null;
        }
        Iterator childIterator = parentElement.getChildElements();
        while (childIterator.hasNext()) {
            Object childObject = childIterator.next();
            if (childObject instanceof SOAPElement) {
                SOAPElement childElement = (SOAPElement)childObject;
                if (childName.equals(childElement.getLocalName())) {
                    return childElement;
                }
            }
        }
        return null;
    }
    
    /**
     * Writes the whole message into memory and decodes it as UTF-8. A null message gives null. Any
     * failure is thrown as a general Exception, which the callers catch.
     */
    private static String toString(SOAPMessage message) throws Exception {
        if (message != null) {
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           message.writeTo(baos);
           return baos.toString(UTF8);   
        } else {
            return null;
        }
    }

    /**
     * Every extractor passes through here, so a fault in the body always becomes a SOAPException
     * before any reply parsing starts. A null message returns a null body, which getChildElement
     * treats as having no children.
     */
    private static SOAPBody getBody(SOAPMessage message) throws SOAPException {
        if (message != null) {
            SOAPBody soapBody = message.getSOAPBody();
            throwExceptionIfBodyContainsFault(soapBody);
            return soapBody;
        } else {
            return null;
        }
    }
    
    private static void throwExceptionIfBodyContainsFault(SOAPBody soapBody) throws SOAPException {
        // The fault string becomes the exception's message and is logged at SEVERE before the
        // exception is thrown.
        if ((soapBody != null) && (soapBody.hasFault())) {
            SOAPFault soapFault = soapBody.getFault();
            String faultString = soapFault.getFaultString();
            AggregateAdvisorClient.getLogger().log(Level.SEVERE,
                            String.format("Throwing an exception because the SOAP body contains the fault: %s", faultString));
            throw new SOAPException(faultString);
        }
    }

}
