/*
 * Implements the ROLAP form of the MDX provider. Cubes are resolved by name through the
 * ROLAPCubeManager singleton, and query strategy and result set cache lookups go to the ROLAPCube
 * that is passed in. The constructor reads the XQE configuration and a system property to set the
 * data cache root and the temp path, so the configuration manager must be ready before a provider
 * is built. Result set caching is on only when neither the cube's own flag nor the process-wide
 * static switch disables it. A result is cacheable once its query time reaches the configured
 * threshold. Catalog, cube-name and retrieveCube lookups return null, and connect does nothing.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;

import java.io.File;

public class ROLAPProvider extends Provider
{

	public ROLAPProvider()
	{
		// This runs during construction so that dataCacheRootDirectory and tempPath are already
		// set when any getter is called.
		this.initializeEnv();
	}

	/** ROLAP property holding the cache root directory */
	static public final String PROP_DATA_CACHE_ROOT_DIR = "DataCacheRootDir";

	static public final String DEFAULT_DATA_CACHE_ROOT_DIR = "cache";

	/**
	 * Static, so one setting applies to every provider instance; it changes only through
	 * setDisableResultSetCacheForAllCubes.
	 */
	private static boolean disableResultSetCacheForAllCubes = false;

	/** ROLAP data cache root directory */
	private String dataCacheRootDirectory;

	@Override
	public void connect() throws ProviderException
	{
	}

	@Override
	public String[] getCatalogs() throws ProviderException { return null; }

	@Override
	public String[] getCubeNames(String profileName) throws ProviderException { return null; }

	@Override
	public QueryStrategy getQueryStrategy()
	{
		// Returns a new delegator on each call rather than sharing one.
		return new ROLAPQueryStrategyDelegator();
	}

	@Override
	public QueryStrategy getQueryStrategy(ICube cube)
	{
		// This cast, like the others in this class, throws ClassCastException for any ICube that
		// is not a ROLAPCube.
		ROLAPCube rolapCube = (ROLAPCube)cube;
		return rolapCube.getQueryStrategy();
	}

	//
	// Methods that handle result set caching.
	//
	@Override
	public boolean isResultSetCacheEnabled(ICube cube)
	{
		ROLAPCube rolapCube = (ROLAPCube)cube;

		// Caching is off if it is disabled for this cube (in its configuration)
		// or disabled for all cubes.
		return !rolapCube.getConfigIsDisableResultSetCache() && !disableResultSetCacheForAllCubes;
	}

	// Allow the caching of result sets for all cubes to be disabled
	public static void setDisableResultSetCacheForAllCubes(boolean disable)
	{
		disableResultSetCacheForAllCubes = disable;
	}

	@Override
	public ICubeResultSetCache getResultSetCache(ICube cube)
	{
		ROLAPCube rolapCube = (ROLAPCube)cube;
		return rolapCube.getResultSetCache();
	}

	@Override
	public boolean isResultSetCacheable(MDXQuery mdxQuery, XDataContext dataContext, ICubeResultSet executedResultSet, long elapsedQueryTime)
	{
		ROLAPCubeManager cubeMan = ROLAPCubeManager.getInstance();
		ROLAPConfiguration cfg = cubeMan.getConfig();
		// The threshold is inclusive: with a threshold of 500 and an elapsed time of 500 the
		// result is cached, and at 499 it is not.
		return cfg.getResultSetCacheQueryTimeThreshold() <= elapsedQueryTime;
	}

	@Override
	public Cube retrieveCube(String profileName, String cubeName) throws ProviderException { return null; }

	//
	// ROLAPProvider specific methods
	//
	public String getDataCacheRootDirectory()
	{
		return this.dataCacheRootDirectory;
	}

	private String tempPath = null;
	public String getTempPath()
	{
		return tempPath;
	}

	@Override
	public com.norbevia.xqe.runtree.olap.mdx.metadata.Cube getCube(String cubeName)
	{
		// Cubes are held by the shared cube manager, not by this provider.
		ROLAPCubeManager cubeMgr = ROLAPCubeManager.getInstance();
		ROLAPCube cube = cubeMgr.getCube(cubeName);

		return cube;
	}

	private void initializeEnv()
	{
		/*
		 * Init the values for temp directory and data cache root directory from
		 * configuration parameters
		 */
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		String tempDir = config.getXqeTempDirectory();

		// Makes sure tempDir ends with a separator so the segments appended below form nested
		// paths.
		if (!tempDir.endsWith(File.separator)) {
			tempDir += File.separator;
		}

		// System property (DataCacheRootDir) overrides any other
		// configuration
		dataCacheRootDirectory = System.getProperty(PROP_DATA_CACHE_ROOT_DIR);
		// Without the system property, the cache root is placed under the XQE temp directory in a
		// subdirectory named by DEFAULT_DATA_CACHE_ROOT_DIR.
		if (dataCacheRootDirectory == null) {
			// Defaults to XQE temp dir\cache
			dataCacheRootDirectory = tempDir + File.separator + DEFAULT_DATA_CACHE_ROOT_DIR;
		}

		// Both the system property value and the default get a trailing separator, so callers can
		// append file names directly.
		if (!dataCacheRootDirectory.endsWith(File.separator)) {
			dataCacheRootDirectory += File.separator;
		}

		String tmpPath = tempDir;
		tmpPath += "XQE" + File.separator;
		String tmp = "temp";
		// For example, with tempDir "/tmp/" and "/" as the separator, tempPath becomes
		// "/tmp/XQE/temp/xqe/temp/".
		tmpPath += tmp + File.separator + "xqe" + File.separator + tmp + File.separator;
		tempPath = tmpPath;
	}

	@Override
	public IExternalAggregateStrategy getExternalAggregateStrategy()
	{
		// A new delegator is created on every call.
		return new ROLAPAggregateStrategyDelegator();
	}

}
