/*
 * Collects what a database can do into a flat map of capability keys, served through the Apache
 * Commons Configuration base class. setJDBCCapabilities copies driver facts, limits and support
 * flags straight from DatabaseMetaData. setDefaultCapabilities picks an SQL-92 conformance column
 * from the same metadata and fills many more keys from the two static tables.
 * setDatatypesProperties records missing national character types. All three write into the one
 * shared properties map, so a later call replaces any key an earlier one wrote; values are
 * "true"/"false" strings, SQL text or format templates, or null, and the Internal and Direct hooks
 * let the base class read and change that map.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.AbstractConfiguration;

/**
 * Keeps capability keys in a private map rather than a stored file; the base class reaches that
 * map only through the Internal and Direct hooks near the end, so the map is the single store for
 * an instance.
 */
public class JDBCConfiguration extends AbstractConfiguration {
	/**
	 * Boolean capabilities are stored as these exact lower-case strings, not as Boolean objects.
	 * Table columns are compared with equals against TRUE_STRING, so a row spelled "TRUE" would
	 * count as unsupported.
	 */
	public final static String TRUE_STRING = "true";
	public final static String FALSE_STRING = "false";
    public final static String CASE_STRING = "CASE";
    /**
     * Backing store for all capability keys. A HashMap accepts null values, so a key can be
     * present with value null, and containsKeyInternal still reports it as present. Iteration
     * order is unspecified, which also shows in toString.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();   
    /**
     * Set only by setJDBCCapabilities and null until that call has run. Per JDBC, the driver gives
     * a comma-separated list of function names.
     */
    private String stringFunctions;
    private String numericFunctions;
    /**
     * Shared by every instance; each method here that talks to the driver catches SQLException and
     * hands it to this logger instead of passing it to the caller.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    /**
     * Column indices into the capability tables. Column 0 is the key, columns 1 to 3 give support
     * with no SQL-92 support, at entry level and at intermediate level, and column 4 holds SQL
     * text in the string table only. setDefaultCapabilities passes one of the first three as
     * sqlLevel.
     */
    private static final int COL_SQL92_NOSUPPORT       = 1;
    private static final int COL_SQL92_ENTRY_LEVEL     = 2;
    private static final int COL_SQL92_INTERMEDIATE_LEVEL = 3;
    private static final int COL_CAPABILITY_VALUE      = 4;
    /**
     * Each row is a key, then "true" or "false" for columns 1, 2 and 3. For example tables.joined
     * reads "false","false","true", so it becomes true only when the driver reports intermediate
     * level. Rows have four entries, so column 4 must never be used with this table.
     */
    private final static String[][] DB_CAPABILITIES_BOOLEAN = {
    	            {"general.nullsOrdering","false","true","true"},
    	            {"general.nullsOrderingInWindowSpecification","false","false","false"},
    	            {"supports.expressionsInINPredicate","false","false","false"},
    	            {"supports.expressionsInSelectList","false","false","false"},
    	            {"supports.subqueriesInOnClause","false","false","false"},
    	            {"supports.withClauseInDerivedTable","false","false","false"},
    	            {"supports.integerDivision","false","false","false"},
    	            {"supports.nestedOlap","false","false","false"},
    	            {"supports.derivedColumnLists","false","false","false"},
    	            {"supports.orderByAlias","false","false","false"},
    	            {"supports.orderByName","false","true","true"},
    	            {"supports.orderByOrdinal","false","true","true"},
    	            {"supports.blobsInGroupBy","false","false","false"},
    	            {"supports.blobsInOrderBy","false","false","false"},
    	            {"supports.scalarSubqueries","false","true","true"},
    	            {"supports.emptyStringIsNull","false","false","false"},
    	            {"supports.charLiteralRoundTrip","false","false","false"},
    	            {"supports.implicitTypeConversion","true","true","true"},
    	            {"tables.derived","false","false","false"},
    	            {"tables.lateral.derived","false","false","false"},
    	            {"tables.joined","false","false","true"},
    	            {"literals.binary","false","false","false"},
    	            {"literals.blob","false","false","false"},
    	            {"literals.clob","false","false","false"},
    	            {"literals.boolean","false","false","false"},
    	            {"literals.date","false","false","true"},
    	            {"literals.time","false","false","true"},
    	            {"literals.time_with_time_zone","false","false","false"},
    	            {"literals.timestamp","false","false","true"},
    	            {"literals.timestamp_with_time_zone","false","false","false"},
    	            {"literals.interval_day","false","false","false"},
    	            {"literals.interval_day_to_hour","false","false","false"},
    	            {"literals.interval_day_to_minute","false","false","false"},
    	            {"literals.interval_day_to_second","false","false","false"},
    	            {"literals.interval_hour","false","false","false"},
    	            {"literals.interval_hour_to_minute","false","false","false"},
    	            {"literals.interval_hour_to_second","false","false","false"},
    	            {"literals.interval_minute","false","false","false"},
    	            {"literals.interval_minute_to_second","false","false","false"},
    	            {"literals.interval_second","false","false","false"},
    	            {"literals.interval_year","false","false","false"},
    	            {"literals.interval_year_to_month","false","false","false"},
    	            {"literals.interval_month","false","false","false"},
    	            {"literals.smallint","false","true","true"},
    	            {"literals.integer","false","true","true"},
    	            {"literals.long","false","true","true"},
    	            {"literals.float","false","true","true"},
    	            {"literals.double","false","true","true"},
    	            {"literals.decimal","false","true","true"},
    	            {"literals.char","false","true","true"},
    	            {"literals.nchar","false","false","true"},
    	            {"literals.varchar","false","true","true"},
    	            {"literals.nvarchar","false","false","true"},
    	            {"literals.xml","false","false","false"},
    	            {"dataType.binary","false","false","false"},
    	            {"dataType.blob","false","false","false"},
    	            {"dataType.clob","false","false","false"},
    	            {"dataType.boolean","false","false","false"},
    	            {"dataType.date","false","false","true"},
    	            {"dataType.time","false","false","true"},
    	            {"dataType.time_with_time_zone","false","false","false"},
    	            {"dataType.timestamp","false","false","true"},
    	            {"dataType.timestamp_with_time_zone","false","false","false"},
    	            {"dataType.interval_day","false","false","false"},
    	            {"dataType.interval_day_to_hour","false","false","false"},
    	            {"dataType.interval_day_to_minute","false","false","false"},
    	            {"dataType.interval_day_to_second","false","false","false"},
    	            {"dataType.interval_hour","false","false","false"},
    	            {"dataType.interval_hour_to_minute","false","false","false"},
    	            {"dataType.interval_hour_to_second","false","false","false"},
    	            {"dataType.interval_minute","false","false","false"},
    	            {"dataType.interval_minute_to_second","false","false","false"},
    	            {"dataType.interval_second","false","false","false"},
    	            {"dataType.interval_year","false","false","false"},
    	            {"dataType.interval_year_to_month","false","false","false"},
    	            {"dataType.interval_month","false","false","false"},
		        	{"dataType.smallint","true","true","true"},
		        	{"dataType.integer","true","true","true"},
		        	{"dataType.long","true","true","true"},
		        	{"dataType.float","true","true","true"},
		        	{"dataType.double","true","true","true"},
		        	{"dataType.decimal","true","true","true"},
		        	{"dataType.char","true","true","true"},
		        	{"dataType.varchar","true","true","true"},
		        	{"dataType.xml","false","false","false"},
    	            {"dataType.period","false","false","false"}
    	    };
		
