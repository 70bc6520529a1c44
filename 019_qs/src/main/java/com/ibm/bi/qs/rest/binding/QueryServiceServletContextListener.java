/*
 * On startup, builds the shared JSON and XML mappers, the model factory, the query service and the
 * response-builder factory, and stores each as a servlet context attribute under the public key
 * constants so other components can fetch them by name. It then creates several singletons and
 * runs the DQServer setup. Unless standalone, it starts a daemon monitoring thread, then marks the
 * service RUNNING and logs how long startup took. On shutdown it terminates the XQE service, shuts
 * down the REST client factory and moves the service state to shutdown with a normal exit code.
 */
package com.ibm.bi.qs.rest.binding;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqebifw.cubingservices.DQServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.model.marshal.V5JSONNodeDeserializer;
import com.ibm.bi.qs.model.marshal.V5XMLMapSerializer;
import com.ibm.bi.qs.rest.response.ServiceResponseBuilderFactory;
import com.ibm.bi.qs.rest.service.ExitCode;
import com.ibm.bi.qs.rest.service.MetadataCacheManager;
import com.ibm.bi.qs.rest.service.MonitoringThread;
import com.ibm.bi.qs.rest.service.ServiceState;
import com.ibm.bi.qs.rest.service.State;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.xqe.service.XQEServiceImpl;
import com.ibm.bi.qs.xqe.service.XqeDatasetService;
import com.ibm.bi.qs.xqe.service.actions.ActionFactory;
import com.ibm.bi.rest.RESTClientFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * QueryServiceServletContextListener listens for creation and destruction of the QS servlet container
 * and is responsible for creating/destroying resources for the application to operate
 */
@WebListener
public class QueryServiceServletContextListener implements ServletContextListener {
    // keys used to store the shared resources as servlet context attributes
    public static final String __OBJECT_MAPPER = "objectMapper";
    public static final String __XML_MAPPER = "xmlMapper";
    public static final String __MODEL_FACTORY = "modelFactory";
    public static final String __SERVICE_RESPONSE_BUILDER_FACTORY = "serviceResponseBuilderFactory";
    public static final String __QUERY_SERVICE = "queryService";

    public QueryServiceServletContextListener() {
    }

    @Override
    public void contextDestroyed(final ServletContextEvent event) {
        XQEServiceImpl.getInstance().terminate();
        RESTClientFactory.getInstance().shutdown();
        ServiceState.getInstance().goToShutdownState(ExitCode.NORMAL);
    }

    @Override
    public void contextInitialized(final ServletContextEvent event) {
        // Start of the InitTime figure logged at the end; only the difference between the two
        // nanoTime readings is used.
        long begin = System.nanoTime();
        event.getServletContext().setAttribute(__OBJECT_MAPPER, new ObjectMapper());
        // Only the XML mapper gets this module, so JsonNode values read through it use
        // V5JSONNodeDeserializer; the plain ObjectMapper stored above has no such registration.
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addSerializer(new V5XMLMapSerializer());
        simpleModule.addDeserializer(JsonNode.class, new V5JSONNodeDeserializer());
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.registerModule(simpleModule);
        event.getServletContext().setAttribute(__XML_MAPPER, xmlMapper);
        ModelFactory modelFactory = ModelFactory.getInstance();
        event.getServletContext().setAttribute(__MODEL_FACTORY, modelFactory);
        QueryService queryService = new XqeDatasetService();
        // setUp runs before the service is stored, so anything reading the attribute gets a
        // prepared instance; the response-builder factory below is given this same instance.
        queryService.setUp();
        event.getServletContext().setAttribute(__QUERY_SERVICE, queryService);
        ServiceResponseBuilderFactory serviceResponseBuilderFactory = new ServiceResponseBuilderFactory(
                        modelFactory, queryService);
        event.getServletContext().setAttribute(__SERVICE_RESPONSE_BUILDER_FACTORY, serviceResponseBuilderFactory);
        // The result is discarded; the call only creates the singleton before the handler and the
        // status update below use it.
        ServiceState.getInstance();
        RESTClientFactory.getInstance().startup();
        DQServer.operatingSystemSpecifics();
        DQServer.initHomeDir();
        DQServer.initServerProperties();
        // ActionFactory and MetadataCacheManager are likewise fetched only so they are created
        // now; neither result is kept.
        ActionFactory.getInstance();
        MetadataCacheManager.getMetadataCacheManager();
        // Only the presence of the runstandalone system property is checked, not its value, so
        // -Drunstandalone=false also skips the monitor.
        if (!System.getProperties().containsKey("runstandalone")) {
            Thread serviceMonitor = new MonitoringThread();
            // A daemon thread does not keep the JVM alive once other threads finish.
            serviceMonitor.setDaemon(true);
            // If the monitor dies with any uncaught throwable, it is logged at ERROR and the
            // service goes to shutdown with a CRITICAL exit code.
            serviceMonitor.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable t) {
                    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR).log(t);
                    ServiceState.getInstance().goToShutdownState(ExitCode.CRITICAL);
                }
            });
            serviceMonitor.start();
        }
        long end = System.nanoTime();
        // Converts nanoseconds to seconds, e.g. 2,500,000,000 ns gives 2.5 secs.
        double initTime = (end - begin) / 1e9;
        // Reached only after every step above returns; an exception earlier skips the RUNNING
        // status and the log line.
        ServiceState.getInstance().setStatus(State.RUNNING);
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.INFO).log(
                        "InitTime: " + initTime + " secs");
    }

}
