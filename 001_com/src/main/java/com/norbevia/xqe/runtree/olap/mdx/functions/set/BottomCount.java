/*
 * Ranks like TopCount, but with the comparison order reversed.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;

import java.util.Comparator;

import org.apache.commons.collections.comparators.ReverseComparator;

public class BottomCount extends TopCount
  {
  
  public String getName()
  {
    return "BottomCount";
  }
  
  protected Comparator<Object> getComparator(InterpreterContext interpreterContext)
  {
    Comparator<Object> greatestToLeastComparator = 
      super.getComparator(interpreterContext);
    // Wraps the ordering that TopCount supplies so that every comparison is inverted.
    return new ReverseComparator(greatestToLeastComparator);
  }
  
  /**
   * Returning false means the first tuple is not used to break ties between equal values.
   */
  protected boolean useFirstTupleToBreakTieValues()
  {
    return false;
  }
  
}
