package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.Iterator;

/**
 * Class designed to evaluate an array of sets. For each set it will create a
 * result set that is co-ordinate compatible with the sets in the array. That
 * is, they will have the same logical shape.
 *
 */
public class SetArrayEvaluator
{
    /**
     * Each element is evaluated in turn by next(); the master result set covers all of them in
     * this order.
     */
    private Set[] sets;
    private Set axis;
    private Set slicer;
    private Object numericValueExp = null;
    private int counter = 0;
    private IResultSet masterResultSet;
    private Iterator<ICell> masterCellIterator;
    private Cell currentMasterCell;
    /**
     * Running offset into the master cell ordinals; it grows by the crossjoined size of each
     * non-empty set consumed, so set k owns ordinals from the sum of sizes before it, up to but
     * not including that sum plus its own size.
     */
    private long ordinalBase = 0;

    /*
     * This member indicates that on evaluation only a slicer set is 
     * present. Keep next from returning error.
     */
    private boolean slicerOnly = false;

    /**
     * Creates a new evaluator that will evaluate the input array of sets. The
     * result set returned by the next method will be the result set for the
     * axis crossjoined with the corresponding set in the set array.
     *
     * @param newSets   Array of input Sets.
     * @param axisSet   The set on the axis.
     * @param slicerSet The slicer Set.
     * @param interpreterContext  The interpreter context
     * @param theNumericValueExp The numeric expression.
     *
     * @throws InterpreterException on error
     */
    public SetArrayEvaluator(Set[] newSets, ISet axisSet,
                             ISet slicerSet,
                             InterpreterContext interpreterContext,
                             Object theNumericValueExp)
                                throws InterpreterException
    {
        sets = newSets;
        axis = (Set)axisSet;
        slicer = (Set)slicerSet;
        numericValueExp = theNumericValueExp;
        
        // When the dimension counts do not add up to the cube's, every cell becomes an error
        // instead of running a query.
        if (validateParams(interpreterContext) == false){
            createAllErrorResultSet();
        }
        else {
            fetchMasterResultSet(interpreterContext);
        }

        // Reads one cell ahead so next() can test whether the pending cell still falls in the
        // current set's ordinal window.
        masterCellIterator = masterResultSet.iterator();
        if (masterCellIterator.hasNext()) {
            currentMasterCell =  (Cell)masterCellIterator.next();
        }
    }

    /**
     * Indicates if there are more Sets to evaluate.
     *
     * @return true if more sets are available.
     */
    public boolean hasNext()
    {
        return counter < sets.length;
    }

