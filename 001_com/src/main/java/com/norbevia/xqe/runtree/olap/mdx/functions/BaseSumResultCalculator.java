package com.norbevia.xqe.runtree.olap.mdx.functions;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Base class for TopSum and BottomSum implementations
 * 
 */
public abstract class BaseSumResultCalculator implements
		ICellStreamResultCalculator {
	// The sum that the retained cells must reach.
	protected final double goalSum;

	/**
	 * Declared maximum size of the set being processed; the shown code only stores it.
	 */
	protected final long setSize;
	protected final boolean nullsLargest;
	/**
	 * The running sum of the retained numeric cells; trimValues subtracts whatever it removes, so
	 * this stays equal to the sum over values except for error cells, which add nothing when
	 * inserted with useCellValue false.
	 */
	protected double currentSum = 0; // start the sum so far with a zero amount

	// The retained cells, kept in comparator order.
	protected TreeSet<Cell> values;
	/**
	 * The same comparator that orders the values, so the last element is always the least
	 * desirable.
	 */
	protected final Comparator<Object> cellComparator;

	/**
	 * Non-null after construction, so trackCell keeps every cell unless a subclass sets it to null
	 * to stop retaining them.
	 */
	protected ArrayList<Cell> allSeenCells = null;

	private long totalCellCount = 0; // Number of cells processed

	private int insertedCellCount = 0; // No. of inserted cell values

	private int valuesListMaxSize = 0; // Largest size of the internal values list

	protected int returnedCellCount = 0; // Number of cells returned
	
	public BaseSumResultCalculator(
			double sumParam, 
			Comparator<Object> aCellComparator, 
			long aSetSize,
			boolean areNullsLargest) {
		setSize = aSetSize;
		cellComparator = aCellComparator;
		goalSum = sumParam;
		nullsLargest = areNullsLargest;

		values = new TreeSet<Cell>(aCellComparator);

		allSeenCells = new ArrayList<Cell>();
	}

	/**
	 *  Count the cell and remember it in the list of all seen cells.
	 *  Subclasses may override this method.
	 */
	protected void trackCell(Cell cell) {
		totalCellCount++;
		if (allSeenCells != null) {
			allSeenCells.add(cell);
		}
	}

	/**
	 * Insert the cell into the values list and, if requested, add its
	 * numeric value to the running sum for this context.
	 * 
	 * Subclasses can override this to implement different semantics.
	 * 
	 * @param cell                The cell to insert in the values list.
	 * @param useCellValue        Should the value of the cell be added to the
	 *                            running sum?
	 */
	protected void insertValue(Cell newCell, boolean useCellValue) {
		insertedCellCount++;
		values.add(newCell);

		if (useCellValue) {
			// Add the new value to the running total.
			currentSum += newCell.getNumericValue();
		}

		if (values.size() > valuesListMaxSize) {
			valuesListMaxSize = values.size();
		}

		// If adding this cell made us exceed the breakoff amount, then
		// iterate through the list (backwards) and trim off values that
		// are not needed (make sure to subtract the amount too).
		if ( exceededGoalAmount() ) {
			// The trim runs only on strictly exceeding the goal; when the sum equals the goal
			// exactly there is nothing spare to remove.
			trimValues();
		}
	}


	// Backwards iterate through the entire list trimming off the tail end as
	// long as we still have enough to make the breakoff amount.
	private void trimValues () { 	
		// Iterating from the least desirable end means the cells given up are the ones the
		// comparator ranks last.
		Iterator<Cell> descInter = values.descendingIterator();            
		while (descInter.hasNext()) {
			Cell c = descInter.next();

			if (!descInter.hasNext()) {
				// The head of the set is kept even when the sum without it would still reach the
				// goal, so the result is never empty after a trim.
				continue; // Never remove the last remaining cell
			}

			// Error cells are removed without adjusting the sum.
			if (c.isError()) {
				descInter.remove();
				continue;
			}

			double cellValue = c.getNumericValue();

			// If subtracting would still give a total of at least the goal, remove.
			if (currentSum - cellValue >= goalSum) {
				descInter.remove();
				currentSum -= cellValue;
			} else {
				break; // Otherwise we have the minimum qualifying set
			}
		}
	}

	/**
	 * Allow a subclass to insert a single cell as the entire calculation
	 * result.
	 * 
	 * @param singleValue
	 */
	public void insertSingleValueAsEntireAnswer(Cell singleValue) {
		values.clear();
		values.add(singleValue);
		// The sum is reset to this cell alone, so madeGoalAmount afterwards reflects only this one
		// value.
		currentSum = singleValue.getNumericValue();
	}
	
	/**
	 * Method to check if we made the goal amount yet.
	 */
	public final boolean madeGoalAmount() {
		return currentSum >= goalSum;
	}

	/**
	 * Method to check if we exceeded the goal amount yet
	 */
	public final boolean exceededGoalAmount() {
		return currentSum > goalSum;
	}
	
	/**
	 * Get the cell that is the least desirable based on sort order.
	 * 
	 * @return the cell.
	 */
	public Cell getLeastDesireableValue() {
		// Throws NoSuchElementException when no value has been inserted yet.
		return values.last();
	}

	@Override
	public String getLogMsgText() {
		// Append our own instrumentation
		String msg = CellStreamProcessor.generateLogMsg(
				totalCellCount, insertedCellCount, returnedCellCount);
		NumberFormat nf = NumberFormat.getInstance();
		msg += "  Values list max size=" + nf.format(valuesListMaxSize);
		return msg;
	}
}
