/*
 * Runs one SQL statement over a pooled connection when constructed, builds column metadata from
 * the returned schema, and hands out iterators that read rows into a reusable row value. The
 * constructor registers a cancel handler and picks one of three execution modes from a
 * data-context property and configuration. It then maps each schema field to a data type, and
 * caller-calculated types can override some of those columns. The first iterator reads the result
 * reader directly, and later requests re-run the query through the data provider as sibling result
 * sets. Release closes the reader, releases siblings, returns the connection and removes the
 * cancel handler; errors caused by Thrift application, protocol or transport exceptions mark the
 * connection not reusable.
 */
package com.norbevia.xqerdp.flint;

import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCLog;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.caching.CachedResultSetManager;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.datasets.FlintProcessExitCode;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.norbevia.xqerdp.flint.result.QueryResultReader;
import com.norbevia.xqerdp.flint.result.WritableRowValueAdapter;
import com.ibm.ba.flint.thrift.query.SamplingOptions;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.types.SchemaField;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransportException;

/**
 * The FlintResultSet class executes an SQL query on the Flint server and retrieves the corresponding records. There
 * are two execution modes: 1. Cursor execution where the iterator retrieves records directly from the Flint server.
 * 2. Serialized execution mode where the records of the SQL query are written to a serialized file, and then
 * retrieved by the iterator.
 * 
 * This class provides tabular iteration to the underlying Tabular result set.
 * 
 */
