package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AbstractResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSetIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetCellIteratorDecorator;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.storage.ICellStorage;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * This is a synchronous pipelined version of the <code>ResultSet</code> class.  The cells
 * added to it are kept in a sorted set and it does not offer random access.
 */
public class SynchronousPipelineResultSet extends AbstractResultSet implements IPipelineResultSet {
	/**
	 * Sorted by the cells' natural order, so iteration follows that order rather than insertion
	 * order; a cell comparing equal to one already present is not added again.
	 */
	private TreeSet<ICell> cells = null;
	private static final String UNSUPPORTED_OP = "Operation not supported at this time.";

	@Override
	public boolean isPipelining() {
		return true;
	}

	@Override	
	public boolean supportsParallelAccess() {
		return false;
	}

	public SynchronousPipelineResultSet(){
		init();
	}
	
	/**
	 * Creates a pipeline resultset for the given context
	 * @param interpreterContext The interpreter context
	 */
	public SynchronousPipelineResultSet(InterpreterContext interpreterContext){
		super(interpreterContext);
		init();
	}
	
	/**
	 * Creates a pipeline result set with a slicer
	 * @param axisSets The axislevelinfos for the axes
	 * @param slicerSet The slicer
	 */
	public SynchronousPipelineResultSet(ISet[] axisSets, ISet slicerSet){
		super(axisSets, slicerSet);
		init();
	}
	
	/**
	 * Creates a pipeline resultset based on the CrossJoin
	 * @param qs The CrossJoin to create the ResultSet
	 */
	public SynchronousPipelineResultSet(CrossJoinedSet qs){
		super(qs);
		init();
	}
	
	/**
	 * Initialization method for the PipelinedResultSet.
	 */
	private void init() {
		// Called from every constructor, so the test hit count reflects each instance created.
		iStreamThereforeIam();
		cells = new TreeSet<ICell>();
		
		ROLAPLog.log("ROLAPPipeline", "Created a SynchronousPipelineResultSet");
	}
	
	/**
	 * Nothing is deferred: cells go straight into the sorted set when added.
	 */
	@Override
	public void executeDeferredProducerAdditions() {
		
		// Synchronous resultset cannot do deferred.
	}
	
	// Counts the created pipeline result sets for the test hit count tracker, if one is active.
	private void iStreamThereforeIam() {
		TestEnvironmentOptions.TestHitCountTracker tracker = TestEnvironmentOptions.TestHitCountTracker.current();
        if (tracker != null) {
            tracker.incrementNumberOfPipelineResultSets();
        }
	}
	
	/**
	 * This method should be called when a pipelined producer is complete.
	 */
	@Override
	public void producersComplete(){
		
		// Synchronous resultset cannot do deferred.
	}
	
	/**
	 * Producer errors surface immediately as a runtime exception on the calling thread instead of
	 * being recorded for later.
	 */
	@Override
	public void setProducerError(Throwable t) {
		throw XQERuntimeException.wrap(t);
	}
	
	/**
	 * Adds a cell into the pipeline resultset
	 * @param tuple the tuple of the cell
	 * @param cell the cell to be added
	 */
	@Override
	public void addCell(ITuple tuple, Cell cell) {
		// A null callback means no duplicate handling is requested for this cell.
		addCellHelper(tuple, cell, null /* duplicateModeCallback */);
	}
	
	/**
	 * Intentionally empty; this result set keeps no record of added cells for duplicate detection.
	 */
	@Override
	public void doNotTrackAddedCellsAsPossibleFutureDuplicates() throws InterruptedException {
	}

	/**
	 * Returns an Iterator of the cells within the PipelineResultSet
	 *
	 * @return An Iterator of the cells within the ResultSet
	 */
	
	@Override
	public IResultSetIterator iterator() {
		Iterator<ICell> iter = cells.iterator();
		return new ResultSetCellIteratorDecorator(iter);
	}
	
	/**
	 * Predicate check to see if the pipeline resultset is empty
	 */
	
	@Override
	public boolean isEmpty() {
		return cells.isEmpty();
	}
	
	/**
	 * Returns the number of cells contained in the pipeline resultset
	 *
	 * @return The number of cells within the pipeline resultset
	 */
	
