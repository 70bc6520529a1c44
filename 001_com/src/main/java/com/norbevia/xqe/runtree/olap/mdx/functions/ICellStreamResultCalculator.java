package com.norbevia.xqe.runtree.olap.mdx.functions;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;

/**
 * Interface for an object that coordinates calculation of
 * the result for one context. Cells are handed in via processCell()
 * and callers obtain the result cell list via getResult().
 * 
 */
public interface ICellStreamResultCalculator {
	/**
	 * Process a single cell value.  The subclass does not need to track the
	 * position of the cell within the set.
	 * 
	 * @param cell The cell to process
	 */
	void processCell(Cell cell);

	/**
	 * Get an array of Cell objects in the order they should appear in the
	 * result.
	 * 
	 * @return The array of cells 
	 */
	Cell[] getResult();

	/**
	 * Generate a message for logging of statistics
	 */
	String getLogMsgText();
}
