/*
 * Gives the advisor its DB2 for z/OS database access: it builds and drops the EXPLAIN tables,
 * explains queries to read the optimizer's cost, row and MQT estimates, and answers which measures
 * and aggregate functions the advisor may use. Every method works through the inherited
 * mConnection, and table creation and the table list branch on the inherited mZOSVersion, with 9
 * and 8 as the only versions given their own statements. Both explain methods read
 * DSN_DETCOST_TABLE, and the testing path also reads PLAN_TABLE, so those tables must exist before
 * either runs. The query-number counter is the only state this class adds.
 */
package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.cubeservices.metadata.api.SQLExpression;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

public class DatabaseUtilsDB2ZOS extends DatabaseUtils {

    /**
     * Per-instance counter; explainQueryForAdvisor increments it before use, so the first explain
     * runs as query 10000001, the next as 10000002, and so on.
     */
    private int mQueryNo = 10000000;
    
    /**
     * Create an instance of the database utilities for the indicated database.
     * @param pConnection Connection to the database.
     */
    public DatabaseUtilsDB2ZOS(Connection pConnection) throws SQLException {
        super(pConnection);
    }

    /**
     * Drop the EXPLAIN tables.
     */
    @Override
    void dropExplainTables() throws SQLException {
        // Each drop runs on its own, and a failure (for example a table that is not there) is
        // swallowed so the rest still run. The z91 drop list is used whatever mZOSVersion is.
        Statement stmt = mConnection.createStatement();
        for (int i = 0; i < DatabaseUtilsDB2ZOSConstants.dropTable_z91.length; ++i) {
            String sql = DatabaseUtilsDB2ZOSConstants.dropTable_z91[i];
            try {
                stmt.execute(sql);
            } catch (SQLException ex) {
                // ignore the exception, so that it continues
            }
        }
        stmt.executeUpdate("COMMIT");
        stmt.close();
    }

    /**
     * Create the Explain Tables.
     */
    @Override
    public void createExplainTables() throws SQLException {
        // Defaults to the z91 table DDL, so a version other than 8 or 9 runs no database or
        // tablespace statements but still creates the z91 tables.
        String []explainTables = DatabaseUtilsDB2ZOSConstants.createTable_z91;
	    if (mZOSVersion == 9)
	    {
	        // Database, its grants, tablespace, then its grants all run and commit before any
	        // table DDL below; executeSqlStatements lets objects that already exist pass.
	        executeSqlStatements(DatabaseUtilsDB2ZOSConstants.createDB_z91);
	        executeSqlStatements(DatabaseUtilsDB2ZOSConstants.grantDB_z91);
	        executeSqlStatements(DatabaseUtilsDB2ZOSConstants.createTS_z91);
	        executeSqlStatements(DatabaseUtilsDB2ZOSConstants.grantTS_z91);
	        explainTables = DatabaseUtilsDB2ZOSConstants.createTable_z91;
	    } else if (mZOSVersion == 8) 
	    {
	        executeSqlStatements(DatabaseUtilsDB2ZOSConstants.createDB_z81);
	        executeSqlStatements(DatabaseUtilsDB2ZOSConstants.grantDB_z81);
	        executeSqlStatements(DatabaseUtilsDB2ZOSConstants.createTS_z81);
	        executeSqlStatements(DatabaseUtilsDB2ZOSConstants.grantTS_z81);
	        explainTables = DatabaseUtilsDB2ZOSConstants.createTable_z81;
	    }
	    
        Statement stmt = mConnection.createStatement();
            // Unlike executeSqlStatements, any failure here stops creation at once. The
            // SQLException message is the failing statement, and the driver error is chained
            // behind it.
            for (int i = 0; i < explainTables.length; ++i) {
                String sql = explainTables[i];
                try {
                    stmt.execute(sql);
                } catch (SQLException ex) {
                    try {
                        stmt.close();
                    } catch (SQLException stmtEx) {
                        // squelch errors while closing
                    }
                    SQLException advEx = new SQLException(sql);
                    advEx.setNextException(ex);
                    throw advEx;                    
                }
            }
            // The commit is reached only when every table statement succeeded.
            stmt.executeUpdate("COMMIT");
            stmt.close();
		
		// Indexes are created only after the tables are committed, and only for versions 9 and 8.
		if (mZOSVersion == 9) {
	    	executeSqlStatements(DatabaseUtilsDB2ZOSConstants.createIndex_z91);
		} 
		else if (mZOSVersion == 8)
		{
            executeSqlStatements(DatabaseUtilsDB2ZOSConstants.createIndex_z81);
		}
    }

