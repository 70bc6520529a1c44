/*
 * Reads column metadata for one table or view and hands each column, as a ColumnElem, to the
 * handler given to the constructor. A run…Level call opens a JDBC result set and wraps it in a
 * VendorAccessResultSet. The result set comes from DatabaseMetaData.getColumns when the vendor
 * type name contains "generic", and from a Teradata HELP COLUMN statement otherwise. Iterating the
 * wrapper moves the JDBC cursor, values() flattens the current row into a 1-based string record,
 * and handleResultSetRecord reads that record through the ColumnsImportRules. The record layout
 * and the rules' positions both depend on the vendor type, so setVendorType and
 * setTeradataColumnImportRules need the same type before a run.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.internal.relmd.metadata._schema.ColumnElem;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlColumnsIndexes;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessRule;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;

/**
 * One instance keeps the JDBC connection and event handler of its latest run, and every wrapper it
 * returns reports errors through that event handler.
 */
public class TeradataGetColumnsFunction implements VendorAccess, VendorAccessResultSetHandler {

	/**
	 * The vendor type starts as null, so the rules built here use the HELP COLUMN layout; the
	 * generic layout needs later calls to both setters.
	 */
	public TeradataGetColumnsFunction(Handler<Column> columnHandler) {
		Relmd relmd = RelmdGateway.relmd();
		m_vendorToolkit = relmd.vendorToolkit();
	    m_eventHandler = null;
		m_columnHandler = columnHandler;
		m_vendorType = null;
	    m_columnsRules = null;
	    setTeradataColumnImportRules(m_vendorType);
	}
	
