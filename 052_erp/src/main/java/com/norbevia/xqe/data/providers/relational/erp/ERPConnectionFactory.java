/*
 * Builds and tears down pooled ERP connections: createConnection picks the SAP, Siebel or SFDC
 * connection class from the data source type, then connects it with the run locale before handing
 * it to the pool. The destroyConnection overloads disconnect a connection, which releases its
 * result-set cache and closes its JDBC connection, and only log a failure.
 */
package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.relational.erp.sap.SAPConnection;
import com.norbevia.xqe.data.providers.relational.erp.sfdc.SFDCConnection;
import com.norbevia.xqe.data.providers.relational.erp.siebel.SiebelConnection;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.trace.LogLevel;

import java.util.Locale;

/**
 * ERPConnection factory class. This class creates ERP connections.   
 */


public final class ERPConnectionFactory implements IConnectionFactory
{
    public Object createConnection(ConnectionParameters parameters)
    {
        ERPConnection connection = null;
        // Both values come from the pool's connection parameters; the locale is passed only to
        // connect.
        IDataSource dataSource = parameters.valueOf(DataSourceParameter.class, IDataSource.class);
        Locale locale = parameters.valueOf(RunLocaleParameter.class, Locale.class);
		String erpPrefix = "ERP-";
        String dbType = dataSource.getType();
        
        // Only types with the "ERP-" prefix are considered; any other type leaves the connection
        // null.
        if (dbType.startsWith(erpPrefix))
        {
          String subType = dbType.substring(erpPrefix.length());

          // The subtype is compared to the enum constant names ignoring case, so for example
          // "ERP-sfdc" gives subtype "sfdc", which matches SFDC and creates an SFDCConnection.
          if (ERPDataProvider.ERPDataProviderType.SIEBEL.name().equalsIgnoreCase(subType))
          {
        	if(ERPLog.getLogger(LogLevel.TRACE).isOn())
        	  ERPLog.getLogger(LogLevel.TRACE).log("ErpLog "+"ERPConnectionFactory.createConnection SiebelConnection");
            connection = new SiebelConnection(dataSource);
          }
          else if (ERPDataProvider.ERPDataProviderType.SAP.name().equalsIgnoreCase(subType))
          {
            connection = new SAPConnection(dataSource);
          }
          else if (ERPDataProvider.ERPDataProviderType.SFDC.name().equalsIgnoreCase(subType))
          {
            connection = new SFDCConnection(dataSource);
          }
        }

        // Connect is called only when a connection class was chosen.
        if (connection != null)
            try
	        {
	        	if(ERPLog.getLogger(LogLevel.TRACE).isOn())
	        	{
			    	ERPLog.getLogger(LogLevel.TRACE).log("ErpLog "+"ERPConnectionFactory.createConnection connect");
	        	}
				connection.connect(locale);
	            
	        }
	        catch (LogonFailureException e)
	        {
	        	if(ERPLog.getLogger().isOn())
	        	{
                   ERPLog.getLogger().log("Error in login");
	          	}
				// The logon failure is logged and then rethrown, so the pool gets no connection
				// object for a failed logon.
				ERPLog.getLogger(LogLevel.ERROR).log(e);
				throw e;
	        }
        else
        {
        	// An unknown subtype or missing prefix only produces a trace message, not an error.
        	if(ERPLog.getLogger(LogLevel.TRACE).isOn())
        	{
		      ERPLog.getLogger(LogLevel.TRACE).log("ErpLog "+"ERPConnectionFactory.createConnection connect is NULL");
        	}
        }

        
        // Returns null when no ERP subtype matched.
        return connection;    
    }

    /**
     * Expects the pooled connection's object to be an ERPConnection.
     */
    public void destroyConnection(IPooledConnection pooledConnection)
    {
        try
        {
        	if(ERPLog.getLogger(LogLevel.TRACE).isOn())
        	{
		      ERPLog.getLogger(LogLevel.TRACE).log("ErpLog "+"ERPConnectionFactory.destroyConnection-1 disconnect");
        	}
            ((ERPConnection)pooledConnection.getConnection()).disconnect();
        }
        catch (ERPException e)
        {
        	if(ERPLog.getLogger().isOn())
        	{
                ERPLog.getLogger().log("Error in destroy connection");
        	}
          	ERPLog.getLogger(LogLevel.ERROR).log(e);
            // Disconnect failures are swallowed after logging, so the caller never sees a destroy
            // error.
            e = null;
        }
    }
    
	/**
	 * Same as the pooled overload, but takes the ERP connection directly and logs only the error.
	 */
	public void destroyConnection(ERPConnection erpConnection)
	{
		try
		{
        	if(ERPLog.getLogger(LogLevel.TRACE).isOn())
        	{
		      ERPLog.getLogger(LogLevel.TRACE).log("ErpLog "+"ERPConnectionFactory.destroyConnection-2 disconnect");
        	}
			erpConnection.disconnect();
		}
		catch (ERPException e)
		{
          	ERPLog.getLogger(LogLevel.ERROR).log(e);
		}
	}

}
