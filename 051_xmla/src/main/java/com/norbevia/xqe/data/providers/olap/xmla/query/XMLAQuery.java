package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.olap.xmla.KeyValueList;
import com.norbevia.xqe.data.providers.olap.xmla.KeyValuePair;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALog;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessage;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessageKeys;
import com.norbevia.xqe.data.providers.olap.xmla.XMLASession;
import com.norbevia.xqe.data.providers.olap.xmla.parser.soap.SoapDocumentHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.soap.SoapFaultHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.FaultDetailHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.MessagesHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.SessionHandler;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.STAXEventWriter;

/**
 * This is the base class for all XMLA queries.
 */
public abstract class XMLAQuery extends SOAPQuery
{
    /** The string "1". */
    protected static final String ONE = "1";

    /** The new line character(s) for this OS. */
    protected static final String NEWLINE = System.getProperty("line.separator");

    /** The message bullet to use for the messages issued in messagesHandler. */
    protected static final String MESSAGE_BULLET = "* ";

    /** The messages response handler. */
    protected final MessagesHandler messagesHandler = new MessagesHandler();

    /** The fault detail response handler. */
    private final FaultDetailHandler faultDetailHandler = new FaultDetailHandler();

    /** The XMLA session. */
    private XMLASession session = null;

    /** The provider type to support mondrian */
    protected String providerType = "";

    /**
     * Set the provider type.
     *
     * @param theProviderType The data source provider type.
     */
    public void setProviderType(String theProviderType)
    {
        // Only DataSourceTypeEnum.isMondrian reads this value here, to decide whether the request
        // id header is written.
        providerType = theProviderType;
    }

    /** The properties to use for this query. */
    private KeyValueList properties = null;

    /**
     * Get the properties used by this query.
     *
     * @return The properties used by this query.
     */
    public final KeyValueList getProperties()
    {
        return properties;
    }

    /**
     * Set the properties used by this query.
     *
     * @param theProperties The properties used by this query.
     */
    public final void setProperties(KeyValueList theProperties)
    {
        properties = theProperties;
    }

    /** The path to the report **/
    private String reportPath = null;

    /**
     * Get the current reportPath
     *
     * @return the report path
     */
    public String getReportPath()
    {
        return reportPath;
    }

    /**
     * Set the path to the report 
     *
     * @param theReportPath
     */
    public void setReportPath(String theReportPath)
    {
        reportPath = theReportPath;
    }

    /** The request id for the mondrian case **/
    protected String requestId = null;

    /**
     * Set the request id to be added into the SOAP header.
     *
     * @param requestID The request id.
     */
    public void setRequestId(String requestID)
    {
        requestId = requestID;
    }

    /**
     * Get the request id.
     *
     * @return request id.
     */
    public String getRequestId()
    {
        return requestId;
    }


    /** The CAM passport for this request. */
    private String camPassport = null;

    /**
     * Get the CAM passport for this request.
     *
     * @return The CAM passport for this request.
     */
    public String getCAMPassport()
    {
        return camPassport;
    }

    /**
     * Set the CAM passport for this request.
     *
     * @param theCAMPassport The CAM passport for this request.
     */
    public void setCAMPassport(String theCAMPassport)
    {
        camPassport = theCAMPassport;
    }

    /** The CAM passport element for this request. */
    private Element camPassportElement = null;

    /**
     * Get the CAM passport element for this request.
     *
     * @return The CAM passport element for this request.
     */
    public Element getCAMPassportElement()
    {
        return camPassportElement;
    }

    /**
     * Set the CAM passport element for this request.
     *
     * @param theCAMPassportElement The CAM passport element for this request.
     */
    public void setCAMPassportElement(
        Element theCAMPassportElement)
    {
        camPassportElement = theCAMPassportElement;
    }

    /** The BIBus header element for this request. */
    private Element biBusHeaderElement = null;

    /**
     * Get the BIBus header element for this request.
     *
     * @return The BIBus header element for this request.
     */
    public Element getBiBusHeaderElement()
    {
        return this.biBusHeaderElement;
    }

    /**
     * Set the entire biBusHeader element for this request.
     *
     * @param theBiBusHeaderElement The BIBus header element for this request.
     */
    public void setBiBusHeaderElement(Element theBiBusHeaderElement)
    {
        this.biBusHeaderElement = theBiBusHeaderElement;
    }

