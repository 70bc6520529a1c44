package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.NullContextFlagValue;
import com.norbevia.xqe.runtree.olap.mdx.functions.Utilities;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.PipelineBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.IOrdinalFilter;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Multiplex block iterator enumerates through multiple blocks returning one tuple consisting
 * of at least one pipelining block and zero or more non-pipelined blocks.  The order of values returned
 * in the tuple will match the order the blocks were passed to the iterator.  The iterator will return 
 * null for all cell/values if all pipelining blocks return null.  The blocks returning non null values
 * from found which ordinals of non-pipelining blocks they have values for. 
 */
public class MultiplexBlockIterator extends AbstractBlockIterator {
    /**
     * Values are emitted in pipeline order first. Afterwards, any non-pipeline ordinals that were
     * never returned are emitted with default pipeline values or a null-context cell.
     */
    private final PipelineBlockIterator pipelineBlockIterator;
    /**
     * True when the pipeline blocks hold 0 or 1 tuples while the combined set is larger. In that
     * case each pipeline value is repeated for every non-null non-pipeline ordinal.
     */
    private  boolean crossproductPipelineValues;
    private  Object[] savedPipelineValues = null;
    private final Block[] pipelineBlocks;
    /** stores the values returned from each block at the position of that value's ordinal.  While currently 
     *  using an array list that is not thread safe, if we someday decide to handle the nonPipeline blocks in
     *  parallel, this can be replaced with the thread safe sparse array list impl. 
     */
    
    private final ArrayList<Object[]> nonPipelineBlockValues;
    private final Block[] nonPipelineBlocks;
    private final IteratorTracker[] iteratorTrackerArray;
    private final OrdinalTracker returnedOrdinals;
    private Object[] nextValuesFromNonPipelineBlocks = null;
    /**
     * Long.MIN_VALUE means the indexed values are exhausted, or that the search has not yet
     * started from -1. The value -9223372036854775788L marks the single default-value row.
     */
    private long ordinalForNextValuesFromNonPipelineBlocks = -1;
    private boolean hasNonPipelineDefaultValueCell = false;
    /** The ordinal of the pipeline block iterator currently being used for returned values.  When crossprocuting
     * due to multiple pipelining blocks, this may not match the block position. 
     */
    private long pipelineOrdinalUsed;
    private static final int TEN_THOUSAND = 10000;
    
