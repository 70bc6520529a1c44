/*
 * Serves JDBC database metadata for a Siebel repository. Business objects appear as schemas of a
 * "Business Objects" catalog, their business components as tables, and the components' fields as
 * columns. Business services appear as schemas of a "Business Services" catalog, with their
 * methods and method parameters shown as procedures and procedure columns. Repository lookups go
 * through the SDBConnection and repository name given to the constructor. Catalog, schema and
 * exported-key results are filled before they are returned; table, key, index, column and
 * procedure results are returned at once and filled from a background thread through a queue that
 * ends with an EOFRow.
 */
package com.norbevia.jdbc.driver.siebel;

import com.norbevia.cdms.ds.siebel.beans.SiebelFieldBean;
import com.norbevia.cdms.ds.siebel.beans.SiebelMethodParamBean;
import com.norbevia.cdms.ds.siebel.sdb.SDBConnection;
import com.norbevia.jdbc.driver.AbstractJdbcDatabaseMetadata;
import com.norbevia.jdbc.driver.AsyncJdbcForwardOnlyResultSet;
import com.norbevia.jdbc.driver.EOFRow;
import com.norbevia.jdbc.driver.JdbcResultSet;
import com.norbevia.jdbc.driver.Row;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * JDBC metadata for a Siebel repository.
 * 
 */
public class SiebelJdbcMetadata extends AbstractJdbcDatabaseMetadata
{
   private static final String PERIOD = "."; //$NON-NLS-1$
   private static final String OPEN_BRACE = "("; //$NON-NLS-1$
   private static final String CLOSE_BRACE = ")"; //$NON-NLS-1$
   /**
    * Suffix letter that getTechnicalName adds inside braces for a field flagged to use a primary
    * join.
    */
   private static final String PRIMARYJOIN = "P"; //$NON-NLS-1$
   /**
    * Suffix letter that getTechnicalName adds inside braces for a multi-valued field.
    */
   private static final String MVC = "M"; //$NON-NLS-1$
   
   /**
    * Shared by the calling thread and by every background thread that the metadata methods start,
    * so several result sets can be using it at the same time.
    */
   private SDBConnection mSDBConn = null;
   /**
    * Passed as the repository argument to every lookup made on mSDBConn.
    */
   private String mRepositoryName = null;
   
    // Catalog names

    public static final String CATALOG_BUSINESS_OBJECTS = "Business Objects"; //$NON-NLS-1$
    /**
     * Not returned by getCatalogNames, so getCatalogs and getSchemas() never list it;
     * getSchemas(catalog, pattern), getProcedures and getProcedureColumns still accept it by name.
     */
    public static final String CATALOG_BUSINESS_SERVICES = "Business Services"; //$NON-NLS-1$
 	
   /* Constructor for Siebel Metadata Interface
    * @param conn an open connection to the Siebel repository 
    * interface structure.
    * @param repoName the name of the repository
    */
   public SiebelJdbcMetadata(SDBConnection conn, String repoName)
   {
      // Both values are stored without checks; a null connection only fails at the first
      // repository lookup, which for the queued results happens on a background thread.
      mSDBConn = conn;
      mRepositoryName = repoName;
   }

   /* (non-Javadoc)
    * @see java.sql.DatabaseMetaData#getCatalogs()
    */
   @Override
   public ResultSet getCatalogs() throws SQLException
   {
      JdbcResultSet catalogsRS = null;
      // One row per name from getCatalogNames, with only TABLE_CAT set; since that list holds just
      // Business Objects, the result has exactly one row.
      catalogsRS = new JdbcResultSet(CATALOG_MD_COLUMNS);
      
      for (String catalogName: getCatalogNames())
      {
          Map<String, String> map = new HashMap<String, String>();
          map.put("TABLE_CAT", catalogName);
          catalogsRS. addResult(new Row(map));
      }

      return catalogsRS;
   }
   
   
   /* (non-Javadoc)
    * @see java.sql.DatabaseMetaData#getSchemas()
    */
   @Override
   public ResultSet getSchemas() throws SQLException
   {
     BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();  
     // Rows are added straight into rs before it is returned, one row per business object name for
     // each catalog listed by getCatalogNames.
     JdbcResultSet rs = new JdbcResultSet(SCHEMA_MD_COLUMNS);
 
      for (String catalogName: getCatalogNames())
      {
          addSchemaRows(catalogName, rs);
      }

     queue.add(new EOFRow());

     return rs;
   }

   
   /*
    * (non-Javadoc)
    * @see com.norbevia.jdbc.driver.AbstractJdbcDatabaseMetadata#getSchemas(java.lang.String, java.lang.String)
    */
   @Override
   public ResultSet getSchemas(String catalogName, String schemaNamePattern) throws SQLException
   {
       // The schema name pattern is not used; the accessor is geared to
       // using "*" wildcard to mean "everything".

       BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();  
       JdbcResultSet rs = new JdbcResultSet(SCHEMA_MD_COLUMNS);
 
       // A catalog other than the two known names makes getSchemaNames return null, so the result
       // is empty rather than an error; a null catalog is handled the same way.
       addSchemaRows(catalogName, rs);

       queue.add(new EOFRow());

       return rs;
   }
   
