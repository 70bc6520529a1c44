/*
 * Computes one aggregate over the whole partition. iterate feeds rows to the function and counts
 * them. At a partition break, processBreak takes the result, passes it with that row count to the
 * compressed column storage, then ends the function state and starts a new one.
 * createColumnStorage must be called before the first partition break, because processBreak stores
 * into that storage.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XSetFunction;

/**
 * This window processor supports an extended window covering the whole
 * partition. The aggregate is computed once per partition by and stored
 * for all rows of that partition; the XSetFunction terminate is called at
 * each partition by change.
 *
 */
public class WindowProcessorExtended implements IWindowProcessor {

    private XSetFunction xFunction;
    private ISetFunctionState state;
    private int partitionByLength;
    private int atListLength;
    /**
     * When an at-list is set, only the first row after each at-list break reaches the function.
     * Later rows with the same at-list values are still counted in nRows, but they are not
     * aggregated.
     */
    private boolean iterate;
    private int nRows;

    XDataContext context;
    ICompressedColumnStorage columnStorage;

    public WindowProcessorExtended(WindowDescriptor wd,
            XDataContext theContext, XSetFunction function) {
        xFunction = function;
        partitionByLength = wd.getPartitionByLength();
        atListLength = wd.getAtListLength();

        context = theContext;
        state = xFunction.initialize(context);
        nRows = 0;
        iterate = true;
    }

    @Override
    public void iterate() {
        if (iterate) {
            xFunction.iterate(context, state);
            if (atListLength > 0)
                iterate = false;
        }
        nRows++;
    }

    @Override
    public void processBreak(int breakpointColumn) {
        if (atListLength > 0 && breakpointColumn < atListLength)
            iterate = true;

        if (breakpointColumn < partitionByLength) {
            IValue theValue =
                xFunction.getDataType().createValue(context.getLocalCollator());
            xFunction.getResult(context, state, theValue);
            // The row count goes with the single value, for example one result and 4 for a
            // four-row partition, so one stored entry stands for the whole partition.
            columnStorage.store(theValue, nRows);
            xFunction.terminate(context, state);
            state = xFunction.initialize(context);
            nRows = 0;
        }
    }

    @Override
    public IColumnStorage createColumnStorage(IColumnStorageFactory csf) {
        if (columnStorage == null)
            columnStorage = csf.createCompressedColumnStorage();
        return columnStorage;
    }

}
