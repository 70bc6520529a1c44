package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRProviderForPreciseLoading;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ErrorCell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext.PrimingInfo;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.util.primitive.ArrayListLong;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *         The node which represents "IF" expression
 */
public class XMdxIfExpression extends XMdxNode {
    private static final long serialVersionUID = 1L;

	@Override
	public int getType() {
		return XNodeTypeEnum.XMDXIFEXPRESSION;
	}

	@Override
	protected IValue executeImpl(XDataContext context) {
		Object result = null;
		InterpreterContext interpreterContext = context.getInterpreterContext();

		try {
			// Get all cells of the boolean expression child node first.
			Block booleanExpB = (Block) executeXMdxChildNode(
                    0, context);

			// using the booleanExpB cells, construct the true/false tuple sets
			// after executing the boolean expression.
			BooleanExpression booleanExp = new BooleanExpression(booleanExpB);
			// createBooleanSets also fills the true/false sets and maps used below; a non-empty
			// block always yields TUPLES_TRUE_FALSE, even when every tuple lands on one side.
			int allCellValue = booleanExp.createBooleanSets(booleanExpB,
					interpreterContext);

			// return just the boolean block with all cells being error cells
			if (allCellValue == BooleanExpression.TUPLES_ALL_ERROR) {
				// The error-only block is returned as it is, so neither branch child is executed.
				return new CubicsValue(booleanExpB);
			}

			// For named sets used inline in new true/false tuple set, change
			// their context to current context, so that only relevant Tuples are
			// evaluated.
			InterpreterContext.ContextInfo currCtxtInfo = interpreterContext
					.getContext();

			// Without expanded sets the original block is used directly; otherwise a copy is
			// expanded so that the block itself keeps its shape for the merge below.
			Block insBooleanExpB = booleanExpB;
			if (currCtxtInfo.hasExpandedSets()) {
				insBooleanExpB = new Block(interpreterContext, booleanExpB);
				insBooleanExpB.expandSets();
			}

            // in priming mode 1 only the IF condition is primed, the branches are skipped
            boolean primeIfConditionOnly = interpreterContext.inPrimingPhase() &&
                interpreterContext.getPrimingInfo().getPrimingMode() == PrimingInfo.PRIME_WRONG_MEMBERS;

            // Computed once up front and used by both else-branches, so a skipped branch still
            // runs its child when loading is precise.
            boolean forceToRunBoth = touchBothinDummyRun(interpreterContext);

			// calculate and get the true tuples values first
			Block bTrue = null;
			// A constant true condition runs the true child in the current context with no partial
			// push, since every tuple takes this branch.
			if (allCellValue == BooleanExpression.TUPLES_ALL_TRUE && !primeIfConditionOnly) { // just
																// execute
																// all
				// we can execute again from child node, since caches are in
				// block anyway.
				bTrue = (Block) executeXMdxChildNode(
                        1, context);
				// getValues forces evaluation now, while the context is still the one this branch
				// needs.
				bTrue.getValues(interpreterContext); // expand it
			} else if (booleanExp.getTrueSet() != null && !primeIfConditionOnly) { // execute
																		// only
																		// the
																		// true
																		// part
				interpreterContext.pushPartialContext(booleanExpB,
						booleanExp.getTrueSet());
				
				// Change inline named sets to TrueSet context
				HashMap<NamedSet, Block> currContextInsBlocks = changeInlineNamedSetContextPush(
						interpreterContext, insBooleanExpB, true);
				
				//----------------------------------------------------------------------
				// start : true cell evaluation
				//----------------------------------------------------------------------
				// we can execute again, since caches are in block anyway.
				bTrue = (Block) executeXMdxChildNode(1, context);
				// Evaluation has to finish before popContext, because the cells are computed
				// against the partial true-set context.
				bTrue.getValues(interpreterContext); // expand it
				//----------------------------------------------------------------------
				// end : true cell evaluation
				//----------------------------------------------------------------------

				// Move the cellset from parentset context to previous context
				// based on truemap
				bTrue.changeToPreviousContext(booleanExpB,
						booleanExp.getTrueMap(), false);
				
				// Restore inline named sets to parentSet context
				changeInlineNamedSetContextPop(interpreterContext, booleanExp, true, currContextInsBlocks);
									
				// The pops mirror the pushes: inline named sets are restored first and then the
				// partial context, in reverse order of setup.
				interpreterContext.popContext(); // restore context
			} else {
				// An empty block shaped like the condition, so the merge finds no true value for
				// any tuple.
				bTrue = new Block(booleanExpB);
                // with a precise loading provider the child cells should be
                // touched/processed even when the branch is not taken
                if (forceToRunBoth){
                    Block tmpBlock = (Block) executeXMdxChildNode(1, context);
                    tmpBlock.getValues(interpreterContext); //This will make the main block create cells for trueSet
                }
			}

			// calculate and get the value tuples for next statement
			Block bFalse = null;
			// The false branch mirrors the true branch; both can run for one call, each with its
			// own push and pop.
			if (allCellValue == BooleanExpression.TUPLES_ALL_FALSE && !primeIfConditionOnly) { // just execute all
				// we can execute again from child node, since caches are in
				// block anyway.
				bFalse = (Block) executeXMdxChildNode(
                        2, context);
				bFalse.getValues(interpreterContext); // expand
														// it
			} else if (booleanExp.getFalseSet() != null && !primeIfConditionOnly) { // execute
																		// only
																		// the
																		// false
																		// part
				interpreterContext.pushPartialContext(booleanExpB,
						booleanExp.getFalseSet());

				// Change inline named sets to FalseSet context
				HashMap<NamedSet, Block> currContextInsBlocks = changeInlineNamedSetContextPush(
						interpreterContext, insBooleanExpB, false);
				
				//----------------------------------------------------------------------
				// start : false cell evaluation
				//----------------------------------------------------------------------
				// we can execute again from child node, since caches are in
				// block anyway.
				bFalse = (Block) executeXMdxChildNode(
						2, context);
				bFalse.getValues(interpreterContext); // expand
														// it
				//----------------------------------------------------------------------
				// end : false cell evaluation
				//----------------------------------------------------------------------
				// Move the cellset from parentset context to previous context
				// based on falsemap
				bFalse.changeToPreviousContext(booleanExpB,
						booleanExp.getFalseMap(), false);

				// Restore inline named sets to parentSet context
				changeInlineNamedSetContextPop(interpreterContext, booleanExp, false, currContextInsBlocks);
				// Has to balance the pushPartialContext above, or later nodes would run in the
				// false-set context.
				interpreterContext.popContext(); // restore context
			} else {
				bFalse = new Block(booleanExpB);
                if (forceToRunBoth){
                    Block tmpBlock = (Block) executeXMdxChildNode(2, context);
                    tmpBlock.getValues(interpreterContext); //This will make the main block create cells for falseSet
                }
			}

			// Merge the results of both the true/false set into the boolean
			// expression block
			booleanExpB.keepOnlyErrorCells();
			// The order matters: the iterator gives one slot per block, and the merge below takes
			// the first non-null slot, so true wins over false and error cells fill only tuples
			// neither branch produced.
			Block[] childBlocks = { bTrue, bFalse, booleanExpB }; // in the
																	// priority
																	// order
																	// we need,
																	// error
																	// cell
																	// has
																	// lower
																	// priority
			Block retBlock = new Block(interpreterContext, childBlocks);
			IBlockIterator blockIter = Block.getBlockIterator(childBlocks);
			while (blockIter.hasNext()) {
				// blockObj[i] is the cell of childBlocks[i] for the current tuple, or null when
				// that block has none.
				Object[] blockObj = (Object[]) blockIter.next();

				if (null != blockObj[0]) { // true tuples
					retBlock.add(blockIter, blockObj[0]);
				} else {
					if (null != blockObj[1]) { // the false tuples
						retBlock.add(blockIter, blockObj[1]);
					} else {// error tuples
						retBlock.add(blockIter, blockObj[2]);
					}
				}
			}
			result = retBlock;

		} catch (InterpreterException e) {
			// Interpreter failures from either branch or from the condition all surface as a
			// single MDX execution failure.
			throw new XQERuntimeException(
					XQEMessageKeys.MDX_ExecutionFailed, e);
		}
		return new CubicsValue(result);
	}

