package com.norbevia.xqemoser;

import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.config.ConfigService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.runtree.relational.dataset.parquet.ParquetDatasetReadSupport;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqerdp.flint.FlintApiFacade;
import com.ibm.ba.flint.avro.AvroRowWriter;
import com.ibm.ba.flint.thrift.buffer.RowBufferSpec;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.ConflictAction;
import com.ibm.ba.flint.thrift.sinks.FileSink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.avro.util.ByteBufferOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.thrift.TException;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.Path;

public final class MoserModuleUtil {
	private static final XQEConfiguration CONFIG;
	public static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	public static final DateTimeFormatter DATETIMEFORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	@Deprecated
	protected static void generateFlintPQDirAndFiles(String pathToPQFile, FlintApiFacade apiFacade, String flintDatasetPathURIString, String dsLogicalName, String dsCMObjectId, String flintDatesetName, boolean isEncrypted)
			throws TException {
		String rowBufferId = null;
		ParquetReader<Object[]> reader = null;
		ByteBufferOutputStream bbos = null;
		try {
            MoserModuleManager.log(LogLevel.INFO, String.format("New data set (%s, %s, %s).", dsLogicalName, dsCMObjectId, flintDatesetName));
            long startOverall = System.nanoTime();
            // Internalize the Parquet file
            Configuration config = FlintUtils.getHadoopConfiguration();
            Path file = new Path(pathToPQFile);
			File parquetFile = new File(file.toString());
			if (!parquetFile.exists()) {
				MoserModuleManager.log(LogLevel.ERROR, file.toString() + " does not exist");
				throw new XQERuntimeException(XQEMessageKeys.EXE_DataSetNotFound);
			}
			// The timestamp is whole seconds times 1000, so the file's modified time is truncated
			// to a second boundary.
			parquetFile.setLastModified (Instant.now().getEpochSecond() * 1000);
			
			ParquetMetadata metadata = ParquetFileReader.readFooter(config, file,
					ParquetMetadataConverter.NO_FILTER);
			FileMetaData fileMetadata = metadata.getFileMetaData();
			MessageType fileSchema = fileMetadata.getSchema();
			Map<String, String> extraMetadata = fileMetadata.getKeyValueMetaData();

			ParquetReader.Builder<Object[]> builder = null;
			// The projection is set to the full file schema before the reader is built, so every
			// column is read.
			config.set("parquet.dq.projection", fileSchema.toString());

			MoserModuleManager.log(LogLevel.INFO, "fileSchema: " + fileSchema.toString());
			MoserModuleManager.log(LogLevel.INFO, "extraMetadata: " + extraMetadata.toString());

			builder = ParquetReader.builder(new ParquetDatasetReadSupport (), file).withConf(config);
			reader = builder.build();

			// A null first row means an empty file; the loop is then skipped and only the
			// schema-bearing buffer is saved.
			Object[] inputRow = reader.read();
			
			MoserModuleManager.log(LogLevel.INFO, "First row read.");

			RowType rowType = ParquetDatasetReadSupport.getRowType(extraMetadata);
			
			ArrayListInt dateColumns = new ArrayListInt();
			ArrayListInt timestampColumns = new ArrayListInt();
			// dateColumns and timestampColumns are filled here and reused by the per-row
			// conversion below, so the schema must be generated before any row is converted.
			Schema flintSchema = FlintUtils.generateFlintSchema(fileSchema, rowType, dateColumns, timestampColumns);
			
			RowBufferSpec spec = new RowBufferSpec(flintSchema);
			rowBufferId = apiFacade.createRowBuffer(spec);
			
			List<Row> rowsList = null;
			AvroRowWriter avroWriter = null;
			int rowStoreRelativePageId = 0;
			int avroRowCount = 0;
			
			bbos = new ByteBufferOutputStream();
			avroWriter = new AvroRowWriter(flintSchema, bbos);
			
			// Rows are sent to the row buffer in pages of 10000
			while (inputRow != null) {
				// A page is flushed before converting the 10001st row, so every page holds exactly
				// 10000 rows except possibly the last; rowStoreRelativePageId numbers pages 0, 1,
				// 2 in send order.
				if (avroRowCount == 10000) {
					// The writer must be closed before the buffer list is handed over so all
					// encoded rows are in it; a fresh writer is then created on the same stream
					// for the next page.
					avroWriter.close();
    				apiFacade.putRowBufferAvro(rowBufferId, rowStoreRelativePageId, bbos.getBufferList());
					rowStoreRelativePageId++;
    				avroRowCount = 0;
    				avroWriter = new AvroRowWriter(flintSchema, bbos);
    			} else if (rowsList != null && rowsList.size() == 10000) {
    				apiFacade.putRowBufferList(rowBufferId, rowStoreRelativePageId, rowsList);
					rowStoreRelativePageId++;
    				rowsList.clear();
				}
				
				// Convert PQ data types to Flint types
				FlintUtils.convertPQRowToFlintRow (inputRow, dateColumns, timestampColumns);
				
				avroWriter.writeArray (inputRow);
				avroRowCount++;
				
				inputRow = reader.read();
			}
						
			// Flushes the final partial page, e.g. 25000 rows give pages 0 and 1 of 10000 inside
			// the loop and page 2 of 5000 here; an empty file sends no page.
			if (avroRowCount > 0) {
				avroWriter.close();
				apiFacade.putRowBufferAvro(rowBufferId, rowStoreRelativePageId, bbos.getBufferList());
				rowStoreRelativePageId++;
				avroRowCount = 0;
			} else if (rowsList != null && rowsList.isEmpty() == false) {
				apiFacade.putRowBufferList(rowBufferId, rowStoreRelativePageId, rowsList);
				rowStoreRelativePageId++;
				rowsList.clear();
			}

			// Write out the Flint dataset
			
            long endPQV0toAvro = System.nanoTime();
            
			AnySink sink = new AnySink();
			FileSink fileSink = new FileSink("parquet", flintDatasetPathURIString);
			Map<String, String> fileSinkOptions = new HashMap<String, String>();
			String encryptionFlag = Boolean.toString(isEncrypted);
			fileSinkOptions.put("com.ibm.ba.parquet.encrypted-pages", encryptionFlag);
			fileSinkOptions.put("com.ibm.ba.parquet.encrypted-page-flag", "true");
			fileSinkOptions.put("com.ibm.ba.parquet.crypto-provider", "com.ibm.ba.flint.crypto.provider.JCAMCryptoProvider");
			fileSink.setOptions(fileSinkOptions);
			if (isEncrypted == true) {
				MoserModuleManager.log(LogLevel.INFO, String.format("Encryption is %s for data set (%s, %s, %s).", "ON", dsLogicalName, dsCMObjectId, flintDatesetName));
			} else {
				MoserModuleManager.log(LogLevel.INFO, String.format("Encryption is %s for data set (%s, %s, %s).", "OFF", dsLogicalName, dsCMObjectId, flintDatesetName));
			}
			sink.setFile(fileSink);
			SaveOptions sinkConfig = new SaveOptions();
			// OVERWRITE replaces any dataset already at the target path.
			sinkConfig.setConflictAction(ConflictAction.OVERWRITE);
			
            long startAvroToPQV1 = System.nanoTime();
			
            apiFacade.saveRowBuffer(rowBufferId, sink, sinkConfig);
			
            long endAvroToPQV1 = System.nanoTime();
            long endOverall = System.nanoTime();
            // Build time covers reading and paging up to the end of the row loop; stream time
            // covers only the save call.
            MoserModuleManager.log(LogLevel.INFO, String.format("Build data set (%s, %s, %s) (%.3f secs).", dsLogicalName, dsCMObjectId, flintDatesetName, ((endPQV0toAvro - startOverall) * 1.0f) / TimeUnit.SECONDS.toNanos(1)) );
            MoserModuleManager.log(LogLevel.INFO, String.format("Stream data set (%s, %s, %s) (%.3f secs).", dsLogicalName, dsCMObjectId, flintDatesetName, ((endAvroToPQV1 - startAvroToPQV1) * 1.0f) / TimeUnit.SECONDS.toNanos(1)) );
            MoserModuleManager.log(LogLevel.INFO, String.format("Total time (%s, %s, %s) (%.3f secs).", dsLogicalName, dsCMObjectId, flintDatesetName, ((endOverall - startOverall) * 1.0f) / TimeUnit.SECONDS.toNanos(1)) );

            MoserModuleManager.log(LogLevel.INFO, String.format("New data set (%s, %s, %s) successful.", dsLogicalName, dsCMObjectId, flintDatesetName));
		} catch (ParseException e) {
			MoserModuleManager.log(LogLevel.ERROR, "Error parsing data file.");
			throw new XQERuntimeException(e);
		} catch (IOException e) {
			MoserModuleManager.log(LogLevel.ERROR, "Error reading data file.");
			throw new XQERuntimeException(e);
		} finally {
			if (rowBufferId != null) {
				apiFacade.removeRowBuffer(rowBufferId);
			}
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(bbos);
		}
	}

