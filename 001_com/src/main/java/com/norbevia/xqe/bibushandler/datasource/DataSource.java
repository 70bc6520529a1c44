package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMConnection;
import com.norbevia.xqe.bibushandler.content.ICMDataSource;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.AbstractDataSource;
import com.norbevia.xqe.data.model.AmbiguousConnectionException;
import com.norbevia.xqe.data.model.ConnectionNotFoundException;
import com.norbevia.xqe.data.model.DataSourceNotFoundException;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.providers.SimpleDataSourceConnection;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataSource extends AbstractDataSource
{
	protected static final String DEFAULT_NAME_PROPERTY = "defaultName";
	protected static final String CREDENTIALS_PROPERTY = "credentials";
	protected static final String CONNECTION_STRING_PROPERTY = "connectionString";
	protected static final String SEARCH_PATH_PROPERTY = "searchPath";
	protected static final String IDENTITY_PROPERTY = "identity";
	protected static final String TYPE_PROPERTY = "type";
	private static final String NAME = "name";
	protected static final String VALUE_PROPERTY = "value";

	private static final String NSGENERAL_FILE_NAME = "nsgeneral.xml";

	/**
	 * Connection string placed in the map for every ROLAP data source taken from the repository.
	 */
	private static final String ROLAP_CONN_STR = ";LOCAL;RO;";

	/**
	 * Marker that identifies a JDBC connection string; see the JDBC filtering in
	 * prepareConnections.
	 */
	private static final String JDBC_STR = "URL=jdbc:";

	public static final String ROLAP_DISAMBIGUATION_NAME = "DynamicCubes";

	public static final String STRING_CM_DATASOURCE_NAME = "mCMDataSourceName";
	//name of data source as defined on Bibus
	private String mCMDataSourceName;

	//map of connections keyed by names defined on Bibus
	private Map<String, IDataSourceConnection> connections;
	/**
	 * Guards the connections map, which is built lazily by prepareConnections and may be replaced
	 * by setConnectionsMap.
	 */
	private ReadWriteLock connectionListLock = new ReentrantReadWriteLock();

	public DataSource(final String theName, final String theCMDataSourceName, final String theType,
			Map<String, Object> theMetadataProperties)
	{
		super(theName, theType, theMetadataProperties);
		mCMDataSourceName = theCMDataSourceName;
		if (LOGGER.isOn())
		{
			LOGGER.log("Create new " + this.toString());
		}

		/**
		 * If this is a ROLAP path then set up the connection properties
		 * immediately to make sure they are consistent. If this isn't a ROLAP
		 * path (or is a dummy DS then do this lazily.
		 */
		if (isROLAP() && !isDummy())
		{
			// ROLAP sources build their connections at once; needs an execution environment on
			// this thread, since prepareConnections uses it when it goes to the repository.
			prepareConnections((ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment());
		}
	}

	/**
	 * Reads the optional "isDummy" metadata flag; absent means false, and a non-Boolean value
	 * raises a ClassCastException.
	 */
	private boolean isDummy()
	{
		Object value = this.getMetadataProperties().get("isDummy");
		if (value != null)
			return (Boolean)value;
		return false;
	}

	public DataSource(final String theName, final String theCMDataSourceName, final String theType)
	{
		super(theName, theType, null);
		mCMDataSourceName = theCMDataSourceName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCMDataSourceName()
	{
		return mCMDataSourceName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCMDataSourceName(String cmDSName)
	{
		mCMDataSourceName = cmDSName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDataSourceConnection getDataSourceConnection()
	{
		// get execution environment
		ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();

		if (env == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
		}

		prepareConnections(env);

		connectionListLock.readLock().lock();
		try {
			// check if connection name has been already resolved in the environment
			String connectionName = env.resolveDataSourceConnectionName(getCMDataSourceName());

			if (connectionName != null)
			{
				// return resolved connection
				IDataSourceConnection connection = connections.get(connectionName);
				if (connection != null)
				{
					return connection;
				}

				// throw exception if not found DataSourceException
				else
				{
					// With exactly one connection it is used whatever its name, so a
					// single-connection source never fails on a name mismatch.
					if (connections.size() == 1)
					{
						// the only connection is used even if its name does not match
						return connections.values().iterator().next();
					}
					throw new ConnectionNotFoundException(this, env.getConnectionSearchPath(), connectionName);
				}
			}
			else
			{
				// With no resolved name: one connection is returned, none throws not-found, and
				// several throw ambiguity unless a relational query runs under ROLAP and one is
				// named DynamicCubes, compared without case.
				int numConnections = connections.size();
				if (numConnections > 1) {
					if (ROLAPContext.isRelQueryExecuting()) {
						for(String name: connections.keySet()) {
							if ( name.equalsIgnoreCase(ROLAP_DISAMBIGUATION_NAME)) {
								// Take the one called DynamicCubes
								return connections.get(name);
							}
						}
					}
					throw new AmbiguousConnectionException(this, new ArrayList<String>(connections.keySet()));
				} else if ( numConnections < 1 ) {
					throw new ConnectionNotFoundException(this, env.getConnectionSearchPath());
				}
				// no connection name -> return first connection (only one)
				IDataSourceConnection conn = connections.values().iterator().next();
				return conn;
			}
		} finally {
			connectionListLock.readLock().unlock();
		}
	}

	/**
	 * Replaces the map wholesale under the write lock; a null map makes the next
	 * prepareConnections build it again.
	 */
	public void setConnectionsMap(Map<String, IDataSourceConnection> newConnections) {
		connectionListLock.writeLock().lock();
		try {
			connections = newConnections;
		} finally {
			connectionListLock.writeLock().unlock();
		}
	}
	
	/**
	 * Retrieve the connection info based upon the properties supplied at
	 * creation time.
	 *
	 * @param env
	 *            execution environment object
	 */
	private void prepareConnections(ExecutionEnvironment env)
	{
		// Cheap check under the read lock so that callers after the first one skip the write lock.
		connectionListLock.readLock().lock();
		try {
			if (connections != null)
				return;
		} finally {
			connectionListLock.readLock().unlock();
		}

		// Another thread may build the map between releasing the read lock and taking this write
		// lock, and the build below does not check again, so it can run twice and the later map
		// wins.
		connectionListLock.writeLock().lock();
		try {
			/*
			 * Create using the Flat3Map implementation since we may have a few
			 * (but not a lot) of entries. The map is declared as the interface
			 * type so that no Flat3Map specific methods are called.
			 */
			connections = MapCast.uncheckedCast(new Flat3Map());

			// If metadata properties contain connection string information then
			// this was pre-processed into this object so use it now.
			String connectionString = (String)this.getMetadataProperties().get(CONNECTION_STRING_PROPERTY);
			// A connection string already in the metadata gives one connection keyed by the data
			// source name, and the repository is never consulted.
			if (connectionString != null)
			{
				DataSourceConnection connection = new DataSourceConnection(getName(), connectionString, this);
				connections.put(getName(), connection);
				return;
			}

			// if nsgeneral is set, connect to Framework Manager directly
			File nsGeneralFile = getNsGeneral();
			// An nsgeneral.xml file in the bin directory takes precedence over the repository.
			if (nsGeneralFile != null)
			{
				// retrieve data source connections from local nsgeneral file
				retrieveDataSourceConnectionsFromFile(env, nsGeneralFile);
			}
			else
			{

				ICMDataSource ds = null;

				// retrieve data source from Bibus repository
				// (Norbevia Platform)
				ds = ContentManager.getDataSource(env.getRequestEnvironment(), getCMDataSourceName());

				// throw exception if not found
				if (!ds.exist())
				{
					throw new DataSourceNotFoundException(this);
				}

				// Connection info
				if (this.isROLAP())
				{
					// For a ROLAP connection, so put the hardcoded string into
					// the map so it can be used.
					connections.put("ROLAPConnection", new SimpleDataSourceConnection(ROLAP_CONN_STR, null));
					return;
				}
				else
				{

					// retrieve data source connection from Bibus repository
					Collection<ICMConnection> conns = ds.getConnections();
					
					/*
					 * If any enabled JDBC connection is defined, only the JDBC
					 * connections are used and the other connections are skipped.
					 */
					boolean jdbcConnectionsDefined = false;
					// First pass only decides whether any enabled JDBC connection exists; the
					// second pass needs that answer before it adds any entry.
					for (ICMConnection conn : conns)
					{
						String cs = conn.getConnectionString();
						if (!conn.isDisabled() && cs.contains(JDBC_STR))
						{
							jdbcConnectionsDefined = true;
						}
					}

					// Enabled connections keyed by default name; a duplicate name replaces the
					// earlier entry, and when JDBC is present non-JDBC connections are left out.
					for (ICMConnection conn : conns)
					{
						String cs = conn.getConnectionString();
						if (!conn.isDisabled())
						{
							DataSourceConnection connection = new DataSourceConnection(conn.getDefaultName(), conn.getSearchPath(), cs, this,
									conn.getNamespace(), conn.getIsolationLevel(), conn.getApiToken());

							// keep only JDBC connections when any are defined
							if (jdbcConnectionsDefined)
							{
								if (cs.contains(JDBC_STR))
								{
									connections.put(conn.getDefaultName(), connection);
								}
							}
							else
							{
								connections.put(conn.getDefaultName(), connection);
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
			connections = null;
			throw e;
		} finally {
			connectionListLock.writeLock().unlock();
		}
	}

	/**
	 * Get java File representing nsgeneral.xml
	 *
	 * @return File object for nsgeneral.xml
	 */
	private File getNsGeneral()
	{
		// get path to config file
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

		String binDir = configuration.getBinDirectory();

		StringBuilder strFileNameBuf = new StringBuilder();
		strFileNameBuf.append(binDir);
		strFileNameBuf.append(File.separator);
		strFileNameBuf.append(NSGENERAL_FILE_NAME);

		File nsGeneralFile = new File(strFileNameBuf.toString());

		// A missing file gives null, which the caller takes as the signal to use the repository.
		if (!nsGeneralFile.exists())
		{
			return null;
		}

		return nsGeneralFile;
	}

	/**
	 * use file-based direct connection to Framework Manager instead of
	 * talking to Bibus
	 *
	 * @param env
	 *            execution environment
	 * @param connectionsFile
	 *            file name
	 */
	private void retrieveDataSourceConnectionsFromFile(ExecutionEnvironment env, final File connectionsFile)
	{
		DataSourceConnectionFromFile connection = new DataSourceConnectionFromFile(getCMDataSourceName(), connectionsFile);

		// check if connection exists
		if (connection.getConnectionString(null) != null)
		{
			connections.put(getName(), connection);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("DataSource[name=");
		buffer.append(getName());
		buffer.append(", cmDataSourceName=");
		buffer.append(getCMDataSourceName());
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public Element asXML()
	{
		ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		if (env == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
		}

		Element dataSourceElement = DocumentHelper.createElement("dataSource");

		Element nameElement = dataSourceElement.addElement("name");
		nameElement.addAttribute(VALUE_PROPERTY, this.getCMDataSourceName());

		Element typeElement = dataSourceElement.addElement(TYPE_PROPERTY);
		// Falls back to the "interface" metadata property, then "?", so the type element always
		// has a value.
		if (null != this.type)
		{
			typeElement.addAttribute(VALUE_PROPERTY, this.type);
		}
		else
		{
			String modelType = (String)this.getMetadataProperties().get("interface");

			if (null == modelType)
			{
				modelType = "?";
			}

			typeElement.addAttribute(VALUE_PROPERTY, modelType);
		}

		// force connection list generation; if that fails, as for a fault about this data
		// source, the element is returned without connections
		try {
			prepareConnections(env);
		} catch (RuntimeException e) {
			return dataSourceElement;
		}

		connectionListLock.readLock().lock();
		try {

			// sort connections by name
			SortedMap<String, IDataSourceConnection> sortedConnections = new TreeMap<String, IDataSourceConnection>(String.CASE_INSENSITIVE_ORDER);
			sortedConnections.putAll(this.connections);

			Iterator<IDataSourceConnection> it = sortedConnections.values().iterator();
			while (it.hasNext())
			{
				IDataSourceConnection connection = it.next();
				dataSourceElement.add(connection.asXML());
			}

		} finally {
			connectionListLock.readLock().unlock();
		}

		return dataSourceElement;
	}

	public static DataSource getOrAdd(ExecutionEnvironment env, Element node)
	{
		DataSource result = null;
		String modelPath = env.getRequestEnvironment().getModelPath();
		String name = node.attributeValue(STRING_CM_DATASOURCE_NAME);
		String type = node.attributeValue(TYPE_PROPERTY);

		// Returns null unless model path, name and type are all present.
		if (modelPath != null && name != null && type != null)
		{
			result = (DataSource)env.getOrAddDataSource(modelPath, name, type, null);
		}
		return result;

	}

	@Override
	public void persistAttributeProperties(final XQEPersistContext ctx)
	{
		super.persistAttributeProperties(ctx);
		if ( mCMDataSourceName != null) 
			ctx.property(STRING_CM_DATASOURCE_NAME, getCMDataSourceName());
	}

	@Override
	public void persistElementProperties(final XQEPersistContext ctx)
	{
		super.persistElementProperties(ctx);
	}

	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		super.restoreElementProperty(ctx, node, inputNode);
	}

	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
	{
		String attname = att.getName();
		// The repository data source name is restored here; every other attribute goes to the
		// superclass.
		if (attname.equals(STRING_CM_DATASOURCE_NAME))
		{
			Object value = ctx.attributeValue(att);
			this.mCMDataSourceName = (String)value;
		}
		else
		{
			super.restoreAttributeProperty(ctx, att, inputNode);
		}
	}
}
