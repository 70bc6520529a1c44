/*
 * Wraps one JDBC connection to the ZIPI/IPA database, opened through ConnectionFactory with
 * auto-commit turned off. Call connect, or reconfigure and then connectToDatabase, before creating
 * statements, or they fail with "Not connected". Every statement is wrapped with this object as
 * its listener. A reported SQLException only sets bounceSqlConnection. A later checkConnection
 * either reconnects a dropped connection or closes and reopens a flagged one.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiDatabaseConfiguration;
import com.ibm.norbevia.pogo.zipi.impl.wrappers.PreparedStatementWrapper;
import com.ibm.norbevia.pogo.zipi.impl.wrappers.StatementListener;
import com.ibm.norbevia.pogo.zipi.impl.wrappers.StatementWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseConnection implements StatementListener {
    private static final PogoLogger staticLog = PogoLogger.getLogger();

    private final PogoLogger log;

    private final ConnectionFactory sqlConnectionFactory;

    private ZipiDatabaseConfiguration config;

    /**
     * Null means disconnected, and isConnected depends only on this.
     */
    private Connection sqlConnection;

    /**
     * Set by handleException and cleared only after a successful connect, so a failed reconnect
     * leaves it set.
     */
    private boolean bounceSqlConnection;

    public DatabaseConnection() {
        this(staticLog, new ConnectionFactory());
    }

    public DatabaseConnection( PogoLogger log, ConnectionFactory sqlConnectionFactory ) {
        this.log = log;
        this.sqlConnectionFactory = sqlConnectionFactory;
    }

    /**
     * Stores the given configuration and tries to connect to the database.
     *
     * @throws SQLException
     *             if it fails to connect
     */
    public void connect( ZipiDatabaseConfiguration config ) throws SQLException {
        reconfigure( config );
        // Reconfiguring first means a failed connect still keeps the new config for later
        // checkConnection retries.
        connectToDatabase();
    }

    public void reconfigure( ZipiDatabaseConfiguration config ) {
        log.debug( "Reconfiguring ZIPI/IPA" );
        this.config = config;
    }

    /**
     * Connect to the database
     *
     * @throws SQLException
     *             if it fails to connect
     */
    public void connectToDatabase() throws SQLException {
        // With no config or no driver name, this returns quietly and leaves the object unconnected
        // rather than throwing.
        if ( config == null || config.getDriver() == null ) {
            return;
        }
        // A missing driver class is only logged, so the connection attempt still goes ahead.
        loadJdbcDriver();
        log.debug( "creating SQL connection for ZIPI/IPA : " + config.getUrl() );
        createSqlConnection();
        disableAutoCommit();
        bounceSqlConnection = false;
    }

    private void loadJdbcDriver() {
        String driver = config.getDriver();
        try {
            Class.forName( driver );
        } catch( ClassNotFoundException e ) {
            log.warn( "No JDBC driver found for ", driver );
        }
    }

    private void createSqlConnection() throws SQLException {
        try {
            sqlConnection = sqlConnectionFactory.createSqlConnection( config );
        } catch( SQLException e ) {
            log.error( "Failed to connect to ZIPI/IPA database at 02 " + config.getUrl(), e );
            // The error is rethrown after logging, so connect reports it and sqlConnection keeps
            // its previous value.
            throw e;
        }
    }

    private void disableAutoCommit() throws SQLException {
        try {
            getSqlConnection().setAutoCommit( false );
        } catch( SQLException e ) {
            log.warn( "Failed to disable auto-commit. Problem accessing the database. Closing SQL connection. ", e );
            // Closing here makes isConnected false, so the next checkConnection tries a full
            // reconnect.
            closeConnection();
            throw e;
        }
    }

    protected Connection getSqlConnection() {
        return sqlConnection;
    }

    public Statement createStatement() throws SQLException {
        return createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
    }

    public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws SQLException {
        throwIfNotConnected();

        try {
            log.debug( "Creating statement" );
            Statement statement = getSqlConnection().createStatement( resultSetType, resultSetConcurrency );
            // Registers this object as the wrapper's StatementListener so later SQL errors can
            // reach handleException.
            return new StatementWrapper( statement, this );

        } catch( SQLException e ) {
            // Any failure to create a statement drops the connection. prepareStatement does the
            // same.
            closeConnection();
            throw e;
        }
    }

    private void throwIfNotConnected() throws SQLException {
        if ( !isConnected() ) {
            throw new SQLException( "Not connected to ZIPI database." );
        }
    }

    public PreparedStatement prepareStatement( String sql ) throws SQLException {
        throwIfNotConnected();

        try {
            log.debug( "Creating prepared statement" );
            PreparedStatement statement = getSqlConnection().prepareStatement( sql );
            return new PreparedStatementWrapper( statement, this );

        } catch( SQLException e ) {
            closeConnection();
            throw e;
        }
    }

    public void closeConnection() {
        if ( !isConnected() ) {
            return;
        }
        try {
            log.debug( "Closing connection" );
            getSqlConnection().close();
        } catch( Exception e ) {
            log.warn( "Failed to close connection", e );
        } finally {
            // Cleared in finally, so the object counts as disconnected even if close failed.
            sqlConnection = null;
        }
    }

    public void commitTransactions() throws SQLException {
        // Does nothing when disconnected or when auto-commit is on.
        if ( isNotAutoCommiting() ) {
            getSqlConnection().commit();
        }
    }

    public boolean isConnected() {
        return getSqlConnection() != null;
    }

    private boolean isNotAutoCommiting() throws SQLException {
        return isConnected() && !getSqlConnection().getAutoCommit();
    }

    @Override
    public void handleException( SQLException e ) {
        log.debug( "Detected SQL Exception", e );
        // Only marks the connection; the close and reopen happen on the next checkConnection.
        bounceSqlConnection = true;
    }

    /**
     * Check connection, try to reconnect if necessary
     */
    public void checkConnection() {
        log.debug( "Checking connection" );

        // A missing connection is reconnected. An existing, flagged one is closed and reopened.
        // Failures are logged, never thrown.
        if ( !isConnected() ) {
            tryToConnectToDatabase();
        } else if ( bounceSqlConnection ) {
            bounceSqlConnection();
        }
    }

    private void tryToConnectToDatabase() {
        try {
            connectToDatabase();
        } catch( SQLException e ) {
            log.error( "Failed to connect to ZIPI/IPA database 03", e );
        }
    }

    private void bounceSqlConnection() {
        log.debug( "Bouncing connection" );

        closeConnection();
        tryToConnectToDatabase();
    }
}
