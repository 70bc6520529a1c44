/*
 * Crossjoins two sets held in blocks of evaluated arguments. execute casts both parameters to set
 * blocks and walks their combinations with a BlockIterator. For each combination it stores the
 * crossjoinSets result in a new Block, then sets a default for cells left empty and removes
 * invalid tuples. crossjoinSets pairs two sets into a CrossJoinedSet and turns a side that held
 * only null members into tuples of null members.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;

import java.util.ArrayList;

public class Crossjoin
	implements Function {

	private static final String CROSSJOIN_FUNCTION_NAME = "Crossjoin";

	public Class<?> getSubjectType() {
		return null;
	}

	public Class<?>[][] getArguments() {
		Class<?>[] a = { Set.class, Set.class };
		Class<?>[][] result = { a };
		return result;
	}

	/** 
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments() 
	 */
	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}
	
	public Class<?> getReturnType() {
		return Set.class;
	}

	public String getName() {
		return Crossjoin.CROSSJOIN_FUNCTION_NAME;
	}

	public Object execute( Object subject,
			ParameterFetcher parameterFetcher )
		throws InterpreterException {
		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

		// *** Get set1Param and set it up
		Block set1ParamB = (Block)parameterFetcher.getParameter( 0 );
		// After the cast, both blocks yield Set values, which the casts of blockObj entries and
		// default values below depend on.
		set1ParamB = Caster.cast( set1ParamB, Set.class, interpreterContext );

		// *** Get set2Param and set it up
		Block set2ParamB = (Block)parameterFetcher.getParameter( 1 );
		set2ParamB = Caster.cast( set2ParamB, Set.class, interpreterContext );
		
		Block[] wrkBlocks = new Block[] { set1ParamB, set2ParamB };
		
		// Iteration starts sparse, visiting only combinations that have values; the check below
		// turns this off.
		boolean sparseIterator = true;
		
		Set set1DefaultValue = (Set)set1ParamB.getDefaultValue();
		Set set2DefaultValue = (Set)set2ParamB.getDefaultValue();
		
		if( (!set1ParamB.isConstant() && set2DefaultValue != null && !set2DefaultValue.isEmpty())
				|| (!set2ParamB.isConstant() && set1DefaultValue != null && !set1DefaultValue.isEmpty()) ) {
			// a non-empty default on the other side can fill cells, so every cell must be visited
			sparseIterator = false;
		}
		
		// The result block takes its shape from both argument blocks, so each combination from
		// blockIter maps to one of its cells.
		Block block = new Block( interpreterContext, wrkBlocks );

		BlockIterator blockIter = new BlockIterator( wrkBlocks, sparseIterator );
		while( blockIter.hasNext() ) {
			Object[] blockObj = (Object[])blockIter.next();
			Set cjSet = crossjoinSets( (Set)blockObj[0], (Set)blockObj[1] );
			block.add( blockIter, cjSet );
		}
		
		// see if we need to set defaults
		if( block.hasEmptyCells() ) {
			// A constant side contributes its single value through first(), and a non-constant
			// side contributes its default. If no side offers a value to pair, the default is an
			// empty set.
			if( set1ParamB.isConstant() && set2ParamB.getDefaultValue() != null ) {
				block.setDefaultValue( crossjoinSets( (Set)set1ParamB.first(), (Set)set2ParamB.getDefaultValue() ) );
			} else if( set2ParamB.isConstant() && set1ParamB.getDefaultValue() != null ) {
				block.setDefaultValue( crossjoinSets( (Set)set1ParamB.getDefaultValue(), (Set)set2ParamB.first()) );
			} else if( set1ParamB.getDefaultValue() != null && set2ParamB.getDefaultValue() != null ) {
				block.setDefaultValue( crossjoinSets( (Set)set1ParamB.getDefaultValue(), (Set)set2ParamB.getDefaultValue() ) );
			} else {
				block.setDefaultValue( new Set( new Tuple[0] ) );
			}
		}

		// Cross joining with a hierarchy that has null members can result in invalid
		// tuples.
		block.removeInvalidTuples();
		return block;
	}

	private Set crossjoinSets(Set s1, Set s2)
		throws InterpreterException {
		Set crossjoinedSet;
		// An empty input gives an empty result, wrapped as a CrossJoinedSet holding one empty set
		// so the result keeps that type.
		if( s1.isEmpty() || s2.isEmpty() ) {
			// crossjoin result is an empty set
			crossjoinedSet = new CrossJoinedSet( new Set[] { new Set( new Tuple[0] ) } );
		} else {
			// Hierarchies are read before null members are removed, so the null-member tuples
			// built below still cover every hierarchy of the sets as passed in.
			IHierarchy[] s1Hiers = s1.getHierarchies();
			IHierarchy[] s2Hiers = s2.getHierarchies();
			s1 = s1.removeNullMembers();
			s2 = s2.removeNullMembers();

			// If removing null members empties either side, both sides become one null member per
			// hierarchy, even a side that still had real members. For example, one hierarchy in s1
			// and two in s2 give the crossjoin of a one-member tuple and a two-member tuple.
			if( s1.isEmpty() || s2.isEmpty() ) {
				IMember[] nullMembers = new IMember[s1Hiers.length];
				ArrayList<Set> crossjoinSets = new ArrayList<Set>(); 
				// If 's1' contains only the null member and has no hierarchies, then 's1' can be ignored.
				if( s1Hiers.length > 0 ) {
					for (int dimIdx = 0; dimIdx < s1Hiers.length; dimIdx++) {
						nullMembers[dimIdx] = NullMember.getNullMember( s1Hiers[dimIdx] );  
					}
					crossjoinSets.add( new Set( new Tuple( nullMembers ) ) );
				}
				// A new array is needed because s2 may cover a different number of hierarchies
				// than s1.
				nullMembers = new IMember[s2Hiers.length];
				// If 's2' contains only the null member and has no hierarchies, then 's2' can be ignored.
				if( s2Hiers.length > 0 ) {
					for( int dimIdx = 0; dimIdx < s2Hiers.length; dimIdx++ ) {
						nullMembers[dimIdx] = NullMember.getNullMember( s2Hiers[dimIdx] );  
					}
					crossjoinSets.add( new Set( new Tuple( nullMembers ) ) );
				}
				// When neither side has hierarchies, no null-member tuple was built, so the result
				// falls back to an empty set.
				if( crossjoinSets.size() > 0 ) {
					crossjoinedSet = new CrossJoinedSet( crossjoinSets.toArray( new Set[0] ) );
				} else {
					// crossjoin result is an empty set
					crossjoinedSet = new CrossJoinedSet( new Set[] { new Set( new Tuple[0] ) } );
				}
			} else {
				// In the usual case, the two filtered sets go to CrossJoinedSet, which combines
				// them.
				crossjoinedSet = new CrossJoinedSet( new Set[] { s1, s2 } );
			}
		}
		return crossjoinedSet;
	}
}
