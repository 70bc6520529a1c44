package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextMemberWrapper;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.ContextValueWrapper;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedCellIterator;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedEdgeIterator;
import com.ibm.norbevia.xqe.resultsdk.IPostProcessingFilter;

import java.util.Iterator;
import java.util.List;

/**
 * XV5ExternalResultSet
 * 
 * This class represents an in-flight result set, which is filtered through external customer code. It represents data
 * within the environment or real result set, similar to a hybrid.
 * 
 */
public final class XV5ExternalResultSet extends AbstractXV5EdgeUpdateResultSet
{
    private final String                   mRequestID;
    protected XEdgeUpdateForResult         mEdgeUpdateSpecs;

    private IPostProcessingFilter          mPostProcessingFilter;

    /**
     * XV5ExternalResultSet constructor
     * 
     * @param context
     * @param V5ExternalUpdate
     * @param sourceResultSet
     * @param edgeUpdateSpecs
     * @param postProcessingFilter
     * @param requestID
     */
    XV5ExternalResultSet(final XDataContext context, final AbstractXV5EdgeUpdate V5ExternalUpdate, final IV5ResultSet sourceResultSet,
            final XEdgeUpdateForResult edgeUpdateSpecs, final IPostProcessingFilter postProcessingFilter, final String requestID)
    {
        super(context, V5ExternalUpdate, sourceResultSet);
        // The suppression view is built right after the base constructor so it sees the base
        // result set and edges set up there.
        mSuppressionView = new XSuppressionView(getBaseResultSet(), mEdges);
        mPostProcessingFilter = postProcessingFilter;
        mRequestID = requestID;
        mEdgeUpdateSpecs = edgeUpdateSpecs;
    }

    protected void initialize(final IV5ResultSet sourceResultSet)
    {
        // nothing to do
    }

    @Override
	public void releaseImpl()
    {
        // The filter is released once for this request and then cleared, so a second release call
        // does not reach the filter again.
        if( mPostProcessingFilter != null )
        {
            mPostProcessingFilter.release(mRequestID);
            mPostProcessingFilter = null;
        }
        // Filter release comes before the base release, while the request id still refers to live
        // state.
        super.releaseImpl();
    }

    @Override
    public XCellIterator getV5CellIterator()
    {
        // Cells are always mapped over the base set's scrollable iterator, even for the
        // forward-only variant, so updated values are seen in both.
        return new V5ScrollableMappedCellIterator(getDataContext(), this, getBaseResultSet().getScrollableV5CellIterator(), getId());
    }

    @Override
    public XScrollableCellIterator getScrollableV5CellIterator()
    {
        return new V5ScrollableMappedCellIterator(getDataContext(), this, getBaseResultSet().getScrollableV5CellIterator(), getId());
    }



    @Override
    public RowValue processV5Row(final RSAPIEdge edge, final long iRow, final RowValue rowValue)
    {
        // A null row has no columns to update and is passed through unchanged.
        if (rowValue != null) // Only need to process non-empty rows
        {
            int edgeNumber = edge.getPositionalOrdinal();
            // find the right spec list for this edge
            XEdgeUpdateForResult.XEdgeUpdateSpecForEdge edgeUpdates = mEdgeUpdateSpecs.getSpecsForEdge(edgeNumber);

            // An edge with no specs or a row with no specs returns the row as is; only rows named
            // in a spec are touched.
            if (edgeUpdates != null)
            {
                // find the update specs for this row, if there are any.
                List<XEdgeUpdateSpec> rowUpdates = edgeUpdates.getSpecsForRow(iRow);

                if (rowUpdates != null)
                    updateV5Row(rowValue, rowUpdates);
            }
        }
        return rowValue;
    }

