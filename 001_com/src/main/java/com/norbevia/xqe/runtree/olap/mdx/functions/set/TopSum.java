package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.BaseSumResultCalculator;
import com.norbevia.xqe.runtree.olap.mdx.functions.CellStreamProcessor;
import com.norbevia.xqe.runtree.olap.mdx.functions.ICellStreamResultCalculator;
import com.norbevia.xqe.runtree.olap.mdx.functions.IResultCalculatorFactory;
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
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.TopBottomCountPushdownUtility;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * TopSum keeps, for each context, the leading tuples in descending value order until their sum
 * reaches the given amount. The cells are streamed through calculators rather than sorted all at
 * once.
 */
public class TopSum extends CacheableFunction {
    public static final String TOPSUM_FUNCTION_NAME = "TopSum";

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
        return TOPSUM_FUNCTION_NAME;
    }

    /**
     * @see CacheableFunction#executeImpl(Object, ParameterFetcher)
     */
    @Override
    public Object executeImpl(final Object subject,
                              final ParameterFetcher parameterFetcher)
                                                 throws InterpreterException {

        final InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        // Only the relational pushdown flag is read here, and it counts only when the capability
        // is "true", ignoring case.
        boolean pushdown = false;
        IDataSource dataSource = interpreterContext.getXDataContext().getEnvironment()
                                                                     .getDataSource(); 
        if (dataSource != null) {
            IDataSourceCapabilities capabilities = dataSource.getCapabilities();
            String pushdownProperty = 
                capabilities.getStringValue("pushdownTopPercentSumToRelational", STR_FALSE);
            pushdown = pushdownProperty.equalsIgnoreCase(STR_TRUE);
        }

        interpreterContext.getContextSet();

        Block setParamB = (Block) parameterFetcher.getParameter(0);
        setParamB = Caster.cast(setParamB, Set.class, interpreterContext);

        Block maxValueParamB = (Block) parameterFetcher.getParameter(1);

        // force parameter to resolve to double here
        maxValueParamB.getValues(interpreterContext);

        // set up pushdown
        if (pushdown) {
            pushdown = TopBottomCountPushdownUtility.configurePushdown(
                    setParamB, maxValueParamB, parameterFetcher, getName());
        }

        // The cells are streamed through result calculators in passes. Each pass reuses the 
        // calculators of the previous pass, and passes repeat until isBlockFullyPopulated 
        // reports the result block complete.
        Block retBlock = null;
        // The first pass has no previous calculators. Each later pass receives the calculators
        // from the pass before it.
        ICellStreamResultCalculator[] previousResultCalculators = null;
        int numPass = 0;
        boolean retBlockFullyPopulated = false;
        while(!retBlockFullyPopulated) {
            Block numExpParamB = null;
            // the 3rd parm is built again each pass, with incremental context cells
            boolean prev = interpreterContext.getResultSetConfiguration().setIncrementalContextCells(true);
            if (parameterFetcher.getParameterCount() > 2) {
                // includes nulls
                numExpParamB = new Block(interpreterContext, setParamB, parameterFetcher, 2, true, true);
            } else {
                // includes nulls
                numExpParamB = new Block(interpreterContext, setParamB, null, 0, true, true);
            }
            // back to how it was before 
            interpreterContext.getResultSetConfiguration().setIncrementalContextCells(prev);

            Block[] childBlocks = new Block[] { setParamB, maxValueParamB, numExpParamB };
            // The result block is created once and reused by every pass, so each pass adds into
            // the same block.
            if (retBlock == null) {
                retBlock = new Block(interpreterContext, childBlocks);
            }

            // create the set that we need to process in a streaming fashion on the iterator 
            IBlockIterator blockIter = Block.getStreamingBlockIterator(childBlocks, 2);
            
            // create the factory for the calculators which insert the streamed cells 
            // in sort order and build the result for each context
            IResultCalculatorFactory calculatorFactory = 
                getCalculatorFactory(interpreterContext, previousResultCalculators);
            
            // create stream processor to go through each iterator generating cells w/ each calculator in turn 
            final CellStreamProcessor streamProcessor = new CellStreamProcessor(calculatorFactory);
            
            // Indexes 0 and 2 select the set block and the cell-value block among the child
            // blocks.
            streamProcessor.processAllCells(blockIter, retBlock, 0, 2);
            
            // now check to see if we are done 
            retBlockFullyPopulated = isBlockFullyPopulated(streamProcessor);

            previousResultCalculators = streamProcessor.getResultCalculators();
            
            // log the computed updated results this pass (if info logging is on)
            numPass++;
            // The log message is built only when info logging is on.
            if (XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPPipeline", LogLevel.INFO).isOn(LogLevel.INFO)) {
                String msg = CellStreamProcessor.generateLogMsg(getName(), previousResultCalculators, numPass);
                XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPPipeline", LogLevel.INFO).log(msg);
            }
        }

        retBlock.removeInvalidTuples();
        PushdownManager.resetPushdownContext(interpreterContext);
        return retBlock;
    }

    /**
     * May be overridden in sub-classes to check for a completed result block generated by 
     * the given calculator for the outer context. The logic in generating results by the block 
     * is similar for each function, only the completeness check and calculator generated may differ. 
     * Default implementation is that the block is complete from the first pass. 
     * @return boolean - true if the block for this context is fully populated 
     */
    protected boolean isBlockFullyPopulated(CellStreamProcessor streamProcessor) {
        
        // assume no re-processing necessary by default 
        return true;
    }
    
    /**
     * A missing or null sum argument counts as 0. The argument may arrive as a Value or as a boxed
     * Double, and any other type fails the cast.
     */
    protected static double calcSumParam(Object blockSumParam) {
        double maxValue = 0.0;
        if (blockSumParam != null) {
            if (blockSumParam instanceof Value) {
                Value v = (Value)blockSumParam;
                if (!v.isNull()) {
                        maxValue = v.getDouble();
                }
            }
            else {
                maxValue = ((Double)blockSumParam).doubleValue();
            }
        }
        return maxValue;
    }

    /**
     * Procedure to set up the calculator factory. There can be sub-classes where this 
     * is used. 
     * @param interpreterContext - gives the comparator and the null behavior 
     * @param previousResultCalculators - calculators of the previous pass 
     * @return - IResultCalculatorFactory creating the calculators for a pass
     */
    protected IResultCalculatorFactory getCalculatorFactory(final InterpreterContext interpreterContext, 
                                                            final ICellStreamResultCalculator[] previousResultCalculators) {
        // sort starting with biggest values 
        Comparator<Object> cellComparator = CellValueComparatorFactory.getComparator(interpreterContext, true);

        // Whether nulls sort as largest depends on the interpreter's null behavior, checked as
        // NULL_FIRST.
        boolean nullsFirst = NullBehavior.NULL_FIRST.equals(Utilities.getNullBehavior(interpreterContext));

        return new TopSumCalculatorFactory(cellComparator, nullsFirst);
    }

    /**
     * Creates calculators which process numeric cell values until their sum reaches the sum parameter. 
     * Goes through cells based on sort order defined by the comparator, with null order defined by 
     * nullsLargest. Streaming values are inserted in their place in the sorted set. 
     */
    private static class TopSumCalculator extends BaseSumResultCalculator {
        
        TopSumCalculator(final double sumParam, Comparator<Object> aCellComparator, long aSetSize, boolean areNullsLargest) { 
            super(sumParam, aCellComparator, aSetSize, areNullsLargest);
        }

        @Override
        public void processCell(final Cell nextCell) {
            
            // track all cells so we can work out what we need to do for the null cases
            super.trackCell(nextCell);

            // Error cells are tracked for the null handling but never change the sum or the kept
            // values.
            if (nextCell.isError()) {
                // no impact on the sum
                return;
            }
            double newCellValue = nextCell.getNumericValue();
            // With a positive goal, only positive values are ever inserted. With a goal of 0 or
            // less, a value at or above the goal can also start the answer.
            if (values.size() == 0) {
                // the first value must be positive, unless the goal is 0 or negative and 
                // the value is not below the goal
                if (newCellValue > 0 ||
                     (goalSum <= 0 && newCellValue >= goalSum)) {
                        insertValue(nextCell);
                }
            } else if (madeGoalAmount() == false) {
                // keep adding if not reached goal, as long as values are positive 
                if (newCellValue > 0) {
                    insertValue(nextCell);
                }
            } else {
                // After the goal is made, a cell is kept only if it sorts ahead of the least
                // wanted cell held so far.
                Cell leastDesireableValue = getLeastDesireableValue();
                if (cellComparator.compare(nextCell, leastDesireableValue) < 0) {
                    insertValue(nextCell);
                }
            }
        }

        protected void insertValue(Cell cell) {
            if (goalSum > 0) {
                super.insertValue(cell, true);
                // Seen cells are dropped once the goal is met unless nulls sort first, since only
                // then are they needed for the result.
                if (madeGoalAmount() && ! nullsLargest) {
                    // the seen cells are no longer needed once the goal is made
                    allSeenCells = null;
                }
            } else {
                // With a goal of 0 or less, each inserted cell replaces the whole answer with that
                // single cell.
                insertSingleValueAsEntireAnswer(cell);
                // a positive value answers a 0 or negative goal, other values are not needed
                if (currentSum > 0 && ! nullsLargest) {
                    allSeenCells = null;
                }
            }            
        }
        

        @Override
        public Cell[] getResult() {
            Cell[] topSumValues = null;
            
            if (madeGoalAmount()) {
                Collection<Cell> returnValues = values;
                // A non-positive sum at the goal may take one null cell in sort order. It goes
                // through processCell, so it obeys the same insert rules.
                if (currentSum <= 0) {
                    // put one possible null value in 
                    List<Cell> nullCells = Utilities.getFirstNulls(1, true, setSize, allSeenCells); // go by sort order
                    if (nullCells.size() > 0) {
                        processCell(nullCells.get(0));
                    }
                } else if (nullsLargest) {
                    // nulls come first, put them ahead of the values 
                    List<Cell> nullCells = Utilities.getFirstNulls(Integer.MAX_VALUE, true, setSize, allSeenCells); // go by sort order
                    nullCells.addAll(values);
                    returnValues = nullCells;
                }
                
                topSumValues = returnValues.toArray(new Cell[returnValues.size()]);
            } else {
                // goal amount not made, just need to build result from entire set  
                topSumValues = Utilities.buildEntireSetInSortedOrder(setSize, allSeenCells, cellComparator);
            }

            // returnedCellCount records how many cells this call returned.
            returnedCellCount = topSumValues.length;
            return topSumValues;
        }
    }

    /**
     * The factory creates one calculator per context, sized by that context's set and given that
     * context's sum goal.
     */
    private class TopSumCalculatorFactory implements IResultCalculatorFactory {
        private Comparator<Object> cellComparator = null;
        private final boolean nullsLargest;

        TopSumCalculatorFactory(Comparator<Object> aCellComparator, boolean aNullsLargest) {
            cellComparator = aCellComparator;
            nullsLargest = aNullsLargest;    
        }
        
        // single result calculator allowed for top sum 
        @Override
        public ICellStreamResultCalculator createCalculatorForNewContext(final Object[] blockObj, int contextId) {
            Set s = (Set)blockObj[0];
            double sumParam = calcSumParam(blockObj[1]);
            return new TopSumCalculator(sumParam, cellComparator, s.size(), nullsLargest);
        }
    }
}
