/*
 * Recommends summary tables and base-table indexes for a cube model, and turns them into create
 * and refresh SQL scripts. The constructor checks its inputs, configures the first connection and
 * keeps a Utils.clone of the model. It may also switch every call to AdvisorStoredProcedure when
 * an advisor.sp file sits beside the log file. Otherwise recommend runs recommend_private: it
 * checks explain support, proposes base indexes from join and level keys and rewrites the model.
 * It then takes candidate tables from AggregateAdvisor, caps them, decides the refresh mode, adds
 * indexes and distribution keys, names everything, trims to the disk budget and builds the scripts
 * with a prolog. monitor and stop reach the same AggregateAdvisor through a field once a run has
 * created it.
 */
package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Attribute;
import com.ibm.cubeservices.metadata.api.AttributeJoin;
import com.ibm.cubeservices.metadata.api.Column;
import com.ibm.cubeservices.metadata.api.CubeModel;
import com.ibm.cubeservices.metadata.api.Dimension;
import com.ibm.cubeservices.metadata.api.DimensionInfo;
import com.ibm.cubeservices.metadata.api.Facts;
import com.ibm.cubeservices.metadata.api.Join;
import com.ibm.cubeservices.metadata.api.Level;
import com.ibm.cubeservices.metadata.api.MDSchema;
import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.cubeservices.metadata.api.MetaObjectBase;
import com.ibm.cubeservices.metadata.api.MetaObjectRoot;
import com.ibm.cubeservices.metadata.api.SQLExpression;
import com.ibm.datatools.dwe.log.impl.DWELogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * <p>DB2 Cubing Services Advisor</p>
 *
 * <p>public methods:</p>
 * <ul>
 *   <li>public Advisor(Connection pConnection1,Connection pConnection2, CubeModel pCubeModel, DWELogger pLogger)
 *   <li>public AdvisorResponse recommend(AdvisorRequest pAdvisorRequest) throws Exception
 *   <li>public MonitorResponse monitor() throws Exception
 *   <li>public void stop() throws Exception
 *   <li>public AdvisorResponse recommend(long pDiskspaceLimit, long pTimeLimit,
 *       boolean pSampling, boolean pImmediateRefresh, int pQueryTarget,
 *       String pTablespaceName, String pIndexspaceName) throws Exception
 * </ul>
 *
 */


public class Advisor
{
   /**
    * Query target codes. toString labels a request target of 1 as the cube server and any other
    * value as ROLAP; recommend_private hands the raw value to AggregateAdvisor.setRolap.
    */
   public static final int DB2_CUBING_SERVICES_ENGINE= 1;
   public static final int DB2_ROLAP                 = 2;

   // *****************************************************
   // Advisor Request Fields
   // *****************************************************
   private Connection       mConnection1;        // JDBC connection
   /**
    * Never checked for null and only passed to the stored-procedure implementation; the Java
    * pipeline does all its work over mConnection1.
    */
   private Connection       mConnection2;        // JDBC connection
   private CubeModel        mCubeModel;          // Cube Model metadata
   private DWELogger            mLogger;             // Logger handle
   /**
    * Saved by recommend so that generateScriptProlog can echo the caller's options into each
    * script's header.
    */
   private AdvisorRequest   mAdvisorRequest;     // Caller's request

   // *****************************************************
   // Advisor State Fields
   // *****************************************************
   private double               mDiskspaceLimit = 0;        // Diskspace limit (bytes)
   /**
    * Replaced on every run: a non-positive request value becomes 1000000, otherwise the request
    * value is passed to AggregateAdvisor.setTimeLimit.
    */
   private long                 mTimeLimit = 0;
   private boolean              mSampling = false;
   /**
    * Only the value 2 selects refresh immediate; any other value leaves every table deferred.
    */
   private int                  mRefreshType = 1;
   private int                  mQueryTarget = 1;
   private String               mDatabaseName = "";
   /**
    * Set from the request before traceDatabase runs, because traceDatabase needs it to look up the
    * tablespace partition count.
    */
   private String               mTablespaceName = "";
   private String               mIndexspaceName = "";
   /**
    * Product name and version text captured by traceDatabase and printed as Database Info in the
    * script prolog.
    */
   private String               mDBTypeRelease = "";

   // *****************************************************
   // Resource bundle for localization.
   // *****************************************************
   private static final String PROD_RELEASE_LEVEL = "Version 9.7";
   /**
    * Joined into the bundle base name for ResourceBundle.getBundle; the message keys read from it
    * are status ids such as 0, 7004, 7014, 7402 and 9005.
    */
   private static final String RESOURCE_PATH      = "com/ibm/cubeservices/advisor/";
   private static final String RESOURCE_NAME      = "OlapApiMessages";
   private ResourceBundle mResourceBundle;

   // *****************************************************
   // Advisor Tuning Parameters
   // *****************************************************
   private static final int MAX_MQTS = 100;               // Max MQTs ever recommended
   /**
    * Static counter appended to each recommended base index name and bumped after use, so it is
    * shared by all Advisor instances and keeps names distinct when generateIndexName returns the
    * same second-resolution timestamp.
    */
   private static int IDX_ID = 1;

   // *****************************************************
   // The Advisor has 2 different internal implementations:
   // original implementation and stored procedure
   // implementation.  Set mUseStoredProcedure as follows:
   //    true  = use stored procedure implementation
   //    false = use original implementation
   // *****************************************************
   private static boolean mUseStoredProcedure = false;
   /**
    * Created only if the stored-procedure flag is already true during construction; recommend,
    * monitor and stop delegate to it whenever the flag is true.
    */
   private AdvisorStoredProcedure mAdvisorStoredProcedure;

   public static void setUseStoredProcedure(boolean pUseStoredProcedure)
   {
      // The flag is static, so a change affects every Advisor instance in the JVM, including ones
      // built earlier.
      mUseStoredProcedure = pUseStoredProcedure;
   }

   // *****************************************************
   // Check for stored procedure.  If file
   //    advisor.sp
   // exists in the logging directory then use the advisor
   // stored procedure.
   // *****************************************************
   private void checkForStoredProcedure()
   {
      // The marker file is looked for in the main log file's directory, so this needs mLogger and
      // its log properties; the constructor calls it only after mLogger is set.
      String fullLogFileAndPath = mLogger.getLogProperties().getMainLogFileName();
      File logFile = new File(fullLogFileAndPath);
      String dir = logFile.getParent() + File.separator;

      try
      {
        // Opening and closing the stream only tests that advisor.sp can be opened; any failure
        // leaves the flag unchanged.
        FileInputStream fstream = new FileInputStream(dir + "advisor.sp");
        fstream.close();
      }
      catch (Exception e)
      {
        // File does not exist or some other error occured.
        return;
      }

      // File exists.  Change implementations to the stored procedure code.
      setUseStoredProcedure(true);
   }


