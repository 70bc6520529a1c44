package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Arrays;

/** 
 *  AbstractBlockIterator: Base class for holding blocks (Sets, sets of sets)
 *   and ordinals common to all iterators.
 *  
 */
public abstract class AbstractBlockIterator implements IBlockIterator {
    private static final String DEFAULT_VALUE_LOG_TXT = "defaultValue";
    
    private static final String BLOCK_ORDINAL_LOG_TXT = "Block ordinal= ";
    
    private static final long TWENTY = 20l;
    private static final long NINETEEN = 19l;
    /**
     * Reserved sentinel just above Long.MIN_VALUE marking the default-value position; pos() and
     * isAtDefaultValuePos() compare against it, so real block ordinals must never take this value.
     */
    public static final long DEFAULT_VALUE_ORDINAL = Long.MIN_VALUE + TWENTY;

    /**
     * Sentinel one below DEFAULT_VALUE_ORDINAL, used in child ordinal arrays to mean a child
     * supplied its default value; the log methods print "defaultValue" instead of the number.
     */
    protected static final long USED_DEFAULT_VALUE = Long.MIN_VALUE + NINETEEN;

    
    protected final Set[] blockSets;
    protected final OrdinalMath.SetArrayInfo blockSetsInfo;
    /**
     * Fetched once at construction from the current execution environment, so the iterator must be
     * created on the thread whose context it should honour for cancellation.
     */
    protected final CancelManager cancelManager =  ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
    protected OrdinalMath  ordinalMath;
   
    /** Holds the calculated ordToReturn of the Set that is currently "next" to be read */
    private long blockOrdSurrogateId;
    
    private final XQELogger logger;
    
