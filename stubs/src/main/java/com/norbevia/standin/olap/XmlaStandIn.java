/*
 * Stand-in for an XML for Analysis server (SOAP 1.1 over HTTP, as an analysis server's HTTP pump
 * answers it), which can't run here: a plain HTTP server on the loopback address that answers the
 * XMLA Discover requests the XMLA provider sends to test a connection and read metadata, from the
 * data source, users, catalogs and cubes added to it: DISCOVER_DATASOURCES, DISCOVER_PROPERTIES,
 * DBSCHEMA_CATALOGS and MDSCHEMA_CUBES (with their CATALOG_NAME and CUBE_NAME restrictions) as
 * tabular rowsets. Other requests get a SOAP fault. Sign-on is HTTP Basic; a request without good
 * credentials gets 401. HTTP is served by httpcore's ServerBootstrap.
 */
package com.norbevia.standin.olap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlaStandIn implements AutoCloseable {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XMLA_NS = "urn:schemas-microsoft-com:xml-analysis";
    private static final String ROWSET_NS = "urn:schemas-microsoft-com:xml-analysis:rowset";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    private final HttpServer server;
    private final String path;
    private final String dataSourceName;
    private final String providerVersion;
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();
    /** Catalog name to its cubes (name to description), in the order added. */
    private final Map<String, Map<String, String>> catalogs = new LinkedHashMap<String, Map<String, String>>();

    private XmlaStandIn(String path, String dataSourceName, String providerVersion) throws IOException {
        this.path = path;
        this.dataSourceName = dataSourceName;
        this.providerVersion = providerVersion;
        server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress()).setListenerPort(0)
                .registerHandler(path, (request, response, context) -> handle(request, response)).create();
        server.start();
    }

    /**
     * Starts a server on a free loopback port answering at the given path (such as
     * "/olap/msmdpump.dll") for one data source whose provider reports the given version.
     */
    public static XmlaStandIn start(String path, String dataSourceName, String providerVersion) throws IOException {
        return new XmlaStandIn(path, dataSourceName, providerVersion);
    }

    public XmlaStandIn addUser(String user, String password) {
        users.put(user, password);
        return this;
    }

    public synchronized XmlaStandIn addCube(String catalog, String cube, String description) {
        catalogs.computeIfAbsent(catalog, c -> new LinkedHashMap<String, String>()).put(cube, description);
        return this;
    }

    /** The server's URL, as a data source's SERVER names it. */
    public String getUrl() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + path;
    }

    @Override
    public void close() {
        server.shutdown(0, TimeUnit.SECONDS);
    }

    private void handle(HttpRequest request, HttpResponse response) throws IOException {
        if (!signedOn(request)) {
            response.setStatusCode(401);
            response.addHeader("WWW-Authenticate", "Basic realm=\"XMLA\"");
            return;
        }
        if (!(request instanceof HttpEntityEnclosingRequest) || !"POST".equals(request.getRequestLine().getMethod())) {
            response.setStatusCode(405);
            return;
        }
        byte[] body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
        StringWriter out = new StringWriter();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element discover = child(child(document.getDocumentElement(), SOAP_NS, "Body"), XMLA_NS, "Discover");
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("soap", "Envelope", SOAP_NS);
            writer.writeNamespace("soap", SOAP_NS);
            writer.writeStartElement("soap", "Body", SOAP_NS);
            int status = 200;
            if (discover == null) {
                status = 500;
                writeFault(writer, "The request is not an XMLA Discover request.");
            } else {
                // Only the RestrictionList is read and the request's Properties (such as Catalog
                // or Format) are ignored, whereas an XMLA server applies them; for example, it
                // takes Catalog as the current database.
                String requestType = text(child(discover, XMLA_NS, "RequestType"));
                Map<String, String> restrictions = new LinkedHashMap<String, String>();
                Element list = child(child(discover, XMLA_NS, "Restrictions"), XMLA_NS, "RestrictionList");
                for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        restrictions.put(n.getLocalName(), text((Element) n));
                    }
                }
                List<Map<String, String>> rows = rows(requestType, restrictions);
                if (rows == null) {
                    status = 500;
                    writeFault(writer, "The request type '" + requestType + "' is not supported.");
                } else {
                    writeRowset(writer, rows);
                }
            }
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
            response.setStatusCode(status);
        } catch (Exception e) {
            throw new IOException(e);
        }
        response.setEntity(new StringEntity(out.toString(), ContentType.create("text/xml", StandardCharsets.UTF_8)));
    }

    /** The rows answering a Discover request, or null for a request type not served. */
    private synchronized List<Map<String, String>> rows(String requestType, Map<String, String> restrictions) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        String catalogRestriction = restrictions.get("CATALOG_NAME");
        if ("DISCOVER_DATASOURCES".equals(requestType)) {
            if (restrictions.getOrDefault("DataSourceName", dataSourceName).equals(dataSourceName)) {
                rows.add(row("DataSourceName", dataSourceName, "DataSourceInfo", "Provider=MSOLAP;Data Source=local",
                        "ProviderName", "XMLA stand-in", "ProviderType", "MDP", "AuthenticationMode", "Authenticated"));
            }
        } else if ("DISCOVER_PROPERTIES".equals(requestType)) {
            // This answers with three properties that carry only a name and a value, whereas an
            // XMLA server answers DISCOVER_PROPERTIES with many more, each also carrying its
            // description, type and access columns.
            rows.add(row("PropertyName", "ProviderName", "Value", "XMLA stand-in"));
            rows.add(row("PropertyName", "ProviderVersion", "Value", providerVersion));
            rows.add(row("PropertyName", "DataSourceInfo", "Value", "Provider=MSOLAP;Data Source=local"));
        } else if ("DBSCHEMA_CATALOGS".equals(requestType)) {
            for (String catalog : catalogs.keySet()) {
                if (catalogRestriction == null || catalogRestriction.equals(catalog)) {
                    // Each catalog row has only its name and an empty description, whereas an XMLA
                    // server's DBSCHEMA_CATALOGS rows carry further columns such as ROLES and
                    // DATE_MODIFIED.
                    rows.add(row("CATALOG_NAME", catalog, "DESCRIPTION", ""));
                }
            }
        } else if ("MDSCHEMA_CUBES".equals(requestType)) {
            String cubeRestriction = restrictions.get("CUBE_NAME");
            for (Map.Entry<String, Map<String, String>> catalog : catalogs.entrySet()) {
                if (catalogRestriction != null && !catalogRestriction.equals(catalog.getKey())) {
                    continue;
                }
                for (Map.Entry<String, String> cube : catalog.getValue().entrySet()) {
                    if (cubeRestriction == null || cubeRestriction.equals(cube.getKey())) {
                        rows.add(row("CATALOG_NAME", catalog.getKey(), "CUBE_NAME", cube.getKey(), "CUBE_TYPE", "CUBE",
                                "CUBE_CAPTION", cube.getKey(), "DESCRIPTION", cube.getValue()));
                    }
                }
            }
        } else {
            return null;
        }
        return rows;
    }

    private boolean signedOn(HttpRequest request) {
        Header header = request.getFirstHeader("Authorization");
        if (header == null || !header.getValue().startsWith("Basic ")) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.getValue().substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = credentials.indexOf(':');
        return colon > 0 && credentials.substring(colon + 1).equals(users.get(credentials.substring(0, colon)));
    }

    private static void writeRowset(XMLStreamWriter writer, List<Map<String, String>> rows) throws XMLStreamException {
        writer.writeStartElement("DiscoverResponse");
        writer.writeDefaultNamespace(XMLA_NS);
        writer.writeStartElement(XMLA_NS, "return");
        // The root element holds only the rows and no inline XML schema describing their columns,
        // unlike the rowsets an XMLA server returns.
        writer.writeStartElement("root");
        writer.writeDefaultNamespace(ROWSET_NS);
        writer.writeNamespace("xsi", XSI_NS);
        for (Map<String, String> row : rows) {
            writer.writeStartElement(ROWSET_NS, "row");
            for (Map.Entry<String, String> column : row.entrySet()) {
                writer.writeStartElement(ROWSET_NS, column.getKey());
                writer.writeCharacters(column.getValue());
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
    }

    private static void writeFault(XMLStreamWriter writer, String message) throws XMLStreamException {
        writer.writeStartElement("soap", "Fault", SOAP_NS);
        writer.writeStartElement("faultcode");
        writer.writeCharacters("soap:Client");
        writer.writeEndElement();
        writer.writeStartElement("faultstring");
        writer.writeCharacters(message);
        writer.writeEndElement();
        writer.writeEndElement();
    }

    private static Map<String, String> row(String... namesAndValues) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    private static Element child(Element parent, String namespace, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName()) && namespace.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }
}
