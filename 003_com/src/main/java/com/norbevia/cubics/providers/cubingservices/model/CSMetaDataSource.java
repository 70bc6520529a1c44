/*
 * Holds a data source's driver, driver type, connection URL and database type, each read from the
 * matching attribute on first use and cached. captureContents reads all four before clearDOMNode
 * runs. An absent attribute leaves its field null, so that attribute is read again on every later
 * call.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaDataSource extends CSMetaObject {
	
	private String dbDriver = null;
	private String dbDriverType = null;
	private String dbURL = null;
	private String dbType = null;
	
	/**
	 * Constructor for CSMetaDataSource
	 */
	public CSMetaDataSource() {
		super();
	}

	public String getDriver() {
		if(this.dbDriver == null) {
			this.dbDriver = this.captureAttribute("dbDriver");
		}
		return this.dbDriver;
	}
	
	public String getDriverType() {
		if(this.dbDriverType == null) {
			this.dbDriverType = this.captureAttribute("dbDriverType");
		}
		return this.dbDriverType;
	}	

	public String getConnectionURL() {
		if(this.dbURL == null) {
			this.dbURL = this.captureAttribute("dbURL");
		}
		return this.dbURL;
	}
	
	public String getType() {
		if(this.dbType == null) {
			this.dbType = this.captureAttribute("dbType");
		}
		return this.dbType;
	}		

	/* (non-Javadoc)
	 * @see com.norbevia.cubics.providers.cubingservices.model.CSMetaObject#captureContents(boolean)
	 */
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.getDriver();
		this.getDriverType();
		this.getConnectionURL();
		this.getType();
		this.clearDOMNode();		
	}

}