   /**
    * Appends one row per schema name of the catalog, using the JDBC getSchemas column keys
    * TABLE_CATALOG and TABLE_SCHEM; a null name list adds nothing.
    */
   private void addSchemaRows(String catalogName, JdbcResultSet rs)
   {
   
     List<String> schemaNames = getSchemaNames(catalogName);
      
     if (schemaNames != null)
     {       
	     Iterator<String> iter = schemaNames.iterator();
	     
	     while( iter.hasNext() )
	     {
		     String schemaName = iter.next();
		      
		     Map<String, String> rowMap = new HashMap<String, String>();
		     // Uses TABLE_CATALOG here, as getSchemas results do, while getCatalogs and getTables
		     // use TABLE_CAT.
		     rowMap.put("TABLE_CATALOG", catalogName);
		     rowMap.put("TABLE_SCHEM", schemaName);
		     rs.addResult(new Row(rowMap));
	     }
     }
       

   }
   
   /*
    * Retrieve the catalog names supported
    * @return an list of catalog names
    */
   private List<String> getCatalogNames()
   {
      // Controls what getCatalogs and getSchemas() list; adding Business Services here would make
      // both of them list it as well.
      List<String> names = new ArrayList<String>();
      names.add(CATALOG_BUSINESS_OBJECTS);

      return names;
   }

   // Retrieve schema names for all catalogs
   private List<String> getSchemaNames()
   {
      List<String> schemaNames = new ArrayList<String>();
      
      for (String catalogName: getCatalogNames() )
      {
         List<String> schemaList = getSchemaNames(catalogName);
         
         if (schemaList != null)
         {
            schemaNames.addAll(schemaList);
         }
      }

      return schemaNames;
   }

   
   // Retrieve schema names for the given catalog specified.
   private List<String> getSchemaNames(String catalogName)
   {
       // Chooses the repository lookup by catalog and always passes "*" as the name pattern, so
       // the whole name list is returned.
       if (CATALOG_BUSINESS_OBJECTS.equals(catalogName))
       {
           return mSDBConn.getBusinessObjectNames("*", mRepositoryName);
       }
       else if (CATALOG_BUSINESS_SERVICES.equals(catalogName))
       {
           return mSDBConn.getBusinessServiceNames("*", mRepositoryName);
       }
       else
       {
           // Callers read null as "no schemas": addSchemaRows adds no rows, and getTables,
           // getPrimaryKeys, getIndexInfo, getProcedures and getProcedureColumns skip the loop.
           return null;
       }
   }

