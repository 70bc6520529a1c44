// Stand-in for the Salesforce SOAP service, which cannot run here: a plain HTTP server on the
// loopback address that answers the partner API's login, getUserInfo, describeGlobal and
// describeSObjects calls for one user and the objects added to it. The replies are written by the
// partner API library's own types, so they are what its client reads.
package com.sforce.standin;

import com.sforce.soap.partner.DescribeGlobalResponse_element;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.DescribeSObjectsResponse_element;
import com.sforce.soap.partner.GetUserInfoResponse_element;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResponse_element;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.namespace.QName;

public class PartnerSoapStandIn implements AutoCloseable {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PARTNER_NS = "urn:partner.soap.sforce.com";
    private static final String FAULT_NS = "urn:fault.partner.soap.sforce.com";

    private final HttpServer server;
    private final String user;
    private final String password;
    private final String organizationId;
    /**
     * Every login returns this one session ID, made at start, and it never expires, while real
     * sessions time out.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final Map<String, DescribeSObjectResult> objects = new LinkedHashMap<String, DescribeSObjectResult>();

    private PartnerSoapStandIn(String user, String password, String organizationId) throws IOException {
        this.user = user;
        this.password = password;
        this.organizationId = organizationId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/services/Soap/u/40.0", exchange -> {
            try {
                handle(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        });
        server.start();
    }

    /** Starts the service on a free loopback port for one user of one organization. */
    public static PartnerSoapStandIn start(String user, String password, String organizationId) throws IOException {
        return new PartnerSoapStandIn(user, password, organizationId);
    }