   /**
    * Rejects a null first connection, cube model or logger before doing anything; the second
    * connection may be null. Any exception during setup is logged and rethrown to the caller.
    */
   public Advisor(Connection pConnection1,  // JDBC connection
                  Connection pConnection2,  // JDBC connection 2
                  CubeModel pCubeModel,      // Cube Model metadata
                  DWELogger pLogger)            // Logger handle)
      throws Exception
   {
      if (pConnection1 == null)
      {
         throw new IllegalArgumentException("Connection1 is null.");
      }

      if (pCubeModel == null)
      {
         throw new IllegalArgumentException("CubeModel is null.");
      }

      if (pLogger == null)
      {
         throw new IllegalArgumentException("Logger is null.");
      }

      pLogger.logDebug("Advisor.constructor - entry");
      mConnection1  = pConnection1;
      mConnection2  = pConnection2;
      mLogger   = pLogger;

      try
      {
         mLogger.logDebug("Set database connection to auto commit");
         // Auto-commit and read-uncommitted isolation apply to mConnection1, which later carries
         // the explains, the table type and index lookups of mDatabaseUtils and the
         // AggregateAdvisor work.
         mConnection1.setAutoCommit(true);
         mLogger.logDebug("Set database connection transaction isolation level to read uncommitted");
         mConnection1.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

         // The DatabaseUtils variant is chosen from the connection; its database type later drives
         // the LUW and z/OS branches in traceDatabase and toString, and its class decides reverse
         // scans in getIndexForKey.
         mDatabaseUtils = com.ibm.cubeservices.advisor.DatabaseUtils.getDatabaseUtils(mConnection1);
         mDatabaseUtils.setLogger(mLogger);
         mDatabaseMetaData = mConnection1.getMetaData();

         // Sets the CURRENT REFRESH AGE special register to 0 on mConnection1 before any explain
         // runs.
         mDatabaseUtils.runCommand("SET CURRENT REFRESH AGE 0");

         // -------------------------------------------------------------------
         // Clone the cube model because we are going to modify it.
         // -------------------------------------------------------------------
         mLogger.logDebug("Cube Model verify status = " + pCubeModel.getVerifyStatusString());
         // From here on only mCubeModel is read or changed, including by AdvisorModel.rewrite;
         // pCubeModel is used only for the trace line above.
         mCubeModel    = Utils.clone(pCubeModel);
         mLogger.logDebug("Cube Model verify status = " + mCubeModel.getVerifyStatusString());

         // -------------------------------------------------------------------
         // Set the connection to the cloned cube model
         // -------------------------------------------------------------------
        ((MDSchema)mCubeModel.getParent()).setConnection(mConnection1);  // no cube model should exist without a parent schema

        // -------------------------------------------------------------------
        // set up the resource bundle.
        // -------------------------------------------------------------------
        final MDSchema   mdSchema = (MDSchema) mCubeModel.getParent();
        // The casts require the model's parent to be an MDSchema whose parent is a MetaObjectRoot;
        // that root's locale picks the language of the status texts.
        final MetaObjectRoot callersMetaObjectRoot = (MetaObjectRoot) mdSchema.getParent();
        final Locale aLocale = callersMetaObjectRoot.getLocale();

        try
        {
          // If the bundle cannot be loaded, the exception is only logged and mResourceBundle stays
          // null; recommend_private reads it for every status text.
          mResourceBundle = ResourceBundle.getBundle(RESOURCE_PATH + RESOURCE_NAME, aLocale);
        }
        catch(Exception ex)
        {
          mLogger.logException(ex);
        }

         // Must come after the bundle setup, because the stored-procedure implementation is given
         // mResourceBundle.
         checkForStoredProcedure();

         if(mUseStoredProcedure){

           mAdvisorStoredProcedure = new AdvisorStoredProcedure(mConnection1, mConnection2, mCubeModel, mLogger, mResourceBundle);
         }
         mLogger.logDebug("Advisor.constructor - exit");
      }
      catch (Exception ex)
      {
         mLogger.logException(ex);
         mLogger.logDebug("Advisor.constructor - exit");
         // The same exception is rethrown after logging, so the caller sees the original cause.
         throw ex;
      }
   }


   // ***********************************************************
   // Main Advisor method goes here.
   // ***********************************************************
   public AdvisorResponse recommend(AdvisorRequest pAdvisorRequest) throws Exception
   {

      // Save caller's request
      mAdvisorRequest = pAdvisorRequest;

      // Stored-procedure path: the request is flattened into the long-form call, with refresh type
      // 2 mapped to true, and skips the timing and logging below; mAdvisorRequest is still saved
      // first.
      if(mUseStoredProcedure){

        boolean refreshImmediate = (pAdvisorRequest.getRefreshType() == 2);
        return mAdvisorStoredProcedure.recommend(pAdvisorRequest.getDiskspaceLimit(),
                                                 pAdvisorRequest.getTimeLimit(),
                                                 pAdvisorRequest.getSampling(),
                                                 refreshImmediate,
                                                 pAdvisorRequest.getQueryTarget(),
                                                 pAdvisorRequest.getTablespaceName(),
                                                 pAdvisorRequest.getIndexspaceName());
      }

      mLogger.logDebug("Advisor.recommend - entry");

      // Times the whole Java pipeline and logs the final status id and text, or logs a failure
      // note and rethrows.
      StopWatch watch = new StopWatch();
      watch.start();

      try
      {
         AdvisorResponse advisorResponse = recommend_private(pAdvisorRequest);

         watch.stop();
         String text = "Advisor.recommend completed in " +
                       StopWatch.ElapsedTime.format(watch.getElapsedTime()) +
                       "  msg=" + advisorResponse.getStatus().getId() +
                       " " + advisorResponse.getStatus().getText();
         mLogger.logDebug(text);

         mLogger.logDebug("Advisor.recommend - exit");
         return advisorResponse;
      }
      catch (Exception ex)
      {
         mLogger.logException(ex);
         watch.stop();
         mLogger.logDebug("Advisor.recommend took " + StopWatch.ElapsedTime.format(watch.getElapsedTime()) +
                          " but failed with exception");
         mLogger.logDebug("Advisor.recommend - exit");
         throw ex;
      }
   }