	/**
	 * Splits the condition block's tuples into true, false and error groups, each true/false tuple
	 * recorded with its cell position in the condition block.
	 */
	private class BooleanExpression {
		public static final int TUPLES_TRUE_FALSE = 0;
		public static final int TUPLES_ALL_TRUE = 1;
		public static final int TUPLES_ALL_FALSE = 2;
		public static final int TUPLES_ALL_ERROR = 3;
		
		Block block;
		// sets of true tuples and corresponding ordinal surrogate map
		private Set trueSet;
		/**
		 * Positions line up with trueSet: entry k is the condition-block position of the k-th true
		 * tuple, used later to map branch cells back.
		 */
		private ArrayListLong trueMap;
		// sets of false tuples and corresponding ordinal surrogate map
		private Set falseSet;
		private ArrayListLong falseMap;
		// sets of error tuples
		private Set errorSet;
		
	    BooleanExpression(Block booleanExpB)
		{
	    	block = booleanExpB;
		}
	    
	    public Set getTrueSet() {
			return trueSet;
		}
	    
		public ArrayListLong getTrueMap() {
			return trueMap;
		}
		
		public Set getFalseSet() {
			return falseSet;
		}

		public ArrayListLong getFalseMap() {
			return falseMap;
		}
		
		public Block getBlock() {
			return block;
		}

