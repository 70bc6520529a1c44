package com.ibm.cubeservices.mdx.common;

/**
 * A cube server data source as a client sees it: its name, description, the server's host and
 * port, and its other settings by key.
 */
public interface IDataSource {

	public String getName();

	public String getDesc();

	public String getServer();

	public int getPort();

	public String getProperty(String key);
}