   // ***********************************************************
   // Main Advisor method goes here.
   // ***********************************************************
   private AdvisorResponse recommend_private(AdvisorRequest pAdvisorRequest) throws Exception
   {
      // *******************************************************
      // Set advisor parameters
      // *******************************************************

      if (pAdvisorRequest.getDiskspaceLimit() > 0)
      {
         mDiskspaceLimit = pAdvisorRequest.getDiskspaceLimit();
      }
      else
      {
         // Zero or negative limits mean unlimited. With 1.0E+30 the cushioned running total in the
         // disk loop would have to exceed about 7.7E+29 bytes before any table is dropped.
         mDiskspaceLimit = 1.0E+30; // a big number
      }

      if (pAdvisorRequest.getTimeLimit() > 0)
      {
         mTimeLimit = pAdvisorRequest.getTimeLimit();
      }
      else
      {
         // Non-positive time limits become 1000000 before being handed to AggregateAdvisor.
         mTimeLimit = 1000000;
      }

      mSampling       = pAdvisorRequest.getSampling();
      mRefreshType    = pAdvisorRequest.getRefreshType();
      mQueryTarget    = pAdvisorRequest.getQueryTarget();
      // These fields must be set before traceDatabase, which reads mTablespaceName, and before
      // generateNames, which copies them onto every summary table.
      mDatabaseName   = pAdvisorRequest.getDatabaseName();
      mTablespaceName = pAdvisorRequest.getTablespaceName();
      mIndexspaceName = pAdvisorRequest.getIndexspaceName();

      // *******************************************************
      // Do some initialization of the Advisor Response
      // *                                                  ***
      // * We do this at the very beginning, so that if the
      // * Advisor threw an exception prematurely, the
      // * caller will know the reason why.
      // *                                                  ***
      // *******************************************************

      AdvisorResponse advisorResponse = new AdvisorResponse();

      // Detailed messages gathered during the run; in this method only the disk-limit message 7402
      // is added.
      java.util.List<AdvisorMessage> detailedMessages = new ArrayList<AdvisorMessage>();

      // The status starts as informational message 0. Later checks overwrite this same object, so
      // the last matching check wins. When no tables are left, 7004 is used if the disk limit
      // removed them, otherwise 7014.
      AdvisorMessage msg = advisorResponse.getStatus();
      msg.setId(0);
      msg.setQualifiedId("CUB0000I");
      msg.setType("INFORMATIONAL");
      msg.setText(mResourceBundle.getString("0"));
      advisorResponse.setStatus(msg);


      // *******************************************************
      // Trace the database we are connected to and test if we
      // have the environment we need (eg user explain tables.)
      // *******************************************************
      traceDatabase();


      // Logged after traceDatabase, so the request dump already includes the database release text
      // and the partition count that traceDatabase recorded.
      mLogger.logDebug("Advisor Request:\n" + toString(pAdvisorRequest));

      try
      {
         // An explain failure that createExplainTables cannot repair ends the run here, before any
         // base index or summary table is proposed.
         testExplain();
      }
      catch (SQLException ex)
      {
         // Reuses the status object and overwrites its id, qualified id, text and type. The
         // response returned carries only this error status, because the script setters below are
         // never reached.
         msg = advisorResponse.getStatus();
         msg.setId(9005);
         msg.setQualifiedId("CUB9005E");
         // Uses the chained next exception when there is one, otherwise the exception itself.
         msg.setText(MessageFormat.format(mResourceBundle.getString("9005"),(ex.getNextException() != null ? ex.getNextException() : ex).getLocalizedMessage(),ex.getLocalizedMessage()));
         msg.setType("ERROR");
         advisorResponse.setStatus(msg);
         return advisorResponse;
      }


      // *******************************************************
      // Recommend base table indexes for join and level keys
      // based on the analysis of the cube model.
      // *******************************************************
      java.util.List<Index> baseIndexes = recommendBaseIndexes();


      // *******************************************************
      // Rewrite cube model
      // *******************************************************
      AdvisorModel advisorModel = new AdvisorModel(mCubeModel, mLogger);
      // The model is printed before and after the rewrite so the log shows what
      // AdvisorModel.rewrite changed in mCubeModel; the timer also covers both printouts.
      StopWatch rewriteTime = new StopWatch();
      rewriteTime.start();
      StringWriter aStringWriter = new StringWriter();
      Utils.toString(aStringWriter, mCubeModel);
      mLogger.logDebug("Cube Model metadata (before rewrite):\n" + aStringWriter.toString());

      // Must run before AggregateAdvisor is built, because the aggregate advisor works on the same
      // mCubeModel and also receives advisorModel.
      advisorModel.rewrite();

      aStringWriter = new StringWriter();
      Utils.toString(aStringWriter, mCubeModel);
      mLogger.logDebug("Cube Model metadata (after rewrite):\n" + aStringWriter.toString());

      rewriteTime.stop();
      String text = "AdvisorModel.rewrite completed in " +
                     StopWatch.ElapsedTime.format(rewriteTime.getElapsedTime());
      mLogger.logDebug(text);


      // *******************************************************
      // Define aggregate advisor.
      // *******************************************************
      mAggregateAdvisor = new AggregateAdvisor(mCubeModel, mConnection1, mLogger);
      // Until mAggregateAdvisor is assigned, monitor returns a fresh MonitorResponse and stop only
      // writes its log lines.
      mAggregateAdvisor.setAdvisorModel(advisorModel);
      //
      // Set options
      mAggregateAdvisor.setTimeLimit(mTimeLimit);
      mAggregateAdvisor.setSampling(mSampling);
      // Passes the raw query target code, 1 or 2 in the public constants, without checking it.
      mAggregateAdvisor.setRolap(mQueryTarget);

      // *******************************************************
      // Use AggregateAdvisor to create List of summary tables.
      // *******************************************************
      java.util.List<SummaryTable> summaryTableCol = mAggregateAdvisor.defineSummaryTables();

      // Keep at most MAX_MQTS summary tables.
      int sumTabIdx = MAX_MQTS;
      // Removing at index MAX_MQTS repeatedly shifts later entries down. With 130 candidates the
      // loop runs 30 times and keeps the first 100 in AggregateAdvisor's order.
      while (sumTabIdx < summaryTableCol.size())
      {
         summaryTableCol.remove(sumTabIdx);
      }


      // *******************************************************
      // For REFRESH IMMEDIATE, override AggregateAdvisor and
      // carefully determine which MQTs should be REFRESH IMMEDIATE.
      // *******************************************************
      if (mRefreshType == 2)
      {
         // Every table is first marked immediate and incremental; the next call demotes tables
         // that use nicknames or measures that cannot be maintained incrementally. The order
         // matters because that check only ever sets the flags to false.
         markTablesAsRefreshImmediate(summaryTableCol);
         determineIfSummaryTablesAreIncremental(summaryTableCol);
      }


      // *******************************************************
      // Define table indexes and distribution key.
      // *******************************************************

      StopWatch createIndexTime = new StopWatch();
      createIndexTime.start();
      // Define distribution key / indexes for all tables.
      for (SummaryTable aSummaryTable : summaryTableCol)
      {
         // Runs after the refresh decision, which controls whether an incremental-refresh index is
         // added, and before generateNames, which names the indexes added here.
         defineIndexesAndDistributionKey(aSummaryTable);
      } // for all tables

      createIndexTime.stop();
      mLogger.logDebug("Define indexes completed in " +
                       StopWatch.ElapsedTime.format(createIndexTime.getElapsedTime()));


      // *******************************************************
      // Generate names for summary tables and indexes.
      // *******************************************************
      generateNames(summaryTableCol);

      // *******************************************************
      // Checking disk space usage
      // *******************************************************
      double aEstimatedDiskspace = 0;
      // Names are already assigned at this point, so tables rejected for disk space can be named
      // in the rejection log.
      boolean diskspaceLimitExceeded = false;
      java.util.List<SummaryTable> removedSummaryTableCol = new ArrayList<SummaryTable>();

      // With a 10,000,000 byte limit and sizes 4M, 3M, 2M and 1M, the cushioned totals are 5.2M
      // and then 9.1M. Adding 2M gives 11.7M, which is over the limit, so that table is removed
      // and the total drops back to 7M. The 1M table is removed as well, even though it would have
      // fit.
      for (int tabIdx = 0; tabIdx < summaryTableCol.size(); tabIdx++)
      {
         SummaryTable aSummaryTable = summaryTableCol.get(tabIdx);

         if (diskspaceLimitExceeded)
         {
            // Limit exceeded, so remove all remaining summary tables.
            summaryTableCol.remove(aSummaryTable);
            removedSummaryTableCol.add(aSummaryTable);
            // Stepping the index back after a removal makes the next pass look at the table that
            // shifted into this slot.
            tabIdx--;
            mLogger.logDebug("Advisor.recommend - Rejected summary table:" + aSummaryTable.getName() +
                                 " because of diskspace limits");
         }
         else
         {
            // Retain this summary table in recommendations.
            CubeQueryCandidate aCubeQuery = (CubeQueryCandidate) aSummaryTable.getCubeQuery();
            aEstimatedDiskspace = aEstimatedDiskspace + aCubeQuery.getSize();

            // The table that first pushes the cushioned total over the limit is removed along
            // with all the tables after it.
            if ((aEstimatedDiskspace * 1.3) > mDiskspaceLimit) // be conservative, 30% cushion
            {
               diskspaceLimitExceeded = true;
               // The rejected table's size is taken back out, so the estimate covers only the
               // tables that are kept.
               aEstimatedDiskspace = aEstimatedDiskspace - aCubeQuery.getSize();
               summaryTableCol.remove(aSummaryTable);
               removedSummaryTableCol.add(aSummaryTable);
               tabIdx--;
            }
         }
      } // for each table

      // In the example above the kept total of 7M is reported as 9,100,000 bytes; the cast to long
      // drops any fraction.
      aEstimatedDiskspace = aEstimatedDiskspace * 1.3; // be conservative, 30% cushion
      advisorResponse.setEstimatedDiskspace((long) aEstimatedDiskspace);


      // *******************************************************
      // Generate DDL for MQTs and indexes.
      // *******************************************************
      String createSql = generateScript(summaryTableCol, baseIndexes);


      // *******************************************************
      // Generate status and messages.
      // *******************************************************
      if (summaryTableCol.size() == 0 && diskspaceLimitExceeded)
      {
         msg.setId(7004);
         msg.setQualifiedId("CUB7004E");
         msg.setText(mResourceBundle.getString("7004"));
         msg.setType("ERROR");
         advisorResponse.setStatus(msg);
      }

      if (diskspaceLimitExceeded)
      {
         // Reports how many tables were removed and their summed size divided by 1000 twice. In
         // the example, 3,000,000 bytes over two tables is formatted as 3.
         AdvisorMessage diskMsg = new AdvisorMessage();
         diskMsg.setId(7402);
         diskMsg.setQualifiedId("CUB7402I");
         diskMsg.setType("INFORMATIONAL");
         double totalRemovedDiskspaceMB = 0;
         for (SummaryTable aSummaryTable : removedSummaryTableCol)
         {
            CubeQueryCandidate aCubeQuery = (CubeQueryCandidate) aSummaryTable.getCubeQuery();
            totalRemovedDiskspaceMB = totalRemovedDiskspaceMB + aCubeQuery.getSize();
         }
         totalRemovedDiskspaceMB = totalRemovedDiskspaceMB / 1000;
         totalRemovedDiskspaceMB = totalRemovedDiskspaceMB / 1000;
        diskMsg.setText(MessageFormat.format(mResourceBundle.getString("7402"),removedSummaryTableCol.size(),totalRemovedDiskspaceMB));
         detailedMessages.add(diskMsg);
      }

      if (summaryTableCol.size() == 0 && !diskspaceLimitExceeded)
      {
         msg.setId(7014);
         msg.setQualifiedId("CUB7014E");
         msg.setText(mResourceBundle.getString("7014"));
         msg.setType("ERROR");
         advisorResponse.setStatus(msg);
      }
      
      advisorResponse.setCreateSql(createSql);
      // Built from the same trimmed list as createSql, so both scripts cover exactly the tables
      // that were kept.
      String refreshSql = generateRefreshScript(summaryTableCol);
      
      advisorResponse.setRefreshSql(refreshSql);
      // Must run after both scripts are stored in the response, because it reads and replaces
      // them.
      addScriptProlog(advisorResponse);
      advisorResponse.setDetailedMessages(detailedMessages);

      trace(advisorResponse);


      return advisorResponse;
   }


