/*
 * Supplies the URL handling shared by the driver. A URL is split on ';', and its first segment is
 * checked by the subclass's matchesPattern. The remaining 'name=value' segments can be copied into
 * the connection Properties by mergeURLOptions. Subclasses supply the pattern, the version numbers
 * and connect.
 */
package com.norbevia.jdbc.driver.sfdc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Partial implementation of the JDBC driver interface. 
 */


public abstract class AbstractJdbcDriver implements Driver {

	protected abstract boolean matchesPattern(String url);
	
	@Override
	public abstract int getMinorVersion();
	@Override
	public abstract int getMajorVersion();
	@Override
	public abstract Connection connect(String url, Properties info) throws SQLException;

	
	@Override
	public boolean acceptsURL(String url) throws SQLException {
		String[] parts = url.split(";");
		if (parts!=null && parts.length>0) {
			String connUrl = parts[0];
			return matchesPattern(connUrl);
		} else {
			return false;
		}
	}
	
	// Copies "name=value" options from the URL into the connection properties
	protected void mergeURLOptions(String[] options, Properties info) {
		for (int i=0; i<options.length; i++) {
			String[] parts = options[i].split("=");
			// A segment with no '=', or with nothing after it, splits into one part and is
			// skipped. A repeated name, or a key already in info, is overwritten by the later
			// value.
			if (parts!=null && parts.length>1) {
				String optionName = parts[0].trim();
				String optionValue = parts[1].trim();
				info.put(optionName,optionValue);
			}
		}

	}
	
	@Override
	public boolean jdbcCompliant() {
		return false;
	}

}
