package com.norbevia.xqe.function.json;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.json.JSONReader;
import com.norbevia.xqe.data.json.JSONReaderFactory;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.types.StructType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.MultisetValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.StructValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.TableFunction;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.relational.XTableFunction;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTabularIterator;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.json.JsonPathUtils;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;

/**
 * Table function that turns a JSON document into rows; nested paths are handled by child JSONTable
 * result sets whose iterators are driven from the parent row.
 */
public class JSONTable extends TableFunction
{
    /**
     * Enum for FlatteningPolicy
     * There are two possible policies - 
     * 1. Full outer join approach (default)
     *    Padding in case of array of objects - Used pad data only for nested paths with empty results. (Case 1)
     * 2. Nested loop join approach
     *    Padding in case of array of objects - Pad data all the times except cycling through the nested array of objects in each nested path (Case 1), 
     *    cycling through the nested path results (Case 2)
     */    
    public enum FlatteningPolicy
    {    	
    	FULL_OUTER_JOIN("FOJ"),
    	NESTED_LOOP_JOIN("NLJ");
    	
    	private String policy;    	
    	
    	FlatteningPolicy(String approach)
		{
    		this.policy = approach;
		}
    	
    	public String getPolicy()
    	{
    		return this.policy;
    	}
    }
	
	/**
	 * Cancel hook registered with the environment's cancel manager; a second cancel finds the set
	 * already canceled and does nothing.
	 */
	public class JSONCancelHandler implements ICancelable
	{
		JSONTableResultSet resultSet;
		
		public JSONCancelHandler(JSONTableResultSet rs)
		{
			resultSet = rs;
		}

		@Override
		public void cancel()
        {
			if (resultSet.canBeCanceled())
			{
				resultSet.setCanceled(true);
				if (!resultSet.cancelImpl()) 
					throw new CancelUnsuccessfulException();
			}

        }

		/**
		 * Cancelling by source is never supported here and always fails.
		 */
		@Override
        public void cancel(CancelRequestSourceEnum cancelSource)
        {
            throw new CancelUnsuccessfulException();            
        }		
	}
	
	public static final String FOR_ORDINALITY = "FOR ORDINALITY";
	/**
	 * Byte codes are type codes; the last group accepts any type, so trailing column and path
	 * arguments may be of any type.
	 */
	private static final byte[][] ACCEPTED_TYPES = { {45}, {45, 114}, DataTypeCode.ALL_TYPES };
	protected JSONCancelHandler cancelHandler = null;
	
	public JSONTable()
	{
		super("JSONTable", ACCEPTED_TYPES, true);
	}

	@Override
	protected IDataType getResultDataTypeImpl(IDataType[] argumentTypes) 
	{
		return DataTypeFactory.getRowType();
	}
	
	@Override
	public ITabularResultSet execute(XDataContext context, IParameterEvaluator evaluator, IRowsetInfo rowsetInfo)
	{
		return new JSONTableResultSet(context, evaluator, rowsetInfo);
	}
	
	/**
	 * Result set for one JSONTable node; it builds one compiled path per child beyond baseIndex
	 * and one nested result set per nested child.
	 */
	private final class JSONTableResultSet extends XResultSetBase implements ITabularResultSet
	{
	protected boolean bCanceled = false;
	
		private XTableFunction xNode;	
		private int nParameters;
		private int baseIndex;
		private JsonPath[] jsonPath;
		private XVectorContext vContext;		
		private IHybridResultSet[] nestedResultSets;
		private int[] nestedJsonPathIndexes;
		private SQLAbstractFunction.OnErrorPolicy onErrorPolicy = SQLAbstractFunction.OnErrorPolicy.NULL;
		
