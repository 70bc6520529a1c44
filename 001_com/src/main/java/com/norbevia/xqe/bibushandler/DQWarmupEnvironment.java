package com.norbevia.xqe.bibushandler;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;
import com.norbevia.xqe.ast.v5.utils.SimpleSaxParser;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqebifw.bibushandler.content.CMQuery;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.server.UID;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Static helpers that reshape a request document into the form the engine expects and supply a
 * BIBus header, contacting Content Manager when it can.
 */
final public class DQWarmupEnvironment
{
    private static final String ERROR  = "Error";


    public static final String NAMESPACE_PREFIX_SOAP_ENV = "SOAP-ENV";
    public static final String SOAP_HEADER = "Header";
    public static final String SOAP_BODY = "Body";
    
    private static final String CONTENT_MGR_URI = "contentManagerURI";
    
    // the external dispatcher URL is used as the content manager URI
    private static final String CONTENT_MGR_URI_VALUE = getTestDispatcherURL();
    
    /**
     * the cached BIBus header.
     */
    private static Element junitBiBusElement = null;
    private static String junitBiBusConversationContextID = null;

    private static final int INT_VALUE_10 = 10;
    private static final int INT_VALUE_1234 = 1234;
    private static final String TRUE = "true";
    
    static
    {
        // Runs once per class load; the content manager node ID is derived from the dispatcher
        // URL.
        SAXReaderPool.prepare(true, INT_VALUE_10);
        
        NodeIdGuidMapper.setContentManagerNID(NodeID.getNodeID(CONTENT_MGR_URI_VALUE));
    }
    
    //prevent instantiation
    private DQWarmupEnvironment()
    {
    }
    
    /**
     * Reads the given property from CCL configuration.
     * If the value
     * maps to a composite, then we return the item element
     * 
     * @param propertyName
     *            name of the property
     * 
     * @return site configuration value of the property
     */
    private static String getCCLProperty(String propertyName) throws XQERuntimeException
    {
        ICCLConfiguration configuration = CCLConfigurationFactory.getInstance();
        try
        {
            configuration.init();
            
            Element valueElement = configuration.getValueElement(propertyName, true);
            
            // For a composite value the first item's text is used; otherwise the element's own
            // text.
            Element itemElement = valueElement.element("item");
            
            if (itemElement == null)
            {
                return valueElement.getText();
            }
            else
            {
                return itemElement.getText();
            }
        }
        catch (CCLConfigurationException e)
        {
            throw new XQERuntimeException(e);
        }  
    }
    /**
     * Reads the test content manager URL from the CCL configuration
     */
    public static String getTestContentManagerURL() throws XQERuntimeException
    {
    	return getCCLProperty("contentManagers");
    }
    
    /**
     * Reads the test dispatcher URL from the CCL configuration
     */
    public static String getTestDispatcherURL() throws XQERuntimeException
    {
    	return getCCLProperty("externalDispatcher");
    }

    
    /**
     * Retrieves the connection element of the root element and
     * replaces its contentManagerURI element with a new one.
     *
     * @param rootElement the root element of the request.
     *
     * @return this Element is connection element
     */
    private static Element setUpAndRetrieveConnectionElement(Element rootElement)
    {
        Element connectionElement = rootElement.element("connection");
        setUpConnectionElement(connectionElement);
        return connectionElement;
    }
    
    /**
     * Simple method for modifying the XML connection element. Firstly try to
     * remove the existing contentManagerURI element, then add the new one.
     *
     * @param connectionElement
     *            The connection element; must not be null.
     */
    private static void setUpConnectionElement(Element connectionElement)
    {
        if (connectionElement == null)
        {
            throw new RuntimeException("the connection element is missing in test input");
        }

        // if <contentManagerURI> element already exists, it's
        // removed at first.
        Element cmElement = connectionElement.element(CONTENT_MGR_URI);

        if (cmElement != null)
        {
            cmElement.detach();
        }

        // add the new one to <contentManagerURI>
        cmElement = connectionElement.addElement(CONTENT_MGR_URI);
        cmElement.addAttribute("value", CONTENT_MGR_URI_VALUE);
    }

    /**
     * Internal method-- detaches the command from the doc and
     * returns the underlying Element.
     *
     * @param rootElement the root element of the request.
     *
     * @return this Element is the command.
     */
    private static Element getDetachedCommand(Element rootElement)
    {
        Element commandElement = RequestEnvironment.getCommandElement(rootElement);

        if (commandElement == null)
        {
            throw new RuntimeException("the command element is missing in test input");
        }

        commandElement.detach();
        return commandElement;
    }


