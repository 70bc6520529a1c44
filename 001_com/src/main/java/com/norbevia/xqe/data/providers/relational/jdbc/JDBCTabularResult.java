/*
 * Runs one SQL query over a pooled JDBC connection and exposes its rows as a tabular result set.
 * The constructor chooses a prepared or plain statement, binds prompt values, executes it and
 * turns the driver's column metadata into column descriptions. The inner iterators then read the
 * open cursor one row at a time or in batches, converting each column into an engine value. The
 * statement, cursor and pooled connection are fields shared by the outer object and its iterators.
 * The first iterator reads the constructor's cursor, and each later one reruns the query as a
 * sibling result set. When data runs out the statement is closed and the connection returned;
 * release also frees the siblings and unregisters the cancel handler.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.jdbc.util.DirectAccessJDBCRow;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.DataLinkValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQEUnrecoverableConnectionException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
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
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.cognos.jdbc.adaptor.IAdaptorResultSet;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.icu.text.Collator;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// Implementation of ITabularResultSet for JDBC.
public class JDBCTabularResult extends ProviderResultSetBase implements ITabularResultSet, CachedResultSetManager.IPooledConnectionDelegator {
	static final long serialVersionUID = 1L;

	static final String CONNECTION_STRING = "connectionString";
	
	/**
	 * Provider that built this result; getTabularIterator calls it again to run the query for each
	 * sibling.
	 */
	protected JDBCDataProvider dataProvider; 
	
	/**
	 * Borrowed connection owned by this result until returnConnection gives it back or
	 * delegatePooledConnection hands it to a caller; null means neither this object nor its
	 * iterators hold one.
	 */
	protected IPooledConnection pooledConnection;
	
	protected SQLQueryArguments queryArgs;
	
	protected JDBCConnection connection;
	
	// statement used for executing the query
	protected Statement statement;
	
	/**
	 * Open cursor of the executed statement, shared with the iterators; it stays null for update
	 * subjects and for validation requests that only need metadata.
	 */
	protected ResultSet resultSet = null;
		
	/**
	 * Number of iterators currently open on this result; each iterator's release lowers it, which
	 * lets a later call read this object's cursor again instead of starting a sibling.
	 */
	protected int nIterators;
	
	/**
	 * Extra result sets created when a second iterator is requested while one is open; each is
	 * released together with this object.
	 */
	protected List<ITabularResultSet> siblings = new ArrayList<ITabularResultSet>();
	
	protected IExecutionEnvironment execEnv = null;
	
	protected JDBCCancelHandler cancelHandler = null;

	protected boolean getTimeTzUsingCalendar = false;
	protected boolean getTimestampTzUsingCalendar = false;
	protected boolean getTimeStampTzUsingObject = false;
	
	/**
	 * The string for "Caused"
	 */
	private static final String CAUSED = "\ncaused ";
	
	private static final String JDBC_RETURNING_THE_POOLED_CONNECTION = "Returning the pooled connection.";
	
	/**
	 * The number of parts in a timestamp:
	 * year, month, day of month, hour, minute, second, nanosecond
	 */
	protected static final int TIMESTAMP_PARTS = 7;
	
	/**
	 * Set through setCanceled; while true, SQL failures in the constructor and iterator
	 * constructor are logged without being rethrown, and reads stop with
	 * OperationCanceledException.
	 */
	protected boolean bCanceled = false;
	
	private static final String SUPPORTS_CONNECTION_DROPPED_ON_CANCEL = "supports.connectionDroppedOnCancel";
	
	/**
	 * Whether results are being cached.
	 */
	private boolean isCaching = false;

	protected XQEBaseQueryNode parent;
	
	private RowType rowType;
	
	private boolean vectorizable;

	/**
	 * Registers a cancel handler before running anything, so a cancel can reach the statement
	 * while it executes; every failure path calls release so the statement, cancel handler and
	 * connection are given back.
	 */
	public JDBCTabularResult(	XDataContext context,
								IPooledConnection thePooledConnection, 
								SQLQueryArguments theQueryArgs,
								Integer nodeId,
								JDBCDataProvider theDataProvider) {
		super(theDataProvider, context, theQueryArgs.getRunLocale(), nodeId);
		execEnv = context.getEnvironment();
		dataProvider = theDataProvider;
		queryArgs = theQueryArgs;
		parent = queryArgs.getParent();
		try
		{
			
			pooledConnection = thePooledConnection;
			connection = (JDBCConnection)pooledConnection.getConnection();
			cancelHandler = new JDBCCancelHandler(this);
			execEnv.getCancelManager().addCancelHandler(cancelHandler);
	
			ResultSetMetaData metadata = null;
			ParameterMetaData parmMetaData = null;
            
			IRequestEnvironment re = queryArgs.getExecutionEnvironment().getRequestEnvironment();
			boolean validateMissingMembers = re.isValidateMissingMembers();
			// Forcing validateRequest off here only affects whether a prepared statement is
			// chosen; the inner branch below reads the request's validate flag again directly.
			boolean validateRequest = queryArgs.getExecutionEnvironment().getRequestEnvironment().isValidateRequest();
			
			//Validating missing members does not by itself force a prepared statement
			if(validateMissingMembers){
				validateRequest = false;
			}
			
			// A prepared statement is used only if the data source supports one and the query
			// needs it: update subjects, stored procedure calls, parameterized SQL with at least
			// one named parameter, or a validation request; everything else runs as plain SQL
			// text.
			if (connection.getCapabilities().isSupported("supports.preparedstatement") &&
				(queryArgs.isUpdateSubject() || queryArgs.isCallStatement() ||
                        (queryArgs.getParamNameListForParameterizedSQL() != null && !queryArgs.getParamNameListForParameterizedSQL().isEmpty())
                        ||
				  validateRequest ))
			{
				statement = connection.prepare(execEnv, queryArgs);
				// The active statement count goes up once per statement created and comes down in
				// releaseStatementAndSiblings or onEndOfData when that statement is closed.
				connection.incrementActiveStatementCount();
				parmMetaData =
						getParameterMetaData(	(PreparedStatement)statement,
												queryArgs.getParamNameListForParameterizedSQL(),
												context);
				if (queryArgs.isUpdateSubject())
				{
					executeUpdateSubject(context, parmMetaData);
				}
				else if(queryArgs.getExecutionEnvironment().getRequestEnvironment().isValidateRequest() )
                {
					setParameterValues(	context, queryArgs.getParamNameListForParameterizedSQL(), parmMetaData, 0);
					//try to retrieve metadata without reading query results
					metadata =
							getMetaData((PreparedStatement)statement, context);
					if(metadata == null){
						//If the above code failed to get meta data, then use traditional method of retrieving metadata
						resultSet = createJDBCResultSet(null);
						metadata = resultSet.getMetaData();
					}
				}
				else
				{
					setParameterValues(	context, queryArgs.getParamNameListForParameterizedSQL(), parmMetaData, 0);
					resultSet = createJDBCResultSet(null);
					metadata = resultSet.getMetaData();
				}
			}
			else
			{
				statement = connection.createStatement(execEnv, queryArgs);
				connection.incrementActiveStatementCount();
				resultSet = createJDBCResultSet(queryArgs.getSQLQuery());
				metadata = resultSet.getMetaData();
			}
	
			// Update subjects produce no columns, and without metadata rowsetInfo is left as the
			// base class holds it, with vectorizable still false.
			if (!queryArgs.isUpdateSubject() && metadata != null)
			{						
				boolean forceNullsOk = connection.
						getCapabilities().
						isSupported("general.forceNullsOk");

				int nColumns = metadata.getColumnCount();
				rowsetInfo = new RowsetInfo();	
				for (int i = 0; i < nColumns; i++)
				{
					IDataType dType = createDataTypeFromJDBCType(metadata, i + 1);					
					IColumnInfo columnInfo;
					
					//Append "_i" to the column label of stored procedure columns when they are not unique
					if(queryArgs.isCallStatement()){
						IDataSourceCapabilities capabilities = connection.getCapabilities();
						if("false".equalsIgnoreCase(capabilities.getStringValue("supports.storedProcedureColumnUnique", "true"))){
							columnInfo = new ColumnInfo(metadata.getColumnLabel(i + 1) + "_" + i, dType);
						}else{
							columnInfo = new ColumnInfo(metadata.getColumnLabel(i + 1), dType);
						}
					}else{
						columnInfo = new ColumnInfo(metadata.getColumnLabel(i + 1), dType);
					}
					
					// The general.forceNullsOk capability marks every column nullable regardless
					// of what the driver reports; otherwise only columnNullable counts, so
					// columnNullableUnknown is treated as not nullable.
					if (forceNullsOk)
					{
						columnInfo.setNullable(true);
					}
					else
					{
						columnInfo.setNullable(metadata.isNullable(i + 1) == java.sql.ResultSetMetaData.columnNullable);
					}
					rowsetInfo.addColumnInfo(columnInfo);
					
				}
				
				rowType = (RowType)rowsetInfo.getDataType();
				
				// Batch reading is turned off as soon as any single column is a blob, clob, array
				// or period type, since those are not put into row batches.
				vectorizable=true;
				for (int i=0;i<rowsetInfo.getNumColumns();i++){
					IColumnInfo colInfo=rowsetInfo.getColumnInfo(i);
					IDataType dataType=colInfo.getDataType();
					if (dataType.isBlob() || dataType.isClob() || dataType.isArray() || dataType.isPeriod()){
						vectorizable=false;
					}
						
				}
				
				// Numeric types computed by the planner replace the driver's types position by
				// position, e.g. a calculated decimal in column 2 overrides whatever the driver
				// reported for column 2; non-numeric calculated types leave the driver's type in
				// place.
				if(queryArgs.getVectorizationContext()!=null || queryArgs.getOverwriteDBType()){
					IRowsetInfo calculatedRowsetInfo=queryArgs.getCalculatedRowsetInfo();
					if (calculatedRowsetInfo!=null){
						for(int i=0;i<calculatedRowsetInfo.getNumColumns();i++){
							IDataType dataType2=calculatedRowsetInfo.getColumnInfo(i).getDataType();
							if (dataType2.isNumeric()){
								rowsetInfo.getColumnInfo(i).setDataType(dataType2);
							}
						}
					}
				}
			}
		}
		catch (OperationCanceledException ce)
		{
			release();
			throw ce;
		}
        catch (XQERuntimeException re)
        {
        	release();
	        throw re;
        }
        catch (SQLException e)
        {        	
        	// The driver exception is first normalized by the connection, and the normalized
        	// exception decides whether the pooled connection may be reused.
        	SQLException e1 = connection.processSQLException(e);
        	boolean unrecoverableConnection = connection.isUnrecoverableConnection(e1);

			if (unrecoverableConnection) {
				pooledConnection.setNotReusable();
			}
			
	        // roll back any open transaction when not in autocommit mode
        	try {
				// An open transaction is rolled back before the connection returns to the pool; if
				// even the rollback fails, the connection is marked as not reusable so the pool
				// discards it.
				if (! connection.getConnection().getAutoCommit()) {
					connection.getConnection().rollback();
				}
			} catch (SQLException ex) {
				pooledConnection.setNotReusable();
			}
	        release();

        	JDBCLog.getLogger(LogLevel.ERROR).log(
        		queryArgs.getSQLQuery() + CAUSED, e1);
        	// After a cancel the constructor returns normally instead of throwing, leaving a
        	// released result behind.
        	if ( ! bCanceled ) {        		
        		if (unrecoverableConnection ) 
        		{
        			throw new XQEUnrecoverableConnectionException(e1, e1.toString());        			
        		} else
        		{
        			throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError, e1, e1.toString());
        		}
        	}
        }
 	}
	
	@Override
	public boolean isVectorized(){
		return vectorizable;
	}
	
	/**
	 * Executes the current statement: a null sql executes the prepared statement with its bound
	 * parameters, otherwise the text is run on the plain statement. Timing is recorded around the
	 * call and the timer is stopped in every case.
	 */
	private ResultSet createJDBCResultSet(String sql) throws SQLException{
		ZipiTimer zipiTimer = ZipiBridge.startTimer("JDBCResultSet", parent.getNodeTypeName(), ZipiContext.getQRDName());
		ResultSet rs = null;
		try
		{
			boolean hasResultSet;
	     	if(sql == null)
        	{ 		
        		hasResultSet=((PreparedStatement)statement).execute();
        	}
        	else
        	{
        	    hasResultSet=statement.execute(sql);
        	}
        	// Following JDBC's multiple-result protocol, update counts are skipped until a result
        	// set appears; getMoreResults returning false together with an update count of -1
        	// means there are no results left at all.
        	if(!hasResultSet){
				boolean moreResult = statement.getMoreResults();
				while (!moreResult && statement.getUpdateCount() != -1){
					//hasResultSet:false, when we have to handle:
					// a. update, insert, delete etc
					// b. no result returned (no resultset and no update count)
					// we need to skip the statement and move to the next result
					moreResult = statement.getMoreResults();
				}
				// Reaching the end without any result set is an error; stored procedure calls
				// report the procedure name in the message.
				if(!moreResult){
					//no more resultsets to be read, throw exception
					if(queryArgs.isCallStatement()){
						throw new XQERuntimeException(XQEMessageKeys.EXE_ProcedureNoResultset, queryArgs.getStoredProcedureName());
					}else{
						throw new XQERuntimeException();
					}
				}
			}
			rs = statement.getResultSet();
		}
		catch (SQLException sqlEx) {
			// A driver error raised while the request is canceled is reported as a cancellation;
			// data sources that drop the connection on cancel also get the pooled connection
			// marked as not reusable.
			if (isCanceled()) {
				if(connection.getCapabilities().isSupported(SUPPORTS_CONNECTION_DROPPED_ON_CANCEL))
					pooledConnection.setNotReusable();
				throw new OperationCanceledException(); 
			} 
			else
				throw sqlEx; 
		}
		finally
		{
			if(zipiTimer != null)
				zipiTimer.stop();
		}
		return rs;
	}
	
	/**
	 * Runs the prepared statement once for each row of parameter values, e.g. prompt values a =
	 * [1,2,3] and b = [x,y] give two executions, because the third row of b is missing. With no
	 * parameters the statement runs exactly once. Any result sets the statement produces are read
	 * past and discarded.
	 */
	private void executeUpdateSubject(	XDataContext context,
										ParameterMetaData parmMetaData) throws SQLException
	{
		int i = 0;
		while (setParameterValues(	context,
                					queryArgs.getParamNameListForParameterizedSQL(),
									parmMetaData,
									i))
		{
			if (((PreparedStatement)statement).execute())
			{
				while (statement.getMoreResults())
					{}
			}
			i++;
		}
	}

	/**
	 * Binds row number row of every named prompt onto the prepared statement and returns true, or
	 * returns false once any prompt has no value at that row, which is what ends the loop in
	 * executeUpdateSubject. Binding failures are wrapped in XQERuntimeException.
	 */
	protected boolean setParameterValues(	XDataContext context,
									List<String> paramNameList,
									ParameterMetaData parmMetaData,
									int row)
	{
		try 
		{
			// The driver reports no placeholders: this is fine only when no parameter names were
			// given, in which case row 0 counts as one run without binding and row 1 ends it;
			// supplied names with no placeholders are an error listing the names.
			if (parmMetaData != null && parmMetaData.getParameterCount() == 0)
			{				
				if (paramNameList == null || paramNameList.size() == 0)
				{
					if (row == 0)
					{
						return true;
					} 
					else 
					{
						return false;
					}
				}

				String paramNames = paramNameList.get(0);
				int nParameters = paramNameList.size();
				for (int i = 1; i < nParameters; i++)
				{
					paramNames = paramNames.concat(", " + paramNameList.get(i));
				}
				throw new XQERuntimeException(XQEMessageKeys.EXE_ParametersProvided,
												paramNames,
												queryArgs.getSQLQuery());
			}			
			else
			{
				// When the driver reports placeholders, the number bound follows the name list;
				// when parameter metadata is unavailable, the name list alone decides.
				int nParameters = 0;
					
				if (parmMetaData != null) {
					nParameters = parmMetaData.getParameterCount();
					if (nParameters > 0 && paramNameList != null)
					{
						nParameters = paramNameList.size();
					}					
				}  				
				else if (paramNameList != null) {
					nParameters = paramNameList.size();
				}
				
				if (nParameters == 0)
				{
					if (row > 0) { return false; }
				}
				else
				{
					for (int i = 0; i < nParameters; i++)
					{						
						String pName = paramNameList.get(i);								
						IValue[] values = context.getParameterValues(pName);
						// Row index row is past the end of this prompt's values, e.g. row 2 with
						// only two values, so there is nothing more to bind.
						if (values.length <= row) { return false; }			
					}
				}
				
	                                //When running a stored procedure, we need to determine the ordinal
				//position of the prompts in the parameterized SQL
				List <Integer> idxListOfSPArgsDefinedAsPrompt = queryArgs.getIndexListOfParameterizedSPArgsDefinedAsPromptsInFM();
	                        // For stored procedures the count is cut to the size of the prompt
	                        // index list when that list is not longer, e.g. three names but
	                        // indexes [2, 4] bind only the first two names, at positions 2 and 4.
	                        if (idxListOfSPArgsDefinedAsPrompt != null) {
					if (idxListOfSPArgsDefinedAsPrompt.size() <= nParameters) {
						nParameters = idxListOfSPArgsDefinedAsPrompt.size();
					}
				}
				
				int idxParameter = 1; // Normally, the ordinal position of the prompt in the parameterized SQL is just the same as the order as it appears in the framemodel
				for (int i = 0; i < nParameters; i++)
				{						
					String pName = paramNameList.get(i);					
					Value pValue = (Value)context.getParameterValues(pName)[row];
					int pType = Types.NULL;					
					if (parmMetaData != null) {
						try {
							// The driver's placeholder type is preferred; if it cannot be read,
							// Types.NULL makes setStatementParameter derive a type from the value
							// instead.
							pType = parmMetaData.getParameterType(i+1);
						} catch (SQLException e) {
							pType = Types.NULL;
						}						
					}
					if (idxListOfSPArgsDefinedAsPrompt != null) {
						idxParameter = idxListOfSPArgsDefinedAsPrompt.get(i); // For stored procedures, we must use the ordinal position of the prompt in the parameterized SQL
					}
					setStatementParameter((PreparedStatement)statement, idxParameter, pValue, pType);
					idxParameter++;
				}						
				return true;
			}		
		}
		catch (SQLException e)
		{
			// binding errors are reported to the caller
			SQLException e1 = connection.processSQLException(e);
			throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError, e1, e1.toString());
		}
	}

	/**
	 * Chooses the JDBC setter from the placeholder type, falling back to the JDBC type mapped from
	 * the value's own CCL type code when the type is Types.NULL; CLOB and any unlisted type are
	 * bound as a string through setObject.
	 */
	protected void setStatementParameter(	PreparedStatement pstmt,
										  	int colNum,
										  	Value value,
										  	int jdbcType)
	throws SQLException
	{	
		if (JDBCLog.isOn())
		{
			JDBCLog.log(String.format( "Parameter binding: position = %1$d, sqltype = %2$d, value = %3$s", 
					Integer.valueOf(colNum), Integer.valueOf(jdbcType), value) );
		}

		if (jdbcType == Types.NULL) {
			jdbcType = DataTypeFactory.getJdbcDataType(value.getDataType().getCCLTypeCode());
		}
		
		switch (jdbcType)
		{
			case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
			{
				pstmt.setString(colNum, value.getString());
				break;
			}

			case Types.BIGINT:
            {
              pstmt.setLong(colNum, value.getLong());
              break;
            }
			case Types.DECIMAL:
			case Types.NUMERIC:
			{
				pstmt.setBigDecimal(colNum, value.getBigDecimal());
				break;
			}

			case Types.DOUBLE:
			{		
                pstmt.setDouble(colNum, value.getDouble());
				break;
			}

			case Types.SMALLINT:
			case Types.TINYINT:
			{
				pstmt.setShort(colNum, value.getShort());
				break;
			}

			case Types.INTEGER:
			{
				pstmt.setInt(colNum, value.getInteger());
				break;
			}

			case Types.FLOAT:
			{
				pstmt.setFloat(colNum, value.getFloat());
				break;
			}

			case Types.DATE:
			{
				// Date and time placeholders expect the value to be a DateTimeValue; any other
				// value class fails here with a ClassCastException.
				pstmt.setDate(colNum, ((DateTimeValue)value).getJdbcDate());
				break;
			}

			case Types.TIME:
			{
				pstmt.setTime(colNum, ((DateTimeValue)value).getTime());
				break;
			}

			case Types.TIMESTAMP:
			{
				pstmt.setTimestamp(colNum, value.getTimestamp());
				break;
			}

			case Types.CLOB:
			default:
			{
				pstmt.setObject(colNum, value.getString());
				break;
			}
		}
	}

	/**
	 * Returns -1 instead of a count, because rows are only found by reading the forward-only
	 * cursor.
	 */
	@Override
	public long getRowCount()
	{
		return -1;
	}
	
	@Override
	public ITabularIterator getTabularIterator()
	{
		return(getTabularIterator(null));
	}
	
	/**
	 * The first open iterator reads this object's statement and cursor; while one is open, each
	 * further call reruns the query through the provider as a separate result set and returns that
	 * result's iterator.
	 */
	@Override
	public ITabularIterator getTabularIterator(XVectorContext vContext)
	{
		try
		{		
			ITabularIterator tabIt;
			if (nIterators == 0)
			{
				tabIt = new JDBCTabularResultIterator(getDataContext(),vContext,nodeId);
			}
			else
			{
				ITabularResultSet sibling = dataProvider.query(getDataContext(), queryArgs);
				siblings.add(sibling);
				tabIt = sibling.getTabularIterator();
			}
			nIterators++;
			return tabIt;
		}
		catch (XQEException e)
		{
			throw new XQERuntimeException(e);
		}
	}
	
	@Override
	public IScrollableIterator getScrollableTabularIterator()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Closes the statement, lowers the active statement count and reports the session as closed;
	 * siblings are released in the finally block so one failure cannot leave them open, and their
	 * own errors are ignored.
	 */
	private void releaseStatementAndSiblings() throws Exception
	{
		try
		{
			if (null != statement)
			{				
				statement.close();
				connection.decrementActiveStatementCount();
				if (null != pooledConnection){
					connection.updateConnection(Commands.CMD_CLOSE_SESSION);//Update the bibus handler as soon as the query is finished/canceled to identify the idle session
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			for (ITabularResultSet sibling: siblings)
			{
				try
				{
					sibling.release();
				}
				catch (Exception se)
				{
				}
			}
		}
	}
	
	/**
	 * A failure while closing marks the connection as not reusable and is rethrown, but the
	 * statement reference is still cleared, the connection returned and the cancel handler removed
	 * before the base class releases its own state.
	 */
	@Override
	protected void releaseImpl()
	{
		try
		{
			try
			{
				releaseStatementAndSiblings();
			}
			catch (Exception se)
			{
				JDBCLog.getLogger().log(LogLevel.ERROR, se);
				if (pooledConnection != null)
				{
					pooledConnection.setNotReusable();
				}
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, se);
			}
			finally
			{
				statement = null;

				returnConnection();
					
				if (cancelHandler != null)
				{
					execEnv.getCancelManager().removeCancelHandler(cancelHandler);
					cancelHandler = null;
				}
			}
		}
		finally
		{
			super.releaseImpl();
		}
	}

	/**
	 * @return The IDataType object created for the column represented in the 
	 * ResultSetMetaData object passed in.
	 */
	public IDataType createDataTypeFromJDBCType( ResultSetMetaData metadata,
												 int 				columnNo )
	{
		return connection.createDataTypeFromJDBCType(metadata, columnNo);
	}

	/**
	 * Builds an empty engine value of the column's type, using the collator for string comparison.
	 */
	public IValue createValueFromJDBCType(	Collator collator, 
                    						ResultSetMetaData metadata,
											int columnNo)
	{
		IDataType dataType = createDataTypeFromJDBCType(metadata, columnNo);
		return dataType.createValue(collator);
	}

	public IDataSourceCapabilities getCapabilities()
	{
		return connection.getCapabilities();
	}

	/**
	 * Reads the shared cursor one row at a time into a single RowValue that is filled in place and
	 * returned again on every call, so callers must copy a row before asking for the next. It
	 * registers with the outer result's resource tracker until released.
	 */
	protected class JDBCTabularResultIterator extends XTabularIterator implements ICaching
	{	
		protected int nColumns;
		private XVectorRowBatch batch;
		protected RowValue row;
		protected final AtomicBoolean mReleased = new AtomicBoolean(false);
		private boolean eod; // end of data

		protected JDBCTabularResultIterator(XDataContext context, Integer id)
		{
			this(context,null,id);
		}

		/**
		 * If the cursor is gone, e.g. after a previous iterator hit end of data and returned the
		 * connection, this constructor borrows a connection, prepares or creates the statement
		 * again, binds the parameters and re-executes, following the same choice as the outer
		 * constructor except that validation alone does not force preparation.
		 */
		protected JDBCTabularResultIterator(XDataContext context, XVectorContext vContext, Integer id){
			super(context,id);
			try
			{
				startTimer();
				if (resultSet == null)
				{
					if (statement == null)
					{
						IExecutionEnvironment env = context.getEnvironment();
						if (pooledConnection == null)
						{
							pooledConnection = ConnectionUtil.getPooledConnection(env, queryArgs.getDataSource());
							connection = (JDBCConnection)pooledConnection.getConnection();
						}
						if (queryArgs.isUpdateSubject() || 
								queryArgs.isCallStatement() || 
								queryArgs.getParamNameListForParameterizedSQL() != null && !queryArgs.getParamNameListForParameterizedSQL().isEmpty())
						{
							statement = connection.prepare(execEnv, queryArgs);
							ParameterMetaData parmMetaData =
									getParameterMetaData(	(PreparedStatement)statement,
															queryArgs.getParamNameListForParameterizedSQL(),
															context);
							if (queryArgs.isUpdateSubject()){
								executeUpdateSubject(context, parmMetaData);
							}
							else{
								setParameterValues(	context,
										queryArgs.getParamNameListForParameterizedSQL(),
										parmMetaData,
										0);
							}
						}
						else{
							statement = connection.createStatement(execEnv, queryArgs);
						}
						connection.incrementActiveStatementCount();
					}
					if (queryArgs.isUpdateSubject())
					{
						resultSet = null;
					}
					else if(statement instanceof PreparedStatement){
						//For a validation request the result set is only needed in DMR mode or for a master-detail query
						RequestEnvironment reqEnv = (RequestEnvironment)queryArgs.getExecutionEnvironment().getRequestEnvironment();
						// A validation request needs rows only for DMR requests or master-detail
						// queries; otherwise the cursor stays null and the first read reports end
						// of data.
						if(reqEnv.isValidateRequest() && !reqEnv.isDMRRequest() && !reqEnv.getMasterDetailProvider().hasMasterDetailQuery()){
							resultSet = null;
						}else{
							resultSet = createJDBCResultSet(null);
						}
					}
					else{
						resultSet = createJDBCResultSet(queryArgs.getSQLQuery());
					}
				}
				// Row limits are copied from the connection and the environment; nextImpl checks
				// each only when it is above zero.
				if(connection!=null)
					setMaxRowsRetrievedLimit(connection.getMaxRowsRetrieved());
				setMaxRowsLocalProcessing(context.getEnvironment().getMaxRowsLocalProcessing());  
				nColumns = rowsetInfo.getNumColumns();
				row = DataValueFactory.createRowValue(context.getLocalCollator(), rowsetInfo);
				if (vectorizable){
					batch=XVectorRowBatchUtil.createRowBatch(vContext,rowsetInfo,context.getLocalCollator());
				}
                ReleasableResourceTracker parentTracker = JDBCTabularResult.this.getResourceTracker();
                parentTracker.addInstance(this, Thread.currentThread().getStackTrace());
			}
			catch (OperationCanceledException ce)
			{
				JDBCTabularResult.this.release();
				throw ce;
			}
			catch (XQERuntimeException re)
			{
				JDBCTabularResult.this.release();
				throw re;
			}
			catch (SQLException e)
			{
				// Mirrors the outer constructor's handling: normalize the driver error, discard an
				// unrecoverable connection, roll back a manual transaction, release everything,
				// log, and throw unless the request was canceled.
				SQLException e1 = connection.processSQLException(e);
				boolean unrecoverableConnection = connection.isUnrecoverableConnection(e1);
				
				if (unrecoverableConnection) {
					pooledConnection.setNotReusable();
				}
				
		        // roll back any open transaction when not in autocommit mode
				try {
					if (! connection.getConnection().getAutoCommit()) {
						connection.getConnection().rollback();
					}
				} catch (SQLException ex) {
					pooledConnection.setNotReusable();
				}
				
				JDBCTabularResult.this.release();
				JDBCLog.getLogger(LogLevel.ERROR).log(
	        		queryArgs.getSQLQuery() + CAUSED, e1);
	        	if ( ! bCanceled ) {
	        		if (unrecoverableConnection) 
	        		{
	        			throw new XQEUnrecoverableConnectionException(e1, e1.toString());        			
	        		} else
	        		{
	        			throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError, e1, e1.toString());
	        		}	        		
	        	}
			}
			finally
			{
				stopTimer();
			}
		}

		/**
		 * Returns null at end of data after releasing this iterator and closing the statement and
		 * connection through onEndOfData, so the connection goes back to the pool as soon as the
		 * rows run out.
		 */
		@Override
		public Object nextImpl()
		{
			try {
				if (isCanceled()) {
					throw new OperationCanceledException(); 
				}
				if ((resultSet == null || !resultSet.next()))
				{
					release();
					onEndOfData();
					return null;
				}
				else 
				{
					if (maxRowsRetrievedLimit > 0)
						throwExceptionIfMaxRowsLimitReached();
	
					if (maxRowsLocalProcessing > 0)
						throwExceptionIfMaxRowsLocalProcessingLimitReached();
	
					// Each getter is followed by wasNull because primitive getters return 0 or
					// false for SQL NULL; the value is then explicitly marked null.
					for (int i = 0; i < nColumns; i++)
					{
						Value value = (Value)row.getColumn(i);
						setColumnValue(value, i);
						if (resultSet.wasNull())
						{
							value.setNull();
						}
						row.setColumn(i, value);
					}
				}

			} catch (SQLException e) {	
				RuntimeException en = analyzeSQLException(e);
				throw en;			
			}
			nRows++;
			return row;
		}

		/**
		 * Fills the reusable batch by calling nextImpl until the batch is full or data ends. For
		 * example, with a batch size of 4 and 6 rows, the first call returns 4 rows, the second
		 * returns 2 and records the end, and the third returns an empty batch flagged eod. Only
		 * valid when vectorizable is true, since the batch is created only then.
		 */
		@Override
		public Object nextBatch(){
			batch.reset();
			if(eod){
				batch.eod=true;
				return batch;
			}else{
				IRow tmpRow;
				while(batch.size != batch.maxBatchSize){
					if((tmpRow=(IRow)nextImpl())!=null){
						batch.addRow(tmpRow);
					}else{
						eod=true;
						//If we do not have any data from this batch
						if(batch.size == 0)
							batch.eod=true;
						break;
					}
				}
			}
			return batch;
		}

		/**
		 * Position reported by the driver cursor, 1 for the first row and 0 when there is no
		 * current row; drivers that cannot report it raise an error that is wrapped.
		 */
		@Override
		public long getIndex()
		{
			int rowIndex=0;
			try
			{
				rowIndex=resultSet.getRow();
			}
			catch (SQLException e)
			{
				throw new XQERuntimeException(e);
			}
			return rowIndex;
		}

		public IDataType getDataType()
		{
			return rowType;
		}

		@Override
		public boolean isCaching()
		{
			return JDBCTabularResult.this.isCaching();
		}
		
		/**
		 * The atomic flag makes release run once even if it is called again from end of data and
		 * from cleanup; only that first call closes the cursor and lowers the outer iterator
		 * count, and any error is only logged.
		 */
		@Override
		public void release()
		{
			try
			{
				if(mReleased.compareAndSet(false, true))
				{
	                ReleasableResourceTracker parentTracker = JDBCTabularResult.this.getResourceTracker();
	                parentTracker.removeInstance(this);

					if (resultSet != null)
					{
						resultSet.close();
						resultSet = null;
					}
					nIterators--;
				}
			}
			catch (Throwable e)
			{
				JDBCLog.getLogger().log(LogLevel.ERROR, e);
			}
		}

	}
	
	/**
	 * Returns a DirectAccessJDBCRow over the shared cursor instead of copying columns on each
	 * advance; invalidate is called after every move so the row reflects the new cursor position.
	 */
	protected class JDBCTabularResultDirectIterator extends JDBCTabularResultIterator
	{
		DirectAccessJDBCRow jdbcRow = null;
		
		protected JDBCTabularResultDirectIterator(	XDataContext context,
																					  	Integer		id)
		{
			super(context, null, id);
			if (row != null)
			{
				jdbcRow = new DirectAccessJDBCRow(row,JDBCTabularResult.this);
			}
		}
				
		@Override
		public Object nextImpl()
		{
			try
			{
				if (isCanceled()) {
					throw new OperationCanceledException(); 
				}
				if ((resultSet == null || !resultSet.next()))
				{
					release();
					onEndOfData();
					return null;
				}
			}
			catch (SQLException e)
			{
				// A driver error raised after a cancel is reported as a cancellation instead of a
				// data source error.
				if (isCanceled()) {
					throw new OperationCanceledException(); 
				} else {
					RuntimeException en = analyzeSQLException(e);
					throw en;
				}
			}
			nRows++;
			jdbcRow.invalidate();
			return jdbcRow;
		}
				
	}
	
	public boolean isCanceled()
	{
		return bCanceled;
	}
	
	/**
	 * Cancelling is offered only while a statement exists, no more than one iterator is open and
	 * no cancel has happened yet.
	 */
	public boolean canBeCanceled() {
		if ( statement == null ) {
			return false;
		}
		
		if (nIterators > 1)
		{
			return false;
		}

		if ( isCanceled() ) {
			return false;
		}

		return true;
	}

	public void setCanceled(boolean cancelled) {
		bCanceled = cancelled;
	}

	/**
	 * The statement is read once into a local so a concurrent release that clears the field cannot
	 * cause a null dereference. A failing cancel counts as a failure only if the statement is
	 * still present; if it has been released in the meantime, the cancel is reported as
	 * successful.
	 */
	public boolean cancelImpl() {
		boolean canceled = true;
		Statement localStatement = statement;
		if (localStatement != null)
		{
			try {
				localStatement.cancel();
			} catch (SQLException ex) {
				if ( null != statement ) {
					canceled = false;
					JDBCLog.getLogger().log(LogLevel.ERROR, "Error cancelling request: ", ex);
				}
			}
		}
		return canceled;
	}
		
	/**
	 * @return The ParameterMetaData of the PreparedStatement passed in, or null
	 * if the driver cannot provide it.
	 */
	protected ParameterMetaData getParameterMetaData(PreparedStatement pstmt,
													 List<String> map,
													 XDataContext context)
	throws SQLException
	{
		java.sql.ParameterMetaData metadata = null;
		try {
			metadata = pstmt.getParameterMetaData();
		} catch (SQLException e) {
			// Some JDBC drivers throw an exception if they don't support this method,
            // so return null if we see an exception for now
			metadata = null;
        }
		return metadata;
	}

	/**
	 * @return A ResultSetMetaData object for the PreparedStatement passed in,
	 * or null if the driver cannot provide it.
	 */
	protected ResultSetMetaData getMetaData(PreparedStatement pstmt, XDataContext context)
			throws SQLException
	{
		java.sql.ResultSetMetaData metadata = null;
		try {
			metadata = pstmt.getMetaData();
		} catch (SQLException e) {
			// Some JDBC drivers throw an exception if they don't support this method,
            // so return null if we see an exception for now
			metadata = null;
        }
		return metadata;
	}

	/**
	 * Closes the statement and returns the connection once the cursor is exhausted, without
	 * waiting for release; a close failure only marks the connection as not reusable, and the
	 * statement field is cleared either way so a later iterator re-executes.
	 */
	private void onEndOfData()
	{
		try
		{
			if (statement != null)
			{				
				statement.close();
				connection.decrementActiveStatementCount();
				if (pooledConnection != null){
					connection.updateConnection(Commands.CMD_CLOSE_SESSION);//Update the bibus handler as soon as the query is finished/canceled to identify the idle session
				}
			}
		}
		catch (SQLException se)
		{
			JDBCLog.getLogger().log(LogLevel.ERROR, se);
			if (pooledConnection != null)
			{							
				pooledConnection.setNotReusable();
			}
		}
		finally
		{
			statement = null;
			returnConnection();
		}
	}

	/**
	 * Clearing the field makes a second call a no-op, so end of data followed by release returns
	 * the connection only once.
	 */
	private void returnConnection()
	{
		if (pooledConnection != null)
		{
			pooledConnection.returnConnection();
			pooledConnection = null;
			JDBCLog.getLogger().log(JDBC_RETURNING_THE_POOLED_CONNECTION);
		}
	}
	
	/**
	 * Transfers ownership of the connection to the caller; with the field cleared, later release
	 * and end-of-data calls no longer return it to the pool.
	 */
	@Override
	public IPooledConnection delegatePooledConnection()
	{
		IPooledConnection result = pooledConnection;
		pooledConnection = null;
		return result;
	}
	
	/**
     *
     * @return  Always -1, the borrow time is not tracked here
     */
    @Override
    public long getPooledConnectionBorrowedTimeBegin(){
    	return -1;
    }
	
	public void setIsCaching(boolean caching)
	{
		isCaching = caching;
	}
	
	@Override
	public boolean isCaching()
	{
		return isCaching;
	}
	
	/**
	 * Adaptor-only types such as intervals, time zone types and periods are read through the
	 * adaptor's extended getter, so the cursor must then be an IAdaptorResultSet; all other types
	 * use standard JDBC getters. Column is zero-based, while JDBC positions start at 1.
	 */
	public void setColumnValue(Value value, int column) throws SQLException
	{
		 IDataType xqeType = rowType.getFieldDataType(column);
	     int jdbcType = getJDBCType(xqeType);
	     if (jdbcType != Types.NULL)
	     {
	    	value.set(((IAdaptorResultSet)resultSet).getExtendedData(jdbcType, column+1));
	    } 
	    else 
	    {
	    	setStandardJDBCColumnValue(value, column);
	    }
	}
	
	// Maps adaptor-only CCL type codes to the adaptor's extended JDBC type codes
	private static int getJDBCType(IDataType xqeType)
	{
		// Types.NULL is the marker for no extended code; any interval qualifier not listed below
		// is treated as an internal error.
		int jdbcType = Types.NULL;
	    switch(xqeType.getCCLTypeCode())
	    {
	    case DataTypeCode.CCLDTYPEYMINTERVAL:
	    case DataTypeCode.CCLDTYPEINTERVAL2:
	    {
	    	switch (((IntervalType)xqeType).getQualifier())
	    	{
	    	case INTERVAL_YEAR_TO_MONTH:
	    		jdbcType = -1004;
	    		break;
	    	case INTERVAL_YEAR:
	    		jdbcType = -1003;
	    		break;
	    	case INTERVAL_MONTH:
	    		jdbcType = -1005;
	    		break;
	    	case INTERVAL_DAY_TO_HOUR:
	    		jdbcType = -1007;
	    		break;
	    	case INTERVAL_DAY_TO_MINUTE:
	    		jdbcType = -1008;
	    		break;
	    	case INTERVAL_DAY_TO_SECOND:
	    		jdbcType = -1009;
	    		break;
	    	case INTERVAL_HOUR_TO_MINUTE:
	    		jdbcType = -1011;
	    		break;
	    	case INTERVAL_HOUR_TO_SECOND:
	    		jdbcType = -1012;
	    		break;
	    	case INTERVAL_MINUTE_TO_SECOND:
	    		jdbcType = -1014;
	    		break;
	    	case INTERVAL_DAY:
	    		jdbcType = -1006;
	    		break;
	    	case INTERVAL_HOUR:
	    		jdbcType = -1010;
	    		break;
	    	case INTERVAL_MINUTE:
	    		jdbcType = -1013;
	    		break;
	    	case INTERVAL_SECOND:
	    		jdbcType = -1015;
	    		break;
	    	default:
	    		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
	    		"JDBC Adaptor result set: Invalid interval qualifier.");	    		 
	    	}
	    	break;
	    }
	    case DataTypeCode.CCLDTYPETIMETZ:
	    	jdbcType = -1002;
	    	break;
	    case DataTypeCode.CCLDTYPETIMESTAMPTZ:
	    	jdbcType = -1001;
	    	break;
	    case DataTypeCode.CCLDTYPEXML:
	    	jdbcType = 2009;
	    	break;
	    case DataTypeCode.CCLDTYPEPERIOD_DATE:
	    	jdbcType = -1016;
	    	break;
	    case DataTypeCode.CCLDTYPEPERIOD_TIME:
	    	jdbcType = -1017;
	    	break;
	    case DataTypeCode.CCLDTYPEPERIOD_TIMETZ:
	    	jdbcType = -1018;
	    	break;
	    case DataTypeCode.CCLDTYPEPERIOD_TIMESTAMP:
	    	jdbcType = -1019;
	    	break;
	    case DataTypeCode.CCLDTYPEPERIOD_TIMESTAMPTZ:
	    	jdbcType = -1020;
	    	break;
	    default:
	    	// Use the standard JDBC functions for data types other than new, adaptor-only types
	    	jdbcType = Types.NULL;
	    	break;
	    }	
		
		return jdbcType;
	}
	
	/**
	 * Reads one column with the JDBC getter matching its engine type; a type with no case is an
	 * internal error.
	 */
	private void setStandardJDBCColumnValue(Value value, int column) throws SQLException
	{
		IDataType dataType = rowType.getFieldDataType(column);
	    switch (dataType.getCCLTypeCode())
	    {
        case DataTypeCode.CCLDTYPESTRING:
        case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
        case DataTypeCode.CCLDTYPENCHAR:
        case DataTypeCode.CCLDTYPENVARCHAR:
        case DataTypeCode.CCLDTYPEJSON:
        {
        	value.set(resultSet.
					getString(column + 1));
        	break;
        }

        case DataTypeCode.CCLDTYPEINT16:
        {
        	// Integer columns with a positive scale are read as BigDecimal and given that scale,
        	// e.g. 1234.5 with scale 2 becomes 1234.50; BigDecimal.setScale without a rounding
        	// mode throws ArithmeticException if digits would be dropped. A SQL NULL leaves the
        	// value untouched for the caller's wasNull check.
        	int scale = dataType.getScale();
        	if (scale > 0)
        	{
        		BigDecimal bigDecimal = resultSet.getBigDecimal(column + 1);
				if (!resultSet.wasNull())
				{
					value.set(bigDecimal.setScale(scale));
				}
				break;
			}

			value.set(resultSet.getShort(column + 1));

			break;
		}

		case DataTypeCode.CCLDTYPEINT32:
		{
			int scale = dataType.getScale();
			if (scale > 0)
			{
				BigDecimal bigDecimal = resultSet.getBigDecimal(column + 1);
				if (!resultSet.wasNull())
				{
					value.set(bigDecimal.setScale(scale));
				}
				break;
			}

			value.set(resultSet.getInt(column + 1));

			break;
		}

		case DataTypeCode.CCLDTYPEINT64:
		{
			int scale = dataType.getScale();
			if (scale > 0)
			{
				BigDecimal bigDecimal = resultSet.getBigDecimal(column + 1);
				if (!resultSet.wasNull())
				{
					value.set(bigDecimal.setScale(scale));
				}
				break;
			}

			value.set(resultSet.getLong(column + 1));
			break;
		}
		case DataTypeCode.CCLDTYPEFLOAT:
		{
			value.set(resultSet.getFloat(column + 1));
			break;
		}
		case DataTypeCode.CCLDTYPEDOUBLE:
		{
			value.set(resultSet.getDouble(column + 1));
			break;
		}				
		case DataTypeCode.CCLDTYPEDECIMAL:
		{
			value.set(resultSet.
																getBigDecimal(
															column + 1));
			break;
		}
		case DataTypeCode.CCLDTYPEBLOB:
		{
			value.set(resultSet.getBlob(column + 1));
			break;
		}
	    case DataTypeCode.CCLDTYPEBINARY:
	    case DataTypeCode.CCLDTYPEVARBINARY:
	    {
            value.set(resultSet.
            						getBytes(column + 1));
            break;
	    }
        case DataTypeCode.CCLDTYPETEXTBLOB:
		{
			value.set(resultSet.
									getClob(
									column + 1));
			break;
		}
		case DataTypeCode.CCLDTYPEURL:
		{
			((DataLinkValue)value).set(resultSet.getURL(column + 1));
			break;
		}
		case DataTypeCode.CCLDTYPEBOOLEAN:
		{
			value.set(resultSet.
										getBoolean(
										column + 1));
			break;
		}
		case DataTypeCode.CCLDTYPEDATE2:
		{
			value.set(resultSet.
							getDate(column + 1));
			break;
		}
		case DataTypeCode.CCLDTYPETIME2:
		{
			value.set(resultSet.
							getTime(column + 1));
			break;
		}
        case DataTypeCode.CCLDTYPETIMESTAMP2:
        {
        	value.set(resultSet.
        							getTimestamp(column + 1));
        	break; 				
        }
		case DataTypeCode.CCLDTYPEARRAY:
		{
			Array arr = resultSet.getArray(column + 1);
			// A null array leaves the value unchanged; otherwise the SQL array is turned into a
			// Java array before being stored.
			if (arr != null)
			{
				value.set(arr.getArray());
			}
			
			break;
		}
		case DataTypeCode.CCLDTYPEJAVAOBJECT:
		{
			value.set(resultSet.getObject(column + 1));
			break;
		}
		case DataTypeCode.CCLDTYPEREF:
		{
			value.set(resultSet.getObject(column + 1));
			break;
		}
		default:
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"JDBC tabular result: Invalid type for JDBC result set value.");					
		}
	    }
	}
	
	public ResultSet getRawResultSet ()
	{
		return resultSet;
	}
	
	/**
	 * Builds the exception for the caller to throw instead of throwing it; an unrecoverable
	 * connection is also marked as not reusable.
	 */
	public RuntimeException analyzeSQLException(SQLException e)
	{
		SQLException e1 = connection.processSQLException(e);
		JDBCLog.getLogger(LogLevel.ERROR).log(
				queryArgs.getSQLQuery() + CAUSED, e1);
		if (connection.isUnrecoverableConnection(e1)) {
			if (pooledConnection != null)
			{		
				pooledConnection.setNotReusable();
			}			
			if(e1 != null)
			{				
				return new XQEUnrecoverableConnectionException(e1, e1.toString());
			}
			else
			{
				return new XQEUnrecoverableConnectionException(null, "");
			}
		} else {
			return new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError, e1, e1.toString());
		}
	}
	
	/**
	 * A direct iterator is allowed only while no other iterator is open, because it reads this
	 * object's cursor and has no sibling to fall back on; cancellations pass through unchanged,
	 * while other runtime errors are wrapped.
	 */
	public ITabularIterator getDirectTabularIterator()
	{
		try
		{		
			if (nIterators != 0)
			{
				throw new RuntimeException("Can have only one direct iterator per result set"); 
			}
			ITabularIterator tabIt = new JDBCTabularResultDirectIterator(getDataContext(),nodeId);				
			nIterators++;
			return tabIt;
		}
		catch (OperationCanceledException cancelEx)
		{
			throw cancelEx;
		}
		catch (XQERuntimeException e)
		{
			throw new XQERuntimeException(e);
		}
	}
	
}
