/*
 * Parses the SQL text of the query arguments into a node tree and records the relation names it
 * reads from, along with their physical column metadata. On the first iterator request it turns
 * that tree into a SOQL string and runs it through the SForce request manager. The first iterator
 * reads this object's own result set; each later request runs the query again through the data
 * provider as a sibling result set. The inner iterator copies each record into one reused row
 * value, converting every column by its type code, and can also fill vector batches. Releasing
 * closes the siblings, returns the pooled connection and removes the cancel handler that the
 * constructor registered.
 */
package com.norbevia.xqe.data.providers.relational.erp.sfdc;

import com.norbevia.cdms.ds.sforce.request.SForceConnectionParams;
import com.norbevia.cdms.ds.sforce.request.SForceException;
import com.norbevia.cdms.ds.sforce.request.SForceRequestManager;
import com.norbevia.cdms.ds.sforce.request.SForceResultSet;
import com.norbevia.cdms.ds.sforce.request.resultset.ISForceQueryResultRecord;
import com.norbevia.cdms.ds.sforce.request.session.SForceAPIException;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.erp.ERPCancelHandler;
import com.norbevia.xqe.data.providers.relational.erp.ERPDataProvider;
import com.norbevia.xqe.data.providers.relational.erp.ERPLog;
import com.norbevia.xqe.data.providers.relational.erp.ERPTabularResult;
import com.norbevia.xqe.data.providers.relational.erp.sfdc.soql.util.SFDCSOQLQueryBuilder;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataLinkValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.PeriodValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.TimeWithTZValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.ibm.icu.math.BigDecimal;

