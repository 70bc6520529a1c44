/*
 * Opens and holds a connection to a Siebel source through the SDB driver layer for the ERP query
 * engine. connect reads a ten-slot string array of connection details from the data source
 * connection and checks that URL, user and password are present. It stores each slot through the
 * private setters, then calls driverConnect, which gets an SDBConnection from SDBConnectionFactory
 * and logs on with the retry count, retry delay and charset. That sdbConnection is the state later
 * shared by executeQuery and disconnect, so both rely on an earlier successful connect. The
 * collation and charset chosen during connect are what the collation and charset getters report.
 */
package com.norbevia.xqe.data.providers.relational.erp.siebel;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.cdms.ds.siebel.beans.SiebelQueryBean;
import com.norbevia.cdms.ds.siebel.sdb.SDBConnection;
import com.norbevia.cdms.ds.siebel.sdb.SDBConnectionFactory;
import com.norbevia.cdms.ds.siebel.sdb.SDBException;
import com.norbevia.cdms.ds.siebel.sdb.SDBLoggerModule;
import com.norbevia.cdms.ds.siebel.sdb.SDBResultSet;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.erp.ERPConnection;
import com.norbevia.xqe.data.providers.relational.erp.ERPDataProvider;
import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.Locale;

public class SiebelConnection extends ERPConnection {
	
    
    /**
     * Named positions whose ordinal() values, 0 through 9, serve as indexes into the
     * connection-info array and as the default retry numbers; THREE.ordinal() is 3 and
     * FIVE.ordinal() is 5.
     */
    private enum COUNT{
    	 ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE;
    }
   
    /**
     * One logger shared by all instances, taken from the SDB logger module's factory.
     */
    private static Logger logger = SDBLoggerModule.getLoggerFactory().getLogger(SiebelConnection.class);

	/**
	 * Created by driverConnect; stays null until connect reaches that step, and executeQuery and
	 * disconnect both depend on it.
	 */
	private SDBConnection sdbConnection = null;
	
	private String siebelURL;

	protected String userId;

	protected String password;

	/**
	 * Set by setCollationName to either a name:level string or the run locale's text; left null
	 * when neither is given.
	 */
	private String collationName;

	/**
	 * Slot 6 of the connection info, or UTF-8 when that slot is null; still null before connect.
	 */
	private String charsetName;
	
	/**
	 * Changed only by setAdvancedParameters; a null advanced-parameter string resets it to false.
	 */
	private Boolean primaryRecordOnly = false;
	
	/**
	 * Three login attempts unless slot 7 of the connection info overrides it.
	 */
	private int loginRetryCount = COUNT.THREE.ordinal(); //Default value
	
	/**
	 * Five unless slot 8 overrides it; the value is handed to the driver as given, with no unit
	 * applied here.
	 */
	private int loginRetryDelay = COUNT.FIVE.ordinal(); //Default value
	
	private static final String CHARSET = "CHARSET";
	private static final String DEFAULTCHAR = "UTF-8"; 
	/**
	 * Connection-parameter key under which the full collation name is handed to the data source
	 * connection.
	 */
	private static final String LOCALSORT = "LOCALSORT";
	
	private static final String LEVEL = "LEVEL";
	/**
	 * Collation level appended when a collation name arrives without one.
	 */
	private static final String DEFAULTLEVEL = "P"; 
	private static final String COLON = ":";
	private static final String SEMICOLON = ";";
	private static final String EQUAL = "=";
	
	private static final String SIEBEL = "Siebel";
	
    public SiebelConnection(IDataSource dataSource) {
		super(dataSource);
		throw new ERPException(
				XQEMessageKeys.DS_DataSourceTypeNotSupported,
				SiebelConnection.SIEBEL);
	}
    
    /**
     * Reflects the primaryrecordonly advanced parameter from the last connect; false by default.
     */
    public Boolean getPrimaryRecordOnly() {
        return primaryRecordOnly;
    }

    public static String[] parseConnectionString(String connectionString) {
    	
    	throw new ERPException(
				XQEMessageKeys.DS_DataSourceTypeNotSupported,
				SiebelConnection.SIEBEL);
    }