    /**
     * Execute some SQL statements.
     * @param pStatements Statements to be executed.
     */
    private void executeSqlStatements(String [] pStatements) throws SQLException {
    	// Runs all statements on one Statement. Error code -601 is skipped and the loop goes on,
    	// so rerunning creation still reaches the commit. Any other error closes the statement and
    	// rethrows with the failing SQL as the message.
    	Statement stmt = mConnection.createStatement();
        for (int i = 0; i < pStatements.length; ++i) {
            String sql = pStatements[i];
            try {
                stmt.execute(sql);
            } catch (SQLException ex) {
                if ( ex.getErrorCode() != -601 ) {
                    // Allow for duplicate DB/TS remain from previous explain table creation
                    // but throw all other exceptions.
                    try {
                        stmt.close();
                    } catch (SQLException stmtEx) {
                        // squelch errors while closing
                    }
                                        
                    SQLException advEx = new SQLException(sql);
                    advEx.setNextException(ex);
                    throw advEx;
                }
            }
        }
        stmt.executeUpdate("COMMIT");
        stmt.close();
    }
    
    /**
     * Get the list of EXPLAIN tables.
     * @return List of EXPLAIN table names, excluding the schema of the tables.
     */
    @Override
    public List<String> getExplainTables() {
        // Version 8 gets 21 names and every other version gets 14. Arrays.asList returns a
        // fixed-size list, so callers can read or replace entries but not add or remove them.
        if( mZOSVersion == 8 ){
            String[] tables = { "PLAN_TABLE", "DSN_STATEMNT_TABLE", "DSN_FUNCTION_TABLE",
                "DSN_PREDICAT_TABLE", "DSN_STRUCT_TABLE", "DSN_PGROUP_TABLE",
                "DSN_PTASK_TABLE", "DSN_FILTER_TABLE", "DSN_DETCOST_TABLE",
                "DSN_SORT_TABLE", "DSN_SORTKEY_TABLE", "DSN_PGRANGE_TABLE",
                "COST_TABLE", "STORAGE_TABLE", "RESOURCE_TABLE",
                "ESTIMATES_TABLE", "TABSTATS_TABLE", "COLSTATS_TABLE",
                "IDXSTATS_TABLE", "DSN_VIEWREF_TABLE", "DSN_STATEMENT_CACHE_TABLE"};
            List<String> tableNameCol = Arrays.asList(tables);
            return tableNameCol;
        }else{
            String[] tables = { "PLAN_TABLE", "DSN_STATEMNT_TABLE", "DSN_FUNCTION_TABLE",
                "DSN_PREDICAT_TABLE", "DSN_STRUCT_TABLE", "DSN_PGROUP_TABLE",
                "DSN_PTASK_TABLE", "DSN_FILTER_TABLE", "DSN_DETCOST_TABLE",
                "DSN_SORT_TABLE", "DSN_SORTKEY_TABLE", "DSN_PGRANGE_TABLE",
                "DSN_VIEWREF_TABLE", "DSN_QUERY_TABLE" };
            List<String> tableNameCol = Arrays.asList(tables);
            return tableNameCol;
        }
    }
    