    /**
     * Constructor for Multiplex block iterator.  It splits the block array passed in to pipelined and non pipelined arrays
     * of blocks.  It creates a pipelined block iterator for the pipeline blocks. 
     *  
     * @param blocks Block array of blocks that have been pulled into a single context and need to be deterministically multiplexed
     */
    public MultiplexBlockIterator(Block[] blocks) {
        super( blocks );
        iteratorTrackerArray = new IteratorTracker[ blocks.length ];
        ArrayList<Block> pipelineBlockList = new ArrayList<Block>();
        ArrayList<Block> nonPipelineBlockList = new ArrayList<Block>();
        long pipelineBlockMaxSetSize = 0;
        // move input block into sbuckets
        for (int blockIndex = 0; blockIndex < blocks.length; blockIndex++ ) {
            Block block = blocks[blockIndex];
            if (block.isPipelining()) {
                pipelineBlockList.add( block );
                iteratorTrackerArray[blockIndex] = new IteratorTracker(pipelineBlockList.size()-1, true);
                // need to support different pipelining blocks having different lengths.
                // when a pipelining block has fewer values than others, it seems like we re-enumerate over the values
                // if it returns 1 but if it returns > 1 but fewer than the biggest one, we throw a unsupportedExecption.
                 if (block.tupleSetSize() > pipelineBlockMaxSetSize) {
                     pipelineBlockMaxSetSize = block.tupleSetSize(); 
                 }
            } else {
                nonPipelineBlockList.add( block );
                iteratorTrackerArray[blockIndex] = new IteratorTracker(nonPipelineBlockList.size()-1, false);
            }
        }
        // set blocks instance vars, This prevents the pipeline and non pipelined sub array copies from being resized 
        pipelineBlocks = new Block[pipelineBlockList.size()];
        pipelineBlockList.toArray( pipelineBlocks);
        nonPipelineBlocks = new Block[nonPipelineBlockList.size()];
        nonPipelineBlockList.toArray( nonPipelineBlocks);

        this.crossproductPipelineValues = false;
        if (pipelineBlockList.size()> 0) {
            this.pipelineBlockIterator = new PipelineBlockIterator(pipelineBlocks);
            // Only the first pipeline block's size is checked. supportsBlocks is relied on to make
            // all pipeline block sizes equal.
            long pipelineBlockSize = pipelineBlockList.get( 0 ).tupleSetSize();
            if (pipelineBlockSize < blockSetsInfo.getSize()) {
                // A size of 1 or 0 is crossproduced. Any size between 1 and the combined size is
                // rejected.
                if ( pipelineBlockSize == 1 || pipelineBlockSize == 0) {
                    // crossproduct the values from the pipeline blocks.
                    this.crossproductPipelineValues = true;
                } else {
                    // what about the case where the size of pipeline block is bigger than 0/1 but less than the size of the set passed in?
                    // Do we need to take the cross product of the values returned from the blocks?
                    throw new UnsupportedOperationException("Pipeline blocks size of " + pipelineBlockSize  + " is less than total combined block size of " + 
                            blockSetsInfo.getSize() + " so values must be crossjoined....not supported yet.");
                }
            }
            if (nonPipelineBlocks.length > 0) {
                this.nonPipelineBlockValues = calculateNonPipelineBlockValues( this.nonPipelineBlocks, blocks );
                // The tracker is sized to the value list, so ordinals beyond the list are never
                // marked or reported as marked.
                this.returnedOrdinals = new OrdinalTracker( this.nonPipelineBlockValues.size() );  //todo, we could make this optional if we know the pipeline block won't be sparse.
            } else {
                this.nonPipelineBlockValues = null;
                this.returnedOrdinals = null;
            }
        } else {
           throw new UnsupportedOperationException("All multiplex block iterators must have at least one pipeline block.");
       }
        
    }
    
    /**
     * Iterates through the array of non pipeline blocks, evaluates all of their values and stores the values, keyed by ordinal.
     * This method assumes only 1 non pipelining block will have default values and returns those.  This could later be optimized.
     * It also logs a warning if the array is unusually large (a guess perhaps). 
     *  
     * @param theNonPipelineBlocks
     * @param allBlocks
     * @return the list of values of the non pipelining blocks.  The list will have null at any ordinal where no value exists.
     */
    private ArrayList<Object[]> calculateNonPipelineBlockValues(Block[] theNonPipelineBlocks, Block[] allBlocks){
        IBlockIterator nonPipelineBlockIterator = new BlockIterator(theNonPipelineBlocks, allBlocks);

        ArrayList<Object[]> blockValues = new ArrayList<Object[]>();
        int numNullEntries = 0;
        while (nonPipelineBlockIterator.hasNext()) {
            Object[] value = (Object[]) nonPipelineBlockIterator.next();
            if (nonPipelineBlockIterator.isAtDefaultValuePos()) {
                hasNonPipelineDefaultValueCell = true;
            } else {
                long ordinal = nonPipelineBlockIterator.pos();
                // List indexes are int, so ordinals outside 0 to Integer.MAX_VALUE cannot be
                // stored.
                if (ordinal < 0 || ordinal > Integer.MAX_VALUE) {
                    // Our array-based approach fails if we need this many ordinals, so
                    // unfortunately we have to bail.
                    throw new UnsupportedOperationException("We do not support large ordinals for the non pipeline blocks.  Ordinal = " + ordinal);
                }

                // possibly fill with nulls         
                if (ordinal > blockValues.size()) {
                    // Pads with nulls up to the ordinal. For example, size 2 and ordinal 5 adds
                    // nulls at 2, 3 and 4, and the value then lands at 5.
                    for (int i=blockValues.size(); i < ordinal; i++) {
                        blockValues.add( null );
                        numNullEntries++;
                    }
                }
                // add the value
                blockValues.add( (int)ordinal, value );
            }
        }
        // Only a warning. Large sparse lists are still built and kept.
        if (blockValues.size() > TEN_THOUSAND) {
            ROLAPLog.logWarn( "ROLAPPipeline", "Created an array of " + blockValues.size() + ", " + numNullEntries +
                    " of which are null, of nonPipelineBlockValues in MultiplexBlockIterator.");
        }
        return blockValues;
    }

