package com.norbevia.xqemoser;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.data.providers.SimpleDataSourceConnection;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqe.util.datasets.IDatasetManager;
import com.norbevia.xqe.util.datasets.IFlintServerManager;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;
import com.norbevia.xqemoser.report.MoserReportUtil;
import com.norbevia.xqemoser.time.MoserTimeUtil;
import com.norbevia.xqerdp.flint.FlintApiFacade;
import com.norbevia.xqerdp.flint.FlintConnection;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.bi.platform.moser.common.utils.FormatConverter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.FileStatus;
import shaded.org.apache.hadoop.fs.FileSystem;
import shaded.org.apache.hadoop.fs.Path;

public final class MoserModuleUtil
{
    private static ConcurrentSimpleDLinkLRUMap<String, Object> sidLOCK;

    private static final XQEConfiguration CONFIG;

    public static final class ExpressionResolveContext
    {
        // object which need a formula
        private IMetadata objResolve;

        // parent chain to resolve against
        private ArrayList<IMetadata> parentChain;

        // Module to which the context object belongs:
        private MoserModule moserModule;

        // token to access the module in case needed:
        private String userPassport;

        private Map<String, String> cookiesToMoser;

        // JSON to resolve:
        private JSONObject jsonDef;

        // JSON type:
        private String jsonType;
    }