    /**
     * Returns the next result set. The next ResultSet is returned
     * against an Object type.
     *
     * Note. ResultSet on return is already the
     * set, to which the original NextInput set was being crossjoined with the
     * AxisSet
     *
     * @return the ResultSet
     *
     * @throws InterpreterException on error
     */
    public Object next() throws InterpreterException
    {
        CrossJoinedSet axis0 = null;
            // A non-empty set produces a result shaped as that set crossjoined with the axis,
            // which matches the window of master ordinals it owns.
            axis0 = (CrossJoinedSet)sets[counter].crossjoin(axis);
        
        ResultSet rs = new ResultSet(new Set[] {axis0} , slicer);
        /*
         * Set the default Value to be the master default Value.
         * This indicates that input result set null values
         * Will be treated as errors too.
         */
        rs.setDefaultValue(masterResultSet.getDefaultValue());

        /*
         * If the current counter'ed set is empty we still have to 
         * save progress through the cells. That is, if the set is empty
         * then skip the cells in the master result set.
         */
        if (!sets[counter].isEmpty()) {
            // Example: if the earlier sets covered 6 ordinals and this crossjoin has 4, master
            // cells 6 to 9 go here and are renumbered 0 to 3.
            long minOrdinal = ordinalBase;
            long maxOrdinal = ordinalBase + axis0.size();

            /*
             * We know the this resultset has an axis.
             * Keep copying cells forward
             */
            boolean done = false;
            // Master cells are assumed to arrive in ascending ordinal order; the first cell
            // outside the window stops the copy and stays pending for the next set.
            while (done == false) {
                if (currentMasterCell != null) {
                    long currentOrdinal = currentMasterCell.getOrdinal();
                    if ((currentOrdinal >= minOrdinal) && 
                        (currentOrdinal < maxOrdinal)) {
                        long ordinal = currentMasterCell.getOrdinal(); 
                        ordinal -= minOrdinal;
                        // The current master cell is renumbered in place; only cells fetched after
                        // the first one are copies.
                        currentMasterCell.setOrdinal(ordinal);
                        rs.addCell(currentMasterCell);
                        if (masterCellIterator.hasNext()) {
                            currentMasterCell = new Cell((Cell)masterCellIterator.next());
                        } else {
                            currentMasterCell = null;
                        }
                    } else {
                        done = true;
                    }
                } else { //currentMasterCell == null
                    done = true;
                }
            }
            // Advances only for non-empty sets, because empty sets occupy no ordinals in the
            // unioned master set.
            ordinalBase += axis0.size();
        } else if (slicerOnly) {
            // With no axis the master holds at most the single slicer cell, and each empty set
            // receives that same cell.
            if (currentMasterCell != null) {
                rs.addCell(currentMasterCell);
            }
        } else {
           XQEDebugLog.out.println("Empty Set " + counter);
        }
        // Incremented on every path, so an empty set still uses up a call and hasNext() stays in
        // step with the array.
        counter++;
        
        return rs;
    }

    /**
     * Fetches the resultset using the parse trees and stored in the class
     * variable named masterResultSet.
     *
     * @param interpreterContext The interpretercontext 
     * 
     * @throws InterpreterException on error
     */
    private void fetchMasterResultSet(InterpreterContext interpreterContext)
                                throws InterpreterException
    { 
        // The numeric expression can be absent, a Double, or a ResultSet; any other type goes
        // through the query path.
        if (numericValueExp == null || !(numericValueExp instanceof ResultSet)){
            /*
             * Obtain the unioned set and crossjoin it with the axis
             */
            Set unionedSet = Set.union(sets, true);
            // The master is built over the union of all sets, so one query serves every call to
            // next().
            CrossJoinedSet axis0 = (CrossJoinedSet)unionedSet.crossjoin(axis);

            if ((numericValueExp == null) || (!(numericValueExp instanceof Double))){
                /*
                 * The SelectQuery is used to obtain the master result set
                 */
                SelectQuery sq = interpreterContext.createSelectQuery();  
                sq.setWhereTuple(slicer.getTuple(0));
                // An empty crossjoin gives a query with no axes, which returns only the slicer
                // cell; slicerOnly makes next() hand that cell to the empty sets.
                if (axis0.isEmpty()) {
                    slicerOnly = true;
                    sq.setNumberOfAxes(0);
                } else {
                    slicerOnly = false;
                    sq.setNumberOfAxes(1);
                    sq.setAxis(0, axis0);
                }

                sq.execute(interpreterContext);

                XQEDebugLog.out.println("SetEvaluator.execute returned");
                masterResultSet = sq.getResultSet();
            }
            else{
                /*
                 * Special case. Numeric value is converted to cells that fill up the
                 * set.
                 */
                double value = ((Double)numericValueExp).doubleValue();
                // A constant numeric expression fills every ordinal of the crossjoin with that
                // value, so no query is run.
                masterResultSet = new ResultSet(new Set[] {axis0} , slicer);
                /*
                 * Assign value to all cells
                 */
                long resultSetSize = masterResultSet.size();
                long ordinal = 0;
                for (  ; ordinal < resultSetSize ; ordinal++){
                    Value v = DataValueFactory.createDoubleValue();
                    v.set(value);
                    v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                    masterResultSet.addCell(new Cell(ordinal,v));
                }
            }
        }
        else{
            /*
             * Special case, the numeric value expression evaluates to a resultset
             * Then this value is converted into a resultset.
             * Assumption: the other dimensions in this set have been
             * extracted before calling this method.
             */
            
            
            /*
             * Obtain the unioned set and crossjoin it with the axis
             */
            Set unionedSet = Set.union(sets, true);
            CrossJoinedSet axis0 = (CrossJoinedSet)unionedSet.crossjoin(axis);
            /*
             * Extract the set
             */
            slicer = ((ResultSet)numericValueExp).getAxisCrossJoinedSet().extract(slicer.getDimensions(), false);
            masterResultSet = new ResultSet(new Set[] {axis0} , slicer);
            /*
             * Generate cells by mapping
             */
            CrossJoinedSet mapSet = masterResultSet.getAxisCrossJoinedSet();
            int[] ordinalToIndexes = null;
            Iterator it = ((ResultSet)numericValueExp).tupleValueIterator();
            while (it.hasNext()){
                TupleValue tv = (TupleValue)it.next();
                Cell c = tv.getCell();
                Tuple tuple = tv.getTuple();
                if (ordinalToIndexes == null){
                    // The ordinal-to-index mapping is worked out from the first tuple only; every
                    // later tuple must have the same dimension layout.
                    ordinalToIndexes = mapSet.getOrdinalsToIndex(tuple);
                }
                // One source tuple can map to several master ordinals, so its cell is copied once
                // for each of them.
                long[] newOrdinals = mapSet.getOrdinals(tuple, ordinalToIndexes);
                for (int i = 0; i < newOrdinals.length ; i++){
                    Cell newCell = new Cell(c);
                    newCell.setOrdinal(newOrdinals[i]);
                    masterResultSet.addCell(newCell);
                }
            }
            /*
             * Release the space obtained by the map set
             */
            mapSet.release();
        }
    }

