/*
 * Implements the Salesforce JDBC driver: loading the class registers an instance with
 * DriverManager. connect turns an 'sfdc:' URL plus Properties into SForceConnectionParams,
 * validates them with SForceRequestManager and returns an SFDCJdbcConnection. URL options after
 * ';' are merged into the Properties first. Each property whose name SFDCOptionEnum knows is then
 * written onto the params bean through JavaBeans introspection, on top of built-in defaults.
 */
package com.norbevia.jdbc.driver.sfdc;

import com.norbevia.cdms.ds.sforce.request.SForceConnectionParams;
import com.norbevia.cdms.ds.sforce.request.SForceException;
import com.norbevia.cdms.ds.sforce.request.SForceRequestManager;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SFDCJdbcDriver extends AbstractJdbcDriver {
	/**
	 * These defaults are set before any option is applied, so a matching option overrides them.
	 */
	private static final int DEFAULT_CON_TIMEOUT = 60;
	private static final int DEFAULT_CONC_CALLS_LIMIT = 25;
	private static final int DEFAULT_USER_CONC_CALLS_LIMIT = 10;
	static Pattern pattern = Pattern.compile("sfdc:http(s)?://((.)+\\.)?salesforce.com(:[0-9]+)?((/(.)+)*|/)");	
	

	static {
        // Register the JDBC driver with DriverManager
        Driver thisDriver = new SFDCJdbcDriver();
        // Runs once when the class is loaded, which is how DriverManager finds this driver; a
        // registration failure is only printed.
        try {
            DriverManager.registerDriver(thisDriver);
        } catch(SQLException sqe) {
            sqe.printStackTrace();
        }
    }
	
	private SForceConnectionParams getSFDCConnParams(Properties info) {
		SForceConnectionParams params = new SForceConnectionParams();
		
		// user name and password are always set
		String user = info.getProperty("user");
		// Read straight from info rather than via SFDCOptionEnum, so a missing user or password
		// leaves null on the params.
		params.setUserName(user);
		String password = info.getProperty("password");
		params.setPassword(password);

		// set the default value
		params.setConcurrentCallsLimit(DEFAULT_CONC_CALLS_LIMIT);
		params.setUserConcurrentCallsLimit(DEFAULT_USER_CONC_CALLS_LIMIT);
		params.setConnectionTimeOut(DEFAULT_CON_TIMEOUT);		

		// Maps each bean property name to its descriptor so that an option's Salesforce key can
		// find its setter; if introspection fails the map stays empty.
		Map<String, PropertyDescriptor> pdMap = new HashMap<String, PropertyDescriptor>();
		
		try {
			BeanInfo beanInfo;
			beanInfo = Introspector.getBeanInfo(params.getClass());
			
			PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
			
			for (PropertyDescriptor pd : pds)
				pdMap.put(pd.getName(), pd);
		} catch (IntrospectionException e1) {
	
		}
		Set<Map.Entry<Object, Object>> entrySet = info.entrySet();
		Iterator<Map.Entry<Object, Object>> iter = entrySet.iterator();
		while (iter.hasNext()) {
			Map.Entry<Object, Object> entry = iter.next();
			String optionName = (String) entry.getKey();
			String optionValue = (String) entry.getValue();
			try {
				// Property names that SFDCOptionEnum does not recognise give null and are skipped.
				SFDCOptionEnum optionEnum= SFDCOptionEnum.lookup(optionName);
				if (optionEnum != null) {
					String sForceKey = optionEnum.getSForceKey();
					PropertyDescriptor pd = pdMap.get(sForceKey);
					// The value is converted by the property type: int or Integer via
					// Integer.valueOf, boolean or Boolean via Boolean.valueOf (anything but
					// 'true', in any case, gives false), and String as is. Properties of other
					// types are left unset.
					if (pd.getPropertyType().getName() == "int" || pd.getPropertyType() == Integer.class)
						pd.getWriteMethod().invoke(params, Integer.valueOf(optionValue));
					else if (pd.getPropertyType().getName() == "boolean" || pd.getPropertyType() == Boolean.class)
						pd.getWriteMethod().invoke(params, Boolean.valueOf(optionValue));  
					else if (pd.getPropertyType() == String.class)
						pd.getWriteMethod().invoke(params, optionValue);						
				}
			} catch (InvocationTargetException ite) {
				// A setter that throws has the option name printed along with the stack trace, and
				// the loop goes on to the next entry.
				System.err.println(optionName);
				ite.printStackTrace();
			} catch (IllegalAccessException iae) {
				
			}
		}
		
		return params;		
	}
	
	@Override
	protected boolean matchesPattern(String url) {
		return pattern.matcher(url).matches();
	}		

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		
		String[] parts = url.split(";");
		// The URL is refused before info is touched unless its first segment matches the full
		// pattern.
		if (parts==null || parts.length<=0 || !matchesPattern(parts[0])) {
			throw new SQLException("Malformed url = " + url);
		}
		// strip the "sfdc:" prefix
		String sfdcURL = parts[0].substring(5);
		// Segments after the first become options; for a URL with no ';' this array is empty.
		String[] options = new String[parts.length-1];
		System.arraycopy(parts, 1, options, 0, options.length);
		// info is changed in place: the URL options, then the stripped URL under the URL option
		// name, are added to the caller's Properties.
		mergeURLOptions(options, info);
		info.put(SFDCOptionEnum.URL.getOptionName(), sfdcURL);
		SForceConnectionParams params = getSFDCConnParams(info);
		
		try {
			// Validation happens before the connection object is built, so a failure surfaces as
			// an SQLException wrapping the SForceException and no connection is returned.
			SForceRequestManager.getInstance().validateConnection(params);
			SFDCJdbcConnection conn = new SFDCJdbcConnection(params);
			return conn;
		} catch (SForceException sfe) {
			throw new SQLException(sfe);
		}		

	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		// No property descriptions are offered; callers get null rather than an empty array.
		return null;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger() is not supported.");
	}

}