    @Override
    public boolean hasNext() {
        // Pipeline values come first. The non-pipeline leftovers are only consulted once the
        // pipeline is exhausted.
        boolean returnBoolean = pipelineBlockIterator.hasNext();
        if (! returnBoolean && nonPipelineBlockValues != null) {
            // During a crossproduct the last pipeline value can still pair with later non-null
            // ordinals after the pipeline iterator reports no more values.
            if ( crossproductPipelineValues && savedPipelineValues != null) {
                // pipelineBlockIterator is done but there is more to the crossproduct for this pipeline block value
                long lastReturnedOrdinal = this.getBlockOrdSurrogateId();
                returnBoolean = getNextNonNullNonPipelineBlockValuesIndex( lastReturnedOrdinal + 1 , false) != -1 ;
            }
            if (!returnBoolean) {
                // The lookup is cached so repeated hasNext calls do not skip values, and next
                // consumes what was cached here.
                if (nextValuesFromNonPipelineBlocks == null) {
                    nextValuesFromNonPipelineBlocks = findNextNonPipelineValues();
                }
                returnBoolean = (nextValuesFromNonPipelineBlocks != null);
            }
        }
        return returnBoolean;
    }

    @Override
    public Object next() {
        if (this.cancelManager != null && this.cancelManager.isRequestCancelled()) {
            throw new OperationCanceledException();
        }

        if ( hasNext()) {
            Object[] nextValues = nextHelper();
            if (this.isLogging()) {
                log( nextValues, this.getBlockOrdSurrogateId(), pipelineOrdinalUsed, this.returnsCellArray() );
            }
            return nextValues;
        } else {
            StringBuilder msg = new StringBuilder();
            if (pipelineBlockIterator != null && ! pipelineBlockIterator.hasNext()) {
                msg.append( "PipelineBlockIterator has no more next items. " );
            }
            if (nonPipelineBlocks.length > 0 && nextValuesFromNonPipelineBlocks == null ) {
                msg.append( "Non-PipelineBlockIterator has no more next items." );
            }
            throw new NoSuchElementException( msg.toString() );
        }
    }

    /**
     * Used when the output consists of cell arrays and no pipeline value exists for this ordinal.
     */
    private Object[] createNullContextValue( long ordinal ) {
        return new Object[] { new Cell[] { new Cell( ordinal, NullContextFlagValue.NULLCONTEXTFLAGVALUE) }};
    }

    /**
     * Ordinals that are missing, or past the end of the list, fall back to each non-pipeline
     * block's default value.
     */
    private Object[] getValuesFromNonPipelineBlocks( long ordinal) {
        Object[] returnArray;
         if (ordinal >= 0 && ordinal < nonPipelineBlockValues.size()) {
             returnArray = nonPipelineBlockValues.get( (int)ordinal );
             if (returnArray == null) {
                 returnArray = getDefaultValuesForNonPipelinedBlocks();
             }
         } else {
             returnArray = getDefaultValuesForNonPipelinedBlocks();
         }
        return returnArray;
     }
     
     private Object[] getDefaultValuesForNonPipelinedBlocks() {
         Object[] returnArray = new Object[nonPipelineBlocks.length];
         for (int i=0; i< nonPipelineBlocks.length; i++) {
             returnArray[i] = nonPipelineBlocks[i].getDefaultValue();
         }
         return returnArray;
     }

