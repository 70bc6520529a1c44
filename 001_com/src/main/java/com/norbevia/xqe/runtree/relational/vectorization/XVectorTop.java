/*
 * Caps the number of rows passed up from the single child node (child 0) at rowLimit, working
 * batch by batch. executeImpl wraps an inner result set that executes the child when it is
 * constructed and reuses the child's rowset info. Each iterator pulls the child's batches, shrinks
 * them in place and keeps its own running count. The limit is read from the limit attribute when
 * the plan is captured, and the persist and restore hooks write and read it back as an Integer.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XVectorTop extends XTabularResultSet {

    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_CONTEXTNO = "contextNo";
    private static final String ATTRIBUTE_LIMIT = "limit";

    /**
     * Maximum number of rows to return, shared by every iterator of this node; each iterator keeps
     * its own count against it. A value of 0 makes the first call flag end of data.
     */
    protected int rowLimit = 0;
    
    /**
     * Receives exceptions thrown while releasing a child iterator, which are logged rather than
     * rethrown.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR); 

    @Override
    protected IValue executeImpl(XDataContext localDataContext) {
        // The hybrid wrapper gets this node's id; the inner result set runs the child right away,
        // not when it is first iterated.
        return new TabularHybridResultSet(localDataContext,new XVectorTopResultSet(localDataContext),getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XVECTORPROJECT;
    }
    
    public int getRowlimit() {
        return rowLimit;
    } 
    
    public void setRowlimit(int theRowlimit){
        rowLimit=theRowlimit;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute(ATTRIBUTE_LIMIT, getRowlimit());
        trace.attribute(ATTRIBUTE_CONTEXTNO, getContextNo());
        super.dumpExtraInfo(trace, includeRuntimeSpecifics); 
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // The limit is set before super.capture runs; a non-numeric limit attribute makes
        // Integer.valueOf throw NumberFormatException, which aborts the capture.
        setRowlimit(Integer.valueOf(inputNode.attribute(ATTRIBUTE_LIMIT).getValue()));
        super.capture(env, inputNode);
    }

    private final class XVectorTopResultSet extends XResultSetBase implements ITabularResultSet { 
        private IHybridResultSet iResultSet;

        XVectorTopResultSet(XDataContext theContext) {
            super(theContext,XVectorTop.this.getId());
            try{      
                // The child must be executable and yield a hybrid result set, otherwise the cast
                // throws ClassCastException; the catch below turns that into a release followed by
                // a rethrow.
                iResultSet=(IHybridResultSet)((IExecutable)XVectorTop.this.getChild(0)).execute(theContext);
                // Rows keep their shape through this node, so it reuses the child's rowset info.
                super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
            }catch(RuntimeException e){
                // Release runs before the rethrow so that a child result set obtained before the
                // failure is not left open.
                release();
                throw e;           
            }
        }

        public IScrollableIterator getScrollableTabularIterator() {
            throw new UnsupportedOperationException();
        }

        public ITabularIterator getTabularIterator() {
            return new XVectorTopIterator(getDataContext(), iResultSet);
        }
        public XVectorContext getVectorizationContext() {
            // This works only if the child result set also implements IVectorContext; otherwise
            // the cast fails.
            return ((IVectorContext)iResultSet).getVectorizationContext();
        }

        public void releaseImpl() { 
            // The null check and the reset to null make a second release a no-op.
            if (iResultSet != null){
              iResultSet.release();
              iResultSet = null;
            }
            rowsetInfo = null;
        }
        
        private final class XVectorTopIterator extends XVectorTabularIterator { //Limit of the rows

            private ITabularIterator tabIt;
            private int nRows;

            private XVectorTopIterator(XDataContext dataContext, ITabularResultSet iResultSet) {
                // The iterator is built with the parent result set's rowsetInfo, which is the
                // child's.
                super(dataContext,XVectorTop.this.getId(),XVectorTopResultSet.this.rowsetInfo);
                try{
                    // Only the creation of the child iterator is timed, and the finally block
                    // stops the timer even when creation throws.
                    startTimer();
                    tabIt = iResultSet.getTabularIterator();
                }catch(RuntimeException e){
                    release();
                    throw e;
                }finally{
                    stopTimer();
                 }
            }


            public Object nextBatch() {
                if (context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                
                // The child's batch object itself is returned, trimmed in place rather than
                // copied.
                XVectorRowBatch batch = (XVectorRowBatch) tabIt.nextBatch();
               
                // Example: rowLimit 100, nRows 80 and a child batch of 50 give a size of min(50,
                // 20) = 20 and an nRows of 100. The next call still fetches one more child batch
                // but only flags it as end of data.
                if( nRows < rowLimit ) {
                  batch.size = Math.min(batch.size, rowLimit - nRows);
                  nRows += batch.size;
                } else {
                  batch.eod=true;           //Reach the top-rows, end iterator
                }
               
                return batch;
            }

            public long getIndex() {
                return tabIt.getIndex();
            }

            public void release() {
                // A failure while releasing the child is logged so that super.release() still
                // runs. tabIt is cleared either way, so a repeat call goes straight to
                // super.release().
                if (tabIt != null) {
                    try {
                        tabIt.release();
                    }catch(Exception ex) {
                        mErrorLogger.log(ex);
                    }finally{
                        tabIt = null;
                    }
                }
                super.release();
            }
        }
    }
    
    @Override
    protected void persistAttributeProperties(XQEPersistContext context)
    {
        super.persistAttributeProperties(context);
        // The limit is stored as an Integer, matching the cast in restoreAttributeProperty.
        context.property(ATTRIBUTE_LIMIT, Integer.valueOf(rowLimit));
    }
    
    @Override
    protected void restoreAttributeProperty(XQERestoreContext context, Attribute att, Element inputNode)
    {
        String attname = att.getName();
        if(attname.equals(ATTRIBUTE_LIMIT))
        {
            Object val = context.attributeValue(att);
            // This expects the Integer written by persistAttributeProperties; any other attribute
            // goes to the superclass.
            rowLimit = ((Integer)val).intValue();
        }
        else        
        {
            super.restoreAttributeProperty(context, att, inputNode);
        }
    }
    
}
