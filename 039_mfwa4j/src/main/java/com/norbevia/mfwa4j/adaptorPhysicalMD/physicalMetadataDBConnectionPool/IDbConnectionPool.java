package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataDBConnectionPool;

import java.sql.Connection;

public interface IDbConnectionPool {

	String connectionString();
	String userID();
	String driverClass();
	String vendorType();
	/**
	 * Each borrow should be paired with one doConnectionReturn.
	 */
	Connection doConnectionBorrow();
	void doConnectionReturn();
	/**
	 * Valid only while a connection is borrowed.
	 */
	void setNotReusable();
	
	/**
	 * JDBC simulation only - not supported by XQE
	 */
	String password();
	
	/**
	 * @return a summary of the JDBC connection attributes as xml
	 */
	String toXml();
	
}