     /**
      * Writes each value back at its original block position. A null source array leaves those
      * positions null.
      */
     private Object[] reorderValuesToMatchBlocks(Object[] returnNext, Object[] pipelineIteratorNext, Object[] nonPipelineIteratorNext) {
         for (int index = 0; index < iteratorTrackerArray.length; index++) {
             IteratorTracker itTracker = iteratorTrackerArray[index];
             if (itTracker.isFromPipelineIterator && pipelineIteratorNext != null) {
                 returnNext[index] = pipelineIteratorNext[itTracker.iteratorIndex];
             } else if (!itTracker.isFromPipelineIterator && nonPipelineIteratorNext!= null) {
                 returnNext[index] = nonPipelineIteratorNext[itTracker.iteratorIndex];
             }
         }
         return returnNext;
     }

    private Object[] nextHelper() {
     Object[] returnNext = new Object[iteratorTrackerArray.length];
     Object[] pipelineIteratorNext = savedPipelineValues;
     Object[] nonPipelineIteratorNext = null;
     
     long ordinal = Long.MIN_VALUE;
     // A sentinel distinct from Long.MIN_VALUE and from the default-value ordinal, so it is not
     // mistaken for either.
     pipelineOrdinalUsed = -9223372036854775789L;
     
     if (pipelineIteratorNext != null && crossproductPipelineValues) {
         // returning crossproducted values from pipeline block
         long lastReturnedOrdinal = this.getBlockOrdSurrogateId();
         // The next ordinal is found from the last emitted ordinal plus one. This requires that
         // ordinal to be no greater than the list size.
         int nextValidListIndex = getNextNonNullNonPipelineBlockValuesIndex( lastReturnedOrdinal + 1 , false);
         if (nextValidListIndex < 0) {
             // there are no more values for this pipelineIteratorNext so clear saved values and continue to the pipelineBlockIterator
             pipelineIteratorNext = null;
             savedPipelineValues = null;
         } else {
             ordinal = nextValidListIndex;
         }
     }

     if (pipelineIteratorNext == null && pipelineBlockIterator.hasNext()) {
         pipelineIteratorNext  = (Object[]) pipelineBlockIterator.next();
         // what if pipeline block iterator has more values than set size of the non pipeline block?
         if (crossproductPipelineValues) {
             // A crossproduct restarts at ordinal 0 for each new pipeline value, and the value is
             // saved for the following calls.
             ordinal = getNextNonNullNonPipelineBlockValuesIndex(0, false);
             savedPipelineValues = pipelineIteratorNext;
         } else {
             // todo, if we allow crossproducting more than 1 pipeline block, we'll need something better here.....??? 
             ordinal = pipelineBlockIterator.getBlockOrdSurrogateId();
         }
     }
     
     if (pipelineIteratorNext != null) {
         pipelineOrdinalUsed = pipelineBlockIterator.getBlockOrdSurrogateId();
         if (nonPipelineBlocks.length > 0) {
             nonPipelineIteratorNext = getValuesFromNonPipelineBlocks(ordinal);
         }
     } else {
         // Pipeline exhausted: the row comes from the non-pipeline leftovers located by hasNext.
         // hasNext must therefore run before this point, and next ensures it does.
         nonPipelineIteratorNext = nextValuesFromNonPipelineBlocks;
         nextValuesFromNonPipelineBlocks = null;
         ordinal = ordinalForNextValuesFromNonPipelineBlocks;
         if ( ! returnsCellArray() ) {
             // Assumes the pipeline blocks occupy the first slots, sized as total blocks minus
             // non-pipeline blocks.
             pipelineIteratorNext = new Object[iteratorTrackerArray.length-nonPipelineBlocks.length];
             for (int i = 0; i < pipelineBlocks.length; i++) {
                 pipelineIteratorNext[i] = pipelineBlocks[i].getDefaultValue(); 
             }
         } else {
             pipelineIteratorNext = createNullContextValue(ordinal);
         }

     }
     this.setBlockOrdSurrogateId( ordinal );
     // track returned ordinals so it can return the correct next values after the pipeline ordinals are exhausted.
     // the special default-value ordinal is never marked
     if (this.returnedOrdinals != null && ordinal != -9223372036854775788L && !(crossproductPipelineValues && ordinal == -1)) {
         returnedOrdinals.markOrdinal( ordinal );
     }

     return reorderValuesToMatchBlocks(returnNext, pipelineIteratorNext, nonPipelineIteratorNext);
}

