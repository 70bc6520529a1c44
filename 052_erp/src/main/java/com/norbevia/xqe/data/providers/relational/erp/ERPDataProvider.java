/*
 * Runs relational queries and connection tests for data sources of ERP type over pooled ERP
 * connections. The constructor wraps one ERPConnectionFactory in a statistics decorator.
 * borrowConnection hands that decorated factory and the ERP selector to the environment's
 * connection pool, while testConnection calls the bare factory directly. query takes a pooled
 * connection for the query's data source, registers that connection's collation sequences with the
 * execution environment, then lets the ERPConnection build the result set. testConnection picks
 * its check from the subtype that follows the "ERP-" prefix of the data source type.
 */
package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.DataProviderBase;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryStatisticsDecorator;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.erp.siebel.SiebelConnection;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ConnectionUtil;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class ERPDataProvider extends DataProviderBase implements IRelationalDataProvider
{
	//This is the connection selector for ERP
    private final IConnectionSelector connectionSelector;
    
    //Generic connection factory that contains statistics
    private final IConnectionFactory connectionFactory;
    
    // ERPConnectionFactory: it is the real factory that creates ERP connections
    private final ERPConnectionFactory erpConnectionFactory;
    
    /**
     * Subtypes recognised after the "ERP-" prefix; testConnection compares their names to that
     * suffix ignoring case.
     */
    public static enum ERPDataProviderType
	{
		SIEBEL,
		SAP,
		SFDC
	};
	
	//Constructor
    public ERPDataProvider(String instanceName, Properties properties)
    {
        super(instanceName, properties);
        this.connectionSelector = new ERPConnectionSelector(); 
        this.erpConnectionFactory = new ERPConnectionFactory();
        // Both factory fields wrap the same object: the decorated one is given to the pool, and
        // the bare one lets testConnection create and destroy connections without going through
        // the decorator.
        this.connectionFactory = new ConnectionFactoryStatisticsDecorator(erpConnectionFactory, getProviderInstanceName());
        
    }

    public void releaseImpl()
    {
    	//Empty
    }
    
    // Return the generic connectionFactory
    public IConnectionFactory getConnectionFactory()
    {
        return connectionFactory;
    }
    
    // Return the connectionSelector for ERP
    public IConnectionSelector getConnectionSelector()
    {
        return connectionSelector;
    }
    
    @Override
    public ITabularResultSet query(XDataContext context, SQLQueryArguments queryArgs) throws XQEException, LogonFailureException
    {
    	ERPLog.getLogger(LogLevel.TRACE).log("ErpLog ERPDataProvider.query");
        
        IExecutionEnvironment env = context.getEnvironment();

        // The pooled connection is found through the environment for the query's data source, and
        // is later passed to getResultSet along with the raw connection.
        IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(env, queryArgs.getDataSource());
        
        // The cast expects a connection made by the ERP factory; any other type fails here with a
        // ClassCastException.
        ERPConnection connection = (ERPConnection) pooledConnection.getConnection();

        // Set data source collation information in the environment
        env.registerDataSourceCollationInformation(
        		connection.getDatabaseCollationSequence(),
        		connection.getConnectionCollationSequence());
        
        // Return the result set built by the ERP connection
        ITabularResultSet resultSet = connection.getResultSet(context, pooledConnection, queryArgs, context.getNodeId(), this);
        
        return resultSet;    	
    }
    
    // Test ERP connection using standard XQE test connection
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
    {
    	ERPLog.getLogger(LogLevel.TRACE).log("ErpLog ERPDataProvider.testConnection");
    	
        IDataSource dataSource = theQueryArguments.getDataSource();
        Locale runLocale = theQueryArguments.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
		// The parameters carry the request's run locale; only the SAP and SFDC branches use them.
		ConnectionParameters connectionParameters = ConnectionUtil.createConnectionParameters(runLocale, dataSource);
    	boolean result = false;

		String erpPrefix = "ERP-";
        String fourSixString = dataSource.getType();
        // A type without the "ERP-" prefix skips every branch, leaves result false and so ends in
        // the failure exception below. Example: "ERP-Siebel" gives subType "Siebel", which matches
        // SIEBEL because case is ignored.
        if (fourSixString.startsWith(erpPrefix))
		{
			String subType = fourSixString.substring(erpPrefix.length());
			if (ERPDataProviderType.SIEBEL.name().equalsIgnoreCase(subType))
			{
				result = SiebelConnection.testConnection(theQueryArguments);
			}
			else if (ERPDataProviderType.SAP.name().equalsIgnoreCase(subType))
			{
				// For SAP, success means a connection could be created; it is made directly rather
				// than borrowed from the pool and is destroyed at once through the same factory.
				ERPConnection connection = (ERPConnection)this.erpConnectionFactory.createConnection(connectionParameters);
				erpConnectionFactory.destroyConnection(connection);
		        result = true;
			}
			else if (ERPDataProviderType.SFDC.name().equalsIgnoreCase(subType))
			{
				// SFDC is tested the same way as SAP.
				ERPConnection connection = (ERPConnection)this.erpConnectionFactory.createConnection(connectionParameters);
				erpConnectionFactory.destroyConnection(connection);
		        result = true;
			}
			else
			{
				// Any other ERP subtype falls back to the generic ERPConnection test.
				result = ERPConnection.testConnection(theQueryArguments);
			}
		}
        
		// Failure is reported by throwing, not through the returned list; the isOn check keeps the
		// message string from being built when logging is off.
		if (!result)
        {
            if (ERPLog.getLogger().isOn())
            {
            	ERPLog.getLogger().log("Error in test-connection for data-source: " + dataSource);
            }
            
            throw new XQERuntimeException(XQEMessageKeys.DS_DataSourceConnectionFailure);
        }
        
        // On success the method returns null rather than a message list, so callers must accept a
        // null result.
        return null;
    }

	// borrow from connectionPool with custom connectionSelector and connection factory
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters, IExecutionEnvironment executionEnvironment)
    {
		// New connections made for this borrow go through the statistics decorator, not the bare
		// ERP factory.
		return executionEnvironment.getConnectionPool().borrowConnection(
				getProviderInstanceName(),
				connectionParameters,
				connectionSelector,
				connectionFactory
				);
    }    
}
