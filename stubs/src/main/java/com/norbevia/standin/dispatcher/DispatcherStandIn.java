/*
 * Stand-in for the BI bus dispatcher's JMX endpoint, which can't run here: the dispatcher serves
 * its MBean server over JMX with the protocol "hessian" (mx4j-tools' HTTP connector server, its
 * Hessian servlet deployed under the dispatcher's context), where the query service's XqeAgent and
 * admin tools connect (XqeAgent.makeDispatcherJmxUrl/getDispatcherJMXConnection). This one hosts
 * mx4j's own server side (mx4j.tools.remote.provider.hessian.ServerProvider's HTTPConnectorServer,
 * told to use an external web container, and its HessianServlet) in Jetty 9.4, on this machine's
 * loopback (and on the address the host name resolves to, if that isn't loopback) at
 *   service:jmx:hessian://HOST:PORT/p2pd/hessian
 * for every HOST form the project's URL can take for http://localhost:PORT/p2pd: the host name in
 * lower case (makeDispatcherJmxUrl(url, false)), its address (makeDispatcherJmxUrl(url, true)),
 * "localhost" and "127.0.0.1". (mx4j finds the connector server by the request's own URL, so each
 * form is bound as its own connector server over the same servlet.)
 *
 * Credentials: the dispatcher accepts the token made from the configured disp_sharedsecret. Kept
 * simple here: the authenticator accepts credentials that are a non-empty byte[], and when a token
 * is given to start, only a byte[] equal to it.
 *
 * Bus requests: the tools post SOAP requests to the dispatcher at
 * http://HOST:PORT/p2pd/servlet/dispatch (BiBusCommandPlugin's getDispatcherURL), and the services
 * post their content manager calls to the same URL (the installation's internalDispatcher). Once
 * route(queryService, contentManager) names where those services listen, a request for the query
 * service (its SOAPAction names the queryService) goes to the query service process (DQServer's
 * servlet, posted as the bus parent posts to it, with the bus's SOAPAction when the caller's isn't
 * one the process takes), any other request to the content manager, and the answer (status,
 * content type, body) goes back as it came. Before a query service request is handed on, its shared
 * values (SOAP encoding's multiRef elements, which Axis clients write for the header and options)
 * are put where they are referred to, and its header is signed on as the bus does: a header that
 * asks to log on (CAM action "logon", or "logonAs" with its form fields) goes to the content manager
 * in a query of "~", and the passport of the answer replaces the action and form fields (a fault
 * answer goes back to the caller instead); a header with a passport but no user session id gets
 * the passport's id as its CAM userSessionID, and one with no user capability cache gets the
 * capabilities the content manager answers for the session ("~~").
 *
 * The query service's REST admin operations (/bi/v1/datasets/admin/flushCache and dumpCache, with
 * dataSourceName, catalogName and cubeName, as XqeRESTAdminOperations asks them of a dispatcher)
 * are run on the query service registered with this dispatcher (the JMX URL and credentials it left
 * in XqeJMXConfigMBean), by its SAL metrics bean over JMX, for a caller whose cam_passport cookie is
 * of a session the content manager gives canUseQueryServiceTool; they answer as the query service's
 * AdminEndPoint does (a flush 204, a dump 200 with {"dumpFilePath": ...}).
 *
 * main(port) serves a new MBean server holding the dispatcher's MBeans (DispatcherMBeans.register)
 * until the process is stopped; main(port, queryServiceURL, contentManagerURL) also routes bus
 * requests.
 */
package com.norbevia.standin.dispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mx4j.tools.remote.caucho.hessian.HessianServlet;
import mx4j.tools.remote.http.HTTPConnectorServer;
import mx4j.tools.remote.provider.hessian.ServerProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import com.norbevia.xqe.adminconsole.server.JmxUtils;

public final class DispatcherStandIn implements AutoCloseable
{
    /** The dispatcher's context, the one makeDispatcherJmxUrl keeps for http://HOST:PORT/p2pd. */
    public static final String CONTEXT = "/p2pd";