    /**
     * Get the current XMLA session.
     *
     * @return The current XMLA session.
     */
    public XMLASession getSession()
    {
        return session;
    }

    /**
     * Set the current XMLA session.
     *
     * Note: When the session is in the BEGIN state, the session id is
     *       obtained from the response header.
     *
     * @param theSession The current XMLA session.
     */
    public void setSession(XMLASession theSession)
    {
        // When this session is in BEGIN, setupSoapHandlers fills in its id from the response, so
        // the same object should be kept for later requests.
        session = theSession;
    }

    /**
     * Setup any query specific soap handlers
     *
     * @param theDocumentHandler The SOAP document handler to setup
     *        specialized query specific response handlers.
     */
    @Override
    protected void setupSoapHandlers(SoapDocumentHandler theDocumentHandler)
    {
        // install fault detail handler
        theDocumentHandler.getFaultHandler().setDetailsHandler(
            faultDetailHandler);

        // install session handler if session begin
        if (   (null != session)
            && (XMLASession.SessionState.BEGIN == session.getState()))
        {
            SessionHandler sessionHandler =
                new SessionHandler(session);
            // A session handler is attached only while the session is in BEGIN. It reads the
            // server-assigned session id from the response header into this session, which later
            // ESTABLISHED and END requests then send back.
            sessionHandler.registerAsDelegate(theDocumentHandler.getHeaderHandler());
        }
    }

    /** @see SOAPQuery#writeSoapHeaderChildren(XMLStreamWriter) */
    @Override
    protected void writeSoapHeaderChildren(XMLStreamWriter streamWriter)
        throws XMLStreamException
    {
        // Part of bi bus header: Pass the CAM passport to the XMLA server
        if (null != this.camPassportElement)
        {
            this.writeBIBusHeaderWithCAM(streamWriter);
        }
        // Part of bi bus header: Copy the entire biBusHeader element to the soap header element
        if (null != this.biBusHeaderElement)
        {
            this.writeFullBIBusHeader(streamWriter);
        }
        // If you have a reportPath put it in the header, could be any queries
        if (null != this.reportPath)
        {
            // The report path is written for any provider type once it is set. The request id
            // below is written only for Mondrian providers.
            this.writeMondrianReportPath(streamWriter);
        }

        // Write the mondrian request id
        if (DataSourceTypeEnum.isMondrian(providerType) && (null != requestId))
        {
            // providerType starts as "" and not null, so this check runs even if setProviderType
            // was never called.
            this.writeMondrianRequestID(streamWriter);
        }

        // Add any session information (established; begin; end)
        if (null != session)
        {
            // Only one session element is written per request. Any state other than ESTABLISHED,
            // BEGIN or END adds nothing to the header.
            switch (session.getState())
            {
                case ESTABLISHED:
                    // On ESTABLISHED the stored session id is sent as the SessionId attribute with
                    // mustUnderstand="1". This requires the server to process the header or reject
                    // the request.
                    this.writeSession(streamWriter, session.getSessionId());
                    break;
                case BEGIN:
                    this.writeBeginSession(streamWriter);
                    break;
                case END:
                    // EndSession carries the same session id so the server can close that
                    // particular session.
                    this.writeEndSession(streamWriter, session.getSessionId());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Write the bi bus header case element containing the CAM passport
     *
     * @param streamWriter The stream writer in use.
     *
     * @exception XMLStreamException Stax Exception, error occurred writing XML.
     */
    private void writeBIBusHeaderWithCAM(
        XMLStreamWriter streamWriter)
        throws XMLStreamException
    {
        // The "bus" prefix is declared on the element that is currently open, which is the
        // enclosing SOAP header element. It has to be bound there before biBusHeader starts,
        // because the xsi:type values written below ("bus:biBusHeader", "bus:CAM",
        // "bus:CAMPassport") name that prefix as plain text.
        streamWriter.writeNamespace(
            "bus", 
            "http://developer.norbevia.com/schemas/bibus/3/");

        streamWriter.writeStartElement(
            "http://developer.norbevia.com/schemas/bibus/3/", 
            "biBusHeader");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance",
            "type",
            "bus:biBusHeader");

        // CAM and the elements under it get no namespace URI. Only biBusHeader itself is written
        // in the bibus namespace.
        streamWriter.writeStartElement(
            "CAM");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance",
            "type",
            "bus:CAM");

        streamWriter.writeStartElement(
            "CAMPassport");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance",
            "type",
            "bus:CAMPassport");

        streamWriter.writeStartElement(
            "canCallLogon");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance",
            "type",
            "xsd:boolean");
        streamWriter.writeCharacters(
            this.camPassportElement.elementText("canCallLogon"));
        streamWriter.writeEndElement();

