/*
 * Stand-in for an OData (version 1/2) service, which can't run here: a plain HTTP server on the
 * loopback address that answers GET <service root>/$metadata, the call the metadata framework's
 * OData adaptor makes through its OData consumer, with the service's EDMX document (one schema, one
 * default entity container) built from the entity sets added to it: each set's entity type with its
 * key and its properties (EDM primitive types). Other paths get 404, other methods 405. HTTP is
 * served by httpcore's ServerBootstrap.
 */
package com.norbevia.standin.odata;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

public class ODataStandIn implements AutoCloseable {

    private static final String EDMX_NS = "http://schemas.microsoft.com/ado/2007/06/edmx";
    private static final String METADATA_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    private static final String EDM_NS = "http://schemas.microsoft.com/ado/2008/09/edm";

    private final HttpServer server;
    private final String path;
    private final String namespace;
    private final String containerName;
    /** Entity set name to its type's properties (name to EDM type), in the order added. */
    private final Map<String, Map<String, String>> entitySets = new LinkedHashMap<String, Map<String, String>>();
    /** Entity set name to the key properties of its type. */
    private final Map<String, List<String>> keys = new LinkedHashMap<String, List<String>>();

    private ODataStandIn(String path, String namespace, String containerName) throws IOException {
        this.path = path;
        this.namespace = namespace;
        this.containerName = containerName;
        server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress()).setListenerPort(0)
                .registerHandler(path + "/*", (request, response, context) -> handle(request, response)).create();
        server.start();
    }

    /**
     * Starts a server on a free loopback port whose service root is the given path (such as
     * "/odata/Sales.svc"), with one schema of the given namespace holding one entity container.
     */
    public static ODataStandIn start(String path, String namespace, String containerName) throws IOException {
        return new ODataStandIn(path, namespace, containerName);
    }

    /**
     * Adds an entity set whose entity type (named after the set) has the given properties, name to
     * EDM type such as "Edm.Int32", in order, and the given key properties.
     */
    public synchronized ODataStandIn addEntitySet(String name, Map<String, String> properties, String... keyProperties) {
        entitySets.put(name, new LinkedHashMap<String, String>(properties));
        keys.put(name, List.of(keyProperties));
        return this;
    }

    /** The service root URL, as an OData connection's URL names it. */
    public String getUrl() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + path + "/";
    }

    @Override
    public void close() {
        server.shutdown(0, TimeUnit.SECONDS);
    }

    private void handle(HttpRequest request, HttpResponse response) throws IOException {
        String uri = request.getRequestLine().getUri();
        int query = uri.indexOf('?');
        // The service root and the entity sets get 404 here. An OData service answers its root
        // with a service document and each set with its entries.
        if (!(query < 0 ? uri : uri.substring(0, query)).equals(path + "/$metadata")) {
            response.setStatusCode(404);
            return;
        }
        if (!"GET".equals(request.getRequestLine().getMethod())) {
            response.setStatusCode(405);
            return;
        }
        try {
            response.setEntity(new StringEntity(metadata(), ContentType.APPLICATION_XML));
            response.addHeader("DataServiceVersion", "1.0");
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private synchronized String metadata() throws XMLStreamException {
        StringWriter out = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("edmx", "Edmx", EDMX_NS);
        writer.writeNamespace("edmx", EDMX_NS);
        writer.writeAttribute("Version", "1.0");
        writer.writeStartElement("edmx", "DataServices", EDMX_NS);
        writer.writeNamespace("m", METADATA_NS);
        writer.writeAttribute("m", METADATA_NS, "DataServiceVersion", "1.0");
        writer.writeStartElement("Schema");
        writer.writeDefaultNamespace(EDM_NS);
        writer.writeAttribute("Namespace", namespace);
        for (Map.Entry<String, Map<String, String>> set : entitySets.entrySet()) {
            writer.writeStartElement("EntityType");
            writer.writeAttribute("Name", set.getKey());
            writer.writeStartElement("Key");
            for (String key : keys.get(set.getKey())) {
                writer.writeEmptyElement("PropertyRef");
                writer.writeAttribute("Name", key);
            }
            writer.writeEndElement();
            for (Map.Entry<String, String> property : set.getValue().entrySet()) {
                writer.writeEmptyElement("Property");
                writer.writeAttribute("Name", property.getKey());
                writer.writeAttribute("Type", property.getValue());
                writer.writeAttribute("Nullable", Boolean.toString(!keys.get(set.getKey()).contains(property.getKey())));
            }
            writer.writeEndElement();
        }
        writer.writeStartElement("EntityContainer");
        writer.writeAttribute("Name", containerName);
        writer.writeAttribute("m", METADATA_NS, "IsDefaultEntityContainer", "true");
        for (String set : entitySets.keySet()) {
            writer.writeEmptyElement("EntitySet");
            writer.writeAttribute("Name", set);
            writer.writeAttribute("EntityType", namespace + "." + set);
        }
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.close();
        return out.toString();
    }
}
