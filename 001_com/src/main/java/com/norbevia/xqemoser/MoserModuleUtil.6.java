package com.norbevia.xqemoser;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ConfigService;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.datasets.DatasetManager;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqe.util.datasets.IDatasetManager;
import com.norbevia.xqe.util.datasets.MetadataInfo;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReadHelper;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.Path;

public final class MoserModuleUtil
{
    private static volatile ScheduledFuture<?> scheduledCacheCleanup;

    private final static Object cleanupLock;

	private static ConcurrentSimpleDLinkLRUMap<String,Object> sidLOCK;

    private static final XQEConfiguration CONFIG;
    
	private static JSONObject preLoadOutput(ContentServiceClient csr, String objectId, String objectName, String outputName)
	{
		String cacheDir = getDatasetDirectory();
		//Extract the storeId
		String storeId = extractStoreId(objectId);
		//Get the version information for the store Id
		JSONObject version = getVersion(csr, storeId);
		if ( version == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile, storeId);
		}
		String versionId = (String) version.get("id");
		JSONObject output = getOutput(csr, versionId, outputName);
		// No matching output may mean the dataset is being refreshed; the wait below only polls
		// when the version was modified recently.
		if ( output == null)
		{
			output = waitForOutputToBeRefreshed(csr, version, outputName);
		}
		if ( output == null ) throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile, storeId);
		String outputId = (String)output.get("id");
		//The unique path
		String basePath = buildBasePath(cacheDir, outputId);
		//
		JSONObject jsonResult = new JSONObject();
		String outputLastModified = (String)output.get("modificationTime");
		JSONObject dataDescriptor = (JSONObject)output.get("dataDescriptor");
		// String.valueOf keeps a numeric version in the descriptor from failing the cast to
		// String.
		String pqVersion = String.valueOf((Object)dataDescriptor.get("version"));
		Long numRows = (Long)dataDescriptor.get("numRows");
		jsonResult.put("id", outputId);
		jsonResult.put("lastModified", outputLastModified);
		jsonResult.put("version", pqVersion);
		jsonResult.put("numRows", numRows);

		File dataFile;
		LocalDateTime modLDT = convertToLocalDateTime(outputLastModified);
		// VERSION_1 files get the version in their name, so a converted file never shares a cache
		// path with the older file of the same output id.
		if (!ParquetVersionEnum.VERSION_1.getValue().equals(pqVersion))
			dataFile = new File(basePath + outputId + ".data");
		else
			dataFile = new File(basePath + outputId + pqVersion + ".data");
		String parquet_file_path = dataFile.getAbsolutePath();
		jsonResult.put("parquet_file_path", parquet_file_path);
		
		String connStr= setConnectionString(jsonResult, dataFile);		
		if ( dataFile.exists() )
		{
			if ( Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]","true")) &&
				 Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]","false")) )
			{
				IDatasetManager datasetMgr = MoserModuleManager.getDatasetManager();
				MetadataInfo metaInfo = datasetMgr.getMetadataInfo(outputId);
				String logicalName = objectName+"_"+outputName;
				/*
				At this point we know that the parquet file is present on disk. However we may still need to
				update the MetadataInfo object in datasetManager if any one of the following conditions is true:
				1. The metaInfo object is missing (null)
				2. The metaInfo is stale AND the modified time of the parquet file bears a later time value than 
				   whats present on the metadataInfo object.
				*/
				if ( metaInfo != null && modLDT.compareTo(metaInfo.getUploadedFileTimestamp()) < 0)
				{
					// Content of the data file appears to be older than the metaInfo object
					throw new XQERuntimeException(XQEMessageKeys.MSR_StaleDataAccess,outputId,
												  metaInfo.getUploadedFileTimestamp(), outputLastModified);
				}
				// The metadata is rewritten only when it is missing or strictly older; an equal
				// timestamp leaves it unchanged.
				if ((metaInfo == null) || (modLDT.compareTo(metaInfo.getUploadedFileTimestamp()) > 0))
				{
					updateMetadataInfo(outputId,logicalName,connStr,modLDT);
				}
			}
			return jsonResult;
		}

        // With lazy conversion off and no file on disk, nothing is downloaded and the result is
        // returned with a path that does not exist yet.
        if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]","false")))
        {
        	//One lock object per output id, shared by all threads loading it
        	Object lck = new Object();
	    	// putIfAbsent makes every thread loading the same output id synchronize on one shared
	    	// object, so only one of them downloads the file while the rest wait and then find it
	    	// already on disk.
	    	Object otherLck = sidLOCK.putIfAbsent(outputId, lck);
	    	if (otherLck != null)
	    	{
	    		lck = otherLck;
	    	}
	    	synchronized(lck)
	    	{
	    		// Called under the per-output lock; the method checks for the file again, so a
	    		// thread that waited here returns without downloading once the first thread has
	    		// moved the file into place.
	    		loadPQFromCMToDiskShared(dataFile, csr, outputId, pqVersion);
		        if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]","true")))
		        {
					String logicalName = objectName + "_" + outputName;
		        	updateMetadataInfo(outputId,logicalName,connStr,modLDT);
		        }
	    	}
        }
    	return jsonResult;
	}

    /**
     * <p>
     * @param parquetDescriptor
     * @param cmPassport
     * @param cookies
     * </p>
     <pre>{@code
        Purpose is to request for an upgrade of the parquet dataset file to the V1 i.e(PQ V1) format by the MoserModule
      }</pre>
 	 */
    private static void upgradeParquetFileRequest(JSONObject parquetDescriptor, String cmPassport, Map<String, String> cookies)
	{
    	MoserModuleManager.log(LogLevel.INFO, "Attempting to request for upgrade for the parquet file with descriptor: " 
    			+ parquetDescriptor.toString());
		String storeID = (String) parquetDescriptor.get("id");
		String pqVersion = (String) parquetDescriptor.get("version");
		// Any version other than VERSION_1, including a null one, is treated as needing an
		// upgrade.
		if (!ParquetVersionEnum.VERSION_1.getValue().equals(pqVersion))
		{ //Only require upgrade of parquet files version less than VERSION_1 format

			DatasetManager datasetManager = (DatasetManager) MoserModuleManager.getDatasetManager();
			if (null == datasetManager)
			{
	    		MoserModuleManager.log(LogLevel.WARN, String.format("Upgrade request for parquet file with store id (%s) cannot " +
	    				"be processed because Dataset Manager is not enabled.", storeID));
	    		return;
			}
			// One lock per store id, so an upgrade request is sent at most once and requests for
			// other stores are not blocked.
			ReentrantLock lock = datasetManager.getPQUpgradeRequestToMoserLock(storeID);
			lock.lock();
			try
			{//Need to acquire the lock to ensure that only one thread is able to request for an upgrade 
			 //for the parquet file at any given time
				
				if (datasetManager.hasConversionBeenRequested(storeID))
				{//Once a parquet file has been requested for upgrade to the MoserModule -> then no need making 
				 //said request again.
					MoserModuleManager.log(LogLevel.INFO, String.format("Already requested upgrade for parquet file" +
			    			" with store id: %s.", storeID));
					return;
				}
			
				ParquetsUpgradeClient pqUpgradeClient = new ParquetsUpgradeClient(cmPassport, cookies);
				HTTPClientResponse response = pqUpgradeClient.doUpgradeRequest(storeID, ParquetVersionEnum.VERSION_1.getValue());
				// Only 202 Accepted marks the store as requested; any other response is logged and
				// leaves it unmarked, so a later call will send the request again.
				if (202 == response.getRespondeCode())
				{
					datasetManager.markForConversion(storeID); //mark this as requested
					MoserModuleManager.log(LogLevel.INFO, String.format("Upgrade request accepted successfully for parquet file" +
								" with store id: %s.", storeID));
				} else
				{
		    		MoserModuleManager.log(LogLevel.WARN, String.format("Upgrade request failed for parquet file" +
		    			" with store id (%s). The response is: %s.", storeID, response.toString()));
				}
			} finally
			{
				lock.unlock();
			}
		} else
		{
    		MoserModuleManager.log(LogLevel.INFO, String.format("The parquet file with storeID (%s) is already in the desired format.", storeID));
		}

	}

    /**
     * <p>
     * Builds the metadata info object for a stored file and persists it in the dataset manager. It holds:
     * </p>
     * <ul>
     * 		<li>last modified date of a cm file</li>
     * 		<li>the absolute path of the pq file taken from the connection string</li>
     * 		<li>the flintServer dataset path </li>
     * 	</ul>
	 * @param storeID
	 * @param fileName 
	 * @param connectionString 
	 * @param lastModified 
     */
    private static void updateMetadataInfo(String storeID, String fileName, String connectionString, LocalDateTime lastModified)
	{
    	MoserModuleManager.log(LogLevel.INFO, "Attempting to persist metadata info for file with storeID: " + storeID);
		IDatasetManager datasetMgr = MoserModuleManager.getDatasetManager();
		
    	//Generate the MetadataInfo object and store it in the dataset manager
		MetadataInfo metaInfo = new MetadataInfo(storeID,fileName,lastModified);

		// The connection string must start with the ";LOCAL;PARQUET;URL=" prefix; only the path
		// after it is stored.
		metaInfo.setCAPQAbsolutePath(connectionString.substring(";LOCAL;PARQUET;URL=".length()));

		// The Flint dataset name is built from the CRC32 of the whole connection string, so each
		// distinct parquet path gets its own Flint dataset under the cache directory.
		metaInfo.setFlintPQAbsolutePath(getDatasetDirectory() + FlintUtils.generateFlintDatasetName
				 						  (getCRC32(connectionString),fileName));
		if (!datasetMgr.persistMetadataInfo(storeID,metaInfo))
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_PersistMDInfoFailure, storeID);
		}
	}

	private static JSONObject waitForOutputToBeRefreshed(ContentServiceClient csr, JSONObject version, String outputName) {
		long maxWaitTime = ConfigService.getInstance().getMaxWaitTimeDataset2Refresh();
		if ( MoserModuleManager.loggingEnabled() )
		{
			MoserModuleManager.log(LogLevel.INFO,"Check if module is being refreshed. " +
					"Waiting at most "+maxWaitTime+"ms");
		}
		String versionId = (String) version.get("id");
		if ( !versionModifiedRecently(version)) {
			if ( MoserModuleManager.loggingEnabled() )
			{
				MoserModuleManager.log(LogLevel.INFO,"Dataset not modified recently.");
			}
			return null;
		}
		int numTries = 0;
		JSONObject response = null;
		long sleepTime = 1000;  // sleep time in millis
		// Integer division: a 2500 ms limit gives 2 tries of 1000 ms each, and any limit under
		// 1000 ms gives no tries at all, returning null at once.
		long maxTries = maxWaitTime/sleepTime; //(maxWaitTime)/sleepTime
		long startTime = System.currentTimeMillis();
		while (numTries < maxTries) {
			try {
				Thread.sleep(sleepTime);
				response = getOutput(csr, versionId, outputName);
			} catch (InterruptedException e) {
				if ( MoserModuleManager.loggingEnabled() )
				{
					MoserModuleManager.log(LogLevel.INFO,e);
				}
			}
			if ( response != null) {
				break;
			}
			numTries++;
		}
		long endTime = System.currentTimeMillis();
		if ( response != null) {
			if ( MoserModuleManager.loggingEnabled() )
			{
				MoserModuleManager.log(LogLevel.INFO,"Module is refreshed. Waited "+
						(endTime - startTime)+"milliseconds.");
			}
		} else {
			if ( MoserModuleManager.loggingEnabled() )
			{
				MoserModuleManager.log(LogLevel.INFO,"Module still not refreshed after waiting "
						+(endTime - startTime)+"ms.");
			}
		}
		return response;
	}

	private static boolean versionModifiedRecently(JSONObject version) {
		String modificationTime = (String) version.get("modificationTime");
		long lastModified = getTimeInMillis(modificationTime);
		long currentTime = System.currentTimeMillis();
		// The threshold is compared in milliseconds against the gap between now and the version's
		// modification time; a time in the future counts as recent.
		if ( currentTime-lastModified <= ConfigService.getInstance().
				getDatasetLastModifiedThreshold()) {
			return true;
		}
		return false;
	}

    /**
     * Creates the file from CM shared between processes (to avoid concurrent writing to a single file).
     * @param dataFile  The file to be created.
     * @param csr : Content Service client
     * @param outputId : Output Id
     * @param dataDescriptorPQVersion : parquet version given by the output data descriptor
     */
    private static void loadPQFromCMToDiskShared(File dataFile, ContentServiceClient csr, String outputId, 
    											 String dataDescriptorPQVersion)
    {
    	if (dataFile.exists())
    	{
    		return; //already there no more work to be done..
    	}

    	//Create the directory if it does not exist
		File folder = dataFile.getParentFile();
		File tmpFile=null;
		try
		{
			folder.mkdirs();
    		// The download goes to a unique temp file in the target folder, so a partial file is
    		// never seen under the final name and the move below stays on one file system.
    		tmpFile = File.createTempFile(outputId, ".tmp", folder);
    		/*Loads the data file from CM in appropriate location for the tmp file */
    		loadDataFileFromCMOnDisk(tmpFile, csr, outputId);
    		// Another process may have written the data file while this one downloaded; the
    		// finished copy wins and this temp file is dropped.
    		if (dataFile.exists())
    		{
    			FileUtils.deleteQuietly(tmpFile);
    		} else
    		{
    			 // The version check runs before the move, so a file whose footer does not match a
    			 // VERSION_1 descriptor is deleted by the catch block instead of being cached.
    			 comparePQVersionAgainstOutputDataDescriptorVersion(tmpFile, dataDescriptorPQVersion);
    			// Don't want other threads finding temp file in the cache
    			Files.move(tmpFile.toPath(), dataFile.toPath());
    		}
		} catch (Exception e)
		{
			if (tmpFile != null)
			{
				FileUtils.deleteQuietly(tmpFile);
			}
			// A failure is ignored when the data file exists anyway, so losing the race to another
			// writer is not reported as an error.
			if (!dataFile.exists())
			{//Throw the exception only if the file -> dataFile still does not exist. This will help prevent 
			 //situations arising from race conditions in which the dataFile was actually written
			 //successfully by another thread.
				throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile, e, outputId);
			}			
		}

    }
    /**
     * Compares the PQ version of the PQ File provided with the Data Descriptor 
     * version.
     * @param pqFile
     * @param theDataDescriptorPQVersion
     * @return
     * @throws IOException
     */
    private static boolean comparePQVersionAgainstOutputDataDescriptorVersion(File pqFile, String theDataDescriptorPQVersion) throws IOException
    {
    	boolean result=true;
    	Configuration conf = FlintUtils.getHadoopConfiguration();
		DatasetParquetReadHelper pqHelper = new DatasetParquetReadHelper();
		pqHelper.readFooter(new Path(pqFile.toString()), conf);
		String pqFileVersion = (String) pqHelper.getKeyValueMetadata().getOrDefault("parquet.ca.version",ParquetVersionEnum.LEGACY.getValue());
		// The check applies only when the descriptor says VERSION_1; a file with no
		// "parquet.ca.version" key is taken as LEGACY and then fails it. For any other descriptor
		// version the file is accepted as it is.
		if(ParquetVersionEnum.VERSION_1.getValue().compareTo(theDataDescriptorPQVersion) == 0)
		{ //In this scenario D.D. had a parquet version of VERSION_1: we need to make sure the PQ
			//file is also in the same VERSION_1 format. 
			if (theDataDescriptorPQVersion.compareTo(pqFileVersion) != 0)
			{//However if PQ file version is non VERSION_1 then we have an issue and
			 //we are unable to proceed.
				result = false;
			}
		}
		if(!result)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
					String.format("Unexpected Dataset Descriptor: expected (%s) found (%s).",
							pqFileVersion, theDataDescriptorPQVersion));
		}
    	return result;
    }
	/**
	 * Writes the data of the given output from CM into the data file
	 * 
	 * @param dataFile
	 * @throws IOException
	 */
	private static void loadDataFileFromCMOnDisk(File dataFile, ContentServiceClient csr, String outputId) throws IOException
	{
		if ( MoserModuleManager.loggingEnabled() )
			MoserModuleManager.log(LogLevel.INFO, OperationEnum.START, "start loading data file for "
					+ outputId);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try 
		{
			fos = new FileOutputStream(dataFile);
			bos = new BufferedOutputStream(fos);
			// Get the stream to the .data content
			csr.getData(outputId,bos);
		}finally {
			// Closing the buffered stream flushes it before the file stream is closed; the second
			// close has no further effect on an already closed stream.
			if ( bos != null) bos.close();
			if ( fos != null) fos.close();
		}
		if ( MoserModuleManager.loggingEnabled() )
			MoserModuleManager.log(LogLevel.INFO, OperationEnum.END, "end loading data file for "
				+ outputId);
	}
    
	public static String getDatasetDirectory()
	{
		if ( MoserModuleManager.loggingEnabled() )
		{
			MoserModuleManager.log(LogLevel.INFO,"Getting dataset directory.");
		}
		ConfigService config = ConfigService.getInstance();
		String datasetCacheDirectory = config.getDatasetCacheDirectory();

		// Double-checked on the volatile field, so the cleanup task is scheduled once per JVM,
		// after temporary leftovers in the cache directory have been deleted first.
		if (scheduledCacheCleanup == null)
		{
			synchronized (cleanupLock)
			{
				if (scheduledCacheCleanup == null)
				{
					long cleanupFrequency = config.getDatasetCleanupFrequency();
					if ( MoserModuleManager.loggingEnabled() )
					{
						MoserModuleManager.log(LogLevel.INFO, "Initializing dataset cache cleanup thread to run every " + Long.toString(cleanupFrequency) + " seconds.");
					}
					MoserCacheCleanupRunnable r = MoserCacheCleanupRunnable.getInstance();
					r.deleteDirectories(datasetCacheDirectory, MoserCacheCleanupRunnable.CleanOption.CLEAN_TEMPORARY);
					scheduledCacheCleanup = XQEService.getWorkerPool().scheduleWithFixedDelay(r, cleanupFrequency, cleanupFrequency, TimeUnit.SECONDS);
				}
			}
		}

		// Runs on every call so the cleanup task also covers a cache directory that changed in the
		// configuration after the task was scheduled.
		MoserCacheCleanupRunnable.getInstance().addDirectory(datasetCacheDirectory);
		return datasetCacheDirectory;
	}


	private static JSONObject getVersion(ContentServiceClient csr, String storeId)
	{
		HTTPClientResponse response = csr.getJSON(storeId, "items", "reportVersion");
		if (response == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile,storeId);
		}
		if (response.getRespondeCode() >= 400 )
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse,response.getRespondeCode(),response.toString());
		}
		JSONObject output = response.getJSONObjectResponse();
		if (output == null) return null;
		//
		JSONArray data =(JSONArray)output.get("data");
		// Only the first entry of "data" is used as the version.
		if (data == null || data.isEmpty() ) return null;
		//
		return (JSONObject)data.get(0);
	}

	private static JSONObject getOutput(ContentServiceClient csr, String storeId, String outputName)
	{
		HTTPClientResponse response = csr.getJSON(storeId, "items", "output","dataDescriptor" ,"defaultName");
		if (response == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile,storeId);
		}
		if (response.getRespondeCode() >= 400)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse,response.getRespondeCode(),response.toString());
		}
		JSONObject result = response.getJSONObjectResponse();
		if (result == null) return null;
		//
		JSONArray outputs =(JSONArray)result.get("data");
		// A single output is returned whatever its name; the name is matched only when there are
		// several. A missing "data" array throws a NullPointerException here.
		if ( outputs.size() == 1)
		{
			return (JSONObject)outputs.get(0);
		}
		// Find the output based on the name.
		for (Object o : outputs)
		{
			JSONObject output = (JSONObject) o;
			if (outputName.equals(output.get("defaultName")))
			{
				return output;
			}
		}
		return null;
	}

	private static String extractStoreId(String moduleId)
	{
		// Everything before the last dot is the store id; an id with no dot is returned whole.
		return StringUtils.substringBeforeLast(moduleId, ".");
	}

	private static String unObfuscatePath(String moduleId, String value)
	{
		String id = moduleId;

		// Find the LCM storeId in the logical path
		id = id.replace(':', '.');
		// replaceFirst takes a regular expression, so each dot here matches any character.
		id = id.replaceFirst("datasets.","");
		id = id.replaceFirst(".physicalmodule","");
		// Unobfuscate the path by feeding that logical storeId with the obfuscated path
		return value.replace('\\', '/').replaceFirst("/", "/" + id);
	}

	private static String makeConnectionStringAbsolute (String providedPath, String value)
	{
		// Without a provided path, fall back to the dataset service directory
		if (providedPath == null)
		{
			providedPath = ConfigService.getInstance().getDatasetServiceDirectory();
		}
		// Make absolute.
		return value.replaceFirst(";LOCAL;PARQUET;URL=",";LOCAL;PARQUET;URL="+providedPath);
	}

	protected static void processTables(MoserModule module, MoserDataSource ds, JSONArray tables, boolean bOnlyTable) {
        for (int i = 0; i < tables.size(); i++) {
            JSONObject jTable = (JSONObject) tables.get(i); // table object
            String tableName = (String) jTable.get("name");
            String extTableName = (String) jTable.get("externalName");
            String dataCacheExpiry = (String) jTable.get("dataCacheExpiry");

            if (extTableName == null) {
                extTableName = tableName;
            }

            MoserQuerySubject qs = null;
            // In table-only mode no query subject is built, and tables already on the data source
            // are skipped, so repeated calls do not add duplicates.
            if (!bOnlyTable) {
                qs = new MoserQuerySubject(module.getMetadataConnection().getNextId(), tableName, i);
                qs.setParentModule(module);
                qs.setParentDataSource(ds);
                qs.setQuerySubjectDataCacheExpiry(dataCacheExpiry);
                module.addQuerySubject(qs);

                qs.setDefinitionType("dbQuery");
                qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW);
                qs.setUniqueID(module.getUniqueName() + "." + ds.getName() + "." + qs.getName());
                qs.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(module.getUniqueName() + "." + ds.getName(), qs.getName()));
                String sqlText = generateCogSQL(qs.getName());
                qs.setSql(sqlText);

                qs.setClassifier(QsClassifierType.SQL_QUERY_SUBJECT);
            } else {
                if (ds.getTableByName(tableName) != null) {
                    continue;
                }
            }
            MoserPhysicalTable tb = new MoserPhysicalTable(module.getMetadataConnection().getNextId(),
                    tableName);
            ds.addTable(tableName, tb);
            tb.setExternalName(extTableName);

            String pkName = null;
            HashSet<String> pkColumnNames = null;

            //primary Keys
            JSONArray jPKs = (JSONArray) jTable.get("primaryKey");
            // Only a single primary key is read; zero or several keys leave pkName and the key
            // columns null.
            if (jPKs != null && jPKs.size() == 1 ) {
                JSONObject jPK = (JSONObject) jPKs.get(0);
                JSONArray jKeyedCols = (JSONArray) jPK.get("keyedColumn");

                if (jKeyedCols != null && !jKeyedCols.isEmpty()) {
                    pkColumnNames = new HashSet<>();

                    for (Object keyCol : jKeyedCols) {
                        pkColumnNames.add((String) keyCol);
                    }
                }
                //no name?
                pkName = (String) jPK.get("name");
                // A key with no name is given the name "primaryKey".
                if (pkName == null) {
                    pkName = "primaryKey";
                }
            }

            //columns
            JSONArray jColumns = (JSONArray) jTable.get("column");
            if (jColumns != null) {
                processColumn(module, qs, tb, jColumns, pkName, pkColumnNames);
            }
            //table items
            JSONArray jTableItems = (JSONArray) jTable.get("tableItem");
            if (jTableItems != null) {
                processTableItem(module, qs, tb, jTableItems, pkName, pkColumnNames);
            }
        }
    }

    protected static String generateCogSQL(String tableName)
    {
        StringBuilder sb = new StringBuilder();
        // The table name is quoted but not escaped, so a name containing a double quote ends the
        // quoted identifier early.
        sb.append("<sql type=\"norbevia\">select <column>*</column> from <table>");
        sb.append("\"");
        sb.append(tableName);
        sb.append("\"");
        sb.append("</table></sql>");

        return sb.toString();
    }

    protected static void processColumn(MoserModule module,MoserQuerySubject qs, MoserPhysicalTable  tb, JSONArray jColumns, String pkName,
            Set<String> pkColumnNames) {
        // These sets are shared by every column of this table so primary key and attribute items
        // are gathered across all of them; pkName is not passed on.
        TreeSet<IQueryItem> primaryKeyQIs = new TreeSet<IQueryItem>();
        TreeSet<IQueryItem> attributeQIs = new TreeSet<IQueryItem>();

        for (Object o : jColumns) {
            JSONObject jCol = (JSONObject) o;
            processColumn(module, qs, tb, pkColumnNames, primaryKeyQIs, attributeQIs, jCol);
        }
    }

    protected static void processTableItem(MoserModule module,MoserQuerySubject qs, MoserPhysicalTable  tb, JSONArray jTableItems, String pkName,
            Set<String> pkColumnNames) {
        TreeSet<IQueryItem> primaryKeyQIs = new TreeSet<IQueryItem>();
        TreeSet<IQueryItem> attributeQIs = new TreeSet<IQueryItem>();

        for (Object o : jTableItems) {
            JSONObject tableItem = (JSONObject) o;

            // Only entries keyed "column" are handled; all other keys of a table item are ignored.
            for (Object e : tableItem.entrySet()) {
                @SuppressWarnings("unchecked")
				Map.Entry<String, JSONObject> entry = (Map.Entry<String, JSONObject>) e;
                if ("column".equals(entry.getKey())) {
                    processColumn(module, qs, tb, pkColumnNames, primaryKeyQIs, attributeQIs, entry.getValue());
                }
            }
        }
    }


}