   /**
    * Names come from one base name per call plus each table's list position, so AggregateAdvisor's
    * order fixes the suffixes. Every table and index goes into schema DB2INFO.
    */
   private void generateNames(java.util.List<SummaryTable> pSummaryTableCol) throws SQLException
   {
      String summaryTableNameBase = SummaryTable.generateSummaryTableName();

      for (int i=0; i < pSummaryTableCol.size(); i++)
      {
         SummaryTable aSummaryTable = pSummaryTableCol.get(i);

         // Each table's suffix is its position i, passed through Utils.padLeft(i, 2).
         String summaryTableName = summaryTableNameBase + Utils.padLeft(i,2);

         aSummaryTable.setSchema("DB2INFO");
         aSummaryTable.setName(summaryTableName);

         // Set database info
         aSummaryTable.setDatabaseName(mDatabaseName);
         aSummaryTable.setTablespaceName(mTablespaceName);
         aSummaryTable.setIndexspaceName(mIndexspaceName);
         // Database type and maximum column name length are copied onto each table before
         // generateScript calls its generateSql.
         aSummaryTable.setDatabaseType(mDatabaseUtils.getDatabaseType());
         aSummaryTable.setMaxColNameLength(mDatabaseUtils.getMaxColumnNameLength());

         java.util.List<Index> anIndexCol = aSummaryTable.getIndexes();

         for (int j=0; j < anIndexCol.size(); j++)
         {
            Index anIndex = anIndexCol.get(j);

            // Every MQT in the table name becomes IDX, and the index's list position j is
            // appended. The incremental-refresh index, when there is one, is first in the list and
            // so takes position 0.
            String indexName = summaryTableName.replace("MQT", "IDX") + Utils.padLeft(j,2);

            anIndex.setSchema("DB2INFO");
            anIndex.setName(indexName);

            anIndex.setTableSchema("DB2INFO");
            anIndex.setTableName(summaryTableName);

         } // for each index

      } // for each table
   }


   /**
    * For the list of summary tables passed in, generate SQL
    * to drop, create, and populate.
    *
    * @param pSummaryTableCol    List of summary tables recommended by aggregate advisor.
    *
    * @return                 DDL to create summary tables and indexes.
    */
   private String generateScript(java.util.List<SummaryTable> pSummaryTableCol, java.util.List<Index> baseIndexes )
   {
      String sql = "";

	  // The script opens with the base-index section, bracketed by generateIndexProlog and
	  // generateEndOfIndex; the drops, the auto-commit switch and the create statements follow.
	  sql = sql + generateIndexProlog(baseIndexes.size());

      // Create base indexes
      for (Index aIdx : baseIndexes)
      {
        // create index <schema>.<name>
        //   on <tableSchema>.<tableName>(colName,colName,...);
        sql = sql + "CREATE INDEX ";

        sql = sql + Utils.wrapName(aIdx.getSchema()) + "." + Utils.wrapName(aIdx.getName());
        sql = sql + " ON ";
        sql = sql + Utils.wrapName(aIdx.getTableSchema()) + "." + Utils.wrapName(aIdx.getTableName());
        sql = sql + "(";

        for (String columnName : aIdx.getColumns())
        {
           // A comma goes before every column except the first, which is detected by the statement
           // still ending in the opening parenthesis; columns A and B give (A,B) after wrapping.
           if (sql.charAt(sql.length() - 1) != '(')
           {
              sql = sql + ",";
           }
           sql = sql + Utils.wrapName(columnName);
        }
        sql = sql + ")";

        // Reverse scans are requested only for indexes that getIndexForKey built while
        // mDatabaseUtils was the LUW implementation.
        if (aIdx.getReverseScans())
        {
           sql = sql + " ALLOW REVERSE SCANS";
        }

        sql = sql + ";\n";

        // Single quotes in the comment are doubled for the SQL literal, so Cust's becomes
        // 'Cust''s'. Indexes with an empty comment get no COMMENT statement.
        if (aIdx.getComment().length() > 0)
        {
         sql = sql + "COMMENT ON INDEX ";
         sql = sql + Utils.wrapName(aIdx.getSchema()) + "." + Utils.wrapName(aIdx.getName());
         sql = sql + " IS ";
         sql = sql + "'" + aIdx.getComment().replace("'", "''") + "'";
         sql = sql + ";\n";
        }
      }

	  sql = sql + generateEndOfIndex();
      sql = sql + "\n";
      // ----------------------------
      // Drop Script
      // ----------------------------
      for (SummaryTable aSummaryTable : pSummaryTableCol)
      {
         // Every drop statement is emitted before the auto-commit switch and the first create.
         sql = sql + aSummaryTable.generateDropTableSql(aSummaryTable);
      }
      // UPDATE COMMAND OPTIONS USING c OFF turns off the command line processor's auto-commit for
      // the statements that follow.
      sql = sql + "UPDATE COMMAND OPTIONS USING c OFF;\n\n";

      // ----------------------------
      // Create Script
      // ----------------------------
      Vector<String> aSummaryTableNames = new java.util.Vector<String>();

      for (int i=0; i < pSummaryTableCol.size(); i++)
      {
         SummaryTable aSummaryTable = pSummaryTableCol.get(i);

         aSummaryTableNames.add(aSummaryTable.getName());

         sql = sql + aSummaryTable.generateSql();
      }

      return sql;
   }


   /**
    * For the list of summary tables passed in, generate SQL
    * to drop and refresh.
    *
    * @param pSummaryTableCol    List of summary tables recommended by aggregate advisor.
    *
    * @return                 SQL to refresh summary tables.
    */
   private String generateRefreshScript(java.util.List<SummaryTable> pSummaryTableCol)
   {
      String sql = "";

      // ----------------------------
      // Drop Script
      // ----------------------------
      for (SummaryTable aSummaryTable : pSummaryTableCol)
      {
         // Deferred tables are rebuilt by dropping and recreating them. Refresh-immediate tables
         // keep their definition and only get a REFRESH TABLE after the auto-commit switch.
         if (aSummaryTable.getRefreshImmediate() == false)
         {
            sql = sql + aSummaryTable.generateDropTableSql(aSummaryTable);
         }
      }
      sql = sql + "UPDATE COMMAND OPTIONS USING c OFF;\n\n";

      for (SummaryTable aSummaryTable : pSummaryTableCol)
      {
         if (aSummaryTable.getRefreshImmediate() == true)
         {
            sql = sql + "REFRESH TABLE " + aSummaryTable.getFullName() + ";\n\n";
         }
      }

      // ----------------------------
      // Original Create Script
      // ----------------------------
      for (SummaryTable aSummaryTable : pSummaryTableCol)
      {
         if (aSummaryTable.getRefreshImmediate() == false)
         {
            sql = sql + aSummaryTable.generateSql();
         }
      }

      return sql;
   }


   public MonitorResponse monitor() throws Exception
   {
      // With the stored-procedure flag set, progress comes entirely from AdvisorStoredProcedure.
      if(mUseStoredProcedure){
        return mAdvisorStoredProcedure.monitor();
      }

      MonitorResponse monitorResponse = new MonitorResponse();
      // Before a run reaches AggregateAdvisor creation, the response keeps whatever percentage a
      // new MonitorResponse starts with.
      if (mAggregateAdvisor != null)
      {
         int percentComplete = mAggregateAdvisor.percentComplete();
         monitorResponse.setPercentComplete(percentComplete);
      }
      return monitorResponse;
   }


   public void stop() throws Exception
   {
      // In the Java path the stop request is only forwarded when an AggregateAdvisor exists;
      // before that, only the two log lines are written.
      if(mUseStoredProcedure){
        mAdvisorStoredProcedure.stop();
        return;
      }

      mLogger.logDebug("Advisor.stop: User requested that Advisor stop processing and provide current recommendations.");
      mLogger.logDebug("Advisor.stop: Advisor thread may take a while to stop.");
      if (mAggregateAdvisor != null)
      {
         mAggregateAdvisor.stop();
      }
   }


