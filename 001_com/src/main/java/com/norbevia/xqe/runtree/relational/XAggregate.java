/*
 * Evaluates an aggregation step over the rows of its single input by detecting control breaks: as
 * rows arrive, the leading key columns are compared with the saved key values of the current
 * group, and the index of the first differing key is reported to each window processor. The node
 * is built either from a plan element by capture or from persisted properties. executeImpl wraps
 * an XAggregateResultSet whose constructor executes the input child, opens the set functions and
 * derives the intermediate and output column layouts. Each XAggregateIterator lazily creates
 * column storage and window processors on its first nextImpl, then drives the IteratorBuffer state
 * machine until every window storage and the intermediate row storage can supply a row. Output
 * columns are computed by evaluating the output expressions with the intermediate row pushed onto
 * the data context under this node's context number.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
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
import com.norbevia.xqe.runtree.relational.olapengine.ClassicColumnStorageFactory;
import com.norbevia.xqe.runtree.relational.olapengine.IColumnStorage;
import com.norbevia.xqe.runtree.relational.olapengine.IColumnStorageFactory;
import com.norbevia.xqe.runtree.relational.olapengine.IWindowProcessor;
import com.norbevia.xqe.runtree.relational.olapengine.IntermediateRowStorage;
import com.norbevia.xqe.runtree.relational.olapengine.WindowDescriptor;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.IReleasable;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Run-tree node holding the aggregation plan: output expressions, set functions, window
 * descriptors, the map from intermediate columns to input columns and the count of leading key
 * columns.
 */
