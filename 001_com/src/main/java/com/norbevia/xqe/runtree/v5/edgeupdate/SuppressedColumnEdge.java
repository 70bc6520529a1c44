package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;

/**
 * Suppression for the column edge of a list. Whether columns can really be suppressed depends on a
 * measure rowset being present.
 */
final class SuppressedColumnEdge extends AbstractXSuppressEdge
{
    boolean mHasMeasureColumn = false;
    
    SuppressedColumnEdge(RSAPIEdge edge, IV5ResultSet baseResultSet, boolean hasMeasureRowset, XSuppressionView suppressionView) {
        super(edge, baseResultSet, hasMeasureRowset, suppressionView);
        initialize();
    }
    private void initialize() {
        // With more than one edge, the flag given by the caller decides whether measure-driven
        // counts are used. With a single edge, the edge's own rowsets decide.
        if (mSuppressionView.getNumEdges() > 1) {
            // the view is on top of A * Q
            if (mHasMeasureRowset) {
                // we have measure on top of list.
                mUpdatedNumRows = mSuppressionView.getUpdatedNumCol();
            } else {
                // I need to figure out which columns are suppressed with measures.
                // if all the measures for a column are suppressed, I should suppress them.
                mUpdatedNumRows = mSuppressionView.getNumColumns();
                
                // listSuppressionView is on top of the fact table
                // and should be on top of columns now.
                for (int i = 0; i < mUpdatedNumRows; i++) {
                    // With no measures, every column is kept, so all column flags are cleared.
                    // setupNewOrdinals then writes all of them.
                    mSuppressionView.getColumnsView()[i] = false;
                }
            }
            // This must match the number of false flags in getColumnsView(), or setupNewOrdinals
            // overruns or leaves trailing zeros.
            mNewOrdinals = new long[(int) mUpdatedNumRows];
        } else {
            // the view is on top of Q.
            // if it has any measure on top of it, I can figure out the suppressed
            // columns.
            determineIfListHasMeasure(getEdge());
            if (mHasMeasureColumn) {
                // we have measure on top of list.
                mUpdatedNumRows = mSuppressionView.getUpdatedNumRow();
            } else {
                // I need to figure out which columns are suppressed with measures.
                // if all the measures for a column are suppressed, I should suppress them.
                mUpdatedNumRows = mSuppressionView.getNumRows();
                
                // listSuppressionView is on top of the fact table
                // and should be on top of columns now.
                for (int i = 0; i < mSuppressionView.getNumRows(); i++) {
                    // The loop runs to getNumRows() but clears column flags, so the columns view
                    // must be at least that long.
                    mSuppressionView.getColumnsView()[i] = false;
                }
            }
            mNewOrdinals = new long[(int) mUpdatedNumRows];
        }
    }
    
    private void determineIfListHasMeasure(RSAPIEdge columnEdge) {
        mHasMeasureColumn = false;
        // get the rowsets on the edge and see if any is a measure.
        RSAPIEdgeRowset[] rowSets = columnEdge.getRowsets();
        for (RSAPIEdgeRowset rs : rowSets) {
            // The loop stops at the first measure rowset. An edge with no rowsets leaves the flag
            // false.
            mHasMeasureColumn = rs.isMeasureRowSetForList();
            if (mHasMeasureColumn) {
                break;
            }
        }
    }
    /**
     * @see com.norbevia.xqe.runtree.v5.edgeupdate.AbstractXSuppressEdge#setupNewOrdinals()
     */
    @Override
    public void setupNewOrdinals() {
        
        // Collect the ordinals of the columns that are not suppressed.
        int start = 0;
        // The kept ordinals are packed in ascending order. For flags [F,T,F] the result is [0,2].
        for (int i =0; i < mSuppressionView.getColumnsView().length; i++) {
            if (!mSuppressionView.getColumnsView()[i]) {
                mNewOrdinals[start] = i;
                start++;
            }
        }
    }    

}