    /**
     * Logs on using the fields connect has just filled, so it must run after them. An SDBException
     * is logged with URL, user, retry settings and charset, leaving out the password, and rethrown
     * as a LogonFailureException tied to this data source.
     */
    protected void driverConnect(Locale runLocale) throws LogonFailureException {
    	if (logger.isDebug()) {
			StringBuilder stringBuilder= new StringBuilder();

			stringBuilder.append(this.getClass().getName());
			stringBuilder.append(SiebelConstants.UNDERSCORE
					+ "driverConnect");

			stringBuilder.append(SiebelConstants.UNDERSCORE
					+ SiebelConstants.RUNLOCALE + SiebelConstants.COLON
					+ runLocale);
			
			logger.debug(stringBuilder.toString());
		}

    	try {
			sdbConnection = SDBConnectionFactory.getInstance()
						.getSDBConnection(siebelURL, userId, password);
			// setCharsetName already turns null into UTF-8, so in practice the else branch is
			// reached for an empty charset string, which also falls back to UTF-8.
			if(this.charsetName != null &&
					!this.charsetName.equals("") &&
					this.charsetName.length() != 0) {
    			sdbConnection.connect(loginRetryCount, loginRetryDelay, this.charsetName);
			}
    		else {
    			sdbConnection.connect(loginRetryCount, loginRetryDelay, SiebelConnection.DEFAULTCHAR);	
    		}
			
		} catch (SDBException e) {
			logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelDriverConnectError, runLocale,siebelURL
			, userId, Integer.toString(loginRetryCount) ,Integer.toString(loginRetryDelay), this.charsetName ), e);
			throw new LogonFailureException(dataSource, e);
		}
    }

    
    
    
    /**
     * Builds name:level from the two inputs, with the level defaulting to P. For name BINARY and
     * level null the result is BINARY:P, which is both sent as the LOCALSORT parameter and kept as
     * collationName. With no name, only the run locale's text, such as en_US, is kept and no
     * LOCALSORT is sent; with neither, collationName keeps its previous value.
     */
    private void setCollationName(IDataSourceConnection dsConnection, Locale runLocale, String inCollationName, String inCollationLevel) {
    	StringBuilder collationFullName = new StringBuilder();
        if (logger.isDebug()) {
            StringBuilder stringBuilder = new StringBuilder();
            
            stringBuilder.append(this.getClass().getName()).append(
                    SiebelConstants.UNDERSCORE + "setCollationName");
            
            stringBuilder.append(SiebelConstants.UNDERSCORE + "inCollationName" + ": " + inCollationName);
                    
            stringBuilder.append(SiebelConstants.UNDERSCORE + "inCollationLevel" + ": " + inCollationLevel);
            
            if (runLocale != null) {
                stringBuilder.append(SiebelConstants.UNDERSCORE + SiebelConstants.RUNLOCALE + ": " + runLocale.toString());
            }
            logger.debug(stringBuilder.toString());
        }
        
        if(inCollationName != null) {
           	if(inCollationLevel != null) {
           		// Append inCollationLevel to collation name if it is provided
           		collationFullName.append(inCollationName).append(SiebelConnection.COLON).
           						  append(inCollationLevel);
           	}
           	else {
           		//else append P
           		collationFullName.append(inCollationName).append(SiebelConnection.COLON).
		  						  append(SiebelConnection.DEFAULTLEVEL);
           	}	
        }
        
        if( collationFullName.length() > 0) {
        	dsConnection.setConnectionParameter(SiebelConnection.LOCALSORT, collationFullName.toString());
        	this.collationName = collationFullName.toString();
        } else if(runLocale != null) {
        	this.collationName = runLocale.toString();
        }
    }
    
    /*
     * Reads the primaryrecordonly flag from a ';'-separated list of name=value pairs.
     */
    private void setAdvancedParameters(String inAdvancedParameters) {
    	if (logger.isDebug()) {
		    StringBuilder stringBuilder = new StringBuilder();
	        stringBuilder.append(this.getClass().getName()).append(
	                SiebelConstants.UNDERSCORE + "setAdvancedParameters");
	        stringBuilder.append(
	                SiebelConstants.UNDERSCORE + "inAdvancedParameters" + SiebelConstants.COLON + inAdvancedParameters);
	        logger.debug(stringBuilder.toString());
    	}
    	
    	if(inAdvancedParameters != null) {
	    	// Example: primaryrecordonly=true;x=1 splits into two entries; the first sets the flag
	    	// to true and the second is ignored. Entries without an equals sign are skipped. Names
	    	// must match exactly apart from case, so a leading space prevents a match. A later
	    	// matching entry overrides an earlier one, and a non-null string without the key keeps
	    	// the current flag.
	    	String[] parseAdvParms = inAdvancedParameters.split(SiebelConnection.SEMICOLON);
	    	
	    	for(int iter=0; iter<parseAdvParms.length; iter++) {
	    		String[] advParams = parseAdvParms[iter].split(SiebelConnection.EQUAL);
	    		if(advParams.length > 1 && advParams[0].equalsIgnoreCase("primaryrecordonly")) {
	    			if(advParams[1].equalsIgnoreCase("true"))
	    				this.primaryRecordOnly = true;
	    			else
	    				this.primaryRecordOnly = false;
	    		}
	    	}
    	}
    	else {
    		this.primaryRecordOnly = false;
    	}
    }
    /**
     * Integer.valueOf parses the text, so a non-numeric value raises NumberFormatException out of
     * connect; null keeps the default of 3.
     */
    private void setLoginRetryCount(String retryCount) {
    	if(retryCount != null) {
    		loginRetryCount = Integer.valueOf(retryCount);
    	}
    	else {
    		if (logger.isDebug()) {
    			logger.debug("SDBLog Login Retry Count set to default");
    		}
    	}
    }
    
    /**
     * Parsed the same way as the retry count; null keeps the default of 5.
     */
    private void setLoginRetryDelay(String retryDelay) {
    	if(retryDelay != null) {
    		loginRetryDelay = Integer.valueOf(retryDelay);
    	}
    	else {
    		if (logger.isDebug()) {
    			logger.debug("SDBLog Login Retry Delay set to default");
    		}
    	}
    }
    
    /**
     * Null falls back to UTF-8 here, so once connect has passed this step getDatabaseCharset never
     * reports null.
     */
    private void setCharsetName(String inCharsetName) {
    	if(inCharsetName != null) {
    		this.charsetName = inCharsetName;
    	}
    	else {
    		this.charsetName = SiebelConnection.DEFAULTCHAR;
    		if (logger.isDebug()) {
    			logger.debug("SDBLog charsetName set to DEFAULTCHAR");
    		}
    	}
    }
    /**
     * Reads the connection details once, validates them and applies them slot by slot, then logs
     * on. The signon property is set only after driverConnect returns, so a failed logon leaves it
     * unset.
     */
    @Override
    public void connect(Locale runLocale) {
    	if (logger.isDebug()) {
			StringBuilder stringBuilder= new StringBuilder();

			stringBuilder.append(this.getClass().getName());
			stringBuilder.append(SiebelConstants.UNDERSCORE
					+ SiebelConstants.CONNECT_METHOD);
			
			if(runLocale!=null){
			stringBuilder.append(SiebelConstants.UNDERSCORE
					+ SiebelConstants.RUNLOCALE + SiebelConstants.COLON
					+ runLocale.toString());
			}
			
			logger.debug(stringBuilder.toString());

		}
        // Optimization : Call getDataSourceConnection only once
        IDataSourceConnection dsConnection = dataSource
                .getDataSourceConnection();
        String retStr[] = getConnectionInfo(dsConnection);

		if (logger.isDebug()) {
			StringBuilder stringBuilder= new StringBuilder();

			stringBuilder.append(this.getClass().getName());
			stringBuilder.append(SiebelConstants.UNDERSCORE
					+ SiebelConstants.CONNECT_METHOD);
			
			// The password slot is written to the log only as its hashCode, never as text.
			stringBuilder.append(SiebelConstants.UNDERSCORE + SiebelConstants.SIEBELURL + SiebelConstants.COLON + retStr[COUNT.ZERO.ordinal()]+SiebelConstants.UNDERSCORE

			        + SiebelConstants.USERID + SiebelConstants.COLON + retStr[COUNT.ONE.ordinal()]+SiebelConstants.UNDERSCORE

			        + SiebelConstants.PWDHASHCODE + SiebelConstants.COLON  + retStr[COUNT.TWO.ordinal()].hashCode()+SiebelConstants.UNDERSCORE

			        + SiebelConstants.CONNSTR + SiebelConstants.COLON  + retStr[COUNT.THREE.ordinal()]+SiebelConstants.UNDERSCORE

			        + SiebelConstants.COLLATIONNAME + SiebelConstants.COLON  +  retStr[COUNT.FOUR.ordinal()]+SiebelConstants.UNDERSCORE

			        + SiebelConstants.COLLATIONLEVEL + SiebelConstants.COLON  + retStr[COUNT.FIVE.ordinal()]+SiebelConstants.UNDERSCORE

			        + SiebelConstants.CHARSETNAME + SiebelConstants.COLON  + retStr[COUNT.SIX.ordinal()]+SiebelConstants.UNDERSCORE

			        + SiebelConstants.RETRYCOUNT + SiebelConstants.COLON  + retStr[COUNT.SEVEN.ordinal()]+SiebelConstants.UNDERSCORE

			        + SiebelConstants.RETRYDELAY + SiebelConstants.COLON  + retStr[COUNT.EIGHT.ordinal()]+SiebelConstants.UNDERSCORE

			        + SiebelConstants.ADVPARAMETERS + SiebelConstants.COLON  + retStr[COUNT.NINE.ordinal()]);


			
			logger.debug(stringBuilder.toString());
		}
        // URL, user and password are required. If any of those slots is null, the logon fails with
        // INVALID_CONN_STRING before any driver call, and the exception carries this data source.
        if (retStr[COUNT.ZERO.ordinal()] == null || retStr[COUNT.ONE.ordinal()] == null
                || retStr[COUNT.TWO.ordinal()] == null) {
            logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelParseConnectionException, runLocale));
            LogonFailureException logonException = new LogonFailureException(
                    LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
            logonException.setDataSource(dataSource);
            throw logonException;
        }
        
        // Slots 0 to 3 are stored directly; connectionString is a field inherited from the parent
        // connection class.
        this.siebelURL = retStr[COUNT.ZERO.ordinal()];
        this.userId = retStr[COUNT.ONE.ordinal()];
        this.password = retStr[COUNT.TWO.ordinal()];
        this.connectionString = retStr[COUNT.THREE.ordinal()];
        
        /**
         * index 4 - collation name
         * index 5 - collation level
         */
        setCollationName(dsConnection, runLocale,retStr[COUNT.FOUR.ordinal()], retStr[COUNT.FIVE.ordinal()]);
        setCharsetName(retStr[COUNT.SIX.ordinal()]);
        setLoginRetryCount(retStr[COUNT.SEVEN.ordinal()]);
        setLoginRetryDelay(retStr[COUNT.EIGHT.ordinal()]);
        setAdvancedParameters(retStr[COUNT.NINE.ordinal()]);
        
        
        // Must come after every setter because driverConnect reads the URL, user, password,
        // charset and retry values from the fields.
        this.driverConnect(runLocale);
        this.setProperty("signon", dsConnection.getSignon());
    }
    
    /**
     * Releases the parent's resources first, then closes the SDB connection opened by
     * driverConnect.
     */
    @Override
    public void disconnect(){
    	super.disconnect();
    	if(logger.isDebug()) {
    		logger.debug("SDBLog SiebelConnection.disconnect");
    	}
    	this.sdbConnection.close();
    }

    /**
     * Hook the parent uses to build results; every query result on this connection is a
     * SiebelTabularResult built from the same arguments.
     */
    @Override
    protected SiebelTabularResult getResultSetImpl(XDataContext context,
            IPooledConnection pooledConnection,
            SQLQueryArguments queryArgs,
            Integer nodeId,
            ERPDataProvider dataProvider) {

        return new SiebelTabularResult(context, pooledConnection, queryArgs,
                nodeId, dataProvider);
    }

    /**
     * @return collation sequence for this connection.
     */
    @Override
    public String getConnectionCollationSequence() {

        // Both collation getters return the same value: the name:level string, the run locale's
        // text, or null if connect set neither.
        return this.collationName;
    }

    @Override
    public String getDatabaseCharset() {

        // Null before connect; afterwards the configured charset or UTF-8.
        return this.charsetName;
    }

    /**
     * @return collation sequence for this connection.
     */
    @Override
    public String getDatabaseCollationSequence() {

        return this.collationName;
    }
    
    
    /*
     * Runs the given query on the underlying SDB connection.
     * 
     * @param SiebelQueryBean - sqlString + SQL parameters
     * @return resultset for the given query.
     */
	public SDBResultSet executeQuery(SiebelQueryBean queryBean) 
											throws SDBException {
		// Requires a completed connect, since sdbConnection is only assigned in driverConnect;
		// driver errors reach the caller as SDBException.
		return sdbConnection.executeQuery(queryBean);
	}
	
    public static boolean testConnection(
        ConnectionTestQueryArguments theQueryArguments) {
    	throw new ERPException(
				XQEMessageKeys.DS_DataSourceTypeNotSupported,
				SiebelConnection.SIEBEL);
    }

    private static String[] getConnectionInfo(IDataSourceConnection dsConnection) {
    	throw new ERPException(
				XQEMessageKeys.DS_DataSourceTypeNotSupported,
				SiebelConnection.SIEBEL);
    }
        
}
