package com.ibm.bi.qs.rest.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ApplicationPath;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the query service REST application in Jetty with Jersey, with its context listeners, on a
 * free loopback port, and calls it over HTTP: the service status, an admin call (its capability
 * check asks the BI server's user service, here a stand-in beside it, as the calling user) and a
 * moser command with a spec that is not JSON.
 */
class QueryServiceApplicationTest
{
    @Test
    void servesOverHttp(@TempDir Path home) throws Exception
    {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // an installation: bin (the working folder) beside configuration, whose custom file sets
        // what differs from the defaults; the service's own URL (its dispatcher's host, its port)
        // is this server's
        Path configuration = Files.createDirectories(home.resolve("configuration"));
        Files.writeString(configuration.resolve("startup.xml"), "<configuration><internalDispatcher>http://"
            + host + ":" + port + "/p2pd</internalDispatcher></configuration>");
        Files.writeString(configuration.resolve("xqe.config.xml"), "<configuration/>");
        Files.writeString(configuration.resolve("xqe.config.custom.xml"), "<configuration><general><jcamcrypto enabled=\"false\"/>"
            + "</general><network><xqeService port=\"" + port + "\"/></network></configuration>");
        System.setProperty("ccl.bin.dir", Files.createDirectories(home.resolve("bin")).toString());
        System.setProperty("cubingservices_home", home.toString());
        System.setProperty("cubingservices_data", Files.createDirectories(home.resolve("data")).toString());
        System.setProperty("runstandalone", "true");

        // stand-in for the BI server's user service: a signed-in user (one with a cookie) may use the tool
        ServletContextHandler bi = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        bi.setContextPath("/bi");
        bi.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (request.getHeader("Cookie") == null) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                response.setContentType("application/json");
                response.getWriter().write("{\"userCapabilities\":[\"canUseQueryServiceTool\"]}");
            }
        }), "/v1/users/~/capabilities");
        Server server = QueryServiceServer.start(host, port, bi);
        try {
            String base = "http://" + host + ":" + port + QueryServiceServer.CONTEXT_PATH + "/"
                + QueryServiceApplication.class.getAnnotation(ApplicationPath.class).value();
            HttpResponse<String> status = get(base + "/datasets/service-status", null);
            assertEquals(200, status.statusCode());
            assertEquals("{\"pid\":" + ProcessHandle.current().pid() + ",\"status\":\"running\"}", status.body());

            String flush = base + "/datasets/admin/flushCache?dataSourceName=gosales";
            assertEquals(403, get(flush, null).statusCode());
            HttpResponse<String> badFilter = get(flush, "cam_passport=p1");
            assertEquals(400, badFilter.statusCode());
            assertTrue(badFilter.body().contains("non-blank values for dataSourceName, catalogName and cubeName"), badFilter.body());

            HttpResponse<String> badSpec = get(base + "/mosercommand/get?functionSpec=not-json", null);
            assertEquals(400, badSpec.statusCode());
            assertTrue(badSpec.body().contains("Invalid query"), badSpec.body());
        }
        finally {
            server.stop();
        }
    }

    private static HttpResponse<String> get(String url, String cookie) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