    private final Server jetty;

    private final int port;

    private final List<JMXConnectorServer> connectorServers = new ArrayList<>();

    /** Where bus requests go: the query service process's servlet and the content manager. */
    private volatile URI queryService;

    private volatile URI contentManager;

    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /** The MBean server holding the dispatcher's beans. */
    private MBeanServer server;

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String BUS = "http://developer.norbevia.com/schemas/bibus/3/";
    private static final Namespace XSI = Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    /** The SOAPActions the query service process takes begin so; the bus sends it ".local". */
    private static final String QUERY_SERVICE_ACTIONS = "http://www.ibm.com/xmlns/prod/norbevia/queryService/";
    private static final String QUERY_SERVICE_LOCAL = QUERY_SERVICE_ACTIONS + "201404/.local";
    private static final String CONTENT_MANAGER_ACTION = BUS + "contentManagerService";

    private DispatcherStandIn(Server jetty, int port)
    {
        this.jetty = jetty;
        this.port = port;
    }

    /**
     * Serves the MBean server on the given port (0: any free port), accepting any non-empty byte[]
     * as credentials.
     */
    public static DispatcherStandIn start(int port, MBeanServer server) throws Exception
    {
        return start(port, server, null);
    }

    /**
     * Serves the MBean server on the given port (0: any free port); when token isn't null only
     * credentials equal to it are accepted.
     */
    public static DispatcherStandIn start(int port, MBeanServer server, byte[] token) throws Exception
    {
        InetAddress local = InetAddress.getLocalHost();
        Set<String> bindAddresses = new LinkedHashSet<>();
        bindAddresses.add(InetAddress.getLoopbackAddress().getHostAddress());
        bindAddresses.add(local.getHostAddress());

        Server jetty = new Server();
        int actualPort = port;
        for (String address : bindAddresses)
        {
            ServerConnector connector = new ServerConnector(jetty);
            connector.setHost(address);
            connector.setPort(actualPort);
            jetty.addConnector(connector);
            connector.open();
            actualPort = connector.getLocalPort();
        }
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(CONTEXT);
        context.addServlet(new ServletHolder(new HessianServlet()), "/hessian");
        ServletContextHandler bi = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        bi.setContextPath("/bi");
        jetty.setHandler(new ContextHandlerCollection(context, bi));

        DispatcherStandIn standIn = new DispatcherStandIn(jetty, actualPort);
        standIn.server = server;
        context.addServlet(new ServletHolder(standIn.new BusServlet()), "/servlet/dispatch");
        bi.addServlet(new ServletHolder(standIn.new AdminServlet()), "/v1/datasets/admin/*");
        try
        {
            jetty.start();
            Map<String, Object> env = new HashMap<>();
            env.put(HTTPConnectorServer.USE_EXTERNAL_WEB_CONTAINER, "true");
            env.put(JMXConnectorServer.AUTHENTICATOR, authenticator(token));
            Set<String> hosts = new LinkedHashSet<>(Arrays.asList(
                local.getHostName().toLowerCase(), local.getHostAddress(), "localhost", "127.0.0.1"));
            ServerProvider provider = new ServerProvider();
            for (String host : hosts)
            {
                JMXServiceURL url = new JMXServiceURL(
                    "service:jmx:hessian://" + host + ":" + actualPort + CONTEXT + "/hessian");
                JMXConnectorServer connectorServer = provider.newJMXConnectorServer(url, env, server);
                connectorServer.start();
                standIn.connectorServers.add(connectorServer);
            }
        }
        catch (Exception e)
        {
            standIn.close();
            throw e;
        }
        return standIn;
    }

    private static JMXAuthenticator authenticator(final byte[] token)
    {
        return new JMXAuthenticator()
        {
            public Subject authenticate(Object credentials)
            {
                if (!(credentials instanceof byte[]) || ((byte[]) credentials).length == 0
                    || (token != null && !Arrays.equals(token, (byte[]) credentials)))
                {
                    throw new SecurityException("Dispatcher credentials not accepted");
                }
                return new Subject();
            }
        };
    }