   // Kept at class level so that monitor() and stop() can reach it.
   AggregateAdvisor mAggregateAdvisor = null;


   /**
    * Replaces each script's leading header. Text up to and including the first separator line is
    * cut, then the same again for the next separator, and generateScriptProlog output is put on
    * top. When a separator is absent the text stays as it is, and an empty script gets no prolog.
    */
   private void addScriptProlog(AdvisorResponse pAdvisorResponse)
   {
      String sql = "";
      int pos = -1;
      String separator;

      // **********************************************************
      // Create summary tables prolog
      // **********************************************************
      sql = pAdvisorResponse.getCreateSql();
      if (sql.indexOf("REFRESH IMMEDIATE") > -1)
      {
      }
      if (sql.length() > 0)
      {
         separator = "-- ***********************************************************************************\n";

         pos = sql.indexOf(separator);
         if (pos > -1)
         {
            sql = sql.substring(pos+separator.length());
         }
         pos = sql.indexOf(separator);
         if (pos > -1)
         {
            sql = sql.substring(pos+separator.length());
         }
         sql = generateScriptProlog() + sql;
         pAdvisorResponse.setCreateSql(sql);
      }


      // **********************************************************
      // Refresh summary tables prolog
      // **********************************************************
      sql = pAdvisorResponse.getRefreshSql();
      if (sql.length() > 0)
      {
         separator = "-- ***********************************************************************************\n";

         pos = sql.indexOf(separator);
         if (pos > -1)
         {
            sql = sql.substring(pos+separator.length());
         }
         pos = sql.indexOf(separator);
         if (pos > -1)
         {
            sql = sql.substring(pos+separator.length());
         }
         sql = generateScriptProlog() + sql;
         pAdvisorResponse.setRefreshSql(sql);
      }
   }


   /**
    * Created in the constructor from mConnection1 and used for every explain, catalog lookup and
    * database-type check that follows.
    */
   DatabaseUtils mDatabaseUtils;
   DatabaseMetaData mDatabaseMetaData;
   /**
    * Stays 0 unless traceDatabase finds an LUW database; a value above 1 makes
    * defineIndexesAndDistributionKey add a distribution key.
    */
   int mDB2LUW_TablespacePartitionCount = 0;

   /**
    * Pairs a summary-table column alias with its estimated distinct count. compareTo negates the
    * Double comparison, so a sort puts the highest cardinality first; both cardinalities must be
    * non-null.
    */
   public class KeyCandidate implements java.lang.Comparable<KeyCandidate>
   {
      public String alias;
      public Double cardinality;

      public int compareTo(KeyCandidate anotherKeyCandidate)
      {
         // Comparing 50 with 900 gives a positive result, so the 900 candidate sorts ahead of the
         // 50 one.
         return -(cardinality.compareTo(anotherKeyCandidate.cardinality));
      }
   }


   /**
    * For the list of summary tables passed in, mark these
    * tables as refresh immediate.
    *
    * @param pTableCol Collection of summary tables to mark refresh immediate.
    */
   private void markTablesAsRefreshImmediate(java.util.List<SummaryTable> pTableCol)
   {
      for (SummaryTable aTable : pTableCol)
      {
         aTable.setRefreshImmediate(true);
         aTable.getCubeQuery().setIsIncremental(true);
      }
   }


   /**
    * For each table, attempt to determine if the summary table can
    * be an incremental refresh immediate.
    *
    * @param pSummaryTableCol Collection of summary tables
    *
    * @throws SQLException
    */
   private void determineIfSummaryTablesAreIncremental(java.util.List<SummaryTable> pSummaryTableCol) throws SQLException
   {
      // -------------------------------------------------------
      // Loop through all summary tables.
      // -------------------------------------------------------
      for (SummaryTable aSummaryTable : pSummaryTableCol)
      {
         // ---------------------------------------------------
         // Loop through all tables referenced by the summary tables
         // and see if any of them are nicknames.
         // ---------------------------------------------------
         CubeQuery aCubeQuery  = aSummaryTable.getCubeQuery();
         // The model is taken from the query's cube parent, not from mCubeModel, and the cast
         // requires that parent to be a CubeModel.
         CubeModel aCubeModel  = (CubeModel) aCubeQuery.getCube().getParent();
         Facts     aFacts      = aCubeModel.getFacts();

         // -------------------------------------------------------------
         // For all tables, dimensions and measures
         //    If the criteria for immediate refresh are not met
         //       Set the summary table deferred
         // -------------------------------------------------------------

         // First loop through all fact tables
         for (Object tab : aFacts.getTables())
         {
            // A single nickname among the fact tables demotes the table to deferred and
            // non-incremental, and no later check sets it back. getTableType must return a
            // non-null string for the equals check.
            if (mDatabaseUtils.getTableType((String)tab).equals("NICKNAME")) 
            {
               // Found nickname table, set the summary table deferred
               aSummaryTable.setRefreshImmediate(false);
               aCubeQuery.setIsIncremental(false);
            }
         }

         // Second loop through all dimension tables
         for (Object aDI : aCubeModel.getDimensionInfoCol())
         {
            Dimension aDim = ((DimensionInfo)aDI).getDimension();

            for (Object tab : aDim.getTables())
            {
               if (mDatabaseUtils.getTableType((String)tab).equals("NICKNAME")) 
               {
                  // Found nickname table, set the summary table deferred
                  aSummaryTable.setRefreshImmediate(false);
                  aCubeQuery.setIsIncremental(false);
               }
            }
         } // for every dimension

         // Third, loop through all measures
         for (Object aMeas : aCubeQuery.getMeasureCol())
         {

            // Any one measure that cannot be maintained incrementally makes the whole summary
            // table deferred.
            if (mDatabaseUtils.isMeasureIncMaintainable((Measure)aMeas) == false)
            {
               // The measure cannot be incrementally maintained
               // Set the summary table deferred
               aSummaryTable.setRefreshImmediate(false);
               aCubeQuery.setIsIncremental(false);
            }
         }

      } // for each summary table
   }



   /**
    * Collects dimension tables first, then fact tables, as the qualified names stored in the
    * model. A table used by several dimensions appears once for each of them.
    */
   private List<String> getCubeModelTables(){
     List<String> tableNames = new ArrayList<String>();

     for(int i=0; i<mCubeModel.getDimensionInfoCol().size(); i++)
     {
        DimensionInfo aDimensionInfo = (DimensionInfo)mCubeModel.getDimensionInfoCol().get(i);
        Dimension aDimension = aDimensionInfo.getDimension();
        Vector tableCol = aDimension.getTables();
        for(int j=0; j<tableCol.size(); j++){
            String table = (String)tableCol.get(j);
            tableNames.add(table);
        }
     }
     Vector factTabs = mCubeModel.getFacts().getTables();
     for(int k=0; k<factTabs.size(); k++){
        String tab = (String) factTabs.get(k);
        tableNames.add(tab);
     }
     return tableNames;
   }

   /**
    * Each name is split at its first dot, so SALES.FACT gives schema SALES and table FACT, and a
    * name without a dot makes substring throw. The returned list can be changed, and
    * recommendBaseIndexes appends its own proposals to it.
    */
   private List<Index> getCubeModelIndexes() throws SQLException{
     List<String> tables = getCubeModelTables();

     List<Index> allIndexes = new ArrayList<Index>();
     for(String table : tables){
       String tabSchema = table.substring(0, table.indexOf("."));
       String tabName = table.substring(table.indexOf(".")+1);
       List<Index> indexCol = mDatabaseUtils.getIndexes(tabSchema, tabName);
       allIndexes.addAll(indexCol);
     }

     return allIndexes;
   }

   /**
    * Builds IDX, then the year, month, day, hour, minute and second from the local clock, each
    * through Utils.padLeft, then I. The caller appends IDX_ID, because names built within the same
    * second are otherwise equal.
    */
   private String generateIndexName(){
     Calendar cal = Calendar.getInstance();
     String name = "";

     name = name + "IDX";

     name = name + Utils.padLeft(cal.get(Calendar.YEAR), 2);

     // add 1 for JANUARY
     name = name + Utils.padLeft(cal.get(Calendar.MONTH) + 1, 2);

     name = name + Utils.padLeft(cal.get(Calendar.DATE), 2);

     name = name + Utils.padLeft(cal.get(Calendar.HOUR_OF_DAY), 2);

     name = name + Utils.padLeft(cal.get(Calendar.MINUTE), 2);

     name = name + Utils.padLeft(cal.get(Calendar.SECOND), 2);

     name = name + "I";

     return name;
   }

