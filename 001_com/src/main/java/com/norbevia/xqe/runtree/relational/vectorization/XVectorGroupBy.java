/*
 * Runs a vectorized GROUP BY over the batches of a single input node and emits one output row per
 * group. capture reads the plan from XML and builds the output expressions, the set functions, the
 * key column indexes, the non-key column indexes and the input node. The inner result set executes
 * the input and describes an intermediate row: key columns, then non-key columns, then one column
 * per function result. Its iterator sorts input rows into partitions, updates each function's
 * aggregate state, and turns finished partitions into intermediate rows. The output expressions
 * then evaluate those rows into the output batch.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XVectorGroupBy extends XTabularResultSet
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * These names label the trace sections written by dumpExtraInfo and key the persisted lists;
	 * ELEMENT_COLUMN and ATTRIBUTE_COLUMNNO are also the element and attribute that capture reads
	 * key indexes from.
	 */
	protected static final String ELEMENT_OUTPUTLIST = "OutputList";
	protected static final String ELEMENT_FUNCTIONLIST = "FunctionList";
	protected static final String ELEMENT_GROUPBYLIST = "GroupBy";
	protected static final String ELEMENT_NONGROUPBYLIST = "NonGroupBy";
	protected static final String ELEMENT_COLUMN = "Column";
	protected static final String ATTRIBUTE_COLUMNNO = "columnNo";

	/**
	 * The output expressions are evaluated against the intermediate row, not the input row, and
	 * each one yields one output column.
	 */
	protected XVectorExpression[] outputList;
    protected XVectorSetFunction[] functionList;
    /**
     * Key and non-key entries are column indexes into the input rowset; the non-key values are
     * taken from each partition's stored keys right after the key values.
     */
    protected int[] groupByList;
    protected int[] nonGroupByList;
    
    
    
    
	@Override
    protected IValue executeImpl(XDataContext context)
    {
        // The vector result set does the work and is wrapped so the caller receives an ordinary
        // tabular result.
        return new TabularHybridResultSet(context, new XVectorGroupByResultSet(context), getId());
    }

	
	
	@Override
	public int getType()
	{
		return XNodeTypeEnum.XVECTORGROUPBY;
	}

	@Override
	public XVectorContext getVectorizationContext()
	{
		return vContext;
	}
	

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
	{
		// Writes the vector context, then the output expressions and functions, then one Column
		// element per key and non-key index; all four arrays must be non-null.
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		
		vContext.dumpInfo(trace);
		
		trace.beginElement(ELEMENT_OUTPUTLIST);
		
		for(int i = 0; i < outputList.length; i++) 
		{
			outputList[i].dump(trace);
		}
		
		trace.endElement();
		
		trace.beginElement(ELEMENT_FUNCTIONLIST);
		
		for(int i = 0; i < functionList.length; i++) 
		{
			functionList[i].dump(trace);
		}
		
		trace.endElement();
		
		trace.beginElement(ELEMENT_GROUPBYLIST);
		
		for(int i = 0; i < groupByList.length; i++) 
		{
			trace.beginElement(ELEMENT_COLUMN);
		
			trace.attribute(ATTRIBUTE_COLUMNNO, groupByList[i]);
			
			trace.endElement();
		}
		
		trace.endElement();
		
		trace.beginElement(ELEMENT_NONGROUPBYLIST);
		
		for(int i = 0; i < nonGroupByList.length; i++) 
		{
			trace.beginElement(ELEMENT_COLUMN);
		
			trace.attribute(ATTRIBUTE_COLUMNNO, nonGroupByList[i]);
			
			trace.endElement();
		}
		
		trace.endElement();
	}

    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The child elements must appear in a fixed order: vector context, output list, function
        // list, key columns, non-key columns, input node. Each it.next() consumes one of them, so
        // a missing element throws NoSuchElementException.
        XNodeFactory nodeFactory = (XNodeFactory)env.getNodeFactory();
        
        Iterator<Element> it = inputNode.elements().iterator();
        Element child = it.next();
        vContext = new XVectorContext();
      	vContext.capture(env, child);
       	
        child = it.next();
        
        List<Element> exprList = child.elements();
        outputList = new XVectorExpression[exprList.size()];
        for(int i = 0; i < exprList.size(); i++)
        {
        	child = exprList.get(i);
        	// The node class comes from the element name; an element that does not build a vector
        	// expression fails on the cast.
        	XVectorExpression xNode = (XVectorExpression)nodeFactory.createNodeByName(
        			child.getName());
            xNode.capture(env, child);
            outputList[i] = xNode;
        }

        child = it.next();
        
        exprList = child.elements();
        functionList = new XVectorSetFunction[exprList.size()];
        for(int i = 0; i < exprList.size(); i++)
        {
        	child = exprList.get(i);
        	XVectorSetFunction xNode = (XVectorSetFunction)nodeFactory.createNodeByName(
        			child.getName());
            xNode.capture(env, child);
            functionList[i] = xNode;
        }
 
        child = it.next();
        
        exprList = child.elements();
        
        // An empty key list gives a zero-length array, which the iterator treats as grouping
        // without keys.
        if (exprList != null) {
        	groupByList = new int[exprList.size()];
        	for (int i=0; i < exprList.size(); i++) {
        		child = exprList.get(i);
        		// The columnNo attribute must parse as an integer; a missing attribute makes
        		// Integer.valueOf throw NumberFormatException.
        		groupByList[i] = Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
        	}
        } else {
        	groupByList = new int[0];
        }

        child = it.next();
        
        exprList = child.elements();
        
        if (exprList != null) {
        	nonGroupByList = new int[exprList.size()];
        	for (int i=0; i < exprList.size(); i++) {
        		child = exprList.get(i);
        		nonGroupByList[i] = Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
        	}
        } else {
        	nonGroupByList = new int[0];
        }

        child = it.next();
        // The last element is the input subtree; it becomes child 0, which the result set
        // executes.
        XNode xChild = (XNode)nodeFactory.createNodeByName(child.getName());
        xChild.capture(env, child);
        addChild(xChild);    
    }

    
    
    protected class XVectorGroupByResultSet extends XResultSetBase implements ITabularResultSet
    {

        private static final String C = "C";
        /**
         * The executed input; it is held until releaseImpl so the iterator can open its own
         * iterator over it.
         */
        protected ITabularResultSet iResultSet; 
        /**
         * The intermediate layout. With keys {2,0}, non-keys {1} and two functions, it is C0 and
         * C1 typed from input columns 2 and 0, C2 from column 1, then C3 and C4 for the function
         * results.
         */
        protected IRowsetInfo tRowsetInfo; 
        
        
        
        public XVectorGroupByResultSet(XDataContext context)
        {
            super(context, XVectorGroupBy.this.getId());
            try
            {
            	// Executing the input here means any failure below has to release it.
            	iResultSet = (ITabularResultSet)((IExecutable)getChild(0)).execute(getDataContext());
            	IRowsetInfo iRowsetInfo = iResultSet.getTabularRowsetInfo();
            	int nColumns = 0;
            	tRowsetInfo = new RowsetInfo();
            	for (int i=0; i < groupByList.length; i++) {
            		tRowsetInfo.addColumnInfo(new ColumnInfo(
            				C+nColumns++, 
            				iRowsetInfo.getColumnInfo(groupByList[i]).getDataType()));
            	}
            	for (int i=0; i < nonGroupByList.length; i++) {
            		tRowsetInfo.addColumnInfo(new ColumnInfo(
            				C+nColumns++,
            				iRowsetInfo.getColumnInfo(nonGroupByList[i]).getDataType()));
            	}
            	for (int i=0; i < functionList.length; i++) {
            		tRowsetInfo.addColumnInfo(new ColumnInfo(
            				C+nColumns++,
            				functionList[i].getDataType(iRowsetInfo, -1)));
            	}
            	// The functions are opened against the input layout because they read input rows,
            	// while the output expressions are opened against the intermediate layout they
            	// evaluate.
            	for(XVectorSetFunction xExpr : functionList)
            	{
            		xExpr.open(context, iRowsetInfo);
            	}
            	rowsetInfo = new RowsetInfo();
            	// Output column i is named C+i and takes its type from expression i over the
            	// intermediate layout.
            	for (int i=0; i < outputList.length; i++) {
            		rowsetInfo.addColumnInfo(new ColumnInfo(
            				C+i, 
            				outputList[i].getDataType(tRowsetInfo, i)));
            	}
            	for(XVectorExpression xExpr : outputList)
            	{
            		xExpr.open(context, tRowsetInfo);
            	}
            }
            catch(RuntimeException e)
            {
                // Releasing before rethrowing frees the input result set that is already executed.
                release();
                throw e;
            }
        }
        
        @Override
        public ITabularIterator getTabularIterator()
        {
            return new XVectorGroupByIterator(getDataContext());
        }
 
        @Override
        public void releaseImpl() 
        {
            if(iResultSet != null)
            {
            	iResultSet.release();
            	iResultSet = null;
            }
        }

        
        /**
         * Reads input batches, aggregates them into partitions and fills the output batch one
         * group row at a time.
         */
        private final class XVectorGroupByIterator extends XVectorTabularIterator
        {
            private ITabularIterator tabIt;
            private boolean eod;
            /**
             * Only row 0 of this batch is used: it holds one group's intermediate row while the
             * output expressions run.
             */
            private XVectorRowBatch tempRowBatch; // intermediate batch for evaluating outputList
            private XVectorBatchPartitionSet partitionSet = new XVectorBatchPartitionSet();
            
            
            
            private XVectorGroupByIterator(XDataContext context)
            {
                super(context, XVectorGroupBy.this.getId(), XVectorGroupByResultSet.this.rowsetInfo);
                try
                {
                    startTimer();
                    XVectorGroupBy.this.contextNo = XVectorGroupBy.this.getContextNo();
                    tabIt = iResultSet.getTabularIterator();
                    // The capacity of 1 fits the single intermediate row built per group.
                    tempRowBatch = XVectorRowBatchUtil.createRowBatch(tRowsetInfo, context.getLocalCollator(), 1);
                    batch = XVectorRowBatchUtil.createRowBatch(vContext, rowsetInfo, context.getLocalCollator());
                }
                catch(RuntimeException e)
                {
                    release();
                    throw e;
                }
                finally
                {
                    stopTimer();
                }
            }
            
            
            
			@Override
			public Object nextBatch() {
				XVectorRowBatch inputBatch;
				
				if(context.isCanceled()) {
					    throw new OperationCanceledException(context.getCancelSource());
				}
				
				inputBatch = null;
				batch.reset();
				
				// After the input has ended, a later call may still need to emit the held
				// partition if the previous batch filled up before it fit.
				if (eod) {
					if (partitionSet.size() == 1) {
						processPartition(partitionSet.remove());
					} else {
						batch.eod = true;
				    }
					return batch;
				}
				
				while(true) {
					// Keeping the newest partition back lets rows from the next input batch still
					// join it.
					if ((partitionSet.size() > 1 ) && (batch.size != batch.maxBatchSize)) {
						processPartition(partitionSet.remove());
					} else if (batch.size == batch.maxBatchSize) {
						break;
					} else {
						inputBatch = (XVectorRowBatch)tabIt.nextBatch();
						if (!inputBatch.eod) {
							processBatch(inputBatch);
						} else {
							// If the batch is already full, the remaining partition waits for the
							// next call, where the eod branch emits it.
							if (batch.size < batch.maxBatchSize && partitionSet.size() == 1) {
								processPartition(partitionSet.remove());
							}
							eod = true;
							// Without keys, an empty input still yields one row from the
							// functions' initial aggregate state.
							if ((batch.size == 0) && (groupByList.length == 0)) {
								buildSingleRow();
							}
							break;
						}
					}
				}
				
				// An empty batch is flagged as end of data only once the input has ended, so a
				// partly filled last batch is returned first.
				if (batch.size == 0 && eod) {
					batch.eod = true;
				}
				
		    	return batch;
			}
			
			
	    	private void processBatch(XVectorRowBatch inputBatch) {
	    		
	    		// Partitions must be assigned before aggregating, because each function uses the
	    		// partition set to find where each input row belongs.
	    		partitionSet.assignPartitions(functionList, inputBatch, groupByList, nonGroupByList);
	    		
	            for(int i=0; i < functionList.length; i++) {
	            	// The function index i tells each function which aggregate state slot in the
	            	// partitions belongs to it.
	            	functionList[i].aggregate(context, partitionSet.getPartitions(), i, inputBatch);
	            }
	    	}
	    	
	    	private void buildSingleRow() {
	    		// used to process the case of empty input and no GROUP BY keys
	    		tempRowBatch.reset();
	    		
	            for(int i=0; i < functionList.length; i++) {
	            	// Without GROUP BY keys the function columns start after the non-group-by
	            	// columns, as in processPartition.
	            	functionList[i].getResult(
	            			context, tempRowBatch, 
	            			groupByList.length + nonGroupByList.length + i, 
	            			functionList[i].getAggregateState());
	            }
	    		
	            for (int i=0; i < outputList.length; i++) {
	            	outputList[i].evaluate(context, tempRowBatch);
	            }

	            for (int i=0; i < outputList.length; i++) {
	            	batch.columns[i].assign(
	            			batch.size,
	            			tempRowBatch.columns[outputList[i].getColumnNo()], 
	            			0);
	            }
	            batch.size++;	    		
	    	}
	    	
	    	private void processPartition(XVectorBatchPartition partition) {
	    		tempRowBatch.reset();
	            // The key values go to columns 0 to k-1 and the non-key values start at column k,
	            // matching the intermediate layout.
	            tempRowBatch.copyValues(partition.getKeys(), 0, 0, groupByList);
	            tempRowBatch.copyValues(partition.getKeys(), groupByList.length, 0, nonGroupByList);
	            
	            for(int i=0; i < functionList.length; i++) {
	            	// With 2 keys, 1 non-key and function i = 1, the result lands in column 2 + 1
	            	// + 1 = 4 (C4).
	            	functionList[i].getResult(
	            			context, tempRowBatch, 
	            			groupByList.length + nonGroupByList.length + i, 
	            			partition.getAggregateState(i));
	            }
	            
	            for(int i=0; i < outputList.length; i++) {
	            	outputList[i].evaluate(context, tempRowBatch);
	            }
	            
	            // Each expression's result column in row 0 is copied into output column i at the
	            // next free output row.
	            for(int i=0; i < outputList.length; i++) {
	            	batch.columns[i].assign(
	            			batch.size,
	            			tempRowBatch.columns[outputList[i].getColumnNo()], 
	            			0);
	            }
	            batch.size++;
	    	}
			
			
			@Override
			public long getIndex()
			{
				// The position reported is the input iterator's, not a count of output rows.
				return tabIt.getIndex();
			}
			
			@Override
			public void release()
			{
				// A failure while releasing the input iterator is logged, not rethrown, so the
				// reference is still cleared and super.release still runs.
				if(tabIt != null)
				{
					try
					{
						tabIt.release();
					}
					catch(Exception ex)
					{
						mErrorLogger.log(ex);
					}
					finally
					{
						tabIt = null;
					}
				}
	            super.release();
			}

			
			
			@Override
			public Object getVectorizationContext() {
				return XVectorGroupBy.this.vContext;
			}
        }
    }


	/**
	 * The setters store the given arrays as they are; the caller's arrays become this node's
	 * state.
	 */
	public void setOutputList(XVectorExpression[] theOutputList)
	{
		outputList = theOutputList;
	}
	
	public void setFunctionList(XVectorSetFunction[] theFunctionList)
	{
		functionList = theFunctionList;
	}

	public void setGroupByList(int[] theGroupByList)
	{
		groupByList = theGroupByList;
	}

	public void setNonGroupByList(int[] theNonGroupByList)
	{
		nonGroupByList = theNonGroupByList;
	}

	
	@Override
	protected void persistElementProperties(XQEPersistContext ctx)
	{
		// Only non-null lists are written, so a restored node leaves any list that was absent
		// unchanged.
		super.persistElementProperties(ctx);
		if(outputList != null)
		{
			ctx.elementProperty(ELEMENT_OUTPUTLIST, outputList);
		}
		if(functionList != null)
		{
			ctx.elementProperty(ELEMENT_FUNCTIONLIST, functionList);
		}
		if(groupByList != null)
		{
			ctx.elementProperty(ELEMENT_GROUPBYLIST, groupByList);
		}
		if(nonGroupByList != null)
		{
			ctx.elementProperty(ELEMENT_NONGROUPBYLIST, nonGroupByList);
		}
	}
	
	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		// Each persisted element names its property in pname; names this class does not own are
		// passed to the superclass.
		String pname = node.attributeValue("pname");
		if(pname.equals(ELEMENT_OUTPUTLIST))
		{
			Object val = ctx.elementValue(node);
			outputList = (XVectorExpression[])val;
		}
		else if(pname.equals(ELEMENT_FUNCTIONLIST))
		{
			Object val = ctx.elementValue(node);
			functionList = (XVectorSetFunction[])val;
		}
		else if(pname.equals(ELEMENT_GROUPBYLIST))
		{
			Object val = ctx.elementValue(node);
			groupByList = (int[])val;
		}
		else if(pname.equals(ELEMENT_NONGROUPBYLIST))
		{
			Object val = ctx.elementValue(node);
			nonGroupByList = (int[])val;
		}
		else
		{
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}
	
}
