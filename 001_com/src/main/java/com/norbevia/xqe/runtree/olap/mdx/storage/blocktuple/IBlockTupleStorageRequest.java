/*
 * Describes a mutable storage request as paired getters and setters, so a caller can fill in its
 * parts one at a time. It carries the requested set and its selections, tuple values as a list or
 * as iterators, member compositions with the calculator for them, a hint, a query context, and the
 * cube's hierarchies with selections arranged in cube order.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.composite.ICompositionCalculator;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;

import java.util.Iterator;
import java.util.List;

public interface IBlockTupleStorageRequest {
  public List<TupleValue> getTupleValues();  
  
  public void setTupleValues(List<TupleValue> newTupleValues);
  
  public List<Iterator<TupleValue>> getTupleValueIterators();
  
  public void setTupleValueIterators(List<Iterator<TupleValue>> newTupleValueIterators);
  
  public HashMapObjectLong<IMember> getMemberCompositions();

  public void setMemberCompositions(HashMapObjectLong<IMember> newMemberCompositions);

  public SetSelections getRequestedSetSelections();
    
  public void setRequestedSetSelections(SetSelections requestedSetSelections);
  
  public ISet getRequestSet();
  
  /**
   * The setter is named setRequestedSet while its getter is getRequestSet, so search for both
   * names when changing it.
   */
  public void setRequestedSet(ISet requestedSet);
  
  public ICompositionCalculator getCompositionCalculator();
  
  public void setCompositionCalculator(ICompositionCalculator newCompositionCalculator);
  
  public String getHint();
  
  public void setHint(String newHint);
  
  public String getQueryContext();
  
  public void setQueryContext(String newQueryContext);
  
  public IHierarchy[] getCubeHierarchies();
  
  public void setCubeHierarchies(IHierarchy[] newCubeHierarchies);
  
  public IMember[][] getSelectionsInCubeOrder();
  
  public void setSelectionsInCubeOrder(IMember[][] newSelectionsInCubeOrder);
}
