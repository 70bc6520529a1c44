/*
 * Hands out one XqeService per dispatcher name from a lazily created singleton, and lists the
 * known dispatcher names through JmxUtils. The main method drives this from the console: it loads
 * the configuration for the dispatcher named by a system property and prints it. It then sets two
 * elements found by category and element name, and saves.
 */
package com.norbevia.xqebifw.adminconsole.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import com.norbevia.xqe.adminconsole.server.JmxUtils;

public final class XqeAdministrator {
	private  XqeAdministrator() {
		
	}
	private static XqeAdministrator mInstance = null;
	// DispatcherName -> XqeService
	private Map<String, XqeService> mXqeServices = new HashMap<String, XqeService>();
	/**
	 * The service is created and cached on the first request for a name, so later calls with that
	 * name return the same instance.
	 */
	public XqeService getXqeService(String dispatcherName) {
		XqeService service = mXqeServices.get(dispatcherName); 
		if(service == null) {
			service = new XqeService(dispatcherName);
			mXqeServices.put(dispatcherName, service);
		}
		return service;
		
	}
	public static XqeAdministrator getInstance () {
		if(mInstance == null) mInstance = new XqeAdministrator();
		return mInstance;
	}
	public Set<String> getDispatchers() {
		return JmxUtils.getDispatcherNames();
	}
	
	public static void main(String [] args) {
		XqeAdministrator xqeAdmin = new XqeAdministrator();
		final String dispatcherName = System.getProperty("dispatcherName", "http://dispatcher.example:9300/p2pd");
		XqeService service = xqeAdmin.getXqeService(dispatcherName);
		XqeConfigurationBean config = service.getConfiguration(); 
		config.displayConfigOnConsole();
		// Lookup goes by name in two steps, first the category under the root and then the element
		// inside that category.
		XqeConfigurationElementBean elem = (XqeConfigurationElementBean)config.getChild("XqeMetadataService").getChild("XqeDefaultProvider");
		elem.setValue("NATIVEODP");
		elem = (XqeConfigurationElementBean)config.getChild("XqeGeneral").getChild("XqeReloadConfigInterval");
		elem.setValue("6500");
		config.save();
	}
	
	
	public static final String LOCAL_DISPATCHER = "localdispatcher";

}