	@Override
	public int cellCount() {
		return cells.size();
	}
	
	/**
	 * @param other <code>ResultSet</code> to combine with this one.
	 */
	@SuppressWarnings("boxing")
	@Override
	public void add(IResultSet other, boolean combineExistingCells) {
		// Combining would require merging with cells already held, which a pipeline cannot
		// guarantee to have in full.
		if (combineExistingCells) {
            throw new UnsupportedOperationException("PipelineResultSets cannot combine existing cells because nowhere do we have the entire set of cells.");
        }

        validateSameMetadataStructure(other);

        Map<String, CalculatedMember> calcedMembers = getCalcMembers();
        for (Map.Entry<String, CalculatedMember> otherEntry : other.getCalcMembers().entrySet()) {
            // Calculated members are merged by name; a same-named member that differs makes the
            // result sets incompatible.
            CalculatedMember myCalcMember = calcedMembers.get(otherEntry.getKey());
            if (myCalcMember == null) {
                calcedMembers.put(otherEntry.getKey(), otherEntry.getValue());
            }
            else {
                if (!myCalcMember.equals(otherEntry.getValue())) {
                    throw new UnsupportedOperationException("Cannot add resultSets if calcedMember values are different.");
                }
            }
        }

        getCellProperties().addAll(other.getCellProperties());

        getTagTupleOrdinalsList().addAll(other.getTagTupleOrdinalsList());

        // Spin through the other ones cells and add them to this ResultSet.
        Iterator<ICell> otherIterator = other.iterator();
        while (otherIterator.hasNext()) {
            Cell otherCell = (Cell)otherIterator.next();
            // Copies are added so later changes to this result set's cells do not reach the other
            // result set.
            addCell(new Cell(otherCell)); // Add a copy of the cell rather than the cell itself
        }
	}
	
	@Override
	public ICellStorage getCellMap() {
		// There is no cell storage; cells live only in the sorted set.
		return null;
	}
	
	@Override
	public boolean getResultSetDelegateMode() {
		return false;
	}
	
	@Override
	public void finalizeResultSet(boolean[] nonEmptyAxes) {
		
		// do nothing
	}
	
	/**
	 * Random access by ordinal is not offered by this result set.
	 */
	@Override
	public Cell getCellAtOrdinal(long ordinal) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Places a cell in the pipeline result set
	 * 
	 * @param ordinal The ordinal of this cell
	 * @param cell The cell to be placed in the result set
	 */
	@Override
	public void putCell(Number ordinal, Cell cell) {
		// The ordinal is ignored; placement comes from the cell's own ordering in the set.
		cells.add(cell);
	}

	/**
	 * Add a cell to the cellMap without placing it in the cache.
	 * <p>Not applicable for PipelinedResultSet</p>
	 *
	 * @param index The index for the cell
	 * @param cell The cell to be bound
	 */
	@Override
	public void setCachedCell(long index, Cell cell) {
		// It's going into a TreeSet not a cache.
	}

	/**
	 * Display a text representation of the pipeline result set
	 * Returns the representation of the pipeline result set
	 *
	 * @return The representation of the pipeline result set
	 */
	
	@Override
	public String toString() {
		// The label says Synchronized although the class is SynchronousPipelineResultSet.
		return "SynchronizedPipelineResultSet: (" + cellCount() + " cells)";
	}


	/**
	 * Informs the caller whether the ResultSet encapsulates both Random and Sequential
	 * Access to the data.
	 * WARNING! PipelinedResultSets can not (by definition) offer Random Access.
	 */
	@Override
	public boolean supportsRandomAccess() {
		return false;
	}
	
	/**
	 * Not supported by this result set.
	 */
	@Override
	public void delegate(boolean[] nonEmptyAxes) {
		throw new UnsupportedOperationException(UNSUPPORTED_OP);
	}
	
	/**
	 * Not supported by this result set.
	 */
	@Override
	public void undelegate() throws InterpreterException {
		throw new UnsupportedOperationException(UNSUPPORTED_OP);
	}
	
	@Override
	public void resetQuerySet() {
		throw new UnsupportedOperationException(UNSUPPORTED_OP);
	}
}