    /**
     * Routes bus requests: to the query service process's servlet (such as
     * http://127.0.0.1:PORT/IBMXmlAnalysis for DQServer) and to the content manager's URL.
     */
    public DispatcherStandIn route(String queryServiceURL, String contentManagerURL)
    {
        queryService = URI.create(queryServiceURL);
        contentManager = URI.create(contentManagerURL);
        return this;
    }

    /** The URL the tools and services post bus requests to (the installation's internalDispatcher). */
    public String getDispatchURL()
    {
        return "http://localhost:" + port + CONTEXT + "/servlet/dispatch";
    }

    /** A fault the dispatcher answers in place of the service's answer. */
    private static final class BusFault extends Exception
    {
        private static final long serialVersionUID = 1L;

        final HttpResponse<byte[]> answer;

        BusFault(HttpResponse<byte[]> answer)
        {
            this.answer = answer;
        }
    }

    /** Hands each posted bus request on to the service it is for, and its answer back. */
    private final class BusServlet extends HttpServlet
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            byte[] body = req.getInputStream().readAllBytes();
            String action = req.getHeader("SOAPAction");
            action = action == null ? "" : action.replace("\"", "").trim();
            HttpResponse<byte[]> answer;
            try
            {
                if (queryService == null)
                {
                    throw new IOException("The dispatcher has no route for bus requests");
                }
                if (action.startsWith(QUERY_SERVICE_ACTIONS) || action.equals(BUS + "queryService"))
                {
                    answer = post(queryService, action.startsWith(QUERY_SERVICE_ACTIONS) ? action : QUERY_SERVICE_LOCAL,
                        signOn(body));
                }
                else
                {
                    answer = post(contentManager, action, body);
                }
            }
            catch (BusFault e)
            {
                answer = e.answer;
            }
            catch (DocumentException | InterruptedException e)
            {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.valueOf(e.getMessage()));
                return;
            }
            resp.setStatus(answer.statusCode());
            resp.setContentType(answer.headers().firstValue("Content-Type").orElse("text/xml; charset=utf-8"));
            resp.getOutputStream().write(answer.body());
        }
    }

    /** Runs a query service admin operation on the query service registered here. */
    private final class AdminServlet extends HttpServlet
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            String operation = String.valueOf(req.getPathInfo()).substring(1);
            String passport = null;
            for (Cookie cookie : req.getCookies() == null ? new Cookie[0] : req.getCookies())
            {
                passport = "cam_passport".equals(cookie.getName()) ? cookie.getValue() : passport;
            }
            try
            {
                Element header = DocumentHelper.createElement(QName.get("biBusHeader", "bus", BUS));
                header.addElement("CAM").addElement("CAMPassport").addElement("id").setText(String.valueOf(passport));
                if (passport == null || contentManager == null
                    || contentManagerQuery(header, "~~", "userCapabilities").selectSingleNode("//*[.='canUseQueryServiceTool']") == null)
                {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                if (!operation.equals("flushCache") && !operation.equals("dumpCache"))
                {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                ObjectName holder = new ObjectName(JmxUtils.JMX_URL_MBEAN_NAME);
                Object result = null;
                for (String url : (String[]) server.getAttribute(holder, "Url"))
                {
                    try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url),
                        Map.of(JMXConnector.CREDENTIALS, server.getAttribute(holder, "Credentials"))))
                    {
                        result = connector.getMBeanServerConnection().invoke(
                            new ObjectName("com.norbevia:type=salMetrics,service=xqeMetricsService"),
                            operation.equals("flushCache") ? "flush" : "dump",
                            new Object[] {req.getParameter("dataSourceName"), req.getParameter("catalogName"), req.getParameter("cubeName")},
                            new String[] {String.class.getName(), String.class.getName(), String.class.getName()});
                    }
                }
                if (operation.equals("dumpCache") && result != null)
                {
                    resp.setContentType("application/json");
                    resp.getWriter().write("{\"dumpFilePath\":\"" + result.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
                }
                else
                {
                    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                }
            }
            catch (BusFault e)
            {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            catch (Exception e)
            {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
            }
        }
    }

    private HttpResponse<byte[]> post(URI target, String action, byte[] body) throws IOException, InterruptedException
    {
        HttpRequest request = HttpRequest.newBuilder(target).header("SOAPAction", action)
            .header("Content-Type", "text/xml; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        return http.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * The request with its header signed on: a logon replaced by the passport the content manager
     * gives, the session's user capabilities added when the header has none, and a new
     * conversation's id when it has none.
     */
    private byte[] signOn(byte[] body) throws DocumentException, IOException, InterruptedException, BusFault
    {
        Document request = DocumentHelper.parseText(new String(body, StandardCharsets.UTF_8));
        inlineReferences(request.getRootElement());
        Element header = child(child(request.getRootElement(), "Header"), "biBusHeader");
        Element cam = child(header, "CAM");
        if (cam == null)
        {
            return request.asXML().getBytes(StandardCharsets.UTF_8);
        }
        header.addNamespace("bus", BUS);
        // a nil value (xsi:nil) is no value: the passport and capabilities are looked for as absent
        for (Object nil : header.selectNodes(".//*[@*[local-name()='nil']='true']"))
        {
            ((Element) nil).detach();
        }
        String action = child(cam, "action") == null ? null : child(cam, "action").getTextTrim();
        if ("logon".equals(action) || "logonAs".equals(action))
        {
            Element answer = contentManagerQuery(header, "~", "defaultName");
            Element passport = child(child(child(child(answer, "Header"), "biBusHeader"), "CAM"), "CAMPassport");
            cam.remove(child(cam, "action"));
            if (child(header, "hdrSession") != null)
            {
                header.remove(child(header, "hdrSession"));
            }
            cam.add(passport.createCopy());
        }
        // the bus names the user's session in the CAM header: here, the session of the passport
        if (child(cam, "CAMPassport") != null && child(cam, "userSessionID") == null)
        {
            cam.addElement("userSessionID").setText(child(child(cam, "CAMPassport"), "id").getTextTrim());
        }
        if (child(cam, "CAMPassport") != null && child(header, "userCapabilityCache") == null)
        {
            Element answer = contentManagerQuery(header, "~~", "userCapabilities");
            List<String> capabilities = new ArrayList<>();
            for (Object item : answer.selectNodes("//*[local-name()='userCapabilities']//*[local-name()='item']"))
            {
                capabilities.add(((Element) item).getTextTrim());
            }
            Element cache = header.addElement("userCapabilityCache");
            cache.addAttribute(QName.get("type", XSI), "bus:userCapabilityCache");
            Element array = cache.addElement("userCapabilities");
            array.addNamespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
            array.addAttribute(QName.get("type", XSI), "SOAP-ENC:Array");
            array.addAttribute("SOAP-ENC:arrayType", "bus:userCapabilityEnum[" + capabilities.size() + "]");
            for (String capability : capabilities)
            {
                array.addElement("item").addAttribute(QName.get("type", XSI), "bus:userCapabilityEnum").setText(capability);
            }
        }
        // a request that isn't part of a conversation yet starts one
        Element tracking = child(header, "tracking") != null ? child(header, "tracking") : header.addElement("tracking");
        Element conversation = child(tracking, "conversationContext");
        if (conversation == null)
        {
            conversation = tracking.addElement("conversationContext");
            tracking.addAttribute(QName.get("type", XSI), "bus:tracking");
            conversation.addAttribute(QName.get("type", XSI), "bus:conversationContext");
        }
        if (child(conversation, "id") == null)
        {
            conversation.addElement("id").addAttribute(QName.get("type", XSI), "xsd:string").setText(UUID.randomUUID().toString());
        }
        return request.asXML().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Puts the content of each multiRef element of the body (SOAP encoding's shared values, as
     * Axis writes a header and options) in place of the elements that refer to it (href="#id"),
     * and drops the multiRef elements, so the service reads the values where they belong.
     */
    private static void inlineReferences(Element envelope)
    {
        Element body = child(envelope, "Body");
        Map<String, Element> values = new HashMap<>();
        for (Object node : body == null ? List.of() : body.elements("multiRef"))
        {
            values.put(((Element) node).attributeValue("id"), (Element) node);
        }
        inline(envelope, values);
        for (Element value : values.values())
        {
            body.remove(value);
        }
    }

    private static void inline(Element parent, Map<String, Element> values)
    {
        for (Object node : parent.elements())
        {
            Element element = (Element) node;
            String href = element.attributeValue("href");
            Element value = href != null && href.startsWith("#") ? values.get(href.substring(1)) : null;
            if (value != null && !"multiRef".equals(element.getName()))
            {
                element.remove(element.attribute("href"));
                for (Object ns : value.declaredNamespaces())
                {
                    element.add((Namespace) ns);
                }
                for (Object a : value.attributes())
                {
                    org.dom4j.Attribute attribute = (org.dom4j.Attribute) a;
                    if (!"id".equals(attribute.getName()) && !"root".equals(attribute.getName())
                        && !"encodingStyle".equals(attribute.getName()))
                    {
                        element.addAttribute(attribute.getQName(), attribute.getValue());
                    }
                }
                for (Object content : value.content())
                {
                    if (!(content instanceof Namespace))
                    {
                        element.add((org.dom4j.Node) ((org.dom4j.Node) content).clone());
                    }
                }
            }
            inline(element, values);
        }
    }

    /** Asks the content manager for a property of the objects at a search path, under the header. */
    private Element contentManagerQuery(Element biBusHeader, String searchPath, String property)
        throws DocumentException, IOException, InterruptedException, BusFault
    {
        Element envelope = DocumentHelper.createElement(QName.get("Envelope", "soapenv", SOAP_ENV));
        envelope.addNamespace("bus", BUS);
        envelope.addElement(QName.get("Header", "soapenv", SOAP_ENV)).add(biBusHeader.createCopy());
        Element query = envelope.addElement(QName.get("Body", "soapenv", SOAP_ENV)).addElement(QName.get("query", "bus", BUS));
        query.addElement("search").setText(searchPath);
        query.addElement("properties").addElement("item").setText(property);
        HttpResponse<byte[]> answer = post(contentManager, CONTENT_MANAGER_ACTION,
            envelope.asXML().getBytes(StandardCharsets.UTF_8));
        if (answer.statusCode() != HttpServletResponse.SC_OK)
        {
            throw new BusFault(answer);
        }
        return DocumentHelper.parseText(new String(answer.body(), StandardCharsets.UTF_8)).getRootElement();
    }

    private static Element child(Element parent, String localName)
    {
        if (parent != null)
        {
            for (Object node : parent.elements())
            {
                if (((Element) node).getName().equals(localName))
                {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    public int getPort()
    {
        return port;
    }

    public void close() throws IOException
    {
        for (JMXConnectorServer connectorServer : connectorServers)
        {
            try
            {
                connectorServer.stop();
            }
            catch (IOException e)
            {
                // keep stopping the others and the web server
            }
        }
        connectorServers.clear();
        try
        {
            jetty.stop();
        }
        catch (Exception e)
        {
            throw new IOException("Can't stop the dispatcher stand-in's web server", e);
        }
    }

    /**
     * args: port [queryServiceURL contentManagerURL]. Serves the dispatcher's MBeans (and routes bus
     * requests) until the process is stopped.
     */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        DispatcherMBeans.register(server);
        DispatcherStandIn standIn = start(port, server);
        if (args.length > 2)
        {
            standIn.route(args[1], args[2]);
        }
        System.out.println("Dispatcher stand-in serving service:jmx:hessian://"
            + InetAddress.getLocalHost().getHostName().toLowerCase() + ":" + standIn.getPort()
            + CONTEXT + "/hessian (dispatcher URL http://localhost:" + standIn.getPort() + CONTEXT + ")");
        Thread.currentThread().join();
    }
}
