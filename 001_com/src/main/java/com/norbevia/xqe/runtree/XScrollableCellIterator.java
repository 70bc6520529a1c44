/*
 * Adds lookup by ordinal, built on absolute positioning, to cell iterators and reports that no
 * pipeline iterator is present.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IScrollableCellIterator;
import com.norbevia.xqe.resultsets.md.XCellIterator;

public abstract class XScrollableCellIterator extends XCellIterator implements IScrollableCellIterator {

	public XScrollableCellIterator( XDataContext theContext, Integer theNodeId){
		super( theContext, theNodeId );
	}

	public ICell byOrdinal(long ordinal) {
		// Moves the cursor to the ordinal and returns the cell there, or null when absolute cannot
		// reach it.
		if ( this.absolute(ordinal) ){
			return current();
		} else {
			return null;
		}
	}
	
	public boolean hasPipelineIterator() {
		return false;
	}
}
