package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Aggregation;
import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.cubeservices.metadata.api.MetaObjectBase;
import com.ibm.cubeservices.metadata.api.SQLExpression;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseUtilsDB2LUW extends DatabaseUtils
{	

    /**
     * This value is replaced on every explainQueryForAdvisor call.
     */
    private String mQueryTag = "IBMCS_ADVISOR";		//Query tag to use when explaining queries for advisor usage
	private int mQueryNo = 0;						// Query number to use when explaining queries for advisor usage

	public DatabaseUtilsDB2LUW(Connection pConnection) throws SQLException
	{
		super(pConnection);
	}
	/**
     * Drops the DB2 Explain tables.
     * @throws SQLException
     */
    @Override
    void dropExplainTables() throws SQLException
    {
        // Database statement
        Statement stmt = null;
        String sql;

        stmt = mConnection.createStatement();
        // Errors from individual drops are ignored, so tables that are already missing do not stop
        // the remaining drops.
        for (int i = 0; i < DatabaseUtilsDB2LUWConstants.dropExplain_LUW.length; i++)
        {
            sql = DatabaseUtilsDB2LUWConstants.dropExplain_LUW[i];
            try
            {
                stmt.execute(sql);
            }
            catch (SQLException ex)
            { }
        }
        stmt.executeUpdate("COMMIT");
        stmt.close();
    }
    /**
     * Create the DB2 Explain tables
     * @throws SQLException
     */
    @Override
    public void createExplainTables() throws SQLException
    {
        Statement stmt = null; // Database statement
        String sql = null;

        int i = 0;
        stmt = mConnection.createStatement();

        // The first failing CREATE stops the loop. The thrown exception carries the failing
        // statement as its message and the database error chained after it.
        try
        {
            // Create all explain tables
            for (i = 0; i < DatabaseUtilsDB2LUWConstants.createExplain_LUW.length; i++)
            {
                sql = DatabaseUtilsDB2LUWConstants.createExplain_LUW[i];
                stmt.execute(sql);
            }
        }
        catch (SQLException ex)
        {
            try
            {
                stmt.close();
            }
            catch (Exception stmtEx)
            {
                //ignore
            }
            SQLException advEx = new SQLException(sql);
            advEx.setNextException(ex);
            throw advEx;
        }
        stmt.executeUpdate("COMMIT");
        stmt.close();
        // Index creation runs after the tables are committed, and any errors from it are ignored.
        executeSqlStatements(DatabaseUtilsDB2LUWConstants.createIndex_LUW);
    }

    private void executeSqlStatements(String[] pStatements) throws SQLException
    {
        Statement stmt = null;
        String sql;

        stmt = mConnection.createStatement();
        // Each statement that fails is skipped, and the ones after it still run. Everything is
        // committed once at the end.
        for (int i = 0; i < pStatements.length; i++)
        {
            sql = pStatements[i];
            try
            {
                stmt.execute(sql);
            }
            catch (SQLException ex)
            {
            }
        }
        stmt.executeUpdate("COMMIT");
        stmt.close();
    }
    /**
     * Returns the list of Explain table names.
     * @return List of Explain table names
     */
    @Override
    public List<String> getExplainTables()
    {
        String[] tables = new String[] { "EXPLAIN_ARGUMENT", "EXPLAIN_DIAGNOSTIC", "EXPLAIN_DIAGNOSTIC_DATA",
                "EXPLAIN_INSTANCE", "EXPLAIN_OBJECT", "EXPLAIN_OPERATOR", "EXPLAIN_PREDICATE", "EXPLAIN_STATEMENT",
                "EXPLAIN_STREAM" };
        List<String> tableNameCol = Arrays.asList(tables);
        return tableNameCol;
    }

    /**
     * This is the main method to Explain a query in the environment and return  query cost information.
     * @param sql  The query to explain
     * @return     An Explain result with cost information
     * @throws SQLException
     */
    @Override
    public ExplainPlan explainQueryForAdvisor(String sql) throws SQLException
    {
        // Construct the ExplainResult object
        ExplainPlan explainResult = new ExplainPlan();

        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = mConnection.createStatement();

            // return all explains that happened more recently (all figures out of
            // EXPLAIN_STREAM)

            String exptime = getCurrentTimestamp();
            // This keeps the first 20 characters of the timestamp and sets the six fractional
            // digits to zero. The lower bound in timePredicate is therefore rounded down to the
            // whole second, so explain rows written later in the same second still match.
            exptime = exptime.substring(0, 20) + "000000";
            String timePredicate = "explain_statement.explain_time >= '" + exptime + "'";
            // The tag is built from characters 11-12, 14-15 and 17-18 of the truncated timestamp,
            // followed by characters 20-25. Those last six are always "000000" because of the
            // previous step, so the tag changes at most once per second.
            mQueryTag = "IBMCS" + exptime.substring(11,13) + exptime.substring(14, 16) + exptime.substring(17, 19)
                    + exptime.substring(20, 26);
            // The query number increases on every call on this instance. Together with the tag, it
            // identifies this explain among other explains that share the same second.
            mQueryNo++;
            String tagPredicate = "querytag = '" + mQueryTag + "' and queryno = " + mQueryNo;

            // The tag and number are written into EXPLAIN_STATEMENT. Both follow-up queries and
            // the final delete find this explain's rows only through them.
            sql = "explain plan selection set querytag = '" + mQueryTag + "'" + " set queryno = " + mQueryNo
                    + " for " + sql;
            stmt.execute(sql);

            // get number of rows from the explain_stream
            sql = "select explain_statement.explain_time, explain_statement.querytag, explain_statement.queryno,  explain_stream.stream_count from explain_stream, explain_statement where target_id = 1 and "
                    + tagPredicate
                    + " and "+timePredicate
                    
                    + " and explain_stream.explain_requester = explain_statement.explain_requester"
                    + " and explain_stream.explain_time      = explain_statement.explain_time"
                    + " and explain_stream.source_name       = explain_statement.source_name"
                    + " and explain_stream.source_schema     = explain_statement.source_schema"
                    + " and explain_stream.source_version    = explain_statement.source_version"
                    + " and explain_stream.explain_level     = explain_statement.explain_level"
                    + " and explain_stream.stmtno            = explain_statement.stmtno"
                    + " and explain_stream.sectno            = explain_statement.sectno";
            rs = stmt.executeQuery(sql);

            // If several rows match, the last one read sets the value. If none match, the rows
            // value of ExplainPlan is left at whatever its constructor sets.
            while (rs.next())
            {
                double stream_count = rs.getDouble("stream_count");
                explainResult.setRows(Math.floor(stream_count));
            }
            rs.close();

            // get the estimated cost from the explain_operator
            sql = "select explain_statement.explain_time, explain_statement.querytag, explain_statement.queryno,  explain_operator.total_cost, explain_operator.cpu_cost, explain_operator.io_cost from explain_operator, explain_statement where operator_id = 1 and "
                    + tagPredicate
                    + " and "+timePredicate
                    + " and explain_operator.explain_requester = explain_statement.explain_requester"
                    + " and explain_operator.explain_time      = explain_statement.explain_time"
                    + " and explain_operator.source_name       = explain_statement.source_name"
                    + " and explain_operator.source_schema     = explain_statement.source_schema"
                    + " and explain_operator.source_version    = explain_statement.source_version"
                    + " and explain_operator.explain_level     = explain_statement.explain_level"
                    + " and explain_operator.stmtno            = explain_statement.stmtno"
                    + " and explain_operator.sectno            = explain_statement.sectno";
            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                double total_cost = rs.getDouble("total_cost");
                double cpu_cost = rs.getDouble("cpu_cost");
                double io_cost = rs.getDouble("io_cost");
                explainResult.setCost(total_cost);
                explainResult.setCPUCost(cpu_cost);
                explainResult.setIOCost(io_cost);
            }
            rs.close();

            // Only EXPLAIN_STATEMENT rows with this tag and number are deleted here. The other
            // explain tables are not touched by this method.
            sql = "delete from explain_statement where "+tagPredicate;
            stmt.execute(sql);
        }
        catch (SQLException ex)
        {
            throw ex;
        }
        finally
        {
            // Close ResultSet and Statement if exist
            if (rs != null)
            {
                rs.close();
            }
            if (stmt != null)
            {
                stmt.close();
            }
        }

        return explainResult;
    }

    /**
     * This is an alternative  method to Explain a query and return cost information.
     * @param sql  The query to explain
     * @return     An Explain result with cost information
     * @throws SQLException
     */
    @Override
    public ExplainPlan explainQueryForTesting(String sql) throws SQLException
    {
        // Construct the ExplainResult object
        ExplainPlan explainResult = new ExplainPlan();

        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = mConnection.createStatement();

            // Explain the query
            String myexplainquery = "";
            myexplainquery = sql;
            // This empties EXPLAIN_INSTANCE and EXPLAIN_STATEMENT before the explain, so the
            // unfiltered selects below read only this query's plan.
            stmt.execute("delete from explain_instance ");
            stmt.execute("delete from explain_statement ");
            stmt.execute("explain plan selection for " + myexplainquery);

            // get number of rows from the explain stream
            sql = "select explain_time, stream_count from explain_stream where target_id = 1";
            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                double stream_count = rs.getDouble("stream_count");
                explainResult.setRows(Math.floor(stream_count));
            }
            rs.close();

            // get the estimated cost from the operator table
            sql = "select explain_time, total_cost, cpu_cost, io_cost from explain_operator where operator_id = 1";
            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                double total_cost = rs.getDouble("total_cost");
                double cpu_cost = rs.getDouble("cpu_cost");
                double io_cost = rs.getDouble("io_cost");
                explainResult.setCost(total_cost);
                explainResult.setCPUCost(cpu_cost);
                explainResult.setIOCost(io_cost);
            }
            rs.close();

            // This joins the explained objects with the catalog to find out which tables the plan
            // touches. Every row that qualifies overwrites the MQT name, so when there are
            // several, the last one read is reported.
            sql = "select explain_time, explain_object.object_schema, explain_object.object_name, explain_object.object_type, syscat.tables.type from explain_object, syscat.tables where explain_object.object_schema = syscat.tables.tabschema   and explain_object.object_name = syscat.tables.tabname";

            // The flag starts as false, so it ends up true only if at least one qualifying row is
            // seen below.
            explainResult.setMQTUsed(false);
            // get table information for the summary table.
            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                String tabschema = rs.getString("object_schema").trim();
                String tabname = rs.getString("object_name").trim();
                String object_type = rs.getString("object_type").trim();
                String type = rs.getString("type").trim();
                String fullname = tabschema + "." + tabname;
                // Object type "TA" together with catalog table type "S" is the combination treated
                // here as use of a summary table (MQT).
                if ((object_type.compareTo("TA") == 0) && (type.compareTo("S") == 0))
                {
                    explainResult.setMQTUsed(true);
                    explainResult.setNameOfMQTUsed(fullname);
                }
            }
            rs.close();

        }
        catch (SQLException ex)
        {
            System.out.println(ex.getMessage());
            throw ex;
        }
        finally
        {
            // Close ResultSet and Statement if exist
            if (rs != null)
            {
                rs.close();
            }
            if (stmt != null)
            {
                stmt.close();
            }
        }

        return explainResult;
    }

    /**
     * Tests whether or not a measure is incremental maintainable.
     * @param   pMeasure The relevant measure for which incremental maintainability is to be tested
     * @return boolean Returns true if the measure can be incremental maintained; false, otherwise
     */
    @Override
    public boolean isMeasureIncMaintainable(Measure pMeasure)
    {
        SQLExpression sqlEx;

        // When a measure has an aggregation, only its first aggregation and its first SQL
        // expression are checked.
        if (pMeasure.getAggregationCol().size() >= 1)
        {
            String aggFunction = ((Aggregation) pMeasure.getAggregationCol().get(0)).getFunctionName();

            // check aggr functions
            if (!aggFunction.equals("GROUPING") && !aggFunction.equals("COUNT") && !aggFunction.equals("COUNT_BIG")
                    && !aggFunction.equals("SUM"))
            {
                return false;
            }

            // check DISTINCT
            sqlEx = (SQLExpression) pMeasure.getSQLExpressionCol().get(0);
            // The check is case-insensitive. It looks at the character right after the 8-letter
            // keyword to tell DISTINCT followed by a space, tab or "(" apart from a name that only
            // begins with those letters.
            if (sqlEx.getTemplate().toUpperCase().startsWith("DISTINCT"))
            {
                char nextChar;
                nextChar = sqlEx.getTemplate().charAt(8);
                if (!(nextChar == ' ' || nextChar == '\t' || nextChar == '('))
                {
                    // DISTINCTxxxx is just a measure reference. so it's OK
                    return true;
                }
                else
                {
                    return false;
                }
            }
            return true;
        }


        // check arithmetic functions
        sqlEx = (SQLExpression) pMeasure.getSQLExpressionCol().get(0);
        // Without an aggregation, the expression must have exactly one parameter and no arithmetic
        // or CONCAT. Because the template is searched as plain text, a "-" or "*" anywhere in it,
        // even inside a name, makes the measure count as not maintainable.
        if (sqlEx.getParameterCol().size() != 1) { return false; }

        String template = sqlEx.getTemplate().toUpperCase();
        if (template.contains("+") || template.contains("/") || template.contains("-") || template.contains("*")
                || template.contains("CONCAT"))
        { return false;}

        // a measure built on another measure is maintainable only if that one is
        MetaObjectBase param = sqlEx.getParameterCol().get(0);
        if (param instanceof Measure)
        {
            // The recursion ends at a measure that has an aggregation, or at a parameter that is
            // not a measure. A cycle of measures that refer to each other would recurse without
            // end.
            return isMeasureIncMaintainable((Measure) param);
        }
        return true;
    }

    /**
     * Tests whether or not a measure is queryable against a fact that has been distributed over different partitions.
     * @param pMeasure  measure to be tested
     * @return boolean  Returns true if the measure is queryable; false, otherwise.
     */
    @Override
    public boolean isMeasureDistQueryable(Measure pMeasure)
    {
    	SQLExpression sqlEx;

        // if the measure has no aggregation then check that it only
        // uses other measures and that those measures are queryable
        if (pMeasure.getAggregationCol().size() == 0)
        {
            sqlEx = (SQLExpression) pMeasure.getSQLExpressionCol().get(0);
            for (int i = 0; i < sqlEx.getParameterCol().size(); i++)
            {
                if ((sqlEx.getParameterCol().get(i) instanceof Measure) == false) { return false; }
                if (isMeasureDistQueryable((Measure) sqlEx.getParameterCol().get(i)) == false) { return false; }
            }
            return true;
        }
        else
        {
            String aggFunc = ((Aggregation) pMeasure.getAggregationCol().get(0)).getFunctionName();
            // Only these functions are accepted. The list leaves out AVG, STDDEV and the variance
            // functions.
            boolean measureDistQueryable = (aggFunc.equals("COUNT") || aggFunc.equals("COUNT_BIG")
                    || aggFunc.equals("MAX") || aggFunc.equals("MIN") || aggFunc.equals("SUM"));
            return measureDistQueryable;

        }
    }

    /**
     * Returns a list of supported aggregate functions.
     * @return List of aggregate function names
     */
    @Override
    public List<String> getAggFunctions()
    {
        // returned List of strings
        List<String> aggFuncCol;
        // String array for all supported aggregate functions
        String[] functions;

        functions = new String[] { "AVG", "COUNT", "COUNT_BIG", "MAX", "MIN", "STDDEV", "SUM", "VAR", "VARIANCE" };
        aggFuncCol = Arrays.asList(functions);
        return aggFuncCol;
    }

    /**
     * Update the statistics for a table to make it appear huge (makes the Explain match the real world).
     * @param pSchema Schema name of the table
     * @param pName   Name of the table
     * @throws SQLException
     */
    @Override
    public void makeTableAppearHuge(String pSchema, String pName) throws SQLException
    {
        // List of commands
        List<String> commands = new ArrayList<String>();

        // quotes are doubled so the names stay inside the string literals
        String where = " where tabschema='" + String.valueOf(pSchema).replace("'", "''") + "' and tabname='"
                + String.valueOf(pName).replace("'", "''") + "'";
        // These are fixed catalog statistics: 1,500,000,000 rows and 1,370,000,000 pages. With
        // them, the optimizer costs plans as if the table were large, whatever its real size is.
        String sql = "update sysstat.tables set card=1500000000, npages=1370000000, fpages=1370000000" + where;
        commands.add(sql);
        runCommandScript(commands);
    }

    /**
     * Returns the cardinality of a table.
     * @param pTableId  name of the table whose cardinality is required
     * @return long     cardinality of the table
     * @throws SQLException
     */
    @Override
    public long getTableCardinality(String pTableId) throws SQLException
    {
        long card = 0;
        // pTableId must contain a "." followed by the table name. The schema is the part before
        // the first dot and the name is everything after it, so "S.T.X" gives schema "S" and name
        // "T.X". Without a dot, indexOf returns -1 and substring throws an exception.
        String tableSchema = pTableId.substring(0, pTableId.indexOf("."));
        String tableName = pTableId.substring(pTableId.indexOf(".") + 1);
        String select = "SELECT CARD FROM SYSCAT.TABLES";
        String where = " WHERE " + "TABSCHEMA=? AND TABNAME=?";
        String sql = select + where;
        PreparedStatement stmt = mConnection.prepareStatement(sql);
        stmt.setString(1, tableSchema);
        stmt.setString(2, tableName);
        ResultSet rs = stmt.executeQuery();
        // The return value of next() is not checked, so a table that is missing from the catalog
        // makes getLong fail instead of returning 0.
        rs.next();
        // The catalog reports CARD as -1 when statistics have not been collected, and this value
        // is passed through unchanged.
        card = rs.getLong(1);
        rs.close();
        stmt.close();
        return card;
    }

    /**
     * Returns the size (in KB) of the given table.
     * @param pTableId  name of the table whose size is required
     * @return long     size of the table
     * @throws SQLException
     */
    @Override
    public long getTableSize(String pTableId) throws SQLException
    {
        long size = 0;
        String tableSchema = pTableId.substring(0, pTableId.indexOf("."));
        String tableName = pTableId.substring(pTableId.indexOf(".") + 1);
        // The page size is divided by 1024 before the multiplication. For example, 4096-byte pages
        // with 250 pages give 4 × 250 = 1000 KB. Negative FPAGES, which means no statistics, count
        // as 0.
        String select = "SELECT SUM((TS.PAGESIZE/1024)*(CASE WHEN T.FPAGES<0 THEN 0 ELSE T.FPAGES END))";
        String from = " FROM SYSCAT.TABLES T, SYSCAT.TABLESPACES TS";
        String where = " WHERE (T.TBSPACE = TS.TBSPACE) AND ";
        String wheretable = "(T.TABSCHEMA=? AND T.TABNAME=?)";
        String sql = select + from + where + wheretable;
        PreparedStatement stmt = mConnection.prepareStatement(sql);
        stmt.setString(1, tableSchema);
        stmt.setString(2, tableName);
        ResultSet rs = stmt.executeQuery();
        // SUM with no matching rows still returns one row containing NULL, and getLong turns that
        // NULL into 0.
        rs.next();
        size = rs.getLong(1);
        rs.close();
        stmt.close();
        return size;
    }

    /**
     * Returns the number of partitions of the specified tablespace
     * @param pTablespaceName name of the tablespace to be queried
     * @return +ve value indicating the number of partitions of the specified tablespace if found
     *         0, if the tablespace is not found <br>
     *
     */
    @Override
    public int getTablespacePartitionCount(String pTablespaceName) throws SQLException
    {
        // Partition count for the specified tablespace
        int ptncount = 0;
        String select = "SELECT SYSCAT.TABLESPACES.DBPGNAME, COUNT(*) AS PARTITION_COUNT";
        String from = " FROM SYSCAT.TABLESPACES, SYSCAT.DBPARTITIONGROUPDEF";
        // The count is the number of partition definitions in the tablespace's partition group. An
        // unknown tablespace gives no row at all, so the result stays 0.
        String where = " WHERE SYSCAT.TABLESPACES.DBPGNAME = SYSCAT.DBPARTITIONGROUPDEF.DBPGNAME AND TBSPACE = ?";
        String group = " GROUP BY SYSCAT.TABLESPACES.DBPGNAME";
        // SQL statement to be executed
        String sql = select + from + where + group;
        // Indicates whether specified tablespace exists or not
        boolean exists = false;
        // Statement for executing queries
        PreparedStatement stmt = mConnection.prepareStatement(sql);
        stmt.setString(1, pTablespaceName);
        // Result set obtained after executing statement
        ResultSet rs = stmt.executeQuery();

        exists = rs.next();
        if (exists)
        {
            ptncount = rs.getInt(2);
        }
        rs.close();
        stmt.close();
        return ptncount;
    }

}
