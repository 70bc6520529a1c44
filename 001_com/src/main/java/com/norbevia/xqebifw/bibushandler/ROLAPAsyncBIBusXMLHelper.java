/*
 * Builds and reshapes the dom4j bodies of bus SOAP envelopes for asynchronous cube management
 * commands. cachePrimaryRequestInfo stores the name of the request's first body element, and later
 * methods use that name to find or create the "<name>Response" element. Every method that edits an
 * existing reply reads the response envelope from the message context property
 * "response.envelope". Still-working and working replies get a result holding a one-entry
 * secondary request array that offers "wait", plus a status. A finished command's envelope is
 * built fresh by createResponseEnvelope with status conversationComplete, and isAsynchRequest
 * picks requests for this path by their first body element name.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ROLAPBIBusXMLHelper;
import com.norbevia.xqe.bibushandler.ROLAPCommandResponseUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ROLAPAsyncBIBusXMLHelper extends ROLAPBIBusXMLHelper
{
    private static final XQELogger LOGGER = ROLAPLog.getLogger("ROLAPCubes.Management");

    private static final QName QN_BUS_STATUS = DocumentHelper.createQName("status", BIBusEnvelope.NS_BUS);
    private static final QName QN_BUS_ASYNCH_REPLY_STATUS_ENUM = DocumentHelper.createQName("asynchReplyStatusEnum", BIBusEnvelope.NS_BUS);
    private static final QName QN_WAIT_RESPONSE = DocumentHelper.createQName("waitResponse");
    private static final QName QN_BUS_SECONDARY_REQUESTS = DocumentHelper.createQName("secondaryRequests", BIBusEnvelope.NS_BUS);
    private static final QName QN_BUS_ASYNCH_SECONDARY_REQUEST = DocumentHelper.createQName("asynchSecondaryRequest", BIBusEnvelope.NS_BUS);
    private static final QName QN_NAME = DocumentHelper.createQName("name");

    /**
     * Key of the message context property holding the response envelope; every response method
     * casts its value to BIBusEnvelope.
     */
    private static final String MESSAGE_CONTEXT_PROPERTY_RESPONSE_ENVELOPE = "response.envelope";

    // Secondary requests offered in a wait response; only 'wait' is offered.
    private static final String[] SECONDARY_REQUEST_NAMES = {"wait"};

    // Cache the name of the primary request element.  Needed to format response.
    private String primaryRequestElementName = null;


    public ROLAPAsyncBIBusXMLHelper()
    {
        super();
    }

    /**
     * Only the first call caches a name, so later calls on the same helper keep the first
     * request's name and never log. alwaysIncludePrimaryRequest is not consulted. The request body
     * must have at least one child element, or next() throws.
     */
    @Override
    public void cachePrimaryRequestInfo(BIBusEnvelope requestEnvelope, boolean alwaysIncludePrimaryRequest)
    {
        // Cache the name of the first child of the envelope body.
        if (primaryRequestElementName == null)
        {
            logRequest(requestEnvelope, getLogMessagePrefix("cachePrimaryRequestInfo"));
            Element requestElement = (Element)requestEnvelope.getBody().elementIterator().next();
            primaryRequestElementName = requestElement.getName();
        }
    }


    /**
     * Needs cachePrimaryRequestInfo to have run, and the response body must already hold the
     * primary response element. Its result element is moved into a new waitResponse element, and
     * the primary response is removed from the body.
     */
    public void changeCompletedPrimaryToWaitResponse(MessageContext messageContext)
    {
        // Create waitResponse element.
        logResponse(messageContext, getLogMessagePrefix("changeCompletedPrimaryToWaitResponse entry"));

        BIBusEnvelope responseEnvelope = (BIBusEnvelope)messageContext.getProperty(MESSAGE_CONTEXT_PROPERTY_RESPONSE_ENVELOPE);
        Element responseBodyElement = responseEnvelope.getBody();

        Element primaryResponseElement = responseBodyElement.element(ROLAPCommandResponseUtility.getResponseElementName(primaryRequestElementName));
        Element resultElement = primaryResponseElement.element(QN_RESULT.getName());

        // This detach() call is needed to remove the resultElement from it's current parent element.
        // This element will then get added to a different parent and using the add() method without
        // first calling detach() results is a "already has a parent" error.
        resultElement.detach();
        // Removing the primary response leaves the body with the new waitResponse, not the old
        // response, as the holder of the result.
        primaryResponseElement.detach();

        Element waitResponse = responseBodyElement.addElement(QN_WAIT_RESPONSE);
        waitResponse.add(resultElement);

        logResponse(messageContext, getLogMessagePrefix("changeCompletedPrimaryToWaitResponse exit"));

    }

    /**
     * Overridden with no body and no super call, so a completed primary response is left exactly
     * as it was built.
     */
    @Override
    public void prepareCompletedPrimaryResponse(MessageContext messageContext)
    {
    }

    public void prepareStillWorkingResponse(MessageContext messageContext)
    {
        // QN_WAIT_RESPONSE has no namespace, so its qualified name is just "waitResponse", the
        // element name used here.
        prepareWaitResponse(messageContext, QN_WAIT_RESPONSE.getQualifiedName(), AsynchReplyStatusEnum.stillWorking);
        logResponse(messageContext, getLogMessagePrefix("prepareStillWorkingResponse"));
    }

    public void prepareWorkingResponse(MessageContext messageContext)
    {
        // Unlike the still-working reply, this names the element after the cached primary request,
        // so cachePrimaryRequestInfo must have run first.
        prepareWaitResponse(messageContext,
                        ROLAPCommandResponseUtility.getResponseElementName(primaryRequestElementName),
                        AsynchReplyStatusEnum.working);
        logResponse(messageContext, getLogMessagePrefix("prepareWorkingResponse"));
    }

    /**
     * Appends a new response element to the body, then builds its result in order: secondary
     * requests first, then status, so status follows them in the output. The status is also set on
     * the envelope's conversation context.
     */
    private static void prepareWaitResponse(MessageContext messageContext,
                    String responseElementName,
                    AsynchReplyStatusEnum status)
    {
        BIBusEnvelope responseEnvelope = (BIBusEnvelope)messageContext.getProperty(MESSAGE_CONTEXT_PROPERTY_RESPONSE_ENVELOPE);

        // Create [primaryRequestName]Response element.
        Element responseElement = responseEnvelope.getBody().addElement(responseElementName);
        responseEnvelope.addRequiredEnvNamespaces(responseElement);
        Element resultElement = addResultElement(responseElement);
        addSecondaryRequests(resultElement);
        addStatusElement(responseEnvelope, resultElement, status);
    }

    private static Element addSecondaryRequests(Element resultElement)
    {
        Element secondaryRequests = resultElement.addElement(QN_BUS_SECONDARY_REQUESTS);
        secondaryRequests.addAttribute(BIBusEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        // The declared array length comes from SECONDARY_REQUEST_NAMES, so it matches the items
        // the loop adds. With the one name "wait" it reads as the qualified asynchSecondaryRequest
        // name followed by "[1]".
        secondaryRequests.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE, QN_BUS_ASYNCH_SECONDARY_REQUEST.getQualifiedName() + "[" + SECONDARY_REQUEST_NAMES.length + "]");
        for(String secondaryRequestName : SECONDARY_REQUEST_NAMES)
        {
            addItemSecondaryRequest(secondaryRequests, secondaryRequestName);
        }
        return secondaryRequests;
    }

    /**
     * Each item is typed asynchSecondaryRequest and has a string-typed name child, for example
     * name text "wait".
     */
    private static Element addItemSecondaryRequest(Element secondaryRequests, String secondaryRequestName)
    {
        Element itemElement = secondaryRequests.addElement(BIBusEnvelope.ITEM);
        itemElement.addAttribute(BIBusEnvelope.XSI_TYPE, QN_BUS_ASYNCH_SECONDARY_REQUEST.getQualifiedName());
        Element nameElement = itemElement.addElement(QN_NAME);
        nameElement.addAttribute(BIBusEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        nameElement.setText(secondaryRequestName);
        return itemElement;
    }

    /**
     * Builds a new envelope on each call and uses no cached state, so it works even if no primary
     * request name was cached.
     */
    public BIBusEnvelope createResponseEnvelope(BIBusEnvelope requestEnvelope, String commandName, List<String> cubeNames, IROLAPCommandResult cubeResult)
    {
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        addCommandResponseElement(requestEnvelope, responseEnvelope, commandName, cubeNames, cubeResult);
        return responseEnvelope;
    }

    /**
     * The command response element is appended to the body only after it is complete. A null
     * cubeResult gives a result that holds only the conversationComplete status.
     */
    private static void addCommandResponseElement(BIBusEnvelope requestEnvelope, BIBusEnvelope responseEnvelope, String commandName, List<String> cubeNames, IROLAPCommandResult cubeResult)
    {
        Element commandResponseElement = ROLAPCommandResponseUtility.createCommandResponseElement(commandName);
        Element resultElement = addResultElement(commandResponseElement);
        if(cubeResult != null)
        {
            cubeResult.render(resultElement, commandName);
        }
        addStatusElement(responseEnvelope, resultElement, AsynchReplyStatusEnum.conversationComplete);

        responseEnvelope.getBody().add(commandResponseElement);
    }

    private static Element addResultElement(Element commandResponseElement)
    {
        Element resultElement = commandResponseElement.addElement(QN_RESULT);
        // The xsi:type is the qualified name of QN_BUS_ASYNCH_REPLY, which this class inherits.
        resultElement.addAttribute(SOAPEnvelope.XSI_TYPE, QN_BUS_ASYNCH_REPLY.getQualifiedName());
        return resultElement;
    }

    /**
     * Writes the enum's string value both as the status element text and as the envelope's
     * conversation context status, so the two always agree.
     */
    public static void addStatusElement(BIBusEnvelope envelope, Element resultElement, AsynchReplyStatusEnum status)
    {
        Element statusElement = resultElement.addElement(QN_BUS_STATUS);
        statusElement.addAttribute(SOAPEnvelope.XSI_TYPE, QN_BUS_ASYNCH_REPLY_STATUS_ENUM.getQualifiedName());
        statusElement.addText(status.getValue());

        // Also record the status as the envelope's conversation context status.
        envelope.setConversationContextStatus(status.getValue());
    }


    // This method determines if the current request should be treated asynchronously or not.
    public static boolean isAsynchRequest(BIBusEnvelope requestEnvelope)
    {
        // Only the first body element is checked, by local name, so any namespace prefix is
        // ignored. An empty body yields false, and a first element named with any of the eleven
        // listed commands yields true.
        boolean isAsynchRequest = false;

        Iterator elementIterator = requestEnvelope.getBody().elementIterator();
        if(elementIterator.hasNext())
        {
            // Cube management commands are always the first element on the body.
            Element element = (Element)elementIterator.next();
            String elementName = element.getName();
            if("getCubeState".equals(elementName) ||
                "refreshCubeDataCache".equals(elementName) ||
                "refreshCubeMemberCache".equals(elementName) ||
                "refreshCubeSecurity".equals(elementName) ||
                "restartCubes".equals(elementName) ||
               "startCubes".equals(elementName) ||
               "stopCubes".equals(elementName) ||
               "pauseCubes".equals(elementName) ||
               "incrementallyLoadCubes".equals(elementName) ||
               "getCubeMetrics".equals(elementName) ||
               "clearCubeWorkloadLog".equals(elementName))
            {
                isAsynchRequest = true;
            }
        }
        return isAsynchRequest;
    }

    /**
     * Uses the runtime class name, so a subclass shows its own name, e.g.
     * "[ROLAPAsyncBIBusXMLHelper.prepareWorkingResponse] " with a trailing space.
     */
    private String getLogMessagePrefix(String methodDescription)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(this.getClass().getSimpleName());
        sb.append(".");
        sb.append(methodDescription);
        sb.append("]");
        sb.append(" ");
        return sb.toString();
    }

    /**
     * The envelope is serialized only when TRACE is on. An IOException from serialization is
     * discarded, so the entry is just skipped.
     */
    private static void logRequest(BIBusEnvelope requestEnvelope, String logMessagePrefix)
    {
        if(LOGGER.isOn(LogLevel.TRACE))
        {
            try
            {
                String requestEnvelopeString = requestEnvelope.getAsString();
                LOGGER.log(LogLevel.TRACE, logMessagePrefix + ("Request envelope: " + requestEnvelopeString));
            }
            catch (IOException e) {}
        }
    }

    /**
     * Same TRACE guard as logRequest, but the envelope is read from the message context. A failed
     * serialization drops only the log entry.
     */
    private static void logResponse(MessageContext messageContext, String logMessagePrefix)
    {
        if(LOGGER.isOn(LogLevel.TRACE))
        {
            BIBusEnvelope responseEnvelope = (BIBusEnvelope)messageContext.getProperty(MESSAGE_CONTEXT_PROPERTY_RESPONSE_ENVELOPE);
            try
            {
                String responseEnvelopeString = responseEnvelope.getAsString();
                LOGGER.log(LogLevel.TRACE, logMessagePrefix + ("Response envelope: " + responseEnvelopeString));
            }
            catch (IOException e) {}
        }
    }

}
