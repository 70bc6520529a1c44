package com.zalnenex.mdx.sql;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.CSBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.db2.jcc.DB2Connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A wrapper class for a JDBC Connection object.
 */
public class JDBCConnectionWrapper implements IJDBCConnection {

    /**
     * Shared singleton supplying the log and the cube catalog.
     */
    private static final Common common = Common.getInstance();

    /**
     * The JDBC connection.
     */
    private Connection mConnection;

    /**
     * The cube of the connection.
     */
    private String mRTCubeName;

    /**
     * The number of statements created on this connection for a pooled cube.
     * Long.MIN_VALUE when the wrapper was created without a cube name.
     */
    private long mNumStatements;

    private LogCommon log;
    /**
     * Creates a wrapper without an associated cube.
     * @param connection The {@link Connection} to wrap.
     */
    public JDBCConnectionWrapper(Connection connection) {
        mConnection = connection;
        mRTCubeName = "";
        // Long.MIN_VALUE is never 0 and never incremented, since getStatement counts only when a
        // cube name is set.
        mNumStatements = Long.MIN_VALUE;
        log = common.getLog();
    }

    /**
     * Creates a wrapper associated with a cube.
     * @param connection The {@link Connection} to wrap.
     * @param rtCubeName The cube for which connection has ** if it's an RT cube **
     */
    public JDBCConnectionWrapper(Connection connection, String rtCubeName) {
        mConnection = connection;
        mRTCubeName = rtCubeName;
        mNumStatements = 0;
        log = common.getLog();
    }

    /**
     * Closes the SQL connection.
     */
    public void disconnect() {
        try {
            mConnection.close();
                // Nulled only after a successful close, so finalize still force-closes a
                // connection whose close threw.
                mConnection = null;
        }
        catch (SQLException e) {
            log.print(90079);
            log.logStackTrace(e, "disconnect()");
        }
    }

    /**
     * Performs a SQL statement query that returns a result set, whose result
     * set cursor is not scrollable.
     * @param query The query to execute.
     * @return A {@link JDBCResultSet} containing the result set of the executed query.
     * @throws CubeException
     */
    public JDBCResultSet executeCursorQuery(String query) throws CubeException {

        JDBCResultSet rs = null;
        CubeException ex = null;


        try {
            rs = new JDBCResultSet(this, query);
        } catch (CubeException e) {

            //without an associated cube there is nothing to retry
            if (mRTCubeName.length() <= 0) {
                throw(e);
            } else {
                ex = e;
            }
        }

        if (ex != null) {
            log.print(90079);
            log.logStackTrace(ex, "executeCursorQuery():exec");

            //if no statements were counted on this connection, give up
            if (mNumStatements == 0) {
                throw(ex);
            } else {
                //close the current connection and retry on a new one from the catalog
                forceClose();

                // Reset before fetching the replacement so the new connection starts uncounted; a
                // second failure on it will not retry again.
                mNumStatements = 0;
                Cube cube = common.getCubics().getCube(mRTCubeName);
                // Throws CancelException if the session was cancelled, so a cancelled query is not
                // re-run on the new connection.
                if (cube != null && cube instanceof CSBaseCube)
                	((CSBaseCube) cube).exceptOnQueryCancel();

                // The failed connection was closed above, so a null here leaves the wrapper
                // unusable and must fail.
                mConnection = common.getCubics().getConnectionFromCatalog(mRTCubeName);
                if (mConnection == null) {
                    CubeException e1 = new CubeException.UnexpectedException("Connection == null");
                    log.print(90080);
                    log.logStackTrace(e1, "executeCursorQuery():not_connected");
                    throw(e1);
                }

                //try this again on the new connection
                try {
                    rs = new JDBCResultSet(this, query);
                } catch (CubeException e2) {
                    log.print(90080);
                    log.logStackTrace(e2, "executeCursorQuery():retry");
                    throw(e2);
                }
            }
        }

        return rs;
    }

