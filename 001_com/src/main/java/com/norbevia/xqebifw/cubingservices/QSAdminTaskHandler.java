/*
 * Carries out query service administration tasks that clear or dump cache state. hanldeAdminTask
 * takes a bus request, fetches from the content manager the task object named by its
 * run/objectPath, and reads the task's option items to find the operation name and a cache context
 * string. performAndPropogateQSATOperation decodes that context and routes it by its trailing
 * segment. DMR contexts go to the DMR handler; every other context, including SAPBW and ESSBASE,
 * goes to the handler that splits it into data source, catalog and cube names. Both handlers call
 * the SAL metrics of the "All" XQE service. isLOLAPQueryServiceAdminRunRequest repeats the same
 * lookup only to test for a cache operation, and prepareResponseElementForLOLAPQSAT appends a
 * completed asynch reply to a response envelope.
 */
package com.norbevia.xqebifw.cubingservices;

import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.adminconsole.qsat.server.OptionsXMLProcessor;
import com.norbevia.xqebifw.adminconsole.server.XqeAdministrator;
import com.norbevia.xqebifw.bibushandler.ROLAPAsyncBIBusXMLHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.dom.DOMDocumentFactory;

public class QSAdminTaskHandler {
    
    private static final QName QN_BUS_ASYNCH_REPLY_STATUS_ENUM = DocumentHelper.createQName("asynchReplyStatusEnum", BIBusEnvelope.NS_BUS  );
    private static final QName QN_BUS_STATUS = DocumentHelper.createQName("status", BIBusEnvelope.NS_BUS  );    
    private static final QName QN_RESULT = DocumentHelper.createQName("result"); 
    private static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
    private static final Namespace NS_SOAP_ENC = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
    private static final Namespace NS_QS = Namespace.get("qs", "http://developer.norbevia.com/schemas/queryService/1/");
    
    // Admin Task runner should use the asynchReply wrapper, keeping constant one
    private static final QName QN_BUS_ASYNCH_REPLY = DocumentHelper.createQName("asynchReply", BIBusEnvelope.NS_BUS);
    /**
     * Attribute name for the SOAP encodingStyle, set on the response element built by
     * prepareResponseElementForLOLAPQSAT.
     */
    private static final QName QN_SOAP_ENV_ENCODING_STYLE = DocumentHelper.createQName("encodingStyle", NS_SOAP_ENV);

