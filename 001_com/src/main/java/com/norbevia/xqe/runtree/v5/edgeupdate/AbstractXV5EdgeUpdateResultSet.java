/*
 * Wraps a base V5 result set and presents its edges after some positions have been suppressed. It
 * keeps one suppression object per edge in mSuppressedEdges, indexed by positional ordinal. Edges
 * whose slot is null pass sizes and iterators straight through to the base result, while
 * suppressed edges report their reduced size and hand out mapped iterators over the base edge. The
 * suppression view marks positions when one of the setup methods is called, and
 * setupNewOrdinalsOnSuppressedAxis must then run so each suppressed edge fills its ordinal table
 * before mapV5EdgeOrdinal reads it. A base cell iterator is opened lazily and released with this
 * result set.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.v5.V5ResultSet;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedEdgeIterator;

import java.util.List;

public abstract class AbstractXV5EdgeUpdateResultSet extends V5ResultSet {
    
        
    /**
     * One slot per edge, indexed by RSAPIEdge positional ordinal; a null slot means that edge is
     * not suppressed.
     */
    protected AbstractXSuppressEdge[] mSuppressedEdges;
    protected int mNumEdges;
    protected int[] axisOrdering;
    /**
     * Created on first use by getBaseCellIterator and closed in releaseImpl.
     */
    XScrollableCellIterator mBaseCellIterator;
    protected XSuppressionView mSuppressionView;

    /**
     * Constructor for the ResultSet.
     */
    public AbstractXV5EdgeUpdateResultSet(XDataContext theDataContext, AbstractXV5EdgeUpdate xV5EdgeUpdate, IV5ResultSet v5ResultSet) {
        super(theDataContext, xV5EdgeUpdate, v5ResultSet);
        
        initialize();
    }
    
    /**
     * Initialize various arrays needed in this class. 
     */
    protected void initialize() {
        
        // Sized from the superclass edge array so every positional ordinal has a slot; all slots
        // start as null.
        mNumEdges = mEdges.length;
        mSuppressedEdges = new AbstractXSuppressEdge[mNumEdges];
        mBaseCellIterator = null;
    }    
    
    /**
     * The tabular rowset info comes only from an XResultSetBase base; any other base type yields
     * null.
     */
    @Override
    public IRowsetInfo getTabularRowsetInfo() {
        // Return the suppressed col info from base V5 result if we have one.
        // It could be null, but that is OK. This will handle re-direct and conventional suppression.

        if (mBaseV5ResultSet instanceof XResultSetBase) {
            return ((XResultSetBase) mBaseV5ResultSet).getTabularRowsetInfo();
        } 
        
        return null;
    }
    
    /**
     * Returns the size of the specified edge. If V5 is suppressed then use the suppressed edge's size.
     * 
     * @see com.norbevia.xqe.resultset.interfaces.IV5ResultSet#getV5EdgeSize(com.norbevia.xqe.rsapi.RSAPIEdge)
     */
    @Override
    public long getV5EdgeSize(RSAPIEdge edge) {
        
        int edgeNum = edge.getPositionalOrdinal();
        if (mSuppressedEdges[edgeNum] == null) {
            // No suppression.
            return getUnsuppressedEdgeSize(edgeNum);
        }

        return mSuppressedEdges[edgeNum].getNumRows();
        
    }

    /**
     * Map old ordinal to the new ordinal.
     * 
     * @see com.norbevia.xqe.resultset.interfaces.IV5ResultSet#mapV5EdgeOrdinal(com.norbevia.xqe.rsapi.RSAPIEdge,
     *      long)
     */
    @Override
    public long mapV5EdgeOrdinal(RSAPIEdge edge, long oldOrdinal) {
        
        // Ordinals below the suppressed size are looked up in the table of kept ordinals; higher
        // ones are shifted past the unsuppressed size. For example, with kept ordinals {0, 2, 4}
        // and an unsuppressed size of 5, ordinal 1 maps to 2 and ordinal 4 maps to 4 - 3 + 5 = 6.
        int edgeNum = edge.getPositionalOrdinal();
        if (mSuppressedEdges[edgeNum] != null) {
            long suppressedSize = mSuppressedEdges[edgeNum].mNewOrdinals.length;
            long unsuppressedSize = getUnsuppressedEdgeSize(edgeNum);
            if (oldOrdinal >= suppressedSize) {
                // Get it from the end where unsuppressed rows are.
                return oldOrdinal - suppressedSize + unsuppressedSize;
            } else {
                return mSuppressedEdges[edgeNum].mNewOrdinals[(int) oldOrdinal];
            }
        }
        return oldOrdinal;
    }
    
    /**
     * @param edgeNum
     * @return the number of rows of the edge before suppression
     */
    long getUnsuppressedEdgeSize(int edgeNum) {
        // Reads the row count from the suppression view, so it counts rows before any were
        // removed.
        return mSuppressionView.getNumEdgeRows(edgeNum);
    }
    

    @Override
    public void releaseImpl() {
        // Nulling the field after release keeps a later release from closing it twice and lets
        // getBaseCellIterator open a fresh one.
        if (mBaseCellIterator != null) {
            mBaseCellIterator.release();
            mBaseCellIterator = null;
        }
        super.releaseImpl();
    }
    
    /**
     * Each suppressed edge rebuilds its kept-ordinal table from the current view, so this must
     * follow any change to the suppression flags.
     */
    protected void setupNewOrdinalsOnSuppressedAxis() {
        
        for (int i = 0; i < mNumEdges; i++) {
            if (mSuppressedEdges[i] != null) {
                mSuppressedEdges[i].setupNewOrdinals();
            }
        }
    }
    
    /**
     * @see com.norbevia.xqe.runtree.v5.V5ResultSet#getV5EdgeIterator(com.norbevia.xqe.rsapi.RSAPIEdge)
     */
    @Override
    public XIterator getV5EdgeIterator(RSAPIEdge edge) {
        
        int edgeNum = edge.getPositionalOrdinal();
        if (mSuppressedEdges[edgeNum] == null) {
            return getBaseResultSet().getV5EdgeIterator(edge);
        }
        // A suppressed edge gets a mapped iterator built over the base edge's scrollable iterator,
        // together with this result set and its node id.
        return new V5ScrollableMappedEdgeIterator(getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator(edge), getId());        
    }
    
    /**
     * @see com.norbevia.xqe.runtree.v5.V5ResultSet#getScrollableV5EdgeIterator(com.norbevia.xqe.rsapi.RSAPIEdge)
     */
    @Override
    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge) {
        
        int edgeNum = edge.getPositionalOrdinal();
        if (mSuppressedEdges[edgeNum] == null) {
            return getBaseResultSet().getScrollableV5EdgeIterator(edge);
        }
        return new V5ScrollableMappedEdgeIterator(getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator(edge), getId());        
    }
    
    public Integer getId() {
        return mNode.getId();
    }
    
    public void setupValueBasedSuppression(List<XSuppressSpec> suppressSpecs, boolean checkForSpacers) {
        // If the view fails partway, this result set is released before the exception is rethrown,
        // so its resources are not left open.
        try {
            mSuppressionView.setupValueBasedSuppression(this, suppressSpecs, checkForSpacers);
        }
        catch (RuntimeException ex) {
            release();
            throw ex;
        }
}
    
    public void setupOrdinalBasedSuppression(List<XSuppressByOrdinalSpec> suppressSpecs) {
        try {
            mSuppressionView.setupOrdinalBasedSuppression(this, suppressSpecs);
        }
        catch (RuntimeException ex) {
            release();
            throw ex;
        }        
    }
    
    XScrollableCellIterator getBaseCellIterator() {
        // Opened once from the base result and then reused by every caller.
        if (mBaseCellIterator == null) {
            mBaseCellIterator = getBaseResultSet().getScrollableV5CellIterator(); 
        }
        return mBaseCellIterator;
    }

}
