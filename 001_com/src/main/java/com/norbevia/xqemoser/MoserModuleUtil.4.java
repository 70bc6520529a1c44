package com.norbevia.xqemoser;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.data.providers.SimpleDataSourceConnection;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.datasets.FlintServerManager;
import com.norbevia.xqe.util.datasets.FlintServerManagerConfig;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqe.util.datasets.IDatasetManager;
import com.norbevia.xqe.util.datasets.IFlintServerManager;
import com.norbevia.xqe.util.datasets.IFlintServerManagerConfig;
import com.norbevia.xqe.util.datasets.MetadataInfo;
import com.norbevia.xqerdp.flint.FlintApiFacade;
import com.norbevia.xqerdp.flint.FlintConnection;
import com.ibm.ba.flint.thrift.core.CacheLevel;
import com.ibm.ba.flint.thrift.dataset.AnalyzeOptions;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.dataset.NoSuchDatasetException;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.ParquetSource;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.thrift.TException;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.FileSystem;
import shaded.org.apache.hadoop.fs.Path;

public final class MoserModuleUtil {

	private final static int DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE;
	// Max allowed value for the flint dataset idle time
	private final static int MAX_FLINT_DATASET_IDLE_SECONDS_VALUE;
	// Min allowed value for the flint dataset idle time
	private final static int MIN_FLINT_DATASET_IDLE_SECONDS_VALUE;
	private static final XQEConfiguration CONFIG;
	