		JSONTableResultSet(XDataContext context, IParameterEvaluator parameterEvaluator, IRowsetInfo theRowsetInfo)
		{
			super(context, context.getNodeId());
			
			ArrayList<Integer> nestedJsonPathIndexesArrayList = new ArrayList<Integer>();
			ArrayList<IHybridResultSet> nestedResultSetsArrayList = new ArrayList<IHybridResultSet>();
				
			xNode = (XTableFunction) parameterEvaluator;
			rowsetInfo = theRowsetInfo;
	
			nParameters = parameterEvaluator.getParameterCount();
			
			// A nested node has only its own path at child 0, while a top-level node has content
			// at 0 and the row path at 1, so column paths start one later.
			if(xNode.isNested())
				baseIndex = 1;
			else
				baseIndex = 2;
				
			// jsonPath is indexed by child offset from baseIndex, so entry i matches child
			// i+baseIndex; FOR ORDINALITY entries stay null and null marks an ordinality column
			// everywhere else.
			jsonPath =  new JsonPath[nParameters - baseIndex];
			
			for(int i=0; i < nParameters - baseIndex; i++)
			{
				IXQEQueryNode currentChild = xNode.getChild(i+baseIndex);
				
				if(currentChild instanceof XTableFunction)
				{
					XTableFunction currentXNode = (XTableFunction) currentChild;
					// Nested children are executed now so their rowset info and iterators exist
					// before any row is read; they are released in releaseImpl.
					nestedResultSetsArrayList.add((IHybridResultSet)currentXNode.execute(context));
					jsonPath[i] = JsonPath.compile(currentXNode.getParameter(context, 0).toString());
					// Records which jsonPath slots are nested so isNestedPathIndex can tell them
					// apart from plain column paths.
					nestedJsonPathIndexesArrayList.add(i);
				}
				else
				{
					String literalValue = xNode.getParameter(context, baseIndex + i).toString();
					if (!literalValue.equalsIgnoreCase(FOR_ORDINALITY))
					{
						jsonPath[i] = JsonPath.compile(literalValue);
					}
				}
			}
			nestedJsonPathIndexes = new int[nestedJsonPathIndexesArrayList.size()];
			for(int i=0; i<nestedJsonPathIndexesArrayList.size(); i++)
			{
				nestedJsonPathIndexes[i] = nestedJsonPathIndexesArrayList.get(i);
			}
			
			nestedResultSets = nestedResultSetsArrayList.toArray(new IHybridResultSet[nestedResultSetsArrayList.size()]);
			
			// Only the most recently built result set is kept in the outer cancelHandler field,
			// since one JSONTable instance shares it.
			cancelHandler = new JSONCancelHandler(this);
			context.getEnvironment().getCancelManager().addCancelHandler(cancelHandler);
			
			vContext = xNode.getVectorizationContext();
			if (xNode.getOnErrorPolicy() != null)
			{
				onErrorPolicy = xNode.getOnErrorPolicy();
			}
		}

		@Override
		public ITabularIterator getTabularIterator()
		{
			return new  JSONTableIterator(getDataContext());
		}
		
		@Override
        public void releaseImpl()
        {
            super.release();

            // Nested result sets were created by this one, so it releases them.
            for(int i=0;i<nestedResultSets.length; i++)
            {
            	nestedResultSets[i].release();
            }
        }
		
		/**
		 * This is the core logic for looping over rows.
		 * we populate intermediate results row - which is a row that is extracted for each record from JSONReader tree.
		 * For eg:- $.employee in the query below - $.employee is the jsonPath extracted from our XTableFunction at that child. This results in an intermediate results row
		 * which will have 'n' SQL columns (i.e. non path fields)
		 * 
		 * From: employeestableSC sc,
		 * 		jsonTable(sc.EMP_DETAIL, 
		 * 			   '$.employee'          COLUMNS (	 name	VARCHAR(30)	PATH	'$.name',
		 * 													 emp_id VARCHAR(30)	PATH	'$.emp_id',												
		 * 							nested '$.project[*]'			COLUMNS (	 project_id	  VARCHAR(30)	PATH '$.project_id',
		 *            			p_name	  VARCHAR(30)	PATH '$.p_name',								
		 * 									  nested '$.skill[*]'	COLUMNS (  skills VARCHAR(30) FORMAT JSON PATH '$',
		 * 																       jobposition VARCHAR(30) FORMAT JSON PATH '$.jobposition',
		 * jobtitle VARCHAR(30) FORMAT JSON PATH '$.jobtitle',
		 * location VARCHAR(30) FORMAT JSON PATH '$.location',
		 * status   VARCHAR(30) FORMAT JSON PATH '$.status'
		 *														 )
		 *                                     )							
		 *                      "SKILL" VARCHAR(40) FORMAT JSON PATH '$'
		 * 							)
		 *          ) JT;
		 *          
		 *          			   1234567, 100,  New Hire  , 101, Network System, Java        , skills, Manager,SanJose,Active
		 *                                                        					  VisualBasics, 	skills, SeniorManager,SanJose,Active
		 *                                                        					  Python	  , 	skills, DeliveryManager,SanJose,Active
		 *		   The above values are populated into the intermediate results row obtained via tree traversal.
		 *         For SQL columns like "name", "emp_id", the fields are populated while the jsonpath used is used a substitute for nested results (for e.g. $.project, $.project.skill[*] etc).
		 * 		   flattenedRowMethod will populate this intermediate result row from tree as the base and define the nested iterators if present(i.e. getting cross-product for inner/equi joins).
		 *         
		 */
		private final class JSONTableIterator extends XVectorTabularIterator
		{
			//intermediateRowStage represents the intermediate results obtained from the tree traversal
			private RowValue row, intermediateRow;
			/**
			 * Set only for top-level nodes; nested iterators read from nestedCache instead, which
			 * the parent assigns.
			 */
			private JSONReader jReader;
			private net.minidev.json.JSONArray nestedCache;
			private IPooledConnection pooledConnection;
			private boolean eod;
			