import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFDCTabularResult extends ERPTabularResult 
{
    private static final Logger logger = LoggerFactory.getLogger( SFDCTabularResult.class );
    /**
     * Set in getTabularIterator to true unless the built SOQL contains a GROUP BY, then passed to
     * the request manager's query call.
     */
    private boolean queryAllBatches = false;
    /**
     * Parse tree of the SQL query text, built once in the constructor and later visited to produce
     * the SOQL.
     */
    private IXQEQueryNode queryNode = null;

    /**
     * Shared by every instance's parser; built once in the static block below.
     */
    private static XQEUberNodeFactory nodeFactory ;

    public static final String TABLE = "table";
    public static final String NAME = "name";
    static final long serialVersionUID = 1L; 

    /**
     * Relation name to the physical column metadata returned by the metadata connection; filled in
     * the constructor and handed out live by its getter.
     */
    private Map<String,List<IMetadata>> tableToColumnMetadataMap = new HashMap<String,List<IMetadata>>();

    
    static{
         // The planning environment gets planning set with null and a fresh trace, so parsing here
         // runs outside any real planning session.
         nodeFactory = new XQEUberNodeFactory();
         
         nodeFactory.addNodeFactory(new SQLNodeFactory());

         PlanningEnvironment env = new PlanningEnvironment();
         env.setPlanningActive(null);
         env.setTrace(new XQETrace());
         
         nodeFactory.setPlanningEnvironment(env);
    }
   
    private static final String SFDC_RETURNING_THE_POOLED_CONNECTION = "Returning the pooled connection.";
    static final String CONNECTION_STRING = "connectionString";
    protected static final int   TIMESTAMP_PARTS = 7;
    protected ERPDataProvider  dataProvider;
    
    /**
     * Set to null once returned or delegated, so later returns become no-ops and the connection is
     * never given back twice from this object.
     */
    protected IPooledConnection pooledConnection;
    protected SQLQueryArguments queryArgs;
    protected SFDCConnection  connection;
    protected SForceConnectionParams connectionParams = null;
    protected SForceResultSet resultSet = null;
    /**
     * Counts iterators handed out over this object's own result set; the first request uses the
     * shared result set and release decrements the count.
     */
    protected int    nIterators;
    /**
     * Result sets created for second and later iterator requests; each is released in releaseImpl
     * before the connection is returned.
     */
    protected List<ITabularResultSet> siblings = new ArrayList<ITabularResultSet>();
  
    protected IExecutionEnvironment execEnv = null;
    
    protected ERPCancelHandler cancelHandler = null;
    /**
     * These three flags choose how time-with-zone and timestamp-with-zone columns are read; with
     * their false defaults both are read as strings.
     */
    protected boolean getTimeTzUsingCalendar = false;
    protected boolean getTimestampTzUsingCalendar = false;
    protected boolean getTimeStampTzUsingObject = false;
    
    protected boolean bCanceled = false;
    
    /**
     * Built lazily on the first iterator request and reused afterwards, so the query tree is
     * formatted only once.
     */
    protected String soql = null;
    private IRowsetInfo rowsetInfo = null;
    protected XQEBaseQueryNode parent;
    
    /**
     * Relation names in the order the parse tree yields them, used as keys of the metadata map.
     */
    private List<String> relationNames = new ArrayList<String>();
    
    public SFDCTabularResult( XDataContext context,
                              IPooledConnection thePooledConnection,
                              SQLQueryArguments theQueryArgs, 
                              Integer nodeId,
                              ERPDataProvider theDataProvider )
    {
        super(context, thePooledConnection, theQueryArgs, nodeId, theDataProvider );
        if(logger.isDebugEnabled()){
        	logger.debug("SQL Query is: " + theQueryArgs.getSQLQuery());
        }
        
        execEnv = context.getEnvironment();    
        dataProvider = theDataProvider;
        queryArgs    = theQueryArgs;
        parent = queryArgs.getParent();
        pooledConnection = thePooledConnection;
        // Cast assumes the pooled connection wraps an SFDCConnection; any other type fails here
        // with a ClassCastException.
        connection = (SFDCConnection)pooledConnection.getConnection();
        
        SQLProcessor parser = new SQLProcessor(nodeFactory);
        // A parse failure is logged and rethrown unchecked, so no result object exists for a query
        // that does not parse.
        try {
        	queryNode = parser.parseQuery(theQueryArgs.getSQLQuery());
            queryNode.addToIndex();
            
		} catch (ParseException e) {
			logger.error(e.getMessage());
			throw new XQERuntimeException(e);
		}
        
        IXQEQueryNode temp = null;
        IXQEQueryNode[] relationNodes = null;
        // If the query has a range-variable node, relations are collected beneath the first one
        // only; otherwise they are collected from the whole tree.
        temp = queryNode.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR,false);
        
        if(temp == null){
        	relationNodes = queryNode.getFirstDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION,false).toArray(new IXQEQueryNode[0]);
        }else{
        	relationNodes = temp.getFirstDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION,false).toArray(new IXQEQueryNode[0]);
        }
        
        
       if(relationNodes != null) {
        	for( IXQEQueryNode relationNode : relationNodes){
        		// Each relation node's "name" property must hold a String, or the cast throws.
        		relationNames.add((String)relationNode.getPropertyValue(NAME));
        	}
        } 
       
        // Column layout comes precomputed from the query arguments and is not read from the
        // Salesforce response.
        rowsetInfo = theQueryArgs.getCalculatedRowsetInfo();
        
        MetadataConnection mdConnection = (MetadataConnection)theQueryArgs.getParent().getPlanningEnvironment().getMetadataConnection();
        List<IMetadata> mdlist = null;
        for(String relationName:relationNames){
        	// One physical metadata lookup runs per relation; a name listed twice is looked up
        	// twice and the second result overwrites the same map entry.
        	mdlist = mdConnection.getPhysicalMetadata(theQueryArgs.getDataSource().getCMDataSourceName(), null, null, relationName, true, true );
    		tableToColumnMetadataMap.put(relationName, mdlist);
        	if(logger.isDebugEnabled()){
        		logger.debug("Relationname: " + relationName);
        	 }
        }
          // Registered last, so a parse failure earlier in the constructor leaves no handler
          // behind; releaseImpl removes it.
          cancelHandler = new ERPCancelHandler(this);
          execEnv.getCancelManager().addCancelHandler(cancelHandler);
    }

    /**
     * Returns -1 because the number of rows is unknown until the result set has been read to its
     * end.
     */
    public long getRowCount()
    {
        // don't know
        return -1;
    }

    public ITabularIterator getTabularIterator()
    {         
    	return getTabularIterator(null);  	
    }
    
    /**
     * The builder receives this result and the connection's capabilities, and visiting the tree
     * fills its buffer with the SOQL text.
     */
    public ITabularIterator getTabularIterator(XVectorContext vContext)
    {           
    	if (soql == null){    
    		SQLQueryNode sqlQueryNode = (SQLQueryNode)queryNode;
    		QueryFormatter formatter = new SFDCSOQLQueryBuilder(this);
        	sqlQueryNode.accept(formatter,getCapabilities());
    		soql = formatter.getBuffer().toString();
    		queryAllBatches = !((SFDCSOQLQueryBuilder)formatter).containsGroupby();
    	}
    	if(logger.isDebugEnabled()){
    		logger.debug("Derived SOQL: " + soql );
    		logger.debug("queryAllBatches: " + queryAllBatches);
    	}
        // Post-increment: the call seeing 0 gets an iterator over this object's own result set.
        // For example, three calls give the own iterator, then sibling one, then sibling two.
        if ( nIterators++ == 0 )
        	return new SFDCTabularResultIterator(getDataContext(), vContext, nodeId);

        try {
            // Runs the same query arguments again, so a sibling reads its own copy of the data
            // instead of sharing this object's cursor.
            ITabularResultSet sibling = dataProvider.query(getDataContext(), queryArgs); 
            siblings.add(sibling);
            return sibling.getTabularIterator();
        } catch(XQEException e)  {
        	logger.error(e.getMessage());
            throw new XQERuntimeException(e);
        }
    }
    
    public IRowsetInfo getTabularRowsetInfo()
    {
    	return rowsetInfo;
    }
    
    public IScrollableIterator getScrollableTabularIterator()
    {
    	// Only forward iteration is offered.
    	throw new UnsupportedOperationException();
    }
    
	protected void releaseImpl() 
	{
		// The finally block returns the connection and removes the cancel handler even when
		// releasing a sibling throws.
		try {
			for ( ITabularResultSet sibling : siblings ) {
	            sibling.release();
	        }
		}finally {
	        		logger.info(SFDC_RETURNING_THE_POOLED_CONNECTION);
	        		returnConnection();
	        		if ( cancelHandler != null ) {
	        			execEnv.getCancelManager().removeCancelHandler(cancelHandler);	        			
	        			cancelHandler = null;
	        			// The cancel flag is checked only after the handler has been removed and
	        			// the connection returned, so cleanup is done before the exception is
	        			// raised.
	        			if(isCanceled()){
	        				throw new OperationCanceledException();
	        			}
	        		}
	        		super.releaseImpl();
		}	    
	}

	public IDataSourceCapabilities getCapabilities() {
		return connection.getCapabilities();
	}
 
    protected class SFDCTabularResultIterator extends XTabularIterator{

    	/**
    	 * Set at construction from the rowset info and bounds the per-column loop in nextImpl.
    	 */
    	private int nColumns;
    	/**
    	 * One row object is reused for every record, so a caller must copy a returned row before
    	 * asking for the next one.
    	 */
    	private RowValue row;
        private XVectorRowBatch batch;
        /**
         * Guards release so that its body runs only once, even if several threads call it.
         */
        private final AtomicBoolean mReleased = new AtomicBoolean(false);
        /**
         * Set once nextImpl has reported end of data, so later nextBatch calls return an empty end
         * batch without reading again.
         */
        private boolean eod;
    	
        protected SFDCTabularResultIterator(XDataContext context, XVectorContext vContext, Integer id)
        {
            super( context, id );
            try {
            	// Timing covers the remote query and the buffer setup; stopTimer runs in the
            	// finally block even when the query fails.
            	startTimer();
            	// The result set and connection parameters are fields of the outer result, so they
            	// are fetched only when not already present.
            	if(resultSet == null ){
            		if(connectionParams == null){
            			IExecutionEnvironment env = context.getEnvironment();
            			if(pooledConnection == null){
            				// Gets a new pooled connection when the earlier one has already been
            				// returned or delegated.
            				pooledConnection = ConnectionUtil.getPooledConnection(env, queryArgs.getDataSource());
            			}	
            			connectionParams = connection.getConnectionParams();
            		}
            		// SForce failures from the query are logged and rethrown with the data-source
            		// adapter error key.
            		resultSet = SForceRequestManager.getInstance().query(connectionParams, soql,queryAllBatches);
            	}
            	
            	
            	nColumns = rowsetInfo.getNumColumns();
                row = DataValueFactory.createRowValue(context.getLocalCollator(), rowsetInfo);
                batch = XVectorRowBatchUtil.createRowBatch(vContext, rowsetInfo, context.getLocalCollator());
                
            } catch (SForceException e) {
            	logger.error(e.getMessage());
                throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError,e.getMessage());
            }  finally {
                stopTimer();
            } 
            
            // Registered with the parent's tracker together with the creating stack trace; release
            // removes the entry.
            ReleasableResourceTracker parentTracker = SFDCTabularResult.this.getResourceTracker();
            parentTracker.addInstance(this,Thread.currentThread().getStackTrace());
        }

		public Object nextImpl() 
		{
			// At end of data the iterator first releases itself, which closes the result set and
			// decrements the iterator count, then returns the connection and answers null.
			boolean hasNext = resultSet.hasNext();
			ISForceQueryResultRecord record  = null;
			try {
				if (!hasNext){
					if ( logger.isDebugEnabled() ){
						logger.debug("DATA_REQUEST_COMPLETED");
					}
					release();
					onEndOfData();
					return null;
				}
						
				record = resultSet.next();
				Value value;
				IColumnInfo cInfo = null;
				int derivedIndex = -1;
				byte[] bytes = null;
				BigDecimal bigDecimal;
				for (int j = 0; j < nColumns; j++) {
					value = (Value)row.getColumn(j);
					cInfo = rowsetInfo.getColumnInfo(j);
					// A column named "Id" at any position except 0 is filled from the record's id;
					// at position 0 it is read by type like every other column.
					if(cInfo.getName().equals("Id") && j != 0) {
							value.set(record.getId());
					}else{
						// Record values are read by the same position as the rowset column, so the
						// SOQL select list must keep the rowset's column order.
						derivedIndex = j ;					
						int dataType = value.getDataType().getCCLTypeCode();		
						switch(dataType){
							case DataTypeCode.CCLDTYPESTRING :
							case DataTypeCode.CCLDTYPEEXTERNALBUFFER :
							case DataTypeCode.CCLDTYPENCHAR :
							case DataTypeCode.CCLDTYPENVARCHAR :
								// A null string is stored as null on both branches.
								String strData =record.getColumnValue(derivedIndex,String.class);
								if(strData != null){
									value.set(strData);
								}else{
									value.set(strData);
								}
								break;
							// Int16 columns are read as booleans: true gives 1, while false and
							// null both give 0, so this type never stores null.
							case DataTypeCode.CCLDTYPEINT16 :
								Object obj = record.getColumnValue(derivedIndex,Boolean.class);
								if(obj != null){
									if((Boolean)obj){
										bigDecimal = new BigDecimal(1);
									}else{
										bigDecimal = new BigDecimal(0);
									}
								}else
									 bigDecimal = new BigDecimal(0);
								value.set(bigDecimal.shortValueExact()); break;
								
							case DataTypeCode.CCLDTYPEINT32:
								// With a scale above zero the value is read as a decimal and given
								// that scale; for example, scale 2 turns 12.5 into 12.50. With
								// scale 0 it is read as an Integer.
								int scale = rowsetInfo.getColumnInfo(j).getDataType().getScale();
								if(scale > 0){			
									bigDecimal = record.getColumnValue(derivedIndex, BigDecimal.class);
									if(bigDecimal != null){
										value.set(bigDecimal.setScale(scale));
									}else{
										value.set((Object)null);
									}
								}else{		
									value.set((Object)record.getColumnValue(derivedIndex, Integer.class));									
								} break;
							case DataTypeCode.CCLDTYPEINT64:
								// Same scale handling as the int32 case, with Long for scale 0.
								scale = rowsetInfo.getColumnInfo(derivedIndex).getDataType().getScale();
								if(scale > 0){			
									bigDecimal = record.getColumnValue(derivedIndex, BigDecimal.class);
									if(bigDecimal != null){
										value.set(bigDecimal.setScale(scale));
									}else{
										value.set((Object)null);
									}
								}else{		
									value.set((Object)record.getColumnValue(derivedIndex, Long.class));									
								} break;
							case DataTypeCode.CCLDTYPEFLOAT: value.set((Object)record.getColumnValue(derivedIndex, Float.class)); break;
							case DataTypeCode.CCLDTYPEDOUBLE: value.set((Object)record.getColumnValue(derivedIndex, Double.class)); break;
							case DataTypeCode.CCLDTYPEDECIMAL: 
								// Keeps the specific setter for BigDecimal or Double values and
								// falls back to the generic object setter for anything else.
								Object decimal = record.getColumnValue(derivedIndex, Object.class);
								if(decimal instanceof BigDecimal){
									value.set((BigDecimal)decimal);
								}
								else if(decimal instanceof Double){
									value.set((Double)decimal);
								}
								else{
									value.set(decimal);
								}
								break;		
							case DataTypeCode.CCLDTYPEYMINTERVAL :
							case DataTypeCode.CCLDTYPEINTERVAL2 : value.set((Object)record.getColumnValue(derivedIndex, String.class)); break;						
							 
							case DataTypeCode.CCLDTYPEBLOB : value.set((Object)record.getColumnValue(derivedIndex, Blob.class)); break;		
							case DataTypeCode.CCLDTYPETEXTBLOB :value.set((Object)record.getColumnValue(derivedIndex, Clob.class)); break;		
							// URL columns require the row's value to be a DataLinkValue.
							case DataTypeCode.CCLDTYPEURL : ((DataLinkValue)value).set(record.getColumnValue(derivedIndex, URL.class)); break;
							case DataTypeCode.CCLDTYPEBOOLEAN  : value.set((Object)record.getColumnValue(derivedIndex, Boolean.class)); break;		
							
							case DataTypeCode.CCLDTYPETIMETZ :
								// With the flag set, the value is read as a java.sql.Time and
								// stored through the time-with-zone setter; otherwise the raw
								// string is stored.
								if ( getTimeTzUsingCalendar ) {
			                        Time t = record.getColumnValue(derivedIndex, Time.class);
			                    	((TimeWithTZValue)value).set(t);
							    } else {
							    	value.set( (Object)record.getColumnValue(derivedIndex, String.class));
			                    }break;
							case DataTypeCode.CCLDTYPETIMESTAMPTZ :
								// Three ways apply: as a Timestamp when the calendar flag is set,
								// else as a plain object when the object flag is set, else as a
								// string.
								if ( getTimestampTzUsingCalendar ) {
							    	Timestamp t = record.getColumnValue(derivedIndex, Timestamp.class);
									((TimestampWithTZValue)value).set( t );
							    } else {
							    	if(getTimeStampTzUsingObject){
						    			value.set(record.getColumnValue(derivedIndex, Object.class));
							    	}else{
							    		value.set( (Object)record.getColumnValue(derivedIndex, String.class));
							    	}
				                }	
								break;
							case DataTypeCode.CCLDTYPEDATE2 : Object date2 = record.getColumnValue(derivedIndex,Object.class);
									value.set(date2); break;
							case DataTypeCode.CCLDTYPETIME2 : value.set((Object)record.getColumnValue(derivedIndex, Time.class)); break;
							case DataTypeCode.CCLDTYPETIMESTAMP2 :	
					        	// Timestamps arrive as a Calendar and are stored as epoch
					        	// milliseconds; a missing value is stored as null.
					        	Calendar cal =record.getColumnValue(derivedIndex,Calendar.class);
					        	if(cal != null ){
					        		value.set(cal.getTimeInMillis());
					        	}else{
					        		value.set(cal);
					        	}
					        	break;	
							case DataTypeCode.CCLDTYPEXML : value.set((Object)record.getColumnValue(derivedIndex, String.class)); break;
							case DataTypeCode.CCLDTYPEARRAY : value.set( (Object)record.getColumnValue(derivedIndex, Array.class) ); break;			        
							case DataTypeCode.CCLDTYPEJAVAOBJECT : value.set( record.getColumnValue(derivedIndex, Object.class) ); break;	
							case DataTypeCode.CCLDTYPEREF: value.set(record.getColumnValue(derivedIndex,Object.class)); break ;
		                    case DataTypeCode.CCLDTYPEPERIOD_DATE:
		                    case DataTypeCode.CCLDTYPEPERIOD_TIME:
		                    case DataTypeCode.CCLDTYPEPERIOD_TIMETZ:
		                    case DataTypeCode.CCLDTYPEPERIOD_TIMESTAMP:
		                    case DataTypeCode.CCLDTYPEPERIOD_TIMESTAMPTZ:				
		                    	// Period values arrive as a JDBC Struct, and its attribute array
		                    	// is handed to the PeriodValue setter.
		                    	Struct jStruct = (Struct)record.getColumnValue(derivedIndex, Object.class);
		                    	((PeriodValue)value).set(jStruct.getAttributes()); break;
						}
					}
					row.setColumn(j,value);
            	}
			}catch (SForceAPIException e) {
				logger.error(e.getMessage());
				throw new XQERuntimeException(e);
			}catch(Throwable e){
				logger.error(e.getMessage());
				throw new XQERuntimeException(e);
			}
			
			// Counts only rows actually returned; the end-of-data call does not add to it.
			nRows++;
			return row;
		}
		
        /**
         * Fills the batch until it is full or the data ends. With a batch size of 4 and 6 rows,
         * the calls return 4 rows, then 2 rows with eod still false, then an empty batch with eod
         * true.
         */
        public Object nextBatch()
        {
            batch.reset();
            if ( eod ) {
                batch.eod = true;
                return batch;
            }
            while ( batch.size != batch.maxBatchSize ) {
            	Object tmpRow = nextImpl();
                if (tmpRow != null ) {
                    batch.addRow((IRow)tmpRow);
                    continue;
                }
                eod = true;
                // A partial final batch is returned without its eod flag, so end of data is
                // signalled by the next, empty batch.
                if ( batch.size == 0 ) {
                    batch.eod = true;
                }
                break;
            }

            return batch;
        }

        public long getIndex()
        {
            // Position comes from the shared result set, which is cleared once the data ends.
            return resultSet.getCurrentPosition();
        }

        public IDataType getDataType()
        {
            return rowsetInfo.getDataType();
        }

        public boolean isCaching()
        {
            return SFDCTabularResult.this.isCaching();
        }

        public void release()
        {
        	try{
        		// Errors while closing are logged and not rethrown, so the caller's cleanup path
        		// continues.
        		if ( mReleased.compareAndSet(false,true) ) {
        			ReleasableResourceTracker parentTracker = SFDCTabularResult.this.getResourceTracker();
        			parentTracker.removeInstance(this);  
        			if(resultSet != null){
        				resultSet.close();
        				resultSet = null;        				
        			}
        			nIterators--;	        		
	        	}	        	
	        }catch(Throwable t){
	        		logger.error(t.getMessage());
	        }	        	
        }
	}
    
    public boolean isCanceled() {
		return bCanceled;
	}


	public void setCanceled(boolean cancelled){
		bCanceled = cancelled;
	}
	
    /**
     * Only logs and answers true; it does not change the canceled flag read by releaseImpl.
     */
    public boolean cancelImpl()
    {        
    	boolean canceled = true;
    	ERPLog.getLogger().log( LogLevel.INFO, "Request Cancellded" );
       
    	return canceled;
    }
   
	/**
	 * Called after the iterator has released itself, so the result set is usually already closed
	 * and null here; the finally block still returns the connection if close throws.
	 */
	private void onEndOfData()
    {
    	try {
	    	if (resultSet != null) {
	    		resultSet.close();
	    	}
    	} finally {
    		logger.info(SFDC_RETURNING_THE_POOLED_CONNECTION);
    		returnConnection();
    		resultSet = null;
    	}
    }
        
    /**
     * The null check makes repeated calls from onEndOfData and releaseImpl harmless.
     */
    private void returnConnection()
    {
        if (pooledConnection != null)
        {
        	pooledConnection.returnConnection();
        	pooledConnection = null;
        }
    }
    
    /**
     * Hands ownership of the pooled connection to the caller, after which neither release nor end
     * of data will return it.
     */
    public IPooledConnection delegatePooledConnection(){
    	IPooledConnection result = pooledConnection;
    	pooledConnection = null;
    	return result;
    }

	/**
	 * Returns the live list, so changes made by a caller are visible to this object.
	 */
	public List<String> getRelations() {
		return relationNames;
	}
	
	public Map<String,List<IMetadata>> getTableNamestoColumnMetadataMap(){
		return tableToColumnMetadataMap;
	}
}
