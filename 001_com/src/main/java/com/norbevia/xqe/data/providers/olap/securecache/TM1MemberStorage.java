/*
 * Member storage for TM1 cubes that marks itself for flushing once the cube's revision changes. On
 * initialization it records the cube's current revision from metadata and reads how often to check
 * from the XQE configuration, defaulting to 10000 ms. After the base check, each updateStaleStatus
 * call returns early if the storage is already stale or the period has not passed. Otherwise one
 * thread at a time, under a lock, queries the revision again and calls markAsFlushCandidate if it
 * differs from the stored one.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.rscache.pool.CubeRevisionParameter;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends MemberStorage to add functionality to auto-disable for TM1 cubes
 * when the cube is changed.
 * 
 *
 */
public class TM1MemberStorage extends MemberStorage {
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis: 10 * 1000 = 10000.
	 */
	private static final long DEFAULT_CUBE_UPDATE_CHECK_PERIOD = 10*1000;
	private static final String CUBE_UPDATE_CHECK_PERIOD_KEY = "general.cubeUpdateCheckPeriod[@value]";
	
	private CubeRevisionParameter cubeRevision;
	long lastCubeUpdateCheckTime;
	private long cubeUpdateCheckPeriod;
	private Lock cubeUpdateLock;

	protected TM1MemberStorage(IDataSource dataSource, String dataSourceName, String catalogName, String cubeName, String modelName, String runLocale) {
		super(dataSource, dataSourceName, catalogName, cubeName, modelName, runLocale);
	}

	 @Override
	 protected void initialize() {
		 super.initialize();
		 // The baseline revision is captured once here for later checks to compare against; the
		 // check clock starts now, so the first query waits a full period.
		 cubeRevision = getCurrentCubeRevision();
		 lastCubeUpdateCheckTime = System.currentTimeMillis();
		 XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		 cubeUpdateCheckPeriod = config.getLongProperty(CUBE_UPDATE_CHECK_PERIOD_KEY, DEFAULT_CUBE_UPDATE_CHECK_PERIOD);
		 cubeUpdateLock = new ReentrantLock();
	}
	
	 /**
	  * Extends the super implementation to add code to query the cube update date, and check if the cube has been updated
	  */
	@Override
	protected void updateStaleStatus() {
		
		super.updateStaleStatus();
		
		// If this cube is already flagged as stale, then don't bother checking
		if (isStale()) {
			return;
		}
		
			// Double-checked: the test outside the lock skips most calls, and the repeat inside
			// the lock uses this thread's earlier timestamp. Example with period 10000: thread A
			// at 12000, with the last check at 0, queries and sets last to 12000. Thread B, which
			// captured 12005, then waits for the lock, sees 5 < 10000 and skips.
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastCubeUpdateCheckTime < cubeUpdateCheckPeriod) {
				return;
			} else {
				try {
					cubeUpdateLock.lockInterruptibly();
					if (!(currentTime - lastCubeUpdateCheckTime < cubeUpdateCheckPeriod)) {
						CubeRevisionParameter newRev = getCurrentCubeRevision();
						// Set before the comparison, so other threads skip querying for a full
						// period whether or not a change is found.
						lastCubeUpdateCheckTime = currentTime;
						if (!newRev.equals(cubeRevision)) {
							infoLogger.log("TM1 cube " + getCubeName() +" has been updated, marking stale " + toString());
							markAsFlushCandidate();
						} 
					} 
				} catch (InterruptedException e) {
					throw new XQERuntimeException(e);
				} finally {
					cubeUpdateLock.unlock();
				}
			}
	}
	
	private CubeRevisionParameter getCurrentCubeRevision() {
        // Needs an ExecutionEnvironment in the current thread context. The lookup is restricted by
        // cube name, plus catalog and project locales when present, and the metadata provider is
        // released even if getCubes throws.
        ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(env.getDataSource(getDataSourceName()), env, null);
        MetadataRestriction restrictions = new MetadataRestriction();
        restrictions.add( RestrictionType.CUBE, getCubeName() );
        String catalog = getCatalogName();
		if (catalog != null)
		{
            restrictions.add( RestrictionType.CATALOG, catalog );
		}
        // Add the project locales to the restrictions
        Map<String, Object> metadataProperties = mDataSource.getMetadataProperties();
        Set<String> projectLocales = (Set<String>) metadataProperties.get("project_locales");
        if(projectLocales != null && !projectLocales.isEmpty())
        {  
            List<String> locales = new ArrayList<String>(projectLocales);
            restrictions.add( RestrictionType.PROJECT_LOCALES, locales);
        }       
        List<CubeRecord> cubes = null; 
        IDataSource dataSource = env.getDataSource();
        IOLAPDataProvider provider = ProviderManager.getInstance().getOLAPProvider(dataSource.getType());
        IOLAPMetadataProvider mdProvider = null;
        try
        {
            mdProvider = provider.getMetadataProvider(mdQueryArgs);
            cubes = mdProvider.getCubes(restrictions);
        }
        finally
        {
            if(mdProvider != null)
            {
               mdProvider.release();
            }
        }
    
        // With a single result it is used directly; with several, the first whose name equals the
        // cube name is used. No result or no name match falls back to the current time as the
        // revision.
        if (cubes != null && cubes.size() == 1)
        {
            CubeRecord r = cubes.get(0);
            return createCubeRevisionParameter(provider.getProviderInstanceName(), r);
        }
        else if (cubes != null && cubes.size() > 1)
        {
        	for (CubeRecord cr : cubes) {
        		if (cr.getName().equals(getCubeName())) {
        			return createCubeRevisionParameter(provider.getProviderInstanceName(), cr);
        		}
        	}
            
        }
        
        return new CubeRevisionParameter(System.currentTimeMillis());
	}
	
	/**
	 * Uses the record's revision timestamp in milliseconds; when the record has none, it logs an
	 * error and returns the current time instead.
	 */
	private static CubeRevisionParameter createCubeRevisionParameter(String providerName , CubeRecord record)
    {
        DateTimeValue revision = record.getCubeRevision();
        if( revision != null )
        {
        		return new CubeRevisionParameter (revision.getMilliseconds());
        }
        else
        {
        	StringBuilder buf = new StringBuilder("Cannot determine DataUpdateDate for cube ");
            buf.append(record.getName());
            errorLogger.log(buf.toString());
        }
        
        return new CubeRevisionParameter(System.currentTimeMillis());
    }

	
}
