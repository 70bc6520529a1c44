package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.composite;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;

import java.util.List;

/**
 * The ICompositionCalculator interface defines a contract that allows
 * MDX Tuples to be grouped by composition.  Implementers calculate
 * the compositions of members and, from those, the composition of
 * any given Tuple.
 */
public interface ICompositionCalculator {
	
  /**
	  * Calculate composition of a given tuple according to given member
	  * compositions. 
	  * 
	  * @return composition id of the tuple
	  */
  public long calculateTupleComposition(Tuple tuple, HashMapObjectLong<IMember> memberCompositions);
  
 /**
  * Calculate the compositions of the specified members.
  */
  public HashMapObjectLong<IMember> calculateMemberCompositions(List<IMember> members);
}
