/*
 * Finds collation sequence, database charset and capabilities for data sources, either from caches
 * or by borrowing a pooled connection, and also parses and builds semicolon-separated connection
 * strings. connect first tries the cache path and borrows a real connection only when that fails;
 * either way it registers collation information with the execution environment. Both capabilities
 * lookups share a static map of Gate objects keyed by CapabilitiesKey. When several threads miss
 * the ProviderCapabilites cache together, one computes while the others wait up to 20 seconds,
 * then re-check the cache and compute themselves if it is still empty.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.bibushandler.datasource.DataSourceCapabilities;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.json.JSONAssemblyHelper;
import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.model.CapabilitiesKeyParts;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.TraceRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCDataProvider;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.util.concurrent.Gate;
import com.norbevia.xqerdp.flint.FlintDataProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;

 /**
 * Utility routines for working with Connections
 */
 
public class ConnectionUtil 
	{
    public static final char SEMICOLON = ';';
    public static final String SEMICOLON_STR = ";"; 
    public static final String EQUALS_STR = "=";
    public static final String JSON_CONNSTR_SIGNATURE = ";LOCAL;JSON;";
	/**
	 * Holds one Gate per capabilities key that is being computed right now; the computing thread
	 * adds it with putIfAbsent and removes and opens it in a finally block, so waiters are
	 * released even if computation throws.
	 */
	private static final ConcurrentMap<CapabilitiesKey,Gate> CAPABILITIES_GATE = new ConcurrentHashMap<CapabilitiesKey,Gate>();
	/**
	 * After this many seconds a waiter stops waiting and computes on its own, so slow creation can
	 * cost duplicate work but cannot block a thread forever.
	 */
	private static final long DEFAULT_WAIT_TIME = 20; // Seconds to wait for another thread to create capabilities

	/**
	 * On a cache hit only the database collation is registered and no connection is borrowed.
	 * Otherwise columnar capabilities are set up first (for other types that call just returns
	 * null), then a connection is borrowed, both collation sequences are registered, and the
	 * connection goes back to the pool.
	 */
	public static void connect(IExecutionEnvironment env, IDataSource dataSource)
		{
		
		if (setCollationSequenceFromCache(env, dataSource))
			{
			return;
			}
		
		getCapabilitiesFromColumnarConnection(dataSource);
		
		IPooledConnection pooledConnection = getPooledConnection(env, dataSource);
		
		AbstractConnection connection = (AbstractConnection)pooledConnection.getConnection();

		if (null != connection)
			{
			env.registerDataSourceCollationInformation(connection.getDatabaseCollationSequence(), connection.getConnectionCollationSequence());
			}
		pooledConnection.returnConnection();
		}
	
	/**
	 * result is an out parameter and must have at least one element; on a hit the charset, the
	 * second half of the cached pair, is written to result[0] and true is returned; on a miss
	 * result is left untouched.
	 */
	public static boolean getDatabaseCharsetFromCache(IExecutionEnvironment env, IDataSource dataSource, String[] result)
		{
		
		Pair pair = getCollationSequenceAndCharsetFromCache(env, dataSource);
		if (null != pair)
			{
			result[0] = (String)pair.getSecond();
			return true;
			}
		else
			{
			return false;
			}
		}
	
	// Try to get the collation without creating a connection
	private static boolean setCollationSequenceFromCache(IExecutionEnvironment env, IDataSource dataSource)
		{
		Pair pair = getCollationSequenceAndCharsetFromCache(env, dataSource);
		
		if (null == pair)
			{
			return false;
			}
		
		// The cache supplies only the database collation, so the connection collation is
		// registered as null.
		env.registerDataSourceCollationInformation((String)pair.getFirst(), null);
		
		return true;
		
		}
		
	/**
	 * Returns null whenever the caller must fall back to a real connection: non-JDBC and non-Flint
	 * types, an unexpected provider class, a JDBC connection that is not a model connection,
	 * missing capabilities, a signon that is not username/password, or no user id.
	 */
	private static Pair getCollationSequenceAndCharsetFromCache(IExecutionEnvironment env, IDataSource dataSource)
		{
		if (!DataSourceTypeEnum.isJDBC(dataSource.getType()) && !DataSourceTypeEnum.isFlint(dataSource.getType()))
			{
			return null;
			}
		IDataProvider provider = ProviderManager.getInstance().getProvider(dataSource.getType());
		
		// The trace wrapper is removed first so the instanceof checks below see the underlying
		// provider.
		if (provider instanceof TraceRelationalDataProvider)
			{
			provider = ((TraceRelationalDataProvider)provider).getProvider();
			}
		
		if (!(provider instanceof JDBCDataProvider) && !(provider instanceof FlintDataProvider))
			{
			return null;
			}
		
		if (provider instanceof FlintDataProvider)
			{
			// Flint data sources get their capabilities set before the lookup, which is keyed by
			// connection string alone with a null user.
			getCapabilitiesFromColumnarConnection(dataSource);
			return ((FlintDataProvider)provider).getDBCollationSequenceAndCharset(getConnectionString(dataSource), null);
			}
		
		// Only handle non-impersonated JDBC
		IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
		
		if (null != dsConnection && dsConnection.isModelConnection())
			{
			// Have to get the capabilities too
			IDataSourceCapabilities capabilities = ConnectionUtil.getCapabilitiesFromJDBCConnection(env, dataSource);
				
			if (null == capabilities)
				{
				return null;
				}
				
			// Capabilities are attached to the data source here, even if a later check still
			// returns null.
			dataSource.setCapabilities(capabilities);			
			String userId = null;
			if (dsConnection.hasResolvedSignon())
				{
				IDataSourceConnectionSignon dataSourceConnectionSignon = dsConnection.getSignon();
				
				if (null != dataSourceConnectionSignon &&
						dataSourceConnectionSignon instanceof IUsernamePasswordSignon)
					{
					userId = ((IUsernamePasswordSignon)dataSourceConnectionSignon).getUserName();
					}
				else
					{
					return null;
					}
				}
			else  // MO connection
				{
				// With no resolved signon, the user id comes from the connection element or
				// credential instead.
				userId = dsConnection.getDBUserNameFromConnectionElementOrCredential();
				}
			
			if (null == userId)  // We have a credential connection
				{
				return null;
				}
						
			return ((JDBCDataProvider)provider).getDBCollationSequenceAndCharset(getConnectionString(dataSource), userId);
			}
		else
			{
			return null;
			}
		}
		
	public static AbstractConnection getConnection(IExecutionEnvironment env, IDataSource dataSource)
	{
	    return (AbstractConnection)getPooledConnection(env, dataSource).getConnection();
	}
	
	/**
	 * The provider is chosen by data source type; the caller owns the borrowed connection and has
	 * to give it back with returnConnection.
	 */
	public static IPooledConnection getPooledConnection(IExecutionEnvironment env, IDataSource dataSource)
		{
	    IDataProvider provider = ProviderManager.getInstance().getProvider(dataSource.getType());

	    // The parameters carry the data source and the request's run locale.
	    ConnectionParameters parameters = createConnectionParameters(env.getRequestEnvironment().getRunLocale(), dataSource);

	    IPooledConnection pooledConnection = provider.borrowConnection(parameters, env);
	    
	    return pooledConnection;
		}
	
	public static ConnectionParameters createConnectionParameters(Locale runLocale, IDataSource dataSource)
    {
	    ConnectionParameters parameters = new ConnectionParameters();
	    parameters.put(new DataSourceParameter(dataSource));
	    parameters.put(new RunLocaleParameter(runLocale, false));
	    return parameters;
    }

    /**
     * The data source must have a data source connection; a null one causes a NullPointerException
     * here.
     */
    public static String getConnectionString(IDataSource dataSource)
		{
		IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
		
		return dsConnection.getConnectionString(null);
		}

	//Get capabilities from a pooled JDBC connection, shared per connection string
	public static IDataSourceCapabilities getCapabilitiesFromJDBCConnection(IExecutionEnvironment executionEnv, IDataSource dataSource) throws DataSourceException
	{
		// Non-JDBC types get null without touching the cache or the gates.
		if ( ! DataSourceTypeEnum.isJDBC(dataSource.getType()) ) return null;
		
		String connectionString = getConnectionString(dataSource);
		
		ProviderCapabilites providerCapabilitesInstance = ProviderCapabilites.getInstance();
		// The key is built only from the connection string, so data sources with the same
		// connection string share one capabilities object.
		CapabilitiesKey capabilitiesKey = new CapabilitiesKey(null,null,null,connectionString);
		
		IDataSourceCapabilities capabilities = providerCapabilitesInstance.getCapabilities(capabilitiesKey);
		if ( null == capabilities )
		{
			Gate newGate = new Gate();
			
			// putIfAbsent decides the roles: null means this thread won and closes its gate so
			// that later arrivals block; non-null means another thread is already computing.
			Gate gate = CAPABILITIES_GATE.putIfAbsent(capabilitiesKey, newGate);
			
			if ( null == gate )
			{
				gate = newGate;
				gate.close();
			}
			else
			{
				try
					{
					// An interrupt and a timeout end the wait the same way, by re-checking the
					// cache below.
					gate.await(DEFAULT_WAIT_TIME, TimeUnit.SECONDS);
					}
				catch (InterruptedException ix)
					{
					//Do nothing
					}
					
				capabilities = providerCapabilitesInstance.getCapabilities(capabilitiesKey);
				// If the cache is still empty, this waiter computes the capabilities itself
				// without placing a new gate.
				if ( null != capabilities ) return capabilities;
				// else, do our own.
			}
			
			IPooledConnection pooledConnection = null;
			try
				{
				pooledConnection = getPooledConnection(executionEnv, dataSource);
				JDBCConnection jdbcConnection = (JDBCConnection)pooledConnection.getConnection();
				// The capabilities are read from a live JDBC connection; the finally block returns
				// that connection even if reading throws.
				capabilities = jdbcConnection.getCapabilities();
				}
	        finally
	            {
	            if (pooledConnection != null)
	                {
	                pooledConnection.returnConnection();
	                }
		        
	            // Any thread that computed, whether the gate owner or a waiter that gave up,
	            // removes whatever gate is mapped to this key and opens it, so later callers place
	            // a fresh gate.
	            gate = CAPABILITIES_GATE.remove(capabilitiesKey);
	            if (null != gate) gate.open();
		        }
		}
		
		return capabilities;
	}
	
	/**
	 * Only columnar and Flint types qualify; every other type gets null.
	 */
	public static IDataSourceCapabilities getCapabilitiesFromColumnarConnection(IDataSource dataSource)
		{
		if (!DataSourceTypeEnum.isColumnar(dataSource.getType()) && !DataSourceTypeEnum.isFlint(dataSource.getType()))
			{
			return null;
			}

		return getCapabilitiesFromNonJDBCConnection(dataSource);
		}
		
	/**
	 * Only data sources whose metadata properties hold a non-null "isDummy" entry qualify,
	 * whatever that entry's value.
	 */
	public static IDataSourceCapabilities getCapabilitiesFromDummyDataSource(IDataSource dataSource)
		{
		if (dataSource.getMetadataProperties().get("isDummy") == null)
			{
			return null;
			}
		
		return getCapabilitiesFromNonJDBCConnection(dataSource);
		}
	
	private static IDataSourceCapabilities getCapabilitiesFromNonJDBCConnection(IDataSource dataSource)
		{	
		ProviderCapabilites providerCapabilitesInstance = ProviderCapabilites.getInstance();
		// The key uses the type with null key parts, so every data source of one type shares one
		// capabilities object.
		CapabilitiesKey capabilitiesKey = new CapabilitiesKey(dataSource.getType(), CapabilitiesKeyParts.NULL_KEY_PARTS, null);
		
		IDataSourceCapabilities capabilities = providerCapabilitesInstance.getCapabilities(capabilitiesKey);
		if ( null == capabilities )
			{
			Gate newGate = new Gate();
			
			Gate gate = CAPABILITIES_GATE.putIfAbsent(capabilitiesKey, newGate);
			
			if ( null == gate )
				{
				gate = newGate;
				gate.close();
				}
			else
				{
				try
					{
					gate.await(DEFAULT_WAIT_TIME, TimeUnit.SECONDS);
					}
				catch (InterruptedException ix)
					{
					//Do nothing
					}
					
				capabilities = providerCapabilitesInstance.getCapabilities(capabilitiesKey);
				if ( null != capabilities )
					{
					// A waiter that finds cached capabilities also attaches them to its own data
					// source.
					dataSource.setCapabilities(capabilities);	
					return capabilities;
					}
				// else, do our own.
				}
			
	        try
	            {
	        	// The capabilities are built from the data source object itself rather than from a
	        	// borrowed connection.
	        	capabilities = new DataSourceCapabilities(dataSource);
	            }
	        finally
	            {
	            gate = CAPABILITIES_GATE.remove(capabilitiesKey);
	            if (null != gate) gate.open();
	            }
		}
		
		// Reached when the cache was hit at first or this thread computed the capabilities; in
		// both cases they are attached to the data source.
		dataSource.setCapabilities(capabilities);	
		return capabilities;
    }
	
	//
	// True if the connectionString indicated is pointing to an 
	// assembly of connections (or representing it)
	//
	public static final boolean pointsToAnAssemblyOfConnections(String connectionString)
	{
		// Example: "X=1;ASSEMBLY=true" gives ["ASSEMBLY","true"], and the case-insensitive compare
		// returns true; a bare "ASSEMBLY" with no value yields null and returns false.
		String[] assemblyKeyValuePair = extractKeyValuePair(connectionString,"ASSEMBLY");
		
		if ( assemblyKeyValuePair != null && assemblyKeyValuePair[1].compareToIgnoreCase("TRUE") == 0 ) return true;
		return false;
	}
	
	//
	// connectionString: a semi-colon separated list of Key=Value or Key pairs
	// Get array containing keyValuePair , null if not found or couldn't be separated or connectionString is null
	//
	public static final String[] extractKeyValuePair( String connectionString , String key )
	{

		if ( null == connectionString || null == key ) return null;

		// The key is found by a plain substring search from its first occurrence, not by token
		// boundary, so the match can begin inside a longer key name.
		int kvStartIndx = connectionString.indexOf(key);
		if ( kvStartIndx == -1 ) return null;

		// The pair runs to the next semicolon, or to the end of the string. Example:
		// "A=1;URL=x;B=2" with key "URL" gives "URL=x", which becomes ["URL","x"].
		int kvEndIndx = connectionString.indexOf(SEMICOLON, kvStartIndx);
		
		String[] keyValuePair = new String[0];

		if ( kvEndIndx != -1 )
			keyValuePair = connectionString.substring(kvStartIndx, kvEndIndx).split(EQUALS_STR);
		else
			keyValuePair = connectionString.substring(kvStartIndx).split(EQUALS_STR);

		// Exactly two parts are required. A bare key, "K=" (split drops trailing empty strings,
		// leaving one part) and a value containing '=' all yield null.
		if ( keyValuePair.length != 2 ) return null;
	
		return keyValuePair;
	}
	
	//
	// connectionString: a semi-colon separated list of Key=Value pairs
	// keys: a list of keys we are interested in
	//
	public static final Map<String,Object> extractKeyValuePairs(String connectionString, Collection<String> keys)
	{
		// Returns null when keys is null or no key is found, never an empty map.
		if ( null == keys ) return null;
		Map<String,Object> properties = new HashMap<String,Object>();
	
		for ( String key: keys )
		{
			String[] keyValuePair = extractKeyValuePair(connectionString,key);
			if ( keyValuePair != null ) properties.put(keyValuePair[0],keyValuePair[1]);
		}
		if ( properties.isEmpty() ) return null;

		return properties;
	}
	
	public static final Map<String,Object> extractKeyValuePairs(String connectionString)
	{
		if ( null == connectionString ) return null;

		// Tokens without '=' are skipped, and each token is split at its first '=', so values may
		// contain '='. Example: "A=1;B;C=x=y" gives {A=1, C=x=y}, and a later duplicate key
		// overwrites an earlier one.
		String[] tokens = connectionString.split(SEMICOLON_STR);
		Map<String,Object> properties = new HashMap<String,Object>();
	
		for ( String token: tokens )
		{
			if ( token.contains(EQUALS_STR) )
			{
				String key = token.substring(0, token.indexOf(EQUALS_STR));
				String value = token.substring(key.length() + 1);
		
				properties.put(key, value);
			}

		}
		if ( properties.isEmpty() ) return null;

		return properties;
	}
	
	public static final String generateConnectionString(JSONAssemblyHelper jsonAssembly, JSONObject jsonDataset) 
	{
		if ( null == jsonAssembly || null == jsonDataset ) return null;
		
		StringBuilder sb = new StringBuilder();
		// The result always starts with the JSON signature and URL; SCHEMA, METHOD, DATA,
		// MIME_TYPE and PATH follow, each after a semicolon and only when non-null. Example:
		// ";LOCAL;JSON;URL=u;METHOD=GET".
		sb.append(JSON_CONNSTR_SIGNATURE);

		sb.append("URL");
		sb.append(ConnectionUtil.EQUALS_STR);
		sb.append(jsonAssembly.getDatasetURL(jsonDataset));
		
		if ( null != jsonAssembly.getDatasetSchema(jsonDataset) )
		{
			sb.append(ConnectionUtil.SEMICOLON);
			sb.append("SCHEMA");
			sb.append(ConnectionUtil.EQUALS_STR);
			sb.append(jsonAssembly.getDatasetSchema(jsonDataset).toString());
		}
		
		if ( null != jsonAssembly.getRequestMethod(jsonDataset) )
		{
			sb.append(ConnectionUtil.SEMICOLON);
			sb.append("METHOD");
			sb.append(ConnectionUtil.EQUALS_STR);
			sb.append(jsonAssembly.getRequestMethod(jsonDataset).toString());
		}
		
		if ( null != jsonAssembly.getData(jsonDataset) )
		{
			sb.append(ConnectionUtil.SEMICOLON);
			sb.append("DATA");
			sb.append(ConnectionUtil.EQUALS_STR);
			sb.append(jsonAssembly.getData(jsonDataset).toString());
		}
		
		if ( null != jsonAssembly.getDatasetMimeType(jsonDataset) )
		{
			sb.append(ConnectionUtil.SEMICOLON);
			sb.append("MIME_TYPE");
			sb.append(ConnectionUtil.EQUALS_STR);
			sb.append(jsonAssembly.getDatasetMimeType(jsonDataset).toString());
		}
		
		if ( null != jsonAssembly.getDatasetPathExpression(jsonDataset , null) )
		{
			sb.append(ConnectionUtil.SEMICOLON);
			sb.append("PATH");
			sb.append(ConnectionUtil.EQUALS_STR);
			sb.append(jsonAssembly.getDatasetPathExpression(jsonDataset , null).toString());
		}
		return sb.toString();

	}

}