			private JSONTableIterator[] nestedTabIterators;
			/**
			 * Stays true for flat table functions so each call reads a new record; otherwise it
			 * turns false after the first record and further records are pulled only when nested
			 * output runs out.
			 */
			private boolean intermediateResultsStage = true;
			/**
			 * recordId walks nestedCache; iteratorId picks which nested iterator is advanced;
			 * ordinality counts rows emitted for the current top-level record.
			 */
			private int recordId = 0, iteratorId = 0, ordinality = 0;
			private boolean intermediateRowChanged = false;
			private FlatteningPolicy flatteningPolicy = FlatteningPolicy.FULL_OUTER_JOIN;
						
			private JSONTableIterator(XDataContext context)
			{
				super(context, context.getNodeId(), JSONTableResultSet.this.rowsetInfo);
		        
		        if(!xNode.isNested())
		        {
		        	IValue content = xNode.getParameter(context, 0);
		        	String pathExpr = xNode.getParameter(context, 1).toString();
		        	AbstractConnection connection = null;
	                IDataSource dataSource = xNode.getDataSource();
	                if (dataSource != null)
	                {
	                    // The pooled connection is held for the reader's lifetime and returned in
	                    // release.
	                    pooledConnection = ConnectionUtil.getPooledConnection(context.getEnvironment(), dataSource);
	                    connection = (AbstractConnection)pooledConnection.getConnection();
	                }	                
	        		jReader = JSONReaderFactory.create(connection, content, pathExpr);
		        }
		        
				row = DataValueFactory.createRowValue(context.getLocalCollator(), JSONTableResultSet.this.rowsetInfo);
            	intermediateRow = DataValueFactory.createRowValue(context.getLocalCollator(), JSONTableResultSet.this.rowsetInfo);
            	nestedTabIterators = new JSONTableIterator[nestedResultSets.length];

				if(vContext != null)
	    			batch = XVectorRowBatchUtil.createRowBatch(vContext, JSONTableResultSet.this.rowsetInfo, context.getLocalCollator());
				
				// Setting the flattening policy here. Default is set to Full outer Join approach for padding in the form of null
				XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
				// Only the value NLJ, in any case, selects the nested loop policy; empty or any
				// other value keeps full outer join.
				String policyValue = config.getStringProperty("queryExecution.JSON.flatteningPolicy[@value]", ""); 
				if(policyValue.equalsIgnoreCase(FlatteningPolicy.NESTED_LOOP_JOIN.getPolicy()))
					flatteningPolicy = FlatteningPolicy.NESTED_LOOP_JOIN;				
			}

			@Override
			public Object nextImpl()
			{
				if(JSONTableResultSet.this.isCanceled())
					throw new OperationCanceledException();
				
				// The first call, and every call for a flat table function, loads a fresh record
				// before flattening.
				if(intermediateResultsStage)
				{
					if(!populateIntermediateResultsRow())
						return null;
				}
								
				if(flatteningPolicy == FlatteningPolicy.FULL_OUTER_JOIN)
				{
					/**
					 * Logic for full outer join/cartesian based iteration of rows.
					 */
					return flattenedRowUsingFOJ();
				}
				else
				{
					/**
					 * Logic for Nested loop join/mixed outer join based iteration of rows.
					 */
					return flattenedRowUsingNLJ();					
				}				
			}
			