    /**
     * Validates parameters passed to the constructor.
     *
     * @param interpreterContext  The interpreter context.
     *
     * @return whether passed parameters are valid.
     */
    private boolean validateParams(InterpreterContext interpreterContext)
    {

        /*
         * To be valid: the query dimensions count must
         * == context cube dimension count
         */
        /*
         * Check if the cube is from the numeric value expression.
         */
    	
        if ((numericValueExp != null) && 
             (numericValueExp instanceof ResultSet || numericValueExp instanceof Double)){
            return true;
        }
                
        int queryDimCount = 0;
        
        /*
         * Calculate the distinct dimension count for sets in the 
         * set array. Note once we find one non-empty set, we can stop.
         * All sets must have a common dimension count (including of course ths
         * empty sets)
         */
        if (sets.length > 0){
            // Only the first non-empty set is counted; all sets are expected to share one
            // dimension count, and if every set is empty none is added.
            for (int i = 0; i < sets.length ; i++){
                if (sets[i].isEmpty() == false){
                    queryDimCount += sets[i].getDimensionCount();
                    break;
                }
            }
        }
        
        /*
         * Count the dimension count for the axis set
         */
        queryDimCount += axis.getDimensionCount();
        
        /*
         * Count the dimension count for the slicer set
         */
        queryDimCount += slicer.getDimensionCount();
        
        ICube contextCube = interpreterContext.getCube();
        
        // Example: 2 set dimensions, 1 axis dimension and 2 slicer dimensions match only a
        // 5-dimension cube.
        if (queryDimCount != contextCube.getDimensionCount()){
            return false;
        }
        return true;
    }
    
    /**
     * Creates an error resultset containing Error cells.
     *
     * @throws InterpreterException on error
     */
    private void createAllErrorResultSet() throws InterpreterException {
        Set unionedSet = Set.union(sets, true);
        CrossJoinedSet axis0 = (CrossJoinedSet)unionedSet.crossjoin(axis);
        masterResultSet = new ResultSet(new Set[] {axis0} , slicer);
        long ordinal = 0;                
        // One error cell per ordinal of the union crossjoin, so next() still finds a cell for
        // every position.
        for(long i = 0; i < axis0.size(); i++){
            masterResultSet.addCell(new Cell(ordinal++, TextValue.ERROR_VALUE));
        }
    }
  
}
