package com.ibm.cubeservices.mdx.xmla.request;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Document;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Node;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.NodeList;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.XMLParser;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponseJetty;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfoJetty;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the handlers of one XMLA soap action (Execute, Discover, Cancel). It parses the SOAP
 * request, reads its properties and restrictions, ties the request to a session from the SOAP
 * header (BeginSession, Session, EndSession) and hands the document to handleRequestImpl.
 */
public abstract class XMLARequest
{
    /**
     * Whether the request came through the Jetty front end rather than the cube server's own port
     */
    protected boolean usingJetty;

    public XMLARequest()
    {
    }

    public XMLARequest(boolean usingJetty)
    {
        // Decides in processSessionInformation whether the session comes from the connection or
        // from the Jetty registry.
        this.usingJetty = usingJetty;
    }

    /**
     * Builds the response to the parsed request.
     */
    protected abstract IHttpResponse handleRequestImpl(Document requestDocument, QueryContext info, ConnectionInfo connInfo);

    /**
     * The file the request is logged to when XMLA logging is on.
     */
    public String getLogFileName(QueryContext info, String xmlaLogPath)
    {
        // No separator is added: path "/logs/" and query number 42 give
        // "/logs/42.xmlaRequest.xml".
        return xmlaLogPath + info.getQueryNumber() + ".xmlaRequest.xml";
    }

    /**
     * Handles a request that came in on the cube server's own port.
     */
    public IHttpResponse handleRequest(ConnectionInfo connInfo)
    {
        QueryContext info = connInfo.getInfoData();
        Document document;
        try {
            // A parse failure becomes an error response bound to this connection and query, not a
            // thrown exception.
            document = new XMLParser().getDocument(connInfo.getInputStream());
        }
        catch (Exception e) {
            ErrorHttpResponse er = new ErrorHttpResponse(e);
            er.setConnInfo(connInfo);
            er.setInfoData(info);
            return er;
        }
        return handleRequestImpl(document, info, connInfo);
    }

    /**
     * Handles a request that came in through Jetty.
     */
    public IHttpResponse handleRequest(InputStream requestInputStream, String soapAction, QueryContext info, ConnectionInfoJetty connInfo)
    {
        Document document;
        try {
            // The Jetty path has the same rule, but it uses the Jetty error response type.
            document = new XMLParser().getDocument(requestInputStream);
        }
        catch (Exception e) {
            ErrorHttpResponseJetty er = new ErrorHttpResponseJetty(e);
            er.setConnInfo(connInfo);
            er.setInfoData(info);
            return er;
        }
        return handleRequestImpl(document, info, connInfo);
    }

    /**
     * Finds the connection of the request from its SOAP header and sets whether it is kept alive
     * after the response: BeginSession and Session keep it, EndSession or no header end it.
     *
     * @param locale the client locale, or null to keep the session's
     */
    protected IServerConnection processSessionInformation(Document requestDocument, ConnectionInfo connInfo, String locale)
        throws Exception
    {
        String sessionId = getHeaderSessionId(requestDocument, "Session");
        String endSessionId = getHeaderSessionId(requestDocument, "EndSession");
        boolean begin = hasElement(requestDocument, "BeginSession");
        // BeginSession always keeps the connection alive. Session keeps it unless EndSession is
        // also present. EndSession alone, or no header, ends it.
        connInfo.setKeepAlive(begin || (sessionId != null && endSessionId == null));

        // On the server's own port the session comes from connInfo, and the header ids are not
        // used for lookup.
        if (!usingJetty) {
            Session session = connInfo.getSession();
            // A locale from the request re-associates the session. Null keeps the session's own
            // locale.
            if (locale != null) {
                session.reassociate(locale);
            }
            else {
                Common.setLocal(session);
            }
            return session.getConnection();
        }

        // A Session id takes precedence over an EndSession id.
        String id = sessionId != null ? sessionId : endSessionId;
        IServerConnection connection = id != null ? XMLARequestJetty.findConnection(id) : null;
        // An unknown or absent id opens a new connection with the request's credentials, and the
        // locale defaults to en_US.
        if (connection == null) {
            connection = XMLARequestJetty.openConnection(connInfo.getUser(), connInfo.getPassword(),
                locale != null ? locale : "en_US", connInfo.getRequestId());
        }
        else if (locale != null) {
            connection.getSession().reassociate(locale);
        }
        else {
            Common.setLocal(connection.getSession());
        }
        return connection;
    }

    private static boolean hasElement(Document doc, String name)
    {
        // The "*" namespace matches any prefix or namespace the client used.
        NodeList list = doc.getElementsByTagNameNS("*", name);
        return list != null && list.getLength() > 0;
    }

    private static String getHeaderSessionId(Document doc, String name)
    {
        if (!hasElement(doc, name)) {
            return null;
        }
        // Only the first such element counts, and an empty SessionId is treated as absent.
        String id = doc.getElementsByTagNameNS("*", name).item(0).getAttribute("SessionId");
        return id == null || id.length() == 0 ? null : id;
    }

    /**
     * The Java locale name of a Microsoft locale identifier, or null when it is not known.
     */
    protected static String getLocaleString(int microsoftLocaleIdentifier)
    {
        return Common.getLocale4MSLocaleID(microsoftLocaleIdentifier);
    }

    private static String localName(Node node)
    {
        String name = node.getNodeName();
        // This strips a namespace prefix, so "xmla:Catalog" gives "Catalog". indexOf returns -1
        // for an unprefixed name, which keeps it whole.
        return name == null ? null : name.substring(name.indexOf(':') + 1);
    }

    /**
     * The text of the first child element of the node with the given name, or null.
     */
    public static String getChildValueByName(Node node, String name)
    {
        NodeList children = node.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            Node child = children.item(i);
            // Matching is on the local name, so any prefix is accepted, and only the first match
            // is used.
            if (name.equals(localName(child))) {
                Node text = child.getFirstChild();
                // The value is that of the first child node. An empty element gives null.
                return text == null ? null : text.getNodeValue();
            }
        }
        return null;
    }

    /**
     * The texts of every child element of the node with the given name, or null when there is none.
     */
    public static String[] getPropertyValues(Node node, String name)
    {
        List<String> values = new ArrayList<String>();
        NodeList children = node.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            Node child = children.item(i);
            if (name.equals(localName(child))) {
                Node text = child.getFirstChild();
                // An empty element adds null, so positions still line up with the matching
                // elements.
                values.add(text == null ? null : text.getNodeValue());
            }
        }
        // Returns null rather than an empty array when nothing matches.
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    /**
     * The values of the named properties of the request's PropertyList, null where one is absent.
     */
    public static String[] getPropertyValues(Document doc, String[] propertyNames)
    {
        // One entry per requested name, in the same order.
        String[] result = new String[propertyNames.length];
        // Only the first PropertyList is read. When there is none, every entry stays null.
        NodeList list = doc.getElementsByTagNameNS("*", "PropertyList");
        if (list != null && list.getLength() > 0) {
            Node node = list.item(0);
            for (int i = 0; i < propertyNames.length; i++) {
                result[i] = getChildValueByName(node, propertyNames[i]);
            }
        }
        return result;
    }

    /**
     * These delegate to the Jetty registry that processSessionInformation looks up and opens
     * connections in.
     */
    public static void closeConnection(IServerConnection connection)
    {
        XMLARequestJetty.closeConnection(connection);
    }

    public static void removeStaleConnections()
    {
        XMLARequestJetty.removeStaleConnections();
    }

    public static int getNumConnections()
    {
        return XMLARequestJetty.getNumConnections();
    }
}