    /** The login URL of the service. */
    public String getAuthEndpoint() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
                + "/services/Soap/u/40.0";
    }

    /**
     * Only objects added here exist, one per name with the last add winning, whereas a real org
     * also lists its standard objects.
     */
    public synchronized void addObject(DescribeSObjectResult object) {
        objects.put(object.getName(), object);
    }

    public void close() {
        server.stop(0);
    }

    private static String element(String body, String name) {
        // Takes the first element of that local name, reads text only up to the next tag and
        // undoes just the five named XML entities, unlike a full XML parser.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        java.io.InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new java.util.zip.GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Matcher op = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(body);
        String operation = op.find() ? op.group(1) : "";
        TypeMapper mapper = new TypeMapper();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int status = 200;
        try (XmlOutputStream out = new XmlOutputStream(bytes, false)) {
            out.setPrefix("soapenv", SOAP_NS);
            out.setPrefix("p", PARTNER_NS);
            out.setPrefix("sf", FAULT_NS);
            out.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            out.startDocument();
            out.writeStartTag(SOAP_NS, "Envelope");
            out.writeStartTag(SOAP_NS, "Body");
            ApiFault fault = answer(operation, body, out, mapper);
            if (fault != null) {
                status = 500;
                out.writeStartTag(SOAP_NS, "Fault");
                out.writeStringElement("", "faultcode", "sf:" + fault.getExceptionCode());
                out.writeStringElement("", "faultstring", fault.getExceptionCode() + ": " + fault.getExceptionMessage());
                out.writeStartTag("", "detail");
                fault.write(new QName(FAULT_NS, fault.getClass().getSimpleName()), out, mapper);
                out.writeEndTag("", "detail");
                out.writeEndTag(SOAP_NS, "Fault");
            }
            out.writeEndTag(SOAP_NS, "Body");
            out.writeEndTag(SOAP_NS, "Envelope");
            out.endDocument();
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.size());
        try (OutputStream os = exchange.getResponseBody()) {
            bytes.writeTo(os);
        }
    }

    private static <F extends ApiFault> F fault(F f, ExceptionCode code, String message) {
        f.setExceptionCode(code);
        f.setExceptionMessage(message);
        return f;
    }

    /** Writes the reply of one call, or returns the fault to send instead. */
    private ApiFault answer(String operation, String body, XmlOutputStream out, TypeMapper mapper) throws IOException {
        if ("login".equals(operation)) {
            // Username and password must match exactly, with no handling of a security token
            // appended to the password as the real login allows.
            if (!user.equals(element(body, "username")) || !password.equals(element(body, "password"))) {
                return fault(new LoginFault(), ExceptionCode.INVALID_LOGIN,
                        "Invalid username, password, security token; or user locked out.");
            }
            LoginResult result = new LoginResult();
            // Both URLs point back at this login endpoint, so later calls come here, where the
            // real service returns the org's instance URL.
            result.setMetadataServerUrl(getAuthEndpoint());
            result.setServerUrl(getAuthEndpoint());
            result.setSessionId(sessionId);
            result.setUserId("005000000000001");
            result.setUserInfo(userInfo());
            LoginResponse_element response = new LoginResponse_element();
            response.setResult(result);
            response.write(new QName(PARTNER_NS, "loginResponse"), out, mapper);
            return null;
        }
        if (!sessionId.equals(element(body, "sessionId"))) {
            return fault(new UnexpectedErrorFault(), ExceptionCode.INVALID_SESSION_ID, "Invalid Session ID found in SessionHeader");
        }
        if ("getUserInfo".equals(operation)) {
            GetUserInfoResponse_element response = new GetUserInfoResponse_element();
            response.setResult(userInfo());
            response.write(new QName(PARTNER_NS, "getUserInfoResponse"), out, mapper);
        } else if ("describeGlobal".equals(operation)) {
            List<DescribeGlobalSObjectResult> list = new ArrayList<DescribeGlobalSObjectResult>();
            for (DescribeSObjectResult o : objects.values()) {
                // Only name, labels and queryable are set, and the other flags of each entry keep
                // their defaults, unlike the real describeGlobal.
                DescribeGlobalSObjectResult g = new DescribeGlobalSObjectResult();
                g.setName(o.getName());
                g.setLabel(o.getLabel());
                g.setLabelPlural(o.getLabelPlural());
                g.setQueryable(o.getQueryable());
                list.add(g);
            }
            DescribeGlobalResult result = new DescribeGlobalResult();
            result.setEncoding("UTF-8");
            result.setMaxBatchSize(200);
            result.setSobjects(list.toArray(new DescribeGlobalSObjectResult[0]));
            DescribeGlobalResponse_element response = new DescribeGlobalResponse_element();
            response.setResult(result);
            response.write(new QName(PARTNER_NS, "describeGlobalResponse"), out, mapper);
        } else if ("describeSObjects".equals(operation)) {
            List<DescribeSObjectResult> list = new ArrayList<DescribeSObjectResult>();
            Matcher m = Pattern.compile("<(?:\\w+:)?sObjectType>([^<]*)</").matcher(body);
            while (m.find()) {
                DescribeSObjectResult o = objects.get(m.group(1));
                if (o == null) {
                    return fault(new InvalidSObjectFault(), ExceptionCode.INVALID_TYPE,
                            "sObject type '" + m.group(1) + "' is not supported.");
                }
                list.add(o);
            }
            DescribeSObjectsResponse_element response = new DescribeSObjectsResponse_element();
            response.setResult(list.toArray(new DescribeSObjectResult[0]));
            response.write(new QName(PARTNER_NS, "describeSObjectsResponse"), out, mapper);
        } else {
            // Any other operation gets an UNKNOWN_EXCEPTION fault, though the real partner API
            // serves it.
            return fault(new UnexpectedErrorFault(), ExceptionCode.UNKNOWN_EXCEPTION,
                    "Operation " + operation + " is not served here");
        }
        return null;
    }

    private GetUserInfoResult userInfo() {
        GetUserInfoResult info = new GetUserInfoResult();
        info.setOrganizationId(organizationId);
        info.setOrganizationName(organizationId);
        info.setUserName(user);
        info.setUserId("005000000000001");
        info.setUserLanguage("en_US");
        info.setUserLocale("en_US");
        info.setUserTimeZone("GMT");
        info.setUserType("Standard");
        info.setUserFullName(user);
        info.setUserEmail(user);
        info.setProfileId("00e000000000001");
        info.setCurrencySymbol("$");
        info.setOrgDefaultCurrencyIsoCode("USD");
        info.setUserDefaultCurrencyIsoCode("USD");
        info.setUserUiSkin("Theme3");
        // Session validity is always 7200 seconds here, while the real value follows the org's
        // session settings.
        info.setSessionSecondsValid(7200);
        return info;
    }
}
