package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XSetFunction;

import java.util.LinkedList;

/**
 * Supports a rolling/moving set of rows.
 *
 */
public class WindowProcessorMoving implements IWindowProcessor,
    IParameterEvaluator {

    private XSetFunction xFunction;
    private ISetFunctionState state;
    private int partitionByLength;
    private int atListLength;
    private boolean iterate;

    private XDataContext context;
    private LinkedList<IValue> inList;
    private IPlainColumnStorage columnStorage;
    private int frameEndOffset;
    private int currentEndOffset;
    private int frameStartOffset;
    private int currentStartOffset;

    private boolean removing = false;

    public WindowProcessorMoving(WindowDescriptor wd, XDataContext theContext,
            XSetFunction function) {
        xFunction = function;
        partitionByLength = wd.getPartitionByLength();
        atListLength = wd.getAtListLength();

        context = theContext;
        state = xFunction.initialize(context);
        frameEndOffset = wd.getWindowEnd();
        frameStartOffset = wd.getWindowStart();
        if (inList == null)
            inList = new LinkedList<IValue>();

        iterate = true;
        currentEndOffset = frameEndOffset;
        currentStartOffset = frameStartOffset;

    }

    /**
     * This version is for a moving window that has to manage the lead
     * because of an end row > 0. The window will leave leading nulls on the
     * front and simply capture the trailing results in the
     * processBreak.
     *
     */
    @Override
    public void iterate() {
        // A negative end offset emits one null per offset step before the first real result; for
        // example, end -2 stores two nulls, and start advances in step so the frame keeps its
        // width.
        if (currentEndOffset < 0) {  // push partial null(s)
            while (currentEndOffset < 0) {
                Value theValue =
                    (Value)xFunction.getDataType().createValue(context
                        .getLocalCollator());
                theValue.setNull();
                columnStorage.store(theValue);
                currentEndOffset++;
                currentStartOffset++;

            }
        }

        if (iterate) {
            captureValueForWindow();
            if (atListLength > 0)
                iterate = false;
        }

        // A positive end offset consumes that many rows before any result is stored; those results
        // are produced at the partition break.
        if (currentEndOffset > 0) { // trailing results
            currentEndOffset--;
        } else { // processing real results currentEndOffSet == 0)
            // While start is still at or before the first row, nothing leaves the window; after
            // that, one value is removed for each row added.
            if (currentStartOffset <= 0)
                currentStartOffset++; // skip for start == initial or leading edge
            else if (iterate)
                removeValueFromWindow();
            Value theValue =
                (Value)xFunction.getDataType().createValue(context
                    .getLocalCollator());
            xFunction.getResult(context, state, theValue);
            columnStorage.store(theValue);

        }
    }

    @Override
    public void processBreak(int breakpointColumn) {
        if (atListLength > 0 && breakpointColumn < atListLength)
            iterate = true;

        if (breakpointColumn < partitionByLength) {
            // Example: end 2 leaves the last two rows without results, so two more results are
            // emitted while the oldest values drop out of the window.
            if (frameEndOffset > 0) {
                // generate trailing results
                while (currentEndOffset < frameEndOffset) {
                    if (currentStartOffset <= 0)
                        currentStartOffset++; // skip for start > initial or trailing
                    else removeValueFromWindow();
                    Value theValue =
                        (Value)xFunction.getDataType().createValue(context
                            .getLocalCollator());
                    xFunction.getResult(context, state, theValue);
                    columnStorage.store(theValue);
                    currentEndOffset++;
                }
            } else if (frameEndOffset < 0) { // windows is in the past (shifted)
                // remove the overrun
                columnStorage.clearlast(-frameEndOffset);
                currentEndOffset = frameEndOffset;
            }

            currentStartOffset = frameStartOffset;
            xFunction.terminate(context, state);
            // Queued parameter copies must not carry into the next partition, or removals would
            // consume the wrong values.
            inList.clear();
            state = xFunction.initialize(context);
        }
    }

    @Override
    public IColumnStorage createColumnStorage(IColumnStorageFactory csf) {
        if (columnStorage == null)
            columnStorage = csf.createPlainColumnStorage();
        return columnStorage;
    }

    /**
     * This is a helper routine because we never want to execute
     * XSetFunction.remove if we do not need to. We use this intermediate
     * indicator (removing) for that.
     *
     */
    private synchronized void removeValueFromWindow() {
        removing = true;
        xFunction.remove(context, state, this);
    }

    /**
     * removing switches getParameter between queueing copies for iterate and dequeueing them for
     * remove.
     */
    private synchronized void captureValueForWindow() {
        removing = false;
        xFunction.iterate(context, state, this);
    }

    /**
     * Methods to support local calling structure of the window processor.
     * We also have to implement IParameterEvaluator because the calling
     * context is now offset relative to the parameter list as we do our
     * calculation of the REMOVAL of previous rows in the window
     * at once we have to change the context of any nested column references
     * to refer to the queued/stored results copied into the inList.
     * These methods provide the mechanism to do this.
     */

    @Override
    public int getParameterCount() {
        return (xFunction.getParameterCount());
    }

    /**
     * The order of queueing and dequeueing is first-in, first-out, so remove sees the parameters
     * of the oldest row in the window, in the order they were read.
     */
    @Override
    public IValue getParameter(XDataContext aContext, int index) {
        if (removing)
            return inList.removeFirst();
        else {
            // A copy is queued because the original parameter value can change when later rows are
            // read.
            inList
                .addLast((IValue)xFunction.getParameter(aContext, index)
                         .copy());
            return inList.getLast();
        }
    }

    @Override
    public IValue[] getParameters(XDataContext aContext) {
        int nChildren = getParameterCount();
        IValue[] pValues = new IValue[nChildren];
        for (int i = 0; i < nChildren; i++)
            pValues[i] = getParameter(context, i);
        return pValues;
    }

    @Override
    public String getParameterName(int index) {
        return (xFunction.getName(index));
    }

    @Override
    public boolean isParameterLiteral(int index) {
        return (xFunction.isParameterLiteral(index));
    }

    @Override
    public IDataType getParameterType(int index) {
        return null;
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
