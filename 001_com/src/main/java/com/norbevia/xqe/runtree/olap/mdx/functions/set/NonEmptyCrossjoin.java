package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleListFilter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListFilter;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * The Class NonEmptyCrossjoin.
 *
 * NonEmptyCrossjoin: Returns only those tuples that are not-empty
 * in the interpreter's current context.
 *
 */
public class NonEmptyCrossjoin implements Function {

  /** The Constant NONEMPTYCROSSJOIN_FUNCTION_NAME. */
  private static final String NONEMPTYCROSSJOIN_FUNCTION_NAME = "NonEmptyCrossjoin";

  //
  // PUBLIC METHODS
  //

    /**
     * Gets the subject type.
     *
     * @return the subject type
     */
    public Class<?> getSubjectType() {
        return(null);
    }
    
    /**
     * Gets the arguments.
     *
     * @return the arguments
     */
    public Class<?>[][] getArguments() {
        return(new Class[][]{{ Set.class }});
    }
    
    /**
     * Gets the max number of arguments.
     *
     * @return the max number of arguments
     */
    public int getMaxNumberOfArguments() {
        return(Integer.MAX_VALUE);
    }
    
    /**
     * Gets the return type.
     *
     * @return the return type
     */
    public Class<?> getReturnType() {
        return(Set.class);
    }
    
    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return(NONEMPTYCROSSJOIN_FUNCTION_NAME);
    }
    
    /**
     * Execute.
     *
     * @param subject the subject
     * @param the_parameters the the_parameters
     * @return the object
     * @throws InterpreterException the interpreter exception
     */
    public Object execute(Object subject, ParameterFetcher the_parameters) 
    		throws InterpreterException {
    	// At least one argument is required; zero arguments raise X01517.
    	int paramCount =  the_parameters.getParameterCount();
    	if (paramCount == 0) {
    		throw new InterpreterException("X01517", new String[] { "> 0",getName() });
    	}
    	InterpreterContext ic = the_parameters.getInterpreterContext();
    	Block[] paramsB = new Block[paramCount];
    	for (int paramIdx = 0; paramIdx < paramCount; paramIdx++) {
    		paramsB[paramIdx] = (Block)(the_parameters.getParameter(paramIdx));
    	}
    	int[] setCounts = getSetCounts(paramsB);
    	int crossjoinCount = setCounts[0];
    	int columnSetsCount = setCounts[1];
    	Block[] setsB = new Block[crossjoinCount + columnSetsCount];
    	// Crossjoin first part of sets
    	Block[] setsToCrossjoinB = new Block[crossjoinCount];
    	for (int paramIdx = 0; paramIdx < crossjoinCount; paramIdx++) {
    		setsToCrossjoinB[paramIdx] =Caster.cast(paramsB[paramIdx], Set.class, ic);
    		setsB[paramIdx] = Caster.cast(paramsB[paramIdx], Set.class, ic);
    	}
    	// Add columns set to second part of sets
    	for (int paramIdx = crossjoinCount; paramIdx < crossjoinCount + columnSetsCount; paramIdx++) {
    		setsB[paramIdx] = Caster.cast(paramsB[paramIdx], Set.class, ic);
    	}
    	Block sBlock = new Block(ic, setsToCrossjoinB);
    	BlockIterator blockIter = new BlockIterator(setsToCrossjoinB);
    	Object blockObj[];
    	while (blockIter.hasNext()) {
    		blockObj = (Object[])blockIter.next();
    		// Crossjoins only the filtered sets, and any empty one makes the whole row empty.
    		ISet s = new CrossJoinedSet(new Set[] {new Set(new Tuple[] {})});
    		for (int paramIdx = 0; paramIdx < blockObj.length; paramIdx++){
    			Set paramSet = (Set)blockObj[paramIdx];
    			if (paramSet.isEmpty()){
    				s = new Set(new Tuple[]{});
    				break;
    			}
    			s = ((Set)s).crossjoin(paramSet, true);
    		}
    		sBlock.add(blockIter, s);
    	}	
    	Block aBlock = new Block (ic, setsB);
    	blockIter = new BlockIterator(setsB);
    	while (blockIter.hasNext()) {
    		blockObj = (Object[])blockIter.next();
    		// Same crossjoin, now extended by the column sets, which are skipped when empty
    		// instead of emptying the result; this set defines the cells to query.
    		ISet s = new CrossJoinedSet(new Set[] {new Set(new Tuple[] {})});
    		for (int paramIdx = 0; paramIdx < blockObj.length; paramIdx++){
    			Set paramSet = (Set)blockObj[paramIdx];
    			if (paramSet.isEmpty()){
    				if (paramIdx < crossjoinCount) {
    					s = new Set(new Tuple[]{});
    					break;
    				}
    			}
    			else {
    				s = ((Set)s).crossjoin(paramSet, true);
    			}
    		}
    		aBlock.add(blockIter, s);
    	}
    	// Add block for sparsity check
    	Block vBlock = new Block(ic, aBlock, null, 0, true, true);
        Block[] childBlocks = null;
    	childBlocks = new Block[]{sBlock, aBlock, vBlock};
        Block retBlock = new Block(ic, childBlocks);
        blockIter = new BlockIterator(childBlocks);
        while (blockIter.hasNext()) {
            blockObj = (Object[])blockIter.next();
            Set s = (Set)(blockObj[0]);
            Set columnSet = (Set)(blockObj[1]);
            if (!s.isEmpty() && !columnSet.isEmpty()) {
            	// Each filtered tuple spans f cells, where f is the number of column tuples it is
            	// joined with; for example 12 cells over 4 tuples gives f = 3.
            	long f = columnSet.size() / (s.size());
            	@SuppressWarnings("unchecked")
				TreeSet<Cell> v = (TreeSet<Cell>)blockObj[2];
            	s = getNonEmptySet(s, v, f);    		
            }
            else {
            	s = new Set(new Tuple[] {});
            }
            retBlock.add(blockIter, s);
        }
        retBlock.removeInvalidTuples();
    	return (retBlock);
    }
    
	//
	// PRIVATE ATTRIBUTES
	//

    private static final long LAST_TUPLE_IDX_DEFAULT = 4294967295L;
    
    /**
     * Gets the sets count for calculating how elaboration is fit to the function parameters.
     *
     * @param paramB the param B
     * @return the sets count
     */
    public int[] getSetCounts(Block[] paramB) {
    	// A trailing number argument splits the arguments. For example, with 4 arguments ending in
    	// 2, the first 2 sets are crossjoined, 1 set is used as columns, and the number itself is
    	// dropped. Without such a number, every argument is crossjoined.
    	int crossjoinCount = paramB.length;
    	int columnSetsCount = 0;
    	Object paramFirstObj = (paramB[paramB.length-1].first());
    	if (paramFirstObj instanceof Double) {
    		crossjoinCount = ((Double)paramFirstObj).intValue();
    		columnSetsCount = (paramB.length - crossjoinCount) - 1;
    	}
    	else if (paramFirstObj instanceof Value){
    		Value v = (Value)paramFirstObj;
    		if (!v.isNull()) {
    			crossjoinCount = (v).getInteger();
    			columnSetsCount = (paramB.length - crossjoinCount) - 1;
    		}
    	}
    	return(new int [] {crossjoinCount, columnSetsCount});
    }

	//
	// PRIVATE METHODS
	//

    // Keeps the tuples of s that own at least one of the cells in v,
    // where each tuple of s covers f consecutive cell ordinals.
    private Set getNonEmptySet(Set s, TreeSet<Cell> v, long f) {
    	if (v == null) {
			return(new Set(new Tuple[] {}));
    	}
    	ITupleListFilter filter = new TupleListFilter(s.size());
    	Iterator<Cell> cellValuesIter = v.iterator();
    	// The starting value cannot be a tuple index reached in practice, so the first cell always
    	// enables its tuple.
    	Long lastTupleIndex = LAST_TUPLE_IDX_DEFAULT;
    	while(cellValuesIter.hasNext()) {
    		Cell cellValue = cellValuesIter.next();
    		// Cells are visited in TreeSet order, so equal tuple indexes come together and each
    		// tuple is enabled once; with f = 3, ordinals 0..2 belong to tuple 0 and 3..5 to tuple
    		// 1.
    		long tupleIndex = cellValue.getOrdinal() / f;  
    		if (tupleIndex != lastTupleIndex) {
    			filter.enable(tupleIndex);
    			lastTupleIndex = tupleIndex;
    		}
    	}
		s = s.getFilteredSet(filter);
		return(s);
  }

}
