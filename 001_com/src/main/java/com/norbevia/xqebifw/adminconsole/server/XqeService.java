/*
 * Binds a dispatcher name to fetches of that dispatcher's configuration, metrics and cache bean,
 * each delegated with the name. main reads the dispatcherName system property, falling back to a
 * fixed default, then prints and loads that configuration, and repeats the same steps for a local
 * dispatcher.
 */
package com.norbevia.xqebifw.adminconsole.server;

import com.norbevia.xqe.adminconsole.server.XqeMetricsBean;

public class XqeService {

	private String mDispatcherName = null;

	XqeService(String dispatcherName) {
		mDispatcherName = dispatcherName;
	}

	public String getDispatcherName() {
		return mDispatcherName;
	}

	public XqeConfigurationBean getConfiguration() {
		return XqeConfigurationBean.fetchConfiguration(mDispatcherName);
	}

	public XqeMetricsBean getMetrics() {
		return XqeMetricsBean.fetchMetrics(mDispatcherName);
	}

	public static void main(String[] args) {
		String dispatcherName = System.getProperty("dispatcherName", "http://qe-host.example:9300/p2pd");
		XqeService service = new XqeService(dispatcherName);
		XqeConfigurationBean config = service.getConfiguration();
		config.displayConfigOnConsole();
		config.load();

		dispatcherName = "http://localhost:9300/p2pd";
		service = new XqeService(dispatcherName);
		config = service.getConfiguration();
		config.displayConfigOnConsole();
		config.load();
	}

	/**
	 * Returns a new bean on every call rather than caching one.
	 */
	public XqeSALBean getSALMetrics() {
		return new XqeSALBean("XqeSAL", mDispatcherName);
	}

}