   /* (non-Javadoc)
    * @see java.sql.DatabaseMetaData#getTables(java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
    */
   @Override
   public ResultSet getTables(final String catalogName,
                              final String schemaPattern,
                              final String tablePattern,
                              String[] types) throws SQLException
   {
       // Catalog is implicitly "Business Objects" - this implementation only has one.
       // The metadata calls name the Catalog, Schema, Table in turn so...
       if (catalogName == null)
       {
           // A call with no catalog returns the catalog list instead of tables; for example
           // getTables(null, "X", "Y", null) returns the single Business Objects row.
           return getCatalogs();
       }

       // Schema here bears the name of the Siebel Business Object
       if (schemaPattern == null)
       {
           // With a catalog but no schema, the schema list for all catalogs is returned, not
           // tables of the named catalog.
           return getSchemas();
       }

       // Otherwise it is fairly likely a request is being made for tables
       // that are children of this business object

       // If types not explicitly specified, default to "TABLE" which is expressly what we support.
       boolean isTableTypeSearch = false;
       
       // A null types array is treated as a request for TABLE; an array such as {"VIEW"} with no
       // "TABLE" entry skips the search and gets the empty result below.
       if (types == null)
       {
           types = new String[] { "TABLE" };  //$NON-NLS-1$
       }
       
       for(String type: types)
       {
           if ("TABLE".equals(type)) //$NON-NLS-1$
           {
               isTableTypeSearch = true;
               break;
           }
       }   
     
       // If null search for all Schemas that are Business Object type
       // Otherwise just search for the one specified in the schema parameter
       if (isTableTypeSearch && (catalogName == null || CATALOG_BUSINESS_OBJECTS.equals(catalogName)))
       {
           final List<String> schemaNames = new ArrayList<String>();
           
           if (schemaPattern == null)
           {
               List<String> busObjNames = getSchemaNames(CATALOG_BUSINESS_OBJECTS);
               
               if (busObjNames != null)
               {
                   schemaNames.addAll(busObjNames);
               }
           }
           else
           {
               // The schema argument is used as one exact business object name; only tablePattern
               // is passed on to the repository as a pattern.
               schemaNames.add(schemaPattern);
           }
           
           final BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
           // Returned to the caller before the thread below runs, and rows reach it through the
           // shared queue as the thread adds them.
           JdbcResultSet rs = new AsyncJdbcForwardOnlyResultSet(TABLE_MD_COLUMNS, queue);
           
           // Get all the Tables of each schema (business object) on a background thread.
           Thread thread = new Thread()
           {
               @Override
               public void run()
               {
                   Iterator<String> iter = schemaNames.iterator();
                   while (iter.hasNext())
                   {
                       String schemaName = iter.next();
                       // Lists the business components of one business object that match
                       // tablePattern; a null list skips that business object.
                       List<String> tableNames = mSDBConn.getBusinessComponentNames(schemaName, tablePattern, mRepositoryName);
                       
                       if (tableNames != null)
                       {
                           Iterator<String> tableNamesIter = tableNames.iterator();
                           
                           while (tableNamesIter.hasNext())
                           {
                               String tableName = tableNamesIter.next();
                               
                               Map<String, String> rowMap = new HashMap<String, String>();
                               // Every row is reported in the Business Objects catalog and typed
                               // TABLE, whatever catalog value led here.
                               rowMap.put("TABLE_CAT", CATALOG_BUSINESS_OBJECTS); //$NON-NLS-1$
                               rowMap.put("TABLE_SCHEM", schemaName); //$NON-NLS-1$
                               rowMap.put("TABLE_NAME", tableName); //$NON-NLS-1$
                               rowMap.put("TABLE_TYPE", "TABLE"); //$NON-NLS-1$
                               queue.add(new Row(rowMap));
                           }
                       }
                    }
                   // Added after every business object is processed, marking the end of the queued
                   // rows for the result set.
                   queue.add(new EOFRow());
               }
           };

           thread.start();
          
           return rs;
       }

       // Reached when the catalog is neither null nor Business Objects, or when types has no
       // "TABLE" entry; the empty result is built at once and no thread is started.
       return  new JdbcResultSet(TABLE_MD_COLUMNS);
   }

   
   /* (non-Javadoc)
    * @see java.sql.DatabaseMetaData#getPrimaryKeys(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public ResultSet getPrimaryKeys(String catalogName, final String schemaName, final String tableName) throws SQLException
   {
  
       // A null catalog is treated as Business Objects; any other catalog gets an empty key
       // result.
       if (catalogName != null && ! CATALOG_BUSINESS_OBJECTS.equals(catalogName))
       {
          return new JdbcResultSet(PK_MD_COLUMNS);
       }
       final BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
       ResultSet rs = new AsyncJdbcForwardOnlyResultSet(PK_MD_COLUMNS, queue);

       Thread thread = new Thread()
       {
           @Override
           public void run()
           {
               List<String> schemaNames = null;
               
               // A null schema means every business object from getSchemaNames; otherwise only the
               // named one is searched.
               if (schemaName == null)
               {
                   schemaNames = getSchemaNames(CATALOG_BUSINESS_OBJECTS);   
               }
               else
               {
                   schemaNames = new ArrayList<String>();
                   schemaNames.add(schemaName);
               }
               
               if (schemaNames != null)
               {
                   Iterator<String> schemaNamesIter = schemaNames.iterator();
                   
                   while (schemaNamesIter.hasNext())
                   {
                       String schemaName1 = schemaNamesIter.next();
                       
                       List<String> tableNames = null;    
                       
                       // A null table name lists every business component of the business object;
                       // a given name is used as-is without checking that the component exists.
                       if (tableName == null)
                       {
                           tableNames = mSDBConn.getBusinessComponentNames(schemaName1, null, mRepositoryName);
                       }
                       else
                       {
	                       tableNames = new ArrayList<String>();
	                       tableNames.add(tableName);
                       }
                       
                       if (tableNames != null)
                       {
                           Iterator<String> tableNamesIter = tableNames.iterator();
                           
                           while (tableNamesIter.hasNext())
                           {
                               String tableName1 = tableNamesIter.next();
                               
                               
	                               Map<String, String> rowMap = new HashMap<String, String>();
	                               rowMap.put("TABLE_CAT", CATALOG_BUSINESS_OBJECTS); //$NON-NLS-1$
	                               rowMap.put("TABLE_SCHEM", schemaName1); //$NON-NLS-1$
	                               rowMap.put("TABLE_NAME", tableName1); //$NON-NLS-1$
	                               // Each component gets a fixed one-column key on Id with KEY_SEQ
	                               // 0 and a name built from the table, so component Contact
	                               // yields PK_NAME Contact_PK.
	                               rowMap.put("COLUMN_NAME", "Id"); //$NON-NLS-1$ Fixed
	                               rowMap.put("KEY_SEQ", String.valueOf(0)); //$NON-NLS-1$ Fixed
	                               rowMap.put("PK_NAME", tableName1 + "_PK"); //$NON-NLS-1$
	                               queue.add(new Row(rowMap));
                               }
                           }
                       }
                   }
               
  
               queue.add(new EOFRow());
           }
       };

       thread.start();
       return rs;
   }

   /* (non-Javadoc)
    * @see java.sql.DatabaseMetaData#getExportedKeys(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public ResultSet getExportedKeys(String catalogName,
                                    String schemaName,
                                    String tableName) throws SQLException
   {
      // No foreign key relations are reported: the result is always empty, whatever the arguments.
      return new JdbcResultSet(FK_MD_COLUMNS);
   }

   /* (non-Javadoc)
    * @see java.sql.DatabaseMetaData#getIndexInfo(java.lang.String, java.lang.String, java.lang.String, boolean, boolean)
    */
   @Override
   public ResultSet getIndexInfo(String catalogName,
                                 final String schemaName,
                                 final String tableName,
                                 boolean unique,
                                 boolean approximate) throws SQLException
   {
       // A null catalog is treated as Business Objects; any other catalog gets an empty index
       // result and no thread is started.
       if (catalogName != null && ! CATALOG_BUSINESS_OBJECTS.equals(catalogName))
       {
           return new JdbcResultSet(IDX_MD_COLUMNS);
       }

       final BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
       ResultSet rs = new AsyncJdbcForwardOnlyResultSet(IDX_MD_COLUMNS, queue);
       
       Thread thread = new Thread()
       {
           @Override
           public void run()
           {
               List<String> schemaNames = null;
               
               // Schema and table choice follows the same rules as getPrimaryKeys: null means all
               // business objects or all components, and a given name is used as-is.
               if (schemaName == null)
               {
                   schemaNames = getSchemaNames(CATALOG_BUSINESS_OBJECTS);   
               }
               else
               {
                   schemaNames = new ArrayList<String>();
                   schemaNames.add(schemaName);
               }
               
               if (schemaNames != null)
               {
                   Iterator<String> schemaNamesIter = schemaNames.iterator();
                   
                   while (schemaNamesIter.hasNext())
                   {
                       String schemaName1 = schemaNamesIter.next();
                       
                       List<String> tableNames = null;    
                       
                       if (tableName == null)
                       {
                           tableNames = mSDBConn.getBusinessComponentNames(schemaName1, null, mRepositoryName);
                       }
                       else
                       {
	                       tableNames = new ArrayList<String>();
	                       tableNames.add(tableName);
                       }
                       
                       if (tableNames != null)
                       {
                           Iterator<String> tableNamesIter = tableNames.iterator();
                           
                           while (tableNamesIter.hasNext())
                           {
                               String tableName1 = tableNamesIter.next();
                               
                               Map<String, String> rowMap = new HashMap<String, String>();
                               rowMap.put("TABLE_CAT", CATALOG_BUSINESS_OBJECTS); //$NON-NLS-1$
                               rowMap.put("TABLE_SCHEM", schemaName1); //$NON-NLS-1$
                               rowMap.put("TABLE_NAME", tableName1); //$NON-NLS-1$
                               // Each component reports one fixed index on Id, marked unique
                               // (NON_UNIQUE "false"), of type tableIndexOther, at position 1,
                               // ascending, named from the table, such as Contact_IDX; the unique
                               // and approximate arguments do not change the rows.
                               rowMap.put("COLUMN_NAME", "Id"); //$NON-NLS-1$ //Fixed
                               rowMap.put("NON_UNIQUE", String.valueOf(false)); //$NON-NLS-1$  Fixed
                               rowMap.put("TYPE", String.valueOf(DatabaseMetaData.tableIndexOther)); //$NON-NLS-1$ Fixed
                               rowMap.put("ORDINAL_POSITION", String.valueOf(1)); //$NON-NLS-1$
                               rowMap.put("ASC_OR_DESC", "A"); //$NON-NLS-1$  Fixed
                               rowMap.put("INDEX_NAME", tableName1 + "_IDX"); //$NON-NLS-1$
                               queue.add(new Row(rowMap));
                           }
                       }
                   }
               }
                
               queue.add(new EOFRow());
           }
           
           
       };

       thread.start();
       return rs;
   }
   
   
   // Access-ordered map used as a small LRU cache of the fields per table
   private Map<String, List<SiebelFieldBean>> tableColumnsCache = new LinkedHashMap<String, List<SiebelFieldBean>>(COLUMN_CACHE_SIZE, 0.80f, true);
   /**
    * Serves both as the map's initial capacity and as the eviction threshold checked in
    * cacheColumns.
    */
   private static final int COLUMN_CACHE_SIZE = 1000;
   /**
    * Synchronized because getColumns threads for separate calls can use the cache together, and a
    * get on an access-ordered LinkedHashMap also moves the entry to the end, changing the map.
    */
   private synchronized List<SiebelFieldBean> getColumnsFromCache(String tableName) {
		return tableColumnsCache.get(tableName);
   }
	