   /**
    * Flattens an attribute's SQL expression into base columns, depth first and in parameter order,
    * keeping repeats. Column parameters are taken directly; any other parameter is cast to
    * Attribute and expanded the same way, so a parameter of another type raises
    * ClassCastException.
    */
   private ArrayList<Column> getKeyColumns(Attribute key){
     ArrayList<Column> keyCols = new ArrayList<Column>();
     SQLExpression sqlExpr = key.getSQLExpression();
     for(int i=0; i<sqlExpr.getParameterCol().size(); i++){
       MetaObjectBase param = sqlExpr.getParameterCol().get(i);
       if(param instanceof Column){
         keyCols.add((Column)param);
	   }
	   else{
	  	 keyCols.addAll(getKeyColumns( (Attribute)param));
	   }
     }

     return keyCols;
   }

   /**
    * Returns a new index proposal for the key columns, or null when the list is empty, spans more
    * than one table, lies on anything other than a plain table, or is already covered by an index
    * in the list.
    */
   private Index getIndexForKey(List<Index> indexes, List<Column> keyCols, MetaObjectBase key) throws SQLException{

     // nothing to do if the key has no columns
     if(keyCols.size() == 0){
       return null;
     }

     // check if all the keyCols are from the same table
     String tableOfFirstCol = keyCols.get(0).getTableSchema() + "." + keyCols.get(0).getTableName();
     ArrayList<String> keyColsNames = new ArrayList<String>();

     for(Column keyCol : keyCols){
        String tableOfCurrCol = keyCol.getTableSchema() + "." + keyCol.getTableName();
        if(!tableOfFirstCol.equals(tableOfCurrCol)){
          mLogger.logDebug("Could not recommend base index because key spanned multiple tables");
	      return null;
		}
        // The type is looked up for each column's table, and anything other than TABLE (ignoring
        // case), such as a view, stops the proposal.
        String tabType = mDatabaseUtils.getTableType(tableOfCurrCol);
        if(!tabType.equalsIgnoreCase("TABLE")){
          String traceMsg = "Could not recommend base index because";
          if(key instanceof Join){
              traceMsg = traceMsg +" join key " + key.getName();
		  }
          else if(key instanceof Level){
              traceMsg = traceMsg +" level key " + key.getName();
		  }
          else{
              traceMsg = traceMsg + "key";
		  }

		  traceMsg = traceMsg + " was from a view/nickname/alias (" + tableOfCurrCol + ")";
          mLogger.logDebug(traceMsg);
	      return null;
	    }

        keyColsNames.add(keyCol.getColumnName());
     }

     // check to see if an index exists for this key
     boolean idxExists = false;
     // An index covers the key when its column names include every key column name, in any order
     // and possibly with more columns, and it is on the same table. For key CUSTID on SALES.FACT,
     // an index on (DATEID, CUSTID) of that table counts as covering.
     for(Index idx : indexes){
       if(!idx.getColumns().containsAll(keyColsNames)){
          continue;
		}
        Column firstCol = keyCols.get(0);
        if(idx.getTableSchema().equals(firstCol.getTableSchema()) &&
           idx.getTableName().equals(firstCol.getTableName())){
           idxExists = true;
		   break;
         }
     }

     // if no index exists, recommend one, otherwise return null
     if(!idxExists){
       // recommend index
       Index keyIdx = new Index();
       keyIdx.setSchema(keyCols.get(0).getTableSchema());
       // The name joins the timestamp to the static counter, which is incremented after being
       // read.
       keyIdx.setName(generateIndexName() + IDX_ID++);
       keyIdx.setTableSchema(keyCols.get(0).getTableSchema());
       keyIdx.setTableName(keyCols.get(0).getTableName());
       keyIdx.setColumns(keyColsNames);
       // Reverse scans are switched on only when mDatabaseUtils is the LUW implementation.
       if(mDatabaseUtils instanceof DatabaseUtilsDB2LUW){
         keyIdx.setReverseScans(true);
       }
       else{
         keyIdx.setReverseScans(false);
       }
       return keyIdx;
	 }

    return null;
   }
   /**
    * For each dimension, proposes indexes for both sides of the facts-to-dimension join and of
    * every join inside the dimension, then one for each level. Each proposal is added to
    * existingIndexes at once, so a later key with the same columns on the same table counts as
    * covered and is not proposed twice.
    */
   private List<Index> recommendBaseIndexes() throws SQLException{
     mLogger.logDebug("Advisor.recommendBaseIndexes - entry");

     List<Index> existingIndexes = getCubeModelIndexes();
     List<Index> recommendedIndexes = new ArrayList<Index>();


     // first add join key indexes
     for(int i=0; i<mCubeModel.getDimensionInfoCol().size(); i++)
     {
        DimensionInfo aDimInfo = (DimensionInfo)mCubeModel.getDimensionInfoCol().get(i);
        Dimension aDim = aDimInfo.getDimension();

        ArrayList<Join> joinsForDim = new ArrayList<Join>();
        // A dimension without a facts join still has its internal joins and its levels checked.
        if(aDimInfo.getFactsToDimJoin() != null)
        {
          joinsForDim.add(aDimInfo.getFactsToDimJoin());
		}

		Vector dimJoins = aDim.getJoinCol();
        for(int j=0; j<dimJoins.size(); j++)
        {
          joinsForDim.add((Join)dimJoins.get(j));
	  	}

        for(int k=0; k<joinsForDim.size(); k++)
		{
          Join aJoin = joinsForDim.get(k);
          ArrayList<Column> leftKeyColumns = new ArrayList<Column>();
          ArrayList<Column> rightKeyColumns = new ArrayList<Column>();
          // All attribute pairs of one join go into a single left list and a single right list, so
          // a composite join gets at most one multi-column index per side, and only if that side
          // stays on one table.
          for(int m=0; m<aJoin.getAttributeJoinCol().size(); m++)
		  {
            AttributeJoin fkpkAttrJoin = (AttributeJoin)aJoin.getAttributeJoinCol().get(m);

			Attribute leftSide = fkpkAttrJoin.getLeftJoinAttribute();
			leftKeyColumns.addAll(getKeyColumns(leftSide));

			Attribute rightSide = fkpkAttrJoin.getRightJoinAttribute();
			rightKeyColumns.addAll(getKeyColumns(rightSide));

          }

          Index keyIdx = getIndexForKey(existingIndexes,leftKeyColumns,aJoin);

          if(keyIdx != null){
            keyIdx.setComment("Join key index for join " + aJoin.getName());
            mLogger.logDebug("Advisor recomends join key base index " + keyIdx.getName() +
                             " for join " + aJoin.getName());
			recommendedIndexes.add(keyIdx);
            existingIndexes.add(keyIdx);
		}

        keyIdx = getIndexForKey(existingIndexes,rightKeyColumns,aJoin);
        if(keyIdx != null){
          keyIdx.setComment("Join key index for join " + aJoin.getName());
          mLogger.logDebug("Advisor recomends join key base index " + keyIdx.getName() +
                           " for join " + aJoin.getName());
          recommendedIndexes.add(keyIdx);
          existingIndexes.add(keyIdx);
		}
	  }

	  // The level loop runs inside the dimension loop. All level keys of a level are merged into
	  // one candidate index.
	  for(int n=0; n<aDim.getLevelCol().size(); n++)
	  {
		Level aLevel = (Level)aDim.getLevelCol().get(n);
        ArrayList<Column> levKeyColumns = new ArrayList<Column>();
        for(int p=0; p<aLevel.getLevelKeyCol().size(); p++)
		{
          Attribute levKey = (Attribute)aLevel.getLevelKeyCol().get(p);
          levKeyColumns.addAll(getKeyColumns(levKey));
		}

        Index keyIdx = getIndexForKey(existingIndexes, levKeyColumns, aLevel);
        if(keyIdx != null){
          keyIdx.setComment("Level key index for level " + aLevel.getName());
          mLogger.logDebug("Advisor recommends level key base index " +
                                      keyIdx.getName() + " for level " + aLevel.getName());
          recommendedIndexes.add(keyIdx);
          existingIndexes.add(keyIdx);
		}
     }
	}

	mLogger.logDebug("Advisor.recommendBaseIndexes - exit\n");
	return recommendedIndexes;
}


