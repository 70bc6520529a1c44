/*
 * Runs a non-aggregate window function and also acts as the function's parameter source.
 * getParameter passes the function's own arguments through and adds, at index fArgCount, a flag
 * set by an order-key break. In single-pass mode each iterate stores a result straight away. In
 * two-pass mode iterate only counts rows, and peers when an at-list is set, and the partition's
 * results are stored at its break. setTwoPass must come before createColumnStorage, which must
 * come before iterate.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XSetFunction;

public class WindowProcessorOther implements IWindowProcessor,
    IParameterEvaluator {

    private IPlainColumnStorage columnStorage;
    private Value value;
    private XSetFunction function;
    int fArgCount = 0;
    private XDataContext context;
    private ISetFunctionState fState;

    private int partition = 0;
    private int order = 0;
    /**
     * Copied from the at-list length; when greater than 0, only the first row of each at-list
     * group is fed to the function.
     */
    private int computeBreak = 0;
    private boolean iterate = true;
    /**
     * Set by processBreak on a partition or order break and cleared by iterate after the function
     * has read it. A partition break clears it again at once, so only the first row after an order
     * break within a partition reads TRUE.
     */
    private boolean change;
    private boolean isTwoPass = false;
    private int iteratorCount = 0;

    IPeerCounter peerCounter;

    public WindowProcessorOther(WindowDescriptor wd, XDataContext theContext,
            XSetFunction theFunction) {
        partition = wd.getPartitionByLength();
        order = wd.getOrderByLength();
        computeBreak = wd.getAtListLength();

        context = theContext;
        function = theFunction;
        fState = function.initialize(context);
        value =
            (Value)function.getDataType().createValue(theContext
                .getLocalCollator());
        iterate = true;
        change = false;
        iteratorCount = 0;
        peerCounter = null; // single peer group or created in the two pass case
        fArgCount = function.getParameterCount();
    }

    @Override
    public IColumnStorage createColumnStorage(IColumnStorageFactory csf) {
        // The peer counter exists only in two-pass mode with an at-list, and iterate and
        // processBreak use it only under that same condition, so elsewhere it stays null.
        if (isTwoPass() && computeBreak > 0) {
            peerCounter = csf.createPeerCounter();
        }

        if (columnStorage == null)
            columnStorage = csf.createPlainColumnStorage();
        return columnStorage;
    }

    @Override
    public void iterate() {
        if (iterate) {
            function.iterate(context, fState, this);
            if (computeBreak > 0)
                iterate = false;
        }
        // Single pass: the value reflects every row fed so far and is stored immediately, one
        // entry per row.
        if (!isTwoPass()) {
            function.getResult(context, fState, value);
            columnStorage.store(value);
        } else {
            // Two pass: output is deferred, and the row count tells processBreak how many values
            // to store.
            iteratorCount++;
            if (computeBreak > 0)
                peerCounter.addPeer();
        }
        change = false;
    }

    @Override
    public void processBreak(int breakpointColumn) {
        if (computeBreak > 0 && breakpointColumn < computeBreak) {
            iterate = true;
            if (isTwoPass()) {
                peerCounter.newPeerGroup();
            }
        }

        // Example: with partition 1 and order 2, a break at column 0 ends the partition, and a
        // break at column 1 or 2 only marks an order change.
        if (breakpointColumn < partition + order) {
            change = true;
            if (breakpointColumn < partition) {

                if (isTwoPass()) {
                    if (computeBreak == 0) {
                        // The whole partition has been fed, so getResult runs once for each
                        // counted row, in row order.
                        for (int i = 0; i < iteratorCount; i++) {
                            function.getResult(context, fState, value);
                            columnStorage.store(value);
                        }
                    } else {
                        for (int i = 0; i < iteratorCount; i++) {
                            // A peer row reuses the previous value object, so every row in an
                            // at-list group stores the same result.
                            if (!peerCounter.isPeer())
                                function.getResult(context, fState, value);

                            columnStorage.store(value);
                        }
                    }
                }
                // Fresh state, and a cleared row count, for the next partition.
                function.terminate(context, fState);
                fState = function.initialize(context);
                iteratorCount = 0;
                change = false;
            }
        }
    }

    @Override
    public IValue getParameter(XDataContext theContext, int index) {
        // The extra index carries the order-change flag. Indexes above it get null.
        if (index == fArgCount) {
            if (change)
                return BooleanValue.TRUE;
            else return BooleanValue.FALSE;
        } else if (index < fArgCount)
            return function.getParameter(theContext, index);
        else return null;
    }

    @Override
    public int getParameterCount() {
        // Example: 2 function arguments and 1 order column report 4 parameters.
        return fArgCount + 1 + order;
    }

    @Override
    public String getParameterName(int index) {
        return null;
    }

    @Override
    public boolean isParameterLiteral(int index) {
        return false;
    }

    @Override
    public IValue[] getParameters(XDataContext theContext) {
        return null;
    }

    @Override
    public IDataType getParameterType(int index) {
        return null;
    }

    public void setTwoPass(boolean twoPass) {
        isTwoPass = twoPass;
    }

    public boolean isTwoPass() {
        return isTwoPass;
    }

    @Override
    public IDataSource getDataSource() {
        return null;
    }

    @Override
    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy() {
        throw new UnsupportedOperationException();
    }

}