    /**
     * Executes a new query in an existing JDBCResultSet (Only one ResultSet per Statement can be open at any time!).
     * @param query The query to execute.
     * @param rs The query rs to execute.
     * @return A {@link JDBCResultSet} containing the result set of the executed query.
     * @throws CubeException
     */
    public JDBCResultSet executeCursorQuery(String query, JDBCResultSet rs) throws CubeException {
    	// Reuses the caller's result set object; its previous statement is replaced, so its rows
    	// must be fully read first.
    	return rs.executeQuery(this, query);
    }
    
    /**
     * Get a new JDBC statement.
     * @return A {@link Statement}.
     * @throws CubeException
     */
    public Statement getStatement() throws CubeException {
        Statement stmt = null;

        try {
            stmt = mConnection.createStatement();
        } catch (SQLException e) {
            throw new CubeException.SQLException(e);
        }

        if (stmt != null) {

            // Statements are counted only for named cubes whose cube is a pooled CSBaseCube; this
            // count enables the retry in executeCursorQuery.
            if (mRTCubeName.length() > 0) {

                Cube cube = common.getCubics().getCube(mRTCubeName);

                if (cube != null) {

                    if (cube instanceof CSBaseCube) {
                        CSBaseCube csCube = (CSBaseCube) cube;

                        if (csCube.isPooled()) {
                            ++mNumStatements;
                        }
                    }
                }
            }

            return stmt;
        }
        else {
            throw(new CubeException.UnexpectedException("Statement == null"));
        }
    }

    /**
     * Sets the client user name reported to the DB2 server.
     * @param username
     */
    public void setDB2ClientUser(String username) {
        DB2Connection db2conn = null;

        // For other drivers the call does nothing; a driver error is logged and not rethrown.
        if (mConnection instanceof DB2Connection) {
            db2conn = (DB2Connection)mConnection;

            try {
                db2conn.setDB2ClientUser(username);
            }
            catch (SQLException e) {
                log.logStackTrace(e, "setDB2ClientUser()");
            }
        }
    }

    /**
     * Sets the client application information reported to the DB2 server.
     * @param info
     */
    public void setDB2ClientApplicationInformation(String info) {
        DB2Connection db2conn = null;

        // For other drivers the call does nothing; a driver error is logged and not rethrown.
        if (mConnection instanceof DB2Connection) {
            db2conn = (DB2Connection)mConnection;

            try {
                db2conn.setDB2ClientApplicationInformation(info);
            }
            catch (SQLException e) {
                log.logStackTrace(e, "setDB2ClientApplicationInformation()");
            }
        }
    }

    /**
     * Forces the connection to close, ignoring any error.
     */
    public void forceClose() {
        // This is a way to throw away a connection that is in a strange state rather than allowing it
        // to be recycled.
        try {
            // Throwable is caught so a null or broken connection never stops disconnect handling
            // or finalization.
            mConnection.close();
        } catch (Throwable t) {}
    }

    /**
     * Used by {@link CSBaseCube} to determine if connection is obsolete.
     * @return True if the connection is still open, else false.
     */
    public boolean isValid() {
        // Stays false when isClosed throws, so an unreadable connection counts as obsolete.
        boolean flag = false;

        try {
            flag = mConnection != null && !mConnection.isClosed();


        } catch (SQLException e) {
            log.print(90080);
            log.logStackTrace(e,"isValid()");
        }

        return flag;
    }

    /**
     * Gets the underlying JDBC connection.
     * @return Returns the JDBC connection.
     */
    public Connection getConnection() {
        return(mConnection);
    }

    /**
     * Safety net for wrappers dropped without disconnect.
     */
    public void finalize() throws Throwable {
        // Close a connection that was never closed explicitly.
        if (mConnection != null) {
            forceClose();
        }

        super.finalize();
    }

    /**
     * Get the name of the associated cube.
     * @return Cube name.
     */
    public String getCubeName() {
        return(mRTCubeName);
    }

    /**
     * Sets the associated cube name.
     * @param cubeName Cube name.
     */
    public void setCubeName(String cubeName) {
        mRTCubeName = cubeName;
    }

    /**
     * Resets the associated cube name.
     */
    public void resetCubeName() {
        mRTCubeName = "";
    }
}
