/*
 * Reads repository settings from a caller-supplied Properties object through fixed keys: the
 * repository type, an enabled flag, a file location, and database connection values. The type
 * decides which settings toString prints. The password is returned as plain text, or decrypted
 * through CryptUtils when the protected key is present. The Properties object is held by reference
 * and handed back by getAllProperties, so any later change to it shows in later reads.
 */
package com.ibm.datatools.dwe.jndiprovider.util;

import com.ibm.cubeservices.mdx.common.CryptUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class RepositoryProperties {
	
	private Properties mProperties;
	
	private static final String PROP_REP_TYPE = "TYPE";
	private static final String PROP_REP_ENABLED = "ENABLED";
	private static final String PROP_REP_FILE_LOCATION = "LOCATION";
	private static final String PROP_REP_DB_URL = "DB_URL";
	private static final String PROP_REP_DB_ID = "DB_ID";
	private static final String PROP_REP_DB_USERNAME = "DB_USERNAME";
	private static final String PROP_REP_DB_PASSWORD = "DB_PASSWORD";
	private static final String PASSWORD_SUFFIX      = ".PROTECTED" ;
	/**
	 * This key is "DB_PASSWORD.PROTECTED"; its presence alone, not its value, marks the stored
	 * password as encrypted.
	 */
	private static final String PROP_REP_DB_PROTECTED_PASSWORD = "DB_PASSWORD" + PASSWORD_SUFFIX ;

	private static final String PROP_REP_DB_SCHEMA = "DB_SCHEMA";
	private static final String PROP_REP_DB_JDBC_DRIVER = "DB_JDBC_DRIVER";
	
	public RepositoryProperties(Properties props) {
		mProperties = props;		
	}
	
	public String getType() {
		return mProperties.getProperty(PROP_REP_TYPE);
	}
	
	public boolean isEnabled() {
		String enabled = mProperties.getProperty(PROP_REP_ENABLED);
		// Only a case-insensitive "true" enables the repository; a missing key or any other text
		// gives false.
		return "true".equalsIgnoreCase(enabled) ? true : false;
	}
	
	public boolean isFileType() {
		// Expects TYPE to be set, because getType yields null for a missing key and
		// equalsIgnoreCase is called on that result.
		return getType().equalsIgnoreCase("file") ? true : false;
	}

	public boolean isDBType() {
		return getType().equalsIgnoreCase("db") ? true : false;
	}

	public String getFileLocation() {
		return mProperties.getProperty(PROP_REP_FILE_LOCATION);
	}
	
	public String getDBUrl() {
		return mProperties.getProperty(PROP_REP_DB_URL);
	}
	
	public String getDBId() {
		return mProperties.getProperty(PROP_REP_DB_ID);
	}
	public String getDBUsername() {
		return mProperties.getProperty(PROP_REP_DB_USERNAME);
	}
	public String getDBPassword() {
		if ( isPasswordProtected() )
		{
			String protectedPassword = mProperties.getProperty(PROP_REP_DB_PROTECTED_PASSWORD);
			// If decryption throws IOException, a message is printed and this empty string is
			// returned in place of the password.
			String unprotectedPassword = "" ;
			try
			{
					unprotectedPassword = CryptUtils.decryptString(protectedPassword) ;
			}
			catch(IOException ie)
			{
			    System.out.println("Error:getDBPassword()");
			}
			return unprotectedPassword ;  
			
		}
		else
		{
				// Reached when no protected key exists; the result is null if DB_PASSWORD is also
				// absent.
				String plainPassword =  mProperties.getProperty(PROP_REP_DB_PASSWORD);
				return plainPassword ;
		}		
	}
	
	public String getEnabled() {
		return mProperties.getProperty(PROP_REP_ENABLED);
	}
	
	public String getDBSchema() {
		return mProperties.getProperty(PROP_REP_DB_SCHEMA);
	}
	
	public String getDBJDBCDriver() {
		return mProperties.getProperty(PROP_REP_DB_JDBC_DRIVER);
	}

	public String getDBCommandFile() {
		// For example, DB_ID "repo1" gives "repo1.dmlsql", and a missing DB_ID gives "null.dmlsql"
		// through string concatenation.
		String commandfile = getDBId() +".dmlsql";
		return commandfile;
	}
	
	public Properties getAllProperties() {
		return mProperties;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("{");
		// The DB type is tested before the file type, and any other type prints as {UNKNOWN}; like
		// isFileType, this needs TYPE to be set.
		if (isDBType()) {			
			sb.append(PROP_REP_DB_USERNAME).append("=");			
			sb.append(getDBUsername()).append(", ");
			
			sb.append(PROP_REP_DB_SCHEMA).append("=");			
			sb.append(getDBSchema()).append(", ");
					
			sb.append(PROP_REP_DB_ID).append("=");			
			sb.append(getDBId()).append(", ");

			sb.append(PROP_REP_DB_PASSWORD).append("=");			
			// The password is always written as "?", so the DB branch of this text never carries
			// the real value.
			sb.append("?").append(", ");
			
			sb.append(PROP_REP_ENABLED).append("=");			
			sb.append(getEnabled()).append(", ");
			
			sb.append(PROP_REP_TYPE).append("=");			
			sb.append(getType()).append(", ");
					
			sb.append(PROP_REP_DB_URL).append("=");			
			sb.append(getDBUrl()).append(", ");
			
			sb.append(PROP_REP_DB_JDBC_DRIVER).append("=");			
			sb.append(getDBJDBCDriver());
		}
		else if (isFileType()) {
			sb.append(PROP_REP_FILE_LOCATION).append("=");			
			sb.append(getFileLocation()).append(", ");
			
			sb.append(PROP_REP_ENABLED).append("=");			
			sb.append(getEnabled()).append(", ");
			
			sb.append(PROP_REP_TYPE).append("=");			
			sb.append(getType());
		}
		else {
			sb.append("UNKNOWN");
		}
		sb.append("}");
		return sb.toString();
	}
	
	public boolean isPasswordProtected()
	{
		// Hashtable's containsKey checks only entries stored directly in this map, not the
		// defaults of a Properties object.
		return mProperties.containsKey(PROP_REP_DB_PROTECTED_PASSWORD) ;
	}
	
	
	/** The repository entry of a cube server configuration file (cubeserver.xml). */
	public static RepositoryProperties getRepositoryProperties(File configFile) throws Exception {
		return ConfigFileUtil.getRepositoryProperties(configFile.getPath());
	}

	/** The settings as text for the server's log; the password is not shown (see toString). */
	public String listAllProperties() {
		return toString();
	}
}
