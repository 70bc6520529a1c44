/*
 * Implements the MDX Descendants function: for each member of a one-hierarchy input set, it
 * collects descendants through MemberOperations and merges the results into one set. execute casts
 * parameter 0 to a Set, takes an optional distance (a Level, or anything else cast to an integer)
 * and an optional range flag string, and walks every combination of their values with a
 * BlockIterator. Each combination is passed to descendants, which chooses a lookup by distance
 * type and flag and returns the union of the per-member sets. execute stores each union in the
 * result Block and finally drops invalid tuples.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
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
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPRelativeTimeMember;
import com.norbevia.xqe.util.monitor.ResourceMonitor;

import java.util.ArrayList;

public class Descendants implements Function {
    private static final String DESCENDANTS_FUNCTION_NAME = "Descendants";

    public Class<?> getSubjectType() {
        return null;
    }

    /**
     * Five call shapes are declared: a member alone, a member with a level or a numeric distance,
     * and each of those two with a flag string.
     */
    public Class<?>[][] getArguments() {
        return new Class[][] { 
        		{ IMember.class },
        		{ IMember.class, Level.class },
        		{ IMember.class, Level.class, String.class },
        		{ IMember.class, Double.class }, 
        		{ IMember.class, Double.class, String.class } };
    }

    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
    }

    public Class<?> getReturnType() {
        return Set.class;
    }

    public String getName() {
        return DESCENDANTS_FUNCTION_NAME;
    }

    public Object execute(Object subject, ParameterFetcher parameterFetcher) 
    throws InterpreterException {
        
        InterpreterContext interpreterContext = parameterFetcher
            .getInterpreterContext();

        // *** Get the set parameter value ***
        Block setParamB = (Block)parameterFetcher.getParameter(0);
   		// The argument is declared as a member but is handled as a Set from here on, so it is cast
   		// first.
   		setParamB = Caster.cast(setParamB, Set.class, interpreterContext);

        ArrayList<Block> paramBlocks = new ArrayList<Block> ();
  		paramBlocks.add( setParamB );
  		
   		// *** Get the distance parameter value *** 
        boolean haveDistanceParam = false;
    	int paramCount = parameterFetcher.getParameterCount();
    	if (paramCount > 1) {
    		Block distanceParamB = (Block)parameterFetcher.getParameter(1);
    		// A null block leaves haveDistanceParam false, so a flag in position 2 then lands at
    		// index 1 of each iterated array.
    		if (distanceParamB != null ) {
    			haveDistanceParam = true;
    			// - anything other than a level is cast to int
    			if (!(distanceParamB.first() instanceof Level)) {
    				// A Level block is kept uncast so descendants receives a Level; any other
    				// block has its values loaded and is cast to int.
    				distanceParamB.getValues( interpreterContext );
    				distanceParamB = Caster.castToInt(distanceParamB, interpreterContext);
    			}
    			paramBlocks.add(distanceParamB);
    		}
    		
            // *** Get the descendant flag parameter value ***
    		if (paramCount > 2) {
    			Block descFlagParamB = (Block)parameterFetcher.getParameter(2);
    			paramBlocks.add( descFlagParamB );
    		}
    	}


    	// The order of paramBlocks fixes the index layout of each array the iterator returns: set,
    	// then distance if present, then flag.
    	Block[] wrkBlocks = paramBlocks.toArray( new Block[0] );
    	Block block = new Block (interpreterContext, wrkBlocks);

    	// Get the each of the set arguments from the blocks, get the descendants, and
        // add to the result 
    	BlockIterator blockIter = new BlockIterator(wrkBlocks);

        while (blockIter.hasNext()) {
            // Object Array of parameters 
        	Object[] blockObj = (Object[])blockIter.next();
        	Set setParam = (Set)blockObj[0];
        	Object distanceParam = null;
        	String descFlagParam = null; 

			// Get an associated distance argument
			if (haveDistanceParam) {
				// The array length tells whether a flag was supplied, since the flag block is only
				// added when there are at least three parameters.
				distanceParam = blockObj[1];
				if (blockObj.length > 2) {
					descFlagParam = ((Value)blockObj[2]).getString();
				}
			} else {
				if (blockObj.length > 1) {
					descFlagParam = ((Value)blockObj[1]).getString();
				}
			}

            Set descendants = descendants(setParam, 
        								haveDistanceParam, 
        								distanceParam, 
        								DescendantsRangeFlagEnum.getIntFlag(descFlagParam),
        								interpreterContext);
        
            // block.add records the result against the iterator's current parameter combination.
            block.add(blockIter, descendants);
        }
        block.removeInvalidTuples();
        
        return block;
    }
    
    private Set descendants(Set set, 
    						boolean haveDistanceParam, 
    						Object distanceParam,
    						int descFlag,
    						InterpreterContext interpreterContext)
    throws InterpreterException {
    	
    	// Only the first member of each tuple is read below, so a set spanning more than one
    	// hierarchy is rejected with X01482.
    	if (set.getHierarchyCount() > 1) {
    		throw new InterpreterException("X01482", new String[]{getName()}, 1L);
    	}

        // A null distance parameter defaults to 0
        if (haveDistanceParam && distanceParam == null) {
        	// The boxed Integer 0 sends this case into the Integer branch below, giving distance
        	// 0.
        	distanceParam = 0;
        }
    	
    	// Check set size
        ResourceMonitor.checkMaxSetSize(set.size(), interpreterContext.getQueryContext(), XQEMessageKeys.MDX_MaxCrossjoinSize);
        
        // There is one slot per input tuple: slot i holds the descendants of tuple i's member.
        Set[] descSets = new Set[(int)set.size()];
        
        for (int i=0; i < set.size(); i++) {
            IMember member = set.getTuple(i).getMember(0);
            // A NullMember is not expanded; it is kept as a one-tuple set of itself.
            if (member instanceof NullMember) {
            	descSets[i] = new Set (new Tuple(member));
            } else {
                // Lookups run on the original member behind any calculated member, cast to
                // IMemberCubics.
                IMemberCubics memberCubics = 
        		    (IMemberCubics)MemberOperations.getOriginalCalculatedMember(member);

                // Member collection returned from metadata layer
                ArrayList<IMember> descList = new ArrayList<IMember>();
                
                try {
        		    if(haveDistanceParam){
        		    	if(distanceParam instanceof Integer){
        		    		// descFlag is the method parameter, so once UNKNOW is replaced with
        		    		// SELF, that value also stays for the later members of the loop.
        		    		if (descFlag == DescendantsRangeFlagEnum.UNKNOW) {
			                        descFlag = DescendantsRangeFlagEnum.SELF;
							}
        		    		MemberOperations.getDescendantsOp(memberCubics, ((Integer)distanceParam).intValue(),
				                          descFlag , false, descList, interpreterContext);
        			    }
        		    	// Must be a string that can be cast to a int
        		    	else if(distanceParam instanceof Value){
        		    		
        		    		if (descFlag == DescendantsRangeFlagEnum.UNKNOW) {
								descFlag = DescendantsRangeFlagEnum.SELF;
							}

        		    		int distance = 0;
        		    		Value v = (Value)distanceParam;
                            // A null Value counts as distance 0, the same as a null distance
                            // parameter.
                            if(!v.isNull()){
                            	distance = v.getInteger();
                            }
        		    		boolean includeFillerMembers = false;
        		    		// Filler members are requested only when the member is a ROLAP
        		    		// relative time member that reports itself as a custom rolling total.
        		    		if(member instanceof ROLAPRelativeTimeMember){
        		    			includeFillerMembers = ((ROLAPRelativeTimeMember)member).isCustomRollingTotalMember();
        		    		}
                            MemberOperations.getDescendantsOp(memberCubics, distance,
                            							descFlag , includeFillerMembers, descList, interpreterContext);
        		    	}
        		    	// Must be a level
        		    	else if(distanceParam instanceof Level){
        		    		// The Level form returns its own list instead of filling descList.
        		    		descList = MemberOperations.getDescendantsOp(memberCubics, (Level)distanceParam,
                              		descFlag, true, interpreterContext);
        		    	}
        		    	else {
        		    		// Any other distance type is rejected with X01490, naming the
        		    		// parameter and the accepted numeric and level types.
        		    		throw new InterpreterException("X01490", 
        		    	        			new String[] {ParameterFetcher.getParameterName(distanceParam), getName(),
        		    					"CMP_TYPENUMERIC, CMP_TYPELEVEL"});
        		    	}
	                } else { 
	                	// Without a distance, no flag means distance 0 with SELF_AND_AFTER. Any
	                	// explicit flag is applied with distance Integer.MAX_VALUE.
	                	if (descFlag == DescendantsRangeFlagEnum.UNKNOW) {
		                    MemberOperations.getDescendantsOp(memberCubics, 0,
				                          DescendantsRangeFlagEnum.SELF_AND_AFTER , true, descList,
				                          interpreterContext);
	
	                	} else {
		                    MemberOperations.getDescendantsOp(memberCubics, Integer.MAX_VALUE,
                            							descFlag , false, descList, interpreterContext);
	                	}
	            	}
                    descSets[i] = new Set(Tuple.createTupleList( descList.toArray( new IMember[0] ) ));
                } catch(MetadataException e) {
       		        // Metadata failures are rethrown as X01494 with the member name and the
       		        // cause's text.
       		        throw new InterpreterException("X01494", new String[] {member.getName(), e.toString()}, e);
                }
                
                // For the All member or a relative time member of a ROLAP
                // time dimension, keep a reference to the member as the
                // relative time ancestor of its descendants
    	        IHierarchy hier = member.getHierarchy();
    	        
    	        // The test reads descFlag as it stands after the branches above, so it holds only
    	        // when that value is SELF_AND_AFTER. It also requires a ROLAP time hierarchy and a
    	        // member that is either the hierarchy's All member or a relative time member.
    	        if(hier instanceof IROLAPHierarchy && 
    	                ((hier.getDimension().isTimeDimension() && 
    	                (member == ((IROLAPHierarchy)hier).getROLAPAllMember() || member instanceof ROLAPRelativeTimeMember)) && descFlag == DescendantsRangeFlagEnum.SELF_AND_AFTER)) {
                      descSets[i].setRelativeTimeAncestorObject(member);
                }
            }
        }
        
        // Set.union combines the per-member sets into the single result for this parameter
        // combination.
        Set resultSet = Set.union(descSets, true);
        
        return resultSet;
    }
}
