/*
 * A tabular data provider that runs SQL over JDBC. initialize loads the driver, creates the
 * connection factory and registers a pool with the storage's pool manager. Each data and metadata
 * method then borrows a pooled connection for the data source's connection spec, runs a statement
 * or a DatabaseMetaData call, turns the rows into records or values, and returns the connection in
 * finally. query differs: its result set keeps the connection until it is closed. SQLExceptions
 * become QLSRuntimeExceptions that carry the SQL state and the statement or call name. dispose
 * unregisters the pool and shuts it down once.
 */
package com.ibm.cognos.aurora.qls.query.provider.relational.monetdb;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelColumn;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnection;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionFactory;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionPool;
import com.ibm.cognos.aurora.api.query.provider.tabular.ICatalogRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.IColumnRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.ICrossReferenceRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.IPrimaryKeyRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.ISchemaRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITabularDataProvider;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITabularResultSet;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITableRecord;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.model.DataItemStats;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;
import com.ibm.cognos.aurora.qls.query.provider.connection.ProviderConnectionPool;
import com.ibm.cognos.aurora.qls.query.provider.connection.SimpleExpirationPolicy;
import com.ibm.cognos.aurora.qls.query.provider.relational.metadata.CatalogRecord;
import com.ibm.cognos.aurora.qls.query.provider.relational.metadata.ColumnRecord;
import com.ibm.cognos.aurora.qls.query.provider.relational.metadata.CrossReferenceRecord;
import com.ibm.cognos.aurora.qls.query.provider.relational.metadata.PrimaryKeyRecord;
import com.ibm.cognos.aurora.qls.query.provider.relational.metadata.SchemaRecord;
import com.ibm.cognos.aurora.qls.query.provider.relational.metadata.TableRecord;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ITabularDataProvider implementation for the MonetDB database that holds the local tabular
 * storage. Connections are JDBC connections ({@code jdbc:monetdb} URLs) taken from a pool keyed by
 * the connection spec's "jdbcConnectionString", "user" and "password".
 */
public class MonetDBDataProvider implements ITabularDataProvider {

	// -----------------------------------------------------------
	// Static definitions

	public static final String PROVIDER_TYPE = "monetdb";

	/** The MonetDB JDBC driver; loading it registers it with the DriverManager. */
	private static final String DRIVER_CLASS_NAME = "nl.cwi.monetdb.jdbc.MonetDriver";

	private static final String POOL_NAME = "MonetDBConnectionPool";
	/**
	 * Evaluates to 300,000, the idle time given to the pool's SimpleExpirationPolicy; read as
	 * milliseconds, that is five minutes.
	 */
	private static final long POOL_IDLE_TIME = 1000 * 60 * 5;

	private static final ILogger logger = LoggerManager
			.getLogger("ATHENA.core.qls_providers");

	// -----------------------------------------------------------
	// Member variables

	private IQueryLogicalStorage mQLS = null;

	/**
	 * Both stay null until initialize runs. borrowConnection relies on mConnPool, so initialize
	 * must come before any data or metadata call.
	 */
	private MonetDBConnectionFactory mConnFactory;
	private ProviderConnectionPool mConnPool;
	/**
	 * Lets dispose tear the pool down once, even under repeated or concurrent calls.
	 */
	private final AtomicBoolean mDisposed = new AtomicBoolean(false);

	// -----------------------------------------------------------
	// IDataProvider implementation

	public IQueryLogicalStorage getQLS() {
		return mQLS;
	}

	public IProviderConnectionFactory getConnectionFactory() {
		return mConnFactory;
	}

	public IProviderConnectionPool getConnectionPool() {
		return mConnPool;
	}

