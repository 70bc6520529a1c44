/*
 * Connection for the PARQUET provider. It takes a storage location from the data source's
 * connection string and records a locale-based collation name when connect is called. disconnect
 * is empty, getDatabaseCharset returns null, and getResultSet throws
 * UnsupportedOperationException.
 */
package com.norbevia.xqerdp.parquet;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.Locale;

public class ParquetConnection extends AbstractConnection {

	/** E.g.  URL=/norbevia/tablesdata */
	protected static final String URL_PREFIX = "URL=";  //$NON-NLS-1$
	protected static final int URL_INDEX = 3;
	protected String url;
	protected String collationName;

	public ParquetConnection(IDataSource dataSource)  {
		super(dataSource);
		IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
		IDataSourceConnectionSignon dataSourceConnectionSignon = dsConnection.getSignon();
		String connectionString = dsConnection.getConnectionString(dataSourceConnectionSignon);
		String[] tokens = connectionString.split(";");
		// Scanning starts at the fourth semicolon-separated token, so a URL entry among the first
		// three is ignored. If no token matches, url stays null.
		for (int i=URL_INDEX; i<tokens.length; i++) {
			String token = tokens[i];
			if (token.startsWith(URL_PREFIX))
			{
				// Only the first matching token is used; for "URL=/norbevia/tablesdata" the url is
				// "/norbevia/tablesdata".
				url = token.substring(URL_PREFIX.length());
				break;
			}
		}
	}

	@Override
	public void connect(Locale runLocale) {
		// The collation is the locale string followed by ":P"; for example, Locale.US gives
		// "en_US:P". Both collation getters return null until connect has run.
		collationName = runLocale.toString() + ":P"; //$NON-NLS-1$
	}

	public void disconnect() {
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getConnectionCollationSequence() {
		return collationName;
	}

	@Override
	public String getDatabaseCollationSequence() {
		return collationName;
	}

	@Override
	public String getDatabaseCharset() {
		return null;
	}

	public ITabularResultSet getResultSet(XDataContext context, IPooledConnection pooledConnection, SQLQueryArguments queryArgs, Integer nodeId, ParquetDataProvider dataProvider) {
		throw new UnsupportedOperationException();
	}
}
