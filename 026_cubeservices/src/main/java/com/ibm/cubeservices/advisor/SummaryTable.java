package com.ibm.cubeservices.advisor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class represents a summary table model, i.e. it is the class which forms the 
 * basis for the summary table generation.
 */
public class SummaryTable {

	// Summary Table Attributes 
	private String mSchema = "";
	private String mName = "";
	private CubeQuery mCubeQuery ;
	/**
	 * A Boolean object; setting it to null makes the REFRESH IMMEDIATE/DEFERRED choice throw
	 * NullPointerException on unboxing.
	 */
	private Boolean mRefreshImmediate = false;
	private List<Index> mIndexCol = new ArrayList<Index>();
	/**
	 * null means no DISTRIBUTE BY clause; an empty list would instead emit "DISTRIBUTE BY HASH()".
	 */
	private List<String> mDistributionKey = null ;
	
	/**
	 * Type 2 is the only value the code tests; it selects cursor load, RUNSTATS, INDEX IN and NOT
	 * LOGGED INITIALLY.
	 */
	private int mDatabaseType = 2 ;
	private String mDatabaseName = "" ;
	private String mTablespaceName = "" ;
	private String mIndexspaceName = "" ;
	private int mMaxColNameLength ;
	/**
	 * Kept in step with the database type only by setDatabaseType; there is no setter for it.
	 */
	private int mRefreshMethod = LOAD_FROM_CURSOR; 
	
	
	/**
	 * Refresh summary table using REFRESH TABLE statement.
	 */
	public static final int REFRESH_TABLE = 1;

	/**
	 * Refresh summary table using cursor based reload.
	 */
	public static final int LOAD_FROM_CURSOR = 2;
	
	public SummaryTable() {

	}

	
	/**
	 * Returns the schema qualifies summary table.
	 * 
	 * @return Schema qualified name of the summary table.
	 */
	public String getFullName() {
		return  mSchema+"."+mName ;
	}
	
	/**
	 * Sets the schema name of the table.
	 * 
	 * @param pSchema		Schema name of the table.
	 */
	public void setSchema( String pSchema ){
		mSchema = pSchema ;
	}

	/**
	 * Returns the schema name of the table.
	 * 
	 * @return mSchema	Schema name of the table.
	 */
	public String getSchema( ){
		return mSchema ;
	}
	

	/**
	 * Sets the name of the summary table.
	 * 
	 * @param pName		Summary table name.
	 */
	public void setName( String pName ){
		mName = pName ;
	}

	/**
	 * Returns the name of the summary table.
	 * 
	 * @return mName	Summary table name.
	 */
	public String getName( ){
		return mName ;
	}

	
	/**
	 * Sets the Cube Query related to this summary table.
	 * 
	 * @param pCubeQuery	Cube query to be associated to this summary table.
	 */
	public void setCubeQuery( CubeQuery pCubeQuery ){
		mCubeQuery = pCubeQuery ;
	}

	/**
	 * Returns the associated Cube Query for this summary table.
	 * 
	 * @return mCubeQuery	The associated Cube Query.
	 */
	public CubeQuery getCubeQuery( ){
		return mCubeQuery ;
	}

	
	/**
	 * Sets the refresh immediate property for this summary table.
	 * 
	 * @param pRefreshImmediate 	Specifies if this summary table is refresh immediate or not.
	 */
	public void setRefreshImmediate( Boolean pRefreshImmediate ){
		mRefreshImmediate = pRefreshImmediate ;
	}

	/**
	 * Returns the refresh immediate property for this summary table.
	 * 
	 * @return Returns the refresh immediate property for this summary table.
	 */
	public Boolean getRefreshImmediate( ){
		return mRefreshImmediate ;
	}

	
	/**
	 * Sets the indexes for this summary table.
	 * 
	 * @param pIndexCol 	The list of indexes to be associated with this summary table.
	 */
	public void setIndexes( List<Index> pIndexCol ){
		mIndexCol = pIndexCol ;
	}

	/**
	 * Returns the indexes associated with this summary table.
	 * 
	 * @return The list of indexes associated with this summary table.
	 */
	public List<Index> getIndexes( ){
		return mIndexCol ;
	}
		
	
	/**
	 * Sets the distribution key for this summary table.
	 * 
	 * @param pDistributionKey 	The distribution key to be associated with this summary table.
	 */
	public void setDistributionKey( List<String> pDistributionKey ){
		mDistributionKey = pDistributionKey ;
	}

	/**
	 * Returns the distribution key associated with this summary table.
	 * 
	 * @return Returns the distribution key associated with this summary table.
	 */
	public List<String> getDistributionKey( ){
		return mDistributionKey ;
	}


	/**
	 * Sets the Database type for this summary table.
	 * 
	 * @param pDatabaseType	Database type to be associated with this summary table.
	 */
	public void setDatabaseType( int pDatabaseType ){
		mDatabaseType = pDatabaseType ;
		// Setting the type overrides the refresh method: type 2 uses cursor load, and every other
		// type uses REFRESH TABLE.
		if ( mDatabaseType == 2 ) {
			// Set default refresh method
			mRefreshMethod = LOAD_FROM_CURSOR ;
		} else {
			mRefreshMethod = REFRESH_TABLE ;
		}
	}

