/*
 * Adapts the shared JDBC connection to DB2, adding trusted-context support, plan explanation and
 * session command blocks. parseConnectionString sets isTrustedContext and registryName from
 * markers in the raw connection string before delegating to the parent parser.
 * setConnectionProperties and runCommandBlocks read those fields, so parsing has to happen first.
 * runCommandBlocks switches the session user only under a trusted context and tracks the result in
 * the inherited userSwitched flag. explain calls the SYSPROC.EXPLAIN_SQL procedure and returns the
 * plan text.
 */
package com.norbevia.xqe.data.providers.relational.jdbc.db2;

import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCException;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCLog;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.util.StringSubstitutionEngine;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class Db2Connection extends JDBCConnection {

    private static final int P1 = 1;
    private static final int P2 = 2;
    private static final int P3 = 3;
    private static final int P4 = 4;
    private static final String TRUSTED_CONTEXT = "@TRUSTED_CONTEXT";
    private static final String REGISTRY_NAME = "@REGISTRY_NAME=";
    /**
     * Only ever set to true here, by a plain substring match on the connection string, so the
     * marker can appear anywhere in it.
     */
    protected Boolean isTrustedContext = false;
    /**
     * Stays null unless the connection string carries the registry marker; it is passed as-is to
     * every switchUser call.
     */
    protected String registryName = null;

    public Db2Connection(IDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void parseConnectionString(String inConnectionString) throws JDBCException {
        if (inConnectionString.contains(TRUSTED_CONTEXT)) {
            isTrustedContext = true;
        }
        // This check runs after the trusted-context check, so a registry name is accepted only
        // when the same string also enables the trusted context.
        if (inConnectionString.contains(REGISTRY_NAME)) {
            if (!isTrustedContext) {
                JDBCLog.getLogger().log("TRUSTED_CONTEXT is not enabled, REGISTRY NAME can not be specified.");
                throw new XQERuntimeException(XQEMessageKeys.JDB_TrustedContextDisabled, getConnectionString());
            }
            // The registry name runs up to the next '@' separator
            String[] tokens = inConnectionString.split(REGISTRY_NAME);
            // For "...@REGISTRY_NAME=reg1 @X", tokens[1] is "reg1 @X", offset is 5 and the trimmed
            // name is "reg1". The name must be followed by an '@'; otherwise indexOf gives -1 and
            // substring throws.
            int offset = tokens[1].indexOf("@");
            registryName = tokens[1].substring(0, offset).trim();
        }
        // The full string, markers included, goes to the parent parser once the DB2 fields are
        // set.
        super.parseConnectionString(inConnectionString);
    }

    @Override
    protected void setConnectionProperties() {
        if (userId != null) {
            connectionProps.put("user", userId);
        }
        // The password is sent only when the inherited passwordRequired flag allows it, even if a
        // password is known.
        if (password != null && passwordRequired) {
            connectionProps.put("password", password);
        }
        if (isTrustedContext) {
            connectionProps.put("trustedContext", "true");
        }
    }

    @Override
    public String explain(String query) throws SQLException {
        String plan = null;
        // Single quotes in the query are doubled because the text sits inside the SQL string
        // literal passed to BLOB(...). In the placeholder order, markers 1 and 2 are the integer
        // arguments and 3 and 4 are the two trailing BLOB arguments after NULL.
        String command = "CALL SYSPROC.EXPLAIN_SQL(?, ?, 'en_US', BLOB('<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>RETAIN</key><string>N</string><key>SQL_TEXT</key><string>"
                + StringSubstitutionEngine.escapeString(query.replace("'", "''"), "<>") + "</string></dict></plist>'), NULL, ?, ?)";
        CallableStatement stmt = null;
        ResultSet result = null;
        Blob b = null;
        try {
            stmt = connection.prepareCall(command);
            // Parameters 1 and 2 are given input values and are also registered as outputs, so the
            // procedure treats them as in/out.
            stmt.setInt(1, 1);
            stmt.setInt(2, 0);
            stmt.registerOutParameter(1, Types.INTEGER);
            stmt.registerOutParameter(2, Types.INTEGER);
            stmt.registerOutParameter(3, Types.BLOB);
            stmt.registerOutParameter(4, Types.BLOB);

            // The call may fill the output parameters without producing a result set.
            boolean hasResultSet = stmt.execute();
            // The BLOB in output parameter 4 takes precedence. The result set is read only when
            // that BLOB is null.
            b = stmt.getBlob(4);
            if (b != null) {
                XmlValue value = DataValueFactory.createXmlValue();
                // The bytes are decoded with the platform default charset, and the BLOB length is
                // cast to int. The XmlValue round trip yields the plan as a string.
                value.set(new String(b.getBytes(1, (int) b.length())));
                plan = value.getString();
            } else if (hasResultSet) {
                StringBuilder builder = new StringBuilder();
                result = stmt.getResultSet();
                while (result.next()) {
                    b = result.getBlob(1);
                    // Every row's BLOB is concatenated in row order into a single plan string.
                    builder.append(new String(b.getBytes(1, (int) b.length())));
                }
                plan = builder.toString();
            }
        } finally {
            if (result != null) {
                result.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        // This is null when the procedure returns neither an output BLOB nor a result set.
        return plan;
    }

    @Override
    protected void runCommandBlocks(Commands key, List<IDataSourceConnectionCommandBlock> commandBlocks) throws SQLException {
        // A null or empty list returns before anything is logged.
        if (commandBlocks == null || commandBlocks.size() <= 0) {
            return;
        }
        JDBCLog.getLogger().log(String.format("[%1$x] Command block execution started [%2$s].", connection.hashCode(), key.getName()));
        PreparedStatement pStmt = null;

        try {
            for (int i = 0; i < commandBlocks.size(); i++) {
                IDataSourceConnectionCommandBlock commandBlock = commandBlocks.get(i);
                if (commandBlock.getType() == IDataSourceConnectionCommandBlock.CommandBlockType.SESSION_START_COMMAND) {
                    if (isTrustedContext) {
                        try {
                            // userSwitched becomes true only after switchUser succeeds. On failure
                            // the exception is logged and rethrown, which stops the remaining
                            // blocks.
                            connection.switchUser(true, (String) commandBlock.getProperty("userName"), (String) commandBlock.getProperty("password"), registryName);
                            userSwitched = true;
                        } catch (SQLException e) {
                            JDBCLog.getLogger().log(String.format("set session user to [%1$s] failed", (String) commandBlock.getProperty("userName")));
                            throw e;
                        }
                    } else if (commandBlock.getProperty("userName") != null) {
                        JDBCLog.getLogger().log("TRUSTED_CONTEXT is not enabled, cannot set session user.");
                        throw new XQERuntimeException(XQEMessageKeys.JDB_TrustedContextDisabled, getConnectionString());
                    }
                } else if (commandBlock.getType() == IDataSourceConnectionCommandBlock.CommandBlockType.SESSION_END_COMMAND) {
                    if (isTrustedContext) {
                        try {
                            connection.switchUser(false, (String) commandBlock.getProperty("userName"), (String) commandBlock.getProperty("password"), registryName);
                            userSwitched = false;
                        } catch (SQLException e) {
                            // The log names the connection's own user id, not the user named in
                            // the block.
                            JDBCLog.getLogger().log(String.format("close session user [%1$s] failed", getUserId()));
                            throw e;
                        }
                    } else if (commandBlock.getProperty("userName") != null) {
                        JDBCLog.getLogger().log("TRUSTED_CONTEXT is not enabled, cannot close session user.");
                        throw new XQERuntimeException(XQEMessageKeys.JDB_TrustedContextDisabled, getConnectionString());
                    }
                } else if (commandBlock.getType() == IDataSourceConnectionCommandBlock.CommandBlockType.SQL_COMMAND) {
                    String command = (String) commandBlock.getProperty("sql");
                    // One statement handle is reused. The previous SQL command's statement is
                    // closed before the next is prepared, and the finally block closes the last
                    // one.
                    if (pStmt != null) {
                        pStmt.close();
                    }
                    pStmt = connection.prepareStatement(command);
                    pStmt.execute();
                }
            }
        } finally {
            if (pStmt != null) {
                pStmt.close();
            }
            JDBCLog.getLogger().log(String.format("[%1$x] Command block execution completed.", connection.hashCode()));
        }
    }

    @Override
    protected String getDataSourceTypeOverride()
    {
        return "db2";
    }
}