	/**
	 * Rows carry a fifth entry: an SQL keyword or a template with positional slots such as %1$s,
	 * in java.util.Formatter style. When the chosen level column reads "false" the template is
	 * dropped and the key is stored with null. predicates.Overlaps, for example, keeps its
	 * template only at intermediate level.
	 */
	private final static String[][] DB_CAPABILITIES_STRING = {
			  //-- Command Section
	            {"commands.Select","true","true","true","SELECT"},
	            {"commands.Call","true","true","true","CALL"},
	            {"clauses.From","true","true","true","FROM"},
	            {"clauses.Where","true","true","true","WHERE"},
	            {"clauses.GroupBy","false","false","false",null},
	            {"clauses.Having","false","true","true","HAVING"},
	            {"clauses.With","false","false","false",null},
	            {"clauses.OrderBy","false","true","true","ORDER BY"},
	            {"clauses.Top","false","false","false",null},
	            {"clauses.At","false","false","false",null},
	            {"clauses.Window","false","false","false",null},
	            {"joins.Cross","false","true","true","%1$s CROSS JOIN %2$s"},
	            {"joins.Inner","false","true","true","%1$s INNER JOIN %2$s ON %3$s"},
	            {"joins.LeftOuter","false","true","true","%1$s LEFT OUTER JOIN %2$s ON %3$s"},
	            {"joins.RightOuter","false","true","true","%1$s RIGHT OUTER JOIN %2$s ON %3$s"},
	            {"joins.FullOuter","false","true","true","%1$s FULL OUTER JOIN %2$s ON %3$s"},
                {"operators.set.Intersect","false","true","true","%1$s INTERSECT %2$s"},
                {"operators.set.Intersect.all","false","true","true","%1$s INTERSECT ALL %2$s"},
                {"operators.set.Except","false","true","true","%1$s EXCEPT %2$s"},
                {"operators.set.Except.all","false","true","true","%1$s EXCEPT ALL %2$s"},
	            {"operators.logical.And","false","true","true","%1$s AND %2$s"},
	            {"operators.logical.Or","false","true","true","%1$s OR %2$s"},
	            {"operators.logical.Not","false","true","true","NOT ( %1$s )"},
	            {"operators.arithmetic.Add","false","true","true","%1$s + %2$s"},
	            {"operators.arithmetic.Subtract","false","true","true","%1$s - %2$s"},
	            {"operators.arithmetic.Multiply","false","true","true","%1$s * %2$s"},
	            {"operators.arithmetic.Divide","false","true","true","%1$s / %2$s"},
	            {"operators.arithmetic.Negate","false","true","true","-%1$s"},
	            {"operators.arithmetic.UnaryPlus","false","true","true","+%1$s"},
                {"operators.arithmetic.Concat","false","true","true","%1$s || %2$s"},
	            {"operators.groupBy.Rollup","false","false","false",null},
	            {"operators.groupBy.Cube","false", "false", "false",null},
	            {"operators.groupBy.GroupingSets","false","false","false",null},
				{"predicates.comparison.LessThan","false","true","true","%1$s < %2$s"},
				{"predicates.comparison.LessThanOrEquals","false","true","true","%1$s <= %2$s"},
				{"predicates.comparison.Equals","false","true","true","%1$s = %2$s"},
				{"predicates.comparison.NotEquals","false","true","true","%1$s <> %2$s"},
				{"predicates.comparison.GreaterThan","false","true","true","%1$s > %2$s"},
				{"predicates.comparison.GreaterThanOrEquals","false","true","true","%1$s >= %2$s"},
	            {"predicates.Between","false","true","true","%1$s BETWEEN %2$s AND %3$s"},
	            {"predicates.In","false","true","true","%1$s IN ( %2$s )"},
	            {"predicates.Overlaps","false","false","true","(%1$s, %2$s) OVERLAPS (%3$s, %4$s)"},
	            {"predicates.IsNull","false","true","true","%1$s IS NULL"},
	            {"predicates.IsNotNull","false","true","true","%1$s IS NOT NULL"},
	            {"predicates.Like","false","true","true","%1$s LIKE %2$s"},
	            {"predicates.Like.escape","false","true","true","%1$s LIKE %2$s ESCAPE %3$s"},
	            {"predicates.LikeRegex","false","false","false",null},
	            {"predicates.Similar","false","false","false",null},
	            {"predicates.Similar.escape","false","false","false",null},
	            {"predicates.Exists","false","true","true","EXISTS %1$s"},
	            {"predicates.All","false","true","true","ALL %1$s"},
	            {"predicates.Any","false","true","true","ANY %1$s"},
	            {"predicates.Some","false","true","true","SOME %1$s"},
	            {"predicates.IsDistinctFrom","false","false","false",null},
	            {"predicates.IsNotDistinctFrom","false","false","false",null},
	            {"expressions.SearchedCase","false","false","true","CASE"},
	            {"expressions.SimpleCase","false","false","true","CASE"},
	            {"expressions.NullIf","false","false","true","NULLIF(%1$s, %2$s)"},
	            {"expressions.Coalesce","false","false","true","COALESCE(%1$s)"},
	            {"expressions.Cast","false","false","true","CAST(%1$s AS %2$s)"},
	            {"expressions.Extract.YEAR","false","true","true","EXTRACT(YEAR FROM %1$s)"},
	            {"expressions.Extract.MONTH","false","true","true","EXTRACT(MONTH FROM %1$s)"},
	            {"expressions.Extract.DAY","false","true","true","EXTRACT(DAY FROM %1$s)"},
	            {"expressions.Extract.HOUR","false","true","true","EXTRACT(HOUR FROM %1$s)"},
	            {"expressions.Extract.MINUTE","false","true","true","EXTRACT(MINUTE FROM %1$s)"},
	            {"expressions.Extract.SECOND","false","true","true","EXTRACT(SECOND FROM %1$s)"},
	            {"expressions.Extract.TIMEZONE_HOUR","false","true","true","EXTRACT(TIMEZONE_HOUR FROM %1$s)"},
	            {"expressions.Extract.TIMEZONE_MINUTE","false","true","true","EXTRACT(TIMEZONE_MINUTE FROM %1$s)"},
	            {"expressions.Trim.BOTH[any]","false","true","true","TRIM(BOTH FROM %1$s)"},
	            {"expressions.Trim.LEADING[any]","false","true","true","TRIM(LEADING FROM %1$s)"},
	            {"expressions.Trim.TRAILING[any]","false","true","true","TRIM(TRAILING FROM %1$s)"},
	            {"expressions.Trim.BOTH[any,any]","false","true","true","TRIM(BOTH %1$s FROM %2$s)"},
	            {"expressions.Trim.LEADING[any,any]","false","true","true","TRIM(LEADING %1$s FROM %2$s)"},
	            {"expressions.Trim.TRAILING[any,any]","false","true","true","TRIM(TRAILING %1$s FROM %2$s)"},
	            {"aggregates.Max","false","true","true","MAX(%1$s)"},
	            {"aggregates.Min","false","true","true","MIN(%1$s)"},
	            {"aggregates.Sum[any]","false","true","true","SUM(%1$s)"},
	            {"aggregates.Avg[any]","false","true","true","AVG(%1$s)"},
	            {"aggregates.Count","false","true","true","COUNT(%1$s)"},
	            {"aggregates.CountStar","false","true","true","COUNT(*)"},
	            {"aggregates.Max.distinct","false","true","true","MAX(DISTINCT %1$s)"},
	            {"aggregates.Min.distinct","false","true","true","MIN(DISTINCT %1$s)"},
	            {"aggregates.Sum.distinct","false","true","true","SUM(DISTINCT %1$s)"},
	            {"aggregates.Avg.distinct","false","true","true","AVG(DISTINCT %1$s)"},
	            {"aggregates.Count.distinct","false","true","true","COUNT(DISTINCT %1$s)"},
	            {"functions.CharLength[any]","false","true","true","CHAR_LENGTH(%1$s)"},
	            {"functions.OctetLength[any]","false","true","true","OCTET_LENGTH(%1$s)"},
	            {"functions.BitLength[any]","false","false","false",null},
	            {"functions.Upper[any]","false","false","false",null},
	            {"functions.Lower[any]","false","false","false",null},
	            {"functions.Substring[any,any]","false","true","true","SUBSTRING(%1$s FROM %2$s)"},
	            {"functions.Substring[any,any,any]","false","true","true","SUBSTRING(%1$s FROM %2$s FOR %3$s)"},
	            {"functions.Position[any,any]","false","false","false",null},
	            {"functions.Index[any,any]","false","false","false",null},
	            {"functions.Ascii[any]","false","false","false",null},
	            {"functions.Translate[any,any]","false","false","false",null},
	            {"functions.CurrentDate","false","false","true","CURRENT_DATE"},
	            {"functions.CurrentTime","false","false","true","CURRENT_TIME"},
	            {"functions.CurrentTimestamp","false","false","true","CURRENT_TIMESTAMP"},
	            {"functions.LocalTime","false","false","false",null},
	            {"functions.LocalTimestamp","false","false","false",null},
	            {"functions.CurrentTime[numeric]","false","false","true","CURRENT_TIME(%1$s)"},
	            {"functions.CurrentTimestamp[numeric]","false","false","true","CURRENT_TIMESTAMP(%1$s)"},
	            {"functions.LocalTime[numeric]","false","false","false",null},
	            {"functions.LocalTimestamp[numeric]","false","false","false",null}
	    };		
	        