	/**
	 * Sets the Database name for this table.
	 * 
	 * @param pDatabaseName	Database name to be associated with this table.
	 */
	public void setDatabaseName( String pDatabaseName ){
		mDatabaseName = pDatabaseName ;
	}

	/**
	 * Set the tablespace name for this table.
	 * 
	 * @param pTablespaceName	Tablespace name to be associated with this table.
	 */
	public void setTablespaceName( String pTablespaceName ){
		mTablespaceName = pTablespaceName ;
	}
	
	/**
	 * Set the indexspace name for this table.
	 * 
	 * @param pIndexspaceName	Indexspace name to be associated with this table.
	 */
	public void setIndexspaceName( String pIndexspaceName ){
		mIndexspaceName = pIndexspaceName ;
	}


	/**
	 * Sets the maximum column name length for this summary table.
	 * 
	 * @param pMaxColLen	The maximum column name length for this summary table.
	 */
	public void setMaxColNameLength( int pMaxColLen ){
		mMaxColNameLength = pMaxColLen ;
	}


	
	/**
	 * Generates SQL for this summary table. (Create summary table, Create 
	 * indexes, DB2 runstats, Commit, refresh etc)
	 */
	public String generateSql( ) {

		String createMQTScript = "" ;
			
		// We need a SQL generator
		String fullSelect = "" ;
		// Without a cube query the statements still get built around an empty "()" select.
		if ( mCubeQuery != null ){
			SqlGen sqlgen = new SqlGen( mMaxColNameLength );
			fullSelect = sqlgen.generateSql( mCubeQuery ) ;
		}
		
		// 1. Create summary table
		createMQTScript += generateSqlForSummaryTable( fullSelect ) ;
		
		// 2. Perform an explicit refresh
		if ( mRefreshMethod == REFRESH_TABLE ) {
			// A refresh method other than the two constants emits no population step at all.
			createMQTScript += generateSqlForRefresh() ;
		} else if ( mRefreshMethod == LOAD_FROM_CURSOR ) {
			createMQTScript += generateSqlForLoadFromCursor( fullSelect ) ;
		}
		
		// 3. Create Indexes
		for (Index anIndex:mIndexCol) {
			createMQTScript += generateSqlForIndex( anIndex )+";"+"\n" ;
		}
		
		// Extra newline
		createMQTScript += "\n" ;

		// 4. Recompute statistics on the MQT
		if ( mDatabaseType == 2 ) {
			// Statistics are gathered after the load and the index creation, so they cover the
			// filled table and its indexes.
			createMQTScript += "" +
					"RUNSTATS ON TABLE "+getFullName()+" AND INDEXES ALL;"+"\n\n" ;
			
		}
		
		// 5. Commit the transaction
		createMQTScript += "COMMIT;"+"\n\n";

		return createMQTScript ;
	}
	
	/*
	 * Used internally to generate SQL for summary table creation.
	 */
	private String generateSqlForSummaryTable( String pFullSelect ) {
		String sql = "" ;
		
		sql += "CREATE TABLE "+getFullName()+" AS " +"\n" ;

		sql += "("+pFullSelect+")"+"\n\n" ;

		// Add MQT specific DDL attributes
		sql += generateSqlForSummaryTableOptions() ;
		
		// Generate DISTRIBUTE BY
		if ( mDistributionKey != null ){
			sql += "DISTRIBUTE BY HASH" ;
			sql += "(" ;
			for (String columnName:mDistributionKey) {
				// NOT PRETTY way to insert ',' between elements
				if ( sql.charAt( sql.length() - 1 ) != '(' ){
					sql += "," ;
				}
				sql += Utils.wrapName( columnName ) ;
			}
			sql += ")"+"\n" ;
		}
		sql += ";"+"\n\n";

		 // COMMENT ON TABLE 
		sql += generateComment();
		
		sql += "COMMIT;"+"\n\n" ;
		return sql ;
	}

	
	/*
	 * Used internally to generate SQL for summary table DDL options.
	 */
	private String generateSqlForSummaryTableOptions() {
		String sql = "" ;
		sql += "DATA INITIALLY DEFERRED"+"\n" ;
		if ( mRefreshImmediate ){
			sql += "REFRESH IMMEDIATE"+"\n" ;
		} else {
			sql += "REFRESH DEFERRED"+"\n" ;
		}
		sql += "ENABLE QUERY OPTIMIZATION"+"\n" ;		
		sql += "MAINTAINED BY SYSTEM"+"\n" ;
		
		if ( mDatabaseName.length() > 0 && mTablespaceName.length() > 0 ) { 
			// With both set the clause reads IN "db"."ts"; with only one, it reads IN DATABASE
			// "db" or IN "ts".
			sql += "IN "+Utils.wrapName(mDatabaseName)+'.'+Utils.wrapName(mTablespaceName)+'\n' ; 
		} else if ( mDatabaseName.length() > 0 ) {
			sql += "IN DATABASE "+Utils.wrapName(mDatabaseName)+'\n' ; 
		} else if ( mTablespaceName.length() > 0 ) {
			sql += "IN "+Utils.wrapName(mTablespaceName)+'\n' ; 
		} else {
			sql += "" ; 
		}
		
		if ( mIndexspaceName.length() > 0 && mDatabaseType == 2 ){ 
			// Here the name is quoted by hand, unlike the Utils.wrapName calls above, so embedded
			// quotes are not handled the same way.
			sql += "INDEX IN "+'"'+mIndexspaceName+'"'+'\n' ; 
		}
			
		if ( mDatabaseType == 2 ) {
			sql += "NOT LOGGED INITIALLY"+'\n' ;
		}
		
		return sql ;
	}
	
