/*
 * Stand-in for a TM1 server's REST API (OData v4, JSON over HTTP), which can't run here: a plain
 * HTTP server on the loopback address serving /api/v1/ for the cubes and users added to it. It
 * answers the calls the TM1 REST provider makes to test a connection and list cubes: the sign-on
 * probe (Cubes/$count), Configuration, Cubes (with $expand=LocalizedAttributes) and
 * ActiveSession/tm1.Close. Basic sign-on only: a request carries "Authorization: Basic ..." or the
 * TM1SessionId cookie the server set on an earlier signed-on request; anything else gets 401 with
 * WWW-Authenticate: Basic realm="TM1". HTTP is served by httpcore's ServerBootstrap, which writes
 * header names as a server does ("Content-Type"), as the provider reads them.
 */
package com.norbevia.standin.olap;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

public class TM1RestStandIn implements AutoCloseable {

    private static final String ROOT = "/api/v1/";
    private static final String SESSION_COOKIE = "TM1SessionId";

    private final HttpServer server;
    private final String serverName;
    private final String version;
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, Object>> cubes = new LinkedHashMap<String, Map<String, Object>>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final ObjectMapper json = new ObjectMapper();

    private TM1RestStandIn(String serverName, String version) throws IOException {
        this.serverName = serverName;
        this.version = version;
        server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress()).setListenerPort(0)
                .registerHandler(ROOT + "*", (request, response, context) -> handle(request, response)).create();
        server.start();
    }

    /** Starts a server of the given name and product version on a free loopback port. */
    public static TM1RestStandIn start(String serverName, String version) throws IOException {
        return new TM1RestStandIn(serverName, version);
    }

    public TM1RestStandIn addUser(String user, String password) {
        users.put(user, password);
        return this;
    }

    /** Adds a cube; names starting with '}' are control cubes, as on the server. */
    public synchronized TM1RestStandIn addCube(String name, String caption) {
        String now = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
        Map<String, Object> cube = new LinkedHashMap<String, Object>();
        cube.put("Name", name);
        cube.put("LastSchemaUpdate", now);
        cube.put("LastDataUpdate", now);
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        attributes.put("Caption", caption);
        attributes.put("IsUnderFed", "F");
        cube.put("Attributes", attributes);
        cubes.put(name, cube);
        return this;
    }

    public String getHost() {
        return server.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        server.shutdown(0, TimeUnit.SECONDS);
    }

    private void handle(HttpRequest request, HttpResponse response) throws IOException {
        URI uri = URI.create(request.getRequestLine().getUri());
        String path = uri.getRawPath().substring(ROOT.length());
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String method = request.getRequestLine().getMethod();

        String session = signOn(request, response);
        if (session == null) {
            response.addHeader("WWW-Authenticate", "Basic realm=\"TM1\"");
            send(response, 401, "application/json", error("Unauthorized"));
            return;
        }
        if ("POST".equals(method) && "ActiveSession/tm1.Close".equals(path)) {
            sessions.remove(session);
            response.setStatusCode(204);
            return;
        }
        // Every method but GET gets 405 here, save the session close above, while a TM1 server
        // also takes writes such as POST on Cubes to create a cube.
        if (!"GET".equals(method)) {
            send(response, 405, "application/json", error("Method not allowed"));
            return;
        }
        if ("Cubes/$count".equals(path)) {
            send(response, 200, "text/plain", Integer.toString(cubesSnapshot().size()));
        } else if ("Configuration".equals(path)) {
            // The configuration holds only these three properties, while a TM1 server's
            // Configuration entity carries many more of its settings.
            Map<String, Object> configuration = new LinkedHashMap<String, Object>();
            configuration.put("ServerName", serverName);
            configuration.put("AdminHost", getHost());
            configuration.put("ProductVersion", version);
            send(response, 200, "application/json", json.writeValueAsString(configuration));
        } else if ("Cubes".equals(path)) {
            List<String> expand = split(query.get("$expand"));
            List<Map<String, Object>> value = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> cube : cubesSnapshot()) {
                Map<String, Object> entity = new LinkedHashMap<String, Object>(cube);
                if (expand.contains("LocalizedAttributes")) {
                    // No translations are held, so the collection is empty.
                    entity.put("LocalizedAttributes", new ArrayList<Object>());
                }
                value.add(entity);
            }
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("@odata.context", "$metadata#Cubes");
            body.put("value", value);
            send(response, 200, "application/json", json.writeValueAsString(body));
        } else {
            send(response, 404, "application/json", error("Resource '" + path + "' not found"));
        }
    }

    /** Returns the session of the request, opening one on a good Basic sign-on; null if none. */
    private String signOn(HttpRequest request, HttpResponse response) {
        for (Header header : request.getHeaders("Cookie")) {
            for (String cookie : header.getValue().split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && SESSION_COOKIE.equals(nameValue[0]) && sessions.contains(nameValue[1])) {
                    return nameValue[1];
                }
            }
        }
        Header authorizationHeader = request.getFirstHeader("Authorization");
        String authorization = authorizationHeader == null ? null : authorizationHeader.getValue();
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        if (colon < 1 || !credentials.substring(colon + 1).equals(users.get(credentials.substring(0, colon)))) {
            return null;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        response.addHeader("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/api/; HttpOnly");
        return session;
    }

    private synchronized List<Map<String, Object>> cubesSnapshot() {
        return new ArrayList<Map<String, Object>>(cubes.values());
    }

    private String error(String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", "");
        error.put("message", message);
        return json.writeValueAsString(Map.of("error", error));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String option : rawQuery.split("&")) {
                String[] nameValue = option.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static List<String> split(String list) {
        return list == null ? List.of() : Arrays.asList(list.split(","));
    }

    private static void send(HttpResponse response, int status, String contentType, String body) {
        response.setStatusCode(status);
        response.setEntity(new StringEntity(body, ContentType.create(contentType, StandardCharsets.UTF_8)));
    }
}
