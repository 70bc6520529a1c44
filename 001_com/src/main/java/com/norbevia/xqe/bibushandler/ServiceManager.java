/*
 * Builds and drives a list of services from the configuration's "Services.service" entries. Each
 * enabled entry names a class, which is loaded with this class's class loader. Public no-argument
 * methods are looked up on it: one to activate (default getInstance) and, unless unloading is
 * turned off, one to deactivate (default releaseInstance). These are wrapped in proxies that call
 * them with no receiver. load() unloads and clears any existing proxies, rebuilds them from the
 * configuration, then activates each in configuration order; unload() deactivates each in the same
 * order. Reflection failures are logged to both loggers and rethrown as XQERuntimeException.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is part of Bibus Handler.
 * 
 * ServiceManager manages a list of services, that is, sets up handles to them,
 * and loads and initializes them.
 * 
 * 
 */
class ServiceManager {
    /**
     * Configuration path whose children each describe one service; the attribute keys below are
     * read from each child in turn.
     */
    private static final String SERVICES_SERVICE = "Services.service";
    private static final String ATTRIBUTE_TERMINATE = "[@terminate]";
    private static final String ATTRIBUTE_INITIALIZE = "[@initialize]";
    private static final String ATTRIBUTE_CLASS = "[@class]";
    private static final String ATTRIBUTE_NAME = "[@name]";
    private static final String ATTRIBUTE_LOAD = "[@load]";
    private static final String ATTRIBUTE_UNLOAD = "[@unload]";
    private XQEConfiguration config;
    /**
     * Receives the plain-text error message for a failure, while ipfLogger receives trace lines
     * for each reflective call and the STARTSERVICE_FAILURE operation entry.
     */
    private XQELogger initLogger;
    private XQELogger ipfLogger;

    interface IService {
        /**
         * Load and initialize the service.
         */
        void load();

        /**
         * Deactivate and unload the service
         */
        void unload();
    }

    /**
     * Filled by createServiceWrappers in configuration order and cleared only by load before it
     * rebuilds, so unload always walks the proxies from the latest build.
     */
    List<IService> services;

    ServiceManager(XQEConfiguration theConfig, XQELogger theLogger, XQELogger theIpfLogger) {
        config = theConfig;
        initLogger = theLogger;
        ipfLogger = theIpfLogger;
        services = new ArrayList<IService>();
    }

    /**
     * Never returns normally; the catch blocks that call it rely on the throw to stop further
     * processing of the failing service.
     */
    protected void logAndThrowInitializationError(Throwable ex, String serviceId) throws XQERuntimeException {
        initLogger.log(LogLevel.ERROR, String.format("Error initializing %s: %s", serviceId, ex));
        ipfLogger.log(ipfLogger.getDefaultLevel(), OperationEnum.STARTSERVICE_FAILURE,
                      XQEMessageKeys.INI_ErrorDuringInitialization, serviceId);
        throw new XQERuntimeException(XQEMessageKeys.INI_ErrorDuringInitialization, ex, serviceId);

    }

    /**
     * The proxy keeps only the two Method handles and the service name, so calling load or unload
     * again repeats the reflective call each time.
     */
    private IService createSingletonServiceProxy(final String serviceName, final Method activate,
            final Method deactivate) {
        return new IService() {
            private void invokeMethod(Method method) {
                try {
                    String msg = String.format("calling %s.%s() on behalf of service %s",
                                               method.getDeclaringClass().getCanonicalName(), method.getName(),
                                               serviceName);
                    ipfLogger.log(LogLevel.TRACE, msg);
                    // A null receiver means the configured methods are called as static methods on
                    // the service class.
                    method.invoke(null);
                    msg = String.format("%s.%s() called on behalf of service %s",
                                        method.getDeclaringClass().getCanonicalName(), method.getName(), serviceName);
                    ipfLogger.log(LogLevel.TRACE, msg);
                } catch (IllegalArgumentException ex) {
                    logAndThrowInitializationError(ex, serviceName);
                } catch (IllegalAccessException ex) {
                    logAndThrowInitializationError(ex, serviceName);
                } catch (InvocationTargetException ex) {
                    // Wraps any exception thrown by the service's own activate or deactivate
                    // method, as opposed to a failure to make the call.
                    logAndThrowInitializationError(ex, serviceName);
                }

            }

            @Override
            public void unload() {
                // deactivate is null when the entry set unload to false, which makes this a no-op.
                if (deactivate != null)
                    invokeMethod(deactivate);
            }

            @Override
            public void load() {
                if (activate != null)
                    invokeMethod(activate);
            }
        };
    }

    /**
     * Loads services, unloading them first if already loaded, and initializes them
     * 
     * 
     */
    public void load() {
        // A second call to load acts as a reload: existing services are deactivated before the
        // list is rebuilt.
        if (!services.isEmpty()) {
            unload();
            services.clear();
        }

        createServiceWrappers();

        // Services are activated in configuration order; if one throws, the ones after it are not
        // activated.
        for (IService service : services) {
            service.load();
        }

    }

    private void createServiceWrappers() {
        XQESubConfiguration subConfig = config.getChildren(SERVICES_SERVICE);
        while (subConfig.hasNext()) {
            subConfig.next();
            // Only an explicit false skips an entry, because the load attribute defaults to true.
            if (!subConfig.getBoolean(ATTRIBUTE_LOAD, Boolean.TRUE)) {
                continue;
            }
            String className = subConfig.getString(ATTRIBUTE_CLASS, null);
            if (className != null) {
                String activateName = subConfig.getString(ATTRIBUTE_INITIALIZE, "getInstance");
                String deactivateName = null;
                // With unload set to false, deactivateName stays null, so no deactivate method is
                // looked up and the proxy's unload does nothing.
                if (subConfig.getBoolean(ATTRIBUTE_UNLOAD, Boolean.TRUE))
                    deactivateName = subConfig.getString(ATTRIBUTE_TERMINATE, "releaseInstance");
                // The name is used only in log and exception messages and defaults to an empty
                // string.
                String serviceName = subConfig.getString(ATTRIBUTE_NAME, "");
                try {
                    Class<?> klass = getClass().getClassLoader().loadClass(className);

                    Method activateMethod = null;
                    if (activateName != null)
                        activateMethod = klass.getMethod(activateName);

                    Method deactivateMethod = null;
                    if (deactivateName != null)
                        deactivateMethod = klass.getMethod(deactivateName);

                    services.add(createSingletonServiceProxy(serviceName, activateMethod, deactivateMethod));
                } catch (ClassNotFoundException ex) {
                    logAndThrowInitializationError(ex, serviceName);
                } catch (SecurityException ex) {
                    logAndThrowInitializationError(ex, serviceName);
                } catch (NoSuchMethodException ex) {
                    logAndThrowInitializationError(ex, serviceName);
                }

            } else {
                // An entry without a class attribute aborts the whole build directly, without
                // writing to either logger.
                throw new XQERuntimeException(new IllegalArgumentException("Missing class name in "
                        + SERVICES_SERVICE + ATTRIBUTE_CLASS));
            }
        }
    }

    /**
     * Deactivates and unloads all services
     * 
     * 
     */
    public void unload() {
        // Deactivates services in the same order they were activated, not in reverse.
        for (IService service : services) {
            service.unload();
        }
    }

}
