/*
 * Collects a success flag and message per cube name and writes them out in one of three forms: BI
 * bus SOAP detail elements, one-line XML cube tags, or plain text lines. setCommandResult and load
 * fill the shared sorted map, and render, renderSimpleXML and renderPlain only read it, so every
 * output lists cubes in cube-name order. render writes each message as "cube : message" with
 * severity SUCCESS or FAILURE, and load parses that same shape back into the map.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailMessages;
import com.norbevia.developer.schemas.bibus._3.FaultDetail;
import com.norbevia.developer.schemas.bibus._3.FaultDetailMessage;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ROLAPBIBusXMLHelper;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ROLAPCubeCommandResult implements IROLAPCommandResult
{
    /**
     * Holds the outcome for a single cube; it is set once in the constructor and has no setters.
     */
    public class ResultDetails
    {
        private boolean mSuccess;
        private String mMessage;

        ResultDetails(boolean success, String message)
        {
            mSuccess = success;
            mMessage = message;
        }

        public boolean isSuccess()
        {
            return mSuccess;
        }
        
        public String getMessage()
        {
            return mMessage;
        }
    }

    /**
     * A TreeMap keeps the entries sorted by cube name, so every renderer emits cubes
     * alphabetically, and there is one entry per cube.
     */
    private Map<String, ResultDetails> results = new TreeMap<String, ResultDetails>();

    public static final String OPENING_RESULT_TAG = "<dcAdminCommandResult>";
    public static final String CLOSING_RESULT_TAG = "</dcAdminCommandResult>";
    
    private static final QName QN_MESSAGES                 = DocumentHelper.createQName("messages");
    private static final QName QN_MESSAGE                  = DocumentHelper.createQName("message");
    private static final QName QN_SEVERITY                 = DocumentHelper.createQName("severity");
    private static final QName QN_BUS_FAULT_DETAIL         = DocumentHelper.createQName("faultDetail", BIBusEnvelope.NS_BUS);
    private static final QName QN_BUS_FAULT_DETAIL_MESSAGE = DocumentHelper.createQName("faultDetailMessage", BIBusEnvelope.NS_BUS);
    private static final QName QN_BUS_ASYNCH_DETAIL_MESSAGES = DocumentHelper.createQName("asynchDetailMessages", BIBusEnvelope.NS_BUS);

    /**
     * A well-formed message splits into exactly two parts, the cube name and the message text.
     */
    private static final int MESSAGE_NO = 2;
    private static final String MESSAGE_SEPARATOR = " : ";
    
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";
    
    /**
     * A second call for the same cube replaces the earlier result instead of adding another entry.
     */
    public void setCommandResult(String cube, boolean success, String message)
    {
        results.put(cube, new ResultDetails(success, message));
    }

    /**
     * Returns the live map rather than a copy, so changes made by a caller show up in later
     * renders.
     */
    public Map<String, ResultDetails> getResultMap() 
    {
        return results;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult#render(org.dom4j.Element, java.lang.String)
     */
    @Override
    public void render(Element resultElement, String commandName)
    {
        Element detailsElement = null;
        // With no results, nothing is added to resultElement, not even an empty details array.
        int cubeResultCount = results.size();
        
        // If we have some result elements,lets now create the details element
        //
        if (cubeResultCount > 0) {
            detailsElement = resultElement.addElement(ROLAPBIBusXMLHelper.QN_BUS_DETAILS);
            detailsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
            // The SOAP array type records the item count, so three cubes give an arrayType ending
            // in "[3]", matching the number of items added below.
            detailsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
                                        ROLAPBIBusXMLHelper.QN_BUS_ASYNCH_DETAIL.getQualifiedName() + "[" + cubeResultCount + "]");
            Set<Entry<String, ResultDetails>> cubeResultEntries = results.entrySet();
            for (Entry<String, ResultDetails> cubeResultEntry : cubeResultEntries) {
                String cubeName = cubeResultEntry.getKey();
                ResultDetails cubeRes = cubeResultEntry.getValue();
                Element itemElement = detailsElement.addElement(BIBusEnvelope.ITEM);
                itemElement.addAttribute(SOAPEnvelope.XSI_TYPE,
                                         QN_BUS_ASYNCH_DETAIL_MESSAGES.getQualifiedName());      
                Element messagesElement = itemElement.addElement(QN_MESSAGES);
                messagesElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
                // Each cube's messages array holds exactly one fault detail, hence the fixed size
                // of 1.
                messagesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
                                             QN_BUS_FAULT_DETAIL.getQualifiedName() + "[" + 1 + "]");
                
                // The static helper adds the nested item, message and severity elements under this
                // cube's messages element.
                ROLAPCubeCommandResult.addItemFaultDetailElement(messagesElement, commandName, cubeName, cubeRes);
            }
        }
    }
    
    /*
     * Adds a BUS Item and creates a BUS Fault Detail element for a given Cube. The results is added
     * to the parent element provided.
     *  
     * @param messagesElement
     * @param commandName
     * @param cubeName
     * @param cubeResult
     * @return
     */
    private static Element addItemFaultDetailElement(Element messagesElement, String commandName, String cubeName,
        ResultDetails cubeResult)
    {
        // Builds one fault detail item: a message array holding a single entry, then a severity
        // element after it.
        Element itemElement = messagesElement.addElement(BIBusEnvelope.ITEM);
        itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, QN_BUS_FAULT_DETAIL.getQualifiedName());
        Element messageElement = itemElement.addElement(QN_MESSAGE);
        messageElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        messageElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
                                    QN_BUS_FAULT_DETAIL_MESSAGE.getQualifiedName() + "[" + 1 + "]");
        
        ROLAPCubeCommandResult.addItemFaultDetailMessageElement(messageElement, commandName, cubeName, cubeResult);
            
        // Add the severity element
        Element severityElement = itemElement.addElement(QN_SEVERITY);
        severityElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        
        // Severity carries the outcome as the literal SUCCESS or FAILURE, and load compares
        // against that same literal.
        if (cubeResult.isSuccess())
        {
            severityElement.addText(SUCCESS);
        }
        else
        {
            severityElement.addText(FAILURE);
        }
        
        return itemElement;
    }
    
    /*
     * Adds a Fault Detail Message for a given Cube result to the parent element provided.
     * 
     * @param parentElement
     * @param commandName
     * @param cubeName
     * @param cubeResult
     * @return
     */
    private static Element addItemFaultDetailMessageElement(Element parentElement, String commandName, 
        String cubeName, ResultDetails cubeResult)
    {
        Element itemElement = parentElement.addElement(BIBusEnvelope.ITEM);
        itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, QN_BUS_FAULT_DETAIL_MESSAGE.getQualifiedName());
        
        // Add the message element
        Element messageElement = itemElement.addElement(QN_MESSAGE);
        messageElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        // The cube name is joined to the text with " : ", so cube "Sales" with message "done"
        // becomes "Sales : done"; a null message becomes "Sales : null".
        messageElement.addText(cubeName + MESSAGE_SEPARATOR + cubeResult.getMessage());
  
        return itemElement;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult#renderSimpleXML(java.io.PrintWriter)
     */
    @Override
    public void renderSimpleXML(PrintWriter xmlWriter)
    {
        for (Entry<String, ResultDetails> entry : results.entrySet())
        {
            // Cube name and message are XML-escaped because they sit inside double-quoted
            // attributes, while the boolean prints as true or false.
            xmlWriter.println("\t<cube name=\"" + StringEscapeUtils.escapeXml(entry.getKey()) + "\" success=\"" + entry.getValue().isSuccess() +
                    "\" message=\"" + StringEscapeUtils.escapeXml(entry.getValue().getMessage()) + "\"/>");
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult#renderPlain(java.io.PrintStream)
     */
    @Override
    public void renderPlain(PrintStream out)
    {
        for (Entry<String, ResultDetails> entry : results.entrySet())
        {
            // Each cube gives one line of the form name, outcome and message, for example "Sales :
            // FAILURE : timeout".
            out.print(entry.getKey() + MESSAGE_SEPARATOR);
            if (entry.getValue().isSuccess()) 
            {
                out.print(SUCCESS);
            }
            else 
            {
                out.print(FAILURE);
            }
            
            out.println(MESSAGE_SEPARATOR + entry.getValue().getMessage());
        }
    }
    

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult#load(com.norbevia.developer.schemas.bibus._3.AsynchDetail[])
     */
    @Override
    public void load(AsynchDetail[] details)
    {
        // Every detail has to be an AsynchDetailMessages, because the cast below fails for any
        // other subtype.
        for (AsynchDetail detail : details)
        {
            AsynchDetailMessages detailMessages = (AsynchDetailMessages) detail;
            
            //Loop through messages
            FaultDetail[] faultDetails = detailMessages.getMessages();
            for (FaultDetail faultDetail : faultDetails)
            {
                FaultDetailMessage[] faultDetailMessages = faultDetail.getMessage();
                for (FaultDetailMessage faultDetailMessage : faultDetailMessages)
                {
                    String message = faultDetailMessage.getMessage();
            
                    // Split the message into cube name and message text on the " : " separator,
                    // so a cube name containing a plain colon is not split apart.
                    String []parts = message.split(" : ");  // NOSONAR                
                    // Parts other than two are rejected. "Sales : done" yields ["Sales", "done"]
                    // and is stored, "Sales : " yields just ["Sales"] because split drops trailing
                    // empty strings, and a cube name or text that itself contains " : " yields
                    // three or more parts.
                    if((parts != null) && (parts.length == MESSAGE_NO))
                    {
                        String severity = faultDetail.getSeverity();
                        // The severity belongs to the enclosing fault detail, so every message
                        // under it gets the same outcome, and only an exact "SUCCESS" counts as
                        // success.
                        this.setCommandResult(parts[0], severity.equals(SUCCESS), parts[1]);
                    }
                    else
                    {
                        // A malformed message is logged and skipped, so that cube gets no entry in
                        // the results.
                        XQEDebugLog.err.println("Unexpected message format: " + message);
                    }
                }
            }
        }
    }
}