	/**
	 * The order matters. The driver is loaded before the factory can open connections through
	 * DriverManager, and the pool is built before it is registered. props is not read here.
	 */
	public void initialize(IQueryLogicalStorage qls, Properties props) throws Exception {
		mQLS = qls;

		try {
			// Loading the class runs its static initializer, which registers the driver with
			// DriverManager. If the class is missing, the error is logged and rethrown, leaving
			// the factory and pool null.
			Class.forName(DRIVER_CLASS_NAME);
		} catch (ClassNotFoundException ex) {
			logger.error("MonetDB JDBC driver could not be loaded", this.getClass().getName() + "::initialize()", ex);
			throw ex;
		}

		mConnFactory = new MonetDBConnectionFactory(this);

		SimpleExpirationPolicy expPolicy = new SimpleExpirationPolicy(POOL_IDLE_TIME);
		mConnPool = new ProviderConnectionPool(POOL_NAME, mConnFactory, expPolicy);
		mQLS.getConnectionPoolManager().registerPool(mConnPool);
	}

	public void dispose() {
		// Only the first call tears down the pool.
		if (mDisposed.compareAndSet(false, true)) {
			// The pool is null when initialize failed or never ran, and then nothing is torn down.
			// The flag is still set, so a later dispose does nothing either.
			if (null != mConnPool) {
				mQLS.getConnectionPoolManager().unregisterPool(mConnPool);
				mConnPool.shutdown();
			}
		}
	}

	/**
	 * Borrows a connection for the spec and checks it with validate. A connection that fails the
	 * check is marked invalid before going back to the pool, and CON_InvalidConnection is thrown.
	 * In every case the connection is returned in finally.
	 */
	public void testDataSource(IDataSource dataSource) {
		MonetDBConnection conn = borrowConnection(dataSource.getConnectionSpec());
		try {
			if (!conn.validate()) {
				conn.invalidate();
				throw new QLSRuntimeException(QLSMessageKeys.CON_InvalidConnection);
			}
		} finally {
			conn.returnToPool();
		}
	}