public class FlintTabularResult extends ProviderResultSetBase implements ITabularResultSet,
    CachedResultSetManager.IPooledConnectionDelegator
{

  /**
   * Message templates; each takes this result set's string form as its first argument, and the
   * timing ones take elapsed seconds as a float.
   */
  private static final String ERR_INVALID_FLINT_TYPE = "FlintTabularResult: %s - Invalid type for FLINT result set column '%s'. Found dataType %s.";
  private static final String WARN_INVALIDATING_THE_POOLED_CONNECTION = "FlintResultSet: %s - Invalidating the Flint Pooled Connection (%s) due to exception: %s";
  public static final String INFO_RETURNING_THE_POOLED_CONNECTION = "FlintResultSet: %s - Returning the Flint Pooled Connection (%s).\nTotal Time Flint Pooled Connection was borrowed: %.3f secs.";
  private static final String INFO_SQL_EXECUTION_TIME = "FlintResultSet: %s - Flint SQL Statement (Flint Pooled Connection: %s):\n%s\nTime: %.3f secs.";
  private static final String ERROR_SQL_STATEMENT_MESSAGE = "FlintResultSet: %s - Flint failed executing the following SQL Statement (Flint Pooled Connection: %s): \n%s.\nCause: ";
  private static final String INFO_RESULT_SET_COMPUTATION_TIME = "FlintResultSet: %s - Total Computation Time (SQL Statement + Result Retrieval) for Flint Pooled Connection (%s): %.3f secs.- Total Rows Retrieved: %s.";

  protected IExecutionEnvironment execEnv = null;
  protected IPooledConnection pooledConnection;
  protected FlintConnection connection;
  protected FlintDataProvider dataProvider;
  protected SQLQueryArguments queryArgs;
  protected XQEBaseQueryNode parent;
  private boolean isCaching = false;

  /**
   * Registered with the environment's cancel manager in the constructor and removed in
   * releaseImpl; null once removed.
   */
  protected FlintCancelHandler cancelHandler = null;
  /**
   * Set by the cancel handler and checked before every row fetch.
   */
  protected boolean bCanceled = false;
  /**
   * True unless some column is a blob, clob, array or period type; decides whether iterators
   * allocate a row batch.
   */
  protected boolean vectorizable;
  /**
   * Number of live iterators handed out by getTabularIterator.
   */
  protected int nIterators;

  /**
   * Result sets obtained by re-running the query for extra iterators; each is released when this
   * one is.
   */
  protected List<ITabularResultSet> siblings = new ArrayList<ITabularResultSet>();
  /**
   * Reader over the server result, read by the first iterator; set to null once closed.
   */
  protected QueryResultReader queryResult;
  /**
   * Taken just before query execution, so the final computation-time log covers both SQL execution
   * and row retrieval.
   */
  private long flintTabularResultProcessingStart;
  /**
   * Initialized at object creation, so the borrowed-time log measures from construction to
   * connection return.
   */
  private long flintPooledConnectionBorrowedTimeBegin = System.nanoTime();

  /**
   * 
   * Represents a cancel handler for {@link FlintTabularResult}
   * 
   */
  public class FlintCancelHandler implements ICancelable
  {
    /** The FlintResultSet instance relative to this cancel handler. */
    FlintTabularResult flintResultSet;

    /**
     * Constructor
     * 
     * @param rs
     *          the related result set
     */
    public FlintCancelHandler(FlintTabularResult rs)
    {
      flintResultSet = rs;
    }

    @Override
    public void cancel() throws OperationCanceledException
    {
      // Only the first request marks the result set canceled and asks the connection to cancel;
      // repeated calls return quietly, even if the first attempt failed.
      if (!flintResultSet.isCanceled())
      {
        flintResultSet.setCanceled(true);

        if (!flintResultSet.cancelImpl())
        {
          throw new CancelUnsuccessfulException();
        }
      }
    }

    @Override
    public void cancel(CancelRequestSourceEnum cancelSource) throws OperationCanceledException
    {
      // Canceling with a source is not supported here and always throws.
      throw new CancelUnsuccessfulException();
    }
  }

  /**
   * Constructor: executes the query and initializes the rowset info.
   * 
   * @param theDataContext
   *          the context
   * @param thePooledConnection
   *          the pooled connection
   * @param theQueryArgs
   *          the arguments
   * @param nodeId
   *          for id
   * @param theDataProvider
   *          the provider
   */
  public FlintTabularResult(XDataContext theDataContext, IPooledConnection thePooledConnection,
      SQLQueryArguments theQueryArgs, Integer nodeId, FlintDataProvider theDataProvider)
  {
    super(theDataProvider, theDataContext, null, nodeId);

    this.execEnv = theDataContext.getEnvironment();
    this.dataProvider = theDataProvider;
    this.queryArgs = theQueryArgs;
    this.parent = queryArgs.getParent();

    String theSQLQuery = queryArgs.getSQLQuery();

    // The timer covers the whole constructor and is stopped in the finally block, even when
    // execution fails.
    ZipiTimer zipiTimer = ZipiBridge.startTimer("XFlintSqlResultSet", this.parent.getNodeTypeName(),
        ZipiContext.getQRDName());

    try
    {
      this.pooledConnection = thePooledConnection;
      this.connection = (FlintConnection) thePooledConnection.getConnection();

      this.cancelHandler = new FlintCancelHandler(this);
      // The handler is registered before connecting and executing, so a cancel issued while the
      // query runs can reach the connection.
      execEnv.getCancelManager().addCancelHandler(this.cancelHandler);
      this.connection.connect(null);

      final long begin = System.nanoTime();
      this.queryResult = executeSqlQuery(theSQLQuery, theDataContext);
      final long end = System.nanoTime();
      flintTabularResultProcessingStart = begin;
      // Elapsed nanoseconds are divided by one second's worth of nanoseconds, e.g. 1,500,000,000
      // ns logs as 1.500 secs.
      JDBCLog.getLogger().log(String.format(INFO_SQL_EXECUTION_TIME, this, pooledConnection, theSQLQuery,
            ((end - begin) * 1f) / TimeUnit.SECONDS.toNanos(1)));
      this.rowsetInfo = new RowsetInfo();
      Schema mdSchema = this.queryResult.getSchema();
      for (SchemaField schemaField : mdSchema.getFields())
      {
        IColumnInfo columnInfo = generateColumnInfoFromSchemaField(schemaField, this);
        this.rowsetInfo.addColumnInfo(columnInfo);
      }
      // Must run after the schema columns are added, because it overwrites their types by
      // position.
      mergeFlintRowsetInfoWithCalculatedRowsetInfo();
      this.vectorizable = true;
      for (int i = 0; i < this.rowsetInfo.getNumColumns(); i++)
      {
        IColumnInfo colInfo = this.rowsetInfo.getColumnInfo(i);
        IDataType dataType = colInfo.getDataType();
        // blob, clob, array and period columns are not vectorized.
        if (dataType.isBlob() || dataType.isClob() || dataType.isArray() || dataType.isPeriod())
        {
          this.vectorizable = false;
          break;
        }
      }
    }
    catch (Exception ex)
    {
      JDBCLog.getLogger(LogLevel.ERROR).log(String.format(ERROR_SQL_STATEMENT_MESSAGE, this, pooledConnection,
          theSQLQuery), ex);

      // Release on failure returns the connection and removes the cancel handler before
      // rethrowing; runtime exceptions pass through unchanged, and others are wrapped with the
      // data source adapter error key.
      release();
      if (ex instanceof XQERuntimeException)
      {
        throw ((XQERuntimeException) ex);
      }
      throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError, ex, ex.toString());
    }
    finally
    {
      if (zipiTimer != null)
      {
        zipiTimer.stop();
      }
    }
  }

  /**
   * Matches calculated columns to server columns by position. Calculated time, timestamp and
   * interval types always replace the server type, and numeric types replace it only when a
   * vectorization context is present. A null calculated column keeps the server type.
   */
  private void mergeFlintRowsetInfoWithCalculatedRowsetInfo()
  {
    if (null == queryArgs || null == queryArgs.getCalculatedRowsetInfo())
    {
      return;
    }

    IRowsetInfo calculatedRowsetInfo = queryArgs.getCalculatedRowsetInfo();

    for (int i = 0; i < calculatedRowsetInfo.getNumColumns(); i++)
    {
      IColumnInfo colInfo = this.rowsetInfo.getColumnInfo(i);
      IColumnInfo calcColInfo = calculatedRowsetInfo.getColumnInfo(i);
      if (null == calcColInfo)
      {
        continue;
      }
      if (calcColInfo.getDataType().isTime() || calcColInfo.getDataType().isTimestamp()
          || calcColInfo.getDataType().isInterval())
      {
        colInfo.setDataType(calcColInfo.getDataType());
      }
      if (null != queryArgs.getVectorizationContext())
      {
        IDataType calDataType = calcColInfo.getDataType();
        if (calDataType.isNumeric())
        {
          colInfo.setDataType(calDataType);
        }
      }
    }
  }

  /**
   * @return the flintPooledConnectionBorrowedTimeBegin
   */
  @Override
  public long getPooledConnectionBorrowedTimeBegin()
  {
    return flintPooledConnectionBorrowedTimeBegin;
  }

  /**
   * A stats query runs with the result-set cache off; otherwise the configuration flag selects
   * serialized-file execution, with cursor execution as the default. Failures first check the
   * connection's stability and are then rethrown unchanged.
   */
  private QueryResultReader executeSqlQuery(String sql, XDataContext dataContext) throws Exception
  {
    XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    FlintQueryExecutor executor = new FlintQueryExecutor(this.connection.getApiFacade());

    SamplingOptions samplingOpts = getSamplingOptions(dataContext);

    boolean isStatsQuery = (Boolean)dataContext.getProperty(Governors.AllGovernors.IS_STATS_QUERY.getKey());
 
    try
    {
      if (isStatsQuery)
      {
        return executor.executeSqlToResultSetCacheOFF(sql, samplingOpts);
      }
      else if (config.getBooleanProperty("queryExecution.flintServer.executeToSerializedFile[@enabled]", false))
      {
        return executor.executeSqlToSerializedFile(sql, samplingOpts);
      }
      else
      {
        return executor.executeSqlToCursor(sql, samplingOpts);
      }
    }
    catch (Exception ex)
    {
      invalidateConnectionIfUnstable(ex);
      throw ex;
    }

  }

  /**
   * Always returns null, so every execution mode receives null sampling options.
   */
  private SamplingOptions getSamplingOptions(XDataContext dataContext)
  {
    return null;
  }

  /**
   * Only exceptions traced to Thrift failures mark the pooled connection not reusable and log a
   * warning; others leave it untouched.
   */
  private void invalidateConnectionIfUnstable(Throwable t)
  {
    if (indicatesUnstableConnection(t))
    {
      this.pooledConnection.setNotReusable();;
      JDBCLog.getLogger().log(
          LogLevel.WARN,
          String.format(WARN_INVALIDATING_THE_POOLED_CONNECTION, this, pooledConnection,
              t.toString()));
    }
  }

  /**
   * Walks the cause chain recursively: for example, a runtime exception wrapping a
   * TTransportException returns true, while a chain with no Thrift exception ends at a null cause
   * and returns false.
   */
  private boolean indicatesUnstableConnection(Throwable ex)
  {
    if (ex instanceof TApplicationException || ex instanceof TProtocolException
        || ex instanceof TTransportException)
    {
      return true;
    }
    Throwable cause = ex.getCause();
    if (null != cause)
    {
      return indicatesUnstableConnection(cause); 
    }
    return false;
  }

  /**
   * Hands the pooled connection to the caller and clears the field, so returnConnection during
   * release skips it; a second call returns null.
   */
  @Override
  public IPooledConnection delegatePooledConnection()
  {
    final IPooledConnection result = pooledConnection;
    pooledConnection = null;
    return result;
  }

  /**
   * Sets the caching flag
   * 
   * @param c
   *          boolean to set the caching flag to
   */
  public void setIsCaching(boolean c)
  {
    isCaching = c;
  }

  @Override
  public boolean isCaching()
  {
    return this.isCaching;
  }

  /**
   * Returns whether the result set can be vectorized.
   */
  @Override
  public boolean isVectorized()
  {
    return vectorizable;
  }

  /**
   * Set the canceled flag.
   * 
   * @param canceledFlag
   *          value to set the flag to
   */
  void setCanceled(boolean canceledFlag)
  {
    bCanceled = canceledFlag;
  }

  /**
   * Check to see if this FlintResultSet instance has been canceled.
   * 
   * @return true if this FlintResultSet instance is canceled
   */
  public boolean isCanceled()
  {
    return bCanceled;
  }

  /**
   * Cancel method.
   * 
   * @return true if successful
   */
  public boolean cancelImpl()
  {
    // Reads the field once so the null check and the call use the same reference, since
    // returnConnection sets it to null; a cancel after the connection is returned counts as
    // success.
    final FlintConnection conn = this.connection;
    return conn == null || conn.cancelActiveRequest();
  }

  @Override
  public ITabularIterator getTabularIterator()
  {
    return getTabularIterator(null);
  }

  @Override
  public ITabularIterator getTabularIterator(XVectorContext vContext)
  {
    try
    {
      ITabularIterator tabIt;
      // Only the first request uses this result set's own reader. For example, a second request
      // while the first iterator is still live gets a sibling, and once that reader is closed and
      // set to null, every later request gets a sibling too.
      if (nIterators == 0 && queryResult != null)
      {
        tabIt = new FlintTabularResultIterator(getDataContext(), vContext, nodeId);
      }
      else
      {
        // Re-executes the same query arguments through the provider, which costs a new server
        // query and connection.
        ITabularResultSet sibling = dataProvider.query(this.getDataContext(), this.queryArgs);
        siblings.add(sibling);
        tabIt = sibling.getTabularIterator();
      }
      // Counts live iterators; release() of an iterator decrements it. Once the own reader has
      // been closed, further requests are served by sibling result sets.
      nIterators++;
      return tabIt;
    }
    catch (XQEException e)
    {
      throw new XQERuntimeException(e);
    }
  }

  @Override
  protected void releaseImpl()
  {
    try
    {
      // The reader is closed while the connection is still held, then siblings are released and
      // the connection returned; super.releaseImpl runs even if a step throws.
      releaseQueryResult();
      releaseSiblings();
      returnConnection();
      removeCancelHandler();
    } finally
    {
      super.releaseImpl();
    }
  }

  private void releaseQueryResult()
  {
    try
    {
      // Close failures are logged rather than thrown, and they invalidate the connection when
      // Thrift-related.
      if (queryResult != null)
      {
        queryResult.close();
        queryResult = null;
      }
    }
    catch (Exception ex)
    {
      invalidateConnectionIfUnstable(ex);
      JDBCLog.getLogger().log(LogLevel.ERROR, ex);
    }
  }

  private void releaseSiblings()
  {
    // Each sibling is released on its own; a failure is logged and the loop continues with the
    // next sibling.
    for (ITabularResultSet sibling : siblings)
    {
      try
      {
        sibling.release();
      }
      catch (Exception ex)
      {
        JDBCLog.getLogger().log(LogLevel.ERROR, ex);
      }
    }
  }

  private void returnConnection()
  {
    // Cleared first, so cancelImpl treats any later cancel as successful.
    connection = null;
    if (this.pooledConnection != null)
    {
      this.pooledConnection.returnConnection();
      final long end = System.nanoTime();
      // Logged before the field is cleared, so the message still names the connection.
      JDBCLog.getLogger().log(
          String.format(INFO_RETURNING_THE_POOLED_CONNECTION, this, pooledConnection,
              ((end - flintPooledConnectionBorrowedTimeBegin) * 1f) / TimeUnit.SECONDS.toNanos(1)));
      pooledConnection = null;
    }
  }

  private void removeCancelHandler()
  {
    // The null check makes repeated release calls harmless.
    if (this.cancelHandler != null)
    {
      execEnv.getCancelManager().removeCancelHandler(this.cancelHandler);
      this.cancelHandler = null;
    }
  }

  /**
   * Empty metadata becomes an empty JSON object, so later key lookups yield null and fall back to
   * plain string or timestamp types; unparsable metadata is wrapped in a runtime exception.
   */
  private static IColumnInfo generateColumnInfoFromSchemaField(SchemaField flintSchemaField,
      FlintTabularResult rs)
  {
    JSONObject metaJson;
    String metaStr = flintSchemaField.getMetadata();
    if (StringUtils.isNotEmpty(metaStr))
    {
      try
      {
        metaJson = JSONObject.parse(metaStr);
      }
      catch (IOException e)
      {
        throw new XQERuntimeException(e);
      }
    }
    else
    {
      metaJson = new JSONObject();
    }
    IDataType dt;
    // BINARY and BYTE both map to binary, STRING and TIMESTAMP consult the metadata, and any type
    // not listed raises an internal error naming the column.
    switch (flintSchemaField.getType())
    {
    case BINARY:
    case BYTE:
      dt = DataTypeFactory.getBinaryType();
      break;
    case BOOLEAN:
      dt = DataTypeFactory.getBooleanType();
      break;
    case DATE:
      dt = DataTypeFactory.getDateType();
      break;
    case DECIMAL:
      dt = DataTypeFactory.getDecimalType(flintSchemaField.getPrecision(),
          flintSchemaField.getScale());
      break;
    case DOUBLE:
      dt = DataTypeFactory.getDoubleType();
      break;
    case FLOAT:
      dt = DataTypeFactory.getFloatType();
      break;
    case INT:
      dt = DataTypeFactory.getIntegerType();
      break;
    case LONG:
      dt = DataTypeFactory.getLongType();
      break;
    case SHORT:
      dt = DataTypeFactory.getSmallintType();
      break;
    case STRING:
      dt = getStringOrIntervalType(metaJson);
      break;
    case TIMESTAMP:
      dt = getTimeOrTimestampType(metaJson);
      break;
    default:
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, String.format(
          ERR_INVALID_FLINT_TYPE, rs, flintSchemaField.getName(), flintSchemaField.getType().name()));
    }
    IColumnInfo ci = new ColumnInfo(flintSchemaField.getName(), dt);
    ci.setNullable(flintSchemaField.isNullable());
    return ci;
  }

  private static IDataType getStringOrIntervalType(JSONObject metadata)
  {
    // Only a Boolean true value counts, and the year-month flag is tested first. For example,
    // {"isIntervalYM": true} gives a year-month interval, while missing keys give a string.
    if (Boolean.TRUE.equals(metadata.get("isIntervalYM")))
    {
      return DataTypeFactory.getIntervalYearMonthType();
    }
    else if (Boolean.TRUE.equals(metadata.get("isIntervalDT")))
    {
      return DataTypeFactory.getIntervalDayTimeType();
    }
    else
    {
      return DataTypeFactory.getStringType();
    }
  }

  private static IDataType getTimeOrTimestampType(JSONObject metadata)
  {
    // For example, {"isTime": true, "hasTimeZone": true} gives time with time zone, while {} gives
    // a plain timestamp.
    boolean hasTimeZone = Boolean.TRUE.equals(metadata.get("hasTimeZone"));
    if (Boolean.TRUE.equals(metadata.get("isTime")))
    {
      return hasTimeZone ? DataTypeFactory.getTimeWithTZType() : DataTypeFactory.getTimeType();
    }
    else
    {
      return hasTimeZone ? DataTypeFactory.getTimestampWithTZType() : DataTypeFactory.getTimestampType();
    }
  }

  /**
   * Iterates over a {@link FlintTabularResult}.
   * 
   */
  protected class FlintTabularResultIterator extends XTabularIterator implements ICaching
  {
    /**
     * Guards release so the tracker removal, reader close and counter decrement happen at most
     * once, even across threads.
     */
    protected final AtomicBoolean mReleased = new AtomicBoolean(false);
    protected int nColumns;
    private XVectorRowBatch batch;
    protected RowValue outputRow;
    protected WritableRowValueAdapter rowAdapter;
    /**
     * Set once nextImpl signals end of data; later nextBatch calls then return an end batch
     * without reading.
     */
    private boolean eod;

    protected FlintTabularResultIterator(XDataContext context, XVectorContext vContext, Integer id)
    {
      super(context, id);
      try
      {
        // Defaults to 0; both row limits are only checked when positive.
        setMaxRowsRetrievedLimit(context.getEnvironment().getMultiRequestContext()
            .fetchLongConfiguration("ibmcognos.flint.maxRowsRetrieved", 0L));
        setMaxRowsLocalProcessing(context.getEnvironment().getMaxRowsLocalProcessing());
        startTimer();
        nColumns = FlintTabularResult.this.rowsetInfo.getNumColumns();
        outputRow = DataValueFactory.createRowValue(context.getLocalCollator(), FlintTabularResult.this.rowsetInfo);
        // The adapter writes each read value into outputRow and is given the server's zone and the
        // JVM default zone.
        rowAdapter = new WritableRowValueAdapter(outputRow, FlintTabularResult.this.connection.getServerZoneId(),
            ZoneId.systemDefault());
        // The batch exists only for vectorizable result sets, and nextBatch relies on it being
        // non-null.
        if (vectorizable)
        {
          batch = XVectorRowBatchUtil.createRowBatch(vContext, FlintTabularResult.this.rowsetInfo,
              context.getLocalCollator());
        }
        // Need to force add the resource to the xdb node that called query() even if this is not the owner of the
        // iterator and owner of the result set
        ReleasableResourceTracker parentTracker = FlintTabularResult.this.getResourceTracker();
        parentTracker.addInstance(this, Thread.currentThread().getStackTrace());
      }
      catch (XQERuntimeException re)
      {
        // A failure while setting up the iterator releases the whole result set, returning its
        // connection.
        FlintTabularResult.this.release();
        throw re;
      }
      finally
      {
        stopTimer();
      }
    }

    @Override
    public boolean isCaching()
    {
      return FlintTabularResult.this.isCaching();
    }

    /**
     * Fetch and return the next row.
     * 
     * @return next row as an Object
     */
    @Override
    public Object nextImpl()
    {
      if (FlintTabularResult.this.isCanceled())
      {
        throw new OperationCanceledException();
      }

      try
      {
        // A null or exhausted reader means end of data: timing is logged, the iterator is
        // released, the connection is returned early, and null is returned as the end signal.
        if (queryResult != null && queryResult.hasMore())
        {
          // Limits are checked before each read.
          if (maxRowsRetrievedLimit > 0)
          {
            throwExceptionIfMaxRowsLimitReached();
          }
          if (maxRowsLocalProcessing > 0)
          {
            throwExceptionIfMaxRowsLocalProcessingLimitReached();
          }
          // Fills the same outputRow on every call, so the returned row is overwritten by the next
          // fetch.
          queryResult.readRow(rowAdapter);
        }
        else
        {
          JDBCLog.getLogger().log(String.format(
              INFO_RESULT_SET_COMPUTATION_TIME, FlintTabularResult.this, pooledConnection,
              ((System.nanoTime() - flintTabularResultProcessingStart)) * 1f / TimeUnit.SECONDS.toNanos(1),nRows));
          release();
          FlintTabularResult.this.returnConnection();
          return null;
        }
      }
      catch (Exception ex)
      {
        FlintTabularResult.this.invalidateConnectionIfUnstable(ex);
        // When a canceled request coincides with an out-of-memory exit code from the server
        // process, found by waiting up to one second, a dedicated out-of-memory error is raised.
        if (ex instanceof RequestCanceledException &&
            FlintProcessExitCode.OOM == FlintTabularResult.this.connection.getFlintServerManager()
                .getExitCode(TimeUnit.SECONDS.toMillis(1)))
        {
          throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServiceOOMException,
              XQERuntimeException.wrap(ex));
        }
        throw XQERuntimeException.wrap(ex);
      }
      // Counts only rows actually returned; the end-of-data call is not counted.
      nRows++;
      return outputRow;
    }

    /**
     * Fetch and return batch of next rows.
     * 
     * @return Object
     */
    @Override
    public Object nextBatch()
    {
      // With a maxBatchSize of 3 and 2 rows left, the first call returns those 2 rows with eod
      // false on the batch. The next call returns an empty batch marked eod.
      batch.reset();
      if (eod)
      {
        batch.eod = true;
        return batch;
      }

      while (batch.size != batch.maxBatchSize)
      {
        IRow tmpRow = (IRow) nextImpl();
        if (tmpRow != null)
        {
          batch.addRow(tmpRow);
          continue;
        }
        eod = true;
        if (batch.size == 0)
        {
          batch.eod = true;
        }
        break;
      }

      return batch;
    }

    /**
     * Close the Iterator.
     */
    @Override
    public void release()
    {
      try
      {
        // Only the first caller wins the compare-and-set; closing the shared reader here routes
        // later iterator requests to siblings.
        if (mReleased.compareAndSet(false, true))
        {
          ReleasableResourceTracker parentTracker = FlintTabularResult.this.getResourceTracker();
          parentTracker.removeInstance(this);
          FlintTabularResult.this.releaseQueryResult();
          nIterators--;
        }
      }
      catch (Exception ex)
      {
        JDBCLog.getLogger().log(LogLevel.ERROR, ex);
      }
    }
  }
}
