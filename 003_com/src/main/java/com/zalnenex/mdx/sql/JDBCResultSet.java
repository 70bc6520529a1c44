package com.zalnenex.mdx.sql;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ICUStringUtils;
import com.ibm.cubeservices.mdx.common.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * This class encapsulates access to a list of rows, accessing the list sequentially, and
 * having various of functions to get the column names and other metadata.
 * It uses a statement to store the pointer to the JDBC result set made by executing a query.
 */
public class JDBCResultSet {

    private static final Common common = Common.getInstance();
    private Session             mSession;

    /** Java JDBC result set for the current query */
    private ResultSet mResultSet;

    /** Java SQL statement into which this result set will stream data */
    private Statement mStatement;

    /** Number of columns being returned in all result set rows */
    private int numberOfColumnsFromDb;

    /** Objects describing the column characteristics for all columns in the result set rows */
    private ColumnInfo[] columnInfoInDB;

    /**
     * Nine digits always fit an int; ten digits may not, since 9,999,999,999 exceeds
     * 2,147,483,647.
     */
    private static final int MAX_DIGITS_IN_AN_INT = 9;

    /** Flag indicating whether or not the stream of JDBCResultRows has more rows to be retrieved. */
    private boolean mHasMoreFlag;

    /** Flag indicating whether the mHasMoreFlag value is current (true) or not (false) */
    private boolean mHasMoreFlagIsValid = false;

    /** The max number of rows to be retrieved for a drillthrough (does not need to be used for other query types). */
    private int mMaxRows = -1;

    /** The number of rows that have been retrieved for a drillthrough. */
    private int rowcount = 0;

    /**
     * Construct a JDBCResultSet and execute the given query.  This constructor
     * is only useful when just one query is going to be executed against the given JDBCConnectionWrapper object.
     */
    public JDBCResultSet(IJDBCConnection connection, String query) throws CubeException {
        // Execute the query
        JDBCexecuteQuery(connection, query);
    }

    /**
     * Construct a JDBCResultSet that will handle execution of multiple queries for the associated JDBCConnectionWrapper object.
     */
    public JDBCResultSet() {}

    /**
     * Execute the given query using the connection and initialize column metadata for the corresponding JDBC result
     * set.
     * @param query The query to execute.
     * @return The result set
     * @throws CubeException
     */
	public JDBCResultSet executeQuery(IJDBCConnection connection, String query) throws CubeException{
        // Execute the query
        JDBCexecuteQuery(connection, query);            
		return(this);
	}
	

    /**
     * Set the maximum number of rows for a drillthrough.
     * @param num Maximum number of rows.
     */
    public void setMaxRowsForDrillThrough(int num) { mMaxRows = num; }

    /**
     * Throw CancelException if session cancelled
     * @throws CubeException
     */
    private void exceptOnQueryCancel() throws CubeException.CancelException {
        // Reads the field, which JDBCexecuteQuery assigns from the current session.
        Session s = mSession;

        if (s != null && s.isFlaggedCancelled()) {
            // Reset the cube context because we will be throwing away this connection.
            s.resetCubeContext();
            throw(new CubeException.CancelException(s));
        }
    }