        streamWriter.writeStartElement(
            "generation");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance",
            "type",
            "int");
        streamWriter.writeCharacters(
            this.camPassportElement.elementText("generation"));
        streamWriter.writeEndElement();

        streamWriter.writeStartElement(
            "logEnabled");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance",
            "type",
            "xsd:boolean");
        streamWriter.writeCharacters(
            this.camPassportElement.elementText("logEnabled"));
        streamWriter.writeEndElement();

        streamWriter.writeStartElement(
            "isAnonymous");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance",
            "type",
            "xsd:boolean");
        streamWriter.writeCharacters(
            this.camPassportElement.elementText("isAnonymous"));
        streamWriter.writeEndElement();

        streamWriter.writeStartElement(
            "id");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance",
            "type",
            "xsd:string");
        // xml:space="preserve" asks the receiver to keep any whitespace in the passport id.
        streamWriter.writeAttribute(
            "xml:space",
            "preserve");
        streamWriter.writeCharacters(
            this.camPassportElement.elementText("id"));
        streamWriter.writeEndElement();

        // shareable is the only optional passport field. dom4j's elementText gives null when the
        // child is missing, and in that case the whole element is left out instead of being
        // written empty.
        String shareable =
            this.camPassportElement.elementText("shareable");
        if (null != shareable)
        {
            streamWriter.writeStartElement(
                "shareable");
            streamWriter.writeAttribute(
                "http://www.w3.org/2001/XMLSchema-instance",
                "type",
                "xsd:boolean");
            streamWriter.writeAttribute(
                "xml:space",
                "preserve");
            streamWriter.writeCharacters(
                shareable);
            streamWriter.writeEndElement();
        }

        // Close off: CAMPassport, CAM and biBusHeader
        streamWriter.writeEndElement();;
        streamWriter.writeEndElement();;
        streamWriter.writeEndElement();;
    }

    /**
     * Write the dom representation into the stream writer.
     *
     * @param streamWriter The stream writer in use (already prefixed for bi bus namespace).
     * @param elem The dom element representation to copy into the streamWriter
     *
     * @exception XMLStreamException Stax Exception, error occurred writing XML.
     */
    private static void element2XMLStream(XMLStreamWriter streamWriter, Element elem)
        throws XMLStreamException
    {
        XMLEventWriter eventWriter = StaxUtil.createXMLEventWriter(streamWriter);
        // Namespace declarations are dropped while the DOM element is copied. The copied element
        // therefore depends on prefixes that the caller bound on the open header element, such as
        // "bus" in writeFullBIBusHeader, and does not redeclare them on each node.
        STAXEventWriter dom2EventWriter = new STAXEventWriter(eventWriter)
        {
            public void writeNamespace(Namespace ns) throws XMLStreamException
            {
                // We don't want the namespace to be output
            }
        };
        dom2EventWriter.writeElement(elem);
        // The event writer wraps the caller's stream writer. Flushing pushes every buffered event
        // into it before the caller writes further header children, so the copied element stays in
        // document order.
        eventWriter.flush();
    }
    
    /**
     * Write the full bi bus header from the dom representation into the stream writer.
     *
     * @param streamWriter The stream writer in use.
     *
     * @exception XMLStreamException Stax Exception, error occurred writing XML.
     */
    private void writeFullBIBusHeader(XMLStreamWriter streamWriter)
        throws XMLStreamException
    {
        // This must run before the copy. The copied element's namespace declarations are
        // suppressed, so "bus" would otherwise be unbound.
        streamWriter.writeNamespace(
            "bus", 
            "http://developer.norbevia.com/schemas/bibus/3/");
        element2XMLStream(streamWriter,this.biBusHeaderElement);
    }

    /**
     * Write the mondrian report path to the stream writer.
     *
     * @param streamWriter The stream writer in use.
     *
     * @exception XMLStreamException Stax Exception, error occurred writing XML.
     */
    private void writeMondrianReportPath(XMLStreamWriter streamWriter)
        throws XMLStreamException
    {
        // With the prefixed form, the MD prefix is not declared by the start element itself. The
        // writeNamespace call that follows, while the start tag is still open, adds the xmlns:MD
        // declaration to this element.
        streamWriter.writeStartElement("MD", "ReportPath", "http://mondrian.sourceforge.net");
        streamWriter.writeNamespace("MD", "http://mondrian.sourceforge.net");
        streamWriter.writeCharacters(reportPath);
        streamWriter.writeEndElement();
    }



    /**
     * Write the <BeginSession> soap header element.
     *
     * @param streamWriter The stream writer in use.
     *
     * @exception XMLStreamException Stax Exception, error occurred writing XML.
     */
    private void writeBeginSession(XMLStreamWriter streamWriter)
        throws XMLStreamException
    {
        streamWriter.writeStartElement(
            "XA", "BeginSession", "urn:schemas-microsoft-com:xml-analysis");
        streamWriter.writeNamespace("XA", "urn:schemas-microsoft-com:xml-analysis");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance", "type", "xsd:int");
        streamWriter.writeAttribute(
            "mustUnderstand", "1");
        streamWriter.writeEndElement();
    }

    /**
     * Write the MD RequestId  
     *
     * @param streamWriter The stream writer in use.
     *
     * @exception XMLStreamException Stax Exception, error occurred writing XML.
     */
    private void writeMondrianRequestID(XMLStreamWriter streamWriter)
        throws XMLStreamException
    {
        streamWriter.writeStartElement(
            "MD", "RequestId", "http://mondrian.sourceforge.net");
        streamWriter.writeNamespace("MD", "http://mondrian.sourceforge.net");
        streamWriter.writeCharacters(requestId);
        streamWriter.writeEndElement();
    }

    /**
     * Write the <Session> soap header element.
     *
     * @param streamWriter The stream writer in use.
     * @param sessionId The session Id
     *
     * @exception XMLStreamException Stax Exception, error occurred writing XML.
     */
    private void writeSession(XMLStreamWriter streamWriter, String sessionId)
        throws XMLStreamException
    {
        streamWriter.writeStartElement(
            "XA", "Session", "urn:schemas-microsoft-com:xml-analysis");
        streamWriter.writeNamespace("XA", "urn:schemas-microsoft-com:xml-analysis");
        streamWriter.writeAttribute(
            "mustUnderstand", "1");
        streamWriter.writeAttribute(
            "SessionId", sessionId);
        streamWriter.writeEndElement();
    }

    /**
     * Write the <EndSession> soap header element.
     *
     * @param streamWriter The stream writer in use.
     * @param sessionId The session Id
     *
     * @exception XMLStreamException Stax Exception, error occurred writing XML.
     */
    private void writeEndSession(XMLStreamWriter streamWriter, String sessionId)
        throws XMLStreamException
    {
        streamWriter.writeStartElement(
            "XA", "EndSession", "urn:schemas-microsoft-com:xml-analysis");
        streamWriter.writeNamespace("XA", "urn:schemas-microsoft-com:xml-analysis");
        streamWriter.writeAttribute(
            "http://www.w3.org/2001/XMLSchema-instance", "type", "xsd:int");
        streamWriter.writeAttribute(
            "mustUnderstand", "1");
        streamWriter.writeAttribute(
            "SessionId", sessionId);
        streamWriter.writeEndElement();
    }

    /**
     * Write the XMLA standard properties.
     *
     * @param streamWriter The stream writer in use.
     *
     * @exception XMLStreamException Stax Exception, error occurred writing XML.
     */
    protected final void writeProperties(XMLStreamWriter streamWriter)
        throws XMLStreamException
    {
        streamWriter.writeStartElement(
            "urn:schemas-microsoft-com:xml-analysis", "Properties");
        streamWriter.writeStartElement(
            "urn:schemas-microsoft-com:xml-analysis", "PropertyList");

        // add the properties, one element per key
        if (null != properties)
        {
            // Each key becomes an element name, so keys must be valid XML names. Entries are
            // written in list order and duplicates are written as repeated elements.
            for (KeyValuePair<String, String> pair : properties)
            {
                streamWriter.writeStartElement(pair.getKey());
                streamWriter.writeCharacters(pair.getValue());
                streamWriter.writeEndElement();
            }
        }

        // These two calls close PropertyList and then Properties. A null properties list still
        // yields an empty Properties/PropertyList pair.
        streamWriter.writeEndElement();
        streamWriter.writeEndElement();
    }

    /**
     * Extract the XMLA query result/error from the response.
     *
     * @param theDocumentHandler Contains response handlers
     *        to use for reading the response.
     *
     * @exception XMLAException The server returned a fault or error messages.
     */
    @Override
    protected void extractSoapResult(
        SoapDocumentHandler theDocumentHandler)
        throws Throwable
    {
        // Check for server error
        if (theDocumentHandler.getFaultHandler().hasConsumedFault())
        {
            // This call always throws. When a fault is present, the message checks and result
            // extraction below never run.
            XMLAQuery.throwServerFault(theDocumentHandler.getFaultHandler());
        }

        // see if we have any warning messages
        if (   (this.messagesHandler.numWarnings() > 0)
            && XMLALog.isOn("Soap.Response", LogLevel.WARN))
        {
            // Warnings are only logged and never fail the query. The text is built only when WARN
            // logging is enabled for "Soap.Response".
            StringBuilder buffer = new StringBuilder();
            buffer.append("Response returned one or more warning messages:").append(NEWLINE);
            for (XMLAMessage msg : this.messagesHandler.getWarnings())
            {
                buffer.append(MESSAGE_BULLET).append(msg.toString()).append(NEWLINE);
            }
            XMLALog.getLogger("Soap.Response").log(LogLevel.WARN, buffer.toString());
        }

        // see if we have any error messages; for us these are exceptions
        if (this.messagesHandler.numErrors() > 0)
        {
            // Error messages are logged only when ERROR logging is on, but the query fails
            // whenever any error message is present.
            if (XMLALog.isOn("Soap.Response", LogLevel.ERROR))
            {

                StringBuilder buffer = new StringBuilder();
                buffer.append("Response returned one or more error messages:").append(NEWLINE);
                for (XMLAMessage msg : this.messagesHandler.getErrors())
                {
                    buffer.append(MESSAGE_BULLET).append(msg.toString()).append(NEWLINE);
                }
                XMLALog.getLogger("Soap.Response").log(LogLevel.ERROR, buffer.toString());
            }
            // This always throws. As a result, extractXmlaResult is reached only when there is no
            // fault and no error message.
            XMLAQuery.throwServerExceptions(this.messagesHandler.getErrors());
        }

        // Passed all the pre-requisite tests, time to actually extract the result
        this.extractXmlaResult(theDocumentHandler);
    }

    /**
     * Extract the XMLA query result/error from the response.
     *
     * @param theDocumentHandler Contains response handlers
     *        to use for reading the response.
     *
     * @exception Throwable Exception occurred; read error,
     *         bad xmla packet received, etc.
     */
    protected abstract void extractXmlaResult(
        SoapDocumentHandler theDocumentHandler)
        throws Throwable;

    /**
     * Throw the server fault exception.
     *
     * @param faultHandler The server fault <Fault> element.
     */
    private static void throwServerFault(SoapFaultHandler faultHandler)
        throws XMLAException
    {
        // The cast depends on setupSoapHandlers having installed faultDetailHandler as the details
        // handler. A subclass that overrides setupSoapHandlers without calling it would make this
        // cast fail.
        FaultDetailHandler detailsHandler =
            (FaultDetailHandler)faultHandler.getDetailsHandler();
        XMLAMessage details = detailsHandler.getDetailMessage();
        if (details != null)
        {
            throw new XMLAException(
                XMLAMessageKeys.XMA_SERVER_FAULT,
                faultHandler.getFaultCode(),
                faultHandler.getFaultString(),
                details.getCode(),
                details.getDescription(),
                details.getSource(),
                details.getHelpFile());
        }
        else
        {
            // When the fault carries no detail message, empty strings fill the four detail
            // arguments. This keeps the same message key and argument count as the detailed case.
            throw new XMLAException(
                XMLAMessageKeys.XMA_SERVER_FAULT, 
                faultHandler.getFaultCode(),
                faultHandler.getFaultString(),
                "","","","");
        }
    }

    /**
     * Throw the server exception exception.
     *
     * @param exceptions The <Exception> elements.
     */
    private static void throwServerExceptions(XMLAMessage[] exceptions)
        throws XMLAException
    {
        // only the first message is reported
        XMLAMessage details = exceptions[0];
        // exceptions[0] requires a non-empty array. The only caller guarantees this by first
        // checking numErrors() > 0.
        throw new XMLAException(
            XMLAMessageKeys.XMA_SERVER_EXCEPTION,
            details.getCode(),
            details.getDescription(),
            details.getSource(),
            details.getHelpFile());
    }
}