    @Override
    public boolean returnsCellArray() {
        if (this.pipelineBlockIterator!= null) {
            return this.pipelineBlockIterator.returnsCellArray();
        }
        return false;
    }
    
   /**
    * Returns the index at the start of which the list contains a non null value
    * 
    * @param startingPosition the position to start looking.  If this position equals the size of the list, 
    *        no search is evaluated and -1 is returned.  A negative or larger starting position throws an IllegalArgumentException.
    * @param filterOrdinals flag on whether to include only ordinals that have not been marked in the returnedOrdinals data structure
    * @return index of the first non null values or -1 if the array is exhausted
    */
    private int getNextNonNullNonPipelineBlockValuesIndex(long startingPosition, boolean filterOrdinals) {
        if (startingPosition < 0 || startingPosition > nonPipelineBlockValues.size()) {
            throw new IllegalArgumentException( "Asked to get index " + startingPosition + " in the nonPipelineBlockValues list of size " +
                    nonPipelineBlockValues.size());
        }
        int foundPosition = -1;
        int pos = (int) startingPosition;
        while (pos < nonPipelineBlockValues.size()) {
            if (filterOrdinals && returnedOrdinals.hasOrdinalBeenMarked(pos)) {
                //  don't reevaluate this ordinal
            } else if (nonPipelineBlockValues.get(pos) != null) {
                foundPosition = pos;
                break;
            }
            pos++;
        }
        return foundPosition;
    }
    
    /** Convenience method for squirreling away the next values to be used from 
     * the non pipleline blocks so it is easier to both know if there is a next value and to return that value.
     * 
     * @return A populated obj array if we were able to find another non-pipeline value OR if we have to 
     * fall back to evaluating the default value of any non-pipeline block.
     */
    private Object[] findNextNonPipelineValues() {

        Object[] newValues = null;

        // The default-value row has already been produced, and it can be produced only once, so
        // iteration ends here.
        if (ordinalForNextValuesFromNonPipelineBlocks == -9223372036854775788L) {
            // we've already handled the potential one default value, so we don't have any columns with that ordinal anyways
            // so just return null
            return null;
        }
        // Resumes from the last leftover ordinal. The initial -1 makes the search start at 0.
        if (nonPipelineBlockValues != null && ordinalForNextValuesFromNonPipelineBlocks != Long.MIN_VALUE) {
            int nextIndex = getNextNonNullNonPipelineBlockValuesIndex( ordinalForNextValuesFromNonPipelineBlocks + 1 , true);
            if (nextIndex >= 0) {
                newValues = nonPipelineBlockValues.get(nextIndex);
                ordinalForNextValuesFromNonPipelineBlocks = nextIndex;
            } else {
                ordinalForNextValuesFromNonPipelineBlocks = Long.MIN_VALUE;
            }
        }
        // After indexed leftovers run out, at most one default row is emitted. The flag is then
        // cleared so it is not emitted again.
        if (newValues == null && hasNonPipelineDefaultValueCell) {
            ordinalForNextValuesFromNonPipelineBlocks = -9223372036854775788L;
            newValues = getDefaultValuesForNonPipelinedBlocks(); 
            // set to false so if on some super high dimensional cube with huge tuple set we don't call it an unnecessary number of times 
            hasNonPipelineDefaultValueCell = false;
        }
        return newValues;
    }