   private synchronized void cacheColumns(String tableName, List<SiebelFieldBean> fields) {
		// Eviction runs before the put and removes the first entry, which in access order is the
		// least recently used one. Because the test is strictly greater than, a map of 1001
		// entries drops one and gains one, so it holds at most COLUMN_CACHE_SIZE + 1 entries; an
		// entry is evicted even when tableName is already present.
		if (tableColumnsCache.size() > COLUMN_CACHE_SIZE) {
			tableColumnsCache.remove(tableColumnsCache.entrySet().iterator().next().getKey());
		}
		tableColumnsCache.put(tableName,fields);
   }


  
   
   
   /* (non-Javadoc)
    * @see java.sql.DatabaseMetaData#getColumns(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public ResultSet getColumns(String catalogName,
                               final String schemaName,
                               final String tableName,
                               String columnName) throws SQLException
   {
       // A null catalog is treated as Business Objects; any other catalog gets an empty column
       // result.
       if (catalogName != null && !catalogName.equals(CATALOG_BUSINESS_OBJECTS))
       {
           return new JdbcResultSet(COLUMN_MD_COLUMNS);
       }

       final BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
       ResultSet rs = new AsyncJdbcForwardOnlyResultSet(COLUMN_MD_COLUMNS, queue);


       Thread thread = new Thread()
       {
           @Override
           public void run()
           {
               List<String> schemaNames = null;
               
               if (schemaName == null)
               {
                   // With no schema given, this calls getBusinessObjectNames directly with a null
                   // pattern, unlike the "*" pattern that getSchemaNames passes.
                   schemaNames = mSDBConn.getBusinessObjectNames(null, mRepositoryName);   
               }
               else
               {
                   schemaNames = new ArrayList<String>();
                   schemaNames.add(schemaName);
               }
             
               
               Iterator<String> schemaNamesIter = schemaNames.iterator();
               
               while (schemaNamesIter.hasNext())
               {
	               	String schemaName1 = schemaNamesIter.next();
	               	
	               	List<String> tableNames = null;    
	                
	               	if (tableName == null)
	               	{
	               		tableNames = mSDBConn.getBusinessComponentNames(schemaName1, null, mRepositoryName);
	               	}
	               	else
	               	{
		               tableNames = new ArrayList<String>();
		               tableNames.add(tableName);
	               	}
	               	
	               	// A business object with no component list is skipped and the loop moves to
	               	// the next one.
	               	if (tableNames == null)
	               	{
	               		continue;
	               	}
	               	
	               	Iterator<String> tableNamesIter = tableNames.iterator();
	               	
	               	while (tableNamesIter.hasNext())
	               	{
		               	String tableName1 = tableNamesIter.next();
		               	
		               	// The cache is keyed by component name only, so a component reached
		               	// through two business objects shares one cached field list.
		               	List<SiebelFieldBean> fields= getColumnsFromCache(tableName1);
		                   
		                if (fields == null)
		                {
		                	// On a cache miss the fields come from the repository; a null result
		                	// is not cached, so a later call asks again, and the component adds no
		                	// rows.
		                	fields = mSDBConn.getFields(tableName1, mRepositoryName);
		                   
		                	if (fields == null)
		                	{
		                		continue;
		                	}
		            
		                	cacheColumns(tableName1, fields);
		                }
		                 
		                	
		                Iterator<SiebelFieldBean> fieldsIter = fields.iterator();
		                
		                while (fieldsIter.hasNext())
		                {
		                	SiebelFieldBean field = fieldsIter.next();
		                	Map<String, String> rowMap = new HashMap<String, String>();
		                	
		                	// The type name chosen by SiebelDataTypeHelper decides both whether
		                	// the field is listed and its TYPE_NAME value.
		                	String typeName = SiebelDataTypeHelper.getTypeName(field);                 	 
		                	
		                	// Fields whose type name is BOOLEAN or BOOL, in any letter case, are
		                	// left out; for example a type name "Bool" becomes "BOOL" and the
		                	// field adds no row.
		                	if (!(typeName.toUpperCase().equals("BOOLEAN")) && !(typeName.toUpperCase().equals("BOOL"))) { //$NON-NLS-1$ //$NON-NLS-2$
		                	
			                	rowMap.put("TABLE_CAT", CATALOG_BUSINESS_OBJECTS); //$NON-NLS-1$
			                	rowMap.put("TABLE_SCHEM", schemaName1); //$NON-NLS-1$
			                	rowMap.put("TABLE_NAME", tableName1); //$NON-NLS-1$
			                	// The column name carries the multi-value and primary join
			                	// suffixes from getTechnicalName, so it can differ from the plain
			                	// field name.
			                	rowMap.put("COLUMN_NAME", getTechnicalName(field) ); //$NON-NLS-1$
			                	rowMap.put("TYPE_NAME", typeName); //$NON-NLS-1$
			                	rowMap.put("DATA_TYPE", String.valueOf(SiebelDataTypeHelper.getSQLType(field))); //$NON-NLS-1$
			                	rowMap.put("COLUMN_SIZE",String.valueOf(SiebelDataTypeHelper.getColumnSize(field))); //$NON-NLS-1$
			                	// A required field is reported as columnNoNulls and "NO"; any
			                	// other field as columnNullable and "YES", keeping NULLABLE and
			                	// IS_NULLABLE consistent.
			                	rowMap.put("NULLABLE", (field.isRequired() ? String.valueOf(DatabaseMetaData.columnNoNulls) : String.valueOf(DatabaseMetaData.columnNullable))); //$NON-NLS-1$
			                	rowMap.put("IS_NULLABLE", (field.isRequired() ? "NO" : "YES")); //$NON-NLS-1$
			                	rowMap.put("DECIMAL_DIGITS",String.valueOf(SiebelDataTypeHelper.getDecimalDigits(field))); //$NON-NLS-1$
			                	// REMARKS repeats both flags as text, for example
			                	// "MultiValuedColumn=true,UsePrimaryJoin=false" for a multi-valued
			                	// field without a primary join.
			                	String remarks = "MultiValuedColumn="+String.valueOf(field.isMultiValued()); //$NON-NLS-1$
			                	remarks += ",UsePrimaryJoin="+String.valueOf(field.isUsePrimaryJoin()); //$NON-NLS-1$
			                	rowMap.put("REMARKS",remarks); //$NON-NLS-1$
			                	
			                	queue.add(new Row(rowMap));
		                	}
		                }
	               	}
               }
                         
               // Marks the end of the column rows after every business object and component has
               // been processed.
               queue.add(new EOFRow());
           }
       };

       thread.start();
       return rs;
   }


   /* (non-Javadoc)
    * @see java.sql.DatabaseMetaData#getProcedures(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public ResultSet getProcedures(String catalogName,
                                  String schemaNamePattern,
                                  final String procedureNamePattern) throws SQLException
   {
       // A null catalog is treated as Business Services; any other catalog gets an empty procedure
       // result.
       if (catalogName != null && !catalogName.equals(CATALOG_BUSINESS_SERVICES))
       {
           return new JdbcResultSet(PROC_MD_COLUMNS);
       }
       
       // Schema here bears the name of the Siebel Business Service
       // If this is null search for all Schemas that are Business Service type
       // Otherwise just search for the one specified in the schema parameter
       
       final List<String> schemaNames = new ArrayList<String>();
       
       if (schemaNamePattern == null)
       {
           // Unlike getPrimaryKeys, the schema list is built on the calling thread before the
           // thread starts, so a full business service lookup delays the return.
           List<String> busServiceNames = getSchemaNames(CATALOG_BUSINESS_SERVICES);
           
           if (busServiceNames != null)
           {
               schemaNames.addAll(busServiceNames);
           }
       }
       else
       {
           // The schema argument is used as one exact business service name rather than expanded
           // as a pattern.
           schemaNames.add(schemaNamePattern);
       }
       
       final BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
       JdbcResultSet rs = new AsyncJdbcForwardOnlyResultSet(PROC_MD_COLUMNS, queue);
       
       // Get all the procedures of each schema (business service) on a background thread.
       
       Thread thread = new Thread()
       {
           @Override
           public void run()
           {
               Iterator<String> iter = schemaNames.iterator();
               
               while (iter.hasNext())
               {
                   String schemaName = iter.next();
                   // Lists every business method of the service; a null list adds no rows for that
                   // service.
                   List<String> procNames = mSDBConn.getBusinessMethodNames(schemaName, null, mRepositoryName);
                   
                   if (procNames != null)
                   {
                       Iterator<String> procNamesIter = procNames.iterator();
                       
                       while (procNamesIter.hasNext())
                       {
                           String procName = procNamesIter.next();
                           
                           Map<String, String> rowMap = new HashMap<String, String>();
                           rowMap.put("PROCEDURE_CAT", CATALOG_BUSINESS_SERVICES); //$NON-NLS-1$
                           rowMap.put("PROCEDURE_SCHEM", schemaName); //$NON-NLS-1$
                           rowMap.put("PROCEDURE_NAME", procName); //$NON-NLS-1$
                           // The result kind of a business method is not derived here, so every
                           // procedure is reported as procedureResultUnknown.
                           rowMap.put("PROCEDURE_TYPE", String.valueOf(DatabaseMetaData.procedureResultUnknown)); //$NON-NLS-1$
                           queue.add(new Row(rowMap));
                       }
                   }
               }
               queue.add(new EOFRow());
           }
       };

       thread.start();
       return rs;


   }


   /* (non-Javadoc)
    * @see java.sql.DatabaseMetaData#getProcedureColumns(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public ResultSet getProcedureColumns(final String catalog,
                                        final String schemaPattern,
                                        final String procNamePattern,
                                        final String columnNamePattern) throws SQLException
   {
       // A null catalog is treated as Business Services; any other catalog gets an empty parameter
       // result.
       if (catalog != null && ! catalog.equals(CATALOG_BUSINESS_SERVICES))
       {
           return new JdbcResultSet(PROC_COLS_MD_COLUMNS);
       }

       final BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
       ResultSet rs = new AsyncJdbcForwardOnlyResultSet(PROC_COLS_MD_COLUMNS, queue);

       Thread thread = new Thread()
       {
           @Override
           public void run()
           {
               List<String> schemaNames = null;

               // A null schema means every business service from getSchemaNames; otherwise only
               // the named one is searched.
               if (schemaPattern == null)
               {
                       schemaNames = getSchemaNames(CATALOG_BUSINESS_SERVICES);
               }
               else
               {
                   schemaNames = new ArrayList<String>();
                   schemaNames.add(schemaPattern);
               }
               
               if (schemaNames != null)
               {
                   Iterator<String> schemaNamesIter = schemaNames.iterator();
                   
                   while (schemaNamesIter.hasNext())
                   {
	               String schemaName = schemaNamesIter.next();
	               
	               	List<String> procNames = null;
	               	
	               	// A null method name lists every method of the service; a given name is used
	               	// as-is without checking that the method exists.
	               	if (procNamePattern == null)
	               	{
	               	
	               		procNames = mSDBConn.getBusinessMethodNames(schemaName, null, mRepositoryName);
	               	}
	               	else
	               	{
	               	
		               	procNames = new ArrayList<String>();
		               	procNames.add(procNamePattern);
	               	}
	               	
	               	if (procNames != null)
	               	{
		               	Iterator<String> procNamesIter = procNames.iterator();
		               	
		               	while (procNamesIter.hasNext())
		               	{
			               	String procName = procNamesIter.next();
			                 
			                List<SiebelMethodParamBean> params = null;
			                
			                if (params == null)
			                {
			               		// Parameters are fetched from the repository for each service and
			               		// method on every call; a null list adds no rows for that method.
			               		params = mSDBConn.getMethodParams(schemaName, procName, mRepositoryName);
			                }
			                
			                if (params != null)
			                {
				                Iterator<SiebelMethodParamBean> paramsIter = params.iterator();
				                
				                while (paramsIter.hasNext())
				                {
				                	SiebelMethodParamBean param = paramsIter.next();
			                    	Map<String, String> rowMap = new HashMap<String, String>();
			                    	
			                    	rowMap.put("PROCEDURE_CAT", CATALOG_BUSINESS_SERVICES); //$NON-NLS-1$
			                    	rowMap.put("PROCEDURE_SCHEM", schemaName); //$NON-NLS-1$
			                    	rowMap.put("PROCEDURE_NAME", procName); //$NON-NLS-1$
			                    	rowMap.put("COLUMN_NAME", param.getName()); //$NON-NLS-1$
			                    	// The direction, SQL type code and type name each come from
			                    	// the helper methods below, so a change to one mapping must
			                    	// keep DATA_TYPE and TYPE_NAME paired.
			                    	rowMap.put("COLUMN_TYPE", String.valueOf(getProcColumnType(param)));  //$NON-NLS-1$
			                    	rowMap.put("DATA_TYPE", String.valueOf(getProcColumnSQLType(param))); //$NON-NLS-1$
			                    	rowMap.put("TYPE_NAME", getProcColumnSQLTypeName(param)); //$NON-NLS-1$
			                    	// A required parameter is reported as procedureNoNulls and any
			                    	// other as procedureNullable.
			                    	rowMap.put("NULLABLE", (param.isRequired() ? String.valueOf(DatabaseMetaData.procedureNoNulls) : String.valueOf(DatabaseMetaData.procedureNullable))); //$NON-NLS-1$
			                    	
			                    	queue.add(new Row(rowMap));
				                }
			                }
		               	}
	               	}
                    }
               }
               queue.add(new EOFRow());
           }
       };

       thread.start();
       return rs;
   }
   
// Get procedure column type from Siebel MethodParamBean direction

   private short getProcColumnType(SiebelMethodParamBean param)
   {
       // Maps the three Siebel parameter directions to their JDBC column types; any other
       // direction value gives procedureColumnUnknown.
       switch(param.getDirection())
       {
       case SiebelMethodParamBean.DIRECTION_IN: return DatabaseMetaData.procedureColumnIn;
       case SiebelMethodParamBean.DIRECTION_INOUT: return DatabaseMetaData.procedureColumnInOut;
       case SiebelMethodParamBean.DIRECTION_OUT: return DatabaseMetaData.procedureColumnOut;
       default: return DatabaseMetaData.procedureColumnUnknown;
       }
   }
 
// Get procedure column SQL type code from Siebel Method Param Bean param type
  
   private int getProcColumnSQLType(SiebelMethodParamBean param)
   {
       // Ensure types are consistent with getProcColumnSQLTypeName
       switch(param.getParameterType())
       {
       // Hierarchy and integration object parameters both become SQLXML, and any parameter type
       // not listed becomes OTHER, matching the names XML and OTHER in getProcColumnSQLTypeName.
       case SiebelMethodParamBean.PARAM_TYPE_STRING: return Types.VARCHAR;
       case SiebelMethodParamBean.PARAM_TYPE_NUMBER: return Types.NUMERIC;
       case SiebelMethodParamBean.PARAM_TYPE_DATE: return Types.DATE;
       case SiebelMethodParamBean.PARAM_TYPE_HIERARCHY: return Types.SQLXML;
       case SiebelMethodParamBean.PARAM_TYPE_INTG_OBJ: return Types.SQLXML;
       default:
           return Types.OTHER;
       }
   }
   
   // Get procedure column SQL type name from Siebel Method Param Bean param type
   
   private String getProcColumnSQLTypeName(SiebelMethodParamBean param)
   {
       // Ensure types are consistent with getProcColumnSQLType
       switch(param.getParameterType())
       {
       // Returns the type name that pairs with each code from getProcColumnSQLType, for example
       // PARAM_TYPE_NUMBER gives NUMERIC here and Types.NUMERIC there.
       case SiebelMethodParamBean.PARAM_TYPE_STRING: return "VARCHAR";
       case SiebelMethodParamBean.PARAM_TYPE_NUMBER: return "NUMERIC";
       case SiebelMethodParamBean.PARAM_TYPE_DATE: return "DATE";
       case SiebelMethodParamBean.PARAM_TYPE_HIERARCHY: return "XML";
       case SiebelMethodParamBean.PARAM_TYPE_INTG_OBJ: return "XML";
       default:
           return "OTHER";
       }
   }
   
   //  Creates the technical name of the field
   
   private String getTechnicalName(SiebelFieldBean fld) {
	   
	   // Builds the column name from the field name plus a suffix chosen by the two flags: for a
	   // field Street, both flags give "Street(MP)", primary join only gives "Street(P)",
	   // multi-valued only gives "Street(M)".
	   StringBuilder name = new StringBuilder();
	   name.append(fld.getName());
	   
	   // The combined case must be tested first, since either single-flag branch would also match
	   // a field that has both flags.
	   if (fld.isMultiValued() && fld.isUsePrimaryJoin()) {
   	    	
		   name.append(OPEN_BRACE).append(MVC).append(PRIMARYJOIN).append(CLOSE_BRACE);
     
   	    } else if (fld.isUsePrimaryJoin()) {
	   	    	
		    name.append(OPEN_BRACE).append(PRIMARYJOIN).append(CLOSE_BRACE);
	   	    	
	    } else if (fld.isMultiValued()) {  	    		
		    	
    	   name.append(OPEN_BRACE).append(MVC).append(CLOSE_BRACE);
     	    
    	} else if (name.toString().endsWith("(M)") ||  name.toString().endsWith("(P)") ||  name.toString().endsWith("(MP)")) { //$NON-NLS-1$
    		// Keep plain names that end like a suffix distinguishable from suffixed ones
    		name.append(".");
    	}

	   // With neither flag set, a field named "Rate(M)" comes back as "Rate(M)." so it never
	   // equals the name of a multi-valued field Rate, while a name like "Rate" comes back
	   // unchanged.
	   return name.toString();
   }
}