    /**
     * Utility method for turning a resource file into a dom4j Document.
     *
     * @param fileName the name of resoure file
     * @return a fully populated dom4j Document
     */
    public static Document getTestAsDOM(String fileName)
    {
        SimpleSaxParser saxParser = new SimpleSaxParser();
        try
        {
            InputStream fileInputStream = new BufferedInputStream(new FileInputStream(fileName));
            saxParser.parseStream(fileInputStream);
            fileInputStream.close();
        }
        catch(Exception ex)
        {
            XQEDebugLog.err.println(ERROR + ex.getLocalizedMessage());
            XQEDebugLog.err.printStackTrace(ex);
        }
        return saxParser.getDocument();
    }

    /**
     * Utility method for running a resource document as a request test through the
     * XQEngine.
     *
     * @param reqEnv
     *            the RequestEnvironment for the request
     * @param requestDocument
     *            the request to test
     * @param substituteCommandWithPrepare
     *            true indicates to use prepare as the command in the request
     */
    public static void setUpRequest(RequestEnvironment reqEnv, Document requestDocument,
                                    boolean substituteCommandWithPrepare)
    {
        setUpRequest(reqEnv, requestDocument, substituteCommandWithPrepare, null);
    }

    /**
     * Utility method for running a resource document as a request test through the
     * XQEngine.
     *
     * @param reqEnv
     *            the RequestEnvironment for the request
     * @param requestDocument
     *            the request to test
     * @param substituteCommandWithPrepare
     *            true indicates to use prepare as the command in the request
     * @param overrideOp
     *            if not null, this is the operation name that gets assigned to
     *            the request
     */
    public static void setUpRequest(RequestEnvironment reqEnv, Document requestDocument,
                                    boolean substituteCommandWithPrepare, String overrideOp)
    {
        // Both the multi-request context and the request ID must exist before the document is
        // rewritten; either missing throws before anything changes.
        MultiRequestContext multiRequestContext = reqEnv.getExecutionEnvironment().getMultiRequestContextNoThrow();
        
        if (null == multiRequestContext)
        {
            throw new XQERuntimeException(
                XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                "null == multiRequestContext");
        }
        String requestID = reqEnv.getRequestID();
        if (null == requestID)
        {
            throw new XQERuntimeException(
                XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                    "null == requestID");
        }
        
        multiRequestContext.setRequestDocument(requestDocument);

        Element oldRootElement = requestDocument.getRootElement();

        // set the request ID on the root element and remove it from its descendants
        setUpRequestID(oldRootElement, requestID);
        
        // Extract connection element from the commandBlock.
        Element connectionElement = setUpAndRetrieveConnectionElement(oldRootElement);
        
        reqEnv.getExecutionEnvironment().setConnectionElement(connectionElement);
        
        /* move the command out of commandBlock */
        String operationName = null;
        String oldRootElementName = oldRootElement.getName();
        if (oldRootElementName.equals("command"))
        {
            // For a commandBlock rooted at "command", the root is detached and replaced by a new
            // root named after the operation, which receives the children in this order: the
            // connection, then the inner command's children, then the block's other children.
            oldRootElement.detach();
            Element oldCommandElement = getDetachedCommand(oldRootElement);
            
            if (substituteCommandWithPrepare)
            {
                operationName = "prepare";
            }
            else
            {
                operationName = oldCommandElement.getName();
            }
            
            // Only getParameters reads resolveConnection, and only the exact text "true" enables
            // it.
            if (operationName.equals("getParameters"))
            {
                Attribute resolveConn = oldCommandElement.attribute("resolveConnection");
                if (resolveConn != null && resolveConn.getText().equals(TRUE))
                {
                    reqEnv.setResolveConnection(true);
                }
            }
            
            Element newCommandElement = requestDocument.addElement(operationName);
            
            // place the connection element into the command
            relocateElements(oldRootElement, newCommandElement, "connection", true);
            
            // place the remaining children from the commandBlock into the command
            relocateElements(oldCommandElement, newCommandElement);
            
            // place any of the remaining children from the original CommandBlock 
            // at the end of the command
            relocateElements(oldRootElement, newCommandElement, "connection", false);
            
        }
        else
        {
            // For any other root the document is left in place and only the operation name is
            // chosen: the override, else "validate" for a validate root, else "execute".
            if (overrideOp != null)
            {
                operationName = overrideOp;
            }
            else
            {
                if (oldRootElementName.equals("validate"))
                {
                    operationName = oldRootElementName;
                }
                else
                {
                    operationName = "execute";
                }
            }
        }

        reqEnv.setOperationName(operationName);
        
        // Note: reload the rootElement here -- for use in the following extractParametersFromCommand().
        Element rootElement = requestDocument.getRootElement();
        
        // extract the parameters etc from the command block
        reqEnv.extractParametersFromCommand(rootElement);
        
        // always use the same request ID
        reqEnv.setRequestID(requestID);
    }