	private static String getCSVToParquetLocation(MoserModule module, Map<String, String> cookiesToMoser, JSONObject jObjOrig, MoserEnv env) {
		MoserModuleManager mm = module.getMetadataConnection().getModuleManager();
		return mm.getCSVToParquet(module.getLabel(), jObjOrig.toString(), cookiesToMoser, env);
	}

	/**
	 * Fills ds and its metadata properties from jDS. A csvUrl takes precedence and clears dbType
	 * and dbConnectionString; otherwise a PARQUET dbType is resolved through the content service,
	 * and a remaining connection string is a local Parquet path when dbType is null or a JDBC
	 * source when not.
	 */
	protected static void initializeDataSource(String cmObjectId, MoserModule module, MoserDataSource ds, JSONObject jDS, String userPassport,
			Map<String, String> cookiesToMoser, 
			String waAssetId,
			boolean bOnlyTable, JSONObject jObjOrig, MoserEnv env) {
		
		JSONObject dbConnectionInfo = null;
		
		if (waAssetId != null) {
			MoserModuleManager mm = module.getMetadataConnection().getModuleManager();
			dbConnectionInfo = mm.getDataSourceConnectionInfo(waAssetId, cookiesToMoser, env);
		}
		
		JSONArray tables = null;
		String nonEncodedDSName = null;
		String cmDataSource = null;

		Map<String, Object> props = new HashMap<>();
		props.put("queryType", "relational");
		String dbType = replaceWithReal(jDS, "databaseType", dbConnectionInfo);
		
		PrivateKey pk = null;
		// When a driver base path is configured, every source is treated as JDBC and the private
		// key is loaded for the "{enc}" values below.
		if (MetadataService.getInstance().getDsDriverBasePath() != null) {
			dbType = "JDBC";
			pk = getPrivateKey();
		}
		String dbUID = replaceWithReal(jDS, "user", dbConnectionInfo);
		String dbPW = replaceWithReal(jDS, "password", dbConnectionInfo);
		String dbConnectionString = replaceWithReal(jDS, "connectionString", dbConnectionInfo);
		String dbConnection = replaceWithReal(jDS, "connection", dbConnectionInfo);
		String csvUrl = replaceWithReal(jDS, "csvUrl", dbConnectionInfo);
		
		if (dbUID != null && dbUID.startsWith ("{enc}"))
			dbUID = decryptConnection (pk, dbUID.substring(5));
		if (dbPW != null) {
			if (dbPW.startsWith ("{enc}")) {
				dbPW = decryptConnection (pk, dbPW.substring(5));
			} else if(dbPW.startsWith("{CA_enc}")) {
				dbPW = decryptValue(dbPW.substring("{CA_enc}".length()));
			}
		}

		if (dbConnectionString != null && dbConnectionString.startsWith ("{enc}"))
			dbConnectionString = decryptConnection(pk, dbConnectionString.substring(5));
		// A "jdbc" object in jDS overrides any connection string taken from the fields above.
		if(jDS != null && jDS.containsKey("jdbc"))
			dbConnectionString = buildConnectionString(pk, (JSONObject)jDS.get("jdbc"));
		
		if (csvUrl != null) {
			ds.setInterface("PARQUET");
			
			String connectionString = getCSVToParquetLocation(module, cookiesToMoser, jObjOrig, env);
    		String dsLogicalName = module.getLabel();
    		
    		props.put("connectionString", connectionString);
			ds.setName(getCRC32 (csvUrl));
			ds.setCMDataSource(ds.getName());
			ds.setIsContentManager(false);
			props.put("userID", "Anonymous");
			props.put("password", "Anonymous");
			props.put("dsLogicalName", dsLogicalName);
			props.put("version", ParquetVersionEnum.VERSION_1.getValue());
			checkPQFileAccessible(dsLogicalName, props);
			// The flag defaults to "true", so promotion is attempted unless explicitly disabled.
			if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]", "true"))) {
				tryToPromoteDSForFlint(ds, props, env.getExecutionEnvironment(), LocalDateTime.now(), ParquetVersionEnum.VERSION_1.getValue(), false, dsLogicalName, false);
			}
			
