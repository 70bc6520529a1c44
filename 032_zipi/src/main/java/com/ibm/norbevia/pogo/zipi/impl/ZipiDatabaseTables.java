package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.ZipiDatabaseConfiguration;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.impl.dbservers.DB2Server;
import com.ibm.norbevia.pogo.zipi.impl.dbservers.DbServer;
import com.ibm.norbevia.pogo.zipi.impl.dbservers.MSSQLServer;
import com.ibm.norbevia.pogo.zipi.impl.dbservers.OracleServer;
import com.ibm.norbevia.pogo.zipi.impl.tables.ActivityTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.AllTableNames;
import com.ibm.norbevia.pogo.zipi.impl.tables.BucketsTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.CogDatesTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.CogTimesTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.CubeReqTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.LogRecordsTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.RecordDetailsTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.ReportReqTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.ServersTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.UsersTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.ZipiTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages the ZIPI database tables' names and SQL statements.
 * 
 */
public class ZipiDatabaseTables {

   /**
    * Initialized when the class loads, so IPA mode must already be set in the config by then;
    * later changes have no effect on these names.
    */
   private static Map<String, ZipiTable> tables = createTableMap();

   /**
    * Order sets precedence: the first server whose isCompatibleWithURL accepts the URL wins.
    */
   private static List<DbServer> dbServers = createDbServers();

   private static Map<String, ZipiTable> createTableMap() {
      if (ZipiFactory.getConfig().isIPAEnabled()) {
         AllTableNames.setIPA();
      }
      // Insertion order is creation order; drops run in reverse so dependent tables go first. New
      // tables must be added after those they depend on.
      tables = new LinkedHashMap<>();
      tables.put(BucketsTable.TABLE_NAME, new BucketsTable());
      tables.put(ActivityTable.TABLE_NAME, new ActivityTable());
      tables.put(ServersTable.TABLE_NAME, new ServersTable());
      tables.put(UsersTable.TABLE_NAME, new UsersTable());
      tables.put(CogTimesTable.TABLE_NAME, new CogTimesTable());
      tables.put(CogDatesTable.TABLE_NAME, new CogDatesTable());
      tables.put(RecordDetailsTable.TABLE_NAME, new RecordDetailsTable());
      tables.put(LogRecordsTable.TABLE_NAME, new LogRecordsTable());
      tables.put(ReportReqTable.TABLE_NAME, new ReportReqTable());
      tables.put(CubeReqTable.TABLE_NAME, new CubeReqTable());

      return tables;

   }

   private static ArrayList<DbServer> createDbServers() {
      ArrayList<DbServer> dbServers = new ArrayList<DbServer>();
      dbServers.add(new DB2Server());
      dbServers.add(new MSSQLServer());
      dbServers.add(new OracleServer());
      return dbServers;

   }

   /**
    * Add a database server type.
    * 
    */

   static void addDbServer(DbServer builder) {
      // The list is static and shared by all instances, and nothing synchronizes it.
      dbServers.add(builder);
   }

   /**
    * Remove a database server type.
    * 
    */
   static void removeDbServer(DbServer builder) {
      dbServers.remove(builder);
   }

   /**
    * Constructor; selects the database server matching the configured URL.
    */
   public ZipiDatabaseTables(ZipiDatabaseConfiguration config) {
      // The table objects are static and shared, so building a new instance rebinds every table's
      // server for all existing instances as well.
      dbServer = getDbServerForUrl(config.getUrl());
      for (ZipiTable table : tables.values()) {
         table.setDbServer(dbServer);
      }
   }

   private DbServer dbServer;

   private DbServer getDbServerForUrl(String url) {
      for (DbServer server : dbServers) {
         if (server.isCompatibleWithURL(url)) {
            return server;
         }
      }
      // The null server is used when no URL matches or the URL is null; isConfigured then depends
      // on its isActive.
      return DbServer.NULL;
   }

   /**
    * Read the maximum ID from each table in the database and set the next ID.
    * 
    * 
    * @throws SQLException
    *            if the {@link ZipiDatabase} is unable to run the SQL query.
    */
   public void initializeNextIDs(final ZipiDatabase zipiDatabase) throws SQLException {
      for (ZipiTable table : tables.values()) {
         table.readNextID(zipiDatabase);
      }
   }

   /**
    * Fetch the next available ID for a specific table from the database.
    * 
    * @param tableName
    *           the name of the table.
    * @param columnId
    *           column id
    * @return the next unused ID integer. Return 0 if the tableName cannot be matched.
    */
   public long getNextID(final String tableName, String columnId) {
      ZipiTable table = getZipiTable(tableName);
      // 0 means the name is unknown, not that the table is empty.
      return table != null ? table.getNextID(columnId) : 0L;
   }

   public long getNextID(final String tableName) {
      ZipiTable table = getZipiTable(tableName);
      return table != null ? table.getNextID() : 0L;
   }

   /**
    * Get a {@link ZipiTable} from a table name.
    * 
    * @param tableName
    *           the name of the table to map to.
    * @return the ZipiTable or null if it cannot be found.
    */
   public ZipiTable getZipiTable(final String tableName) {
      return tables.get(tableName);
   }

   /**
    * @return whether the database has been configured.
    */
   public final boolean isConfigured() {
      return dbServer.isActive();
   }

   /**
    * @return the SQL statement for listing the tables.
    */
   public final String getSqlForListingTables() {
      return dbServer.getSqlForListingTables();
   }

   public List<String> getAllTableNames() {
      List<String> allTableNames = new ArrayList<String>();
      for (String tableName : tables.keySet())
         allTableNames.add(tableName);
      return allTableNames;
   }

   /**
    * Populate the database intervals tables
    * 
    * @param zipiDatabase
    * @param numberOfHours
    *           (how many hours)
    * @param numberOfYears
    *           (how many years)
    * @throws SQLException
    */
   public void populateDatabaseTables(ZipiDatabase zipiDatabase, int numberOfHours, int numberOfYears) throws SQLException {
      tables.get(CogTimesTable.TABLE_NAME).populate(zipiDatabase, numberOfHours);
      tables.get(CogDatesTable.TABLE_NAME).populate(zipiDatabase, numberOfYears);
      // The buckets table ignores the count argument, so 0 is passed.
      tables.get(BucketsTable.TABLE_NAME).populate(zipiDatabase, 0);
   }

   public List<String[]> getSqlForCreatingAllTables() {

      List<String[]> createAllTables = new ArrayList<String[]>();

      for (ZipiTable table : tables.values()) {
         createAllTables.add(table.getCreateTableSql());
      }

      return createAllTables;
   }

   public List<String[]> getSqlForDroppingAllTables() {
      List<String[]> dropAllTables = new ArrayList<String[]>();

      for (ZipiTable table : getTablesInReverseOrder()) {
         dropAllTables.add(table.getDropTableSql());
      }

      return dropAllTables;
   }

   /** Tables are dropped in reverse order of creation */
   private List<ZipiTable> getTablesInReverseOrder() {
      List<ZipiTable> tablesInReverse = new ArrayList<ZipiTable>(tables.values());
      Collections.reverse(tablesInReverse);
      return tablesInReverse;
   }

}