    private void updateV5Row(RowValue rowValue, List<XEdgeUpdateSpec> rowUpdates)
    {

        // Specs are applied in list order; several specs on one row may hit the same column, which
        // is why existing wrappers are reused.
        for (XEdgeUpdateSpec updateSpec : rowUpdates)
        {
            if (updateSpec != null)
            {
                // find the right item in the rowvalue
                ContextBase column = null;
                IValue[] columns = rowValue.getColumns();
                int columnIndex;
                // A column matches when both its rowset id and data item index equal the spec's;
                // the first match wins.
                for (columnIndex = 0; columnIndex < columns.length; columnIndex++)
                {
                    ContextBase rowColumn = (ContextBase) columns[columnIndex];
                    // Columns without a rowset can never match and are skipped.
                    if (rowColumn.getRowset() != null && rowColumn.getRowset().getRowsetId() == updateSpec.getRowsetId()
                            && rowColumn.getDataItemIndex() == updateSpec.getDataItemIndex())
                    {
                        column = rowColumn;
                        break;
                    }
                }

                // If no item was found, try a GBM.
                if (column == null)
                {
                    boolean gbmFound = false;
                    // Only the first matching group body measure across all member columns is
                    // updated; a spec that matches nothing here is silently ignored.
                    for (int i = 0; i < columns.length && !gbmFound; i++)
                    {
                        ContextBase rowColumn = (ContextBase) columns[i];
                        if (rowColumn.contextIsAMember())
                        {
                            ContextMember contextMember = (ContextMember) rowColumn;
                            // Members without group body measures cannot hold the target value.
                            if (!contextMember.hasGroupBodyMeasures())
                                continue;
                            for (Iterator nextGBM = contextMember.getGroupBodyMeasures().iterator(); nextGBM.hasNext();)
                            {
                                ContextValue gbmValue = (ContextValue) nextGBM.next();
                                if (gbmValue.getRowset() != null && gbmValue.getRowset().getRowsetId() == updateSpec.getRowsetId()
                                        && gbmValue.getDataItemIndex() == updateSpec.getDataItemIndex())
                                {
                                    // found the GBM that corresponds to this rowset+dataitem spec, add a new value
                                    // wrapper to the
                                    // member with the single updated value

                                    ContextValueWrapper valueWrapper = null;
                                    // Reusing an existing wrapper keeps earlier updates from other
                                    // specs instead of wrapping a wrapper.
                                    if (gbmValue instanceof ContextValueWrapper)
                                    {
                                        // a GBM value may be processed more than once.
                                        valueWrapper = (ContextValueWrapper) gbmValue;
                                    }
                                    else
                                    {
                                        valueWrapper = new ContextValueWrapper(gbmValue);
                                    }
                                    // The wrapper is registered on the member before its value is
                                    // updated.
                                    contextMember.addValueOfGroupBodyMeasure(valueWrapper);
                                    valueWrapper.updateV5Row(updateSpec);

                                    gbmFound = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // if this value is on a member as well, wrap the member as well.
                    if (column.contextIsAMember())
                    {
                        ContextMemberWrapper wrapper = null;
                        // An already-wrapped member is updated in place; otherwise the new wrapper
                        // replaces the column at the same index.
                        if (column instanceof ContextMemberWrapper)
                        {
                            wrapper = (ContextMemberWrapper) column;
                        }
                        else
                        {
                            ContextMember m = (ContextMember) column;
                            wrapper = new ContextMemberWrapper(m);
                            rowValue.setColumn(columnIndex, wrapper);
                        }
                        wrapper.updateV5Row(updateSpec);
                    }
                    // A column may be both a member and a value, so both checks run and both
                    // wrappers can apply.
                    if (column.contextIsAValue())
                    {
                        // wrap the value with the updated value.
                        ContextValueWrapper valueWrapper = null;
                        // The value check reads the original column object, so if the member
                        // branch replaced the column this wrapper is built over the unwrapped
                        // object.
                        if (column instanceof ContextValueWrapper)
                        {
                            valueWrapper = (ContextValueWrapper) column;
                        }
                        else
                        {
                            ContextValue v = (ContextValue) column;
                            valueWrapper = new ContextValueWrapper(v);
                            rowValue.setColumn(columnIndex, valueWrapper);
                        }
                        valueWrapper.updateV5Row(updateSpec);
                    }
                }
            }
        }
    }

    /**
     * getV5EdgeIterator
     * 
     * Returns an edge iterator over the specified edge. This may be optimized if the edge has no updates or suppression.
     * 
     * @param edge the edge to iterate
     * @return the edge iterator
     */
    @Override
    public XIterator getV5EdgeIterator(final RSAPIEdge edge)
    {
        // The positional ordinal indexes the suppressed-edge array, so it must be within the
        // dataset's edge count.
        int edgeNum = edge.getPositionalOrdinal();
        // If we have no udpate specs for this edge, eliminate the rest of this overhead
        if (mSuppressedEdges[edgeNum] == null && mEdgeUpdateSpecs.getSpecsForEdge(edgeNum) == null)
        {
            // With no suppression and no update spec the base iterator is returned directly,
            // skipping the mapping layer.
            return getBaseResultSet().getV5EdgeIterator(edge);
        }
        return new V5ScrollableMappedEdgeIterator(getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator(edge), getId());
    }

    /**
     * getScrollableV5EdgeIterator
     * 
     * Returns an edge iterator over the specified edge. This may be optimized if the edge has no updates or suppression.
     * 
     * @param edge the edge to iterate
     * @return the edge iterator
     */
    @Override
    public IScrollableIterator getScrollableV5EdgeIterator(final RSAPIEdge edge)
    {
        // Same shortcut as the forward-only edge iterator: unmapped edges go straight to the base
        // result set.
        int edgeNum = edge.getPositionalOrdinal();
        // If we have no udpate specs for this edge, eliminate the rest of this overhead
        if (mSuppressedEdges[edgeNum] == null && mEdgeUpdateSpecs.getSpecsForEdge(edgeNum) == null)
        {
            return getBaseResultSet().getScrollableV5EdgeIterator(edge);
        }
        return new V5ScrollableMappedEdgeIterator(getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator(edge), getId());
    }

}
