package com.norbevia.xqe.runtree.olap.mdx.functions;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.IOrdinalFilter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.OrdinalSparseFilter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SortedTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListFilter;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers shared by the MDX functions for null cells, ordering and ordinal filters.
 */
public class Utilities {

    // Set size above which a sparse ordinal filter is used instead of a dense one.
    public final static long SET_SIZE_TO_USE_SPARSE_FILTER = 5000000;
    
    /**
     * Get name of current report 
     */    
    public static String getReportName() {
        String reportName  = null;
        final ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment() ;
        if (execEnv != null) {
            reportName  = execEnv.getRequestEnvironment().getReportName();
        }
        return reportName;
    }    
    
    
    // Method to construct a null cell with a given ordinal
    public static Cell createNullCell(long ordinal) {
        DoubleValue nv = DataValueFactory.createDoubleValue();
        nv.setNull();
        Cell nullCell = new Cell(ordinal, nv);    // the null Value
        return nullCell;
    }
    
    
    /*
     * Creates a set from s ordered by the ordinals of sortedValues.
     * Returns s itself if sortedValues is null.
     */
    public static Set createSortedSet(Set s, Cell[] sortedValues) {
        // With no sortedValues the input set is returned as is, not a copy.
        Set orderedSet = null;
        if (sortedValues == null) {
            orderedSet = s;
        } else {
            // Put ordering cells in SortedTupleList
            long[] orderMap = new long[sortedValues.length];
            for (int i = 0; i < sortedValues.length; i++) {
                // The orderMap holds ordinals in sortedValues order, so the new set lists s's
                // tuples in that sequence.
                orderMap[i] = sortedValues[i].getOrdinal();
              }
            ITupleList tl = SortedTupleList.construct(s.getTupleList(), orderMap);
            orderedSet = new Set(tl);
        }
        return orderedSet;
    }

    
    /**
     * Find a specified number of nulls.
     * 
     * @param count number of nulls desired
     * @param useLowerOrdinalsFirst start our search from the beginning or the end
     * @param setSize size of set to look for nulls in
     * @param nonNullCells list of cells to go through
     * 
     * @return list of null cells. Note that it may be shorter than the desired count, if it is not possible to get that many nulls
     */
    public static List<Cell> getFirstNulls(final int count, final boolean useLowerOrdinalsFirst, final long setSize, final Collection<Cell> nonNullCells) {
        // Ordinals of non-null cells are marked in the filter; an ordinal left unmarked is taken
        // as null.
        IOrdinalFilter of = getBestOrdinalFilter(setSize);
        for (Cell c : nonNullCells) {
            of.set(c.getOrdinal(), true);
        }
        return getFirstNulls(count, useLowerOrdinalsFirst, setSize, of);
    }    
    
    /**
     * Find a specified number of nulls.
     * 
     * @param count number of nulls desired
     * @param useLowerOrdinalsFirst start our search from the beginning or the end
     * @param setSize size of set to look for nulls in
     * @param of filter repsenting the non-null cells
     * 
     * @return list of null cells. Note that it may be shorter than the desired count, if it is not possible to get that many nulls
     */
    public static List<Cell> getFirstNulls(int count, boolean useLowerOrdinalsFirst, long setSize, IOrdinalFilter of) {
        List<Cell> nullValueCells = new ArrayList<Cell>();
        long ordinal = 0;
        if (!useLowerOrdinalsFirst) {
            // When searching from the end, start at the last ordinal, setSize - 1.
            ordinal = setSize-1;
        }
        // Stops when enough nulls are found or either end of the set is passed; a setSize of 0
        // yields an empty list.
        while (count > 0 && ordinal < setSize && ordinal >= 0){
            if (!of.isEnabled(ordinal)) {
                nullValueCells.add(createNullCell(ordinal));
                count--;
            }
            if (useLowerOrdinalsFirst) {
                ordinal++;
            } else {
                ordinal--;    
            }
        }
        return nullValueCells;
    }    
    
    // calculates number of contexts that will be used for calculating the results
    public static int calcNumContexts(Block retBlock)
    {
        // calculate total amount of contexts
        Set sets[] = retBlock.getSets();
        // The product of all set sizes, 3 sets of 10, 20 and 5 give 1000 contexts; a set of size 0
        // makes the total 0.
        long totalSize = 1;
        for (Set s: sets) {
            totalSize *= s.size();
        }
        if (totalSize > Integer.MAX_VALUE) {
            // The count is later cast to int, so anything above Integer.MAX_VALUE is an error
            // instead of being cut.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Cannot have total number of contexts greater than Integer.MAX_VALUE");
        }
        return (int)totalSize;
    }
    
    /** Create list of cells that include results set, any cells not included in nonNullCells will become null cells.
     * The cells are sorted with the given comparator.
     */
    public static Cell[] buildEntireSetInSortedOrder(final long setSize, final List<Cell> nonNullCells, final Comparator<Object> cellComparator) {
        // setSize and cell ordinals are cast to int, so they must fit in an int, and each ordinal
        // must be below setSize or the store throws.
        int intSetSize = (int)setSize;
        Cell[] allCells = new Cell[intSetSize];
        for (Cell c : nonNullCells) {
            int intCellOrdinal = (int)c.getOrdinal();
            allCells[intCellOrdinal] = c;
        }
        // Every ordinal not given in nonNullCells gets a null cell, so the array has no gaps
        // before sorting.
        for (int i=0; i<allCells.length; ++i) {
            if (allCells[i]==null) {
                allCells[i] = createNullCell(i);
            }
        }
        
        Arrays.sort(allCells, cellComparator);
        return allCells;
    }    
    
    // Try to figure out how to keep memory footprint low.
    public static IOrdinalFilter getBestOrdinalFilter(long setSize) {
        // Above 5,000,000 ordinals a sparse filter keeps memory down; at or below, a dense filter
        // sized to the set is used.
        if (setSize > SET_SIZE_TO_USE_SPARSE_FILTER) {
            return new OrdinalSparseFilter();
        } else {
            return new TupleListFilter(setSize);
        }
    }
    
    public static NullBehavior getNullBehavior(InterpreterContext ic) {
        // get null ordering behavior
        IDataSource dataSource = ic.getXDataContext().getEnvironment().getDataSource();
        // ZERO_FIRST applies when there is no data source, and is the default passed to the
        // capability lookup.
        NullBehavior nullHandling = NullBehavior.ZERO_FIRST;
        if (dataSource != null) {
            IDataSourceCapabilities capabilities = dataSource.getCapabilities();
            nullHandling = NullBehavior.getDataSourceNullOrderBehavior(capabilities, NullBehavior.ZERO_FIRST);
        }
        return nullHandling;
    }    
    
}
