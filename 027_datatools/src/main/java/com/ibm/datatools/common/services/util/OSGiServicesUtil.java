/*
 * Static helpers for an OSGi runtime: cached lookups of three settings, service registration and
 * retrieval through shared ServiceTracker instances, a listener that keeps a service collection
 * current, logging through the framework LogService, and starting a fixed set of bundles. Most
 * methods fall back to the context from getServicesUtilBundleContext when given no bundle context
 * or when a named bundle is not found. Every service lookup goes through createTracker, which
 * builds an LDAP filter and keeps one open tracker per filter string in trackerMap.
 * waitAndGetService then blocks on that tracker. Logging uses the same lookup path, so each log
 * call may wait briefly for a LogService.
 */
package com.ibm.datatools.common.services.util;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.osgi.framework.internal.core.BundleFragment;
import org.eclipse.osgi.framework.internal.core.FrameworkProperties;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class OSGiServicesUtil {
    
    public static String DS_CONFIG_DIR_KEY = "dsconfig.dir";
    /**
     * Cache for getDSConfigDir; it stays null until a lookup finds the property, so a missing
     * property is looked up again on every call.
     */
    protected static String DS_CONFIG_DIR_VALUE = null;

    /**
     * Returns the DS configuration directory, read from the framework properties
     * or, failing that, from the system properties.
     */
    public synchronized static String getDSConfigDir() {
        // Framework properties take precedence over system properties, and the synchronized method
        // keeps two threads from filling the cache at once.
        if (DS_CONFIG_DIR_VALUE == null) {
            DS_CONFIG_DIR_VALUE = FrameworkProperties.getProperty(DS_CONFIG_DIR_KEY);
            if (DS_CONFIG_DIR_VALUE == null) {
                DS_CONFIG_DIR_VALUE = System.getProperty(DS_CONFIG_DIR_KEY);
            }
            if (DS_CONFIG_DIR_VALUE != null) {
                // Passing the value through File gives the platform form once, before caching; on
                // Unix a value such as cfg//dir/ becomes cfg/dir.
                File dir = new File(DS_CONFIG_DIR_VALUE);
                //Normalizes the path separators
                DS_CONFIG_DIR_VALUE = dir.toString();
            }
        }
        return DS_CONFIG_DIR_VALUE;
    }

    public static String DS_PRODUCT_INSTALL_KEY = "dsproduct";
    protected static String DS_PRODUCT_INSTALL_VALUE = null;

    /**
     * Returns the installed DS product value, read from the framework properties
     * or, failing that, from the system properties.
     */
    public synchronized static String getDSProductInstallValue() {
        // Same two-step lookup as getDSConfigDir but without path normalization, and a null result
        // is retried on the next call.
        if (DS_PRODUCT_INSTALL_VALUE == null) {
            DS_PRODUCT_INSTALL_VALUE = FrameworkProperties.getProperty(DS_PRODUCT_INSTALL_KEY);
            if (DS_PRODUCT_INSTALL_VALUE == null) {
                DS_PRODUCT_INSTALL_VALUE = System.getProperty(DS_PRODUCT_INSTALL_KEY);
            }
        }
        return DS_PRODUCT_INSTALL_VALUE;
    }

    public static String DS_INSTALL_HOME_KEY = "dshome";
    protected static String DS_INSTALL_HOME_VALUE = null;

    /**
     * Returns the DS install home, read from the framework properties
     * or, failing that, from the system properties.
     */
    public synchronized static String getDSInstallHomeValue() {
        if (DS_INSTALL_HOME_VALUE == null) {
            DS_INSTALL_HOME_VALUE = FrameworkProperties.getProperty(DS_INSTALL_HOME_KEY);
            if (DS_INSTALL_HOME_VALUE == null) {
                DS_INSTALL_HOME_VALUE = System.getProperty(DS_INSTALL_HOME_KEY);
            }
        }
        return DS_INSTALL_HOME_VALUE;
    }

    public static String SERVICES_UTIL_BUNDLE_ID = "com.ibm.datatools.shared.services.util";

    public static BundleContext getServicesUtilBundleContext() {
        // Shared fallback context used whenever a caller names no bundle or gives no context.
        return OSGiCommonServicesActivator.sharedServicesUtilBC;
    }

    public static ServiceRegistration registerService(Object serviceInstance, Class serviceInterface) {
        // Registers under the interface's name with an empty property table, using the shared
        // context.
        return registerService(getServicesUtilBundleContext(), serviceInstance, serviceInterface, new Hashtable());
    }

    /**
     * @param bundleName != null
     */
    public static ServiceRegistration registerService(String bundleName, Object serviceInstance, Class serviceInterface) {
        BundleContext bc = null;
        // The registration belongs to the named bundle only when the lookup finds it; otherwise it
        // belongs to the shared context.
        Bundle b = OSGiUtil.getBundle(bundleName);
        if (b != null) {
            bc = b.getBundleContext();
        } else {
            //Defer to the shared service services util bc
            bc = getServicesUtilBundleContext();
        }
        return registerService(bc, serviceInstance, serviceInterface, new Hashtable());
    }

    public static ServiceRegistration registerService(BundleContext bc, Object serviceInstance, Class serviceInterface, Hashtable serviceProperties) {
        return bc.registerService(serviceInterface.getName(), serviceInstance, serviceProperties);
    }

    public static Object getOSGiService(String bundleName, Class serviceInterface) {
        BundleContext bc = null;
        Bundle b = OSGiUtil.getBundle(bundleName);
        if (b != null) {
            bc = b.getBundleContext();
        } else {
            //Defer to the shared service services util bc
            bc = getServicesUtilBundleContext();
        }
        // A zero timeout makes ServiceTracker.waitForService wait without limit, so this call
        // blocks until a matching service appears.
        return waitAndGetService(bc, serviceInterface, null, 0);
    }

    public static Object waitAndGetService(Class serviceInterface) {
        return waitAndGetService(serviceInterface, 0);
    }

    public static Object waitAndGetService(Class clazz, long timeOut) {
        return waitAndGetService(clazz, null, timeOut);
    }

    public static Object waitAndGetService(Class clazz, Map<String, String> propertyValueMatch, long timeOut) {
        return waitAndGetService(getServicesUtilBundleContext(), clazz, propertyValueMatch, timeOut);
    }

    /**
     * One open tracker per filter string, shared by all callers; because the key is only the
     * filter, a later request with another bundle context reuses the tracker opened with the first
     * context.
     */
    private static ConcurrentHashMap<String, ServiceTracker> trackerMap = new ConcurrentHashMap<String, ServiceTracker>();
    
    public static final String EQUINOX_HTTP_BUNDLE = "org.eclipse.equinox.http";
    public static final String EQUINOX_HTTP_JETTY = "org.eclipse.equinox.http.jetty";
    public static final String EQUINOX_HTTP_REGISTRY = "org.eclipse.equinox.http.registry";
    public static final String EQUINOX_REGISTRY = "org.eclipse.equinox.registry";
    public static final String ECLIPSE_CORE_RUNTIME = "org.eclipse.core.runtime";
    public static final String ECLIPSE_CORE_JOBS = "org.eclipse.core.jobs";
    public static final String ECLIPSE_CORE_RESOURCES = "org.eclipse.core.resources";
    
    public static ServiceTracker createTracker(BundleContext requestorBundleContext, String serviceInterface, Map<String, String> propertyValueMatch) {
        BundleContext bc = requestorBundleContext;
        if (bc == null) {
            bc = getServicesUtilBundleContext();
        }

        // Example: interface a.B with map {k=v} builds (objectClass=a.B)(k=v), which is wrapped
        // below into (&(objectClass=a.B)(k=v)); with a null map the filter stays
        // (objectClass=a.B). Keys and values are concatenated as given, so they must already be
        // valid filter text.
        String listenerFilter = "(objectClass="+serviceInterface+")";
        Filter filter = null;
        
        boolean addAmpersand = false;
        
        // Any non-null map, even an empty one, triggers the & wrapper, which gives
        // (&(objectClass=a.B)) for an empty map.
        if (propertyValueMatch != null) {
            addAmpersand = true;
            Iterator propValMatchKeyIterator = propertyValueMatch.keySet().iterator();
            while (propValMatchKeyIterator.hasNext()) {
                String currEntryKey = (String)propValMatchKeyIterator.next();
                String currEntryFilter = "("+currEntryKey+"="+propertyValueMatch.get(currEntryKey)+")";
                listenerFilter += currEntryFilter;
            }
        }
        if (addAmpersand) {
            listenerFilter = "(&"+listenerFilter+")";
        }
        try {
            filter = FrameworkUtil.createFilter(listenerFilter);
        } catch (Exception e) {
            OSGiServicesUtil.log(LogService.LOG_ERROR, e.getMessage());
            throw new IllegalArgumentException(e);
        }
        ServiceTracker tracker = null;

        // A tracker is opened before it is cached, so any tracker taken from the map already
        // follows service events.
        if (trackerMap.containsKey(listenerFilter)){
            tracker = trackerMap.get(listenerFilter);
        }else{
            tracker = new ServiceTracker(bc, filter, null);
            tracker.open();
            trackerMap.put(listenerFilter, tracker);
        }
        
        return tracker;
    }
    
    public static Object waitAndGetService(BundleContext requestorBundleContext, Class clazz, Map<String, String> propertyValueMatch, long timeOut) {
        return waitAndGetService(requestorBundleContext, clazz.getName(), propertyValueMatch, timeOut);
    }
    
    public static Object waitAndGetService(BundleContext requestorBundleContext, String serviceInterface, Map<String, String> propertyValueMatch, long timeOut) {

        ServiceTracker tracker = createTracker(requestorBundleContext, serviceInterface, propertyValueMatch);
        try {
            // The wait returns as soon as a match exists; an interrupt ends the wait and falls
            // through to getService.
            tracker.waitForService(timeOut);
        } catch (InterruptedException e) {
        }

        Object ser = null;
        // Gives the tracker's highest-ranked matching service, or null if none appeared within the
        // timeout.
        ser = tracker.getService();

        return ser;
    }

    public static void listenForServices(BundleContext requestorBundleContext, Class clazz, Collection servicesList) {
        final BundleContext bc = requestorBundleContext;
        final Collection sList = servicesList;
        // The listener changes the caller's collection in place: REGISTERED adds the service
        // object, UNREGISTERING removes the object obtained for the same reference, and MODIFIED
        // or any other event is ignored.
        ServiceListener listener = new ServiceListener() {
            public void serviceChanged(ServiceEvent event) {
                ServiceReference sr = event.getServiceReference();
                Object currService = bc.getService(sr);
                switch (event.getType()) {
                    case ServiceEvent.REGISTERED:
                        sList.add(currService);
                        break;
                    case ServiceEvent.UNREGISTERING:
                        sList.remove(currService);
                        break;
                    default:
                        break;
                }
            }
        };

        String listenerFilter = "(objectClass=" + clazz.getName() + ")";
        try {
            // Services already registered are added first, so the collection starts with the
            // current registrations; the listener then handles later ones.
            ServiceReference[] existingReferences = requestorBundleContext.getServiceReferences(clazz.getName(), null);
            if (existingReferences != null) {
                for (int i = 0; i < existingReferences.length; i++) {
                    ServiceReference currExisting = existingReferences[i];
                    Object existingService = bc.getService(currExisting);
                    servicesList.add(existingService);
                }
                
            }
            bc.addServiceListener(listener, listenerFilter);
        } catch (InvalidSyntaxException e) {
            // A syntax error is only printed; the collection keeps whatever was already added and
            // no listener is installed.
            e.printStackTrace();
            
        }

    }

    public static LogService getLogService() {
        // Waits at most 10 milliseconds, so a log call waits only briefly; with no LogService the
        // result is null.
        LogService ls = (LogService)waitAndGetService(LogService.class, 10);
        return ls;
    }
   
    public static void logDebug(String msg) {
        log(LogService.LOG_DEBUG, msg);
    }
    
    public static void logWarning(String msg){
        log(LogService.LOG_WARNING,msg);
    }
    
    public static void log(int level, String msg){
        // The LogService is looked up again for each message, and the message is dropped when none
        // is found.
        LogService ls = getLogService();
        if ( ls != null){
            ls.log(level, msg);
        }
    }

    public static void startBundle(Bundle currBundle, boolean forceStart) {
        // Fragments are checked first because a fragment cannot be started.
        if (currBundle instanceof BundleFragment){
            //Bundle fragments can not be started
            return;
        }
        int currState = currBundle.getState();
        // Without forceStart, only a RESOLVED bundle is started. For example, an INSTALLED bundle
        // is left as it is, while with forceStart a start is attempted.
        if (! forceStart) {
            if ((Bundle.ACTIVE != currState) &&
                        (Bundle.RESOLVED == currState)){
                forceStart = true;
            }
        }
        
        if (forceStart) {

            // ACTIVE and STOPPING bundles are skipped; a BundleException is printed to standard
            // output instead of thrown, so a caller looping over bundles goes on to the next one.
            if (Bundle.ACTIVE != currState && Bundle.STOPPING != currState) {
                try {
                    currBundle.start();
                } catch (BundleException e) {
                    System.out.println("start(): " + currBundle.getSymbolicName() + ": " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Started in this order by preStart; a name whose bundle lookup returns null is skipped.
     */
    public static final String[] PRE_START_BUNDLES = {EQUINOX_REGISTRY,
                                                      ECLIPSE_CORE_RUNTIME,
                                                      ECLIPSE_CORE_JOBS,
                                                      ECLIPSE_CORE_RESOURCES,
                                                      EQUINOX_HTTP_JETTY,
                                                      EQUINOX_HTTP_REGISTRY
                                                      };
    
    /**
     * Service interface names that preStart waits for after the bundles are started, up to 5000
     * milliseconds each, so up to about 15 seconds in all.
     */
    public static final String[] PRE_START_WAIT_SERVICES = {"org.eclipse.core.internal.preferences.exchange.IProductPreferencesService",
                                                            "org.eclipse.core.runtime.IExtensionRegistry",
                                                            "org.eclipse.core.runtime.jobs.IJobManager",
                                                            };
    protected static boolean startedAlready = false;
    
    public static void preStart() {
        // The body runs only while startedAlready is false; bundles are started before the waits
        // so their services have a chance to register.
        if (!startedAlready) {
            for (int preStartBundleIdx = 0; preStartBundleIdx<PRE_START_BUNDLES.length; preStartBundleIdx++) {
                Bundle b = OSGiUtil.getBundle(PRE_START_BUNDLES[preStartBundleIdx]);
                if (b != null){
                    startBundle(b, true);
                }
                
            }
            
            for (int preSerIdx = 0; preSerIdx<PRE_START_WAIT_SERVICES.length; preSerIdx++) {
                String currSer = PRE_START_WAIT_SERVICES[preSerIdx];
                // A null context makes createTracker use the shared context; the returned service
                // is discarded because only the wait matters here.
                waitAndGetService(null, currSer, null, 5000);
            }
        }
        
    }
}
