package com.ibm.cubeservices.advisor;

/**
 * Statements to drop and create the explain tables, and the index the advisor's explain lookups
 * use, for DB2 on Linux, Unix and Windows.
 */
public class DatabaseUtilsDB2LUWConstants {

	/**
	 * One DROP per explain table named by DatabaseUtilsDB2LUW.getExplainTables, the tables that
	 * refer to EXPLAIN_STATEMENT and EXPLAIN_INSTANCE first. A missing table makes its DROP fail;
	 * the caller ignores that and goes on.
	 */
	public static String[] dropExplain_LUW = {
		"DROP TABLE EXPLAIN_DIAGNOSTIC_DATA",
		"DROP TABLE EXPLAIN_DIAGNOSTIC",
		"DROP TABLE EXPLAIN_PREDICATE",
		"DROP TABLE EXPLAIN_ARGUMENT",
		"DROP TABLE EXPLAIN_STREAM",
		"DROP TABLE EXPLAIN_OBJECT",
		"DROP TABLE EXPLAIN_OPERATOR",
		"DROP TABLE EXPLAIN_STATEMENT",
		"DROP TABLE EXPLAIN_INSTANCE"
		};

	/**
	 * The explain tables must have the exact layout of the database release the explains run on,
	 * so they are created by the database's own installer procedure, in the current schema.
	 */
	public static String[] createExplain_LUW = {
		"CALL SYSPROC.SYSINSTALLOBJECTS('EXPLAIN', 'C', CAST(NULL AS VARCHAR(128)), CURRENT SCHEMA)"
		};

	/**
	 * explainQueryForAdvisor finds its rows by query tag and number; this index serves that
	 * lookup and the delete that follows it.
	 */
	public static String[] createIndex_LUW = {
		"CREATE INDEX EXPLAIN_STMT_TAG_IX ON EXPLAIN_STATEMENT (QUERYTAG, QUERYNO)"
		};
}