public class XAggregate
    extends XTabularResultSet
{
    private static final long serialVersionUID = 1L;

    /**
     * Element and attribute names shared by dumpExtraInfo and the persist and restore methods;
     * capture reads its lists by position, not by these names.
     */
    protected static final String ELEMENT_OUTPUTLIST = "OutputList";
    protected static final String ELEMENT_WINDOWLIST = "WindowList";
    protected static final String ELEMENT_WINDOWDESCRIPTOR = "WindowDescriptor";
    protected static final String ELEMENT_FUNCTIONLIST = "FunctionList";
    protected static final String ELEMENT_TEMPORARYROWLIST = "TemporaryRowList";
    protected static final String ELEMENT_DETAILLIST = "DetailList";
    protected static final String ELEMENT_COLUMN = "Column";
    protected static final String ATTRIBUTE_COLUMNNO = "columnNo";
    protected static final String ATTRIBUTE_KEYSETLENGTH = "KeySetLength";
    protected static final String ATTRIBUTE_PARTITIONBYLENGTH = "PartitionByLength";
    /**
     * Bounds for the storage page size computed in nextImpl: MIN_BUFFER_SIZE is divided by the row
     * width and the result is capped at MIN_PAGE_SIZE, so a page never holds more than 1024
     * records.
     */
    protected static final int MIN_PAGE_SIZE = 1024;
    protected static final int MIN_BUFFER_SIZE = 1048576;

    /**
     * Expressions evaluated against the intermediate row, one per output column; their names and
     * types also define the output rowset.
     */
    protected IXExpression outputList[];
    /**
     * Set functions opened against the input rowset when a result set is built and closed in its
     * releaseImpl; each adds one CF column type to the intermediate layout, and all of them are
     * handed to every window descriptor when processors are created.
     */
    private XSetFunction functionList[];
    private WindowDescriptor windowList[];
    /**
     * Input column index for each intermediate column; the first keySetLength entries are the
     * grouping keys compared for control breaks, and the rest are carried as detail columns.
     */
    private int inputToIntermediateMap[];
    /**
     * Number of leading key columns; it must not exceed the length of inputToIntermediateMap,
     * because key lookups index that array from 0 to keySetLength-1.
     */
    private int keySetLength;

    /**
     * Unchecked exception thrown when a current row is requested before any input has been read.
     */
    public static class FeatureNotImplemented
        extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        FeatureNotImplemented(String message)
        {
            super(message);
        }

    }

    /**
     * Each execution builds a new XAggregateResultSet, whose constructor executes the input child
     * again, and wraps it with this node's id.
     */
    protected IValue executeImpl(XDataContext context)
    {
        return new TabularHybridResultSet(context, new XAggregateResultSet(context), getId());
    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XAGGREGATE;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);

        // Writes the lists in the same order capture reads them, with the key count as an
        // attribute of TemporaryRowList and one Column element per input column index.
        trace.beginElement(ELEMENT_OUTPUTLIST, -1);
        for (int i = 0; i < outputList.length; i++)
            outputList[i].dump(trace);
        trace.endElement();

        trace.beginElement(ELEMENT_FUNCTIONLIST);
        for (int i = 0; i < functionList.length; i++)
            functionList[i].dump(trace);
        trace.endElement();

        trace.beginElement(ELEMENT_WINDOWLIST);
        for (int i = 0; i < getWindowList().length; i++)
        {
            trace.beginElement(ELEMENT_WINDOWDESCRIPTOR);
            getWindowList()[i].dumpExtraInfo(trace);
            trace.endElement();
        }
        trace.endElement();

        trace.beginElement(ELEMENT_TEMPORARYROWLIST);
        trace.attribute(ATTRIBUTE_KEYSETLENGTH, keySetLength);
        for (int i = 0; i < inputToIntermediateMap.length; i++)
        {
            trace.beginElement(ELEMENT_COLUMN);
            trace.attribute(ATTRIBUTE_COLUMNNO, inputToIntermediateMap[i]);
            trace.endElement();
        }
        trace.endElement();
    }

    /**
     * Reads five child elements strictly by position: output expressions, set functions, window
     * descriptors, the temporary row list and finally the input node. Their element names are not
     * checked, so reordering them in the plan breaks the casts below with ClassCastException, and
     * fewer than five children ends in NoSuchElementException from the iterator.
     */
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        final XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory();
        List<Element> exprList;
        Element child;
        XNode xChild;
        XExpression xNode;
        XSetFunction xFunction;

        WindowDescriptor node;
        Iterator<Element> it = inputNode.elements().iterator();

        child = it.next();
        exprList = child.elements();

        // Each output element's name selects the node class from the factory, and the created node
        // then reads its own element.
        outputList = new XExpression[exprList.size()];
        for (int i = 0; i < exprList.size(); i++)
        {
            child = exprList.get(i);
            xNode = (XExpression) nodeFactory.createNodeByName(child.getName());
            xNode.capture(env, child);

            outputList[i] = xNode;
        }

        child = it.next();
        exprList = child.elements();

        functionList = new XSetFunction[exprList.size()];
        for (int i = 0; i < exprList.size(); i++)
        {
            child = exprList.get(i);
            xFunction = (XSetFunction) nodeFactory.createNodeByName(child.getName());
            xFunction.capture(env, child);

            functionList[i] = xFunction;
        }

        child = it.next();
        exprList = child.elements();
        setWindowList(new WindowDescriptor[exprList.size()]);
        for (int i = 0; i < exprList.size(); i++)
        {
            child = exprList.get(i);
            node = new WindowDescriptor();
            node.capture(env, child);

            getWindowList()[i] = node;
        }

        // KeySetLength is required: a missing attribute makes tempAttr null and getValue throw
        // NullPointerException, while a non-numeric value throws NumberFormatException.
        child = it.next();
        Attribute tempAttr = child.attribute(ATTRIBUTE_KEYSETLENGTH);

        keySetLength = (Integer.valueOf(tempAttr.getValue())).intValue();

        exprList = child.elements();
        if (exprList != null)
        {
            // Each Column element contributes its columnNo in document order, so the nth Column
            // maps intermediate column n; for example columnNo values 3, 0, 5 with KeySetLength 2
            // make input columns 3 and 0 the keys and 5 a detail column.
            inputToIntermediateMap = new int[exprList.size()];
            for (int i = 0; i < exprList.size(); i++)
            {
                child = exprList.get(i);
                inputToIntermediateMap[i] = (Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO))).intValue();
            }
        }
        else
            inputToIntermediateMap = new int[0];

        // The last child is the input plan; it is added as a child node, and XAggregateResultSet
        // later executes child 0 as its source of rows.
        child = it.next();
        xChild = (XNode) nodeFactory.createNodeByName(child.getName());
        xChild.capture(env, child);

        addChild(xChild);
    }

    /**
     * Setters replace the arrays by reference without validation, so keySetLength and
     * inputToIntermediateMap must be kept consistent with each other by the caller.
     */
    public void setOutputList(XExpression theOutputList[])
    {
        outputList = theOutputList;
    }

    public void setWindowList(WindowDescriptor theWindowList[])
    {
        windowList = theWindowList;
    }

    public WindowDescriptor[] getWindowList()
    {
        return windowList;
    }

    public void setFunctionList(XSetFunction theFunctionList[])
    {
        functionList = theFunctionList;
    }

    public XSetFunction[] getFunctionList()
    {
        return functionList;
    }

    public void setInputToIntermediateMap(int theInputToIntermediateMap[])
    {
        inputToIntermediateMap = theInputToIntermediateMap;
    }

    public int[] getInputToIntermediateMap()
    {
        return inputToIntermediateMap;
    }

    public void setKeySetLength(int theKeySetLength)
    {
        keySetLength = theKeySetLength;
    }

    public int getKeySetLength()
    {
        return keySetLength;
    }

    /**
     * Per-iterator reader of the input rows: holds the saved key values, the current state of a
     * four-state machine and the intermediate row storage that receives each input row together
     * with its control-break level.
     */
    protected class IteratorBuffer
        implements
        IReleasable
    {
        private State stateBreakPoint;
        private State stateEndOfStream;
        private State stateInitial;
        private State stateInputIterated;

        private IRow resultRow;
        /**
         * Copy of the key column values of the current group, compared with each new row to find
         * the control-break level.
         */
        private IValue keySet[];
        /**
         * Index of the first key that changed on the last row read, or keySetLength when none
         * changed; set in StateInputIterated and reused by StateBreakPoint when it stores the row
         * that caused the break.
         */
        private int controlBreak;
        private IWindowProcessor registeredWindows[];
        private XDataContext context;
        private State state;
        private IntermediateRowStorage intermediateRowStorage;

        protected XTabularIterator inputIterator;

        /**
         * Last row read from the input; after a break it is kept here until StateBreakPoint stores
         * it.
         */
        protected IRow currentRow;

        public IteratorBuffer(XDataContext theContext, ITabularResultSet iResultSet)
        {
            try
            {
                inputIterator = (XTabularIterator) iResultSet.getTabularIterator();
                context = theContext;
                stateBreakPoint = new StateBreakPoint();
                stateEndOfStream = new StateEndOfStream();
                stateInitial = new StateInitial();
                stateInputIterated = new StateInputIterated();
                state = stateInitial;

                IRowsetInfo rowsetInfo = iResultSet.getTabularRowsetInfo();
                // Key holders are created empty, with the data type of their input column and the
                // context's local collator, so later compareTo calls use that collation.
                keySet = new IValue[keySetLength];
                for (int i = 0; i < keySetLength; i++)
                {
                    keySet[i] = rowsetInfo.getColumnInfo(inputToIntermediateMap[i]).getDataType().createValue(
                        context.getLocalCollator());
                }

            }
            catch (RuntimeException e)
            {
                // Releases the input iterator obtained above before rethrowing, since the caller
                // never receives this object and so cannot release it.
                release();
                throw e;
            }
        }

        /**
         * Must be called before processInput or hasRow, because it creates the storage those
         * methods use; it binds the storage to the given result row, the key count and the column
         * map.
         */
        public void initialize(IColumnStorageFactory factory, IRow theResultRow)
        {
            resultRow = theResultRow;
            intermediateRowStorage = new IntermediateRowStorage();

            intermediateRowStorage.initialize(factory, resultRow, keySetLength, inputToIntermediateMap);
        }

        /**
         * Processors are stored by reference; the states call iterate on each one for every stored
         * row and processBreak on each one at a control break or at end of input.
         */
        public void registerWindowProcessors(IWindowProcessor windowProcessors[])
        {
            registeredWindows = windowProcessors;
        }

        boolean processInput()
        {
            return state.processEvent();
        }

        boolean getCurrentRow(RowValue row)
        {
            return state.getCurrentRow(row);
        }

        /**
         * A second call does nothing, because the iterator is nulled after its release.
         */
        public void release()
        {
            if (inputIterator != null)
            {
                inputIterator.release();
                inputIterator = null;
            }
        }

        public boolean hasRow()
        {
            return intermediateRowStorage.hasRow();
        }

        /**
         * Each state answers a request to read more input and a request for the current row;
         * processEvent returns false only for an empty input or once end of stream has been
         * reached.
         */
        private abstract class State
        {
            public abstract boolean processEvent();

            public abstract boolean getCurrentRow(RowValue row);
        }

        private final class StateInitial
            extends State
        {

            /**
             * First read: an empty input moves straight to end of stream and returns false;
             * otherwise the row's keys become the saved keys and the row is stored with break
             * level 0.
             */
            @Override
            public boolean processEvent()
            {
                currentRow = (IRow) inputIterator.next();
                if (currentRow == null)
                {
                    state = stateEndOfStream;
                    return false; // Stream empty
                }

                for (int i = 0; i < keySetLength; i++)
                {
                    keySet[i].copyFrom(currentRow.getColumn(inputToIntermediateMap[i]));
                }

                // The row is pushed under this node's context number only while the window
                // processors iterate, then popped so the context stack is left as it was found.
                context.pushRow(contextNo, currentRow);
                for (int i = 0; i < registeredWindows.length; i++)
                {
                    registeredWindows[i].iterate();
                }
                context.popRow();

                intermediateRowStorage.store(currentRow, 0);
                state = stateInputIterated;
                return true; // We have an result
            }

            @Override
            public boolean getCurrentRow(RowValue row)
            {
                throw new FeatureNotImplemented("programming error - XAggregate - no current row to ask for");
            }

        }

        private final class StateInputIterated
            extends State
        {

            /**
             * Reads one row and compares its keys in order; for example with saved keys (A, X, 1)
             * a row (A, Y, 2) gives controlBreak 1, while (A, X, 1) again gives keySetLength and
             * the row joins the current group.
             */
            @Override
            public boolean processEvent()
            {
                currentRow = (IRow) inputIterator.next();

                // Handle the end of stream
                if (currentRow != null)
                {
                    controlBreak = keySetLength;
                    for (int j = 0; j < keySetLength; j++)
                    {
                        if (keySet[j].compareTo(currentRow.getColumn(inputToIntermediateMap[j])) != 0)
                        {
                            controlBreak = j;
                            break;
                        }
                    }

                    // On a break the windows are told the break level before the new row is
                    // iterated, and the row is left in currentRow for StateBreakPoint instead of
                    // being stored now.
                    if (controlBreak < keySetLength) // break occured ?
                    {
                        for (int j = 0; j < registeredWindows.length; j++)
                            registeredWindows[j].processBreak(controlBreak);

                        state = stateBreakPoint;
                        return true; // we have an result
                    }

                    context.pushRow(contextNo, currentRow);
                    for (int j = 0; j < registeredWindows.length; j++)
                    {
                        registeredWindows[j].iterate();
                    }
                    context.popRow();

                    // Rows that stay in the current group reach here only with controlBreak equal
                    // to keySetLength.
                    intermediateRowStorage.store(currentRow, controlBreak);
                    state = stateInputIterated;
                }
                else
                {
                    // End of input is reported to every window as break level -1, and true is
                    // still returned once so the caller can check the storages again before the
                    // next call returns false.
                    for (int i = 0; i < registeredWindows.length; i++)
                        registeredWindows[i].processBreak(-1);

                    state = stateEndOfStream;
                }
                return true; // We have an result
            }

            @Override
            public boolean getCurrentRow(RowValue row)
            {
                intermediateRowStorage.retrieve();
                return true; // there is something to return
            }

        }

        private final class StateBreakPoint
            extends State
        {

            @Override
            public boolean processEvent()
            {
                for (int i = 0; i < keySetLength; i++)
                {
                    keySet[i].copyFrom(currentRow.getColumn(inputToIntermediateMap[i]));
                }

                context.pushRow(contextNo, currentRow);
                for (int i = 0; i < registeredWindows.length; i++)
                {
                    registeredWindows[i].iterate();
                }
                context.popRow();

                intermediateRowStorage.store(currentRow, controlBreak);

                state = stateInputIterated;
                return true; // there is something to return
            }

            @Override
            public boolean getCurrentRow(RowValue row)
            {
                intermediateRowStorage.retrieve();
                return true; // there is something to return
            }

        }

        private final class StateEndOfStream
            extends State
        {

            @Override
            public boolean processEvent()
            {
                return false; // Stream is empty
            }

            @Override
            public boolean getCurrentRow(RowValue row)
            {
                intermediateRowStorage.retrieve();
                return true; // There is something to return
            }

        }

        /**
         * Reads the input directly, outside the state machine, so the keys, windows and storage
         * are not updated.
         */
        protected IRow getNextRow()
        {
            return (IRow) inputIterator.next();
        }
    }

    /**
     * Result set for one execution: builds the input result set and the column layouts once, and
     * hands out forward-only iterators over them.
     */
    protected class XAggregateResultSet
        extends XResultSetBase
        implements
        ITabularResultSet
    {
        protected ITabularResultSet iResultSet;

        private RowsetInfo tRowsetInfo;

        public XAggregateResultSet(XDataContext context)
        {
            super(context, XAggregate.this.getId());

            // The input child is executed in this result set's data context; its rowset info
            // supplies the column types for the keys, the details and the set functions.
            iResultSet = (ITabularResultSet) ((IExecutable) XAggregate.this.getChild(0)).execute(getDataContext());
            RowsetInfo iRowsetInfo = (RowsetInfo) iResultSet.getTabularRowsetInfo();

            for (XSetFunction function : functionList)
            {
                function.open(context, iRowsetInfo);
            }

            // Intermediate layout: mapped input columns named CP for keys and CD for details, then
            // one CF column per set function; for example a map of length 4 with keySetLength 2
            // and two functions gives CP0, CP1, CD0, CD1, CF0, CF1.
            tRowsetInfo = new RowsetInfo();
            for (int i = 0; i < inputToIntermediateMap.length; i++)
            {
                String name;

                if (i < keySetLength)
                    name = "CP" + i; //$NON-NLS-1$
                else
                    name = "CD" + (i - keySetLength); //$NON-NLS-1$

                tRowsetInfo.addColumnInfo(new ColumnInfo(name, iRowsetInfo.getColumnInfo(inputToIntermediateMap[i])
                    .getDataType()));
            }
            for (int i = 0; i < functionList.length; i++)
            {
                tRowsetInfo.addColumnInfo(new ColumnInfo("CF" + i, functionList[i].getDataType())); //$NON-NLS-1$
            }

            // Output columns take their names and types from the output expressions resolved
            // against the intermediate layout, with -1 passed as the column position.
            rowsetInfo = new RowsetInfo();
            for (int i = 0; i < outputList.length; i++)
            {
                IXExpression oNode = outputList[i];
                IColumnInfo columnInfo = new ColumnInfo(oNode.getName(tRowsetInfo, -1), oNode.getDataType(tRowsetInfo, -1));
                rowsetInfo.addColumnInfo(columnInfo);
            }
        }

        /**
         * Only forward iteration is offered.
         */
        public IScrollableIterator getScrollableTabularIterator()
        {
            throw new UnsupportedOperationException();
        }

        public ITabularIterator getTabularIterator()
        {
            return new XAggregateIterator(getDataContext());
        }

        /**
         * Releases the input result set once, then closes every set function opened in the
         * constructor and drops the output rowset info.
         */
        public void releaseImpl()
        {
            if (iResultSet != null)
            {
                iResultSet.release();
                iResultSet = null;
            }
            for (XSetFunction function : functionList)
            {
                function.close(getDataContext());
            }

            rowsetInfo = null;
        }

        /**
         * Iterator producing aggregated rows; one reusable result row is filled and returned on
         * each call.
         */
        protected class XAggregateIterator
            extends XTabularIterator
        {
            private RowValue intermediateRow;
            private IteratorBuffer tabItBuf;
            private IRow result;
            private IWindowProcessor[] windowProcessors;
            private IColumnStorage[] columnStorage;
            private IColumnStorageFactory factory;

            protected XAggregateIterator(XDataContext context)
            {
                super(context, XAggregate.this.getId());

                // Creation is timed; on failure whatever was already built is released before
                // rethrowing.
                try
                {
                    startTimer();
                    tabItBuf = new IteratorBuffer(context, XAggregateResultSet.this.iResultSet);
                    intermediateRow = DataValueFactory.createRowValue(context.getLocalCollator(),
                        XAggregateResultSet.this.tRowsetInfo);

                    result = DataValueFactory.createRowValue(XAggregateResultSet.this.rowsetInfo);
                }
                catch (RuntimeException e)
                {
                    release();
                    throw e;
                }
                finally
                {
                    stopTimer();
                }
            }

            /**
             * One processor per window descriptor, each given all set functions; window i's column
             * storage writes into intermediate column inputToIntermediateMap.length + i, so with a
             * map of length 4 window 0 uses column 4.
             */
            private void generateWindowProcessors()
            {
                windowProcessors = new IWindowProcessor[windowList.length];
                columnStorage = new IColumnStorage[windowList.length];
                for (int i = 0; i < windowList.length; i++)
                {
                    windowProcessors[i] = windowList[i].createWindowProcessor(context, functionList);
                }

                int base = inputToIntermediateMap.length;
                for (int i = 0; i < windowList.length; i++)
                {
                    columnStorage[i] = windowProcessors[i].createColumnStorage(factory);
                    columnStorage[i].setBuffer(intermediateRow.getColumn(base + i));
                }
            }

            public Object nextImpl()
            {
                if (context.isCanceled())
                    throw new OperationCanceledException(context.getCancelSource());

                // Setup is deferred to the first call and skipped afterwards, because
                // windowProcessors is then non-null.
                if (windowProcessors == null)
                {
                    // calculating records per page in storage
                    int pageSize = MIN_BUFFER_SIZE / (keySetLength + functionList.length + 1);
                    // Worked example: 2 keys and 3 functions give 1048576 / 6 = 174762, capped to
                    // 1024; the result drops below 1024 only when the divisor exceeds 1024.
                    pageSize = Math.min(MIN_PAGE_SIZE, pageSize);

                    factory = new ClassicColumnStorageFactory(context, pageSize);
                    generateWindowProcessors();

                    tabItBuf.initialize(factory, intermediateRow);
                    tabItBuf.registerWindowProcessors(windowProcessors);
                }

                // Loops until a row can be returned or the buffer reports no more input; each pass
                // first tries to emit a row, then reads one more input event.
                while (true)
                {
                    boolean hasRow = true;

                    int i = 0;
                    // A row is emitted only when no window storage is empty; with no windows the
                    // check passes at once and only the intermediate storage decides.
                    while ((i < columnStorage.length) && hasRow)
                    {
                        hasRow = !columnStorage[i].isEmpty();
                        ++i;
                    }

                    if (hasRow)
                    {
                        if (tabItBuf.hasRow())
                        {
                            // The intermediate row and every window storage advance together, then
                            // the outputs are evaluated with the intermediate row as this node's
                            // current row.
                            tabItBuf.getCurrentRow(intermediateRow);
                            for (int j = 0; j < columnStorage.length; j++)
                                columnStorage[j].retrieve();

                            context.pushRow(XAggregate.this.contextNo, intermediateRow);
                            for (int j = 0; j < outputList.length; j++)
                                result.setColumn(j, outputList[j].execute(context));
                            context.popRow();

                            nRows++;
                            // The same result object is returned each time and overwritten by the
                            // next call, so callers must copy any values they keep.
                            return result;
                        }
                    }

                    // False comes from an empty input or from StateEndOfStream, and ends the
                    // iteration with null.
                    boolean res = tabItBuf.processInput();
                    if (!res)
                        return null;
                }
            }

            /**
             * Always reports position 0.
             */
            public long getIndex()
            {
                return 0;
            }

            /**
             * Each release step logs and swallows its exception so the later steps still run; the
             * buffer reference is cleared even if its release fails.
             */
            public void release()
            {
                if (tabItBuf != null)
                {
                    try
                    {
                        tabItBuf.release();
                    }
                    catch (Exception ex)
                    {
                        mErrorLogger.log(ex);
                    }
                    finally
                    {
                        tabItBuf = null;
                    }
                }

                if (factory != null)
                {
                    try
                    {
                        factory.release();
                    }
                    catch (Exception ex)
                    {
                        mErrorLogger.log(ex);
                    }
                }

                result = null;
                super.release();
            }
        }
    }

    /**
     * Persists the key count as an attribute; restoreAttributeProperty reads it back under the
     * same name.
     */
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        super.persistAttributeProperties(ctx);
        ctx.property(ATTRIBUTE_KEYSETLENGTH, Integer.valueOf(keySetLength));
    }

    /**
     * Lists that are null are not written, so on restore those fields are never assigned.
     */
    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);

        if (outputList != null)
            ctx.elementProperty(ELEMENT_OUTPUTLIST, outputList);
        if (functionList != null)
            ctx.elementProperty(ELEMENT_FUNCTIONLIST, functionList);
        if (windowList != null)
            ctx.elementProperty(ELEMENT_WINDOWLIST, windowList);
        if (inputToIntermediateMap != null)
            ctx.elementProperty(ELEMENT_TEMPORARYROWLIST, inputToIntermediateMap);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
    {
        String attname = att.getName();
        if (attname.equals(ATTRIBUTE_KEYSETLENGTH))
        {
            Object val = ctx.attributeValue(att);
            keySetLength = ((Integer) val).intValue();
        }
        else
            super.restoreAttributeProperty(ctx, att, inputNode);
    }

    /**
     * Dispatches on the pname attribute; a node without it makes attributeValue return null and
     * equals throw NullPointerException, and unknown names go to the superclass.
     */
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        String pname = node.attributeValue("pname");
        if (pname.equals(ELEMENT_OUTPUTLIST))
        {
            Object val = ctx.elementValue(node);
            outputList = ((IXExpression[]) val);
        }
        else if (pname.equals(ELEMENT_FUNCTIONLIST))
        {
            Object val = ctx.elementValue(node);
            functionList = ((XSetFunction[]) val);
        }
        else if (pname.equals(ELEMENT_WINDOWLIST))
        {
            Object val = ctx.elementValue(node);
            windowList = ((WindowDescriptor[]) val);
        }
        else if (pname.equals(ELEMENT_TEMPORARYROWLIST))
        {
            Object val = ctx.elementValue(node);
            inputToIntermediateMap = ((int[]) val);
        }
        else
            super.restoreElementProperty(ctx, node, inputNode);
    }

}
