/*
 * Produces the Cartesian product of all children's rows by stepping through their iterators like
 * an odometer. current is the index of the child being advanced, rowList keeps the row last taken
 * from each child, and a combined row is emitted each time the last child yields a row. When a
 * child runs out, its iterator is released and current steps back so the previous child advances;
 * the exhausted child then restarts with a fresh iterator. This state lives on the result set, not
 * on the iterator. For lateral joins the constructor places every child but the last on its first
 * row, and the last child's result set is executed again for each new combination of earlier rows.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class XCrossJoin extends XJoin {

    private static final long serialVersionUID = 1L;
    private static XQELogger mErrorLogger =
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    public XCrossJoin() {
        // The join type is fixed to CROSS when the node is constructed.
        super.setJoinType(XJoin.JoinType.CROSS);
    }

    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XCrossJoinResultSet(context), this.getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XCROSSJOIN;
    }

    @Override
    public IXQEQueryNode getPredicate() {
        // A cross join has no condition, so every combination of child rows is emitted.
        return null;
    }

    private final class XCrossJoinResultSet extends ResultSet implements ITabularResultSet {
        private int nChildren;
        /**
         * Index of the child to advance next; it ends at -1 once the first child is exhausted, and
         * later calls then return null straight away.
         */
        private int current = 0;

        /**
         * Per-child iterators; a null entry means that child must be restarted with a new iterator
         * the next time it is reached.
         */
        private ITabularIterator[] tabIt;
        private IRow[] rowList;

        XCrossJoinResultSet(XDataContext context) {
            super(context, XCrossJoin.this.getId());

            nChildren = XCrossJoin.this.getNumberChildren();
            try {
                // Execute Children
                iResultSets = new IHybridResultSet[nChildren];
                iRowsetInfo = new IRowsetInfo[nChildren];
                tabIt = new XTabularIterator[nChildren];
                rowList = new IRow[nChildren];

                for (int i = 0; i < nChildren; i++) {
                    IHybridResultSet resultSet =
                            (IHybridResultSet) ((IExecutable) XCrossJoin.this.getChild(i)).execute(context);
                    iRowsetInfo[i] = resultSet.getTabularRowsetInfo();
                    iResultSets[i] = resultSet;

                    // For lateral joins every child but the last is opened and advanced one row
                    // here. current only moves past a child that returned a row, so it stops at
                    // the first child that returned none.
                    if (XCrossJoin.this.isLateralJoin() && i < nChildren - 1) {
                        tabIt[i] = resultSet.getTabularIterator();
                        IRow row = (IRow) tabIt[i].next();
                        if (row != null && current == i) {
                            rowList[i] = row;
                            current++;
                        }
                    }
                }

                // The output schema is the children's schemas concatenated in child order,
                // matching the order of rows in rowList.
                rowsetInfo = new RowsetInfo();
                for (int i = 0; i < iResultSets.length; i++) {
                    rowsetInfo.add(iRowsetInfo[i]);
                }

            } catch (RuntimeException e) {
                // Releases any child result sets and iterators created before the failure, then
                // rethrows.
                release();
                throw e;
            }
        }

        @Override
        public ITabularIterator getTabularIterator() {
            return new XCrossJoinIterator(getDataContext());
        }

        @Override
        public void releaseImpl() {
            if (tabIt != null) {
                for (int i = 0; i < tabIt.length; i++) {
                    try {
                        if (tabIt[i] != null) {
                            tabIt[i].release();
                        }
                    } catch (Exception ex) {
                        XCrossJoin.mErrorLogger.log(ex);
                    } finally {
                        tabIt[i] = null;
                    }
                }
                tabIt = null;
            }

            super.releaseImpl();
        }

        private final class XCrossJoinIterator extends XTabularIterator {
            private IRow result;

            private XCrossJoinIterator(XDataContext context) {
                super(context, XCrossJoin.this.getId());
                try {
                    startTimer();
                    // One row object is made per iterator and refilled by combine for each
                    // combination, so every call returns the same object with new contents.
                    result = DataValueFactory.createRowValue(XCrossJoinResultSet.this.rowsetInfo);
                } catch (RuntimeException e) {
                    release();
                    throw e;
                } finally {
                    stopTimer();
                }
            }

            @Override
            public Object nextImpl() {
                // If we have canceled, get rid of us to prevent this from running forever...
                if (context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                // Example with children A {a1, a2} and B {b1, b2}: the calls give a1b1, a1b2, then
                // B runs out, current drops to A, which yields a2 while B restarts, giving a2b1
                // and a2b2, and then both run out and current reaches -1.
                while (current >= 0) {

                    // Only the lateral path clears a child's result set, so this re-execution runs
                    // only for the last child of a lateral join.
                    if (iResultSets[current] == null) {
                        iResultSets[current] =
                                (IHybridResultSet) ((IExecutable) XCrossJoin.this.getChild(current)).execute(context);
                    }
                    if (tabIt[current] == null) {
                        tabIt[current] = iResultSets[current].getTabularIterator();
                    }
                    IRow inputRow = (IRow) tabIt[current].next();

                    if (inputRow == null) {
                        tabIt[current].release();
                        tabIt[current] = null;
                        // For lateral joins the last child's result set is dropped as well, so it
                        // is executed again for the next row of the earlier children.
                        if (XCrossJoin.this.isLateralJoin() && current == nChildren - 1) {
                            iResultSets[current].release();
                            iResultSets[current] = null;
                        }
                        current--;
                    } else {
                        rowList[current] = inputRow;
                        // A row from the last child completes a combination, so the loop stops and
                        // leaves current on the last child, ready for the next call.
                        if (current == nChildren - 1) {
                            this.nRows++;
                            break;
                        }
                        current++;
                    }
                }

                // current equals nChildren - 1 only when the loop broke on a complete combination;
                // otherwise it is -1 and the join is finished.
                if (current == nChildren - 1) {
                    XCrossJoinResultSet.this.combine(result, rowList, State.EQUAL);
                    return result;
                } else {
                    return null;
                }
            }

            @Override
            public long getIndex() {
                // Counts the combinations emitted so far.
                return this.nRows;
            }

            @Override
            public void release() {
                // tabIt and rowList belong to the enclosing result set, so releasing this iterator
                // also releases and clears that shared state.
                if (tabIt != null) {
                    for (int i = 0; i < tabIt.length; i++) {
                        try {
                            if (tabIt[i] != null) {
                                tabIt[i].release();
                            }
                        } catch (Exception ex) {
                            mErrorLogger.log(ex);
                        } finally {
                            tabIt[i] = null;
                        }
                    }
                    tabIt = null;
                }
                rowList = null;

                super.release();
            }
        }
    }

}
