/*
 * Stand-in for the BI server's REST services, which can't run here, as the query service REST
 * application (019_qs) calls them back at the host of the request it serves: a servlet context at
 * /bi to deploy in the same servlet container as the application. It answers, for a signed-in user
 * (a cam_passport cookie of a session added here):
 *   GET /bi/v1/users/~/capabilities: {"userCapabilities": [...]}, the session's capabilities;
 *   GET /bi/v1/metadata/modules/ID/metadata and /bi/v1/metadata/base_modules/ID/metadata: the module
 *     JSON added under ID, each query item of its query subjects with its id for expressions
 *     ([ID].[query subject].[query item]) unless it has one, with an ETag (304 when the request's
 *     If-None-Match carries it);
 *   GET /bi/v1/metadata/modules/ID?xqemoser=...: the module definitions the query engine reads, the
 *     module under the key "ID.topmodule";
 *   GET /bi/v1/objects/ID?fields=searchPath: {"data": [{"id": ID, "searchPath": ...}]}, the search
 *     path being what the module under ID uses first (its "use");
 *   GET /bi/v1/metadata?moduleUrl=URL (the data-as-a-service metadata): the module added under URL,
 *     or else under URL's last path segment, as the metadata above, or as the module definitions
 *     when the query engine reads it (header X-XQE).
 * Anything else is 404; an unknown user gets 403 (401 on the capabilities). The sessions and modules
 * are the ones the caller adds, or read from a folder (fromFolder): each ID.json file a module,
 * sessions.properties a passport per line with its capabilities (passport=capability,...).
 */
package com.norbevia.standin.biserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class BIServerStandIn extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    public static final String CONTEXT_PATH = "/bi";

    private static final Pattern MODULE_METADATA = Pattern.compile("/v1/metadata/(?:modules|base_modules)/([^/]+)/metadata");
    private static final Pattern MODULE_DEFINITION = Pattern.compile("/v1/metadata/modules/([^/]+)");
    private static final Pattern OBJECT = Pattern.compile("/v1/objects/([^/]+)");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** module id -> its JSON. */
    private final Map<String, JsonNode> modules = new ConcurrentHashMap<>();
    /** passport -> the capabilities of the session's user. */
    private final Map<String, List<String>> sessions = new ConcurrentHashMap<>();

    /** A module (its JSON as the metadata service answers it), under the given id. */
    public BIServerStandIn addModule(String id, String json) throws IOException
    {
        modules.put(id, MAPPER.readTree(json));
        return this;
    }

    /** A signed-in user's session (the cam_passport cookie's value), holding the given capabilities. */
    public BIServerStandIn addSession(String passport, String... capabilities)
    {
        sessions.put(passport, List.of(capabilities));
        return this;
    }

    /** The modules (ID.json) and sessions (sessions.properties) of a folder. */
    public static BIServerStandIn fromFolder(Path dir) throws IOException
    {
        BIServerStandIn standIn = new BIServerStandIn();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                standIn.addModule(name.substring(0, name.length() - ".json".length()), Files.readString(file));
            }
        }
        Path sessionsFile = dir.resolve("sessions.properties");
        if (Files.exists(sessionsFile)) {
            Properties properties = new Properties();
            try (Reader in = Files.newBufferedReader(sessionsFile)) {
                properties.load(in);
            }
            for (String passport : properties.stringPropertyNames()) {
                String capabilities = properties.getProperty(passport).trim();
                standIn.addSession(passport, capabilities.isEmpty() ? new String[0] : capabilities.split("\\s*,\\s*"));
            }
        }
        return standIn;
    }

    /** The servlet context to deploy beside the query service application. */
    public ServletContextHandler context()
    {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(CONTEXT_PATH);
        context.addServlet(new ServletHolder(this), "/*");
        return context;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        List<String> capabilities = session(request);
        if ("/v1/users/~/capabilities".equals(path)) {
            if (capabilities == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            ObjectNode answer = MAPPER.createObjectNode();
            ArrayNode held = answer.putArray("userCapabilities");
            capabilities.forEach(held::add);
            answer(request, response, answer);
            return;
        }
        if (capabilities == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The user is not signed on");
            return;
        }
        Matcher matcher;
        if ((matcher = MODULE_METADATA.matcher(path)).matches()) {
            answer(request, response, metadata(matcher.group(1)));
        }
        else if ((matcher = MODULE_DEFINITION.matcher(path)).matches() && request.getParameter("xqemoser") != null) {
            JsonNode module = modules.get(matcher.group(1));
            answer(request, response, module == null ? null : MAPPER.createObjectNode().set(matcher.group(1) + ".topmodule", module));
        }
        else if ((matcher = OBJECT.matcher(path)).matches()) {
            JsonNode module = modules.get(matcher.group(1));
            JsonNode use = module == null ? null : module.path("use").path(0);
            if (use == null || !use.isTextual()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            ObjectNode answer = MAPPER.createObjectNode();
            answer.putArray("data").addObject().put("id", matcher.group(1)).put("searchPath", use.asText());
            answer(request, response, answer);
        }
        else if ("/v1/metadata".equals(path) && request.getParameter("moduleUrl") != null) {
            String url = request.getParameter("moduleUrl");
            String id = modules.containsKey(url) ? url : url.substring(url.replaceAll("/+$", "").lastIndexOf('/') + 1).replaceAll("/+$", "");
            JsonNode module = modules.get(id);
            answer(request, response, request.getHeader("X-XQE") == null ? metadata(id)
                : module == null ? null : MAPPER.createObjectNode().set(id + ".topmodule", module));
        }
        else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** The module under the id, its query items with their ids for expressions; null when there is none. */
    private JsonNode metadata(String id)
    {
        JsonNode module = modules.get(id);
        if (module == null) {
            return null;
        }
        ObjectNode metadata = module.deepCopy();
        for (JsonNode querySubject : metadata.path("querySubject")) {
            List<JsonNode> items = new ArrayList<>();
            querySubject.path("item").forEach(item -> items.add(item.path("queryItem")));
            querySubject.path("queryItem").forEach(items::add);
            for (JsonNode item : items) {
                if (item.isObject() && !item.has("idForExpression")) {
                    ((ObjectNode) item).put("idForExpression", "[" + id + "].[" + querySubject.path("identifier").asText() + "].["
                        + item.path("identifier").asText() + "]");
                }
            }
        }
        return metadata;
    }

    /** The capabilities of the request's session, or null when it carries no passport issued here. */
    private List<String> session(HttpServletRequest request)
    {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if ("cam_passport".equals(cookie.getName()) && sessions.containsKey(cookie.getValue())) {
                    return sessions.get(cookie.getValue());
                }
            }
        }
        return null;
    }

    /** Answers the JSON with its ETag, 304 when the client holds it already, 404 when there is none. */
    private static void answer(HttpServletRequest request, HttpServletResponse response, JsonNode json) throws IOException
    {
        if (json == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        byte[] body = MAPPER.writeValueAsBytes(json);
        String etag;
        try {
            etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 16) + "\"";
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        response.setHeader("ETag", etag);
        if (etag.equals(request.getHeader("If-None-Match"))) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getOutputStream().write(body);
    }
}
