/*
 * Runs one SQL query against Siebel by turning it into a SiebelQueryBean, and serves the rows
 * through the tabular result-set interfaces. The constructor parses the SQL, takes the first
 * relation node as the table, loads that table's physical columns to learn each column's type and
 * its (M)/(P) name markers, and walks the parse tree with SiebelQueryBeanBuilder to fill the bean.
 * It then executes the bean and builds the rowset info from the returned column names. The first
 * iterator reads this object's own SDBResultSet, and every later one re-runs the query as a
 * sibling result. Iterator release, end of data and releaseImpl share the pooled connection,
 * result set and cancel handler fields, and null each one after use so repeated cleanup does
 * nothing.
 */
package com.norbevia.xqe.data.providers.relational.erp.siebel;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.cdms.ds.siebel.beans.SiebelQueryBean;
import com.norbevia.cdms.ds.siebel.sdb.SDBException;
import com.norbevia.cdms.ds.siebel.sdb.SDBLoggerModule;
import com.norbevia.cdms.ds.siebel.sdb.SDBResultSet;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.erp.ERPCancelHandler;
import com.norbevia.xqe.data.providers.relational.erp.ERPConnection;
import com.norbevia.xqe.data.providers.relational.erp.ERPDataProvider;
import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.ERPTabularResult;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IPhysicalColumn;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SiebelTabularResult extends ERPTabularResult
{
	private static  Logger logger = SDBLoggerModule.getLoggerFactory().getLogger(SiebelTabularResult.class);
	/**
	 * Column-name suffixes in physical metadata. prepareTableMetadata turns them into flags, and
	 * removeMVLAndPJInfoFromColumnName strips them to get the key used by every metadata map.
	 */
	private static final String MVL = "(M)";
	private static final String PJ = "(P)";
	private static final String MVL_AND_PJ = "(MP)";
	private static final String PERIOD = ".";
	protected ERPCancelHandler cancelHandler = null;
	static final long serialVersionUID = 1;
	public static final String DATASOURCE_TYPES_FORMAT = "datasource.type.%1$s";
	public static final String DATASOURCE_SPLIT_FORMAT = "datasource.type.%1$s.separator";
	public static final String DATASOURCE_MAPPING_FORMAT = "datasource.type.%1$s.mapping";
	public static final String DATASOURCE_METHOD_FORMAT = "datasource.type.%1$s.method";
	public static final String SIEBEL = "Siebel Adapter";
	protected ERPDataProvider dataProvider;
	protected IPooledConnection pooledConnection;
	protected SQLQueryArguments queryArgs;
	protected ERPConnection connection;
	protected SDBResultSet resultSet;
	protected boolean emptyResultSet = false;
	/**
	 * Counts iterators handed out by getTabularIterator. Only the call that sees zero gets an
	 * iterator over this object's own resultSet, and an iterator's release decrements it.
	 */
	protected int nIterators;
	/**
	 * Results from re-running the query for extra iterators. releaseImpl releases them before
	 * returning this object's connection.
	 */
	protected List<ITabularResultSet> siblings = new ArrayList<ITabularResultSet>();
	protected IExecutionEnvironment execEnv = null;
	protected boolean getTimeTzUsingCalendar = false;
	protected boolean getTimestampTzUsingCalendar = false;
	/**
	 * Set through setCanceled. nextImpl checks it before every row, and releaseImpl checks it
	 * after cleanup.
	 */
	protected boolean bCanceled = false;
	protected XQEBaseQueryNode parent;
	/**
	 * Property keys read from the relation node to locate the table in physical metadata.
	 */
	public static final String NAME = "name";
	public static final String SCHEMA = "schema";
	public static final String CATALOG = "catalog";

	/**
	 * The cancel handler is registered before the query runs, so every failure path after that
	 * calls release(), which unregisters it and returns the pooled connection.
	 */
	public SiebelTabularResult(XDataContext context, IPooledConnection thePooledConnection, SQLQueryArguments theQueryArgs, Integer nodeId, ERPDataProvider theDataProvider)
	{

		super(context, thePooledConnection, theQueryArgs, nodeId, theDataProvider);
		if (logger.isDebug())
		{
			StringBuilder builder = new StringBuilder();
			builder.append(this.getClass().getName());
			builder.append("_SiebelTabularResult");
			builder.append("_SQLQuery: " + theQueryArgs.getSQLQuery());
			logger.debug(builder.toString());
		}
		this.execEnv = context.getEnvironment();
		this.dataProvider = theDataProvider;
		this.queryArgs = theQueryArgs;
		this.parent = this.queryArgs.getParent();

		this.pooledConnection = thePooledConnection;
		// The pooled connection must hold an ERPConnection, or this cast fails before the cancel
		// handler is registered.
		this.connection = (ERPConnection) this.pooledConnection.getConnection();
		this.cancelHandler = new ERPCancelHandler(this);
		context.getEnvironment().getCancelManager().addCancelHandler(this.cancelHandler);
		setEmptyResultset(false);
		SDBResultSet sdbRSet = null;
		IRowsetInfo rowsetInfo = new RowsetInfo();
		// findTableNode uses only the first relation in this tree, so any further tables in the
		// SQL play no part in the metadata lookup.
		IXQEQueryNode rootNode = SiebelQueryBeanBuilder.parseSql(theQueryArgs.getSQLQuery());

		IXQEQueryNode tableNode = this.findTableNode(rootNode);

		if (tableNode != null)
		{
			String tableName = (String) tableNode.getPropertyValue(NAME);
			String tableSchema = (String) tableNode.getPropertyValue(SCHEMA);
			String tableCatalog = (String) tableNode.getPropertyValue(CATALOG);

			try
			{

				// All three maps are keyed by column name with its suffix removed, so they can be
				// matched against the names the bean builder and the result set use.
				Hashtable<String, IDataType> columnsMetadata = new Hashtable<String, IDataType>();
				Hashtable<String, Boolean> mvlMetadata = new Hashtable<String, Boolean>();
				Hashtable<String, Boolean> pjMetadata = new Hashtable<String, Boolean>();
				prepareTableMetadata(theQueryArgs, columnsMetadata, mvlMetadata, pjMetadata, tableCatalog, tableSchema, tableName);
				SiebelQueryBeanBuilder queryTreeWalker = null;
				SiebelQueryBean qBean = new SiebelQueryBean();

				// by default retrieve all records
				qBean.setViewMode(3);

				// Only a SiebelConnection supplies the primary-record-only setting; any other
				// ERPConnection builds with false.
				if (connection instanceof SiebelConnection)
				{
					queryTreeWalker = new SiebelQueryBeanBuilder(qBean, mvlMetadata, pjMetadata, (((SiebelConnection) connection).getPrimaryRecordOnly()));
				}
				else
				{
					queryTreeWalker = new SiebelQueryBeanBuilder(qBean, mvlMetadata, pjMetadata, false);
				}

				((SQLQueryNode) rootNode).accept(queryTreeWalker, (connection.getCapabilities()));

				// The walker has collected the translated query while visiting the tree, so the
				// bean is only complete after accept has returned.
				qBean.setSql(queryTreeWalker.getParsedSQL());
				dumpQbeanInfo(qBean);
				sdbRSet = ((SiebelConnection) this.connection).executeQuery(qBean);
				
				// first() leaves the cursor on row one, and nextImpl reads that row without
				// calling next(). A false result marks the set empty, so the first nextImpl call
				// ends the data at once.
				if (!sdbRSet.first()) {
					logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelErrorNoRowsFetched, XQEMessages.getCurrProductLocale()));
					setEmptyResultset(true);
				}

				int i = 0;
				// The column order here fixes column positions: retrieveOneRowResult reads
				// position i through getColumns().get(i). A returned name missing from the
				// metadata gets a null type from Hashtable.get.
				Iterator<String> columns = sdbRSet.getColumns().iterator();
				while (columns.hasNext())
				{
					String columnName = columns.next();
					rowsetInfo.addColumnInfo(new ColumnInfo(columnName, columnsMetadata.get(columnName)));
					++i;
				}

			}
			catch (SDBException e)
			{
				// Failures are wrapped as ERPException only after release() has returned the
				// connection and dropped the cancel handler.
				logger.log(e);
				release();
				throw new ERPException(XQEMessageKeys.ERP_SiebelErrorSDBException, e);
			}
			catch (UnsupportedOperationException ue)
			{
				logger.log(ue);
				release();
				throw new ERPException(XQEMessageKeys.ERP_SiebelUnsupportedOperationException, ue);
			}
		}
		else
		{
			logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelErrorNotRetrieveTableName, XQEMessages.getCurrProductLocale()));
			release();
			throw new ERPException(XQEMessageKeys.ERP_SiebelErrorNotRetrieveTableName);
		}
		if ((sdbRSet != null) && (rowsetInfo != null))
		{
			// Published only once the query has succeeded, so the iterators can rely on rowsetInfo
			// and resultSet.
			setResultset(sdbRSet);
			setRowsetInfo(rowsetInfo);
		}
		else
		{
			logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelNullResultset, XQEMessages.getCurrProductLocale()));
			throw new ERPException(XQEMessageKeys.ERP_SiebelNullResultset);
		}
	}

	private void setResultset(SDBResultSet resultSetParam)
	{
		this.resultSet = resultSetParam;
	}

	private void setEmptyResultset(boolean resultSetParam)
	{
		this.emptyResultSet = resultSetParam;
	}

	private boolean getEmptyResultset()
	{
		return this.emptyResultSet;
	}

	private void setRowsetInfo(IRowsetInfo rowsetInfoParam)
	{
		// We set this.rowsetInfo property of the base ERPTabularResult class.
		this.rowsetInfo = rowsetInfoParam;
	}

	private void dumpQbeanInfo(SiebelQueryBean qBean)
	{
		if (logger.isDebug())
		{
			StringBuilder builder = new StringBuilder();
			builder.append(SiebelTabularResult.class.getName());
			builder.append("_dumpQbeanInfo");
			builder.append("_Final Query Bean: ");
			builder.append("_getBusinessObject: " + qBean.getBusinessObject());
			builder.append("_BusinessComponent: " + qBean.getBusinessComponent());
			builder.append("_SearchExpression: " + qBean.getSearchExpression());
			builder.append("_SortSpecification: " + qBean.getSortSpecification());
			builder.append("_Fields: ");
			List<String> fields = qBean.getFields();
			if (fields != null)
			{
				for (int i = 0; i < fields.size(); i++)
				{
					builder.append(" field " + i + "=" + fields.get(i));
				}
			}
			logger.debug(builder.toString());
		}

	}

	/**
	 * Fills the three caller-supplied maps from the first metadata entry, which is cast to
	 * IPhysicalTable. For example, "Account(MP)" gives key "Account" with both flags true, and
	 * "Name(P)" gives "Name" with only the second flag true. "(MP)" needs its own test because it
	 * ends in "MP)", not "(M)" or "(P)". An empty metadata list leaves all maps empty.
	 */
	private void prepareTableMetadata(SQLQueryArguments theQueryArgs, Hashtable<String, IDataType> columnsMetadata, Hashtable<String, Boolean> mvlMetadata, Hashtable<String, Boolean> pjMetadata, String catName, String schemaName,
			String tableName)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(SiebelTabularResult.class.getName());
		// Metadata comes through the planning environment of the query's parent node, looked up by
		// the data source's content-manager name.
		MetadataConnection mdConnection = (MetadataConnection) theQueryArgs.getParent().getPlanningEnvironment().getMetadataConnection();
		List<IMetadata> metadataList = mdConnection.getPhysicalMetadata(theQueryArgs.getDataSource().getCMDataSourceName(), catName, schemaName, tableName, true, true);

		String columnActualName = null;
		String columnTechnicalName = null;
		Boolean isMVL = false;
		Boolean isPJ = false;

		Iterator iterator = metadataList.iterator();
		if (iterator.hasNext())
		{
			// there is only one table
			IMetadata metadata = (IMetadata) iterator.next();
			// get columns
			List<IPhysicalColumn> columns = ((IPhysicalTable) metadata).getColumns();

			for (IPhysicalColumn column : columns)
			{
				columnTechnicalName = column.getName();
				columnActualName = removeMVLAndPJInfoFromColumnName(columnTechnicalName);
				columnsMetadata.put(columnActualName, column.getDataType());
				isMVL = columnTechnicalName.endsWith(MVL) || columnTechnicalName.endsWith(MVL_AND_PJ);
				mvlMetadata.put(columnActualName, isMVL);
				isPJ = columnTechnicalName.endsWith(PJ) || columnTechnicalName.endsWith(MVL_AND_PJ);
				pjMetadata.put(columnActualName, isPJ);
				if (logger.isDebug())
				{
					builder.append("_prepareTableMetadata");
					builder.append("_columnActualName:" + columnActualName);
					builder.append("_columnTechnicalName:" + columnTechnicalName);
					builder.append("_isMVL:" + isMVL);
					builder.append("_isPJ:" + isPJ);
				}
				isMVL = false;
				isPJ = false;
			}
		}
		// The builder gathers every column into one message, which is written once after the loop.
		if (logger.isDebug())
		{
			logger.debug(builder.toString());
		}
	}

	/**
	 * Returns the first SQLRELATION descendant, or null. A null root is logged as well. The
	 * constructor turns a null return into ERPException after releasing.
	 */
	private IXQEQueryNode findTableNode(IXQEQueryNode rootNode)
	{
		if (rootNode != null)
		{
			IXQEQueryNode[] tableNodes = rootNode.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
			if ((tableNodes != null) && (tableNodes.length > 0))
			{
				if (logger.isDebug())
				{
					logger.debug(SiebelTabularResult.class.getName() + "_" + "findTableNode" + "_" + tableNodes[0].getPropertyValue(NAME));
				}
				return tableNodes[0];
			}
			return null;
		}
		logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelErrorNULLRootNode, XQEMessages.getCurrProductLocale()));
		return null;
	}

	public long getRowCount()
	{
		// The row count is not known before fetching, so -1 is returned.
		return -1L;
	}

	public ITabularIterator getTabularIterator()
	{
		// Post-increment means only the first call sees zero. That call still re-queries if
		// resultSet has already been nulled by release or end of data. For example, call one moves
		// nIterators from 0 to 1 and returns the local iterator, while call two sees 1 and takes
		// the sibling path.
		if (this.nIterators++ == 0 && this.resultSet != null)
		{
			return new ERPTabularResultIterator(getDataContext(), this.nodeId);
		}

		try
		{
			// Runs the same query arguments again through the provider, giving a new result with
			// its own connection. Its tracking here is what lets releaseImpl free it.
			ITabularResultSet sibling = this.dataProvider.query(getDataContext(), this.queryArgs);
			this.siblings.add(sibling);
			return sibling.getTabularIterator();
		}
		catch (XQEException e)
		{
			logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelErrorGettingResultSetIterator, XQEMessages.getCurrProductLocale()));
			throw new XQERuntimeException(e);
		}
	}

	public IScrollableIterator getScrollableTabularIterator()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The finally block returns the connection and removes the cancel handler even when a
	 * sibling's release throws. When canceled, OperationCanceledException is thrown from that
	 * block, so super.releaseImpl is not reached on that path.
	 */
	protected void releaseImpl()
	{
		try
		{
			for (ITabularResultSet sibling : this.siblings)
				sibling.release();
		}
		finally
		{
			returnConnection();
			if (this.cancelHandler != null)
			{
				this.execEnv.getCancelManager().removeCancelHandler(this.cancelHandler);
				this.cancelHandler = null;
				if (isCanceled())
					throw new OperationCanceledException();
			}
		}
		super.releaseImpl();
	}

	public IDataSourceCapabilities getCapabilities()
	{
		return this.connection.getCapabilities();
	}

	/**
	 * Reads the enclosing object's resultSet and rowsetInfo. It is registered with the enclosing
	 * resource tracker until release.
	 */
	protected class ERPTabularResultIterator extends XTabularIterator implements ICaching
	{
		private int nColumns;
		private RowValue row;
		/**
		 * Guards release so the result set is closed and the counter decremented at most once,
		 * even from several threads.
		 */
		private final AtomicBoolean mReleased = new AtomicBoolean(false);

		protected ERPTabularResultIterator(XDataContext context, Integer id)
		{
			super(context, id);
			try
			{
				startTimer();
				// One RowValue is built here and overwritten for every row, so each nextImpl call
				// returns the same object.
				this.nColumns = SiebelTabularResult.this.rowsetInfo.getNumColumns();
				this.row = DataValueFactory.createRowValue(context.getLocalCollator(), SiebelTabularResult.this.rowsetInfo);

			}
			finally
			{

				stopTimer();
			}
			ReleasableResourceTracker parentTracker = SiebelTabularResult.this.getResourceTracker();
			// The creation stack trace is stored with the tracker entry; release removes the
			// entry.
			parentTracker.addInstance(this, Thread.currentThread().getStackTrace());
		}

		/**
		 * Returns the shared row, or null at end of data. For a two-row result: call one sees
		 * nRows 0 and reads the row already positioned by first(); call two's next() succeeds and
		 * reads row two; call three's next() fails, so it releases and returns null.
		 */
		public Object nextImpl()
		{
			if (SiebelTabularResult.this.isCanceled())
			{
				logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelResultRetrievalCancelled, XQEMessages.getCurrProductLocale()));
				throw new OperationCanceledException();
			}

			if (getEmptyResultset())
			{
				// release closes and nulls resultSet first, so onEndOfData mainly returns the
				// pooled connection.
				release();
				SiebelTabularResult.this.onEndOfData();
				return null;
			}

			if (this.nRows == 0)
			{
				retrieveOneRowResult();
			}
			else if (!SiebelTabularResult.this.resultSet.next())
			{
				release();
				SiebelTabularResult.this.onEndOfData();
				return null;
			}
			else
			{
				retrieveOneRowResult();

			}
			this.nRows++;
			return this.row;
		}

		/**
		 * Converts each column's string value into the row value according to its declared type.
		 * Values that cannot be parsed become null rather than raising an error.
		 */
		private void retrieveOneRowResult()
		{
			for (int i = 0; i < this.nColumns; i++)
			{
				Value outColumnValue = (Value) this.row.getColumn(i);
				String columnName = SiebelTabularResult.this.resultSet.getColumns().get(i);
				String inColumnValue = SiebelTabularResult.this.resultSet.getString(columnName);

				if (logger.isDebug())
				{
					logger.debug(" Column-name " + columnName + " value = " + inColumnValue);
				}

				// By default any column value is marked as Null. We set the
				// value if and only if
				// the value returned by the sql adapter is not null
				if (inColumnValue != null)
				{
					switch (outColumnValue.getDataType().getCCLTypeCode())
					{
					case DataTypeCode.CCLDTYPEINT16:
					case DataTypeCode.CCLDTYPEINT32:
					case DataTypeCode.CCLDTYPEINT64:
					{
						Long longValue = null;
						try
						{
							// Integer types all go through Long; text such as "12.5" fails to
							// parse and leaves the column null.
							longValue = Long.parseLong(inColumnValue);
							outColumnValue.set(longValue);
						}
						catch (NumberFormatException nfe)
						{
							outColumnValue.setNull();
						}
					}
						break;
					case DataTypeCode.CCLDTYPEFLOAT:
					case DataTypeCode.CCLDTYPEDOUBLE:
					case DataTypeCode.CCLDTYPEDECIMAL:
					{
						try
						{
							// Any value Double.parseDouble rejects, for example "1,5", is set to
							// null.
							outColumnValue.set(Double.parseDouble(inColumnValue));
						}
						catch (NumberFormatException nfe)
						{
							outColumnValue.setNull();
						}
					}
						break;
					case DataTypeCode.CCLDTYPESTRING:
					case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
					case DataTypeCode.CCLDTYPENCHAR:
					case DataTypeCode.CCLDTYPENVARCHAR:
					{
						// truncate values longer than the declared column length
						if ((outColumnValue.getDataType().getLength() > 0) && (inColumnValue.length() > outColumnValue.getDataType().getLength()))
						{
							// A declared length of 5 turns "Abcdefgh" into "Abcde". A length of
							// zero or less means no limit.
							String trucatedValue = inColumnValue.substring(0, outColumnValue.getDataType().getLength());
							outColumnValue.set(trucatedValue);
						}
						else if (inColumnValue == null)
						{
							outColumnValue.setNull();
						}
						else
						{
							outColumnValue.set(inColumnValue);
						}
					}
						break;
					case DataTypeCode.CCLDTYPETIMESTAMP2:
					{
						// The value is read as MM/dd/yyyy HH:mm:ss and written back as a
						// "yyyy-MM-dd HH:mm:ss" string. Calendar months start at zero, hence the
						// +1 below.
						Date dateTimeValue = SiebelTabularResult.this.siebelParseDateTime(inColumnValue.toString());
						if (dateTimeValue != null)
						{
							// Both the parse and this Calendar use the default time zone, so the
							// fields come back exactly as they were given.
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(dateTimeValue);
							outColumnValue.set(String.format("%1$04d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
									calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
						}
						else
						{
							outColumnValue.setNull();
						}
					}
						break;
					case DataTypeCode.CCLDTYPEDATE2:
					{
						// Read as MM/dd/yyyy and stored as a Date object, unlike timestamps, which
						// are stored as text.
						Date dateValue = SiebelTabularResult.this.siebelParseDate(inColumnValue);
						if (dateValue != null)
						{
							outColumnValue.set(dateValue);
						}
						else
						{
							outColumnValue.setNull();
						}
					}
						break;
					case DataTypeCode.CCLDTYPETIME2:
					{
						// Time values are passed through as the raw string.
						outColumnValue.set(inColumnValue);
					}
						break;
					default:
						// Types without a conversion here always come out as null.
						outColumnValue.setNull();
					}
				}
				else
				{
					outColumnValue.setNull();
				}

				this.row.setColumn(i, outColumnValue);
			}

		}

		public long getIndex()
		{
			// Equals the number of rows returned so far.
			return this.nRows;
		}

		public IDataType getDataType()
		{
			return SiebelTabularResult.this.rowsetInfo.getDataType();
		}

		public boolean isCaching()
		{
			return SiebelTabularResult.this.isCaching();
		}

		/**
		 * Closes and nulls the enclosing object's single result set, then decrements nIterators.
		 * Errors are logged and swallowed so that callers on the end-of-data path still go on to
		 * onEndOfData.
		 */
		public void release()
		{
			try
			{
				if (this.mReleased.compareAndSet(false, true))
				{
					ReleasableResourceTracker parentTracker = SiebelTabularResult.this.getResourceTracker();
					parentTracker.removeInstance(this);
					if (SiebelTabularResult.this.resultSet != null)
					{
						SiebelTabularResult.this.resultSet.close();
						SiebelTabularResult.this.resultSet = null;
					}
					SiebelTabularResult.this.nIterators--;
				}
			}
			catch (Throwable e)
			{
				logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelErrorInrelease, XQEMessages.getCurrProductLocale()), e);
			}
		}
	}

	public boolean isCanceled()
	{
		return this.bCanceled;
	}

	/**
	 * SiebelTabularResult::setCanceled() - set that operation is canceled
	 *
	 * @param cancelled
	 *            boolean
	 */
	public void setCanceled(boolean cancelled)
	{
		this.bCanceled = cancelled;
	}

	/**
	 * Returns the connection even if closing the result set throws. Because both fields are
	 * nulled, calling this again does nothing.
	 */
	private void onEndOfData()
	{
		try
		{
			if (this.resultSet != null)
				this.resultSet.close();
		}
		finally
		{
			returnConnection();
			this.resultSet = null;
		}
	}

	/**
	 * Nulling the field makes repeat calls from release paths do nothing.
	 */
	private void returnConnection()
	{
		if (this.pooledConnection != null)
		{
			this.pooledConnection.returnConnection();
			this.pooledConnection = null;
		}
	}

	/**
	 * Hands the pooled connection to the caller and clears the field, after which returnConnection
	 * here no longer returns it, so the caller owns it.
	 */
	public IPooledConnection delegatePooledConnection()
	{
		IPooledConnection result = this.pooledConnection;
		this.pooledConnection = null;
		return result;
	}

	/**
	 * Instance fields used by every conversion of this result.
	 */
	private final SimpleDateFormat siebelDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	private final SimpleDateFormat siebelDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	/**
	 * Null or empty input gives null. A parse failure is logged and gives null, which the caller
	 * stores as a null column. DateFormat.parse stops after the pattern, so trailing text such as
	 * a time part is ignored.
	 */
	public Date siebelParseDate(String date)
	{
		try
		{
			if (date == null || date.equals(""))
			{
				return null;
			}
			else
			{
				return this.siebelDateFormat.parse(date);
			}
		}
		catch (ParseException pe)
		{
			logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelDateParseException, XQEMessages.getCurrProductLocale()), pe);
			return null;
		}

	}

	/**
	 * Same contract as siebelParseDate, with the date-and-time pattern, so a value holding only a
	 * date fails and yields null.
	 */
	public Date siebelParseDateTime(String date)
	{
		try
		{
			if (date == null || date.equals(""))
			{
				return null;
			}
			else
			{
				return this.siebelDateTimeFormat.parse(date);
			}
		}
		catch (ParseException pe)
		{
			logger.log(XQEMessages.getMessage(XQEMessageKeys.ERP_SiebelDateTimeParseException, XQEMessages.getCurrProductLocale()), pe);
			return null;
		}

	}

	/**
	 * Strips one trailing suffix: "Account(MP)" gives "Account" and "Name(M)" gives "Name". A
	 * suffix followed by a period loses only the final period, so "Addr(M)." gives "Addr(M)". Any
	 * other name is returned unchanged.
	 */
	public static String removeMVLAndPJInfoFromColumnName(String inputColName)
	{
		String output = null;
		int lastIndexOfMVLAndPJ = -1;
		int lastIndexOfPJ = -1;
		int lastIndexOfMVL = -1;
		int lastIndexOfPeriod = -1;
		if (inputColName.endsWith(MVL_AND_PJ))
		{
			lastIndexOfMVLAndPJ = inputColName.lastIndexOf(MVL_AND_PJ);
			output = inputColName.substring(0, lastIndexOfMVLAndPJ);
		}
		else if (inputColName.endsWith(PJ))
		{
			lastIndexOfPJ = inputColName.lastIndexOf(PJ);
			output = inputColName.substring(0, lastIndexOfPJ);
		}
		else if (inputColName.endsWith(MVL))
		{
			lastIndexOfMVL = inputColName.lastIndexOf(MVL);
			output = inputColName.substring(0, lastIndexOfMVL);
		}
		else if (inputColName.endsWith(MVL_AND_PJ + PERIOD) || inputColName.endsWith(MVL + PERIOD) || inputColName.endsWith(PJ + PERIOD))
		{
			lastIndexOfPeriod = inputColName.lastIndexOf(PERIOD);
			output = inputColName.substring(0, lastIndexOfPeriod);
		}
		else
		{
			output = inputColName;
		}
		return output;
	}
}