    /**
     * Perform a SQL statement query that returns a result set, whose result
     * set cursor is forward-only. If running in a session, the current statement
     * is squirreled away in the session for use by the query cancel code.
     * @param query The query to execute.
     * @throws CubeException
     */
    public void JDBCexecuteQuery(IJDBCConnection connection, String query) throws CubeException {
    	// Stores the current session in the field mSession for the cancel checks.
    	mSession = common.getLocal();

        try {
            mStatement = connection.getStatement();

            //provide session/user info to DB and cube server for debugging and monitoring
            if (mSession != null) {
                String username = mSession.getUserName();
                connection.setDB2ClientUser(username);

                String info = "CubeServername:" + common.getServerName() + " Session-id:" + mSession.getId();
                connection.setDB2ClientApplicationInformation(info);
            }

            if (mSession != null) {
                // Publishing the statement lets cancel code in another thread call cancel on it
                // while executeQuery blocks.
                mSession.setSQLstatement(mStatement);

                // Cancel the statement we are about to execute if the session was
                // cancelled while creating the statement
                if (mSession != null && mSession.isFlaggedCancelled()) {
                    // Reset the cube context because we will be throwing away this connection.
                    mSession.resetCubeContext();
                    throw(new CubeException.CancelException(mSession));
                }
            }

            // Replaces any previous statement and result set without closing them.
            mResultSet = mStatement.executeQuery(query);

            if (mSession != null) {
                // Cleared on success, on error and in finally, so cancel code never holds a
                // finished statement.
                mSession.setSQLstatement(null);
            }

            // Initialize column information from result set metadata
            initializeColumnInfo();
        }
        catch (SQLException e) {
            if (mSession != null) {
                mSession.setSQLstatement(null);
            }

            String dbProdName = null;


            /** hard code DB2 UDB error for long string */
            try {
                Connection c = mStatement.getConnection();
                dbProdName = c.getMetaData().getDatabaseProductName();

                // DB2 error -134 with state 42907 is reported as a string-too-long error; these
                // checks run only for DB2 product names.
                if (e.getErrorCode() == -134 && e.getSQLState().equals("42907") && dbProdName.startsWith("DB2")) {
                    throw (new CubeException.DB2UDBStringDataTooLongException());
                }
                // DB2 error -107 with state 42622 is reported as an alias-too-long error.
                if (e.getErrorCode() == -107 && e.getSQLState().equals("42622") && dbProdName.startsWith("DB2")) {
                    throw (new CubeException.DB2UDBAliasTooLongException());
                }
            } catch (SQLException sqle) {
            	//don't want to mask original sql exception
            }

            throw(new CubeException.UnexpectedException(e));
        }
        finally {
            if (mSession != null) {
                mSession.setSQLstatement(null);
            }
        }
    }

