/*
 * Serves JDBC database metadata for a remote object store reached through SForceRequestManager:
 * objects are listed as tables, their fields as columns, and their child relationships as foreign
 * keys. The global object list and the per-object describe results are fetched lazily on first
 * need and cached in fields that every later call shares. Each metadata query returns an
 * SFDCJdbcResultSet at once and fills its blocking queue from a separate thread, ending with an
 * EOFRow so the reader knows the rows are complete. Imported keys use a child-to-parents map that
 * is built once from the cached describe results.
 */
package com.norbevia.jdbc.driver.sfdc;

import com.norbevia.cdms.ds.sforce.introspect.objects.SForceChildRelationShipInfo;
import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTable;
import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTableColumn;
import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTableInfo;
import com.norbevia.cdms.ds.sforce.request.SForceConnectionParams;
import com.norbevia.cdms.ds.sforce.request.SForceException;
import com.norbevia.cdms.ds.sforce.request.SForceRequestManager;
import com.norbevia.jdbc.driver.AbstractJdbcDatabaseMetadata;
import com.norbevia.jdbc.driver.EOFRow;
import com.norbevia.jdbc.driver.JdbcResultSet;
import com.norbevia.jdbc.driver.Row;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SFDCJdbcMetadata extends AbstractJdbcDatabaseMetadata {

	/**
	 * Connection settings passed to every describe request.
	 */
	private SForceConnectionParams mParams = null;
	/**
	 * Global object list from describeGlobal. It stays null until initTable runs, and after that
	 * it is reused for table listings and default table names.
	 */
	private SForceTable[] tableList = null;
	/**
	 * Describe results keyed by object name, filled by initColumn for every object in tableList.
	 */
	private HashMap<String, SForceTableInfo> tablecolumnInfo = null;
	/**
	 * Child relationships inverted so they are keyed by child object name, with each entry
	 * pointing at a parent object. Built lazily by processSForceChildRelationshipInfo.
	 */
	private HashMap<String, ArrayList<SForceParentRelationshipInfo>> parentChildRelInfo = null;


	public SFDCJdbcMetadata(SForceConnectionParams params) {
		mParams = params;
	}

	/**
	 * The null guard and the synchronized lock make describeGlobal run only once per instance,
	 * even when several calls overlap.
	 */
	private synchronized void initTable() {
		if (tableList == null) {
			tableList = SForceRequestManager.getInstance().describeGlobal(
					mParams);
		}
	}

	/**
	 * Nothing here checks whether tablecolumnInfo is already set, so every call re-describes all
	 * objects. Callers test the cache before calling. The names array keeps tableList order, so a
	 * list of three objects gives one describeSObjects request for three names.
	 */
	private synchronized void initColumn() 
	{
		// The first call should be to describe global
		initTable();
		String tableNames[] = new String[tableList.length];
		int i = 0;
		for (SForceTable table : tableList) {
			tableNames[i++] = table.getName();
		}
		tablecolumnInfo = SForceRequestManager.getInstance().describeSObjects(
				mParams, tableNames);
	}

	@Override
	public ResultSet getCatalogs() throws SQLException {
		return new SFDCJdbcResultSet(CATALOG_MD_COLUMNS, getNoResultsQueue());
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		// No catalog term is reported, which matches the catalog listing built from the no-results
		// queue.
		return null;
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		return new SFDCJdbcResultSet(SCHEMA_MD_COLUMNS, getNoResultsQueue());
	}

	@Override
	public ResultSet getSchemas(String catalogName, String schemaNamePattern)
			throws SQLException {
		return new SFDCJdbcResultSet(SCHEMA_MD_COLUMNS, getNoResultsQueue());
	}

	@Override
	public ResultSet getTables(String catalogName, String schemaName,
			final String tablePattern, final String[] tableTypes) throws SQLException 
	{
		// Loads tableList on the caller's thread before the worker reads it, so any exception from
		// describeGlobal reaches the caller.
		initTable();
		final BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
		SFDCJdbcResultSet rs = new SFDCJdbcResultSet(TABLE_MD_COLUMNS, queue);
		// The result set is returned before any row exists. This thread feeds the queue, and the
		// reader consumes rows as they arrive until the EOFRow.
		new Thread() 
		{
			@Override
            public void run() {
                // Only the type TABLE produces rows, so a request for just VIEW yields nothing but
                // the EOFRow. If TABLE is listed twice, the table rows are emitted twice.
                if (tableTypes != null) {
                    for (String tableType : tableTypes) {
                        // skip views
                        if ("TABLE".equals(tableType)) 
                        	
                        	{
                            	// always table type specfied in this case is STD TABLE_TYPE
                            	populateTableRows(tablePattern, tableType, queue);
                            }
                    }
                }
                else
                {
                	// table type array is null, this means ALL table type
                	populateTableRows(tablePattern, "TABLE", queue);
                }
                // Marks the end of the rows. If populateTableRows fails, it adds its own EOFRow
                // and throws, so this line is not reached.
                queue.add(new EOFRow());
            }
		}.start();
		return rs;
	}
	
	@Override
	public ResultSet getColumns(String catalogName, String schemaNamePattern, String tableNamePattern, String columnNamePattern)
			throws SQLException 
	{
		// Fills the describe cache, and through it tableList, on the caller's thread before the
		// worker thread reads them.
		if (tableList == null || tablecolumnInfo == null) {
			initColumn();
		}
		
		BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
		SFDCJdbcResultSet rs = new SFDCJdbcResultSet(COLUMN_MD_COLUMNS, queue);
		// The processor chooses the table names, pushes the rows this getRows builds for each
		// table, and then adds the EOFRow.
		new TableBatchProcessor(queue, tableNamePattern) 
		{
			@Override
			protected List<Row> getRows(SForceTableInfo result)
			{
				List<Row> rows = new ArrayList<Row>();
				
				for (SForceTableColumn field : result.getFields()) 
				{
					Map<String, String> row = new HashMap<String, String>();
					String columnName = field.getName();					
					String typeName = SFDCDataTypeHelper.getTypeName(field);
					// Fields whose mapped type name is BOOLEAN are left out of the column listing
					// entirely.
					if (!typeName.equals("BOOLEAN"))
					{
						row.put("TABLE_NAME", result.getName());
						row.put("COLUMN_NAME", columnName);
						row.put("REMARKS", "NATIVE_DATA_TYPE=" + field.getDataType());
						row.put("DATA_TYPE",String.valueOf(SFDCDataTypeHelper.getSQLType(field.getDataType())));
						row.put("TYPE_NAME",typeName);
						row.put("COLUMN_SIZE",String.valueOf(SFDCDataTypeHelper.getColumnSize(field)));
						row.put("DECIMAL_DIGITS",String.valueOf(SFDCDataTypeHelper.getDecimalDigits(field)));
						// NULLABLE holds the JDBC constant as text: a nillable field gives
						// columnNullable (1), any other field columnNoNulls (0).
						row.put("NULLABLE", field.isNillable()?String.valueOf(DatabaseMetaData.columnNullable):String.valueOf(DatabaseMetaData.columnNoNulls));
						row.put("IS_NULLABLE", field.isNillable()?"YES":"NO");
						
						rows.add(new Row(row));
					}
				}
				return rows;
			}
		}.start();
		return rs;
	}

	@Override
	public ResultSet getPrimaryKeys(String catalogName, String schemaName,
			final String tableName) throws SQLException {
		
		if (tableList == null || tablecolumnInfo == null) {
			initColumn();
		}
		
		BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
		SFDCJdbcResultSet rs = new SFDCJdbcResultSet(PK_MD_COLUMNS, queue);

		new TableBatchProcessor(queue, tableName) {
			@Override
			protected List<Row> getRows(SForceTableInfo result) 
			{
				List<Row> rows = new ArrayList<Row>();
				for (SForceTableColumn field : result.getFields())
				{
					// The "id" field is always the primary key
					if (field.getName().equalsIgnoreCase("id")) 
					{
						Map<String, String> row = new HashMap<String, String>();
						String   pkTableName = result.getName();
						// The key name is the table name plus _PK, so Contact gives Contact_PK.
						// The foreign key rows use the same form for PK_NAME.
						String   pkName      = pkTableName + "_PK";
						
						row.put("TABLE_NAME", pkTableName);
						row.put("COLUMN_NAME", field.getName());
						row.put("KEY_SEQ", String.valueOf(1));
						row.put("PK_NAME", pkName);
						rows.add(new Row(row));
						// Only the first field named id, compared without regard to case, is
						// reported, as a one-column key with KEY_SEQ 1.
						break;
					}
				}
				return rows;
			}
		}.start();

		return rs;
	}

	@Override
	public ResultSet getIndexInfo(String catalogName, String schemaName, final String tableName,
    		boolean unique, boolean approximate)
			throws SQLException {

		if (tableList == null || tablecolumnInfo == null) {
			initColumn();
		}
		
		BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();		
		SFDCJdbcResultSet rs = new SFDCJdbcResultSet(IDX_MD_COLUMNS, queue);

		new TableBatchProcessor(queue, tableName) {
			@Override
			protected List<Row> getRows(SForceTableInfo result) 
			{
				List<Row> rows = new ArrayList<Row>();
				for (SForceTableColumn field : result.getFields())
				{
					// Each field flagged as an id lookup becomes its own unique, hashed,
					// one-column index named after the field plus _IDX. The unique and approximate
					// arguments are not consulted.
					if (field.isIdLookup())
					{
						Map<String, String> row = new HashMap<String, String>();						
						row.put("TABLE_NAME", result.getName());
						row.put("NON_UNIQUE", "false");
						row.put("TYPE",String.valueOf(DatabaseMetaData.tableIndexHashed));
						row.put("ORDINAL_POSITION",String.valueOf(1));
						row.put("COLUMN_NAME", field.getName());
						row.put("ASC_OR_DESC", "A");
						row.put("INDEX_NAME", field.getName() + "_IDX" );
						rows.add(new Row(row));
					}
				}
				return rows;
			}
		}.start();
		return rs;
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema,
			final String tableName) throws SQLException
	{
		if (tableList == null || tablecolumnInfo == null) {
			initColumn();
		}
		
		BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
		SFDCJdbcResultSet rs = new SFDCJdbcResultSet(FK_MD_COLUMNS,queue);

		new TableBatchProcessor(queue, tableName) 
		{
			@Override
			protected List<Row> getRows(SForceTableInfo result) 
			{
				List<Row> rows = new ArrayList<Row>();
				// Each child relationship of the described object becomes one exported key, and
				// its primary side is always the Id column.
				SForceChildRelationShipInfo[] childRelations = result.getChildRelationships();
				if (childRelations != null)
				{
					for(SForceChildRelationShipInfo childRelation : childRelations)
					{
						Map<String, String> row = new HashMap<String, String>();						
						String pkTableName = result.getName();
						String fkTableName = childRelation.getChildSobject();
						String fkColumnName = childRelation.getField();
						String pkName = pkTableName + "_PK";
						String fkName = childRelation.getRelationShipName();
						// With a relationship name R, the key is R_parent, so Contacts on Account
						// gives Contacts_Account. Without one, the key is parent_child_field, for
						// example Account_Task_WhatId.
						if (fkName == null)
							fkName = pkTableName + "_" + fkTableName + "_" + fkColumnName;
						else
							fkName = fkName + "_" + pkTableName;
						
						row.put("PKTABLE_NAME", pkTableName);
						row.put("PKCOLUMN_NAME", "Id");
						row.put("FKTABLE_NAME", fkTableName);
						row.put("FKCOLUMN_NAME", fkColumnName);
						row.put("KEY_SEQ", String.valueOf(1));
						row.put("PK_NAME", pkName);
						row.put("FK_NAME", fkName);
						rows.add(new Row(row));
					}
				}
				return rows;
			}
		}.start();

		return rs;
		
	}
	
	@Override
	public ResultSet getImportedKeys(String catalog, String schema,
			final String tableName) throws SQLException 
	{
		if (tableList == null || tablecolumnInfo == null) {
			initColumn();
		}
		// The inverted map is built from the describe cache, so it must come after initColumn. It
		// is built once and then reused.
		if (parentChildRelInfo == null)
		{
			processSForceChildRelationshipInfo();
		}
		
		BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
		SFDCJdbcResultSet rs = new SFDCJdbcResultSet(FK_MD_COLUMNS,queue);
		new Thread() {
			@Override
            public void run() {
				
				// Lookup is by exact name, so a pattern or an unknown table finds no relations and
				// only the EOFRow is sent.
				ArrayList<SForceParentRelationshipInfo> parentRelations = parentChildRelInfo.get(tableName);
				if (parentRelations != null)
				{
					// Sorts the cached list in place by parent object name, which orders the rows
					// by PKTABLE_NAME.
					Collections.sort(parentRelations);
					for(SForceParentRelationshipInfo parentRelation : parentRelations)
					{
						Map<String, String> row = new HashMap<String, String>();						
						String pkTableName = parentRelation.getParentSobject();
						String fkTableName = tableName;
						String fkColumnName = parentRelation.getField();
						String pkName = pkTableName + "_PK";
						String fkName = parentRelation.getRelationShipName();
						if (fkName == null)
							fkName = pkTableName + "_" + fkTableName + "_" + fkColumnName;
						else
							fkName = fkName + "_" + pkTableName;
						
						row.put("PKTABLE_NAME", pkTableName);
						row.put("PKCOLUMN_NAME", "Id");
						row.put("FKTABLE_NAME", fkTableName);
						row.put("FKCOLUMN_NAME", fkColumnName);
						row.put("KEY_SEQ", String.valueOf(1));
						row.put("PK_NAME", pkName);
						row.put("FK_NAME", fkName);
						queue.add(new Row(row));	
					}
				}
				queue.add(new EOFRow());
			}
		}.start();
		
		return rs;
		
	}
	
	@Override
	public ResultSet getProcedureColumns(String catalogName,
			String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		return new JdbcResultSet(PROC_COLS_MD_COLUMNS);
	}

	@Override
	public ResultSet getProcedures(String catalogName, String schemaPattern,
			String procedureNamePattern) throws SQLException {
		return new JdbcResultSet(PROC_MD_COLUMNS);
	}

	
	/**
	 * For each described parent P that lists child C through field F, adds an entry under C
	 * pointing back to P. If Account lists Contact through AccountId, the Contact list gains an
	 * entry for Account with field AccountId. Objects without child relationships add nothing.
	 */
	private void processSForceChildRelationshipInfo()
	{
		parentChildRelInfo = new HashMap<String, ArrayList<SForceParentRelationshipInfo>>();
		Iterator<String> keyIter = tablecolumnInfo.keySet().iterator();
		while (keyIter.hasNext())
		{
			String tableName = keyIter.next();
			SForceTableInfo tableInfo = tablecolumnInfo.get(tableName);
			SForceChildRelationShipInfo[] childInfo = tableInfo.getChildRelationships();
			if (childInfo == null)
			{
				continue;
			}
			
			for (SForceChildRelationShipInfo cInfo : childInfo)
			{
				String childObject = cInfo.getChildSobject();
				SForceParentRelationshipInfo pInfo = new SForceParentRelationshipInfo(tableName, cInfo);
				if (!parentChildRelInfo.containsKey(childObject))
				{
					parentChildRelInfo.put(childObject, new ArrayList<SForceParentRelationshipInfo>(5));
				}
				parentChildRelInfo.get(childObject).add(pInfo);
			}
			
		}
	}
	
	/**
	 * Pairs a parent object name with the child relationship read from that parent's describe.
	 * Ordering uses the parent name only, so two relations to the same parent compare as equal.
	 */
	private static class SForceParentRelationshipInfo implements Comparable<SForceParentRelationshipInfo> 
	{
		private String parentSObject;
		private SForceChildRelationShipInfo cInfo;
		
		private SForceParentRelationshipInfo(String parentSObject, SForceChildRelationShipInfo cInfo)
		{
			this.parentSObject = parentSObject;
			this.cInfo = cInfo;	
		}
		
		public String getField() {
			return cInfo.getField();
		}
		public boolean isDeprecatedAndHidden() {
			return cInfo.isDeprecatedAndHidden();
		}
		public String getRelationShipName() {
			return cInfo.getRelationShipName();
		}
		public String getParentSobject() {
			return parentSObject;
		}
		@Override
		public int compareTo(SForceParentRelationshipInfo o) 
		{
			return parentSObject.compareTo(o.getParentSobject());
		}
	}

	/**
	 * Base for the per-table metadata workers. run resolves the table names, turns each cached
	 * describe into rows through the subclass getRows, and then ends the queue. It reads the outer
	 * cache, so the describe results must be loaded before start.
	 */
	private abstract class TableBatchProcessor extends Thread
	{
		private static final int		DESCRIBE_OBJECTS_BATCH_SIZE	= 75;

		private BlockingQueue<Row> mQueue = null;
		private String mTableNamePattern = null;
		
		public TableBatchProcessor(BlockingQueue<Row> q, String pattern)
		{
			mQueue = q;
			mTableNamePattern = pattern;
		}
		
		@Override
		public void run() {
			String tableNames[] = getTableNames(mTableNamePattern);
			int batchSize = 0;
			
			addRows(mQueue, tableNames);

			mQueue.add(new EOFRow());
		}

		/**
		 * Converts the cached describe results of the given tables to rows in the queue.
		 * 
		 * @param queue
		 * @param tableNames
		 */
		protected final void addRows(BlockingQueue<Row> queue, String[] tableNames) 
		{
			HashMap<String, SForceTableInfo> results = null;
			try 
			{
				results = tablecolumnInfo;
			} 
			catch (SForceException sfe) 
			{
				sfe.printStackTrace();
				return;
			}

			// Names without a cached describe, such as an unknown or misspelled table, are skipped
			// and add no rows.
			for (String tableName : tableNames) 
			{
				SForceTableInfo tableInfo = results.get(tableName);
				if (tableInfo == null)
				{
					continue;
				}
				List<Row> rows = getRows(tableInfo);
				
				for (Row row : rows) 
				{
					queue.add(row);
				}
			}
		}

		private String[] getTableNames(String tableNamePattern) 
		{
			String[] tableNames = null;

			// A null pattern selects every queryable object in the global list. Any other value is
			// used as one exact table name, not as a wildcard.
			if (tableNamePattern == null)
			{
				try 
				{
					SForceTable[] result = tableList;
					List<String> tableNamesList = new ArrayList<String>();
					for (int i = 0; i < result.length; i++)
					{
						if (result[i].isQueryable()) 
						{
							String tableName = result[i].getName();
							tableNamesList.add(tableName);
						}
					}
                    tableNames = tableNamesList.toArray(new String[0]);
				} 
				catch (SForceException sfe) 
				{
					System.out.println(sfe.getCause());
					sfe.printStackTrace();
				}
			}
			else
				tableNames = new String [] {tableNamePattern};

			return tableNames;
		}

		protected abstract List<Row> getRows(SForceTableInfo result);
	}
	
	/**
	 * Adds one TABLE row for each queryable object whose name matches the pattern exactly, or for
	 * every queryable object when the pattern is null.
	 */
	private void populateTableRows(String tablePattern, String tableType,
            BlockingQueue<Row> queue)
	{
		try 
		{
			SForceTable[] result = tableList;
			for (int i = 0; i < result.length; i++)
			{
				if (result[i].isQueryable()) 
				{
					String tableName = result[i].getName();
					if (tablePattern == null || tablePattern.equals(tableName)){
						Map<String, String> map = new HashMap<String, String>();
						map.put("TABLE_NAME", tableName);
						map.put("TABLE_TYPE", "TABLE");
						queue.add(new Row(map));
					}
				}
			}
		} 
		catch (SForceException sfe) 
		{
			// On failure, each cause in the chain is written into the queue as TABLE_NAME rows:
			// its message, one row per stack frame, then a separator line. The EOFRow is added
			// before the exception is rethrown.
			Throwable cause = sfe.getCause();
			while(cause != null)
			{
				StackTraceElement[] traceElements = cause.getStackTrace();
				Map<String, String> map = new HashMap<String, String>();
				map.put("TABLE_NAME", cause.getMessage());
				queue.add(new Row(map));		
				
				for(StackTraceElement trace:traceElements)
				{
					map = new HashMap<String, String>();
					map.put("TABLE_NAME", trace.toString());
					queue.add(new Row(map));
				}
				map = new HashMap<String, String>();
				map.put("TABLE_NAME", "--------------------------------------------");
				queue.add(new Row(map));
				cause = cause.getCause();
			}
			queue.add(new EOFRow());
			
			System.out.println(sfe.getCause());
			sfe.printStackTrace();
			throw sfe;
		}
	}
}
