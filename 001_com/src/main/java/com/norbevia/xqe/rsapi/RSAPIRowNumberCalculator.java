/*
 * Numbers rows as they are produced: each rowset keeps its own counter, and detail rows also share
 * one running detail number across all rowsets. assignRowNumber advances these counters,
 * assignAncestorRowNumber reads the last number given in the ancestor rowset, and
 * readAllRequiredDetailRows compares how many detail numbers were issued against the limit from
 * setNumDetailRowsToRead.
 */
package com.norbevia.xqe.rsapi;

/**
 * Assigns row numbers per rowset and detail row numbers to rows, and tracks how many detail rows have been read.
 */
public class RSAPIRowNumberCalculator {
	
    /**
     * Holds the number the next detail row will get; reset sets it to 1.
     */
    private int mNextDetailRowNumber;
	/**
	 * Indexed by rowset id; each slot holds the last row number assigned in that rowset, 0 before
	 * any.
	 */
	private int[] mNextRowNumber;
    private int mInitialNumDetailRowsToRead;
    private boolean mDetailRowCountingEnabled = true;
    private int mNumDetailRowsRead;
    
    protected RSAPIRowNumberCalculator (RSAPIEdge edge) {
    	mNextRowNumber = new int[edge.getNumRowsets()];
    	reset();
    }

	protected void reset() {
		// Counting starts at 0 here, as in enableRowCounting, so both paths check the read
		// limit the same way.
		mNumDetailRowsRead = 0;
		mNextDetailRowNumber = 1;
		
		for (int i = 0; i < mNextRowNumber.length; i++) {
			mNextRowNumber[i] = 0;
		}	
	}

    /**
     * The pre-increment makes row numbers 1-based per rowset. A detail row's cell coordinate is
     * its detail number minus one, so detail row 1 is coordinate 0; other rows get detail number 0
     * and coordinate -1.
     */
    protected void assignRowNumber(RSAPIRow row) {   	
    	row.setRowNumber(++mNextRowNumber[row.getRowsetId()]);
    	
    	if (row.isDetailRow()) {
    		row.setDetailRowNumber(getNextDetailRowNumber());
    		row.setCellCoordinate(row.getDetailRowNumber() - 1);
    	} else {
    		row.setDetailRowNumber(0);
    		row.setCellCoordinate(-1);
    	}		
	}
    
    protected void assignAncestorRowNumber(RSAPIRow row) {
    	if (row.getAncestorRowsetId() == -1) {
    		row.setAncestorRowNumber(-1);
    	} else {
    		row.setAncestorRowNumber(getPreviousRowNumber(row.getAncestorRowsetId()));
    	}
    }

    protected void setNumDetailRowsToRead(int numRowsToRead) {
    	mInitialNumDetailRowsToRead = numRowsToRead;
    }
       
    /**
     * A limit of 0 means no limit, so this stays false; with a limit of 3 it turns true after
     * three detail numbers have been issued since reset or enableRowCounting.
     */
    protected boolean readAllRequiredDetailRows() {
        if (!mDetailRowCountingEnabled) {
            return false;
        }
        
        if (mInitialNumDetailRowsToRead == 0) {
            return false;
        } else {
            return mNumDetailRowsRead >= mInitialNumDetailRowsToRead;
        }
    }
    
    /**
     * Each call counts one detail row as read; peekAtNextDetailRowNumber reads without counting.
     */
    protected int getNextDetailRowNumber() {
        mNumDetailRowsRead++;
    	return mNextDetailRowNumber++;
    }
    
    protected int peekAtNextDetailRowNumber() {
        return mNextDetailRowNumber;
    }

    protected void setNextDetailRowNumber(int detailRowNumber) {
        mNextDetailRowNumber = detailRowNumber;
    }
    
    protected int peekAtNextRowsetRowNumber(int rowsetId) {
    	return mNextRowNumber[rowsetId];
    }
    
    protected void setNextRowNumber(int rowsetId, int rowNumber) {
    	mNextRowNumber[rowsetId] = rowNumber;
    }
    
    protected void setNextRowNumber(int rowNumber) {
    	for (int i = 0; i < mNextRowNumber.length; i++) {
    		mNextRowNumber[i] = rowNumber;
    	}
    }
    
    /**
     * Because assignRowNumber pre-increments, the slot already holds the last number assigned, not
     * the next one.
     */
    private int getPreviousRowNumber(int rowsetId) {
    	return mNextRowNumber[rowsetId];
    }
    
    protected void disableRowCounting() {
        mDetailRowCountingEnabled = false;
    }

    protected void enableRowCounting() {
        mDetailRowCountingEnabled  = true;
        mNumDetailRowsRead = 0;
    }
    
    protected void setNumDetailRowsRead(int numDetailRowsRead) {
        mNumDetailRowsRead = numDetailRowsRead;
    }
}