	public IDataItemStats fetchDataItemStats(IDataItem dataItem) {
		IRelColumn column = getColumn(dataItem);
		String col = quote(column.getColumnName());
		// One pass computes every statistic. COUNT(*) counts rows, COUNT(col) counts only non-null
		// values, COUNT(DISTINCT col) counts distinct non-null values, and MIN and MAX give the
		// extremes. Names are double-quoted by quote().
		String sql = "SELECT COUNT(*), COUNT(DISTINCT " + col + "), COUNT(" + col + "), MIN(" + col + "), MAX(" + col
				+ ") FROM " + tableRef(column);
		IDataType type = column.getDataType();

		MonetDBConnection conn = borrowConnection(column.getModel().getDataSource().getConnectionSpec());
		try {
			Statement statement = conn.getJDBCConnection().createStatement();
			try {
				ResultSet rs = statement.executeQuery(sql);
				try {
					// An aggregate query without GROUP BY returns exactly one row, so the result
					// of next() is not checked.
					rs.next();
					DataItemStats stats = new DataItemStats();
					long count = rs.getLong(1);
					long nonNullCount = rs.getLong(3);
					stats.setCount(count);
					stats.setDistinctCount(rs.getLong(2));
					// Nulls are rows minus non-null values. For example, 100 rows with 80 non-null
					// values give nullCount 20, nullable true and density 80 / 100 = 0.8.
					stats.setNullCount(count - nonNullCount);
					// MIN and MAX are read with the column's model type, so date and time columns
					// come back as date, time or timestamp values. On an empty table, both are
					// null values of that type.
					stats.setMinValue(readValue(rs, 4, type));
					stats.setMaxValue(readValue(rs, 5, type));
					stats.setNullable(count != nonNullCount);
					// An empty table gives density 0 instead of dividing by zero, and nullable is
					// false because 0 equals 0.
					stats.setDensity(0 == count ? 0.0f : (float) nonNullCount / count);
					return stats;
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
		} catch (SQLException ex) {
			// The error carries the SQL text that failed.
			throw convert(ex, sql);
		} finally {
			conn.returnToPool();
		}
	}

	@Deprecated
	public IValueIterator fetchDataItemValues(IDataItem dataItem, boolean distinct) {
		return fetchDataItemValues(dataItem, distinct, -1);
	}

	public IValueIterator fetchDataItemValues(IDataItem dataItem, boolean distinct, long limit) {
		// The column reads its own values here; no SQL is built in this class for this call.
		return getColumn(dataItem).fetchValues(distinct, limit);
	}

	public long fetchDistinctTupleCount(IDataItem[] dataItems) {
		// No items means no tuples, so 0 is returned without borrowing a connection.
		if (dataItems.length == 0) {
			return 0;
		}
		// All items are columns of one physical model (checked by the caller); tuples are counted
		// over the first item's table.
		StringBuilder cols = new StringBuilder();
		IRelColumn first = getColumn(dataItems[0]);
		for (IDataItem di : dataItems) {
			if (cols.length() > 0) {
				cols.append(", ");
			}
			cols.append(quote(getColumn(di).getColumnName()));
		}
		// Counting the rows of a DISTINCT subquery counts distinct combinations. For example,
		// columns a, b with rows (1,x), (1,x), (2,x) give 2. The derived table needs an alias,
		// hence "t".
		String sql = "SELECT COUNT(*) FROM (SELECT DISTINCT " + cols + " FROM " + tableRef(first) + ") AS t";

		// The connection spec also comes from the first item's data source.
		MonetDBConnection conn = borrowConnection(first.getModel().getDataSource().getConnectionSpec());
		try {
			Statement statement = conn.getJDBCConnection().createStatement();
			try {
				ResultSet rs = statement.executeQuery(sql);
				try {
					rs.next();
					return rs.getLong(1);
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
		} catch (SQLException ex) {
			throw convert(ex, sql);
		} finally {
			conn.returnToPool();
		}
	}

	// -----------------------------------------------------------
	// Metadata related API methods

	public List<ICatalogRecord> discoverCatalogs(IDataSource dsDef) {
		List<ICatalogRecord> records = new ArrayList<ICatalogRecord>();
		MonetDBConnection conn = borrowConnection(dsDef.getConnectionSpec());
		try {
			ResultSet rs = conn.getJDBCConnection().getMetaData().getCatalogs();
			// All records of one call are built on the same FieldIndex instance.
			FieldIndex index = new FieldIndex();
			try {
				while (rs.next()) {
					records.add(fillRecord(new CatalogRecord(index), rs));
				}
			} finally {
				rs.close();
			}
			return records;
		} catch (SQLException ex) {
			// The error names the metadata call, since there is no SQL text.
			throw convert(ex, "getCatalogs");
		} finally {
			conn.returnToPool();
		}
	}

	public List<ISchemaRecord> discoverSchemas(IDataSource dsDef) {
		List<ISchemaRecord> records = new ArrayList<ISchemaRecord>();
		MonetDBConnection conn = borrowConnection(dsDef.getConnectionSpec());
		try {
			ResultSet rs = conn.getJDBCConnection().getMetaData().getSchemas();
			FieldIndex index = new FieldIndex();
			try {
				while (rs.next()) {
					records.add(fillRecord(new SchemaRecord(index), rs));
				}
			} finally {
				rs.close();
			}
			return records;
		} catch (SQLException ex) {
			throw convert(ex, "getSchemas");
		} finally {
			conn.returnToPool();
		}
	}

	public List<ITableRecord> discoverTables(IDataSource dsDef, String catalog, String schema, String table, String[] types) {
		List<ITableRecord> records = new ArrayList<ITableRecord>();
		MonetDBConnection conn = borrowConnection(dsDef.getConnectionSpec());
		try {
			// Catalog, schema and table are JDBC search arguments passed straight to getTables.
			// Under the JDBC rules, null types asks for every table type.
			ResultSet rs = conn.getJDBCConnection().getMetaData().getTables(catalog, schema, table, types);
			FieldIndex index = new FieldIndex();
			try {
				while (rs.next()) {
					records.add(fillRecord(new TableRecord(index), rs));
				}
			} finally {
				rs.close();
			}
			return records;
		} catch (SQLException ex) {
			throw convert(ex, "getTables");
		} finally {
			conn.returnToPool();
		}
	}

	public List<IColumnRecord> discoverColumns(IDataSource dsDef, String catalog, String schema, String table, String column) {
		List<IColumnRecord> records = new ArrayList<IColumnRecord>();
		MonetDBConnection conn = borrowConnection(dsDef.getConnectionSpec());
		try {
			ResultSet rs = conn.getJDBCConnection().getMetaData().getColumns(catalog, schema, table, column);
			FieldIndex index = new FieldIndex();
			try {
				while (rs.next()) {
					ColumnRecord record = fillRecord(new ColumnRecord(index), rs);
					// fillRecord copies the raw metadata columns, and the model type is then
					// derived from DATA_TYPE, COLUMN_SIZE and DECIMAL_DIGITS. For example, DECIMAL
					// with size 10 and 2 digits gives a decimal type (10, 2). getInt returns 0
					// when DECIMAL_DIGITS is SQL NULL.
					record.setDataType(toDataType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")));
					records.add(record);
				}
			} finally {
				rs.close();
			}
			return records;
		} catch (SQLException ex) {
			throw convert(ex, "getColumns");
		} finally {
			conn.returnToPool();
		}
	}

	public List<IPrimaryKeyRecord> discoverPrimaryKeys(IDataSource dsDef, String catalog, String schema, String table) {
		List<IPrimaryKeyRecord> records = new ArrayList<IPrimaryKeyRecord>();
		MonetDBConnection conn = borrowConnection(dsDef.getConnectionSpec());
		try {
			ResultSet rs = conn.getJDBCConnection().getMetaData().getPrimaryKeys(catalog, schema, table);
			FieldIndex index = new FieldIndex();
			try {
				while (rs.next()) {
					records.add(fillRecord(new PrimaryKeyRecord(index), rs));
				}
			} finally {
				rs.close();
			}
			return records;
		} catch (SQLException ex) {
			throw convert(ex, "getPrimaryKeys");
		} finally {
			conn.returnToPool();
		}
	}

	public List<ICrossReferenceRecord> discoverCrossReferences(IDataSource dsDef, String primaryCatalog, String primarySchema,
			String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) {
		List<ICrossReferenceRecord> records = new ArrayList<ICrossReferenceRecord>();
		MonetDBConnection conn = borrowConnection(dsDef.getConnectionSpec());
		try {
			ResultSet rs = conn.getJDBCConnection().getMetaData().getCrossReference(primaryCatalog, primarySchema,
					primaryTable, foreignCatalog, foreignSchema, foreignTable);
			FieldIndex index = new FieldIndex();
			try {
				while (rs.next()) {
					records.add(fillRecord(new CrossReferenceRecord(index), rs));
				}
			} finally {
				rs.close();
			}
			return records;
		} catch (SQLException ex) {
			throw convert(ex, "getCrossReference");
		} finally {
			conn.returnToPool();
		}
	}

	// -----------------------------------------------------------
	// Data related API methods

	/**
	 * Reads the values of one column; the arguments come as RelColumn.fetchValues passes them
	 * (schema, table, column). A limit below zero reads all rows.
	 */
	public IValueIterator queryColumnValues(IDataSource dsDef, String schema, String table, String column,
			boolean distinct, long limit) {
		// Builds SELECT [DISTINCT] "column" FROM ["schema".]"table" [LIMIT n]. For example, column
		// c of table t in schema s, distinct, with limit 10 gives SELECT DISTINCT "c" FROM "s"."t"
		// LIMIT 10. A limit of 0 is kept and selects no rows.
		StringBuilder sql = new StringBuilder("SELECT ");
		if (distinct) {
			sql.append("DISTINCT ");
		}
		sql.append(quote(column)).append(" FROM ");
		if (null != schema) {
			sql.append(quote(schema)).append('.');
		}
		sql.append(quote(table));
		if (limit >= 0) {
			sql.append(" LIMIT ").append(limit);
		}
		// The iterator wraps a result set that holds the borrowed connection, so the caller must
		// close the iterator to give the connection back.
		final ITabularResultSet rs = query(dsDef, sql.toString(), null);
		return new IValueIterator() {
			public boolean hasNext() {
				return rs.hasMore();
			}

			public IValue next() {
				// Only one column is selected, so each row's first value is the column value.
				// Calling next() past the end throws IllegalStateException from nextRow.
				return rs.nextRow()[0];
			}

			public void reset() {
				rs.reset();
			}

			public void close() {
				rs.close();
			}
		};
	}

	/**
	 * Runs a query; the returned result set keeps the borrowed connection until it is closed.
	 */
	public ITabularResultSet query(IDataSource dsDef, String statement, IQueryContext queryContext) {
		if (logger.isDebugEnabled()) {
			logger.debug("Execute Query: " + statement, this.getClass().getName() + "::query()");
		}
		MonetDBConnection conn = borrowConnection(dsDef.getConnectionSpec());
		try {
			// A scroll-insensitive, read-only statement lets MonetDBResultSet.reset call
			// beforeFirst, which a forward-only result set would refuse.
			Statement st = conn.getJDBCConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			try {
				ResultSet rs = st.executeQuery(statement);
				// The connection stays with the result set
				return new MonetDBResultSet(conn, st, rs);
			} catch (SQLException ex) {
				// If execution fails, the statement is closed here. The exception is then rethrown
				// to the outer catch, which returns the connection.
				st.close();
				throw ex;
			}
		} catch (SQLException ex) {
			logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::query()");
			// Any failure before the result set takes over the connection returns it to the pool.
			// On success the connection is not returned here.
			conn.returnToPool();
			throw convert(ex, statement);
		} catch (RuntimeException ex) {
			conn.returnToPool();
			throw ex;
		}
	}

	public int[] update(IDataSource dsDef, String statement, List<List<Object>> values, IQueryContext queryContext) {
		MonetDBConnection conn = borrowConnection(dsDef.getConnectionSpec());
		try {
			PreparedStatement ps = conn.getJDBCConnection().prepareStatement(statement);
			try {
				for (List<Object> row : values) {
					for (int i = 0; i < row.size(); i++) {
						Object v = row.get(i);
						// Each inner list is one row of parameters, bound by position starting at
						// 1. IValue arguments are unwrapped to their object value, and null
						// IValues become SQL NULL. Other objects are bound as they are.
						ps.setObject(i + 1, v instanceof IValue ? (((IValue) v).isNull() ? null : ((IValue) v).objectValue()) : v);
					}
					ps.addBatch();
				}
				// Runs every row as one batch and returns one update count per row, in row order.
				return ps.executeBatch();
			} finally {
				ps.close();
			}
		} catch (SQLException ex) {
			throw convert(ex, statement);
		} finally {
			conn.returnToPool();
		}
	}

	public int update(IDataSource dsDef, String statement, IQueryContext queryContext) {
		MonetDBConnection conn = borrowConnection(dsDef.getConnectionSpec());
		try {
			Statement st = conn.getJDBCConnection().createStatement();
			try {
				// Returns the affected row count, or 0 for statements that return nothing, under
				// the JDBC rules.
				return st.executeUpdate(statement);
			} finally {
				st.close();
			}
		} catch (SQLException ex) {
			throw convert(ex, statement);
		} finally {
			conn.returnToPool();
		}
	}

	// -----------------------------------------------------------
	// Private methods

	private MonetDBConnection borrowConnection(IConnectionSpec connSpec) {
		// The pool was built with MonetDBConnectionFactory, whose create makes MonetDBConnection
		// objects, hence the cast.
		return (MonetDBConnection) mConnPool.borrow(connSpec);
	}

	private static IRelColumn getColumn(IDataItem dataItem) {
		IPhysicalMetadata md = dataItem.getPhysicalMetadata();
		// instanceof is false for null, so missing metadata is rejected like a non-relational one,
		// with an internal error that names the item.
		if (!(md instanceof IRelColumn)) {
			throw new QLSRuntimeException(com.ibm.cognos.aurora.api.exception.CoreMessageKeys.GEN_FoundInternalErrorParam,
					"dataItem is not a relational column: " + dataItem.getName());
		}
		return (IRelColumn) md;
	}

	private static String quote(String identifier) {
		// Wraps the name in double quotes and doubles any embedded quote, so my"col becomes
		// "my""col". Quoted names also keep their case in SQL.
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	private static String tableRef(IRelColumn column) {
		String schema = column.getTable().getSchemaName();
		String table = quote(column.getTable().getTableName());
		// Without a schema, the bare quoted table name is used and the connection's current schema
		// resolves it.
		return null == schema ? table : quote(schema) + "." + table;
	}

	private static QLSRuntimeException convert(SQLException ex, String statement) {
		// The SQL state, message and statement or call name become the message parameters, and the
		// SQLException is kept as the cause.
		return new QLSRuntimeException(QLSMessageKeys.PRV_JDBCError, ex, ex.getSQLState(), ex.getMessage(), statement);
	}

	/** Copies every column of the current metadata row into the record, by column label. */
	private static <T extends MetadataRecord> T fillRecord(T record, ResultSet rs) throws SQLException {
		// Labels are upper-cased, so fields get the same names whatever case the driver reports.
		// Null columns are skipped and leave their field unset.
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			Object value = rs.getObject(i);
			if (null != value) {
				record.setFieldValue(md.getColumnLabel(i).toUpperCase(), ValueFactory.create(value));
			}
		}
		return record;
	}

	/** The data type of values of a column of the given JDBC type. */
	static IDataType toDataType(int sqlType, int size, int scale) {
		// TINYINT through INTEGER share the integer type, and BIGINT gets the long type. REAL maps
		// to float, while FLOAT and DOUBLE map to double, since JDBC FLOAT is double precision.
		switch (sqlType) {
			case Types.BOOLEAN:
			case Types.BIT:
				return DataTypes.getBooleanType();
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return DataTypes.getIntegerType();
			case Types.BIGINT:
				return DataTypes.getLongType();
			case Types.REAL:
				return DataTypes.getFloatType();
			case Types.FLOAT:
			case Types.DOUBLE:
				return DataTypes.getDoubleType();
			case Types.DECIMAL:
			case Types.NUMERIC:
				return DataTypes.getDecimalType(size, scale);
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.CLOB:
				// A size of 0 or less, meaning no declared length, gives the widest string type,
				// Integer.MAX_VALUE.
				return DataTypes.getStringType(size > 0 ? size : Integer.MAX_VALUE);
			case Types.DATE:
				return DataTypes.getDateType();
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
				return DataTypes.getTimeType();
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return DataTypes.getTimestampType();
			default:
				// Any other JDBC type, such as BLOB or ARRAY, gives the unknown type instead of
				// failing.
				return DataTypes.getUnknownType();
		}
	}

	/** Reads a column of the current row as a value of the given type; SQL NULL gives a null value. */
	static IValue readValue(ResultSet rs, int column, IDataType type) throws SQLException {
		Object value;
		// Date, time and timestamp columns are read with their typed getters and wrapped by the
		// matching ValueFactory method. Everything else goes through getObject. Each SQL NULL
		// returns type.newValue().
		switch (type.getBaseType()) {
			case DATE:
				value = rs.getDate(column);
				return null == value ? type.newValue() : ValueFactory.createDate((java.util.Date) value);
			case TIME:
				value = rs.getTime(column);
				return null == value ? type.newValue() : ValueFactory.createTime((java.util.Date) value);
			case TIMESTAMP:
				value = rs.getTimestamp(column);
				return null == value ? type.newValue() : ValueFactory.createTimestamp((java.util.Date) value);
			default:
				value = rs.getObject(column);
				return null == value ? type.newValue() : ValueFactory.create(value);
		}
	}

	// -----------------------------------------------------------
	// Connections and results

	/**
	 * Opens the JDBC connections for the pool.
	 */
	private static final class MonetDBConnectionFactory implements IProviderConnectionFactory {
		private final MonetDBDataProvider mProvider;

		MonetDBConnectionFactory(MonetDBDataProvider provider) {
			mProvider = provider;
		}

		public IProviderConnection create(IConnectionSpec connSpec) {
			// The URL is required. User and password may be absent and are passed on as they are.
			String url = connSpec.getParameterStringValue("jdbcConnectionString");
			if (null == url) {
				throw new QLSRuntimeException(QLSMessageKeys.CON_MissingConnectionParam, "jdbcConnectionString");
			}
			try {
				Connection conn = DriverManager.getConnection(url,
						connSpec.getParameterStringValue("user"), connSpec.getParameterStringValue("password"));
				return new MonetDBConnection(mProvider, conn, connSpec);
			} catch (SQLException ex) {
				logger.error(ex.getLocalizedMessage(), getClass().getName() + "::create()");
				// A connect failure is logged and reported as CON_InvalidConnection with the
				// SQLException as cause.
				throw new QLSRuntimeException(QLSMessageKeys.CON_InvalidConnection, ex);
			}
		}
	}

	/**
	 * Rows of a query, read ahead by one row; the connection goes back to the pool on close.
	 */
	private static final class MonetDBResultSet implements ITabularResultSet {
		private final MonetDBConnection mConn;
		private final Statement mStatement;
		private final ResultSet mResultSet;
		private final String[] mLabels;
		private final IDataType[] mTypes;
		/**
		 * Three states drive the read-ahead: null means the cursor has not yet been moved to the
		 * next row, TRUE means it sits on an unread row, and FALSE means the rows are used up.
		 */
		private Boolean mHasMore = null;
		private boolean mClosed = false;

		MonetDBResultSet(MonetDBConnection conn, Statement statement, ResultSet rs) throws SQLException {
			mConn = conn;
			mStatement = statement;
			mResultSet = rs;
			ResultSetMetaData md = rs.getMetaData();
			mLabels = new String[md.getColumnCount()];
			mTypes = new IDataType[mLabels.length];
			for (int i = 0; i < mLabels.length; i++) {
				mLabels[i] = md.getColumnLabel(i + 1);
				// Precision and scale feed toDataType, so a VARCHAR of precision 20 gives a string
				// type of length 20.
				mTypes[i] = toDataType(md.getColumnType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1));
			}
		}

		public int numColumns() {
			return mLabels.length;
		}

		public String[] columnLabels() {
			// Copies are returned, so callers cannot alter the arrays that numColumns and nextRow
			// rely on.
			return mLabels.clone();
		}

		public IDataType[] columnTypes() {
			return mTypes.clone();
		}

		public boolean hasMore() {
			// hasMore can be called repeatedly: next() runs only when no row is pending, so the
			// cursor moves once per row.
			if (null == mHasMore) {
				try {
					mHasMore = Boolean.valueOf(mResultSet.next());
				} catch (SQLException ex) {
					throw convert(ex, "next");
				}
			}
			return mHasMore.booleanValue();
		}

		public IValue[] nextRow() {
			if (!hasMore()) {
				throw new IllegalStateException("No more rows");
			}
			// Clearing the flag marks the current row as consumed, so the next hasMore moves the
			// cursor on.
			mHasMore = null;
			IValue[] row = new IValue[mTypes.length];
			try {
				for (int i = 0; i < row.length; i++) {
					row[i] = readValue(mResultSet, i + 1, mTypes[i]);
				}
			} catch (SQLException ex) {
				throw convert(ex, "read");
			}
			return row;
		}

		public void reset() {
			try {
				// This works because query opens scroll-insensitive statements. Afterwards,
				// hasMore moves to the first row again.
				mResultSet.beforeFirst();
				mHasMore = null;
			} catch (SQLException ex) {
				throw convert(ex, "reset");
			}
		}

		public void close() {
			// A second close does nothing, so the connection is never returned twice.
			if (mClosed) {
				return;
			}
			mClosed = true;
			try {
				mStatement.close();
			} catch (SQLException ex) {
				logger.error(ex.getLocalizedMessage(), getClass().getName() + "::close()");
			} finally {
				// The connection goes back even if closing the statement fails. Closing the
				// statement also closes its ResultSet, under the JDBC rules.
				mConn.returnToPool();
			}
		}
	}
}
