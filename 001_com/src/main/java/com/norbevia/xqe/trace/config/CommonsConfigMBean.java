/*
 * Declares management operations to set or read the log level and appender for each component and
 * event group, and to reload configuration.
 */
package com.norbevia.xqe.trace.config;

public interface CommonsConfigMBean
{
	/**
	 * Settings are addressed by a component and event group pair, which the matching getters take
	 * as well.
	 */
	public void setLogLevel(String component, String eventGroup, String level);
	public void setAppender(String component, String eventGroup, String appenderName);
	
	public String getLogLevel(String component, String eventGroup);
	public String getAppender(String component, String eventGroup);
	
	public void reloadConfig();
}
