/*
 * Result set for XV5Suppress that orders the base result set's edges by ordinal and decides from
 * that order whether the layout is column-major. It builds the XSuppressionView from both, and
 * cell iteration maps the base scrollable cell iterator through this result set.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedCellIterator;

import java.util.Arrays;

public final class XV5SuppressResultSet extends AbstractXV5EdgeUpdateResultSet 
{
	boolean isColumnMajorOrder = false;
	
    XV5SuppressResultSet(XDataContext context, AbstractXV5EdgeUpdate xV5EdgeUpdate, IV5ResultSet sourceResultSet) {
        super(context, xV5EdgeUpdate, sourceResultSet);
		// setMdxEdgeOrder must run first, because isColumnMajorOrder reads axisOrdering and the
		// suppression view needs both.
		setMdxEdgeOrder();        
		isColumnMajorOrder = isColumnMajorOrder();
        mSuppressionView = new XSuppressionView(getBaseResultSet(), mEdges, axisOrdering, isColumnMajorOrder, mHasMeasureRowset);
    }

    /**
     * Fills axisOrdering with the edge indexes sorted by edge ordinal.
     */
    private void setMdxEdgeOrder() {
        
        int[] v5EdgeOrdering = new int[mNumEdges];
		axisOrdering = new int[mNumEdges];
        
        for (int edgeNum = 0; edgeNum < mEdges.length; edgeNum++) {
            RSAPIEdge edge = mEdges[edgeNum];
            v5EdgeOrdering[edgeNum] = edge.getOrdinal();
        }
        		
        Arrays.sort(v5EdgeOrdering);
        
        // Each sorted ordinal is mapped back to its edge index. For example, ordinals [5, 2, 9]
        // sort to [2, 5, 9], giving axisOrdering [1, 0, 2]. When two edges share an ordinal, both
        // positions get the higher index, since later matches overwrite earlier ones.
        for (int i = 0; i < v5EdgeOrdering.length; i++) {
        	for (int j = 0; j < mEdges.length; j++) {
	            if (mEdges[j].getOrdinal() == v5EdgeOrdering[i]) {
	                axisOrdering[i] = j;
	            }
	        }
        }
    }
    
    private boolean isColumnMajorOrder()
    {
		boolean isAnsSpec = false;
		
		if (axisOrdering.length > 1)
		{	
			// Because && binds tighter than ||, this is true when edge 2 comes first, or when edge
			// 1 is followed by edge 0. For example, [1, 0] and [2, 0, 1] give true and [0, 1]
			// gives false; fewer than two edges gives false.
			if (axisOrdering[0] == 2 || axisOrdering[0] == 1 && axisOrdering[1] == 0)
			{
				isAnsSpec = true;
			}
		}
		return isAnsSpec;
    }


    /**
     * Calls super.releaseImpl(). 
     */
    @Override
    public void releaseImpl()
    {
        super.releaseImpl();
    }

    /**
     * @return V5ScrollableMappedCellIterator
     */
    @Override
    public XCellIterator getV5CellIterator() 
    {
        // Each call wraps a new scrollable cell iterator from the base result set, and both
        // getters build the same iterator type.
        return new V5ScrollableMappedCellIterator(getDataContext(), this,
            getBaseResultSet().getScrollableV5CellIterator(), getId());        
    }
        
    /**
     * @return XScrollableCellIterator
     */
    @Override
    public XScrollableCellIterator getScrollableV5CellIterator() 
    {
        return new V5ScrollableMappedCellIterator(getDataContext(), this,
            getBaseResultSet().getScrollableV5CellIterator(), getId());        
    }
	
}