			/**
			 * This method populates the output row from the interMediateResults row (which is fetched from tree traversal and represents the top level path)
			 * and the results from any nested path flattening using the nested iterators. It pads null values for paths not found.
			 * It also implements the logic for JSON_TABLE_FOR ORDINALITY.
			 * We get the cross-product of the results of nested iterators with these intermediate result fields to get each row (expected outer join semantics).
			 */
			private Object flattenedRowUsingFOJ()
			{
				// Each output row starts from the intermediate row, so non-nested columns repeat
				// across rows produced from one record.
				row.copyFrom(intermediateRow);
				iteratorId = 0;
				int columnId = 0;
				int nestedResultSetsId=0;
				boolean nestedResultsExhausted = true;
				for(int i=0; i< jsonPath.length; i++)
				{
					// Ordinality is one-based: the first row of a record shows 1 because
					// ordinality is reset to 0 when a record is read.
					if ( jsonPath[i] == null )
					{
						((Value)row.getColumn(columnId)).set(ordinality + 1);
						columnId++;						
					}
					else if(isNestedPathIndex(i))
					{
						// Nested columns take a contiguous block in the output row, so columnId
						// advances by the nested column count.
						int nestedColumnSize = nestedResultSets[nestedResultSetsId].getTabularRowsetInfo().getNumColumns();
						Object o = null;
						// All nested iterators advance together; one that has run out is released
						// and its columns keep the nulls set by populateIntermediateResultsRow.
						if(nestedTabIterators[iteratorId] != null)
							o = nestedTabIterators[iteratorId].nextImpl();
						if(o != null)
						{
							RowValue retrievedValue = (RowValue)o;
							for (int j = 0; j < nestedColumnSize; j++)
							{
								((Value) row.getColumn(columnId + j)).set(retrievedValue.getColumn(j));
							}
							nestedResultsExhausted = false;
						}
						else
						{
							if(nestedTabIterators[iteratorId] != null)
								{
								   nestedTabIterators[iteratorId].release();
								   nestedTabIterators[iteratorId]=null;
								}
						}
						iteratorId++;
						columnId+=nestedColumnSize;
						nestedResultSetsId++;
					}
					else
					{
						columnId++;
					}
				}
				// A row is emitted if any nested iterator produced data, or if the record is new,
				// so a record with all-empty nested paths still yields one null-padded row.
				if(nestedResultsExhausted == true && intermediateRowChanged == false)
				{
					if(!populateIntermediateResultsRow())
					{
						return null;
					}
					else
						return nextImpl();
				}
				intermediateRowChanged = false;
				ordinality++;
				nRows++;
				return row;
			}

			/**
			 * This method populates the output row from the interMediateResults row (which is fetched from tree traversal and represents the top level path)
			 * and the results from any nested path flattening using the nested iterators. It pads all (other than the iterator being operated on within a nested path) paths except the 
			 * iterator (i.e. the one cycling through the results) itself.
			 * It also implements the logic for JSON_TABLE_FOR ORDINALITY.
			 * We get the cross-product/nested-loop join of the results of various nested iterators with these intermediate result fields to get each row.
			 */

