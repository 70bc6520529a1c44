package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.runtree.olap.mdx.functions.BaseSumResultCalculator;
import com.norbevia.xqe.runtree.olap.mdx.functions.CellStreamProcessor;
import com.norbevia.xqe.runtree.olap.mdx.functions.ICellStreamResultCalculator;
import com.norbevia.xqe.runtree.olap.mdx.functions.IResultCalculatorFactory;
import com.norbevia.xqe.runtree.olap.mdx.functions.Utilities;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.comparators.ReverseComparator;

/**
 * BottomSum returns the first set of tuples from a set that do not exceed a specified
 * number in a specified order.
 * If the value of the first tuple in the set exceeds a specified number, the resulting
 * set includes only the first tuple.
 * Signature:<code>BottomSum(set, value)</code>
 */
public class BottomSum
	extends TopSum {

	public static final String BOTTOMSUM_FUNCTION_NAME = "BottomSum";

	@Override
	public String getName() {
		return BottomSum.BOTTOMSUM_FUNCTION_NAME;
	}

	@Override
	public Class<?> getSubjectType() {
		return null;
	}

	@Override
	public Class<?>[][] getArguments() {
		Class<?>[][] result = {{Set.class, Set.class}};
		return result;
	}

	@Override
	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}

	@Override
	public Class<?> getReturnType() {
		return Set.class;
	}

	/**
	 * @see TopSum#isBlockFullyPopulated(CellStreamProcessor)
	 */
	@Override
	protected boolean isBlockFullyPopulated( CellStreamProcessor streamProcessor ) {
		
		ICellStreamResultCalculator[] resultCalculators = streamProcessor.getResultCalculators();
		
		for( ICellStreamResultCalculator resultCalculator : resultCalculators ) {
			if( resultCalculator instanceof BottomSumCalculator ) {
				// A calculator still carrying negatives may be missing cells, so the block needs
				// another pass.
				if( ((BottomSumCalculator)resultCalculator).getUnaccountedForNegatives() < 0d ) {
					return false;
				}
			}
		}
		
		return true;
	}

	@Override
	protected IResultCalculatorFactory getCalculatorFactory(
			InterpreterContext interpreterContext,
			ICellStreamResultCalculator[] previousResultCalculators ) {
		Comparator<Object> cellComparator = CellValueComparatorFactory.getComparator( interpreterContext, true );
		// The comparator is reversed so the calculators inherited from TopSum keep the smallest
		// values instead of the largest.
		cellComparator = new ReverseComparator( cellComparator );
		boolean nullsFirst = NullBehavior.NULL_FIRST.equals( Utilities.getNullBehavior( interpreterContext ) );
		return new BottomSumCalculatorFactory( cellComparator, previousResultCalculators, nullsFirst );
	}

	private class BottomSumCalculatorFactory
		implements IResultCalculatorFactory {

		private Comparator<Object> cellComparator = null;
		private final ICellStreamResultCalculator[] previousResultCalculators;
		private final boolean nullsLargest;
		
		BottomSumCalculatorFactory( Comparator<Object> aCellComparator,
				ICellStreamResultCalculator[] aPreviousResultCalculators,
				boolean aNullsLargest ) {
			cellComparator = aCellComparator;
			previousResultCalculators = aPreviousResultCalculators;
			nullsLargest = aNullsLargest;
		}

		public ICellStreamResultCalculator createCalculatorForNewContext(
				Object[] blockObj,
				int contextId ) {
			Set s = (Set)blockObj[0];
			double sumParam = TopSum.calcSumParam(blockObj[1]);
			ICellStreamResultCalculator newCalculator = null;
			
			// On a first pass every context starts from a zero sum.
			if( previousResultCalculators == null ) {
				newCalculator = new BottomSumCalculator( sumParam, cellComparator, s.size(), 0d, nullsLargest );
			} else {
				// A later pass is indexed by context id, so it relies on the earlier pass having
				// used the same context ordering.
				double unaccountedForNegatives = ((BottomSumCalculator)previousResultCalculators[contextId]).getUnaccountedForNegatives();
				if( unaccountedForNegatives < 0d ) {
					// Only contexts that left negatives unaccounted for are reprocessed, starting
					// from that negative sum.
					newCalculator = new BottomSumCalculator( sumParam, cellComparator, s.size(), unaccountedForNegatives, nullsLargest );
				} else {
					newCalculator = new NoOpResultCalculator();
				}
			}
			
			return newCalculator;
		}
		
	}
	
	private static class BottomSumCalculator
		extends BaseSumResultCalculator {

		// any time we have negative values, we are effectivly unable to know if we have fully populated this block, as we
		// can continue to get smaller values that utterly poison the entire block.  We keep track of the minimum cell and the
		// unaccounted sum so that we don't have to pre-process the entire set when this is the case.  A later pass
		// can then be started with that unaccounted sum as its initial sum.
		private double unaccountedForNegatives = 0d;
		private Cell smallestCell = null;
		private final boolean negativesAccountedForInInitialSum;

		BottomSumCalculator( double sumParam, Comparator<Object> aCellComparator, long aSetSize,
				double initialCurrentSum, boolean areNullsLargest ) {
			super( sumParam, aCellComparator, aSetSize, areNullsLargest );
			// A negative starting sum means the negatives were already totalled by an earlier
			// pass, so this pass keeps cells instead of tracking them.
			negativesAccountedForInInitialSum = initialCurrentSum < 0d;
			currentSum = initialCurrentSum;
		}

		@Override
		public void processCell( Cell nextCell ) {
			super.trackCell( nextCell );
			if( nextCell.isError() ) {
				// error cells are always kept in case they have poisoned the entire result
				insertValue( nextCell, false );
				return;
			}
			
			double newCellValue = nextCell.getNumericValue();
			if( !negativesAccountedForInInitialSum && newCellValue < 0d ) {
				// if we have negatives, then everything we see is potentially of interest, as eventually one larger-negative value could be large
				// enough to knock all the positives from the result set.  Track the running negative sum and the smallest cell,
				// and drop the list of seen cells.
				unaccountedForNegatives += newCellValue;
				if( smallestCell == null || cellComparator.compare( smallestCell, nextCell ) > 0 ) {
					smallestCell = nextCell;
				}
				// Once a negative is seen, the list of seen cells is dropped, so the full set can
				// no longer be rebuilt on this pass.
				allSeenCells = null;
			} 
				
			if( !negativesAccountedForInInitialSum && unaccountedForNegatives < 0d ) {
				// if we have negative cells, we can't do anything but keep the smallest
				return;
			} else if( negativesAccountedForInInitialSum && newCellValue <= 0d ) {
				// if we are accounting for initial negatives, zero and negative values are always kept
				insertValue( nextCell, false );
			} else if( madeGoalAmount() && values.size() != 0 ) { // with 0 size negatives will still leak through 0 values
				// skip any value larger than what we already have, as we only need a few values to get to the goal-sum
				// the value chose below is the biggest bottom, or the least desireable to keep
				Cell leastDesireableValue = getLeastDesireableValue();
				//if this value is more desirable, then insert it
				if( cellComparator.compare( nextCell, leastDesireableValue ) < 0 ) {
					insertValue( nextCell, true );
				}
			} else {
				// we haven't made our goal sum, so put every value through, since we might eventually find a value
				// that tips the sum over the goal-sum and we don't want to miss it!
				insertValue( nextCell, true );
			}
		}

		@Override
		public Cell[] getResult() {
			Cell[] bottomSumValues = null;
			if( unaccountedForNegatives < 0d ) {
				// With negatives outstanding only the smallest cell can stand alone; otherwise the
				// result stays null and a later pass starting from the negative sum decides it.
				if( smallestCell.getNumericValue() >= goalSum ) {
					// if we hit our goal sum with the smallest value, then only return
					// that value.
					bottomSumValues = new Cell[] { smallestCell };
				}
			} else {
				if( values.size() > 0  && madeGoalAmount() ) {
					// we made the goal sum and we don't have any negative
					// to drive the result set, so the sorted values are the result.
					Collection<Cell> returnValues = values;
					// When nulls sort smallest they belong at the front of the bottom values.
					if (!nullsLargest) {
						List<Cell> nullCells = Utilities.getFirstNulls(Integer.MAX_VALUE, false, setSize, allSeenCells);
						Cell firstCell = values.first();
						// If every kept value is positive, the nulls simply precede them;
						// otherwise they are pushed through processCell so they compete with zero
						// and negative values.
						if (!firstCell.isError() && firstCell.getNumericValue() > 0) {
							// we did NOT see a zero or negative value, so the nulls
							// simply go in front of the stored values
							nullCells.addAll(values);	//add the bottoms to the nulls...
							returnValues = nullCells;	//make it return easier
						} else {
							// process the nulls as real cells
							for (Cell nullCell : nullCells) {
								processCell(nullCell);
							}
						}
					}
					bottomSumValues = returnValues.toArray(new Cell[returnValues.size()]);
				} else {
					// if we haven't made it to our goal-sum yet, that means that it is very
					// possible that every value we process actually needs to go into the result
					// set so just re-order all the input values
					bottomSumValues = Utilities.buildEntireSetInSortedOrder( setSize, allSeenCells, cellComparator );
				}
			}

					
			if( bottomSumValues != null ) {
				returnedCellCount = bottomSumValues.length;
			} else {
				// Minus one marks that no result was produced on this pass.
				returnedCellCount = -1; 
			}
			return bottomSumValues;
		}
		
		/**
		 * @return the unaccountedForNegatives
		 */
		public double getUnaccountedForNegatives() {
			return unaccountedForNegatives;
		}
	}
	
	/**
	 * Calculator that ignores every cell and returns no result; used for contexts whose previous
	 * run had no unaccounted negatives.
	 */
	private static class NoOpResultCalculator
		implements ICellStreamResultCalculator {

		public void processCell(Cell nextCell) {
			// NOP
		}

		public Cell[] getResult() {
			return null;
		}

		public String getLogMsgText() {
			return "NoOpResultCalculator skipped all values.";
		}
		
	}
}
