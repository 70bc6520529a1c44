/*
 * Suppression for the row edge, sized from the suppression view's row flags. Without a measure
 * rowset every row flag is cleared, so all rows are kept and the ordinal table becomes 0 to n-1.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdge;

final class SuppressedRowEdge extends AbstractXSuppressEdge
{
    SuppressedRowEdge(RSAPIEdge edge, IV5ResultSet baseResultSet, boolean hasMeasureRowset, XSuppressionView suppressionView) {
        super(edge, baseResultSet, hasMeasureRowset, suppressionView);
        if (mHasMeasureRowset) {
            // With a measure rowset the size is the view's count of rows left after suppression.
            mUpdatedNumRows = mSuppressionView.getUpdatedNumRow();
        } else {
            mUpdatedNumRows = mSuppressionView.getNumRows();
            // Without a measure rowset no row is suppressed.
            for (int i = 0; i < mUpdatedNumRows; i++) {
                mSuppressionView.getRowsView()[i] = false;
            }
        }
        mNewOrdinals = new long[(int) mUpdatedNumRows];
    }
    
    /**
     * @see com.norbevia.xqe.runtree.v5.edgeupdate.AbstractXSuppressEdge#setupNewOrdinals()
     */
    @Override
    public void setupNewOrdinals() {
        
        // Collect the ordinals of the rows that are not suppressed.
        int start = 0;
        // The number of unmarked flags must not exceed mUpdatedNumRows, or the write into
        // mNewOrdinals runs past its end.
        for (int i =0; i < mSuppressionView.getRowsView().length; i++) {
            if (!mSuppressionView.getRowsView()[i]) {
                mNewOrdinals[start] = i;
                start++;
            }
        }
    }    
}