    /**
     * Based on the metadata for a JDBC result set column (number 1..column_count), determine which of our
     * JDBCResultSet Column Types best represents the underlying data. This "mapping" is made based solely
     * on the difference in JDBC data types and various of metadata canned values. For some column
     * data types, other metadata attributes are taken into consideration.
     * @param column index of JDBC result set column for which a result set type is to be returned
     * @param metaData JDBC result set metadata for the target result set
     * @return JDBCResultSet column type corresponding to the JDBC data type given by the column
     * @throws java.sql.SQLException
     */
    private static ColumnInfo getMetadataColumnType(int column, ResultSetMetaData metaData)
            throws SQLException {
        int type = metaData.getColumnType(column);
        int scale;
        int precision;
        ColumnInfo columnInfo = null;
        // Maps the JDBC type to the ColumnInfo that getNextRow switches on, so each returned type
        // needs a case there.
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.BIT:
            case Types.BINARY:
            case Types.OTHER:
            case Types.BLOB:
            case Types.CLOB:
                columnInfo = ColumnInfo.getColumnInfo(type);
                break;

            // Numeric types
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Get the scale and precision.
                {
                    scale = metaData.getScale(column);
                    precision = metaData.getPrecision(column);
                    // Columns with scale zero are treated as integer typed;
                    // BIGINT when the precision does not fit in an int.
                    if (scale == 0 && precision != 0) {
                        if (precision > MAX_DIGITS_IN_AN_INT) {
                            type = Types.BIGINT;
                            columnInfo = new ColumnInfo(type,precision,scale);
                        } else {
                            type = Types.INTEGER;
                            columnInfo = (ColumnInfo.getColumnInfo(type));
                        }
                    } else {
                    columnInfo = new ColumnInfo(type,precision,scale);		
                    }
                }
                break;
            case Types.SMALLINT:
                columnInfo = (ColumnInfo.getColumnInfo(type));
                break;
            case Types.BIGINT:
                // BIGINT keeps its precision and scale so getNextRow can turn it into DECIMAL with
                // that precision.
                precision = metaData.getPrecision(column);
                scale = metaData.getScale(column);
                columnInfo = new ColumnInfo(type, precision, scale);
                break;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
            case Types.TINYINT:
            case Types.INTEGER:
                columnInfo = (ColumnInfo.getColumnInfo(type));
                break;

            default:
                columnInfo = (ColumnInfo.getColumnInfo(type));


        }
        return(columnInfo);
    }

    /**
     * Return "column metadata" for all of the columns in the result set associated with this object.
     * @return An array of ColumnInfo objects describing the columns in the result set.
     * @throws CubeException.UnexpectedException
     */
    public ColumnInfo[] getColumnTypes() throws CubeException.UnexpectedException {
        return(columnInfoInDB);
    }

    /**
     * Initialize column metadata for the current JDBC result set.
     * @throws CubeException.UnexpectedException
     */
    private void initializeColumnInfo() throws CubeException.UnexpectedException {
        ResultSetMetaData md = null;
        try {
            md = mResultSet.getMetaData();
            numberOfColumnsFromDb = md.getColumnCount();

            // store columns metadata locally
            columnInfoInDB = new ColumnInfo[numberOfColumnsFromDb];
            for (int idx = 0; idx < numberOfColumnsFromDb; ++idx) {
                columnInfoInDB[idx] = getMetadataColumnType(idx + 1, md);
            }
        } catch (SQLException e) {
            throw new CubeException.UnexpectedException(e);
        }
    }

    /** Determine if the current JDBC result set has more rows to be fetched.
     * @return True if result set has more rows, else false.
     * @throws CubeException.UnexpectedException */
    public boolean hasMoreRows() throws CubeException.UnexpectedException {
        //if there's no resultSet, return false
        if (mResultSet == null) {
            return false;
        }

        // If the result set has more rows flag is already valid, return the value of the flag.
        if (mHasMoreFlagIsValid) return mHasMoreFlag;

        // Otherwise, have the JDBC result set try to fetch another row and return the results
        try {
            // With a drillthrough limit, stops and closes the statement once mMaxRows rows have
            // been fetched; a limit of 0 or less means no limit.
            if ((mMaxRows > 0) && (rowcount >= mMaxRows)) {
                mStatement.close();
                mResultSet = null;
                return(false);
            }

            mHasMoreFlag = mResultSet.next();

            // Set flag indicating has more rows is valid and return has more rows results
            mHasMoreFlagIsValid = true;
            // Counts each call to next, including the last one that finds no row.
            ++rowcount;

            if (!mHasMoreFlag) {
                // Closes the statement on exhaustion, so column name methods fail after the last
                // row.
                mStatement.close();
                mResultSet = null;
            }

            return(mHasMoreFlag);
        }
        catch (SQLException se) {
            throw(new CubeException.UnexpectedException(se));
        }
    }

    /** Retrieves the next row from the current JDBC result.
     * @param row An array which will hold the result row.
     * @throws CubeException.UnexpectedException
     * @throws CubeException.CancelException */
    public void getNextRow(Object[] row) throws CubeException.UnexpectedException, CubeException.CancelException {
        // Strings are not trimmed.
        getNextRow(row, false);
    }

    /** Retrieves the next row from the current JDBC result.
     * <p>
     * If a new row contains data which matches the existing row, then the existing value in the Row objects is
     * kept unchanged.
     * @param row An array which will hold the result row.
     * @throws CubeException.UnexpectedException
     * @throws CubeException.CancelException */
    public void getNextRow(Object[] row, boolean trimStrings) throws CubeException.UnexpectedException, CubeException.CancelException {
        // Call hasMoreRows first; this reads the row at the current cursor position.
        exceptOnQueryCancel();

        // Flag indicating has more row is no longer valid
        mHasMoreFlagIsValid = false;

        Object value;
        boolean bval;
        int intval;
        float floatval;
        double doubleval;

        try {
            for (int dbIndex = 1; dbIndex <= numberOfColumnsFromDb; ++dbIndex) {
                switch (columnInfoInDB[dbIndex - 1].getColumnType()) {

                    case Types.INTEGER:
                    case Types.TINYINT:
                    case Types.SMALLINT:
                        intval = mResultSet.getInt(dbIndex);
                        // A value equal to what the array already holds is left untouched, so the
                        // array can be reused row to row and unchanged objects stay identical.
                        if (row[dbIndex - 1] == null || mResultSet.wasNull() || ((Integer) row[dbIndex - 1]).intValue() != intval)
                            value = Integer.valueOf(intval);
                        else
                            continue;
                        break;

                    case Types.FLOAT:
                    case Types.DOUBLE:
                        doubleval = mResultSet.getDouble(dbIndex);
                        if (row[dbIndex - 1] == null || mResultSet.wasNull() || ((Double) row[dbIndex - 1]).doubleValue() != doubleval)
                            value = new Double(doubleval);
                        else
                            continue;
                        break;

                    case Types.REAL:
                        floatval = mResultSet.getFloat(dbIndex);
                        if (row[dbIndex - 1] == null || mResultSet.wasNull() || ((Float) row[dbIndex - 1]).floatValue() != floatval)
                            value = new Float(floatval);
                        else
                            continue;
                        break;

                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        value = mResultSet.getBigDecimal(dbIndex);
                        if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value)) {
                            break;
                        }
                        else
                            continue;

                    case Types.BIGINT:
                        value = mResultSet.getBigDecimal(dbIndex);

                        // a BIGINT value with fractional digits turns the column into DECIMAL
                        if (value != null) {
                            // A BIGINT column whose value has fractional digits is switched to
                            // DECIMAL for the following rows; getColumnTypes then reports DECIMAL
                            // with scale 2 for a value such as 12.34.
                            int realScale = ((BigDecimal) value).scale();
                            if (realScale > 0) {
                                ColumnInfo oldColumnInfo = columnInfoInDB[dbIndex - 1];
                                columnInfoInDB[dbIndex - 1] = new ColumnInfo(Types.DECIMAL, oldColumnInfo.getPrecision(), realScale);
                            }
                        }

                        if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value)) {
                            break;
                        }
                        else
                            continue;

                    case Types.BIT:
                        bval = mResultSet.getBoolean(dbIndex);

                        if (row[dbIndex - 1] == null || ((Boolean) row[dbIndex - 1]).booleanValue() != bval)
                            value = Boolean.valueOf(bval);
                        else
                            continue;
                        break;

                    // *********** String types ***********
                    case Types.CHAR:
                    case Types.VARCHAR:
                         value = mResultSet.getString(dbIndex);
                               if(trimStrings && value!=null)
                               {
                                   value=ICUStringUtils.trimTrailing(value.toString());
                               }

                        if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value))
                        {
                        	                        
                        	break;                        	
                        }
                        continue;

                    case Types.LONGVARCHAR:
                        value=null;
                        // LONGVARCHAR is read through the character stream in 1024-char chunks
                        // into one string.
                        Reader stream=mResultSet.getCharacterStream(dbIndex);
                        char[] buffer= new char[1024];
                        StringBuffer sb=new StringBuffer();

                        for (int numRead; stream != null && (numRead = stream.read(buffer)) != -1;) {
                            sb.append(buffer, 0, numRead);

                        }
                        value = (stream == null) ? null : sb.toString();

                        if(trimStrings && value!=null)
                        {
                            value=ICUStringUtils.trimTrailing(value.toString());
                        }
                        if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value))
                        {
                            break;
                        }
                        continue;

                    // ********** Date and time types
                    case Types.DATE:

                        value = mResultSet.getDate(dbIndex);

                        if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value)) {
                            break;
                        } else
                            continue;

                    case java.sql.Types.TIME:

                        value = mResultSet.getTime(dbIndex);
                        if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value)) {
                            break;
                        } else
                            continue;

                    case java.sql.Types.TIMESTAMP:

                        value = mResultSet.getTimestamp(dbIndex);
                        if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value)) {
                            break;
                        } else
                            continue;
                        case Types.CLOB:
                        	value = mResultSet.getString(dbIndex);
                        	if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value)) {
                        		 break;
                        	} else
                        		continue;
                        case Types.BLOB:	
                        	value = mResultSet.getBytes(dbIndex);
                        	// Arrays compare by identity with equals, so a new byte array always
                        	// replaces the previous one.
                        	if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value)) {
                        		 break;
                        	} else
                        		continue;
                        case Types.OTHER:
                        	// OTHER columns are never read and always come out null.
                        	value = null;
                        	break;
                        
                    default:
                	value = mResultSet.getBytes(dbIndex);
                	if (row[dbIndex - 1] == null || !row[dbIndex - 1].equals(value)) {
               		 break;
                	} else
                		continue;
                }

                // SQL NULL values are stored as null
                if (mResultSet.wasNull())
                    value = null;

                row[dbIndex - 1] = value;
            }
        }
        catch (SQLException e) {
            throw(new CubeException.UnexpectedException(e));
        }
        catch (IOException e) {
            throw new CubeException.UnexpectedException(e);
        }
    }

    public void printAllRows() throws CubeException {
        dumpRowsToStream(System.out);
    }

    /** For debugging purposes, dump all of the result set columns and rows to the given file name. The
     * columns are separated by tabs and the rows by newline.
     * @param filename Name of the file to dump result set to. */
    public void dumpDrillThroughData(String filename) throws CubeException {

        FileOutputStream fout = null;
        try {
            File f = new File(filename);
            // The file is overwritten, not appended to.
            fout = new FileOutputStream(f, false /*do not append... always overwrite*/);
            PrintStream fstream = new PrintStream(fout);
            dumpRowsToStream(fstream);
        } catch (Exception e) {
            throw new CubeException.UnexpectedException(e);
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                throw new CubeException.UnexpectedException(e);
            }
        }
    }

    /**
     * The method to dump data to a given stream. Called by either the dumpDrillThroughData(String)
     * or the printAllRows() method.
     * @param out The stream to where data is to be dumped.
     */
    private void dumpRowsToStream(PrintStream out) throws CubeException {
        // Consumes the result set; after dumping, no rows remain for other readers.
        Object[] rowData = new Object[getColumnTypes().length];
        String columns = getColumnNames();
        out.println(columns);
        while (hasMoreRows()) {
            // Trailing blanks are trimmed so they do not show in the dump.
            getNextRow(rowData, true);
            String rowString = "";
            for (int i = 0; i < rowData.length; i++) {
                if (rowData[i] != null)
                    rowString += "\t" + rowData[i].toString();
                else
                    rowString += "\t" + "null";
            }
            out.println(rowString);
        }
    }

    /**
     * Return the column names of the current result set in a single String. Names are prefixed by
     * a tab character and all names are on the same line.
     * @return A String containing the column names.
     * @throws CubeException.UnexpectedException
     */
    public String getColumnNames() throws CubeException.UnexpectedException {
        String colNames = "";
        try {
            ResultSetMetaData rsmd = mResultSet.getMetaData();
            // Names come from live metadata, so this fails once hasMoreRows has closed the result
            // set.
            for (int idx = 0; idx < rsmd.getColumnCount(); idx++) {
                colNames += "\t" + rsmd.getColumnName(idx + 1);
            }
        } catch (SQLException e) {
            throw new CubeException.UnexpectedException(e);
        }
        return colNames;
    }

    /**
     * Return the column names of the current result set as a String array.
     * @return An array containing the column names.
     * @throws CubeException.UnexpectedException
     */
    public String[] getColumnNameArray() throws CubeException.UnexpectedException {
        String colNames[];
        try {
            ResultSetMetaData rsmd = mResultSet.getMetaData();
            colNames = new String[rsmd.getColumnCount()];
            for (int idx = 0; idx < rsmd.getColumnCount(); idx++) {
                colNames[idx] = rsmd.getColumnName(idx + 1);
            }
        } catch (SQLException e) {
            throw new CubeException.UnexpectedException(e);
        }
        return colNames;
    }

    public void finalize() throws Throwable {
        if (mSession != null) {
            mSession.setSQLstatement(null);
        }
        if (mStatement != null) {
            try {
                // Cancel before close stops a statement still running in the driver when the
                // object is collected.
                mStatement.cancel();
            } catch (SQLException sqle) {
            }
            try {
                mStatement.close();
            } catch (SQLException sqle) {
            }
        }
        if (mResultSet != null) {
            try {
                mResultSet.close();
            } catch (SQLException sqle) {
            }
        }
        super.finalize();
    }
}
