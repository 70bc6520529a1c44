/*
 * Maps the cells of a block onto the ordinal space of a new context taken from a context block, in
 * one of two modes chosen at construction. In the change-context mode, each cell ordinal is
 * decoded over the block's sets followed by a cross-joined uSet built from the trailing context
 * sets. The uSet ordinal is then located among the cumulative row limits in usetLimit, and the
 * context row and set ordinals are re-encoded over newSets, with cells gathered per row into
 * TreeSets stored in the new block. In the previous-context mode, transformNextCell(long, ...)
 * rebuilds each cell's new-set ordinals through getNewSetOrd, taking uSet positions from usetLimit
 * and from the context block's uSet sets. Both modes carry the current row, the open collection
 * and the reuse bookkeeping from one call to the next in a Block.ContextIteratorState passed by
 * the caller. Default values are applied afterwards by reassignDefaultValue, either on the block
 * or as filler cells from addDefaultValueCells.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.util.CellTreeSet;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;
import com.norbevia.xqe.util.primitive.ArrayListBoolean;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.ArrayListLong;
import com.norbevia.xqe.util.primitive.HashMapLongObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class BlockContextMap
{
 
    /**
     * Shared ordinal helper from the interpreter context; it encodes per-set ordinals into block
     * ordinals, decodes them back and issues surrogate ids for BigInteger ordinals, so every
     * ordinal comparison and subtraction here goes through it.
     */
    private OrdinalMath ordinalMath;
    /**
     * Sizes and weights of the context block's sets, used to decode a context row number into that
     * block's set ordinals and back; set only in the change-context mode.
     */
    private OrdinalMath.SetArrayInfo ctxtBlockSetsInfo;
    /**
     * Cumulative end ordinal of each context row over the uSet: row r covers uSet ordinals from
     * the previous entry (or 0) up to but not including entry r.
     */
    private ArrayListLong usetLimit;
    /**
     * Same limits as usetLimit, with negative entries turned into surrogate ids so they can be
     * passed to ordinalMath.compare and subtract.
     */
    private long usetLimitSurrogateIds[];
    /**
     * Number of trailing context sets of the current block that are cross-joined into the uSet.
     */
    private int uSetNumSets = 0;
    /**
     * Layout that incoming block ordinals are decoded against: the block sets with the uSet last,
     * or in the previous-context mode the block sets alone when one of them already holds a uSet
     * hierarchy.
     */
    private OrdinalMath.SetArrayInfo setsPlusUSetInfo = null;
    
    /**
     * For each new context set, the position in the sets-plus-uSet layout it was matched to, or -1
     * when none matched.
     */
    private int newCtxtToBlock[];
    /**
     * Parallel to mapsToUset and newSets: the index to read each new set's ordinal from, either in
     * the current cell's set ordinals or in the context row's set ordinals.
     */
    private ArrayListInt newSetToSet = new ArrayListInt();
    /**
     * True where the new set's ordinal comes from the context block row rather than from the
     * current cell.
     */
    private ArrayListBoolean mapsToUset = new ArrayListBoolean();
    /**
     * New context sets that received a mapping, in context order; result ordinals are encoded over
     * them.
     */
    private Set[] newSets;
    private OrdinalMath.SetArrayInfo newSetsInfo;
    /**
     * Width of each context row, the difference between consecutive usetLimit entries.
     */
    private long usetSize[];
    /**
     * All context sets of the context block, matched or not; newCtxtToBlock is indexed in this
     * order.
     */
    private Set[] newContext;
    
    /**
     * Trailing context sets that form the uSet in the previous-context mode; setUSetsInfo encodes
     * their ordinals into a context row number when there are several.
     */
    private Set[] setUSets;
    private OrdinalMath.SetArrayInfo setUSetsInfo;
    private OrdinalMath.SetArrayInfo contextUSetInfo;
    /**
     * Positions in the layout that hold uSet hierarchies: block sets sharing a hierarchy with the
     * uSet, or the appended uSet position. Empty in the change-context mode.
     */
    private ArrayListInt usetIdx = new ArrayListInt();
    /**
     * Non-degenerated context block sets that contain a uSet hierarchy; newCtxtToCtxtUSet gives
     * each new context set's position here, or -1.
     */
    private Set[] contextUSet;
    private int newCtxtToCtxtUSet[];
    
    /**
     * Changes how finished context rows and default values are handled.
     */
    private boolean insBlock;
    /**
     * When non-null, new context collections are CellTreeSets seeded with this value and uncovered
     * ordinals receive it.
     */
    private Object blockDefaultValue;
    /**
     * Block this map serves; reassignDefaultValue may set its default value.
     */
    private final Block currBlk;
    
    /**
     * The flag picks which initializer fills the mapping fields; each mode fills its own group of
     * fields and leaves the other group at its initial values.
     */
    public BlockContextMap(Block currBlock, Block ctxtBlock, boolean previousContext) {
    	
    	if (previousContext) initializeChangeToPreviousContext(currBlock, ctxtBlock);
    	else initializeChangeContext(currBlock, ctxtBlock);
    	// Assigned after initialization; neither initializer reads it.
    	currBlk = currBlock;
    }
    
	/**
	 * Reads the row limits from the interpreter context, builds the sets-plus-uSet layout of the
	 * current block, then matches each context set of ctxtBlock to the first layout position
	 * sharing a hierarchy.
	 */
	private void initializeChangeContext(Block currBlock, Block ctxtBlock) {

	    this.ordinalMath = currBlock.interpreterContext.getOrdinalMath();
	    InterpreterContext.ContextInfo ctxtInfo = currBlock.interpreterContext.getContext();
	    
	    // Get the ordinal math setarray info for ctxtBlock's sets
	    // Gets sizes & weights
	    this.ctxtBlockSetsInfo =
	        this.ordinalMath.getSetArrayInfo(ctxtBlock.getSets());
	    
	    //Initialize uSet data we need for calculating ctxtBlock ordinal and set ordinal info
	    //usetLimit is an array containing ordinal limit for each unique uSet values so we would
	    //know when a context set row must be advanced
	    //if expanded sets exist and are used, use the size of expuset and the prevcontext map.
	    this.usetLimit = new ArrayListLong();
	    // Expanded sets switch both the row limits and the uSet width to their expanded
	    // counterparts, so the two always come from the same source.
	    if (currBlock.hasExpandedSets())
        {
            this.usetLimit.addAll(ctxtInfo.expPrevContextMap);
            this.uSetNumSets = ctxtInfo.expuSetCount;
        }
        else
        {
            this.usetLimit.addAll(ctxtInfo.prevContextMap);
            this.uSetNumSets = ctxtInfo.getuSetCount();
        }
        
	    int usetLimitSize = usetLimit.size();
	    this.usetLimitSurrogateIds = new long[usetLimitSize];
	    for (int i = 0; i < usetLimitSize; i++)
	    {
	        long usetLimitSurrogateId = usetLimit.get(i);
	        // Negative limits are turned into surrogate ids through createSurrogateId;
	        // non-negative ones are used as they are.
	        if (usetLimitSurrogateId < 0)
	        {
	            usetLimitSurrogateId = ordinalMath.createSurrogateId(BigInteger.valueOf(usetLimitSurrogateId));
	        }
	        usetLimitSurrogateIds[i] = usetLimitSurrogateId;
	    }
	    
	    Set[] contextSets = currBlock.getContextSet();
	    Set[] sets = currBlock.getSets();
	    Set[] setsPlusUSet = null;
	    
	    // Get the combined uSet and then
	    // set up an array of all the sets inside the block followed by the uSet
	    if (contextSets.length > 0)
	    {
	        ArrayList<Set> uSetSets = new ArrayList<>();
	        // Walking back from the end while inserting at the front keeps the trailing context
	        // sets in their original order; with 5 context sets and uSetNumSets 2 the list holds
	        // sets 3 and 4.
	        for (int i = 0; i < uSetNumSets; ++i)
	        {
	            uSetSets.add(0, contextSets[contextSets.length - 1 - i]);
	        }
	        
	        ISet uSet = new CrossJoinedSet(uSetSets.toArray(new Set[0]));
	        ArrayList<Set> as = new ArrayList<>();
	        // Block sets that are themselves part of the uSet are dropped and the uSet goes last,
	        // so the final decoded ordinal of a cell is always its uSet ordinal.
	        for (int i = 0; i < sets.length; i++) {
	            if (!uSetSets.contains(sets[i]))
	            {
	                as.add(sets[i]);
	            }
	        }
	        as.add((Set) uSet);
	        
	        setsPlusUSet = as.toArray(new Set[as.size()]);
	        setsPlusUSetInfo = ordinalMath.getSetArrayInfo(setsPlusUSet);
	    }
	    
	    // Use the first cell holding a non-empty set to build the mapping arrays
	    Cell blockCell;
	    Set setParam = null;
	    // If every cell holds an empty set, setParam ends as the last cell's value.
	    Iterator<Cell> cellIter = ctxtBlock.cellSet.iterator();
	    while (cellIter.hasNext())
	    {
	        blockCell = cellIter.next();
	        setParam = (Set) blockCell.getObjectValue();
	        if (!setParam.isEmpty())
	            break;
	    }
	    
	    // Map each set of the new context to the block set containing one of its hierarchies
	    newContext = ctxtBlock.getContextSet();
	    newCtxtToBlock = new int[newContext.length];
	    ArrayList<Set> newSetsList = new ArrayList<>();
	    Set[] setsLocal = setsPlusUSet;
	    // Only the first hierarchy found in a layout set decides that set: the inner loop breaks
	    // after it whether or not a mapping was made, and the scan moves to the next layout set
	    // only when nothing was mapped.
	    for (int i = 0; i < newContext.length; ++i)
	    {
	        IHierarchy[] newCtxtSetHiers = newContext[i].getHierarchies();
	        newCtxtToBlock[i] = -1;
	        
	        for (int j = 0; j < setsLocal.length; ++j)
	        {
	            for (int hierIdx = 0; hierIdx < newCtxtSetHiers.length; ++hierIdx)
	            {
	                if (setsLocal[j].contains(newCtxtSetHiers[hierIdx]))
	                {
	                    int ctxtBlockSetIdx =
	                        currBlock.getIndexOfSetContainingHierarchy(ctxtBlock
	                            .getSets(),
	                            newCtxtSetHiers[hierIdx]);
	                    
	                    // The set is mapped if the context block has a set with the hierarchy,
	                    // or if it is a plain block set and the set parameter does not contain
	                    // the hierarchy
	                    if (ctxtBlockSetIdx != -1)
	                    {
	                        newSetsList.add(newContext[i]);
	                        newCtxtToBlock[i] = j;
	                        // The last position is the uSet, so its ordinal is read from the
	                        // context block row, at the index of the context block set holding the
	                        // hierarchy.
	                        if (j < setsLocal.length - 1)
	                        {
	                            newSetToSet.add(j);
	                            mapsToUset.add(false);
	                        }
	                        else
	                        {
	                            newSetToSet.add(ctxtBlockSetIdx);
	                            mapsToUset.add(true);
	                        }
	                    }
	                    else if (j < setsLocal.length - 1 && !setParam.contains(newCtxtSetHiers[hierIdx]))
	                    {
	                        // This branch maps a plain block set when no context block set has the
	                        // hierarchy and the set parameter lacks it; the uSet position is
	                        // excluded by the condition, so the ordinal is always read from the
	                        // current cell.
	                        newSetsList.add(newContext[i]);
	                        newCtxtToBlock[i] = j;
	                        if (j < setsLocal.length - 1)
	                        {
	                            newSetToSet.add(j);
	                            mapsToUset.add(false);
	                        }
	                        else
	                        {
	                            newSetToSet.add(ctxtBlockSetIdx);
	                            mapsToUset.add(true);
	                        }
	                    }
	                    
	                    break;
	                }
	            }
	            if (newCtxtToBlock[i] != -1)
	            {
	                break;
	            }
	        }
	    }
	    
	    this.newSets = newSetsList.toArray(new Set[newSetsList.size()]);
	    // Get the ordinal math setarray info for newSets's sets
	    // Gets sizes & weights
	    this.newSetsInfo = ordinalMath.getSetArrayInfo(newSets);
	    
	    // Turns cumulative limits into row widths; limits 3, 7, 12 give widths 3, 4, 5.
	    usetSize = new long[usetLimit.size()];
	    for (int i  = 0; i < usetLimit.size(); ++i)
	    {
	        if (i == 0)
	        {
	            usetSize[i] = usetLimit.get(0);
	        }
	        else
	        {
	            usetSize[i] = usetLimit.get(i) - usetLimit.get(i - 1);
	        }
	    }
  }
	
