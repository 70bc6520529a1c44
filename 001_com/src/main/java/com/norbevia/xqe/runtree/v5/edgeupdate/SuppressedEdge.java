/*
 * Suppression for a general edge identified by its ordinal in the suppression view. Its size is
 * the view's updated row count for that edge, and setupNewOrdinals lists the indexes the view
 * leaves unmarked.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdge;

final class SuppressedEdge extends AbstractXSuppressEdge
{
    private int mEdgeOrdinal;
    
    SuppressedEdge(RSAPIEdge edge, IV5ResultSet baseResultSet, XSuppressionView suppressionView, int edgeOrdinal) {
        // Always reports a measure rowset to the base class.
        super(edge, baseResultSet, true, suppressionView);
        mEdgeOrdinal = edgeOrdinal;
        mUpdatedNumRows = mSuppressionView.getUpdatedNumEdgeRows(edgeOrdinal);
        mNewOrdinals = new long[(int) mUpdatedNumRows];
    }
    
    /**
     * Determine new ordinals on this edge post suppression.
     */
    @Override
    public void setupNewOrdinals(){
        
        boolean[] edgeView = mSuppressionView.getEdgeView(mEdgeOrdinal);
       
        int start = 0;
        // Unmarked positions are written in order; a view of {false, true, false} gives {0, 2}.
        for (int i =0; i < edgeView.length; i++) {
            if (!edgeView[i]) {
                mNewOrdinals[start] = i;
                start++;
            }
        }
    }

}
