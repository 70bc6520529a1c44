/*
 * Keeps a single shared administrator, created on the first getInstance call. It caches one
 * XqeService per dispatcher name and creates each on first request. getDispatchers delegates to
 * JmxUtils, and main walks one service's configuration and metrics from the console.
 */
package com.norbevia.xqe.adminconsole.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class XqeAdministrator {
    private static XqeAdministrator mInstance = null;
    private Map<String, XqeService> mXqeServices = new HashMap<String, XqeService>();
    public static final String LOCAL_DISPATCHER = "localdispatcher";
    
    /**
     * Names are compared as exact strings, so differently written URLs for one dispatcher give
     * separate services.
     */
    public XqeService getXqeService(String dispatcherName){
        XqeService service = mXqeServices.get(dispatcherName);
        
        if (service == null){
            service = new XqeService(dispatcherName);
            mXqeServices.put(dispatcherName, service);
        }
        
        return service;
    }
    
    private XqeAdministrator(){
    }
    
    public static XqeAdministrator getInstance()
    {
        if (mInstance == null)
            mInstance = new XqeAdministrator();
        
        return mInstance;
    }

    public Set<String> getDispatchers(){
        return JmxUtils.getDispatcherNames();
    }
        
    /**
     * Creates its own instance through the private constructor instead of the shared one, edits
     * two elements and saves.
     */
    public static void main(String[] args) {        
        XqeAdministrator xqeAdmin = new XqeAdministrator();

        String dispatcherName = "http://dispatcher-host.example:9300/p2pd";
        XqeService service = xqeAdmin.getXqeService(dispatcherName);
        
        XqeConfigurationBean config = service.getConfiguration();

        config.displayConfigOnConsole();
        
        XqeMetricsBean metrics = service.getMetrics();
        metrics.displayOnConsole();

        // getChild returns null for an unknown name, so each step of the path must exist.
        XqeConfigurationElementBean elem = (XqeConfigurationElementBean)((config.getChild("XqeMetadataService")).getChild("XqeDefaultProvider"));        
        
        elem.setValue("NATIVEODP");

        elem = (XqeConfigurationElementBean)(config.getChild("XqeGeneral").getChild("XqeReloadConfigInterval"));
        elem.setValue("6500");

        config.save();
    }
}
