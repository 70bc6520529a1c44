/*
 * Base JDBC driver that accepts a URL by testing only the text before its first semicolon, leaving
 * pattern matching, versions and connection creation to subclasses. Its helper copies "name=value"
 * URL options into connection properties.
 */
package com.norbevia.jdbc.driver.rdf;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public abstract class AbstractJDBCDriver implements Driver{

	protected abstract boolean matchesPattern(String connectionUrl);
	
	@Override
	public abstract int getMinorVersion();

	@Override
	public abstract int getMajorVersion();

	@Override
	public abstract Connection connect(String url, Properties info) throws SQLException;
	
	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// For "jdbc:x;user=a", parts[0] is "jdbc:x", so only that prefix goes to matchesPattern.
		// split always yields at least one element, so the false branch is not reached.
		String[] parts = url.split(";");
		if(parts != null && parts.length > 0){
			String connUrl = parts[0];
			return matchesPattern(connUrl);
		}
		return false;
		
	}
	
	protected void mergeURLOptions(String[] options, Properties info){
		for(int i=0; i< options.length; i++){
			// An entry without '=' is skipped. For "a = b=c" the split gives "a ", "b", "c", so
			// only "a" -> "b" is stored. Repeated names overwrite earlier values in info.
			String[] parts = options[i].split("=");
			if(parts != null && parts.length >1){
				String optionName = parts[0].trim();
				String optionValue = parts[1].trim();
				info.put(optionName, optionValue);
			}
		}
	}
	
	@Override
	public boolean jdbcCompliant() {
		return false;
	}
	
}