		// iterate through the boolean expression block and get the true/false set,
		// also maintain the cellset ordinal surrogate map for each of the subsets.
		public int createBooleanSets(Block booleanExpB, InterpreterContext interpreterContext) throws InterpreterException{
			// handle default block case
			if (booleanExpB.tupleSetSize() == 0) {
				// With no tuples the block holds a single value for everything, so the whole IF
				// reduces to one branch or to an error.
				Object defaultValueObj = booleanExpB.getDefaultValue();
				if (defaultValueObj == null) {
					if (booleanExpB.cellSetSize() > 0) {
						defaultValueObj = booleanExpB.first();
					} else {
						// No default and no cells: the condition is treated as false, so only the
						// false child runs.
						defaultValueObj = new Boolean(false);
					}
				}

				if (ErrorCell.isErrorCell(defaultValueObj)) {
					return  TUPLES_ALL_ERROR;
				}

				boolean defaultBoolValue = interpreterContext
						.getBooleanOperand(defaultValueObj);

                if (defaultBoolValue) {
					return TUPLES_ALL_TRUE;
                }
				return TUPLES_ALL_FALSE;
			} 

	        List<Tuple> trueTuples = new ArrayList<Tuple>();
	        List<Tuple> falseTuples = new ArrayList<Tuple>();
	        List<Tuple> errorTuples = new ArrayList<Tuple>();

	        trueMap = new ArrayListLong();
	        falseMap = new ArrayListLong();

			if (booleanExpB.getDefaultValue() != null) {
				// Null cells are expanded to the default value, so every tuple is visited and
				// classified instead of being skipped.
				booleanExpB.expandNullCells(false);
			}

	        BlockIterator blockIter = booleanExpB.iterator();

	        while (blockIter.hasNext()) {
	            Object[] blockObj = (Object[]) blockIter.next();
	            Tuple currTuple = (Tuple)blockIter.getCurrentTuple();
	            Boolean cellValue = null;

	            if (ErrorCell.isErrorCell(blockObj[0])) {
	                errorTuples.add(currTuple);
	                continue;
	            }

	            // check whether the cell value is of boolean type
	            try {
	                // A value that cannot be read as boolean marks its tuple as an error instead
	                // of failing the whole IF.
	                cellValue = interpreterContext.getBooleanOperand(blockObj[0]);
				} catch (InterpreterException ie) {
					errorTuples.add(currTuple);
					continue;
				}
	            
	            // Read only after the error checks, so the maps hold positions of true and false
	            // cells only.
	            long cellOrdSurrogateId = blockIter.pos();
	            if (cellValue) {
	                trueTuples.add(currTuple);
	                trueMap.add(cellOrdSurrogateId);
	            } else {
	                falseTuples.add(currTuple);
	                falseMap.add(cellOrdSurrogateId);
	            }
	        } // while

	        // Construct the true/falsetuple sets.
	        if (trueTuples.size() > 0) {
	        	// Sets stay null when empty; the caller relies on null to skip running that
	        	// branch.
	        	trueSet = new Set( trueTuples.toArray(new Tuple[trueTuples.size()]));
			}

			if (falseTuples.size() > 0) {
				falseSet = new Set(falseTuples.toArray(new Tuple[falseTuples
						.size()]));
			}
			
			if(errorTuples.size() > 0) {
				errorSet = new Set(errorTuples.toArray(new Tuple[errorTuples.size()]));
			}
			return TUPLES_TRUE_FALSE;
		}

	}
	
