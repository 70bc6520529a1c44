/*
 * Provides the shared base for data-source connections. It holds the data source and the
 * authentication type, and passes database type and capability lookups on to that data source.
 * Connecting and the collation and charset lookups are left abstract. The IRelationalConnection
 * accessors default to null, and the procedure, metadata, query-builder, query-augmenting and
 * explain hooks default to throwing UnsupportedOperationException, so a subclass overrides only
 * what its source supports. The string constants are property keys for ODBC-style and REST-style
 * connections, plus the API type values.
 */
package com.norbevia.xqe.data.providers.relational;

import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.authentication.AuthenticationType;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.function.IProcedure;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.sql.Connection;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractConnection implements IRelationalConnection {

	// relational with ODBC driver constants
	public static final String UID = "UID";
	public static final String PWD = "PWD";
	public static final String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";

	// rest connection constants
	public static final String MIME_TYPE = "MIME_TYPE";
	public static final String URL = "URL";
	public static final String SUBTYPE = "SUBTYPE";
	public static final String APITYPE = "APITYPE";
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String DATA = "DATA";
	public static final String PATH = "PATH";
	public static final String METHOD = "METHOD";
	public static final String SCHEMA = "SCHEMA";
	public static final String ASSEMBLY = "ASSEMBLY";
	public static final String APPLICATION_JSON = "application/json";
	public static final String MAX_PARSED_OBJECTS = "MAX_PARSED_OBJECTS";
	public static final String NUMS_AS_STRINGS = "NUMS_AS_STRINGS";
	public static final String NUMS_AS_DOUBLES = "NUMS_AS_DOUBLES";

	// Actual APITYPES
	public static final String CLOUDANT = "Cloudant";
	public static final String COUCHDB = "CouchDB";
	public static final String FACEBOOK = "Facebook";
	public static final String GOOGLE_ANALYTICS = "GoogleAnalytics";
	public static final String GOOGLE_PLACES = "GooglePlaces";
	public static final String GOOGLE_PLUS = "Google+";
	public static final String GEO_JSON = "GeoJSON";
	public static final String TWITTER = "Twitter";

	/**
	 * Set by the constructor and replaceable through setDataSource. getDatabaseType and
	 * getCapabilities dereference it directly, so both throw NullPointerException while it is
	 * null.
	 */
	protected IDataSource dataSource = null;
	/**
	 * Stays NONE until setAuthenticationType parses a string; nothing else in this class changes
	 * it.
	 */
	protected AuthenticationType authType = AuthenticationType.NONE;

	public IDataSource getDataSource() {
		return dataSource;
	}

	public AbstractConnection(IDataSource theDataSource) {
		this.dataSource = theDataSource;
	}

	public AuthenticationType getAuthenticationType() {
		return authType;
	}

	/**
	 * The string-to-type mapping, including what happens for an unknown or null string, is decided
	 * entirely by AuthenticationType.getType.
	 */
	public void setAuthenticationType(String authTypeAsStr) {
		authType = AuthenticationType.getType(authTypeAsStr);
	}

	public void setDataSource(IDataSource theDataSource) {
		this.dataSource = theDataSource;
	}

	public String getDatabaseType() {
		return this.dataSource.getType();
	}

	public IDataSourceCapabilities getCapabilities() {
		return this.dataSource.getCapabilities();
	}

	/**
	 * Receives the run locale so that subclasses can derive locale-dependent settings at connect
	 * time, as LOCALConnection does with its collation name.
	 */
	public abstract void connect(Locale runLocale) throws XQEException;

	public abstract String getDatabaseCollationSequence();

	public abstract String getConnectionCollationSequence();

	public abstract String getDatabaseCharset();

	/**
	 * Defaults to null, as do the driver class, URL, connection string and user id accessors
	 * below, so callers of IRelationalConnection must handle null unless a subclass overrides
	 * them.
	 */
	public Connection getConnection() {
		return null;
	}

	public String getDriverClassName() {
		return null;
	}

	public String getUrl() {
		return null;
	}

	public String getConnectionString() {
		return null;
	}

	public String getUserId() {
		return null;
	}
	
	/**
	 * This and the hooks that follow throw UnsupportedOperationException unless overridden, so
	 * they may only be called on connection types known to implement them.
	 */
	public IProcedure getProcedure(String procName, IDataType[] argTypes) {
		throw new UnsupportedOperationException();
	}

	public SQLQueryItemList getMetaData(IExecutionEnvironment environment,
			IPooledConnection pooledConnection, String query) {
		throw new UnsupportedOperationException();
  }

    // subclasses return an appropriate query builder for the datasource type
    public QueryFormatter getQueryBuilder(boolean formatted) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes an API type string, such as the values named by the constants above, along with the
     * formatting flag; like the other overload, it throws unless a subclass overrides it.
     */
    public QueryFormatter getQueryBuilder(String apiType, boolean formatted) {
        throw new UnsupportedOperationException();
    }
    
    public void augmentQuery(Map<String, Object> props, String apiType, String query) {
        throw new UnsupportedOperationException();
    }

    public String explain(String query) throws Exception {
        throw new UnsupportedOperationException();
    }
}