    /** Figures out if the list of blocks are supported to be evaluated in this iterator or if any need to 
     * be takedown/evaluate in another manner.  It requires that the block set size of each pipelined block is either
     * same as the full block set size or is 0/1.  Any other value, means that guaranteeing sort order is perhaps not 
     * possible. 
     * 
     * @param blocks the Block array to evaluate
     * @param unsupportedPipelineBlocks a list to which any unsupported pipeline blocks will be added
     * @return true if all blocks are supported.  The unsupported block will be added to the list passed in
     */
    public static boolean supportsBlocks(Block[] blocks, List<Block> unsupportedPipelineBlocks) {

        boolean supported = true;
        Set[] blockSets = Block.getCombinedBlockSets( blocks[0].interpreterContext, blocks);
        OrdinalMath ordinalMath = blocks[0].interpreterContext.getOrdinalMath();
        OrdinalMath.SetArrayInfo blockSetsInfo = ordinalMath.getSetArrayInfo( blockSets );
        final long combinedBlockSize = blockSetsInfo.getSize();
        List<Block> pipelineBlocks = new ArrayList<Block>();
        // move input block into sbuckets
        for (Block b : blocks) {
            if (b.isPipelining() ) {
                pipelineBlocks.add( b );
            }
        }
        if (pipelineBlocks.size() == 0) {
            return false;
        }
        
        // Find out the largest block set size in the pipeline blocks.  It seems to be the tick that has to evaluate fully.  Smaller blocks seem to be restarted.
        long largestSurvivingSize = -1;

        // verify that the block sets size is combinedBlockSize, 1 or 0
        for (int i = pipelineBlocks.size()-1; i>= 0; i--) {
            Block b = pipelineBlocks.get( i );
            long blockSize = b.tupleSetSize();
            if (blockSize != combinedBlockSize && blockSize != 1 && blockSize != 0) {
                unsupportedPipelineBlocks.add( b);
                // can't allow for this block to affect the tuple set size
                pipelineBlocks.remove( i );
                supported = false;
            } else if (blockSize > largestSurvivingSize){
                largestSurvivingSize = blockSize;
            }
        }
        // Verify that every remaining pipelined block has the largest surviving block set size.  
        // We'll allow any other blocks to be pulled out and evaluated through the non-pipelined path
        for (int i = pipelineBlocks.size()-1; i >= 0; i--) {
            Block b = pipelineBlocks.get( i );
            if (b.tupleSetSize() != largestSurvivingSize) {
                unsupportedPipelineBlocks.add( b);
                pipelineBlocks.remove( i );
                supported = false;
            } 
        }
        return supported;
    }
    
    /** Class that tracks if an ordinal has been marked or not.
     */
    private static class OrdinalTracker {
        private final long setSize;
        private final IOrdinalFilter ordinalTracker;
        
        OrdinalTracker(long aSetSize) {
            setSize = aSetSize;
            ordinalTracker = Utilities.getBestOrdinalFilter(aSetSize);
        }
        
        /**
         * Ordinals at or beyond the tracked size are ignored, while negative ordinals throw.
         */
        public void markOrdinal(long ordinal) {
            if (ordinal < 0) {
                throw new UnsupportedOperationException("Negative ordinal surrogates are not supported.");
            } else if (ordinal < setSize) {
                ordinalTracker.enable(ordinal);
            }
        }
        
        public boolean hasOrdinalBeenMarked(long ordinal) {
            if (ordinal >= 0 && ordinal < setSize) {
                return ordinalTracker.isEnabled(ordinal);
            } else {
                return false;
            }
        }
    }
    
    /**
     * Class that tracks information about an iterator.  Records whether this iterator is in the pipelined
     * list and what its position in whichever iterator it is. 
     */
    class IteratorTracker {
        int iteratorIndex;
        boolean isFromPipelineIterator;
        
        IteratorTracker(int iteratorIdx, boolean isFromPipelineItr) {
            iteratorIndex = iteratorIdx;
            isFromPipelineIterator = isFromPipelineItr;
        }
    }
}