    /**
     * Utility method for running a resource document as a request test through the
     * XQEngine. Sets the operation name to be the same as the command's name
     *
     * @param reqEnv the RequestEnvironment for the request
     * @param requestDocument the request to test
     */
    public static void setUpRequest(RequestEnvironment reqEnv, Document requestDocument)
    {
        setUpRequest(reqEnv, requestDocument, false);
    }

    /**
     * Move all the children of the fromElement into the toElement
     *
     * @param fromElement <code>Element</code> containing the elements
     * @param toElement <code>Element</code> to move into
     */
    private static void relocateElements(Element fromElement, Element toElement)
    {
        List<Element> elements = fromElement.elements();
        for(Element element : elements)
        {
            // Iterating the element list while detaching relies on dom4j's elements() being a live
            // backed list; each detach shifts the following elements.
            element.detach();
            toElement.add(element);
        }
    }

    /**
     * If include is true, moves the first child named elementName into the toElement;
     * otherwise moves all children not named elementName.
     */
    private static void relocateElements(Element fromElement, Element toElement, 
                                         String elementName, boolean include)
    {   
        List<Element> elements = fromElement.elements();
        for (Element element : elements)
        {
            // With include false every element not named elementName moves; with include true only
            // the first match moves and the loop stops.
            if (include == false)
            {
                if (!element.getName().equals(elementName))
                {
                    element.detach();
                    toElement.add(element);
                }
            }
            else // include
            {
                if (element.getName().equals(elementName))
                { 
                    element.detach();
                    toElement.add(element);
                    break;
                }
            }
        }
    }
    
    /**
     * @return a fake request ID as String
     */
    private static String createFakeRequestID()
    {
        return new UID().toString();
    }
    
    /**
     * Generates a new fake request ID.
     * @param commandElement there're places in the command element which should be assigned with the same fake request id.
     * @return the newly generated fake request id.
     */
    public static String setUpRequestID(Element commandElement)
    {
        return setUpRequestID(commandElement, createFakeRequestID());
    }
    
    /**
     * Keeps at most one requestID and one subRequestID on commandElement, both set to requestID,
     * creating a requestID if there is none, then strips these elements from every descendant;
     * e.g. an ID in a nested query element is removed while the top one remains.
     */
    public static String setUpRequestID(Element commandElement, String requestID)
    {
        // set the value on existing requestID and subRequestID elements;
        // if there is no requestID element, create one.
        boolean foundRequestIDElementInCommand = setUpRequestIDValue(commandElement, requestID);

        if (!foundRequestIDElementInCommand)
        {
            Element requestIDElement = commandElement.addElement("requestID");
            requestIDElement.addAttribute("value", requestID);
        }
        
        // remove requestID and subRequestID elements from all descendants of
        // <command> so that only the one set above remains.
        for (Element element: (List<Element>) commandElement.elements())
        { 
            DQWarmupEnvironment.removeRequestIDValue(element);
        }      
        return requestID;
    }
    
    public static void createQueryServiceSessionContextSection(Element envelopeElement, String sessionContextID)
    {
        Element soapBodyElement = envelopeElement.element(SOAP_BODY);
        Element queryServiceSessionContextID = soapBodyElement.addElement("queryServiceSessionContext");
        queryServiceSessionContextID.addAttribute("id", sessionContextID);
        queryServiceSessionContextID.addAttribute("create", TRUE);
    }
    
    public static String extractQueryServiceSessionContextID(Element envelopeElement, 
            boolean removeQueryServiceSessionContextID)
    {
        String result = null;
        Element soapBodyElement = envelopeElement.element(SOAP_BODY);
        Element queryServiceSessionContextID = soapBodyElement.element("queryServiceSessionContext");

        if (null != queryServiceSessionContextID)
        {
            result = queryServiceSessionContextID.attributeValue("id");
            if (removeQueryServiceSessionContextID)
            {
                // Removed only on request, so a caller can read the ID and leave the body
                // unchanged.
                soapBodyElement.remove(queryServiceSessionContextID);
            }
        }
        
        return result;
    }
    
