package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.resultset.interfaces.ICell;

import java.util.NoSuchElementException;

/**
 * Performs transformations of previous block's ordinal (surrogate) ID to iterate over a new block's contexts (sets).
 */
public class BlockOrdinalChangeToPreviousContextTransformIterator extends BlockOrdinalChangeContextTransformIterator {
    Object lastBlockObj = null;
    private final boolean propagateValues;

    /**
     * Constructor
     * 
     * @param cellPipelineIterator - the source that we get cells from
     * @param theContextMap - the context map that is used to transform a block object into several cells
     * @param isPipelining - whether the contextMap is pipelining 
     */
    public BlockOrdinalChangeToPreviousContextTransformIterator(AbstractBlockOrdinalTransformIterator cellPipelineIterator,
            BlockContextMap theContextMap, final boolean isPipelining, final boolean theHasNegateTransform) {
        super(cellPipelineIterator, theContextMap, isPipelining);
        // One slot per set in the context map's set array, filled in by transformNextCell as each
        // block cell is processed.
        state.uSetSetOrds = new long[ctxMap.getSetUSets().length]; //block contexts from currentBlockcontextMap
        propagateValues = theHasNegateTransform;
        /*
         * Propagating the previous values (the set is evaluated and then a
         * negation operation is performed) is not supported here.
         */
        if (propagateValues == true) {  
            throw new UnsupportedOperationException("Propagate values is unsupported from a source Pipeline Block");
        }
    }

    /**
     * Returns the next element from the ordinalMapping extracted from the previous block 
     * 
     * @see java.util.Iterator#next()
     */
    @Override
    protected Object nextHelper() {

        // Checks before reading so that an exhausted iterator reports NoSuchElementException with
        // this class's name rather than failing inside newCellSetIterator.
        if (!hasNext()) {
            throw new NoSuchElementException("BlockOrdinalChangeToPreviousContextTransformIterator has no more elements.");
        }
        ICell temp = newCellSetIterator.next();
        return temp;
    }

    /**
     * We will create a new Cell Iterator that will be returned when needed.  We can make additional contexts by
     * looking up the ordinals for the total number of contexts in sets being crossjoined
     * 
     * @return a new CellSetIterator for the current block
     */
    @Override
    protected IResultSetIterator initializeCellIterator() {
        // Drains the whole previous block before anything is returned, so every new context cell
        // is built up front rather than pipelined.
        if (state.uSetSetOrds == null) {
            state.uSetSetOrds = new long[ctxMap.getSetUSets().length];
        }
        while (previousIterator.hasNext()) {
            final Cell blockCell = (Cell)previousIterator.next();
            final Object blockObject = blockCell.getObjectValue();
            final long blockOrdinalSurrogateId = blockCell.getOrdinal();

            /*
             *  Transform the Block cut new context cells
             */
            ctxMap.transformNextCell(blockOrdinalSurrogateId, blockObject, newBlockCells, ctxMap, state);
        }
        // The fetched count is the size of the fully expanded list, which can exceed the number of
        // source block cells.
        numFetchedCells = newBlockCells.size();
        return new ResultSetCellIteratorDecorator(newBlockCells.iterator());
    }

    @Override
    protected Cell transformCell(final Cell blockCell) {

        if (blockCell == null) {
            return null;
        } else {
            final Object blockObject = blockCell.getObjectValue();
            final long blockOrdinalSurrogateId = blockCell.getOrdinal();

            /*
             *  Transform the Block cut Cell
             */
            long ordSurrogateId = ctxMap.transformNextCell(blockOrdinalSurrogateId, blockObject, null, ctxMap, state);

            // Wraps twice: the inner cell carries the transformed ordinal and the block value, and
            // the outer cell carries the original block ordinal with the inner cell as its value.
            Cell localNewCell = Block.addCellSurrogateId((java.util.TreeSet<Cell>) null, ordSurrogateId, blockObject, false, 
                    false, ctxMap.getOrdinalMath());

            final Cell returnCell = Block.addCellSurrogateId((java.util.TreeSet<Cell>) null, blockOrdinalSurrogateId, localNewCell, false, 
                    false, ctxMap.getOrdinalMath());

            // Recorded after the transform so the next call to transformNextCell sees this cell's
            // ordinal as the previous one.
            state.setPrevBlockOrdSurrogateId(blockOrdinalSurrogateId);

            return returnCell;
        }
    }

}
