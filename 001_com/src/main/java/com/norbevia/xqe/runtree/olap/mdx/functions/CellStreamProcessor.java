package com.norbevia.xqe.runtree.olap.mdx.functions;

import com.norbevia.xqe.data.values.NullContextFlagValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

import java.text.NumberFormat;

/**
 * This is a helper class intended for performing an initial pass through a block
 * of cell data. It will create a separate result calculator for each context,
 * and delegate each passed cell to the appropriate result calculator.
 * 
 * 
 */
public class CellStreamProcessor {

	private Set[] contextSets = null;
	private ICellStreamResultCalculator[] resultCalculators = null;
	private final IResultCalculatorFactory resultCalculatorFactory;

	public CellStreamProcessor (IResultCalculatorFactory aResultCalculatorFactory) {
		resultCalculatorFactory = aResultCalculatorFactory;
	}
	
	/**
	 * This method will iterate through the caller's block iterator
	 * and divide up processing of the cell stream among multiple
	 * result calculators, one for each context.
	 * 
	 * @param blockIter                The incoming block iterator for multiple contexts
	 * @param retBlock                 The block to put return values in (input is ignored)
	 * @param indexOfContextSet        The position within the incoming blocks of the context set
	 * @param indexOfCell              The position within the incoming blocks of the cells
	 * @return true if all result values are non-null (and no errors).
	 */
	public boolean processAllCells(IBlockIterator blockIter, Block retBlock, int indexOfContextSet,
			int indexOfCell) {
		boolean allResultCalculatorsSuccessful = true;
		// The number of contexts fixes the array sizes; every context id that arrives must be
		// below it, or the array index fails.
		int numContexts = Utilities.calcNumContexts(retBlock);
		
		this.contextSets = new Set[numContexts];
		this.resultCalculators = new ICellStreamResultCalculator[numContexts];

		while ( blockIter.hasNext() ) {
			Object[] blockObj = (Object[])blockIter.next();

			Cell nextCell = ((Cell[])blockObj[indexOfCell])[0];
			// The cell ordinal carries the context id, not a position within the set.
			long contextId = nextCell.getOrdinal();

			// The contextId will be used as an index into an array
			if ( contextId > Integer.MAX_VALUE ) {
				throw new XQERuntimeException(
						XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						"Cannot have a contextId greater than Integer.MAX_VALUE");
			}
			int intContextId = (int)contextId;

			// The first cell seen for a context creates its calculator and records its context
			// set; later blocks of that context reuse both.
			if ( resultCalculators[intContextId] == null ) {
				Set s = (Set)blockObj[indexOfContextSet];
				resultCalculators[intContextId] = this.resultCalculatorFactory
						.createCalculatorForNewContext(blockObj, intContextId);
				contextSets[intContextId] = s;
				
				// A context that holds nothing arrives as one flag cell; it still gets a
				// calculator so the final loop finds no gap, but the flag is never passed on as a
				// value.
				if ( nextCell.getValue() == NullContextFlagValue.NULLCONTEXTFLAGVALUE ) {
					continue;
				}
			}

			Cell nextValue = (Cell)nextCell.getValue();
			resultCalculators[intContextId].processCell(nextValue);
		}

		// Store the result cells in the result block.
		for (int i=0; i<resultCalculators.length; i++) {
			// Every context must have been seen at least once, even an empty one, because each
			// slot of the result block is filled by index.
			if ( resultCalculators[i] == null ) {
				throw new XQERuntimeException(
						XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						"The iterator did not return all contexts.  Even null/empty ones " +
						"need to be returned.");
			}
			Cell[] resultCells = resultCalculators[i].getResult();

			// A null result counts as a failure for that context: its slot in retBlock is left
			// unset and the method returns false, while the other contexts are still stored.
			if ( resultCells != null ) { // We had an error if this is null
				Set resultSet = Utilities.createSortedSet(this.contextSets[i], resultCells);
				retBlock.add(i, resultSet, null);
			} else {
				allResultCalculatorsSuccessful = false;
			}
		}

		return allResultCalculatorsSuccessful;
	}

	/**
	 * Get the contexts that were seen by the "process all cells" method.
	 */
	public Set[] getContextSets() {
		return this.contextSets;
	}

	/**
	 * Get the result calculators used by the most recent execution
	 * of processAllCells()
	 */
	public ICellStreamResultCalculator[] getResultCalculators() {
		return this.resultCalculators;
	}

	/**
	 * Generate a special log message consisting of a text specific to the
	 * result calculator for each context.
	 * 
	 * @param functionName
	 * @param resultCalculators
	 * @param passNum
	 */
	public static String generateLogMsg(
			String functionName,
			ICellStreamResultCalculator[] resultCalculators, 
			int passNum) {
		// Each calculator adds its own text line, indexed by context id; all entries must be
		// non-null.
		StringBuilder sb = new StringBuilder(functionName + " stats for pass " + passNum + ":\n");

		// Append details on each context.
		for ( int i=0; i<resultCalculators.length; i++ ) {
			sb.append(" #");
			sb.append(String.valueOf(i));
			sb.append(" ");
			sb.append(resultCalculators[i].getLogMsgText());
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Generate a log message that includes common stats for TopSum/BottomSum.
	 * 
	 * @param totalCellCount
	 * @param insertedCellCount
	 * @param returnedCellCount
	 * @return The log message
	 */
	public static String generateLogMsg(
			long totalCellCount, 
			int insertedCellCount, 
			int returnedCellCount) {
		NumberFormat nf = NumberFormat.getInstance();
		StringBuilder sb = new StringBuilder("Total cells examined=");
		sb.append(nf.format(totalCellCount));
		sb.append("  Cells inserted into values list=");
		sb.append(nf.format(insertedCellCount));
		sb.append("  Cells in answer=");
		sb.append(nf.format(returnedCellCount));
		return sb.toString();
	}
}