			private Object flattenedRowUsingNLJ()
			{
				// Unlike FOJ, only the nested iterator at iteratorId advances; the others keep the
				// nulls left in the intermediate row.
				row.copyFrom(intermediateRow);
				int columnId = 0;
				int nestedResultSetsId=0;
				for(int i=0; i< jsonPath.length; i++)
				{
					if ( jsonPath[i] == null )
					{
						((Value)row.getColumn(columnId)).set(ordinality + 1);
						columnId++;						
					}
					else if(isNestedPathIndex(i))
					{
						int nestedColumnSize = nestedResultSets[nestedResultSetsId].getTabularRowsetInfo().getNumColumns();
						if(nestedResultSetsId == iteratorId) //Do Nested join with only that iterator that loops through results
						{
							Object o = null;
							if(nestedTabIterators[iteratorId] != null)
								o = nestedTabIterators[iteratorId].nextImpl();
							if(o != null)
							{
								RowValue retrievedValue = (RowValue)o;
								for (int j = 0; j < nestedColumnSize; j++)
								{
									((Value) row.getColumn(columnId + j)).set(retrievedValue.getColumn(j));
								}
							}
							else
							{
								if(nestedTabIterators[iteratorId] != null)
									{
									   nestedTabIterators[iteratorId].release();
							           nestedTabIterators[iteratorId]=null;
									}
								// When an iterator runs out, the same call goes on to the next
								// nested path in the loop, so the row is built from the following
								// iterator's first result.
								iteratorId++; // increment iterator id for looping through the next nested iterator path
								if(iteratorId == nestedTabIterators.length)
								{
									iteratorId = 0; // reset iteratorId to zero since all the loops are done for that iteration.
									// After every nested iterator is exhausted, the next record is
									// fetched; a record whose row was not yet emitted is emitted
									// once with nulls.
									if(intermediateRowChanged == false)
									{
										if(!populateIntermediateResultsRow())
										{
											return null;
										}
										else
											return nextImpl();	
									}
								}						
							}							
						}
						columnId+=nestedColumnSize;
						nestedResultSetsId++;
					}
					else
					{
						columnId++;
					}
				}
				// Clearing the flag means the next exhaustion triggers a fetch instead of another
				// padded row.
				intermediateRowChanged = false;
				ordinality++;
				nRows++;
				return row;
			}
			
			
			@Override
			public Object nextBatch()
			{				
				if(JSONTableResultSet.this.isCanceled())
				    throw new OperationCanceledException();
				// Once eod is set, later calls return an empty batch marked eod without touching
				// the iterator again.
				batch.reset();
								
				if(eod)
				{
					batch.eod = true;
					return batch;
				}
								
				while(batch.size != batch.maxBatchSize && !eod)
				{
					Object record = nextImpl();
				    if (record == null)
                    {
                        eod = true;
                        break;
                    }
				    RowValue rowValue = (RowValue)record;
					// Batch columns follow the row's column order one to one.
					for(int i=0; i<rowValue.getNumColumns(); i++)
					{
						IValue v = rowValue.getColumn(i);
						ColumnVector vector = batch.columns[i];

						// boolean values are stored as longs in the batch
						if(v.getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEBOOLEAN)
						{
							((LongColumnVector)vector).set(batch.size, ((BooleanValue) v).getLong());
						}
						else
							vector.assign(batch.size, v);
					}
					++batch.size;
				}
				return batch;
			}
			
			
			/**
			 * This method populates the intermediate results row - i.e a row that is extracted for each record from JSONReader tree.
			 * For eg:- $.employee in the query below - $.employee is the jsonPath extracted from our XTableFunction at that child. This results in an intermediate results row
			 * which will have 'n' SQL columns (i.e. non path fields)
			 * 
			 * From: employeestableSC sc,
			 * 		jsonTable(sc.EMP_DETAIL, 
			 * 			   '$.employee'          COLUMNS (	 name	VARCHAR(30)	PATH	'$.name',
			 * 													 emp_id VARCHAR(30)	PATH	'$.emp_id',												
			 * 							nested '$.project[*]'			COLUMNS (	 project_id	  VARCHAR(30)	PATH '$.project_id',
			 *            			p_name	  VARCHAR(30)	PATH '$.p_name',								
			 * 									  nested '$.skill[*]'	COLUMNS (  skills VARCHAR(30) FORMAT JSON PATH '$',
			 * 																       jobposition VARCHAR(30) FORMAT JSON PATH '$.jobposition',
			 * jobtitle VARCHAR(30) FORMAT JSON PATH '$.jobtitle',
			 * location VARCHAR(30) FORMAT JSON PATH '$.location',
			 * status   VARCHAR(30) FORMAT JSON PATH '$.status'
			 *														 )
			 *                                     )							
			 *                      "SKILL" VARCHAR(40) FORMAT JSON PATH '$'
			 * 							)
			 *          ) JT;
			 *          
			 *          			   1234567, 100,  New Hire  , 101, Network System, Java        , skills, Manager,SanJose,Active
			 *                                                        					  VisualBasics, 	skills, SeniorManager,SanJose,Active
			 *                                                        					  Python	  , 	skills, DeliveryManager,SanJose,Active
			 *               The above values are populated into the intermediate results row obtained via tree traversal.
			 *               For SQL columns like "name", "emp_id", the fields are populated while the jsonpath used is used a substitute for nested results (for e.g. $.project, $.project.skill[*] etc).
			 * 		        
			 */
			private boolean populateIntermediateResultsRow()
			{
				Object record;
				/**
				 * This can happen in case of second/third/* level nesting
				 * Each level has its own cache array and iterates over the array to get the parents of the next level.
				 */
				if (xNode.isNested())
				{
					//Cache did not have any rows so quit
					if(recordId >= nestedCache.size())
					{
						intermediateRowChanged = false;
						eod = true;
						return false;
					}
					record = nestedCache.get(recordId);
					intermediateRowChanged = true;
					recordId++;
				}
				else
				{
					// No more records in the reader
					if (!jReader.hasNext())
					{
						intermediateRowChanged = false;
						eod = true;
						return false;
					}
					record = jReader.next();
					intermediateRowChanged = true;
					// Ordinality restarts per top-level record only; nested records keep counting.
					ordinality = 0;
				}
                int columnId = 0, nestedResultSetsId=0;
                Value v;    						
                for(int i=0; i<jsonPath.length; i++)
                {
                	if (isNestedPathIndex(i))
                	{
                		net.minidev.json.JSONArray jsonArray = null;
                		try
                		{
                			// A path that fails is turned into an empty array unless ERROR ON
                			// ERROR is in force, in which case this iterator is released and the
                			// error rethrown.
                			jsonArray = (net.minidev.json.JSONArray)JsonPathUtils.read(record, jsonPath[i]);
                		}
                		catch ( RuntimeException e )
                		{
                			 if (onErrorPolicy == SQLAbstractFunction.OnErrorPolicy.ERROR)
                			 {
                				 this.release();
                				 throw e;
                			 }
                		}
                		if(jsonArray == null)
                			jsonArray = new net.minidev.json.JSONArray();
                		
                		// Nested iterators are created lazily and reused; they were nulled when
                		// exhausted, so a new one is made per record as needed.
                		if(nestedTabIterators[nestedResultSetsId] == null)
                			nestedTabIterators[nestedResultSetsId] = (JSONTableIterator)nestedResultSets[nestedResultSetsId].getTabularIterator();
                		// Giving the nested iterator a new cache; its recordId is not reset here,
                		// which is why exhausted iterators are discarded and recreated.
                		nestedTabIterators[nestedResultSetsId].nestedCache = jsonArray;
                		nestedTabIterators[nestedResultSetsId].flatteningPolicy = this.flatteningPolicy;
                		
                		// clear previous nested result value from the buffer
                		int nestedColumnSize = nestedResultSets[nestedResultSetsId].getTabularRowsetInfo().getNumColumns();
                		for (int j = 0; j < nestedColumnSize; j++)
                		{
                			// Nested columns are cleared so values from the previous record cannot
                			// leak into padded rows.
                			v = (Value) intermediateRow.getColumn(columnId + j);
                			v.setNull();
                		}
                		columnId+=nestedColumnSize;
                		nestedResultSetsId++;
                		
                	}
                	else if (jsonPath[i] == null)
                	{
                		columnId++;
                		continue;
                	}
                	else
                	{
                		v = (Value) intermediateRow.getColumn(columnId);
                		IDataType dType = v.getDataType();
                		Object jObj = null;
                		try
                		{
                			jObj = JsonPathUtils.read(record, jsonPath[i]);
                		}
                		catch ( RuntimeException e )
                		{
                			if (onErrorPolicy == SQLAbstractFunction.OnErrorPolicy.ERROR)
                			{
                				this.release();
                				throw e;
                			}
                			//For NULL and other cases, we just leave the value we have initialized with null
                		}
                		// With a NULL error policy a failed read leaves jObj null and the column
                		// set to null.
                		getValue(jObj, dType , v);
                		columnId++;
                	}
                }
                
                // For flat table functions the stage flag stays true so every nextImpl reads the
                // next record.
                if(!xNode.isFlatTableFunction())
                	intermediateResultsStage = false;
                
                return true;
			}
			
			
			/**
			 * Linear scan; the list of nested indexes is small, one per nested clause.
			 */
			private boolean isNestedPathIndex(int index)
			{
				for(int i=0; i<nestedJsonPathIndexes.length; i++)
				{
					if(index == nestedJsonPathIndexes[i])
					{
						return true;
					}
				}
				return false;                		
			}
			