	public static void tryToPromoteDSForFlint(MoserDataSource mDS, Map<String, Object> props, IExecutionEnvironment execEnv, LocalDateTime lastModifiedLDT, String pqVersion,
			boolean shouldBeEncrypted, String logicalName, boolean skipConversion) {
		IDatasetManager datasetMgr = MoserModuleManager.getDatasetManager();
		IFlintServerManager flintServerMgr = datasetMgr.getFlintServerManagerInstance();
		long uniqueLoggingID = flintServerMgr.getUniqueLoggingId();
		String flintConnectionString = null;
		try {
			IFlintServerManagerConfig flintServerMgrConfig = flintServerMgr.getConfig();
			// Outside the WAIT policy the unique logging ID is passed along; under WAIT,
			// Long.MIN_VALUE is passed instead.
			if(FlintServerManagerConfig.FlintConnectionsPolicy.WAIT != flintServerMgrConfig.getFlintConnectionsPolicy()) {
				flintConnectionString = flintServerMgr.constructConnectionString(uniqueLoggingID);
			} else {
				flintConnectionString = flintServerMgr.constructConnectionString(Long.MIN_VALUE);
			}
		} catch (IllegalStateException ise) {
			MoserModuleManager.log(LogLevel.WARN,ise.getMessage());
			try {
				// If the server is not running, the configured connections policy decides; an
				// IllegalStateException from it means this query does not use flint.
				flintConnectionString = determineActionOnFlintServerNotRunning((FlintServerManager)flintServerMgr, uniqueLoggingID);
			} catch(IllegalStateException iseOnAction){
				MoserModuleManager.log(LogLevel.WARN, iseOnAction.getLocalizedMessage());
				//early exit from attempt to promote to flint
				return;
			}
		}
		String flintDatasetName = FlintUtils.generateFlintDatasetName(mDS.getName(),logicalName);
		// The put returns the previous connection string, i.e. the parquet one, which is kept as
		// the fallback and restored on every failure path below.
		String pqConnectionString = (String)props.put("connectionString", flintConnectionString);
		props.put("fallbackConnectionString",pqConnectionString);
		mDS.setInterface("FLINT");
		ConnectionParameters parameters = new ConnectionParameters();
		SimpleDataSourceConnection simpleDSConn = new SimpleDataSourceConnection(flintConnectionString, null);
		SimpleDataSource simpleDS = new SimpleDataSource(mDS.getName(), null, simpleDSConn, props);
		IPooledConnection flintPooledConnection = null;
		try {
			IDataProvider flintProvider = ProviderManager.getInstance().getProvider("FLINT");
			parameters.put(new DataSourceParameter(simpleDS));
			flintPooledConnection = flintProvider.borrowConnection(parameters, execEnv);
			FlintConnection flintConnection = (FlintConnection)flintPooledConnection.getConnection();
			flintConnection.connect(null); // Ensure the connection is started
			// storeID is the file name between the last '/' and the last '.', so the connection
			// string must contain both, e.g. ".../abc123.parquet" gives "abc123".
			String storeID = pqConnectionString.substring(pqConnectionString.lastIndexOf('/')+1,pqConnectionString.lastIndexOf('.'));
			String filePathLocation = pqConnectionString.substring(";LOCAL;PARQUET;URL=".length());
			String flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(filePathLocation);
			FlintApiFacade apiFacade = flintConnection.getApiFacade();
			// Conversion runs when it is not skipped and either no parquet version is known, or
			// the version is not VERSION_1 and lazy conversion is enabled in the configuration.
			if(!skipConversion && 
					(pqVersion == null || !ParquetVersionEnum.VERSION_1.getValue().equals(pqVersion) &&
					Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]",
					"false")))){
				String flintDSDirPath = getDatasetDirectory()+flintDatasetName;
				File f = new File(flintDSDirPath+'/'+"_SUCCESS");
				MetadataInfo mdInfo = datasetMgr.getMetadataInfo(storeID); 
				flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(flintDSDirPath);
				// The unlocked check is only a fast path; the same condition is re-read under the
				// lock below so that concurrent callers convert a dataset only once.
				if(!f.exists() ||
				   (lastModifiedLDT != null && 
				    lastModifiedLDT.compareTo(mdInfo.getUploadedFileTimestamp())>0)) {
					ReentrantLock lock = datasetMgr.getPQConversionLock(flintDatasetName);
					lock.lock();
					try {
						// Metadata is fetched again after taking the lock because another thread
						// may have converted the file and updated the upload timestamp while this
						// one waited.
						MetadataInfo newMDInfo = datasetMgr.getMetadataInfo(storeID);
						if(f.exists() &&
								(lastModifiedLDT == null || 
								lastModifiedLDT.compareTo(newMDInfo.getUploadedFileTimestamp())<=0)   ) {
							// The caller's timestamp is older than what is stored, so the
							// converted data is newer than what the caller asked for and the
							// request fails instead of reading mismatched data.
							if(lastModifiedLDT != null &&
									lastModifiedLDT.compareTo(newMDInfo.getUploadedFileTimestamp())<0 ) {
								throw new XQERuntimeException(XQEMessageKeys.MSR_StaleDataAccess, storeID, 
										newMDInfo.getUploadedFileTimestamp(), lastModifiedLDT.toString());
							}
						}
						else {
							try {
								// Any stale dataset registered under this name is dropped before
								// regenerating; a missing dataset is expected on first conversion
								// and is only logged.
								apiFacade.removeDataset(flintDatasetName); 
							} catch (NoSuchDatasetException noSuchDatasetEx){
								MoserModuleManager.log(LogLevel.INFO, "Trying to remove an non-existing dataset: "+noSuchDatasetEx);
							}
							String pqFilePath = pqConnectionString.substring(";LOCAL;PARQUET;URL=".length());
							generateFlintPQDirAndFiles(pqFilePath, apiFacade, flintDSURIString, logicalName,
									storeID, flintDatasetName, shouldBeEncrypted);
						}
				    }finally {
				    	lock.unlock();
				    }
				}
			}
			Configuration config = FlintUtils.getHadoopConfiguration();
			Path filePath = new Path(flintDSURIString);
			FileSystem fs = filePath.getFileSystem(config);
			// A plain file at the dataset URI means no converted directory is in use; a
			// non-VERSION_1 file is treated as legacy and the data source is reverted to PARQUET.
			if(fs.isFile(filePath)) {
				if(null != pqVersion && !ParquetVersionEnum.VERSION_1.getValue().equals(pqVersion)) {
					props.put("connectionString", pqConnectionString);
					props.remove("fallbackConnectionString");
					mDS.setInterface("PARQUET");
					MoserModuleManager.log(LogLevel.WARN,"Promoting to flint connection failed.\nReason: "+
							String.format("Logical File (%s) with storeID (%s) is in LEGACY format.",logicalName, storeID));
					return;
				}
			}
			// touchDataset returning false means the server does not hold the dataset, so it is
			// prepared; otherwise the existing one is reused.
			if(!apiFacade.touchDataset(flintDatasetName)) {
				prepareDataset(apiFacade, flintDatasetName, flintDSURIString, logicalName, storeID, props);
			}
			String fileDirLocation = filePathLocation.substring(0, filePathLocation.lastIndexOf('/'));
			try (Stream<java.nio.file.Path> ls = Files.list(Paths.get(fileDirLocation))) {
				List<java.nio.file.Path> files = ls
					.filter(path -> Files.isRegularFile(path))
					.collect(Collectors.toList());

				for (java.nio.file.Path file : files) {
					// determine if file is a result of the SJ optimization
					// this is a partition of the original data set and is loaded as a separate data set
					String fileName = file.getFileName().toString();
					
					// For Flint file format, we use hard link to avoid copy data or use copy and keep updated latest timestamp 
					Matcher matcher = FlintUtils.HARD_LINK_PATTERN.matcher(fileName);
					// Partition files may be named by either the hard-link or the copy pattern;
					// the hard-link pattern is tried first.
					if(!matcher.matches()) {
						matcher = FlintUtils.COPY_FILE_PATTERN.matcher(fileName);
					}
					if (matcher.matches()) {
						// Group 3 of the matched name is the partition number, appended to the
						// logical name, e.g. logical name "sales" and partition 2 give "sales2".
						String newLogicalName = logicalName + Integer.valueOf(matcher.group(3));
						String flintDatasetNameSJ = FlintUtils.generateFlintDatasetName(mDS.getName(), newLogicalName);
						if(!apiFacade.touchDataset(flintDatasetNameSJ)) {
							prepareDataset(
								apiFacade, 
								flintDatasetNameSJ,
								FlintUtils.getUnencryptedHadoopURIString(file.toString()),
								newLogicalName,
								storeID,
								props
							);
						}
						// Set the partition file's access and modification times to now
						long time = System.currentTimeMillis();
						// Refreshing the times keeps the partition file marked as recently used,
						// in step with the main dataset file below.
						fs.setTimes(new Path(FlintUtils.getUnencryptedHadoopURIString(file.toString())), time, time);
					}
				}
			}

			long modificationTime = System.currentTimeMillis();
			// The main dataset path is stamped last, only after all partitions have been handled
			// without error.
			fs.setTimes(filePath, modificationTime, modificationTime);
			
		} catch(TException te) {
			props.put("connectionString", pqConnectionString);
			props.remove("fallbackConnectionString");
			mDS.setInterface("PARQUET");
			if(null!=flintPooledConnection){
				// A connection that saw a failure is marked not reusable so the pool does not hand
				// it out again.
				flintPooledConnection.setNotReusable();
			}
			MoserModuleManager.log(LogLevel.WARN,"Promoting to flint connection failed.\nReason: "+te.getLocalizedMessage());
			return;
		} catch(XQEException xqee) {
			props.put("connectionString", pqConnectionString);
			props.remove("fallbackConnectionString");
			mDS.setInterface("PARQUET");
			if(null!=flintPooledConnection){
				flintPooledConnection.setNotReusable();
			}
			MoserModuleManager.log(LogLevel.WARN,"Promoting to flint connection failed.\nReason: "+xqee.getLocalizedMessage());
			return;
		} catch(IOException ioe) {
			props.put("connectionString", pqConnectionString);
			props.remove("fallbackConnectionString");
			mDS.setInterface("PARQUET");
			if(null!=flintPooledConnection){
				flintPooledConnection.setNotReusable();
			}
			MoserModuleManager.log(LogLevel.WARN, "Promoting to flint connection failed.\nReason: "+ioe.getLocalizedMessage());
			return;
		} finally {
			if(null != flintPooledConnection ) {
				// The connection is always returned to the pool, on success, on a failure caught
				// above, and on an early return.
				flintPooledConnection.returnConnection();
			}
		}
	}

	/**
	 * Prepare the flint dataset over the given parquet source, using the configured
	 * dataset idle seconds.
	 */
	public static void prepareDataset(FlintApiFacade apiFacade, String flintDatasetName, String flintDSURIString, String logicalName, String storeID, Map<String, Object> props ) {
		MoserModuleManager.log(LogLevel.INFO, String.format("Attempting to prepare flint dataset: %s", flintDatasetName));
		String datasetIdleSecondsValue = null;
		int datasetIdleSeconds;
		try {
			// The idle time comes from configuration and is clamped to the min/max range; a value
			// that cannot be parsed falls back to the default.
			datasetIdleSecondsValue = CONFIG.getStringProperty("queryExecution.flintServer.datasetIdleSeconds[@value]",
					String.valueOf(DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE));
			datasetIdleSeconds = Integer.parseInt(datasetIdleSecondsValue);
			if(datasetIdleSeconds > MAX_FLINT_DATASET_IDLE_SECONDS_VALUE) {
				MoserModuleManager.log(
					LogLevel.INFO,
					String.format(
						"Value '%s' for property '%s' exceeds the max allowed '%s' - defaulting to '%s'",
						datasetIdleSecondsValue,
						"queryExecution.flintServer.datasetIdleSeconds[@value]",
						MAX_FLINT_DATASET_IDLE_SECONDS_VALUE,
						MAX_FLINT_DATASET_IDLE_SECONDS_VALUE
					)
				);
				datasetIdleSeconds = MAX_FLINT_DATASET_IDLE_SECONDS_VALUE;
			} else if(datasetIdleSeconds < MIN_FLINT_DATASET_IDLE_SECONDS_VALUE) {
				MoserModuleManager.log(
					LogLevel.INFO,
					String.format(
						"Value '%s' for property '%s' lower than min allowed '%s' - defaulting to '%s'",
						datasetIdleSecondsValue,
						"queryExecution.flintServer.datasetIdleSeconds[@value]",
						MIN_FLINT_DATASET_IDLE_SECONDS_VALUE,
						MIN_FLINT_DATASET_IDLE_SECONDS_VALUE
					)
				);
				datasetIdleSeconds = MIN_FLINT_DATASET_IDLE_SECONDS_VALUE;
			}
		} catch (Exception e) {
			MoserModuleManager.log(
				LogLevel.INFO,
				String.format(
					"Invalid value '%s' for property '%s' - defaulting to '%s'",
					datasetIdleSecondsValue,
					"queryExecution.flintServer.datasetIdleSeconds[@value]",
					DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE
				)
			);
			datasetIdleSeconds = DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE;
		}
		Map<String, String> encryptionOptions = new HashMap<String, String>();
		// The parquet source is always read with these encrypted-page and crypto-provider options.
		encryptionOptions.put("com.ibm.ba.parquet.encrypted-page-flag","true");
		encryptionOptions.put("com.ibm.ba.parquet.crypto-provider", "com.ibm.ba.flint.crypto.provider.JCAMCryptoProvider");
		AnySource source = AnySource.parquet(new ParquetSource(Arrays.asList(flintDSURIString)).setOptions(encryptionOptions));
		CacheOptions cacheOpts = new CacheOptions().setLevel(CacheLevel.NONE);
		AnalyzeOptions analyzeOptions = new AnalyzeOptions();
		// use the known row count as the custom row count
		if (props.containsKey("numRows")) {
			// The stored value is cast to Long, so "numRows" must hold a Long or the cast fails at
			// runtime.
			analyzeOptions.setCustomRowCount((Long)props.get("numRows"));
		}
		DatasetSpec spec = new DatasetSpec(flintDatasetName, source).setIdleSeconds(datasetIdleSeconds).setAnalyzeOptions(analyzeOptions);
		long start = System.nanoTime();
		apiFacade.prepareDataset(spec, cacheOpts);
		long end = System.nanoTime();
		MoserModuleManager.log(LogLevel.INFO,String.format("Prepare data set (%s, %s, %s) (%.3f secs).", logicalName, storeID,
				flintDatasetName,(end-start)*1.0f/TimeUnit.SECONDS.toNanos(1)));
	}

	/**
	 * This method is called when the flint server is not running and then the determination is made by the
	 * configuration from the Flint server manager configuration as the action to take.
	 * Possible actions then are one of:
	 * -- WAIT's for the Flint server startup or, 
	 * -- propagate an exception and fail the query, or,
	 * -- declares it "Flint not available" by throwing an illegal state exception.
	 */
	protected static String determineActionOnFlintServerNotRunning(FlintServerManager theFlintServerMgr, long uniqueLoggingID) {
		 String returnString;
		 FlintServerManagerConfig flintServerMgrCnfg = theFlintServerMgr.getConfig();
		 switch(flintServerMgrCnfg.getFlintConnectionsPolicy()) {
			// Under FALLBACK a lazy start may be triggered, but the method never waits for it; it
			// always throws so this query runs without flint.
			case FALLBACK:
				if(flintServerMgrCnfg.isFlintEnabled() && FlintServerManagerConfig.FlintServerLoadingPolicy.LAZY == flintServerMgrCnfg.getFlintServerLoadingPolicy()) {
					try {
						theFlintServerMgr.startFlintServer();
					} catch (IllegalStateException ise) {
						MoserModuleManager.log(LogLevel.WARN,ise.getLocalizedMessage());
					}
				}
				// We haven't waited for the flint server to come up, so we'll treat this a "flint not available" on this query.
				throw new IllegalStateException("Flint Server not running and Flint Connection Policy set to 'FALLBACK'. Falling back to PQ V1 local execution.");
			// Under ERROR the missing server is fatal and the query fails at once.
			case ERROR:
				// Flint server not running and Flint Connection Policy set as ERROR then this error is fatal for the query.
				throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServiceNotRunningError);
			case WAIT:
				// Under WAIT, a lazy start is attempted, then the thread sleeps for the configured
				// maximum wait before retrying.
				if(flintServerMgrCnfg.isFlintEnabled() && FlintServerManagerConfig.FlintServerLoadingPolicy.LAZY == flintServerMgrCnfg.getFlintServerLoadingPolicy()) {
					try {
						theFlintServerMgr.startFlintServer();
					} catch (IllegalStateException ise) {
						MoserModuleManager.log(LogLevel.WARN,ise.getLocalizedMessage());
					}
				}
				//we'll back off a bit
				try {
					Thread.sleep(flintServerMgrCnfg.getFlintConnectionsMaxWaitTime().toMillis());
				} catch(InterruptedException ie) {
					//just eat this exception and try to determine the flint connection string anyway
					MoserModuleManager.log(LogLevel.WARN,ie);
				}
			// WAIT falls through to here on purpose so the retry below runs after the sleep.
			default:
				break;
		}
		//try determining the connection string once more, after some time has elapsed and see what happens
		try {
			// The second attempt uses the logging ID that was passed in; if the server is still
			// not up, the failure becomes a runtime error for the query.
			returnString = theFlintServerMgr.constructConnectionString(uniqueLoggingID);
		} catch(IllegalStateException ise) {
			//make an exception for where (or what) the original caller was looking for and 
			//re-throw from here.
			throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServiceNotRunningError, ise);
		}
		return returnString;
	}

}