   /**
    * The call order fixes index positions: a refresh index, when added, comes before the
    * single-column ones and so gets suffix 0 in generateNames. A partitioned refresh-immediate
    * table has its columns explained twice, because both helpers compute cardinalities.
    */
   private void defineIndexesAndDistributionKey(SummaryTable pSummaryTable) throws SQLException
   {
      if (mDB2LUW_TablespacePartitionCount > 1)
      {
         // DB2 LUW multi-partitions.
         defineDistributionKey(pSummaryTable);
      }
      if (pSummaryTable.getRefreshImmediate())
      {
         defineIncrementalRefreshIndex(pSummaryTable);
      }
      defineRegularIndexes(pSummaryTable);
   }


   /**
    * Takes the top three aliases by estimated cardinality, so A 5000, B 200, C 30 and D 10 give
    * the key A, B, C. When the query selects no attributes, no key is set.
    */
   private void defineDistributionKey(SummaryTable pSummaryTable) throws SQLException
   {
      mLogger.logDebug("Define distribution key");

      java.util.List<KeyCandidate> keyCandidateCol = getSummaryTableColumnCardinalities(pSummaryTable);

      if (keyCandidateCol.size() > 0)
      {
         java.util.List<String> distributionKey  = new ArrayList<String>();

         for (KeyCandidate keyCandidate : keyCandidateCol)
         {
            // Maximum three columns in a distribution key.

            if (distributionKey.size() < 3)
            {
               distributionKey.add(keyCandidate.alias);
            }
         }

         pSummaryTable.setDistributionKey(distributionKey);
      }
   }


   /**
    * Builds one composite index from up to 16 aliases in descending cardinality, left unnamed
    * until generateNames. No index is added when the query selects no attributes.
    */
   private void defineIncrementalRefreshIndex(SummaryTable pSummaryTable) throws SQLException
   {
      mLogger.logDebug("Define incremental refresh index");

      java.util.List<KeyCandidate> indexCandidateCol = getSummaryTableColumnCardinalities(pSummaryTable);

      if (indexCandidateCol.size() > 0)
      {
         Index refreshIndex = new Index();
         java.util.List<String> columnCol = new java.util.ArrayList<String>();
         for (KeyCandidate candidate : indexCandidateCol)
         {
            if (columnCol.size() < 16)  // 16 columns in an index max
            {
               columnCol.add(candidate.alias);
            }
         }
         refreshIndex.setColumns(columnCol);

         java.util.List<Index> indexCol = pSummaryTable.getIndexes();
         // The index is appended to the table's own list, and that same list is set back on the
         // table.
         indexCol.add(refreshIndex);
         pSummaryTable.setIndexes(indexCol);
      }

   }


   /**
    * Adds one single-column index for each selected attribute alias, after any refresh index,
    * without checking for overlap with that composite index.
    */
   private void defineRegularIndexes(SummaryTable pSummaryTable)
   {
      mLogger.logDebug("Define regular indexes for a summary table");

      for (String alias : pSummaryTable.getCubeQuery().getSelectAttrAlias())
      {
         Index anIndex = new Index();
         java.util.List<String> columnCol = new java.util.ArrayList<String>();
         columnCol.add(alias);
         anIndex.setColumns(columnCol);

         pSummaryTable.getIndexes().add(anIndex);
      }
   }


   /**
    * Estimates each column's distinct count by explaining a SELECT DISTINCT of that alias over the
    * table's own fullselect; the plan's row estimate becomes the cardinality. One explain is
    * issued for each selected alias.
    */
   private java.util.List<KeyCandidate> getSummaryTableColumnCardinalities(SummaryTable pSummaryTable)
                                               throws SQLException
   {
      CubeQuery aCubeQuery = pSummaryTable.getCubeQuery();

      SqlGen sqlgen = new SqlGen(mDatabaseUtils.getMaxColumnNameLength());
      String fullselect  = sqlgen.generateSql(aCubeQuery);

      String sql;
      java.util.List<KeyCandidate> indexCandidateCol = new ArrayList<KeyCandidate>();

      for (String alias : aCubeQuery.getSelectAttrAlias())
      {
         // For alias REGION and fullselect F this builds SELECT DISTINCT "REGION" FROM (F) AS
         // TABLE.
         sql = "SELECT DISTINCT " + "\"" + alias + '"' + " FROM (" + fullselect + ") AS TABLE";
         ExplainPlan plan = mDatabaseUtils.explainQueryForAdvisor(sql);

         KeyCandidate anIndexCandidate = new KeyCandidate();
         anIndexCandidate.alias    = alias;
         anIndexCandidate.cardinality = plan.getRows();
         indexCandidateCol.add(anIndexCandidate);
      }

      // Highest cardinality first
      Collections.sort(indexCandidateCol);

      mLogger.logDebug("Summary table index candidate cardinalities");
      for (KeyCandidate candidate : indexCandidateCol)
      {
         String trace = candidate.alias + " " + candidate.cardinality;
         mLogger.logDebug(trace);
      }

      return indexCandidateCol;
   }


   /**
    * Test if the database has the resources necessary for the Advisor to run.
    *
    * @throws SQLException if the supporting objects do not exist.
    */
   private void testExplain() throws SQLException
   {
      // Explains a one-row query against SYSDUMMY1. If that fails with any SQLException, the
      // explain tables are created once and success is assumed without explaining again. A
      // creation failure is rethrown, and recommend_private reports it as status 9005.
      try
      {
         // Run a query to validate we can run explain.

         String sql = "SELECT * FROM SYSIBM.SYSDUMMY1";

         ExplainPlan plan = mDatabaseUtils.explainQueryForAdvisor(sql);
         plan.getRows();
      }
      catch (SQLException ex)
      {
         try
         {
           // Create explain tables.
           mLogger.logDebug("Advisor tries to create explain tables");
           mDatabaseUtils.createExplainTables();
           mLogger.logDebug("Advisor successfully created explain tables");
         }
         catch (SQLException explEx)
         {
            // throw the SQLException from createExplainTables
            throw explEx;
         }
      }
   }


   /**
    * Trace information about the database server.
    *
    * @throws SQLException
    */
   private void traceDatabase() throws SQLException
   {
      // ----------------------------------------------------
      // Log general information about the database server.
      // ----------------------------------------------------
      String msg = "Database server ";
      // The text kept in mDBTypeRelease is the product name, major.minor version and the full
      // product version string.
      String dbInfo = mDatabaseMetaData.getDatabaseProductName()      + " " +
                      mDatabaseMetaData.getDatabaseMajorVersion()     + "." +
                      mDatabaseMetaData.getDatabaseMinorVersion()     + "   " +
                      mDatabaseMetaData.getDatabaseProductVersion();

      mLogger.logDebug(msg + dbInfo);
      mDBTypeRelease = dbInfo;

      // ----------------------------------------------------
      // Log information about the connection
      // ----------------------------------------------------
      String url = mDatabaseMetaData.getURL();
      mLogger.logDebug("Database URL = " + url);


      // ----------------------------------------------------
      // Log special information.
      // ----------------------------------------------------
      if (mDatabaseUtils.getDatabaseType() == DatabaseUtils.DB2_LUW)
      {
    	  //Get table space partition count
    	  mDB2LUW_TablespacePartitionCount 
    	      = mDatabaseUtils.getTablespacePartitionCount(mTablespaceName);
          // The count is for the tablespace named in the request, so recommend_private must set
          // mTablespaceName first; databases of other types keep the default of 0.
          mLogger.logDebug("DB2 LUW tablespace partition count = " +
                          mDB2LUW_TablespacePartitionCount);
      }
   }


