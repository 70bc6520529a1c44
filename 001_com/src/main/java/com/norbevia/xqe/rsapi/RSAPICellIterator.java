/*
 * Walks the cross product of edge coordinates like an odometer, with edge 0 changing fastest, and
 * yields one reused RSAPICell for each position. At each position it asks the outermost non-empty
 * edge for the cell ordinal, looks that ordinal up in the result set's cell iterator, and fills in
 * the coordinates and a running row number. hasNext and next both call positionOnNextRow, and a
 * three-state flag keeps repeated hasNext calls on the same cell while next advances only after a
 * cell has been handed out. Empty edges are skipped and reported with coordinate -1.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.xqejapi.IRSAPICellIterator;

public class RSAPICellIterator implements IRSAPICellIterator, IReleasable {

    /**
     * INITIAL means nothing has been positioned yet, NOT_READ means a cell is positioned but not
     * yet returned by next, and READ means the next call must advance first.
     */
    private static final int NEXT_CELL_INITIAL = 0;
    private static final int NEXT_CELL_NOT_READ = 1;
    private static final int NEXT_CELL_READ = 2;
    
    
    
    private int mNextCellRead;
    private XScrollableCellIterator mHResultSetCellIterator;
    private RSAPICell mCell;
    private int mRowNumber;
    /**
     * Becomes true once every edge is exhausted or no cells exist, and stays true until reset.
     */
    private boolean mEodEncountered;
    /**
     * Holds either the shared mCell or null at end of data.
     */
    private RSAPICell mNextCell;
    
    private int mNumEdges;
    private RSAPIEdgeCoordinates [] mEdgeCoordinates;       
    /**
     * Holds true for each edge whose iterator reports an empty edge; those edges have no
     * coordinates object.
     */
    private boolean []mEmptyEdges;
    /**
     * Holds the highest index among the non-empty edges; it stays 0 if every edge is empty.
     */
    private int mOuterMostEdge;
    private boolean mAllowNonNumericCellValues;
    
    /**
     * The arrays are parallel and indexed by edge, and numCoordinates may be null. resultSet may
     * also be null, in which case cells carry only coordinates and ordinals.
     */
    public RSAPICellIterator(RSAPIDataset dataset, RSAPIResultSet resultSet, int startRowNumbers[], int numRows[], int numCoordinates[], RSAPIEdgeIterator [] edgeIterators)
    {
        RSAPICellRowset cellRowset = dataset.getCellRowset();
        try{

            loadConfigurationSettings(dataset.getAllowNonNumericCellValue());
            // Must run before the loop because it sets mOuterMostEdge, which the loop uses to flag
            // the outermost edge.
            mEmptyEdges = identifyEmptyEdges(edgeIterators);

            mNumEdges = edgeIterators.length;
            mNextCellRead = NEXT_CELL_INITIAL;
            if (resultSet!=null)
                mHResultSetCellIterator = resultSet.getCellIterator();
            mCell = new RSAPICell(cellRowset,mNumEdges);
            mEdgeCoordinates = new RSAPIEdgeCoordinates[mNumEdges];
            RSAPIEdgeCoordinates priorEdgeInfo = null;
            for (int i=0; i< mNumEdges; i++ ) {
                if( isEdgeEmpty(i)) continue;
                // When no coordinate counts are given, -1 is passed for each edge.
                if (numCoordinates == null)
                    mEdgeCoordinates[i]= new RSAPIEdgeCoordinates(resultSet, edgeIterators[i], i == mOuterMostEdge, startRowNumbers[i], numRows[i],-1,priorEdgeInfo);
                else
                    mEdgeCoordinates[i]= new RSAPIEdgeCoordinates(resultSet, edgeIterators[i], i == mOuterMostEdge, startRowNumbers[i], numRows[i],numCoordinates[i],priorEdgeInfo);

                // Each non-empty edge receives the coordinates of the previous non-empty edge,
                // which chains the edges so the outermost one can compute a combined ordinal.
                priorEdgeInfo = mEdgeCoordinates[i];
            }

            reset();
            
            
            // If there are no cells and no pipeline, iteration ends at once, unless the dataset
            // asks for empty cells, in which case every coordinate combination is still produced.
            boolean isPipelining = this.mHResultSetCellIterator != null && this.mHResultSetCellIterator.hasPipelineIterator();   
            if(mHResultSetCellIterator != null && !isPipelining && !mHResultSetCellIterator.hasNext()) {
                mEodEncountered =  !dataset.getIncludeEmptyCells();
            }
        } catch(RuntimeException e){
            this.release();
            throw e;
        }
    }
    
    
    private boolean isEdgeEmpty(int position) {
        return  mEmptyEdges[position];
    }
    /**
     * A null iterator counts as not empty. For example, the flags [false, true, false, true] give
     * an outermost edge of 2.
     */
    private boolean[] identifyEmptyEdges(RSAPIEdgeIterator[] edgeIterators)
    {
        boolean []isEmpty = new boolean[edgeIterators.length];
        // determine which edges in this iterator are empty
        for(int i = 0; i<edgeIterators.length; i++) {
            if(edgeIterators[i] !=null && edgeIterators[i].getEdge().isEmpty())
                 isEmpty[i] = true;
        }

        // determine the outermost edges of the ones that are not empty
        for(int i = edgeIterators.length-1; i>=0; i--) {
            if(!isEmpty[i]) {
                mOuterMostEdge = i;
                break;
            }        
        }
        return isEmpty;
    }
    /**
     * Safe to call repeatedly, because positionOnNextRow leaves a positioned but unread cell where
     * it is.
     */
    public boolean hasNext()
    {
        positionOnNextRow();
        return !mEodEncountered;
    }



    /**
     * Returns null at end of data, and always returns the same RSAPICell instance, whose contents
     * are overwritten on the next advance.
     */
    public RSAPICell next()
    {
        positionOnNextRow();
        mNextCellRead = NEXT_CELL_READ;
        return mNextCell;
    }

    public void reset() {
        for(int i=0; i < mNumEdges; i++) {
            if( !isEdgeEmpty(i))
                getEdgeCoordindates(i).reset();
        }
        mEodEncountered = false;
        mNextCellRead  = NEXT_CELL_INITIAL;
        mNextCell = null;
        mRowNumber = 0;
    }
    /**
     * Pre-increments the counter, so the first cell gets row number 1.
     */
    public int getNextRowNumber() {
        
        return ++mRowNumber;    
    }
   
    private void positionOnNextRow()
    {
        if (mEodEncountered)
        {
            mNextCell = null;
            return;
        }

        // Before the first cell, any edge whose start coordinate is already past its end means
        // there are no cells at all.
        if (mNextCellRead == NEXT_CELL_INITIAL) {
        	for(int i=0; i<mNumEdges; i++){
        		RSAPIEdgeCoordinates ec = getEdgeCoordindates(i);
        		if(ec!=null && ec.isStartCoordinateAtEnd()){
        			mEodEncountered = true;
        			mNextCell = null;
        			return;
        		} 	        		
        	}
        }
        
        
        // When the cell is not yet read, the current position is kept; when it has been read, the
        // odometer moves on before the cell is rebuilt.
        if(mNextCellRead == NEXT_CELL_NOT_READ )
            // current cell has not been read -> keep positioned on it
            return;
        else if (mNextCellRead == NEXT_CELL_READ)
            toNextCell(0);

        if(mEodEncountered) {
            mNextCell = null;
            return;
        }
        ICell cell = null;
        int ordinal = computeOrdinal();
        if (mHResultSetCellIterator != null)
        {
            cell = mHResultSetCellIterator.byOrdinal(ordinal);
            IValue cellValue;
            // An ordinal with no stored cell is given a null double value rather than leaving the
            // previous cell's value in place.
            if(cell == null)
                cellValue = DoubleValue.NULL_VALUE;
            else 
                cellValue= cell.getValue();
            mCell.setCellValue(cellValue, mAllowNonNumericCellValues);
        }
        mCell.setCellOrdinal(ordinal);
        // Coordinates are refreshed for every edge on every cell because the shared cell instance
        // still holds the previous position's values.
        for (int edgePos=0; edgePos < mNumEdges; edgePos++) {
            if( isEdgeEmpty(edgePos)) {
                mCell.setCoordinate(edgePos, -1);
                continue;
            }
           mCell.setCoordinate(edgePos, getEdgeCoordindates(edgePos).getCoordinateOfNextCell());
        }
        mCell.setRowNumber(getNextRowNumber());
        mNextCellRead= NEXT_CELL_NOT_READ;
        mNextCell = mCell;

    }

    /**
     * Only the outermost non-empty edge is asked for the ordinal, since its chain of prior edges
     * covers all the inner ones.
     */
    private int computeOrdinal()
    {
        RSAPIEdgeCoordinates coord = getEdgeCoordindates(mOuterMostEdge);
        return coord.computeOrdinal();
    }

    /**
     * Moves to the next coordinate on an edge.  If the edge is exhausted (EOD reached), then
     * recursively move the next edge.
     *
     * @param edge  ordinal of the edge to advance; empty edges are skipped.
     */
    private void toNextCell(int edge)
    {
        if (edge >= mNumEdges)
        {
            mEodEncountered = true;
            return;
        }
        if(isEdgeEmpty(edge)) {
            toNextCell(edge+1);
            return;
        }
        RSAPIEdgeCoordinates coordinates = getEdgeCoordindates(edge);
        coordinates.toNextCoordinate();
        if (coordinates.isEOD())
        {
            // Edge is exhausted so keep going
            toNextCell(edge+1);
            // An exhausted edge is reset only if an outer edge actually advanced; at end of data
            // it is left exhausted.
            if(!mEodEncountered)
                coordinates.reset();
        }
    }
    
    private RSAPIEdgeCoordinates getEdgeCoordindates(int ordinal) {
        return mEdgeCoordinates[ordinal];
    }
 
    
    /**
     * The dataset's own setting wins whenever it is non-null. Otherwise the configuration flag is
     * used, and the value stays false when no configuration exists.
     */
    private void loadConfigurationSettings(Boolean serverOption) {
        mAllowNonNumericCellValues = false;
        if(serverOption != null) {
            mAllowNonNumericCellValues = serverOption.booleanValue();
            return;
        }
        MultiRequestContext ctx = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
        XQEConfiguration configuration  = ctx.getXQEConfiguration();
        if(configuration == null) {
            return;
        } 
        boolean allowNonNumericCellValues = ctx.fetchBooleanConfiguration("resultSet.allowNonNumericCellValues[@enabled]", false);
        if(allowNonNumericCellValues) {
            mAllowNonNumericCellValues = true;
        }
    }

    /**
     * The null check makes a repeated release harmless, which the constructor's failure path
     * depends on.
     */
    public void release() {
        if(mHResultSetCellIterator != null) {
            mHResultSetCellIterator.release();
            mHResultSetCellIterator  = null;
        }
    }

    
}