			// Clearing both skips the PARQUET and connection-string branches below.
			dbConnectionString = null;	// Skip term processing below.
			dbType = null;
		}
		
		if (dbType != null) {
			ds.setInterface(dbType);
			
			if ("PARQUET".equals(dbType)) {
				ContentServiceClient csr = new ContentServiceClient(userPassport, cookiesToMoser);
				
				boolean shouldBeEncrypted = ConfigService.getInstance().getDatasetServiceEnableEncryption();
				nonEncodedDSName = ds.getName();
				
        		JSONObject jObj = preLoadOutput (csr, cmObjectId, module.getLabel(), nonEncodedDSName);

        		// Without lazy conversion the file is upgraded up front when the service is
        		// configured for version 1.
        		if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]", "false")) == false) {
        			if(ParquetVersionEnum.VERSION_1.getValue().equals(ConfigService.getInstance().getDatasetServicePQVersion())) {
        				upgradeParquetFileRequest(jObj, userPassport, cookiesToMoser);
        			}
        		}

        	
        		String pqFilePath = (String)jObj.get("connectionString");
    		
        		Date d = convertToDate((String)jObj.get("lastModified"));
        		Date lastModified = module.getDatasetLastModifiedDate();
    			// Keeps the earliest last-modified date across the module's data sets: a stored
    			// date is replaced only when it is later than this one.
    			if (lastModified == null || lastModified.compareTo(d) > 0) {
    				module.setDatasetLastModifiedDate(d);
    			}
			
        		String dsLogicalName = module.getLabel() + "_" + nonEncodedDSName;
			
        		props.put("connectionString", pqFilePath);
        		props.put("dsLogicalName", dsLogicalName);
				props.put("version", jObj.get("version"));
    			
        		Object numRows = jObj.get("numRows");
        		props.put("numRows", numRows);
    			
    			ds.setName(getCRC32 (pqFilePath));
    			ds.setCMDataSource(ds.getName());
    			ds.setInterface("PARQUET");
				ds.parquetFilePath = (String)jObj.get ("parquet_file_path");

				if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]", "true")) == true &&
					Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]", "false")) == true) {
						String pqVersion = (String)jObj.get("version");
						LocalDateTime modLDT = convertToLocalDateTime((String)jObj.get("lastModified"));
						tryToPromoteDSForFlint(ds, props, env.getExecutionEnvironment(), modLDT, pqVersion, shouldBeEncrypted, dsLogicalName, false);
        		}
				dbConnectionString = null;
    		}
		}
		
    	if (dbConnectionString != null) {
			// A null dbType here means a plain local Parquet path rather than a database
			// connection.
			if (dbType == null) {
				XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
				boolean isRelativePath = xqeConfig.getBooleanProperty("dataset.connectionStringIsRelativePath[@enabled]", true);

				if(isRelativePath) {
					dbConnectionString = unObfuscatePath(cmObjectId, dbConnectionString);
					module.getMetadataConnection();
					dbConnectionString = makeConnectionStringAbsolute (MoserModuleManager.getDefaultDataFilePath (), dbConnectionString);
				}

				nonEncodedDSName = ds.getName();
				
				props.put("connectionString", dbConnectionString);
	    		props.put("dsLogicalName", nonEncodedDSName);
	    		props.put("version", System.getProperty("parquet.version", null));
	    		String numRows = System.getProperty("numRows");
	    		if (numRows != null) {
	    			props.put("numRows", Long.parseLong(numRows));
	    		}
				
				ds.setName(getCRC32(dbConnectionString));
				ds.setCMDataSource(ds.getName());
				ds.setInterface("PARQUET");

				if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]", "true")) == true) {
	    			// With the Flint server enabled, the readable name replaces the CRC32 name set
	    			// just above.
	    			ds.setName(nonEncodedDSName);
	    			String pqVersion = System.getProperty("parquet.version", null);
					if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]", "false")) == true) {
						tryToPromoteDSForFlint(ds, props, env.getExecutionEnvironment(), null, pqVersion, false, nonEncodedDSName, false);
    				}
    			}
			} else {	
				// Netezza URLs get their own interface type; all other connection strings are
				// generic JDBC.
				if (dbConnectionString.startsWith("URL=jdbc:netezza:"))
					dbType = "JD-NZ";
				else
					dbType = "JDBC";
				ds.setInterface(dbType);
	
				if (dbConnection != null) {
					dbConnectionString = dbConnection;
				}
				props.put("connectionString", dbConnectionString);
				if (dbUID != null && dbUID.isEmpty() == false) {
					props.put("userID", dbUID);
				}
				if (dbPW != null && dbPW.isEmpty() == false) {
					props.put("password", dbPW);
				}
				ds.setIsContentManager(false);
				
				// The name hashes connection string, user and password together, so the same URL
				// with different credentials yields a distinct data source; a null user or
				// password is appended as "null".
				StringBuilder sb = new StringBuilder();
				sb.append(dbConnectionString);
				sb.append(dbUID);
				sb.append(dbPW);
				ds.setName(getCRC32(sb.toString()));
				ds.setCMDataSource(ds.getName());
				
				if("wkc".equals(dbConnectionString)) {
					markInvalidDS(ds, dbConnectionString);
				}
			}
		}
    		
		// jDS is dereferenced here without a null check, so a null jDS fails at this point.
		for (Object k : jDS.keySet()) {
    		String kName = (String)k;
    		Object v = jDS.get(k);
    		if (v == null) {
    			continue;
    		}
    		
			if (kName.equals ("cmDataSource")) {
				cmDataSource = (String)v;
				ds.setCMDataSource (cmDataSource);
			} else if (kName.equals("catalog")) {
				MoserCatalog cat = new MoserCatalog(module.getMetadataConnection().getNextId(), replaceWithReal(jDS, "catalog", dbConnectionInfo));
				ds.setCatalog(cat);
				
				if (ds.isContentManager() == false) {
		    		props.put("catalog", cat.getName());
				}
			} else if (kName.equals("schema")) {
				String schema = replaceWithReal(jDS, "schema", dbConnectionInfo);
				// A "schema" key with a non-null value is expected to resolve to a non-null string
				// here.
				if (schema.startsWith("{enc}")) {
					schema = decryptConnection(pk, schema.substring(5));
				}
				
				ds.setSchema(schema);
				
				if (ds.isContentManager() == false) {
		    		props.put("schema", schema);
				}
			} else if (kName.equals("table")) {
				tables = (JSONArray)v;
			}
		}
		
		// Falls back to the generated name when no "cmDataSource" key was given.
		if (ds.getCMDataSourceName() == null) {
			ds.setCMDataSource(ds.getName());
		}
		if (!props.isEmpty()) {
			ds.setMetadataProperties(props);
		}
		
		if (tables != null) {
			processTables(module, ds, tables, bOnlyTable);
		}
	}

	/**
	 * Records an error on ds naming the connection; the name comes from "wkcConnectionName" when
	 * the string parses as JSON with a string value there, else "wkc".
	 */
	protected static void markInvalidDS(MoserDataSource ds, String dbConnectionString) {
		String connName = "wkc";
		try {
			JSONObject jObj = OrderedJSONObject.parse(dbConnectionString);
			Object wkcConnName = jObj.get("wkcConnectionName");
			if(wkcConnName instanceof String) {
				connName = (String)wkcConnName;
			}
		} catch (Exception e) {
			// Fall back to the default connection name
			if(MoserModuleManager.loggingEnabled()) {
				MoserModuleManager.log(LogLevel.TRACE, e.getLocalizedMessage());
			}
		}
		ds.error = new XQERuntimeException(XQEMessageKeys.MSR_InvalideDataSource, connName);
	}

	/**
	 * Expects the exact form "2024-01-31T12:00:00.000Z"; the trailing Z is a literal, so no zone
	 * is applied.
	 */
	private static LocalDateTime convertToLocalDateTime(String utcDate) {
		try {
			return LocalDateTime.parse(utcDate, DATETIMEFORMATTER);
		} catch (DateTimeParseException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * The shared SimpleDateFormat is used without synchronization; the pattern matches
	 * convertToLocalDateTime.
	 */
	private static Date convertToDate(String utcDate) {
		try {
			return DATEFORMAT.parse(utcDate);
		} catch (java.text.ParseException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Backslashes become forward slashes, e.g. C:\data\a.parquet gives
	 * ";LOCAL;PARQUET;URL=C:/data/a.parquet".
	 */
	private static String setConnectionString(JSONObject jsonResult, File dataFile) {
		String connectionStr = ";LOCAL;PARQUET;URL="
				+ dataFile.getAbsolutePath().replace("\\", "/");
		jsonResult.put("connectionString", connectionStr);
		return connectionStr;
	}

	/**
	 * Uses characters 1-2 and 3 of outputId as two directory levels, e.g. dir "/d/" and id
	 * "xab9..." give "/d/ab/9/"; outputId must have at least 4 characters and dir must end with a
	 * separator.
	 */
	private static String buildBasePath(String dir, String outputId) {
		StringBuilder path = new StringBuilder();
		path.append(dir).append(outputId.substring(1, 3)).append("/").append(outputId.substring(3, 4)).append("/");
		return path.toString();
	}
}