    private static boolean setUpRequestIDValue(Element element, String requestID)
    {
        // remove duplicated
        removeDuplicateChildren(element, "requestID");
        removeDuplicateChildren(element, "subRequestID");
        
        
        boolean result = false;
        Element requestIDElement = element.element("requestID");
       
        if (null != requestIDElement)
        {
            requestIDElement.addAttribute("value", requestID);
        }
        
        Element subrequestIDElement = element.element("subRequestID");
        if (null != subrequestIDElement)
        {
            subrequestIDElement.addAttribute("value", requestID);
        }

        // Reports only whether a requestID existed; a lone subRequestID still causes a new
        // requestID to be added.
        result = (null != requestIDElement);
        return result;
    }

    /**
     * Provides a BIBus header.
     * If junitBiBusElement is not assigned, CM is called to logon and get the
     * BIBus header. When CM is not available, a new BIBus header
     * is created and cached it for re-use.
     * 
     * @return a copy of the cached BIBus header.
     */
    public static Element getOrCreateBiBusHeader()
    {
        // The cache is only filled, never cleared, so Content Manager is contacted at most until
        // one header has been cached.
        if (junitBiBusElement != null)
        {
            // return a copy of cached element so cloned copy won't be changed (e.g., detached) by caller
            return (Element) junitBiBusElement.clone();
        }
        
        return createBiBusHeader();
    }

    public static Element createBiBusHeader()
    {
        // 1st try to get a BIBus header from the ContentManager
        ContentManagerQueryCommand queryCommand = 
            new CMQuery("/");
        // check if CM is running by issuing a CM logon command.
        try
        {
            BIBusEnvelope queryEnvelope = new BIBusEnvelope();
            queryEnvelope.setCAMaction("logon");
            
            Element queryBIBusHeader = queryEnvelope.getBIBusHeader();
            // Detached so it can be attached to the query command.
            queryBIBusHeader.detach();
            queryCommand.setBIBusHeader(queryBIBusHeader);
            queryCommand.execute();
            
            /* If there are no exceptions then CM is running and get the BIBus header from the response.
             */
            BIBusEnvelope responseEnvelope = queryCommand.getResponseEnvelope();
            
            junitBiBusConversationContextID = responseEnvelope.getRequestContext();
            // fix up the envelope responseEnvelope so that later, it can be used as a request.
            responseEnvelope.setConversationContextID(junitBiBusConversationContextID);
            // clean up nodeid
            responseEnvelope.setConversationContextNodeID("TestEnvironment.getOrCreateBiBusHeader()" + "FakeNodeId");
            // clean up processid
            responseEnvelope.setConversationContextProcessID(INT_VALUE_1234);
            // and finally, make it to be the request bibus header
            junitBiBusElement = responseEnvelope.getBIBusHeader();
            junitBiBusElement.detach();
        }
        catch (SoapFaultException sfe)
        {
            // A SOAP fault means Content Manager answered but refused, so it is rethrown and no
            // header is cached.
            BIBusEnvelope faultEnvelope = queryCommand.getResponseEnvelope();
            throw new XQESOAPFaultException(faultEnvelope);
            
        }
        catch (Exception ex)
        {
            // The content manager is not available. Create a BIBus header from scratch.
            XQELog.logConsole("TestEnvironment: CM is not running. Creating dummy BiBusHeader.");
            BIBusEnvelope env = new BIBusEnvelope();
            junitBiBusElement = env.getBIBusHeader();
            junitBiBusElement.detach();
        }
        
        return (Element) junitBiBusElement.clone();
    }

    /**
     * @return The conversationContextID associated with junitBiBusElement.
     * setup the junit bibus header in case caller invoke this method before the other method.
     */
    public static String getOrCreateBiBusConversationContextID()
    {
        // Called only for its side effect of filling the cached header and ID.
        getOrCreateBiBusHeader();
        return junitBiBusConversationContextID;
    }

    private static void removeDuplicateChildren(Element element, String childName)
    {
        boolean first = true;
        // Keeps the first child of that name and detaches the others, so the first one in document
        // order wins.
        for (Element child : (List<Element>) element.elements(childName)) {
            if (first) {
                first = false;
            } else {
                child.detach();
            }
        }
    }
    
    // remove requestID and subRequestID elements from the element and all its descendants.
    private static void removeRequestIDValue(Element element)
    {
        Element requestIDElement = element.element("requestID");
        if (null != requestIDElement)
        {
            requestIDElement.detach();
        }
        
        Element subrequestIDElement = element.element("subRequestID");
        if (null != subrequestIDElement)
        {
            subrequestIDElement.detach();
        }
    
        for (Element child: (List<Element>) element.elements())
        {
            removeRequestIDValue(child);
        }        
    }

}