	/**
	 * Chooses the record positions that ColumnElem reads. values() picks its record layout with
	 * the same "contains generic" test on m_vendorType, so the two must be given the same type. A
	 * null type selects the HELP COLUMN layout.
	 */
	public void setTeradataColumnImportRules(Database.EVendorType vendorType) {
		if (null != vendorType && vendorType.toString().indexOf("generic") != -1) {
			
			// Generic layout: name at 4, type at 5, type code at 6, precision at 7, size at 8,
			// default at 13 and the YES/NO nullable flag at 18. -1 means the field is not
			// supplied.
			m_columnsRules = new ColumnsImportRules()
			{
				
			    @Override public int parentCatalogNameRecordIndex(){return TeradataGetColumnsFunction.COLUMNS_PARENT_CAT_NAME_INDEX;};
			  	@Override public int parentSchemaNameRecordIndex(){return COLUMNS_PARENT_SCHEMA_NAME_INDEX;};
			  	@Override public int queryObjectNameRecordIndex(){return COLUMNS_QUERY_OBJECT_NAME_INDEX;};
			    @Override public int nameRecordIndex(){return 4;};
			  	@Override public int descriptionRecordIndex(){return -1;};
			    @Override public int datatypeRecordIndex(){return COLUMNS_DATATYPE_INDEX;};
			     @Override public int datatypeRecordNameIndex() {
			            return COLUMNS_DATATYPE_INDEX+1;
			    };
			  	@Override public int sizeRecordIndex(){return 8;};
			  	@Override public int precisionRecordIndex(){return 7;};
			  	@Override public int scaleRecordIndex(){return -1;};
			  	@Override public int nullableFlagRecordIndex(){return 18;};
			  	@Override public int defaultValueRecordIndex(){return 13;};
			  	@Override public int collationSequenceRecordIndex(){return COLUMNS_COLLATIONSEQUENCE_INDEX;};
			    @Override public SqlColumnsIndexes.EType sqlColumnType() {return SqlColumnsIndexes.EType.jdbcType;};
			    @Override public Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection() {return null;};
			    @Override public VendorAccess extractionQuery() {return null;};
			    @Override public boolean hasExtractionFailureFallback() {return false;};
			    @Override public String extractionFailureFallback() {return null;};
			    @Override public ImportRules<Column> columnsImportRules() {return null;};
			    @Override public Database.ECatalogSupport catalogSupport() { return Database.ECatalogSupport.catalogsNotSupported; };
			};
		
		} else {
			// HELP COLUMN layout: name at 4, type text at 5 (used for both type and type name),
			// size at 6, precision at 7, scale at 8, nullable at 9 and default at 10. Description
			// and collation are not supplied.
			m_columnsRules = new ColumnsImportRules()
			{
				
			    @Override public int parentCatalogNameRecordIndex(){return TeradataGetColumnsFunction.COLUMNS_PARENT_CAT_NAME_INDEX;};
			  	@Override public int parentSchemaNameRecordIndex(){return COLUMNS_PARENT_SCHEMA_NAME_INDEX;};
			  	@Override public int queryObjectNameRecordIndex(){return COLUMNS_QUERY_OBJECT_NAME_INDEX;};
			    @Override public int nameRecordIndex(){return 4;};
			  	@Override public int descriptionRecordIndex(){return -1;};
			    @Override public int datatypeRecordIndex(){return COLUMNS_DATATYPE_INDEX;};
			    @Override public int datatypeRecordNameIndex() {
			            return COLUMNS_DATATYPE_INDEX;
			    };
			  	@Override public int sizeRecordIndex(){return COLUMNS_SIZE_INDEX;};
			  	@Override public int precisionRecordIndex(){return COLUMNS_PRECISION_INDEX;};
			  	@Override public int scaleRecordIndex(){return COLUMNS_SCALE_INDEX;};
			  	@Override public int nullableFlagRecordIndex(){return COLUMNS_NULLABLE_INDEX;};
			  	@Override public int defaultValueRecordIndex(){return COLUMNS_DEFAULTVALUE_INDEX;};
			  	@Override public int collationSequenceRecordIndex(){return COLUMNS_COLLATIONSEQUENCE_INDEX;};
			    @Override public SqlColumnsIndexes.EType sqlColumnType() {return SqlColumnsIndexes.EType.jdbcType;};
			    @Override public Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection() {return null;};
			    @Override public VendorAccess extractionQuery() {return null;};
			    @Override public boolean hasExtractionFailureFallback() {return false;};
			    @Override public String extractionFailureFallback() {return null;};
			    @Override public ImportRules<Column> columnsImportRules() {return null;};
			    @Override public Database.ECatalogSupport catalogSupport() { return Database.ECatalogSupport.catalogsNotSupported; };
			};
		}
	}
	
	public ColumnsImportRules columnsRules()	{ return m_columnsRules; }

	   @Override public VendorAccessRule.EGranularity getGranularity() { return VendorAccessRule.EGranularity.objectGrainSql; }
	    
	    /**
	     * The catalog and schema arguments are ignored here; the whole database is requested with
	     * catalog "*" and "%" patterns.
	     */
	    @Override public VendorAccessResultSet runDatabaseLevel(VendorAccessConnection connection) {
	        return runObjectLevel(connection, "*", "%", "%");
	    }
	    
	    @Override public VendorAccessResultSet runCatalogLevel(VendorAccessConnection connection, String parentCatalogName) {
	        return runObjectLevel(connection, "*", "%", "%");
	    }
	    
	    /**
	     * In the HELP COLUMN branch this builds the statement HELP COLUMN "%"."%".*
	     */
	    @Override public VendorAccessResultSet runSchemaLevel(VendorAccessConnection connection, String parentCatalogName, String parentSchemaName) {
	        return runObjectLevel(connection, "%", "%", "%");
	    }
	    
