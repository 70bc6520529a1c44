/*
 * Computes running aggregates in one of two modes, chosen by the descriptor's window end. With a
 * finite end the frame is row based: each row is added to the state and a result is stored once an
 * offset countdown has run out, with nulls padded in or surplus results trimmed at partition ends.
 * With an end of Integer.MAX_VALUE, each partition or order break stores the cumulative result
 * once for every row of the peer group just finished. The state is restarted only at partition
 * breaks, so order breaks keep accumulating.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XSetFunction;

/**
 * This window processor supports a running cumulative aggregate, either
 * over a rows frame whose end is an offset from the current row, or over
 * the peer groups of the order by (one result stored for every peer).
 * The XSetFunction terminate is called at partition by changes.
 *
 */
public class WindowProcessorRunning implements IWindowProcessor {

    private XSetFunction xFunction;
    private ISetFunctionState state;
    private int partitionByLength;
    private int atListLength;
    private int orderByLength;
    private boolean iterate;

    XDataContext context;
    IPlainColumnStorage columnStorage;
    /**
     * rowsframe selects the mode. peerCounter counts rows since the last break in peer mode.
     * currentOffset counts down from frameEndOffset.
     */
    boolean rowsframe = false;
    int peerCounter = 0;
    int frameEndOffset = 0;
    int currentOffset = 0;

    public WindowProcessorRunning(WindowDescriptor wd,
            XDataContext theContext, XSetFunction function) {
        xFunction = function;
        partitionByLength = wd.getPartitionByLength();
        orderByLength = wd.getOrderByLength();
        atListLength = wd.getAtListLength();

        context = theContext;
        state = xFunction.initialize(context);
        iterate = true;

        // A finite end selects rows mode. Integer.MAX_VALUE leaves peer mode and a zero offset.
        if (wd.getWindowEnd() != Integer.MAX_VALUE) {
            rowsframe = true;
            frameEndOffset = wd.getWindowEnd();
            currentOffset = frameEndOffset;
        }

    }

    @Override
    public void iterate() {
        if (iterate) {
            xFunction.iterate(context, state);
            if (atListLength > 0)
                iterate = false;
        }

        if (rowsframe) {
            // With a positive end the first rows store nothing. Example: with end 2, rows 1 and 2
            // only count down, and row 3 stores the total through row 3 as row 1's result.
            if (currentOffset > 0)
                currentOffset--;
            else {
                // With a negative end, nulls fill the first rows. Example: with end -1, row 1
                // stores a null and then the total through row 1, which is row 2's value.
                if (currentOffset < 0) { // insert nulls
                    while (currentOffset < 0) {
                        Value theValue =
                            (Value)xFunction.getDataType().createValue(context
                                .getLocalCollator());
                        theValue.setNull();
                        columnStorage.store(theValue);
                        currentOffset++;
                    }

                }
                Value theValue =
                    (Value)xFunction.getDataType().createValue(context
                        .getLocalCollator());
                xFunction.getResult(context, state, theValue);
                columnStorage.store(theValue);
            }

        } else peerCounter++;
    }

    @Override
    public void processBreak(int breakpointColumn) {
        if (atListLength > 0 && breakpointColumn < atListLength)
            iterate = true;
        // Peer mode: for 3 peer rows, one result is stored and then 2 copies, leaving peerCounter
        // at 0 for the next group.
        if (!rowsframe && breakpointColumn < partitionByLength +
                orderByLength) {
            Value theValue =
                (Value)xFunction.getDataType()
                    .createValue(context.getLocalCollator());
            xFunction.getResult(context, state, theValue); // initial value
            columnStorage.store(theValue);
            peerCounter--;
            while (peerCounter > 0) {
                // Each stored row gets its own value object.
                theValue = (Value)theValue.copy();
                columnStorage.store(theValue);
                peerCounter--;
            }
        }
        if (breakpointColumn < partitionByLength) {
            // With end 2, the two rows still owed get results from the final state, and
            // currentOffset climbs back to 2 for the next partition.
            if (frameEndOffset > 0) {
                // generate trailing results
                while (currentOffset < frameEndOffset) {
                    Value theValue =
                        (Value)xFunction.getDataType().createValue(context
                            .getLocalCollator());
                    xFunction.getResult(context, state, theValue);
                    columnStorage.store(theValue);
                    currentOffset++;
                }
            } else if (frameEndOffset < 0) { // windows is in the past (shifted)
                // remove the overrun
                columnStorage.clearlast(-frameEndOffset);
                // With a negative end, the last -end stored results belong past the partition's
                // end, so they are removed and the null countdown is reset.
                currentOffset = frameEndOffset;
            }

            // Restarted only here, so in peer mode totals run across order breaks within a
            // partition.
            xFunction.terminate(context, state);
            state = xFunction.initialize(context);
        }
    }

    @Override
    public IColumnStorage createColumnStorage(IColumnStorageFactory csf) {
        if (columnStorage == null)
            columnStorage = csf.createPlainColumnStorage();
        return columnStorage;
    }

}
