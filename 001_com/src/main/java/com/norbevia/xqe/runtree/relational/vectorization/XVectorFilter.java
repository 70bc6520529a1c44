/*
 * Vectorized filter operator: execute wraps a result set that executes child 0 as its input and
 * opens child 1 as the predicate. Its iterator pulls batches from the input, lets the predicate
 * shrink each one in place, and returns the first batch with rows left or the end-of-data batch.
 * The predicate is opened when the result set is built and closed in releaseImpl.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Element;

/*
 * Vectorized filter operator
 * 
 */
public class XVectorFilter extends XTabularResultSet
{
    private static final long serialVersionUID = 1L;
    
    private static final String ATTRIBUTE_CONTEXTNO = "contextNo";
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // The TabularHybridResultSet wraps the result set that does the actual filtering.
        return new 
            TabularHybridResultSet(
                context, 
                new XVectorFilterResultSet(context), 
                getId());
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        trace.attribute(ATTRIBUTE_CONTEXTNO, String.valueOf(contextNo));
    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XVECTORFILTER;
    }

    public XVectorExpression getPredicate()
    {
        // Child 1 is the predicate and child 0 is the input.
        return (XVectorExpression)getChild(1);
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        List<Element> elements = inputNode.elements();
        super.capture(env, inputNode, elements.size() - 2);
        
    }

    @Override
    public boolean isOfCategory(int category)
    {
        // Always reports the dataflow category, on top of any category the parent class accepts.
        if (category == SQLNodeTypeEnum.SQLDATAFLOW)
        {
            return true;
        }
        return super.isOfCategory(category);
    }


    private final class XVectorFilterResultSet
    extends
        XResultSetBase
    implements
        ITabularResultSet
{
    private IHybridResultSet iResultSet;
    private XVectorExpression predicate;

    XVectorFilterResultSet(XDataContext context)
    {
        super(context, XVectorFilter.this.getId());
        XVectorFilter.this.contextNo = XVectorFilter.this.getContextNo();
        iResultSet =
            (IHybridResultSet)((IExecutable)XVectorFilter.this.getChild(0))
                .execute(getDataContext());
        // The filter's rowset info is the input's, since rows are dropped but columns stay the
        // same.
        super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
        
        predicate = XVectorFilter.this.getPredicate();
        try
        {
            // If the predicate fails to open, release is called so the input result set executed
            // above is not left open, and the error is rethrown.
            predicate.open(context, rowsetInfo);
        }
        catch (XQERuntimeException e)
        {
            release();
            throw e;
        }
    }

    public ITabularIterator getTabularIterator()
    {
        return new XVectorFilterIterator(getDataContext());
    }

    public XVectorContext getVectorizationContext()
    {
        // The input result set must implement IVectorContext, or this cast throws.
        return ((IVectorContext)iResultSet).getVectorizationContext();
    }
    
    public void releaseImpl()
    {
        // The input is set to null once released, so a repeated call skips it.
        if (iResultSet != null)
        {
            iResultSet.release();
            iResultSet = null;
        }
        predicate.close(getDataContext());
        rowsetInfo = null;
    }
    
    private final class XVectorFilterIterator
    extends
        XVectorTabularIterator
    {
        private ITabularIterator tabIt;

        private XVectorFilterIterator(XDataContext context)
        {
            super(context, XVectorFilter.this.getId(), XVectorFilterResultSet.this.rowsetInfo);

            try
            {
                // Times the creation of the input iterator; stopTimer sits in finally so it runs
                // even if creation fails.
                startTimer();
                tabIt = XVectorFilterResultSet.this.iResultSet.getTabularIterator();
            }
            catch (RuntimeException e)
            {
                // A failed construction releases this iterator before rethrowing.
                release();
                throw e;
            }
            finally
            {
                stopTimer();
            }
        }

        public Object nextBatch()
        {
            // Stop if the operation was cancelled
            if (context.isCanceled())
                throw new OperationCanceledException(context.getCancelSource());

            // Skip batches in which the predicate leaves no rows
            for(;;)
            {
                // Example: if the predicate drops all 4 rows of one input batch, that batch is
                // skipped, and if 2 rows survive in the next, that one is returned.
                batch = (XVectorRowBatch)tabIt.nextBatch();
                if(batch.eod == false)
                {
                    // The predicate changes the batch in place, for example XVectorExists sets its
                    // size to 0.
                    predicate.evaluate(context, batch);
                    if(batch.size > 0)
                    {
                        break;
                    }
                }
                else
                {
                    // The end-of-data batch is returned without running the predicate.
                    break;
                }
            }

            return batch;
        }

        public long getIndex()
        {
            // The index comes from the input iterator.
            return tabIt.getIndex();
        }

        public void release()
        {
            if (tabIt != null)
            {
                try
                {
                    // Errors from releasing the input are logged rather than thrown, so
                    // super.release still runs.
                    tabIt.release();
                }
                catch (Exception ex)
                {
                    mErrorLogger.log(ex);
                }
                finally
                {
                    // Clearing the reference makes a second release skip the input.
                    tabIt = null;
                }
            }

            super.release();
        }

    }
}

}
