package com.norbevia.jdbc.driver.sap;

import com.norbevia.jdbc.driver.sfdc.AbstractJdbcDriver;
import com.norbevia.xqe.data.providers.relational.erp.sap.SAPClientFactory;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPAdvancedProperties;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPClient;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPConnectionInfo;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPDestinationManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SAPJdbcDriver extends AbstractJdbcDriver {
	
	private static final String SAP_CONN_URL_INVALID = "Unable to connect to SAP using the supplied URL. ";
	
	private static final String SAP_FAILED_TO_CONNECT = "Failed to connect to SAP. Some of the connection parameters may be incorrect";

	/**
	 * Regex for load balanced URL - ensures the URL matches the following format:
	 * 
	 *   sap:LB:messageServerHost:systemID:logonGroup:unused:client:language[;param]*
	 */
	static Pattern loadBalancedPattern;
	
	/**
	 * Regex for single server connection URL - ensures the URL matches the following format:
	 * 
	 *   sap:hostname:systemNumber:routerString:client:language[;param]*
	 */
	static Pattern singleServerPattern;
	
	private static final String OPTION_MAX_CONN = "MAX_CONN";
	
	private static final String OPTION_ABAP_QUERY_DB_ACCESSES = "ABAP_QUERY_DB_ACCESSES";
	
	private static final String OPTION_ROW_COUNT = "TABLE_READ_COUNT";
	
	private static final String OPTION_READ_TABLE_FUNCTION_NAME = "READ_TABLE_FUNCTION_NAME";
	
	private static final Integer defaultMaxConn;
	
	
	
	static {
		// Registration runs once at class load; a failure is only printed, and the pattern and
		// default setup below still run.
		Driver thisDriver = new SAPJdbcDriver();
		try {
			
			DriverManager.registerDriver(thisDriver);
			
			SAPDestinationManager.registerDestinationProvider();

		} catch (SQLException sqe) {
			sqe.printStackTrace();
		}
		
		// Needs exactly six colon-prefixed non-whitespace segments after "sap:LB", for example
		// "sap:LB:ms:SID:grp:x:100:EN". Each optional ";key=value" pair must hold no whitespace.
		loadBalancedPattern = Pattern.compile("sap:LB(:\\S+){6,6}(;\\S+=\\S+)*");
		
		// Needs exactly five segments, each at least two characters and not starting with ':'.
		// This is why connect can index urlParts[1] to [5] without checks.
		singleServerPattern = Pattern.compile("sap(:([^:]\\S+)){5,5}(;\\S+=\\S+)*");
		

		
		defaultMaxConn = Integer.valueOf(5);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
		throws SQLException {

		// Returns null in place of a property description array.
		return null;
	}

	protected boolean matchesPattern(String url) {

		if (!singleServerPattern.matcher(url).matches()) {
			
			return loadBalancedPattern.matcher(url).matches();
		}

		return true;
  }

	
	public int getMinorVersion() {
		return 0;
	}

	
	public int getMajorVersion() {
		return 1;
	}

	
	/**  url format:
	 *   
	 *   sap:LB:<Message Server>:<SystemID>:<Logon Group>:<unused>:<Client>:<Language>;<Advanced Properties List>* 
	 *   
	 *   -or
	 *   
	 *   sap:<Application Server>:<System Number>:<Router String>?:<Client>:<Language>;<Advanced Properties List>*
	 *   
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		
		//first break up the url into its constituent parts
		String[] parts = url.split(";");
		
		// split always returns at least one element, so this guard never fails and the final throw
		// is not reached.
		if (parts != null && parts.length > 0){
			
			//extract out the server connection info from the url
			String sapUrl = parts[0]; 
			// Index use below assumes the URL matched a pattern first. A URL with too few ':'
			// parts is not one this driver accepts, so null is returned for it.
			String[] urlParts = sapUrl.split(":");
			if (urlParts.length < 6 || ("LB".equals(urlParts[1]) && urlParts.length < 8)) {
				return null;
			}
			
			
			//extract out the advanced SAP properties from the url
			String[] options = new String[parts.length - 1];
			System.arraycopy(parts, 1, options, 0, options.length);
			mergeURLOptions(options, info);
			
			
			//now associate advanced options (OPTIONS) with a SAPAdvancedProperties object
			SAPAdvancedProperties advProps = getSAPAdvancedProperties(info);

			
			//create a new SAPConnectionInfo object
			String userName = info.getProperty("user");
			String password = info.getProperty("password");
			String client = null;
			String language = null;
			String routerString = null;
			
			//holds extracted router string from router string property (SAProuter=...)
			String[] routerStringTempHolder = null;
			
			SAPConnectionInfo sapConnInfo = new SAPConnectionInfo();
			
			//check second part of url to see if we're connecting to a load balanced or stand-alone server
			if(!"LB".equals(urlParts[1])){
				
				//we're connecting using a stand alone server configuration
				
				String appServer = urlParts[1];
				String sysNum = urlParts[2];
				routerString = urlParts[3];
				
				if(routerString != null){
					// The router segment is read as "key=value". Without an '=' the router string
					// is dropped; with one, only the text between the first and second '=' is
					// kept.
					routerStringTempHolder = routerString.split("=");
					
					if(routerStringTempHolder.length <= 1){
						routerString = null;
					}
					else{
						routerString = routerStringTempHolder[1];
					}
				}
				
				client = urlParts[4];
				language = urlParts[5];
				
				sapConnInfo.setServer(appServer);
				sapConnInfo.setSystemNo(sysNum);
			}
			else{
				
				//we're connecting using a load balanced configuration
				
				String msgServer = urlParts[2];
				String sysId = urlParts[3];
				String logonGroup = urlParts[4];
				
				// urlParts[5] is the unused load-balanced field and is skipped.
				client = urlParts[6];
				language = urlParts[7];
				
				sapConnInfo.setMessageServer(msgServer);
				sapConnInfo.setSystemId(sysId);
				sapConnInfo.setLogonGroup(logonGroup);
			}
			
			
			//now populate the shared parameters between cases
			sapConnInfo.setUser(userName);
			sapConnInfo.setPassword(password);
			sapConnInfo.setClient(client);
			sapConnInfo.setLanguage(language);
			
			if (routerString != null){
				sapConnInfo.setRouterString(routerString);
			}
			
			try{
				String maxConn = info.getProperty(OPTION_MAX_CONN);
				// A missing MAX_CONN makes Integer.valueOf(null) throw NumberFormatException, so
				// both an absent and a non-numeric value fall back to 5.
				sapConnInfo.setConnPoolCapacity(Integer.valueOf(maxConn));
			}
			catch(NumberFormatException nfe){
				sapConnInfo.setConnPoolCapacity(defaultMaxConn);
			}
			
			// The destination is tested before a client is created, so bad parameters end in
			// SQLException here and no client is built.
			if (isConnectionValid(sapConnInfo)){
				SAPClient sapClient = SAPClientFactory.getSAPClient(sapConnInfo, advProps);
				return new SAPJdbcConnection(sapClient);
			}
			else {
				throw new SQLException(SAP_FAILED_TO_CONNECT);
			}					

		}
		
		throw new SQLException(SAP_CONN_URL_INVALID);
	}
	
	private boolean isConnectionValid(SAPConnectionInfo sapConnInfo){
		
		return SAPDestinationManager.testDestination(sapConnInfo);
	}
	
	private SAPAdvancedProperties getSAPAdvancedProperties(Properties props){
		
		SAPAdvancedProperties advProps = new SAPAdvancedProperties();
		
		String rowCount = props.getProperty(OPTION_ROW_COUNT);
		// Empty values are treated like absent ones and leave the default in place.
		if (rowCount != null && rowCount.length() > 0){
			advProps.setRowCount(rowCount);
		}
		
		String abapQueryDbAccesses = props.getProperty(OPTION_ABAP_QUERY_DB_ACCESSES);
		
		if (abapQueryDbAccesses != null && abapQueryDbAccesses.length() > 0){
			advProps.setAbapQueryDbAccesses(abapQueryDbAccesses);
		}
		
		String readTableFunctionName = props.getProperty(OPTION_READ_TABLE_FUNCTION_NAME);
		if(readTableFunctionName != null && readTableFunctionName.length() > 0){
			advProps.setReadTableFunctionName(readTableFunctionName);
			
			//decimal parsing and data field length depend on the read function
			if(readTableFunctionName.equalsIgnoreCase("RFC_READ_TABLE")){
				advProps.setParseDecimalValues(false);
				advProps.setTableReadFunDataFieldMaxLength(512);
			}
			else if(readTableFunctionName.equalsIgnoreCase("YRFC_READ_TABLE")){
				advProps.setParseDecimalValues(true);
				advProps.setTableReadFunDataFieldMaxLength(4012);
			}
		}
		
		return advProps;
	}

	
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {

		throw new SQLFeatureNotSupportedException("getParentLogger() is not supported.");
	}

	

}
