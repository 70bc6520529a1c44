package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.Value;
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
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext.PrimingInfo;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.IOrdinalFilter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.TopBottomCountPushdownUtility;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

//TupleFunction$Set TopCount(TupleIterator, TupleFunction$Integer, TupleFunction$Numeric)

public class TopCount
    extends CacheableFunction
{
    public static final String TOP_COUNT_FUNCTION_NAME = "TopCount";
    public static final String BOTTOM_COUNT_FUNCTION_NAME = "BottomCount";
    private static final String STR_TRUE = "true";
    private static final String STR_FALSE = "false";

    public Class<?> getSubjectType()
    {
        return null;
    }
    
    public Class<?>[][] getArguments()
    {
        Class<?>[][] ret = new Class<?>[][] {
            {Set.class,Set.class},
            {Set.class,Integer.class,Tuple.class}
            };
        return ret;
    }

    public int getMaxNumberOfArguments()
    {
        return Integer.MAX_VALUE;
    }

    public Class<?> getReturnType()
    {
        return Set.class;
    }

    public String getName()
    {
        return TOP_COUNT_FUNCTION_NAME;
    }

    /**
     * Keeps the count best tuples of the set, ranked by the comparator, for each context. Cell
     * values are streamed, and at most count of them are held at a time.
     */
    public Object executeImpl(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException
    {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        // determine if pushdown is supported in the metadata
        IDataSource dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();
        boolean pushdown = false;
        if (dataSource != null)
        {
            // ROLAP and relational sources take the setting from the provider capabilities;
            // other sources compare the raw data source capability value with "true",
            // ignoring case.
            
            String key = null;
            
            // ROLAP is checked before relational, so a source that reports both uses the "RO"
            // capabilities.
            if (dataSource.isROLAP())
            {
                key = "RO";
            }
            else if (dataSource.isRelational())
            {
                key = "DMR";
            }
            
            if (key != null)
            {
                
                IDataSourceCapabilities providerCapabilities = 
                    ProviderCapabilites.getInstance().getOrAddProviderCapabilities(key);

                if (providerCapabilities.isSupported("pushdownTopBottomCountToRelational"))
                {
                    pushdown = true;
                }
            }
            else
            {
                IDataSourceCapabilities capabilities = dataSource.getCapabilities();
                pushdown = (capabilities.getStringValue("pushdownTopBottomCountToRelational",
                                                         STR_FALSE).equalsIgnoreCase(STR_TRUE));
            }
        }
        // Cast first 
        Block setParamB = (Block)parameterFetcher.getParameter(0);
        setParamB = Caster.cast(setParamB, Set.class, interpreterContext);

        Block countParamB = (Block)parameterFetcher.getParameter(1);
        countParamB.getValues(interpreterContext);
        countParamB = Caster.castToInt(countParamB, interpreterContext);
        
        if(pushdown)
        {
            // Pushdown can still be turned off here, depending on the parameters; its result
            // replaces the earlier setting.
            pushdown = TopBottomCountPushdownUtility.configurePushdown(setParamB, countParamB, parameterFetcher, getName());
        }
        Block b2 = null;

        // switch on incremental context cells while the value block is built
        boolean prev = interpreterContext.getResultSetConfiguration().setIncrementalContextCells(true);

        // optional switches
        if(parameterFetcher.getParameterCount() > 2 )
        {
            b2 = new Block(interpreterContext, setParamB, parameterFetcher, 2, true, true);
        }
        else 
        {
            b2 = new Block(setParamB);
        }
        
        // Set this back to whatever the setting was before
        interpreterContext.getResultSetConfiguration().setIncrementalContextCells(prev);

        // combine the blocks into one Block
        Block[] childBlocks = new Block[] {setParamB, countParamB, b2};

        // create a block object to calculate the results
        Block retBlock = new Block(interpreterContext, childBlocks);

        // In priming mode 1 no values are ranked: every entry gets an empty set, and the pushdown
        // context is reset just as it is after a normal run.
        if (interpreterContext.inPrimingPhase() && interpreterContext.getPrimingInfo().getPrimingMode() == PrimingInfo.PRIME_WRONG_MEMBERS)
        {
            retBlock.setDefaultValue(new Set(new Tuple[0]));
            
            // the pushdown context is reset in the priming pass as well
            if (pushdown)
            {
                PushdownManager.resetPushdownContext(interpreterContext);
            }

            retBlock.removeInvalidTuples();
            return retBlock;
        }

        // Get a streaming iterator over the Cells of each entry of the main child block
        IBlockIterator blockIter = Block.getStreamingBlockIterator(childBlocks, 2);

        // Create the cell comparator
        Comparator<Object> cellComparator = getComparator(interpreterContext);

        // Create a factory class of IResultCalculator objects.
        IResultCalculatorFactory calculatorFactory = new TopCountCalculatorFactory(cellComparator);


        // Create the class that encapsulates the streaming processing of
        // iterator data, calling the factory to make calculators.
        CellStreamProcessor streamProcessor = new CellStreamProcessor(calculatorFactory);

        // call the streaming processor (heavy lifting done here)
        streamProcessor.processAllCells(blockIter, retBlock, 0, 2);
        
        // The reset runs only after all cells have been processed, so the pushdown setup stays in
        // place while streaming.
        if(pushdown)
        {
            PushdownManager.resetPushdownContext(interpreterContext);
        }

        if (XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPPipeline", LogLevel.INFO).isOn(
                LogLevel.INFO))
        {
            String msg = CellStreamProcessor.generateLogMsg(getName(), streamProcessor.getResultCalculators(), 1);
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPPipeline", LogLevel.INFO).log(msg);
        }

        retBlock.removeInvalidTuples();

        return retBlock;
    }

    /**
     * Ties between null cells are broken by lower ordinal first; subclasses may change this.
     */
    protected boolean useFirstTupleToBreakTieValues()
    {
        return true;
    }

    /**
     * A Value count is clamped to the int range before conversion, so 3.0E10 becomes
     * Integer.MAX_VALUE. Null, or a null value, gives 0; any other object must be an Integer.
     */
    private static int calcCountParam(Object[] blockObj)
    {
        int countParam=0;
        if(blockObj[1] != null)
        {
            if(blockObj[1] instanceof Value)
            {
                // clamp the value to the int range
                Value v = (Value)blockObj[1];
                if(!v.isNull())
                {
                    double d = v.getDouble();
                    if (d > Integer.MAX_VALUE)
                    {
                        countParam=Integer.MAX_VALUE;
                    }
                    else if (d < Integer.MIN_VALUE)
                    {
                        countParam=Integer.MIN_VALUE;
                    }
                    else

                    {
                        countParam=v.getInteger();
                    }
                }
            }
            else
            {
                countParam=((Integer)blockObj[1]).intValue();
            }
        }
        return countParam;
    }


    protected Comparator<Object> getComparator(InterpreterContext interpreterContext)
    {
        return CellValueComparatorFactory.getComparator(interpreterContext, true);
    }


    // Factory that holds the comparator and creates a calculator for each new context
    private class TopCountCalculatorFactory implements IResultCalculatorFactory
    {
        private Comparator<Object> cellComparator = null;

        TopCountCalculatorFactory(Comparator<Object> aCellComparator )
        {
            cellComparator=aCellComparator;
        }

        public ICellStreamResultCalculator createCalculatorForNewContext(
                Object[] blockObj, int contextId)
        {
            Set s = (Set)blockObj[0];
            int countParam=calcCountParam(blockObj);
            Cell nullCell = Utilities.createNullCell(0);
            return new TopCountCalculator(countParam,cellComparator,
                    s.size(), nullCell,useFirstTupleToBreakTieValues());
        }
    }

    /**
     * Holds the best numValuesToSave cells in a TreeSet ordered by the comparator, with the least
     * desirable cell last. Cells the comparator rates equal count as one and only the first is
     * kept.
     */
    private static class TopCountCalculator implements ICellStreamResultCalculator 
    {
        // Set by constructor.
        private final long setSize;
        private final int numValuesToSave;
        private final Comparator<Object> cellComparator;
        private final TreeSet<Cell> values;

        // Set to null once enough values better than a null cell have been seen
        private IOrdinalFilter ordinals = null;

        // Set by constructor. Null cell used for comparisons
        private final Cell nullCell;

        // This will determine how nulls ultimately get given to us.
        private final boolean useLowerOrdinalsFirstForNullCells;

        //Cell  count tracking
        // Used for generating log text to better understand behavior and perf/memory issues.
        private long totalCellCount = 0;
        private int insertedCellCount = 0;
        private int returnedCellCount=0;

        TopCountCalculator(int numValues,
                Comparator<Object> comparator, long theSetSize, Cell aNullCell, boolean useLowerOrdinalNullCellsFirst)
        {
            numValuesToSave= numValues;
            cellComparator=comparator;
            setSize=theSetSize;
            values=new TreeSet<Cell>(comparator);
            // The ordinal filter records which ordinals have streamed in, so that getResult can
            // fill any shortfall with null cells for ordinals that never appeared.
            ordinals=Utilities.getBestOrdinalFilter(theSetSize);
            nullCell=aNullCell;
            useLowerOrdinalsFirstForNullCells= useLowerOrdinalNullCellsFirst;
        }

        public void processCell(Cell c)
        {
            totalCellCount++;

            // If seen enough, only insert cell if it is "better"
            // as defined by the comparator.
            if(values.size() < numValuesToSave)
            {
                insert(c);
            }
            else if (!values.isEmpty())
            {
                // Get the cell most likely to be replaced
                Cell leastDesireableValue = values.last(); 
                if (cellComparator.compare(c, leastDesireableValue) < 0 )
                {
                    insert(c);
                }
                // else skip cell -- seen enough values that this
                //                   one can be safely ignored
            }

            // While the ordinal filter is in use, record the ordinal of the cell
            if((ordinals != null))
            {
                ordinals.set(c.getOrdinal(), true);
            }
        }

        private void insert(Cell c)
        {
            insertedCellCount++;            
            addCellKeepListMaxSize(c);

            // Save CPU cycles, don't need no stinking ordinal filter
            // if we have seen at least "numberOfValues" tuple valued cells
            // that are "better" than a Null valued Cell
            if( (ordinals != null) && 
                    (values.size() == numValuesToSave ) && 
                    areAllValuesBetterThanNull())
            {
                ordinals=null;
            }
        }

        private void addCellKeepListMaxSize(Cell c)
        {
            values.add(c);
            if(values.size() > numValuesToSave)
            {
                // Removing the last element keeps the size at numValuesToSave after each add.
                values.remove(values.last());
            }
        }

        private boolean areAllValuesBetterThanNull()
        {
            Cell leastDesireableValue = values.last();
            return (cellComparator.compare(nullCell, leastDesireableValue) > 0);
        }

        public Cell[] getResult()
        {
            // if we have an ordinal filter, it means we do not have enough
            // not-null values. Add the necessary null cells to the value set
            if(ordinals != null)
            {
                // Null cells go through the same size-capped add, so they only displace cells that
                // rank worse than null.
                List<Cell> nullCells = Utilities.getFirstNulls(numValuesToSave, 
                        useLowerOrdinalsFirstForNullCells, setSize, ordinals);
                for( Cell aNullCell: nullCells)
                {
                    addCellKeepListMaxSize(aNullCell);
                }
            }

            returnedCellCount=values.size();
            return values.toArray(new Cell[values.size()]);
        }
        
        public String getLogMsgText()
        {
            return CellStreamProcessor.generateLogMsg(totalCellCount,
                                                      insertedCellCount,
                                                      returnedCellCount
                                                      );
        }

    }
    
}