	/**
	 * Moves every active inline named set into the branch's partial context, and returns copies of
	 * the blocks they held before so the pop step can restore them.
	 */
	private HashMap<NamedSet, Block> changeInlineNamedSetContextPush(
			InterpreterContext interpreterContext, Block booleanExpB,
			boolean truePart) throws InterpreterException {

		ICalculationEngine calcEngine = interpreterContext
										.getCalculationEngine();
		@SuppressWarnings("unchecked")
		Collection<NamedSet> namedSets = calcEngine.getNamedSets().values();
		HashMap<NamedSet, Block> currContextInsBlocks = new HashMap<NamedSet, Block>();
		Iterator<NamedSet> namedSetIter = namedSets.iterator();
		
		Block setB = null;

		while (namedSetIter.hasNext()) {
			NamedSet namedSet = namedSetIter.next();
			if (namedSet.isInlineAndActive()) {
				setB = (Block) namedSet.getSet1(interpreterContext);
				// The copy is taken before changeToCurrentContext changes setB in place.
				currContextInsBlocks.put(namedSet, new Block(
						interpreterContext, setB));
				setB.changeToCurrentContext(booleanExpB, truePart);
			}
		}
		
		return currContextInsBlocks;
	}

	/**
	 * Undoes the push step. Sets saved by the push are reset to their saved block; sets that
	 * became active during branch evaluation get mapped back through the true or false map
	 * instead.
	 */
	private void changeInlineNamedSetContextPop(
			InterpreterContext interpreterContext, BooleanExpression booleanExp,
			boolean truePart, HashMap<NamedSet, Block> currContextInsBlocks) throws InterpreterException {

		ICalculationEngine calcEngine = interpreterContext
										.getCalculationEngine();
		@SuppressWarnings("unchecked")
		Collection<NamedSet> namedSets = calcEngine.getNamedSets().values();

		Iterator<NamedSet> namedSetIter = namedSets.iterator();
		
		Block setB = null;
		while (namedSetIter.hasNext()) {
			
			NamedSet namedSet = namedSetIter.next();
			if (namedSet.isInlineAndActive()) {
				Block currContextInsBlock = currContextInsBlocks.get(namedSet);

				// Named set was saved before the cell evaluation, just
				// reset the saved Block
				if (currContextInsBlocks.get(namedSet) != null) {
					namedSet.setBlock(currContextInsBlock, false);
					continue;
				}
					
				setB = (Block) namedSet.getSet1(interpreterContext);
				if (truePart) {
					setB.changeToPreviousContext(booleanExp.getBlock(),
							booleanExp.getTrueMap(), true);
				} else {
					setB.changeToPreviousContext(booleanExp.getBlock(),
							booleanExp.getFalseMap(), true);
				}
			}
		}
	}
	
    /**
     * True only for a precise-loading provider, unless the condition is a boolean primary with
     * operation value 21.
     */
    private boolean touchBothinDummyRun (InterpreterContext interpreterContext)
    {
        Provider p = interpreterContext.getProvider();
        if (p instanceof DMRProviderForPreciseLoading)
        {
            XMdxNode condition = (XMdxNode)getChild(0);
            if (condition instanceof XMdxBooleanPrimary &&
                ((XMdxBooleanPrimary)condition).getOperatonValue() == 21)
            {
                return false;
            }
            return true;
        }
        return false;
    }
}
