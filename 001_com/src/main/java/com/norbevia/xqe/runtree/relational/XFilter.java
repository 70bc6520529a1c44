package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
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
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Element;

/**
 * <code>XFilter</code> implements a filter operator which is defined by extending
 * <code>XTabularResultSet</code>. It provides a result set that filters the rows from the data
 * source that is the child of this object using a predicate expression that is also one of the
 * children of this operator.
 */
public class XFilter extends XTabularResultSet {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_CONTEXTNO = "contextNo";

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "Exception", LogLevel.ERROR);

    /**
     * The execution method creates the filtered result set as its return value. The filtering is
     * actually implemented by the <code>XFilterIterator</code> object returned from an
     * invocation of the <code>getIterator</code> method which occurs in the calling method.
     * 
     * @param context The data context of the query execution.
     * @return a hyrbid result set is created which returns the iterator for this class
     */
    protected IValue executeImpl(XDataContext context) {
        // Wrapped in a hybrid result set tagged with this node's id so callers see it as a tabular
        // result.
        return new TabularHybridResultSet(context, new XFilterResultSet(context), getId());
    }
    
    /**
     * This method adds additional information specific to the operator.
     * Its useful when debugging and dumping the DOM.  
     * @param trace represents the trace object with which the dumping 
     * is done.
     * @param includeRuntimeSpecifics indicates whether we include 
     * runtime configurations or not. 
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        trace.attribute(ATTRIBUTE_CONTEXTNO, String.valueOf(contextNo));
    }

    /**
     * 
     * @return The type identifier of an <code>XFilter</code> instance.
     */
    public int getType() {
        return XNodeTypeEnum.XFILTER;
    }

    /**
     * 
     * @return The child of this object representing the predicate, which is the second child.
     */
    public XExpression getPredicate() {
        return (XExpression) getChild(1);
    }
    
    public void capture(PlanningEnvironment env, org.dom4j.Element inputNode){
        List<Element> elements = inputNode.elements();
        // The count passed to the base capture excludes the last two child elements, the same
        // number as the data source and predicate children.
        super.capture(env, inputNode, elements.size() - 2);
    }
    
    /**
     * This internal class extends XResultSetBase by providing 
     * implementations that are different from the base. It's a model 
     * that is used in the pipeline processing. 
     */
    private final class XFilterResultSet extends XResultSetBase implements ITabularResultSet {

        /** The predicate expression used to filter rows */
        private XExpression predicate;

        /** Result set for the data source against which to apply the predicate */
        private IHybridResultSet iResultSet;

        private int contextNo;

        XFilterResultSet(XDataContext context) {
            super (context, XFilter.this.getId());
            // The context number is copied so each iterator pushes its current row under the slot
            // the predicate reads from.
            this.contextNo = XFilter.this.getContextNo();
            
            // Get the tabular result set of the data source
            iResultSet = (IHybridResultSet) ((IExecutable)XFilter.this.getChild(0)).execute(
                    this.getDataContext());
            super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());

            predicate = XFilter.this.getPredicate();
            try {
                // If the predicate fails to open, the child result set already executed is
                // released before rethrowing.
                predicate.open(context, this.rowsetInfo);
            } catch (XQERuntimeException e) {
                this.release();
                throw e;
            }
        }

        /**
         * Gets the tabular iterator by returning the <code>XFilterIterator</code> constructed
         * with this result set's data context.
         * 
         * @return an <code>XFilterIterator</code> instance
         */
        public ITabularIterator getTabularIterator() {
            return new XFilterIterator(getDataContext());
        }

        public void releaseImpl() {
            // Release the data source that was the input to filtering
            if (iResultSet != null) {
                iResultSet.release();
                iResultSet = null;
            }
            // The predicate is closed after the data source, matching the open done in the
            // constructor.
            predicate.close(this.getDataContext());

            rowsetInfo = null;
        }

        /**
         * This class implements an iterator that applies the predicate to the source iterator to
         * filter the rows returned from fetching the data source.
         */
        private final class XFilterIterator extends XTabularIterator {

            /** The iterator for fetching the data source */
            private ITabularIterator tabIt;

            /** Holds the current row fetched. */
            private IRow row;

            /**
             * In each row iteration, the predicate expression should be executed to determine if
             * the row satisfies the predicate. This result variable holds the result of calling the
             * <code>executeImpl</code> method on the expression.
             */
            private BooleanValue result;

            /**
             * Constructor.
             * 
             * @param context The data context associated with this iterator.
             */
            private XFilterIterator(XDataContext context) {
                super(context, XFilter.this.getId());
                result = DataValueFactory.createBooleanValue();
                try {
                    startTimer();
                    tabIt = iResultSet.getTabularIterator();
                } catch (RuntimeException e) {
                    this.release();
                    throw e;
                } finally {
                    stopTimer();
                }
            }

            /**
             * Returns a new row filtered using the predicate. It returns null if the underlying
             * iterators do not have rows to return.
             * 
             * @return A row value on which the predicate holds or null if no more qualifying rows.
             */
            public Object nextImpl() {
                // Cancellation is checked once per call, not per rejected row, so a long run of
                // rejected rows is not interrupted.
                if (context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                do {
                    row = (IRow) tabIt.next();
                    if (row == null) {
                        break;
                    }
                    // Set the current row in the context before calling the predicate
                    context.pushRow(contextNo, row);
                    result = (BooleanValue) predicate.execute(context);
                    context.popRow();
                } while (!result.getBoolean());
                // nRows counts only returned rows; the end of input is not counted.
                if (row != null) {
                    nRows++;
                }
                return row;
            }

            /**
             * @return The zero-based position of the current row in the underlying tabular
             *         iterator.
             */
            public long getIndex() {
                // Returns the position in the source iterator, which counts rejected rows as well,
                // not the number of rows returned.
                return tabIt.getIndex();
            }

            /**
             * Safely resets the iterator into the un-opened state. All resources are released.
             */
            public void release() {
                if (tabIt != null) {
                    try {
                        tabIt.release();
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        tabIt = null;
                    }
                }
                super.release();
            }

        }
    }
}