			/**
			 * Converts a JSON value into the column's type: 102 from a JSON array, 104 as a struct
			 * by field name, 103 as a multiset of rows, anything else through Value.set.
			 */
			@SuppressWarnings("unchecked")
			private void getValue (Object jObj, IDataType dType, Value value )
			{
			   if ( null == jObj )
			       value.setNull();
			   else if (dType.getCCLTypeCode() == DataTypeCode.CCLDTYPEARRAY)
               {
                   value.set(((net.minidev.json.JSONArray) jObj).toArray());
               }
			   else if (dType.getCCLTypeCode() == DataTypeCode.CCLDTYPESTRUCT)
               {
                   // Struct fields are looked up by name in the JSON object; missing fields become
                   // null.
                   getStructValue((net.minidev.json.JSONObject) jObj , (StructType)value.getDataType(), (StructValue) value );
               }
               else if (dType.getCCLTypeCode() == DataTypeCode.CCLDTYPEMULTISET)
               {
                   getMultisetValue(jObj, (MultisetType)value.getDataType(), (MultisetValue) value );
               }
			   else
               {
			       try
			       {
			           value.set(jObj);
			       }
			       catch ( RuntimeException e )
			       {
			           // Conversion failures become null unless ERROR ON ERROR is in force.
			           if ( SQLAbstractFunction.OnErrorPolicy.ERROR == onErrorPolicy )
                       {
			               throw e;
                       }
			           //For NULL and other cases, we just set the value to null
			           value.setNull();
			       }
               }
			}
			
