package com.norbevia.xqe.resultsets.ndm;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.v5.V5OnHybridEdgeIterator;
import com.norbevia.xqe.util.LinkedStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class is a data-less hybrid result set. Each edge is served by a
 * tabular iterator wrapping the no-data axis iterator of that edge.
 */
public class NoDataModeHybridResultSet extends XResultSetBase implements IHybridResultSet {
    final RSAPIDataset dataset;
    private final XDataContext  xDataContext;
    private Map<Integer, IIterator> tabularIterators = new HashMap<Integer, IIterator>();

    /**
     * The constructor.
     *
     * @param theDataContext  The data context.
     * @param theNodeId  The query node identifier corresponding to the result set.
     * @param theDataset the data set definition
     */
     public NoDataModeHybridResultSet(
             XDataContext            theDataContext,
             RSAPIDataset             theDataset,
             Integer                 theNodeId) {
        super(theDataContext, theNodeId);

        this.dataset = theDataset;
        xDataContext = theDataContext;
    }
    @Override
    public boolean isTabular() {
        // should never get here
        throw new UnsupportedOperationException();
    }
    /**
     * See the base class for the description.
     */
    @Override
    public ITabularIterator getTabularIterator() {
        // should never get here
        throw new UnsupportedOperationException();
    }
    /**
     * Creates a tabular iterator over the axis of the given edge.
     */
    public ITabularIterator getTabularIterator(RSAPIEdge theEdge) {
         // A new iterator is created on every call and is not registered. Only getV5EdgeIterator
         // records the iterator it builds.
         return new MDTabularIterator(theEdge, getDataContext(), nodeId);
    }
    /**
     * See the base class for the description.
     */
    @Override
    public XIterator getAxisIterator(int theAxisOrdinal) {
        return new NoDataModeAxisIterator(xDataContext,
                getAxisRowset(theAxisOrdinal), nodeId);
    }
    @Override
    public long getAxisSize(int axisNumber){
        // should never come here
        throw new UnsupportedOperationException();
    }
    /**
     * See the base class for the description.
     *     Not likely to be called.
     */
    @Override
    public XCellIterator getCellIterator() {
        // should never come here
        // see getV5CellIterator
        throw new UnsupportedOperationException();
    }
    /**
     * Dimensions for a specific axis.
     *
     * @param  theAxis ordinal of axis
     * @return array of IDimensions on specified axis
     */
    @Override
    public IDimension[] getDimensions(int theAxis)  {
        // Should never come here..
        throw new UnsupportedOperationException();
    }
    /**
     * Get the number of axes.
     *
     * @return  The number of axes for which dimension data exists.
     */
    @Override
    public int getNumAxes() {
        // One axis per edge of the dataset definition.
        return dataset.getEdges().length;
    }
    /**
     * See the base class for the description.
     */
    @Override
    public int getNumDataItemForSummary(int theAxisPositionalOrder) {
        // should never get here
        throw new UnsupportedOperationException();
    }
    @Override
    public int getNumTabularMeasures() {
        // should never get here
        throw new UnsupportedOperationException();
    }
    /**
     * See the base class for the description.
     *     Not likely to be called.
     */
    @Override
    public XScrollableIterator getScrollableAxisIterator(int theAxisPosition) {
        throw new UnsupportedOperationException();
    }
    /**
     * See the base class for the description.
     */
    @Override
    public XScrollableCellIterator getScrollableCellIterator() {
        long cellCount = 0;

        // Only edges already opened through getV5EdgeIterator are registered here. Edge iterators
        // must be requested before the cell iterator, or their rows are left out of the count.
        for (Map.Entry<Integer, IIterator> entry : tabularIterators.entrySet()) {
            MDTabularIterator iterator = (MDTabularIterator) entry.getValue();
            long count = iterator.getRowCount();

            // Edges with no rows are skipped rather than multiplied in, so an empty edge does not
            // zero the whole cell count. For example, edge row counts 3, 0 and 4 give 12 cells.
            if (0 == count) {
                continue;
            }

            // The first non-empty edge seeds the product. If no edge has rows, the count stays 0
            // and the cell iterator yields nothing.
            if (0 == cellCount) {
                cellCount = count;
            } else {
                cellCount *= count;
            }
        }

        return new NoDataModeCellIterator(xDataContext, cellCount);
    }
    /**
     * See the base class for the description.
     */
    @Override
    public ITuple getSlicer() {
        // should never get here
        throw new UnsupportedOperationException();
    }
    /**
     * See superclass for description.
     */
    @Override
    public XScrollableCellIterator getScrollableV5CellIterator() {
        // should never get here
        throw new UnsupportedOperationException();
    }
    /**
     * See superclass for description.
     */
    @Override
    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge cord) {
        // should never get here
        throw new UnsupportedOperationException();
    }
    /**
     * See superclass for description.
     */
    @Override
    public XCellIterator getV5CellIterator() {
        // should never get here
        throw new UnsupportedOperationException();
    }
    /**
     * See superclass for description.
     */
    @Override
    public XIterator getV5EdgeIterator(RSAPIEdge cord) {
        IIterator iterator = getTabularIterator(cord);
        // Registered by edge ordinal so that getV5EdgeSize and getScrollableCellIterator can find
        // this iterator later. Requesting the same edge again replaces the earlier entry.
        tabularIterators.put(cord.getOrdinal(), iterator);

        return new V5OnHybridEdgeIterator(getDataContext(), nodeId, cord, iterator);
    }
    /**
     * See base class.
     */
    @Override
    public long getV5EdgeSize(RSAPIEdge cord) {
        // Only an edge already opened through getV5EdgeIterator has an entry here.
        MDTabularIterator iterator = (MDTabularIterator) tabularIterators.get(cord.getOrdinal());

        return iterator.getRowCount();
    }
    private NoDataModeRowSet getAxisRowset(int thePositionalOrder) {
        return new NoDataModeRowSet(dataset, thePositionalOrder);
    }
    /**
     * An iterator which consumes the axis iterator of one edge of the
     * hybrid result set and returns the rows composed on that axis.
     */
    private final class MDTabularIterator extends XTabularIterator {
        private XIterator axisIterator;
        private List<IValue> rowItems = new ArrayList<IValue>();
        private List<IValue> measures = new ArrayList<IValue>();
        private IRow resultRow = null;

        /**
         * Constructor.
         *
         * @param theEdge  The edge this iterator will read from.
         * @param theContext  The Data Context.
         * @param theNodeId  The node Id.
         */
        MDTabularIterator(
                RSAPIEdge              theEdge,
                XDataContext            theContext,
                Integer                 theNodeId) {
            super(theContext, theNodeId);

            try {
                 // The axis is chosen by the edge's positional ordinal, while the registry above
                 // is keyed by getOrdinal.
                 axisIterator = NoDataModeHybridResultSet.this.getAxisIterator(theEdge.getPositionalOrdinal());
            } catch (RuntimeException e) {
                // Releases this partly built iterator before the failure propagates, and the
                // original exception is rethrown unchanged.
                release();
                throw e;
            }
        }
        /**
         * See the base class for the description.
         */
        @Override
        public Object nextImpl() {
            // Both lists are reused across rows, so they are cleared first; otherwise values from
            // the previous tuple would leak into this row.
            rowItems.clear();
            measures.clear();

            List<IValue>axisTuple = (List<IValue>) axisIterator.next();

            // A null tuple from the axis iterator marks the end of the edge and ends this iterator
            // too.
            if (null == axisTuple) {
                return null;
            }

            // ContextValue entries are treated as measures and everything else as row items.
            // Measures are always placed after all row items in the built row.
            for (IValue value: axisTuple) {
                if (value instanceof ContextValue) {
                    measures.add(value);
                } else {
                    rowItems.add(value);
                }
            }

            resultRow = constructRow();

            return resultRow;
        }
        /**
         * See the base class for the description.
         */
        @Override
        public void release() {
        }

        private IRow constructRow() {
            int membersOnRow = rowItems.size();
            int measuresOnRow = measures.size();
            // Members come first and then measures. For example, 2 members and 1 measure give 3
            // slots, with the measure at index 2.
            IValue[] values = new IValue[membersOnRow + measuresOnRow];
            IRow aRow = DataValueFactory.createRowValue(values);

            for (int i = 0; i < membersOnRow; ++i) {
                IValue aValue = rowItems.get(i);

                if (aValue instanceof ContextMember) {
                    // line items should be immutable
                    values[i] = aValue;
                } else {
                    // in case the value is a part of a lookup then
                    // it has to be copied
                    values[i] = (IValue) aValue.copy();
                }
            }

            // Walks the measure list in step with the slots that follow the members.
            int listIndex = 0;

            for (int i = membersOnRow; i < values.length; ++i) {
                ContextValue aValue = (ContextValue) measures.get(listIndex++);
                // values in the context space get deleted
                values[i] = (IValue) aValue.copy();
            }

            return aRow;
        }

        @Override
        public long getRowCount() {
            // The cast holds because getAxisIterator here always creates a NoDataModeAxisIterator.
            NoDataModeAxisIterator iterator = (NoDataModeAxisIterator) axisIterator;
            return iterator.getRowCount();
        }
    }
    /**
     * See base class for description.
     */
    @Override
    public void optimizeCache(LinkedStack<CacheHints> hints) {}
    /**
     * See base class for description.
     */
    @Override
    public boolean isCaching() {
        // Nothing is cached; every row and cell is produced on demand.
        return false;
    }
    /**
     * See base class for description.
     */
    @Override
    public void releaseImpl() {}
}
