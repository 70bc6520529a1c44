package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdge;

/**
 * Base for per-edge suppression state. A subclass sets mUpdatedNumRows and sizes mNewOrdinals to
 * it, then setupNewOrdinals fills mNewOrdinals with the surviving old ordinals in ascending order.
 */
abstract class AbstractXSuppressEdge {    
    
    private RSAPIEdge mEdge;
    protected long mUpdatedNumRows; // TODO Change this to a method instead of variable.
    /**
     * Entry i is the old ordinal shown at new position i. The length must equal mUpdatedNumRows,
     * or the fill loops overrun.
     */
    protected long[] mNewOrdinals;
    protected boolean mHasMeasureRowset;
    
    protected XSuppressionView mSuppressionView;
    
    /**
     * Get the number of rows in this edge.
     * 
     * @return The number of rows in this edge.
     */
    public long getNumRows(){
        // This is zero until a subclass constructor assigns mUpdatedNumRows.
        return mUpdatedNumRows;
    }
    
    /**
     * 
     * @param edge - the v5edge that is being suppressed
     * @param baseResultSet - the base V5 result on top of which we need to do supression. 
     *                          If this is a tabular result then it cannot be the final V5 result.
     * @param hasMeasureRowset - whether the edge has a measure rowset
     * @param suppressionView - the view holding the suppression state
     */
    protected AbstractXSuppressEdge(RSAPIEdge edge, IV5ResultSet baseResultSet, boolean hasMeasureRowset, XSuppressionView suppressionView) {
        // May not be completely initialized yet.
        setEdge(edge);
        mHasMeasureRowset = hasMeasureRowset;
        mSuppressionView = suppressionView;    
    }    
    
    /**
     * Subclass needs to implement this method to determine the new ordinals for 
     * this axis.
     */
    protected abstract void setupNewOrdinals();

    /**
     * @param edge The edge to set.
     */
    public void setEdge(RSAPIEdge edge) {
        this.mEdge = edge;
    }

    /**
     * @return Returns the edge.
     */
    public RSAPIEdge getEdge() {
        return mEdge;
    }
    
}