    ICube cube;
    /** 
     *  Constructor for the abstract block iterator
     *  @param blocks Array of Blocks where each block represents a set of sets.
     */
    public AbstractBlockIterator(Block[] blocks) {
        // All blocks are assumed to share the first block's interpreter context; an empty array
        // fails here with an index exception.
        this.blockSets = Block.getCombinedBlockSets(blocks[0].interpreterContext,blocks);
        cube = blocks[0].interpreterContext.getCube();
        ordinalMath = blocks[0].interpreterContext.getOrdinalMath();

        // Must run after blockSets is combined, since the set array info is derived from exactly
        // these sets and drives ordinal decomposition later.
        blockSetsInfo = this.ordinalMath.getSetArrayInfo(blockSets);
        
        XQELogger lgr = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "BlockIteration", LogLevel.INFO);
        // The logger is kept only when INFO is on, so a null logger doubles as the "logging
        // disabled" flag checked by isLogging() and both log methods.
        if(lgr != null && lgr.isOn(LogLevel.INFO)) {
            logger = lgr;
            logger.log("New " + getClass().getName() );
        } else {
            logger = null;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public long pos() {
        return getBlockOrdSurrogateId();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAtDefaultValuePos() {
        return getBlockOrdSurrogateId() == DEFAULT_VALUE_ORDINAL;
    }
    
    /**
     * {@inheritDoc}
     */
    public ITuple getCurrentTuple() {
        ArrayList<IMember> retTupleMems = null;
        // Splits the combined block ordinal into one ordinal per set, in blockSets order, so index
        // i of the result always addresses blockSets[i].
        long[] blockSetOrd = ordinalMath.getSetOrdinals(getBlockOrdSurrogateId(), blockSetsInfo);
        for(int i = 0; i < blockSetOrd.length; i++) {
            ITuple partialTuple = null;
            // Ordinals too large for a long are carried as surrogate ids and must be resolved to
            // the BigInteger form before lookup.
            if (OrdinalMath.isSurrogateId(blockSetOrd[i])) {
                partialTuple = blockSets[i].getTuple(ordinalMath.getBigInteger(blockSetOrd[i])); 
            } else {
                partialTuple = blockSets[i].getTuple(blockSetOrd[i]); 
            }
            // Sets yielding empty tuples contribute nothing; the list is created lazily so an
            // all-empty result falls through to the zero-member tuple below.
            if(partialTuple.size() > 0) {
                if(retTupleMems == null) {
                    retTupleMems = new ArrayList<IMember>();
                }
                retTupleMems.addAll(Arrays.asList(partialTuple.getMembers()));
            }
        }
        
        if (retTupleMems != null) {
            return new Tuple(retTupleMems.toArray(new IMember[retTupleMems.size()]), cube);
        }
        return new Tuple(new IMember[0], cube);
    }
    
    /**
     * {@inheritDoc}
     */
    public IMember getMeasuresForAllTuples(){
        for (int setIdx = 0; setIdx < blockSets.length; setIdx++) {
            IHierarchy[] hiers = blockSets[setIdx].getHierarchies();
            for (int hierIdx = 0; hierIdx < hiers.length; hierIdx++) {
                if (hiers[hierIdx].getDimension().isMeasuresDimension()) {
                    // A measures hierarchy in a set with several tuples means the measure varies
                    // per tuple, so no single member applies.
                    if (blockSets[setIdx].size() > 1) {
                        // Can only get measures for all tuples if there are not multiple
                        //  measures specified in the slicer/calculation
                        return null;
                    }
                    // The first tuple's member at hierIdx is used, so the hierarchy index must
                    // line up with the tuple's member positions.
                    return blockSets[setIdx].getTuple(0L).getMember(hierIdx);
                }
            }
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * {@inheritDoc}
     */
    public long getBlockOrdSurrogateId() {
        return blockOrdSurrogateId;
    }


     /**
     * {@inheritDoc}
     */
    public void setBlockOrdSurrogateId(long surrogateId) {
        this.blockOrdSurrogateId = surrogateId;
    }

    protected boolean isLogging() {
        return logger != null;
    }

    /**
     * Log detailed information to understand the relationship between
     *  ordinals of the block and the ordinals used by the children blocks that
     *  compose this block
     *  @param retObj The object this block is returning
     *  @param blockOrd Ordinal for this block
     *  @param ordinalsForRetObject Array of ordinals that children blocks are
     *  using for the data they are returning
     */
    protected void log(Object retObj, long blockOrd, long[] ordinalsForRetObject) {
        if(logger == null) {
            return;
        }
        StringBuilder logMsg = new StringBuilder(BLOCK_ORDINAL_LOG_TXT);
        logMsg.append(blockOrd);
        if(ordinalsForRetObject != null) {
            logMsg.append("   Ordinal from child blocks are [");
            boolean first = true;
            for(long ord: ordinalsForRetObject) {
                if(! first) {
                    logMsg.append(",");
                }
                if(ord != USED_DEFAULT_VALUE) {
                    logMsg.append(ord);
                } else {
                    logMsg.append(DEFAULT_VALUE_LOG_TXT);
                }
                first = false;
            }
            logMsg.append("]");
        } else {
            logMsg.append("  Default value returned.");
        }
        
        // Values are only appended at TRACE and only for Object[] results; otherwise a shorter
        // INFO line is written.
        if(logger.isOn(LogLevel.TRACE) && retObj instanceof Object[]) {
            addReturnObjectToLogMsg((Object[]) retObj, logMsg, false);
            logger.log(LogLevel.TRACE, logMsg.toString());
        } else {
            logger.log(LogLevel.INFO, logMsg.toString());
        }

    }

    /**
     * Log information for blocks that only use a single ordinal they can share with next the block in the pipeline
     *  @param retObj The object this block is returning
     *  @param blockOrd Ordinal for this block
     *  @param pipelineBlockOrdinal Ordinal of next block in pipeline
     *  @param unwrapCellArrays If log message should display the values in the array or the
     *                               contextId of the batching cellSet
     */
    protected void log(Object retObj, long blockOrd, long pipelineBlockOrdinal, boolean unwrapCellArrays) {
        if(logger == null) {
            return;
        }
        StringBuilder logMsg = new StringBuilder(BLOCK_ORDINAL_LOG_TXT);
        logMsg.append(blockOrd);
        logMsg.append("   Pipeline block ordinal used= ");
        if(pipelineBlockOrdinal != USED_DEFAULT_VALUE) {
            logMsg.append(pipelineBlockOrdinal);
        } else {
            logMsg.append(DEFAULT_VALUE_LOG_TXT);
        }
        
        if(logger.isOn(LogLevel.TRACE) && retObj instanceof Object[]) {
            addReturnObjectToLogMsg((Object[]) retObj, logMsg, unwrapCellArrays);
            logger.log(LogLevel.TRACE, logMsg.toString());
        } else {
            logger.log(LogLevel.INFO, logMsg.toString());
        }
    }

    private void addReturnObjectToLogMsg(Object[] retObj, StringBuilder logMsg, boolean unwrapCellArrays) {
        logMsg.append("   Values= [");
        boolean first = true;
        for(Object o: retObj) {
            if(! first) {
                logMsg.append(", ");
            }
            if(unwrapCellArrays && o instanceof Cell[]) {
                // Only element 0 of a cell array is shown, as a wrapper holding the streaming
                // context id and value; an empty array would throw here.
                Cell wrapperCell = ((Cell[]) o)[0];
                logMsg.append("streaming contextId: " + wrapperCell.getOrdinal() + "  value= "+ wrapperCell.getObjectValue());
            } else {
                logMsg.append(o);
            }
            first = false;
        }
        logMsg.append("] ");
    }
}