	/*
	 * Used internally to generate SQL for summary table comments.
	 */
	private String generateComment() {
		String sql = "" ;
		
		sql = "COMMENT ON TABLE "+getFullName() ;

		String cubeName = "" ;
		if ( mCubeQuery != null )
			cubeName = mCubeQuery.getCube().getName() ;
		
		// Quotes inside the literal are doubled
		sql += " IS 'MQT created for cube "+String.valueOf(cubeName).replace("'", "''")+"';"+"\n\n" ;
		
		return sql ;
	}

	
	/*
	 * Generates SQL for index creation.
	 */
	String generateSqlForIndex( Index pIndex ){
		String sql = "CREATE INDEX ";
		sql +=  Utils.wrapName( pIndex.getSchema() ) + "." +Utils.wrapName( pIndex.getName() );
		sql += " ON ";
		sql += Utils.wrapName( pIndex.getTableSchema() ) + "." + Utils.wrapName( pIndex.getTableName() );
		sql += "(" ;
		for (String columnName:pIndex.getColumns()) {
			// NOT PRETTY way to insert ',' between elements
			if ( sql.charAt( sql.length() - 1 ) != '(' ){
				sql += "," ;
			}
			sql += Utils.wrapName( columnName ) ;
		}
		sql += ")";
		if( pIndex.getReverseScans() ) {
			sql += " ALLOW REVERSE SCANS";
		}
		return sql ;
	}
	
	/*
	 * Generates SQL for Refreshing a summary table 
	 * using REFRESH TABLE statement.
	 */
	private String generateSqlForRefresh() {
		
		String sql = "";
		
		if ( mDatabaseType == 2 ) {
			// Pairs with NOT LOGGED INITIALLY in the DDL, which is emitted only for type 2.
			sql += "ALTER TABLE "+getFullName()+" ACTIVATE NOT LOGGED INITIALLY;"+'\n' ;
		}

		sql += "REFRESH TABLE "+getFullName()+";"+'\n'+'\n' ;
		
		return sql;		
	}

	/*
	 * Generates SQL for Refreshing summary table 
	 * using cursor-based reload.
	 */
	private String generateSqlForLoadFromCursor( String pFullSelect  ) {
		
		String sql = "";
		// The cursor name comes from the raw table name without quoting, so it must already be a
		// plain identifier.
		String cursorName = "C_"+mName ;
		
		sql += "DECLARE "+cursorName+" CURSOR FOR "+"\n";
		sql += "("+pFullSelect+"); "+"\n\n";
		sql += "LOAD FROM "+cursorName+" OF CURSOR REPLACE INTO "+getFullName()+" NONRECOVERABLE; "+"\n";
		sql += "SET INTEGRITY FOR "+getFullName()+" ALL IMMEDIATE UNCHECKED;"+'\n'+'\n' ;
		
		return sql;		
	}

	/* 
	 * Generates SQL to drop the given summary table.
	 */ 
	public String generateDropTableSql( SummaryTable pSummaryTable ){
		String dropSql = "DROP TABLE "+pSummaryTable.getFullName()+";"+'\n'+'\n' ;
		return dropSql ;
	}

	/**
	 * Generates the name for an MQT based on the current system settings.
	 * 
	 */
	public static String generateSummaryTableName(){
		Calendar cal = Calendar.getInstance() ;
		String name = "";
		name += "MQT";
		// The year is four digits, so padding to two does nothing; names have the form MQT, then
		// yyyyMMddHHmmss, then T. Two calls within the same second give the same name.
		name += Utils.padLeft( cal.get( Calendar.YEAR  ) , 2) ;
		name += Utils.padLeft( cal.get( Calendar.MONTH  )+1 , 2) ;
		name += Utils.padLeft( cal.get( Calendar.DAY_OF_MONTH  ), 2) ;
		name += Utils.padLeft( cal.get( Calendar.HOUR_OF_DAY  ), 2) ;
		name += Utils.padLeft( cal.get( Calendar.MINUTE  ), 2) ;
		name += Utils.padLeft( cal.get( Calendar.SECOND  ), 2) ;
		name += "T";
	   return name ;
	}


}
