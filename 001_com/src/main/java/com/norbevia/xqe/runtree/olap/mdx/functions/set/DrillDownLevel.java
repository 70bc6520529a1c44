package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.ArrayList;

public class DrillDownLevel implements Function {
    private static final String DRILLDOWNLEVEL_FUNCTION_NAME = "DrillDownLevel";

    public Class<?> getSubjectType() {
        return null;
    }

    public Class<?>[][] getArguments() {
        return new Class[][] { {Set.class}, {Set.class, Level.class} };
    }

    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
    }

    public Class<?> getReturnType() {
        return Set.class;
    }

    public String getName() {
        return DRILLDOWNLEVEL_FUNCTION_NAME;
    }

    public Object execute(Object subject, ParameterFetcher parameterFetcher) 
    throws InterpreterException {
    	
    	// This prints the function name to the debug log on every call.
    	XQEDebugLog.out.println(getName());
    	// First fetch the input arguments...

    	InterpreterContext interpreterContext = 
            parameterFetcher.getInterpreterContext();

    	// Put the arguments into a blocks array, so that the BlockIterator
        // picks them up in the correct order!
        ArrayList<Block> wrkBlocks = new ArrayList<Block>();

        // *** arg: 0 - the set to drill down ***
        Block setB = (Block)parameterFetcher.getParameter(0);
        setB = Caster.cast(setB, Set.class, interpreterContext, getName());
        wrkBlocks.add(setB);

        // *** arg: 1 - a level to which to drilldown ***
        int paramCount = parameterFetcher.getParameterCount();
        Block levelParamB = null;
        if (paramCount > 1) {
        	levelParamB = (Block)parameterFetcher.getParameter(1);
			// A null level block is replaced by a block holding null, so the iterator still yields
			// an entry at index 1 and falls back to drilling by index or the default drill.
			if (levelParamB == null){
				levelParamB = new Block(interpreterContext, (Object)null);
			}
            wrkBlocks.add(levelParamB);
        }

        // *** arg: 2 - a dimension index to which to drilldown***
        Block dimIdxParamB = null;
        if (paramCount > 2) {
        	dimIdxParamB = (Block)parameterFetcher.getParameter(2);
        	if (dimIdxParamB == null){
        		dimIdxParamB = new Block(interpreterContext, (Object)null);
        	}
        	// Values are read into the block before iteration so that blockObj[2] holds a value.
        	dimIdxParamB.getValues( interpreterContext );
            wrkBlocks.add(dimIdxParamB);
 		}

        Block[] blockArray = wrkBlocks.toArray( new Block[0] );
		Block block = new Block (interpreterContext, blockArray);
        
		// Iterator to correlate - create the drilldowns for each 
		//   dimension using a block iterator		
		BlockIterator blockIter = new BlockIterator(blockArray);
    
		while (blockIter.hasNext()) {
			// Object Array of parameters 
			Object[] blockObj = (Object[])blockIter.next();
			
			// The set which is drilled down
			Set set = (Set)blockObj[0];
						
			// An empty input yields an empty set for this row, which also avoids getTuple(0)
			// below.
			if(set.isEmpty()){
				block.add(blockIter, new Set(new Tuple[0] ));
				continue;
			}
			
			// Level to which the set is drilled down
			Level drillLevel = null;
			if (paramCount > 1) {
				//If we have been passed a level then apply this level to the set
			    
			    if(blockObj[1] instanceof Level){
			        drillLevel = (Level)blockObj[1];
			    }
			    else if(blockObj[1] instanceof IMember){
			        IMember member = (IMember)blockObj[1]; 
			        drillLevel = (Level)member.getLevel();
			    }
			}
			
			if (drillLevel != null) {
			    int hierIndex = set.getHierarchyIndex(drillLevel.getHierarchy());    			    
			    // The level's hierarchy must occur in the set's tuples, or X01456 is raised.
			    if (hierIndex < 0) {
					throw new InterpreterException("X01456", 
						new String[] {drillLevel.getHierarchy().getName()});
			    }
			    set = set.drillDownLevel( drillLevel, hierIndex );
			}
			else {
			    // if we reach this point, we are either drilling by an index, 
			    // or using the default drill functionality
			    
			    int hierIndex;
			    // if parameter 3 is specified then use the value of this parameter
			    if(blockObj.length > 2 && blockObj[2] != null){
			        
			        if(blockObj[2] instanceof Double){
			            
			            // A fractional index is truncated, e.g. 1.7 becomes 1.
			            hierIndex = ((Double)blockObj[2]).intValue();
			        }
			        else if(blockObj[2] instanceof Integer){
			            hierIndex = ((Integer)blockObj[2]).intValue();
			        }
			        else if(blockObj[2] instanceof Value){
			            // Handle integer NULL - default to the reference hierarchy
			            Value v = (Value)blockObj[2];
			            // A null index falls back to the default drill, the same as when no index
			            // is given.
			            if (v.isNull()){
			                set = set.drillDownLevel();
                            block.add(blockIter, set);
                            continue;			                
			            }
			            
			            hierIndex = v.getInteger();
			        }
			        else{
			            // default to the reference hierarchy
			            set = set.drillDownLevel();
			            block.add(blockIter, set);
			            continue;
			        }
			        
				    // apply the drill down to specified dimension
				    if( hierIndex >= 0 &&
					    set.size() > 0 && 
					    hierIndex < set.getTuple(0).size()) {
					    
	    			    set = set.drillDownLevelByHierarchyIndex(hierIndex);
				    }
			    }
			    else{
			        // if parameter 3 was not specified then use the default drill down
				    set = set.drillDownLevel();
			    }
			}
			block.add(blockIter, set);
		}
		block.removeInvalidTuples();
		return block;
    }
}
