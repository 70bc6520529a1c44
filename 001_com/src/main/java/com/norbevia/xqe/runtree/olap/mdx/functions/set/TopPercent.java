package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.Utilities;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.CacheableFunction;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.TopBottomCountPushdownUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * TopPercent keeps, for each context, the leading tuples of a set in sort order until their
 * running total reaches the given percent of the set's grand total. The same code serves
 * BottomPercent when getName is overridden to return that name.
 */
public class TopPercent extends CacheableFunction {
	/**
	 * The value 100.0 for intermediate calculation to get percentage value.
	 */
	protected static final double ONE_HUNDRED = 100.0;

	/** The name of the function: "TopPercent". */
	public static final String TOP_PERCENT_FUNCTION_NAME = "TopPercent";

        /** The boolean value true as a string. */
        private static final String STR_TRUE = "true";

        /** The boolean value false as a string. */
        private static final String STR_FALSE = "false";
    
	/**
	 * @see Function#getSubjectType()
	 */
	@Override
	public Class<?> getSubjectType() {
		return null;
	}

	/**
	 * @see Function#getArguments()
	 */
	@Override
	public Class<?>[][] getArguments() {
		return new Class[][] { { Set.class, Set.class } };
	}

	/**
	 * @see Function#getMaxNumberOfArguments()
	 */
	@Override
	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}

	/**
	 * @see Function#getReturnType()
	 */
	@Override
	public Class<?> getReturnType() {
		return Set.class;
	}

	/**
	 * @see Function#getName()
	 */
	@Override
	public String getName() {
		return TOP_PERCENT_FUNCTION_NAME;
	}

	/**
	 * @see CacheableFunction#executeImpl(Object, ParameterFetcher)
	 */
	@Override
	public Object executeImpl(final Object subject,
                                  final ParameterFetcher parameterFetcher) throws InterpreterException {

		final InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
                
                // Pushdown and null filtering stay off unless the data source capabilities set
                // them to "true", ignoring case.
                boolean pushdown = false;
                boolean filterSet = false;
                IDataSource dataSource = 
                        interpreterContext.getXDataContext().getEnvironment().getDataSource();
                if (dataSource != null) {
                    IDataSourceCapabilities capabilities = dataSource.getCapabilities();
                    String pushdownProperty = 
                            capabilities.getStringValue("pushdownTopPercentSumToRelational", STR_FALSE);
                    pushdown = pushdownProperty.equalsIgnoreCase(STR_TRUE);
                    
                    String filterSetProperty =
                            capabilities.getStringValue("enableFilterSetInPushDownMode", STR_FALSE);
                    filterSet = filterSetProperty.equalsIgnoreCase(STR_TRUE);
                }

                // The return value is discarded. Only the side effect of fetching the context set
                // matters here.
                interpreterContext.getContextSet();

		Block setParamB = (Block) parameterFetcher.getParameter(0);
		setParamB = Caster.cast(setParamB, Set.class, interpreterContext);

		Block maxValueParamB = (Block) parameterFetcher.getParameter(1);

		// force parameter to resolve to double here
		maxValueParamB.getValues(interpreterContext);
                
                // set up pushdown
                if (pushdown) {
            // configurePushdown can turn pushdown back off, so the local flag follows its answer.
            pushdown = TopBottomCountPushdownUtility.configurePushdown(
                    setParamB, maxValueParamB, parameterFetcher, getName());
                }

		// The third argument block keeps null values, so that null cells can take part in the
		// ordering below.
		Block numExpParamB = null;
		if (parameterFetcher.getParameterCount() > 2) {
			// include the 3rd argument, has null values too
			numExpParamB = new Block(interpreterContext, setParamB, parameterFetcher, 2, true, true);

		} else {
			// no 3rd argument, has null values too
			numExpParamB = new Block(interpreterContext, setParamB, null, 0, true, true);
		}
                
                boolean ascending = false;
                // The sort direction comes only from the function name, so a subclass that returns
                // "BottomPercent" gets ascending order.
                if (getName().equals("BottomPercent")) {
                    ascending = true;
                }

		Block[] childBlocks = new Block[] { setParamB, maxValueParamB, numExpParamB };
		Block retBlock = new Block(interpreterContext, childBlocks);
		IBlockIterator blockIter = Block.getBlockIterator(childBlocks);

                while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();

			Set s = (Set)blockObj[0];
			// A missing or null percent argument counts as 0. The argument may arrive as a Value
			// or as a boxed Double.
			double maxValue = 0.0;
			if (blockObj[1] != null) {
				if (blockObj[1] instanceof Value) {
					Value v = (Value)blockObj[1];
					if (!v.isNull()) {
						maxValue = v.getDouble();
					}
				}
				else {
					maxValue = ((Double)blockObj[1]).doubleValue();
				}
			}
			TreeSet<Cell> v = (TreeSet<Cell>) blockObj[2];

                        // pushdown filtering
                        s = TopBottomCountPushdownUtility.handleNullFiltering(
                                interpreterContext, getName(), pushdown, filterSet, s, v);

			// Each context's result is added to retBlock against the iterator position it came
			// from.
			Set topSumSet = getTopSet(s, ascending, maxValue, v, interpreterContext);
			retBlock.add(blockIter, topSumSet);

		}

		// Invalid tuples are removed and the pushdown context is reset only after every context
		// has been processed.
		retBlock.removeInvalidTuples();
                PushdownManager.resetPushdownContext(interpreterContext);
		return retBlock;
	}


	/**
	 * @param s A set to get the top percent from.
	 * @param maxPercent The percent to return.
	 * @param rs   the cell values of the set, may be null
	 */
	public Set getTopSet(final Set s,
                                 final boolean ascending,
                                 final double maxPercent,
                                 final TreeSet<Cell> rs,
                                 final InterpreterContext interpreterContext) throws InterpreterException {

		// An empty set or a single-tuple set is returned unchanged.
		if (s.size() <= 1) {
			return s;
		}

		// no cell values: take the first or the last tuple
		if (rs == null) {
                    if (ascending == false) {
			return (Set)s.head(1);
                    } else {
                        return s.tail(1);
                    }
		}

                Set result = null;

                // The comparator puts the largest value first. For BottomPercent it is reversed,
                // so that in both cases the cells are scanned from the most wanted value onward.
                Comparator<Object> cellComparator = CellValueComparatorFactory.getComparator(interpreterContext, true);
                
                if (ascending) {
                    // reverse order for ascending to simplify code below 
                    cellComparator = Collections.reverseOrder(cellComparator);
                }
                
                // rs is sorted, so a NullObject in its first cell is taken to mean that all values
                // are null.
                Cell fobj = rs.first();
                if (fobj.getObjectValue() instanceof NullObject) {
                    // if everything is null, no need to consider anything but first in 
                    // sort order
                    if (ascending == false) {
                        result = (Set) s.head(1L);
                    } else {
                        result = s.tail(1);
                    }
                    return result;
                }
                
                // need to sort from highest to lowest for TopPercent, and lowest to highest 
                // for BottomPercent
                double grandTotal = 0.0;
                List<Cell> allZeroCells = new ArrayList<Cell>();
                Cell largestNegativeCell = null; 
                // Once a positive cell has been seen, later zero and negative cells are no longer
                // collected. Only positive cells then count toward the goal. grandTotal still sums
                // every non-error cell.
                boolean havePostiveCell = false;
                List<Cell> cellsToSort = new ArrayList<Cell>(rs.size());
                for (Cell cell : rs) {
                    if (! cell.isError()) {
                        double cellValue = cell.getNumericValue();
                        grandTotal += cellValue;
                        if (cellValue > 0) {
                            havePostiveCell = true;
                            cellsToSort.add(cell);
                        } else if (! havePostiveCell) {
                            if (cellValue == 0 ){
                                allZeroCells.add(cell);
                            } else {
                                // keep the negative cell that comes first in sort order
                                if (largestNegativeCell == null || cellComparator.compare(largestNegativeCell, cell) > 0) {
                                    largestNegativeCell = cell;
                                }
                            }
                        }
                    } else if (! havePostiveCell || ascending) {
                        // not much point collecting this if we have a positive cell 
                        allZeroCells.add(cell);
                    }
                }
                
                // without positive cells, or for BottomPercent, the nulls, the zero and error 
                // cells and a single negative cell take part in the sort
                if (! havePostiveCell || ascending) {
                    // The null cells go in ahead of the zero, error and negative cells before the
                    // common sort.
                    List<Cell> nullCells = Utilities.getFirstNulls(Integer.MAX_VALUE, true, s.size(), rs);
                    cellsToSort.addAll(nullCells);
                    cellsToSort.addAll(allZeroCells);
                    if (largestNegativeCell != null) {
                        cellsToSort.add(largestNegativeCell);
                    }
                }
            
                Collections.sort(cellsToSort, cellComparator);

		// find stopping point of sorted members
		double value = 0.0;
		int start = 0;
                // The goal is a share of the grand total, for example a total of 200 and 25
                // percent gives 50. A negative grand total gives a negative goal.
                double maxValue = grandTotal * maxPercent / ONE_HUNDRED;
		for (start = 0; start < cellsToSort.size(); start++) {
			Cell c = cellsToSort.get(start);
			if (! c.isError()) {
				value += c.getNumericValue();
				
				// The loop stops at the first cell whose running total reaches the goal. Error
				// cells add nothing and never stop the scan.
				if (value >= maxValue) {
					// a zero running total does not stop the scan
					if (value == 0) {
						continue;
					}
					break;
				}
			}
		}
		// If the scan ran off the end, start is moved back to the last index so that no cell is
		// deleted below. With an empty list, start becomes -1 and nothing is deleted.
		if (start == cellsToSort.size()) {
			// goal never reached: keep every cell
			start--;
		}

                // delete extra
		for (int i = cellsToSort.size() - 1; i > start; i--) {
                    cellsToSort.remove(i);
		}

                if (havePostiveCell) {
                    // For TopPercent with nulls first, every null cell is placed ahead of the kept
                    // cells, and the goal check below is skipped.
                    if (ascending == false && NullBehavior.NULL_FIRST.equals(Utilities.getNullBehavior(interpreterContext))) {
                        List<Cell> nullCells = Utilities.getFirstNulls(Integer.MAX_VALUE, true, s.size(), rs);
                        nullCells.addAll(cellsToSort);
                        cellsToSort = nullCells;
                    } else if (value < maxValue) {
                        // goal not reached: return all cells in sort order 
                        cellsToSort.clear();
                        // If the goal was not reached, the whole set is returned: all cells in rs
                        // plus the nulls, re-sorted.
                        cellsToSort.addAll(rs);
                        List<Cell> nullCells = Utilities.getFirstNulls(Integer.MAX_VALUE, true, s.size(), rs);
                        cellsToSort.addAll(nullCells);
                        Collections.sort(cellsToSort, cellComparator);
                    }
                } 
            
                // back to set 
                Cell[] resultCells = cellsToSort.toArray(new Cell[cellsToSort.size()]);
                
		// The chosen cells are mapped back to tuples of s in the order of resultCells.
		result = Utilities.createSortedSet(s, resultCells);
                return result;
	}


}
