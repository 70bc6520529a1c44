/*
 * Declares the accessors for a driver-backed connection: the java.sql.Connection, driver class
 * name, database type, URL, connection string and user id.
 */
package com.norbevia.xqe.data.providers.relational;

import java.sql.Connection;

public interface IRelationalConnection {

	public abstract Connection getConnection();

	public abstract String getDriverClassName();

	public abstract String getDatabaseType();

	public abstract String getUrl();
	
	public abstract String getConnectionString();

	public abstract String getUserId();

}