    /**
     * Each use spec is recorded on the module before it is resolved, so it stays recorded even if
     * resolving it fails.
     */
    protected static void processUseSpecs(String moduleId, MoserModule module, JSONArray useSpecs, String userPassport,
            Map<String, String> cookiesToMoser, MoserEnv env)
    {
        if (MoserModuleManager.loggingEnabled()) MoserModuleManager.log(LogLevel.TRACE, "processUseSpecs of moduleId=" + moduleId);
        Iterator iUseSpecs = useSpecs.iterator();

        // process useSpecs - import modules
        while (iUseSpecs.hasNext()) {
            JSONObject importUseSpec = (JSONObject) iUseSpecs.next();

            module.addUseSpec(importUseSpec);

            if (MoserModuleManager.loggingEnabled())
                MoserModuleManager.log(LogLevel.TRACE, "importUseSpec=" + importUseSpec.toString());

            String useSpecAlias = (String) importUseSpec.get("identifier");
            // The store ID is passed as both of the first two pair arguments.
            ModuleIdPair idPair = new ModuleIdPair((String) importUseSpec.get("storeID"), (String) importUseSpec.get("storeID"),
                    useSpecAlias);

            try
            {
                String dataCacheExpiry = (String) importUseSpec.get("dataCacheExpiry");
                MoserModuleManager mm = module.getMetadataConnection().getModuleManager();
                String tp = (String) importUseSpec.get("type");
                // Packages go straight to the metadata connection, reports are loaded as REPORT
                // modules, and any other type is loaded as a sub-module.
                if ("package".equals(tp))
                {
                    module.getMetadataConnection().addPackage(useSpecAlias, (String) importUseSpec.get("searchPath"),
                            dataCacheExpiry, new HashMap(importUseSpec), env);
                }
                else if ("report".contentEquals(tp))
                {
                    idPair.moduleType = IMoserModule.ModuleType.REPORT;
                    IMoserModule moduleReport = MoserReportUtil.loadReport(module.getMetadataConnection(), mm, idPair,
                            userPassport, cookiesToMoser, importUseSpec, env);
                    if (moduleReport != null) {
                        module.addImportModule(idPair);
                    }
                }
                else
                {
                    MoserModule subModule = (MoserModule) mm.getModuleById(idPair, userPassport, cookiesToMoser,
                            importUseSpec, false, env);
                    if (subModule != null)
                    {
                        module.addImportModule(idPair);
                        addModuleSource(subModule, (String) importUseSpec.get("storeID"),
                                (String) importUseSpec.get("type"), (String) importUseSpec.get("searchPath"));
                        if (dataCacheExpiry != null)
                        {
                            subModule.setDataCacheExpiry(dataCacheExpiry);
                        }
                        subModule.setType((String) importUseSpec.get("type"));
                    }
                }
            }
            catch (XQERuntimeException e)
            {
                // adds a nag message and continues if metadata was not retrieved for the referenced module.
                if (XQEMessageKeys.MD_MetadataConnectionFailed.equals(e.getMessageKey())
                        || XQEMessageKeys.GEN_ModelDoesNotExist.equals(e.getMessageKey())
                        || e instanceof ProviderException)
                {
                    ExecutionEnvironment exeEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
                    if(exeEnv != null)
                    {
                        String searchPath = (String) importUseSpec.get("searchPath");
                        String nagMessage = XQEMessages.getMessage(XQEMessageKeys.MD_MetadataConnectionFailed,
                            XQEMessages.getCurrProductLocale(), searchPath);
                    module.getMetadataConnection().addNagMessage(nagMessage);
                    module.addMissingModule(searchPath);
                    }
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    protected static void processQuerySubject(IMoserModule module, JSONArray querySubjects, String userPassport,
            List<ExpressionResolveContext> c, Map<String, String> cookiesToMoser, boolean bTop, MoserEnv env, FormatConverter fc)
    {
        if (MoserModuleManager.loggingEnabled())
        {
            MoserModuleManager.log(LogLevel.TRACE, "processQuerySubject of moduleId=" + module.getIdentifier());
        }

        // process querySubjects
        for (int i = 0; i < querySubjects.size(); i++)
        {
            JSONObject jQS = (JSONObject) querySubjects.get(i);

            String qsUsage = (String) jQS.get("querySubjectUsage");

            // Process Time
            if (qsUsage != null && qsUsage.startsWith("time"))
            {
                MoserTimeUtil.createTimeQuerySubject(jQS, module, userPassport, c, cookiesToMoser, bTop, env, fc);
                continue;
            }

            String name = (String) jQS.get("identifier");

            // plain query subject unless a classifier says otherwise
            QsClassifierType type = QsClassifierType.QUERY_SUBJECT;

            String classified = (String) jQS.get("classifier");

            if (classified != null)
            {
                try
                {
                    type = QsClassifierType.fromValue(classified);
                }
                catch (IllegalArgumentException e)
                {
                    MoserModuleManager.log(LogLevel.WARN,
                            "Wrong classifier set to query subject in " + module.getIdentifier());
                }
            }

            // set hidden property qs or time
            Boolean isHidden = (Boolean) jQS.get("hidden");

            // The loop index i is passed in, so each subject keeps its position in the JSON array.
            MoserQuerySubject qs = new MoserQuerySubject(
                    module.getMetadataConnection().getNextId(), name, i);
            qs.setParentModule((MoserModule)module);
            ((MoserModule)module).addQuerySubject(qs);
            qs.setDefaultLocale(((MoserModule)module).getExpressionLocale());

            // Only an explicit true hides the subject. A missing or false value leaves the
            // default.
            if (Boolean.TRUE.equals(isHidden))
            {
            	qs.setIsHidden(true);
            }

            switch (type)
            {
                case OPERATION_QUERY_SUBJECT:
                {
                    initializeOperationQuerySubject(module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);
                    break;
                }
                case SQL_QUERY_SUBJECT:
                {
                    initializeQuerySubjectTypedInSQL(module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);
                    break;
                }
                default:
                {
                    // The classifier is set explicitly only on this path. The operation and SQL
                    // initializers handle their own types.
                    qs.setClassifier(type);
                    initializeQuerySubject(module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);
                    break;
                }
            }

        }

    }

    /* process dataSources */
    protected static void processDataSource(String moduleId, MoserModule module, JSONArray dataSources, String userPassport,
            Map<String, String> cookiesToMoser, String waAssetId, JSONObject jObjOrig, MoserEnv env)
    {
        // Having data sources is what marks a module as physical, and this happens even when the
        // array is empty.
        module.setModuleType(IMoserModule.ModuleType.PHYSICAL);
        if (MoserModuleManager.loggingEnabled())
        {
            MoserModuleManager.log(LogLevel.TRACE, "processDataSource of moduleId=" + moduleId);
        }
        for (int i = 0; i < dataSources.size(); i++)
        {
            JSONObject jDS = (JSONObject) dataSources.get(i);
            String name = (String) jDS.get("name");
            MoserDataSource ds = new MoserDataSource(
                    module.getMetadataConnection().getNextId(), name);
            module.addDataSource(ds);

            initializeDataSource(moduleId, module, ds, jDS, userPassport, cookiesToMoser, waAssetId, false, jObjOrig,
                    env);
        }
    }

    /**
     * A key present in real wins, even if its value is null. Otherwise the value from jDS is used.
     */
    protected static String replaceWithReal(JSONObject jDS, String key, JSONObject real)
    {
        if (real != null && real.containsKey(key))
            return (String) real.get(key);
        else
            return (String) jDS.get(key);
    }
    
    private static String decryptConnection(PrivateKey privateKey, String encrypted) 
    {
        try {
            Cipher cipher = Cipher.getInstance(privateKey.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            StringBuilder resp = new StringBuilder();
            // A connection value can be several Base64 chunks joined with ':'. Each chunk is
            // decrypted on its own and the plaintexts are joined in order, and empty chunks are
            // skipped.
            String[] parts = encrypted.split(":");
            for(String part : parts)
            {
                if (part!=null && !part.isEmpty())
                {
                    resp.append(new String(cipher.doFinal(Base64.getDecoder().decode(part)), StandardCharsets.UTF_8));
                }
            }
            return resp.toString();
         } catch (Exception e) {
             // Any failure, including a bad algorithm, a bad key, bad Base64 or a null key, is
             // reported as a logon failure with an invalid connection string.
             throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING, e);
        }
    }
    
    /**
     * This never throws. If decoding or decryption fails, the input is returned as given, so a
     * plain value passes through unchanged.
     */
    protected static String decryptValue(String encrypted) 
    {
        try {
            byte[] dataBytes = Base64.getDecoder().decode(encrypted);
            return new String(CryptoProvider.decrypt(dataBytes), StandardCharsets.UTF_8);
         } catch (Exception e) {
            if (MoserModuleManager.loggingEnabled())
                MoserModuleManager.log(LogLevel.TRACE, e.getLocalizedMessage());
            return encrypted;
        }
    }
    
    /**
     * Returns null unless an execution environment exists and the current HTTP request carries a
     * "keyPair" attribute.
     */
    private static PrivateKey getPrivateKey()
    {
        ExecutionEnvironment exeEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if(exeEnv != null)
        {
            HttpServletRequest httpServletRequest = exeEnv.getRequestEnvironment().getHttpServletRequest();
            if(httpServletRequest != null)
            {
                KeyPair kp = (KeyPair) httpServletRequest.getAttribute("keyPair");
                if (kp != null) 
                {
                    return kp.getPrivate();
                }

            }
        }
        return null;
    }
    
    private static String buildConnectionString(PrivateKey pk, JSONObject source) 
    {
       String jdbcUrl = (String) source.get("jdbcUrl");
       // Values marked with the 5-character "{enc}" prefix are decrypted after the prefix is cut
       // off. jdbcUrl is required and is not null-checked, while the other two fields may be
       // absent.
       if(jdbcUrl.startsWith("{enc}")) jdbcUrl = decryptConnection(pk, jdbcUrl.substring(5)); 

       String driverClassName = (String) source.get("driverClassName");
       if(driverClassName != null && driverClassName.startsWith("{enc}")) driverClassName = decryptConnection(pk, driverClassName.substring(5)); 

       String connectionProperties = (String) source.get("connectionProperties");
       if(connectionProperties != null && connectionProperties.startsWith("{enc}")) connectionProperties = decryptConnection(pk, connectionProperties.substring(5)); 
       
       return JDBCStringBuilder.buildConnectionString(jdbcUrl, driverClassName, connectionProperties);
    }


    /**
     * Checks if the hadoop parquet file associated with a logical file is accessible.
     * The function logs the logical file name, location, size, last access time, and last modification time.
     *
     * @param logicalName The logical file name.
     * @param props The parquet file properties.
     */
    public static void checkPQFileAccessible(String logicalName, Map<String, Object> props)
    {
        String pqConnectionString = (String) props.get("connectionString");
        // A null string is logged and the method returns. Access failures below are also only
        // logged, so this method never throws.
        if ((null == pqConnectionString))
        {
            MoserModuleManager.log(LogLevel.ERROR,
                    String.format("Invalid connection string for logical parquet file '%s': %s", logicalName,
                            pqConnectionString));
            return;
        }

        // Assumes the string starts with the ";LOCAL;PARQUET;URL=" prefix and simply drops that
        // many characters from the front.
        String filePathLocation = pqConnectionString.substring(";LOCAL;PARQUET;URL=".length());
        String flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(filePathLocation);
        try
        {
            Configuration config = FlintUtils.getHadoopConfiguration();
            Path filePath = new Path(flintDSURIString);
            FileSystem fs = filePath.getFileSystem(config);
            if (!fs.isFile(filePath))
                throw new IllegalStateException("The path location does to correspond to a parquet file.");

            FileStatus fileStatus = fs.getFileStatus(filePath);
            Instant accessInstant =  Instant.ofEpochMilli(fileStatus.getAccessTime());
            Instant modificationInstant =  Instant.ofEpochMilli(fileStatus.getModificationTime());
            MoserModuleManager.log(LogLevel.INFO,
                    String.format("Valid logical file '%s' detected at location '%s'. Size: %d bytes - Access Time: %s - Modification Time: %s",
                            logicalName, flintDSURIString, fileStatus.getLen(), accessInstant, modificationInstant));
        }
        catch (Exception e)
        {
            MoserModuleManager.log(LogLevel.ERROR,
                    String.format("Error accessing logical file '%s' at location '%s'. Reason: %s",
                            logicalName, flintDSURIString, e.getMessage()),
                    e);
        }

    }


  /**
   * Touches (updates the metadata, e.g. lastUsed attribute) of all datasets associated with a given virtual view.
   *
   * @param mDS virtual view, which corresponds to flint dataset(s) to be touched
   * @throws XQEException if a connection to the flint server cannot be obtained
   * @throws IOException if {@code mDS} does not point to an existing parquet file
   */
  public static void touchFlintDataset(MoserDataSource mDS, IExecutionEnvironment execEnv) throws XQEException, IOException
  {
      IDatasetManager datasetMgr = MoserModuleManager.getDatasetManager();
      IFlintServerManager flintServerMgr = datasetMgr.getFlintServerManagerInstance();
      String flintConnectionString = flintServerMgr.constructConnectionString(Long.MIN_VALUE);
      String flintDatasetName = FlintUtils.generateFlintDatasetName(mDS.getName(), (String) mDS.getMetadataProperties().get("dsLogicalName"));
      // Only data sources whose connection string equals the Flint server's own connection string
      // can be touched. Anything else is rejected before a connection is borrowed.
      if (mDS.getMetadataProperties().get("connectionString").toString().compareTo(flintConnectionString) != 0)
          throw new IllegalStateException(String.format("Cannot touch the flint dataset associated with the following metadata connection: (%s, %s).", flintDatasetName, mDS.toString()));

      ConnectionParameters parameters = new ConnectionParameters();
      SimpleDataSourceConnection simpleDSConn = new SimpleDataSourceConnection(flintConnectionString, null);
      SimpleDataSource simpleDS = new SimpleDataSource(mDS.getName(), null, simpleDSConn, mDS.getMetadataProperties());

      IPooledConnection flintPooledConnection = null;
      try
      {
          String pqConnectionString = mDS.getMetadataProperties().get("fallbackConnectionString").toString();
          String filePathLocation = pqConnectionString.substring(";LOCAL;PARQUET;URL=".length());
          String flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(filePathLocation);
          Configuration config = FlintUtils.getHadoopConfiguration();
          Path filePath = new Path(flintDSURIString);
          FileSystem fs = filePath.getFileSystem(config);
          // The parquet file has to exist before the dataset is touched. The file times are
          // updated only after the Flint touch succeeds.
          if (!fs.isFile(filePath) || !fs.exists(filePath))
              throw new IOException(String.format("Cannot find the parquet file associated with the flint dataset: (%s, %s).", flintDSURIString, flintDatasetName));

          IDataProvider flintProvider = ProviderManager.getInstance().getProvider("FLINT");
          parameters.put(new DataSourceParameter(simpleDS));
          // The borrowed connection is always returned in the finally block, even when the touch
          // or the self-join walk throws.
          flintPooledConnection = flintProvider.borrowConnection(parameters, execEnv);
          FlintConnection flintConnection = (FlintConnection) flintPooledConnection.getConnection();
          flintConnection.connect(null);
          FlintApiFacade apiFacade = flintConnection.getApiFacade();
          if (!apiFacade.touchDataset(flintDatasetName))
              throw new IllegalStateException(String.format("Cannot touch the flint dataset associated with the following metadata connection: (%s, %s).", flintDatasetName, mDS.toString()));

          long now = System.currentTimeMillis();
          fs.setTimes(filePath, now, now);

          // The directory is everything before the last '/'. The self-join files are looked up
          // there with the local file API.
          String fileDirLocation = filePathLocation.substring(0, filePathLocation.lastIndexOf('/'));
          touchFlintDatasetSelfJoinFiles(apiFacade, fileDirLocation, mDS.getName(), (String) mDS.getMetadataProperties().get("dsLogicalName"), now, fs);
      }
      finally
      {
          if (flintPooledConnection != null)
          {
              flintPooledConnection.returnConnection();
          }
      }
  }


  /**
   * Each matching file in the directory gets its own dataset name, made from logicalName followed
   * by the number in group 3. For example "sales" and a group of "007" give "sales7". Each dataset
   * is touched and its file times are set to lastModified.
   */
  private static void touchFlintDatasetSelfJoinFiles(FlintApiFacade apiFacade, String directory, String id, String logicalName, long lastModified, FileSystem fs)
          throws IOException
  {
      try (Stream<java.nio.file.Path> ls = Files.list(Paths.get(directory)))
      {
          ls.filter(candidate -> Files.isRegularFile(candidate))
                  .filter(candidate -> Files.isRegularFile(candidate))
                  .forEach(file -> {
                      String fileName = file.getFileName().toString();
                      // The hard-link naming is tried first.
                      Matcher matcher = FlintUtils.HARD_LINK_PATTERN.matcher(fileName);
                      // fall back to the copied-file naming
                      if (!matcher.matches())
                          matcher = FlintUtils.COPY_FILE_PATTERN.matcher(fileName);
                      // Files that match neither pattern are skipped without any error.
                      if (matcher.matches())
                      {
                          String newLogicalName = logicalName + Integer.valueOf(matcher.group(3));
                          String flintDatasetName = FlintUtils.generateFlintDatasetName(id, newLogicalName);
                          if (!apiFacade.touchDataset(flintDatasetName))
                              throw new IllegalStateException(String.format("Cannot touch the flint dataset associated with the following metadata connection: (%s, %s).", flintDatasetName, id));

                          String flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(directory + '/' + fileName);
                          try
                          {
                              fs.setTimes(new Path(flintDSURIString), lastModified, lastModified);
                          }
                          catch (IOException ioe)
                          {
                              // The lambda cannot throw a checked IOException, so the failure is
                              // rethrown unchecked and ends the whole walk.
                              throw new IllegalStateException(String.format("Cannot touch the flint dataset associated with the following metadata connection: (%s, %s).", flintDatasetName, id));
                          }
                      }
                  });
      }
  }


  public static IDataSource promoteSQLRelationDSForFlint(IDataSource dataSource, IExecutionEnvironment execEnv)
  {
      // Only columnar sources are handled here. Anything else is returned unchanged.
      if(DataSourceTypeEnum.isColumnar(dataSource.getType()))
      {
          MoserDataSource mDS = new MoserDataSource(1L, dataSource.getName());
          mDS.setCMDataSource(mDS.getName());
          mDS.setInterface("PARQUET");
          Map<String, Object> properties = new HashMap<>();
          // The properties are copied into a new map so that later steps change this map and not
          // the source's metadata properties.
          for(Map.Entry<String, Object> entry: dataSource.getMetadataProperties().entrySet())
          {
              properties.put(entry.getKey(), entry.getValue());
          }
          String pqVersion = (String) properties.get("version");
          String logicalName = (String) properties.get("dsLogicalName");
          
            //read parquet file from CM
            String pqConnStr = (String) properties
                    .get("connectionString");
            // The prefix is removed wherever it appears, not only at the start. For example
            // ";LOCAL;PARQUET;URL=/d/x.parquet" becomes "/d/x.parquet", and outputId then becomes
            // "x".
            String pqFileLocation = pqConnStr.replace(";LOCAL;PARQUET;URL=", "");
            String outputId = pqFileLocation.substring(pqFileLocation.lastIndexOf('/') + 1);
            if(outputId.endsWith(".data"))
            {
            	outputId = outputId.substring(0,outputId.lastIndexOf(".data"));
            }
            else if(outputId.endsWith(".parquet"))
            {
            	outputId = outputId.substring(0,outputId.lastIndexOf(".parquet"));
            }
            // The version suffix is stripped only for VERSION_1 names that end with it. It is
            // removed after the extension, so a name like "abcV.parquet" with version "V" ends up
            // as "abc".
            if(null != pqVersion && pqVersion.equals(ParquetVersionEnum.VERSION_1.getValue()) && outputId.endsWith(pqVersion))
            {
                outputId = outputId.substring(0,outputId.lastIndexOf(pqVersion));
            }

          File dataFile = new File(pqFileLocation);
          // The existence check runs before the lock is taken, so a caller that finds the file
          // missing may still enter the lock after another caller has already written it.
          if (!dataFile.exists())
          {
              // one lock per output id, so that CM is not hit several times for the same file
              Object lck = new Object();
              // putIfAbsent makes every caller asking for the same outputId synchronize on one
              // shared lock object, so only one of them loads that file from CM at a time. The
              // other callers wait here.
              Object otherLck = sidLOCK.putIfAbsent(outputId, lck);
              // When another thread registered a lock first, its object is used and the one
              // created just above is discarded.
              if (otherLck != null)
                  lck = otherLck;
              synchronized (lck)
              {
                  Map<String, String> cookies = new TreeMap<>();
                  final IRequestEnvironment reqEnv = execEnv.getRequestEnvironment();
                  Map<String, String> ck = reqEnv.getCookies();
                  if (ck != null)
                  {
                      cookies.putAll(ck);
                  }

                  ContentServiceClient csr = new ContentServiceClient(execEnv.getRequestEnvironment().getCAMPassport(), cookies);

                  loadPQFromCMToDiskShared(dataFile, csr, outputId, pqVersion);
              }

          }
          // This is read on every call and defaults to "true". Any value other than a
          // case-insensitive "true" turns off promotion, and the original data source is returned.
          if(Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]", "true")))
          {
              tryToPromoteDSForFlint(mDS, properties, execEnv, LocalDateTime.now(), pqVersion, false, logicalName, true);
              // Promotion reports success only by switching the interface to "FLINT". In every
              // other case the caller gets back the original dataSource, not mDS.
              if("FLINT".equals(mDS.getInterface()))
              {
                  SimpleDataSourceConnection simpleDSConn = new SimpleDataSourceConnection((String) mDS.getProperty("connectionString"), null);
                  return new SimpleDataSource(mDS.getName(), mDS.getInterface(), simpleDSConn, properties);
              }
          }
      }
      return dataSource;
  }
   
}