    /**
     * Copies driver-reported facts into the map under fixed keys, independent of the static
     * tables. Numbers become strings through String.valueOf, so every value read back is text. All
     * calls share one try block: the first SQLException stops the copy, leaves the keys already
     * written in place and is only logged.
     */
    public void setJDBCCapabilities(DatabaseMetaData metadata){
    	try {
			// These two lists go into fields, not the map, and are read back through the getters
			// below.
			stringFunctions = metadata.getStringFunctions();
        	numericFunctions = metadata.getNumericFunctions();
        	// Written before any metadata limit is asked for, so this key is present even if a
        	// later driver call fails.
        	addBooleanProperty("JDBC", true);
			addBooleanProperty("UseNativeSQLSyntax", false);
    		properties.put("product.name", metadata.getDatabaseProductName());
			properties.put("product.version", metadata.getDatabaseProductVersion());
			properties.put("driver.name", metadata.getDriverName());
			properties.put("driver.version", metadata.getDriverVersion());
    	    // Driver and JDBC version numbers are ints, so they pass through String.valueOf. The
    	    // product and driver strings above are stored as the driver returns them.
    	    properties.put("driver.majorVersion", String.valueOf(metadata.getDriverMajorVersion()));
   	        properties.put("driver.minorVersion", String.valueOf(metadata.getDriverMinorVersion()));
		    properties.put("jdbc.majorVersion", String.valueOf(metadata.getJDBCMajorVersion()));
		    properties.put("jdbc.minorVersion", String.valueOf(metadata.getJDBCMinorVersion()));
		            
            // Per JDBC, a limit of zero means no limit or unknown, so "0" here is not a real
            // maximum.
            properties.put("limits.maxBinaryLiteralLength", String.valueOf(metadata.getMaxBinaryLiteralLength()));
            properties.put("limits.maxCharLiteralLength", String.valueOf(metadata.getMaxCharLiteralLength()));
		    properties.put("limits.maxColumnNameLength", String.valueOf(metadata.getMaxColumnNameLength()));
		    properties.put("limits.maxColumnsInGroupBy", String.valueOf(metadata.getMaxColumnsInGroupBy()));
		    properties.put("limits.maxColumnsInIndex", String.valueOf(metadata.getMaxColumnsInIndex()));
		    properties.put("limits.maxColumnsInOrderBy", String.valueOf(metadata.getMaxColumnsInOrderBy()));
            properties.put("limits.maxColumnsInSelect", String.valueOf(metadata.getMaxColumnsInSelect()));
		    properties.put("limits.maxColumnsInTable", String.valueOf(metadata.getMaxColumnsInTable()));
			properties.put("limits.maxConnections", String.valueOf(metadata.getMaxConnections()));
	        properties.put("limits.maxCursorNameLength", String.valueOf(metadata.getMaxCursorNameLength()));
            properties.put("limits.maxIndexLength", String.valueOf(metadata.getMaxIndexLength()));
            properties.put("limits.maxSchemaNameLength", String.valueOf(metadata.getMaxSchemaNameLength()));
            properties.put("limits.maxProcedureNameLength", String.valueOf(metadata.getMaxProcedureNameLength()));
            properties.put("limits.maxCatalogNameLength", String.valueOf(metadata.getMaxCatalogNameLength()));
            properties.put("limits.maxRowSize", String.valueOf(metadata.getMaxRowSize()));
            properties.put("limits.maxStatementLength", String.valueOf(metadata.getMaxStatementLength()));
            properties.put("limits.maxStatements", String.valueOf(metadata.getMaxStatements()));
            properties.put("limits.maxTableNameLength", String.valueOf(metadata.getMaxTableNameLength()));
            properties.put("limits.maxTablesInSelect", String.valueOf(metadata.getMaxTablesInSelect()));
            properties.put("limits.maxUserNameLength", String.valueOf(metadata.getMaxUserNameLength()));
            // Stores the int code of one of the java.sql.Connection isolation constants, as text.
            properties.put("limits.defaultTransactionIsolation", String.valueOf(metadata.getDefaultTransactionIsolation()));
		            
	        // Each flag from here is stored as "true" or "false" through addBooleanProperty, so
	        // readers must compare strings rather than expect Boolean values.
	        addBooleanProperty("general.nullsAreSortedHigh", metadata.nullsAreSortedHigh());
            addBooleanProperty("general.nullsAreSortedLow", metadata.nullsAreSortedLow());
            addBooleanProperty("general.nullsAreSortedAtStart", metadata.nullsAreSortedAtStart());
            addBooleanProperty("general.nullsAreSortedAtEnd", metadata.nullsAreSortedAtEnd());
            addBooleanProperty("supports.columnAliasing", metadata.supportsColumnAliasing());
			addBooleanProperty("supports.tableCorrelationNames", metadata.supportsTableCorrelationNames());
			addBooleanProperty("supports.expressionsInOrderBy", metadata.supportsExpressionsInOrderBy());
			addBooleanProperty("supports.likeEscapeClause", metadata.supportsLikeEscapeClause());
		    addBooleanProperty("supports.outerJoins", metadata.supportsOuterJoins());
            addBooleanProperty("supports.fullOuterJoins", metadata.supportsFullOuterJoins());
            addBooleanProperty("supports.limitedOuterJoins", metadata.supportsLimitedOuterJoins());
            addBooleanProperty("supports.subqueriesInComparisons", metadata.supportsSubqueriesInComparisons());
            addBooleanProperty("supports.subqueriesInExists", metadata.supportsSubqueriesInExists());
			addBooleanProperty("supports.subqueriesInIns", metadata.supportsSubqueriesInIns());
			addBooleanProperty("supports.subqueriesInQuantifieds", metadata.supportsSubqueriesInQuantifieds());
			addBooleanProperty("supports.correlatedSubqueries", metadata.supportsCorrelatedSubqueries());
			addBooleanProperty("supports.transactions", metadata.supportsTransactions());
			addBooleanProperty("supports.mixedCaseIdentifiers", metadata.supportsMixedCaseIdentifiers());
            addBooleanProperty("supports.mixedCaseQuotedIdentifiers", metadata.supportsMixedCaseQuotedIdentifiers());
            addBooleanProperty("supports.schemasInDataManipulation", metadata.supportsSchemasInDataManipulation());
		    // One key per isolation level, each asked of the driver separately with the matching
		    // Connection constant.
		    addBooleanProperty("supports.isolationLevelNone",metadata.supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE));
			addBooleanProperty("supports.isolationLevelReadUncommitted",metadata.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED));
			addBooleanProperty("supports.isolationLevelReadCommitted",metadata.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED));
			addBooleanProperty("supports.isolationLevelRepeatableRead",metadata.supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ));
			addBooleanProperty("supports.isolationLevelSerializable",metadata.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
			addBooleanProperty("supports.ansiSQL92_entry_level",metadata.supportsANSI92EntryLevelSQL());
			addBooleanProperty("supports.ansiSQL92_intermediate_level",metadata.supportsANSI92IntermediateSQL());
			addBooleanProperty("supports.ansiSQL92_fullSQL",metadata.supportsANSI92FullSQL());
			addBooleanProperty("supports.minimum_SQL_grammar",metadata.supportsMinimumSQLGrammar());
			addBooleanProperty("supports.core_SQL_grammar",metadata.supportsCoreSQLGrammar());
			addBooleanProperty("supports.extended_SQL_grammar",metadata.supportsExtendedSQLGrammar());
			// Unlike the table-driven string keys, an unsupported entry here is stored as an empty
			// string, not null, so a reader must treat both as unsupported. The key
			// clauses.groupBy differs in case from clauses.GroupBy in the table, so both can exist
			// at once.
			addStringProperty("clauses.groupBy","GROUP BY",metadata.supportsGroupBy());
            // Template with two positional slots for the left and right query text.
            addStringProperty("operators.set.Union","%1$s UNION %2$s",metadata.supportsUnion());
            addStringProperty("operators.set.Union.all","%1$s UNION ALL %2$s",metadata.supportsUnionAll());
		            
		    // Per JDBC the quote string is a single space when quoting identifiers is not
		    // supported.
		    properties.put("delimiters.identifierQuoteString", metadata.getIdentifierQuoteString());
	        properties.put("delimiters.catalogSeparator", metadata.getCatalogSeparator());
	        // Per JDBC this is the string used to escape the underscore and percent wildcards in
	        // metadata search patterns.
	        properties.put("delimiters.searchStringEscape",metadata.getSearchStringEscape());
    	}catch (SQLException e) {
			mErrorLogger.log(e);
		}  	
    }
    /**
     * Chooses one conformance column and fills every table key from it. Intermediate is tested
     * first because a driver at that level also meets entry level. A driver reporting only entry
     * level gets column 2, and one reporting neither gets column 1. If the first metadata call
     * throws, no table key is written.
     */
    public void setDefaultCapabilities(DatabaseMetaData metadata){
    	try {
    		//Look for intermediate level supported
    		if(metadata.supportsANSI92IntermediateSQL()){
    			setANSI92SQLProperties(metadata, COL_SQL92_INTERMEDIATE_LEVEL);
    		}else if (metadata.supportsANSI92EntryLevelSQL()){
    			setANSI92SQLProperties(metadata, COL_SQL92_ENTRY_LEVEL);
    		} else {
    			//No support 
    			setANSI92SQLProperties(metadata, COL_SQL92_NOSUPPORT);
    		}
    	}catch (SQLException e) {
			// The error is logged, not rethrown, so the caller cannot tell from the return whether
			// any defaults were written.
			mErrorLogger.log(e);
		}  		    	
    }
    /**
     * Writes one map entry per row of both tables from column sqlLevel, which must be 1, 2 or 3: 0
     * would compare the key name itself to "true", and 4 would overrun the four-entry boolean
     * rows. Example with sqlLevel 2: joins.Inner reads "true" and stores "%1$s INNER JOIN %2$s ON
     * %3$s", while expressions.Cast reads "false" and stores null.
     */
    protected void setANSI92SQLProperties(DatabaseMetaData metadata, int sqlLevel){
    	for (int indx = 0; indx < DB_CAPABILITIES_BOOLEAN.length;indx++){
    		// Every row is written, supported or not, so a second call at another level fully
    		// replaces the previous values for these keys.
    		if(DB_CAPABILITIES_BOOLEAN[indx][sqlLevel].equals(TRUE_STRING)){
    			addBooleanProperty(DB_CAPABILITIES_BOOLEAN[indx][0],true);
    		}else {
                addBooleanProperty(DB_CAPABILITIES_BOOLEAN[indx][0],false);			
    		}	    			
    	}
    	for (int indx = 0; indx < DB_CAPABILITIES_STRING.length;indx++){
    		if(DB_CAPABILITIES_STRING[indx][sqlLevel].equals(TRUE_STRING)){
    			properties.put(DB_CAPABILITIES_STRING[indx][0], DB_CAPABILITIES_STRING[indx][4]);
    		}else {
    			// Null, not an empty string, marks an unsupported string capability from the
    			// tables; the key itself stays in the map.
    			properties.put(DB_CAPABILITIES_STRING[indx][0], null);			
    		}	    			
    	}
    }
    /**
     * Scans the driver's type list and writes only negative results. dataType.nchar or
     * dataType.nvarchar is set to "false" when no row reports that type, and nothing is written
     * when it is found. Neither key is in the boolean table, so a supported type leaves the key
     * absent rather than "true".
     */
    protected void setDatatypesProperties(DatabaseMetaData metadata) {
	    boolean ncharSupport = false;
	    boolean nvarcharSupport = false;
	    try{
	    	ResultSet rs = metadata.getTypeInfo();
	    	while (rs.next()) {
	    		// Column 2 of the getTypeInfo result is DATA_TYPE, the java.sql.Types code of that
	    		// row.
	    		int dataType = rs.getInt(2);
	    		switch(dataType) {
		    		case -15: //Types.NCHAR:
		    			ncharSupport = true;
		    			break;
		    		case -9: //Types.NVARCHAR:
		    			nvarcharSupport = true;
		    			break;
		    		default:
		    			break;
	    		}
	    	}
	    	rs.close();
	    	// Flags are decided only after the whole result set is read, because a matching row
	    	// can come anywhere in it.
	    	if(!ncharSupport) {
	    		addBooleanProperty("dataType.nchar", false);
	    	}
	    	if(!nvarcharSupport) {
	    		addBooleanProperty("dataType.nvarchar", false);
	    	}
	    }catch (SQLException e) {
    		mErrorLogger.log(e);
	    }
    }

	/**
	 * Stores value when supported and an empty string otherwise. The value goes in as given, so a
	 * null value with isSupport true also ends up stored as null.
	 */
	protected void addStringProperty(String key, String value, boolean isSupport) { 
        if (isSupport) {
        	properties.put(key, value);
		} else {	
			properties.put(key,"");
		}
	}      		            
	/**
	 * Turns a boolean into TRUE_STRING or FALSE_STRING; any earlier value under the key is
	 * replaced.
	 */
	protected void addBooleanProperty(String key, boolean isSupport) { 
        if (isSupport) {
		    properties.put(key,TRUE_STRING);
		} else {
			properties.put(key,FALSE_STRING);				
		}
	}	           
    /**
     * Hook the base class uses when adding a property. This version puts obj as given, replacing
     * any existing value rather than appending to it, so values need not be strings.
     */
    protected void addPropertyDirect(String key, Object obj) {
    	properties.put(key,obj);
    }
    /**
     * Removes the key entirely, so containsKeyInternal turns false afterwards, unlike storing
     * null.
     */
    protected void clearPropertyDirect(String key) {
    	properties.remove(key);
    }
    /**
     * True also for keys whose value is null, such as unsupported table capabilities.
     */
    protected boolean containsKeyInternal(String key) {
    	return properties.containsKey(key)?true:false;
    }

    /**
     * Returns null both for absent keys and for keys stored with null, so callers cannot tell the
     * two apart from this result alone.
     */
    protected Object getPropertyInternal(String key) {
    	return properties.get(key);
    }

    /**
     * Iterator over the live key set: removing through it removes from the map, and changing the
     * map directly while iterating makes the iterator fail on its next step.
     */
    protected Iterator<String> getKeysInternal() {
    	return properties.keySet().iterator();
    }

    /**
     * True only before any setter has run or after every key has been removed.
     */
    protected boolean isEmptyInternal(){
    	return properties.isEmpty()?true:false;
    }

	/**
	 * Null until setJDBCCapabilities has run.
	 */
	public String getStringFunctions() {
		return stringFunctions;
	}
	public String getNumericFunctions() {
		return numericFunctions;
	}
	/**
	 * Lists every entry as key=value, one per line, each ending in the platform line separator
	 * from %n. The builder starts with a newline and another is appended at once, so the output
	 * opens with two line breaks. Null values print as "null", and the order follows the HashMap.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder("\n");
		Set<String> keySet = properties.keySet();
		Iterator<String> it = keySet.iterator();
		buffer.append('\n');
		while (it.hasNext()) {
			String key = it.next();			
			buffer.append(String.format("%s=%s%n", key,properties.get(key)));
		}
		return buffer.toString();
	}
}
