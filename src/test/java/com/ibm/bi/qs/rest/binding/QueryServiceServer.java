package com.ibm.bi.qs.rest.binding;

import java.nio.file.Path;

import javax.ws.rs.ApplicationPath;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import com.norbevia.standin.biserver.BIServerStandIn;

/**
 * The servlet container of the query service REST application: Jetty with Jersey as the JAX-RS
 * runtime. It deploys the application as its web descriptor would, under /dataset-service with
 * its context listeners, and serves it on the given address:
 * {@code java -Dcubingservices_home=H -Dcubingservices_data=D -Dccl.bin.dir=H/bin -Drunstandalone
 * com.ibm.bi.qs.rest.binding.QueryServiceServer HOST PORT [BI_SERVER_FOLDER]}, the folder's modules
 * and sessions served by the BI server stand-in at /bi beside it. The installation's configuration
 * (H/configuration: startup.xml naming the internalDispatcher, xqe.config.xml and
 * xqe.config.custom.xml) is read by the listeners as the query server reads it. The JAX-RS runtime
 * is the one the build names (Jersey).
 */
public final class QueryServiceServer
{
    public static final String CONTEXT_PATH = "/dataset-service";

    private QueryServiceServer()
    {
    }

    /**
     * Starts the application, with the given other contexts beside it.
     */
    public static Server start(String host, int port, Handler... beside) throws Exception
    {
        Server server = new Server();
        // a stopped JVM (SIGTERM) stops the application: its listeners release the XQE service
        server.setStopAtShutdown(true);
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        // No session manager is installed; each request names its user by its own cookie.
        ServletContextHandler app = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        app.setContextPath(CONTEXT_PATH);
        // Listeners are added before the servlet, in this order, and are notified in that order.
        app.addEventListener(new QueryServiceServletContextListener());
        app.addEventListener(new QueryServiceHealthContextListener());
        String path = QueryServiceApplication.class.getAnnotation(ApplicationPath.class).value();
        app.addServlet(new ServletHolder(new ServletContainer(
            ResourceConfig.forApplicationClass(QueryServiceApplication.class))), "/" + path + "/*");
        ContextHandlerCollection contexts = new ContextHandlerCollection(app);
        for (Handler handler : beside) {
            contexts.addHandler(handler);
        }
        server.setHandler(contexts);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 2 && args.length != 3) {
            System.err.println("usage: QueryServiceServer HOST PORT [BI_SERVER_FOLDER]");
            // A wrong argument count exits with status 2 before anything starts.
            System.exit(2);
        }
        Server server = args.length == 2 ? start(args[0], Integer.parseInt(args[1]))
            : start(args[0], Integer.parseInt(args[1]), BIServerStandIn.fromFolder(Path.of(args[2])).context());
        System.out.println("query service on http://" + args[0] + ":" + args[1] + CONTEXT_PATH + "/"
            + QueryServiceApplication.class.getAnnotation(ApplicationPath.class).value());
        // Blocks until the server stops, so the JVM stays up while it serves.
        server.join();
    }
}