	    /**
	     * Stores the connection and event handler, opens the result set for the chosen branch, and
	     * returns a lazy wrapper around it. Any SQLException while opening is reported and
	     * rethrown as a RelmdException.
	     */
	    @Override public VendorAccessResultSet runObjectLevel(VendorAccessConnection connection, String parentCatalogName, String parentSchemaName, String parentObjectName) {
	    	m_connection = connection.jdbcConnection();
			VendorAccessHandler vendorAccessHandler = connection.vendorAccessHandler();
			// The event handler must be set before any error path or iterator use, because all of
			// them read m_eventHandler.
			m_eventHandler = vendorAccessHandler;	        Statement statement = null;
			ResultSet resultSet = null;
			DatabaseMetaData md = null;
			VendorAccessToolkit vendorAccessToolkit = null;
			try {
				md = m_connection.getMetaData();
				vendorAccessToolkit = m_vendorToolkit.vendorAccessToolkit();
				if(null != m_vendorType && m_vendorType.toString().indexOf("generic") != -1){
					// Catalog, schema and object are passed through as JDBC patterns, and no
					// statement is created, so statement stays null.
					resultSet = md.getColumns(parentCatalogName, parentSchemaName, parentObjectName, null);
				} else {
					// Example: schema my"s and object T give HELP COLUMN "my""s"."T".*, while a
					// null name becomes the text null through String.valueOf.
					statement = m_connection.createStatement();
					// embedded double quotes are doubled so the names stay inside the quoted identifiers
					String sqlStatement = "HELP COLUMN " + DOUBLE_QUOTE + String.valueOf(parentSchemaName).replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE) + DOUBLE_QUOTE + "." + DOUBLE_QUOTE + String.valueOf(parentObjectName).replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE) + DOUBLE_QUOTE + ".*";
					// The SQL text is reported as a BeginSql event before execution, so the
					// handler sees it even when executeQuery fails.
					Handler<BeginSql> beginSqlHandler = m_eventHandler.beginSqlHandler();
					BeginSql beginSql = vendorAccessToolkit.beginSql(sqlStatement);
					beginSqlHandler.handle(beginSql);
					resultSet = statement.executeQuery(sqlStatement);
				}
	        } catch (SQLException e) {
	        	// An ExecutionError is reported only when the toolkit was already obtained; if
	        	// getMetaData fails first, the exception is still thrown but with no event.
	        	Handler<ExecutionError> executionErrorHandler = m_eventHandler.executionErrorHandler();
				String message = "Teradata help column invocation error: " + e.getMessage();
				if(vendorAccessToolkit != null) {
					ExecutionError executionError = vendorAccessToolkit.executionError(message);
					executionErrorHandler.handle(executionError);
				}
	            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.sqlExecutionError, e);
			} 
	        // From here the wrapper owns resultSet and statement and closes them at the end of the
	        // rows, on a read error, or in close().
	        VendorAccessResultSet tdViewColumnsResultSet = resultSet(md, resultSet, statement, parentCatalogName, parentSchemaName, parentObjectName);
	        return tdViewColumnsResultSet;
	    }
	    
	    private VendorAccessResultSet resultSet(final DatabaseMetaData md, final ResultSet resultSet, final Statement statement, final String parentCatalogName, final String parentSchemaName, final String parentObjectName) {
			VendorAccessToolkit vendorAccessToolkit = m_vendorToolkit.vendorAccessToolkit();
			final VendorAccessResultSet relmdResultSet = new VendorAccessResultSet() {
	            // Counts rows advanced successfully and is sent with every error report; a failure
	            // on the third next() reports row 2. It is shared by all iterators of this
	            // wrapper.
	            int currentRow = 0;
	            // Latches to false at the end of the rows or on an error, so later next() calls
	            // return false without touching the closed cursor.
	            private boolean m_next = true;
				@Override public VendorAccessResultSetIterator iterator() {
					final VendorAccessResultSetIterator relmdResultSetIterator = new VendorAccessResultSetIterator() {
						@Override public boolean next() {
							if (m_next) {
								try {
									// On a SQLException the error is reported, m_next turns false
									// and the resources are closed.
									m_next = resultSet.next();
									if (m_next) {
										++currentRow;
									} else {
										// Resources are released as soon as the rows run out,
										// before the caller calls close().
										resultSet.close();
										if (null != statement) { //there is no statement in the case for generic catalog
											statement.close();
										}
									}
								} catch (SQLException e) {
									String message = e.getMessage();
									Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = m_eventHandler.resultSetProcessingErrorHandler();
									ResultSetProcessingError resultSetProcessingError = vendorAccessToolkit.resultSetProcessingError(currentRow, message);
									resultSetProcessingErrorHandler.handle(resultSetProcessingError);
									m_next = false;
									try {
										resultSet.close();
										if (null != statement) {
											statement.close();
										}
									} catch (SQLException closeError) {
										// the read failure has already been reported
									}
								}
							}
							return m_next;
						}
					};
					return relmdResultSetIterator;
				}

				// Builds the 1-based record for the current row in the layout that matches the
				// rules for the current vendor type.
				@Override public VendorAccessResultSetValues values() {
		            String[] record = null;
		            if(null != m_vendorType && m_vendorType.toString().indexOf("generic") != -1){
		            	// Positions follow the JDBC getColumns layout: 4 column name, 5 numeric
		            	// type code, 6 type name, 7 column size, 11 nullable code, 12 remarks, 13
		            	// default, 18 IS_NULLABLE.
		            	String columnName = value(resultSet, 4);
		            	String dataType = value(resultSet, 6);
		            	String dataTypeName = value(resultSet, 5);
		            	// The type text is the type name followed by the code unless the code is
		            	// empty or "0". For example, VARCHAR with code 12 gives "VARCHAR 12".
		            	if ((dataTypeName.length() > 0) && !"0".equals(dataTypeName.trim())) {
		            		dataType = dataType + " " +dataTypeName;
		            	}
		            	String format = "";
		            	// format is always the empty string, so a space is always appended; the
		            	// example becomes "VARCHAR 12 ".
		            	if(null != format) {
		            		dataType = dataType + " " +format;
		            	}
		            	
		            	String precision = "10";
		            	String size = "";
					    // The code text is compared with java.sql.Types constants as strings, for
					    // example INTEGER as "4". Numeric types take COLUMN_SIZE as precision, and
					    // character, binary, date-time and OTHER types take it as size. Any other
					    // code keeps precision "10" and size "".
					    if((dataTypeName.equals(String.valueOf(Types.NUMERIC)))||(dataTypeName.equals(String.valueOf(Types.DECIMAL)))||
		            			(dataTypeName.equals(String.valueOf(Types.INTEGER)))||
		            			(dataTypeName.equals(String.valueOf(Types.BIGINT)))||(dataTypeName.equals(String.valueOf(Types.TINYINT)))||
		            			(dataTypeName.equals(String.valueOf(Types.FLOAT)))||(dataTypeName.equals(String.valueOf(Types.REAL)))||
		            			(dataTypeName.equals(String.valueOf(Types.SMALLINT)))){
					    	precision = value(resultSet, 7);
					    } else if ((dataTypeName.equals(String.valueOf(Types.CHAR)))||(dataTypeName.equals(String.valueOf(Types.VARCHAR)))||
				           	        (dataTypeName.equals(String.valueOf(Types.LONGVARCHAR)))||(dataTypeName.equals(String.valueOf(Types.BINARY)))||
				           	        (dataTypeName.equals(String.valueOf(Types.TIME)))||(dataTypeName.equals(String.valueOf(Types.TIMESTAMP)))||
				           	        (dataTypeName.equals(String.valueOf(Types.DATE)))||(dataTypeName.equals(String.valueOf(Types.LONGVARBINARY)))||
				           	        (dataTypeName.equals(String.valueOf(Types.OTHER)))){
					    	size = value(resultSet, 7);
					    }

		                String scale = "";
		                String nullable = value(resultSet, 11);
		                String comment = value(resultSet, 12);
		                String defaultValue = value(resultSet, 13);
		                
		                String isNullable = value(resultSet, 18);
		                // "YES" maps to "1", while "NO", an empty value or anything else maps to
		                // "0".
		                if(!isNullable.startsWith("YES")) {
		                	isNullable = "0";
		                }else {
		                	isNullable = "1";
		                }
		                // Eighteen entries matching the generic rules: type text at 5, code at 6,
		                // precision at 7, size at 8, default at 13, flag at 18. The catalog slot
		                // is always empty.
		                record = new String[]{"", parentSchemaName, parentObjectName, columnName, dataType, dataTypeName, precision, size, "", "", nullable, comment, defaultValue, "", "", "", "", isNullable};
		                
		            }else{
		            	// The server version is read again for each row and decides which position
		            	// holds the column name.
		            	int databaseMajorVersion = 0;
		        		int databaseMinorVersion = 0;
			        	try {
							databaseMajorVersion = md.getDatabaseMajorVersion();
							databaseMinorVersion = md.getDatabaseMinorVersion();
						} catch (SQLException e) {
							throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.sqlExecutionError, e);
						}
			            String columnName;
			            // Version 14.10 or 15.0 reads position 32; version 14.0 or 13.10 reads
			            // position 1.
			            if( (( databaseMajorVersion == 14) && (databaseMinorVersion >= 10)) || 
			            		( databaseMajorVersion > 14) ){
				            columnName = value(resultSet, 32);
			            } else {
				            columnName = value(resultSet, 1);
			            }
		            
		            String dataType = value(resultSet, 2);
		            String charType = value(resultSet, 17);
		            // Position 17 is appended to the type text only when it is non-empty and not
		            // "0".
		            if ((charType.length()>0) && !"0".equals(charType.trim())){
		            	dataType = dataType + " " + charType;
		            }
		            String format = value(resultSet, 4);
		            // value() never returns null, so the format is always appended, and an empty
		            // format leaves a trailing space.
		            if(null != format) {
		            	dataType = dataType + " " +format;
		            }
		            String size;
		            // Type text starting with "D" takes its size from position 6; all other types
		            // take it from position 5.
		            if(dataType.startsWith("D")) {
		            	size = value(resultSet, 6);
		            }else {
		            	size = value(resultSet, 5);
		            }
		            
		            String precision = "10";
		            String scale = value(resultSet, 7);
		            String nullable = value(resultSet, 3);
		            
		            // A value starting with "Y" or "T" becomes "1", and anything else, including
		            // empty, becomes "0".
		            if (nullable.startsWith("Y") || nullable.startsWith("T")) {
		            	nullable = "1";
		            }else {
		            	nullable = "0";
		            }
		            String defaultValue = "";
		            String description = "";
		            
		            // Eleven entries matching the HELP COLUMN rules; precision is always "10", and
		            // default and description are always empty.
		            record = new String[]{"", parentSchemaName, parentObjectName, columnName, dataType, size, precision, scale, nullable, defaultValue, description};
		        }
					return values(record);
				}
				// Returns the trimmed text at a 1-based position, and "" for SQL NULL. A read
				// error is reported with the current row and also yields "", so one bad field does
				// not stop the row.
				private String value(ResultSet resultSet, int index) {
					String value = "";
					try {
		        		value = resultSet.getString(index);
	            	} catch (SQLException e) {
						String message = e.getMessage();
						Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = m_eventHandler.resultSetProcessingErrorHandler();
						ResultSetProcessingError resultSetProcessingError = vendorAccessToolkit.resultSetProcessingError(currentRow, message);
						resultSetProcessingErrorHandler.handle(resultSetProcessingError);
        			}
					return (null == value) ? "" : value.trim();
				}
        		private VendorAccessResultSetValues values(final String[] record) {
        			VendorAccessResultSetValues relmdResultSetValues = new VendorAccessResultSetValues() {
					// -1 yields null. Any other position is parsed, so empty or non-numeric text
					// such as "" throws NumberFormatException.
					@Override public Integer intValue(int i) { return (-1 == i) ? null : Integer.valueOf(stringValue(i)); }
					// Positions are 1-based; -1 yields "", while 0 or a position past the record
					// length throws ArrayIndexOutOfBoundsException.
					@Override public String stringValue(int i) { return (-1 == i) ? "" : record[i-1]; }
				};
				return relmdResultSetValues;
				}
				// May follow an automatic close at the end of the rows; JDBC treats closing an
				// already closed ResultSet or Statement as a no-op.
				@Override public void close() {
					try {
						resultSet.close();
						if (null != statement) {
							statement.close();
						}
					} catch (SQLException e) {
						String message = e.getMessage();
						Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = m_eventHandler.resultSetProcessingErrorHandler();
						ResultSetProcessingError resultSetProcessingError = vendorAccessToolkit.resultSetProcessingError(currentRow, message);
						resultSetProcessingErrorHandler.handle(resultSetProcessingError);
					}
				}
			};
			return relmdResultSet;
		}
	    
	    /**
	     * Returns null; this class produces results through the run…Level methods.
	     */
	    @Override
		public VendorAccessResultSet run(final VendorAccessConnection connection, final MetadataObjectSelections objectSelections, final Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) {
			return null;
		}
	    
		public VendorAccessRule.EAccessType getAccessType() { return VendorAccessRule.EAccessType.jdbc; }
	    @Override public void done() {}
	    
		/**
		 * ColumnElem reads the record through the current rules, so the rules must match the
		 * layout values() produced for the same vendor type.
		 */
		@Override public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval) {
			ColumnElem column = new ColumnElem(m_columnsRules, resultSetValueRetrieval);
			m_columnHandler.handle(column);
		}
		
		@Override public VendorAccessResultSet run(Connection jdbcConnection, SessionAccess sessionAccess, com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice choices, Collection<? extends ObjectSelectionsInclusion> excludeChoices) { return null; }
		@Deprecated  @Override public VendorAccessHandler vendorAccessHandler() { return null; }
		@Override public VendorAccessResultSet runGeneric(VendorAccessConnection connection, MetadataObjectSelections objectSelections, Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) { return null; }
		/**
		 * Only stores the type; runObjectLevel and values() read it at call time, and the rules
		 * are not rebuilt here.
		 */
		public void setVendorType(Database.EVendorType vendorType) {
			m_vendorType = vendorType;
		}
	    private Connection m_connection;

	    /**
	     * Replaced by each setTeradataColumnImportRules call and read by handleResultSetRecord for
	     * every record.
	     */
	    private ColumnsImportRules m_columnsRules;

	    private final Handler<Column> m_columnHandler;

		/**
		 * Null until the first runObjectLevel call, so wrappers and error paths depend on a run
		 * having started.
		 */
		private VendorAccessHandler m_eventHandler;

		private VendorToolkit m_vendorToolkit;

		private Database.EVendorType m_vendorType;
	
		/**
		 * Position value meaning the field is absent; stringValue returns "" and intValue returns
		 * null for it.
		 */
		public static final int UNSUPPORTED = -1;
        public static final int COLUMNS_PARENT_CAT_NAME_INDEX=1;
        public static final int COLUMNS_PARENT_SCHEMA_NAME_INDEX=2;
        public static final int COLUMNS_QUERY_OBJECT_NAME_INDEX=3;
    	public static final int COLUMNS_DATATYPE_INDEX = 5;
        public static final int COLUMNS_SIZE_INDEX = 6;
        public static final int COLUMNS_PRECISION_INDEX = 7;
        public static final int COLUMNS_SCALE_INDEX = 8;
        public static final int COLUMNS_NULLABLE_INDEX = 9;
        public static final int COLUMNS_DEFAULTVALUE_INDEX = 10;
        public static final int COLUMNS_DESCRPTION_INDEX = 11;
        public static final int COLUMNS_COLLATIONSEQUENCE_INDEX = UNSUPPORTED;
    
		/**
		 * Used both to wrap identifiers and, doubled, to escape quotes inside them.
		 */
		private String DOUBLE_QUOTE = "\"";
}
