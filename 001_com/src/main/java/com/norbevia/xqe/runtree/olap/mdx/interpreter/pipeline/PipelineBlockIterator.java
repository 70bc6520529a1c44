/*
 * Walks several pipeline blocks in lockstep and returns, for each ordinal, an array with one value
 * per block. The constructor checks that the blocks have matching context sets and tuple-set
 * sizes, then wraps each block's pipeline iterator in a RandomAccessPipelineIterator. In next, the
 * first block whose iterator still has elements acts as master: its next value fixes the ordinal,
 * later blocks are asked for their values at that ordinal, and Cell values are unwrapped to their
 * object values.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AbstractBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockOrdinalChangeContextTransformIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Combines the pipeline iterators of several blocks into one iterator
 * that returns one value per block for each ordinal.
 */

public class PipelineBlockIterator extends AbstractBlockIterator {

    private static final String NOT_SAME_CONTEXT_SET_ERROR =
        "Pipeline blocks that are combined must have the same context sets: ";

    private RandomAccessPipelineIterator[] sourceIterators=null;

    /**
     * Index of the master block; it only grows. With three blocks where block 0 is exhausted, it
     * becomes 1, block 1 fills slot 1, block 2 fills slot 2 by ordinal, and slot 0 stays null from
     * then on.
     */
    private int currentMasterIterator=0;
    
    /**
     * Computed once at construction from the blocks' pipeline iterators, so returnsCellArray does
     * not rescan them.
     */
    private final boolean nextReturnsCellArray;

    public PipelineBlockIterator(Block[] blocks) {
        super(blocks);
        validateBlocks(blocks);
        this.sourceIterators = new RandomAccessPipelineIterator[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            Iterator<Object> sourceIter = (Iterator<Object>) blocks[i].getCellPipelineIterator();
            // Every block must supply a pipeline iterator; a block without one cannot take part in
            // the lockstep walk.
            if (sourceIter == null) { throw new UnsupportedOperationException(
                    "PipelineBlockIterator can only work with blocks with pipeline iterators."); }
            this.sourceIterators[i] = new RandomAccessPipelineIterator(sourceIter);
        }
        nextReturnsCellArray=returnsCellArray(blocks);
    }

    @Override
    public boolean hasNext() {
        // Starts at the current master, because blocks before it are already exhausted.
        for (int i = currentMasterIterator; i < sourceIterators.length; i++) {
            if (sourceIterators[i].hasNext()) { return true; }
        }
        return false;
    }

    @Override
    public Object next() {
        // Checks for cancellation before each row, when a cancel manager is present.
        if (cancelManager != null && cancelManager.isRequestCancelled()) { throw new OperationCanceledException(); }
        if (!hasNext()) { throw new NoSuchElementException(); }
        Object[] returnArray = new Object[sourceIterators.length];

        long ordinal=0l;
        for (int i = currentMasterIterator; i < sourceIterators.length; i++) {
            if (sourceIterators[i].hasNext()) {
                returnArray[currentMasterIterator] = sourceIterators[i].next();
                // Takes the ordinal the master just moved past, which the later blocks use as
                // their lookup key.
                ordinal=sourceIterators[i].getPrevBlockOrdSurrogateId();
                break;
            } else {
                currentMasterIterator++;
            }
        }
        // the remaining blocks supply their values at the master's ordinal
        for(int i=currentMasterIterator+1;i<sourceIterators.length;i++){
            returnArray[i]=sourceIterators[i].getValueAtOrdinal(ordinal);
        }
        // Records the row's ordinal so callers can tell which ordinal the returned array belongs
        // to.
        setBlockOrdSurrogateId(ordinal);
        
        for(int i=0;i<sourceIterators.length;i++){
            if(returnArray[i] instanceof Cell){
                returnArray[i]=((Cell)returnArray[i]).getObjectValue();
            }           
        }

        return returnArray;
    }

    @Override
    public boolean returnsCellArray() {
        return nextReturnsCellArray;
    }

    /**
     * Validate that all the blocks provided here can be combined.
     */
    private void validateBlocks(Block[] blocks) {
        // Block 0 is the reference for every other block; with one block the loop below never
        // runs, so nothing is checked.
        Set[] contextSets = blocks[0].getContextSet();
        long tupleSetSize=blocks[0].tupleSetSize();
        
        for (int i = 1; i < blocks.length; i++) {
            Set[] thisBlocksContextSets = blocks[i].getContextSet();
            // The context sets have to be the same ones for them to be
            // combinable
            if (contextSets != null && thisBlocksContextSets != null) {
                if (contextSets.length != thisBlocksContextSets.length) {
                    // number of context sets is different.
                    throw new UnsupportedOperationException(new StringBuffer("Pipeline blocks that are combined must have the same context sets: ")
                            .append(" Some blocks have unequal number of contextSets.  Block 0 has ").append(
                                    contextSets.length).append(" while block ").append(i).append(" has ").append(
                                    thisBlocksContextSets.length).toString());
                } else {
                    for (int j = 0; j < contextSets.length; j++) {
                        // Compares only the size of each context set, so sets of equal size but
                        // different members pass.
                        if (contextSets[j].size() != thisBlocksContextSets[j].size()) {
                                throw new UnsupportedOperationException(new StringBuffer(NOT_SAME_CONTEXT_SET_ERROR)
                                    .append(" Context set ").append(j).append(" in Block 0 and ").append(i).append(
                                            " are different. Block 0: ").append(contextSets[j]).append("\n Block ").append(
                                            i).append(":").append(thisBlocksContextSets[j]).toString());
                        }
                    }
                }
            } else if (thisBlocksContextSets != null || contextSets != null) {
                throw new UnsupportedOperationException(NOT_SAME_CONTEXT_SET_ERROR +
                        "One has null contextSets, the other does not.");
            }
            long thisBlocksTupleSetSize = blocks[i].tupleSetSize();
            // Equal tuple-set sizes are required because the later blocks are looked up at the
            // master's ordinals.
            if(tupleSetSize != thisBlocksTupleSetSize){
                throw new UnsupportedOperationException(new StringBuffer("The pipeline blocks have different set sizes. ")
                    .append(" The first  block has ").append(tupleSetSize).append(" tuples, while block ").append(i)
                    .append(" has  ").append(thisBlocksTupleSetSize).toString());
            }
        }
        return;
    }

    /**
     * Determine if any of these blocks have iterators that the calling code
     * wants to consume to build another block.
     */
    public static boolean returnsCellArray(Block[] blocks) {
        // Returns true as soon as any block's iterator is a
        // BlockOrdinalChangeContextTransformIterator that allows streaming. Being static, it can
        // be called before building an iterator.
        for (Block b : blocks) {
            Iterator<?> sourceIter = b.getCellPipelineIterator();
            if (sourceIter != null) {
                if (sourceIter instanceof BlockOrdinalChangeContextTransformIterator
                        && ((BlockOrdinalChangeContextTransformIterator) sourceIter).allowsStreaming()) { return true; }
            }
        }
        return false;
    }
}
