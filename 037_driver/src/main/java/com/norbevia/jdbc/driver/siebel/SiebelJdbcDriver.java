/*
 * Registers itself with DriverManager when the class loads and turns a semicolon-separated URL
 * into a SiebelJdbcConnection. connect checks the first segment against the siebel URL pattern and
 * passes the remaining segments, together with the caller's properties, to mergeURLOptions. It
 * then reads the credentials, repository name and login retry settings from those properties.
 * Finally it opens an SDBConnection with the retry values and utf8, using the default repository
 * when none is given.
 */
package com.norbevia.jdbc.driver.siebel;

import com.norbevia.cdms.ds.siebel.sdb.SDBConnection;
import com.norbevia.cdms.ds.siebel.sdb.SDBException;
import com.norbevia.cdms.ds.siebel.sdb.impl.SDBConnectionImpl;
import com.norbevia.jdbc.driver.sfdc.AbstractJdbcDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SiebelJdbcDriver extends AbstractJdbcDriver
{
    /*
     * For the default Siebel Repository
     */
    private static final String DEFAULT_SIEBEL_REPOSITORY = "Siebel Repository";
    
    /*
     * Regular expression to check URL
     */
    private static final Pattern mURLPattern = Pattern.compile("siebel(([.]{1}\\w*){3}|)://([a-z0-9_.-])+([:]{1}[0-9]+)?/\\w+/\\w+", Pattern.CASE_INSENSITIVE);
    
    /*
     * Siebel Retry parameters
     */
    private static final String LOGIN_RETRY_COUNT = "LOGIN_RETRY_COUNT";
    private static final String LOGIN_RETRY_DELAY = "LOGIN_RETRY_DELAY";
    private static final String REPOSITORY_NAME = "REPOSITORY_NAME";
    
    /**
     * Runs once at class load so that DriverManager can find this driver; a registration failure
     * is only printed, not rethrown.
     */
    static
    {
        /*
         * Register the Siebel driver
         */
        Driver thisDriver = new SiebelJdbcDriver();  
        
        try {
            DriverManager.registerDriver(thisDriver);
        } catch (SQLException sqe) {
            sqe.printStackTrace();
        }

    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.jdbc.driver.sfdc.AbstractJdbcDriver#matchesPattern(java.lang.String)
     */
	@Override
	protected boolean matchesPattern(String url)
	{
		// Uses matches, so the whole string must fit: siebel, optionally three dot-led word
		// segments, then ://, a host of letters, digits, underscore, dot or dash, an optional
		// numeric port, and exactly two slash-separated word segments.
		return mURLPattern.matcher(url).matches();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.jdbc.driver.sfdc.AbstractJdbcDriver#connect(java.lang.String, java.util.Properties)
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException 
	{
		String[] parts = url.split(";");

		if(parts.length > 0)
		{
			String siebelConnectStr = parts[0];
			if(matchesPattern(siebelConnectStr))
			{
			     
				// Everything after the first semicolon counts as an option; a URL with no
				// semicolon gives an empty array.
				String[] options = new String[parts.length - 1];
		        System.arraycopy(parts, 1, options, 0, options.length);
		        mergeURLOptions(options, info);
			    String user = (String)info.get( "user" );
	            String password = (String)info.get( "password" );
	            String repName = (String)info.get(REPOSITORY_NAME);
	            
	            String retryCountStr = (String)info.get(LOGIN_RETRY_COUNT);
	            int retry_count = 0;
	            int retry_delay = 0;
	            // Without LOGIN_RETRY_COUNT both values stay 0; a delay is read only for a
	            // positive count, and a non-numeric count or a missing or non-numeric delay leaves
	            // count 0 and delay 0.
	            if(retryCountStr != null)
	            {
	                try
	                {
	                    retry_count = new Integer(retryCountStr);
	                    if(retry_count > 0)
	                    {
	                        String retryDelayStr = (String)info.get(LOGIN_RETRY_DELAY);
	                        retry_delay = new Integer(retryDelayStr);
	                    }
	                }catch(NumberFormatException nfe)
	                {
	                    // Incorrect parameters
	                    retry_count = 0;
	                }
	                
	            }
	            SDBConnection sdbConn = new SDBConnectionImpl(siebelConnectStr, user, password);
	            try {
                    sdbConn.connect(retry_count, retry_delay, "utf8");
                } catch (SDBException sdbe) {
                    // SDB connection failures reach the caller as an SQLException that carries the
                    // original exception as its cause.
                    throw new SQLException(sdbe);
                }
	            
	            // An empty REPOSITORY_NAME is treated the same as a missing one.
	            if(repName == null || repName.length() == 0){
	                repName = DEFAULT_SIEBEL_REPOSITORY;
	            }
	            return new SiebelJdbcConnection(sdbConn, repName);
			}
		}

		// Returning null rather than throwing tells DriverManager that this driver does not accept
		// the URL.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Driver#getMajorVersion()
	 */
	@Override
	public int getMajorVersion() 
	{
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Driver#getMinorVersion()
	 */
	@Override
	public int getMinorVersion() 
	{
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Driver#getPropertyInfo(java.lang.String, java.util.Properties)
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException 
	{
		// No property descriptions are offered; callers receive null rather than an empty array.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Driver#jdbcCompliant()
	 */
	@Override
	public boolean jdbcCompliant() 
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Driver#getParentLogger()
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException 
	{
		throw new SQLFeatureNotSupportedException("getParentLogger() is not supported.");
	}
}