			private void getStructValue(net.minidev.json.JSONObject jMap, StructType dType, StructValue sValue )
			{
                for ( int j = 0; j< dType.getNumberColumns(); j++)
                {
                    Value value = (Value) sValue.getColumnForUpdate(j);
                    Object jObj = jMap.get(dType.getFieldName(j));
                    getValue (jObj, dType.getFieldDataType((j)) , value);
                }
			}
			
            private void getMultisetValue(Object jObject, MultisetType dType, MultisetValue multisetValue)
            {
                // The value is cleared first because column values are reused across rows.
                multisetValue.clear();
                RowType elementType = (RowType)dType.getElementType();

                // A single JSON object becomes a one-element multiset; otherwise each array
                // element is expected to be an object.
                if (jObject instanceof net.minidev.json.JSONObject)
                {
                	getMultisetElement((net.minidev.json.JSONObject)jObject, elementType, multisetValue);
                }
                else
                {
                	net.minidev.json.JSONArray jArray = (net.minidev.json.JSONArray)jObject;
                    for(int i=0; i<jArray.size(); ++i)
                    	getMultisetElement((net.minidev.json.JSONObject)jArray.get(i), elementType, multisetValue);
                }
            }
            
            private void getMultisetElement(net.minidev.json.JSONObject jMap, RowType elementType, MultisetValue multisetValue)
            {
                RowValue rowValue = (RowValue)elementType.createValue();
                
                for ( int j = 0; j < elementType.getNumberColumns(); ++j)
                {
                    Value value = (Value) rowValue.getColumnForUpdate(j);
                    Object jObj = jMap.get((elementType.getFieldName(j)));
                    getValue(jObj, elementType.getFieldDataType((j)), value);
                }
                multisetValue.add(rowValue);
            }
            
            @Override
			public long getIndex()
			{
				return nRows;
			}
			
			@Override
			public void release()
			{
			    // Releases the reader and returns the pooled connection; nested iterators are not
			    // released here.
			    super.release();
			    if (jReader != null)
			    {
			        jReader.release();
			    }
			    if(pooledConnection != null)
			        pooledConnection.returnConnection();
			}
			
		}
		
		public boolean isCanceled() {
			return bCanceled;
		}
		
		public boolean canBeCanceled()
		{
			if (isCanceled()) 
				return false;
			else 
				return true;
		}
		
		public void setCanceled(boolean cancelled) {
			bCanceled = cancelled;
		}
		
		public boolean cancelImpl() 
		{
			// Always succeeds; cancellation takes effect when nextImpl or nextBatch next checks
			// the flag.
			return true;
		}
	}
}
