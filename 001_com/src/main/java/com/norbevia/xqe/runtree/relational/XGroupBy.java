/*
 * Groups the rows of its single child into runs of consecutive rows whose group-by columns compare
 * equal, and returns one output row per run. XGroupByResultSet executes the child and builds an
 * intermediate row layout: the group-by values, then the non-group-by values, then one slot per
 * set function. XGroupByIterator fills that intermediate row for each run and feeds every input
 * row of the run to the set functions. It then evaluates the output expressions against the filled
 * row. The four lists must be filled by capture, the setters or restoreElementProperty before
 * execution; persistElementProperties and dumpExtraInfo write them back out.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XGroupBy extends XTabularResultSet {

  private static final long serialVersionUID = 1L;
	
  /**
   * Constructing XGroupByResultSet executes the child at once, so the child runs when this node
   * executes, not when the first row is requested.
   */
  protected IValue executeImpl(XDataContext context) 
  {
    return new TabularHybridResultSet( context, new XGroupByResultSet(context), getId() );
  }
  
  public int getType()
  {
    return XNodeTypeEnum.XGROUPBY;
  }

	/**
	 * Holds the executed child and two layouts: tRowsetInfo describes the intermediate grouped row
	 * and rowsetInfo the final output row; every iterator handed out uses both.
	 */
	protected class XGroupByResultSet extends XResultSetBase implements ITabularResultSet
	{
      /**
       * Makes one pass over the child and returns one row per group; the same result row object is
       * returned on every call and is overwritten by the next call.
       */
      private final class XGroupByIterator extends XTabularIterator {
		private ITabularIterator tabIt;
		private IRow result;
		/**
		 * Row read ahead from the child; after a group ends it holds the first row of the next
		 * group, which the following call consumes.
		 */
		private IRow inputRow;
		/**
		 * Intermediate grouped row laid out exactly as tRowsetInfo: group-by values, then
		 * non-group-by values, then one result per set function.
		 */
		private IRow tempRow;
		/**
		 * Set once the child returns null; from then on every call returns null.
		 */
		private boolean eod;
		/**
		 * Stays null until the first call, which is how nextImpl knows it must read the first
		 * input row.
		 */
		private ISetFunctionState[] state;
	      
        private XGroupByIterator(XDataContext context) 
        {
          super(context, getId());
          
          try
          {
		    startTimer();
		    
        	// contextNo is the slot used for every pushRow below, both for input rows and for the
        	// grouped row.
        	contextNo = getContextNo();
			tabIt = iResultSet.getTabularIterator();
			// With no group-by, non-group-by or function columns there is nothing to hold, so a
			// zero-column row marked null is used instead.
			if( tRowsetInfo != null && tRowsetInfo.getNumColumns() > 0 ) {
			  tempRow = DataValueFactory.createRowValue( context.getLocalCollator(), tRowsetInfo );
			}
			else {
			  // make a 0-column row with Null indicator
			  tempRow = DataValueFactory.createRowValue( 0 );
			  tempRow.setNull();
			}
			result = DataValueFactory.createRowValue( context.getLocalCollator(), rowsetInfo );
          }
          catch ( RuntimeException e )
          {
            // The caller never receives this object when construction fails, so anything already
            // opened, such as the child iterator, is released here before rethrowing.
            release();
            throw e;
          }
          finally
          {
	        stopTimer();    	
          }
        }

        public Object nextImpl() 
        {
          if (context.isCanceled())
          {
        	throw new OperationCanceledException(context.getCancelSource());
          }
          
    	  boolean controlBreak = false;
          IRow row = null;
          
          // On the first call one row is read ahead, so the loop below always starts on the
          // current group's first row.
          if( state == null ) {
            state = new ISetFunctionState[functionList.length];
            
            // first row
            inputRow = (IRow) tabIt.next();
            if( inputRow == null ) {
              eod = true;
              // For an empty input, no rows are returned when there are group-by or non-group-by
              // columns. With neither, execution goes on and yields a single row of set-function
              // results over zero input rows. The copy loops then run zero times, so the null
              // inputRow is never read.
              if( groupByList.length != 0 || nonGroupByList.length != 0 ) {
                return null;
              }
            }
          }
          else if( eod ) {
            return null;
          }
          
          // add the GroupBy and NonGroupBy values
          for( int i = 0; i < groupByList.length; i++ ) {
            tempRow.getColumn(i).copyFrom( inputRow.getColumn(groupByList[i]));
          }
          for( int i = 0; i < nonGroupByList.length; i++ ) {
            tempRow.getColumn(i + groupByList.length).copyFrom( inputRow.getColumn(nonGroupByList[i]));
          }
          
          // Each group gets fresh state, so the results of the previous group are not carried
          // over.
          for( int i = 0; i < functionList.length; i++ ) {
            state[i] = functionList[i].initialize( context );
          }
          
          while( !controlBreak && !eod ) {
            
            // The input row is made current so that each set function's argument expressions read
            // their values from it.
            context.pushRow( contextNo, inputRow);
            
            for( int i = 0; i < functionList.length; i++ ) {
              functionList[i].iterate( context, state[i] );
            }
          
            context.popRow();
            // Reading ahead is how the group boundary is found; the row that ends the group stays
            // in inputRow for the next call.
            inputRow = (IRow) tabIt.next();
            if( inputRow == null ) {
              eod = true;
              break;
            }
            
            row = inputRow;
            // Only the group-by columns decide a break. Example: with group-by on column 0 and
            // input keys A, A, B, the third row compares B against A and sets controlBreak, and
            // the A group is returned with two rows aggregated.
            for( int i = 0; i < groupByList.length; i++ ) {
              if( tempRow.getColumn(i).compareTo( row.getColumn(groupByList[i])) != 0 ) {
                controlBreak = true;
                break;
              }
            }
          }
  
          for( int i = 0; i < functionList.length; i++ ) {
            // Function i writes into column groupByList.length + nonGroupByList.length + i. With 2
            // group-by columns, 1 non-group-by column and 2 functions, that is columns 3 and 4.
            IValue rValue = tempRow.getColumn(groupByList.length + nonGroupByList.length + i);
            functionList[i].getResult( context, state[i], rValue );
            functionList[i].terminate( context, state[i] );
          }
          
          // The output expressions were opened against tRowsetInfo, so they are evaluated with the
          // grouped row current, not an input row.
          context.pushRow( contextNo, tempRow );
                 
          IValue[] values = result.getColumns();
          for (int i=0;i<outputList.length;i++)
          {
            // The values are copied into the reused result row, so a caller must read it before
            // the next call.
            values[i].copyFrom(outputList[i].execute(context));
          }     
          
          context.popRow();
          ++nRows;

          return result;
        }

        public long getIndex() {
          // Delegates to the child iterator instead of using nRows, so the index follows the input
          // position rather than the number of groups returned.
          return tabIt.getIndex();
        }

        /**
         * A failure while releasing the child iterator is logged and not rethrown, so the
         * remaining fields are still cleared and the base class is still released.
         */
        public void release() {
          if (tabIt != null) {
            try
            {
              tabIt.release();
            }
            catch ( Exception ex )
            {
              mErrorLogger.log( ex );
            }
            finally
            {
              tabIt = null;
            }
          }
          result = null;
          inputRow = null;
          tempRow = null;
          state = null;
		      super.release();
        }
      }
      
      /**
       * Prefix for the generated intermediate column names C0, C1 and so on.
       */
      private static final String C = "C";
	  
	  /**
	   * Executed child result set, owned by this object and released in releaseImpl.
	   */
	  protected ITabularResultSet iResultSet;
	  protected IRowsetInfo tRowsetInfo;

	  public XGroupByResultSet(XDataContext context) {
	    super( context, getId() );
	    try
	    {
		    iResultSet = (ITabularResultSet)((IExecutable) getChild( 0 )).execute( getDataContext());
		    IRowsetInfo iRowsetInfo = iResultSet.getTabularRowsetInfo();
		
		    // Intermediate columns are numbered in the same order that nextImpl fills tempRow.
		    // Group-by and non-group-by types are copied from the input columns, and each function
		    // supplies its own result type.
		    int nColumns = 0;
		    tRowsetInfo = new RowsetInfo();
		    
		    for( int i = 0; i < groupByList.length; i++ ) {
		      tRowsetInfo.addColumnInfo(new ColumnInfo(C+nColumns++, iRowsetInfo.getColumnInfo(groupByList[i]).getDataType()));
		    }
		    for( int i = 0; i < nonGroupByList.length; i++ ) {
				tRowsetInfo.addColumnInfo(new ColumnInfo(C+nColumns++, iRowsetInfo.getColumnInfo(nonGroupByList[i]).getDataType()));
			}
		    for( int i = 0; i < functionList.length; i++ ) {
				tRowsetInfo.addColumnInfo(new ColumnInfo(C+nColumns++, functionList[i].getDataType(iRowsetInfo, -1)));
			}
		    
		    // Set functions are opened against the input layout because they iterate over input
		    // rows.
		    for ( IXExpression xExpr : functionList )
		    { 
		      xExpr.open( context, iRowsetInfo );
		    }

		    // The output names and types are derived from the intermediate layout, which gives the
		    // final rows their schema.
		    rowsetInfo = new RowsetInfo();
		    for (int i=0;i<outputList.length;i++)
		    {
		      IXExpression oNode = outputList[i];
		      rowsetInfo.addColumnInfo(new ColumnInfo(oNode.getName(tRowsetInfo,i),oNode.getDataType(tRowsetInfo, i)));
		    }
		    for ( IXExpression xExpr : outputList )
		    { 
		    	xExpr.open( context, tRowsetInfo );
		    }
	    }
	    catch ( RuntimeException e )
	    {
	      release();
	      throw e;
	    }
	  }
	    
	  public ITabularIterator getTabularIterator() {
	    return new XGroupByIterator(getDataContext()); 
	  }

	  public void releaseImpl()
	  {
    	// Only the child result set is released here; each iterator releases its own child
    	// iterator.
    	if( iResultSet != null ) {
    		iResultSet.release();
    		iResultSet = null;
    	}
	  }
	}
	
  /**
   * Writes the output expressions and the set functions as nested dumps. The group-by and
   * non-group-by lists are written as Column elements that carry their input column numbers.
   */
  public void dumpExtraInfo(XQETrace trace, boolean retrieveStatistics)
  {
	  super.dumpExtraInfo(trace,retrieveStatistics);
    trace.beginElement(ELEMENT_OUTPUTLIST);
      for (int i=0;i<outputList.length;i++)
      {
        outputList[i].dump(trace);
      }
    trace.endElement();
    trace.beginElement(ELEMENT_FUNCTIONLIST);
      for (int i=0;i<functionList.length;i++)
      {
        functionList[i].dump(trace);
      }
    trace.endElement();
    
    trace.beginElement(ELEMENT_GROUPBYLIST);
    for (int i=0;i<groupByList.length;i++)
    {
        trace.beginElement(ELEMENT_COLUMN);
        trace.attribute(ATTRIBUTE_COLUMNNO,groupByList[i]);
        trace.endElement();
    }
    trace.endElement();
    
    trace.beginElement(ELEMENT_NONGROUPBYLIST);
    for (int i=0;i<nonGroupByList.length;i++)
    {
        trace.beginElement(ELEMENT_COLUMN);
        trace.attribute(ATTRIBUTE_COLUMNNO,nonGroupByList[i]);
        trace.endElement();
    }
    trace.endElement();
  }
 
  /**
   * Must not be null during execution.
   * Must be empty array if no columns though.
   */
  protected IXExpression outputList[];
  
  /**
   * Must not be null during execution because this is how the iteration is done.
   * Must be empty array if no columns though.
   */
  protected XSetFunction functionList[];
  
  /**
   * Must not be null during execution because it is combined with the nongroupby list
   * to create the grouped row.
   */
  protected int groupByList[];
  
  /**
   * Must not be null during execution because it is combined with the groupby list
   * to create the grouped row.
   */
  protected int nonGroupByList[];
  
  // Constants used for XML
  protected static final String ELEMENT_OUTPUTLIST = "OutputList";
  protected static final String ELEMENT_FUNCTIONLIST = "FunctionList";
  protected static final String ELEMENT_GROUPBYLIST = "GroupBy";
  protected static final String ELEMENT_NONGROUPBYLIST = "NonGroupBy";
  protected static final String ELEMENT_COLUMN = "Column"; 
  protected static final String ATTRIBUTE_COLUMNNO = "columnNo"; 
 
  /**
   * Reads the plan element's children strictly in this order: output list, function list, group-by
   * list, non-group-by list, then the child node. A missing child makes the iterator throw, and
   * any children after the fifth are ignored.
   */
  public void capture(PlanningEnvironment env, Element inputNode) {
    
    XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory();
    
    Iterator<Element> it = inputNode.elements().iterator();
   
    //OutputList
    Element child = it.next();
    List<Element> exprList = child.elements();
    outputList = new XExpression[exprList.size()];
	for( int i = 0; i < exprList.size(); i++ ) {
	  child = exprList.get(i);
	  // Each entry is created by element name through the node factory and then captures its own
	  // subtree.
	  XExpression xNode = (XExpression) nodeFactory.createNodeByName(child.getName());
      xNode.capture(env,child);
      outputList[i] = xNode;
	}
    
    //FunctionList
    child = it.next();
    exprList = child.elements();
    functionList = new XSetFunction[exprList.size()];
    for( int i = 0; i < exprList.size(); i++ ) {
      child = exprList.get(i);
      XSetFunction xNode = (XSetFunction) nodeFactory.createNodeByName(child.getName());
      xNode.capture(env,child);
      functionList[i] = xNode;
    }
    
    // GroupByList
    child = it.next();
    exprList = child.elements();
    // A null element list gives an empty array, which keeps the field non-null as nextImpl
    // requires.
    if( exprList != null ) {
    	groupByList = new int[exprList.size()];
        for( int i = 0; i < exprList.size(); i++ ) {
        	child = exprList.get(i);
        	// columnNo is an index into the child's row; an absent or non-numeric attribute makes
        	// Integer.valueOf throw.
        	groupByList[i] = Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
        }
    }
    else {
    	groupByList = new int[0];
    }
    
    // nonGroupByList
    child = it.next();
    exprList = child.elements();
    if( exprList != null ) {
    	nonGroupByList = new int[exprList.size()];
        for( int i = 0; i < exprList.size(); i++ ) {
        	child = exprList.get(i);
        	nonGroupByList[i] = Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
        }
    }
    else {
    	nonGroupByList = new int[0];
    }
    
    //Child
    child = it.next();
    // The child is added as child 0, which XGroupByResultSet executes.
    XNode xChild = (XNode) nodeFactory.createNodeByName(child.getName());
    xChild.capture(env,child);
    addChild(xChild);

  }
 
  /**
   * The setters store the given arrays directly, without copying them.
   */
  public void setOutputList( XExpression[] theOutputList )
  {
     outputList = theOutputList;
  }

  public void setFunctionList( XSetFunction[] theFunctionList )
  {
     functionList = theFunctionList;
  }
  
  public void setGroupByList( int[] theGroupByList )
  {
     groupByList = theGroupByList;
  }

  public void setNonGroupByList( int[] theNonGroupByList )
  {
     nonGroupByList = theNonGroupByList;
  }


  /**
   * Lists that are still null are not written, so a restore leaves those fields as they were.
   */
  protected void persistElementProperties(XQEPersistContext ctx)
  {
    super.persistElementProperties(ctx);
    if (outputList!=null) ctx.elementProperty(ELEMENT_OUTPUTLIST,outputList);
    if (functionList!=null) ctx.elementProperty(ELEMENT_FUNCTIONLIST,functionList);
    if (groupByList!=null) ctx.elementProperty(ELEMENT_GROUPBYLIST,groupByList);
    if (nonGroupByList!=null) ctx.elementProperty(ELEMENT_NONGROUPBYLIST,nonGroupByList);
  }

  protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
  {
    // The pname attribute selects which field the stored value replaces; any other name is passed
    // on to the superclass.
    String pname = node.attributeValue("pname");
    if (pname.equals(ELEMENT_OUTPUTLIST))
    {
      Object val = ctx.elementValue(node);
      outputList = (IXExpression[]) val;
    }
    else if (pname.equals(ELEMENT_FUNCTIONLIST))
    {
      Object val = ctx.elementValue(node);
      functionList = (XSetFunction[]) val;
    }
    else 
    if (pname.equals(ELEMENT_GROUPBYLIST))
    {
      Object val = ctx.elementValue(node);
      groupByList = (int[]) val;
    }
    else 
    if (pname.equals(ELEMENT_NONGROUPBYLIST))
    {
      Object val = ctx.elementValue(node);
      nonGroupByList = (int[]) val;
    }
    else {
      super.restoreElementProperty(ctx, node, inputNode);
    }
  }

  
}