    /**
     * Package-visible shared logger at ERROR level. Decoding and content manager failures are
     * logged here before being rethrown.
     */
    static XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    
    /**
     * Element and property names read from the request body and the content manager task object:
     * run/objectPath in the request, and options/value/item with name and value children in the
     * task.
     */
    private static final String QUERY_SERVICE_ADMIN_TASK = "run";
    private static final String QUERY_SERVICE_ADMIN_OPTIONS = "options";
    private static final String QUERY_SERVICE_ADMIN_OBJECT_CLASS = "objectClass";
    private static final String QUERY_SERVICE_ADMIN_VALUE = "value";
    private static final String QUERY_SERVICE_ADMIN_NAME = "name";
    private static final String QUERY_SERVICE_ADMIN_ITEM = "item";
    private static final String QUERY_SERVICE_ADMIN_OBJECT_PATH = "objectPath";
    /**
     * The two operation names recognised in a task's options. They are compared ignoring case,
     * both here and in the handlers.
     */
    private static final String QUERY_SERVICE_ADMIN_OPERATION_CLEAR_CACHE  = "clearCache";
    private static final String QUERY_SERVICE_ADMIN_OPERATION_DUMP_CACHE  = "dumpCacheState";
    
    
    /**
     * The request must contain a run element with an objectPath child, and the fetched task must
     * contain options/value with item children. The run element is detached from the request body,
     * which is not done by isLOLAPQueryServiceAdminRunRequest.
     */
    void hanldeAdminTask(BIBusEnvelope requestEnvelope) {        
        String cacheContext = null;
        String operation = null;
        Element requestBody = requestEnvelope.getBody();
        // The content manager query gets a detached copy of the request's bus header, so the
        // request envelope keeps its own header.
        Element requestHeader = (Element) requestEnvelope.getBIBusHeader().clone();
        requestHeader = (Element)requestHeader.detach();
       
        //      Handle the run 
        Element runElement = requestBody.element(QUERY_SERVICE_ADMIN_TASK);
        runElement.detach();
        Element objectPath = runElement.element(QUERY_SERVICE_ADMIN_OBJECT_PATH);
        String path = objectPath.getTextTrim();      
        Element queryServiceAdminTask = getTaskDetailsFromCM(path, requestHeader);    
        
        // Extract operation and cacheContext
        Element taskOptions = queryServiceAdminTask.element(QUERY_SERVICE_ADMIN_OPTIONS);
        Element taskOptionValues = taskOptions.element(QUERY_SERVICE_ADMIN_VALUE); 
        List<Element> taskOptionItems = taskOptionValues.elements(QUERY_SERVICE_ADMIN_ITEM);
       
        HashMap <String, List<String>> parameterValueMap = new HashMap<String, List<String>>();
        for (Element option: taskOptionItems) 
        {
            // Option names may carry a prefix ending in '#'. Only the part after the first '#' is
            // compared.
            String paramName = getParameter(option.elementText(QUERY_SERVICE_ADMIN_NAME));
            List<Element> paramValueItems = null;
            Element paramValues = option.element(QUERY_SERVICE_ADMIN_VALUE);
            // An operation item supplies only the operation name as written, so its value list is
            // not read.
            if (paramName.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_CLEAR_CACHE) || 
                    paramName.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_DUMP_CACHE))
            {
                operation = paramName;
                continue;
            }
            else
            {
                paramValueItems = paramValues.elements(QUERY_SERVICE_ADMIN_ITEM);
            }
            // Any other item supplies the cache context from the text of its first value item. If
            // several such items exist, the last one processed wins.
            cacheContext = paramValueItems.get(0).getTextTrim();
        }
        
        performAndPropogateQSATOperation(operation, cacheContext);        
    }
    
    /**
     * The query asks for the options and objectClass properties of the object at the given path. A
     * CommandExecutionException is logged and rethrown wrapped in XQERuntimeException.
     */
    private Element getTaskDetailsFromCM(String path, Element requestHeader) 
    {
        ContentManagerQueryCommand query = new ContentManagerQueryCommand(path);
        query.setBIBusHeader(requestHeader);
        query.addQueryPropertyName(QUERY_SERVICE_ADMIN_OPTIONS);
        query.addQueryPropertyName(QUERY_SERVICE_ADMIN_OBJECT_CLASS);
        Element queryServiceAdminTask = null;
        try
        {
            query.execute();
            List<CMClass> resultList = query.getResultList();
            // When several results come back, the item element of the last one is kept.
            for ( CMClass cmResult : resultList ) 
            {
               queryServiceAdminTask = cmResult.getItemElement();
            }
            // The task element is detached from its document before the caller reads its children.
            queryServiceAdminTask.detach();
        } catch (CommandExecutionException ce) {
            errorLogger.log(ce);
            throw new XQERuntimeException(ce);            
        }
        return queryServiceAdminTask;
    }
    
    /**
     * This cuts at the first '#' only: "a#b" gives "b" and "x#y#z" gives "y#z". Text without '#'
     * comes back unchanged.
     */
    private String getParameter(String elementText) 
    {
        int index = elementText.indexOf("#");
        if(-1 != index) {
            return elementText.substring(index + 1);
         }
         return elementText;
        
    }
    
    /**
     * The context is a list of names joined by the three-character separator quote, slash, quote.
     * The last segment chooses the route: a trailing DMR segment goes to handleDMRQSATTask, and
     * any other ending goes to handleLOLAPQSATTask, either through the SAPBW and Essbase wrappers
     * or directly.
     */
    public void performAndPropogateQSATOperation(String qsatOperation, String qsatCacheContext)
    {   
        try 
        {
            // URL decoding comes first, turning '+' into a space and %XX sequences into UTF-8
            // characters before the options XML decoding sees the text. UTF-8 is a charset every
            // Java platform must support.
            qsatCacheContext = URLDecoder.decode(qsatCacheContext, "UTF-8");
            qsatCacheContext = OptionsXMLProcessor.xmlDecode(qsatCacheContext);
        } catch (UnsupportedEncodingException e) 
        {
            errorLogger.log(e);
            throw new RuntimeException(e);
        }
        
        if(qsatCacheContext.endsWith("\"/\"DMR")) {
              handleDMRQSATTask(qsatOperation, qsatCacheContext);
          }
        else if(qsatCacheContext.endsWith("\"/\"SAPBW")) {
              handleSAPBWQSATTask(qsatOperation, qsatCacheContext);
          }
        else if (qsatCacheContext.endsWith("\"/\"ESSBASE")) {
              handleEssbaseQSATTask(qsatOperation, qsatCacheContext);
          } 
        else 
          {
              handleLOLAPQSATTask(qsatOperation, qsatCacheContext);
          }
    }
    
    /**
     * This does the same content manager lookup as hanldeAdminTask but leaves the run element in
     * the request. It returns true at the first option item whose name, after any '#' prefix, is
     * clearCache or dumpCacheState, ignoring case, and false when none is found.
     */
    public boolean isLOLAPQueryServiceAdminRunRequest(BIBusEnvelope requestEnvelope) {        
        Element requestBody = requestEnvelope.getBody();
        Element requestHeader = (Element) requestEnvelope.getBIBusHeader().clone();
        requestHeader = (Element)requestHeader.detach();
       
        //      Handle the run 
        Element runElement = requestBody.element(QUERY_SERVICE_ADMIN_TASK);
        Element objectPath = runElement.element(QUERY_SERVICE_ADMIN_OBJECT_PATH);
        String path = objectPath.getTextTrim();      
        Element queryServiceAdminTask = getTaskDetailsFromCM(path, requestHeader);    
        
        // Look for a cache operation among the task options
        Element taskOptions = queryServiceAdminTask.element(QUERY_SERVICE_ADMIN_OPTIONS);
        Element taskOptionValues = taskOptions.element(QUERY_SERVICE_ADMIN_VALUE); 
        List<Element> taskOptionItems = taskOptionValues.elements(QUERY_SERVICE_ADMIN_ITEM);
       
        for (Element option: taskOptionItems) 
        {
            String paramName = getParameter(option.elementText(QUERY_SERVICE_ADMIN_NAME));
            List<Element> paramValueItems = null;
            Element paramValues = option.element(QUERY_SERVICE_ADMIN_VALUE);
            if (paramName.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_CLEAR_CACHE) || 
                    paramName.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_DUMP_CACHE))
            {
                return true;
            }
        }        
        return false;
    }
    
    
    /**
     * Splits the context at the first two separators: the text before the first is the data
     * source, and the text between the first and second is the package. For example,
     * ds"/"pkg"/"DMR yields data source ds and package pkg.
     */
    private  void handleDMRQSATTask(String opName, String taskContext) {
        String dataSource = null;
        String packageName = null;
        int firstIndexofSlash = -1;
        int secondIndexofSlash = -1;
        if(taskContext != null)
        {
            firstIndexofSlash = taskContext.indexOf("\"/\"");
            secondIndexofSlash = taskContext.indexOf("\"/\"", firstIndexofSlash+3);
        }
        dataSource = taskContext.substring(0, firstIndexofSlash);
        packageName = taskContext.substring(firstIndexofSlash+3, secondIndexofSlash);
        if(opName.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_CLEAR_CACHE)) {
            XqeAdministrator.getInstance().getXqeService("All").getSALMetrics().flushDMRCache(dataSource, packageName);
        } else if (opName.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_DUMP_CACHE)) {
            XqeAdministrator.getInstance().getXqeService("All").getSALMetrics().dumpDMRCache(dataSource, packageName);      
        }        
    }
    
    
    /**
     * SAP BW contexts go through the same three-part split and SAL metrics calls as the default
     * route.
     */
    private void handleSAPBWQSATTask(String opName, String taskContext) {        
        handleLOLAPQSATTask(opName, taskContext);        
    }
    
    /**
     * Essbase contexts go through the same three-part split and SAL metrics calls as the default
     * route.
     */
    private void handleEssbaseQSATTask(String opName, String taskContext) {      
        handleLOLAPQSATTask(opName, taskContext);        
    }


    /**
     * Splits the context into data source, catalog and cube at up to three separators. For
     * example, ds"/"cat"/"cube"/"ESSBASE yields ds, cat and cube, while ds"/"cat"/"cube has no
     * third separator and takes the cube from the rest of the string.
     */
    private void handleLOLAPQSATTask(String opName, String taskContext) {      
        String dataSource = null;
        String catalog = null;
        String cube = null;
        int firstIndexofSlash = -1;
        int secondIndexofSlash = -1;
        int thirdIndexofSlash = -1;
        if(taskContext != null)
        {
            firstIndexofSlash = taskContext.indexOf("\"/\"");
            secondIndexofSlash = taskContext.indexOf("\"/\"", firstIndexofSlash+3);
            thirdIndexofSlash = taskContext.indexOf("\"/\"", secondIndexofSlash+3);
        }
        dataSource = taskContext.substring(0, firstIndexofSlash);
        catalog = taskContext.substring(firstIndexofSlash+3, secondIndexofSlash);
        if (thirdIndexofSlash != -1) {
            cube = taskContext.substring(secondIndexofSlash+3, thirdIndexofSlash);
        } else {
              cube = taskContext.substring(secondIndexofSlash+3);
          }
        // An operation name other than the two recognised ones does nothing here, and the same
        // holds in the DMR handler.
        if(opName.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_CLEAR_CACHE)) {
            XqeAdministrator.getInstance().getXqeService("All").getSALMetrics().flush(dataSource, catalog, cube);
        } else if (opName.equalsIgnoreCase(QUERY_SERVICE_ADMIN_OPERATION_DUMP_CACHE)) {
            XqeAdministrator.getInstance().getXqeService("All").getSALMetrics().dump(dataSource, catalog, cube);
        }
    }
    
    /**
     * This adds a qs:QSATResponse element, declaring the qs namespace and the SOAP encoding style,
     * to the body of the envelope passed in, then returns that same envelope.
     */
    public static BIBusEnvelope prepareResponseElementForLOLAPQSAT(BIBusEnvelope responseEnvelope)
    {
        final String commandResponseElementName = "QSATResponse";
        Element commandResponseElement =    DOMDocumentFactory.getInstance().createElement(NS_QS.getPrefix() + ":" + commandResponseElementName);        
        commandResponseElement.addAttribute(QN_SOAP_ENV_ENCODING_STYLE , NS_SOAP_ENC.getURI());
        commandResponseElement.add(NS_QS);
        Element resultElement = commandResponseElement.addElement(QN_RESULT);
            // The result is typed as bus:asynchReply, and the helper gives it a
            // conversationComplete status.
            resultElement.addAttribute(SOAPEnvelope.XSI_TYPE, QN_BUS_ASYNCH_REPLY.getQualifiedName());
            ROLAPAsyncBIBusXMLHelper.addStatusElement(responseEnvelope, resultElement, AsynchReplyStatusEnum.conversationComplete);
        responseEnvelope.getBody().add(commandResponseElement);
        return responseEnvelope;
    }
}