/**
 * Builds the previous-context mapping; usetLimit is not filled here, so getNewSetOrd reads
 * whatever setUsetLimit stored.
 */
private void initializeChangeToPreviousContext(Block currBlock, Block ctxtBlock) {
	 	  
	this.ordinalMath = currBlock.interpreterContext.getOrdinalMath();
	InterpreterContext.ContextInfo ctxtInfo = currBlock.interpreterContext.getContext();
	
	this.uSetNumSets = ctxtInfo.getuSetCount();
    Set[] contextSets = currBlock.getContextSet();
    Set[] sets = currBlock.getSets();
    Set[] setsPlusUSet = null;
    this.newCtxtToCtxtUSet = new int[ctxtBlock.getContextSet().length];
    
    if (contextSets.length > 0)
    {
        ArrayList<Set> uSetSets = new ArrayList<>();
        for (int i = 0; i < uSetNumSets; ++i)
        {
            uSetSets.add(0, contextSets[contextSets.length - 1 - i]);
        }
        
        this.setUSets = uSetSets.toArray(new Set[uSetSets.size()]);
        this.setUSetsInfo = ordinalMath.getSetArrayInfo(setUSets);
        
        ISet uSet = new CrossJoinedSet(setUSets);
        IHierarchy[] usetHiers = uSet.getHierarchies();
        
        // Records every block set sharing any hierarchy with the uSet; a set is recorded once even
        // if it shares several.
        if (sets.length > 0)
        {
            for (int i = 0; i < sets.length; i++) {
                for (int j = 0; j < usetHiers.length; j++) {
                    if (sets[i].contains(usetHiers[j]))
                    {
                        this.usetIdx.add(i);
                        break;
                    }
                }
            }
        }
        
        // When uSet hierarchies already live in block sets, the block sets are decoded as they
        // are; otherwise the uSet is appended as in the change-context mode and sets.length is
        // recorded as its index.
        if (usetIdx.size() > 0)
        {
            setsPlusUSet = sets;
        }
        else
        {
            ArrayList<Set> as = new ArrayList<>();
            for (int i = 0; i < sets.length; i++) {
                if (!uSetSets.contains(sets[i]))
                {
                    as.add(sets[i]);
                }
            }
            as.add((Set) uSet);
            
            setsPlusUSet = as.toArray(new Set[0]);
            this.usetIdx.add(sets.length);
        }
        
        this.setsPlusUSetInfo = ordinalMath.getSetArrayInfo(setsPlusUSet);
        
        // usetIdx is non-empty here in both branches, so this runs whenever context sets exist.
        if (usetIdx.size() > 0)
        {
            ArrayList<Set> ctxtUSet = new ArrayList<>();
            for (int i = 0; i < ctxtBlock.getContextSet().length; ++i)
            {
                this.newCtxtToCtxtUSet[i] = -1;
                // Degenerated context sets never enter contextUSet and keep -1.
                if (!ctxtBlock.isDegenerated(i))
                {
                    for (int hierIdx = 0; hierIdx < usetHiers.length; ++hierIdx)
                    {
                        if (ctxtBlock.getContextSet()[i].contains(usetHiers[hierIdx]))
                        {
                            ctxtUSet.add(ctxtBlock.getContextSet()[i]);
                            this.newCtxtToCtxtUSet[i] = ctxtUSet.size() - 1;
                            break;
                        }
                    }
                }
            }
            
            this.contextUSet = ctxtUSet.toArray(new Set[0]);
            this.contextUSetInfo = ordinalMath.getSetArrayInfo(contextUSet);
        }
    }
    
    // Map each set of the new context to the block set containing one of its hierarchies
    newContext = ctxtBlock.getContextSet();
    newCtxtToBlock = new int[newContext.length];
    ArrayList<Set> tmpNewSets = new ArrayList<>();
    newSetsInfo = null;
    for (int i = 0; i < newContext.length; ++i)
    {
        // Degenerated sets, and every set when the layout is non-empty, are matched to the first
        // layout position sharing a hierarchy; unmatched ones keep -1 and are left out of newSets.
        if (ctxtBlock.isDegenerated(i) || setsPlusUSet.length != 0)
        {
            IHierarchy[] newCtxtSetHiers = newContext[i].getHierarchies();
            newCtxtToBlock[i] = -1;
            
            for (int j = 0; j < setsPlusUSet.length; ++j)
            {
                for (int hierIdx = 0; hierIdx < newCtxtSetHiers.length; ++hierIdx)
                {
                    if (setsPlusUSet[j].contains(newCtxtSetHiers[hierIdx]))
                    {
                        tmpNewSets.add(newContext[i]);
                        newCtxtToBlock[i] = j;
                        break;
                    }
                }
                if (newCtxtToBlock[i] != -1)
                {
                    break;
                }
            }
        }
        else
        {
            // Reached only for a non-degenerated set with an empty layout: the set joins newSets
            // and its newCtxtToBlock entry keeps the array default 0.
            tmpNewSets.add(newContext[i]);
        }
    }
    
    this.newSets = tmpNewSets.toArray(new Set[tmpNewSets.size()]);
    this.newSetsInfo = ordinalMath.getSetArrayInfo(tmpNewSets);
  
  }

	
    public OrdinalMath getOrdinalMath()
    {
        return ordinalMath;
    }
    
    private OrdinalMath.SetArrayInfo getCtxtBlockSetsInfo()
    {
        return ctxtBlockSetsInfo;
    }
    
    private ArrayListLong getUsetLimit()
    {
        return usetLimit;
    }
    
    /**
     * Replaces only the list; usetLimitSurrogateIds and usetSize stay as derived in
     * initializeChangeContext.
     */
    public void setUsetLimit(ArrayListLong limit)
    {
    	usetLimit = limit;
    }
    
    public int getuSetNumSets()
    {
        return uSetNumSets;
    }
    
    private OrdinalMath.SetArrayInfo getSetsPlusUSetInfo()
    {
        return setsPlusUSetInfo;
    }
    
    private int[] getNewCtxtToBlock()
    {
        return newCtxtToBlock;
    }
    
    public Set[] getNewSets()
    {
        return newSets;
    }
    
    public OrdinalMath.SetArrayInfo getNewSetsInfo()
    {
        return newSetsInfo;
    }
    
    public Set[] getNewContext()
    {
        return newContext;
    }
    
    private long[] getUsetLimitSurrogateIds()
    {
        return usetLimitSurrogateIds;
    }

	/**
	 * Returns the cell's ordinal in the long form ordinalMath compares, creating a surrogate id
	 * for big ordinals.
	 */
	public long getCellOrdinalSurrogate(Cell blockCell)
	{
	    long cellOrdinal = blockCell.getOrdinal();
	    // -123 marks a cell whose ordinal is held as a BigInteger
	    if (cellOrdinal == -123L)
	    {
	        cellOrdinal = ordinalMath.createSurrogateId(blockCell.getBigOrdinal());
	    }
	    return cellOrdinal;
	}

    /**
     * Finds the context row holding the uSet ordinal, starting from the row of the previous cell.
     */
    private long getNextContextBlockOrdinal(long ctxtBlockOrd, long[] setOrdSurrogateId)
    {
        // Restart from the first context row if the ordinal is below the current row's start,
        // then advance to the row whose limit is above the ordinal
        if ((ctxtBlockOrd > 0) &&
            ordinalMath.compare(setOrdSurrogateId[setOrdSurrogateId.length - 1],
                usetLimitSurrogateIds[(int) ctxtBlockOrd - 1]) < 0)
        {
            ctxtBlockOrd = 0;
        }
        // The walk stops at the last row, so ordinals past the last limit land there. With limits
        // 3, 7, 12: from row 0, uSet ordinal 8 moves to row 2; from row 2, ordinal 5 is below 7,
        // so the search restarts at 0 and stops at row 1.
        while (ordinalMath.compare(setOrdSurrogateId[setOrdSurrogateId.length - 1],
            usetLimitSurrogateIds[(int) ctxtBlockOrd]) >= 0 &&
            ctxtBlockOrd < usetLimit.size() - 1)
        {
            ctxtBlockOrd++;
        }
        return ctxtBlockOrd;
    }

    /**
     * Each new set's ordinal is chosen by mapsToUset and newSetToSet; both lists are filled only
     * by initializeChangeContext.
     */
    private long[] getNewSetOrdinalSurrogateIds(long[] setOrdSurrogateId, long[] ctxtUsetSetOrdSurrogateId)
    {
        // Construct the new sets map
        long[] newSetOrdSurrogateId = new long[newSets.length];
        for (int i = 0; i < newSetOrdSurrogateId.length; ++i)
        {
            if (mapsToUset.get(i))
            {
                newSetOrdSurrogateId[i] = ctxtUsetSetOrdSurrogateId[newSetToSet.get(i)];
            }
            else
            {
                newSetOrdSurrogateId[i] = setOrdSurrogateId[newSetToSet.get(i)];
            }
        }
        return newSetOrdSurrogateId;
    }

    /**
     * Reports whether the cells of the open collection still equal, one by one, the cells of the
     * last stored TreeSet; once false it stays false until
     * addCompletedContextBlockCellAndGetNewCell resets it.
     */
    private boolean getContinueTreeSetReuse(Iterator<Cell> lastTreeSetIter,
        boolean reuseTreeSet,
        Object blockObject,
        long ordSurrogateId)
    {
        // Reuse continues only while the cells match those of the last TreeSet
        if (reuseTreeSet)
        {
            if (lastTreeSetIter.hasNext() == false)
            {
                reuseTreeSet = false;
            }
            else
            {
                Cell lastCell = lastTreeSetIter.next();
                long lastCellOrd = lastCell.getOrdinal();
                
                BigInteger bigOrd = null;
                if (OrdinalMath.isSurrogateId(ordSurrogateId))
                {
                    bigOrd = ordinalMath.getBigInteger(ordSurrogateId);
                }
                
                // A stored big ordinal matches only a surrogate id whose BigInteger equals it.
                if ((lastCellOrd == -123L) && 
                    ((bigOrd == null) || (lastCell.getBigOrdinal().compareTo(bigOrd) != 0)))
                {
                    reuseTreeSet = false;
                }
                else if (ordinalMath.compare(lastCellOrd, ordSurrogateId) != 0)
                {
                    reuseTreeSet = false;
                }
                else if (lastCell.getObjectValue() != blockObject)
                {
                    // Values are compared by reference, not with equals.
                    reuseTreeSet = false;
                }
            }
        }
        return reuseTreeSet;
    }
    
    /**
     * Without a cache each call makes a fresh TreeSet; with one, all cells mapping to the same new
     * block ordinal gather in one TreeSet, even across non-adjacent runs.
     */
    private static TreeSet<Cell> getTreeSet(long newBlockOrdSurrogateId, HashMapLongObject<TreeSet<Cell>> treeSetCache)
    {
        if (treeSetCache == null)
        {
            return Block.createTreeSet();
        }
        
        TreeSet<Cell> newSet = treeSetCache.get(newBlockOrdSurrogateId);
        if (newSet == null)
        {
            newSet = Block.createTreeSet();
            treeSetCache.put(newBlockOrdSurrogateId, newSet);
        }
        
        return newSet;
    }
    
    /**
     * Decodes the context row into the context block's set ordinals, swaps in the mapped ordinals
     * and encodes the result over newSets to get the new block cell's ordinal.
     */
    private long getNewBlockOrdSurrogateId(long ctxBlockOrd, long[] setOrdSurrogateId)
    {
        // Get the set ordinals of the context block row
        long[] ctxtUsetSetOrdSurrogateId = ordinalMath.getSetOrdinals(ctxBlockOrd, ctxtBlockSetsInfo);
        
        long[] newSetOrdSurrogateId =
            getNewSetOrdinalSurrogateIds(setOrdSurrogateId, ctxtUsetSetOrdSurrogateId);
        
        long newBlockOrdSurrogateId =
            ordinalMath.getBlockOrdinal(newSetOrdSurrogateId, newSetsInfo);
        return newBlockOrdSurrogateId;
    }
    
    /**
     * When the new block ordinal differs from the previous one, the open collection is stored in
     * newBlockCells under the previous ordinal and a fresh one is opened; the collection to add to
     * is left in state.contextSetCells.
     */
    private void addCompletedContextBlockCellAndGetNewCell(TreeSet<Cell> newBlockCells,
        long ctxtBlockOrd,
        long newBlockOrdSurrogateId,
        Block.ContextIteratorState state)
    {
        HashMapLongObject<TreeSet<Cell>> treeSetCache = state.getTreeSetCache();
        TreeSet<Cell> contextSetCells = state.contextSetCells;
        if (state.isHasSetPrevBlockOrd() && 
            ordinalMath.compare(state.getPrevBlockOrdSurrogateId(), newBlockOrdSurrogateId) != 0)
        {
            // Finish processing the old context block
            if (insBlock)
            {
                // Keep the last cell of the context row, since no more cells will be added to it.
                // It is only added if the row has no gaps.
                Cell lastCell = contextSetCells.last();
                long lOrdinal = getCellOrdinalSurrogate(lastCell);
                if (ordinalMath.compare(lOrdinal, contextSetCells.size() - 1) == 0)
                {
                    Block.addCellSurrogateId(newBlockCells,
                        state.getPrevBlockOrdSurrogateId(),
                        lastCell.getObjectValue(), false, false, ordinalMath);
                }
                // For insert blocks only the last value is stored, so the row's TreeSet is
                // replaced rather than kept.
                contextSetCells = getTreeSet(newBlockOrdSurrogateId, state.getTreeSetCache());
            }
            else
            {
                // Add the finished TreeSet and get or create a new one
                long prevBlockOrdSurrogateId = state.getPrevBlockOrdSurrogateId();
                boolean reuseTreeSet = state.isReuseTreeSet();
                TreeSet<Cell> lastTreeSet = state.getLastTreeSet();
                if (blockDefaultValue != null)
                {
                    Block.addCellSurrogateId(newBlockCells,
                        prevBlockOrdSurrogateId, contextSetCells, false, false,
                        ordinalMath);
                    // The next collection starts from the default value, passing the current row's
                    // width minus one, e.g. 3 for a row of width 4.
                    contextSetCells =
                        new CellTreeSet(blockDefaultValue, usetSize[(int) ctxtBlockOrd] - 1);
                }
                else if (treeSetCache == null && 
                    reuseTreeSet &&
                    lastTreeSet.size() == contextSetCells.size())
                {
                    // The open collection matched the last stored one cell by cell and has the
                    // same size, so the stored TreeSet object goes under the previous ordinal
                    // again. The open collection is cleared and reused; this happens only without
                    // a cache, where it sits in no cache entry.
                    Block.addCellSurrogateId(newBlockCells,
                        prevBlockOrdSurrogateId,
                        lastTreeSet, false, false, ordinalMath);
                    contextSetCells.clear();
                    state.setLastTreeSetIter(lastTreeSet.iterator());
                }
                else
                {
                    // The open collection becomes the reference for reuse checks, and matching
                    // starts over from its first cell.
                    Block.addCellSurrogateId(newBlockCells, prevBlockOrdSurrogateId, contextSetCells, false, false, ordinalMath);
                    state.setReuseTreeSet(true);
                    state.setLastTreeSet(contextSetCells);
                    state.setLastTreeSetIter(contextSetCells.iterator());
                    contextSetCells = getTreeSet(newBlockOrdSurrogateId, treeSetCache);
                }
            }
        }
        
        // Null only before the first collection of a pass; with a cache the new collection is
        // registered under its new block ordinal.
        if (contextSetCells == null)
        {
            // No context collection yet, so create one
            if (blockDefaultValue != null)
            {
                contextSetCells =
                    new CellTreeSet(blockDefaultValue, usetSize[(int) ctxtBlockOrd] - 1);
            }
            else
            {
                contextSetCells = Block.createTreeSet();
            }
            
            if (treeSetCache != null)
            {
                treeSetCache.put(newBlockOrdSurrogateId, contextSetCells);
            }
        }

        state.contextSetCells = contextSetCells;
    }

    /**
     * Fills each ordinal of the new block that has no cell with a CellTreeSet holding defValue;
     * the gap's context row is recovered from its uSet-mapped ordinals and gives the row width.
     */
    public void addDefaultValueCells(TreeSet<Cell> newCellSet, Object defValue)
    {
        long nextCellIdxSurrogateId = 0;
        long lOrdinal;
        
        long lastIdxSurrogateId = ordinalMath.subtract(newSetsInfo.getSize(), 1);
        TreeSet<Cell> allDefValueCells = Block.createTreeSet();
        Iterator<Cell> cellIter = newCellSet.iterator();
        
        // Gaps are filled up to the next existing cell, and the loop step then skips that cell's
        // ordinal: with size 5 and cells at 1 and 3, ordinals 0, 2 and 4 are filled.
        for (long nextIdx = 0; ordinalMath.compare(nextIdx, lastIdxSurrogateId) <= 0 ; ++nextIdx)
        {
            if (cellIter.hasNext())
            {
                Cell cell = cellIter.next();
                
                lOrdinal = cell.getOrdinal();
                if (lOrdinal == -123L)
                {
                    nextCellIdxSurrogateId = ordinalMath.createSurrogateId(cell.getBigOrdinal());
                }
                else
                {
                    nextCellIdxSurrogateId = lOrdinal;
                }
            }
            else
            {
                nextCellIdxSurrogateId = newSetsInfo.getSize();
            }
    
            // Fill the gap up to the next existing cell with default value cells
            while (ordinalMath.compare(nextIdx, nextCellIdxSurrogateId) < 0)
            {
                long[] newSetOrdSurrogateId = ordinalMath.getSetOrdinals(nextIdx, newSetsInfo);
                
                // Only uSet-mapped positions are set; the other context block set ordinals stay 0.
                long[] ctxtUsetSetOrd = new long[ctxtBlockSetsInfo.getSizes().length];
                for (int i = 0; i < newSetOrdSurrogateId.length; ++i)
                {
                    if (mapsToUset.get(i))
                    {
                        ctxtUsetSetOrd[newSetToSet.get(i)] = newSetOrdSurrogateId[i];
                    }
                }
    
                long ctxtBlockOrdSurrogateId = ordinalMath.getBlockOrdinal(ctxtUsetSetOrd, ctxtBlockSetsInfo);
                // The row ordinal indexes usetSize, so it has to fit an int.
                if (ordinalMath.compare(ctxtBlockOrdSurrogateId, Integer.MAX_VALUE) > 0)
                {
                    throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "",
                        String.valueOf(ctxtBlockOrdSurrogateId), "integer");
                }
                CellTreeSet newCell =
                    new CellTreeSet(defValue, usetSize[(int) ctxtBlockOrdSurrogateId] - 1);
                Block.addCell(allDefValueCells, nextIdx, newCell, false, false);
                
                ++nextIdx;
            }
        }
        
        // Added after the loop because adding to newCellSet while its iterator is in use would
        // make the TreeSet iterator fail.
        newCellSet.addAll(allDefValueCells);
    }

    /**
     * Change-context path for one cell: decodes it over the sets-plus-uSet layout, finds its
     * context row and adds the value to the row's collection under its ordinal within the row.
     */
    public Cell transformNextCell(TreeSet<Cell> newBlockCells,
        long blockOrdinalSurrogateId,
        Object blockObject,
        Block.ContextIteratorState state,
        boolean groupByContext)
    {
        // blockOrdinalSurrogateId,blockObject is the next cell to be added to the block.
        // First get the set ordinals of the block ordinal
        long[] setOrdSurrogateId = ordinalMath.getSetOrdinals(blockOrdinalSurrogateId, getSetsPlusUSetInfo());
        
        long ctxtBlockOrd = getNextContextBlockOrdinal(state.ctxtBlockOrd, setOrdSurrogateId);
        long newBlockOrdSurrogateId = getNewBlockOrdSurrogateId(ctxtBlockOrd, setOrdSurrogateId);
        
        // Without grouping, state.contextSetCells is used as it stands.
        if (groupByContext)
        {
            addCompletedContextBlockCellAndGetNewCell(newBlockCells, ctxtBlockOrd, newBlockOrdSurrogateId, state);
        }

        long ordSurrogateId = setOrdSurrogateId[setOrdSurrogateId.length - 1];
        // With limits 3, 7, 12, a uSet ordinal of 8 in row 2 becomes 1; row 0 needs no shift.
        if (ctxtBlockOrd > 0)
        {
            // Make the ordinal relative to the start of the context row
            ordSurrogateId =
                ordinalMath.subtract(ordSurrogateId, getUsetLimitSurrogateIds()[(int) ctxtBlockOrd - 1]);
        }

        Cell localNewCell =
            Block.addCellSurrogateId(state.contextSetCells, ordSurrogateId, blockObject, false, false, ordinalMath);
        
        // Saved for the next call: the ordinal tells it when to close this collection, and the row
        // seeds its row search.
        state.setPrevBlockOrdSurrogateId(newBlockOrdSurrogateId);
        state.ctxtBlockOrd = ctxtBlockOrd;
        if (groupByContext)
        {
            // See if we can reuse the existing TreeSet for the next cached context block ordinal
            state.setHasSetPrevBlockOrd(true);
            state.setReuseTreeSet(
                getContinueTreeSetReuse(state.getLastTreeSetIter(), 
                    state.isReuseTreeSet(), blockObject, ordSurrogateId));
        }
        
        return localNewCell;
    }
    
    /**
     * Insert blocks always get the default value as the block default; other blocks get it only
     * when some ordinal may lack a cell, e.g. 4 cells in a space of 6.
     */
    public void reassignDefaultValue(TreeSet<Cell> newBlockCells)
    {
        if (getBlockDefaultValue() != null)
        {
            if (insBlock)
            {
                // If this blockmap is for an Insert block with default-value, then always set
                // the default-value on the new block.
                currBlk.setDefaultValue(getBlockDefaultValue());
            }
            else
            {
                int cellCount = newBlockCells.size();
                long totalSize = newSetsInfo.getSize();
                // A surrogate-id size is treated as exceeding the cell count.
                if (cellCount == 0 ||
                    OrdinalMath.isSurrogateId(totalSize) ||
                    totalSize > cellCount)
                {
                    if (currBlk.isUseDefaultValueObject())
                    {
                        currBlk.setDefaultValue(getBlockDefaultValue());
                    }
                    else
                    {
                        addDefaultValueCells(newBlockCells, getBlockDefaultValue());
                    }
                }
            }
        }
    }
    
    /**
     * Previous-context path: builds one ordinal per mapped new context set. Positions outside the
     * uSet copy the cell's ordinal; uSet positions first fix the context row in
     * state.ctxtBlockOrd, then decode usetLimit at that row over contextUSetInfo and take this
     * set's part.
     */
    private long[] getNewSetOrd(long[] setOrd, Block.ContextIteratorState state)
    {
        long[] newSetOrd = new long[getNewSets().length];
        int newSetOrdIdx = 0;
        for (int i = 0; i < getNewContext().length; ++i)
        {
            if (newCtxtToBlock[i] != -1)
            {
                if (getUsetIdx().contains(newCtxtToBlock[i]) == false)
                {
                    newSetOrd[newSetOrdIdx] = setOrd[newCtxtToBlock[i]];
                }
                else
                {
                    if (uSetNumSets > 1)
                    {
                        state.ctxtBlockOrd = ordinalMath.getBlockOrdinal(state.uSetSetOrds, getSetUSetsInfo());
                    }
                    else
                    {
                        state.ctxtBlockOrd = setOrd[newCtxtToBlock[i]];
                    }
                    // With no context uSet sets the ordinal is 0.
                    if (getContextUSet().length != 0)
                    {
                        // The row has to fit an int to index usetLimit, and the context uSet size
                        // must be a plain long.
                        if (OrdinalMath.isSurrogateId(getContextUSetInfo().getSize()))
                        {
                            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "",
                                String.valueOf(getContextUSetInfo().getSize()), "integer");
                        }
                        else if (OrdinalMath.isSurrogateId(state.ctxtBlockOrd) ||
                            state.ctxtBlockOrd > Integer.MAX_VALUE)
                        {
                            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "",
                                String.valueOf(state.ctxtBlockOrd), "integer");
                        }
                        long[] ctxtUsetSetOrd = ordinalMath.getSetOrdinals(getUsetLimit().get((int) state.ctxtBlockOrd),
                            getContextUSetInfo());
                        newSetOrd[newSetOrdIdx] = ctxtUsetSetOrd[getNewCtxtToCtxtUSet()[i]];
                    }
                    else
                    {
                        newSetOrd[newSetOrdIdx] = 0;
                    }
                }
                ++newSetOrdIdx;
            }
        }
        return newSetOrd;
    }

    /**
     * Previous-context path for one cell: decodes the ordinal over this map's layout, gathers the
     * uSet ordinals into state, lets ctxMap map them and adds the value to newCellSet under the
     * encoded new ordinal, which it returns.
     */
    public long transformNextCell(long blockOrdinalSurrogateId,
        Object blockObject,
        TreeSet<Cell> newCellSet,
        BlockContextMap ctxMap,
        Block.ContextIteratorState state)
    {
        // Advanced once per cell; getNewSetOrd overwrites it whenever a uSet position is mapped.
        state.ctxtBlockOrd++;
        long[] setOrd;
        setOrd = ordinalMath.getSetOrdinals(blockOrdinalSurrogateId, setsPlusUSetInfo);
        // With several uSet sets, their ordinals are the last uSetNumSets entries; uSetNumSets 2
        // with four decoded ordinals copies entries 2 and 3 into state.uSetSetOrds, which needs
        // room for them. When the decode yields only uSet ordinals, the array itself is kept.
        if (uSetNumSets > 1)
        {
            if (uSetNumSets == setOrd.length)
            {
                state.uSetSetOrds = setOrd;
            }
            else
            {
                for (int j = uSetNumSets - 1; j >= 0; --j)
                {
                    state.uSetSetOrds[uSetNumSets - j - 1] = setOrd[setOrd.length - 1 - j];
                }
            }
        }
        long[] newSetOrd = ctxMap.getNewSetOrd(setOrd, state);
        
        long ordSurrogateId = ordinalMath.getBlockOrdinal(newSetOrd, newSetsInfo);
        Block.addCellSurrogateId(newCellSet, ordSurrogateId, blockObject, false, false, ordinalMath);
        
        return ordSurrogateId;
    }

    /**
     * Fills every ordinal strictly between the bounds with lastBlockObj, e.g. from 2 to 5 adds 3
     * and 4; nothing is added when lastBlockObj is null or the bounds are adjacent. Surrogate-id
     * upper bounds step through ordinalMath.
     */
    public void propagateValues(long fromOrdSurrogateId, long toOrdSurrogateId, Object lastBlockObj, TreeSet<Cell> newBlockCells)
    {
        if (lastBlockObj != null)
        {
            // Fill the ordinals between the two bounds with the last value
            if (OrdinalMath.isSurrogateId(toOrdSurrogateId))
            {
                for (long i = ordinalMath.add(fromOrdSurrogateId, 1);
                    ordinalMath.compare(i, toOrdSurrogateId) < 0; i = ordinalMath.add(i, 1))
                {
                    Block.addCellSurrogateId(newBlockCells, i, lastBlockObj, false, false, ordinalMath);
                }
            }
            else
            {
                for (long i = fromOrdSurrogateId + 1; i < toOrdSurrogateId; ++i)
                {
                    Block.addCellSurrogateId(newBlockCells, i, lastBlockObj, false, false, ordinalMath);
                }
            }
        }
    }

    private boolean isInsBlock()
    {
        return insBlock;
    }
    
    /**
     * Read when rows are closed and by reassignDefaultValue.
     */
    public void setInsBlock(boolean ins)
    {
        insBlock = ins;
    }
    
    public Set[] getSetUSets() {
    	return setUSets;
    }

    private OrdinalMath.SetArrayInfo getSetUSetsInfo() {
    	return setUSetsInfo;
    }

    private OrdinalMath.SetArrayInfo getContextUSetInfo()
    {
        return contextUSetInfo;
    }

    public ArrayListInt getUsetIdx() {
    	return usetIdx;
    }

    private Set[] getContextUSet()
    {
        return contextUSet;
    }
	
    private int[] getNewCtxtToCtxtUSet()
    {
        return newCtxtToCtxtUSet;
    }
    
    public Object getBlockDefaultValue()
    {
        return blockDefaultValue;
    }
    
    /**
     * Read at every row change, so it affects collections opened after it is set.
     */
    public void setBlockDefaultValue(Object defaultValue)
    {
        blockDefaultValue = defaultValue;
    }
}
