/*
 * Projects each input row to a new row of computed columns: executing this node runs child 0,
 * builds output column names and types from the output expressions, and opens those expressions
 * for the life of the result set. The iterator pushes each input row into the data context under
 * contextNo, evaluates every output expression into one reused row, then pops the input row.
 * Releasing the result set releases the child result set and closes the expressions, matching the
 * opens done at construction. capture reads the output list from the first XML child element and
 * passes the remaining elements on as input.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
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
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XProject extends XTabularResultSet
{
	private static final long serialVersionUID = 1L;

	private static final String ELEMENT_OUTPUTLIST = "OutputList"; //$NON-NLS-1$

	private static final String ATTRIBUTE_CONTEXTNO = "contextNo"; //$NON-NLS-1$

    private IXExpression[] outputList;

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,"XQE", "Exception", LogLevel.ERROR); //$NON-NLS-1$ //$NON-NLS-2$
        
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // The child is executed inside the XProjectResultSet constructor, so a failure there
        // surfaces from this call rather than from later iteration.
        return new TabularHybridResultSet(context, new XProjectResultSet(context), getId());
    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XPROJECT;
    }

	/**
	 * @return Returns the outputList.
	 */
	public IExecutable[] getOutputList() {
		return outputList;
	}

    public void setOutputList(XExpression[] theOutputList)
    {
        outputList = theOutputList;
    }

    @Override
    public void clearPlanningEnvironment()
    {
        super.clearPlanningEnvironment();
        // The list is null until capture, setOutputList or restore fills it. Each element is cast
        // to XQEBaseQueryNode, so every output expression must extend that class.
        if (outputList != null)
        {
	        for (IXExpression outputNode: outputList)
	        {
	            ((XQEBaseQueryNode)outputNode).clearPlanningEnvironment();
	        }
        }
    }

    @Override
    public void recursiveSetPlanningEnvironment(IPlanningEnvironment planningEnvironment)
    {
        super.recursiveSetPlanningEnvironment(planningEnvironment);
        if (outputList != null)
        {
	        for (IXExpression outputNode: outputList)
	        {
	            ((XQEBaseQueryNode)outputNode).recursiveSetPlanningEnvironment(planningEnvironment);
	        }
        }
    }

    @Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		
		// Writes the contextNo attribute, then each output expression's own dump nested inside one
		// OutputList element.
		trace.attribute(ATTRIBUTE_CONTEXTNO, String.valueOf(contextNo));
		trace.beginElement(ELEMENT_OUTPUTLIST);
		for (int i = 0; i < outputList.length; i++)
		{
         	outputList[i].dump(trace);
		}
		trace.endElement();
	}

    @Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
        XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory(); 

        // get output select list, then capture input resultset

        List<Element> elements = inputNode.elements();
        Iterator<Element> it = elements.iterator();

		// The first child element holds the output expressions and any following elements describe
		// the input; it.next() throws NoSuchElementException when the node has no children.
		Element child = it.next();

		List<Element> exprList = child.elements();

		outputList = new IXExpression[exprList.size()];
		for (int i = 0; i < exprList.size(); i++) {
			child = exprList.get(i);
			// The element name picks the node class through the factory, and the new node then
			// reads its own settings from that element.
			XNode xNode = (XNode) nodeFactory.createNodeByName(child.getName());
			xNode.capture(env, child);
			outputList[i] = (IXExpression)xNode;
		}
        // elements.size()-1 counts the elements after the output list; for example, an OutputList
        // element followed by one input element passes 1.
        capture(env, inputNode, elements.size()-1);
	}

    /**
     * Owns the executed child result set and the column metadata for the projected rows.
     */
    private final class XProjectResultSet  extends XResultSetBase
    implements ITabularResultSet 
    {
        private IHybridResultSet iResultSet;

        XProjectResultSet(XDataContext context)
        {
            super(context, XProject.this.getId());
            try
            {
                // If anything in this block throws, release() frees the child result set and
                // closes every output expression before the exception is rethrown.
                iResultSet = (IHybridResultSet) ((IExecutable)XProject.this.getChild(0)).execute(context);

                rowsetInfo = new RowsetInfo();
                IRowsetInfo iRowsetInfo = iResultSet.getTabularRowsetInfo();
                for (int i=0; i < outputList.length; i++)
                {
                    IXExpression xExprNode = outputList[i];
                    // Each column's name and type come from its expression, given the input rowset
                    // info and the column position i.
                    String name = xExprNode.getName(iRowsetInfo, i);
                	IDataType dType = xExprNode.getDataType(iRowsetInfo, i);
                	rowsetInfo.addColumnInfo(new ColumnInfo(name, dType));
                }
                // open the expressions, so they can keep state.
                for (IXExpression xExpr : outputList)
                {
                    // Opening runs after the metadata loop, and each expression receives the input
                    // rowset info so it can keep per-context state until releaseImpl closes it.
                    xExpr.open(context, iRowsetInfo);
                }

            }
            catch (RuntimeException e)
            {
                release();
                throw e;
            }
        }

        /**
         * Only forward iteration is offered; the scrollable form always throws.
         */
        public IScrollableIterator getScrollableTabularIterator() {
        	throw new UnsupportedOperationException();
        }

        public ITabularIterator getTabularIterator()
        {
            // Each call builds a fresh iterator over the same child result set.
            return new XProjectIterator(getDataContext(), iResultSet);
        }

        public void releaseImpl()
        {
            if (iResultSet != null)
            {
                iResultSet.release();
                iResultSet = null;
            }
            // Closes every output expression, pairing with the opens in the constructor.
            for (IXExpression xExpr : outputList)
            {
                xExpr.close(getDataContext());
            }
            rowsetInfo = null;
        }

        private final class XProjectIterator extends XTabularIterator
        {
            private ITabularIterator tabIt;

            /**
             * One row object is returned by every successful nextImpl call, so its columns are
             * overwritten on the next call.
             */
            private IRow result;

            private XProjectIterator(XDataContext context, ITabularResultSet resultSet)
            {
                super(context, XProject.this.getId()); 
                try
                {
                    // The timer covers only creating the input iterator and the output row.
                    startTimer();
                    tabIt = resultSet.getTabularIterator();
                    // The row holds one slot per output expression, filled column by column in
                    // nextImpl.
                    result = DataValueFactory.createRowValue(new IValue[outputList.length]);
                }
                catch (RuntimeException e)
                {
                    release();
                    throw e;
                } finally {
                    stopTimer();
                }
            }

            @Override
            public Object nextImpl()
            {
                // Cancellation is checked before each row is read, so a cancelled query stops
                // between rows.
                if (context.isCanceled())
                {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                final IRow inputRow = (IRow) tabIt.next();
                // A null input row marks the end of the input, and it is passed on without pushing
                // anything onto the context.
                if (inputRow == null)
                    return null;
                // Pushing makes the input row visible to the output expressions under this node's
                // contextNo; the matching popRow restores the previous context.
                context.pushRow(XProject.this.contextNo, inputRow);
                for (int i=0; i < outputList.length; i++)
                {
                    result.setColumn(i, outputList[i].execute(context));
                }
                context.popRow();
                // nRows counts only rows actually returned, not the final null.
                nRows++;
                return result;
            }

            public long getIndex()
            {
                return tabIt.getIndex();
            }

            public void release()
            {
                if (tabIt != null)
                {
                    // A failure while releasing the input iterator is logged rather than rethrown,
                    // and tabIt is set to null so a second release skips this step.
                    try { tabIt.release(); }
                    catch (Exception ex) { mErrorLogger.log(ex); }
                    finally { tabIt = null; }
                }
                result = null;
				super.release();
            }
        }
    }

	@Override
	@SuppressWarnings("unchecked")
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);

		// Nothing is written when no output list has been set.
		if (outputList != null)
		{
			ctx.elementProperty(ELEMENT_OUTPUTLIST, outputList);
		}
	}

	@Override	
	protected void restoreElementProperty(XQERestoreContext ctx, 
										  Element node, 
										  Element inputNode) {
		String pname = node.attributeValue("pname"); //$NON-NLS-1$
		// Only the property named OutputList is handled here; every other property goes to the
		// superclass.
		if (pname != null && pname.equals(ELEMENT_OUTPUTLIST)) 
		{
			Object val = ctx.elementValue(node);
			outputList = (IXExpression[])val;
		} else {
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}
}
