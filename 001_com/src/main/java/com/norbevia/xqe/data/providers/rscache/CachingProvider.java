/*
 * Wraps an IOLAPDataProvider so that MDX queries go through a result set cache, while connection,
 * metadata, naming and resource calls pass straight to the wrapped provider. query hands each
 * request to a CachedResultSet built around this wrapper, and queryRealProvider runs a query
 * directly on the wrapped provider. getCubeRevision supplies a revision stamp per cube, keyed by
 * the wrapped provider's getCubeUniqueId. It refreshes that stamp from cube metadata at most once
 * per cubeUpdateCheckPeriod milliseconds. All threads using the wrapper share the map of
 * revisions, so the lookup relies on putIfAbsent and per-entry update flags.
 */
package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.rscache.pool.CubeRevisionParameter;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqe.util.xml.serializer.DefaultProcessor;
import com.norbevia.xqe.util.xml.serializer.Processor;

import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CachingProvider implements IOLAPDataProvider 
{
    /**
     * Not final because release clears it; after release the delegating methods here dereference
     * null, so the wrapper must not be used again.
     */
    private IOLAPDataProvider       provider;
    
    /**
     * Minimum age in milliseconds, compared with differences of System.currentTimeMillis, before a
     * cached cube revision is looked up again.
     */
    private final long              cubeUpdateCheckPeriod;
    /**
     * Keyed by cube unique id; each entry holds the last revision read for that cube, when it was
     * checked and whether a refresh is running.
     */
    private final ConcurrentMap<Object, CachedCubeRevision> cubeUpdateLastCheckTime;

    public CachingProvider(IOLAPDataProvider theProvider) {
    	XQELogger logger = RSCacheLog.getProviderLogger();
        if(logger.isOn(LogLevel.INFO)) {
            logger.log(LogLevel.INFO, "Creating CachingProvider for OLAPDataProvider: " + theProvider.getProviderInstanceName());
        }

        provider = theProvider;
        
        cubeUpdateLastCheckTime = new ConcurrentHashMap<Object, CachedCubeRevision>();
        // Long.valueOf throws NumberFormatException when the property is missing or not an
        // integer, so the wrapped provider must define it.
        cubeUpdateCheckPeriod = Long.valueOf(provider.getProperty("cubeUpdateCheckPeriod"));
    }
 
    @Override
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
    {
        return provider.testConnection(theQueryArguments);
    }

    @Override
    public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments theQueryArguments)
    {
        return provider.getMetadataProvider(theQueryArguments);
    }

    @Override
    public ICubeResultSet query(XDataContext dataContext, MDXQueryArguments queryArguments)
    {
        // Wrap the actual query so that it goes through the ResultSet cache
    	XQELogger logger = RSCacheLog.getProviderLogger();
        if(logger.isOn(LogLevel.INFO)) {
            logger.log(LogLevel.INFO, "Creating CachedResultSet for arguments " + queryArguments.toString());
        }

        // initialize is called before the result set is returned; no query is sent to the wrapped
        // provider here.
        CachedResultSet resultSet = new CachedResultSet(dataContext, this, queryArguments);
        resultSet.initialize();
        return resultSet;
    }

    @Override
    public ConnectionParameters createConnectionParameters(IExecutionEnvironment env,
            MDXQueryArguments queryArgs)
    {
        return provider.createConnectionParameters(env, queryArgs);
    }

    @Override
    public IConnectionSelector getConnectionSelector(String providerType,
            Object securityContext)
    {
        return provider.getConnectionSelector(providerType, securityContext);
    }

    @Override
    public Object getSecurityContext(ConnectionParameters params)
    {
        return provider.getSecurityContext(params);
    }

    // Execute the query using the real provider
    ICubeResultSet queryRealProvider(XDataContext dataContext, MDXQueryArguments queryArguments)
    {
    	XQELogger logger = RSCacheLog.getProviderLogger();
        if(logger.isOn(LogLevel.INFO)) {
            logger.log(LogLevel.INFO, "Querying real provider with arguments " + queryArguments.toString());
        }
        return provider.query(dataContext, queryArguments);
    }
    
    @Override
    public String getProperty(String propertyName)
    {
        return provider.getProperty(propertyName);
    }

    @Override
    public String getProviderInstanceName()
    {
        return provider.getProviderInstanceName();
    }

    @Override
    public String norbeviaUNToNativeUN(String providerType, IHierarchy hierarchy, String norbeviaUN)
    {
        return provider.norbeviaUNToNativeUN(providerType, hierarchy, norbeviaUN);
    }

    @Override
    public String nativeUNToNorbeviaUN(String providerType, String nativeUN)
    {
        return provider.nativeUNToNorbeviaUN(providerType, nativeUN);
    }

    @Override
    public IConnectionFactory getConnectionFactory()
    {
        return provider.getConnectionFactory();
    }

    @Override
    public IPooledConnection borrowConnection(ConnectionParameters connParams, 
            IExecutionEnvironment executionEnvironment)
    {
        return provider.borrowConnection(connParams, executionEnvironment);
    }

    @Override
    public void release()
    {
        // The null check makes a second release a no-op instead of releasing the wrapped provider
        // twice.
        if (provider != null) {
            provider.release();
            provider = null;
        }
    }
    

    @Override
    public String toString()
    {
        // Delegates to the real provider so the wrapper yields the same string as the wrapped provider
        return provider.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        // Delegates to the real provider so the wrapper compares like the wrapped provider
        return provider.equals(o);
    }

    @Override
    public int hashCode()
    {
        // Delegates to the real provider so the wrapper hashes like the wrapped provider
        return provider.hashCode();
    }
    
    @Override
    public void resolveDataSourceCapabilities(IExecutionEnvironment executionEnv,
            IDataSource dataSource, Locale exprLocale) {
        provider.resolveDataSourceCapabilities(executionEnv, dataSource, exprLocale);
    }

    
    @Override
    public ReleasableResourceTracker getResourceTracker() {
        return provider.getResourceTracker();
    }

    /**
     * Reuses a cached revision while it is younger than cubeUpdateCheckPeriod. Example with a
     * period of 60000: an entry checked at time 1,000,000 is returned unchanged at 1,030,000
     * (difference 30,000), but is refreshed from metadata at 1,070,000 (difference 70,000).
     */
    public CubeRevisionParameter getCubeRevision(ExecutionEnvironment env,
			ConnectionParameters params, MDXQueryArguments args) {
		Object key = getCubeUniqueId(params, args);
		// A null id means the cube cannot be keyed, so the path at the end reads metadata on every
		// call without caching.
		if (key != null) {
			CachedCubeRevision newRev = new CachedCubeRevision();
			// putIfAbsent lets exactly one thread install the entry for a new key; that thread
			// gets null back and performs the first lookup, while the others reuse the installed
			// entry.
			CachedCubeRevision oldRev = cubeUpdateLastCheckTime.putIfAbsent(key, newRev);
			if (oldRev == null) {
				updateCubeRevision(args, env, newRev);
				return newRev.getCubeRevision();
			} else {
				// Waits for a refresh already running in another thread, so the revision read
				// below is the one that refresh produces.
				if (oldRev.isUpdating()) {
					oldRev.waitForUpdate();
				}
				
				long currentTime = System.currentTimeMillis();
				long lastCheckTime = oldRev.getTimestamp();
				if (currentTime - lastCheckTime < cubeUpdateCheckPeriod) {
					return oldRev.getCubeRevision();
				} else {
					// Refreshes the shared entry in place; its timestamp is reset, so later
					// callers reuse the new revision for another full period.
					updateCubeRevision(args, env, oldRev);
					return oldRev.getCubeRevision();
				}
			}
		}

		return getCurrentCubeRevision(args, env);
	}
    
    private void updateCubeRevision(MDXQueryArguments args, ExecutionEnvironment env,
			CachedCubeRevision cachedRev) {
		// The updating flag is set before the lookup and cleared in finally, so threads blocked in
		// waitForUpdate are released even when the metadata query throws; timestamp and revision
		// change only on success.
		cachedRev.startUpdating();
		try {
			CubeRevisionParameter newRev = getCurrentCubeRevision(args, env);
			cachedRev.setTimestamp(System.currentTimeMillis());
			cachedRev.setCubeRevision(newRev);
		} finally {
			cachedRev.stopUpdating();
		}
	}

    private CubeRevisionParameter getCurrentCubeRevision(MDXQueryArguments args, 
    		ExecutionEnvironment env) {
		// Reads the revision from the wrapped provider's metadata, restricted by cube name and,
		// when the cube has a catalog, by catalog name.
		MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(
				args.getDataSource(), env, null);
		// directly ask the wrapped OLAPDataProvider for the cube metadata
		List<CubeRecord> cubes;
		MetadataRestriction restrictions = new MetadataRestriction();
		restrictions.add(RestrictionType.CUBE, args.getCube().getName());
		ICatalog catalog = args.getCube().getCatalog();
		if (catalog != null) {
			restrictions.add(RestrictionType.CATALOG, catalog.getName());
		}
		cubes = null;
		IOLAPMetadataProvider mdProvider = null;
		// The metadata provider is released in finally whether or not getCubes succeeds.
		try {
			mdProvider = provider.getMetadataProvider(mdQueryArgs);
			cubes = mdProvider.getCubes(restrictions);
		} finally {
			if (mdProvider != null) {
				mdProvider.release();
			}
		}

		// A single returned record is taken as the cube without comparing its name.
		if (cubes != null && cubes.size() == 1) {
			CubeRecord r = cubes.get(0);
			return createCubeRevisionParameter(provider.getProviderInstanceName(), r);
		}
		if (cubes != null && cubes.size() > 1) {
			// With several records, the first whose name equals the requested cube's name is used.
			for (CubeRecord cr : cubes) {
				if (cr.getName().equals(args.getCube().getName())) {
					return createCubeRevisionParameter(provider.getProviderInstanceName(), cr);
				}
			}
		}

		// We get here when no cube record was returned, or when several were
		// returned and none matches the requested cube.  The data is reported
		// as invalid and a fresh timestamp is used as revision, so the query
		// is run against the data provider instead of the cache.
		XQELogger logger = RSCacheLog.getPoolLogger();
		if(logger.isOn(LogLevel.ERROR)) {
			StringWriter buffer = new StringWriter();
			buffer.write("Received invalid CubeRecord(s) when retrieving revision stamp.");
			// Any exception while describing the connection string, restrictions or records is
			// dropped, so the error is still logged with what was written so far.
			try {
				buffer.write("\nConnectionString: ");
				buffer.write(args.getDataSource().getDataSourceConnection().getConnectionString(null));
				Processor proc = new DefaultProcessor();
				buffer.write("\nRestrictions: ");
				proc.serialize(restrictions, buffer);
				if (cubes != null) {
					buffer.write("\nCubeRecord: ");
					proc.reset();
					proc.serialize(cubes, buffer);
				}
			} catch ( Exception e ) {}
			buffer.write("\nQuery will be executed against data provider instead of cache.");
			logger.log(LogLevel.ERROR, buffer.toString());
		}
		
		return new CubeRevisionParameter(System.currentTimeMillis());
	}
    
	/**
	 * Converts a cube record's revision date to milliseconds; when the provider gives no date, it
	 * logs a warning and falls back to the current time, as getCurrentCubeRevision does for
	 * unusable records.
	 */
	private static CubeRevisionParameter createCubeRevisionParameter(String providerName,
			CubeRecord record) {
		DateTimeValue revision = record.getCubeRevision();
		if (revision != null) {
			return new CubeRevisionParameter(revision.getMilliseconds());
		}
		
		XQELogger dataLogger = RSCacheLog.getDataLogger();
		if(dataLogger.isOn(LogLevel.WARN)) {
			StringBuilder buf = new StringBuilder("Cube DataUpdateDate attribute is not supported by ");
			buf.append(providerName);
			buf.append(" provider. Please turn off the result set caching");
			buf.append(" feature for this provider in xqe.provider.xml");
			dataLogger.log(LogLevel.WARN, buf.toString());
		}
		return new CubeRevisionParameter(System.currentTimeMillis());
	}
	
	/**
	 * The value returned here is the key of the revision map used by getCubeRevision.
	 */
	@Override
	public Object getCubeUniqueId(ConnectionParameters params, 
			MDXQueryArguments args) {
		return provider.getCubeUniqueId(params, args);
	}

	@Override
	public IExpirationPolicy getConnectionExpirationPolicy() {
		return provider.getConnectionExpirationPolicy();
	}
}