   /**
    * Generate a prolog to go at the top of a SQL script.
    *
    * @return The comment text to put on top of the SQL.
    */
   private String generateScriptProlog()
   {
      // Builds a banner of fixed lines plus the formatted request, then prefixes every line with
      // -- * so that each line becomes an SQL comment.
      String prologInfo = "";
      String prolog = "";

      prologInfo = prologInfo + "***********************************************************************************\n";
      prologInfo = prologInfo + "Generated by IBM InfoSphere Warehouse Cubing Services Advisor\n";
      prologInfo = prologInfo + "Product Release Level: " + PROD_RELEASE_LEVEL +"\n";
      prologInfo = prologInfo + "Script to create/refresh summary tables.\n";
      prologInfo = prologInfo + " \n";
      prologInfo = prologInfo + toString(mAdvisorRequest);
      prologInfo = prologInfo + "***********************************************************************************\n";

      // Now convert the information to a comment, where each line begins with --

      StringTokenizer st = new StringTokenizer(prologInfo, "\n");
      // StringTokenizer skips empty tokens, so consecutive newlines give no empty comment lines,
      // while the line holding a single space is kept.
      while (st.hasMoreTokens())
      {
         prolog = prolog + "-- * " + st.nextToken() + "\n";
      }

      return prolog;
   }


   /**
    * Starts with two blank lines and a starred banner. When numIdx is 0, two more lines explain
    * why no base indexes were proposed.
    */
   private String generateIndexProlog(int numIdx){
   String prefix = "-- * ";
   String prologInfo = "";

   prologInfo = prologInfo + "\n\n" + prefix + "***********************************************************************************\n";
   prologInfo = prologInfo + prefix + "Advisor recommends indexes on base tables based on analysis of model\n";
   prologInfo = prologInfo + prefix + "These indexes will be created on join keys and level keys\n";
   prologInfo = prologInfo + prefix + "***********************************************************************************\n";

   if(numIdx == 0){
	 prologInfo = prologInfo + prefix + "\tThe Advisor did not recommend any indexes on the base tables\n";
	 prologInfo = prologInfo + prefix + "\tbecause the model is based on views or no indexes were required.\n";
   }

   return prologInfo;
}

   /**
    * Closes the base-index section that generateIndexProlog opens.
    */
   private String generateEndOfIndex(){
     String prefix = "-- * ";
     String prolog = "";
     prolog = prolog + prefix + "***********************************************************************************\n";
     prolog = prolog + prefix +"End of advisor base index recommendations\n";
     prolog = prolog + prefix +"***********************************************************************************\n";
     return prolog;
   }

   /**
    * format the AdvisorRequest for the script prolog.
    *
    * @param   pAdvisorRequest The advisor request
    * @return  The formatted request.
    */
   private String toString(AdvisorRequest pAdvisorRequest)
   {
      // Formats the request for the log and the script prolog. A disk limit of 524,288,000 bytes
      // is divided by 1024 twice and prints as 500 MB, and a time limit of 600 is divided by 60
      // and prints as 10 minutes. Zero for either prints Unlimited.
      StringWriter aStringWriter = new StringWriter();

      String diskspaceLimit = "";
      DecimalFormat DiskspaceFormat = new DecimalFormat("###,###,###,##0");
      if (pAdvisorRequest.getDiskspaceLimit() == 0)
      {
         diskspaceLimit ="Unlimited";
      }
      else
      {
         diskspaceLimit = ""+
                       DiskspaceFormat.format((pAdvisorRequest.getDiskspaceLimit() / 1024 / 1024)) +
                       " MB";
      }

      String timeLimit = "";
      if (pAdvisorRequest.getTimeLimit() == 0)
      {
         timeLimit = "Unlimited";
      }
      else
      {
         timeLimit = ""+(pAdvisorRequest.getTimeLimit() / 60) + " minutes";
      }

      String sampling = "";
      if (pAdvisorRequest.getSampling())
      {
         sampling = "Yes";
      }
      else
      {
         sampling = "No";
      }

      String refreshType = "";
      if (pAdvisorRequest.getRefreshType() == 2)
      {
         refreshType = "Refresh immediate";
      }
      else
      {
         refreshType = "Refresh deferred";
      }

      String queryTarget = "";
      // Only query target 1 gets the cube server label; every other value prints as ROLAP.
      if (pAdvisorRequest.getQueryTarget() == 1)
      {
         queryTarget = "InfoSphere Cubing Services Cube Server";
      }
      else
      {
         queryTarget = "DB2 ROLAP";
      }

      aStringWriter.write("Cube model schema = " + mCubeModel.getSchema() + "\n");
      aStringWriter.write("Cube model name   = " + mCubeModel.getName()   + "\n");
      aStringWriter.write("Diskspace limit   = " + diskspaceLimit         + "\n");
      aStringWriter.write("Time limit        = " + timeLimit              + "\n");
      aStringWriter.write("Sampling          = " + sampling               + "\n");
      aStringWriter.write("Refresh type      = " + refreshType            + "\n");
      aStringWriter.write("Target queries    = " + queryTarget            + "\n");
      aStringWriter.write("Database Info     = " + mDBTypeRelease         + "\n");

      // The database name appears only for z/OS, and the index space and partition count only for
      // LUW; the tablespace line is always written.
      if (mDatabaseUtils.getDatabaseType() == DatabaseUtils.DB2_ZOS)
      {
         aStringWriter.write("Database name     = " + pAdvisorRequest.getDatabaseName()   + "\n");
      }

      aStringWriter.write("Tablespace name   = " + pAdvisorRequest.getTablespaceName() + "\n");

      if (mDatabaseUtils.getDatabaseType() == DatabaseUtils.DB2_LUW)
      {
         aStringWriter.write("Indexspace name   = " + pAdvisorRequest.getIndexspaceName() + "\n");
         aStringWriter.write("Partition Count   = " + mDB2LUW_TablespacePartitionCount + "\n");
      }

      return aStringWriter.toString();
   }


   /**
    * Traces the AdvisorResponse.
    *
    * @param pAdvisorResponse The advisor response
    */
   private void trace(AdvisorResponse pAdvisorResponse)
   {
      // Logs the status, the detailed messages, the estimated disk space and the create script;
      // the refresh script is not logged.
      mLogger.logDebug("Advisor Response:");
      mLogger.logDebug(pAdvisorResponse.getStatus().getQualifiedId() +
                      " " + pAdvisorResponse.getStatus().getText());
      java.util.List<AdvisorMessage> msgCol = pAdvisorResponse.getDetailedMessages();
      for (AdvisorMessage advmsg : msgCol)
      {
         String msg = advmsg.getQualifiedId() + " " + advmsg.getText();
         mLogger.logDebug(msg);
      }
      mLogger.logDebug("Estimated diskspace = " + pAdvisorResponse.getEstimatedDiskspace() + " bytes");
      mLogger.logDebug("\n" + pAdvisorResponse.getCreateSql());
   }



   // ******************************************************************************************
   // * Method: recommend
   // *
   // * Use this method to run the advisor with individual fields to specify user options.
   // *
   // * Parms:
   // *    pDiskspaceLimit       Maximum amount of disk space to consume in bytes (0=unlimited)
   // *    pTimeLimit            Maximum amount of time to search for recommendations (0=unlimited)
   // *    pSampling             Whether to sample table records for the recommendation process.
   // *    pImmediateRefresh     Whether to recommend REFRESH IMMEDIATE summary tables.
   // *    pQueryTarget          Use Query Rewrite for (Cube Processor|DB2 SQL)
   // *    pTablespaceName       Tablespace name.
   // *    pIndexspaceName       Index space name - Used for DB2 LUW.
   // ******************************************************************************************
   public AdvisorResponse recommend(long pDiskspaceLimit,
                                    long pTimeLimit,
                                    boolean pSampling,
                                    boolean pImmediateRefresh,
                                    int pQueryTarget,
                                    String pTablespaceName,
                                    String pIndexspaceName) throws Exception
   {

      // Builds an AdvisorRequest with an empty database name and delegates to
      // recommend(AdvisorRequest), so both entry points share the stored-procedure switch and the
      // timing.
      AdvisorRequest request = new AdvisorRequest();

      request.setDatabaseName("");

      request.setTablespaceName(pTablespaceName);
      request.setIndexspaceName(pIndexspaceName);
      request.setDiskspaceLimit(pDiskspaceLimit);
      request.setTimeLimit(pTimeLimit);
      request.setSampling(pSampling);

      // 2 = refresh immediate, 1 = refresh deferred
      int refreshType =  (pImmediateRefresh == true  ?
                            2 :
                            1);
      // true becomes refresh type 2 and false becomes 1, matching the equals-2 checks in recommend
      // and recommend_private.
      request.setRefreshType(refreshType);
      request.setQueryTarget(pQueryTarget);

      AdvisorResponse response = recommend(request);

      return response;
   }

}