    /**
     * Explain a query & return an explain plan.
     * @param pQuery SQL query to be explained.
     * @return Explain plan for the query.
     */
    @Override
    public ExplainPlan explainQueryForAdvisor(String pQuery) throws SQLException {
        ExplainPlan explain = new ExplainPlan();
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "";
        try {
            stmt = mConnection.createStatement();
            String explainTime = getCurrentTimestamp();
            // Keeps the first 20 characters of the captured timestamp and appends six zeros,
            // giving a lower bound for explain_time. getCurrentTimestamp must return at least 20
            // characters or substring throws.
            explainTime = explainTime.substring(0, 20) + "000000";
            String timePredicate = "dsn_detcost_table.explain_time >= '" + explainTime + "'";
            // Incrementing first gives each explain from this instance its own query number.
            // Together with the time bound, this keeps the select from picking up rows left by
            // earlier explains.
            mQueryNo++;
            String qNoPredicate = "dsn_detcost_table.queryno = " + mQueryNo;
            
            // SET QUERYNO tags the rows this explain writes, so the select below can find them by
            // number.
            sql = "explain plan set queryno = " + mQueryNo + " for " + pQuery;
            stmt.execute(sql);


            sql = "select dsn_detcost_table.compcard, " +
                  "dsn_detcost_table.compcost, " +
                  "dsn_detcost_table.compiocost, " +
                  "dsn_detcost_table.compcpucost, " +
                  "dsn_detcost_table.queryno, " +
                  "dsn_detcost_table.explain_time " + 
                  "from dsn_detcost_table where " + qNoPredicate + " and " + timePredicate;
            rs = stmt.executeQuery(sql);            
            // If several rows match, the last one's values win. If none match, the plan keeps its
            // zero defaults.
            while (rs.next()) {
                double compcard = rs.getFloat("compcard");
                // Cardinality is read as a float and floored, so 12.7 estimated rows becomes 12.0.
                explain.setRows(Math.floor(compcard));
            
                float total_cost = rs.getFloat("compcost");
                float io_cost = rs.getFloat("compiocost");
                float cpu_cost = rs.getFloat("compcpucost");
        
                explain.setCost(total_cost);
                explain.setIOCost(io_cost);
                explain.setCPUCost(cpu_cost);
                
            }
            rs.close();
        } catch (SQLException ex) {
            throw ex;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        return explain; 
    }

    /**
     * Explain a query & return an explain plan.
     * @param pQuery SQL query to be explained.
     * @return Explain plan for the query.
     */
    @Override
    public ExplainPlan explainQueryForTesting(String pQuery) throws SQLException {

        // Get execution plan
        ExplainPlan explain = new ExplainPlan();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // The selects below have no query-number or time filter, so they read every row
            // present after clearExplainTables.
            clearExplainTables();
            stmt = mConnection.createStatement();
            // Plain EXPLAIN without SET QUERYNO, unlike the advisor path.
            stmt.execute("explain plan for " + pQuery);
            String sql = "";
            sql = "SELECT COMPCARD, COMPCOST, EXPLAIN_TIME FROM DSN_DETCOST_TABLE";
            rs = stmt.executeQuery(sql);
            // Values are read as strings and parsed, with no flooring. As in the advisor path, the
            // last row read decides the plan's rows and cost.
            while (rs.next()) {
                double compcard = Double.parseDouble(rs.getString("COMPCARD"));
                double compcost = Double.parseDouble(rs.getString("COMPCOST"));
                explain.setRows(compcard);
                explain.setCost(compcost);
            }
            rs.close();

            sql = "SELECT QUERYNO, QBLOCKNO, PLANNO, METHOD, CREATOR, TNAME, ACCESSTYPE, TIMESTAMP, TABLE_TYPE FROM PLAN_TABLE";
            // Reset before the scan, so the flag ends true only if some PLAN_TABLE row has table
            // type M.
            explain.setMQTUsed(false);
            rs = stmt.executeQuery(sql);            
            
            while (rs.next()) {
                String schema = rs.getString("creator").trim();
                String name = rs.getString("tname").trim();
           
                // A null table_type becomes an empty string so compareTo below can run on every
                // row.
                String tableType = rs.getString("table_type");   
                if( tableType == null ){
                    tableType = "";
                }
                String fullname = schema + "."+ name;
                // For an M row the name is creator and tname, each trimmed and joined by a dot, so
                // "S " and "T " give "S.T". If several MQTs appear, the last one read is kept.
                if( tableType.compareTo("M") == 0 ){
                    explain.setMQTUsed(true);
                    explain.setNameOfMQTUsed(fullname);
                }        
            }
            rs.close();

        } catch (SQLException ex) {
            // Prints the message and the failing query to standard output, then rethrows the same
            // exception.
            System.out.println("ERROR: " + ex.getMessage());
            System.out.println(pQuery);
            throw ex;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        return explain;
    }

    /**
     * Return true if the measure is incrementally maintainable.
     */
    @Override
    public boolean isMeasureIncMaintainable(Measure pMeasure) {
        // DB2 for z/OS does not support immediate MQTs.
        
        return false;
    }

    /**
     * Return true if the measure can be determined via distributed query.
     */
    @Override
    public boolean isMeasureDistQueryable(Measure pMeasure) {
        // Default is that Measures can be determined via distributed query.
        if (pMeasure.getAggregationCol().size() == 0) {
            // A measure with no aggregations is judged by the parameters of its first SQL
            // expression. It is distributable only if every parameter is a Measure that is
            // distributable in turn, checked recursively. A measure whose expression has no
            // parameters returns true.
            SQLExpression sqlEx = (SQLExpression)pMeasure.getSQLExpressionCol().get(0);
            for (int i = 0; i < sqlEx.getParameterCol().size(); ++i) {
                if (!(sqlEx.getParameterCol().get(i) instanceof Measure)) return false;
                if (!isMeasureDistQueryable((Measure)sqlEx.getParameterCol().get(i))) {
                    return false;
                }
            }
            return true;
        }
        // A measure with aggregations is judged only by the template of its first SQL expression,
        // compared without regard to case.
        String template = ((SQLExpression)pMeasure.getSQLExpressionCol().get(0)).getTemplate();        
        if(template.toUpperCase().startsWith("DISTINCT")){
            // Index 8 is the character right after the eight letters of DISTINCT. "DISTINCT(X)"
            // and "distinct x" give false, while "DISTINCTX" gives true because DISTINCT is not a
            // separate keyword there.
            char next = template.charAt(8);
            if( next != ' ' && next != '\t' && next != '(' ){
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }
    
    /**
     * Get the list of aggregation functions.
     * @return List of aggregation functions.
     */
    @Override
    public List<String> getAggFunctions() { 
        // Nine function names in a fixed-size list built by Arrays.asList.
        String[] functions = { "AVG", "COUNT", "COUNT_BIG", "MAX", "MIN",
            "STDDEV", "SUM", "VAR", "VARIANCE" };
        List<String> aggFuncCol = Arrays.asList(functions);
        return aggFuncCol;        
    }    

    /**
     * Make the specified table appear huge to the database. Does nothing on this database.
     */
    @Override
    public void makeTableAppearHuge(String pSchema, String pName) throws SQLException {
    }

}
