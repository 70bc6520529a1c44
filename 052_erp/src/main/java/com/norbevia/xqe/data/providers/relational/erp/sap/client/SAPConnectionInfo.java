/*
 * Holds the mutable parameters for one SAP connection: logon credentials, server addressing and
 * connection-pool settings. SAPClient reads the user and language from it, and the same instance
 * is handed to the destination provider to add and later remove destination properties.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;

/**
 * Maintains Norbevia data source connection parameters
 * 
 */
final public class SAPConnectionInfo implements Cloneable{

	/**
	 * String fields start as empty strings, so getLanguage returns "" unless set otherwise, and
	 * SAPClient then uses it instead of the destination's language.
	 */
	private String client = "";
	private String user = "";
	private String password = "";
	private String language = "";
	private String messageServer = "";
	private String routerString = "";
	private String systemId = "";
	private String logonGroup = "";
	private String server = "";
	private String systemNo = "";
	/**
	 * Pool defaults are a capacity of 5 and a peak of 10.
	 */
	private int connPoolCapacity = 5;
	private int connPoolPeakLimit = 10;
	/**
	 * 10 * 1000 * 60 = 600000, which is ten minutes if read as milliseconds.
	 */
	private int connExpirationTime = 10 * 1000 * 60;
	/**
	 * 5 * 1000 * 60 = 300000, half the expiration time.
	 */
	private int connExpirationPeriod = 5 * 1000 * 60;
	private boolean poolingEnabled = true;
	

	public boolean isPoolingEnabled() {
		return poolingEnabled;
	}

	public void setPoolingEnabled(boolean poolingEnabled) {
		this.poolingEnabled = poolingEnabled;
	}

	public String getRouterString() {
		return routerString;
	}

	public void setRouterString(String routerString) {
		this.routerString = routerString;
	}

	public int getConnExpirationTime() {
		return connExpirationTime;
	}

	public void setConnExpirationTime(int connExpirationTime) {
		this.connExpirationTime = connExpirationTime;
	}

	public int getConnExpirationPeriod() {
		return connExpirationPeriod;
	}

	public int getConnPoolCapacity() {
		return connPoolCapacity;
	}

	public void setConnPoolCapacity(int connPoolCapacity) {
		this.connPoolCapacity = connPoolCapacity;
	}

	public int getConnPoolPeakLimit() {
		return connPoolPeakLimit;
	}

	public void setConnPoolPeakLimit(int connPoolPeakLimit) {
		this.connPoolPeakLimit = connPoolPeakLimit;
	}

	public void setConnExpirationPeriod(int connExpirationPeriod) {
		this.connExpirationPeriod = connExpirationPeriod;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getMessageServer() {
		return messageServer;
	}

	public void setMessageServer(String messageServer) {
		this.messageServer = messageServer;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	
	public String getLogonGroup() {
		return logonGroup;
	}

	public void setLogonGroup(String logonGroup) {
		this.logonGroup = logonGroup;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getSystemNo() {
		return systemNo;
	}

	public void setSystemNo(String systemNo) {
		this.systemNo = systemNo;
	}
	
	@Override
	public Object clone() {
		// A field-by-field copy; because the fields are strings and primitives, setters on the
		// copy leave the original unchanged.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			new ERPException(e);
			return null;
		}
	}
}
